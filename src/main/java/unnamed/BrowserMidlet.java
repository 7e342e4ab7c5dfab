package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that starts the browser: loads the string bundle, attaches the canvas and runs
 * {@link BrowserMenu#startup()} on its own thread, since start-up waits for the first paint.
 */
public class BrowserMidlet extends MIDlet {
    private BrowserMenu menu;

    protected void startApp() {
        // startApp runs again on resume from a pause; keeping the menu makes start-up run only
        // once.
        if (menu != null) {
            return;
        }
        LanguageSettings.getInstance().detectLanguage();
        final BrowserMenu browserMenu = new BrowserMenu(GameCanvas.getInstance().attach(this));
        menu = browserMenu;
        new Thread() {
            public void run() {
                browserMenu.startup();
            }
        }.start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // Nothing is saved when the MIDlet is destroyed before startApp ran.
        if (menu != null) {
            menu.shutdownSave();
        }
    }
}
