package unnamed;

import java.util.Hashtable;

/**
 * Watchers that wait for a pending download, kept by id. A watcher is a Runnable that runs when
 * the wait is finished; a cancelled one is dropped without running.
 */
public final class IdleWatcher {

    /**
     * One table for all watchers, keyed by Integer id; Hashtable methods are synchronized.
     */
    private static final Hashtable watchers = new Hashtable();

    /**
     * Drops the watcher without running it.
     */
    public static void cancel(int id) {
        watchers.remove(new Integer(id));
    }

    /**
     * Drops the watcher and runs it.
     */
    public static void finish(int id) {
        // Removed before running, so a watcher runs at most once and a later cancel or finish of
        // the id does nothing.
        Runnable watcher = (Runnable) watchers.remove(new Integer(id));
        if (watcher != null) {
            watcher.run();
        }
    }
}
