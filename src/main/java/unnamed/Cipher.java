/*
 * Encrypts and decrypts byte arrays with a 16-round block cipher on 8-byte blocks under a 16-byte
 * key, chaining each block to the ones before. encrypt writes a header byte whose low three bits
 * count the random filler bytes, then that filler, two more random bytes, the data and seven zero
 * bytes, so the total is a multiple of 8. decrypt reads the filler count back from the first
 * decrypted block and returns null if the length is wrong or the trailing zeros do not check out.
 * Both calls reset and share the instance fields, so one instance handles one call at a time.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

public final class Cipher {
  private byte[] plainBlock;
  private byte[] prevBlock;
  private byte[] output;
  /**
   * Offset of the next output block in encrypt, or of the next ciphertext block to read in
   * decrypt.
   */
  private int outputPos;
  /**
   * Offset of the previous ciphertext block, used for chaining.
   */
  private int prevPos;
  /**
   * Position within the current 8-byte block.
   */
  private int index;
  private int counter;
  private byte[] key;
  /**
   * True until the first block is processed, which chains with the all-zero prevBlock instead of
   * earlier output.
   */
  private boolean first = true;
  private int processed;
  private Random random = new Random();

  // reads four bytes big-endian as an unsigned value
  private static long readUInt(byte[] bytes, int offset, int length) {
    long value = 0L;
    int end = offset + 4;

    for(int i = offset; i < end; ++i) {
      value = value << 8 | (long)(bytes[i] & 255);
    }

    // A four-byte value never exceeds 32 bits, so the result stays between 0 and 4294967295.
    return value >>> 32 | value & 4294967295L;
  }

  public final byte[] decrypt(byte[] data, byte[] key) {
    int length = data.length;
    this.prevPos = 0;
    this.outputPos = 0;
    this.key = key;
    byte[] source = new byte[8];
    // The input must be a multiple of 8 and at least 16 bytes. The plaintext length is the input
    // length less the filler count and 10, so 16 bytes with a filler count of 1 give 5 bytes.
    if (length % 8 == 0 && length >= 16) {
      this.prevBlock = this.decipherBlock(data, 0);
      // The low three bits of the first decrypted byte give the filler count, 0 to 7.
      this.index = this.prevBlock[0] & 7;
      int remaining;
      if ((remaining = length - this.index - 10) < 0) {
        return null;
      } else {
        for(int i = 0; i < source.length; ++i) {
          source[i] = 0;
        }

        this.output = new byte[remaining];
        this.prevPos = 0;
        this.outputPos = 8;
        this.processed = 8;
        // This steps past the header and filler so index points at the two random bytes the next
        // loop skips.
        ++this.index;
        this.counter = 1;

        // skip the random padding
        while(this.counter <= 2) {
          if (this.index < 8) {
            ++this.index;
            ++this.counter;
          }

          if (this.index == 8) {
            source = data;
            if (!this.decryptBlock(data, 0, length)) {
              return null;
            }
          }
        }

        int outIndex = 0;

        while(remaining != 0) {
          if (this.index < 8) {
            // Each output byte is the matching byte of the previous ciphertext block XORed with
            // the current deciphered block; for the first block, source is all zeros.
            this.output[outIndex] = (byte)(source[0 + this.prevPos + this.index] ^ this.prevBlock[this.index]);
            ++outIndex;
            --remaining;
            ++this.index;
          }

          if (this.index == 8) {
            source = data;
            // outputPos is the start of the next block, so prevPos moves to the block just
            // consumed before the next one is deciphered.
            this.prevPos = this.outputPos - 8;
            if (!this.decryptBlock(data, 0, length)) {
              return null;
            }
          }
        }

        // the trailing bytes must all decrypt to zero
        this.counter = 1;

        while(this.counter < 8) {
          if (this.index < 8) {
            if ((source[0 + this.prevPos + this.index] ^ this.prevBlock[this.index]) != 0) {
              return null;
            }

            ++this.index;
          }

          if (this.index == 8) {
            source = data;
            this.prevPos = this.outputPos;
            if (!this.decryptBlock(data, 0, length)) {
              return null;
            }
          }

          ++this.counter;
        }

        return this.output;
      }
    } else {
      return null;
    }
  }

  public final byte[] encrypt(byte[] data, byte[] key) {
    int remaining = data.length;
    this.plainBlock = new byte[8];
    this.prevBlock = new byte[8];
    this.index = 1;
    this.counter = 0;
    this.prevPos = 0;
    this.outputPos = 0;
    this.key = key;
    this.first = true;
    // The filler is chosen so the total is a multiple of 8: for 5 bytes, (5 + 10) % 8 = 7, so the
    // filler is 1 and the output is 16 bytes.
    this.index = (remaining + 10) % 8;
    if (this.index != 0) {
      this.index = 8 - this.index;
    }

    this.output = new byte[remaining + this.index + 10];
    // The upper five bits are random and the low three hold the filler count, which decrypt reads
    // back.
    this.plainBlock[0] = (byte)(this.random.nextInt() & 248 | this.index);
    int pos = 1;

    while(pos <= this.index) {
      this.plainBlock[pos] = (byte)this.random.nextInt();
      ++pos;
    }

    // index now points just past the header and filler.
    ++this.index;

    for(pos = 0; pos < 8; ++pos) {
      this.prevBlock[pos] = 0;
    }

    this.counter = 1;

    while(this.counter <= 2) {
      if (this.index < 8) {
        this.plainBlock[this.index++] = (byte)this.random.nextInt();
        ++this.counter;
      }

      if (this.index == 8) {
        this.processBlock();
      }
    }

    pos = 0;

    while(remaining > 0) {
      if (this.index < 8) {
        this.plainBlock[this.index++] = data[pos++];
        --remaining;
      }

      if (this.index == 8) {
        this.processBlock();
      }
    }

    this.counter = 1;

    // Seven zero bytes close the message; decrypt rejects it if any of them come back nonzero.
    while(this.counter <= 7) {
      if (this.index < 8) {
        this.plainBlock[this.index++] = 0;
        ++this.counter;
      }

      if (this.index == 8) {
        this.processBlock();
      }
    }

    return this.output;
  }

  /**
   * Each of the 16 rounds raises sum by 2654435769 modulo 2^32. It then updates left from right
   * with key words 0 and 1, and right from left with key words 2 and 3, all modulo 2^32. writeInt
   * is big-endian, matching readUInt's byte order.
   */
  private byte[] encipherBlock(byte[] block) {
    byte rounds = 16;

    try {
      long left = readUInt(block, 0, 4);
      long right = readUInt(block, 4, 4);
      long key0 = readUInt(this.key, 0, 4);
      long key1 = readUInt(this.key, 4, 4);
      long key2 = readUInt(this.key, 8, 4);
      long key3 = readUInt(this.key, 12, 4);
      long sum = 0L;

      while(rounds-- > 0) {
        sum = sum + 2654435769L & 4294967295L;
        left = (left + ((right << 4) + key0 ^ right + sum ^ (right >>> 5) + key1) & 4294967295L);
        right = (right + ((left << 4) + key2 ^ left + sum ^ (left >>> 5) + key3) & 4294967295L);
      }

      ByteArrayOutputStream bytes;
      DataOutputStream out = new DataOutputStream(bytes = new ByteArrayOutputStream(8));
      out.writeInt((int)left);
      out.writeInt((int)right);
      out.close();
      return bytes.toByteArray();
    } catch (IOException e) {
      return null;
    }
  }

  /**
   * Runs the rounds in reverse: sum starts at 16 × 2654435769 modulo 2^32, which is 3816266640,
   * and each round undoes right then left before lowering sum.
   */
  private byte[] decipherBlock(byte[] block, int offset) {
    byte rounds = 16;

    try {
      long left = readUInt(block, offset, 4);
      long right = readUInt(block, offset + 4, 4);
      long key0 = readUInt(this.key, 0, 4);
      long key1 = readUInt(this.key, 4, 4);
      long key2 = readUInt(this.key, 8, 4);
      long key3 = readUInt(this.key, 12, 4);
      long sum = 3816266640L;

      while(rounds-- > 0) {
        right = (right - ((left << 4) + key2 ^ left + sum ^ (left >>> 5) + key3) & 4294967295L);
        left = (left - ((right << 4) + key0 ^ right + sum ^ (right >>> 5) + key1) & 4294967295L);
        sum = (sum - 2654435769L & 4294967295L);
      }

      ByteArrayOutputStream bytes;
      DataOutputStream out = new DataOutputStream(bytes = new ByteArrayOutputStream(8));
      out.writeInt((int)left);
      out.writeInt((int)right);
      out.close();
      return bytes.toByteArray();
    } catch (IOException e) {
      return null;
    }
  }

  /**
   * Before enciphering, the block is XORed with the previous ciphertext block (all zeros the first
   * time). The cipher output is XORed with the previous pre-cipher block, and this block's
   * pre-cipher value goes into prevBlock for the next call; index returns to 0 so the caller
   * refills from the start.
   */
  private void processBlock() {
    this.index = 0;

    for(; this.index < 8; ++this.index) {
      if (this.first) {
        this.plainBlock[this.index] ^= this.prevBlock[this.index];
      } else {
        this.plainBlock[this.index] ^= this.output[this.prevPos + this.index];
      }
    }

    byte[] encrypted = this.encipherBlock(this.plainBlock);
    System.arraycopy(encrypted, 0, this.output, this.outputPos, 8);

    for(this.index = 0; this.index < 8; ++this.index) {
      this.output[this.outputPos + this.index] ^= this.prevBlock[this.index];
    }

    System.arraycopy(this.plainBlock, 0, this.prevBlock, 0, 8);
    this.prevPos = this.outputPos;
    this.outputPos += 8;
    this.index = 0;
    this.first = false;
  }

  /**
   * XORs the ciphertext block at outputPos into the chaining block, deciphers it, and advances
   * outputPos and processed by 8. If the input runs out partway, it returns true without
   * deciphering; it returns false only when deciphering yields null.
   */
  private boolean decryptBlock(byte[] data, int offset, int length) {
    for(this.index = 0; this.index < 8; ++this.index) {
      if (this.processed + this.index >= length) {
        return true;
      }

      this.prevBlock[this.index] ^= data[offset + this.outputPos + this.index];
    }

    this.prevBlock = this.decipherBlock(this.prevBlock, 0);
    if (this.prevBlock == null) {
      return false;
    } else {
      this.processed += 8;
      this.outputPos += 8;
      this.index = 0;
      return true;
    }
  }
}
