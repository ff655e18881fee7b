/*
 * Makes a mutable image filled with one solid colour.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ImageFactory {
	private ImageFactory() {}

	/**
	 * The bar drawn behind the highlighted row.
	 */
	static Image createCursorImage(int color, int width, int height) {
		// Image.createImage rejects zero or negative sizes, so each side is raised to at least 1.
		Image image = Image.createImage(Math.max(1, width), Math.max(1, height));
		Graphics g = image.getGraphics();
		g.setColor(color);
		g.fillRect(0, 0, width, height);
		return image;
	}
}
