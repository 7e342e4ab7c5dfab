/*
 * Mutable integer rectangle used for panel and list bounds, with point and rectangle tests and
 * value equality over its four fields.
 */
package unnamed;

public final class Rect {
	public int left;
	public int top;
	public int width;
	public int height;

	public Rect(Rect r) {
		this.left = r.left;
		this.top = r.top;
		this.width = r.width;
		this.height = r.height;
	}

	public Rect(int x, int y, int w, int h) {
		left = x;
		top = y;
		width = w;
		height = h;
	}

	public Rect() {

	}

	/**
	 * Right and bottom edges are excluded: in (0,0,10,10) the point (9,9) is inside and (10,5) is
	 * not.
	 */
	public final boolean contains(int x, int y) {
		return x >= this.left && x < this.left + this.width && y >= this.top && y < this.top + this.height;
	}

	public final boolean containsRect(Rect r) {
		return this.left <= r.left && this.left + this.width >= r.left + r.width && this.top <= r.top && this.top + this.height >= r.top + r.height;
	}

	/**
	 * Edges are inclusive, so rectangles that only touch count: (0,0,10,10) and (10,0,5,5) give 10
	 * <= 10 and 15 >= 0, which is true.
	 */
	public final boolean intersects(Rect r) {
		return r.left <= this.left + this.width && r.left + r.width >= this.left && r.top <= this.top + this.height && r.top + r.height >= this.top;
	}

	public final void setBounds(int x, int y, int w, int h) {
		left = x;
		top = y;
		width = w;
		height = h;
	}

	public final void copyFrom(Rect r) {
		setBounds(r.left, r.top, r.width, r.height);
	}

	public final boolean equals(Object obj) {
		if (obj instanceof Rect) {
			Rect r = (Rect)obj;
			return r.left == left && r.top == top && r.width == width && r.height == height;
		} else {
			return false;
		}
	}
}
