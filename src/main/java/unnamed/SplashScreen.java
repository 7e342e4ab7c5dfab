/*
 * Draws a start-up screen. Mode 0, or any mode other than 1 and 2, loads a cached page and an
 * optional logo and shows a loading message; mode 1 shows a network check with soft buttons; mode
 * 2 shows network start-up and then calls the owner's releaseLock. The first renderContent call
 * does the setup and starts a ProgressTicker thread, and later calls repaint with the current
 * status, which is read from FetchQueue's static methods on each paint. waitMinDuration lets a
 * caller hold the splash until minDuration has passed since the first paint.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen extends BaseScreen {

    private String statusText = "";
    /**
     * Only its value modulo 4 is used, as the number of dots (0 to 3) added after the status text.
     */
    int animTick;
    boolean loading;
    private long startTime;
    private final BrowserMenu owner;
    private final FetchQueue network;
    private boolean networkOk;
    final int mode;
    private boolean initialized;
    private int bgColor = 11366;
    private Image logo;
    /**
     * In milliseconds; it stays 0 in modes 1 and 2, so waitMinDuration never sleeps there.
     */
    private int minDuration;
    private long beginTime;

    public SplashScreen(BrowserMenu owner, int mode) {
        super(owner.display);
        this.mode = mode;
        this.owner = owner;
        this.network = owner.imageCache;
    }

    // The first call starts the clock; true once 120 seconds have passed since then.
    private boolean isNetworkTimeout() {
        long currentTimeMillis = System.currentTimeMillis();
        if (startTime < 1L) {
            startTime = currentTimeMillis;
            return false;
        }
        if (startTime + 120000L < currentTimeMillis) {
            return true;
        }
        return false;
    }

    protected final void renderContent(Graphics graphics) {
        if (!initialized) {
            if (beginTime == 0L) {
                beginTime = System.currentTimeMillis();
            }

            initialized = true;
            // Only non-zero modes call into FetchQueue here; mode 0 skips the network step.
            if (mode != 0) {
                FetchQueue.clearNetworkReady(false);
                network.startNetworkCheck(false);
            }

            if (1 == mode) {
                statusText = LanguageSettings.translate("qtj_network_checking");
            } else if (2 == mode) {
                statusText = LanguageSettings.translate("qtj_network_init");
            } else {
                statusText = LanguageSettings.translate("splash_loading");
                BrowserConfig.loadCachedPage();
                byte[] splashImage = BrowserConfig.splashImage;
                // The reply's timeout is multiplied by 1000, e.g. 3 becomes 3000; without a reply
                // the splash lasts at least 2000.
                if (BrowserConfig.splashResponse != null) {
                    minDuration = BrowserConfig.splashResponse.timeout;
                    minDuration *= 1000;
                } else {
                    minDuration = 2000;
                }

                // The image reference was taken into a local before resetCache runs, so the logo
                // can still be built afterwards.
                BrowserConfig.resetCache();
                if (splashImage != null) {
                    try {
                        logo = Image.createImage(splashImage, 0, splashImage.length);
                        // The logo's top-left pixel becomes the background colour
                        int[] pixel = new int[2];
                        logo.getRGB(pixel, 0, 1, 0, 0, 1, 1);
                        bgColor = pixel[0];
                    } catch (Exception e) {
                        logo = null;
                    }
                }
            }

            loading = true;
            new Thread(new ProgressTicker(this)).start();
        }

        String text = statusText;
        // Ready wins; otherwise no pending check or the 120-second limit shows the unavailable
        // text. Both set networkOk, which marks the check as finished, not as successful. In every
        // other case animTick adds the dots.
        if (mode != 0 && FetchQueue.isNetworkReady()) {
            text = LanguageSettings.translate("qtj_network_ok");
            networkOk = true;
        } else if (mode != 0 && (!FetchQueue.isPending() || this.isNetworkTimeout())) {
            text = LanguageSettings.translate("qtj_network_unavailable");
            networkOk = true;
        } else {
            switch (animTick % 4) {
                case 1:
                    text = statusText + ".";
                    break;
                case 2:
                    text = statusText + "..";
                    break;
                case 3:
                    text = statusText + "...";
                    break;
            }
        }

        int width = canvas.getBounds().width;
        int height = canvas.getBounds().height;
        graphics.setColor(bgColor);
        graphics.fillRect(canvas.getBounds().left, canvas.getBounds().top, width, height);
        // With a logo, only the logo is drawn, centred on the screen area by anchor 3 (HCENTER |
        // VCENTER); the status text is not shown.
        if (logo != null) {
            graphics.drawImage(logo, ScreenArea.width / 2, ScreenArea.height / 2, 3);
        } else {
            int titleY = (height - UiTheme.mediumPlainFont.getHeight() - UiTheme.largePlainFont.getHeight()) / 2;
            graphics.setColor(16777215);
            graphics.setFont(UiTheme.largePlainFont);
            graphics.drawString("Pocket Web", (width - UiTheme.largePlainFont.stringWidth("Pocket Web")) / 2, titleY, 20);
            graphics.setColor(3577558);
            graphics.setFont(UiTheme.mediumPlainFont);
            String version = "Mini 2.9";
            graphics.drawString(version, (width - UiTheme.mediumPlainFont.stringWidth(version)) / 2, titleY + UiTheme.largePlainFont.getHeight(), 20);
            graphics.setFont(UiTheme.defaultFont);
            graphics.setColor(16777215);
            // Width is measured on statusText whenever the shown text starts with it, so the dots
            // do not move the centred position: "Loading.." is placed as if it were "Loading".
            graphics.drawString(text, (width - UiTheme.defaultFont.stringWidth(text.startsWith(statusText) ? statusText : text)) / 2, height - 2 * UiTheme.smallFont.getHeight() - 14 - UiTheme.defaultFont.getHeight(), 20);
            graphics.setColor(1657215);
            graphics.setFont(UiTheme.smallFont);
            String copyright = "© 2012 Sample Soft Co. ";
            int copyrightX = (width - UiTheme.smallFont.stringWidth(copyright)) / 2;
            int copyrightY = height - 2 * UiTheme.smallFont.getHeight() - 8;
            graphics.drawString(copyright, copyrightX, copyrightY, 20);
            graphics.drawString("All Rights Reserved.", (width - UiTheme.smallFont.stringWidth("All Rights Reserved.")) / 2, copyrightY + UiTheme.smallFont.getHeight(), 20);
            // Mode 2 never loads a logo, so it always reaches this branch; once the check has
            // finished, it waits 500 ms and calls the owner's releaseLock.
            if (2 == mode && networkOk) {
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException e) {
                }

                owner.releaseLock();
            }

        }
    }

    public final void onKeyCommand(int command, int extra) {
        switch (command) {
            // 103 and 104 are the codes given to the OK and Cancel items in update; both update
            // the screen stack and repaint.
            case 103:
            case 104:
                canvas.updateScreenStack();
                canvas.repaintAll();
            default:
        }
    }

    public final void waitMinDuration(boolean keepLoading) {
        long remaining;
        // Sleeps for the rest of minDuration counted from the first paint, e.g. minDuration 2000
        // with 500 elapsed sleeps 1500. Before any paint, beginTime is 0, remaining is negative
        // and nothing sleeps.
        if ((remaining = minDuration + beginTime - System.currentTimeMillis()) > 0L && System.currentTimeMillis() - beginTime <= minDuration) {
            try {
                Thread.sleep(remaining);
            } catch (InterruptedException e) {
            }
        }

        // Passing true leaves loading set after the wait.
        if (!keepLoading) {
            loading = false;
        }
    }

    protected final void update() {
        if (1 != mode) {
            this.leftButton = null;
            this.rightButton = null;
        } else {
            // Mode 1 offers OK once the check is over, by the same three tests as the status text,
            // and offers only Cancel while the check is still running.
            if (FetchQueue.isNetworkReady() || !FetchQueue.isPending() || this.isNetworkTimeout()) {
                this.leftButton = new MenuItem(LanguageSettings.translate("qtj_game_ok"), 103, this, 0);
                this.rightButton = null;
                return;
            }

            this.leftButton = null;
            this.rightButton = new MenuItem(LanguageSettings.translate("qtj_game_cancel"), 104, this, 0);
        }

    }

    protected final void renderFooter(Graphics graphics) {
        graphics.setFont(UiTheme.smallFont);
        graphics.setColor(16777215);
        int barTop = ScreenArea.top + ScreenArea.height - Layout.barHeight;
        // Centres the labels vertically in the bottom bar, e.g. a bar height of 30 and a font
        // height of 14 give an offset of 8.
        int textOffset = (Layout.barHeight - UiTheme.smallFont.getHeight()) / 2;
        String leftLabel = this.leftButton == null ? null : this.leftButton.label;
        String rightLabel = this.rightButton == null ? null : this.rightButton.label;
        if (leftLabel != null && leftLabel.length() > 0) {
            UiTheme.drawString(leftLabel, 2, barTop + textOffset, 20, graphics);
        }

        if (rightLabel != null && rightLabel.length() > 0) {
            UiTheme.drawString(rightLabel, ScreenArea.width - 2, barTop + textOffset, 24, graphics);
        }

    }

    protected final void onKeyEvent(InputEvent event) {
    }

    protected final void onPointerEvent(InputEvent event) {
    }

    protected final void onClose() {
    }
}
