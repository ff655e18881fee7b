package unnamed;

import javax.microedition.lcdui.Command;

/**
 * A menu entry that opens a submenu of commands.
 */
public final class CommandGroup extends Command {
	final Command[] commands;

	public CommandGroup(String label, Command[] commands) {
		// Screen type at priority 0; the submenu's commands are kept as given.
		super(label, Command.SCREEN, 0);
		this.commands = commands;
	}
}
