package unnamed;

/**
 * A parsed document or a response body handed from the loader to the page: the layout tree
 * (root), the address it finally came from and the values the page panel takes over.
 */
public final class EventPayload {
    public DataBlock root;
    public String finalUrl;
    public String resourceUrl;
    public String title;
    public String encoding;
    public String pageName;
    /**
     * mode is -1 until a value is set; the other fields start null, 0 or false.
     */
    public byte mode = -1;
    public TypedValue info;
    public byte[] data;
    public String contentType;
    public boolean finished;
}
