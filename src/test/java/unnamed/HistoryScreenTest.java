package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

public class HistoryScreenTest {
    @Before
    public void setUp() {
        Emulator.install();
    }

    @Test
    public void clearingHistoryEmptiesTheList() {
        HistoryScreen.addHistory("One", "http://one.example/");
        HistoryScreen.addHistory("Two", "http://two.example/");
        assertEquals(2, HistoryScreen.getHistory().size());

        HistoryScreen.clearHistory();
        assertEquals(0, HistoryScreen.getHistory().size());
        assertEquals(0, SettingsStore.getInstance().loadList((byte) 1).size());
    }
}
