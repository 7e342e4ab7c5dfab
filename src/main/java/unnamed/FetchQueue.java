package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Manages a pool of HTTP worker threads fed from a shared
 * {@link BlockingBuffer} request queue, and a {@link MessageDispatcher}
 * that delivers responses to registered listeners.
 */
public final class FetchQueue {

    // ---------------------------------------------------------------
    // Static configuration fields
    // ---------------------------------------------------------------

    /** Whether the fetch queue is enabled. */
    private static boolean enabled = true;

    /** Current network mode (1 = direct, 2 = through the WAP proxy). */
    private static int networkMode = 1;

    /** Value persisted under key 262145. */
    private static long bytesSent = 0L;

    /** Value persisted under key 262146. */
    private static long bytesReceived = 1L;

    // ---------------------------------------------------------------
    // Static runtime state
    // ---------------------------------------------------------------

    /** Singleton instance. */
    private static FetchQueue instance;

    /**
     * When set, no background network check is started.
     */
    private static boolean networkReady = false;

    /**
     * Lock object used to guard the {@link #pending} background-task flag.
     */
    private static final Object lock = new Object();

    /**
     * Whether a background network check is currently running.
     */
    private static boolean pending = false;

    /**
     * Counters keyed by host key; regarded as full at 5 entries.
     */
    private static Hashtable cookieCounts = new Hashtable(6);

    /**
     * Timestamp (in milliseconds) of the most recent connection failure.
     * A value of {@code -1} indicates no failure has occurred.
     */
    private static long lastFailTime = -1L;

    /** Network mode read from storage; 0 or less if none was stored. */
    private static int savedMode = 0;

    /**
     * WAP gateway (host:port) used in mode 2; the system property "browser.wap.gateway" overrides
     * the carrier default, so runs and tests can point it at a local proxy.
     */
    static String wapGateway = System.getProperty("browser.wap.gateway") != null
            ? System.getProperty("browser.wap.gateway") : "10.0.0.172:80";

    // ---------------------------------------------------------------
    // Instance fields
    // ---------------------------------------------------------------

    /** Queue of pending fetch requests awaiting processing. */
    private final BlockingBuffer requestQueue;

    /** Worker threads that consume requests from the queue. */
    private final WorkerThread[] workers;

    /**
     * Number of workers that run at normal thread priority.
     * Remaining workers run at minimum priority.
     */
    private int highPriorityCount;

    /** Total number of worker threads. */
    private final int workerCount;

    /**
     * Dispatches response events to registered listeners for each
     * response type.
     */
    private final MessageDispatcher dispatcher;

    /**
     * Shared cookie store used to attach Cookie / QCookie headers to
     * outgoing requests.
     */
    public CookieStore cookies;

    /**
     * Value sent in the Q-REP request header.
     */
    public int repSeq;

    /** Key of the current page, also handed to the dispatcher. */
    private String currentKey;

    /** Whether the workers have been started. */
    private boolean started;

    /** Response cache; entries are removed when a URL is cancelled. */
    private final Owner responseCache;

    // ---------------------------------------------------------------
    // Constructor / factory
    // ---------------------------------------------------------------

    /**
     * Creates a new fetch queue with the specified number of worker threads.
     *
     * @param workerCount    the total number of worker threads to create
     * @param highPriorityCount unused
     */
    private FetchQueue(int workerCount, int highPriorityCount) {

        requestQueue = new BlockingBuffer();
        // One worker gets normal priority. The check below drops this to zero when that would
        // cover every worker (a workerCount of 1 or less), so then all workers run at priority 1.
        this.highPriorityCount = 1;
        cookies = CookieStore.getInstance();
        dispatcher = new MessageDispatcher();
        this.workerCount = workerCount;

        if (this.highPriorityCount >= workerCount) {
            this.highPriorityCount = 0;
        }

        workers = new WorkerThread[workerCount];

        // The first highPriorityCount workers run at normal priority (5)
        for (int i = 0; i < this.highPriorityCount; i++) {
            workers[i] = new WorkerThread(this);
            workers[i].setPriority(5);
        }

        // The remaining workers run at minimum priority (1)
        for (int i = this.highPriorityCount; i < workerCount; i++) {
            workers[i] = new WorkerThread(this);
            workers[i].setPriority(1);
        }

        // Restore stored timeout values
        bytesSent = SettingsStore.getInstance().getLong(262145);
        bytesReceived = SettingsStore.getInstance().getLong(262146);

        // Restore the previously chosen network mode; default to 1
        // if no valid preference has been stored yet.
        savedMode = SettingsStore.getInstance().getInt(65539);

        // savedMode keeps the raw stored value, even 0 or negative, while networkMode only ever
        // takes a positive value here: either 1 or the stored mode.
        if (savedMode <= 0) {
            networkMode = 1;
        } else {
            networkMode = savedMode;
        }

        // Must be created here because the field is final; cancelByUrl removes entries from it.
        responseCache = new Owner();
    }

    /**
     * Initializes the singleton fetch queue instance if not already created.
     *
     * @param workerCount    the total number of worker threads
     * @param highPriorityCount   unused
     * @return the singleton fetch queue instance
     */
    public static FetchQueue initialize(int workerCount, int highPriorityCount) {
        // Only the first call builds the queue. Arguments passed to later calls have no effect.
        if (instance == null) {
            instance = new FetchQueue(workerCount, 10);
        }
        return instance;
    }

    /**
     * Returns the singleton fetch queue instance.
     *
     * @return the singleton fetch queue
     */
    public static FetchQueue getInstance() {
        // Null until initialize has been called.
        return instance;
    }

    // ---------------------------------------------------------------
    // Static helpers
    // ---------------------------------------------------------------

    /**
     * Checks whether the cookie host cache has reached its maximum capacity.
     *
     * @return {@code true} if the cache contains 5 or more entries,
     *         {@code false} otherwise
     */
    private static boolean isCacheFull() {
        // Locks on the table itself, the same monitor updateCookieCount holds, so the size is read
        // consistently with updates. The test counts distinct host keys, not the summed counts.
        synchronized (cookieCounts) {
            if (cookieCounts.size() >= 5) {
                return true;
            }
            return false;
        }
    }

    // ---------------------------------------------------------------
    // Network mode management
    // ---------------------------------------------------------------

    /**
     * Returns whether a background network check is running.
     *
     * @return {@code true} if a check is running
     */
    public static boolean isPending() {
        return pending;
    }

    /**
     * Returns whether a network check found a working mode, so no further check is started.
     *
     * @return {@code true} if the network is ready
     */
    public static boolean isNetworkReady() {
        return networkReady;
    }

    /**
     * Clears the network-ready flag.
     *
     * @param b ignored
     * @return {@code false} always
     */
    public static boolean clearNetworkReady(boolean b) {
        networkReady = false;
        return false;
    }

    // ---------------------------------------------------------------
    // Connection helpers
    // ---------------------------------------------------------------

    /**
     * Opens an HTTP connection to the request's target URL.
     * <p>
     * In mode 1 the URL is opened directly; otherwise the request is sent
     * through the WAP proxy with the original host in X-Online-Host.
     * Headers set on the request are applied, and optionally the
     * application headers (auth, UA, GUID, user agent, cookies).
     * </p>
     *
     * @param request          the HTTP request
     * @param networkType      1 for a direct connection, otherwise proxied
     * @param timeouts         passed to {@link Connector#open(String, int, boolean)}
     * @param applyHeaders     whether to apply the application headers
     *
     * @return an {@link HttpConnection}, or {@code null} on failure
     * @throws IOException if a network I/O error occurs
     */
    private HttpConnection openConnection(HttpRequest request, int networkType, boolean timeouts, boolean applyHeaders)
            throws IOException {

        // Normalize the URL and add port 80 if none is given
        String qualifiedUrl = UrlUtil.normalize(request.baseUrl, true);

        String baseUrl = UrlUtil.getHostPart(false, qualifiedUrl);

        // Port 80 is added only when the host part has no colon, i.e. no explicit port. For a host
        // part H followed by "/x" or by "x" the result is H:80/x. When nothing follows, ":80" is
        // appended to the end.
        if (baseUrl.indexOf(':') < 0) {
            int len = baseUrl.length();
            // The length check keeps charAt in range. A host part that spans the whole URL takes
            // the append-at-end branch.
            if (len < qualifiedUrl.length() && qualifiedUrl.charAt(len) != ':') {
                String suffix = qualifiedUrl.substring(len);
                if (suffix.charAt(0) != '/') {
                    qualifiedUrl = new StringBuffer().append(baseUrl).append(':')
                            .append("80").append('/').append(suffix).toString();
                } else {
                    qualifiedUrl = new StringBuffer().append(baseUrl).append(':')
                            .append("80").append(suffix).toString();
                }
            } else {
                qualifiedUrl = new StringBuffer().append(qualifiedUrl).append(':')
                        .append("80").toString();
            }
        }

        // In WAP mode, X-Online-Host tells the proxy the real target host.
        HttpConnection conn = null;
        String url = qualifiedUrl;
        // Only mode 1 connects straight to the target. Any other value, not just 2, takes the
        // proxy path.
        if (networkType == 1) {
            conn = (HttpConnection) Connector.open(
                    StringTable.prepareUrl(url),
                    Connector.READ_WRITE, timeouts);
        } else {
            // WAP proxying: extract the host portion and forward via WAP proxy.
            int schemeLen = "http://".length();
            int pathStart = url.indexOf('/', schemeLen);
            String host;
            String path;
            if (pathStart < 0) {
                host = url.substring(schemeLen);
                path = "";
            } else {
                host = url.substring(schemeLen, pathStart);
                path = url.substring(pathStart);
            }

            // Route through the WAP proxy
            String proxyUrl = new StringBuffer().append("http://")
                    .append(wapGateway).append(path).toString();
            conn = (HttpConnection) Connector.open(StringTable.prepareUrl(proxyUrl),
                    Connector.READ_WRITE, timeouts);
            // The proxied URL names the proxy, so the real target host travels only in this
            // header.
            if (conn != null) {
                conn.setRequestProperty("X-Online-Host", host);
            }
        }

        // Returns null instead of throwing. testConnection then fails on getResponseCode and
        // reports false through its catch.
        if (conn == null) {
            return null;
        }

        // Method and headers must all be set before any I/O on the connection, since
        // HttpConnection rejects them once connected.
        conn.setRequestMethod(request.method);
        if (AppConfig.debugEnabled) {
            // This goes into the request's own header table, so the loop below is what sends it.
            request.putHeader("Accept-Encoding", "gzip");
        }

        // Set headers defined on the request itself
        Enumeration customKeys = request.headers.keys();
        // Request headers are applied first. When applyHeaders is true, the application headers
        // that follow overwrite any same-named ones, such as Cookie or User-Agent.
        while (customKeys.hasMoreElements()) {
            String headerName = (String) customKeys.nextElement();
            String headerValue = request.getHeader(headerName);
            conn.setRequestProperty(headerName, headerValue);
        }

        // Apply default application-level headers
        if (applyHeaders) {
            // Q-AUTH is sent only for requests with sendAuth set. Q-REP additionally requires
            // request type 100.
            if (request.sendAuth) {
                conn.setRequestProperty("Q-AUTH", BrowserConfig.userNickname);

                if (request.requestType == 100) {
                    conn.setRequestProperty("Q-REP", String.valueOf(repSeq));
                }
            }

            conn.setRequestProperty("Q-UA", BrowserConfig.qua);
            conn.setRequestProperty("Q-GUID", BrowserConfig.guidString);

            String clientType = BrowserConfig.getUserAgent();
            // A null or empty user agent sends no User-Agent header from here.
            if (clientType != null && clientType.length() > 0) {
                conn.setRequestProperty("User-Agent", clientType);
            }

            // Attach cookies from the cookie store
            Hashtable cookieMap = cookies.getCookies(request.baseUrl);
            // Cookies are looked up by the request's original baseUrl, not the rewritten or
            // proxied URL. Each header is sent only if the store returns a value for it.
            Object cookieValue = cookieMap.get("Cookie");
            if (cookieValue != null) {
                conn.setRequestProperty("Cookie", cookieValue.toString());
            }
            Object qCookieValue = cookieMap.get("QCookie");
            if (qCookieValue != null) {
                conn.setRequestProperty("QCookie", qCookieValue.toString());
            }
        }

        StringTable.prepareConnection(conn);
        return conn;
    }

    /**
     * Toggles between mode 1 (direct) and mode 2 (proxy); other values
     * are returned unchanged.
     *
     * @param currentMode the current network mode
     * @return the toggled mode
     */
    public static int toggleMode(int currentMode) {
        // Values other than 1 and 2 come back unchanged, so such a mode is never toggled by reset.
        if (currentMode == 1) {
            currentMode = 2;
        } else if (currentMode == 2) {
            currentMode = 1;
        }
        return currentMode;
    }

    /**
     * Attempts a test connection to a known URL using the specified network
     * type.
     *
     * @param networkType the network type to test (1 = direct, 2 = proxy)
     * @return {@code true} if a response code was received, {@code false}
     *         otherwise
     */
    private boolean testConnection(int networkType) {
        HttpConnection conn = null;
        try {
            HttpRequest probeRequest = new HttpRequest(
                    51, "http://wap.portal.example/", null);
            // The probe runs without application headers, so it carries no auth, GUID or cookies.
            // Any response code counts as success, including error statuses.
            conn = openConnection(probeRequest, networkType, true, false);
            conn.getResponseCode();
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            // Closed in every case, including after a failed probe. Close errors are ignored so
            // they cannot change the result.
            if (conn != null) {
                try {
                    conn.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    // ---------------------------------------------------------------
    // Core request lifecycle
    // ---------------------------------------------------------------

    /**
     * Starts a background network check on a new thread, unless one is
     * already running or the network is ready.
     *
     * @param gatewayFirst flag handed to the background task
     */
    public final void startNetworkCheck(boolean gatewayFirst) {
        // Testing and setting pending under the lock lets at most one background check run at a
        // time. The flag stays set until clearPending resets it, and no new check starts before
        // then.
        synchronized (lock) {
            if (pending) {
                return;
            }
            if (networkReady) {
                return;
            }
            pending = true;
            Boolean gatewayFirstFlag = new Boolean(gatewayFirst);
            BackgroundTask task = new BackgroundTask(this, gatewayFirstFlag);
            Thread t = new Thread(task);
            t.start();
        }
    }

    /**
     * Puts a request on the request queue.
     *
     * @param request the HTTP request to send
     * @return the request's content type, or {@code null} if the queue is
     *         not started or an error occurs
     */
    public final String sendRequest(HttpRequest request) {
        try {
            // Nothing is queued while the workers are stopped or when put throws. Both cases
            // return null, like a null request.
            if (request == null) {
                return null;
            }
            if (!started) {
                return null;
            }
            requestQueue.put(request, request.queuePosition);
            return request.requestId;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Starts worker threads.
     */
    public final void startWorkers() {
        // started is set before the threads start, so a second call throws. sendRequest queues
        // only while this flag is set.
        if (started) {
            throw new IllegalStateException("HttpCommunicator already in using or disposed!");
        }

        started = true;

        for (int i = 0; i < workerCount; i++) {
            WorkerThread worker = workers[i];
            worker.start();
        }

        dispatcher.start();
    }

    // ---------------------------------------------------------------
    // Lifecycle / reset
    // ---------------------------------------------------------------

    /**
     * Stops the queue, clears the cookie cache, and toggles the network
     * mode if the last failure is at least 90 seconds old.
     */
    public final void reset() {
        started = false;

        // started is cleared first, so sendRequest stops accepting requests before the queue is
        // closed.
        requestQueue.close();

        if (cookieCounts != null) {
            cookieCounts.clear();
        }

        if (cookies != null) {
            cookies.release();
        }

        if (dispatcher != null) {
            dispatcher.stop();
        }

        // The mode switches only if checks are enabled and a failure was recorded at least 90000
        // ms ago. A lastFailTime of -1 (no failure) or 0 skips the switch. Example: a failure
        // 100000 ms ago turns mode 1 into 2 and persists it.
        if (!networkReady && lastFailTime > 0L) {
            long elapsed = System.currentTimeMillis() - lastFailTime;
            if (elapsed >= 90000L)
            {
                networkMode = toggleMode(networkMode);
                setMode(networkMode);
            }
        }
    }

    /**
     * Returns the current network mode (1 = direct, 2 = proxy).
     *
     * @return the network mode
     */
    public static int getMode() {
        return networkMode;
    }

    /**
     * Sets the network mode and persists it.
     *
     * @param mode the network mode to set (1 = direct, 2 = proxy)
     */
    private synchronized void setMode(int mode) {
        networkMode = mode;
        // Uses the same key the constructor reads back, so the mode carries over to the next
        // construction.
        SettingsStore.getInstance().putInt(
                65539, networkMode);
    }

    // ---------------------------------------------------------------
    // Cancellation helpers
    // ---------------------------------------------------------------

    /**
     * Cancels all requests for the specified URL across all workers
     * and the response cache.
     *
     * @param url the URL to cancel
     */
    public final void cancelByUrl(String url) {
        if (url == null) {
            return;
        }

        for (int i = 0; i < workerCount; i++) {
            WorkerThread worker = workers[i];
            // Matching is exact string equality on the worker's current URL. Only the flag is set;
            // this method neither waits for nor interrupts the worker.
            if (url.equals(worker.currentUrl)) {
                worker.cancelled = true;
            }
        }

        if (responseCache != null) {
            if (responseCache.entries != null && url != null) {
                responseCache.entries.remove(url);
            }
        }
    }

    /**
     * Cancels all requests for the specified page key across all workers
     * and removes them from the request queue.
     *
     * @param key the page key to cancel
     */
    public final void cancelByKey(String key) {
        if (key == null) {
            return;
        }

        // Queued requests for the key are dropped first, then workers already handling that key
        // are flagged.
        requestQueue.remove(key);

        for (int i = 0; i < workerCount; i++) {
            WorkerThread worker = workers[i];
            if (key.equals(worker.currentKey)) {
                worker.cancelled = true;
            }
        }
    }

    // ---------------------------------------------------------------
    // Timeout accessors
    // ---------------------------------------------------------------

    /**
     * Returns the value stored under key 262145.
     *
     * @return the bytes sent
     */
    public static long getBytesSent() {
        return bytesSent;
    }

    /**
     * Returns the value stored under key 262146.
     *
     * @return the bytes received
     */
    public static long getBytesReceived() {
        return bytesReceived;
    }

    // ---------------------------------------------------------------
    // Event dispatching
    // ---------------------------------------------------------------

    /**
     * Registers a listener to receive responses of the specified type.
     *
     * @param responseType the response type
     * @param listener       the result listener to register
     */
    public final void addListener(byte responseType, ResultListener listener) {
        if (dispatcher != null) {
            // The byte type is keyed by its decimal string: type 5 is registered under "5", and a
            // negative byte such as -3 under "-3".
            dispatcher.addListener(String.valueOf(responseType), listener);
        }
    }

    /**
     * Removes a listener from all response types.
     *
     * @param listener the result listener to remove
     */
    public final void removeListener(ResultListener listener) {
        if (dispatcher != null) {
            dispatcher.removeListener(listener);
        }
    }

    // ---------------------------------------------------------------
    // Configuration helpers
    // ---------------------------------------------------------------

    /**
     * Sets the key of the current page and hands it to the dispatcher.
     *
     * @param input the page key
     */
    public final void setCurrentKey(String input) {
        if (dispatcher != null) {
            // The dispatcher's token and currentKey always receive the same value.
            dispatcher.token = input;
        }
        this.currentKey = input;
    }

    // ---------------------------------------------------------------
    // Accessors used by the background task and worker threads
    // ---------------------------------------------------------------

    static boolean runConnectionTest(FetchQueue owner, int mode) {
        return owner.testConnection(mode);
    }

    static boolean setNetworkReady(boolean ready) {
        networkReady = ready;
        return ready;
    }

    static void applyMode(FetchQueue owner, int mode) {
        owner.setMode(mode);
    }

    static Object getLock() {
        return lock;
    }

    static boolean clearPending(boolean b) {
        // Clears pending whatever the argument is, and always returns false.
        pending = false;
        return false;
    }

    static boolean isStarted(FetchQueue owner) {
        return owner.started;
    }

    static String getCurrentKey(FetchQueue owner) {
        return owner.currentKey;
    }

    static BlockingBuffer getRequestQueue(FetchQueue owner){
        return owner.requestQueue;
    }

    static long setLastFail(long current){
        lastFailTime = current;
        return current;
    }

    static long getLastFail(){
        return lastFailTime;
    }

    static Owner getResponseCache(FetchQueue owner) {
        return owner.responseCache;
    }

    static boolean isEnabled(){
        return enabled;
    }

    static HttpConnection openConnectionFor(FetchQueue owner, HttpRequest request, int mode, boolean timeouts, boolean applyHeaders)
            throws IOException {
        return owner.openConnection(request, mode, true, applyHeaders);
    }

    static long readBytesReceived(){
        return bytesReceived;
    }

    static void setBytesReceived(long total){
        bytesReceived = total;
        // Written under the key the constructor reads back into bytesReceived.
        SettingsStore.getInstance().putLong(262146, bytesReceived);
    }

    static int getSavedMode() {
        return savedMode;
    }

    static int setSavedMode(int mode) {
        savedMode = mode;
        return mode;
    }

    static void updateCookieCount(FetchQueue owner, String name, boolean clear) {
        synchronized (cookieCounts) {
            if (clear) {
                cookieCounts.clear();
                return;
            }

            // Counts are kept per host key, not per full URL. The first sighting of a key stores
            // 1, and each later one adds 1.
            name = UrlUtil.getHost(name);
            if (cookieCounts.containsKey(name)) {
                Integer count = (Integer) cookieCounts.get(name);
                Integer increased = new Integer(count.intValue() + 1);
                cookieCounts.put(name, increased);
            } else {
                cookieCounts.put(name, new Integer(1));
            }

        }
    }

    static boolean checkCacheFull(FetchQueue owner) {
        return isCacheFull();
    }

    static long readBytesSent() {
        return bytesSent;
    }

    static void setBytesSent(long total) {
        bytesSent = total;
        // Written under the key the constructor reads back into bytesSent.
        SettingsStore.getInstance().putLong(262145, bytesSent);
    }

    static MessageDispatcher getDispatcher(FetchQueue owner){
        return owner.dispatcher;
    }
}
