package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * What a FileBrowser calls back: a command on the chosen paths, or the browser closed.
 */
public interface BrowserCallback {
	/**
	 * Receives the screen that showed the command and the paths the command applies to.
	 */
	void onCommand(Displayable source, Command command, String[] paths);

	void onDismissed();
}
