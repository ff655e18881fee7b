package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Asks for a folder name, makes the folder and returns to the browser.
 */
final class NewFolderDialog implements CommandListener {
	private final Display display;
	private final FileNameBox nameBox = new FileNameBox(this);
	private String path;
	private FileBrowser browser;

	NewFolderDialog(Display display) {
		this.display = display;
	}

	final void show(String path, FileBrowser browser) {
		this.path = path;
		this.browser = browser;
		// Clears any name left from the last use.
		nameBox.setString("");
		display.setCurrent(nameBox);
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == FileNameBox.OK_COMMAND) {
			String name = nameBox.getSafeName();
			if (name == null) {
				return; // an empty name is refused
			}
			try {
				// The trailing '/' makes this a folder URL; an existing folder is left as it is.
				FileIO.ensureDirectory("file://" + path + name + "/");
			} catch (IOException e) {
				e.printStackTrace();
				ErrorAlert alert = new ErrorAlert();
				alert.showError(e);
				// The alert returns to the browser, which is not reloaded on this path.
				display.setCurrent(alert, browser);
				return;
			}
		}
		// Every command but a failed OK ends here, a made folder included.
		display.setCurrent(browser);
		// reloads once the browser is shown again
		display.callSerially(new Runnable() {
			public void run() {
				browser.reload();
			}
		});
	}
}
