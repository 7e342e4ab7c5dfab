package unnamed;

import org.microemu.app.Headless;

/**
 * Starts the browser MIDlet once in MicroEmulator's headless mode (no window), in this JVM and
 * class loader, against the stand-in server on this machine, and drives it with keys and menu
 * commands.
 */
public final class Program {
    /**
     * One MIDlet per JVM: start reuses it, and restart replaces it.
     */
    private static BrowserMenu menu;

    private Program() {
    }

    /** Starts the MIDlet and waits for the browser to show its start page. */
    public static synchronized BrowserMenu start() throws Exception {
        // Only the first call starts the emulator; later calls return the same menu at once.
        if (menu == null) {
            String host = "127.0.0.1:" + System.getProperty("standin.port", "8080");
            System.setProperty("browser.wap.gateway", host);
            System.setProperty("browser.sync.url", "http://" + host + "/sync");
            System.setProperty("browser.proxy.url", "http://" + host + "/proxy");
            // With the system class loader, the MIDlet's statics, such as BrowserPage.browserMenu,
            // are the ones the tests read.
            Headless.main(new String[] {"--usesystemclassloader", "unnamed.BrowserMidlet"});
            waitFor(new Condition() {
                public boolean holds() {
                    // Ready only when the tab canvas is the panel shown, within 60 s.
                    return BrowserPage.browserMenu != null && BrowserPage.browserMenu.pageStack != null
                            && GameCanvas.getInstance().getPanel() == BrowserPage.browserMenu.pageStack;
                }
            }, 60000);
            menu = BrowserPage.browserMenu;
        }
        return menu;
    }

    /**
     * Exits as the menu's Exit does (its state saved) and starts the browser again in this
     * process, as the phone starts it anew; returns the new menu.
     */
    public static BrowserMenu restart() throws Exception {
        // Waits for loading to end, but not for the syncs.
        settle(false);
        menu.shutdownSave();
        // Set at the end of a start, it has the display's worker use the page loader: a new process starts without it.
        BrowserMenu.startupDone = false;
        // The exit stops the display's worker; it ends on its next pass, before the new one starts.
        waitFor(new Condition() {
            public boolean holds() {
                // The worker is woken so it makes the pass that ends it. The wait is over once no
                // thread has GameCanvas.run on its stack.
                GameCanvas.getInstance().wakeWorker();
                for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
                    for (StackTraceElement frame : stack) {
                        if (frame.getClassName().equals(GameCanvas.class.getName()) && frame.getMethodName().equals("run")) {
                            return false;
                        }
                    }
                }
                return true;
            }
        }, 10000);
        // A new process starts with no network queue, page engine, sync controller or screens and
        // counts its pages from 1: the old ones are stopped and dropped, and startup makes them anew.
        menu.imageCache.reset();
        // screenStack is private. It is emptied in place, so the same GameCanvas instance serves
        // the new menu.
        java.lang.reflect.Field screens = GameCanvas.class.getDeclaredField("screenStack");
        screens.setAccessible(true);
        ((java.util.Stack) screens.get(GameCanvas.getInstance())).removeAllElements();
        NetSyncController.instance = null;
        for (Class<?> type : new Class<?>[] {FetchQueue.class, PageCacheManager.class, PageLoader.class,
                ServiceHub.class, BrowserController.class, BrowserPage.class}) {
            for (java.lang.reflect.Field f : type.getDeclaredFields()) {
                // Only statics typed as their own class are cleared, plus pageIdCounter; all other
                // statics keep their values.
                if (java.lang.reflect.Modifier.isStatic(f.getModifiers())
                        && (f.getType() == type || f.getName().equals("pageIdCounter"))) {
                    f.setAccessible(true);
                    f.set(null, f.getType() == type ? null : (Object) 0);
                }
            }
        }
        final BrowserMenu again = new BrowserMenu(GameCanvas.getInstance());
        Thread start = new Thread() {
            public void run() {
                again.startup();
            }
        };
        start.start();
        // Startup runs on its own thread and is waited for up to 60 s. After that the new menu is
        // returned even if startup has not finished.
        start.join(60000);
        menu = again;
        return again;
    }

    /** A key press and release on the phone's keypad (MIDP key code), handled on the canvas thread. */
    public static void press(final int keyCode) throws InterruptedException {
        onEventThread(new Runnable() {
            public void run() {
                GameCanvas.getInstance().keyPressed(keyCode);
                GameCanvas.getInstance().keyReleased(keyCode);
            }
        });
        // A 300 ms pause after each key before the next step.
        Thread.sleep(300);
    }

    /** Runs the action on the display's event thread, as the device delivers keys and paints, and waits for it. */
    static void onEventThread(final Runnable action) {
        // A one-element array serves as a flag the inner class can set, and as the lock.
        final boolean[] done = {false};
        javax.microedition.lcdui.Display.getDisplay(GameCanvas.getInstance().getMidlet()).callSerially(new Runnable() {
            public void run() {
                try {
                    action.run();
                } finally {
                    synchronized (done) {
                        done[0] = true;
                        done.notifyAll();
                    }
                }
            }
        });
        synchronized (done) {
            long end = System.currentTimeMillis() + 5000;
            // Waits at most 5 s. On timeout or interrupt it returns without an error.
            while (!done[0] && System.currentTimeMillis() < end) {
                try {
                    // wait(100) also wakes every 100 ms, so the deadline is seen without a notify.
                    done.wait(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    public interface Condition {
        boolean holds();
    }

    /** Polls the condition until it holds; fails after the timeout. */
    public static void waitFor(Condition condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        // The condition is checked before the clock, so it still counts if it holds on a check
        // just past the deadline.
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(100);
        }
    }

    /** The address of a sample page of the stand-in server. */
    public static String page(String name) {
        return "http://127.0.0.1:" + System.getProperty("standin.port", "8080") + "/pages/" + name;
    }

    /** Opens the menu with the left soft key and picks its items by their digits, the screen drawn after each key. */
    public static void menu(String digits) throws InterruptedException {
        final BaseScreen screen = (BaseScreen) GameCanvas.getInstance().getPanel();
        // Back from a phone's screen the headless canvas may miss the first key (the window does not): pressed again.
        for (int i = 0; i < 3 && screen.menuPanel == null; i++) {
            // -6 is the left soft key. It is pressed up to three times, 500 ms apart, stopping
            // once the menu is open.
            press(-6);
            Thread.sleep(500);
        }
        paint();
        for (int i = 0; i < digits.length(); i++) {
            // Digits are pressed by their char codes ('5' is 53), the key codes of the number
            // keys.
            press(digits.charAt(i));
            paint();
        }
        waitFor(new Condition() {
            public boolean holds() {
                return screen.menuPanel == null;
            }
        }, 5000);
    }

    /** Presses the key of a game action (Canvas.FIRE, Canvas.DOWN...). */
    public static void pressAction(int gameAction) throws InterruptedException {
        press(GameCanvas.getInstance().getKeyCode(gameAction));
    }

    /**
     * Waits until the current tab shows the page of this address (the screen is drawn meanwhile:
     * a loaded page is shown on the next paint), and returns that tab.
     */
    public static BrowserScreen waitForPage(final String url) throws InterruptedException {
        try {
            waitFor(new Condition() {
                public boolean holds() {
                    paint();
                    BrowserScreen tab = menu.pageStack.getCurrent();
                    // A tab showing the address but still loading (progress >= 0) keeps the wait
                    // going.
                    return tab != null && url.equals(tab.browserPage.getUrl()) && tab.progress < 0;
                }
            }, 30000);
        } catch (AssertionError e) {
            BrowserScreen tab = menu.pageStack.getCurrent();
            throw new AssertionError("waiting for " + url + ", the tab shows " + tab.browserPage.getUrl()
                    + (tab.progress >= 0 ? ", loading" : ""));
        }
        return menu.pageStack.getCurrent();
    }

    /** Starts the MIDlet and waits until the start-up syncs are answered and no tab is loading. */
    public static BrowserMenu startSettled() throws Exception {
        start();
        settle(true);
        return menu;
    }

    /** Waits until no tab is loading and, when asked, the start-up syncs are answered. */
    static void settle(final boolean synced) throws InterruptedException {
        waitFor(new Condition() {
            public boolean holds() {
                for (int i = 0; i < menu.pageStack.getCount(); i++) {
                    if (menu.pageStack.getItem(i).progress >= 0) {
                        return false;
                    }
                }
                // Synced means initStage is 2.
                return !synced || BrowserConfig.initStage == 2;
            }
        }, 30000);
    }

    /** Draws the screen once, as the device's display does (headless mode paints nothing), and returns it. */
    public static javax.microedition.lcdui.Image paint() {
        GameCanvas canvas = GameCanvas.getInstance();
        final javax.microedition.lcdui.Image screen = javax.microedition.lcdui.Image.createImage(canvas.getWidth(), canvas.getHeight());
        onEventThread(new Runnable() {
            public void run() {
                GameCanvas.getInstance().paint(screen.getGraphics());
            }
        });
        return screen;
    }

    /** The mean brightness (0-255) of the screen's pixels in this box, as drawn by paint(). */
    public static int brightness(javax.microedition.lcdui.Image screen, int x, int y, int w, int h) {
        // Each pixel counts as (r + g + b) / 3, so white is 255 and black is 0. w and h must be
        // positive, or the mean divides by zero.
        int[] rgb = new int[w * h];
        screen.getRGB(rgb, 0, w, x, y, w, h);
        long sum = 0;
        for (int i = 0; i < rgb.length; i++) {
            sum += ((rgb[i] >> 16 & 0xff) + (rgb[i] >> 8 & 0xff) + (rgb[i] & 0xff)) / 3;
        }
        return (int) (sum / rgb.length);
    }

    /** Copies a stream to its end. */
    public static void copy(java.io.InputStream in, java.io.OutputStream out) throws java.io.IOException {
        byte[] b = new byte[8192];
        // The loop stops at the first read that returns 0 or less.
        for (int n; (n = in.read(b)) > 0;) {
            out.write(b, 0, n);
        }
    }
}
