package unnamed;

import java.util.Hashtable;

/**
 * Holds the shared caches of the page machinery (wapCache keeps images and files by URL,
 * resourceCache keeps loaded pages by page key) and the state kept per window.
 */
public final class ServiceHub {

    private static ServiceHub instance;

    /** Size the page cache may reach. */
    public int limit;

    public PageLoader pageLoader;

    /**
     * Two separate caches, each evicting past its own 64 entries.
     */
    public ResourceCache wapCache = new ResourceCache();

    public ResourceCache resourceCache = new ResourceCache();

    /** 1 while the pages are in use, 2 after they were left or a new result arrived. */
    private int mode = 1;

    /** Window id of the current page. */
    private String currentPageId;

    /** Referer kept per window id. */
    private final Hashtable referers = new Hashtable();

    private ServiceHub() {
    }

    /**
     * Synchronized, so concurrent first calls still make only one instance.
     */
    public static synchronized ServiceHub getInstance() {
        if (instance == null) {
            instance = new ServiceHub();
        }
        return instance;
    }

    public final void setMode(int mode) {
        this.mode = mode;
    }

    public final void switchMode(int mode, boolean force) {
        // force has no effect; this does what setMode does.
        this.mode = mode;
    }

    public final void setPageId(String pageId) {
        this.currentPageId = pageId;
    }

    /** Forgets what is kept for a closed window. */
    public final void remove(String windowId) {
        if (windowId != null) {
            // A null id is skipped because Hashtable rejects null keys.
            referers.remove(windowId);
        }
    }

    /** Stores a Set-Cookie value for the host of the url. */
    public final void putCookie(String url, String value) {
        // Always stored under the header name "Set-Cookie".
        WorkerThread.storeCookie(url, "Set-Cookie", value);
    }

    public final void setReferer(String windowId, String referer) {
        // Null id or referer is skipped; Hashtable rejects null keys and values.
        if (windowId != null && referer != null) {
            referers.put(windowId, referer);
        }
    }

    /** Called when memory ran out; gc asks for a collection at once. */
    public final void freeMemory(int level, boolean gc) {
        if (gc) {
            // level is not used; only gc changes anything.
            System.gc();
        }
    }
}
