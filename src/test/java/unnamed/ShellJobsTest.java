package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.impl.ui.CommandManager;

/** Jobs 8 to 12 of jobs.md (bookmarks, history, settings, clear data, language), through the browser's menus. */
public class ShellJobsTest {
    /**
     * All pages come from 127.0.0.1. The port is read from the standin.port property and is 8080
     * when that is unset.
     */
    static String url(String path) {
        return "http://127.0.0.1:" + System.getProperty("standin.port", "8080") + path;
    }

    /** Opens an address in a new tab, as the address input does, and waits for its title. */
    static BrowserPage open(BrowserMenu menu, String path, final String title) throws Exception {
        // The page is taken from the stack right after openUrl, so it is the new tab's. The title
        // only matches once the page has loaded, which can take up to 20 s.
        menu.openUrl(url(path), false);
        final BrowserPage page = menu.pageStack.getCurrent().browserPage;
        Program.waitFor(new Program.Condition() {
            public boolean holds() {
                return title.equals(page.getPageTitle());
            }
        }, 20000);
        return page;
    }

    /** The screen the phone shows: a panel of the browser's canvas, or a system screen. */
    static Object shown() {
        Displayable d = Display.getDisplay(GameCanvas.getInstance().getMidlet()).getCurrent();
        // When the canvas is current, this gives the panel it draws rather than the canvas, so
        // tests can wait for panels and system screens alike.
        return d == GameCanvas.getInstance() ? (Object) GameCanvas.getInstance().getPanel() : d;
    }

    /**
     * Waits up to 5 s for this exact screen, compared by identity.
     */
    static void waitShown(final Object screen) throws Exception {
        Program.waitFor(new Program.Condition() {
            public boolean holds() {
                return shown() == screen;
            }
        }, 5000);
    }

    /**
     * Waits up to 5 s for any screen of this type and returns it for casting.
     */
    static Object waitShown(final Class type) throws Exception {
        Program.waitFor(new Program.Condition() {
            public boolean holds() {
                return type.isInstance(shown());
            }
        }, 5000);
        return shown();
    }

    /** Chooses the command with this label on the system screen shown. */
    static void choose(String label) throws Exception {
        Displayable d = Display.getDisplay(GameCanvas.getInstance().getMidlet()).getCurrent();
        // The commands and their listener are reached by reflection with setAccessible. The
        // listener is then called directly, as a soft key press would, for the first command whose
        // label matches exactly.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        Vector list = (Vector) commands.invoke(d);
        for (int i = 0; i < list.size(); i++) {
            Command c = (Command) list.elementAt(i);
            if (c.getLabel().equals(label)) {
                ((javax.microedition.lcdui.CommandListener) listener.invoke(d)).commandAction(c, d);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + d);
    }

    /**
     * Chooses the command with this label as the device does when a screen has more commands than
     * soft keys: the Menu soft key shows MicroEmulator's own Menu list of them, and arrows and fire
     * on it run the command while that Menu is still the current screen.
     */
    static void chooseFromMenu(String label) throws Exception {
        // The screen is kept before the Menu key so the wait can see MicroEmulator's Menu list
        // replace it.
        final Object screen = shown();
        CommandManager.getInstance().commandAction(CommandManager.CMD_MENU);
        Program.waitFor(new Program.Condition() {
            public boolean holds() {
                return shown() != screen;
            }
        }, 5000);
        final javax.microedition.lcdui.List menuList = (javax.microedition.lcdui.List) shown();
        DisplayAccess keys = MIDletBridge.getMIDletAccess().getDisplayAccess();
        for (int i = 0; i < menuList.size(); i++) {
            // Every row before the wanted one gets DOWN and the wanted row gets FIRE, so the
            // highlight must start on row 0. With the label at index 2 the keys are DOWN, DOWN,
            // FIRE.
            int key = GameCanvas.getInstance().getKeyCode(menuList.getString(i).equals(label) ? Canvas.FIRE : Canvas.DOWN);
            keys.keyPressed(key);
            keys.keyReleased(key);
            if (key == GameCanvas.getInstance().getKeyCode(Canvas.FIRE)) {
                // The command runs while the Menu list is current; returning once it has gone
                // keeps the next step off that list.
                Program.waitFor(new Program.Condition() {
                    public boolean holds() {
                        return shown() != menuList;
                    }
                }, 5000);
                return;
            }
        }
        throw new AssertionError("no command " + label + " in the Menu of " + screen);
    }

    /** Drops the bookmarks held in memory, so the next use reads them from the record store as a new start does. */
    static Vector storedBookmarks() throws Exception {
        // Clearing the static field makes loadAll read the record store. The field is read back
        // after that reload.
        Field field = BookmarkTree.class.getDeclaredField("bookmarks");
        field.setAccessible(true);
        field.set(null, null);
        BookmarkTree.loadAll();
        return (Vector) field.get(null);
    }

    @Test
    public void bookmarks() throws Exception {
        BrowserMenu menu = Program.start();
        open(menu, "/pages/form.html", "Sample form");
        menu.pageStack.onKeyCommand(29, -1);
        Vector kept = storedBookmarks();
        assertEquals(1, kept.size());
        assertEquals("Sample form", ((Bookmark) kept.elementAt(0)).title);
        assertEquals(url("/pages/form.html"), ((Bookmark) kept.elementAt(0)).note);

        // In the list: a new folder beside the bookmark, moved above it; the bookmark deleted.
        menu.pageStack.onKeyCommand(109, -1);
        // The cast checks that command 109 shows the bookmark tree as a panel of the canvas, not
        // as a system screen.
        BookmarkTree tree = (BookmarkTree) shown();
        tree.onKeyCommand(46, -1);
        ((javax.microedition.lcdui.TextBox) shown()).setString("Forms");
        choose("OK");
        // OK on the name box must return to the same tree object before the next command is sent
        // to it.
        waitShown(tree);
        tree.onKeyCommand(48, -1);
        // A page of the history added into the folder, its only child: moved up or down, it stays there.
        tree.onKeyCommand(56, -1);
        ((HistoryScreen) waitShown(HistoryScreen.class)).onKeyCommand(43, -1);
        waitShown(tree);
        tree.onKeyCommand(48, -1);
        tree.onKeyCommand(49, -1);
        Program.pressAction(javax.microedition.lcdui.Canvas.DOWN);
        tree.onKeyCommand(55, -1);
        kept = storedBookmarks();
        assertEquals(2, kept.size());
        assertEquals("Forms", ((Bookmark) kept.elementAt(0)).title);
        assertEquals(2, ((Bookmark) kept.elementAt(0)).type);
        // The page is tied to the folder by parentId equal to the folder's id, not by its place in
        // the list.
        assertEquals(((Bookmark) kept.elementAt(0)).id, ((Bookmark) kept.elementAt(1)).parentId);
    }

    @Test
    public void history() throws Exception {
        BrowserMenu menu = Program.start();
        open(menu, "/pages/form.html", "Sample form");
        open(menu, "/pages/feedback.html", "Feedback");
        menu.pageStack.onKeyCommand(7, -1);
        HistoryScreen history = (HistoryScreen) shown();
        // Entries are {title, address}, newest first: index 0 is the last page opened.
        Vector listed = HistoryScreen.getHistory();
        assertEquals("Feedback", ((String[]) listed.elementAt(0))[0]);
        assertEquals(url("/pages/form.html"), ((String[]) listed.elementAt(1))[1]);

        // Open the second entry: a new tab with that page.
        Program.pressAction(javax.microedition.lcdui.Canvas.DOWN);
        history.onKeyCommand(43, -1);
        final BrowserPage page = menu.pageStack.getCurrent().browserPage;
        Program.waitFor(new Program.Condition() {
            public boolean holds() {
                return "Sample form".equals(page.getPageTitle());
            }
        }, 20000);
        // assertSame checks that the page stack itself is the shown panel again, not a copy or
        // another screen.
        assertSame(menu.pageStack, shown());

        // Delete all, confirmed: the list is empty, and so is the stored one once the screen is left.
        menu.pageStack.onKeyCommand(7, -1);
        history = (HistoryScreen) shown();
        history.onKeyCommand(44, -1);
        history.onKeyCommand(98, -1);
        assertEquals(0, HistoryScreen.getHistory().size());
        history.onKeyCommand(45, -1);
        assertEquals(0, SettingsStore.getInstance().loadList((byte) 1).size());
    }

    /** Font size and shortcut style as the settings record (65537) keeps them for the next start. */
    static int[] storedSettings() throws Exception {
        // Fields are read in their stored order. The reads whose values are dropped only step past
        // the fields before and between the two wanted, so any change to the record layout must be
        // repeated here.
        java.io.DataInputStream in = ByteUtil.toDataInput(SettingsStore.getInstance().getBytes(65537));
        in.readBoolean();
        int font = in.readInt();
        in.readByte();
        in.readBoolean();
        in.readBoolean();
        in.readBoolean();
        // The shortcut flag is stored true for style 0, so true gives 0 and false gives 1.
        return new int[] {font, in.readBoolean() ? 0 : 1};
    }

    @Test
    public void settings() throws Exception {
        BrowserMenu menu = Program.start();
        menu.pageStack.onKeyCommand(54, -1);
        // The cookie is stored before cookies are turned off, so the echo page below can show that
        // a kept cookie is not sent.
        WorkerThread.storeCookie(url("/echo"), "Set-Cookie", "sent=5");
        menu.pageStack.onKeyCommand(4, -1);
        Form form = (Form) waitShown(Form.class);
        ((ChoiceGroup) form.get(0)).setSelectedIndex(2, true);
        ((ChoiceGroup) form.get(2)).setSelectedIndex(1, true);
        // No images, cookies off, slices of 10K, a page buffer of 0 pages.
        ((ChoiceGroup) form.get(1)).setSelectedIndex(0, true);
        ((ChoiceGroup) form.get(3)).setSelectedIndex(1, true);
        ((ChoiceGroup) form.get(5)).setSelectedIndex(0, true);
        ((ChoiceGroup) form.get(7)).setSelectedIndex(0, true);
        choose("Save");
        waitShown(menu.pageStack);
        assertSame(UiTheme.largePlainFont, UiTheme.getFont());
        assertEquals(9, UiTheme.mapKeyCode('0'));
        assertEquals(2, storedSettings()[0]);
        assertEquals(1, storedSettings()[1]);
        // The proxy sends the page without its picture, its alt text instead.
        BrowserPage page = open(menu, "/pages/index.html", "Start page");
        assertEquals(javax.microedition.lcdui.Font.SIZE_LARGE, BrowserConfig.getFontBySize(page.currentDoc.fontSize).getSize());
        for (int i = 0; i < page.currentDoc.items.size(); i++) {
            assertFalse(((LayoutNode) page.currentDoc.items.elementAt(i)).kind == 36);
        }
        assertTrue(page.currentDoc.getAllText().indexOf("[Logo]") >= 0);
        // The long page comes in slices, the next one fetched ahead; with no page buffer Back has nowhere to go.
        final BrowserPage tab = page;
        page.loadUrl(url("/pages/slices.html"));
        Program.waitFor(new Program.Condition() {
            public boolean holds() {
                return url("/pages/slices.html?slice=2").equals(tab.currentDoc.nextUrl);
            }
        }, 20000);
        assertFalse(page.hasPrevious());
        // Its link to part 2, fetched ahead, shows part 2: the paragraph after part 1's last, drawn at the top.
        String text = page.currentDoc.getAllText();
        // Adding 10, the length of "Paragraph ", gives the number's first digit. If part 1 ends
        // with "Paragraph 17.", next becomes "Paragraph 18.".
        int at = text.lastIndexOf("Paragraph ") + 10;
        String next = "Paragraph " + (Integer.parseInt(text.substring(at, text.indexOf('.', at))) + 1) + ".";
        PageJobsTest.tap(page, (LayoutNode) page.currentDoc.items.lastElement());
        BrowserScreen shown = Program.waitForPage(url("/pages/slices.html?slice=2"));
        assertTrue(page.currentDoc.getAllText().startsWith(next));
        // An average below 240 in the 150 by 15 strip at the top of the page means something
        // darker than near-white is drawn there, so part 2 starts at the top.
        assertTrue(Program.brightness(Program.paint(), 0, shown.bounds.top, 150, 15) < 240);
        // The kept cookie is not sent, and the one the page sets is not kept.
        page.loadUrl(url("/echo"));
        Program.waitForPage(url("/echo"));
        assertTrue(page.currentDoc.getAllText(), page.currentDoc.getAllText().indexOf("No cookie received.") >= 0);
        // The refused cookie leaves the kept one in place, under the host name as its domain.
        assertEquals("sent=5", ((java.util.Hashtable) CookieStore.getInstance().domains.get("127.0.0.1")).get("Cookie"));

        menu.pageStack.onKeyCommand(4, -1);
        waitShown(Form.class);
        choose("Restore defaults");
        // choose acts on whatever screen is current, so OK has to wait until the confirmation has
        // replaced the form.
        Thread.sleep(300);
        choose("OK");
        assertEquals(0, ((ChoiceGroup) ((Form) waitShown(Form.class)).get(0)).getSelectedIndex());
        assertSame(UiTheme.mediumPlainFont, UiTheme.getFont());
        // Pages (and the hot words measured with UiTheme's font) are drawn in that size again.
        assertEquals(UiTheme.mediumPlainFont.getSize(), BrowserConfig.getFontBySize(BrowserConfig.fontIndex).getSize());
        assertEquals(156, UiTheme.mapKeyCode('0'));
        assertEquals(0, storedSettings()[0]);
        assertEquals(0, storedSettings()[1]);
    }

    @Test
    public void clearData() throws Exception {
        BrowserMenu menu = Program.start();
        open(menu, "/pages/form.html", "Sample form");
        menu.pageStack.onKeyCommand(29, -1);
        menu.pageStack.getCurrent().onKeyCommand(31, -1);
        assertTrue(ClipboardMenu.getInstance().hasItems());
        assertFalse(HistoryScreen.getHistory().isEmpty());

        // History, cache and clipboard come ticked; bookmarks ticked too.
        menu.pageStack.onKeyCommand(70, -1);
        Form form = (Form) waitShown(Form.class);
        ((ChoiceGroup) form.get(0)).setSelectedIndex(5, true);
        choose("Clear");
        waitShown(javax.microedition.lcdui.Alert.class);
        choose("OK");
        assertTrue(HistoryScreen.getHistory().isEmpty());
        assertEquals(0, SettingsStore.getInstance().loadList((byte) 1).size());
        assertFalse(ClipboardMenu.getInstance().hasItems());
        assertEquals(0, storedBookmarks().size());
    }

    /** The language kept in record store "db9" for the next start. */
    static String storedLanguage() throws Exception {
        // The language is the UTF string at the start of record 1.
        return ByteUtil.toDataInput(SettingsStore.read("db9", 1)).readUTF();
    }

    @Test
    public void language() throws Exception {
        BrowserMenu menu = Program.startSettled(); // the start page the sync sends would close a form opened before it
        menu.pageStack.onKeyCommand(161, -1);
        Form form = (Form) waitShown(Form.class);
        ((ChoiceGroup) form.get(0)).setSelectedIndex(1, true);
        choose("OK");
        waitShown(menu.pageStack);
        // The sample sentence and the tip, confirmed with OK.
        assertNotNull(menu.pageStack.alertPanel);
        menu.pageStack.onKeyCommand(98, -1);
        // The start page then comes again from the config sync; a user waits for it (its end would
        // close a screen opened meanwhile).
        Thread.sleep(1000);
        assertEquals("Kembali", LanguageSettings.translate("qtj_game_back"));
        assertEquals("Halaman awal", menu.pageStack.getItem(0).getTitle());
        assertEquals("id", storedLanguage());

        menu.pageStack.onKeyCommand(161, -1);
        form = (Form) waitShown(Form.class);
        ((ChoiceGroup) form.get(0)).setSelectedIndex(0, true);
        choose("OK");
        waitShown(menu.pageStack);
        menu.pageStack.onKeyCommand(98, -1);
        Thread.sleep(1000);
        assertEquals("Back", LanguageSettings.translate("qtj_game_back"));
        assertEquals("Start page", menu.pageStack.getItem(0).getTitle());
        assertEquals("en", storedLanguage());
    }

    /** Moves the focus down the page until it is on an item that holds. */
    static void focus(BrowserPage page, Program.Condition on) {
        // At most 30 scrolls; the assert then fails instead of looping on a page that has no such
        // item.
        for (int i = 0; i < 30 && !on.holds(); i++) {
            page.scrollDown();
        }
        assertTrue(on.holds());
    }

    @Test
    public void clipboardAndCopy() throws Exception {
        BrowserMenu menu = Program.start();
        final BrowserPage page = open(menu, "/pages/form.html", "Sample form");
        BrowserScreen screen = menu.pageStack.getCurrent();
        // Free copy: the start of the selection, five characters on, its end, then Copy.
        menu.pageStack.onKeyCommand(125, -1);
        Program.pressAction(javax.microedition.lcdui.Canvas.FIRE);
        for (int i = 0; i < 5; i++) {
            Program.pressAction(javax.microedition.lcdui.Canvas.RIGHT);
        }
        Program.pressAction(javax.microedition.lcdui.Canvas.FIRE);
        menu.pageStack.onKeyCommand(130, -1);
        assertEquals("Pass", SettingsStore.getInstance().loadList((byte) 3).elementAt(0));

        focus(page, new Program.Condition() {
            public boolean holds() {
                ElementInfo item = page.getFocusedItem();
                return item != null && item.name != null && item.name.endsWith("index.html");
            }
        });
        screen.onKeyCommand(32, -1);

        // Paste into the input above the link ("a note"): the copied link is added to its text.
        for (int i = 0; i < 30 && page.getInputText() == null; i++) {
            page.scrollUp();
        }
        screen.onKeyCommand(33, -1);
        waitShown(javax.microedition.lcdui.List.class);
        choose("OK");
        assertEquals("a note" + url("/pages/index.html"), page.getInputText());

        // The clipboard list: the entry deleted, from the store too.
        menu.pageStack.onKeyCommand(136, -1);
        waitShown(javax.microedition.lcdui.List.class);
        choose("Delete");
        // Delete removed the copied link, so "Pass" alone is left in the stored list.
        assertEquals(1, SettingsStore.getInstance().loadList((byte) 3).size());
        assertEquals("Pass", SettingsStore.getInstance().loadList((byte) 3).elementAt(0));
        // Back from its Edit box returns to the list, Menu > Back from the list to the page.
        Object list = shown();
        choose("Edit");
        waitShown(TextBox.class);
        choose("Back");
        waitShown(list);
        chooseFromMenu("Back");
        waitShown(menu.pageStack);

        // The input's own box: Menu > Paste and OK paste into the box, its OK into the field;
        // Menu > Back returns to the page.
        LayoutNode input = page.currentDoc.currentItem;
        PageJobsTest.tap(page, input);
        ((TextBox) waitShown(TextBox.class)).setString("");
        chooseFromMenu("Paste");
        waitShown(javax.microedition.lcdui.List.class);
        choose("OK");
        assertEquals("Pass", ((TextBox) waitShown(TextBox.class)).getString());
        choose("OK");
        waitShown(menu.pageStack);
        assertEquals("Pass", page.getInputText());
        PageJobsTest.tap(page, input);
        waitShown(TextBox.class);
        chooseFromMenu("Back");
        waitShown(menu.pageStack);

        // A PIN field (a password input of digits): the copied word is refused with a notice.
        BrowserPage pin = open(menu, "/pages/pin.html", "PIN");
        PageJobsTest.tap(pin, PageJobsTest.field(pin, "pin", 0));
        TextBox box = (TextBox) waitShown(TextBox.class);
        chooseFromMenu("Paste");
        waitShown(javax.microedition.lcdui.List.class);
        choose("OK");
        waitShown(javax.microedition.lcdui.Alert.class);
        // The refused word leaves the box as it was, empty.
        assertEquals("", box.getString());
        waitShown(box);
        choose("Back");
        waitShown(menu.pageStack);
    }

    /** A tap on a row of a menu too long for the screen (its rows scroll between two arrow bands) runs that row. */
    @Test
    public void tapOnALongMenuRunsTheRowTapped() throws Exception {
        BrowserMenu menu = Program.start();
        // An array, so the anonymous listener can write the command that ran.
        final int[] ran = {-1};
        MenuPanel panel = new MenuPanel(GameCanvas.getInstance());
        for (int i = 0; i < 40; i++) {
            panel.addItem(new MenuItem("Row " + i, i, new ActionListener() {
                public void onKeyCommand(int command, int arg) {
                    ran[0] = command;
                }
            }, 0));
        }
        menu.pageStack.menuPanel = panel;
        Program.paint();
        // As paint lays the rows out: below the top arrow band (6 px), each row font height + spacing.
        int spacing = 2 + BrowserConfig.fontIndex, row = UiTheme.getFont().getHeight() + spacing;
        final int y = GameCanvas.getInstance().getHeight() - Layout.barHeight - panel.getHeight() + 6 + 2 * spacing + row / 2;
        // Pointer events are sent on the event thread, where the device delivers them.
        Program.onEventThread(new Runnable() {
            public void run() {
                GameCanvas.getInstance().pointerPressed(20, y);
                GameCanvas.getInstance().pointerReleased(20, y);
            }
        });
        Program.waitFor(new Program.Condition() {
            public boolean holds() {
                return ran[0] != -1;
            }
        }, 5000);
        assertEquals(0, ran[0]);
    }

    @Test
    public void skinsAndBrightness() throws Exception {
        open(Program.start(), "/pages/index.html", "Start page");
        // The palette is cloned before any change, so the 100% colours can be compared after each
        // switch.
        int[] full = (int[]) UiTheme.palette.clone();
        // The page itself (the middle of the screen) is drawn in the skin's colours, not only the bars.
        int w = GameCanvas.getInstance().getWidth(), h = GameCanvas.getInstance().getHeight();
        int light = Program.brightness(Program.paint(), 0, h / 3, w, h / 3);
        // Tools > Brightness > 20% (the items carry their index in brightnessLevels {2, 4, 8, 10}).
        Program.menu("444"); // Tools > Brightness
        assertEquals(ByteUtil.resolveColor(full[1], 2), UiTheme.palette[1]);
        // Key 65541 holds the brightness level: 2 at 20%, -1 for the night skin and 10 at 100%.
        assertEquals(2, SettingsStore.getInstance().getInt(65541));
        int dim = Program.brightness(Program.paint(), 0, h / 3, w, h / 3);
        assertTrue(light + " at 100%, " + dim + " at 20%", dim < light - 60);

        // Night: the night skin's own colours at the top level.
        Program.menu("445"); // Tools > Brightness
        assertEquals(1, UiTheme.getCurrentMode());
        assertFalse(full[1] == UiTheme.palette[1]);
        assertEquals(-1, SettingsStore.getInstance().getInt(65541));
        int night = Program.brightness(Program.paint(), 0, h / 3, w, h / 3);
        assertTrue(light + " at 100%, " + night + " at night", night < light - 60);

        Program.menu("441"); // Tools > Brightness
        assertEquals(0, UiTheme.getCurrentMode());
        assertEquals(full[1], UiTheme.palette[1]);
        assertEquals(10, SettingsStore.getInstance().getInt(65541));
        int back = Program.brightness(Program.paint(), 0, h / 3, w, h / 3);
        // Back at 100% the page only has to come within 40 of the first reading, not match it.
        assertTrue(light + " before, " + back + " back at 100%", back > light - 40);
    }
}
