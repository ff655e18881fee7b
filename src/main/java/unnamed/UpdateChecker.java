/*
 * Checks for a newer build on a background thread. It scans the descriptor text at the screen's
 * downloadUrl for a MIDlet-Version header and compares that header numerically with the running
 * MIDlet's own version. Results go into the UpdateScreen's shared statusItem, and when a newer
 * version is found the Search command is swapped for Download. The screen's cancelled flag is
 * checked before each final status update, so a check abandoned with Back leaves the display
 * alone.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.midlet.MIDlet;

/**
 * Reads the descriptor at the update URL and compares its MIDlet-Version
 * with the running one.
 */
final class UpdateChecker extends Thread {

  /**
   * Set when the user leaves the search screen; results are then ignored.
   */
  volatile boolean cancelled;

  /**
   * Only the screen is stored here; midlet and downloadUrl are read from it when run starts, so
   * downloadUrl must be set before start is called.
   */
  UpdateChecker(UpdateScreen updateScreen) {
    this.updateScreen=updateScreen;
    cancelled=false;
  }

  public final void run() {
        try {
            updateScreen.statusItem.setText("Check updates");
            MIDlet midlet=updateScreen.midlet;
            String downloadUrl=updateScreen.downloadUrl;
            InputStream jadInputStream = Connector.openInputStream(downloadUrl);
            readHeader:for (; ; ) {
                StringBuffer str = new StringBuffer();
          /* For each header
           */
                newName:for (; ; ) {
                    int ch = jadInputStream.read();
          /* Skip newline characters
          */
                    switch (ch) {
                        case -1:
                            throw new EOFException("End of the stream has been reached");
                        case '\n':
                            // Line breaks are dropped instead of appended, so blank lines between
                            // headers do not become part of the next name.
                            continue newName;
                        // The first colon ends the header name. A non-matching header has the rest
                        // of its line skipped, so the next pass starts with a fresh buffer at the
                        // following name. Any other character falls through to the append below.
                        case ':':
                            if (str.toString().equals("MIDlet-Version")) {
                                String remoteVersion = SearchUpdatesMIDlet.readLine(jadInputStream);
                                jadInputStream.close();
                                int[] version=SearchUpdatesMIDlet.getVersion(remoteVersion);
                                int[] currentVersion = SearchUpdatesMIDlet.getVersion(midlet.getAppProperty("MIDlet-Version"));
                                String newVersion = null;
                                // Components are compared in order, stopping at the first
                                // difference. Example: current 1.2.3 against remote 1.3.0 differs
                                // at index 1 with 2 < 3, so the remote string is reported; current
                                // 1.4.0 against remote 1.3.9 breaks at index 1 and leaves
                                // newVersion null.
                                for (int j = 0; j < currentVersion.length; j++) {
                                    if (currentVersion[j] < version[j]) {
                                        newVersion = remoteVersion;
                                        break;
                                    }
                                    // A higher component in the current version means it is newer
                                    if (currentVersion[j] > version[j]) {
                                        break;
                                    }
                                }
                                // Checked only after the network work, so a screen the user left
                                // through Back is not overwritten.
                                if (cancelled) {
                                    return;
                                }
                                if (newVersion == null) {
                                    updateScreen.statusItem.setText("Already have the latest version");
                                    return;
                                }
                                updateScreen.statusItem.setText("Detected new version:" + newVersion + "\n" +
                                        "Current version:" + updateScreen.midlet.getAppProperty("MIDlet-Version"));
                                updateScreen.searchForm.removeCommand(updateScreen.searchCommand);
                                updateScreen.searchForm.addCommand(updateScreen.downloadCommand);
                                break readHeader;
                            }
                            else {
                                SearchUpdatesMIDlet.skipLine(jadInputStream);
                                continue readHeader;
                            }
                    }
                    str.append( (char) ch);
                }
            }
        }
        catch (IOException e) {
            // A stream that ends without any MIDlet-Version header throws EOFException, which is
            // caught here and shows the same retry text as a network failure.
            if (cancelled) {
                return;
            }
            updateScreen.statusItem.setText(updateScreen.retryText);
            e.printStackTrace();
        }
        catch (Exception e)
        {
          if (cancelled) {
            return;
          }
          updateScreen.statusItem.setText("There was an error when checking updates");
          e.printStackTrace();
        }
    }

  private final UpdateScreen updateScreen;
}
