package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class LanguageSettingsTest {
    @Before
    public void setUp() {
        Emulator.install();
    }

    @After
    public void tearDown() {
        LanguageSettings.getInstance().setLanguage((short) 1);
    }

    @Test
    public void indonesianIsKeptInDb9AndLabelsComeFromItsBundle() throws Exception {
        LanguageSettings.getInstance().setLanguage((short) 11);

        byte[] saved = SettingsStore.read("db9", 1);
        assertEquals("id", new DataInputStream(new ByteArrayInputStream(saved)).readUTF());
        assertEquals(11, LanguageSettings.language);
        assertEquals("Kembali", LanguageSettings.translate("qtj_game_back"));
    }
}
