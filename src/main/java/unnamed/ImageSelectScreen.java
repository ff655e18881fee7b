/*
 * Lets the user pick image files in a file browser and turns each one into one or more frames on
 * the editor canvas. Choosing files switches to the next screen and starts a FileAddThread,
 * passing it this object and the chosen paths. Any other command, or dismissing the browser,
 * returns to the canvas. loadImage scales every image to fit the animation's size and centres it.
 * JPEG files are decoded through temporary files, GIF files are split into their frames, and other
 * types are decoded by the device.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

final class ImageSelectScreen implements BrowserCallback {

	private FrameEditor canvas;
	private FileBrowser imageList;
	private Alert alert = new Alert("Mistake", null, null, AlertType.ERROR);
	private Display display;
	private NextScreen nextScreen;

	/**
	 * FILE_TYPES, FILE_SUFFIXES and iconPaths line up by index. loadImage compares the filter's
	 * matched type with entries 0 and 1 to choose JPEG or GIF handling.
	 */
	static final String[] FILE_TYPES = { "JPEG", "GIF", "PNG", "BMP", "WBMP" };
	static final String[][] FILE_SUFFIXES = { { "jpg", "jpeg" }, { "gif" }, { "png" }, { "bmp" }, { "wbmp" } };

	private static final String[] iconPaths = {
		"/res/jpegicon.png",
		"/res/gificon.png",
		"/res/pngicon.png",
		"/res/bmpicon.png",
		"/res/wbmpicon.png"
	};

	public ImageSelectScreen(FrameEditor canvas, Display display, NextScreen nextScreen) {
		this.canvas = canvas;
		this.display = display;
		this.nextScreen = nextScreen;
		
		// Load browser icons
		Image[] images = new Image[iconPaths.length];
		// An icon that fails to load stays null, and its file type is still registered, just with
		// a null icon.
		for (int i = 0; i < images.length; i++) {
			try {
				images[i] = Image.createImage(iconPaths[i]);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Setup image file browser
		imageList = new FileBrowser("Selecting images", FileSystem.getRoots(), this, false, true);
		FileEntry[] filetypeMapping = {
				new FileEntry(FILE_TYPES[0], FILE_SUFFIXES[0], images[0]),
				new FileEntry(FILE_TYPES[1], FILE_SUFFIXES[1], images[1]),
				new FileEntry(FILE_TYPES[2], FILE_SUFFIXES[2], images[2]),
				new FileEntry(FILE_TYPES[3], FILE_SUFFIXES[3], images[3]),
				new FileEntry(FILE_TYPES[4], FILE_SUFFIXES[4], images[4])
			};
		imageList.setFilter(filetypeMapping);
		// With Alert.FOREVER, the error alert stays on screen until the user dismisses it.
		alert.setTimeout(Alert.FOREVER);
	}

	public final void showImageList() {
		display.setCurrent(imageList);
	}

	public final void onCommand(Displayable caller, Command c, String[] paths) {
		// On selection, the next screen is shown and the paths are loaded on a separate thread, so
		// decoding does not block the UI thread.
		if (c == List.SELECT_COMMAND) {
			display.setCurrent(nextScreen);
			new FileAddThread(this, paths).start();
			return;
		}
		display.setCurrent(canvas);
	}

	public final void onDismissed() {
		display.setCurrent(canvas);
	}

	/**
	 * The result keeps the aspect ratio and centres the image on the shorter axis. For example,
	 * 200x100 into 120x160 has ratio 2.0, which is greater than 0.75, giving a size of 120x60 with
	 * offsetY (160-60)/2 = 50. An image of 100x200 has ratio 0.5, giving a size of 80x160 with
	 * offsetX 20.
	 */
	private static FrameLayout fitSize(int imgWidth, int imgHeight, int maxWidth, int maxHeight) {
		FrameLayout pos;
		double srcRatio = (double)imgWidth / imgHeight;
		double targetRatio = (double)maxWidth / maxHeight;
		if (srcRatio > targetRatio) {  // Constrained by width
			pos = new FrameLayout(maxWidth, (int)(maxWidth / srcRatio));
			pos.offsetY = (maxHeight - pos.height) / 2;
		} else {  // Constrained by height
			pos = new FrameLayout((int)(maxHeight * srcRatio), maxHeight);
			pos.offsetX = (maxWidth - pos.width) / 2;
		}
		return pos;
	}

	NextScreen getNextScreen() {
		return nextScreen;
	}

	/**
	 * Adds the image at the given path to the canvas as scaled frames
	 */
	void loadImage(String path) throws IOException {
		InputStream in = FileIO.open(path);
		// ext is the type name of the filter entry that matches the path, such as "JPEG", not the
		// file suffix.
		String ext = imageList.getFilter().find(path).type;
		int bound_x = canvas.animation.getWidth();
		int bound_y = canvas.animation.getHeight();

		if (ext.equals(FILE_TYPES[0])) {  // JPEG image
			// Decode the image through temporary files
			
			String tmpDir = PreferencesForm.getFileUrl();
			FileIO.ensureDirectory(tmpDir);
			DecodedImage decoded = ImageDecoder.decode(in, path, tmpDir);
			FrameLayout pos = fitSize(decoded.width, decoded.height, bound_x, bound_y);
			
			OutputOptions outputOptions = ImageDecoder.defaultOptions();
			outputOptions = ImageResampler.resample(1, pos.width, pos.height, outputOptions, tmpDir, false);
			int[] img = PixelConverter.convert(outputOptions);
			
			canvas.insertFrame(new GifFrame(img, pos));
			
			// Cleanup temporary files
			for (String dir : outputOptions.paths) {
				FileConnection con = null;
				try {
					con = (FileConnection)Connector.open(dir);
					if (con.exists()) {
						if (con.isDirectory())
							FileIO.deleteDirectory(dir);
						con.delete();
					}
				} finally {
					if (con != null)
						con.close();
				}
			}
			
		} else if (ext.equals(FILE_TYPES[1])) {  // GIF image
			// Each frame of the GIF is added separately
			
			GifSequence gif = GifSequence.read(in);
			gif.expandFrames();
			// Each GIF frame is converted to ARGB at its own size, scaled on its own and inserted
			// as a separate canvas frame. The source frame offsets are not kept.
			for (int i = 0; i < gif.frameCount(); i++) {
				GifFrame gf = gif.getFrame(i);
				int width = gf.width;
				int height = gf.height;
				int[] img = gf.toArgbPixels();
				FrameLayout pos = fitSize(width, height, bound_x, bound_y);
				img = ImageResampler.resample(img, width, height, 1, pos.width, pos.height, true);
				canvas.insertFrame(new GifFrame(img, pos));
			}
			
		} else {  // Other image types handled by the device
			
			// Decode image and extract info
			Image decoded = Image.createImage(in);
			int width = decoded.getWidth();
			int height = decoded.getHeight();
			int[] img = new int[width * height];
			// getRGB fills img with ARGB pixels row by row, using width as the scan length.
			decoded.getRGB(img, 0, width, 0, 0, width, height);
			FrameLayout pos = fitSize(width, height, bound_x, bound_y);
			img = ImageResampler.resample(img, width, height, 1, pos.width, pos.height, true);
			canvas.insertFrame(new GifFrame(img, pos));
		}
		in.close();
	}

	Alert getAlert() {
		return alert;
	}

	FrameEditor getCanvas() {
		return canvas;
	}

	Display getDisplay() {
		return display;
	}

}
