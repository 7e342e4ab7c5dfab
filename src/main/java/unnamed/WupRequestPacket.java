/*
 * Request envelope that carries named, separately serialized values inside a request record and
 * frames the whole as a length-prefixed byte array. put serializes each value on its own and files
 * the bytes under a type signature built by appendTypeSignature; encode then serializes that map
 * as the record's payload, writes the record and prepends a four-byte big-endian length. decode
 * runs the same steps backwards, and get deserializes one named value using a caller-supplied
 * template. The encoding field is applied to every stream these methods create.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class WupRequestPacket extends Persistable {
    private RequestPacket request;
    private Hashtable data;
    private String encoding = "utf-8";

    public WupRequestPacket() {
        this.request = new RequestPacket();
        this.data = new Hashtable();
        this.request.version = 2;
    }

    public final byte[] encode() throws IOException {
        // Both names have to be set before encoding; an empty one throws IllegalArgumentException.
        if (this.request.servantName.equals("")) {
            throw new IllegalArgumentException("servantName can not is null");
        }
        if (this.request.funcName.equals("")) {
            throw new IllegalArgumentException("funcName can not is null");
        }
        // The named-value map is serialized first and stored as the request's payload, so the
        // record written next carries it.
        JceInputStream payloadOut = new JceInputStream();
        payloadOut.setEncoding(this.encoding);
        payloadOut.write(this.data, 0);
        this.request.payload = payloadOut.toByteArray();
        JceInputStream requestOut = new JceInputStream();
        requestOut.setEncoding(this.encoding);
        this.writeTo(requestOut);
        byte[] body = requestOut.toByteArray();
        int bodyLen = body.length;
        // The length prefix counts itself: a 30-byte body gives a 34-byte result whose first four
        // bytes encode 34.
        byte[] result = new byte[bodyLen += 4];
        System.arraycopy(intToBytes(bodyLen), 0, result, 0, 4);
        if (body.length > 0) {
            System.arraycopy(body, 0, result, 4, body.length);
        }
        return result;
    }

    public final void decode(byte[] data) throws IOException {
        if (data.length < 4) {
            throw new IllegalArgumentException("decode package must include size head");
        }
        // Reading starts at offset 4, after the length prefix.
        JceInputStream requestIn = new JceInputStream(data, 4);
        requestIn.setEncoding(this.encoding);
        this.readFrom(requestIn);
        JceInputStream payloadIn = new JceInputStream(this.request.payload, 0);
        payloadIn.setEncoding(this.encoding);
        // The map is cleared and seeded with one sample entry, a String key mapping to a table of
        // String to byte[], and then passed to readObject as the template; the result replaces the
        // map.
        this.data.clear();
        String sampleKey = "";
        Hashtable sampleEntry = new Hashtable();
        sampleEntry.put("", new byte[0]);
        this.data.put(sampleKey, sampleEntry);
        this.data = (Hashtable)payloadIn.readObject(this.data, 0, true);
    }

    public final void setServantName(String servantName) {
        this.request.servantName = servantName;
    }

    public final void setFuncName(String funcName) {
        this.request.funcName = funcName;
    }

    public final void setRequestId(int requestId) {
        this.request.requestId = requestId;
    }

    public final void writeTo(JceInputStream os) throws IOException {
        this.request.writeTo(os);
    }

    public final void readFrom(JceInputStream is) throws IOException {
        this.request.readFrom(is);
    }

    private static byte[] intToBytes(int value) {
        // Big-endian order: subtraction binds tighter than >>>, so the shifts are 24, 16, 8 and 0,
        // and 34 becomes {0, 0, 0, 34}.
        byte[] bytes = new byte[4];
        int i = 0;
        while (i < 4) {
            bytes[i] = (byte)(value >>> 24 - i * 8);
            ++i;
        }
        return bytes;
    }

    public final String getName() {
        return "com.qq.jce.wup.UniPacket";
    }

    public final void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public final void put(String name, Object value) throws IOException {
        if (name == null) {
            throw new IllegalArgumentException("put key can not is null");
        }
        if (value == null) {
            throw new IllegalArgumentException("put value can not is null");
        }
        // Each value is serialized on its own under tag 0 with the current encoding, so a later
        // setEncoding does not change bytes already stored.
        JceInputStream os = new JceInputStream();
        os.setEncoding(this.encoding);
        os.write(value, 0);
        byte[] bytes = os.toByteArray();
        Hashtable entry = new Hashtable();
        Vector typeSignature = new Vector();
        this.appendTypeSignature(typeSignature, value);
        StringBuffer stringBuffer = new StringBuffer();
        int count = typeSignature.size();
        int i = 0;
        while (i < count) {
            stringBuffer.append(typeSignature.elementAt(i));
            ++i;
        }
        // The entry maps the joined signature to the bytes, e.g. a Vector of Integer gives
        // list<int32>; putting the same name again replaces the entry.
        entry.put(stringBuffer.toString(), bytes);
        this.data.put(name, entry);
    }

    public final Object get(Object template, String name) {
        if (!this.data.containsKey(name)) {
            return null;
        }
        Hashtable entry = (Hashtable)this.data.get(name);
        // Only the first key's bytes are read, and entries from put have exactly one key; an entry
        // with no keys leaves the bytes empty.
        byte[] bytes = new byte[0];
        Enumeration enumeration;
        if ((enumeration = entry.keys()).hasMoreElements()) {
            bytes = (byte[])entry.get(enumeration.nextElement());
        }
        try {
            JceInputStream in;
            (in = new JceInputStream(bytes, 0)).setEncoding(this.encoding);
            return in.readObject(template, 0, true);
        }
        catch (Exception exception) {
            // Any decoding failure is rethrown as an unchecked exception that carries only the
            // original message.
            throw new RuntimeException(exception.getMessage());
        }
    }

    private void appendTypeSignature(Vector signature, Object value) {
        // Arrays take their element name from the array type; other element types, such as
        // Integer[], give list<?>.
        if (value.getClass().isArray()) {
            signature.addElement("list<");
            if (value instanceof byte[]) {
                signature.addElement("char");
            } else if (value instanceof short[]) {
                signature.addElement("short");
            } else if (value instanceof int[]) {
                signature.addElement("int32");
            } else if (value instanceof long[]) {
                signature.addElement("int64");
            } else if (value instanceof boolean[]) {
                signature.addElement("bool");
            } else if (value instanceof String[]) {
                signature.addElement("string");
            } else {
                signature.addElement("?");
            }
            signature.addElement(">");
        } else {
            if (value instanceof Vector) {
                signature.addElement("list<");
                Vector list;
                // A Vector takes its element type from its first element; an empty one gives
                // list<?>.
                if ((list = (Vector)value).size() > 0) {
                    this.appendTypeSignature(signature, list.elementAt(0));
                } else {
                    signature.addElement("?");
                }
                signature.addElement(">");
                return;
            }
            if (value instanceof Hashtable) {
                signature.addElement("map<");
                Hashtable map;
                // An empty map gives map<?,?>.
                if ((map = (Hashtable)value).size() > 0) {
                    Enumeration enumeration;
                    // The map signature takes the key half from the first key's type and the value
                    // half from that key's value type.
                    Object next = map.get((enumeration = map.keys()).nextElement());
                    this.appendTypeSignature(signature, map.keys().nextElement());
                    signature.addElement(",");
                    this.appendTypeSignature(signature, next);
                } else {
                    signature.addElement("?");
                    signature.addElement(",");
                    signature.addElement("?");
                }
                signature.addElement(">");
                return;
            }
            // Records add their getName text, e.g. a Bookmark adds MTT.BookMark.
            if (value instanceof Persistable) {
                signature.addElement(((Persistable)value).getName());
                return;
            }
            // Boxed primitives use the same names as the array elements; any other type adds ?.
            if (value instanceof Byte) {
                signature.addElement("char");
            } else if (value instanceof Short) {
                signature.addElement("short");
            } else if (value instanceof Integer) {
                signature.addElement("int32");
            } else if (value instanceof Long) {
                signature.addElement("int64");
            } else if (value instanceof Boolean) {
                signature.addElement("bool");
            } else if (value instanceof String) {
                signature.addElement("string");
            } else {
                signature.addElement("?");
            }
        }
    }
}
