/*
 * Scrollable row list that draws strings, string pairs or bookmarks, keeps a selected row and a
 * first visible row, and reports activation to its listener. selectedIndex and firstIndex count
 * visible rows, not items: in bookmark mode with hidden entries suppressed, indexToRow and
 * rowToIndex translate between the two, and the key, pointer, paint and edit paths all go through
 * them. setBounds has to run before input or painting, because it derives itemHeight, visibleCount
 * and yOffset, and itemHeight is zero until then yet pointer handling divides by it. Navigation
 * goes through select, which scrolls the window and calls clampScroll; bookmark edits move or
 * delete whole groups, an entry plus its following children, through moveItem and removeGroupAt.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PagedListView extends Panel {
    /**
     * Selected position counted in visible rows; paint compares it with each row, and
     * getSelectedRow converts it to an items index.
     */
    public  int  selectedIndex;
    /**
     * First row shown at the top, kept by clampScroll between 0 and rowCount - visibleCount, or at
     * 0 when the rows fit.
     */
    public  int  firstIndex;
    /**
     * Row height in pixels, set by setBounds to the font height plus 4.
     */
    public  int  itemHeight;
    public  int  visibleCount;
    /**
     * Pointer Y where the current press or the last scroll step started; -1 when no gesture is
     * active.
     */
    public  int  dragStartY = -1;
    /**
     * Vertical padding that centres the rows when the list overflows; paint adds it above row 0
     * and hit testing subtracts it.
     */
    public  int  yOffset = 0;
    public  long lastTick = -1;

    public  Vector items;
    /**
     * Set when a navigation key moves the selection; this class only ever sets it to true.
     */
    public  boolean changed;
    /**
     * True once a drag has covered a full row height, which stops the following release from
     * activating the item.
     */
    public  boolean dragging;

    private ActionListener listener;
    private String title;
    private Image  bookmarkIcon;

    /**
     * Flat mode makes select shift the window one row further up and then call adjustFirstIndex.
     */
    private boolean flatMode;
    /**
     * In bookmark mode items holds Bookmark entries, each followed by its children, and edits move
     * or delete whole groups.
     */
    private boolean bookmarkMode;
    /**
     * With showHidden false, hidden bookmarks get no row of their own and folders show a child
     * count.
     */
    private boolean showHidden;

    public PagedListView(Vector items, ActionListener listener, String title) {
        this.items = items;
        this.listener = listener;
        this.title = title;
    }

    public PagedListView(Vector items, ActionListener listener, String title, boolean flatMode) {
        this(null, listener, title);
        this.flatMode = true;
    }

    public PagedListView(Vector items, ActionListener listener, String title, boolean bookmarkMode, boolean showHidden) {
        this(items, listener, title);
        this.bookmarkMode = bookmarkMode;
        this.showHidden = showHidden;

        // The icon strip is loaded only in bookmark mode; paint draws from it for bookmarks whose
        // type is nonzero.
        if (bookmarkMode)
            this.bookmarkIcon = BrowserConfig.loadIcon("qb_bookmark.png", 0, 0, 0, 0, true);
    }

    public final void selectLast() {
        // Selects the row of the last item, which is the visible row count minus one rather than
        // size - 1 when hidden bookmarks are skipped; an empty list selects nothing.
        int count = items.size();
        if (count > 0) {
            int lastRow = indexToRow(count - 1);
            select(lastRow + 1 - 1);
        }
    }

    // 260 = pointer pressed, 261 = pointer dragged, 262 = pointer released
    public void handleInput(InputEvent event) {
        // An empty list gives indexToRow(-1) = -1 in both mapping branches, so rowCount is 0.
        int rowCount = indexToRow(items.size() - 1) + 1;

        if (260 == event.getType()) {
            // Y position relative to the first drawn row, after the list top and the centring
            // offset are removed (paint draws row 0 at bounds.top + yOffset).
            int relY = event.y - bounds.top - yOffset;
            // Example: top 20, yOffset 2, itemHeight 16 and a press at y 60 give relY 38 and row
            // 2, so firstIndex + 2 is selected if that row is shown and exists. The selection is
            // set directly rather than through select, so the window does not scroll.
            if (event.y > bounds.top + yOffset) {
                int row = relY / itemHeight;
                if (row < visibleCount && firstIndex + row < rowCount) {
                    selectedIndex = firstIndex + row;
                    dragStartY = event.y;
                    canvas.repaint();
                }
            }
        } else if (261 == event.getType()) {
            // Nothing happens until the pointer has moved a full row height from dragStartY; from
            // then on the gesture counts as a drag even when the list cannot scroll.
            int delta = event.y - dragStartY;
            if (Math.abs(delta) >= itemHeight) {
                dragging = true;
                if (rowCount > visibleCount) {
                    // Dragging up scrolls forward: a start of 100 and y 60 with itemHeight 16 give
                    // (100 - 60) / 16 = 2 rows. dragStartY moves to the current y, so the next
                    // step is measured from here and the leftover 8 px is dropped.
                    int scrollDelta = (dragStartY - event.y) / itemHeight;
                    firstIndex += scrollDelta;
                    dragStartY = event.y;
                    clampScroll();
                    canvas.repaint();
                }
            }
        } else if (262 == event.getType()) {
            // A release without a drag activates only when it lands on the row chosen by the
            // press, so pressing one row and releasing on another does nothing.
            if (!dragging) {
                int relY = event.y - bounds.top - yOffset;
                int clickedRow = relY / itemHeight;
                int relativeIndex = selectedIndex - firstIndex;
                if (clickedRow == relativeIndex)
                    notifyAction();
            }
            // Both resets run after every release, so the next press starts a fresh gesture.
            dragStartY = -1;
            dragging = false;
        }
    }

    public final void clampScroll() {
        // With fewer rows than visibleCount the first test goes negative and the second brings it
        // back to 0; e.g. 5 rows and 8 visible give -3, then 0.
        int rowCount = indexToRow(items.size() - 1) + 1;
        if (firstIndex + visibleCount > rowCount)
            firstIndex = rowCount - visibleCount;
        if (firstIndex < 0)
            firstIndex = 0;
    }

    public final void selectFirst() {
        select(0);
    }

    public final boolean handleKey(InputEvent event) {
        boolean handled = false;
        boolean actionTriggered = false;
        int type = event.getType();

        // Only type 257 events are handled; anything else returns false without changes.
        if (type == 257) {
            int code = event.x;
            // Either condition fires the action at once, and the same key can still be mapped to a
            // navigation step below.
            if (event.y == 8 || (!BrowserConfig.tipsEnabled && code == 53)) {
                actionTriggered = true;
                notifyAction();
            }

            // The key is mapped from event.x first, and from event.y when that gives -1.
            int mapped = UiTheme.mapKeyCode(code);
            if (mapped == -1)
                mapped = UiTheme.mapKeyCode(event.y);

            switch (mapped) {
                // Page forward by visibleCount rows, stopping at the last row; e.g. 12 rows, 5
                // visible and row 9 give 14, cut back to 11.
                case 19:
                    if (items.size() > 0) {
                        selectedIndex += visibleCount;
                        int lastIndex = indexToRow(items.size() - 1);
                        if (selectedIndex > lastIndex)
                            selectedIndex = lastIndex;
                        select(selectedIndex);
                    }
                    handled = true;
                    break;
                case 20:
                    // Page back by visibleCount rows, stopping at row 0.
                    selectedIndex -= visibleCount;
                    if (selectedIndex < 0)
                        selectedIndex = 0;
                    select(selectedIndex);
                    handled = true;
                    break;
                case 21:
                    selectLast();
                    handled = true;
                    canvas.repaint();
                    break;
                case 22:
                    selectFirst();
                    handled = true;
                    break;
                // Step up, wrapping from row 0 to the last row; an empty list stays at 0.
                case 23:
                case 25:
                    if (selectedIndex > 0) {
                        selectedIndex -= 1;
                    } else if (items.size() > 0) {
                        selectedIndex = indexToRow(items.size() - 1);
                    }
                    select(selectedIndex);
                    handled = true;
                    break;
                case 24:
                case 26:
                    // Step down, wrapping from the last row to 0; with an empty list maxIndex is
                    // -1, so the selection becomes 0.
                    int maxIndex = indexToRow(items.size() - 1);
                    if (selectedIndex < maxIndex) {
                        selectedIndex += 1;
                    } else {
                        selectedIndex = 0;
                    }
                    select(selectedIndex);
                    handled = true;
                    break;
            }

            // changed records navigation only; an action alone repaints but leaves it untouched.
            if (handled)
                changed = true;
            if (handled || actionTriggered)
                canvas.repaint();
        }

        return handled || actionTriggered;
    }

    public final int getSelectedRow() {
        // Returns the items index of the selected row, which differs from selectedIndex only in
        // bookmark mode with hidden bookmarks suppressed.
        return rowToIndex(selectedIndex);
    }

    public final int getFirstIndex() {
        return firstIndex;
    }

    public final int getVisibleCount() {
        return visibleCount;
    }

    public void setBounds(Rect rect) {
        bounds = new Rect(rect);
        // Example: height 100 and a 12 px font give itemHeight 16 and visibleCount 6; with more
        // than 6 items the leftover 4 px becomes yOffset 2, otherwise rows start at the top.
        itemHeight = UiTheme.getFont().getHeight() + 4;
        visibleCount = bounds.height / itemHeight;
        yOffset = 0;
        if (items == null || visibleCount >= items.size())
            return;
        yOffset = (bounds.height - itemHeight * visibleCount) / 2;
    }

    public void notifyAction() {
        listener.onKeyCommand(114, -1);
    }

    public void removeSelected() {
        // The selected row is mapped to an items index first; in bookmark mode the entry goes
        // together with its following children, otherwise only that element is removed.
        int idx = rowToIndex(selectedIndex);
        if (bookmarkMode)
            removeGroupAt(idx);
        else
            items.removeElementAt(idx);

        // The selection is pulled back onto the new last row and the window clamped; emptying the
        // list leaves selectedIndex at -1.
        int lastRow = indexToRow(items.size() - 1);
        if (selectedIndex > lastRow)
            selectedIndex = lastRow;
        clampScroll();
    }

    public void paint(Graphics g) {
        // An empty list shows the title instead, wrapped to the width minus 8 and drawn one font
        // height per line; any exception while drawing it is swallowed.
        if (items.size() == 0) {
            try {
                g.setColor(UiTheme.palette[1]);
                String[] lines = PageLoader.splitText(title, bounds.width - 8, UiTheme.getFont(), BrowserConfig.getCurrentCharWidth());
                if (lines == null)
                    return;
                for (int i = 0; i < lines.length; i++) {
                    if (lines[i] != null && lines[i].length() > 0)
                        UiTheme.drawString(lines[i],
                                bounds.left + 4, bounds.top + i * UiTheme.getFont().getHeight(),
                                20, g);
                }
            } catch (Exception e) {
            }
            return;
        }

        // The caller's clip is saved here and restored after the scrollbar, because each cell
        // narrows the clip to its own rectangle.
        Rect savedClip = ByteUtil.getClipRect(g);
        g.setFont(UiTheme.getFont());

        int fontHeight = UiTheme.getFont().getHeight();
        int size = items.size();

        if (size > 0) {
            for (int idx = 0; idx < size; ++idx) {
                // Items are walked in order; rows above firstIndex are passed over and the walk
                // stops at the first row below the window.
                int row = this.indexToRow(idx);
                if (row >= firstIndex) {
                    if (row - firstIndex >= visibleCount)
                        break;

                    int screenRow = row - firstIndex;
                    int iconSize = 0;
                    int iconFrame = 0;
                    int indent = 0;
                    Object element = items.elementAt(idx);
                    String text = null;
                    String countLabel = null;
                    int prefixMarker = 0;

                    // A String is drawn as is; a String[] shows its first element, or its second
                    // when the first is null or empty.
                    if (element instanceof String) {
                        text = (String) element;
                    } else if (element instanceof String[]) {
                        String[] pair = (String[]) element;
                        text = pair[0];
                        if (text == null || text.length() == 0)
                            text = pair[1];
                    } else if (element instanceof Bookmark) {
                        Bookmark bm = (Bookmark) element;
                        // A hidden bookmark shares the row number of the visible item before it,
                        // so it has to be passed over or it would draw on top of that row.
                        if (!showHidden && BookmarkTree.isHidden(bm))
                            continue;

                        text = bm.title;
                        // For a folder (type 2), the consecutive following entries for which
                        // isChildOf holds are scanned and those of type 1 counted; the count
                        // appears as a suffix such as (3) only when hidden entries are suppressed.
                        if (bm.type == 2) {
                            int childCount = 0;
                            for (int i = idx + 1; i < this.items.size(); ++i) {
                                Bookmark child = (Bookmark) this.items.elementAt(i);
                                if (!BookmarkTree.isChildOf(bm.id, child))
                                    break;
                                if (child.type == 1)
                                    ++childCount;
                            }

                            if (!showHidden)
                                countLabel = "(" + childCount + ")";
                        }

                        int parentId = bm.parentId;
                        // When hidden entries are shown, every bookmark with a nonzero id gets an
                        // extra 10 px indent.
                        if (showHidden && bm.id != 0)
                            indent += 10;

                        // indent once per ancestor level
                        while (parentId > 0) {
                            // Example: parentId 5, item 5 having parent 3 and item 3 having parent
                            // 0 walks 5, 3, 0 and adds 20 px.
                            int count = items.size();
                            int seek = parentId;
                            for (int j = 0; j < count; ++j) {
                                Bookmark parent = (Bookmark) items.elementAt(j);
                                if (parent.id == parentId) {
                                    parentId = parent.parentId;
                                    break;
                                }
                            }
                            // A parent missing from the list (or its own parent) ends the walk.
                            if (parentId == seek)
                                break;
                            indent += 10;
                        }

                        // The type doubles as the icon flag, so type 0 gets no icon space. Folders
                        // use icon frame 2 when folded or when hidden entries are shown and frame
                        // 1 otherwise; other types use frame 0.
                        prefixMarker = bm.type;
                        if (bm.type == 2)
                            iconFrame = showHidden ? 2 : (bm.folded ? 2 : 1);
                    }

                    if (text != null && text.length() != 0) {
                        // Example: itemHeight 16 and a 12 px font put the text 2 px below the cell
                        // top; textX moves right past the 2 px margin, the indent and, when there
                        // is an icon, its 14 px.
                        iconSize = prefixMarker == 0 ? 0 : 14;
                        int cellX = 6 + bounds.left;
                        int cellWidth = bounds.width - 8 - 5;
                        int cellHeight = itemHeight;
                        int cellY = bounds.top + yOffset + screenRow * itemHeight;
                        int textY = cellY + (cellHeight - fontHeight) / 2;
                        int textX = cellX + 2 + indent + iconSize;

                        // selectedIndex is a row number, so it is compared with row rather than
                        // idx.
                        if (selectedIndex == row) {
                            g.setClip(cellX, cellY, cellWidth, cellHeight);
                            Layout.drawSelection(cellX, cellY, cellWidth, cellHeight, g);
                            g.setColor(UiTheme.palette[2]);
                        } else {
                            g.setClip(cellX, cellY, cellWidth, cellHeight);
                            g.setColor(UiTheme.palette[1]);
                        }

                        if (prefixMarker != 0) {
                            int iconDrawX = textX - iconSize - 2;
                            int iconDrawY = cellY + (cellHeight - iconSize) / 2;
                            // A strip wider than 14 px is read at horizontal offset 14 times
                            // iconFrame; a narrower image is always drawn from offset 0.
                            if (bookmarkIcon.getWidth() > 14)
                                Layout.drawImageRegion(bookmarkIcon, iconDrawX, iconDrawY,
                                        iconSize * iconFrame, 0, iconSize, iconSize, g);
                            else
                                Layout.drawImageRegion(bookmarkIcon, iconDrawX, iconDrawY,
                                        0, 0, 14, 12, g);
                        }

                        int suffixWidth = 0;
                        if (countLabel != null)
                            suffixWidth = UiTheme.getFont().stringWidth(countLabel);

                        // The text is truncated to the width left after indent, icon and count
                        // label, and the label is appended afterwards so the truncation never cuts
                        // it.
                        String displayText = ByteUtil.truncateText(text,
                                cellWidth - indent - iconSize - suffixWidth,
                                g.getFont(), BrowserConfig.getCurrentCharWidth());
                        if (countLabel != null)
                            displayText = displayText + countLabel;

                        UiTheme.drawString(displayText, textX, textY, 20, g);
                        // The clip is widened back to the list bounds before the next cell.
                        g.setClip(bounds.left, bounds.top, bounds.width, bounds.height);
                    }
                }
            }

            int totalRows = this.indexToRow(this.items.size() - 1) + 1;
            // The scrollbar maps firstIndex and the total rows to pixels, counting yOffset twice
            // because the padding sits both above and below the rows.
            Layout.drawScrollbar(firstIndex * itemHeight, totalRows * itemHeight + 2 * yOffset,
                    bounds.left + bounds.width, bounds.top, bounds.height, g);
            g.setClip(savedClip.left, savedClip.top, savedClip.width, savedClip.height);
        }
    }

    // Maps an item index to its visible row, skipping hidden bookmarks
    public final int indexToRow(int idx) {
        // Example: items [A, H, B] with H hidden map to rows 0, 0, 1, because a hidden item takes
        // the row of the last visible item before it; idx -1 yields -1 in both branches.
        int row = idx;
        if (this.bookmarkMode && !showHidden) {
            row = -1;
            for (int i = 0; i <= idx; ++i) {
                Bookmark bm = (Bookmark) this.items.elementAt(i);
                if (!BookmarkTree.isHidden(bm))
                    ++row;
            }
        }
        return row;
    }

    // Maps a visible row back to its item index
    private int rowToIndex(int row) {
        // Returns the index of the (row + 1)-th visible item, so with [A, H, B] and H hidden, row
        // 1 gives index 2; a row past the last visible one returns items.size().
        int idx = row;
        if (bookmarkMode && !showHidden) {
            int visibleRow = 0;
            for (idx = 0; idx < items.size(); ++idx) {
                Bookmark bm = (Bookmark) items.elementAt(idx);
                if (!BookmarkTree.isHidden(bm)) {
                    ++visibleRow;
                    if (visibleRow == row + 1)
                        break;
                }
            }
        }
        return idx;
    }

    public final boolean moveItemUp() {
        // Needs a row above the selection; row 0 or an empty list returns false.
        if (items.size() > 0 && selectedIndex > 0) {
            int idx = rowToIndex(selectedIndex);
            int prevIdx = rowToIndex(selectedIndex - 1);
            Object prev = items.elementAt(prevIdx);
            if (bookmarkMode) {
                Bookmark bm = (Bookmark) items.elementAt(idx);
                // Scans back for the nearest earlier entry with the same parent, passing over the
                // previous sibling's children, and moves the whole group in front of it. Example:
                // [F, c, X] with F and X top-level and c under F moves X to index 0, giving [X, F,
                // c].
                int i = idx - 1;

                while (i >= 0) {
                    Bookmark sibling = (Bookmark) items.elementAt(i);
                    if (sibling.parentId == bm.parentId)
                        break;
                    --i;
                }
                // The first child of a folder has no earlier sibling and stays where it is.
                if (i < 0)
                    return false;

                moveItem(idx, i);
                // The moved entry's new index is looked up and turned back into a row.
                selectedIndex = indexToRow(items.indexOf(bm));
            } else {
                // Outside bookmark mode rows equal indices, so the two elements swap in place.
                items.setElementAt(items.elementAt(selectedIndex), selectedIndex - 1);
                items.setElementAt(prev, selectedIndex);
                --selectedIndex;
            }

            select(selectedIndex);
            return true;
        }
        return false;
    }

    // Moves a bookmark together with its children to a new position
    public final void moveItem(int fromIdx, int toIdx) {
        // Copies are inserted first and the originals removed afterwards. On a move up each insert
        // shifts the originals one place right, so i takes an extra step; on a move down the
        // inserts land after the group and the originals stay in place. Example: [A, B, X, x1, Y]
        // moving X and its child x1 to 0 becomes [X, x1, A, B, X, x1, Y].
        int originalSize = items.size();
        int insertPos = toIdx;

        Object movedItem = items.elementAt(fromIdx);
        boolean movingUp = fromIdx > insertPos;

        for (int i = fromIdx; i < items.size(); ++i) {
            Bookmark bm = (Bookmark) items.elementAt(i);

            // The group is the entry at fromIdx plus the consecutive following entries for which
            // isChildOf holds for its id.
            if (i != fromIdx && !BookmarkTree.isChildOf(((Bookmark) movedItem).id, bm))
                break;

            items.insertElementAt(bm, insertPos);
            ++insertPos;

            if (movingUp)
                ++i;
        }

        // Only a move up shifts the originals, by the number of entries inserted; in the example
        // the original X is found at 2 + 2 = 4, and removing its group leaves [X, x1, A, B, Y].
        if (fromIdx > toIdx)
            fromIdx += items.size() - originalSize;

        // Every caller in this class uses moveItem only in bookmark mode, where removeGroupAt
        // deletes the originals.
        removeGroupAt(fromIdx);
    }

    private void removeGroupAt(int idx) {
        // Outside bookmark mode nothing is removed.
        if (bookmarkMode) {
            Bookmark parent = (Bookmark) items.elementAt(idx);
            Vector indices = new Vector();
            indices.addElement(new Integer(idx));
            // Indices are collected first and removed from the highest down, so no removal moves
            // an index still waiting to be removed.
            for (int i = idx + 1; i < items.size(); ++i) {
                Bookmark child = (Bookmark) items.elementAt(i);
                if (!BookmarkTree.isChildOf(parent.id, child))
                    break;
                indices.addElement(new Integer(i));
            }

            for (int i = indices.size() - 1; i >= 0; --i)
                items.removeElementAt(((Integer) indices.elementAt(i)).intValue());
        }
    }

    public final boolean moveItemDown() {
        int maxRow = indexToRow(items.size() - 1);
        // Needs a row below the selection; an empty list or the last row returns false.
        if (items.size() > 0 && selectedIndex < maxRow) {
            Object next = items.elementAt(selectedIndex + 1);
            if (bookmarkMode) {
                int idx = rowToIndex(selectedIndex);
                Bookmark bm = (Bookmark) items.elementAt(idx);
                // Finds the next entry with the same parent, extends past that sibling's children,
                // and moves the selected group to just after them. Example: [X, x1, Y, y1, Z] with
                // x1 under X and y1 under Y moves X's group to 4, giving [Y, y1, X, x1, Z].
                int nextSibling = idx + 1;
                Bookmark candidate = null;
                while (nextSibling < items.size()) {
                    candidate = (Bookmark) items.elementAt(nextSibling);
                    if (candidate.parentId == bm.parentId)
                        break;
                    ++nextSibling;
                }

                // When no sibling was found nextSibling equals items.size(), so this loop does not
                // run and candidate is not read.
                for (int i = nextSibling + 1; i < items.size(); ++i) {
                    Bookmark child = (Bookmark) items.elementAt(i);
                    if (!BookmarkTree.isChildOf(candidate.id, child))
                        break;
                    nextSibling = i;
                }
                // The last child of a folder has no later sibling and stays where it is.
                if (nextSibling == items.size())
                    return false;

                moveItem(idx, nextSibling + 1);
                selectedIndex = indexToRow(items.indexOf(bm));
            } else {
                items.setElementAt(items.elementAt(selectedIndex), selectedIndex + 1);
                items.setElementAt(next, selectedIndex);
                ++selectedIndex;
            }

            select(selectedIndex);
            return true;
        }
        return false;
    }

    public final boolean moveItemToTop() {
        if (bookmarkMode) {
            // Finds the parent by scanning back and moves the group to just after it, making it
            // the parent's first child; a top-level entry, whose parent is not found, goes to
            // index 0. This branch always returns true.
            int idx = rowToIndex(selectedIndex);
            Bookmark bm = (Bookmark) items.elementAt(idx);
            int parentIdx = -1;
            for (int i = idx - 1; i >= 0; --i) {
                Bookmark parent = (Bookmark) items.elementAt(i);
                if (parent.id == bm.parentId) {
                    parentIdx = i;
                    break;
                }
            }
            moveItem(idx, parentIdx + 1);
            select(indexToRow(items.indexOf(bm)));
            return true;
        } else {
            // Outside bookmark mode the row is used as the index and the element moves to position
            // 0; row 0 or an empty list returns false.
            if (items.size() > 0 && selectedIndex > 0) {
                Object item = items.elementAt(selectedIndex);
                items.removeElementAt(selectedIndex);
                items.insertElementAt(item, 0);
                select(0);
                return true;
            }
            return false;
        }
    }

    public final boolean moveItemToBottom() {
        if (bookmarkMode) {
            int idx = rowToIndex(selectedIndex);
            Bookmark bm = (Bookmark) items.elementAt(idx);
            // The group is moved to just after the index findGroupEnd returns for the entry's
            // parent and is then reselected at its new row.
            int lastInRoot = BookmarkTree.findGroupEnd(bm.parentId, false);
            moveItem(idx, lastInRoot + 1);
            select(indexToRow(items.indexOf(bm)));
            return true;
        } else {
            // Outside bookmark mode the element moves to the end and the last index is selected;
            // the last element or an empty list returns false.
            if (items.size() > 0 && selectedIndex < items.size() - 1) {
                Object item = items.elementAt(selectedIndex);
                items.removeElementAt(selectedIndex);
                items.addElement(item);
                int lastIndex = items.size();
                if (lastIndex > 0)
                    select(lastIndex - 1);
                return true;
            }
            return false;
        }
    }

    public final void select(int idx) {
        // Example: visibleCount 5, firstIndex 0 and select(7) set firstIndex to 7 - 5 + 1 = 3,
        // showing rows 3 to 7; a row above the window becomes the first row. clampScroll then
        // keeps the window inside the list.
        selectedIndex = idx;
        if (firstIndex > idx)
            firstIndex = idx;
        if (idx >= firstIndex + visibleCount) {
            firstIndex = idx - visibleCount + 1;
            if (flatMode)
                --firstIndex;
        }
        if (flatMode)
            adjustFirstIndex();
        clampScroll();
    }

    public final void adjustFirstIndex() {
        // Moves the window start to one row above the selection when it starts at or below it,
        // e.g. selection 4 and firstIndex 4 give 3; selection 0 is left alone.
        if (selectedIndex != 0 && firstIndex >= selectedIndex)
            firstIndex = selectedIndex - 1;
    }

    public final int getYOffset() {
        return yOffset;
    }
}
