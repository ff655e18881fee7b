package unnamed;

/**
     * A thread used to add files to the animation.
     */
final class FileAddThread extends Thread {
    /** The paths of the files to add. */
    private final String[] paths;

    private final FrameCreator owner;

    FileAddThread(final FrameCreator owner, final String[] paths) {
        this.owner = owner;

        this.paths = paths;
    }

    @Override
    public final void run() {
        final FrameList failedFiles = new FrameList();
        for (int i = 0; i < paths.length; i++) {
            final String path = paths[i];

            String fileName = PathUtil.displayName(path);

                FrameCreator.getNextScreen(owner).setStatus("Processing file: " + (i + 1) + "/" + paths.length);

                FrameCreator.getNextScreen(owner).setCurrentName(fileName);

            try {
                FrameCreator.loadImage(owner, path);
            } catch (final Exception exc) {
                exc.printStackTrace();
                failedFiles.addElement(fileName);
            }
        }

        if (failedFiles.size() > 0) {
            String falseFiles = (String) failedFiles.poll();

            while (!failedFiles.isQueueEmpty()) {
                falseFiles = falseFiles.concat(", " + failedFiles.poll());
            }

            FrameCreator.getAlert(owner).setString(
                "The following image failed to be added:" + falseFiles);

            FrameCreator.getDisplay(owner).setCurrent(FrameCreator.getAlert(owner), FrameCreator.getCanvas(owner));
        } else {
            FrameCreator.getDisplay(owner).setCurrent(FrameCreator.getCanvas(owner));
        }
    }

}
