/*
 * Holds the focus, scrolling and text-selection state of one laid-out page and moves a virtual
 * cursor over it. applyState takes the page and its URL from an EventPayload, and loadPage
 * (through rebuildItems) gathers the interactive nodes into items and the named fields into
 * fieldsByKey. The arrow and page methods move cursorX/cursorY and the offsets scrollX/scrollY,
 * which stay at or below zero, and pick the nearest item in the direction of travel as
 * currentItem. A second group of methods moves the selection end through the text of selectable
 * nodes, and static helpers fill variable references and build query strings from named form
 * fields.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class FormPanel {
	/**
	 * Page type given to the constructor; "1" selects font index 0 and a start cursor of (60, 12).
	 */
	public String type;
	
	/**
	 * Nodes of kind 36 that loadPage collects; loadPage adds to this list and never clears it, and
	 * the contains check keeps out duplicates.
	 */
	public Vector buttons;
	
	/**
	 * Interactive nodes of the page in document order; focusIndex and the directional searches
	 * index into this list.
	 */
	public Vector items;
	
	public Hashtable visitedLinks;
	
	private Vector pending;
	
	/**
	 * Maps a field name to its FormField or SelectElement; filled by loadPage only when page.mode
	 * is 1, and read by findLoginFields.
	 */
	public Hashtable fieldsByKey;
	
	/**
	 * Position of currentItem in items, or -1 when nothing is focused yet; loadPage picks a start
	 * value only while it is -1.
	 */
	public int focusIndex;
	
	public int viewWidth;
	
	public int viewHeight;
	
	/**
	 * Copied from the page by loadPage; together with viewHeight it fixes the lowest scrollY,
	 * viewHeight - contentHeight.
	 */
	public int contentHeight;
	
	public int contentWidth;
	
	/**
	 * Horizontal offset of the content, kept by clampHorizontal in [viewWidth - contentWidth, 0];
	 * content x = screen x - scrollX.
	 */
	public int scrollX;
	
	/**
	 * Vertical offset of the content, kept by clampVertical in [viewHeight - contentHeight, 0]; a
	 * node at content y is drawn at y + scrollY.
	 */
	public int scrollY;
	
	/**
	 * Cursor position in screen coordinates; subtracting scrollX and scrollY gives content
	 * coordinates for hit tests.
	 */
	public int cursorX;
	
	public int cursorY;
	
	/**
	 * Set when the last move left an item focused; cleared for kind-36 nodes that have no string
	 * under key 110.
	 */
	public boolean selectionChanged;
	
	/**
	 * Defaults to UTF-8 and is replaced by applyState only when the payload names an encoding.
	 */
	public String encoding;
	
	public HistoryEntry historyEntry;
	
	public boolean firstPaint;
	
	private boolean dirty;
	
	private boolean complete;
	
	// URL of the next page of this document, when the loader reported one
	public String nextUrl;
	
	protected String title;
	
	public String hint;
	
	/**
	 * Final URL of the shown page; applyState resets focus and scrolling when a new value differs
	 * from it, ignoring case.
	 */
	public String url;
	
	/**
	 * Used by refererOf only when url is null.
	 */
	public String baseUrl;
	
	/**
	 * Items whose resolved key-110 string equals the link passed to findMatchingItems; isMatching
	 * tests against it.
	 */
	private Vector matchedItems;
	
	/**
	 * Cache for findLoginFields: index 0 holds the user field and index 1 the password field, each
	 * null when none was found.
	 */
	private FormField[] loginFields;
	
	public Hashtable normalImages;
	
	public Hashtable focusedImages;
	
	public int state;
	
	/**
	 * Laid-out document set by applyState; its primaryBuffer holds every node in order and is
	 * indexed by the sel* fields and by scrollToItem.
	 */
	public DataBlock page;
	
	/**
	 * Focused node; every path in this class that sets it uses a member of items or null.
	 */
	public LayoutNode currentItem;
	
	/**
	 * Last node of the page's primaryBuffer, or null for an empty page.
	 */
	public LayoutNode lastItem;
	
	/**
	 * Position in primaryBuffer of the password field that fillCredentials last filled; -1 until
	 * then.
	 */
	public int passwordIndex;
	
	/**
	 * Font size index handed to BrowserConfig for font metrics and line height.
	 */
	public byte fontSize;
	
	/**
	 * Selection start and end are each a triple: node index in primaryBuffer, child index within
	 * that node, and character offset in the child's text; all are -1 until set, and the moving
	 * methods change only the end triple.
	 */
	public int selStartItem;
	
	public int selStartSub;
	
	public int selStartChar;
	
	public int selEndItem;
	
	public int selEndSub;
	
	public int selEndChar;
	
	/**
	 * Set by rebuildItems when a node with value 1 under int key 216 takes the focus.
	 */
	public boolean focusChanged;
	
	/**
	 * Default step in pixels for one directional move; scrollSpeed is reset to it after a
	 * needsReset move.
	 */
	public static int baseRowHeight;
	
	/**
	 * When scrollSpeed exceeds baseRowHeight * scrollFactor (14 * 1.25 = 17.5), directional moves
	 * skip the item search and drop the focus.
	 */
	public static double scrollFactor;
	
	/**
	 * Length in pixels of the strip searched ahead of the cursor, and the largest distance
	 * pickInRow and pickInColumn accept; 42 with the static defaults.
	 */
	private static int searchRange;
	
	public static int scrollSpeed;
	
	/**
	 * When set, the next directional move only refocuses the item under the cursor and resets
	 * scrollSpeed, then clears this flag.
	 */
	public static boolean needsReset;
	
	/**
	 * Stride of the backward walk in pageUp; previousItem sets it back to 1 on each call.
	 */
	private int step;
	
	/**
	 * Assigns every default first and then applies the type: type "1" gets font index 0 and a
	 * cursor at (60, 12), any other type the configured font index and a cursor at (100, 100).
	 */
	public FormPanel(String type) {
		this.type = "";
		this.buttons = new Vector(5);
		this.items = new Vector();
		this.visitedLinks = null;
		this.pending = new Vector();
		this.fieldsByKey = null;
		this.focusIndex = -1;
		this.cursorX = 100;
		this.cursorY = 100;
		this.selectionChanged = false;
		this.encoding = "UTF-8";
		this.firstPaint = true;
		this.matchedItems = null;
		this.loginFields = null;
		this.normalImages = new Hashtable(1);
		this.focusedImages = new Hashtable(1);
		this.state = 101;
		this.passwordIndex = -1;
		this.selStartItem = -1;
		this.selStartSub = -1;
		this.selStartChar = -1;
		this.selEndItem = -1;
		this.selEndSub = -1;
		this.selEndChar = -1;
		this.focusChanged = false;
		// Only the call matters here; its result is not kept.
		PageCacheManager.getInstance();
		this.step = 1;
		this.type = type;
		byte fontSizeIndex;
		if(type.equalsIgnoreCase("1")) {
			fontSizeIndex = 0;
			this.cursorX = 60;
			this.cursorY = 12;
		} else {
			fontSizeIndex = BrowserConfig.fontIndex;
		}
		this.fontSize = fontSizeIndex;
	}
	
	public final boolean getDirty() {
		return this.dirty;
	}
	
	public final void setDirty(boolean dirty) {
		this.dirty = dirty;
	}
	
	/**
	 * Set once the whole page has arrived; until then BrowserPage treats the page as still loading.
	 */
	public final boolean isComplete() {
		return this.complete;
	}
	
	public final void setComplete(boolean complete) {
		this.complete = complete;
	}
	
	/**
	 * Rebuilds items, buttons, fieldsByKey and the initial focus from page, so applyState must
	 * have set page first. The order is: clear the old lists, copy the content size, rebuild
	 * items, then collect buttons, then name the fields, and last choose the focus.
	 */
	public final void loadPage(String pageName) {
		if(this.pending != null) {
			this.pending.removeAllElements();
		}
		if(this.items != null) {
			this.items.removeAllElements();
		}
		if(this.fieldsByKey != null) {
			this.fieldsByKey.clear();
		}
		if(this.page != null) {
			this.contentHeight = this.page.height;
			this.contentWidth = this.page.width;
		}
		this.rebuildItems(pageName);
		int nodeCount = this.page.primaryBuffer.size();
		for(int i = 0; i < nodeCount; ++i) {
			LayoutNode itm;
			// Only nodes of kind 36 from the whole page are added here, whether or not
			// rebuildItems kept them.
			if((itm = (LayoutNode)this.page.primaryBuffer.getObject(i)).kind == 36 && !this.buttons.contains(itm)) {
				this.buttons.addElement(itm);
			}
		}
		// Only mode 1 builds a name table; otherwise fieldsByKey stays as cleared above or null.
		if(this.page.mode == 1) {
			this.fieldsByKey = new Hashtable();
			int count = this.page.primaryBuffer.size();
			for(int i = 0; i < count; ++i) {
				LayoutNode itm;
				if((itm = (LayoutNode)this.page.primaryBuffer.getObject(i)) instanceof FormField && ((FormField)itm).fieldName != null) {
					// Hashtable.put replaces an earlier entry, so when two fields share a name the
					// later node in the page wins.
					this.fieldsByKey.put(((FormField)itm).fieldName, itm);
				} else if(itm instanceof SelectElement && ((SelectElement)itm).name != null) {
					this.fieldsByKey.put(((SelectElement)itm).name, itm);
				}
			}
		}
		// Runs only when rebuildItems left focusIndex at -1; it takes the first item that is not
		// kind 36, for example kinds [36, 36, 5] give focusIndex 2, and if every item is kind 36
		// it stays 0.
		if(this.items != null && this.items.size() > 0 && this.focusIndex == -1) {
			this.focusIndex = 0;
			for(int i = 0; i < this.items.size(); ++i) {
				LayoutNode item;
				if((item = (LayoutNode)this.items.elementAt(i)).kind != 36) {
					this.focusIndex = i;
					break;
				}
			}
		}
		// The range check keeps a focusIndex that does not fit the rebuilt list from being used as
		// an index.
		if(this.focusIndex >= 0 && this.focusIndex < this.items.size()) {
			this.currentItem = (LayoutNode)this.items.elementAt(this.focusIndex);
		}
	}
	
	/**
	 * Reuses one list, emptied on each call, so a null linkUrl or a missing items list leaves no
	 * matches; each item's key-110 string is resolved against url before the equals test.
	 */
	public final void findMatchingItems(String linkUrl) {
		if(this.matchedItems == null) {
			this.matchedItems = new Vector(1);
		} else {
			this.matchedItems.removeAllElements();
		}
		if(linkUrl != null && this.items != null) {
			int count = this.items.size();
			for(int n = 0; n < count; ++n) {
				LayoutNode item;
				String href;
				if((href = (item = (LayoutNode)this.items.elementAt(n)).getString((short)110)) != null && linkUrl.equals(UrlUtil.resolve(item.getString((short)110), this.url))) {
					this.matchedItems.addElement(item);
				}
			}
		}
	}
	
	/**
	 * Keeps each interactive node; when pageName is "1" a node also needs text under key 148 as
	 * judged by ByteUtil.hasText. A node with value 1 under int key 216 moves the focus to itself,
	 * and a later such node overrides an earlier one.
	 */
	public final void rebuildItems(String pageName) {
		this.focusChanged = false;
		if(this.items != null) {
			this.items.removeAllElements();
		} else {
			this.items = new Vector();
		}
		if(this.page != null && this.page.primaryBuffer != null) {
			int count = this.page.primaryBuffer.size();
			for(int i = 0; i < count; ++i) {
				LayoutNode itm;
				if((itm = (LayoutNode)this.page.primaryBuffer.getObject(i)).isInteractive() && (ByteUtil.hasText(itm.getString((short)148)) || !pageName.equals("1"))) {
					this.items.addElement(itm);
					if(itm.getInt((short)216) == 1) {
						this.focusIndex = this.items.indexOf(itm);
						this.focusChanged = true;
					}
				}
			}
		}
	}
	
	public final String getPageName() {
		return this.url;
	}
	
	/**
	 * Copies the page, URL, title, hint and encoding from the payload; a null payload changes
	 * nothing. A mode of -1 keeps the current font size.
	 */
	public final void applyState(EventPayload data) {
		if(data != null) {
			if(data.mode != -1) {
				this.fontSize = data.mode;
			}
			this.page = data.root;
			if(this.page != null && this.page.primaryBuffer != null && this.page.primaryBuffer.size() > 0) {
				this.lastItem = (LayoutNode)this.page.primaryBuffer.getObject(this.page.primaryBuffer.size() - 1);
			} else {
				this.lastItem = null;
			}
			String pageName;
			if((pageName = data.finalUrl) != null) {
				// A different URL starts at the top with no focus, while the same URL, compared
				// ignoring case, keeps the focus and scroll position; a null finalUrl keeps url
				// unchanged.
				if(!pageName.equalsIgnoreCase(this.url)) {
					this.focusIndex = -1;
					this.currentItem = null;
					this.scrollY = 0;
					this.scrollX = 0;
				}
				this.url = pageName;
			}
			// Title and hint are overwritten even when the payload holds null, unlike encoding.
			this.hint = data.pageName;
			String encoding = data.encoding;
			this.title = data.title;
			if(encoding != null) {
				this.encoding = encoding;
			}
		}
	}
	
	public final boolean isOnChoice() {
		if(this.currentItem == null) {
			return false;
		} else {
			return this.currentItem instanceof SelectElement;
		}
	}
	
	/**
	 * Returns the item after focusIndex, or null when nothing is focused or the focus is on the
	 * last item.
	 */
	public final LayoutNode findNextItem() {
		LayoutNode nextItem = null;
		if(this.currentItem != null) {
			nextItem = this.itemAfter(this.focusIndex);
		}
		return nextItem;
	}
	
	/**
	 * Returns items[idx + 1], or null when idx is the last index or the list is empty; idx -1
	 * gives the first item.
	 */
	private LayoutNode itemAfter(int idx) {
		LayoutNode next;
		if(this.items != null && this.items.size() != 0) {
			if(idx >= this.items.size() - 1) {
				next = null;
			} else {
				next = (LayoutNode)this.items.elementAt(idx + 1);
			}
			return next;
		} else {
			return null;
		}
	}
	
	/**
	 * Moves down by one scrollSpeed step. At a speed of 17 pixels or less it looks for the nearest
	 * item in a strip below the cursor and steers the cursor to that item's vertical center. It
	 * returns how many pixels the content scrolled, which is zero while only the cursor moves.
	 */
	public final int scrollDown() {
		// After a reset the move only refocuses under the cursor; nothing scrolls.
		if(FormPanel.needsReset) {
			this.focusAtCursor();
			FormPanel.needsReset = false;
			FormPanel.scrollSpeed = FormPanel.baseRowHeight;
			return 0;
		}
		final int oldY = this.scrollY;
		int delta = FormPanel.scrollSpeed;
		if(FormPanel.scrollSpeed <= FormPanel.baseRowHeight * FormPanel.scrollFactor) {
			final int searchHeight = FormPanel.searchRange;
			final int left = this.cursorX - this.scrollX - FormPanel.scrollSpeed / 2;
			final int top = this.cursorY - this.scrollY;
			// The strip is scrollSpeed wide, centered on the cursor's column, and searchRange tall
			// below the cursor, in content coordinates; with cursor (100, 100), scroll (0, -200)
			// and speed 14 it spans x 93 to 107 and y 300 to 342.
			final Rect searchArea = new Rect(left, top, FormPanel.scrollSpeed, searchHeight);
			DataBuffer candidates = new DataBuffer();
			if(this.items != null && this.items.size() > 0) {
				LayoutNode target = null;
				LayoutNode parent = null;
				for(int n = 0; n < this.items.size(); ++n) {
					LayoutNode element;
					if((element = this.itemAt(n)).overlaps(searchArea) || element.contains(searchArea)) {
						// Items with children are tested child by child, and each hit stores the
						// child together with its item, so the focus later lands on the item, not
						// the child.
						if(element.children != null && element.children.length > 0) {
							for(int k = 0; k < element.children.length; ++k) {
								LayoutNode child;
								if((child = element.children[k]).overlaps(searchArea) || child.contains(searchArea)) {
									// Only nodes whose top lies below the cursor count, and the
									// current item is never a candidate.
									int distance = child.top - (this.cursorY - this.scrollY);
									if(child != this.currentItem && distance > 0) {
										candidates.addObject(new LayoutNodePair(this, child, element));
									}
								}
							}
						} else {
							int distance = element.top - (this.cursorY - this.scrollY);
							if(element != this.currentItem && distance > 0) {
								candidates.addObject(new LayoutNodePair(this, element, null));
							}
						}
					}
				}
				LayoutNodePair picked;
				if((picked = this.pickInColumn(candidates, false)) != null) {
					target = picked.first;
					parent = picked.second;
				}
				if(target != null) {
					// The step becomes the distance to the target's middle; a target with top 320
					// and height 20 under a cursor at content y 300 gives delta 30.
					delta = target.top + target.height / 2 - (this.cursorY - this.scrollY);
					if(!target.containsPoint(this.cursorX - this.scrollX, this.cursorY - this.scrollY + delta)) {
						// When the cursor column would miss the target after the step, cursorX
						// moves to target.left + target.width if the target begins left of
						// cursorX, otherwise to target.left.
						if(target.left < this.cursorX) {
							this.cursorX = target.left + target.width;
						} else {
							this.cursorX = target.left;
						}
					}
					this.currentItem = parent != null ? parent : target;
					this.focusIndex = this.items.indexOf(this.currentItem);
					this.selectionChanged = true;
				} else if(this.currentItem != null && !this.currentItem.containsPoint(this.cursorX - this.scrollX, this.cursorY - this.scrollY + FormPanel.scrollSpeed)) {
					this.currentItem = null;
					this.selectionChanged = false;
				}
				if(this.currentItem != null && this.currentItem.kind == 36 && this.currentItem.getString((short)110) == null) {
					this.selectionChanged = false;
				}
			}
		} else {
			this.selectionChanged = false;
			this.currentItem = null;
		}
		// Near the lower edge (within 30 pixels) the page scrolls instead of the cursor, until
		// scrollY reaches viewHeight - contentHeight; after that the cursor may still move down to
		// viewHeight - 15.
		if(this.cursorY < this.viewHeight - 30) {
			this.cursorY += delta;
		} else if(this.cursorY >= this.viewHeight - 30 && this.scrollY > this.viewHeight - this.contentHeight) {
			this.scrollY -= delta;
			if(this.scrollY < this.viewHeight - this.contentHeight) {
				this.scrollY = this.viewHeight - this.contentHeight;
			}
		} else if(this.cursorY <= this.viewHeight - 15) {
			this.cursorY += delta;
		}
		// The return value counts only the change in scrollY, never the cursor's own movement.
		this.clampVertical();
		return Math.abs(this.scrollY - oldY);
	}
	
	/**
	 * Focuses the item under the cursor, or clears the focus and selectionChanged when none lies
	 * there; kind-36 nodes without a key-110 string stay focused but leave selectionChanged false.
	 */
	public final void focusAtCursor() {
		this.currentItem = this.itemAtPoint(this.cursorX, this.cursorY);
		if(this.currentItem != null) {
			this.selectionChanged = this.focusItem(this.currentItem);
			if(this.currentItem.kind == 36 && this.currentItem.getString((short)110) == null) {
				this.selectionChanged = false;
				return;
			}
		} else {
			this.selectionChanged = false;
			return;
		}
	}
	
	/**
	 * With items, true only when scrollY is 0 and the focus is absent, on the first item, or on an
	 * item whose top is more than 1 pixel above the first item's bottom. Without items, true when
	 * contentHeight or scrollY is 0.
	 */
	private boolean isAtStart(boolean flag) {
		if(this.items != null && this.items.size() > 0) {
			Rect currentBounds = null;
			if(this.currentItem != null) {
				currentBounds = this.currentItem.getBounds();
			}
			LayoutNode first = (LayoutNode)this.items.elementAt(0);
			Rect firstBounds = null;
			if(first != null) {
				firstBounds = first.getBounds();
			}
			if(this.currentItem == null || this.currentItem == first || firstBounds != null && currentBounds != null && firstBounds.top + firstBounds.height > currentBounds.top + 1) {
				if(this.scrollY == 0) {
					return true;
				}
			}
		} else if(this.contentHeight == 0 || this.scrollY == 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Upward mirror of scrollDown: the strip lies above the cursor, distances are taken from
	 * candidates' bottom edges, and the return is the scrolled distance as a value at or below
	 * zero.
	 */
	public final int scrollUp() {
		if(FormPanel.needsReset) {
			this.focusAtCursor();
			FormPanel.needsReset = false;
			FormPanel.scrollSpeed = FormPanel.baseRowHeight;
			return 0;
		}
		final int oldY = this.scrollY;
		int delta = FormPanel.scrollSpeed;
		if(FormPanel.scrollSpeed <= FormPanel.baseRowHeight * FormPanel.scrollFactor) {
			final int searchHeight = FormPanel.searchRange;
			final int left = this.cursorX - this.scrollX - FormPanel.scrollSpeed / 2;
			// The strip ends at the cursor and reaches searchRange pixels above it.
			final int top = this.cursorY - this.scrollY - searchHeight;
			final Rect searchArea = new Rect(left, top, FormPanel.scrollSpeed, searchHeight);
			DataBuffer candidates = new DataBuffer();
			if(this.items != null && this.items.size() > 0) {
				LayoutNode target = null;
				LayoutNode parent = null;
				for(int n = 0; n < this.items.size(); ++n) {
					LayoutNode element;
					if((element = this.itemAt(n)).overlaps(searchArea) || element.contains(searchArea)) {
						if(element.children != null && element.children.length > 0) {
							for(int k = 0; k < element.children.length; ++k) {
								LayoutNode child;
								if((child = element.children[k]).overlaps(searchArea) || child.contains(searchArea)) {
									// the distance is taken from the child's bottom edge
									int distance = this.cursorY - this.scrollY - (child.top + child.height);
									if(child != this.currentItem && distance > 0) {
										candidates.addObject(new LayoutNodePair(this, child, element));
									}
								}
							}
						} else {
							int distance = this.cursorY - this.scrollY - (element.top + element.height);
							if(element != this.currentItem && distance > 0) {
								candidates.addObject(new LayoutNodePair(this, element, null));
							}
						}
					}
				}
				LayoutNodePair picked;
				if((picked = this.pickInColumn(candidates, true)) != null) {
					target = picked.first;
					parent = picked.second;
				}
				if(target != null) {
					// The step becomes the distance up to the target's middle; a target with top
					// 250 and height 20 under a cursor at content y 300 gives delta 40.
					delta = this.cursorY - this.scrollY - (target.top + target.height / 2);
					if(!target.containsPoint(this.cursorX - this.scrollX, this.cursorY - this.scrollY - delta)) {
						if(target.left < this.cursorX) {
							this.cursorX = target.left + target.width;
						} else {
							this.cursorX = target.left;
						}
					}
					this.currentItem = parent != null ? parent : target;
				} else if(this.currentItem != null && !this.currentItem.containsPoint(this.cursorX - this.scrollX, this.cursorY - this.scrollY - FormPanel.scrollSpeed)) {
					this.currentItem = null;
				}
				// focusItem also updates focusIndex, and returns false when the focus was dropped
				// above.
				this.selectionChanged = this.focusItem(this.currentItem);
				if(this.currentItem != null && this.currentItem.kind == 36 && this.currentItem.getString((short)110) == null) {
					this.selectionChanged = false;
				}
			}
		} else {
			this.selectionChanged = false;
			this.currentItem = null;
		}
		// The cursor rises freely while below 30 pixels from the top; from there the content
		// scrolls while the cursor is at or above 50 and scrollY is negative, for example scrollY
		// -100 with delta 14 becomes -86; at the very top the cursor may still rise while at 10 or
		// more.
		if(this.cursorY > 30) {
			this.cursorY -= delta;
		} else if(this.cursorY <= 50 && this.scrollY < 0) {
			this.scrollY += delta;
			if(this.scrollY > 0) {
				this.scrollY = 0;
			}
		} else if(this.cursorY >= 10) {
			this.cursorY -= delta;
		}
		this.clampVertical();
		return -Math.abs(this.scrollY - oldY);
	}
	
	/**
	 * At the start of the page it calls Router (disables the theme, shows the loading indicator,
	 * marks the screen dirty) and returns 0. Otherwise it scrolls up by one view minus one line,
	 * moves the focus to an item in the new view, and returns the scrolled distance as a value at
	 * or below zero.
	 */
	public final int pageUp(boolean singleStep) {
		if(this.isAtStart(true)) {
			Router.getTheme().setEnabled(false);
			Router.getActiveScreen().host.showLoading();
			Router.getActiveScreen().markDirty();
			return 0;
		}
		// Line height is BrowserConfig.getCharWidth for the font plus the theme's border width.
		int lineHeight = BrowserConfig.getCharWidth(this.fontSize) + Router.getTheme().getBorderWidth();
		int height = this.viewHeight;
		int newScrollY;
		// The new offset keeps one line of overlap; scrollY -500, viewHeight 300 and line height
		// 16 give -216, and any value above zero becomes 0.
		if((newScrollY = this.scrollY + height - lineHeight) > 0) {
			newScrollY = 0;
		}
		LayoutNode candidate = this.findPreviousItem();
		int distance = this.step;
		LayoutNode target = candidate;
		int offset = distance;
		// In single-step mode only the previous item is considered, and it is dropped when it lies
		// wholly above the new view.
		if(singleStep) {
			if(candidate != null && candidate.getBounds().top + candidate.getBounds().height + newScrollY < 0) {
				candidate = null;
			}
		} else {
			// walk back while the previous items still lie within the page being scrolled over
			while(this.focusIndex - offset >= 0 && candidate != null && candidate.getBounds().top > -newScrollY) {
				offset = distance;
				// target trails candidate by one item, and offset holds target's distance from
				// focusIndex, so target is the last item found inside the new view.
				target = candidate;
				candidate = this.previousItem(this.focusIndex - distance);
				distance += this.step;
			}
		}
		if(candidate != null) {
			this.setFocus(target, this.focusIndex - offset);
		} else if(this.focusIndex - offset == 0) {
			if(this.items != null && this.items.size() != 0) {
				this.setFocus((LayoutNode)this.items.firstElement(), 0);
			}
		}
		int oldY = this.scrollY;
		// The cast to short keeps only 16 bits, so offsets must stay within -32768 to 32767.
		this.scrollY = (short)newScrollY;
		if(this.scrollY > 0) {
			this.scrollY = 0;
		}
		// focusAtCursor then replaces currentItem with whatever item lies under the cursor after
		// the scroll, or null.
		this.focusAtCursor();
		if(this.scrollY != oldY) {
			return -Math.abs(this.scrollY - oldY);
		}
		return 0;
	}
	
	/**
	 * Acts only when the content is taller than the view and not already at the bottom; scrolls
	 * down by one view minus one line, so scrollY 0, viewHeight 300, contentHeight 1000 and line
	 * height 16 give -284.
	 */
	public final int pageDown() {
		if(this.scrollY != this.viewHeight - this.contentHeight && this.viewHeight < this.contentHeight) {
			int lineHeight = BrowserConfig.getCharWidth(this.fontSize) + Router.getTheme().getBorderWidth();
			int newScrollY;
			if((newScrollY = this.scrollY - this.viewHeight + lineHeight) < this.viewHeight - this.contentHeight) {
				newScrollY = this.viewHeight - this.contentHeight;
			}
			LayoutNode next = this.findNextItem();
			int offset = 1;
			// Skips items whose tops lie above the new view's top edge, which is -newScrollY in
			// content coordinates; next is always items[focusIndex + offset].
			while(next != null && next.getBounds().top <= -newScrollY) {
				next = this.itemAfter(this.focusIndex + offset);
				++offset;
			}
			// The focus moves only to an item that starts inside the new view; focusAtCursor below
			// may still replace it.
			if(next != null && next.getBounds().top < -newScrollY + this.viewHeight) {
				this.setFocus(next, this.focusIndex + offset);
			}
			int oldY = this.scrollY;
			this.scrollY = (short)newScrollY;
			this.clampVertical();
			this.focusAtCursor();
			if(this.scrollY != oldY) {
				return Math.abs(this.scrollY - oldY);
			}
			return 0;
		}
		return 0;
	}
	
	/**
	 * Scrolls to the top without moving the cursor or the focus, returning the distance as a value
	 * at or below zero, or 0 when isAtStart already holds.
	 */
	public final int scrollToTop() {
		if(this.isAtStart(true)) {
			return 0;
		} else {
			if(this.scrollY != 0) {
				int oldY = this.scrollY;
				this.scrollY = 0;
				if(this.scrollY != oldY) {
					return -Math.abs(this.scrollY - oldY);
				}
			}
		}
		return 0;
	}
	
	/**
	 * Focuses the last item whether or not any scrolling follows; the scroll happens only when the
	 * content is at least as tall as the view.
	 */
	public final int scrollToBottom() {
		if(this.items != null && this.items.size() != 0) {
			this.setFocus((LayoutNode)this.items.lastElement(), this.items.size() - 1);
		}
		if(this.scrollY != this.viewHeight - this.contentHeight && this.viewHeight <= this.contentHeight) {
			int oldY = this.scrollY;
			this.scrollY = this.viewHeight - this.contentHeight;
			this.clampVertical();
			if(this.scrollY != oldY) {
				return Math.abs(this.scrollY - oldY);
			}
			return 0;
		} else {
			return 0;
		}
	}
	
	/**
	 * When the view shrinks and the focused item starts above the old bottom edge but ends below
	 * the new one, the content scrolls up by the shrink amount; viewHeight 300 to 200 with scrollY
	 * 0 and an item at top 150, height 80 gives scrollY -100.
	 */
	public final void setViewSize(int width, int height) {
		if(height < this.viewHeight && this.currentItem != null) {
			Rect bounds;
			if((bounds = this.currentItem.getBounds()) != null && bounds.top < this.viewHeight - this.scrollY && bounds.top + bounds.height > height - this.scrollY) {
				this.scrollY -= this.viewHeight - height;
			}
		}
		this.viewWidth = width;
		this.viewHeight = height;
		// A negative offset below the new minimum is raised to it; an offset of 0 is left alone.
		if(this.scrollY < 0 && this.scrollY < height - this.contentHeight) {
			this.scrollY = height - this.contentHeight;
		}
	}
	
	private LayoutNode itemAt(int idx) {
		LayoutNode item = null;
		if(this.items != null) {
			item = (LayoutNode)this.items.elementAt(idx);
		}
		
		return item;
	}
	
	/**
	 * Returns items[idx - 1], or null when idx is 0 or less; each call also resets step to 1.
	 */
	private LayoutNode previousItem(int idx) {
		this.step = 1;
		LayoutNode previous;
		if(this.items != null && this.items.size() != 0) {
			if(idx <= 0) {
				previous = null;
			} else {
				previous = (LayoutNode)this.items.elementAt(idx - 1);
			}
			return previous;
		} else {
			return null;
		}
	}
	
	/**
	 * Ignores a null item or a negative index, keeping the previous focus.
	 */
	private void setFocus(LayoutNode item, int index) {
		if(item != null && index >= 0) {
			this.currentItem = item;
			this.focusIndex = index;
		}
	}
	
	public final LayoutNode findPreviousItem() {
		LayoutNode previous = null;
		if(this.currentItem != null) {
			previous = this.previousItem(this.focusIndex);
		}
		return previous;
	}
	
	/**
	 * Horizontal mirror of scrollDown: the strip is searchRange wide to the right of the cursor
	 * and scrollSpeed tall around its row, candidates are ranked by pickInRow, and when the cursor
	 * row misses the target cursorY snaps to its top or bottom edge.
	 */
	public final int scrollRight() {
		if(FormPanel.needsReset) {
			this.focusAtCursor();
			FormPanel.needsReset = false;
			FormPanel.scrollSpeed = FormPanel.baseRowHeight;
			return 0;
		}
		final int oldX = this.scrollX;
		int delta = FormPanel.scrollSpeed;
		if(FormPanel.scrollSpeed <= FormPanel.baseRowHeight * FormPanel.scrollFactor) {
			final int searchWidth = FormPanel.searchRange;
			final int left = this.cursorX - this.scrollX;
			final int top = this.cursorY - this.scrollY - FormPanel.scrollSpeed / 2;
			final Rect searchArea = new Rect(left, top, searchWidth, FormPanel.scrollSpeed);
			DataBuffer candidates = new DataBuffer();
			if(this.items != null && this.items.size() > 0) {
				LayoutNode target = null;
				LayoutNode parent = null;
				for(int n = 0; n < this.items.size(); ++n) {
					LayoutNode element;
					if((element = this.itemAt(n)).overlaps(searchArea) || element.contains(searchArea)) {
						if(element.children != null && element.children.length > 0) {
							for(int k = 0; k < element.children.length; ++k) {
								LayoutNode child;
								if((child = element.children[k]).overlaps(searchArea) || child.contains(searchArea)) {
									int distance = child.left - (this.cursorX - this.scrollX);
									if(child != this.currentItem && distance > 0) {
										candidates.addObject(new LayoutNodePair(this, child, element));
									}
								}
							}
						} else {
							int distance = element.left - (this.cursorX - this.scrollX);
							if(element != this.currentItem && distance > 0) {
								candidates.addObject(new LayoutNodePair(this, element, null));
							}
						}
					}
				}
				LayoutNodePair picked;
				if((picked = this.pickInRow(candidates, false)) != null) {
					target = picked.first;
					parent = picked.second;
				}
				if(target != null) {
					delta = target.left + target.width / 2 - (this.cursorX - this.scrollX);
					if(!target.containsPoint(this.cursorX - this.scrollX + delta, this.cursorY - this.scrollY)) {
						if(target.top > this.cursorY - this.scrollY) {
							this.cursorY = target.top + this.scrollY;
						} else {
							this.cursorY = target.top + target.height + this.scrollY;
						}
					}
					this.currentItem = parent != null ? parent : target;
				} else if(this.currentItem != null && !this.currentItem.containsPoint(this.cursorX - this.scrollX + FormPanel.scrollSpeed, this.cursorY - this.scrollY)) {
					this.currentItem = null;
				}
				this.selectionChanged = this.focusItem(this.currentItem);
				if(this.currentItem != null && this.currentItem.kind == 36 && this.currentItem.getString((short)110) == null) {
					this.selectionChanged = false;
				}
			}
		} else {
			this.selectionChanged = false;
			this.currentItem = null;
		}
		// The cursor moves right until it is within 30 pixels of the right edge; then the content
		// scrolls until scrollX reaches viewWidth - contentWidth, after which the cursor may still
		// move while at or left of viewWidth - 12.
		if(this.cursorX < this.viewWidth - 30) {
			this.cursorX += delta;
		} else if(this.cursorX >= this.viewWidth - 30 && this.scrollX > this.viewWidth - this.contentWidth) {
			this.scrollX -= delta;
			if(this.scrollX < this.viewWidth - this.contentWidth) {
				this.scrollX = this.viewWidth - this.contentWidth;
			}
		} else if(this.cursorX <= this.viewWidth - 12) {
			this.cursorX += delta;
		}
		this.clampHorizontal();
		return Math.abs(this.scrollX - oldX);
	}
	
	/**
	 * Leftward mirror of scrollRight; unlike the other three, the candidate pick and the focus
	 * update run even when items is empty, where they find nothing.
	 */
	public final int scrollLeft() {
		if(FormPanel.needsReset) {
			this.focusAtCursor();
			FormPanel.needsReset = false;
			FormPanel.scrollSpeed = FormPanel.baseRowHeight;
			return 0;
		}
		final int oldX = this.scrollX;
		int delta = FormPanel.scrollSpeed;
		if(FormPanel.scrollSpeed <= FormPanel.baseRowHeight * FormPanel.scrollFactor) {
			final int searchWidth = FormPanel.searchRange;
			final int left = this.cursorX - this.scrollX - searchWidth;
			final int top = this.cursorY - this.scrollY - FormPanel.scrollSpeed / 2;
			final Rect searchArea = new Rect(left, top, searchWidth, FormPanel.scrollSpeed);
			DataBuffer candidates = new DataBuffer();
			LayoutNode target = null;
			LayoutNode parent = null;
			if(this.items != null && this.items.size() > 0) {
				for(int n = 0; n < this.items.size(); ++n) {
					LayoutNode element;
					if((element = this.itemAt(n)).overlaps(searchArea) || element.contains(searchArea)) {
						if(element.children != null && element.children.length > 0) {
							for(int k = 0; k < element.children.length; ++k) {
								LayoutNode child;
								if((child = element.children[k]).overlaps(searchArea) || child.contains(searchArea)) {
									int distance = this.cursorX - this.scrollX - (child.left + child.width);
									if(child != this.currentItem && distance > 0) {
										candidates.addObject(new LayoutNodePair(this, child, element));
									}
								}
							}
						} else {
							int distance = this.cursorX - this.scrollX - (element.left + element.width);
							if(element != this.currentItem && distance > 0) {
								candidates.addObject(new LayoutNodePair(this, element, null));
							}
						}
					}
				}
			}
			LayoutNodePair picked;
			if((picked = this.pickInRow(candidates, true)) != null) {
				target = picked.first;
				parent = picked.second;
			}
			if(target != null) {
				delta = this.cursorX - this.scrollX - (target.left + target.width / 2);
				if(!target.containsPoint(this.cursorX - this.scrollX - delta, this.cursorY - this.scrollY)) {
					if(target.top > this.cursorY - this.scrollY) {
						this.cursorY = target.top + this.scrollY;
					} else {
						this.cursorY = target.top + target.height + this.scrollY;
					}
				}
				this.currentItem = parent != null ? parent : target;
			} else if(this.currentItem != null && !this.currentItem.containsPoint(this.cursorX - this.scrollX - FormPanel.scrollSpeed, this.cursorY - this.scrollY)) {
				this.currentItem = null;
			}
			this.selectionChanged = this.focusItem(this.currentItem);
			if(this.currentItem != null && this.currentItem.kind == 36 && this.currentItem.getString((short)110) == null) {
				this.selectionChanged = false;
			}
		} else {
			this.selectionChanged = false;
			this.currentItem = null;
		}
		// The cursor moves left while beyond 30 pixels; nearer the edge the content scrolls while
		// cursorX is at most 50 and scrollX is negative, and otherwise the cursor moves while
		// above 0, with clampHorizontal keeping it at 1 or more.
		if(this.cursorX > 30) {
			this.cursorX -= delta;
		} else if(this.cursorX <= 50 && this.scrollX < 0) {
			this.scrollX += delta;
			if(this.scrollX > 0) {
				this.scrollX = 0;
			}
		} else if(this.cursorX > 0) {
			this.cursorX -= delta;
		}
		this.clampHorizontal();
		return -Math.abs(this.scrollX - oldX);
	}
	
	// Prefers candidates on the cursor's row; otherwise takes the horizontally nearest one.
	private LayoutNodePair pickInRow(DataBuffer hits, boolean backward) {
		// The cursor is shifted into content coordinates for the comparisons and shifted back
		// before returning, so callers see it unchanged.
		this.cursorY -= this.scrollY;
		this.cursorX -= this.scrollX;
		// Only candidates within searchRange count; because the test is <=, a later candidate at
		// an equal distance replaces an earlier one.
		int bestDist = FormPanel.searchRange;
		LayoutNodePair best = null;
		for(int idx = 0; idx < hits.size(); ++idx) {
			LayoutNodePair hit = (LayoutNodePair)hits.getObject(idx);
			LayoutNode n = hit.first;
			if(n.top <= this.cursorY && n.top + n.height >= this.cursorY) {
				int dist;
				if(backward) {
					dist = this.cursorX - (n.left + n.width);
				} else {
					dist = n.left - this.cursorX;
				}
				if(dist <= bestDist) {
					bestDist = dist;
					best = hit;
				}
			}
		}
		if(best == null) {
			for(int idx = 0; idx < hits.size(); ++idx) {
				LayoutNodePair hit = (LayoutNodePair)hits.getObject(idx);
				LayoutNode n = hit.first;
				int dist;
				if(backward) {
					dist = this.cursorX - (n.left + n.width);
				} else {
					dist = n.left - this.cursorX;
				}
				if(dist <= bestDist) {
					bestDist = dist;
					best = hit;
				}
			}
		}
		this.cursorX += this.scrollX;
		this.cursorY += this.scrollY;
		return best;
	}
	
	// Prefers candidates in the cursor's column; otherwise takes the vertically nearest one.
	private LayoutNodePair pickInColumn(DataBuffer hits, boolean backward) {
		// Same coordinate shift as in pickInRow, undone before the return.
		this.cursorY -= this.scrollY;
		this.cursorX -= this.scrollX;
		int bestDist = FormPanel.searchRange;
		LayoutNodePair best = null;
		for(int idx = 0; idx < hits.size(); ++idx) {
			LayoutNodePair hit = (LayoutNodePair)hits.getObject(idx);
			LayoutNode n = hit.first;
			if(n.left <= this.cursorX && n.left + n.width >= this.cursorX) {
				int dist;
				if(backward) {
					dist = this.cursorY - (n.top + n.height);
				} else {
					dist = n.top - this.cursorY;
				}
				if(dist <= bestDist) {
					bestDist = dist;
					best = hit;
				}
			}
		}
		if(best == null) {
			for(int idx = 0; idx < hits.size(); ++idx) {
				LayoutNodePair hit = (LayoutNodePair)hits.getObject(idx);
				LayoutNode n = hit.first;
				int dist;
				if(backward) {
					dist = this.cursorY - (n.top + n.height);
				} else {
					dist = n.top - this.cursorY;
				}
				if(dist <= bestDist) {
					bestDist = dist;
					best = hit;
				}
			}
		}
		this.cursorX += this.scrollX;
		this.cursorY += this.scrollY;
		return best;
	}
	
	/**
	 * Requires currentItem to be a SelectElement. Moves the option cursor down one, staying on the
	 * last option at the end, then sets topIndex: with no scroll hint it centers the cursor, for
	 * example 10 options, 4 visible rows and cursor 5 give topIndex 3; otherwise it keeps the hint
	 * while the cursor stays in view and scrolls just enough when it leaves.
	 */
	public final boolean nextOption() {
		SelectElement select = (SelectElement)this.currentItem;
		if(select.cursor < select.options.size() - 1 && select.cursor >= 0) {
			++select.cursor;
		} else {
			select.cursor = (byte)(select.options.size() - 1);
		}
		// separators are skipped
		if(select.options.elementAt(select.cursor) instanceof Tag) {
			if(select.cursor < select.options.size() - 1 && select.cursor >= 0) {
				++select.cursor;
			} else {
				select.cursor = (byte)(select.options.size() - 1);
			}
		}
		int rows = select.options.size() > select.visibleCount ? select.visibleCount : select.options.size();
		if(select.scrollHint < 0) {
			select.topIndex = select.cursor - rows / 2;
			if(select.topIndex < 0) {
				select.topIndex = 0;
			} else if(select.topIndex + rows > select.options.size()) {
				select.topIndex = select.options.size() - rows;
			}
		} else if(select.scrollHint > select.cursor) {
			select.topIndex = select.cursor;
		} else if(select.scrollHint <= select.cursor - rows) {
			// With hint 0, 4 rows and cursor 4, the cursor has left the window, so topIndex
			// becomes 1 and rows 1 to 4 show.
			select.topIndex = select.cursor - rows + 1;
		} else {
			select.topIndex = select.scrollHint;
		}
		// The hint remembers the window for the next call.
		select.scrollHint = select.topIndex;
		return true;
	}
	
	/**
	 * Upward mirror of nextOption, stopping at option 0; the window rules are the same.
	 */
	public final boolean previousOption() {
		SelectElement select = (SelectElement)this.currentItem;
		int size = select.options.size();
		if(select.cursor <= size - 1 && select.cursor > 0) {
			--select.cursor;
		} else {
			select.cursor = 0;
		}
		// separators are skipped
		if(select.options.elementAt(select.cursor) instanceof Tag) {
			if(select.cursor <= size - 1 && select.cursor > 0) {
				--select.cursor;
			} else {
				select.cursor = 0;
			}
		}
		int rows = size > select.visibleCount ? select.visibleCount : size;
		if(select.scrollHint < 0) {
			select.topIndex = select.cursor - rows / 2;
			if(select.topIndex < 0) {
				select.topIndex = 0;
			} else if(select.topIndex + rows > size) {
				select.topIndex = size - rows;
			}
		} else if(select.scrollHint > select.cursor) {
			select.topIndex = select.cursor;
		} else if(select.scrollHint <= select.cursor - rows) {
			select.topIndex = select.cursor - rows + 1;
		} else {
			select.topIndex = select.scrollHint;
		}
		select.scrollHint = select.topIndex;
		return true;
	}
	
	/**
	 * idx indexes the page's primaryBuffer, not items. The node's top is scrolled to the view's
	 * top edge within the clamp range, for example top 400 with viewHeight 300 and contentHeight
	 * 1000 gives scrollY -400, and the focus moves to the first item below that top. The return is
	 * the old scrollY minus the new one, positive when the content moved down.
	 */
	public final int scrollToItem(int idx) {
		DataBuffer nodes = this.page == null ? null : this.page.primaryBuffer;
		if(idx >= 0 && nodes != null && nodes.size() != 0 && idx < nodes.size()) {
			LayoutNode itm = (LayoutNode)nodes.getObject(idx);
			int y = itm.getBounds().top;
			int oldY = this.scrollY;
			this.scrollY = -y;
			this.clampVertical();
			int dy = oldY - this.scrollY;
			if(this.items != null) {
				// After an upward jump the search restarts before the first item; findNextItem
				// still needs a focused item to return anything.
				if(dy < 0) {
					this.focusIndex = -1;
				}
				LayoutNode next = this.findNextItem();
				int i = 1;
				while(next != null && next.getBounds().top <= y) {
					next = this.itemAfter(this.focusIndex + i);
					++i;
				}
				if(next != null) {
					this.setFocus(next, this.focusIndex + i);
				}
			}
			return dy;
		} else {
			return 0;
		}
	}
	
	/**
	 * x and y are screen coordinates; returns whether an item under them took the focus.
	 */
	public final boolean focusAt(int x, int y) {
		if(this.items == null || this.items.size() <= 0) {
			return false;
		} else {
			return this.focusItem(this.itemAtPoint(x, y));
		}
	}
	
	/**
	 * Accepts only members of items; on success both currentItem and focusIndex change, otherwise
	 * neither does.
	 */
	private boolean focusItem(LayoutNode item) {
		Vector list = this.items;
		int index = -1;
		if(item != null && list != null) {
			index = list.indexOf(item);
		}
		if(item != null && index >= 0) {
			this.currentItem = item;
			this.focusIndex = this.items.indexOf(item);
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Converts the screen point to content coordinates; when items overlap, the first in list
	 * order wins.
	 */
	private LayoutNode itemAtPoint(int x, int y) {
		int relX = x - this.scrollX;
		int relY = y - this.scrollY;
		LayoutNode found = null;
		if(this.items != null && this.items.size() > 0) {
			for(int i = 0; i < this.items.size(); ++i) {
				LayoutNode it = this.itemAt(i);
				if(it.containsPoint(relX, relY)) {
					return it;
				}
			}
		}
		return found;
	}
	
	public final boolean isMatching(LayoutNode n) {
		if(this.matchedItems != null) {
			if(this.matchedItems.indexOf(n) != -1) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	
	/**
	 * Returns url, falling back to baseUrl, and null when both are null or the panel is null.
	 */
	public static String refererOf(FormPanel panel) {
		String name = null;
		if(panel != null) {
			if(panel.url != null) {
				name = panel.url;
			} else if(panel.baseUrl != null) {
				name = panel.baseUrl;
			}
		}
		return name;
	}
	
	/**
	 * Drops the lists so they can be collected; later calls to loadPage recreate items through
	 * rebuildItems.
	 */
	public final void dispose() {
		if(this.pending != null) {
			this.pending.removeAllElements();
			this.pending = null;
		}
		
		if(this.items != null) {
			this.items.removeAllElements();
			this.items = null;
		}
		
		if(this.fieldsByKey != null) {
			this.fieldsByKey.clear();
			this.fieldsByKey = null;
		}
		this.matchedItems = null;
		this.dirty = false;
	}
	
	public final boolean fillCredentials(String username, String password) {
		FormField[] fields;
		// fields[1] holds the password field and fields[0] the user field; both are filled only
		// when a password field exists. inputType is set to 1 afterwards.
		if((fields = this.findLoginFields())[1] != null) {
			fields[1].setTextLimited(password);
			fields[1].inputType = 1;
			// Records where the filled password field sits in primaryBuffer.
			this.passwordIndex = this.page.primaryBuffer.indexOf(fields[1]);
			if(fields[0] != null) {
				fields[0].setTextLimited(username);
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Computes the pair once and keeps it in loginFields; later calls return the cached array as
	 * it stands.
	 */
	public final FormField[] findLoginFields() {
		if(this.loginFields != null) {
			return this.loginFields;
		}
		this.loginFields = new FormField[2];
		if(this.page == null || this.page.primaryBuffer == null) {
			return this.loginFields;
		}
		int count = this.page.primaryBuffer.size();
		for(int index = 0; index < count; ++index) {
			LayoutNode node;
			if((node = (LayoutNode)this.page.primaryBuffer.getObject(index)) instanceof FormField) {
				FormField field = (FormField)node;
				// inputType 1 counts as a password directly; inputType 0 counts when its key or the value
				// under key 114 looks like a password name.
				boolean isPassword = field.inputType == 1 ? true :
							   field.inputType == 0 && (isPasswordKey(field.fieldName) || isPasswordKey(field.getString((short)114)));
				if(isPassword) {
					this.loginFields[1] = field;
					break;
				}
			} else {
				// a form parameter named like a password that refers to a text field
				String[] variable;
				String name;
				LayoutNode referenced;
				FormField field;
				if(node.getInt((short)12) == 99 && isPasswordKey(node.getString((short)127))
						&& (name = (variable = parseVariable(node.getString((short)160))) == null ? null : variable[0]) != null
						&& (referenced = (LayoutNode)this.fieldsByKey.get(name)) instanceof FormField
						&& ((field = (FormField)referenced).inputType == 1 || field.inputType == 0)) {
					this.loginFields[1] = field;
					break;
				}
			}
		}
		// Only a found password field leads to a search for the user field.
		if(this.loginFields[1] != null) {
			int passwordPos = this.page.primaryBuffer.indexOf(this.loginFields[1]);
			// The user field is the nearest plain field before the password.
			for(int i = passwordPos - 1; i >= 0; --i) {
				LayoutNode node;
				FormField field;
				if((node = (LayoutNode)this.page.primaryBuffer.getObject(i)) instanceof FormField && (field = (FormField)node).inputType == 0) {
					this.loginFields[0] = field;
					break;
				}
			}
		}
		return this.loginFields;
	}
	
	/**
	 * Matches names ending in "password", "pwd" or "passwd", or equal to "pass" or "p", ignoring
	 * case; "userPassword" matches, "passport" does not, and null never does.
	 */
	private static boolean isPasswordKey(String key) {
		if(key == null) {
			return false;
		}
		String lower;
		return (lower = key.toLowerCase()).endsWith("password") || lower.endsWith("pwd") || lower.endsWith("passwd") || lower.equals("pass") || lower.equals("p");
	}
	
	/**
	 * Null keys or images are ignored, since Hashtable rejects null.
	 */
	public final void addImage(String src, Image img) {
		if(src != null && img != null) {
			this.normalImages.put(src, img);
		}
	}
	
	public final void addFocusedImage(String src, Image img) {
		if(src != null && img != null) {
			this.focusedImages.put(src, img);
		}
	}
	
	public final void removeImage(String src) {
		if(src != null) {
			this.normalImages.remove(src);
		}
	}
	
	/**
	 * The array order is start item, start child, start char, end item, end child, end char, which
	 * restoreSelection expects.
	 */
	public final int[] saveSelection() {
		return new int[] {this.selStartItem, this.selStartSub, this.selStartChar, this.selEndItem, this.selEndSub, this.selEndChar};
	}
	
	public final void restoreSelection(int[] selection) {
		this.selStartItem = selection[0];
		this.selStartSub = selection[1];
		this.selStartChar = selection[2];
		this.selEndItem = selection[3];
		this.selEndSub = selection[4];
		this.selEndChar = selection[5];
	}
	
	/**
	 * Advances the selection end by one character; a text of length n allows offsets 0 to n, so
	 * the end can sit after the last character. Past the end it moves to the next child, and past
	 * the last child to child 0 of the next selectable node that has text in any child, leaving
	 * the end in place when no such node follows.
	 */
	public final int selectNext() {
		DataBuffer nodes = this.page.primaryBuffer;
		LayoutNode item;
		String text;
		if((text = itemText(item = (LayoutNode)nodes.getObject(this.selEndItem), this.selEndSub)) != null && this.selEndChar < text.length()) {
			++this.selEndChar;
		} else {
			int subCount = item.children == null ? 1 : item.children.length;
			if(this.selEndSub < subCount - 1) {
				++this.selEndSub;
				this.selEndChar = 0;
			} else {
				for(int itemIndex = this.selEndItem + 1; itemIndex < this.page.primaryBuffer.size(); ++itemIndex) {
					LayoutNode next;
					if((next = (LayoutNode)this.page.primaryBuffer.getObject(itemIndex)).isSelectable()) {
						int count = next.children == null ? 1 : next.children.length;
						int sub;
						for(sub = 0; sub < count; ++sub) {
							if(itemText(next, sub) != null) {
								this.selEndItem = itemIndex;
								this.selEndSub = 0;
								this.selEndChar = 0;
								break;
							}
						}
						if(sub < count) {
							break;
						}
					}
				}
			}
		}
		return this.scrollToSelection();
	}
	
	/**
	 * Scrolls so the caret's box stays one line inside the view; viewHeight 300, line height 16,
	 * caret top 350, height 14 and scrollY 0 give scrollY -80 and a return of 80.
	 */
	private int scrollToSelection() {
		int oldY = this.scrollY;
		int lineHeight = BrowserConfig.getCharWidth(this.fontSize) + Router.getTheme().getBorderWidth();
		int[] bounds = this.getCharBounds(this.selEndItem, this.selEndSub, this.selEndChar);
		if(bounds[1] + bounds[2] + this.scrollY + lineHeight > this.viewHeight) {
			this.scrollY = -bounds[1] - bounds[2] + this.viewHeight - lineHeight;
		} else if(bounds[1] - lineHeight + this.scrollY < 0) {
			this.scrollY = -bounds[1] + lineHeight;
		}
		this.clampVertical();
		return oldY - this.scrollY;
	}
	
	/**
	 * Returns the text under key 155 of the node itself, or of child sub when the node has
	 * children.
	 */
	private static String itemText(LayoutNode item, int sub) {
		if(item.children == null) {
			return item.getString((short)155);
		} else {
			return item.children[sub].getString((short)155);
		}
	}
	
	/**
	 * Moves the selection end to about the same x on the next line. Parts without text or still on
	 * the caret's line are skipped; parts ending left of the caret put the end after their last
	 * character and mark passed; the first part reaching the caret's x gets the nearest character
	 * offset. Once passed is set, the scan stops at parts two lines below.
	 */
	public final int extendSelectionDown() {
		Font font = BrowserConfig.getFontBySize(this.fontSize);
		int lineHeight = BrowserConfig.getCharWidth(this.fontSize) + Router.getTheme().getBorderWidth();
		int[] caret = this.getCharBounds(this.selEndItem, this.selEndSub, this.selEndChar);
		boolean passed = false;
		for(int itemIndex = this.selEndItem; itemIndex < this.page.primaryBuffer.size(); ++itemIndex) {
			LayoutNode item;
			if((item = (LayoutNode)this.page.primaryBuffer.getObject(itemIndex)).isSelectable()) {
				int sub = 0;
				int count = item.children == null ? 1 : item.children.length;
				LayoutNode part;
				while(sub < count && ((part = childAt(item, sub)).top < caret[1] + lineHeight * 2 || !passed)) {
					String text;
					if((text = part.getString((short)155)) == null || part.top < caret[1] + lineHeight) {
						++sub;
						continue;
					}
					if(part.left + part.width < caret[0]) {
						this.selEndSub = sub;
						this.selEndItem = itemIndex;
						this.selEndChar = text.length();
						passed = true;
						++sub;
						continue;
					}
					this.selEndItem = itemIndex;
					int charIndex;
					// Picks the first offset whose prefix is at least as wide as the caret's
					// distance from the part's left edge; with caret distance 30 and prefix widths
					// 0, 8, 16, 24, 32 it stops at 4.
					for(charIndex = 0; charIndex < text.length() && font.stringWidth(text.substring(0, charIndex)) < caret[0] - part.left; ++charIndex) { }
					this.selEndSub = sub;
					this.selEndChar = charIndex;
					break;
				}
				// Any break in the loop leaves sub below count, which ends the search at this
				// node.
				if(sub < count) {
					return this.scrollToSelection();
				}
			}
		}
		return this.scrollToSelection();
	}
	
	/**
	 * A node without children stands for its own single part.
	 */
	private static LayoutNode childAt(LayoutNode item, int sub) {
		if(item.children == null) {
			return item;
		}
		return item.children[sub];
	}
	
	/**
	 * Steps the selection end back one character; from offset 0 of child 0 it moves to the end of
	 * the previous selectable node's last child, and from offset 0 of a later child to the end of
	 * the previous child, calling itself again when that child has no text. At the very start
	 * nothing moves.
	 */
	public final int moveCursorBack() {
		if(this.selEndChar > 0) {
			--this.selEndChar;
		} else if(this.selEndSub == 0) {
			DataBuffer nodes = this.page.primaryBuffer;
			for(int itemIndex = this.selEndItem - 1; itemIndex >= 0; --itemIndex) {
				LayoutNode item;
				if((item = (LayoutNode)nodes.getObject(itemIndex)).isSelectable()) {
					this.selEndItem = itemIndex;
					this.selEndSub = item.children == null ? 0 : item.children.length - 1;
					this.selEndChar = itemText(item, this.selEndSub).length();
					return this.scrollToSelection();
				}
			}
		} else {
			--this.selEndSub;
			String text;
			if((text = itemText((LayoutNode)this.page.primaryBuffer.getObject(this.selEndItem), this.selEndSub)) == null) {
				this.moveCursorBack();
			} else {
				this.selEndChar = text.length();
			}
		}
		return this.scrollToSelection();
	}
	
	/**
	 * Upward mirror of extendSelectionDown, scanning nodes and their children backward. Parts
	 * starting right of the caret put the end after their last character and mark passed, and the
	 * first part at or left of the caret gets the largest offset whose prefix fits within the
	 * caret's distance from its left edge.
	 */
	public final int extendSelectionUp() {
		Font font = BrowserConfig.getFontBySize(this.fontSize);
		int lineHeight = BrowserConfig.getCharWidth(this.fontSize) + Router.getTheme().getBorderWidth();
		int[] caret = this.getCharBounds(this.selEndItem, this.selEndSub, this.selEndChar);
		boolean passed = false;
		for(int itemIndex = this.selEndItem; itemIndex >= 0; --itemIndex) {
			LayoutNode item;
			if((item = (LayoutNode)this.page.primaryBuffer.getObject(itemIndex)).isSelectable()) {
				int count = item.children == null ? 1 : item.children.length;
				int sub = count - 1;
				while(sub >= 0) {
					LayoutNode part;
					String text;
					if((text = (part = childAt(item, sub)).getString((short)155)) == null) {
						--sub;
						continue;
					}
					if(part.top <= caret[1] - lineHeight * 2 && passed) {
						break;
					}
					if(part.top > caret[1] - lineHeight) {
						--sub;
						continue;
					}
					if(part.left > caret[0]) {
						this.selEndItem = itemIndex;
						this.selEndSub = sub;
						this.selEndChar = text.length();
						passed = true;
						--sub;
						continue;
					}
					this.selEndItem = itemIndex;
					this.selEndSub = sub;
					int charIndex;
					for(charIndex = text.length(); charIndex >= 0 && font.stringWidth(text.substring(0, charIndex)) > caret[0] - part.left; --charIndex) { }
					this.selEndChar = charIndex;
					break;
				}
				if(sub >= 0) {
					return this.scrollToSelection();
				}
			}
		}
		return this.scrollToSelection();
	}
	
	/**
	 * Returns {x, y, height} of the character position in content coordinates; non-selectable
	 * nodes give their own box, and a node without children keeps its own top and height.
	 */
	public final int[] getCharBounds(int itemIndex, int sub, int charIndex) {
		LayoutNode item = (LayoutNode)this.page.primaryBuffer.getObject(itemIndex);
		Font font = BrowserConfig.getFontBySize(this.fontSize);
		int x = item.left;
		int y = item.top;
		int height = item.height;
		if(item.isSelectable()) {
			if(item.children == null) {
				if(item.getString((short)155) != null) {
					x += font.stringWidth(item.getString((short)155).substring(0, charIndex));
				}
			} else {
				LayoutNode part = item.children[sub];
				String text = itemText(item, sub);
				x = part.left;
				if(text != null) {
					x += font.stringWidth(text.substring(0, charIndex));
				}
				y = part.top;
				height = part.height;
			}
		}
		return new int[] {x, y, height};
	}
	
	/**
	 * Takes a pointer point in screen coordinates. Within two lines of the top or bottom edge the
	 * content first scrolls one line, then the selection end moves to the character under the
	 * point, using the updated scrollY for the vertical hit test. A miss leaves the selection
	 * unchanged; the return is the scrolled distance, negative for upward.
	 */
	public final int handlePointer(int x, int y) {
		int scrolled = 0;
		int lineHeight = BrowserConfig.getCharWidth(this.fontSize) + Router.getTheme().getBorderWidth();
		Font font = BrowserConfig.getFontBySize(this.fontSize);
		int oldY = this.scrollY;
		// pointer near the top or bottom edge scrolls by one line
		if(y < lineHeight * 2) {
			this.scrollY += lineHeight;
			if(this.scrollY > 0) {
				this.scrollY = 0;
			}
			scrolled = -Math.abs(this.scrollY - oldY);
		} else if(y > this.viewHeight - lineHeight * 2) {
			this.scrollY -= lineHeight;
			this.clampVertical();
			scrolled = Math.abs(this.scrollY - oldY);
		}
		int lastIndex = this.page.primaryBuffer.size() - 1;
		int contentY = y - this.scrollY;
		int[] hit = new int[] {-1, -1, -1};
		for(int itemIndex = 0; itemIndex <= lastIndex; ++itemIndex) {
			LayoutNode item;
			if((item = (LayoutNode)this.page.primaryBuffer.getObject(itemIndex)).isSelectable()) {
				int count = item.children == null ? 1 : item.children.length;
				int sub = 0;
				while(sub < count) {
					LayoutNode part;
					String text;
					if((text = (part = childAt(item, sub)).getString((short)155)) == null || !part.getBounds().contains(x, contentY)) {
						++sub;
						continue;
					}
					hit[0] = itemIndex;
					hit[1] = sub;
					int charIndex;
					// Same offset rule as extendSelectionDown: the first prefix at least as wide
					// as the pointer's distance from the part's left edge.
					for(charIndex = 0; charIndex < text.length() && font.stringWidth(text.substring(0, charIndex)) < x - part.left; ++charIndex) { }
					hit[2] = charIndex;
					break;
				}
				if(sub < count) {
					break;
				}
			}
		}
		if(hit[0] >= 0 && hit[1] >= 0) {
			this.selEndItem = hit[0];
			this.selEndSub = hit[1];
			this.selEndChar = hit[2];
		}
		return scrolled;
	}
	
	/**
	 * Orders start and end only for the extraction and then restores them, so the caller's
	 * selection direction survives.
	 */
	public final String getSelectedText() {
		int[] saved = this.saveSelection();
		this.orderSelection();
		String text = this.extractText(this.page, this.selStartItem, this.selStartSub, this.selStartChar, this.selEndItem, this.selEndSub, this.selEndChar);
		this.restoreSelection(saved);
		return text;
	}
	
	public final String getAllText() {
		int lastIndex = this.page.primaryBuffer.size() - 1;
		LayoutNode last = (LayoutNode)this.page.primaryBuffer.getObject(lastIndex);
		int lastSub = last.children == null ? 0 : last.children.length - 1;
		// An end offset of -1 means the last part is taken to its end.
		return this.extractText(this.page, 0, 0, 0, lastIndex, lastSub, -1);
	}
	
	/**
	 * Walks the selectable nodes from startItem to endItem and appends the text of each part,
	 * cutting the first and last parts at the given offsets; -1 marks an offset as absent.
	 * Example: start offset 3 and end offset 7 within one part "hello world" give "lo w".
	 */
	private String extractText(DataBlock page, int startItem, int startSub, int startChar, int endItem, int endSub, int endChar) {
		StringBuffer sb = new StringBuffer();
		int lineHeight = BrowserConfig.getCharWidth(this.fontSize) + Router.getTheme().getBorderWidth();
		// Starts near Integer.MAX_VALUE so the first node never gets a newline, and subtracting
		// lineHeight keeps lastTop + lineHeight from overflowing.
		int lastTop = Integer.MAX_VALUE - lineHeight;
		for(int i = startItem; i <= endItem; ++i) {
			LayoutNode item = (LayoutNode)page.primaryBuffer.getObject(i);
			if(!item.isSelectable()) {
				continue;
			}
			// A node starting at least one line below the previous node's last part begins a new
			// line.
			if(item.top >= lastTop + lineHeight) {
				sb.append('\n');
			}
			lastTop = item.children == null ? item.top : (childAt(item, item.children.length - 1)).top;
			int childCount = item.children == null ? 1 : item.children.length;
			for(int j = 0; j < childCount; ++j) {
				if(i == startItem && j < startSub) {
					continue;
				}
				if(i == endItem && j > endSub) {
					break;
				}

				// Calculate character range for this segment
				int start = -1;
				int end = -1;
				if(i == startItem && j == startSub) {
					start = startChar;
				}
				if(i == endItem && j == endSub) {
					end = endChar;
				}

				String text = itemText(item, j);
				if(text != null) {
					if(start < 0 && end < 0) {
						sb.append(text);
					} else {
						if(start < 0) {
							start = 0;
						}
						if(end < 0) {
							end = text.length();
						}
						text = text.substring(start, end);
						sb.append(text);
					}
				}
			}
		}
		return sb.toString();
	}
	
	/**
	 * Compares the two ends by node, then child, then character, and swaps them when the end lies
	 * before the start.
	 */
	public final void orderSelection() {
		if(this.selEndItem < this.selStartItem || this.selEndItem == this.selStartItem && this.selEndSub < this.selStartSub
				|| this.selEndItem == this.selStartItem && this.selEndSub == this.selStartSub && this.selEndChar < this.selStartChar) {
			this.swapSelection();
		}
	}
	
	public final void swapSelection() {
		int startItem = this.selStartItem;
		int startChar = this.selStartChar;
		int startSub = this.selStartSub;
		this.selStartItem = this.selEndItem;
		this.selStartSub = this.selEndSub;
		this.selStartChar = this.selEndChar;
		this.selEndItem = startItem;
		this.selEndChar = startChar;
		this.selEndSub = startSub;
	}
	
	/**
	 * Replaces "$name" and "$(name...)" references in str with URL-encoded values of the matching
	 * entries in vars: a FormField gives its text, a SelectElement its selected option's value or
	 * its key-160 string, and any other entry an empty string. Null or empty input returns an
	 * empty string.
	 */
	public static String substituteVariables(Hashtable vars, String str, boolean allowNull) {
		String result = str;
		if(str == null || result.length() == 0) {
			return "";
		}
		Enumeration keys = vars.keys();
		while(keys.hasMoreElements()) {
			String var = (String)keys.nextElement();
			boolean bracket = false;
			// For each variable the bracket form is chosen when "$(" appears anywhere after the
			// first character; with no "$" there the string is returned as it stands.
			if(result.indexOf("$(") > 0) {
				bracket = true;
			} else if(result.indexOf("$") <= 0) {
				return result;
			}
			if(var.length() > 0) {
				int end = -1;
				while(true) {
					int pos;
					if(bracket) {
						if((pos = result.indexOf("$(" + var, end)) > 0) {
							end = result.indexOf(')', pos);
						}
					} else if((pos = result.indexOf("$" + var, end)) > 0) {
						// In the plain form the reference is "$" plus the name, so end points at
						// its last character and post starts right after it; "q=$name&x" becomes
						// "q=" + value + "&x".
						end = pos + var.length();
					}
					if(pos <= 0 || end <= 0) {
						break;
					}
					String pre = result.substring(0, pos);
					String post = result.substring(end + 1);
					String val = "";
					LayoutNode elem;
					if((elem = (LayoutNode)vars.get(var)) instanceof FormField) {
						if((val = ((FormField)elem).text) == null) {
							val = "";
						}
						if(val.length() != 0) {
							val = UrlUtil.encode(val, true);
						}
					} else if(elem instanceof SelectElement) {
						SelectElement sel;
						if((sel = (SelectElement)elem).selectedIndex >= 0) {
							val = val + UrlUtil.encode(((FormValue)sel.options.elementAt(sel.selectedIndex)).value, true);
						} else {
							val = val + UrlUtil.encode(sel.getString((short)160), true);
						}
					}
					result = pre + val + post;
					// the search goes on after the value put in
					end = pos + val.length();
				}
			}
		}
		return result;
	}

	/**
	 * For each part with value 99 under int key 12, appends key127=value& with the value
	 * URL-encoded, leaving a trailing '&'. A value written as a variable is first replaced by the
	 * named field's content from view, after the flag's escape or unesc step, and is then encoded
	 * again on append.
	 */
	public static String buildQueryString(MultipartForm part, Hashtable view, boolean substituteUrl) {
		StringBuffer buffer = new StringBuffer();
		int count = part.parts.size();

		for(int i = 0; i < count; ++i) {
			LayoutNode elem;
			if((elem = (LayoutNode)part.parts.elementAt(i)).getInt((short)12) == 99) {
				String value = elem.getString((short)160);
				String[] variable;
				if((variable = parseVariable(value)) != null) {
					String name = variable[0];
					String flags = variable[1];
					String var = null;
					Object field;
					if((field = view.get(name)) instanceof FormField) {
						FormField tf;
						if((tf = (FormField)field).text != null) {
							var = tf.text;
						}
					} else if(field instanceof SelectElement) {
						SelectElement sel;
						if((sel = (SelectElement)field).multiple) {
							// selected values of a multiple choice are joined with ';'
							var = "";
							int len = sel.options.size();
							for(int j = 0; j < len; ++j) {
								Object obj;
								FormValue opt;
								if((obj = sel.options.elementAt(j)) instanceof FormValue && (opt = (FormValue)obj).selected) {
									String myValue = MultipartForm.getPartValue(opt);
									var = var + myValue + ";";
								}
							}
							// Strips the trailing ';', so selected options a and c give "a;c"; an
							// empty result stays empty.
							if(var.length() > 1) {
								var = var.substring(0, var.length() - 1);
							}
						} else if(sel.selectedIndex >= 0) {
							var = ((FormValue)sel.options.elementAt(sel.selectedIndex)).value;
						} else {
							var = sel.getString((short)160);
						}
					}
					// A missing field, a null text or a null option value gives an empty value,
					// and the flag is then not applied.
					if(var == null) {
						var = "";
					} else if("escape".equals(flags)) {
						var = UrlUtil.encode(var, true);
					} else if("unesc".equals(flags)) {
						var = UrlUtil.decode(var, true);
					}
					value = var;
				}
				if(value == null) {
					value = "";
				}
				String escaped = UrlUtil.encode(value, true);
				buffer.append(elem.getString((short)127)).append('=').append(escaped).append('&');
			}
		}
		return buffer.toString();
	}
	
	// Parses "$name", "$(name)" or "$(name:flag)" into {name, flag}; the flag defaults to "noesc".
	private static String[] parseVariable(String text) {
		// Example: "$(q:escape)" gives {"q", "escape"}, "$q" gives {"q", "noesc"}, and text not
		// starting with '$' gives null.
		String[] result = null;
		if(text != null && text.length() > 0 && text.charAt(0) == '$') {
			String name;
			String flag = "noesc";
			int open;
			if((open = text.indexOf('(', 1)) >= 0) {
				int start = open + 1;
				int close = text.lastIndexOf(')');
				int colon;
				if((colon = text.indexOf(':', start)) >= 0) {
					name = text.substring(start, colon);
					flag = text.substring(colon + 1, close);
				} else {
					name = text.substring(start, close);
				}
			} else {
				name = text.substring(1);
			}
			result = new String[2];
			result[0] = name;
			result[1] = flag;
		}
		return result;
	}
	
	
	/**
	 * Keeps scrollY within [viewHeight - contentHeight, 0] and cursorY within [5, viewHeight - 5];
	 * the lower scroll bound is applied first, so when content is shorter than the view the later
	 * check wins and scrollY ends at 0. Example: viewHeight 300, contentHeight 1000 gives scrollY
	 * in [-700, 0].
	 */
	public final void clampVertical() {
		if(this.scrollY < this.viewHeight - this.contentHeight) {
			this.scrollY = this.viewHeight - this.contentHeight;
		}
		if(this.scrollY > 0) {
			this.scrollY = 0;
		}
		if(this.cursorY > this.viewHeight - 5) {
			this.cursorY = this.viewHeight - 5;
		}
		if(this.cursorY < 5) {
			this.cursorY = 5;
		}
	}
	
	/**
	 * Horizontal counterpart of clampVertical, using contentWidth; cursorX is kept
	 * in [1, viewWidth - 5].
	 */
	public final void clampHorizontal() {
		if(this.scrollX < this.viewWidth - this.contentWidth) {
			this.scrollX = this.viewWidth - this.contentWidth;
		}
		if(this.scrollX > 0) {
			this.scrollX = 0;
		}
		if(this.cursorX > this.viewWidth - 5) {
			this.cursorX = this.viewWidth - 5;
		}
		if(this.cursorX <= 1) {
			this.cursorX = 1;
		}
	}
	
	static {
		// With these values searchRange is 42 pixels and the item search runs while scrollSpeed is
		// at most 17 pixels.
		FormPanel.baseRowHeight = 14;
		FormPanel.scrollFactor = 5 / 4.;
		FormPanel.searchRange = (FormPanel.baseRowHeight * 3);
		FormPanel.scrollSpeed = FormPanel.baseRowHeight;
		FormPanel.needsReset = false;
	}
}
