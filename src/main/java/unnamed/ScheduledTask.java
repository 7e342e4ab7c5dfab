package unnamed;

public final class ScheduledTask {

    int id;

    byte type = 1;

    int interval;

    int remaining;

    int repeatCount = 1;

    Callback listener;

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

    /**
     * Arguments come as remaining then interval, the reverse of the field order. Swapping them at
     * a call site still compiles.
     */
    public ScheduledTask(int id, byte type, int remaining, int interval, int repeatCount, Callback listener) {
        this.id = id;
        this.type = type;
        this.remaining = remaining;
        this.interval = interval;
        this.repeatCount = repeatCount;
        this.listener = listener;
    }
}
