package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Serves as its own CommandListener and as the owner of its CommandMenu, so menu and soft-key
 * choices all end up in handleCommand.
 */
public final class FileBrowser extends Canvas implements BrowserListener, CommandListener {
	// commands
	private Command markCommand = new Command("Mark", Command.SCREEN, 1);
	private Command markAllCommand = new Command("Mark all", Command.SCREEN, 2);
	private Command removeAllCommand = new Command("Remove all", Command.SCREEN, 3);

	private Command doneCommand = new Command("Done", Command.OK, 3);
	public static final Command selectFolderCommand = new Command("Choose a folder", Command.ITEM, 1); // in folderMode
	public static final Command selectCurrentCommand = new Command("Select the current", Command.SCREEN, 2);
	private static final Command newFolderCommand = new Command("New Folder", Command.SCREEN, 2); // in folderMode
	private static Command deleteCommand = new Command("Remove", Command.ITEM, 4);
	/**
	 * setCommands compares by identity, so only this exact array turns folderMode on; a copy with
	 * the same commands would not.
	 */
	private static Command[] defaultCommands = new Command[] { newFolderCommand, selectCurrentCommand, selectFolderCommand };

	private BrowserCallback callback;
	private String title;

	private boolean folderMode = false;
	private boolean newFolderAllowed = false;
	private final int width;
	private final int height;

	/**
	 * selectedIndex indexes names; topIndex to endIndex (exclusive) is the window of rows drawn,
	 * kept visibleRows apart by moveUp and moveDown.
	 */
	private int selectedIndex = 0;
	private final int visibleRows;
	private int topIndex;
	private int endIndex;

	private String currentPath = "/";
	private String displayPath = "/";

	private String selectedPath;

	private int depth = 0;

	/**
	 * names keeps raw entries, with directories still ending in "/", while labels holds the
	 * ellipsized text drawn at the same index; the first dirCount positions are directories,
	 * including "..".
	 */
	private Vector names = new Vector();
	private Vector labels = new Vector();
	private int dirCount = 0;

	private int[] sortOrder;

	/**
	 * firstFileIndex to fileEndIndex is the half-open run of selectable entries found by populate;
	 * markAll, removeAll and dispatchCommand only touch marked inside this run.
	 */
	private int firstFileIndex;
	private int fileEndIndex;
	private boolean[] marked;
	private boolean noneMarked = true;

	private boolean multiSelect;
	private boolean showAllFiles;

	private Image folderIcon;
	private Image fileIcon;
	private Image cursor;
	private Image traversingIcon;
	private Image tickIcon;
	private Image phoneIcon;
	private Image memoryIcon;

	private boolean selectMode = false;

	private Font itemFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	private int titleHeight = titleFont.getHeight();
	private int itemHeight = itemFont.getHeight();
	private final int listHeight;
	private final int scrollBarX;
	private int scrollOffset;
	private final int scrollBarWidth;
	private int scrollThumbHeight;
	/**
	 * Set when a repaint is requested while hidden; showNotify clears it and loads the listing,
	 * and keyRepeated ignores repeats while it is set.
	 */
	private boolean needsRefresh = true;
	private boolean busy = false;

	private boolean showingHelp = false;
	private boolean hasCurrent = false;

	private FileFilter fileFilter = new FileFilter(null);
	private String[] extensions;
	private boolean showIcons = false;
	private Image[] itemIcons;

	private FileSystem fileSystem = null;

	private int menuY;
	private int menuWidth;
	private CommandMenu menu;
	private Command[] commands;
	/**
	 * Outside select mode the center key issues this command; doneCommand is translated to
	 * List.SELECT_COMMAND before reaching the callback.
	 */
	private Command confirmCommand = doneCommand; // default confirm command (select file)
	private boolean confirmEnabled = true;

	private static String separator = "/";
	private static String parentDirName = "..";

	private NewFolderDialog newFolderDialog;

	public FileBrowser(String title, FileSystem fileSystem, BrowserCallback callback,
			boolean showAllFiles, boolean multiSelect) {
		this.fileSystem = fileSystem;
		this.callback = callback;
		this.title = title;
		this.multiSelect = multiSelect;
		this.showAllFiles = showAllFiles;

		this.setFullScreenMode(true);
		width = this.getWidth();
		height = this.getHeight();

		// Example: width 240 gives 240/32.0 + 0.5 = 8.0, so the bar is 7 pixels wide and
		// scrollBarX is 240 - 7 - 1 = 232.
		scrollBarWidth = (int) (width / 32.0 + 0.5) - 1;
		scrollBarX = width - scrollBarWidth - 1;
		// Removes the title bar plus one title-height bar and one item row; with height 320, title
		// 20 and item 15 this gives 320 - 20 - 35 = 265.
		listHeight = height - titleHeight - (titleHeight + itemHeight);

		// create the menu
		menuY = height - titleHeight;
		// The menu spans three quarters of the width and is anchored at the top of the bottom bar.
		menuWidth = 3 * width / 4;
		menu = new CommandMenu(this, menuWidth, menuY, titleFont);
		menu.setOwner(this);
		// Must run after the menu exists because it calls menu.setCommands; without multiSelect
		// the null leaves commands null and the menu untouched.
		setCommands((Command[]) null); // with multiSelect this still adds the mark commands

		// The root path holds one slash, so computeDepth sets depth to 0.
		setPath(separator);
		requestRepaint();

		// Three title heights are reserved; with height 320, title 20 and item 15 this gives (320
		// - 60) / 15 = 17 rows.
		visibleRows = (height - 3 * titleHeight) / itemHeight;
		topIndex = 0;
		endIndex = visibleRows;

		// create the images for the browser
		try {
			// An IOException leaves the failing image and every one after it null and only prints
			// the stack trace.
			folderIcon = Image.createImage("/res/folder.png");
			fileIcon = Image.createImage("/res/file.png");
			traversingIcon = Image.createImage("/res/traversing.png");
			tickIcon = Image.createImage("/res/tick.png");
			phoneIcon = Image.createImage("/res/phone.png");
			memoryIcon = Image.createImage("/res/ms.png");
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The cursor image is sized from scrollBarX and itemHeight, so it must be built after both
		// are set.
		createCursor();
	}

	public FileBrowser(String title, FileSystem fileSystem, BrowserCallback callback) {
		this(title, fileSystem, callback, true, false);
	}

	public final void updateCursor() {
		createCursor();
	}

	private void setCommands(Command[] newCommands) {
		folderMode = (newCommands == defaultCommands);
		// Appending the mark commands last lets toggleSelectMode, markAll and populate address
		// them as length-2 and length-1 whatever the caller passed.
		if (multiSelect) // always have a markCommand & markAllCommand
		{
			if (newCommands == null) {
				commands = new Command[2];
				commands[0] = markCommand;
				commands[1] = markAllCommand;
			} else {
				commands = new Command[newCommands.length + 2];
				System.arraycopy(newCommands, 0, commands, 0, newCommands.length);
				commands[newCommands.length] = markCommand;
				commands[newCommands.length + 1] = markAllCommand;
			}
		} else {
			commands = newCommands;
		}
		// A null result keeps whatever commands the menu already had.
		if (commands != null) {
			menu.setCommands(commands);
			requestRepaint();
		}
	}

	/**
	 * Switches to folder-choosing mode; the NewFolderDialog exists only when a Display is given,
	 * and isCommandDisabled reports New Folder as disabled without it.
	 */
	public final void attach(Display dsp) {
		folderMode = true;
		setCommands(defaultCommands);
		if (dsp != null) {
			this.newFolderDialog = new NewFolderDialog(dsp);
		}
	}

	/**
	 * The new extensions and showIcons take effect on the next populate, which sorts, filters and
	 * rebuilds itemIcons from them; clearing itemIcons here stops stale per-row icons from being
	 * drawn.
	 */
	public final void setFilter(FileEntry[] entries) {
		fileFilter = null;
		extensions = null;
		// create new filter
		fileFilter = new FileFilter(entries);
		extensions = fileFilter.extensions;
		showIcons = fileFilter.showIcons;
		itemIcons = null;
		requestRepaint();
	}

	public final FileFilter getFilter() {
		return fileFilter;
	}

	public final void reload() {
		if (isShown()) {
			startLoading();
		}
	}

	/**
	 * Once showAllFiles is off, isSelectable matches files against the extensions; existing rows
	 * are only re-evaluated on the next move or populate.
	 */
	public final void applyFilter() {
		showAllFiles = false;
		requestRepaint();
	}

	public final String getSelectedPath() {
		return selectedPath;
	}

	/**
	 * A hidden canvas only records the request, so showNotify can repaint and reload when it
	 * appears.
	 */
	private void requestRepaint() {
		if (isShown()) {
			repaint();
		} else {
			needsRefresh = true;
		}
	}

	private void createCursor() {
		cursor = null;
		cursor = ImageFactory.createCursorImage(Theme.thumbColor, scrollBarX, itemHeight);
	}

	private void setPath(String path) {
		currentPath = path;
		computeDepth();
	}

	/**
	 * Counts slashes and subtracts one: "/" gives 0, "/c:/" gives 1 and "/c:/dir/" gives 2.
	 */
	private void computeDepth() {
		int d, p;
		String path = currentPath;
		d = 0;
		p = path.length();
		while (--p >= 0) {
			if (path.charAt(p) == '/') {
				d++;
			}
		}
		depth = d - 1;
	}

	public final void paint(Graphics g) {
		int bx;
		int by;
		int bw;
		int bh;
		int arc;
		int barrc;

		// The help box replaces the whole screen and returns early, leaving list and menu undrawn.
		if (showingHelp) {
			// The box is inset by one eighth on each side; width 240 gives bx 30 and bw 180.
			bx = width / 8;
			by = height / 8;
			bw = width - (width / 4);
			bh = height - (height / 4);
			barrc = width / 16;
			arc = height / 16;

			g.setColor(Theme.foregroundColor);
			g.drawRoundRect(bx - 1, by - 1, bw + 1, bh + 1, barrc, arc);
			g.setColor(Theme.backgroundColor);
			g.fillRoundRect(bx, by, bw, bh, barrc, arc);

			int fontColor = Theme.foregroundColor;
			String text = "The program has not received the necessary permissions to access and can not continue to continue to work. When asked, give permission to access (you may need a restart).";

			// Text is inset from the box edge by a quarter of the corner arc size.
			int tx = bx + (barrc >> 2); // text start
			int ty = by + (arc >> 2);
			int tw = bw - (barrc >> 2); // available text width

			g.setColor(fontColor);
			g.setFont(itemFont);

			int cursor = 0;

			// wrap the text into rows that fit the available width
			Vector rows = new Vector();
			StringBuffer stringBuf = new StringBuffer(text);
			String pre = null;
			// cursor scans for a space or the final character; the text before it is kept in pre
			// while it fits tw, and once it overflows, pre is emitted as a row and deleted with
			// its trailing space before scanning restarts; a first word wider than tw throws
			// IllegalArgumentException.
			while (stringBuf.length() > 0) {
				if (stringBuf.charAt(cursor) == ' ' || (cursor == stringBuf.length() - 1)) {
					char[] chars = new char[cursor];
					stringBuf.getChars(0, cursor, chars, 0);
					String w = new String(chars);

					if (itemFont.stringWidth(w) > tw) {
						if (pre != null) {
							rows.addElement(pre); // 1 row of text
							stringBuf.delete(0, pre.length() + 1);
							pre = w.substring(pre.length() + 1);
							cursor = -1;
							if (cursor == stringBuf.length() - 1) {
								rows.addElement(stringBuf.toString()); // final text added
								break;
							}
						} else {
							throw new IllegalArgumentException("Text has such long words that they don't fit");
						}
					} else {
						if (cursor == (stringBuf.length() - 1)) // true on last word
						{
							rows.addElement(stringBuf.toString());
							break;
						}
						pre = w;
					}
				}
				cursor++;
			}
			Enumeration e = rows.elements();
			int rowTextCount = ty;
			int rowPitch = itemFont.getHeight();
			while (e.hasMoreElements()) {
				g.drawString((String) e.nextElement(), tx, rowTextCount, 0);
				rowTextCount += rowPitch;
			}

			return;
		}

		g.setColor(Theme.backgroundColor);
		g.fillRect(0, 0, width, titleHeight);
		g.fillRect(0, height - titleHeight, width, titleHeight);
		g.setColor(Theme.titleColor);
		g.setFont(titleFont);
		// With no fixed title the header shows displayPath, the possibly shortened current
		// directory.
		g.drawString((title == null) ? displayPath : title, 0, 0, 0);

		{
			g.setColor(Theme.separatorColor);
			int menuy = height - titleHeight;
			g.drawLine(0, menuy, width, menuy);
			g.setColor(Theme.foregroundColor);
			if (menu.state == -2) { // menu open
				final String right = "Back";
				g.drawImage(tickIcon, width / 2, height - titleHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
				g.drawString(right, width, height, Graphics.RIGHT | Graphics.BOTTOM);
			} else {
				String left = null;
				String right = null;
				if (!menu.isEmptyMenu() && (commands != null)) {
					// A lone command shows its own label, matching the key handler which runs a
					// lone command directly instead of opening the menu.
					left = commands.length == 1 ? commands[0].getLabel() : "Options";
				}
				right = selectMode ? "Cancel" : "Close";
				if (left != null) {
					g.drawString(left, 0, height, Graphics.LEFT | Graphics.BOTTOM);
				}
				g.drawString(right, width, height, Graphics.RIGHT | Graphics.BOTTOM);
				// The center mark appears only on a non-empty list whose current entry is
				// selectable; a non-default confirm command shows its label instead when a file
				// row is current outside select mode.
				if (hasCurrent && (confirmEnabled || folderMode) && !names.isEmpty()) {
					String center = (confirmCommand != doneCommand) && !selectMode && selectedIndex >= dirCount ? confirmCommand.getLabel() : null;
					if (center == null) {
						g.drawImage(tickIcon, width / 2, height - titleHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
					} else {
						g.setFont(titleFont);
						g.drawString(center, width / 2, height, Graphics.HCENTER | Graphics.BOTTOM);
					}
				}
			}
		}

		g.setColor(Theme.backgroundColor);
		g.fillRect(0, titleHeight, width, height - (2 * titleHeight)); // clear existing items
		g.setFont(itemFont);
		g.setColor(Theme.foregroundColor);

		int y;
		// Clamping to names.size() keeps short listings from reading past the end of labels.
		int end = Math.min(endIndex, names.size());
		for (int i = topIndex, idx = 1; i < end; i++, idx++) {
			// idx starts at 1, so the first row is drawn one item below the title bar, the same
			// offset where the scrollbar track begins.
			y = titleHeight + idx * itemHeight;
			if (selectedIndex == i) {
				g.setColor(Theme.highlightColor);
				g.drawImage(cursor, 0, y, Graphics.LEFT | Graphics.TOP);
			}
			String label = (String) labels.elementAt(i);
			g.drawString(label, folderIcon.getWidth() + 2, y, 0);
			g.setColor(Theme.foregroundColor);

			Image img = fileIcon;
			// Directory rows come first; labels equal to "c:" and "e:" get the phone and memory
			// icons, other directories the folder icon.
			if (i < dirCount) {
				// roots get their own icons
				if (label.equals("c:")) {
					img = phoneIcon;
				} else if (label.equals("e:")) {
					img = memoryIcon;
				} else {
					img = folderIcon;
				}
			} else if (itemIcons != null) {
				if (itemIcons[i] == null) {
					img = fileIcon;
				} else {
					img = itemIcons[i];
				}
			}

			g.drawImage(img, 0, y + (itemHeight / 2), Graphics.LEFT | Graphics.VCENTER);
			if (selectMode && marked != null) {
				if (marked[i]) {
					g.drawImage(tickIcon, width - scrollBarWidth - 2, y + (itemHeight / 2), Graphics.RIGHT | Graphics.VCENTER);
				}
			}
		}

		// paint a scrollbar
		if (topIndex > 0 || endIndex < names.size()) {
			y = titleHeight + itemHeight;
			g.setColor(Theme.trackColor);
			g.fillRect(scrollBarX, y, scrollBarWidth, listHeight);

			g.setColor(Theme.thumbColor);
			g.fillRect(scrollBarX + 1, y + scrollOffset, scrollBarWidth - 2, scrollThumbHeight);
		}

		if (busy) {
			g.drawImage(traversingIcon, width, 0, Graphics.RIGHT | Graphics.TOP);
		}

		// paint menu if open
		menu.paint(g);
	}

	public final void keyPressed(int keyCode) {
		// The key that closes the help box is still handled normally afterwards.
		if (showingHelp) {
			hideHelp();
			callback.onDismissed();
		}

		// while the menu is active it takes all keys except the soft keys
		if (menu.isOpen()) {
			switch (keyCode) {
				case -11:
				case -7:
				case -6:
				case Canvas.KEY_POUND:
				case Canvas.KEY_STAR:
					break;
				default:
					menu.handleKey(keyCode);
					return;
			}
		}

		switch (keyCode) {
			case -37:
			case -2:
			case Canvas.KEY_NUM8:
				this.moveDown();
				return;
			case -36:
			case -1:
			case Canvas.KEY_NUM2:
				this.moveUp();
				return;
			case -7:
			case Canvas.KEY_POUND:
				// menu.state -2 opens the menu and 1 closes it; otherwise the key leaves select
				// mode or, outside it, dismisses the browser.
				switch (menu.state) {
					case -2:
						menu.open();
						return;
					case 1:
						menu.close();
						return;
					default:
						if (selectMode) {
							toggleSelectMode(false);
							return;
						}
						hideHelp();
						callback.onDismissed();
						return;
				}
			case -6:
			case Canvas.KEY_STAR:
				// With no commands the key does nothing; with exactly one it runs at once, as the
				// left label shows.
				if (commands == null) {
					return;
				}
				if (commands.length == 1) {
					handleCommand(commands[0]);
					return;
				}
				menu.open();
				return;
			case -5:
			case Canvas.KEY_NUM5:
				// Directories are entered only outside select mode; busy is set and flushed with
				// serviceRepaints so the traversing icon shows before loading starts.
				if (selectedIndex < dirCount // enterable dirs
						&& !selectMode) {
					busy = true;
					repaint();
					serviceRepaints();
					String dir = (String) names.elementAt(selectedIndex);
					if (dir.equals(parentDirName)) { // directory up was selected
						int lastJump;
						// Searches for the slash before the trailing one: "/c:/dir/" finds index 3
						// and becomes "/c:/", while "/c:/" finds index 0 and becomes "/".
						if ((lastJump = currentPath.lastIndexOf('/', currentPath.length() - 2)) != -1) {
							currentPath = currentPath.substring(0, lastJump + 1);
						} else {
							currentPath = "/";
						}
						depth--;
					} else if (selectedIndex < dirCount) { // directory down
						// Directory names keep their trailing slash, so the new path stays
						// slash-terminated for later concatenation.
						currentPath = currentPath + dir;
						depth++;
					}
					String path = currentPath;
					if (titleFont.stringWidth(path) > width) {
						int lastJump = path.lastIndexOf('/', path.length() - 2);
						// Keeps the first four characters and the last segment: "/c:/a/b/long/"
						// becomes "/c:/.../long/".
						path = path.substring(0, 4).concat("...").concat(path.substring(lastJump));
					}
					displayPath = path;
					startLoading();
					return;
				}
				if (hasCurrent) {
					if (selectMode) { // toggle tick on file/dir
						if (marked[selectedIndex]) {
							marked[selectedIndex] = false;

							// Unmarking rescans from dirCount to find out whether any mark
							// remains.
							noneMarked = true;
							for (int i = dirCount; i < marked.length; i++) {
								if (marked[i]) {
									noneMarked = false;
									break;
								}
							}
						} else {
							marked[selectedIndex] = true;
							noneMarked = false;
						}
						repaint();
						return;
					}
					handleCommand(confirmCommand);
					return;
				}
				break;
			default:
				break;
		}
	}

	public final void keyRepeated(int keyCode) {
		// ignore repeats until the first listing is loaded
		if (!needsRefresh) {
			switch (keyCode) {
				case -37:
				case -2:
				case Canvas.KEY_NUM8:
					moveDown();
					break;
				case -36:
				case -1:
				case Canvas.KEY_NUM2:
					moveUp();
					return;
				default:
					break;
			}
		}
	}

	public final void commandAction(Command cmd, Displayable d) {
		// Only commands raised on this canvas are handled; the menu is closed before the command
		// runs.
		if (d == this) {
			menu.close();
			handleCommand(cmd);
		}
	}

	private void handleCommand(Command cmd) {
		if (cmd == markCommand) {
			toggleSelectMode(false);
		} else if (cmd == markAllCommand) {
			if (selectMode) {
				markAll();
			} else {
				toggleSelectMode(true);
			}
		} else if (cmd == removeAllCommand) {
			// Clears only the selectable file run, then restores Mark all in the last slot.
			for (int i = firstFileIndex; i < fileEndIndex; i++) {
				marked[i] = false;
			}
			noneMarked = true;
			commands[commands.length - 1] = markAllCommand;
			repaint();
		} else if (cmd == doneCommand) {
			dispatchCommand(List.SELECT_COMMAND);
		} else if (cmd == newFolderCommand) {
			// The dialog is given the current directory and this browser.
			newFolderDialog.show(currentPath, this);
		} else {
			dispatchCommand(cmd);
		}
	}

	/**
	 * Swaps slot length-2 between markCommand and confirmCommand, so it relies on the two mark
	 * slots that setCommands appends when multiSelect is set.
	 */
	private void toggleSelectMode(boolean all) {
		if (selectMode) {
			commands[commands.length - 2] = markCommand;
			selectMode = false;
		} else {
			commands[commands.length - 2] = confirmCommand;
			selectMode = true;
			if (all) {
				markAll();
			}
		}
	}

	/**
	 * Only the selectable run is marked; the last slot then offers Remove all.
	 */
	private void markAll() {
		for (int i = firstFileIndex; i < fileEndIndex; i++) {
			marked[i] = true;
		}
		noneMarked = false;
		commands[commands.length - 1] = removeAllCommand;
		repaint();
	}

	private void moveUp() {
		if (names.size() == 0) {
			return;
		}
		// Wrapping from the first to the last entry moves the window so it ends at the list end.
		if (selectedIndex == 0) {
			selectedIndex = names.size() - 1;
			if (names.size() > visibleRows) {
				endIndex = names.size();
				topIndex = endIndex - visibleRows;
			}
		} else {
			selectedIndex--;
			// The window scrolls when the selection comes within two rows of the top: with
			// topIndex 5, moving from 7 to 6 gives 6 - 5 = 1, so topIndex becomes 4.
			if (topIndex != 0
					&& selectedIndex - topIndex < 2) {
				topIndex--;
				endIndex--;
			}
		}
		hasCurrent = isSelectable((String) names.elementAt(selectedIndex));
		updateScrollOffset();
		repaint();
	}

	private void moveDown() {
		if (names.size() == 0) {
			return;
		}
		if (selectedIndex >= names.size() - 1) {
			selectedIndex = 0;
			if (names.size() > visibleRows) {
				endIndex = visibleRows;
				topIndex = 0;
			}
		} else {
			selectedIndex++;
			// The window scrolls when the selection comes within three rows of endIndex: with
			// endIndex 17, moving to 15 gives 2, so endIndex becomes 18 and topIndex 1.
			if (endIndex < names.size()
					&& endIndex - selectedIndex < 3) {
				endIndex++;
				topIndex++;
			}
		}
		hasCurrent = isSelectable((String) names.elementAt(selectedIndex));
		updateScrollOffset();
		repaint();
	}

	private void updateScrollOffset() {
		// The offset is proportional to topIndex: listHeight 265, topIndex 10 and 53 labels give
		// 50.
		scrollOffset = (listHeight * topIndex) / labels.size();
	}

	public final void populate(
			Enumeration entries) {
		// A null enumeration leaves the current listing and all its state as they are.
		if (entries == null) {
			return;
		}
		names.removeAllElements();
		labels.removeAllElements();

		dirCount = 0;

		topIndex = 0;
		endIndex = visibleRows;
		selectedIndex = 0;

		firstFileIndex = 0;
		fileEndIndex = 0;
		scrollOffset = 0;
		scrollThumbHeight = 0;

		String entry;
		Vector sortableFiles = new Vector();
		// Below the root a ".." entry comes first and counts as a directory.
		if (!currentPath.equals("/")) {
			names.addElement(parentDirName); // splitting up names and labels assists sorting
			labels.addElement(parentDirName);
			dirCount++;
		}
		while (entries.hasMoreElements()) {
			entry = (String) entries.nextElement();
			// Directories keep the enumeration order and are labelled without their trailing
			// slash; files are collected and sorted before being appended after them.
			if (entry.endsWith("/")) {
				names.addElement(entry);
				labels.addElement(ellipsize(entry.substring(0, entry.length() - 1)));
				dirCount++;
			} else {
				sortableFiles.addElement(entry);
			}
		}
		// check for filter
		if (extensions == null) {
			FileSorter.sort(sortableFiles);
		} else {
			sortOrder = FileSorter.sort(sortableFiles, extensions, true);
			ImageUtil.adjustIndexes(sortOrder, dirCount);
		}

		Enumeration sortedFiles = sortableFiles.elements();
		while (sortedFiles.hasMoreElements()) {
			entry = (String) sortedFiles.nextElement();
			names.addElement(entry);
			labels.addElement(ellipsize(entry));
		}
		// scroll bar thumb height is dependent upon total items, recalculate
		scrollThumbHeight = Math.max(1, listHeight * visibleRows / labels.size());
		updateScrollOffset();

		marked = null;
		hasCurrent = false;

		if (names.size() > 0) {
			hasCurrent = isSelectable((String) names.elementAt(selectedIndex));

			// find the range of selectable entries
			for (int i = firstFileIndex; i < names.size(); i++) {
				if (isSelectable((String) names.elementAt(i))) {
					firstFileIndex = i;
					break;
				}
			}
			fileEndIndex = names.size();
			for (int i = firstFileIndex; i < names.size(); i++) {
				if (!isSelectable((String) names.elementAt(i))) {
					fileEndIndex = i;
					break;
				}
			}

			// A fresh array per listing, so marks never carry over into another directory.
			marked = new boolean[names.size()];

			if (showIcons) {
				itemIcons = null;
				itemIcons = new Image[names.size()];

				for (int i = firstFileIndex; i < fileEndIndex; i++) {
					FileEntry entry2 = fileFilter.find((String) names.elementAt(i));
					if (entry2 != null) {
						Image img = entry2.image;
						if (img != null) {
							itemIcons[i] = img;
						}
					}
				}
			}
		}
		noneMarked = true;
		selectMode = false;

		if (folderMode) {
			// isCommandDisabled reports New Folder as disabled while newFolderAllowed is true.
			newFolderAllowed = !FileSystem.isValidPath(currentPath);
		}
		if (multiSelect) {
			// Each new listing resets both mark slots and disables them when there are no
			// selectable files.
			commands[commands.length - 1] = markAllCommand;
			commands[commands.length - 2] = markCommand;
			boolean empty = firstFileIndex >= fileEndIndex;
			menu.disabled[commands.length - 1] = empty;
			menu.disabled[commands.length - 2] = empty;
		}

		busy = false;
		repaint();
	}

	private void startLoading() {
		// Each call creates and starts a new LoadTask for this browser.
		LoadTask load = new LoadTask(this);
		load.start();
	}

	final void showHelp() {
		showingHelp = true;

		repaint();
	}

	private String ellipsize(String str) {
		String dots = "...";
		int strw;
		int dotsw;
		dotsw = itemFont.stringWidth(dots);
		// In select mode twice the icon width plus padding is reserved, leaving room for the tick
		// mark.
		int maxTextW = selectMode ? scrollBarX - ((folderIcon.getWidth() + 2) << 1) : scrollBarX - folderIcon.getWidth();
		if ((strw = itemFont.stringWidth(str)) > maxTextW) {
			int sum = strw + dotsw;
			int correction = sum - maxTextW;
			int blipw = 1;
			int last = str.length() - 1;
			// Grows the tail width blipw one character at a time from the end until that tail is
			// wider than the overflow, leaving last as the cut position.
			while (last > 0 && itemFont.substringWidth(str, last, blipw) <= correction) {
				last--;
				blipw++;
			}
			int lastDot = str.lastIndexOf('.'); // cut at the extension where sensible
			// When a dot follows the first character and the suffix from it is at least blipw
			// characters long, the text is cut at the dot, dropping the extension; otherwise it is
			// cut at last.
			if (lastDot <= 0 || str.length() - lastDot < blipw) {
				str = str.substring(0, last);
			} else {
				str = str.substring(0, lastDot);
			}
			str = str.concat(dots);
		}
		return str;
	}

	private boolean isSelectable(String filename) {
		// the parent dir entry is never selectable
		if (filename.equals(parentDirName)) {
			return false;
		} else if (filename.endsWith("/")) {
			return folderMode;
		} else {
			if (extensions == null || showAllFiles) {
				return showAllFiles;
			}
			for (int i = 0; i < extensions.length; i++) {
				if (filename.toLowerCase().endsWith(extensions[i])
						|| filename.toUpperCase().endsWith(extensions[i])) {
					return true;
				}
			}
			return false;
		}
	}

	public final boolean isCommandDisabled(Command c) {
		// Choose a folder needs a directory as the current row, and the confirm command needs
		// confirmEnabled plus at least one mark.
		if (c == selectFolderCommand) {
			return !((String) names.elementAt(selectedIndex)).endsWith("/");
		} else if (c == confirmCommand) {
			return !(confirmEnabled && !noneMarked);
		} else if (c == newFolderCommand) {
			return newFolderAllowed || (newFolderDialog == null);
		}
		return false;
	}

	private void dispatchCommand(Command cmd) {
		String[] retval = null;
		if (selectMode) {
			if (names.size() > 0) {
				// one or more selected files
				Vector sel = new Vector();
				for (int i = firstFileIndex; i < fileEndIndex; i++) {
					if (marked[i]) {
						sel.addElement("file://" + currentPath + names.elementAt(i));
					}
				}
				if (sel.size() != 0) {
					retval = new String[sel.size()];
					sel.copyInto(retval);
				}
			}
		} else {
			retval = new String[1];
			if (names.size() > 0) {
				retval[0] = "file://" + currentPath + names.elementAt(selectedIndex);
			}
			if (folderMode) {
				// Select the current records the directory itself, and any other command records
				// the current entry.
				selectedPath = (cmd == selectCurrentCommand ? "file://" + currentPath : retval[0]);
			}
		}
		callback.onCommand(this, cmd, retval);
		// Also closes the menu and leaves select mode after every dispatched command.
		hideHelp();
	}

	protected final void sizeChanged(int newWidth, int newHeight) {
		// Only full-screen mode is restored; width, height and every layout value derived from
		// them stay as computed in the constructor.
		setFullScreenMode(true);
	}

	protected final void showNotify() {
		// A browser built without a FileSystem fails on first display with IllegalStateException.
		if (fileSystem == null) {
			throw new IllegalStateException("Cannot run whithout file structure");
		}
		// The first display or any repaint requested while hidden triggers a new load.
		if (needsRefresh) {
			needsRefresh = false;
			repaint();
			startLoading();
		}
	}

	private void hideHelp() {
		showingHelp = false;
		menu.close();
		if (selectMode) {
			toggleSelectMode(false);
		}
	}

	/**
	 * The path is slash-terminated and starts at "/".
	 */
	final String getCurrentPath() {
		return currentPath;
	}
}
