/*
 * Pulls chunks from the source into ZStream's input buffer and calls inflate after each one.
 * InflateState only gathers input until flush mode 4, which is sent once the source reports end of
 * data. Only then is the whole stream inflated and copied into the caller's array. The buffer
 * length passed to the constructor sets how much is read from the source per chunk.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the inflated bytes of a gzip (mode 1) or zlib (other modes) stream through ZStream; the
 * source is read to its end before the first byte comes out. Closing closes the source only when
 * closeSource is set.
 */
public final class GzipInput extends InputStream {
    private final InputStream source;
    private final boolean closeSource;
    private final ZStream stream = new ZStream();
    private final byte[] single = new byte[1];
    private boolean sourceDone;
    private boolean finished;

    public GzipInput(InputStream source, int bufferLen, int mode, boolean closeSource) throws IOException {
        if (source == null) {
            throw new IOException("no input");
        }
        this.source = source;
        this.closeSource = closeSource;
        this.stream.inputBuffer = new byte[bufferLen];
        this.stream.state = new InflateState(mode == 1);
    }

    /**
     * Masking maps the byte to 0-255, so -1 can only mean end of stream.
     */
    public int read() throws IOException {
        return read(this.single, 0, 1) < 0 ? -1 : this.single[0] & 0xff;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        ZStream z = this.stream;
        // copyPending fills the caller's array from this offset and lowers availableOut by each
        // byte it copies.
        z.outputBuffer = b;
        z.outputOffset = off;
        z.availableOut = len;
        while (!this.finished) {
            if (!this.sourceDone) {
                int n = this.source.read(z.inputBuffer, 0, z.inputBuffer.length);
                if (n < 0) {
                    this.sourceDone = true;
                } else {
                    z.inputOffset = 0;
                    z.availableIn = n;
                }
            }
            // Before the source ends, inflate only gathers input and returns 0 with no output, so
            // the loop keeps reading.
            int result = z.inflate(this.sourceDone ? 4 : 0);
            // A result of 1 means no inflated bytes are left, and every later read then returns
            // -1.
            if (result == 1) {
                this.finished = true;
            } else if (result < 0) {
                throw new IOException(z.message);
            }
            // Returns as soon as any bytes were produced, which may be fewer than len.
            if (len - z.availableOut > 0) {
                return len - z.availableOut;
            }
        }
        return -1;
    }

    public void close() throws IOException {
        if (this.closeSource) {
            this.source.close();
        }
    }
}
