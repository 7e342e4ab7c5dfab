package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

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
        // Enter ▸ start page; on it only the icons of the speed dial take the focus
        menu.pageStack.onKeyCommand(36, 0);
        for (int i = 0; i < 4 && startPage.browserPage.getFocusedItem() == null; i++) {
            Program.pressAction(Canvas.LEFT);
        }
        ElementInfo icon = startPage.browserPage.getFocusedItem();
        assertNotNull(icon);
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
        assertTrue(doc.scrollY < 0);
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
        final java.net.ServerSocket slow = new java.net.ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"));
        Thread server = new Thread() {
            public void run() {
                try {
                    java.net.Socket s = slow.accept();
                    cancelled.await(20, java.util.concurrent.TimeUnit.SECONDS);
                    s.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\n\r\n<html><title>Slow</title></html>".getBytes());
                    s.close();
                } catch (Exception e) {
                }
            }
        };
        server.start();
        tab.browserPage.loadUrl("http://127.0.0.1:" + slow.getLocalPort() + "/slow.html");
        Program.waitFor(new Program.Condition() {
            public boolean holds() {
                Program.paint();
                return tab.progress >= 0;
            }
        }, 10000);
        tab.onKeyCommand(96, 0);
        cancelled.countDown();
        server.join(10000);
        slow.close();
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            Program.paint();
        }
        assertEquals(-1, tab.progress);
        assertEquals(Program.page("form.html"), tab.browserPage.getUrl());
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
        final ScrollableListPanel wait = menu.pageStack.alertPanel;
        Program.waitFor(new Program.Condition() {
            public boolean holds() {
                return menu.pageStack.alertPanel != wait && menu.pageStack.alertPanel != null;
            }
        }, 10000);
        assertEquals(BrowserMenu.dialogIdW, menu.pageStack.alertPanel.getResultCode());
        assertEquals(Program.page("update/browser.jad"), NetSyncController.instance.updateUrl);
        menu.pageStack.onKeyCommand(99, 0);
        assertNull(NetSyncController.instance.updateUrl);
        // Help ▸ network check: the check screen, closed by OK
        menu.pageStack.onKeyCommand(86, 0);
        assertTrue(GameCanvas.getInstance().getPanel() instanceof SplashScreen);
        Program.waitFor(new Program.Condition() {
            public boolean holds() {
                return FetchQueue.isDisabled() || !FetchQueue.isPending();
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
    }

    /** The link of the hot item with this label on the page shown, or null. */
    private static String hotLink(BrowserPage page, String label) {
        DataBlock shown = page.currentDoc.page;
        for (int i = 0; shown != null && i < shown.primaryBuffer.size(); i++) {
            Object item = shown.primaryBuffer.getObject(i);
            if (item instanceof Hotword && label.equals(((Hotword) item).getString((short) 155))) {
                return ((Hotword) item).getString((short) 110);
            }
        }
        return null;
    }
}
