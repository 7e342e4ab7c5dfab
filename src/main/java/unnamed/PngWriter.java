package unnamed;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

/**
 * Encodes an image as a PNG file through the host JVM's image encoder (javax.imageio), which the
 * emulator runs on. With keepAlpha false the pixels are written opaque.
 */
final class PngWriter {
    private PngWriter() {
    }

    public static byte[] encode(Image image, boolean keepAlpha) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(toBufferedImage(image, keepAlpha), "png", out);
        return out.toByteArray();
    }

    static BufferedImage toBufferedImage(Image image, boolean keepAlpha) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        // Reads ARGB ints row by row with scan length width, starting at offset 0.
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        BufferedImage result = new BufferedImage(width, height,
                keepAlpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        // Same layout as the read: offset 0, scan size width.
        result.setRGB(0, 0, width, height, pixels, 0, width);
        return result;
    }
}
