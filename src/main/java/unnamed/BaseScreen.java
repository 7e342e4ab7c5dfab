/*
 * Routes input and paints in layers for full-screen panels. handleEvent ticks the toast and remaps
 * keys, except when the current panel is a BrowserDialogs. The soft keys and then any open alert,
 * menu or side panel get the first claim on each event, and only after that is it sent by type to
 * the subclass hooks. render calls update and repaints just an overlay when the clip lies inside
 * it; otherwise it draws content, the soft-key bar, then the toast, menu, side and alert layers on
 * top. Soft-key and menu commands come back through onKeyCommand.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class BaseScreen extends Panel implements ActionListener {

	public Toast message;

	public MenuPanel menuPanel;
	public MenuPanel sidePanel;
	
	public ScrollableListPanel alertPanel;

	public boolean clearBackground;

	public MenuItem rightButton,leftButton;

	/**
	 * Set when a press lands on the soft-key bar, so the drag and release events that follow are
	 * swallowed too instead of reaching content; cleared on release.
	 */
	private boolean dragging;

	protected abstract void onKeyEvent(InputEvent e);

	protected abstract void onPointerEvent(InputEvent e);

	public BaseScreen(GameCanvas canvas) {
		super(canvas);
	}

	/**
	 * Always returns true, so the caller sees every event as consumed.
	 */
	public final boolean handleEvent(InputEvent e) {
		if (message != null) message.tick();

		if (!(GameCanvas.getInstance().getPanel() instanceof BrowserDialogs)) {
			e = UiTheme.mapKeyEvent(e);
		}
		if (handleSoftKeys(e)) {
			// A bar event still falls through when it lands inside BrowserConfig.footerLabelBounds, whose bounds
			// renderFooter sets on dialog screens.
			if (!BrowserConfig.footerLabelBounds.contains(e.x,e.y)) return true;
		}
		// Checked before the type switch, so while an alert, menu or side panel is open the
		// subclass hooks receive nothing; the alert wins over the menu, and the menu over the side
		// panel.
		if (dispatchToOverlay(e)) return true;

		switch (e.getType()) {
			case 257:
			case 258:
				onKeyEvent(e);
				break;
			case 263:
				onAction(e.y);
				break;
			case 260:
			case 261:
			case 262:
			case 264:
				onPointerEvent(e);
				break;
		}
		return true;
	}

	public final void render(Graphics g) {
		update();
		// When the dirty clip lies wholly inside the side or menu panel, only that panel is
		// repainted and content and footer are skipped.
		if (tryDrawOverlay(g)) return;

		renderContent(g);
		renderFooter(g);
		renderLayers(g);
	}

	protected void renderFooter(Graphics g) {
		final String leftLabel = (leftButton == null) ? null : leftButton.label;
		final String rightLabel = (rightButton == null) ? null : rightButton.label;

		final Rect clip = ByteUtil.getClipRect(g);
		// The bar is redrawn only if the clip overlaps the bottom strip; with height 320 and
		// barHeight 40 that is rows 280 to 319.
		final boolean barDirty = ByteUtil.overlapsRect(
			clip.left, clip.top, clip.width, clip.height, 0, bounds.height - Layout.barHeight, bounds.width, Layout.barHeight);
		if (barDirty) {
			Layout.drawSoftKeys(canvas.getBounds(), leftLabel, rightLabel, g);

			if (this instanceof BrowserDialogs) {
				final Rect bounds = canvas.getBounds();
				final String text = "|  " + LanguageSettings.translate("qtj_game_ok") + "  |";
				final int textWidth = UiTheme.getFont().stringWidth(text);
				// Centres the label; with width 240 and text width 60, x = 120 - 30 = 90.
				final int x = bounds.width / 2 - textWidth / 2;
				final int y = bounds.top + bounds.height - Layout.barHeight;
				final int textVerticalPadding = (Layout.barHeight - UiTheme.getFont().getHeight()) / 2;
				// Stores the label rectangle that handleEvent checks to let taps on it fall
				// through.
				BrowserConfig.footerLabelBounds.setBounds(x, y, UiTheme.getFont().stringWidth(text), UiTheme.getFont().getHeight());
				g.setColor(UiTheme.palette[4]);
				UiTheme.drawString(text, x, y + textVerticalPadding, Graphics.TOP | Graphics.LEFT, g);

				// onBarDrawn runs once each time Layout.needsRedraw is set, then the flag is
				// cleared.
				if (Layout.needsRedraw) {
					onBarDrawn();
					Layout.needsRedraw = false;
				}
			}
		}

		if (message != null) {
			message.setPosition(0, canvas.getBounds().height - Layout.barHeight - message.bounds.height);
		}
	}

	protected boolean handleSoftKeys(InputEvent e) {
		boolean consumed = false;
		if (257==e.getType()){
			if (canvas.matchLeftKey(e.x)){
				if (leftButton!=null) leftButton.handler.onKeyCommand(leftButton.command, -1);
				consumed=true;
			}else if (canvas.matchRightKey(e.x)){
				if (rightButton!=null) rightButton.handler.onKeyCommand(rightButton.command, -1);
				consumed=true;
			}
		}else if (260==e.getType() && e.y >= bounds.top + bounds.height - Layout.barHeight) {
			// With width 240, buttonWidth is 80: x below 80 fires the left button, above 160 the
			// right; a tap in the middle fires nothing but is still consumed.
			final int buttonWidth = bounds.width / 3;
			if (e.x < buttonWidth && leftButton != null) {
				leftButton.handler.onKeyCommand(leftButton.command, -1);
			} else if (e.x > bounds.width - buttonWidth && rightButton != null) {
				rightButton.handler.onKeyCommand(rightButton.command, -1);
			}
			consumed = true;
			dragging = true;
		} else if (261==e.getType() && dragging) {
			consumed = true;
		} else if (262==e.getType() && dragging) {
			consumed = true;
			dragging = false;
		}

		return consumed;
	}

	protected void renderLayers(Graphics g) {
		if (message != null) {
			message.render(g);
			if (!message.finished) message = null;
		}
		if (menuPanel != null) {
			// The area above the bar is cleared before the menu is placed flush against the bar.
			if (clearBackground) Layout.fillRect(g, 0, 0, canvas.getBounds().width, canvas.getBounds().height - Layout.barHeight);
			menuPanel.setPosition(0, canvas.getBounds().height - Layout.barHeight - menuPanel.getHeight());
			menuPanel.paint(g);
		}
		if (sidePanel != null) sidePanel.paint(g);
		if (alertPanel != null){
			alertPanel.resetBackground(false);
			alertPanel.paint(canvas.getBounds().height - Layout.barHeight, g);
		}
	}

	protected boolean tryDrawOverlay(Graphics g) {
		Rect clip = ByteUtil.getClipRect(g);
		if (sidePanel != null && sidePanel.contains(clip)) {
			sidePanel.paint(g);
			return true;
		}
		if (menuPanel != null && menuPanel.contains(clip)) {
			menuPanel.paint(g);
			return true;
		}
		return false;
	}

	protected abstract void renderContent(Graphics g);

	protected abstract void onClose();

	protected boolean dispatchToOverlay(InputEvent e) {
		if (alertPanel != null){
			alertPanel.handleEvent(e);
			return true;
		}
		if (menuPanel != null) {
			menuPanel.handleEvent(e);
			// A menu that deactivates itself is dropped and the whole canvas repainted so its
			// area is redrawn.
			if (!menuPanel.isActive()) {
				menuPanel = null;
				canvas.repaintAll();
			}
			return true;
		}
		if (sidePanel != null) {
			sidePanel.handleEvent(e);
			if (!sidePanel.isActive()) {
				sidePanel = null;
				canvas.repaintAll();
			}
			return true;
		}
		return false;
	}

	public void onKeyCommand(int command, int arg) {
		boolean handled = true;
		switch (command) {
			// Commands 89 and 88 require menuPanel to be non-null, and 90 requires sidePanel.
			case 89:
				menuPanel.activateSelected();
				if (!menuPanel.isActive()) menuPanel = null;

				break;
			case 87:
				onClose();

				break;
			case 88:
				menuPanel.dismissAll();
				if (!menuPanel.isActive()) menuPanel = null;

				break;
			case 90:
				sidePanel.activateSelected();
				// The side panel is dropped after activation whatever its state.
				sidePanel = null;

				break;
			case 91:
				sidePanel = null;

				break;
			default:
				handled = false;
		}

		// Each recognised command repaints the whole canvas; unknown commands change nothing.
		if (handled) {
			canvas.repaintAll();
		}
	}

	protected void onAction(int action) {}

	protected abstract void update();

	protected void onBarDrawn() {}

	public final void showMessage(String text, boolean isFatal) {
		// Replaces any toast already showing.
		message = new Toast((byte) 0, text, null, null, isFatal);
		canvas.repaintAll();
	}

}
