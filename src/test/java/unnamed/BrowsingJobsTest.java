package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The browsing jobs of jobs.md (1-4, 19, 22, 23), each from the browser's own menus and keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BrowsingJobsTest {

    @Test
    public void start() throws Exception {
        BrowserMenu menu = Program.startSettled();
        BrowserScreen startPage = menu.pageStack.getItem(0);
        Program.paint();
        assertEquals(BrowserConfig.startPage, startPage.browserPage.getUrl());
        assertTrue(startPage.browserPage.hasDocument());
        // Enter ▸ start page, dragged down to its top; on it only the icons of the speed dial and the search form take the focus
        menu.pageStack.onKeyCommand(36, 0);
        // Each drag moves the finger down 120 pixels. Six of them are enough to bring the start
        // page to its top.
        for (int i = 0; i < 6; i++) {
            drag(30, 150);
        }
        // A page may open with no item focused, so LEFT is pressed up to four times until
        // something takes the focus.
        for (int i = 0; i < 4 && startPage.browserPage.getFocusedItem() == null; i++) {
            Program.pressAction(Canvas.LEFT);
        }
        ElementInfo icon = startPage.browserPage.getFocusedItem();
        assertNotNull(icon);
        // the logo is drawn as its picture (sent with the sync), not as a box with its alt text
        Image logo = Image.createImage(new java.net.URL(Program.page("logo.png")).openStream());
        // One pixel row from the middle of the logo is the pattern searched for on the screen.
        int[] row = new int[logo.getWidth()];
        logo.getRGB(row, 0, row.length, 0, logo.getHeight() / 2, row.length, 1);
        Image screen = Program.paint();
        int[] line = new int[screen.getWidth()];
        boolean drawn = false;
        for (int y = 0; y < screen.getHeight() && !drawn; y++) {
            screen.getRGB(line, 0, line.length, 0, y, line.length, 1);
            for (int x = 0; x + row.length <= line.length && !drawn; x++) {
                int i = 0;
                // Only the RGB bits are compared, so a difference in alpha does not hide the logo.
                while (i < row.length && (line[x + i] & 0xFFFFFF) == (row[i] & 0xFFFFFF)) {
                    i++;
                }
                drawn = i == row.length;
            }
        }
        assertTrue(drawn);
        // The link address is read before FIRE, because opening the page moves the focus.
        String url = icon.name;
        Program.pressAction(Canvas.FIRE);
        Program.waitForPage(url);
    }

    @Test
    public void openAnAddress() throws Exception {
        BrowserMenu menu = Program.startSettled();
        menu.pageStack.onKeyCommand(8, 0);
        Program.waitFor(new Program.Condition() {
            public boolean holds() {
                return GameCanvas.getInstance().getPanel() instanceof BrowserDialogs;
            }
        }, 10000);
        Thread.sleep(500); // the dialog settles (suggestions, focus) before the address is typed
        BrowserDialogs input = (BrowserDialogs) GameCanvas.getInstance().getPanel();
        // inputField is private, so it is reached through reflection.
        Field field = BrowserDialogs.class.getDeclaredField("inputField");
        field.setAccessible(true);
        ((ActionTarget) field.get(input)).setText(Program.page("form.html").substring("http://".length()));
        Program.pressAction(Canvas.FIRE);
        BrowserScreen tab = Program.waitForPage(Program.page("form.html"));
        assertEquals("Sample form", tab.browserPage.getPageTitle());
    }

    /** Moves the focus down with the arrow key until it is on the link to this address. */
    private static BrowserScreen focusLink(BrowserMenu menu, String url) throws Exception {
        BrowserScreen tab = menu.pageStack.getCurrent();
        // a newly opened page has the tab bar focused: the first press goes into the page
        if (menu.pageStack.changed) {
            Program.pressAction(Canvas.DOWN);
            Thread.sleep(150);
        }
        // The name of a focused link is its address. The 150 ms pause lets each key press move the
        // focus before it is checked; at most 30 presses are tried.
        for (int i = 0; i < 30 && !url.equals(tab.browserPage.getFocusedItem().name); i++) {
            Program.pressAction(Canvas.DOWN);
            Thread.sleep(150);
            Program.paint();
        }
        assertEquals(url, tab.browserPage.getFocusedItem().name);
        return tab;
    }

    @Test
    public void readAPage() throws Exception {
        BrowserMenu menu = Program.startSettled();
        menu.openUrl(Program.page("index.html"), false);
        BrowserScreen tab = Program.waitForPage(Program.page("index.html"));
        // The tab count is taken before the new page opens, to check that exactly one tab is
        // added.
        int tabs = menu.pageStack.getCount();
        focusLink(menu, Program.page("form.html"));
        // Windows ▸ open in a new page
        tab.onKeyCommand(50, 0);
        Program.waitForPage(Program.page("form.html"));
        assertEquals(tabs + 1, menu.pageStack.getCount());
        // back to the first tab (Windows ▸ previous page); fire on the link opens it there
        menu.pageStack.onKeyCommand(51, 0);
        assertEquals(tab, menu.pageStack.getCurrent());
        focusLink(menu, Program.page("form.html"));
        Program.pressAction(Canvas.FIRE);
        assertEquals(tab, Program.waitForPage(Program.page("form.html")));
        // a link to an anchor of the page scrolls the same page there, with no new request
        menu.openUrl(Program.page("long.html"), false);
        tab = Program.waitForPage(Program.page("long.html"));
        FormPanel doc = tab.browserPage.currentDoc;
        focusLink(menu, Program.page("long.html") + "#end");
        Program.pressAction(Canvas.FIRE);
        Program.paint();
        assertEquals(doc, tab.browserPage.currentDoc);
        // A negative scrollY means the document has scrolled down from its top.
        assertTrue(doc.scrollY < 0);
        // A progress of -1 means no load is running, so the anchor did not start a request.
        assertEquals(-1, tab.progress);
    }

    @Test
    public void backForwardRefreshStop() throws Exception {
        BrowserMenu menu = Program.startSettled();
        menu.openUrl(Program.page("index.html"), false);
        final BrowserScreen tab = Program.waitForPage(Program.page("index.html"));
        focusLink(menu, Program.page("form.html"));
        Program.pressAction(Canvas.FIRE);
        Program.waitForPage(Program.page("form.html"));
        Program.paint();
        // the right soft key is Back
        Program.press(-7);
        Program.waitForPage(Program.page("index.html"));
        Thread.sleep(500); // a user looks at the page before going forward again
        tab.onKeyCommand(10, 0);
        Program.waitForPage(Program.page("form.html"));
        // Shortcuts ▸ refresh loads the same page again, in the same place of the history
        Thread.sleep(500);
        tab.onKeyCommand(2, 0);
        Program.waitForPage(Program.page("form.html"));
        assertTrue(tab.browserPage.hasPrevious());
        assertTrue(!tab.browserPage.hasNext());
        // Shortcuts ▸ cancel while a slow page loads: loading stops, the page before stays, the late answer is dropped
        final java.util.concurrent.CountDownLatch cancelled = new java.util.concurrent.CountDownLatch(1);
        // Port 0 picks any free port, bound to loopback only.
        final java.net.ServerSocket slow = new java.net.ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"));
        Thread server = new Thread() {
            public void run() {
                try {
                    java.net.Socket s = slow.accept();
                    // The reply is held back until the cancel has been pressed, or for at most 20
                    // s. This keeps the load pending when the cancel arrives.
                    cancelled.await(20, java.util.concurrent.TimeUnit.SECONDS);
                    s.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\n\r\n<html><title>Slow</title></html>".getBytes());
                    s.close();
                } catch (Exception e) {
                }
            }
        };
        server.start();
        tab.browserPage.loadUrl("http://127.0.0.1:" + slow.getLocalPort() + "/slow.html");
        // Cancel is pressed only after progress shows the load has started. Otherwise it would hit
        // an idle tab.
        Program.waitFor(new Program.Condition() {
            public boolean holds() {
                Program.paint();
                return tab.progress >= 0;
            }
        }, 10000);
        tab.onKeyCommand(96, 0);
        // The server is released only after the cancel, so its answer arrives late and must be
        // dropped.
        cancelled.countDown();
        server.join(10000);
        slow.close();
        // Two seconds of painting give the late answer time to reach the browser before the
        // checks.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            Program.paint();
        }
        assertEquals(-1, tab.progress);
        assertEquals(Program.page("form.html"), tab.browserPage.getUrl());
        // a page whose address carries the replace marker takes the place of the page shown: Back
        // leads to the page before that one
        tab.browserPage.loadUrl(Program.page("about.txt?mtt-q-guid=1"));
        Program.waitForPage(Program.page("about.txt?mtt-q-guid=1"));
        Program.press(-7);
        assertEquals(tab, Program.waitForPage(Program.page("index.html")));
    }

    @Test
    public void help() throws Exception {
        final BrowserMenu menu = Program.startSettled();
        // Help ▸ introduction: the help page of the config sync server
        menu.pageStack.onKeyCommand(57, 0);
        Program.waitForPage(Program.page("index.html"));
        // Help ▸ feedback: the feedback page of the config sync server
        menu.pageStack.onKeyCommand(59, 0);
        assertEquals("Feedback", Program.waitForPage(Program.page("feedback.html")).browserPage.getPageTitle());
        // Help ▸ traffic statistics: a dialog over the browser
        menu.pageStack.onKeyCommand(60, 0);
        assertNotNull(menu.pageStack.alertPanel);
        menu.pageStack.onKeyCommand(98, 0);
        // Help ▸ check for updates: "please wait", then the newer version the stand-in offers
        // (optional); Cancel keeps the browser and forgets the update
        menu.pageStack.onKeyCommand(61, 0);
        // The "please wait" panel is kept so the wait below can tell when another dialog replaces
        // it.
        final ScrollableListPanel wait = menu.pageStack.alertPanel;
        Program.waitFor(new Program.Condition() {
            public boolean holds() {
                return menu.pageStack.alertPanel != wait && menu.pageStack.alertPanel != null;
            }
        }, 10000);
        assertEquals(BrowserMenu.optionalUpdateDialogId, menu.pageStack.alertPanel.getResultCode());
        assertEquals(Program.page("update/browser.jad"), NetSyncController.instance.updateUrl);
        menu.pageStack.onKeyCommand(99, 0);
        assertNull(NetSyncController.instance.updateUrl);
        // Help ▸ network check: the check screen, closed by OK
        menu.pageStack.onKeyCommand(86, 0);
        assertTrue(GameCanvas.getInstance().getPanel() instanceof SplashScreen);
        Program.waitFor(new Program.Condition() {
            public boolean holds() {
                // OK is pressed only once the network is ready or nothing is pending, so the check
                // screen has finished.
                return FetchQueue.isNetworkReady() || !FetchQueue.isPending();
            }
        }, 10000);
        GameCanvas.getInstance().getPanel().onKeyCommand(103, 0);
        assertEquals(menu.pageStack, GameCanvas.getInstance().getPanel());
        // Help ▸ about
        menu.pageStack.onKeyCommand(62, 0);
        javax.microedition.lcdui.Displayable about = javax.microedition.lcdui.Display.getDisplay(GameCanvas.getInstance().getMidlet()).getCurrent();
        assertEquals(LanguageSettings.translate("qtj_mi_about_us"), about.getTitle());
    }

    @Test
    public void hotwords() throws Exception {
        BrowserMenu menu = Program.startSettled();
        final BrowserPage start = menu.pageStack.getItem(0).browserPage;
        // the hot words of the config sync (the links of the stand-in's start page) join the start
        // page after its search box once the hot word timer has run
        Program.waitFor(new Program.Condition() {
            public boolean holds() {
                return hotLink(start, "A form to fill in") != null;
            }
        }, 45000);
        Program.paint();
        assertEquals(Program.page("form.html"), hotLink(start, "A form to fill in"));
        // the next turn of the hot words (their timer set anew, as the tips sync of the start does)
        // takes the place of the first one
        final Hotword first = hotItem(start, 49);
        menu.reloadHomePage();
        Program.waitFor(new Program.Condition() {
            public boolean holds() {
                return hotItem(start, 49) != first;
            }
        }, 10000);
        // a sync that sends two hot words fewer while the turn stands at the last of the old ones:
        // the turn starts again at the first word
        final java.util.Vector all = BrowserConfig.hotwords;
        final java.util.Vector fewer = new java.util.Vector();
        for (int i = 0; i < all.size() - 4; i++) {
            fewer.addElement(all.elementAt(i));
        }
        BrowserConfig.tipRepeat = all.size() - 2;
        BrowserConfig.applyConfig(3, fewer);
        final Hotword icon = hotItem(start, 36);
        menu.reloadHomePage();
        Program.waitFor(new Program.Condition() {
            public boolean holds() {
                return hotItem(start, 36) != icon && hotLink(start, (String) fewer.elementAt(2)) != null;
            }
        }, 10000);
        // The full list is restored so later jobs see the original hot words.
        BrowserConfig.applyConfig(3, all);
        // on the start page, dragged up to its end, a hot word and then the search button are drawn
        menu.pageStack.onKeyCommand(36, 0);
        // Dragging upward six times scrolls the start page to its end.
        for (int i = 0; i < 6; i++) {
            drag(150, 30);
        }
        final BrowserScreen tab = menu.pageStack.getItem(0);
        Program.waitFor(new Program.Condition() {
            public boolean holds() {
                // The last node of the page's primary buffer is taken as the search button.
                DataBuffer nodes = start.currentDoc.page.primaryBuffer;
                return drawn(tab, hotItem(start, 49)) && drawn(tab, (LayoutNode) nodes.getObject(nodes.size() - 1));
            }
        }, 5000);
        // a tap on the hot icon opens its link, the hot words' page
        Hotword hot = hotItem(start, 36);
        PageJobsTest.tap(start, hot);
        // String key 110 of a hot item holds its link, as hotLink also reads it.
        Program.waitForPage(hot.getString((short) 110));
        // on the start page again (Windows ▸ previous page), a word typed into its search box goes
        // with its Search button, and the search answer for it comes
        menu.pageStack.onKeyCommand(51, 0);
        PageJobsTest.tap(start, PageJobsTest.field(start, "m", 0));
        PageJobsTest.type(menu, "form");
        PageJobsTest.tap(start, PageJobsTest.field(start, "Search", 0));
        PageJobsTest.waitTitle(start, "Search");
        assertTrue(start.currentDoc.getAllText().indexOf("Sample form") >= 0);
        // the start page again, from the start's syncs, for the next job (Back does not go to it)
        NetSyncController.instance.openMainPage();
        Program.waitForPage(BrowserConfig.startPage);
        NetSyncController.instance.openListPage();
    }

    /** The link of the hot item with this label on the page shown, or null. */
    private static String hotLink(BrowserPage page, String label) {
        DataBlock shown = page.currentDoc.page;
        // A page with no block yields null.
        for (int i = 0; shown != null && i < shown.primaryBuffer.size(); i++) {
            Object item = shown.primaryBuffer.getObject(i);
            if (item instanceof Hotword && label.equals(((Hotword) item).getString((short) 155))) {
                return ((Hotword) item).getString((short) 110);
            }
        }
        return null;
    }

    /** The first hot item of this kind (36 the icon, 49 a keyword) on the page shown. */
    private static Hotword hotItem(BrowserPage page, int kind) {
        DataBuffer shown = page.currentDoc.page.primaryBuffer;
        for (int i = 0; i < shown.size(); i++) {
            if (shown.getObject(i) instanceof Hotword && ((Hotword) shown.getObject(i)).kind == kind) {
                return (Hotword) shown.getObject(i);
            }
        }
        return null;
    }

    /** Whether the node lies in the view of the tab's page and something is drawn there. */
    private static boolean drawn(BrowserScreen tab, LayoutNode node) {
        FormPanel doc = tab.browserPage.currentDoc;
        // Counts only when the whole node, shifted by the scroll, lies within the view height.
        if (node.top + doc.scrollY < 0 || node.top + node.height + doc.scrollY > doc.viewHeight) {
            return false;
        }
        int[] ink = new int[node.width * node.height];
        // Screen y is tab top + scrollY + node top. For example, 20 + (-60) + 100 = 60.
        Program.paint().getRGB(ink, 0, node.width, node.left + doc.scrollX, tab.bounds.top + doc.scrollY + node.top,
                node.width, node.height);
        // A rectangle of one single colour counts as nothing drawn.
        for (int i = 1; i < ink.length; i++) {
            if (ink[i] != ink[0]) {
                return true;
            }
        }
        return false;
    }

    /** A finger drawn over the screen at x 20, from y to y2. */
    private static void drag(final int y, final int y2) throws InterruptedException {
        // Pointer events are sent on the event thread, where the canvas handles input.
        Program.onEventThread(new Runnable() {
            public void run() {
                GameCanvas canvas = GameCanvas.getInstance();
                canvas.pointerPressed(20, y);
                // The finger moves in steps of 15 pixels while at least 15 remain. From 30 to 150
                // that is 8 drags, the last one at 150.
                for (int at = y; Math.abs(y2 - at) >= 15;) {
                    canvas.pointerDragged(20, at += y2 > y ? 15 : -15);
                }
                canvas.pointerReleased(20, y2);
            }
        });
        // The pause lets the scroll and the repaint finish before the next drag or check.
        Thread.sleep(400);
    }
}
