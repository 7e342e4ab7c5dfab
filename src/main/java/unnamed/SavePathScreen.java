/*
 * Shows a full-screen save dialog where the user edits a file name, picks a destination root from
 * a dropdown, and then opens the link, saves it, or follows a settings link. Key and pen input
 * move focusIndex over five controls. The controls are placed once in layoutRows, and the
 * rectangles it fills are used for both painting and pen hit tests. Saving a page (type 4) writes
 * the file directly through writeFile; other types go to startDownload and the download manager.
 * The static currentDir, lastFileDir and savedPageDir keep the chosen destination from one
 * instance of the screen to the next.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

/**
 * Handles its own key and pen input, and is the command listener for the file-name TextBox that
 * runAction opens.
 */
public final class SavePathScreen extends Panel implements InputHandler, CommandListener {
	/**
	 * Receives the return value of loadUrlOrNull in action 4, even when that value is null.
	 */
	public static String pickedPath = null;

	/**
	 * In MIDP, Command type 2 is BACK and type 4 is OK. commandAction compares against these
	 * shared instances to tell which one was pressed.
	 */
	private static Command backCommand = new Command(LanguageSettings
			.translate("qtj_game_back"), 2, 2);
	private static Command okCommand = new Command(LanguageSettings
			.translate("qtj_game_ok"), 4, 1);

	/**
	 * Only the "Referer" entry is read, in startDownload. A null table is allowed.
	 */
	public Hashtable headers;
	/**
	 * Holds the extension, including its dot, while the base name is being edited in the TextBox.
	 * commandAction appends it back and then empties the buffer.
	 */
	private StringBuffer nameBuffer;

	/**
	 * Shared by all instances and persisted under settings key 524316 by writeFile. The
	 * constructor turns it back into a dropdown label by matching it against the root paths.
	 */
	private static String lastFileDir = "";
	/**
	 * Used only for page saves (type 4). When non-empty, the constructor restores it as
	 * currentDir.
	 */
	private static String savedPageDir = "";

	private BrowserMenu appController;
	public String fileName;
	/**
	 * Selects the data source in writeFile: 4 serializes the current page, 5 uses cached bytes, 6
	 * yields no data, and any other value reads sourceUrl.
	 */
	public byte type;

	private String sourceUrl;
	/**
	 * Cast to int when it is copied into DownloadFile.totalBytes.
	 */
	public long size;
	/**
	 * Holds either a dropdown label, which is a key of rootPaths, or a raw directory URL. Every
	 * use first tries rootPaths.get(currentDir) and falls back to the string itself.
	 */
	private static String currentDir;
	/**
	 * Set when the settings link returned a URL. dismiss then switches back to the previous tab.
	 */
	public boolean settingsOpened;
	/**
	 * True while the root dropdown is open. In that state FIRE and the arrow keys act on
	 * selectedRoot instead of focusIndex.
	 */
	public boolean browsing = false;

	/**
	 * When false, the Open button gets no size in layoutRows, and key navigation skips focus 2.
	 */
	private boolean isKnownType = false;
	private boolean busy = false;
	/**
	 * Result of ByteUtil.getFileType. Type 17 makes the Open button show the install label.
	 */
	private int fileType = -1;
	/**
	 * Assigned inside the itemHeight initializer on the next line.
	 */
	private static int lineHeight;
	// One entry of the root dropdown: a text line plus 4 pixels spacing.
	private static int itemHeight = (lineHeight = UiTheme.getFont().getHeight()) + 4;

	/**
	 * Maps each label to its directory path. The "other" label maps to itself.
	 */
	private Hashtable rootPaths;
	/**
	 * Phone first, memory card next if present, "other" last. The trailing null slots mark the end
	 * of the list for key wrapping.
	 */
	private String[] rootNames = null;
	private int selectedRoot = 0;

	/**
	 * 0 file name field, 1 path field, 2 Open button, 3 Save button, 4 settings link.
	 */
	private int focusIndex;
	/**
	 * Focus captured on pen press and run as an action on release. -1 means the press hit no
	 * control.
	 */
	private int savedFocus;

	/**
	 * These rectangles are in content coordinates, before scrolling. layoutRows sets them.
	 */
	private Rect fileNameRect;
	private Rect pathRect;
	private Rect openButtonRect;
	private Rect saveButtonRect;
	private Rect linkRect;

	/**
	 * While non-null, it receives every input event and is painted over the form.
	 */
	public ScrollableListPanel alert;
	private boolean dragged;
	/**
	 * Pen y of the last scroll step. Drags are measured from this point.
	 */
	private int dragStartY;
	/**
	 * Rebuilt on every paint while browsing. It stays null until the dropdown has been painted
	 * once.
	 */
	private Rect dropdownRect;

	private String saveLabel;
	private int fileNameLabelY;
	private int pathLabelY;
	/**
	 * Top of the wrapped phone-limit text that follows the buttons.
	 */
	private int limitTextTop = 0;
	/**
	 * Scrolling moves in rows of rowHeight + 3 pixels. scrollRow stays within 0 to totalRows -
	 * visibleRows.
	 */
	private int visibleRows;
	private int totalRows;
	private int scrollRow;
	/**
	 * Each element is a char[] holding one wrapped line of limitText.
	 */
	private Vector wrappedLines;

	private byte[] pendingBytes = null;
	/**
	 * Passed to serializeTab when a page is saved.
	 */
	public int lastResult = -1;
	/**
	 * Index of the wrapped line that holds the link text. It positions linkRect and the underlined
	 * link.
	 */
	private int linkLine;
	private String linkText;
	private String limitText;
	private int rowHeight;

	/**
	 * Always returns true, so no event passes on to other handlers.
	 */
	public final boolean handleKey(InputEvent event) {
		if (this.alert != null) {
			this.alert.handleEvent(event);
		} else {
			switch (event.getType()) {
			// Type 257 carries a key code in event.x.
			case 257: {
				int keyCode = event.x;
				int gameAction = this.canvas.getGameAction(keyCode);
				// dismiss does not end handling. The same key is still tested against the select
				// key and the game actions below.
				if (this.canvas.matchClearKey(keyCode)) {
					this.dismiss();
				}

				if (this.canvas.matchSelectKey(keyCode)) {
					this.canvas.updateScreenStack();
					break;
				}

				// With the dropdown open, FIRE commits selectedRoot the same way chooseEntry does
				// and closes the list. Otherwise it runs the focused control.
				if (gameAction == Canvas.FIRE) {
					if (this.browsing) {
						if (this.rootNames[this.selectedRoot]
								.equalsIgnoreCase(LanguageSettings
										.translate("qtj_other"))) {
							DirectoryBrowser browser = new DirectoryBrowser(
									this.canvas);
							browser
									.startOpen(
											this,
											LanguageSettings
													.translate("otj_directory_browsing"));
						} else {
							currentDir = this.rootNames[this.selectedRoot];
						}

						this.browsing = false;
						this.repaint();
						break;
					}

					this.runAction(this.focusIndex);
					break;
				}

				if (gameAction == Canvas.DOWN || gameAction == Canvas.RIGHT) {
					if (this.browsing) {
						this.selectedRoot++;
						if (this.rootNames[this.selectedRoot] == null) {
							this.selectedRoot = 0;
						}
					} else if (this.focusIndex == 4) {
						// On the link, Down first scrolls to the bottom and then wraps focus to 0.
						// For example, with totalRows 14 and visibleRows 10, four presses scroll
						// to row 4 and the fifth returns to the file name.
						if (this.scrollRow < this.totalRows - this.visibleRows) {
							this.scrollRow++;
						} else {
							this.focusIndex = 0;
							this.scrollRow = 0;
						}
					} else {
						// The open button is skipped when the file type can't be opened
						if (!this.isKnownType && this.focusIndex == 1) {
							++this.focusIndex;
						}

						// Example: focus 1 with an unknown type goes to 2 and then 3, landing on
						// Save.
						++this.focusIndex;
					}

					this.canvas.repaintAll();
				} else if (gameAction == Canvas.UP || gameAction == Canvas.LEFT) {
					if (this.browsing) {
						--this.selectedRoot;
						if (this.selectedRoot < 0) {
							// Wrapping up from 0 starts at the last slot and steps back past the
							// null padding to the "other" entry.
							this.selectedRoot = this.rootNames.length - 1;

							while (this.rootNames[this.selectedRoot] == null) {
								--this.selectedRoot;
							}
						}
					} else if (this.scrollRow > 0) {
						// Up scrolls back to the top before focus moves.
						this.scrollRow--;
					} else {
						// Adding 4 modulo 5 steps back with wrap-around, so 0 becomes 4. With an
						// unknown type, 2 becomes 1, so Open is skipped.
						this.focusIndex = (this.focusIndex + 5 - 1) % 5;
						if (!this.isKnownType && this.focusIndex == 2) {
							this.focusIndex--;
						}
					}

					this.canvas.markDirty(this.bounds.left, this.bounds.top,
							this.bounds.width, this.bounds.height);
				}
				break;
			}
			case 260:
			case 261:
			case 262: {
				// Pen position in content coordinates, taking the scroll offset into account
				int contentY = event.y
						+ this.scrollRow
						* (BrowserConfig.getFontBySize(BrowserConfig.fontIndex)
								.getHeight() + 3);
				// Type 260 starts a gesture: hit-test the controls in order and remember which one
				// was touched.
				if (260 == event.getType()) {
					this.savedFocus = this.focusIndex;
					if (this.fileNameRect.contains(event.x, contentY)) {
						this.focusIndex = 0;
					} else if (this.pathRect.contains(event.x, contentY)) {
						// Tapping the path field toggles the dropdown.
						if (this.browsing) {
							this.browsing = false;
						} else {
							this.focusIndex = 1;
							this.browsing = true;
						}
					} else if (this.openButtonRect.contains(event.x, contentY)
							&& !this.browsing) {
						this.focusIndex = 2;
						this.browsing = false;
					} else if (this.saveButtonRect.contains(event.x, contentY)
							&& !this.browsing) {
						this.focusIndex = 3;
						this.browsing = false;
					} else if (!this.linkRect.contains(event.x, contentY)
							|| this.browsing
							&& this.linkRect.intersects(this.dropdownRect)) {
						// Either the press missed every control, or the link lies under the open
						// dropdown. runAction(-1) on release then matches no case.
						this.savedFocus = -1;
					} else {
						this.focusIndex = 4;
						this.browsing = false;
					}

					if (this.savedFocus != -1) {
						this.savedFocus = this.focusIndex;
					}

					// The scroll drag is measured from this screen y.
					this.dragStartY = event.y;
					if (this.browsing) {
						// The dropdown hit test uses the screen y, event.y, not contentY. The row
						// comes from the offset, e.g. itemHeight 20 and 45 px below the top gives
						// 45 / 20 = 2.
						if (this.dropdownRect != null
								&& event.y > this.dropdownRect.top
								&& event.y < this.dropdownRect.top
										+ this.dropdownRect.height
								&& event.x < this.dropdownRect.left
										+ this.dropdownRect.width) {
							BrowserMenu.countEvent("path");
							this.selectedRoot = (event.y - this.dropdownRect.top)
									/ itemHeight;
						}

						this.repaint();
					}

					this.canvas.markDirty(this.bounds.left,
							this.bounds.top, this.bounds.width,
							this.bounds.height);
				} else {
					if (261 == event.getType()) {
						int step = BrowserConfig.getFontBySize(BrowserConfig.fontIndex).getHeight() + 3;
						// A move counts as a drag only after one full row. Example: with font
						// height 16 the step is 19; a move from y 200 to y 150 is 50 pixels, which
						// scrolls down 50 / 19 = 2 rows.
						if (Math.abs(event.y - this.dragStartY) >= step) {
							this.dragged = true;
							if (this.totalRows > this.visibleRows) {
								int rows = (this.dragStartY - event.y) / step;
								this.scrollRow += rows;
								// Clamp so the last page of rows stays filled and scrollRow never
								// goes negative.
								if (this.scrollRow + this.visibleRows > this.totalRows) {
									this.scrollRow = this.totalRows
											- this.visibleRows;
								}

								if (this.scrollRow < 0) {
									this.scrollRow = 0;
								}

								this.dragStartY = event.y;
								this.canvas.markDirty(this.bounds.left,
										this.bounds.top, this.bounds.width,
										this.bounds.height);
							}
						}
					} else if (262 == event.getType()) {
						// Type 262 ends the gesture. Only a tap without a drag commits a dropdown
						// row and runs the action captured on press.
						if (!this.dragged) {
							if (this.browsing) {
								if (this.dropdownRect != null
										&& event.y > this.dropdownRect.top
										&& event.y < this.dropdownRect.top
												+ this.dropdownRect.height
										&& event.x < this.dropdownRect.left
												+ this.dropdownRect.width) {
									this.chooseEntry();
								}

								this.browsing = false;
								this.repaint();
							}

							this.runAction(this.savedFocus);
						}

						// Reset so the next gesture starts clean.
						this.savedFocus = -1;
						this.dragged = false;
					}
				}
				break;
			}
			}

			return true;
		}
		return true;
	}

	/**
	 * The "other" entry opens a DirectoryBrowser with this screen passed in. Any other entry
	 * stores its label, which save paths resolve through rootPaths.
	 */
	public final void chooseEntry() {
		if (this.rootNames[this.selectedRoot].equalsIgnoreCase(LanguageSettings
				.translate("qtj_other"))) {
			DirectoryBrowser browser = new DirectoryBrowser(this.canvas);
			browser.startOpen(this, LanguageSettings
					.translate("otj_directory_browsing"));
		} else {
			currentDir = this.rootNames[this.selectedRoot];
		}
	}

	/**
	 * Builds the dropdown from the four JSR-75 fileconn.dir system properties, skipping any that
	 * are null or blank. The first root whose path equals the default path replaces currentDir
	 * with its label.
	 */
	private void loadRoots() {
		String tonesDir;
		boolean matched = false;
		// Start from the platform default path. A matching root below turns it into a label.
		currentDir = ByteUtil.getDefaultPath();

		String dir;
		if ((dir = System.getProperty("fileconn.dir.music")) != null
				&& !dir.trim().equals("")) {
			this.rootPaths.put(LanguageSettings
					.translate("qtj_download_music"), new String(dir));
			if (currentDir.equals(dir)) {
				currentDir = LanguageSettings.translate("qtj_download_music");
				matched = true;
			}
		}

		if ((dir = System.getProperty("fileconn.dir.photos")) != null
				&& !dir.trim().equals("")) {
			this.rootPaths.put(LanguageSettings
					.translate("qtj_download_photos"), new String(dir));
			if (!matched && currentDir.equals(dir)) {
				currentDir = LanguageSettings
						.translate("qtj_download_photos");
				matched = true;
			}
		}

		if ((dir = System.getProperty("fileconn.dir.videos")) != null
				&& !dir.trim().equals("")) {
			this.rootPaths.put(LanguageSettings
					.translate("qtj_download_videos"), new String(dir));
			if (!matched && currentDir.equals(dir)) {
				currentDir = LanguageSettings
						.translate("qtj_download_videos");
				matched = true;
			}
		}

		if ((tonesDir = System.getProperty("fileconn.dir.tones")) != null
				&& !tonesDir.trim().equals("")) {
			this.rootPaths.put(LanguageSettings
					.translate("qtj_download_tones"), new String(tonesDir));
			if (!matched && currentDir.equals(tonesDir)) {
				currentDir = LanguageSettings
						.translate("qtj_download_tones");
			}
		}

		// Guarantees currentDir is non-null once this method returns.
		if (currentDir == null) {
			currentDir = "";
		}

		this.rootPaths.put(LanguageSettings
				.translate("qtj_other"), LanguageSettings
				.translate("qtj_other"));
		this.rootPaths
				.put(LanguageSettings.translate("qtj_phone_path"),
						"file:///C:/");
		// Phone first, memory card second, "other" last; spare slots stay null
		this.rootNames = new String[this.rootPaths.size() + 2];
		int count = 0;
		this.rootNames[count++] = LanguageSettings
				.translate("qtj_phone_path");
		// The memory card label is listed only if rootPaths already holds it as a key.
		if (this.rootPaths.containsKey(LanguageSettings
				.translate("qtj_memorycard_path"))) {
			this.rootNames[count++] = LanguageSettings
					.translate("qtj_memorycard_path");
		}

		Enumeration keys = this.rootPaths.keys();

		// The remaining roots follow Hashtable enumeration order, which the class does not
		// specify.
		while (keys.hasMoreElements()) {
			String key;
			if (!(key = (String) keys.nextElement())
					.equals(LanguageSettings.translate("qtj_other"))
					&& !key.equals(LanguageSettings
							.translate("qtj_phone_path"))
					&& !key.equals(LanguageSettings
							.translate("qtj_memorycard_path"))) {
				this.rootNames[count++] = key;
			}
		}

		this.rootNames[count] = LanguageSettings.translate("qtj_other");
	}

	/**
	 * Stacks the controls from top to bottom and records their positions. Example with font height
	 * 16, title height 20 and top 0: name label at 22, name field at 41, path label at 60, path
	 * field at 79, Open button at 113. For a known type the Save button is at 149 and the limit
	 * text starts at 179.
	 */
	private void layoutRows() {
		Font font = UiTheme.getFont();
		int labelY;
		labelY = super.bounds.top + 2 + Layout.titleHeight;
		this.fileNameLabelY = labelY;

		int y;
		y = labelY + (font.getHeight() + 3);
		this.fileNameRect.left = 3;
		this.fileNameRect.width = super.bounds.width - 9;
		this.fileNameRect.top = y;
		this.fileNameRect.height = font.getHeight() + 3;

		y += font.getHeight() + 3;
		this.pathLabelY = y;

		y += font.getHeight() + 3;
		this.pathRect.left = 3;
		this.pathRect.width = super.bounds.width - 9;
		this.pathRect.top = y;
		this.pathRect.height = font.getHeight() + 3;

		y += 3;
		
		y += font.getHeight() + 12;
		this.openButtonRect.left = super.bounds.width / 5;
		this.openButtonRect.top = y + 3;

		if (!this.isKnownType) {
			LanguageSettings.translate("qtj_save");
		} else {
			LanguageSettings.translate("qtj_save");
			this.openButtonRect.width = super.bounds.width / 5 * 3;
			this.openButtonRect.height = (int) (font.getHeight() * 1.5);
		}

		// When the Open button has zero height, only 3 px are added before Save, so Save moves up
		// into its place.
		y += this.openButtonRect.height == 0 ? 3
				: this.openButtonRect.height + 12;
		this.saveButtonRect.left = super.bounds.width / 5;
		this.saveButtonRect.top = y + 3;
		this.saveButtonRect.width = super.bounds.width / 5 * 3;
		this.saveButtonRect.height = (int) (font.getHeight() * 1.5);

		y += this.saveButtonRect.height + 6;
		y += 3;

		this.limitTextTop = y;

		StringBuffer text = new StringBuffer();
		// Found in the unwrapped text. It measures the pixel width of the text before the link.
		int linkIndex = this.limitText.indexOf(this.linkText);
		text.append(this.limitText);
		this.wrappedLines = ByteUtil.wrapText(text.toString(), font,
				super.bounds.width - 6, -1);

		this.linkLine = 0;

		// Finds the wrapped line holding the link text. indexOf > 0 means a match at column 0 is
		// not taken, and linkLine then stays 0.
		for (int line = 0; line < this.wrappedLines.size(); ++line) {
			if (String.valueOf((char[]) this.wrappedLines.elementAt(line))
					.indexOf(this.linkText) > 0) {

				this.linkLine = line;
				break;
			}
		}

		// Each text line is rowHeight + 3 pixels below the previous one, starting at limitTextTop.
		this.linkRect.top = this.limitTextTop
				+ this.linkLine * (this.rowHeight + 3);
		// The x offset is the width of everything before the link in the full text, plus the 3 px
		// margin.
		this.linkRect.left = UiTheme.getFont().stringWidth(
				this.limitText.substring(0, linkIndex)) + 3;
		this.linkRect.width = UiTheme.getFont().stringWidth(this.linkText);
		this.linkRect.height = this.rowHeight;
		// This adds the rows taken by the controls, estimated from limitTextTop, to the text lines. It
		// sets the scroll range.
		this.totalRows = this.limitTextTop / font.getHeight()
				+ this.wrappedLines.size();
	}

	/**
	 * Draws a filled, double-bevelled button with a centred label. It restores the caller's color
	 * and font before returning.
	 */
	private static void drawButton(boolean focused, Rect rect, String text, int skinColor, Graphics g) {
		int color = g.getColor();
		g.setColor(ByteUtil.resolveColor(97471, BrowserConfig.brightnessLevel));
		g.fillRect(rect.left + 1, rect.top + 1, rect.width - 2,
				rect.height - 2);
		Layout.drawBevel(rect.left + 2, rect.top + 2, rect.width - 5,
				rect.height - 5, UiTheme.palette[58], g);
		Layout.drawBevel(rect.left + 1, rect.top + 1, rect.width - 3,
				rect.height - 3, UiTheme.palette[57], g);
		if (focused) {
			Layout.drawFocusRect(rect.left, rect.top, rect.width, rect.height,
					g);
		}

		Font font = g.getFont();
		g.setColor(16777215);
		// Try smaller fonts before truncating the label
		if (font.stringWidth(text) > rect.width) {
			if (BrowserConfig.getFontByIndex(1).stringWidth(text) <= rect.width) {
				g.setFont(BrowserConfig.getFontByIndex(1));
			} else if (BrowserConfig.getFontByIndex(0).stringWidth(text) <= rect.width) {
				g.setFont(BrowserConfig.getFontByIndex(0));
			} else {
				text = ByteUtil.truncateText(text, rect.width, font,
						BrowserConfig.getCurrentCharWidth());
			}
		}

		// Anchor 17 is TOP | HCENTER. The label is centred horizontally, and vertically by half of
		// the spare height.
		g.drawString(text, rect.left + rect.width / 2, rect.top
				+ (rect.height - g.getFont().getHeight()) / 2, 17);
		g.setFont(font);
		g.setColor(color);
	}

	/**
	 * Order matters here. loadRoots sets a default directory, stored settings override it, then
	 * the saved directory for this type wins. initFileName must run before layoutRows, because
	 * isKnownType changes both the layout and the starting focus.
	 */
	public SavePathScreen(byte type, ActionListener listener, String name, String url,
			BrowserMenu menu) {
		this.fileType = -1;
		this.focusIndex = 0;
		this.saveLabel = "";
		this.fileName = null;
		this.isKnownType = false;
		this.busy = false;
		this.browsing = false;
		this.fileNameRect = new Rect();
		this.pathRect = new Rect();
		this.openButtonRect = new Rect();
		this.saveButtonRect = new Rect();
		new Rect();
		this.linkRect = new Rect();
		this.dragged = false;
		this.fileNameLabelY = 0;
		this.pathLabelY = 0;
		this.scrollRow = 0;
		this.linkLine = 0;
		this.linkText = LanguageSettings.translate("qtj_here");
		this.limitText = LanguageSettings.translate("qtj_phone_limit");
		this.rowHeight = BrowserConfig.getFontBySize(BrowserConfig
				.fontIndex).getHeight();
		this.nameBuffer = new StringBuffer();
		this.settingsOpened = false;
		this.rootPaths = new Hashtable();
		this.type = type;
		this.appController = menu;
		this.sourceUrl = url;
		this.loadRoots();

		char[] storedDir;
		// A directory stored under key 524316 overrides the default from loadRoots.
		if ((storedDir = SettingsStore.getInstance().readChars(524316)) != null
				&& storedDir.length > 0) {
			try {
				currentDir = new String(storedDir);
			} catch (Exception e) {
			}
		}

		if (currentDir == null) {
			currentDir = ByteUtil.getDefaultPath();
		}

		if (currentDir == null) {
			currentDir = "";
		}

		// Pages restore savedPageDir. Otherwise a remembered path is mapped back to its label, and
		// the last matching key found wins.
		if (type == 4 && !savedPageDir.equals("")) {
			currentDir = savedPageDir;
		} else if (!lastFileDir.equals("")) {
			Enumeration keys;
			for (keys = this.rootPaths.keys(); keys.hasMoreElements();) {
				String key;
				if (((String) this.rootPaths.get(key = (String) keys
						.nextElement())).equalsIgnoreCase(lastFileDir)) {
					currentDir = key;
				}
			}
		}

		// The URL's file name is the fallback when no name is given.
		this.initFileName(name, ByteUtil.getFileName(UrlUtil.normalize(url,
				true)));
		this.saveLabel = LanguageSettings.translate("qtj_save");
		if (type == 2) {
			this.saveLabel = this.saveLabel + " "
					+ LanguageSettings.translate("qtj_ibg_file");
		} else if (type == 3) {
			this.saveLabel = this.saveLabel + " "
					+ LanguageSettings.translate("qtj_ibg_full_image");
		} else if (type == 4) {
			this.saveLabel = " "
					+ LanguageSettings.translate("qtj_save_page");
		}

		// The panel covers the whole canvas height, so the top computed below is 0.
		super.bounds = new Rect(this.canvas.getBounds());
		super.bounds.height = this.canvas.getHeight();
		// Example: height 320, bar 30 and title 20 give 270 / 19 = 14 visible rows at font height
		// 16.
		this.visibleRows = (super.bounds.height - Layout.barHeight- Layout.titleHeight)
				/ (BrowserConfig.getFontBySize(
						BrowserConfig.fontIndex).getHeight() + 3);
		// Focus starts on Open when the type can be opened, otherwise on Save.
		if (this.isKnownType) {
			this.focusIndex = 2;
		} else {
			this.focusIndex = 3;
		}

		super.bounds.left = 0;
		super.bounds.top = this.canvas.getHeight()
				- super.bounds.height;
		this.layoutRows();
	}

	public final void dismiss() {
		this.browsing = false;
		this.busy = false; // closes the popup
		// Returns to the previous tab only after the settings link opened a URL, and not when Save
		// holds focus.
		if (this.settingsOpened && this.focusIndex != 3) {
			this.appController.pageStack.selectPreviousTab();
		}

		this.canvas.markDirty(super.bounds.left, super.bounds.top,
				super.bounds.width, super.bounds.height);
	}

	protected final void onHide() {
	}

	/**
	 * Draws the form scrolled by scrollRow and clipped between the title and the soft key bar. It
	 * then draws the scrollbar, any alert and the soft keys, with the dropdown drawn last so it
	 * covers the form.
	 */
	protected final void paintContent(Graphics g) {
		g.setColor(Router.getTheme().getPrimaryColor());
		g.fillRect(super.bounds.left, super.bounds.top,
				super.bounds.width, super.bounds.height);
		Font font = UiTheme.getFont();
		g.setFont(UiTheme.getFont());
		Layout.drawTitleBar(this.saveLabel, super.bounds.left,
				super.bounds.top, super.bounds.width, Layout.titleHeight, g);
		// One scroll row moves the content by rowHeight + 3 pixels.
		int scrollOffset = this.scrollRow * (this.rowHeight + 3);
		Rect savedClip = ByteUtil.getClipRect(g);
		g.clipRect(super.bounds.left, super.bounds.top
				+ Layout.titleHeight, super.bounds.width,
				super.bounds.height - Layout.titleHeight
						- Layout.barHeight);
		g.translate(0, -scrollOffset);
		// The visible range in content coordinates. Items wholly outside it are not drawn.
		int visibleTop = scrollOffset + super.bounds.top;
		int visibleBottom = scrollOffset + super.bounds.top + super.bounds.height
				- Layout.barHeight;

		if (this.fileNameLabelY + this.rowHeight > visibleTop
				&& this.fileNameLabelY < visibleBottom) {
			g.setColor(UiTheme.palette[1]);
			g.drawString(LanguageSettings
					.translate("qtj_download_filename"), 3,
					this.fileNameLabelY, 20);
		}

		if (this.fileNameRect.top + this.fileNameRect.height > visibleTop
				&& this.fileNameRect.top < visibleBottom) {
			Layout.drawLabel(this.fileName, null, font,
							3, this.fileNameRect.top, this.fileNameRect.width,
							this.fileNameRect.height, 0, false, true, true,
							false, g);
			if (this.focusIndex == 0) {
				Layout.drawFocusRect(3, this.fileNameRect.top,
						this.fileNameRect.width, this.fileNameRect.height,
						g);
			}
		}

		if (this.pathLabelY + this.rowHeight > visibleTop && this.pathLabelY < visibleBottom) {
			g.setColor(UiTheme.palette[1]);
			g.drawString(LanguageSettings.translate("qtj_download_path"),
					3, this.pathLabelY, 20);
		}

		if (this.pathRect.top + this.pathRect.height > visibleTop
				&& this.pathRect.top < visibleBottom) {
			String shownPath = currentDir;
			if (currentDir.startsWith("file://")) {
				shownPath = currentDir.substring(7);
			}

			Layout.drawLabel(shownPath, null, font,
							3, this.pathRect.top, this.pathRect.width,
							this.pathRect.height, 0, false, true, true, false,
							g);
			if (this.focusIndex == 1) {
				Layout.drawFocusRect(3, this.pathRect.top,
						this.pathRect.width, this.fileNameRect.height, g);
			}
		}

		// Dropdown arrow at the right end of the path field
		int arrowX = this.pathRect.left + this.pathRect.width - 18;
		int arrowY = this.pathRect.top + 9;
		g.fillTriangle(arrowX, arrowY, arrowX + 8, arrowY, arrowX + 4, arrowY + 4);
		// Open is drawn only for non-page types with a known type. The Save button is drawn under
		// the same visibility test.
		if (this.openButtonRect.top + this.openButtonRect.height > visibleTop
				&& this.openButtonRect.top < visibleBottom) {
			String label;
			if (this.type != 4) {
				if (this.isKnownType) {
					String openLabel = LanguageSettings.translate(this.fileType == 17
							? "qtj_mi_install" : "qtj_mi_open");
					drawButton(this.focusIndex == 2,
							this.openButtonRect, openLabel,
							97471, g);
				}

				label = LanguageSettings.translate("qtj_save");
			} else {
				label = LanguageSettings.translate("qtj_save");
			}

			drawButton(this.focusIndex == 3, this.saveButtonRect,
					label, 97471, g);
		}

		// The focused link gets a filled highlight behind its text.
		if (this.focusIndex == 4) {
			Router.getTheme().setEnabled(true);
			g.setColor(Router.getTheme().pickIconColor(true, false,
					true, true));
			g.fillRect(this.linkRect.left, this.linkRect.top + 1,
					this.linkRect.width, this.linkRect.height - 3);
		}

		g.setColor(UiTheme.palette[1]);

		for (int line = 0; line < this.wrappedLines.size(); ++line) {
			char[] chars = (char[]) this.wrappedLines.elementAt(line);
			int lineY;
			if ((lineY = this.limitTextTop + line
					* (this.rowHeight + 3))
					+ this.rowHeight > visibleTop && lineY < visibleBottom) {
				g.drawChars(chars, 0, chars.length, 3, lineY, 20);
			}
		}

		g.setColor(UiTheme.palette[87]);
		g.drawString(this.linkText, this.linkRect.left,
				this.limitTextTop + this.linkLine * (this.rowHeight + 3), 20);
		g.drawLine(this.linkRect.left, this.linkRect.top
				+ this.linkRect.height - 3,
				this.linkRect.left + this.linkRect.width - 1,
				this.linkRect.top + this.linkRect.height - 3);
		g.setColor(UiTheme.palette[1]);
		// The left soft key reads "choose" only while the dropdown is open. The right soft key
		// reads "cancel" while it is open, "back" otherwise.
		String leftKey = this.browsing ? LanguageSettings
				.translate("qtj_mi_choose") : "";
		String rightKey = this.browsing ? LanguageSettings
				.translate("qtj_game_cancel") : LanguageSettings
				.translate("qtj_game_back");
		// Undo the scroll translation and restore the clip, so the scrollbar and soft keys stay
		// fixed.
		g.translate(0, scrollOffset);
		ByteUtil.restoreClip(savedClip, g);
		Layout.drawScrollbar(scrollOffset, this.totalRows * (this.rowHeight + 3),
				super.bounds.width,
				super.bounds.top + Layout.titleHeight, super.bounds.height
						- Layout.titleHeight - Layout.barHeight, g);
		// While an alert is shown, the soft keys follow its result code. Only the overwrite and
		// permission dialogs get a cancel key.
		if (this.alert != null) {
			this.alert.resetBackground(false);
			this.alert.paint(this.canvas.getBounds().height
					- Layout.barHeight, g);
			if (this.alert.getResultCode() == BrowserMenu.permissionErrorDialogId) {
				leftKey = LanguageSettings.translate("qtj_download_details");
			} else {
				leftKey = LanguageSettings.translate("qtj_game_ok");
			}

			if (this.alert.getResultCode() == BrowserMenu.overwriteDialogId
					|| this.alert.getResultCode() == BrowserMenu.permissionErrorDialogId) {
				rightKey = LanguageSettings.translate("qtj_game_cancel");
			} else {
				rightKey = "";
			}
		}

		Layout.drawSoftKeys(super.bounds, leftKey, rightKey, g);
		if (this.browsing) {
			g.setColor(UiTheme.palette[0]);
			// Stored for the pen hit tests. Its height counts one itemHeight row per rootPaths
			// entry.
			this.dropdownRect = new Rect(this.pathRect.left,
					this.pathRect.top + this.pathRect.height + 2,
					this.pathRect.width,
					this.rootPaths.size() * (lineHeight + 4));
			g.fillRect(this.dropdownRect.left, this.dropdownRect.top,
					this.dropdownRect.width, this.dropdownRect.height);
			int listY = this.dropdownRect.top;
			g.setColor(UiTheme.palette[1]);
			if (this.rootPaths.size() > 0) {
				Rect anchor = this.pathRect;
				Layout.drawList(this.rootNames, UiTheme.getFont(),
						this.selectedRoot, anchor.left, listY, anchor.width, g);
			}
		}

	}

	public final void setBusy(boolean busy) {
		this.busy = busy;
	}

	public final boolean isBusy() {
		return this.busy;
	}

	/**
	 * Example for a page: name "News" and urlName "index.html" give "News_index.html". For other
	 * types the extension is the text after the last dot, e.g. "song.MP3" gives "MP3", or the
	 * whole name when there is no dot. It is compared without case against each known-type list
	 * until one matches.
	 */
	private void initFileName(String name, String urlName) {
		String extension;
		if (this.type == 4) {
			if (urlName != null && urlName.length() > 0) {
				extension = name + "_" + urlName;
			} else {
				extension = name;
			}

			this.fileName = extension;
		} else {
			if (name != null && name.length() > 0) {
				this.fileName = name;
			} else {
				this.fileName = urlName;
			}

			this.isKnownType = false;
			ByteUtil.getKnownTypes();
			this.fileType = ByteUtil.getFileType(this.fileName);
			extension = this.fileName.substring(this.fileName.lastIndexOf('.') + 1);

			for (int i = 0; i < ByteUtil
					.getKnownTypes().length
					&& !this.isKnownType; ++i) {
				DataBuffer types = ByteUtil.getKnownTypes()[i];
				for (int j = 0; j < types.size(); ++j) {
					if (extension.equalsIgnoreCase((String) types.getObject(j))) {
						this.isKnownType = true;
						break;
					}
				}
			}

			// Listed file types count as known whatever their extension.
			if (this.fileType == 17 || this.fileType == 19
					|| this.fileType == 9 || this.fileType == 12
					|| this.fileType == 13) {
				this.isKnownType = true;
			} else if (this.fileType == 1 || this.fileType == 2
					|| this.fileType == 3 || this.fileType == 5) {
				this.isKnownType = true;
			}
		}

	}

	/**
	 * Passes the resolved root path when currentDir is a label, otherwise the raw directory.
	 */
	public final void makeUniqueName(long expectedSize) {
		if (this.rootPaths.get(currentDir) != null) {
			this.fileName = FileManager.makeUniqueName(this.fileName, (String) this.rootPaths
							.get(currentDir), expectedSize);
		} else {
			this.fileName = FileManager.makeUniqueName(this.fileName, currentDir, expectedSize);
		}

	}

	/**
	 * Writes the data for this type to the chosen directory and returns 0 on success. It returns 4
	 * or 6 after an I/O or security failure, and -1 when there is no data. The chosen directory is
	 * remembered whatever the outcome.
	 */
	private int writeFile() {
		byte[] data;
		if (this.type == 5) {
			data = BrowserConfig.getCachedBytes();
		} else if (6 == this.type) {
			data = null;
		} else if (4 == this.type) {
			byte[] page = this.appController.serializeTab(this.lastResult);
			// Saved page layout: 4-byte marker, 4-byte big-endian length, page bytes
			byte[] marker;
			(marker = new byte[4])[0] = 1;
			marker[1] = 47;
			marker[2] = 10;
			marker[3] = -4;
			int length;
			// Example: a page of 300 bytes gives length bytes 0, 0, 1, 44 and a 308-byte array.
			data = new byte[(length = page.length) + 8];
			byte[] lengthBytes;
			(lengthBytes = new byte[4])[0] = (byte) (length >> 24);
			lengthBytes[1] = (byte) (length >> 16 & 255);
			lengthBytes[2] = (byte) (length >> 8 & 255);
			lengthBytes[3] = (byte) length;
			System.arraycopy(marker, 0, data, 0, 4);
			System.arraycopy(lengthBytes, 0, data, 4, 4);
			System.arraycopy(page, 0, data, 8, page.length);
		} else {
			data = Router.readResource(this.sourceUrl);
		}

		int result = -1;
		// With no data, no file is written and -1 is returned, but the directory is still stored
		// below.
		if (data != null && data.length > 0) {
			FileConnection connection = null;
			DataOutputStream stream = null;
			try {
				String path;
				// The page extension is added before makeUniqueName, so uniqueness is checked on
				// the final name.
				if (this.type == 4) {
					this.fileName = this.fileName + ".rob";
				}

				this.makeUniqueName(-1L);
				if (this.rootPaths.get(currentDir) != null) {
					path = (String) this.rootPaths.get(currentDir) + this.fileName;
				} else {
					path = currentDir + this.fileName;
				}

				// Mode 3 is Connector.READ_WRITE.
				connection = (FileConnection) Connector.open(path, 3);
				// Each negative value records the step reached. An exception other than
				// IOException or SecurityException leaves that value as the result.
				result = -5;
				// Any existing file is deleted first, so create() starts a fresh file.
				if (connection.exists()) {
					connection.delete();
				}

				result = -6;
				connection.create();
				result = -7;
				stream = connection.openDataOutputStream();
				result = -8;
				stream.write(data);
				result = -9;
				stream.flush();
				stream.close();
				connection.close();
				result = 0;
			} catch (IOException e) {
				BrowserMenu.fileStatus = 4;
				result = 4;
			} catch (SecurityException e) {
				// A security failure on the phone drive is reported as code 4. Elsewhere it is
				// code 6, which showError shows as the permission dialog.
				if (currentDir.startsWith("file:///C:/")) {
					BrowserMenu.fileStatus = 4;
					result = 4;
				} else {
					BrowserMenu.fileStatus = 6;
					result = 6;
				}
			} catch (Exception e) {
			} finally {
				// A failed step leaves the stream and connection open; they are closed here.
				try {
					if (stream != null) {
						stream.close();
					}
				} catch (IOException e) {
				}
				try {
					if (connection != null) {
						connection.close();
					}
				} catch (IOException e) {
				}
			}
		}

		// Pages persist their directory under 524310, other saves under 524316.
		if (this.type == 4) {
			savedPageDir = currentDir;
			SettingsStore.getInstance().putChars(524310,
					savedPageDir.toCharArray());
		} else {
			lastFileDir = currentDir;
			SettingsStore.getInstance().putChars(524316,
					lastFileDir.toCharArray());
		}

		return result;
	}

	/**
	 * Example: editing "photo.jpg" leaves nameBuffer ".jpg". OK with text "trip" gives "trip.jpg";
	 * Back restores "photo" + ".jpg".
	 */
	public final void commandAction(Command command, Displayable displayable) {
		String text;
		if (command.equals(okCommand)) {
			text = ((TextBox) displayable).getString();
			this.fileName = this.nameBuffer.insert(0, text).toString();
		} else if (command.equals(backCommand)) {
			this.fileName = this.nameBuffer.insert(0, this.fileName)
					.toString();
		}

		this.nameBuffer.delete(0, this.nameBuffer.length());
		this.canvas.updateScreenStack();
	}

	/**
	 * Runs the control for a focus index. Afterwards every non-page action remembers the resolved
	 * directory in lastFileDir.
	 */
	private void runAction(int action) {
		switch (action) {
		case 0:
			// Only the base name is edited; the extension is kept aside in nameBuffer
			while (this.fileName.endsWith(".") == false
					&& this.fileName.trim().equals("") == false) {
				this.nameBuffer
						.insert(0, this.fileName
								.substring(this.fileName.length() - 1));
				this.fileName = this.fileName.substring(0, this.fileName.length() - 1);
			}

			// Example: "photo.jpg" leaves the loop as "photo." with ".jpg" pending once the dot is
			// moved. A name without a dot, like "readme", is consumed whole, so it is restored and
			// the buffer cleared.
			if (this.fileName.trim().equals("") == false) {
				this.fileName = this.fileName.substring(0, this.fileName.length() - 1);
				this.nameBuffer.insert(0, ".");
			} else {
				this.fileName = this.nameBuffer.toString();
				this.nameBuffer.delete(0, this.nameBuffer.length());
			}

			String title = LanguageSettings
					.translate("qtj_download_filename");
			String text = this.fileName;
			int maxSize = 100;
			if (text != null) {
				// Leaves 100 characters of room beyond the current name.
				maxSize = 100 + text.length();
			}

			// Constraint 0 is TextField.ANY. The screen gets the result back through
			// commandAction.
			Displayable box = new TextBox(title, text, maxSize, 0);
			box.addCommand(okCommand);
			box.addCommand(backCommand);
			box.setCommandListener(this);
			this.canvas.showScreen(box, true);
			break;
		case 1:
			this.browsing = true;
			this.repaint();
			break;
		case 2:
			BrowserMenu.countEvent("openclick");
			this.appController.showPressLinkAlert(this.sourceUrl);
			this.dismiss();
			break;
		case 3:
			boolean valid;
			// An empty name, or one that is only a dot-prefixed part, gets the "invalid" message.
			// Other rejected names get the general filename error.
			if (!(valid = FileManager.isValidName(this.fileName))) {
				String[] parts = FileManager.splitExtension(this.fileName);
				boolean dotName = false;
				if (parts[0].startsWith(".")
						&& parts[0].equalsIgnoreCase(this.fileName)) {
					dotName = true;
				}

				if (this.fileName == null
						|| this.fileName.trim().equals("")
						|| dotName) {
					this.alert = new ScrollableListPanel(this.canvas,
							LanguageSettings
									.translate("otj_download_filename_invaild"),
							1, BrowserMenu.errorDialogId, true);
				} else {
					this.alert = new ScrollableListPanel(this.canvas,
							LanguageSettings
									.translate("otj_download_filename_error"),
							1, BrowserMenu.errorDialogId, true);
				}

				BrowserMenu.countEvent("filename_error");
			}

			if (valid) {
				BrowserMenu.countEvent("saveclick");
				// Pages are written directly. Other types first ask before overwriting a URL that
				// already has a download task, otherwise the download starts.
				if (this.type == 4) {
					if (this.writeFile() == 0) {
						this.busy = false;
						BrowserMenu.countEvent("download_success");
						this.canvas.repaintAll();
						this.appController.pageStack
								.showMessage(
										LanguageSettings
												.translate("qtj_save_page_success"),
										false);
					} else {
						// writeFile's catch blocks set BrowserMenu.fileStatus.
						this.showError(BrowserMenu.fileStatus);
					}
				} else if (DownloadManagerScreen
						.hasTask(this.sourceUrl)) {
					this.alert = new ScrollableListPanel(this.canvas,
							LanguageSettings
									.translate("otj_download_override_info"),
							1, BrowserMenu.overwriteDialogId, true);
				} else {
					this.startDownload();
				}
			}
			break;
		case 4:
			if ((pickedPath = this.appController.loadUrlOrNull(
							LanguageSettings
									.translate("qtj_general_setting_url"),
							false)) != null) {
				this.settingsOpened = true;
			}

			this.busy = false;
			this.canvas.repaint();
		}

		// Pages are left out here because writeFile keeps their directory in savedPageDir.
		if (this.type != 4) {
			String rootPath;
			if ((rootPath = (String) this.rootPaths.get(currentDir)) != null) {
				lastFileDir = rootPath;
			} else {
				lastFileDir = currentDir;
			}
		}

	}

	/**
	 * Builds a file URL from the chosen name and directory. Only a change updates currentDir,
	 * persists it under the same key as lastFileDir, and lays the form out again.
	 */
	public final void handleSelection(String name, String dir) {
		String fileUrl = FileManager.toFileUrl(name, dir);
		if (!fileUrl.equalsIgnoreCase(currentDir)) {
			currentDir = fileUrl;
			SettingsStore.getInstance().putChars(524316,
					currentDir.toCharArray());
			this.layoutRows();
		}
	}

	/**
	 * Passes the URL, resolved directory, name, size and referer to a DownloadFile and opens it.
	 * The screen closes only when open() left no known error code.
	 */
	public final boolean startDownload() {
		if (this.type == 4 && this.fileName != null
				&& !this.fileName.equals("")
				&& !this.fileName.toLowerCase().endsWith(".txt")) {
			this.fileName = this.fileName + ".txt";
		}

		DownloadFile download;
		(download = new DownloadFile()).url = this.sourceUrl;
		download.rootUrl = (String) this.rootPaths.get(currentDir);
		if (download.rootUrl == null) {
			download.rootUrl = currentDir;
		}

		download.fileName = this.fileName;
		download.totalBytes = (int) this.size;
		if (this.headers != null) {
			download.referer = (String) this.headers.get("Referer");
		}

		download.open(this);
		download.fileName = this.fileName;
		// open() may set BrowserMenu.fileStatus. A known error code shows an alert and keeps the
		// screen open.
		if (this.showError(BrowserMenu.fileStatus)) {
			return false;
		} else {
			this.appController.openDownloadManager(6, download);
			this.dismiss();
			return true;
		}
	}

	/**
	 * Codes 3, 4, 5 and 6 each raise an alert and return true. Any other code, including 0,
	 * returns false and raises nothing.
	 */
	private boolean showError(int code) {
		String message;
		if (code == 5) {
			this.alert = new ScrollableListPanel(this.canvas,
					LanguageSettings
							.translate("otj_download_no_support_file"), 1,
					BrowserMenu.errorDialogId, true);
			return true;
		} else if (code == 3) {
			// Code 3 shows the no-space text for pages and the can-not-save text for other types.
			if (this.type == 4) {
				message = LanguageSettings
						.translate("otj_save_page_no_space");
			} else {
				message = LanguageSettings
						.translate("otj_download_manager_download_can_not_save");
			}

			this.alert = new ScrollableListPanel(this.canvas, message, 1,
					BrowserMenu.errorDialogId, true);
			BrowserMenu.countEvent("filepath_error");
			return true;
		} else if (code == 6) {
			this.alert = new ScrollableListPanel(
					this.canvas,
					LanguageSettings
							.translate("otj_download_manager_download_error_securityexception"),
					1, BrowserMenu.permissionErrorDialogId, true);
			BrowserMenu.countEvent("permission_error");
			return true;
		} else if (code == 4) {
			this.alert = new ScrollableListPanel(this.canvas,
					LanguageSettings
							.translate("otj_download_manager_download_error"),
					1, BrowserMenu.errorDialogId, true);
			BrowserMenu.countEvent("filepath_error");
			return true;
		} else {
			return false;
		}
	}
}
