/*
 * Holds fonts, the active color palette, key-code maps and up to five stored themes, all as static
 * state. setMode switches between the built-in default (0), the built-in alternate table (1) and
 * stored themes (2 and up). Its first call loads theme records from SettingsStore into three
 * parallel structures: labelList for names, indexStore for slot numbers and slotKeys for each
 * slot's key. Mode id k+2 names the k-th entry of labelList and indexStore. The draw helpers shift
 * every y by yOffset.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UiTheme {
	public static final Font smallFont       = Font.getFont(0, 0, 0x0);
	public static final Font smallBoldFont   = Font.getFont(0, 1, 0x0);
	public static final Font mediumPlainFont = Font.getFont(0, 0, 8);
	public static final Font mediumBoldFont  = Font.getFont(0, 1, 8);
	public static final Font largePlainFont  = Font.getFont(0, 0, Font.SIZE_LARGE);
	public static final Font largeBoldFont   = Font.getFont(0, 1, Font.SIZE_LARGE);
	public static final Font defaultFont     = mediumPlainFont;
	public static final Font fallbackFont    = Font.getFont(0, 0, 8);
	private static int currentMode;
	private static int yOffset;
	public static Image[] images;
	/**
	 * Active colors, derived by applyPalette from colors and the brightness level; rebuilt
	 * whenever either changes.
	 */
	public static int[] palette;
	private static int[] colors;
	private static DataBuffer indexStore;
	private static DataBuffer labelList;
	/**
	 * Key of the theme held in each slot, indexed by slot; releaseSlot writes 0x80000000 into a
	 * freed entry.
	 */
	private static int[] slotKeys;
	private static final int[] recordIds;
	private static int recordCount;
	private static int[][] primaryKeyMap;
	private static int[][] nokiaKeyMap;
	private static int[][] secondaryKeyMap;
	private static SettingsStore settings;

	public static int getCurrentMode() {
		return currentMode;
	}

	public static void applyPalette(byte index) {
		palette = ByteUtil.selectPalette(colors, index);
	}

	/**
	 * Reads one stored theme: its first int is the theme key and chunk type 3 holds its label. A
	 * key already in slotKeys replaces that theme's label and order entry, moving it to the end. A
	 * new key is appended and recorded in slotKeys[index]. With no label chunk the record is
	 * deleted from settings and false is returned.
	 */
	private static boolean loadRecord(byte[] data, int index) {
		int key = FormParser.readInt(data, 0);
		int[] chunk;
		if ((chunk = findChunk(data, (short)3, 0)) != null) {
			String text = FormParser.decodeString(data, chunk[1], chunk[2]);
			int slot;
			if ((slot = ByteUtil.indexOfKey(key, slotKeys)) >= 0) {
				byte[] order = indexStore.toByteArray();
				int position;
				for (position = 0; position < order.length && slot != order[position]; position++);
				labelList.removeObject(position);
				labelList.addObject(text);
				indexStore.removeByte(position);
				indexStore.addByte((byte)index);
			} else {
				labelList.addObject(text);
				slotKeys[index] = key;
				indexStore.addByte((byte)index);
			}
			return true;
		} else {
			settings.delete(recordIds[index]);
			return false;
		}
	}

	public static void setMode(int mode) {
		if (mode == currentMode) {
			return;
		}
		int i;
		int j;
		byte[] data;
		// images is replaced on every real switch, dropping the previous theme's images.
		images = new Image[5];
		// First call only: builds the slot structures sized to recordCount. If the order record
		// 65551 exists, slots load in that saved order; otherwise every slot record is scanned in
		// slot order and the resulting order is saved under 65551.
		if (currentMode == -1) {
			labelList = new DataBuffer((byte)8, recordCount);
			slotKeys = new int[recordCount];
			indexStore = new DataBuffer((byte)1, recordCount);
			if (SettingsStore.getInstance().hasRecord(65551)) {
				if ((data = SettingsStore.getInstance().getBytes(65551)) != null) {
					j = data.length;
					for (i = 0; i < j; i++) {
						byte[] record;
						if ((record = settings.getBytes(recordIds[data[i]])) != null) {
							loadRecord(record, data[i]);
						}
					}
				}
			} else {
				for (i = 0; i < recordCount; i++) {
					byte[] record;
					if (settings.hasRecord(recordIds[i]) && (record = settings.getBytes(recordIds[i])) != null) {
						loadRecord(record, i);
					}
				}
				SettingsStore.getInstance().putBytes(65551, indexStore.toByteArray());
			}
			settings.flush();
		}
		// Set before the branches, so getSlotIndex(currentMode) below already uses the new mode.
		currentMode = mode;
		Theme theme = Router.getTheme();
		if (mode == 0) {
			resetPalette();
			theme.initialize();
		} else if (mode == 1) {
			colors = getColorTable(1);
			applyPalette(BrowserConfig.brightnessLevel);
			theme.defaultPalette = Theme.createPalette(1);
			theme.inverted = true;
			theme.setPalette(BrowserConfig.brightnessLevel);
		} else if (mode >= 2) {
			if ((i = getSlotIndex(currentMode)) >= recordCount || i < 0) {
				setMode(0);
			} else {
				// A missing or empty record, or one that parseResources rejects, releases the
				// slot, which also moves currentMode.
				if ((data = settings.getBytes(recordIds[i])) == null || data.length <= 0) {
					releaseSlot(currentMode);
				} else {
					Theme activeTheme = Router.getTheme();
					images = new Image[5];
					int[][] resources;
					if ((resources = parseResources(data)) != null) {
						colors = resources[0];
						applyPalette(BrowserConfig.brightnessLevel);
						activeTheme.defaultPalette = resources[1];
						activeTheme.inverted = false;
						j = 1;
						activeTheme.setPalette(BrowserConfig.brightnessLevel);
					} else {
						j = 0;
					}
					if (j == 0) {
						releaseSlot(currentMode);
					}
				}
				settings.flush();
			}
		}
		Router.setTheme(theme);
	}

	/**
	 * Each call builds a fresh array, so parseResources can overwrite entries of its copy without
	 * changing later defaults.
	 */
	private static int[] getColorTable(int i) {
		if (i == 1) {
			return new int[] { 855568, 5329233, 11711154, 7039851, 7039851, 16772778, 12285747, 0, 5329233, 10132122,
			                   3355443, 2236962, 2829099, 5263440, 2829099, 2048093, 5789527, 2631720, 0, 11574, 931414,
			                   7042169, 5201766, 4662276, 7039851, 6845561, 2048093, 1842204, 2236962, 4868682, 1907997,
			                   2105633, 0, 4868682, 1907997, 1645082, 6107401, 10384897, 5256204, 6052956, 10980155, 0,
			                   1842204, 7039851, 5066061, 6447714, 4868682, 1907997, 864850, 2048093, 2048093, 2763306,
			                   2368291, 5592405, 2368291, 3158064, 2631720, 1973790, 3026478, 15774229, 14553361, 16764231, 0,
			                   2181483, 1653074, 6710886, 6710886, 1645593, 527368, 4342082, 2170913, 2170913, 1191950,
			                   1319689, 5728889, 1781567, 5263440, 2894892, 2002398, 2002398, 263172, 6710886, 4342082,
			                   2170913, 1710618, 3026478, 15636736, 15799830, 15690496, 16751126, 16021510 };
		}
		return new int[] { 16777215, 0, 16777215, 8040178, 16777215, 16772778, 12285747, 14938620, 0, 16777215,
		                   11184810, 16119537, 10132122, 0, 9288153, 562678, 529697, 9879798, 16777215, 1591931, 943272,
		                   15135995, 11454165, 9585708, 0, 13033444, 562678, 14013909, 16777215, 13755116, 16777215,
		                   2183552, 11059917, 2397919, 1074604, 1591931, 10504960, 16104704, 14256640, 14869218, 15378432,
		                   14017001, 1736390, 16777215, 1134455, 9356520, 1803725, 22935, 3636173, 35038, 35038, 7446998,
		                   10733511, 1144780, 10733511, 16382457, 13619153, 10132122, 15592941, 15774229, 14553361,
		                   16764231, 16777215, 1154038, 159947, 16777215, 0, 16250879, 16777215, 13692334, 12050057,
		                   12437198, 14677450, 12381337, 5728889, 6129355, 0, 14541286, 1755609, 2281681, 16120831,
		                   13100023, 16642482, 16245891, 14474460, 11059917, 15636736, 15799830, 15690496, 16751126,
		                   16021510 };
	}

	private static void resetPalette() {
		colors = getColorTable(0);
		applyPalette(BrowserConfig.brightnessLevel);
	}

	public static void setYOffset(int y) {
		yOffset = y;
	}

	public static void drawString(String s, int x, int y, int anchor, Graphics g) {
		if (null == s) {
			return;
		}
		g.drawString(s, x, y + yOffset, anchor);
	}

	public static void drawChar(char c, int x, int y, int anchor, Graphics g) {
		g.drawChar(c, x, y + yOffset, anchor);
	}

	public static void drawChars(char[] c, int offset, int len, int x, int y, int anchor, Graphics g) {
		if (null == c) {
			return;
		}
		g.drawChars(c, 0, len, x, y + yOffset, Graphics.TOP | Graphics.LEFT);
	}

	public static Font getFont() {
		// fontIndex 2 gives the large font, 1 the small one, and any other value the medium plain
		// font.
		return BrowserConfig.fontIndex == 2 ? largePlainFont : BrowserConfig.fontIndex == 1 ? smallFont : mediumPlainFont;
	}

	/**
	 * Returns the action paired with the first match of keyCode in the map chosen by tipsEnabled,
	 * or -1. In primaryKeyMap, 50 appears twice, so it maps to 10 and the pair with 80 is never
	 * reached.
	 */
	public static int mapKeyCode(int keyCode) {
		int action = -1;
		int[][] map = BrowserConfig.tipsEnabled ? primaryKeyMap : secondaryKeyMap;
		for (int i = 0; i < map.length; i++) {
			if (map[i][0] == keyCode) {
				action = map[i][1];
				break;
			}
		}
		return action;
	}

	/**
	 * Only on platforms whose name contains "Nokia", and only for letters a to z, a fresh event of
	 * the same type takes x and y from nokiaKeyMap, so 'r' (114) becomes 49. Any other event is
	 * returned as is.
	 */
	public static InputEvent mapKeyEvent(InputEvent event) {
		InputEvent mapped;
		mapped = new InputEvent(event.getType());
		if (BrowserConfig.getPlatformName().indexOf("Nokia") != -1 && event.x >= 'a' && event.x <= 'z') {
			for (int i = 0; i < nokiaKeyMap.length; i++) {
				if (nokiaKeyMap[i][0] == event.x) {
					mapped.y = nokiaKeyMap[i][1];
					mapped.x = nokiaKeyMap[i][1];
					break;
				}
			}
		} else {
			mapped = event;
		}
		return mapped;
	}

	/**
	 * Reverse lookup: returns the first entry whose action equals keyCode and whose key is a
	 * digit, '#' or '*', and skips other matches. In secondaryKeyMap, action 23 first meets key 1,
	 * which is skipped, then key 50, giving '2'. With no such entry it returns '\377'.
	 */
	public static char keyToChar(int keyCode) {
		char c;
		c = '\377';
		int[][] map = BrowserConfig.tipsEnabled ? primaryKeyMap : secondaryKeyMap;
		for (int i = 0; i < map.length; i++) {
			if (map[i][1] == keyCode) {
				int num;
				if ((num = map[i][0]) >= 48 && num <= 57) {
					c = (char)(num + 48 - 48);
					break;
				}
				if (num == 35) {
					c = '#';
					break;
				}
				if (num == 42) {
					c = '*';
					break;
				}
			}
		}
		return c;
	}

	public static Object[] getLabels() {
		return labelList.toObjectArray();
	}

	/**
	 * Turns a mode id into a slot index: id 3 reads indexStore byte 1. Ids below 2 or past the
	 * stored themes give -1.
	 */
	private static int getSlotIndex(int id) {
		if (id >= 2 && id - 2 < indexStore.size()) {
			return indexStore.getByte(id - 2);
		}
		return -1;
	}

	/**
	 * Looks for the lowest slot number from 0 to recordCount-1 that is absent from indexStore.
	 * When all five are in use, for example order {0,1,2,3,4}, it returns true only if slotKey is
	 * already assigned.
	 */
	public static boolean canAllocate(int slotKey) {
		int i;
		int j;
		int freeSlot;
		freeSlot = -1;
		byte order[] = indexStore.toByteArray();
		for (i = 0; i < recordCount; i++) {
			for (j = 0; j < order.length && order[j] != i; j++) {
			}
			if (j == order.length) {
				freeSlot = i;
				break;
			}
		}
		i = freeSlot;
		if (i == -1 && !isSlotAssigned(slotKey)) {
			return false;
		}
		return true;
	}

	public static boolean isSlotAssigned(int slotKey) {
		int i;
		if ((i = ByteUtil.indexOfKey(slotKey, slotKeys)) >= 0) {
			return true;
		} else {
			return false;
		}
	}

	private static int[] findChunk(byte[] data, short fileType, int startOffset) {
		int[] chunk;
		try {
			chunk = readChunkHeader(data, 8);
			while (chunk != null) {
				switch ((short)chunk[0]) {
				case 3:
					return chunk;
				default:
					chunk = readChunkHeader(data, chunk[1] + chunk[2]);
				}
			}
		} catch (Exception e) {
			return null;
		}
		return null;
	}

	/**
	 * Returns {type, payload offset, payload size}, or null at or past the end. The top two flag
	 * bits pick the size: 00 means a 4-byte size follows, 10 means a fixed 4-byte payload, and
	 * anything else means an empty one; the low 14 bits are the type. For flags 0x81F4 the type is
	 * 500 and the 4-byte payload starts right after the flags.
	 */
	private static int[] readChunkHeader(byte[] data, int offset) {
		if (data == null || offset >= data.length) {
			return null;
		}
		int[] header = new int[3];
		short flags;
		flags = FormParser.readShort(data, offset);
		offset += 2;
		int chunkSize = 0;
		if ((flags & 0xC000) == 0) {
			chunkSize = FormParser.readInt(data, offset);
			offset += 4;
		} else if ((flags & 0xC000) == 0x8000) {
			chunkSize = 4;
		}
		header[0] = (short)(flags & 0x3FFF);
		header[1] = offset;
		header[2] = chunkSize;
		return header;
	}

	/**
	 * Checks the header shorts at offsets 4 and 6, then starts from the default color table and
	 * palette and overlays chunk values. Type 4 holds nested entries: ids 500 to 1499 set
	 * colors[id-500] and ids 1500 to 2499 set palette[id-1500], so id 500 overwrites color 0. Type
	 * 6 holds images, ids 2500 to 2999, stored at id-2500. Any exception returns null.
	 */
	private static int[][] parseResources(byte[] data) {
		int[][] pal = { null, null };
		try {
			if (FormParser.readShort(data, 4) != 0x100A || FormParser.readShort(data, 6) != 0x100) {
				return null;
			}
			int[] chunk = readChunkHeader(data, 8);
			pal[0] = getColorTable(0);
			pal[1] = Theme.createPalette(0);
			while (chunk != null) {
				short type;
				if ((type = (short)chunk[0]) == 4) {
					int limit = chunk[1] + chunk[2];
					int[] nested = readChunkHeader(data, chunk[1]);
					// Nested chunks are read only while they end within their parent's payload.
					for (; nested != null && nested[1] + nested[2] <= limit; nested = readChunkHeader(data, nested[1] + nested[2])) {
						if (nested[0] < 1500) {
							pal[0][nested[0] - 500] = FormParser.readInt(data, nested[1]);
						} else if (nested[0] < 2500) {
							pal[1][nested[0] - 1500] = FormParser.readInt(data, nested[1]);
						}
					}
				} else if (type == 6) {
					int regionEnd = chunk[1] + chunk[2];
					int[] subChunk = readChunkHeader(data, chunk[1]);
					for (; subChunk != null && subChunk[1] + subChunk[2] <= regionEnd; subChunk = readChunkHeader(data, subChunk[1] + subChunk[2])) {
						if (subChunk[0] >= 2500 && subChunk[0] < 3000) {
							// A 4-byte payload is the id of another image entry, and that earlier
							// image object is shared instead of being decoded again. A decode
							// failure leaves the entry null.
							if (subChunk[2] == 4) {
								int refId = FormParser.readInt(data, subChunk[1]);
								if (refId >= 2500 && refId < 3000) {
									images[subChunk[0] - 2500] = images[refId - 2500];
								}
							} else {
								try {
									images[subChunk[0] - 2500] = Image.createImage(data, subChunk[1], subChunk[2]);
								} catch (Exception ex) {
								}
							}
						}
					}
				}
				chunk = readChunkHeader(data, chunk[1] + chunk[2]);
			}
		} catch (Exception ex) {
			pal = null;
		}
		return pal;
	}

	/**
	 * Removes a stored theme by mode id: deletes its record, drops its label and order entry so
	 * later ids shift down by one, and frees its slotKeys entry. A current mode above id follows
	 * its theme down by one, and a removed current mode falls back to 0; the new mode is saved
	 * under 65538 and the order under 65551. Returns false when id names no stored theme.
	 */
	public static boolean releaseSlot(int id) {
		int slotIndex;
		if ((slotIndex = getSlotIndex(id)) >= 0) {
			settings.delete(recordIds[slotIndex]);
			labelList.removeObject(id - 2);
			indexStore.removeByte(id - 2);
			slotKeys[slotIndex] = 0x80000000;
			int modeId;
			if ((modeId = currentMode) > id) {
				setMode((modeId - 1));
				SettingsStore.getInstance().putInt(65538, modeId - 1);
			} else if (modeId == id) {
				setMode(0);
				SettingsStore.getInstance().putInt(65538, 0);
			}
			SettingsStore.getInstance().putBytes(65551, indexStore.toByteArray());
			return true;
		}
		return false;
	}

	/**
	 * Absent, empty or non-numeric "id" values all give 0.
	 */
	public static int readIdParam(String url) {
		String s;
		if ((s = ByteUtil.queryParam("id", url)) != null && s.length() > 0) {
			try {
				return Integer.parseInt(s);
			} catch (Exception ex) {
				return 0;
			}
		}
		return 0;
	}

	static {
		// -1 makes the first setMode call load the stored slots, and resetPalette gives a usable
		// palette before any mode is set.
		currentMode = -1;
		resetPalette();
		recordIds = new int[] { 65546, 65547, 65548, 65549, 65550 };
		recordCount = recordIds.length;
		primaryKeyMap = new int[][]{ { 49, 20 }, { 52, 19 }, { 51, 22 }, { 54, 21 }, { 2, 25 }, { 5, 26 }, { 1, 23 }, { 6, 24 }, { 53, 144 }, { 48, 156 },
		                 { 35, 68 }, { 42, 1 }, { 56, 2 }, { 55, 51 }, { 57, 52 }, { 50, 10 }, { 50, 80 }, { 56, 81 }, { 48, 141 } };
		nokiaKeyMap = new int[][]{ { 114, 49 }, { 116, 50 }, { 121, 51 }, { 102, 52 }, { 103, 53 }, { 104, 54 }, { 118, 55 }, { 98, 56 }, { 110, 57 },
		                {109, 48}, {117, 42}, {106, 35}};
		secondaryKeyMap = new int[][]{ { 2, 25 }, { 5, 26 }, { 42, 2 }, { 6, 24 }, { 1, 23 }, { 49, 144 }, { 50, 23 }, { 51, 52 }, { 52, 20 }, { 54, 19 },
		                  { 55, 97 }, { 56, 24 }, { 57, 10 }, { 48, 9 }, { 35, 68 } };
		settings = SettingsStore.getInstance();
	}
}
