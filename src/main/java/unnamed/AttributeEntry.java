package unnamed;

/**
 * One meta/http-equiv entry of a page header list: name, value and label records.
 */
public final class AttributeEntry {
    /**
     * All three fields start null until the list's builder sets them.
     */
    public String name;
    public String value;
    public String label;
}
