package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BrowserTabCanvas extends SelectableList implements ActionListener {

	private int tabBarHeight = UiTheme.getFont().getHeight() + 6;

	private static int tabWidth;

	private int scrollOffset = 0;

	public BrowserMenu controller;

	private Image tabIcon;

	private long lastRepaintTime;

	private final Rect tabArea = new Rect();

	private boolean dragging2 = false;

	private int dragStartX = -1;

	public BrowserWindowList windowList = null;

	private boolean pendingLoad = false;

	private SavePathScreen popup = null;

	private ImageScreen imageView = null;

	private MusicCanvas mediaPlayer = null;
	
	private byte selectMode = 0;
	
	public static String openedPath = null;

	private static String openedFileName = null;

	private SavePathScreen lastPopup = null;

	public BrowserTabCanvas(GameCanvas canvas)
	{
		super(canvas);
		clearBackground = true;
		layout();
	}

	public final void layout()
	{
		tabBarHeight = UiTheme.getFont().getHeight() + 6;
		// Layout depends on the current style e: fullscreen keeps only the 8-pixel handle, and
		// other styles also reserve the tab bar and soft-key height.
		if (mode == 1)
		{
			bounds = new Rect(0, 8, canvas.getBounds().width, canvas.getBounds().height - 8);
		}
		else
		{
			bounds = new Rect(0, tabBarHeight, canvas.getBounds().width, canvas.getBounds().height - tabBarHeight
					- Layout.barHeight);
		}
		tabArea.setBounds(0, 0, bounds.width, tabBarHeight);
		layoutItems();
	}

	protected final void renderContent(Graphics graphics)
	{
		BrowserScreen tabpagescreen = getCurrent();
		if (tabpagescreen != null)
		{
			if (mode != 1)
			{
				// The page paints in its own coordinates, so the origin is shifted below the tab
				// bar and restored right after. Otherwise the later clip test and tab bar would be
				// drawn offset.
				graphics.translate(0, tabBarHeight);
				tabpagescreen.paintContent(graphics);
				graphics.translate(0, -tabBarHeight);
				Rect rect = ByteUtil.getClipRect(graphics);
				// The tab bar is redrawn only if the current clip intersects the strip from 0 to
				// tabBarHeight, so partial repaints below it skip this work.
				if (ByteUtil.overlapsRect(rect.left, rect.top, rect.width, rect.height, 0, 0, ((Panel2) this).bounds.width,
						tabBarHeight))
				{
					drawTabBar(graphics);
				}
			}
			else
			{
				// Fullscreen reserves an 8-pixel handle strip at the top in place of the tab bar.
				graphics.translate(0, 8);
				tabpagescreen.paintContent(graphics);
				graphics.translate(0, -8);
				drawFullscreenHandle(graphics);
			}
		}
	}

	protected final void renderFooter(Graphics graphics)
	{
		BrowserScreen tabPage = getCurrent();
		// In fullscreen with nothing pending or open, only the component i is placed flush against
		// the bottom of the bounds. The normal footer is not drawn.
		if ((mode == 1) && !this.pendingLoad && menuPanel == null && sidePanel == null
				&& alertPanel == null && (tabPage.progress < 0))
		{
			if (message != null)
			{
				message.setPosition(0, this.bounds.top + this.bounds.height - message.bounds.height);
			}
		}
		else
		{
			// Any open menu, dialog or page e state pushes layout event 11 with Integer.MAX_VALUE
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
		super.renderLayers(graphics);
		BrowserScreen tabPage = i();
		if ((tabPage.e >= 0) && (f == null))
		{
			tabPage.a(3, a.m().d - Layout.b,
					((Displayable) a).getWidth() - 3
							- UiTheme.b().stringWidth(LanguageSettings.translate("qtj_game_cancel")),
					Layout.b, graphics);
		}
		if ((this.windowList != null) && (this.windowList.c))
		{
			this.windowList.a(graphics);
		}
		if ((this.popup != null) && (this.popup.g()))
		{
			this.popup.a(graphics);
		}
		if ((this.imageView != null) && (this.imageView.d))
		{
			this.imageView.a(graphics);
		}
		if ((this.mediaPlayer != null) && (this.mediaPlayer.a))
		{
			this.mediaPlayer.paint(graphics);
		}
	}

	public final void a(int command, int i)
	{
		// Command 999 comes from the "Handler Menu" item and bypasses the superclass dispatch.
		if (command == 999)
		{
			ScreenManager.a.c();
			return;
		}
		// The superclass handles the command first; cases that break, or have no case here, still
		// get only that handling.
		super.a(command, i);
		BrowserPage page = i().d;
		switch (command)
		{
		case 1:
			// m tracks fullscreen: toggling switches between style 1 and 2. BrowserConfig.loggedIn
			// mirrors m after either branch.
			if (this.m)
			{
				this.m = false;
				e(2);
				Layout.a((byte) 17, 1);
			}
			else
			{
				this.m = true;
				e(1);
				String s = Layout.a(command, "qtj_browser_cancell_fullscreen_mode");
				if (s != null)
				{
					a(s, false);
				}
				if (this.controller.E == 0)
				{
					BrowserMenu.e("othfs");
				}
				else if (this.controller.E == 1)
				{
					BrowserMenu.e("mfs");
				}
			}
			BrowserConfig.loggedIn = this.m;
			BrowserMenu.u();
			return;
		case 54:
			m();
			return;
		case 53: {
			// Closing a tab would overwrite the flag j on the new current page, so it is saved
			// first and restored onto the page that takes its place.
			boolean flag1 = i().d.j;
			String s = PageTracker.a().d();
			b(n);
			i().d.j = flag1;
			// Pulls the tab window back one slot after a close, then moves it forward again if the
			// current tab would fall more than two slots right of it.
			scrollOffset = scrollOffset - 1;
			if (scrollOffset < 0)
			{
				scrollOffset = 0;
			}
			if (n - scrollOffset > 2)
			{
				scrollOffset = scrollOffset + 1;
			}
			// If the page address before the close equals SavePathScreen.j, the last save dialog
			// is reopened.
			if ((SavePathScreen.j != null) && (SavePathScreen.j.equals(s)))
			{
				popup = lastPopup;
				popup.b(true);
				a.b();
				return;
			}
			break;
		}
		case 144:
			BrowserMenu.e("5_Shortcuts");
			b(true);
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
			g.a(buildSubMenu(command), command);
			return;
		case 3:
		case 27:
			ByteUtil.d = 1;
			g.a(buildSubMenu(command), command);
			return;
		case 9:
			f(0);
			return;
		case 16:
			return;
		case 8:
			BrowserMenu.e("InputM");
			this.controller.p();
			return;
		case 137:
			this.controller.c(null);
			return;
		case 138:
			this.controller.d(null);
			return;
		case 139: {
			String s = page.U();
			p();
			this.controller.d(s);
			return;
		}
		case 145: {
			String s = page.U();
			p();
			this.controller.c(ByteUtil.k(s));
			return;
		}
		case 125:
			BrowserMenu.e("Freecopy");
			selectMode = 1;
			Layout.a((byte) 12, 1);
			page.T();
			n();
			i().s();
			Router.e().a(false);
			break;
		case 136: {
			BrowserMenu.e("ClipBoard");
			ClipboardMenu clipboard;
			if ((clipboard = ClipboardMenu.a()).b()) {
				clipboard.a(null, controller);
				return;
			}
			a(LanguageSettings.translate("qtj_clipboard_null"), false);
			break;
		}
		case 130: {
			String s = page.U();
			p();
			ClipboardMenu.a().a(s);
			a(LanguageSettings.translate("qtj_copy_success"), false);
			break;
		}
		case 128: {
			startTextSelection();
			a.b();
			break;
		}
		case 129: {
			String s = page.U();
			p();
			controller.b(s);
			break;
		}
		case 147: {
			controller.j();
			return;
		}
		case 157:
			controller.C = true;
			controller.a((byte) 10);
			Layout.a((byte) 18, 1);
			break;
		case 156:
			if (i >= 0)
			{
				BrowserMenu.e("mba");
				controller.C = false;
				controller.a(controller.B[i]);
				Layout.a((byte) 18, 1);
			}
			else
			{
				BrowserMenu.e("othba");
				controller.s();
			}
			break;

		case 180:
			this.f = null;
			a.b();
			break;
		case 192: {
			this.f = null;
			// The return value of i() is ignored here.
			i();
			DownloadFile file = (DownloadFile) DownloadManagerScreen.C().h();
			openedPath = file.a;
			openedFileName = FileManager.a(file.a, file.j);
			try {
				// The file type from ByteUtil.a picks the viewer: 0 opens an image, and ByteUtil.b
				// and ByteUtil.c open MusicCanvas in those modes.
				if (ByteUtil.a(file.a) == 0) {
					BrowserMenu.e("DM_picopen");
					imageView = new ImageScreen(this, controller);
					imageView.c = ByteUtil.n(openedFileName);

				} else if (ByteUtil.a(file.a) == ByteUtil.b) {
					BrowserMenu.e("DM_musicopen");
					mediaPlayer = new MusicCanvas(a, this, openedFileName,
							ByteUtil.b);
				} else if (ByteUtil.a(file.a) == ByteUtil.c) {
					BrowserMenu.e("DM_3gpopen");
					mediaPlayer = new MusicCanvas(a, this, openedFileName,
							ByteUtil.c);
				}
			} catch (Exception ex) {
				showImageError(LanguageSettings.translate("qtj_open_pic_error"));
				if (mediaPlayer != null) {
					mediaPlayer.b();
					mediaPlayer.c();
				}

			} catch (Throwable er) {
				showImageError(LanguageSettings.translate("qtj_open_pic_error"));
				if (mediaPlayer != null) {
					mediaPlayer.b();
					mediaPlayer.c();
				}
			}
			// Only one viewer is shown. If neither was created and no error screen set imageView,
			// mediaPlayer is null here.
			if (imageView != null) {
				imageView.b(true);
			} else {
				mediaPlayer.a(true);
			}

			a.b();

			break;
		}
		case 190:
			controller.c(1);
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
			i().a(command);
			return;
		case 62:
			controller.h();

			break;
		case 86:
			controller.l();

			break;

		case 68: {
			BrowserMenu.e("11_Shortcuts");
			BrowserMenu.e("10_Shortcuts");

			windowList = new BrowserWindowList(a, this);
			windowList.b(true);
			if (j() > 1) {
				Layout.a((byte) 19, 1);
			}
			a.b();
			break;
		}
		case 59: {
			String s = BrowserConfig.b("4");

			controller.b(s, false);

			break;
		}
		case 58: {
			String s = BrowserConfig.b("3");

			controller.b(s, false);

			break;
		}
		case 61: {
			f = new ScrollableListPanel(a,
					LanguageSettings.translate("qtj_chkupdt_wait"), 4,
					BrowserMenu.v, true);

			controller.a.c();

			break;
		}

		case 78:
			l();
			scrollOffset = 0;
			break;
		case 28:
			controller.o();
			break;
		case 37:
			f = new ScrollableListPanel(a,
					LanguageSettings.translate("otj_exit_tip"), 5,
					BrowserMenu.b, true);

			break;
		case 29: {
			BrowserMenu.e("SaveBookmark");
			String title = page.H();
			String currentAddr = page.F();
			String originAddr = page.G();

			// If the current address has the same host as the origin address, the origin address
			// is bookmarked instead.
			if (currentAddr != null && originAddr != null) {
				String currentHost = UrlUtil.a(true, currentAddr);
				String originHost = UrlUtil.a(true, originAddr);
				if (currentHost != null
						&& currentHost.equalsIgnoreCase(originHost)) {
					currentAddr = originAddr;
				}
			}
			controller.a(title, currentAddr);
			break;
		}

		case 109: {
			BrowserMenu.e("Bmclick");
			controller.o();
			break;
		}
		case 35: {
			controller.e();
			break;

		}

		case 51:
			if (j() > 1) {
				i().d.j = false;
				BrowserMenu.e("7_Shortcuts");
				q();
				n();
				// Re-applying the current style is a no-op because e(int) ignores an unchanged
				// style.
				e(e);
				return;
			}
			break;
			
		case 52:
			if (j() > 1) {
				i().d.j = false;
				BrowserMenu.e("9_Shortcuts");
				selectNextTab();
				n();
				e(e);
				return;
			}
			break;

		case 148:
			break;
		case 99: {
			int type = f.b();
			if (type == BrowserMenu.w) {
				controller.a.d();
			} else if (type == BrowserMenu.x) {
				controller.f();
			} else if (type == BrowserMenu.c) {
				BrowserPage vm = i().d;
				vm.b(false);
			}
			f = null;
			a.b();
			break;
		}

		case 176: {
			BrowserScreen status = i();
			if (status instanceof DownloadManagerScreen) {
				((DownloadManagerScreen) status).b(this.f.a);
			}
			f = null;
			break;
		}
		case 178: {
			f = null;
			BrowserScreen status = i();
			if (status instanceof DownloadManagerScreen) {
				((DownloadManagerScreen) status).y();
			}
			break;
		}
		case 197:
			if ((popup != null) && (popup.g != null)) {
				// Cancel on a dialog of type BrowserMenu.i closes only that inner dialog. Any
				// other type also disposes the whole save popup.
				if (popup.g.b() == BrowserMenu.i) {
					popup.g = null;
				} else {
					popup.g = null;
					popup.f();
					popup = null;
				}
				((Canvas) a).repaint();
				return;
			}
			break;
		case 196:
			if ((popup != null) && (popup.g != null)) {
				if (popup.g.b() == BrowserMenu.h) {
					popup.g = null;
					if (popup.h()) {
						popup = null;
					}

				} else if (popup.g.b() == BrowserMenu.i) {
					popup.g = null;
					// The save popup is parked in lastPopup so command 53 can reopen it when
					// SavePathScreen.j matches the page after a tab close.
					if ((SavePathScreen.j = controller.a(LanguageSettings
							.translate("qtj_general_setting_url"), false)) != null) {
						popup.k = true;
					}

					lastPopup = popup;
					popup = null;
				} else {
					popup.g = null;
				}

				((Canvas) a).repaint();
				return;
			}
			break;
		case 206:
			closeMediaPlayer();
			break;

		case 207:
			if (mediaPlayer != null) {
				mediaPlayer.a();
				mediaPlayer.d();
			}
			break;

		case 154:
			if (BrowserConfig.T > 0) {
				showSavePopup((byte) 5, "splash.png", null, BrowserConfig.T, -1, null);

			}
			break;

		case 215:
			if (imageView != null) {
				imageView.e();
				imageView.d();

			}

			break;
		case 214:
			// This branch dereferences imageView.f without the null check of the first branch.
			if (imageView != null && imageView.g() && !imageView.f) {
				imageView.f();
				imageView = null;
				((Canvas) a).repaint();
			} else if (imageView.f) {
				imageView.e();
				imageView.d();

			}

			break;

		case 217:
			// Opening any Facebook entry clears BrowserConfig.ar whenever a new-feed flag or
			// message count is pending.
			if ((BrowserConfig.ao) || (BrowserConfig.ap) || (BrowserConfig.an > 0)) {
				BrowserConfig.ar = false;
			}
			controller.b(BrowserConfig.as, false);
			BrowserConfig.E();
			break;
		case 218:
			if ((BrowserConfig.ao) || (BrowserConfig.ap) || (BrowserConfig.an > 0)) {
				BrowserConfig.ar = false;
			}
			controller.b(BrowserConfig.at, false);
			BrowserConfig.E();
			break;
		case 219:
			if ((BrowserConfig.ao) || (BrowserConfig.ap) || (BrowserConfig.an > 0)) {
				BrowserConfig.ar = false;
			}
			controller.b(BrowserConfig.au, false);
			BrowserConfig.E();
			break;
		case 220:
			controller.a(LanguageSettings.translate("qtj_facebook_logout_tips"), 2,BrowserMenu.A);
			break;
		case 221: {
			// Connect goes to the connect address only when record 524362 reports not connected.
			boolean isConnected = RecordStore.a().e(524362);
			if (!isConnected) {
				controller.b(BrowserConfig.a(), false);
				return;
			}
			break;
		}
		case 4:
			controller.m();
			return;
		case 7:
			controller.b(1);
			return;
		case 36:
			c(0);
			return;
		case 57:
			controller.k();
			return;
		case 60:
			TrafficStatsScreen.a(a);
			return;
		case 70:
			controller.n();
			return;
		case 98:
			handleDialogOk();
			return;
		case 106:
			f(this.windowList.f());
			this.windowList.e();
			return;
		case 107:
			this.windowList.e();
			return;
		case 112:
			// While popup.f is set, OK and cancel only leave that inner state before the popup
			// itself is confirmed or closed.
			if (popup.f) {
				popup.e();
				popup.f = false;
			}
			a.b();
			return;
		case 113:
			if (popup.f) {
				popup.f = false;
			} else {
				popup.b(false);
				if (popup.k) {
					q();
				}
				popup = null;
			}
			a.b();
			return;
		case 118: {
			BrowserPage vm = i().d;
			String[] formEntry = vm.Q();
			controller.a(vm.H() + "-" + formEntry[0], formEntry[0], formEntry[1]);
			return;
		}
		case 121:
			if (i >= 0) {
				String[] entry = (String[]) BookmarkTree.c.elementAt(i);
				controller.b(entry[1], entry[2]);
				return;
			}
			controller.r();
			return;
		case 126:
			p();
			return;
		case 127:
			b(false);
			return;
		case 143:
			return;
		case 146: {
			StringBuffer buffer = new StringBuffer(ServiceUrls.v);
			String title = null;
			String address = null;
			// Title and address are sent empty unless the current tab index is non-zero.
			if (h() != 0) {
				title = page.H();
				address = page.G();
			}
			buffer.append("?title=").append(UrlUtil.a(title, true)).append("&addr=").append(UrlUtil.a(address, true));
			controller.b(buffer.toString(), false);
			return;
		}
		case 153: {
			int result = BrowserConfig.B();
			String s = LanguageSettings.translate("qtj_splash_set_success");
			if (result == -1) {
				s = LanguageSettings.translate("qtj_splash_set_error");
			}
			a(s, false);
			return;
		}
		case 155:
			BrowserConfig.D();
			return;
		case 160:
			showSavePopup((byte) 4, page.H(), page.G(), 0L, h(), null);
			return;
		case 161: {
			LanguageSelectScreen languageScreen = new LanguageSelectScreen(controller);
			languageScreen.a();
			return;
		}
		default:
			break;
		}
	}

	public final void closeMediaPlayer() {
		if (this.mediaPlayer != null) {
			this.mediaPlayer.b();
			this.mediaPlayer.c();
			((Canvas) a).repaint();
		}
	}

	public final void showImageError(String msg) {
		if (this.imageView == null) {
			this.imageView = new ImageScreen(this, this.controller);
		}
		this.imageView.e = new ScrollableListPanel(this.a, msg, 3,
				BrowserMenu.d, true);

		this.imageView.d = true;
	}

	private void startTextSelection() {
		selectMode = 2;
		i().d.S();
		d = false;
		Router.e().a(false);
	}
	
	public final void p() {
		if (selectMode != 0) {
			selectMode = 0;
			i().d.R();
			Router.e().a(!d);
			Layout.a(null, 0L);

		}
	}
	private void handleDialogOk()
	{
		int type = this.f.b();
		// Dialog family 5 stores its value in BrowserMenu.t before any type-specific action.
		if (f.c() == 5)
		{
			BrowserMenu.t = f.a;
			this.controller.f();
		}
		// The dialog is cleared before the type dispatch, so actions below that open a new dialog
		// are not erased by it.
		f = null;
		a.b();
		if ((type == BrowserMenu.w) || (type == BrowserMenu.x))
		{
			this.controller.i();
		}
		else if (type == BrowserMenu.v)
		{
			this.controller.a.a = null;
		}
		else if (type == BrowserMenu.y)
		{
			l();
			scrollOffset = 0;
		}
		else if (type == BrowserMenu.c)
		{
			BrowserPage vm = i().d;
			String[] bookmark = vm.Q();
			this.controller.a(vm.H() + "-" + bookmark[0], bookmark[0], bookmark[1]);
			vm.b(false);
		}
		else if (type == BrowserMenu.f)
		{
			this.controller.l();
		}
		else if (type == BrowserMenu.n)
		{
			i().d.X();
		}
		else if (type == BrowserMenu.g)
		{
			i().a(2);
		}
		else if (type == BrowserMenu.z)
		{
			LanguageSettings settings = LanguageSettings.a();
			BrowserMenu.e("changeLang");
			settings.a(LanguageSelectScreen.a);
			this.controller.a();
			BrowserConfig.R = null;
			this.controller.a((byte[]) null);
			BrowserConfig.c();
			BrowserConfig.G();
			NetSyncController.instance.e();
		}
		else
		{
		  if (type == BrowserMenu.A)
		  {
			if ((BrowserConfig.ao) || (BrowserConfig.ap) || (BrowserConfig.an > 0)) {
				BrowserConfig.ar = false;
			}
			BrowserConfig.F();
			BrowserConfig.E();
			CookieStore cookies = CookieStore.a();
			// Removes only the exact ".facebook.com" key from the cookie table.
			String domain = ".facebook.com";
			if (cookies.a.containsKey(domain)) {
				cookies.a.remove(domain);
			}
		  }
		}
	}

	/**
	 * Picks the two soft-key items by priority: selection modes, save popup, image view, media
	 * player, window list, dialog, menus, then page state.
	 */
	protected final void f() {
		if (selectMode == 1) {
			this.j = new MenuItem(
					LanguageSettings.translate("qtj_free_copy_start"),
					128, this, 0);
			this.k = new MenuItem(
					LanguageSettings.translate("qtj_game_cancel"), 126, this,
					0);
			return;
		}
		if (selectMode == 2) {
			if (h != null) {
				this.j = new MenuItem(
						LanguageSettings.translate("qtj_mi_choose"),
						90, this, 0);
				this.k = new MenuItem(
						LanguageSettings.translate("qtj_game_cancel"), 91, this,
						0);
				return;
			}
			this.j = new MenuItem(
					LanguageSettings.translate("qtj_free_copy_end"),
					127, this, 0);
			this.k = new MenuItem(
					LanguageSettings.translate("qtj_game_cancel"), 126, this,
					0);
			return;
		}
		this.j = new MenuItem(LanguageSettings.translate("qtj_mi_menu"),
				87, this, 0);
		this.k = null;
		// On tab 0 the right soft key offers bookmarks instead of close.
		if (n == 0) {
			this.k = new MenuItem(
					LanguageSettings.translate("qtj_browser_bookmark"), 109,
					this, 0);
		}
		if ((popup != null) && (popup.g())) {
			if (popup.g == null) {
				if ((popup.c == 1) || (popup.c == 5)
						|| (6 == popup.c)) {
					this.j = new MenuItem(
							LanguageSettings.translate("qtj_game_ok"), 112,
							this, 0);
					this.k = new MenuItem(
							LanguageSettings.translate("qtj_game_cancel"), 113,
							this, 0);
					return;
				}
				this.j = new MenuItem(
						LanguageSettings.translate("qtj_mi_choose"), 112,
						this, 0);
				this.k = new MenuItem(
						LanguageSettings.translate("qtj_game_back"), 113, this,
						0);
				return;
			}
			if (popup.g.b() == BrowserMenu.d) {
				this.j = new MenuItem(LanguageSettings.translate("qtj_game_ok"),
						196, this, 0);
				this.k = null;
				return;
			}
			if (popup.g.b() == BrowserMenu.h) {
				this.j = new MenuItem(LanguageSettings.translate("qtj_game_ok"),
						196, this, 0);
				this.k = new MenuItem(
						LanguageSettings.translate("qtj_game_cancel"), 197,
						this, 0);
				return;
			}
			if (popup.g.b() == BrowserMenu.i) {
				this.j = new MenuItem("details", 196, this, 0);
				this.k = new MenuItem(
						LanguageSettings.translate("qtj_game_cancel"), 197,
						this, 0);
				return;
			}
		} else if ((imageView != null) && (imageView.d)) {
			if ((imageView.e != null)
					&& (imageView.e.c() == 3)) {
				this.j = null;
				this.k = new MenuItem(
						LanguageSettings.translate("qtj_game_back"), 214, this,
						0);
				return;
			}
			this.j = new MenuItem(LanguageSettings.translate("qtj_browser_open_fullscreen_mode"), 215, this, 0);
            this.k = new MenuItem(LanguageSettings.translate("qtj_game_back"), 214, this, 0);
			return;

		} else if ((mediaPlayer != null) && (mediaPlayer.a)) {
			this.j = new MenuItem(LanguageSettings.translate("qtj_music_play"),
					207, this, 0);
			this.k = new MenuItem(LanguageSettings.translate("qtj_game_back"),
					206, this, 0);
			return;
		} else if ((this.windowList != null) && (this.windowList.c)) {
			this.j = new MenuItem(LanguageSettings.translate("qtj_mi_choose"),
					106, this, 0);
			this.k = new MenuItem(LanguageSettings.translate("qtj_game_back"),
					107, this, 0);
			return;
		} else if (f != null) {
			this.j = new MenuItem(LanguageSettings.translate("qtj_game_ok"),
					98, this, 0);
			int family = f.c();
			if ((family == 1) || (family == 3)) {
				this.k = null;
			} else {
				this.k = new MenuItem(
						LanguageSettings.translate("qtj_game_cancel"), 99,
						this, 0);
			}
			int type = f.b();
			if (type == BrowserMenu.w) {
				this.j = new MenuItem(
						LanguageSettings.translate("qtj_browser_viewdetail"),
						98, this, 0);
				this.k = new MenuItem(
						LanguageSettings.translate("qtj_game_cancel"), 99,
						this, 0);
			} else if (type == BrowserMenu.x) {
				this.j = new MenuItem(
						LanguageSettings.translate("qtj_browser_viewdetail"),
						98, this, 0);
				this.k = new MenuItem(
						LanguageSettings.translate("qtj_game_exit"), 99, this,
						0);
			} else if (type == BrowserMenu.y) {
				this.j = new MenuItem(LanguageSettings.translate("qtj_mi_close"), 98, this, 0);
				this.k = new MenuItem(LanguageSettings.translate("qtj_game_cancel"), 99, this, 0);
			} else if (type == BrowserMenu.g) {
				this.j = new MenuItem(LanguageSettings.translate("qtj_mi_retry"), 98, this, 0);
				this.k = new MenuItem(LanguageSettings.translate("qtj_game_cancel"), 99, this, 0);
			} else if (type == BrowserMenu.f) {
				this.j = new MenuItem(LanguageSettings.translate("qtj_mi_retry"), 98, this, 0);
				this.k = new MenuItem(LanguageSettings.translate("qtj_game_cancel"), 99, this, 0);
			} else if (type == BrowserMenu.z) {
				this.j = new MenuItem(LanguageSettings.translate("qtj_ibg_language_setting_continue"), 98, this, 0);
			} else if (f.b() == BrowserMenu.j) {
				this.j = new MenuItem(
						LanguageSettings.translate("qtj_game_ok"), 178, this, 0);
				this.k = new MenuItem(
						LanguageSettings.translate("qtj_game_cancel"), 99,
						this, 0);
			} else if (f.b() == BrowserMenu.j) {
				this.j = new MenuItem(
						LanguageSettings.translate("qtj_game_ok"), 178, this, 0);
				this.k = new MenuItem(
						LanguageSettings.translate("qtj_game_cancel"), 99,
						this, 0);
			} else if (f.b() == BrowserMenu.s) {
				this.j = new MenuItem(
						LanguageSettings.translate("qtj_game_ok"), 180, this,
						0);
				this.k = null;
			} else if (f.b() == BrowserMenu.l) {
				this.j = new MenuItem(
						LanguageSettings.translate("qtj_game_ok"), 192, this, 0);
				this.k = new MenuItem(
						LanguageSettings.translate("qtj_game_cancel"), 99,
						this, 0);
			} else if (f.b() == BrowserMenu.r) {
				this.j = new MenuItem(
						LanguageSettings.translate("qtj_game_ok"), 176, this, 0);
				this.k = new MenuItem(
						LanguageSettings.translate("qtj_game_cancel"), 99,
						this, 0);
			} else if (f.b() == BrowserMenu.e) {
				this.j = new MenuItem(LanguageSettings.translate("qtj_game_ok"), 99, this, 0);
				this.k = null;
			} else if (f.b() == BrowserMenu.k) {
				this.j = new MenuItem(LanguageSettings.translate("qtj_game_ok"), 98, this, 0);
				this.k = new MenuItem(LanguageSettings.translate("qtj_game_cancel"), 99, this, 0);
			} else if (f.b() == BrowserMenu.m) {
				this.j = new MenuItem(LanguageSettings.translate("qtj_game_ok"), 98, this, 0);
				this.k = new MenuItem(LanguageSettings.translate("qtj_game_cancel"), 99, this, 0);
			}

		} else if (g != null) {
			this.j = new MenuItem(LanguageSettings.translate("qtj_mi_choose"),
					89, this, 0);
			this.k = new MenuItem(LanguageSettings.translate("qtj_game_cancel"),
					88, this, 0);
			return;
		} else if (h != null) {
			this.j = new MenuItem(LanguageSettings.translate("qtj_mi_choose"),
					90, this, 0);
			this.k = new MenuItem(LanguageSettings.translate("qtj_game_cancel"),
					91, this, 0);
			return;
		} else if ((i() instanceof DownloadManagerScreen)) {
			this.k = new MenuItem(LanguageSettings.translate("qtj_mi_close"),
					53, this, 0);
		} else {
			BrowserScreen tabPage = i();
			if (tabPage.e >= 0) {
				this.k = new MenuItem(
						LanguageSettings.translate("qtj_game_cancel"), 96, tabPage,
						0);
				this.j = null;
			} else if (tabPage.d.e != 101) {
				if (tabPage.d.e == 103) {
					this.j = new MenuItem(LanguageSettings
							.translate("qtj_game_ok"), 92, tabPage, 0);
					this.k = new MenuItem(LanguageSettings.translate("qtj_mi_clear"), 93, tabPage, 0);
				} else if (tabPage.d.e == 102) {
					this.j = new MenuItem(LanguageSettings.translate("qtj_mi_choose"),
							94, tabPage, 0);
					this.k = new MenuItem(LanguageSettings.translate("qtj_game_cancel"), 95, tabPage, 0);
				}
			}
			// The right soft key becomes back when the page has history, otherwise close tab. Tab
			// 0, an active e state and page mode 102 keep what was set above.
			if ((tabPage.e >= 0) || (n == 0)
					|| (tabPage.d.e == 102)) {
				return;
			}
			if (tabPage.d.L()) {
				this.k = new MenuItem(LanguageSettings.translate("qtj_browser_backford"), 97, tabPage, 0);
				return;
			}
			this.k = new MenuItem(
					LanguageSettings.translate("qtj_mi_close"), 53, this, 0);
		}
	}
	public final void c() {
		if (i() == null) {
			a.j();
			return;
		}
		// Only the bottom soft-key area is repainted here; other states take a full repaint
		// through a.j().
		if (i().e >= 0) {
			a.f();
			long now = System.currentTimeMillis();
			// The soft-key strip is repainted at most once every 100 ms while e is non-negative,
			// so frequent progress updates do not flood repaints.
			if (now - lastRepaintTime > 100L) {
				a.a(0, a.m().d - Layout.b, a.m().c, Layout.b);
				lastRepaintTime = now;
			}
		} else {
			a.j();
		}
	}
	private void drawTabBar(Graphics g)
	{
		int leftMargin = 7;
		// The 7-pixel scroll arrows and margins appear only with two or more tabs.
		if (j() < 2)
		{
			leftMargin = 0;
		}
		else
		{
			drawScrollArrow(false, d, 0, g);
			drawScrollArrow(true, d, ((Displayable) a).getWidth() - 7, g);
		}
			
		if (tabIcon == null)
		{
			tabIcon = BrowserConfig.a("qb_mtt.png", 2, 0, 12, 12, true);
		}
		int sx = leftMargin;
		int tabNumber = j();
		int tabs = Math.min(tabNumber, 3);
		int tabWidth;
		// A single tab takes half the usable width instead of all of it.
		if (tabNumber < 2)
		{
			tabWidth = (((Displayable) a).getWidth() - (leftMargin * 2)) / 2;
		}
		else
		{
			tabWidth = (((Displayable) a).getWidth() - (leftMargin * 2)) / tabs;
		}
		// Walks at most three slots starting at scrollOffset. The modulo wraps the slot index
		// around the tab count, so an offset near the end still maps onto an existing tab.
		for (int i = scrollOffset; i < scrollOffset + tabs; ++i)
		{
			int tabIndex = i % tabNumber;
			BrowserScreen tabpage;
			if ((tabpage = d(tabIndex)) == null)
				break;
			// The last visible tab takes all remaining width, so the integer-division remainder is
			// not left as a gap. With width 240, margin 7 and 3 tabs, two tabs are 75 wide and the
			// last is 76.
			if (i == scrollOffset + tabs - 1)
				tabWidth = ((Displayable) a).getWidth() - leftMargin - sx;
			int textColor;
			if (tabIndex == h())
			{
				if (1 == tabs)
				{
					textColor = d ? UiTheme.j[23] : UiTheme.j[43];
				}
				else
				{
					textColor = d ? UiTheme.j[23] : UiTheme.j[24];
				}
				drawTab(sx, tabWidth, g, true, d, true, true);
			}
			else
			{
				textColor = UiTheme.j[43];
				drawTab(sx, tabWidth, g, false, d, true, true);
			}
			g.setColor(textColor);
			String text = ByteUtil.a(tabpage.e(), tabWidth - 4,
					UiTheme.b(), BrowserConfig.l());
			
			g.setFont(UiTheme.b());
			int tx = sx
					+ ((tabWidth - g.getFont().stringWidth(text) - 2) / 2);
			if (text != null)
			{
				UiTheme.a(text, tx + 2, (tabBarHeight - UiTheme.b()
						.getHeight()) / 2, 20, g);
				
			}
			sx += tabWidth;
		}

		if (tabs > 1)
		{
			int hlc = UiTheme.j[30];
			int sc = UiTheme.j[32];
			if (d)
			{
				hlc = UiTheme.j[38];
				sc = UiTheme.j[36];
			}
			g.setColor(hlc);
			g.drawLine(0, tabBarHeight - 2, ((Displayable) a).getWidth(), tabBarHeight - 2);
			g.setColor(sc);
			g.drawLine(0, tabBarHeight - 1, ((Displayable) a).getWidth(), tabBarHeight - 1);
		}
	}
	private void drawFullscreenHandle(Graphics g)
	{
		g.setColor(0);
		// Draws a black 8-pixel strip with a white 5-row triangle centred at the top.
		g.fillRect(0, 0, ((Displayable) a).getWidth(), 8);
		g.setColor(0xffffff);
		int x = ((Displayable) a).getWidth() / 2;
		g.drawLine(x, 2, x, 2);
		g.drawLine(x - 1, 3, x + 1, 3);
		g.drawLine(x - 2, 4, x + 2, 4);
		g.drawLine(x - 3, 5, x + 3, 5);
		g.drawLine(x - 4, 6, x + 4, 6);
	}

	private void drawScrollArrow(boolean rightSide, boolean selectStatus, int x, Graphics g)
	{
		drawTab(x, 7, g, false, selectStatus, rightSide, !rightSide);
		int x1 = 0;
		int x2 = 0;
		int y1 = tabBarHeight / 3;
		int y2 = tabBarHeight / 2;
		int y3 = y1 + y1;
		int color = UiTheme.j[39];
		// greyed out when there is nothing more to scroll to in that direction
		if (rightSide && j() <= scrollOffset + 3)
		{
			color = UiTheme.j[51];
		}
		else if (!rightSide && scrollOffset <= 0)
		{
			color = UiTheme.j[51];
		}
		g.setColor(color);
		if (rightSide)
		{
			// Both arrows are 4 pixels wide and centred in the 7-pixel arrow tab. Rows y1 and 2*y1
			// bound the triangle, with the tip at half the bar height.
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
	 * Adding a page already in the list returns -1 and leaves the list unchanged. Otherwise the
	 * new page's index is returned.
	 */
	public final synchronized int a(BrowserScreen tabPage)
	{
		if (c.contains(tabPage))
		{
			return -1;
		}
		c.addElement(tabPage);
		tabPage.a(this);
		return c.size() - 1;
	}

	private void drawTab(int x, int width, Graphics g, boolean selected,
			boolean focused, boolean left, boolean right)
	{
		int sh = tabBarHeight - 2;
		int tabBorderColor = UiTheme.j[35];
		int tabBgColor = UiTheme.j[42];
		int tabBgInnerColor = UiTheme.j[33];
		int tabBgInnerColor2 = UiTheme.j[34];
		Image tabImage = UiTheme.i[1];
		if (selected && focused)
		{
			tabBorderColor = UiTheme.j[36];
			tabBgColor = UiTheme.j[40];
			tabBgInnerColor = UiTheme.j[37];
			tabBgInnerColor2 = UiTheme.j[38];
			if (width > ((Displayable) a).getWidth() / 2)
				sh = tabBarHeight;
			tabImage = UiTheme.i[2];
		}
		else if (width > ((Displayable) a).getWidth() / 2)
		{
			sh = tabBarHeight;
		}
		else if (selected)
		{
			tabBorderColor = UiTheme.j[31];
			tabBgColor = UiTheme.j[41];
			tabBgInnerColor = UiTheme.j[29];
			tabBgInnerColor2 = UiTheme.j[30];
			tabImage = null;
		}

		g.setColor(tabBgColor);
		g.drawLine(x, 1, x + width, 1);
		Layout.a(x, 2, width, sh - 3, tabBgInnerColor,
				tabBgInnerColor2, 1, false, g);
		if (width > 7)
		{
			Layout.a(tabImage, x, 2, width, sh - 3, true, true, g);
		}

		g.setColor(tabBorderColor);
		if (left && right)
		{
			Layout.c(x, 0, width, sh, g);
			if (selected && width <= ((Displayable) a).getWidth() / 2)
			{
				g.setColor(tabBgInnerColor2);
				g.drawLine(x + 1, sh - 1, x + width - 2, sh - 1);
			}
		}
		else
		{
			g.drawLine(x, 0, x + width, 0);
			g.drawLine(x, sh - 1, x + width, sh - 1);
		}
	}

	public final void g()
	{
		g = new MenuPanel(a);
		if (i() instanceof BrowserScreen)
		{
			BrowserScreen tabpagescreen = i();
			if ((d) || (!(tabpagescreen instanceof DownloadManagerScreen)))
			{
				g.a(new MenuItem(LanguageSettings.translate("qtj_browser_bookmark"), 27, this, 1));
				g.a(new MenuItem(LanguageSettings.translate("qtj_browser_enter_into"), 3, this, 1));
				g.a(new MenuItem(LanguageSettings.translate("qtj_browser_window_manage"), 49, this, 1));
				g.a(new MenuItem(LanguageSettings.translate("qtj_browser_tools"), 108, this, 1));
				g.a(new MenuItem(LanguageSettings.translate("qtj_browser_shortcuts_setting"), 17, this, 1));
				g.a(new MenuItem(LanguageSettings.translate("qtj_browser_setting"), 4, this, 0));
				g.a(new MenuItem("Handler Menu", 999, this, 0));
				g.a(new MenuItem(LanguageSettings.translate("qtj_mi_help"), 5, this, 1));
				g.a(new MenuItem(LanguageSettings.translate("qtj_game_exit"), 37, this, 0));
			}
			else
			{
				// Menu state 2 disables an item and 0 enables it. Each download status enables a
				// different subset of open, delete, rename, retry and details.
				int[] disabledFlags = { 2, 2, 2, 2, 2 };
				String firstTitle = LanguageSettings.translate("qtj_mi_open");
				int downloadStatus;
				if ((downloadStatus = DownloadManagerScreen.x()) != -1 && downloadStatus != -2)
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
				// Statuses 3, -1 and -2 use command 171, and open is disabled when the file type
				// is unknown (-1).
				if ((downloadStatus == 3) || (downloadStatus == -2) || (downloadStatus == -1))
				{
					int openState = disabledFlags[0];
					DownloadFile item = (DownloadFile) DownloadManagerScreen.C().h();
					if (ByteUtil.a(item.a) == -1)
						openState = 2;
					g.a(new MenuItem(firstTitle, 171, this, openState));
				}
				else
				{
					if (downloadStatus == 0)
					{
						g.a(new MenuItem(LanguageSettings.translate("qtj_download_pause"), 
								171, this, disabledFlags[0]));
					}
					else if (downloadStatus == 1)
					{
						g.a(new MenuItem(firstTitle, 
								171, this, disabledFlags[0]));
					}
					else
					{
						g.a(new MenuItem(firstTitle, 181, this, disabledFlags[0]));
					}
				}
				g.a(new MenuItem(LanguageSettings.translate("qtj_mi_del"), 172, this, disabledFlags[1]));
				g.a(new MenuItem(LanguageSettings.translate("otj_download_manager_task_rename"), 188, this, disabledFlags[2]));				
				g.a(new MenuItem(LanguageSettings.translate("otj_download_manager_again"), 173, this, disabledFlags[3]));
				g.a(new MenuItem(LanguageSettings.translate("otj_download_manager_des"), 174, this, disabledFlags[4]));
			}
		}
		g.f();
		// E records that the main menu was opened from the menu key; command 1 reads it to pick
		// the fullscreen log tag.
		this.controller.E = 1;
		BrowserPage vm;
		if ((!d)
				&& ((vm = i().d) != null) && (vm.v() != null))
		{
			i();
			Layout.a((byte) 16, 1);
		}
	}

	private MenuPanel buildSubMenu(int i)
	{
		MenuPanel popmenu = new MenuPanel(this.a, 1);
		BrowserPage vm = i().d;
		BrowserScreen status = i();
		switch (i)
		{
		case 3: {
			popmenu.a(new MenuItem(LanguageSettings.translate("qtj_browser_start_page"), 36, this, 0));
			popmenu.a(new MenuItem(LanguageSettings.translate("qtj_mi_search"), 35, this, 0));
			popmenu.a(new MenuItem(LanguageSettings.translate("qtj_browser_input_url"), 8, this, 0));
			popmenu.a(new MenuItem(LanguageSettings.translate("qtj_browser_history"), 7, this, 0));
			popmenu.a(new MenuItem(LanguageSettings.translate("qtj_menu_facebook_zone"), 216, this, 1));
			break;
		}
		case 5: {
			popmenu.a(new MenuItem(LanguageSettings.translate("qtj_mi_operating_intro"), 57, this, 0));
			popmenu.a(new MenuItem(LanguageSettings.translate("qtj_mi_feed_back"), 59, this, 0));
			popmenu.a(new MenuItem(LanguageSettings.translate("qtj_mi_flux_stat"), 60, this, 0));
			popmenu.a(new MenuItem(LanguageSettings.translate("qtj_mi_check_update"), 61, this, 0));
			popmenu.a(new MenuItem(LanguageSettings.translate("qtj_network_check"), 86, this, 0));
			popmenu.a(new MenuItem(LanguageSettings.translate("qtj_mi_about_us"), 62, this, 0));
			break;
		}
		case 18: {
			Theme cw = Router.e();
			ElementInfo ee1 = vm.v();
			popmenu.a(new MenuItem(LanguageSettings.translate("qtj_clipboard"),
					136, this, 0));
			try
			{
				if ((ClipboardMenu.a().b()) && (ee1 != null)
						&& ((ee1.d == 4) || (ee1.d == 5)))
				{
					popmenu.a(new MenuItem(LanguageSettings.translate("qtj_mi_paste"), 33, i(), 0));
				}
				else
				{
					popmenu.a(new MenuItem(LanguageSettings.translate("qtj_mi_paste"), 33, i(), 2));
				}
			}
			catch (Exception localException)
			{
			}
			int status2 = 0;
			if ((ee1 == null) || (ee1.a == null)
					|| (ee1.a.length() <= 0) || (!cw.d()))
			{
				status2 = 2;
			}
			popmenu.a(new MenuItem(LanguageSettings.translate("qtj_browser_copy_cur_content"), 72, i(), status2));
			int status3 = 0;
			if ((ee1 == null) || (ee1.d != 1)
					|| (ee1.b == null) || (!cw.d()))
			{
				status3 = 2;
			}
			popmenu.a(new MenuItem(LanguageSettings.translate("qtj_browser_copy_cur_link"), 32, i(), status3));
			status3 = 0;
			if ((ee1 == null) || (ee1.d != 2)
					|| (ee1.c == null)
					|| (ee1.c.length() == 0) || (!cw.d()))
			{
				status3 = 2;
			}
			popmenu.a(new MenuItem(LanguageSettings.translate("qtj_browser_copy_cur_pic_link"), 73, i(), status3));
			status3 = 0;
			if ((vm.F() == null) || (vm.G() == null))
			{
				status3 = 2;
			}
			popmenu.a(new MenuItem(LanguageSettings.translate("qtj_browser_copy_cur_page_address"), 31, i(), status3));
			status3 = 0;
			if (!vm.E())
			{
				status3 = 2;
			}
			popmenu.a(new MenuItem(LanguageSettings.translate("qtj_browser_copy_cur_page_text"), 30, i(), status3));
			break;
		}
		case 49: {
			int status2 = 2;
			ElementInfo ee1 = vm.v();
			if ((this.e != 3) && (ee1 != null)
					&& (ee1.b != null) && (ee1.b.length() > 0))
			{
				status2 = 0;
			}
			popmenu.a(new MenuItem(LanguageSettings.translate("qtj_browser_open_in_newpage"), 50, i(), status2));
			
			popmenu.a(new MenuItem(LanguageSettings.translate("qtj_browser_open_in_background"), 159, i(), status2));
			status2 = 0;
			if (n == 0)
			{
				status2 = 2;
			}
			popmenu.a(new MenuItem(LanguageSettings.translate("qtj_browser_close_cur_window"), 53, this, status2));
			status2 = 0;
			if (j() <= 2)
			{
				status2 = 2;
			}
			popmenu.a(new MenuItem(LanguageSettings.translate("qtj_browser_close_all_window"), 54, this, status2));
			break;
		}
		case 17: {
			String leftAddress = ByteUtil.a("qtj_browser_up_scroll", 20);
			popmenu.a(new MenuItem(leftAddress, 20, i(), 0));
			String rightAddress = ByteUtil.a("qtj_browser_forward", 10);
			int state = 2;
			if (vm.M())
			{
				state = 0;
			}

			popmenu.a(new MenuItem(rightAddress, 10, i(),
					state));
			String topPageAddress = ByteUtil.a("qtj_browser_to_top_page", 22);
			popmenu.a(new MenuItem(topPageAddress, 22, i(), 0));
			String downPageAddress = ByteUtil
					.a("qtj_browser_down_scroll", 19);
			popmenu.a(new MenuItem(downPageAddress, 19, i(), 0));
			leftAddress = ByteUtil.a("qtj_pop_menu", 144);
			popmenu.a(new MenuItem(leftAddress, 144, this, 0));
			String bottomPageAddress = ByteUtil.a("qtj_browser_to_bottom_page", 21);
			popmenu.a(new MenuItem(bottomPageAddress, 21, i(), 0));
			state = 0;
			if (j() < 2)
			{
				state = 2;
			}
			rightAddress = ByteUtil.a("qtj_browser_pre_tab", 51);
			popmenu.a(new MenuItem(rightAddress, 51, this, state));
			leftAddress = ByteUtil.a("qtj_browser_refresh", 2);
			state = 0;
			if (((i() instanceof DownloadManagerScreen))
					|| (status.e >= 0))
			{
				state = 2;
			}
			popmenu.a(new MenuItem(leftAddress, 2, i(), state));
			if (j() < 2)
			{
				state = 2;
			}
			rightAddress = ByteUtil.a("qtj_browser_next_tab", 52);
			popmenu.a(new MenuItem(rightAddress, 52, this, state));
			leftAddress = ByteUtil.a("qtj_browser_window_list", 68);
			popmenu.a(new MenuItem(leftAddress, 68, this, 0));
			if (this.m)
			{
				rightAddress = ByteUtil.a("qtj_browser_cancell_fullscreen_mode", 1);
			}
			else
			{
				rightAddress = ByteUtil.a("qtj_browser_open_fullscreen_mode", 1);
			}
			popmenu.a(new MenuItem(rightAddress, 1, this, 0));
			break;
		}
		case 27: {
			popmenu.a(new MenuItem(LanguageSettings.translate("qtj_browser_open_bookmark"), 109, this, 0));
			int state = 0;
			if ((n == 0) || ((i() instanceof DownloadManagerScreen))
					|| (null == vm.F()))
			{
				state = 2;
			}
			popmenu.a(new MenuItem(LanguageSettings.translate("qtj_browser_save_as_bookmark"), 29, this, state));
			break;
		}
		case 140:
			popmenu.a(new MenuItem(LanguageSettings.translate("qtj_make_call"), 137, this, 0));
			popmenu.a(new MenuItem(LanguageSettings.translate("qtj_send_message"), 138, this, 0));
			break;
		case 71: {
			String rightAddress = LanguageSettings.translate("qtj_skin_standard");
			MenuItem menuItem = new MenuItem(rightAddress, 157, this, 8);
			menuItem.f = 0;
			popmenu.a(menuItem);
			break;
		}
		case 69: {
			String rightAddress = LanguageSettings.translate("qtj_skin_setting");
			popmenu.a(new MenuItem(rightAddress, 71, this, 1));
			break;
		}
		case 108: {
			int state = 0;
			if (!vm.E())
				state = 2;
			popmenu.a(new MenuItem(LanguageSettings.translate("qtj_free_copy"),
					125, this, state));
			popmenu.a(new MenuItem(LanguageSettings.translate("qtj_mi_copy"),
					18, this, 1));
			vm.v();
			popmenu.a(new MenuItem(LanguageSettings.translate("qtj_download_manage"), 190, this, 0));
			String rightAddress = ByteUtil.a("qtj_luminance_adjust", 141);
			popmenu.a(new MenuItem(rightAddress, 141, this, 1));
			popmenu.a(new MenuItem(LanguageSettings.translate("qtj_browser_clear_data"), 70, this, 0));
			popmenu.a(new MenuItem(LanguageSettings.translate("qtj_formfill"), 121, this, 0));
			popmenu.a(new MenuItem(LanguageSettings.translate("qtj_ibg_language"), 161, this, 0));
			popmenu.a(new MenuItem(LanguageSettings.translate("qtj_phone"), 140, this, 1));
			break;
		}
		case 141: {
			String rightAddress;
			// Brightness entries are listed from the highest to the lowest index in B, each shown
			// as the value followed by "0%" and tagged with its index.
			for (int i1 = this.controller.B.length - 1; i1 >= 0; --i1)
			{
				rightAddress = new StringBuffer().append(this.controller.B[i1]).append("0%").toString();
				MenuItem menuItem = new MenuItem(rightAddress, 156, this, 8);
				menuItem.f = (byte) i1;
				popmenu.a(menuItem);
			}
			rightAddress = LanguageSettings.translate("qtj_skin_night");
			MenuItem menuItem = new MenuItem(rightAddress, 157, this, 8);
			menuItem.f = 1;
			popmenu.a(menuItem);
			break;
		}
		case 216: {
			boolean ret = RecordStore.a().e(524362);
			String rightAddress = LanguageSettings.translate("qtj_menu_facebook_message");
			String leftAddress = LanguageSettings.translate("qtj_menu_facebook_newfeeds");
			String originAddress = LanguageSettings.translate("qtj_menu_facebook_photo");
			if(ret){
				char[] userName;
				// A missing name or one starting with a space is shown as "Null".
				if((userName = RecordStore.a().d(524363)) == null || userName[0]==' '){
					userName = new char[]{'N','u','l','l'};
				}
				rightAddress = new StringBuffer().append(rightAddress)
						.append("(").append(BrowserConfig.an).append(")").toString();
				if(BrowserConfig.ao){
					leftAddress = new StringBuffer().append(leftAddress)
							.append("(new)").toString();
				}
				
				if(BrowserConfig.ap){
					originAddress = new StringBuffer().append(originAddress)
					.append("(new)").toString();
				}
				String greeting = (new StringBuffer().append(
						LanguageSettings.translate("qtj_facebook_hi")).append(" ").append(
								new String(userName))).toString();
				
				// A greeting wider than half of BrowserConfig.f is cut to its first half of
				// characters plus "...".
				if(UiTheme.b().stringWidth(greeting) > (BrowserConfig.f/2)){
					String temp = greeting.substring(0, greeting.length()/2);
					greeting = (new StringBuffer().append(temp).append("...")).toString();
				}
                popmenu.a(new MenuItem(greeting, 221
                     , this, 2, false));
			}else{
                popmenu.a(new MenuItem(LanguageSettings.translate("qtj_menu_facebook_connect"), 221
                    , this, 0, false));
			}

			popmenu.a(new MenuItem(leftAddress, 217, this, ret?0:2)); 
			popmenu.a(new MenuItem(rightAddress, 218, this, ret?0:2));
			popmenu.a(new MenuItem(originAddress, 219, this, ret?0:2));
			popmenu.a(new MenuItem(LanguageSettings.translate("qtj_menu_facebook_logout"), 220, this, ret?0:2));
			break;
		}
		case 152: {
			int stateDefalut = 0;
			if (!BrowserConfig.D)
				stateDefalut = 2;
			popmenu.a(new MenuItem(LanguageSettings.translate("qtj_splash_set_default"),153, this, stateDefalut));
			
			stateDefalut = 0;
			if (!BrowserConfig.E)
				stateDefalut = 2;
			popmenu.a(new MenuItem(LanguageSettings.translate("qtj_splash_recover_default"),155, this, stateDefalut));
			
			stateDefalut = 0;
			if(BrowserConfig.D || BrowserConfig.F){
				stateDefalut = 0;
			}else{
				stateDefalut = 2;
			}
			popmenu.a(new MenuItem(LanguageSettings.translate("qtj_splash_save"), 154, this, stateDefalut));

			break;
		}
		default:
			break;
		}
		return popmenu;
	}

	protected final void b(InputEvent ks)
	{
		ks = UiTheme.a(ks);

		boolean actionHandled = false;
		if (257 == ks.a())
		{
			// While the tab bar has focus, direction keys switch tabs and fire returns focus to
			// the page. Flag j is cleared during the switch so the page does not react to it.
			if (this.d)
			{
				if (2 == ks.b)
				{
					i().d.j = false;
					actionHandled = true;
					q();
					Router.e().a(false);
					i().d.j = true;
				}
				else if (5 == ks.b)
				{
					i().d.j = false;
					actionHandled = true;
					selectNextTab();
					i().d.j = true;
				}
				else if (6 == ks.b)
				{
					n();
					i().d.j = false;
					FormPanel tempForm = i().d.b;
					tempForm.b(tempForm.m, tempForm.n);
					if (tempForm.A != null)
					{
						tempForm.o = true;
						if ((tempForm.A.e == 36)
								&& (tempForm.A.a((short) 110) == null))
						{
							tempForm.o = false;
						}
					}
					actionHandled = true;
				}
				else if ((ks.b == 8) || ((53 == ks.a) && (!BrowserConfig.x)))
				{
					b(true);
					actionHandled = true;
				}
			}
			// In a selection mode the keys move the selection and nothing else gets the key.
			if ((selectMode != 0))
			{
				BrowserScreen status = i();
				BrowserPage vm = status.d;
				if (ks.b == 2)
				{
					vm.i();
				}
				else if (ks.b == 5)
				{
					vm.k();
				}
				else if (ks.b == 1)
				{
					vm.g();
				}
				else if (ks.b == 6)
				{
					vm.e();
				}
				else if (ks.b == 8)
				{

					if (selectMode == 2)
						b(false);
					else if(selectMode == 1){
						startTextSelection();
		                a.b();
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
				actionHandled = i().a(ks);
			}
			if (!actionHandled)
			{
				int evt = UiTheme.c(ks.a);
				if (evt == -1)
				{
					evt = UiTheme.c(ks.b);
				}
				if ((evt != -1))
				{
					// Scales FormPanel.N by FormPanel.M while it is at most 50, so held keys
					// accelerate.
					if (GameCanvas.c && FormPanel.N <= 50)
					{
						FormPanel.N = (int) (FormPanel.N * FormPanel.M);
					}
					a(evt);
				}

			}
		}
	}

	private void showSelectionCount()
	{
		int len = (i().d.U()).length();
		String msg = new StringBuffer().append(len).append(
		LanguageSettings.translate("qtj_ibg_n_char_selected")).toString();
		Layout.a(msg, -1L);
	}

	protected final boolean e(InputEvent ks)
	{
		boolean ret = false;

		// Overlays take input in the order they are painted on top: popup, window list, image,
		// media player. The superclass sees the event only if none consumed it.
		if ((popup != null) && (popup.g()))
		{
			ret = popup.a(ks);
			// A popup that closed itself during input is kept as lastPopup for later reopening.
			if (!popup.g())
			{
				lastPopup = popup;
				popup = null;
			}
		}
		else if ((windowList != null) && (windowList.c))
		{
			ret = windowList.a(ks);
		}
		else if ((imageView != null) && (imageView.d))
		{
			ret = imageView.a(ks);
		}
		else if ((mediaPlayer != null) && (mediaPlayer.a))
		{
			if (ks.a() == 257)
			{
				int gameAction = mediaPlayer.b.getGameAction(ks.a);
				if (gameAction == 8)
				{
					((Canvas) mediaPlayer).repaint();
				}
				else if (gameAction == 6 || gameAction == 5)
				{
					mediaPlayer.b.b();
				}
			}
			// The media player consumes every event while it is open.
			ret = true;
		}
		if(!ret){
			ret = super.e(ks);
		}
		
		return ret;
	}

	protected final void a(int evt)
	{
		a(evt, -1);
		i().a(evt);
	}

	protected final void c(InputEvent ks)
	{
		boolean processed = false;
		if (selectMode == 0)
		{
			int type;
			// A 264 event is rewritten to 261, but the local type keeps 264, so that event takes
			// no branch here this pass.
			if ((type = ks.a()) == 264)
			{
				ks.a(261);
			}
			/* Press on the tab bar */
			if (260 == type)
			{
				dragStartX = ks.a;
				if (tabArea.a(ks.a, ks.b))
				{
					processed = true;
					dragging2 = true;
					e(3);
					int tabNumber = j();
					tabNumber = Math.min(tabNumber, 3);
					if (tabNumber >= 2)
					{
						if (ks.a < tabArea.a + 7)
						{
							if (scrollOffset > 0)
							{
								scrollOffset--;
							}
						}
						else if (ks.a > tabArea.a + tabArea.c - 7)
						{
							if (scrollOffset + 3 < j())
							{
								scrollOffset++;
							}
						}
						else
						{
							// Hit-testing uses the same 7-pixel arrows on each side as drawTabBar.
							// The tab under the press is (x - left - 7) / width, counted from
							// scrollOffset.
							int tabWidth = (tabArea.c - 7 - 7) / tabNumber;
							int index = (ks.a - tabArea.a - 7)
									/ tabWidth;
							f(scrollOffset + index);
							i().d.j = true;
						}

					}
				}
			}
			/* Drag across the tab bar */
			else if (261 == type)
			{
				if (dragging2)
				{
					processed = true;
					if (j() > 1)
					{
						int tabNumber = Math.min(j(), 3);
						int tabWidth = (tabArea.c - 7 - 7) / tabNumber;
						// Scrolling starts only after the drag covers more than one tab width. The
						// offset moves by whole tabs opposite to the finger, then is clamped to
						// the range 0 to tabCount-3.
						if (Math.abs(ks.a - dragStartX) > tabWidth)
						{
							int offset = (dragStartX - ks.a) / tabWidth;
							scrollOffset += offset;
							if (scrollOffset + 3 > j())
							{
								scrollOffset = j() - 3;
							}
							if (scrollOffset < 0)
							{
								scrollOffset = 0;
							}
							dragStartX = ks.a;
							a.b();
						}
					}
				}
				else
				{
					if ((dragStartX > 0) && (j() > 1))
					{
						// Outside a tab-bar drag, a horizontal move longer than a third of the
						// screen only re-anchors the drag start.
						if (Math.abs(ks.a - dragStartX) > a.m().c / 3)
						{
							dragStartX = ks.a;
						}
					}
				}
			}
			/* Release after a tab bar press */
			else if ((262 == type))
			{
				if (dragging2)
				{
					dragStartX = -1;
					dragging2 = false;
					processed = true;
				}
			}
		}
		if (processed == false)
		{
			// Touches outside the tab bar return focus to the page in the style matching
			// fullscreen mode m.
			if (!tabArea.a(ks.a, ks.b))
			{

				if (d)
				{
					if (m)
					{
						e(1);
					}
					else
					{
						e(2);
					}
				}
				BrowserScreen status = i();
				status.a(ks);
				if (selectMode == 2)
				{
					showSelectionCount();
				}
			}
		}
	}

	private boolean selectNextTab()
	{
		int tabNumber = j();
		int index = h();
		// Same bounds guard as q(): false means no tab change happened.
		if ((h() < 0) || (h() > tabNumber - 1) || (tabNumber == 0))
		{
			return false;
		}
		if (index < tabNumber - 1)
		{
			index++;
			// Moving right past the third visible slot shifts the window so the new tab is the
			// last visible one. Wrapping from the last tab to the first resets the window to 0.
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
		if (ret = c(index))
		{
			Layout.a((byte) 8, 1);
		}

		return ret;
	}

	public final boolean q()
	{
		int tabNumber = j();
		int index;
		// Rejects an out-of-range current index or an empty tab list before stepping.
		if (((index = h()) < 0) || (index > tabNumber - 1) || (tabNumber == 0))
		{
			return false;
		}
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
			// Wrapping from the first tab to the last shows the final three tabs. With fewer than
			// three tabs the offset is clamped to 0.
			scrollOffset = tabNumber - 3;
			if (scrollOffset < 0)
			{
				scrollOffset = 0;
			}
		}
		boolean ret = false;
		if (ret = c(index))
		{
			Layout.a((byte) 7, 1);
		}
		return ret;
	}

	public final boolean f(int index)
	{
		if ((index < 0) || (index >= j()))
		{
			return false;
		}
		return c(index);
	}

	/**
	 * Keeps the tab strip scrolled so the target index is one of the three visible slots. With 5
	 * tabs, scrollOffset 0 and index 4, the offset becomes 2 and slots 2, 3 and 4 are shown.
	 */
	public final boolean c(int index)
	{
		if (scrollOffset > index)
		{
			scrollOffset = index;
		}
		if (index >= scrollOffset + 3)
		{
			scrollOffset = index - 3 + 1;
		}
		// When fewer than three tabs remain to the right of the offset while at least three tabs
		// exist, the window is pulled back one slot. At offset 0 the index is forced to 2 instead,
		// so the requested index is not always the one selected.
		if ((j() - scrollOffset < 3) && (j() >= 3))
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
		// The index passed on may differ from the caller's argument because of the adjustment
		// above.
		ret = super.c(index);
		return ret;
	}

	public final void e(int style)
	{
		// Applying the current style again does nothing, so layout, focus and repaint side effects
		// run only on a real change.
		if (style != e)
		{
			Theme cw = Router.e();
			switch (style)
			{
			// Style 1 is fullscreen: the page starts below the 8-pixel handle with no soft-key
			// bar. Styles 2 and 3 sit below the tab bar and above the soft keys.
			case 1:
				bounds.b = 8;
				bounds.d = a.m().d - 8;
				d = false;
				i().q();
				break;
			case 2:
				bounds.b = tabBarHeight;
				bounds.d = a.m().d - tabBarHeight - Layout.b;
				if (!a.n().equals(this))
				{
					a.a(this, false);
				}
				d = false;
				i().q();
				break;
			// Style 3 gives focus to the tab bar: every tab's page runs s() and the theme gets
			// a(false) before d is set.
			case 3:
				bounds.b = tabBarHeight;
				bounds.d = a.m().d - tabBarHeight - Layout.b;
				cw.a(false);
				for (int c2 = 0, tabNumber = j(); c2 < tabNumber; c2++)
				{
					BrowserScreen ctx = d(c2);
					ctx.s();
				}
				if (!a.n().equals(this))
				{
					a.a(this, false);
				}
				Layout.a((byte) 11, Integer.MAX_VALUE);
				d = true;
				break;
			default:
				break;
			}
			k();
			// The style is recorded only after k() has laid out with the new bounds.
			e = style;
			a.b();
		}
	}

	protected final boolean d(InputEvent ks)
	{
		boolean processed = false;

		// In fullscreen (style 1), a matching key with no right soft key starts ImageViewTask on
		// its own thread. pendingLoad suppresses the fullscreen footer until clearPendingLoad
		// resets it.
		if ((0x101 == ks.a()) && (a.c(ks.a)) && (e == 1) && (k == null))
		{
			processed = true;
			pendingLoad = true;
			a.b();
			Thread th = new Thread(new ImageViewTask(this));
			th.start();
		}
		else
		{
			processed = super.d(ks);
		}
		return processed;
	}

	public final void b(boolean isCustom)
	{
		// No context menu is built while the current page has a non-negative e value. Elsewhere
		// that state shows a cancel soft key.
		if (i().e >= 0) return;
		
		if ((i() instanceof DownloadManagerScreen) && ((DownloadManagerScreen) i()).u())
		{
			((DownloadManagerScreen) i()).a(144);
			return;
		}
		h = new MenuPanel(this.a, 2);
		int status = 0;
		int x = 0;
		int y = 0;
		BrowserPage vm = i().d;
		Theme hv1 = Router.e();
		ElementInfo ee1 = vm.v();
		if (selectMode == 2)
		{
			String str = vm.U();
			if ((str == null) || (str.length() <= 0))
			{
				status = 2;
			}
			h.a(new MenuItem(LanguageSettings.translate("qtj_mi_copy"), 130, this, status));
			h.a(new MenuItem(LanguageSettings.translate("qtj_mi_search"), 129, this, status));
			h.a(new MenuItem(LanguageSettings.translate("qtj_sms_share"), 139, this, status));
			int status2 = 0;
			if (ByteUtil.k(str) == null)
				status2 = 2;
			h.a(new MenuItem(LanguageSettings.translate("qtj_mi_phone_call"), 145, this, status2));
			int[] pos = vm.V();
			x = pos[0];
			y = pos[1] + pos[2];
		}
		else if (isCustom)
		{
			int tabIndex = n;
			if ((tabIndex >= 0) && (vm != null) && (ee1 != null)
					&& (isVisible(ee1)) && (e != 3))
			{
				if (ee1.d == 1)
				{
					status = 0;
					if ((ee1.b == null) || (ee1.b.length() == 0))
					{
						status = 2;
					}
					h.a(new MenuItem(LanguageSettings.translate("qtj_browser_open_in_newpage"), 50, i(), status));
					h.a(new MenuItem(LanguageSettings.translate("qtj_browser_open_in_background"), 159, i(), status));
					int status3 = 0;
					if (tabIndex == 0)
					{
						status3 = 2;
					}
					h.a(new MenuItem(LanguageSettings.translate("qtj_browser_close_cur_window"), 53, this, status3));
					h.a(new MenuItem(LanguageSettings.translate("qtj_free_copy"), 125, this, 0));
					int status4 = 0;
					if ((ee1.b == null) || (!hv1.d()))
					{
						status4 = 2;
					}
					h.a(new MenuItem(LanguageSettings.translate("qtj_browser_copy_cur_link"), 32, i(), status4));
					h.a(new MenuItem(LanguageSettings.translate("qtj_clipboard"), 136, this, 0));
					int status5 = 0;

					if ((tabIndex == 0) || (!BrowserConfig.u()))
					{
						status5 = 2;
					}
					ElementInfo element = vm.v();
					String url;
					// The picture address c takes precedence over the link b when deciding whether
					// a downloadable file size can be obtained.
					if (element.c != null && element.c.length() > 0)
					{
						url = element.c;
					}
					else
					{
						url = element.b;
					}
					url = ByteUtil.h(url);
					int fileSize;
					if ((fileSize = ByteUtil.b(url)) > 0)
					{
						h.a(new MenuItem(LanguageSettings.translate("qtj_download"), 115, i(), status5));
					}
					else
					{
						h.a(new MenuItem(LanguageSettings.translate("qtj_dowload_webpage"), 115, i(), status5));
					}

				}
				else if (ee1.d == 2)
				{
					status = 0;
					if ((ee1.b == null) || (ee1.b.length() == 0))
					{
						status = 2;
					}
					h.a(new MenuItem(LanguageSettings.translate("qtj_browser_open_in_newpage"), 50, i(), status));
					h.a(new MenuItem(LanguageSettings.translate("qtj_browser_open_in_background"), 159, i(), status));
					int status6 = 0;
					if (tabIndex == 0)
					{
						status6 = 2;
					}
					h.a(new MenuItem(LanguageSettings.translate("qtj_browser_close_cur_window"), 53, this, status6));
					int status7 = 0;
					if ((ee1.c == null) || (ee1.c.length() == 0))
					{
						status7 = 2;
					}
					h.a(new MenuItem(LanguageSettings.translate("qtj_browser_copy_cur_pic_link"), 73, i(), status7));
					int status8 = 0;
					if ((ee1.b == null) || (!hv1.d()))
					{
						status8 = 2;
					}
					h.a(new MenuItem(LanguageSettings.translate("qtj_browser_copy_cur_link"), 32, i(), status8));
					int status9 = 0;
					if ((tabIndex == 0) || (!BrowserConfig.u()))
					{
						status9 = 2;
					}
					h.a(new MenuItem(LanguageSettings.translate("qtj_download"), 115, i(), status9));
				}
				else if ((ee1.d == 4) || (ee1.d == 6)
						|| (ee1.d == 5))
				{
					if ((this.n != 0) && (vm.P()))
					{
						h.a(new MenuItem(LanguageSettings.translate("qtj_formfill_select"), 121, this, 0));
						String[] temps = vm.Q();
						int status11 = 0;
						if ((temps[0] == null)
								|| (temps[0].length() == 0)
								|| (temps[1] == null) || (temps[1].length() == 0))
						{
							status11 = 2;
						}
						h.a(new MenuItem(LanguageSettings.translate("qtj_formfill_save"), 118, this, status11));
					}
					int status10 = 0;
					if ((ee1.a == null) || (ee1.a.equals(""))
							|| (!hv1.d()) || (ee1.d == 5))
					{
						status10 = 2;
					}
					h.a(new MenuItem(LanguageSettings.translate("qtj_mi_copy"), 72, i(), status10));
					if (ClipboardMenu.a().b())
					{
						h.a(new MenuItem(LanguageSettings.translate("qtj_mi_paste"), 33, i(), 0));
					}
					else
					{
						h.a(new MenuItem(LanguageSettings.translate("qtj_mi_paste"), 33, i(), 2));
					}
					status = 0;
					if (tabIndex == 0)
					{
						status = 2;
					}
					h.a(new MenuItem(LanguageSettings.translate("qtj_browser_close_cur_window"), 53, this, status));
					status = 0;
					if (j() <= 2)
					{
						status = 2;
					}
					h.a(new MenuItem(LanguageSettings.translate("qtj_browser_close_all_window"), 54, this, status));
				}
				x = ee1.e + ee1.g;
				y = ee1.f + ee1.h;
			}
			else
			{
				int status12 = 0;
				if (tabIndex == 0)
				{
					status12 = 2;
				}
				h.a(new MenuItem(LanguageSettings.translate("qtj_browser_close_cur_window"), 53, this, status12));
				int status13 = 0;
				if (((tabIndex != 0) && (j() < 3))
						|| ((tabIndex == 0) && (j() < 2)))
				{
					status13 = 2;
				}
				h.a(new MenuItem(LanguageSettings.translate("qtj_browser_close_others_window"), 78, this, status13));
				int status14 = 0;
				if (j() <= 2)
				{
					status14 = 2;
				}
				h.a(new MenuItem(LanguageSettings.translate("qtj_browser_close_all_window"), 54, this, status14));
				int status15 = 0;
				if (!vm.E())
				{
					status15 = 2;
				}
				h.a(new MenuItem(LanguageSettings.translate("qtj_free_copy"), 125, this, status15));
				int status16 = 0;
				if ((tabIndex == 0)
						|| (!vm.E()))
				{
					status16 = 2;
				}
				h.a(new MenuItem(LanguageSettings.translate("qtj_dowload_webpage"), 160, this, status16));
				// place the menu under the current tab when several tabs are visible
				int tabNumber = j();
				int tabs = Math.min(tabNumber, 3);
				if (tabs > 1)
				{
					// Divides roughly half the region width across the gaps between visible tabs.
					// This writes to the static tabWidth field, not to the local used in
					// drawTabBar.
					tabWidth = (region.c - 16) / 2 / (tabs - 1);
					int temp = region.a + 8 + 1;
				
					for (int i1 = scrollOffset; i1 < tabs
							+ scrollOffset; i1++)
					{

						int index;
						if ((index = i1 % tabNumber) == h())
						{
							x = temp;
							break;
						}
						temp += tabWidth;
					}
				}

				// x of 0 means no visible slot matched the current tab, so the menu is centred
				// horizontally instead.
				if (x == 0)
				{
					x = bounds.a + (bounds.c - h.d()) / 2;
				}
				y = 0;
			}
		}
		else if ((vm != null) && (ee1 != null) && (isVisible(ee1)))
		{
			h.a(new MenuItem(LanguageSettings.translate("qtj_input_show"), 119, i(), 0));
			h.a(new MenuItem(LanguageSettings.translate("qtj_formfill_setting"), 121, this, 4));
			int tempc = BookmarkTree.c.size() > 3 ? 3 : BookmarkTree.c.size();
			for (int z = 0; z < tempc; z++)
			{
				String[] temps = (String[]) BookmarkTree.c.elementAt(z);
				String titles = temps[1];
				MenuItem menuItem = new MenuItem(titles, 121, this, 8);
				menuItem.f = (byte) z;
				h.a(menuItem);
			}
			x = ee1.e + ee1.g;
			y = ee1.f + ee1.h;
		}
		// An empty menu is dropped, so the rest of the UI sees h as null and no menu is shown.
		if (h.c() > 0)
		{
			h.f();
			x += bounds.a;
			y += bounds.b;
			// Keeps the context menu on screen: it is shifted left so its right edge stays 5
			// pixels inside the bounds. It is also lifted so it ends above the soft-key bar of
			// height Layout.b.
			if (x + h.d() > bounds.c)
			{
				x = bounds.c - h.d() - 5;
			}
			if (y + h.e() > a.m().d - Layout.b)
			{
				y = a.m().d - Layout.b - h.e();
			}
			h.a(x, y);
			a.b();
		}
		else
		{
			h = null;
		}
	}

	private boolean isVisible(ElementInfo ee1)
	{
		if (ee1 == null)
		{
			return false;
		}
		int y;
		// Visible means the element's vertical span overlaps 0 up to bounds.d; horizontal position
		// is not checked.
		if (((y = ee1.f) < bounds.d)
				&& (y + ee1.h > 0))
		{
			return true;
		}
		return false;
	}

 	public final void showSavePopup(byte type, String title, String link, long fileSize, int tabIndex, Hashtable form)
	{
		String temp;
		// Links shorter than 8 characters, or null, are passed through unchanged.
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
		popup = new SavePathScreen(type, this, title, temp,
				controller);
		popup.h = form;
		popup.e = fileSize;
		popup.i = tabIndex;
		popup.b(true);
		a.b();
	}

	protected final boolean e(Graphics g)
	{
		boolean paintEnd = false;
		Rect rect = ByteUtil.a(g);
		// Repaints only the top overlay whose region intersects the clip; the page below is
		// painted by the superclass only if neither overlay is hit.
		if ((popup != null) && (((Panel2) popup).region.a(rect)))
		{
			popup.a(g);
			paintEnd = true;
		}
		else if ((windowList != null) && (windowList.region.a(rect)))
		{
			windowList.a(g);
			paintEnd = true;
		}
		else if (super.e(g))
		{
			paintEnd = true;
		}

		return paintEnd;
	}

	// Lets ImageViewTask reset the pending-load flag set in d(InputEvent).
	static boolean clearPendingLoad(BrowserTabCanvas canvas, boolean value)
	{
		canvas.pendingLoad = false;
		return false;
	}
}
