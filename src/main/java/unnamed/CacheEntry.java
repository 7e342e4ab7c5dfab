package unnamed;

/**
 * An item of a resource cache: a stored page (payload, with its content kind) or a stored file
 * such as an image (data).
 */
public final class CacheEntry {

    /**
     * Page bytes of a stored page; a stored file keeps its bytes in data instead.
     */
    public byte[] payload;

    public byte[] data;

    public byte kind;
}
