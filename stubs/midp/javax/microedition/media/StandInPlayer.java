package javax.microedition.media;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.media.control.VolumeControl;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;

/**
 * A player of the stand-in Manager: sound through the host's audio (javax.sound) where it has an
 * output; on a machine without one the media time runs as the clock does, so the player still
 * plays to its end. The duration comes from the sound's format (TIME_UNKNOWN if it has none that
 * javax.sound reads).
 */
final class StandInPlayer implements Player, VolumeControl {
    private final byte[] data;
    private final String type;
    private final Vector listeners = new Vector();
    private int state = UNREALIZED;
    private long duration = TIME_UNKNOWN;
    private Clip clip;
    private long startedAt;
    private long playedBefore;
    private int level = 100;
    private boolean muted;

    StandInPlayer(byte[] data, String type) {
        this.data = data;
        this.type = type;
    }

    public synchronized void realize() throws MediaException {
        if (state == CLOSED) {
            throw new IllegalStateException();
        }
        if (state != UNREALIZED) {
            return;
        }
        try {
            AudioInputStream audio = AudioSystem.getAudioInputStream(new ByteArrayInputStream(data));
            if (audio.getFrameLength() > 0 && audio.getFormat().getFrameRate() > 0) {
                duration = (long) (audio.getFrameLength() * 1000000L / audio.getFormat().getFrameRate());
            }
            try {
                clip = AudioSystem.getClip();
                clip.open(audio);
            } catch (Exception noOutput) {
                clip = null;
            }
        } catch (Exception e) {
            throw new MediaException("cannot read the sound: " + e.getMessage());
        }
        state = REALIZED;
    }

    public synchronized void prefetch() throws MediaException {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    public synchronized void start() throws MediaException {
        prefetch();
        if (state == STARTED) {
            return;
        }
        applyVolume();
        if (clip != null) {
            clip.start();
        }
        startedAt = System.currentTimeMillis();
        state = STARTED;
        notify(PlayerListener.STARTED, new Long(getMediaTime()));
        final long ends = duration;
        if (ends != TIME_UNKNOWN) {
            new Thread() {
                public void run() {
                    waitForEnd(ends);
                }
            }.start();
        }
    }

    private void waitForEnd(long ends) {
        while (true) {
            synchronized (this) {
                if (state != STARTED) {
                    return;
                }
                if (getMediaTime() >= ends) {
                    playedBefore = ends;
                    state = PREFETCHED;
                    break;
                }
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
        notify(PlayerListener.END_OF_MEDIA, new Long(ends));
    }

    public synchronized void stop() throws MediaException {
        if (state != STARTED) {
            return;
        }
        playedBefore = getMediaTime();
        if (clip != null) {
            clip.stop();
        }
        state = PREFETCHED;
        notify(PlayerListener.STOPPED, new Long(playedBefore));
    }

    public synchronized void deallocate() {
        if (state == STARTED) {
            try {
                stop();
            } catch (MediaException e) {
            }
        }
        if (state == PREFETCHED) {
            state = REALIZED;
        }
    }

    public synchronized void close() {
        if (clip != null) {
            clip.close();
        }
        state = CLOSED;
        notify(PlayerListener.CLOSED, null);
    }

    /**
     * Has no state check and no clamping, unlike JSR-135, which throws IllegalStateException when
     * the player is unrealized or closed and clamps the time to between zero and the duration.
     */
    public synchronized long setMediaTime(long now) throws MediaException {
        playedBefore = now;
        startedAt = System.currentTimeMillis();
        if (clip != null) {
            clip.setMicrosecondPosition(now);
        }
        return now;
    }

    public synchronized long getMediaTime() {
        if (clip != null) {
            return clip.getMicrosecondPosition();
        }
        long now = playedBefore;
        if (state == STARTED) {
            now += (System.currentTimeMillis() - startedAt) * 1000L;
        }
        return duration != TIME_UNKNOWN && now > duration ? duration : now;
    }

    public int getState() {
        return state;
    }

    public long getDuration() {
        return duration;
    }

    public String getContentType() {
        return type;
    }

    /**
     * Ignores the count, so the media always plays once; JSR-135 plays it the given number of
     * times, or endlessly for -1.
     */
    public void setLoopCount(int count) {
    }

    public void addPlayerListener(PlayerListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.addElement(listener);
        }
    }

    public void removePlayerListener(PlayerListener listener) {
        listeners.removeElement(listener);
    }

    private void notify(String event, Object data) {
        for (int i = 0; i < listeners.size(); i++) {
            ((PlayerListener) listeners.elementAt(i)).playerUpdate(this, event, data);
        }
    }

    public Control[] getControls() {
        return new Control[] {this};
    }

    public Control getControl(String name) {
        return "VolumeControl".equals(name) || "javax.microedition.media.control.VolumeControl".equals(name)
                ? this : null;
    }

    /**
     * Sends no VOLUME_CHANGED event, unlike JSR-135's VolumeControl; setLevel does the same.
     */
    public void setMute(boolean mute) {
        muted = mute;
        applyVolume();
    }

    public boolean isMuted() {
        return muted;
    }

    public int setLevel(int level) {
        this.level = Math.max(0, Math.min(100, level));
        applyVolume();
        return this.level;
    }

    public int getLevel() {
        return level;
    }

    private void applyVolume() {
        if (clip != null && clip.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
            FloatControl gain = (FloatControl) clip.getControl(FloatControl.Type.MASTER_GAIN);
            float wanted = muted || level == 0 ? gain.getMinimum() : (float) (20 * Math.log10(level / 100.0));
            gain.setValue(Math.max(gain.getMinimum(), Math.min(gain.getMaximum(), wanted)));
        }
    }
}
