package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A browser tab. It keeps a committed document (currentDoc) and a pending one (pendingDoc) that is
 * swapped in on paint, together with its own back/forward history. It also serves as the loader's
 * callback for the events of its pageId.
 */
public final class BrowserPage implements Callback, HttpListener, PageCallback {

    // Key under which the loader tracks this page
    public String pageId;
    // Current document rendered in the browser viewport
    public FormPanel currentDoc;
    // Pending document being loaded (not yet committed to display)
    private FormPanel pendingDoc;
    Vector visitedUrls;
    // History entry associated with the current document
    private HistoryEntry currentEntry;
    // Browser context that owns this page
    public ViewController host;
    // Input state: 101 browsing, 102 select list open, 103 inline text editing
    public int state;
    // Viewport width (pixels)
    public int width;
    // Viewport height (pixels)
    private int height;
    public boolean marked;
    // Top inset for the viewport
    private int topInset;
    private boolean redirecting;
    // Global page id counter
    private static int pageIdCounter;
    private boolean suppressed;
    private static TaskScheduler taskQueue;
    public boolean reading;
    // Set while the current entry is being reloaded
    private boolean reloading;
    // Bounding rect for the right-side scrollbar (vertical)
    private final Rect rightScrollBar;
    // Bounding rect for the bottom scrollbar (horizontal)
    private final Rect bottomScrollBar;
    // Set while a page from the history is being restored
    private boolean jsPending;
    // Browser navigation history (list of HistoryEntry)
    public Vector history;
    // Current index in the history (points to current page)
    private int historyIndex;
    private final Object requestLock;
    private HttpRequest pendingHttpRequest;
    private int scrollTimerId;
    private HttpRequest pendingMultipartUpload;
    // History entries being loaded, keyed by the loader's request key
    private Hashtable entryRegistry;
    private boolean scrollBarsVisible;
    // Time the scroll bars were shown; -1 when hidden
    private long scrollDragTimestamp;
    // 0 = new page, 1 = back, 2 = forward
    private byte navigationDirection;
    public boolean firstLoad;
    public boolean canShow;
    // Singleton page loader that sends HTTP requests
    private final PageLoader loader;
    public static BrowserMenu browserMenu;
    // Maximum length allowed for the currently focused text input
    private int maxInputLength;
    private boolean touchHit;
    public boolean dragged;
    // Set when a press-down touch event is active
    private boolean touchActive;
    private int touchStartX;
    private int touchStartY;
    // Set while a selection handle is being dragged
    private boolean selectingText;
    // 1 = pressed, 2 = vertical drag, 3 = horizontal drag
    private int touchPhase;
    private static Object memoryCache;

    static {
        new Object();
        pageIdCounter = 0;
        browserMenu = null;
        memoryCache = new Object();
    }

    protected BrowserPage(final ViewController host) {
        // Ids cycle through 1..255, so after 255 pages an id is reused. Page "1" gets special
        // handling in commitPending.
        this.pageId = new StringBuffer().append(nextId()).append("").toString();
        this.currentDoc = new FormPanel(this.pageId);
        this.pendingDoc = new FormPanel(this.pageId);
        this.visitedUrls = new Vector();
        this.state = 101;
        this.marked = false;
        this.reading = false;
        this.rightScrollBar = new Rect();
        this.bottomScrollBar = new Rect();
        // The history starts empty with the index at -1. Every navigation method keeps
        // historyIndex within -1..size-1.
        this.history = new Vector(5, 2);
        this.historyIndex = -1;
        this.requestLock = new Object();
        this.pendingHttpRequest = null;
        this.scrollTimerId = -1;
        this.pendingMultipartUpload = null;
        this.scrollDragTimestamp = -1L;
        this.firstLoad = false;
        this.canShow = true;
        this.loader = PageLoader.getInstance();
        this.touchHit = false;
        this.dragged = false;
        this.touchActive = false;
        this.touchStartX = -1;
        this.touchStartY = -1;
        this.touchPhase = 0;

        this.host = host;
        final PageCacheManager manager = PageCacheManager.getInstance();
        // Registers the page under pageId. destroy() unregisters it again.
        manager.stats.addListener(this.pageId, this);
        this.reading = false;
    }

    /**
     * Synchronized because pages may be created from several threads. The counter wraps at 256, so
     * the sequence 255 -> 0 -> 1 can return 0.
     */
    private static synchronized int nextId() {
        pageIdCounter++;
        pageIdCounter %= 256;
        return pageIdCounter;
    }

    /**
     * Commits the pending document to the active page display.
     * Called from paint() so the swap happens on the UI thread.
     */
    private void commitPending() {
        boolean shouldCommit = true;
        // Commit only when a distinct pending document has a parsed document. Otherwise a blank
        // page would replace the one on screen.
        if (this.currentDoc == this.pendingDoc || this.pendingDoc == null || this.pendingDoc.page == null) {
            shouldCommit = false;
        }
        if (!shouldCommit) {
            return;
        }

        // On a reload the previous entry is not overwritten, because the page being replaced is
        // the same entry.
        if (!this.reloading) {
            final HistoryEntry back = this.getPreviousEntry();
            if (back != null) {
                if (this.currentDoc != null) {
                    // Saves the outgoing page's scroll and form state into the entry before it.
                    // That entry is the one that was current before the history was pushed.
                    back.saveState(this.currentDoc);
                }
            }
        }

        // Shares a lock with onTimer, which can also swap currentDoc and edit its elements.
        synchronized (memoryCache) {
            // Page "1" resets the hotword counters and schedules the hotword merge timer each time
            // it commits a new document.
            if (this.pageId.equalsIgnoreCase("1") && this.currentDoc != this.pendingDoc) {
                PageLoader.hotOffset = 0;
                BrowserConfig.hotwordCount = 0;
                this.scheduleReload(BrowserConfig.hotwordDelay);
            }
            this.currentDoc = this.pendingDoc;
            // The new document takes the current viewport size before the host is notified.
            this.applyViewport();
            this.host.hideLoading();
        }
    }

    /**
     * Joins the text attribute of every part of a node. A node without parts returns its own
     * attribute, which may be null.
     */
    private static String textOf(final LayoutNode node) {
        if (node.children == null) {
            return node.getString((short) 155);
        }
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < node.children.length; ++i) {
            sb.append(node.children[i].getString((short) 155));
        }
        return sb.toString();
    }

    /**
     * Paints the page: background, pending commit, document and,
     * while visible, the scroll bars.
     */
    public final void paint(final Graphics g) {
        try {
            // Paint order matters here: background first, then the pending swap, then the
            // document, so that a freshly committed page is drawn in the same frame.
            g.setColor(Router.getTheme().getPrimaryColor());

            g.fillRect(0, 0, this.width, this.height);
            this.commitPending();
            // A page marked dirty (skin, edited field, tab shown) is drawn anew, not from the kept image.
            if (this.currentDoc != null && this.currentDoc.getDirty()) {
                this.currentDoc.setDirty(false);
                flushDisplay();
            }
            Router.renderer().paint(g, this.currentDoc, this);

            // The scroll bars and the overlay are drawn only while they are visible after a
            // scroll.
            if (!this.scrollBarsVisible) return;

            final Graphics graphics = g;
            final BrowserPage browserPage = this;
            if (browserPage.currentDoc != null) {
                // Both bars are 4 px thick, one along the right edge and one along the bottom.
                // Their rects are kept so that pointer taps can be hit-tested against them.
                browserPage.rightScrollBar.setBounds(browserPage.currentDoc.viewWidth - 4, 0, 4, browserPage.currentDoc.viewHeight);
                browserPage.bottomScrollBar.setBounds(0, browserPage.height - 4, browserPage.currentDoc.viewWidth, 4);
                // scrollY is zero or negative while content is moved up, so the bar receives the
                // positive offset.
                Layout.drawScrollbar(-browserPage.currentDoc.scrollY, browserPage.currentDoc.contentOffset, browserPage.rightScrollBar.left + browserPage.rightScrollBar.width, browserPage.rightScrollBar.top, browserPage.rightScrollBar.height, graphics);
                Layout.drawHorizontalBar(-browserPage.currentDoc.scrollX, browserPage.currentDoc.margin, browserPage.bottomScrollBar.left, browserPage.bottomScrollBar.top + browserPage.bottomScrollBar.height, browserPage.bottomScrollBar.width, graphics);
            } else {
                // Zero-sized rects mean a tap can never hit a scroll bar when there is no
                // document.
                browserPage.rightScrollBar.setBounds(0, 0, 0, 0);
                browserPage.bottomScrollBar.setBounds(0, 0, 0, 0);
            }
            this.host.showHome();

            // Hide the scroll bars 500 ms after they were shown.
            final long now = System.currentTimeMillis();
            // The first paint after the bars become visible records the time. A later paint more
            // than 500 ms after that hides them. Hiding takes effect only if something repaints.
            if (this.scrollDragTimestamp != -1L) {
                if (now - this.scrollDragTimestamp > 500L) {
                    this.scrollDragTimestamp = -1L;
                    this.scrollBarsVisible = false;
                }
            } else {
                this.scrollDragTimestamp = now;
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Mark the page as dirty and request a redraw, if a document is loaded.
     */
    public final void markDirty() {
        // Does nothing until a document has been parsed, so callers can invoke it freely during a
        // load.
        if (this.currentDoc != null && this.currentDoc.page != null) {
            this.currentDoc.setDirty(true);
            this.requestRedraw();
        }
    }

    public static void flushDisplay() {
        Router.renderer().reset();
    }

    /**
     * Rebuilds a page from rawContent plus the state blob written by saveState(). Field order must
     * match saveState exactly: url, scrollX, scrollY, focus index (skipped), contentHeight, field
     * count, the fields, then font size.
     */
    public final void restoreState(final byte[] rawContent, final byte[] bytes) {
        String url = "";
        int scrollX = 0;
        int scrollY = 0;
        int contentHeight = 0;
        byte fontSize = BrowserConfig.defaultFontSize;
        final Hashtable formFields = new Hashtable();
        final ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        final DataInputStream dis = new DataInputStream(bais);
        // A truncated blob leaves the remaining values at their defaults. For example, if it stops
        // after scrollY, contentHeight stays 0 and the font size stays the configured default.
        try {
            url = dis.readUTF();
            scrollX = dis.readInt();
            scrollY = dis.readInt();
            dis.readInt();
            contentHeight = dis.readInt();
            final int count = dis.readInt();
            for (int i = 0; i < count; ++i) {
                final byte kind = dis.readByte();
                // Field record kinds are 3 = checked flag, 2 = text value, 0 = selected index.
                // Each record is keyed by node index. An unknown kind reads no payload, which
                // desynchronises the records that follow.
                if (kind == 3) {
                    formFields.put(new Integer(dis.readInt()), new Boolean(dis.readBoolean()));
                } else if (kind == 2) {
                    formFields.put(new Integer(dis.readInt()), dis.readUTF());
                } else if (kind == 0) {
                    formFields.put(new Integer(dis.readInt()), new Integer(dis.readInt()));
                }
            }
            fontSize = dis.readByte();
        } catch (Exception e) {
            // keep whatever could be read
        } finally {
            try {
                dis.close();
            } catch (Exception ex) {
            }
            try {
                bais.close();
            } catch (Exception ex2) {
            }
        }
        final HttpRequest request = new HttpRequest(url);
        final HistoryEntry entry = new HistoryEntry(request.url, request.body, request.getHeader("Referer"), request.method);
        // Pushes the restored URL as a new history entry and makes it current before loading, so
        // that load callbacks find the entry.
        this.pushHistory(entry);
        this.currentEntry = entry;
        // The form values are handed to the entry only long enough for restoreState to apply them
        // to the pending document. They are cleared right after.
        this.currentEntry.formValues = formFields;
        // Loads the saved bytes synchronously into pendingDoc if the loader delivers during this
        // call. The document check below depends on that.
        this.loader.loadWithCallback(this.pageId, url, rawContent, this);
        if (this.pendingDoc.page != null) {
            this.currentEntry.restoreState(this.pendingDoc);
        }
        this.currentEntry.formValues = null;
        this.pendingDoc.url = url;
        this.pendingDoc.scrollX = scrollX;
        this.pendingDoc.scrollY = scrollY;
        this.pendingDoc.fontSize = fontSize;
        this.pendingDoc.contentOffset = contentHeight;
        // Commits immediately instead of waiting for paint.
        this.commitPending();
    }

    public final void loadUrl(final String url) {
        this.loadDocument(url, false);
    }

    /**
     * Reload the current history entry, or the current URL when there is none.
     */
    public final void reload() {
        // Without a current document, reload does nothing.
        if (this.currentDoc != null) {
            synchronized (this.getSyncLock()) {
                if (this.currentEntry != null) {
                    this.reloading = true;
                    if (this.currentEntry.url != null && this.currentEntry.url.length() > 0) {
                        // The URL the entry resolved to becomes the URL to request again.
                        this.currentEntry.originalUrl = this.currentEntry.url;
                    }
                    this.createPending(this.currentEntry);
                    // Direction 0 means a failed reload is handled as a new page in
                    // commitNavigation/onDataText. The reloading flag keeps the entry itself from
                    // being removed.
                    this.navigationDirection = 0;
                    final HttpRequest dv = this.createRequest(this.currentEntry.originalUrl, 50);
                    this.loader.send(this.pageId, dv);
                } else {
                    this.loadDocument(this.currentDoc.url, false);
                }
            }
        }
    }

    /**
     * Applies the result of a focus move: at the top of the page it may hand
     * over to the host, otherwise it repaints the old and new focus.
     */
    private void handleClick(final int type, final boolean b, final LayoutNode al) {
        // Type 0 means the focus moved without scrolling. When the document sits at the very top
        // (cursor < 10, scrollY 0) and the move went upward (b), control is handed to the host,
        // for example to the address bar.
        if (type == 0 && this.currentDoc.cursorY < 10 && this.currentDoc.scrollY == 0) {
            if (b) {
                this.host.showLoading();
                Router.current().firstLoad = true;
            }
        } else if (type == 0) {
            Router.getTheme().setEnabled(true);
            // Repaints both the previous and the new focus rectangles so the old highlight gets
            // erased.
            if (type == 0 && al != this.currentDoc.currentItem) {
                if (al != null) this.drawElementRect(al);
                if (this.currentDoc.currentItem != null) this.drawElementRect(this.currentDoc.currentItem);
            }
            this.host.setBounds(0, 0, this.width, this.height);
        } else {
            // A non-zero type is a scroll distance in pixels that the renderer shifts by.
            Router.renderer().scrollBy(type);
            if (null != this.currentDoc.currentItem) this.drawElementRect(this.currentDoc.currentItem);
            this.scrollBarsVisible = true;
            this.requestRedraw();
        }
        return;
    }

    /**
     * Node coordinates are document-relative. Adding scrollY converts them to screen space. Each
     * line part of a wrapped node is repainted separately.
     */
    private void drawElementRect(final LayoutNode al) {
        if (al.children != null && al.children.length != 0) {
            for (int count = al.children.length, i = 0; i < count; ++i) {
                final LayoutNode al2 = al.children[i];
                this.host.setBounds(al2.left, al2.top + this.currentDoc.scrollY, al2.width, al2.height);
            }
        } else {
            this.host.setBounds(al.left, al.top + this.currentDoc.scrollY, al.width, al.height);
        }
    }

    public final int activateNext() {
        int ret = -1;
        if (this.currentDoc != null) {
            final LayoutNode oa = this.currentDoc.currentItem;
            ret = this.currentDoc.scrollDown();
            this.handleClick(ret, false, oa);
        }
        return ret;
    }

    public final void moveUp() {
        // The caret rectangle is taken before extendSelectionUp() moves the caret, so highlightRect
        // can repaint both the old and the new caret.
        this.highlightRect(this.currentDoc.getCharBounds(this.currentDoc.selEndItem, this.currentDoc.selEndSub, this.currentDoc.selEndChar), this.currentDoc.extendSelectionUp());
    }

    public final int select() {
        Router.getTheme().setEnabled(true);
        int ret = -1;
        if (this.currentDoc != null) {
            final LayoutNode oa = this.currentDoc.currentItem;
            ret = this.currentDoc.scrollUp();
            this.handleClick(ret, true, oa);
        }
        return ret;
    }

    public final void moveDown() {
        this.highlightRect(this.currentDoc.getCharBounds(this.currentDoc.selEndItem, this.currentDoc.selEndSub, this.currentDoc.selEndChar), this.currentDoc.extendSelectionDown());
    }

    public final int moveNextItem() {
        int ret = -1;
        if (this.currentDoc != null) {
            ret = this.currentDoc.scrollLeft();
            this.handleResult(ret, true);
        }
        return ret;
    }

    public final void moveRight() {
        this.highlightRect(this.currentDoc.getCharBounds(this.currentDoc.selEndItem, this.currentDoc.selEndSub, this.currentDoc.selEndChar), this.currentDoc.selectNext());
    }

    public final int moveForward() {
        int ret = -1;
        if (this.currentDoc != null) {
            ret = this.currentDoc.scrollRight();
            this.handleResult(ret, false);
        }
        return ret;
    }

    /**
     * -1 means the line move found nothing. For the upward case this hands control to the host,
     * the same as handleClick does at the top.
     */
    private void handleResult(final int scrollTo, final boolean isForward) {
        if (scrollTo == -1) {
            if (isForward) {
                this.host.showLoading();
                Router.current().firstLoad = true;
            }
        } else {
            Router.renderer().scrollByX(scrollTo);
            this.scrollBarsVisible = true;
            this.host.setBounds(0, 0, this.width, this.height);
        }
    }

    public final void scrollLeft() {
        this.highlightRect(this.currentDoc.getCharBounds(this.currentDoc.selEndItem, this.currentDoc.selEndSub, this.currentDoc.selEndChar), this.currentDoc.moveCursorBack());
    }

    public final int activate(final boolean autoNav) {
        // While a history page is still being restored, paging keys are ignored because the
        // document is not final yet.
        if (this.jsPending) {
            return -1;
        }
        if (this.currentDoc != null) {
            final LayoutNode oa = this.currentDoc.currentItem;
            int ret = this.currentDoc.pageUp(false);
            this.handleClick(ret, true, oa);
            return ret;
        }
        return -1;
    }

    public final int focusPrevious() {
        if (this.jsPending) {
            return -1;
        }
        if (this.currentDoc != null) {
            final LayoutNode oa = this.currentDoc.currentItem;
            int ret = this.currentDoc.pageDown();
            this.handleClick(ret, false, oa);
            return ret;
        }
        return -1;
    }

    /**
     * Scroll to top of the document.
     */
    public final void scrollToTop() {
        if (this.jsPending) {
            return;
        }
        if (this.currentDoc != null) {
            final LayoutNode oa = this.currentDoc.currentItem;
            this.handleClick(this.currentDoc.scrollToTop(), true, oa);
            this.currentDoc.focusAtCursor();
        }
    }

    /**
     * Scroll to bottom of the document.
     */
    public final void scrollToBottom() {
        if (this.jsPending) {
            return;
        }
        if (this.currentDoc != null) {
            final LayoutNode oa = this.currentDoc.currentItem;
            this.handleClick(this.currentDoc.scrollToBottom(), false, oa);
            this.currentDoc.focusAtCursor();
        }
    }

    /**
     * Abandon the page being loaded: restore the history position for the
     * navigation direction, drop the pending document and stop the loader.
     */
    public final void commitNavigation() {
        final String oldUrl = (this.currentEntry != null) ? this.currentEntry.originalUrl : null;
        // Applies only while a separate pending document exists. Once committed, the history
        // already matches the page shown.
        if (this.currentDoc != null && this.currentDoc != this.pendingDoc) {
            if (this.navigationDirection == 0) {
                if (!this.reloading && this.hasPrevious()) {
                    this.removeEntryFromHistory(this.currentEntry);
                }
            } else if (this.navigationDirection == 1) {
                this.historyIndex++;
            } else if (this.navigationDirection == 2) {
                this.historyIndex--;
            }
            this.pendingDoc = null;
            this.currentEntry = this.getCurrentEntry();
        }
        this.reloading = false;
        // Code 2 finishes any pending download watcher before the loader is stopped.
        this.handleTimerWait(2, false);
        // A pending skin upload is stopped by its own target URL, and in that case the page URL is
        // left running.
        if (this.pendingMultipartUpload != null) {
            this.loader.removeMatching(this.pageId, this.pendingMultipartUpload.url);
            this.pendingMultipartUpload = null;
            return;
        }
        this.loader.removeMatching(this.pageId, oldUrl);
    }

    /**
     * Stop loading the current history entry.
     */
    private void resetScrollState() {
        if (this.currentEntry != null) {
            this.loader.removeMatching(this.pageId, this.currentEntry.originalUrl);
        }
    }

    /**
     * Set the visible viewport size and recompute layout accordingly.
     */
    public final void setViewport(final int width, final int height, final int topOffset) {
        // Re-layouts and resizes the renderer only when something actually changed, because
        // setViewSize is costly on every call.
        if (this.width != width || this.height != height || this.topInset != topOffset) {
            this.width = width;
            this.height = height;
            this.topInset = topOffset;
            this.applyViewport();
            Router.renderer().resize(width, height);
            BrowserConfig.setScreenSize((short) width, (short) height);
        }
    }

    private void applyViewport() {
        if (this.currentDoc != null) {
            // The document's height excludes the top inset, for example 320 - 40 = 280 px.
            this.currentDoc.setViewSize(this.width, this.height - this.topInset);
        }
    }

    public final void showPage() {
        // The loader is activated before the page is routed in, so loads for this page are
        // delivered to it.
        this.loader.setCurrentUrl(this.pageId);
        Router.show(this);
        this.markDirty();
    }

    public final void resetScroll() {
        if (this.currentDoc != null) {
            this.currentDoc.normalImages.clear();
        }
    }

    public final boolean goBack() {
        // Starting a new history navigation stops any restore still in progress.
        if (this.jsPending) {
            this.resetScrollState();
        }
        final HistoryEntry back;
        if ((back = this.getPreviousEntry()) == null) {
            return false;
        }
        synchronized (this.getSyncLock()) {
            // openEntry runs before the index changes, so it saves the outgoing state into the
            // entry that is still current. A failed load reverts the index through
            // navigationDirection 1.
            this.openEntry(back);
            this.navigationDirection = 1;
            --this.historyIndex;
        }
        return true;
    }

    /**
     * Loads a history entry in one of three ways. Stored raw content is re-parsed locally. An
     * expired entry is re-fetched with a plain GET. Otherwise the loader is asked for it and the
     * returned request key is mapped to the entry so that errors can find it.
     */
    private void openEntry(final HistoryEntry cacheEntry) {
        if (this.currentEntry != null && this.currentDoc != null) {
            this.currentEntry.saveState(this.currentDoc);
            if (this.currentDoc.page != null) {
                this.currentEntry.saveForm(this.currentDoc.page);
            }
        }
        this.currentEntry = cacheEntry;
        this.createPending(cacheEntry);
        if (cacheEntry.content != null) {
            // jsPending blocks input until finishPending commits the restored document.
            this.jsPending = true;
            this.loader.fetchBuffer(this.pageId, cacheEntry.content, cacheEntry.fontSize);
            return;
        }
        if (cacheEntry.expired) {
            final HttpRequest dv = new HttpRequest(cacheEntry.url);
            // jsPending stays false here, so the response is applied as a fresh page instead of a
            // restore.
            this.loader.send(this.pageId, dv);
            return;
        }
        this.jsPending = true;
        final HistoryEntry ei = cacheEntry;
        final BrowserPage browserPage = this;
        if (ei != null) {
            final String s = browserPage.loader.queueFormPost(browserPage.pageId, ei.url, ei.referer, ei.method, ei.postData);
            if (browserPage.entryRegistry == null) {
                browserPage.entryRegistry = new Hashtable(1);
            }
            browserPage.entryRegistry.put(s, ei);
        }
    }

    public final boolean goForward() {
        if (this.jsPending) {
            this.resetScrollState();
        }
        // With no forward entry, the page's "next page" link is followed instead, but only when
        // the loader already holds it.
        final int forwardIdx = this.historyIndex + 1;
        final HistoryEntry forward = (forwardIdx < this.history.size()) ? ((HistoryEntry) this.history.elementAt(forwardIdx)) : null;
        if (forward == null) {
            if (this.loader.matchesHost(this.pageId, this.currentDoc.nextUrl)) {
                this.loadDocument(this.currentDoc.nextUrl, false);
                return true;
            }
            return false;
        } else {
            synchronized (this.getSyncLock()) {
                this.openEntry(forward);
                this.navigationDirection = 2;
                ++this.historyIndex;
            }
            return true;
        }
    }

    /**
     * Fully dispose of this page instance.
     * Releases the loader, clears history, deregisters from the manager.
     */
    public final void destroy() {
        // Releasing the loader before dropping history stops further callbacks for this pageId.
        // history is null afterward, so the page must not be used again.
        this.loader.removePage(this.pageId);
        if (this.history != null) {
            this.history.removeAllElements();
            this.history = null;
        }
        this.currentDoc.dispose();
        final PageCacheManager manager = PageCacheManager.getInstance();
        manager.stats.removeListener(this);
    }

    /**
     * Navigate to an #anchor within the current page.
     * Searches the nodes for a matching name/id.
     * Returns true if the anchor was found and scrolled to.
     */
    private boolean handleAnchor(final String url) {
        if (this.jsPending) {
            return false;
        }
        // Only the "#" alone or an empty string is rejected. The fragment text follows the "#".
        if (url == null || url.length() <= 1) {
            return false;
        }
        final String target = url.substring(1);
        final DataBuffer anchors = this.currentDoc.page.primaryBuffer;
        for (int i = 0; i < anchors.size(); ++i) {
            final LayoutNode node = (LayoutNode) anchors.getObject(i);
            final String name = node.getString((short) 114);
            final String id = node.getString((short) 127);
            // The name and id attributes both match. The first node in document order wins.
            if (target.equals(name) || target.equals(id)) {
                final int nextIndex = this.currentDoc.scrollToItem(i);
                Router.renderer().scrollBy(nextIndex);
                return true;
            }
        }
        // "top" and "bottom" are used only when no element carries those names.
        if (target.equals("top")) {
            this.scrollToTop();
            return true;
        }
        if (target.equals("bottom")) {
            this.scrollToBottom();
            return true;
        }
        return false;
    }

    /**
     * prepareRequest pushes the history entry and creates the pending document before the request
     * is sent. This order lets the loader's callbacks find both.
     */
    private void startRequest(final HttpRequest dv) {
        this.prepareRequest(dv);
        this.sendRequest(this.pageId, dv);
    }

    private void prepareRequest(final HttpRequest dv) {
        // A null request comes from createRequest refusing a skin install. Nothing is pushed.
        if (dv == null) {
            return;
        }
        if (this.pendingDoc != null && this.currentDoc.label != this.pendingDoc.label
                && !ByteUtil.equalBytes((byte[]) null, (byte[]) null)) {
            this.removeEntryFromHistory(this.currentEntry);
            this.currentEntry = this.getCurrentEntry();
        }
        // The outgoing page's scroll and form state is stored before a new entry is pushed above
        // it.
        if (this.currentEntry != null && this.currentDoc != null) {
            this.currentEntry.saveState(this.currentDoc);
            if (this.currentDoc.page != null) {
                this.currentEntry.saveForm(this.currentDoc.page);
            }
        }
        if (this.currentEntry != null) {
            final String upperUrl = dv.url.toUpperCase();
            // Requests whose URL carries the marker replace the current entry instead of stacking
            // on it. Checked case-insensitively.
            if (upperUrl.indexOf("MTT-Q-GUID") != -1 && this.history.size() > 0) {
                this.removeEntryFromHistory(this.currentEntry);
            }
        }
        final HistoryEntry entry = new HistoryEntry(dv.url, dv.body, dv.getHeader("Referer"), dv.method);
        this.pushHistory(entry);
        this.currentEntry = entry;
        synchronized (this.getSyncLock()) {
            this.createPending(this.currentEntry);
        }
    }

    /**
     * Resolves the URL against the current page and starts loading it,
     * or hands it to the host when the page is set to open links externally.
     */
    private void loadDocument(final String url, final boolean silent) {
        // A new navigation cancels pending download waits and any reload or skin upload state
        // first.
        this.handleTimerWait(2, false);
        this.reloading = false;
        this.pendingMultipartUpload = null;
        final String referer = FormPanel.refererOf(this.currentDoc);
        // With no referer (a first page), the base URL is the raw URL.
        if (referer == null) {
            this.currentDoc.label = url;
        }
        final String fullUrl = UrlUtil.resolve(url, referer);
        final HttpRequest dv = this.createRequest(fullUrl, 50);
        if (dv == null) return;

        // redirecting is set once by setNeedsRefresh and never cleared in this class. After that
        // every link goes to the host instead of loading in place.
        if (!this.redirecting) {
            if (silent) {
                dv.putHeader("Referer", referer);
            }
            this.markVisited();
            // Repeating the same skin upload request resends it without pushing another history
            // entry.
            if (dv.priority == 57 && dv.equals(this.pendingMultipartUpload)) {
                this.loader.send(this.pageId, dv);
                return;
            }
            this.startRequest(dv);
            return;
        }
        if (this.host.isAllowed(fullUrl)) {
            ByteUtil.record((byte) 2, (byte) 0, fullUrl);
            this.markVisited();
        }
    }

    /**
     * Reads the action type from the "KmttWap_Act" parameter of an own-host URL.
     * Returns -1 when the URL carries none.
     */
    private static int parseActionType(final String actionUrl) {
        try {
            if (BrowserConfig.isOwnHost(UrlUtil.getHost(actionUrl)) || actionUrl.indexOf("203.0.113.7/skin") > 0) {
                final String actType = ByteUtil.queryParam("KmttWap_Act", actionUrl);
                if (actType != null && actType.length() > 0) {
                    return Integer.parseInt(actType);
                }
            }
        } catch (Exception e) {
            // on any failure return -1
        }
        return -1;
    }

    /**
     * Build an HttpRequest from a resolved URL.
     * Bookmark and skin actions become POST requests; returns null
     * when a skin cannot be installed.
     */
    private HttpRequest createRequest(final String url, final int defaultAction) {
        HttpRequest dv = new HttpRequest(url);
        dv.priority = defaultAction;
        final int s = parseActionType(url);
        // Type 2 posts the exported bookmark tree and replaces the plain request.
        if (s == 2) {
            this.redirecting = false;
            final byte[] gz = BookmarkTree.export();
            dv = new HttpRequest(55, url, gz);
            dv.method = "POST";
            dv.putHeader("Content-Type", "application/multipart-formdata");
        } else if (s == 3) {
            dv.priority = 57;
            dv.method = "POST";
            dv.attempts = 5;
            dv.putHeader("Content-Type", "application/multipart-formdata");
            dv.handled = true;
        } else if (s == 5) {
            // A skin install needs free room. If there is none the user is alerted and null is
            // returned, so no request is sent.
            if (UiTheme.canAllocate(UiTheme.readIdParam(url))) {
                dv.priority = 57;
                dv.method = "POST";
                dv.attempts = 5;
                dv.putHeader("Content-Type", "application/multipart-formdata");
                dv.handled = true;
                this.pendingMultipartUpload = dv;
                final String idStr = ByteUtil.queryParam("id", url);
                if (idStr != null) {
                    try {
                        final int id = Integer.parseInt(idStr);
                        // An already installed skin id shows an info alert and returns null.
                        // pendingMultipartUpload keeps the request anyway.
                        if (UiTheme.isSlotAssigned(id)) {
                            dv = null;
                            this.host.setNumber(LanguageSettings.translate("qtj_skin_exist_alert"), BrowserMenu.alertTypeInfo);
                        }
                    } catch (Exception e) {
                        // ignore parse failure
                    }
                }
            } else {
                this.host.setNumber(LanguageSettings.translate("qtj_skin_full_alert"), BrowserMenu.alertTypeError);
                return null;
            }
        }
        return dv;
    }

    /**
     * Sends a request for this page with an optional Referer header.
     */
    public final void onMessage(final String cacheKey, final String requestUrl, final String referrer) {
        // Keys are compared by reference, so this only matches when the caller passes this page's
        // own pageId string.
        if (cacheKey == this.pageId) {
            this.pendingMultipartUpload = null;
            final HttpRequest dv = new HttpRequest(requestUrl);
            if (referrer != null) {
                dv.putHeader("Referer", referrer);
            }
            this.sendRequest(cacheKey, dv);
        }
    }

    /**
     * The state is mirrored into the document so the renderer can draw the select list or the
     * inline editor.
     */
    private void setState(final int state) {
        this.state = state;
        if (this.currentDoc != null) {
            this.currentDoc.lineLimit = state;
        }
    }

    /**
     * Central click/OK dispatcher for the focused element.
     * Element types:
     *   3, 49 = link or form button
     *   15    = checkbox / radio
     *   19    = plugin object
     *   21    = form control (submit / reset)
     *   22,23 = select list
     *   30    = text input
     *   36    = link or image link
     *   50    = collapsible section
     */
    public final void dispatchClick(final boolean autoNav) {
        final LayoutNode oa = this.currentDoc.currentItem;
        if (oa == null) {
            return;
        }
        // Attribute 200 holds the script node id. Integer.MIN_VALUE means the node has no script
        // handler.
        final int formIdx = oa.getInt((short) 200);
        switch (oa.kind) {
            case 50: {
                // Type 50 is a collapsible header. The node right after it tells whether the
                // section is hidden now, and toggling inverts that.
                final LayoutNode la = oa;
                final BrowserPage bp = this;
                final DataBuffer nodes = la.source.primaryBuffer;
                final int bi = nodes.indexOf(la);
                final int ei = bi + 1;
                final LayoutNode nextNode = (LayoutNode) nodes.getObject(ei);
                final boolean hidden = nextNode.hidden;
                bp.reflowAfterToggle(la, null, bp.currentDoc, hidden);
                this.markDirty();
                break;
            }
            case 3:
            /* fallthrough */
            case 49: {
                // A script handler takes precedence over the link or form behaviour.
                if (formIdx != Integer.MIN_VALUE) {
                    this.submitForm(formIdx, (byte) 183, autoNav);
                    return;
                }
                final int formType2 = oa.getInt((short) 12);
                // Link kind 2 is a plain href in attribute 110. Kind 93 is a form button bound
                // through attribute 201 to the form with that id.
                if (formType2 == 2) {
                    final String edc = oa.getString((short) 110);
                    if (edc != null) {
                        this.handleLink(edc, oa);
                    }
                    break;
                }
                final int formId;
                if (formType2 == 93 && (formId = oa.getInt((short) 201)) != Integer.MIN_VALUE) {
                    final int count = this.currentDoc.page.forms.size();
                    for (int i = 0; i < count; ++i) {
                        final MultipartForm form = (MultipartForm) this.currentDoc.page.forms.getObject(i);
                        if (formId == form.id) {
                            this.performFormAction(form, autoNav);
                            return;
                        }
                    }
                }
                return;
            }
            case 15:
                if (oa instanceof FormField) {
                    final FormField dy = (FormField) oa;
                    // Input type 3 is a checkbox and 4 is a radio button. A radio without a form
                    // clears every radio in the owner with the same group name, compared
                    // case-insensitively.
                    if (dy.inputType == 3) {
                        dy.checked = !dy.checked;
                        this.markDirty();
                    } else if (dy.inputType == 4) {
                        if (dy.form != null) {
                            dy.form.markSelected(dy);
                        } else {
                            final DataBuffer nodes2 = dy.source.primaryBuffer;
                            for (int count = nodes2.size(), i = 0; i < count; ++i) {
                                final Object o = nodes2.getObject(i);
                                if (o instanceof FormField) {
                                    final FormField inp = (FormField) o;
                                    if (inp.inputType == 4 && inp.fieldName != null && inp.fieldName.equalsIgnoreCase(dy.fieldName)) {
                                        inp.checked = false;
                                    }
                                }
                            }
                            dy.checked = true;
                        }
                    }
                    this.markDirty();
                    return;
                }
                break;
            case 19:
                this.host.showFileChooser();
                return;
            case 21:
                if (formIdx != Integer.MIN_VALUE) {
                    this.submitForm(formIdx, (byte) 183, autoNav);
                    return;
                }
                if (oa instanceof FormField) {
                    final FormField dy = (FormField) oa;
                    // Type 8 resets the form and type 7 submits it.
                    if (dy.inputType == 8) {
                        dy.form.prepareParts();
                        this.markDirty();
                        break;
                    }
                    if (dy.inputType == 7) {
                        this.submitFormElement(dy, autoNav);
                    }
                    return;
                }
                break;
            case 22:
            case 23:
                if (oa instanceof SelectElement) {
                    this.openSelectList((SelectElement) oa);
                    return;
                }
                break;
            case 30:
                if (oa instanceof FormField) {
                    final FormField[] ta = this.currentDoc.findLoginFields();
                    // Taps on the two login fields first try auto-login. The editor opens only
                    // when that is declined or no login fields exist.
                    if (oa != ta[0] && oa != ta[1] || ta[0] == null || !this.host.isBusy()) {
                        this.editInput();
                    }
                    return;
                }
                break;
            case 36: {
                if (formIdx != Integer.MIN_VALUE) {
                    this.submitForm(formIdx, (byte) 183, autoNav);
                    return;
                }
                if (oa instanceof FormField) {
                    this.submitFormElement((FormField) oa, autoNav);
                    return;
                }
                final String edc = oa.getString((short) 110);
                if (edc != null) {
                    final String eib = oa.getString((short) 148);
                    // State 1 marks a speed-dial entry. The Facebook one also resets the session
                    // before navigating.
                    if (oa.state == 1) {
                        BrowserMenu.countEvent("Speeddial_java");
                        if (eib.indexOf("Facebook") != -1) {
                            if (BrowserConfig.waiting || BrowserConfig.busy || BrowserConfig.pendingCount > 0) {
                                BrowserConfig.flagSending = false;
                            }
                            BrowserConfig.resetSession();
                        }
                    }
                    this.handleLink(edc, oa);
                }
                return;
            }
            default:
                break;
        }
    }

    /**
     * Runs a form button's action: 1 submits the form, 2 goes back, 3 reloads.
     */
    private void performFormAction(final MultipartForm form, final boolean autoNav) {
        // With autoNav set, an accepted saved login replaces the form action.
        if (autoNav && this.canSubmit()) {
            return;
        }
        try {
            if (form.kind == 1) {
                final boolean sendReferer = form.upload;
                final String action = form.name;
                final boolean post = form.method == 0;
                final String target = FormPanel.substituteVariables(this.currentDoc.fieldsByKey, action, true);
                String data = FormPanel.buildQueryString(form, this.currentDoc.fieldsByKey, true);
                // A trailing separator is trimmed, whether '&' or "&amp;". For example, "a=1&b=2&"
                // becomes "a=1&b=2".
                if (data.length() > 0 && data.charAt(data.length() - 1) == '&') {
                    data = data.substring(0, data.length() - 1);
                } else if (data.length() >= 5 && data.substring(data.length() - 5, data.length()).compareTo("&amp;") == 0) {
                    data = data.substring(0, data.length() - 5);
                }
                String url = UrlUtil.resolve(target, this.currentDoc.url);
                final HttpRequest dv;
                if (post) {
                    dv = new HttpRequest(url);
                    dv.body = ByteUtil.encodeUtf8(data);
                    dv.method = "POST";
                } else {
                    final String fullUrl;
                    // 63 is '?'. GET data is appended as the query string or after the existing
                    // one, with '&' inserted as needed. For example, "x?a=1" plus "b=2" becomes
                    // "x?a=1&b=2".
                    if (url.indexOf(63) < 0) {
                        fullUrl = new StringBuffer().append(url).append('?').append(data).toString();
                    } else {
                        if (url.charAt(url.length() - 1) != '&') {
                            url = new StringBuffer().append(url).append('&').toString();
                        }
                        fullUrl = new StringBuffer().append(url).append(data).toString();
                    }
                    dv = new HttpRequest(fullUrl);
                    dv.method = "GET";
                }
                final String referer = FormPanel.refererOf(this.currentDoc);
                if (sendReferer) {
                    dv.putHeader("Referer", referer);
                }
                this.startRequest(dv);
                return;
            }
            if (form.kind == 2) {
                if (this.hasPrevious()) {
                    this.goBack();
                }
                return;
            }
            if (form.kind == 3) {
                this.reload();
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Re-flow the document after a collapsible section is toggled.
     * Shows or hides the section's nodes, shifts the nodes below it
     * and keeps the scroll position in range.
     *
     * @param la the toggled section header
     * @param last the last laid-out node before the toggle, or null
     * @param doc the document
     * @param wasHidden true if the section's content was hidden before the toggle
     */
    private void reflowAfterToggle(final LayoutNode la, final LayoutNode last, final FormPanel doc, final boolean wasHidden) {
        final DataBuffer nodes = la.source.primaryBuffer;
        final int bi = nodes.indexOf(la);
        final int first = bi + 1;
        // Attribute 204 is the number of nodes in the section. For example, a header at index 10
        // with 204 = 3 covers nodes 11..13.
        final int lastIdx = bi + la.getInt((short) 204);
        // Compared before the flags change. It tells whether the section's tail was actually
        // flipped by this call.
        final boolean stateChanged = ((LayoutNode) nodes.getObject(lastIdx)).hidden != wasHidden;
        for (int k = first; k <= lastIdx && k < nodes.size(); ++k) {
            ((LayoutNode) nodes.getObject(k)).hidden = !wasHidden;
        }
        final LayoutNode lastNode = (LayoutNode) nodes.getObject(lastIdx);
        int delta = 0;
        // On collapse, the gap up to the next header is used as the shift distance. Otherwise the
        // distance is taken from the last node's bottom plus a 3 px margin.
        if (!wasHidden && lastIdx + 1 < nodes.size()) {
            final LayoutNode next = (LayoutNode) nodes.getObject(lastIdx + 1);
            if (next.kind == 50) {
                delta = next.top - (la.top + la.height);
            }
        }
        if (delta == 0) {
            delta = lastNode.getBounds().top + lastNode.getBounds().height - la.top - la.height + 3;
        }
        int startIdx = lastIdx + 1;
        // Expanding moves the later nodes down and collapsing moves them up. contentHeight follows
        // by the same amount.
        final int shift = wasHidden ? delta : (-delta);
        doc.contentOffset += shift;
        final int lastPos;
        // During incremental layout, nodes up to `last` were already placed for the new state.
        // Shifting starts after it.
        if (stateChanged && last != null && (lastPos = nodes.indexOf(last)) > startIdx) {
            startIdx = lastPos + 1;
        }
        final int endIdx = doc.lastItem == null ? (nodes.size() - 1) : nodes.indexOf(doc.lastItem);
        for (int k = startIdx; k <= endIdx; ++k) {
            final LayoutNode n = (LayoutNode) nodes.getObject(k);
            n.top += shift;
            if (n.children != null) {
                for (int l = 0; l < n.children.length; ++l) {
                    n.children[l].top += shift;
                }
            }
        }
        final int oldScrollY = doc.scrollY;
        // Expanding a header whose attribute 157 is 0 scrolls it to the top of the view.
        if (wasHidden && la.getInt((short) 157) == 0) {
            doc.scrollY = -la.top;
        }
        doc.clampVertical();
        final int deltaScroll = oldScrollY - doc.scrollY;
        // The anchor moves by the scroll change that clamping applied, which keeps the focus
        // anchor consistent with scrollY.
        doc.cursorY -= deltaScroll;
        doc.rebuildItems(this.pageId);
    }

    /**
     * Handle a navigation link activation.
     * "#" links scroll to an anchor; otherwise the URL type decides:
     *  1/5/9 → load the page
     *  2     → dial the phone number
     *  6     → compose a message
     *  10    → hand the URL to the browser menu
     */
    private void handleLink(final String edc, final LayoutNode oa) {
        if (oa instanceof Hotword) {
            BrowserMenu.countEvent("hotword");
        }
        String url = edc;
        // Document mode 1 (WML variables) substitutes the variables in the href before it is used.
        if (oa.source.mode == 1) {
            url = FormPanel.substituteVariables(this.currentDoc.fieldsByKey, new String(edc).trim(), true);
        }
        if (url.length() <= 0) return;

        if (url.startsWith("#")) {
            this.markVisited();
            this.handleAnchor(url);
            this.requestRedraw();
            return;
        }

        // The scheme type is decided from the resolved URL, but loadDocument receives the possibly
        // encoded url and resolves it again.
        final String fullUrl = UrlUtil.resolve(edc, FormPanel.refererOf(this.currentDoc));
        final short rt = UrlUtil.getUrlType(fullUrl);
        switch (rt) {
            case 1:
            case 5:
            case 9:
                this.loadDocument(url, true);
                break;
            case 2: {
                String pn = "";
                if (ByteUtil.startsWithIgnoreCase(edc, "wtai://wp/mc;")) {
                    pn = edc.substring("wtai://wp/mc;".length());
                } else if (ByteUtil.startsWithIgnoreCase(edc, "tel:")) {
                    pn = edc.substring(4);
                }
                this.host.openPage(pn);
                break;
            }
            case 6: {
                String ms = "";
                final int idx = fullUrl.indexOf("?");
                String to;
                if (idx > 0) {
                    // Skips the 4-character scheme ("sms:") to get the recipient. The message body
                    // is the text after "body=". For example, "sms:123?body=hi" gives to=123 and
                    // body=hi.
                    to = fullUrl.substring(4, idx);
                    final int bdx = fullUrl.indexOf("body=");
                    if (bdx > 0) {
                        ms = fullUrl.substring(bdx + 5, fullUrl.length());
                    }
                } else {
                    to = fullUrl.substring(4);
                }
                if (to == null || to.length() <= 0) {
                    browserMenu.showSmsBox(UrlUtil.decode(ms, true));
                } else {
                    this.host.showMessage(to, UrlUtil.decode(ms, true));
                }
                break;
            }
            case 10:
                browserMenu.openUrl(fullUrl, false);
                break;
            default:
                break;
        }
    }

    /**
     * Open a select list: works out how many rows fit above or below the
     * element (at most 5), scrolls the highlighted row into view and
     * switches to the select-list state.
     */
    private void openSelectList(final SelectElement cl2) {
        this.setState(102);
        // Room below and above the element on screen. The list opens into whichever is larger.
        final int below = this.currentDoc.viewHeight - (cl2.top + cl2.height + this.currentDoc.scrollY);
        final int before = cl2.top + this.currentDoc.scrollY;
        final int threshold = (below > before) ? below : before;
        final SelectElement cl3 = cl2;
        final BrowserPage browserPage = this;
        final Theme thm = Router.getTheme();
        int visibleCount = cl3.options.size();
        int rowH = BrowserConfig.font((int) browserPage.currentDoc.fontSize).getHeight() + thm.getBorderWidth();
        cl3.rowHeight = rowH;
        // Needed height is a 4 px frame plus one row per option. For example, 10 options at 20 px
        // need 204 px. Rows are removed until the list fits, then capped at 5.
        int neededH = 4 + rowH * visibleCount;
        while (neededH > threshold && visibleCount > 0) {
            --visibleCount;
            neededH = 4 + rowH * visibleCount;
        }
        int maxVisible = 5;
        if (visibleCount > maxVisible) {
            visibleCount = maxVisible;
        }
        cl3.cursor = cl3.selectedIndex;
        // The first visible row is chosen so the selected option is the last one shown, without
        // going below 0.
        cl3.topIndex = cl3.cursor - visibleCount + 1;
        if (cl3.topIndex < 0) cl3.topIndex = 0;
        cl3.visibleCount = (byte) visibleCount;

        this.state = 102;

        // A multi-select list resets each option to its default selection when it opens.
        if (cl2.multiple) {
            final int optionCount = cl2.options.size();
            for (int i = 0; i < optionCount; ++i) {
                final Object o = cl2.options.elementAt(i);
                if (o instanceof FormValue) {
                    ((FormValue) o).selected = (((FormValue) o).defaultSelected);
                }
            }
        }

        this.state = 102;
        this.requestRedraw();
    }

    public final boolean handleSoftKey(final int keyCode) {
        // When no list is open, the soft key acts as a click. Key codes 1 and 6 move the highlight
        // up and down inside an open list.
        if (!this.currentDoc.isOnChoice()) {
            this.setState(101);
            this.dispatchClick(true);
            return true;
        }
        boolean handled = false;
        switch (keyCode) {
            case 1:
                handled = this.currentDoc.previousOption();
                this.requestRedraw();
                break;
            case 6:
                handled = this.currentDoc.nextOption();
                this.requestRedraw();
                break;
        }
        return handled;
    }

    /**
     * Returns true when both login fields hold text and the host accepted them, meaning the
     * caller's own action is skipped.
     */
    private boolean canSubmit() {
        boolean handled = false;
        final FormField[] ta = this.currentDoc.findLoginFields();
        if (ta[0] != null && ta[0].text != null && ta[0].text.length() > 0 && ta[1] != null && ta[1].text != null && ta[1].text.length() > 0) {
            handled = this.host.confirmAction(ta[0].text, ta[1].text);
        }
        return handled;
    }

    /**
     * Send a script event for the given node to the server, together with
     * the values of all form fields that differ from their defaults.
     *
     * @param formId the script node id
     * @param unused ignored
     * @param autoNav whether saved login data may be offered first
     */
    private void submitForm(final int formId, final byte unused, final boolean autoNav) {
        if (autoNav && this.canSubmit()) return;
        // Posts to the current URL with broker headers naming the script node and event. Only the
        // fields changed from their defaults go along, as parallel id and value arrays.
        HttpRequest dv = new HttpRequest(this.currentDoc.url);
        if (formId != Integer.MIN_VALUE) {
            dv.putHeader("BrokerRequestType", "BrokerJSRequest");
            dv.putHeader("iJSNode", "" + formId);
            dv.putHeader("cJSEvent", String.valueOf(-73));
            final Vector pv = new Vector();
            final Vector vv = new Vector();
            for (int i = 0; i < this.currentDoc.page.primaryBuffer.size(); ++i) {
                final LayoutNode an = (LayoutNode) this.currentDoc.page.primaryBuffer.getObject(i);
                if (an instanceof FormField || an instanceof SelectElement) {
                    final int eId = an.getInt((short) 199);
                    if (eId != Integer.MIN_VALUE) {
                        final Integer id = new Integer(eId);
                        try {
                            if (an instanceof FormField) {
                                final FormField axs = (FormField) an;
                                // For checkboxes and radios the default comes from attribute 83,
                                // where "true" or "checked" mean checked. Only a flip is sent, as
                                // "1" or "0".
                                if (axs.inputType == 4 || axs.inputType == 3) {
                                    final String axs_ck = axs.getString((short) 83);
                                    final boolean axs_checked = (axs_ck != null && axs_ck.length() != 0)
                                        ? (axs_ck.equalsIgnoreCase("true") || axs_ck.equalsIgnoreCase("checked"))
                                        : false;
                                    if (axs.checked && !axs_checked) {
                                        vv.addElement("1".getBytes());
                                        pv.addElement(id);
                                    } else if (!axs.checked && axs_checked) {
                                        vv.addElement("0".getBytes());
                                        pv.addElement(id);
                                    }
                                } else if (!axs.text.equals(an.getString((short) 160))) {
                                    vv.addElement(axs.text.getBytes("UTF-8"));
                                    pv.addElement(id);
                                }
                            } else if (an instanceof SelectElement) {
                                final SelectElement axs2 = (SelectElement) an;
                                if (axs2.initialIndex != axs2.selectedIndex) {
                                    vv.addElement(String.valueOf(axs2.selectedIndex).getBytes("UTF-8"));
                                    pv.addElement(id);
                                }
                            }
                        } catch (Exception es) {
                        }
                    }
                }
            }
            dv.codes = new int[pv.size()];
            dv.chunks = new byte[pv.size()][];
            for (int i = 0; i < pv.size(); ++i) {
                dv.codes[i] = ((Integer) pv.elementAt(i)).intValue();
                dv.chunks[i] = ((byte[]) vv.elementAt(i));
            }
            final byte[] bytes;
            // The body is just the hash of the id list. The field data travels in
            // codes/chunks.
            dv.body = (bytes = String.valueOf(pv.hashCode()).getBytes());
        }
        dv.putHeader("Referer", FormPanel.refererOf(this.currentDoc));
        this.startRequest(dv);
    }

    private void submitFormElement(final FormField dy, final boolean autoNav) {
        if (autoNav && this.canSubmit()) {
            return;
        }
        final MultipartForm pf = dy.form;
        if (pf == null) {
            return;
        }
        HttpRequest dv = null;
        final boolean post = (pf.method == 0);
        // Multipart encoding is used only for POST with enctype multipart/form-data. Everything
        // else is URL-encoded.
        if (post && dy.form.encoding != null && dy.form.encoding.equals("multipart/form-data")) {
            final StringBuffer sb = new StringBuffer(LanguageSettings.translate("qtj_ibg_form_error"));
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            String action = null;
            if (pf.name == null || pf.name.length() == 0) {
                action = this.currentDoc.url;
            } else {
                action = UrlUtil.resolve(pf.name, this.currentDoc.getPageName());
            }
            dv = new HttpRequest(action);
            final int r = pf.writeBody(dv, baos, dy);
            // writeMultipart returns 1 for success and 4 for success with a size notice. Codes 2,
            // 3 and 5 show an error and abort. Any other code sends the request as it stands,
            // without a body.
            switch (r) {
                case 1:
                    break;
                case 2:
                    this.host.removeEntry(sb.append(LanguageSettings.translate("qtj_ibg_file_more_than_nk")).toString());
                    return;
                case 3:
                    this.host.showError(sb.append(LanguageSettings.translate("qtj_ibg_file_read_exception")).toString());
                    return;
                case 4:
                    this.host.setFlag(LanguageSettings.translate("qtj_upload_file_lagger_than_1m"), false);
                    break;
                case 5:
                    this.host.showError(sb.append(LanguageSettings.translate("qtj_ibg_exception")).toString());
                    return;
                default:
                    dv.putHeader("Referer", FormPanel.refererOf(this.currentDoc));
                    this.startRequest(dv);
                    return;
            }
            final byte[] formData = baos.toByteArray();
            try {
                baos.close();
            } catch (IOException ignore) {
            }
            dv.method = "POST";
            // The boundary header drops the first two characters, the leading "--" used as the
            // body delimiter.
            dv.putHeader("Content-Type", "multipart/form-data; boundary=" + pf.boundary.substring(2));
            dv.putHeader("Cache-Control", "no-cache");
            dv.body = formData;
        } else {
            final String bd = this.currentDoc.encoding;
            final String data = dy.form.buildQuery(dy, bd);
            String action = null;
            if (dy.form.name == null || dy.form.name.length() == 0) {
                action = this.currentDoc.url;
            } else {
                action = UrlUtil.resolve(dy.form.name, this.currentDoc.url);
            }
            if (post) {
                dv = new HttpRequest(action);
                dv.method = "POST";
                dv.body = ByteUtil.encodeUtf8(data);
            } else {
                if (data != null && data.length() != 0) {
                    // 35 is '#' and 47 is '/'. A fragment after the last '/' is removed, the query
                    // is added, and the fragment is restored at the end.
                    final int hash3 = action.lastIndexOf(35);
                    final int hash4 = action.lastIndexOf(47);
                    String hashFrag = "";
                    if (hash3 > 0 && hash3 > hash4) {
                        hashFrag = action.substring(hash3);
                        action = action.substring(0, hash3);
                    }
                    if (action.indexOf(63) < 0) {
                        if (hash4 < 7) action = (new StringBuffer()).append(action).append('/').toString();
                        action = (new StringBuffer()).append(action).append('?').append(data).toString();
                    } else {
                        if (action.charAt(action.length() - 1) != '&') {
                            action = (new StringBuffer()).append(action).append('&').toString();
                        }
                        action = (new StringBuffer()).append(action).append(data).toString();
                    }
                    action = (new StringBuffer()).append(action).append(hashFrag).toString();
                }
                dv = new HttpRequest(action);
                dv.method = "GET";
            }
        }
        dv.putHeader("Referer", FormPanel.refererOf(this.currentDoc));
        this.startRequest(dv);
    }

    public final void setInputText(final String string) {
        if (this.currentDoc != null && this.currentDoc.currentItem instanceof FormField) {
            final FormField dy = (FormField) this.currentDoc.currentItem;
            dy.text = string;
        }
        this.setState(101);
        this.markDirty();
    }

    /**
     * Starts editing the focused input: inline for numeric formats,
     * otherwise through the host's editors.
     */
    public final void editInput() {
        final FormField dy = (FormField) this.currentDoc.currentItem;
        int ind = -1;
        if (dy.inputFormat != null) {
            // 110 is 'n'. A format like "5n" allows 5 digits inline and "*n" allows any number,
            // but attribute 123 or 1024 overrides that limit.
            ind = dy.inputFormat.toLowerCase().indexOf(110);
        }
        // suppressed is set by a touch tap, which makes a numeric field use the host editor once
        // instead of inline digits.
        if (ind != -1 && !this.suppressed) {
            final String lengthStr;
            if ((lengthStr = dy.inputFormat.substring(0, ind)).equals("*")) {
                this.maxInputLength = 1024;
            } else {
                try {
                    this.maxInputLength = Integer.parseInt(lengthStr);
                } catch (Exception e) {
                    this.maxInputLength = 1;
                }
            }
            int maxLen = dy.getInt((short) 123);
            if (maxLen == Integer.MIN_VALUE || maxLen <= 0) {
                maxLen = 1024;
            }
            if (maxLen > 0) {
                this.maxInputLength = maxLen;
            }
            // Only text (0) and password (1) edit inline. The caret starts at the end.
            if (dy.inputType == 0 || dy.inputType == 1) {
                dy.editing = true;
                this.setState(103);
                if (dy.text == null) {
                    dy.text = "";
                }
                dy.caret = dy.text.length();
                this.requestRedraw();
            }
            return;
        }
        this.suppressed = false;
        boolean password = false;
        String text = dy.text;
        switch (dy.inputType) {
            case 1:
                password = true;
                // A password field the document marked as cleared opens with empty text.
                if (this.currentDoc.passwordIndex >= 0 && this.currentDoc.page.primaryBuffer.indexOf(dy) == this.currentDoc.passwordIndex) {
                    text = "";
                }
                // fall through
            case 0:
            case 12: {
                if (text == null) {
                    text = "";
                }
                int maxLen = dy.getInt((short) 123);
                if (maxLen == Integer.MIN_VALUE || maxLen <= 0) {
                    maxLen = 1024;
                }
                this.host.addEntry("", text, password, dy.inputFormat, maxLen);
                break;
            }
            case 10:
                BrowserMenu.countEvent("InputP");
                this.host.clearItems();
                return;
            case 11:
                this.host.showMenu();
                return;
            default:
                break;
        }
    }

    public final ElementInfo getFocusedItem() {
        if (this.currentDoc != null && this.currentDoc.currentItem != null) {
            return ElementInfo.fromElement(this.currentDoc, this.currentDoc.currentItem);
        }
        return null;
    }

    public final ElementInfo getSelectedItem() {
        if (this.currentDoc != null) {
            final LayoutNode node;
            if ((node = this.currentDoc.findPreviousItem()) != null) {
                return ElementInfo.fromElement(this.currentDoc, node);
            }
        }
        return null;
    }

    public final ElementInfo getItemBelow() {
        if (this.currentDoc != null) {
            final LayoutNode node;
            if ((node = this.currentDoc.findNextItem()) != null) {
                return ElementInfo.fromElement(this.currentDoc, node);
            }
        }
        return null;
    }

    /**
     * Handle the menu/select key press to dispatch the current node.
     */
    public final boolean handleMenuKey() {
        if (this.currentDoc != null && this.state == 101) {
            this.dispatchClick(true);
            return true;
        }
        return false;
    }

    public final void backspace() {
        if (this.currentDoc.currentItem instanceof FormField) {
            final FormField dy = (FormField) this.currentDoc.currentItem;
            if (dy.text.length() > 0) {
                // Deletes the character before the caret. With the caret at 0 nothing is deleted.
                if (dy.caret < dy.text.length() && dy.caret > 0) {
                    dy.text = dy.text.substring(0, dy.caret - 1) + dy.text.substring(dy.caret, dy.text.length());
                    --dy.caret;
                } else if (dy.caret == dy.text.length()) {
                    dy.text = dy.text.substring(0, dy.text.length() - 1);
                    --dy.caret;
                }
            }
        }
        this.requestRedraw();
    }

    public final void cancelInput() {
        if (this.currentDoc.currentItem instanceof FormField) {
            final FormField dy = (FormField) this.currentDoc.currentItem;
            this.setState(101);
            dy.editing = false;
            this.markDirty();
        }
    }

    public final boolean handleInputKey(final int keyCode, final int gameAction) {
        if (!(this.currentDoc.currentItem instanceof FormField)) {
            this.setState(101);
            this.dispatchClick(true);
            return false;
        }
        final FormField dy = (FormField) this.currentDoc.currentItem;
        if (dy.text == null) dy.text = "";
        // Only digit keys 0..9 insert text, and only below maxInputLength.
        if (keyCode >= 48 && keyCode <= 57) {
            if (dy.text.length() < this.maxInputLength) {
                if (dy.caret == dy.text.length()) {
                    dy.text = dy.text + (keyCode - 48);
                } else {
                    dy.text = dy.text.substring(0, dy.caret) + (keyCode - 48) + dy.text.substring(dy.caret);
                }
                ++dy.caret;
            }
            this.requestRedraw();
        } else if (gameAction == 2) {
            if (dy.caret > 0) --dy.caret;
            this.requestRedraw();
        } else if (gameAction == 5) {
            if (dy.caret < dy.text.length()) ++dy.caret;
            this.requestRedraw();
        } else if (gameAction == 1 || gameAction == 6) {
            this.setState(101);
            dy.editing = false;
            if (gameAction == 1) this.currentDoc.scrollUp();
            else this.currentDoc.scrollDown();
            this.markDirty();
        }
        return true;
    }

    /**
     * Toggle the highlighted option in the open select list.
     * In multi-select mode, toggles its selected state;
     * in single-select mode, closes the list without changing the selection.
     */
    public final void toggleOption() {
        if (this.currentDoc.isOnChoice()) {
            final SelectElement cl2 = (SelectElement) this.currentDoc.currentItem;
            if (cl2.multiple) {
                if (cl2.cursor >= 0) {
                    final FormValue dm = (FormValue) cl2.options.elementAt(cl2.cursor);
                    dm.selected = !dm.selected;
                }
            } else {
                cl2.cursor = cl2.selectedIndex;
                this.setState(101);
            }
            this.requestRedraw();
        }
    }

    public final void confirmOption() {
        if (this.currentDoc.isOnChoice()) {
            final SelectElement cl2 = (SelectElement) this.currentDoc.currentItem;
            if (cl2.multiple) {
                if (cl2.cursor >= 0) {
                    final FormValue dm = (FormValue) cl2.options.elementAt(cl2.cursor);
                    dm.selected = !dm.selected;
                }
            } else {
                // A committed single-select choice whose option has a script node runs the script.
                // Otherwise an option href navigates.
                if (cl2.cursor >= 0 && cl2.cursor != cl2.selectedIndex) {
                    cl2.selectedIndex = cl2.cursor;
                    cl2.cursor = -1;
                }
                if (cl2.selectedIndex < cl2.options.size() && cl2.selectedIndex >= 0) {
                    final FormValue dm = (FormValue) cl2.options.elementAt(cl2.selectedIndex);
                    if (dm.jsNode != 0 && cl2.selectedIndex != cl2.initialIndex) {
                        this.submitForm(dm.jsNode, (byte) 183, false);
                    } else if (dm.href != null) {
                        this.loadDocument(dm.href.trim(), true);
                    }
                }
            }
        }
        this.setState(101);
        this.markDirty();
    }

    private void requestRedraw() {
        this.host.refresh();
    }

    public final String getPageTitle() {
        if (this.currentDoc != null && this.currentDoc.page != null) {
            return this.currentDoc.title;
        }
        return null;
    }

    public final boolean hasDocument() {
        if (this.currentDoc != null && this.currentDoc.page != null) return true;
        return false;
    }

    public final String getBaseUrl() {
        if (this.currentDoc != null) return this.currentDoc.label;
        return null;
    }

    public final String getUrl() {
        if (this.currentDoc != null) return this.currentDoc.url;
        return null;
    }

    public final String getName() {
        if (this.currentDoc != null) return this.currentDoc.hint;
        return null;
    }

    public final String getInputText() {
        String result = null;
        if (this.currentDoc.currentItem instanceof FormField) {
            final FormField dy = (FormField) this.currentDoc.currentItem;
            if (dy.inputType == 0 || dy.inputType == 12 || dy.inputType == 1) {
                if (dy.text != null && dy.text.length() > 0) {
                    result = dy.text;
                } else {
                    result = "";
                }
            }
        }
        return result;
    }

    /**
     * Records the focused link as visited and repaints it.
     */
    public final void markVisited() {
        if (this.currentDoc == null || this.currentDoc.currentItem == null) return;
        final LayoutNode al = this.currentDoc.currentItem;
        final short eType;
        // Attribute 12 value 2 marks a plain link. Its href is recorded so that it draws as
        // visited.
        if ((eType = (short) al.getInt((short) 12)) == 2) {
            if (this.currentDoc.cache == null) {
                this.currentDoc.cache = new Hashtable();
            }
            this.currentDoc.cache.put(al.getString((short) 110), Boolean.TRUE);
            final Rect bounds;
            (bounds = al.getBounds()).top += this.currentDoc.scrollY;
            final Rect rect;
            rect = bounds;
            // Changes the same Rect as bounds, cutting 3 px off the invalidated height.
            rect.height -= 3;
            Router.renderer().invalidate(bounds);
            this.drawElementRect(al);
        }
    }

    public final void setNeedsRefresh(final boolean b) {
        this.redirecting = true;
    }

    public final boolean setValue(final String value) {
        boolean result = false;
        // An empty value is refused for the field the document marked as cleared, so that field is
        // not wiped again.
        if (this.currentDoc != null && this.currentDoc.currentItem != null && (value.length() != 0 || this.currentDoc.passwordIndex < 0 || this.currentDoc.page.primaryBuffer.indexOf(this.currentDoc.currentItem) != this.currentDoc.passwordIndex)) {
            if (this.currentDoc.currentItem instanceof FormField) {
                final FormField dy = (FormField) this.currentDoc.currentItem;
                result = dy.setTextLimited(value);
                this.markDirty();
            }
            return result;
        }
        return false;
    }

    /**
     * Shows the given data as the home page.
     */
    public final void loadHome(final byte[] bytes) {
        this.prepareRequest(new HttpRequest("browser://homepage/"));
        this.loader.queueHomepageSave(this.pageId, bytes, false);
    }

    /**
     * Shows the current entry's stored content again as a new history entry.
     */
    public final void reloadContent() {
        // Reuses the stored data of the current entry. The new entry pushed by prepareRequest then
        // keeps it as content, so going back re-parses it locally.
        final byte[] pd = this.currentEntry.info.data;
        this.prepareRequest(new HttpRequest(""));
        this.currentEntry.content = pd;
        this.loader.fetchBuffer(this.pageId, pd, this.currentDoc.fontSize);
    }

    private void sendRequest(final String cacheKey, final HttpRequest dv) {
        if (dv != null) {
            // Any explicit send counts as a new page for failure and abort handling.
            this.navigationDirection = 0;
            this.loader.send(cacheKey, dv);
        }
    }

    /**
     * Create a pending FormPanel for a new page load.
     * Sets up the new document with the current viewport dimensions
     * and stores it in pendingDoc until the load completes.
     */
    private void createPending(final HistoryEntry entry) {
        if (entry != null) {
            this.pendingDoc = new FormPanel(this.pageId);
            this.pendingDoc.choiceState = entry;
            this.pendingDoc.label = entry.originalUrl;
            this.pendingDoc.url = entry.url;
            this.pendingDoc.viewWidth = this.width;
            // The pending document starts with the current viewport minus the inset, so layout
            // matches the screen before the commit.
            this.pendingDoc.viewHeight = this.height - this.topInset;
        }
    }

    /**
     * Finish restoring a page from the history: commit the pending
     * document and notify the host of the page info.
     */
    private void finishPending(final HistoryEntry entry) {
        // Commits only if the entry is still current and the parsed URL matches. A restore
        // overtaken by another navigation is dropped.
        if (entry != null && this.currentEntry == entry && this.pendingDoc != null) {
            if (this.pendingDoc.getPageName().equals(entry.url)) {
                entry.restoreState(this.pendingDoc);
                this.pendingDoc.loadPage(this.pageId);
                if (this.loader.matchesHost(this.pageId, entry.nextUrl)) {
                    this.pendingDoc.findMatchingItems(entry.nextUrl);
                }
                this.jsPending = false;
                this.notifyTitle(entry);
                // Swaps directly instead of through commitPending, so the previous entry's saved
                // state is not overwritten.
                this.currentDoc = this.pendingDoc;
                this.applyViewport();
            }
        }
    }

    private void removeMatchingEntry(final String cacheKey) {
        if (this.entryRegistry != null && cacheKey != null) {
            this.entryRegistry.remove(cacheKey);
            if (this.entryRegistry.size() == 0) {
                this.entryRegistry = null;
            }
        }
    }

    public final void onList(final int event, final Vector params) {
        synchronized (this.getSyncLock()) {
            switch (event) {
                case 518: {
                    if (params == null || params.size() <= 0) {
                        // Event 518 needs the URL parameter. Its absence is treated as a loader
                        // fault.
                        throw new NullPointerException("stateChange null parameter Exception!");
                    }
                    final String stateChange = (String) params.elementAt(0);
                    // The completion state applies only when it refers to the current entry.
                    if (this.currentEntry == null || this.currentEntry.url.equals(stateChange)) {
                        if (this.pendingDoc != null && !this.pendingDoc.isComplete()) {
                            this.pendingDoc.setComplete(true);
                            this.markDirty();
                        }
                    }
                    break;
                }
                // Event 801 delivers the next-page URL. It returns without forwarding to the host.
                case 801:
                    this.pendingDoc.nextUrl = (String) params.elementAt(0);
                    this.pendingDoc.findMatchingItems(this.pendingDoc.nextUrl);
                    this.pendingDoc.setDirty(true);
                    Layout.logAction((byte) 20, 1);
                    this.requestRedraw();
                    return;
                default:
                    break;
            }
        }
        this.host.showItems(event, params);
    }

    /**
     * Handles a load error: restores the history position and passes the
     * message on to the host.
     */
    public final void onDataText(final int event, final String url, final String url2) {
        // 5006 is a failed navigation, and the history change is undone by direction. Other errors
        // only matter for a history restore tracked under its request key.
        if (event == 5006) {
            if (this.navigationDirection == 0) {
                final HistoryEntry e = this.getCurrentEntry();
                this.removeEntryFromHistory(e);
            } else if (this.navigationDirection == 1) {
                ++this.historyIndex;
            } else if (this.navigationDirection == 2) {
                --this.historyIndex;
            }

            this.currentEntry = this.getCurrentEntry();
            this.pendingDoc = null;
        } else {
            if (this.entryRegistry != null && url != null) {
                final HistoryEntry ei = (HistoryEntry) this.entryRegistry.get(url);
                if (ei != null) {
                    this.jsPending = false;
                    this.removeEntryFromHistory(ei);
                    this.removeMatchingEntry(url);
                }
            }
        }
        // An error for the pending download only closes its wait and is not reported to the host.
        if (this.pendingHttpRequest != null && this.pendingHttpRequest.key.equals(url)) {
            this.handleTimerWait(2, true);
            return;
        }
        this.host.setItem(event, url2);
    }

    /**
     * Handle a typed data response from the loader:
     * 101 = an image arrived, 102 = a download finished,
     * 104 = more of the pending document arrived.
     */
    public final void onDataObject(final int event, final String url, final Object data) {
        synchronized (this.getSyncLock()) {
            switch (event) {
                case 101: {
                    final String url1;
                    // When an image arrives, a repaint happens only if some visible image node
                    // (type 36) uses that source.
                    if ((url1 = (String) data) != null) {
                        this.currentDoc.normalImages.remove(url1);
                        for (int count = this.currentDoc.items.size(), index = 0; index < count; ++index) {
                            final LayoutNode an;
                            // Visible means the vertical span overlaps the viewport at the current
                            // scroll (scrollY is 0 or negative, the page moved up by -scrollY).
                            if ((an = (LayoutNode) this.currentDoc.items.elementAt(index)).kind == 36
                                    && url1.equals(an.getString((short) 148))
                                    && an.top + an.height > -this.currentDoc.scrollY
                                    && an.top < -this.currentDoc.scrollY + this.currentDoc.viewHeight) {
                                this.markDirty();
                                break;
                            }
                        }
                    }
                    break;
                }
                case 102: {
                    String url3 = null;
                    boolean isOurResponse = false;
                    // handleTimerWait runs on every path. An Exception finishes the wait with code
                    // 3, and other failures are rethrown after it.
                    try {
                        url3 = ((EventPayload) data).resourceUrl;
                    } catch (Exception e) {
                        if (this.pendingHttpRequest != null && url3 != null && url3.equals(this.pendingHttpRequest.url)) {
                            isOurResponse = true;
                        }
                        this.handleTimerWait(3, isOurResponse);
                        break;
                    } catch (Throwable throwable) {
                        if (this.pendingHttpRequest != null && url3 != null && url3.equals(this.pendingHttpRequest.url)) {
                            isOurResponse = true;
                        }
                        this.handleTimerWait(-1, isOurResponse);
                        throw throwable;
                    }
                    if (this.pendingHttpRequest != null && url3 != null && url3.equals(this.pendingHttpRequest.url)) {
                        isOurResponse = true;
                    }
                    this.handleTimerWait(-1, isOurResponse);
                    break;
                }
                case 104: {
                    if (this.pendingDoc != null) {
                        final EventPayload payload = (EventPayload) data;
                        this.applyResponse(this.pendingDoc, payload, this.currentEntry, url);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Ends the wait for a pending download. A code of 0 cancels the
     * watcher, other non-negative codes finish it; when notify is set
     * the host is told the result.
     */
    private void handleTimerWait(final int timerId, final boolean success) {
        // Nothing happens unless a watcher or a pending download exists. Negative codes only check
        // that.
        if (this.scrollTimerId >= 0 || this.pendingHttpRequest != null) {
            if (timerId < 0) {
                return;
            }
            synchronized (this.requestLock) {
                if (timerId == 0) {
                    IdleWatcher.cancel(this.scrollTimerId);
                } else {
                    IdleWatcher.finish(this.scrollTimerId);
                }
                this.scrollTimerId = -1;

                // The download's URL names the file in the result toast, so it is kept before the
                // request is dropped.
                String downloadUrl = null;
                if (this.pendingHttpRequest != null) {
                    downloadUrl = this.pendingHttpRequest.url;
                    final String currentUrl = (this.currentEntry != null) ? this.currentEntry.url : null;
                    // A download that took over the current entry's URL removes that entry, so
                    // Back skips it.
                    if (this.pendingHttpRequest.url.equals(currentUrl)) {
                        this.removeEntryFromHistory(this.currentEntry);
                    }
                    this.pendingHttpRequest.cancel();
                    this.pendingHttpRequest = null;
                }

                if (success) {
                    final String url = downloadUrl;
                    int slashIdx = (url == null) ? -1 : url.lastIndexOf(47);
                    String toastTitle = null;
                    if (slashIdx >= 0) {
                        toastTitle = url.substring(slashIdx + 1);
                    }
                    this.onDataText(5009, null, "");
                    final ViewController vc = this.host;
                    vc.setItemText(timerId, toastTitle);
                }
            }
        }
    }

    public final void onResponse(final EventPayload n1) {
        this.applyResponse(this.pendingDoc, n1, this.currentEntry, null);
    }

    /**
     * Apply a parsed document (EventPayload) to the given FormPanel.
     *
     * @param formpanel the target document
     * @param n1 the parsed document
     * @param entry the history entry associated with this load
     * @param cacheKey the loader's request key (null when not known)
     */
    private void applyResponse(final FormPanel formpanel, final EventPayload n1, final HistoryEntry entry, final String cacheKey) {
        if (n1 != null && n1.root != null) {
            final String entryUrl = entry.originalUrl;
            final String responseUrl = n1.finalUrl;
            // A redirect away from the requested URL clears the method, so a later revisit does
            // not repost.
            if (entryUrl != null && !entryUrl.equalsIgnoreCase(responseUrl)) {
                entry.method = null;
            }
            final boolean finished = n1.finished;
            final LayoutNode savedLastNode = formpanel.lastItem;
            formpanel.applyState(n1);
            // A normal load adopts the final URL and page info, then collapses every section
            // marked not expanded. A history restore instead waits for the finished flag before
            // committing.
            if (!this.jsPending) {
                entry.url = responseUrl;
                entry.expired = false;
                entry.info = n1.info;
                this.notifyTitle(entry);
                formpanel.loadPage(this.pageId);
                for (int i = 0; i < formpanel.items.size(); ++i) {
                    final LayoutNode lastAn = (LayoutNode) formpanel.items.elementAt(i);
                    if (lastAn.kind == 50) {
                        final boolean expanded = lastAn.getBoolean((short) 202);
                        if (!expanded) {
                            this.reflowAfterToggle(lastAn, savedLastNode, formpanel, false);
                        }
                    }
                }
            } else if (finished) {
                this.finishPending(entry);
                this.removeMatchingEntry(cacheKey);
            }
            formpanel.setComplete(finished);
            if (formpanel.focusChanged) {
                this.host.showItems(519, (Vector) null);
            }
            // Repaints only while the newly laid-out content still ends inside the screen.
            if (savedLastNode == null || savedLastNode.getBounds().top + savedLastNode.getBounds().height + formpanel.scrollY < this.height) {
                this.markDirty();
            }
            // On login pages, the first text containing "access_token=" stores the token, closes
            // the login panel and goes to the start page. Everything after "=" is taken as the
            // token.
            if (-1 != BrowserConfig.loginUrls.indexOf(formpanel.url)) {
                for (int i = 0; i < formpanel.page.primaryBuffer.size(); ++i) {
                    final LayoutNode node = ((LayoutNode) formpanel.page.primaryBuffer.getObject(i));
                    final String textNode = textOf(node);
                    if (textNode != null && -1 != textNode.indexOf("access_token=")) {
                        final String token = textNode.substring(textNode.indexOf("=") + 1);
                        SettingsStore.getInstance().putBoolean(524362, true);
                        SettingsStore.getInstance().putChars(524364, token.toCharArray());
                        browserMenu.pageStack.removeCurrent();
                        browserMenu.pageStack.setCurrent(0); // the start page (BrowserConfig.startPage) is tab 0
                        SettingsStore.getInstance().flush();
                        return;
                    }
                }
            }
        } else {
            throw new NullPointerException("handle a null HTMLDocument or null root Exception!");
        }
    }

    private void notifyTitle(final HistoryEntry entry) {
        // Hosts marked silent send no page info to the host.
        if (!BrowserConfig.isSilentHost(UrlUtil.getHost(entry.url))) {
            int type = 0;
            String content = null;
            if (entry.info != null) {
                type = entry.info.type;
                content = entry.info.text;
            }
            this.host.setTitle(type, content);
        }
    }

    /**
     * Handle stylus/mouse press at pixel (x, y).
     * Dispatches based on the input state:
     *  101 (browsing), 103 (inline input) → handlePointerEvent
     *  102 (select list open) → handleListDrag
     */
    public final boolean onPointerPressed(final int x, final int y) {
        canShow = true;

        final int state = this.state;
        if (state == 101 || state == 103) {
            this.handlePointerEvent(260, x, y);
        } else if (state == 102) {
            this.handleListDrag(260, x, y);
        }
        return false;
    }

    /**
     * Handle stylus drag at pixel (x, y).
     */
    public final boolean onPointerDragged(final int x, final int y) {
        final int state = this.state;
        if (state == 101 || state == 103) {
            this.handlePointerEvent(261, x, y);
        } else if (state == 102) {
            this.handleListDrag(261, x, y);
        }
        return false;
    }

    /**
     * Repaints the span between the old caret rectangle {x, y, height} and the new one. On the
     * same line this is a strip 2 px wider at each side. Across lines it covers the full width.
     * action is a scroll distance in pixels, and 0 means none.
     */
    private void highlightRect(final int[] nodeRect, final int action) {
        final int[] rect = nodeRect;
        final int x1 = rect[0];
        final int y1 = rect[1];
        final int h1 = rect[2];

        final int[] rect2 = this.currentDoc.getCharBounds(this.currentDoc.selEndItem, this.currentDoc.selEndSub, this.currentDoc.selEndChar);
        final int x2 = rect2[0];
        final int y2 = rect2[1];

        int rx, ry, rw, rh;
        if (y1 == y2) {
            rx = Math.min(x1, x2) - 2;
            ry = y1;
            rw = Math.abs(x1 - x2) + 4;
            rh = h1;
        } else {
            rx = 0;
            ry = Math.min(y1, y2);
            rw = this.width;
            rh = Math.abs(y1 - y2) + h1;
        }

        if (rw > 0 && rh > 0) {
            final Rect r = new Rect(rx, ry + this.currentDoc.scrollY, rw, rh);
            Router.renderer().invalidate(r);
            this.host.setBounds(rx, ry + this.currentDoc.scrollY, rw, rh);
        }

        if (action != 0) {
            Router.renderer().scrollBy(action);
            this.scrollBarsVisible = true;
        }
        this.requestRedraw();
    }

    /**
     * Handle pointer release at pixel (x, y).
     */
    public final boolean onPointerReleased(final int x, final int y) {
        final int state = this.state;
        if (state == 101 || state == 103) {
            this.handlePointerEvent(262, x, y);
        } else if (state == 102) {
            this.handleListDrag(262, x, y);
        }
        return false;
    }

    /**
     * Handle pointer events while a select list is open.
     * DOWN outside the list closes it, inside highlights a row;
     * DRAG scrolls the rows; UP on the highlighted row confirms it.
     */
    private boolean handleListDrag(final int type, final int x, final int y) {
        boolean handled = false;
        if (this.currentDoc == null || this.currentDoc.currentItem == null || !(this.currentDoc.currentItem instanceof SelectElement)) return false;
        final SelectElement cl2 = (SelectElement) this.currentDoc.currentItem;
        if (260 == type) {
            final Rect rectBox;
            // rectBox is cl2.listBounds itself, so this moves its stored y by scrollY on every
            // press.
            final Rect rect = rectBox = cl2.listBounds;
            rectBox.top += this.currentDoc.scrollY;
            if (!rectBox.contains(x, y)) {
                cl2.cursor = cl2.selectedIndex;
                this.markDirty();
                this.setState(101);
                handled = true;
            } else {
                int itemIndex;
                // Row index is the offset inside the list divided by row height. Tag entries such
                // as group labels cannot be highlighted.
                if ((itemIndex = (y - rectBox.top) / cl2.rowHeight) < cl2.visibleCount && cl2.topIndex + itemIndex < cl2.options.size()) {
                    cl2.cursor = (byte) (cl2.topIndex + itemIndex);
                    if (cl2.options.elementAt(cl2.cursor) instanceof Tag) {
                        cl2.cursor = cl2.selectedIndex;
                        return true;
                    } else {
                        this.touchStartY = y;
                        this.requestRedraw();
                    }
                }
            }
        } else if (261 == type) {
            // The list scrolls only after a drag of at least one row, then by whole rows, clamped
            // to 0..size-visibleCount.
            if (Math.abs(y - this.touchStartY) >= cl2.rowHeight) {
                this.dragged = true;
                if (cl2.options.size() > cl2.visibleCount) {
                    final int firstUpdated = cl2.topIndex += (this.touchStartY - y) / cl2.rowHeight;
                    if (firstUpdated + cl2.visibleCount > cl2.options.size()) {
                        cl2.topIndex = cl2.options.size() - cl2.visibleCount;
                    }
                    if (cl2.topIndex < 0) {
                        cl2.topIndex = 0;
                    }
                    this.touchStartY = y;
                    this.requestRedraw();
                }
            }
        } else if (262 == type) {
            final int boxY = cl2.listBounds.top;
            final int topY = boxY + this.currentDoc.scrollY;
            // A release confirms only without dragging and on the highlighted row.
            if (!this.dragged && (y - topY) / cl2.rowHeight == cl2.cursor - cl2.topIndex) {
                this.confirmOption();
            }
            this.touchStartY = -1;
            this.dragged = false;
        }
        return handled;
    }

    // Moves a scroll offset by one page when a scroll bar is tapped outside its thumb
    private static int pageScroll(final int tap, final int total, final int barStart, final int barLength, int offset) {
        if (total > barLength) {
            int thumb;
            if ((thumb = barLength * barLength / total) < 14) {
                thumb = 14;
            }
            final int thumbStart = barStart + (barLength - thumb) * offset / (total - barLength + 1);
            if (tap < thumbStart) {
                if ((offset -= barLength) < 0) {
                    offset = 0;
                }
            } else if (tap > thumbStart + thumb && (offset += barLength) > total - barLength) {
                offset = total - barLength;
            }
        }
        return offset;
    }

    /**
     * Handles touch input while browsing: scroll bar taps, selection
     * handles, drag scrolling and taps on elements.
     */
    private boolean handlePointerEvent(final int type, final int x, final int y) {
        boolean handled = false;
        if (260 == type) {
            this.touchPhase = 1;
            this.touchStartY = y;
            this.touchStartX = x;
            this.touchActive = true;
            if (this.rightScrollBar.contains(x, y)) {
                if (!this.jsPending) {
                    final int oldScrollY = this.currentDoc.scrollY;
                    final int oldScrollX = this.currentDoc.scrollX;
                    // Offsets are passed as positive values and negated back.
                    this.currentDoc.scrollY = -pageScroll(y, this.currentDoc.contentOffset, this.rightScrollBar.top, this.rightScrollBar.height, -this.currentDoc.scrollY);
                    this.currentDoc.scrollX = -pageScroll(x, this.currentDoc.margin, this.rightScrollBar.left, this.rightScrollBar.width, -this.currentDoc.scrollX);
                    if (oldScrollY != this.currentDoc.scrollY || oldScrollX != this.currentDoc.scrollX) {
                        if (oldScrollY != this.currentDoc.scrollY) {
                            Router.renderer().scrollBy(oldScrollY - this.currentDoc.scrollY);
                        }
                        if (oldScrollX != this.currentDoc.scrollX) {
                            Router.renderer().scrollByX(oldScrollX - this.currentDoc.scrollX);
                        }
                        this.requestRedraw();
                    }
                }
                return true;
            }
            // When a caret exists, a press begins or continues a selection. A press within about
            // 15 px of either end grabs that handle. Grabbing the anchor end swaps the ends so
            // focus is always the moving one.
            if (this.currentDoc.selEndItem >= 0) {
                if (this.currentDoc.selStartChar < 0) {
                    this.selectingText = true;
                    this.highlightRect(this.currentDoc.getCharBounds(this.currentDoc.selEndItem, this.currentDoc.selEndSub, this.currentDoc.selEndChar), this.currentDoc.handlePointer(x, y));
                } else {
                    final int[] focusRect = this.currentDoc.getCharBounds(this.currentDoc.selEndItem, this.currentDoc.selEndSub, this.currentDoc.selEndChar);
                    if (new Rect(focusRect[0] + this.currentDoc.scrollX - 15, focusRect[1] + this.currentDoc.scrollY - 16, 31, focusRect[2] + 32).contains(x, y)) {
                        this.selectingText = true;
                    } else {
                        final int[] anchorRect = this.currentDoc.getCharBounds(this.currentDoc.selStartItem, this.currentDoc.selStartSub, this.currentDoc.selStartChar);
                        if (new Rect(anchorRect[0] + this.currentDoc.scrollX - 15, anchorRect[1] + this.currentDoc.scrollY - 16, 31, anchorRect[2] + 32).contains(x, y)) {
                            this.selectingText = true;
                            this.currentDoc.swapSelection();
                        }
                    }
                }
                return true;
            }
            this.touchHit = this.currentDoc.focusAt(x, y);
            if (this.touchHit) {
                handled = true;
                this.requestRedraw();
            }
        } else if (261 == type) {
            if (this.currentDoc.selEndItem >= 0 && this.currentDoc.selStartItem < 0) {
                this.host.onSelectionChanged();
            }
            if (this.selectingText) {
                this.highlightRect(this.currentDoc.getCharBounds(this.currentDoc.selEndItem, this.currentDoc.selEndSub, this.currentDoc.selEndChar), this.currentDoc.handlePointer(x, y));
            } else if (this.touchActive && Math.abs(y - this.touchStartY) > 10) {
                // Drag starts only after 10 px of movement. The first move just fixes the axis,
                // vertical (2) or horizontal (3), and later moves scroll.
                if (this.touchPhase == 1) {
                    this.touchPhase = 2;
                } else if (this.touchPhase == 2) {
                    this.dragged = true;
                    if (!this.jsPending) {
                        final int oldScrollY = this.currentDoc.scrollY;
                        int dy;
                        // Bounded scroll limits one step to keep ScrollState.current within the
                        // view.
                        if ((dy = y - this.touchStartY) > 0 && BrowserConfig.boundedScroll) {
                            if (ScrollState.current.top - dy < 0 && ScrollState.current.top != 0) {
                                dy = ScrollState.current.top;
                            }
                        } else if (dy < 0 && BrowserConfig.boundedScroll && ScrollState.current.top - dy > this.currentDoc.viewHeight) {
                            dy = -(this.currentDoc.viewHeight - ScrollState.current.top);
                        }
                        this.currentDoc.scrollY += dy;
                        this.currentDoc.clampVertical();
                        this.touchStartY = y;
                        this.scrollBarsVisible = true;
                        Router.renderer().scrollBy(oldScrollY - this.currentDoc.scrollY);
                    }
                }
            } else if (this.touchActive && Math.abs(x - this.touchStartX) > 10) {
                if (this.touchPhase == 1) {
                    this.touchPhase = 3;
                } else if (this.touchPhase == 3) {
                    this.dragged = true;
                    if (!this.jsPending) {
                        final int oldScrollX = this.currentDoc.scrollX;
                        int dx;
                        if ((dx = x - this.touchStartX) > 0) {
                            if (ScrollState.current.left - dx < 0 && ScrollState.current.left != 0) {
                                dx = ScrollState.current.left;
                            }
                        } else if (dx < 0) {
                            if (ScrollState.current.left - dx > this.currentDoc.viewWidth) {
                                dx = -(this.currentDoc.viewWidth - ScrollState.current.left);
                            }
                        } else {
                            dx = 0;
                        }
                        this.currentDoc.scrollX += dx;
                        this.currentDoc.clampHorizontal();
                        this.touchStartX = x;
                        this.scrollBarsVisible = true;
                        Router.renderer().scrollByX(oldScrollX - this.currentDoc.scrollX);
                    }
                }
            }
            this.requestRedraw();
        } else if (262 == type) {
            if (this.selectingText) {
                this.selectingText = false;
            } else if (this.touchHit && !this.dragged) {
                this.suppressed = true;
                this.dispatchClick(true);
            }
            this.dragged = false;
            this.touchHit = false;
            this.touchActive = false;
            this.touchStartY = -1;
        }
        return handled;
    }

    public final boolean hasPrevious() {
        // Back exists only with an entry below the current one.
        if (this.historyIndex > 0 && this.history.size() > 0) {
            return true;
        }
        return false;
    }

    public final boolean hasNext() {
        if (this.historyIndex < this.history.size() - 1) {
            return true;
        }
        return false;
    }

    /**
     * If this page is the one shown, marks it dirty for repainting.
     */
    public final void refreshIfCurrent() {
        if (Router.current() == this) {
            this.markDirty();
        }
    }

    public final void clearHistoryEntries(final String url) {
        int index = this.history.size();
        while (--index >= 0) {
            final HistoryEntry cacheEntry;
            if ((cacheEntry = (HistoryEntry) this.history.elementAt(index)).url.equals(url)) {
                // Under memory pressure matching entries are removed. Otherwise they are marked
                // expired so they are re-fetched.
                if (Router.memoryLevel() > AppConfig.minLevel) {
                    this.removeHistoryAt(index);
                    if (index < this.historyIndex) {
                        --this.historyIndex;
                    }
                    continue;
                }
                cacheEntry.expired = true;
            }
        }
        if (this.historyIndex < -1) {
            this.historyIndex = -1;
        }
        this.host.refresh();
    }

    public final void clearHistory() {
        if (this.history != null) {
            if (this.historyIndex >= 0) {
                if (this.historyIndex < this.history.size()) {
                    this.history.removeAllElements();
                    this.historyIndex = -1;
                    this.currentEntry = null;
                }
            }
        }
        this.requestRedraw();
    }

    /**
     * Handle an HTTP status report: drops the current history entry when it
     * belongs to the reported URL and passes the status to the host.
     */
    public final void onStatus(final String param1, final String param2, final String param3, final Hashtable param4) {
        final HistoryEntry entry = this.getCurrentEntry();
        if (entry.url.equals(param2)) {
            this.removeEntryFromHistory(this.getCurrentEntry());
            this.currentEntry = this.getCurrentEntry();
        }
        this.pendingDoc = null;
        this.host.showDialog(param1, param2, param3, param4);
    }

    public final void onHeader(final String param1, final String param2) {
        this.host.updateField(param1, param2);
    }

    private HistoryEntry getPreviousEntry() {
        final int prevIdx = this.historyIndex - 1;
        if (prevIdx >= 0 && prevIdx < this.history.size()) {
            return (HistoryEntry) this.history.elementAt(prevIdx);
        }
        return null;
    }

    private HistoryEntry getCurrentEntry() {
        if (this.historyIndex >= 0 && this.historyIndex < this.history.size()) {
            return (HistoryEntry) this.history.elementAt(this.historyIndex);
        }
        return null;
    }

    private void removeEntryFromHistory(final HistoryEntry entry) {
        if (entry == null) {
            return;
        }
        this.history.removeElement(entry);
        // The index is first decremented, then recomputed from the displayed document's entry,
        // which stays authoritative when it exists and is not the entry removed.
        --this.historyIndex;
        if (this.currentDoc != null && this.currentDoc.choiceState != null && this.currentDoc.choiceState != entry) {
            this.currentEntry = this.currentDoc.choiceState;
            this.historyIndex = this.history.indexOf(this.currentEntry);
        }
    }

    private void removeHistoryAt(final int index) {
        if (index < 0 || index > this.history.size() - 1) {
            return;
        }
        final Object removed = this.history.elementAt(index);
        if (removed == null) {
            return;
        }
        this.history.removeElementAt(index);
    }

    private void pushHistory(final HistoryEntry entry) {
        final int count = this.history.size();
        // The oldest entry goes once the size exceeds the page buffer of the settings (-1 for
        // "0 pages"), so at most that many pages stay behind the new one.
        if (count > BrowserConfig.layoutHeight && count > 0) {
            this.removeHistoryAt(0);
            --this.historyIndex;
        }
        // Pushing truncates forward history, and the loader drops each cut entry.
        while (this.historyIndex < this.history.size() - 1) {
            final HistoryEntry last = (HistoryEntry) this.history.elementAt(this.history.size() - 1);
            this.loader.removeMatching(this.pageId, last.url);
            this.removeHistoryAt(this.history.size() - 1);
        }
        if (this.historyIndex >= 0 && this.historyIndex < this.history.size()) {
            this.history.elementAt(this.historyIndex);
        }
        this.history.addElement(entry);
        ++this.historyIndex;
    }

    /**
     * Sets the value of a named form field and repaints when it was found.
     */
    public final boolean setFieldValue(final String name, final String value) {
        if (this.currentDoc.fillCredentials(name, value)) {
            this.markDirty();
            return true;
        }
        return false;
    }

    /**
     * Returns true if the focused element is one of the page's login fields.
     */
    public final boolean isPasswordPageOpen() {
        if (this.currentDoc != null) {
            final FormField[] ti = this.currentDoc.findLoginFields();
            if (ti[0] == this.currentDoc.currentItem || ti[1] == this.currentDoc.currentItem) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the current values of the page's two login fields.
     */
    public final String[] getInputValues() {
        final String[] ss = new String[2];
        if (this.currentDoc != null) {
            final FormField[] ti = this.currentDoc.findLoginFields();
            ss[0] = ((ti[0] == null) ? "" : ti[0].text);
            ss[1] = ((ti[1] == null) ? "" : ti[1].text);
        }
        return ss;
    }

    /**
     * Schedule a timer task tagged "1" after the given delay in seconds.
     */
    public final void scheduleReload(final int delaySecs) {
        if (taskQueue == null) {
            taskQueue = new TaskScheduler();
        }
        final ScheduledTask task;
        (task = new ScheduledTask(this.pageId.hashCode(), (byte) 1, 1000, delaySecs * 1000, -2147483647, this)).key = "1";
        taskQueue.addTask(task);
    }

    /**
     * Fired by the scheduled timer task.
     * When the tag is "1", merges the hot words into the current document
     * after the "m" input field.
     */
    public final void onTimer(final int timerId, final ScheduledTask task) {
        if (task.key.equalsIgnoreCase("1")) {
            final Vector hotwords = BrowserConfig.hotwords;
            update:
            synchronized (memoryCache) {
                FormPanel doc;
                // If the current document was never parsed, the pending one becomes current.
                if ((doc = this.currentDoc).page == null) {
                    doc = this.pendingDoc;
                    this.currentDoc = doc;
                }
                // A focused hotword only permits the merge when its text is "HOT".
                if (this.currentDoc.currentItem instanceof Hotword) {
                    final String text;
                    if ((text = this.currentDoc.currentItem.getString((short) 155)) == null) {
                        break update;
                    }
                    if (0 != text.compareTo("HOT")) {
                        break update;
                    }
                }
                final Vector children;
                if ((children = PageLoader.getInstance().layoutHotItems(doc.page, hotwords)) != null) {
                    final byte[] counter = new byte[4];
                    ByteUtil.putInt(counter, 0, (long) BrowserConfig.statsCounter);
                    switch (LanguageSettings.language) {
                        case 1:
                            SettingsStore.getInstance().putBytes(524346, counter);
                            break;
                        case 11:
                            SettingsStore.getInstance().putBytes(524346, counter);
                            break;
                        default:
                            break;
                    }
                    final String format = "m";
                    int index = -1;
                    for (int i = 0; i < doc.items.size(); ++i) {
                        final LayoutNode layoutNode = (LayoutNode) doc.items.elementAt(i);
                        if (layoutNode.kind == 30 && format.equalsIgnoreCase(((FormField) layoutNode).inputFormat)) {
                            index = i;
                            break;
                        }
                    }
                    // Replaces the hotwords merged last time right after the "m" input. If no such
                    // input exists, index -1 places them at the start.
                    // Only those still listed go: the home page's items, rebuilt below, keep just the hot icon.
                    for (int i = 0; i < BrowserConfig.hotwordCount && index + 1 < doc.items.size() && doc.items.elementAt(index + 1) instanceof Hotword; ++i) {
                        doc.items.removeElementAt(index + 1);
                    }
                    for (int i = 0; i < children.size(); ++i) {
                        doc.items.insertElementAt(children.elementAt(i), i + index + 1);
                    }
                    BrowserConfig.hotwordCount = children.size();
                    doc.lastItem = PageLoader.lastLayoutItem;
                    doc.contentOffset += PageLoader.hotExtraHeight;
                }
            }
            final PageCacheManager manager;
            if ((manager = PageCacheManager.getInstance()).currentUrl.equals("1")) {
                this.currentDoc.rebuildItems(this.pageId);
            }
        }
    }

    /**
     * Return the synchronization lock object for this page: the current
     * history entry, or a fresh Object when there is none.
     */
    private Object getSyncLock() {
        // Without a current entry a fresh lock is returned each time, so those callers are not
        // mutually excluded.
        if (this.currentEntry == null) {
            return new Object();
        }
        return this.currentEntry;
    }

    /**
     * Clear the selection and, if the focused node is off screen,
     * focus the first visible element.
     */
    public final void resetCounters() {
        this.currentDoc.selStartItem = -1;
        this.currentDoc.selEndItem = -1;
        if (this.visiblePart(this.currentDoc.currentItem) < 0) {
            for (int count = this.currentDoc.items.size(), i = 0; i < count; ++i) {
                final LayoutNode node = (LayoutNode) this.currentDoc.items.elementAt(i);
                if (this.visiblePart(node) >= 0) {
                    this.currentDoc.currentItem = node;
                    this.currentDoc.focusIndex = i;
                    break;
                }
            }
        }
        this.markDirty();
    }

    /**
     * Use the current caret position as the selection anchor.
     */
    public final void saveFocus() {
        this.currentDoc.selStartItem = this.currentDoc.selEndItem;
        this.currentDoc.selStartSub = this.currentDoc.selEndSub;
        this.currentDoc.selStartChar = this.currentDoc.selEndChar;
    }

    /**
     * Clear the selection anchor and place the caret on the focused
     * node, or on the first visible node.
     */
    public final void restoreFocus() {
        this.currentDoc.selStartItem = -1;
        this.currentDoc.selStartSub = -1;
        this.currentDoc.selStartChar = -1;
        final int c1 = this.visiblePart(this.currentDoc.currentItem);
        if (c1 >= 0) {
            this.currentDoc.selEndItem = this.currentDoc.page.primaryBuffer.indexOf(this.currentDoc.currentItem);
            this.currentDoc.selEndSub = c1;
            this.currentDoc.selEndChar = 0;
            return;
        }
        for (int i = 0; i < this.currentDoc.page.primaryBuffer.size(); ++i) {
            final int c;
            if ((c = this.visiblePart((LayoutNode) this.currentDoc.page.primaryBuffer.getObject(i))) >= 0) {
                this.currentDoc.selEndItem = i;
                this.currentDoc.selEndSub = c;
                this.currentDoc.selEndChar = 0;
                return;
            }
        }
    }

    // Index of the node's first part on screen, or -1
    private int visiblePart(final LayoutNode node) {
        int ret = -1;
        if (node != null && (node.isSelectable() || node.isInteractive())) {
            if (node.children != null) {
                for (int i = 0; i < node.children.length; ++i) {
                    if (this.isOnScreen(node.children[i])) {
                        return i;
                    }
                }
                return ret;
            }
            if (this.isOnScreen(node)) {
                ret = 0;
            }
        }
        return ret;
    }

    private boolean isOnScreen(final LayoutNode node) {
        // Nodes within 5 px of the top or bottom edge count as off screen.
        if (node.top + node.height + this.currentDoc.scrollY <= 5 || node.top + this.currentDoc.scrollY >= this.currentDoc.viewHeight - 5) {
            return false;
        }
        return true;
    }

    public final String getFocusText() {
        return this.currentDoc.getSelectedText();
    }

    public final int[] getFocusRect() {
        final int[] rect;
        (rect = this.currentDoc.getCharBounds(this.currentDoc.selEndItem, this.currentDoc.selEndSub, this.currentDoc.selEndChar))[1] += this.currentDoc.scrollY;
        return rect;
    }

    public final byte[] getRawContent() {
        // A page loaded in a tab never shown is still pending: it is committed first, as saveState does.
        this.commitPending();
        if (this.currentDoc != null && this.currentDoc.page != null) {
            return this.currentDoc.page.data;
        }
        return null;
    }

    /**
     * Serialises url, scroll, focus, height, form fields and font size in the order restoreState
     * reads. An unfinished load is aborted and the pending document committed first.
     */
    public final byte[] saveState(final boolean isUnload) {
        if (this.pendingDoc != null && !this.pendingDoc.isComplete()) {
            this.commitNavigation();
        }
        this.commitPending();
        final Vector images = this.currentDoc.buttons;
        final int count = images.size();
        for (int i = 0; i < count; ++i) {
            final LayoutNode el;
            final String src;
            if ((src = (el = (LayoutNode) images.elementAt(i)).getString((short) 148)) != null && src.length() > 0) {
                // On unload, cached images are released. Otherwise their sources are recorded as
                // visited.
                if (isUnload) {
                    Router.imageCache().cancelByUrl(src);
                } else if (!this.visitedUrls.contains(src)) {
                    this.visitedUrls.addElement(src);
                }
            }
        }
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        final DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeUTF(this.currentDoc.url);
            dos.writeInt(this.currentDoc.scrollX);
            dos.writeInt(this.currentDoc.scrollY);
            dos.writeInt(this.currentDoc.focusIndex);
            dos.writeInt(this.currentDoc.contentOffset);
            final HistoryEntry cacheEntry = (this.currentEntry != null) ? this.currentEntry : new HistoryEntry(null, null, null, null);
            cacheEntry.saveForm(this.currentDoc.page);
            // The field count comes from saveForm, but the records are written per field kind. If
            // the two counts differ, restoreState reads the wrong number of records.
            dos.writeInt(cacheEntry.formValues == null ? 0 : cacheEntry.formValues.size());
            cacheEntry.formValues = null;
            for (int nodeCount = this.currentDoc.page.primaryBuffer.size(), i = 0; i < nodeCount; ++i) {
                final LayoutNode widget;
                if ((widget = (LayoutNode) this.currentDoc.page.primaryBuffer.getObject(i)) instanceof FormField) {
                    final FormField inp = (FormField) widget;
                    if (inp.inputType == 3 || inp.inputType == 4) {
                        dos.writeByte(3);
                        dos.writeInt(i);
                        dos.writeBoolean(inp.checked);
                    }
                    if (inp.inputType == 2 || inp.inputType == 1 || inp.inputType == 0 || inp.inputType == 12) {
                        dos.writeByte(2);
                        dos.writeInt(i);
                        dos.writeUTF((inp.text == null) ? "" : inp.text);
                    }
                } else {
                    if (widget instanceof SelectElement) {
                        dos.writeByte(0);
                        dos.writeInt(i);
                        dos.writeInt(((SelectElement) widget).selectedIndex);
                    }
                }
            }
            dos.write(this.currentDoc.fontSize);
            return baos.toByteArray();
        } catch (IOException ioException) {
            return null;
        } finally {
            try {
                dos.close();
            } catch (Exception e) {
            }
            try {
                baos.close();
            } catch (Exception e2) {
            }
        }
    }

    /**
     * Shows a notice for new messages reported in the result list.
     */
    public final void onResultList(final Vector bo) {
        if (bo != null) {
            String msg = "";
            for (int i = 0; i < bo.size(); ++i) {
                final short[] s;
                // Each item is {kind, count}. Only kind 1 with a positive count adds a message
                // notice.
                if ((s = (short[]) bo.elementAt(i))[1] > 0) {
                    switch (s[0]) {
                        case 1:
                            msg = msg + LanguageSettings.translate("qtj_ibg_message") + "(+" + s[1] + ")," + LanguageSettings.translate("qtj_ibg_refresh_messagebox");
                            break;
                        default:
                            break;
                    }
                }
            }
            if (msg.length() > 0) {
                this.host.setFlag(msg, true);
            }
        }
    }

    /**
     * Resend the pending skin request, if any.
     */
    public final void resendPending() {
        if (this.pendingMultipartUpload != null) {
            this.loader.send(this.pageId, this.pendingMultipartUpload);
        }
    }
}
