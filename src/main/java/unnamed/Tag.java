/*
 * Holds a text string and a one-byte kind; the constructor sets neither.
 */
package unnamed;

public final class Tag {
    public String text;
    public byte kind;

    public Tag(final SelectElement selectElement) {
    }
}
