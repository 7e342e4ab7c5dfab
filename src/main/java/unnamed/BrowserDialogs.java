/*
 * Runs the address-entry screen: a text field, a live suggestion list and a list of recently
 * submitted addresses. Every tick rebuilds the suggestions from the current text, drawing on page
 * history, bookmarks, recent visits and the typed-address list. The mode field decides where keys
 * go: 0 edits the field, 1 moves through suggestions, 2 moves through typed history. Submitting
 * normalises the text, then either opens it as a URL and pushes it onto the shared typed-address
 * list, or hands it to the search engine. That list is static, holds at most ten entries, newest
 * first, and is stored in SettingsStore under keys 131073 to 131075.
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
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

public final class BrowserDialogs extends BaseScreen implements ActionListener, CommandListener {
  private static int LINE_HEIGHT;
  /**
   * Row pitch is the font height plus 4 pixels of padding. Both values are computed again in
   * activate, so a font change takes effect the next time the screen is shown.
   */
  private static int ROW_HEIGHT = (LINE_HEIGHT = UiTheme.getFont().getHeight()) + 4;
  /**
   * Width of the box holding the abc/ABC/123 input-mode label drawn beside the field.
   */
  private static int BTN_W = UiTheme.getFont().stringWidth("ABC") + 2;
  /**
   * Typed addresses, newest first, at most ten after any submit. The list is static, so every
   * instance of this screen shares it, and it is filled from storage only once.
   */
  private static Vector history;
  private BrowserMenu owner;
  private final SettingsStore settings;
  private Rect inputArea;
  private final ActionTarget inputField;
  /**
   * 0 means the field has focus, 1 means a suggestion row is selected, 2 means a typed-history row
   * is selected.
   */
  private int mode;
  /**
   * Element 0 is always the search entry, built as the translated search label, a colon and the
   * raw text. Code that runs a search strips that prefix back off.
   */
  private Vector suggestions;
  /**
   * Time of the last key the field handled. tick uses it to drop slow-idle mode 2 seconds after
   * typing stops.
   */
  private long lastKeyTime;
  private boolean keyHeld;
  /**
   * -1 while the field has focus. Otherwise it indexes suggestions in mode 1 or history in mode 2.
   */
  private int selectedIndex;
  private String[] suggestionLines;
  private String[] historyLines;
  private TextBox urlBox;
  private final Command okCommand;
  private final Command backCommand;

  BrowserDialogs(BrowserMenu owner) {
    super(owner.display);
    this.settings = SettingsStore.getInstance();
    this.mode = 0;
    this.selectedIndex = -1;
    // Only a placeholder; openTextBox builds a fresh box holding the current text each time.
    this.urlBox = new TextBox(LanguageSettings.translate("input_url_pls"), "", 512, 0);
    this.okCommand = new Command(LanguageSettings.translate("qtj_game_ok"), Command.SCREEN, 1);
    this.backCommand = new Command(LanguageSettings.translate("qtj_game_back"), Command.BACK, 1);
    this.owner = owner;
    this.inputField = new ActionTarget("", 512, 1);
    this.inputField.setRawKeyMode(BrowserConfig.nativeTextInput);
    this.layout();
    this.inputField.setFocused(true);
    this.inputField.setText("");
    this.selectedIndex = -1;
    this.suggestions = new Vector();
    // History is read from storage only when the shared list does not exist yet, so a second
    // instance keeps the entries already in memory.
    if (history == null) {
      history = new Vector();
      this.loadHistory();
    }

  }

  /**
   * Rebuilds the suggestion list and its truncated display lines on every tick. Changes to history
   * or bookmarks therefore show up without any explicit refresh.
   */
  public final void tick() {
    this.repaint();
    if (this.inputField != null) {
      // Once 2 seconds pass after a key the field handled, slow-idle mode is cleared.
      if (this.inputField.isFocused() && System.currentTimeMillis() - this.lastKeyTime > 2000L && this.keyHeld) {
        this.keyHeld = false;
        this.lastKeyTime = System.currentTimeMillis();
        this.canvas.clearSlowIdle();
      }

      String text;
      if ((text = this.inputField.getText()) == null) {
        return;
      }

      Vector entries;
      (entries = new Vector()).addElement((new StringBuffer()).append(LanguageSettings.translate("qtj_mi_search")).append(":").append(text).toString());
      String typedUrl = text.toLowerCase();
      if ("http://".startsWith(typedUrl)) {
        entries.addElement("http://");
      }

      if (!typedUrl.startsWith("http://") && !"http://".startsWith(typedUrl) && !"hotpre://".startsWith(typedUrl) && !"dttp://".startsWith(typedUrl) && !"https://".startsWith(typedUrl) && !typedUrl.startsWith("https://")) {
        typedUrl = (new StringBuffer()).append("http://").append(typedUrl).toString();
      }

      if (typedUrl.endsWith(".")) {
        entries.addElement((new StringBuffer()).append(typedUrl).append("com").toString());
        entries.addElement((new StringBuffer()).append(typedUrl).append("net").toString());
        entries.addElement((new StringBuffer()).append(typedUrl).append("org").toString());
      }

      if (typedUrl.equals("http://w")) {
        entries.addElement("http://wap.");
        entries.addElement("http://www.");
      }

      String typedHost = "";
      if (typedUrl.startsWith("http://")) {
        typedHost = typedUrl.substring("http://".length());
      } else if (typedUrl.startsWith("https://")) {
        typedHost = typedUrl.substring("https://".length());
      } else if (!typedHost.startsWith("http")) {
        typedHost = typedUrl;
        typedUrl = (new StringBuffer()).append("http://").append(typedHost).toString();
      }

      Vector historyEntries = HistoryScreen.getHistory();
      Vector bookmarkEntries = BookmarkTree.getBookmarkEntries();
      Vector recentPages = HistoryScreen.getVisits();
      // The numbers tell addSuggestions how each source stores its URL: 2 and 1 are String arrays,
      // 4 is BookmarkEntry, 3 is the plain strings of the typed list.
      if (historyEntries != null) {
        addSuggestions(historyEntries, entries, typedHost, typedUrl, 2);
      }

      if (bookmarkEntries != null) {
        addSuggestions(bookmarkEntries, entries, typedHost, typedUrl, 4);
      }

      if (recentPages != null) {
        addSuggestions(recentPages, entries, typedHost, typedUrl, 1);
      }

      if (history != null) {
        addSuggestions(history, entries, typedHost, typedUrl, 3);
      }

      this.suggestions = entries;
      // Number of rows that fit below the label row and the field, capped by the suggestion count.
      // With an area 200 high, a 20-pixel row and a 24-pixel field, (200 - 20 - 24 - 2) / 20 = 7
      // rows.
      int lineCount = Math.min((this.inputArea.height - ROW_HEIGHT - this.inputField.getBounds().height - 2) / ROW_HEIGHT, this.suggestions.size());
      this.suggestionLines = new String[lineCount];

      for(int line = 0; line < this.suggestionLines.length; ++line) {
        int maxWidth = this.inputField.getBounds().width - 6;
        // Row 0, the search entry, is truncated with the current character width. The other rows
        // use the simpler truncation overload.
        if (line == 0) {
          this.suggestionLines[line] = ByteUtil.truncateText((String)this.suggestions.elementAt(line), maxWidth, UiTheme.getFont(), BrowserConfig.getCurrentCharWidth());
        } else {
          this.suggestionLines[line] = ByteUtil.truncateText((String)this.suggestions.elementAt(line), UiTheme.getFont(), maxWidth);
        }
      }

    }
  }

  /**
   * Appends candidates from one source to target. Each candidate is a stored URL rebuilt as scheme
   * plus remainder, and it must pass one of three prefix or host tests against what the user
   * typed.
   */
  private static void addSuggestions(Vector source, Vector target, String typedHost, String typedUrl, int sourceType) {
    // Entries stop being added from this source once target holds more than six, so each call can
    // raise it to at most seven. Sources are scanned in call order, so history wins over
    // bookmarks, recent pages and typed addresses.
    for(int index = 0; index < source.size() && target.size() <= 6; ++index) {
      String entry = "";
      // Types 1 and 2 hold the URL at index 1 of a String array, type 3 is the URL itself, and
      // type 4 is a bookmark's url field.
      switch(sourceType) {
      case 1:
        entry = ((String[])source.elementAt(index))[1];
        break;
      case 2:
        entry = ((String[])source.elementAt(index))[1];
        break;
      case 3:
        entry = (String)source.elementAt(index);
        break;
      case 4:
        entry = ((BookmarkEntry)source.elementAt(index)).url;
      }

      String http = "http://";
      String https = "https://";
      String scheme = null;
      String rest;
      // strip every leading scheme, remembering the last one found
      for(rest = entry; rest.indexOf(http) >= 0; rest = rest.toLowerCase().substring(rest.indexOf(http) + http.length())) {
        scheme = http;
      }

      while(rest.indexOf(https) >= 0) {
        scheme = https;
        rest = rest.toLowerCase().substring(rest.indexOf(https) + https.length());
      }

      // With no scheme found, the entry is used unchanged, in its original case and with an empty
      // scheme.
      if (scheme == null) {
        rest = entry;
        scheme = "";
      }

      String host = rest;
      // The host is everything before the first slash. A slash at index 0 leaves the whole
      // remainder as host.
      if (rest.indexOf("/") > 0) {
        host = rest.toLowerCase().substring(0, rest.indexOf("/"));
      }

      // First test: the full candidate extends the typed URL, is not identical to it, and is not
      // already listed.
      if ((new StringBuffer()).append(scheme).append(rest).toString().toLowerCase().startsWith(typedUrl) && !typedUrl.equals((new StringBuffer()).append(scheme).append(rest).toString()) && target.indexOf((new StringBuffer()).append(scheme).append(rest).toString()) < 0) {
        target.addElement((new StringBuffer()).append(scheme).append(rest).toString());
      } else if (rest.toLowerCase().startsWith(typedHost) && !entry.equals(typedHost) && target.indexOf(typedHost) < 0 && target.indexOf(entry) < 0) {
        target.addElement((new StringBuffer()).append(scheme).append(rest).toString());
      } else if (!rest.equals(typedHost) && target.indexOf((new StringBuffer()).append(scheme).append(rest).toString()) < 0 && host.indexOf((new StringBuffer()).append(".").append(typedHost).toString()) >= 0) {
        target.addElement((new StringBuffer()).append(scheme).append(rest).toString());
      }
    }

  }

  public final void layout() {
    super.layout();
    // The input area is the space between the title bar and the bottom bar. The field sits one row
    // down, below the info label, inset 4 pixels on each side.
    this.inputArea = new Rect(this.bounds.left, this.bounds.top + Layout.titleHeight, this.bounds.width, this.bounds.height - Layout.titleHeight - Layout.barHeight);
    this.inputField.setBounds(this.inputArea.left + 4, this.inputArea.top + ROW_HEIGHT, this.inputArea.width - 8);
  }

  /**
   * Called whenever the screen is shown. It refreshes font metrics before layout so that the
   * history lines are sized with the current font.
   */
  public final void activate() {
    ROW_HEIGHT = (LINE_HEIGHT = UiTheme.getFont().getHeight()) + 4;
    this.inputField.setFont(UiTheme.getFont());
    BTN_W = UiTheme.getFont().stringWidth("ABC") + 2;
    this.layout();
    this.buildHistoryLines();
    this.lastKeyTime = System.currentTimeMillis();
    this.canvas.showPanel(this, true);
  }

  /**
   * Returns the screen to an empty, focused field in mode 0 and marks the layout for refresh.
   */
  private void clearInput() {
    this.inputField.setText("");
    this.inputField.setFocused(true);
    this.mode = 0;
    this.selectedIndex = -1;
    this.canvas.updateScreenStack();
    Layout.refreshPending = true;
  }

  private void buildHistoryLines() {
    // Two rows are taken off here, one for the info label and one for the history heading, on top
    // of the field height. The count is capped by the history size.
    int lineCount = Math.min((this.inputArea.height - (ROW_HEIGHT << 1) - this.inputField.getBounds().height - 2) / ROW_HEIGHT, history.size());
    this.historyLines = new String[lineCount];

    for(int line = 0; line < lineCount; ++line) {
      // Lines are cut 26 pixels narrower than the field. renderContent cuts them again to the area
      // width on every paint.
      this.historyLines[line] = ByteUtil.truncateText((String)history.elementAt(line), this.inputField.getBounds().width - 26, UiTheme.getFont(), BrowserConfig.getCurrentCharWidth());
    }

  }

  /**
   * Builds the options menu. Each item's code goes to onKeyCommand when chosen, and its last
   * argument is the item state: 0 normally, 2 under the conditions below.
   */
  protected final void onClose() {
    this.menuPanel = new MenuPanel(this.canvas, 0);
    String text = this.inputField.getText().trim();
    this.menuPanel.addItem(new MenuItem(LanguageSettings.translate("qtj_mi_open"), 63, this, 0));
    int pasteState = 0;
    if (!ClipboardMenu.getInstance().hasItems()) {
      pasteState = 2;
    }

    this.menuPanel.addItem(new MenuItem(LanguageSettings.translate("qtj_mi_paste"), 66, this, pasteState));
    int copyState = 0;
    // Copy and Clear share one state, so both change together when the text is empty or a history
    // row is selected.
    if (text == null || text.length() == 0 || this.mode == 2) {
      copyState = 2;
    }

    this.menuPanel.addItem(new MenuItem(LanguageSettings.translate("qtj_mi_copy"), 65, this, copyState));
    this.menuPanel.addItem(new MenuItem(LanguageSettings.translate("qtj_browser_clear_input"), 64, this, copyState));
    int deleteState = 0;
    // Delete gets state 0 only when history is not empty, a row is selected and the field does not
    // have focus.
    if (history.size() == 0 || this.selectedIndex == -1 || this.mode == 0) {
      deleteState = 2;
    }

    this.menuPanel.addItem(new MenuItem(LanguageSettings.translate("qtj_mi_del"), 213, this, deleteState));
    this.menuPanel.addItem(new MenuItem(LanguageSettings.translate("qtj_game_back"), 67, this, 0));
    this.menuPanel.layout();
  }

  protected final void onPointerEvent(InputEvent event) {
    if (this.inputField.isPickerOpen()) {
      this.inputField.charPicker.handlePointer(event);
    } else if (260 == event.getType()) {
      if (this.inputField.getBounds().contains(event.x, event.y)) {
        // A tap on the field leaves either list mode. A tap on a field that already has focus
        // opens the native text box.
        if (this.mode != 0) {
          this.setMode(0);
        } else {
          this.openTextBox();
        }
      } else if (BrowserConfig.footerLabelBounds.contains(event.x, event.y)) {
        BrowserMenu.countEvent("ok_click");
        this.submit();
      } else {
        int listTop = this.inputArea.top + ROW_HEIGHT + this.inputField.getBounds().height + 2;
        if (event.y > listTop) {
          // Rows are counted from just below the field. With listTop 60 and 20-pixel rows, a tap
          // at y 105 gives row 2.
          int row = (event.y - listTop) / ROW_HEIGHT;
          if (this.suggestionLines != null && this.suggestionLines.length > 0 && !this.inputField.getText().equals("") && this.inputField.getText().length() != 0) {
            BrowserMenu.countEvent("historylist");
            // Row 0 is the search entry. Cutting the label length plus one for the colon leaves
            // the query to search for.
            if (row == 0) {
              this.clearInput();
              String query = ((String)this.suggestions.elementAt(row)).substring(LanguageSettings.translate("qtj_mi_search").length() + 1).trim();
              this.owner.searchEngine(query);
            } else if (row < this.suggestionLines.length) {
              this.inputField.setText((String)this.suggestions.elementAt(row));
              return;
            }
          }

          // History rows start one row lower, under their heading, so row - 1 indexes history.
          // Taps past the last suggestion also reach this point.
          if (--row >= 0 && this.historyLines != null && this.historyLines.length > 0) {
            if (row < this.historyLines.length) {
              BrowserMenu.countEvent("InputH");
              this.inputField.setText((String)history.elementAt(row));
              this.setMode(0);
            }
          } else if (row == 0) {
            this.setMode(0);
          }
        }

      }
    }
  }

  /**
   * Keys go to the focused field first. Only keys the field does not use are read as navigation.
   */
  private void handleKey(int keyCode) {
    if (this.inputField.isFocused()) {
      if (this.inputField.getLength() == 0 || this.inputField.getText().trim().equalsIgnoreCase("")) {
        this.suggestionLines = null;
      }

      // The right soft key on an empty field resets the screen instead of being passed to the
      // field.
      if (this.inputField.getLength() <= 0 && this.canvas.matchRightKey(keyCode)) {
        this.clearInput();
      } else if (this.inputField.handleKey(keyCode)) {
        this.lastKeyTime = System.currentTimeMillis();
        this.keyHeld = true;
        this.canvas.requestSlowIdle();
        return;
      }
    }

    int gameAction = this.canvas.getGameAction(keyCode);
    // Codes 97 to 122 are the ASCII letters a to z. Letters and digits not taken by the field open
    // the native TextBox when BrowserConfig.nativeTextInput is set. Otherwise they just refocus the field.
    if (!GameCanvas.isNumericKey(keyCode) && (keyCode < 97 || keyCode > 122)) {
      // Game actions 8, 1 and 6 are MIDP FIRE, UP and DOWN. FIRE on non-empty text submits through
      // the Open command code 63.
      if (gameAction == 8) {
        String text;
        if ((text = this.inputField.getText().trim()) == null || text.length() <= 0) {
          if (BrowserConfig.nativeTextInput) {
            this.openTextBox();
          }

          return;
        }

        this.onKeyCommand(63, -1);
      } else if (gameAction != 1) {
        // DOWN moves focus into the suggestion list when it has lines, and into the typed-history
        // list otherwise.
        if (gameAction == 6) {
          this.inputField.setFocused(false);
          this.selectedIndex = 0;
          if (this.suggestionLines != null && this.suggestionLines.length > 0) {
            this.setMode(1);
            return;
          }

          this.setMode(2);
          return;
        }

        if (BrowserConfig.nativeTextInput) {
          this.openTextBox();
        }
      }

      return;
    }

    if (BrowserConfig.nativeTextInput) {
      this.openTextBox();
      return;
    }

    this.inputField.setFocused(true);
  }

  /**
   * Mode 0 focuses the field and clears the selection. Modes 1 and 2 take focus away, select row 0
   * and stop slow idle.
   */
  private void setMode(int newMode) {
    if (newMode == 0) {
      this.selectedIndex = -1;
      this.inputField.setFocused(true);
    } else if (newMode == 2) {
      this.inputField.setFocused(false);
      this.selectedIndex = 0;
      this.canvas.clearSlowIdle();
    } else if (newMode == 1) {
      this.inputField.setFocused(false);
      this.selectedIndex = 0;
      this.canvas.clearSlowIdle();
    }

    this.mode = newMode;
  }

  private void submit() {
    String url = null;
    // In mode 2, the selected history row is submitted instead of the field text.
    if (this.mode != 2) {
      url = this.inputField.getText().trim();
    } else if (this.selectedIndex != 0 || !history.isEmpty() || this.mode != 2) {
      url = (String)history.elementAt(this.selectedIndex);
    }

    // Normalisation runs only on text of 8 or more characters. "a.cn" is too short and reaches
    // isValidUrl unchanged.
    if (url != null && url.length() >= 8) {
      String prefix;
      if ((prefix = url.substring(0, 8).toLowerCase()).startsWith("http://")) {
        url = (new StringBuffer()).append("http://").append(url.substring(7)).toString();
      }

      if (prefix.startsWith("https://")) {
        url = (new StringBuffer()).append("https://").append(url.substring(8)).toString();
      }

      if (url.length() >= 14 && url.substring(0, 14).equalsIgnoreCase("http://http://")) {
        url = (new StringBuffer()).append("http://").append(url.substring(14)).toString();
      }

      if (url.length() >= 15 && url.substring(0, 15).equalsIgnoreCase("http://https://")) {
        url = (new StringBuffer()).append("https://").append(url.substring(15)).toString();
      }

      if (!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("page://") && !url.startsWith("hotpre://")) {
        url = (new StringBuffer()).append("http://").append(url).toString();
      }
    }

    if (UrlUtil.isValidUrl(url)) {
      int existing;
      // Moving an existing entry to the front keeps the list free of duplicates. Trimming the tail
      // keeps it at ten.
      if ((existing = indexInHistory(url)) != -1) {
        history.removeElementAt(existing);
      }

      history.insertElementAt(url, 0);
      if (history.size() > 10) {
        history.removeElementAt(history.size() - 1);
      }

      this.saveHistory();
      this.clearInput();
      if (this.owner.openUrl(url, false)) {
        // The visit is recorded only when openUrl reports success.
        ByteUtil.record(ByteUtil.mode, (byte)1, url);
      }

    } else if (url != null && !url.equalsIgnoreCase("")) {
      this.clearInput();
      this.owner.searchEngine(url);
    }
  }

  /**
   * Handles menu and soft-key command codes after the base class has seen them.
   */
  public final void onKeyCommand(int command, int arg) {
    super.onKeyCommand(command, arg);
    switch(command) {
    case 63:
      this.submit();
      return;
    case 64:
      this.inputField.setText("");
      this.suggestionLines = null;
      return;
    case 65:
      ClipboardMenu.getInstance().addItem(this.inputField.getText());
      this.showMessage(LanguageSettings.translate("qtj_copy_success"), false);
      return;
    case 66:
      ClipboardMenu.getInstance().show(this.inputField, this.owner);
      return;
    case 67:
      this.inputField.setText("");
      this.clearInput();
      return;
    case 93:
      this.inputField.deleteBeforeCursor();
      return;
    case 94:
      if (this.selectedIndex == 0) {
        // Strips the search label and colon from row 0, so the field gets back just the typed
        // query.
        String query = ((String)this.suggestions.elementAt(this.selectedIndex)).substring((new StringBuffer()).append(LanguageSettings.translate("qtj_mi_search")).append(":").toString().length()).trim();
        this.inputField.setText(query);
      } else {
        this.inputField.setText((String)this.suggestions.elementAt(this.selectedIndex));
      }

      this.setMode(0);
      return;
    case 95:
      this.suggestionLines = null;
      this.setMode(0);
      return;
    // Falls through on purpose: 98 clears the input history and then also dismisses the modal like
    // 99.
    case 98:
      this.owner.clearInputHistory();
    case 99:
      this.alertPanel = null;
      this.repaint();
      return;
    case 101:
      this.inputField.insertPickedChar();
      this.repaint();
      return;
    case 102:
      this.inputField.charPicker.open = false;
      this.repaint();
      return;
    case 213:
      // Removes the selected typed-history row, saves, and rebuilds the lines. The selection then
      // steps back one row, but not below 0.
      int removeIndex = this.selectedIndex;
      if (history.size() != 0) {
        history.removeElementAt(removeIndex);
        this.saveHistory();
        this.buildHistoryLines();
      }

      --this.selectedIndex;
      if (this.selectedIndex < 0) {
        this.selectedIndex = 0;
      }

      this.repaint();
      return;
    default:
    }
  }

  /**
   * The native box opens with the field's current text, a limit of 512 characters and constraint
   * 0, which is TextField.ANY.
   */
  private void openTextBox() {
    this.urlBox = new TextBox(LanguageSettings.translate("input_url_pls"), this.inputField.getText(), 512, 0);
    this.urlBox.addCommand(this.okCommand);
    this.urlBox.addCommand(this.backCommand);
    this.urlBox.setCommandListener(this);
    this.canvas.showScreen(this.urlBox, true);
  }

  /**
   * OK and Back both copy the box text into the field and return to mode 0. Back does not discard
   * edits.
   */
  public final void commandAction(Command command, Displayable displayable) {
    if (command.equals(this.okCommand)) {
      this.inputField.setText(this.urlBox.getString());
      this.setMode(0);
      this.canvas.updateScreenStack();
    } else {
      if (command.equals(this.backCommand)) {
        this.inputField.setText(this.urlBox.getString());
        this.setMode(0);
        this.canvas.updateScreenStack();
      }

    }
  }

  /**
   * Paint order matters. The suggestion list is drawn after the history rows so it covers them,
   * and the character picker is drawn last so it sits on top of everything.
   */
  public final void renderContent(Graphics g) {
    Layout.drawTitleBar(LanguageSettings.translate("qtj_browser_input_url"), this.bounds.left, this.bounds.top, this.bounds.width, 0, g);
    g.setColor(UiTheme.palette[0]);
    g.fillRect(this.inputArea.left, this.inputArea.top, this.inputArea.width, this.inputArea.height);
    int top = this.inputArea.top;
    g.setColor(UiTheme.palette[1]);
    // Anchor 20 is Graphics.TOP | LEFT. 17, used below, is TOP | HCENTER.
    UiTheme.drawString(LanguageSettings.translate("qtj_browser_input_url_info"), this.inputArea.left + 4, top + (ROW_HEIGHT - LINE_HEIGHT) / 2, 20, g);
    int fieldTop = top + ROW_HEIGHT;
    if (this.mode == 0) {
      int fieldWidth = this.inputField.getBounds().width;
      // input mode indicator at the right end of the label row
      if (this.inputField.isFocused() && !BrowserConfig.nativeTextInput) {
        int inputMode = this.inputField.getInputMode();
        String modeLabel = "";
        if (inputMode == 1) {
          modeLabel = "abc";
        } else if (inputMode == 2) {
          modeLabel = "ABC";
        } else if (inputMode == 0) {
          modeLabel = "123";
        }

        // The mode box sits at the right end of the info-label row, above the field.
        int labelX = this.inputArea.left + fieldWidth - BTN_W - 2;
        g.setColor(UiTheme.palette[0]);
        g.fillRect(labelX, fieldTop - ROW_HEIGHT + 1, BTN_W + 4, ROW_HEIGHT - 4);
        g.setColor(UiTheme.palette[15]);
        g.drawRect(labelX, fieldTop - ROW_HEIGHT + 1, BTN_W + 3, ROW_HEIGHT - 3);
        g.setColor(UiTheme.palette[1]);
        UiTheme.drawString(modeLabel, labelX + (BTN_W + 4) / 2, fieldTop - ROW_HEIGHT + (ROW_HEIGHT - LINE_HEIGHT) / 2, 17, g);
      }
    }

    this.inputField.paintField(this.mode == 0, g);
    int historyTop;
    // listTop and historyTop are the same value. Suggestions are laid over the history heading and
    // rows.
    int listTop = historyTop = fieldTop + (this.inputField.getBounds().height + 2);
    g.setColor(UiTheme.palette[1]);
    UiTheme.drawString(LanguageSettings.translate("qtj_browser_input_history"), this.inputArea.left + 4, historyTop + (ROW_HEIGHT - LINE_HEIGHT) / 2, 20, g);
    int rowY = historyTop + ROW_HEIGHT;
    int count;
    if (this.historyLines != null && (count = this.historyLines.length) != 0) {
      // Rows stop once the next one would cross the bottom of the input area, whatever the line
      // count.
      for(int row = 0; rowY + ROW_HEIGHT < this.inputArea.top + this.inputArea.height && row < count; rowY += ROW_HEIGHT, ++row) {
        if (this.mode == 2 && row == this.selectedIndex) {
          Layout.drawSelection(this.inputArea.left + 4, rowY, this.inputArea.width - 8, ROW_HEIGHT, g);
          g.setColor(UiTheme.palette[2]);
        } else {
          g.setColor(UiTheme.palette[1]);
        }

        this.historyLines[row] = ByteUtil.truncateText(this.historyLines[row], this.inputArea.width - 8, UiTheme.getFont(), BrowserConfig.getCurrentCharWidth());
        String line = this.historyLines[row];
        int iconX = this.inputArea.left + 4;
        int textX = iconX;
        Image icon;
        // When the icon loads, it is scaled to 20 by 20 and the text moves right by its height
        // plus 4. Without it, only the 4-pixel gap is left.
        if ((icon = ByteUtil.scaleImage(ByteUtil.loadImage("/icon.png"), 20, 20)) != null) {
          int iconSize = icon.getHeight();
          Layout.drawImageRegion(icon, iconX, rowY + (ROW_HEIGHT - iconSize) / 2, 0, 0, iconSize, iconSize, g);
          textX = iconX + iconSize;
        }

        textX += 4;
        UiTheme.drawString(line, textX, rowY + (ROW_HEIGHT - LINE_HEIGHT) / 2, 20, g);
      }
    }

    // Suggestions are shown only in modes 0 and 1, and only when the text has non-blank content
    // and suggestions exist.
    if ((this.mode == 0 || this.mode == 1) && this.inputField.getText() != null && this.inputField.getText().trim().length() > 0 && this.suggestionLines != null && this.suggestions.size() > 0) {
      Rect fieldBounds = this.inputField.getBounds();
      Layout.drawList(this.suggestionLines, UiTheme.getFont(), this.selectedIndex, fieldBounds.left, listTop, fieldBounds.width, g);
    }

    if (this.inputField.isPickerOpen()) {
      this.inputField.charPicker.paint(g);
    }

  }

  /**
   * Sets the two soft keys by priority: open menu, then open picker, then focused field, then
   * suggestion mode, then history mode.
   */
  protected final void update() {
    if (this.menuPanel != null) {
      this.leftButton = new MenuItem(LanguageSettings.translate("qtj_mi_choose"), 89, this, 0);
      this.rightButton = new MenuItem(LanguageSettings.translate("qtj_game_cancel"), 88, this, 0);
    } else if (this.inputField.isPickerOpen()) {
      this.leftButton = new MenuItem(LanguageSettings.translate("qtj_mi_choose"), 101, this, 0);
      this.rightButton = new MenuItem(LanguageSettings.translate("qtj_game_cancel"), 102, this, 0);
    } else if (this.inputField.isFocused()) {
      this.leftButton = new MenuItem(LanguageSettings.translate("qtj_mi_menu"), 87, this, 0);
      // An empty field gets Back (67) on the right key. Otherwise the right key deletes a
      // character (93).
      if (this.inputField.getLength() <= 0) {
        this.rightButton = new MenuItem(LanguageSettings.translate("qtj_game_back"), 67, this, 0);
      } else {
        this.rightButton = new MenuItem(LanguageSettings.translate("qtj_mi_clear"), 93, this, 0);
      }
    } else if (this.mode == 1) {
      this.leftButton = new MenuItem(LanguageSettings.translate("qtj_mi_choose"), 94, this, 0);
      this.rightButton = new MenuItem(LanguageSettings.translate("qtj_game_cancel"), 95, this, 0);
    } else {
      this.leftButton = new MenuItem(LanguageSettings.translate("qtj_mi_menu"), 87, this, 0);
      this.rightButton = new MenuItem(LanguageSettings.translate("qtj_game_back"), 67, this, 0);
    }
  }

  protected final void onKeyEvent(InputEvent event) {
    // Only event type 257 is handled, with the key code carried in event.x. A repaint follows
    // every handled event.
    if (event.getType() == 257) {
      int keyCode;
      if (this.mode == 0) {
        if (this.inputField.charPicker.open) {
          this.inputField.charPicker.handleKey(event.x);
        } else {
          this.handleKey(event.x);
        }
      } else {
        if (this.mode == 2) {
          keyCode = event.x;
          int gameAction;
          // UP on the first history row returns focus to the field.
          if ((gameAction = this.canvas.getGameAction(keyCode)) == 1) {
            if (this.selectedIndex > 0) {
              this.selectedIndex--;
            } else {
              this.setMode(0);
            }
          } else if (gameAction == 6) {
            if (this.historyLines != null && this.selectedIndex < this.historyLines.length - 1) {
              this.selectedIndex++;
            }
          } else if (gameAction == 8 && (!BrowserConfig.nativeTextInput || keyCode != 122 || BrowserConfig.getPlatformName().indexOf("Nokia") == -1)) {
            if (history.size() > 0) {
              this.inputField.setText((String)history.elementAt(this.selectedIndex));
            }

            this.setMode(0);
          }
        } else if (this.mode == 1) {
          keyCode = event.x;
          int gameAction = this.canvas.getGameAction(keyCode);
          // The select key closes the suggestion list without choosing a row.
          if (this.canvas.matchSelectKey(keyCode)) {
            this.suggestionLines = null;
            this.setMode(0);
          } else if (!this.canvas.matchClearKey(keyCode) && !GameCanvas.isNumericKey(keyCode)) {
            if (gameAction == 8) {
              // FIRE on row 0 searches with the text after the label and colon. Any other row
              // copies its URL into the field.
              if (this.selectedIndex == 0) {
                this.canvas.updateScreenStack();
                String query = ((String)this.suggestions.elementAt(this.selectedIndex)).substring(LanguageSettings.translate("qtj_mi_search").length() + 1);
                this.owner.searchEngine(query);
                this.clearInput();
              } else {
                this.inputField.setText((String)this.suggestions.elementAt(this.selectedIndex));
                this.setMode(0);
              }
            } else if (gameAction == 1) {
              if (this.selectedIndex > 0) {
                this.selectedIndex--;
              } else {
                this.setMode(0);
              }
            } else if (gameAction == 6 && this.suggestionLines != null && this.selectedIndex < this.suggestionLines.length - 1) {
              this.selectedIndex++;
            }
          } else {
            // Clear and number keys leave the list and are passed on to the field, so the keypress
            // still edits the text.
            this.setMode(0);
            this.handleKey(keyCode);
          }
        }
      }

      this.repaint();
    }
  }

  /**
   * Looks for an exact, case-sensitive match and returns -1 when there is none.
   */
  private static int indexInHistory(String url) {
    for(int index = 0; index < history.size(); ++index) {
      if (((String)history.elementAt(index)).equals(url)) {
        return index;
      }
    }

    return -1;
  }

  /**
   * Writes each non-null entry with writeUTF. The flag, count and bytes go under keys 131073,
   * 131074 and 131075.
   */
  private void saveHistory() {
    int written = 0;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);

    try {
      String entry;
      for(int index = 0; index < history.size(); ++index) {
        if ((entry = (String)history.elementAt(index)) != null) {
          out.writeUTF(entry);
          ++written;
        }
      }

      bytes.flush();
      out.close();
      bytes.close();
    } catch (Exception ignored) {
    }

    // An exception stops the loop early but is swallowed, so the entries written so far are still
    // saved with a matching count. When nothing is written, only the flag is cleared and the old
    // count and bytes stay in storage.
    if (written > 0) {
      this.settings.putBoolean(131073, true);
      this.settings.putInt(131074, written);
      this.settings.putBytes(131075, bytes.toByteArray());
    } else {
      this.settings.putBoolean(131073, false);
    }
  }

  private void loadHistory() {
    int count;
    // Reads exactly the stored count of UTF strings. A read error stops the loop and keeps what
    // was read.
    if (this.settings.getBoolean(131073) && (count = this.settings.getInt(131074)) > 0) {
      byte[] data;
      if ((data = this.settings.getBytes(131075)) != null && data.length != 0) {
        try {
          DataInputStream in = ByteUtil.toDataInput(data);

          for(int index = 0; index < count; ++index) {
            history.addElement(in.readUTF());
          }

          in.close();
        } catch (Exception ignored) {
        }

      }
    }
  }

  /**
   * Empties the list and clears the stored flag, as saveHistory does for an empty list.
   */
  public static void clearHistory() {
    // The shared list is null until the first instance of this screen has been built.
    if (history != null) {
      history.removeAllElements();
    }
    SettingsStore.getInstance().putBoolean(131073, false);

  }
}
