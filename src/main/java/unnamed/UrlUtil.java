package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Static URL helpers: normalising, resolving against a base, %-encoding and decoding, host parts
 * and the scheme type.
 */
public final class UrlUtil {

    private static final String HEX = "0123456789ABCDEF";

    private UrlUtil() {
    }

    /**
     * Trims the address and lower-cases its scheme and host. With escape, spaces and non-ASCII
     * characters become %XX (UTF-8).
     */
    public static String normalize(String url, boolean escape) {
        if (url == null) {
            return null;
        }
        url = url.trim();
        int hostStart = url.indexOf("://");
        if (hostStart > 0) {
            hostStart += 3;
            int hostEnd = url.indexOf('/', hostStart);
            if (hostEnd < 0) {
                hostEnd = url.length();
            }
            url = url.substring(0, hostEnd).toLowerCase() + url.substring(hostEnd);
        }
        if (!escape) {
            return url;
        }
        StringBuffer sb = new StringBuffer(url.length());
        for (int i = 0; i < url.length(); i++) {
            char c = url.charAt(i);
            if (c == ' ') {
                sb.append("%20");
            } else if (c > 127) {
                // Non-ASCII characters become UTF-8 escapes, so 'é' becomes %C3%A9. Other ASCII,
                // '%' and '#' included, stays as it is.
                appendEscaped(sb, ByteUtil.encodeUtf8(String.valueOf(c)));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * The address of a link relative to the page address base.
     */
    public static String resolve(String url, String base) {
        if (url == null) {
            return base;
        }
        url = url.trim();
        // An address with its own scheme is absolute and returned unchanged.
        if (base == null || base.length() == 0 || schemeEnd(url) > 0) {
            return url;
        }
        int schemeEnd = base.indexOf("://");
        if (url.startsWith("//")) {
            // "//host/x" takes the base's scheme with its colon, or "http:" when the base has no
            // "://".
            return (schemeEnd > 0 ? base.substring(0, schemeEnd + 1) : "http:") + url;
        }
        int pathStart = schemeEnd > 0 ? base.indexOf('/', schemeEnd + 3) : base.indexOf('/');
        if (pathStart < 0) {
            pathStart = base.length();
            base = base + "/";
        }
        if (url.startsWith("/")) {
            return base.substring(0, pathStart) + url;
        }
        // The fragment goes before the "" and "#" cases and the query only after them. So "" keeps
        // the base query, and "#f" keeps it too.
        int cut = base.indexOf('#');
        if (cut >= 0) {
            base = base.substring(0, cut);
        }
        if (url.length() == 0) {
            return base;
        }
        if (url.startsWith("#")) {
            return base + url;
        }
        cut = base.indexOf('?');
        if (cut >= 0) {
            base = base.substring(0, cut);
        }
        if (url.startsWith("?")) {
            return base + url;
        }
        // The directory of the base, up to its last '/', followed by the relative address.
        String path = base.substring(pathStart, base.lastIndexOf('/') + 1) + url;
        // drop "./" and "segment/../" pieces
        StringBuffer out = new StringBuffer();
        String[] parts = ByteUtil.split(path, "/");
        String[] kept = new String[parts.length];
        int n = 0;
        for (int i = 0; i < parts.length; i++) {
            String p = parts[i];
            boolean last = i == parts.length - 1;
            if (p.equals(".")) {
                if (last) {
                    kept[n++] = "";
                }
            } else if (p.equals("..")) {
                // A ".." never removes the first kept piece.
                if (n > 1) {
                    n--;
                }
                // A trailing "." or ".." adds an empty piece, so the result ends with '/'.
                if (last) {
                    kept[n++] = "";
                }
            } else {
                kept[n++] = p;
            }
        }
        for (int i = 0; i < n; i++) {
            if (i > 0) {
                out.append('/');
            }
            out.append(kept[i]);
        }
        return base.substring(0, pathStart) + out.toString();
    }

    // the length of a leading "scheme:", or -1
    private static int schemeEnd(String url) {
        for (int i = 0; i < url.length(); i++) {
            char c = url.charAt(i);
            if (c == ':') {
                // Returns the index of the colon, for example 4 for "http:x". A colon at index 0
                // is no scheme.
                return i > 0 ? i : -1;
            }
            // A scheme starts with a letter; digits, '+', '-' and '.' are allowed only after it.
            if (!(c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || i > 0 && (c >= '0' && c <= '9' || c == '+' || c == '-' || c == '.'))) {
                return -1;
            }
        }
        return -1;
    }

    /**
     * %-encodes the text for a query, as UTF-8 or as ISO-8859-1; a space becomes '+'.
     */
    public static String encode(String text, boolean utf8) {
        return encodeCharset(text, utf8 ? "UTF-8" : "ISO-8859-1");
    }

    public static String encodeCharset(String text, String charset) {
        if (text == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Unreserved characters stay as they are.
            if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || "-_.!~*'()".indexOf(c) >= 0) {
                sb.append(c);
            } else if (c == ' ') {
                sb.append('+');
            } else {
                byte[] bytes;
                try {
                    bytes = String.valueOf(c).getBytes(charset);
                } catch (UnsupportedEncodingException e) {
                    // With an unsupported charset the character is escaped as UTF-8.
                    bytes = ByteUtil.encodeUtf8(String.valueOf(c));
                }
                appendEscaped(sb, bytes);
            }
        }
        return sb.toString();
    }

    private static void appendEscaped(StringBuffer sb, byte[] bytes) {
        for (int j = 0; j < bytes.length; j++) {
            // The mask makes a negative byte give its two hex digits; for example, (byte) 0xE9
            // gives "E9".
            sb.append('%').append(HEX.charAt((bytes[j] >> 4) & 15)).append(HEX.charAt(bytes[j] & 15));
        }
    }

    /**
     * Undoes encode: %XX bytes and '+' for space, read as UTF-8 or ISO-8859-1. A broken escape is
     * kept as it is.
     */
    public static String decode(String text, boolean utf8) {
        if (text == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int hi, lo;
            if (c == '+') {
                out.write(' ');
            } else if (c == '%' && i + 2 < text.length() && (hi = Character.digit(text.charAt(i + 1), 16)) >= 0
                    && (lo = Character.digit(text.charAt(i + 2), 16)) >= 0) {
                // Needs two hex digits after '%'; "%4" at the end is kept literally.
                out.write(hi << 4 | lo);
                i += 2;
            } else if (c < 128 || !utf8) {
                // A literal non-ASCII character is written as its UTF-8 bytes, so decoding gives
                // it back. Without utf8, write keeps the low 8 bits.
                out.write(c);
            } else {
                byte[] b = ByteUtil.encodeUtf8(String.valueOf(c));
                out.write(b, 0, b.length);
            }
        }
        byte[] bytes = out.toByteArray();
        try {
            return new String(bytes, utf8 ? "UTF-8" : "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            // Falls back to the platform's default charset.
            return new String(bytes);
        }
    }

    /**
     * The host name of an address, without scheme, port or path; a bare host is returned
     * lower-cased as well.
     */
    public static String getHost(String url) {
        return getHostPart(true, url);
    }

    /**
     * With hostOnly the host name (see getHost); otherwise the address up to its path, such as
     * "http://host:8080".
     */
    public static String getHostPart(boolean hostOnly, String url) {
        if (url == null) {
            return null;
        }
        int start = url.indexOf("://");
        // Without "://" the host starts at 0, so a bare host works.
        start = start < 0 ? 0 : start + 3;
        int end = start;
        // The host part ends at the first '/', '?' or '#'.
        while (end < url.length() && "/?#".indexOf(url.charAt(end)) < 0) {
            end++;
        }
        if (!hostOnly) {
            return url.substring(0, end);
        }
        String host = url.substring(start, end);
        int at = host.lastIndexOf('@');
        if (at >= 0) {
            host = host.substring(at + 1);
        }
        int colon = host.indexOf(':');
        if (colon >= 0) {
            host = host.substring(0, colon);
        }
        return host.toLowerCase();
    }

    /**
     * The scheme type: 1 http, 5 https, 9 the browser's own page:// and hotpre:// addresses,
     * 2 calls (tel:, wtai:), 6 messages (sms:, smsto:), 10 other schemes for the platform, and 0
     * for javascript: and addresses without a scheme.
     */
    public static short getUrlType(String url) {
        if (url == null) {
            return 0;
        }
        String u = url.trim().toLowerCase();
        if (u.startsWith("http://")) {
            return 1;
        } else if (u.startsWith("https://")) {
            return 5;
        } else if (u.startsWith("page://") || u.startsWith("hotpre://")) {
            return 9;
        } else if (u.startsWith("tel:") || u.startsWith("wtai:")) {
            return 2;
        } else if (u.startsWith("sms:") || u.startsWith("smsto:")) {
            return 6;
        }
        // The known prefixes are checked first; only the rest are judged by their scheme.
        int colon = schemeEnd(u);
        // "host:8080/..." is a host with a port, not a scheme
        if (u.startsWith("javascript:") || colon < 0 || colon + 1 < u.length() && Character.isDigit(u.charAt(colon + 1))) {
            return 0;
        }
        return 10;
    }

    /**
     * Puts the scheme in front of an address that has none.
     */
    public static String withScheme(String url, String scheme) {
        // Only addresses without "://" and of type 0 get the scheme; "host:8080/x" counts as type
        // 0.
        if (url == null || url.indexOf("://") > 0 || getUrlType(url) > 1) {
            return url;
        }
        return scheme + url;
    }

    /**
     * An address the browser can open: http, https or its own schemes, followed by a host with no
     * spaces.
     */
    public static boolean isValidUrl(String url) {
        if (url == null) {
            return false;
        }
        short type = getUrlType(url);
        if (type != 1 && type != 5 && type != 9) {
            return false;
        }
        String host = getHost(url);
        return host.length() > 0 && host.indexOf(' ') < 0;
    }
}
