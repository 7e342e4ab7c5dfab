/*
 * Stand-in for the product's servers, which cannot be had: one small HTTP server for local runs
 * of the browser. It answers
 *   POST /sync, /proxy (and any POST of a packet): the config sync (servant "lite", "getLite"),
 *        the news poll ("openid", "GetFBNews"), the message-count poll ("broker", "getPush") and
 *        page requests ("broker", "getPage", see Proxy);
 *   GET  /pages/...: the sample pages of the folder given, with Range for downloads (a query
 *        "download" sends any of them as an attachment);
 *   GET  /help, /agreement, /feedback: sample pages; /search?q=: a search of the sample pages;
 *        /echo: a page that shows what a form sent; /social/token: the social connect form's
 *        answer, the token the news poll then sends; anything else: a plain answer (the network
 *        probe takes any answer);
 *   any request naming another host in X-Online-Host: as the WAP gateway, that host's answer
 *        (from this machine only).
 * Usage: java standin.StandInServer [host] [port] [pages folder]
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import unnamed.Cipher;
import unnamed.JceInputStream;

public final class StandInServer {

    /** BrowserConfig.sessionToken: the placeholder key the client encrypts getLite bodies with. */
    private static final byte[] SESSION_KEY = "browser-session-".getBytes(StandardCharsets.ISO_8859_1);

    static String host = "127.0.0.1";
    static int port = 8080;
    static File pages = new File("pages");

    public static void main(String[] args) throws IOException {
        if (args.length > 0) {
            host = args[0];
        }
        if (args.length > 1) {
            port = Integer.parseInt(args[1]);
        }
        if (args.length > 2) {
            pages = new File(args[2]);
        }
        Http.serve(host, port, StandInServer::handle);
        System.out.println("stand-in server on http://" + host + ":" + port + "/ (pages from "
                + pages.getAbsolutePath() + ")");
    }

    static String base() {
        return "http://" + host + ":" + port;
    }

    private static void handle(Http.Exchange ex) throws IOException {
        String path = ex.path;
        String online = ex.header("X-Online-Host");
        if (online != null && !online.equals(host + ":" + port)) {
            gateway(ex, online);
        } else if ("POST".equals(ex.method) && !path.equals("/echo") && !path.equals("/social/token") && ex.body.length >= 4) {
            packet(ex, ex.body);
        } else if (path.startsWith("/pages/")) {
            file(ex, path.substring("/pages/".length()));
        } else if (path.equals("/help")) {
            redirect(ex, "/pages/index.html");
        } else if (path.equals("/agreement")) {
            redirect(ex, "/pages/agreement.html");
        } else if (path.equals("/feedback")) {
            redirect(ex, "/pages/feedback.html");
        } else if (path.equals("/search")) {
            search(ex);
        } else if (path.equals("/echo")) {
            echo(ex);
        } else if (path.equals("/social/token")) {
            token(ex);
        } else {
            send(ex, 200, "text/plain", "stand-in server\n".getBytes(StandardCharsets.UTF_8));
        }
    }

    // ------------------------------------------------------------------ packets

    private static void packet(Http.Exchange ex, byte[] body) throws IOException {
        int length = (body[0] & 0xFF) << 24 | (body[1] & 0xFF) << 16 | (body[2] & 0xFF) << 8 | body[3] & 0xFF;
        if (length < 4 || length > body.length) {
            send(ex, 400, "text/plain", "not a packet\n".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Wire.Request req = new Wire.Request(Arrays.copyOf(body, length));
        String servant = req.servant();
        String function = req.function();
        byte[] answer;
        if ("broker".equals(servant) && "getPage".equals(function)) {
            Wire.PageRequest page = (Wire.PageRequest) req.get(new Wire.PageRequest(), "stReq");
            byte[] file = Arrays.copyOfRange(body, length, body.length);
            System.out.println("page " + (page.body.length > 0 ? "POST " : "GET ") + page.url
                    + " (width " + page.screenWidth + (page.type != 0 ? ", type " + page.type : "") + ")");
            answer = Proxy.answer(page, file);
        } else if ("broker".equals(servant) && "getPush".equals(function)) {
            Wire.PushRequest push = (Wire.PushRequest) req.get(new Wire.PushRequest(), "stReq");
            Wire.PushResponse rsp = new Wire.PushResponse();
            rsp.nextId = push.pushId;
            rsp.ids = push.codes;
            rsp.payloads = Wire.strings();
            rsp.payloads.addElement("OffLineMsgNum=0".getBytes(StandardCharsets.UTF_8));
            rsp.payloads.addElement("newMentionedNum=0".getBytes(StandardCharsets.UTF_8));
            rsp.codes = new short[] {0, 0};
            System.out.println("message-count poll");
            answer = Wire.packet(servant, function, req.head.requestId, new Object[] {"", 0, "stRsp", rsp});
        } else if ("openid".equals(servant)) {
            Wire.NewsRequest news = (Wire.NewsRequest) req.get(new Wire.NewsRequest(), "stReq");
            System.out.println("news poll");
            answer = Wire.packet(servant, function, req.head.requestId,
                    new Object[] {"", 0, "stFBNewsRsp", news(news.token)});
        } else if ("lite".equals(servant)) {
            answer = lite(req);
        } else {
            System.out.println("unknown packet " + servant + "." + function);
            answer = Wire.packet(servant, function, req.head.requestId, new Object[] {"", -1});
        }
        send(ex, 200, "application/octet-stream", answer);
    }

    /**
     * The config sync: decrypts the LiteReq fields (sent bare, with the session key) for the
     * request mode (tag 0) and the screen width (84), and answers result 0 with a LiteRsp.
     */
    private static byte[] lite(Wire.Request req) throws IOException {
        byte[] cb = (byte[]) req.get(new byte[0], "cb");
        int mode = -1;
        int width = 240;
        int held = 0;
        String version = ""; // the client's, from its Q-UA "NAME/VERSION ..."
        byte[] plain = cb != null && cb.length > 0 ? new Cipher().decrypt(cb, SESSION_KEY) : null;
        if (plain != null) {
            JceInputStream in = new JceInputStream(plain, 0);
            try {
                mode = (int) in.readInt(0, false);
                String ua = in.readString(3, false);
                if (ua != null && ua.indexOf('/') >= 0) {
                    version = ua.substring(ua.indexOf('/') + 1).split(" ")[0];
                }
                int w = (int) in.readInt(84, false);
                if (w > 0) {
                    width = w;
                }
                held = (int) in.readInt(98, false); // the kinds of setting the client holds (bits)
            } catch (IOException e) {
                // fields the stand-in does not need
            }
        }
        Wire.LiteRecord rsp = new Wire.LiteRecord();
        rsp.token = "stand-in-auth".getBytes(StandardCharsets.UTF_8);
        rsp.syncUrl = base() + "/sync";
        rsp.proxyUrl = base() + "/proxy";
        if (mode < 0 || (mode & 4) != 0) {
            // the home page: the sample start page, laid out like any page
            try {
                String url = base() + "/pages/index.html";
                Proxy.Fetched f = Proxy.fetch(url, "GET", null, null, null, null, true);
                Document doc = Jsoup.parse(new String(f.body, StandardCharsets.UTF_8), url);
                // the home page's search box (input format "m"), which the hot words follow, and
                // below it its button, which they push down; each names a picture, since on the home
                // page only items with a picture name take the focus
                doc.body().append("<form action=\"/search\" method=\"get\"><input type=\"text\" name=\"m\""
                        + " format=\"m\" src=\"qb_search.png\"><br><input type=\"submit\" value=\"Search\""
                        + " src=\"qb_search.png\"></form>");
                // the speed dial: an icon link to each page the start page lists first, since on the
                // home page only links with an image take the focus
                Element dial = doc.body().prependElement("p");
                for (Element a : doc.select("ul").first().select("a[href]")) {
                    dial.appendElement("a").attr("href", a.attr("href")).appendElement("img")
                            .attr("src", "logo.png").attr("alt", a.text()).attr("width", "32").attr("height", "32");
                    dial.appendText(" ");
                }
                // its pictures go with it in the answer's image map, each under the number its
                // layout names as the picture's src (the client looks a home page picture up so)
                java.util.Map<String, String> keys = new java.util.HashMap<>();
                HtmlLayout layout = new HtmlLayout(width, (src, maxWidth, w, h) -> {
                    HtmlLayout.Picture p = Proxy.picture(src, maxWidth, w, h, url);
                    return p == null ? null : new HtmlLayout.Picture(keys.computeIfAbsent(src + " " + p.width + "x"
                            + p.height, k -> String.valueOf(keys.size() + 1)), p.png, p.width, p.height);
                });
                rsp.homePage = layout.layout(doc);
                rsp.pictures = new java.util.Hashtable();
                for (HtmlLayout.Picture p : layout.pictures) {
                    rsp.pictures.put(Integer.valueOf(p.url), p.png);
                }
                rsp.homeVersion = "home-" + Integer.toHexString(Arrays.hashCode(rsp.homePage));
                // one setting a sync: the hot words (kind 3) first, then the login pages (kind 2)
                rsp.settings = new java.util.Vector();
                if ((held & 1 << 3) != 0 && (held & 1 << 2) == 0) {
                    rsp.settingKind = 2;
                    rsp.settings.addElement(base() + "/social/token");
                } else {
                    // the hot words: the page's title and address, then the text and address of
                    // each of its links
                    rsp.settingKind = 3;
                    rsp.settings.addElement(doc.title());
                    rsp.settings.addElement(url);
                    for (Element a : doc.select("a[href]")) {
                        if (a.text().isEmpty()) {
                            continue; // the speed dial's icons
                        }
                        rsp.settings.addElement(a.text());
                        rsp.settings.addElement(a.absUrl("href"));
                    }
                }
                rsp.heldKinds = held | 1 << rsp.settingKind;
            } catch (Exception e) {
                System.out.println("home page: " + e);
            }
        }
        if ((mode & 64) != 0) {
            // the tips: none, but the seconds between turns of the hot words, which the client
            // takes when the tips' version is new to it
            rsp.tipsVersion = 1;
            rsp.tipsInterval = 30;
        }
        if ((mode & 2) != 0) {
            update(rsp, version);
        }
        System.out.println("config sync " + req.function() + " (mode " + mode + ", width " + width + ", held " + held
                + (plain == null ? ", body not decrypted" : "") + ")");
        return Wire.packet(req.servant(), req.function(), req.head.requestId,
                new Object[] {"", 0, "stLiteRsp", rsp});
    }

    /**
     * The update check: the release in pages/update/browser.jad, when its MIDlet-Version is newer
     * than the client's, is offered as update mode 3, an optional update that the client shows
     * only for a check the user asked for; else mode 0, no update.
     */
    static void update(Wire.LiteRecord rsp, String version) throws IOException {
        File jad = new File(pages, "update/browser.jad");
        if (!jad.isFile()) {
            return;
        }
        java.util.Properties release = new java.util.Properties();
        try (java.io.Reader in = new java.io.InputStreamReader(new java.io.FileInputStream(jad), StandardCharsets.UTF_8)) {
            release.load(in);
        }
        if (newer(release.getProperty("MIDlet-Version", ""), version)) {
            rsp.updateMode = 3;
            rsp.updateTitle = release.getProperty("MIDlet-Description", "");
            rsp.updateUrl = base() + "/pages/update/browser.jad";
        }
    }

    /** Whether dotted version a is newer than b ("2.1" than "2.0"). */
    static boolean newer(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length && x[i].matches("\\d+") ? Integer.parseInt(x[i]) : 0;
            int q = i < y.length && y[i].matches("\\d+") ? Integer.parseInt(y[i]) : 0;
            if (p != q) {
                return p > q;
            }
        }
        return false;
    }

    /**
     * The news of a connected user, from the sample social pages: the first item of the feed
     * and of the photos, the number of messages, and the name the token stands for. A token
     * that is not one of /social/token's gets code 401.
     */
    static Wire.NewsRecord news(String token) throws IOException {
        Wire.NewsRecord rsp = new Wire.NewsRecord();
        String name = tokenName(token);
        if (name == null) {
            rsp.code = 401;
            return rsp;
        }
        rsp.name = name;
        rsp.checkIn = firstItem("feed.html");
        rsp.message = firstItem("photos.html");
        rsp.count = Jsoup.parse(new File(pages, "social/messages.html"), "UTF-8").select("li").size();
        return rsp;
    }

    private static String firstItem(String page) throws IOException {
        Element li = Jsoup.parse(new File(pages, "social/" + page), "UTF-8").selectFirst("li");
        return li != null ? li.text() : "";
    }

    /** The connect form's answer: the page that hands the browser its token, the name in hex. */
    private static void token(Http.Exchange ex) throws IOException {
        String fields = ex.body.length > 0 ? new String(ex.body, StandardCharsets.ISO_8859_1) : ex.rawQuery;
        String name = query(fields, "name").trim();
        StringBuilder token = new StringBuilder();
        for (byte b : name.getBytes(StandardCharsets.UTF_8)) {
            token.append(String.format("%02x", b & 0xFF));
        }
        Document doc = Jsoup.parse("<html><head><title>Connected</title></head><body><p></p></body></html>", base());
        doc.selectFirst("p").text(name.isEmpty() ? "No name given." : "access_token=" + token);
        send(ex, 200, "text/html; charset=utf-8", doc.outerHtml().getBytes(StandardCharsets.UTF_8));
    }

    /** The name of a token made by /social/token, or null. */
    static String tokenName(String token) {
        if (token == null || token.isEmpty() || token.length() % 2 != 0) {
            return null;
        }
        byte[] name = new byte[token.length() / 2];
        for (int i = 0; i < name.length; i++) {
            int hi = Character.digit(token.charAt(2 * i), 16);
            int lo = Character.digit(token.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                return null;
            }
            name[i] = (byte) (hi << 4 | lo);
        }
        return new String(name, StandardCharsets.UTF_8);
    }

    // ------------------------------------------------------------------ plain HTTP

    /**
     * The WAP gateway the network check falls back to: a request that names its host in
     * X-Online-Host is sent on to that host (on this machine only, as the page proxy fetches), with
     * its Range, and answered as that host answers.
     */
    private static void gateway(Http.Exchange ex, String online) throws IOException {
        String url = "http://" + online + ex.path + (ex.rawQuery != null ? "?" + ex.rawQuery : "");
        if (!Proxy.isLocal(url)) {
            send(ex, 403, "text/plain", ("not on this machine: " + url + "\n").getBytes(StandardCharsets.UTF_8));
            return;
        }
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod(ex.method);
        for (Map.Entry<String, String> h : ex.requestHeaders.entrySet()) {
            if (!h.getKey().equalsIgnoreCase("X-Online-Host") && !h.getKey().equalsIgnoreCase("Host")
                    && !h.getKey().equalsIgnoreCase("Connection")) {
                c.setRequestProperty(h.getKey(), h.getValue());
            }
        }
        int status;
        try {
            if (ex.body.length > 0) {
                c.setDoOutput(true);
                c.getOutputStream().write(ex.body);
            }
            status = c.getResponseCode();
        } catch (IOException e) {
            send(ex, 502, "text/plain", (url + ": " + e + "\n").getBytes(StandardCharsets.UTF_8));
            return;
        }
        for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet()) {
            String name = h.getKey();
            if (name != null && !name.equalsIgnoreCase("Content-Length") && !name.equalsIgnoreCase("Connection")
                    && !name.equalsIgnoreCase("Transfer-Encoding") && !name.equalsIgnoreCase("Keep-Alive")) {
                ex.responseHeaders.put(name, h.getValue().get(h.getValue().size() - 1));
            }
        }
        InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
        byte[] data = in != null ? Proxy.readAll(in, Integer.MAX_VALUE) : new byte[0];
        c.disconnect();
        System.out.println("gateway " + ex.method + " " + url + (ex.header("Range") != null ? " " + ex.header("Range") : "")
                + ": " + status + ", " + data.length + " bytes");
        ex.send(status, data);
    }

    /** A sample file; a Range of bytes a-b or a- gets 206 with Content-Range. */
    private static void file(Http.Exchange ex, String name) throws IOException {
        File f = new File(pages, URLDecoder.decode(name, StandardCharsets.UTF_8));
        if (name.isEmpty() || name.contains("..") || !f.isFile()) {
            send(ex, 404, "text/html; charset=utf-8",
                    "<html><head><title>Not found</title></head><body><p>No such page.</p></body></html>"
                            .getBytes(StandardCharsets.UTF_8));
            return;
        }
        long size = f.length();
        long start = 0;
        long end = size - 1;
        String range = ex.header("Range");
        boolean partial = false;
        if (range != null && range.startsWith("bytes=")) {
            String[] ab = range.substring(6).split("-", 2);
            try {
                if (!ab[0].isEmpty()) {
                    start = Long.parseLong(ab[0].trim());
                    if (ab.length > 1 && !ab[1].trim().isEmpty()) {
                        end = Math.min(end, Long.parseLong(ab[1].trim()));
                    }
                } else if (ab.length > 1) {
                    start = Math.max(0, size - Long.parseLong(ab[1].trim()));
                }
                partial = true;
            } catch (NumberFormatException e) {
                partial = false;
            }
            if (partial && (start >= size || start > end)) {
                ex.responseHeaders.put("Content-Range", "bytes */" + size);
                ex.send(416, new byte[0]);
                return;
            }
        }
        byte[] data = new byte[(int) (end - start + 1)];
        try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
            in.seek(start);
            in.readFully(data);
        }
        ex.responseHeaders.put("Accept-Ranges", "bytes");
        if (partial) {
            ex.responseHeaders.put("Content-Range", "bytes " + start + "-" + end + "/" + size);
        }
        String type = contentType(f.getName());
        boolean download = ex.rawQuery != null && ex.rawQuery.equals("download"); // a page's "save" link
        if (download || !type.startsWith("text/") && !type.startsWith("image/")) {
            ex.responseHeaders.put("Content-Disposition", "attachment; filename=\"" + f.getName() + "\"");
        }
        System.out.println("file " + name + (partial ? " bytes " + start + "-" + end : ""));
        send(ex, partial ? 206 : 200, type, data);
    }

    static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".html") || n.endsWith(".htm")) {
            return "text/html; charset=utf-8";
        } else if (n.endsWith(".txt")) {
            return "text/plain; charset=utf-8";
        } else if (n.endsWith(".png")) {
            return "image/png";
        } else if (n.endsWith(".jpg") || n.endsWith(".jpeg")) {
            return "image/jpeg";
        } else if (n.endsWith(".gif")) {
            return "image/gif";
        } else if (n.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (n.endsWith(".wav")) {
            return "audio/x-wav";
        } else if (n.endsWith(".mid")) {
            return "audio/midi";
        } else if (n.endsWith(".zip")) {
            return "application/zip";
        } else if (n.endsWith(".jar")) {
            return "application/java-archive";
        }
        return "application/octet-stream";
    }

    /** The sample pages whose text holds the words asked for. */
    private static void search(Http.Exchange ex) throws IOException {
        String q = query(ex.rawQuery, "q");
        if (q.isEmpty()) {
            q = query(ex.rawQuery, "m"); // the start page's search box, which the hot words follow
        }
        Document doc = Jsoup.parse("<html><head><title>Search</title></head><body><h3>Search</h3>"
                + "<form action=\"/search\" method=\"get\"><input type=\"text\" name=\"q\"> "
                + "<input type=\"submit\" value=\"Search\"></form><hr><ul></ul></body></html>", base());
        doc.selectFirst("input[name=q]").attr("value", q);
        Element list = doc.selectFirst("ul");
        File[] files = pages.listFiles((d, n) -> n.endsWith(".html"));
        int hits = 0;
        if (files != null && !q.trim().isEmpty()) {
            Arrays.sort(files);
            for (File f : files) {
                Document p = Jsoup.parse(f, "UTF-8");
                if (p.text().toLowerCase().contains(q.trim().toLowerCase())) {
                    list.appendElement("li").appendElement("a").attr("href", "/pages/" + f.getName())
                            .text(p.title().isEmpty() ? f.getName() : p.title());
                    hits++;
                }
            }
        }
        if (hits == 0) {
            list.appendElement("li").text(q.trim().isEmpty() ? "Type some words." : "Nothing found.");
        }
        send(ex, 200, "text/html; charset=utf-8", doc.outerHtml().getBytes(StandardCharsets.UTF_8));
    }

    /** Shows the fields a form sent (query or url-encoded or multipart body) and the cookie it came with. */
    private static void echo(Http.Exchange ex) throws IOException {
        Document doc = Jsoup.parse("<html><head><title>Form sent</title></head><body><h3>Form sent</h3>"
                + "<p></p><ul></ul><hr><p><a href=\"/pages/index.html\">Start page</a></p></body></html>", base());
        doc.select("p").first().text(ex.method + " " + ex.path);
        Element list = doc.selectFirst("ul");
        String raw = ex.rawQuery;
        String type = ex.header("Content-Type");
        byte[] body = ex.body;
        if (type != null && type.startsWith("multipart/form-data")) {
            String text = new String(body, StandardCharsets.UTF_8);
            for (String part : text.split("\r\n--")) {
                int blank = part.indexOf("\r\n\r\n");
                int name = part.indexOf("name=\"");
                if (blank > 0 && name > 0 && name < blank) {
                    String n = part.substring(name + 6, part.indexOf('"', name + 6));
                    String v = part.substring(blank + 4);
                    int file = part.indexOf("filename=\"");
                    if (file > 0 && file < blank) {
                        v = "(file " + part.substring(file + 10, part.indexOf('"', file + 10)) + ", "
                                + v.length() + " bytes)";
                    }
                    list.appendElement("li").text(n + " = " + v.replaceAll("\r\n$", ""));
                }
            }
        } else {
            String fields = raw != null ? raw : "";
            if (body.length > 0) {
                fields += (fields.isEmpty() ? "" : "&") + new String(body, StandardCharsets.ISO_8859_1);
            }
            for (String pair : fields.split("&")) {
                if (!pair.isEmpty()) {
                    int eq = pair.indexOf('=');
                    String n = decode(eq >= 0 ? pair.substring(0, eq) : pair);
                    String v = eq >= 0 ? decode(pair.substring(eq + 1)) : "";
                    list.appendElement("li").text(n + " = " + v);
                }
            }
        }
        if (list.children().isEmpty()) {
            list.appendElement("li").text("(no fields)");
        }
        // a cookie as sites keep one, the count of forms sent, which the browser sends back unless
        // its settings turn cookies off
        String cookie = ex.header("Cookie");
        String sent = query(cookie != null ? cookie.replace("; ", "&") : null, "sent");
        list.after("<p></p>").nextElementSibling().text(cookie != null ? "Cookie received: " + cookie : "No cookie received.");
        ex.responseHeaders.put("Set-Cookie", "sent=" + (sent.matches("[0-9]{1,6}") ? Integer.parseInt(sent) + 1 : 1));
        send(ex, 200, "text/html; charset=utf-8", doc.outerHtml().getBytes(StandardCharsets.UTF_8));
    }

    private static String query(String raw, String name) {
        if (raw != null) {
            for (String pair : raw.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return decode(pair.substring(name.length() + 1));
                }
            }
        }
        return "";
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static void redirect(Http.Exchange ex, String to) throws IOException {
        ex.responseHeaders.put("Location", base() + to);
        ex.send(302, new byte[0]);
    }

    private static void send(Http.Exchange ex, int status, String type, byte[] data) throws IOException {
        ex.responseHeaders.put("Content-Type", type);
        ex.send(status, data);
    }
}
