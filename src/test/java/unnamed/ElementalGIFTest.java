/*
 * Drives the MIDlet's editor, main menu and file screens in the emulator as a user would, through
 * key codes and commands. start writes the fixture files and starts the MIDlet once for the class,
 * and every test shares the same MIDlet, editor and menu, so each test loads its own animation
 * through edit before acting. Private state such as the cursor, the selection and the editor's
 * screens is read through Emulator.get, and the saving tests read the written GIFs back from the
 * emulator's file system.
 */
package unnamed;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

import com.norvovik.elementalgif.ElementalGIF;

/** The MIDlet's jobs, driven with its keys, soft keys and menus */
public class ElementalGIFTest
{
    /**
     * Shared by all tests and set once in start, so the editor keeps its state from one test to
     * the next.
     */
    static ElementalGIF gif;
    static FrameEditor editor;
    static MenuList menu;
    static final int RED = 0xFFFF0000, GREEN = 0xFF00FF00, BLUE = 0xFF0000FF, WHITE = 0xFFFFFFFF;
    static final int SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /**
     * Builds an animation with one uniformly filled frame per colour, in the order given, each
     * with delay 10; {RED, GREEN, BLUE} gives three frames whose first pixels identify them.
     */
    static GifSequence frames(int width, int height, int[] colors)
    {
        GifSequence sequence = new GifSequence(width, height);
        for (int f = 0; f < colors.length; f++)
        {
            int[] pixels = new int[width * height];
            java.util.Arrays.fill(pixels, colors[f]);
            GifFrame frame = new GifFrame(pixels, width, height, true);
            frame.delayTime = 10;
            sequence.insertFrame(frame, f);
        }
        return sequence;
    }

    static byte[] bytes(GifSequence sequence) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        sequence.write(out);
        return out.toByteArray();
    }

    /**
     * The pixels are all zero, so the image is black; only its size and format matter to the
     * tests.
     */
    static byte[] image(String format, int width, int height) throws Exception
    {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, width, height, new int[width * height], 0, width);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    @BeforeClass
    public static void start() throws Exception
    {
        // anim.gif is 30x20 with three frames; the two text files are there to fail as images, and
        // wide.png and photo.jpg have opposite shapes for fitting into an animation.
        Emulator.phoneFile("c:/test/anim.gif", bytes(frames(30, 20, new int[] { RED, GREEN, BLUE })));
        Emulator.phoneFile("c:/test/bad.gif", "not a GIF".getBytes());
        Emulator.phoneFile("c:/test/wide.png", image("png", 60, 20));
        Emulator.phoneFile("c:/test/photo.jpg", image("jpg", 20, 60));
        Emulator.phoneFile("c:/test/broken.png", "not a PNG".getBytes());
        // A path ending in "/" makes a folder, so null content is never written; e:/ gives the
        // phone a second root.
        Emulator.phoneFile("e:/", null);
        gif = (ElementalGIF) Emulator.start(ElementalGIF.class.getName());
        editor = gif.getEditor();
        menu = gif.getMenu();
    }

    /** Loads the animation into the editor while another screen shows, as Open does */
    static void edit(GifSequence sequence) throws Exception
    {
        // Showing the menu first puts the editor off screen while the sequence loads, so the final
        // waitFor confirms it came back into view.
        Emulator.display().setCurrent(menu);
        Emulator.waitFor(menu);
        editor.loadSequence(sequence, null);
        Emulator.display().setCurrent(editor);
        Emulator.waitFor(editor);
    }

    /** Opens the editor's menu and runs the entries at these positions, submenu after menu */
    static void pick(int[] positions) throws Exception
    {
        // The left soft key opens the editor's menu; at each level the entry is reached with RIGHT
        // presses and run with SELECT, so {6, 1} opens entry 6 and runs the second entry of its
        // submenu.
        editor.keyPressed(LEFT_SOFT);
        CommandMenu commands = (CommandMenu) Emulator.get(editor, "menu");
        for (int p = 0; p < positions.length; p++)
        {
            for (int i = 0; i < positions[p]; i++)
                commands.handleKey(RIGHT);
            commands.handleKey(SELECT);
        }
    }

    static int cursor() throws Exception
    {
        return ((Integer) Emulator.get(editor, "currentIndex")).intValue();
    }

    static int color(int frame)
    {
        // Frames built by frames are one colour throughout, so the first pixel tells which frame
        // this is.
        return editor.animation.getFrame(frame).toArgbPixels()[0];
    }

    /** Chooses the main menu's item and waits for the MIDlet's screen held in that field */
    static Object mainMenu(int item, String screen) throws Exception
    {
        Emulator.display().setCurrent(menu);
        menu.selectedIndex = item;
        menu.keyPressed(SELECT);
        // The field is read only after the key is handled, so a screen made by that selection is
        // the one waited for.
        Object shown = Emulator.get(gif, screen);
        Emulator.waitFor((javax.microedition.lcdui.Displayable) shown);
        return shown;
    }

    @Test
    public void startShowsTheMainMenu() throws Exception
    {
        Emulator.display().setCurrent(menu);
        Emulator.waitFor(menu);
        assertNotNull(Emulator.command(menu, "Exit"));
        menu.selectedIndex = 0;
        menu.keyPressed(UP); // wraps to About
        menu.keyPressed(SELECT);
        Emulator.waitFor((Form) Emulator.get(gif, "aboutScreen"));
        Emulator.press(Emulator.display().getCurrent(), "Back");
        Emulator.waitFor(menu);
    }

    @Test
    public void openLoadsAGifAndRefusesOthers() throws Exception
    {
        // Main menu entry 0 opens the file chooser, which is then taken to the fixture folder.
        FileBrowser chooser = (FileBrowser) mainMenu(0, "fileSelector");
        FileBrowserTest.goTo(chooser, "c:/test/");
        FileBrowserTest.press(chooser, "anim.gif", SELECT);
        Emulator.waitFor(editor);
        // One frame and one thumbnail per frame of anim.gif, and the middle frame is the green
        // one.
        assertEquals(3, editor.animation.frameCount());
        assertEquals(3, ((java.util.Vector) Emulator.get(editor, "thumbnails")).size());
        assertEquals(GREEN, color(1));

        Emulator.display().setCurrent(chooser);
        Emulator.waitFor(chooser);
        FileBrowserTest.press(chooser, "bad.gif", SELECT);
        Alert alert = gif.getErrorAlert();
        Emulator.waitFor(alert);
        assertEquals("The file could not open", alert.getString());
    }

    @Test
    public void createOpensAnEmptyEditor() throws Exception
    {
        Form form = (Form) mainMenu(1, "newFileForm");
        ((TextField) form.get(0)).setString("4.5");
        ((TextField) form.get(1)).setString("30");
        ((TextField) form.get(2)).setString("25");
        // A width of 4.5 is refused and the form stays in view; only after it is replaced by 40
        // does the editor open.
        Emulator.press(form, "\u041e\u041a");
        assertSame(form, Emulator.display().getCurrent());
        ((TextField) form.get(0)).setString("40");
        Emulator.press(form, "\u041e\u041a");
        Emulator.waitFor(editor);
        assertEquals(40, editor.animation.getWidth());
        assertEquals(0, editor.animation.frameCount());
        // The third field becomes the editor's default delay for frames added later.
        assertEquals(25, editor.defaultDelay);
    }

    @Test
    public void newFrameFitsEachImageIntoTheAnimation() throws Exception
    {
        edit(frames(40, 30, new int[] { WHITE }));
        editor.defaultDelay = 25;
        // With one frame, RIGHT moves the cursor to index 1, where new frames are inserted.
        editor.keyPressed(RIGHT); // the slot after the last frame
        pick(new int[] { 0 });
        FileBrowser chooser = (FileBrowser) Emulator.get(Emulator.get(editor, "frameCreator"), "imageList");
        Emulator.waitFor(chooser);
        FileBrowserTest.goTo(chooser, "c:/test/");
        FileBrowserTest.menu(chooser, 0); // Mark
        for (String name : new String[] { "anim.gif", "broken.png", "photo.jpg", "wide.png" })
            FileBrowserTest.press(chooser, name, SELECT);
        FileBrowserTest.menu(chooser, 0); // Done
        Alert alert = (Alert) Emulator.get(Emulator.get(editor, "frameCreator"), "alert");
        Emulator.waitFor(alert);
        assertEquals("The following image failed to be added:broken.png", alert.getString());

        // One white frame, three from anim.gif and one each for the JPEG and the wide PNG;
        // broken.png adds nothing.
        assertEquals(6, editor.animation.frameCount());
        // The GIF's frames go in at 1 to 3, so frame 3 is its blue frame.
        assertEquals(BLUE, color(3));
        GifFrame photo = editor.animation.getFrame(4), wide = editor.animation.getFrame(5);
        // A 20x60 image fitted into 40x30 is halved to 10x30 and centred: (40 - 10) / 2 = 15.
        assertEquals("10x30 at 15", photo.width + "x" + photo.height + " at " + photo.offsetX);
        // A 60x20 image fitted into 40x30 scales by 40/60 to 40x13 (13.3 truncated), centred at
        // (30 - 13) / 2 = 8.
        assertEquals("40x13 at 8", wide.width + "x" + wide.height + " at " + wide.offsetY);
        assertEquals(25, wide.delayTime);
        // The cursor ends on the slot after the last frame, index 6.
        assertEquals(6, cursor());
    }

    @Test
    public void propertiesSetTheDelays() throws Exception
    {
        edit(frames(10, 10, new int[] { RED, GREEN, BLUE }));
        Form properties = (Form) Emulator.get(editor, "propertiesForm");
        TextField delay = (TextField) properties.get(0);
        editor.keyPressed(RIGHT);
        pick(new int[] { 1 });
        Emulator.waitFor(properties);
        // The form shows the delay frames gave the frame under the cursor.
        assertEquals("10", delay.getString());
        delay.setString("70");
        Emulator.press(properties, "ОК");
        assertEquals(70, editor.animation.getFrame(1).delayTime);

        Emulator.waitFor(editor);
        // With every frame marked, the same form sets the delay of all marked frames at once.
        pick(new int[] { 5, 1 }); // Mark, Mark all
        pick(new int[] { 1 });
        delay.setString("5");
        Emulator.press(properties, "ОК");
        for (int f = 0; f < 3; f++)
            assertEquals(5, editor.animation.getFrame(f).delayTime);

        editor.keyPressed(RIGHT_SOFT); // leaves selection mode
        editor.keyPressed(LEFT);
        // From frame 1, LEFT reaches frame 0 and the next LEFT wraps to index 3, the slot after
        // the three frames.
        editor.keyPressed(LEFT); // wraps to the slot after the last frame
        assertEquals(3, cursor());
        pick(new int[] { 1 });
        // On the empty slot the properties form edits the editor's default delay instead of a
        // frame.
        assertEquals("Default", properties.getTitle());
        delay.setString("33");
        Emulator.press(properties, "ОК");
        assertEquals(33, editor.defaultDelay);
    }

    @Test
    public void removeMoveCopyAndEmbed() throws Exception
    {
        edit(frames(10, 10, new int[] { RED, GREEN, BLUE, WHITE }));
        // Entry 4 removes the frame under the cursor, leaving green, blue, white; the copy and the
        // first embed then give green, green, blue, white, and moving blue in front of the second
        // green gives the expected order.
        pick(new int[] { 4 }); // Remove the first frame
        pick(new int[] { 6, 1 }); // Transactions, Copy: green
        editor.keyPressed(RIGHT);
        pick(new int[] { 6, 2 }); // Embed before blue
        pick(new int[] { 6, 0 }); // Move: blue
        editor.keyPressed(LEFT);
        pick(new int[] { 6, 2 }); // Embed blue before the second green
        int[] expected = { GREEN, BLUE, GREEN, WHITE };
        for (int f = 0; f < expected.length; f++)
            assertEquals("frame " + f, expected[f], color(f));
        // The second round repeats mark-all and remove after a different two-frame animation has
        // been loaded and one of its frames removed.
        for (int round = 0; round < 2; round++)
        {
            // the marks cover every frame after each of these, and no more
            pick(new int[] { 5, 1 }); // Mark, Mark all
            pick(new int[] { 4 });
            assertEquals(0, editor.animation.frameCount());
            editor.keyPressed(RIGHT_SOFT);
            edit(frames(10, 10, new int[] { RED, GREEN }));
            pick(new int[] { 4 });
        }
    }

    @Test
    public void markOneByOneAllAndNone() throws Exception
    {
        edit(frames(10, 10, new int[] { RED, GREEN, BLUE }));
        pick(new int[] { 5, 0 }); // Mark, One By One
        editor.keyPressed(SELECT);
        editor.keyPressed(RIGHT);
        editor.keyPressed(RIGHT);
        editor.keyPressed(SELECT);
        // The same array is read after each later step, so these checks depend on the editor
        // updating it in place.
        boolean[] selection = (boolean[]) Emulator.get(editor, "selection");
        assertEquals("[true, false, true]", java.util.Arrays.toString(selection));
        // In selection mode entry 5 is a single command whose action alternates between marking
        // and unmarking every frame.
        pick(new int[] { 5 }); // Mark all, in the Mark slot
        assertEquals("[true, true, true]", java.util.Arrays.toString(selection));
        pick(new int[] { 5 }); // Remove all
        assertEquals("[false, false, false]", java.util.Arrays.toString(selection));
        editor.keyPressed(RIGHT_SOFT);
        assertEquals(Boolean.FALSE, Emulator.get(editor, "selectionMode"));
        // Leaving selection mode puts the Mark submenu back at entry 5.
        assertTrue(((Command[]) Emulator.get(editor, "commands"))[5] instanceof CommandGroup);
    }

    @Test
    public void arrowsAndDigitsWrapAndScrollByRows() throws Exception
    {
        edit(frames(10, 10, new int[13]));
        // Each DOWN moves one row and end / 3 presses reach endIndex, so rows are three frames
        // wide; reaching it scrolls the first row out of view, making firstIndex 3.
        int end = ((Integer) Emulator.get(editor, "endIndex")).intValue();
        for (int i = 0; i < end / 3; i++)
            editor.keyPressed(DOWN);
        assertEquals(end, cursor());
        assertEquals(3, Emulator.get(editor, "firstIndex"));
        // KEY_NUM2 and UP each move up a row, which stays within the visible rows, so firstIndex
        // does not change.
        editor.keyPressed(Canvas.KEY_NUM2);
        editor.keyPressed(UP);
        assertEquals(3, Emulator.get(editor, "firstIndex"));
        editor.keyPressed(LEFT);
        editor.keyPressed(Canvas.KEY_NUM4);
        assertEquals(end - 8, cursor());
        // Moving up to end - 8 brings the first row back into view.
        assertEquals(0, Emulator.get(editor, "firstIndex"));
        editor.keyPressed(LEFT);
        editor.keyPressed(Canvas.KEY_NUM4); // wraps to the slot after the last frame
        assertEquals(13, cursor());
        editor.keyPressed(Canvas.KEY_NUM6); // and back to the first
        assertEquals(0, cursor());
        editor.keyPressed(UP); // to the same column of the last row
        // UP from frame 0 goes to the same column of the last row, frame 12 among 13.
        assertEquals(12, cursor());

        edit(frames(10, 10, new int[0]));
        for (int i = 0; i <= end; i++)
            editor.insertFrame(new GifFrame(new int[100], 10, 10, true));
        // Inserting more frames than endIndex keeps the cursor inside the visible range.
        assertTrue(cursor() < ((Integer) Emulator.get(editor, "endIndex")).intValue());
    }

    /** Saves through the folder picker into c:/test/ with the title, after the options are set, and waits for the screen shown after */
    static void save(int command, String title, String loops, Displayable after) throws Exception
    {
        // Runs the editor's save entry, picks c:/test/ in the folder picker and fills the saving
        // form; key 0 only moves the cursor onto test/, so the folder is chosen rather than
        // entered.
        pick(new int[] { command });
        FileBrowser folders = (FileBrowser) Emulator.get(editor, "folderPicker");
        Emulator.waitFor(folders);
        FileBrowserTest.goTo(folders, "c:/");
        FileBrowserTest.press(folders, "test/", 0);
        FileBrowserTest.menu(folders, 2); // Choose a folder
        Form saving = (Form) Emulator.get(editor, "savingForm");
        Emulator.waitFor(saving);
        ((TextField) saving.get(0)).setString(title);
        if (loops != null)
        {
            ChoiceGroup options = (ChoiceGroup) saving.get(1);
            // Setting the flags from code does not notify the form's listener, so itemStateChanged
            // is called by hand to make the loop count field appear.
            options.setSelectedFlags(new boolean[] { true, false });
            editor.itemStateChanged(options);
            TextField count = (TextField) saving.get(2);
            assertEquals(TextField.NUMERIC, count.getConstraints());
            count.setString(loops);
        }
        Emulator.press(saving, "ОК");
        Emulator.waitFor(after);
    }

    static GifSequence saved(String name) throws Exception
    {
        // The MicroEmulator file system lives under the user's home folder, so a phone path maps
        // to a file there.
        File file = new File(System.getProperty("user.home"), ".microemulator/filesystem/c:/test/" + name);
        // Waits up to 400 x 25 ms = 10 s for the file to appear, then 200 ms more so the write can
        // finish before it is read.
        for (int i = 0; i < 400 && !file.exists(); i++)
            Thread.sleep(25);
        Thread.sleep(200);
        FileInputStream in = new FileInputStream(file);
        GifSequence sequence = GifSequence.read(in);
        in.close();
        sequence.expandFrames();
        return sequence;
    }

    @Test
    public void saveFileWritesTitleGif() throws Exception
    {
        edit(frames(10, 10, new int[] { RED, RED, BLUE }));
        // Command 3 saves the whole animation as title plus ".gif", here with loop count 2.
        save(3, "out", "2", editor);
        GifSequence out = saved("out.gif");
        assertEquals(3, out.frameCount());
        assertEquals(2, out.getLoopCount());
        // Pixel 99 is the last pixel of a 10x10 frame.
        assertEquals(BLUE, out.getFrame(2).toArgbPixels()[99]);
        assertEquals(RED, out.getFrame(1).toArgbPixels()[0]);
    }

    @Test
    public void saveFramesWritesOneGifPerFrame() throws Exception
    {
        edit(frames(10, 10, new int[] { RED, GREEN, BLUE }));
        editor.keyPressed(RIGHT);
        // With no marks, command 2 saves only the frame under the cursor, frame 1, under the bare
        // title.
        save(2, "one", null, editor);
        assertEquals(GREEN, saved("one.gif").getFrame(0).toArgbPixels()[0]);

        pick(new int[] { 5, 1 }); // Mark, Mark all
        save(2, "many", null, editor);
        // With every frame marked, each is saved as title_n.gif, numbered from 1 in frame order.
        assertEquals(BLUE, saved("many_3.gif").getFrame(0).toArgbPixels()[0]);
        assertEquals(RED, saved("many_1.gif").getFrame(0).toArgbPixels()[0]);
        editor.keyPressed(RIGHT_SOFT);

        // a folder holds the file's name, so the write fails and the error stays in view
        Emulator.phoneFile("c:/test/taken.gif/", null);
        save(2, "taken", null, ElementalGIF.exceptionAlert);
        Thread.sleep(300);
        assertSame(ElementalGIF.exceptionAlert, Emulator.display().getCurrent());
    }
}
