/*
 * Hosts one browser page inside a tabbed list: it routes key, pointer and soft-command input to a
 * BrowserPage, paints that page below an optional Toast banner, and draws a progress bar driven by
 * load status codes. attach must run before anything else, since it stores the SelectableList and
 * creates browserPage through Router, and most methods use both without null checks. The popup's
 * height is the shared vertical offset: paintContent, handleEvent, setBounds, onLayout and
 * showOverlay all shift page coordinates by it. Errors raised while another screen is current are
 * held back until onUpdate shows them.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

/**
 * Also serves as the CommandListener for the TextBox that addEntry builds, so text edits come back
 * through commandAction.
 */
public class BrowserScreen extends Panel implements ViewController, ActionListener, InputHandler, CommandListener {
    public BrowserMenu menu;
    public BrowserPage browserPage;
    /**
     * -1 means no load is in progress; otherwise it is a percentage from 0 to 100 drawn by
     * paintProgress. It is written both by status callbacks and by paintProgress, so the
     * end-of-load reset and the creep step both lock on this.
     */
    public int progress = -1;
    /**
     * Number of trailing dots paintProgress appends; it cycles 0, 1, 2, 3 and then back to 0, one
     * step per paint.
     */
    private byte dotPhase;
    private String progressText;
    /**
     * True while connecting with no known total; only then does paintProgress advance progress by
     * itself. It is cleared once a status with a nonzero total arrives.
     */
    private boolean downloading;
    /**
     * MIDP command types BACK (2), OK (4) and SCREEN (1); the lower priority number ranks higher.
     * addEntry replaces all three before each text box, and commandAction matches against these
     * fields.
     */
    private static Command backCommand = new Command(LanguageSettings.translate("qtj_game_back"), 2, 2);
    private static Command okCommand = new Command(LanguageSettings.translate("qtj_game_ok"), 4, 1);
    private static Command pasteCommand = new Command(LanguageSettings.translate("qtj_mi_paste"), 1, 3);
    /**
     * Set together with pendingErrorCode by setItem for a 5013 or 5014 error that arrives while
     * another screen is current; only the latest one is kept until onUpdate shows it.
     */
    private String pendingMessage = null;
    private int pendingErrorCode = -1;
    private Toast popup;
    /**
     * True when the popup should stay up with Router input disabled; onUpdate then disables Router
     * again instead of calling hideOverlay.
     */
    private boolean popupDismissed;
    private int pendingState = -1;
    private String title;
    protected SelectableList list;
    private Vector items = new Vector();

    public BrowserScreen(String title, BrowserMenu menu) {
        this.title = title;
        this.menu = menu;
    }
    
    public final String getTitle() {
        if (this.title == null) {
            return "";
        }
        return this.title;
    }
    
    public final void setTitle(String title) {
        this.title = title;
    }

    public final void reset() {
    }

    /**
     * Plain key presses arrive as commands with param -1, so both paths share the dispatch in
     * onKeyCommand.
     */
    public void onKeyPressed(int keyCode) {
        onKeyCommand(keyCode, -1);
    }

    public boolean handleEvent(InputEvent event) {
        boolean handled = false;

        // A mode-1 popup sees events first. For event type 260 it also records where the press
        // landed: inside keeps the popup marked as dismissed, outside clears the mark and
        // re-enables Router input. The event reaches the page only if the popup does not handle
        // it.
        if (this.popup != null && this.popup.mode == 1) {
            if (event.getType() == 260) {
                if (this.popup.bounds.contains(event.x, event.y)) {
                    this.popupDismissed = true;
                } else {
                    this.popupDismissed = false;
                    Router.getInstance().setEnabled(true);
                }
            }

            handled = this.popup.handleEvent(event);
            if (handled) {
                return true;
            }
        }

        // Pointer y is made relative to the page area by subtracting the panel top and then the
        // popup height, matching the translate in paintContent. Example: top 20, popup 30 and
        // event y 100 give relY 50.
        int relY = event.y - super.bounds.top;
        if (this.popup != null) {
            relY -= this.popup.bounds.height;
        }

        switch (event.getType()) {
            case 257: {
                // key handling depends on the page's current input mode
                boolean consumed;
                // In state 101 only recognised keys are consumed; in any other state every key
                // event counts as handled, even when the state matches no case.
                if (this.browserPage.state == 101) {
                    // Without navigation keys, key code 53 is rewritten to the event.y value 8, so
                    // the branch below sends it to handleMenuKey.
                    if (!BrowserConfig.hasNavigationKeys && 53 == event.x) {
                        event.y = 8;
                    }
                    if (event.y == 8) {
                        consumed = this.browserPage.handleMenuKey();
                    } else if (super.canvas.matchLeftKey(event.x)) {
                        this.list.onKeyCommand(53, -1);
                        consumed = true;
                    } else if (super.canvas.matchRightKey(event.x)) {
                        if (this.browserPage.hasPrevious()) {
                            this.browserPage.goBack();
                        }
                        consumed = true;
                    } else {
                        consumed = false;
                    }
                } else {
                    switch (this.browserPage.state) {
                        case 102:
                            if (event.y == 8) {
                                this.browserPage.confirmOption();
                                break;
                            }
                            this.browserPage.handleSoftKey(event.y);
                            break;
                        // In state 103 the left key deletes a character instead of reaching
                        // handleInputKey.
                        case 103:
                            if (event.y == 8) {
                                this.browserPage.cancelInput();
                                break;
                            }
                            if (super.canvas.matchLeftKey(event.x)) {
                                this.browserPage.backspace();
                                break;
                            }
                            this.browserPage.handleInputKey(event.x, event.y);
                            break;
                        default:
                            break;
                    }
                    consumed = true;
                }
                handled = consumed;
                break;
            }
            case 260:
                handled = this.browserPage.onPointerPressed(event.x, relY);
                break;
            case 261:
                handled = this.browserPage.onPointerDragged(event.x, relY);
                break;
            case 262:
                handled = this.browserPage.onPointerReleased(event.x, relY);
                break;
        }

        return handled;
    }

    /**
     * The popup is drawn at the panel origin and the page is drawn shifted down by the popup's
     * height. The translate is undone afterwards so later painting on g is not offset.
     */
    public void paintContent(Graphics g) {
        int offsetY = 0;
        if (this.popup != null) {
            offsetY += this.popup.bounds.height;
            this.popup.render(g);
        }

        g.translate(0, offsetY);
        this.browserPage.paint(g);
        g.translate(0, -offsetY);
    }

    public void onDeselected() {
        this.browserPage.clearImages();
    }

    /**
     * Shows the page again and then settles the overlay. Unless the list is in mode 3, which
     * showLoading sets, a dismissed popup keeps Router disabled; otherwise hideOverlay re-enables
     * it.
     */
    public void onUpdate() {
        if (this.list.current == 0) {
            ByteUtil.mode = 2;
        }

        this.browserPage.showPage();

        if (this.list.mode != 3) {
            if (this.popup != null && this.popupDismissed) {
                Router.getInstance().setEnabled(false);
            } else {
                this.hideOverlay();
            }
        }

        // Shows a dialog that setItem deferred; both fields must be set. Example: code 5014 gives
        // a warning alert and 5013 an error alert. Clearing them afterwards stops the dialog from
        // showing again on the next update.
        if (this.pendingErrorCode != -1 && this.pendingMessage != null) {
            int alertType = BrowserMenu.alertTypeError;
            if (this.pendingErrorCode == 5014) {
                alertType = BrowserMenu.alertTypeWarning;
            }

            this.menu.showDialog(this.pendingMessage, 1, alertType);
            this.pendingMessage = null;
            this.pendingErrorCode = -1;
        }
    }

    public final void activatePage() {
        Router.bindPage(this.browserPage);
    }

    /**
     * A mode-1 popup gets the first chance at the command; otherwise command codes map to page
     * actions, and a scroll that returns -1 logs nothing. While list.changed is set, commands 19,
     * 21 and 24 call resetMode instead of scrolling, and 20, 22, 23 and 25 do nothing. Command 26
     * scrolls regardless.
     */
    public void onKeyCommand(int commandCode, int param) {
        boolean handled;
        if (this.popup != null && this.popup.mode == 1) {
            handled = this.popup.handleKey(commandCode);
            if (handled) {
                return;
            }
        }

        this.browserPage.getFocusedItem();
        
        switch (commandCode) {
            case 2:
                BrowserMenu.countEvent("8_Shortcuts");
                // Reload is skipped when the list's current index is 0.
                if (this.list.getCurrentIndex() != 0) {
                    this.browserPage.reload();
                }
                break;
                
            case 10:
                BrowserMenu.countEvent("2_Shortcuts");
                if (this.browserPage.goForward()) {
                    Layout.logAction((byte) 10, 3);
                }
                break;
                
            case 19:
                BrowserMenu.countEvent("4_Shortcuts");
                if (this.list.changed) {
                    this.list.resetMode();
                } else if (-1 != this.browserPage.pageDown()) {
                    Layout.logAction((byte) 4, 3);
                }
                break;
                
            case 20:
                BrowserMenu.countEvent("1_Shortcuts");
                if (!this.list.changed && -1 != this.browserPage.pageUp(false)) {
                    Layout.logAction((byte) 3, 3);
                }
                break;
                
            case 21:
                BrowserMenu.countEvent("6_Shortcuts");
                if (this.list.changed) {
                    this.list.resetMode();
                } else {
                    this.browserPage.scrollToBottom();
                }
                break;
                
            case 22:
                BrowserMenu.countEvent("3_Shortcuts");
                if (!this.list.changed) {
                    this.browserPage.scrollToTop();
                }
                break;
                
            case 23:
                // Commands 23 to 26 clear the page's marked flag before moving.
                this.browserPage.marked = false;
                if (!this.list.changed && -1 != this.browserPage.scrollUp()) {
                    Layout.logAction((byte) 1, 10);
                }
                break;
                
            case 24:
                this.browserPage.marked = false;
                if (this.list.changed) {
                    this.list.resetMode();
                } else if (-1 != this.browserPage.scrollDown()) {
                    Layout.logAction((byte) 2, 10);
                }
                break;
                
            case 25:
                this.browserPage.marked = false;
                if (!this.list.changed) {
                    this.browserPage.getItemBelow();
                    Font font = BrowserConfig.getFontBySize(BrowserConfig.fontIndex);
                    font.getHeight();
                    int result = this.browserPage.scrollLeft();
                    if (result != -1) {
                        Layout.logAction((byte) 14, 8);
                    }
                }
                break;
                
            case 26: {
                this.browserPage.marked = false;
                this.browserPage.getItemAbove();
                Font font = BrowserConfig.getFontBySize(BrowserConfig.fontIndex);
                font.getHeight();
                int result = this.browserPage.scrollRight();

                // Done once per page: the flag is set first so the width pass runs only the first
                // time.
                if (!this.browserPage.reading) {
                    this.browserPage.reading = true;
                    DataBuffer nodes = this.browserPage.currentDoc.page.primaryBuffer;
                    String textContent = null;
                    int labelWidth = 0;
                    Font currentFont = BrowserConfig.getFontBySize(this.browserPage.currentDoc.fontSize);

                    // Widens the page to fit its text. Each kind-3 node sets the label width used
                    // for itself and for every later node until the next kind-3 node, and the
                    // width only ever grows. Example: page width 240, node left 200, width 30,
                    // label 60. The right edge 230 fits, but 200+60 exceeds 240, so the width
                    // becomes 200+max(30,60)=260.
                    for (int i = 0; i < nodes.size(); i++) {
                        LayoutNode node = (LayoutNode) nodes.getObject(i);
                        if (node.kind == 3) {
                            textContent = node.getString((short) 155);
                            labelWidth = currentFont.stringWidth(textContent);
                        }

                        System.out.println(textContent);

                        // A node whose right edge passes both the screen width and the page width
                        // always sets the width to its left plus the larger of its own width and
                        // the label width.
                        if (node.left + node.width <= BrowserConfig.screenWidth || node.left + node.width <= this.browserPage.width) {
                            if (node.left + labelWidth > this.browserPage.width) {
                                this.browserPage.width = node.width > labelWidth ? node.left + node.width : node.left + labelWidth;
                            }
                        } else {
                            this.browserPage.width = node.width > labelWidth ? node.left + node.width : node.left + labelWidth;
                        }
                    }
                }

                if (result != -1) {
                    Layout.logAction((byte) 15, 8);
                }
                break;
            }
                
            case 30:
                this.copyToClipboard(this.browserPage.getPageTitle());
                break;
                
            case 31:
                BrowserMenu.countEvent("CurrentURLCopy");
                this.copyToClipboard(this.browserPage.getUrl());
                break;
                
            case 32:
                BrowserMenu.countEvent("CopyURL");
                this.copyToClipboard(this.browserPage.getFocusedItem().name);
                break;
                
            case 33: {
                // The clipboard menu opens only when the page reports a non-null input text.
                String inputText = this.browserPage.getInputText();
                if (inputText != null) {
                    ClipboardMenu.getInstance().show(this, this.menu);
                }
                break;
            }
                
            case 50:
            // Both codes open the focused link, and 159 passes true as the second argument of
            // openUrl. A successful open is recorded through ByteUtil only when list.current is 0,
            // and it marks the link visited.
            case 159: {
                ElementInfo item = this.browserPage.getFocusedItem();
                if (item.name != null) {
                    boolean opened = this.menu.openUrl(item.name, commandCode == 159);
                    if (opened && this.list.current == 0) {
                        ByteUtil.record((byte) 2, (byte) 0, item.name);
                    }
                    if (opened) {
                        this.browserPage.markVisited();
                    }
                }
                break;
            }
                
            case 72:
                BrowserMenu.countEvent("TextCopy");
                this.copyToClipboard(this.browserPage.getFocusedItem().text);
                break;
                
            case 73:
                BrowserMenu.countEvent("ImageURLCopy");
                this.copyToClipboard(this.browserPage.getFocusedItem().resourcePath);
                break;
                
            case 92:
                this.browserPage.cancelInput();
                break;
                
            case 93:
                this.browserPage.backspace();
                break;
                
            case 94:
                this.browserPage.confirmOption();
                break;
                
            case 95:
                this.browserPage.toggleOption();
                break;
                
            // Stops the load and sets progress to -1 so that paintProgress stops advancing it,
            // then refreshes the screen stack.
            case 96:
                this.browserPage.stopLoading();
                this.progress = -1;
                super.canvas.updateScreenStack();
                break;
                
            case 97:
                if (this.browserPage.goBack()) {
                    Layout.logAction((byte) 6, 2);
                }
                break;
                
            case 111: {
                // Offers the focused item for saving as type 1, passing its text, resource path
                // and lastModified.
                ElementInfo item = this.browserPage.getFocusedItem();
                ((BrowserTabCanvas) this.list).showSavePopup((byte) 1, item.text, item.resourcePath, item.lastModified, -1, null);
                break;
            }
                
            case 115: {
                ElementInfo item = this.browserPage.getFocusedItem();
                // A non-empty resourcePath is preferred over the link name. The type is 3 for
                // kind-2 items, 4 when getFileType returns a negative value, and 2 otherwise.
                // Example: a kind-0 item whose file type is -1 gives 4.
                String link = item.resourcePath != null && item.resourcePath.length() > 0 ? item.resourcePath : item.name;
                String fileName = ByteUtil.getFileName(link);
                int fileType = ByteUtil.getFileType(fileName);
                int type = 2;
                if (item.kind == 2) {
                    type = 3;
                } else if (fileType < 0) {
                    type = 4;
                }
                ((BrowserTabCanvas) this.list).showSavePopup((byte) type, item.text, link, 0L, -1, null);
                break;
            }
                
            case 119:
                this.browserPage.editInput();
                break;

            default:
                break;
        }

        // After any command the popup did not swallow, action 11 is logged unless the focused item
        // is of kind 4, 5 or 6; a null focus also logs it.
        ElementInfo focused = this.browserPage.getFocusedItem();
        if (focused == null || focused.kind != 6 && focused.kind != 5 && focused.kind != 4) {
            Layout.logAction((byte) 11, Integer.MAX_VALUE);
        }
    }

    /**
     * Adds the text to the shared clipboard list and shows a non-fatal success message through the
     * list.
     */
    private void copyToClipboard(String text) {
        ClipboardMenu.getInstance().addItem(text);
        this.setFlag(LanguageSettings.translate("qtj_copy_success"), false);
    }

    public final void hideLoading() {
        super.canvas.clearSlowIdle();
    }

    /**
     * Maps load status codes to the state of the progress bar. Codes 510, 710 and 600 break out of
     * the switch into the connecting path at the end, with an empty or download label prefix.
     * Every other handled code returns early, and unlisted codes change nothing.
     */
    public final void showItems(int code, Vector fileInfo) {
        String text = "";
        switch (code) {
            case 510:
            case 710:
                break;
            case 511:
            case 711:
                // Receiving starts the bar at 0 but leaves downloading as it was.
                text = LanguageSettings.translate("qtj_ibg_receiving");
                this.progress = 0;
                this.progressText = text;
                return;
            case 512:
            case 701:
            case 712:
            case 602:
                // Progress lines update only while a load is active (progress not -1) and fileInfo
                // is given. Element 0 is the amount received in K as a decimal string, and element
                // 1, when present, is the total.
                if (this.progress >= 0 && fileInfo != null) {
                    String typeString;
                    if (code == 602) {
                        typeString = new StringBuffer().append(LanguageSettings.translate("qtj_download")).append(":").toString();
                    } else if (code == 701) {
                        typeString = LanguageSettings.translate("qtj_ibg_upload");
                    } else {
                        typeString = LanguageSettings.translate("qtj_ibg_receive_data");
                    }

                    text = (String) fileInfo.elementAt(0);
                    if (Integer.parseInt(text) <= 0) {
                        text = new StringBuffer().append(LanguageSettings.translate("qtj_ibg_receiving")).append("...").toString();
                    } else {
                        text = new StringBuffer().append(typeString).append(" ").append(fileInfo.elementAt(0)).append("K").toString();
                    }

                    // A known nonzero total replaces the creeping estimate with a real percentage.
                    // Example: "30" of "120" gives progress 100*30/120=25 and text ending in "30K
                    // 25%".
                    if (fileInfo.size() > 1) {
                        String sizeStr = (String) fileInfo.elementAt(1);
                        if (sizeStr != null && !sizeStr.equals("0")) {
                            this.downloading = false;
                            this.progress = (100 * Integer.parseInt((String) fileInfo.elementAt(0))) / Integer.parseInt((String) fileInfo.elementAt(1));
                            text = new StringBuffer().append(text).append("  ").append(this.progress).append("%").toString();
                        }
                    }

                    this.progressText = text;
                }
                return;
            case 513:
                this.title = (String) fileInfo.elementAt(0);
                return;
            case 515:
                this.progress = 0;
                text = LanguageSettings.translate("qtj_ibg_receive_image");
                this.progressText = text;
                return;
            case 516:
                if (fileInfo != null) {
                    text = new StringBuffer().append(fileInfo.elementAt(0)).append(LanguageSettings.translate("qtj_ibg_receive_n_image")).toString();
                    this.progressText = text;
                }
                return;
            case 518:
            case 713:
            case 603:
                // under the lock of paintProgress's step, which would otherwise write its old value back
                synchronized (this) {
                    this.progress = -1;
                }
                // When a load ends behind a splash screen whose mode is not 1, the list panel is
                // brought to the front.
                if (super.canvas.getPanel() instanceof SplashScreen) {
                    SplashScreen splash = (SplashScreen) super.canvas.getPanel();
                    if (1 != splash.mode) {
                        super.canvas.showPanel(this.list, true);
                    }
                }
                if (this.list.getCount() == 4) {
                    Layout.logAction((byte) 9, 1);
                }
                super.canvas.updateScreenStack();
                return;
            case 519:
                this.list.resetMode();
                return;
            case 600:
                text = LanguageSettings.translate("qtj_download");
                break;
            case 601:
                text = new StringBuffer().append(LanguageSettings.translate("qtj_download")).append(LanguageSettings.translate("qtj_game_ok")).toString();
                this.progress = 0;
                this.progressText = text;
                return;
            case 801:
                return;
            default:
                return;
        }

        // connecting: start the animated progress bar
        text = new StringBuffer().append(text).append(LanguageSettings.translate("qtj_ibg_connect")).toString();
        // Resetting dotPhase restarts the dots, and downloading=true lets paintProgress creep the
        // bar. requestSlowIdle is paired with clearSlowIdle in hideLoading.
        this.progress = 0;
        this.dotPhase = 0;
        this.progressText = text;
        this.downloading = true;
        super.canvas.requestSlowIdle();
    }

    /**
     * Returns whether menu.openUrl accepted the URL when called with false as its second argument.
     */
    public final boolean isAllowed(String url) {
        return this.menu.openUrl(url, false);
    }

    public void hideMenu() {
        super.canvas.updateScreenStack();
    }

    /**
     * Opens a MIDP TextBox for editing a form field. The result comes back through commandAction,
     * where OK writes the text into browserPage. A maxLength of 0 or less means 256.
     */
    public final void addEntry(String inputText, String value, boolean password, String defaultStr, int maxLength) {
        int maxLen = 256;

        if (maxLength > 0) {
            maxLen = maxLength;
        }

        int constraints;
        // A default string that contains character code 110 in either letter case selects the
        // PHONENUMBER constraint (3), otherwise ANY (0). A password adds the PASSWORD modifier
        // (65536).
        if (defaultStr != null && defaultStr.toLowerCase().indexOf(110) != -1) {
            constraints = 3;
        } else {
            constraints = 0;
        }

        if (password) {
            constraints |= 65536;
        }

        if (inputText == null) {
            inputText = "";
        }

        if (value == null) {
            value = "";
        }

        // The value is cut to maxLen because the TextBox constructor throws
        // IllegalArgumentException when the initial text is longer than the maximum size. Example:
        // maxLength 10 with a 15-character value keeps the first 10.
        if (value.length() > maxLen) {
            value = value.substring(0, maxLen);
        }

        Displayable textBox = new TextBox(inputText, value, maxLen, constraints);
        // The static commands are rebuilt with freshly translated labels. commandAction compares
        // against these same fields, so they must be assigned before addCommand.
        backCommand = new Command(LanguageSettings.translate("qtj_game_back"), 2, 2);
        okCommand = new Command(LanguageSettings.translate("qtj_game_ok"), 4, 1);
        pasteCommand = new Command(LanguageSettings.translate("qtj_mi_paste"), 1, 3);
        textBox.addCommand(okCommand);
        textBox.addCommand(backCommand);

        // Paste is offered only when the clipboard holds items.
        if (ClipboardMenu.getInstance().hasItems()) {
            textBox.addCommand(pasteCommand);
        }

        textBox.setCommandListener(this);
        super.canvas.showScreen(textBox, true);
    }

    public final void openPage(String url) {
        this.menu.showCallBox(url);
    }

    /**
     * Ends any progress display, then reacts by code: 5013 and 5014 give an alert (a warning for
     * 5014), 5015 gives a fatal message through setFlag, and any other code does nothing. If this
     * screen is not the list's current panel, the alert is stored for onUpdate.
     */
    public final void setItem(int errorCode, String msg) {
        this.progress = -1;
        if (errorCode != 5014 && errorCode != 5013) {
            if (errorCode == 5015) {
                this.setFlag(msg, true);
            }
            return;
        }

        if (this.list.getCurrent() == this) {
            int alertType = BrowserMenu.alertTypeError;
            if (errorCode == 5014) {
                alertType = BrowserMenu.alertTypeWarning;
            }

            BrowserMenu.countEvent("connect_warn");
            this.menu.showDialog(msg, 1, alertType);
        } else {
            this.pendingErrorCode = errorCode;
            this.pendingMessage = msg;
        }

        super.canvas.updateScreenStack();
    }

    /**
     * Disables Router input. A mode-1 popup is kept and marked dismissed with dismissState 1;
     * without one, the list goes to mode 3, which onUpdate checks before it touches the overlay.
     */
    public final void showLoading() {
        Router.getInstance().setEnabled(false);
        if (this.popup != null && this.popup.mode == 1) {
            this.popupDismissed = true;
            this.popup.dismissState = 1;
            this.hideMenu();
        } else {
            this.list.setMode(3);
        }
    }

    public final void showError(String message) {
        this.menu.showDialog(message, 1, BrowserMenu.alertTypeError);
    }

    public final void removeEntry(String msg) {
        this.menu.showDialog(msg, 1, BrowserMenu.alertTypeError);
    }

    public final void showFileChooser() {
        this.menu.showFileChooser(this);
    }

    public final void clearItems() {
        this.menu.showUrlInput();
    }

    public final void showMenu() {
        this.menu.showSearchForm();
    }

    /**
     * Handles the TextBox from addEntry. Back returns to the screen stack without saving, OK
     * stores the text into the page first, and paste opens the clipboard menu over the text box,
     * leaving it shown.
     */
    public void commandAction(Command cmd, Displayable display) {
        if (cmd.equals(backCommand)) {
            super.canvas.updateScreenStack();
        } else if (cmd.equals(okCommand)) {
            this.browserPage.setValue(((TextBox) display).getString());
            super.canvas.updateScreenStack();
        } else if (cmd.equals(pasteCommand)) {
            ClipboardMenu.getInstance().show(display, this.menu);
        }
    }

    /**
     * The popup is reset and placed at the new panel top before the viewport is sized, so the
     * offset passed is the popup's height after that reset.
     */
    public void onLayout(int left, int top, int right, int bottom) {
        super.onLayout(left, top, right, bottom);

        if (this.popup != null) {
            this.popup.reset();
            this.popup.setPosition(0, super.bounds.top);
        }

        int offset = this.popup == null ? 0 : this.popup.bounds.height;
        this.browserPage.setViewport(right, bottom, offset);
    }

    /**
     * Must run before the other methods: it stores the list, takes a Rect built from the list's
     * bounds, and creates browserPage with the current popup height as its offset.
     */
    public void attach(SelectableList currentList) {
        this.list = currentList;
        super.bounds = new Rect(currentList.bounds);
        int height = this.popup != null ? this.popup.bounds.height : 0;
        this.browserPage = Router.createPage(this, super.bounds.width, super.bounds.height, height);
        Layout.setRedraw(true);
    }

    /**
     * Puts the file URL built from name and base into the page's input; the call is ignored before
     * attach.
     */
    public final void handleSelection(String name, String base) {
        if (this.browserPage != null) {
            this.browserPage.setInputText(FileManager.toFileUrl(name, base));
        }
    }

    /**
     * Offers a download. request is parsed as a long size, and 0 is used if parsing fails. With
     * file API support a type-2 save popup is shown; otherwise an alert is shown for the URL.
     */
    public final void showDialog(String title, String url, String request, Hashtable headers) {
        this.progress = -1;
        if (BrowserConfig.checkFileApi()) {
            long size = 0L;

            try {
                size = Long.parseLong(request);
            } catch (Exception e) {
                // Ignore parse errors
            }

            this.menu.pageStack.showSavePopup((byte) 2, title, url, size, -1, headers);
        } else {
            this.menu.showPressLinkAlert(url);
        }

        super.canvas.updateScreenStack();
    }

    public final void updateField(String title, String url) {
        // A null url and the configured start page are never added to visits or history.
        if (url != null && !url.equals(BrowserConfig.startPage)) {
            HistoryScreen.addVisit(title, url);
            HistoryScreen.addHistory(title, url);
        }
    }

    /**
     * Turns a page-relative dirty area into canvas coordinates by adding the panel top and the
     * popup height to the top edge, mirroring paintContent. Example: panel top 20, popup 30 and
     * page top 5 mark from y 55.
     */
    public final void setBounds(int left, int top, int right, int bottom) {
        int adjTop = super.bounds.top + top;
        if (this.popup != null) {
            adjTop += this.popup.bounds.height;
        }

        super.canvas.markDirty(left, adjTop, right, bottom);
    }

    /**
     * Returns true only after it has shown the form-fill context menu, which needs form fill
     * enabled and at least one stored entry. loadAll runs before the count is read.
     */
    public final boolean isBusy() {
        if (!BrowserConfig.formFillEnabled) {
            return false;
        } else {
            BookmarkTree.loadAll();
            if (BookmarkTree.formFillEntries.size() == 0) {
                return false;
            } else {
                ((BrowserTabCanvas) this.list).showContextMenu(false);
                return true;
            }
        }
    }

    /**
     * Returns true when it has asked to save, which happens when form fill is on and no entry
     * matches title and url. A match or disabled form fill returns false without a dialog.
     */
    public final boolean confirmAction(String title, String url) {
        if (!BrowserConfig.formFillEnabled) {
            return false;
        } else {
            int index = BookmarkTree.findFormFillEntry(title, url);
            if (index >= 0) {
                return false;
            } else {
                this.menu.showDialog(LanguageSettings.translate("qtj_userinfo_save_confirm"), 
                    4, BrowserMenu.alertTypeWarning);
                return true;
            }
        }
    }

    /**
     * Builds the download result text. Reason 0 reports success, 1 reports failure with the
     * disk-space note, and any other value reports failure with the check-reason note. The file
     * name is wrapped in single quotes.
     */
    public final void setItemText(int reason, String filename) {
        String message = new StringBuffer().append(LanguageSettings.translate("qtj_ibg_file")).append(" '").append(filename).toString();
        if (reason == 0) {
            message = new StringBuffer().append(message).append("' ").append(LanguageSettings.translate("qtj_ibg_downloaded_success")).toString();
        } else {
            message = new StringBuffer().append(message).append("' ").append(LanguageSettings.translate("qtj_ibg_downloaded_fail")).toString();
            if (reason == 1) {
                message = new StringBuffer().append(message).append(LanguageSettings.translate("qtj_ibg_outof_disk_space")).toString();
            } else {
                message = new StringBuffer().append(message).append(LanguageSettings.translate("qtj_ibg_check_reason")).toString();
            }
        }

        this.menu.showDialog(message, 1, BrowserMenu.alertTypeError);
        super.canvas.updateScreenStack();
    }

    public final void refresh() {
        super.canvas.repaintAll();
    }

    public final void finish() {
        ((BrowserTabCanvas) this.list).cancelSelection();
    }

    /**
     * Appends the pasted text to the current input; when setValue returns true, the form-limit
     * message is shown as non-fatal.
     */
    public final void pasteText(String filename) {
        String inputText = this.browserPage.getInputText();
        boolean result = this.browserPage.setValue(new StringBuffer().append(inputText).append(filename).toString());
        if (result) {
            this.list.showMessage(LanguageSettings.translate("qtj_past_exceed_form_limit"), false);
        }
    }

    public final void showMessage(String params, String threadId) {
        this.menu.sendSmsAsync(params, threadId, this.menu);
    }

    /**
     * Keeps a mode-1 popup on screen only while Router is disabled, resetting its dismissState to
     * 0; otherwise hideOverlay re-enables Router. firstLoad is cleared either way.
     */
    public final void resumeOverlay() {
        if (this.popup != null && this.popup.mode == 1 && !Router.getInstance().isEnabled()) {
            this.popup.dismissState = 0;
            this.popupDismissed = true;
        } else {
            this.hideOverlay();
        }

        this.browserPage.firstLoad = false;
    }

    public final void hideOverlay() {
        this.popupDismissed = false;
        Router.getInstance().setEnabled(true);
    }

    // ViewController names for resumeOverlay, showOverlay and setValue.
    public final void showHome() {
        this.resumeOverlay();
    }

    public final void setTitle(int type, String text) {
        this.showOverlay(type, text);
    }

    public final void setNumber(String message, int alertType) {
        this.setValue(message, alertType);
    }

    /**
     * A drag from the caret starts the text selection (command 128).
     */
    public final void onSelectionChanged() {
        this.list.onKeyCommand(128, -1);
    }

    /**
     * Clears the dismissed mark and sets the popup's dismissState to -1; the popup itself stays in
     * place.
     */
    public final void closeOverlay() {
        this.popupDismissed = false;
        if (this.popup != null) {
            this.popup.dismissState = -1;
        }
    }

    public final void setFlag(String text, boolean isFatal) {
        this.list.showMessage(text, isFatal);
    }

    /**
     * A positive type installs a new Toast: type 1 uses mode 2, and higher types use mode 1, the
     * mode whose popup gets the first look at input. Zero or a negative type removes the popup.
     * Either way the viewport is resized with the new offset.
     */
    public final void showOverlay(int type, String text) {
        if (type > 0) {
            int mode = 1;
            if (type == 1) {
                mode = 2;
            }

            this.popup = new Toast((byte) mode, text, this.list, this, false);
            this.popup.setPosition(0, super.bounds.top);
            this.browserPage.setViewport(super.bounds.width, super.bounds.height, this.popup.bounds.height);
            return;
        }

        this.popup = null;
        this.browserPage.setViewport(super.bounds.width, super.bounds.height, 0);
    }

    /**
     * The popup is cleared before resumeOverlay runs, so resumeOverlay always takes its
     * hideOverlay path here and Router input is re-enabled.
     */
    public final void finishDownload() {
        BrowserConfig.markVisited(UrlUtil.normalize(this.browserPage.getUrl(), false));
        this.popup = null;
        this.browserPage.setViewport(super.bounds.width, super.bounds.height, 0);
        this.resumeOverlay();
        this.hideMenu();
    }

    /**
     * Draws the bar only when progressText is set. The width is reduced by 3 for the left inset,
     * and the fill covers progress percent of the inner width. Example: width 100 becomes 97, and
     * progress 50 gives fillWidth 50*93/100=46.
     */
    public final void paintProgress(int x, int y, int width, int height, Graphics g) {
        if (this.progressText != null) {
            width -= 3;
            StringBuffer text = new StringBuffer(this.progressText);

            // Each paint shows dotPhase dots and then advances it, so the label cycles through 0
            // to 3 dots.
            for (byte i = 0; i < this.dotPhase; i++) {
                text.append('.');
            }

            this.dotPhase = (byte) ((this.dotPhase + 1) % 4);
            Font font = UiTheme.getFont();
            g.setFont(font);
            int borderColor = UiTheme.palette[19];
            g.setColor(UiTheme.palette[18]);
            g.fillRect(4, y + 1, width - 2, height - 2);
            g.setColor(borderColor);
            Layout.drawOutline(3, y, width, height, g);
            int fillWidth = this.progress * (width - 4) / 100;
            if (fillWidth > 0) {
                g.setColor(UiTheme.palette[25]);
                g.fillRect(4, y + 1, fillWidth - 2, height - 2);
            }

            int textColor = UiTheme.palette[20];
            int highlightColor = UiTheme.palette[21];
            int shadowColor = UiTheme.palette[22];
            // A highlight line and a shadow line mark the right edge of the fill.
            g.setColor(highlightColor);
            g.drawLine(fillWidth + 3 - 1, y + 1, fillWidth + 3 - 1, y + height - 2);
            g.setColor(shadowColor);
            g.drawLine(fillWidth + 3, y + 1, fillWidth + 3, y + height - 2);
            g.setColor(textColor);
            // Anchor 20 is TOP|LEFT, and the text is centred vertically in the bar.
            UiTheme.drawString(text.toString(), 6, y + (height - font.getHeight()) / 2, 20, g);
            Rect clipRect = ByteUtil.getClipRect(g);
            g.setClip(3, y, fillWidth, height);
            ByteUtil.restoreClip(clipRect, g);
            // While connecting, progress creeps up by 4 per paint and stops at 96 or above, so the
            // bar never shows done before a real total arrives; a load ended meanwhile (-1) stays ended.
            synchronized (this) {
                if (this.progress >= 0 && this.progress < 96 && this.downloading) {
                    this.progress += 4;
                }
            }
        }
    }

    /**
     * Info alerts use dialog mode 4, and all other alerts use mode 1.
     */
    public final void setValue(String message, int alertType) {
        int mode = 1;
        if (alertType == BrowserMenu.alertTypeInfo) {
            mode = 4;
        }

        this.menu.showDialog(message, mode, alertType);
    }
}
