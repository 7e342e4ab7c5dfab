/*
 * Holds one media entry's metadata, byte payload and artwork plus a vector of children; reset
 * empties it, clearData drops only the byte arrays.
 */
package unnamed;

import java.util.Vector;

public final class MediaItem {

	public String title;

	public byte level = 1;

	public byte[] payload;

	public short flags;

	public boolean selected;

	public Vector children = new Vector(1);

	public int rowIndex = -1;

	public long timestamp;

	public byte state = -1;

	public String album;

	public byte[] artwork;

	public String artist;

	public MediaItem(byte type) {
	}

	public MediaItem(byte type, String artist, String title, String album,
			byte[] artwork) {
		this.artist = artist;
		this.title = title;
		this.album = album;
		this.artwork = artwork;
	}

	/**
	 * Keeps the children vector object and only empties it; title becomes an empty string rather
	 * than null.
	 */
	public final void reset() {
		this.title = "";
		if (this.children != null) {
			this.children.removeAllElements();
		}
		this.payload = null;
		this.album = null;
		this.artwork = null;
	}

	public final void clearData() {
		this.payload = null;
		this.artwork = null;
	}

}
