/*
 * Routes network responses, transport events and failure events for browser pages into page state
 * and dispatcher messages. One controller, created on the first getInstance call, takes its
 * caches, scheduler and dispatcher from the PageCacheManager singleton, and keeps a deadline of
 * now plus the timeout that refreshDeadline or keepAlive moves forward. processResponse finds the
 * page for a request and feeds page bodies through a shared FormParser in feedData. dispatchPage
 * then gathers timer and navigation events from the layout nodes, and processLinks turns those
 * events and the parsed Refresh headers into scheduled tasks or chained loads. Failures go through
 * showErrorPage, and processResponse's finally block deletes finished or failed pages from the
 * page store.
 */
package unnamed;

import java.util.Vector;

/**
 * 页面管理和事件处理
 */
public final class BrowserController {
    /**
     * The multiplication happens before the division, so a sessionLimit of 8000 gives 10000. The
     * value is read once, when the class is initialized, so later changes to sessionLimit do not
     * affect it.
     */
    private static long timeout = BrowserConfig.sessionLimit * 5 / 4;

    /**
     * Set from PageCacheManager.getInstance() in the constructor. It serves page and resource
     * lookups, while manager is used for its core caches and for releasing controllers.
     */
    private PageCacheManager pageStore;

    /**
     * These fields, like scheduler and dispatcher, are assigned only in the constructor; wapCache
     * stores images and resourceCache holds one MediaItem for each cached page key.
     */
    private ResourceCache wapCache;
    private ResourceCache resourceCache;
    private PageLoader pageLoader;
    private TaskScheduler scheduler;
    private MessageDispatcher dispatcher;

    /**
     * Guards formParser in feedData, so chunks from different responses are never appended and
     * parsed at the same time.
     */
    private final Object lock = new Object();
    /**
     * Shared across pages and calls; feedData replaces it only when cancel is set, when none
     * exists yet or when the page has no block yet.
     */
    private FormParser formParser;

    /**
     * An absolute time in milliseconds: construction time plus timeout, moved forward by
     * refreshDeadline. It is only read through getDeadline.
     */
    private long deadline;

    private PageCacheManager manager;

    private static BrowserController instance;

    /**
     * The manager's fields are read here, so PageCacheManager.getInstance() must already have its
     * core, scheduler and dispatcher in place. A field that is still null at this point stays null
     * for the controller's lifetime, because nothing else assigns it.
     */
    protected BrowserController() {

        manager = PageCacheManager.getInstance();
        wapCache = manager.core.wapCache;
        resourceCache = manager.core.resourceCache;
        scheduler = manager.scheduler;
        dispatcher = manager.dispatcher;

        pageStore = PageCacheManager.getInstance();
        pageLoader = PageLoader.getInstance();

        deadline = System.currentTimeMillis() + timeout;
    }

    /**
     * Creates the controller on the first call and returns the same object on every later call.
     */
    protected static BrowserController getInstance() {
        if(instance == null)
            instance = new BrowserController();
        return instance;
    }

    /**
     * Moves the deadline to timeout milliseconds after the current time; keepAlive does exactly
     * the same.
     */
    public final void refreshDeadline() {
        deadline = System.currentTimeMillis() + timeout;
    }

    public final void keepAlive() {
        refreshDeadline();
    }

    /**
     * Handles one network response for a page. The request type selects the path: 55 is a page, 52 an
     * image, 54 a download, 56 a redirect size report, 57 a file size report and 101 a message
     * count. Whenever notifyEnd is still true in the finally block, a 5009 end message is posted;
     * only paths that clear it stay silent.
     */
    public final void processResponse(final  HttpRequest request, boolean cancel, boolean cacheable) {


        // page, remove and pageId are declared outside the try so that the finally block can
        // delete the page and post 5009 with the page id even after an exception.
        PageEntry  page = null;  boolean remove = false; String pageId = null;
        // 正常结束以及重定向/文件大小请求不发送5009结束消息
        boolean notifyEnd = true;
        try {

        // A null request returns at once, and because finally also checks request for null,
        // nothing is posted and nothing is deleted.
        if(request == null) {
              if(request != null){
                  dispatcher.postRequestWithData(5009, pageId, request.getKey(), "", 5);
              }
              return;
        }

        pageId = request.getPageId();
        // A prefetched response is not applied to its page yet. A type 55 response is stored in
        // the page store and reported with 801, and a type 52 response is queued under its page
        // id. Every other type is only released.
        if ( request.isPrefetched() ) {
            if (request.getRequestType() == 55) {
                 String referer;
                pageStore.putResource(request.getPageId(),request);
                referer = request.getHeader("Referer");
                reportNetInfo(request.getPageId(), request.getKey(), request.getUrl(), referer );
            } else if (request.getRequestType() == 52) {
                // 按所属窗口排队等待的图片请求
                String waitKey = request.getPageId();
                // Images are queued per page id; a request with no page id is dropped, but
                // its loader is still released.
                if (waitKey != null) {
                    // resourcesLock covers the whole read, add and put sequence, so two images for
                    // the same page id cannot each create a fresh Vector and lose one of the
                    // requests.
                    synchronized (pageStore.resourcesLock) {
                        Vector waiting;
                        if (pageStore.resourceGroups.containsKey(waitKey)) {
                            waiting = (Vector) pageStore.resourceGroups.get(waitKey);
                        } else {
                            waiting = new Vector();
                        }
                        waiting.addElement(request);
                        pageStore.resourceGroups.put(waitKey, waiting);
                    }
                }
            }
            // Every prefetched response, whatever its type, calls releaseController with its key
            // before returning.
            manager.releaseController(request.getKey());
            return;
        }

        // Message-count responses do not belong to a page, so they are handled before the page
        // lookup.
        if (request.getRequestType() == 101) {
            handleMsgCount( request );
            return;
        }

        page = pageStore.findPage( request.getPageId() );
        // A response whose page is gone is dropped after releasing its controller. page stays
        // null, so finally deletes nothing and only posts 5009.
        if (page == null) {
            manager.releaseController(request.getKey());
            return;
        }

        HttpRequest resource = null;
        // The cacheable flag selects unbindResource; otherwise findResourceByIndex is used. Both
        // look the resource up by request id.
        if (cacheable) {
           resource = pageStore.unbindResource(request.getRequestId());
        } else {
           resource = pageStore.findResourceByIndex(request.getRequestId());
        }
        // For types 55, 56 and 57, a missing resource means the response is ignored. notifyEnd is
        // still true, so finally posts 5009, and the page is kept because remove is false.
        if ( resource == null
            && ( request.getRequestType() == 55
                 || request.getRequestType() == 56
            	 || request.getRequestType() == 57
                 )
           ) {
            return;
        }

        page.handler = request.handler;
        
        if (request.getRequestType() == 55) {
            if (!page.closed) {
                page.setLocation( request.getBaseUrl() );
                page.kind = request.kind;
                // The payload is preferred over the raw response. length stays 0 when both are
                // null, which skips both the non-cacheable dispatch and cacheResource.
                final byte[] payload = request.getPayload() != null ? request.getPayload() : request.getResponse();
                int length = 0;
                if(payload != null) length = payload.length;

                // This must run before the complete check, because feedData is what sets
                // page.complete.
                feedData(page, payload, cancel, cacheable);

                // page.complete is set by feedData when cacheable is passed as true, so onComplete
                // and message 512 come with the final chunk.
                if (page.complete) {
                    page.onComplete();
                    if (!page.background) {
                        Vector sizes = new Vector(1);
                        // The content length is divided by 1024, so it is reported in kilobytes;
                        // for example, 5120 is sent as "5".
                        sizes.addElement(String.valueOf(request.getContentLength()/ 1024L));
                        dispatcher.postBatch(512, request.getPageId(), request.getKey(), sizes, 5);
                    }
                }

                // For a final chunk, an empty or missing primary buffer means nothing could be
                // laid out, so the 5008 error page is shown instead. A partial chunk is dispatched
                // only if it carried bytes.
                if (null != page && !page.closed) {
                    if (cacheable) {
                        dispatcher.postBatch(514, page.windowId, page.key, null, 5);
                        if (page.block != null
                            && page.block.primaryBuffer != null
                            && page.block.primaryBuffer.size() > 0) {
                            // A background page is marked finished before dispatch, so the
                            // isFinished check further down removes it and finally posts 518 for
                            // it.
                            if (page.background) {
                                page.setFinished(true);
                                dispatchPage(page);
                            }  else {
                                dispatchPage(page);
                            }
                        } else {
                            showErrorPage(page, 5008);
                        }
                    } else if (length > 0) {

                        dispatchPage(page);
                    }
                }

                // 515 goes out only for the final chunk of a foreground page that came from the
                // network rather than from the cache, and only when softkeyFlag is on.
                if(BrowserConfig.softkeyFlag && !page.background && cacheable && !request.isCached()){
                    dispatcher.postBatch(515, page.windowId, page.key, null, 5);
                }

                if(length >0){
                    cacheResource(page, request);
                }
            }

        } else if (request.getRequestType() == 52) {
            // The image is saved under a key built from the page's window id and page url with no
            // body, so images are grouped by their page. The last argument to saveImage is true
            // only for window id "1".
            String imageKey = PageEntry.cacheKey( page.windowId, page.url, null);
             String imageUrl = request.getBaseUrl();
             byte[] imageData = request.getResponse();
             String fnvHeader = request.getHeader("wImgCacheFNV");
             short fnv = 0;
            // A missing or empty wImgCacheFNV header leaves the value at 0. A non-numeric or
            // out-of-range value, such as 40000, throws NumberFormatException. The outer catch
            // ignores it for type 52, and finally still posts 5009.
            if(fnvHeader != null && fnvHeader.length() > 0)
                fnv = Short.parseShort(fnvHeader);
            wapCache.saveImage(imageKey, imageUrl, fnv, imageData, page.windowId.equals("1"));
            // imageCount counts the images received for this page. It fills both arguments of 516
            // and the last two arguments of 101.
            page.imageCount++;
            //send dirty msg
           if(BrowserConfig.softkeyFlag){
             final Vector args = new Vector(2);
             args.addElement(String.valueOf(page.imageCount));
             args.addElement(String.valueOf(page.imageCount));
             dispatcher.postBatch(516, page.windowId, page.key, args, 5);
            }

             //send notify message
             final Vector args = new Vector(3);
             args.addElement(request.getBaseUrl());
             args.addElement(String.valueOf(page.imageCount));
             args.addElement(String.valueOf(page.imageCount));
             dispatcher.postRequest(101, page.windowId, page.key, args, 5);
            
        } else if (request.getRequestType() == 54) {
            // A download ends the page. On return, finally posts 518 because the page is finished,
            // deletes the page because remove is set, and posts 5009 because notifyEnd is still
            // true.
            remove = true;
            page.setFinished(true);
            String fileUrl = request.getBaseUrl();
            String fileName = ByteUtil.getFileName(fileUrl, request.getHeader("Content-Disposition"));
            String fileSize = request.getHeader("FileSIZE");
            String referer = request.getHeader("Referer");
            reportDownloadInfo(pageId, request.getKey(), fileUrl, fileName, fileSize, referer);
            return;
        } else if (request.getRequestType() == 56) {
            // Size reports clear notifyEnd, so no 5009 is sent. remove stays false, so the page is
            // not deleted, but if the report marked the page finished, finally still posts 518.
            reportRedirectSize(page, request, cacheable);
            notifyEnd = false;
            return;
        } else if (request.getRequestType() == 57) {
            reportFileSize(page, request, cacheable);
            notifyEnd = false;
            return;
        }

        if (page.closed) {
            remove = true;
        }
        // A response served from the cache with cacheable set counts as final, so the page is
        // marked finished here even if the branch above did not finish it.
        if(request.isCached() && cacheable){ //返回缓存
        	page.setFinished(true);
        	if(BrowserConfig.softkeyFlag){
                 final Vector args = new Vector(2);
                 args.addElement(String.valueOf(page.imageCount));
                 args.addElement(String.valueOf(page.imageCount));
                 dispatcher.postBatch(517, page.windowId, page.key, args, 5);
            }
        }
        // A finished page is removed in finally. Before that, an open foreground page has its
        // pending nextUrl from the parser queued once, and processLinks handles its events and
        // headers.
        if (page.isFinished()) {
            remove = true;
            //负责后续连锁请求
            if (!page.closed){
            	if(page.nextUrl != null && !page.background){
            		String next = page.nextUrl;
            		pageLoader.queueRequest(page.windowId, page.key, next, page.baseUrl);
            		page.nextUrl = null;
            	}
            	// 1005 with the title and url is posted only when nothing chained: neither a type
            	// 2 or 3 event load nor an immediate timer task started.
            	final boolean chained = processLinks(page);
            	if(chained == false){
                   final Vector args = new Vector(2);
                   args.addElement(page.title);
                   args.addElement(page.url);
                   dispatcher.postRequest( 1005, pageId, request.getKey(), args, 5);
            	}
            }
            
        }
        // Reaching this point means the response was fully handled, so finally posts no 5009.
        notifyEnd = false;

        } catch (Exception ex) {
            // Only a failing page load shows the 5009 error page and is removed; showErrorPage
            // does nothing when page is still null. Other types fail without an error page but
            // still get 5009, because notifyEnd is true.
            if (request != null) {
                if (request.getRequestType() == 55) {
                    remove = true;
                    showErrorPage(page, 5009);
                }
            }
        } catch (OutOfMemoryError oe) {
            // On memory exhaustion the page is dropped and the core's freeMemory is called with 2
            // and true before finally runs.
            remove = true;
            PageCacheManager mgr = PageCacheManager.getInstance();
            mgr.getCore().freeMemory(2, true);
        } catch (Throwable t) {
            remove = true;
        } finally {
            try {

            if (page != null) {

                //发送数据加载消息lock
                if (page.isFinished()) {
                    notifyOpenEnd(page);
                }

                //标记异常情况关闭
                if (remove) {
                    // deletePage receives true for a closed page and false for an open one.
                    if (page.closed) {
                        pageStore.deletePage(page, true);
                    } else {
                        pageStore.deletePage(page, false);
                    }
                }
            }
            // notifyEnd stays true on every path except the normal end and the two size reports.
            if (request != null && notifyEnd) {
                dispatcher.postRequestWithData(5009, pageId, request.getKey(), "", 5);
            }

            } catch (Exception ex) {}
        }
        // The 5 ms pause runs only when the try statement completes without returning, which means
        // after the normal end or a caught throwable. Every return above skips it.
        try {
        	Thread.sleep(5);
        } catch (InterruptedException e) {
        }
    }
    
    /**
     * finished is filled with the caller's cacheable flag, so a complete response finishes the page
     * and also sends message 713.
     */
    private void reportFileSize(final PageEntry page, final HttpRequest request, boolean finished) {
        // A closed page gets no size messages and no data event.
        if (page.closed) {
            return;
        }

        final Vector sizes = new Vector(2);
        // Both lengths are reported in whole kilobytes, so 3000 bytes received of 10240 are sent
        // as "2" and "10".
        sizes.addElement(String.valueOf(request.receivedLength / 1024L));
        sizes.addElement(String.valueOf(request.contentLength / 1024L));
        dispatcher.postBatch(712, page.windowId, page.key, sizes, 5);

        if (finished) {
            page.setFinished(true);
            dispatcher.postBatch(713, page.windowId, page.key, sizes, 5);
        }

        // The event carries the response bytes, the finished flag and the request id in
        // contentType. It is posted as 105 in a one-element Vector.
        EventPayload event = new EventPayload();
        event.data = request.response;
        event.finished = finished;
        event.contentType = request.requestId;

        Vector args = new Vector(3);
        args.addElement(event);
        dispatcher.postRequest( 105, page.windowId, page.key, args, 5);
    }

    /**
     * Follows the same steps as reportFileSize, with message ids 602, 603 and 102 in place of 712,
     * 713 and 105. finished is again the caller's cacheable flag.
     */
    private void reportRedirectSize(final PageEntry page, final HttpRequest request, boolean finished) {
        if (page.closed) {
            return;
        }

        final Vector sizes = new Vector(2);
        sizes.addElement(String.valueOf(request.receivedLength / 1024L));
        sizes.addElement(String.valueOf(request.contentLength / 1024L));
        dispatcher.postBatch(602, page.windowId, page.key, sizes, 5);

        if (finished) {
            page.setFinished(true);
            dispatcher.postBatch(603, page.windowId, page.key, sizes, 5);
        }

        EventPayload event = new EventPayload();
        event.data = request.response;
        event.finished = finished;
        event.contentType = request.requestId;

        Vector args = new Vector(3);
        args.addElement(event);
        dispatcher.postRequest( 102, page.windowId, page.key, args, 5);
    }

    /**
     * Translates a transport event into a page message. 5000 and 5002 are forwarded only for page
     * loads (type 55), 5001 is forwarded for any type as 701, and 5003 is always dropped.
     * Any other ID passes through unchanged.
     */
    public final void dispatchEvent(final int eventId, final HttpRequest request, final Vector data) {
        if (request == null) {
            return;
        }

        // An event is forwarded only while its request's resource can still be found by id and its
        // page still exists.
        HttpRequest resource = pageStore.findResourceByIndex(request.requestId);
        if (resource == null) {
            return;
        }

        PageEntry page = pageStore.findPage(request.pageId);
        if (page == null) {
            return;
        }

        // The request type decides whether 5000 and 5002 are kept or dropped.
        int priority = request.requestType;
        int messageId = eventId;
        switch (messageId) {
        case 5000:
        	if(priority == 55 )
                messageId = 511;
        	else
        		return;
            break;
        case 5001:
        	messageId = 701;
        	break;
        case 5002:
        	if(priority == 55 )
        		messageId = 512;
        	else
        		return;
            break;
        case 5003:
        	return;
        }
        // A mapped event for a closed page is dropped.
        if (page.closed) {
            return;
        }

        dispatcher.postBatch(messageId, request.pageId, request.key, data, 5);
    }

    /**
     * Handles a failure event. The resource is unbound, IDs 6000 to 6005 become 5001, a page load
     * shows an error page, and the text goes out under the mapped id.
     */
    public final void dispatchEventWithText(final int eventId, final HttpRequest request, final String text) {
        if (request == null) {
            return;
        }
        HttpRequest resource = pageStore.unbindResource(request.requestId);
        if (resource == null) {
            return;
        }

        PageEntry page = pageStore.findPage(request.pageId);
        if (page == null) {
            return;
        }

        int messageId = eventId;
        switch (messageId) {
         case 6000:
         case 6001:
         case 6002:
         case 6003:
         case 6004:
         case 6005:
        	 messageId = 5001;
        	 break;
        }

        int priority = request.requestType;
        switch (priority) {
        case 55:
        	// The code shown is the request's status code when it is zero or more, else the mapped
        	// id. For example, 6002 with status -1 shows 5001, while 6002 with status 404 shows
        	// 404.
        	int errorCode = messageId;
        	if (request.statusCode >= 0){
        		errorCode = request.statusCode;
        	}
            showErrorPage(page, errorCode);
            break;
        default:
            break;
        }

        dispatcher.postRequestWithData(messageId, request.pageId, request.key, text, 5);

        //发送数据加载消息lock
        if (page.locked){
        	notifyOpenEnd(page);
        }

        //删除缓存对象
        if (priority == 55
            || priority == 56
            || priority == 57
            || page.locked) {
            pageStore.deletePage(page, true);
        }
    }

    /**
     * Records a foreground page in resourceCache. A new item is created once for each key; an
     * existing item only has its state and artwork replaced.
     */
    protected final void cacheResource(final PageEntry page, final HttpRequest request) {
        if (page.background) {
            return;
        }
        //保存Referer
        if (page.saveReferer) {
            String referer = request.getHeader("Referer");
           manager.core.setReferer(page.windowId, referer);
        }

         byte[] body = null;
        // The body is part of the key only when the base url equals the request url, ignoring
        // case. A response whose base url differs from the request url is keyed without the body.
        if (request.baseUrl.equalsIgnoreCase(request.url)) {
            body = request.body;
        }

        final String key = PageEntry.cacheKey( page.windowId, request.baseUrl, body);

         byte[] artwork = null;
        // The artwork is the page block's accumulated data, or null when the page has no block.
        if(page.block != null){
        	artwork = page.block.data;
        }

        MediaItem item = resourceCache.findItem(key);
        if( item == null){
            // New items are created with type byte 1, and addItem gets true only for window id
            // "1".
            item = new MediaItem( (byte) 1, page.windowId, key, request.baseUrl, artwork);
            item.state = request.kind;
            resourceCache.addItem(item, page.windowId.equals("1"));
        } else {
            item.state = request.kind;
            item.artwork = artwork;
        }
    }

    /**
     * One FormParser is shared across calls and rebuilt when cancel is true or none exists yet, so
     * consecutive chunks are parsed by the same parser. The lock serializes this shared state.
     * A page with no block yet (a new page) also gets a new block and a parser bound to it.
     */
    private void feedData( final PageEntry page, final byte[] data, boolean cancel, boolean complete) {
        synchronized (lock) {
            if (formParser == null || cancel || page.block == null) {
                if (page.block == null) {
                    page.block = new DataBlock();
                }
                formParser = new FormParser(page,
                	page.block, PageCacheManager.getInstance().cacheEnabled);
            }
            final FormParser parser = formParser;
            
            // Each chunk is appended before parsing, and the parser receives the whole accumulated
            // array, not only the new chunk.
            page.block.appendData(data);
            parser.parseElements(page.block.data);
            
            if (complete) {
            	page.complete = true;
            	
                // A defaultValue found by the parser becomes nextUrl, resolved against page.url;
                // processResponse queues it once the page finishes.
                if(parser.defaultValue != null){
                    page.nextUrl = UrlUtil.resolve(parser.defaultValue, page.url);
                }
            }
            
            // On completion the parser's parsed flag and parsedEnd are reset, so the next page
            // does not continue from this page's state.
            if (complete) {
                page.complete = true;
                parser.parsed = false;
                parser.parsedEnd = 0;
            } 
        }
    }

    /**
     * Posts 801 with the url and the referer; processResponse uses it for prefetched page loads.
     */
    protected final void reportNetInfo(String pageId, String key, String url, String referer) {
        Vector args = new Vector(2);
        args.addElement(url);
        args.addElement(referer);
        dispatcher.postBatch(801, pageId, key, args, 5);
    }

    /**
     * Posts 1004 with the url, the file name ByteUtil derives from the url and
     * Content-Disposition, the FileSIZE header and the referer, in that order.
     */
    private void reportDownloadInfo(String pageId, String key, String url, String fileName, String fileSize, String referer) {

        Vector info = new Vector(2);
        info.addElement(url);
        info.addElement(fileName);
        info.addElement(fileSize);
        info.addElement(referer);
        dispatcher.postRequest(  1004, pageId, key, info, 5);
    };

    /**
     * Posts the page's data as 104. When the page is complete, it first scans the primary buffer
     * for kind 8 nodes and collects the title, the timer value and events into page.events for
     * processLinks.
     */
    protected final void dispatchPage(final PageEntry page) {

        if (page.closed) {
            return;
        }

        // An incomplete page skips the scan and is posted as it is.
        if(!page.complete){ //如果数据未加载完, 仍发送页面事件
        }
        else {
            if (page.block != null && page.block.primaryBuffer != null) {
                for (int i = 0; i < page.block.primaryBuffer.size(); i++) {
                     LayoutNode node = (LayoutNode) page.block.primaryBuffer.getObject(i);
                     // Attribute 12 of a node selects the branch: 100, 95 or 103. Any other value
                     // adds nothing.
                     final int nodeName = node.getInt((short) 12);
                    switch (node.kind) {
                    default:
                    	break;
                    case 8:
                        if (nodeName == 100) {
                            String value = node.getString((short) 157);
                            if (value != null) {
                            	byte eventType = 0;
                            	value = value.trim();
                                // Only ontimer (type 1) and onenterforward (type 2) are kept. Any
                                // other value breaks out of the switch for this node.
                                if (value.equalsIgnoreCase("ontimer")){
                                	eventType = 1;
                                }
                                else if (value.equalsIgnoreCase("onenterforward")){
                                	eventType = 2;
                                }
                                else {
                                	break;
                                }

                                // Integer.MIN_VALUE marks a missing form index. The event is bound
                                // to the first form with a matching id and carries that form's
                                // name; a form with no name adds nothing.
                                int formIndex = node.getInt((short) 201);
                                if (formIndex != Integer.MIN_VALUE && page.block.forms != null) {
                                    for (int j = 0; j < page.block.forms.size(); j++) {
                                        MultipartForm form = (MultipartForm) page.block.forms.getObject(j);
                                        if (formIndex == form.id) {
                                            if (form.name != null) {
                                                TypedValue event = new TypedValue(eventType, form.name);
                                                page.events.addElement(event);
                                            }
                                            break;
                                        }
                                    }
                                }
                            }
                        } 
                        else if (nodeName == 95) {
                            String title = node.getString((short) 156);
                            // The title is taken from this node only when the page has none yet,
                            // so the first such node wins.
                            if(page.title == null || page.title.length() == 0){
                            	page.setTitle(title);
                            }
                            //ontimer 
                            
                            String value = node.getString((short) 184);
                            // Attributes 184, 198 and 197 give events of types 1, 2 and 3; each
                            // one that is present is added.
                            if(null != value){
                                TypedValue event = new TypedValue((byte) 1, value);
                                page.events.addElement(event);
                            }
                            
                            //onenterforward
                            value = node.getString((short) 198);
                            if(null != value){
                                TypedValue event = new TypedValue((byte) 2, value);
                                page.events.addElement(event);
                            }
                            
                            value = node.getString((short) 197);
                            if(null != value){
                                TypedValue event = new TypedValue((byte) 3, value);
                                page.events.addElement(event);
                            }
                        }
                        else if (nodeName == 103) {
                            String value = node.getString((short) 160);
                            // The value is trimmed but not checked for null; parseInt throws on
                            // non-numeric text.
                            // Such a timer is left unset, and the page is still shown.
                            try {
                                value = value.trim();
                                page.timerValue = Integer.parseInt(value);
                            } catch (Exception e) {
                            }
                        }

                        break;
                    }
                }
            }
           
        }

        Vector args = new Vector(2);
        args.addElement(page.getData());
        dispatcher.postRequest(  104, page.windowId, page.key, args, 5);
    }

    /**
     * Posts 518 with the page url. processResponse calls it for finished pages and
     * dispatchEventWithText calls it for locked pages.
     */
    protected final void notifyOpenEnd(PageEntry page) {
    	Vector args = new Vector(1);
        args.addElement(page.url);
        dispatcher.postBatch(518,
            page.windowId, page.key, args, 5);
    }

    /**
     * Turns the collected events into navigation and returns true when a load starts now.
     * page.events is cleared afterwards, and parseHeaders runs whether or not there were events.
     */
    private boolean processLinks( final PageEntry page) {
    	if(page == null){
    		return false;
    	}
    	
         final Vector tasks = new Vector(1);
         boolean chained = false;
         if(page.events != null && page.events.size() > 0){
        	 // Relative targets resolve against page.baseUrl, or against this fixed fallback when
        	 // baseUrl is null.
        	 String base = "http://portal.example/";
        	 if(page != null && page.baseUrl != null){
        		 base = page.baseUrl;
        	 }
        	 
        	for (int j = 0; j < page.events.size(); j++) {
        		final Object o = page.events.elementAt(j);
	              switch (((TypedValue) o).type) {
	              case 1:
	                  final TypedValue  timer = (TypedValue) o; //ontimer

	                  // Every type 1 event uses the page's single timerValue, multiplied by 100
	                  // for both task times, so 30 gives 3000. A value below 10 marks the task
	                  // immediate.
	                  final int  delay = page.timerValue;
	                  ScheduledTask task = new ScheduledTask(timer.hashCode(), (byte) 1, delay*100,
                          delay * 100, 1, PageLoader.getInstance());
                     task.pageId = page.windowId;
                     // The key is the tag the scheduler cancels by when the window loads anew.
                     task.key = page.windowId;
	                  // Timer targets starting with "#" schedule nothing.
	                  if (!timer.text.startsWith("#")) {
                          task.url = UrlUtil.resolve(timer.text, base);
	                      task.referer = page.baseUrl;
	                      if(delay < 10){
		                      task.immediate = true;
	                      }
	                      tasks.addElement(task);
	                  }
	                  break;
	              case 2:
	              case 3:
	            	  // Type 2 fires only when the page was not reached by navigating back, and
	            	  // type 3 only when it was. Either one fetches the resolved target as a new
	            	  // type 55 request, with base as Referer.
	            	  if(((TypedValue) o).text == null){
	            		  break;
	            	  }
	            	  if(((TypedValue) o).type == 2){
	            		  if(page.navigatedBack)
	            			  break;
	            	  }
	            	  else{
	            		  if(!page.navigatedBack)
	            			  break;
	            	  }
	            	  final String target = ((TypedValue) o).text;
	                  HttpRequest
                              request = new HttpRequest(55, UrlUtil.resolve(target, base), null);
	                  request.putHeader("Referer", base);
	            	  pageLoader.fetchContent(page.windowId, request, true, true);
	            	  chained = true;
	                  break;
	              default:
	            	  break;
          	}
          }
          page.events.removeAllElements();
          
          // Tasks are added to the scheduler only after all events are read, and any immediate
          // task also makes the result true.
          if(tasks.size() > 0){
         	for (int j = 0; j < tasks.size(); j++) {
         		 final ScheduledTask task = (ScheduledTask) tasks.elementAt(j);
         		 if(task.immediate)
         			chained = true;
                 scheduler.addTask(task);
			}
          }
          
         }
        parseHeaders(page);

		return chained;
    }

    /**
     * A Content-Type charset sets page.charset if it is still unset, and each Refresh header
     * schedules a reload. The header list is emptied at the end, so headers apply only once.
     */
    private void parseHeaders( final PageEntry page)
    {
    	if(page.block == null || page.block.headers == null) return;
    	
         for (int j = 0; j < page.block.headers.size(); j++) {
        	 final AttributeEntry headerTag = (AttributeEntry) page.block.headers
					.elementAt(j);
        	  String head = null;
        	  if ("Content-Type".equalsIgnoreCase(headerTag.name)){
                      head = headerTag.value;
                      String resultStr = null;
                      if (head != null ) {
                      String type = "charset";
                      if (type != null) {
                          String lowerHead = head.toLowerCase();
                          String paramName = type.toLowerCase();
                          // paramName becomes "charset=". The match is made on a lowercased copy,
                          // but the value is cut from the original. The index must be above 0, so
                          // "text/html; Charset=UTF-8" gives "UTF-8", while a header starting with
                          // charset= gives nothing.
                          if (paramName.indexOf('=') <= 0) {
                          	final StringBuffer buffer = new StringBuffer();
                          	paramName = buffer.append(paramName).append('=').toString();
                          }
                          int start = lowerHead.indexOf(paramName);
                          resultStr = null;
                          if (start > 0) {
                              int k = start + paramName.length();
                              start = head.indexOf(';', k);
                              if (start < 0) {
                                  start = head.length();
                              }
                              resultStr = head.substring(k, start).trim();
                              if (resultStr != null
                                      && resultStr.length() <= 0) {
                                  resultStr = null;
                              }
                          }
                      }
                      }
                      //parse out charset
                      String charset = resultStr;
                      if (charset != null && page.charset == null) {
                      	page.charset = charset.trim();
                      }
                 }
                 else if ("Refresh".equalsIgnoreCase(headerTag.name)) {
                      head = headerTag.value;
                      if (head != null) {
                          head = headerTag.value;
                          String delim = ";";

                          // The first part, times 1000, is the delay; the second, without any
                          // leading url=, is the target. A missing or empty target reloads
                          // page.url. For example, "5; url=next.wml" gives 5000 and "next.wml".
                          String[] parts = ByteUtil.split( head, delim);
                          int delay = 0;
                          String target = null;
                          try {
                              if (parts.length > 0) {
                                  delay = Integer.parseInt(parts[0]) * 1000;
                              }

                              if (parts.length >= 2) {
                                  target = parts[1];
                                  if (null != target) {
                                      target = target.trim();
                                      if (ByteUtil.startsWithIgnoreCase(target, "url=")) {
                                          target = target.substring(4);
                                      }
                                  }
                                  if (target == null || target.length() == 0) {
                                      target = page.url;
                                  }
                              } else {
                                  target = page.url;
                              }
                          } catch (NumberFormatException e) {
                              // A delay that is not a number skips this header without scheduling
                              // anything.
                              continue;
                          }

                          // Unlike ontimer tasks, Refresh tasks are never immediate and do not
                          // count toward processLinks's result.
                          ScheduledTask task = new ScheduledTask(headerTag.hashCode(), (byte) 1, delay,
                                  delay, 1, PageLoader.getInstance());
                           task.pageId = page.windowId;
                           task.key = page.windowId;
                          String base = "http://portal.example/";
                          if(page != null && page.baseUrl != null){
                        	  base = page.baseUrl;
                          }
                          target = UrlUtil.resolve(target, base); 
                          task.url = target;
                          task.referer = page.baseUrl;

                          PageCacheManager.getInstance().scheduler.addTask(task);
                      }
                 }
			}
             page.block.headers.removeAllElements();  //删除无用的headers列表
    }

    /**
     * Marks the page finished and posts a generated WML error page as 100, with the error id
     * placed after the second translated tip.
     */
    private void showErrorPage( final PageEntry page, final int errorEventId) {
        if (page == null) {
            return;
        }

        page.setFinished(true);

        final StringBuffer buffer = new StringBuffer();
        buffer.append("<?xml version=\"1.0\" encoding=\"utf-8\"?><!DOCTYPE wml PUBLIC \"-//WAPFORUM//DTD WML 1.1//EN\" \"http://www.wapforum.org/DTD/wml_1.xml\">");
        buffer.append(LanguageSettings.translate("qtj_ibg_error_tips_0"));
        buffer.append("<p><table columns=\"2\">");
        buffer.append("<tr><td><img localsrc=\"/error_qq.png\" alt=\"Sorry!\"/></td>");
        buffer.append(LanguageSettings.translate("qtj_ibg_error_tips_1"));
        buffer.append(new StringBuffer().append(errorEventId).append("</td></tr></table></p>").toString());
        buffer.append(LanguageSettings.translate("qtj_ibg_error_tips_2"));
        buffer.append(LanguageSettings.translate("qtj_ibg_error_tips_3"));
        buffer.append(LanguageSettings.translate("qtj_ibg_error_tips_4"));
        buffer.append(LanguageSettings.translate("qtj_ibg_error_tips_5"));
        buffer.append(LanguageSettings.translate("qtj_ibg_error_tips_6"));
        buffer.append(LanguageSettings.translate("qtj_ibg_error_tips_7"));

        dispatcher.postRequestWithData(100, page.windowId, page.key, buffer.toString(), 5);
        // The buffer is cleared and reused for a translated notice: 6001 is posted as 5014, and
        // 6006 and 5002 as 5015.
        if (errorEventId == 6001) {
            buffer.delete(0, buffer.length());
            buffer.append(LanguageSettings.translate("qtj_connect_failed"));
            buffer.append("\r\n");
            buffer.append(LanguageSettings.translate("qtj_connect_check"));
            dispatcher.postRequestWithData(5014, page.windowId, page.key, buffer.toString(), 5);
        } else if (errorEventId == 6006) {
            buffer.delete(0, buffer.length());
            buffer.append(LanguageSettings.translate("qtj_network_break"));
            dispatcher.postRequestWithData(5015, page.windowId, page.key, buffer.toString(), 5);
        } else if(errorEventId == 5002){
            buffer.delete(0, buffer.length());
            buffer.append(LanguageSettings.translate("qtj_network_slow"));
            dispatcher.postRequestWithData(5015, page.windowId, page.key, buffer.toString(), 5);
        }
    }

    protected final long getDeadline(){
    	return deadline;
    }

    /**
     * Copies push.msgId into pageLoader.flags before anything else, then posts the summed counters
     * as 1006 in a single two-element array.
     */
    private void handleMsgCount(HttpRequest request)  {

    	BrokerPushResponse push = request.pushResponse;
        Vector counts = new Vector();
        // total is posted even when there are no payloads, so such a response reports {1, 0}.
        short[] total = {1, 0};
        pageLoader.flags = push.msgId;

        if (null != push.payloads) {
            // The loop is bounded by payloadResults.length while it reads payloads. Any nonzero
            // entry in payloadResults aborts without posting anything.
            for (int i = 0; i < push.payloadResults.length; i++) {
                if (0 != push.payloadResults[i]) {
                    return;
                }
                // For payloads "OffLineMsgNum=3" and "newMentionedNum=2", total becomes {1, 5}.
                // total[1] is a short, so sums past 32767 wrap.
                short content[] = parseMsgCount(new String((byte[])push.payloads.elementAt(i)));
                if (content != null) {
                    // Only recognised counters are summed; total[0] is always 1.
                    total[1] += content[1];
                }
            }
        }

        counts.addElement(total);
        if (counts.size() > 0) {
            dispatcher.postBatch(1006,
                    request.pageId, request.key, counts, 5);
        }
    }

    /**
     * Parses "name=value" into {1, value} for the two known names, ignoring case. Fewer than two
     * parts, a value that is not a short, or any other name gives null; for example,
     * "offlinemsgnum=7" gives {1, 7}.
     */
    private static short[] parseMsgCount(String entry) {
        short[] count = new short[2];
        String[] args = ByteUtil.split(entry, "=");
        if (args.length < 2) {
            return null;
        }
        try {
            count[1] = Short.parseShort(args[1]);
        } catch (Exception ex) {
            return null;
        }
        if ("OffLineMsgNum".equalsIgnoreCase(args[0])
            || "newMentionedNum".equalsIgnoreCase(args[0])) {
            count[0] = 1;
        } else {
            return null;
        }
        return count;
    }
}
