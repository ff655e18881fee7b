/*
 * Shows an About form with the MIDlet name, version and caller-supplied text, plus a second form
 * that drives the update search. One listener handles both forms. Update opens the search form,
 * and Search starts an UpdateChecker thread that writes into statusItem and may add Download.
 * Download hands downloadUrl to the platform, and Back cancels any running check and returns to
 * the previous screen.
 */
package unnamed;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

/**
 * "About" screen with an update search form.
 */
public final class UpdateScreen extends Form implements CommandListener {

  MIDlet midlet;

  Form searchForm;

  StringItem statusItem;

  Command downloadCommand;

  Command searchCommand;

  public Command updateCommand;

  private Command backCommand;

  private Display display;

  private Displayable previous;

  private final String pressStartText;

  final String retryText;

  public String downloadUrl;

  public UpdateScreen(MIDlet midlet, Displayable previous,String extraInfo) {
    super("About");
    searchForm=new Form("Search Updates");
    statusItem=new StringItem(null,null);
    downloadCommand=new Command("Download", Command.SCREEN,0);
    searchCommand=new Command("Search",Command.SCREEN,1);
    updateCommand=new Command("Update",Command.SCREEN,1);
    backCommand=new Command("Back",Command.BACK,2);
    this.midlet=midlet;
    display = Display.getDisplay(midlet);
    this.previous = previous;
    pressStartText="Press"+searchCommand.getLabel()+" \"To start the update";
    retryText="File not found or prozoshla error in the network, click"+
            searchCommand.getLabel()+"\"To try once more";

    // Add the Back command
    this.addCommand(backCommand);
    // The same listener and Back command are attached to searchForm below, so Back from either
    // form returns straight to previous rather than to the About form.
    this.setCommandListener(this);

    // Add the "about" information
    String title = midlet.getAppProperty("MIDlet-Name");
    String version = midlet.getAppProperty("MIDlet-Version");

    this.append(title + " " + version + "\n");
    this.append(extraInfo);
    //search Forms
    searchForm.append(statusItem);
    searchForm.addCommand(backCommand);
    searchForm.setCommandListener(this);
  }

  public final void commandAction(Command command,
                               Displayable displayable) {
    if (command == backCommand) {
      // Stop the update checker by setting a flag in the class.
      // The flag indicates the Back command was pressed.
      if(updateChecker!=null){
        updateChecker.cancelled = true;
        updateChecker=null;
      }
      this.display.setCurrent(previous);
    }
    else if(command==updateCommand){
      // Show the search updates form
      searchForm.removeCommand(downloadCommand);
      searchForm.addCommand(searchCommand);
      statusItem.setText(pressStartText);
      display.setCurrent(searchForm);
    }
    else if(command==searchCommand){
      // Only one checker may run at a time, so a second Search press during a check is ignored.
      if(updateChecker!=null && updateChecker.isAlive()){
        // A check is already running
      }else{
        updateChecker=null;
        updateChecker = new UpdateChecker(this);
        updateChecker.start();
      }
    }else if(command==downloadCommand) {
      try {
        midlet.platformRequest(downloadUrl);
      }
      catch (ConnectionNotFoundException e) {
        e.printStackTrace();
        Alert errorPopup = new Alert(null,
                                     "Unable to download the new version automatically",
                                     null,
                                     AlertType.ERROR);
        // After the alert is dismissed, the About form is shown instead of the search form.
        display.setCurrent(errorPopup, this);
      }
    }
  }

  private UpdateChecker updateChecker;
}
