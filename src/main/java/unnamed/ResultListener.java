/*
 * Receives a finished request's result as text, as a list, or as the request alone.
 */
package unnamed;

import java.util.Vector;

public interface ResultListener {

    public abstract void onResultText(int id, HttpRequest conn, String text);

    public abstract void onResultList(int id, HttpRequest conn, Vector list);

    public abstract void onResult(HttpRequest conn);
}
