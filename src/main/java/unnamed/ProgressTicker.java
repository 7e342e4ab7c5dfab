/*
 * Background loop that, while the splash screen reports loading, bumps its animation counter and
 * repaints the canvas about every half second.
 */
package unnamed;

final class ProgressTicker
implements Runnable {
    private final SplashScreen splash;

    ProgressTicker(SplashScreen splash) {
        this.splash = splash;
    }

    public final void run() {
        while (splash.loading) {
            try {
                splash.animTick++;
                Thread.sleep(500L);
            }
            catch (InterruptedException ex) {}
            GameCanvas.getInstance().repaintAll();
        }
    }
}
