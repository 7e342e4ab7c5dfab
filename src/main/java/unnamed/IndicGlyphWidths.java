/*
 * Precomputes Devanagari character widths in pixels for one font when the object is built. Base
 * letters are measured alone. Each vowel sign is measured as the width of consonant Ka plus the
 * sign, less Ka alone, and signs listed in combiningMarks are set to 0. Every consonant, virama,
 * consonant cluster is stored in a nested table. Widths are kept as decimal strings keyed by
 * one-character strings, and getWidth parses them back. The constructor must run cacheBaseWidths
 * before cacheVowelSignWidths, because the vowel step reads Ka's width through getWidth.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;

public final class IndicGlyphWidths {

    // Signs that are cached with a width of 0
    private final char[] combiningMarks = {
        0x0901, // Devanagari Sign Candrabindu
        0x0902, // Devanagari Sign Anusvara (Bindi)
        0x093c, // Devanagari Sign Nukta below
        0x093d, // Devanagari Sign Avagraha
        0x0941, // Devanagari U below
        0x0942, // Devanagari UU below
        0x0943, // Devanagari R below
        0x0944, // Devanagari RR below
        0x0945, // Devanagari Candra E above
        0x0946, // Devanagari short E above
        0x0947, // Devanagari E above
        0x0948, // Devanagari AI above
        0x094d, // Devanagari sign Virama (Halant)
    };
    private final Font font;
    private final Hashtable widths = new Hashtable();
    final Hashtable clusterWidths = new Hashtable();

    /**
     * If this order is swapped, getWidth(Ka) returns -1 and every measured sign width comes out
     * one pixel more than the whole pair.
     */
    public IndicGlyphWidths(Font font) {
        this.font = font;
        cacheBaseWidths();
        cacheVowelSignWidths();
        cacheConjunctWidths();
    }

    private void cacheBaseWidths() {
        // The range 0x0904 to 0x0939 includes Ka (0x0915), whose cached width the vowel-sign step
        // subtracts.
        for (int i = 0x0904; i <= 0x0939; i++) {
            char c = (char) i;
            int width = font.charsWidth(new char[] {c}, 0, 1);
            widths.put(String.valueOf(c), String.valueOf(width));
        }
    }

    private void cacheVowelSignWidths() {
        char chKa = 0x0915;

        for (int i = 0x0901; i <= 0x0903; i++) {
            char sign = (char) i;
            int width = 0;
            if (!isCombiningMark(sign)) {
                // For example, if Ka plus the sign measures 14 and Ka alone measures 10, the sign
                // is cached as 4.
                width = font.charsWidth(new char[] {chKa, sign}, 0, 2) - getWidth(chKa);
            }
            widths.put(String.valueOf(sign), String.valueOf(width));
        }

        // 0x0903 in the first loop and the signs in this range that are not in combiningMarks are
        // measured. The rest are stored as 0.
        for (int i = 0x093c; i <= 0x094d; i++) {
            char sign = (char) i;
            int width = 0;
            if (!isCombiningMark(sign)) {
                width = font.charsWidth(new char[] {chKa, sign}, 0, 2) - getWidth(chKa);
            }
            widths.put(String.valueOf(sign), String.valueOf(width));
        }
    }

    private boolean isCombiningMark(char c) {
        boolean isCombiningMark = false;
        for (int i = 0; i < combiningMarks.length; i++) {
            if (combiningMarks[i] == c) {
                isCombiningMark = true;
                break;
            }
        }
        return isCombiningMark;
    }

    private void cacheConjunctWidths() {
        // This makes 37 first consonants times 37 second consonants, so 1369 font measurements.
        // The outer key is the first consonant, the inner key is the second, and each value is the
        // width of the whole three-character cluster.
        for (int i = 0x0915; i <= 0x0939; i++) {
            char first = (char) i;
            Hashtable secondWidths = new Hashtable();
            for (int j = 0x0915; j <= 0x0939; j++) {
                char second = (char) j;
                char virama = (char) 0x094d;
                char[] glyphs = new char[] {first, virama, second};
                int width = font.charsWidth(glyphs, 0, 3);
                secondWidths.put(String.valueOf(second), String.valueOf(width));
            }
            clusterWidths.put(String.valueOf(first), secondWidths);
        }
    }

    /**
     * Only the single-character table is consulted, and any character not cached gives -1.
     */
    public final int getWidth(char c) {
        int width = -1;
        if (widths.containsKey(String.valueOf(c))) {
            width = Integer.parseInt((String) widths.get(String.valueOf(c)));
        }
        return width;
    }
}
