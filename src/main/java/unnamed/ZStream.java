/*
 * Holds an inflate stream's input and output buffers, offsets, remaining counts and running
 * totals, and passes inflate calls to its InflateState. copyPending moves as much of the state's
 * pending output as availableOut allows into outputBuffer.
 */
package unnamed;

public final class ZStream {

    public byte[] inputBuffer;
    public int inputOffset;
    public int availableIn;
    public long totalIn;

    public byte[] outputBuffer;
    public int outputOffset;
    public int availableOut;
    public long totalOut;

    public String message;

    InflateState state;

    public long adler;

    StreamInternals internalState = new StreamInternals();

    public final int inflate(final int flushMode) {
        // Returns -2 when no inflate state is attached.
        if (this.state == null) return -2;
        return this.state.inflate(this, flushMode);
    }

    final void copyPending() {
        int len = this.state.pendingLength;
        if (len > this.availableOut) len = this.availableOut;
        if (len == 0) return;
        System.arraycopy(this.state.pendingBuffer, this.state.pendingOffset,
                this.outputBuffer, this.outputOffset, len);
        this.outputOffset += len;
        this.state.pendingOffset += len;
        this.totalOut += len;
        this.availableOut -= len;
        this.state.pendingLength -= len;
        // Once drained, pending data restarts at the buffer's front. For example, 10 pending bytes
        // with room for 4 copies 4 and leaves 6 from offset 4.
        if (this.state.pendingLength == 0) {
            this.state.pendingOffset = 0;
        }
    }
}
