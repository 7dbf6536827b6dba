package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import compat.DisplayUtil;

/** Runs the MIDlet in the emulator with no window and plays it as a user does. */
public class Phone {
    // The emulator's default device: arrows, select and the two soft keys
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    public Strategy game;

    /** Starts the MIDlet with the suite's descriptor and waits for the main menu. */
    public static Phone start() {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "unnamed.Strategy",
                "--propertiesjad", "target/classes/META-INF/MANIFEST.MF"});
        Phone phone = new Phone();
        phone.game = DisplayUtil.current;
        phone.waitScreen(4);
        return phone;
    }

    /** Starts the MIDlet again in the same emulator, with the record stores it left. */
    public void restart() {
        try {
            Field instance = Common.class.getDeclaredField("instance");
            instance.setAccessible(true);
            Method method = Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
            method.setAccessible(true);
            method.invoke(instance.get(null), Strategy.class, MIDletBridge.getMIDletAccess());
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
        game = DisplayUtil.current;
        waitScreen(4);
    }

    public interface Condition {
        boolean holds();
    }

    public void waitFor(String what, Condition condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (screen " + game.screenState + ", substate " + game.subState + ")");
            }
            sleep(20);
        }
    }

    public void waitScreen(final int screen) {
        waitFor("screen " + screen, new Condition() {
            public boolean holds() {
                return game.screenState == screen && current() == field("currentDisplayable");
            }
        });
        sleep(100);
    }

    /** Waits for a substate, and for the game to take keys again (a busy game drops them). */
    public void waitSubState(final int subState) {
        Condition condition = new Condition() {
            public boolean holds() {
                return game.subState == subState && !((Boolean) field("busy")).booleanValue();
            }
        };
        waitFor("substate " + subState, condition);
        sleep(100);
        waitFor("substate " + subState, condition);
    }

    public Displayable current() {
        return Display.getDisplay(game).getCurrent();
    }

    private DisplayAccess access() {
        return MIDletBridge.getMIDletAccess(game).getDisplayAccess();
    }

    public MIDlet running() {
        return MIDletBridge.getCurrentMIDlet();
    }

    /** Presses keys; each waits for the game's thread to take it. */
    public void keys(int[] codes) {
        for (int i = 0; i < codes.length; i++) {
            key(codes[i]);
        }
    }

    public void key(int code) {
        access().keyPressed(code);
        final boolean[] dispatched = new boolean[1];
        Display.getDisplay(game).callSerially(new Runnable() {
            public void run() {
                dispatched[0] = true;
            }
        });
        waitFor("the key " + code, new Condition() {
            public boolean holds() {
                return dispatched[0] && (game.screenState != 12 || number("pendingKey") == 0);
            }
        });
        sleep(150);
    }

    /** Picks the item with that text on the current list. */
    public void choose(String item) {
        List list = (List) current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(item)) {
                list.setSelectedIndex(i, true);
                run(List.SELECT_COMMAND, list);
                return;
            }
        }
        throw new AssertionError("no item " + item + " on " + list.getTitle());
    }

    public String[] items() {
        List list = (List) current();
        String[] items = new String[list.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = list.getString(i);
        }
        return items;
    }

    /** Runs the command with that label on the current screen. */
    public void command(String label) {
        Displayable displayable = current();
        try {
            Method method = Displayable.class.getDeclaredMethod("getCommands");
            method.setAccessible(true);
            Vector commands = (Vector) method.invoke(displayable);
            for (int i = 0; i < commands.size(); i++) {
                Command command = (Command) commands.elementAt(i);
                if (command.getLabel().equals(label)) {
                    run(command, displayable);
                    return;
                }
            }
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
        throw new AssertionError("no command " + label + " on " + displayable.getTitle());
    }

    private void run(final Command command, final Displayable displayable) {
        Display.getDisplay(game).callSerially(new Runnable() {
            public void run() {
                access().commandAction(command, displayable);
            }
        });
        sleep(250);
    }

    /** Play, Campaign (or Two players) and the item on that list. */
    public void open(String mode, String item) {
        choose("Play");
        waitScreen(10);
        choose(mode);
        waitScreen(mode.equals("Campaign") ? 17 : 20);
        choose(item);
    }

    /** Goes from the briefing to the player's turn in a campaign stage. */
    public void toBattle() {
        waitSubState(1);
        key('1');
        waitSubState(4);
        key(SELECT);
        waitSubState(5);
    }

    /** Starts campaign stage k through Continue, as a save of the stage before leaves it. */
    public void playStage(int k) {
        save(1, new byte[]{(byte) k, 1});
        open("Campaign", "Continue");
        toBattle();
    }

    /** Quits the battle to the main menu through the pause form. */
    public void quit() {
        resume();
        key(SOFT_RIGHT);
        waitScreen(13);
        command("Yes");
        waitScreen(4);
    }

    /** Stops the game's ticks so that a test can call into it alone. */
    public void hold() {
        ((GameScreen) field("gameScreen")).running = false;
        sleep(200);
    }

    public void resume() {
        ((GameScreen) field("gameScreen")).running = true;
    }

    public Piece unit(int index) {
        return (Piece) game.units.elementAt(index);
    }

    public Piece enemy(int index) {
        return (Piece) game.enemies.elementAt(index);
    }

    /** Moves a unit to a cell as the level data could have placed it. */
    public void place(Piece piece, int x, int y) {
        if (game.unitGrid[piece.y][piece.x] == piece) {
            game.unitGrid[piece.y][piece.x] = null;
        }
        piece.x = x;
        piece.y = y;
        game.unitGrid[y][x] = piece;
        piece.updatePosition();
    }

    /** Puts the cursor on a cell with the keys: up and left to the corner, then right and down. */
    public void cursorTo(int x, int y) {
        while (cursor()[0] > 0 || cursor()[1] > 0) {
            key(cursor()[0] > 0 ? LEFT : UP);
        }
        for (int i = 0; i < x; i++) {
            key(RIGHT);
        }
        for (int i = 0; i < y; i++) {
            key(DOWN);
        }
    }

    public int[] cursor() {
        return new int[]{((Integer) field("cursorX")).intValue(), ((Integer) field("cursorY")).intValue()};
    }

    public Object field(String name) {
        try {
            Field field = Strategy.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(game);
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public int number(String name) {
        return ((Integer) field(name)).intValue();
    }

    public void set(String name, Object value) {
        try {
            Field field = Strategy.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(game, value);
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs one of the game's own private steps, such as checkGoal. */
    public void call(String name) {
        try {
            Method method = Strategy.class.getDeclaredMethod(name);
            method.setAccessible(true);
            method.invoke(game);
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static byte[] record(int slot) {
        try {
            RecordStore store = RecordStore.openRecordStore("ByteStorage" + slot, false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return data;
        }
        catch (Exception e) {
            return null;
        }
    }

    public static void save(int slot, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore("ByteStorage" + slot, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        }
        catch (InterruptedException e) {
        }
    }
}
