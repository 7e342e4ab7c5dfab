/*
 * Layout node holding a type code, a name, two data buffers, a header vector and a raw byte array
 * that grows by concatenation; integer values are read from that array through FormParser using
 * the inherited dataOffset and dataLength.
 */
package unnamed;

import java.util.Vector;

public final class DataBlock extends LayoutNode {
    public short typeCode;
    public String name;
    public DataBuffer primaryBuffer;
    public DataBuffer forms;
    public byte[] data;
    public Vector headers;
    public byte mode;
    public int color;

    public DataBlock() {
        super(null);
        this.primaryBuffer = new DataBuffer();
        this.forms = new DataBuffer();
        this.headers = new Vector();
        this.mode = 3;
        this.color = 16777215;
    }

    public final void appendData(final byte[] array) {
        if (array == null || array.length == 0) {
            return;
        }
        // The first non-empty array is kept by reference, not copied.
        if (this.data == null) {
            this.data = array;
            return;
        }
        // Example: 3 held bytes plus 2 new ones give a new 5-byte array, old bytes first.
        final byte[] data = new byte[this.data.length + array.length];
        System.arraycopy(this.data, 0, data, 0, this.data.length);
        System.arraycopy(array, 0, data, this.data.length, array.length);
        this.data = data;
    }

    public final int getInt(final short key) {
        return FormParser.findOperandValue((short)33, key, this.dataOffset, this.dataLength, this.data);
    }
}
