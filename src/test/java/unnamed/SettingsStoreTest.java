/*
 * Checks that the settings store reads back each typed value and saved list written to it, that
 * its session store keeps its records apart from it, and that unset or deleted keys read as zero,
 * false, null or an empty list.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

public class SettingsStoreTest {
    @Before
    public void setUp() {
        Emulator.install();
        SettingsStore.getInstance().flush();
        SettingsStore.session().flush();
    }

    @Test
    public void valuesWrittenByKeyAreReadBackAfterReopen() {
        SettingsStore store = SettingsStore.getInstance();
        assertTrue(store.putInt(65538, 3));
        assertTrue(store.putLong(262145, 1234567890123L));
        assertTrue(store.putBytes(65537, new byte[] {1, 2, 3}));
        assertTrue(store.putChars(524364, "token".toCharArray()));
        assertTrue(store.putBoolean(524362, true));
        Vector ids = new Vector();
        ids.addElement(new Integer(7));
        ids.addElement(new Integer(-2));
        assertTrue(store.putList(65543, ids));
        Vector clips = new Vector();
        clips.addElement("copied");
        Vector history = new Vector();
        history.addElement(new String[] {"Title", "http://a.example/"});
        assertTrue(store.saveList(clips, (byte) 3));
        assertTrue(store.saveList(history, (byte) 1));
        SettingsStore.session().putBytes(1, new byte[] {1});
        // A second write to 65538 replaces the first, so the read below expects 4, not 3.
        store.putInt(65538, 4);
        store.flush();
        SettingsStore.session().flush();

        assertEquals(4, store.getInt(65538));
        assertEquals(1234567890123L, store.getLong(262145));
        assertArrayEquals(new byte[] {1, 2, 3}, store.getBytes(65537));
        assertEquals("token", new String(store.readChars(524364)));
        assertTrue(store.getBoolean(524362));
        // Reads back a list equal to the Integers 7 and -2 written under 65543.
        assertEquals(ids, store.readList(65543, 2));
        assertEquals(clips, store.loadList((byte) 3));
        // List type 1 holds String arrays, here one title and address pair.
        assertArrayEquals(new String[] {"Title", "http://a.example/"}, (String[]) store.loadList((byte) 1).elementAt(0));
        assertArrayEquals(new byte[] {1}, SettingsStore.session().getBytes(1));
        // Key 1 was written only to the session store, so the main store has no bytes under it.
        assertNull(store.getBytes(1));
    }

    @Test
    public void unsetKeysReadAsEmpty() {
        SettingsStore store = SettingsStore.getInstance();
        store.putInt(65541, 9);
        // A delete followed by a flush leaves no record, and each getter below returns its empty
        // value.
        store.delete(65541);
        store.flush();
        assertFalse(store.hasRecord(65541));
        assertEquals(0, store.getInt(65541));
        assertFalse(store.getBoolean(131073));
        assertNull(store.readChars(524365));
        // A list type never saved loads as an empty Vector, not null.
        assertEquals(0, store.loadList((byte) 5).size());
    }
}
