/*
 * Checks that a content request given at start opens its GIF: the test writes a two-frame 8x8 file
 * on the phone, points the request properties at it, starts the MIDlet and waits for the editor to
 * hold both frames.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import com.norvovik.elementalgif.ElementalGIF;

public class ContentHandlerTest
{
    @Test
    public void pendingRequestOpensTheGifInTheEditor() throws Exception
    {
        Emulator.phoneFile("c:/handed.gif", ElementalGIFTest.bytes(ElementalGIFTest.frames(8, 8, new int[] { ElementalGIFTest.RED, ElementalGIFTest.BLUE })));
        System.setProperty("microedition.chapi.version", "1.0");
        System.setProperty("content.request.url", "file:///c:/handed.gif");
        ElementalGIF gif = (ElementalGIF) Emulator.start(ElementalGIF.class.getName());
        FrameEditor editor = gif.getEditor();
        Emulator.waitFor(editor);
        assertEquals(2, editor.animation.frameCount());
        assertEquals(ElementalGIFTest.BLUE, editor.animation.getFrame(1).toArgbPixels()[0]);
    }
}
