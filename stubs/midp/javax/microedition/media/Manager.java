package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;

/**
 * JSR-135's Manager, standing in for MicroEmulator's, whose createPlayer(String) answers null and
 * whose players have no controls: players for a locator that Connector opens (file:///...,
 * http://...) or a stream, with a VolumeControl (see StandInPlayer).
 */
public final class Manager {
    public static final String TONE_DEVICE_LOCATOR = "device://tone";

    private Manager() {
    }

    /**
     * The protocol is ignored in this stub; JSR-135 lists only that protocol's types.
     */
    public static String[] getSupportedContentTypes(String protocol) {
        return new String[] {"audio/x-wav", "audio/basic", "audio/mpeg", "audio/midi"};
    }

    public static String[] getSupportedProtocols(String contentType) {
        return new String[] {"file", "http"};
    }

    public static Player createPlayer(String locator) throws IOException, MediaException {
        InputStream in = Connector.openInputStream(locator);
        try {
            return createPlayer(in, locator.toLowerCase().endsWith(".wav") ? "audio/x-wav" : null);
        } finally {
            in.close();
        }
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = stream.read(buffer)) > 0;) {
            data.write(buffer, 0, n);
        }
        return new StandInPlayer(data.toByteArray(), type);
    }
}
