/*
 * Decodes deflate data held entirely in memory. inflate() skips the zlib or gzip header, then
 * reads blocks until one has its final bit set, passing each to stored(), to codes() with the
 * fixed tables, or to dynamic(). All input goes through bits(), which reads least significant bit
 * first from the shared cursor, and all output goes through put(), which doubles the buffer when
 * it is full. huffman() builds canonical tables, and decode() walks them one bit at a time. The
 * cursor and buffers are instance fields, so one instance decodes one stream at a time.
 */
package unnamed;

/**
 * The inflate engine of a ZStream: decodes a whole zlib or gzip stream (RFC 1950-1952) held in
 * memory. Malformed data ends in a RuntimeException.
 */
final class StreamInternals {

    /**
     * Base length per length symbol 257 to 285, indexed by symbol minus 257; with LENGTH_EXTRA,
     * symbol 265 has base 11 and 1 extra bit, covering lengths 11 and 12.
     */
    private static final short[] LENGTH_BASE = {3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31,
        35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258};
    private static final short[] LENGTH_EXTRA = {0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2,
        3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0};
    /**
     * Base distance per distance symbol 0 to 29, with its count of extra bits in DIST_EXTRA.
     */
    private static final short[] DIST_BASE = {1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193,
        257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577};
    private static final short[] DIST_EXTRA = {0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6,
        7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13};
    /**
     * Order in which the 3-bit lengths of the code-length alphabet arrive in a dynamic block
     * header.
     */
    private static final byte[] CODE_ORDER = {16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15};

    private byte[] in;
    private int inPos;
    /**
     * Bits fetched but not yet used, with the next bit lowest; bitCount says how many of them are
     * valid.
     */
    private int bitBuffer;
    private int bitCount;
    private byte[] out;
    private int outLength;

    /**
     * The inflated bytes of data, which holds a gzip stream when gzip is set and a zlib stream
     * otherwise.
     */
    final byte[] inflate(byte[] data, boolean gzip) {
        this.in = data;
        this.inPos = gzip ? gzipHeaderLength(data) : 2;
        this.bitBuffer = 0;
        this.bitCount = 0;
        // Starts with four times the input size, at least 1024 bytes; put() grows the buffer by
        // doubling, and the result is trimmed to outLength.
        this.out = new byte[Math.max(1024, data.length * 4)];
        this.outLength = 0;
        int last;
        do {
            // Each block header is the final-block flag followed by the 2-bit block type.
            last = bits(1);
            switch (bits(2)) {
                case 0:
                    stored();
                    break;
                case 1:
                    codes(fixedLengths(0, 288), fixedLengths(288, 30));
                    break;
                case 2:
                    dynamic();
                    break;
                default:
                    throw new IllegalStateException("bad block type");
            }
        } while (last == 0);
        byte[] result = new byte[this.outLength];
        System.arraycopy(this.out, 0, result, 0, this.outLength);
        // Drops the buffers so they can be collected between calls.
        this.in = null;
        this.out = null;
        return result;
    }

    private static int gzipHeaderLength(byte[] d) {
        // Fixed 10-byte header with magic 1F 8B and method 8; the optional fields follow in the
        // order of their flags.
        if ((d[0] & 0xff) != 0x1f || (d[1] & 0xff) != 0x8b || d[2] != 8) {
            throw new IllegalStateException("not gzip");
        }
        int flags = d[3];
        int pos = 10;
        if ((flags & 4) != 0) { // extra field
            pos += 2 + ((d[pos] & 0xff) | (d[pos + 1] & 0xff) << 8);
        }
        if ((flags & 8) != 0) { // file name
            while (d[pos++] != 0) {
            }
        }
        if ((flags & 16) != 0) { // comment
            while (d[pos++] != 0) {
            }
        }
        if ((flags & 2) != 0) { // header crc
            pos += 2;
        }
        return pos;
    }

    private int bits(int need) {
        int value = this.bitBuffer;
        while (this.bitCount < need) {
            // Whole bytes are appended above the bits already held. For example, with nothing
            // held, bits(3) loads one byte, returns its low 3 bits and keeps the other 5.
            value |= (this.in[this.inPos++] & 0xff) << this.bitCount;
            this.bitCount += 8;
        }
        this.bitBuffer = value >> need;
        this.bitCount -= need;
        return value & ((1 << need) - 1);
    }

    private void put(int b) {
        if (this.outLength == this.out.length) {
            byte[] bigger = new byte[this.out.length * 2];
            System.arraycopy(this.out, 0, bigger, 0, this.outLength);
            this.out = bigger;
        }
        this.out[this.outLength++] = (byte) b;
    }

    private void stored() {
        // The leftover bits of the current byte are discarded so the stored data starts on a byte
        // boundary.
        this.bitBuffer = 0;
        this.bitCount = 0;
        // LEN is little-endian; the complement copy that follows it is skipped.
        int len = (this.in[this.inPos] & 0xff) | (this.in[this.inPos + 1] & 0xff) << 8;
        this.inPos += 4; // LEN and its complement
        for (int i = 0; i < len; i++) {
            put(this.in[this.inPos++]);
        }
    }

    // {count of codes per length 0..15, symbols ordered by code}
    private static short[][] huffman(int[] lengths, int offset, int n) {
        short[] count = new short[16];
        short[] symbol = new short[n];
        for (int i = 0; i < n; i++) {
            // Counts the codes of each length. offs then gives where each length's symbols start,
            // so symbols come out sorted by length and then by value, which is the canonical
            // order.
            count[lengths[offset + i]]++;
        }
        short[] offs = new short[16];
        for (int len = 1; len < 15; len++) {
            offs[len + 1] = (short) (offs[len] + count[len]);
        }
        for (int i = 0; i < n; i++) {
            if (lengths[offset + i] != 0) {
                symbol[offs[lengths[offset + i]]++] = (short) i;
            }
        }
        return new short[][] {count, symbol};
    }

    private int decode(short[][] h) {
        int code = 0, first = 0, index = 0;
        for (int len = 1; len < 16; len++) {
            // Builds the code one bit at a time, most significant first, and compares it with the
            // first code of each length. With lengths A=1, B=2 and C=2, bit 0 gives A; bits 1 then
            // 1 pass length 1 (first becomes 2) and make code 3, which is index 1 among the
            // length-2 symbols, C.
            code |= bits(1);
            int count = h[0][len];
            if (code - count < first) {
                return h[1][index + (code - first)];
            }
            index += count;
            first = (first + count) << 1;
            code <<= 1;
        }
        throw new IllegalStateException("bad code");
    }

    private static short[][] fixedLengths(int from, int n) {
        int[] lengths = new int[n];
        for (int i = 0; i < n; i++) {
            int sym = from + i;
            // The fixed deflate lengths: literals 0-143 use 8 bits, 144-255 use 9, 256-279 use 7
            // and 280-287 use 8; distance symbols, passed in from 288, all use 5.
            lengths[i] = sym >= 288 ? 5 : sym < 144 ? 8 : sym < 256 ? 9 : sym < 280 ? 7 : 8;
        }
        return huffman(lengths, 0, n);
    }

    private void codes(short[][] lengthCode, short[][] distCode) {
        int sym;
        while ((sym = decode(lengthCode)) != 256) {
            if (sym < 256) {
                put(sym);
            } else {
                sym -= 257;
                int len = LENGTH_BASE[sym] + bits(LENGTH_EXTRA[sym]);
                sym = decode(distCode);
                int dist = DIST_BASE[sym] + bits(DIST_EXTRA[sym]);
                if (dist > this.outLength) {
                    throw new IllegalStateException("distance too far");
                }
                // Copies one byte at a time, so a distance shorter than the length repeats recent
                // output; distance 1 with length 4 writes the last byte four more times.
                for (int i = 0; i < len; i++) {
                    put(this.out[this.outLength - dist]);
                }
            }
        }
    }

    private void dynamic() {
        int nlen = bits(5) + 257;
        int ndist = bits(5) + 1;
        int ncode = bits(4) + 4;
        // Literal/length and distance lengths share one array because a repeat code may run across
        // the boundary between them.
        int[] lengths = new int[320];
        for (int i = 0; i < ncode; i++) {
            lengths[CODE_ORDER[i]] = bits(3);
        }
        short[][] lengthCode = huffman(lengths, 0, 19);
        int index = 0;
        while (index < nlen + ndist) {
            int sym = decode(lengthCode);
            if (sym < 16) {
                lengths[index++] = sym;
            } else {
                int len = 0;
                if (sym == 16) {
                    // Code 16 repeats the previous length 3-6 times; codes 17 and 18 repeat zero
                    // 3-10 and 11-138 times.
                    len = lengths[index - 1];
                    sym = 3 + bits(2);
                } else if (sym == 17) {
                    sym = 3 + bits(3);
                } else {
                    sym = 11 + bits(7);
                }
                while (sym-- > 0) {
                    lengths[index++] = len;
                }
            }
        }
        // The first nlen entries define the literal/length code and the next ndist entries define
        // the distance code.
        codes(huffman(lengths, 0, nlen), huffman(lengths, nlen, ndist));
    }
}
