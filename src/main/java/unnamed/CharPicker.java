/*
 * Shows a fixed grid of 33 punctuation and symbol characters in a panel docked to the bottom of
 * the screen. Key or pointer input moves a highlighted selection, and a commit calls the owner's
 * insertPickedChar. The constructor sizes the panel from the screen bounds and then runs
 * layoutGrid, which sets columnCount, cellPadding and gridBounds; every index, hit test and
 * drawing position below depends on those values. On commit, open is cleared before the owner is
 * called and the panel is hidden afterwards, and getSelectedChar returns the character under the
 * current selection.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class CharPicker extends Panel {
    private char[] chars = new char[]{' ', '.', ',', '-', '_', '?', '!', '\'', '@', ':', ';', '/', '(', ')', '+', '=', '*', '#', '%', '\"', '^', '\\', '&', '~', '[', ']', '{', '}', '<', '>', '|', '`', '$'};
    /**
     * Static and rewritten by every layoutGrid call, so all pickers share the padding computed
     * last; the initial 4 is replaced by the constructor's layout before any use.
     */
    private static int cellPadding = 4;
    private static final int cellSize;
    private ActionTarget owner;
    private int rowCount;
    private int columnCount;
    /**
     * Starts on index 1, the '.' character, and stays within 0..chars.length-1, because every
     * handler checks the target before assigning it.
     */
    private int selectedIndex = 1;
    private Rect gridBounds;
    private boolean pressed;
    public boolean open;
    private GameCanvas manager;

    public CharPicker(final ActionTarget owner) {
        this.gridBounds = new Rect();
        this.manager = GameCanvas.getInstance();
        this.bounds = new Rect(this.manager.getBounds());
        this.bounds.top = 0;
        this.bounds.left = 0;
        // These top values are replaced by layoutGrid, which reads the full screen height still
        // held in bounds.height to dock the panel at the bottom.
        this.bounds.top = this.manager.getBounds().height / 2;
        this.owner = owner;
        this.layoutGrid();
    }

    public final void layoutGrid() {
        // Example: width 240 and cellSize 20 give 11 columns, 3 rows, cellPadding (240 - 220) / 2
        // = 10 and height 3*20 + 20 + 24 = 104. columnCount must be positive, so the width has to
        // be at least cellSize + 8.
        this.columnCount = (this.bounds.width - 8) / CharPicker.cellSize;
        this.rowCount = this.chars.length / this.columnCount + ((this.chars.length % this.columnCount > 0) ? 1 : 0);
        CharPicker.cellPadding = (this.bounds.width - CharPicker.cellSize * this.columnCount) / 2;
        final int height = this.rowCount * CharPicker.cellSize + 2 * CharPicker.cellPadding + 24;
        // Top is computed from the old height, the full screen height, before height is replaced,
        // so the order of these two lines matters.
        this.bounds.top = this.bounds.height - height;
        this.bounds.height = height;
        this.gridBounds = new Rect(this.bounds.left + CharPicker.cellPadding, this.bounds.top + CharPicker.cellPadding, this.columnCount * CharPicker.cellSize, (this.chars.length + this.columnCount - 1) / this.columnCount * CharPicker.cellSize);
    }

    public final void handlePointer(final InputEvent inputEvent) {
        // Events outside the grid are ignored, which also keeps the computed row and column
        // non-negative.
        if (!this.gridBounds.contains(inputEvent.x, inputEvent.y)) {
            return;
        }
        // Type 260 moves the selection to the touched cell; cells past the last character in a
        // partial final row are ignored.
        if (260 == inputEvent.getType()) {
            final int row = (inputEvent.y - this.gridBounds.top) / CharPicker.cellSize;
            final int column = (inputEvent.x - this.gridBounds.left) / CharPicker.cellSize;
            final int index = row * this.columnCount + column;
            if (index < this.chars.length) {
                this.selectedIndex = index;
            }
        }
        else if (261 == inputEvent.getType()) {
            this.pressed = true;
        }
        else if (262 == inputEvent.getType()) {
            // A 262 event commits only when no 261 event came after the previous 262 and it lands
            // on the selected cell; pressed is cleared either way.
            if (!this.pressed) {
                final int row = (inputEvent.y - this.gridBounds.top) / CharPicker.cellSize;
                final int column = (inputEvent.x - this.gridBounds.left) / CharPicker.cellSize;
                final int index = row * this.columnCount + column;
                if (index == this.selectedIndex) {
                    this.open = false;
                    this.owner.insertPickedChar();
                    this.hide();
                }
            }
            this.pressed = false;
        }
    }

    public final void handleKey(final int keyCode) {
        final int gameAction = this.manager.getGameAction(keyCode);
        if (gameAction == 1) {
            // Actions 1 and 6 move a whole row and do nothing when the target row has no cell at
            // that column.
            if (this.selectedIndex >= this.columnCount) {
                this.selectedIndex -= this.columnCount;
            }
        }
        else if (gameAction == 6) {
            if (this.selectedIndex + this.columnCount < this.chars.length) {
                this.selectedIndex += this.columnCount;
            }
        }
        else if (gameAction == 2) {
            // Actions 2 and 5 step one cell back or forward and wrap around the list: from 0 this
            // gives (0 + 33 - 1) % 33 = 32, the last character.
            this.selectedIndex = (this.selectedIndex + this.chars.length - 1) % this.chars.length;
        }
        else if (gameAction == 5) {
            this.selectedIndex = (this.selectedIndex + 1) % this.chars.length;
        }
        else if (gameAction == 8) {
            this.open = false;
            this.owner.insertPickedChar();
            this.hide();
        }
    }

    public final void paint(final Graphics graphics) {
        graphics.setFont(UiTheme.mediumPlainFont);
        Layout.fillGradientRect(this.bounds.left, this.bounds.top, this.bounds.width, this.bounds.height + 2, 0, 4079166, graphics);
        graphics.setColor(14281687);
        for (int i = 0; i < this.chars.length; ++i) {
            UiTheme.drawChar(this.chars[i], this.bounds.left + CharPicker.cellPadding + i % this.columnCount * CharPicker.cellSize + CharPicker.cellSize / 2, this.bounds.top + CharPicker.cellPadding + i / this.columnCount * CharPicker.cellSize, 17, graphics);
        }
        // The highlight is filled after the whole grid is drawn, so the selected character is
        // drawn again on top of it.
        Layout.fillGradientRect(this.bounds.left + CharPicker.cellPadding + this.selectedIndex % this.columnCount * CharPicker.cellSize, this.bounds.top + CharPicker.cellPadding + this.selectedIndex / this.columnCount * CharPicker.cellSize, CharPicker.cellSize, CharPicker.cellSize, 94413, 94413, graphics);
        graphics.setColor(14281687);
        UiTheme.drawChar(this.chars[this.selectedIndex], this.bounds.left + CharPicker.cellPadding + this.selectedIndex % this.columnCount * CharPicker.cellSize + CharPicker.cellSize / 2, this.bounds.top + CharPicker.cellPadding + this.selectedIndex / this.columnCount * CharPicker.cellSize, 17, graphics);
    }

    public final char getSelectedChar() {
        return this.chars[this.selectedIndex];
    }

    static {
        cellSize = UiTheme.mediumPlainFont.getHeight() + 4;
    }
}
