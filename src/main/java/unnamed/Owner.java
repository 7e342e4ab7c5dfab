package unnamed;

import java.util.Hashtable;

/**
 * The fetch queue's response cache: entries keyed by URL, dropped when the URL is cancelled
 * (FetchQueue.cancelByUrl).
 */
public final class Owner {

    /**
     * Public and mutable, so callers read and drop entries directly; Hashtable calls are
     * synchronized.
     */
    public Hashtable entries = new Hashtable();
}
