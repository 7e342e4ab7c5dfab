package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Callbacks for data, header, status and response events.
 */
public interface HttpListener {
    void onDataObject(final int p0, final String p1, final Object p2);

    void onDataText(final int p0, final String p1, final String p2);

    void onList(final int p0, final Vector p1);

    void onMessage(final String p0, final String p1, final String p2);

    void onStatus(final String p0, final String p1, final String p2, final Hashtable p3);

    void onHeader(final String p0, final String p1);
}
