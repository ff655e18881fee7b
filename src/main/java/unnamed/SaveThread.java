/*
 * Runs a save for the frame editor on a background thread. When save options are shown, it adds
 * ".gif" to the title and output path and shows the wait screen. It then optimizes the frames if
 * the first preference is selected, writes the whole animation to the output file, and returns to
 * the editor. Otherwise it leaves the work to the editor's saveFrames. Format and I/O errors show
 * the exception alert in front of the editor, while any other exception returns to returnScreen.
 */
package unnamed;

import com.norvovik.elementalgif.ElementalGIF;

import java.io.IOException;
import java.io.OutputStream;

final class SaveThread extends Thread
{
    private final FrameEditor returnScreen;
    private final FrameEditor job;

    SaveThread(FrameEditor job, FrameEditor returnScreen)
    {
        this.job = job;
        this.returnScreen = returnScreen;
    }

    public final void run()
    {
        try
        {
            if (job.showingSaveOptions)
            {
                OutputStream saveFile = null;

                // The suffix is appended unconditionally on every run, so both fields must hold
                // names without it beforehand.
                job.fileTitle += ".gif";
                job.outputDir += ".gif";

                job.display.setCurrent(job.waitScreen);

                try
                {
                    job.waitScreen.setText("Processing " + job.fileTitle);

                    saveFile = FileIO.openOutputStream(job.outputDir);

                    // Optimizing replaces the sequence's frames in place, so the editor's
                    // animation keeps the optimized frames after the save.
                    if (job.preferencesGroup.isSelected(0))
                    {
                        job.waitScreen.setHeading("Optimization GIF");
                        job.animation.optimizeFrames();
                    }

                    job.waitScreen.setHeading("Saving");
                    job.animation.write(saveFile);

                    job.display.setCurrent(job);
                }
                catch(GifFormatException exc)
                {
                    exc.printStackTrace();

                    ElementalGIF.exceptionAlert.showError(exc);
                    job.display.setCurrent(ElementalGIF.exceptionAlert, job);
                }
                catch(IOException exc)
                {
                    exc.printStackTrace();

                    ElementalGIF.exceptionAlert.showError(exc);
                    job.display.setCurrent(ElementalGIF.exceptionAlert, job);
                }
                finally
                {
                    try
                    {
                        if (saveFile != null) saveFile.close();
                    }
                    catch(IOException exc1)
                    {
                        exc1.printStackTrace();
                    }
                }

                // Cleared after a successful write and after a handled error alike.
                job.outputDir = null;
            }
            else
            {
                job.saveFrames();
            }
        }
        catch(Exception exc)
        {
            exc.printStackTrace();

            ElementalGIF.exceptionAlert.showError(exc);
            job.display.setCurrent(ElementalGIF.exceptionAlert, returnScreen);
        }
    }

}
