/*
 * A grid of commands, columns per row, drawn upward from the y passed as its bottom edge. The
 * owning canvas forwards keys to handleKey and calls paint, which draws only while isOpen.
 * Choosing a CommandGroup swaps its commands in as a submenu. Choosing a plain command closes the
 * menu and passes the command to listener, with the owner canvas as the source. disabled and the
 * filter together decide which entries can be chosen.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The options menu drawn over a full-screen canvas, above the soft key bar.
 */
public final class CommandMenu {
	public CommandListener listener;
	/** Commands laid out per row */
	public int columns = 1;
	/** 0 closed, 1 open, -2 inside a submenu */
	public int state = 0;
	/** One flag per command: set, the command is unavailable */
	public boolean[] disabled;

	private final Canvas owner;
	private final int width;
	private final int bottom;
	private final Font font;
	private BrowserListener filter;
	private Command[] commands;
	private CommandGroup group;
	private int selected;

	public CommandMenu(Canvas owner, int width, int y, Font font) {
		this.owner = owner;
		this.width = width;
		this.bottom = y;
		this.font = font;
	}

	public CommandMenu(Canvas owner, int y, Font font) {
		this(owner, owner.getWidth(), y, font);
	}

	/**
	 * The browser both receives the commands and filters them.
	 */
	public final void setOwner(FileBrowser browser) {
		listener = browser;
		filter = browser;
	}

	public final void setCommandFilter(BrowserListener filter) {
		this.filter = filter;
	}

	/**
	 * Keeps the array itself, so changes to its slots show in the menu.
	 */
	public final void setCommands(Command[] commands) {
		this.commands = commands;
		// A new array is made here, so every disabled flag is cleared whenever the command list is
		// replaced; replaceCommand keeps the flag of the slot it fills.
		disabled = new boolean[commands.length];
	}

	public final void replaceCommand(Command command, int index) {
		commands[index] = command;
		owner.repaint();
	}

	public final void open() {
		state = 1;
		group = null;
		selected = 0;
		owner.repaint();
	}

	public final void close() {
		state = 0;
		group = null;
		owner.repaint();
	}

	public final void toggle() {
		if (isOpen()) {
			close();
		} else {
			open();
		}
	}

	public final boolean isOpen() {
		return state != 0;
	}

	public final boolean isEmptyMenu() {
		return commands == null || commands.length == 0;
	}

	private Command[] items() {
		return group != null ? group.commands : commands;
	}

	private boolean isAvailable(int index) {
		// The disabled flags index the top-level commands, so they apply only outside a submenu;
		// inside a group only the filter decides.
		if (group == null && disabled[index]) {
			return false;
		}
		return filter == null || !filter.isCommandDisabled(items()[index]);
	}

	public final void handleKey(int keyCode) {
		int count = items().length;
		switch (keyCode) {
			case -1:
			case Canvas.KEY_NUM2:
				// Moves one row up with wraparound: 5 items, 2 columns, selected 0 gives (0 - 2 +
				// 5) % 5 = 3. Moving left from 0 gives (0 + 5 - 1) % 5 = 4.
				selected = (selected - columns % count + count) % count;
				break;
			case -2:
			case Canvas.KEY_NUM8:
				selected = (selected + columns) % count;
				break;
			case -3:
			case Canvas.KEY_NUM4:
				selected = (selected + count - 1) % count;
				break;
			case -4:
			case Canvas.KEY_NUM6:
				selected = (selected + 1) % count;
				break;
			case -5:
			case Canvas.KEY_NUM5:
				// Pressing on an unavailable entry does nothing, not even a repaint.
				if (!isAvailable(selected)) {
					return;
				}
				Command command = items()[selected];
				if (command instanceof CommandGroup) {
					group = (CommandGroup) command;
					state = -2;
					selected = 0;
				} else {
					// The menu is closed before the listener runs, so whatever the listener shows
					// or paints starts from a closed menu.
					close();
					listener.commandAction(command, owner);
					return;
				}
				break;
			default:
				return;
		}
		owner.repaint();
	}

	public final void paint(Graphics g) {
		if (!isOpen()) {
			return;
		}
		Command[] items = items();
		int cellWidth = width / columns;
		int rowHeight = font.getHeight() + 2;
		// The row count rounds up: 5 items in 2 columns take 3 rows, and top moves that many row
		// heights above bottom.
		int rows = (items.length + columns - 1) / columns;
		int top = bottom - rows * rowHeight;
		g.setFont(font);
		g.setColor(Theme.backgroundColor);
		g.fillRect(0, top, width, rows * rowHeight);
		for (int i = 0; i < items.length; i++) {
			int x = (i % columns) * cellWidth;
			int y = top + (i / columns) * rowHeight;
			if (i == selected) {
				g.setColor(Theme.highlightColor);
				g.fillRect(x, y, cellWidth, rowHeight);
			}
			g.setColor(isAvailable(i) ? Theme.foregroundColor : Theme.trackColor);
			// The clip cuts long labels at their cell edge, and it is reset to the whole canvas
			// afterwards so later drawing is not clipped.
			g.setClip(x, y, cellWidth, rowHeight);
			g.drawString(items[i].getLabel() + (items[i] instanceof CommandGroup ? " >" : ""), x + 2, y + 1, Graphics.LEFT | Graphics.TOP);
			g.setClip(0, 0, owner.getWidth(), owner.getHeight());
		}
		g.setColor(Theme.separatorColor);
		g.drawRect(0, top, width - 1, rows * rowHeight);
	}
}
