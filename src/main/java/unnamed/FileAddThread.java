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

                ImageSelectScreen.getNextScreen(owner).setText("Processing file: " + (i + 1) + "/" + paths.length);

                ImageSelectScreen.getNextScreen(owner).setHeading(fileName);

            try {
                ImageSelectScreen.loadImage(owner, path);
            } catch (final Exception exc) {
                exc.printStackTrace();
                failedFiles.addElement(fileName);
            }
        }

        if (failedFiles.size() > 0) {
            String failedNames = (String) failedFiles.poll();

            while (!failedFiles.isQueueEmpty()) {
                failedNames = failedNames.concat(", " + failedFiles.poll());
            }

            ImageSelectScreen.getAlert(owner).setString(
                "The following image failed to be added:" + failedNames);

            ImageSelectScreen.getDisplay(owner).setCurrent(ImageSelectScreen.getAlert(owner), ImageSelectScreen.getCanvas(owner));
        } else {
            ImageSelectScreen.getDisplay(owner).setCurrent(ImageSelectScreen.getCanvas(owner));
        }
    }

}
