/*
 * An error-type alert with a fixed title and default text, which showError replaces with the
 * exception's description.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

public final class ErrorAlert extends Alert {
	
	public ErrorAlert() {
		super("Mistake", "During the program encountered an error", null, AlertType.ERROR);
	}
	
	/**
	 * Exception conversion into an error message
	 */
	public final void showError(Exception exception) {
		setString("During the program error" + exception.toString());
	}
}
