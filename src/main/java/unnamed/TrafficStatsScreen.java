package unnamed;

/**
 * Help > traffic statistics: shows the two persisted traffic counters (keys 262145 and 262146,
 * kept by FetchQueue) in KB as an OK dialog over the current screen.
 */
public final class TrafficStatsScreen {

    public static void show(GameCanvas canvas) {
        String text = LanguageSettings.translate("qtj_mi_flux_stat") + "\n"
                + (FetchQueue.getBytesSent() / 1024L) + "K / " + (FetchQueue.getBytesReceived() / 1024L) + "K";
        BaseScreen screen = canvas.getPanel();
        // Type 1 is the OK dialog shown over the current screen.
        screen.alertPanel = new ScrollableListPanel(canvas, text, 1, ScrollableListPanel.nextId(), true);
        canvas.repaintAll();
    }
}
