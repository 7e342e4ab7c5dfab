/*
 * Checks that BmpWriter.encode turns a 3x2 image into a 24-bit bottom-up BMP, with header fields
 * read as little-endian ints, each row padded to a multiple of four bytes and pixels stored
 * blue-green-red.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class BmpWriterTest {
    /**
     * Masking each byte with 0xff keeps negative bytes from sign-extending into the higher bits.
     */
    private static int le32(byte[] b, int at) {
        return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8 | (b[at + 2] & 0xff) << 16 | (b[at + 3] & 0xff) << 24;
    }

    @Test
    public void screenshotIsA24BitBottomUpBmpWithPaddedRows() throws Exception {
        Emulator.install();
        Emulator.installDevice();
        // 3x2: top row red, bottom row blue, with one green pixel at (2,1)
        Image img = Image.createImage(3, 2);
        Graphics g = img.getGraphics();
        g.setColor(0xff0000);
        g.fillRect(0, 0, 3, 1);
        g.setColor(0x0000ff);
        g.fillRect(0, 1, 3, 1);
        g.setColor(0x00ff00);
        g.fillRect(2, 1, 1, 1);

        byte[] bmp = BmpWriter.encode(img);

        // rows of 9 bytes are padded to 12
        assertEquals(54 + 2 * 12, bmp.length);
        assertEquals('B', bmp[0]);
        assertEquals('M', bmp[1]);
        assertEquals(bmp.length, le32(bmp, 2));
        assertEquals(54, le32(bmp, 10));
        assertEquals(40, le32(bmp, 14));
        assertEquals(3, le32(bmp, 18));
        assertEquals(2, le32(bmp, 22));
        assertEquals(24, bmp[28]);
        // first stored row is the bottom one, in blue-green-red order
        assertEquals(0xff, bmp[54] & 0xff);
        assertEquals(0, bmp[55]);
        assertEquals(0, bmp[56]);
        // The green pixel at x=2 starts at 54 + 2 * 3 = 60, and byte 63 is the first padding byte
        // of the 12-byte row.
        assertEquals(0, bmp[60]);
        assertEquals(0xff, bmp[61] & 0xff);
        assertEquals(0, bmp[62]);
        assertEquals(0, bmp[63]);
        // then the top row
        assertEquals(0, bmp[66]);
        assertEquals(0, bmp[67]);
        assertEquals(0xff, bmp[68] & 0xff);
    }
}
