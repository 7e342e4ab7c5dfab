package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** Job 23 of jobs.md: the social connect, then the news poll of the config sync server, shown in the menu. */
public class NewsJobsTest {

    /** The labels of the social submenu (216), opened from the menu as its items do. */
    static Vector socialMenu(BrowserTabCanvas tabs) throws Exception {
        tabs.onClose();
        tabs.onKeyCommand(3, -1);
        tabs.onKeyCommand(216, -1);
        MenuPanel shown = tabs.menuPanel;
        while (PageJobsTest.field(shown, MenuPanel.class, "subMenu") != null) {
            shown = (MenuPanel) PageJobsTest.field(shown, MenuPanel.class, "subMenu");
        }
        Vector items = (Vector) PageJobsTest.field(shown, MenuPanel.class, "items");
        Vector labels = new Vector();
        for (int i = 0; i < items.size(); i++) {
            labels.addElement(((MenuItem) items.elementAt(i)).label);
        }
        tabs.menuPanel = null;
        return labels;
    }

    @Test
    public void connectThenTheNewsPollShowsTheMessageCount() throws Exception {
        final BrowserMenu first = Program.startSettled();
        Program.waitFor(new Program.Condition() {
            public boolean holds() {
                return first.pageStack.getCount() > 1; // the help page of the first start
            }
        }, 30000);
        // The sync sends one setting at a time: the hot words first, the login pages on the next start.
        BrowserMenu menu = Program.restart();
        Program.waitFor(new Program.Condition() {
            public boolean holds() {
                return BrowserConfig.loginUrls.size() > 0;
            }
        }, 30000);
        assertTrue(socialMenu(menu.pageStack).contains(LanguageSettings.translate("qtj_menu_facebook_connect")));
        int tabs = menu.pageStack.getCount(); // the start page and the help page kept at exit
        menu.pageStack.onKeyCommand(221, -1);
        BrowserPage page = Program.waitForPage(BrowserConfig.facebookConnectUrl).browserPage;
        PageJobsTest.tap(page, PageJobsTest.field(page, "name", 0));
        PageJobsTest.type(menu, "Ann");
        PageJobsTest.tap(page, PageJobsTest.field(page, "Connect", 0));
        // The page with the token: the browser keeps it and goes back to the start page.
        Program.waitFor(new Program.Condition() {
            public boolean holds() {
                Program.paint();
                return SettingsStore.getInstance().getBoolean(524362);
            }
        }, 20000);
        assertEquals(tabs, menu.pageStack.getCount());
        assertEquals(0, menu.pageStack.current);
        // The news is polled when the sync has run, on the next start (or every five minutes).
        menu = Program.restart();
        Program.waitFor(new Program.Condition() {
            public boolean holds() {
                return BrowserConfig.pendingCount > 0;
            }
        }, 30000);
        Vector labels = socialMenu(menu.pageStack);
        assertTrue(labels.toString(), labels.contains(LanguageSettings.translate("qtj_facebook_hi") + " Ann"));
        assertTrue(labels.toString(), labels.contains(LanguageSettings.translate("qtj_menu_facebook_message") + "(3)"));
        // Logout, picked with the digit it shows (4, below the greeting that has none), confirmed:
        // the menu offers to connect again and the count is gone.
        Program.menu("254");
        assertNotNull(menu.pageStack.alertPanel);
        menu.pageStack.onKeyCommand(98, -1);
        labels = socialMenu(menu.pageStack);
        assertTrue(labels.toString(), labels.contains(LanguageSettings.translate("qtj_menu_facebook_connect")));
        assertTrue(labels.toString(), labels.contains(LanguageSettings.translate("qtj_menu_facebook_message")));
    }
}
