package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * The browser's static configuration and state: fonts, icons, platform, keyed URL lists, the
 * device GUID and keys, the settings the settings page edits, and the flags and counters of the
 * config sync. initConfig loads what the settings store keeps and saveConfig writes it back.
 *
 * The servers' addresses have defaults that a JAD/manifest attribute or a Java system property of
 * the same name overrides: "browser.sync.url" (list "9", the config sync) and "browser.proxy.url"
 * (list "10", the page proxy).
 */
public final class BrowserConfig {
    public static final String SYNC_URL_PROPERTY = "browser.sync.url";
    public static final String PROXY_URL_PROPERTY = "browser.proxy.url";
    public static final String DEFAULT_SYNC_URL = "http://127.0.0.1:8080/sync";
    public static final String DEFAULT_PROXY_URL = "http://127.0.0.1:8080/proxy";
    /**
     * Only the path of these three defaults is used. firstUrl puts it after the config sync
     * server's scheme and host.
     */
    public static final String DEFAULT_HELP_URL = "http://127.0.0.1:8080/help";
    public static final String DEFAULT_FEEDBACK_URL = "http://127.0.0.1:8080/feedback";
    public static final String DEFAULT_AGREEMENT_URL = "http://127.0.0.1:8080/agreement";

    /** Settings store keys of the values kept here. */
    private static final int KEY_GUID = 524289;
    /**
     * Changing one of these numbers leaves data under the old key unread.
     */
    private static final int KEY_LISTS = 524290;
    private static final int KEY_PAGE_DATA = 524291;
    private static final int KEY_PENDING = 524292;
    /** The server settings of applyConfig, one key per kind after this one. */
    private static final int KEY_SERVER_SETTINGS = 524320;

    /** Bounds of the tappable label drawn by BaseScreen (the soft-key bar's title). */
    public static final Rect footerLabelBounds = new Rect(0, 0, 0, 0);

    // Settings (see BrowserMenu.loadSettings / saveSettings and ClearDataPage)
    /** 0 medium, 1 small, 2 large. */
    public static byte fontIndex = 0;
    public static byte skinType = 3;
    public static boolean fullscreen;
    public static boolean cacheEnabled = true;
    public static boolean tipsEnabled = true;
    public static boolean cookiesEnabled = true;
    public static boolean pageLoading = true;
    public static short borderWidth = 4;
    public static short pageSize = 20;
    public static short pageBufferCount = 2;
    public static boolean screenBuffer = true;
    public static boolean formFillEnabled = true;
    public static boolean shortcutHints = true;
    public static boolean enableDownload;
    /** Native text input (a TextBox) for input fields. */
    public static boolean nativeTextInput;
    /** The brightness level of the skin. */
    public static byte brightnessLevel = 10;
    public static byte defaultFontSize = 0;
    public static boolean featureEnabled;
    public static boolean hasNavigationKeys = true;
    public static boolean boundedScroll = true;
    public static boolean softkeyFlag = true;

    // Screen
    /** Width and height of the display. */
    public static int displayWidth = 240;
    public static int displayHeight = 320;
    /** Width of the page area. */
    public static int screenWidth = 240;
    public static int screenHeight = 320;

    // Identity and keys
    public static byte[] guidBytes = new byte[16];
    public static String guidString = "";
    public static byte[] deviceKey = "browser-device-k".getBytes();
    public static byte[] sessionToken = "browser-session-".getBytes();
    public static String userNickname = "";
    /** The Q-UA value: the client's version string. */
    public static String qua = "BROWSER/2.0 MIDP2";
    public static int dataVersion = 1;
    public static int sessionLimit = 60000;
    public static boolean hasRmsVersion = true;
    public static int retryCount = 1;
    public static String facebookAppId = "";
    // Pages of the social submenu: news feed, messages, photos, and the connect (login) page.
    public static String facebookFeedUrl = "http://127.0.0.1:8080/pages/social/feed.html";
    public static String facebookMessageUrl = "http://127.0.0.1:8080/pages/social/messages.html";
    public static String facebookPhotoUrl = "http://127.0.0.1:8080/pages/social/photos.html";
    public static String facebookConnectUrl = "http://127.0.0.1:8080/pages/social/connect.html";
    public static boolean uploadEnabled = true;
    public static long startTime;

    // Config sync state
    public static int initStage;
    public static int sendCount;
    public static int sendLimit = 1;
    public static int newsPollElapsed;
    public static boolean flagRequested;
    public static boolean flagAborted;
    public static boolean flagRetry;
    public static boolean flagCancelled;
    public static boolean flagPending;
    public static boolean badgeCounted;
    public static boolean newCheckIn;
    public static boolean newMessage;
    public static int pendingCount;
    public static Vector pendingList;
    public static Vector fontTables = new Vector();
    public static byte[][] fontWidths = new byte[3][];
    public static Vector keyNames = new Vector();
    public static Vector keyBlobs = new Vector();
    public static Vector keyValues = new Vector();
    /** Start page images by name (byte[]), added to the start page. */
    public static Hashtable extraData = new Hashtable();
    public static String startPageName = "";
    public static String startPage = "browser://homepage/";
    public static Vector loginUrls = new Vector();
    public static LiteResponse splashResponse;
    public static byte[] splashImage;

    // Tips and hot words
    public static int tipCount;
    public static int tipRepeat = 2;
    public static int tipInterval;
    public static int tipStart;
    public static Vector tipLines;
    public static Vector hotwords = new Vector();
    public static int hotwordCount;
    public static int hotwordDelay = 30;
    public static int statsCounter;

    /** Keyed URL lists: key to {names, urls}. */
    private static final Hashtable lists = new Hashtable();
    private static final Hashtable icons = new Hashtable();
    private static final Vector visited = new Vector();
    /** Configuration files by name ("browser.cfg"). */
    private static final Hashtable cachedFiles = new Hashtable();
    private static String appInfo = "";
    /**
     * Built once at class load: index 0 is small, 1 medium and 2 large.
     */
    private static final Font[] fonts = new Font[] {
        Font.getFont(0, 0, Font.SIZE_SMALL), Font.getFont(0, 0, Font.SIZE_MEDIUM), Font.getFont(0, 0, Font.SIZE_LARGE)
    };

    private BrowserConfig() {
    }

    // ---------------------------------------------------------------- fonts

    /**
     * Size 0 is small, 1 medium and 2 large, like fontIndex and UiTheme's fonts.
     */
    public static Font getFontBySize(int size) {
        // Out-of-range sizes fall back to the small font.
        return fonts[size < 0 || size > 2 ? 0 : size];
    }

    public static Font font(int size) {
        return getFontBySize(size);
    }

    /**
     * Index 0 is the smallest font, 2 the largest.
     */
    public static Font getFontByIndex(int index) {
        // Unlike getFontBySize, values above 2 clamp to the largest font. 5 gives index 2 here but
        // 0 there.
        return fonts[index <= 0 ? 0 : index == 1 ? 1 : 2];
    }

    /**
     * The width of a full-width character, which is the line height of the font.
     */
    public static byte getCharWidth(int size) {
        // The height is cast to byte, so heights above 127 wrap to negative values.
        return (byte) getFontBySize(size).getHeight();
    }

    public static byte getCurrentCharWidth() {
        return getCharWidth(fontIndex);
    }

    /**
     * The font's descent: its height below the baseline.
     */
    public static byte getMetric(int size) {
        Font f = getFontBySize(size);
        // Height minus baseline position gives the pixels below the baseline.
        return (byte) (f.getHeight() - f.getBaselinePosition());
    }

    // ---------------------------------------------------------------- icons

    /**
     * Loads /name from the resources and cuts cell (column) and row of size w x h from it; w or h
     * 0 takes the whole image. A missing image gives a blank one of that size (16 x 16 for the
     * whole image). cache keeps the result for the next call.
     */
    public static Image loadIcon(String name, int cell, int row, int w, int h, boolean cache) {
        // The key holds every cut parameter, so differing cuts of one sheet cache apart. A cached
        // entry is returned even when cache is false.
        String key = name + "#" + cell + "," + row + "," + w + "," + h;
        Image icon = (Image) icons.get(key);
        if (icon != null) {
            return icon;
        }
        Image sheet = null;
        try {
            InputStream in = BrowserConfig.class.getResourceAsStream("/" + name);
            if (in != null) {
                sheet = Image.createImage(in);
                in.close();
            }
        } catch (Exception e) {
            sheet = null;
        }
        // With w or h of 0 or less, the whole sheet is used. A missing sheet then gives a 16 x 16
        // blank whatever was asked.
        if (w <= 0 || h <= 0) {
            icon = sheet != null ? sheet : blank(16, 16);
        } else if (sheet == null || (cell + 1) * w > sheet.getWidth() || (row + 1) * h > sheet.getHeight()) {
            icon = blank(w, h);
        } else {
            icon = Image.createImage(sheet, cell * w, row * h, w, h, 0);
        }
        if (cache) {
            icons.put(key, icon);
        }
        return icon;
    }

    private static Image blank(int w, int h) {
        // With alpha processing on, an all-zero ARGB array is fully transparent.
        return Image.createRGBImage(new int[w * h], w, h, true);
    }

    // ---------------------------------------------------------------- platform

    public static String getPlatformName() {
        String name = System.getProperty("microedition.platform");
        return name == null ? "" : name;
    }

    /**
     * 1 Nokia, 2 Sony Ericsson, 3 Samsung or Motorola, 0 others.
     */
    public static int getPlatformType() {
        // Lowercased so the match ignores case; the first matching brand wins.
        String name = getPlatformName().toLowerCase();
        if (name.indexOf("nokia") != -1) {
            return 1;
        }
        if (name.indexOf("sonyericsson") != -1) {
            return 2;
        }
        if (name.indexOf("samsung") != -1 || name.indexOf("moto") != -1) {
            return 3;
        }
        return 0;
    }

    public static String getUserAgent() {
        String platform = getPlatformName();
        // Without a platform name only the profile string is sent, with no leading space.
        return (platform.length() > 0 ? platform + " " : "") + "Profile/MIDP-2.0 Configuration/CLDC-1.1";
    }

    /**
     * Whether the FileConnection API (JSR-75) is there.
     */
    public static boolean checkFileApi() {
        return System.getProperty("microedition.io.file.FileConnection.version") != null;
    }

    public static void setScreenSize(short width, short height) {
        screenWidth = width;
        screenHeight = height;
    }

    /**
     * A MIDlet property (JAD attribute) or else a system property; null when neither is set.
     */
    public static String getProperty(String name) {
        // A failure reading the MIDlet property counts as unset. An empty value also counts as
        // unset in both places.
        String value = null;
        try {
            GameCanvas canvas = GameCanvas.getInstance();
            if (canvas != null && canvas.getMidlet() != null) {
                value = canvas.getMidlet().getAppProperty(name);
            }
        } catch (Exception e) {
            value = null;
        }
        if (value == null || value.length() == 0) {
            value = System.getProperty(name);
        }
        return value == null || value.length() == 0 ? null : value;
    }

    // ---------------------------------------------------------------- keyed URL lists

    /**
     * Sets the names and URLs of a list; save writes the lists to the store at once.
     */
    public static void putConfig(String key, String[] names, String[] urls, boolean save) {
        // The arrays are stored as given. urls must be at least as long as names, or saveConfig
        // throws on list[1][i] and saves nothing.
        lists.put(key, new String[][] {names, urls});
        if (save) {
            saveConfig();
        }
    }

    /**
     * The names of the list, an empty array when there is none.
     */
    public static String[] getNames(String key) {
        String[][] list = (String[][]) lists.get(key);
        return list == null ? new String[0] : list[0];
    }

    public static String[] getUrls(String key) {
        String[][] list = (String[][]) lists.get(key);
        return list == null ? new String[0] : list[1];
    }

    /**
     * Replaces the URLs of the list with the given ones (Strings); an empty or null list keeps
     * the old ones.
     */
    public static void setUrls(String key, Vector urls) {
        // A null or empty Vector keeps the old list. The names become "" for each URL.
        if (urls == null || urls.size() == 0) {
            return;
        }
        String[] values = new String[urls.size()];
        String[] names = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = (String) urls.elementAt(i);
            names[i] = "";
        }
        lists.put(key, new String[][] {names, values});
    }

    /**
     * The first URL of the list: "9" the config sync server, "10" the page proxy. The property of
     * the server, when set, comes first.
     */
    public static String getServerUrl(String key) {
        // Order: the property, then the stored list's first URL, then the default. Keys other than
        // "9" and "10" give null when their list is empty.
        String override = null;
        String fallback = null;
        if ("9".equals(key)) {
            override = getProperty(SYNC_URL_PROPERTY);
            fallback = DEFAULT_SYNC_URL;
        } else if ("10".equals(key)) {
            override = getProperty(PROXY_URL_PROPERTY);
            fallback = DEFAULT_PROXY_URL;
        }
        if (override != null) {
            return override;
        }
        String[] urls = getUrls(key);
        return urls.length > 0 && urls[0] != null && urls[0].length() > 0 ? urls[0] : fallback;
    }

    /** The first URL of the list; without one, the fallback's path on the config sync server. */
    private static String firstUrl(String key, String fallback) {
        String[] urls = getUrls(key);
        if (urls.length > 0 && urls[0] != null && urls[0].length() > 0) {
            return urls[0];
        }
        String sync = getServerUrl("9");
        int host = sync.indexOf("://") + 3;
        int path = sync.indexOf('/', host);
        return (path < 0 ? sync : sync.substring(0, path)) + fallback.substring(fallback.indexOf('/', host));
    }

    public static String getHelpUrl() {
        return firstUrl("3", DEFAULT_HELP_URL);
    }

    public static String getFeedbackUrl() {
        return firstUrl("4", DEFAULT_FEEDBACK_URL);
    }

    public static String getAgreementUrl() {
        return firstUrl("5", DEFAULT_AGREEMENT_URL);
    }

    /**
     * Whether the host is one of the servers of the lists "9" and "10".
     */
    public static boolean isOwnHost(String host) {
        if (host == null) {
            return false;
        }
        // Both server URLs are looked up again on every call, so overrides and list updates apply
        // at once.
        return host.equals(UrlUtil.getHost(getServerUrl("9"))) || host.equals(UrlUtil.getHost(getServerUrl("10")));
    }

    /**
     * Hosts whose pages are not recorded: the browser's own servers.
     */
    public static boolean isSilentHost(String host) {
        return isOwnHost(host);
    }

    /**
     * Whether the host may be fetched directly, without the page proxy: the hosts the config sync
     * named (keyNames), or the browser's own servers.
     */
    public static boolean isAllowedHost(String host) {
        // keyNames must hold host strings, compared with equals.
        return host != null && (keyNames.contains(host) || isOwnHost(host));
    }

    /**
     * Takes the GUID the config sync assigned (an empty one keeps the current GUID) and stores it.
     */
    public static void setGuid(byte[] guid) {
        if (guid != null && guid.length > 0) {
            applyGuid(guid);
            SettingsStore.getInstance().putBytes(KEY_GUID, guid);
        }
    }

    private static void applyGuid(byte[] guid) {
        guidBytes = guid;
        StringBuffer hex = new StringBuffer();
        for (int i = 0; i < guid.length; i++) {
            // OR with 0x100 keeps the leading zero. Byte 0x0A gives "10a", then "0a". Each byte
            // adds two hex digits.
            hex.append(Integer.toHexString((guid[i] & 0xff) | 0x100).substring(1));
        }
        guidString = hex.toString();
    }

    // ---------------------------------------------------------------- load and save

    /**
     * Loads the GUID, the URL lists, the nickname, the clock offset and the tips from the
     * settings store; a first run makes a new GUID.
     */
    public static void initConfig() {
        SettingsStore store = SettingsStore.getInstance();
        byte[] guid = store.getBytes(KEY_GUID);
        // First run: 16 random bytes, stored at once so the same GUID is read on later starts.
        if (guid == null || guid.length == 0) {
            guid = new byte[16];
            Random random = new Random();
            for (int i = 0; i < guid.length; i++) {
                guid[i] = (byte) random.nextInt();
            }
            store.putBytes(KEY_GUID, guid);
        }
        applyGuid(guid);
        byte[] data = store.getBytes(KEY_LISTS);
        if (data != null) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                // Layout: a count, then per list its key, its length and name/URL pairs, as
                // saveConfig writes them. A read error keeps the lists read so far.
                for (int n = in.readInt(); n > 0; n--) {
                    String key = in.readUTF();
                    String[] names = new String[in.readInt()];
                    String[] urls = new String[names.length];
                    for (int i = 0; i < names.length; i++) {
                        names[i] = in.readUTF();
                        urls[i] = in.readUTF();
                    }
                    lists.put(key, new String[][] {names, urls});
                }
            } catch (Exception e) {
            }
        }
        for (int kind = 1; kind <= 3; kind++) {
            // Each kind is read from its own key, as applyConfig stores it.
            applyConfig(kind, store.readList(KEY_SERVER_SETTINGS + kind, 1));
        }
        // The default search lists are added only when neither the store nor earlier code set
        // them.
        if (!lists.containsKey("11")) {
            lists.put("11", new String[][] {{"Search"}, {"http://127.0.0.1:8080/search?q="}});
        }
        if (!lists.containsKey("12")) {
            lists.put("12", new String[][] {{"Cari"}, {"http://127.0.0.1:8080/search?q="}});
        }
        char[] nick = store.readChars(65540);
        if (nick != null) {
            userNickname = new String(nick);
        }
        startTime = store.getLong(524307);
        fontWidths[0] = store.getBytes(524303);
        fontWidths[1] = store.getBytes(524304);
        fontWidths[2] = store.getBytes(524305);
        // Language 11 keeps its tip counters under its own keys.
        tipCount = store.getInt(LanguageSettings.language == 11 ? 524348 : 524345);
        tipRepeat = store.getInt(LanguageSettings.language == 11 ? 524349 : 524346);
        // Raised to a floor of 2, the same value clearTips resets to.
        if (tipRepeat < 2) {
            tipRepeat = 2;
        }
        tipInterval = store.getInt(LanguageSettings.language == 11 ? 524359 : 524358);
    }

    /**
     * Writes the URL lists to the settings store.
     */
    public static void saveConfig() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Hashtable order is arbitrary. initConfig reads by key, so it does not depend on it.
            out.writeInt(lists.size());
            for (Enumeration e = lists.keys(); e.hasMoreElements();) {
                String key = (String) e.nextElement();
                String[][] list = (String[][]) lists.get(key);
                out.writeUTF(key);
                out.writeInt(list[0].length);
                // list[1] is indexed by the length of list[0]; see putConfig.
                for (int i = 0; i < list[0].length; i++) {
                    out.writeUTF(list[0][i] == null ? "" : list[0][i]);
                    out.writeUTF(list[1][i] == null ? "" : list[1][i]);
                }
            }
            SettingsStore.getInstance().putBytes(KEY_LISTS, bytes.toByteArray());
        } catch (Exception e) {
        }
    }

    public static boolean isNativeTextInput() {
        return nativeTextInput;
    }

    public static void setNativeTextInput(boolean value) {
        nativeTextInput = value;
    }

    public static void setUserNickname(String nickname) {
        userNickname = nickname;
    }

    public static byte[] getGuidBytes() {
        return guidBytes;
    }

    public static String getAppInfo() {
        return appInfo;
    }

    public static String getChannel() {
        String channel = getProperty("browser.channel");
        return channel == null ? "" : channel;
    }

    /**
     * The stored value of the mobile country code, -1 when unset.
     */
    public static int getStoredMcc() {
        SettingsStore store = SettingsStore.getInstance();
        // hasRecord lets a stored 0 be told apart from no value.
        return store.hasRecord(524306) ? store.getInt(524306) : -1;
    }

    public static byte[] getFontWidths(byte index) {
        // Index 0 to 2; an entry is null when its store key was never written.
        return fontWidths[index];
    }

    /**
     * A font entry for a pending item: its bytes with their length in front.
     */
    public static byte[] buildFontData(byte[] data) {
        // Big-endian length prefix: 300 bytes give 00 00 01 2C.
        byte[] entry = new byte[data.length + 4];
        entry[0] = (byte) (data.length >>> 24);
        entry[1] = (byte) (data.length >>> 16);
        entry[2] = (byte) (data.length >>> 8);
        entry[3] = (byte) data.length;
        System.arraycopy(data, 0, entry, 4, data.length);
        return entry;
    }

    /**
     * Soft-key labels from the config sync: the first two strings.
     */
    public static void setSoftKeyLabels(Vector labels) {
        if (labels != null && labels.size() > 1) {
            // Only the second label is used. "0" turns softkeyFlag off and anything else turns it
            // on. With fewer than two labels it stays as it was.
            softkeyFlag = !"0".equals(labels.elementAt(1));
        }
    }

    /**
     * Applies one server setting: kind 1 the start page, 2 the login pages, 3 hot words. The sync
     * sends one kind at a time, so each is kept in the store until it is sent again.
     */
    public static void applyConfig(int kind, Vector values) {
        // Null or empty values are ignored, so the stored setting survives. Other kinds are stored
        // but change nothing here.
        if (values == null || values.size() == 0) {
            return;
        }
        SettingsStore.getInstance().putList(KEY_SERVER_SETTINGS + kind, values);
        if (kind == 1) {
            startPage = (String) values.elementAt(0);
        } else if (kind == 2) {
            // The Vector itself is kept, not a copy of its elements.
            loginUrls = values;
        } else if (kind == 3) {
            hotwords = values;
        }
    }

    // ---------------------------------------------------------------- start page data

    /**
     * Keeps the start page the config sync sent, with its name (reason).
     */
    public static void savePageData(byte kind, byte[] data, String name) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Layout: kind byte, name, length, then the bytes. readPageData skips the kind.
            out.writeByte(kind);
            out.writeUTF(name == null ? "" : name);
            out.writeInt(data.length);
            out.write(data);
            SettingsStore.getInstance().putBytes(KEY_PAGE_DATA, bytes.toByteArray());
            // Set only after the store write succeeds. A null name is stored as "" but kept here
            // as null.
            startPageName = name;
        } catch (Exception e) {
        }
    }

    private static byte[] readPageData() {
        byte[] data = SettingsStore.getInstance().getBytes(KEY_PAGE_DATA);
        if (data == null) {
            return null;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            in.readByte();
            startPageName = in.readUTF();
            // A corrupt length or a short record throws, and the method then returns null.
            byte[] page = new byte[in.readInt()];
            in.readFully(page);
            return page;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The stored start page, or an empty array.
     */
    public static byte[] getPageData() {
        byte[] page = readPageData();
        return page == null ? new byte[0] : page;
    }

    /**
     * Sets startPageName to the name of the stored start page.
     */
    public static void loadStartPage() {
        // Called only to set startPageName; the page bytes are discarded.
        readPageData();
    }

    public static void clearPageData() {
        SettingsStore.getInstance().delete(KEY_PAGE_DATA);
        startPageName = "";
    }

    // ---------------------------------------------------------------- pending task (splash)

    /**
     * Keeps the response with a ticket (the splash image, shown for timeout seconds); inline
     * stores the ticket as well, for the next start.
     */
    public static void savePending(LiteResponse response, boolean inline) {
        splashResponse = response;
        // Layout: the timeout as 4 big-endian bytes, then the image. A timeout of 30 is 00 00 00
        // 1E. Not inline, or no image, deletes the stored copy.
        if (inline && response.ticket != null) {
            byte[] data = new byte[response.ticket.length + 4];
            data[0] = (byte) (response.timeout >>> 24);
            data[1] = (byte) (response.timeout >>> 16);
            data[2] = (byte) (response.timeout >>> 8);
            data[3] = (byte) response.timeout;
            System.arraycopy(response.ticket, 0, data, 4, response.ticket.length);
            SettingsStore.getInstance().putBytes(KEY_PENDING, data);
        } else {
            SettingsStore.getInstance().delete(KEY_PENDING);
        }
    }

    public static LiteResponse getPendingTask() {
        return splashResponse;
    }

    /**
     * Reads the stored splash image into splashImage, and its seconds into splashResponse.
     */
    public static void loadCachedPage() {
        byte[] data = SettingsStore.getInstance().getBytes(KEY_PENDING);
        // Four bytes or fewer hold no image.
        if (data == null || data.length <= 4) {
            splashImage = null;
            return;
        }
        splashImage = new byte[data.length - 4];
        System.arraycopy(data, 4, splashImage, 0, splashImage.length);
        // A response already in memory wins; it is rebuilt from the store only when there is none.
        if (splashResponse == null) {
            splashResponse = new LiteResponse();
            splashResponse.ticket = splashImage;
            splashResponse.timeout = ((data[0] & 0xff) << 24) | ((data[1] & 0xff) << 16) | ((data[2] & 0xff) << 8) | (data[3] & 0xff);
        }
    }

    public static void resetCache() {
        splashImage = null;
    }

    /**
     * Keeps the device info (see buildAppInfo) that requests send as the platform.
     */
    public static void setAppInfo(String info) {
        appInfo = info;
    }

    public static String buildAppInfo(int width, int height, int fontHeight) {
        return "w=" + width + "&h=" + height + "&fh=" + fontHeight + "&p=" + getPlatformName();
    }

    // ---------------------------------------------------------------- cached values

    /**
     * The content of the cached configuration file of that name, null when there is none.
     */
    public static String getCachedValue(String name) {
        return (String) cachedFiles.get(name);
    }

    /**
     * As getCachedValue, but "" when there is none.
     */
    public static String getCachedString(String name) {
        String value = getCachedValue(name);
        return value == null ? "" : value;
    }

    /**
     * The stored splash image (to save as a file), null when there is none.
     */
    public static byte[] getCachedBytes() {
        byte[] data = SettingsStore.getInstance().getBytes(KEY_PENDING);
        if (data == null || data.length <= 4) {
            return null;
        }
        byte[] image = new byte[data.length - 4];
        System.arraycopy(data, 4, image, 0, image.length);
        return image;
    }

    /**
     * The size of the stored splash image, 0 when there is none.
     */
    public static long getSplashSize() {
        byte[] image = getCachedBytes();
        return image == null ? 0 : image.length;
    }

    /**
     * Keeps the splash image of the last response for the next starts; -1 when there is none.
     */
    public static int keepSplash() {
        if (splashResponse == null || splashResponse.ticket == null) {
            return -1;
        }
        // Returns 0 when the image is kept.
        savePending(splashResponse, true);
        return 0;
    }

    /**
     * True when the last response brought a splash image that keepSplash can keep.
     */
    public static boolean hasSplashOffer() {
        return splashResponse != null && splashResponse.ticket != null;
    }

    /**
     * Drops the kept splash image, so the default start screen shows again.
     */
    public static void clearSplash() {
        SettingsStore.getInstance().delete(KEY_PENDING);
        splashImage = null;
    }

    // ---------------------------------------------------------------- resets

    /**
     * Forgets the message counters of the session.
     */
    public static void resetSession() {
        newCheckIn = false;
        newMessage = false;
        pendingCount = 0;
    }

    /**
     * Forgets the social login (its flag and token) and the stored message markers (check-in,
     * message, marker): on logout, on a refused news poll and on a new app id.
     */
    public static void resetDrafts() {
        SettingsStore store = SettingsStore.getInstance();
        store.delete(524362);
        store.delete(524364);
        store.delete(524363);
        store.delete(524365);
        store.delete(524366);
    }

    public static void clearTips() {
        tipLines = null;
        tipCount = 0;
        tipRepeat = 2;
        tipInterval = 0;
    }

    /**
     * Records that the page was visited.
     */
    public static void markVisited(String url) {
        // Each address is kept once, compared with equals, so any difference in the string counts
        // as a new address.
        if (url != null && !visited.contains(url)) {
            visited.addElement(url);
        }
    }
}
