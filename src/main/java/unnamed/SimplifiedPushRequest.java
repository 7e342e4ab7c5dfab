/*
 * Serializes a push request to a tagged stream: writeTo emits each field under a fixed tag, using
 * tags 0 to 6 and then 11, 12 and 13, in that order.
 */
package unnamed;

import java.io.IOException;

public final class SimplifiedPushRequest extends Persistable {
    public byte[] payload;
    public String appName;
    public String pushTitle;
    public String pushContent;
    public short pushType;
    public String language = "";
    public String extra;
    public int pushId;
    public short[] codes;

    public final String getName() {
        return "MTT.BrokerSimplifiedPushRequest";
    }

    public final void writeTo(JceInputStream out) throws IOException {
        // Tag 0 always carries the constant 0 rather than a field.
        out.write((byte) 0, 0);
        out.write(this.payload, 1);
        out.write(this.appName, 2);
        out.write(this.pushTitle, 3);
        out.write(this.pushContent, 4);
        out.write(this.pushType, 5);
        out.write(this.language, 6);
        out.write(this.extra, 11);
        out.write(this.pushId, 12);
        out.write(this.codes, 13);
    }
}
