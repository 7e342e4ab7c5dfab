package unnamed;

/**
 * Service addresses. shareUrl is the share page that receives "?title=...&addr=..." (social submenu,
 * command 146).
 */
public final class ServiceUrls {
    /**
     * Not final, so it can be replaced at run time; callers append the query.
     */
    public static String shareUrl = "http://portal.example/share";
}
