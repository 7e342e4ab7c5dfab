/*
 * Keeps the bookmark tree and the form-fill list in two static vectors that every instance shares.
 * loadAll reads each vector from the settings store once, and saveBookmarks or saveEntries rewrite
 * a whole record after each change. An instance shows one list, chosen by type, in a PagedListView
 * once open() has created it. Soft-key and menu codes come back into onKeyCommand, which opens,
 * folds, edits, moves and deletes the selected item; the name TextBox reports back through
 * commandAction. Tree shape is kept only by parentId links plus vector order, and isHidden,
 * isChildOf and findGroupEnd walk those links through findById.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

/**
 * Bookmark manager (type 0) and form-fill list (type 1).
 * Bookmarks are one flat Vector of Bookmark in tree order: a folder (type 2) is followed by its
 * descendants, an entry (type 1) keeps its address in note. Form-fill entries are String[3]
 * {name, first value, second value}. Both lists are stored under their own record keys.
 */
public final class BookmarkTree extends BaseScreen implements CommandListener {
    /**
     * Each record is an int count followed by that many items, in the field order loadAll reads
     * and the save methods write.
     */
    private static final int BOOKMARK_KEY = 65552;
    private static final int FORMFILL_KEY = 65553;
    /**
     * Result code of the delete-all confirmation.
     */
    private static final int deleteAllDialogId = ScrollableListPanel.nextId();

    /**
     * Each element is a String[3] {name, first value, second value}; addEntry keeps names unique
     * and puts the newest entry at index 0.
     */
    public static Vector formFillEntries;
    /**
     * Null until the first loadAll; it is never set back to null, so later loadAll calls do not
     * read the store again.
     */
    private static Vector bookmarks;

    private BrowserMenu browser;
    /**
     * 0 shows bookmarks and 1 the form-fill list; selected(), renderContent and delete choose
     * their vector by this value.
     */
    private byte type;
    /**
     * Null until open(); insert and addBookmark take null to mean the list is not on screen.
     */
    private PagedListView list;
    private TextBox nameBox;
    /**
     * The bookmark being renamed through nameBox; null when nameBox names a new folder.
     */
    private Bookmark renamed;
    private final Command okCommand;
    private final Command backCommand;

    public BookmarkTree(BrowserMenu menu, byte type) {
        super(menu.display);
        this.browser = menu;
        this.type = type;
        // Loading here ensures the static vectors exist before open, addEntry or insert touches
        // them.
        loadAll();
        this.okCommand = new Command(LanguageSettings.translate("qtj_game_ok"), Command.SCREEN, 1);
        this.backCommand = new Command(LanguageSettings.translate("qtj_game_back"), Command.BACK, 1);
    }

    public static void loadAll() {
        if (bookmarks == null) {
            bookmarks = new Vector();
            try {
                DataInputStream in = open(BOOKMARK_KEY);
                // A missing record reads as zero items; a truncated one throws, and the catch
                // keeps the bookmarks already added.
                for (int count = in == null ? 0 : in.readInt(); count > 0; count--) {
                    Bookmark bm = new Bookmark();
                    bm.id = in.readInt();
                    bm.title = in.readUTF();
                    bm.note = in.readUTF();
                    bm.parentId = in.readInt();
                    bm.type = in.readByte();
                    bookmarks.addElement(bm);
                }
            } catch (Exception e) {
            }
        }
        if (formFillEntries == null) {
            formFillEntries = new Vector();
            try {
                DataInputStream in = open(FORMFILL_KEY);
                // The three readUTF calls run left to right, so the fields are read as name, first
                // value, second value.
                for (int count = in == null ? 0 : in.readInt(); count > 0; count--)
                    formFillEntries.addElement(new String[] {in.readUTF(), in.readUTF(), in.readUTF()});
            } catch (Exception e) {
            }
        }
    }

    private static DataInputStream open(int key) {
        byte[] data = SettingsStore.getInstance().getBytes(key);
        return data == null ? null : ByteUtil.toDataInput(data);
    }

    private static void saveBookmarks() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            // The write order must match loadAll exactly; null title or note is written as ""
            // because writeUTF cannot write null.
            out.writeInt(bookmarks.size());
            for (int i = 0; i < bookmarks.size(); i++) {
                Bookmark bm = (Bookmark) bookmarks.elementAt(i);
                out.writeInt(bm.id);
                out.writeUTF(bm.title == null ? "" : bm.title);
                out.writeUTF(bm.note == null ? "" : bm.note);
                out.writeInt(bm.parentId);
                out.writeByte(bm.type);
            }
            out.close();
        } catch (Exception e) {
        }
        SettingsStore.getInstance().putBytes(BOOKMARK_KEY, bytes.toByteArray());
    }

    private static void saveEntries() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeInt(formFillEntries.size());
            for (int i = 0; i < formFillEntries.size(); i++) {
                String[] entry = (String[]) formFillEntries.elementAt(i);
                for (int j = 0; j < 3; j++)
                    out.writeUTF(entry[j] == null ? "" : entry[j]);
            }
            out.close();
        } catch (Exception e) {
        }
        SettingsStore.getInstance().putBytes(FORMFILL_KEY, bytes.toByteArray());
    }

    /**
     * The bookmarked addresses, for the address suggestions.
     */
    public static Vector getBookmarkEntries() {
        loadAll();
        Vector result = new Vector();
        for (int i = 0; i < bookmarks.size(); i++) {
            Bookmark bm = (Bookmark) bookmarks.elementAt(i);
            // Only entries (type 1) carry an address in note; folders (type 2) are left out of the
            // suggestions.
            if (bm.type == 1)
                result.addElement(new BookmarkEntry(bm.note));
        }
        return result;
    }

    /**
     * Index of the form-fill entry holding these two values, or -1.
     */
    public static int findFormFillEntry(String first, String second) {
        loadAll();
        for (int i = 0; i < formFillEntries.size(); i++) {
            String[] entry = (String[]) formFillEntries.elementAt(i);
            // The name is not compared; the first match in list order wins, which is the newest,
            // since addEntry inserts at index 0.
            if (entry[1].equals(first) && entry[2].equals(second))
                return i;
        }
        return -1;
    }

    /**
     * The bookmark list as a deflated JCE "BookMarkList", for the bookmark upload.
     */
    public static byte[] export() {
        loadAll();
        BookMarkList list = new BookMarkList();
        // The export gets the live vector, not a copy.
        list.bookmarks = bookmarks;
        JceInputStream out = new JceInputStream();
        try {
            list.writeTo(out);
        } catch (Exception e) {
        }
        return MenuPanel.compress(out.toByteArray());
    }

    private static Bookmark findById(int id) {
        for (int i = 0; i < bookmarks.size(); i++) {
            Bookmark bm = (Bookmark) bookmarks.elementAt(i);
            if (bm.id == id)
                return bm;
        }
        return null;
    }

    /**
     * True when a folder above the bookmark is folded.
     */
    public static boolean isHidden(Bookmark bm) {
        Bookmark parent = bm;
        // Climbs parentId links, starting with the bookmark's parent and not the bookmark itself;
        // it stops at parentId <= 0 or an id findById cannot find. Example: folded folder 1,
        // folder 2 under it, and C under folder 2: isHidden(C) checks folder 2, then folder 1, and
        // returns true.
        while (parent.parentId > 0 && (parent = findById(parent.parentId)) != null) {
            if (parent.folded)
                return true;
        }
        return false;
    }

    /**
     * True when the bookmark lies anywhere below the folder with this id (0 is the root).
     */
    public static boolean isChildOf(int id, Bookmark bm) {
        Bookmark parent = bm;
        // A bookmark that names itself as its parent ends the walk. Example: C has parentId 2 and
        // folder 2 has parentId 1; isChildOf(1, C) moves from C to folder 2, whose parentId
        // matches. isChildOf(0, x) is true for any chain that reaches parentId 0.
        while (parent != null && parent.parentId != parent.id) {
            if (parent.parentId == id)
                return true;
            // A chain that reaches the root without matching the id means the bookmark is outside
            // that folder.
            if (parent.parentId <= 0)
                return false;
            parent = findById(parent.parentId);
        }
        return false;
    }

    /**
     * Index of the last item of the group under the folder with this id (the whole list for the
     * root); the flag does not change the result.
     */
    public static int findGroupEnd(int id, boolean flag) {
        int i = 0;
        if (id > 0) {
            // Descendants directly follow their folder, so the scan starts just after it. An
            // unknown id makes indexOf return -1, so the scan starts at 0.
            i = bookmarks.indexOf(findById(id)) + 1;
        }
        // Example: [folder 1, a (parent 1), b (parent 1), c (parent 0)] with id 1 scans a and b,
        // stops at c with i = 3, and returns 2.
        while (i < bookmarks.size() && isChildOf(id, (Bookmark) bookmarks.elementAt(i)))
            i++;
        return i - 1;
    }

    public static void clearBookmarks() {
        loadAll();
        bookmarks.removeAllElements();
        saveBookmarks();
    }

    public static void clearFormData() {
        loadAll();
        formFillEntries.removeAllElements();
        saveEntries();
    }

    public final void open() {
        if (type == 0)
            list = new PagedListView(bookmarks, this, LanguageSettings.translate("qtj_browser_bookmark"), true, false);
        else
            list = new PagedListView(formFillEntries, this, LanguageSettings.translate("qtj_formfill"));
        // The list area lies between the title bar that renderContent draws and the soft-key bar.
        canvas.showPanel(this, true);
        Rect area = canvas.getBounds();
        list.setBounds(new Rect(area.left, area.top + Layout.titleHeight, area.width,
                area.height - Layout.titleHeight - Layout.barHeight));
    }

    /**
     * Adds an address; inside the selected folder, or beside the selected bookmark, when the
     * list is open, else at the top.
     */
    public final void addBookmark(String title, String url) {
        Bookmark bm = new Bookmark();
        // A missing title falls back to the address, so the row is never blank.
        bm.title = title == null || title.length() == 0 ? url : title;
        bm.note = url;
        bm.type = 1;
        insert(bm);
        (list != null ? this : canvas.getPanel()).showMessage(LanguageSettings.translate("qtj_bookmark_add_success"), false);
    }

    /**
     * Adds a form-fill entry, replacing one with the same name.
     */
    public final void addEntry(String name, String first, String second) {
        // Counts down so that removeElementAt does not skip the element that shifts into index i;
        // this removes every entry with that name.
        for (int i = formFillEntries.size() - 1; i >= 0; i--) {
            if (((String[]) formFillEntries.elementAt(i))[0].equals(name))
                formFillEntries.removeElementAt(i);
        }
        formFillEntries.insertElementAt(new String[] {name, first, second}, 0);
        saveEntries();
        canvas.getPanel().showMessage(LanguageSettings.translate("qtj_formfill_save_success"), false);
    }

    /**
     * The history picker's choice: added as a bookmark.
     */
    public final void pick(String title, String url) {
        if (url != null && url.length() > 0)
            addBookmark(title, url);
    }

    private void insert(Bookmark bm) {
        // The new id is one above the largest, so ids 1, 4 and 2 give 5, and an empty list gives
        // 1.
        int max = 0;
        for (int i = 0; i < bookmarks.size(); i++)
            max = Math.max(max, ((Bookmark) bookmarks.elementAt(i)).id);
        bm.id = max + 1;
        int at = 0;
        // With no list on screen, or an empty vector, the bookmark goes to index 0 and keeps its
        // parentId as constructed.
        if (list != null && bookmarks.size() > 0) {
            Bookmark selected = (Bookmark) bookmarks.elementAt(list.getSelectedRow());
            // A selected folder receives the item as its first child and is unfolded so the item
            // is visible; a selected entry gets it as the next sibling under the same parent,
            // which keeps each group contiguous.
            if (selected.type == 2) {
                bm.parentId = selected.id;
                selected.folded = false;
                at = bookmarks.indexOf(selected) + 1;
            } else {
                bm.parentId = selected.parentId;
                at = bookmarks.indexOf(selected) + 1;
            }
        }
        bookmarks.insertElementAt(bm, at);
        saveBookmarks();
        // The vector index is converted with indexToRow before it is selected.
        if (list != null)
            list.select(list.indexToRow(at));
    }

    private Object selected() {
        Vector items = type == 0 ? bookmarks : formFillEntries;
        // An empty list gives null, which onClose uses to disable the item commands.
        return items.size() == 0 ? null : items.elementAt(list.getSelectedRow());
    }

    protected final void onClose() {
        menuPanel = new MenuPanel(canvas);
        boolean empty = selected() == null;
        // State 2 goes to the items that act on the selection when there is none; add, new folder
        // and back always get 0.
        int state = empty ? 2 : 0;
        if (type == 0) {
            menuPanel.addItem(new MenuItem(LanguageSettings.translate("qtj_mi_open"), 43, this, state));
            menuPanel.addItem(new MenuItem(LanguageSettings.translate("qtj_history_add_bookmark"), 56, this, 0));
            menuPanel.addItem(new MenuItem(LanguageSettings.translate("qtj_bookmark_new_folder"), 46, this, 0));
            menuPanel.addItem(new MenuItem(LanguageSettings.translate("qtj_mi_edit"), 47, this, state));
            menuPanel.addItem(new MenuItem(LanguageSettings.translate("qtj_bookmark_move_up"), 48, this, state));
            menuPanel.addItem(new MenuItem(LanguageSettings.translate("qtj_bookmark_move_down"), 49, this, state));
            menuPanel.addItem(new MenuItem(LanguageSettings.translate("qtj_bookmark_move_top"), 50, this, state));
            menuPanel.addItem(new MenuItem(LanguageSettings.translate("qtj_bookmark_move_bottom"), 51, this, state));
        } else {
            menuPanel.addItem(new MenuItem(LanguageSettings.translate("qtj_formfill_select"), 43, this, state));
        }
        menuPanel.addItem(new MenuItem(LanguageSettings.translate("qtj_mi_del"), 55, this, state));
        menuPanel.addItem(new MenuItem(LanguageSettings.translate("qtj_mi_del_all"), 44, this, state));
        menuPanel.addItem(new MenuItem(LanguageSettings.translate("qtj_game_back"), 45, this, 0));
        menuPanel.layout();
    }

    protected final void update() {
        // The soft keys follow the topmost overlay: the alert (98/99), then the menu (89/88), else
        // menu and back.
        if (alertPanel != null) {
            leftButton = new MenuItem(LanguageSettings.translate("qtj_game_ok"), 98, this, 0);
            rightButton = new MenuItem(LanguageSettings.translate("qtj_game_cancel"), 99, this, 0);
        } else if (menuPanel != null) {
            leftButton = new MenuItem(LanguageSettings.translate("qtj_mi_choose"), 89, this, 0);
            rightButton = new MenuItem(LanguageSettings.translate("qtj_game_cancel"), 88, this, 0);
        } else {
            leftButton = new MenuItem(LanguageSettings.translate("qtj_mi_menu"), 87, this, 0);
            rightButton = new MenuItem(LanguageSettings.translate("qtj_game_back"), 45, this, 0);
        }
    }

    protected final void renderContent(Graphics g) {
        Rect area = canvas.getBounds();
        g.setColor(UiTheme.palette[0]);
        g.fillRect(0, 0, area.width, area.height);
        Layout.drawTitleBar(LanguageSettings.translate(type == 0 ? "qtj_browser_bookmark" : "qtj_formfill"),
                0, 0, area.width, Layout.titleHeight, g);
        list.paint(g);
    }

    public final void onKeyCommand(int id, int arg) {
        // The base class handles the code first; the switch acts only on the codes this screen
        // owns.
        super.onKeyCommand(id, arg);
        // Read once, before the switch, so every case acts on the selection at the moment the
        // command arrived.
        Object item = selected();
        switch (id) {
            case 98:
                int resultCode = alertPanel.getResultCode();
                alertPanel = null;
                // Only the delete-all confirmation clears a list; any other alert answered with OK
                // is just closed.
                if (resultCode == deleteAllDialogId) {
                    if (type == 0)
                        clearBookmarks();
                    else
                        clearFormData();
                    // The rows are gone, so the selection goes back to the start.
                    list.selectFirst();
                }
                canvas.repaintAll();
                break;
            case 99:
                alertPanel = null;
                canvas.repaintAll();
                break;
            case 45:
                canvas.updateScreenStack();
                break;
            // 114 and 43 both open the item. A folder toggles its fold, and clampScroll keeps the
            // scroll in range when rows appear or vanish. A form-fill entry leaves the screen and
            // fills the page form with its two values.
            case 114:
            case 43:
                if (item instanceof Bookmark) {
                    Bookmark bm = (Bookmark) item;
                    if (bm.type == 2) {
                        bm.folded = !bm.folded;
                        list.clampScroll();
                        canvas.repaintAll();
                    } else {
                        canvas.updateScreenStack();
                        browser.openUrl(bm.note, false);
                    }
                } else if (item != null) {
                    String[] entry = (String[]) item;
                    canvas.updateScreenStack();
                    browser.fillForm(entry[1], entry[2]);
                }
                break;
            case 56:
                // The history picker's choice comes back through pick.
                new HistoryScreen(browser, 1, (byte) 2, this).open();
                break;
            case 46:
            case 47:
                // Edit is offered only in the bookmark menu (type 0), so item is a Bookmark here.
                renamed = id == 47 ? (Bookmark) item : null;
                nameBox = new TextBox(LanguageSettings.translate(id == 47 ? "qtj_mi_edit" : "qtj_bookmark_new_folder"),
                        renamed == null ? "" : renamed.title, 128, 0);
                nameBox.addCommand(okCommand);
                nameBox.addCommand(backCommand);
                nameBox.setCommandListener(this);
                canvas.showScreen(nameBox, true);
                break;
            case 48:
            case 49:
            case 50:
            case 51:
                if (id == 48)
                    list.moveItemUp();
                else if (id == 49)
                    list.moveItemDown();
                else if (id == 50)
                    list.moveItemToTop();
                else
                    list.moveItemToBottom();
                // Moves change the vector order, so the whole tree is saved again.
                saveBookmarks();
                canvas.repaintAll();
                break;
            case 55:
                if (item != null) {
                    // Removes the selected row from the vector this screen shows, which is then
                    // saved under its own key.
                    list.removeSelected();
                    if (type == 0)
                        saveBookmarks();
                    else
                        saveEntries();
                    canvas.repaintAll();
                }
                break;
            case 44:
                // The answer comes back as code 98 or 99, and 98 carries deleteAllDialogId as its
                // result code.
                alertPanel = new ScrollableListPanel(canvas, LanguageSettings.translate("qtj_history_del_alert"),
                        2, deleteAllDialogId, true);
                break;
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Any command closes the text box. Back, or a name that is empty after trimming, changes
        // nothing.
        canvas.updateScreenStack();
        String name = nameBox.getString().trim();
        if (command == okCommand && name.length() > 0) {
            if (renamed != null) {
                // Renaming keeps the id, parent and position.
                renamed.title = name;
                saveBookmarks();
            } else {
                Bookmark folder = new Bookmark();
                folder.title = name;
                // Folders hold no address; type 2 keeps them out of getBookmarkEntries and makes
                // insert put new items inside them.
                folder.note = "";
                folder.type = 2;
                insert(folder);
            }
        }
        nameBox = null;
        canvas.repaintAll();
    }

    protected final void onPointerEvent(InputEvent e) {
        list.handleInput(e);
    }

    protected final void onKeyEvent(InputEvent e) {
        // Only events of type 257 are handled. The clear key deletes the selection through the
        // same path as menu code 55.
        if (e.getType() == 257) {
            if (canvas.matchClearKey(e.x))
                onKeyCommand(55, -1);
            else
                list.handleKey(e);
        }
    }
}
