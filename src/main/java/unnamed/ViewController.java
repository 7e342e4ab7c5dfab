/*
 * Declares the calls a view implementation receives: loading and menu visibility, dialogs and
 * messages, adding, updating and removing list entries, and two boolean queries for permission and
 * busy state. It holds no state of its own.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public interface ViewController {
    boolean isAllowed(String url);

    void showLoading();

    void showItems(int kind, Vector items);

    void addEntry(String title, String url, boolean selected, String label, int id);

    void showMenu();

    void showHome();

    void hideMenu();

    void setBounds(int left, int top, int width, int height);

    void openPage(String url);

    void setItem(int index, String text);

    void removeEntry(String name);

    void showError(String message);

    void clearItems();

    /**
     * params carries extra values beside the title, message and positive label, in a Hashtable
     * whose keys the caller and the implementation agree on.
     */
    void showDialog(String title, String message, String positive, Hashtable params);

    void updateField(String name, String value);

    boolean isBusy();

    boolean confirmAction(String title, String message);

    void setTitle(int id, String title);

    void hideLoading();

    void refresh();

    void finish();

    void showMessage(String title, String message);

    void setFlag(String name, boolean flag);

    void setNumber(String name, int number);

    void setItemText(int index, String text);

    void showFileChooser();

    /**
     * A drag began from the caret while no selection anchor is set, so the selection starts there.
     */
    void onSelectionChanged();
}
