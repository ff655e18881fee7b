/*
 * Holds the interface colours as mutable statics with built-in defaults, and load replaces them
 * from XML text. It reads the whole stream into a string, visits each "<color" element in turn,
 * takes its name and value attributes and parses the value as hexadecimal RGB. A known name
 * overwrites its field; other names are skipped, and colours the text does not mention keep their
 * defaults.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * The interface colours, read from /res/egUiconfig.xml: one
 * <code>&lt;color name="..." value="RRGGBB"/&gt;</code> element per colour.
 */
public final class Theme {
	public static int backgroundColor = 0xFFFFFF;
	public static int foregroundColor = 0x000000;
	public static int titleColor = 0x000080;
	public static int separatorColor = 0x808080;
	public static int highlightColor = 0xC0D8FF;
	public static int thumbColor = 0x4070C0;
	public static int trackColor = 0xD0D0D0;
	public static int markColor = 0xFF8000;
	public static int borderColor = 0x808080;
	public static int cursorColor = 0x0000FF;

	private Theme() {}

	public static void load(InputStream in) throws IOException {
		StringBuffer text = new StringBuffer();
		for (int c = in.read(); c != -1; c = in.read()) {
			text.append((char) c);
		}
		in.close();
		String xml = text.toString();
		for (int at = xml.indexOf("<color"); at != -1; at = xml.indexOf("<color", at + 1)) {
			String name = attribute(xml, at, "name");
			// Base 16 with no alpha, so "FF8000" gives 0xFF8000; a value that is not hex throws
			// NumberFormatException out of load.
			int value = Integer.parseInt(attribute(xml, at, "value"), 16);
			if (name.equals("background")) backgroundColor = value;
			else if (name.equals("foreground")) foregroundColor = value;
			else if (name.equals("title")) titleColor = value;
			else if (name.equals("separator")) separatorColor = value;
			else if (name.equals("highlight")) highlightColor = value;
			else if (name.equals("thumb")) thumbColor = value;
			else if (name.equals("track")) trackColor = value;
			else if (name.equals("mark")) markColor = value;
			else if (name.equals("border")) borderColor = value;
			else if (name.equals("cursor")) cursorColor = value;
		}
	}

	private static String attribute(String xml, int element, String name) {
		// The search starts at the element, and the value begins just past the name, '=' and the
		// quote: for "value" that is 7 characters after the match.
		int start = xml.indexOf(name + "=\"", element) + name.length() + 2;
		return xml.substring(start, xml.indexOf('"', start));
	}
}
