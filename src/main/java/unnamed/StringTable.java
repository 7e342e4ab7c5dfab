package unnamed;

import javax.microedition.io.HttpConnection;

/**
 * The configuration table, by index: 0 a suffix added to every address opened (such as
 * ";interface=wifi"), 1 a User-Agent to send (empty: the platform's), 14 screenshots on ('1') or
 * off ('0'), 15 the screenshot format (0 BMP, 1 JPEG, 2 PNG), 16 the screenshot folder under
 * file:///, 17 the screenshot key ('0': keys -10 and -26, else '9' or 'n'), 20 the custom slice
 * size and 21 the custom page buffer of the settings form.
 */
public final class StringTable {

    /**
     * Entries 0 and 1 start empty, so prepareUrl adds nothing and no User-Agent is set until they
     * are filled.
     */
    public static final String[] settings = {
        "", "", "", "", "", "", "", "", "", "", "", "", "", "",
        "1", "2", "c/", "9", "", "", "300", "20",
    };

    private StringTable() {
    }

    public static String prepareUrl(String url) {
        return url + settings[0];
    }

    public static void prepareConnection(HttpConnection conn) throws java.io.IOException {
        // Only a non-empty entry 1 replaces the platform's User-Agent.
        if (conn != null && settings[1].length() > 0) {
            conn.setRequestProperty("User-Agent", settings[1]);
        }
    }
}
