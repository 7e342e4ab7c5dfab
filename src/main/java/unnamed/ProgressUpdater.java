package unnamed;

/**
 * Repaints the media player every 500 ms while it is playing, so the progress bar and the times
 * move. It ends when close() clears playing.
 */
final class ProgressUpdater implements Runnable {
    private final MusicCanvas canvas;

    ProgressUpdater(MusicCanvas canvas) {
        this.canvas = canvas;
    }

    public final void run() {
        // playing is checked once per pass, so one more refresh can follow close by up to 500 ms.
        while (canvas.playing) {
            canvas.refresh();
            try {
                Thread.sleep(500L);
            } catch (InterruptedException ex) {}
        }
    }
}
