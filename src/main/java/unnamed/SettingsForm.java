/*
 * A form with Save and Cancel commands whose settings items and storage subclasses supply. Save
 * calls saveSettings and then returns to the previous screen. If saving throws
 * RecordStoreException, an error alert is shown first. Cancel returns to the previous screen and
 * then calls onCancel.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStoreException;

/**
 * Base settings form; subclasses implement saving and cancelling
 */
public abstract class SettingsForm extends Form implements CommandListener {

	private Command saveCommand = new Command("Save", Command.OK, 0);
	private Command cancelCommand = new Command("Cancel", Command.CANCEL, 1);

	public Display display;
	private Displayable returnScreen;
	private Alert saveErrorAlert = new Alert("Mistake", "Unable to save settings", null, AlertType.ERROR);

	public SettingsForm (String title, Display display, Displayable returnScreen) {
		super(title);
		this.display = display;
		this.returnScreen = returnScreen;
		addCommand(saveCommand);
		addCommand(cancelCommand);
		setCommandListener(this);
	}

	public abstract void onCancel();

	public abstract void saveSettings() throws RecordStoreException;

	public void commandAction(Command cmd, Displayable source) {
		// Commands from any other displayable are ignored.
		if (source == this) {
			if (cmd == saveCommand) {
				try {
					saveSettings();
					display.setCurrent(returnScreen);
				} catch (RecordStoreException e) {
					System.err.println("Settings couldn't be saved");
					e.printStackTrace();
					// returnScreen follows the alert once the alert is dismissed.
					display.setCurrent(saveErrorAlert, returnScreen);
				}
			} else {
				display.setCurrent(returnScreen);
				onCancel();
			}
		}
	}
}
