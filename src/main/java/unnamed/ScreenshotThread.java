/*
 * Paints the canvas into an off-screen image of the same size on its own thread. If the first
 * character of setting 14 is not '0', it then passes the image to GameCanvas.saveScreenshot, which
 * chooses the file format and builds the file name itself.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Paints the canvas into an image and saves it as a screenshot.
 */
class ScreenshotThread extends Thread
{
    private final GameCanvas canvas;

    ScreenshotThread(final GameCanvas canvas)
    {
        this.canvas = canvas;
    }

    public void run()
    {
        Image img = Image.createImage(this.canvas.getWidth(), this.canvas.getHeight());
        Graphics g = img.getGraphics();
        // Calls paint directly, so the current panel renders into the image instead of onto the
        // screen.
        canvas.paint(g);
        System.gc();
        Runtime.getRuntime().gc();
        if (StringTable.settings[14].charAt(0) != '0') {
            final String screenshotFolder = StringTable.settings[16];
            System.out.println("Copyright: Sample Maker 2013-2014"+screenshotFolder);
            try {
                canvas.saveScreenshot(img, screenshotFolder + "ScreenShot-" + GameCanvas.timestampOf(canvas));
            } catch (Exception e) {
            } catch (OutOfMemoryError err) {
                // Running out of memory while encoding is caught, and another collection is
                // requested before the thread ends.
                err.printStackTrace();
                System.gc();
                Runtime.getRuntime().gc();
            }

        }
    }

}
