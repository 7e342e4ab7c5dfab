/*
 * Holds the fields of a broker request and writes them to a tagged stream in writeTo, in ascending
 * tag order. Many fields are skipped when they equal their initial value. type also selects an
 * optional block: tags 41 to 44 for type 1, or 50 to 58 for type 2.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

public final class SimplifiedRequest extends Persistable {
    public byte type = 0;
    public byte[] body = new byte[0];
    public String guid = "";
    public String qua = "";
    public String imei = "";
    public short width;
    public String version = "";
    public short screenWidth;
    public short screenHeight;
    public byte density;
    public byte platform;
    public byte[] sessionKey = new byte[0];
    public byte compress = 0;
    public short timeout;
    public String url = "";
    public String referer = "";
    public String charset = "";
    public byte encodingFlag = 1;
    public byte priority = 3;
    public short pageSize = 50;
    public Vector headers;
    public int offset;
    public int limit;
    public byte flags;
    public byte[] extraData = new byte[0];
    public byte subType;
    public int sequence;
    public int[] ids;
    public byte[][] blobs;
    public String token;
    public String account;
    public String nickname;
    public String avatar;
    public byte mode;
    public int timeStampA;
    public int timeStampB;
    public int timeStampC;
    public byte reserved = 0;
    public byte protocolVersion = 1;
    public String signature;
    public int retryCount;

    public int maxResults = 200;

    public final String getName() {
        return "MTT.BrokerSimplifiedRequest";
    }

    public final void writeTo(JceInputStream out) throws IOException {
        // Type 0 leaves out tag 0 entirely.
        if (this.type != 0) {
            out.write(this.type, 0);
        }

        out.write(this.body, 1);
        out.write(this.guid, 2);
        out.write(this.qua, 3);
        out.write(this.imei, 4);
        out.write(this.width, 5);
        out.write(this.version, 6);
        // Screen size is written as a pair, and only when it differs from 240 by 320. A 240x400
        // screen writes both tags 10 and 11, and the unset 0x0 is written as well.
        if (this.screenWidth != 240 || this.screenHeight != 320) {
            out.write(this.screenWidth, 10);
            out.write(this.screenHeight, 11);
        }

        if (this.density != 0) {
            out.write(this.density, 12);
        }

        out.write(this.platform, 13);
        out.write(this.sessionKey, 14);
        out.write(this.compress, 15);
        out.write(this.timeout, 20);
        out.write(this.url, 21);
        out.write(this.referer, 22);
        // Charset is skipped for utf-8 in any letter case, so "UTF-8" is left out too.
        if (!"utf-8".equalsIgnoreCase(this.charset)) {
            out.write(this.charset, 23);
        }

        // Tags 24 to 26 are written only when they differ from their initial values of 1, 3 and
        // 50.
        if (this.encodingFlag != 1) {
            out.write(this.encodingFlag, 24);
        }

        if (this.priority != 3) {
            out.write(this.priority, 25);
        }

        if (this.pageSize != 50) {
            out.write(this.pageSize, 26);
        }

        out.write(this.headers, 27);
        // offset and limit are written together and only for a positive offset, so limit is never
        // sent alone.
        if (this.offset > 0) {
            out.write(this.offset, 29);
            out.write(this.limit, 30);
        }

        out.write(this.flags, 31);
        out.write(this.extraData, 40);
        if (this.type == 1) {
            out.write(this.subType, 41);
            out.write(this.sequence, 42);
            out.write(this.ids, 43);
            out.write(this.blobs, 44);
        } else if (this.type == 2) {
            out.write(this.token, 50);
            out.write(this.account, 51);
            out.write(this.nickname, 52);
            out.write(this.avatar, 53);
            // Tags 54 and 58 always carry 0 rather than a field.
            out.write((byte) 0, 54);
            out.write(this.timeStampA, 55);
            out.write(this.timeStampB, 56);
            out.write(this.timeStampC, 57);
            out.write((byte) 0, 58);
        }

        // Tags 59 and 60 are written for every request type.
        out.write(this.protocolVersion, 59);
        out.write(this.maxResults, 60);
    }
}
