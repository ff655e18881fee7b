/*
 * Edits the frame list of an animated GIF on a canvas that shows the frames as a three-column grid
 * of thumbnails. A cursor moves over the frames and also over one extra slot after the last frame,
 * where new frames go. loadSequence builds the thumbnail list, the selection array and the grid
 * size, and paint draws nothing until it has run. Every later insert, remove or embed keeps the
 * animation, the thumbnails and the selection the same length. Keys move the cursor and the page,
 * toggle marks in selection mode, or open a CommandMenu whose choices are run by handleCommand and
 * filtered by isCommandDisabled. Saving goes from the folder picker (onCommand) to the saving form
 * (commandAction), which sets the loop count and output path before starting a SaveThread; delays
 * are edited through the properties form.
 */
package unnamed;

import com.norvovik.elementalgif.ElementalGIF;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

public final class FrameEditor
  extends BaseCanvas implements BrowserCallback, BrowserListener, CommandListener, ItemStateListener
{
  private ElementalGIF gif;
  private ImageSelectScreen frameCreator;
  /**
   * Progress screen shared with the ImageSelectScreen; saveFrames also writes its status text
   * here.
   */
  NextScreen waitScreen;
  
  private FileBrowser folderPicker;
  /**
   * Holds the folder chosen in the picker, then has the file title appended when the saving form
   * is confirmed; saveFrames uses it as the path prefix. It is set to null when saving is
   * cancelled.
   */
  String outputDir;
  String fileTitle;
  
  private Form savingForm;
  private TextField fileTitleField;
  ChoiceGroup preferencesGroup;
  private TextField loopCountField;
  /**
   * True when the saving form was opened with Save file, so OK also applies the loop settings;
   * false when it was opened with Save frames, where the form holds only the title field.
   */
  boolean showingSaveOptions;
  private Command okCommand;
  private Command cancelCommand;
  
  private TextField delayField;
  private Form propertiesForm;
  
  GifSequence animation;
  /**
   * Delay given to frames inserted at the end slot; the properties form edits it while the cursor
   * rests on that slot.
   */
  public int defaultDelay;
  
  /**
   * The copied frame and its thumbnail, set by Copy or Move and inserted by Embed; Embed is
   * disabled while clipboardFrame is null.
   */
  private GifFrame clipboardFrame;
  private Thumbnail clipboardThumb;
  
  /**
   * Parallel to the frames: entry i marks frame i. Each change in frame count builds a new array
   * of the new length.
   */
  private boolean[] selection;
  private boolean selectionMode;
  /**
   * Read by isCommandDisabled to block commands that need at least one mark.
   */
  private boolean noneMarked;
  
  private Vector thumbnails;
  private int thumbWidth;
  private int thumbHeight;
  private int leftMargin;
  private int rowGap;
  private int visibleRows;
  /**
   * Bounds of the visible page in frame indices. firstIndex changes only in steps of whole rows of
   * 3, and endIndex stays firstIndex + 3 * visibleRows.
   */
  private int firstIndex;
  private int endIndex;
  /**
   * Ranges from 0 to the frame count; a value equal to the count is the empty slot after the last
   * frame.
   */
  private int currentIndex;
  private int availableHeight;
  private int footerHeight;
  private Image downArrow;
  private Image upArrow;
  private Command newFrameCommand;
  private Command propertiesCommand;
  private Command saveFramesCommand;
  private Command saveFileCommand;
  private Command removeCommand;
  private Command moveCommand;
  private Command copyCommand;
  private Command embedCommand;
  private Command transactionsMenu;
  private Command oneByOneCommand;
  private Command markAllCommand;
  private Command removeAllCommand;
  private CommandGroup markMenu;
  private Command[] commands;
  private CommandMenu menu;
  /**
   * Position of the Mark entry in commands, where the Mark group, Mark all or Remove all is
   * swapped in as selection mode changes.
   */
  private final int markIndex;
  
  public FrameEditor(ElementalGIF g, Display d) {
    super("Editing", d);
    
    this.footerHeight = canvas.getHeight();
    
    this.folderPicker = new FileBrowser("Select a folder", 
      FileSystem.getRoots(), this);
    
    this.newFrameCommand = new Command("New frame", Command.SCREEN, 0);
    this.propertiesCommand = new Command("Properties", Command.ITEM, 0);
    this.saveFramesCommand = new Command("Save frames", Command.ITEM, 0);
    this.saveFileCommand = new Command("Save file", Command.SCREEN, 0);
    this.removeCommand = new Command("Remove", Command.ITEM, 0);
    this.moveCommand = new Command("Move", Command.ITEM, 0);
    this.copyCommand = new Command("Copy", Command.ITEM, 0);
    this.embedCommand = new Command("Embed", Command.ITEM, 0);
    this.transactionsMenu = new CommandGroup("Transactions", new Command[] {this.moveCommand, this.copyCommand, this.embedCommand });
    
    this.oneByOneCommand = new Command("One By One", Command.ITEM, 0);
    this.markAllCommand = new Command("Mark all", Command.ITEM, 0);
    this.removeAllCommand = new Command("Remove all", Command.ITEM, 0);
    this.markMenu = new CommandGroup("Mark", new Command[] { this.oneByOneCommand, this.markAllCommand });
    this.commands = new Command[] { this.newFrameCommand, this.propertiesCommand, this.saveFramesCommand, this.saveFileCommand, this.removeCommand, this.markMenu, this.transactionsMenu };
    
    // commands holds 7 entries and the Mark group is the sixth, so 7 - 2 = 5 points at it.
    this.markIndex = (this.commands.length - 2);
    
    this.gif = g;
    
    this.okCommand = new Command("ОК", Command.OK, 1); 
    this.cancelCommand = new Command("Cancel", Command.CANCEL, 2);
    // Delays are in hundredths of a second, as in GIF frame delays; the field accepts up to 5
    // digits.
    this.delayField = new TextField("Delay (1 / 100):", null, 5, TextField.NUMERIC);
    this.propertiesForm = new Form("Properties", new Item[] { this.delayField });
    this.propertiesForm.addCommand(this.okCommand);
    this.propertiesForm.addCommand(this.cancelCommand);
    this.propertiesForm.setCommandListener(this);
    this.savingForm = new Form("Saving");
    this.fileTitleField = new TextField("File Title", null, 32, TextField.NON_PREDICTIVE); 
    
    // Two digits limit the typed loop count to 99.
    this.loopCountField = new TextField("Number of visitors", null, 2, TextField.NUMERIC);
    
    // Index 1, Endless Animation, is the entry that commandAction, handleCommand and
    // itemStateChanged read.
    this.preferencesGroup = new ChoiceGroup("Preferences", Choice.MULTIPLE, new String[] { "Optimize", "Endless Animation" }, null);
    
    // At first the title field is the form's only item; handleCommand uses size() == 1 to know the
    // other two items are not yet added.
    this.savingForm.append(this.fileTitleField);
    this.savingForm.addCommand(this.okCommand);
    this.savingForm.addCommand(this.cancelCommand);
    this.savingForm.setCommandListener(this);
    this.savingForm.setItemStateListener(this);
    
    // Four thumbnail widths, one of them split into four margins, fill the width: on a 240-pixel
    // screen the thumbnails are 60 wide with 15-pixel margins, so 15+60+15+60+15+60 = 225.
    this.thumbWidth = (getWidth() / 4);
    this.leftMargin = (this.thumbWidth / 4);
    // Height left for the grid between the top margin and the footer.
    this.availableHeight = (this.screenHeight - (this.topMargin + this.footerHeight));
    try {
      this.downArrow = Image.createImage("/res/downArrow.png");
      this.upArrow = Image.createImage("/res/upArrow.png");
    } catch (IOException ex) {
      ex.printStackTrace();
    }
    
    this.waitScreen = new NextScreen("Wait", d);
    this.frameCreator = new ImageSelectScreen(this, d, this.waitScreen);
    
    this.folderPicker.attach(d);
    
    // The menu gets this editor as its listener and as its command filter, and it is laid out in 4
    // columns.
    this.menu = new CommandMenu(this, this.screenHeight - this.topMargin - 1, this.canvas);
    this.menu.listener = this;
    this.menu.setCommandFilter(this);
    this.menu.setCommands(this.commands);
    this.menu.columns = 4;
  }
  
  /**
   * Takes a new sequence and rebuilds all grid state for it. note, when not null, is a progress
   * screen whose text is updated during the work.
   */
  public final void loadSequence(GifSequence g, NextScreen note)
  {
    if (note != null) {
      note.setText("Pre-treatment");
      note.setHeading("Deoptimize GIF");
    }
    
    this.animation = g;
    this.animation.expandFrames();
    this.defaultDelay = 0;
    
    // Thumbnails keep the image's aspect ratio: a 100x50 image with 60-pixel thumbnails gives a
    // height of 60 * 0.5 = 30.
    double aspect = (double) g.getHeight() / g.getWidth();
    this.thumbHeight = ((int)(this.thumbWidth * aspect));
    
    // An exact division would leave no space between rows, so one row is dropped in that case.
    this.visibleRows = (this.availableHeight / this.thumbHeight);
    if (this.availableHeight % this.thumbHeight == 0) {
      this.visibleRows -= 1;
    }
    computeRows();
    
    // If the gap is under 5 pixels, one more row is dropped and the gap recomputed: with 250
    // pixels and 60-pixel thumbnails, 4 rows leave a gap of (250 - 240) / 4 = 2, so 3 rows with a
    // gap of (250 - 180) / 3 = 23 are used.
    if (this.rowGap < 5) {
      this.visibleRows -= 1;
      computeRows();
    }
    
    if (note != null) {
      note.setHeading("Creating thumbnails");
    }
    this.currentIndex = 0;
    showFirstPage();
    
    this.thumbnails = null;
    this.thumbnails = new Vector();
    
    int len = this.animation.frameCount();
    for (int i = 0; i < len; i++) {
      if (note != null) {
        note.setText("Handling frames" + (i + 1) + "/" + len);
      }
      // One thumbnail per frame, in frame order, so thumbnail i always draws frame i.
      this.thumbnails.addElement(new Thumbnail(this.animation, i, this.thumbWidth, this.thumbHeight));
    }
    
    // New sequences start outside selection mode with nothing marked.
    this.selection = new boolean[len];
    this.selectionMode = false;
    this.noneMarked = true;
  }
  
  /**
   * Inserts a frame at the cursor, shifting the frame under the cursor and all later ones right by
   * one.
   */
  public final void insertFrame(GifFrame frame)
  {
    // The new frame takes the delay of the frame it pushes aside, or defaultDelay when inserted at
    // the end slot.
    frame.delayTime = (
      this.currentIndex < this.animation.frameCount() ? 
      this.animation.getFrame(this.currentIndex).delayTime : 
      this.defaultDelay);
    this.animation.insertFrame(frame, this.currentIndex);
    Thumbnail t = new Thumbnail(frame, this.animation.getWidth(), this.animation.getHeight(), this.thumbWidth, this.thumbHeight);
    
    this.thumbnails.insertElementAt(t, this.currentIndex);
    
    // Marks move with their frames in selection mode: with 4 entries and the cursor at 1, entry 0
    // stays and entries 1 to 3 go to 2 to 4, leaving the new frame unmarked. Outside selection
    // mode the new array is all false.
    boolean[] newSelection = new boolean[this.animation.frameCount()];
    if (this.selectionMode) {
      System.arraycopy(this.selection, 0, newSelection, 0, this.currentIndex);
      System.arraycopy(this.selection, this.currentIndex, newSelection, this.currentIndex + 1, this.selection.length - this.currentIndex);
    }
    this.selection = newSelection;
    
    this.currentIndex += 1;
    
    // The cursor moves past the inserted frame; once it reaches endIndex the page scrolls by one
    // row.
    scrollDown();
  }
  
  /**
   * Writes one GIF file per marked frame in selection mode, otherwise only for the frame under the
   * cursor. It expects fileTitle and outputDir to be set by the saving form.
   */
  final void saveFrames()
  {
    FrameList q = new FrameList();
    
    if (this.selectionMode)
    {
      for (int i = 0; i < this.selection.length; i++) {
        if (this.selection[i])
        {
          q.addElement(new GifSequence(this.animation, i));
        }
      }
    }
    else {
      q.addElement(new GifSequence(this.animation, this.currentIndex));
    }
    
    this.display.setCurrent(this.waitScreen);
    this.waitScreen.setHeading("Saving");
    
    // A suffix is added only when there is more than one file. It is padded to the width of the
    // file count: with 12 files the third is suffixed "_03".
    boolean multipleFiles = q.size() > 1;
    int digits = countDigits(q.size());
    boolean failed = false;
    OutputStream out;
    for (int index = 1; !q.isQueueEmpty(); index++) {
      String suffix = multipleFiles ? "_" + zeroPad(index, digits) + index : "";
      String title = this.fileTitle + suffix + ".gif";
      String path = this.outputDir + suffix + ".gif";
      
      this.waitScreen.setText("Processing" + title);
      
      out = null;
      GifSequence frameFile = (GifSequence)q.poll();
      try
      {
        // A failed write shows the error and sets failed, but the loop goes on with the remaining
        // files.
        out = FileIO.openOutputStream(path);
        frameFile.write(out);
      }
      catch (IOException ex)
      {
        ex.printStackTrace();
        ElementalGIF.exceptionAlert.showError(ex);
        this.display.setCurrent(ElementalGIF.exceptionAlert, this);
        failed = true;
      } finally {
        try {
          if (out != null) {
            out.close();
          }
        }
        catch (IOException ex) {
          ex.printStackTrace();
        }
      }
    }
    
    this.display.setCurrent(this);
    // After a failed write the error is shown again, over the editor, so the wait screen set
    // before it cannot hide it; it stays in view until it is dismissed.
    if (failed) {
      this.display.setCurrent(ElementalGIF.exceptionAlert);
    }
  }
  
  /**
   * Spreads the height left over after visibleRows thumbnails evenly as the gap below each row.
   */
  private void computeRows() {
    this.rowGap = (
      (this.availableHeight - this.visibleRows * this.thumbHeight) / this.visibleRows);
  }
  
  /**
   * Counts decimal digits by raising a power of ten past the number: 12 passes 10 but not 100, so
   * it has 2 digits. Numbers under 10, 0 included, give 1.
   */
  private static int countDigits(int number)
  {
    int digits = 1;
    int place = 10;
    while (number >= place) {
      place *= 10;
      digits++;
    }
    return digits;
  }
  
  /**
   * Returns only the leading zeros, not the number itself; the caller appends the index after
   * them. For index 3 and width 2 it returns "0".
   */
  private static String zeroPad(int index, int digits)
  {
    int zeros = digits - countDigits(index);
    StringBuffer s = new StringBuffer(zeros);
    for (int i = 0; i < zeros; i++) {
      s.append('0');
    }
    return s.toString();
  }
  
  /**
   * Runs one menu command on the current cursor, selection and clipboard state. Null is ignored.
   */
  private void handleCommand(Command c) {
    if (c == null)
      return;
    if (c == this.newFrameCommand)
    {
      this.frameCreator.showImageList();
    }
    else if ((c == this.saveFileCommand) || (c == this.saveFramesCommand)) {
      if (c == this.saveFileCommand) {
        // The loop options are added only on the first Save file. After that they stay in the form
        // until a Save frames removes them.
        if (this.savingForm.size() == 1) {
          this.savingForm.append(this.preferencesGroup);
          this.savingForm.append(this.loopCountField);
        }
        // A loop count of 0 or less is shown as endless, with the count field locked at "0"; in
        // the GIF looping extension 0 means loop forever.
        if (this.animation.getLoopCount() <= 0) {
          this.preferencesGroup.setSelectedIndex(1, true);
          this.loopCountField.setString("0");
          this.loopCountField.setConstraints(TextField.UNEDITABLE);
        } else {
          this.preferencesGroup.setSelectedIndex(1, false);
          this.loopCountField.setString(String.valueOf(this.animation.getLoopCount()));
          this.loopCountField.setConstraints(TextField.NUMERIC);
        }
        this.showingSaveOptions = true;
      } else {
        // Save frames writes single frames, so the loop items are removed and only the title field
        // is left.
        while (this.savingForm.size() > 1) {
          this.savingForm.delete(this.savingForm.size() - 1);
        }
        this.showingSaveOptions = false;
      }
      this.display.setCurrent(this.folderPicker);
    }
    else if (c == this.removeCommand) {
      int len = this.animation.frameCount();
      // Outside selection mode there must be a frame under the cursor; the end slot has none.
      if ((this.selectionMode) || (this.currentIndex < len)) {
        if (this.selectionMode) {
          int off = 0;
          int removed = 0;
          // Each removal shifts later frames left, so i - off maps the original index to where the
          // frame is now. Example: marks at 0 and 2 with the cursor at 3 remove indices 0 and then
          // 1, and the cursor moves left by 2 to 1.
          for (int i = 0; i < this.selection.length; i++) {
            if (this.selection[i]) {
              int index = i - off;
              this.animation.removeFrame(index);
              this.thumbnails.removeElementAt(index);
              off++;
              if (i < this.currentIndex) {
                removed++;
              }
            }
          }
          if (off > 0) {
            this.selection = null;
            this.selection = new boolean[this.animation.frameCount()];
            this.noneMarked = true;
            this.currentIndex -= removed;
            // If the page now ends at or past the last thumbnail, it is moved so the last row
            // stays in view.
            if (this.endIndex >= this.thumbnails.size()) {
              showLastPage();
            }
          }
        } else {
          // The cursor index is kept, so it now points at the frame that followed, or at the end
          // slot.
          this.animation.removeFrame(this.currentIndex);
          this.thumbnails.removeElementAt(this.currentIndex);
          this.selection = new boolean[this.animation.frameCount()];
        }
        if (this.currentIndex > len) {
          this.currentIndex = len;
        }
        repaint();
      }
    }
    else if ((c == this.copyCommand) || (c == this.moveCommand)) {
      // Copy and Move work only on the single frame under the cursor, not in selection mode.
      if (this.selectionMode) {
        return;
      }
      
      GifFrame src = this.animation.getFrame(this.currentIndex);
      GifFrame frame = new GifFrame();
      frame.offsetX = src.offsetX;
      frame.offsetY = src.offsetY;
      frame.width = src.width;
      frame.height = src.height;
      frame.interlaced = src.interlaced;
      frame.sorted = src.sorted;
      frame.palette = src.palette;
      // useGlobalPalette is set to false instead of being copied, so the copy relies on the
      // palette assigned above.
      frame.useGlobalPalette = false;
      // Assigning the fields one by one means any array or object fields are shared with the
      // source frame, not duplicated.
      frame.cachedPixels = src.cachedPixels;
      frame.pixelIndices = src.pixelIndices;
      frame.compressedPixels = src.compressedPixels;
      frame.delayTime = src.delayTime;
      frame.disposalMethod = src.disposalMethod;
      frame.userInputFlag = src.userInputFlag;
      frame.hasTransparency = src.hasTransparency;
      frame.transparentIndex = src.transparentIndex;
      
      this.clipboardFrame = frame;
      // The clipboard holds the same Thumbnail object as the grid, not a copy.
      this.clipboardThumb = ((Thumbnail)this.thumbnails.elementAt(this.currentIndex));
      // Move is Copy followed by Remove of the frame under the cursor.
      if (c == this.moveCommand)
        handleCommand(this.removeCommand);
    } else if (c == this.embedCommand) {
      if (this.clipboardFrame == null) {
        return;
      }
      
      // Each Embed inserts the same clipboardFrame and clipboardThumb objects, so repeated embeds
      // put one frame instance at several positions. Marks are cleared and the cursor moves past
      // the inserted frame.
      this.animation.insertFrame(this.clipboardFrame, this.currentIndex);
      this.thumbnails.insertElementAt(this.clipboardThumb, 
        this.currentIndex);
      this.selection = new boolean[this.animation.frameCount()];
      this.currentIndex += 1;
      repaint();
    } else if (c == this.propertiesCommand) {
      // On the end slot the form edits defaultDelay instead, and its title becomes "Default".
      if (this.currentIndex < this.animation.frameCount()) {
        this.propertiesForm.setTitle("Properties");
        this.delayField.setString(String.valueOf(this.animation.getFrame(this.currentIndex).delayTime));
      } else {
        this.propertiesForm.setTitle("Default");
        this.delayField.setString(String.valueOf(this.defaultDelay));
      }
      this.display.setCurrent(this.propertiesForm);
    } else if ((c == this.oneByOneCommand) || 
      (c == this.markAllCommand)) {
      // Both choices enter selection mode. Mark all marks every frame and offers Remove all in the
      // Mark position; One By One clears the marks and offers Mark all there.
      this.selectionMode = true;
      if (c == this.markAllCommand) {
        setAllSelected(true);
        this.menu.replaceCommand(this.removeAllCommand, this.markIndex);
      } else {
        setAllSelected(false);
        this.menu.replaceCommand(this.markAllCommand, this.markIndex);
      }
      repaint();
    } else if (c == this.removeAllCommand) {
      setAllSelected(false);
      this.menu.replaceCommand(this.markAllCommand, this.markIndex);
      repaint();
    }
  }
  
  public final void itemStateChanged(Item item)
  {
    if (item == this.preferencesGroup) {
      // Endless animation makes the count field uneditable; otherwise it takes numeric input.
      if (this.preferencesGroup.isSelected(1)) {
        this.loopCountField.setConstraints(TextField.UNEDITABLE);
      } else {
        this.loopCountField.setConstraints(TextField.NUMERIC);
      }
    }
  }
  
  /**
   * Handles commands from three screens: the editor canvas, the properties form and the saving
   * form.
   */
  public final void commandAction(Command c, Displayable d)
  {
    if (d == this) {
      // The menu is closed before any command from it runs.
      this.menu.close();
      
      handleCommand(c);
    }
    if (d == this.propertiesForm) {
      if (c == this.okCommand) {
        String tval = this.delayField.getString();
        // An empty delay keeps the form on screen with nothing changed.
        if (tval.length() == 0) {
          return;
        }
        int delayTime = Integer.parseInt(tval);
        // In selection mode the delay goes to every marked frame; otherwise to the frame under the
        // cursor, or to defaultDelay on the end slot.
        if (this.selectionMode) {
          for (int i = 0; i < this.selection.length; i++) {
            if (this.selection[i])
              this.animation.getFrame(i).delayTime = delayTime;
          }
        } else if (this.currentIndex == this.animation.frameCount()) {
          this.defaultDelay = delayTime;
        } else {
          this.animation.getFrame(this.currentIndex).delayTime = delayTime;
        }
        this.display.setCurrent(this);
        return;
      }
      if (c == this.cancelCommand) {
        this.display.setCurrent(this);
      }
    } else if (d == this.savingForm) {
      if (c == this.okCommand) {
        if (this.showingSaveOptions) {
          if (this.preferencesGroup.isSelected(1)) {
            this.animation.setLoopCount(0);
          } else {
            String loopText = this.loopCountField.getString();
            // A non-endless count must be a positive number; otherwise the form stays open and
            // nothing is saved.
            if ((loopText.length() == 0) || 
              (Integer.parseInt(loopText) <= 0)) {
              return;
            }
            this.animation.setLoopCount(Integer.parseInt(loopText));
          }
        }
        String title = this.fileTitleField.getString();
        if (title.length() == 0) {
          return;
        }
        this.fileTitle = title;
        // outputDir becomes the folder path followed by the title, which saveFrames then uses as
        // the path prefix.
        this.outputDir += this.fileTitle;
        new SaveThread(this, this).start();
      } else {
        // Any other command cancels the save and drops the chosen folder.
        this.outputDir = null;
        this.display.setCurrent(this);
      }
    }
  }
  
  /**
   * Sets every mark to s and updates noneMarked to match.
   */
  private void setAllSelected(boolean s) {
    for (int i = 0; i < this.selection.length; i++) {
      this.selection[i] = s;
    }
    // isCommandDisabled uses noneMarked to block commands that need marks.
    this.noneMarked = (!s);
  }
  
  /**
   * Draws the visible page of thumbnails row by row, then the mark and cursor frames, the scroll
   * arrows, the footer and the menu.
   */
  protected final void paint(Graphics g) {
    super.paint(g);
    
    if (this.thumbnails == null) {
      return;
    }
    
    int i = this.firstIndex;
    
    // Draws at most visibleRows rows of 3: with 10 frames and 3 rows from index 0, end is 0 +
    // min(10, 9) = 9.
    int end = i + Math.min(
      this.thumbnails.size() - this.firstIndex, 3 * this.visibleRows);
    
    int horizontalPos = this.leftMargin;
    int verticalPos = this.topMargin;
    // The loop runs once more at i == end with no thumbnail, so the cursor can still be drawn on
    // the end slot when it falls on this page.
    while (i <= end) {
      if (i != end) {
        Thumbnail t = (Thumbnail)this.thumbnails.elementAt(i);
        g.setColor(Theme.borderColor);
        g.drawRect(horizontalPos - 1, verticalPos - 1, 
          t.width + 1, t.height + 1);
        g.drawRGB(t.pixels, 0, t.width, horizontalPos, verticalPos, 
          t.width, t.height, true);
        if ((i < this.selection.length) && (this.selection[i])) {
          g.setColor(Theme.markColor);
          g.drawRect(horizontalPos - 2, verticalPos - 2, 
            this.thumbWidth + 3, this.thumbHeight + 3);
          g.drawRect(horizontalPos - 3, verticalPos - 3, 
            this.thumbWidth + 5, this.thumbHeight + 5);
        }
      }
      if (i == this.currentIndex) {
        g.setColor(Theme.cursorColor);
        g.drawRect(horizontalPos - 1, verticalPos - 1, 
          this.thumbWidth + 1, this.thumbHeight + 1);
        g.drawRect(horizontalPos - 2, verticalPos - 2, 
          this.thumbWidth + 3, this.thumbHeight + 3);
      }
      i++;
      horizontalPos += this.thumbWidth + this.leftMargin;
      // Rows break on absolute indices divisible by 3. This lines up only because firstIndex is
      // always a multiple of 3.
      if (i % 3 == 0) {
        horizontalPos = this.leftMargin;
        verticalPos += this.rowGap + this.thumbHeight;
      }
    }
    
    // After the loop i is end + 1, so i <= size means frames or the end slot lie beyond this page:
    // with 10 frames and end 9, i = 10 shows the arrow.
    if (i <= this.thumbnails.size()) {
      g.drawImage(this.downArrow, this.screenWidth - 20, 
        this.screenHeight - this.footerHeight - 20, 0);
    }
    
    if (this.firstIndex > 0) {
      g.drawImage(this.upArrow, this.screenWidth - 20, this.topMargin, 
        0);
    }
    
    g.setColor(Theme.foregroundColor);
    g.drawLine(0, this.screenHeight - this.footerHeight, 
      this.screenWidth, this.screenHeight - this.footerHeight);
    // The right soft-key label matches its action: leaving selection mode, or closing the editor.
    g.drawString(this.selectionMode ? "Cancel" : "Close", 
      this.screenWidth, this.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
    
    this.menu.paint(g);
  }
  
  /**
   * Handles cursor movement, marking, menu toggling, leaving selection mode and removal. While the
   * menu is open it gets every key except the soft keys, * and #, which fall through to the
   * handling below.
   */
  protected final void keyPressed(int keyCode) {
    if (this.menu.isOpen()) {
      switch (keyCode) {
      case -6: case -7:
      case KEY_POUND: case KEY_STAR:
        break;
      default: 
        this.menu.handleKey(keyCode);
        return;
      }
    }
    
    switch (keyCode) {
    case -5: case KEY_NUM5:
      if (this.selectionMode) {
        // the slot after the last frame cannot be marked
        if (this.currentIndex >= this.selection.length) {
          break;
        }
        this.selection[this.currentIndex] = (!this.selection[this.currentIndex]);
        
        if (this.selection[this.currentIndex]) {
          // When the last unmarked frame is marked, the Mark position switches to Remove all.
          boolean allSelected = true;
          for (int i = 0; i < this.selection.length; i++) {
            if (!this.selection[i]) {
              allSelected = false;
              break;
            }
          }
          if (allSelected) {
            this.menu.replaceCommand(this.removeAllCommand, this.markIndex);
          }
          this.noneMarked = false;
        } else {
          this.menu.replaceCommand(this.markAllCommand, this.markIndex);
          // After an unmark, noneMarked ends true only if no entry is marked: the scan stops with
          // false at the first marked entry.
          for (int i = 0; i < this.selection.length; i++) {
            if (this.selection[i]) {
              this.noneMarked = false;
              break;
            }
            this.noneMarked = true;
          }
        }
        
        repaint();
      } else {
        this.menu.toggle();
      }
      break;
    case -6: case KEY_STAR:
      this.menu.toggle();
      break;
    case -1: case KEY_NUM2: // -1, вверх
      // Up moves one row. From the top row it wraps to the same column in the last row, capped at
      // the end slot: with 7 frames, column 1 gives 6 + 1 = 7 and column 2 gives min(7, 8) = 7.
      if (this.currentIndex >= 3) {
        this.currentIndex -= 3;
        scrollUp();
      } else {
        this.currentIndex = Math.min(this.thumbnails.size(), this.thumbnails.size() / 3 * 3 + this.currentIndex);
        showLastPage();
      }
      repaint();
      break;
    case -3: case KEY_NUM4:
      if (this.currentIndex > 0) {
        this.currentIndex -= 1;
        scrollUp();
      } else {
        // Left from the first frame wraps to the end slot; Right from the end slot wraps back to
        // 0.
        this.currentIndex = this.thumbnails.size();
        showLastPage();
      }
      repaint();
      break;
    case -4: case KEY_NUM6:
      if (this.currentIndex < this.thumbnails.size()) {
        this.currentIndex += 1;
        scrollDown();
      } else {
        this.currentIndex = 0;
        showFirstPage();
      }
      repaint();
      break;
    case -2: case KEY_NUM8: // -2, вниз
      // Down moves one row when that stays within the end slot; otherwise it wraps to the same
      // column in the first row, as with 7 frames where 5 becomes 5 % 3 = 2.
      if (this.currentIndex + 3 <= this.thumbnails.size()) {
        this.currentIndex += 3;
        scrollDown();
      } else {
        this.currentIndex %= 3;
        showFirstPage();
      }
      repaint();
      break;
    case -7: case KEY_POUND: // -7, правая
      // Outside selection mode this passes control to the ElementalGIF instance through
      // onDismissed.
      if (this.selectionMode) {
        setAllSelected(false);
        this.menu.replaceCommand(this.markMenu, this.markIndex);
        this.selectionMode = false;
        repaint();
      } else {
        this.gif.onDismissed();
      }
      break;
    case -8:
      // Runs Remove only when it is available.
      if (!isCommandDisabled(this.removeCommand)) {
        handleCommand(this.removeCommand);
      }
      break;
    }
  }
  
  /**
   * Only the direction keys repeat when held, so marking, the menu and removal fire once per
   * press.
   */
  protected final void keyRepeated(int keyCode)
  {
    switch (keyCode) {
    case -1: case -2: case -3: case -4: 
    case KEY_NUM2: case KEY_NUM4: case KEY_NUM6: case KEY_NUM8:
      keyPressed(keyCode);
    }
  }
  
  /**
   * The page moves one row at a time. This keeps the cursor in view because each move changes it
   * by at most 3.
   */
  private void scrollUp() {
    if (this.currentIndex < this.firstIndex) {
      this.firstIndex -= 3;
      this.endIndex -= 3;
    }
  }
  
  /**
   * endIndex is exclusive, so reaching it moves the page down one row.
   */
  private void scrollDown() {
    if (this.currentIndex >= this.endIndex) {
      this.firstIndex += 3;
      this.endIndex += 3;
    }
  }
  
  private void showFirstPage() {
    this.firstIndex = 0;
    this.endIndex = (this.visibleRows * 3);
  }
  
  /**
   * Shows the last rows, with the end slot in the final row. With 10 frames and 3 rows, firstIndex
   * is (3 - 2) * 3 = 3, so rows 3-5, 6-8 and 9-11 are shown.
   */
  private void showLastPage() {
    this.firstIndex = (Math.max(0, (this.thumbnails.size() / 3 - (this.visibleRows - 1)) * 
      3));
    this.endIndex = (this.firstIndex + this.visibleRows * 3);
  }
  
  // Returns true when the command is currently unavailable.
  public final boolean isCommandDisabled(Command c)
  {
    // In selection mode Transactions is blocked. With no marks, Save frames, Properties and Remove
    // are blocked too.
    if (this.selectionMode) {
      if (c == this.transactionsMenu) {
        return true;
      }
      if (this.noneMarked) {
        if ((c == this.saveFramesCommand) || (c == this.propertiesCommand) || 
          (c == this.removeCommand)) {
          return true;
        }
      }
    }
    // These commands need a frame under the cursor, so they are blocked on the end slot even in
    // selection mode; Move and Copy are also blocked in selection mode.
    if ((c == this.saveFramesCommand) || (c == this.removeCommand) || 
      (c == this.moveCommand) || (c == this.copyCommand)) {
      if ((this.selectionMode) && 
        ((c == this.copyCommand) || (c == this.moveCommand)))
        return true;
      if (this.currentIndex == this.thumbnails.size()) {
        return true;
      }
      return false;
    }
    if (c == this.embedCommand) {
      if (this.clipboardFrame == null) {
        return true;
      }
      return false;
    }
    return false;
  }
  
  /**
   * Called by the folder picker. Choosing a folder stores its path, clears the title and opens the
   * saving form; other picker commands are ignored.
   */
  public final void onCommand(Displayable b, Command c, String[] path)
  {
    if ((c == FileBrowser.selectCurrentCommand) || 
      (c == FileBrowser.selectFolderCommand)) {
      this.outputDir = this.folderPicker.getSelectedPath();
      this.fileTitleField.setString("");
      this.display.setCurrent(this.savingForm);
    }
  }
  
  /**
   * Brings the editor back to the screen.
   */
  public final void onDismissed() {
    this.display.setCurrent(this);
  }
}
