package unnamed;

/**
 * Started when a key brings the soft keys back in fullscreen: after three seconds it clears the
 * canvas's pending flag, so the soft keys hide again, and repaints.
 */
final class ImageViewTask implements Runnable {
    private final BrowserTabCanvas canvas;

    ImageViewTask(BrowserTabCanvas canvas) {
        this.canvas = canvas;
    }

    public final void run() {
        try {
            // An interrupt ends the wait early; the flag is still cleared and the canvas
            // repainted.
            Thread.sleep(3000L);
        } catch (InterruptedException ex) {}
        BrowserTabCanvas.clearPendingLoad(canvas, false);
        GameCanvas.getInstance().repaintAll();
    }
}
