/*
 * Checks checkGoal's verdict for the nine campaign stages with the game's ticks held, changing
 * units and turn fields directly and calling checkGoal through reflection after each change.
 * outcome reads -1 while a stage is undecided, 0 when it is won and 1 when it is lost.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** checkGoal's rules as the nine shipped campaign stages set them. */
public class GoalTest {
    private Phone phone;

    /**
     * Runs checkGoal on the test's thread, then reads the outcome it sets.
     */
    private int outcome() {
        phone.call("checkGoal");
        return phone.number("outcome");
    }

    /**
     * Only the first call starts the emulator; later calls quit the held battle first, since
     * playStage starts from the main menu. Each stage k has goal type k and starts undecided.
     */
    private void stage(int k) {
        if (phone == null) {
            phone = Phone.start();
        } else {
            phone.quit();
        }
        phone.playStage(k);
        phone.hold();
        assertEquals(k, phone.number("goalType"));
        assertEquals(-1, outcome());
    }

    /**
     * Marks the unit dead and drops it through removeUnit, as a fatal strike does.
     */
    private void kill(Piece piece) {
        piece.alive = false;
        phone.game.removeUnit(piece);
    }

    /**
     * Hold goals read both turnCount and side: in stage 6, turn 3 counts as held only once side is
     * 1.
     */
    private void turn(int count, int side) {
        phone.set("turnCount", new Integer(count));
        phone.set("side", new Integer(side));
    }

    @Test
    public void destroyGoals() {
        stage(0);
        kill(phone.enemy(0));
        assertEquals(-1, outcome());
        kill(phone.enemy(1));
        assertEquals("rout", 0, outcome());

        stage(1);
        kill(phone.enemy(2));
        assertEquals(-1, outcome());
        kill(phone.enemy(0));
        assertEquals("two destroyed", 0, outcome());

        stage(2);
        kill(phone.enemy(1));
        assertEquals("a guard is no key", -1, outcome());
        kill(phone.enemy(0));
        assertEquals("the commander", 0, outcome());

        stage(2);
        for (int i = 0; i < 3; i++) {
            kill(phone.unit(i));
        }
        assertEquals("no unit left", 1, outcome());
    }

    @Test
    public void areaGoals() {
        stage(3);
        phone.place(phone.unit(0), 6, 1);
        assertEquals(-1, outcome());
        phone.place(phone.unit(1), 7, 4);
        assertEquals("all in the area", 0, outcome());
        kill(phone.unit(0));
        assertEquals("a loss", 1, outcome());

        // Stage 4 needs two units in the area; after unit 2 leaves and units 1 and 2 die, only one
        // unit is left, too few for the goal.
        stage(4);
        phone.place(phone.unit(0), 6, 0);
        assertEquals(-1, outcome());
        phone.place(phone.unit(2), 7, 2);
        assertEquals("two in the area", 0, outcome());
        phone.place(phone.unit(2), 0, 0);
        kill(phone.unit(1));
        kill(phone.unit(2));
        assertEquals("fewer left than needed", 1, outcome());

        // Only unit 0 counts toward stage 5's area, and its death loses the stage.
        stage(5);
        phone.place(phone.unit(1), 6, 2);
        assertEquals("not the envoy", -1, outcome());
        phone.place(phone.unit(0), 7, 3);
        assertEquals("the envoy arrived", 0, outcome());
        kill(phone.unit(0));
        assertEquals("the envoy died", 1, outcome());
    }

    @Test
    public void holdGoals() {
        stage(6);
        turn(3, 0);
        assertEquals("before the enemy moved", -1, outcome());
        turn(3, 1);
        assertEquals("three turns held", 0, outcome());
        kill(phone.unit(2));
        assertEquals("a loss", 1, outcome());

        stage(7);
        kill(phone.unit(0));
        turn(4, 1);
        assertEquals("two are enough", 0, outcome());
        kill(phone.unit(1));
        assertEquals("one is too few", 1, outcome());

        // In stage 8 losing unit 1 changes nothing, but losing unit 0 loses the stage.
        stage(8);
        kill(phone.unit(1));
        turn(2, 1);
        assertEquals(-1, outcome());
        turn(3, 1);
        assertEquals("the general held", 0, outcome());
        kill(phone.unit(0));
        assertEquals("the general died", 1, outcome());
    }
}
