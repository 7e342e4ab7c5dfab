/*
 * Draws and drives a popup menu of MenuItem rows that scrolls when not all rows fit above the
 * bottom bar, and chains nested submenus through the subMenu and parentMenu links. Key, pointer
 * and paint handling all walk down to the innermost open submenu, so the deepest menu takes input
 * while its parents are drawn underneath it. layout sizes the panel, picks visibleCount and
 * selects the first enabled row, and it runs again on every addItem. Activating an item without a
 * submenu closes the menu and every parent above it, then calls the item's handler with its
 * command. A static helper deflates byte arrays.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuPanel {
    /**
     * Mode 1 lets action 2 close the menu and is required for a panel to attach as a submenu; in
     * mode 2, items whose passesPriority is true get no number prefix.
     */
    private int mode;
    private Rect bounds;
    private Vector items;
    private int selectedIndex;
    private boolean active;
    private GameCanvas owner;
    private int padding;
    private int spacing;
    private int arrowSize;
    /**
     * subMenu and parentMenu form a two-way link; close on the child clears both sides.
     */
    private MenuPanel subMenu;
    private MenuPanel parentMenu;
    private String separator;
    private boolean pressed;
    /**
     * Number of rows shown at once; when items.size() exceeds it, scroll arrows and 6-pixel bands
     * appear at the top and bottom.
     */
    private byte visibleCount;
    /**
     * Index of the first shown row; the key handlers shift it so the selection stays in view.
     */
    private int scrollOffset;

    /**
     * Leaves bounds and items null, so this panel cannot be laid out or painted; the other
     * constructors build a usable menu.
     */
    public MenuPanel() {
    }

    public MenuPanel(GameCanvas gameCanvas) {
        this(gameCanvas, 0);
    }

    public MenuPanel(GameCanvas gameCanvas, int mode) {
        this.mode = 0;
        this.active = true;
        this.padding = 6;
        this.spacing = 2 + BrowserConfig.fontIndex;
        this.separator = ".";
        this.owner = gameCanvas;
        this.mode = mode;
        this.bounds = new Rect();
        this.items = new Vector();
        // Half the font height minus 2, rounded up to an even number: font height 19 gives 7,
        // raised to 8, while height 16 gives 6, kept.
        this.arrowSize = BrowserConfig.getFontBySize(BrowserConfig.fontIndex).getHeight() / 2 - 2;
        if (this.arrowSize % 2 == 1) {
            ++this.arrowSize;
        }
    }

    /**
     * Returns true in every case and lays out the whole menu again after each addition, which also
     * moves the selection to the first enabled row.
     */
    public final boolean addItem(MenuItem menuItem) {
        this.items.addElement(menuItem);
        this.layout();
        return true;
    }

    public final boolean handleEvent(InputEvent inputEvent) {
        switch (inputEvent.getType()) {
            case 257: {
                // key events carry the key code in x
                this.handleKey(inputEvent.x);
                break;
            }
            case 260:
            case 261:
            case 262: {
                return this.handlePointer(inputEvent);
            }
        }
        // Key events and unknown types report true whatever handleKey returned; only a pointer
        // result can be false.
        return true;
    }

    private boolean handlePointer(InputEvent inputEvent) {
        // The submenu sees the event first; this menu handles it too when the submenu returns
        // false or closed itself during handling, which the second null check detects.
        if (this.subMenu != null && this.subMenu.handlePointer(inputEvent) && this.subMenu != null) {
            return true;
        }
        boolean   hasArrows = this.items.size() > this.visibleCount;
        // Row height inside the scroll bands: 12 pixels are taken off for the two 6-pixel arrow
        // bands when rows are hidden.
        final int rowHeight = (this.bounds.height - (hasArrows ? 12 : 0)) / this.visibleCount;
        if (260 == inputEvent.getType()) {
            // A 260 outside the bounds sets selectedIndex to -1, which a following 262 treats as a
            // request to close this menu.
            if (!this.bounds.contains(inputEvent.x, inputEvent.y)) {
                this.selectedIndex = -1;
                return false;
            }
            this.pressed = true;
            this.owner.markDirty(this.bounds.left, this.bounds.top, this.bounds.width, this.bounds.height);
            // Example: top 50, arrow bands shown, rowHeight 20, scrollOffset 3 and y 87 give (87 -
            // 50 - 6) / 20 + 3 = 4; a touch in the lower band past the last row is clamped to the
            // last visible row.
            this.selectedIndex = (inputEvent.y - this.bounds.top - (hasArrows ? 6 : 0)) / rowHeight + this.scrollOffset;
            if (this.selectedIndex > this.scrollOffset + this.visibleCount - 1) {
                this.selectedIndex = this.scrollOffset + this.visibleCount - 1;
            }
        } else if (262 == inputEvent.getType()) {
            if (this.selectedIndex < 0) {
                this.close(false);
                this.owner.markDirty(this.bounds.left, this.bounds.top, this.bounds.width, this.bounds.height);
            }
            // Activation needs a 260 inside the menu followed by a 262 inside it on the same row;
            // activateSelected then acts on the innermost open menu's selection.
            if (this.pressed && this.bounds.contains(inputEvent.x, inputEvent.y)) {
                int releasedRow = (inputEvent.y - this.bounds.top - (hasArrows ? 6 : 0)) / rowHeight + this.scrollOffset;
                if (releasedRow == this.selectedIndex) {
                    this.activateSelected();
                    this.owner.markDirty(this.bounds.left, this.bounds.top, this.bounds.width, this.bounds.height);
                }
            }
            this.pressed = false;
        }
        return true;
    }

    /** The row paint numbers with this count (0 for "1"), skipping the rows it shows without a number; -1 if none. */
    private int numberedRow(int count) {
        for (int i = 0; i < this.items.size(); ++i) {
            final MenuItem menuItem = (MenuItem) this.items.elementAt(i);
            if ((this.mode != 2 || !menuItem.passesPriority()) && menuItem.visible && count-- == 0) {
                return i;
            }
        }
        return -1;
    }

    private boolean handleKey(int keyCode) {
        // Inactive or empty menus ignore keys and return false.
        if (this.active && this.items.size() != 0) {
            if (this.subMenu != null) {
                // Keys go to the open submenu, and false is returned so this menu does not mark
                // itself dirty.
                this.subMenu.handleKey(keyCode);
                return false;
            }
            boolean handled = false;
            // The clear key closes only this menu, not its parents.
            if (this.owner.matchClearKey(keyCode)) {
                this.close(false);
                handled = true;
            } else if (GameCanvas.isNumericKey(keyCode)) {
                // Key codes are character codes: 35 is '#', 42 is '*', and 48 to 57 are '0' to
                // '9'.
                switch (keyCode) {
                    case 35: {
                        // '#' picks the tenth numbered row and '*' the eleventh, matching the labels
                        // paint draws.
                        if (this.numberedRow(9) >= 0) {
                            this.activateItem((MenuItem) this.items.elementAt(this.numberedRow(9)));
                            handled = true;
                        }
                        break;
                    }
                    case 42: {
                        if (this.numberedRow(10) >= 0) {
                            this.activateItem((MenuItem) this.items.elementAt(this.numberedRow(10)));
                            handled = true;
                        }
                        break;
                    }
                    case 48:
                    case 49:
                    case 50:
                    case 51:
                    case 52:
                    case 53:
                    case 54:
                    case 55:
                    case 56:
                    case 57: {
                        // keys 1..9 and 0 pick the rows paint numbers so (rows shown without a number are skipped)
                        final int index = this.numberedRow((keyCode - 48 - 1 + 10) % 10);
                        // Example: '1' asks for numbered row 0, '9' for row 8 and '0' for row 9,
                        // the same row '#' picks; a count past the numbered rows yields -1 and the
                        // key is ignored.
                        if (this.items.size() > index && index >= 0) {
                            this.selectedIndex = index;
                            // Brings the row into view before activating: with visibleCount 5 and
                            // scrollOffset 0, index 7 sets scrollOffset to 7 - 5 + 1 = 3; a row
                            // above the window becomes the first shown row.
                            if (index >= this.visibleCount + this.scrollOffset) {
                                this.scrollOffset += index - this.visibleCount + 1 - this.scrollOffset;
                            }
                            if (index < this.scrollOffset) {
                                this.scrollOffset -= this.scrollOffset - index;
                            }
                            this.activateItem((MenuItem) this.items.elementAt(index));
                            handled = true;
                        }
                        break;
                    }
                }
            } else {
                final int gameAction = this.owner.getGameAction(keyCode);
                if (this.active) {
                    switch (gameAction) {
                        // Action 1 moves the selection one row back, scrolling when it leaves the
                        // window, and wraps from the first row to the last.
                        case 1: {
                            if (this.selectedIndex > 0) {
                                --this.selectedIndex;
                                if (this.selectedIndex < this.scrollOffset) {
                                    --this.scrollOffset;
                                }
                            } else {
                                // With 12 items and visibleCount 5 this selects row 11 and sets
                                // scrollOffset to 7, so the last page is shown.
                                this.selectedIndex = this.items.size() - 1;
                                this.scrollOffset = Math.max(0, this.items.size() - this.visibleCount);
                            }
                            handled = true;
                            final MenuItem menuItem = (MenuItem) this.items.elementAt(this.selectedIndex);
                            // move past the greeting entry
                            if (-1 != menuItem.label.indexOf(new StringBuffer().append(LanguageSettings.translate("qtj_facebook_hi")).append(" ").toString())) {
                                ++this.selectedIndex;
                            }
                            break;
                        }
                        // Action 2 closes only mode-1 menus; in other modes it is not handled.
                        case 2: {
                            if (this.mode == 1) {
                                this.close(false);
                                handled = true;
                            }
                            break;
                        }
                        // Action 5 opens a submenu only for items that have one; other items are
                        // left alone.
                        case 5: {
                            final MenuItem menuItem = (MenuItem) this.items.elementAt(this.selectedIndex);
                            if (menuItem.hasSubMenu()) {
                                this.activateItem(menuItem);
                                handled = true;
                            }
                            break;
                        }
                        // Action 6 mirrors action 1 forward and wraps from the last row to the
                        // first with scrollOffset 0.
                        case 6: {
                            if (this.selectedIndex < this.items.size() - 1) {
                                ++this.selectedIndex;
                                if (this.selectedIndex > this.scrollOffset + this.visibleCount - 1) {
                                    ++this.scrollOffset;
                                }
                            } else {
                                this.selectedIndex = 0;
                                this.scrollOffset = 0;
                            }
                            handled = true;
                            final MenuItem menuItem = (MenuItem) this.items.elementAt(this.selectedIndex);
                            // move past the greeting entry
                            if (-1 != menuItem.label.indexOf(new StringBuffer().append(LanguageSettings.translate("qtj_facebook_hi")).append(" ").toString())) {
                                ++this.selectedIndex;
                            }
                            break;
                        }
                        // Action 8 activates the selected row as it stands, whether or not it has
                        // a submenu.
                        case 8: {
                            this.activateItem((MenuItem) this.items.elementAt(this.selectedIndex));
                            handled = true;
                            break;
                        }
                    }
                }
            }
            // Only handled keys mark this menu's bounds dirty for repaint.
            if (handled) {
                this.owner.markDirty(this.bounds.left, this.bounds.top, this.bounds.width, this.bounds.height);
            }
            return handled;
        }
        return false;
    }

    /**
     * Follows subMenu links to the innermost open menu and activates its selected row.
     */
    public final void activateSelected() {
        MenuPanel menu = this;
        while (menu.subMenu != null) {
            menu = menu.subMenu;
        }
        menu.activateItem((MenuItem) menu.items.elementAt(menu.selectedIndex));
    }

    private void activateItem(MenuItem menuItem) {
        // Disabled items do nothing, even when they have a handler.
        if (menuItem.isDisabled()) {
            return;
        }
        // Only leaf items close menus, from this menu up through every parent; items with a
        // submenu leave the chain open.
        if (!menuItem.hasSubMenu()) {
            MenuPanel parent;
            for (MenuPanel next = this; next != null; next = parent) {
                // read the parent first, closing clears the link
                parent = next.parentMenu;
                next.close(false);
            }
        }
        final ActionListener handler = menuItem.handler;
        if (handler != null) {
            // The handler gets the item's priority when passesPriority holds and -1 otherwise.
            if (menuItem.passesPriority()) {
                handler.onKeyCommand(menuItem.command, menuItem.priority);
                return;
            }
            handler.onKeyCommand(menuItem.command, -1);
        }
    }

    public final void paint(Graphics graphics) {
        MenuPanel menu = this;
        // Paints this menu and then each submenu in turn, so deeper menus are drawn over their
        // parents.
        while (true) {
            final int textColor       = UiTheme.palette[8];
            final int selectedColor      = UiTheme.palette[9];
            final int disabledColor      = UiTheme.palette[10];
            final int borderColor      = UiTheme.palette[48];
            final int highlightTop      = UiTheme.palette[49];
            final int highlightBottom      = UiTheme.palette[50];
            final int backgroundColor      = UiTheme.palette[7];
            graphics.setFont(UiTheme.getFont());
            final int left = menu.bounds.left;
            final int top = menu.bounds.top;
            // Width is clipped so the menu ends at the screen's right edge.
            if (menu.bounds.width + left > menu.owner.getBounds().width) {
                menu.bounds.width = menu.owner.getBounds().width - left;
            }
            graphics.setColor(backgroundColor);
            graphics.fillRect(menu.bounds.left, menu.bounds.top, menu.bounds.width, menu.bounds.height);
            final Image image = UiTheme.images[3];
            Layout.drawImageRect(image, menu.bounds.left, menu.bounds.top, menu.bounds.width, menu.bounds.height, false, false, graphics);
            graphics.setColor(borderColor);
            Layout.drawOutline(menu.bounds.left, menu.bounds.top, menu.bounds.width, menu.bounds.height, graphics);
            final int rowHeight = UiTheme.getFont().getHeight() + menu.spacing;
            if (menu.items.size() > menu.visibleCount) {
                graphics.setColor(UiTheme.palette[52]);
                graphics.drawLine(menu.bounds.left + 1, menu.bounds.top + 8, menu.bounds.left + menu.bounds.width - 2, menu.bounds.top + 8);
                graphics.drawLine(menu.bounds.left + 1, menu.bounds.top + menu.bounds.height - 9, menu.bounds.left + menu.bounds.width - 2, menu.bounds.top + menu.bounds.height - 9);
                menu.paintArrow(true, graphics);
                menu.paintArrow(false, graphics);
            }
            // Only rows scrollOffset to end-1 are drawn, each shifted 6 pixels down while the
            // arrow bands are shown.
            final int end = Math.min(menu.scrollOffset + menu.visibleCount, menu.items.size());
            int row = 0;
            int number = menu.scrollOffset;
            for (int i = menu.scrollOffset; i < end; ++i, ++row) {
                final int rowTop = top + menu.spacing + row * rowHeight + ((menu.items.size() > menu.visibleCount) ? 6 : 0);
                if (i == menu.selectedIndex) {
                    Layout.fillGradient(left + 3, rowTop + menu.spacing, menu.bounds.width - 6, rowHeight - menu.spacing, highlightTop, highlightBottom, 1, false, graphics);
                    final Image image2 = UiTheme.images[4];
                    Layout.drawImageRect(image2, left + 3, rowTop + menu.spacing, menu.bounds.width - 6, rowHeight - menu.spacing, true, false, graphics);
                }
                final MenuItem menuItem = (MenuItem) menu.items.elementAt(i);
                StringBuffer prefix = new StringBuffer();
                if (menuItem.isDisabled()) {
                    graphics.setColor(disabledColor);
                } else if (i == menu.selectedIndex) {
                    graphics.setColor(selectedColor);
                } else {
                    graphics.setColor(textColor);
                }
                // Numeric prefixes use a running counter number that skips hidden items and, in mode
                // 2, flag-8 items.
                if ((menu.mode != 2 || !menuItem.passesPriority()) && menuItem.visible) {
                    // Example: with scrollOffset 0 and every row numbered, rows 0 to 8 read '1.'
                    // to '9.', row 9 gets '#.' and row 10 gets '*.'; later rows get no prefix.
                    if (i < 9) {
                        prefix.append((number + 1) % 10).append(menu.separator);
                    } else if (number == 9) {
                        prefix.append("#").append(menu.separator);
                    } else if (number == 10) {
                        prefix.append("*").append(menu.separator);
                    }
                    ++number;
                }
                // The label is truncated to the width inside both paddings, less the arrow when
                // the item has a submenu.
                int labelWidth = menu.bounds.width - 2 * menu.padding;
                if (menuItem.hasSubMenu()) {
                    labelWidth -= menu.arrowSize;
                }
                final String text = ByteUtil.truncateText(prefix.append(menuItem.label).toString(), labelWidth, UiTheme.getFont(), BrowserConfig.getCurrentCharWidth());
                // An unselected row whose text contains the translated zone label gets its own
                // gradient background, a line above it and the selected text color.
                if (i != menu.selectedIndex && -1 != text.indexOf(LanguageSettings.translate("qtj_menu_facebook_zone"))) {
                    graphics.setColor(UiTheme.palette[90]);
                    graphics.drawLine(left + 3, rowTop + menu.spacing - 1, left + menu.bounds.width - 4, rowTop + menu.spacing - 1);
                    Layout.fillGradient(left + 3, rowTop + menu.spacing, menu.bounds.width - 6, rowHeight - menu.spacing, UiTheme.palette[89], UiTheme.palette[88], 1, false, graphics);
                    final Image image3 = UiTheme.images[4];
                    Layout.drawImageRect(image3, left + 3, rowTop + menu.spacing, menu.bounds.width - 6, rowHeight - menu.spacing, true, false, graphics);
                    graphics.setColor(selectedColor);
                }
                // Text containing the translated greeting followed by a space is drawn in the
                // normal text color, overriding the selected color.
                if (-1 != text.indexOf(new StringBuffer().append(LanguageSettings.translate("qtj_facebook_hi")).append(" ").toString())) {
                    graphics.setColor(textColor);
                }
                UiTheme.drawString(text, menu.padding + left, rowTop + menu.spacing, 20, graphics);
                if (menuItem.hasSubMenu()) {
                    // The submenu marker is a triangle with its vertical base at arrowX and its
                    // tip arrowSize/2 to the right, centred on the row.
                    final int arrowX = left + menu.bounds.width - menu.arrowSize - 1;
                    final int arrowTop = rowTop + (rowHeight - menu.arrowSize) / 2 - 1 + menu.spacing;
                    final int arrowBottomX = arrowX;
                    final int arrowBottom = arrowTop + menu.arrowSize;
                    graphics.fillTriangle(arrowX, arrowTop, arrowBottomX, arrowBottom, arrowX + menu.arrowSize / 2, arrowTop + (arrowBottom - arrowTop) / 2);
                }
                // Items with bit 0x4 set in flags get a border-colored line along the bottom of
                // their row.
                if ((menuItem.flags & 0x4) != 0x0) {
                    graphics.setColor(borderColor);
                    graphics.drawLine(left + 3, rowTop + rowHeight, left + menu.bounds.width - 4, rowTop + rowHeight);
                }
            }
            if (menu.subMenu == null) {
                break;
            }
            menu = menu.subMenu;
        }
    }

    /**
     * Draws an 8-pixel-wide, 4-pixel-tall triangle centred horizontally, pointing up at the top or
     * down at the bottom; palette 53 is used when rows remain hidden in that direction and palette
     * 54 otherwise.
     */
    private void paintArrow(final boolean up, final Graphics graphics) {
        final int centerX = this.bounds.left + this.bounds.width / 2;
        final int leftX = centerX - 4;
        final int rightX = centerX + 4;
        if (up) {
            final int upTip = this.bounds.top + 2;
            final int upBase = upTip + 4;
            if (this.scrollOffset > 0) {
                graphics.setColor(UiTheme.palette[53]);
            } else {
                graphics.setColor(UiTheme.palette[54]);
            }
            graphics.fillTriangle(centerX, upTip, leftX, upBase, rightX, upBase);
        }
        else {
            if (this.scrollOffset + this.visibleCount < this.items.size()) {
                graphics.setColor(UiTheme.palette[53]);
            } else {
                graphics.setColor(UiTheme.palette[54]);
            }
            final int downTip = this.bounds.top + this.bounds.height - 3;
            final int downBase = downTip - 4;
            graphics.fillTriangle(centerX, downTip, leftX, downBase, rightX, downBase);
        }
    }

    public final void setPosition(final int left, final int top) {
        this.bounds.left = left;
        this.bounds.top = top;
    }

    public final boolean isActive() {
        return this.active;
    }

    /**
     * Has effect only while active: it resets selection and scroll, unlinks from the parent,
     * requests a full repaint and deactivates; only the constructor sets active to true, so a
     * closed panel ignores keys from then on.
     */
    private void close(final boolean b) {
        if (this.active) {
            this.selectedIndex = 0;
            this.scrollOffset = 0;
            if (this.parentMenu != null) {
                this.parentMenu.subMenu = null;
                this.parentMenu = null;
            }
            this.owner.repaintAll();
            this.active = false;
        }
    }

    public final int getItemCount() {
        return this.items.size();
    }

    public final int getWidth() {
        return this.bounds.width;
    }

    public final int getHeight() {
        return this.bounds.height;
    }

    /**
     * Selects the first enabled row, or row 0 when all rows are disabled or there are none.
     */
    public final void layout() {
        boolean allDisabled = true;
        for (int i = 0; i < this.items.size(); ++i) {
            if (!((MenuItem) this.items.elementAt(i)).isDisabled()) {
                allDisabled = false;
                break;
            }
        }
        if (allDisabled) {
            this.selectedIndex = 0;
        }
        else {
            for (int j = 0; j < this.items.size(); ++j) {
                if (!((MenuItem) this.items.elementAt(j)).isDisabled()) {
                    this.selectedIndex = j;
                    break;
                }
            }
        }
        final Font font = UiTheme.getFont();
        final int rowHeight  = font.getHeight() + this.spacing;
        // Full height is every row plus four spacings; it is used when it fits between the top of
        // the screen and the bottom bar.
        final int fullHeight = this.items.size() * rowHeight + 4 * this.spacing;
        if (fullHeight > this.owner.getBounds().height - Layout.barHeight) {
            // Otherwise visibleCount starts one below the item count and shrinks until the rows
            // plus two arrow heights fit. Example: rowHeight 20, spacing 3, arrowSize 6, 15 items
            // and 290 pixels free: 14 rows need 304 and 13 rows need 284, so 13 are shown.
            this.visibleCount = (byte)(this.items.size() - 1);
            while (this.visibleCount > 0) {
                this.bounds.height = this.visibleCount * rowHeight + 4 * this.spacing + 2 * this.arrowSize;
                if (this.bounds.height <= this.owner.getBounds().height - Layout.barHeight) {
                    break;
                }
                --this.visibleCount;
            }
        }
        else {
            this.bounds.height = fullHeight;
            this.visibleCount = (byte)this.items.size();
        }
        // Width starts at two paddings and grows to the widest label with its prefix, plus both
        // paddings, 2 pixels, and the arrow for submenu items.
        this.bounds.width = this.padding << 1;
        for (int k = 0; k < this.items.size(); ++k) {
            final MenuItem menuItem = (MenuItem) this.items.elementAt(k);
            String label = menuItem.label;
            // Each label is measured with a one-digit prefix such as '3.' unless mode 2 hides it
            // for that item.
            if (this.mode != 2 || !menuItem.passesPriority()) {
                label = new StringBuffer().append((k + 1) % 10).append(this.separator).append(label).toString();
            }
            int itemWidth = font.stringWidth(label) + (this.padding << 1) + 2;
            if (menuItem.hasSubMenu()) {
                itemWidth += this.arrowSize;
            }
            if (itemWidth > this.bounds.width) {
                this.bounds.width = itemWidth;
            }
        }
        // The width is capped at 15 character widths or the screen width less 10, whichever is
        // smaller.
        final int maxWidth = Math.min(15 * BrowserConfig.getCurrentCharWidth(), this.owner.getBounds().width - 10);
        if (this.bounds.width > maxWidth) {
            this.bounds.width = maxWidth;
        }
    }

    /**
     * Attaches menuPanel under the innermost open menu, next to the item with that command.
     */
    public final void openSubMenu(final MenuPanel menuPanel, final int command) {
        MenuPanel innermost = this;
        while (innermost.subMenu != null) {
            innermost = innermost.subMenu;
        }
        // If no item has the command, cursor is left on the last item and the submenu is placed
        // beside that row; it stays null only when the innermost menu is empty.
        MenuItem cursor = null;
        for (int j = 0; j < innermost.items.size(); ++j) {
            cursor = (MenuItem) innermost.items.elementAt(j);
            if (cursor.command == command) {
                break;
            }
        }
        // Only mode-1 panels attach; layout runs before positioning because the clamps below read
        // the submenu's computed size.
        if (menuPanel.mode == 1 && cursor != null) {
            innermost.subMenu = menuPanel;
            innermost.subMenu.layout();
            menuPanel.parentMenu = innermost;
            // The submenu starts 4 pixels inside the parent's right edge, level with the matching
            // row, plus the 6-pixel band when the parent scrolls.
            int left = innermost.bounds.left + innermost.bounds.width - 4;
            int top = innermost.bounds.top + (innermost.items.indexOf(cursor) - innermost.scrollOffset) * (UiTheme.getFont().getHeight() + innermost.spacing) + ((innermost.items.size() > innermost.visibleCount) ? 6 : 0);
            // It is pushed up to end above the bottom bar, pulled left to stay 2 pixels inside the
            // screen, and never starts left of x = 4. Example: screen 240 wide, parent at 10 with
            // width 150 and a submenu 100 wide: left 156 would end at 256, so it becomes 240 - 2 -
            // 100 = 138.
            if (top + menuPanel.bounds.height > innermost.owner.getBounds().height - Layout.barHeight) {
                top = innermost.owner.getBounds().height - Layout.barHeight - menuPanel.bounds.height;
            }
            if (left + menuPanel.bounds.width > innermost.owner.getBounds().width - 2) {
                left = innermost.owner.getBounds().width - 2 - menuPanel.bounds.width;
            }
            if (left < 4) {
                left = 4;
            }
            menuPanel.setPosition(left, top);
            innermost.owner.markDirty(menuPanel.bounds.left, menuPanel.bounds.top, menuPanel.bounds.width, menuPanel.bounds.height);
        }
    }

    /**
     * True when the rectangle lies inside this menu or any open submenu below it.
     */
    public final boolean contains(final Rect rect) {
        for (MenuPanel next = this; next != null; next = next.subMenu) {
            if (next.bounds.containsRect(rect)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Closes only the innermost open menu, so each call steps back one level.
     */
    public final void dismissAll() {
        if (this.subMenu != null) {
            this.subMenu.dismissAll();
        }
        else {
            this.close(false);
        }
    }

    // deflates the given bytes; returns null for null input or on failure
    public static byte[] compress(final byte[] array) {
        byte[] byteArray = null;
        if (array != null) {
            try {
                final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                final DeflateOutputStream deflateOutputStream = new DeflateOutputStream(byteArrayOutputStream, 1);
                final DataOutputStream dataOutputStream = new DataOutputStream(deflateOutputStream);
                dataOutputStream.write(array);
                dataOutputStream.flush();
                // The deflate stream is closed before toByteArray, so any output it emits on
                // closing is part of the result.
                deflateOutputStream.close();
                byteArray = byteArrayOutputStream.toByteArray();
                byteArrayOutputStream.close();
            }
            catch (Exception ex) {}
        }
        return byteArray;
    }
}
