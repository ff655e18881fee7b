/*
 * Tests the update check against a local HTTP server that serves a descriptor file reached through
 * the HTTP proxy settings. The server first serves a newer version, then an older one, and is then
 * stopped, and each time the status text and the Download command are checked.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;

import javax.microedition.lcdui.Form;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import update.UpdateServer;

public class UpdateScreenTest
{
    static String search(UpdateScreen about) throws Exception
    {
        Emulator.press(about, "Update");
        Emulator.waitFor(about.searchForm);
        Emulator.press(about.searchForm, "Search");
        // Polls for up to 400 × 25 ms, or 10 seconds, while the status still begins with "Press"
        // or "Check".
        for (int i = 0; i < 400 && (about.statusItem.getText().startsWith("Press") || about.statusItem.getText().startsWith("Check")); i++)
            Thread.sleep(25);
        return about.statusItem.getText();
    }

    @Test
    public void updateCheckComparesTheServedVersion() throws Exception
    {
        Emulator.start(Emulator.Host.class.getName());
        Form menu = new Form("menu");
        UpdateScreen about = new UpdateScreen(Emulator.midlet, menu, "About text");
        about.downloadUrl = "http://app-vendor.example/elementalgif/ElementalGIF.jad";
        about.addCommand(about.updateCommand);
        Emulator.display().setCurrent(about);

        File descriptor = File.createTempFile("update", ".jad");
        // Port 0 lets the system choose a free port, which is then read back for the proxy
        // setting.
        HttpServer server = UpdateServer.start(descriptor, 0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        try
        {
            FileWriter jad = new FileWriter(descriptor);
            // Version 1.0.1 is reported as new and must offer a Download command.
            jad.write("MIDlet-Name: ElementalGIF\r\nMIDlet-Version: 1.0.1\r\n");
            jad.close();
            String found = search(about);
            assertTrue(found, found.startsWith("Detected new version: 1.0.1"));
            assertNotNull(Emulator.command(about.searchForm, "Download"));

            jad = new FileWriter(descriptor);
            // An older version must be reported as already current.
            jad.write("MIDlet-Version: 1.0\n");
            jad.close();
            assertEquals("Already have the latest version", search(about));
        }
        finally
        {
            server.stop(0);
        }
        // With the server stopped the check fails, so the retry text appears and the Download
        // command is gone.
        assertEquals(about.retryText, search(about));
        assertNull(Emulator.command(about.searchForm, "Download"));
    }
}
