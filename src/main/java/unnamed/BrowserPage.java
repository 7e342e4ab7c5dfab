/*
 * Holds one browser tab's page: a committed document (currentDoc) shown in the viewport, a pending
 * document (pendingDoc) that the loader fills, and a history vector with an index into it.
 * Navigation methods such as loadUrl, goBack, goForward, reload and the form submitters build an
 * HttpRequest, push or pick a HistoryEntry, create a fresh pending FormPanel and hand the request
 * to the shared PageLoader. The loader's callbacks (onDataObject, onResponse, onList, onDataText,
 * onStatus) fill or abandon that pending document, and paint later swaps it in through
 * commitPending. navigationDirection records whether the load in flight is a new page, a back step
 * or a forward step, so the failure paths can move historyIndex back. Key and pointer input is
 * routed by the state field: 101 browsing, 102 select list open, 103 inline editing. saveState and
 * restoreState write and read the same byte layout: URL, scroll, form values and font size.
 */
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
 * Implements three callback interfaces so the loader and the page cache dispatcher can call back
 * into it; the constructor registers it with the dispatcher under pageId and destroy removes it.
 */
public final class BrowserPage implements Callback, HttpListener, PageCallback {

    // Key under which the loader tracks this page
    public String pageId;
    // Current document rendered in the browser viewport
    public FormPanel currentDoc;
    // Pending document being loaded (not yet committed to display)
    private FormPanel pendingDoc;
    /**
     * Image sources gathered by saveState(false), with duplicates skipped through a contains check
     * before each add.
     */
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
    /**
     * Set by setNeedsRefresh and cleared only by createRequest for action type 2; while set,
     * loadDocument sends nothing and only records the resolved URL when the host allows it.
     */
    private boolean redirecting;
    // Global page id counter
    private static int pageIdCounter;
    /**
     * Set on a touch release just before dispatchClick; editInput reads it once to skip inline
     * numeric editing and then clears it.
     */
    private boolean openedByTap;
    /**
     * Scheduler shared by every page; scheduleHotwordMerge creates it on first use.
     */
    private static TaskScheduler taskQueue;
    public boolean reading;
    // Set while the current entry is being reloaded
    private boolean reloading;
    // Bounding rect for the right-side scrollbar (vertical)
    private final Rect rightScrollBar;
    // Bounding rect for the bottom scrollbar (horizontal)
    private final Rect bottomScrollBar;
    // Set while a page from the history is being restored
    private boolean restoring;
    // Browser navigation history (list of HistoryEntry)
    public Vector history;
    // Current index in the history (points to current page)
    private int historyIndex;
    /**
     * Guards the teardown of the download watcher and pendingDownload in endDownloadWait.
     */
    private final Object requestLock;
    /**
     * Request of a download being waited for; onDataText and onDataObject compare incoming keys
     * and URLs against it, and endDownloadWait cancels and clears it.
     */
    private HttpRequest pendingDownload;
    /**
     * Id of the IdleWatcher tied to the download wait; -1 when there is none.
     */
    private int downloadWatcherId;
    /**
     * Set by createRequest for a skin action (type 5) and cleared by loadDocument and onMessage;
     * stopLoading cancels its URL at the loader and resendPending sends it again.
     */
    private HttpRequest pendingMultipartUpload;
    // History entries being loaded, keyed by the loader's request key
    private Hashtable entryRegistry;
    /**
     * Set by any scroll or drag; paint draws the bars only while it is true and clears it once
     * they have been shown long enough.
     */
    private boolean scrollBarsVisible;
    // Time the scroll bars were shown; -1 when hidden
    private long scrollBarsShownAt;
    // 0 = new page, 1 = back, 2 = forward
    private byte navigationDirection;
    /**
     * Written on Router.current() by the move handlers when control goes to the host at the top or
     * left edge.
     */
    public boolean firstLoad;
    /**
     * Reset to true on every pointer press.
     */
    public boolean canShow;
    // Singleton page loader that sends HTTP requests
    private final PageLoader loader;
    /**
     * Shared menu used for the message box, external URL opening and the tab stack; it is null
     * until assigned, so handleLink's message and type 10 paths and the login token path in
     * applyResponse need it set first.
     */
    public static BrowserMenu browserMenu;
    // Maximum length allowed for the currently focused text input
    private int maxInputLength;
    /**
     * Whether the last press landed on a focusable element; a release only clicks when this is set
     * and no drag happened.
     */
    private boolean touchHit;
    /**
     * Set once a drag actually scrolls, in either the page or the list handler; it stops the
     * release from being taken as a tap and is reset on release.
     */
    public boolean dragged;
    // Set when a press-down touch event is active
    private boolean touchActive;
    /**
     * Last pointer x; each drag step reloads it, so horizontal deltas are measured from the
     * previous move rather than from the press.
     */
    private int touchStartX;
    /**
     * Last pointer y, reloaded on each scroll step in the same way; -1 when no touch is in
     * progress.
     */
    private int touchStartY;
    // Set while a selection handle is being dragged
    private boolean selectingText;
    // 1 = pressed, 2 = vertical drag, 3 = horizontal drag
    private int touchPhase;
    /**
     * One lock for all pages; commitPending and onTimer both replace currentDoc under it, so the
     * hotword merge never runs while a document swap is half done.
     */
    private static Object documentLock;

    static {
        new Object();
        pageIdCounter = 0;
        browserMenu = null;
        documentLock = new Object();
    }

    /**
     * Both documents start as separate empty panels, so commitPending stays idle until the pending
     * panel has a parsed page.
     */
    protected BrowserPage(final ViewController host) {
        // Ids come from a shared counter that wraps at 256, so pageId is the decimal text of a
        // number from 0 to 255.
        this.pageId = new StringBuffer().append(nextId()).append("").toString();
        this.currentDoc = new FormPanel(this.pageId);
        this.pendingDoc = new FormPanel(this.pageId);
        this.visitedUrls = new Vector();
        this.state = 101;
        this.marked = false;
        this.reading = false;
        this.rightScrollBar = new Rect();
        this.bottomScrollBar = new Rect();
        // Starts with room for 5 entries and grows by 2 at a time.
        this.history = new Vector(5, 2);
        // -1 marks an empty history; pushHistory moves it to 0 for the first entry.
        this.historyIndex = -1;
        this.requestLock = new Object();
        this.pendingDownload = null;
        this.downloadWatcherId = -1;
        this.pendingMultipartUpload = null;
        this.scrollBarsShownAt = -1L;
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
        // The dispatcher keeps this page under its id until destroy removes it.
        PageCacheManager.getInstance().dispatcher.addListener(this.pageId, this);
        this.reading = false;
    }

    /**
     * Static synchronized, so the class lock serializes increments from different threads. The
     * counter runs 1, 2, ... 255, then 256 % 256 gives 0, then 1 again, so the first page made
     * gets "1", which commitPending and onTimer treat as the home tab, and ids repeat after 256
     * pages.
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
        // There is nothing to commit when the pending panel is already shown, was dropped by a
        // stop or failure, or has no parsed page yet.
        if (this.currentDoc == this.pendingDoc || this.pendingDoc == null || this.pendingDoc.page == null) {
            shouldCommit = false;
        }
        if (!shouldCommit) {
            return;
        }

        // Before the swap the outgoing document's scroll and form state go into the entry just
        // behind historyIndex; after a new-page load, which pushHistory has already advanced the
        // index for, that is the entry the outgoing document was shown from. A reload keeps the
        // same entry, so this step is skipped.
        if (!this.reloading) {
            final HistoryEntry back = this.getPreviousEntry();
            if (back != null) {
                if (this.currentDoc != null) {
                    back.saveState(this.currentDoc);
                }
            }
        }

        synchronized (documentLock) {
            // On the home tab ("1") a new document resets the hotword offset and count and
            // schedules a fresh merge after the configured delay.
            if (this.pageId.equalsIgnoreCase("1") && this.currentDoc != this.pendingDoc) {
                PageLoader.hotOffset = 0;
                BrowserConfig.hotwordCount = 0;
                this.scheduleHotwordMerge(BrowserConfig.hotwordDelay);
            }
            // The swap, the resize to the viewport and hiding the loading indicator happen
            // together under documentLock, so onTimer never sees a new document that has not been
            // sized yet.
            this.currentDoc = this.pendingDoc;
            this.applyViewport();
            this.host.hideLoading();
        }
    }

    /**
     * Joins attribute 155 of every child part of a multi-part node, or returns the node's own
     * attribute 155 when it has no parts; applyResponse searches the result for a token.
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
            // The whole viewport is filled with the theme's primary colour before the document is
            // drawn over it.
            g.setColor(Router.getTheme().getPrimaryColor());

            g.fillRect(0, 0, this.width, this.height);
            // The swap runs here, before drawing, so the frame that shows a newly loaded page also
            // draws it.
            this.commitPending();
            // A page marked dirty (skin, edited field, tab shown) is drawn anew, not from the kept image.
            if (this.currentDoc != null && this.currentDoc.getDirty()) {
                this.currentDoc.setDirty(false);
                // Resets the renderer so the whole page is redrawn this frame.
                flushDisplay();
            }
            Router.renderer().paint(g, this.currentDoc, this);

            // Below this point only scroll bar drawing and the bar timer run.
            if (!this.scrollBarsVisible) return;

            if (this.currentDoc != null) {
                // Bars are 4 px thick, on the right and bottom edges. With viewWidth 240 and
                // viewHeight 300 the right bar is (236, 0, 4, 300); handlePointerEvent tests taps
                // against these rectangles.
                this.rightScrollBar.setBounds(this.currentDoc.viewWidth - 4, 0, 4, this.currentDoc.viewHeight);
                this.bottomScrollBar.setBounds(0, this.height - 4, this.currentDoc.viewWidth, 4);
                // scrollY is 0 or negative, so -scrollY is the positive offset into the content;
                // the bar is drawn at the right edge, left + width.
                Layout.drawScrollbar(-this.currentDoc.scrollY, this.currentDoc.contentHeight, this.rightScrollBar.left + this.rightScrollBar.width, this.rightScrollBar.top, this.rightScrollBar.height, g);
                Layout.drawHorizontalBar(-this.currentDoc.scrollX, this.currentDoc.contentWidth, this.bottomScrollBar.left, this.bottomScrollBar.top + this.bottomScrollBar.height, this.bottomScrollBar.width, g);
            } else {
                // With no document the rectangles collapse to zero size, so taps cannot hit them.
                this.rightScrollBar.setBounds(0, 0, 0, 0);
                this.bottomScrollBar.setBounds(0, 0, 0, 0);
            }
            this.host.showHome();

            // Hide the scroll bars 500 ms after they were shown.
            final long now = System.currentTimeMillis();
            // The time is stamped on the first frame that draws the bars, and a frame drawn more
            // than 500 ms later hides them. During long scrolling the bars drop out after 500 ms
            // even though scrolling goes on; the next scroll sets them visible again with the time
            // cleared, so the next frame stamps a new start.
            if (this.scrollBarsShownAt != -1L) {
                if (now - this.scrollBarsShownAt > 500L) {
                    this.scrollBarsShownAt = -1L;
                    this.scrollBarsVisible = false;
                }
            } else {
                this.scrollBarsShownAt = now;
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Mark the page as dirty and request a redraw, if a document is loaded.
     */
    public final void markDirty() {
        // Without a parsed page nothing is marked and no redraw is asked for.
        if (this.currentDoc != null && this.currentDoc.page != null) {
            this.currentDoc.setDirty(true);
            this.requestRedraw();
        }
    }

    public static void flushDisplay() {
        Router.renderer().reset();
    }

    /**
     * Reads the layout written by saveState: URL, scrollX, scrollY, focus index (read but
     * dropped), content height, a count of tagged form values, then one font size byte.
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
        // On a short or broken stream the fields read so far are kept and the rest keep their
        // defaults; for example, a stream that ends after the URL restores it with scroll 0 and
        // the default font size.
        try {
            url = dis.readUTF();
            scrollX = dis.readInt();
            scrollY = dis.readInt();
            dis.readInt();
            contentHeight = dis.readInt();
            final int count = dis.readInt();
            for (int i = 0; i < count; ++i) {
                final byte kind = dis.readByte();
                // Tag 3 holds a boolean (checked state), tag 2 a string (field text) and tag 0 an
                // int (select index), each keyed by the node's index in the page's primary buffer;
                // entries with any other tag are skipped without reading their value.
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
        // A new history entry is pushed for the saved URL and becomes current, and the decoded
        // form values are attached to it so its restoreState can write them back into the fields.
        final HttpRequest request = new HttpRequest(url);
        final HistoryEntry entry = new HistoryEntry(request.url, request.body, request.getHeader("Referer"), request.method);
        this.pushHistory(entry);
        this.currentEntry = entry;
        this.currentEntry.formValues = formFields;
        // The saved raw bytes are parsed through the loader with this page as the callback instead
        // of being fetched again.
        this.loader.loadWithCallback(this.pageId, url, rawContent, this);
        // Form values are applied only if the pending panel has a page at this point, after which
        // the map is cleared at once so it is not applied twice.
        if (this.pendingDoc.page != null) {
            this.currentEntry.restoreState(this.pendingDoc);
        }
        this.currentEntry.formValues = null;
        // The saved URL, scroll offsets, font size and content height override what parsing
        // produced, so the page comes back where it was left.
        this.pendingDoc.url = url;
        this.pendingDoc.scrollX = scrollX;
        this.pendingDoc.scrollY = scrollY;
        this.pendingDoc.fontSize = fontSize;
        this.pendingDoc.contentHeight = contentHeight;
        // Committed at once instead of waiting for the next paint.
        this.commitPending();
    }

    public final void loadUrl(final String url) {
        // false means no Referer header is added, unlike link clicks, which go through
        // loadDocument(url, true).
        this.loadDocument(url, false);
    }

    /**
     * Reload the current history entry, or the current URL when there is none.
     */
    public final void reload() {
        // Does nothing without a document. When there is no current entry the document's URL is
        // loaded as a brand-new page, which pushes a history entry.
        if (this.currentDoc != null) {
            synchronized (this.getSyncLock()) {
                if (this.currentEntry != null) {
                    this.reloading = true;
                    // The entry's URL is the final URL after redirects (applyResponse stores it),
                    // so copying it to originalUrl makes the reload request the address that is
                    // actually shown.
                    if (this.currentEntry.url != null && this.currentEntry.url.length() > 0) {
                        this.currentEntry.originalUrl = this.currentEntry.url;
                    }
                    // A fresh pending panel is made for the same entry; no new entry is pushed
                    // because prepareRequest is bypassed.
                    this.createPending(this.currentEntry);
                    // Direction 0 means a failed reload is handled as a new page in
                    // stopLoading/onDataText. The reloading flag keeps the entry itself from
                    // being removed.
                    this.navigationDirection = 0;
                    // 50 is the default request type; a URL carrying a bookmark or skin action can
                    // still turn this into a POST in createRequest.
                    final HttpRequest request = this.createRequest(this.currentEntry.originalUrl, 50);
                    this.loader.send(this.pageId, request);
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
    private void applyVerticalMove(final int distance, final boolean upward, final LayoutNode oldFocus) {
        // Distance 0 means the focus moved without scrolling. When the document sits at the very top
        // (cursor < 10, scrollY 0) and the move went upward, control is handed to the host,
        // for example to the address bar.
        if (distance == 0 && this.currentDoc.cursorY < 10 && this.currentDoc.scrollY == 0) {
            if (upward) {
                this.host.showLoading();
                Router.current().firstLoad = true;
            }
        } else if (distance == 0) {
            Router.getTheme().setEnabled(true);
            if (distance == 0 && oldFocus != this.currentDoc.currentItem) {
                if (oldFocus != null) this.drawElementRect(oldFocus);
                if (this.currentDoc.currentItem != null) this.drawElementRect(this.currentDoc.currentItem);
            }
            // Passes the whole viewport to host.setBounds after the focus rects.
            this.host.setBounds(0, 0, this.width, this.height);
        } else {
            // A non-zero distance is in pixels, and the renderer shifts by it.
            Router.renderer().scrollBy(distance);
            if (null != this.currentDoc.currentItem) this.drawElementRect(this.currentDoc.currentItem);
            this.scrollBarsVisible = true;
            this.requestRedraw();
        }
        return;
    }

    /**
     * A node laid out in several parts (children) gets one rect per part; others get their own
     * bounds. Adding scrollY, which is 0 or negative, turns document coordinates into screen ones:
     * top 400 at scrollY -300 is drawn at y 100.
     */
    private void drawElementRect(final LayoutNode node) {
        if (node.children != null && node.children.length != 0) {
            for (int count = node.children.length, i = 0; i < count; ++i) {
                final LayoutNode part = node.children[i];
                this.host.setBounds(part.left, part.top + this.currentDoc.scrollY, part.width, part.height);
            }
        } else {
            this.host.setBounds(node.left, node.top + this.currentDoc.scrollY, node.width, node.height);
        }
    }

    /**
     * Returns -1 without a document, otherwise the document's scroll distance; upward is false, so
     * reaching the top here never hands control to the host.
     */
    public final int scrollDown() {
        int ret = -1;
        if (this.currentDoc != null) {
            final LayoutNode oldFocus = this.currentDoc.currentItem;
            ret = this.currentDoc.scrollDown();
            this.applyVerticalMove(ret, false, oldFocus);
        }
        return ret;
    }

    public final void moveUp() {
        // The caret rectangle is taken before extendSelectionUp() moves the caret, so highlightRect
        // can repaint both the old and the new caret.
        this.highlightRect(this.currentDoc.getCharBounds(this.currentDoc.selEndItem, this.currentDoc.selEndSub, this.currentDoc.selEndChar), this.currentDoc.extendSelectionUp());
    }

    public final int scrollUp() {
        // The theme is enabled before the document check, so it happens even without a document.
        Router.getTheme().setEnabled(true);
        int ret = -1;
        if (this.currentDoc != null) {
            final LayoutNode oldFocus = this.currentDoc.currentItem;
            ret = this.currentDoc.scrollUp();
            this.applyVerticalMove(ret, true, oldFocus);
        }
        return ret;
    }

    /**
     * Same caret repaint as moveUp, with the caret moving one line down.
     */
    public final void moveDown() {
        this.highlightRect(this.currentDoc.getCharBounds(this.currentDoc.selEndItem, this.currentDoc.selEndSub, this.currentDoc.selEndChar), this.currentDoc.extendSelectionDown());
    }

    /**
     * Returns -1 without a document; leftward true lets a -1 result at the left edge hand control
     * to the host.
     */
    public final int scrollLeft() {
        int ret = -1;
        if (this.currentDoc != null) {
            ret = this.currentDoc.scrollLeft();
            this.applyHorizontalMove(ret, true);
        }
        return ret;
    }

    /**
     * selectNext's return value is the scroll amount that highlightRect passes to the renderer
     * when it is not zero.
     */
    public final void moveRight() {
        this.highlightRect(this.currentDoc.getCharBounds(this.currentDoc.selEndItem, this.currentDoc.selEndSub, this.currentDoc.selEndChar), this.currentDoc.selectNext());
    }

    /**
     * Rightward moves never hand control to the host, even when the document reports -1.
     */
    public final int scrollRight() {
        int ret = -1;
        if (this.currentDoc != null) {
            ret = this.currentDoc.scrollRight();
            this.applyHorizontalMove(ret, false);
        }
        return ret;
    }

    /**
     * -1 means the line move found nothing. For the upward case this hands control to the host,
     * the same as applyVerticalMove does at the top.
     */
    private void applyHorizontalMove(final int distance, final boolean leftward) {
        if (distance == -1) {
            if (leftward) {
                this.host.showLoading();
                Router.current().firstLoad = true;
            }
        } else {
            // Any result other than -1, including 0, scrolls the renderer and marks the whole
            // viewport for repaint.
            Router.renderer().scrollByX(distance);
            this.scrollBarsVisible = true;
            this.host.setBounds(0, 0, this.width, this.height);
        }
    }

    /**
     * moveCursorBack moves the caret one character left; its return value is the scroll amount.
     */
    public final void moveLeft() {
        this.highlightRect(this.currentDoc.getCharBounds(this.currentDoc.selEndItem, this.currentDoc.selEndSub, this.currentDoc.selEndChar), this.currentDoc.moveCursorBack());
    }

    public final int pageUp(final boolean autoNav) {
        // Paging is refused while a history restore is in flight, because the document on screen
        // is about to be replaced.
        if (this.restoring) {
            return -1;
        }
        if (this.currentDoc != null) {
            final LayoutNode oldFocus = this.currentDoc.currentItem;
            int ret = this.currentDoc.pageUp(false);
            this.applyVerticalMove(ret, true, oldFocus);
            return ret;
        }
        return -1;
    }

    /**
     * Returns -1 while restoring or without a document; otherwise the distance that
     * applyVerticalMove scrolls the renderer by.
     */
    public final int pageDown() {
        if (this.restoring) {
            return -1;
        }
        if (this.currentDoc != null) {
            final LayoutNode oldFocus = this.currentDoc.currentItem;
            int ret = this.currentDoc.pageDown();
            this.applyVerticalMove(ret, false, oldFocus);
            return ret;
        }
        return -1;
    }

    /**
     * Scroll to top of the document.
     */
    public final void scrollToTop() {
        if (this.restoring) {
            return;
        }
        if (this.currentDoc != null) {
            final LayoutNode oldFocus = this.currentDoc.currentItem;
            // Focus is re-picked at the new cursor after the jump, so it lands on an element that
            // is now on screen.
            this.applyVerticalMove(this.currentDoc.scrollToTop(), true, oldFocus);
            this.currentDoc.focusAtCursor();
        }
    }

    /**
     * Scroll to bottom of the document.
     */
    public final void scrollToBottom() {
        if (this.restoring) {
            return;
        }
        if (this.currentDoc != null) {
            final LayoutNode oldFocus = this.currentDoc.currentItem;
            // Same as scrollToTop, toward the end; upward is false, so no handoff to the host can
            // happen.
            this.applyVerticalMove(this.currentDoc.scrollToBottom(), false, oldFocus);
            this.currentDoc.focusAtCursor();
        }
    }

    /**
     * Abandon the page being loaded: restore the history position for the
     * navigation direction, drop the pending document and stop the loader.
     */
    public final void stopLoading() {
        // The entry's request URL is taken before currentEntry is replaced below, so the loader
        // can still cancel the request that is in flight.
        final String oldUrl = (this.currentEntry != null) ? this.currentEntry.originalUrl : null;
        // Only a separate pending panel means a load is in progress; if currentDoc is pendingDoc
        // the history is left alone.
        if (this.currentDoc != null && this.currentDoc != this.pendingDoc) {
            // Undoes what the navigation did to the history. A new page drops its pushed entry,
            // except during a reload or when it is the only one left. A back step gave the index
            // one less, so it is raised again (3 went to 2 and now back to 3); a forward step is
            // undone the other way.
            if (this.navigationDirection == 0) {
                if (!this.reloading && this.hasPrevious()) {
                    this.removeEntryFromHistory(this.currentEntry);
                }
            } else if (this.navigationDirection == 1) {
                this.historyIndex++;
            } else if (this.navigationDirection == 2) {
                this.historyIndex--;
            }
            // Dropping the pending panel stops commitPending from ever showing the partial page.
            this.pendingDoc = null;
            this.currentEntry = this.getCurrentEntry();
        }
        this.reloading = false;
        // Code 2 ends any download wait without telling the host.
        this.endDownloadWait(2, false);
        // A skin upload in flight is cancelled by its own URL, and then the entry URL's request is
        // left alone.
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
    private void stopCurrentLoad() {
        // Cancels the request for the entry being restored, so its late response cannot replace
        // the entry that goBack or goForward opens next.
        if (this.currentEntry != null) {
            this.loader.removeMatching(this.pageId, this.currentEntry.originalUrl);
        }
    }

    /**
     * Set the visible viewport size and recompute layout accordingly.
     */
    public final void setViewport(final int width, final int height, final int topOffset) {
        // Nothing happens when size and inset are unchanged, so repeated calls with the same
        // values do not relayout.
        if (this.width != width || this.height != height || this.topInset != topOffset) {
            this.width = width;
            this.height = height;
            this.topInset = topOffset;
            this.applyViewport();
            Router.renderer().resize(width, height);
            // The global copy of the size is stored as short values.
            BrowserConfig.setScreenSize((short) width, (short) height);
        }
    }

    private void applyViewport() {
        if (this.currentDoc != null) {
            // The document gets the viewport minus the top inset: height 320 with inset 20 gives a
            // 300 px tall view. createPending uses the same formula for new panels.
            this.currentDoc.setViewSize(this.width, this.height - this.topInset);
        }
    }

    public final void showPage() {
        // The loader is told which page is in front before the page is shown and marked for a full
        // repaint.
        this.loader.setCurrentUrl(this.pageId);
        Router.show(this);
        this.markDirty();
    }

    public final void clearImages() {
        if (this.currentDoc != null) {
            // Empties the document's normalImages collection; nothing happens without a document.
            this.currentDoc.normalImages.clear();
        }
    }

    public final boolean goBack() {
        // A restore still in flight is cancelled first, so its response cannot land on the entry
        // opened next.
        if (this.restoring) {
            this.stopCurrentLoad();
        }
        final HistoryEntry back;
        // Returns false when there is no entry behind the current one (index 0 or empty history).
        if ((back = this.getPreviousEntry()) == null) {
            return false;
        }
        // openEntry runs before the index moves; navigationDirection 1 lets stopLoading and
        // onDataText raise the index again if this load fails.
        synchronized (this.getSyncLock()) {
            this.openEntry(back);
            this.navigationDirection = 1;
            --this.historyIndex;
        }
        return true;
    }

    private void openEntry(final HistoryEntry entry) {
        // The outgoing document's scroll and form values are saved into its entry, so coming back
        // to it later restores them.
        if (this.currentEntry != null && this.currentDoc != null) {
            this.currentEntry.saveState(this.currentDoc);
            if (this.currentDoc.page != null) {
                this.currentEntry.saveForm(this.currentDoc.page);
            }
        }
        this.currentEntry = entry;
        this.createPending(entry);
        // A stored copy of the page is parsed again at the entry's font size without touching the
        // network.
        if (entry.content != null) {
            // restoring blocks input until finishPending commits the restored document.
            this.restoring = true;
            this.loader.fetchBuffer(this.pageId, entry.content, entry.fontSize);
            return;
        }
        // An entry marked expired by clearHistoryEntries is fetched again as a plain request for
        // its URL.
        if (entry.expired) {
            final HttpRequest request = new HttpRequest(entry.url);
            // restoring stays false here, so the response is applied as a fresh page instead of a
            // restore.
            this.loader.send(this.pageId, request);
            return;
        }
        // Otherwise the original request is replayed with its method, referer and post data; the
        // entry is filed under the loader's token so onDataText can drop it on failure and
        // applyResponse can unregister it when the restore completes.
        this.restoring = true;
        if (entry != null) {
            final String token = this.loader.queueFormPost(this.pageId, entry.url, entry.referer, entry.method, entry.postData);
            if (this.entryRegistry == null) {
                this.entryRegistry = new Hashtable(1);
            }
            this.entryRegistry.put(token, entry);
        }
    }

    public final boolean goForward() {
        if (this.restoring) {
            this.stopCurrentLoad();
        }
        // The entry after historyIndex, or null at the end of the history.
        final int forwardIdx = this.historyIndex + 1;
        final HistoryEntry forward = (forwardIdx < this.history.size()) ? ((HistoryEntry) this.history.elementAt(forwardIdx)) : null;
        if (forward == null) {
            // With no forward entry, the document's next-page URL is loaded as a new page when the
            // loader says it matches the host; otherwise false is returned.
            if (this.loader.matchesHost(this.pageId, this.currentDoc.nextUrl)) {
                this.loadDocument(this.currentDoc.nextUrl, false);
                return true;
            }
            return false;
        } else {
            // openEntry runs before the index moves; direction 2 lets failure handlers lower the
            // index again.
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
        // The loader drops this page's work before the history is cleared; afterwards history is
        // null, so the page is not to be used for navigation again.
        this.loader.removePage(this.pageId);
        if (this.history != null) {
            this.history.removeAllElements();
            this.history = null;
        }
        this.currentDoc.dispose();
        PageCacheManager.getInstance().dispatcher.removeListener(this);
    }

    /**
     * Navigate to an #anchor within the current page.
     * Searches the nodes for a matching name/id.
     * Returns true if the anchor was found and scrolled to.
     */
    private boolean handleAnchor(final String url) {
        if (this.restoring) {
            return false;
        }
        // A URL of just "#" (or shorter) is not an anchor.
        if (url == null || url.length() <= 1) {
            return false;
        }
        // The leading '#' is cut, so "#sec2" looks for "sec2".
        final String target = url.substring(1);
        final DataBuffer anchors = this.currentDoc.page.primaryBuffer;
        // Nodes are searched in document order, and the first whose name or id equals the target
        // wins; the returned distance from scrollToItem is handed to the renderer.
        for (int i = 0; i < anchors.size(); ++i) {
            final LayoutNode node = (LayoutNode) anchors.getObject(i);
            final String name = node.getString((short) 114);
            final String id = node.getString((short) 127);
            if (target.equals(name) || target.equals(id)) {
                final int nextIndex = this.currentDoc.scrollToItem(i);
                Router.renderer().scrollBy(nextIndex);
                return true;
            }
        }
        // "top" and "bottom" are handled only when no node carries that name or id, since the
        // search runs first; an element with id "top" is scrolled to instead.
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

    private void startRequest(final HttpRequest request) {
        // History and the pending panel are set up before the send; sendRequest then marks the
        // load as a new page.
        this.prepareRequest(request);
        this.sendRequest(this.pageId, request);
    }

    private void prepareRequest(final HttpRequest request) {
        if (request == null) {
            return;
        }
        if (this.pendingDoc != null && this.currentDoc.baseUrl != this.pendingDoc.baseUrl
                && !ByteUtil.equalBytes(null, null)) {
            this.removeEntryFromHistory(this.currentEntry);
            this.currentEntry = this.getCurrentEntry();
        }
        // The page being left keeps its scroll and form state in its own entry before the new
        // entry becomes current.
        if (this.currentEntry != null && this.currentDoc != null) {
            this.currentEntry.saveState(this.currentDoc);
            if (this.currentDoc.page != null) {
                this.currentEntry.saveForm(this.currentDoc.page);
            }
        }
        if (this.currentEntry != null) {
            // When the upper-cased URL contains a particular marker string, the current entry is
            // removed so the new entry takes its place instead of stacking after it.
            final String upperUrl = request.url.toUpperCase();
            if (upperUrl.indexOf("MTT-Q-GUID") != -1 && this.history.size() > 0) {
                this.removeEntryFromHistory(this.currentEntry);
            }
        }
        // The entry records URL, body, Referer and method, which openEntry uses to replay the
        // request on back or forward.
        final HistoryEntry entry = new HistoryEntry(request.url, request.body, request.getHeader("Referer"), request.method);
        this.pushHistory(entry);
        this.currentEntry = entry;
        // The pending panel is created for the new entry, which becomes the lock object through
        // getSyncLock.
        synchronized (this.getSyncLock()) {
            this.createPending(this.currentEntry);
        }
    }

    /**
     * Resolves the URL against the current page and starts loading it,
     * or hands it to the host when the page is set to open links externally.
     */
    private void loadDocument(final String url, final boolean silent) {
        // A new navigation ends any download wait quietly, leaves reload mode and forgets an
        // earlier skin upload before building its request.
        this.endDownloadWait(2, false);
        this.reloading = false;
        this.pendingMultipartUpload = null;
        final String referer = FormPanel.refererOf(this.currentDoc);
        // Without a referer from the current document, the raw URL becomes its base URL.
        if (referer == null) {
            this.currentDoc.baseUrl = url;
        }
        // A relative link is resolved against the current document's referer before the request is
        // built.
        final String fullUrl = UrlUtil.resolve(url, referer);
        final HttpRequest request = this.createRequest(fullUrl, 50);
        // createRequest returns null when a skin cannot be installed; it has already shown the
        // alert then.
        if (request == null) return;

        if (!this.redirecting) {
            // silent is true for link and option clicks, and only then is the Referer header set.
            if (silent) {
                request.putHeader("Referer", referer);
            }
            this.markVisited();
            // A skin upload request (type 57) equals the pendingMultipartUpload that createRequest
            // just stored, so it is sent straight to the loader without a history entry or a
            // pending panel.
            if (request.requestType == 57 && request.equals(this.pendingMultipartUpload)) {
                this.loader.send(this.pageId, request);
                return;
            }
            this.startRequest(request);
            return;
        }
        // In redirecting mode nothing is loaded; an allowed URL is only recorded and the focused
        // link marked visited.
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
            // The action parameter is read only from the browser's own hosts or a skin path URL.
            if (BrowserConfig.isOwnHost(UrlUtil.getHost(actionUrl)) || actionUrl.indexOf("203.0.113.7/skin") > 0) {
                final String actionType = ByteUtil.queryParam("KmttWap_Act", actionUrl);
                if (actionType != null && actionType.length() > 0) {
                    // A value that is not a number throws, and the catch turns that into -1, the
                    // same as no action.
                    return Integer.parseInt(actionType);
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
        HttpRequest request = new HttpRequest(url);
        // Without an action this stays a plain request of the given default type.
        request.requestType = defaultAction;
        final int actionType = parseActionType(url);
        // Action 2 replaces the request with a type 55 POST whose body is the exported bookmark
        // tree, and leaves redirecting mode.
        if (actionType == 2) {
            this.redirecting = false;
            final byte[] bookmarks = BookmarkTree.export();
            request = new HttpRequest(55, url, bookmarks);
            request.method = "POST";
            request.putHeader("Content-Type", "application/multipart-formdata");
        } else if (actionType == 3) {
            request.requestType = 57;
            request.method = "POST";
            request.queuePosition = 5;
            request.putHeader("Content-Type", "application/multipart-formdata");
            request.handled = true;
        } else if (actionType == 5) {
            if (UiTheme.canAllocate(UiTheme.readIdParam(url))) {
                request.requestType = 57;
                request.method = "POST";
                request.queuePosition = 5;
                request.putHeader("Content-Type", "application/multipart-formdata");
                request.handled = true;
                this.pendingMultipartUpload = request;
                final String idStr = ByteUtil.queryParam("id", url);
                if (idStr != null) {
                    try {
                        final int id = Integer.parseInt(idStr);
                        // If the id parameter names a slot already in use, the user is told and
                        // null is returned, so no request is sent.
                        if (UiTheme.isSlotAssigned(id)) {
                            request = null;
                            this.host.setNumber(LanguageSettings.translate("qtj_skin_exist_alert"), BrowserMenu.alertTypeInfo);
                        }
                    } catch (Exception e) {
                        // ignore parse failure
                    }
                }
            } else {
                // No free slot: the "full" alert is shown and no request is built.
                this.host.setNumber(LanguageSettings.translate("qtj_skin_full_alert"), BrowserMenu.alertTypeError);
                return null;
            }
        }
        return request;
    }

    /**
     * Sends a request for this page with an optional Referer header.
     */
    public final void onMessage(final String cacheKey, final String requestUrl, final String referrer) {
        if (cacheKey == this.pageId) {
            this.pendingMultipartUpload = null;
            // Sent without prepareRequest, so no history entry or pending panel is created for it.
            final HttpRequest request = new HttpRequest(requestUrl);
            if (referrer != null) {
                request.putHeader("Referer", referrer);
            }
            this.sendRequest(cacheKey, request);
        }
    }

    /**
     * The page and its current document hold the same input state, which the document's own code
     * can read.
     */
    private void setState(final int state) {
        this.state = state;
        if (this.currentDoc != null) {
            this.currentDoc.state = state;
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
        final LayoutNode focused = this.currentDoc.currentItem;
        if (focused == null) {
            return;
        }
        // Attribute 200 is the script node id; Integer.MIN_VALUE here and elsewhere in this code
        // means the attribute is absent.
        final int scriptNode = focused.getInt((short) 200);
        switch (focused.kind) {
            // A collapsible header: the hidden flag of the node right after it tells whether the
            // section is collapsed now, and reflowAfterToggle flips it and shifts the nodes below.
            case 50: {
                final LayoutNode header = focused;
                final DataBuffer nodes = header.source.primaryBuffer;
                final int headerIdx = nodes.indexOf(header);
                final LayoutNode nextNode = (LayoutNode) nodes.getObject(headerIdx + 1);
                final boolean hidden = nextNode.hidden;
                this.reflowAfterToggle(header, null, this.currentDoc, hidden);
                this.markDirty();
                break;
            }
            case 3:
            /* fallthrough */
            case 49: {
                if (scriptNode != Integer.MIN_VALUE) {
                    this.submitForm(scriptNode, (byte) 183, autoNav);
                    return;
                }
                // Attribute 12 is the link type: 2 follows the href, and 93 with a form id
                // (attribute 201) runs the matching form's action; any other type does nothing.
                final int linkType = focused.getInt((short) 12);
                if (linkType == 2) {
                    final String href = focused.getString((short) 110);
                    if (href != null) {
                        this.handleLink(href, focused);
                    }
                    break;
                }
                final int formId;
                if (linkType == 93 && (formId = focused.getInt((short) 201)) != Integer.MIN_VALUE) {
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
                if (focused instanceof FormField) {
                    final FormField field = (FormField) focused;
                    // inputType 3 flips the box. inputType 4 is a radio button: its form picks it,
                    // or without a form every radio on the page with the same name (compared
                    // ignoring case) is cleared before this one is checked.
                    if (field.inputType == 3) {
                        field.checked = !field.checked;
                        this.markDirty();
                    } else if (field.inputType == 4) {
                        if (field.form != null) {
                            field.form.markSelected(field);
                        } else {
                            final DataBuffer radios = field.source.primaryBuffer;
                            for (int count = radios.size(), i = 0; i < count; ++i) {
                                final Object o = radios.getObject(i);
                                if (o instanceof FormField) {
                                    final FormField inp = (FormField) o;
                                    if (inp.inputType == 4 && inp.fieldName != null && inp.fieldName.equalsIgnoreCase(field.fieldName)) {
                                        inp.checked = false;
                                    }
                                }
                            }
                            field.checked = true;
                        }
                    }
                    this.markDirty();
                    return;
                }
                break;
            case 19:
                // A plugin object opens the host's file chooser.
                this.host.showFileChooser();
                return;
            case 21:
                // A script node id takes precedence over the element's own form behaviour.
                if (scriptNode != Integer.MIN_VALUE) {
                    this.submitForm(scriptNode, (byte) 183, autoNav);
                    return;
                }
                if (focused instanceof FormField) {
                    final FormField field = (FormField) focused;
                    // inputType 8 calls prepareParts on the field's form and repaints; inputType 7
                    // submits the form; other types do nothing.
                    if (field.inputType == 8) {
                        field.form.prepareParts();
                        this.markDirty();
                        break;
                    }
                    if (field.inputType == 7) {
                        this.submitFormElement(field, autoNav);
                    }
                    return;
                }
                break;
            case 22:
            case 23:
                if (focused instanceof SelectElement) {
                    // Opens the in-page option list and switches to state 102.
                    this.openSelectList((SelectElement) focused);
                    return;
                }
                break;
            case 30:
                if (focused instanceof FormField) {
                    final FormField[] loginFields = this.currentDoc.findLoginFields();
                    // Editing is skipped only when the field is one of the page's login fields, a
                    // login field exists and the host is busy; any other text field opens its
                    // editor.
                    if (focused != loginFields[0] && focused != loginFields[1] || loginFields[0] == null || !this.host.isBusy()) {
                        this.editInput();
                    }
                    return;
                }
                break;
            case 36: {
                // Image links: a script id submits to the script, an image input submits its form,
                // and otherwise the href is followed.
                if (scriptNode != Integer.MIN_VALUE) {
                    this.submitForm(scriptNode, (byte) 183, autoNav);
                    return;
                }
                if (focused instanceof FormField) {
                    this.submitFormElement((FormField) focused, autoNav);
                    return;
                }
                final String href = focused.getString((short) 110);
                if (href != null) {
                    final String src = focused.getString((short) 148);
                    // State 1 marks a speed-dial entry. The Facebook one also resets the session
                    // before navigating.
                    if (focused.state == 1) {
                        BrowserMenu.countEvent("Speeddial_java");
                        if (src.indexOf("Facebook") != -1) {
                            if (BrowserConfig.newCheckIn || BrowserConfig.newMessage || BrowserConfig.pendingCount > 0) {
                                BrowserConfig.badgeCounted = false;
                            }
                            BrowserConfig.resetSession();
                        }
                    }
                    this.handleLink(href, focused);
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
        // When called from the key or tap path with both login fields filled, the host may take
        // over (confirmAction), and then nothing is sent.
        if (autoNav && this.canSubmit()) {
            return;
        }
        try {
            if (form.kind == 1) {
                final boolean sendReferer = form.upload;
                final String action = form.name;
                // method 0 means POST; anything else builds a GET.
                final boolean post = form.method == 0;
                // Variables in the action are replaced with field values before the action is
                // resolved against the document URL.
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
                final HttpRequest request;
                if (post) {
                    request = new HttpRequest(url);
                    request.body = ByteUtil.encodeUtf8(data);
                    request.method = "POST";
                } else {
                    final String fullUrl;
                    if (url.indexOf(63) < 0) {
                        fullUrl = new StringBuffer().append(url).append('?').append(data).toString();
                    } else {
                        if (url.charAt(url.length() - 1) != '&') {
                            url = new StringBuffer().append(url).append('&').toString();
                        }
                        fullUrl = new StringBuffer().append(url).append(data).toString();
                    }
                    request = new HttpRequest(fullUrl);
                    request.method = "GET";
                }
                final String referer = FormPanel.refererOf(this.currentDoc);
                // The Referer is sent only when the form's upload flag is set.
                if (sendReferer) {
                    request.putHeader("Referer", referer);
                }
                this.startRequest(request);
                return;
            }
            // Kind 2 goes back only when there is an entry behind; kind 3 reloads; other kinds do
            // nothing.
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
    private void reflowAfterToggle(final LayoutNode header, final LayoutNode last, final FormPanel doc, final boolean wasHidden) {
        final DataBuffer nodes = header.source.primaryBuffer;
        final int headerIdx = nodes.indexOf(header);
        final int first = headerIdx + 1;
        // Attribute 204 is the number of nodes in the section: with the header at index 10 and a
        // count of 3, nodes 11 to 13 are toggled.
        final int lastIdx = headerIdx + header.getInt((short) 204);
        // Read before the loop rewrites the flags; it only decides, together with last, where
        // shifting begins.
        final boolean stateChanged = ((LayoutNode) nodes.getObject(lastIdx)).hidden != wasHidden;
        // The section's nodes get the opposite of their old hidden state, and the loop stops at
        // the end of the buffer.
        for (int k = first; k <= lastIdx && k < nodes.size(); ++k) {
            ((LayoutNode) nodes.getObject(k)).hidden = !wasHidden;
        }
        final LayoutNode lastNode = (LayoutNode) nodes.getObject(lastIdx);
        int delta = 0;
        // When collapsing and the next node is another header, the shift is the gap between that
        // header's top and this header's bottom.
        if (!wasHidden && lastIdx + 1 < nodes.size()) {
            final LayoutNode next = (LayoutNode) nodes.getObject(lastIdx + 1);
            if (next.kind == 50) {
                delta = next.top - (header.top + header.height);
            }
        }
        if (delta == 0) {
            // Otherwise it is the distance from the header's bottom to the section's last node
            // bottom plus 3 px: header top 100, height 20, last node bottom 260 gives 143.
            delta = lastNode.getBounds().top + lastNode.getBounds().height - header.top - header.height + 3;
        }
        int startIdx = lastIdx + 1;
        // Expanding pushes later nodes down by the amount and collapsing pulls them up; the
        // content height changes by the same amount.
        final int shift = wasHidden ? delta : (-delta);
        doc.contentHeight += shift;
        final int lastPos;
        // If a previously laid-out last node lies further down, shifting starts after it.
        if (stateChanged && last != null && (lastPos = nodes.indexOf(last)) > startIdx) {
            startIdx = lastPos + 1;
        }
        // Nodes are shifted up to the document's last laid-out item, or to the end of the buffer
        // when it has none; parts of multi-part nodes move with them.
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
        // Expanding a header whose attribute 157 is 0 scrolls so the header sits at the top of the
        // view.
        if (wasHidden && header.getInt((short) 157) == 0) {
            doc.scrollY = -header.top;
        }
        doc.clampVertical();
        // The cursor moves with the scroll change: scrollY going from -500 to -300 gives a delta
        // of -200 and raises cursorY by 200.
        final int deltaScroll = oldScrollY - doc.scrollY;
        doc.cursorY -= deltaScroll;
        // The focusable item list is rebuilt, since nodes were hidden, shown and moved.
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
    private void handleLink(final String href, final LayoutNode link) {
        if (link instanceof Hotword) {
            BrowserMenu.countEvent("hotword");
        }
        String url = href;
        // Document mode 1 (WML variables) substitutes the variables in the href before it is used.
        if (link.source.mode == 1) {
            // The trimmed href has its variables filled from the document's fields.
            url = FormPanel.substituteVariables(this.currentDoc.fieldsByKey, new String(href).trim(), true);
        }
        if (url.length() <= 0) return;

        // An in-page anchor only marks the link visited, scrolls and repaints; no request is made.
        if (url.startsWith("#")) {
            this.markVisited();
            this.handleAnchor(url);
            this.requestRedraw();
            return;
        }

        // The type is taken from the href resolved against the referer, while page loads below
        // pass url on to loadDocument.
        final String fullUrl = UrlUtil.resolve(href, FormPanel.refererOf(this.currentDoc));
        final short urlType = UrlUtil.getUrlType(fullUrl);
        switch (urlType) {
            case 1:
            case 5:
            case 9:
                this.loadDocument(url, true);
                break;
            case 2: {
                String number = "";
                // The number after a known phone prefix is handed to the host; with neither prefix
                // the number is empty.
                if (ByteUtil.startsWithIgnoreCase(href, "wtai://wp/mc;")) {
                    number = href.substring("wtai://wp/mc;".length());
                } else if (ByteUtil.startsWithIgnoreCase(href, "tel:")) {
                    number = href.substring(4);
                }
                this.host.openPage(number);
                break;
            }
            case 6: {
                String body = "";
                // The first four characters are skipped as the scheme prefix: with a
                // four-character prefix P, "P123?body=hi" gives recipient "123" and body "hi", and
                // without '?' everything after the prefix is the recipient.
                final int idx = fullUrl.indexOf("?");
                String to;
                if (idx > 0) {
                    to = fullUrl.substring(4, idx);
                    final int bodyIdx = fullUrl.indexOf("body=");
                    if (bodyIdx > 0) {
                        body = fullUrl.substring(bodyIdx + 5, fullUrl.length());
                    }
                } else {
                    to = fullUrl.substring(4);
                }
                // Without a recipient the message box opens with just the decoded body.
                if (to == null || to.length() <= 0) {
                    browserMenu.showSmsBox(UrlUtil.decode(body, true));
                } else {
                    this.host.showMessage(to, UrlUtil.decode(body, true));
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
    private void openSelectList(final SelectElement list) {
        this.setState(102);
        // Free space below the element and above it, in screen terms; the larger one limits the
        // list height.
        final int below = this.currentDoc.viewHeight - (list.top + list.height + this.currentDoc.scrollY);
        final int before = list.top + this.currentDoc.scrollY;
        final int threshold = (below > before) ? below : before;
        final Theme theme = Router.getTheme();
        int visibleCount = list.options.size();
        // Row height is the font height at the document's size plus the theme border, and it is
        // stored so the pointer handler can map y to rows.
        int rowH = BrowserConfig.font(this.currentDoc.fontSize).getHeight() + theme.getBorderWidth();
        list.rowHeight = rowH;
        int neededH = 4 + rowH * visibleCount;
        // Rows are dropped until 4 px plus the rows fit: 8 options at 20 px in 100 px of space
        // leave 4 rows (84 px).
        while (neededH > threshold && visibleCount > 0) {
            --visibleCount;
            neededH = 4 + rowH * visibleCount;
        }
        int maxVisible = 5;
        if (visibleCount > maxVisible) {
            visibleCount = maxVisible;
        }
        list.cursor = list.selectedIndex;
        // The list is scrolled so the selected option is the last visible row: selection 6 with 4
        // rows gives top row 3, showing rows 3 to 6, and the top is clamped at 0.
        list.topIndex = list.cursor - visibleCount + 1;
        if (list.topIndex < 0) list.topIndex = 0;
        list.visibleCount = (byte) visibleCount;

        this.state = 102;

        // A multi-select list starts from each option's default selection every time it opens.
        if (list.multiple) {
            final int optionCount = list.options.size();
            for (int i = 0; i < optionCount; ++i) {
                final Object o = list.options.elementAt(i);
                if (o instanceof FormValue) {
                    ((FormValue) o).selected = (((FormValue) o).defaultSelected);
                }
            }
        }

        this.state = 102;
        this.requestRedraw();
    }

    public final boolean handleSoftKey(final int keyCode) {
        // Not on an open choice list: back to browsing and the focused element is clicked.
        if (!this.currentDoc.isOnChoice()) {
            this.setState(101);
            this.dispatchClick(true);
            return true;
        }
        boolean handled = false;
        // 1 and 6 are the MIDP Canvas UP and DOWN game actions, moving the highlight; other keys
        // are ignored and false is returned.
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

    private boolean canSubmit() {
        boolean handled = false;
        final FormField[] loginFields = this.currentDoc.findLoginFields();
        // The host is asked only when both login fields exist and hold non-empty text; its answer
        // tells the caller to skip its own submit.
        if (loginFields[0] != null && loginFields[0].text != null && loginFields[0].text.length() > 0 && loginFields[1] != null && loginFields[1].text != null && loginFields[1].text.length() > 0) {
            handled = this.host.confirmAction(loginFields[0].text, loginFields[1].text);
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
        HttpRequest request = new HttpRequest(this.currentDoc.url);
        if (formId != Integer.MIN_VALUE) {
            // These headers turn the request into a script event for node formId; the changed
            // field values travel beside it.
            request.putHeader("BrokerRequestType", "BrokerJSRequest");
            request.putHeader("iJSNode", "" + formId);
            request.putHeader("cJSEvent", String.valueOf(-73));
            final Vector ids = new Vector();
            final Vector values = new Vector();
            for (int i = 0; i < this.currentDoc.page.primaryBuffer.size(); ++i) {
                final LayoutNode node = (LayoutNode) this.currentDoc.page.primaryBuffer.getObject(i);
                if (node instanceof FormField || node instanceof SelectElement) {
                    // Attribute 199 is the field's script id; fields without one are not sent.
                    final int eId = node.getInt((short) 199);
                    if (eId != Integer.MIN_VALUE) {
                        final Integer id = new Integer(eId);
                        try {
                            if (node instanceof FormField) {
                                final FormField field = (FormField) node;
                                if (field.inputType == 4 || field.inputType == 3) {
                                    final String defaultValue = field.getString((short) 83);
                                    // The default checked state comes from attribute 83 being
                                    // "true" or "checked" in any case: a box with default
                                    // "checked" that is now unchecked sends "0", and one now
                                    // checked with no default sends "1".
                                    final boolean defaultChecked = (defaultValue != null && defaultValue.length() != 0)
                                        ? (defaultValue.equalsIgnoreCase("true") || defaultValue.equalsIgnoreCase("checked"))
                                        : false;
                                    if (field.checked && !defaultChecked) {
                                        values.addElement("1".getBytes());
                                        ids.addElement(id);
                                    } else if (!field.checked && defaultChecked) {
                                        values.addElement("0".getBytes());
                                        ids.addElement(id);
                                    }
                                } else if (!field.text.equals(node.getString((short) 160))) {
                                    values.addElement(field.text.getBytes("UTF-8"));
                                    ids.addElement(id);
                                }
                            } else if (node instanceof SelectElement) {
                                final SelectElement list = (SelectElement) node;
                                // A select sends its selected index only when it differs from the
                                // initial one.
                                if (list.initialIndex != list.selectedIndex) {
                                    values.addElement(String.valueOf(list.selectedIndex).getBytes("UTF-8"));
                                    ids.addElement(id);
                                }
                            }
                        } catch (Exception es) {
                        }
                    }
                }
            }
            // codes and chunks are parallel arrays: codes[i] is the script id whose value is
            // chunks[i].
            request.codes = new int[ids.size()];
            request.chunks = new byte[ids.size()][];
            for (int i = 0; i < ids.size(); ++i) {
                request.codes[i] = ((Integer) ids.elementAt(i)).intValue();
                request.chunks[i] = ((byte[]) values.elementAt(i));
            }
            // The body is just the hash of the id list. The field data travels in
            // codes/chunks.
            request.body = String.valueOf(ids.hashCode()).getBytes();
        }
        request.putHeader("Referer", FormPanel.refererOf(this.currentDoc));
        this.startRequest(request);
    }

    private void submitFormElement(final FormField field, final boolean autoNav) {
        if (autoNav && this.canSubmit()) {
            return;
        }
        // A field outside any form sends nothing.
        final MultipartForm form = field.form;
        if (form == null) {
            return;
        }
        HttpRequest request = null;
        final boolean post = (form.method == 0);
        // A POST with multipart/form-data encoding builds a multipart body; every other case
        // builds a url-encoded query.
        if (post && field.form.encoding != null && field.form.encoding.equals("multipart/form-data")) {
            final StringBuffer sb = new StringBuffer(LanguageSettings.translate("qtj_ibg_form_error"));
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            String action = null;
            // An empty action posts back to the document URL; otherwise it is resolved against the
            // page name.
            if (form.name == null || form.name.length() == 0) {
                action = this.currentDoc.url;
            } else {
                action = UrlUtil.resolve(form.name, this.currentDoc.getPageName());
            }
            request = new HttpRequest(action);
            // writeBody reports how the body went: 1 and 4 go on to send the multipart body (4
            // after a size notice), 2, 3 and 5 show an error and stop, and any other value sends
            // the request with only the Referer added.
            final int r = form.writeBody(request, baos, field);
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
                    request.putHeader("Referer", FormPanel.refererOf(this.currentDoc));
                    this.startRequest(request);
                    return;
            }
            final byte[] formData = baos.toByteArray();
            try {
                baos.close();
            } catch (IOException ignore) {
            }
            request.method = "POST";
            // The header uses the stored boundary minus its first two characters: a stored "--abc"
            // gives "boundary=abc".
            request.putHeader("Content-Type", "multipart/form-data; boundary=" + form.boundary.substring(2));
            request.putHeader("Cache-Control", "no-cache");
            request.body = formData;
        } else {
            final String encoding = this.currentDoc.encoding;
            final String data = field.form.buildQuery(field, encoding);
            String action = null;
            if (field.form.name == null || field.form.name.length() == 0) {
                action = this.currentDoc.url;
            } else {
                action = UrlUtil.resolve(field.form.name, this.currentDoc.url);
            }
            if (post) {
                request = new HttpRequest(action);
                request.method = "POST";
                request.body = ByteUtil.encodeUtf8(data);
            } else {
                if (data != null && data.length() != 0) {
                    // '#' (35) and '/' (47): a fragment is split off only when it comes after the
                    // last slash, and it is put back after the query.
                    final int hashIdx = action.lastIndexOf(35);
                    final int slashIdx = action.lastIndexOf(47);
                    String hashFrag = "";
                    if (hashIdx > 0 && hashIdx > slashIdx) {
                        hashFrag = action.substring(hashIdx);
                        action = action.substring(0, hashIdx);
                    }
                    if (action.indexOf(63) < 0) {
                        if (slashIdx < 7) action = (new StringBuffer()).append(action).append('/').toString();
                        action = (new StringBuffer()).append(action).append('?').append(data).toString();
                    } else {
                        // With an existing query a '&' is added unless the action already ends
                        // with one.
                        if (action.charAt(action.length() - 1) != '&') {
                            action = (new StringBuffer()).append(action).append('&').toString();
                        }
                        action = (new StringBuffer()).append(action).append(data).toString();
                    }
                    action = (new StringBuffer()).append(action).append(hashFrag).toString();
                }
                request = new HttpRequest(action);
                request.method = "GET";
            }
        }
        request.putHeader("Referer", FormPanel.refererOf(this.currentDoc));
        this.startRequest(request);
    }

    public final void setInputText(final String string) {
        // Text from an external editor goes into the focused field; the page returns to browsing
        // and repaints even if no field is focused.
        if (this.currentDoc != null && this.currentDoc.currentItem instanceof FormField) {
            final FormField field = (FormField) this.currentDoc.currentItem;
            field.text = string;
        }
        this.setState(101);
        this.markDirty();
    }

    /**
     * Starts editing the focused input: inline for numeric formats,
     * otherwise through the host's editors.
     */
    public final void editInput() {
        final FormField field = (FormField) this.currentDoc.currentItem;
        int ind = -1;
        if (field.inputFormat != null) {
            // 110 is 'n': a format containing it, in either case, is edited inline as digits.
            ind = field.inputFormat.toLowerCase().indexOf(110);
        }
        // openedByTap is set by a touch tap, which makes a numeric field use the host editor once
        // instead of inline digits.
        if (ind != -1 && !this.openedByTap) {
            final String lengthStr;
            // The text before 'n' sets the limit ('*' gives 1024, a number gives itself, anything
            // else 1); the limit from attribute 123, or 1024 when absent or not positive, then
            // replaces it.
            if ((lengthStr = field.inputFormat.substring(0, ind)).equals("*")) {
                this.maxInputLength = 1024;
            } else {
                try {
                    this.maxInputLength = Integer.parseInt(lengthStr);
                } catch (Exception e) {
                    this.maxInputLength = 1;
                }
            }
            int maxLen = field.getInt((short) 123);
            if (maxLen == Integer.MIN_VALUE || maxLen <= 0) {
                maxLen = 1024;
            }
            if (maxLen > 0) {
                this.maxInputLength = maxLen;
            }
            // Only text (0) and password (1) fields edit inline: state 103, caret at the end of
            // the text, and key input handled by handleInputKey.
            if (field.inputType == 0 || field.inputType == 1) {
                field.editing = true;
                this.setState(103);
                if (field.text == null) {
                    field.text = "";
                }
                field.caret = field.text.length();
                this.requestRedraw();
            }
            return;
        }
        this.openedByTap = false;
        boolean password = false;
        String text = field.text;
        switch (field.inputType) {
            case 1:
                password = true;
                // The password field at the document's passwordIndex is handed to the editor empty
                // instead of with its stored text.
                if (this.currentDoc.passwordIndex >= 0 && this.currentDoc.page.primaryBuffer.indexOf(field) == this.currentDoc.passwordIndex) {
                    text = "";
                }
                // fall through
            case 0:
            case 12: {
                if (text == null) {
                    text = "";
                }
                // The editor limit is attribute 123, or 1024 when absent or not positive.
                int maxLen = field.getInt((short) 123);
                if (maxLen == Integer.MIN_VALUE || maxLen <= 0) {
                    maxLen = 1024;
                }
                this.host.addEntry("", text, password, field.inputFormat, maxLen);
                break;
            }
            case 10:
                // Input types 10 and 11 hand over to other host screens instead of a text editor.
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
            // Describes the focused element, or null without a document or focus.
            return ElementInfo.fromElement(this.currentDoc, this.currentDoc.currentItem);
        }
        return null;
    }

    public final ElementInfo getItemAbove() {
        if (this.currentDoc != null) {
            final LayoutNode node;
            // Describes the previous focusable item, or null when there is none.
            if ((node = this.currentDoc.findPreviousItem()) != null) {
                return ElementInfo.fromElement(this.currentDoc, node);
            }
        }
        return null;
    }

    public final ElementInfo getItemBelow() {
        if (this.currentDoc != null) {
            final LayoutNode node;
            // Describes the next focusable item, or null when there is none.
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
        // Only acts while browsing (101); in list or editing states it returns false for other
        // handlers.
        if (this.currentDoc != null && this.state == 101) {
            this.dispatchClick(true);
            return true;
        }
        return false;
    }

    public final void backspace() {
        // Deletes the character before the caret: "abc" with caret 2 becomes "ac" with caret 1, a
        // caret at the end drops the last character, and a caret at 0 changes nothing. The field's
        // text must not be null.
        if (this.currentDoc.currentItem instanceof FormField) {
            final FormField field = (FormField) this.currentDoc.currentItem;
            if (field.text.length() > 0) {
                if (field.caret < field.text.length() && field.caret > 0) {
                    field.text = field.text.substring(0, field.caret - 1) + field.text.substring(field.caret, field.text.length());
                    --field.caret;
                } else if (field.caret == field.text.length()) {
                    field.text = field.text.substring(0, field.text.length() - 1);
                    --field.caret;
                }
            }
        }
        this.requestRedraw();
    }

    public final void cancelInput() {
        // Leaves inline editing and repaints the field; without a focused field nothing changes.
        if (this.currentDoc.currentItem instanceof FormField) {
            final FormField field = (FormField) this.currentDoc.currentItem;
            this.setState(101);
            field.editing = false;
            this.markDirty();
        }
    }

    public final boolean handleInputKey(final int keyCode, final int gameAction) {
        // When focus is not on a field the key is treated as a click in browsing mode and false is
        // returned.
        if (!(this.currentDoc.currentItem instanceof FormField)) {
            this.setState(101);
            this.dispatchClick(true);
            return false;
        }
        final FormField field = (FormField) this.currentDoc.currentItem;
        if (field.text == null) field.text = "";
        // Key codes 48 to 57 are '0' to '9' and insert that digit at the caret while the text is
        // shorter than maxInputLength: "12" with caret 1 and key 57 becomes "192" with caret 2.
        if (keyCode >= 48 && keyCode <= 57) {
            if (field.text.length() < this.maxInputLength) {
                if (field.caret == field.text.length()) {
                    field.text = field.text + (keyCode - 48);
                } else {
                    field.text = field.text.substring(0, field.caret) + (keyCode - 48) + field.text.substring(field.caret);
                }
                ++field.caret;
            }
            this.requestRedraw();
        } else if (gameAction == 2) {
            // Left and right (game actions 2 and 5) move the caret within the text bounds.
            if (field.caret > 0) --field.caret;
            this.requestRedraw();
        } else if (gameAction == 5) {
            if (field.caret < field.text.length()) ++field.caret;
            this.requestRedraw();
        } else if (gameAction == 1 || gameAction == 6) {
            this.setState(101);
            field.editing = false;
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
            final SelectElement list = (SelectElement) this.currentDoc.currentItem;
            if (list.multiple) {
                // A cursor of -1 means no highlighted row, so nothing is toggled.
                if (list.cursor >= 0) {
                    final FormValue option = (FormValue) list.options.elementAt(list.cursor);
                    option.selected = !option.selected;
                }
            } else {
                list.cursor = list.selectedIndex;
                this.setState(101);
            }
            this.requestRedraw();
        }
    }

    public final void confirmOption() {
        if (this.currentDoc.isOnChoice()) {
            final SelectElement list = (SelectElement) this.currentDoc.currentItem;
            if (list.multiple) {
                if (list.cursor >= 0) {
                    final FormValue option = (FormValue) list.options.elementAt(list.cursor);
                    option.selected = !option.selected;
                }
            } else {
                // In a single list the highlighted row becomes the selection and the highlight is
                // cleared.
                if (list.cursor >= 0 && list.cursor != list.selectedIndex) {
                    list.selectedIndex = list.cursor;
                    list.cursor = -1;
                }
                if (list.selectedIndex < list.options.size() && list.selectedIndex >= 0) {
                    final FormValue option = (FormValue) list.options.elementAt(list.selectedIndex);
                    // A changed selection with a script node fires a script event; otherwise an
                    // option with an href is loaded like a link.
                    if (option.jsNode != 0 && list.selectedIndex != list.initialIndex) {
                        this.submitForm(option.jsNode, (byte) 183, false);
                    } else if (option.href != null) {
                        this.loadDocument(option.href.trim(), true);
                    }
                }
            }
        }
        // The list is closed after confirming, for single and multiple lists alike.
        this.setState(101);
        this.markDirty();
    }

    private void requestRedraw() {
        // All repaint requests go through the host.
        this.host.refresh();
    }

    public final String getPageTitle() {
        // Null while no page has been committed.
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
        if (this.currentDoc != null) return this.currentDoc.baseUrl;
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
            final FormField field = (FormField) this.currentDoc.currentItem;
            // Returns "" for an empty text, password or type 12 field and null for any other
            // element.
            if (field.inputType == 0 || field.inputType == 12 || field.inputType == 1) {
                if (field.text != null && field.text.length() > 0) {
                    result = field.text;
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
        final LayoutNode link = this.currentDoc.currentItem;
        final short linkType;
        // Only type 2 links are recorded, keyed by their href in the document's visitedLinks
        // table, which is created on first use.
        if ((linkType = (short) link.getInt((short) 12)) == 2) {
            if (this.currentDoc.visitedLinks == null) {
                this.currentDoc.visitedLinks = new Hashtable();
            }
            this.currentDoc.visitedLinks.put(link.getString((short) 110), Boolean.TRUE);
            final Rect bounds;
            (bounds = link.getBounds()).top += this.currentDoc.scrollY;
            // Cuts 3 px off the invalidated height.
            bounds.height -= 3;
            Router.renderer().invalidate(bounds);
            this.drawElementRect(link);
        }
    }

    public final void setNeedsRefresh(final boolean b) {
        // Switches loadDocument into recording mode until createRequest clears it.
        this.redirecting = true;
    }

    public final boolean setValue(final String value) {
        boolean result = false;
        // Any value is accepted except an empty one for the document's stored password field; the
        // field's own setTextLimited decides the returned result.
        if (this.currentDoc != null && this.currentDoc.currentItem != null && (value.length() != 0 || this.currentDoc.passwordIndex < 0 || this.currentDoc.page.primaryBuffer.indexOf(this.currentDoc.currentItem) != this.currentDoc.passwordIndex)) {
            if (this.currentDoc.currentItem instanceof FormField) {
                final FormField field = (FormField) this.currentDoc.currentItem;
                result = field.setTextLimited(value);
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
        // A pseudo URL gives the home page its own history entry and pending panel before the
        // loader parses the given bytes.
        this.prepareRequest(new HttpRequest("browser://homepage/"));
        this.loader.queueHomepage(this.pageId, bytes, false);
    }

    /**
     * Shows the current entry's stored content again as a new history entry.
     */
    public final void reloadContent() {
        // The stored data is read first, because prepareRequest replaces currentEntry; the new
        // entry then keeps the bytes, so openEntry reparses them on back and forward. A current
        // entry with info must exist.
        final byte[] data = this.currentEntry.info.data;
        this.prepareRequest(new HttpRequest(""));
        this.currentEntry.content = data;
        this.loader.fetchBuffer(this.pageId, data, this.currentDoc.fontSize);
    }

    private void sendRequest(final String cacheKey, final HttpRequest request) {
        // A null request (skin refused) sends nothing and leaves the direction as it was.
        if (request != null) {
            this.navigationDirection = 0;
            this.loader.send(cacheKey, request);
        }
    }

    /**
     * Create a pending FormPanel for a new page load.
     * Sets up the new document with the current viewport dimensions
     * and stores it in pendingDoc until the load completes.
     */
    private void createPending(final HistoryEntry entry) {
        // The new panel starts at the current viewport size minus the top inset, with base URL and
        // URL taken from the entry.
        if (entry != null) {
            this.pendingDoc = new FormPanel(this.pageId);
            this.pendingDoc.historyEntry = entry;
            this.pendingDoc.baseUrl = entry.originalUrl;
            this.pendingDoc.url = entry.url;
            this.pendingDoc.viewWidth = this.width;
            this.pendingDoc.viewHeight = this.height - this.topInset;
        }
    }

    /**
     * Finish restoring a page from the history: commit the pending
     * document and notify the host of the page info.
     */
    private void finishPending(final HistoryEntry entry) {
        // Only applies when the restored entry is still current and the parsed page's name equals
        // the entry URL; a stale restore is ignored.
        if (entry != null && this.currentEntry == entry && this.pendingDoc != null) {
            if (this.pendingDoc.getPageName().equals(entry.url)) {
                entry.restoreState(this.pendingDoc);
                // The restored entry's saved state is applied before the page is loaded into the
                // panel.
                this.pendingDoc.loadPage(this.pageId);
                if (this.loader.matchesHost(this.pageId, entry.nextUrl)) {
                    this.pendingDoc.findMatchingItems(entry.nextUrl);
                }
                // The restore ends here, which lets input through again; the panel is made current
                // directly instead of waiting for paint.
                this.restoring = false;
                this.notifyTitle(entry);
                this.currentDoc = this.pendingDoc;
                this.applyViewport();
            }
        }
    }

    private void removeMatchingEntry(final String cacheKey) {
        // The table is dropped once it is empty, so onDataText can skip the lookup.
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
                    // Event 518 needs a URL parameter and throws without one.
                    if (params == null || params.size() <= 0) {
                        throw new NullPointerException("stateChange null parameter Exception!");
                    }
                    final String stateChange = (String) params.elementAt(0);
                    // The pending panel is marked complete only when the event names the current
                    // entry's URL, or when there is no entry.
                    if (this.currentEntry == null || this.currentEntry.url.equals(stateChange)) {
                        if (this.pendingDoc != null && !this.pendingDoc.isComplete()) {
                            this.pendingDoc.setComplete(true);
                            this.markDirty();
                        }
                    }
                    break;
                }
                case 801:
                    // Event 801 sets the pending panel's next-page URL, highlights matching items
                    // and returns without passing the event to the host.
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
        // All other events, and 518, are passed on to the host after the lock is released.
        this.host.showItems(event, params);
    }

    /**
     * Handles a load error: restores the history position and passes the
     * message on to the host.
     */
    public final void onDataText(final int event, final String requestKey, final String message) {
        if (event == 5006) {
            // Error 5006 undoes the history change like stopLoading does, but a failed new page
            // always drops the current entry, and the pending panel is discarded.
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
            // Other errors on a history restore drop that entry and its registration.
            if (this.entryRegistry != null && requestKey != null) {
                final HistoryEntry entry = (HistoryEntry) this.entryRegistry.get(requestKey);
                if (entry != null) {
                    this.restoring = false;
                    this.removeEntryFromHistory(entry);
                    this.removeMatchingEntry(requestKey);
                }
            }
        }
        // The current download's failure ends the wait with notification instead of reaching the
        // host as an error text.
        if (this.pendingDownload != null && this.pendingDownload.key.equals(requestKey)) {
            this.endDownloadWait(2, true);
            return;
        }
        this.host.setItem(event, message);
    }

    /**
     * Handle a typed data response from the loader:
     * 101 = an image arrived, 102 = a download finished,
     * 104 = more of the pending document arrived.
     */
    public final void onDataObject(final int event, final String requestKey, final Object data) {
        synchronized (this.getSyncLock()) {
            switch (event) {
                case 101: {
                    final String imageUrl;
                    if ((imageUrl = (String) data) != null) {
                        this.currentDoc.normalImages.remove(imageUrl);
                        // Once any matching image is on screen one repaint is asked for and the
                        // search stops; off-screen images cause none.
                        for (int count = this.currentDoc.items.size(), index = 0; index < count; ++index) {
                            final LayoutNode node;
                            // Visible means the vertical span overlaps the viewport at the current
                            // scroll (scrollY is 0 or negative, the page moved up by -scrollY).
                            if ((node = (LayoutNode) this.currentDoc.items.elementAt(index)).kind == 36
                                    && imageUrl.equals(node.getString((short) 148))
                                    && node.top + node.height > -this.currentDoc.scrollY
                                    && node.top < -this.currentDoc.scrollY + this.currentDoc.viewHeight) {
                                this.markDirty();
                                break;
                            }
                        }
                    }
                    break;
                }
                case 102: {
                    String resourceUrl = null;
                    boolean isOurResponse = false;
                    // endDownloadWait runs on every path. An Exception finishes the wait with code
                    // 3, and other failures are rethrown after it.
                    try {
                        resourceUrl = ((EventPayload) data).resourceUrl;
                    } catch (Exception e) {
                        // resourceUrl is still null whenever this catch runs, so the download is
                        // finished without notifying.
                        if (this.pendingDownload != null && resourceUrl != null && resourceUrl.equals(this.pendingDownload.url)) {
                            isOurResponse = true;
                        }
                        this.endDownloadWait(3, isOurResponse);
                        break;
                    } catch (Throwable throwable) {
                        if (this.pendingDownload != null && resourceUrl != null && resourceUrl.equals(this.pendingDownload.url)) {
                            isOurResponse = true;
                        }
                        this.endDownloadWait(-1, isOurResponse);
                        throw throwable;
                    }
                    if (this.pendingDownload != null && resourceUrl != null && resourceUrl.equals(this.pendingDownload.url)) {
                        isOurResponse = true;
                    }
                    this.endDownloadWait(-1, isOurResponse);
                    break;
                }
                case 104: {
                    // New content is applied to the pending panel; after a stop or failure it is
                    // null and the data is dropped.
                    if (this.pendingDoc != null) {
                        final EventPayload payload = (EventPayload) data;
                        this.applyResponse(this.pendingDoc, payload, this.currentEntry, requestKey);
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
    private void endDownloadWait(final int code, final boolean success) {
        // Nothing happens when no watcher or download exists, and a negative code leaves
        // everything as it is.
        if (this.downloadWatcherId >= 0 || this.pendingDownload != null) {
            if (code < 0) {
                return;
            }
            synchronized (this.requestLock) {
                if (code == 0) {
                    IdleWatcher.cancel(this.downloadWatcherId);
                } else {
                    IdleWatcher.finish(this.downloadWatcherId);
                }
                this.downloadWatcherId = -1;

                // The download's URL names the file in the result toast, so it is kept before the
                // request is dropped.
                String downloadUrl = null;
                if (this.pendingDownload != null) {
                    downloadUrl = this.pendingDownload.url;
                    final String currentUrl = (this.currentEntry != null) ? this.currentEntry.url : null;
                    // A download whose URL equals the current entry's URL also removes that entry,
                    // so the history does not keep a page that turned out to be a file.
                    if (this.pendingDownload.url.equals(currentUrl)) {
                        this.removeEntryFromHistory(this.currentEntry);
                    }
                    this.pendingDownload.cancel();
                    this.pendingDownload = null;
                }

                if (success) {
                    int slashIdx = (downloadUrl == null) ? -1 : downloadUrl.lastIndexOf(47);
                    String toastTitle = null;
                    if (slashIdx >= 0) {
                        toastTitle = downloadUrl.substring(slashIdx + 1);
                    }
                    // pendingDownload is already null here, so the nested onDataText call goes
                    // straight to host.setItem and cannot enter this method again.
                    this.onDataText(5009, null, "");
                    this.host.setItemText(code, toastTitle);
                }
            }
        }
    }

    public final void onResponse(final EventPayload payload) {
        // A null key means finishing a restore through this path never removes a registry entry.
        this.applyResponse(this.pendingDoc, payload, this.currentEntry, null);
    }

    /**
     * Apply a parsed document (EventPayload) to the given FormPanel.
     *
     * @param doc the target document
     * @param payload the parsed document
     * @param entry the history entry associated with this load
     * @param cacheKey the loader's request key (null when not known)
     */
    private void applyResponse(final FormPanel doc, final EventPayload payload, final HistoryEntry entry, final String cacheKey) {
        if (payload != null && payload.root != null) {
            final String entryUrl = entry.originalUrl;
            final String responseUrl = payload.finalUrl;
            // When the response came from a different URL than requested (a redirect), the entry's
            // method is cleared.
            if (entryUrl != null && !entryUrl.equalsIgnoreCase(responseUrl)) {
                entry.method = null;
            }
            final boolean finished = payload.finished;
            // The last laid-out node before this chunk is kept to decide both the repaint and
            // where a section reflow starts.
            final LayoutNode savedLastNode = doc.lastItem;
            doc.applyState(payload);
            // For a fresh load the entry takes the final URL and info and loses its expired mark;
            // then the page is loaded and every header not flagged expanded (attribute 202) is
            // collapsed.
            if (!this.restoring) {
                entry.url = responseUrl;
                entry.expired = false;
                entry.info = payload.info;
                this.notifyTitle(entry);
                doc.loadPage(this.pageId);
                for (int i = 0; i < doc.items.size(); ++i) {
                    final LayoutNode header = (LayoutNode) doc.items.elementAt(i);
                    if (header.kind == 50) {
                        final boolean expanded = header.getBoolean((short) 202);
                        if (!expanded) {
                            this.reflowAfterToggle(header, savedLastNode, doc, false);
                        }
                    }
                }
            } else if (finished) {
                this.finishPending(entry);
                this.removeMatchingEntry(cacheKey);
            }
            doc.setComplete(finished);
            if (doc.focusChanged) {
                this.host.showItems(519, null);
            }
            // A repaint is needed only when the earlier content ended above the view's bottom:
            // last bottom 900 at scrollY -700 with height 320 is at 200, so new content may show.
            if (savedLastNode == null || savedLastNode.getBounds().top + savedLastNode.getBounds().height + doc.scrollY < this.height) {
                this.markDirty();
            }
            // On a configured login URL the page text is searched for an access token; the first
            // match is stored in settings, the current tab is closed, tab 0 is shown and the
            // settings are flushed.
            if (-1 != BrowserConfig.loginUrls.indexOf(doc.url)) {
                for (int i = 0; i < doc.page.primaryBuffer.size(); ++i) {
                    final LayoutNode node = ((LayoutNode) doc.page.primaryBuffer.getObject(i));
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
            // Callers must pass a payload with a root; otherwise this throws.
            throw new NullPointerException("handle a null HTMLDocument or null root Exception!");
        }
    }

    private void notifyTitle(final HistoryEntry entry) {
        // Silent hosts never change the title; an entry without info sets type 0 and no text.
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
     *  102 (select list open) → handleListPointer
     */
    public final boolean onPointerPressed(final int x, final int y) {
        canShow = true;

        final int state = this.state;
        // Browsing and inline editing share one handler; the open select list has its own; other
        // states ignore the event. The pointer handlers always return false.
        if (state == 101 || state == 103) {
            this.handlePointerEvent(260, x, y);
        } else if (state == 102) {
            this.handleListPointer(260, x, y);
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
            this.handleListPointer(261, x, y);
        }
        return false;
    }

    /**
     * oldRect holds x, y and height of the caret before the move; the new caret is read after it.
     * On the same line the strip between them is padded 2 px each side (x 50 and 80 give x 48,
     * width 34); across lines a full-width band from the upper line down to the lower line's
     * bottom is used.
     */
    private void highlightRect(final int[] oldRect, final int action) {
        final int x1 = oldRect[0];
        final int y1 = oldRect[1];
        final int h1 = oldRect[2];

        final int[] newRect = this.currentDoc.getCharBounds(this.currentDoc.selEndItem, this.currentDoc.selEndSub, this.currentDoc.selEndChar);
        final int x2 = newRect[0];
        final int y2 = newRect[1];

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
            // Document y becomes screen y by adding scrollY.
            final Rect r = new Rect(rx, ry + this.currentDoc.scrollY, rw, rh);
            Router.renderer().invalidate(r);
            this.host.setBounds(rx, ry + this.currentDoc.scrollY, rw, rh);
        }

        // A non-zero action is the scroll the move caused, passed on to the renderer, with the
        // bars shown.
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
            this.handleListPointer(262, x, y);
        }
        return false;
    }

    /**
     * Handle pointer events while a select list is open.
     * DOWN outside the list closes it, inside highlights a row;
     * DRAG scrolls the rows; UP on the highlighted row confirms it.
     */
    private boolean handleListPointer(final int type, final int x, final int y) {
        boolean handled = false;
        // Only acts while the focused element is a select list.
        if (this.currentDoc == null || this.currentDoc.currentItem == null || !(this.currentDoc.currentItem instanceof SelectElement)) return false;
        final SelectElement list = (SelectElement) this.currentDoc.currentItem;
        if (260 == type) {
            // rectBox is list.listBounds itself, so this moves its stored y by scrollY on every
            // press.
            final Rect rectBox = list.listBounds;
            rectBox.top += this.currentDoc.scrollY;
            if (!rectBox.contains(x, y)) {
                list.cursor = list.selectedIndex;
                this.markDirty();
                this.setState(101);
                handled = true;
            } else {
                int itemIndex;
                // The row is the y offset divided by row height: 45 px below the top with 20 px
                // rows is row 2, counted from topIndex.
                if ((itemIndex = (y - rectBox.top) / list.rowHeight) < list.visibleCount && list.topIndex + itemIndex < list.options.size()) {
                    list.cursor = (byte) (list.topIndex + itemIndex);
                    // A Tag option cannot be highlighted, so the cursor goes back to the
                    // selection.
                    if (list.options.elementAt(list.cursor) instanceof Tag) {
                        list.cursor = list.selectedIndex;
                        return true;
                    } else {
                        this.touchStartY = y;
                        this.requestRedraw();
                    }
                }
            }
        } else if (261 == type) {
            // A drag counts only after moving at least one row height; topIndex moves by whole
            // rows opposite to the finger (45 px up with 20 px rows moves 2 rows down) and is
            // clamped to the list.
            if (Math.abs(y - this.touchStartY) >= list.rowHeight) {
                this.dragged = true;
                if (list.options.size() > list.visibleCount) {
                    final int firstUpdated = list.topIndex += (this.touchStartY - y) / list.rowHeight;
                    if (firstUpdated + list.visibleCount > list.options.size()) {
                        list.topIndex = list.options.size() - list.visibleCount;
                    }
                    if (list.topIndex < 0) {
                        list.topIndex = 0;
                    }
                    this.touchStartY = y;
                    this.requestRedraw();
                }
            }
        } else if (262 == type) {
            final int topY = list.listBounds.top + this.currentDoc.scrollY;
            // A release confirms only without a drag and on the highlighted row; touch tracking is
            // reset either way.
            if (!this.dragged && (y - topY) / list.rowHeight == list.cursor - list.topIndex) {
                this.confirmOption();
            }
            this.touchStartY = -1;
            this.dragged = false;
        }
        return handled;
    }

    // Moves a scroll offset by one page when a scroll bar is tapped outside its thumb
    private static int pageScroll(final int tap, final int total, final int barStart, final int barLength, int offset) {
        // Nothing moves when the content fits the bar. The thumb is barLength squared over total,
        // at least 14: total 1000 and bar 300 give 90. At offset 0 the thumb starts at barStart,
        // so a tap 200 px down is past its end and the offset becomes 300, capped at total -
        // barLength (700).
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
            // Each press starts a new gesture in phase 1 and stores the start point for drag
            // deltas.
            this.touchPhase = 1;
            this.touchStartY = y;
            this.touchStartX = x;
            this.touchActive = true;
            // A tap on the right scroll bar area pages up or down and ends the press here; paging
            // is skipped while restoring.
            if (this.rightScrollBar.contains(x, y)) {
                if (!this.restoring) {
                    final int oldScrollY = this.currentDoc.scrollY;
                    final int oldScrollX = this.currentDoc.scrollX;
                    // pageScroll works on positive offsets, hence -scrollY in and the negation
                    // out.
                    this.currentDoc.scrollY = -pageScroll(y, this.currentDoc.contentHeight, this.rightScrollBar.top, this.rightScrollBar.height, -this.currentDoc.scrollY);
                    this.currentDoc.scrollX = -pageScroll(x, this.currentDoc.contentWidth, this.rightScrollBar.left, this.rightScrollBar.width, -this.currentDoc.scrollX);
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
            // Once a caret exists the press belongs to text selection and never focuses an
            // element.
            if (this.currentDoc.selEndItem >= 0) {
                // Without an anchor, the press moves the caret to the pressed point.
                if (this.currentDoc.selStartChar < 0) {
                    this.selectingText = true;
                    this.highlightRect(this.currentDoc.getCharBounds(this.currentDoc.selEndItem, this.currentDoc.selEndSub, this.currentDoc.selEndChar), this.currentDoc.handlePointer(x, y));
                } else {
                    final int[] focusRect = this.currentDoc.getCharBounds(this.currentDoc.selEndItem, this.currentDoc.selEndSub, this.currentDoc.selEndChar);
                    // Each selection end has a touch zone 31 px wide from 15 px left of it and
                    // from 16 px above to 16 px below its line; a press on the anchor's zone swaps
                    // the ends so the drag moves the anchor.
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
            // Any other press focuses the element under it; a hit repaints, and the tap itself is
            // handled on release.
            this.touchHit = this.currentDoc.focusAt(x, y);
            if (this.touchHit) {
                handled = true;
                this.requestRedraw();
            }
        } else if (261 == type) {
            // The host is told when a caret exists without an anchor.
            if (this.currentDoc.selEndItem >= 0 && this.currentDoc.selStartItem < 0) {
                this.host.onSelectionChanged();
            }
            if (this.selectingText) {
                this.highlightRect(this.currentDoc.getCharBounds(this.currentDoc.selEndItem, this.currentDoc.selEndSub, this.currentDoc.selEndChar), this.currentDoc.handlePointer(x, y));
            } else if (this.touchActive && Math.abs(y - this.touchStartY) > 10) {
                if (this.touchPhase == 1) {
                    this.touchPhase = 2;
                } else if (this.touchPhase == 2) {
                    this.dragged = true;
                    if (!this.restoring) {
                        final int oldScrollY = this.currentDoc.scrollY;
                        int dy;
                        // With bounded scrolling the step is limited by ScrollState.current.top.
                        if ((dy = y - this.touchStartY) > 0 && BrowserConfig.boundedScroll) {
                            if (ScrollState.current.top - dy < 0 && ScrollState.current.top != 0) {
                                dy = ScrollState.current.top;
                            }
                        } else if (dy < 0 && BrowserConfig.boundedScroll && ScrollState.current.top - dy > this.currentDoc.viewHeight) {
                            dy = -(this.currentDoc.viewHeight - ScrollState.current.top);
                        }
                        this.currentDoc.scrollY += dy;
                        // The scroll is clamped to the content, and the renderer is shifted by the
                        // real change, not the requested one.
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
                    if (!this.restoring) {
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
                this.openedByTap = true;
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
        // True only when there is an entry before the current one.
        if (this.historyIndex > 0 && this.history.size() > 0) {
            return true;
        }
        return false;
    }

    public final boolean hasNext() {
        // True when an entry follows the current one.
        if (this.historyIndex < this.history.size() - 1) {
            return true;
        }
        return false;
    }

    /**
     * If this page is the one shown, marks it dirty for repainting.
     */
    public final void refreshIfCurrent() {
        // Only the page in front is marked for repaint.
        if (Router.current() == this) {
            this.markDirty();
        }
    }

    public final void clearHistoryEntries(final String url) {
        // Walks backwards so removals do not shift the indexes still to be checked.
        int index = this.history.size();
        while (--index >= 0) {
            final HistoryEntry entry;
            if ((entry = (HistoryEntry) this.history.elementAt(index)).url.equals(url)) {
                // With memory above the minimum matching entries are removed, and the index drops
                // for each one before it; otherwise they are only marked expired and fetched again
                // when opened.
                if (Router.memoryLevel() > AppConfig.minLevel) {
                    this.removeHistoryAt(index);
                    if (index < this.historyIndex) {
                        --this.historyIndex;
                    }
                    continue;
                }
                entry.expired = true;
            }
        }
        // The index never goes below -1, the empty value.
        if (this.historyIndex < -1) {
            this.historyIndex = -1;
        }
        this.host.refresh();
    }

    public final void clearHistory() {
        if (this.history != null) {
            // The history is emptied only while the index points inside it; otherwise it is kept,
            // and a redraw is asked for either way.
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
    public final void onStatus(final String fileName, final String url, final String fileSize, final Hashtable headers) {
        final HistoryEntry entry = this.getCurrentEntry();
        // A file reported for the current entry's URL removes that entry, so the history does not
        // point at the file; the pending panel is dropped either way and the host shows the
        // dialog.
        if (entry.url.equals(url)) {
            this.removeEntryFromHistory(this.getCurrentEntry());
            this.currentEntry = this.getCurrentEntry();
        }
        this.pendingDoc = null;
        this.host.showDialog(fileName, url, fileSize, headers);
    }

    public final void onHeader(final String title, final String url) {
        // Passes the title and URL on to the host.
        this.host.updateField(title, url);
    }

    private HistoryEntry getPreviousEntry() {
        // The entry before historyIndex, or null when there is none.
        final int prevIdx = this.historyIndex - 1;
        if (prevIdx >= 0 && prevIdx < this.history.size()) {
            return (HistoryEntry) this.history.elementAt(prevIdx);
        }
        return null;
    }

    private HistoryEntry getCurrentEntry() {
        // Null when the index is outside the history, such as -1 on an empty one.
        if (this.historyIndex >= 0 && this.historyIndex < this.history.size()) {
            return (HistoryEntry) this.history.elementAt(this.historyIndex);
        }
        return null;
    }

    private void removeEntryFromHistory(final HistoryEntry entry) {
        if (entry == null) {
            return;
        }
        // For example history [A, B, C] with index 2 and the document shown from B: removing C
        // gives index 1, and indexOf(B) then confirms 1.
        this.history.removeElement(entry);
        // The index is first decremented, then recomputed from the displayed document's entry,
        // which stays authoritative when it exists and is not the entry removed.
        --this.historyIndex;
        if (this.currentDoc != null && this.currentDoc.historyEntry != null && this.currentDoc.historyEntry != entry) {
            this.currentEntry = this.currentDoc.historyEntry;
            this.historyIndex = this.history.indexOf(this.currentEntry);
        }
    }

    private void removeHistoryAt(final int index) {
        // Out-of-range indexes and null elements are ignored.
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
        if (count > BrowserConfig.pageBufferCount && count > 0) {
            this.removeHistoryAt(0);
            --this.historyIndex;
        }
        // Entries after the current one are cancelled at the loader and removed before the new one
        // is added: [A, B, C, D] at index 1 becomes [A, B, E] at index 2.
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
        // Repaints and returns true only when the document found a field to fill.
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
            final FormField[] loginFields = this.currentDoc.findLoginFields();
            if (loginFields[0] == this.currentDoc.currentItem || loginFields[1] == this.currentDoc.currentItem) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the current values of the page's two login fields.
     */
    public final String[] getInputValues() {
        // Both values are "" for missing fields; a present field with null text gives null.
        final String[] values = new String[2];
        if (this.currentDoc != null) {
            final FormField[] loginFields = this.currentDoc.findLoginFields();
            values[0] = ((loginFields[0] == null) ? "" : loginFields[0].text);
            values[1] = ((loginFields[1] == null) ? "" : loginFields[1].text);
        }
        return values;
    }

    /**
     * Schedule a timer task tagged "1" after the given delay in seconds.
     */
    public final void scheduleHotwordMerge(final int delaySecs) {
        // The shared scheduler is created on first use.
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
        // Tasks with other keys are ignored.
        if (task.key.equalsIgnoreCase("1")) {
            final Vector hotwords = BrowserConfig.hotwords;
            update:
            synchronized (documentLock) {
                FormPanel doc;
                // A tab that has never been painted has no committed page yet, so its pending
                // panel is made current before merging.
                if ((doc = this.currentDoc).page == null) {
                    doc = this.pendingDoc;
                    this.currentDoc = doc;
                }
                // While a hotword is focused, the merge goes on only if its text is "HOT";
                // otherwise the labelled block is left and nothing is merged.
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
                // A null result from the loader leaves the document untouched.
                if ((children = PageLoader.getInstance().layoutHotItems(doc.page, hotwords)) != null) {
                    final byte[] counter = new byte[4];
                    ByteUtil.putInt(counter, 0, BrowserConfig.statsCounter);
                    // The counter is written to settings only for languages 1 and 11.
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
                    // Finds the first input field whose format is "m", ignoring case.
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
                    // The count is kept so the next merge removes exactly these items, and the
                    // last item and content height grow to cover them.
                    BrowserConfig.hotwordCount = children.size();
                    doc.lastItem = PageLoader.lastLayoutItem;
                    doc.contentHeight += PageLoader.hotExtraHeight;
                }
            }
            // Items are rebuilt only while tab "1" is the one the cache manager reports as
            // current.
            if (PageCacheManager.getInstance().currentPageId.equals("1")) {
                this.currentDoc.rebuildItems(this.pageId);
            }
        }
    }

    /**
     * Return the synchronization lock object for this page: the current
     * history entry, or a fresh Object when there is none.
     */
    private Object getSyncLock() {
        if (this.currentEntry == null) {
            return new Object();
        }
        return this.currentEntry;
    }

    /**
     * Clear the selection and, if the focused node is off screen,
     * focus the first visible element.
     */
    public final void clearSelection() {
        // Clearing the selection keeps focus usable: a focused element now off screen is replaced
        // by the first visible item.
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
        // The caret end is copied into the anchor, so the next caret move makes a selection.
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
        // The caret goes to character 0 of the focused element's first visible part, or else to
        // the first visible node in the buffer; if none is visible the caret end is left as it
        // was.
        final int focusPart = this.visiblePart(this.currentDoc.currentItem);
        if (focusPart >= 0) {
            this.currentDoc.selEndItem = this.currentDoc.page.primaryBuffer.indexOf(this.currentDoc.currentItem);
            this.currentDoc.selEndSub = focusPart;
            this.currentDoc.selEndChar = 0;
            return;
        }
        for (int i = 0; i < this.currentDoc.page.primaryBuffer.size(); ++i) {
            final int part;
            if ((part = this.visiblePart((LayoutNode) this.currentDoc.page.primaryBuffer.getObject(i))) >= 0) {
                this.currentDoc.selEndItem = i;
                this.currentDoc.selEndSub = part;
                this.currentDoc.selEndChar = 0;
                return;
            }
        }
    }

    // Index of the node's first part on screen, or -1
    private int visiblePart(final LayoutNode node) {
        // Only selectable or interactive nodes count, and for a multi-part node the index of its
        // first part on screen is returned.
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
        // A 5 px margin applies at both edges: at scrollY -200 a node with top 190 and height 10
        // ends at screen y 0 and counts as off screen.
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

    public final byte[] saveState(final boolean isUnload) {
        // An unfinished load is stopped first, which drops the pending panel, so the saved state
        // describes the committed page.
        if (this.pendingDoc != null && !this.pendingDoc.isComplete()) {
            this.stopLoading();
        }
        this.commitPending();
        // On unload, fetches for the page's image sources are cancelled; otherwise the sources are
        // remembered in visitedUrls.
        final Vector images = this.currentDoc.buttons;
        final int count = images.size();
        for (int i = 0; i < count; ++i) {
            final LayoutNode image;
            final String src;
            if ((src = (image = (LayoutNode) images.elementAt(i)).getString((short) 148)) != null && src.length() > 0) {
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
            dos.writeInt(this.currentDoc.contentHeight);
            // A throwaway entry is used when there is no current one so that saveForm has a
            // target.
            final HistoryEntry entry = (this.currentEntry != null) ? this.currentEntry : new HistoryEntry(null, null, null, null);
            entry.saveForm(this.currentDoc.page);
            // The count comes from the values saveForm collected, and the map is cleared right
            // after.
            dos.writeInt(entry.formValues == null ? 0 : entry.formValues.size());
            entry.formValues = null;
            for (int nodeCount = this.currentDoc.page.primaryBuffer.size(), i = 0; i < nodeCount; ++i) {
                final LayoutNode widget;
                if ((widget = (LayoutNode) this.currentDoc.page.primaryBuffer.getObject(i)) instanceof FormField) {
                    final FormField inp = (FormField) widget;
                    // Checkboxes and radios are written with tag 3 and their checked state,
                    // text-like fields with tag 2 and their text ("" for null), and selects with
                    // tag 0 and their index, each keyed by position in the primary buffer;
                    // restoreState reads the same tags.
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
            // write(int) stores only the low byte, which restoreState reads back with readByte.
            dos.write(this.currentDoc.fontSize);
            return baos.toByteArray();
        } catch (IOException ioException) {
            // Returns null when writing fails.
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
    public final void onResultList(final Vector results) {
        if (results != null) {
            String msg = "";
            for (int i = 0; i < results.size(); ++i) {
                final short[] item;
                // Each item is {type, count}; only type 1 with a positive count adds text, for
                // example {1, 3} adds the message label, "(+3)," and the refresh hint.
                if ((item = (short[]) results.elementAt(i))[1] > 0) {
                    switch (item[0]) {
                        case 1:
                            msg = msg + LanguageSettings.translate("qtj_ibg_message") + "(+" + item[1] + ")," + LanguageSettings.translate("qtj_ibg_refresh_messagebox");
                            break;
                        default:
                            break;
                    }
                }
            }
            // The host is told only when some text was built.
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
            // Sent straight to the loader again, without a new history entry.
            this.loader.send(this.pageId, this.pendingMultipartUpload);
        }
    }
}
