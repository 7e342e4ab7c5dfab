/*
 * Bookmark record for the tagged stream: writeTo and readFrom use the same tags 0 to 4 for id,
 * title, note, parent id and type, while folded is neither written nor read.
 */
package unnamed;

import java.io.IOException;

public final class Bookmark extends Persistable {
    public int id;
    public String title;
    public String note;
    public int parentId;
    public byte type;
    public boolean folded;

    public final String getName() {
        return "MTT.BookMark";
    }

    public final void writeTo(JceInputStream os) throws IOException {
        os.write(this.id, 0);
        os.write(this.title, 1);
        // A null note is written as an empty string, so tag 2 is always present for readFrom,
        // which requires it.
        String string;
        if ((string = this.note) == null) {
            string = "";
        }
        os.write(string, 2);
        os.write(this.parentId, 3);
        os.write(this.type, 4);
    }

    public final void readFrom(JceInputStream is) throws IOException {
        this.id = (int)is.readInt(0, true);
        this.title = is.readString(1, true);
        this.note = is.readString(2, true);
        // Parent and type are optional on read, so they fall back to what readInt returns when
        // absent.
        this.parentId = (int)is.readInt(3, false);
        this.type = (byte)is.readInt(4, false);
    }
}
