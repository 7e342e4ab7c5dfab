package unnamed;

public final class FormField extends LayoutNode
{
    public boolean readOnly = false;
    public int order = 0;
    public boolean disabled2;
    /**
     * input kind; only kinds 0, 1 and 12 accept text
     */
    public byte kind2;
    /** the name the field is sent under (attribute 127) */
    public String hint;
    /** image address of an image input (attribute 148) */
    public String label;
    public MultipartForm form;
    /** set while the field is edited inline */
    public boolean editing;
    /** caret position in text while the field is edited inline */
    public int caret;
    public boolean checked;
    /** input format, e.g. "*n" (attribute 176) */
    public String name;
    /**
     * current text of the field
     */
    public String text;

    public FormField(DataBlock layout)
    {
        super(layout);
    }

    /**
     * Check if the form field is interactive (i.e., can be edited or clicked):
     * not of kind 9, not disabled and not hidden.
     */
    public final boolean isInteractive()
    {
        // Kind 9 is never interactive, whatever the other flags are.
        return (kind2 != 9 && !disabled2 && !hidden);
    }

    /**
     * Sets the text, cut to the maximum length (attribute 123, default 4000).
     * The text is refused if the name contains 'n' and the text is not accepted
     * by {@link ByteUtil#isAsciiText(String)}, or if the kind does not take text.
     *
     * @return true if the text was set and had to be cut
     */
    public final boolean setTextLimited(final String chgTo)
    {
        int readRet;

        readRet = -1;

        if (name != null) {
            // Tests for the letter 'n' anywhere in the lower-cased name; a null name skips the
            // ASCII check.
            readRet = name.toLowerCase().indexOf('n');
        }
        if (readRet != -1 && !ByteUtil.isAsciiText(chgTo)) {
            return false;
        }

        // Text is refused for every kind except 0, 1 and 12, before any length check.
        if (kind2 != 0
                && kind2 != 12
                && kind2 != 1) {
                    return false;
        }

        int nMaxLen = getInt((short) 123);
        // A missing attribute (MIN_VALUE) or a limit of zero or less falls back to 4000; for
        // example, 4500 characters are cut to 4000 and true is returned.
        if (nMaxLen == Integer.MIN_VALUE || nMaxLen <= 0) {
            // Default to 4000 if not set in attribute or invalid.
            nMaxLen = 4000;
        }
        
        final boolean bTruncate;
        // Null text is not handled; chgTo must be non-null.
        bTruncate = (chgTo.length() > nMaxLen);
        if (bTruncate) {
            this.text = chgTo.substring(0, nMaxLen);
        } else {
            this.text = chgTo;
        }

        return bTruncate;
    }
}
