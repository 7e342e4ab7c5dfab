package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Request envelope: the named values are serialized into the request payload, and the encoded
 * request gets a 4-byte big-endian length prefix.
 */
public final class WupRequestPacket extends Persistable {
    private RequestPacket request;
    private Hashtable data;
    private String encoding = "utf-8";

    public WupRequestPacket() {
        this.request = new RequestPacket();
        this.data = new Hashtable();
        this.request.requestId = 2;
    }

    public final byte[] encode() throws IOException {
        // The servant and function names must be set and not empty before encoding.
        if (this.request.servantName.equals("")) {
            throw new IllegalArgumentException("servantName can not is null");
        }
        if (this.request.funcName.equals("")) {
            throw new IllegalArgumentException("funcName can not is null");
        }
        JceInputStream os = new JceInputStream();
        os.setEncoding(this.encoding);
        // The value map goes into the payload before the request is serialized, so the payload is
        // current.
        os.write(this.data, 0);
        this.request.payload = os.toByteArray();
        JceInputStream os2 = new JceInputStream();
        os2.setEncoding(this.encoding);
        this.writeTo(os2);
        byte[] body = os2.toByteArray();
        int bodyLen = body.length;
        // The prefix value is the body length plus 4, so it counts the prefix itself; a 10-byte
        // body gives a prefix of 14.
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
        // Skips the 4-byte length prefix and does not check it.
        JceInputStream is2 = new JceInputStream(data, 4);
        is2.setEncoding(this.encoding);
        this.readFrom(is2);
        JceInputStream is = new JceInputStream(this.request.payload, 0);
        is.setEncoding(this.encoding);
        this.data.clear();
        String string = "";
        Hashtable hashtable = new Hashtable();
        // Seeds a sample entry so the reader can infer the map<string, map<string, bytes>> shape.
        hashtable.put("", new byte[0]);
        this.data.put(string, hashtable);
        this.data = (Hashtable)is.readObject((Object) this.data, 0, true);
    }

    public final void setServantName(String servantName) {
        this.request.servantName = servantName;
    }

    public final void setFuncName(String funcName) {
        this.request.funcName = funcName;
    }

    public final void setPacketType(int ePackageType) {
        this.request.callType = ePackageType;
    }

    public final void writeTo(JceInputStream os) throws IOException {
        this.request.writeTo(os);
    }

    public final void readFrom(JceInputStream is) throws IOException {
        this.request.readFrom(is);
    }

    /**
     * Big-endian: the first byte is the top 8 bits.
     */
    private static byte[] intToBytes(int n) {
        byte[] b = new byte[4];
        int n2 = 0;
        while (n2 < 4) {
            b[n2] = (byte)(n >>> 24 - n2 * 8);
            ++n2;
        }
        return b;
    }

    public final String getName() {
        return "com.qq.jce.wup.UniPacket";
    }

    public final void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    /**
     * Stores each value as a one-entry map from its type signature to its serialized bytes.
     */
    public final void put(String string, Object object) throws IOException {
        if (string == null) {
            throw new IllegalArgumentException("put key can not is null");
        }
        if (object == null) {
            throw new IllegalArgumentException("put value can not is null");
        }
        JceInputStream os = new JceInputStream();
        os.setEncoding(this.encoding);
        os.write(object, 0);
        byte[] sBuffer = os.toByteArray();
        Hashtable hashtable = new Hashtable();
        Vector typeSignature = new Vector();
        this.appendTypeSignature(typeSignature, object);
        StringBuffer stringBuffer = new StringBuffer();
        int n = typeSignature.size();
        int n2 = 0;
        while (n2 < n) {
            stringBuffer.append(typeSignature.elementAt(n2));
            ++n2;
        }
        hashtable.put(stringBuffer.toString(), sBuffer);
        this.data.put(string, hashtable);
    }

    /**
     * Reads the bytes under the first type key of the entry, whatever that key is; object serves
     * as the pattern for the result type.
     */
    public final Object get(Object object, String string) {
        if (!this.data.containsKey(string)) {
            return null;
        }
        Hashtable hashtable = (Hashtable)this.data.get(string);
        byte[] bytes = new byte[0];
        Enumeration enumeration;
        if ((enumeration = hashtable.keys()).hasMoreElements()) {
            bytes = (byte[])hashtable.get((String)enumeration.nextElement());
        }
        try {
            JceInputStream os;
            (os = new JceInputStream(bytes, 0)).setEncoding(this.encoding);
            return os.readObject(object, 0, true);
        }
        catch (Exception exception) {
            // A decode failure is rethrown unchecked and keeps only the message.
            throw new RuntimeException(exception.getMessage());
        }
    }

    /**
     * Builds a type signature such as list<int32> or map<string,string>.
     */
    private void appendTypeSignature(Vector vector, Object object) {
        if (object.getClass().isArray()) {
            vector.addElement("list<");
            if (object instanceof byte[]) {
                vector.addElement("char");
            } else if (object instanceof short[]) {
                vector.addElement("short");
            } else if (object instanceof int[]) {
                vector.addElement("int32");
            } else if (object instanceof long[]) {
                vector.addElement("int64");
            } else if (object instanceof boolean[]) {
                vector.addElement("bool");
            } else if (object instanceof String[]) {
                vector.addElement("string");
            } else {
                vector.addElement("?");
            }
            vector.addElement(">");
        } else {
            if (object instanceof Vector) {
                vector.addElement("list<");
                Vector vector2;
                if ((vector2 = (Vector)object).size() > 0) {
                    this.appendTypeSignature(vector, vector2.elementAt(0));
                } else {
                    vector.addElement("?");
                }
                vector.addElement(">");
                return;
            }
            if (object instanceof Hashtable) {
                vector.addElement("map<");
                Hashtable hashtable;
                if ((hashtable = (Hashtable)object).size() > 0) {
                    Enumeration enumeration;
                    // The map signature takes the key half from the first key's type and the value
                    // half from that key's value type.
                    Object next = hashtable.get((enumeration = hashtable.keys()).nextElement());
                    this.appendTypeSignature(vector, hashtable.keys().nextElement());
                    vector.addElement(",");
                    this.appendTypeSignature(vector, next);
                } else {
                    vector.addElement("?");
                    vector.addElement(",");
                    vector.addElement("?");
                }
                vector.addElement(">");
                return;
            }
            if (object instanceof Persistable) {
                vector.addElement(((Persistable)object).getName());
                return;
            }
            if (object instanceof Byte) {
                vector.addElement("char");
            } else if (object instanceof Short) {
                vector.addElement("short");
            } else if (object instanceof Integer) {
                vector.addElement("int32");
            } else if (object instanceof Long) {
                vector.addElement("int64");
            } else if (object instanceof Boolean) {
                vector.addElement("bool");
            } else if (object instanceof String) {
                vector.addElement("string");
            } else {
                vector.addElement("?");
            }
        }
    }
}
