package unnamed;

import java.io.IOException;

/**
 * Subclasses name themselves and may override load and save; both do nothing by default.
 */
public abstract class Persistable {
    public abstract String getName();

    public void load(JceInputStream in) throws IOException {
    }

    public void save(JceInputStream out) throws IOException {
    }
}
