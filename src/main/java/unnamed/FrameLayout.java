package unnamed;

/**
 * Size and position of a frame inside the animation.
 */
public final class FrameLayout
{
    public int offsetX;
    public int offsetY;
    public int width;
    public int height;

    /**
     * Offsets start at 0, placing the frame at the top-left corner.
     */
    public FrameLayout(int width, int height)
    {
        this.width = width;
        this.height = height;
    }
}
