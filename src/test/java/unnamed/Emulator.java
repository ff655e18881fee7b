/*
 * Runs the MIDlet inside a headless MicroEmulator and gives the tests reflective access to its
 * private state. start boots the emulator only on its first call and keeps the MIDlet, so every
 * later test class shares that MIDlet and its Display whatever class it asks for. Phone files are
 * written straight into the emulator's file system folder under the user's home, and screen
 * changes, which happen asynchronously, are awaited by polling with a time limit. Commands are
 * found and pressed by calling Displayable's private accessors, so a test presses a command the
 * way its listener would receive it.
 */
package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet once per JVM in MicroEmulator (headless), with JSR-75 on the phone file
 * system under target/test-phone, and waits for its screens.
 */
final class Emulator
{
    /**
     * Set once by start and read by display, so display must not be called before start.
     */
    static MIDlet midlet;

    /** A MIDlet that only lends its Display to the screens under test */
    public static final class Host extends MIDlet
    {
        protected void startApp()
        {
        }

        protected void pauseApp()
        {
        }

        protected void destroyApp(boolean unconditional)
        {
        }
    }

    /**
     * Synchronized so concurrent first calls boot the emulator only once; after that the argument
     * is ignored and the first MIDlet is returned.
     */
    static synchronized MIDlet start(String midletClass)
    {
        if (midlet == null)
        {
            // Uses the system class loader so tests and MIDlet share the same classes, enables the
            // JSR-75 file system implementation and reads the JAD's properties.
            Headless.main(new String[] { "--usesystemclassloader", "--impl", "org.microemu.cldc.file.FileSystem",
                "--propertiesjad", "target/ElementalGIF.jad", midletClass });
            midlet = MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
    }

    static Display display()
    {
        return Display.getDisplay(midlet);
    }

    static void waitFor(Displayable screen) throws InterruptedException
    {
        // Polls every 25 ms for up to 10 s and compares by identity, so only that exact screen
        // object counts as shown.
        for (int i = 0; i < 400 && display().getCurrent() != screen; i++)
            Thread.sleep(25);
        if (display().getCurrent() != screen)
            throw new AssertionError("not shown: " + screen + ", current " + display().getCurrent());
    }

    /** A file or, for a name ending in "/", a folder on the phone, such as "c:/gifs/a.gif". */
    static File phoneFile(String path, byte[] content) throws Exception
    {
        File file = new File(System.getProperty("user.home"), ".microemulator/filesystem/" + path);
        // Creates missing parent folders so any depth of path can be written; content is used only
        // for file paths and must then be non-null.
        file.getParentFile().mkdirs();
        if (path.endsWith("/"))
            file.mkdirs();
        else
        {
            FileOutputStream out = new FileOutputStream(file);
            out.write(content);
            out.close();
        }
        return file;
    }

    static Object get(Object owner, String name) throws Exception
    {
        // Walks up the class chain so private fields declared in a superclass are found too; the
        // NoSuchFieldException is rethrown only once the top class has been checked.
        for (Class type = owner.getClass(); ; type = type.getSuperclass())
            try
            {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            }
            catch (NoSuchFieldException e)
            {
                if (type.getSuperclass() == null)
                    throw e;
            }
    }

    static void until(Object owner, String name, Object value) throws Exception
    {
        // Polls every 25 ms for up to 5 s using equals, so value must be non-null; a boxed
        // Boolean.FALSE matches a false field.
        for (int i = 0; i < 200 && !value.equals(get(owner, name)); i++)
            Thread.sleep(25);
        if (!value.equals(get(owner, name)))
            throw new AssertionError(name + " is " + get(owner, name) + ", not " + value);
    }

    static Object call(Object owner, Class type, String name) throws Exception
    {
        // Looks only at methods declared on the given type and takes no arguments, which is why
        // callers pass Displayable.class for its private accessors.
        Method method = type.getDeclaredMethod(name);
        method.setAccessible(true);
        return method.invoke(owner);
    }

    /** The command with this label, or null when the screen does not offer it */
    static Command command(Displayable screen, String label) throws Exception
    {
        Vector commands = (Vector) call(screen, Displayable.class, "getCommands");
        for (int i = 0; i < commands.size(); i++)
            if (((Command) commands.elementAt(i)).getLabel().equals(label))
                return (Command) commands.elementAt(i);
        return null;
    }

    /** Presses the screen's command as a user does */
    static void press(Displayable screen, String label) throws Exception
    {
        Command command = command(screen, label);
        // Calls the screen's own listener directly on the test thread, so the action has run by
        // the time this returns.
        if (command == null)
            throw new AssertionError("no command " + label);
        ((CommandListener) call(screen, Displayable.class, "getCommandListener")).commandAction(command, screen);
    }
}
