/*
 * Keeps an ordered list of screens with one current index, which starts at -1 for none. Inserts
 * keep the same item current by shifting the index. Removals call activatePage on the leaving item
 * and clamp the index. setCurrent notifies the old and new items only when the index changes. The
 * remove methods never remove index 0, so that item survives clearAll and keepOnlyCurrent.
 */
package unnamed;

import java.util.Vector;

public abstract class SelectableList extends BaseScreen
        implements ActionListener {
    public Vector items;
    public boolean changed;
    /**
     * Starts at 3; resetMode sets it to 1 or 2 according to fullscreen.
     */
    public int mode;
    public boolean fullscreen;
    /**
     * Index of the current item, -1 while none is chosen; the getters treat any out-of-range value
     * as none.
     */
    public int current;
    /**
     * Must be set before layoutItems, which gives the same bounds to every item.
     */
    public Rect bounds;

    public SelectableList(GameCanvas display) {
        super(display);
        items = new Vector(5);
        mode = 3;
        current = -1;
    }

    public final synchronized void insertScreen(BrowserScreen item, int index) {
        if (items.contains(item))
            return;
        items.insertElementAt(item, index);
        item.attach(this);
        if (current < 0)
            return;
        // An insert at or before current shifts the index so that the same item stays selected.
        if (index <= current)
            setCurrent(current + 1);
    }

    public final synchronized void insertPage(DownloadManagerScreen item, int index) {
        if (items.contains(item))
            return;
        items.insertElementAt(item, index);
        item.attach(this);
        if (current < 0)
            return;
        if (index <= current)
            setCurrent(current + 1);
    }

    public final void removeCurrent() {
        int count = items.size();
        // Index 0 is never removed here.
        if (current < count && current > 0) {
            getCurrent().activatePage();
            items.removeElementAt(current);
            if (--count > 0) {
                if (current >= count)
                    current = count - 1;
                getCurrent().onUpdate();
            }
        }
    }

    public final boolean removeAt(int index) {
        int size = items.size();
        if (index < size && index > 0) {
            getItem(index).activatePage();
            items.removeElementAt(index);
            if (--size > 0) {
                // Removing the last slot clamps to the new end, and removing before current shifts
                // it down so the same item stays current.
                if (current >= size)
                    current = size - 1;
                else if (index < current)
                    current--;
            }
            // With an unchanged index, setCurrent only repaints, so the surviving item is
            // refreshed by the onUpdate call that follows.
            setCurrent(current);
            getCurrent().onUpdate();
            return true;
        }
        return false;
    }

    public boolean setCurrent(int index) {
        BrowserScreen old = null;
        BrowserScreen newItem = null;
        int oldIndex = current;
        // The range check and the swap happen under the lock; callbacks and repaint run outside
        // it.
        synchronized (this) {
            if (index < 0 || index > items.size() - 1)
                return false;
            old = getCurrent();
            current = index;
            newItem = getCurrent();
        }
        if (oldIndex != index && old != null)
            old.onDeselected();
        if (oldIndex != index && newItem != null)
            newItem.onUpdate();
        canvas.repaintAll();
        return true;
    }

    public final int getCurrentIndex() {
        if (current >= 0 && current <= items.size() - 1)
            return current;
        else
            return -1;
    }

    public final synchronized BrowserScreen getCurrent() {
        if (current >= 0 && current <= items.size() - 1)
            return (BrowserScreen) items.elementAt(current);
        else
            return null;
    }

    public final int getCount() {
        return items.size();
    }

    public final synchronized BrowserScreen getItem(int index) {
        if (index < 0 || index > items.size() - 1)
            return null;
        else
            return (BrowserScreen) items.elementAt(index);
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public final void layoutItems() {
        int count = items.size();
        for (int i = 0; i < count; i++) {
            BrowserScreen item = getItem(i);
            item.onLayout(bounds.left, bounds.top, bounds.width, bounds.height);
        }
        if (message != null)
            message.relayout();
    }

    public final void keepOnlyCurrent() {
        int count = items.size();
        BrowserScreen currentItem = getCurrent();
        // The loop stops above 0, so item 0 stays along with the current one; setCurrent then
        // finds the current item's new index.
        for (int i = count - 1; i > 0; i--) {
            BrowserScreen item = getItem(i);
            if (item == currentItem)
                continue;
            item.activatePage();
            items.removeElement(item);
        }
        setCurrent(items.indexOf(currentItem));
    }

    public final void clearAll() {
        int count = items.size();
        // Item 0 is kept and becomes current.
        for (int i = count - 1; i > 0; i--) {
            getItem(i).activatePage();
            items.removeElementAt(i);
        }
        setCurrent(0);
        setMode(mode);
    }

    public final void resetMode() {
        // Fullscreen selects mode 1, otherwise mode 2; a current item must exist because its
        // overlay is resumed.
        if (fullscreen)
            setMode(1);
        else
            setMode(2);
        changed = false;
        getCurrent().resumeOverlay();
    }
}
