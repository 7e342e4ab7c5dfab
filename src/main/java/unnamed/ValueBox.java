/*
 * Public byte and int holder; the constructor stores nothing from its reader.
 */
package unnamed;

final class ValueBox {
    public byte byteValue;
    public int intValue;
    ValueBox(final JceInputStream byteReader) {
        super();
    }
}
