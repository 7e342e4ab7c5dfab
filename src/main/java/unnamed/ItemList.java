/*
 * Shows download tasks as a touch-scrolled list in two collapsible groups. setItems rebuilds items
 * from a task vector: a status -1 header over tasks not at status 3, then a status -2 header over
 * status 3 tasks. Each group's tasks appear only while its static show flag is set. Row heights
 * come from the font and are shared statically; refreshLayout recomputes them when the configured
 * character width changes. handleInput turns pointer events into selection, scrolling or
 * notifyAction, which moves a task's status on and calls the screen's startNextDownload.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemList extends PagedListView {

	/**
	 * Row heights derive from the font: a task row is two lines plus 8 px (40 for a 16 px font), a
	 * header one line plus 12 (28).
	 */
	public static int taskRowHeight = 8 + 2 * UiTheme.getFont().getHeight();

	public static int headerHeight = 12 + UiTheme.getFont().getHeight();

	private static int footerHeight = 2 * (UiTheme.getFont().getHeight() - 4);

	private DownloadManagerScreen screen;

	public int totalHeight;

	/**
	 * Character width at the last layout; refreshLayout recomputes the static heights only when
	 * the current width differs.
	 */
	private static byte layoutVersion = BrowserConfig.getCurrentCharWidth();

	public ItemList(DownloadManagerScreen screen) {
		super(null, screen, "", true);
		this.screen = screen;
		if (items == null) {
			items = new Vector();
		}
		if (DownloadManagerScreen.tasks.size() != 0) {
			Object[] entries = new Object[DownloadManagerScreen.tasks.size()];
			DownloadManagerScreen.tasks.copyInto(entries);
			for (int i = 0; i < entries.length; i++) {
				items.addElement(entries[i]);
			}
		}
		// Passing items itself works because setItems partitions the entries into local vectors
		// before it clears items.
		setItems(items);
		itemHeight = taskRowHeight;
	}

	public final void setBounds(Rect bounds) {
		this.bounds = new Rect(bounds);
		computeVisibleRows();
		firstIndex = 0;
		selectedIndex = 0;
	}

	public final void refreshLayout() {
		if (layoutVersion != BrowserConfig.getCurrentCharWidth()) {
			taskRowHeight = 8 + 2 * UiTheme.getFont().getHeight();
			headerHeight = 12 + UiTheme.getFont().getHeight();
			footerHeight = 2 * (UiTheme.getFont().getHeight() - 4);
			itemHeight = taskRowHeight;
			visibleCount = bounds.height / itemHeight;
			computeVisibleRows();
			firstIndex = 0;
			selectedIndex = 0;
			layoutVersion = BrowserConfig.getCurrentCharWidth();
		}
	}

	/**
	 * Type 260 selects the touched row, 261 scrolls by whole rows once the pointer has moved a row
	 * height, and 262 runs notifyAction for a tap that did not scroll and ends on the selected
	 * row.
	 */
	public final void handleInput(InputEvent event) {
		DownloadFile task;
		int firstGroupHeight = 0;
		int i = 0;
		while (i < items.size()
				&& ((task = (DownloadFile) items.elementAt(i)).status != -2)) {
			if (task.status == -1) {
				firstGroupHeight += headerHeight;
			} else {
				firstGroupHeight += taskRowHeight;
			}
			i++;
		}
		int listY;
		// Headers are shorter than rows, so listY adds the difference once per header above the
		// touch: with rows 40 and headers 28, a touch 30 px into the list becomes 42, and 42 / 40
		// selects row 1.
		if (event.y + firstIndex * taskRowHeight > firstGroupHeight) {
			listY = event.y - Layout.listTop - yOffset + (taskRowHeight - headerHeight << 1);
		} else {
			listY = event.y - Layout.listTop - yOffset + (taskRowHeight - headerHeight);
		}
		if (260 == event.getType()) {
			if (event.y > yOffset) {
				int index = listY / itemHeight;
				if (index <= visibleCount && firstIndex + index < items.size()) {
					selectedIndex = firstIndex + index;
					dragStartY = event.y;
					requestRepaint();
				}
			}
		} else if (261 == event.getType()) {
			if (Math.abs(event.y - dragStartY) >= itemHeight) {
				dragging = true;
				if (items.size() > visibleCount) {
					// Dragging from 300 to 210 with rows of 40 scrolls 2 rows; the 10 px remainder
					// is dropped because dragStartY is reset below.
					int rows = (dragStartY - event.y) / itemHeight;
					if ((firstIndex += rows) + visibleCount > items.size()) {
						firstIndex = items.size() - visibleCount;
					}
					if (firstIndex + visibleCount == items.size()) {
						int height = bounds.height + 2 * footerHeight
								- (visibleCount + 1) * taskRowHeight;
						if (height > 0) {
							--firstIndex;
						}
					}
					// The zero clamp comes last because the end clamps can push firstIndex
					// negative when items barely exceed visibleCount.
					if (firstIndex < 0) {
						firstIndex = 0;
					}
					dragStartY = event.y;
					requestRepaint();
					changed = true;
				}
			}
		} else if (262 == event.getType()) {
			if (!this.dragging) {
				if (listY / itemHeight == selectedIndex - firstIndex) {
					adjustFirstIndex();
					notifyAction();
				}
			}
			dragStartY = -1;
			dragging = false;
		}
	}

	/**
	 * Steps the selected task's status: 1 and 0 go to 2 with pauseCount raised, 1 also cancelling
	 * the screen's request; 2 goes to 3 once all of a non-zero totalBytes has arrived, else back
	 * to 0. Headers toggle their group, and status 3 sends key command 192 for file types 0 to 2;
	 * these return early, while the other cases end with startNextDownload.
	 */
	public final void notifyAction() {
		DownloadFile task = (DownloadFile) items.elementAt(selectedIndex);
		if (task.status == 1) {
			++task.pauseCount;
			task.status = 2;
			screen.cancelRequest();
			canvas.repaint();
		} else if (task.status == 0) {
			++task.pauseCount;
			task.status = 2;
		} else if (task.status == 2) {
			if (task.downloadBytes == task.totalBytes && task.totalBytes != 0) {
				task.status = 3;
				setItems(DownloadManagerScreen.tasks);
				canvas.repaint();
			} else {
				task.status = 0;
			}
		} else if (task.status == -1) {
			showFirstGroup = !showFirstGroup;
			setItems(DownloadManagerScreen.tasks);
			canvas.repaint();
			return;
		} else if (task.status == -2) {
			showSecondGroup = !showSecondGroup;
			setItems(DownloadManagerScreen.tasks);
			canvas.repaint();
			return;

		} else if (task.status == 3) {
			if (ByteUtil.getFileType(task.fileName) == 0
					|| ByteUtil.getFileType(task.fileName) == 1
					|| ByteUtil.getFileType(task.fileName) == 2) {
				this.screen.list
						.onKeyCommand(192, -1);
			}
			return;
		} else if (task.status == 4) {
			screen.restartTask();
		}
		screen.startNextDownload();
		canvas.repaint();
	}

	/**
	 * Draws one row beyond visibleCount so a partial row fills the bottom; offset sums the heights
	 * of rows scrolled above the window for the scrollbar.
	 */
	public final void paint(Graphics g) {
		int offset = 0;
		if (items.size() > 0) {
			for (int i = 0; i < items.size(); i++) {
				DownloadFile task = (DownloadFile) items.elementAt(i);
				if (firstIndex > i) {
					if (task.status == -1 || task.status == -2) {
						offset += headerHeight;
					} else {
						offset += itemHeight;
					}
				}
				if (i >= firstIndex && i - firstIndex < visibleCount + 1) {
					int row = i - firstIndex;
					int y = 0;
					// y counts one header above most rows and two above status 3 rows: with rows
					// 40 and headers 28, a finished task at window row 3 sits at 40 + 56 = 96.
					if (task.status != -1) {
						if (task.status == 3) {
							y += ItemList.taskRowHeight * (row - 2)
									+ (headerHeight << 1);
						} else {
							y += ItemList.taskRowHeight * (row - 1) + headerHeight;
						}
					}
					if (i == firstIndex + 1) {
						if (task.status == -2) {
							if (y < headerHeight) {
								offset += headerHeight - y;
							}
						} else {
							if (y < itemHeight && y != headerHeight) {
								offset += itemHeight - y;
							}
						}
					}
					drawTaskItem(g, task, y, bounds.width, selectedIndex == i
							&& screen.isIdle(), i % 2 == 1);
				}
			}
		}
		// The scrollbar shows only while changed is set; the first such paint stamps lastTick, and
		// a paint more than 500 ms later clears changed.
		if (changed) {
			Layout.drawScrollbar(offset, items.size() * itemHeight - footerHeight,
					bounds.width, 0, bounds.height, g);
			screen.hideLoading();
			long current = System.currentTimeMillis();
			if (lastTick == -1L) {
				lastTick = current;
				return;
			}
			if (current - lastTick > 500L) {
				lastTick = -1L;
				changed = false;
			}
		}
	}

	/**
	 * Status 0, 1, 2, 3 and 4 use icons 4, 1, 3, 0 and 2; header rows keep icon 0 but are drawn at
	 * headerHeight.
	 */
	private void drawTaskItem(Graphics g, DownloadFile task, int y,
			int width, boolean selected, boolean oddRow) {
		Image icon = null;

		int iconType = 0;
		if (task.status == 0) {
			iconType = 4;
		} else if (task.status == 1) {
			iconType = 1;
		} else if (task.status == 2) {
			iconType = 3;
		} else if (task.status == 3) {
			iconType = 0;
		} else if (task.status == 4) {
			iconType = 2;
		}

		// icon
		if (DownloadManagerScreen.icons != null) {
			icon = DownloadManagerScreen.icons[iconType];
		}

		int realItemHeight = taskRowHeight;
		if (task.status == -2 || task.status == -1) {
			realItemHeight = headerHeight;
		}
		Layout.drawTaskRow(g, task.fileName, task.downloadBytes,
				task.totalBytes, selected, y, width, realItemHeight, icon,
				task);
	}

	/**
	 * Removes screen.currentTask from items, then the first shared task with the same file name;
	 * later entries with that name stay.
	 */
	public final void removeSelected() {
		DownloadFile task = this.screen.currentTask;
		this.items.removeElement(task);
		int i;
		DownloadFile entry;
		for (i = 0; i < DownloadManagerScreen.tasks.size(); i++) {
			if ((entry = (DownloadFile) DownloadManagerScreen.tasks.elementAt(i)).fileName
					.equals(task.fileName)) {
				DownloadManagerScreen.tasks.removeElementAt(i);
				return;
			}
		}
	}

	public final Object getSelected() {
		if (items.size() != 0 && getSelectedRow() != -1) {
			return (DownloadFile) items.elementAt(getSelectedRow());
		}
		return null;
	}

	public final int size() {
		return items.size();
	}

	/**
	 * Header rows in refreshed are dropped and rebuilt with fresh groupSize counts; both headers
	 * are always added, so items keeps at least two entries.
	 */
	public final void setItems(Vector refreshed) {
		if (refreshed == null) {
			return;
		}

		Vector finished = new Vector();
		int finishedCount = 0;
		Vector unfinished = new Vector();
		int unfinishedCount = 0;
		Enumeration e = refreshed.elements();
		DownloadFile file;
		while (e.hasMoreElements()) {
			file = (DownloadFile) e.nextElement();
			if (file.status == -1 || file.status == -2) {
				continue;
			}
			if (file.status == 3) {
				finished.addElement(file);
				finishedCount++;
				continue;
			}
			unfinished.addElement(file);
			unfinishedCount++;
		}
		if (items  == null) {
			return;
		}
		items.removeAllElements();

		file = new DownloadFile();
		file.status = -1;
		file.groupSize = unfinishedCount;
		items.addElement(file);
		if (showFirstGroup) {
			e = unfinished.elements();
			while (e.hasMoreElements()) {
				file = (DownloadFile) e.nextElement();
				items.addElement(file);
			}
		}

		file = new DownloadFile();
		file.status = -2;
		file.groupSize = finishedCount;
		items.addElement(file);
		if (showSecondGroup) {
			e = finished.elements();
			while (e.hasMoreElements()) {
				file = (DownloadFile) e.nextElement();
				items.addElement(file);
			}
		}

		// size - 2 counts task rows: three shown tasks give 3 * 40 + 2 * 28 = 176.
		if (items.size() > 0) {
			totalHeight = (items.size() - 2) * taskRowHeight
					+ (headerHeight << 1);
		}

		if (items.size() < this.visibleCount) {
			this.firstIndex = 0;
		}
	}

	public final boolean isLast() {
		if (selectedIndex == items.size() - 1) {
			return true;
		}
		return false;
	}

	public final void requestRepaint() {
		canvas.repaint();
	}

	/**
	 * With height 300, rows 40 and footer 24: 7 rows take 280, plus 16 is 296, so 7 stay; at
	 * height 290 it drops to 6.
	 */
	private void computeVisibleRows() {
		this.visibleCount = bounds.height / itemHeight;
		if (visibleCount * itemHeight
				+ (itemHeight - footerHeight) > bounds.height) {
			--visibleCount;
		}
	}

	/**
	 * Static and false by default, so both groups start collapsed and every list shares their
	 * state.
	 */
	public static boolean showFirstGroup;

	public static boolean showSecondGroup;
}
