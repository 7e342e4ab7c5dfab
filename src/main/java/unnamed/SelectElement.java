package unnamed;

import java.util.Vector;

/**
 * A select list. options holds FormValue entries and Tag group labels. While the list is open,
 * cursor is the row under the highlight, topIndex the top row shown and visibleCount the
 * number of rows that fit; listBounds is where the list was last drawn.
 */
public final class SelectElement extends LayoutNode {
    public String name;
    public boolean multiple;
    public Vector options = new Vector();
    /**
     * Byte indexes: values past 127 do not fit.
     */
    public byte selectedIndex;
    public byte initialIndex;
    public byte cursor;
    public int topIndex;
    // topIndex after the last move of the highlight; negative before the first one
    public int scrollHint = -1;
    public byte visibleCount;
    public int rowHeight;
    /**
     * null until assigned; readers have to check.
     */
    public Rect listBounds;

    public SelectElement(final DataBlock source) {
        super(source);
    }
}
