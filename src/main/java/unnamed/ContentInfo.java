package unnamed;

import java.io.IOException;

/**
 * Describes one content record of a broker response: its kind, body length, the address it
 * belongs to, its header block and a fingerprint used as the image cache key, under tags 0 to 4.
 */
public final class ContentInfo extends Persistable {
    public int kind;
    public int length;
    public String url;
    public String headers;
    public int fingerprint;

    public final String getName() {
        return "MTT.BrokerContentInfo";
    }

    /**
     * Tags 0 to 4 are all required, so a record missing any of them throws IOException.
     */
    public final void readFrom(JceInputStream in) throws IOException {
        // Numbers of any width are read, and the cast keeps only their low 32 bits.
        this.kind = (int) in.readInt(0, true);
        this.length = (int) in.readInt(1, true);
        this.url = in.readString(2, true);
        this.headers = in.readString(3, true);
        this.fingerprint = (int) in.readInt(4, true);
    }
}
