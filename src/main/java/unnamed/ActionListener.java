package unnamed;

/**
 * Receives a command code and its argument from soft keys, menu items and lists.
 */
public interface ActionListener {
	/**
	 * Called with the chosen item's code; arg carries any extra value.
	 */
	void onKeyCommand(int command, int arg);
}
