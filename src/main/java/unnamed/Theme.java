/*
 * Holds the active color palette and draws themed widgets with it: text boxes, buttons,
 * checkboxes, menu entries, shadows, panels and bars. Every color and drawing method reads fixed
 * indexes of palette, so the table must reach index 51. The constructor runs initialize, which
 * takes the default table and derives palette from it through ByteUtil.selectPalette at the
 * configured brightness level; setPalette repeats that derivation later. Most helpers change the
 * Graphics color and leave it changed.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Theme {

	/**
	 * Active colors, rebuilt by setPalette; each index has a fixed role, such as 1 for plain text
	 * and 2 for text on a selection background.
	 */
	private int[] palette;

	public int[] defaultPalette;

	private int borderWidth = 4;

	private boolean enabled = true;

	/**
	 * Default panel image, loaded per instance and drawn by drawPanel when no image is passed.
	 */
	private Image background = ByteUtil.loadImage("/image.png");

	public Theme() {
		// Builds palette here so the getters and drawing methods have a table to index.
		initialize();
	}

	public final void setBorderWidth(int value) {
		this.borderWidth = value;
	}

	public final int getBorderWidth() {
		return this.borderWidth;
	}

	public final int getPrimaryColor() {
		return this.palette[0];
	}

	public final int getSecondaryColor() {
		return this.palette[1];
	}

	public final void setEnabled(boolean status) {
		this.enabled = status;
	}

	public final boolean isEnabled() {
		return this.enabled;
	}

	/**
	 * items holds char[] lines. Draws the box, a 4 px gradient strip inside its top edge, then
	 * each line at x + 3, stepping down font height plus padding / 2: with padding 6 and a 16 px
	 * font, lines start at y + 3, y + 22 and y + 41.
	 */
	public final void drawLines(Vector items, Font font, int x, int y,
			int width, int height, int padding, Graphics graphics) {
		if (items == null)
			return;
		Layout.drawBox(x, y, width, height, this.palette[4], this.palette[3],
				graphics);
		Layout.fillGradient(x + 1, y + 1, width - 2, 4, this.palette[19],
				this.palette[20], 1, false, graphics);
		int offsetX = x + 3;
		graphics.setColor(this.palette[1]);
		int offsetY = y + padding / 2;
		for (int i = 0; i < items.size(); ++i) {
			char[] textBuffer = (char[]) items.elementAt(i);
			drawChars(textBuffer, 0, textBuffer.length, offsetX, offsetY,
					20, graphics);
			offsetY += font.getHeight() + padding / 2;
		}
	}

	public final void drawCheckedItem(boolean focused, boolean checked,
			int x, int y, Graphics graphics) {
		drawCheckbox(checked, x, y, graphics);
		if (focused) {
			Layout.drawMark(x, y, 16, 16, graphics);
		}
	}

	/**
	 * A mark icon pushes the text right by its width plus 2. Text uses the Graphics' current font,
	 * is shortened by ByteUtil.truncateText for the width, and starts at y + (height - font
	 * height) / 2, e.g. y + 7 for height 30 and a 16 px font. Focus changes only the text color
	 * and adds a focus rectangle.
	 */
	public final void drawButton(String buttonText, int x, int y, int width,
			int height, boolean isFocused, Graphics graphics, byte fontSize, Image mark) {
		
		int iconIndent = 0;
		int bgColor = this.palette[22];
		int textColor = this.palette[24];
		int borderColor = this.palette[21];
		Font oldFont = graphics.getFont();
		if (isFocused) {
			textColor = this.palette[23];
		}
		Layout.drawBox(x, y, width, height, borderColor, bgColor,
				graphics);
		if (mark != null) {
			Layout.drawImage(mark, graphics, x + 2, y + 3, null);
			iconIndent += mark.getWidth() + 2;
		}
		int textX = x + 3 + iconIndent;
		int textY = y + (height - oldFont.getHeight()) / 2;
		String displayText = ByteUtil.truncateText(buttonText, width, oldFont,
				fontSize);
		displayText.length();
		int charHeight = oldFont.getHeight();
		graphics.setColor(textColor);
		Font prevFont = graphics.getFont();
		graphics.setFont(oldFont);
		drawText(displayText, textX, textY, 20, graphics);
		graphics.setFont(prevFont);
		if (isFocused) {
			displayText.equalsIgnoreCase(LanguageSettings.translate("qtj_mi_search"));
			Layout.drawFocusRect(x, y, width, height, graphics);
		}
	}

	public static void drawLabel(String labelText, String subText, Font font,
			int x, int y, int width, int height, int indent,
			boolean focused, boolean isDisabled, boolean border,
			boolean showFullText, Graphics graphics) {
		Layout.drawLabel(labelText, subText, font, x, y, width, height,
				indent, focused, isDisabled, border, showFullText, graphics);
	}

	/**
	 * Draws nothing for null text and anchors at 20, which is MIDP's TOP | LEFT.
	 */
	private static void drawText(String textContent, int x, int y, int mode,
			Graphics graphics) {
		if (textContent != null) {
			graphics.drawString(textContent, x, y, 20);
		}
	}

	/**
	 * Draws the first length characters of chars, anchored TOP | LEFT.
	 */
	private static void drawChars(char[] chars, int offset, int length, int x,
			int y, int anchor, Graphics graphics) {
		graphics.drawChars(chars, 0, length, x, y, 20);
	}

	/**
	 * A foreground of Integer.MIN_VALUE, or inverted being set, falls back to a palette color.
	 * With customColor the checks run in order: outline (advancedMode, showBorder and showOutline
	 * all set) gives 13, loading 15, focus 14, then the brightness-adjusted foreground, else 11.
	 * Without customColor only the foreground or index 1 apply.
	 */
	public final int pickTextColor(int foreground, boolean customColor,
			boolean isFocused, boolean isLoading, boolean showBorder, boolean advancedMode,
			boolean showOutline) {
		int color;
		if (customColor) {
			if (advancedMode && showBorder && showOutline) {
				color = this.palette[13];
			} else if (isLoading) {
				color = this.palette[15];
			} else if (isFocused) {
				color = this.palette[14];
			} else if (foreground != Integer.MIN_VALUE && !this.inverted) {
				color = ByteUtil.resolveColor(foreground, BrowserConfig.brightnessLevel);
			} else {
				color = this.palette[11];
			}
		} else {
			if (foreground != Integer.MIN_VALUE && !this.inverted) {
				color = ByteUtil.resolveColor(foreground, BrowserConfig.brightnessLevel);
			} else {
				color = this.palette[1];
			}
		}
		return color;
	}

	public final int getAccentColor() {
		return this.palette[11];
	}

	/**
	 * Returns -1 when the theme is disabled or isEnabled is false; otherwise index 16 when
	 * selected and 12 when not.
	 */
	public final int pickIconColor(boolean showBorder, boolean isSelected,
			boolean isHighlighted, boolean isEnabled) {
		int color = -1;
		if (this.enabled) {
			if (isEnabled) {
				if (isSelected) {
					color = this.palette[16];
				} else {
					color = this.palette[12];
				}
			}
		}
		return color;
	}

	public final int[] getGradientColors() {
		return new int[] { this.palette[49], this.palette[50], this.palette[51] };
	}

	/**
	 * Centres a selection band two pixels taller than the font, and the text, inside height, then
	 * restores the caller's color: height 24 and a 16 px font put the band at y + 3 and the text
	 * at y + 4.
	 */
	public final void drawCheckableText(char[] items, boolean selected,
			int x, int y, int width, int height, Graphics graphics) {
		int color = graphics.getColor();
		int fontHeight = graphics.getFont().getHeight();
		int offsetY = y + (height - fontHeight - 2) / 2;
		if (selected) {
			fillBackground(x, offsetY, width, fontHeight + 2, graphics);
			graphics.setColor(this.palette[2]);
		} else {
			graphics.setColor(this.palette[1]);
		}
		drawChars(items, 0, items.length, x + 1, y + (height - fontHeight)
				/ 2, 20, graphics);
		graphics.setColor(color);
	}

	/**
	 * Leaves the color set to index 18; callers set the text color afterwards.
	 */
	private void fillBackground(int x, int y, int width, int height,
			Graphics graphics) {
		graphics.setColor(this.palette[18]);
		graphics.fillRect(x, y, width, height);
	}

	public final void drawFrame(int x, int y, int width, int height,
			Graphics graphics) {
		Layout.drawBox(x, y, width, height, this.palette[10], this.palette[9],
				graphics);
	}

	/**
	 * x stays shifted by 2 after the checkbox, so background and text both start 22 px right of
	 * the given x, clear of the 16 px box; only y is put back.
	 */
	public final void drawSelectableText(char[] textChars,
			boolean checked, boolean hasBackground, int x, int y, int width,
			int height, int padding, Graphics graphics) {
		graphics.setColor(this.palette[12]);
		y += 4;
		x += 2;
		drawCheckbox(checked, x, y, graphics);
		y -= 4;
		if (hasBackground) {
			fillBackground(x + 16 + 4, y + padding / 2, width - 16 - 6, height,
					graphics);
			graphics.setColor(this.palette[2]);
		} else {
			graphics.setColor(this.palette[1]);
		}
		drawChars(textChars, 0, textChars.length, x + 16 + 2 + 2, y + 2, 20,
				graphics);
	}

	/**
	 * A 16 x 16 box: outer outline in index 6, a 14 x 14 fill in index 5 with an outline in index
	 * 7. The check mark is three stacked copies of a two-segment tick meeting at x + 7, giving a
	 * stroke three pixels thick.
	 */
	private void drawCheckbox(boolean checked, int x, int y, Graphics graphics) {
		graphics.setColor(this.palette[5]);
		graphics.fillRect(x + 1, y + 1, 14, 14);
		graphics.setColor(this.palette[7]);
		Layout.drawOutline(x + 1, y + 1, 14, 14, graphics);
		graphics.setColor(this.palette[6]);
		Layout.drawOutline(x, y, 16, 16, graphics);
		if (checked) {
			graphics.setColor(this.palette[8]);
			graphics.drawLine(x + 5, y + 7, x + 7, y + 9);
			graphics.drawLine(x + 11, y + 5, x + 7, y + 9);
			graphics.drawLine(x + 5, y + 8, x + 7, y + 10);
			graphics.drawLine(x + 11, y + 6, x + 7, y + 10);
			graphics.drawLine(x + 5, y + 9, x + 7, y + 11);
			graphics.drawLine(x + 11, y + 7, x + 7, y + 11);
		}
	}

	/**
	 * Stacks eight diamonds upward from the base, each one pixel higher and two pixels smaller (16
	 * down to 2), shading from index 28 to 31; the base is y when isDip is set, otherwise y +
	 * offset + 16. A 2 px bar in index 25 then runs offset pixels down from y.
	 */
	public final void drawShadow(Graphics graphics, int x, int y,
			int offset, boolean isDip) {
		int shadowOffY = isDip ? y : y + offset + 16;
		drawRoundedCorner(graphics, x, shadowOffY - 1, 16, palette[28]);
		drawRoundedCorner(graphics, x, shadowOffY - 2, 14, palette[29]);
		drawRoundedCorner(graphics, x, shadowOffY - 3, 12, palette[29]);
		drawRoundedCorner(graphics, x, shadowOffY - 4, 10, palette[30]);
		drawRoundedCorner(graphics, x, shadowOffY - 5, 8, palette[31]);
		drawRoundedCorner(graphics, x, shadowOffY - 6, 6, palette[31]);
		drawRoundedCorner(graphics, x, shadowOffY - 7, 4, palette[31]);
		drawRoundedCorner(graphics, x, shadowOffY - 8, 2, palette[31]);
		graphics.setColor(palette[25]);
		graphics.fillRect(x, y, 2, offset);
	}

	/**
	 * Draws a diamond outline: a V with its tip at (x, y) and an inverted V with its tip radius -
	 * 1 above, each arm radius / 2 wide. For radius 16 it spans y - 15 to y and x - 7 to x + 8.
	 */
	private static void drawRoundedCorner(Graphics graphics, int x, int y,
			int radius, int color) {
		graphics.setColor(color);
		graphics
				.drawLine(x - radius / 2 + 1, y - radius / 2 + 1, x, y);
		graphics.drawLine(x + 1, y, x + radius / 2, y - radius
				/ 2 + 1);
		graphics.drawLine(x - radius / 2 + 1, y - radius / 2, x, y
				- radius + 1);
		graphics.drawLine(x + 1, y - radius + 1, x + radius / 2, y
				- radius / 2);
	}

	/**
	 * Type 1 returns its own table and any other type returns the default one; both are read
	 * through the same fixed indexes.
	 */
	public static int[] createPalette(int type) {
		switch (type) {
		case 1:
			return new int[] { 855568, 5329233, 11711154, 2236962, 2829099,
					2105376, 2829099, 1973790, 2048093, 1644825, 2434341,
					1127510, 1127510, 5336973, 4140901, 1856098, 346133,
					2039583, 2048093, 1842204, 2236962, 2829099, 2302755,
					5132369, 4144959, 1140394, 11194367, 17599, 10264996,
					16777215, 1994404, 2726116, 2236962, 2105376, 16764526,
					16748332, 10033433, 2566959, 3948350, 1907997, 1062745,
					268844, 0, 0, 2302755, 0, 5329233, 1250583, 1646116,
					9552604, 10540787, 12641535 };
		default:
			return new int[] { 16777215, 0, 16777215, 16777215, 10132122,
					16777215, 8947848, 14277081, 94413, 16777215, 10132122,
					943272, 1020910, 16777215, 11497414, 1616038, 35584,
					14540253, 562678, 14013909, 16777215, 11517640, 16777215,
					9151931, 12502474, 1140394, 11194367, 17599, 10264996,
					16777215, 1994404, 2726116, 11184810, 12632256, 16764526,
					16748332, 10033433, 13555676, 16777215, 15658734, 4632050,
					1019361, 16777215, 13885677, 14476779, 15331317, 943272,
					16053492, 13490396, 9552604, 10540787, 12641535 };
		}
	}

	/**
	 * When set, pickTextColor ignores a given foreground and uses palette colors; initialize
	 * resets it to false.
	 */
	public boolean inverted;

	public final void initialize() {
		this.defaultPalette = createPalette(0);
		this.inverted = false;
		setPalette(BrowserConfig.brightnessLevel);
	}

	public final boolean isInverted() {
		return this.inverted;
	}

	public final int getHeaderColor() {
		return this.palette[26];
	}

	public final int getFooterColor() {
		return this.palette[27];
	}

	/**
	 * Stroke style 1 is MIDP's DOTTED; resetting it to SOLID (0) keeps later lines on this
	 * Graphics from being dotted.
	 */
	public final void drawDivider(Graphics g, int x1, int y1, int x2, int y2) {
		g.setColor(this.palette[33]);
		g.setStrokeStyle(1);
		g.drawLine(x1, y1, x2, y2);
		g.setStrokeStyle(0);
	}

	/**
	 * Theme 0 paints the row itself (index 12 when checked; index 17 with a bottom divider
	 * otherwise) and a triangle 20 px from the right edge that points down when marked and right
	 * otherwise. Other themes draw a 12 x 12 frame of qb_mtt.png, taken at x 12 when marked and x
	 * 0 otherwise, and indent the label 16 px if the image loaded.
	 */
	public final void drawMenuItem(String menuLabel, byte menuTheme,
			boolean isChecked, boolean isMarked, int menuX, int menuY,
			int menuWidth, int menuHeight, Graphics menuGraphics,
			byte fontSize) {
		int menuItemTextX = menuX;
		int textColor = this.palette[1];
		if (menuTheme == 0) {
			if (isChecked) {
				textColor = this.palette[13];
			}
			if (!isChecked) {
				menuGraphics.setColor(this.palette[17]);
				menuGraphics.fillRect(menuX, menuY, menuWidth, menuHeight);
				menuGraphics.setColor(this.palette[33]);
				menuGraphics.drawLine(menuX, menuY + menuHeight - 1, menuX
						+ menuWidth - 1, menuY + menuHeight - 1);
			} else {
				menuGraphics.setColor(this.palette[12]);
				menuGraphics.fillRect(menuX, menuY, menuWidth, menuHeight);
			}
			// Triangle size is half the font height less 2, rounded up to even: an 18 px font
			// gives 7, raised to 8.
			int size = BrowserConfig.getFontBySize(fontSize).getHeight()
					/ 2 - 2;
			if (size % 2 == 1) {
				size++;
			}
			if (isChecked) {
				menuGraphics.setColor(this.palette[13]);
			} else {
				menuGraphics.setColor(this.palette[1]);
			}
			if (isMarked) {
				menuGraphics.fillTriangle(menuX + menuWidth - 20, menuY
						+ (menuHeight - size / 2) / 2, menuX + menuWidth
						- 20 + size, menuY
						+ (menuHeight - size / 2) / 2,
						menuX + menuWidth - 20 + size / 2, menuY + size / 2
								+ (menuHeight - size / 2) / 2);
			} else {
				menuGraphics.fillTriangle(menuX + menuWidth - 20, menuY
						+ (menuHeight - size) / 2, menuX + menuWidth - 20,
						menuY + size + (menuHeight - size) / 2,
						menuX + menuWidth - 20 + size / 2, menuY + size / 2
								+ (menuHeight - size) / 2);
			}
		} else {
			Image mark = BrowserConfig
					.loadIcon("qb_mtt.png", 0, 0, 0, 0, true);
			if (mark != null) {
				int iconY = menuY + (menuHeight - 12) / 2;
				if (isMarked) {
					Layout.drawImageRegion(mark, menuItemTextX + 2, iconY, 12, 0,
							12, 12, menuGraphics);
				} else {
					Layout.drawImageRegion(mark, menuItemTextX + 2, iconY, 0, 0,
							12, 12, menuGraphics);
				}
				menuItemTextX += 16;
			}
		}
		menuGraphics.setFont(BrowserConfig.getFontBySize(fontSize));
		menuGraphics.setColor(textColor);
		byte metric = BrowserConfig.getMetric(fontSize);
		drawText(menuLabel, menuItemTextX, menuY
				+ (menuHeight - BrowserConfig.getCharWidth(fontSize)) / 2
				- metric, 20, menuGraphics);
		if (menuTheme != 0 && isChecked) {
			Layout.drawMark(menuX, menuY, menuWidth, menuHeight,
					menuGraphics);
		}
	}

	public final void setPalette(byte level) {
		this.palette = ByteUtil
				.selectPalette(this.defaultPalette, level);
	}

	/**
	 * Paints the complete panel, including the image and text.
	 */
	public final void drawPanel(Graphics graphics, Image image, String text,
			byte fontSize, int boundsX, int boundsY, int boundsWidth,
			int boundsHeight, Rect clip) {
		// Without an image: clip to the bounds, outline them in index 32, draw the default
		// background and the text to its right, then restore the caller's clip; the font stays
		// changed.
		if (image == null) {
			Rect originalClip = ByteUtil.getClipRect(graphics);
			graphics.clipRect(boundsX, boundsY, boundsWidth, boundsHeight);
			graphics.setColor(this.palette[32]);
			Layout.drawOutline(boundsX, boundsY, boundsWidth, boundsHeight,
					graphics);
			Layout.drawImage(this.background, graphics, boundsX + 1,
					boundsY + 1, clip);
			graphics.setFont(BrowserConfig.getFontBySize(fontSize));
			drawText(text, boundsX + this.background.getWidth() + 2, boundsY
					- BrowserConfig.getMetric(fontSize) + 2, 20, graphics);
			graphics.setClip(originalClip.left, originalClip.top,
					originalClip.width, originalClip.height);
		} else {
			Layout.drawImage(image, graphics, boundsX, boundsY, clip);
		}
	}

	/**
	 * Border-colored lines on the top and bottom rows with the fill between: height 10 puts lines
	 * at y and y + 9 and fills y + 1 to y + 8.
	 */
	public final void drawRightBar(int x, int y, int width, int height,
			Graphics graphics) {
		int bgColor = this.palette[47], borderColor = this.palette[48];
		graphics.setColor(borderColor);
		graphics.drawLine(x, y, x + width, y);
		graphics.setColor(bgColor);
		graphics.fillRect(x, y + 1, width, height - 2);
		graphics.setColor(borderColor);
		graphics.drawLine(x, y + height - 1, x + width, y + height - 1);
	}

}
