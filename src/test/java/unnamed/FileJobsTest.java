package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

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

    @Test
    public void downloads() throws Exception {
        byte[] expected = served("sample.zip");
        new File(root, "e/dl").mkdirs();
        menu.openUrl(pages + "sample.zip", false);
        Program.waitFor(new Program.Condition() {
            public boolean holds() {
                return savePopup() != null;
            }
        }, 20000);
        // the folder chosen in the directory browser, then down from Open to Save
        savePopup().handleSelection("dl/", "file:///e/");
        Program.press(-2);
        Program.press(-5);
        final File saved = new File(root, "e/dl/sample.zip");
        Program.waitFor(new Program.Condition() {
            public boolean holds() {
                return DownloadManagerScreen.tasks != null && DownloadManagerScreen.tasks.size() == 1
                        && ((DownloadFile) DownloadManagerScreen.tasks.elementAt(0)).status == 3;
            }
        }, 30000);
        assertArrayEquals(expected, Files.readAllBytes(saved.toPath()));
        // the task list is kept in the record store
        Program.waitFor(new Program.Condition() {
            public boolean holds() {
                byte[] list = SettingsStore.getInstance().getBytes(65558);
                return list != null && FormParser.readInt(list, 0) == 1
                        && new String(list).contains("sample.zip");
            }
        }, 10000);
    }

    @Test
    public void screenshot() throws Exception {
        // settings 15 and 16: BMP, into the folder e/shots/
        StringTable.settings[15] = "0";
        StringTable.settings[16] = "e/shots/";
        final File folder = new File(root, "e/shots");
        final int w = GameCanvas.getInstance().getWidth();
        final int h = GameCanvas.getInstance().getHeight();
        Program.press(-10);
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
    public void smsAndCalls() throws Exception {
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
