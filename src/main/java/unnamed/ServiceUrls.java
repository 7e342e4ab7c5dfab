package unnamed;

/**
 * Service addresses. v is the share page that receives "?title=...&addr=..." (social submenu,
 * command 146).
 */
public final class ServiceUrls {
    public static String v = "http://portal.example/share";
}
