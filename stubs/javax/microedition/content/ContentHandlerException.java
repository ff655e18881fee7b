/*
 * Stand-in for the JSR-211 content handler API, which MicroEmulator lacks: only what
 * GifContentHandler calls. Registrations are kept in memory; the platform's pending request is
 * the file URL in the system property "content.request.url".
 */
package javax.microedition.content;

import java.io.IOException;

public class ContentHandlerException extends IOException
{
    /** No handler is registered under the name */
    public static final int NO_REGISTERED_HANDLER = 1;

    private final int errorCode;

    public ContentHandlerException(String reason, int errorCode)
    {
        super(reason);
        this.errorCode = errorCode;
    }

    public int getErrorCode()
    {
        return errorCode;
    }
}
