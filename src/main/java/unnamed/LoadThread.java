/*
 * Reads the first path as a GIF on a separate thread. It shows the wait screen while the editor
 * loads the parsed sequence, then shows the editor. A format error shows the error alert and an
 * I/O error the exception alert, each returning to the menu. The finally block closes the stream
 * whatever the outcome.
 */
package unnamed;

import com.norvovik.elementalgif.ElementalGIF;

import java.io.IOException;
import java.io.InputStream;

public final class LoadThread extends Thread
{

    private final String[] paths;
    private final ElementalGIF gif;

    public LoadThread(ElementalGIF gif, String[] paths)
    {
        this.gif = gif;
        this.paths = paths;
    }

    public final void run()
    {
        InputStream fileReader = null;

        try
        {
            fileReader = FileIO.open(paths[0]);

            GifSequence animation = GifSequence.read(fileReader);

            // Closing right after parsing frees the file before the slower editor load; the
            // finally block then closes it a second time.
            fileReader.close();

            gif.getDisplay().setCurrent(gif.getWaitScreen());

            gif.getEditor().loadSequence(animation, gif.getWaitScreen());

            gif.getDisplay().setCurrent(gif.getEditor());
        }
        catch (final GifFormatException exc)
        {
            exc.printStackTrace();

            gif.getDisplay().setCurrent(gif.getErrorAlert(), gif.getMenu());
        }
        catch (final IOException exc)
        {
            exc.printStackTrace();

            ElementalGIF.exceptionAlert.showError(exc);

            gif.getDisplay().setCurrent(ElementalGIF.exceptionAlert, gif.getMenu());
        }
        finally
        {
            try
            {
                if (fileReader != null) fileReader.close();
            }
            catch (final IOException exc)
            {
                exc.printStackTrace();
            }
        }
    }

}
