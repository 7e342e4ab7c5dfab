/*
 * Stand-in for the product's page proxy, which cannot be had. For each page request it fetches
 * the URL over HTTP (only from this machine: other hosts are refused), lays the HTML out with
 * HtmlLayout and answers as the client's BrokerParser reads it: a BrokerTransferResponse record,
 * then BrokerContentInfo records each followed by its bytes (kind 0 the page, kind 5 an image).
 * Anything that is not a page or an image becomes a download (FileURL), which the client then
 * fetches directly, with Range. It honours the settings the request carries: no images for image
 * mode 0, and a page larger than the slice size is sent in parts (see slice).
 */
package standin;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Node;

final class Proxy {

    private static final int MAX_BODY = 4 << 20;
    private static final int MAX_IMAGES = 24;
    /** The part of a sliced page an address asks for, added to its end by sliceUrl. */
    private static final Pattern SLICE = Pattern.compile("[?&]slice=([0-9]{1,4})$");

    private Proxy() {
    }

    /** What an origin answered. */
    static final class Fetched {
        int status;
        String url;
        String contentType = "";
        long length = -1;
        String disposition;
        StringBuilder cookies = new StringBuilder();
        byte[] body;
    }

    /**
     * Whether the URL is http and its host is this machine: "localhost" or a loopback address
     * written as such (other names are not looked up).
     */
    static boolean isLocal(String url) {
        try {
            URL u = new URL(url);
            String host = u.getHost().toLowerCase();
            if (!"http".equalsIgnoreCase(u.getProtocol())) {
                return false;
            }
            if (host.equals("localhost")) {
                return true;
            }
            if (host.matches("[0-9.]+") || host.startsWith("[")) {
                // a literal address: no lookup is made
                return InetAddress.getByName(host).isLoopbackAddress();
            }
            return false;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Fetches the URL (following redirects on this machine); the body is read only when readBody
     * says so for the content type.
     */
    static Fetched fetch(String url, String method, byte[] body, String contentType, String cookie,
            String referer, boolean pagesOnly) throws IOException {
        for (int hop = 0; hop < 6; hop++) {
            if (!isLocal(url)) {
                throw new SecurityException(url);
            }
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(5000);
            c.setReadTimeout(20000);
            c.setRequestMethod(method);
            c.setRequestProperty("User-Agent", "stand-in page proxy");
            if (cookie != null) {
                c.setRequestProperty("Cookie", cookie);
            }
            if (referer != null && referer.length() > 0) {
                c.setRequestProperty("Referer", referer);
            }
            if ("POST".equals(method)) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type",
                        contentType != null ? contentType : "application/x-www-form-urlencoded");
                c.getOutputStream().write(body);
            }
            Fetched f = new Fetched();
            f.status = c.getResponseCode();
            f.url = url;
            for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet()) {
                if (h.getKey() != null && h.getKey().equalsIgnoreCase("Set-Cookie")) {
                    for (String v : h.getValue()) {
                        f.cookies.append("Set-Cookie: ").append(v).append("\r\n");
                    }
                }
            }
            String location = c.getHeaderField("Location");
            if (f.status >= 300 && f.status < 400 && location != null) {
                url = new URL(new URL(url), location).toString();
                if (f.status != 307 && f.status != 308) {
                    method = "GET";
                }
                c.disconnect();
                continue;
            }
            f.contentType = c.getContentType() != null ? c.getContentType() : "";
            f.length = c.getContentLengthLong();
            f.disposition = c.getHeaderField("Content-Disposition");
            if (!pagesOnly || isPage(f.contentType) || isImage(f.contentType)) {
                InputStream in = f.status >= 400 ? c.getErrorStream() : c.getInputStream();
                f.body = in != null ? readAll(in, MAX_BODY) : new byte[0];
            }
            c.disconnect();
            return f;
        }
        throw new IOException("too many redirects");
    }

    static boolean isPage(String type) {
        String t = type.toLowerCase();
        return t.isEmpty() || t.startsWith("text/html") || t.contains("xhtml") || t.startsWith("text/plain")
                || t.contains("wml");
    }

    static boolean isImage(String type) {
        return type.toLowerCase().startsWith("image/");
    }

    static byte[] readAll(InputStream in, int max) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0 && out.size() < max) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /** The answer to one page request (servant "broker", function "getPage"). */
    static byte[] answer(Wire.PageRequest req, byte[] uploadFile) throws IOException {
        String url = req.url;
        if (url.startsWith("www.") || !url.contains("://")) {
            url = "http://" + url;
        }
        int part = 1;
        Matcher m = SLICE.matcher(url);
        if (m.find()) {
            part = Integer.parseInt(m.group(1));
            url = url.substring(0, m.start());
        }
        boolean post = req.body.length > 0 || req.type == 2;
        byte[] body = req.body;
        String contentType = req.header("Content-Type");
        if (req.type == 2 && req.boundary != null) {
            body = multipart(req, uploadFile);
            contentType = "multipart/form-data; boundary=" + req.boundary.substring(2);
        }
        Fetched f;
        try {
            f = fetch(url, post ? "POST" : "GET", body, contentType, req.header("Cookie"),
                    req.referer, true);
        } catch (SecurityException e) {
            return notice(req, url, 403, "Not on this machine",
                    "This stand-in page proxy fetches pages from this machine only (127.0.0.1). "
                            + "It did not fetch " + url + ".");
        } catch (IOException e) {
            return notice(req, url, 502, "Cannot load the page", "Fetching " + url + " failed: " + e.getMessage());
        }
        String status = "HTTP/1.1 " + f.status + " " + (f.status < 400 ? "OK" : "Error") + "\r\n";
        boolean attachment = f.disposition != null && f.disposition.toLowerCase().startsWith("attachment");
        if (attachment || !isPage(f.contentType) && !isImage(f.contentType)) {
            // a download (anything not a page or an image, or sent as an attachment): the client
            // fetches the file itself
            StringBuilder h = new StringBuilder(status).append("FileURL: ").append(f.url).append("\r\n")
                    .append("Content-Type: ").append(f.contentType).append("\r\n");
            if (f.length >= 0) {
                h.append("FileSIZE: ").append(f.length).append("\r\n");
            }
            h.append("Content-Disposition: ").append(f.disposition != null ? f.disposition
                    : "attachment; filename=\"" + fileName(f.url) + "\"").append("\r\n");
            h.append(f.cookies);
            return transfer(record(0, f.url, h.toString(), new byte[0], 0));
        }
        Document doc;
        if (isImage(f.contentType)) {
            doc = Jsoup.parse("<html><head><title>" + fileName(f.url) + "</title></head><body><img src=\""
                    + f.url + "\" alt=\"" + fileName(f.url) + "\"></body></html>", f.url);
        } else if (f.contentType.toLowerCase().startsWith("text/plain")) {
            doc = Jsoup.parse("<html><head><title></title></head><body><pre></pre></body></html>", f.url);
            doc.title(fileName(f.url));
            doc.selectFirst("pre").text(new String(f.body, charset(f.contentType)));
        } else {
            doc = Jsoup.parse(new ByteArrayInputStream(f.body), charsetName(f.contentType), f.url);
        }
        String at = part > 1 ? sliceUrl(f.url, part) : f.url;
        String headers = status + "Content-Type: text/html; charset=utf-8\r\nCurUrl: " + at + "\r\n" + f.cookies;
        if (req.slice > 0) {
            doc = slice(doc, req.screenWidth, req.slice, f.url, part);
        }
        return page(doc, req.screenWidth, at, headers, req.referer, req.images);
    }

    /**
     * Part n (from 1) of the page cut into slices of about k K of laid-out page, at the body's
     * top-level nodes; the whole page when it fits. Each part but the last ends with a link to the
     * next, numbered as a page link is: the client takes the lowest numbered link for the next
     * page and fetches it ahead.
     */
    static Document slice(Document doc, int screenWidth, int k, String url, int part) {
        Document empty = doc.clone();
        empty.body().empty();
        int base = measure(empty, screenWidth);
        List<List<Node>> parts = new ArrayList<>();
        List<Node> current = new ArrayList<>();
        int size = 0;
        for (Node n : doc.body().childNodes()) {
            Document one = empty.clone();
            one.body().appendChild(n.clone());
            int s = measure(one, screenWidth) - base;
            if (size + s > k * 1024 && !current.isEmpty()) {
                parts.add(current);
                current = new ArrayList<>();
                size = 0;
            }
            current.add(n);
            size += s;
        }
        parts.add(current);
        if (parts.size() == 1) {
            return doc;
        }
        int i = Math.max(1, Math.min(part, parts.size())) - 1;
        for (Node n : parts.get(i)) {
            empty.body().appendChild(n.clone());
        }
        if (i + 1 < parts.size()) {
            empty.body().appendElement("p").appendElement("a").attr("href", sliceUrl(url, i + 2)).text(String.valueOf(i + 2));
        }
        return empty;
    }

    /** The size of the laid-out page without its pictures. */
    private static int measure(Document doc, int screenWidth) {
        return new HtmlLayout(screenWidth, (src, maxWidth, w, h) -> null).layout(doc).length;
    }

    /** The address of part n of a sliced page. */
    static String sliceUrl(String url, int n) {
        return url + (url.indexOf('?') < 0 ? "?" : "&") + "slice=" + n;
    }

    /**
     * Lays the document out: the page record, then one record per image; image mode 0 fetches no
     * image (the page shows their alt text).
     */
    static byte[] page(Document doc, int screenWidth, String url, String headers, String referer, int images)
            throws IOException {
        final int[] count = {0};
        HtmlLayout layout = new HtmlLayout(screenWidth, (src, maxWidth, w, h) ->
                images > 0 && count[0]++ < MAX_IMAGES ? picture(src, maxWidth, w, h, url) : null);
        byte[] pageBytes = layout.layout(doc);
        ByteArrayOutputStream rest = new ByteArrayOutputStream();
        rest.write(record(0, url, headers, pageBytes, 0));
        for (HtmlLayout.Picture p : layout.pictures) {
            rest.write(record(5, p.url, "HTTP/1.1 200 OK\r\nContent-Type: image/png\r\n", p.png, fingerprint(p.url)));
        }
        return transfer(rest.toByteArray());
    }

    /** The header record that tells how many bytes follow, then those bytes. */
    static byte[] transfer(byte[] rest) throws IOException {
        Wire.TransferResponse t = new Wire.TransferResponse();
        t.following = rest.length;
        byte[] head = Wire.packet("broker", "getPage", 0, new Object[] {"BrokerTransferResponse", t});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(head);
        out.write(rest);
        return out.toByteArray();
    }

    static byte[] record(int kind, String url, String headers, byte[] data, int fingerprint) throws IOException {
        Wire.ContentRecord r = new Wire.ContentRecord();
        r.kind = kind;
        r.length = data.length;
        r.url = url;
        r.headers = headers;
        r.fingerprint = fingerprint;
        byte[] head = Wire.packet("broker", "getPage", 0, new Object[] {"BrokerContentInfo", r});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(head);
        out.write(data);
        return out.toByteArray();
    }

    /** A page the proxy writes itself when it cannot fetch the URL. */
    private static byte[] notice(Wire.PageRequest req, String url, int status, String title, String text)
            throws IOException {
        Document doc = Jsoup.parse("<html><head><title></title></head><body><h3></h3><p></p>"
                + "<p><a href=\"http://127.0.0.1:" + StandInServer.port + "/pages/index.html\">Start page</a></p>"
                + "</body></html>");
        doc.title(title);
        doc.selectFirst("h3").text(title);
        doc.selectFirst("p").text(text);
        String headers = "HTTP/1.1 " + status + " " + title + "\r\nContent-Type: text/html; charset=utf-8\r\nCurUrl: "
                + url + "\r\n";
        return page(doc, req.screenWidth, url, headers, req.referer, req.images);
    }

    /** The file part the client sends after the packet, put into the form body it came with. */
    private static byte[] multipart(Wire.PageRequest req, byte[] file) throws IOException {
        String b = req.boundary;
        String head = new String(req.body, StandardCharsets.ISO_8859_1);
        String close = b + "--";
        int end = head.lastIndexOf(close);
        if (end >= 0) {
            head = head.substring(0, end);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write((b + "\r\nContent-Disposition: form-data; name=\"" + nz(req.field) + "\"; filename=\""
                + nz(req.fileName) + "\"\r\nContent-Type: "
                + (req.mime != null && req.mime.length() > 0 ? req.mime : "application/octet-stream")
                + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(file != null ? file : new byte[0]);
        out.write(("\r\n" + close + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        return out.toByteArray();
    }

    /**
     * An image of the page as PNG, no wider than the line (or the size the page asks for); null
     * when it is not on this machine or cannot be read.
     */
    static HtmlLayout.Picture picture(String src, int maxWidth, int wantWidth, int wantHeight, String referer) {
        try {
            Fetched f = fetch(src, "GET", null, null, null, referer, false);
            if (f.status != 200 || f.body == null) {
                return null;
            }
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(f.body));
            if (img == null) {
                return null;
            }
            int w = img.getWidth();
            int h = img.getHeight();
            if (wantWidth > 0 && wantHeight > 0) {
                w = wantWidth;
                h = wantHeight;
            }
            if (w > maxWidth) {
                h = Math.max(1, h * maxWidth / w);
                w = maxWidth;
            }
            byte[] png;
            if (w == img.getWidth() && h == img.getHeight() && f.contentType.toLowerCase().startsWith("image/png")) {
                png = f.body;
            } else {
                BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = out.createGraphics();
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g.drawImage(img, 0, 0, w, h, null);
                g.dispose();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                ImageIO.write(out, "png", bytes);
                png = bytes.toByteArray();
            }
            return new HtmlLayout.Picture(src, png, w, h);
        } catch (Exception e) {
            return null;
        }
    }

    /** FNV-1a of the URL, cut to a positive short (the client parses it as a short). */
    static int fingerprint(String url) {
        int h = 0x811C9DC5;
        for (byte b : url.getBytes(StandardCharsets.UTF_8)) {
            h ^= b & 0xFF;
            h *= 16777619;
        }
        return h & 0x7FFF;
    }

    static String fileName(String url) {
        String path = url;
        int q = path.indexOf('?');
        if (q >= 0) {
            path = path.substring(0, q);
        }
        String name = path.substring(path.lastIndexOf('/') + 1);
        return name.isEmpty() ? "download" : name;
    }

    private static String charsetName(String contentType) {
        int i = contentType.toLowerCase().indexOf("charset=");
        if (i < 0) {
            return null;
        }
        String cs = contentType.substring(i + 8).replace("\"", "").trim();
        int semi = cs.indexOf(';');
        return semi >= 0 ? cs.substring(0, semi).trim() : cs;
    }

    private static java.nio.charset.Charset charset(String contentType) {
        try {
            String n = charsetName(contentType);
            return n != null ? java.nio.charset.Charset.forName(n) : StandardCharsets.UTF_8;
        } catch (Exception e) {
            return StandardCharsets.UTF_8;
        }
    }

    private static String nz(String s) {
        return s != null ? s : "";
    }
}
