/*
 * A full-screen menu canvas. The constructor loads one icon per label plus the highlight image
 * from the resource paths and throws IOException when one is missing. paint lays out rows of equal
 * height from the top, and keyPressed moves selectedIndex or reports a choice to the stored
 * listener.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * The main menu: one row per item with its icon, the highlight image behind the chosen one.
 * Choosing an item calls the command listener with List.SELECT_COMMAND; added commands stay
 * on the soft keys.
 */
public final class MenuList extends Canvas {
	public int selectedIndex = 0;

	private final String[] labels;
	private final Image[] icons;
	private final Image highlight;
	private final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	private CommandListener listener;

	public MenuList(Display display, String[] labels, String[] iconPaths, String highlightPath) throws IOException {
		this.labels = labels;
		icons = new Image[iconPaths.length];
		for (int i = 0; i < icons.length; i++) {
			icons[i] = Image.createImage(iconPaths[i]);
		}
		highlight = Image.createImage(highlightPath);
	}

	public void setCommandListener(CommandListener listener) {
		// The listener is also kept in a field, because Canvas offers no way to read back the
		// listener that keyPressed needs.
		super.setCommandListener(listener);
		this.listener = listener;
	}

	private int rowHeight() {
		// Rows are tall enough for both the highlight image and the text, plus 2 pixels.
		return Math.max(highlight.getHeight(), font.getHeight()) + 2;
	}

	protected final void paint(Graphics g) {
		g.setColor(Theme.backgroundColor);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setFont(font);
		int rowHeight = rowHeight();
		for (int i = 0; i < labels.length; i++) {
			int y = i * rowHeight;
			if (i == selectedIndex) {
				g.setColor(Theme.highlightColor);
				g.fillRect(0, y, getWidth(), rowHeight);
				g.drawImage(highlight, 1, y + rowHeight / 2, Graphics.LEFT | Graphics.VCENTER);
			}
			// Each icon is centred on the middle of the highlight image's area, so icons line up
			// whether or not the row is selected. The label starts 6 pixels past that area.
			g.drawImage(icons[i], 1 + highlight.getWidth() / 2, y + rowHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
			g.setColor(Theme.foregroundColor);
			g.drawString(labels[i], highlight.getWidth() + 6, y + (rowHeight - font.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
		}
	}

	protected final void keyPressed(int keyCode) {
		switch (keyCode) {
			case -1:
			case Canvas.KEY_NUM2:
				// Moving up from the first row wraps to the last: with 3 labels, index 0 becomes
				// (0 + 3 - 1) % 3 = 2.
				selectedIndex = (selectedIndex + labels.length - 1) % labels.length;
				break;
			case -2:
			case Canvas.KEY_NUM8:
				selectedIndex = (selectedIndex + 1) % labels.length;
				break;
			case -5:
			case Canvas.KEY_NUM5:
				if (listener != null) {
					// A choice is reported as List.SELECT_COMMAND with this canvas as the source;
					// the listener reads selectedIndex to learn which row was chosen, and no
					// repaint follows.
					listener.commandAction(List.SELECT_COMMAND, this);
				}
				return;
			default:
				return;
		}
		repaint();
	}
}
