package unnamed;

public final class ScheduledTask {

    int index;

    byte type = 1;

    int xPos;

    int yPos;

    int scale = 1;

    Callback parent;

    public String name;

    public String description;

    public String caption;

    public boolean selected;

    public String key;

    /** Page the timed load belongs to, its address and referrer. */
    public String pageId;

    public String url;

    public String referer;

    /** A timed navigation due in under a second. */
    public boolean immediate;

    /** Fetch the address again rather than navigate to it. */
    public boolean reload;

    public ScheduledTask(int index, byte type, int yPos, int xPos, int scale, Callback parent) {
        this.index = index;
        this.type = type;
        this.yPos = yPos;
        this.xPos = xPos;
        this.scale = scale;
        this.parent = parent;
    }
}
