package unnamed;

import org.microemu.app.Headless;

/**
 * Starts the browser MIDlet once in MicroEmulator's headless mode (no window), in this JVM and
 * class loader, against the stand-in server on this machine, and drives it with keys and menu
 * commands.
 */
public final class Program {
    private static BrowserMenu menu;

    private Program() {
    }

    /** Starts the MIDlet and waits for the browser to show its start page. */
    public static synchronized BrowserMenu start() throws Exception {
        if (menu == null) {
            String host = "127.0.0.1:" + System.getProperty("standin.port", "8080");
            System.setProperty("browser.wap.gateway", host);
            System.setProperty("browser.sync.url", "http://" + host + "/sync");
            System.setProperty("browser.proxy.url", "http://" + host + "/proxy");
            Headless.main(new String[] {"--usesystemclassloader", "unnamed.BrowserMidlet"});
            waitFor(new Condition() {
                public boolean holds() {
                    return BrowserPage.browserMenu != null && BrowserPage.browserMenu.pageStack != null
                            && GameCanvas.getInstance().getPanel() == BrowserPage.browserMenu.pageStack;
                }
            }, 60000);
            menu = BrowserPage.browserMenu;
        }
        return menu;
    }

    /** Presses and releases a key on the browser's canvas, as the user does. */
    public static void press(int keyCode) {
        GameCanvas.getInstance().keyPressed(keyCode);
        GameCanvas.getInstance().keyReleased(keyCode);
    }

    public interface Condition {
        boolean holds();
    }

    /** Polls the condition until it holds; fails after the timeout. */
    public static void waitFor(Condition condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(100);
        }
    }
}
