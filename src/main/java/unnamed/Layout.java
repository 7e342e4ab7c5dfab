package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen metrics and the drawing helpers panels share, plus the short notes shown over the
 * current screen.
 */
public final class Layout {
	/** Height of the soft-key bar at the bottom. */
	public static int barHeight = UiTheme.mediumPlainFont.getHeight() + 8;
	/** Height of a title bar at the top. */
	public static int titleHeight = UiTheme.mediumPlainFont.getHeight() + 8;
	/** Space above (the title bar) and below (the soft-key bar) a list that fills a screen. */
	public static int topMargin = titleHeight;
	public static int bottomMargin = barHeight;
	/** Gap above a list that fills a page (the download list). */
	public static int listGap = 4;
	public static int listTop = listGap;
	/** Room above a popup list for the popup's title bar. */
	public static int margin = titleHeight;

	/** Set when the soft-key bar must run its once-only hook on the next paint. */
	public static boolean needsRedraw;
	public static boolean refreshPending;
	public static boolean largeMemory;
	public static boolean compactMode;

	/** How often each counted action happened. */
	private static final int[] actionCounts = new int[32];

	private Layout() {
	}

	/**
	 * Counts an action, up to the given limit.
	 */
	public static void logAction(byte action, int limit) {
		// The action must be 0-31, or the array index throws; the count stops growing at limit.
		if (actionCounts[action] < limit) {
			actionCounts[action]++;
		}
	}

	/**
	 * The translated tip for an action the first time it is asked for, null every later time.
	 */
	public static String firstTip(int action, String key) {
		// Shares counts with logAction, so an action already logged never gets its tip.
		if (actionCounts[action] > 0) {
			return null;
		}
		// Marking it here makes every later call return null.
		actionCounts[action] = 1;
		return LanguageSettings.translate(key);
	}

	public static void setRedraw(boolean redraw) {
		needsRedraw = redraw;
	}

	public static void setStyle(int mode) {
		UiTheme.setMode(mode);
	}

	/**
	 * Shows a short note on the current screen; the time is how long it is meant to stay.
	 */
	public static void showToast(String text, long millis) {
		showNote(text, (int) millis);
	}

	/**
	 * Puts a note on the current screen, or takes it away when text is null.
	 */
	public static void showNote(String text, int millis) {
		// With no panel on screen the note is neither shown nor cleared.
		BaseScreen screen = GameCanvas.getInstance().getPanel();
		if (screen == null) {
			return;
		}
		if (text == null) {
			screen.message = null;
			// The old note was painted over the panel, so the whole screen is repainted to remove
			// it.
			GameCanvas.getInstance().repaintAll();
		} else {
			screen.showMessage(text, false);
		}
	}

	public static Image scaleImage(Image src, int width, int height) {
		if (src == null) {
			return null;
		}
		int sw = src.getWidth();
		int sh = src.getHeight();
		int[] in = new int[sw * sh];
		src.getRGB(in, 0, sw, 0, 0, sw, sh);
		int[] out = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Nearest-neighbour sampling: with sw 100 and width 50, output column 10 reads
				// source column 20.
				out[y * width + x] = in[(y * sh / height) * sw + x * sw / width];
			}
		}
		// The alpha channel is kept, so transparent pixels stay transparent.
		return Image.createRGBImage(out, width, height, true);
	}

	public static void fillRect(Graphics g, int x, int y, int w, int h) {
		g.setColor(UiTheme.palette[0]);
		g.fillRect(x, y, w, h);
	}

	/**
	 * Soft-key bar along the bottom of the area: left label at the left, right label at the right.
	 */
	public static void drawSoftKeys(Rect area, String left, String right, Graphics g) {
		int top = area.top + area.height - barHeight;
		fillGradient(area.left, top, area.width, barHeight, UiTheme.palette[2], UiTheme.palette[3], 1, false, g);
		g.setColor(UiTheme.palette[4]);
		g.setFont(UiTheme.getFont());
		// Centres the text in the bar: with barHeight = font height + 8, it sits 4 px below the
		// bar's top.
		int textTop = top + (barHeight - UiTheme.getFont().getHeight()) / 2;
		if (left != null) {
			UiTheme.drawString(left, area.left + 2, textTop, Graphics.TOP | Graphics.LEFT, g);
		}
		if (right != null) {
			UiTheme.drawString(right, area.left + area.width - 2, textTop, Graphics.TOP | Graphics.RIGHT, g);
		}
	}

	public static void drawTitleBar(String title, int x, int y, int w, int h, Graphics g) {
		fillGradient(x, y, w, h, UiTheme.palette[2], UiTheme.palette[3], 1, false, g);
		g.setColor(UiTheme.palette[4]);
		g.setFont(UiTheme.getFont());
		UiTheme.drawString(title, x + 4, y + (h - UiTheme.getFont().getHeight()) / 2, Graphics.TOP | Graphics.LEFT, g);
	}

	/**
	 * Vertical scroll bar whose right edge is at x: the thumb shows which part of total the
	 * height from position on covers. Nothing is drawn when everything fits.
	 */
	public static void drawScrollbar(int position, int total, int x, int y, int height, Graphics g) {
		// Also keeps total from being a zero divisor below.
		if (total <= height || total <= 0) {
			return;
		}
		// The thumb is in proportion to the visible share, at least 6 px: height 100 and total 400
		// give 25.
		int thumb = Math.max(height * height / total, 6);
		// Position runs from 0 to total - height: position 150 of 300 puts the thumb 150 * 75 /
		// 300 = 37 px down. The max guards the division.
		int thumbTop = y + position * (height - thumb) / Math.max(total - height, 1);
		g.setColor(UiTheme.palette[5]);
		// The track is 4 px wide, just left of x.
		g.fillRect(x - 4, y, 4, height);
		g.setColor(UiTheme.palette[6]);
		g.fillRect(x - 4, thumbTop, 4, thumb);
	}

	/**
	 * Horizontal scroll bar whose bottom edge is at y, the same way as drawScrollbar.
	 */
	public static void drawHorizontalBar(int position, int total, int x, int y, int width, Graphics g) {
		if (total <= width || total <= 0) {
			return;
		}
		int thumb = Math.max(width * width / total, 6);
		// Same proportions as drawScrollbar, along the width.
		int thumbLeft = x + position * (width - thumb) / Math.max(total - width, 1);
		g.setColor(UiTheme.palette[5]);
		// The track is 4 px high, just above y.
		g.fillRect(x, y - 4, width, 4);
		g.setColor(UiTheme.palette[6]);
		g.fillRect(thumbLeft, y - 4, thumb, 4);
	}

	public static void drawOutline(int x, int y, int w, int h, Graphics g) {
		// drawRect covers w + 1 pixels, so w - 1 keeps the outline inside the w x h box.
		g.drawRect(x, y, w - 1, h - 1);
	}

	public static void drawFocusRect(int x, int y, int w, int h, Graphics g) {
		// The caller's colour is put back afterwards.
		int color = g.getColor();
		g.setColor(UiTheme.palette[8]);
		g.drawRect(x, y, w - 1, h - 1);
		g.setColor(color);
	}

	public static void drawActiveFrame(int x, int y, int w, int h, Graphics g) {
		drawBox(x, y, w, h, UiTheme.palette[8], UiTheme.palette[0], g);
		// The focus frame sits 1 px inside the border.
		drawFocusRect(x + 1, y + 1, w - 2, h - 2, g);
	}

	public static void drawSelection(int x, int y, int w, int h, Graphics g) {
		int color = g.getColor();
		// The highlight of the selected menu row (MenuPanel), which lists draw their selected row with.
		fillGradient(x, y, w, h, UiTheme.palette[49], UiTheme.palette[50], 1, false, g);
		g.setColor(color);
	}

	/**
	 * Filled box with a one-pixel border.
	 */
	public static void drawBox(int x, int y, int w, int h, int border, int fill, Graphics g) {
		g.setColor(fill);
		g.fillRect(x, y, w, h);
		g.setColor(border);
		g.drawRect(x, y, w - 1, h - 1);
	}

	/**
	 * Two-pixel raised edge: light on the top and left, the given colour on the bottom and right.
	 */
	public static void drawBevel(int x, int y, int w, int h, int color, Graphics g) {
		g.setColor(color);
		g.drawLine(x, y + h, x + w, y + h);
		g.drawLine(x + w, y, x + w, y + h);
	}

	/**
	 * Focus frame on the given box (a focused check box, a marked menu row): the tick itself is
	 * drawn by the check box.
	 */
	public static void drawMark(int x, int y, int w, int h, Graphics g) {
		drawFocusRect(x, y, w, h, g);
	}

	/**
	 * Gradient from the first to the second colour, top to bottom (or left to right when
	 * horizontal), in bands of the given step.
	 */
	public static void fillGradient(int x, int y, int w, int h, int from, int to, int step, boolean horizontal, Graphics g) {
		int length = horizontal ? w : h;
		if (length <= 0) {
			return;
		}
		// A step of 0 would never advance the loop.
		if (step < 1) {
			step = 1;
		}
		for (int i = 0; i < length; i += step) {
			// Each channel is interpolated linearly. From 0x000000 to 0xFF0000 over 4 rows, row 2
			// gets red 127; the last band stops short of the end colour.
			int r = ((from >> 16) & 0xff) + (((to >> 16) & 0xff) - ((from >> 16) & 0xff)) * i / length;
			int gr = ((from >> 8) & 0xff) + (((to >> 8) & 0xff) - ((from >> 8) & 0xff)) * i / length;
			int b = (from & 0xff) + ((to & 0xff) - (from & 0xff)) * i / length;
			g.setColor(r, gr, b);
			if (horizontal) {
				g.fillRect(x + i, y, Math.min(step, length - i), h);
			} else {
				// The last band is cut to the rows left, so nothing is drawn past h.
				g.fillRect(x, y + i, w, Math.min(step, length - i));
			}
		}
	}

	public static void fillGradientRect(int x, int y, int w, int h, int from, int to, Graphics g) {
		fillGradient(x, y, w, h, from, to, 1, false, g);
	}

	/**
	 * Part of an image: the w x h piece at (sx, sy) drawn at (x, y).
	 */
	public static void drawImageRegion(Image image, int x, int y, int sx, int sy, int w, int h, Graphics g) {
		if (image == null) {
			return;
		}
		g.drawRegion(image, sx, sy, w, h, 0, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Whole image at (x, y), limited to the clip rectangle when one is given.
	 */
	public static void drawImage(Image image, Graphics g, int x, int y, Rect clip) {
		if (image == null) {
			return;
		}
		Rect saved = null;
		if (clip != null) {
			// clipRect only narrows the clip, so the old clip is saved and then restored.
			saved = new Rect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
			g.clipRect(clip.left, clip.top, clip.width, clip.height);
		}
		g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
		if (saved != null) {
			g.setClip(saved.left, saved.top, saved.width, saved.height);
		}
	}

	/**
	 * Fills the box with the image: stretched along the width when stretch is set, else repeated
	 * across it; flip mirrors it.
	 */
	public static void drawImageRect(Image image, int x, int y, int w, int h, boolean stretch, boolean flip, Graphics g) {
		if (image == null || w <= 0 || h <= 0) {
			return;
		}
		// Stretching scales to the full w x h, so the loops draw once.
		Image piece = stretch ? scaleImage(image, w, h) : image;
		// 2 is the MIDP mirror transform.
		int transform = flip ? 2 : 0;
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		// The clip keeps the partial tiles at the right and bottom inside the box; the caller's
		// clip is restored after.
		g.clipRect(x, y, w, h);
		for (int px = x; px < x + w; px += piece.getWidth()) {
			for (int py = y; py < y + h; py += piece.getHeight()) {
				g.drawRegion(piece, 0, 0, piece.getWidth(), piece.getHeight(), transform, px, py, Graphics.TOP | Graphics.LEFT);
			}
		}
		g.setClip(cx, cy, cw, ch);
	}

	/**
	 * Text box: a white field with a border, the text cut to the width, and an optional second
	 * text after it in a lighter colour; a focused (bold) box gets the focus frame.
	 */
	public static void drawLabel(String text, String subText, Font font, int x, int y, int w, int h, int spacing,
			boolean bold, boolean disabled, boolean border, boolean fullText, Graphics g) {
		drawBox(x, y, w, h, border ? UiTheme.palette[1] : UiTheme.palette[12], UiTheme.palette[0], g);
		Font old = g.getFont();
		g.setFont(font);
		g.setColor(disabled ? UiTheme.palette[12] : UiTheme.palette[1]);
		int textTop = y + (h - font.getHeight()) / 2;
		String shown = text == null ? "" : text;
		if (!fullText) {
			// Leaves 2 px of padding on each side, plus the spacing.
			shown = ByteUtil.truncateText(shown, w - 4 - spacing, font, BrowserConfig.getCurrentCharWidth());
		}
		UiTheme.drawString(shown, x + 2 + spacing, textTop, Graphics.TOP | Graphics.LEFT, g);
		if (subText != null) {
			g.setColor(UiTheme.palette[12]);
			// The sub-text starts 2 px after the text as drawn, after any cut.
			UiTheme.drawString(subText, x + 2 + spacing + font.stringWidth(shown) + 2, textTop, Graphics.TOP | Graphics.LEFT, g);
		}
		if (bold) {
			drawFocusRect(x, y, w, h, g);
		}
		g.setFont(old);
	}

	/**
	 * Drop-down list of the names below (x, y), one row per name, the selected one highlighted.
	 */
	public static void drawList(String[] names, Font font, int selected, int x, int y, int w, Graphics g) {
		int rowHeight = font.getHeight() + 2;
		int count = 0;
		// The list ends at the first null, so names may be longer than the list.
		while (count < names.length && names[count] != null) {
			count++;
		}
		// The extra 2 px are the top and bottom border.
		drawBox(x, y, w, count * rowHeight + 2, UiTheme.palette[1], UiTheme.palette[0], g);
		g.setFont(font);
		for (int i = 0; i < count; i++) {
			int rowTop = y + 1 + i * rowHeight;
			if (i == selected) {
				drawSelection(x + 1, rowTop, w - 2, rowHeight, g);
			}
			g.setColor(UiTheme.palette[1]);
			UiTheme.drawString(names[i], x + 3, rowTop + 1, Graphics.TOP | Graphics.LEFT, g);
		}
	}

	/**
	 * Button face with the label centred; a focused button gets the focus frame.
	 */
	public static void drawButtonLabel(boolean focused, int x, int y, int w, int h, String label, Graphics g) {
		drawBox(x, y, w, h, UiTheme.palette[21], UiTheme.palette[22], g);
		g.setColor(focused ? UiTheme.palette[23] : UiTheme.palette[24]);
		Font font = g.getFont();
		String shown = ByteUtil.truncateText(label, w - 4, font, BrowserConfig.getCurrentCharWidth());
		UiTheme.drawString(shown, x + w / 2, y + (h - font.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER, g);
		if (focused) {
			drawFocusRect(x, y, w, h, g);
		}
	}

	/**
	 * Closed select box: the chosen option's text and a down arrow at the right; a focused box gets
	 * the focus frame inside its border, which has the frame's colour.
	 */
	public static void drawComboBox(String label, boolean focused, int x, int y, int w, int h, int fontSize, Graphics g) {
		drawBox(x, y, w, h, UiTheme.palette[1], UiTheme.palette[0], g);
		int arrow = h - 4;
		g.setColor(UiTheme.palette[1]);
		Font font = g.getFont();
		// Leaves room for the arrow square and its padding.
		String shown = ByteUtil.truncateText(label == null ? "" : label, w - arrow - 6, font, BrowserConfig.getCurrentCharWidth());
		UiTheme.drawString(shown, x + 2, y + (h - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT, g);
		int ax = x + w - arrow - 2;
		int ay = y + 2;
		// A downward triangle in the middle third of the arrow square.
		g.fillTriangle(ax, ay + arrow / 3, ax + arrow, ay + arrow / 3, ax + arrow / 2, ay + arrow * 2 / 3);
		if (focused) {
			drawFocusRect(x + 1, y + 1, w - 2, h - 2, g);
		}
	}

	/**
	 * One download row: icon, file name, and the bytes done out of the total (with a progress bar
	 * while the size is known); the selected row is highlighted.
	 */
	public static void drawTaskRow(Graphics g, String name, int done, int total, boolean selected, int y, int width,
			int height, Image icon, DownloadFile task) {
		if (selected) {
			drawSelection(0, y, width, height, g);
		}
		// Status -1 and -2 mark group rows, which have no icon, size or bar.
		if (task.status == -1 || task.status == -2) {
			// a group row: the group's name and the number of its tasks (kept in groupSize)
			g.setColor(UiTheme.palette[1]);
			UiTheme.drawString(LanguageSettings.translate(task.status == -1 ? "qtj_download_file_state_continue"
					: "qtj_download_file_state_complete") + " (" + task.groupSize + ")", 4,
					y + (height - g.getFont().getHeight()) / 2, Graphics.TOP | Graphics.LEFT, g);
			return;
		}
		int x = 2;
		if (icon != null) {
			g.drawImage(icon, x, y + (height - icon.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
			x += icon.getWidth() + 2;
		}
		Font font = g.getFont();
		g.setColor(UiTheme.palette[1]);
		// Sizes are shown in whole KB, rounded down. A total of 0 or less means the size is
		// unknown, so only the done amount is shown.
		String size = total > 0 ? (done / 1024) + "/" + (total / 1024) + "K" : (done / 1024) + "K";
		int sizeWidth = font.stringWidth(size);
		String shown = ByteUtil.truncateText(name == null ? "" : name, width - x - sizeWidth - 6, font,
				BrowserConfig.getCurrentCharWidth());
		int textTop = y + (height - font.getHeight()) / 2;
		UiTheme.drawString(shown, x, textTop, Graphics.TOP | Graphics.LEFT, g);
		UiTheme.drawString(size, width - 4, textTop, Graphics.TOP | Graphics.RIGHT, g);
		if (total > 0 && done < total) {
			g.setColor(UiTheme.palette[6]);
			// Dividing by 100 first keeps the product inside int range. With done 5,000,000, total
			// 10,000,000 and 200 px, the bar is 200 * 50000 / 100000 = 100 px. A total under 100
			// gives a 0-px bar.
			g.fillRect(x, y + height - 3, (width - x - 4) * (done / 100) / Math.max(total / 100, 1), 2);
		}
	}
}
