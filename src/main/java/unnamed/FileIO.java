package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * File access on file:// URLs through FileConnection.
 */
public final class FileIO {
	private FileIO() {}

	public static InputStream open(String url) throws IOException {
		return Connector.openInputStream(url);
	}

	/**
	 * Creates the file, or empties it when it exists.
	 */
	public static OutputStream openOutputStream(String url) throws IOException {
		// An existing file is truncated so that no old bytes stay past the end of the new content.
		// A missing file is created because FileConnection.openOutputStream fails on a file that
		// does not exist.
		FileConnection file = (FileConnection) Connector.open(url, Connector.READ_WRITE);
		if (file.exists()) {
			file.truncate(0);
		} else {
			file.create();
		}
		return file.openOutputStream();
	}

	public static void ensureDirectory(String url) throws IOException {
		FileConnection folder = (FileConnection) Connector.open(url, Connector.READ_WRITE);
		try {
			if (!folder.exists()) {
				folder.mkdir();
			}
		} finally {
			folder.close();
		}
	}

	/**
	 * Deletes everything inside the folder; the folder itself stays.
	 */
	public static void deleteDirectory(String url) throws IOException {
		FileConnection folder = (FileConnection) Connector.open(url, Connector.READ_WRITE);
		try {
			// The true argument also lists hidden entries. A child ending in "/" is emptied by the
			// recursive call before it is deleted, since FileConnection refuses to delete a folder
			// that still has contents.
			for (Enumeration e = folder.list("*", true); e.hasMoreElements();) {
				String child = url + e.nextElement();
				if (child.endsWith("/")) {
					deleteDirectory(child);
				}
				FileConnection entry = (FileConnection) Connector.open(child, Connector.READ_WRITE);
				try {
					entry.delete();
				} finally {
					entry.close();
				}
			}
		} finally {
			folder.close();
		}
	}
}
