/*
 * Stand-in for the JSR-211 content handler API, which MicroEmulator lacks: only what
 * GifContentHandler calls. Registrations are kept in memory; the platform's pending request is
 * the file URL in the system property "content.request.url".
 */
package javax.microedition.content;

import java.util.Hashtable;

public final class Registry
{
    private static final Hashtable servers = new Hashtable();

    private Registry()
    {
    }

    public static Registry getRegistry(String classname)
    {
        return new Registry();
    }

    public static ContentHandlerServer getServer(String classname) throws ContentHandlerException
    {
        ContentHandlerServer server = (ContentHandlerServer) servers.get(classname);
        if (server == null)
            throw new ContentHandlerException("No handler registered for " + classname,
                ContentHandlerException.NO_REGISTERED_HANDLER);
        return server;
    }

    public ContentHandlerServer register(String classname, String[] types, String[] suffixes,
        String[] actions, ActionNameMap[] actionnames, String ID, String[] accessAllowed)
        throws ClassNotFoundException, ContentHandlerException
    {
        // Keeps only the class name; JSR-211 also records types, suffixes and actions.
        ContentHandlerServer server = new ContentHandlerServer();
        servers.put(classname, server);
        return server;
    }
}
