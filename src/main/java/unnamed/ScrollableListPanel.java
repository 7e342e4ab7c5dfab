/*
 * A message panel, anchored at its bottom, that word-wraps its text on the first paint and shows
 * at most five lines with a scroll bar. Kinds 5 and 6 add indented detail text and a checkbox.
 * paint wraps pendingText into lines and detailLines, and then paintPanel draws the box ending at
 * the given y and updates panelTop and hitArea. handleEvent reads these to scroll and to toggle
 * checked. lock guards the wrapped lines, pendingText and scrollOffset during wrapping and
 * reading.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScrollableListPanel {

    /**
     * Holds char[] lines from wrapping. It is null until the first paint.
     */
    private Vector lines;
    private final Font font;
    private final int fontHeight;
    private final int lineSpacing;
    private int resultCode;
    private final GameCanvas canvas;
    /**
     * The last drawn top edge. A drag uses it as the origin when no earlier position was recorded.
     */
    private int panelTop;
    /**
     * Stays -1 until an event of type 260 records a y position.
     */
    private int lastDragY;
    /**
     * The index of the first visible line.
     */
    private byte scrollOffset;
    /**
     * Raw text waiting to be wrapped. It is cleared after wrapping, so wrapping happens only once.
     */
    private String pendingText;
    /**
     * The full-screen fill is drawn once, and only again after resetBackground.
     */
    private boolean backgroundDrawn;
    private static int counter = 0;
    private boolean drawBackground;
    private int kind;
    private final Object lock;
    /**
     * A 36-pixel square around the checkbox, set by paintPanel. Until then it is an empty Rect.
     */
    private Rect hitArea;
    public boolean checked;
    /**
     * Set when an event of type 260 lands inside hitArea. It is cleared when an event of type 261
     * moves outside.
     */
    private boolean pressed;
    private boolean hasDetail;
    private String detailText;
    private Vector detailLines;

    public static final int nextId() {
        return counter++;
    }

    /**
     * The drawBackground argument is not used. This always delegates with true and an empty detail
     * text.
     */
    public ScrollableListPanel(GameCanvas owner, String text, int kind, int resultCode,
            boolean drawBackground) {
        this(owner, text, kind, resultCode, true, "");
    }

    /**
     * Fields first get defaults and are then overwritten from the arguments. Kind 5 takes checked
     * from BrowserMenu.restoreTabs and replaces detailText with a translated string. Kind 6 keeps
     * the caller's detailText.
     */
    public ScrollableListPanel(GameCanvas owner, String text, int kind, int resultCode,
            boolean drawBackground, String detailText) {
        lines = null;
        font = UiTheme.getFont();
        fontHeight = font.getHeight();
        lineSpacing = fontHeight + 2;
        this.resultCode = -1;
        lastDragY = -1;
        scrollOffset = 0;
        pendingText = null;
        backgroundDrawn = false;
        this.drawBackground = true;
        this.kind = 1;
        lock = new Object();
        hitArea = new Rect();
        checked = false;
        pressed = false;
        hasDetail = false;
        this.detailText = null;
        detailLines = null;
        canvas = owner;
        synchronized (lock) {
            pendingText = text;
            lines = null;
            scrollOffset = 0;
        }
        this.resultCode = resultCode;
        backgroundDrawn = false;
        this.kind = kind;
        this.drawBackground = drawBackground;
        this.detailText = detailText;
        if (kind == 5) {
            checked = BrowserMenu.restoreTabs;
            hasDetail = true;
            if (hasDetail) {
                this.detailText = LanguageSettings.translate("otj_exit_check");
            }
        } else if (kind == 6) {
            hasDetail = true;
        }
        // Asks the whole canvas to repaint so that the panel appears.
        owner.repaintAll();
    }

    /**
     * The panel's bottom edge is at paintY.
     */
    private void paintPanel(int paintY, Graphics graphics) {
        boolean hasDetail = this.hasDetail;
        if (!backgroundDrawn && drawBackground) {
            Layout.fillRect(graphics, 0, 0, canvas.getBounds().width, canvas.getBounds().height
                    - Layout.barHeight);
            backgroundDrawn = true;
        }
        synchronized (lock) {
            int lineCount = lines == null ? 0 : lines.size();
            int total = lineCount + (detailLines == null ? 0 : detailLines.size());
            // Between 2 and 5 rows are used. One line still gets a box two rows tall, and eight
            // lines show five rows.
            int visible = total;
            if (total < 2) {
                visible = 2;
            } else if (visible > 5) {
                visible = 5;
            }
            int width = canvas.getWidth();
            // With a font height of 16, lineSpacing is 18, so three rows give a height of 62 and
            // top = paintY - 62.
            int height = visible * lineSpacing + 8;
            int top = paintY - height;
            panelTop = top;
            graphics.setColor(UiTheme.palette[7]);
            graphics.fillRect(0, top, width, height);
            graphics.setColor(6118749);
            graphics.setColor(UiTheme.palette[48]);
            // Draws the border edges and one pixel inside each top corner.
            graphics.drawLine(0, top + 1, 0, top + height - 1);
            graphics.drawLine(width + 0 - 1, top + 1, width + 0 - 1, top + height - 1);
            graphics.drawLine(1, top, 0 + width - 2, top);
            graphics.drawLine(0, top + height - 1, width + 0 - 1, top + height - 1);
            graphics.drawLine(1, top + 1, 1, top + 1);
            graphics.drawLine(width + 0 - 2, top + 1, width + 0 - 2, top + 1);
            graphics.setColor(UiTheme.palette[8]);
            // Centers min(5, total) lines vertically. For one line in a two-row box of height 44,
            // the text starts 13 pixels below top.
            int textY = (height - Math.min(5, total) * lineSpacing) / 2 + top;
            int textX;
            // A single line with no detail is centered horizontally. Anything else starts at a
            // left margin of 12.
            if (total == 1 && !hasDetail) {
                final char[] line = (char[]) lines.elementAt(0);
                textX = (width - font.charsWidth(line, 0, line.length)) / 2;
            } else {
                textX = 12;
            }
            for (int i = scrollOffset; i < lineCount && i < scrollOffset + visible; ++i) {
                final char[] line = (char[]) lines.elementAt(i);
                UiTheme.drawChars(line, 0, line.length, textX, textY + (i - scrollOffset)
                        * lineSpacing, 20, graphics);
            }
            // Detail lines follow the main lines, indented 20 pixels, within the visible window.
            // The checkbox is drawn on the row where the detail starts, centered for a 16-pixel
            // box. hitArea is a 36-pixel square reaching 10 pixels above and left of it.
            if (this.hasDetail && scrollOffset + visible > lineCount) {
                for (int j = 0; j < detailLines.size() && j + lineCount < scrollOffset + visible; ++j) {
                    final char[] line = (char[]) detailLines.elementAt(j);
                    UiTheme.drawChars(line, 0, line.length, 20 + textX,
                            textY + lineSpacing * (j + lineCount - scrollOffset), 20, graphics);
                }
                Router.getInstance().drawCheckedItem(true, checked, textX, textY + lineSpacing
                        * (lineCount - scrollOffset) + (lineSpacing - 16) / 2, graphics);
                hitArea = new Rect(textX - 10, textY + (lineCount - scrollOffset) * lineSpacing - 10, 36, 36);
            }
            // Scroll bar on the right edge
            byte offset = scrollOffset;
            final int trackHeight = height - 8;
            final int trackTop = top + 4;
            final int trackX = width + 0 - 12 + 3;
            // steps is the number of scroll positions. Eight lines in five rows give steps 4,
            // offsets 0 to 3. When the lines fit, steps is 1 or less and no bar is drawn.
            final int steps = total - visible + 1;
            if (offset < 0 || offset > steps - 1) {
                return;
            }
            if (steps == 1) {
                return;
            }
            graphics.setColor(UiTheme.palette[16]);
            graphics.fillRect(trackX, trackTop, 4, trackHeight);
            // The thumb is 12 pixels when each step is taller than 12, matches the step height
            // from 8 to 12, and is 8 below that.
            final int stepHeight = trackHeight / steps;
            int thumbHeight = 12;
            if (stepHeight < 8) {
                thumbHeight = 8;
            } else if (stepHeight <= 12) {
                thumbHeight = stepHeight;
            }
            // Moves linearly from the top of the track at offset 0 to the bottom at steps - 1.
            // With a track of 90 and steps 4, offset 1 gives trackTop + 78/3 = trackTop + 26.
            final int thumbY = trackTop + (trackHeight - thumbHeight) * offset / (steps - 1);
            graphics.setColor(UiTheme.palette[17]);
            graphics.fillRect(trackX, thumbY, 4, thumbHeight);
            graphics.setColor(UiTheme.palette[48]);
            Layout.drawOutline(trackX, thumbY, 4, thumbHeight, graphics);
        }
    }

    /**
     * The font is set for measuring and drawing and then reset to the fallback font afterwards.
     */
    public final void paint(int y, Graphics g) {
        g.setFont(font);
        boolean needsWrap = false;
        synchronized (lock) {
            if (pendingText != null && lines == null) {
                needsWrap = true;
            }
        }
        if (needsWrap) {
            // pendingText is checked again under the lock, because another paint may have wrapped
            // and cleared it in between.
            synchronized (lock) {
                if (pendingText == null) {
                    lines = new Vector();
                } else {
                    // The wrap width leaves a margin of 12 on each side. Detail lines lose 20 more
                    // pixels for their indent.
                    lines = ByteUtil.wrapText(pendingText, font,
                            canvas.getWidth() - 24, -1);
                    if (hasDetail) {
                        detailLines = ByteUtil.wrapText(detailText, font,
                                canvas.getWidth() - 24 - 20, -1);
                    }
                    int lineTotal = lines.size();
                    if (detailLines != null) {
                        lineTotal += detailLines.size();
                    }
                    // With more than five lines in total, the scroll bar will appear, so both
                    // texts are wrapped again 4 pixels narrower to clear its track.
                    if (lineTotal > 5) {
                        lines.removeAllElements();
                        if (detailLines != null) {
                            detailLines.removeAllElements();
                        }
                        lines = ByteUtil.wrapText(pendingText, font, canvas.getWidth()
                                - 24 - 4, -1);
                        if (hasDetail) {
                            detailLines = ByteUtil.wrapText(detailText, font,
                                    canvas.getWidth() - 24 - 20 - 4, -1);
                        }
                    }
                    pendingText = null;
                    detailText = null;
                }
            }
        }
        paintPanel(y, g);
        g.setFont(UiTheme.fallbackFont);
    }

    public final void handleEvent(InputEvent inputEvent) {
        switch (inputEvent.getType()) {
            default:
                return;
            case 261:
            case 260:
            case 262:
                // For kinds 5 and 6, pointer events only drive the checkbox. It toggles when a 262
                // event falls inside hitArea while pressed is still set, and only that area is
                // repainted.
                if (kind == 6 || kind == 5) {
                    if (260 == inputEvent.getType()) {
                        if (hitArea.contains(inputEvent.x, inputEvent.y)) {
                            pressed = true;
                        } else {
                            pressed = false;
                        }
                    } else if (261 == inputEvent.getType()) {
                        if (!hitArea.contains(inputEvent.x, inputEvent.y)) {
                            pressed = false;
                        }
                    } else if (262 == inputEvent.getType() && hitArea.contains(inputEvent.x, inputEvent.y)) {
                        if (pressed) {
                            checked = !checked;
                            canvas.repaint(hitArea.left, hitArea.top, hitArea.width,
                                    hitArea.height);
                        }

                    }
                    return;
                }
                // Other kinds scroll with pointer events. Type 260 records the start y.
                if (inputEvent.getType() == 260) {
                    lastDragY = inputEvent.y;
                }
                if (inputEvent.getType() == 261) {
                    if (lastDragY == -1) {
                        lastDragY = panelTop;
                    }
                    int distance;
                    // A movement of less than one lineSpacing is ignored without updating
                    // lastDragY, so small moves add up until they reach a full line.
                    if (Math.abs(distance = lastDragY - inputEvent.y) < lineSpacing) {
                        return;
                    }
                    // The line count is truncated toward zero. A positive distance, meaning the
                    // pointer moved up, scrolls forward.
                    byte lineSteps = (byte) (distance / lineSpacing);
                    if (distance > 0) {
                        int size;
                        synchronized (lock) {
                            size = lines == null ? 0 : lines.size();
                        }
                        // The offset is clamped so that the last five lines stay in view. For 9
                        // lines at offset 2, a step of 3 gives 10, which is not below 9, so the
                        // offset becomes 4.
                        if (scrollOffset + lineSteps + 5 < size) {
                            scrollOffset = (byte) (scrollOffset + lineSteps);
                        } else {
                            scrollOffset = (byte) (size <= 5 ? 0 : size - 5);
                        }
                    } else {
                        // A backward scroll stops at offset 0.
                        lineSteps = (byte) (-lineSteps);
                        if (scrollOffset - lineSteps > 0) {
                            scrollOffset -= lineSteps;
                        } else {
                            scrollOffset = 0;
                        }
                    }
                    lastDragY = inputEvent.y;
                    canvas.repaintAll();
                }
                return;

            case 257:
                break;
        }
        // For key events the x field carries the key code
        final int keyCode = inputEvent.x;
        // Game action 1 is Canvas.UP and 6 is Canvas.DOWN.
        final int gameAction = canvas.getGameAction(keyCode);
        if (gameAction == 1) {
            if (scrollOffset > 0) {
                --scrollOffset;
                canvas.repaintAll();
            }
            return;
        }
        if (gameAction == 6) {
            int total;
            synchronized (lock) {
                total = (lines == null ? 0 : lines.size())
                        + (detailLines == null ? 0 : detailLines.size());
            }
            // Scrolling down counts detail lines as well and stops once the last five lines are in
            // view.
            if (scrollOffset + 5 < total) {
                ++scrollOffset;
                canvas.repaintAll();
            }
            return;
        }
        // FIRE or the 5 key (key code 53) toggles checked for every kind, and repaints whatever
        // area hitArea holds.
        if (gameAction == 8 || keyCode == 53) {
            checked = !checked;
            canvas.repaint(hitArea.left, hitArea.top, hitArea.width,
                    hitArea.height);
        }
    }

    public final int getResultCode() {
        return resultCode;
    }

    /**
     * The argument is not used. Clearing the flag makes the next paint fill the screen background
     * again.
     */
    public final void resetBackground(boolean b) {
        backgroundDrawn = false;
    }

    public final int getKind() {
        return kind;
    }
}
