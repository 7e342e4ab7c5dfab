package unnamed;

/**
 * Static facade of the page engine. It holds the one renderer that draws every page, the widget
 * theme, and the page shown now; it creates pages for the tabs and passes the engine settings on.
 * The session it hands out is the cookie store, which is kept across restarts.
 */
public final class Router {

    private static Theme theme;
    private static PageRenderer renderer;
    // The page shown now
    private static BrowserPage current;
    // 0 not started, 1 running, 2 stopped for shutdown
    private static int state;

    private Router() {
    }

    /**
     * Makes the renderer and the theme ready; called once at startup before any page is shown.
     */
    public static void start() {
        // Both are made on first use; calling them here has them ready before the first page, and
        // state becomes 1 only after init.
        getTheme();
        renderer();
        PageCacheManager.getInstance().init();
        state = 1;
    }

    /**
     * Stops handing loader events to the pages, so that their state stays put while it is saved.
     */
    public static void stop() {
        // state is left as it is; setState records the stop separately.
        PageCacheManager.getInstance().dispatcher.stop();
    }

    public static void setState(int value) {
        state = value;
    }

    /**
     * Makes a page for a tab, sized to the tab's area less the bar above the page.
     */
    public static BrowserPage createPage(BrowserScreen host, int width, int height, int topInset) {
        BrowserPage page = new BrowserPage(host);
        page.setViewport(width, height, topInset);
        return page;
    }

    /**
     * Releases the page of a tab that is being closed (SelectableList calls it just before it drops
     * the tab); a tab that becomes active is shown by BrowserScreen.onUpdate.
     */
    public static void bindPage(BrowserPage page) {
        if (page != null) {
            // A null page is ignored; the page is destroyed, not shown.
            page.destroy();
        }
    }

    /**
     * Records the page shown now; BrowserPage.showPage calls it.
     */
    public static void show(BrowserPage page) {
        // current keeps the last page passed here until the next call; bindPage does not clear it.
        current = page;
    }

    public static BrowserPage current() {
        return current;
    }

    /**
     * The page on screen, for the page panel that hands control to its host.
     */
    public static BrowserPage getActiveScreen() {
        return current;
    }

    public static PageRenderer renderer() {
        if (renderer == null) {
            renderer = new PageRenderer();
        }
        return renderer;
    }

    public static Theme getTheme() {
        if (theme == null) {
            theme = new Theme();
        }
        return theme;
    }

    public static Theme getInstance() {
        // getInstance, getPalette and theme all return the same shared Theme.
        return getTheme();
    }

    public static Theme getPalette() {
        return getTheme();
    }

    public static Theme theme() {
        return getTheme();
    }

    public static void setTheme(Theme value) {
        // Passing null makes the next getTheme create a new default Theme.
        theme = value;
    }

    /**
     * The queue that fetches page images; BrowserPage drops the images of a page it unloads.
     */
    public static FetchQueue imageCache() {
        return FetchQueue.getInstance();
    }

    /**
     * Bytes of a page resource (an image) as the loader keeps them, or null.
     */
    public static byte[] readResource(String url) {
        return PageLoader.getInstance().getBytes(url);
    }

    /**
     * The loader keeps no dates with its resources, so the stored size is what identifies the
     * version of the resource that is shown.
     */
    public static long getLastModified(String url) {
        // Two versions of equal size look the same.
        return PageLoader.getInstance().getContentLength(url);
    }

    /**
     * Heap use in steps of 0 to AppConfig.levelLimit; a higher step means less free memory.
     */
    public static int memoryLevel() {
        Runtime runtime = Runtime.getRuntime();
        long total = runtime.totalMemory();
        if (total <= 0L) {
            return 0;
        }
        // Example: levelLimit 10, total 1000, free 250 gives 750*10/1000 = 7; long arithmetic
        // keeps the product from overflowing.
        return (int) ((total - runtime.freeMemory()) * AppConfig.levelLimit / total);
    }

    public static void setCacheEnabled(boolean enabled) {
        PageCacheManager.getInstance().cacheEnabled = enabled;
    }

    /**
     * Switches the renderer's screen buffer on or off.
     */
    public static void setImagesEnabled(boolean enabled) {
        renderer().setBufferEnabled(enabled);
    }

    public static void setEnabled(boolean enabled) {
        // Same effect as setImagesEnabled.
        renderer().setBufferEnabled(enabled);
    }

    public static CookieStore getSession() {
        return CookieStore.getInstance();
    }

    public static void restoreSession(byte[] data) {
        CookieStore.getInstance().restore(data);
    }
}
