/*
 * Describes one request, with URL, base URL, method, headers and optional body, and collects its
 * response bytes. Incoming bytes are added through the synchronized append, and readAll moves
 * everything buffered so far into response, leaving the buffer empty. The streaming flag passed
 * with the latest append becomes complete at the next drain. reset returns the response state to
 * its initial values, and cancel marks the request stopped and closes any upload file. The two
 * comparator methods match a request by its key string.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class HttpRequest implements ObjectComparator {
    public int requestType;
    public String url;
    public String baseUrl;
    public String method;
    public Hashtable headers;
    public byte[] body;
    public boolean complete;
    public byte[] response;
    private boolean streaming;
    DataBuffer buffer;
    public byte[] payload;
    public int statusCode;
    public long contentLength;
    public long deadline;
    public boolean sendAuth;
    public int queuePosition;
    public boolean prefetched;
    public boolean handled;
    public long startedAt;
    boolean stopped;
    public String pageId;
    public String key;
    public String requestId;
    public boolean ready;
    public boolean cached;
    public Vector parts;
    public int[] codes;
    public byte[][] chunks;
    public byte kind;
    public SimplifiedRequest upload;
    public BrokerSecurityResponse handler;
    public int language;
    public boolean storeResult;
    public short[] pushIds;
    public int pushId;
    public BrokerPushResponse pushResponse;
    /** Bytes received so far for this request (set by the worker). */
    public long receivedLength;

    public HttpRequest(final String url) {
        this(50, url, null);
    }

    /**
     * The request type defaults to 50 through the single-argument constructor.
     */
    public HttpRequest(final int requestType, final String url, final byte[] body) {
        this.requestType = 50;
        this.method = "GET";
        this.headers = new Hashtable();
        // complete and streaming both start true; reset restores exactly these values and clears
        // response.
        this.complete = true;
        this.streaming = true;
        this.statusCode = -1;
        this.queuePosition = 1;
        this.prefetched = false;
        this.handled = false;
        this.startedAt = 0L;
        this.stopped = false;
        this.pageId = "";
        this.key = null;
        this.requestId = null;
        this.ready = false;
        this.cached = false;
        this.parts = new Vector();
        this.kind = -1;
        this.language = 0;
        this.storeResult = false;
        this.requestType = requestType;
        this.url = url;
        this.baseUrl = url;
        if (body == null) {
            this.body = null;
        }
        else {
            this.body = body;
        }
        (this.buffer = new DataBuffer((byte)1)).setGrowStep(512);
        this.startedAt = System.currentTimeMillis();
    }

    public final String getUrl() {
        return this.url;
    }

    public final void setUrl(final String url) {
        // url must be non-null; trimming also resets baseUrl to the trimmed value, discarding any
        // earlier setBaseUrl.
        this.url = url.trim();
        this.baseUrl = this.url;
    }

    public final void setBaseUrl(final String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public final String getBaseUrl() {
        return this.baseUrl;
    }

    public final byte[] getBody() {
        return this.body;
    }

    public final String getKey() {
        return this.key;
    }

    public final int getRequestType() {
        return this.requestType;
    }

    public final String getMethod() {
        return this.method;
    }

    public final void setMethod(final String method) {
        this.method = method;
    }

    public final long getContentLength() {
        return this.contentLength;
    }

    public final void putHeader(final String key, final String value) {
        // Null keys or values are dropped silently, since Hashtable throws on null keys and
        // values.
        if (value == null || key == null) {
            return;
        }
        this.headers.put(key, value);
    }

    public final String getHeader(final String key) {
        return (String)this.headers.get(key);
    }

    public final String removeHeader(final String key) {
        final Object removed = this.headers.remove(key);
        if (removed != null) {
            return (String)removed;
        }
        return null;
    }

    public final String getRequestId() {
        return this.requestId;
    }

    public final void setPayload(final byte[] payload, final boolean b) {
        // Storing a payload clears both complete and streaming, so a readAll before any further
        // append reports complete as false.
        this.payload = payload;
        this.complete = false;
        this.streaming = false;
    }

    public final byte[] getPayload() {
        return this.payload;
    }

    public final synchronized void append(final byte[] data, final int offset, final int length, final boolean streaming) {
        // Bytes are added only for a non-null array, an existing buffer and a positive length; the
        // buffer is trimmed once it exceeds AppConfig.chunkSize.
        if (data != null && this.buffer != null && length > 0) {
            this.buffer.addBytes(data, offset, length);
            if (this.buffer.size() > AppConfig.chunkSize) {
                this.buffer.trimToSize();
            }
        }
        // The flag is stored even when no bytes were added, and the next drain copies it into
        // complete.
        this.streaming = streaming;
    }

    public final synchronized byte[] readAll() {
        return this.drain(Integer.MAX_VALUE);
    }

    /**
     * Copies everything buffered into response and empties the buffer, so each readAll returns
     * only bytes appended since the previous one; with no buffer it returns the previous response
     * unchanged. Example: append 100 bytes with streaming false, then readAll gives those 100
     * bytes and complete false; a later append with streaming true followed by readAll sets
     * complete true.
     */
    private synchronized byte[] drain(final int n) {
        if (this.buffer != null) {
            if (this.buffer.size() > Integer.MAX_VALUE) {
                this.response = this.buffer.takeFirstBytes(0, Integer.MAX_VALUE);
                this.complete = true;
            }
            else {
                this.response = this.buffer.toByteArray();
                this.complete = this.streaming;
                this.buffer.resetSize();
            }
        }
        return this.response;
    }

    public final byte[] getResponse() {
        return this.response;
    }

    public final synchronized void reset() {
        this.complete = true;
        this.response = null;
        this.streaming = true;
        this.buffer.resetSize();
    }

    public final String getPageId() {
        return this.pageId;
    }

    public final boolean isPrefetched() {
        return this.prefetched;
    }

    /**
     * Marks the request stopped and releases any upload; because upload is then null, a second
     * call only sets stopped again.
     */
    public final void cancel() {
        this.stopped = true;
        if (this.upload != null) {
            // Closes the file handle held by the upload record and marks the handle -1 so it is not
            // used again.
            FileManager.closeFile(this.upload.retryCount);
            this.upload.retryCount = -1;
            this.upload = null;
        }
    }

    /**
     * Matches only on key equality and never returns a positive value; a null wanted key never
     * matches, and the arguments must be an HttpRequest and a String or the casts throw.
     */
    public final int compareItems(final Object item, final Object wanted) {
        final HttpRequest request = (HttpRequest)item;
        final String wantedKey = (String)wanted;
        if (wantedKey != null && wantedKey.equals(request.key)) {
            return 0;
        }
        return -1;
    }

    /**
     * Same key test as compareItems.
     */
    public final int compareByKey(final Object item, final Object wanted) {
        final HttpRequest request = (HttpRequest)item;
        final String wantedKey = (String)wanted;
        if (wantedKey != null && wantedKey.equals(request.key)) {
            return 0;
        }
        return -1;
    }

    public final void setStatus(final int statusCode) {
        this.statusCode = statusCode;
    }

    public final boolean isCached() {
        return this.cached;
    }
}
