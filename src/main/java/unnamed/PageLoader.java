/*
 * Loads pages into the page cache from several sources: network requests, cached form-post
 * results, raw byte buffers and homepage bytes. It then hands the results to the cache manager's
 * onResult or to the browser controller. A lazily created single instance owns a worker thread
 * that drains a blocking message queue; queueFormPost and queueHomepage post typed messages that
 * run() dispatches to fetchAndParse and parseHomepage. Most loaders call createEntry to replace
 * any page under the same id, then attachRequest to bind the request. Several delete the entry in
 * a finally block. The class also drives a timed refresh task from a persisted id list and lays
 * out a hotword block inside a parsed page, using metrics captured from the homepage.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Instances are passed to ScheduledTask as its callback, and onTimer branches on the task id. As a
 * Runnable, the instance is the body of its own worker thread.
 */
public final class PageLoader implements Callback, Runnable {

    /**
     * pageCache, manager and httpCache are all assigned from PageCacheManager.getInstance(), in
     * the constructor and again in reloadState.
     */
    private PageCacheManager pageCache;
    private PageCacheManager manager;
    /**
     * Both caches come from manager.core. wapCache serves images and bytes by URL, and
     * resourceCache holds form-post results keyed by PageEntry.cacheKey.
     */
    private ResourceCache wapCache;
    private ResourceCache resourceCache;
    /**
     * Network requests leave through fetchQueue.sendRequest, and status events such as the failure
     * notice of fetchAndParse go out through eventDispatcher.
     */
    private FetchQueue fetchQueue;
    private MessageDispatcher eventDispatcher;
    private PageCacheManager httpCache;

    /**
     * Filled by enqueue from any thread and drained by the worker in run; removeMatching can also
     * pull an entry out before it is processed.
     */
    private BlockingBuffer messageQueue = new BlockingBuffer();
    private Thread worker;
    /**
     * Loop condition of run; it is set true before the worker starts.
     */
    private boolean running;

    /**
     * Created on the first getInstance call.
     */
    private static PageLoader instance;

    /**
     * Set when a refresh tick finds no markActive call in the last five minutes; cleared by
     * resumeIfPending.
     */
    private boolean paused = false;
    /**
     * Refresh ticks compare the clock against this. While it is still 0, the first tick always
     * pauses, because the current time minus 0 exceeds 300000.
     */
    private long lastActiveMillis = 0L;
    /**
     * Integer ids, sent narrowed to short as pushIds. A non-empty list is what enables the refresh
     * task.
     */
    private Vector pendingIds;
    /**
     * Persisted with the id list and sent as pushId on each refresh request.
     */
    int flags;
    /**
     * Refresh period in minutes, converted to milliseconds when scheduling; for example, 5 gives
     * 300000.
     */
    private int refreshMinutes;
    /**
     * Hash of pendingIds while a refresh task is scheduled, 0 after cancelRefresh.
     */
    private int refreshTaskId;
    /**
     * A new refresh is sent only while this is null or its statusCode is not -1.
     */
    private HttpRequest refreshRequest;
    /**
     * Six values measured by parseHomepage. layoutHotItems copies the array and reads slots 0 to
     * 2, so parseHomepage must have run before it.
     */
    private int[] layoutMetrics;

    /**
     * Last node that layoutHotItems placed into the rebuilt buffer.
     */
    public static LayoutNode lastLayoutItem;
    /**
     * Rebuilt on each layoutHotItems call that gets at least four keywords, and returned by it.
     */
    private static Vector hotItems;
    /**
     * Change of hotOffset between the last two layoutHotItems calls. It can be negative.
     */
    public static int hotExtraHeight;
    /**
     * Vertical space the hot block takes. Nodes after the input field move down by it, and the
     * next call moves them back up by the same amount before re-laying.
     */
    public static int hotOffset = 0;

    private PageLoader() {
        running = true;

        // References are taken from the manager before the worker starts, so the thread never sees
        // them unset.
        manager = PageCacheManager.getInstance();
        wapCache = manager.core.wapCache;
        resourceCache = manager.core.resourceCache;
        fetchQueue = manager.fetchQueue;
        eventDispatcher = manager.dispatcher;
        pageCache = manager;
        httpCache = PageCacheManager.getInstance();

        worker = new Thread(this);
        worker.start();

        // These are the same settings keys setPageIds writes: 65543 holds the list, 65542 the
        // flags and 65544 the minutes. They must be read before scheduleRefresh uses them.
        SettingsStore store = SettingsStore.getInstance();
        pendingIds = store.readList(65543, 2);
        flags = store.getInt(65542);
        refreshMinutes = store.getInt(65544);
        // With an empty or missing list, no refresh task is created.
        if (pendingIds != null && pendingIds.size() > 0) {
            scheduleRefresh();
        }
    }

    /**
     * The first call constructs the loader, which also starts its worker thread and may schedule a
     * refresh.
     */
    public static PageLoader getInstance() {
        if (instance == null) {
            instance = new PageLoader();
        }
        return instance;
    }

    /**
     * Re-reads every cache and queue reference, so that after PageCacheManager hands out a
     * different instance the loader works against it.
     */
    protected final void reloadState() {
        manager = PageCacheManager.getInstance();
        wapCache = manager.core.wapCache;
        resourceCache = manager.core.resourceCache;
        fetchQueue = manager.fetchQueue;
        eventDispatcher = manager.dispatcher;
        pageCache = PageCacheManager.getInstance();
        httpCache = PageCacheManager.getInstance();
    }

    private void enqueue(LoaderMessage message) {
        // Null messages are dropped before reaching the queue.
        if (message == null) {
            return;
        }
        messageQueue.offerTimed(message, 5, false, -1L);
    }

    @Override
    public final void run() {
        // take blocks for the next message. A null result skips the turn, and any exception is
        // swallowed so that one bad message does not end the loop.
        while (running) {
            try {
                LoaderMessage message = (LoaderMessage) messageQueue.take(0, null, 0L);
                if (message == null) {
                    continue;
                }
                switch (message.type) {
                    // Type 1 carries pageId and bytes. Type 2 carries pageId, url, referer, extra,
                    // bytes and token, in the order queueFormPost adds them.
                    case 1:
                        parseHomepage((String) message.data.getObject(0), (byte[]) message.data.getObject(1));
                        break;
                    case 2:
                        String pageId = (String) message.data.getObject(0);
                        String url = (String) message.data.getObject(1);
                        String referer = (String) message.data.getObject(2);
                        String extra = (String) message.data.getObject(3);
                        byte[] bytes = (byte[]) message.data.getObject(4);
                        // The token sits at slot 5 but goes in as the second argument, because
                        // fetchAndParse takes it right after the page id.
                        fetchAndParse(pageId, (String) message.data.getObject(5), url, referer, extra, bytes);
                        break;
                }
            } catch (Exception e) {
                // keep the loader thread alive
            }
        }
    }

    public final String send(String pageId, HttpRequest httpRequest) {
        // attachRequest accepts only types 52, 55, 56 and 57. Type 50 is rewritten to 55 here;
        // otherwise fetchContent would get null back and delete the page.
        if (httpRequest.requestType == 50) {
            httpRequest.requestType = 55;
        }
        return fetchContent(pageId, httpRequest, true, false);
    }

    /**
     * A non-empty body makes the request a POST and fills in a form-urlencoded Content-Type when
     * none, or only blanks, is set. A null or empty body makes it a GET.
     */
    private static void prepareRequest(HttpRequest request) {
        if (request.body != null && request.body.length > 0) {
            request.method = "POST";
            String ctype = request.getHeader("Content-Type");
            if (ctype == null || ctype.trim().equals("")) {
                request.putHeader("Content-Type", "application/x-www-form-urlencoded");
            }
        } else {
            request.method = "GET";
        }
        request.queuePosition = 5;
        // sendAuth is only ever set to true here, never cleared, so a value already true stays.
        if (BrowserConfig.isAllowedHost(UrlUtil.getHost(request.url))) {
            request.sendAuth = true;
        }
    }

    /**
     * Replaces whatever page lives under pageId. It deletes the given entry, removes scheduler
     * tasks tagged with the id, closes any page still found, and registers and returns a new entry
     * carrying the request's URLs.
     */
    private PageEntry createEntry(PageEntry existing, String pageId, String token, HttpRequest request) {
        if (existing != null) {
            pageCache.deletePage(existing, true);
        }
        // Tasks tagged with this page id are dropped with the old page, so that none of them runs
        // against the new entry.
        PageCacheManager.getInstance().scheduler.removeTasksByTag(pageId);
        if (pageCache.findPage(pageId) != null) {
            pageCache.closePage(pageId);
        }
        PageEntry entry = new PageEntry();
        entry.windowId = pageId;
        // With a null token, the key stays at PageEntry's default; callers that pass null take the
        // key from attachRequest's request later.
        if (token != null) {
            entry.key = token;
        }
        entry.url = request.url;
        entry.baseUrl = request.baseUrl;
        pageCache.addPage(entry);
        return entry;
    }

    private HttpRequest attachRequest(PageEntry entry, HttpRequest request) {
        // Any type other than 52, 55, 56 and 57 maps to -1, and the method returns null without
        // binding anything.
        int acceptedKind;
        switch (request.requestType) {
            case 52: acceptedKind = 101; break;
            case 55: acceptedKind = 104; break;
            case 56: acceptedKind = 102; break;
            case 57: acceptedKind = 105; break;
            default: acceptedKind = -1; break;
        }
        if (acceptedKind == -1) return null;
        // The request takes the entry's window id and key plus a fresh request id, then is bound
        // in the cache under the window id.
        request.pageId = entry.windowId;
        request.key = entry.key;
        request.requestId = String.valueOf(ByteUtil.getRequestId());
        pageCache.bindResource(entry.windowId, request);
        return request;
    }

    /**
     * Returns the entry key when the request is answered from a prefetch or handed to fetchQueue,
     * and null otherwise. cleanup is set only when attachRequest rejects the type or an exception
     * occurs; only then does the finally block delete the entry. For example, type 50 passed here
     * directly is rejected, and the page is deleted and null returned.
     */
    protected final String fetchContent(String pageId, HttpRequest httpRequest, boolean useCache, boolean keepAlive) {
        boolean cleanup = false;
        PageEntry entry = null;
        try {
            entry = pageCache.findPage(pageId);
            PageEntry pageEntry = createEntry(entry, pageId, null, httpRequest);
            if (entry != null && entry == pageEntry) {
                return entry.key;
            }
            entry = pageEntry;
            entry.cacheable = false;
            entry.keepAlive = keepAlive;
            HttpRequest resReq = attachRequest(entry, httpRequest);
            if (resReq != null) {
                // The URL is normalized before it is compared with the prefetched resource and
                // typed, and the request keeps the normalized form.
                String url = UrlUtil.normalize(httpRequest.url, false);
                httpRequest.setUrl(url);
                // Types 56 and 57 skip the prefetch shortcut and are not added to the entry's
                // request list.
                if (httpRequest.requestType != 56 && httpRequest.requestType != 57) {
                    entry.addRequest(httpRequest);
                    // A resource that queueRequest bound under the same page id counts only if its
                    // URL matches ignoring case.
                    HttpRequest prefetched = pageCache.getResource(pageId);
                    if (prefetched != null && prefetched.url.equalsIgnoreCase(httpRequest.url)) {
                        // answer the page and its queued resources from what is already loaded
                        prefetched.prefetched = false;
                        // The prefetched request takes the live request's page id, key and request
                        // id, so onResult files it under the new page.
                        prefetched.pageId = httpRequest.pageId;
                        prefetched.key = httpRequest.key;
                        prefetched.requestId = httpRequest.requestId;
                        // Its stored response and complete flag are fed back through append before
                        // onResult, with prefetched cleared.
                        prefetched.append(prefetched.response, 0, prefetched.response.length, prefetched.complete);
                        httpCache.onResult(prefetched);
                        // Queued sub-resources of the page are replayed the same way under the
                        // same ids.
                        Vector queued = pageCache.getResourceList(pageId);
                        if (queued != null) {
                            for (int i = 0; i < queued.size(); i++) {
                                HttpRequest hr = (HttpRequest) queued.elementAt(i);
                                hr.prefetched = false;
                                hr.pageId = httpRequest.pageId;
                                hr.key = httpRequest.key;
                                hr.requestId = httpRequest.requestId;
                                hr.append(hr.response, 0, hr.response.length, hr.complete);
                                httpCache.onResult(hr);
                            }
                        }
                        // The prefetch is removed after replay, so a later fetch of the page goes
                        // to the network.
                        pageCache.removeResource(pageId);
                        return entry.key;
                    }
                }
                // Only URL types 1, 5 and 9 are sent. For other types null is returned while
                // cleanup is still false, so the entry is not deleted.
                short urlType = UrlUtil.getUrlType(url);
                switch (urlType) {
                    case 1:
                    case 5:
                    case 9:
                        // Types 55, 56 and 57 post an event and are prepared as GET or POST. Type
                        // 52 is sent as built by the caller.
                        if (httpRequest.requestType == 55 || httpRequest.requestType == 56 || httpRequest.requestType == 57) {
                            httpRequest.storeResult = AppConfig.keepAlive;
                            // The event id is 510 for type 55, 600 for 56 and 710 for 57. Type 57
                            // also never stores its result, whatever AppConfig.keepAlive says.
                            int statsId = 510;
                            if (httpRequest.requestType == 56) statsId = 600;
                            else if (httpRequest.requestType == 57) {
                                statsId = 710; httpRequest.storeResult = false;
                            }
                            eventDispatcher.postBatch(statsId, httpRequest.pageId, httpRequest.key, null, 5);
                            prepareRequest(httpRequest);
                        }
                        fetchQueue.sendRequest(httpRequest);
                        return entry.key;
                    default:
                        return null;
                }
            }
            // Reached only when attachRequest rejected the request type.
            cleanup = true;
        } catch (Exception exc) {
            cleanup = true;
            return null;
        } finally {
            try {
                if (entry != null && cleanup) pageCache.deletePage(entry, true);
            } catch (Exception e) {}
        }
        return null;
    }

    /**
     * The token is returned at once, while the lookup runs later on the worker thread; results and
     * failure events carry the same token, so the caller can match them.
     */
    public final String queueFormPost(String pageId, String url, String referer, String extra, byte[] data) {
        String token = ByteUtil.generateToken(16, true);
        LoaderMessage message = new LoaderMessage(this);
        message.type = 2;
        message.data.addObject(pageId);
        message.data.addObject(url);
        message.data.addObject(referer);
        message.data.addObject(extra);
        message.data.addObject(data);
        message.data.addObject(token);
        enqueue(message);
        return token;
    }

    /**
     * Answers a form post only from resourceCache; no network request is made. Every path returns
     * the token. Unless onResult was reached, the finally block posts event 5011 and deletes any
     * entry created. For example, on a cache miss the new entry is deleted and a 5011 event with
     * an empty string goes out.
     */
    private String fetchAndParse(String pageId, String token, String url, String referer, String extra, byte[] data) {
        boolean wrote = false;
        PageEntry entry = null;
        try {
            String key = PageEntry.cacheKey(pageId, url, data);
            // An invalid key returns before any entry exists, so the finally block posts the
            // failure event and has no page to delete.
            if (!resourceCache.isValidKey(key)) {
                return token;
            }
            HttpRequest request = new HttpRequest(55, url, data);
            request.putHeader("Referer", referer);
            request.pageId = pageId;
            request.key = token;
            entry = pageCache.findPage(pageId);
            // The request's URLs are copied into the new entry, and the token becomes its key.
            PageEntry pageEntry = createEntry(entry, pageId, token, request);
            if (entry != null && entry == pageEntry) {
                return entry.key;
            }
            entry = pageEntry;
            CacheEntry cacheResult = resourceCache.findEntry(key);
            if (cacheResult == null) {
                return token;
            }
            // The payload and kind come from the cache entry; setPayload is called with false as
            // its flag.
            request.setPayload(cacheResult.payload, false);
            request.kind = cacheResult.kind;
            entry.isNew = true;
            entry.cacheable = true;
            // A null or empty cached payload counts as a failure.
            if (cacheResult.payload == null || cacheResult.payload.length <= 0) {
                return token;
            }
            // Type 55 is always accepted, so this binds the request. wrote marks success only
            // after onResult has run.
            if (attachRequest(entry, request) != null) {
                entry.url = request.url;
                entry.baseUrl = request.baseUrl;
                httpCache.onResult(request);
                wrote = true;
            }
            return token;
        } catch (Exception ex) {
            return token;
        } finally {
            // report the failure and drop the half-built page
            try {
                if (!wrote) {
                    eventDispatcher.postRequestWithData(5011, pageId, token, "", 5);
                    if (entry != null) pageCache.deletePage(entry, true);
                }
            } catch (Exception ex) {}
        }
    }

    public final String fetchBuffer(String pageId, byte[] data, byte kind) {
        String token = ByteUtil.generateToken(16, true);
        try {
            HttpRequest request = new HttpRequest(55, "browser://Buffer/", null);
            request.pageId = pageId;
            request.kind = kind;
            PageEntry existing = pageCache.findPage(pageId);
            PageEntry entry = createEntry(existing, pageId, token, request);
            if (existing != null && existing == entry) {
                return existing.key;
            }
            // The payload is attached after the entry exists. The attachRequest result can be
            // ignored here because type 55 is always accepted.
            request.setPayload(data, false);
            entry.isNew = true;
            attachRequest(entry, request);
            entry.url = request.url;
            entry.baseUrl = request.baseUrl;
            httpCache.onResult(request);
        } catch (Exception ex) {
        }
        return token;
    }

    /**
     * Only pageId and data travel in the type 1 message; parsing runs later on the worker thread.
     */
    public final void queueHomepage(String pageId, byte[] data, boolean flag) {
        LoaderMessage message = new LoaderMessage(this);
        message.type = 1;
        message.data.addObject(pageId);
        message.data.addObject(data);
        enqueue(message);
    }

    /**
     * Parses the bytes as UTF-8 markup at BrowserConfig.startPage, records layout metrics, and for
     * page id "1" rearranges the top sites row and the hotword links. It then dispatches the page.
     * Exceptions are swallowed, and the finally block deletes the entry from pageCache on every
     * path, including after a successful dispatch.
     */
    private String parseHomepage(String pageId, byte[] data) {
        PageEntry entry = null;
        try {
            HttpRequest request = new HttpRequest(55, BrowserConfig.startPage, null);
            request.storeResult = false;
            entry = pageCache.findPage(pageId);
            PageEntry pageEntry = createEntry(entry, pageId, null, request);
            if (entry != null && entry == pageEntry) {
                return entry.windowId;
            }
            entry = pageEntry;
            entry.cacheable = true;
            entry.isNew = true;
            entry.charset = "utf-8";
            entry.block = new DataBlock();
            entry.block.appendData(data);
            // FormParser fills entry.block.primaryBuffer with positioned LayoutNode items, which
            // the passes below walk.
            FormParser fp = new FormParser(entry, entry.block, false);
            fp.parseElements(data);
            // Capture layout metrics from parsed homepage
            int[] metrics = new int[6];
            DataBuffer elements = entry.block.primaryBuffer;
            int count = elements.size();
            // Each slot keeps the first value found and 0 means not yet set, so a value that truly
            // measures 0 lets a later node fill the slot.
            for (int i = 0; i < count; i++) {
                LayoutNode node = (LayoutNode) elements.getObject(i);
                // Slot 1 is the height of the first childless kind 49 node, and slot 0 below is
                // the left edge of the first childless kind 30 node.
                if (node.kind == 49 && node.children == null && metrics[1] == 0) {
                    metrics[1] = node.height;
                }
                if (node.kind == 30 && node.children == null && metrics[0] == 0) {
                    metrics[0] = node.left;
                }
                // For the first childless kind 49 node, slot 2 becomes 1 if a later node starts
                // below its bottom by less than its height. For example, a link at top 100 with
                // height 20 and a next node at top 130 leave a gap of 10, so slot 2 is 1.
                if (node.kind == 49 && node.children == null && metrics[2] == 0) {
                    LayoutNode linkNode = node;
                    for (int j = i + 1; j < count; j++) {
                        LayoutNode nextNode = (LayoutNode) elements.getObject(j);
                        int yDiff = nextNode.top - linkNode.top - linkNode.height;
                        if (yDiff < linkNode.height && yDiff > 0 && metrics[2] == 0) {
                            metrics[2] = 1;
                        }
                        // Slot 5 is the horizontal distance from that link's right edge to the
                        // next childless kind 49 node. For example, left 3 and width 40 with the
                        // next left at 50 give 7. It is negative when the next one starts further
                        // left.
                        if (nextNode.kind == 49 && nextNode.children == null && metrics[5] == 0) {
                            metrics[5] = nextNode.left - linkNode.left - linkNode.width;
                        }
                    }
                }
                // Slot 3 is the first vertical gap, between 0 and the node's height, that follows
                // a kind 50 node whose attribute 204 is positive.
                if (node.kind == 50 && node.getInt((short) 204) > 0 && metrics[3] == 0) {
                    LayoutNode starNode = node;
                    for (int k = i + 1; k < count; k++) {
                        LayoutNode nextNode = (LayoutNode) elements.getObject(k);
                        int yDiff = nextNode.top - starNode.top - starNode.height;
                        if (yDiff < starNode.height && yDiff > 0 && metrics[3] == 0) {
                            metrics[3] = yDiff;
                        }
                    }
                }
                // Slot 4 is the gap between the bottom of a kind 49 node and the kind 50 node
                // right after it. Kind 50 nodes whose predecessor is another kind leave the slot
                // at 0 for a later try.
                if (node.kind == 50 && i > 0 && metrics[4] == 0) {
                    LayoutNode starNode = node;
                    LayoutNode prevNode = (LayoutNode) elements.getObject(i - 1);
                    if (prevNode.kind == 49 && metrics[4] == 0) {
                        metrics[4] = starNode.top - prevNode.top - prevNode.height;
                    }
                }
            }
            // Replaces the metrics of any earlier homepage; layoutHotItems works on a copy.
            layoutMetrics = metrics;

            if (pageId.equals("1")) {
                // lay the top sites row out across the screen width
                try {
                    int shrink = 0;
                    int gap = 3;
                    int hotIndex = 0;
                    int extraTop = 0;
                    int hotCount = 0;
                    String tipName;
                    // Language 11 looks for a different row label. The row is the kind 50 node
                    // whose attribute 203 matches ignoring case, and its attribute 204 gives the
                    // number of icon nodes right after it.
                    switch (LanguageSettings.language) {
                        case 11:
                            tipName = "Situs Top";
                            break;
                        default:
                            tipName = "Most Popular";
                            break;
                    }
                    DataBuffer lines = entry.block.primaryBuffer;
                    for (int i = 0; i < lines.size(); i++) {
                        LayoutNode lineNode = (LayoutNode) lines.getObject(i);
                        if (lineNode.kind == 50 && tipName.equalsIgnoreCase(lineNode.getString((short) 203))) {
                            hotCount = lineNode.getInt((short) 204);
                            LayoutNode iconNode = (LayoutNode) lines.getObject(i + 1);
                            int baseTop = iconNode.top;
                            // Four icons plus 15 px must fit the screen. For width 176 and icon
                            // width 48, 4×48+15=207 is too wide, so each icon fits in
                            // (176−15)/4=40 and shrinks by 8. For width 240 the gap becomes
                            // (240−192)/5=9. An exact fit keeps gap 3 and no shrink.
                            if (BrowserConfig.screenWidth < (iconNode.width << 2) + 15) {
                                int fit = (BrowserConfig.screenWidth - 15) / 4;
                                shrink = iconNode.width - fit;
                            } else if (BrowserConfig.screenWidth > (iconNode.width << 2) + 15) {
                                gap = (BrowserConfig.screenWidth - (iconNode.width << 2)) / 5;
                            }
                            // Icons are placed left to right: left = gap·(j+1) + width·j, which
                            // for gap 9 and width 48 gives 9, 66, 123 and 180, all at baseTop+3.
                            // extraTop keeps how far the last icon below baseTop had been, that
                            // is, the height of a wrapped second row.
                            for (int j = 0; j < hotCount; j++) {
                                LayoutNode hotLine = (LayoutNode) lines.getObject(i + j + 1);
                                hotLine.state = 1;
                                if (hotLine.top > baseTop) {
                                    extraTop = hotLine.top - baseTop;
                                }
                                hotLine.width -= shrink;
                                hotLine.height -= shrink;
                                hotLine.left = gap * (j + 1) + hotLine.width * j;
                                hotLine.top = baseTop + 3;
                            }
                            hotIndex = i;
                            break;
                        }
                    }
                    // Nodes after the row move up by shrink + extraTop − 3. For example, shrink 8
                    // and extraTop 50 move them up 55.
                    if (hotCount > 0) {
                        for (int i = hotIndex + hotCount + 1; i < lines.size(); i++) {
                            shiftItem((LayoutNode) lines.getObject(i), -(shrink + extraTop - 3));
                        }
                    }
                } catch (Exception ex) {}

                // arrange the hotword links in two columns
                DataBuffer items = entry.block.primaryBuffer;
                boolean rightColumn = false;
                int pageHotCount = 0;
                int lastHotTop = 0;
                int pageHotFirstTop = 0;
                // entry.expectingHot and entry.hotItem form a two-step state. A kind 36 node whose
                // attribute 148 passes isHotwordTag is remembered, and the node right after it is
                // the link placed beside it.
                for (int i = 0; i < items.size(); i++) {
                    entry.currentItem = (LayoutNode) items.getObject(i);
                    entry.currentItem.getString((short) 155);
                    if (entry.expectingHot) {
                        // Hotwords sit two to a 30 px row. For example, hot counts 1 and 2 stay at
                        // the first top, while counts 3 and 4 go to (count − rows)/2 = 1 row down,
                        // that is, 30 px lower.
                        if (pageHotCount >= 2) {
                            int rows = pageHotCount % 2 == 0 ? 2 : 1;
                            entry.hotItem.top = pageHotFirstTop + ((pageHotCount - rows) / 2) * 30;
                        }
                        entry.currentItem.top = entry.hotItem.top;
                        // The link's new height is 28 or 29, both above 19, so the hotItem height
                        // computed from it is always 28.
                        entry.currentItem.height = 30 - (entry.currentItem.height > 19 ? 2 : 1);
                        entry.hotItem.height = 30 - (entry.currentItem.height > 19 ? 2 : 1);

                        // Each column takes (screen − 8)/2; at width 240 that is 116. The left
                        // column starts at 3 and the right at 116+4=120. The icon sits 4 px right
                        // of its link.
                        entry.currentItem.width = (BrowserConfig.screenWidth - 6 - 2) / 2;
                        entry.expectingHot = false;
                        items.setObject(i, entry.currentItem);
                        if (rightColumn) {
                            entry.currentItem.left = entry.currentItem.width + 3 + 2 - 1;
                        } else {
                            entry.currentItem.left = 3;
                        }
                        entry.hotItem.left = entry.currentItem.left + 4;
                        lastHotTop = entry.currentItem.top + entry.currentItem.height;
                        rightColumn = !rightColumn;
                        entry.currentItem.index = 2;
                        entry.hotItem.index = 1;
                    } else if (entry.currentItem.kind == 36 && ByteUtil.isHotwordTag(entry.currentItem.getString((short) 148))) {
                        pageHotCount++;
                        entry.expectingHot = true;
                        entry.hotItem = entry.currentItem;
                        if (pageHotCount == 1) {
                            pageHotFirstTop = entry.hotItem.top;
                        }
                    } else if (pageHotCount >= 3) {
                        if (entry.hotShift == 0) {
                            entry.hotShift = entry.currentItem.top - lastHotTop;
                        }
                        shiftItem(entry.currentItem, -entry.hotShift);
                    }
                }
            }
            // The open-end notice goes out only when the entry reports itself complete after
            // onComplete.
            entry.onComplete();
            BrowserController.getInstance().dispatchPage(entry);
            if (entry.complete) {
                BrowserController.getInstance().notifyOpenEnd(entry);
            }
        } catch (Exception ex) {
        } finally {
            try {
                if (entry != null) pageCache.deletePage(entry, true);
            } catch (Exception ex) {}
        }
        return null;
    }

    /**
     * When a page exists under the id, it is removed only if url matches its url or baseUrl
     * ignoring case, together with its queued events. Otherwise a queued loader message keyed by
     * the id and url is removed, and true is returned without checking that anything matched.
     */
    public final boolean removeMatching(String pageId, String url) {
        if (pageId == null || url == null) {
            return false;
        }
        boolean removed = false;
        PageEntry entry = pageCache.findPage(pageId);
        if (entry != null) {
            if (url.equalsIgnoreCase(entry.url) || url.equalsIgnoreCase(entry.baseUrl)) {
                eventDispatcher.queue.remove(entry.key);
                pageCache.deletePage(entry, true);
                removed = true;
            }
        } else if (pageId != null && url != null) {
            String[] keys = new String[2];
            keys[0] = pageId; keys[1] = url;
            messageQueue.remove(keys);
            removed = true;
        }
        return removed;
    }

    /**
     * Prefetches a page in the background without creating a page entry; fetchContent later looks
     * under the same page id with getResource. The URL check here is case-sensitive. A repeat URL
     * only reports net info, and nothing happens while caching is off.
     */
    protected final void queueRequest(String pageId, String title, String url, String referer) {
        if (!PageCacheManager.getInstance().cacheEnabled) {
            return;
        }
        HttpRequest existing = pageCache.getResource(pageId);
        if (existing != null && existing.url.equals(url)) {
            BrowserController.getInstance().reportNetInfo(pageId, title, url, referer);
            return;
        }
        HttpRequest request = new HttpRequest(55, url, null);
        prepareRequest(request);
        // Marked prefetched with storeResult off. It gets its own key and request id, which
        // fetchContent overwrites when it replays the prefetch.
        request.prefetched = true;
        request.storeResult = false;
        request.putHeader("Referer", referer);
        request.pageId = pageId;
        request.requestId = String.valueOf(ByteUtil.getRequestId());
        request.key = ByteUtil.generateToken(16, true);
        fetchQueue.sendRequest(request);
    }

    public final void setCurrentUrl(String url) {
        // The value is passed on as the manager's current page id.
        manager.setCurrentPageId(url);
    }

    /**
     * Clears the current page id if it is this page, then drops the bound resource, closes the
     * page, removes it from core and cancels fetches keyed by the id. A null id does nothing.
     */
    public final void removePage(String pageId) {
        if (pageId == null) {
            return;
        }
        if (pageId.equals(manager.currentPageId)) {
            manager.setCurrentPageId(null);
        }
        pageCache.removeResource(pageId);
        pageCache.closePage(pageId);
        PageCacheManager.getInstance().core.remove(pageId);
        PageCacheManager.getInstance().fetchQueue.cancelByKey(pageId);
    }

    public final Image getImage(String url) {
        return wapCache.getImage(url);
    }

    /**
     * Returns null for a null URL, for no cache entry, or for an entry without data.
     */
    public final byte[] getBytes(String url) {
        if (url != null) {
            CacheEntry item;
            if ((item = wapCache.getEntry(url)) != null && item.data != null) {
                return item.data;
            }
            return null;
        }
        return null;
    }

    /**
     * Returns 0 both when nothing is cached and when the cached data is empty.
     */
    public final long getContentLength(String url) {
        if (url != null) {
            CacheEntry item;
            return ((item = wapCache.getEntry(url)) != null && item.data != null) ? item.data.length : 0L;
        }
        return 0L;
    }

    /**
     * Skipped when manager.core is null; failures of putCookie are swallowed.
     */
    public final void saveCookie(String key, String value) {
        try {
            if (manager.core != null) {
                manager.core.putCookie(key, value);
            }
        } catch (Exception ex) {
        }
    }

    public final void sendNotice(String pageId, String text) {
        Vector data = new Vector(1);
        data.addElement(text);
        // The text goes out as a one-element vector with event id 1003.
        eventDispatcher.postRequest(1003, pageId, null, data, 5);
    }

    /**
     * A refresh tick pauses and cancels the task if markActive has not been called for 300000 ms,
     * and sends a refresh otherwise. For example, 299999 ms after the last activity it still
     * sends. Other tasks either reload their URL through fetchContent with keepAlive, or post
     * event 1000 with the URL and referer.
     */
    public final void onTimer(int taskId, ScheduledTask task) {
        if (taskId == refreshTaskId) {
            if (System.currentTimeMillis() - lastActiveMillis >= 300000L) {
                paused = true;
                cancelRefresh();
            } else {
                sendRefreshRequest();
            }
        } else if (task.reload) {
            // A reloaded page is fetched fresh, not marked as a prefetch; fetchContent replaces
            // the existing entry.
            HttpRequest request = new HttpRequest(55, task.url, null);
            request.prefetched = false;
            request.putHeader("Referer", task.referer);
            fetchContent(task.pageId, request, true, true);
        } else {
            Vector data = new Vector(2);
            data.addElement(task.url);
            data.addElement(task.referer);
            eventDispatcher.postRequest(1000, task.pageId, task.key, data, 5);
        }
    }

    /**
     * Compares the full URL of the resource bound under pageId, ignoring case; no host is
     * extracted, and no bound resource gives false.
     */
    public final boolean matchesHost(String pageId, String url) {
        HttpRequest existing = pageCache.getResource(pageId);
        if (existing != null && existing.url.equalsIgnoreCase(url)) {
            return true;
        }
        return false;
    }

    private void scheduleRefresh() {
        // The list's hash is used as the task id. onTimer compares against it to recognise
        // refresh ticks.
        refreshTaskId = pendingIds.hashCode();
        // Delay and period are both minutes×60000 in int arithmetic, so 5 gives 300000; above
        // 35791 minutes the product overflows.
        ScheduledTask task = new ScheduledTask(refreshTaskId, (byte) 1,
                refreshMinutes * 1000 * 60, refreshMinutes * 1000 * 60, -2147483647, this);
        task.url = "";
        task.key = "0";
        PageCacheManager.getInstance().scheduler.addTask(task);
    }

    private void cancelRefresh() {
        // The refresh task is scheduled under the tag "0", so it is cancelled by that tag.
        PageCacheManager.getInstance().scheduler.removeTasksByTag("0");
        // Until the next scheduleRefresh, onTimer matches only a task whose id is 0.
        refreshTaskId = 0;
    }

    private void sendRefreshRequest() {
        // Sends only with a non-empty list, a QCookie for the report host containing "msid" in any
        // case, and no earlier refresh request still at statusCode -1.
        if (pendingIds != null && pendingIds.size() > 0) {
            Hashtable cookies = CookieStore.getInstance()
                    .getCookies("http://" + UrlUtil.getHost(AppConfig.reportUrl));
            Object qcookie = cookies.get("QCookie");
            if ((refreshRequest == null || refreshRequest.statusCode != -1)
                    && qcookie != null && qcookie.toString().toLowerCase().indexOf("msid") >= 0) {
                // The type 101 request has an empty URL, carries flags and the ids, and goes
                // straight to fetchQueue without prepareRequest.
                HttpRequest request = new HttpRequest(101, "", null);
                request.pushId = flags;
                request.pushIds = new short[pendingIds.size()];
                request.pageId = "1";
                for (int i = 0; i < pendingIds.size(); i++) {
                    // Narrowing to short wraps ids above 32767; for example, 40000 becomes −25536.
                    request.pushIds[i] = (short) ((Integer) pendingIds.elementAt(i)).intValue();
                }
                refreshRequest = request;
                fetchQueue.sendRequest(request);
            }
        }
    }

    /**
     * Cancels first, so at most one refresh task exists, then reschedules under the new list's
     * hash. Flags, minutes and the list are saved; an empty or null list deletes the stored list.
     */
    public final void setPageIds(Vector ids, int minutes) {
        refreshMinutes = minutes;
        cancelRefresh();
        pendingIds = ids;
        if (pendingIds != null && pendingIds.size() > 0) {
            scheduleRefresh();
        }
        SettingsStore store = SettingsStore.getInstance();
        store.putInt(65542, flags);
        store.putInt(65544, refreshMinutes);
        if (pendingIds != null && pendingIds.size() > 0) {
            store.putList(65543, pendingIds);
        } else {
            store.delete(65543);
        }
    }

    /**
     * Runs only after a pause. It sends one refresh at once, then reschedules and re-saves the
     * same settings through setPageIds. lastActiveMillis is untouched, so without a markActive
     * call the next tick pauses again.
     */
    public final synchronized void resumeIfPending() {
        if (paused) {
            paused = false;
            sendRefreshRequest();
            setPageIds(pendingIds, refreshMinutes);
        }
    }

    public final boolean isPaused() {
        return paused;
    }

    public final void markActive() {
        // The refresh tick's five-minute idle check is measured from this time.
        lastActiveMillis = System.currentTimeMillis();
    }

    public final void storeImage(String url, String key, byte[] data, boolean flag, boolean persist) {
        // Writes to wapCache, the cache that getImage, getBytes and getContentLength read.
        wapCache.store(url, key, (short) 0, data, persist);
    }

    /**
     * Parses the content synchronously on the caller's thread and passes entry.getData() to the
     * callback before the controller caches the resource. Exceptions are swallowed, so the
     * callback may never be called, and the entry is deleted on every path.
     */
    public final void loadWithCallback(String pageId, String url, byte[] content, PageCallback callback) {
        PageEntry entry = null;
        try {
            HttpRequest request = new HttpRequest(55, url, null);
            request.storeResult = false;
            entry = pageCache.findPage(pageId);
            entry = createEntry(entry, pageId, null, request);
            entry.cacheable = false;
            entry.isNew = false;
            entry.charset = "utf-8";
            entry.block = new DataBlock();
            entry.block.appendData(content);
            FormParser parser = new FormParser(entry, entry.block, false);
            parser.parseElements(content);
            entry.onComplete();
            callback.onResponse(entry.getData());
            BrowserController.getInstance().cacheResource(entry, request);
        } catch (Exception e) {
        } finally {
            try {
                if (entry != null) pageCache.deletePage(entry, true);
            } catch (Exception ex) {}
        }
    }

    /**
     * Returns null when keywords is null or has fewer than four elements. Element 1 is the icon's
     * action URL, and text/url pairs follow from element 2. The method rebuilds primaryBuffer: it
     * removes any earlier hot block, inserts a label, an icon and up to two lines of keyword links
     * after each kind 30 field whose input format is "m", and moves later nodes down by hotOffset.
     */
    public final Vector layoutHotItems(DataBlock block, Vector keywords) {
        if (keywords != null) {
            if (keywords.size() < 4) {
                return null;
            }

            // The old offset is kept so that hotExtraHeight can report the change.
            int previousOffset = hotOffset;
            hotItems = new Vector();

            int lineBreaks = 0;
            int[] currentLayout = new int[layoutMetrics.length];
            System.arraycopy(layoutMetrics, 0, currentLayout, 0, layoutMetrics.length);

            // pos[0] sums the gaps and pos[1] the text widths on the current line; pos[2] is the 8
            // px gap between items and pos[3] a 5 px right margin.
            int[] pos = new int[4];
            pos[3] = 5;
            pos[2] = 8;
            pos[1] = 0;
            pos[0] = 0;

            DataBuffer items = new DataBuffer();
            int insertPos = -1;
            int insertedCount = 0;

            // drop the hotword block laid out by an earlier call
            for (int idx = 0; idx < block.primaryBuffer.size(); idx++) {
                Object lineNode = block.primaryBuffer.getObject(idx);
                if (lineNode instanceof Hotword) {
                    Hotword hotNode = (Hotword) lineNode;
                    if (hotNode.tag.equalsIgnoreCase("HOT")) {
                        // From the first HOT hotword found, hotwordCount items are removed, plus
                        // one more when the count is positive. For example, a count of 5 removes
                        // 6. Following nodes then move up by hotOffset and the block height
                        // shrinks by it.
                        int removeCount = BrowserConfig.hotwordCount;
                        for (int i = 0; i < removeCount; i++) {
                            block.primaryBuffer.removeObject(idx);
                        }
                        if (BrowserConfig.hotwordCount > 0) {
                            block.primaryBuffer.removeObject(idx);
                            for (int i = idx; i < block.primaryBuffer.size(); i++) {
                                shiftItem((LayoutNode) block.primaryBuffer.getObject(i), -hotOffset);
                            }
                            block.height -= hotOffset;
                        }
                        break;
                    }
                }
            }

            int size = block.primaryBuffer.size();
            // Walks the old buffer and copies each node into the new one at i + insertedCount, so
            // inserted items push the rest along.
            for (int i = 0; i < size; i++) {
                LayoutNode node = (LayoutNode) block.primaryBuffer.getObject(i);
                // Every kind 30 field with input format "m" (any case) gets a block; insertPos
                // keeps the last one.
                if (node.kind == 30) {
                    FormField tf = (FormField) node;
                    if ("m".equalsIgnoreCase(tf.inputFormat)) {
                        insertPos = i;
                        // i + insertedCount is this node's position in the new buffer. The text field
                        // goes in first, and the hot block follows it.
                        items.insertObject(i + insertedCount++, node);
                        // The block starts below the field, 8 px lower when slot 2 is 1. For
                        // example, top 40, height 20 and slot 2 set give 68.
                        int height = node.top + node.height + (currentLayout[2] << 3);

                        // The label spans the display, with height 2·slot1 + 8·slot2. For slot 1 =
                        // 20 and slot 2 = 1 the height is 48 and hotOffset is 52.
                        Hotword hotLabel = createHotItem("HOT", block, "", "",
                                0, height, BrowserConfig.displayWidth,
                                (currentLayout[1] << 1) + (currentLayout[2] << 3));
                        hotOffset = hotLabel.height + (currentLayout[2] << 2);
                        hotLabel.kind = 28673;
                        items.insertObject(i + insertedCount++, hotLabel);

                        Image icon;
                        Hotword iconItem;
                        // The icon image is used when it loads; otherwise a text item "HOT" is
                        // used. Either way, it links to keywords[1] and advances the left margin
                        // by its width plus 8.
                        if ((icon = BrowserConfig.loadIcon("qb_hot.png", 0, 0, 0, 0, false)) != null) {
                            Hashtable attrs = new Hashtable();
                            attrs.put("148", "qb_hot.png");
                            attrs.put("110", keywords.elementAt(1) + "");
                            attrs.put("12", "2");
                            iconItem = new Hotword(block, Hotword.fromAttributes(attrs));
                            iconItem.kind = 36;
                            iconItem.disabled = false;
                            iconItem.left = currentLayout[0];
                            iconItem.top = height + (currentLayout[2] << 1);
                            iconItem.height = icon.getHeight();
                            iconItem.width = icon.getWidth();
                            currentLayout[0] += icon.getWidth() + pos[2];
                        } else {
                            iconItem = createHotItem(
                                    "HOT", block, "HOT",
                                    keywords.elementAt(1) + "",
                                    currentLayout[0],
                                    height + (currentLayout[2] << 1),
                                    UiTheme.defaultFont.stringWidth("HOT"),
                                    currentLayout[1]);
                            currentLayout[0] += UiTheme.defaultFont.stringWidth("HOT") + pos[2];
                        }

                        items.insertObject(i + insertedCount++, iconItem);
                        hotItems.addElement(iconItem);
                        // A start index beyond the list falls back to the first pair.
                        if (BrowserConfig.tipRepeat > keywords.size()) {
                            BrowserConfig.tipRepeat = 2;
                        }

                        // keywords come as text/url pairs starting at index 2
                        for (int pairIdx = BrowserConfig.tipRepeat; pairIdx < keywords.size() + 2; pairIdx += 2) {
                            // pairIdx and tipRepeat advance together and reset to 2 together at
                            // the list size. The loop therefore cycles through the pairs until the
                            // two-line limit ends it. The pair that hits the limit is not counted,
                            // so the next call starts from it.
                            if (BrowserConfig.tipRepeat == keywords.size()) {
                                BrowserConfig.tipRepeat = 2;
                                pairIdx = 2;
                            }
                            String kwName = (String) keywords.elementAt(pairIdx);
                            if (!kwName.equals("")) {
                                int textWidth = UiTheme.defaultFont.stringWidth(kwName);
                                // The free space is display − gaps − widths − margin − right
                                // margin. For example, 240 − 16 − 150 − 3 − 5 leaves 66, so a 60
                                // px word fits at x = 3 + 16 + 150 = 169.
                                if (textWidth <= BrowserConfig.displayWidth - 6
                                        && BrowserConfig.displayWidth - pos[0] - pos[1] - currentLayout[0] - pos[3] >= textWidth) {
                                    // fits on the current line
                                    iconItem = createHotItem(
                                            "HOT", block,
                                            keywords.elementAt(pairIdx) + "",
                                            keywords.elementAt(pairIdx + 1) + "",
                                            currentLayout[0] + pos[0] + pos[1],
                                            height + (currentLayout[2] << 1),
                                            textWidth, currentLayout[1]);
                                    pos[0] += pos[2];
                                    pos[1] += textWidth;
                                    lastLayoutItem = iconItem;
                                    items.insertObject(i + insertedCount++, iconItem);
                                    hotItems.addElement(iconItem);
                                } else if (BrowserConfig.displayWidth - pos[0] - pos[1] - pos[3] - currentLayout[0] <= 0) {
                                    lineBreaks++;
                                    if (lineBreaks >= 2) {
                                        break;
                                    }
                                    if (textWidth <= BrowserConfig.displayWidth - currentLayout[0] - 6) {
                                        pos[0] = 0;
                                        pos[1] = 0;
                                        height += currentLayout[1] + currentLayout[2];
                                        iconItem = createHotItem(
                                                "HOT", block,
                                                keywords.elementAt(pairIdx) + "",
                                                keywords.elementAt(pairIdx + 1) + "",
                                                currentLayout[0] + pos[0] + pos[1],
                                                height + (currentLayout[2] << 1),
                                                textWidth, currentLayout[1]);
                                        pos[0] += pos[2];
                                        pos[1] += textWidth;
                                        lastLayoutItem = iconItem;
                                        items.insertObject(i + insertedCount++, iconItem);
                                        hotItems.addElement(iconItem);
                                    }
                                } else {
                                    // split the keyword across the rest of this line and the next
                                    try {
                                        // The split width is the free space minus 5. splitText
                                        // returns null on failure, and the exception that follows
                                        // is caught below, skipping the keyword.
                                        String[] splitResult = splitText(kwName,
                                                BrowserConfig.displayWidth - pos[0] - pos[1] - pos[3] - currentLayout[0] - 5,
                                                UiTheme.defaultFont, BrowserConfig.getCurrentCharWidth());
                                        String text = splitResult[0];
                                        String truncated = splitResult[1];
                                        // No rest: short enough in characters, yet too wide for
                                        // the space left. It goes whole onto the next line.
                                        if (truncated == null) {
                                            text = "";
                                            truncated = kwName;
                                        }
                                        // A rest wider than a full line is cut at the first prefix
                                        // wider than the line less the width of "... ", and "..."
                                        // is appended.
                                        if (UiTheme.defaultFont.stringWidth(truncated) > BrowserConfig.displayWidth - currentLayout[0] - 6) {
                                            for (int charIdx = 0; charIdx < truncated.length(); charIdx++) {
                                                String sub = truncated.substring(0, charIdx);
                                                if (UiTheme.defaultFont.stringWidth(sub) > BrowserConfig.displayWidth - currentLayout[0] - 6 - UiTheme.defaultFont.stringWidth("... ")) {
                                                    truncated = sub + "...";
                                                    break;
                                                }
                                            }
                                        }
                                        // A split counts as a line break, so a split that would be
                                        // the second one ends the keywords before anything is
                                        // placed.
                                        lineBreaks++;
                                        if (lineBreaks >= 2) {
                                            break;
                                        }
                                        LayoutNode splitItem;
                                        // With a head part, a container item spans both lines,
                                        // with the head on this line and the rest on the next as
                                        // its children. Otherwise the rest goes alone onto the
                                        // next line.
                                        if (!text.equals("")) {
                                            splitItem = createHotItem(
                                                    "HOT", block,
                                                    keywords.elementAt(pairIdx) + "",
                                                    keywords.elementAt(pairIdx + 1) + "",
                                                    currentLayout[0],
                                                    height + currentLayout[2] * 3,
                                                    BrowserConfig.displayWidth - currentLayout[0] - pos[3],
                                                    (currentLayout[1] << 1) + currentLayout[2]);
                                            Hotword headItem = createHotItem(
                                                    "HOT", block, text,
                                                    keywords.elementAt(pairIdx + 1) + "",
                                                    currentLayout[0] + pos[0] + pos[1],
                                                    height + (currentLayout[2] << 1),
                                                    UiTheme.defaultFont.stringWidth(text),
                                                    currentLayout[1]);
                                            LayoutNode[] children = new LayoutNode[2];
                                            children[0] = headItem;
                                            height += currentLayout[1] + currentLayout[2];
                                            Hotword restItem = createHotItem(
                                                    "HOT", block, truncated,
                                                    keywords.elementAt(pairIdx + 1) + "",
                                                    currentLayout[0],
                                                    height + (currentLayout[2] << 1),
                                                    UiTheme.defaultFont.stringWidth(truncated), currentLayout[1]);
                                            children[1] = restItem;
                                            splitItem.children = children;
                                        } else {
                                            height += currentLayout[1] + currentLayout[2];
                                            splitItem = createHotItem(
                                                    "HOT", block,
                                                    truncated + "",
                                                    keywords.elementAt(pairIdx + 1) + "",
                                                    currentLayout[0],
                                                    height + (currentLayout[2] << 1),
                                                    UiTheme.defaultFont.stringWidth(truncated), currentLayout[1]);
                                        }
                                        // The new line continues after the rest's text, one gap
                                        // in.
                                        pos[0] = pos[2];
                                        pos[1] = UiTheme.defaultFont.stringWidth(truncated);
                                        lastLayoutItem = splitItem;
                                        items.insertObject(i + insertedCount++, splitItem);
                                        hotItems.addElement(splitItem);
                                    } catch (Exception ex) {
                                    }
                                }
                            }
                            // Advances to the next pair; a break above leaves tipRepeat on the
                            // pair that stopped the layout.
                            BrowserConfig.tipRepeat += 2;
                        }
                    }
                }

                // Nodes after the field move down by hotOffset. The field itself was inserted
                // ahead of its block, so it is skipped here.
                if (insertPos >= 0 && i > insertPos) {
                    shiftItem(node, hotOffset);
                    lastLayoutItem = node;
                    items.insertObject(i + insertedCount, node);
                } else if (i != insertPos) {
                    lastLayoutItem = node;
                    items.insertObject(i + insertedCount, node);
                }
            }

            // For example, with a previous offset of 52 and a new offset of 52, hotExtraHeight is
            // 0.
            block.height += hotOffset;
            hotExtraHeight = hotOffset - previousOffset;
            block.primaryBuffer = items;
            return hotItems;
        }
        return null;
    }

    /**
     * Moves the node and all nested children vertically; null nodes are ignored and left edges
     * stay unchanged.
     */
    private void shiftItem(LayoutNode node, int offset) {
        if (node == null) {
            return;
        }
        node.top += offset;
        if (node.children != null) {
            for (int i = 0; i < node.children.length; i++) {
                shiftItem(node.children[i], offset);
            }
        }
    }

    /**
     * Builds an underlined, enabled kind 49 link carrying the keyword text and action URL as
     * attributes, with the given tag and bounds.
     */
    private static Hotword createHotItem(String tag, DataBlock block, String keyword,
                                      String actionUrl, int x, int y, int width, int height) {
        Hashtable attrs = new Hashtable();
        attrs.put("155", keyword);
        attrs.put("110", actionUrl);
        attrs.put("12", "2");
        attrs.put("151", "underline");
        Hotword item = new Hotword(block, Hotword.fromAttributes(attrs));
        item.tag = tag;
        item.kind = 49;
        item.disabled = false;
        item.left = x;
        item.top = y;
        item.height = height;
        item.width = width;
        return item;
    }

    /**
     * Returns a head that fits maxWidth and a trimmed rest. The original with a null rest comes
     * back when the character estimate already covers the whole string, and null comes back on any
     * exception, such as a charWidth of 0.
     */
    public static String[] splitText(String original, int maxWidth, Font font, byte charWidth) {
        try {
            // Starts from a character estimate. For example, maxWidth 100 and charWidth 6 give 15
            // characters, floored at 0.
            int numChars = maxWidth / charWidth - 1;
            if (numChars < 0) {
                numChars = 0;
            }
            String[] result = new String[2];
            int numOriginalChars = original.length();
            // When the estimate reaches the string length, no split is made, even if the string is
            // wider than maxWidth in pixels.
            if (numChars < numOriginalChars) {
                char[] charArray = original.toCharArray();
                int pos = numChars;
                int width = font.charsWidth(charArray, 0, numChars);
                // Grows the prefix one character at a time and stops at the first prefix wider
                // than maxWidth or at the string length.
                while (width <= maxWidth && ++pos < numOriginalChars) {
                    width = font.charsWidth(charArray, 0, pos);
                }
                // At the end of the string only its last character overflows: the cut goes before it.
                if (pos == numOriginalChars && font.charsWidth(charArray, 0, pos) > maxWidth) {
                    pos--;
                }
                // When the whole string is too wide and the cut is not at a space, it backs up to
                // the previous space so that words stay whole. For example, "hello world" cut at 8
                // backs up to 5, giving "hello" and "world". With no space, pos reaches 0.
                if (font.charsWidth(charArray, 0, charArray.length) > maxWidth
                        && charArray[pos] != ' ') {
                    while (pos != 0 && charArray[pos] != ' ') {
                        pos--;
                    }
                }
                result[0] = original.substring(0, pos);
                // A cut at 0 gives an empty head and puts the whole string in the rest.
                if (pos <= 0) {
                    result[0] = "";
                }
                result[1] = original.substring(pos);
                // Trimming drops the space the cut landed on.
                result[1] = result[1].trim();
                return result;
            }
            result[0] = original;
            result[1] = null;
            return result;
        } catch (Exception ex) {
            return null;
        }
    }
}
