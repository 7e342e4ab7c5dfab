package unnamed;

import java.io.IOException;

/**
 * News check-in response: a status code (200 is success), the check-in text, a message, the count
 * of pending items and a marker, under tags 0 to 4.
 */
public final class NewsResponse extends Persistable {
    public int code;
    public String checkIn;
    public String message;
    public int count;
    public String marker;

    public final String getName() {
        return "MTT.FBNewsRsp";
    }

    public final void readFrom(JceInputStream in) throws IOException {
        // Each field is read as required, under tags 0 to 4 in this order.
        this.code = (int) in.readInt(0, true);
        this.checkIn = in.readString(1, true);
        this.message = in.readString(2, true);
        // readInt's wider result is narrowed to int, dropping its high bits.
        this.count = (int) in.readInt(3, true);
        this.marker = in.readString(4, true);
    }
}
