/*
 * Persists small values and lists in named RMS record stores, with one shared SettingsStore per
 * store name handed out by named() and the accessors built on it. Keyed values pass through
 * getBytes and putBytes. These prefix each record with its 4-byte big-endian key and keep an
 * in-memory index from key to record id; the typed getters and putters only convert to and from
 * bytes around those two. Lists saved by type code take a separate path through findList, loadList
 * and saveList and never enter the key index. open() opens the store and its index on first
 * access, and flush() drops both, so the first call after a flush rebuilds the index from RMS.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;

/**
 * A keyed record store over one RMS record store. Each value is one record: a 4-byte key
 * (65538, 524362 ...) followed by the value's bytes. The keys stay below 2^24, so the first byte
 * of a keyed record is 0; a list saved by type code is one record whose first byte is that code
 * (found with ByteRecordFilter). Writes go straight to RMS; flush closes the record store, and the
 * next access opens it again.
 */
public final class SettingsStore {
    /**
     * Instances by store name; every accessor for a name returns the same object, so its open
     * handle and key index are shared by all callers.
     */
    private static final Hashtable stores = new Hashtable();

    private final String name;
    /**
     * Null until open() runs and again after flush(); recordIds is set and cleared together with
     * it.
     */
    private javax.microedition.rms.RecordStore records;
    /**
     * Key (Integer) to RMS record id (Integer), built when the record store is opened.
     */
    private Hashtable recordIds;

    private SettingsStore(String name) {
        this.name = name;
    }

    /**
     * Synchronized on the class so that two threads asking for a new name still get one instance;
     * the record store itself is not opened here.
     */
    private static synchronized SettingsStore named(String name) {
        SettingsStore store = (SettingsStore) stores.get(name);
        if (store == null) {
            store = new SettingsStore(name);
            stores.put(name, store);
        }
        return store;
    }

    /**
     * The settings store.
     */
    public static SettingsStore getInstance() {
        return named("settings");
    }

    public static SettingsStore session() {
        return named("session");
    }

    public static SettingsStore cache() {
        return named("cache");
    }

    public static SettingsStore history() {
        return named("history");
    }

    public static SettingsStore cookies() {
        return named("cookies");
    }

    public static SettingsStore bookmarks() {
        return named("bookmarks");
    }

    public static SettingsStore homepage() {
        return named("homepage");
    }

    public static SettingsStore stats() {
        return named("stats");
    }

    /**
     * Reads record "key" of the record store "name"; null when it is missing.
     */
    public static byte[] read(String name, int key) {
        // Static shortcut through the shared instance, so it sees the same open handle and index
        // as calls made on that instance.
        return named(name).getBytes(key);
    }

    public static boolean write(byte[] data, String name, int key) {
        return named(name).putBytes(key, data);
    }

    /**
     * Opens the store on first use and scans every record once. A record of at least 4 bytes whose
     * first byte is 0 is indexed under the big-endian int in its first 4 bytes, so key 65538
     * (bytes 00 01 00 02) maps to that record's id. Records with a nonzero first byte, the
     * type-coded lists, are left out. Keys must stay below 2^24, and list type codes must be
     * nonzero, for values to be found again after a reopen.
     */
    private javax.microedition.rms.RecordStore open() throws Exception {
        if (this.records == null) {
            javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore(this.name, true);
            Hashtable ids = new Hashtable();
            RecordEnumeration e = rs.enumerateRecords(null, null, false);
            while (e.hasNextElement()) {
                int id = e.nextRecordId();
                byte[] data = rs.getRecord(id);
                if (data != null && data.length >= 4 && data[0] == 0) {
                    ids.put(new Integer(readInt(data, 0)), new Integer(id));
                }
            }
            // The handle and index are assigned only after the scan completes, so an exception
            // during it leaves records null and the next call scans again.
            e.destroy();
            this.recordIds = ids;
            this.records = rs;
        }
        return this.records;
    }

    /**
     * Big-endian; bytes 00 08 00 4A read as 524362. Masking each byte with 0xff stops bytes above
     * 127 from sign-extending.
     */
    private static int readInt(byte[] data, int offset) {
        return ((data[offset] & 0xff) << 24) | ((data[offset + 1] & 0xff) << 16)
                | ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff);
    }

    /**
     * Returns the bytes stored under the key, or null when there are none.
     */
    public synchronized byte[] getBytes(int key) {
        try {
            javax.microedition.rms.RecordStore rs = open();
            // A key that was never written or was deleted has no index entry and yields null
            // without reading any record.
            Integer id = (Integer) this.recordIds.get(new Integer(key));
            if (id == null) {
                return null;
            }
            byte[] record = rs.getRecord(id.intValue());
            // Strips the 4-byte key prefix; a value stored as null comes back as an empty array,
            // not null.
            byte[] data = new byte[record.length - 4];
            System.arraycopy(record, 4, data, 0, data.length);
            return data;
        } catch (Exception e) {
            // Any RMS failure is reported as null, the same as an unset key.
            return null;
        }
    }

    /**
     * Stores the bytes under the key; false when the record store refuses them (full, say).
     */
    public synchronized boolean putBytes(int key, byte[] data) {
        try {
            javax.microedition.rms.RecordStore rs = open();
            // A null value is stored as the bare 4-byte key, so the key then counts as set for
            // hasRecord.
            byte[] record = new byte[4 + (data == null ? 0 : data.length)];
            // Writes the key big-endian into the first four bytes, the layout that open() reads
            // back.
            record[0] = (byte) (key >>> 24);
            record[1] = (byte) (key >>> 16);
            record[2] = (byte) (key >>> 8);
            record[3] = (byte) key;
            if (data != null) {
                System.arraycopy(data, 0, record, 4, data.length);
            }
            Integer id = (Integer) this.recordIds.get(new Integer(key));
            // An existing key is overwritten in place, so its record id and index entry stay the
            // same; a new key gets a new record whose id is indexed.
            if (id != null) {
                rs.setRecord(id.intValue(), record, 0, record.length);
            } else {
                this.recordIds.put(new Integer(key), new Integer(rs.addRecord(record, 0, record.length)));
            }
            return true;
        } catch (Exception e) {
            // When RMS refuses the write, for example because the store is full, the index stays
            // as it was before the call.
            return false;
        }
    }

    public synchronized boolean hasRecord(int key) {
        try {
            // Opened first so that the index exists even when no other call has run yet.
            open();
            return this.recordIds.containsKey(new Integer(key));
        } catch (Exception e) {
            return false;
        }
    }

    public synchronized void delete(int key) {
        try {
            javax.microedition.rms.RecordStore rs = open();
            // Removed from the index before the RMS delete; an unknown key does nothing.
            Integer id = (Integer) this.recordIds.remove(new Integer(key));
            if (id != null) {
                rs.deleteRecord(id.intValue());
            }
        } catch (Exception e) {
        }
    }

    /**
     * 0 when the key is unset.
     */
    public int getInt(int key) {
        // A value shorter than 4 bytes reads as 0, so an unset key and a stored 0 look alike;
        // hasRecord tells them apart.
        byte[] data = getBytes(key);
        if (data == null || data.length < 4) {
            return 0;
        }
        return readInt(data, 0);
    }

    public boolean putInt(int key, int value) {
        return putBytes(key, new byte[] {(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value});
    }

    /**
     * 0 when the key is unset.
     */
    public long getLong(int key) {
        byte[] data = getBytes(key);
        if (data == null || data.length < 8) {
            return 0L;
        }
        // The low word is masked to 32 bits before the OR; without the mask a low word such as
        // 0xFFFFFFFF would sign-extend and set every high bit.
        return ((long) readInt(data, 0) << 32) | (readInt(data, 4) & 0xffffffffL);
    }

    public boolean putLong(int key, long value) {
        byte[] data = new byte[8];
        // Fills from the last byte backwards with unsigned shifts, giving big-endian order: 1L
        // becomes seven 0 bytes followed by 01.
        for (int i = 7; i >= 0; i--) {
            data[i] = (byte) value;
            value >>>= 8;
        }
        return putBytes(key, data);
    }

    /**
     * false when the key is unset.
     */
    public boolean getBoolean(int key) {
        byte[] data = getBytes(key);
        // Only the first byte counts: any nonzero byte reads as true, and an empty value reads as
        // false.
        return data != null && data.length > 0 && data[0] != 0;
    }

    public boolean putBoolean(int key, boolean value) {
        return putBytes(key, new byte[] {(byte) (value ? 1 : 0)});
    }

    /**
     * null when the key is unset.
     */
    public char[] readChars(int key) {
        byte[] data = getBytes(key);
        if (data == null) {
            return null;
        }
        // Two bytes per char, high byte first, matching putChars; an odd trailing byte is ignored.
        char[] chars = new char[data.length / 2];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (((data[i << 1] & 0xff) << 8) | (data[(i << 1) + 1] & 0xff));
        }
        return chars;
    }

    public boolean putChars(int key, char[] chars) {
        // chars must be non-null; each char is split into its high byte and then its low byte.
        byte[] data = new byte[chars.length << 1];
        for (int i = 0; i < chars.length; i++) {
            data[i << 1] = (byte) (chars[i] >>> 8);
            data[(i << 1) + 1] = (byte) chars[i];
        }
        return putBytes(key, data);
    }

    /**
     * Reads a list saved with putList; type 2 reads Integer elements, any other type Strings.
     * null when the key is unset.
     */
    public Vector readList(int key, int type) {
        // The caller's type decides how every element is read. A list must therefore hold only
        // Integers (read with type 2) or only non-Integers to come back intact.
        byte[] data = getBytes(key);
        if (data == null) {
            return null;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            int count = in.readInt();
            Vector list = new Vector(count);
            for (int i = 0; i < count; i++) {
                if (type == 2) {
                    list.addElement(new Integer(in.readInt()));
                } else {
                    list.addElement(in.readUTF());
                }
            }
            return list;
        } catch (Exception e) {
            // A truncated or mismatched record makes a read throw, and the whole result is then
            // null rather than a partial list.
            return null;
        }
    }

    /**
     * Integer elements are stored as ints, any other element as its string.
     */
    public boolean putList(int key, Vector list) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The element count goes first, as readList expects; non-Integer elements are written
            // through toString, so they come back as Strings.
            out.writeInt(list.size());
            for (int i = 0; i < list.size(); i++) {
                Object item = list.elementAt(i);
                if (item instanceof Integer) {
                    out.writeInt(((Integer) item).intValue());
                } else {
                    out.writeUTF(item.toString());
                }
            }
            return putBytes(key, bytes.toByteArray());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns the id of the first record that matches the type code, or -1; the enumeration is
     * destroyed even when the lookup throws.
     */
    private int findList(javax.microedition.rms.RecordStore rs, byte type) throws Exception {
        RecordEnumeration e = rs.enumerateRecords(new ByteRecordFilter(type), null, false);
        try {
            return e.hasNextElement() ? e.nextRecordId() : -1;
        } finally {
            e.destroy();
        }
    }

    /**
     * Loads the list saved under the type code; its elements are Strings and String arrays. An
     * empty list when none is saved.
     */
    public synchronized Vector loadList(byte type) {
        Vector list = new Vector();
        try {
            javax.microedition.rms.RecordStore rs = open();
            int id = findList(rs, type);
            if (id < 0) {
                return list;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(id)));
            // Skips the type byte that findList already matched.
            in.readByte();
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                // A signed length byte: a negative value marks a single String, and 0 or more
                // gives the size of the String array that follows.
                int length = in.readByte();
                if (length < 0) {
                    list.addElement(in.readUTF());
                } else {
                    String[] item = new String[length];
                    for (int j = 0; j < length; j++) {
                        item[j] = in.readUTF();
                    }
                    list.addElement(item);
                }
            }
        } catch (Exception e) {
        }
        // On a read error, the elements decoded before it are still returned.
        return list;
    }

    public synchronized boolean saveList(Vector list, byte type) {
        try {
            javax.microedition.rms.RecordStore rs = open();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The type byte goes first, so findList finds this record and open() keeps it out of
            // the key index.
            out.writeByte(type);
            out.writeInt(list.size());
            for (int i = 0; i < list.size(); i++) {
                Object item = list.elementAt(i);
                if (item instanceof String[]) {
                    String[] strings = (String[]) item;
                    // The array length is written as one signed byte, so only arrays of up to 127
                    // entries read back as arrays; null entries are stored as empty strings.
                    out.writeByte(strings.length);
                    for (int j = 0; j < strings.length; j++) {
                        out.writeUTF(strings[j] == null ? "" : strings[j]);
                    }
                } else {
                    out.writeByte(-1);
                    // Any other item is stored as its String.valueOf text under the -1 marker.
                    out.writeUTF(String.valueOf(item));
                }
            }
            byte[] record = bytes.toByteArray();
            // One record per type code: an existing record is replaced, otherwise a new record is
            // added.
            int id = findList(rs, type);
            if (id < 0) {
                rs.addRecord(record, 0, record.length);
            } else {
                rs.setRecord(id, record, 0, record.length);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Bytes the record store can still take.
     */
    public synchronized int getFreeMemory() {
        try {
            // Opens the store if needed; returns 0 when it cannot be opened.
            return open().getSizeAvailable();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Closes the record store; every value is already written.
     */
    public synchronized void flush() {
        // Dropping the handle and the index together makes the next access reopen the store and
        // rebuild the index from RMS. SessionStore.clearEntries relies on this when it flushes the
        // cache store before deleting its records directly.
        if (this.records != null) {
            try {
                this.records.closeRecordStore();
            } catch (Exception e) {
            }
            this.records = null;
            this.recordIds = null;
        }
    }
}
