package unnamed;

import javax.microedition.rms.RecordEnumeration;

/**
 * The browsing session's stored data: cached entries and cookies.
 */
public final class SessionStore {
    private static final SessionStore instance = new SessionStore();

    /**
     * false while a screen other than the pages (the download manager) is in front.
     */
    public boolean active = true;

    public static SessionStore getInstance() {
        return instance;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Deletes the records of the cache store whose first byte is the type code.
     */
    public static void clearEntries(int type) {
        // Closes the shared handle so its record-id map is rebuilt on the next access and does not
        // name the records deleted here.
        SettingsStore.cache().flush();
        javax.microedition.rms.RecordStore rs = null;
        try {
            rs = javax.microedition.rms.RecordStore.openRecordStore("cache", true);
            // Keyed records start with byte 0, so type 0 would also delete every keyed record.
            RecordEnumeration e = rs.enumerateRecords(new ByteRecordFilter((byte) type), null, false);
            while (e.hasNextElement()) {
                // The enumeration is not kept updated, so deleting during the walk does not
                // disturb it.
                rs.deleteRecord(e.nextRecordId());
            }
            e.destroy();
        } catch (Exception e) {
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Forgets the cookies, those of this run and the stored ones.
     */
    public static void clearSession() {
        CookieStore.getInstance().release();
        // RMS refuses to delete a record store that is still open, so the handle is closed first.
        SettingsStore.cookies().flush();
        try {
            javax.microedition.rms.RecordStore.deleteRecordStore("cookies");
        } catch (Exception e) {
        }
    }
}
