package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * View that can be drawn on a form panel.
 */
public interface PageView {

    /**
     * Renders the view onto the specified graphics context.
     *
     * @param g    the graphics context
     * @param form the form panel that hosts this view
     * @param page the current browser page
     */
    void render(Graphics g, FormPanel form, BrowserPage page);

    /**
     * Sets the focused item index.
     *
     * @param index the focus index
     */
    void setFocusIndex(int index);

    /**
     * Sets the selected item index.
     *
     * @param index the selected index
     */
    void setSelectedIndex(int index);

    /**
     * Sets the view's position.
     *
     * @param x the horizontal offset
     * @param y the vertical offset
     */
    void setPosition(int x, int y);

    /**
     * Shows or hides this view.
     *
     * @param visible true to show, false to hide
     */
    void setVisible(boolean visible);

    /**
     * Sets the view's bounding rectangle.
     *
     * @param r the bounds
     */
    void setBounds(Rect r);

    /**
     * Resets the view.
     */
    void reset();
}
