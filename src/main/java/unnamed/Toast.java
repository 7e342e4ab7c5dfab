package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Message banner. Mode 0 is a short note above the soft-key bar that goes after one paint
 * unless it is sticky (finished); modes 1 and 2 are the banner a browser tab shows above its
 * page, which takes pointer presses inside it.
 */
public final class Toast extends Panel {
	public byte mode;
	public boolean finished;
	public int dismissState;
	private final String text;
	private final Font font;
	private Vector lines;

	public Toast(byte mode, String text, SelectableList list, BrowserScreen screen, boolean finished) {
		this.mode = mode;
		this.text = text;
		this.finished = finished;
		this.font = UiTheme.getFont();
		this.bounds = new Rect();
		relayout();
	}

	/**
	 * Wraps the text to the canvas width and sizes the banner to the lines, keeping its position.
	 */
	public final void relayout() {
		// The banner always spans the full canvas width.
		int width = canvas.getBounds().width;
		// 8 leaves 4 pixels on each side, matching the text drawn at left + 4.
		lines = ByteUtil.wrapText(text, font, width - 8, -1);
		bounds.width = width;
		// Each line takes the font height plus 2, with 6 added for the margins. For example, 2
		// lines of a 14-pixel font give 2 * 16 + 6 = 38.
		bounds.height = lines.size() * (font.getHeight() + 2) + 6;
	}

	public final void reset() {
		// Re-wraps the text after a size change; position stays where setPosition put it.
		relayout();
	}

	public final void setPosition(int x, int y) {
		bounds.left = x;
		bounds.top = y;
	}

	public final void render(Graphics g) {
		g.setColor(UiTheme.palette[7]);
		g.fillRect(bounds.left, bounds.top, bounds.width, bounds.height);
		g.setColor(UiTheme.palette[48]);
		// Width and height less 1 keep the border inside bounds.
		g.drawRect(bounds.left, bounds.top, bounds.width - 1, bounds.height - 1);
		g.setColor(UiTheme.palette[4]);
		g.setFont(font);
		int y = bounds.top + 3;
		for (int i = 0; i < lines.size(); i++) {
			UiTheme.drawString(new String((char[]) lines.elementAt(i)), bounds.left + 4, y, Graphics.TOP | Graphics.LEFT, g);
			y += font.getHeight() + 2;
		}
	}

	/**
	 * A pointer event inside the banner belongs to it; keys and events elsewhere go on to the page.
	 */
	public final boolean handleEvent(InputEvent e) {
		switch (e.getType()) {
			// The three pointer event types; only those inside bounds are taken.
			case 260:
			case 261:
			case 262:
				return bounds.contains(e.x, e.y);
		}
		return false;
	}

	/**
	 * The banner has no commands of its own; every command goes on to the page.
	 */
	public final boolean handleKey(int command) {
		return false;
	}
}
