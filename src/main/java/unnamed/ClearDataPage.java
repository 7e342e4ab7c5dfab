/*
 * Drives the browser's settings form and its clear-data confirmation flow, reading and writing
 * static fields of BrowserConfig. show builds the settings form on first use and selects each
 * choice from the current config. The save command maps the selections back, and reloadSettings
 * then passes them to the host and saves them. Restoring defaults goes through a separate
 * confirmation form, and clearing data goes through an alert whose OK wipes each category ticked
 * in clearChoice. One commandAction serves the settings form, both confirmation screens and the
 * clear-data form, and tells them apart by comparing against the Command objects held in fields.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Built with the owning BrowserMenu, whose display and pageStack it uses for navigation and
 * messages.
 */
public final class ClearDataPage implements CommandListener {
    BrowserMenu host;
    /**
     * cancelClearCommand returns to clearDataForm, and confirmClearCommand reads clearChoice, so
     * both must be set before those commands fire.
     */
    Form clearDataForm;
    ChoiceGroup clearChoice;
    /**
     * Clear and back belong to the clear-data screen; the OK/cancel pair below goes on the
     * confirmation alert built in commandAction.
     */
    Command clearCommand = new Command(LanguageSettings.translate("qtj_mi_clear"), Command.SCREEN, 1);
    Command backCommand = new Command(LanguageSettings.translate("qtj_game_back"), Command.BACK, 1);
    private Command confirmClearCommand = new Command(LanguageSettings.translate("qtj_game_ok"), Command.SCREEN, 1);
    private Command cancelClearCommand = new Command(LanguageSettings.translate("qtj_game_cancel"), Command.BACK, 1);
    /**
     * Null until the first show; that null check is what makes the form get built only once.
     */
    Form settingsForm;
    private ChoiceGroup fontSizeChoice;
    private ChoiceGroup imageModeChoice;
    private ChoiceGroup preloadChoice;
    private ChoiceGroup shortcutStyleChoice;
    private ChoiceGroup cookiesChoice;
    private ChoiceGroup sliceChoice;
    private ChoiceGroup pageBufferChoice;
    private ChoiceGroup screenBufferChoice;
    private ChoiceGroup formFillChoice;
    private ChoiceGroup shortcutHintChoice;
    /**
     * Save and restore sit on the settings form; the restore OK/cancel pair goes on the
     * confirmation form created when restore is chosen.
     */
    private Command saveCommand = new Command(LanguageSettings.translate("qtj_browser_save_as_default"), Command.OK, 0);
    private Command restoreDefaultsCommand = new Command(LanguageSettings.translate("qtj_browser_recover_default"), Command.OK, 1);
    private Command settingsBackCommand = new Command(LanguageSettings.translate("qtj_game_back"), Command.BACK, 0);
    private Command restoreConfirmCommand = new Command(LanguageSettings.translate("qtj_game_ok"), Command.SCREEN, 1);
    private Command restoreCancelCommand = new Command(LanguageSettings.translate("qtj_game_cancel"), Command.BACK, 1);
    /**
     * Set by each constructor call, so it refers to the most recently created page.
     */
    public static ClearDataPage instance;

    public ClearDataPage(final BrowserMenu host) {
        this.host = host;
        ClearDataPage.instance = this;
    }

    /**
     * The form is built once and then reused. On every show, each choice is re-selected from the
     * current BrowserConfig values, so unsaved edits are discarded.
     */
    void show() {
        // Items are appended in a different order than they are created; commandAction reads each
        // choice through its field, so the display order can change without touching the mapping.
        if (this.settingsForm == null) {
            this.settingsForm = new Form(LanguageSettings.translate("qtj_browser_setting"));
            this.fontSizeChoice = new ChoiceGroup(LanguageSettings.translate("qtj_browser_font_size"), ChoiceGroup.POPUP, new String[]{LanguageSettings.translate("qtj_browser_small_font"), LanguageSettings.translate("qtj_browser_middle_font"), LanguageSettings.translate("qtj_browser_large_font")}, null);
            this.imageModeChoice = new ChoiceGroup(LanguageSettings.translate("qtj_browser_view_pic"), ChoiceGroup.POPUP, new String[]{LanguageSettings.translate("qtj_image_hide"), LanguageSettings.translate("qtj_image_tiny"), LanguageSettings.translate("qtj_image_low"), LanguageSettings.translate("qtj_image_normal"), LanguageSettings.translate("qtj_image_high")}, null);
            this.preloadChoice = new ChoiceGroup(LanguageSettings.translate("qtj_browser_preload"), ChoiceGroup.POPUP, new String[]{LanguageSettings.translate("qtj_mi_open"), LanguageSettings.translate("qtj_mi_close")}, null);
            this.shortcutStyleChoice = new ChoiceGroup(LanguageSettings.translate("qtj_browser_shortcuts_setting"), ChoiceGroup.POPUP, new String[]{LanguageSettings.translate("qtj_browser_shortcuts_qq_style"), LanguageSettings.translate("qtj_browser_shortcuts_uc_style")}, null);
            this.cookiesChoice = new ChoiceGroup(LanguageSettings.translate("qtj_browser_cookies_setting"), ChoiceGroup.POPUP, new String[]{LanguageSettings.translate("qtj_mi_use"), LanguageSettings.translate("qtj_mi_unuse")}, null);
            // Positions 0–4 are fixed sizes in K, 5 means no paging and 6 is Custom; show and the
            // save branch both depend on these positions.
            this.sliceChoice = new ChoiceGroup(LanguageSettings.translate("qtj_slice_setting"), ChoiceGroup.POPUP, new String[]{"10K", "20K", "50K", "100K", "200K", LanguageSettings.translate("qtj_ibg_nopaged"), "Custom"}, null);
            // Labels are 0, 2, 5 and 10 pages plus Custom, at positions 0–4.
            this.pageBufferChoice = new ChoiceGroup(LanguageSettings.translate("qtj_page_buffer_setting"), ChoiceGroup.POPUP, new String[]{new StringBuffer().append("0").append(LanguageSettings.translate("qtj_ibg_page")).toString(), new StringBuffer().append("2").append(LanguageSettings.translate("qtj_ibg_page")).toString(), new StringBuffer().append("5").append(LanguageSettings.translate("qtj_ibg_page")).toString(), new StringBuffer().append("10").append(LanguageSettings.translate("qtj_ibg_page")).toString(), new StringBuffer().append("Custom").toString()}, null);
            this.screenBufferChoice = new ChoiceGroup(LanguageSettings.translate("qtj_screen_buffer_setting"), ChoiceGroup.POPUP, new String[]{LanguageSettings.translate("qtj_screen_buffer_setting_on"), LanguageSettings.translate("qtj_screen_buffer_setting_off")}, null);
            this.formFillChoice = new ChoiceGroup(LanguageSettings.translate("qtj_formfill_setting"), ChoiceGroup.POPUP, new String[]{LanguageSettings.translate("qtj_mi_open"), LanguageSettings.translate("qtj_mi_close")}, null);
            this.shortcutHintChoice = new ChoiceGroup(LanguageSettings.translate("qtj_shortcut_key_indicate"), ChoiceGroup.POPUP, new String[]{LanguageSettings.translate("qtj_mi_open"), LanguageSettings.translate("qtj_mi_close")}, null);
            this.settingsForm.append(this.fontSizeChoice);
            this.settingsForm.append(this.imageModeChoice);
            this.settingsForm.append(this.shortcutStyleChoice);
            this.settingsForm.append(this.cookiesChoice);
            this.settingsForm.append(this.preloadChoice);
            this.settingsForm.append(this.sliceChoice);
            this.settingsForm.append(this.formFillChoice);
            this.settingsForm.append(this.pageBufferChoice);
            this.settingsForm.append(this.screenBufferChoice);
            this.settingsForm.append(this.shortcutHintChoice);
            this.settingsForm.addCommand(this.saveCommand);
            this.settingsForm.addCommand(this.restoreDefaultsCommand);
            this.settingsForm.addCommand(this.settingsBackCommand);
            this.settingsForm.setCommandListener(this);
        }
        // Font index and image mode are used directly as positions, so they must stay within 0–2
        // and 0–4 or setSelectedIndex throws IndexOutOfBoundsException.
        this.fontSizeChoice.setSelectedIndex(BrowserConfig.fontIndex, true);
        this.imageModeChoice.setSelectedIndex(BrowserConfig.skinType, true);
        // Boolean settings map true to position 0 (open/use/on) and false to position 1.
        this.preloadChoice.setSelectedIndex((BrowserConfig.cacheEnabled ? 0 : 1), true);
        this.shortcutStyleChoice.setSelectedIndex((BrowserConfig.tipsEnabled ? 0 : 1), true);
        this.cookiesChoice.setSelectedIndex((BrowserConfig.cookiesEnabled ? 0 : 1), true);
        // pageSize 0 means no paging (position 5) and 300 selects Custom (position 6); for example
        // a pageSize of 50 selects 50K at position 2. Any other value leaves the previous
        // selection in place.
        switch (BrowserConfig.pageSize) {
            case 0: {
                this.sliceChoice.setSelectedIndex(5, true);
                break;
            }
            case 10: {
                this.sliceChoice.setSelectedIndex(0, true);
                break;
            }
            case 20: {
                this.sliceChoice.setSelectedIndex(1, true);
                break;
            }
            case 50: {
                this.sliceChoice.setSelectedIndex(2, true);
                break;
            }
            case 100: {
                this.sliceChoice.setSelectedIndex(3, true);
                break;
            }
            case 200: {
                this.sliceChoice.setSelectedIndex(4, true);
                break;
            }
            case 300: {
                this.sliceChoice.setSelectedIndex(6, true);
                break;
            }
        }
        // A stored -1 shows as 0 pages and 20 shows as Custom; any other unlisted value keeps the
        // previous selection.
        switch (BrowserConfig.pageBufferCount) {
            case -1: {
                this.pageBufferChoice.setSelectedIndex(0, true);
                break;
            }
            case 2: {
                this.pageBufferChoice.setSelectedIndex(1, true);
                break;
            }
            case 5: {
                this.pageBufferChoice.setSelectedIndex(2, true);
                break;
            }
            case 10: {
                this.pageBufferChoice.setSelectedIndex(3, true);
                break;
            }
            case 20: {
                this.pageBufferChoice.setSelectedIndex(4, true);
                break;
            }
        }
        this.screenBufferChoice.setSelectedIndex((BrowserConfig.screenBuffer ? 0 : 1), true);
        this.formFillChoice.setSelectedIndex((BrowserConfig.formFillEnabled ? 0 : 1), true);
        this.shortcutHintChoice.setSelectedIndex((BrowserConfig.shortcutHints ? 0 : 1), true);
    }

    public final void commandAction(final Command command, final Displayable displayable) {
        // Clearing asks first: the alert carries the confirm and cancel commands, and this same
        // listener receives both.
        if (command.equals(this.clearCommand)) {
            final Alert alert;
            (alert = new Alert("")).setString(LanguageSettings.translate("qtj_clear_record_msg"));
            alert.addCommand(this.confirmClearCommand);
            alert.addCommand(this.cancelClearCommand);
            alert.setCommandListener(this);
            this.host.display.showAlert(alert);
            return;
        }
        if (command.equals(this.backCommand)) {
            // Back from the clear-data screen leaves through the host display's screen stack.
            this.host.display.updateScreenStack();
            return;
        }
        if (command.equals(this.saveCommand)) {
            // The font index is written, and the Front counter set, only when the choice changed;
            // position 1 sets the counter to 0, position 2 sets it to 1, and position 0 leaves it
            // untouched.
            if (BrowserConfig.fontIndex != (byte) this.fontSizeChoice.getSelectedIndex()) {
                BrowserConfig.fontIndex = (byte) this.fontSizeChoice.getSelectedIndex();
                if (BrowserConfig.fontIndex == 1) {
                    BrowserMenu.setCounter("Front", 0);
                } else if (BrowserConfig.fontIndex == 2) {
                    BrowserMenu.setCounter("Front", 1);
                }
            }
            // Image mode stores the raw position; each boolean is true only for position 0.
            BrowserConfig.skinType = (byte) this.imageModeChoice.getSelectedIndex();
            BrowserConfig.cacheEnabled = (this.preloadChoice.getSelectedIndex() == 0);
            BrowserConfig.tipsEnabled = (this.shortcutStyleChoice.getSelectedIndex() == 0);
            BrowserConfig.cookiesEnabled = (this.cookiesChoice.getSelectedIndex() == 0);
            // This is the inverse of show's mapping. Custom (6) parses StringTable.settings[20]
            // and truncates it to short; a non-numeric entry throws NumberFormatException out of
            // commandAction before reloadSettings runs, with the fields above already changed in
            // BrowserConfig.
            switch (this.sliceChoice.getSelectedIndex()) {
                case 0: {
                    BrowserConfig.pageSize = 10;
                    break;
                }
                case 1: {
                    BrowserConfig.pageSize = 20;
                    break;
                }
                case 2: {
                    BrowserConfig.pageSize = 50;
                    break;
                }
                case 3: {
                    BrowserConfig.pageSize = 100;
                    break;
                }
                case 4: {
                    BrowserConfig.pageSize = 200;
                    break;
                }
                case 5: {
                    BrowserConfig.pageSize = 0;
                    break;
                }
                case 6: {
                    BrowserConfig.pageSize = (short) Integer.parseInt(StringTable.settings[20]);
                    break;
                }
            }
            // Position 0 stores -1 rather than 0; Custom (4) parses StringTable.settings[21] the
            // same way as the slice setting.
            switch (this.pageBufferChoice.getSelectedIndex()) {
                case 0: {
                    BrowserConfig.pageBufferCount = -1;
                    break;
                }
                case 1: {
                    BrowserConfig.pageBufferCount = 2;
                    break;
                }
                case 2: {
                    BrowserConfig.pageBufferCount = 5;
                    break;
                }
                case 3: {
                    BrowserConfig.pageBufferCount = 10;
                    break;
                }
                case 4: {
                    BrowserConfig.pageBufferCount = (short) Integer.parseInt(StringTable.settings[21]);
                    break;
                }
            }
            if (this.screenBufferChoice.getSelectedIndex() == 0) {
                BrowserConfig.screenBuffer = true;
            } else {
                BrowserConfig.screenBuffer = false;
            }
            BrowserConfig.formFillEnabled = (this.formFillChoice.getSelectedIndex() == 0);
            BrowserConfig.shortcutHints = (this.shortcutHintChoice.getSelectedIndex() == 0);
            // Downloading is switched off on every save, whatever its value was before.
            BrowserConfig.enableDownload = false;
            // Must run after every field is written, because it hands the current BrowserConfig to
            // host.initSettings and then calls BrowserMenu.saveSettings.
            this.reloadSettings();
            this.host.display.updateScreenStack();
            this.host.pageStack.showMessage(LanguageSettings.translate("qtj_browser_setting_save_success"), false);
            return;
        }
        if (command.equals(this.restoreConfirmCommand)) {
            // Defaults are reset before reloadSettings so the reset values are the ones saved, and
            // show runs last so the reused form re-selects them.
            this.host.resetDefaults();
            this.reloadSettings();
            this.host.display.updateScreenStack();
            this.show();
            return;
        }
        if (command.equals(this.restoreCancelCommand)) {
            this.host.display.updateScreenStack();
            return;
        }
        if (command.equals(this.restoreDefaultsCommand)) {
            final Form form;
            (form = new Form("")).append(LanguageSettings.translate("qtj_browser_setting_recover_default_info"));
            form.addCommand(this.restoreConfirmCommand);
            form.addCommand(this.restoreCancelCommand);
            form.setCommandListener(this);
            this.host.display.showScreen(form, true);
            return;
        }
        if (command.equals(this.settingsBackCommand)) {
            this.host.display.updateScreenStack();
            return;
        }
        // The clearChoice entries are read by fixed position 0–6: history, cache, clipboard,
        // cookies, input history, bookmarks and form data. clearChoice must therefore hold
        // at least 7 items, or the array index fails.
        if (command.equals(this.confirmClearCommand)) {
            // The flag array is sized from the list, and getSelectedFlags fills one boolean per
            // item.
            final boolean[] selected = new boolean[this.clearChoice.size()];
            this.clearChoice.getSelectedFlags(selected);
            if (selected[0]) {
                HistoryScreen.clearHistory();
            }
            if (selected[1]) {
                SessionStore.clearEntries(1);
            }
            if (selected[2]) {
                ClipboardMenu.getInstance().clearAll();
            }
            if (selected[3]) {
                SessionStore.clearSession();
                // Before the session is reset, a pending check-in, a new message or a positive
                // pending count clears badgeCounted.
                if (BrowserConfig.newCheckIn || BrowserConfig.newMessage || BrowserConfig.pendingCount > 0) {
                    BrowserConfig.badgeCounted = false;
                }
                BrowserConfig.resetSession();
                BrowserConfig.resetDrafts();
            }
            if (selected[4]) {
                this.host.clearInputHistory();
            }
            if (selected[5]) {
                BookmarkTree.clearBookmarks();
            }
            if (selected[6]) {
                BookmarkTree.clearFormData();
            }
            // The screen stack is updated before the success alert appears, and the alert
            // dismisses itself after 2000 ms.
            this.host.display.updateScreenStack();
            final Alert successAlert;
            (successAlert = new Alert("")).setString(LanguageSettings.translate("qtj_clear_data_success"));
            successAlert.setTimeout(2000);
            this.host.display.showAlert(successAlert);
            return;
        }
        if (command.equals(this.cancelClearCommand)) {
            // Cancel returns to the clear-data form without clearing anything.
            this.host.display.showScreen(this.clearDataForm, false);
        }
    }

    /**
     * Called after a save and after a restore; host.initSettings runs before
     * BrowserMenu.saveSettings.
     */
    public final void reloadSettings() {
        this.host.initSettings();
        BrowserMenu.saveSettings();
    }
}
