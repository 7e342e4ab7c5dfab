/*
 * Stand-in for the product's servers (config sync and page proxy), which cannot be had. The
 * protocol records the stand-in reads and writes. The client's own struct classes each do one
 * direction only (the client's), so the other direction is written here, tag for tag as the
 * client's classes read and write them; the encoding itself is the project's JceInputStream,
 * WupRequestPacket and RequestPacket.
 */
package standin;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.JceInputStream;
import unnamed.Persistable;
import unnamed.RequestPacket;
import unnamed.WupRequestPacket;

final class Wire {

    private Wire() {
    }

    /** A decoded request: the envelope (servant, function, id) and its named values. */
    static final class Request {
        final RequestPacket head = new RequestPacket();
        final WupRequestPacket packet = new WupRequestPacket();

        Request(byte[] body) throws IOException {
            if (body.length < 4) {
                throw new IOException("no packet");
            }
            head.readFrom(new JceInputStream(body, 4));
            packet.decode(body);
        }

        String servant() {
            return head.servantName;
        }

        String function() {
            return head.funcName;
        }

        Object get(Object template, String key) {
            return packet.get(template, key);
        }
    }

    /** One packet with the given named values, as the client's WupRequestPacket.decode reads it. */
    static byte[] packet(String servant, String function, int id, Object[] keysAndValues)
            throws IOException {
        WupRequestPacket p = new WupRequestPacket();
        p.setServantName(servant);
        p.setFuncName(function);
        p.setRequestId(id);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            p.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return p.encode();
    }

    static Vector strings(String... values) {
        Vector v = new Vector();
        for (String s : values) {
            v.addElement(s);
        }
        return v;
    }

    /** BrokerSimplifiedRequest as SimplifiedRequest.writeTo writes it (the fields used here). */
    static final class PageRequest extends Persistable {
        int type;
        byte[] body = new byte[0];
        int screenWidth = 240;
        int screenHeight = 320;
        String url = "";
        String referer = "";
        String charset = "utf-8";
        /** The settings' image mode (0 no images ... 4 high) and slice size in K (0 no paging). */
        int images = 3;
        int slice = 50;
        Vector headers = new Vector();
        // upload (type 2)
        String boundary;
        String mime;
        String fileName;
        String field;
        int fileSize;

        public String getName() {
            return "MTT.BrokerSimplifiedRequest";
        }

        public void readFrom(JceInputStream in) throws IOException {
            type = (int) in.readInt(0, false);
            byte[] b = (byte[]) in.readBytes((byte) 0, 1, false);
            body = b != null ? b : new byte[0];
            int w = (int) in.readInt(10, false);
            int h = (int) in.readInt(11, false);
            // 240x320 is left out by the client
            if (w > 0 && h > 0) {
                screenWidth = w;
                screenHeight = h;
            }
            url = nz(in.readString(21, false));
            referer = nz(in.readString(22, false));
            String cs = in.readString(23, false);
            if (cs != null && cs.length() > 0) {
                charset = cs;
            }
            // left out by the client when they hold these defaults
            Object q = in.readObject(Integer.valueOf(0), 25, false);
            images = q != null ? (Integer) q : 3;
            q = in.readObject(Integer.valueOf(0), 26, false);
            slice = q != null ? (Integer) q : 50;
            Vector t = new Vector();
            t.addElement("");
            Vector hv = (Vector) in.readObject(t, 27, false);
            if (hv != null) {
                headers = hv;
            }
            if (type == 2) {
                boundary = in.readString(50, false);
                mime = in.readString(51, false);
                fileName = in.readString(52, false);
                field = in.readString(53, false);
                fileSize = (int) in.readInt(55, false);
            }
        }

        /** The value of a "Name: value" line of the header list, or null. */
        String header(String name) {
            for (int i = 0; i < headers.size(); i++) {
                String line = (String) headers.elementAt(i);
                int colon = line.indexOf(':');
                if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                    return line.substring(colon + 1).trim();
                }
            }
            return null;
        }
    }

    /** BrokerSimplifiedPushRequest: the id to continue from (12) and the ids asked about (13). */
    static final class PushRequest extends Persistable {
        int pushId;
        short[] codes = new short[0];

        public String getName() {
            return "MTT.BrokerSimplifiedPushRequest";
        }

        public void readFrom(JceInputStream in) throws IOException {
            pushId = (int) in.readInt(12, false);
            Object c = in.readBytes((byte) 1, 13, false);
            if (c != null) {
                codes = (short[]) c;
            }
        }
    }

    /** BrokerSimplifiedPushResponse as BrokerPushResponse reads it. */
    static final class PushResponse extends Persistable {
        int nextId;
        short[] ids;
        Vector payloads = new Vector();
        short[] codes;

        public String getName() {
            return "MTT.BrokerSimplifiedPushResponse";
        }

        public void writeTo(JceInputStream out) throws IOException {
            out.write(nextId, 0);
            out.write(ids, 1);
            out.write(payloads, 5);
            out.write(codes, 6);
        }
    }

    /** BrokerTransferResponse as BrokerTransferResponse reads it; tag 7 = bytes that follow. */
    static final class TransferResponse extends Persistable {
        String id = "";
        int result;
        String message = "";
        int following;

        public String getName() {
            return "MTT.BrokerTransferResponse";
        }

        public void writeTo(JceInputStream out) throws IOException {
            out.write(id, 0);
            out.write(result, 1);
            out.write(message, 2);
            out.write(0, 3);
            out.write("", 4);
            out.write(0, 5);
            out.write("", 6);
            out.write(following, 7);
        }
    }

    /**
     * BrokerContentInfo as ContentInfo reads it: kind (0 page data, 5 image), length of the
     * bytes that follow, the address, the header block (status line first) and the image's cache
     * fingerprint.
     */
    static final class ContentRecord extends Persistable {
        int kind;
        int length;
        String url = "";
        String headers = "";
        int fingerprint;

        public String getName() {
            return "MTT.BrokerContentInfo";
        }

        public void writeTo(JceInputStream out) throws IOException {
            out.write(kind, 0);
            out.write(length, 1);
            out.write(url, 2);
            out.write(headers, 3);
            out.write(fingerprint, 4);
        }
    }

    /** FBNewsRsp as NewsResponse reads it: 200 = ok, the news texts, the message count, the user's name. */
    static final class NewsRecord extends Persistable {
        int code = 200;
        String checkIn = "";
        String message = "";
        int count;
        String name = "";

        public String getName() {
            return "MTT.FBNewsRsp";
        }

        public void writeTo(JceInputStream out) throws IOException {
            out.write(code, 0);
            out.write(checkIn, 1);
            out.write(message, 2);
            out.write(count, 3);
            out.write(name, 4);
        }
    }

    /** FBBaseReq as BaseRequest writes it: the news poll's token (4). */
    static final class NewsRequest extends Persistable {
        String token = "";

        public String getName() {
            return "MTT.FBBaseReq";
        }

        public void readFrom(JceInputStream in) throws IOException {
            token = nz(in.readString(4, false));
        }
    }

    /**
     * LiteRsp as LiteResponse reads it, with what NetSyncController uses without a null check:
     * the auth token (32), the server lists "9" and "10" (34, 35), the server clock (50), the
     * update mode (98, 0 = none; else the update's page 51 and title 52), the tips (111-113) and the value map (117); the home page (81
     * version, 83 page bytes) when there is one; one server setting (86, its kind in 103, and in
     * 104 the kinds the client then holds, as bits) when there is one. With the home page go its
     * pictures (115, under the number its layout uses as src; 116 their kind), and with the tips
     * the seconds between turns of the home page's hot words (119).
     */
    static final class LiteRecord extends Persistable {
        byte[] token = new byte[0];
        String syncUrl;
        String proxyUrl;
        String homeVersion;
        byte[] homePage;
        Vector settings;
        int updateMode;
        String updateTitle;
        String updateUrl;
        int settingKind;
        int heldKinds;
        Hashtable pictures;
        int tipsVersion;
        int tipsInterval;

        public String getName() {
            return "MTT.LiteRsp";
        }

        public void writeTo(JceInputStream out) throws IOException {
            out.write(new byte[0], 31);
            out.write(token, 32);
            out.write(0, 33);
            out.write(strings(syncUrl), 34);
            out.write(strings(proxyUrl), 35);
            out.write((int) (System.currentTimeMillis() / 1000L), 50);
            if (updateMode != 0) {
                out.write(updateUrl, 51);
                out.write(updateTitle, 52);
            }
            if (homePage != null) {
                out.write(homeVersion, 81);
                out.write(homePage, 83);
            }
            if (settings != null) {
                out.write(settings, 86);
                out.write(settingKind, 103);
                out.write(heldKinds, 104);
                out.write(0, 105);
            }
            out.write(updateMode, 98);
            out.write(new Vector(), 111);
            out.write(new Vector(), 112);
            out.write(tipsVersion, 113);
            if (pictures != null && !pictures.isEmpty()) {
                out.write(pictures, 115);
                out.write(1, 116);
            }
            out.write(new Hashtable(), 117);
            out.write(tipsInterval, 119);
        }
    }

    private static String nz(String s) {
        return s != null ? s : "";
    }
}
