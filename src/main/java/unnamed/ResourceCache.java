package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * An in-memory cache of downloaded resources (CacheEntry, by key or address) and media items (by
 * their key). Entries not marked persistent are dropped first, oldest first, once more than
 * MAX_ENTRIES are held.
 */
public final class ResourceCache {

    private static final int MAX_ENTRIES = 64;

    private final Hashtable entries = new Hashtable();
    private final Vector order = new Vector();
    private final Vector persistent = new Vector();
    private final Hashtable items = new Hashtable();

    /**
     * Stores an image under its address; the page key is kept as a second name for it.
     */
    public final void saveImage(String pageKey, String url, short kind, byte[] data, boolean persist) {
        // The alias goes into entries but not into order, so it does not count toward MAX_ENTRIES
        // and outlives the eviction of the url.
        CacheEntry entry = put(url, kind, data, persist);
        if (pageKey != null) {
            this.entries.put(pageKey, entry);
        }
    }

    /**
     * Stores an image of a page under the page's address and under its key, the name the page
     * looks it up by (a home page picture by its number, BrowserMenu.storeHomepageImages).
     */
    public final void store(String url, String key, short kind, byte[] data, boolean persist) {
        saveImage(key, url, kind, data, persist);
    }

    private synchronized CacheEntry put(String key, short kind, byte[] data, boolean persist) {
        CacheEntry entry = new CacheEntry();
        entry.data = data;
        // data and payload are the same array.
        entry.payload = data;
        // Narrowed to a byte: 200 becomes -56.
        entry.kind = (byte) kind;
        // Storing a key again moves it to the newest end and clears its persistent mark unless
        // persist is given again.
        this.order.removeElement(key);
        this.persistent.removeElement(key);
        this.entries.put(key, entry);
        this.order.addElement(key);
        if (persist) {
            this.persistent.addElement(key);
        }
        // Evicts the oldest non-persistent key; if every key but the last is persistent, the scan
        // stops at the last, the entry just added.
        while (this.order.size() > MAX_ENTRIES) {
            int i = 0;
            while (i < this.order.size() - 1 && this.persistent.contains(this.order.elementAt(i))) {
                i++;
            }
            Object old = this.order.elementAt(i);
            this.order.removeElementAt(i);
            this.persistent.removeElement(old);
            this.entries.remove(old);
        }
        return entry;
    }

    public final boolean isValidKey(String key) {
        return key != null && (this.entries.containsKey(key) || this.items.containsKey(key));
    }

    /**
     * A page kept as an item (BrowserController.cacheResource: its data as artwork, its kind as
     * state) is found by its key too, with that data as the payload.
     */
    public final CacheEntry findEntry(String key) {
        // Hashtable rejects a null key, hence the check.
        if (key == null) {
            return null;
        }
        CacheEntry entry = (CacheEntry) this.entries.get(key);
        MediaItem item = (MediaItem) this.items.get(key);
        // A stored entry wins over an item; the one built from an item is new on each call and is
        // not stored.
        if (entry == null && item != null) {
            entry = new CacheEntry();
            entry.data = item.artwork;
            entry.payload = item.artwork;
            entry.kind = item.state;
        }
        return entry;
    }

    public final CacheEntry getEntry(String url) {
        return findEntry(url);
    }

    /**
     * The stored image of the address, or null when there is none or it is not an image.
     */
    public final Image getImage(String url) {
        CacheEntry entry = findEntry(url);
        if (entry == null || entry.data == null) {
            return null;
        }
        try {
            // Data that does not decode throws and is reported as null.
            return Image.createImage(entry.data, 0, entry.data.length);
        } catch (Exception e) {
            return null;
        }
    }

    public final MediaItem findItem(String key) {
        return (MediaItem) this.items.get(key);
    }

    /**
     * The item is found again by its key, which its constructor stores as the title.
     */
    public final void addItem(MediaItem item, boolean persist) {
        // persist is not used; items are never evicted, and an item with the same title replaces
        // the earlier one.
        this.items.put(item.title, item);
    }
}
