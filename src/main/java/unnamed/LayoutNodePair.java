/*
 * Holds two public layout node references that the constructor sets. The owner argument is not
 * kept.
 */
package unnamed;

final class LayoutNodePair {

    public LayoutNode first;

    public LayoutNode second;

    public LayoutNodePair(FormPanel owner, LayoutNode first, LayoutNode second) {
        this.first = first;
        this.second = second;
    }
}
