package unnamed;

/**
 * One option of a select list: the value sent with the form, the text shown, and its selection
 * state. An option may also carry a link or a script node to run when it is chosen.
 */
public final class FormValue {
    public String value;
    public String label;
    public String href;
    public boolean selected;
    public boolean defaultSelected;
    public int jsNode;

    /**
     * The owner is not kept, so an option holds no reference back to its list.
     */
    public FormValue(final SelectElement owner) {
    }
}
