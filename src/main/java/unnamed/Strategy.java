/*
 * Runs a turn-based strategy game on a hex map as a MIDP application. Menu screens are built from
 * a packed command table. While the game screen (screen 12) is shown, a sub-state machine moves
 * through loading, the player's moves, the computer's or second player's turn, and results. Each
 * tick, updateLogic first uses the stored pendingKey and updateSubState then advances the current
 * sub-state; setSubState always runs the old state's exit step before the new state's entry step.
 * Levels, terrain costs and piece layouts come from one data resource read by byte offset, texts
 * from a language file, and progress is saved as byte records in the record store. The A* search
 * fills pathBuf, pathLength, pathCost and pathFound, which movement, drawing and the
 * target-finding helpers read right after each call; all drawing targets a fixed 128 by 116 pixel
 * area.
 */
package unnamed;

import compat.DisplayUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Strategy extends MIDlet implements CommandListener {
    /**
     * Id of the displayed screen, -1 before the first setScreen; 12 is the game canvas and the
     * only screen on which tick and key handling do any work.
     */
    public int screenState;
    private List levelList;
    private Form infoForm;
    private Image[] images;
    private byte[] spriteKinds;
    private Sprite[] sprites;
    private int spriteCount;
    private Vector optionIds;
    /**
     * Per-screen remembered values, each packed as (screen << 8) | value; see setState and
     * getState.
     */
    private Vector savedStates;
    /**
     * Stack of screen ids, pushed on forward navigation and popped by the back command.
     */
    private Vector history;
    /**
     * First word of the last screen, form, list or alert entry that buildScreen handled;
     * leaveScreen reads its kind nibble and list-type bits to decide what to tidy up.
     */
    private int lastEntryFlags;
    private int[] commandTable;
    /**
     * Body of the language file: byte 0 selects the text encoding, and little-endian 16-bit
     * offsets follow; see getString.
     */
    public static byte[] strings;
    private GameScreen gameScreen;
    private Image backBuffer;
    public Graphics backGraphics;
    /**
     * Three settings read from BooleanStorage1 and edited on screen 6; clearing index 0 stops the
     * sound player when that screen is left, and index 1 gates vibration.
     */
    public static boolean[] optionFlags;
    public SoundPlayer soundPlayer;
    /**
     * 1.0 in 16.16 fixed point.
     */
    public int fixedOne;
    public boolean inDialog;
    /**
     * Result of the last failed save (1 or 2). While it is nonzero, setScreen diverts to screen
     * 16, which shows the matching text and resets it to 0.
     */
    public static int messageCode;
    public Font smallFont;
    public Font font;
    public Random random;
    public int subState;
    /**
     * 1 plays the stage list with save slot 1 and sub-states 0 to 11; 2 plays the extra list with
     * slot 2 and sub-states from 1000 up.
     */
    private int mode;
    /**
     * 1 resumes from the save record, 2 starts the level at selectedIndex afresh.
     */
    private int submode;
    /**
     * Ticks to wait before the next enemy acts, or before a finished move is judged in state 1004;
     * counted down only on idle ticks.
     */
    private int aiDelay;
    /**
     * Last key pressed; updateLogic resets it to 0 at the end of every call, so each press acts
     * once.
     */
    private int pendingKey;
    /**
     * True while loading or saving; onKeyPressed drops keys while it is set.
     */
    private boolean busy;
    /**
     * Target of the one-step hop through sub-state 2000.
     */
    private int nextSubState;
    private int stageCount;
    /**
     * Byte offsets of each stage record within the data resource.
     */
    private int[] stageOffsets;
    /**
     * Second byte of each stage record; string id*2 is its intro text and id*2+1 its name.
     */
    private int[] stageIds;
    private int extraCount;
    private int[] extraOffsets;
    private int[] extraIds;
    public int terrainCount;
    public int tileWidth;
    public int tileHeight;
    /**
     * Horizontal distance between column origins; columns overlap when this is less than
     * tileWidth.
     */
    public int tileStep;
    /**
     * Pixels by which odd columns are drawn higher than even ones, here and in toScreen.
     */
    public int oddColumnShift;
    /**
     * Columns and rows drawn per frame, derived from the tile size in loadGameData.
     */
    public int visibleCols;
    public int visibleRows;
    public int mapImageIndex;
    private Sprite mapSprite;
    public int moveCostCount;
    /**
     * Indexed [moveClass][terrain]: the low 7 bits are the step cost, and bit 0x80 marks the
     * terrain as impassable for that class.
     */
    public byte[][] moveCosts;
    public int defenceCount;
    public byte[][] defences;
    /**
     * Terrain index per cell, indexed [row][column]; it is also the frame drawn by mapSprite.
     */
    public byte[][] tiles;
    public int mapWidth;
    public int mapHeight;
    public int viewCol;
    public int viewRow;
    /**
     * Pixel position of the first visible column and row, chosen by updateView.
     */
    public int offsetX;
    public int offsetY;
    private boolean levelLoaded;
    private int selectedIndex;
    /**
     * First byte of the level record. With 0, the end-turn key leads to the computer turn (state
     * 7); otherwise it leads to the hand-over state 1005. With 1, checkGoal also uses the
     * side-wipe rule.
     */
    private int variant;
    private int startCol;
    private int startRow;
    /**
     * Goal parameters from the level record, read by checkGoal according to goalType.
     */
    private int goalType;
    private int goalValue;
    private int areaX1;
    private int areaY1;
    private int areaX2;
    private int areaY2;
    private int goalCount;
    private int turnGoal;
    private int minSurvivors;
    /**
     * Occupant per cell, indexed [row][column]; getUnitAt ignores dead pieces found here.
     */
    public Piece[][] unitGrid;
    private int unitTypeCount;
    private int unitImageBase;
    private byte[] unitFrameSizes;
    /**
     * Number of side-0 pieces in units; the statistics below count per turn and in total.
     */
    public int unitCount;
    public int unitsActedTotal;
    public int unitsLost;
    public int unitsActed;
    public int unitsDamaged;
    public Vector units;
    /**
     * Pieces whose keyFlag is positive, used by goal types 5 and 8 (keyEnemies by type 2).
     */
    public Vector keyUnits;
    public int enemyCount;
    public int enemiesActedTotal;
    public int enemiesLost;
    public int enemiesActed;
    public int enemiesDamaged;
    public Vector enemies;
    public Vector keyEnemies;
    private int cursorSprite;
    private int cursorX;
    private int cursorY;
    /**
     * Cursor cell at the last refreshSelection; -1 forces the next one to run.
     */
    private int lastCursorX;
    private int lastCursorY;
    /**
     * Scratch pair holding the cursor's pixel position after updateCursor; drawPlayField reads it
     * to place the path cost.
     */
    private int[] cursorPos;
    public Piece selectedUnit;
    public Piece hoveredUnit;
    /**
     * True when the cursor cell has a found path that fits selectedUnit's move points; pathBuf
     * then holds that path.
     */
    private boolean canMove;
    /**
     * In two-player hand-over, savedX/savedY hold side 0's cursor and savedAltX/savedAltY side
     * 1's; savedX/savedY also keep the player's cursor across the computer turn.
     */
    private int savedX;
    private int savedY;
    private int savedAltX;
    private int savedAltY;
    private int unitCycleIndex;
    private int enemyCycleIndex;
    private boolean showMiniMap;
    private int enemyIndex;
    private Piece activeEnemy;
    /**
     * Side to move, 0 or 1.
     */
    private int side;
    private int turnCount;
    /**
     * -1 undecided, 0 won, 1 lost, 2 both sides wiped out.
     */
    private int outcome;
    private boolean finalStage;
    /**
     * Results page, 0 or 1.
     */
    private int infoPage;
    private Displayable currentDisplayable;
    private int[] effects;
    private int effectCount;
    private String dialogText;
    private Image dialogImage;
    private Graphics dialogGraphics;
    private int dialogIndex;
    private int dialogX;
    private int dialogY;
    private int dialogLineH;
    private int dialogOffset;
    private int[][] directions;
    /**
     * Search target while computePath runs and -1 otherwise; canEnter reads it.
     */
    private int targetX;
    private int targetY;
    /**
     * 1-based binary min-heap of node ids ordered by heapCost; heapX, heapY, heapCost and
     * heuristic are indexed by node id.
     */
    private int[] heap;
    /**
     * Per-cell search marks, indexed [x][y]; see computePath for how the stamps are used.
     */
    private int[][] visitedMark;
    private int[] heapX;
    private int[] heapY;
    private int[][] parentX;
    private int[][] parentY;
    private int[] heapCost;
    private int[][] gCost;
    private int[] heuristic;
    /**
     * Last found path as x,y pairs from the first step to the target, without the start cell.
     */
    public int[] pathBuf;
    /**
     * 0 before a result, 1 path found, 2 target unreachable.
     */
    public int pathFound;
    public int pathLength;
    /**
     * Sum of the terrain costs of the cells entered along pathBuf.
     */
    public int pathCost;
    private int searchStamp;
    private boolean started;

    public void init() {
        // Two sprite kinds, each a triple of image index, frame width and frame height, read by
        // createSprite.
        spriteKinds = new byte[]{2, 32, 30, 6, 16, 16};
        // Pairs of packed words: the low nibble of the first word is the entry kind,
        // the low ten bits of the second word are the screen the entry belongs to.
        this.commandTable = new int[]{49152032, 1025, 49152064, 1026, 6674, 4, -16612379, 1028, -16678139, 1028, -16661867, 1028,
                -16645755, 1028, -16759931, 4, 15890, 10, -16497723, 1034, -16448811, 1034, -956235325, 1034, 15378, 17,
                16941507, 1041, 15122, 18, 16941507, 1042, 737, 19, -16776683, 19, -16776779, 19, -972880829, 19,
                17056499, 1043, 11538, 20, 16941507, 1044, 15122, 21, 16941507, 1045, 737, 22, -16776683, 22, -16776779,
                22, -972733373, 1046, 17105651, 1046, 12338, 6, -16776235, 6, -16776155, 6, 16843203, 1030, 657, 7,
                -16776539, 7, 16843203, 1031, 385, 8, 16843203, 1032, 0, 4108, 897, 13, -16776779, 13, -972929981, 13,
                16974579, 1037, 0, 4110, 593, 16, -972930621, 16};
        // 65536 is 1.0 in 16.16 fixed point.
        fixedOne = 65536;
        // -1 cannot match a real column, so the first refreshSelection always does its work.
        lastCursorX = -1;
        cursorPos = new int[2];
        showMiniMap = true;
        // Neighbour offsets (dx, dy pairs) of a hex cell in even and in odd columns
        directions = new int[][]{{0, -1, 1, 0, 1, 1, 0, 1, -1, 1, -1, 0}, {0, -1, 1, -1, 1, 0, 0, 1, -1, 0, -1, -1}};
        // Starting value of the per-search stamp; computePath adds 2 for each search and returns
        // to this value after wiping visitedMark.
        searchStamp = 10;
        System.out.println("Compiled on 01/25/05 15:14:42");
        // Strings are loaded first because every screen built from here on takes its texts from
        // getString.
        loadLanguage("EN".toLowerCase());
        screenState = -1;
        subState = -1;
        history = new Vector();
        savedStates = new Vector();
        images = new Image[16];
        sprites = new Sprite[64];
        // Images 0 to 15 are loaded up front. Screens and sub-states later release and reload some
        // of them, and loadImage skips any that are already present.
        for (int i = 0; i < 16; i++) {
            loadImage(i);
        }
        // Slot 1 of BooleanStorage holds three settings; with no record yet, all three come back
        // true.
        optionFlags = readFlags(1, 3);
        soundPlayer = new SoundPlayer();
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        smallFont = font;
        random = new Random();
        try {
            // Off-screen buffer that the game screen is painted into; 128 by 116 is the drawing
            // area used throughout.
            backBuffer = Image.createImage(128, 116);
        } catch (Exception exception) {
        }
        backGraphics = backBuffer.getGraphics();
        // loadGameData must run before loadStageInfo, which reads at the stage and extra offsets
        // it fills in.
        loadGameData();
        loadStageInfo();
    }

    public void begin() {
        // init runs only on the first call; later calls keep the current screen unless none was
        // ever set.
        if (!started) {
            started = true;
            init();
        }
        if (screenState == -1) {
            setScreen(1);
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        DisplayUtil.exit();
        DisplayUtil.exit();
    }

    public void pushHistory(int value) {
        history.addElement(new Integer(value));
    }

    /**
     * Removes and returns the newest screen id. The stack must not be empty, since
     * Vector.lastElement throws on an empty vector.
     */
    private int popHistory() {
        int value = ((Integer) history.lastElement()).intValue();
        history.removeElementAt(history.size() - 1);
        return value;
    }

    public void commandAction(Command command, Displayable displayable) {
        // Events from any displayable other than the current one are ignored, so commands left
        // over from a replaced screen have no effect.
        if (displayable == currentDisplayable) {
            // The select command and the priority-500 command that buildScreen adds to implicit
            // and exclusive lists both act on the highlighted item, whose stored option id carries
            // the target and navigation bits.
            if (command == List.SELECT_COMMAND || command.getPriority() == 500) {
                handleCommand(((Integer) optionIds.elementAt(levelList.getSelectedIndex())).intValue() & 0x3fff, false);
            } else if (command instanceof GameCommand) {
                GameCommand gameCommand = (GameCommand) command;
                // Recombines the command's priority, flags and action into one command word, keeps
                // its low 14 bits, and tells handleCommand whether it was a back command.
                handleCommand((gameCommand.getPriority() << 13 | gameCommand.flags | gameCommand.action) & 0x3fff, command.getCommandType() == Command.BACK);
            }
        }
    }

    /**
     * Builds the displayable for screen id from every commandTable pair whose second word has id
     * in its low 10 bits, in table order. A screen, form or list entry creates the result, later
     * item and command entries add to it, and an alert entry replaces it. A command entry needs an
     * earlier entry of the same id to have built the result. The result is null when no entry
     * creates a displayable.
     */
    private Displayable buildScreen(int id) {
        Displayable result = null;
        for (int i = 0; i < commandTable.length; i += 2) {
            int entryA = commandTable[i];
            int entryB = commandTable[i + 1];
            if (id != (entryB & 0x3ff)) continue;
            switch (entryA & 0xF) {
                case 0: {
                    // Kind 0 is a game canvas; its constructor gets bits 14 and up of the first
                    // word, and the second word's bits 10 to 13 joined with bits 4 to 13 of the
                    // first.
                    result = new GameScreen(this, entryA >>> 14, entryB & 0x3C00 | entryA >> 4 & 0x3FF);
                    result.setCommandListener(this);
                    lastEntryFlags = entryA;
                    break;
                }
                case 1: {
                    // Kind 1 is a form titled by the string in bits 4 to 13. It stays in infoForm
                    // so that later item entries and showCurrentScreen can append to it.
                    infoForm = new Form(getString(entryA >> 4 & 0x3FF));
                    result = infoForm;
                    result.setCommandListener(this);
                    lastEntryFlags = entryA;
                    break;
                }
                case 2: {
                    boolean autoSelect = true;
                    int listType;
                    // Bits 4 to 7 choose the list type: 1 implicit, 2 exclusive, 3 multiple.
                    // Multiple lists get no priority-500 select command.
                    switch (entryA >> 4 & 0xf) {
                        case 1: {
                            listType = List.IMPLICIT;
                            break;
                        }
                        case 2: {
                            listType = List.EXCLUSIVE;
                            break;
                        }
                        case 3: {
                            listType = List.MULTIPLE;
                            autoSelect = false;
                            break;
                        }
                        default: {
                            listType = 0;
                        }
                    }
                    try {
                        // The list title is the string in bits 8 to 17. optionIds starts empty, so
                        // each option id lines up with its list index.
                        levelList = new List(getString(entryA >> 8 & 0x3FF), listType);
                        optionIds = new Vector();
                        result = levelList;
                        if (autoSelect) {
                            // Priority 500 is how commandAction recognises this command as the
                            // select action.
                            result.addCommand(new Command(getString(58), Command.SCREEN, 500));
                        }
                        result.setCommandListener(this);
                    }
                    catch (Exception exception) {
                        Alert alert = new Alert("Error",
                                exception.toString() +
                                        "list: " + levelList + "(" + (entryA >> 8 & 0x3FF) + ")" + listType + "(" + strings + ")",
                                null, AlertType.ERROR);
                        alert.setTimeout(Alert.FOREVER);
                        DisplayUtil.setCurrent(Display.getDisplay(this), alert);
                    }
                    lastEntryFlags = entryA;
                    break;
                }
                case 5: {
                    Image image = null;
                    // Kind 5 is an item: the top byte is an image index, and 255 means text only.
                    if (entryA >>> 24 != 255) {
                        image = images[entryA >>> 24];
                    }
                    // Items go to the form when one is being built, otherwise to the list. A list
                    // item's option id keeps bits 14 to 23 of the first word with bits 10 to 13 of
                    // the second, which include the 0x400 and 0x800 flags that handleCommand
                    // tests.
                    if (infoForm != null) {
                        if (image != null) {
                            infoForm.append(image);
                            break;
                        }
                        // Screen 8's text item gets the application version appended below it.
                        if (id == 8) {
                            infoForm.append(new StringBuffer().append(getString(entryA >> 4 & 0x3FF))
                                    .append("\n").append(getAppProperty("MIDlet-Version")).toString());
                            break;
                        }
                        infoForm.append(getString(entryA >> 4 & 0x3FF));
                        break;
                    }
                    if (levelList != null) {
                        levelList.append(getString(entryA >> 4 & 0x3FF), image);
                        optionIds.addElement(new Integer(entryA >> 14 & 0x3FF | entryB & 0x3C00));
                    }
                    break;
                }
                case 6: {
                    Alert alert = new Alert(getString(entryA >> 4 & 0x3FF));
                    alert.setString(getString(entryA >> 14 & 0x3FF));
                    // Kind 6 is an alert: title from bits 4 to 13, text from bits 14 to 23, and a
                    // timeout of the top byte times 50 ms. A top byte of 40 gives 2000 ms, and 0
                    // keeps the alert up until it is dismissed.
                    int timeout = (entryA >>> 24) * 50;
                    alert.setTimeout(timeout == 0 ? Alert.FOREVER : timeout);
                    result = alert;
                    break;
                }
                case 3: {
                    // Kind 3 adds a command to the displayable built so far. Bit 24 chooses BACK
                    // over SCREEN, and bits 25 and up, the second word's bits 10 to 13, and the
                    // first word's bits 14 to 23 are passed on for commandAction to recombine.
                    result.addCommand(new GameCommand(getString(entryA >> 4 & 0x3FF), (entryA >> 24 & 1) == 1 ? Command.BACK : Command.SCREEN, entryA >>> 25, entryB & 0x3C00, entryA >> 14 & 0x3FF));
                }
            }
        }
        return result;
    }

    private void showScreen(int id) {
        // Shows the displayable without touching screenState, history or leaveScreen, so the
        // screen bookkeeping stays with the current screen.
        DisplayUtil.setCurrent(Display.getDisplay(this), buildScreen(id));
    }

    /**
     * Opening without create fails when the store is missing, and that failure is taken as
     * absence; a store that does open is closed again at once.
     */
    private boolean hasStore(int slot) {
        RecordStore store;
        try {
            store = RecordStore.openRecordStore(new StringBuffer().append("ByteStorage").append(slot).toString(), false);
        }
        catch (Exception e) {
            return false;
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            }
            catch (Exception exception) {
            }
        }
        return true;
    }

    /**
     * Deletes record 1 and then the whole ByteStorage store for the slot; errors are swallowed.
     */
    private void deleteStore(int slot) {
        if (!hasStore(slot)) {
            return;
        }
        try {
            RecordStore store = RecordStore.openRecordStore(new StringBuffer().append("ByteStorage").append(slot).toString(), false);
            if (store.getNumRecords() == 1) {
                store.deleteRecord(1);
            }
            store.closeRecordStore();
            RecordStore.deleteRecordStore(new StringBuffer().append("ByteStorage").append(slot).toString());
        }
        catch (Exception exception) {
        }
    }

    /**
     * Returns record 1 of the slot's ByteStorage store, or a single zero byte when it cannot be
     * read, so callers that read byte 0 as a stage index get 0.
     */
    private byte[] readRecord(int slot, boolean unused) {
        RecordStore store = null;
        byte[] record;
        try {
            store = RecordStore.openRecordStore(new StringBuffer().append("ByteStorage").append(slot).toString(), false);
            record = store.getRecord(1);
        }
        catch (Exception e) {
            record = new byte[1];
            record[0] = 0;
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            }
            catch (Exception exception) {
            }
        }
        return record;
    }

    private int saveBytes(byte[] data, int slot) {
        return writeRecord(data, slot, -1, false);
    }

    /**
     * Replaces record 1 with data and returns 0 on success. It returns 2 when the free space is
     * under twice the data length, and 1 after any other exception (2 for one matched exception
     * message). A store created here is removed again unless the write went through.
     */
    private int writeRecord(byte[] data, int slot, int unused, boolean unused2) {
        int result = 0;
        RecordStore store = null;
        int created = 0;
        try {
            store = RecordStore.openRecordStore(new StringBuffer().append("ByteStorage").append(slot).toString(), true);
            if (store.getNumRecords() < 1) {
                // A new store needs a record 1 before setRecord can replace it, so a one-byte
                // placeholder is added first.
                store.addRecord(data, 0, 1);
                created = 1;
            }
            if (store.getSizeAvailable() < data.length * 2) {
                result = 2;
            } else {
                store.setRecord(1, data, 0, data.length);
                created = 0;
            }
        }
        catch (Exception e) {
            if ("javax/microeditions/rms/RecordStoreNotFoundException".equals(e.getMessage())) {
                result = 2;
            } else {
                result = 1;
            }
        }
        if (store != null) {
            try {
                store.closeRecordStore();
                if (created != 0) {
                    deleteStore(slot);
                }
            }
            catch (Exception exception) {
            }
        }
        return result;
    }

    /**
     * Reads count settings, where a stored 0 byte means true. Any failure, including a missing
     * store or a record shorter than count bytes, makes all of them true.
     */
    private boolean[] readFlags(int slot, int count) {
        boolean[] flags = new boolean[count];
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(new StringBuffer().append("BooleanStorage").append(slot).toString(), false);
            byte[] record = store.getRecord(1);
            for (int i = 0; i < count; i++) {
                if (record[i] == 0) {
                    flags[i] = true;
                }
            }
        }
        catch (Exception e) {
            for (int i = 0; i < count; i++) {
                flags[i] = true;
            }
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            }
            catch (Exception exception) {
            }
        }
        return flags;
    }

    /**
     * Writes the settings with the inverse of readFlags' encoding (true as 0) and returns the same
     * 0, 1 or 2 codes as writeRecord.
     */
    private int saveFlags(boolean[] flags, int slot) {
        byte[] data = new byte[flags.length];
        for (int i = 0; i < flags.length; i++) {
            data[i] = flags[i] ? (byte) 0 : (byte) 1;
        }
        int result = 0;
        RecordStore store = null;
        int created = 0;
        try {
            store = RecordStore.openRecordStore(new StringBuffer().append("BooleanStorage").append(slot).toString(), true);
            if (store.getNumRecords() < 1) {
                store.addRecord(data, 0, 1);
                created = 1;
            }
            if (store.getSizeAvailable() < data.length * 2) {
                result = 2;
            } else {
                store.setRecord(1, data, 0, data.length);
                created = 0;
            }
        }
        catch (Exception e) {
            if ("javax/microeditions/rms/RecordStoreNotFoundException".equals(e.getMessage())) {
                result = 2;
            } else {
                result = 1;
            }
        }
        if (store != null) {
            try {
                store.closeRecordStore();
                if (created != 0) {
                    deleteStore(slot);
                }
            }
            catch (Exception exception) {
            }
        }
        return result;
    }

    /**
     * Reads /lang/<code>.lng: a two-byte little-endian total length that includes itself, then the
     * body.
     */
    private void loadLanguage(String code) {
        try {
            InputStream resourceAsStream = getClass().getResourceAsStream(new StringBuffer().append("/lang/").append(code).append(".lng").toString());
            byte[] header = new byte[2];
            resourceAsStream.read(header, 0, 2);
            // (b + 256) % 256 turns a signed byte into 0 to 255. Header bytes 0x10 and 0x02 give a
            // total of 0x0210, 528, so 526 body bytes are expected.
            int length = (((header[1] + 256) % 256 << 8) + ((header[0] + 256) % 256)) - 2;
            byte[] body = new byte[length];
            // strings is replaced only when the whole body arrives in one read; any failure leaves
            // it as it was.
            if (resourceAsStream.read(body) == length) {
                strings = body;
            }
            resourceAsStream.close();
        }
        catch (Exception exception) {
        }
    }

    public static String getString(int index) {
        // 1023 is the largest 10-bit value that command-table fields can hold, and it gives an
        // empty string.
        if (index == 1023) {
            return "";
        }
        // Entry i's start offset is the little-endian word at bytes 2i+3 and 2i+4, and its end
        // offset is the next word, which is also entry i+1's start. For index 0 these are bytes
        // 3–4 and 5–6. Offsets are positions within strings itself.
        index++;
        int pos = index * 2;
        int end = ((strings[pos + 4] + 256) % 256) << 8 | ((strings[pos + 3] + 256) % 256);
        int begin = ((strings[pos + 2] + 256) % 256) << 8 | ((strings[pos + 1] + 256) % 256);
        byte[] bytes = new byte[end - begin];
        System.arraycopy(strings, begin, bytes, 0, bytes.length);
        // Byte 0 selects the encoding: 0 the platform's default, 1 little-endian UTF-16 pairs, 2
        // modified UTF-8, which is read by prefixing the two-byte length that readUTF expects.
        // Carriage returns become line feeds in each case, and an unknown encoding gives null.
        switch (strings[0]) {
            case 0: {
                return new String(bytes, 0, bytes.length).replace('\r', '\n');
            }
            case 1: {
                StringBuffer buffer = new StringBuffer(bytes.length / 2);
                for (int i = 0; i < bytes.length - 1; i += 2) {
                    buffer.append((char) (((bytes[i + 1] + 256) % 256 << 8) | ((bytes[i] + 256) % 256)));
                }
                return buffer.toString().replace('\r', '\n');
            }
            case 2: {
                byte[] withLength = new byte[bytes.length + 2];
                withLength[0] = (byte) (bytes.length >>> 8);
                withLength[1] = (byte) bytes.length;
                System.arraycopy(bytes, 0, withLength, 2, bytes.length);
                try {
                    return new DataInputStream(new ByteArrayInputStream(withLength)).readUTF().replace('\r', '\n');
                }
                catch (Exception exception) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Inserts line breaks so that no line reaches maxWidth pixels in font. When the running width
     * reaches the limit, the line is cut at the last space seen, which is dropped, or at the
     * current character when there was no space. Existing newlines are kept, and each one resets
     * the running width.
     */
    public static String wrapText(String string, Font font, int maxWidth) {
        String result = "";
        int lineWidth = 0;
        int lastSpace = -1;
        int lineStart = 0;
        for (int i = 0; i < string.length(); i++) {
            char c = string.charAt(i);
            if (c == '\n') {
                // lineStart is set to the newline itself, so the newline is copied at the head of
                // the next segment.
                result = new StringBuffer().append(result).append(string.substring(lineStart, i)).toString();
                lineStart = i;
                lineWidth = 0;
                // A newline as the last character is added here, because the tail append after the
                // loop is skipped for strings that end in a newline.
                if (i == string.length() - 1) {
                    result = new StringBuffer().append(result).append("\n").toString();
                }
            } else {
                lineWidth += font.charWidth(c);
                if (lineWidth >= maxWidth) {
                    String head;
                    if (lastSpace != -1) {
                        head = new StringBuffer().append(result).append(string.substring(lineStart, lastSpace)).toString();
                        lastSpace++;
                        lineStart = lastSpace;
                        // i moves to the first character after the space. Its width seeds
                        // lineWidth, and the loop's increment moves on to the character after it.
                        i = lastSpace;
                        lineWidth = font.charWidth(string.charAt(i));
                    } else {
                        head = new StringBuffer().append(result).append(string.substring(lineStart, i)).toString();
                        lineStart = i;
                        lineWidth = 0;
                    }
                    result = new StringBuffer().append(head).append("\n").toString();
                }
            }
            if (c != ' ') continue;
            lastSpace = i;
        }
        if (!string.endsWith("\n")) {
            result = new StringBuffer().append(result).append(string.substring(lineStart)).toString();
        }
        return result;
    }

    /**
     * Returns the position in savedStates of the entry whose upper bits equal state, or -1.
     */
    private int findStateIndex(int state) {
        for (int i = 0; i < savedStates.size(); i++) {
            if (((Integer) savedStates.elementAt(i)).intValue() >>> 8 != state) continue;
            return i;
        }
        return -1;
    }

    /**
     * Stores value under state, replacing any earlier value. value must fit in 0 to 255, because
     * higher bits would spill into the state part of the packed word.
     */
    private void setState(int state, int value) {
        int packed = value | state << 8;
        int index = findStateIndex(state);
        if (index == -1) {
            savedStates.addElement(new Integer(packed));
        } else {
            savedStates.setElementAt(new Integer(packed), index);
        }
    }

    /**
     * An unknown state gives 0, which showCurrentScreen uses as the first list item.
     */
    private int getState(int state) {
        int index = findStateIndex(state);
        if (index == -1) {
            return 0;
        }
        return ((Integer) savedStates.elementAt(index)).intValue() & 0xff;
    }

    private void vibrate(int duration) {
        // Vibrates only while setting 1 is on.
        if (optionFlags[1] && optionFlags[1]) {
            Display.getDisplay(this).vibrate(duration);
        }
    }

    private void playSound(int id) {
        soundPlayer.play(id);
    }

    /**
     * A command word holds a target in its low 10 bits and flags above them. 0x400 navigates
     * forward and records history, 0x800 shows a displayable without leaving the current screen,
     * and plain values run the actions below.
     */
    public void handleCommand(int command, boolean fromMenu) {
        if ((command & 0x400) != 0) {
            pushHistory(screenState);
            setScreen(command & 0x3ff);
            return;
        }
        if ((command & 0x800) != 0) {
            showScreen(command & 0x3ff);
            return;
        }
        // Back command 6 returns to the previous screen. Clearing the stored selection and the
        // list-type bits of lastEntryFlags stops leaveScreen from storing the selection again, so
        // the list next opens at its first item.
        if (fromMenu && command == 6) {
            setState(screenState, 0);
            lastEntryFlags &= 0xffffff0f;
            setScreen(popHistory());
            return;
        }
        switch (command & 0x3ff) {
            case 1: {
                destroyApp(true);
                break;
            }
            case 9: {
                quitToMenu();
                break;
            }
            case 10: {
                // Resumes the stage list: mode 1 with submode 1 makes sub-state 0 read the saved
                // stage index.
                mode = 1;
                submode = 1;
                setScreen(12);
                break;
            }
            case 11: {
                setScreen(18);
                break;
            }
            case 12: {
                // A new game on the stage list removes the old save and starts from index 0.
                deleteStore(1);
                mode = 1;
                submode = 2;
                selectedIndex = 0;
                setScreen(12);
                break;
            }
            case 13: {
                setScreen(19);
                break;
            }
            case 14: {
                // Resumes the extra list from save slot 2.
                mode = 2;
                submode = 1;
                setScreen(12);
                break;
            }
            case 15: {
                setScreen(21);
                break;
            }
            case 16: {
                mode = 2;
                submode = 2;
                // The highlighted index must be read here, because setScreen's leaveScreen clears
                // levelList.
                selectedIndex = levelList.getSelectedIndex();
                setScreen(12);
                break;
            }
            case 17: {
                setScreen(22);
            }
        }
    }

    public void setScreen(int id) {
        // The old screen is always tidied first. leaveScreen can set messageCode when saving
        // settings fails, and any nonzero code diverts the switch to message screen 16.
        leaveScreen();
        if (messageCode != 0) {
            id = 16;
        }
        screenState = id;
        showCurrentScreen();
    }

    private void showCurrentScreen() {
        Displayable displayable = null;
        // Screen 12 is built once and reused, so the game keeps its canvas between visits; every
        // other screen is rebuilt from the table and then filled in per id below.
        if (screenState != 12) {
            displayable = buildScreen(screenState);
        }
        switch (screenState) {
            case 1: {
                playSound(0);
                loadImage(0);
                ((GameScreen) displayable).setup(true, true);
                break;
            }
            case 2: {
                loadImage(1);
                ((GameScreen) displayable).setup(true, true);
                break;
            }
            case 6: {
                // The multiple-choice settings list shows the current flags.
                levelList.setSelectedFlags(optionFlags);
                break;
            }
            case 8: {
                // Characters 6 and 7 of string 65 are replaced by the same positions of a fixed
                // template, so string 65 must have at least 8 characters.
                char[] template = "01/25/05 15:14:42".toCharArray();
                char[] chars = getString(65).toCharArray();
                chars[6] = template[6];
                chars[7] = template[7];
                String text = new String(chars);
                infoForm.append(new StringBuffer().append(text).append("\n").append(getAppProperty("MIDlet-Version")).toString());
                break;
            }
            case 12: {
                // The first visit builds and sets up the canvas; later visits restart it and clear
                // any shown message.
                if (gameScreen == null) {
                    gameScreen = (GameScreen) buildScreen(screenState);
                    gameScreen.setup(true, true);
                } else {
                    inDialog = false;
                    gameScreen.running = true;
                }
                inDialog = false;
                displayable = gameScreen;
                // A level already in memory is resumed as it was. Otherwise mode 1 starts at
                // sub-state 0, the intro, and mode 2 at 1000, the load.
                if (!levelLoaded) {
                    if (mode == 1) {
                        setSubState(0);
                        break;
                    }
                    if (mode != 2) break;
                    setSubState(1000);
                }
                break;
            }
            case 15: {
                ((GameScreen) displayable).setup(true, true);
                break;
            }
            case 16: {
                int text;
                // Code 2 shows string 38 and any other code string 39. The code is then cleared so
                // that the next setScreen is not diverted again.
                switch (messageCode) {
                    case 2: {
                        text = 38;
                        break;
                    }
                    default: {
                        text = 39;
                    }
                }
                infoForm.append(getString(text));
                messageCode = 0;
                break;
            }
            case 17: {
                // With a save in slot 1 the menu offers two entries, mapping to actions 10 and 13;
                // without one it offers only action 12.
                if (hasStore(1)) {
                    levelList.append(getString(30), null);
                    optionIds.addElement(new Integer(10));
                    levelList.append(getString(46), null);
                    optionIds.addElement(new Integer(13));
                    break;
                }
                levelList.append(getString(46), null);
                optionIds.addElement(new Integer(12));
                break;
            }
            case 18: {
                for (int i = 0; i < stageCount; i++) {
                    // Each stage is listed by its name string, id*2+1.
                    levelList.append(getString(stageIds[i] * 2 + 1), null);
                    optionIds.addElement(new Integer(12));
                }
                break;
            }
            case 20: {
                if (hasStore(2)) {
                    levelList.append(getString(30), null);
                    optionIds.addElement(new Integer(14));
                    levelList.append(getString(46), null);
                    optionIds.addElement(new Integer(17));
                    break;
                }
                levelList.append(getString(46), null);
                optionIds.addElement(new Integer(15));
                break;
            }
            case 21: {
                // Opening the extra list removes any save in slot 2.
                deleteStore(2);
                for (int i = 0; i < extraCount; i++) {
                    levelList.append(getString(extraIds[i] * 2 + 1), null);
                    optionIds.addElement(new Integer(16));
                }
            }
        }
        if (displayable != null) {
            // Implicit lists reopen at the remembered item, clamped to the last item when the list
            // is now shorter; a failing setSelectedIndex is ignored.
            if (displayable instanceof List && (lastEntryFlags >> 4 & 0xf) == 1 && ((List) displayable).size() > 0) {
                int index = getState(screenState);
                if (index >= ((List) displayable).size()) {
                    index = ((List) displayable).size() - 1;
                }
                try {
                    ((List) displayable).setSelectedIndex(index, true);
                }
                catch (Exception exception) {
                }
            }
            DisplayUtil.setCurrent(Display.getDisplay(this), displayable);
            currentDisplayable = displayable;
        }
    }

    private void leaveScreen() {
        // Runs before every screen change, while screenState and lastEntryFlags still describe the
        // screen being left.
        switch (screenState) {
            case 1: {
                releaseImage(0);
                break;
            }
            case 2: {
                releaseImage(1);
                break;
            }
            case 6: {
                // The settings are read back from the list, and sound stops if setting 0 is now
                // off. The save result goes to messageCode, so a failed save diverts this very
                // screen change to screen 16.
                levelList.getSelectedFlags(optionFlags);
                if (!optionFlags[0]) {
                    soundPlayer.stop();
                }
                messageCode = saveFlags(optionFlags, 1);
                break;
            }
        }
        switch (lastEntryFlags & 0xf) {
            case 1: {
                infoForm = null;
                break;
            }
            case 2: {
                // Implicit lists remember their highlighted item for the next visit.
                if ((lastEntryFlags >> 4 & 0xf) == 1) {
                    setState(screenState, levelList.getSelectedIndex());
                }
                levelList = null;
                optionIds = null;
            }
        }
    }

    public void tick() {
        // While a message is shown, any key clears it. Otherwise, on the game screen, the pending
        // key is handled before the sub-state advances.
        if (inDialog) {
            if (pendingKey != 0) {
                inDialog = false;
                pendingKey = 0;
            }
        } else if (screenState == 12) {
            updateLogic();
            updateSubState();
        }
    }

    public void onKeyPressed(int key) {
        // Keys are only recorded here and acted on during the next tick.
        if (inDialog) {
            pendingKey = key;
            return;
        }
        switch (screenState) {
            case 12: {
                if (busy) {
                    pendingKey = 0;
                    break;
                }
                // Keys -22 and 999 stop the canvas and open screen 13, except in sub-states 1, 7
                // and 1005, where they are passed on instead; states 7 and 1005 use -22 to cancel
                // the end-turn prompt.
                if (key != -22 && key != 999 || subState == 1 || subState == 7 || subState == 1005) {
                    pendingKey = key;
                    break;
                }
                gameScreen.running = false;
                setScreen(13);
                return;
            }
        }
    }

    /**
     * Moves the cursor one hex cell for the digit keys and the direction codes paired with them,
     * clamped to the map, or runs the 0, # and * actions. Odd columns sit higher on screen, so the
     * diagonal keys change the row on only one column parity: from (3,5), an odd column, key 1
     * goes to (2,4), while from (4,5) it goes to (3,5).
     */
    private void applyMoveKey() {
        switch (pendingKey) {
            case -21:
            case Canvas.KEY_NUM0: {
                // Key 0 opens the end-turn prompt: state 7 leads to the computer turn when variant
                // is 0, and 1005 hands over to the other player otherwise.
                if (variant == 0) {
                    setSubState(7);
                    return;
                }
                setSubState(1005);
                return;
            }
            case -6:
            case Canvas.KEY_NUM8: {
                if (cursorY < mapHeight - 1) {
                    cursorY++;
                }
                return;
            }
            case -5:
            case Canvas.KEY_NUM6: {
                if (cursorX < mapWidth - 1) {
                    cursorX++;
                }
                return;
            }
            case -2:
            case Canvas.KEY_NUM4: {
                if (cursorX > 0) {
                    cursorX--;
                }
                return;
            }
            case -1:
            case Canvas.KEY_NUM2: {
                if (cursorY > 0) {
                    cursorY--;
                }
                return;
            }
            case Canvas.KEY_POUND: {
                cycleUnit();
                return;
            }
            case Canvas.KEY_STAR: {
                showMiniMap = !showMiniMap;
                return;
            }
            case Canvas.KEY_NUM1: {
                if ((cursorX & 1) == 1) {
                    // In an odd column on row 0 the key does nothing, because the up-left
                    // neighbour would lie above the map.
                    if (cursorY > 0 && cursorX > 0) {
                        cursorX--;
                        cursorY--;
                    }
                } else if (cursorX > 0) {
                    cursorX--;
                }
                return;
            }
            case Canvas.KEY_NUM3: {
                if ((cursorX & 1) == 1) {
                    if (cursorY > 0 && cursorX < mapWidth - 1) {
                        cursorX++;
                        cursorY--;
                    }
                } else if (cursorX < mapWidth - 1) {
                    cursorX++;
                }
                return;
            }
            case Canvas.KEY_NUM7: {
                if ((cursorX & 1) == 0) {
                    if (cursorY < mapHeight - 1 && cursorX > 0) {
                        cursorX--;
                        cursorY++;
                    }
                } else if (cursorX > 0) {
                    cursorX--;
                }
                return;
            }
            case Canvas.KEY_NUM9: {
                if ((cursorX & 1) == 0) {
                    if (cursorY < mapHeight - 1 && cursorX < mapWidth - 1) {
                        cursorX++;
                        cursorY++;
                    }
                } else if (cursorX < mapWidth - 1) {
                    cursorX++;
                }
            }
        }
    }

    /**
     * Interprets pendingKey for the current sub-state and then clears it, so each press acts once.
     * Sub-states 0 to 11 serve mode 1 and those from 1000 up serve mode 2; 5 and 1003 are the
     * player's turn and share their move and select handling.
     */
    private void updateLogic() {
        switch (subState) {
            case 1: {
                // On the intro text, any key other than the four direction codes and -20 goes on.
                // updateSubState in the same tick passes straight through 2000 to nextSubState, so
                // the loading in state 2 starts on the following tick.
                if (pendingKey != 0 && pendingKey != -2 && pendingKey != -5 && pendingKey != -1 && pendingKey != -6 && pendingKey != -20) {
                    nextSubState = 2;
                    setSubState(2000);
                }
                break;
            }
            case 4: {
                if (pendingKey != 0) {
                    setSubState(5);
                }
                break;
            }
            case 5: {
                applyMoveKey();
                // -20 or 5 moves the selected unit along the path found for the cursor cell when
                // possible. Otherwise it selects the hovered piece of the side to move, or
                // deselects it when it is already selected.
                switch (pendingKey) {
                    case -20:
                    case Canvas.KEY_NUM5: {
                        if (canMove) {
                            playSound(5);
                            // pathBuf and pathLength were filled by refreshSelection for this
                            // cursor cell at the time canMove was set.
                            selectedUnit.moveAlong(pathBuf, pathLength);
                            canMove = false;
                            setSubState(6);
                            break;
                        }
                        if (hoveredUnit != null) {
                            if (hoveredUnit == selectedUnit) {
                                playSound(5);
                                selectedUnit = null;
                            } else if (hoveredUnit.team == side) {
                                playSound(5);
                                selectedUnit = hoveredUnit;
                            }
                        }
                    }
                }
                break;
            }
            case 7: {
                switch (pendingKey) {
                    case -22: {
                        setSubState(5);
                        break;
                    }
                    case -21: {
                        // Confirming flips side to 1 for the computer turn; entering state 9 flips
                        // it back after that turn.
                        side ^= 1;
                        setSubState(8);
                    }
                }
                break;
            }
            case 9: {
                // Direction codes -6 and -1 page the results within 0 and 1; any other key goes on
                // to the next turn's banner.
                if (pendingKey == -6) {
                    infoPage++;
                    if (infoPage > 1) {
                        infoPage = 1;
                    }
                } else if (pendingKey == -1) {
                    infoPage--;
                    if (infoPage < 0) {
                        infoPage = 0;
                    }
                } else if (pendingKey != 0) {
                    setSubState(4);
                }
                break;
            }
            case 10: {
                if (pendingKey != 0 && pendingKey != -2 && pendingKey != -5 && pendingKey != -1 && pendingKey != -6 && pendingKey != -20) {
                    setSubState(11);
                }
                break;
            }
            case 11: {
                if (pendingKey == -6) {
                    infoPage++;
                    if (infoPage > 1) {
                        infoPage = 1;
                    }
                } else if (pendingKey == -1) {
                    infoPage--;
                    if (infoPage < 0) {
                        infoPage = 0;
                    }
                } else if (pendingKey != 0) {
                    // After a won stage that is not the last, the next stage starts from its intro
                    // (selectedIndex was advanced on entering state 10); otherwise play returns to
                    // the menu.
                    if (outcome == 0 && !finalStage) {
                        submode = 2;
                        setSubState(0);
                    } else {
                        quitToMenu();
                    }
                }
                break;
            }
            case 1002: {
                if (pendingKey != 0) {
                    setSubState(1003);
                }
                break;
            }
            case 1003: {
                applyMoveKey();
                switch (pendingKey) {
                    case -20:
                    case Canvas.KEY_NUM5: {
                        if (canMove) {
                            playSound(5);
                            selectedUnit.moveAlong(pathBuf, pathLength);
                            canMove = false;
                            setSubState(1004);
                            break;
                        }
                        if (hoveredUnit != null) {
                            if (hoveredUnit == selectedUnit) {
                                playSound(5);
                                selectedUnit = null;
                            } else if (hoveredUnit.team == side) {
                                playSound(5);
                                selectedUnit = hoveredUnit;
                            }
                        }
                    }
                }
                break;
            }
            case 1005: {
                if (pendingKey == -21) {
                    // Each player keeps a cursor position: side 0's is parked in savedX/savedY
                    // while side 1's returns from savedAltX/savedAltY, and the other way round.
                    if (side == 0) {
                        savedX = cursorX;
                        savedY = cursorY;
                        cursorX = savedAltX;
                        cursorY = savedAltY;
                    } else {
                        savedAltX = cursorX;
                        savedAltY = cursorY;
                        cursorX = savedX;
                        cursorY = savedY;
                    }
                    canMove = false;
                    selectedUnit = null;
                    centerView(cursorX, cursorY);
                    // After side 0 comes the banner for side 1; after side 1 the round ends with
                    // the results in 1006.
                    if (side == 0) {
                        side ^= 1;
                        setSubState(1002);
                    } else {
                        side ^= 1;
                        setSubState(1006);
                    }
                } else if (pendingKey == -22) {
                    setSubState(1003);
                }
                break;
            }
            case 1006: {
                if (pendingKey == -6) {
                    infoPage++;
                    if (infoPage > 1) {
                        infoPage = 1;
                    }
                } else if (pendingKey == -1) {
                    infoPage--;
                    if (infoPage < 0) {
                        infoPage = 0;
                    }
                } else if (pendingKey != 0) {
                    setSubState(1002);
                }
                break;
            }
            case 1007: {
                if (pendingKey != 0 && pendingKey != -2 && pendingKey != -5 && pendingKey != -1 && pendingKey != -6 && pendingKey != -20) {
                    setSubState(1008);
                }
                break;
            }
            case 1008: {
                if (pendingKey == -6) {
                    infoPage++;
                    if (infoPage > 1) {
                        infoPage = 1;
                    }
                } else if (pendingKey == -1) {
                    infoPage--;
                    if (infoPage < 0) {
                        infoPage = 0;
                    }
                } else if (pendingKey != 0) {
                    quitToMenu();
                }
            }
        }
        pendingKey = 0;
    }

    /**
     * Always runs the old state's exit step before the new state's entry step; state images,
     * cursor visibility and the parked cursor depend on that pairing.
     */
    public void setSubState(int next) {
        exitSubState();
        subState = next;
        enterSubState();
    }

    private void enterSubState() {
        switch (subState) {
            case 4:
            case 1002: {
                refreshSelection(true);
                // The cursor is hidden while the turn banner is up and shown again by
                // exitSubState.
                getSprite(cursorSprite).setVisible(false);
                break;
            }
            case 5:
            case 1003: {
                refreshSelection(true);
                break;
            }
            case 8: {
                // The computer turn starts before the first enemy (enemyIndex -1), with the
                // player's cursor parked in savedX/savedY.
                savedX = cursorX;
                savedY = cursorY;
                canMove = false;
                selectedUnit = null;
                enemyIndex = -1;
                activeEnemy = null;
                loadImage(5);
                break;
            }
            case 9: {
                // busy blocks keys while the turn is closed and saved. The full position is saved,
                // so the game can be resumed from this turn.
                busy = true;
                endTurn();
                // Flips side back to 0 after the computer turn.
                side ^= 1;
                messageCode = saveGame(1, false);
                loadImage(3);
                loadImage(7);
                loadImage(8);
                infoPage = 0;
                busy = false;
                if (messageCode != 0) {
                    setScreen(16);
                }
                break;
            }
            case 10: {
                busy = true;
                // A win advances selectedIndex and saves only that index, so resuming starts the
                // next stage. A win on the final stage, or a loss on stage 0, removes the save;
                // other losses keep the current index.
                if (outcome == 0) {
                    if (!finalStage) {
                        selectedIndex++;
                        messageCode = saveGame(1, true);
                    } else {
                        deleteStore(1);
                    }
                } else if (selectedIndex == 0) {
                    deleteStore(1);
                } else {
                    messageCode = saveGame(1, true);
                }
                loadImage(3);
                loadImage(7);
                loadImage(8);
                vibrate(1000);
                // Sound 1 for a win, 2 for any other outcome.
                playSound(outcome == 0 ? 1 : 2);
                busy = false;
                if (messageCode != 0) {
                    setScreen(16);
                }
                break;
            }
            case 11:
            case 1008: {
                endTurn();
                loadImage(3);
                loadImage(7);
                loadImage(8);
                infoPage = 0;
                break;
            }
            case 1004: {
                // Two ticks of delay before a mode-2 move is judged; see state 1004.
                aiDelay = 2;
                break;
            }
            case 1006: {
                busy = true;
                endTurn();
                // Mode 2 saves the full position to slot 2 at the end of every round.
                messageCode = saveGame(2, false);
                loadImage(3);
                loadImage(7);
                loadImage(8);
                infoPage = 0;
                busy = false;
                if (messageCode != 0) {
                    setScreen(16);
                }
                break;
            }
            case 1007: {
                // A finished mode-2 level removes its save.
                deleteStore(2);
                loadImage(3);
                loadImage(7);
                loadImage(8);
                vibrate(1000);
                playSound(1);
            }
        }
    }

    private void exitSubState() {
        switch (subState) {
            case 1: {
                clearDialog();
                break;
            }
            case 4:
            case 1002: {
                getSprite(cursorSprite).setVisible(true);
                break;
            }
            case 8: {
                releaseImage(5);
                // Restores the player's cursor and view after the computer turn and forces a full
                // selection refresh.
                cursorX = savedX;
                cursorY = savedY;
                canMove = false;
                selectedUnit = null;
                centerView(cursorX, cursorY);
                refreshSelection(false);
                break;
            }
            case 9:
            case 1006: {
                releaseImage(3);
                releaseImage(7);
                releaseImage(8);
                break;
            }
            case 10:
            case 1007:
            case 1008: {
                releaseImage(3);
                releaseImage(7);
                releaseImage(8);
                break;
            }
            case 11: {
                // Leaving the final results frees the whole level, so state 0 or the menu must
                // load a new one.
                finalStage = false;
                unloadStage();
                unloadLevel();
            }
        }
    }

    /**
     * Does the per-tick work of the current sub-state, along with the transitions that do not wait
     * for a key.
     */
    private void updateSubState() {
        switch (subState) {
            case 0: {
                busy = true;
                if (submode == 1) {
                    // Resuming reads the saved stage index first, so the intro matches the saved
                    // stage.
                    loadState(1);
                }
                startDialog();
                setSubState(1);
                busy = false;
                break;
            }
            case 1: {
                if (dialogImage != null) {
                    typeNextChar();
                }
                break;
            }
            case 2: {
                busy = true;
                // A fresh start loads the stage at selectedIndex; a resume loads it through slot 1
                // and overlays the saved position.
                if (submode == 2) {
                    loadStage(selectedIndex);
                } else {
                    restoreGame(1);
                }
                // initLevel sizes the search arrays from the map, so it must follow the level
                // load.
                initLevel();
                refreshSelection(true);
                setSubState(4);
                busy = false;
                break;
            }
            case 4: {
                updateUnits();
                updateEffects();
                break;
            }
            case 5: {
                refreshSelection(false);
                updateUnits();
                updateEffects();
                break;
            }
            case 6: {
                updateUnits();
                updateEffects();
                boolean free;
                if (selectedUnit == null) {
                    free = true;
                } else {
                    free = !selectedUnit.moving;
                }
                // The move is over once the selected unit has stopped and every effect has run
                // out; only then is the goal checked.
                if (free && effectCount == 0) {
                    checkGoal();
                    if (outcome == -1) {
                        setSubState(5);
                        break;
                    }
                    if (outcome == 0 && selectedIndex >= stageCount - 1) {
                        finalStage = true;
                    }
                    setSubState(10);
                }
                break;
            }
            case 8: {
                // Enemies act one at a time in list order, and each living one thinks once. The
                // next enemy waits until no effect is running, the current one has stopped moving
                // and attacking or has died, and aiDelay has counted down. After the last enemy
                // and its effects, the goal decides between the results (9) and the stage end
                // (10).
                if (enemyCount > 0) {
                    activeEnemy = null;
                    if (enemyIndex == -1) {
                        enemyIndex++;
                        activeEnemy = (Piece) enemies.elementAt(enemyIndex);
                        if (activeEnemy.alive) {
                            activeEnemy.think();
                            aiDelay = 2;
                        }
                    } else {
                        activeEnemy = (Piece) enemies.elementAt(enemyIndex);
                        if (effectCount == 0 && !activeEnemy.moving && !activeEnemy.attacking || !activeEnemy.alive) {
                            if (aiDelay <= 0) {
                                if (enemyIndex < enemyCount - 1) {
                                    enemyIndex++;
                                    activeEnemy = (Piece) enemies.elementAt(enemyIndex);
                                    if (activeEnemy.alive) {
                                        activeEnemy.think();
                                        aiDelay = 2;
                                    }
                                } else if (effectCount == 0) {
                                    checkGoal();
                                    if (outcome == -1) {
                                        setSubState(9);
                                    } else {
                                        if (outcome == 0 && selectedIndex >= stageCount - 1) {
                                            finalStage = true;
                                        }
                                        setSubState(10);
                                    }
                                }
                            }
                            // aiDelay counts down only while the current enemy is idle, so the
                            // next enemy acts a few ticks after this one settles.
                            aiDelay--;
                        }
                    }
                    refreshSelection(false);
                    updateUnits();
                    updateEffects();
                }
                break;
            }
            case 1000: {
                busy = true;
                if (submode == 2) {
                    loadExtra(selectedIndex);
                } else {
                    restoreGame(2);
                }
                initLevel();
                setSubState(1002);
                busy = false;
                break;
            }
            case 1002: {
                updateUnits();
                updateEffects();
                break;
            }
            case 1003: {
                refreshSelection(false);
                updateUnits();
                updateEffects();
                break;
            }
            case 1004: {
                updateUnits();
                updateEffects();
                boolean free;
                if (selectedUnit == null) {
                    free = true;
                } else {
                    free = !selectedUnit.moving;
                }
                if (free) {
                    // A mode-2 move is judged once the unit has stopped, the effects have ended
                    // and the delay set on entering 1004 has run out. An undecided outcome returns
                    // control to the player; a decided one ends the level.
                    if (effectCount == 0 && aiDelay <= 0) {
                        checkGoal();
                        if (outcome == -1) {
                            setSubState(1003);
                        } else {
                            setSubState(1007);
                        }
                    }
                    aiDelay--;
                }
                break;
            }
            case 2000: {
                // Moves on to the state that updateLogic chose in this same tick.
                setSubState(nextSubState);
            }
        }
    }

    /**
     * Creates the cursor sprite, the effect sprites and the search arrays. addSprite takes the
     * lowest free slot, and drawSprites paints slots in index order.
     */
    private void initLevel() {
        cursorSprite = createSprite(0);
        initEffects();
        allocateSearch();
    }

    private void unloadLevel() {
        // Undoes initLevel; nothing may use the effects or search arrays afterwards until
        // initLevel runs again.
        removeSprite(cursorSprite);
        freeEffects();
        freeSearch();
    }

    private void quitToMenu() {
        busy = false;
        // setSubState(-1) runs the current state's exit step first. The exit step of state 11
        // already unloads the level, and the levelLoaded check then keeps it from being unloaded
        // twice.
        setSubState(-1);
        if (levelLoaded) {
            unloadStage();
            unloadLevel();
        }
        if (gameScreen != null) {
            // The game canvas is dropped, so showCurrentScreen builds a new one for the next game.
            gameScreen.running = false;
            gameScreen.active = false;
            gameScreen = null;
        }
        setScreen(4);
    }

    /**
     * Decides whether the search may step onto (x, y) with piece. An occupied cell is open as the
     * search target when its occupant is not on the side to move. Otherwise it can only be passed
     * through, not ended on, and only by pieces whose passMode is 0. An empty cell is open unless
     * its move cost has bit 0x80 set for the piece's move class.
     */
    public boolean canEnter(Piece piece, int x, int y) {
        Piece other = unitAt(x, y);
        if (other != null) {
            if (other.team != side && x == targetX && y == targetY) {
                return true;
            }
            if (piece.passMode != 0) {
                return false;
            }
            if (x != targetX || y != targetY) {
                return true;
            }
            return false;
        }
        return (moveCosts[piece.moveClass][tiles[y][x]] & 0x80) == 0;
    }

    public int terrainCost(Piece piece, int x, int y) {
        // The low 7 bits of the cost byte; a byte of 0x83 means impassable, with cost 3.
        return moveCosts[piece.moveClass][tiles[y][x]] & Byte.MAX_VALUE;
    }

    public void updateCursor() {
        // cursorPos is converted in place and keeps the pixel values for drawPlayField.
        cursorPos[0] = cursorX;
        cursorPos[1] = cursorY;
        toScreen(cursorPos);
        getSprite(cursorSprite).setPosition(cursorPos[0], cursorPos[1]);
    }

    /**
     * Scrolls the view by at most one cell so the cursor keeps a cell of margin, clamps it to the
     * map, then picks pixel offsets: flush left at column 0, flush right at the last column, and a
     * quarter tile to the left otherwise. With tileStep 12 and tileWidth 16, visibleCols is 11,
     * and the last-column offset is 128 - (132 + 4) = -8.
     */
    public void updateView() {
        if (cursorX < viewCol + 1) {
            viewCol--;
        } else if (cursorX >= viewCol + visibleCols - 1) {
            viewCol++;
        }
        if (cursorY < viewRow + 1) {
            viewRow--;
        } else if (cursorY >= viewRow + visibleRows - 1) {
            viewRow++;
        }
        if (viewCol < 0) {
            viewCol = 0;
        } else if (viewCol > mapWidth - visibleCols) {
            viewCol = mapWidth - visibleCols;
        }
        if (viewRow < 0) {
            viewRow = 0;
        } else if (viewRow > mapHeight - visibleRows) {
            viewRow = mapHeight - visibleRows;
        }
        if (cursorX == 0) {
            offsetX = 0;
        } else if (cursorX == mapWidth - 1) {
            offsetX = 128 - (visibleCols * tileStep + tileWidth / 4);
        } else {
            offsetX = -tileWidth / 4;
        }
        // Rows follow the same scheme. Between the edges the view starts 3 pixels up, shifted
        // further by any overhang beyond one tile height; with tileHeight 16 and 8 rows the
        // overhang is 12, so the offset stays -3.
        if (cursorY == 0) {
            offsetY = oddColumnShift;
        } else if (cursorY == mapHeight - 1) {
            offsetY = 116 - (visibleRows * tileHeight + 3);
        } else {
            offsetY = -3;
            int extra = visibleRows * tileHeight - 116;
            if (extra > tileHeight) {
                offsetY -= extra - tileHeight;
            }
        }
    }

    /**
     * Recomputes the view, the cursor sprite, the hovered piece and canMove, but only when the
     * cursor has moved or force is set.
     */
    private void refreshSelection(boolean force) {
        if (cursorX == lastCursorX && cursorY == lastCursorY && !force) {
            return;
        }
        lastCursorX = cursorX;
        lastCursorY = cursorY;
        updateView();
        updateCursor();
        hoveredUnit = unitAt(cursorX, cursorY);
        if (selectedUnit != null) {
            canMove = false;
            if (selectedUnit.movePoints > 0) {
                int[] from = new int[2];
                int[] to = new int[2];
                selectedUnit.getMoveRange(from, to, selectedUnit.movePoints);
                // The search runs only inside the unit's move-range rectangle, so far cells cost
                // no A* run. canMove needs a found, non-empty path whose terrain cost fits the
                // move points: with 3 points, a path costing 1 + 2 qualifies.
                if (inRect(cursorX, cursorY, from[0], from[1], to[0], to[1])) {
                    computePath(selectedUnit, cursorX, cursorY);
                    if (pathFound == 1 && pathLength > 0 && selectedUnit.movePoints >= pathCost && selectedUnit.movePoints > 0) {
                        canMove = true;
                    }
                }
            }
        }
    }

    /**
     * Puts the cursor on (x, y) and places the view so the cell is centred where the map allows.
     * With 11 visible columns on a 20-wide map, x = 18 gives 13, which is clamped to 9.
     */
    public void centerView(int x, int y) {
        viewCol = x - visibleCols / 2;
        if (viewCol < 0) {
            viewCol = 0;
        } else if (viewCol + visibleCols >= mapWidth) {
            viewCol = mapWidth - visibleCols;
        }
        viewRow = y - visibleRows / 2;
        if (viewRow < 0) {
            viewRow = 0;
        } else if (viewRow + visibleRows >= mapHeight) {
            viewRow = mapHeight - visibleRows;
        }
        cursorX = x;
        cursorY = y;
    }

    /**
     * Moves the cursor to the next living piece of the side to move. The search starts after the
     * selected piece, or else after the hovered piece of that side, wraps at the end, and gives up
     * after one full round; the selection is dropped. With 4 pieces, starting at index 3 with
     * index 0 dead, it lands on index 1.
     */
    private void cycleUnit() {
        if (side == 0) {
            if (unitCount > 0) {
                if (selectedUnit != null) {
                    unitCycleIndex = units.indexOf(selectedUnit);
                } else if (hoveredUnit != null && hoveredUnit.team == 0) {
                    unitCycleIndex = units.indexOf(hoveredUnit);
                }
                int remaining = unitCount;
                Piece next;
                do {
                    if (--remaining < 0) {
                        return;
                    }
                    unitCycleIndex++;
                    if (unitCycleIndex >= unitCount) {
                        unitCycleIndex = 0;
                    }
                    next = (Piece) units.elementAt(unitCycleIndex);
                } while (!next.alive);
                selectedUnit = null;
                canMove = false;
                centerView(next.x, next.y);
            }
        } else if (enemyCount > 0) {
            if (selectedUnit != null) {
                enemyCycleIndex = enemies.indexOf(selectedUnit);
            } else if (hoveredUnit != null && hoveredUnit.team == 1) {
                enemyCycleIndex = enemies.indexOf(hoveredUnit);
            }
            int remaining = enemyCount;
            Piece next;
            do {
                if (--remaining < 0) {
                    return;
                }
                enemyCycleIndex++;
                if (enemyCycleIndex >= enemyCount) {
                    enemyCycleIndex = 0;
                }
                next = (Piece) enemies.elementAt(enemyCycleIndex);
            } while (!next.alive);
            selectedUnit = null;
            canMove = false;
            centerView(next.x, next.y);
        }
    }

    /**
     * Counts each side's pieces that acted or took damage this turn, then calls newTurn on each.
     * It adds the acted count to a running total capped at the side's size, and advances
     * turnCount.
     */
    private void endTurn() {
        unitsActed = 0;
        unitsDamaged = 0;
        enemiesActed = 0;
        enemiesDamaged = 0;
        int remaining = unitCount;
        while (--remaining >= 0) {
            Piece piece = (Piece) units.elementAt(remaining);
            if (piece.acted) {
                unitsActed++;
            }
            if (piece.damaged) {
                unitsDamaged++;
            }
            piece.newTurn();
        }
        unitsActedTotal += unitsActed;
        if (unitsActedTotal > unitCount) {
            unitsActedTotal = unitCount;
        }
        int rem = enemyCount;
        while (--rem >= 0) {
            Piece piece = (Piece) enemies.elementAt(rem);
            if (piece.acted) {
                enemiesActed++;
            }
            if (piece.damaged) {
                enemiesDamaged++;
            }
            piece.newTurn();
        }
        enemiesActedTotal += enemiesActed;
        if (enemiesActedTotal > enemyCount) {
            enemiesActedTotal = enemyCount;
        }
        turnCount++;
    }

    /**
     * Sets outcome to -1 (undecided), 0 (won), 1 (lost) or 2 (both sides wiped out, variant 1
     * only). In variant 1 the first side to lose every piece loses. Otherwise goalType picks the
     * rule, and a stage still undecided is lost once side 0 has no pieces left.
     */
    private void checkGoal() {
        outcome = -1;
        int ours = unitCount - unitsLost;
        int theirs = enemyCount - enemiesLost;
        if (variant == 1) {
            if (ours == 0 && theirs == 0) {
                outcome = 2;
            } else if (ours == 0) {
                outcome = 1;
            } else if (theirs == 0) {
                outcome = 0;
            }
        } else {
            goal: switch (goalType) {
                case 0: {
                    if (theirs == 0) {
                        outcome = 0;
                    }
                    break;
                }
                case 1: {
                    if (enemiesLost >= goalValue) {
                        outcome = 0;
                    }
                    break;
                }
                // Won once every key enemy is dead; with no key enemies it is won at once.
                case 2: {
                    outcome = 0;
                    int size = keyEnemies.size();
                    do {
                        if (--size < 0) {
                            break goal;
                        }
                    } while (!((Piece) keyEnemies.elementAt(size)).alive);
                    outcome = -1;
                    break;
                }
                // Any lost unit fails the stage; it is won when every unit stands inside the
                // inclusive area rectangle.
                case 3: {
                    if (unitsLost > 0) {
                        outcome = 1;
                        break;
                    }
                    outcome = 0;
                    int remaining = unitCount;
                    Piece piece;
                    do {
                        if (--remaining < 0) {
                            break goal;
                        }
                        piece = (Piece) units.elementAt(remaining);
                    } while (inRect(piece.x, piece.y, areaX1, areaY1, areaX2, areaY2));
                    outcome = -1;
                    break;
                }
                // Lost when fewer than goalCount units remain; won when at least goalCount entries
                // of units stand inside the area.
                case 4: {
                    if (ours < goalCount) {
                        outcome = 1;
                        break;
                    }
                    int count = 0;
                    int remaining = unitCount;
                    while (--remaining >= 0) {
                        Piece piece = (Piece) units.elementAt(remaining);
                        if (!inRect(piece.x, piece.y, areaX1, areaY1, areaX2, areaY2)) continue;
                        count++;
                    }
                    if (count >= goalCount) {
                        outcome = 0;
                    }
                    break;
                }
                // Lost if any key unit is dead: the break leaves only the loop, so count falls
                // short of the list size. Won when every key unit is inside the area.
                case 5: {
                    int size = keyUnits.size();
                    int count = 0;
                    while (--size >= 0) {
                        Piece piece = (Piece) keyUnits.elementAt(size);
                        if (!piece.alive) {
                            outcome = 1;
                            break;
                        }
                        if (!inRect(piece.x, piece.y, areaX1, areaY1, areaX2, areaY2)) continue;
                        count++;
                    }
                    if (count == keyUnits.size()) {
                        outcome = 0;
                    }
                    break;
                }
                // Survive with no losses until turnCount reaches turnGoal. This is checked only
                // during side 1's turn, so the last computer turn is included.
                case 6: {
                    if (unitsLost > 0) {
                        outcome = 1;
                        break;
                    }
                    if (turnCount >= turnGoal && side == 1) {
                        outcome = 0;
                    }
                    break;
                }
                // Like type 6, but at least minSurvivors units must remain.
                case 7: {
                    if (unitCount - unitsLost < minSurvivors) {
                        outcome = 1;
                        break;
                    }
                    if (turnCount >= turnGoal && side == 1) {
                        outcome = 0;
                    }
                    break;
                }
                // Like type 6, but only the key units must survive.
                case 8: {
                    int size = keyUnits.size();
                    while (--size >= 0) {
                        if (!((Piece) keyUnits.elementAt(size)).alive) {
                            outcome = 1;
                            break;
                        }
                    }
                    if (outcome == -1 && turnCount >= turnGoal && side == 1) {
                        outcome = 0;
                    }
                }
            }
            if (outcome == -1 && ours == 0) {
                outcome = 1;
            }
        }
    }

    /**
     * Draws the current screen: splash images anchored top-left (anchor 20), the game through the
     * back buffer, and the message band for screens 14 and 15.
     */
    public void paint(Graphics graphics) {
        switch (screenState) {
            case 1: {
                graphics.setColor(0x00FFFFFF);
                graphics.fillRect(0, 0, 128, 116);
                Image image = getImage(0);
                if (image == null) break;
                graphics.drawImage(image, 21, 41, 20);
                break;
            }
            case 2: {
                if (getImage(1) == null) break;
                graphics.drawImage(images[1], 0, 0, 20);
                break;
            }
            case 12: {
                // The game is drawn into the 128 by 116 back buffer first and then copied with one
                // drawImage.
                paintGame(backGraphics);
                graphics.drawImage(backBuffer, 0, 0, 20);
                break;
            }
            case 14:
            case 15: {
                drawMessageBand(graphics, 0, 0x00FFFFFF);
            }
        }
    }

    /**
     * While a message is shown, only string 51 on black is drawn. Otherwise the sub-state picks
     * the layers: map tiles first, then sprites, then labels, health bars and the mini-map on top.
     */
    public void paintGame(Graphics graphics) {
        if (inDialog) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 116);
            drawLabel(graphics, font, getString(51), 64, (116 - graphics.getFont().getHeight()) / 2, 17, 0, 0xffffff, 0xffffff, 0);
            return;
        }
        graphics.setColor(8765523);
        graphics.fillRect(0, 0, 128, 116);
        switch (screenState) {
            case 12: {
                switch (subState) {
                    case 0:
                    case 2:
                    case 1000:
                    case 2000: {
                        drawMessageBand(graphics, 0xffffff, 0);
                        break;
                    }
                    case 1: {
                        if (dialogImage != null) {
                            graphics.drawImage(dialogImage, 0, 0, 20);
                        }
                        break;
                    }
                    case 4: {
                        drawMap(graphics);
                        drawSprites(graphics);
                        drawLabel(graphics, font, getString(side == 0 ? 52 : 31), 64, (116 - graphics.getFont().getHeight()) / 2, 17, 0, 0xffffff, 0xffffff, 0);
                        drawMiniMap(graphics);
                        break;
                    }
                    case 5:
                    case 1003: {
                        drawPlayField(graphics);
                        break;
                    }
                    case 6:
                    case 1004: {
                        drawMap(graphics);
                        drawSprites(graphics);
                        if (selectedUnit != null) {
                            drawUnitBar(graphics, selectedUnit);
                        }
                        if (hoveredUnit != null && hoveredUnit != selectedUnit) {
                            drawUnitBar(graphics, hoveredUnit);
                        }
                        drawMiniMap(graphics);
                        break;
                    }
                    case 7:
                    case 1005: {
                        drawPlayField(graphics);
                        int height = font.getHeight();
                        drawLabel(graphics, font, getString(36), 64, (116 - height) / 2, 17, 0, 0xffffff, 0xffffff, 0);
                        drawLabel(graphics, font, getString(68), 0, 116 - (height + 3), 20, 0, 0xffffff, 0xffffff, 0);
                        drawLabel(graphics, font, getString(47), 128, 116 - (height + 3), 24, 0, 0xffffff, 0xffffff, 0);
                        drawMiniMap(graphics);
                        break;
                    }
                    case 8: {
                        drawMap(graphics);
                        drawSprites(graphics);
                        if (activeEnemy != null && activeEnemy.alive && (activeEnemy.moving || effectCount > 0)) {
                            drawUnitBar(graphics, activeEnemy);
                            if (activeEnemy.target != null && activeEnemy.target.alive) {
                                drawUnitBar(graphics, activeEnemy.target);
                            }
                        }
                        Image image = getImage(5);
                        if (image == null) break;
                        graphics.drawImage(image, 110, 0, 20);
                        break;
                    }
                    case 9:
                    case 11:
                    case 1006:
                    case 1008: {
                        drawResults(graphics);
                        break;
                    }
                    case 10: {
                        graphics.setFont(font);
                        drawEndText(graphics);
                        break;
                    }
                    case 1002: {
                        drawMap(graphics);
                        drawSprites(graphics);
                        drawLabel(graphics, font, getString(side == 0 ? 53 : 54), 64, (116 - graphics.getFont().getHeight()) / 2, 17, 0, 0xffffff, 0xffffff, 0);
                        drawMiniMap(graphics);
                        break;
                    }
                    case 1007: {
                        graphics.setFont(font);
                        drawHelp(graphics);
                    }
                }
            }
        }
    }

    /**
     * Fills the area with background and centres string 55 in textColor.
     */
    private void drawMessageBand(Graphics graphics, int textColor, int background) {
        graphics.setColor(background);
        graphics.fillRect(0, 0, 128, 116);
        graphics.setFont(font);
        String text = getString(55);
        graphics.setColor(textColor);
        graphics.drawString(text, 64, (116 - font.getHeight()) / 2, 17);
    }

    /**
     * Draws the visible window tile by tile with one shared sprite whose frame is the terrain
     * index. Columns advance by tileStep and rows by tileHeight, and odd columns are drawn
     * oddColumnShift pixels higher, matching toScreen. Near the right or bottom edge, fewer than
     * visibleCols or visibleRows tiles are drawn.
     */
    private void drawMap(Graphics graphics) {
        if (mapSprite == null) {
            return;
        }
        int col = viewCol;
        int row = viewRow;
        int x = offsetX;
        int y = offsetY;
        int cols = Math.min(visibleCols, mapWidth - col);
        int c = col;
        int px = x;
        int rows = Math.min(visibleRows, mapHeight - row);
        while (rows > 0) {
            int left = cols;
            int tc = c;
            int tx = px;
            while (left > 0) {
                byte tile = tiles[row][tc];
                int ty = (tc & 1) > 0 ? y - oddColumnShift : y;
                mapSprite.setFrame(tile);
                mapSprite.setPosition(tx, ty);
                mapSprite.paint(graphics);
                --left;
                ++tc;
                tx += tileStep;
            }
            --rows;
            ++row;
            y += tileHeight;
        }
    }

    private void drawMiniMap(Graphics graphics) {
        // One pixel per cell in a black box at (1, 1), with a 2 by 2 red mark on the cursor and a
        // white frame around it.
        if (showMiniMap) {
            graphics.setColor(0);
            graphics.fillRect(1, 1, mapWidth + 2, mapHeight + 2);
            graphics.setColor(0xff0000);
            graphics.fillRect(1 + cursorX, 1 + cursorY, 2, 2);
            graphics.setColor(0xffffff);
            graphics.drawRect(0, 0, mapWidth + 2, mapHeight + 2);
        }
    }

    private void drawUnitBar(Graphics graphics, Piece piece) {
        // Health fraction in 16.16 fixed point: health 3 of 4 with tileWidth 16 gives (3 << 16) /
        // 4 = 49152, times 16 = 786432, then >> 16 = 12 yellow pixels and 4 black ones.
        int filled = (piece.health << 16) / piece.maxHealth * tileWidth >> 16;
        graphics.setColor(0xffff00);
        graphics.fillRect(piece.screenX, piece.screenY + tileHeight, filled, 3);
        graphics.setColor(0);
        graphics.fillRect(piece.screenX + filled, piece.screenY + tileHeight, tileWidth - filled, 3);
        // Move points are shown for pieces of the side to move, but not for the computer's side
        // when variant is 0.
        if (piece.team == side && !(variant == 0 && side == 1)) {
            String text = String.valueOf(piece.movePoints);
            graphics.setColor(0);
            graphics.setFont(smallFont);
            graphics.drawString(text, piece.screenX + tileWidth, piece.screenY, 24);
        }
    }

    /**
     * Draws a two-pixel-wide X over the middle half of the cell, skipping cells that lie wholly
     * off screen.
     */
    private void drawTarget(Graphics graphics, int x, int y, int color) {
        int[] screen = new int[]{x, y};
        toScreen(screen);
        int sx = screen[0];
        int sy = screen[1];
        if (screen[0] >= 128 || screen[1] >= 116 || screen[0] + tileWidth < 0 || screen[1] + tileHeight < 0) {
            return;
        }
        graphics.setColor(color);
        int half = tileWidth / 2;
        int halfH = tileHeight / 2;
        int x1 = sx + (tileWidth - half) / 2;
        int x2 = x1 + half - 1;
        int y1 = sy + (tileHeight - halfH) / 2;
        int y2 = y1 + halfH - 1;
        graphics.drawLine(x1, y1, x2, y2);
        graphics.drawLine(x1 + 1, y1, x2, y2 - 1);
        graphics.drawLine(x2, y1, x1, y2);
        graphics.drawLine(x2 - 1, y1, x1, y2 - 1);
    }

    /**
     * Draws four corner brackets, each 8 pixels long and 2 thick, on a box 4 pixels outside the
     * tile at the top and sides and 6 pixels below it.
     */
    private void drawSelectBrackets(Graphics graphics, int x, int y) {
        int[] screen = new int[]{x, y};
        toScreen(screen);
        int x1 = screen[0] - 4;
        int y1 = screen[1] - 4;
        int x2 = x1 + tileWidth + 8;
        int y2 = y1 + tileHeight + 10;
        graphics.setColor(255);
        graphics.drawLine(x1, y1, x1 + 8, y1);
        graphics.drawLine(x1, y1 + 1, x1 + 8, y1 + 1);
        graphics.drawLine(x1, y1, x1, y1 + 8);
        graphics.drawLine(x1 + 1, y1, x1 + 1, y1 + 8);
        graphics.drawLine(x2, y1, x2 - 8, y1);
        graphics.drawLine(x2, y1 + 1, x2 - 8, y1 + 1);
        graphics.drawLine(x2, y1, x2, y1 + 8);
        graphics.drawLine(x2 - 1, y1, x2 - 1, y1 + 8);
        graphics.drawLine(x1, y2, x1 + 8, y2);
        graphics.drawLine(x1, y2 - 1, x1 + 8, y2 - 1);
        graphics.drawLine(x1, y2, x1, y2 - 8);
        graphics.drawLine(x1 + 1, y2, x1 + 1, y2 - 8);
        graphics.drawLine(x2, y2, x2 - 8, y2);
        graphics.drawLine(x2, y2 - 1, x2 - 8, y2 - 1);
        graphics.drawLine(x2, y2, x2, y2 - 8);
        graphics.drawLine(x2 - 1, y2, x2 - 1, y2 - 8);
    }

    /**
     * Draws text in a bordered, filled box. The anchor's RIGHT, HCENTER, BOTTOM and VCENTER bits
     * shift the box by its size (the text plus padX plus 3), so anchor 17 centres the box on x
     * with its top at y.
     */
    private void drawLabel(Graphics graphics, Font labelFont, String text, int x, int y, int anchor, int padX, int textColor, int borderColor, int fillColor) {
        int height = labelFont.getHeight();
        int width = labelFont.stringWidth(text) + padX;
        if ((anchor & Graphics.RIGHT) > 0) {
            x -= width + 3;
        } else if ((anchor & Graphics.HCENTER) > 0) {
            x -= (width + 3) / 2;
        }
        if ((anchor & Graphics.BOTTOM) > 0) {
            y -= height + 3;
        } else if ((anchor & Graphics.VCENTER) > 0) {
            y -= (height + 3) / 2;
        }
        graphics.setColor(borderColor);
        graphics.drawRect(x, y, width + 2, height + 2);
        graphics.setColor(fillColor);
        graphics.fillRect(x + 1, y + 1, width + 1, height + 1);
        graphics.setColor(textColor);
        graphics.drawString(text, x + 2, y + 2, 20);
    }

    /**
     * Player-turn view: the map and sprites, then either the path cost over the move points at the
     * cursor when a move is possible, or a red X on the cursor cell when a selected unit cannot go
     * there, followed by selection brackets, health bars and the mini-map.
     */
    private void drawPlayField(Graphics graphics) {
        drawMap(graphics);
        drawSprites(graphics);
        if (canMove) {
            graphics.setColor(0);
            graphics.setFont(smallFont);
            graphics.drawString(new StringBuffer().append(pathCost).append("/").append(selectedUnit.movePoints).toString(), cursorPos[0] + tileWidth / 2, cursorPos[1] + (tileHeight - 10) / 2, 17);
        } else if (selectedUnit != null && selectedUnit != hoveredUnit) {
            drawTarget(graphics, cursorX, cursorY, 0xff0000);
        }
        if (selectedUnit != null) {
            drawSelectBrackets(graphics, selectedUnit.x, selectedUnit.y);
            drawUnitBar(graphics, selectedUnit);
        }
        if (hoveredUnit != null && hoveredUnit != selectedUnit) {
            drawUnitBar(graphics, hoveredUnit);
        }
        drawMiniMap(graphics);
    }

    private void drawBackground(Graphics graphics) {
        Image image = getImage(3);
        if (image == null) {
            return;
        }
        // Image 3 is drawn in 64-pixel steps, a 2 by 2 grid that covers the 128 by 116 area when
        // the image is at least 64 by 64.
        for (int y = 0; y < 116; y += 64) {
            for (int x = 0; x < 128; x += 64) {
                graphics.drawImage(image, x, y, 20);
            }
        }
    }

    /**
     * Two pages of turn statistics for both sides, under titles chosen by variant: page 0 shows
     * this turn's acted and damaged counts, page 1 the running acted totals and the losses. Counts
     * are centred under their titles, and the table is centred on the 128-pixel width.
     */
    private void drawResults(Graphics graphics) {
        Image image = getImage(7);
        Image image2 = getImage(8);
        if (image == null || image2 == null) {
            return;
        }
        drawBackground(graphics);
        graphics.setFont(font);
        graphics.setColor(0xffffff);
        int charWidth = font.charWidth(' ');
        String ourTitle = getString(variant == 0 ? 52 : 49);
        String theirTitle = getString(variant == 0 ? 31 : 50);
        int ourWidth = font.stringWidth(ourTitle);
        int theirWidth = font.stringWidth(theirTitle);
        int ourX = 20 + charWidth * 2;
        int theirX = ourX + ourWidth + charWidth * 3;
        int left = (128 - (theirX + theirWidth)) / 2;
        graphics.drawString(getString(63), 64, 0, 17);
        if (infoPage == 0) {
            // endTurn has already advanced turnCount, so the turn just played is turnCount - 1.
            graphics.drawString(new StringBuffer().append(getString(57)).append(" ").append(turnCount - 1).toString(), 64, 25, 17);
            graphics.drawString(ourTitle, left + ourX, 45, 20);
            graphics.drawString(theirTitle, left + theirX, 45, 20);
            graphics.drawImage(image, left, 67, 20);
            String ourActed = String.valueOf(unitsActed);
            graphics.drawString(ourActed, left + ourX + (ourWidth - font.stringWidth(ourActed)) / 2, 65, 20);
            String theirActed = String.valueOf(enemiesActed);
            graphics.drawString(theirActed, left + theirX + (theirWidth - font.stringWidth(theirActed)) / 2, 65, 20);
            graphics.drawImage(image2, left, 88, 20);
            String ourDamaged = String.valueOf(unitsDamaged);
            graphics.drawString(ourDamaged, left + ourX + (ourWidth - font.stringWidth(ourDamaged)) / 2, 86, 20);
            String theirDamaged = String.valueOf(enemiesDamaged);
            graphics.drawString(theirDamaged, left + theirX + (theirWidth - font.stringWidth(theirDamaged)) / 2, 86, 20);
        } else if (infoPage == 1) {
            graphics.drawString(getString(64), 64, 25, 17);
            graphics.drawString(ourTitle, left + ourX, 45, 20);
            graphics.drawString(theirTitle, left + theirX, 45, 20);
            graphics.drawImage(image, left, 67, 20);
            String ourActedTotal = String.valueOf(unitsActedTotal);
            graphics.drawString(ourActedTotal, left + ourX + (ourWidth - font.stringWidth(ourActedTotal)) / 2, 65, 20);
            String theirActedTotal = String.valueOf(enemiesActedTotal);
            graphics.drawString(theirActedTotal, left + theirX + (theirWidth - font.stringWidth(theirActedTotal)) / 2, 65, 20);
            graphics.drawImage(image2, left, 88, 20);
            String ourLost = String.valueOf(unitsLost);
            graphics.drawString(ourLost, left + ourX + (ourWidth - font.stringWidth(ourLost)) / 2, 86, 20);
            String theirLost = String.valueOf(enemiesLost);
            graphics.drawString(theirLost, left + theirX + (theirWidth - font.stringWidth(theirLost)) / 2, 86, 20);
        }
        graphics.setColor(0xffffff);
        int y = 1;
        // Arrows in the corner show which way the other page lies.
        if (infoPage > 0) {
            drawArrow(graphics, 1, 1, true);
            y += 7;
        }
        if (infoPage < 1) {
            drawArrow(graphics, 1, y, false);
        }
    }

    /**
     * An outline triangle 9 pixels wide and 5 tall, pointing up or down from (x, y).
     */
    private void drawArrow(Graphics graphics, int x, int y, boolean up) {
        int x1 = x;
        int y1 = up ? y + 5 - 1 : y;
        int x2 = x + 9 - 1;
        int y2 = y1;
        int x3 = x + 4;
        int y3 = up ? y : y + 5 - 1;
        graphics.drawLine(x1, y1, x2, y2);
        graphics.drawLine(x1, y1, x3, y3);
        graphics.drawLine(x2, y2, x3, y3);
    }

    /**
     * Two centred lines: a win shows string 29 on the final stage or 44 otherwise, then 25; any
     * other outcome shows 44, then 40.
     */
    private void drawEndText(Graphics graphics) {
        drawBackground(graphics);
        int height = graphics.getFont().getHeight();
        graphics.setColor(0xffffff);
        int y = (116 - height * 2) / 2;
        if (outcome == 0) {
            if (finalStage) {
                graphics.drawString(getString(29), 64, y, 17);
            } else {
                graphics.drawString(getString(44), 64, y, 17);
            }
            graphics.drawString(getString(25), 64, y + height, 17);
        } else {
            graphics.drawString(getString(44), 64, y, 17);
            graphics.drawString(getString(40), 64, y + height, 17);
        }
    }

    /**
     * End screen of mode 2: string 67, then 53 or 54 for a win by side 0 or side 1 (the same
     * strings the turn banner uses for the sides), or 35 for any other outcome.
     */
    private void drawHelp(Graphics graphics) {
        drawBackground(graphics);
        int height = graphics.getFont().getHeight();
        graphics.setColor(0xffffff);
        int y = (116 - height * 2) / 2;
        graphics.drawString(getString(67), 64, y, 17);
        int index = 35;
        if (outcome == 0) {
            index = 53;
        } else if (outcome == 1) {
            index = 54;
        }
        graphics.drawString(getString(index), 64, y + height, 17);
    }

    /**
     * Reads one piece from the level stream and gives it a sprite over image unitImageBase + type,
     * with the frame width and height taken from unitFrameSizes at 2·type and 2·type+1.
     */
    private Piece readUnit(InputStream stream) {
        Piece piece = new Piece(this);
        piece.read(stream);
        piece.spriteIndex = addSprite(unitImageBase + piece.type, unitFrameSizes[piece.type * 2], unitFrameSizes[piece.type * 2 + 1]);
        getSprite(piece.spriteIndex).setFrame(piece.frame);
        piece.updatePosition();
        return piece;
    }

    private void updateUnits() {
        int remaining = unitCount;
        while (--remaining >= 0) {
            Piece piece = (Piece) units.elementAt(remaining);
            if (piece.alive) {
                piece.update();
            }
        }
        int rem = enemyCount;
        while (--rem >= 0) {
            Piece piece = (Piece) enemies.elementAt(rem);
            if (piece.alive) {
                piece.update();
            }
        }
    }

    /**
     * Hides a dead piece, drops it from the selection and hover, and counts it as lost for its
     * side; the piece stays in its list.
     */
    public void removeUnit(Piece piece) {
        getSprite(piece.spriteIndex).setVisible(false);
        if (selectedUnit == piece) {
            selectedUnit = null;
        }
        if (hoveredUnit == piece) {
            hoveredUnit = null;
        }
        if (piece.team == 0) {
            unitsLost++;
        } else {
            enemiesLost++;
        }
    }

    /**
     * Looks for a living piece with this id, side 0 first, scanning each list from its end;
     * returns null if there is none.
     */
    public Piece findUnitById(int id) {
        int remaining = unitCount;
        Piece piece;
        do {
            if (--remaining < 0) {
                int rem = enemyCount;
                Piece enemy;
                do {
                    if (--rem < 0) {
                        return null;
                    }
                    enemy = (Piece) enemies.elementAt(rem);
                } while (enemy.id != id || !enemy.alive);
                return enemy;
            }
            piece = (Piece) units.elementAt(remaining);
        } while (piece.id != id || !piece.alive);
        return piece;
    }

    public Piece getUnitAt(int x, int y, int team) {
        Piece piece = unitGrid[y][x];
        // team -1 accepts either side; a dead piece never counts as an occupant.
        if (piece != null && piece.alive && (piece.team == team || team == -1)) {
            return piece;
        }
        return null;
    }

    public Piece unitAt(int x, int y) {
        return getUnitAt(x, y, -1);
    }

    /**
     * Returns the living candidate with the lowest path cost from from, or null when none is
     * reachable. Each candidate runs computePath, so afterwards pathBuf and the other path fields
     * describe the last candidate tried, not the result.
     */
    public Piece findNearest(Piece from, Vector candidates) {
        int size = candidates.size();
        Piece best = null;
        int bestCost = 100000;
        while (--size >= 0) {
            Piece candidate = (Piece) candidates.elementAt(size);
            if (!candidate.alive) continue;
            computePath(from, candidate.x, candidate.y);
            if (pathFound != 1 || pathCost >= bestCost && best != null) continue;
            best = candidate;
            bestCost = pathCost;
        }
        return best;
    }

    public Piece findNearestEnemy(Piece from) {
        return findNearest(from, from.team == 1 ? units : enemies);
    }

    public Piece findNearestInArea(Piece from, int[] minXY, int[] maxXY) {
        Vector vector = new Vector();
        collectUnitsInRect(from, vector, minXY[0], minXY[1], maxXY[0], maxXY[1]);
        return findNearest(from, vector);
    }

    /**
     * Prefers the lowest health. A strictly lower health replaces the current choice outright; an
     * equal health replaces it only when reachable at a lower path cost. The path fields are left
     * from the last search, as in findNearest.
     */
    public Piece findWeakest(Piece from, Vector candidates) {
        int size = candidates.size();
        Piece best = null;
        int bestCost = 100000;
        int bestHealth = 100000;
        while (--size >= 0) {
            Piece candidate = (Piece) candidates.elementAt(size);
            if (!candidate.alive) continue;
            computePath(from, candidate.x, candidate.y);
            if (candidate.health < bestHealth) {
                best = candidate;
                bestCost = pathCost;
                bestHealth = candidate.health;
                continue;
            }
            if (candidate.health != bestHealth || pathFound != 1 || pathCost >= bestCost) continue;
            best = candidate;
            bestCost = pathCost;
            bestHealth = candidate.health;
        }
        return best;
    }

    public Piece findWeakestEnemy(Piece from) {
        return findWeakest(from, from.team == 1 ? units : enemies);
    }

    public Piece findWeakestInArea(Piece from, int[] minXY, int[] maxXY) {
        Vector vector = new Vector();
        collectUnitsInRect(from, vector, minXY[0], minXY[1], maxXY[0], maxXY[1]);
        return findWeakest(from, vector);
    }

    /**
     * The mirror of findWeakest, preferring the highest health with the same tie-break on path
     * cost.
     */
    public Piece findStrongest(Piece from, Vector candidates) {
        int size = candidates.size();
        Piece best = null;
        int bestCost = 100000;
        int bestHealth = 0;
        while (--size >= 0) {
            Piece candidate = (Piece) candidates.elementAt(size);
            if (!candidate.alive) continue;
            computePath(from, candidate.x, candidate.y);
            if (candidate.health > bestHealth) {
                best = candidate;
                bestCost = pathCost;
                bestHealth = candidate.health;
                continue;
            }
            if (candidate.health != bestHealth || pathFound != 1 || pathCost >= bestCost) continue;
            best = candidate;
            bestCost = pathCost;
            bestHealth = candidate.health;
        }
        return best;
    }

    public Piece findStrongestEnemy(Piece from) {
        return findStrongest(from, from.team == 1 ? units : enemies);
    }

    public Piece findStrongestInArea(Piece from, int[] minXY, int[] maxXY) {
        Vector vector = new Vector();
        collectUnitsInRect(from, vector, minXY[0], minXY[1], maxXY[0], maxXY[1]);
        return findStrongest(from, vector);
    }

    /**
     * Appends the living pieces of source that lie inside the inclusive rectangle, and reports
     * whether target is non-empty, including anything it already held.
     */
    public boolean collectInRect(Vector source, Vector target, int x1, int y1, int x2, int y2) {
        int size = source.size();
        while (--size >= 0) {
            Piece piece = (Piece) source.elementAt(size);
            if (piece.alive && inRect(piece.x, piece.y, x1, y1, x2, y2)) {
                target.addElement(piece);
            }
        }
        return target.size() > 0;
    }

    public boolean collectUnitsInRect(Piece from, Vector target, int x1, int y1, int x2, int y2) {
        // Searches the side opposing from: side-1 pieces look at units, all others at enemies.
        return collectInRect(from.team == 1 ? units : enemies, target, x1, y1, x2, y2);
    }

    /**
     * Finds the cell in the inclusive rectangle with the cheapest path for piece, writes it to out
     * and returns its cost. It returns -1 when a corner lies off the map or no cell is reachable.
     * Each cell runs its own A* search, so a 3 by 3 area costs nine searches; ties keep the first
     * cell in row order, and the piece's own cell counts with cost 0.
     */
    public int findCheapestCell(Piece piece, int x1, int y1, int x2, int y2, int[] out) {
        if (x1 < 0 || x1 >= mapWidth || x2 < 0 || x2 >= mapWidth || y1 < 0 || y1 >= mapHeight || y2 < 0 || y2 >= mapHeight) {
            return -1;
        }
        if (x1 > x2) {
            int tmp = x1;
            x1 = x2;
            x2 = tmp;
        }
        if (y1 > y2) {
            int tmp = y1;
            y1 = y2;
            y2 = tmp;
        }
        out[0] = -1;
        out[1] = -1;
        int bestCost = -1;
        for (int y = y1; y <= y2; y++) {
            for (int x = x1; x <= x2; x++) {
                computePath(piece, x, y);
                if (pathFound != 1 || pathCost >= bestCost && bestCost != -1) continue;
                out[0] = x;
                out[1] = y;
                bestCost = pathCost;
            }
        }
        if (out[0] == -1 || out[1] == -1) {
            return -1;
        }
        return bestCost;
    }

    /**
     * Counts how many steps of the last computed path fit within a terrain cost of limit; step
     * costs 1, 2 and 3 with limit 4 give 2, because the running total goes 1, 3, 6. computePath
     * must have just run for this piece.
     */
    public int countReachable(Piece piece, int limit) {
        int count = 0;
        int cost = 0;
        for (int i = 0; i < pathLength * 2; i += 2) {
            cost += terrainCost(piece, pathBuf[i], pathBuf[i + 1]);
            if (cost > limit) break;
            count++;
        }
        return count;
    }

    // Sixteen effect slots of eight ints: sprite, cell x, cell y, offset x, offset y, frame, timer, speed
    private void initEffects() {
        effects = new int[128];
        effectCount = 0;
        int k = 0;
        for (int n = 16; n > 0; n--) {
            effects[k] = createSprite(1);
            // -1 in the frame field marks a free slot.
            effects[k + 5] = -1;
            getSprite(effects[k]).setVisible(false);
            k += 8;
        }
    }

    private void freeEffects() {
        if (effects == null) return;
        for (int k = effects.length - 8; k >= 0; k -= 8) {
            removeSprite(effects[k]);
        }
        effects = null;
    }

    /**
     * Starts up to count effects around cell (x, y), limited by the free slots. Each gets a random
     * pixel offset within (0..x2, 0..y2), a start delay of 0 to 20 and a speed of 1 to 4. The slot
     * scan relies on effectCount matching the number of busy slots.
     */
    public void spawnEffects(int x, int y, int x2, int y2, int count) {
        int n = Math.min(16 - effectCount, count);
        effectCount += n;
        // Vibration grows with the count in 16.16 fixed point: 4 effects give 700 + ((4 << 16) / 8
        // * 300 >> 16) = 700 + 150 = 850 ms.
        vibrate(700 + ((n << 16) / 8 * 300 >> 16));
        playSound(n > 4 ? 4 : 3);
        int k = 0;
        while (n > 0) {
            if (effects[k + 5] == -1) {
                effects[k + 5] = 0;
                effects[k + 1] = x;
                effects[k + 2] = y;
                effects[k + 3] = randomRange(0, x2);
                effects[k + 4] = randomRange(0, y2);
                effects[k + 6] = randomRange(0, 20);
                effects[k + 7] = randomRange(1, 4);
                getSprite(effects[k]).setVisible(false);
                --n;
            }
            k += 8;
        }
    }

    public void flashUnit(Piece piece, int count) {
        // The offsets stay within tileWidth - 16 and tileHeight - 16, so the 16 by 16 effect
        // sprite of kind 1 stays inside the tile.
        spawnEffects(piece.x, piece.y, tileWidth - 16, tileHeight - 16, count);
    }

    /**
     * A busy slot waits until its timer, reduced by its speed each tick, reaches zero. It then
     * shows the next of frames 0, 1 and 2 at its cell plus offset and reloads the timer with the
     * speed, so each frame lasts two ticks. At step 3 the sprite hides for a timer of 10, after
     * which the slot is freed; effectCount only falls then, so states that wait on it also wait
     * out that pause.
     */
    private void updateEffects() {
        int k = 0;
        for (int n = 16; n > 0; n--) {
            if (effects[k + 5] != -1) {
                if (effects[k + 6] <= 0) {
                    Sprite sprite = getSprite(effects[k]);
                    if (effects[k + 5] == 3) {
                        effects[k + 6] = 10;
                        effects[k + 5]++;
                        sprite.setVisible(false);
                    } else if (effects[k + 5] > 3) {
                        effects[k + 5] = -1;
                        effectCount--;
                    } else {
                        int[] pos = {effects[k + 1], effects[k + 2]};
                        toScreen(pos);
                        sprite.setPosition(pos[0] + effects[k + 3], pos[1] + effects[k + 4]);
                        sprite.setFrame(effects[k + 5]);
                        sprite.setVisible(true);
                        effects[k + 6] = effects[k + 7];
                        effects[k + 5]++;
                    }
                } else {
                    effects[k + 6] -= effects[k + 7];
                }
            }
            k += 8;
        }
    }

    /**
     * Builds the intro for the chosen level: string id*2+1, a blank line, then string id*2 wrapped
     * to 124 pixels, which leaves 2 pixels at each side. The text is typed into a 128 by 116
     * off-screen image that is reused between levels, starting on a 20-pixel line at the bottom.
     */
    private void startDialog() {
        int index;
        if (mode == 1) {
            index = stageIds[selectedIndex];
        } else {
            index = extraIds[selectedIndex];
        }
        int textIndex = index + index;
        String wrapped = wrapText(getString(textIndex), font, 124);
        dialogText = new StringBuffer().append(getString(textIndex + 1)).append("\n\n").append(wrapped).toString();
        if (dialogImage == null) {
            dialogImage = Image.createImage(128, 116);
            dialogGraphics = dialogImage.getGraphics();
        }
        dialogGraphics.setColor(0xffffff);
        dialogGraphics.fillRect(0, 0, 128, 116);
        dialogGraphics.setFont(font);
        dialogIndex = 0;
        dialogX = 2;
        dialogLineH = 20;
        dialogY = 116 - dialogLineH;
        dialogOffset = 0;
        loadImage(4);
    }

    /**
     * Draws one character per call on the bottom line. A newline scrolls the image up one line by
     * drawing it onto itself shifted, then clears the bottom band. Returns false once the text is
     * used up.
     */
    private boolean typeNextChar() {
        if (dialogIndex >= dialogText.length()) {
            return false;
        }
        char c = dialogText.charAt(dialogIndex);
        int charWidth = font.charWidth(c);
        if (c == '\n') {
            dialogGraphics.drawImage(dialogImage, 0, -dialogLineH, 20);
            dialogGraphics.setColor(0xffffff);
            dialogGraphics.fillRect(0, dialogY, 128, dialogLineH);
            dialogX = 2;
            dialogOffset += dialogLineH;
            dialogOffset %= 16;
        }
        if (c != '\n') {
            dialogGraphics.setColor(0);
            dialogGraphics.drawChar(c, dialogX, dialogY, 20);
            dialogX += charWidth;
        }
        dialogIndex++;
        return true;
    }

    private void clearDialog() {
        // The dialog image itself is kept for the next intro; only the text and image 4 are
        // released.
        dialogText = null;
        releaseImage(4);
    }

    /**
     * Reads the header of /data/gamedata.dat: the magic STY0, the stage and extra counts each
     * followed by 4-byte little-endian offsets, the tile geometry, the move-cost and defence
     * tables, and the unit sprite data. Returns false when the resource is missing or the magic
     * does not match.
     */
    private boolean loadGameData() {
        InputStream resourceAsStream = getClass().getResourceAsStream("/data/gamedata.dat");
        if (resourceAsStream == null) {
            return false;
        }
        try {
            byte[] bytes = new byte[4];
            resourceAsStream.read(bytes);
            if (new String(bytes, 0, 4).compareTo("STY0") != 0) {
                resourceAsStream.close();
                return false;
            }
            stageCount = resourceAsStream.read();
            if (stageCount > 0) {
                stageOffsets = new int[stageCount];
                for (int i = 0; i < stageCount; i++) {
                    resourceAsStream.read(bytes);
                    stageOffsets[i] = (((bytes[3] + 256) % 256 << 24) + ((bytes[2] + 256) % 256 << 16) + ((bytes[1] + 256) % 256 << 8)) + (bytes[0] + 256) % 256;
                }
                stageIds = new int[stageCount];
            }
            extraCount = resourceAsStream.read();
            if (extraCount > 0) {
                extraOffsets = new int[extraCount];
                for (int i = 0; i < extraCount; i++) {
                    resourceAsStream.read(bytes);
                    extraOffsets[i] = (((bytes[3] + 256) % 256 << 24) + ((bytes[2] + 256) % 256 << 16) + ((bytes[1] + 256) % 256 << 8)) + (bytes[0] + 256) % 256;
                }
                extraIds = new int[extraCount];
            }
            terrainCount = resourceAsStream.read();
            tileWidth = resourceAsStream.read();
            tileHeight = resourceAsStream.read();
            tileStep = resourceAsStream.read();
            oddColumnShift = resourceAsStream.read();
            // One column more than fits, plus another when the overhang is under a quarter of
            // tileStep. With tileStep 12: 128/12 + 1 = 11, and the overhang 132 - 128 = 4 is not
            // under 3, so 11 stays.
            visibleCols = 128 / tileStep + 1;
            if (visibleCols * tileStep - 128 < tileStep / 4) {
                visibleCols++;
            }
            // The same for rows against oddColumnShift. With tileHeight 16 and a shift of 8:
            // 116/16 + 1 = 8, and the overhang of 12 is not under 8, so 8 stays.
            visibleRows = 116 / tileHeight + 1;
            if (visibleRows * tileHeight - 116 < oddColumnShift) {
                visibleRows++;
            }
            mapImageIndex = resourceAsStream.read();
            moveCostCount = resourceAsStream.read();
            // One row per move class, with one byte per terrain type.
            moveCosts = new byte[moveCostCount][terrainCount];
            for (int i = 0; i < moveCostCount; i++) {
                resourceAsStream.read(moveCosts[i]);
            }
            defenceCount = resourceAsStream.read();
            defences = new byte[defenceCount][terrainCount];
            for (int i = 0; i < defenceCount; i++) {
                resourceAsStream.read(defences[i]);
            }
            unitTypeCount = resourceAsStream.read();
            unitImageBase = resourceAsStream.read();
            unitFrameSizes = new byte[unitTypeCount * 2];
            resourceAsStream.read(unitFrameSizes);
            resourceAsStream.close();
            return true;
        }
        catch (Exception e) {
        }
        return true;
    }

    /**
     * Returns the byte just after offset by reopening the resource and skipping, or -1 on failure;
     * for a level record this is its second byte.
     */
    private int readDataByte(int offset) {
        int read;
        try {
            InputStream resourceAsStream = getClass().getResourceAsStream("/data/gamedata.dat");
            resourceAsStream.skip(offset + 1L);
            read = resourceAsStream.read();
            resourceAsStream.close();
        }
        catch (Exception e) {
            read = -1;
        }
        return read;
    }

    /**
     * Fills stageIds and extraIds with each record's second byte, whose strings give the level's
     * name and intro.
     */
    private void loadStageInfo() {
        int i = stageCount;
        while (--i >= 0) {
            stageIds[i] = readDataByte(stageOffsets[i]);
        }
        int j = extraCount;
        while (--j >= 0) {
            extraIds[j] = readDataByte(extraOffsets[j]);
        }
    }

    /**
     * Reads the level record at offset: 15 setting bytes (the second one, already held in the id
     * tables, is skipped), a [row][column] tile grid, the two piece counts and the pieces. The
     * view, statistics, cycle indices and turn state are reset, and the map image becomes a sprite
     * whose frames are terrain indexes.
     */
    private boolean loadLevel(int offset) {
        try {
            InputStream resourceAsStream = getClass().getResourceAsStream("/data/gamedata.dat");
            resourceAsStream.skip(offset);
            variant = resourceAsStream.read();
            resourceAsStream.read();
            startCol = resourceAsStream.read();
            startRow = resourceAsStream.read();
            goalType = resourceAsStream.read();
            goalValue = resourceAsStream.read();
            areaX1 = resourceAsStream.read();
            areaY1 = resourceAsStream.read();
            areaX2 = resourceAsStream.read();
            areaY2 = resourceAsStream.read();
            goalCount = resourceAsStream.read();
            turnGoal = resourceAsStream.read();
            minSurvivors = resourceAsStream.read();
            mapWidth = resourceAsStream.read();
            mapHeight = resourceAsStream.read();
            offsetX = -8;
            offsetY = 0;
            // centerView and updateView need only the sizes read so far, so the view is set before
            // the tiles arrive.
            centerView(startCol, startRow);
            updateView();
            tiles = new byte[mapHeight][mapWidth];
            for (int i = 0; i < mapHeight; i++) {
                resourceAsStream.read(tiles[i]);
            }
            unitGrid = new Piece[mapHeight][mapWidth];
            unitCount = resourceAsStream.read();
            enemyCount = resourceAsStream.read();
            units = new Vector(unitCount);
            keyUnits = new Vector();
            for (int i = 0; i < unitCount; i++) {
                Piece piece = readUnit(resourceAsStream);
                units.addElement(piece);
                if (piece.keyFlag <= 0) continue;
                keyUnits.addElement(piece);
            }
            unitsActedTotal = 0;
            unitsLost = 0;
            unitsActed = 0;
            unitsDamaged = 0;
            enemies = new Vector(enemyCount);
            keyEnemies = new Vector();
            for (int i = 0; i < enemyCount; i++) {
                Piece piece = readUnit(resourceAsStream);
                enemies.addElement(piece);
                if (piece.keyFlag <= 0) continue;
                keyEnemies.addElement(piece);
            }
            enemiesActedTotal = 0;
            enemiesLost = 0;
            enemiesActed = 0;
            enemiesDamaged = 0;
            unitCycleIndex = 0;
            enemyCycleIndex = 0;
            // Unit cycling starts from the piece standing on the start cell, if there is one.
            Piece start = unitAt(startCol, startRow);
            if (start != null) {
                if (start.team == 0) {
                    unitCycleIndex = units.indexOf(start);
                } else {
                    enemyCycleIndex = enemies.indexOf(start);
                }
            }
            loadImage(mapImageIndex);
            Image image = getImage(mapImageIndex);
            mapSprite = new Sprite(image, tileWidth, tileHeight);
            resourceAsStream.close();
            levelLoaded = true;
        }
        catch (Exception e) {
            return false;
        }
        savedX = cursorX;
        savedY = cursorY;
        // In variant 1 the second side's cursor starts on the first enemy; otherwise both sides
        // share the start cell.
        if (variant == 1 && enemyCount > 0) {
            Piece first = (Piece) enemies.elementAt(0);
            savedAltX = first.x;
            savedAltY = first.y;
        } else {
            savedAltX = cursorX;
            savedAltY = cursorY;
        }
        side = 0;
        turnCount = 1;
        lastCursorX = -1;
        selectedUnit = null;
        hoveredUnit = null;
        canMove = false;
        showMiniMap = true;
        return true;
    }

    private boolean loadStage(int index) {
        if (index < 0 || index > stageCount) {
            return false;
        }
        return loadLevel(stageOffsets[index]);
    }

    private boolean loadExtra(int index) {
        if (index < 0 || index > extraCount) {
            return false;
        }
        return loadLevel(extraOffsets[index]);
    }

    /**
     * Frees the level's images, sprites, grid and piece lists. unitCount and enemyCount serve as
     * loop counters here and end at -1 until the next loadLevel reads them again.
     */
    private void unloadStage() {
        if (!levelLoaded) return;
        tiles = null;
        onCleanup();
        mapSprite = null;
        while (--unitCount >= 0) {
            removeSprite(((Piece) units.elementAt(unitCount)).spriteIndex);
        }
        while (--enemyCount >= 0) {
            removeSprite(((Piece) enemies.elementAt(enemyCount)).spriteIndex);
        }
        unitGrid = null;
        units.removeAllElements();
        units = null;
        keyUnits.removeAllElements();
        keyUnits = null;
        enemies.removeAllElements();
        enemies = null;
        keyEnemies.removeAllElements();
        keyEnemies = null;
        levelLoaded = false;
    }

    /**
     * Writes 7 bytes per piece in list order: x, y, frame, health, then the acted, damaged and
     * alive flags. Returns the offset after the last piece. The values are read back as signed
     * bytes, so each must stay within 0 to 127.
     */
    private int writeUnits(byte[] data, int offset, int which) {
        Vector vector = which == 0 ? units : enemies;
        for (int i = 0; i < vector.size(); i++) {
            Piece piece = (Piece) vector.elementAt(i);
            data[offset + 0] = (byte) piece.x;
            data[offset + 1] = (byte) piece.y;
            data[offset + 2] = (byte) piece.frame;
            data[offset + 3] = (byte) piece.health;
            data[offset + 4] = piece.acted ? (byte) 1 : (byte) 0;
            data[offset + 5] = piece.damaged ? (byte) 1 : (byte) 0;
            data[offset + 6] = piece.alive ? (byte) 1 : (byte) 0;
            offset += 7;
        }
        return offset;
    }

    /**
     * A compact save holds only the stage index and a marker of 1. A full save adds a 21-byte
     * header (positions, cycle indices, a 4-byte little-endian turnCount, the outcome and the
     * statistics) and 7 bytes per piece, so 5 units and 3 enemies take 23 + 56 = 79 bytes. Returns
     * writeRecord's code of 0, 1 or 2.
     */
    private int saveGame(int slot, boolean compact) {
        int size;
        if (compact) {
            size = 2;
        } else {
            size = 23 + 7 * (unitCount + enemyCount);
        }
        byte[] data = new byte[size];
        data[0] = (byte) selectedIndex;
        data[1] = compact ? (byte) 1 : (byte) 0;
        if (!compact) {
            data[2] = (byte) cursorX;
            data[3] = (byte) cursorY;
            data[4] = (byte) savedX;
            data[5] = (byte) savedY;
            data[6] = (byte) savedAltX;
            data[7] = (byte) savedAltY;
            data[8] = (byte) unitCycleIndex;
            data[9] = (byte) enemyCycleIndex;
            data[10] = (byte) (turnCount & 0xff);
            data[11] = (byte) (turnCount >>> 8 & 0xff);
            data[12] = (byte) (turnCount >>> 16 & 0xff);
            data[13] = (byte) (turnCount >>> 24 & 0xff);
            data[14] = (byte) outcome;
            data[15] = (byte) unitsActedTotal;
            data[16] = (byte) unitsLost;
            data[17] = (byte) unitsActed;
            data[18] = (byte) unitsDamaged;
            data[19] = (byte) enemiesActedTotal;
            data[20] = (byte) enemiesLost;
            data[21] = (byte) enemiesActed;
            data[22] = (byte) enemiesDamaged;
            // Units go first, with enemies written directly after them.
            writeUnits(data, writeUnits(data, 23, 0), 1);
        }
        return saveBytes(data, slot);
    }

    /**
     * Applies the saved fields to each piece in the order writeUnits used, moving living pieces to
     * their new cells in unitGrid and hiding dead ones.
     */
    private int readUnits(byte[] data, int offset, int which) {
        Vector vector = which == 0 ? units : enemies;
        for (int i = 0; i < vector.size(); i++) {
            Piece piece = (Piece) vector.elementAt(i);
            if (unitGrid[piece.y][piece.x] == piece) {
                unitGrid[piece.y][piece.x] = null;
            }
            piece.x = data[offset + 0];
            piece.y = data[offset + 1];
            piece.frame = data[offset + 2];
            piece.health = data[offset + 3];
            piece.acted = data[offset + 4] == 1;
            piece.damaged = data[offset + 5] == 1;
            piece.alive = data[offset + 6] == 1;
            if (!piece.alive) {
                getSprite(piece.spriteIndex).setVisible(false);
            } else {
                unitGrid[piece.y][piece.x] = piece;
                getSprite(piece.spriteIndex).setFrame(piece.frame);
            }
            piece.updatePosition();
            offset += 7;
        }
        return offset;
    }

    /**
     * Reloads the saved level from the data resource and, for a full save, overlays the saved
     * position. At both full-save points the cursor equals savedX/savedY, so centring on them
     * restores the cursor as well.
     */
    private boolean restoreGame(int slot) {
        byte[] data = readRecord(slot, true);
        selectedIndex = data[0];
        boolean ok;
        if (slot == 1) {
            ok = loadStage(selectedIndex);
        } else {
            ok = loadExtra(selectedIndex);
        }
        if (!ok) {
            return false;
        }
        if (data[1] != 1) {
            cursorX = data[2];
            cursorY = data[3];
            savedX = data[4];
            savedY = data[5];
            savedAltX = data[6];
            savedAltY = data[7];
            unitCycleIndex = data[8];
            enemyCycleIndex = data[9];
            turnCount = ((data[13] + 256) % 256 << 24) + ((data[12] + 256) % 256 << 16) + ((data[11] + 256) % 256 << 8) + (data[10] + 256) % 256;
            outcome = data[14];
            unitsActedTotal = data[15];
            unitsLost = data[16];
            unitsActed = data[17];
            unitsDamaged = data[18];
            enemiesActedTotal = data[19];
            enemiesLost = data[20];
            enemiesActed = data[21];
            enemiesDamaged = data[22];
            centerView(savedX, savedY);
            updateView();
            readUnits(data, readUnits(data, 23, 0), 1);
        }
        return true;
    }

    /**
     * Reads only the saved stage index; a missing save gives index 0.
     */
    private void loadState(int slot) {
        selectedIndex = readRecord(slot, true)[0];
    }

    /**
     * Tells whether two cells are equal or hex neighbours, judged by the parity of x1. Even
     * columns neighbour rows y and y+1 in the adjacent columns, and odd columns rows y-1 and y.
     * From (4,5), (3,6) is adjacent but (3,4) is not.
     */
    public boolean isAdjacent(int x1, int y1, int x2, int y2) {
        int dx = x1 - x2;
        int dy = y1 - y2;
        if (Math.abs(dx) <= 1 && Math.abs(dy) <= 1) {
            if ((x1 & 1) == 0) {
                if (dx == 1 && dy == 1 || dx == -1 && dy == 1) {
                    return false;
                }
            } else if (dx == 1 && dy == -1 || dx == -1 && dy == -1) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Loads /images/<index>.png once. A failed load leaves the slot null, which is why getImage
     * callers check for null.
     */
    public void loadImage(int index) {
        if (images[index] == null) {
            try {
                images[index] = Image.createImage(new StringBuffer().append("/images/").append(index).append(".png").toString());
            }
            catch (Exception exception) {
            }
        }
    }

    public void releaseImage(int index) {
        images[index] = null;
    }

    // The level's map and unit images go with it; the next level loads them again
    public void onCleanup() {
        releaseImage(mapImageIndex);
        for (int i = 0; i < unitTypeCount; i++) {
            releaseImage(unitImageBase + i);
        }
    }

    public Image getImage(int index) {
        return images[index];
    }

    /**
     * Puts a new sprite over image imageIndex in the lowest free of 64 slots and returns that
     * slot, or -1 when all are taken; drawSprites paints the slots in index order.
     */
    public int addSprite(int imageIndex, int width, int height) {
        if (spriteCount >= 64) {
            return -1;
        }
        loadImage(imageIndex);
        int slot;
        for (slot = 0; slot < 64 && sprites[slot] != null; slot++) {
        }
        sprites[slot] = new Sprite(images[imageIndex], width, height);
        spriteCount++;
        return slot;
    }

    public int createSprite(int kind) {
        // Only kinds 0 and 1 exist, with three spriteKinds bytes each.
        if (kind < 0 || kind >= 2) {
            return -1;
        }
        int entry = kind * 3;
        return addSprite(spriteKinds[entry], spriteKinds[entry + 1], spriteKinds[entry + 2]);
    }

    public void removeSprite(int index) {
        // index must name a used slot, because spriteCount drops whatever the slot held.
        sprites[index] = null;
        spriteCount--;
    }

    public Sprite getSprite(int index) {
        return sprites[index];
    }

    public void drawSprites(Graphics graphics) {
        for (int i = 0; i < 64; ++i) {
            if (sprites[i] == null) continue;
            sprites[i].paint(graphics);
        }
    }

    /**
     * Turns a cell into the pixel position of its top-left corner, in place. The row is converted
     * first because it needs the column's parity, which pos[0] loses once converted. With view
     * (0,0), tileStep 12, tileHeight 16, offsets -4 and -3 and oddColumnShift 8, cell (3,2)
     * becomes (32, 21).
     */
    public void toScreen(int[] pos) {
        pos[1] = (pos[1] - viewRow) * tileHeight + offsetY;
        if ((pos[0] & 1) > 0) {
            pos[1] -= oddColumnShift;
        }
        pos[0] = (pos[0] - viewCol) * tileStep + offsetX;
    }

    public void clampToMap(int[] pos) {
        if (pos[0] < 0) {
            pos[0] = 0;
        } else if (pos[0] >= mapWidth) {
            pos[0] = mapWidth - 1;
        }
        if (pos[1] < 0) {
            pos[1] = 0;
        } else if (pos[1] >= mapHeight) {
            pos[1] = mapHeight - 1;
        }
    }

    /**
     * Inclusive at both ends, with the bounds in either order: randomRange(1, 4) gives 1 to 4.
     */
    public int randomRange(int min, int max) {
        if (max < min) {
            int tmp = min;
            min = max;
            max = tmp;
        }
        int span = Math.abs(max - min + 1);
        if (span == 0) {
            return 0;
        }
        return min + Math.abs(random.nextInt()) % span;
    }

    /**
     * Integer square root built one bit at a time from 32768 down, keeping each bit while the
     * square stays within value: isqrt(50) keeps 4, 2 and 1 and returns 7.
     */
    public static int isqrt(int value) {
        int result = 0;
        int bit = 32768;
        do {
            result ^= bit;
            if (result * result <= value) continue;
            result ^= bit;
        } while ((bit >>= 1) != 0);
        return result;
    }

    public boolean inRect(int x, int y, int x1, int y1, int x2, int y2) {
        // Both corners are inclusive.
        if (x < x1 || x > x2 || y < y1 || y > y2) {
            return false;
        }
        return true;
    }

    /**
     * Per-cell tables are indexed [x][y] with one spare row and column. The heap-side tables hold
     * one entry per cell plus two because the heap is 1-based, and pathBuf holds one x,y pair per
     * cell.
     */
    private void allocateSearch() {
        heap = new int[mapWidth * mapHeight + 2];
        visitedMark = new int[mapWidth + 1][mapHeight + 1];
        heapX = new int[mapWidth * mapHeight + 2];
        heapY = new int[mapWidth * mapHeight + 2];
        parentX = new int[mapWidth + 1][mapHeight + 1];
        parentY = new int[mapWidth + 1][mapHeight + 1];
        heapCost = new int[mapWidth * mapHeight + 2];
        gCost = new int[mapWidth + 1][mapHeight + 1];
        heuristic = new int[mapWidth * mapHeight + 2];
        pathBuf = new int[mapWidth * mapHeight * 2];
    }

    private void freeSearch() {
        heap = null;
        visitedMark = null;
        heapX = null;
        heapY = null;
        parentX = null;
        parentY = null;
        heapCost = null;
        gCost = null;
        heuristic = null;
        pathBuf = null;
    }

    // A* search over the hex grid using a binary heap as the open list
    public void computePath(Piece piece, int targetX, int targetY) {
        int startX = piece.x;
        int startY = piece.y;
        this.targetX = targetX;
        this.targetY = targetY;
        pathFound = 0;
        int count = 0;
        pathLength = 0;
        pathCost = 0;
        // A piece already on the target gets a found, empty path of cost 0.
        if (startX == targetX && startY == targetY) {
            pathFound = 1;
            return;
        }
        // Instead of clearing visitedMark before every search, each search takes two fresh values,
        // so marks left by older searches never match; the array is wiped only once the counter
        // grows large.
        if (searchStamp > 1000000) {
            for (int x = 0; x < mapWidth; x++) {
                for (int y = 0; y < mapHeight; y++) {
                    visitedMark[x][y] = 0;
                }
            }
            searchStamp = 10;
        }
        searchStamp += 2;
        // searchStamp marks closed cells, stamp marks cells on the open list
        int stamp = searchStamp - 1;
        gCost[startX][startY] = 0;
        int heapSize = 1;
        heap[1] = 1;
        heapX[1] = startX;
        heapY[1] = startY;
        while (true) {
            if (heapSize == 0) {
                pathFound = 2;
                break;
            }
            // Pops the cheapest node and closes its cell, then moves the last heap entry to the
            // root and sifts it down.
            int cx = heapX[heap[1]];
            int cy = heapY[heap[1]];
            visitedMark[cx][cy] = searchStamp;
            heapSize--;
            heap[1] = heap[heapSize + 1];
            int smallest = 1;
            while (true) {
                int node = smallest;
                if (2 * node + 1 <= heapSize) {
                    if (heapCost[heap[node]] >= heapCost[heap[2 * node]]) {
                        smallest = 2 * node;
                    }
                    if (heapCost[heap[smallest]] >= heapCost[heap[2 * node + 1]]) {
                        smallest = 2 * node + 1;
                    }
                } else if (2 * node <= heapSize && heapCost[heap[node]] >= heapCost[heap[2 * node]]) {
                    smallest = 2 * node;
                }
                if (node == smallest) break;
                int swap = heap[node];
                heap[node] = heap[smallest];
                heap[smallest] = swap;
            }
            // Visits the six hex neighbours listed for the column's parity, skipping cells that
            // are off the map, already closed in this search, or not enterable.
            for (int d = 0; d < 12; d += 2) {
                int nx = cx + directions[cx & 1][d];
                int ny = cy + directions[cx & 1][d + 1];
                if (nx == -1 || ny == -1 || nx == mapWidth || ny == mapHeight || visitedMark[nx][ny] == searchStamp || !canEnter(piece, nx, ny)) continue;
                if (visitedMark[nx][ny] != stamp) {
                    // A cell not yet on the open list gets a new node id, its costs and its
                    // parent, and is then sifted up into the heap.
                    count++;
                    int ni = heapSize + 1;
                    heap[ni] = count;
                    heapX[count] = nx;
                    heapY[count] = ny;
                    int step;
                    // A step costs 10 when both coordinates change and 14 otherwise, plus 100 per
                    // point of terrain cost, so terrain outweighs geometry: a step with terrain
                    // cost 2 costs 210 or 214. The heuristic is 10 times the column-plus-row
                    // distance to the target.
                    if (Math.abs(nx - cx) == 1 && Math.abs(ny - cy) == 1) {
                        step = 10;
                    } else {
                        step = 14;
                    }
                    int stepCost = step + terrainCost(piece, nx, ny) * 100;
                    gCost[nx][ny] = gCost[cx][cy] + stepCost;
                    heuristic[heap[ni]] = 10 * (Math.abs(nx - targetX) + Math.abs(ny - targetY));
                    heapCost[heap[ni]] = gCost[nx][ny] + heuristic[heap[ni]];
                    parentX[nx][ny] = cx;
                    parentY[nx][ny] = cy;
                    for (; ni != 1 && heapCost[heap[ni]] <= heapCost[heap[ni / 2]]; ni /= 2) {
                        int tmp = heap[ni / 2];
                        heap[ni / 2] = heap[ni];
                        heap[ni] = tmp;
                    }
                    heapSize++;
                    visitedMark[nx][ny] = stamp;
                    continue;
                }
                // A cell already on the open list is improved when this route is cheaper; the heap
                // is searched linearly for its node, which is then sifted up.
                int step;
                if (Math.abs(nx - cx) == 1 && Math.abs(ny - cy) == 1) {
                    step = 10;
                } else {
                    step = 14;
                }
                int stepCost = step + terrainCost(piece, nx, ny) * 100;
                int newCost = gCost[cx][cy] + stepCost;
                if (newCost >= gCost[nx][ny]) continue;
                parentX[nx][ny] = cx;
                parentY[nx][ny] = cy;
                gCost[nx][ny] = newCost;
                for (int k = 1; k <= heapSize; k++) {
                    if (heapX[heap[k]] != nx || heapY[heap[k]] != ny) continue;
                    heapCost[heap[k]] = gCost[nx][ny] + heuristic[heap[k]];
                    for (int m = k; m != 1 && heapCost[heap[m]] < heapCost[heap[m / 2]]; m /= 2) {
                        int tmp = heap[m / 2];
                        heap[m / 2] = heap[m];
                        heap[m] = tmp;
                    }
                    break;
                }
            }
            // The search ends as soon as the target has been put on the open list.
            if (visitedMark[targetX][targetY] == stamp) {
                pathFound = 1;
                break;
            }
        }
        // The route is walked back through the parents twice: first to count its cells, then to
        // fill pathBuf from the end, so that it runs from the first step to the target. pathCost
        // adds the terrain cost of each cell entered. When a piece of the other team (team ^ 1)
        // holds the target, that cell is left out, so costs 1, 2 and 1 with an opposing piece on
        // the last cell give 3.
        if (pathFound == 1) {
            int x = targetX;
            int y = targetY;
            do {
                int px = parentX[x][y];
                y = parentY[x][y];
                x = px;
                ++pathLength;
            } while (x != startX || y != startY);
            int x2 = targetX;
            int y2 = targetY;
            int idx = pathLength * 2;
            do {
                idx -= 2;
                pathBuf[idx] = x2;
                pathBuf[idx + 1] = y2;
                pathCost += terrainCost(piece, x2, y2);
                int px = parentX[x2][y2];
                y2 = parentY[x2][y2];
                x2 = px;
            } while (x2 != startX || y2 != startY);
            if (getUnitAt(targetX, targetY, piece.team ^ 1) != null) {
                pathCost -= terrainCost(piece, targetX, targetY);
            }
        }
        // Clearing the target keeps canEnter from treating any cell as the target outside a
        // search.
        this.targetX = -1;
        this.targetY = -1;
    }

    public void startApp() {
        DisplayUtil.loop.start();
    }

    public Strategy() {
        DisplayUtil.current = this;
    }
}
