package unnamed;

/**
 * Screen area of the canvas, read once the canvas knows its full-screen size.
 */
public final class ScreenArea {
	/**
	 * Read once when the class loads; later size changes are not seen here.
	 */
	public static int top = GameCanvas.getInstance().getBounds().top;
	public static int width = GameCanvas.getInstance().getBounds().width;
	public static int height = GameCanvas.getInstance().getBounds().height;
}
