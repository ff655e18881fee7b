/*
 * Stand-in for the JSR-211 content handler API, which MicroEmulator lacks: only what
 * GifContentHandler calls. Registrations are kept in memory; the platform's pending request is
 * the file URL in the system property "content.request.url".
 */
package javax.microedition.content;

public interface RequestListener
{
    void invocationRequestNotify(ContentHandlerServer handler);
}
