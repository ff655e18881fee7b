/*
 * Loads each given path into the owner screen in turn. Before each load it updates the owner's
 * progress screen with a counter and the file's display name. A failing load is logged and its
 * name collected, and the loop goes on to the next path. Once every path has been tried, the
 * display shows an alert listing the failures in front of the canvas, or shows the canvas directly
 * when nothing failed.
 */
package unnamed;

/**
     * A thread used to add files to the animation.
     */
final class FileAddThread extends Thread {
    /** The paths of the files to add. */
    private final String[] paths;

    private final ImageSelectScreen owner;

    FileAddThread(final ImageSelectScreen owner, final String[] paths) {
        this.owner = owner;

        this.paths = paths;
    }

    @Override
    public final void run() {
        final FrameList failedFiles = new FrameList();
        for (int i = 0; i < paths.length; i++) {
            final String path = paths[i];

            String fileName = PathUtil.displayName(path);

            // The counter is one-based, so the second of three files shows "Processing file: 2/3".
            owner.getNextScreen().setText("Processing file: " + (i + 1) + "/" + paths.length);

            owner.getNextScreen().setHeading(fileName);

            try {
                owner.loadImage(path);
            } catch (final Exception exc) {
                exc.printStackTrace();
                failedFiles.addElement(fileName);
            }
        }

        if (failedFiles.size() > 0) {
            // Names after the first are appended with ", ", so failures in a.gif and b.gif read
            // "a.gif, b.gif".
            String failedNames = (String) failedFiles.poll();

            while (!failedFiles.isQueueEmpty()) {
                failedNames = failedNames.concat(", " + failedFiles.poll());
            }

            owner.getAlert().setString(
                "The following image failed to be added:" + failedNames);

            owner.getDisplay().setCurrent(owner.getAlert(), owner.getCanvas());
        } else {
            owner.getDisplay().setCurrent(owner.getCanvas());
        }
    }

}
