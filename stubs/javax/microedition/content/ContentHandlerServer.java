/*
 * Stand-in for the JSR-211 content handler API, which MicroEmulator lacks: only what
 * GifContentHandler calls. Registrations are kept in memory; the platform's pending request is
 * the file URL in the system property "content.request.url".
 */
package javax.microedition.content;

public final class ContentHandlerServer
{
    private Invocation pending;

    ContentHandlerServer()
    {
        String url = System.getProperty("content.request.url");
        if (url != null)
            pending = new Invocation(url);
    }

    /** Hands a pending request to the listener, on its own thread. */
    public void setListener(final RequestListener listener)
    {
        if (listener != null && pending != null)
            new Thread(new Runnable()
            {
                public void run()
                {
                    listener.invocationRequestNotify(ContentHandlerServer.this);
                }
            }).start();
    }

    /**
     * Ignores wait; JSR-211 blocks for a request when wait is true.
     */
    public synchronized Invocation getRequest(boolean wait)
    {
        Invocation request = pending;
        pending = null;
        return request;
    }

    public boolean finish(Invocation invocation, int status)
    {
        return false;
    }
}
