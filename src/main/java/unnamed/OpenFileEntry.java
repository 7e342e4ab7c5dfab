package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.file.FileConnection;

/**
 * One file handle kept by FileManager: its id, its file URL and the open connection. The input
 * stream handed out by openStream is closed together with the connection.
 */
final class OpenFileEntry {
    int id;
    String path;
    FileConnection connection;
    private DataInputStream stream = null;

    OpenFileEntry(int id, String path, FileConnection connection) {
        this.id = id;
        this.path = path;
        this.connection = connection;
    }

    /**
     * Returns null when the file cannot be read.
     */
    final DataInputStream openStream() {
        try {
            if (this.stream != null) {
                // Only one stream is kept open per entry; the previous one is closed before
                // another is opened.
                this.stream.close();
            }
            this.stream = this.connection.openDataInputStream();
        } catch (Exception e) {
            // Any failure, including failure to close the old stream, leaves no stream and returns
            // null.
            this.stream = null;
        }
        return this.stream;
    }

    final void close() throws IOException {
        if (this.stream != null) {
            try {
                this.stream.close();
            } catch (IOException e) {}
            this.stream = null;
        }
        // The stream is already cleared when this throws.
        this.connection.close();
    }
}
