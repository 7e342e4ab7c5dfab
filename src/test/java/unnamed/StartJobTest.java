package unnamed;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartJobTest {
    @Test
    public void startShowsTheStartPage() throws Exception {
        BrowserMenu menu = Program.start();
        assertNotNull(menu.pageStack.getCurrent());
    }
}
