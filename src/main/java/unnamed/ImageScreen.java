/*
 * Full-canvas screen that shows either an image scaled down to fit or a list popup, with a title
 * bar and soft keys unless in fullscreen mode. paintScreen reads the fullscreen flag on each
 * paint. handleKey flips that flag through toggleFullscreen and then asks the canvas to repaint.
 * popup and image are public and set from outside, and image wins when both are set.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageScreen extends Panel implements CommandListener {
    private String titleText = "";
    public Image image = null;
    boolean pendingRedraw = false;
    public ScrollableListPanel popup;
    private Image scaledImage = null;
    public boolean fullscreen = false;

    /**
     * Bounds span the full canvas width and height, anchored at the top-left corner.
     */
    public ImageScreen(ActionListener listener, BrowserMenu menu) {
        super.bounds = new Rect(super.canvas.getBounds());
        super.bounds.height = super.canvas.getHeight();
        super.bounds.left = 0;
        super.bounds.top = super.canvas.getHeight() - super.bounds.height;
    }

    protected final void paintScreen(Graphics graphics) {
        graphics.setColor(Router.getPalette().getPrimaryColor());
        graphics.fillRect(super.bounds.left, super.bounds.top, super.bounds.width, super.bounds.height);
        graphics.setFont(UiTheme.getFont());
        if (image != null) {
            int availableHeight;
            // Fullscreen uses the whole height. Otherwise the title bar and soft-key bar heights
            // are subtracted.
            if (fullscreen) {
                availableHeight = super.bounds.height;
            } else {
                availableHeight = super.bounds.height - Layout.barHeight - Layout.titleHeight;
            }
            int height = image.getHeight();
            int width = image.getWidth();
            // Scales down, never up, first to fit the height and then the width, keeping the
            // aspect ratio. Example: 480x320 into a 240x240 area first becomes 360x240, then
            // 240x160.
            if (height > availableHeight) {
                double scale = (double) height / (double) availableHeight;
                height = (int) ((double) height / scale);
                width = (int) ((double) width / scale);
            }
            if (width > super.bounds.width) {
                double scale = (double) width / (double) super.bounds.width;
                height = (int) ((double) height / scale);
                width = (int) ((double) width / scale);
            }
            scaledImage = ByteUtil.scaleImage(image, width, height);
            // Anchor 3 is HCENTER|VCENTER, so the image is centered. In windowed mode the center
            // moves down by the title height.
            graphics.drawImage(scaledImage, super.bounds.width / 2,
                    availableHeight / 2 + (fullscreen ? 0 : Layout.titleHeight), 3);
        } else if (popup != null) {
            popup.resetBackground(false);
            popup.paint(super.canvas.getBounds().height - Layout.barHeight, graphics);
        }
        String backLabel = LanguageSettings.translate("qtj_game_back");
        String fullscreenLabel = LanguageSettings.translate("qtj_browser_open_fullscreen_mode");
        // While a popup is shown, the fullscreen soft key is blanked.
        if (popup != null) {
            fullscreenLabel = "";
        }
        titleText = BrowserTabCanvas.openedPath;
        titleText = ByteUtil.truncateText(titleText, super.canvas.getWidth(),
                UiTheme.defaultFont, BrowserConfig.getCharWidth(0));
        if (!fullscreen) {
            Layout.drawTitleBar(titleText, super.bounds.left,
                    super.bounds.top, super.bounds.width, Layout.titleHeight, graphics);
            Layout.drawSoftKeys(super.bounds, fullscreenLabel, backLabel, graphics);
        }
    }

    /**
     * Type 257 carries the key code in event.x. FIRE (game action 8) and the star key (42) toggle
     * fullscreen, DOWN and RIGHT repaint everything, and UP and LEFT mark only this screen dirty.
     * Types 260 to 262 leave fullscreen. Every event is consumed.
     */
    public final boolean handleKey(InputEvent event) {
        switch (event.getType()) {
            case 257: {
                int keyCode = event.x;
                int gameAction;
                if ((gameAction = super.canvas.getGameAction(keyCode)) == 8) {
                    toggleFullscreen();
                    super.canvas.repaintAll();
                } else if (gameAction != 6 && gameAction != 5) {
                    if (gameAction != 1 && gameAction != 2) {
                        if (keyCode == 42) {
                            toggleFullscreen();
                            super.canvas.markDirty(super.bounds.left,
                                    super.bounds.top,
                                    super.bounds.width,
                                    super.bounds.height);
                        }
                    } else {
                        super.canvas.markDirty(super.bounds.left,
                                super.bounds.top,
                                super.bounds.width,
                                super.bounds.height);
                    }
                } else {
                    super.canvas.repaintAll();
                }
                break;
            }
            case 260:
            case 261:
            case 262: {
                if (fullscreen) {
                    toggleFullscreen();
                    super.canvas.repaintAll();
                }
                break;
            }
        }
        return true;
    }

    public final void toggleFullscreen() {
        if (fullscreen) {
            fullscreen = false;
        } else {
            fullscreen = true;
        }
    }

    public final void dismiss() {
        super.canvas.repaintAll();
    }

    /**
     * Clears the pending flag and queues a repaint of this screen's area.
     */
    public final void refresh() {
        pendingRedraw = false;
        super.canvas.markDirty(super.bounds.left, super.bounds.top, super.bounds.width, super.bounds.height);
    }

    public final boolean isPendingRedraw() {
        return pendingRedraw;
    }

    public final void setPendingRedraw(boolean pending) {
        pendingRedraw = true;
    }

    public final void commandAction(Command command, Displayable displayable) {
        super.canvas.updateScreenStack();
    }
}
