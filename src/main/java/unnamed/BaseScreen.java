package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class BaseScreen extends Panel2 implements Interactive {

	public Toast message;

	public Panel menuPanel;
	public Panel sidePanel;
	
	public AlertPanel alertPanel;

	public boolean clearBackground;

	public Slot rightButton,leftButton;

	private boolean dragging;

	protected abstract void onTouch(InputEvent e);

	protected abstract void onPointerDrag(InputEvent e);

	public BaseScreen(BrowserDisplay display) {
		super(display);
	}

	/**
	 * Pipeline order: tick the toast, remap keys unless a dialog is shown, soft-key bar, then
	 * overlays, then the screen. Always returns true, so no event passes on to other handlers.
	 */
	public final boolean handleEvent(InputEvent e) {
		if (message != null) message.tick();

		if (!(BrowserDisplay.getInstance().getPanel() instanceof BrowserDialogs)) {
			e = Fonts.mapKeyEvent(e);
		}
		if (handleSwipe(e)) {
			// A bar event still falls through when it lands inside HitRegion.prefs, whose bounds
			// renderFooter sets on dialog screens.
			if (!HitRegion.prefs.contains(e.x,e.y)) return true;
		}
		// Only one overlay gets the event, in the order alert, menu, side; the screen itself sees
		// nothing while any is open.
		if (dispatchToOverlay(e)) return true;

		switch (e.type()) {
			case 257:
			case 258:
				onTouch(e);
				break;
			case 263:
				onAction(e.y);
				break;
			case 260:
			case 261:
			case 262:
			case 264:
				onPointerDrag(e);
				break;
		}
		return true;
	}

	public final void render(Graphics g) {
		update();
		// When the clip lies inside the side or menu panel, only that panel is repainted and the
		// screen content is skipped.
		if (tryDrawOverlay(g)) return;

		renderContent(g);
		renderFooter(g);
		renderLayers(g);
	}

	public void renderFooter(Graphics g) {
		final String leftLabel = (leftButton == null) ? null : leftButton.label;
		final String rightLabel = (rightButton == null) ? null : rightButton.label;

		final Rect clip = ClipUtil.getClip(g);
		final boolean barDirty = ClipUtil.intersectsClip2(
			clip.left, clip.top, clip.width, clip.height, 0, bounds.height - Layout.barHeight, bounds.width, Layout.barHeight);
		if (barDirty) {
			Layout.drawSoftKeys(display.getBounds(), leftLabel, rightLabel, g);

			if (this instanceof BrowserDialogs) {
				final Rect bounds = display.getBounds();
				final String text = "|  " + StringResources.translate("qtj_game_ok") + "  |";
				final int textWidth = Fonts.getFont().stringWidth(text);
				// Centers the label, e.g. bar 240 wide and text 60 wide gives x = 120 - 30 = 90.
				final int x = bounds.width / 2 - textWidth / 2;
				final int y = bounds.top + bounds.height - Layout.barHeight;
				// Vertical centering, e.g. bar 30 and font 16 gives a 7 pixel top pad.
				final int textVerticalPadding = (Layout.barHeight - Fonts.getFont().getHeight()) / 2;
				HitRegion.prefs.setBounds(x, y, Fonts.getFont().stringWidth(text), Fonts.getFont().getHeight());
				g.setColor(Fonts.palette[4]);
				Fonts.drawString(text, x, y + textVerticalPadding, Graphics.TOP | Graphics.LEFT, g);

				// Layout.needsRedraw is cleared after onBarDrawn, so it runs once per request.
				if (Layout.needsRedraw) {
					onBarDrawn();
					Layout.needsRedraw = false;
				}
			}
		}

		if (message != null) {
			message.setPosition(0, display.getBounds().height - Layout.barHeight - message.bounds.height);
		}
	}

	public boolean handleSwipe(InputEvent e) {
		boolean consumed = false;
		// A tap on a soft key fires its command, and the event counts as consumed even when that
		// slot is empty.
		if (257==e.type()){
			if (display.matchLeftKey(e.x)){
				if (leftButton!=null) leftButton.handler.onKeyCommand(leftButton.iconIndex, -1);
				consumed=true;
			}else if (display.matchRightKey(e.x)){
				if (rightButton!=null) rightButton.handler.onKeyCommand(rightButton.iconIndex, -1);
				consumed=true;
			}
		}else if (260==e.type() && e.y >= bounds.top + bounds.height - Layout.barHeight) {
			final int buttonWidth = bounds.width / 3;
			if (e.x < buttonWidth && leftButton != null) {
				leftButton.handler.onKeyCommand(leftButton.iconIndex, -1);
			} else if (e.x > bounds.width - buttonWidth && rightButton != null) {
				rightButton.handler.onKeyCommand(rightButton.iconIndex, -1);
			}
			consumed = true;
			dragging = true;
		} else if (261==e.type() && dragging) {
			consumed = true;
		} else if (262==e.type() && dragging) {
			consumed = true;
			dragging = false;
		}

		return consumed;
	}

	public void renderLayers(Graphics g) {
		if (message != null) {
			message.render(g);
			// The toast is dropped after it paints once while finished is false.
			if (!message.finished) message = null;
		}
		if (menuPanel != null) {
			if (clearBackground) Layout.fillRect(g, 0, 0, display.getBounds().width, display.getBounds().height - Layout.barHeight);
			menuPanel.setPosition(0, display.getBounds().height - Layout.barHeight - menuPanel.getHeight2());
			menuPanel.paint(g);
		}
		if (sidePanel != null) sidePanel.paint(g);
		if (alertPanel != null){
			alertPanel.resetBackground(false);
			alertPanel.paintPanel(display.getBounds().height - Layout.barHeight, g);
		}
	}

	public boolean tryDrawOverlay(Graphics g) {
		Rect clip = ClipUtil.getClip(g);
		if (sidePanel != null && sidePanel.contains2(clip)) {
			sidePanel.paint(g);
			return true;
		}
		if (menuPanel != null && menuPanel.contains2(clip)) {
			menuPanel.paint(g);
			return true;
		}
		return false;
	}

	protected abstract void renderContent(Graphics g);

	protected abstract void onClose();

	public boolean dispatchToOverlay(InputEvent e) {
		if (alertPanel != null){
			alertPanel.handleEvent(e);
			return true;
		}
		if (menuPanel != null) {
			menuPanel.handleEvent(e);
			// A menu that deactivates itself is dropped and the whole display repainted so its
			// area is redrawn.
			if (!menuPanel.isActive()) {
				menuPanel = null;
				display.repaintAll();
			}
			return true;
		}
		if (sidePanel != null) {
			sidePanel.handleEvent(e);
			if (!sidePanel.isActive()) {
				sidePanel = null;
				display.repaintAll();
			}
			return true;
		}
		return false;
	}

	public void onKeyCommand(int iconIndex, int y) {
		boolean handled = true;
		// Cases 89, 88 and 90 assume the matching panel is non-null. Unknown indexes skip the
		// repaint.
		switch (iconIndex) {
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
				sidePanel = null;

				break;
			case 91:
				sidePanel = null;

				break;
			default:
				handled = false;
		}

		if (handled) {
			display.repaintAll();
		}
	}

	protected void onAction(int y) {}

	protected abstract void update();

	public final void showMessage(String text, boolean isFatal) {
		message = new Toast((byte) 0, text, null, null, isFatal);
		display.repaintAll();
	}

}
