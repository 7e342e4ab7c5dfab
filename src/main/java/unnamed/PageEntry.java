package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * One page load. windowId names the page slot the load belongs to and key is the token of this
 * load; url is the requested address and baseUrl the one the data finally came from. block
 * collects the data as it arrives and holds what FormParser made of it; resources are the
 * requests still bound to the page. A page not completed before expireTime is dropped.
 */
public final class PageEntry {
    public String windowId;
    // a fresh token unless the loader gives one
    public String key = ByteUtil.generateToken(16, true);
    public String url;
    public String baseUrl;
    public String title;
    public String nextUrl;
    public String charset;
    public DataBlock block;
    public byte kind = -1;
    public BrokerSecurityResponse handler;
    public Vector events = new Vector(1);
    public int imageCount;
    public int timerValue;
    public Hashtable resources = new Hashtable();
    public long expireTime = System.currentTimeMillis() + AppConfig.sessionTimeout;
    public boolean complete;
    public boolean closed;
    public boolean aborted;
    public boolean background;
    public boolean navigatedBack;
    public boolean saveReferer;
    public boolean locked;
    public boolean notifyOnTimeout = true;
    public boolean cacheable;
    public boolean keepAlive;
    public boolean isNew;
    // state of the home page rearrangement in PageLoader.parseHomepage
    public boolean expectingHot;
    public LayoutNode currentItem;
    public LayoutNode hotItem;
    public int hotShift;
    private boolean finished;

    /**
     * The key under which a page's data is cached: window, address and, for a posted page, a hash
     * of the body.
     */
    public static String cacheKey(String windowId, String url, byte[] body) {
        // Example: window "3", url "a", body {1, 2} gives hash 31*1+2 = 33 and key "3|a|33"; an
        // empty body gives "3|a|0", a null body just "3|a".
        StringBuffer key = new StringBuffer().append(windowId).append('|').append(url);
        if (body != null) {
            int hash = 0;
            for (int i = 0; i < body.length; i++) {
                // Bytes are signed and the int wraps on overflow, so different bodies can share a
                // key.
                hash = 31 * hash + body[i];
            }
            key.append('|').append(hash);
        }
        return key.toString();
    }

    /**
     * The page's title, once the parser finds it, goes to the page's tab as event 513; the start
     * page's tab (window "1") keeps the name the browser gives it in the user's language.
     */
    public final void setTitle(String title) {
        // The title is stored even for window "1", so getData still reports it there.
        this.title = title;
        if ("1".equals(this.windowId)) {
            return;
        }
        Vector args = new Vector(1);
        args.addElement(title);
        PageCacheManager.getInstance().dispatcher.postBatch(513, this.windowId, this.key, args, 5);
    }

    /**
     * Records where the data finally came from (after redirects).
     */
    public final void setLocation(String location) {
        this.baseUrl = location;
    }

    /**
     * Each new request of the page keeps it alive for another session timeout.
     */
    public final void addRequest(HttpRequest request) {
        // The request itself is not kept; only the deadline moves.
        this.expireTime = System.currentTimeMillis() + AppConfig.sessionTimeout;
    }

    /**
     * All page data has arrived and been parsed; the page now waits only for its resources.
     */
    public final void onComplete() {
        this.complete = true;
        this.expireTime = System.currentTimeMillis() + AppConfig.sessionTimeout;
    }

    public final void setFinished(boolean finished) {
        this.finished = finished;
    }

    /**
     * Finished when marked so, or when the data is complete, no resource is still pending and the
     * pictures of a page from the network have come (a page made here, isNew, brings none).
     */
    public final boolean isFinished() {
        // The finished flag overrides everything else; imagesOfPage rescans the whole buffer on
        // every call.
        return this.finished || (this.complete && this.resources.isEmpty()
                && (this.isNew || this.imageCount >= imagesOfPage()));
    }

    /**
     * The pictures of a page come after its data in the same answer, one record per address; the
     * page stays open for them.
     */
    private int imagesOfPage() {
        // Pictures are counted by distinct address: kind-36 nodes with sources a, b and a count as
        // 2.
        Vector seen = new Vector();
        // With no block or no buffer the count is 0, so a completed page then waits for no
        // pictures.
        if (this.block != null && this.block.primaryBuffer != null) {
            for (int i = 0; i < this.block.primaryBuffer.size(); i++) {
                Object node = this.block.primaryBuffer.getObject(i);
                if (node instanceof LayoutNode && ((LayoutNode) node).kind == 36) {
                    String src = ((LayoutNode) node).getString((short) 148);
                    if (src != null && !seen.contains(src)) {
                        seen.addElement(src);
                    }
                }
            }
        }
        return seen.size();
    }

    public final void markTimedOut(boolean timedOut) {
        this.aborted = timedOut;
    }

    public final void release() {
        // After this, getData returns a null root and no data, and imagesOfPage counts 0.
        this.closed = true;
        this.resources.clear();
        this.block = null;
    }

    /**
     * The parsed document as the page panel takes it over.
     */
    public final EventPayload getData() {
        EventPayload payload = new EventPayload();
        payload.root = this.block;
        // Falls back to the requested address until setLocation has recorded where the data came
        // from.
        payload.finalUrl = this.baseUrl != null ? this.baseUrl : this.url;
        payload.title = this.title;
        // the page's name, which the menus take for a bookmark or a saved page
        payload.pageName = this.title;
        payload.encoding = this.charset;
        payload.mode = this.kind;
        // A snapshot taken at this call; it does not follow later changes.
        payload.finished = this.isFinished();
        payload.info = new TypedValue(this.kind, this.title);
        if (this.block != null) {
            // info.data is set only while the block is still held.
            payload.info.data = this.block.data;
        }
        return payload;
    }
}
