package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static helpers: clip save/restore and rectangle tests, text cutting and wrapping, image loading
 * and scaling, file names and types, byte/int and UTF-8 conversion, request ids and tokens, the
 * navigation log and colour levels.
 */
public final class ByteUtil {

    /** File type codes returned by getFileType for audio and video; images are 0. */
    public static final int MEDIA_AUDIO = 1;
    public static final int MEDIA_VIDEO = 2;

    /** Where the current navigation came from; stored with each record. */
    public static byte mode = 1;

    // Extensions per file type code: the index in this table is the code getFileType returns.
    private static final String[][] TYPE_EXTENSIONS = {
        {"png", "jpg", "jpeg", "gif", "bmp"},
        {"mp3", "wav", "amr", "mid", "midi", "aac", "m4a"},
        {"3gp", "mp4", "avi", "mpg", "mpeg"},
        {"txt"},
        {"jad"},
        {"jar"},
        {"htm", "html"},
        {"rob"},
        {"zip", "rar"},
    };
    private static final String[] MIME_TYPES = {
        "image/", "audio/", "video/", "text/plain", "text/vnd.sun.j2me.app-descriptor",
        "application/java-archive", "text/html", "application/octet-stream", "application/zip",
    };
    private static DataBuffer[] knownTypes;

    private static final int MAX_RECORDS = 20;
    private static final Vector records = new Vector();

    private static Random random;
    private static int requestId;

    private ByteUtil() {
    }

    public static Rect getClipRect(Graphics g) {
        return new Rect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
    }

    public static void restoreClip(Rect clip, Graphics g) {
        g.setClip(clip.left, clip.top, clip.width, clip.height);
    }

    /**
     * True when the two rectangles share at least one pixel.
     */
    public static boolean overlapsRect(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    /**
     * The smallest rectangle holding both areas, cut to bounds; an empty first area is ignored.
     * Returns null when nothing is left inside bounds.
     */
    public static Rect mergeRect(Rect area, Rect added, Rect bounds) {
        int left = added.left, top = added.top, right = added.left + added.width, bottom = added.top + added.height;
        if (area != null && area.width > 0 && area.height > 0) {
            left = Math.min(left, area.left);
            top = Math.min(top, area.top);
            right = Math.max(right, area.left + area.width);
            bottom = Math.max(bottom, area.top + area.height);
        }
        left = Math.max(left, bounds.left);
        top = Math.max(top, bounds.top);
        right = Math.min(right, bounds.left + bounds.width);
        bottom = Math.min(bottom, bounds.top + bounds.height);
        if (right <= left || bottom <= top) {
            return null;
        }
        return new Rect(left, top, right - left, bottom - top);
    }

    /**
     * Cuts text to fit width, ending it with "..". charWidth is an average character width used
     * for the first guess of the length; 0 starts from the whole text.
     */
    public static String truncateText(String text, int width, Font font, int charWidth) {
        if (text == null || font.stringWidth(text) <= width) {
            return text;
        }
        int n = text.length();
        if (charWidth > 0 && width / charWidth + 1 < n) {
            n = width / charWidth + 1;
        }
        while (n > 0 && font.stringWidth(text.substring(0, n)) + font.stringWidth("..") > width) {
            n--;
        }
        return text.substring(0, n) + "..";
    }

    public static String truncateText(String text, Font font, int width) {
        return truncateText(text, width, font, 0);
    }

    /**
     * Breaks text into lines (char arrays) no wider than width, at spaces where possible and at
     * newlines; maxLines -1 means no limit.
     */
    public static Vector wrapText(String text, Font font, int width, int maxLines) {
        Vector lines = new Vector();
        if (text == null) {
            return lines;
        }
        int start = 0;
        int len = text.length();
        while (start < len && (maxLines < 0 || lines.size() < maxLines)) {
            int end = start;
            int lastSpace = -1;
            while (end < len && text.charAt(end) != '\n'
                    && font.substringWidth(text, start, end - start + 1) <= width) {
                if (text.charAt(end) == ' ') {
                    lastSpace = end;
                }
                end++;
            }
            if (end < len && text.charAt(end) == '\n') {
                lines.addElement(text.substring(start, end).toCharArray());
                start = end + 1;
                continue;
            }
            if (end < len && lastSpace > start) {
                end = lastSpace + 1;
            } else if (end == start) {
                end = start + 1;
            }
            lines.addElement(text.substring(start, end).trim().toCharArray());
            start = end;
        }
        return lines;
    }

    public static Image scaleImage(Image image, int width, int height) {
        if (image == null || width <= 0 || height <= 0) {
            return image;
        }
        int w = image.getWidth();
        int h = image.getHeight();
        if (w == width && h == height) {
            return image;
        }
        int[] source = new int[w * h];
        image.getRGB(source, 0, w, 0, 0, w, h);
        int[] target = new int[width * height];
        for (int y = 0; y < height; y++) {
            int row = (y * h / height) * w;
            for (int x = 0; x < width; x++) {
                target[y * width + x] = source[row + x * w / width];
            }
        }
        return Image.createRGBImage(target, width, height, true);
    }

    /**
     * Returns null when the resource is missing or not an image.
     */
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Decodes the image file at a file:/// URL; failures reach the caller.
     */
    public static Image loadFileImage(String url) throws java.io.IOException {
        javax.microedition.io.file.FileConnection connection = (javax.microedition.io.file.FileConnection)
                javax.microedition.io.Connector.open(url, javax.microedition.io.Connector.READ);
        java.io.InputStream in = null;
        try {
            in = connection.openInputStream();
            return Image.createImage(in);
        } finally {
            if (in != null) {
                in.close();
            }
            connection.close();
        }
    }

    /**
     * The type code of a file name from its extension (see TYPE_EXTENSIONS), or -1.
     */
    public static int getFileType(String fileName) {
        String ext = extensionOf(fileName);
        for (int i = 0; i < TYPE_EXTENSIONS.length; i++) {
            for (int j = 0; j < TYPE_EXTENSIONS[i].length; j++) {
                if (TYPE_EXTENSIONS[i][j].equalsIgnoreCase(ext)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * The extension lists, one DataBuffer per file type code.
     */
    public static DataBuffer[] getKnownTypes() {
        if (knownTypes == null) {
            DataBuffer[] types = new DataBuffer[TYPE_EXTENSIONS.length];
            for (int i = 0; i < types.length; i++) {
                types[i] = new DataBuffer();
                for (int j = 0; j < TYPE_EXTENSIONS[i].length; j++) {
                    types[i].addObject(TYPE_EXTENSIONS[i][j]);
                }
            }
            knownTypes = types;
        }
        return knownTypes;
    }

    /**
     * The text after the last dot of the name, "" when there is none.
     */
    public static String extensionOf(String fileName) {
        if (fileName == null) {
            return "";
        }
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? "" : fileName.substring(dot + 1);
    }

    /**
     * The MIME type for an extension; images, audio and video get their subtype from it.
     */
    public static String typeFor(String extension) {
        int type = getFileType("." + extension);
        if (type < 0) {
            return "application/octet-stream";
        }
        if (type <= MEDIA_VIDEO) {
            String sub = extension.toLowerCase();
            if (sub.equals("jpg")) {
                sub = "jpeg";
            }
            return MIME_TYPES[type] + sub;
        }
        return MIME_TYPES[type];
    }

    /**
     * The last path segment of the URL, without query or fragment.
     */
    public static String getFileName(String url) {
        if (url == null) {
            return "";
        }
        int end = url.length();
        int q = url.indexOf('?');
        if (q >= 0) {
            end = q;
        }
        q = url.indexOf('#');
        if (q >= 0 && q < end) {
            end = q;
        }
        String path = url.substring(0, end);
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * The filename given by a Content-Disposition header, else the name from the URL.
     */
    public static String getFileName(String url, String contentDisposition) {
        if (contentDisposition != null) {
            int i = contentDisposition.toLowerCase().indexOf("filename=");
            if (i >= 0) {
                String name = contentDisposition.substring(i + 9);
                int semi = name.indexOf(';');
                if (semi >= 0) {
                    name = name.substring(0, semi);
                }
                name = name.trim();
                if (name.startsWith("\"") && name.endsWith("\"") && name.length() >= 2) {
                    name = name.substring(1, name.length() - 1);
                }
                if (name.length() > 0) {
                    return name;
                }
            }
        }
        return getFileName(url);
    }

    /**
     * The platform's memory card folder, else the first file system root, as a file URL.
     */
    public static String getDefaultPath() {
        String dir = System.getProperty("fileconn.dir.memorycard");
        if (dir != null && dir.length() > 0) {
            return dir;
        }
        try {
            Enumeration roots = FileSystemRegistry.listRoots();
            if (roots.hasMoreElements()) {
                return "file:///" + roots.nextElement();
            }
        } catch (Exception e) {
        }
        return "file:///";
    }

    public static void putInt(byte[] buffer, int offset, long value) {
        buffer[offset] = (byte) (value >> 24);
        buffer[offset + 1] = (byte) (value >> 16);
        buffer[offset + 2] = (byte) (value >> 8);
        buffer[offset + 3] = (byte) value;
    }

    public static byte[] intToBytes(int value) {
        byte[] bytes = new byte[4];
        putInt(bytes, 0, value);
        return bytes;
    }

    public static byte[] encodeUtf8(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s.getBytes();
        }
    }

    public static String decodeUtf8(byte[] data, int offset, int length) {
        try {
            return new String(data, offset, length, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return new String(data, offset, length);
        }
    }

    public static DataInputStream toDataInput(byte[] data) {
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    /**
     * Splits at every occurrence of the separator; empty pieces are kept.
     */
    public static String[] split(String text, String separator) {
        Vector parts = new Vector();
        int start = 0;
        int at;
        while ((at = text.indexOf(separator, start)) >= 0) {
            parts.addElement(text.substring(start, at));
            start = at + separator.length();
        }
        parts.addElement(text.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    public static boolean startsWithIgnoreCase(String text, String prefix) {
        return text != null && text.regionMatches(true, 0, prefix, 0, prefix.length());
    }

    /**
     * The value of a query parameter in the URL, or null when it is absent.
     */
    public static String queryParam(String name, String url) {
        if (url == null) {
            return null;
        }
        int q = url.indexOf('?');
        if (q < 0) {
            return null;
        }
        String[] pairs = split(url.substring(q + 1), "&");
        for (int i = 0; i < pairs.length; i++) {
            int eq = pairs[i].indexOf('=');
            if (eq >= 0 && pairs[i].substring(0, eq).equals(name)) {
                return pairs[i].substring(eq + 1);
            }
        }
        return null;
    }

    public static int indexOfKey(int key, int[] keys) {
        if (keys != null) {
            for (int i = 0; i < keys.length; i++) {
                if (keys[i] == key) {
                    return i;
                }
            }
        }
        return -1;
    }

    public static boolean hasText(String s) {
        return s != null && s.trim().length() > 0;
    }

    public static boolean isAsciiText(String s) {
        if (s != null) {
            for (int i = 0; i < s.length(); i++) {
                if (s.charAt(i) > 127) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * True when the text holds only digits and the phone-number signs + - * # and '.'.
     */
    public static boolean isValidFormat(String s) {
        if (s == null) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c < '0' || c > '9') && "+-*#.".indexOf(c) < 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * The first phone number in the text: a run of digits, optionally led by '+', with '-' or
     * spaces inside. Null when the text holds no digit.
     */
    public static String findPhoneNumber(String s) {
        if (s == null) {
            return null;
        }
        StringBuffer number = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= '0' && c <= '9') {
                number.append(c);
            } else if (c == '+' && number.length() == 0) {
                number.append(c);
            } else if (number.length() > 0 && (c == '-' || c == ' ')) {
                continue;
            } else if (number.length() > 0 && number.charAt(number.length() - 1) != '+') {
                break;
            } else {
                number.setLength(0);
            }
        }
        return number.length() == 0 || number.toString().equals("+") ? null : number.toString();
    }

    /**
     * A menu label: the translated key, followed by the shortcut key of the command when one is
     * assigned in the current key map.
     */
    public static String shortcutLabel(String key, int command) {
        String label = LanguageSettings.translate(key);
        char c = UiTheme.keyToChar(command);
        if (c == '\377') {
            return label;
        }
        return new StringBuffer().append(label).append(" (").append(c).append(")").toString();
    }

    /**
     * Integer value of the text; 0 for null or non-numeric text.
     */
    public static int parseNumber(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static boolean equalBytes(byte[] a, byte[] b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null || a.length != b.length) {
            return false;
        }
        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * A new id on every call.
     */
    public static synchronized int getRequestId() {
        return ++requestId;
    }

    /**
     * A random string of the given length: letters and digits, or digits only.
     */
    public static synchronized String generateToken(int length, boolean letters) {
        ensureReady();
        String chars = letters ? "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ" : "0123456789";
        StringBuffer sb = new StringBuffer(length);
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt((random.nextInt() & 0x7fffffff) % chars.length()));
        }
        return sb.toString();
    }

    public static synchronized void ensureReady() {
        if (random == null) {
            random = new Random(System.currentTimeMillis());
            requestId = random.nextInt() & 0xffff;
        }
    }

    /**
     * Logs a navigation: its source (see mode), the action and the address. The newest
     * MAX_RECORDS entries are kept.
     */
    public static void record(byte source, byte action, String url) {
        synchronized (records) {
            records.addElement(new Object[] {new Byte(source), new Byte(action), url});
            if (records.size() > MAX_RECORDS) {
                records.removeElementAt(0);
            }
        }
    }

    /**
     * Drops the newest record for the address.
     */
    public static void removeEntry(String url) {
        synchronized (records) {
            for (int i = records.size() - 1; i >= 0; i--) {
                if (url.equals(((Object[]) records.elementAt(i))[2])) {
                    records.removeElementAt(i);
                    return;
                }
            }
        }
    }

    /**
     * The colour at a brightness level from 1 to 10 (10 leaves it unchanged).
     */
    public static int resolveColor(int color, int level) {
        if (level <= 0 || level >= 10) {
            return color;
        }
        int r = ((color >> 16) & 0xff) * level / 10;
        int g = ((color >> 8) & 0xff) * level / 10;
        int b = (color & 0xff) * level / 10;
        return (color & 0xff000000) | (r << 16) | (g << 8) | b;
    }

    public static int[] selectPalette(int[] colors, int level) {
        if (colors == null) {
            return null;
        }
        int[] palette = new int[colors.length];
        for (int i = 0; i < colors.length; i++) {
            palette[i] = resolveColor(colors[i], level);
        }
        return palette;
    }

    /**
     * True when at least 200 KB of heap are free after a collection.
     */
    public static boolean hasEnoughHeap() {
        System.gc();
        return Runtime.getRuntime().freeMemory() >= 204800L;
    }

    /**
     * Hot keyword images carry the hot icon as their source.
     */
    public static boolean isHotwordTag(String src) {
        return src != null && src.endsWith("qb_hot.png");
    }
}
