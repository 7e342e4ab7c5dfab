package unnamed;

/**
 * Root of all panels: the canvas it is shown on and the area it covers. The hooks do nothing
 * here; screens and components override those they need.
 */
public abstract class Panel {
	public GameCanvas canvas;
	public Rect bounds;

	public Panel() {
		// bounds stays null here; call layout() before repaint or onLayout, which read it.
		this.canvas = GameCanvas.getInstance();
	}

	public Panel(GameCanvas canvas) {
		this.canvas = canvas;
		this.bounds = new Rect(canvas.getBounds());
	}

	public boolean handleEvent(InputEvent e) {
		// false means the event was not handled here.
		return false;
	}

	/**
	 * Takes the whole canvas area again, e.g. after the screen size changed.
	 */
	public void layout() {
		this.bounds = new Rect(canvas.getBounds());
	}

	public void onLayout(int left, int top, int width, int height) {
		this.bounds.setBounds(left, top, width, height);
	}

	public void tick() {
	}

	/**
	 * Called as the panel stops being shown: false when another panel takes its place, true when
	 * the canvas itself is only hidden for a while.
	 */
	public void onFocusChanged(boolean hasFocus) {
	}

	public void repaint() {
		// Marks only this panel's area; hide repaints the whole canvas instead.
		canvas.markDirty(bounds.left, bounds.top, bounds.width, bounds.height);
	}

	public void hide() {
		canvas.repaintAll();
	}
}
