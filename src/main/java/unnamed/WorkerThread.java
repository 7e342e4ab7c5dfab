package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

/**
 * One HTTP worker of a {@link FetchQueue}. It takes requests from the queue (those of the current
 * page first) and posts what it gets to the queue's dispatcher as messages of kind 0 whose first
 * entry is the request: 1000 = data arrived (one per delivered request), 5000 = connected,
 * 5001 = upload progress, 5002 = download progress (the second entry is a Vector of the K done
 * and the K in all), 6009 = the server ignored a Range; errors go as 6001 (no connection),
 * 6006 (broken while reading), 6002 (HTTP status not OK) and 6003 (no usable answer) with a text.
 * <p>
 * Downloads (56) and the sync requests (100) go out as the callers built them. Page requests go to
 * the page proxy (server list "10") and push polls to AppConfig.reportUrl, as a WupRequestPacket with
 * servant "broker", function "getPage" or "getPush" and the request record under the key "stReq".
 * </p>
 */
final class WorkerThread extends Thread {

    private final FetchQueue owner;

    /** URL of the request in progress. */
    volatile String currentUrl;

    /** Key (page group) of the request in progress. */
    volatile String currentKey;

    /** Set to stop the request in progress. */
    volatile boolean cancelled;

    WorkerThread(FetchQueue owner) {
        this.owner = owner;
    }

    public final void run() {
        BlockingBuffer queue = FetchQueue.getRequestQueue(owner);
        while (FetchQueue.isStarted(owner)) {
            HttpRequest request = null;
            try {
                // The queue prefers the requests of the page the user is on.
                request = (HttpRequest) queue.take(0, FetchQueue.getCurrentKey(owner), 0L);
                // A null from take starts the next round, so the started check runs again.
                if (request == null) {
                    continue;
                }
                currentUrl = request.url;
                currentKey = request.key;
                // Cleared for each request, so a cancel from an earlier request does not carry
                // over.
                cancelled = false;
                if (request.requestType == 56 || request.requestType == 100) {
                    fetchDirect(request);
                } else {
                    fetchFromProxy(request);
                }
            } catch (Throwable t) {
            } finally {
                // Cleared even after a failure, so a cancel by URL or page cannot hit the next
                // request. Every Throwable above is dropped, which keeps the loop running.
                currentUrl = null;
                currentKey = null;
            }
        }
    }

    /** The request was cancelled (by URL or by page) while this worker had it. */
    private boolean isCancelled(HttpRequest request) {
        return cancelled || request.stopped;
    }

    /**
     * Sends the request as it is and delivers the whole answer in one message; a download keeps
     * the response headers (Content-Length, Content-Range) in the request's header table.
     */
    private void fetchDirect(HttpRequest request) {
        HttpConnection conn = null;
        InputStream in = null;
        long sent = 0L;
        long received = 0L;
        try {
            int status;
            try {
                conn = FetchQueue.openConnectionFor(owner, request, FetchQueue.getMode(), true, true);
                if (request.body != null && request.body.length > 0) {
                    // The length has to be set before the output stream is opened.
                    conn.setRequestProperty("Content-Length", String.valueOf(request.body.length));
                    OutputStream out = conn.openOutputStream();
                    out.write(request.body);
                    out.close();
                    sent = request.body.length;
                }
                status = conn.getResponseCode();
                // Any response ends a run of failures.
                FetchQueue.setLastFail(-1L);
                readHeaders(conn, request);
            } catch (IOException e) {
                failed();
                post(6001, request, e.toString());
                return;
            }
            request.setStatus(status);
            // A ranged request answered in full is reported as 6009, and nothing is appended.
            if (status == 200 && request.getHeader("range") != null) {
                post(6009, request, (Vector) null);
                return;
            }
            if (status != 200 && status != 206) {
                post(6002, request, String.valueOf(status));
                return;
            }
            DataBuffer data = new DataBuffer((byte) 1);
            byte[] buf = new byte[4096];
            int n;
            try {
                in = openInput(conn);
                while ((n = in.read(buf)) > 0) {
                    // A cancelled request ends with no message; the finally still closes and
                    // counts.
                    if (isCancelled(request)) {
                        return;
                    }
                    data.addBytes(buf, 0, n);
                    received += n;
                }
            } catch (IOException e) {
                post(6006, request, e.toString());
                return;
            }
            byte[] all = data.toByteArray();
            request.append(all, 0, all.length, false);
            post(1000, request, (Vector) null);
        } finally {
            close(in, conn);
            // Counts what was actually sent and received, even when the request ended early.
            count(sent, received);
        }
    }

    /**
     * Sends a page request, script event or upload to the page proxy, or a push poll. A page
     * answer is fed to a {@link BrokerParser} as it arrives, and every request it completes (the
     * page, its images) is delivered; a push answer is decoded into {@link HttpRequest#pushResponse}.
     */
    private void fetchFromProxy(HttpRequest request) {
        HttpConnection conn = null;
        InputStream in = null;
        long sent = 0L;
        long received = 0L;
        try {
            boolean push = request.requestType == 101;
            SimplifiedRequest upload = request.upload;
            byte[] packet;
            try {
                packet = push ? buildPushRequest(request) : buildPageRequest(request);
            } catch (IOException e) {
                post(6003, request, e.toString());
                return;
            }
            // A push poll has no address of its own: it goes to the report host, whose QCookie
            // (msid) the caller checked.
            HttpRequest wire = new HttpRequest(request.requestType,
                    push ? AppConfig.reportUrl : BrowserConfig.getServerUrl("10"), packet);
            wire.method = "POST";
            wire.sendAuth = request.sendAuth;
            wire.putHeader("Content-Type", "application/octet-stream");
            // The announced length covers the packet and the file that follows it.
            long total = packet.length + (upload != null ? upload.timeStampA : 0);
            int status;
            try {
                conn = FetchQueue.openConnectionFor(owner, wire, FetchQueue.getMode(), true, true);
                conn.setRequestProperty("Content-Length", String.valueOf(total));
                OutputStream out = conn.openOutputStream();
                out.write(packet);
                sent = packet.length;
                // The file of an upload follows the packet; its size is tag 55 of the record.
                if (upload != null && upload.retryCount >= 0) {
                    InputStream file = FileManager.openInputStream(upload.retryCount);
                    byte[] buf = new byte[4096];
                    int n;
                    // Stops at the announced length even if the file has more bytes.
                    while (sent < total && (n = file.read(buf)) > 0) {
                        out.write(buf, 0, n);
                        sent += n;
                        post(5001, request, progress(sent, total));
                    }
                    file.close();
                    FileManager.closeFile(upload.retryCount);
                    // The file is sent only once for this record.
                    upload.retryCount = -1;
                }
                out.close();
                status = conn.getResponseCode();
                FetchQueue.setLastFail(-1L);
            } catch (IOException e) {
                failed();
                post(6001, request, e.toString());
                return;
            }
            request.setStatus(status);
            // Here only 200 is accepted; 206 counts as an error.
            if (status != 200) {
                post(6002, request, String.valueOf(status));
                return;
            }
            post(5000, request, (Vector) null);
            long length = conn.getLength();
            // A length of -1 is unknown; the progress then shows 0 as the total.
            if (length > 0L) {
                request.contentLength = length;
            }
            in = openInput(conn);
            BrokerParser parser = new BrokerParser();
            DataBuffer data = new DataBuffer((byte) 1);
            byte[] buf = new byte[4096];
            boolean delivered = false;
            // A page fetched ahead (prefetched) is kept whole until it is shown: it is delivered once all of it has come.
            Vector ahead = new Vector();
            int n;
            try {
                while ((n = in.read(buf)) > 0) {
                    if (isCancelled(request)) {
                        return;
                    }
                    received += n;
                    request.receivedLength = received;
                    // A push answer is collected whole and decoded after the stream ends.
                    if (push) {
                        data.addBytes(buf, 0, n);
                        continue;
                    }
                    // One chunk may complete several requests, such as the page and its images.
                    Object[] done = parser.parse(request, buf, 0, n, true);
                    if (done != null) {
                        for (int i = 0; i < done.length; i++) {
                            if (!request.prefetched) {
                                post(1000, (HttpRequest) done[i], (Vector) null);
                            } else if (!ahead.contains(done[i])) {
                                ahead.addElement(done[i]);
                            }
                            delivered = true;
                        }
                    }
                    post(5002, request, progress(received, length));
                }
            } catch (IOException e) {
                post(6006, request, e.toString());
                return;
            }
            // Reached only when the whole answer was read; a cancel or error delivers none of
            // them.
            for (int i = 0; i < ahead.size(); i++) {
                post(1000, (HttpRequest) ahead.elementAt(i), (Vector) null);
            }
            if (push) {
                WupRequestPacket answer = new WupRequestPacket();
                answer.decode(data.toByteArray());
                request.pushResponse = (BrokerPushResponse) answer.get(new BrokerPushResponse(), "stRsp");
                // A push answer that decodes to no stRsp record counts as undelivered.
                delivered = request.pushResponse != null;
                if (delivered) {
                    post(1000, request, (Vector) null);
                }
            } else if (parser.cookieHeaders != null) {
                // Cookies from the proxy answer are stored only after the whole answer is read.
                for (int i = 0; i < parser.cookieHeaders[0].size(); i++) {
                    storeCookie(request.baseUrl, (String) parser.cookieHeaders[0].elementAt(i),
                            (String) parser.cookieHeaders[1].elementAt(i));
                }
            }
            // Nothing was delivered, so the caller gets 6003 with the status.
            if (!delivered) {
                post(6003, request, String.valueOf(status));
            }
        } catch (Exception e) {
            // Also catches failures in the builders, such as a missing or non-numeric cJSEvent or
            // iJSNode.
            post(6003, request, e.toString());
        } finally {
            close(in, conn);
            count(sent, received);
        }
    }

    /**
     * The page request record: URL, referer, body, screen size, the request's own headers as
     * "Name: value" lines (with the cookies of the page's host), plus the script event (type 1)
     * or the upload (type 2, the record MultipartForm attached).
     */
    private static byte[] buildPageRequest(HttpRequest request) throws IOException {
        // An upload reuses the record MultipartForm attached, marked as type 2.
        SimplifiedRequest record = request.upload != null ? request.upload : new SimplifiedRequest();
        record.type = (byte) (request.upload != null ? 2 : 0);
        record.body = request.body != null ? request.body : new byte[0];
        record.guid = BrowserConfig.guidString;
        record.qua = BrowserConfig.qua;
        record.screenWidth = (short) BrowserConfig.screenWidth;
        record.screenHeight = (short) BrowserConfig.screenHeight;
        record.url = request.url;
        String referer = request.getHeader("Referer");
        record.referer = referer != null ? referer : "";
        record.charset = "utf-8";
        // The settings the proxy honours: the image mode (0 none) and the slice size in K (0 none).
        record.priority = BrowserConfig.skinType;
        record.pageSize = BrowserConfig.pageSize;
        Vector headers = new Vector();
        for (Enumeration e = request.headers.keys(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            headers.addElement(name + ": " + request.getHeader(name));
        }
        // The cookies of the page's host travel as header lines too.
        Hashtable cookies = CookieStore.getInstance().getCookies(request.url);
        for (Enumeration e = cookies.keys(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            headers.addElement(name + ": " + cookies.get(name));
        }
        record.headers = headers;
        if ("BrokerJSRequest".equals(request.getHeader("BrokerRequestType"))) {
            // A script event overrides types 0 and 2.
            record.type = 1;
            record.subType = (byte) Integer.parseInt(request.getHeader("cJSEvent"));
            record.sequence = Integer.parseInt(request.getHeader("iJSNode"));
            record.ids = request.codes;
            record.blobs = request.chunks;
        }
        return encode("getPage", record);
    }

    /** The push poll record: the id to continue from and the ids being asked about. */
    private static byte[] buildPushRequest(HttpRequest request) throws IOException {
        SimplifiedPushRequest record = new SimplifiedPushRequest();
        record.payload = new byte[0];
        record.appName = "";
        record.pushTitle = "";
        record.pushContent = "";
        record.extra = "";
        record.pushId = request.pushId;
        record.codes = request.pushIds;
        return encode("getPush", record);
    }

    private static byte[] encode(String function, Object record) throws IOException {
        WupRequestPacket packet = new WupRequestPacket();
        packet.setServantName("broker");
        packet.setFuncName(function);
        packet.setRequestId(ByteUtil.getRequestId());
        packet.put("stReq", record);
        return packet.encode();
    }

    /** Copies the response headers into the request; cookies go to the cookie store. */
    private static void readHeaders(HttpConnection conn, HttpRequest request) throws IOException {
        // The loop stops at the first null key, after the last header.
        for (int i = 0; conn.getHeaderFieldKey(i) != null; i++) {
            String name = conn.getHeaderFieldKey(i);
            String value = conn.getHeaderField(i);
            if ("Set-Cookie".equalsIgnoreCase(name) || "Set-QCookie".equalsIgnoreCase(name)) {
                storeCookie(request.baseUrl, name, value);
            } else {
                request.putHeader(name, value);
            }
        }
    }

    /**
     * Stores a Set-Cookie (as "Cookie") or Set-QCookie (as "QCookie") value under its domain
     * attribute, or under the host of the url; a cookie of the same name is replaced. With
     * cookies off in the settings nothing is kept.
     */
    static void storeCookie(String url, String header, String value) {
        if (value == null || !BrowserConfig.cookiesEnabled) {
            return;
        }
        // Set-QCookie is kept apart from ordinary cookies, under the name "QCookie".
        String name = "Set-QCookie".equalsIgnoreCase(header) ? "QCookie" : "Cookie";
        String[] parts = ByteUtil.split(value, ";");
        String pair = parts[0].trim();
        int eq = pair.indexOf('=');
        // A pair without a name before '=' is ignored.
        if (eq <= 0) {
            return;
        }
        String domain = UrlUtil.getHost(url);
        for (int i = 1; i < parts.length; i++) {
            String attribute = parts[i].trim();
            if (attribute.toLowerCase().startsWith("domain=")) {
                // The last domain attribute wins; 7 is the length of "domain=".
                domain = attribute.substring(7).trim();
            }
        }
        if (domain == null) {
            return;
        }
        domain = domain.toLowerCase();
        CookieStore store = CookieStore.getInstance();
        // Workers store cookies at the same time, so the domain table is changed under its lock.
        synchronized (store.domains) {
            Hashtable values = (Hashtable) store.domains.get(domain);
            if (values == null) {
                values = new Hashtable();
                store.domains.put(domain, values);
            }
            StringBuffer joined = new StringBuffer(pair);
            String old = (String) values.get(name);
            if (old != null) {
                String[] cookies = ByteUtil.split(old, ";");
                // Old cookies of the same name are dropped and the new pair comes first. For
                // example, old "a=1; b=2" and new "a=3" give "a=3; b=2".
                String prefix = pair.substring(0, eq + 1);
                for (int i = 0; i < cookies.length; i++) {
                    String cookie = cookies[i].trim();
                    if (cookie.length() > 0 && !cookie.startsWith(prefix)) {
                        joined.append("; ").append(cookie);
                    }
                }
            }
            values.put(name, joined.toString());
        }
    }

    private static InputStream openInput(HttpConnection conn) throws IOException {
        InputStream in = conn.openInputStream();
        String coding = conn.getEncoding();
        // The encoding match ignores case and accepts "gzip" anywhere in the value.
        if (coding != null && coding.toLowerCase().indexOf("gzip") >= 0) {
            in = new GzipInput(in, 1024, 1, false);
        }
        return in;
    }

    /** The K done and the K in all ("0" when unknown), as the progress messages carry them. */
    private static Vector progress(long done, long total) {
        Vector sizes = new Vector(2);
        sizes.addElement(String.valueOf(done / 1024L));
        // An unknown total, 0 or less, shows as "0".
        sizes.addElement(String.valueOf(total > 0L ? total / 1024L : 0L));
        return sizes;
    }

    private void post(int id, HttpRequest request, Vector data) {
        Vector entries = new Vector(2);
        entries.addElement(request);
        // Data arrived carries only the request; every other message has a second entry, possibly
        // null.
        if (id != 1000) {
            entries.addElement(data);
        }
        FetchQueue.getDispatcher(owner).enqueue(new ServiceMessage((byte) 0, id, null, null, entries), 5);
    }

    private void post(int id, HttpRequest request, String text) {
        Vector entries = new Vector(2);
        entries.addElement(request);
        entries.addElement(text);
        FetchQueue.getDispatcher(owner).enqueue(new ServiceMessage((byte) 0, id, null, null, entries), 5);
    }

    /** Keeps the time of the first failure in a row; FetchQueue.reset switches modes after 90 s. */
    private static void failed() {
        // Keeps the earliest failure time; a response sets it back to -1.
        if (FetchQueue.getLastFail() <= 0L) {
            FetchQueue.setLastFail(System.currentTimeMillis());
        }
    }

    /** Adds to the persisted traffic counters: bytes sent (262145) and received (262146). */
    private static void count(long sent, long received) {
        // Counters change only when bytes moved, so a failed connect writes nothing.
        if (sent > 0L) {
            FetchQueue.setBytesSent(FetchQueue.readBytesSent() + sent);
        }
        if (received > 0L) {
            FetchQueue.setBytesReceived(FetchQueue.readBytesReceived() + received);
        }
    }

    private static void close(InputStream in, HttpConnection conn) {
        // Close errors are ignored. The stream closes before its connection.
        try {
            if (in != null) {
                in.close();
            }
        } catch (IOException e) {
        }
        try {
            if (conn != null) {
                conn.close();
            }
        } catch (IOException e) {
        }
    }
}
