/*
 * Keeps a saved list of up to ten text snippets and shows it as a selectable MIDP List whose
 * commands paste, edit, delete, share or search an entry. One shared instance loads the vector
 * from SettingsStore under key 3 and writes it back after every change. The on-screen List is
 * rebuilt from the vector in show and stays index-aligned with it afterwards. show records the
 * paste target and the BrowserMenu used for sharing and search. commandAction dispatches on
 * Command identity, so the Command fields must be the same objects attached to the displayed
 * screens; closeList drops the List and target and returns to the previous screen through
 * GameCanvas.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class ClipboardMenu implements CommandListener {
  /**
   * Number of leading characters of an entry shown in a list row; formatPreview cuts longer
   * entries to this length.
   */
  private static byte previewLength = 15;
  /**
   * Created eagerly when the class is first used, so the constructor's translations and GameCanvas
   * lookup run at that moment.
   */
  private static ClipboardMenu instance = new ClipboardMenu();
  private Command backCommand = new Command(LanguageSettings.translate("qtj_game_back"), 2, 1);
  private Command okCommand = new Command(LanguageSettings.translate("qtj_game_ok"), 1, 1);
  private Command editCommand = new Command(LanguageSettings.translate("qtj_mi_edit"), 1, 1);

  private Command deleteCommand = new Command(LanguageSettings.translate("qtj_mi_del"), 1, 1);

  private Command deleteAllCommand = new Command(LanguageSettings.translate("qtj_mi_del_all"), 1, 1);

  private Command textBoxBackCommand = new Command(LanguageSettings.translate("qtj_game_back"), 2, 1);
  private Command textBoxOkCommand = new Command(LanguageSettings.translate("qtj_game_ok"), 4, 1);
  private Command shareCommand = new Command(LanguageSettings.translate("qtj_sms_share"), 1, 1);
  private Command cancelCommand;
  private Command confirmOkCommand;

  private Command searchCommand;

  /**
   * Index of the entry opened in the edit TextBox, kept between the edit command and the TextBox
   * OK command that writes the text back.
   */
  private int editIndex;

  private GameCanvas appCanvas;

  private Vector clipItems;

  private List clipList;

  /**
   * TextField, TextBox, BrowserScreen, ActionTarget or null; null means the list was opened
   * without a paste destination, so OK is not offered and Share is.
   */
  private Object pasteTarget;

  private BrowserMenu clipListener;

  private ClipboardMenu() {
    new Command(LanguageSettings.translate("qtj_microblog_share"), 1, 1);
    this.cancelCommand = new Command(LanguageSettings.translate("qtj_game_cancel"), 2, 1);
    this.confirmOkCommand = new Command(LanguageSettings.translate("qtj_game_ok"), 4, 1);
    this.searchCommand = new Command(LanguageSettings.translate("qtj_mi_search"), 1, 1);
    this.appCanvas = GameCanvas.getInstance();
    // Saved entries are read from the same store key 3 that saveItems writes to.
    if (this.clipItems == null)
      this.clipItems = SettingsStore.getInstance().loadList((byte) 3);
  }

  public static ClipboardMenu getInstance() {
    return instance;
  }

  public final boolean hasItems() {
    return (this.clipItems != null && this.clipItems.size() > 0);
  }

  // Newest entry goes first; at most 10 entries are kept.
  public final void addItem(String text) {
    if (this.clipItems.size() >= 10)
      this.clipItems.removeElementAt(9);
    this.clipItems.insertElementAt(text, 0);
    // Saves right away, so the stored list matches the vector after every add.
    saveItems();
  }

  private void showAlert(String message) {
    Alert alert = new Alert(LanguageSettings.translate("qtj_mi_alert_title"));
    alert.setString(message);
    alert.setTimeout(2000);
    this.appCanvas.showAlert(alert);
  }

  /**
   * Example: with three saved entries and a TextField target, the List shows three preview rows,
   * OK is the select action and Share is absent; with no entries an alert is shown instead and no
   * List is built.
   */
  public final void show(Object target, BrowserMenu menu) {
    this.clipListener = menu;
    if (this.clipItems != null && this.clipItems.size() > 0) {
      this.pasteTarget = target;
      String[] previews = new String[this.clipItems.size()];
      for (int index = 0, count = this.clipItems.size(); index < count; index++)
        previews[index] = formatPreview((String) this.clipItems.elementAt(index));
      // Type 3 is List.IMPLICIT, so selecting a row fires the select command set below.
      this.clipList = new List(LanguageSettings.translate("qtj_clipboard"), 3, previews, null);
      // Commands are recreated on each show and the fields replaced, so the identity checks in
      // commandAction match the commands on this new List.
      this.editCommand = new Command(LanguageSettings.translate("qtj_mi_edit"), 1, 1);
      this.okCommand = new Command(LanguageSettings.translate("qtj_game_ok"), 1, 1);
      this.deleteCommand = new Command(LanguageSettings.translate("qtj_mi_del"), 1, 1);
      this.deleteAllCommand = new Command(LanguageSettings.translate("qtj_mi_del_all"), 1, 1);
      this.searchCommand = new Command(LanguageSettings.translate("qtj_mi_search"), 1, 1);
      this.shareCommand = new Command(LanguageSettings.translate("qtj_sms_share"), 1, 1);
      this.backCommand = new Command(LanguageSettings.translate("qtj_game_back"), 2, 1);
      // Selecting a row pastes when there is a target and opens the editor otherwise.
      Command command = this.editCommand;
      if (target != null) {
        this.clipList.addCommand(this.okCommand);
        command = this.okCommand;
      }
      this.clipList.addCommand(this.editCommand);
      this.clipList.addCommand(this.deleteCommand);
      this.clipList.addCommand(this.deleteAllCommand);
      this.clipList.addCommand(this.searchCommand);
      if (target == null)
        this.clipList.addCommand(this.shareCommand);
      this.clipList.addCommand(this.backCommand);
      this.clipList.setSelectCommand(command);
      this.clipList.setCommandListener(this);
      this.appCanvas.showScreen(this.clipList, true);
      return;
    }
    // When the clipboard is empty or not loaded, a timed alert takes the place of the list.
    Alert alert = new Alert("");
    alert.setString(LanguageSettings.translate("qtj_clipboard_null"));
    alert.setTimeout(2000);
    this.appCanvas.showAlert(alert);
    this.appCanvas.setFullScreenMode(true);
  }

  private static String formatPreview(String text) {
    int length = text.length();
    StringBuffer stringBuffer = new StringBuffer();
    // Example: a 20-character entry gives "(20" plus the translated word plus ")" followed by its
    // first 15 characters; an empty entry gives the bracket with 0 and no text after it.
    stringBuffer.append('(').append(length).append(LanguageSettings.translate("qtj_ibg_word")).append(")");
    if (length > previewLength)
      text = text.substring(0, previewLength);
    stringBuffer.append(text);
    return stringBuffer.toString();
  }

  public final void commandAction(Command command, Displayable displayable) {
    // Navigation commands are handled first; each later branch compares against a different
    // Command object, so these commands fall through without a further match.
    if (command == this.backCommand) {
      closeList();
    } else if (command == this.textBoxBackCommand) {
      this.appCanvas.updateScreenStack();
    } else if (command == this.cancelCommand) {
      this.appCanvas.updateScreenStack();
    }
    // Every command below reads the vector, so nothing further happens when it is null or empty.
    if (this.clipItems == null || this.clipItems.size() <= 0)
      return;
    if (command == this.deleteCommand) {
      List list = (List) displayable;
      int selectedIndex = list.getSelectedIndex();
      // The row and the entry are removed at the same index so List rows stay aligned with vector
      // positions.
      list.delete(selectedIndex);
      this.clipItems.removeElementAt(selectedIndex);
      saveItems();
    } else if (command == this.deleteAllCommand) {
      Alert alert = new Alert(LanguageSettings.translate("qtj_mi_alert_title"));
      // Fresh cancel and confirm commands go on this alert, which routes them back here;
      // confirmOkCommand then reaches the clear branch below.
      this.cancelCommand = new Command(LanguageSettings.translate("qtj_game_cancel"), 2, 1);
      this.confirmOkCommand = new Command(LanguageSettings.translate("qtj_game_ok"), 4, 1);
      alert.addCommand(this.cancelCommand);
      alert.addCommand(this.confirmOkCommand);
      alert.setString(LanguageSettings.translate("qtj_clear_clipboard_tips"));
      alert.setCommandListener(this);
      this.appCanvas.showScreen(alert, false);
    } else if (command == this.confirmOkCommand) {
      // Clears the displayed rows, empties and saves the vector, then leaves the confirmation
      // screen.
      this.clipList.deleteAll();
      clearAll();
      this.appCanvas.updateScreenStack();
    } else if (command == this.okCommand) {
      List list = (List) displayable;
      int selectedIndex = list.getSelectedIndex();
      String selectedText = (String) this.clipItems.elementAt(selectedIndex);
      // Without a paste target OK only returns, and the List stays shown.
      if (selectedText == null || this.pasteTarget == null) {
        return;
      }
      int maxSize = 0;
      int constraints = 0;
      String text = null;
      int caretPosition = 0;
      boolean truncated = false;
      // For TextField and TextBox the current contents, caret and capacity are read so the
      // insertion can be fitted; BrowserScreen and ActionTarget take the text directly and return
      // without a length check.
      if (this.pasteTarget instanceof TextField) {
        TextField textField = (TextField) this.pasteTarget;
        constraints = textField.getConstraints();
        text = textField.getString();
        caretPosition = textField.getCaretPosition();
        maxSize = textField.getMaxSize();
      } else if (this.pasteTarget instanceof TextBox) {
        TextBox textBox = (TextBox) this.pasteTarget;
        constraints = textBox.getConstraints();
        text = textBox.getString();
        caretPosition = textBox.getCaretPosition();
        maxSize = textBox.getMaxSize();
      } else {
        if (this.pasteTarget instanceof BrowserScreen) {
          BrowserScreen browserScreen = (BrowserScreen) this.pasteTarget;
          browserScreen.pasteText(selectedText);
          closeList();
          return;
        }
        if (this.pasteTarget instanceof ActionTarget) {
          ActionTarget actionTarget = (ActionTarget) this.pasteTarget;
          actionTarget.insertText(selectedText, actionTarget.cursor);
          closeList();
          return;
        }
        // Any other target type closes the list without pasting.
        closeList();
        return;
      }
      // For constraint values 2 and 3, the text must pass ByteUtil.isValidFormat before it is
      // inserted. Otherwise the paste is dropped and an error alert is shown.
      // Modifier flags such as PASSWORD are masked off first, so that a PIN field is checked too.
      constraints &= TextField.CONSTRAINT_MASK;
      if (constraints == 2 || constraints == 3) {
        if (!ByteUtil.isValidFormat(selectedText)) {
          closeList();
          showAlert(LanguageSettings.translate("qtj_paste_fromat_error"));
          return;
        }
      }
      // Example: maxSize 20 with 15 characters already present leaves room for 5, so an
      // 8-character entry is cut to its first 5 characters and the limit alert follows the paste.
      if (selectedText.length() > maxSize - text.length()) {
        selectedText = selectedText.substring(0, maxSize - text.length());
        truncated = true;
      }
      if (this.pasteTarget instanceof TextField) {
        ((TextField) this.pasteTarget).insert(selectedText, caretPosition);
      } else if (this.pasteTarget instanceof TextBox) {
        ((TextBox) this.pasteTarget).insert(selectedText, caretPosition);
      }
      closeList();
      if (truncated)
        showAlert(LanguageSettings.translate("qtj_past_exceed_form_limit"));
    } else if (command == this.shareCommand) {
      // The List arrives as displayable, so the selected index is still readable after closeList
      // clears clipList.
      closeList();
      List list = (List) displayable;
      int selectedIndex = list.getSelectedIndex();
      String text = (String) this.clipItems.elementAt(selectedIndex);
      this.clipListener.showSmsBox(text);
    } else if (command == this.editCommand) {
      // The selection is read from clipList, and the index is stored for the later TextBox OK
      // command.
      this.editIndex = this.clipList.getSelectedIndex();
      String text = (String) this.clipItems.elementAt(this.editIndex);
      // The title is the 1-based entry number, e.g. "(3)" for index 2; capacity is the entry
      // length plus 512, and constraint 0 is TextField.ANY.
      TextBox textBox = new TextBox((new StringBuffer()).append("(").append(this.editIndex + 1).append(")").toString(), text, text.length() + 512, 0);
      this.textBoxBackCommand = new Command(LanguageSettings.translate("qtj_game_back"), 2, 1);
      this.textBoxOkCommand = new Command(LanguageSettings.translate("qtj_game_ok"), 4, 1);
      textBox.addCommand(this.textBoxBackCommand);
      textBox.addCommand(this.textBoxOkCommand);
      textBox.setCommandListener(this);
      this.appCanvas.showScreen(textBox, true);
    } else if (command == this.textBoxOkCommand) {
      TextBox textBox = (TextBox) displayable;
      String text = textBox.getString();
      // Writes the edited text back at the remembered index, saves, and refreshes only that row's
      // preview.
      this.clipItems.setElementAt(text, this.editIndex);
      saveItems();
      text = formatPreview((String) this.clipItems.elementAt(this.editIndex));
      this.clipList.set(this.editIndex, text, null);
      this.appCanvas.updateScreenStack();
    } else if (command == this.searchCommand) {
      List list = (List) displayable;
      int selectedIndex = list.getSelectedIndex();
      String text = (String) this.clipItems.elementAt(selectedIndex);
      // The search runs on the selected text before the list is closed.
      this.clipListener.searchEngine(text);
      closeList();
    }
  }

  private void saveItems() {
    // Key 3 is the same key the constructor loads from.
    SettingsStore.getInstance().saveList(this.clipItems, (byte) 3);
  }

  private void closeList() {
    // Clears the per-show state so a later show starts from a new List and target.
    this.clipList = null;
    this.pasteTarget = null;
    this.appCanvas.updateScreenStack();
  }

  /**
   * Empties and saves the vector without touching any displayed List; the confirm branch clears
   * the List itself first.
   */
  public final void clearAll() {
    this.clipItems.removeAllElements();
    saveItems();
  }
}
