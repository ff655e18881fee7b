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

            fileReader.close();

            ElementalGIF.getDisplay(gif).setCurrent(ElementalGIF.getWaitScreen(gif));

            ElementalGIF.getEditor(gif).loadSequence(animation, ElementalGIF.getWaitScreen(gif));

            ElementalGIF.getDisplay(gif).setCurrent(ElementalGIF.getEditor(gif));
        }
        catch (final GifFormatException exc)
        {
            exc.printStackTrace();

            ElementalGIF.getDisplay(gif).setCurrent(ElementalGIF.getErrorAlert(gif), ElementalGIF.getMenu(gif));
        }
        catch (final IOException exc)
        {
            exc.printStackTrace();

            ElementalGIF.exceptionAlert.showError(exc);

            ElementalGIF.getDisplay(gif).setCurrent(ElementalGIF.exceptionAlert, ElementalGIF.getMenu(gif));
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
