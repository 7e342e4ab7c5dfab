/*
 * Shows the browsing history as a paged list and keeps two static stores that all instances share.
 * One is a history of title/address pairs, capped at 50 and kept newest first. The other is a
 * visit list of up to 20 title/address/count triples, ordered by count. Both load lazily on first
 * use: history through SettingsStore lists, visits through a byte blob under a fixed key. The
 * screen's own edits only set a dirty flag and are saved when it loses focus, while addHistory and
 * addVisit save at once. Menu items and soft buttons are built with this screen as handler, so
 * their command ids land in onKeyCommand.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class HistoryScreen extends BaseScreen
        implements ActionListener {
    private BrowserMenu browser;
    /**
     * Id unique to this screen's delete-all alert; case 98 compares the alert's result code with
     * it to know that the OK came from that dialog.
     */
    private static final int deleteAllDialogId = ScrollableListPanel.nextId();
    /**
     * Title/address String[2] entries, newest first; static so addHistory can update it with no
     * screen open, and the same Vector is handed to the list view.
     */
    private static Vector history;
    /**
     * Set when this screen removes entries; onFocusChanged saves and clears it, so edits are
     * written once when the screen loses focus.
     */
    private boolean dirty;
    private PagedListView list;
    /**
     * Passed as the first byte to ByteUtil.record when an address is opened from the list.
     */
    private int mode;
    /**
     * 1 makes selection open the address in the browser and 2 hands the entry to listener instead;
     * it also decides which left soft button appears.
     */
    private byte type;
    private BookmarkTree listener;
    /**
     * Title/address/count String[3] entries, highest count first, at most 20.
     */
    private static Vector visits;
    /**
     * Set after the first addVisit of the run has scaled every stored count by 80/100, so this
     * decay happens only once per load.
     */
    private static boolean visitsLoaded;

    public HistoryScreen(BrowserMenu mainMenu, int mode, byte listType,
                         BookmarkTree listener) {
        super(mainMenu.display);
        this.dirty = false;
        this.list = null;
        this.mode = 1;
        this.mode = mode;
        type = listType;
        this.browser = mainMenu;
        this.listener = listener;
        // History must be loaded before the list view is built on the same Vector.
        ensureLoaded();
        list = new PagedListView(history, this, LanguageSettings.translate("qtj_history_no_history"));
    }

    public static Vector getHistory() {
        ensureLoaded();
        return history;
    }

    public final void onFocusChanged(boolean hasFocus) {
        if (!hasFocus && dirty) {
            saveHistory();
            dirty = false;
        }
    }

    public final void open() {
        canvas.showPanel(this, true);
        // The list fills the screen between the top margin and the bottom soft-button margin.
        Rect area = new Rect(0, Layout.topMargin, ScreenArea.width, ScreenArea.height
                - Layout.bottomMargin - Layout.topMargin);
        list.setBounds(area);
    }

    private static void ensureLoaded() {
        if (history == null)
            history = SettingsStore.getInstance().loadList((byte) 1);
    }

    protected final void onClose() {
        // The menu is rebuilt on each call; with empty history it gets no items and is not laid
        // out.
        menuPanel = new MenuPanel(canvas);
        if (history.size() > 0) {
            menuPanel.addItem(new MenuItem(LanguageSettings.translate("qtj_browser_enter_into"),
                    43, this, 0));
            menuPanel.addItem(new MenuItem(LanguageSettings.translate("qtj_history_add_bookmark"),
                    56, this, 0));
            menuPanel.addItem(new MenuItem(LanguageSettings.translate("qtj_mi_del"), 55, this, 0));
            menuPanel.addItem(new MenuItem(LanguageSettings.translate("qtj_mi_del_all"), 44, this, 0));
            menuPanel.addItem(new MenuItem(LanguageSettings.translate("qtj_game_back"), 45, this, 0));
            menuPanel.layout();
        }
    }

    protected final void update() {
        leftButton = null;
        rightButton = null;
        if (alertPanel != null) {
            int kind;
            // Alert kinds 1 and 3 show only OK; every other kind also gets Cancel (command 99).
            if ((kind = alertPanel.getKind()) != 1 && kind != 3) {
                rightButton = new MenuItem(LanguageSettings.translate("qtj_game_cancel"), 99, this, 0);
            } else {
                rightButton = null;
            }
            leftButton = new MenuItem(LanguageSettings.translate("qtj_game_ok"), 98, this, 0);
        } else if (menuPanel != null) {
            leftButton = new MenuItem(LanguageSettings.translate("qtj_mi_choose"), 89, this, 0);
            rightButton = new MenuItem(LanguageSettings.translate("qtj_game_cancel"), 88, this, 0);
        } else {
            // The left button appears only when there is an entry to act on, and only for list
            // types 1 and 2.
            if (history.size() > 0) {
                if (type == 1)
                    leftButton = new MenuItem(LanguageSettings.translate("qtj_mi_menu"), 87, this, 0);
                else if (type == 2)
                    leftButton = new MenuItem(LanguageSettings.translate("qtj_game_ok"), 142, this, 0);
            }
            rightButton = new MenuItem(LanguageSettings.translate("qtj_game_back"), 45, this, 0);
        }
    }

    protected final void renderContent(Graphics g) {
        g.setColor(UiTheme.palette[0]);
        g.fillRect(0, 0, ScreenArea.width, ScreenArea.height);
        Layout.drawTitleBar(LanguageSettings.translate("qtj_history_title"), 0, 0, ScreenArea.width,
                Layout.titleHeight, g);
        list.paint(g);
    }

    public final void onKeyCommand(int id, int itemID) {
        super.onKeyCommand(id, itemID);
        switch (id) {
            case 98:
                // The result code is read before alertPanel is cleared. Delete-all only sets
                // dirty; the write waits for focus loss.
                int resultCode = alertPanel.getResultCode();
                alertPanel = null;
                canvas.repaintAll();
                if (resultCode == deleteAllDialogId) {
                    history.removeAllElements();
                    dirty = true;
                }
                break;

            case 99:
                alertPanel = null;
                canvas.repaintAll();
                break;

            case 45:
                canvas.updateScreenStack();
                break;

            case 114:
            case 43:
                if (type == 1) {
                    String url;
                    // An empty address opens nothing, and the screen stays.
                    if ((url = getEntryText(list.getSelectedRow(), true)) != null
                            && url.length() > 0) {
                        // The screen is popped before the browser opens the address; the visit is
                        // recorded only when openUrl returns true.
                        canvas.updateScreenStack();
                        if (browser.openUrl(url, false))
                            ByteUtil.record((byte) mode, (byte) 3, url);
                    }
                } else if (type == 2) {
                    // Picker mode passes the title, then the address, and closes the screen even
                    // when no listener is set.
                    if (listener != null)
                        listener.pick(getEntryText(list.getSelectedRow(), false),
                                getEntryText(list.getSelectedRow(), true));
                    canvas.updateScreenStack();
                }
                break;

            case 44:
                // The alert only asks; clearing happens in case 98 when its result code matches
                // deleteAllDialogId.
                alertPanel = new ScrollableListPanel(canvas, LanguageSettings.translate("qtj_history_del_alert"),
                        2, deleteAllDialogId, true);
                break;

            case 56:
                if (history.size() > 0) {
                    String entry[];
                    // Only well-formed pairs become bookmarks, title first.
                    if ((entry = (String[]) history.elementAt(list.getSelectedRow())) != null
                            && entry.length == 2)
                        browser.saveBookmark(entry[0], entry[1]);
                }
                break;

            case 55:
                if (history.size() > 0) {
                    list.removeSelected();
                    dirty = true;
                    canvas.repaintAll();
                }
                break;

            case 142:
                if (listener != null)
                    listener.pick(getEntryText(list.getSelectedRow(), false), getEntryText(list.getSelectedRow(), true));
                canvas.updateScreenStack();
                break;
        }
    }

    protected final void onPointerEvent(InputEvent e) {
        list.handleInput(e);
    }

    protected final void onKeyEvent(InputEvent e) {
        // Only events of type 257 are handled. The select key fires the right soft button with
        // item id -1, the clear key acts as delete (55), and other keys go to the list.
        if (e.getType() == 257)
            if (canvas.matchSelectKey(e.x)) {
                if (rightButton != null)
                    rightButton.handler.onKeyCommand(rightButton.command, -1);
            } else if (canvas.matchClearKey(e.x))
                onKeyCommand(55, -1);
            else
                list.handleKey(e);
    }

    /**
     * address true selects the address, false the title; returns "" when the entry is missing or
     * malformed.
     */
    private static String getEntryText(int index, boolean address) {
        // Empty history yields an empty string before any index is read.
        if (history == null || history.size() == 0)
            return "";
        String text = "";
        String entry[];
        if ((entry = (String[]) history.elementAt(index)) != null
                && entry.length == 2)
            text = entry[address ? 1 : 0];
        return text;
    }

    private static void saveHistory() {
        SettingsStore.getInstance().saveList(history, (byte) 1);
    }

    /**
     * Refreshes an entry with the same address or, failing that, the same title by moving the new
     * pair to the front. Otherwise it trims and inserts at the front. It saves at once. A null or
     * empty address is ignored, and a null title becomes the translated no-title text.
     */
    public static void addHistory(String title, String address) {
        if (history == null)
            ensureLoaded();
        if (address == null || address.length() == 0)
            return;
        if (title == null)
            title = LanguageSettings.translate("qtj_ibg_notitle");
        String entry[] = new String[2];
        entry[0] = title;
        entry[1] = address;
        int size = history.size();
        int index;
        // An address match wins over a title match. The old entry is replaced, not updated, and no
        // trim is needed because the size does not change.
        if ((index = findIndex(entry[1], 1)) != -1) {
            history.removeElementAt(index);
            history.insertElementAt(entry, 0);
            saveHistory();
            return;
        }
        if ((index = findIndex(entry[0], 0)) != -1) {
            history.removeElementAt(index);
            history.insertElementAt(entry, 0);
            saveHistory();
            return;
        }
        // Trims to 49 before inserting so the list ends at 50: with 50 entries index 49 is
        // dropped, and with 52 indexes 51 down to 49 go.
        if (size >= 50) {
            for (int i = size - 1; i >= 49; i--)
                history.removeElementAt(i);
        }
        history.insertElementAt(entry, 0);
        saveHistory();
    }

    private static int findIndex(String value, int field)
    {
        // Linear scan where field 0 compares titles and any other value compares addresses; each
        // entry must be a non-null String[2].
        for (int i = 0; i < history.size(); ++i) {
            String data;
            if (field == 0)
                data = ((String[]) history.elementAt(i))[0]; //资源名称
            else
                data = ((String[]) history.elementAt(i))[1]; //地址
            if (data.equals(value))
                return i;
        }
        return -1;
    }

    /**
     * Empties and saves at once, unlike the screen's delete-all, which waits for focus loss.
     */
    public static void clearHistory() {
        if (history == null)
            ensureLoaded();
        history.removeAllElements();
        saveHistory();
    }

    /**
     * Scores pages by visits: a new title starts at 100 and a revisit adds 100 to its stored
     * count. Stored counts are first scaled by 80/100 once per run, so 250 becomes 200 and a
     * revisit then gives 300. The entry is reinserted at its sorted place and all visits are
     * saved.
     */
    public static void addVisit(String title, String address) {
        // Called for its side effect: it leaves visits non-null even when it returns null.
        getVisits();
        if (title == null)
            title = LanguageSettings.translate("qtj_ibg_notitle");
        // Titles equal to this fixed string are not recorded.
        if (title.equals("\u9519\u8BEF\u63D0\u793A"))
            return;

        if (!visitsLoaded) {
            for (int i = 0; i < visits.size(); i++) {
                String visit[] = (String[]) visits.elementAt(i);
                visit[2] = Integer.parseInt(visit[2]) * 80 / 100 + "";
            }
            visitsLoaded = true;
        }
        int index = findVisitIndex(title);
        int count = 100;
        if (index != -1) {
            String visit[] = (String[]) visits.elementAt(index);
            count = 100 + Integer.parseInt(visit[2]);
            visits.removeElementAt(index);
        } else if (visits.size() >= 20)
            visits.removeElementAt(visits.size() - 1);
        String entry[] = new String[3];
        entry[0] = title;
        entry[1] = address;
        entry[2] = count + "";
        int position = findSortedIndex(count);
        visits.insertElementAt(entry, position);
        saveVisits(visits);
    }

    /**
     * Binary search over counts in descending order; it returns the index of an equal count, or
     * the place that keeps the order. For counts 300, 200, 100 and count 150: mid 1 (200 > 150)
     * sets low to 2, mid 2 (100 < 150) sets high to 1, and the result is 2.
     */
    private static int findSortedIndex(int count) {
        int low = 0;
        for (int high = visits.size() - 1; low <= high; ) {
            // + binds tighter than >>, so this is (low + high) / 2.
            int index = low + high >> 1;
            String entry[] = (String[]) visits.elementAt(index);
            if (Integer.parseInt(entry[2]) > count)
                low = index + 1;
            else if (Integer.parseInt(entry[2]) < count)
                high = index - 1;
            else
                return index;
        }

        return low;
    }

    /**
     * Matches titles exactly; addresses are not compared.
     */
    private static int findVisitIndex(String title) {
        int count = visits.size();
        for (int i = 0; i < count; i++) {
            String entry[] = (String[]) visits.elementAt(i);
            if (title.equals(entry[0]))
                return i;
        }

        return -1;
    }

    /**
     * Reads a count, then that many title, address and count UTF strings. A read error ends the
     * loop quietly and keeps the entries read so far. With no stored bytes it returns null but
     * leaves an empty Vector, which later calls return.
     */
    public static Vector getVisits() {
        if (visits == null) {
            visits = new Vector();
            byte data[];
            if ((data = SettingsStore.getInstance().getBytes(65557)) == null)
                return null;
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            try {
                int count = dis.readInt();
                for (int i = 0; i < count; i++) {
                    String entry[] = new String[3];
                    entry[0] = dis.readUTF();
                    entry[1] = dis.readUTF();
                    entry[2] = dis.readUTF();
                    visits.insertElementAt(entry, i);
                }

            } catch (Exception exception) {
            } finally {
                try {
                    dis.close();
                    bais.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return visits;
    }

    /**
     * Writes the same layout that getVisits reads. The bytes are stored after the streams close,
     * so after a write error whatever was written so far is stored.
     */
    private static void saveVisits(Vector visits) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeInt(visits.size());
            for (int i = 0; i < visits.size(); i++) {
                String entry[] = (String[]) visits.elementAt(i);
                dos.writeUTF(entry[0]);
                dos.writeUTF(entry[1]);
                dos.writeUTF(entry[2]);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                dos.close();
                baos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        SettingsStore.getInstance().putBytes(65557, baos.toByteArray());
    }

    static {
        // Both stores start unloaded; ensureLoaded and getVisits fill them on first use.
        history = null;
        visits = null;
        visitsLoaded = false;
    }
}
