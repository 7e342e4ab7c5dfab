/*
 * Holds parallel name and value arrays and a ready flag.
 */
package unnamed;

final class ListBuffer {
    String[] names = null;
    String[] values = null;
    boolean ready = false;
}
