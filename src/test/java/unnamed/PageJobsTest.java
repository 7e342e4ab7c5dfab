package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 5, 6, 7, 20 and 21 of jobs.md, through the browser's own menus, keys and taps. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the restart test comes last
public class PageJobsTest {
    /**
     * The tests' addresses are built here, and Program.page builds the same ones. Both use the
     * standin.port property, or 8080 when it is unset, and so do the browser's gateway, sync and
     * proxy in Program.start.
     */
    static String url(String path) {
        return "http://127.0.0.1:" + System.getProperty("standin.port", "8080") + path;
    }

    /** Opens an address the way the URL input does (BrowserMenu.openUrl) and waits for its title. */
    static BrowserPage open(BrowserMenu menu, String path, String title) throws Exception {
        // The page is taken from whichever tab is current once openUrl returns. The callers expect
        // a new tab here, for example one tab becoming two with index 1 current.
        menu.openUrl(url(path), false);
        BrowserPage page = menu.pageStack.getCurrent().browserPage;
        waitTitle(page, title);
        return page;
    }

    /**
     * Polls every 100 ms for up to 20 s. The match is exact, and a null title keeps the wait
     * going.
     */
    static void waitTitle(final BrowserPage page, final String title) throws Exception {
        Program.waitFor(new Program.Condition() {
            public boolean holds() {
                return title.equals(page.getPageTitle());
            }
        }, 20000);
    }

    /** The n-th focusable item of the page that is a field of that name (fieldName) or button label. */
    static LayoutNode field(BrowserPage page, String name, int n) {
        // Items are walked in document order.
        for (int i = 0; i < page.currentDoc.items.size(); i++) {
            Object o = page.currentDoc.items.elementAt(i);
            // A FormField is keyed by its fieldName, or by its text when it has none (a button's
            // label). A SelectElement is keyed by its name. Any other item has no key and never
            // matches.
            String key = o instanceof FormField ? (((FormField) o).fieldName != null ? ((FormField) o).fieldName
                    : ((FormField) o).text) : o instanceof SelectElement ? ((SelectElement) o).name : null;
            // n is decreased only on a match, so the n-th match is returned. With n = 1 that is
            // the second radio of a group sharing one name.
            if (name.equals(key) && n-- == 0) {
                return (LayoutNode) o;
            }
        }
        throw new AssertionError("no field " + name);
    }

    /** A tap on the item: pointer down and up at its middle, in view coordinates. */
    static void tap(BrowserPage page, LayoutNode node) {
        // Layout position plus the document's scroll offset gives view coordinates. scrollY is
        // negative once the page is scrolled down, as imagesAreDrawn checks.
        int x = node.left + node.width / 2 + page.currentDoc.scrollX;
        int y = node.top + node.height / 2 + page.currentDoc.scrollY;
        // Press and release at the same point make a tap with no drag.
        page.onPointerPressed(x, y);
        page.onPointerReleased(x, y);
    }

    /** Moves the focus with the down key (BrowserPage.scrollDown) onto the link to that address. */
    static void focusLink(BrowserPage page, String end) {
        // The focus is checked before each press, so a link already focused costs no press. A link
        // more than 30 Down presses away fails.
        for (int i = 0; i < 30; i++) {
            ElementInfo focused = page.getFocusedItem();
            if (focused != null && focused.name != null && focused.name.endsWith(end)) {
                return;
            }
            page.scrollDown();
        }
        throw new AssertionError("no link to " + end);
    }

    /**
     * The count and the current index must both hold at the same time, within 5 s.
     */
    static void waitTabs(final BrowserTabCanvas tabs, final int count, final int current) throws Exception {
        Program.waitFor(new Program.Condition() {
            public boolean holds() {
                return tabs.getCount() == count && tabs.getCurrentIndex() == current;
            }
        }, 5000);
    }

    /** The tab bar names the tab by its page's title (event 513 from the page engine). */
    static void waitTabTitle(final BrowserTabCanvas tabs, final int index, final String title) throws Exception {
        try {
            Program.waitFor(new Program.Condition() {
                public boolean holds() {
                    return title.equals(tabs.getItem(index).getTitle());
                }
            }, 20000);
        } catch (AssertionError e) {
            // The timeout is reported with the title the tab does have, so a failure shows both
            // names.
            throw new AssertionError("tab " + index + " is named " + tabs.getItem(index).getTitle() + ", not " + title);
        }
    }

    /** The pixels of the middle third of the screen (the page area), as the display draws it. */
    static int[] pageArea() {
        // h is a third of the height, and the copy also starts at row h, so the middle third is
        // read. On a 320 px screen that is rows 106 to 211.
        javax.microedition.lcdui.Image screen = Program.paint();
        int w = screen.getWidth(), h = screen.getHeight() / 3;
        int[] rgb = new int[w * h];
        screen.getRGB(rgb, 0, w, 0, h, w, h);
        return rgb;
    }

    /** Whether the exit dialog's check box is drawn with its tick (dark pixels in the box's middle). */
    static boolean ticked(ScrollableListPanel dialog) throws Exception {
        javax.microedition.lcdui.Image screen = Program.paint();
        Rect hit = (Rect) field(dialog, ScrollableListPanel.class, "hitArea");
        // x = left + 10 + 5 puts the 6x6 sample on the box's middle: the box spans 10..26 and the
        // sample 15..21. y centres the 16 px box in its line; spacing 24 gives top + 19. A mean
        // under 200 counts as ticked.
        int spacing = ((Integer) field(dialog, ScrollableListPanel.class, "lineSpacing")).intValue();
        // The 16x16 box is 10 px into the hit area; the tick crosses its middle.
        return Program.brightness(screen, hit.left + 15, hit.top + 15 + (spacing - 16) / 2, 6, 6) < 200;
    }

    @Test
    public void tabsAndWindows() throws Exception {
        BrowserMenu menu = Program.startSettled(); // the help tab of the first start is open before close all
        final BrowserTabCanvas tabs = menu.pageStack;
        tabs.onKeyCommand(54, -1); // close all
        // Close all leaves exactly one tab, and it is current.
        waitTabs(tabs, 1, 0);
        BrowserPage index = open(menu, "/pages/index.html", "Start page");
        waitTabs(tabs, 2, 1);
        waitTabTitle(tabs, 1, "Start page");
        focusLink(index, "form.html");
        // Open the link in the background (159), then in a new window (50): the menu items call the tab.
        tabs.getCurrent().onKeyCommand(159, -1);
        // The background open adds tab 2 and keeps index 1 current.
        waitTabs(tabs, 3, 1);
        waitTabTitle(tabs, 2, "Sample form"); // named while never shown
        focusLink(index, "about.txt");
        tabs.getCurrent().onKeyCommand(50, -1);
        // The new window is inserted right after the current tab and becomes current (index 2).
        // This pushes the background tab to 3, as the titles below check.
        waitTabs(tabs, 4, 2);
        final BrowserPage about = tabs.getCurrent().browserPage;
        Program.waitFor(new Program.Condition() {
            public boolean holds() {
                return url("/pages/about.txt").equals(about.getUrl());
            }
        }, 20000);
        waitTabTitle(tabs, 2, "about.txt");
        waitTabTitle(tabs, 3, "Sample form");
        // Previous (51) and next (52) tab: the page area shows the chosen tab's page (once no tab
        // is loading, so no tab's progress is drawn).
        Program.settle(false);
        // Pixels are compared, not indices: previous must change what is drawn, and next must
        // bring back exactly the same pixels.
        int[] shownAbout = pageArea();
        Program.menu("57"); // Shortcut keys > previous window (51)
        waitTabs(tabs, 4, 1);
        assertFalse(java.util.Arrays.equals(shownAbout, pageArea()));
        Program.menu("59"); // next window (52)
        waitTabs(tabs, 4, 2);
        assertArrayEquals(shownAbout, pageArea());
        // Window list (68): down and fire choose the next tab in the list.
        tabs.onKeyCommand(68, -1);
        assertNotNull(tabs.windowList);
        Program.press(-2);
        Program.press(-5);
        waitTabs(tabs, 4, 3);
        assertNull(tabs.windowList);
        // The background tab shows the linked page once chosen.
        waitTitle(tabs.getCurrent().browserPage, "Sample form");
        // Close (53) the current tab; full screen (1) on and off; close all (54).
        tabs.onKeyCommand(53, -1);
        // Closing tab 3, the last one, makes tab 2 current.
        waitTabs(tabs, 3, 2);
        tabs.onKeyCommand(1, -1);
        assertEquals(1, tabs.mode);
        assertTrue(BrowserConfig.fullscreen);
        tabs.onKeyCommand(1, -1);
        assertEquals(2, tabs.mode);
        // Window list: its close key (1) closes the chosen tab; with one tab left the list closes.
        tabs.onKeyCommand(68, -1);
        Program.press('1');
        Program.press('1');
        waitTabs(tabs, 1, 0);
        assertNull(tabs.windowList);
        // On the download manager (190), Shortcut keys > next window (52) goes on to the first tab.
        tabs.onKeyCommand(190, -1);
        // The download manager opens as a tab of its own (count 2, index 1). Next from that last
        // tab wraps to index 0.
        waitTabs(tabs, 2, 1);
        Program.menu("59");
        waitTabs(tabs, 2, 0);
        tabs.onKeyCommand(54, -1);
        waitTabs(tabs, 1, 0);
    }

    @Test
    public void imagesAreDrawn() throws Exception {
        BrowserMenu menu = Program.start();
        final BrowserPage page = open(menu, "/pages/index.html", "Start page");
        LayoutNode logo = null;
        // The loop stops at the first item of kind 36; assertNotNull fails when the page has none.
        // Every item is cast to LayoutNode.
        for (int i = 0; i < page.currentDoc.items.size() && logo == null; i++) {
            LayoutNode node = (LayoutNode) page.currentDoc.items.elementAt(i);
            if (node.kind == 36) {
                logo = node;
            }
        }
        assertNotNull(logo);
        // String 148 is the key the image is looked up by in normalImages below.
        final String src = logo.getString((short) 148);
        assertEquals(url("/pages/logo.png"), src);
        assertEquals("Logo", logo.getString((short) 72));
        // The picture arrives after the page; the renderer keeps what it drew in the page's images.
        Program.waitFor(new Program.Condition() {
            public boolean holds() {
                return page.currentDoc.normalImages.get(src) != null;
            }
        }, 20000);
        javax.microedition.lcdui.Image drawn = (javax.microedition.lcdui.Image) page.currentDoc.normalImages.get(src);
        assertEquals(96, drawn.getWidth());
        assertEquals(32, drawn.getHeight());
        // A picture that arrives while the page is scrolled down to it is drawn anew.
        BrowserPage longPage = open(menu, "/pages/long.html", "A long page");
        // A tap on the focused #end link scrolls the page down to it.
        focusLink(longPage, "#end");
        tap(longPage, longPage.currentDoc.currentItem);
        FormPanel doc = longPage.currentDoc;
        LayoutNode picture = null;
        for (int i = 0; i < doc.items.size() && picture == null; i++) {
            picture = ((LayoutNode) doc.items.elementAt(i)).kind == 36 ? (LayoutNode) doc.items.elementAt(i) : null;
        }
        // After the scroll, the picture must lie in the view: its view top (top + scrollY) must be
        // at least 0 and below viewHeight.
        assertTrue(doc.scrollY < 0 && picture.top + doc.scrollY >= 0 && picture.top + doc.scrollY < doc.viewHeight);
        // Painting leaves the page clean, so the dirty flag checked next can only come from the
        // event below.
        Program.paint();
        assertFalse(doc.getDirty());
        // Event 101 for the picture's address, with no data, must mark the page dirty because the
        // picture is in view.
        longPage.onDataObject(101, null, picture.getString((short) 148));
        assertTrue(doc.getDirty());
    }

    /** A WML address takes each "$name" as its field's value, in the place of that reference. */
    @Test(timeout = 10000)
    public void variablesInAnAddress() {
        java.util.Hashtable fields = new java.util.Hashtable();
        String[] names = {"a", "b"};
        for (int i = 0; i < names.length; i++) {
            FormField field = new FormField(null);
            field.text = "x" + names[i];
            fields.put(names[i], field);
        }
        // The text between references, "&b=", is kept as it is; only $a and $b are replaced.
        assertEquals("http://h/p?a=xa&b=xb", FormPanel.substituteVariables(fields, "http://h/p?a=$a&b=$b", true));
    }

    /**
     * Reads a field by reflection, private ones included; a null owner reads a static field. type
     * must be the declaring class, because getDeclaredField does not look in superclasses.
     */
    static Object field(Object owner, Class<?> type, String name) throws Exception {
        java.lang.reflect.Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /**
     * Save page (160): the save dialog writes the tab as a .rob file (marker, length, then the
     * blocks of BrowserMenu.serializeTab). The program has no reader of .rob files, so "open it
     * again" is done here with the blocks the file holds, through the page's own restore path.
     */
    @Test
    public void savePageAndOpenIt() throws Exception {
        BrowserMenu menu = Program.start();
        BrowserTabCanvas tabs = menu.pageStack;
        open(menu, "/pages/form.html", "Sample form");
        tabs.onKeyCommand(160, -1);
        SavePathScreen dialog = (SavePathScreen) field(tabs, BrowserTabCanvas.class, "popup");
        assertNotNull(dialog);
        // Down is pressed from the starting item until focusIndex reaches 3, the Save button.
        while (((Integer) field(dialog, SavePathScreen.class, "focusIndex")).intValue() < 3) {
            Program.press(-2); // down to the Save button
        }
        Program.press(-5);
        // currentDir is static, so it is read with a null owner. A directory found in rootPaths is
        // replaced by its mapped path before the file name is appended.
        String dir = (String) field(null, SavePathScreen.class, "currentDir");
        Object root = ((java.util.Hashtable) field(dialog, SavePathScreen.class, "rootPaths")).get(dir);
        String path = (root != null ? (String) root : dir) + dialog.fileName;
        assertTrue(path, dialog.fileName.startsWith("Sample form_form.html") && path.endsWith(".rob"));
        javax.microedition.io.file.FileConnection file = (javax.microedition.io.file.FileConnection)
                javax.microedition.io.Connector.open(path, javax.microedition.io.Connector.READ);
        assertTrue(path, file.exists());
        java.io.DataInputStream in = file.openDataInputStream();
        // The marker is checked, and the int after it is read but not checked. Two length-prefixed
        // blocks follow: state first, then content.
        assertEquals(0x012F0AFC, in.readInt());
        in.readInt();
        byte[] state = new byte[in.readInt()];
        in.readFully(state);
        byte[] content = new byte[in.readInt()];
        in.readFully(content);
        in.close();
        file.close();
        // The file is opened again, this time without READ, so that it can be deleted.
        file = (javax.microedition.io.file.FileConnection) javax.microedition.io.Connector.open(path);
        file.delete();
        file.close();
        menu.openUrl("about:blank", true);
        // With true, the new tab is expected right after the current one, which stays current.
        BrowserPage reopened = tabs.getItem(tabs.getCurrentIndex() + 1).browserPage;
        // The arguments go content first, then state: the reverse of the order they were read in.
        reopened.restoreState(content, state);
        assertEquals("Sample form", reopened.getPageTitle());
        tabs.onKeyCommand(54, -1); // close all: the blank tab would stay loading for the tests after
    }

    /**
     * Exit with "restore tabs" ticked, then start again: the same tabs. The restart runs in this JVM
     * the way the MIDlet runs it: the exit dialog's OK does BrowserMenu.exitBrowser, whose
     * shutdownSave writes the session records (the MIDlet's end, notifyDestroyed, is left out so the
     * emulator keeps running), and a new BrowserMenu's startup reads them back. The page engine
     * stopped by shutdownSave is not started anew in this JVM, so only the restored tabs are checked,
     * not the start page's new load.
     */
    @Test
    public void zExitAndRestoreTabs() throws Exception {
        BrowserMenu menu = Program.startSettled();
        BrowserTabCanvas tabs = menu.pageStack;
        tabs.onKeyCommand(54, -1);
        waitTabs(tabs, 1, 0);
        open(menu, "/pages/form.html", "Sample form");
        BrowserPage index = open(menu, "/pages/index.html", "Start page");
        // A tab opened in the background (159) and never shown comes back too.
        focusLink(index, "agreement.html");
        tabs.getCurrent().onKeyCommand(159, -1);
        // Form, then index, give 2 and 3 tabs. The background tab makes 4, and index 2 stays
        // current.
        waitTabs(tabs, 4, 2);
        waitTabTitle(tabs, 3, "Terms of use");
        open(menu, "/pages/about.txt", "about.txt");
        // about.txt was inserted at 3 and Terms of use pushed to 4. Two previous-tab commands make
        // tab 1 current, so the restore must bring back the current index as well as the list.
        tabs.onKeyCommand(51, -1);
        tabs.onKeyCommand(51, -1);
        waitTabs(tabs, 5, 1);
        tabs.onKeyCommand(37, -1);
        ScrollableListPanel dialog = tabs.alertPanel;
        assertEquals(5, dialog.getKind());
        // Fire toggles "restore tabs", and the box shows it.
        assertEquals(dialog.checked, ticked(dialog));
        Program.press(-5);
        assertEquals(dialog.checked, ticked(dialog));
        // The box may start either way; a second fire is pressed only if it is still off.
        if (!dialog.checked) {
            Program.press(-5);
        }
        assertTrue(dialog.checked);
        // Set by hand, since the dialog's OK is never pressed.
        BrowserMenu.restoreTabs = dialog.checked;
        BrowserMenu again = Program.restart();
        // The new menu must have replaced the static BrowserPage.browserMenu.
        assertTrue(BrowserPage.browserMenu == again);
        waitTabs(again.pageStack, 5, 1);
        String[] titles = {"Sample form", "Start page", "about.txt", "Terms of use"};
        for (int i = 0; i < titles.length; i++) {
            // Tab 0 is not checked. The restored tabs from 1 on must keep their order and titles.
            waitTitle(again.pageStack.getItem(i + 1).browserPage, titles[i]);
            waitTabTitle(again.pageStack, i + 1, titles[i]);
        }
    }

    /** Types into the focused field's editor (the phone's TextBox) and presses its OK. */
    static void type(BrowserMenu menu, String text) throws Exception {
        final Display display = Display.getDisplay(GameCanvas.getInstance().getMidlet());
        Program.waitFor(new Program.Condition() {
            public boolean holds() {
                return display.getCurrent() instanceof TextBox;
            }
        }, 5000);
        TextBox box = (TextBox) display.getCurrent();
        box.setString(text);
        // OK is sent to the tab as the TextBox would send it, using BrowserScreen's private static
        // okCommand.
        menu.pageStack.getCurrent().commandAction((Command) field(null, BrowserScreen.class, "okCommand"), box);
    }

    /**
     * Draws the page as its tab does and returns the mean brightness (0-255) of the item's box, less
     * a margin of this many pixels on each side (a negative width takes the box's left edge only).
     */
    static int drawn(final BrowserPage page, LayoutNode node, int margin, int width) {
        final javax.microedition.lcdui.Image screen = javax.microedition.lcdui.Image.createImage(
                GameCanvas.getInstance().getWidth(), GameCanvas.getInstance().getHeight());
        Program.onEventThread(new Runnable() {
            public void run() {
                // Paints only the page, into an image of its own, on the event thread.
                page.paint(screen.getGraphics());
            }
        });
        // The box is moved to view coordinates as in tap, and margin is taken off all four sides.
        // A 20 px radio with margin 5 gives a 10 px square. A negative width samples one column at
        // the left edge, where a field's frame is.
        return Program.brightness(screen, node.left + page.currentDoc.scrollX + margin, node.top + page.currentDoc.scrollY
                + margin, width < 0 ? 1 : node.width - 2 * margin, node.height - 2 * margin);
    }

    /** Presses Down until the focus is on an item of that type (for a field, a text or password field), and returns it. */
    static LayoutNode focusDown(BrowserPage page, Class<?> type) throws InterruptedException {
        // The focus is read after each press, so the item focused at the start never counts.
        for (int i = 0; i < 10; i++) {
            Program.pressAction(javax.microedition.lcdui.Canvas.DOWN);
            LayoutNode focused = page.currentDoc.currentItem;
            // FormFields with inputType above 1 are passed over.
            if (type.isInstance(focused) && !(focused instanceof FormField && ((FormField) focused).inputType > 1)) {
                return focused;
            }
        }
        throw new AssertionError("Down does not reach a " + type.getSimpleName());
    }

    @Test
    public void formsSendTheValuesEntered() throws Exception {
        BrowserMenu menu = Program.startSettled(); // no page of the start-up closes the editor
        final BrowserPage page = open(menu, "/pages/form.html", "Sample form");
        // An empty text field shows its frame; the checked radio (the second) is drawn checked.
        assertTrue(drawn(page, field(page, "name", 0), 0, -1) < 200);
        // The inside of the second radio, less a 5 px margin, must be more than 30 darker than the
        // first.
        assertTrue(drawn(page, field(page, "size", 1), 5, 0) < drawn(page, field(page, "size", 0), 5, 0) - 30);
        // Keypad: Down brings the focus to a text field, whose frame turns from grey to the focus
        // mark's black, then to the select list, marked inside its black border.
        assertTrue(drawn(page, focusDown(page, FormField.class), 0, -1) < 100);
        assertTrue(drawn(page, focusDown(page, SelectElement.class), 1, -1) < 100);
        // Clear (a reset button) puts back what the page gave, the fields after the select list too.
        tap(page, field(page, "message", 0));
        type(menu, "Bye");
        tap(page, field(page, "news", 0));
        tap(page, field(page, "size", 2));
        tap(page, field(page, "Clear", 0));
        assertEquals("Hello", ((FormField) field(page, "message", 0)).text);
        assertTrue(((FormField) field(page, "news", 0)).checked && ((FormField) field(page, "size", 1)).checked);
        assertFalse(((FormField) field(page, "size", 2)).checked);
        // Text fields: a tap opens the phone's editor; OK puts the text into the field, which shows
        // it once the focus has moved on.
        tap(page, field(page, "name", 0));
        type(menu, "Ann Lee");
        tap(page, field(page, "secret", 0));
        // The name shows once the focus has moved to secret. Under 250 inside a 2 px margin means
        // something is drawn there.
        assertTrue(drawn(page, field(page, "name", 0), 2, 0) < 250);
        type(menu, "pw1");
        // Checkbox off, the third radio, the third option of the select list.
        tap(page, field(page, "news", 0));
        tap(page, field(page, "size", 2));
        assertTrue(drawn(page, field(page, "size", 2), 5, 0) < drawn(page, field(page, "size", 1), 5, 0) - 30);
        tap(page, field(page, "colour", 0));
        page.handleSoftKey(6); // down in the open list, as BrowserScreen hands it on in state 102
        page.confirmOption(); // fire
        // Send: with a user name and a password the browser offers to save the login; OK saves it
        // for form fill and sends the form.
        tap(page, field(page, "Send", 0));
        assertNotNull(menu.pageStack.alertPanel);
        assertEquals(4, menu.pageStack.alertPanel.getKind());
        // 98 answers the kind 4 dialog with OK, which saves the login and sends the form.
        menu.pageStack.onKeyCommand(98, -1);
        waitTitle(page, "Form sent");
        String text = page.currentDoc.getAllText();
        assertTrue(text, text.indexOf("name = Ann Lee") >= 0);
        assertTrue(text, text.indexOf("secret = pw1") >= 0);
        assertTrue(text, text.indexOf("colour = blue") >= 0);
        assertTrue(text, text.indexOf("size = l") >= 0);
        assertTrue(text, text.indexOf("message = Hello") >= 0);
        // The unchecked box must be missing from what was sent.
        assertTrue(text, text.indexOf("news") < 0);
        // Form fill (121) on the empty form: choosing the saved login fills both fields.
        final BrowserPage again = open(menu, "/pages/form.html", "Sample form");
        menu.pageStack.onKeyCommand(121, -1);
        Program.waitFor(new Program.Condition() {
            public boolean holds() {
                return GameCanvas.getInstance().getPanel() instanceof BookmarkTree;
            }
        }, 5000);
        Program.press(-5);
        Program.waitFor(new Program.Condition() {
            public boolean holds() {
                return "pw1".equals(((FormField) field(again, "secret", 0)).text);
            }
        }, 5000);
        assertEquals("Ann Lee", ((FormField) field(again, "name", 0)).text);
        // File field: its picker lists the files of a root (fire opens c/, then picks the file),
        // and the file chosen is uploaded with the form, its name and bytes.
        java.io.File root = java.nio.file.Files.createTempDirectory("fsroot").toFile();
        new java.io.File(root, "c").mkdirs();
        java.nio.file.Files.write(new java.io.File(root, "c/myphoto.jpg").toPath(), "a picture".getBytes());
        Emulator.installFileSystem(root);
        tap(again, field(again, "pic", 0));
        Program.waitFor(new Program.Condition() {
            public boolean holds() {
                return GameCanvas.getInstance().getPanel() instanceof DirectoryBrowser;
            }
        }, 5000);
        Program.pressAction(javax.microedition.lcdui.Canvas.FIRE);
        Program.pressAction(javax.microedition.lcdui.Canvas.FIRE);
        assertEquals("file:///c/myphoto.jpg", ((FormField) field(again, "pic", 0)).text);
        tap(again, field(again, "Upload", 0));
        waitTitle(again, "Form sent");
        text = again.currentDoc.getAllText();
        assertTrue(text, text.indexOf("title = holiday") >= 0);
        // 9 bytes is the length of "a picture".
        assertTrue(text, text.indexOf("pic = (file myphoto.jpg, 9 bytes)") >= 0);
    }
}
