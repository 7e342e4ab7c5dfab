package unnamed;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.microedition.lcdui.Image;

/**
 * Encodes an image as JPEG into a stream at a quality of 0-100. The encoding is done by the host
 * JVM's image encoder (javax.imageio), which the emulator runs on. The stream is flushed but left
 * open for the caller.
 */
final class JpegWriter {
    public JpegWriter(Image image, int quality, OutputStream out) throws IOException {
        BufferedImage rgb = PngWriter.toBufferedImage(image, false);
        Iterator writers = ImageIO.getImageWritersByFormatName("jpeg");
        // Takes the first JPEG writer the host offers; next() throws NoSuchElementException if
        // there is none.
        ImageWriter writer = (ImageWriter) writers.next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        // Explicit mode must be set first, or setCompressionQuality throws IllegalStateException;
        // quality 75 becomes 0.75.
        param.setCompressionQuality(quality / 100f);
        ImageOutputStream ios = ImageIO.createImageOutputStream(out);
        try {
            writer.setOutput(ios);
            writer.write(null, new IIOImage(rgb, null, null), param);
        } finally {
            writer.dispose();
            // Closing the image stream flushes it into out but leaves out itself open.
            ios.close();
        }
    }
}
