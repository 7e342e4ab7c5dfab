package unnamed;

import java.util.Hashtable;

/**
 * One step of a page's back/forward history: the request that produced the page, and the scroll,
 * focus and form state the page had when it was left, so that Back shows it the same way again.
 */
public final class HistoryEntry {

    // URL the page finally came from (after redirects)
    public String url;
    // URL that was requested
    public String originalUrl;
    public String referer;
    // Request method; null once a redirect makes a revisit a plain GET
    public String method;
    public byte[] postData;
    // Stored page bytes; when set, Back re-parses them locally instead of loading again
    public byte[] content;
    public byte fontSize;
    // Set when the page must be fetched again instead of taken from the loader
    public boolean expired;
    // Form state by node index: Boolean checked, String text, Integer selected option
    public Hashtable formValues;
    // Page info reported with the page (type, text and the page data)
    public TypedValue info;
    public String nextUrl;
    private int scrollX;
    private int scrollY;
    /**
     * -1 means no focus was kept; restoreState then leaves the page's focus alone.
     */
    private int focusIndex = -1;

    public HistoryEntry(String url, byte[] postData, String referer, String method) {
        this.url = url;
        // originalUrl keeps the requested address while url may later take the final one.
        this.originalUrl = url;
        this.postData = postData;
        this.referer = referer;
        this.method = method;
    }

    /**
     * Keeps the scroll position, focus, font size and next-page link of the page being left.
     */
    public final void saveState(FormPanel doc) {
        // Form values are not taken here; saveForm does that separately.
        this.scrollX = doc.scrollX;
        this.scrollY = doc.scrollY;
        this.focusIndex = doc.focusIndex;
        this.fontSize = doc.fontSize;
        this.nextUrl = doc.nextUrl;
    }

    /**
     * Puts the kept scroll position and focus back on a newly parsed page, and the kept form
     * values into its fields.
     */
    public final void restoreState(FormPanel doc) {
        // fontSize and nextUrl are not put back here.
        doc.scrollX = this.scrollX;
        doc.scrollY = this.scrollY;
        // The kept index must fall within the new page's items; otherwise the page keeps its own
        // focus.
        if (doc.items != null && this.focusIndex >= 0 && this.focusIndex < doc.items.size()) {
            doc.currentItem = (LayoutNode) doc.items.elementAt(this.focusIndex);
            doc.focusIndex = this.focusIndex;
        }
        if (this.formValues == null || doc.page == null || doc.page.primaryBuffer == null) {
            return;
        }
        DataBuffer nodes = doc.page.primaryBuffer;
        for (int i = 0; i < nodes.size(); ++i) {
            // Keys are node indexes as saveForm wrote them, so values land right only if the page
            // parses to the same node order.
            Object value = this.formValues.get(new Integer(i));
            if (value == null) {
                continue;
            }
            Object node = nodes.getObject(i);
            if (node instanceof FormField) {
                FormField field = (FormField) node;
                // The kind of value chooses the field: Boolean sets checked, String sets text; an
                // Integer is ignored for a FormField.
                if (value instanceof Boolean) {
                    field.checked = ((Boolean) value).booleanValue();
                } else if (value instanceof String) {
                    // Text is put back directly, without setTextLimited's length or format checks.
                    field.text = (String) value;
                }
            } else if (node instanceof SelectElement && value instanceof Integer) {
                ((SelectElement) node).selectedIndex = (byte) ((Integer) value).intValue();
            }
        }
    }

    /**
     * Takes the values of the page's form fields: check boxes and radio buttons, text inputs and
     * select lists.
     */
    public final void saveForm(DataBlock page) {
        // Replaced even when there is no page, so a later restore then sets nothing.
        this.formValues = new Hashtable();
        if (page == null || page.primaryBuffer == null) {
            return;
        }
        DataBuffer nodes = page.primaryBuffer;
        for (int i = 0; i < nodes.size(); ++i) {
            Object node = nodes.getObject(i);
            if (node instanceof FormField) {
                FormField field = (FormField) node;
                // Kinds 3 and 4 keep their checked state; kinds 0, 1, 2 and 12 keep text, null
                // saved as ""; other kinds are not saved.
                if (field.inputType == 3 || field.inputType == 4) {
                    this.formValues.put(new Integer(i), new Boolean(field.checked));
                } else if (field.inputType == 2 || field.inputType == 1 || field.inputType == 0 || field.inputType == 12) {
                    this.formValues.put(new Integer(i), field.text == null ? "" : field.text);
                }
            } else if (node instanceof SelectElement) {
                this.formValues.put(new Integer(i), new Integer(((SelectElement) node).selectedIndex));
            }
        }
    }
}
