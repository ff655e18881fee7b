/*
 * Form holding one setting, the folder files are saved to. The path is kept both in the static
 * defaultPath and as a UTF-8 string in record 1 of a record store. On first run the constructor
 * creates the store and writes the current path; otherwise it loads the stored path. Choosing the
 * item opens a folder browser whose selection is written into the item, and saveSettings copies
 * the item text back into defaultPath and the store. getFileUrl turns defaultPath into a file URL.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class PreferencesForm extends SettingsForm implements BrowserCallback, ItemCommandListener
{
    /**
     * Static, so every instance and getFileUrl share the last value that was loaded or saved.
     */
    private static String defaultPath = "/c:/other/";

    private StringItem pathItem = new StringItem("Save time Files", defaultPath);
    private FileBrowser folderBrowser;
    private Command chooseCommand = new Command("Choose", Command.ITEM, 0);
    private RecordStore settingsStore;

    public PreferencesForm(Display display, Displayable parentScreen) throws RecordStoreException
    {
        super("Preferences", display, parentScreen);

        folderBrowser = new FileBrowser("Selecting a folder", FileSystem.getRoots(), this);
        folderBrowser.attach(display);

        pathItem.setDefaultCommand(chooseCommand);
        pathItem.setItemCommandListener(this);
        append(pathItem);

        settingsStore = RecordStore.openRecordStore("ElementalGIF settings store", true);

        if (settingsStore.getNumRecords() == 0)
        {
            // The store is closed here since saveSettings reopens it without create and closes it
            // again. With no records yet, saveSettings adds the current path as the first record.
            settingsStore.closeRecordStore();
            saveSettings();
        }
        else
        {
            // In a record store the first added record gets ID 1, and that is the record
            // saveSettings writes.
            byte[] pathData = settingsStore.getRecord(1);

            try
            {
                defaultPath = new String(pathData, "UTF8");
            }
            catch(UnsupportedEncodingException exc)
            {
                defaultPath = new String(pathData);
            }

            settingsStore.closeRecordStore();
        }

        onCancel();
    }


    public final void onCommand(Displayable dispObj, Command command, String[] paths)
    {
        if (dispObj == folderBrowser)
        {
            pathItem.setText(folderBrowser.getSelectedPath().substring("file://".length()));
            display.setCurrent(this);
        }
    }

    public final void onCancel()
    {
        pathItem.setText(defaultPath);
    }

    public final void saveSettings() throws RecordStoreException
    {
        // defaultPath takes the new text before the store is written, so it changes even when the
        // write fails.
        defaultPath = pathItem.getText();

        settingsStore = RecordStore.openRecordStore("ElementalGIF settings store", false);

        byte[] newBytes = toUtf8Bytes(defaultPath);

        try
        {
            if (settingsStore.getNumRecords() == 0)
                settingsStore.addRecord(newBytes, 0, newBytes.length);
            else
                settingsStore.setRecord(1, newBytes, 0, newBytes.length);
        }
        finally
        {
            settingsStore.closeRecordStore();
        }
    }

    private static byte[] toUtf8Bytes(String str)
    {
        byte[] bytes;

        try
        {
            bytes = str.getBytes("UTF8");
        }
        catch(UnsupportedEncodingException exc)
        {
            bytes = str.getBytes();
        }

        return bytes;
    }

    public final void onDismissed() {
        display.setCurrent(this);
    }

    public final void commandAction(Command command, Item item)
    {
        if ((item == pathItem) && (command == chooseCommand)) {
            display.setCurrent(folderBrowser);
        }
    }

    public static String getFileUrl()
    {
        return "file://" + PreferencesForm.defaultPath;
    }
}
