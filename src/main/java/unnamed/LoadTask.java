/*
 * This thread reads the path from the browser when it runs, lists that folder or the roots, and
 * passes the names to populate. On a denied permission it calls showHelp instead.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * Lists the browser's current folder ("/" lists the roots) and hands the entries to it.
 */
final class LoadTask extends Thread {
	private final FileBrowser browser;

	LoadTask(FileBrowser browser) {
		this.browser = browser;
	}

	public final void run() {
		String path = browser.getCurrentPath();
		try {
			if (path.equals("/")) {
				browser.populate(FileSystemRegistry.listRoots());
			} else {
				FileConnection folder = (FileConnection) Connector.open("file://" + path, Connector.READ);
				try {
					browser.populate(folder.list());
				} finally {
					folder.close();
				}
			}
		} catch (SecurityException e) {
			// The file API can deny access with a SecurityException; the browser then gets no
			// listing at all.
			browser.showHelp();
		} catch (IOException e) {
			e.printStackTrace();
			// On a read failure the browser still receives an empty listing.
			browser.populate(new Vector().elements());
		}
	}
}
