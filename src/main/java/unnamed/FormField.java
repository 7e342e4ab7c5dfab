package unnamed;

public final class FormField extends LayoutNode
{
    public boolean readOnly = false;
    public int textIndent = 0;
    public boolean inputDisabled;
    /**
     * input kind; only kinds 0, 1 and 12 accept text
     */
    public byte inputType;
    /** the name the field is sent under (attribute 127) */
    public String fieldName;
    /** image address of an image input (attribute 148) */
    public String imageUrl;
    public MultipartForm form;
    /** set while the field is edited inline */
    public boolean editing;
    /** caret position in text while the field is edited inline */
    public int caret;
    /**
     * Checked state of kinds 3 and 4; HistoryEntry saves and restores it.
     */
    public boolean checked;
    /** input format, e.g. "*n" (attribute 176) */
    public String inputFormat;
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
        return (inputType != 9 && !inputDisabled && !hidden);
    }

    /**
     * Sets the text, cut to the maximum length (attribute 123, default 4000).
     * The text is refused if the input format contains 'n' and the text is not accepted
     * by {@link ByteUtil#isAsciiText(String)}, or if the kind does not take text.
     *
     * @return true if the text was set and had to be cut
     */
    public final boolean setTextLimited(final String newText)
    {
        int formatIndex;

        // Stays -1 when there is no format, which skips the ASCII check below.
        formatIndex = -1;

        if (inputFormat != null) {
            // Tests for the letter 'n' anywhere in the lower-cased input format; a null format skips the
            // ASCII check.
            formatIndex = inputFormat.toLowerCase().indexOf('n');
        }
        // Runs before the kind test, so text failing the ASCII check is refused whatever the kind.
        if (formatIndex != -1 && !ByteUtil.isAsciiText(newText)) {
            return false;
        }

        // Text is refused for every kind except 0, 1 and 12, before any length check.
        if (inputType != 0
                && inputType != 12
                && inputType != 1) {
                    // A refused text leaves this.text unchanged; the false return then looks the
                    // same as text set without a cut.
                    return false;
        }

        int maxLength = getInt((short) 123);
        // A missing attribute (MIN_VALUE) or a limit of zero or less falls back to 4000; for
        // example, 4500 characters are cut to 4000 and true is returned.
        if (maxLength == Integer.MIN_VALUE || maxLength <= 0) {
            // Default to 4000 if not set in attribute or invalid.
            maxLength = 4000;
        }
        
        final boolean truncated;
        // Null text is not handled; newText must be non-null.
        truncated = (newText.length() > maxLength);
        if (truncated) {
            // Keeps chars 0 to maxLength - 1; with a limit of 10, indexes 0 to 9 stay.
            this.text = newText.substring(0, maxLength);
        } else {
            this.text = newText;
        }

        return truncated;
    }
}
