package unnamed;

import javax.microedition.lcdui.Command;

/** A command of the screen table: what it hands to Strategy.handleCommand. */
public class GameCommand extends Command {
    public int flags;
    public int action;

    public GameCommand(String label, int commandType, int priority, int flags, int action) {
        super(label, commandType, priority);
        this.flags = flags;
        this.action = action;
    }
}
