package unnamed;

public final class MenuItem {
    public ActionListener handler;
    public boolean visible;
    public String label;
    public int iconIndex;
    int flags;
    public byte priority;

    public MenuItem(String label, int iconIndex, ActionListener handler, int type) {
        this.visible = true;
        this.iconIndex = iconIndex;
        this.handler = handler;
        this.flags = type;
        this.label = label;
    }

    /**
     * This overload ignores the icon index and visible arguments: it always uses icon 221 and
     * visible false.
     */
    public MenuItem(String label, int iconIndex, ActionListener handler, int type, boolean visible) {
        this.visible = true;
        this.iconIndex = 221;
        this.handler = handler;
        this.flags = type;
        this.label = label;
        this.visible = false;
    }

    /**
     * Tests bit 0 of the type flags.
     */
    public final boolean hasFlag1() {
        if ((this.flags & 1) != 0) {
            return true;
        }
        return false;
    }

    public final boolean hasFlag2() {
        if ((this.flags & 2) != 0) {
            return true;
        }
        return false;
    }

    public final boolean hasFlag8() {
        if ((this.flags & 8) != 0) {
            return true;
        }
        return false;
    }
}
