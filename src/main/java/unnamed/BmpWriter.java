package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Writes an image as a 24-bit BMP file: a 54-byte header, then the rows bottom-up in blue, green,
 * red order, each padded to a multiple of 4 bytes. Alpha is dropped.
 */
final class BmpWriter {
    private BmpWriter() {
    }

    public static byte[] encode(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        // Each row is 3 bytes per pixel, rounded up to a multiple of 4. Width 5 gives 15 bytes,
        // stored as 16.
        int rowSize = (width * 3 + 3) & ~3;
        int dataSize = rowSize * height;
        byte[] out = new byte[54 + dataSize];
        out[0] = 'B';
        out[1] = 'M';
        putInt(out, 2, out.length);
        putInt(out, 10, 54);
        putInt(out, 14, 40);
        putInt(out, 18, width);
        // A positive height marks the rows as stored bottom-up, the order the loop below writes
        // them.
        putInt(out, 22, height);
        out[26] = 1;
        out[28] = 24;
        putInt(out, 34, dataSize);
        // 2835 pixels per metre is 72 dpi.
        putInt(out, 38, 2835);
        putInt(out, 42, 2835);
        int pos = 54;
        for (int y = height - 1; y >= 0; y--) {
            int offset = pos;
            for (int x = 0; x < width; x++) {
                int rgb = pixels[y * width + x];
                // getRGB gives 0xAARRGGBB, so the low byte is blue and the bytes come out blue,
                // green, red.
                out[offset++] = (byte) rgb;
                out[offset++] = (byte) (rgb >> 8);
                out[offset++] = (byte) (rgb >> 16);
            }
            // Jumping to the next row start leaves the padding bytes at the array's initial zero.
            pos += rowSize;
        }
        return out;
    }

    // little-endian
    private static void putInt(byte[] b, int offset, int value) {
        b[offset] = (byte) value;
        b[offset + 1] = (byte) (value >> 8);
        b[offset + 2] = (byte) (value >> 16);
        b[offset + 3] = (byte) (value >> 24);
    }
}
