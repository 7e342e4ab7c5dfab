/*
 * Declares six callbacks: an object or text for a page key, an argument vector, a message with URL
 * and referer, file status with headers, and a title with URL.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public interface HttpListener {
    void onDataObject(final int event, final String pageKey, final Object data);

    void onDataText(final int event, final String pageKey, final String text);

    void onList(final int event, final Vector args);

    void onMessage(final String pageId, final String url, final String referer);

    void onStatus(final String fileName, final String url, final String fileSize, final Hashtable headers);

    void onHeader(final String title, final String url);
}
