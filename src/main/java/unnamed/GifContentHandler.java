/*
 * Registers the application in the content handler registry as the handler for image/gif and .gif
 * files, with one edit action. The constructor first asks for an existing server under the
 * application's class name, and registers only when that lookup reports no registered handler.
 * Once a server is obtained, this object becomes its listener. Each request's URL is then passed
 * to the main application as a selected path, and the invocation is finished.
 */
package unnamed;

import com.norvovik.elementalgif.ElementalGIF;

import javax.microedition.content.ActionNameMap;
import javax.microedition.content.ContentHandlerException;
import javax.microedition.content.ContentHandlerServer;
import javax.microedition.content.Invocation;
import javax.microedition.content.Registry;
import javax.microedition.content.RequestListener;
import javax.microedition.lcdui.List;

public final class GifContentHandler implements RequestListener {

    private ElementalGIF gif;

    private ActionNameMap actionNameMap;
    private ActionNameMap[] actionNameMaps;

    private static final String[] editActions = {"edit"};
    private static final String[] actionTitles = {"Ed. animation"};


    public GifContentHandler(ElementalGIF parentGif) {
        ContentHandlerServer handler;

        this.actionNameMap = new ActionNameMap(editActions, actionTitles, "ru");
        this.actionNameMaps = new ActionNameMap[] {actionNameMap};
        this.gif = parentGif;
        Registry registry = Registry.getRegistry(parentGif.getClass().getName());

        handler = null;
        try {
            // Any other ContentHandlerException code, or a failed registration, leaves handler
            // null. No listener is then set, so requests never reach this object.
            handler = Registry.getServer(parentGif.getClass().getName());
        } catch(ContentHandlerException exc) {
            // not registered yet: register this application as a GIF handler
            if (exc.getErrorCode() == ContentHandlerException.NO_REGISTERED_HANDLER)
                try {
                    handler = registry.register(parentGif.getClass().getName(),
                            new String[] {"image/gif"},
                            new String[] {".gif"},
                            editActions,
                            actionNameMaps,
                            "com.norvovik.elementalgif",
                            actionTitles);
                }catch(ClassNotFoundException exc1) {
                    exc1.printStackTrace();
                }catch(ContentHandlerException exc1) {
                    exc1.printStackTrace();
                }

        }
        if (handler != null)
            handler.setListener(this);
    }

    public final void invocationRequestNotify(ContentHandlerServer server) {
        // Passing false asks for a pending request without waiting for one.
        Invocation invocation = server.getRequest(false);

        // The URL goes in as the only path, together with List.SELECT_COMMAND and no source
        // screen.
        gif.onCommand(null, List.SELECT_COMMAND, new String[] {invocation.getURL()});

        server.finish(invocation, 8);
    }

}
