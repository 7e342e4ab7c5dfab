/*
 * Menu entry holding a label, a command number, a listener and a set of flag bits; the three tests
 * each read one bit of flags (1, 2 and 8).
 */
package unnamed;

public final class MenuItem {
    public ActionListener handler;
    public boolean visible;
    public String label;
    public int command;
    int flags;
    public byte priority;

    /**
     * The primary constructor stores every argument as given and makes the item visible.
     */
    public MenuItem(String label, int command, ActionListener handler, int flags) {
        this.visible = true;
        this.command = command;
        this.handler = handler;
        this.flags = flags;
        this.label = label;
    }

    /**
     * This overload ignores the command and visible arguments: it always uses command 221 and
     * visible false.
     */
    public MenuItem(String label, int command, ActionListener handler, int flags, boolean visible) {
        this.visible = true;
        this.command = 221;
        this.handler = handler;
        this.flags = flags;
        this.label = label;
        this.visible = false;
    }

    /**
     * Tests bit 1 of flags; e.g. flags 3 makes both hasSubMenu and isDisabled true, while
     * passesPriority stays false because bit 8 is clear.
     */
    public final boolean hasSubMenu() {
        if ((this.flags & 1) != 0) {
            return true;
        }
        return false;
    }

    public final boolean isDisabled() {
        if ((this.flags & 2) != 0) {
            return true;
        }
        return false;
    }

    public final boolean passesPriority() {
        if ((this.flags & 8) != 0) {
            return true;
        }
        return false;
    }
}
