/*
 * An abstract full-screen canvas: the constructor switches to full-screen mode and caches the
 * screen size, and paint clears the whole screen in the theme background and draws the title in
 * the bold font. Subclasses can call this paint first and then draw below topMargin.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A full-screen canvas with a title row at the top.
 */
public abstract class BaseCanvas extends Canvas {
	protected final Display display;
	/** The title font */
	protected final Font canvas = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	protected final int screenWidth;
	protected final int screenHeight;
	/** Height of the title row */
	protected final int topMargin;
	private final String title;

	public BaseCanvas(String title, Display display) {
		this.title = title;
		this.display = display;
		// This comes before the size is read, so screenWidth and screenHeight cover the whole
		// screen and not only the area of a normal-mode canvas.
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
		// The title row is the bold font's height plus a 2-pixel gap.
		topMargin = canvas.getHeight() + 2;
	}

	protected void paint(Graphics g) {
		g.setColor(Theme.backgroundColor);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(Theme.titleColor);
		g.setFont(canvas);
		g.drawString(title, 0, 0, Graphics.LEFT | Graphics.TOP);
	}
}
