package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * The wait screen shown while a job runs: a heading and a line of progress text.
 */
public final class NextScreen extends Form {
	/**
	 * Empty until setHeading and setText are called.
	 */
	private final StringItem heading = new StringItem(null, "");
	private final StringItem text = new StringItem(null, "");

	/**
	 * The display is not needed, so the screen can be built before there is one.
	 */
	public NextScreen(String title, Display display) {
		super(title);
		append(heading);
		// The newline puts the progress text on its own line below the heading.
		append("\n");
		append(text);
	}

	public final void setHeading(String heading) {
		this.heading.setText(heading);
	}

	public final void setText(String text) {
		this.text.setText(text);
	}
}
