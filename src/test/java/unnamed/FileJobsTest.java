package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.runners.MethodSorters;
import org.junit.Test;

// In name order: callsAndSms runs first, since after the download manager has opened, a page
// opened in a new tab is fetched but does not show (open fault, see the report of job 14).
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FileJobsTest {
    private static String pages;
    private static File root;
    private static BrowserMenu menu;

    @BeforeClass
    public static void start() throws Exception {
        pages = "http://127.0.0.1:" + System.getProperty("standin.port", "8080") + "/pages/";
        menu = Program.start();
        root = Files.createTempDirectory("fsroot").toFile();
        new File(root, "c").mkdirs();
        new File(root, "e").mkdirs();
        new File(root, "C:").mkdirs();
        Emulator.installFileSystem(root);
    }

    private static byte[] served(String name) throws Exception {
        java.io.InputStream in = new URL(pages + name).openStream();
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0;) {
            out.write(b, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private static SavePathScreen savePopup() {
        try {
            java.lang.reflect.Field f = BrowserTabCanvas.class.getDeclaredField("popup");
            f.setAccessible(true);
            return (SavePathScreen) f.get(menu.pageStack);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Follows a link to a sample file: in the save dialog the folder e/dl/ is chosen (as the
     * directory browser reports it) and Save pressed; returns the task once it is done.
     */
    private static DownloadFile download(final String name) throws Exception {
        return download(name, name);
    }

    /** The same for a link whose file has that name. */
    private static DownloadFile download(String link, final String name) throws Exception {
        return download(link, name, "dl/");
    }

    /** The same into the folder e/FOLDER, or with FOLDER null into Phone memory. */
    private static DownloadFile download(String link, final String name, String folder) throws Exception {
        save(link.startsWith("http:") ? link : pages + link, name, folder);
        return done(name);
    }

    /** Waits for the task of the file of that name to be done, and returns it. */
    private static DownloadFile done(final String name) throws Exception {
        final DownloadFile[] task = new DownloadFile[1];
        Program.waitFor(new Program.Condition() {
            public boolean holds() {
                for (int i = 0; DownloadManagerScreen.tasks != null && i < DownloadManagerScreen.tasks.size(); i++) {
                    DownloadFile t = (DownloadFile) DownloadManagerScreen.tasks.elementAt(i);
                    if (name.equals(t.fileName) && t.status == 3) {
                        task[0] = t;
                        return true;
                    }
                }
                return false;
            }
        }, 30000);
        return task[0];
    }

    /** Follows the link to a file and saves it into the folder e/FOLDER through the save dialog. */
    private static void save(String url, final String name, String folder) throws Exception {
        new File(root, "e/" + folder).mkdirs();
        final SavePathScreen before = savePopup();
        menu.openUrl(url, false);
        Program.waitFor(new Program.Condition() {
            public boolean holds() {
                return savePopup() != null && savePopup() != before && name.equals(savePopup().fileName);
            }
        }, 20000);
        if (folder != null) {
            savePopup().handleSelection(folder, "file:///e/");
        } else {
            // up to "Save to", opened, its first entry (Phone memory) chosen, down to Open
            Program.press(-1);
            Program.press(-5);
            Program.press(-5);
            Program.press(-2);
        }
        // down from Open to Save
        Program.press(-2);
        Program.press(-5);
    }

    private static Object field(DirectoryBrowser browser, String name) throws Exception {
        java.lang.reflect.Field f = DirectoryBrowser.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(browser);
    }

    private static int number(DirectoryBrowser browser, String name) throws Exception {
        return ((Integer) field(browser, name)).intValue();
    }

    /** Waits until the browser's selected row (shown within its rows on screen) names that folder. */
    private static void selected(final DirectoryBrowser browser, final String name) throws Exception {
        Program.waitFor(new Program.Condition() {
            public boolean holds() {
                try {
                    int row = number(browser, "selectedIndex"), top = number(browser, "topIndex");
                    java.util.Vector items = (java.util.Vector) field(browser, "items");
                    return row < items.size() && name.equals(items.elementAt(row))
                            && top <= row && row < top + number(browser, "visibleRows");
                } catch (Exception e) {
                    return false;
                }
            }
        }, 5000);
    }

    /**
     * The save dialog's folder Other (the directory browser): going up, the folder left is the
     * one selected, on screen; a folder gone since the listing is not entered.
     */
    @Test
    public void directoryBrowserSelectsTheFolderLeft() throws Exception {
        for (int i = 10; i < 40; i++) {
            new File(root, "c/d" + i).mkdirs();
        }
        final SavePathScreen before = savePopup();
        menu.openUrl(pages + "tone.wav?browse", false);
        Program.waitFor(new Program.Condition() {
            public boolean holds() {
                return savePopup() != null && savePopup() != before;
            }
        }, 20000);
        // up to "Save to", opened, down to Other, chosen
        Program.press(-1);
        Program.press(-5);
        Program.press(-2);
        Program.press(-5);
        Program.waitFor(new Program.Condition() {
            public boolean holds() {
                return GameCanvas.getInstance().getPanel() instanceof DirectoryBrowser;
            }
        }, 10000);
        DirectoryBrowser browser = (DirectoryBrowser) GameCanvas.getInstance().getPanel();
        for (int i = 0; i < 3 && !"c/".equals(((java.util.Vector) field(browser, "items")).elementAt(number(browser, "selectedIndex"))); i++) {
            Program.pressAction(javax.microedition.lcdui.Canvas.DOWN);
        }
        // into c/, up round to its last folder (the list scrolled down), the select key up to the roots
        Program.pressAction(javax.microedition.lcdui.Canvas.FIRE);
        Program.pressAction(javax.microedition.lcdui.Canvas.UP);
        Program.pressAction(javax.microedition.lcdui.Canvas.UP);
        Program.press(-11);
        selected(browser, "c/");
        // into c/ again, into its last folder and back up by its ".."
        Program.pressAction(javax.microedition.lcdui.Canvas.FIRE);
        Program.pressAction(javax.microedition.lcdui.Canvas.UP);
        Program.pressAction(javax.microedition.lcdui.Canvas.UP);
        final java.util.Vector items = (java.util.Vector) field(browser, "items");
        Program.waitFor(new Program.Condition() {
            public boolean holds() {
                return items.contains("d39/");
            }
        }, 5000);
        String last = (String) items.lastElement();
        Program.pressAction(javax.microedition.lcdui.Canvas.FIRE);
        Program.pressAction(javax.microedition.lcdui.Canvas.FIRE);
        selected(browser, last);
        // that folder removed, it is not entered: up from c/ leads to c/ among the roots
        new File(root, "c/" + last).delete();
        Program.pressAction(javax.microedition.lcdui.Canvas.FIRE);
        Program.press(-11);
        selected(browser, "c/");
        // Back closes the browser, then the save dialog
        Program.press(-7);
        Program.press(-7);
    }

    @Test
    public void downloads() throws Exception {
        download("sample.zip", "sample.zip", null);
        assertArrayEquals(served("sample.zip"), Files.readAllBytes(new File(root, "C:/sample.zip").toPath()));
        // the group rows are drawn with their names
        java.util.List<String> drawn = drawnStrings();
        assertTrue(drawn.contains(LanguageSettings.translate("qtj_download_file_state_continue") + " (0)"));
        assertTrue(drawn.contains(LanguageSettings.translate("qtj_download_file_state_complete") + " (1)"));
        // the save dialog is closed, so the keys reach the download manager's list: the first
        // leaves the tab bar, the next moves the selection
        assertTrue(menu.pageStack.getCurrent() instanceof DownloadManagerScreen);
        ItemList list = DownloadManagerScreen.getTaskList();
        int row = list.getSelectedRow();
        Program.pressAction(javax.microedition.lcdui.Canvas.DOWN);
        Program.pressAction(javax.microedition.lcdui.Canvas.DOWN);
        assertTrue(list.getSelectedRow() != row);
        // the task list is kept in the record store
        Program.waitFor(new Program.Condition() {
            public boolean holds() {
                byte[] list = SettingsStore.getInstance().getBytes(65558);
                return list != null && new String(list).contains("sample.zip");
            }
        }, 10000);
        // a file of a server of one's own on this machine comes through the WAP gateway, the way
        // the network check found, with its own bytes
        final byte[] tone = served("tone.wav");
        com.sun.net.httpserver.HttpServer own = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        own.createContext("/sounds/chime.wav", new com.sun.net.httpserver.HttpHandler() {
            public void handle(com.sun.net.httpserver.HttpExchange ex) throws java.io.IOException {
                ex.getResponseHeaders().set("Content-Type", "audio/x-wav");
                ex.sendResponseHeaders(200, tone.length);
                ex.getResponseBody().write(tone);
                ex.close();
            }
        });
        own.start();
        try {
            String chime = "http://127.0.0.1:" + own.getAddress().getPort() + "/sounds/chime.wav";
            download(chime, "chime.wav");
            assertArrayEquals(tone, Files.readAllBytes(new File(root, "e/dl/chime.wav").toPath()));
            // saved again into that folder, where its name is taken: it is written under the next free one
            save(chime + "?again", "chime.wav", "dl/");
            done("chime(1).wav");
            assertArrayEquals(tone, Files.readAllBytes(new File(root, "e/dl/chime(1).wav").toPath()));
        } finally {
            own.stop(0);
        }
    }

    @Test
    public void tonePlaysFromTheDownloadManager() throws Exception {
        final DownloadFile task = download("tone.wav");
        // in the download manager the task pressed opens the player
        openInDownloadManager(task);
        final javax.microedition.lcdui.Display display =
                javax.microedition.lcdui.Display.getDisplay(GameCanvas.getInstance().getMidlet());
        Program.waitFor(new Program.Condition() {
            public boolean holds() {
                return display.getCurrent() instanceof MusicCanvas;
            }
        }, 10000);
        final MusicCanvas player = (MusicCanvas) display.getCurrent();
        // the left soft key plays
        player.keyPressed(-6);
        java.lang.reflect.Field field = MusicCanvas.class.getDeclaredField("player");
        field.setAccessible(true);
        final javax.microedition.media.Player media = (javax.microedition.media.Player) field.get(player);
        assertEquals(javax.microedition.media.Player.STARTED, media.getState());
        assertEquals(100, ((javax.microedition.media.control.VolumeControl) media.getControl("VolumeControl")).getLevel());
        Program.waitFor(new Program.Condition() {
            public boolean holds() {
                return media.getMediaTime() > 0;
            }
        }, 5000);
        // Back stops it
        player.keyPressed(-7);
        assertTrue(media.getState() != javax.microedition.media.Player.STARTED);
    }

    /** Presses the header of the finished tasks to show them, then the task (rows selected as a touch does). */
    private static void openInDownloadManager(DownloadFile task) {
        ItemList list = DownloadManagerScreen.getTaskList();
        for (int i = 0; i < list.items.size() && list.items.indexOf(task) < 0; i++) {
            if (((DownloadFile) list.items.elementAt(i)).status == -2) {
                list.select(list.indexToRow(i));
                list.notifyAction();
            }
        }
        list.select(list.indexToRow(list.items.indexOf(task)));
        list.notifyAction();
    }

    @Test
    public void imageOpensFromTheDownloadManager() throws Exception {
        final DownloadFile task = download("logo.png?download", "logo.png");
        // in the download manager: the finished picture pressed opens the image viewer
        openInDownloadManager(task);
        final java.lang.reflect.Field viewer = BrowserTabCanvas.class.getDeclaredField("imageView");
        viewer.setAccessible(true);
        Program.waitFor(new Program.Condition() {
            public boolean holds() {
                try {
                    return viewer.get(menu.pageStack) != null;
                } catch (IllegalAccessException e) {
                    return false;
                }
            }
        }, 10000);
        ImageScreen image = (ImageScreen) viewer.get(menu.pageStack);
        assertEquals(96, image.image.getWidth());
        assertEquals(32, image.image.getHeight());
        // the star key toggles fullscreen
        Program.press('*');
        assertTrue(image.fullscreen);
    }

    /**
     * Passes one request (the stand-in takes one per connection) on to the stand-in; notes the
     * Range asked for sample.zip and holds a later chunk while hold[0] is set.
     */
    private static void relay(java.net.Socket client, int port, java.util.List<String> ranges,
            java.util.concurrent.CountDownLatch[] hold) {
        try {
            final java.net.Socket server = new java.net.Socket("127.0.0.1", port);
            final java.io.InputStream in = client.getInputStream();
            java.io.ByteArrayOutputStream head = new java.io.ByteArrayOutputStream();
            for (int c; !head.toString("ISO-8859-1").endsWith("\r\n\r\n") && (c = in.read()) >= 0;) {
                head.write(c);
            }
            java.util.regex.Matcher range = java.util.regex.Pattern.compile("(?i)\r\nrange: *(\\S+)")
                    .matcher(head.toString("ISO-8859-1"));
            java.util.concurrent.CountDownLatch latch = hold[0];
            if (head.toString("ISO-8859-1").contains("sample.zip") && range.find()) {
                ranges.add(range.group(1));
                if (!range.group(1).startsWith("bytes=0-") && latch != null) {
                    latch.await();
                }
            }
            server.getOutputStream().write(head.toByteArray());
            new Thread() {
                public void run() {
                    try {
                        Program.copy(in, server.getOutputStream());
                    } catch (java.io.IOException e) {
                    }
                }
            }.start();
            Program.copy(server.getInputStream(), client.getOutputStream());
            client.close();
            server.close();
        } catch (Exception e) {
        }
    }

    /**
     * The WAP gateway becomes a relay to the stand-in that notes each Range asked for sample.zip
     * and holds a request for a later chunk until the test lets it go.
     */
    @Test
    public void pauseAndResumeContinuesFromTheSizeWritten() throws Exception {
        final java.util.List<String> ranges = new java.util.concurrent.CopyOnWriteArrayList<String>();
        final java.util.concurrent.CountDownLatch[] hold = {new java.util.concurrent.CountDownLatch(1)};
        final java.net.ServerSocket relay = new java.net.ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"));
        final int port = Integer.parseInt(System.getProperty("standin.port", "8080"));
        new Thread() {
            public void run() {
                while (!relay.isClosed()) {
                    try {
                        final java.net.Socket client = relay.accept();
                        new Thread() {
                            public void run() {
                                relay(client, port, ranges, hold);
                            }
                        }.start();
                    } catch (java.io.IOException e) {
                    }
                }
            }
        }.start();
        String gateway = FetchQueue.wapGateway;
        FetchQueue.wapGateway = "127.0.0.1:" + relay.getLocalPort();
        try {
            // another address than the downloads test took: the same one asks first whether to download it again
            String url = pages + "sample.zip?again";
            save(url, "sample.zip", "paused/");
            final File file = new File(root, "e/paused/sample.zip");
            final byte[] whole = Files.readAllBytes(new File("stubs/server/pages/sample.zip").toPath());
            // the first chunk written and the next one asked for
            Program.waitFor(new Program.Condition() {
                public boolean holds() {
                    return ranges.size() == 2;
                }
            }, 30000);
            DownloadManagerScreen manager = (DownloadManagerScreen) menu.pageStack.getCurrent();
            ItemList list = DownloadManagerScreen.getTaskList();
            DownloadFile task = null;
            for (int i = 0; i < list.items.size(); i++) {
                if (url.equals(((DownloadFile) list.items.elementAt(i)).url)
                        && ((DownloadFile) list.items.elementAt(i)).status == 1) {
                    task = (DownloadFile) list.items.elementAt(i);
                }
            }
            list.select(list.indexToRow(list.items.indexOf(task)));
            // the task's menu: Pause
            manager.onKeyCommand(171, -1);
            assertEquals(2, task.status);
            int written = task.downloadBytes;
            assertEquals(written, file.length());
            assertTrue(written > 0 && written < whole.length);
            // the chunk asked for before the pause comes too late to be written
            java.util.concurrent.CountDownLatch late = hold[0];
            hold[0] = null;
            late.countDown();
            // the task's menu: Continue
            manager.onKeyCommand(181, -1);
            final DownloadFile resumed = task;
            Program.waitFor(new Program.Condition() {
                public boolean holds() {
                    return resumed.status == 3;
                }
            }, 30000);
            assertEquals("bytes=" + written + "-" + (whole.length - 1), ranges.get(ranges.size() - 1));
            assertArrayEquals(whole, Files.readAllBytes(file.toPath()));
        } finally {
            FetchQueue.wapGateway = gateway;
            relay.close();
        }
    }

    /** Draws the screen once, as the device does, and returns the strings drawn. */
    private static java.util.List<String> drawnStrings() {
        final java.util.List<String> drawn = new java.util.ArrayList<String>();
        final GameCanvas canvas = GameCanvas.getInstance();
        final org.microemu.device.j2se.J2SEMutableImage image =
                new org.microemu.device.j2se.J2SEMutableImage(canvas.getWidth(), canvas.getHeight());
        final java.awt.Graphics2D g = (java.awt.Graphics2D) image.getImage().getGraphics();
        g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
        Program.onEventThread(new Runnable() {
            public void run() {
                canvas.paint(new org.microemu.device.j2se.J2SEDisplayGraphics(g, image) {
                    public void drawString(String s, int x, int y, int anchor) {
                        drawn.add(s);
                        super.drawString(s, x, y, anchor);
                    }
                });
            }
        });
        return drawn;
    }

    @Test
    public void screenshot() throws Exception {
        // settings 15 and 16: BMP, into the folder e/shots/
        StringTable.settings[15] = "0";
        StringTable.settings[16] = "e/shots/";
        final File folder = new File(root, "e/shots");
        final int w = GameCanvas.getInstance().getWidth();
        final int h = GameCanvas.getInstance().getHeight();
        // the screenshot key of setting 17, as GameCanvas reads it
        Program.press('9');
        Program.waitFor(new Program.Condition() {
            public boolean holds() {
                File[] shots = folder.listFiles();
                return shots != null && shots.length == 1 && shots[0].getName().matches("ScreenShot-\\d{6}\\.bmp")
                        && shots[0].length() == 54 + (w * 3 + 3) / 4 * 4 * h;
            }
        }, 10000);
        java.awt.image.BufferedImage shot = javax.imageio.ImageIO.read(folder.listFiles()[0]);
        assertEquals(w, shot.getWidth());
        assertEquals(h, shot.getHeight());
    }

    /** Opens a sample page in a new tab and waits until it shows. */
    private static void openPage(final String name) throws InterruptedException {
        menu.openUrl(pages + name, false);
        Program.waitFor(new Program.Condition() {
            public boolean holds() {
                FormPanel doc = menu.pageStack.getCurrent().browserPage.currentDoc;
                return doc != null && doc.url != null && doc.url.endsWith(name);
            }
        }, 20000);
    }

    @Test
    public void callsAndSms() throws Exception {
        new standin.SmsCentre().registerImplementation(new java.util.HashMap());
        final java.util.Vector shown = new java.util.Vector();
        org.microemu.app.ui.Message.addListener(new org.microemu.app.ui.MessageListener() {
            public void showMessage(int level, String title, String text, Throwable e) {
                shown.addElement(text);
            }
        });
        openPage("contact.html");
        // the first link: a text message with its number and body, sent at once
        Program.press(-2);
        Program.press(-5);
        Program.waitFor(new Program.Condition() {
            public boolean holds() {
                return shown.contains("SMS to 5550100: Hello there");
            }
        }, 10000);

        // a number to call: the call box, handed to the platform with Call
        openPage("call.html");
        Program.press(-2);
        Program.press(-5);
        final javax.microedition.lcdui.Display display =
                javax.microedition.lcdui.Display.getDisplay(GameCanvas.getInstance().getMidlet());
        Program.waitFor(new Program.Condition() {
            public boolean holds() {
                return display.getCurrent() instanceof javax.microedition.lcdui.TextBox;
            }
        }, 10000);
        javax.microedition.lcdui.TextBox box = (javax.microedition.lcdui.TextBox) display.getCurrent();
        assertEquals("5550199", box.getString());
        java.lang.reflect.Field call = BrowserMenu.class.getDeclaredField("callCommand");
        call.setAccessible(true);
        menu.commandAction((javax.microedition.lcdui.Command) call.get(menu), box);
        Program.waitFor(new Program.Condition() {
            public boolean holds() {
                return shown.contains("MIDlet requests that the device handle the following URL: tel:5550199");
            }
        }, 10000);
    }
}
