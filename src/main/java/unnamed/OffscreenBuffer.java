package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Offscreen double-buffering canvas backed by a mutable {@link Image},
 * with clip management.
 */
public final class OffscreenBuffer {

    /** The underlying image used as the drawing surface. */
    public Image buffer;

    /** Graphics context obtained from the mutable image. */
    public Graphics bufferGraphics;

    /** Background fill color; -1 means no fill. */
    public int fillColor = 0xFFFFFFFF;

    /** X origin of the buffer region. */
    public int originX;

    /** Y origin of the buffer region. */
    public int originY;

    /** Width of the buffer in pixels. */
    public int width;

    /** Height of the buffer in pixels. */
    public int height;

    /** Horizontal scroll offset within the buffer. */
    public int scrollX;

    /** Vertical scroll offset within the buffer. */
    public int scrollY;

    /** Whether the contents have been modified. */
    public boolean dirty = false;

    /** Currently active clip region, or null if no clip is set. */
    public Rect clipRect;

    /**
     * Recreates the off-screen image if the requested dimensions differ from
     * the current ones, then resets the clip.
     *
     * @param x    unused; {@link #originX} is reset to 0
     * @param y    unused; {@link #originY} is reset to 0
     * @param newWidth  requested width
     * @param newHeight requested height
     */
    public final void resize(int x, int y, int newWidth, int newHeight) {
        // The origin is always reset to 0, so the clip set by resetClip below starts at (0,0).
        this.originX = 0;
        this.originY = 0;

        // The image is recreated only when the size changes. A same-size call keeps the existing
        // pixels and only resets the clip.
        if (newWidth != this.width || newHeight != this.height) {
            this.width = newWidth;
            this.height = newHeight;

            // Old references are dropped and a collection is requested before allocating, so the
            // old and new images need not fit in memory together.
            if (this.buffer != null) {
                bufferGraphics = null;
                this.buffer = null;
                System.gc();
            }

            try {
                this.buffer = Image.createImage(newWidth, newHeight);
                bufferGraphics = this.buffer.getGraphics();
            } catch (Throwable t) {
                // Free memory and retry once
                bufferGraphics = null;
                this.buffer = null;
                // One retry after asking for memory to be freed. A second failure leaves buffer
                // and bufferGraphics null and turns off image loading and the router. width and
                // height already hold the new size, so a later call with the same size does not
                // try again.
                ServiceHub.getInstance().freeMemory(3, true);
                try {
                    this.buffer = Image.createImage(newWidth, newHeight);
                    bufferGraphics = this.buffer.getGraphics();
                } catch (Throwable t2) {
                    // Second failure: give up on the buffer
                    bufferGraphics = null;
                    this.buffer = null;
                    BrowserConfig.imageLoading = false;
                    Router.setEnabled(false);
                }
            }
        }

        // The clip is reset on every call, even when the size is unchanged.
        resetClip();
    }

    /**
     * Resets scroll offsets to zero and sets the clip rect to the full
     * buffer area offset by the origin.
     */
    public final void resetClip() {
        this.scrollX = 0;
        this.scrollY = 0;
        this.clipRect = new Rect(this.originX, this.originY, this.width, this.height);
    }

    /**
     * Applies the current clip rect and fills it with {@link #fillColor}
     * unless that is -1.
     */
    public final void applyClipAndFill() {
        // With no clip rect nothing is clipped or filled. Graphics.clipRect intersects with the
        // existing clip rather than replacing it.
        if (this.clipRect != null) {
            bufferGraphics.clipRect(this.clipRect.left, this.clipRect.top,
                this.clipRect.width, this.clipRect.height);
            // 0xFFFFFFFF equals -1 as an int, the no-fill value.
            if (fillColor != 0xFFFFFFFF) {
                bufferGraphics.setColor(fillColor);
                bufferGraphics.fillRect(this.clipRect.left, this.clipRect.top, 
                    this.clipRect.width, this.clipRect.height);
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
    public final boolean intersectsClip(int rx, int ry, int rw, int rh) {
        if (this.clipRect == null) {
            return false;
        }
        return ByteUtil.overlapsRect(rx, ry, rw, rh,
            this.clipRect.left, this.clipRect.top, 
            this.clipRect.width, this.clipRect.height);
    }
}
