/*
 * Shows the titles of the model's tabs as a paged list over the bottom of the canvas, and lets the
 * user switch to a tab, close one or leave. The constructor copies the titles once into items,
 * sizes the panel with layout and selects the model's current tab. Key handling removes tabs from
 * both the model and the list, then re-runs layout. dismiss detaches the panel from the model and
 * marks its old area dirty so the canvas repaints beneath it.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BrowserWindowList extends Panel implements ActionListener {
	private BrowserTabCanvas model;
	private PagedListView list;
	private Vector items;
	boolean redrawPending;

	/**
	 * Any call, whatever full is, only sets redrawPending.
	 */
	public final void markDirty(boolean full) {
		redrawPending = true;
	}

	public final void dismiss() {
		model.windowList = null;
		redrawPending = false;
		canvas.markDirty(bounds.left, bounds.top, bounds.width, bounds.height);
		Layout.showNote(null, 0);
	}

	public BrowserWindowList(GameCanvas canvas, BrowserTabCanvas model) {
		this.canvas = canvas;
		this.model = model;
		this.bounds = new Rect(canvas.getBounds());
		items = new Vector(3, 2);

		for (int i = 0; i < model.getCount(); i++) {
			items.addElement(model.getItem(i).getTitle());
		}

		this.list = new PagedListView(items, this, null);
		layout();
		list.select(model.getCurrentIndex());
	}

	/**
	 * Shrinks the panel to fit a few tabs and anchors it to the canvas bottom. With a 20-pixel row
	 * (a 16-pixel font plus 4), a 300-pixel height, a title of 20 and a margin of 4, there is room
	 * for (300-24)/20 = 13 rows, so 3 tabs give a height of 24+60 = 84 and a top of canvas height
	 * - 84. The test uses the current height, so after a removal the panel can only shrink
	 * further.
	 */
	public final void layout() {
		int count = model.getCount();
		list.itemHeight = UiTheme.getFont().getHeight() + 4;
		if (count < (bounds.height - Layout.titleHeight - Layout.margin) / list.itemHeight) {
			bounds.height = Layout.titleHeight + Layout.margin + count * list.itemHeight;
			bounds.top = canvas.getBounds().height - bounds.height;
		}
		Rect listRect = new Rect(
				11, bounds.top + Layout.margin, bounds.width - 11, bounds.height - Layout.titleHeight - Layout.margin
		);

		list.setBounds(listRect);
	}

	public final boolean handleKey(InputEvent event) {
		switch (event.getType()) {
		case 257 :
			if (canvas.matchSelectKey(event.x) || event.x == '#') {
				dismiss();
			} else if (event.x == '1') {
				// Row 0 is never removed. The model is changed first, while the list still reports
				// the row being removed.
				if (list.getSelectedRow() != 0) {
					model.removeAt(list.getSelectedRow());
					list.removeSelected();
					// Closes the panel once only one title is left in items.
					if (items.size() == 1) {
						dismiss();
					}

					layout();
					canvas.repaint();
				}
			} else {
				list.handleKey(event);
			}

			break;

		case 260 :
		case 261 :
		case 262 :
			list.handleInput(event);
			break;
		}

		// Every event is reported as handled, so none reaches panels below.
		return true;
	}

	protected final void paint(Graphics g) {
		if (items == null) {
			return;
		}

		g.setFont(UiTheme.getFont());
		g.setColor(UiTheme.palette[0]);
		g.fillRect(bounds.left, bounds.top, bounds.width, bounds.height);
		Layout.drawTitleBar(LanguageSettings.translate("qtj_browser_window_list"), bounds.left, bounds.top, bounds.width, Layout.titleHeight, g);
		list.paint(g);

		// Draws the icon only when the current tab is in the visible range (the upper bound is
		// exclusive).
		if (model.getCurrentIndex() >= list.getFirstIndex() && model.getCurrentIndex() < list.getFirstIndex() + list.getVisibleCount()) {
			int currentIndex = model.getCurrentIndex();
			// The 11-pixel icon is centred in its row: with a 20-pixel row it sits (20-11)/2 = 4
			// pixels below the row top.
			Layout.drawImageRegion(
					BrowserConfig.loadIcon("qb_eye.png", 0, 0, 0, 0, true), bounds.left + 4, bounds.top + Layout.margin + list.getYOffset() +
					list.itemHeight *(currentIndex - list.getFirstIndex()) + (list.itemHeight - 11) / 2, 0, 0, 11, 11, g
			);
		}

		Layout.drawSoftKeys(bounds, LanguageSettings.translate("qtj_mi_choose"), LanguageSettings.translate("qtj_game_back"), g);
	}

	public final void onKeyCommand(int id, int source) {
		// dismiss runs first, but the list keeps its selection, so the chosen row can still be
		// read afterwards.
		if (id == 114) {
			this.dismiss();
			model.setCurrent(list.getSelectedRow());
		}

	}

	public final int getSelectedIndex() {
		return list.getSelectedRow();
	}
}
