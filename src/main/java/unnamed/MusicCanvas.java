/*
 * Shows a full-screen player for an audio or video URL, with a title bar, a progress strip with
 * elapsed and total time, and two soft keys. The constructor creates the MMAPI Player and swaps
 * this canvas in, remembering the previous screen. play toggles between starting and stopping the
 * player. The back key or button stops it, restores that screen and tells the BrowserTabCanvas
 * listener to close. The first play starts a ProgressUpdater thread for this canvas; close clears
 * updateTask and playing, so a later play starts a fresh one. paint reads media time and duration
 * each time it runs.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

public final class MusicCanvas extends Canvas implements PlayerListener {
    boolean finished;
    private Display display;
    private Player player;
    private boolean mediaReady;
    /**
     * Copied from host.getBounds at construction and used for all layout and painting.
     */
    private Rect bounds = null;
    /**
     * Width of the progress bar in pixels: bounds width minus 14, leaving a 7-pixel margin on each
     * side.
     */
    private int progressWidth;
    private String mediaUrl = null;
    GameCanvas host = null;
    private int mediaType = -1;
    private Displayable previous = null;
    private BrowserTabCanvas listener = null;
    private Image musicIcon = null;
    private Image progressImage = null;
    private Image soundsIcon = null;
    private Rect playButton = null;
    private Rect backButton = null;
    private String title;
    private Font font = BrowserConfig.getFontBySize(0);
    /**
     * Non-null once an updater thread has been started; close sets it back to null.
     */
    private Runnable updateTask = null;
    boolean playing = true;

    public MusicCanvas(final GameCanvas host, final BrowserTabCanvas listener, final String mediaUrl, final int mediaType)
            throws IOException, MediaException {
        super();
        this.finished = false;
        this.mediaReady = false;
        this.progressWidth = 0;
        this.listener = listener;
        this.setFullScreenMode(true);
        this.setCommandListener(null);
        this.mediaType = mediaType;
        this.mediaUrl = mediaUrl;
        this.host = host;
        this.bounds = this.host.getBounds();
        // Each button is its label width plus 10 pixels and one font line tall, on the bottom bar;
        // play sits at the left edge and back is right-aligned. On a 240-pixel screen with a
        // 50-pixel back label, back is 60 wide and starts at x 180.
        final int playWidth = UiTheme.getFont().stringWidth(LanguageSettings.translate("qtj_music_play")) + 10;
        final int backWidth = UiTheme.getFont().stringWidth(LanguageSettings.translate("qtj_game_back")) + 10;
        final int height = UiTheme.getFont().getHeight();
        final int buttonTop = this.bounds.top + this.bounds.height - Layout.barHeight;
        this.playButton = new Rect(0, buttonTop, playWidth, height);
        this.backButton = new Rect(this.bounds.width - backWidth, buttonTop, backWidth, height);
        this.progressWidth = this.bounds.width - 14;
        this.display = Display.getDisplay(this.host.getMidlet());
        // createPlayer may throw IOException or MediaException, which leave the constructor before
        // this canvas is shown; the new player starts UNREALIZED.
        this.player = Manager.createPlayer(this.mediaUrl);
        // The previous screen is read before setCurrent, otherwise going back would return to this
        // canvas.
        this.previous = this.display.getCurrent();
        this.display.setCurrent(this);
    }

    @Override
    protected final void paint(final Graphics graphics) {
        try {
            // Anything thrown while painting is swallowed, so a failed frame keeps whatever was
            // already drawn.
            graphics.setColor(1447708);
            graphics.fillRect(this.bounds.left, this.bounds.top, this.bounds.width, this.bounds.height);
            // Icons load lazily on the first paint and are kept afterwards.
            if (this.musicIcon == null) {
                this.musicIcon = BrowserConfig.loadIcon("icon_music.png", 0, 0, 0, 0, true);
            }
            if (this.soundsIcon == null) {
                this.soundsIcon = BrowserConfig.loadIcon("icon_sounds.png", 0, 0, 0, 0, true);
            }
            if (this.progressImage == null) {
                this.progressImage = BrowserConfig.loadIcon("music_progress.png", 0, 0, 0, 0, true);
            }
            // The control strip is 60 pixels tall and ends at the top of the bottom bar.
            final int stripTop = this.bounds.top + this.bounds.height - Layout.barHeight - 60;
            // The music icon is drawn only for audio, centred on both axes (anchor 3).
            if (this.mediaType == ByteUtil.MEDIA_AUDIO) {
                graphics.drawImage(this.musicIcon, this.bounds.width / 2, (this.bounds.top + this.bounds.height) / 2 - 20, 3);
            }
            graphics.setColor(0);
            graphics.fillRect(0, stripTop - 1, this.bounds.width, 1);
            graphics.setColor(1776931);
            graphics.fillRect(0, stripTop, this.bounds.width, 60);
            graphics.setColor(0);
            graphics.fillRect(7, stripTop + 16, this.progressWidth, 1);
            graphics.setColor(1184535);
            graphics.fillRect(7, stripTop + 17, this.progressWidth, 9);
            graphics.setColor(3619138);
            graphics.fillRect(7, stripTop + 26, this.progressWidth, 1);
            // On screens that are not 240 pixels wide, the strip image is rescaled to the width
            // minus 16 on each paint.
            if (240 != this.bounds.width) {
                this.progressImage = ByteUtil.scaleImage(this.progressImage, this.bounds.width - 16, this.progressImage.getHeight());
            }
            if (this.progressImage != null) {
                graphics.drawImage(this.progressImage, 8, stripTop + 18, 20);
            }
            graphics.setColor(14474976);
            long mediaTime;
            // State 0 is CLOSED; a closed or missing player counts as time 0.
            if (this.player == null || this.player.getState() == 0) {
                mediaTime = 0L;
            } else {
                mediaTime = this.player.getMediaTime();
            }
            long duration;
            if (this.player == null || this.player.getState() == 0) {
                duration = 0L;
            } else {
                duration = this.player.getDuration();
            }
            double progress = 0.0;
            // Progress is elapsed over total, times the bar width: 30 s of 120 s on a 240-pixel
            // screen gives 0.25 × 226 ≈ 56 pixels.
            if (duration != 0L && duration != -1L && mediaTime != -1L) {
                progress = (double) mediaTime / duration * this.progressWidth;
            } else {
                // unknown time or duration shows as 00:00
                duration = 0L;
                mediaTime = 0L;
            }
            graphics.setColor(1402053);
            graphics.fillRoundRect(7, stripTop + 17, (int) progress, 9, 9, 9);
            if (this.progressImage != null) {
                graphics.drawImage(this.soundsIcon, this.bounds.width / 2 - this.font.stringWidth("00:00 /") - this.soundsIcon.getWidth(), stripTop + 37, 17);
            }
            graphics.setColor(14474976);
            // Elapsed time is right-anchored (24) and total time left-anchored (20) at the same x,
            // with the slash centred (17) on that point.
            graphics.drawString(new StringBuffer().append(formatTime(mediaTime)).append(" ").toString(), this.bounds.width / 2 + 12, stripTop + 33, 24);
            graphics.setColor(9343383);
            graphics.drawString(new StringBuffer().append(" ").append(formatTime(duration)).toString(), this.bounds.width / 2 + 12, stripTop + 33, 20);
            graphics.drawString("/", this.bounds.width / 2 + 12, stripTop + 33, 17);
            // The title comes from BrowserTabCanvas.openedPath on every paint, shortened to fit
            // the host width.
            this.title = BrowserTabCanvas.openedPath;
            this.title = ByteUtil.truncateText(this.title, this.host.getWidth(), UiTheme.defaultFont, BrowserConfig.getCharWidth(0));
            Layout.drawTitleBar(this.title, this.bounds.left, this.bounds.top, this.bounds.width, Layout.titleHeight, graphics);
            final String backLabel = LanguageSettings.translate("qtj_game_back");
            String playLabel = LanguageSettings.translate("qtj_music_play");
            // While the player is STARTED (400), the left soft key reads pause instead of play.
            if (this.player != null && this.player.getState() == 400) {
                playLabel = LanguageSettings.translate("qtj_download_pause");
            }
            Layout.drawSoftKeys(this.bounds, playLabel, backLabel, graphics);
        } catch (Exception ex) {
        }
    }

    @Override
    protected final void keyPressed(final int keyCode) {
        // The left key toggles playback; the right key stops a running player, restores the saved
        // screen and asks the listener to close the player.
        if (this.host.matchLeftKey(keyCode)) {
            this.play();
            this.repaint();
            return;
        }
        if (this.host.matchRightKey(keyCode)) {
            if (this.player.getState() == 400) {
                try {
                    this.player.stop();
                } catch (MediaException ex) {
                }
            }
            this.display.setCurrent(this.previous);
            this.listener.closeMediaPlayer();
        }
    }

    public final void setFinished(final boolean b) {
        this.finished = true;
    }

    @Override
    protected final void pointerPressed(final int x, final int y) {
        // Touch uses the same two rectangles that the constructor built for the soft keys.
        if (this.playButton.contains(x, y)) {
            this.play();
            this.repaint();
            return;
        }
        if (this.backButton.contains(x, y)) {
            if (this.player.getState() == 400) {
                try {
                    this.player.stop();
                } catch (MediaException ex) {
                }
            }
            this.display.setCurrent(this.previous);
            this.listener.closeMediaPlayer();
        }
    }

    public final void play() {
        // a started player is paused instead
        if (this.player.getState() == 400) {
            try {
                // stop leaves the player PREFETCHED at the same media time, so the next play skips
                // realize and the video setup and resumes from there.
                this.player.stop();
            } catch (MediaException ex) {
            }
            return;
        }
        this.playing = true;
        // Only one updater thread is started until close clears the field.
        if (this.updateTask == null) {
            this.updateTask = new ProgressUpdater(this);
            new Thread(this.updateTask).start();
        }
        try {
            // Only an UNREALIZED (100) player needs realize; a paused one is already past that
            // step.
            if (this.player.getState() == 100) {
                this.player.realize();
            }
            this.player.addPlayerListener(this);
            final VolumeControl volumeControl;
            (volumeControl = (VolumeControl) this.player.getControl("VolumeControl")).setLevel(100);
            volumeControl.setMute(false);
            // Video output is set up only while REALIZED (200), which in this flow is the first
            // start; mode 1 is USE_DIRECT_VIDEO, which draws onto this canvas.
            if (this.mediaType == ByteUtil.MEDIA_VIDEO && this.player.getState() == 200) {
                final VideoControl videoControl;
                (videoControl = (VideoControl) this.player.getControl("VideoControl")).initDisplayMode(1, this);
                final int sourceWidth = videoControl.getSourceWidth();
                final int sourceHeight = videoControl.getSourceHeight();
                // Video is scaled to the screen width, keeping its aspect ratio: a 176×144 source
                // on a 240-pixel screen scales by about 1.36 to 240×196, placed 40 pixels down.
                final double scale = (double) this.bounds.width / sourceWidth;
                videoControl.setDisplayLocation(0, 40);
                videoControl.setDisplaySize(this.bounds.width, (int) (sourceHeight * scale));
                videoControl.setVisible(true);
            }
            this.player.prefetch();
            this.player.start();
        } catch (MediaException ex) {
            this.release();
            this.close();
            this.display.setCurrent(this.previous);
            // A null message, or one containing neither marker, reports an open error; a message
            // containing either marker reports that sound is unavailable.
            if (ex.getMessage() == null || -1 == ex.getMessage().indexOf("Sounds not allowed") && -1 == ex.getMessage().indexOf("device error")) {
                this.listener.showImageError(LanguageSettings.translate("qtj_open_pic_error"));
                return;
            }
            this.listener.showImageError(LanguageSettings.translate("qtj_music_nosound"));
        } catch (Exception ex2) {
            // Any other failure also releases the player, restores the previous screen and reports
            // an open error.
            this.release();
            this.close();
            this.display.setCurrent(this.previous);
            this.listener.showImageError(LanguageSettings.translate("qtj_open_pic_error"));
        }
    }

    public final void release() {
        try {
            // deallocate frees the player's resources; any error is ignored, and the saved screen
            // is restored when no error occurs.
            this.player.deallocate();
            this.display.setCurrent(this.previous);
        } catch (Exception ex) {
        }
    }

    public final void playerUpdate(final Player player, final String event, final Object eventData) {
    }

    public final void close() {
        // Clearing updateTask lets the next play start a new updater; the host is then marked
        // dirty over the whole canvas area.
        this.finished = false;
        this.updateTask = null;
        this.playing = false;
        this.host.markDirty(this.bounds.left, this.bounds.top, this.bounds.width, this.bounds.height);
    }

    public final void refresh() {
        // serviceRepaints blocks until the pending paint has run, so the frame is drawn before
        // returning.
        this.repaint();
        this.serviceRepaints();
    }

    // formats a time in microseconds as mm:ss
    private static String formatTime(final long micros) {
        // Divides microseconds into whole minutes and seconds and zero-pads each one below 10:
        // 125,000,000 µs is 125 s, which gives 02:05.
        final long minutes = micros / 1000000L / 60L;
        final long seconds = (micros / 1000000L) % 60L;
        String formatted;
        if (minutes < 10L && seconds < 10L) {
            formatted = new StringBuffer().append("0").append(minutes).append(":").append("0").append(seconds).toString();
        } else if (minutes < 10L && seconds >= 10L) {
            formatted = new StringBuffer().append("0").append(minutes).append(":").append(seconds).toString();
        } else if (minutes >= 10L && seconds >= 10L) {
            formatted = new StringBuffer().append(minutes).append(":").append(seconds).toString();
        } else if (minutes >= 10L && seconds < 10L) {
            formatted = new StringBuffer().append(minutes).append(":").append("0").append(seconds).toString();
        } else {
            formatted = "00:00";
        }
        return formatted;
    }
}
