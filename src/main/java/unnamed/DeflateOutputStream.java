/*
 * Buffers written bytes into a 65535-byte block and keeps the running Adler-32 sums as each byte
 * arrives. A full block goes out as one stored block. The two-byte header is written lazily, just
 * before the first block. close emits the final block, which may be empty, and then the checksum.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a zlib stream (RFC 1950) of stored deflate blocks; the level only sets the header's
 * level hint. close writes the last block and the Adler-32 trailer, and leaves the target open.
 */
public final class DeflateOutputStream extends OutputStream {
    private final OutputStream out;
    private final int level;
    /**
     * 65535 is the largest length that a stored block's 16-bit LEN field can hold.
     */
    private final byte[] block = new byte[65535];
    private int count;
    private int adlerA = 1;
    private int adlerB;
    private boolean started;
    private boolean closed;

    public DeflateOutputStream(OutputStream out, int level) {
        this.out = out;
        this.level = level;
    }

    public void write(int b) throws IOException {
        this.block[this.count++] = (byte) b;
        // Both sums are taken mod 65521 byte by byte, so the checksum needs no second pass over
        // the data.
        this.adlerA = (this.adlerA + (b & 0xff)) % 65521;
        this.adlerB = (this.adlerB + this.adlerA) % 65521;
        if (this.count == this.block.length) {
            writeBlock(false);
        }
    }

    public void write(byte[] b, int off, int len) throws IOException {
        for (int i = 0; i < len; i++) {
            write(b[off + i]);
        }
    }

    private void writeBlock(boolean last) throws IOException {
        if (!this.started) {
            // Maps the level to the 2-bit FLEVEL hint; for example, level 6 gives 2.
            int flevel = this.level < 2 ? 0 : this.level < 6 ? 1 : this.level == 6 ? 2 : 3;
            int header = 0x7800 | flevel << 6;
            // Rounds the header up to a multiple of 31. Level 6 gives 0x7880, which is 30848;
            // 30848 % 31 is 3, so 28 is added, giving 0x789C.
            header += 31 - header % 31;
            this.out.write(header >> 8);
            this.out.write(header & 0xff);
            this.started = true;
        }
        // Stored block: the BFINAL bit with BTYPE 00, then LEN little-endian, then NLEN as its
        // one's complement.
        this.out.write(last ? 1 : 0);
        this.out.write(this.count & 0xff);
        this.out.write(this.count >> 8);
        this.out.write(~this.count & 0xff);
        this.out.write((~this.count >> 8) & 0xff);
        this.out.write(this.block, 0, this.count);
        this.count = 0;
    }

    public void close() throws IOException {
        if (this.closed) {
            return;
        }
        this.closed = true;
        writeBlock(true);
        int adler = this.adlerB << 16 | this.adlerA;
        for (int shift = 24; shift >= 0; shift -= 8) {
            this.out.write(adler >> shift);
        }
        this.out.flush();
    }
}
