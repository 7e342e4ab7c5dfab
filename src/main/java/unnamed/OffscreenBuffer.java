package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Offscreen double-buffering canvas backed by a mutable {@link Image},
 * with clip management.
 */
public final class OffscreenBuffer {

    /** The underlying image used as the drawing surface. */
    public Image image;

    /** Graphics context obtained from the mutable image. */
    public Graphics graphics;

    /** Background fill color; -1 means no fill. */
    public int backgroundColor = 0xFFFFFFFF;

    /** X origin of the buffer region. */
    public int x;

    /** Y origin of the buffer region. */
    public int y;

    /** Width of the buffer in pixels. */
    public int width;

    /** Height of the buffer in pixels. */
    public int height;

    /** Horizontal scroll offset within the buffer. */
    public int offsetX;

    /** Vertical scroll offset within the buffer. */
    public int offsetY;

    /** Whether the buffer scrolls horizontally (offsetX) rather than vertically (offsetY). */
    public boolean horizontal = false;

    /** Currently active clip region, or null if no clip is set. */
    public Rect dirtyRect;

    /**
     * Recreates the off-screen image if the requested dimensions differ from
     * the current ones, then resets the clip.
     *
     * @param x    unused; {@link #x} is reset to 0
     * @param y    unused; {@link #y} is reset to 0
     * @param newWidth  requested width
     * @param newHeight requested height
     */
    public final void init(int x, int y, int newWidth, int newHeight) {
        // The origin is always reset to 0, so the clip set by invalidate below starts at (0,0).
        this.x = 0;
        this.y = 0;

        // The image is recreated only when the size changes. A same-size call keeps the existing
        // pixels and only resets the clip.
        if (newWidth != this.width || newHeight != this.height) {
            this.width = newWidth;
            this.height = newHeight;

            // Old references are dropped and a collection is requested before allocating, so the
            // old and new images need not fit in memory together.
            if (this.image != null) {
                graphics = null;
                this.image = null;
                System.gc();
            }

            try {
                this.image = Image.createImage(newWidth, newHeight);
                graphics = this.image.getGraphics();
            } catch (Throwable t) {
                // Free memory and retry once
                graphics = null;
                this.image = null;
                // One retry after asking for memory to be freed. A second failure leaves buffer
                // and bufferGraphics null and turns off image loading and the router. width and
                // height go back to 0, so a later call with the same size tries again.
                ServiceHub.getInstance().freeMemory(3, true);
                try {
                    this.image = Image.createImage(newWidth, newHeight);
                    graphics = this.image.getGraphics();
                } catch (Throwable t2) {
                    // Second failure: give up on the buffer
                    graphics = null;
                    this.image = null;
                    this.width = 0;
                    this.height = 0;
                    BrowserConfig.screenBuffer = false;
                    Router.setEnabled(false);
                }
            }
        }

        // The clip is reset on every call, even when the size is unchanged.
        invalidate();
    }

    /**
     * Resets scroll offsets to zero and sets the clip rect to the full
     * buffer area offset by the origin.
     */
    public final void invalidate() {
        this.offsetX = 0;
        this.offsetY = 0;
        this.dirtyRect = new Rect(this.x, this.y, this.width, this.height);
    }

    /**
     * Applies the current clip rect and fills it with {@link #backgroundColor}
     * unless that is -1.
     */
    public final void clear() {
        // With no clip rect nothing is clipped or filled. Graphics.clipRect intersects with the
        // existing clip rather than replacing it.
        if (this.dirtyRect != null) {
            graphics.clipRect(this.dirtyRect.left, this.dirtyRect.top,
                this.dirtyRect.width, this.dirtyRect.height);
            // 0xFFFFFFFF equals -1 as an int, the no-fill value.
            if (backgroundColor != 0xFFFFFFFF) {
                graphics.setColor(backgroundColor);
                graphics.fillRect(this.dirtyRect.left, this.dirtyRect.top, 
                    this.dirtyRect.width, this.dirtyRect.height);
            }
        }
    }

    /**
     * Checks whether a rectangle intersects the current clip region.
     * Returns false if no clip rect is set.
     *
     * @param rx      rect x
     * @param ry      rect y
     * @param rw      rect width
     * @param rh      rect height
     *
     * @return true if the rect intersects the clip region
     */
    public final boolean isVisible(int rx, int ry, int rw, int rh) {
        if (this.dirtyRect == null) {
            return false;
        }
        return ByteUtil.overlapsRect(rx, ry, rw, rh,
            this.dirtyRect.left, this.dirtyRect.top, 
            this.dirtyRect.width, this.dirtyRect.height);
    }
}
