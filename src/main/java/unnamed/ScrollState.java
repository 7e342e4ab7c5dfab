package unnamed;

/**
 * Where the current selection point lies in the view. Touch scrolling with bounded scroll keeps a
 * drag from moving it out of the view.
 */
public final class ScrollState {

    /**
     * View-relative position of the selection point; left and top are read.
     */
    public static Rect current = new Rect();
}
