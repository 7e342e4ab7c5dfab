package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.Test;

public class BookmarkTreeTest {
    private BrowserMenu menu;

    @Before
    public void setUp() throws Exception {
        Emulator.install();
        Device.install();
        MIDlet midlet = new MIDlet() {
            protected void startApp() {
            }

            protected void pauseApp() {
            }

            protected void destroyApp(boolean unconditional) {
            }
        };
        menu = new BrowserMenu(GameCanvas.getInstance().attach(midlet));
        reopen();
    }

    /** Drops the lists held in memory, so the next use reads them from the record store. */
    private static void reopen() throws Exception {
        SettingsStore.getInstance().flush();
        Field field = BookmarkTree.class.getDeclaredField("bookmarks");
        field.setAccessible(true);
        field.set(null, null);
    }

    @Test
    public void addedBookmarkIsListedAfterReopenAndDeletingRemovesIt() throws Exception {
        BookmarkTree tree = new BookmarkTree(menu, (byte) 0);
        tree.open();
        tree.addBookmark("Example", "http://a.example/");

        reopen();
        assertEquals(1, BookmarkTree.getEntries().size());
        assertEquals("http://a.example/", ((BookmarkEntry) BookmarkTree.getEntries().elementAt(0)).url);

        tree = new BookmarkTree(menu, (byte) 0);
        tree.open();
        tree.onKeyCommand(55, -1);
        reopen();
        assertEquals(0, BookmarkTree.getEntries().size());
    }
}
