package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

/**
 * Represents a GIF frame
 */
public final class GifFrame {
	
	// Frame metadata
	/** Left position, in pixels, of the frame. This might be bigger than the logical screen. */
	public int offsetX;
	
	/** Top position, in pixels, of the frame. This might be bigger than the logical screen. */
	public int offsetY;
	
	/** Frame width, in pixels */
	public int width;
	
	/** Frame height, in pixels */
	public int height;
	
	/** Palette of RGB color values */
	public int[] palette;
	
	/** Flag indicating the presence of a palette and whether it is global or local */
	public boolean useGlobalPalette = false;
	
	/** Indicates whether or not the frame is interlaced */
	public boolean interlaced;
	
	/** Indicates that colors in the palette are in descending order of global importance */
	public boolean sorted;
	
	// GIF Graphic Control Extension fields
	
	/** Length of time to display this frame, in hundredths of a second */
	public int delayTime = 0;
	
	/** Indicates what to do with the graphic (image) in this frame after it has been displayed */
	public int disposalMethod = 0;
	
	/** Indicates whether or not a user input is expected before continuing */
	public boolean userInputFlag;
	
	/** Indicates whether the value of this frame's transparent index is defined */
	public boolean hasTransparency;
	
	/** Position of the transparency color in the palette */
	public int transparentIndex = 0;
	
	/** Array of indices (0-255) into the palette. The length equals frame width * frame height. */
	public byte[] pixelIndices;
	
	/** Compressed indices from the GIF file with LZW encoding. Null if not used */
	public byte[] compressedPixels;
	
	/** Cache for frame indices if only <code>compressedPixels</code> exists */
	public WeakReference cachedPixels;
	
	
	public GifFrame() {}
	
	
	/**
	 * Copies the specified ARGB 32-bit integer pixels into the current frame;
	 * Pixels are taken from a left-to-right scanline linear pixel array of width * height pixels
	 */
	public GifFrame(int[] pixels, int width, int height, boolean isFirstFrame) {
		if (pixels.length != width * height) {
			throw new IllegalArgumentException("Invalid width and/or height");
		}
		this.width = width;
		this.height = height;
		
		sorted = false;
		hasTransparency = false;
		boolean[] hasAlphas = new boolean[pixels.length];
		for (int i = 0; i < pixels.length; i++) {
			// Alpha below 128 counts as fully transparent. The caller's array is zeroed in place,
			// so all such pixels share one color when the palette is built.
			boolean alpha = (pixels[i] >>> 24) < 128;
			hasTransparency |= alpha;
			hasAlphas[i] = alpha;
			if (alpha)
				pixels[i] = 0;
		}
		
		int[][] pixels2D = ImageUtil.toRows(pixels, width, height);
		// Requests at most 255 palette entries.
		palette = PaletteBuilder.build(pixels2D, 255, hasTransparency);
		pixelIndices = ImageUtil.flatten(ImageUtil.toIndices(pixels2D));
		
		// Replace transparent pixels with transparent index
		if (hasTransparency) {
			// transparentIndex is never set in this constructor, so it is still 0 and transparent
			// pixels always map to palette index 0.
			byte tcByte = (byte)transparentIndex;
			for (int i = 0; i < pixelIndices.length; i++) {
				if (hasAlphas[i])
					pixelIndices[i] = tcByte;
			}
		}
	}
	
	
	/**
	 * Constructs a new GIF frame with no additional metadata; only pixels dimensions and palette list
	 */
	public GifFrame(int[] palette, int transparentColor, byte[] pixelIndices, int width, int height) {
		this.width = width;
		this.height = height;
		this.pixelIndices = pixelIndices;
		
		this.palette = palette;
		sorted = false;
		// A negative transparentColor means no transparency; hasTransparency and transparentIndex
		// keep their defaults.
		if (transparentColor >= 0) {
			hasTransparency = true;
			this.transparentIndex = transparentColor;
		}
	}
	
	
	/**
	 * Creates a frame from ARGB pixels, sized and positioned by the given layout
	 */
	public GifFrame(int[] pixels, FrameLayout pos) {
		this(pixels, pos.width, pos.height, true);
		offsetX = pos.offsetX;
		offsetY = pos.offsetY;
		
		// With these defaults, writeFrame emits a Graphic Control Extension only when the pixels
		// had transparency.
		interlaced = false;
		sorted = false;
		delayTime = 0;
		disposalMethod = 0;
		userInputFlag = false;
	}
	
	
	/**
	 * Converts the frame pixel indices into RGB color integers comparable to
	 * <code>Image.getRGB()</code> of MIDP. Transparent pixels become 0, all others
	 * get an alpha of 255.
	 */
	public int[] toArgbPixels() {
		byte[] indices = decodePixels();
		int[] pixels = new int[indices.length];
		
		for (int i = 0; i < indices.length; i++) {
			int p = indices[i] & 0xFF;
			// Every index must lie within the palette. Alpha is forced to 0xFF for opaque pixels.
			int color = (hasTransparency && p == transparentIndex) ? 0 : 0xFF000000 | palette[p];
			pixels[i] = color;
		}
		return pixels;
	}
	
	
	/**
	 * Converts the frame's pixel indices into RGB color integers as in <code>toArgbPixels()</code>,
	 * with the output image size equal to <code>(width, height)</code>.
	 * Pixels outside the frame are left transparent, and frame pixels past the canvas edges are left out.
	 * @param width the canvas width including the padded regions
	 * @param height the canvas height including the padded regions
	 */
	public int[] toArgbPixelsInFrame(int width, int height) {
		byte[] indices = decodePixels();
		int[] pixels = new int[width * height];
		
		// Start of the frame on the canvas; canvas width 10 with offset (2, 1) gives 12.
		int loc = width * offsetY + offsetX;
		int i = 0;
		// this.width + rowSkip always equals the canvas width, so each frame row advances loc by
		// exactly one canvas row even when columns are clipped.
		int rowSkip = width - this.width;  // Pixels to skip at the end of each row
		
		for (int y = 0; y < this.height; y++) {
			for (int x = 0; x < this.width; x++) {
				int p = indices[i++] & 0xFF;
				int color = (hasTransparency && p == transparentIndex) ? 0 : 0xFF000000 | palette[p];
				if (offsetX + x < width && offsetY + y < height)
					pixels[loc] = color;
				loc++;
			}
			loc += rowSkip;  // Skips the "hidden" scanned region
		}
		return pixels;
	}
	
	
	/**
	 * Convert this single GIF frame into bytes and write to the specified output stream.
	 * Does not include the logical descriptor or the trailer part.
	 */
	final void writeFrame(OutputStream out) throws IOException {
		// The Graphic Control Extension is written only when one of its fields differs from its
		// default.
		boolean usesGce = hasTransparency || delayTime != 0 || disposalMethod != 0 || userInputFlag;
		
		// Graphics Control Extension
		if (usesGce) {
			out.write(0x21);  // Extension introducer
			out.write(0xF9);  // Graphics control label
			out.write(4);  // Number of following header bytes
			
			// Bits 4-2 hold the disposal method, bit 1 user input, bit 0 transparency.
			// disposalMethod must stay within 0-7 or it spills into the reserved bits.
			int flags = ( // Packed field
					0 << 3 |  // Reserved
					disposalMethod << 2 |
					(userInputFlag ? 1 : 0) << 1 |
					(hasTransparency ? 1 : 0));
			out.write(flags);
			
			GifSequence.writeShort(out, delayTime);
			// Written even without transparency; the flag bit tells readers whether it applies.
			out.write(transparentIndex);
			out.write(0);  // Block terminator
		}
		
		// Image Descriptor
		out.write(0x2C);  // Image separator
		GifSequence.writeShort(out, offsetX);
		GifSequence.writeShort(out, offsetY);
		GifSequence.writeShort(out, width);
		GifSequence.writeShort(out, height);
		
		// The GIF size field n declares 2^(n+1) entries, so the table is padded up to a power of
		// two below; 256 entries gives field value 7.
		int tableSize = GifSequence.nextPowerOfTwo(palette.length);  // Number of colors (power of 2)
		
		// Bit 7 set means a local color table follows.
		int packFlags =
				(useGlobalPalette ? 0 : 1)<< 7 |
				(interlaced ? 1 : 0)      << 6 |
				(sorted ? 1 : 0)          << 5 |
				0                         << 3 |  // Reserved
				(BitMath.ceilLog2(tableSize) - 1) & 7;
		out.write(packFlags);
		
		// Palette
		if (!useGlobalPalette) {
			for (int i = 0; i < palette.length; i++) {
				int rgb = palette[i];
				// Writes R, G, B from high to low byte; the alpha byte is dropped.
				for (int j = 16; j >= 0; j -= 8)
					out.write((rgb >>> j) & 0xFF);
			}
			// Pads the table to tableSize with black entries.
			for (int i = tableSize - palette.length; i > 0; i--) {
				for (int j = 0; j < 3; j++)
					out.write(0);
			}
		}
		
		// Image Data
		if (compressedPixels == null) {
			try {
				// Saves to compressed buffer
				int codeSize;
				// Smallest size with 2^codeSize >= palette length; GIF requires at least 2. Five
				// colors give 3; two colors give 1, raised to 2.
				for (codeSize = 1; 1 << codeSize < palette.length; codeSize++) {}
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				LzwCodec.compress(buffer, new ByteArrayInputStream(pixelIndices), Math.max(2, codeSize));
				compressedPixels = buffer.toByteArray();
				buffer.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		out.write(compressedPixels);
	}
	
	
	/**
	 * Access to array of decoded/uncompressed pixel indices
	 */
	private byte[] decodePixels() {
		byte[] imgData = null;
		
		if (pixelIndices != null) {
			imgData = pixelIndices;
		}
		
		// Decompresses only when there are no plain indices and the weak cache is empty or
		// cleared.
		if (pixelIndices == null && (cachedPixels == null || cachedPixels.get() == null)) {
			// Read compressed data
			try {
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				LzwCodec.decompress(new ByteArrayInputStream(compressedPixels), buffer);
				imgData = pixelIndices = buffer.toByteArray();
				
				// Perform deinterlacing transformation
				if (interlaced) {
					byte[] newImgData = new byte[imgData.length];
					int dataPos = 0;
					// GIF interlace passes: rows 0, 8, 16…, then 4, 12…, then 2, 6…, then 1, 3….
					// Each pass reads the stored rows in sequence.
					dataPos = copyRows(dataPos, newImgData, 0, 8);
					dataPos = copyRows(dataPos, newImgData, 4, 8);
					dataPos = copyRows(dataPos, newImgData, 2, 4);
					dataPos = copyRows(dataPos, newImgData, 1, 2);
					// All rows together must consume exactly the decoded data; a mismatch is only
					// logged.
					if (dataPos != imgData.length)
						System.err.println("Assertion failed: dataPos != imgData.length");
					
					imgData = newImgData;
					pixelIndices = newImgData;
					
					// Clear old data
					compressedPixels = null;
					interlaced = false;
				}
				
				// Save a cached reference
				cachedPixels = null;  // Just to be safe
				cachedPixels = new WeakReference(imgData);
				
			} catch (IOException e) {
				e.printStackTrace();
				// Decode failures surface as GifFormatException.
				throw new GifFormatException(e.toString());
			}
			
		}
		
		if (imgData == null)
			imgData = (byte[])cachedPixels.get();
		return imgData;
	}
	
	
	/**
	 * Copies consecutive source rows from dataPos into rows startY, startY+stepY, … and returns
	 * the next read position. Width 10, height 20, start 4, step 8 fills rows 4 and 12 and
	 * advances dataPos by 20.
	 */
	private int copyRows(int dataPos, byte[] newImgData, int startY, int stepY) {
		int i = width * startY;
		int istep = width * stepY;
		while (i < newImgData.length) {
			System.arraycopy(pixelIndices, dataPos, newImgData, i, width);
			dataPos += width;
			i += istep;
		}
		return dataPos;
	}
	
}
