package unnamed;

/**
 * Target of the untranslated "Handler Menu" item (command 999): shows the current screen and the
 * heap use as an OK dialog.
 */
public final class ScreenManager {
    public static final ScreenManager instance = new ScreenManager();

    public final void showScreenInfo() {
        GameCanvas canvas = GameCanvas.getInstance();
        BaseScreen screen = canvas.getPanel();
        Runtime rt = Runtime.getRuntime();
        // Integer division truncates: 1536000 bytes shows as 1500K.
        String text = screen.getClass().getName() + "\n" + (rt.freeMemory() / 1024L) + "K / "
                + (rt.totalMemory() / 1024L) + "K";
        // Replaces any alert already on the screen.
        screen.alertPanel = new ScrollableListPanel(canvas, text, 1, ScrollableListPanel.nextId(), true);
        canvas.repaintAll();
    }
}
