/*
 * Runs a tabbed browser screen: a strip of at most three tab titles sits above the current page,
 * with soft keys below, and save, window-list, image and media overlays are stacked on top. Menu
 * items, soft keys and mapped keys all end in onKeyCommand, which switches on an integer command
 * code and calls the controller, builds submenus, switches tabs or opens and closes overlays.
 * update() picks the soft-key pair from whichever state wins first: text selection, then the save
 * popup, image view, media player, window list, alert, menus and finally the page's own state.
 * Display style lives in mode and is switched by setMode: 1 is fullscreen, 2 is normal and 3 gives
 * focus to the tab bar, which also sets the inherited flag changed. scrollOffset, the first
 * visible tab, is kept in step by the tab-selection methods, by closing tabs and by pointer drags
 * on the tab strip.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A tab container whose items are BrowserScreen pages; the inherited current index and
 * getCurrent() identify the tab whose page is painted and receives input.
 */
public final class BrowserTabCanvas extends SelectableList implements ActionListener {

	/**
	 * Height of the tab strip: the font height plus 6 pixels, so a 14-pixel font gives a 20-pixel
	 * strip. layout() recomputes it.
	 */
	private int tabBarHeight = UiTheme.getFont().getHeight() + 6;

	/**
	 * Static and shared by every instance; only showContextMenu writes it, when it places the tab
	 * menu under the current tab. drawTabBar uses its own local of the same name.
	 */
	private static int tabWidth;

	/**
	 * Index of the leftmost tab shown in the strip. The selection, close and drag code keep it
	 * between 0 and getCount() - 3 so that the current tab stays among the three visible slots.
	 */
	private int scrollOffset = 0;

	/**
	 * Receives the actions this class cannot do itself (dialogs, URL loading, settings, bookmarks,
	 * brightness); its state field records where the main menu was opened from.
	 */
	public BrowserMenu controller;

	/**
	 * Loaded lazily by the first drawTabBar call and then kept for later paints.
	 */
	private Image tabIcon;

	/**
	 * Time, in milliseconds, of the last soft-key strip repaint requested by tick(); used to
	 * throttle those repaints to one per 100 ms.
	 */
	private long lastRepaintTime;

	/**
	 * The tab strip in panel coordinates, always (0, 0, bounds.width, tabBarHeight) after
	 * layout(). Pointer events inside it are handled as tab presses, drags and releases.
	 */
	private final Rect tabArea = new Rect();

	/**
	 * Set when a press lands inside tabArea and cleared on the release. While it is set, drags
	 * scroll the strip instead of reaching the page.
	 */
	private boolean draggingTabs = false;

	/**
	 * X of the last press, or of the point where a drag last moved the strip; reset to -1 when a
	 * tab-strip drag is released.
	 */
	private int dragStartX = -1;

	/**
	 * Window-list overlay created by command 68. It is active, for painting, keys and soft keys,
	 * while its redrawPending flag is set.
	 */
	public BrowserWindowList windowList = null;

	/**
	 * Set when the right soft key starts ImageViewTask in fullscreen, and cleared through
	 * clearPendingLoad. While set, renderFooter draws the normal footer even in fullscreen.
	 */
	private boolean pendingLoad = false;

	/**
	 * Active save dialog. While it is non-null and busy it gets keys first, is painted over the
	 * page and decides the soft keys.
	 */
	private SavePathScreen popup = null;

	/**
	 * Viewer for an opened downloaded picture or for an open error message; it is active while
	 * pendingRedraw is set.
	 */
	private ImageScreen imageView = null;

	/**
	 * Player for opened audio or video downloads; it is active, and swallows all input, while its
	 * finished flag is set.
	 */
	private MusicCanvas mediaPlayer = null;
	
	/**
	 * 0 means no selection; 1 is free-copy waiting to start (command 125); 2 is text selection in
	 * progress (startTextSelection). A non-zero value takes over arrow keys and the soft keys.
	 */
	private byte selectMode = 0;
	
	/**
	 * File name of the download last opened by command 192.
	 */
	public static String openedPath = null;

	/**
	 * File URL built from that download's name and root by FileManager.toFileUrl; the image loader
	 * and MusicCanvas are given this value.
	 */
	private static String openedFileName = null;

	/**
	 * Save popup kept after it stops being busy or is parked by command 196, so that command 53
	 * can show it again.
	 */
	private SavePathScreen lastPopup = null;

	public BrowserTabCanvas(GameCanvas canvas)
	{
		super(canvas);
		clearBackground = true;
		// Sizes the panel from the current mode straight away, so bounds and tabArea are valid
		// before the first paint or pointer event.
		layout();
	}

	public final void layout()
	{
		// Re-read here so that a font change since construction resizes the strip.
		tabBarHeight = UiTheme.getFont().getHeight() + 6;
		// Layout depends on the current style (mode): fullscreen keeps only the 8-pixel handle, and
		// other styles also reserve the tab bar and soft-key height.
		if (mode == 1)
		{
			// Example: on a 240x320 canvas this gives bounds (0, 8, 240, 312), below the 8-pixel
			// handle drawn by drawFullscreenHandle.
			bounds = new Rect(0, 8, canvas.getBounds().width, canvas.getBounds().height - 8);
		}
		else
		{
			// Example: with a 20-pixel strip and a 30-pixel soft-key bar on a 240x320 canvas, the
			// page gets (0, 20, 240, 270).
			bounds = new Rect(0, tabBarHeight, canvas.getBounds().width, canvas.getBounds().height - tabBarHeight
					- Layout.barHeight);
		}
		// The strip spans the panel width and is pinned at the origin in every style; in
		// fullscreen it is still hit-tested even though it is not drawn.
		tabArea.setBounds(0, 0, bounds.width, tabBarHeight);
		// Lets the superclass lay out its items again for the new bounds.
		layoutItems();
	}

	protected final void renderContent(Graphics graphics)
	{
		// Nothing is painted while no tab exists.
		BrowserScreen tabPage = getCurrent();
		if (tabPage != null)
		{
			if (mode != 1)
			{
				// The page paints in its own coordinates, so the graphics origin is moved below
				// the strip and restored afterwards; the strip is then drawn at y = 0.
				graphics.translate(0, tabBarHeight);
				tabPage.paintContent(graphics);
				graphics.translate(0, -tabBarHeight);
				// The strip is redrawn only when the clip rectangle reaches into it, so repaints
				// confined to the page area skip it.
				Rect rect = ByteUtil.getClipRect(graphics);
				if (ByteUtil.overlapsRect(rect.left, rect.top, rect.width, rect.height, 0, 0, ((Panel) this).bounds.width,
						tabBarHeight))
				{
					drawTabBar(graphics);
				}
			}
			else
			{
				// Same shift as the normal style, but by the 8-pixel handle height instead of the
				// strip.
				graphics.translate(0, 8);
				tabPage.paintContent(graphics);
				graphics.translate(0, -8);
				drawFullscreenHandle(graphics);
			}
		}
	}

	protected final void renderFooter(Graphics graphics)
	{
		// The page's progress is non-negative while it is loading; a negative value means idle.
		BrowserScreen tabPage = getCurrent();
		// In fullscreen with nothing pending or open, only the message toast is placed flush against
		// the bottom of the bounds. The normal footer is not drawn.
		if ((mode == 1) && !this.pendingLoad && menuPanel == null && sidePanel == null
				&& alertPanel == null && (tabPage.progress < 0))
		{
			if (message != null)
			{
				// Example: bounds top 8, height 312 and a 20-pixel toast give y = 300.
				message.setPosition(0, this.bounds.top + this.bounds.height - message.bounds.height);
			}
		}
		else
		{
			// Any open menu, dialog or page progress logs layout action 11 with Integer.MAX_VALUE
			// before the usual footer is drawn.
			if (menuPanel != null || sidePanel != null || alertPanel != null || (tabPage.progress >= 0))
			{
				Layout.logAction((byte) 11, Integer.MAX_VALUE);
			}
			super.renderFooter(graphics);
		}

	}

	protected final void renderLayers(Graphics graphics)
	{
		// Superclass layers first, so the progress bar and overlays below paint over them.
		super.renderLayers(graphics);
		BrowserScreen tabPage = getCurrent();
		if ((tabPage.progress >= 0) && (alertPanel == null))
		{
			// The progress bar fills the soft-key strip from x = 3 up to the width of the
			// translated cancel label. Example: a 240-pixel canvas and a 40-pixel label give a
			// 197-pixel bar. It is hidden while an alert is open.
			tabPage.paintProgress(3, canvas.getBounds().height - Layout.barHeight,
					canvas.getWidth() - 3
							- UiTheme.getFont().stringWidth(LanguageSettings.translate("qtj_game_cancel")),
					Layout.barHeight, graphics);
		}
		// The overlays are painted in a fixed order (window list, save popup, image view, media
		// player), so a later one covers an earlier one if both are active.
		if ((this.windowList != null) && (this.windowList.redrawPending))
		{
			this.windowList.paint(graphics);
		}
		if ((this.popup != null) && (this.popup.isBusy()))
		{
			this.popup.paintContent(graphics);
		}
		if ((this.imageView != null) && (this.imageView.pendingRedraw))
		{
			this.imageView.paintScreen(graphics);
		}
		if ((this.mediaPlayer != null) && (this.mediaPlayer.finished))
		{
			this.mediaPlayer.paint(graphics);
		}
	}

	public final void onKeyCommand(int command, int index)
	{
		// Command 999 is the "Handler Menu" entry added by onClose; it returns before the
		// superclass sees it.
		if (command == 999)
		{
			ScreenManager.instance.showScreenInfo();
			return;
		}
		super.onKeyCommand(command, index);
		// Read before the switch; branches that change or close tabs call getCurrent() again
		// rather than use this value.
		BrowserPage page = getCurrent().browserPage;
		switch (command)
		{
		case 1:
			// fullscreen tracks the style: toggling switches between style 1 and 2.
			// BrowserConfig.fullscreen mirrors fullscreen after either branch.
			if (this.fullscreen)
			{
				this.fullscreen = false;
				setMode(2);
				// Action 17 is logged only when leaving fullscreen.
				Layout.logAction((byte) 17, 1);
			}
			else
			{
				this.fullscreen = true;
				setMode(1);
				// Layout.firstTip may return null, in which case no toast is shown.
				String tip = Layout.firstTip(command, "qtj_browser_cancell_fullscreen_mode");
				if (tip != null)
				{
					showMessage(tip, false);
				}
				// controller.state is set to 1 by onClose, so the event tag tells whether
				// fullscreen was entered after the main menu was opened from the menu key.
				if (this.controller.state == 0)
				{
					BrowserMenu.countEvent("othfs");
				}
				else if (this.controller.state == 1)
				{
					BrowserMenu.countEvent("mfs");
				}
			}
			// Written after either branch and saved at once, so the chosen style survives a
			// restart.
			BrowserConfig.fullscreen = this.fullscreen;
			BrowserMenu.saveSettings();
			return;
		case 54:
			clearAll();
			return;
		case 53: {
			// Closing a tab would overwrite the flag firstLoad on the new current page, so it is saved
			// first and restored onto the page that takes its place.
			boolean firstLoad = getCurrent().browserPage.firstLoad;
			String url = PageCacheManager.getInstance().getCurrentPageId();
			removeAt(current);
			getCurrent().browserPage.firstLoad = firstLoad;
			// The offset first steps back by one (never below 0), then steps forward once if the
			// current tab would fall past the third slot. Example: offset 2 with current 4
			// afterwards gives offset 1, and since 4 - 1 = 3 > 2 it returns to 2.
			scrollOffset = scrollOffset - 1;
			if (scrollOffset < 0)
			{
				scrollOffset = 0;
			}
			if (current - scrollOffset > 2)
			{
				scrollOffset = scrollOffset + 1;
			}
			// If the page address before the close equals SavePathScreen.pickedPath, the last save dialog
			// is reopened.
			if ((SavePathScreen.pickedPath != null) && (SavePathScreen.pickedPath.equals(url)))
			{
				// The reopened popup is set busy, so it takes keys and soft keys again and
				// repaintAll shows it.
				popup = lastPopup;
				popup.setBusy(true);
				canvas.repaintAll();
				return;
			}
			break;
		}
		case 144:
			// Shortcut for the context menu, built as when the tab bar has focus or a focused
			// element is on screen.
			BrowserMenu.countEvent("5_Shortcuts");
			showContextMenu(true);
			return;
		case 5:
		case 17:
		case 18:
		case 49:
		case 69:
		case 71:
		case 108:
		case 140:
		case 141:
		case 216:
			// Each of these codes names a submenu that buildSubMenu fills; it opens inside the
			// main menu panel the command came from.
			menuPanel.openSubMenu(buildSubMenu(command), command);
			return;
		case 3:
		case 27:
			// These two submenus also set ByteUtil.mode to 1 before opening.
			ByteUtil.mode = 1;
			menuPanel.openSubMenu(buildSubMenu(command), command);
			return;
		case 9:
			// Tab 0 is the start tab; several menus refuse to close it.
			selectTab(0);
			return;
		case 16:
			// Consumed without any action, so nothing else handles it.
			return;
		case 8:
			BrowserMenu.countEvent("InputM");
			this.controller.showUrlInput();
			return;
		case 137:
			this.controller.showCallBox(null);
			return;
		case 138:
			this.controller.showSmsBox(null);
			return;
		case 139: {
			// The focused text is read before cancelSelection, because cancelSelection clears the
			// page selection and the text would be lost.
			String text = page.getFocusText();
			cancelSelection();
			this.controller.showSmsBox(text);
			return;
		}
		case 145: {
			// ByteUtil.findPhoneNumber picks a number out of the selected text; the call box gets
			// its result, which may be null.
			String text = page.getFocusText();
			cancelSelection();
			this.controller.showCallBox(ByteUtil.findPhoneNumber(text));
			return;
		}
		case 125:
			BrowserMenu.countEvent("Freecopy");
			// Free-copy mode 1 only arms selection: the focus is restored, the tab bar loses focus
			// through resetMode, the page overlay is closed and the theme disabled. update() then
			// offers start (128) and cancel (126).
			selectMode = 1;
			Layout.logAction((byte) 12, 1);
			page.restoreFocus();
			resetMode();
			getCurrent().closeOverlay();
			Router.getTheme().setEnabled(false);
			break;
		case 136: {
			BrowserMenu.countEvent("ClipBoard");
			ClipboardMenu clipboard;
			// An empty clipboard shows a toast instead of the clipboard list.
			if ((clipboard = ClipboardMenu.getInstance()).hasItems()) {
				clipboard.show(null, controller);
				return;
			}
			showMessage(LanguageSettings.translate("qtj_clipboard_null"), false);
			break;
		}
		case 130: {
			// Text is read before the selection is cleared, as in command 139.
			String text = page.getFocusText();
			cancelSelection();
			ClipboardMenu.getInstance().addItem(text);
			showMessage(LanguageSettings.translate("qtj_copy_success"), false);
			break;
		}
		case 128: {
			// Starts selection mode 2; repaintAll lets update() swap the soft keys to end (127)
			// and cancel (126).
			startTextSelection();
			canvas.repaintAll();
			break;
		}
		case 129: {
			// Text is read before the selection is cleared, as in command 139.
			String text = page.getFocusText();
			cancelSelection();
			controller.searchEngine(text);
			break;
		}
		case 147: {
			controller.showSkinList();
			return;
		}
		case 157:
			// The skin entry of submenu 71 and the night entry of submenu 141 both send this
			// command; it applies level 10 with reverseCycle set.
			controller.reverseCycle = true;
			controller.applyBrightness((byte) 10);
			Layout.logAction((byte) 18, 1);
			break;
		case 156:
			// A non-negative index selects that entry of brightnessLevels, matching the level
			// index given to each brightness item in buildSubMenu. onAction passes -1, so a mapped
			// key instead cycles to the next brightness.
			if (index >= 0)
			{
				BrowserMenu.countEvent("mba");
				controller.reverseCycle = false;
				controller.applyBrightness(controller.brightnessLevels[index]);
				Layout.logAction((byte) 18, 1);
			}
			else
			{
				BrowserMenu.countEvent("othba");
				controller.cycleBrightness();
			}
			break;

		case 180:
			// OK on the download-limit dialog (update() maps it to 180) only closes the dialog.
			this.alertPanel = null;
			canvas.repaintAll();
			break;
		case 192: {
			// OK on dialogIdL (update() maps it to 192) opens the selected download in the
			// matching viewer.
			this.alertPanel = null;
			// The return value of getCurrent() is ignored here.
			getCurrent();
			// The selected task of the download list is taken to be a DownloadFile.
			DownloadFile file = (DownloadFile) DownloadManagerScreen.getTaskList().getSelected();
			openedPath = file.fileName;
			openedFileName = FileManager.toFileUrl(file.fileName, file.rootUrl);
			try {
				// The file type from ByteUtil.getFileType picks the viewer: 0 opens an image, and
				// MEDIA_AUDIO and MEDIA_VIDEO open MusicCanvas in those modes.
				if (ByteUtil.getFileType(file.fileName) == 0) {
					BrowserMenu.countEvent("DM_picopen");
					imageView = new ImageScreen(this, controller);
					// The image is decoded from the file URL; a failure here, or in building the
					// player, lands in the catch blocks below.
					imageView.image = ByteUtil.loadFileImage(openedFileName);

				} else if (ByteUtil.getFileType(file.fileName) == ByteUtil.MEDIA_AUDIO) {
					BrowserMenu.countEvent("DM_musicopen");
					mediaPlayer = new MusicCanvas(canvas, this, openedFileName,
							ByteUtil.MEDIA_AUDIO);
				} else if (ByteUtil.getFileType(file.fileName) == ByteUtil.MEDIA_VIDEO) {
					BrowserMenu.countEvent("DM_3gpopen");
					mediaPlayer = new MusicCanvas(canvas, this, openedFileName,
							ByteUtil.MEDIA_VIDEO);
				}
			} catch (Exception ex) {
				// Any failure, including errors such as running out of memory, shows a translated
				// error in the image view and frees a half-built player.
				showImageError(LanguageSettings.translate("qtj_open_pic_error"));
				if (mediaPlayer != null) {
					mediaPlayer.release();
					mediaPlayer.close();
				}

			} catch (Throwable er) {
				showImageError(LanguageSettings.translate("qtj_open_pic_error"));
				if (mediaPlayer != null) {
					mediaPlayer.release();
					mediaPlayer.close();
				}
			}
			// An image view, including one made by showImageError for a failure, takes precedence;
			// otherwise the media player is marked finished, which makes it the active overlay.
			if (imageView != null) {
				imageView.setPendingRedraw(true);
			} else {
				mediaPlayer.setFinished(true);
			}

			canvas.repaintAll();

			break;
		}
		case 190:
			// Opens the download manager with argument 1.
			controller.showDownloads(1);
			return;
		case 188:
		case 191:
		case 189:
		case 186:
		case 185:
		case 184:
		case 183:
		case 181:
		case 174:
		case 173:
		case 172:
		case 171:
			// Download manager entries from onClose (open, delete, rename, again, details,
			// continue) are passed to the current page as they are.
			getCurrent().onKeyPressed(command);
			return;
		case 62:
			// The about screen is the last item of the help submenu (command 5).
			controller.showAbout();

			break;
		case 86:
			controller.showNetworkCheck();

			break;

		case 68: {
			BrowserMenu.countEvent("11_Shortcuts");
			BrowserMenu.countEvent("10_Shortcuts");

			// A new list replaces any earlier one; marking it dirty lets it take over the strip's
			// overlay slot that update(), tryDrawOverlay and dispatchToOverlay check.
			windowList = new BrowserWindowList(canvas, this);
			windowList.markDirty(true);
			if (getCount() > 1) {
				// Action 19 is logged only when there is more than one tab to choose from.
				Layout.logAction((byte) 19, 1);
			}
			canvas.repaintAll();
			break;
		}
		case 59: {
			// Feedback and help pages are loaded like any typed address, through
			// controller.openUrl.
			String url = BrowserConfig.getFeedbackUrl();

			controller.openUrl(url, false);

			break;
		}
		case 58: {
			String url = BrowserConfig.getHelpUrl();

			controller.openUrl(url, false);

			break;
		}
		case 61: {
			// A wait dialog of kind 4 tagged with updateCheckDialogId is shown while the check
			// runs; OK on it clears controller.syncController.updateUrl in handleDialogOk.
			alertPanel = new ScrollableListPanel(canvas,
					LanguageSettings.translate("qtj_chkupdt_wait"), 4,
					BrowserMenu.updateCheckDialogId, true);

			controller.syncController.checkForUpdate();

			break;
		}

		case 78:
			// After closing every other tab, the remaining tabs fit in the strip, so the offset
			// returns to 0.
			keepOnlyCurrent();
			scrollOffset = 0;
			break;
		case 28:
			controller.showBookmarks();
			break;
		case 37:
			// Exit confirmation of kind 5; handleDialogOk copies its checkbox to
			// BrowserMenu.restoreTabs before exiting.
			alertPanel = new ScrollableListPanel(canvas,
					LanguageSettings.translate("otj_exit_tip"), 5,
					BrowserMenu.alertTypeInfo, true);

			break;
		case 29: {
			BrowserMenu.countEvent("SaveBookmark");
			// The bookmark is titled with the page name; the base URL is saved unless it has the
			// same host as the page's own URL, ignoring case, in which case the page's own URL is
			// saved.
			String title = page.getName();
			String currentAddr = page.getBaseUrl();
			String originAddr = page.getUrl();

			if (currentAddr != null && originAddr != null) {
				String currentHost = UrlUtil.getHostPart(true, currentAddr);
				String originHost = UrlUtil.getHostPart(true, originAddr);
				// getHostPart(true, ...) may return null for the base URL, and then the base URL
				// is kept.
				if (currentHost != null
						&& currentHost.equalsIgnoreCase(originHost)) {
					currentAddr = originAddr;
				}
			}
			controller.saveBookmark(title, currentAddr);
			break;
		}

		case 109: {
			BrowserMenu.countEvent("Bmclick");
			controller.showBookmarks();
			break;
		}
		case 35: {
			controller.showSearchForm();
			break;

		}

		case 51:
			if (getCount() > 1) {
				// The tab being left gets firstLoad cleared before the switch, so it does not
				// react to it when shown again.
				getCurrent().browserPage.firstLoad = false;
				BrowserMenu.countEvent("7_Shortcuts");
				selectPreviousTab();
				resetMode();
				// Re-applying the current style is a no-op because setMode ignores an unchanged
				// style.
				setMode(mode);
				return;
			}
			break;
			
		case 52:
			if (getCount() > 1) {
				// Same order as command 51, moving to the next tab instead.
				getCurrent().browserPage.firstLoad = false;
				BrowserMenu.countEvent("9_Shortcuts");
				selectNextTab();
				resetMode();
				setMode(mode);
				return;
			}
			break;

		case 148:
			// Consumed without any action.
			break;
		case 99: {
			// Cancel (99) on an alert: the dialog type chooses a side effect, then the alert is
			// closed in every case.
			int type = alertPanel.getResultCode();
			if (type == BrowserMenu.optionalUpdateDialogId) {
				// The optional update is declined by forgetting its URL; declining a mandatory one
				// exits the browser.
				controller.syncController.clearUpdateUrl();
			} else if (type == BrowserMenu.mandatoryUpdateDialogId) {
				controller.exitBrowser();
			} else if (type == BrowserMenu.alertTypeWarning) {
				BrowserPage currentPage = getCurrent().browserPage;
				// Cancelling the form warning still continues the submission, but without saving
				// the form entry (compare OK in handleDialogOk).
				currentPage.dispatchClick(false);
			}
			alertPanel = null;
			canvas.repaintAll();
			break;
		}

		case 176: {
			BrowserScreen screen = getCurrent();
			// OK on the delete-download dialog passes the dialog's checkbox state to the download
			// manager before it closes.
			if (screen instanceof DownloadManagerScreen) {
				((DownloadManagerScreen) screen).finishTask(this.alertPanel.checked);
			}
			alertPanel = null;
			break;
		}
		case 178: {
			// OK on the redownload dialog asks the download manager to retry the task.
			alertPanel = null;
			BrowserScreen screen = getCurrent();
			if (screen instanceof DownloadManagerScreen) {
				((DownloadManagerScreen) screen).retryTask();
			}
			break;
		}
		case 197:
			if ((popup != null) && (popup.alert != null)) {
				// Cancel on a dialog of type BrowserMenu.permissionErrorDialogId closes only that inner dialog. Any
				// other type also disposes the whole save popup.
				if (popup.alert.getResultCode() == BrowserMenu.permissionErrorDialogId) {
					popup.alert = null;
				} else {
					popup.alert = null;
					popup.dismiss();
					popup = null;
				}
				canvas.repaint();
				return;
			}
			break;
		case 196:
			if ((popup != null) && (popup.alert != null)) {
				// OK on the overwrite dialog starts the download; the popup is dropped only if
				// startDownload reports success, otherwise it stays open.
				if (popup.alert.getResultCode() == BrowserMenu.overwriteDialogId) {
					popup.alert = null;
					if (popup.startDownload()) {
						popup = null;
					}

				} else if (popup.alert.getResultCode() == BrowserMenu.permissionErrorDialogId) {
					popup.alert = null;
					// The save popup is parked in lastPopup so command 53 can reopen it when
					// SavePathScreen.pickedPath matches the page after a tab close.
					if ((SavePathScreen.pickedPath = controller.loadUrlOrNull(LanguageSettings
							.translate("qtj_general_setting_url"), false)) != null) {
						popup.settingsOpened = true;
					}

					lastPopup = popup;
					popup = null;
				} else {
					// Any other inner dialog, such as the error dialog, is just closed and the
					// popup stays open.
					popup.alert = null;
				}

				canvas.repaint();
				return;
			}
			break;
		case 206:
			// Back from the media player.
			closeMediaPlayer();
			break;

		case 207:
			if (mediaPlayer != null) {
				// Play, then refresh.
				mediaPlayer.play();
				mediaPlayer.refresh();
			}
			break;

		case 154:
			// Offered only when a splash image is stored; it is saved as "splash.png" with save
			// type 5 and tab index -1.
			if (BrowserConfig.getSplashSize() > 0) {
				showSavePopup((byte) 5, "splash.png", null, BrowserConfig.getSplashSize(), -1, null);

			}
			break;

		case 215:
			// Switches the image viewer between fullscreen and windowed display.
			if (imageView != null) {
				imageView.dismiss();
				imageView.toggleFullscreen();

			}

			break;
		case 214:
			// This branch dereferences imageView.fullscreen without the null check of the first branch.
			if (imageView != null && imageView.isPendingRedraw() && !imageView.fullscreen) {
				imageView.refresh();
				imageView = null;
				canvas.repaint();
			} else if (imageView.fullscreen) {
				imageView.dismiss();
				imageView.toggleFullscreen();

			}

			break;

		case 217:
			// Opening any Facebook entry clears BrowserConfig.badgeCounted whenever a new-feed flag or
			// message count is pending.
			if ((BrowserConfig.newCheckIn) || (BrowserConfig.newMessage) || (BrowserConfig.pendingCount > 0)) {
				// The same badge reset runs for the feed, messages and photos entries (217 to 219)
				// and for logout.
				BrowserConfig.badgeCounted = false;
			}
			controller.openUrl(BrowserConfig.facebookFeedUrl, false);
			BrowserConfig.resetSession();
			break;
		case 218:
			if ((BrowserConfig.newCheckIn) || (BrowserConfig.newMessage) || (BrowserConfig.pendingCount > 0)) {
				BrowserConfig.badgeCounted = false;
			}
			controller.openUrl(BrowserConfig.facebookMessageUrl, false);
			BrowserConfig.resetSession();
			break;
		case 219:
			if ((BrowserConfig.newCheckIn) || (BrowserConfig.newMessage) || (BrowserConfig.pendingCount > 0)) {
				BrowserConfig.badgeCounted = false;
			}
			controller.openUrl(BrowserConfig.facebookPhotoUrl, false);
			BrowserConfig.resetSession();
			break;
		case 220:
			// Logout asks for confirmation first; handleDialogOk does the work under
			// facebookLogoutDialogId.
			controller.showDialog(LanguageSettings.translate("qtj_facebook_logout_tips"), 2,BrowserMenu.facebookLogoutDialogId);
			break;
		case 221: {
			// The same stored flag that buildSubMenu reads as the connected state; when already
			// connected the greeting entry does nothing.
			boolean isConnected = SettingsStore.getInstance().getBoolean(524362);
			if (!isConnected) {
				controller.openUrl(BrowserConfig.facebookConnectUrl, false);
				return;
			}
			break;
		}
		case 4:
			controller.showSettings();
			return;
		case 7:
			controller.showHistory(1);
			return;
		case 36:
			// setCurrent here bypasses selectTab's range check and moves the strip so that tab 0
			// is visible.
			setCurrent(0);
			return;
		case 57:
			controller.showHelp();
			return;
		case 60:
			// Traffic statistics are shown on the canvas itself, not through the controller.
			TrafficStatsScreen.show(canvas);
			return;
		case 70:
			controller.showClearData();
			return;
		case 98:
			// OK (98) on any alert goes through handleDialogOk.
			handleDialogOk();
			return;
		case 106:
			// Choose in the window list switches to the highlighted tab, then closes the list.
			selectTab(this.windowList.getSelectedIndex());
			this.windowList.dismiss();
			return;
		case 107:
			// Back closes the window list without switching.
			this.windowList.dismiss();
			return;
		case 112:
			// While popup.browsing is set, OK and cancel only leave that inner state before the popup
			// itself is confirmed or closed.
			if (popup.browsing) {
				popup.chooseEntry();
				popup.browsing = false;
			}
			canvas.repaintAll();
			return;
		case 113:
			if (popup.browsing) {
				popup.browsing = false;
			} else {
				// Leaving the popup frees it; if it had opened the settings page as a tab, that
				// tab is left by selecting the previous one.
				popup.setBusy(false);
				if (popup.settingsOpened) {
					selectPreviousTab();
				}
				popup = null;
			}
			canvas.repaintAll();
			return;
		case 118: {
			// Saves the current form as an entry named "<page name>-<first value>". Example: page
			// "Mail" with values {"user1", "pw"} gives "Mail-user1".
			BrowserPage currentPage = getCurrent().browserPage;
			String[] formEntry = currentPage.getInputValues();
			controller.saveFormFill(currentPage.getName() + "-" + formEntry[0], formEntry[0], formEntry[1]);
			return;
		}
		case 121:
			// A non-negative index fills the form from that saved entry (its elements 1 and 2); a
			// negative one, as sent by onAction, opens the form-fill screen instead.
			if (index >= 0) {
				String[] entry = (String[]) BookmarkTree.formFillEntries.elementAt(index);
				controller.fillForm(entry[1], entry[2]);
				return;
			}
			controller.showFormFill();
			return;
		case 126:
			// Cancel from selection mode.
			cancelSelection();
			return;
		case 127:
			// End of selection: opens the copy, search, share and call menu.
			showContextMenu(false);
			return;
		case 143:
			// Consumed without any action.
			return;
		case 146: {
			// Builds a share link "<shareUrl>?title=<name>&addr=<url>" with both values
			// URL-encoded. On tab 0 both stay null and are encoded as such.
			StringBuffer buffer = new StringBuffer(ServiceUrls.shareUrl);
			String title = null;
			String address = null;
			if (getCurrentIndex() != 0) {
				title = page.getName();
				address = page.getUrl();
			}
			buffer.append("?title=").append(UrlUtil.encode(title, true)).append("&addr=").append(UrlUtil.encode(address, true));
			controller.openUrl(buffer.toString(), false);
			return;
		}
		case 153: {
			// keepSplash returns -1 on failure, which switches the toast to the error text.
			int result = BrowserConfig.keepSplash();
			String text = LanguageSettings.translate("qtj_splash_set_success");
			if (result == -1) {
				text = LanguageSettings.translate("qtj_splash_set_error");
			}
			showMessage(text, false);
			return;
		}
		case 155:
			BrowserConfig.clearSplash();
			return;
		case 160:
			// Save type 4 saves the current page; the tab index tells the popup which tab it came
			// from.
			showSavePopup((byte) 4, page.getName(), page.getUrl(), 0L, getCurrentIndex(), null);
			return;
		case 161: {
			// The language screen shows itself; a confirmed change comes back as
			// languageChangeDialogId in handleDialogOk.
			LanguageSelectScreen languageScreen = new LanguageSelectScreen(controller);
			languageScreen.show();
			return;
		}
		default:
			break;
		}
	}

	public final void closeMediaPlayer() {
		// Release runs before close; the field is not cleared, so the finished flag decides
		// whether the player is still treated as active.
		if (this.mediaPlayer != null) {
			this.mediaPlayer.release();
			this.mediaPlayer.close();
			canvas.repaint();
		}
	}

	public final void showImageError(String msg) {
		// An existing viewer is reused; otherwise a bare one is made just to carry the message.
		if (this.imageView == null) {
			this.imageView = new ImageScreen(this, this.controller);
		}
		// A kind 3 error dialog makes update() offer only back (214) for the viewer.
		this.imageView.popup = new ScrollableListPanel(this.canvas, msg, 3,
				BrowserMenu.errorDialogId, true);

		// Setting pendingRedraw makes the viewer the active overlay for painting and keys.
		this.imageView.pendingRedraw = true;
	}

	private void startTextSelection() {
		// Mode 2 also saves the page focus, takes focus off the tab bar (changed = false) and
		// disables the theme while selecting.
		selectMode = 2;
		getCurrent().browserPage.saveFocus();
		changed = false;
		Router.getTheme().setEnabled(false);
	}
	
	public final void cancelSelection() {
		// Does nothing when no selection mode is active, so it can be called before any copy or
		// search command.
		if (selectMode != 0) {
			selectMode = 0;
			getCurrent().browserPage.clearSelection();
			// The theme comes back on only when the tab bar does not have focus; the toast from
			// showSelectionCount is then cleared.
			Router.getTheme().setEnabled(!changed);
			Layout.showToast(null, 0L);

		}
	}
	private void handleDialogOk()
	{
		// The type is read first, because alertPanel is set to null before the type branches below
		// run.
		int type = this.alertPanel.getResultCode();
		// Dialog family 5 stores its value in BrowserMenu.restoreTabs before any type-specific action.
		if (alertPanel.getKind() == 5)
		{
			BrowserMenu.restoreTabs = alertPanel.checked;
			this.controller.exitBrowser();
		}
		alertPanel = null;
		canvas.repaintAll();
		// Both update dialogs hand over to the system browser on OK, which update() labels "view
		// detail".
		if ((type == BrowserMenu.optionalUpdateDialogId) || (type == BrowserMenu.mandatoryUpdateDialogId))
		{
			this.controller.confirmSystemBrowser();
		}
		else if (type == BrowserMenu.updateCheckDialogId)
		{
			this.controller.syncController.updateUrl = null;
		}
		else if (type == BrowserMenu.tabLimitDialogId)
		{
			// Tab-limit dialog: OK closes every other tab, and the offset returns to 0 as in
			// command 78.
			keepOnlyCurrent();
			scrollOffset = 0;
		}
		else if (type == BrowserMenu.alertTypeWarning)
		{
			BrowserPage page = getCurrent().browserPage;
			// Form warning: the entered values are saved as an entry named like command 118, then
			// the submission continues.
			String[] bookmark = page.getInputValues();
			this.controller.saveFormFill(page.getName() + "-" + bookmark[0], bookmark[0], bookmark[1]);
			page.dispatchClick(false);
		}
		else if (type == BrowserMenu.dialogIdF)
		{
			this.controller.showNetworkCheck();
		}
		else if (type == BrowserMenu.dialogIdN)
		{
			getCurrent().browserPage.resendPending();
		}
		else if (type == BrowserMenu.dialogIdG)
		{
			// Retry sends command 2, the same code the refresh shortcut in buildSubMenu sends to
			// the page.
			getCurrent().onKeyPressed(2);
		}
		else if (type == BrowserMenu.languageChangeDialogId)
		{
			// The language switch refreshes the menu commands, reloads the home page, clears
			// cached page data and tips, then reopens the main page.
			LanguageSettings settings = LanguageSettings.getInstance();
			BrowserMenu.countEvent("changeLang");
			settings.setLanguage(LanguageSelectScreen.languageCode);
			this.controller.refreshCommands();
			BrowserConfig.startPageName = null;
			this.controller.loadHomePage((byte[]) null);
			BrowserConfig.clearPageData();
			BrowserConfig.clearTips();
			NetSyncController.instance.openMainPage();
		}
		else
		{
		  // Logout clears drafts and session state and drops every cookie kept under the
		  // ".facebook.com" domain key.
		  if (type == BrowserMenu.facebookLogoutDialogId)
		  {
			if ((BrowserConfig.newCheckIn) || (BrowserConfig.newMessage) || (BrowserConfig.pendingCount > 0)) {
				BrowserConfig.badgeCounted = false;
			}
			BrowserConfig.resetDrafts();
			BrowserConfig.resetSession();
			CookieStore cookies = CookieStore.getInstance();
			String domain = ".facebook.com";
			if (cookies.domains.containsKey(domain)) {
				cookies.domains.remove(domain);
			}
		  }
		}
	}

	/**
	 * Picks the soft-key pair in priority order, so the first matching state wins: selection mode,
	 * busy save popup, image view, media player, window list, alert, main menu, context menu,
	 * download manager, then the page's own state.
	 */
	protected final void update() {
		if (selectMode == 1) {
			// Free-copy mode 1: start (128) or cancel (126).
			this.leftButton = new MenuItem(
					LanguageSettings.translate("qtj_free_copy_start"),
					128, this, 0);
			this.rightButton = new MenuItem(
					LanguageSettings.translate("qtj_game_cancel"), 126, this,
					0);
			return;
		}
		if (selectMode == 2) {
			// While a context menu is open during selection, its choose and cancel keys win over
			// end and cancel.
			if (sidePanel != null) {
				this.leftButton = new MenuItem(
						LanguageSettings.translate("qtj_mi_choose"),
						90, this, 0);
				this.rightButton = new MenuItem(
						LanguageSettings.translate("qtj_game_cancel"), 91, this,
						0);
				return;
			}
			this.leftButton = new MenuItem(
					LanguageSettings.translate("qtj_free_copy_end"),
					127, this, 0);
			this.rightButton = new MenuItem(
					LanguageSettings.translate("qtj_game_cancel"), 126, this,
					0);
			return;
		}
		// Default pair: the menu key (87) on the left, with no right key except on tab 0.
		this.leftButton = new MenuItem(LanguageSettings.translate("qtj_mi_menu"),
				87, this, 0);
		this.rightButton = null;
		if (current == 0) {
			this.rightButton = new MenuItem(
					LanguageSettings.translate("qtj_browser_bookmark"), 109,
					this, 0);
		}
		if ((popup != null) && (popup.isBusy())) {
			// Without an inner dialog the popup keys are always 112 and 113; popup types 1, 5 and
			// 6 label them OK and cancel, the rest choose and back.
			if (popup.alert == null) {
				if ((popup.type == 1) || (popup.type == 5)
						|| (6 == popup.type)) {
					this.leftButton = new MenuItem(
							LanguageSettings.translate("qtj_game_ok"), 112,
							this, 0);
					this.rightButton = new MenuItem(
							LanguageSettings.translate("qtj_game_cancel"), 113,
							this, 0);
					return;
				}
				this.leftButton = new MenuItem(
						LanguageSettings.translate("qtj_mi_choose"), 112,
						this, 0);
				this.rightButton = new MenuItem(
						LanguageSettings.translate("qtj_game_back"), 113, this,
						0);
				return;
			}
			// The error dialog has OK only; the overwrite dialog has OK and cancel; the permission
			// dialog has "details" and cancel. All of them report back through 196 and 197.
			if (popup.alert.getResultCode() == BrowserMenu.errorDialogId) {
				this.leftButton = new MenuItem(LanguageSettings.translate("qtj_game_ok"),
						196, this, 0);
				this.rightButton = null;
				return;
			}
			if (popup.alert.getResultCode() == BrowserMenu.overwriteDialogId) {
				this.leftButton = new MenuItem(LanguageSettings.translate("qtj_game_ok"),
						196, this, 0);
				this.rightButton = new MenuItem(
						LanguageSettings.translate("qtj_game_cancel"), 197,
						this, 0);
				return;
			}
			if (popup.alert.getResultCode() == BrowserMenu.permissionErrorDialogId) {
				this.leftButton = new MenuItem("details", 196, this, 0);
				this.rightButton = new MenuItem(
						LanguageSettings.translate("qtj_game_cancel"), 197,
						this, 0);
				return;
			}
		} else if ((imageView != null) && (imageView.pendingRedraw)) {
			// A kind 3 error in the viewer leaves only a back key.
			if ((imageView.popup != null)
					&& (imageView.popup.getKind() == 3)) {
				this.leftButton = null;
				this.rightButton = new MenuItem(
						LanguageSettings.translate("qtj_game_back"), 214, this,
						0);
				return;
			}
			// Normal viewer: fullscreen (215) and back (214).
			this.leftButton = new MenuItem(LanguageSettings.translate("qtj_browser_open_fullscreen_mode"), 215, this, 0);
            this.rightButton = new MenuItem(LanguageSettings.translate("qtj_game_back"), 214, this, 0);
			return;

		} else if ((mediaPlayer != null) && (mediaPlayer.finished)) {
			this.leftButton = new MenuItem(LanguageSettings.translate("qtj_music_play"),
					207, this, 0);
			this.rightButton = new MenuItem(LanguageSettings.translate("qtj_game_back"),
					206, this, 0);
			return;
		} else if ((this.windowList != null) && (this.windowList.redrawPending)) {
			this.leftButton = new MenuItem(LanguageSettings.translate("qtj_mi_choose"),
					106, this, 0);
			this.rightButton = new MenuItem(LanguageSettings.translate("qtj_game_back"),
					107, this, 0);
			return;
		} else if (alertPanel != null) {
			// OK (98) by default, with cancel (99) unless the dialog kind is 1 or 3; the type
			// checks below may then replace either key.
			this.leftButton = new MenuItem(LanguageSettings.translate("qtj_game_ok"),
					98, this, 0);
			int family = alertPanel.getKind();
			if ((family == 1) || (family == 3)) {
				this.rightButton = null;
			} else {
				this.rightButton = new MenuItem(
						LanguageSettings.translate("qtj_game_cancel"), 99,
						this, 0);
			}
			int type = alertPanel.getResultCode();
			if (type == BrowserMenu.optionalUpdateDialogId) {
				this.leftButton = new MenuItem(
						LanguageSettings.translate("qtj_browser_viewdetail"),
						98, this, 0);
				this.rightButton = new MenuItem(
						LanguageSettings.translate("qtj_game_cancel"), 99,
						this, 0);
			} else if (type == BrowserMenu.mandatoryUpdateDialogId) {
				this.leftButton = new MenuItem(
						LanguageSettings.translate("qtj_browser_viewdetail"),
						98, this, 0);
				this.rightButton = new MenuItem(
						LanguageSettings.translate("qtj_game_exit"), 99, this,
						0);
			} else if (type == BrowserMenu.tabLimitDialogId) {
				this.leftButton = new MenuItem(LanguageSettings.translate("qtj_mi_close"), 98, this, 0);
				this.rightButton = new MenuItem(LanguageSettings.translate("qtj_game_cancel"), 99, this, 0);
			} else if (type == BrowserMenu.dialogIdG) {
				this.leftButton = new MenuItem(LanguageSettings.translate("qtj_mi_retry"), 98, this, 0);
				this.rightButton = new MenuItem(LanguageSettings.translate("qtj_game_cancel"), 99, this, 0);
			} else if (type == BrowserMenu.dialogIdF) {
				this.leftButton = new MenuItem(LanguageSettings.translate("qtj_mi_retry"), 98, this, 0);
				this.rightButton = new MenuItem(LanguageSettings.translate("qtj_game_cancel"), 99, this, 0);
			} else if (type == BrowserMenu.languageChangeDialogId) {
				// Only the left key is relabelled; the right one keeps the default set above.
				this.leftButton = new MenuItem(LanguageSettings.translate("qtj_ibg_language_setting_continue"), 98, this, 0);
			} else if (alertPanel.getResultCode() == BrowserMenu.redownloadDialogId) {
				this.leftButton = new MenuItem(
						LanguageSettings.translate("qtj_game_ok"), 178, this, 0);
				this.rightButton = new MenuItem(
						LanguageSettings.translate("qtj_game_cancel"), 99,
						this, 0);
			} else if (alertPanel.getResultCode() == BrowserMenu.redownloadDialogId) {
				this.leftButton = new MenuItem(
						LanguageSettings.translate("qtj_game_ok"), 178, this, 0);
				this.rightButton = new MenuItem(
						LanguageSettings.translate("qtj_game_cancel"), 99,
						this, 0);
			} else if (alertPanel.getResultCode() == BrowserMenu.downloadLimitDialogId) {
				this.leftButton = new MenuItem(
						LanguageSettings.translate("qtj_game_ok"), 180, this,
						0);
				this.rightButton = null;
			} else if (alertPanel.getResultCode() == BrowserMenu.dialogIdL) {
				this.leftButton = new MenuItem(
						LanguageSettings.translate("qtj_game_ok"), 192, this, 0);
				this.rightButton = new MenuItem(
						LanguageSettings.translate("qtj_game_cancel"), 99,
						this, 0);
			} else if (alertPanel.getResultCode() == BrowserMenu.deleteDownloadDialogId) {
				this.leftButton = new MenuItem(
						LanguageSettings.translate("qtj_game_ok"), 176, this, 0);
				this.rightButton = new MenuItem(
						LanguageSettings.translate("qtj_game_cancel"), 99,
						this, 0);
			} else if (alertPanel.getResultCode() == BrowserMenu.dialogIdE) {
				// For dialogIdE, OK sends the cancel command 99, so only the alert is closed.
				this.leftButton = new MenuItem(LanguageSettings.translate("qtj_game_ok"), 99, this, 0);
				this.rightButton = null;
			} else if (alertPanel.getResultCode() == BrowserMenu.dialogIdK) {
				this.leftButton = new MenuItem(LanguageSettings.translate("qtj_game_ok"), 98, this, 0);
				this.rightButton = new MenuItem(LanguageSettings.translate("qtj_game_cancel"), 99, this, 0);
			} else if (alertPanel.getResultCode() == BrowserMenu.dialogIdM) {
				this.leftButton = new MenuItem(LanguageSettings.translate("qtj_game_ok"), 98, this, 0);
				this.rightButton = new MenuItem(LanguageSettings.translate("qtj_game_cancel"), 99, this, 0);
			}

		} else if (menuPanel != null) {
			this.leftButton = new MenuItem(LanguageSettings.translate("qtj_mi_choose"),
					89, this, 0);
			this.rightButton = new MenuItem(LanguageSettings.translate("qtj_game_cancel"),
					88, this, 0);
			return;
		} else if (sidePanel != null) {
			this.leftButton = new MenuItem(LanguageSettings.translate("qtj_mi_choose"),
					90, this, 0);
			this.rightButton = new MenuItem(LanguageSettings.translate("qtj_game_cancel"),
					91, this, 0);
			return;
		} else if ((getCurrent() instanceof DownloadManagerScreen)) {
			// The left key stays the menu key; the right key closes the download tab.
			this.rightButton = new MenuItem(LanguageSettings.translate("qtj_mi_close"),
					53, this, 0);
		} else {
			BrowserScreen tabPage = getCurrent();
			// While loading, the only key is cancel (96), handled by the page itself.
			if (tabPage.progress >= 0) {
				this.rightButton = new MenuItem(
						LanguageSettings.translate("qtj_game_cancel"), 96, tabPage,
						0);
				this.leftButton = null;
			} else if (tabPage.browserPage.state != 101) {
				// State 103 and state 102 get OK/clear and choose/cancel pairs sent to the page;
				// state 101 keeps the default pair.
				if (tabPage.browserPage.state == 103) {
					this.leftButton = new MenuItem(LanguageSettings
							.translate("qtj_game_ok"), 92, tabPage, 0);
					this.rightButton = new MenuItem(LanguageSettings.translate("qtj_mi_clear"), 93, tabPage, 0);
				} else if (tabPage.browserPage.state == 102) {
					this.leftButton = new MenuItem(LanguageSettings.translate("qtj_mi_choose"),
							94, tabPage, 0);
					this.rightButton = new MenuItem(LanguageSettings.translate("qtj_game_cancel"), 95, tabPage, 0);
				}
			}
			// The right soft key becomes back when the page has history, otherwise close tab. Tab
			// 0, an active progress and page state 102 keep what was set above.
			if ((tabPage.progress >= 0) || (current == 0)
					|| (tabPage.browserPage.state == 102)) {
				return;
			}
			if (tabPage.browserPage.hasPrevious()) {
				this.rightButton = new MenuItem(LanguageSettings.translate("qtj_browser_backford"), 97, tabPage, 0);
				return;
			}
			this.rightButton = new MenuItem(
					LanguageSettings.translate("qtj_mi_close"), 53, this, 0);
		}
	}
	/**
	 * Called periodically by the canvas to keep the loading progress in the soft-key strip
	 * current.
	 */
	public final void tick() {
		if (getCurrent() == null) {
			// With no current tab there is nothing to refresh, so slow ticking stops.
			canvas.clearSlowIdle();
			return;
		}
		// Only the bottom soft-key area is repainted here, with the canvas ticking every 300 ms
		// while a page loads; other states end those slow-idle ticks.
		if (getCurrent().progress >= 0) {
			canvas.requestSlowIdle();
			long now = System.currentTimeMillis();
			// The soft-key strip is repainted at most once every 100 ms while progress is non-negative,
			// so frequent progress updates do not flood repaints.
			if (now - lastRepaintTime > 100L) {
				canvas.markDirty(0, canvas.getBounds().height - Layout.barHeight, canvas.getBounds().width, Layout.barHeight);
				lastRepaintTime = now;
			}
		} else {
			canvas.clearSlowIdle();
		}
	}
	private void drawTabBar(Graphics g)
	{
		// Arrow buttons are 7 pixels wide at each side and are drawn only when there are at least
		// two tabs.
		int leftMargin = 7;
		if (getCount() < 2)
		{
			leftMargin = 0;
		}
		else
		{
			drawScrollArrow(false, changed, 0, g);
			drawScrollArrow(true, changed, canvas.getWidth() - 7, g);
		}
			
		if (tabIcon == null)
		{
			// The icon is loaded once and kept in tabIcon.
			tabIcon = BrowserConfig.loadIcon("qb_mtt.png", 2, 0, 12, 12, true);
		}
		int tabX = leftMargin;
		int tabNumber = getCount();
		// At most three tabs are visible. A single tab takes half the width; otherwise the width
		// is divided evenly. Example: 240 pixels with three tabs gives (240 - 14) / 3 = 75.
		int tabs = Math.min(tabNumber, 3);
		int tabWidth;
		if (tabNumber < 2)
		{
			tabWidth = (canvas.getWidth() - (leftMargin * 2)) / 2;
		}
		else
		{
			tabWidth = (canvas.getWidth() - (leftMargin * 2)) / tabs;
		}
		for (int i = scrollOffset; i < scrollOffset + tabs; ++i)
		{
			// The modulo wraps the slot index into the tab range, and a missing tab ends the loop
			// early.
			int tabIndex = i % tabNumber;
			BrowserScreen tabPage;
			if ((tabPage = getItem(tabIndex)) == null)
				break;
			// The last visible tab takes the remainder lost to integer division. Example: 240 - 7
			// - 157 = 76 pixels, not 75.
			if (i == scrollOffset + tabs - 1)
				tabWidth = canvas.getWidth() - leftMargin - tabX;
			int textColor;
			// The current tab's text colour depends on whether the strip has focus and on whether
			// it is the only visible tab.
			if (tabIndex == getCurrentIndex())
			{
				if (1 == tabs)
				{
					textColor = changed ? UiTheme.palette[23] : UiTheme.palette[43];
				}
				else
				{
					textColor = changed ? UiTheme.palette[23] : UiTheme.palette[24];
				}
				drawTab(tabX, tabWidth, g, true, changed, true, true);
			}
			else
			{
				textColor = UiTheme.palette[43];
				drawTab(tabX, tabWidth, g, false, changed, true, true);
			}
			g.setColor(textColor);
			// The title is shortened to fit the tab width minus 4 pixels.
			String text = ByteUtil.truncateText(tabPage.getTitle(), tabWidth - 4,
					UiTheme.getFont(), BrowserConfig.getCurrentCharWidth());
			
			g.setFont(UiTheme.getFont());
			// Centres the text. Example: a 75-pixel tab with 41-pixel text gives an offset of (75
			// - 41 - 2) / 2 = 16, and the text is drawn 2 pixels further right.
			int textX = tabX
					+ ((tabWidth - g.getFont().stringWidth(text) - 2) / 2);
			if (text != null)
			{
				// Anchor 20 is Graphics.TOP | Graphics.LEFT; the text is centred vertically in the
				// strip.
				UiTheme.drawString(text, textX + 2, (tabBarHeight - UiTheme.getFont()
						.getHeight()) / 2, 20, g);
				
			}
			tabX += tabWidth;
		}

		// A two-line bottom border, highlight above shadow, is drawn only when more than one tab
		// is visible; its colours change while the strip has focus.
		if (tabs > 1)
		{
			int highlightColor = UiTheme.palette[30];
			int shadowColor = UiTheme.palette[32];
			if (changed)
			{
				highlightColor = UiTheme.palette[38];
				shadowColor = UiTheme.palette[36];
			}
			g.setColor(highlightColor);
			g.drawLine(0, tabBarHeight - 2, canvas.getWidth(), tabBarHeight - 2);
			g.setColor(shadowColor);
			g.drawLine(0, tabBarHeight - 1, canvas.getWidth(), tabBarHeight - 1);
		}
	}
	/**
	 * Black 8-pixel strip with a small white upward triangle centred on it, its rows 1, 3, 5, 7
	 * and 9 pixels wide from y = 2 to 6.
	 */
	private void drawFullscreenHandle(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, canvas.getWidth(), 8);
		g.setColor(0xffffff);
		int x = canvas.getWidth() / 2;
		g.drawLine(x, 2, x, 2);
		g.drawLine(x - 1, 3, x + 1, 3);
		g.drawLine(x - 2, 4, x + 2, 4);
		g.drawLine(x - 3, 5, x + 3, 5);
		g.drawLine(x - 4, 6, x + 4, 6);
	}

	private void drawScrollArrow(boolean rightSide, boolean focused, int x, Graphics g)
	{
		// The button is a 7-pixel tab drawn without its side outline; flagging only one edge
		// selects the top-and-bottom border style.
		drawTab(x, 7, g, false, focused, rightSide, !rightSide);
		int x1 = 0;
		int x2 = 0;
		// The triangle spans y1 to y3 with its point at y2. Example: a 20-pixel strip gives y1 =
		// 6, y2 = 10 and y3 = 12.
		int y1 = tabBarHeight / 3;
		int y2 = tabBarHeight / 2;
		int y3 = y1 + y1;
		int color = UiTheme.palette[39];
		// greyed out when there is nothing more to scroll to in that direction
		if (rightSide && getCount() <= scrollOffset + 3)
		{
			color = UiTheme.palette[51];
		}
		else if (!rightSide && scrollOffset <= 0)
		{
			color = UiTheme.palette[51];
		}
		g.setColor(color);
		if (rightSide)
		{
			// Right arrow: base at x + 2, point at x + 6. Left arrow: point at x + 1, base at x +
			// 5.
			x1 = x + 7 - 2 - 2 - 1;
			x2 = x1 + 2 + 2;
			g.fillTriangle(x1, y1, x2, y2, x1, y3);
		}
		else
		{
			x1 = x + 2 - 1;
			x2 = x1 + 2 + 2;
			g.fillTriangle(x1, y2, x2, y1, x2, y3);
		}
	}

	/**
	 * Synchronized so concurrent adds cannot interleave. A page already in the list is rejected
	 * with -1; otherwise it is appended, attached to this container, and its new index is
	 * returned.
	 */
	public final synchronized int addTab(BrowserScreen tabPage)
	{
		if (items.contains(tabPage))
		{
			return -1;
		}
		items.addElement(tabPage);
		tabPage.attach(this);
		return items.size() - 1;
	}

	private void drawTab(int x, int width, Graphics g, boolean selected,
			boolean focused, boolean left, boolean right)
	{
		// Tabs are 2 pixels shorter than the strip, except tabs wider than half the canvas, which
		// reach its full height.
		int tabHeight = tabBarHeight - 2;
		int tabBorderColor = UiTheme.palette[35];
		int tabBgColor = UiTheme.palette[42];
		int tabBgInnerColor = UiTheme.palette[33];
		int tabBgInnerColor2 = UiTheme.palette[34];
		Image tabImage = UiTheme.images[1];
		// Colours and image depend on three cases in order: selected with the strip focused, any
		// wide tab, then a selected narrow tab without focus, which also drops the image.
		if (selected && focused)
		{
			tabBorderColor = UiTheme.palette[36];
			tabBgColor = UiTheme.palette[40];
			tabBgInnerColor = UiTheme.palette[37];
			tabBgInnerColor2 = UiTheme.palette[38];
			if (width > canvas.getWidth() / 2)
				tabHeight = tabBarHeight;
			tabImage = UiTheme.images[2];
		}
		else if (width > canvas.getWidth() / 2)
		{
			tabHeight = tabBarHeight;
		}
		else if (selected)
		{
			tabBorderColor = UiTheme.palette[31];
			tabBgColor = UiTheme.palette[41];
			tabBgInnerColor = UiTheme.palette[29];
			tabBgInnerColor2 = UiTheme.palette[30];
			tabImage = null;
		}

		g.setColor(tabBgColor);
		g.drawLine(x, 1, x + width, 1);
		// A gradient fills the body below the 1-pixel top line.
		Layout.fillGradient(x, 2, width, tabHeight - 3, tabBgInnerColor,
				tabBgInnerColor2, 1, false, g);
		// The tab image is skipped for widths of 7 or less, which leaves the arrow buttons plain.
		if (width > 7)
		{
			Layout.drawImageRect(tabImage, x, 2, width, tabHeight - 3, true, true, g);
		}

		g.setColor(tabBorderColor);
		// Full tabs get an outline; arrow buttons only get top and bottom lines.
		if (left && right)
		{
			Layout.drawOutline(x, 0, width, tabHeight, g);
			// A selected narrow tab has its bottom border overdrawn in the inner colour.
			if (selected && width <= canvas.getWidth() / 2)
			{
				g.setColor(tabBgInnerColor2);
				g.drawLine(x + 1, tabHeight - 1, x + width - 2, tabHeight - 1);
			}
		}
		else
		{
			g.drawLine(x, 0, x + width, 0);
			g.drawLine(x, tabHeight - 1, x + width, tabHeight - 1);
		}
	}

	/**
	 * Builds the main menu when it is opened, so each entry's enabled state reflects the current
	 * tab and the download state.
	 */
	public final void onClose()
	{
		menuPanel = new MenuPanel(canvas);
		if (getCurrent() instanceof BrowserScreen)
		{
			BrowserScreen tabPage = getCurrent();
			// The download manager gets its own task menu only when the strip does not have focus;
			// every other page gets the general menu.
			if ((changed) || (!(tabPage instanceof DownloadManagerScreen)))
			{
				menuPanel.addItem(new MenuItem(LanguageSettings.translate("qtj_browser_bookmark"), 27, this, 1));
				menuPanel.addItem(new MenuItem(LanguageSettings.translate("qtj_browser_enter_into"), 3, this, 1));
				menuPanel.addItem(new MenuItem(LanguageSettings.translate("qtj_browser_window_manage"), 49, this, 1));
				menuPanel.addItem(new MenuItem(LanguageSettings.translate("qtj_browser_tools"), 108, this, 1));
				menuPanel.addItem(new MenuItem(LanguageSettings.translate("qtj_browser_shortcuts_setting"), 17, this, 1));
				menuPanel.addItem(new MenuItem(LanguageSettings.translate("qtj_browser_setting"), 4, this, 0));
				menuPanel.addItem(new MenuItem("Handler Menu", 999, this, 0));
				menuPanel.addItem(new MenuItem(LanguageSettings.translate("qtj_mi_help"), 5, this, 1));
				menuPanel.addItem(new MenuItem(LanguageSettings.translate("qtj_game_exit"), 37, this, 0));
			}
			else
			{
				// Each of the five task entries starts at state 2, the value given throughout to
				// entries whose action is unavailable. The download status then sets some of them
				// to 0.
				int[] disabledFlags = { 2, 2, 2, 2, 2 };
				String firstTitle = LanguageSettings.translate("qtj_mi_open");
				int downloadStatus;
				// Statuses -1 and -2 fall to the else branch, which enables only the first entry
				// and labels it open/close.
				if ((downloadStatus = DownloadManagerScreen.currentStatus()) != -1 && downloadStatus != -2)
				{
					if (downloadStatus == 3)
					{
						disabledFlags[0] = 0;
						disabledFlags[1] = 0;
						disabledFlags[2] = 0;
						disabledFlags[3] = 0;
						disabledFlags[4] = 0;
						
					}
					else if (downloadStatus == 2 || downloadStatus == 1)
					{
						disabledFlags[0] = 0;
						disabledFlags[1] = 0;
						if(downloadStatus == 2)
						{
							firstTitle = LanguageSettings.translate("otj_download_manager_download_continue");	
						}
						else
						{
							firstTitle = LanguageSettings.translate("qtj_download_pause");
						}
						disabledFlags[4] = 0;
					}
					else if (downloadStatus == 4)
					{
						firstTitle = LanguageSettings.translate("otj_download_manager_download_continue");
						disabledFlags[0] = 0;
						disabledFlags[1] = 0;
						disabledFlags[3] = 0;
						disabledFlags[4] = 0;
					}
					else if (downloadStatus == 0)
					{
						disabledFlags[0] = 0;
						disabledFlags[1] = 0;
						disabledFlags[4] = 0;
					}
				} else
				{
					disabledFlags[0] = 0;
					firstTitle = LanguageSettings.translate("qtj_mi_open_close");
				}
				// For statuses 3, -2 and -1 the first entry opens the file (171); an unknown file
				// type (-1) keeps it disabled.
				if ((downloadStatus == 3) || (downloadStatus == -2) || (downloadStatus == -1))
				{
					int openState = disabledFlags[0];
					DownloadFile item = (DownloadFile) DownloadManagerScreen.getTaskList().getSelected();
					if (ByteUtil.getFileType(item.fileName) == -1)
						openState = 2;
					menuPanel.addItem(new MenuItem(firstTitle, 171, this, openState));
				}
				else
				{
					// Status 0 shows pause and status 1 the pause title, both as 171; other
					// statuses send 181 with the continue title.
					if (downloadStatus == 0)
					{
						menuPanel.addItem(new MenuItem(LanguageSettings.translate("qtj_download_pause"), 
								171, this, disabledFlags[0]));
					}
					else if (downloadStatus == 1)
					{
						menuPanel.addItem(new MenuItem(firstTitle, 
								171, this, disabledFlags[0]));
					}
					else
					{
						menuPanel.addItem(new MenuItem(firstTitle, 181, this, disabledFlags[0]));
					}
				}
				menuPanel.addItem(new MenuItem(LanguageSettings.translate("qtj_mi_del"), 172, this, disabledFlags[1]));
				menuPanel.addItem(new MenuItem(LanguageSettings.translate("otj_download_manager_task_rename"), 188, this, disabledFlags[2]));				
				menuPanel.addItem(new MenuItem(LanguageSettings.translate("otj_download_manager_again"), 173, this, disabledFlags[3]));
				menuPanel.addItem(new MenuItem(LanguageSettings.translate("otj_download_manager_des"), 174, this, disabledFlags[4]));
			}
		}
		menuPanel.layout();
		// controller.state records that the main menu was opened from the menu key; command 1 reads it to pick
		// the fullscreen log tag.
		this.controller.state = 1;
		BrowserPage page;
		// Action 16 is logged only when the strip does not have focus and a page element is
		// focused.
		if ((!changed)
				&& ((page = getCurrent().browserPage) != null) && (page.getFocusedItem() != null))
		{
			getCurrent();
			Layout.logAction((byte) 16, 1);
		}
	}

	private MenuPanel buildSubMenu(int command)
	{
		// A level-1 menu panel, opened inside the main menu by onKeyCommand.
		MenuPanel subMenu = new MenuPanel(this.canvas, 1);
		BrowserPage page = getCurrent().browserPage;
		BrowserScreen screen = getCurrent();
		switch (command)
		{
		case 3: {
			// Navigation submenu: start page, search, URL input, history and the Facebook submenu
			// (216).
			subMenu.addItem(new MenuItem(LanguageSettings.translate("qtj_browser_start_page"), 36, this, 0));
			subMenu.addItem(new MenuItem(LanguageSettings.translate("qtj_mi_search"), 35, this, 0));
			subMenu.addItem(new MenuItem(LanguageSettings.translate("qtj_browser_input_url"), 8, this, 0));
			subMenu.addItem(new MenuItem(LanguageSettings.translate("qtj_browser_history"), 7, this, 0));
			subMenu.addItem(new MenuItem(LanguageSettings.translate("qtj_menu_facebook_zone"), 216, this, 1));
			break;
		}
		case 5: {
			subMenu.addItem(new MenuItem(LanguageSettings.translate("qtj_mi_operating_intro"), 57, this, 0));
			subMenu.addItem(new MenuItem(LanguageSettings.translate("qtj_mi_feed_back"), 59, this, 0));
			subMenu.addItem(new MenuItem(LanguageSettings.translate("qtj_mi_flux_stat"), 60, this, 0));
			subMenu.addItem(new MenuItem(LanguageSettings.translate("qtj_mi_check_update"), 61, this, 0));
			subMenu.addItem(new MenuItem(LanguageSettings.translate("qtj_network_check"), 86, this, 0));
			subMenu.addItem(new MenuItem(LanguageSettings.translate("qtj_mi_about_us"), 62, this, 0));
			break;
		}
		case 18: {
			Theme theme = Router.getTheme();
			// Copy submenu: each entry is enabled only when the focused element, the page and the
			// theme allow it.
			ElementInfo focused = page.getFocusedItem();
			subMenu.addItem(new MenuItem(LanguageSettings.translate("qtj_clipboard"),
					136, this, 0));
			try
			{
				if ((ClipboardMenu.getInstance().hasItems()) && (focused != null)
						&& ((focused.kind == 4) || (focused.kind == 5)))
				{
					subMenu.addItem(new MenuItem(LanguageSettings.translate("qtj_mi_paste"), 33, getCurrent(), 0));
				}
				else
				{
					subMenu.addItem(new MenuItem(LanguageSettings.translate("qtj_mi_paste"), 33, getCurrent(), 2));
				}
			}
			catch (Exception localException)
			{
			}
			int copyTextState = 0;
			// Copying text needs a focused element with non-empty text; copying a link needs kind
			// 1 with a name; copying a picture link needs kind 2 with a non-empty resourcePath.
			// Each also needs the theme enabled.
			if ((focused == null) || (focused.text == null)
					|| (focused.text.length() <= 0) || (!theme.isEnabled()))
			{
				copyTextState = 2;
			}
			subMenu.addItem(new MenuItem(LanguageSettings.translate("qtj_browser_copy_cur_content"), 72, getCurrent(), copyTextState));
			int state = 0;
			if ((focused == null) || (focused.kind != 1)
					|| (focused.name == null) || (!theme.isEnabled()))
			{
				state = 2;
			}
			subMenu.addItem(new MenuItem(LanguageSettings.translate("qtj_browser_copy_cur_link"), 32, getCurrent(), state));
			state = 0;
			if ((focused == null) || (focused.kind != 2)
					|| (focused.resourcePath == null)
					|| (focused.resourcePath.length() == 0) || (!theme.isEnabled()))
			{
				state = 2;
			}
			subMenu.addItem(new MenuItem(LanguageSettings.translate("qtj_browser_copy_cur_pic_link"), 73, getCurrent(), state));
			state = 0;
			if ((page.getBaseUrl() == null) || (page.getUrl() == null))
			{
				state = 2;
			}
			subMenu.addItem(new MenuItem(LanguageSettings.translate("qtj_browser_copy_cur_page_address"), 31, getCurrent(), state));
			state = 0;
			if (!page.hasDocument())
			{
				state = 2;
			}
			subMenu.addItem(new MenuItem(LanguageSettings.translate("qtj_browser_copy_cur_page_text"), 30, getCurrent(), state));
			break;
		}
		case 49: {
			int state = 2;
			ElementInfo focused = page.getFocusedItem();
			// Opening the focused link in a new or background tab needs a non-empty name and the
			// strip not focused (mode 3).
			if ((this.mode != 3) && (focused != null)
					&& (focused.name != null) && (focused.name.length() > 0))
			{
				state = 0;
			}
			subMenu.addItem(new MenuItem(LanguageSettings.translate("qtj_browser_open_in_newpage"), 50, getCurrent(), state));
			
			subMenu.addItem(new MenuItem(LanguageSettings.translate("qtj_browser_open_in_background"), 159, getCurrent(), state));
			state = 0;
			// The start tab cannot be closed, and close-all is disabled at two tabs or fewer.
			if (current == 0)
			{
				state = 2;
			}
			subMenu.addItem(new MenuItem(LanguageSettings.translate("qtj_browser_close_cur_window"), 53, this, state));
			state = 0;
			if (getCount() <= 2)
			{
				state = 2;
			}
			subMenu.addItem(new MenuItem(LanguageSettings.translate("qtj_browser_close_all_window"), 54, this, state));
			break;
		}
		case 17: {
			// Shortcuts submenu: each label comes from ByteUtil.shortcutLabel for its text key and
			// command code; page commands go to the current page and tab commands to this panel.
			String leftLabel = ByteUtil.shortcutLabel("qtj_browser_up_scroll", 20);
			subMenu.addItem(new MenuItem(leftLabel, 20, getCurrent(), 0));
			String rightLabel = ByteUtil.shortcutLabel("qtj_browser_forward", 10);
			int state = 2;
			if (page.hasNext())
			{
				state = 0;
			}

			subMenu.addItem(new MenuItem(rightLabel, 10, getCurrent(),
					state));
			String topLabel = ByteUtil.shortcutLabel("qtj_browser_to_top_page", 22);
			subMenu.addItem(new MenuItem(topLabel, 22, getCurrent(), 0));
			String downLabel = ByteUtil
					.shortcutLabel("qtj_browser_down_scroll", 19);
			subMenu.addItem(new MenuItem(downLabel, 19, getCurrent(), 0));
			leftLabel = ByteUtil.shortcutLabel("qtj_pop_menu", 144);
			subMenu.addItem(new MenuItem(leftLabel, 144, this, 0));
			String bottomLabel = ByteUtil.shortcutLabel("qtj_browser_to_bottom_page", 21);
			subMenu.addItem(new MenuItem(bottomLabel, 21, getCurrent(), 0));
			state = 0;
			if (getCount() < 2)
			{
				state = 2;
			}
			rightLabel = ByteUtil.shortcutLabel("qtj_browser_pre_tab", 51);
			subMenu.addItem(new MenuItem(rightLabel, 51, this, state));
			leftLabel = ByteUtil.shortcutLabel("qtj_browser_refresh", 2);
			state = 0;
			// Refresh is disabled in the download manager and while a page is loading.
			if (((getCurrent() instanceof DownloadManagerScreen))
					|| (screen.progress >= 0))
			{
				state = 2;
			}
			subMenu.addItem(new MenuItem(leftLabel, 2, getCurrent(), state));
			state = 0;
			if (getCount() < 2)
			{
				state = 2;
			}
			rightLabel = ByteUtil.shortcutLabel("qtj_browser_next_tab", 52);
			subMenu.addItem(new MenuItem(rightLabel, 52, this, state));
			leftLabel = ByteUtil.shortcutLabel("qtj_browser_window_list", 68);
			subMenu.addItem(new MenuItem(leftLabel, 68, this, 0));
			// The fullscreen entry is labelled by the current fullscreen flag but always sends
			// command 1, which toggles it.
			if (this.fullscreen)
			{
				rightLabel = ByteUtil.shortcutLabel("qtj_browser_cancell_fullscreen_mode", 1);
			}
			else
			{
				rightLabel = ByteUtil.shortcutLabel("qtj_browser_open_fullscreen_mode", 1);
			}
			subMenu.addItem(new MenuItem(rightLabel, 1, this, 0));
			break;
		}
		case 27: {
			subMenu.addItem(new MenuItem(LanguageSettings.translate("qtj_browser_open_bookmark"), 109, this, 0));
			int state = 0;
			// Saving a bookmark is disabled on the start tab, in the download manager and for
			// pages without a base URL.
			if ((current == 0) || ((getCurrent() instanceof DownloadManagerScreen))
					|| (null == page.getBaseUrl()))
			{
				state = 2;
			}
			subMenu.addItem(new MenuItem(LanguageSettings.translate("qtj_browser_save_as_bookmark"), 29, this, state));
			break;
		}
		case 140:
			subMenu.addItem(new MenuItem(LanguageSettings.translate("qtj_make_call"), 137, this, 0));
			subMenu.addItem(new MenuItem(LanguageSettings.translate("qtj_send_message"), 138, this, 0));
			break;
		case 71: {
			String rightLabel = LanguageSettings.translate("qtj_skin_standard");
			// The only skin entry sends 157 with priority 0.
			MenuItem menuItem = new MenuItem(rightLabel, 157, this, 8);
			menuItem.priority = 0;
			subMenu.addItem(menuItem);
			break;
		}
		case 69: {
			String rightLabel = LanguageSettings.translate("qtj_skin_setting");
			subMenu.addItem(new MenuItem(rightLabel, 71, this, 1));
			break;
		}
		case 108: {
			int state = 0;
			// Tools submenu: free copy needs a loaded document; copy, brightness and phone open
			// further submenus.
			if (!page.hasDocument())
				state = 2;
			subMenu.addItem(new MenuItem(LanguageSettings.translate("qtj_free_copy"),
					125, this, state));
			subMenu.addItem(new MenuItem(LanguageSettings.translate("qtj_mi_copy"),
					18, this, 1));
			page.getFocusedItem();
			subMenu.addItem(new MenuItem(LanguageSettings.translate("qtj_download_manage"), 190, this, 0));
			String rightLabel = ByteUtil.shortcutLabel("qtj_luminance_adjust", 141);
			subMenu.addItem(new MenuItem(rightLabel, 141, this, 1));
			subMenu.addItem(new MenuItem(LanguageSettings.translate("qtj_browser_clear_data"), 70, this, 0));
			subMenu.addItem(new MenuItem(LanguageSettings.translate("qtj_formfill"), 121, this, 0));
			subMenu.addItem(new MenuItem(LanguageSettings.translate("qtj_ibg_language"), 161, this, 0));
			subMenu.addItem(new MenuItem(LanguageSettings.translate("qtj_phone"), 140, this, 1));
			break;
		}
		case 141: {
			String rightLabel;
			// Brightness entries are listed from the highest to the lowest index in brightnessLevels,
			// each shown as the value followed by "0%" and tagged with its index.
			for (int level = this.controller.brightnessLevels.length - 1; level >= 0; --level)
			{
				rightLabel = new StringBuffer().append(this.controller.brightnessLevels[level]).append("0%").toString();
				MenuItem menuItem = new MenuItem(rightLabel, 156, this, 8);
				menuItem.priority = (byte) level;
				subMenu.addItem(menuItem);
			}
			rightLabel = LanguageSettings.translate("qtj_skin_night");
			MenuItem menuItem = new MenuItem(rightLabel, 157, this, 8);
			menuItem.priority = 1;
			subMenu.addItem(menuItem);
			break;
		}
		case 216: {
			// Entries are disabled (state 2) until an account is connected; once connected, the
			// connect entry turns into a disabled greeting.
			boolean connected = SettingsStore.getInstance().getBoolean(524362);
			String rightLabel = LanguageSettings.translate("qtj_menu_facebook_message");
			String leftLabel = LanguageSettings.translate("qtj_menu_facebook_newfeeds");
			String photoLabel = LanguageSettings.translate("qtj_menu_facebook_photo");
			if(connected){
				char[] userName;
				// A missing stored name, or one starting with a space, is shown as "Null".
				if((userName = SettingsStore.getInstance().readChars(524363)) == null || userName[0]==' '){
					userName = new char[]{'N','u','l','l'};
				}
				// Example: messages label plus a pending count of 3 gives "<label>(3)"; new
				// check-ins mark the feed label and new messages mark the photo label with
				// "(new)".
				rightLabel = new StringBuffer().append(rightLabel)
						.append("(").append(BrowserConfig.pendingCount).append(")").toString();
				if(BrowserConfig.newCheckIn){
					leftLabel = new StringBuffer().append(leftLabel)
							.append("(new)").toString();
				}
				
				if(BrowserConfig.newMessage){
					photoLabel = new StringBuffer().append(photoLabel)
					.append("(new)").toString();
				}
				String greeting = (new StringBuffer().append(
						LanguageSettings.translate("qtj_facebook_hi")).append(" ").append(
								new String(userName))).toString();
				
				// A greeting wider than half of BrowserConfig.screenWidth is cut to its first half of
				// characters plus "...".
				if(UiTheme.getFont().stringWidth(greeting) > (BrowserConfig.screenWidth/2)){
					String half = greeting.substring(0, greeting.length()/2);
					greeting = (new StringBuffer().append(half).append("...")).toString();
				}
                subMenu.addItem(new MenuItem(greeting, 221
                     , this, 2, false));
			}else{
                subMenu.addItem(new MenuItem(LanguageSettings.translate("qtj_menu_facebook_connect"), 221
                    , this, 0, false));
			}

			subMenu.addItem(new MenuItem(leftLabel, 217, this, connected?0:2)); 
			subMenu.addItem(new MenuItem(rightLabel, 218, this, connected?0:2));
			subMenu.addItem(new MenuItem(photoLabel, 219, this, connected?0:2));
			subMenu.addItem(new MenuItem(LanguageSettings.translate("qtj_menu_facebook_logout"), 220, this, connected?0:2));
			break;
		}
		case 152: {
			int state = 0;
			// Splash submenu: set default needs an offer, recover needs a stored splash, and save
			// needs either of them.
			if (!BrowserConfig.hasSplashOffer())
				state = 2;
			subMenu.addItem(new MenuItem(LanguageSettings.translate("qtj_splash_set_default"),153, this, state));
			
			state = 0;
			if (!(BrowserConfig.getSplashSize() > 0))
				state = 2;
			subMenu.addItem(new MenuItem(LanguageSettings.translate("qtj_splash_recover_default"),155, this, state));
			
			state = 0;
			if(BrowserConfig.hasSplashOffer() || BrowserConfig.getSplashSize() > 0){
				state = 0;
			}else{
				state = 2;
			}
			subMenu.addItem(new MenuItem(LanguageSettings.translate("qtj_splash_save"), 154, this, state));

			break;
		}
		default:
			break;
		}
		return subMenu;
	}

	protected final void onKeyEvent(InputEvent event)
	{
		// Keys are first mapped through the theme. For type 257 (key press), event.y holds the
		// MIDP game action: 1 up, 2 left, 5 right, 6 down, 8 fire.
		event = UiTheme.mapKeyEvent(event);

		boolean actionHandled = false;
		if (257 == event.getType())
		{
			// While the tab bar has focus, direction keys switch tabs and fire returns focus to
			// the page. Flag firstLoad is cleared during the switch so the page does not react to it.
			if (this.changed)
			{
				if (2 == event.y)
				{
					getCurrent().browserPage.firstLoad = false;
					actionHandled = true;
					selectPreviousTab();
					Router.getTheme().setEnabled(false);
					getCurrent().browserPage.firstLoad = true;
				}
				else if (5 == event.y)
				{
					getCurrent().browserPage.firstLoad = false;
					actionHandled = true;
					selectNextTab();
					getCurrent().browserPage.firstLoad = true;
				}
				else if (6 == event.y)
				{
					// Down leaves the strip and refocuses the page at its saved cursor;
					// selectionChanged is cleared for a kind 36 item whose attribute 110 is unset.
					resetMode();
					getCurrent().browserPage.firstLoad = false;
					FormPanel form = getCurrent().browserPage.currentDoc;
					form.focusAt(form.cursorX, form.cursorY);
					if (form.currentItem != null)
					{
						form.selectionChanged = true;
						if ((form.currentItem.kind == 36)
								&& (form.currentItem.getString((short) 110) == null))
						{
							form.selectionChanged = false;
						}
					}
					actionHandled = true;
				}
				else if ((event.y == 8) || ((53 == event.x) && (!BrowserConfig.hasNavigationKeys)))
				{
					showContextMenu(true);
					actionHandled = true;
				}
			}
			// Selection mode takes every key press: arrows move the selection, fire ends it (mode
			// 2) or starts it (mode 1), and nothing reaches the page.
			if ((selectMode != 0))
			{
				BrowserScreen screen = getCurrent();
				BrowserPage page = screen.browserPage;
				if (event.y == 2)
				{
					page.moveLeft();
				}
				else if (event.y == 5)
				{
					page.moveRight();
				}
				else if (event.y == 1)
				{
					page.moveUp();
				}
				else if (event.y == 6)
				{
					page.moveDown();
				}
				else if (event.y == 8)
				{

					if (selectMode == 2)
						showContextMenu(false);
					else if(selectMode == 1){
						startTextSelection();
		                canvas.repaintAll();
					}
				}

				if (selectMode == 2)
				{
					showSelectionCount();
				}
				return;
			}
			if (!actionHandled)
			{
				// Keys not used by the strip go to the page, then to the theme's key mapping,
				// tried on the key code first and then on the game action.
				actionHandled = getCurrent().handleEvent(event);
			}
			if (!actionHandled)
			{
				int action = UiTheme.mapKeyCode(event.x);
				if (action == -1)
				{
					action = UiTheme.mapKeyCode(event.y);
				}
				if ((action != -1))
				{
					// Scales FormPanel.scrollSpeed by FormPanel.scrollFactor while it is at most 50,
					// so held keys accelerate.
					if (GameCanvas.keyDown && FormPanel.scrollSpeed <= 50)
					{
						FormPanel.scrollSpeed = (int) (FormPanel.scrollSpeed * FormPanel.scrollFactor);
					}
					onAction(action);
				}

			}
		}
	}

	private void showSelectionCount()
	{
		// Example: 12 selected characters give "12" followed by the translated suffix, shown with
		// duration -1.
		int len = (getCurrent().browserPage.getFocusText()).length();
		String msg = new StringBuffer().append(len).append(
		LanguageSettings.translate("qtj_ibg_n_char_selected")).toString();
		Layout.showToast(msg, -1L);
	}

	/**
	 * Only the first active overlay gets the event: save popup, window list, image view, then
	 * media player. The superclass gets it only if none of them consumed it.
	 */
	protected final boolean dispatchToOverlay(InputEvent event)
	{
		boolean ret = false;

		if ((popup != null) && (popup.isBusy()))
		{
			ret = popup.handleKey(event);
			if (!popup.isBusy())
			{
				// A popup that stops being busy after the key is moved to lastPopup.
				lastPopup = popup;
				popup = null;
			}
		}
		else if ((windowList != null) && (windowList.redrawPending))
		{
			ret = windowList.handleKey(event);
		}
		else if ((imageView != null) && (imageView.pendingRedraw))
		{
			ret = imageView.handleKey(event);
		}
		else if ((mediaPlayer != null) && (mediaPlayer.finished))
		{
			// While the player is active every event is consumed; fire repaints the player and the
			// down and right actions repaint the whole canvas.
			if (event.getType() == 257)
			{
				int gameAction = mediaPlayer.host.getGameAction(event.x);
				if (gameAction == 8)
				{
					mediaPlayer.repaint();
				}
				else if (gameAction == 6 || gameAction == 5)
				{
					mediaPlayer.host.repaintAll();
				}
			}
			ret = true;
		}
		if(!ret){
			ret = super.dispatchToOverlay(event);
		}
		
		return ret;
	}

	protected final void onAction(int action)
	{
		// The action is both run as a command here, with index -1, and passed to the current page,
		// so each of them may react to it.
		onKeyCommand(action, -1);
		getCurrent().onKeyPressed(action);
	}

	protected final void onPointerEvent(InputEvent event)
	{
		boolean processed = false;
		if (selectMode == 0)
		{
			int type;
			// Type 264 is rewritten to 261 on the event itself; the local type keeps 264, so no
			// branch below runs and the event reaches the page as 261.
			if ((type = event.getType()) == 264)
			{
				event.setType(261);
			}
			/* Press on the tab bar */
			if (260 == type)
			{
				dragStartX = event.x;
				if (tabArea.contains(event.x, event.y))
				{
					processed = true;
					draggingTabs = true;
					// Any press on the strip gives it focus (style 3) before the arrow or tab hit
					// is worked out.
					setMode(3);
					int tabNumber = getCount();
					tabNumber = Math.min(tabNumber, 3);
					if (tabNumber >= 2)
					{
						// The outer 7 pixels on each side act as the scroll arrows and move the
						// offset by one within 0 to getCount() - 3.
						if (event.x < tabArea.left + 7)
						{
							if (scrollOffset > 0)
							{
								scrollOffset--;
							}
						}
						else if (event.x > tabArea.left + tabArea.width - 7)
						{
							if (scrollOffset + 3 < getCount())
							{
								scrollOffset++;
							}
						}
						else
						{
							// Tab hit. Example: a 240-pixel strip with three tabs gives (240 - 14)
							// / 3 = 75, so x = 100 selects slot (100 - 7) / 75 = 1, that is tab
							// scrollOffset + 1.
							int tabWidth = (tabArea.width - 7 - 7) / tabNumber;
							int index = (event.x - tabArea.left - 7)
									/ tabWidth;
							selectTab(scrollOffset + index);
							getCurrent().browserPage.firstLoad = true;
						}

					}
				}
			}
			/* Drag across the tab bar */
			else if (261 == type)
			{
				if (draggingTabs)
				{
					processed = true;
					if (getCount() > 1)
					{
						int tabNumber = Math.min(getCount(), 3);
						int tabWidth = (tabArea.width - 7 - 7) / tabNumber;
						if (Math.abs(event.x - dragStartX) > tabWidth)
						{
							// Dragging left scrolls forward. Example: a start at 200, now 110,
							// with 75-pixel tabs moves by 90 / 75 = 1. The result is clamped to 0
							// to getCount() - 3, and the start point moves so the next step is
							// measured from here.
							int offset = (dragStartX - event.x) / tabWidth;
							scrollOffset += offset;
							if (scrollOffset + 3 > getCount())
							{
								scrollOffset = getCount() - 3;
							}
							if (scrollOffset < 0)
							{
								scrollOffset = 0;
							}
							dragStartX = event.x;
							canvas.repaintAll();
						}
					}
				}
				else
				{
					if ((dragStartX > 0) && (getCount() > 1))
					{
						// Outside a strip drag, the start point only follows a movement wider than
						// a third of the canvas.
						if (Math.abs(event.x - dragStartX) > canvas.getBounds().width / 3)
						{
							dragStartX = event.x;
						}
					}
				}
			}
			/* Release after a tab bar press */
			else if ((262 == type))
			{
				if (draggingTabs)
				{
					// The release ends the strip drag and is not passed to the page.
					dragStartX = -1;
					draggingTabs = false;
					processed = true;
				}
			}
		}
		if (processed == false)
		{
			// Touches outside the tab bar return focus to the page in the style matching
			// the fullscreen flag.
			if (!tabArea.contains(event.x, event.y))
			{

				// If the strip had focus, focus goes back to the page in style 1 or 2, matching
				// the fullscreen flag, before the page gets the event.
				if (changed)
				{
					if (fullscreen)
					{
						setMode(1);
					}
					else
					{
						setMode(2);
					}
				}
				BrowserScreen screen = getCurrent();
				screen.handleEvent(event);
				if (selectMode == 2)
				{
					showSelectionCount();
				}
			}
		}
	}

	private boolean selectNextTab()
	{
		int tabNumber = getCount();
		int index = getCurrentIndex();
		// Same bounds guard as selectPreviousTab(): false means no tab change happened.
		if ((getCurrentIndex() < 0) || (getCurrentIndex() > tabNumber - 1) || (tabNumber == 0))
		{
			return false;
		}
		// Moves right, or wraps from the last tab to tab 0 with offset 0. Example: index 2 with
		// offset 0 moves to 3, and since 3 >= 3 the offset becomes 1.
		if (index < tabNumber - 1)
		{
			index++;
			if (index >= scrollOffset + 3)
			{
				scrollOffset = (index - 3) + 1;
			}
		}
		else
		{
			index = 0;
			scrollOffset = 0;
		}
		boolean ret = false;
		if (ret = setCurrent(index))
		{
			// Action 8 is logged only when the switch succeeds.
			Layout.logAction((byte) 8, 1);
		}

		return ret;
	}

	public final boolean selectPreviousTab()
	{
		int tabNumber = getCount();
		int index;
		// False means no tab change: the index is out of range or there are no tabs.
		if (((index = getCurrentIndex()) < 0) || (index > tabNumber - 1) || (tabNumber == 0))
		{
			return false;
		}
		// Moves left, or wraps from tab 0 to the last tab with the offset at getCount() - 3 (at
		// least 0). Example: five tabs wrap from 0 to 4 with offset 2.
		if (index > 0)
		{
			index -= 1;
			if (index < scrollOffset)
			{
				scrollOffset = index;
			}
		}
		else
		{
			index = tabNumber - 1;
			scrollOffset = tabNumber - 3;
			if (scrollOffset < 0)
			{
				scrollOffset = 0;
			}
		}
		boolean ret = false;
		if (ret = setCurrent(index))
		{
			Layout.logAction((byte) 7, 1);
		}
		return ret;
	}

	public final boolean selectTab(int index)
	{
		// Out-of-range indexes return false without touching the offset.
		if ((index < 0) || (index >= getCount()))
		{
			return false;
		}
		return setCurrent(index);
	}

	public final boolean setCurrent(int index)
	{
		// Shifts the strip so the index falls among the three visible slots. Example: offset 0 and
		// index 4 give offset 4 - 3 + 1 = 2.
		if (scrollOffset > index)
		{
			scrollOffset = index;
		}
		if (index >= scrollOffset + 3)
		{
			scrollOffset = index - 3 + 1;
		}
		if ((getCount() - scrollOffset < 3) && (getCount() >= 3))
		{
			if (scrollOffset > 0)
			{
				scrollOffset -= 1;
			}
			else
			{
				index = 2;
			}
		}
		boolean ret = false;
		ret = super.setCurrent(index);
		return ret;
	}

	public final void setMode(int style)
	{
		// An unchanged style does nothing, not even repaint.
		if (style != mode)
		{
			Theme theme = Router.getTheme();
			switch (style)
			{
			case 1:
				// Styles 1 and 2 take focus off the strip and let the current page resume its
				// overlay; style 2 also brings this panel to the front if another panel is shown.
				bounds.top = 8;
				bounds.height = canvas.getBounds().height - 8;
				changed = false;
				getCurrent().resumeOverlay();
				break;
			case 2:
				bounds.top = tabBarHeight;
				bounds.height = canvas.getBounds().height - tabBarHeight - Layout.barHeight;
				if (!canvas.getPanel().equals(this))
				{
					canvas.showPanel(this, false);
				}
				changed = false;
				getCurrent().resumeOverlay();
				break;
			// Style 3 gives focus to the tab bar: every tab's page runs closeOverlay() and the
			// theme gets setEnabled(false) before changed is set.
			case 3:
				bounds.top = tabBarHeight;
				bounds.height = canvas.getBounds().height - tabBarHeight - Layout.barHeight;
				theme.setEnabled(false);
				for (int tabIndex = 0, tabNumber = getCount(); tabIndex < tabNumber; tabIndex++)
				{
					BrowserScreen tabPage = getItem(tabIndex);
					tabPage.closeOverlay();
				}
				if (!canvas.getPanel().equals(this))
				{
					canvas.showPanel(this, false);
				}
				Layout.logAction((byte) 11, Integer.MAX_VALUE);
				changed = true;
				break;
			default:
				break;
			}
			layoutItems();
			// The style is recorded only after layoutItems() has laid out with the new bounds.
			mode = style;
			canvas.repaintAll();
		}
	}

	protected final boolean handleSoftKeys(InputEvent event)
	{
		boolean processed = false;

		// 0x101 is the same key-press type as 257. In fullscreen with no right soft key, the right
		// key starts ImageViewTask on its own thread; pendingLoad is set and the canvas repainted
		// first, so the normal footer shows while it runs.
		if ((0x101 == event.getType()) && (canvas.matchRightKey(event.x)) && (mode == 1) && (rightButton == null))
		{
			processed = true;
			pendingLoad = true;
			canvas.repaintAll();
			Thread thread = new Thread(new ImageViewTask(this));
			thread.start();
		}
		else
		{
			processed = super.handleSoftKeys(event);
		}
		return processed;
	}

	public final void showContextMenu(boolean isCustom)
	{
		// No context menu is built while the current page has a non-negative progress value.
		// Elsewhere that state shows a cancel soft key.
		if (getCurrent().progress >= 0) return;
		
		// An idle download manager gets command 144 itself instead of a context menu.
		if ((getCurrent() instanceof DownloadManagerScreen) && ((DownloadManagerScreen) getCurrent()).isIdle())
		{
			((DownloadManagerScreen) getCurrent()).onKeyPressed(144);
			return;
		}
		// A level-2 menu panel. Its entries depend on the state: the selection menu, the menu for
		// a focused element or for the tab strip when isCustom is set, or form-fill choices
		// otherwise.
		sidePanel = new MenuPanel(this.canvas, 2);
		int status = 0;
		int x = 0;
		int y = 0;
		BrowserPage page = getCurrent().browserPage;
		Theme theme = Router.getTheme();
		ElementInfo focused = page.getFocusedItem();
		if (selectMode == 2)
		{
			String text = page.getFocusText();
			// Copy, search and share need non-empty selected text; call also needs a phone number
			// found in it.
			if ((text == null) || (text.length() <= 0))
			{
				status = 2;
			}
			sidePanel.addItem(new MenuItem(LanguageSettings.translate("qtj_mi_copy"), 130, this, status));
			sidePanel.addItem(new MenuItem(LanguageSettings.translate("qtj_mi_search"), 129, this, status));
			sidePanel.addItem(new MenuItem(LanguageSettings.translate("qtj_sms_share"), 139, this, status));
			int callState = 0;
			if (ByteUtil.findPhoneNumber(text) == null)
				callState = 2;
			sidePanel.addItem(new MenuItem(LanguageSettings.translate("qtj_mi_phone_call"), 145, this, callState));
			// The menu is anchored at x from the focus rectangle's first entry and y from its
			// second plus its third.
			int[] pos = page.getFocusRect();
			x = pos[0];
			y = pos[1] + pos[2];
		}
		else if (isCustom)
		{
			int tabIndex = current;
			// The element menu is used only when a focused element is on screen and the strip does
			// not have focus; otherwise the tab menu is built.
			if ((tabIndex >= 0) && (page != null) && (focused != null)
					&& (isVisible(focused)) && (mode != 3))
			{
				if (focused.kind == 1)
				{
					status = 0;
					if ((focused.name == null) || (focused.name.length() == 0))
					{
						status = 2;
					}
					sidePanel.addItem(new MenuItem(LanguageSettings.translate("qtj_browser_open_in_newpage"), 50, getCurrent(), status));
					sidePanel.addItem(new MenuItem(LanguageSettings.translate("qtj_browser_open_in_background"), 159, getCurrent(), status));
					int closeState = 0;
					if (tabIndex == 0)
					{
						closeState = 2;
					}
					sidePanel.addItem(new MenuItem(LanguageSettings.translate("qtj_browser_close_cur_window"), 53, this, closeState));
					sidePanel.addItem(new MenuItem(LanguageSettings.translate("qtj_free_copy"), 125, this, 0));
					int copyLinkState = 0;
					if ((focused.name == null) || (!theme.isEnabled()))
					{
						copyLinkState = 2;
					}
					sidePanel.addItem(new MenuItem(LanguageSettings.translate("qtj_browser_copy_cur_link"), 32, getCurrent(), copyLinkState));
					sidePanel.addItem(new MenuItem(LanguageSettings.translate("qtj_clipboard"), 136, this, 0));
					int downloadState = 0;

					// Downloading is disabled on the start tab and when
					// BrowserConfig.checkFileApi() is false.
					if ((tabIndex == 0) || (!BrowserConfig.checkFileApi()))
					{
						downloadState = 2;
					}
					ElementInfo element = page.getFocusedItem();
					String url;
					// The picture address resourcePath takes precedence over the link name when
					// deciding whether the target is a known file type.
					if (element.resourcePath != null && element.resourcePath.length() > 0)
					{
						url = element.resourcePath;
					}
					else
					{
						url = element.name;
					}
					url = ByteUtil.getFileName(url);
					int fileType;
					// A positive file type labels the entry as a file download; anything else
					// labels it as a web page download. Both send 115.
					if ((fileType = ByteUtil.getFileType(url)) > 0)
					{
						sidePanel.addItem(new MenuItem(LanguageSettings.translate("qtj_download"), 115, getCurrent(), downloadState));
					}
					else
					{
						sidePanel.addItem(new MenuItem(LanguageSettings.translate("qtj_dowload_webpage"), 115, getCurrent(), downloadState));
					}

				}
				else if (focused.kind == 2)
				{
					status = 0;
					if ((focused.name == null) || (focused.name.length() == 0))
					{
						status = 2;
					}
					sidePanel.addItem(new MenuItem(LanguageSettings.translate("qtj_browser_open_in_newpage"), 50, getCurrent(), status));
					sidePanel.addItem(new MenuItem(LanguageSettings.translate("qtj_browser_open_in_background"), 159, getCurrent(), status));
					int closeState = 0;
					if (tabIndex == 0)
					{
						closeState = 2;
					}
					sidePanel.addItem(new MenuItem(LanguageSettings.translate("qtj_browser_close_cur_window"), 53, this, closeState));
					int copyImageState = 0;
					if ((focused.resourcePath == null) || (focused.resourcePath.length() == 0))
					{
						copyImageState = 2;
					}
					sidePanel.addItem(new MenuItem(LanguageSettings.translate("qtj_browser_copy_cur_pic_link"), 73, getCurrent(), copyImageState));
					int copyLinkState = 0;
					if ((focused.name == null) || (!theme.isEnabled()))
					{
						copyLinkState = 2;
					}
					sidePanel.addItem(new MenuItem(LanguageSettings.translate("qtj_browser_copy_cur_link"), 32, getCurrent(), copyLinkState));
					int downloadState = 0;
					if ((tabIndex == 0) || (!BrowserConfig.checkFileApi()))
					{
						downloadState = 2;
					}
					sidePanel.addItem(new MenuItem(LanguageSettings.translate("qtj_download"), 115, getCurrent(), downloadState));
				}
				else if ((focused.kind == 4) || (focused.kind == 6)
						|| (focused.kind == 5))
				{
					// Form-fill entries appear only off the start tab and while
					// page.isPasswordPageOpen() is true; saving needs both input values non-empty.
					if ((this.current != 0) && (page.isPasswordPageOpen()))
					{
						sidePanel.addItem(new MenuItem(LanguageSettings.translate("qtj_formfill_select"), 121, this, 0));
						String[] values = page.getInputValues();
						int saveState = 0;
						if ((values[0] == null)
								|| (values[0].length() == 0)
								|| (values[1] == null) || (values[1].length() == 0))
						{
							saveState = 2;
						}
						sidePanel.addItem(new MenuItem(LanguageSettings.translate("qtj_formfill_save"), 118, this, saveState));
					}
					int copyState = 0;
					// Copy is disabled for kind 5 inputs, for empty text and while the theme is
					// off.
					if ((focused.text == null) || (focused.text.equals(""))
							|| (!theme.isEnabled()) || (focused.kind == 5))
					{
						copyState = 2;
					}
					sidePanel.addItem(new MenuItem(LanguageSettings.translate("qtj_mi_copy"), 72, getCurrent(), copyState));
					if (ClipboardMenu.getInstance().hasItems())
					{
						sidePanel.addItem(new MenuItem(LanguageSettings.translate("qtj_mi_paste"), 33, getCurrent(), 0));
					}
					else
					{
						sidePanel.addItem(new MenuItem(LanguageSettings.translate("qtj_mi_paste"), 33, getCurrent(), 2));
					}
					status = 0;
					if (tabIndex == 0)
					{
						status = 2;
					}
					sidePanel.addItem(new MenuItem(LanguageSettings.translate("qtj_browser_close_cur_window"), 53, this, status));
					status = 0;
					if (getCount() <= 2)
					{
						status = 2;
					}
					sidePanel.addItem(new MenuItem(LanguageSettings.translate("qtj_browser_close_all_window"), 54, this, status));
				}
				// Element menus open at the element's bottom-right corner, in page coordinates.
				x = focused.left + focused.width;
				y = focused.top + focused.height;
			}
			else
			{
				int closeState = 0;
				if (tabIndex == 0)
				{
					closeState = 2;
				}
				sidePanel.addItem(new MenuItem(LanguageSettings.translate("qtj_browser_close_cur_window"), 53, this, closeState));
				int closeOthersState = 0;
				// Close-others needs at least three tabs when off the start tab, or at least two
				// when on it.
				if (((tabIndex != 0) && (getCount() < 3))
						|| ((tabIndex == 0) && (getCount() < 2)))
				{
					closeOthersState = 2;
				}
				sidePanel.addItem(new MenuItem(LanguageSettings.translate("qtj_browser_close_others_window"), 78, this, closeOthersState));
				int closeAllState = 0;
				if (getCount() <= 2)
				{
					closeAllState = 2;
				}
				sidePanel.addItem(new MenuItem(LanguageSettings.translate("qtj_browser_close_all_window"), 54, this, closeAllState));
				int freeCopyState = 0;
				if (!page.hasDocument())
				{
					freeCopyState = 2;
				}
				sidePanel.addItem(new MenuItem(LanguageSettings.translate("qtj_free_copy"), 125, this, freeCopyState));
				int savePageState = 0;
				if ((tabIndex == 0)
						|| (!page.hasDocument()))
				{
					savePageState = 2;
				}
				sidePanel.addItem(new MenuItem(LanguageSettings.translate("qtj_dowload_webpage"), 160, this, savePageState));
				// place the menu under the current tab when several tabs are visible
				int tabNumber = getCount();
				int tabs = Math.min(tabNumber, 3);
				if (tabs > 1)
				{
					// The tab menu is placed under the current tab's slot. Example: a 240-pixel
					// panel with three visible tabs gives a step of (240 - 16) / 2 / 2 = 56,
					// starting at x = 9.
					tabWidth = (((Panel) this).bounds.width - 16) / 2 / (tabs - 1);
					int slotX = ((Panel) this).bounds.left + 8 + 1;
				
					for (int slot = scrollOffset; slot < tabs
							+ scrollOffset; slot++)
					{

						int index;
						if ((index = slot % tabNumber) == getCurrentIndex())
						{
							x = slotX;
							break;
						}
						slotX += tabWidth;
					}
				}

				// When the current tab is not among the visible slots, the menu is centred
				// horizontally; y = 0 puts it at the top of the page area.
				if (x == 0)
				{
					x = bounds.left + (bounds.width - sidePanel.getWidth()) / 2;
				}
				y = 0;
			}
		}
		else if ((page != null) && (focused != null) && (isVisible(focused)))
		{
			sidePanel.addItem(new MenuItem(LanguageSettings.translate("qtj_input_show"), 119, getCurrent(), 0));
			sidePanel.addItem(new MenuItem(LanguageSettings.translate("qtj_formfill_setting"), 121, this, 4));
			// At most the first three saved form entries are listed, each tagged with its position
			// in formFillEntries; command 121 with a non-negative index looks up that list.
			int entryCount = BookmarkTree.formFillEntries.size() > 3 ? 3 : BookmarkTree.formFillEntries.size();
			for (int entryIndex = 0; entryIndex < entryCount; entryIndex++)
			{
				String[] entry = (String[]) BookmarkTree.formFillEntries.elementAt(entryIndex);
				String title = entry[1];
				MenuItem menuItem = new MenuItem(title, 121, this, 8);
				menuItem.priority = (byte) entryIndex;
				sidePanel.addItem(menuItem);
			}
			x = focused.left + focused.width;
			y = focused.top + focused.height;
		}
		// An empty menu is dropped, so the rest of the UI sees sidePanel as null and no menu is shown.
		if (sidePanel.getItemCount() > 0)
		{
			sidePanel.layout();
			// Positions are turned from page coordinates into canvas coordinates.
			x += bounds.left;
			y += bounds.top;
			// Keeps the context menu on screen: it is shifted left so its right edge stays 5
			// pixels inside the bounds. It is also lifted so it ends above the soft-key bar of
			// height Layout.barHeight.
			if (x + sidePanel.getWidth() > bounds.width)
			{
				// Example: a 240-pixel width with a 100-pixel menu at x = 180 moves it to 240 -
				// 100 - 5 = 135.
				x = bounds.width - sidePanel.getWidth() - 5;
			}
			if (y + sidePanel.getHeight() > canvas.getBounds().height - Layout.barHeight)
			{
				y = canvas.getBounds().height - Layout.barHeight - sidePanel.getHeight();
			}
			sidePanel.setPosition(x, y);
			canvas.repaintAll();
		}
		else
		{
			sidePanel = null;
		}
	}

	private boolean isVisible(ElementInfo element)
	{
		if (element == null)
		{
			return false;
		}
		int y;
		// Visible means the element's vertical span overlaps 0 up to bounds.height; horizontal
		// position is not checked.
		if (((y = element.top) < bounds.height)
				&& (y + element.height > 0))
		{
			return true;
		}
		return false;
	}

 	public final void showSavePopup(byte type, String title, String link, long fileSize, int tabIndex, Hashtable form)
	{
		String temp;
		if ((link != null) && (link.length() >= 8))
		{
			if (link.startsWith("page://"))
			{
				int index;
				if ((index = link.indexOf("http://")) == -1)
				{
					index = link.indexOf("https://");
				}
				link = link.substring(index);
			}
			temp = link;
		}
		else
		{
			temp = link;
		}
		// The popup carries the form table, file size and source tab index; setting it busy makes
		// it the active overlay for keys, painting and soft keys.
		popup = new SavePathScreen(type, this, title, temp,
				controller);
		popup.headers = form;
		popup.size = fileSize;
		popup.lastResult = tabIndex;
		popup.setBusy(true);
		canvas.repaintAll();
	}

	protected final boolean tryDrawOverlay(Graphics g)
	{
		boolean paintEnd = false;
		Rect rect = ByteUtil.getClipRect(g);
		// Repaints only the top overlay whose bounds intersect the clip; the page below is
		// painted by the superclass only if neither overlay is hit.
		if ((popup != null) && (popup.bounds.intersects(rect)))
		{
			popup.paintContent(g);
			paintEnd = true;
		}
		else if ((windowList != null) && (windowList.bounds.intersects(rect)))
		{
			windowList.paint(g);
			paintEnd = true;
		}
		else if (super.tryDrawOverlay(g))
		{
			paintEnd = true;
		}

		return paintEnd;
	}

	// Lets ImageViewTask reset the pending-load flag set in handleSoftKeys(InputEvent).
	static boolean clearPendingLoad(BrowserTabCanvas canvas, boolean value)
	{
		canvas.pendingLoad = false;
		return false;
	}
}
