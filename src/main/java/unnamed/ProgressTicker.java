package unnamed;

/**
 * Bumps the splash screen's animation tick and repaints every 500 ms while loading is going on.
 */
final class ProgressTicker
implements Runnable {
    private final SplashScreen tracker;

    ProgressTicker(SplashScreen tracker) {
        this.tracker = tracker;
    }

    public final void run() {
        while (tracker.loading) {
            try {
                tracker.animTick++;
                Thread.sleep(500L);
            }
            catch (InterruptedException ex) {}
            GameCanvas.getInstance().repaintAll();
        }
    }
}
