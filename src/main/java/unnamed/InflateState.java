package unnamed;

import java.io.ByteArrayOutputStream;

/**
 * Inflate state of a ZStream. The compressed input is gathered until the caller asks to finish
 * (flush mode 4); it is then inflated at once by the stream's engine, and the result is handed out
 * through ZStream.copyPending from the pending fields below. Returns 0 (more to come), 1 (stream
 * end) or -3 (bad data), as zlib does.
 */
final class InflateState {
    // inflated bytes not yet handed out
    byte[] pendingBuffer;
    int pendingOffset;
    int pendingLength;

    private final boolean gzip;
    private ByteArrayOutputStream gathered = new ByteArrayOutputStream();

    /**
     * gzip: the data has a gzip header and trailer, otherwise a zlib one.
     */
    InflateState(boolean gzip) {
        this.gzip = gzip;
    }

    final int inflate(ZStream z, int flushMode) {
        // Once the data has been inflated, gathered is null and later input is left in availableIn
        // unconsumed.
        if (z.availableIn > 0 && this.gathered != null) {
            this.gathered.write(z.inputBuffer, z.inputOffset, z.availableIn);
            z.totalIn += z.availableIn;
            z.inputOffset += z.availableIn;
            z.availableIn = 0;
        }
        // Before flush mode 4 nothing is inflated and 0 comes back, even for bad data.
        if (flushMode != 4) {
            return 0;
        }
        if (this.gathered != null) {
            byte[] data = this.gathered.toByteArray();
            this.gathered = null;
            try {
                this.pendingBuffer = z.internalState.inflate(data, this.gzip);
            } catch (RuntimeException e) {
                z.message = "invalid compressed data";
                return -3;
            }
            this.pendingOffset = 0;
            this.pendingLength = this.pendingBuffer.length;
        }
        z.copyPending();
        // Gives 1 only once every pending byte has been handed out; an empty result gives 1 on the
        // first finishing call.
        return this.pendingLength == 0 ? 1 : 0;
    }
}
