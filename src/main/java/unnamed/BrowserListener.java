package unnamed;

import javax.microedition.lcdui.Command;

/**
 * Filters the commands of a CommandMenu.
 */
public interface BrowserListener {
	/**
	 * Returns true when the command is currently unavailable.
	 */
	boolean isCommandDisabled(Command c);
}
