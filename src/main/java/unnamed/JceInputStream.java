package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Tagged binary stream for the protocol structs; one instance either writes (built with no
 * arguments) or reads (built over a byte array).
 *
 * Every field is a head of two bytes, the tag (0-255) and the type, followed by its body:
 * ZERO (no body, the number 0), INT8/INT16/INT32/INT64 (big-endian, the smallest width that holds
 * the value), STRING and BYTES (a length field, then the bytes), LIST (a count field, then the
 * elements under tag 0), MAP (a count field, then each key under tag 0 and its value under tag 1),
 * STRUCT (the struct's own fields, closed by a STRUCT_END head). Length and count fields are
 * number fields under tag 0. Fields are read in rising tag order; fields of other tags are skipped.
 * A null String, array, Vector or Hashtable is written empty; a null Persistable or Object is not
 * written.
 */
public final class JceInputStream {
    static final byte ZERO = 0;
    static final byte INT8 = 1;
    static final byte INT16 = 2;
    static final byte INT32 = 3;
    static final byte INT64 = 4;
    static final byte STRING = 5;
    static final byte BYTES = 6;
    static final byte LIST = 7;
    static final byte MAP = 8;
    static final byte STRUCT = 9;
    static final byte STRUCT_END = 10;

    /**
     * out is set only by the writing constructor and buf only by the reading one; using the other
     * side's methods throws NullPointerException.
     */
    private ByteArrayOutputStream out;
    private byte[] buf;
    private int pos;
    /**
     * Used for Strings in both directions; an unsupported name falls back to the platform default.
     */
    private String encoding = "UTF-8";

    public JceInputStream() {
        this.out = new ByteArrayOutputStream();
    }

    /**
     * Reading starts at offset, not at the start of the array.
     */
    public JceInputStream(byte[] data, int offset) {
        this.buf = data;
        this.pos = offset;
    }

    public final void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public final byte[] toByteArray() {
        return this.out.toByteArray();
    }

    // ---- writing ----

    private void writeHead(int type, int tag) {
        // The tag must fit one byte, since readHead reads it back as 0 to 255.
        if (tag < 0 || tag > 255) {
            throw new IllegalArgumentException("tag " + tag);
        }
        // Tag byte first, then type, in the order readHead reads them.
        this.out.write(tag);
        this.out.write(type);
    }

    public final void write(byte v, int tag) {
        this.write((long) v, tag);
    }

    public final void write(short v, int tag) {
        this.write((long) v, tag);
    }

    public final void write(int v, int tag) {
        this.write((long) v, tag);
    }

    public final void write(boolean v, int tag) {
        this.write(v ? 1L : 0L, tag);
    }

    public final void write(long v, int tag) {
        int size;
        // Zero is a head with no body: write(0, 5) gives the bytes 05 00.
        if (v == 0) {
            this.writeHead(ZERO, tag);
            return;
        } else if (v >= -128 && v <= 127) {
            this.writeHead(INT8, tag);
            size = 1;
        } else if (v >= -32768 && v <= 32767) {
            this.writeHead(INT16, tag);
            size = 2;
        } else if (v >= -2147483648L && v <= 2147483647L) {
            this.writeHead(INT32, tag);
            size = 4;
        } else {
            this.writeHead(INT64, tag);
            size = 8;
        }
        while (size > 0) {
            --size;
            // Big-endian; the write keeps the low 8 bits of each shift, so -2 as INT8 is FE.
            this.out.write((int) (v >> (size * 8)));
        }
    }

    public final void write(String v, int tag) throws IOException {
        if (v == null) {
            v = "";
        }
        byte[] bytes;
        try {
            bytes = v.getBytes(this.encoding);
        } catch (UnsupportedEncodingException e) {
            bytes = v.getBytes();
        }
        this.writeHead(STRING, tag);
        // The length is a number field under tag 0: "ab" under tag 3 gives 03 05 00 01 02 61 62.
        this.write(bytes.length, 0);
        this.out.write(bytes, 0, bytes.length);
    }

    public final void write(byte[] v, int tag) {
        if (v == null) {
            v = new byte[0];
        }
        this.writeHead(BYTES, tag);
        this.write(v.length, 0);
        this.out.write(v, 0, v.length);
    }

    public final void write(short[] v, int tag) {
        if (v == null) {
            v = new short[0];
        }
        this.writeHead(LIST, tag);
        this.write(v.length, 0);
        for (int i = 0; i < v.length; i++) {
            // Every element is a full field with its own head under tag 0.
            this.write(v[i], 0);
        }
    }

    public final void write(int[] v, int tag) {
        if (v == null) {
            v = new int[0];
        }
        this.writeHead(LIST, tag);
        this.write(v.length, 0);
        for (int i = 0; i < v.length; i++) {
            this.write(v[i], 0);
        }
    }

    public final void write(byte[][] v, int tag) {
        if (v == null) {
            v = new byte[0][];
        }
        this.writeHead(LIST, tag);
        this.write(v.length, 0);
        for (int i = 0; i < v.length; i++) {
            this.write(v[i], 0);
        }
    }

    public final void write(Vector v, int tag) throws IOException {
        if (v == null) {
            v = new Vector();
        }
        this.writeHead(LIST, tag);
        this.write(v.size(), 0);
        for (int i = 0; i < v.size(); i++) {
            this.write(v.elementAt(i), 0);
        }
    }

    public final void write(Hashtable v, int tag) throws IOException {
        if (v == null) {
            v = new Hashtable();
        }
        this.writeHead(MAP, tag);
        this.write(v.size(), 0);
        // Entries come in enumeration order; the reader does not depend on it.
        Enumeration keys = v.keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            // Each key goes under tag 0 and its value under tag 1, as readObject reads them back.
            this.write(key, 0);
            this.write(v.get(key), 1);
        }
    }

    public final void write(Persistable v, int tag) throws IOException {
        if (v == null) {
            return;
        }
        this.writeHead(STRUCT, tag);
        v.writeTo(this);
        // The closing head carries tag 0; find and skipStruct stop at its type whatever the tag.
        this.writeHead(STRUCT_END, 0);
    }

    /**
     * Writes any value the typed forms take, chosen by its class.
     */
    public final void write(Object v, int tag) throws IOException {
        if (v == null) {
            return;
        } else if (v instanceof Byte) {
            this.write(((Byte) v).byteValue(), tag);
        } else if (v instanceof Short) {
            this.write(((Short) v).shortValue(), tag);
        } else if (v instanceof Integer) {
            this.write(((Integer) v).intValue(), tag);
        } else if (v instanceof Long) {
            this.write(((Long) v).longValue(), tag);
        } else if (v instanceof Boolean) {
            // A Boolean goes out as the number 0 or 1, so reading it back needs a Boolean
            // template.
            this.write(((Boolean) v).booleanValue(), tag);
        } else if (v instanceof String) {
            this.write((String) v, tag);
        } else if (v instanceof byte[]) {
            this.write((byte[]) v, tag);
        } else if (v instanceof short[]) {
            this.write((short[]) v, tag);
        } else if (v instanceof int[]) {
            this.write((int[]) v, tag);
        } else if (v instanceof byte[][]) {
            this.write((byte[][]) v, tag);
        } else if (v instanceof Vector) {
            this.write((Vector) v, tag);
        } else if (v instanceof Hashtable) {
            this.write((Hashtable) v, tag);
        } else if (v instanceof Persistable) {
            this.write((Persistable) v, tag);
        } else {
            throw new IOException("cannot write " + v.getClass().getName());
        }
    }

    // ---- reading ----

    private void need(int n) throws IOException {
        // n < 0 catches a negative length read from bad data before any copy.
        if (n < 0 || this.pos + n > this.buf.length) {
            throw new IOException("data ends early at " + this.pos);
        }
    }

    /**
     * Reads the next head into the box: byteValue is the type, intValue the tag.
     */
    private void readHead(ValueBox head) throws IOException {
        this.need(2);
        // The tag is masked to 0 to 255; the type stays signed, so type bytes above 127 fall
        // outside every known type.
        head.intValue = this.buf[this.pos] & 0xFF;
        head.byteValue = this.buf[this.pos + 1];
        this.pos += 2;
    }

    /**
     * Moves to the field with the tag, skipping fields of lower tags, and consumes its head.
     * Returns null when the struct or the data ends first, or a higher tag comes.
     */
    private ValueBox find(int tag, boolean required) throws IOException {
        ValueBox head = new ValueBox(this);
        // A head needs two bytes, so one trailing byte ends the search.
        while (this.pos + 1 < this.buf.length) {
            int start = this.pos;
            this.readHead(head);
            // The head is put back, so the enclosing struct's STRUCT_END or the higher field is
            // still there for the next read.
            if (head.byteValue == STRUCT_END || head.intValue > tag) {
                this.pos = start;
                break;
            }
            if (head.intValue == tag) {
                return head;
            }
            // Lower tags are skipped, so reading tag 2 and then tag 1 misses tag 1: the search
            // stops at the first higher tag.
            this.skip(head.byteValue);
        }
        // An optional miss returns null with the position left on the higher head.
        if (required) {
            throw new IOException("required tag " + tag + " is absent");
        }
        return null;
    }

    private void skip(byte type) throws IOException {
        ValueBox head = new ValueBox(this);
        int n = width(type);
        // Number types (width 0 or more) all go to the ZERO case and then skip their width in
        // bytes.
        switch (n < 0 ? type : ZERO) {
            case ZERO:
                break;
            case STRING:
            case BYTES:
                n = this.readCount();
                break;
            case LIST:
            case MAP:
                // A map holds two fields per entry, key and value.
                n = this.readCount() * (type == MAP ? 2 : 1);
                while (n-- > 0) {
                    this.readHead(head);
                    this.skip(head.byteValue);
                }
                return;
            case STRUCT:
                this.skipStruct();
                return;
            default:
                throw new IOException("unknown type " + type + " at " + this.pos);
        }
        this.need(n);
        this.pos += n;
    }

    /**
     * Consumes up to and including the STRUCT_END; nested structs are skipped whole through skip.
     */
    private void skipStruct() throws IOException {
        ValueBox head = new ValueBox(this);
        while (true) {
            this.readHead(head);
            if (head.byteValue == STRUCT_END) {
                return;
            }
            this.skip(head.byteValue);
        }
    }

    private long readNumber(ValueBox head) throws IOException {
        int n = width(head.byteValue);
        if (n < 0) {
            throw new IOException("tag " + head.intValue + " is type " + head.byteValue + ", not a number");
        }
        if (n == 0) {
            return 0;
        }
        this.need(n);
        // The first byte is taken signed and the rest unsigned, so INT16 bytes FF FE give -2.
        long v = this.buf[this.pos++];
        while (--n > 0) {
            v = v << 8 | (this.buf[this.pos++] & 0xFF);
        }
        return v;
    }

    /** The width in bytes of a number of this type (0 for ZERO, then 1, 2, 4, 8); -1 for other types. */
    private static int width(byte type) {
        // INT8 to INT64 give 1 << 0 to 1 << 3, that is 1, 2, 4 and 8.
        return type < ZERO || type > INT64 ? -1 : type == ZERO ? 0 : 1 << (type - INT8);
    }

    private int readCount() throws IOException {
        ValueBox head = new ValueBox(this);
        this.readHead(head);
        return (int) this.readNumber(head);
    }

    private void expect(ValueBox head, byte type) throws IOException {
        if (head.byteValue != type) {
            throw new IOException("tag " + head.intValue + " is type " + head.byteValue + ", not " + type);
        }
    }

    /**
     * Reads a number of any width; an absent optional field gives 0.
     */
    public final long readInt(int tag, boolean required) throws IOException {
        ValueBox head = this.find(tag, required);
        // A field of a non-number type under this tag throws from readNumber.
        return head == null ? 0 : this.readNumber(head);
    }

    /**
     * An absent optional field gives null.
     */
    public final String readString(int tag, boolean required) throws IOException {
        ValueBox head = this.find(tag, required);
        if (head == null) {
            return null;
        }
        this.expect(head, STRING);
        byte[] bytes = this.readBody();
        try {
            return new String(bytes, this.encoding);
        } catch (UnsupportedEncodingException e) {
            return new String(bytes);
        }
    }

    private byte[] readBody() throws IOException {
        int n = this.readCount();
        this.need(n);
        byte[] bytes = new byte[n];
        System.arraycopy(this.buf, this.pos, bytes, 0, n);
        this.pos += n;
        return bytes;
    }

    /**
     * Reads an array by kind: 0 gives a byte[], 1 a short[]. An absent optional field gives null.
     */
    public final Object readBytes(byte kind, int tag, boolean required) throws IOException {
        ValueBox head = this.find(tag, required);
        if (head == null) {
            return null;
        }
        // Any kind other than 0 reads a short list.
        if (kind == 0) {
            this.expect(head, BYTES);
            return this.readBody();
        }
        this.expect(head, LIST);
        short[] v = new short[this.readCount()];
        for (int i = 0; i < v.length; i++) {
            v[i] = (short) this.readInt(0, true);
        }
        return v;
    }

    public final Hashtable readMap(Hashtable template, int tag, boolean required) throws IOException {
        return (Hashtable) this.readObject(template, tag, required);
    }

    /**
     * Reads a value of the template's kind: a boxed number, a String, a byte[], short[] or int[],
     * a Vector whose first element types the elements, a Hashtable whose first entry types the
     * keys and values, or a Persistable, which is filled and returned. An absent optional field
     * gives null.
     */
    public final Object readObject(Object template, int tag, boolean required) throws IOException {
        // String and byte[] are taken first because their readers do their own find.
        if (template instanceof String) {
            return this.readString(tag, required);
        }
        if (template instanceof byte[]) {
            return this.readBytes((byte) 0, tag, required);
        }
        ValueBox head = this.find(tag, required);
        if (head == null) {
            return null;
        }
        // Any width is read and narrowed by the cast: 300 read with a Byte template gives 44.
        if (template instanceof Byte) {
            return new Byte((byte) this.readNumber(head));
        } else if (template instanceof Short) {
            return new Short((short) this.readNumber(head));
        } else if (template instanceof Integer) {
            return new Integer((int) this.readNumber(head));
        } else if (template instanceof Long) {
            return new Long(this.readNumber(head));
        } else if (template instanceof Boolean) {
            // Any nonzero number reads as true.
            return new Boolean(this.readNumber(head) != 0);
        } else if (template instanceof short[]) {
            this.expect(head, LIST);
            short[] v = new short[this.readCount()];
            for (int i = 0; i < v.length; i++) {
                v[i] = (short) this.readInt(0, true);
            }
            return v;
        } else if (template instanceof int[]) {
            this.expect(head, LIST);
            int[] v = new int[this.readCount()];
            for (int i = 0; i < v.length; i++) {
                v[i] = (int) this.readInt(0, true);
            }
            return v;
        } else if (template instanceof Vector) {
            this.expect(head, LIST);
            int n = this.readCount();
            Vector v = new Vector(n);
            // The template must hold an element whenever the data's list is not empty; that
            // element types every element read.
            if (n > 0) {
                Object element = ((Vector) template).elementAt(0);
                for (int i = 0; i < n; i++) {
                    v.addElement(this.readObject(fresh(element), 0, true));
                }
            }
            return v;
        } else if (template instanceof Hashtable) {
            this.expect(head, MAP);
            int n = this.readCount();
            Hashtable v = new Hashtable();
            // The template must hold an entry whenever the data's map is not empty; its key and
            // value type every entry.
            if (n > 0) {
                Hashtable t = (Hashtable) template;
                Object key = t.keys().nextElement();
                Object value = t.get(key);
                for (int i = 0; i < n; i++) {
                    // The key is read before its value, under tags 0 and 1.
                    Object k = this.readObject(fresh(key), 0, true);
                    v.put(k, this.readObject(fresh(value), 1, true));
                }
            }
            return v;
        } else if (template instanceof Persistable) {
            this.expect(head, STRUCT);
            ((Persistable) template).readFrom(this);
            this.skipStruct();
            // The template itself is filled and returned.
            return template;
        }
        throw new IOException("cannot read " + template.getClass().getName());
    }

    /**
     * A struct template gives a new instance for every element read; other templates only
     * give the kind.
     */
    private static Object fresh(Object template) throws IOException {
        if (template instanceof Persistable) {
            try {
                // A struct class needs a public no-argument constructor; failing that an
                // IOException is thrown.
                return template.getClass().newInstance();
            } catch (Exception e) {
                throw new IOException("cannot make " + template.getClass().getName());
            }
        }
        // Non-struct templates are reused as they are, only for their kind.
        return template;
    }
}
