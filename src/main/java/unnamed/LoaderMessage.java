package unnamed;

/**
 * A job for the PageLoader worker thread: type 1 parses the home page, type 2 builds a page from a
 * stored form result. data holds the job's arguments in order.
 */
public final class LoaderMessage {

    public int type;

    public DataBuffer data;

    public LoaderMessage(PageLoader loader) {
        // Each message starts with its own empty argument buffer.
        this.data = new DataBuffer();
    }
}
