package unnamed;

/**
 * One queued input: 257 key pressed, 258 key released, 260 pointer pressed, 261 dragged,
 * 262 released, 263 pointer held, 264 fling step. For keys x is the key code and y the game
 * action; for pointer events they are the coordinates (a hold carries y = 144).
 */
public final class InputEvent {
	public int x;
	public int y;
	/**
	 * Private, but setType lets one event object be reused for another kind.
	 */
	private int type;

	public InputEvent(int type) {
		this.type = type;
	}

	public final void setType(int type) {
		this.type = type;
	}

	public final int getType() {
		return type;
	}
}
