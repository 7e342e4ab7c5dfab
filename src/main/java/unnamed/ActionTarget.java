/*
 * Implements a single-line text field for phone keypads that edits a StringBuffer through a
 * cursor. Digit keys either enter digits or cycle through the multi-tap letters in keyChars. The
 * current letter goes into the text at the cursor at once but stays pending, with the cursor not
 * advanced. commitPending finalises it on the next key, a cursor move, loss of focus, or after
 * blinkLimit repaints. After each edit, updateDisplay recomputes the shown string, its pixel width
 * and the cursor offset, which paintField uses to draw, scroll and place the cursor. An
 * unrecognised key with an ASCII code switches the field to a raw mode that inserts key codes
 * directly.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ActionTarget extends Panel
{
	/**
	 * Opened by the '*' key and closed when focus is lost; isPickerOpen reports its open flag.
	 */
	public CharPicker charPicker;

	// multi-tap characters for the keys 0 to 9
	private static char[][] keyChars =
		{
			{'+', '=', '*', '#', '%', '"', '^', '\\', '&', '~', '[', ']', '{',
				'}', '<', '>', '|', '`', '$', '0'}
			, {'.', ' ', ',', '-', '_', '?', '!', '\'', '@', ':', ';', '/', '(', ')', '1'}
			, {'a', 'b', 'c', '2'}
			, {'d', 'e', 'f', '3'}
			, {'g', 'h', 'i', '4'}
			, {'j', 'k', 'l', '5'}
			, {'m', 'n', 'o', '6'}
			, {'p', 'q', 'r', 's', '7'}
			, {'t', 'u', 'v', '8'}
			, {'w', 'x', 'y', 'z', '9'}
		};

	/**
	 * Horizontal padding on each side of the text; it is doubled wherever the inner width is
	 * computed.
	 */
	private static int paddingX = 3;
	private static int paddingY = 2;
	private final GameCanvas keyHandler;
	private Font font = UiTheme.getFont();
	private int lineHeight = font.getHeight();
	private int maxLength;
	private StringBuffer text;
	private String displayText;
	public int cursor;
	private final int inputType;
	private int inputMode;
	private int displayWidth;
	private int cursorOffset;
	private final Rect clipBounds = new Rect();
	private boolean focused;
	private int scrollOffset;
	/**
	 * These are static, so every field shares one blink limit and counter, and each constructor
	 * call sets the limit to 3.
	 */
	private static int blinkLimit;
	private static int blinkCounter;
	/**
	 * Digit key code whose letters are being cycled, or -1 when no multi-tap sequence is active.
	 */
	private int lastKey = -1;
	private int repeatIndex;
	/**
	 * '\0' means no pending character; while pendingInput is set, this character also sits in text
	 * at index cursor.
	 */
	private char pendingChar = '\0';
	private int pendingCharWidth;
	private boolean pendingInput;
	private boolean rawKeyMode;

	/**
	 * Copies the canvas bounds, moves them to the origin, then sizes the field to fit the initial
	 * text plus padding on both sides. The length cap is fixed at 512, and the field starts as
	 * inputType 1 in lower-case multi-tap mode.
	 */
	public ActionTarget(String text, int styleFlags, int maxLength)
	{
		super();
		keyHandler = GameCanvas.getInstance();
		blinkLimit = 3;
		bounds = new Rect(keyHandler.getBounds());
		bounds.top = 0;
		bounds.left = 0;

		charPicker = new CharPicker(this);
		this.text = new StringBuffer(text);
		this.maxLength = 512;

		bounds.width = font.stringWidth(text) + (paddingX << 1);
		bounds.height = font.getHeight() + (paddingY << 1);

		inputType = 1;

		inputMode = 1;

		updateDisplay();
	}

	public final void setRawKeyMode(boolean enabled)
	{
		rawKeyMode = enabled;
	}

	/**
	 * Height is left as set by the constructor or setFont.
	 */
	public final void setBounds(int x, int y, int width)
	{
		bounds.left = x;
		bounds.top = y;
		bounds.width = width;
	}

	/**
	 * Field height and line height follow the new font, but displayWidth and cursorOffset keep
	 * their old values until the next updateDisplay.
	 */
	public final void setFont(Font font)
	{
		this.font = font;
		bounds.height = this.font.getHeight() + (paddingY << 1);
		lineHeight = this.font.getHeight();
	}

	public final Rect getBounds()
	{
		return bounds;
	}

	public final int getLength()
	{
		return text.length();
	}

	public final String getText()
	{
		return text.toString();
	}

	public final int getInputMode()
	{
		return inputMode;
	}

	/**
	 * For inputType 0, a value that Long.parseLong rejects leaves the text unchanged, while an
	 * empty value is accepted. Overlong values are cut to maxLength and the cursor goes to the
	 * end.
	 */
	public final void setText(String value)
	{
		commitPending();
		scrollOffset = 0;
		if (value == null)
		{
			value = "";
		}
		if (inputType == 0)
		{
			try
			{
				if (!value.equals(""))
				{
					Long.parseLong(value);
				}
			}
			catch (Exception e)
			{
				return;
			}
		}
		text = new StringBuffer(value);
		if (text.length() > maxLength)
		{
			text.setLength(maxLength);
		}
		cursor = text.length();
		updateDisplay();
	}

	/**
	 * Newlines are dropped and the insert is cut to the remaining room. For example, with 510 of
	 * 512 characters used, inserting "abcd" adds only "ab" and advances the cursor by 2, whatever
	 * position was passed.
	 */
	public final void insertText(String text, int position)
	{
		String processedText = text;
		if (text.indexOf("\n") != -1)
		{
			processedText = "";
			for (int i = 0; i < text.length(); ++i)
			{
				if (text.charAt(i) != '\n')
				{
					processedText = new StringBuffer().append(processedText).append(text.charAt(i)).toString();
				}
			}
		}

		int insertedCount;
		if ((insertedCount = processedText.length()) + this.text.length() > maxLength)
		{
			processedText = processedText.substring(0, maxLength - this.text.length());
			insertedCount = maxLength - this.text.length();
		}

		this.text.insert(position, processedText);
		cursor += insertedCount;
		updateDisplay();
	}

	/**
	 * In masked mode (inputType 2), every character shows as '*' except a pending character at the
	 * cursor. For example, three characters with cursor 1 and pending 'x' display as "*x*".
	 * cursorOffset is the pixel width of the shown text before the cursor, which is where both the
	 * cursor bar and the pending highlight are drawn.
	 */
	private void updateDisplay()
	{
		if (inputType != 2)
		{
			displayText = this.text.toString();
		}
		else
		{
			displayText = "";
			for (int i = 0; i < cursor; ++i)
			{
				displayText = new StringBuffer().append(displayText).append('*').toString();
			}
			int cursorCount = cursor;
			if (pendingChar > '\0')
			{
				displayText = new StringBuffer().append(displayText).append(pendingChar).toString();
				++cursorCount;
			}
			for (int i = cursorCount; i < text.length(); ++i)
			{
				displayText = new StringBuffer().append(displayText).append('*').toString();
			}
		}

		displayWidth = font.stringWidth(displayText);

		if (pendingChar > '\0') pendingCharWidth = font.charWidth(pendingChar);

		if (cursor < text.length() + 1)
		{
			cursorOffset = font.stringWidth(displayText.substring(0, cursor));
		}
	}

	/**
	 * Losing focus commits any pending letter and closes the character picker.
	 */
	public final void setFocused(boolean focused)
	{
		this.focused = focused;
		if (!this.focused)
		{
			commitPending();
			updateDisplay();
			charPicker.open = false;
		}
	}

	public final boolean isFocused()
	{
		return focused;
	}

	/**
	 * Each paint while a letter is pending counts towards blinkLimit, so the third paint commits
	 * the letter even without another key. The caller's clip is saved, narrowed to the area inside
	 * the horizontal padding, and restored after the text is drawn.
	 */
	public final void paintField(boolean hasBorder, Graphics graphics)
	{
		if (pendingInput)
		{
			if (++blinkCounter >= blinkLimit)
			{
				commitPending();
				updateDisplay();
			}
		}

		if (hasBorder)
		{
			Layout.drawActiveFrame(bounds.left, bounds.top, bounds.width,
				bounds.height, graphics);
			graphics.setColor(UiTheme.palette[1]);
		}
		else
		{
			Layout.drawBox(bounds.left, bounds.top, bounds.width,
				bounds.height, UiTheme.palette[1], UiTheme.palette[0], graphics);
			graphics.setColor(UiTheme.palette[1]);
		}

		clipBounds.setBounds(graphics.getClipX(), graphics.getClipY(),
			graphics.getClipWidth(), graphics.getClipHeight());
		graphics.setClip(bounds.left + paddingX, bounds.top,
			bounds.width - (paddingX << 1), bounds.height);

		if (displayWidth < bounds.width - (paddingX << 1))
		{
			// The text fits, so it is drawn from the inner left edge; anchor 20 is TOP|LEFT.
			UiTheme.drawString(displayText, bounds.left + paddingX,
				bounds.top + (bounds.height - lineHeight) / 2, 20,
				graphics);

			if (pendingInput && focused)
			{
				// The pending letter is drawn inverted: a filled box in the text colour, with the
				// letter on top in the background colour.
				graphics.setColor(UiTheme.palette[1]);
				graphics.fillRect(bounds.left + paddingX + cursorOffset,
					bounds.top + (bounds.height - lineHeight) / 2,
					pendingCharWidth, lineHeight);
				graphics.setColor(UiTheme.palette[0]);
				UiTheme.drawChar(pendingChar, bounds.left + paddingX +
					cursorOffset,
					bounds.top + (bounds.height - lineHeight) / 2, 20, graphics);
			}
		}
		else
		{
			// text is wider than the field: scroll so the cursor stays visible
			int shiftAmount;
			// Here the text is right-aligned at the inner right edge and shifted by scrollOffset,
			// so the cursor's x is that edge minus the width after the cursor. If that x falls
			// left of the inner area the text shifts right by one character width; if it falls
			// right, the text shifts left by one, so the view follows the cursor one character per
			// paint.
			if ((shiftAmount = bounds.left + bounds.width - paddingX - (displayWidth - cursorOffset)) +
				scrollOffset < bounds.left + paddingX)
			{
				scrollOffset += font.charWidth(text.charAt(cursor));
			}
			else if (shiftAmount + scrollOffset >
																  bounds.left + bounds.width - paddingX)
			{
				scrollOffset -= font.charWidth(text.charAt(
					cursor - 1));
			}

			// If the text's left end would sit right of the field's left edge, scrollOffset is
			// reset so the text starts exactly at the inner left edge.
			if (bounds.width - paddingX + scrollOffset - displayWidth > 0)
			{
				scrollOffset =
					displayWidth - bounds.width + (paddingX << 1);
			}   

			// Anchor 24 is TOP|RIGHT, so the x given is where the text ends.
			UiTheme.drawString(displayText, bounds.left + bounds.width -
							 paddingX + scrollOffset,
							 bounds.top + (bounds.height - lineHeight) / 2, 24, graphics);

			if (pendingInput && focused)
			{
				graphics.setColor(UiTheme.palette[1]);
				graphics.fillRect(bounds.left + bounds.width -
								  paddingX - (displayWidth - cursorOffset) + scrollOffset,
								  bounds.top + (bounds.height - lineHeight) / 2,
								  pendingCharWidth, lineHeight);
				graphics.setColor(UiTheme.palette[0]);
				UiTheme.drawChar(pendingChar, bounds.left + bounds.width -
							   paddingX - (displayWidth - cursorOffset) + scrollOffset,
							   bounds.top + (bounds.height - lineHeight) / 2, 20, graphics);
			}
		}

		ByteUtil.restoreClip(clipBounds, graphics);

		// The cursor bar shows only when the field is bordered, focused and has nothing pending,
		// inset one pixel at top and bottom.
		if (focused && hasBorder && !pendingInput)
		{
			graphics.setColor(UiTheme.palette[1]);
			if (displayWidth < bounds.width - (paddingX << 1))
			{
				graphics.drawLine(bounds.left + paddingX + cursorOffset,
					bounds.top + (bounds.height - lineHeight) / 2 + 1,
					bounds.left + paddingX + cursorOffset,
					bounds.top + (bounds.height + lineHeight) / 2 - 1);
			}
			else
			{
				graphics.drawLine(bounds.left + bounds.width -
								  paddingX - (displayWidth - cursorOffset) + scrollOffset,
								  bounds.top + (bounds.height - lineHeight) / 2 + 1,
								  bounds.left + bounds.width -
								  paddingX - (displayWidth - cursorOffset) + scrollOffset,
								  bounds.top + (bounds.height + lineHeight) / 2 - 1);
			}
		}
	}

	public final void deleteBeforeCursor()
	{
		// Committing first moves the cursor past a pending letter, so backspace removes that
		// letter.
		commitPending();
		if (cursor > 0)
		{
			text.deleteCharAt(cursor - 1);
			--cursor;
			updateDisplay();
		}
	}

	/**
	 * With 'b' pending after 'a' (cursor 1), the commit makes the cursor 2, the extra decrement
	 * brings it back to 1, and the move leaves it at 0.
	 */
	private void moveLeft()
	{
		if (pendingInput)
		{
			commitPending();
			--cursor;
		}
		if (cursor > 0)
		{
			--cursor;
			updateDisplay();
		}
	}

	/**
	 * With a pending letter, committing and then undoing the advance leaves the cursor before the
	 * letter, so the move ends just after it.
	 */
	private void moveRight()
	{
		if (pendingInput)
		{
			commitPending();
			--cursor;
		}
		if (cursor < text.length())
		{
			++cursor;
			updateDisplay();
		}
	}

	/**
	 * The pending letter is already in text, so finalising it only advances the cursor; multi-tap
	 * state and the blink count reset so the next digit starts a new letter.
	 */
	private void commitPending()
	{
		if (pendingInput)
		{
			pendingInput = false;
			blinkCounter = 0;
			pendingChar = '\0';
			lastKey = -1;
			repeatIndex = 0;
			++cursor;
		}
	}

	/**
	 * Key codes 1 to 127 act as typed characters. Code 8 deletes before the cursor; any other code
	 * is inserted and the cursor advanced at once, without a pending state, unless the text is
	 * full. Game actions 2 and 5 move the cursor. False is returned for inserted characters, keys
	 * matched by matchLeftKey, and game actions 8, 1 and 6; true is returned otherwise, including
	 * keys ignored because the text is full.
	 */
	private boolean handleRawKey(int key)
	{
		int gameAction = keyHandler.getGameAction(key);
		if (key > 0 && key < 128)
		{
			if (key == 8 || text.length() < maxLength)
			{
				if (key == 8)
				{
					deleteBeforeCursor();
				}
				else
				{
					commitPending();
					pendingChar = (char)key;
					text.insert(cursor++, pendingChar);
					updateDisplay();
					return false;
				}
			}
		}
		else if (keyHandler.matchClearKey(key) || keyHandler.matchRightKey(key))
		{
			deleteBeforeCursor();
		}
		else if (gameAction == 2)
		{
			moveLeft();
		}
		else if (gameAction == 5)
		{
			moveRight();
		}
		else if (keyHandler.matchLeftKey(key))
		{
			return false;
		}
		else if (gameAction == 8)
		{
			return false;
		}
		else if (gameAction == 1 || gameAction == 6)
		{
			return false;
		}
		else if (BrowserConfig.getPlatformName().indexOf("Nokia") != -1)
		{
		}
		return true;
	}

	public final boolean handleKey(int key)
	{
		// An unfocused field ignores every key and returns false.
		if (!focused)
		{
			return false;
		}
		if (rawKeyMode)
		{
			return handleRawKey(key);
		}
		int gameAction = keyHandler.getGameAction(key);

		// '#' cycles the input mode, '*' opens the character picker
		if (key == 35)
		{
			// '#' steps through modes 1, 2 and 0 in that order; inputType 0 keeps its mode.
			if (inputType != 0)
			{
				inputMode = (inputMode + 1) % 3;
			}
		}
		else if (key == 42)
		{
			// The picker opens only while there is room for one more character, after any pending
			// letter is committed.
			if (inputType != 0 && text.length() < maxLength)
			{
				commitPending();
				updateDisplay();
				charPicker.open = true;
			}
		}
		else if (key >= 48 && key <= 57)
		{
			// Any digit restarts the blink count, so a pending letter stays pending while keys
			// keep coming.
			blinkCounter = 0;
			// In digit mode, each press commits the previous digit and inserts the new one as
			// pending, highlighted until the next key or the blink limit.
			if (inputMode == 0)
			{
				if (text.length() < maxLength)
				{
					commitPending();
					pendingInput = true;
					pendingChar = (char)key;
					text.insert(cursor, pendingChar);
					updateDisplay();
				}
			}
			else if (inputMode == 1 || inputMode == 2)
			{
				if (text.length() < maxLength)
				{
					// Pressing the same key again replaces the pending letter in place with the
					// next one in its row, wrapping around. Pressing 2 five times gives a, b, c,
					// 2, then a again.
					if (pendingInput && lastKey == key)
					{
						repeatIndex = (repeatIndex + 1) % keyChars[key - 48].length;
						pendingChar = keyChars[key - 48][repeatIndex];
						if (inputMode == 2)
						{
							pendingChar = Character.toUpperCase(pendingChar);
						}
						text.setCharAt(cursor, pendingChar);
						updateDisplay();
					}
					else if (!pendingInput)
					{
						// With nothing pending, a new letter starts at repeatIndex, which is 0
						// initially and after every commit.
						pendingInput = true;
						lastKey = key;
						pendingChar = keyChars[key - 48][repeatIndex];
						if (inputMode == 2)
						{
							pendingChar = Character.toUpperCase(pendingChar);
						}
						text.insert(cursor, pendingChar);
						updateDisplay();
					}
					else
					{
						// A different key finalises the pending letter, then starts a new one from
						// the first character of the new row.
						commitPending();
						pendingInput = true;
						lastKey = key;
						pendingChar = keyChars[key - 48][repeatIndex];
						if (inputMode == 2)
						{
							pendingChar = Character.toUpperCase(pendingChar);
						}
						text.insert(cursor, pendingChar);
						updateDisplay();
					}
				}
				else if (pendingInput && lastKey == key)
				{
					// When the text is full, cycling the pending letter is still allowed because
					// it replaces rather than inserts; any other digit only commits.
					repeatIndex = (repeatIndex + 1) % keyChars[key - 48].length;
					pendingChar = keyChars[key - 48][repeatIndex];
					if (inputMode == 2)
					{
						pendingChar = Character.toUpperCase(pendingChar);
					}
					text.setCharAt(cursor, pendingChar);
					updateDisplay();
				}
				else
				{
					commitPending();
					updateDisplay();
				}
			}
		}
		else
		{
			if (keyHandler.matchClearKey(key) || keyHandler.matchRightKey(key))
			{
				deleteBeforeCursor();
			}
			else if (gameAction == 2)
			{
				moveLeft();
			}
			else if (gameAction == 5)
			{
				moveRight();
			}
			else if (keyHandler.matchLeftKey(key))
			{
				return false;
			}
			else if (gameAction == 8)
			{
				return false;
			}
			else if (gameAction == 1 || gameAction == 6)
			{
				return false;
			}
			else
			{
				// Any other key with an ASCII code switches this field to raw mode, turns on the
				// native text input setting, has the settings page reload if one exists, and is
				// then handled as a typed character.
				if (key > 0 && key < 128)
				{
					rawKeyMode = true;
					BrowserConfig.setNativeTextInput(true);
					ClearDataPage settingsForm = ClearDataPage.instance;
					if (settingsForm != null)
					{
						settingsForm.reloadSettings();
					}
					return handleRawKey(key);
				}
				return true;
			}
		}

		return true;
	}

	public final boolean isPickerOpen()
	{
		return charPicker.open;
	}

	/**
	 * The '*' handler committed any pending letter before opening the picker, so the picked
	 * character goes at the cursor and the cursor moves past it.
	 */
	public final void insertPickedChar()
	{
		text.insert(cursor, charPicker.getSelectedChar());
		++cursor;
		updateDisplay();
	}

	/**
	 * Draws nothing; the field is drawn through paintField.
	 */
	protected final void paint(Graphics graphics)
	{
	}
}
