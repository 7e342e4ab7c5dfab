/*
 * Collects tunable values for the rest of the program as public static fields that any class can
 * read or change at run time. None is final, so a value set anywhere holds for every later reader.
 */
package unnamed;

public final class AppConfig {
    public static boolean reportEnabled = true;
    public static boolean uploadEnabled = true;
    public static byte defaultSkinType = 3;
    public static byte defaultPageSize = 20;
    /**
     * 0x1400 is 5120.
     */
    public static int bufferSize = 0x1400;
    public static boolean pageCacheEnabled = true;

    public static int idleTimeout     = 480000;
    public static int sessionTimeout  = 600000;

    public static int maxTabs     = 5;
    public static int workerCount = 2;

    public static boolean keepAlive = true;
    public static boolean debugEnabled = true;
    public static int chunkSize = 2048;

    public static short maxCacheSize     = 30;
    public static short levelLimit       = 5;
    public static short minLevel         = 2;
    /**
     * The four limits are long products, so 300L * 1024 gives 307200 and 150L * 1024 gives 153600
     * without int arithmetic.
     */
    public static long  fileSizeLimit    = 300L * 1024;
    public static long  diskLimit        = 300L * 1024;
    public static long  memoryLimit      = 150L * 1024;
    public static long  logSizeLimit     = 500L * 1024;

    // URLs
    public static String reportUrl      = "http://my.browser.example/u";
    public static String reportFormUrl  = "http://sec.browser.example/Security/report.jsp";
    public static String helpUrl        = "http://help.browser.example/g/javamimi_help.html";
}
