/*
 * Exercises the file browser on its own, with a recording callback in place of the MIDlet's
 * screens. phone starts the emulator, with the plain host MIDlet if none runs yet, and writes a
 * gifs folder holding a subfolder, files of mixed extensions and letter case, and a second root.
 * The helpers show, press, goTo and menu wait on the browser's background listing through its
 * names vector and busy flag before pressing keys, and the tests use them to walk folders, pick
 * files and folders, and read back what reached the callback.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;

public class FileBrowserTest
{
    /** Records what the browser calls back */
    static final class Callback implements BrowserCallback
    {
        /**
         * Only the last call is kept; paths stays null until the browser has reported a choice.
         */
        Command command;
        String[] paths;

        public void onCommand(Displayable source, Command command, String[] paths)
        {
            this.command = command;
            this.paths = paths;
        }

        public void onDismissed()
        {
        }
    }

    static final int SELECT = -5, DOWN = -2, LEFT_SOFT = -6;

    @BeforeClass
    public static void phone() throws Exception
    {
        Emulator.start(Emulator.Host.class.getName());
        // Each entry gets one byte, except names ending in "/", which become folders.
        for (String name : new String[] { "c:/gifs/sub/", "c:/gifs/notes.txt", "c:/gifs/b.GIF", "c:/gifs/a.gif", "c:/gifs/z.png", "e:/" })
            Emulator.phoneFile(name, new byte[1]);
    }

    static Vector show(FileBrowser browser) throws Exception
    {
        Emulator.display().setCurrent(browser);
        Emulator.waitFor(browser);
        // The browser's live vector is returned and refilled on each listing, so a caller's later
        // checks see the current folder.
        Vector names = (Vector) Emulator.get(browser, "names");
        for (int i = 0; i < 200 && names.isEmpty(); i++)
            Thread.sleep(25);
        return names;
    }

    /** Moves the cursor to the entry, once it is listed, and presses the key: a folder is entered and listed. */
    static void press(FileBrowser browser, String name, int key) throws Exception
    {
        Vector names = (Vector) Emulator.get(browser, "names");
        // Waits up to 5 s for the entry, then for busy to clear so the listing is complete before
        // the cursor is moved.
        for (int i = 0; i < 200 && !names.contains(name); i++)
            Thread.sleep(25);
        Emulator.until(browser, "busy", Boolean.FALSE);
        int index = names.indexOf(name);
        assertTrue(name + " in " + names, index >= 0);
        // Moves down at most as many times as there are entries; key 0 presses nothing the browser
        // acts on, so it only places the cursor.
        for (int i = 0; i < names.size() && ((Integer) Emulator.get(browser, "selectedIndex")).intValue() != index; i++)
            browser.keyPressed(DOWN);
        browser.keyPressed(key);
        Emulator.until(browser, "busy", Boolean.FALSE);
    }

    /** Lists the folder, such as "c:/test/", from the roots down */
    static void goTo(FileBrowser browser, String path) throws Exception
    {
        show(browser);
        // Climbs with ".." to the roots so the walk always starts from the same place.
        while (!browser.getCurrentPath().equals("/"))
            press(browser, "..", SELECT);
        // Splits the path after each slash: "c:/test/" enters "c:/" then "test/", and the loop
        // stops when no further slash is found.
        for (int at = 0, end; (end = path.indexOf('/', at) + 1) > 0; at = end)
            press(browser, path.substring(at, end), SELECT);
    }

    /** Opens the options menu and runs the entry at that position. */
    static void menu(FileBrowser browser, int entry) throws Exception
    {
        browser.keyPressed(LEFT_SOFT);
        CommandMenu menu = (CommandMenu) Emulator.get(browser, "menu");
        for (int i = 0; i < entry; i++)
            menu.handleKey(DOWN);
        menu.handleKey(SELECT);
    }

    @Test
    public void gifChooserListsFoldersThenGifsAndChoosesOnlyGifs() throws Exception
    {
        Callback callback = new Callback();
        FileBrowser browser = new FileBrowser("Selection GIF", FileSystem.getRoots(), callback);
        browser.setFilter(new FileEntry[] { new FileEntry("GIF", new String[] { "gif" }, null) });
        browser.applyFilter();
        Vector names = show(browser);
        // The roots are exactly the two drives created in phone.
        assertTrue(names.size() == 2 && names.contains("c:/") && names.contains("e:/"));
        press(browser, "c:/", SELECT);
        press(browser, "gifs/", SELECT);
        // ".." comes first, then folders, then all files in name order, whatever their extension;
        // the filter decides only what can be chosen.
        assertEquals("[.., sub/, a.gif, b.GIF, notes.txt, z.png]", names.toString());

        press(browser, "z.png", SELECT);
        // Selecting a PNG under a GIF-only filter reports nothing to the callback.
        assertNull(callback.paths);
        press(browser, "b.GIF", SELECT);
        assertSame(List.SELECT_COMMAND, callback.command);
        // The extension matches regardless of case, and the choice arrives as a file URL with the
        // SELECT command.
        assertEquals("file:///c:/gifs/b.GIF", callback.paths[0]);

        press(browser, "..", SELECT);
        assertEquals("/c:/", browser.getCurrentPath());
        press(browser, "..", SELECT);
        assertTrue(names.contains("c:/"));
    }

    @Test
    public void longNamesAreCutBeforeTheExtension() throws Exception
    {
        FileBrowser browser = new FileBrowser("Selection GIF", FileSystem.getRoots(), new Callback());
        show(browser);
        Font font = (Font) Emulator.get(browser, "itemFont");
        // The room for a name is the width from after the icon to the scroll bar.
        int room = ((Integer) Emulator.get(browser, "scrollBarX")).intValue() - ((Image) Emulator.get(browser, "folderIcon")).getWidth();
        // the narrowest name that no longer fits, though it fits with "..." for ".jpeg"
        String base = "";
        // Adds one 'l' at a time until the name with ".jpeg" no longer fits, which gives the
        // shortest name that must be cut.
        while (font.stringWidth(base + ".jpeg") <= room)
            base += "l";
        assertTrue(font.stringWidth(base + "...") < room);
        Emulator.phoneFile("c:/long/" + base + ".jpeg", new byte[1]);
        press(browser, "c:/", SELECT);
        press(browser, "long/", SELECT);
        Vector names = (Vector) Emulator.get(browser, "names"), labels = (Vector) Emulator.get(browser, "labels");
        // The shown label keeps the base and replaces the extension with "...".
        assertEquals(base + "...", labels.elementAt(names.indexOf(base + ".jpeg")));
    }

    @Test
    public void multiSelectReturnsTheMarkedImages() throws Exception
    {
        Callback callback = new Callback();
        FileBrowser browser = new FileBrowser("Selecting images", FileSystem.getRoots(), callback, false, true);
        browser.setFilter(new FileEntry[] { new FileEntry("GIF", new String[] { "gif" }, null),
            new FileEntry("PNG", new String[] { "png" }, null) });
        show(browser);
        press(browser, "c:/", SELECT);
        press(browser, "gifs/", SELECT);
        menu(browser, 0); // Mark
        // In mark mode SELECT marks an entry rather than choosing it.
        press(browser, "a.gif", SELECT);
        press(browser, "z.png", SELECT);
        menu(browser, 0); // the confirm command
        // Both marked files come back as file URLs in a single callback, in listing order.
        assertEquals("[file:///c:/gifs/a.gif, file:///c:/gifs/z.png]", Arrays.asList(callback.paths).toString());
    }

    @Test
    public void newFolderIsMadeAndChosen() throws Exception
    {
        Callback callback = new Callback();
        FileBrowser browser = new FileBrowser("Select a folder", FileSystem.getRoots(), callback);
        browser.attach(Emulator.display());
        show(browser);
        menu(browser, 0);
        // At the roots the first menu entry is not New Folder, so running it leaves the browser in
        // view.
        assertSame("New Folder is offered only inside a root", browser, Emulator.display().getCurrent());
        // The right soft key closes the menu opened by the previous step.
        browser.keyPressed(-7); // closes the menu
        press(browser, "c:/", SELECT);
        menu(browser, 0); // New Folder
        // Waits up to 5 s for the name box, which the dialog shows asynchronously.
        for (int i = 0; i < 200 && !(Emulator.display().getCurrent() instanceof FileNameBox); i++)
            Thread.sleep(25);
        FileNameBox box = (FileNameBox) Emulator.display().getCurrent();
        NewFolderDialog dialog = (NewFolderDialog) Emulator.get(browser, "newFolderDialog");
        dialog.commandAction(FileNameBox.OK_COMMAND, box);
        assertSame("an empty name is refused", box, Emulator.display().getCurrent());

        File made = new File(System.getProperty("user.home"), ".microemulator/filesystem/c:/made");
        // Removed first so a folder made by an earlier run cannot let the check pass.
        made.delete(); // left by an earlier run
        box.setString("made");
        // The dialog is driven directly with the box's OK command, as its listener would be.
        dialog.commandAction(FileNameBox.OK_COMMAND, box);
        Emulator.waitFor(browser);
        assertTrue(made.isDirectory());
        // Key 0 places the cursor on the new folder without entering it, so Choose a folder
        // returns that folder.
        press(browser, "made/", 0); // to the folder, without entering it
        menu(browser, 2); // Choose a folder
        assertSame(FileBrowser.selectFolderCommand, callback.command);
        assertEquals("file:///c:/made/", browser.getSelectedPath());
    }

    @Test
    public void preferencesKeepTheChosenFolder() throws Exception
    {
        Form previous = new Form("menu");
        PreferencesForm preferences = new PreferencesForm(Emulator.display(), previous);
        StringItem pathItem = (StringItem) Emulator.get(preferences, "pathItem");
        FileBrowser folders = (FileBrowser) Emulator.get(preferences, "folderBrowser");
        // The choose command opens the form's own folder browser.
        preferences.commandAction((Command) Emulator.get(preferences, "chooseCommand"), pathItem);
        show(folders);
        press(folders, "c:/", SELECT);
        press(folders, "gifs/", 0);
        menu(folders, 2); // Choose a folder
        Emulator.waitFor(preferences);
        // The item shows the chosen folder as a path from the root, without the file URL prefix.
        assertEquals("/c:/gifs/", pathItem.getText());
        preferences.commandAction((Command) Emulator.get(preferences, "saveCommand"), preferences);
        Emulator.waitFor(previous);

        // A new form reads back the saved folder, which shows that saving persists it beyond the
        // first form.
        PreferencesForm next = new PreferencesForm(Emulator.display(), previous);
        assertEquals("/c:/gifs/", ((StringItem) Emulator.get(next, "pathItem")).getText());
        assertEquals("file:///c:/gifs/", PreferencesForm.getFileUrl());
        ((StringItem) Emulator.get(next, "pathItem")).setText("/e:/");
        // Cancel puts back the stored path over an edit that was not saved.
        next.commandAction((Command) Emulator.get(next, "cancelCommand"), next);
        assertEquals("/c:/gifs/", ((StringItem) Emulator.get(next, "pathItem")).getText());
    }
}
