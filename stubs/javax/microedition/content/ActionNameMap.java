/*
 * Stand-in for the JSR-211 content handler API, which MicroEmulator lacks: only what
 * GifContentHandler calls. Registrations are kept in memory; the platform's pending request is
 * the file URL in the system property "content.request.url".
 */
package javax.microedition.content;

public final class ActionNameMap
{
    private final String[] actions;
    private final String[] actionNames;
    private final String locale;

    public ActionNameMap(String[] actions, String[] actionNames, String locale)
    {
        if (actions.length != actionNames.length)
            throw new IllegalArgumentException("actions and names differ in length");
        this.actions = actions;
        this.actionNames = actionNames;
        this.locale = locale;
    }
}
