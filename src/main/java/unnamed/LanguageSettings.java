/*
 * Chooses the UI language, loads its strings into the shared StringBundle and keeps the choice as
 * a short tag. detectLanguage prefers the tag saved in record 1 of the "db9" store and falls back
 * to the microedition.locale property. It applies the result without saving it, while setLanguage
 * applies and saves. Only the tags "en" and "id" are read or written, as codes 1 and 11; anything
 * else is stored and read back as "en". getInstance must run before a language is applied, since
 * applying uses the bundle the constructor fetches.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class LanguageSettings {
    private static StringBundle bundle = null;
    private static LanguageSettings instance = null;
    public static boolean initialized = false;
    /**
     * Code of the applied language, which is -1 until applyLanguage has run.
     */
    public static short language = -1;

    private LanguageSettings() {
        if (bundle == null) {
            bundle = StringBundle.getInstance();
        }
    }

    public static LanguageSettings getInstance() {
        if (instance == null) {
            instance = new LanguageSettings();
        }
        return instance;
    }

    public final void detectLanguage() {
        String saved;
        int code;
        if ((saved = readSavedLanguage()) == null) {
            code = -1;
        } else {
            int savedCode;
            // A saved tag other than "en" or "id" falls back to code 1.
            if (saved.equals("en")) {
                savedCode = 1;
            } else if (saved.equals("id")) {
                savedCode = 11;
            } else {
                savedCode = 1;
            }
            code = savedCode;
        }
        int result = code;
        if (code == -1) {
            String locale;
            int localeCode;
            if ((locale = System.getProperty("microedition.locale")) == null
                    || locale.length() == 0) {
                localeCode = 1;
            } else {
                int tagCode;
                // This is a substring test with "en" checked first. Example: "en-US" gives 1,
                // "id-ID" gives 11, and a locale containing both gives 1.
                if (locale.indexOf("en") != -1) {
                    tagCode = 1;
                } else if (locale.indexOf("id") == -1) {
                    tagCode = 1;
                } else {
                    tagCode = 11;
                }
                localeCode = tagCode;
            }
            result = localeCode;
        }
        applyLanguage((short) result);
    }

    /**
     * Returns null when nothing is stored or the UTF string cannot be read. Both streams are
     * closed on every path.
     */
    private static String readSavedLanguage() {
        byte[] data = SettingsStore.read("db9", 1);
        ByteArrayInputStream byteStream = null;
        DataInputStream dataStream = null;
        String saved = null;
        try {
            if (data != null) {
                byteStream = new ByteArrayInputStream(data);
                saved = (dataStream = new DataInputStream(byteStream)).readUTF();
            }
        } catch (IOException ex) {
            if (byteStream != null) {
                try {
                    byteStream.close();
                } catch (IOException ex1) {}
            }
            if (dataStream != null) {
                try {
                    dataStream.close();
                    return saved;
                } catch (IOException ex1) {
                    return saved;
                }
            }
            return saved;
        } catch (Throwable ex) {
            if (byteStream != null) {
                try {
                    byteStream.close();
                } catch (IOException ex1) {}
            }
            if (dataStream != null) {
                try {
                    dataStream.close();
                } catch (IOException ex1) {}
            }
            throw ex;
        }
        if (byteStream != null) {
            try {
                byteStream.close();
            } catch (IOException ex) {}
        }
        if (dataStream != null) {
            try {
                dataStream.close();
            } catch (IOException ex) {}
        }
        return saved;
    }

    /**
     * Uses the bundle fetched by the constructor, and writes config entry "4" again after each
     * load.
     */
    private static boolean applyLanguage(short language) {
        bundle.loadBundle(language);
        LanguageSettings.language = language;
        BrowserConfig.putConfig("4", new String[] {""}, new String[] {BrowserConfig.getFeedbackUrl()}, true);
        return true;
    }

    /**
     * The choice is saved only after applyLanguage succeeds, so detectLanguage reads it back on
     * the next start.
     */
    public final void setLanguage(short language) {
        if (!applyLanguage(language)) {
            return;
        }
        LanguageSettings.language = language;
        saveLanguage(language);
    }

    /**
     * Writes the tag with writeUTF, the format readSavedLanguage reads. Code 11 stores "id" and
     * any other code stores "en". An IOException skips the write without any report.
     */
    public static void saveLanguage(int code) {
        String name;
        switch (code) {
            case 1:
                name = "en";
                break;
            case 11:
                name = "id";
                break;
            default:
                name = "en";
                break;
        }
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dataStream = new DataOutputStream(byteStream);
        try {
            dataStream.writeUTF(name);
            SettingsStore.write(byteStream.toByteArray(), "db9", 1);
        } catch (IOException ex) {
            try {
                dataStream.close();
            } catch (IOException ex1) {}
            try {
                byteStream.close();
                return;
            } catch (IOException ex1) {
                return;
            }
        } catch (Throwable ex) {
            try {
                dataStream.close();
            } catch (IOException ex1) {}
            try {
                byteStream.close();
            } catch (IOException ex1) {}
            throw ex;
        }
        try {
            dataStream.close();
        } catch (IOException ex) {}
        try {
            byteStream.close();
        } catch (IOException ex) {}
    }

    public static String translate(String key) {
        return StringBundle.getString(key);
    }
}
