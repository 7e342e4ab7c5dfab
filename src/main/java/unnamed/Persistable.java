package unnamed;

import java.io.IOException;

/**
 * Subclasses name themselves and may override writeTo and readFrom; both do nothing by default.
 */
public abstract class Persistable {
    public abstract String getName();

    public void writeTo(JceInputStream out) throws IOException {
    }

    public void readFrom(JceInputStream in) throws IOException {
    }
}
