/*
 * Text box for typing a file name of up to 32 characters, with OK and Cancel commands passed to
 * the given listener. getSafeName turns the typed text into a name by replacing each of the listed
 * path and wildcard characters with '-'.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class FileNameBox extends TextBox
{
    private static final char[] INVALID_CHARS = new char[] { '|', '\\', '?', '*', '<', '"', ':', '>', '/' };

    public static Command OK_COMMAND = new Command("ОК", Command.OK, 1);
    private static Command CANCEL_COMMAND = new Command("Cancel", Command.BACK, 2);

    private FileNameBox(String message, CommandListener listener)
    {
        super(message, "", 32, TextField.ANY);

        this.addCommand(OK_COMMAND);
        this.addCommand(CANCEL_COMMAND);

        this.setCommandListener(listener);
    }

    public FileNameBox(CommandListener listener)
    {
        this("Enter the name of", listener);
    }

    public final String getSafeName()
    {
        String fileName = this.getString();

        // Empty input gives null, so callers must cope with having no name.
        if ((fileName == null) || (fileName.equals("")))
            return null;

        char[] nameChars = fileName.toCharArray();

        for (int index = 0; index < nameChars.length; index++)
        {
            for (int position = 0; position < INVALID_CHARS.length; position++)
            {
                if (nameChars[index] == INVALID_CHARS[position])
                {
                    nameChars[index] = '-';
                }
            }
        }

        // Only one trailing '-' is dropped. For example, "a:b/" becomes "a-b-" and then "a-b". A
        // name that was a single replaced character, such as "*", gives null.
        if (nameChars[nameChars.length - 1] == '-')
            return (nameChars.length == 1) ? null : new String(nameChars, 0, nameChars.length - 1);

        return new String(nameChars);
    }
}
