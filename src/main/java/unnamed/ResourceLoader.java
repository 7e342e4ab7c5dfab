package unnamed;

/**
 * Prepares the static tables used while browsing, once at start-up.
 */
public final class ResourceLoader {

    private ResourceLoader() {
    }

    public static void load() {
        // getKnownTypes is called for its effect; its result is not kept.
        ByteUtil.ensureReady();
        ByteUtil.getKnownTypes();
    }
}
