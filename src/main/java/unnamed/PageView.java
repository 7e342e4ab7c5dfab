package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * View that can be drawn on a form panel.
 */
public interface PageView {

    /**
     * Draws the page of the panel onto the specified graphics context.
     *
     * @param g    the graphics context
     * @param form the form panel that hosts this view
     * @param page the current browser page
     */
    void paint(Graphics g, FormPanel form, BrowserPage page);

    /**
     * Moves the drawn page vertically.
     *
     * @param delta the distance in pixels
     */
    void scrollBy(int delta);

    /**
     * Moves the drawn page horizontally.
     *
     * @param delta the distance in pixels
     */
    void scrollByX(int delta);

    /**
     * Sets the view's size.
     *
     * @param width  the width
     * @param height the height
     */
    void resize(int width, int height);

    /**
     * Switches the screen buffer on or off.
     *
     * @param enabled true to draw through the buffer
     */
    void setBufferEnabled(boolean enabled);

    /**
     * Marks an area to be drawn again.
     *
     * @param r the area
     */
    void invalidate(Rect r);

    /**
     * Drops what the view has drawn, so that all is drawn again.
     */
    void reset();
}
