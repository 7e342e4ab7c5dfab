/*
 * Shows a form with a two-entry exclusive choice of interface language and maps between the choice
 * index and the codes used by LanguageSettings: index 0 to code 1, index 1 to code 11, and unknown
 * values to index 0 or code 1. show() preselects the entry for the current language and records
 * that index. The OK handler compares the pick with the recorded index to decide whether to apply
 * it at once or pass it through the owner's dialog.
 */
package unnamed;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class LanguageSelectScreen implements CommandListener {

    private BrowserMenu owner;
    private Form form;
    private ChoiceGroup languageChoice;
    private LanguageSettings languageSettings;
    /**
     * Command labels and the tip text are translated once, when the screen is constructed, in
     * whatever language is active then.
     */
    private Command cancelCommand = new Command(LanguageSettings.translate("qtj_game_cancel"), Command.BACK, 0);
    private Command okCommand = new Command(LanguageSettings.translate("qtj_game_ok"), Command.OK, 0);
    /**
     * Static so that code outside this class can read the chosen code; it stays -1 until OK is
     * first pressed.
     */
    public static short languageCode = -1;
    private short initialLanguage;
    private String tipText = LanguageSettings.translate("qtj_ibg_language_setting_tips");

    public LanguageSelectScreen(BrowserMenu owner) {
        this.owner = owner;
        this.languageSettings = LanguageSettings.getInstance();
    }

    /**
     * Cancel needs no branch of its own: every command, OK included, ends by updating the owner's
     * screen stack.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command.equals(this.okCommand)) {
            short selected = (short) this.languageChoice.getSelectedIndex();
            switch (selected) {
                case 0:
                    languageCode = 1;
                    break;
                case 1:
                    languageCode = 11;
                    break;
                default:
                    languageCode = 1;
            }
            // A changed choice is not applied here. It only shows a sample sentence and a tip
            // through the owner's dialog, with languageCode left set for that handler. Choosing
            // the current language applies and saves it immediately.
            if (selected != this.initialLanguage) {
                String samplePrefix = LanguageSettings.translate("qtj_language_sample");
                String sample;
                switch (selected) {
                    case 0:
                        sample = samplePrefix + "This is English.";
                        break;
                    case 1:
                        sample = samplePrefix + "Ini adalah bahasa Indonesia.";
                        break;
                    default:
                        sample = samplePrefix + "This is English.";
                }

                String message = sample + "\n" + this.tipText;
                this.owner.showDialog(message, 2, BrowserMenu.languageChangeDialogId);
            } else {
                this.languageSettings.setLanguage(languageCode);
            }
        }

        this.owner.display.updateScreenStack();
    }

    public final void show() {
        // The form is built on first use and then reused, so later calls only reset the selection.
        if (this.form == null) {
            this.form = new Form(LanguageSettings.translate("qtj_ibg_language_select_language"));
            this.languageChoice = new ChoiceGroup(null, ChoiceGroup.EXCLUSIVE, new String[]{"English", "Bahasa Indonesia"}, null);
            this.form.append(this.languageChoice);
            this.form.addCommand(this.okCommand);
            this.form.addCommand(this.cancelCommand);
            this.form.setCommandListener(this);
        }

        // initialLanguage must be set here before OK can be pressed, because commandAction
        // compares the new pick against it.
        switch (LanguageSettings.language) {
            case 1:
                this.initialLanguage = 0;
                break;
            case 11:
                this.initialLanguage = 1;
                break;
            default:
                this.initialLanguage = 0;
        }

        this.languageChoice.setSelectedIndex(this.initialLanguage, true);
        this.owner.display.showScreen(this.form, true);
    }
}
