package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A node built by the loader rather than parsed from page data (hot keyword labels, icons and
 * links). Its properties come from its own table of attribute code to text.
 */
public final class Hotword extends LayoutNode {
    public String tag;
    private final Hashtable attributes;

    public Hotword(final DataBlock source, final Hashtable attributes) {
        super(source);
        this.attributes = attributes;
    }

    /**
     * Turns a table keyed by the attribute code written as text ("110") into one keyed by the code.
     */
    public static Hashtable fromAttributes(final Hashtable table) {
        final Hashtable result = new Hashtable();
        for (Enumeration e = table.keys(); e.hasMoreElements();) {
            final String code = (String) e.nextElement();
            // Keys must be Strings holding a number in short range; any other text throws
            // NumberFormatException.
            result.put(new Short(Short.parseShort(code)), table.get(code));
        }
        return result;
    }

    public String getString(final short key) {
        // A code not in the table gives null.
        return (String) attributes.get(new Short(key));
    }

    /**
     * Missing or non-numeric values give Integer.MIN_VALUE; the value is trimmed, so " 12 " gives
     * 12.
     */
    public int getInt(final short key) {
        final String value = getString(key);
        if (value == null) {
            return Integer.MIN_VALUE;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return Integer.MIN_VALUE;
        }
    }
}
