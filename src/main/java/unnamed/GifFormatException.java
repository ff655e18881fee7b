package unnamed;

/**
 * Thrown when a stream holds no readable GIF data. It is unchecked, so a corrupt frame found
 * while decoding reaches the callers that load or save the animation.
 */
public final class GifFormatException extends RuntimeException
{
    /**
     * Carries only a message, no cause.
     */
    public GifFormatException(String message)
    {
        super(message);
    }
}
