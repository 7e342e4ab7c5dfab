package unnamed;

/**
 * Receives the name and the directory path chosen in the file browser.
 */
public interface InputHandler {
	/**
	 * Called with the entry chosen in the file browser and the directory it lies in.
	 */
	void handleSelection(String name, String path);
}
