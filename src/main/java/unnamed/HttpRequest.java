package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class HttpRequest implements ObjectComparator {
    public int priority;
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
    public long created;
    public long deadline;
    public boolean closed;
    public int attempts;
    public boolean isFinished;
    public boolean handled;
    public long startedAt;
    boolean stopped;
    public String encoding;
    public String key;
    public String contentType;
    public boolean ready;
    public boolean cached;
    public Vector parts;
    public int[] codes;
    public byte[][] chunks;
    public byte kind;
    public SimplifiedRequest connection;
    public BrokerSecurityResponse handler;
    public int retryIndex;
    public boolean keepAlive;
    public short[] ports;
    public int port;
    public BrokerPushResponse session;
    /** Bytes received so far for this request (set by the worker). */
    public long receivedLength;

    public HttpRequest(final String s) {
        this(50, s, null);
    }

    /**
     * Priority defaults to 50 through the single-argument constructor.
     */
    public HttpRequest(final int priority, final String s, final byte[] body) {
        this.priority = 50;
        this.method = "GET";
        this.headers = new Hashtable();
        this.complete = true;
        this.streaming = true;
        this.statusCode = -1;
        this.attempts = 1;
        this.isFinished = false;
        this.handled = false;
        this.startedAt = 0L;
        this.stopped = false;
        this.encoding = "";
        this.key = null;
        this.contentType = null;
        this.ready = false;
        this.cached = false;
        this.parts = new Vector();
        this.kind = -1;
        this.retryIndex = 0;
        this.keepAlive = false;
        this.priority = priority;
        this.url = s;
        this.baseUrl = s;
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

    public final void setUrl(final String s) {
        this.url = s.trim();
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

    public final int getPriority() {
        return this.priority;
    }

    public final String getMethod() {
        return this.method;
    }

    public final void setMethod(final String method) {
        this.method = method;
    }

    public final long getCreated() {
        return this.created;
    }

    public final void putHeader(final String key, final String value) {
        if (value == null || key == null) {
            return;
        }
        this.headers.put(key, value);
    }

    public final String getHeader(final String key) {
        return (String)this.headers.get(key);
    }

    public final String removeHeader(final String s) {
        final Object remove = this.headers.remove(s);
        if (remove != null) {
            return (String)remove;
        }
        return null;
    }

    public final String getContentType() {
        return this.contentType;
    }

    /**
     * Storing a payload marks the request as not complete and not streaming; the flag argument is
     * ignored.
     */
    public final void setPayload(final byte[] payload, final boolean b) {
        this.payload = payload;
        this.complete = false;
        this.streaming = false;
    }

    public final byte[] getPayload() {
        return this.payload;
    }

    /**
     * The last argument sets streaming, which drain later copies into complete.
     */
    public final synchronized void append(final byte[] array, final int n, final int n2, final boolean b) {
        if (array != null && this.buffer != null && n2 > 0) {
            this.buffer.addBytes(array, n, n2);
            if (this.buffer.size() > AppConfig.chunkSize) {
                this.buffer.trimToSize();
            }
        }
        this.streaming = b;
    }

    public final synchronized byte[] readAll() {
        return this.drain(Integer.MAX_VALUE);
    }

    private synchronized byte[] drain(final int n) {
        if (this.buffer != null) {
            // An int size can never exceed Integer.MAX_VALUE, so the else branch always runs.
            if (this.buffer.size() > Integer.MAX_VALUE) {
                this.response = this.buffer.takeFirstBytes(0, Integer.MAX_VALUE);
                this.complete = true;
            }
            else {
                this.response = this.buffer.toByteArray();
                // Takes all buffered bytes and empties the buffer; complete follows the last
                // streaming flag given.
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

    public final String getEncoding() {
        return this.encoding;
    }

    public final boolean isFinished() {
        return this.isFinished;
    }

    public final void cancel() {
        this.stopped = true;
        if (this.connection != null) {
            // Closes the file handle held by the connection and marks the handle -1 so it is not
            // used again.
            FileManager.closeFile(this.connection.retryCount);
            this.connection.retryCount = -1;
            this.connection = null;
        }
    }

    /**
     * Returns 0 only when the key matches, otherwise -1, so this checks equality and does not
     * order.
     */
    public final int compareItems(final Object o, final Object obj) {
        final HttpRequest httpRequest = (HttpRequest)o;
        final String s = (String)obj;
        if (s != null && s.equals(httpRequest.key)) {
            return 0;
        }
        return -1;
    }

    public final int compareByKey(final Object o, final Object obj) {
        final HttpRequest httpRequest = (HttpRequest)o;
        final String s = (String)obj;
        if (s != null && s.equals(httpRequest.key)) {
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
