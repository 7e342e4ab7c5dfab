package unnamed;

/**
 * Describes a single element of the current page layout: its position,
 * size, type code and related strings.
 */
public final class ElementInfo {

    /** Element type code (0 if not recognised). */
    public byte kind;

    /** X position relative to the form panel. */
    public int left;

    /** Y position relative to the form panel. */
    public int top;

    /** Width in pixels. */
    public int width;

    /** Height in pixels. */
    public int height;

    /** Name of the element, or of the form a button belongs to. */
    public String name;

    /** Text content of the element. */
    public String text;

    /** Label of a text field, or the resource path of an element. */
    public String resourcePath;

    /** Value looked up by the router for {@link #resourcePath}. */
    public long lastModified;

    /**
     * Builds an info record for elem. A null elem yields an empty record with kind 0 and no
     * strings. Positions are moved into form coordinates by adding the form's scroll offsets.
     */
    static ElementInfo fromElement(FormPanel form, LayoutNode elem) {
        ElementInfo info = new ElementInfo();

        if (elem != null) {
            Rect bounds = elem.getBounds();
            info.left = elem.left + form.scrollX;
            info.top = elem.top + form.scrollY;
            info.width = bounds.width;
            info.height = bounds.height;

            int tag = elem.getInt((short) 12);
            // The tag read from getInt(12) selects the branch. Tags without their own case fall to
            // default, where only elem.kind 36 fills anything in.
            switch (tag) {
                default:
                    switch (elem.kind) {
                        case 36:
                            info.name = elem.getString((short) 110);
                            info.resourcePath = elem.getString((short) 148);
                            
                            PageLoader.getInstance().getBytes(elem.getString((short) 148));
                            info.kind = 2;
                            info.lastModified = Router.getLastModified(info.resourcePath);
                            break;
                        default:
                            break;
                    }
                    break;

                case 2:
                case 93:
                    info.kind = 1;

                    if (tag == 2) {
                        info.name = elem.getString((short) 110);
                    } else {
                        // Look up the name of the form the element belongs to
                        int formId = elem.getInt((short) 201);
                        // MIN_VALUE from getInt marks a missing form index, and then the name
                        // stays null.
                        if (formId != Integer.MIN_VALUE && form.page.forms != null) {
                            int count = form.page.forms.size();
                            for (int i = 0; i < count; i++) {
                                MultipartForm entry = (MultipartForm) form.page.forms.getObject(i);
                                // The loop does not stop at a match, so when several forms match,
                                // the last one's name wins.
                                if (formId == entry.id) {
                                    info.name = entry.name;
                                }
                            }
                        }
                    }

                    // Collect the concatenated text content.
                    StringBuffer textBuf = new StringBuffer();
                    // Children's text is joined in order with no separator. Without children, the
                    // element's own text is used.
                    if (elem.children != null) {
                        for (int i = 0; i < elem.children.length; i++) {
                            textBuf.append(elem.children[i].getString((short) 155));
                        }
                    } else {
                        textBuf.append(elem.getString((short) 155));
                    }
                    info.text = textBuf.toString();
                    break;

                case 48:
                case 83:
                    if (elem instanceof FormField) {
                        FormField tf = (FormField) elem;
                        info.resourcePath = tf.imageUrl;
                        info.text = tf.text;

                        // Type code depends on the field's input kind
                        if (tf.inputType == 6) {
                            info.kind = 2;
                        }
                        else if (tf.inputType == 0) {
                            // Input kind 0 gets 6 when the input format contains an 'n' in either
                            // case, otherwise 4.
                            if (tf.inputFormat != null && tf.inputFormat.toLowerCase().indexOf('n') >= 0) {
                                info.kind = 6;
                            } else {
                                info.kind = 4;
                            }
                        }
                        else if (tf.inputType == 12) {
                            info.kind = 4;
                        }
                        else if (tf.inputType == 1) {
                            info.kind = 5;
                        }
                    }
                    break;
            }
        }

        // Decoding happens after the switch, so name and resourcePath from every branch are
        // decoded against the page name.
        if (info.name != null) {
            info.name = UrlUtil.resolve(info.name, form.url);
        }
        if (info.resourcePath != null) {
            info.resourcePath = UrlUtil.resolve(info.resourcePath, form.url);
        }
        return info;
    }
}
