/*
 * Sets up a MIDlet GIF editor: the constructor gets the display, loads a UI theme, and builds the
 * main menu, a file browser filtered to GIF files, a new-file form, preferences and an about
 * screen, then shows the menu. commandAction sends menu choices to those screens and turns the
 * new-file form's width and height into an empty GifSequence loaded into the FrameEditor. The file
 * browser reports a choice through onCommand, which hands the paths to a LoadThread. The accessors
 * at the end expose the shared display, editor, wait screen, error alert and menu.
 */
package com.norvovik.elementalgif;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import unnamed.BrowserCallback;
import unnamed.GifContentHandler;
import unnamed.PreferencesForm;
import unnamed.FileEntry;
import unnamed.FileSystem;
import unnamed.LoadThread;
import unnamed.NextScreen;
import unnamed.GifSequence;
import unnamed.UpdateScreen;
import unnamed.FrameEditor;
import unnamed.GifFormatException;
import unnamed.Theme;
import unnamed.MenuList;
import unnamed.ErrorAlert;
import unnamed.FileBrowser;

public class ElementalGIF extends MIDlet
	implements BrowserCallback, CommandListener
{
	private Display display;
	/**
	 * This initializer runs before the constructor body, so display is still null when the
	 * NextScreen is built.
	 */
	private NextScreen waitScreen = new NextScreen("Wait", display);
	/**
	 * High-level menu.
	 * Contains items:
	 *  * Open
	 *  * Create
	 *  * Preferences
	 *  * About
	 */
	private MenuList menu;
	
	/**
	 * Kept in the same order as menuIcons and as the index cases in commandAction, so index 0 is
	 * Open and index 3 is About.
	 */
	private static final String[] menuLabels =
		{ "Open", "Create", "Preferences","About" };
	private static final String[] menuIcons = new String[]
		{ "/res/egOpen.png", "/res/egCreate.png", "/res/egWrench.png",
		  "/res/egAbout.png" };


	/**
	 * Submenu #1: System file selector.
	 */
	private FileBrowser fileSelector = new FileBrowser("Selection GIF",
		FileSystem.getRoots(), this);

	/**
	 * Alert for if a corrupt file is selected.
	 */
	private Alert errorAlert = new Alert(
			"Mistake",
			"The file could not open",
			null, AlertType.ERROR
	);
	
	/**
	 * Static, so it is shared by the class and can be reached without an instance.
	 */
	public static ErrorAlert exceptionAlert = new ErrorAlert();

	/**
	 * Submenu #2: "New file" screen
	 */
	private Form newFileForm = new Form("New file");
	/**
	 * Width and height take at most 3 decimal characters each, and the delay takes at most 5
	 * digits.
	 */
	private TextField
		widthField = new TextField("Width:", null, 3, TextField.DECIMAL),
		heightField = new TextField("Height:", null, 3, TextField.DECIMAL),
		delayField = new TextField("Delay frame by default (1 / 100):",
			null, 5, TextField.NUMERIC);
	/**
	 * OK has priority 0 and Back has priority 1, so OK ranks first where the device orders
	 * commands by priority.
	 */
	private Command
		okCommand = new Command("\u041e\u041a", Command.OK, 0),
		backCommand = new Command("Back", Command.BACK, 1);

	/**
	 * Submenu #3: Preferences
	 */
	private PreferencesForm preferences;
	
	/**
	 * Submenu #4: Version information
	 */
	private UpdateScreen aboutScreen;

	private FrameEditor editor; 

	/**
	 * High-level exit.
	 */
	private Command exitCommand = new Command("Exit", Command.EXIT, 0);

	public ElementalGIF ()
	{
		try
		{
			// Fetched first because the menu, the editor and the preferences form are all given
			// this display.
			display = Display.getDisplay(this);

			// The theme is read from a bundled resource before the menu and the other screens are
			// built.
			Theme.load(
					this.getClass().getResourceAsStream(
							"/res/egUiconfig.xml"
					)
			);

			menu = new MenuList(display, menuLabels,
					menuIcons, "/res/egHighlight.png");
			menu.addCommand(exitCommand);
			// This one listener serves both the menu and the new-file form; commandAction tells
			// them apart by which displayable is passed in.
			menu.setCommandListener(this);
								
			newFileForm.append(widthField);
			newFileForm.append(heightField);
			newFileForm.append(delayField);
			newFileForm.addCommand(okCommand);
			newFileForm.addCommand(backCommand);
			newFileForm.setCommandListener(this);

			aboutScreen = new UpdateScreen(this, menu, "ElementalGIF " +
				"- program to create and edit GIF-animations. The program "+
				"is designed to work with Sony Ericsson phones with JP-6 and" +
				" above. Work with earlier models of phones and other producers " +
				"with access to the file system is possible but not guaranteed. " +
				"this time the program is in a beta test, please tell about the " +
				"bugs in the theme of the forum seclub.org.  " +
				"Author Program - Ivar (translated to english by quill_fox)");
			aboutScreen.downloadUrl =
				"http://app-vendor.example/elementalgif/ElementalGIF.jad";
			aboutScreen.addCommand(aboutScreen.updateCommand);

			// The single filter entry matches the "gif" extension with its own icon. It is applied
			// before reload so the reloaded listing is built with it.
			fileSelector.setFilter(
				new FileEntry[]
		        {
			       new FileEntry
			       (
			    	  "GIF",
			    	  new String[] { "gif" },
					  Image.createImage("/res/gificon.png")
			       )
		        }
			);
			fileSelector.applyFilter();
			fileSelector.reload();
	
			// The editor gets this MIDlet as well as the display.
			editor = new FrameEditor(this, display);
			preferences = new PreferencesForm(display, menu);
			// The menu is the first screen shown.
			display.setCurrent(menu);
			// The content handler is only registered when the platform reports a CHAPI version
			// property, and last, so a file it opens finds the editor built and the menu shown.
			if (System.getProperty("microedition.chapi.version") != null)
			{
				new GifContentHandler(this);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	/**
	 * All setup happens in the constructor, so resuming after a pause builds nothing again.
	 */
	public void startApp ()
	{
		// do nothing
	}

	public void pauseApp ()
	{
		// do nothing
	}

	public void destroyApp (boolean unconditional)
	{
		// do nothing
	}

	/**
	 * Commands from screens other than the menu and the new-file form are ignored here.
	 */
	public void commandAction(Command c, Displayable d)
	{
		if (d == menu)
		{
			// A selected index outside 0 to 3 changes nothing.
			if (c == List.SELECT_COMMAND)
				switch (menu.selectedIndex)
				{
					case 0:
						display.setCurrent(fileSelector);
						break;
					case 1:
						display.setCurrent(newFileForm);
						break;
					case 2:
						display.setCurrent(preferences);
						break;
					case 3:
						display.setCurrent(aboutScreen);
						break;
				}
			else if (c == exitCommand)
				notifyDestroyed();
		}
		else if (d == newFileForm)
		{
			if (c == okCommand)
			{
				try
				{
					// For example, width "120" and height "160" give GifSequence(120, 160). An
					// empty or non-numeric field throws NumberFormatException, which prints a
					// message and leaves the form on screen.
					final int w = Integer.parseInt(widthField.getString());
					final int h = Integer.parseInt(heightField.getString());
					try
					{
						editor.loadSequence(
							new GifSequence(w, h),
							waitScreen
						);
					}
					catch (GifFormatException e)
					{ 
						System.err.println
							("Strange, but newly created file can't be opened");
						e.printStackTrace();
						// Returning here keeps the new-file form on screen.
						return;
					}
					// The delay is optional: an empty field keeps the editor's current
					// defaultDelay. A value of 10 means 10 hundredths of a second, which is 0.1 s.
					String delay = delayField.getString();
					if (delay.length() > 0)
						editor.defaultDelay = Integer.parseInt(delay);
					display.setCurrent(editor);
				}
				catch (NumberFormatException e)
				{
					System.out.println("Invalid parameters were entered");
				}
			}
			else if (c == backCommand)
				display.setCurrent(menu);
		}
	}

	//========================================================
	//  Interface implementations
	//========================================================

	/**
	 * BrowserCallback
	 */
	public final void onCommand(Displayable d,Command c,String[] filepath)
	{
		// Loading runs on a new thread, so this callback returns without waiting for the file to
		// load.
		new LoadThread(this, filepath).start();
	}
	
	/**
	 * BrowserCallback
	 */
	public final void onDismissed()
	{
		// Dismissing the browser always returns to the main menu.
		display.setCurrent(menu);
	}

	//========================================================
	//  Accessors for helper classes
	//========================================================

	public NextScreen getWaitScreen()
	{
		return waitScreen;
	}

	/**
	 * Returns the Display fetched in the constructor.
	 */
	public Display getDisplay()
	{
		return display;
	}

	public FrameEditor getEditor()
	{
		return editor;
	}

	public Alert getErrorAlert()
	{
		return errorAlert;
	}

	public MenuList getMenu()
	{
		return menu;
	}

}
