/*
 * Round-trip tests for the GIF codec. Frames built here are written by GifSequence and decoded by
 * the javax.imageio GIF reader. GIFs written by the javax.imageio writer are read back by
 * GifSequence and compared pixel by pixel with ImageIO's own decoding of the same bytes. Shared
 * helpers build the sample frames, wrap them in a W by H sequence with growing delays, and expand
 * sequences that were read before they are compared. Other tests feed the reader an extra
 * extension, short reads, a shrunken logical screen, optimized frames and damaged data; the
 * damaged data must end in GifFormatException.
 */
package unnamed;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Random;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import org.junit.Test;

public class GifCodecTest
{
    /**
     * Size of every frame the helpers build, 2400 pixels each; it is also the logical screen size
     * unless a test changes it.
     */
    static final int W = 60, H = 40;

    /** Frames: a noisy one (table resets, every code width), a gradient past 255 colours, a transparent one. */
    static int[][] sampleFrames()
    {
        // The fixed seed makes the noisy frame the same on every run.
        Random random = new Random(7);
        int[][] frames = new int[3][W * H];
        for (int i = 0; i < W * H; i++)
        {
            // Fully opaque, with at most 200 distinct colours, so the frame fits one palette and
            // is expected back exactly.
            frames[0][i] = 0xFF000000 | (random.nextInt(200) * 0x010307);
            // Red is x*4 (at most 236), green is y*6 (at most 234) and blue is (i%7)*30 (at most
            // 180), which together give more than 255 colours.
            frames[1][i] = 0xFF000000 | ((i % W) * 4 << 16) | ((i / W) * 6 << 8) | (i % 7) * 30;
            // The left 20 columns are 0, which is fully transparent; the rest is opaque black in
            // the top 20 rows and opaque green below.
            frames[2][i] = (i % W) < 20 ? 0 : 0xFF000000 | ((i / W) < 20 ? 0x000000 : 0x00FF00);
        }
        return frames;
    }

    static GifSequence readGif(byte[] bytes) throws Exception
    {
        GifSequence sequence = GifSequence.read(new ByteArrayInputStream(bytes));
        sequence.expandFrames();
        return sequence;
    }

    static void assertSamePixels(int[] expected, int[] actual, int tolerance)
    {
        assertEquals(expected.length, actual.length);
        for (int i = 0; i < expected.length; i++)
        {
            // Transparency is compared only as alpha zero or not, so fully transparent pixels may
            // carry any colour.
            assertEquals("alpha at " + i, expected[i] >>> 24 == 0, actual[i] >>> 24 == 0);
            // Colour bytes are checked only for opaque expected pixels, with shifts 0, 8 and 16
            // covering blue, green and red.
            if (expected[i] >>> 24 != 0)
                for (int shift = 0; shift < 24; shift += 8)
                    assertTrue("pixel " + i, Math.abs((expected[i] >> shift & 0xFF) - (actual[i] >> shift & 0xFF)) <= tolerance);
        }
    }

    static GifSequence sequenceOf(int[][] frames)
    {
        GifSequence sequence = new GifSequence(W, H);
        for (int f = 0; f < frames.length; f++)
        {
            // Cloning gives each frame its own array, so the expected arrays stay as built
            // whatever the frame does with its pixels.
            GifFrame frame = new GifFrame((int[]) frames[f].clone(), W, H, true);
            // Frame f gets delay 10*(f+1): 10, 20, 30, and so on, which the tests check after
            // reading.
            frame.delayTime = 10 * (f + 1);
            sequence.insertFrame(frame, f);
        }
        return sequence;
    }

    @Test
    public void writtenGifIsReadByImageIO() throws Exception
    {
        int[][] frames = sampleFrames();
        GifSequence sequence = sequenceOf(frames);
        sequence.setLoopCount(3);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        sequence.write(out);

        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(out.toByteArray())));
        // Passing true makes the reader scan the whole stream to count the images.
        assertEquals(3, reader.getNumImages(true));
        for (int f = 0; f < 3; f++)
        {
            BufferedImage image = reader.read(f);
            // the gradient has more than 255 colours and is reduced; the others are exact
            assertSamePixels(frames[f], image.getRGB(0, 0, W, H, null, 0, W), f == 1 ? 32 : 0);
            IIOMetadataNode root = (IIOMetadataNode) reader.getImageMetadata(f).getAsTree("javax_imageio_gif_image_1.0");
            IIOMetadataNode gce = (IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0);
            // Checks that each frame keeps its delay after ImageIO decodes it.
            assertEquals(String.valueOf(10 * (f + 1)), gce.getAttribute("delayTime"));
        }
        IIOMetadataNode stream = (IIOMetadataNode) reader.getImageMetadata(0).getAsTree("javax_imageio_gif_image_1.0");
        byte[] loop = (byte[]) ((IIOMetadataNode) stream.getElementsByTagName("ApplicationExtension").item(0)).getUserObject();
        // The first byte of the block is skipped; bytes 1 and 2 hold the loop count low byte
        // first, so 3 reads back as 3 | 0 << 8.
        assertEquals(3, (loop[1] & 0xFF) | (loop[2] & 0xFF) << 8);
    }

    /** Writes indexed frames with javax.imageio: palette index 0 is black, the second frame is transparent at index 1. */
    static byte[] imageIOGif(boolean[] transparent, boolean[] interlaced) throws Exception
    {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageOutputStream out = ImageIO.createImageOutputStream(bytes);
        writer.setOutput(out);
        writer.prepareWriteSequence(null);
        // Palette entries: index 0 is black, 1 is red, 2 is green and 3 is blue.
        byte[] r = { 0, (byte) 255, 0, 0 }, g = { 0, 0, (byte) 255, 0 }, b = { 0, 0, 0, (byte) 255 };
        for (int f = 0; f < transparent.length; f++)
        {
            // Both models have 2 bits and 4 entries; the transparent variant marks index 1 as the
            // transparent pixel.
            IndexColorModel model = transparent[f] ? new IndexColorModel(2, 4, r, g, b, 1) : new IndexColorModel(2, 4, r, g, b);
            BufferedImage image = new BufferedImage(W, H, BufferedImage.TYPE_BYTE_INDEXED, model);
            for (int y = 0; y < H; y++)
                for (int x = 0; x < W; x++)
                    image.getRaster().setSample(x, y, 0, (x / 7 + y / 5 + f) % 4);
            ImageWriteParam param = writer.getDefaultWriteParam();
            // MODE_DEFAULT makes the ImageIO writer interlace the frame and MODE_DISABLED does
            // not, so interlaced[f] chooses the row order.
            param.setProgressiveMode(interlaced[f] ? ImageWriteParam.MODE_DEFAULT : ImageWriteParam.MODE_DISABLED);
            // Metadata comes from the image's own colour model, so the transparent index is
            // written out with it.
            IIOMetadata metadata = writer.getDefaultImageMetadata(new ImageTypeSpecifier(image), param);
            writer.writeToSequence(new IIOImage(image, null, metadata), param);
        }
        writer.endWriteSequence();
        out.close();
        return bytes.toByteArray();
    }

    @Test
    public void imageIOGifsReadWithSamePixels() throws Exception
    {
        boolean[] transparent = { false, true, false, false };
        boolean[] interlaced = { false, false, true, false };
        byte[] bytes = imageIOGif(transparent, interlaced);
        GifSequence sequence = readGif(bytes);
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(bytes)));
        assertEquals(transparent.length, sequence.frameCount());
        for (int f = 0; f < transparent.length; f++)
            assertSamePixels(reader.read(f).getRGB(0, 0, W, H, null, 0, W), sequence.getFrame(f).toArgbPixels(), 0);
    }

    @Test
    public void readsExtensionDataShortReadsAndFramesPastTheScreen() throws Exception
    {
        byte[] plain = imageIOGif(new boolean[] { false, true }, new boolean[] { false, false });
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(plain)));
        // after the 4-colour global table: an application extension whose data holds zero bytes
        byte[] extension = { 0x21, (byte) 0xFF, 11, 'I', 'C', 'C', 'R', 'G', 'B', 'G', '1', '0', '1', '2', 6, 0, 0, 0, 0, 10, 3, 3, 0x21, 0x2C, 0x3B, 0 };
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // 25 bytes is the 6-byte header, the 7-byte screen descriptor and the 4-colour global
        // table of 12 bytes, so the extension goes in before the first frame.
        bytes.write(plain, 0, 25);
        bytes.write(extension);
        bytes.write(plain, 25, plain.length - 25);
        // a stream that hands over at most 100 bytes a read
        GifSequence sequence = GifSequence.read(new ByteArrayInputStream(bytes.toByteArray())
        {
            // Limiting each read to 100 bytes makes the reader handle short reads.
            public synchronized int read(byte[] b, int off, int len)
            {
                return super.read(b, off, Math.min(len, 100));
            }
        });
        // the first frame uses the global table, which its one-frame copy keeps
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        // The one-frame copy is written before expandFrames runs.
        new GifSequence(sequence, 0).write(copy);
        int[] first = reader.read(0).getRGB(0, 0, W, H, null, 0, W);
        assertSamePixels(first, readGif(copy.toByteArray()).getFrame(0).toArgbPixels(), 0);
        sequence.expandFrames();
        assertEquals(2, sequence.frameCount());
        assertSamePixels(reader.read(1).getRGB(0, 0, W, H, null, 0, W), sequence.getFrame(1).toArgbPixels(), 0);

        // frames larger than the logical screen are cut at its edges
        plain[6] = W - 10;
        plain[8] = H - 10;
        int[] visible = reader.read(0).getRGB(0, 0, W - 10, H - 10, null, 0, W - 10);
        assertSamePixels(visible, readGif(plain).getFrame(0).toArgbPixels(), 0);
        // Without expansion, the frame is cropped by toArgbPixelsInFrame to the 50 by 30 screen
        // and must match the same pixels.
        assertSamePixels(visible, GifSequence.read(new ByteArrayInputStream(plain)).getFrame(0).toArgbPixelsInFrame(W - 10, H - 10), 0);
    }

    @Test
    public void optimizedFramesExpandToTheSameFrames() throws Exception
    {
        int[][] frames = sampleFrames();
        // a frame that changes only a corner of the previous one
        int[] corner = (int[]) frames[0].clone();
        for (int i = 0; i < W * 5; i++)
            corner[i] = 0xFFFF0000;
        // The last frame returns to the first, so the optimizer has to restore pixels that the
        // corner frame overwrote.
        int[][] all = { frames[0], corner, frames[2], frames[0] };
        GifSequence sequence = sequenceOf(all);
        sequence.optimizeFrames();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        sequence.write(out);

        GifSequence read = readGif(out.toByteArray());
        assertEquals(all.length, read.frameCount());
        for (int f = 0; f < all.length; f++)
        {
            // Read-back frames must equal the full source frames, with their delays intact.
            assertSamePixels(all[f], read.getFrame(f).toArgbPixels(), 0);
            assertEquals(10 * (f + 1), read.getFrame(f).delayTime);
        }
    }

    @Test
    public void brokenDataEndsInGifFormatException() throws Exception
    {
        try
        {
            // Input without a GIF signature must be rejected at once.
            GifSequence.read(new ByteArrayInputStream("PNG is not a GIF".getBytes()));
            fail("not a GIF");
        }
        catch (GifFormatException expected)
        {
        }
        byte[] bytes = imageIOGif(new boolean[] { false }, new boolean[] { false });
        // the first byte after the LZW code size: the clear code is lost
        int data = bytes.length - 1;
        // Walks back from the end to just past the last 0x2C byte, which is taken as the image
        // separator.
        while (bytes[data - 1] != 0x2C)
            data--;
        data += 9;
        // When the packed field sets the local table flag, the table is skipped: 3 << (n+1) bytes
        // for size field n, which is 12 bytes for n = 1.
        if ((bytes[data] & 0x80) != 0)
            data += 3 << ((bytes[data] & 7) + 1);
        // Overwrites one byte of the LZW data so that decoding must fail.
        bytes[data + 3] = (byte) 0xFF;
        try
        {
            readGif(bytes);
            fail("broken LZW data");
        }
        catch (GifFormatException expected)
        {
        }
    }
}
