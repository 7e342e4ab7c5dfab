package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

public class JceInputStreamTest {

    private static Bookmark bookmark(int id, String title) {
        Bookmark b = new Bookmark();
        b.id = id;
        b.title = title;
        b.parentId = 70000;
        b.type = 2;
        return b;
    }

    @Test
    public void packetRoundTrip() throws IOException {
        WupRequestPacket out = new WupRequestPacket();
        out.setServantName("lite");
        out.setFuncName("getLite");
        out.put("", new Integer(0));
        BookMarkList list = new BookMarkList();
        list.bookmarks.addElement(bookmark(1, "Home"));
        list.bookmarks.addElement(bookmark(-300, "\u00e9t\u00e9"));
        out.put("list", list);

        WupRequestPacket in = new WupRequestPacket();
        in.decode(out.encode());
        assertEquals(new Integer(0), in.get(new Integer(-1), ""));
        Vector got = ((BookMarkList) in.get(new BookMarkList(), "list")).bookmarks;
        assertEquals(2, got.size());
        Bookmark b = (Bookmark) got.elementAt(1);
        assertEquals(-300, b.id);
        assertEquals("\u00e9t\u00e9", b.title);
        assertEquals("", b.note);
        assertEquals(70000, b.parentId);
        assertEquals(2, b.type);
        assertNull(in.get(new Integer(-1), "absent"));
    }

    @Test
    public void absentRequiredTagFails() throws IOException {
        JceInputStream out = new JceInputStream();
        out.write(5, 0);
        out.write("x", 2);
        JceInputStream in = new JceInputStream(out.toByteArray(), 0);
        try {
            new Bookmark().readFrom(in);
            fail();
        } catch (IOException expected) {
        }
        assertNull(new JceInputStream(out.toByteArray(), 0).readString(1, false));
    }

    @Test
    public void unknownTagsAreSkipped() throws IOException {
        JceInputStream out = new JceInputStream();
        out.write(7, 0);
        Hashtable map = new Hashtable();
        map.put("k", new short[] {1, 2});
        out.write(map, 1);
        out.write(bookmark(3, "t"), 2);
        out.write(new byte[][] {{1}, {2, 3}}, 3);
        out.write(1L << 40, 4);
        out.write("end", 5);
        JceInputStream in = new JceInputStream(out.toByteArray(), 0);
        assertEquals(7, in.readInt(0, true));
        assertEquals("end", in.readString(5, true));
    }
}
