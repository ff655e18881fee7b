/*
 * Holds a GIF animation as header fields plus a list of frames, and reads it from or writes it to
 * a GIF stream. read parses the header, the global color table and the blocks. It keeps each
 * frame's pixel data as compressed sub-blocks, together with the graphic control values that came
 * before it. write emits the header, a padded global table, an optional loop extension and each
 * frame through the frame's own writer. expandFrames renders the frames to full-canvas images and
 * optimizeFrames turns them back into cropped differences, with the expanded flag recording which
 * form the frames are in.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * This class is meant to store more than one {@link GifFrame} object.
 */
public final class GifSequence
{
    private String signature = SIGNATURES[0];
    private int width;
    private int height;
    /**
     * Bits per primary color, from 1 to 8; the header stores this value minus one.
     */
    private int colorResolution = 8;
    private boolean sorted;
    /**
     * An ARGB value. read gives it full alpha, and write looks up only its low 24 bits in the
     * global table.
     */
    private int backgroundColor;
    private int pixelAspect;
    /**
     * Colors are packed as 0xRRGGBB with no alpha. The field is null when the stream had no global
     * table, until write fills in a one-entry table.
     */
    private int[] globalColorTable;
    /**
     * -1 means no loop extension is written; read replaces it only when that extension is found.
     */
    private int loopCount = -1;
    /**
     * True while the frames are full-canvas renderings made by expandFrames; optimizeFrames clears
     * it again.
     */
    private boolean expanded = false;
    private Vector frames = new Vector();

    private static final String[] SIGNATURES = new String[] { "GIF89a", "GIF87a" };

    private GifSequence()
    {
    }

    public GifSequence(int width, int height)
    {
        this.width = width;
        this.height = height;
        this.backgroundColor = 0;
        this.loopCount = 0;
    }

    /**
     * Builds a one-frame sequence that holds the same frame object as the source, along with the
     * source's size and screen fields.
     */
    public GifSequence(GifSequence source, int frameIndex)
    {
        GifFrame newFrame = (GifFrame)source.frames.elementAt(frameIndex);

        this.width = source.width;
        this.height = source.height;
        this.colorResolution = source.colorResolution;
        this.backgroundColor = source.backgroundColor;
        this.pixelAspect = source.pixelAspect;

        // The global table and its sort flag are shared by reference only when the frame draws
        // from that table; otherwise the new sequence has no global table.
        if (newFrame.useGlobalPalette)
        {
            this.sorted = source.sorted;
            this.globalColorTable = source.globalColorTable;
        }

        this.frames.addElement(newFrame);
    }

    /**
     * Parses a whole GIF stream. Reading stops at the trailer byte or at end of stream, and the
     * stream is not closed here.
     */
    public static GifSequence read(InputStream inputStream) throws IOException, GifFormatException
    {
        GifSequence gifImage = new GifSequence();

        byte[] tempBytes = new byte[6];
        readFully(inputStream, tempBytes);
        gifImage.signature = new String(tempBytes);

        if (!ArrayUtil.contains(gifImage.signature, SIGNATURES))
            throw new GifFormatException("Stream contains unidentified data");

        gifImage.width = readShort(inputStream);
        gifImage.height = readShort(inputStream);

        // Bit 7 marks a global table, bits 4 to 6 hold color resolution minus one, bit 3 is the
        // sort flag, and bits 0 to 2 hold the size exponent minus one. For example, 0xF7 gives a
        // global table, resolution 8, unsorted, and 1 << 8 = 256 entries.
        int gctFlags = inputStream.read();
        boolean hasGlobalColorTable = (gctFlags & 0x80) != 0;
        gifImage.colorResolution = ((gctFlags & 0x70) >>> 4) + 1;
        gifImage.sorted = (gctFlags & 0x08) != 0;
        int gctSize = 1 << ((gctFlags & 0x07) + 1);

        int backgroundIndex = inputStream.read();
        gifImage.pixelAspect = inputStream.read();

        if (hasGlobalColorTable)
        {
            gifImage.globalColorTable = new int[gctSize];

            for (int index = 0; index < gctSize; index++)
            {
                int currentColor = 0;

                // Three bytes shift in as red, green and blue, so the bytes 0x12, 0x34 and 0x56
                // give 0x123456.
                for (int colorOffset = 0; colorOffset < 3; colorOffset++)
                    currentColor = (currentColor << 8) | inputStream.read();

                gifImage.globalColorTable[index] = currentColor;
            }

            if ((backgroundIndex >= 0) && (backgroundIndex < gctSize))
                gifImage.backgroundColor = 0xFF000000 | gifImage.globalColorTable[backgroundIndex];
        }

        // Carries the values of a graphic control extension to the next image descriptor, which
        // then fills in and stores this same frame.
        GifFrame frameToAdd = null;

        // The trailer and the end of the stream both finish reading
        blockSearchingLoop:
        while (true)
        {
            // A byte that matches no case falls through the switch, so stray bytes between blocks
            // are skipped one at a time.
            switch (inputStream.read())
            {
            case 0x21:
                switch (inputStream.read())
                {
                // Graphic control extension. After its size byte come the flags, the little-endian
                // delay, the transparent index and the block terminator.
                case 0xF9:
                {
                    frameToAdd = new GifFrame();

                    inputStream.skip(1);

                    int frameFlags = inputStream.read();

                    // The disposal method sits in bits 2 to 4, so flags 0x09 give disposal 2 with
                    // transparency set.
                    frameToAdd.disposalMethod = (frameFlags & 0x1C) >> 2;
                    frameToAdd.userInputFlag = (frameFlags & 0x02) != 0;
                    frameToAdd.hasTransparency = (frameFlags & 0x01) != 0;
                    frameToAdd.delayTime = readShort(inputStream);
                    frameToAdd.transparentIndex = inputStream.read();
                    inputStream.skip(1);

                    break;
                }
                case 0xFF:
                {
                    inputStream.skip(1);

                    tempBytes = new byte[8];
                    byte[] appAuthCodeBytes = new byte[3];
                    readFully(inputStream, tempBytes);
                    readFully(inputStream, appAuthCodeBytes);

                    String appIdentifier = new String(tempBytes);
                    String appAuthCode = new String(appAuthCodeBytes);
                    // the sub-block bytes are only read once the identifier matches
                    boolean foundNetscapeExtension = appIdentifier.equalsIgnoreCase("NETSCAPE")
                            && appAuthCode.equalsIgnoreCase("2.0")
                            && ((inputStream.read() == 3) & (inputStream.read() == 1));

                    // The single & in the test reads both sub-block bytes even when the first is
                    // not 3. On a match, the next two bytes are the loop count.
                    if (foundNetscapeExtension)
                        gifImage.loopCount = readShort(inputStream);

                    skipBlock(inputStream);
                    break;
                }
                // For any other extension label, the next byte is taken as the first block's
                // length and skipped, then skipBlock consumes the remaining sub-blocks.
                default:
                    inputStream.skip(inputStream.read());

                    skipBlock(inputStream);
                }

                break;
            case 0x2C:
            {
                if (frameToAdd == null)
                {
                    frameToAdd = new GifFrame();
                }

                frameToAdd.offsetX = readShort(inputStream);
                frameToAdd.offsetY = readShort(inputStream);
                frameToAdd.width = readShort(inputStream);
                frameToAdd.height = readShort(inputStream);

                int currentFlags = inputStream.read();
                // Bit 7 marks a local table, bit 6 interlacing and bit 5 sorting; bits 0 to 2 hold
                // the size exponent minus one.
                boolean hasLocalColorTable = (currentFlags & 0x80) != 0;
                frameToAdd.interlaced = (currentFlags & 0x40) != 0;
                frameToAdd.sorted = (currentFlags & 0x20) != 0;

                int lctSize = 1 << ((currentFlags & 0x07) + 1);

                if (hasLocalColorTable)
                {
                    frameToAdd.palette = new int[lctSize];

                    for (int index = 0; index < lctSize; index++)
                    {
                        int currentColor = 0;

                        for (int colorOffset = 0; colorOffset < 3; colorOffset++)
                            currentColor = (currentColor << 8) | inputStream.read();

                        frameToAdd.palette[index] = currentColor;
                    }
                }
                else
                {
                    // Without a local table, the frame holds the global table by reference, which
                    // is null when the stream had none.
                    frameToAdd.palette = gifImage.globalColorTable;
                    frameToAdd.useGlobalPalette = true;
                }

                ByteArrayOutputStream compressedFrame = new ByteArrayOutputStream();

                // The first byte is the LZW minimum code size, and it is kept ahead of the
                // sub-blocks.
                compressedFrame.write(inputStream.read());

                int nextBlockSize;

                while ((nextBlockSize = inputStream.read()) > 0)
                {
                    byte[] nextBlockBytes = new byte[nextBlockSize];
                    readFully(inputStream, nextBlockBytes);

                    compressedFrame.write(nextBlockSize);
                    compressedFrame.write(nextBlockBytes);
                }

                // The zero terminator is written back, so compressedPixels holds the complete
                // image data block.
                compressedFrame.write(0);
                frameToAdd.compressedPixels = compressedFrame.toByteArray();
                gifImage.frames.addElement(frameToAdd);
                frameToAdd = null;

                System.gc();
                break;
            }
            case 0x3B:
            case -1:
                break blockSearchingLoop;
            }
        }

        return gifImage;
    }

    private static void skipBlock(InputStream inputStream) throws IOException
    {
        int blockSize;

        while ((blockSize = inputStream.read()) > 0)
        {
            readFully(inputStream, new byte[blockSize]);
        }
    }

    /**
     * Reads until the array is full or the stream ends, as a stream may hand over fewer bytes a
     * read than asked for.
     */
    private static void readFully(InputStream inputStream, byte[] bytes) throws IOException
    {
        int offset = 0;
        int count;

        while ((offset < bytes.length) && ((count = inputStream.read(bytes, offset, bytes.length - offset)) > 0))
            offset += count;
    }

    /**
     * Little-endian, so the bytes 0x10 then 0x01 give 0x0110, which is 272.
     */
    private static int readShort(InputStream inputStream) throws IOException
    {
        int first = inputStream.read();
        int last = inputStream.read();

        return (last << 8) | (first & 0xFF);
    }

    /**
     * An empty frame list raises IllegalStateException before anything is written.
     */
    public final void write(OutputStream outputStream) throws IOException
    {
        if (frames.isEmpty())
            throw new IllegalStateException("GIFFile doesn't contain any images");

        // With no global table, a one-entry table holding the background color is created and kept
        // on this object.
        if (globalColorTable == null)
        {
            globalColorTable = new int[1];
            globalColorTable[0] = backgroundColor;
        }

        outputStream.write(signature.getBytes());
        writeShort(outputStream, width);
        writeShort(outputStream, height);

        // The table size is the next power of two, at least 2, so 5 colors give 8 entries.
        int tableSize = (globalColorTable) == null ? 0 : (nextPowerOfTwo(globalColorTable.length));
        boolean useGlobalColorTable = globalColorTable != null;

        // Builds the flag byte in the same layout read decodes: table flag, resolution minus one,
        // sort flag, then a size field from BitMath.ceilLog2. With a table, resolution 8 and no
        // sorting, the first steps give 0x1E before the last shift.
        int packedFields = (useGlobalColorTable ? 1 : 0);
        packedFields = (packedFields << 3) | ((colorResolution - 1) & 0x07);
        packedFields = (packedFields << 1) | (sorted ? 1 : 0);
        packedFields = (packedFields << 3) | ((BitMath.ceilLog2(tableSize) - 1) & 0x07);
        outputStream.write(packedFields);

        // The background color is matched on its RGB part only; when no entry matches, index 0 is
        // written.
        int backgroundIndex = ArrayUtil.indexOf((backgroundColor & 0xFFFFFF), globalColorTable);

        if (backgroundIndex == -1)
            backgroundIndex = 0;

        outputStream.write(backgroundIndex);
        outputStream.write(pixelAspect);

        if (globalColorTable != null)
        {
            for (int index = 0; index < globalColorTable.length; index++)
            {
                int currentColor = globalColorTable[index];

                for (int offset = 16; offset >= 0; offset -= 8)
                {
                    outputStream.write((currentColor >>> offset) & 0xFF);
                }
            }

            // Pads with zero entries up to the power-of-two size. For example, 5 colors in an
            // 8-entry table add 3 entries of three zero bytes each.
            for (int index = tableSize - globalColorTable.length; index > 0; index--)
            {
                for (int offset = 0; offset < 3; offset++)
                {
                    outputStream.write(0);
                }
            }
        }

        // Written whenever a loop count is set: label 0x21 0xFF, block size 11, identifier and
        // code, then a 3-byte sub-block with id 1, the little-endian count and a terminator.
        if (loopCount != -1)
        {
            outputStream.write(0x21);
            outputStream.write(0xFF);
            outputStream.write(11);
            outputStream.write(("NETSCAPE").getBytes());
            outputStream.write(("2.0").getBytes());
            outputStream.write(3);
            outputStream.write(1);
            writeShort(outputStream, loopCount);
            outputStream.write(0);
        }

        for (int index = 0; index < frames.size(); index++)
        {
            GifFrame currentFrame = (GifFrame)frames.elementAt(index);
            currentFrame.writeFrame(outputStream);
        }

        outputStream.write(0x3B);
    }

    /**
     * Replaces every frame after the first with the pixels that differ from the
     * previous frame, cropped to the changed area.
     */
    public final void optimizeFrames()
    {
        System.gc();

        // The comparison needs full-canvas frames, so compressed or cropped frames are rendered
        // first.
        if (!expanded)
            expandFrames();

        // Frame 0 is kept as expanded. Each later frame is compared with the full pixels of the
        // frame before it.
        GifFrame frame = this.getFrame(0);
        int[] argbPrevPixels = frame.toArgbPixelsInFrame(this.width, this.height);
        int[] argbDiffPixels = new int[argbPrevPixels.length];
        int[] argbCurrPixels;
        int newTop;
        int newLeft;
        int newWidth;
        int newHeight;
        int newDisposalMethod;

        for (int index = 1; index < frames.size(); index++)
        {
            System.out.println("Frame " + index);

            frame = this.getFrame(index);
            argbCurrPixels = frame.toArgbPixelsInFrame(this.width, this.height);
            newLeft = newTop = newWidth = newHeight = -1;
            newDisposalMethod = 1; // Set disposal method to keep

            out:
                for (int y = 0, i = 0; y < this.height; y++)
                {
                    for (int x = 0; x < this.width; x++, i++)
                    {
                        int pixel = argbCurrPixels[i];

                        // At the first pixel with zero alpha, the whole current frame is used
                        // instead of a difference, with disposal 2, and scanning stops.
                        if ((pixel & 0xFF000000) == 0)
                        {
                            newDisposalMethod = 2; // Set disposal method to restore to background
                            argbDiffPixels = argbCurrPixels;
                            break out;
                        }
                        else if (pixel == argbPrevPixels[i])
                        {
                            argbDiffPixels[i] = 0;
                        }
                        else // (pixel != prevPixel)
                        {
                            argbDiffPixels[i] = pixel;
                            // newTop and newHeight track the first and last changed rows, and
                            // newLeft and newWidth the lowest and highest changed columns, until
                            // the code below turns them into a size.
                            if (newTop < 0) newTop = y;
                            newHeight = y;
                            if (newLeft < 0)
                                newLeft = x;
                            else
                                newLeft = Math.min(newLeft, x);
                            newWidth = Math.max(newWidth, x);
                        }
                    }
                }

            // If only (3,2) and (5,4) changed, the box gets left 3, top 2, width 5-3+1 = 3 and
            // height 4-2+1 = 3. If nothing changed, the box covers the whole frame.
            if (newDisposalMethod == 1) // Find box around changed area
            {
                if (newLeft < 0) newLeft = 0;
                if (newTop < 0) newTop = 0;
                if (newWidth < 0) newWidth = this.width - 1;
                if (newHeight < 0) newHeight = this.height - 1;
                newWidth = newWidth - newLeft + 1;
                newHeight = newHeight - newTop + 1;
            }
            else
            {
                newLeft = newTop = 0;
                newWidth = this.width;
                newHeight = this.height;
            }

            int[] framePixels = argbDiffPixels;

            if (newDisposalMethod == 1)
            {
                int cropped[] = new int[newWidth * newHeight];
                // Copies one row of the box at a time, stepping the source by the canvas width and
                // the target by the box width.
                for (int srcOff = (newTop * this.width) + newLeft, destOff = 0;
                destOff < cropped.length; destOff += newWidth, srcOff += this.width)
                    System.arraycopy(argbDiffPixels, srcOff, cropped, destOff, newWidth);
                framePixels = cropped;
            } // Size each sub-image.

            GifFrame optimizedFrame = new GifFrame(framePixels, newWidth, newHeight, true);
            optimizedFrame.offsetX = newLeft;
            optimizedFrame.offsetY = newTop;
            optimizedFrame.disposalMethod = newDisposalMethod;
            optimizedFrame.delayTime = frame.delayTime;
            this.frames.setElementAt(optimizedFrame, index);

            argbPrevPixels = argbCurrPixels;
        }

        expanded = false;
    }

    /**
     * Renders every frame onto a full-size canvas, applying the disposal methods.
     */
    public final void expandFrames()
    {
        int[] canvas;
        int[] backUp;
        int[] restore;

        System.gc();

        // canvas holds the composed picture and backUp the state that disposal 3 returns to.
        // restore stays all zero after allocation, so disposal 2 starts from a blank canvas.
        canvas = new int[this.width * this.height];
        backUp = new int[canvas.length];
        restore = new int[canvas.length];
        GifFrame gifFrame;
        int[] pixels;
        int transparentColor;
        int canvasOffset;
        byte[] indices;

        for (int index = 0; index < frames.size(); index++)
        {
            System.out.println("Processing frame " + index);
            gifFrame = getFrame(index);
            pixels = gifFrame.toArgbPixels();
            indices = null;
            int gifFrameWidth = gifFrame.width;
            int offset = this.width - gifFrameWidth;
            transparentColor = gifFrame.hasTransparency ? gifFrame.transparentIndex : -1;
            int pos = 0;
            // Start index of the frame's top-left corner; a frame at (2,1) on a 10-wide canvas
            // starts at 12.
            canvasOffset = gifFrame.offsetY * this.width + gifFrame.offsetX;

            // The current frame's own disposal method picks the canvas it is drawn onto. 1 saves a
            // copy and draws over the canvas, 2 starts blank, 3 returns to the saved copy, and 0
            // starts a new blank canvas.
            switch(gifFrame.disposalMethod)
            {
            case 1:
                backUp = ImageUtil.copyArray(canvas);
                break;
            case 2:
                backUp = canvas;
                canvas = ImageUtil.copyArray(restore);
                break;
            case 3:
                canvas = ImageUtil.copyArray(backUp);
                break;
            case 0:
                backUp = canvas;
                canvas = new int[this.width * this.height];
                break;
            }

            while (pos < pixels.length)
            {
                for (int i = 0; i < gifFrameWidth; i++)
                {
                    // Only pixels with nonzero alpha are drawn. Columns past the right edge and
                    // positions past the canvas end are skipped.
                    if (((pixels[pos] & 0xFF000000) != 0) && (gifFrame.offsetX + i < this.width) && (canvasOffset < canvas.length))
                        canvas[canvasOffset] = pixels[pos];
                    pos++;
                    canvasOffset++;
                }
                // Jumps to the frame's start on the next row. A 4-wide frame at (2,1) on a 10-wide
                // canvas ends its first row at 16 and resumes at 22.
                canvasOffset += offset;
            }

            // Frames that used the global table are stored as indices into it when every canvas
            // color is found there; otherwise they are kept as ARGB pixels.
            if (gifFrame.useGlobalPalette)
                indices = indexPixels(canvas, transparentColor);

            if (indices != null)
                gifFrame = new GifFrame(this.globalColorTable, transparentColor, indices, this.width, this.height);
            else
                gifFrame = new GifFrame(canvas, this.width, this.height, true);

            gifFrame.delayTime = this.getFrame(index).delayTime;
            this.frames.setElementAt(gifFrame, index);
        }

        expanded = true;

        System.gc();
    }

    /**
     * Returns null when an opaque color is missing from the global table, or when a transparent
     * pixel appears with no transparent index. Indices above 127 are stored as negative bytes with
     * the same low eight bits.
     */
    private byte[] indexPixels(int[] pixels, int transparentColor)
    {
        byte[] indices = new byte[pixels.length];
        int index;

        for (int i = 0; i < pixels.length; i++)
        {
            if ((pixels[i] & 0xFF000000) != 0)
                if ((index = ArrayUtil.indexOf(pixels[i] & 0xFFFFFF, globalColorTable)) != -1)
                    indices[i] = (byte)index;
                else
                    return null;
            else if (transparentColor < 0)
                return null;
            else
                indices[i] = (byte)transparentColor;
        }

        return indices;
    }

    static void writeShort(OutputStream outputStream, int value) throws IOException
    {
        int first = (value & 0xFF);
        int last = ((value >>> 8) & 0xFF);

        outputStream.write(first);
        outputStream.write(last);
    }

    /**
     * Returns the smallest power of two not below value, starting at 2: 1 and 2 give 2, and 5
     * gives 8.
     */
    static int nextPowerOfTwo(int value)
    {
        int powerOfTwo = 0;
        int nextValue = 0;

        while ((nextValue = (1 << ++powerOfTwo)) < value);

        return nextValue;
    }

    public final void insertFrame(GifFrame frame, int frameIndex)
    {
        frames.insertElementAt(frame, frameIndex);
    }

    public final void removeFrame(int frameIndex)
    {
        frames.removeElementAt(frameIndex);
    }

    public final GifFrame getFrame(int frameIndex)
    {
        return (GifFrame)frames.elementAt(frameIndex);
    }

    public final int frameCount()
    {
        return frames.size();
    }

    public final int getWidth()
    {
        return width;
    }

    public final int getHeight()
    {
        return height;
    }

    public final int getLoopCount()
    {
        return loopCount;
    }

    public final void setLoopCount(int loopCount)
    {
        this.loopCount = loopCount;
    }
}
