/*
 * A growable array that holds either raw bytes or object references, never both. The type code
 * fixed at construction (1 for bytes, 8 for objects) decides which backing array exists, and each
 * typed method throws IllegalArgumentException when called on the other kind. Appends and inserts
 * call ensureCapacity first, which reallocates and copies the live prefix when more room is
 * needed; removals shift later items left. size counts live items, while growth and trimToSize
 * keep capacity equal to the backing array's length.
 */
package unnamed;

public final class DataBuffer {

    private static int defaultCapacity = 16;
    private byte dataType = 8;
    /**
     * Zero, the constructor's value, means grow by half plus one; a positive value set through
     * setGrowStep grows by that fixed amount instead.
     */
    private int growStep;
    private int capacity;
    private int size;
    private byte[] byteData;
    private Object[] objectData;

    public DataBuffer() {
        this((byte) 8, defaultCapacity);
    }

    public DataBuffer(byte type) {
        this(type, defaultCapacity);
    }

    // Type 1 stores bytes; any other type stores objects.
    public DataBuffer(byte type, int initialCapacity) {
        // A negative capacity falls back to 16; zero is kept, and the first add then grows it to
        // 1.
        if (initialCapacity < 0) {
            initialCapacity = defaultCapacity;
        }

        this.dataType = type;
        this.size = 0;
        this.growStep = 0;
        this.capacity = initialCapacity;
        // Any code other than 1 is normalised to 8, so dataType is only ever 1 or 8 after
        // construction.
        switch (type) {
            case 1:
                this.byteData = new byte[initialCapacity];
                break;
            case 8:
            default:
                this.dataType = 8;
                this.objectData = new Object[initialCapacity];
        }

    }

    public final void addObject(Object value) {
        if (this.dataType != 8) {
            throw new IllegalArgumentException("Illegal data type!");
        } else {
            this.ensureCapacity(this.size + 1);
            this.objectData[this.size++] = value;
        }
    }

    public final void addByte(byte value) {
        if (this.dataType != 1) {
            throw new IllegalArgumentException("Illegal data type!");
        } else {
            this.ensureCapacity(this.size + 1);
            this.byteData[this.size++] = value;
        }
    }

    public final void addBytes(byte[] source, int offset, int length) {
        if (this.dataType != 1) {
            throw new IllegalArgumentException("Illegal data type!");
        } else {
            // Bad arguments are ignored without error: a null or empty source, an offset outside
            // it, a non-positive length or one running past the end leave the buffer unchanged.
            if (source != null && offset >= 0 && offset < source.length && length > 0 && length <= source.length - offset) {
                this.ensureCapacity(this.size + length);
                System.arraycopy(source, offset, this.byteData, this.size, length);
                this.size += length;
            }

        }
    }

    /**
     * Removes up to count bytes from the front and returns them, shifting the rest down; a count
     * above size is cut to size, e.g. size 5 and count 8 returns all 5 bytes and empties the
     * buffer.
     */
    public final byte[] takeFirstBytes(int offset, int count) {
        // Checking index 0 makes this throw IndexOutOfBoundsException when the buffer is empty.
        this.checkType(0, (byte) 1);
        if (count + 0 > this.size) {
            count = this.size;
        }

        byte[] result = new byte[count];
        if (count > 0) {
            System.arraycopy(this.byteData, 0, result, 0, count);
        }

        int remaining;
        if ((remaining = this.size - count) > 0) {
            System.arraycopy(this.byteData, count + 0, this.byteData, 0, remaining);
            this.size = remaining;
        } else {
            this.size = 0;
        }

        return result;
    }

    public final void insertObject(int index, Object value) {
        if (this.dataType != 8) {
            throw new IllegalArgumentException("Illegal data type!");
        } else {
            this.ensureCapacity(this.size + 1);
            // An index outside 0..size-1 appends, so insertObject(size, x) and insertObject(-1, x)
            // both add at the end; otherwise items from index on shift up one, e.g. inserting x at
            // 1 into [a, b, c] gives [a, x, b, c].
            if (index < this.size && index >= 0) {
                int moved;
                if ((moved = this.size - index) > 0) {
                    System.arraycopy(this.objectData, index, this.objectData, index + 1, moved);
                }

                this.objectData[index] = value;
                ++this.size;
            } else {
                this.objectData[this.size++] = value;
            }
        }
    }

    public final boolean setObject(int index, Object value) {
        if (this.dataType != 8) {
            throw new IllegalArgumentException("Illegal data type!");
        } else if (index < this.capacity && index >= 0) {
            this.objectData[index] = value;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks the type before the range 0..size-1, so a wrong-type call reports the type error even
     * when the index is also bad.
     */
    private void checkType(int index, byte type) {
        if (this.dataType != type) {
            throw new IllegalArgumentException("Illegal data type!");
        } else if (index >= this.size) {
            throw new IndexOutOfBoundsException(index + " >= " + this.size);
        } else if (index < 0) {
            throw new IndexOutOfBoundsException(index + "< 0");
        }
    }

    public final Object getObject(int index) {
        this.checkType(index, (byte) 8);
        return this.objectData[index];
    }

    public final byte getByte(int index) {
        this.checkType(index, (byte) 1);
        return this.byteData[index];
    }

    public final Object removeObject(int index) {
        this.checkType(index, (byte) 8);
        Object removed = this.objectData[index];
        int moved;
        if ((moved = this.size - index - 1) > 0) {
            System.arraycopy(this.objectData, index + 1, this.objectData, index, moved);
        }

        --this.size;
        // Clearing the vacated last slot drops the reference, so the array no longer holds the
        // removed object.
        this.objectData[this.size] = null;
        return removed;
    }

    public final byte removeByte(int index) {
        this.checkType(index, (byte) 1);
        byte removed = this.byteData[index];
        int moved;
        if ((moved = this.size - index - 1) > 0) {
            System.arraycopy(this.byteData, index + 1, this.byteData, index, moved);
        }

        --this.size;
        this.byteData[this.size] = 0;
        return removed;
    }

    public final int size() {
        return this.size;
    }

    /**
     * Unlike resetSize, this wipes every slot of the backing array, not just the live ones.
     */
    public final void clear() {
        int length;
        int i;
        if (this.objectData != null) {
            length = this.objectData.length;

            for (i = 0; i < length; ++i) {
                this.objectData[i] = null;
            }
        }

        if (this.byteData != null) {
            length = this.byteData.length;

            for (i = 0; i < length; ++i) {
                this.byteData[i] = 0;
            }
        }

        this.size = 0;
    }

    /**
     * With growStep 0, capacity 16 needing 17 becomes 16*3/2+1 = 25, while needing 40 jumps
     * straight to 40. Only the first size items are copied into the new array.
     */
    private void ensureCapacity(int required) {
        if (required > this.capacity) {
            int grown;
            if (this.growStep > 0) {
                grown = this.capacity + this.growStep;
            } else {
                grown = this.capacity * 3 / 2 + 1;
            }

            if (grown < required) {
                this.capacity = required;
            } else {
                this.capacity = grown;
            }

            switch (this.dataType) {
                case 1:
                    byte[] oldBytes = this.byteData;
                    this.byteData = null;
                    this.byteData = new byte[this.capacity];
                    System.arraycopy(oldBytes, 0, this.byteData, 0, this.size);
                    break;
                case 8:
                    Object[] oldObjects = this.objectData;
                    this.objectData = null;
                    this.objectData = new Object[this.capacity];
                    System.arraycopy(oldObjects, 0, this.objectData, 0, this.size);
            }

        }
    }

    /**
     * Copies just the live items into a new array of length size; a byte buffer gets null here, as
     * an object buffer does from toByteArray.
     */
    public final Object[] toObjectArray() {
        if (this.dataType != 8) {
            return null;
        } else {
            Object[] result = new Object[this.size];
            System.arraycopy(this.objectData, 0, result, 0, this.size);
            return result;
        }
    }

    public final byte[] toByteArray() {
        if (this.dataType != 1) {
            return null;
        } else {
            int length;
            byte[] result = new byte[length = this.size];
            System.arraycopy(this.byteData, 0, result, 0, this.size);
            return result;
        }
    }

    /**
     * Shrinks the backing array to exactly size items; an empty buffer keeps its array unchanged.
     */
    public final void trimToSize() {
        if (this.size > 0 && this.capacity > this.size) {
            this.capacity = this.size;
            byte[] trimmedBytes;
            switch (this.dataType) {
                case 1:
                    trimmedBytes = new byte[this.size];
                    System.arraycopy(this.byteData, 0, trimmedBytes, 0, this.size);
                    this.byteData = trimmedBytes;
                    break;
                default:
                    Object[] trimmedObjects = new Object[this.size];
                    System.arraycopy(this.objectData, 0, trimmedObjects, 0, this.size);
                    this.objectData = trimmedObjects;
            }

        }
    }

    /**
     * Only sets the count to zero; old contents stay in the array until later adds overwrite them.
     */
    public final void resetSize() {
        this.size = 0;
    }

    public final void setGrowStep(int step) {
        this.growStep = step;
    }

    /**
     * Compares by reference (==), not equals, across the whole backing array; a null value or a
     * byte buffer gives -1.
     */
    public final int indexOf(Object value) {
        if (this.objectData != null && value != null) {
            for (int i = 0; i < this.objectData.length; ++i) {
                if (this.objectData[i] == value) {
                    return i;
                }
            }

            return -1;
        } else {
            return -1;
        }
    }
}
