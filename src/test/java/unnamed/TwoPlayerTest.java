/*
 * Plays two-player games on the Twin Rivers map through key presses and checks the subStates
 * reached, the cursor handed between players and the record returned by Phone.record(2). duel()
 * leaves each test at subState 1003 with player 1 in control, and endTurn() passes play on through
 * 1005. Once both players have ended a turn the game waits at 1006 with a record written, and a
 * won game leaves none.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Two players on one phone: turns, results, saves and the last side standing. */
public class TwoPlayerTest {
    /**
     * The map list must offer exactly these two maps in this order; at 1002 the key '1' starts the
     * player's turn at 1003.
     */
    private static Phone duel() {
        Phone phone = Phone.start();
        phone.open("Two players", "New game");
        phone.waitScreen(21);
        assertArrayEquals(new String[]{"Twin Rivers", "High Ground"}, phone.items());
        phone.choose("Twin Rivers");
        phone.waitSubState(1002);
        phone.key('1');
        phone.waitSubState(1003);
        return phone;
    }

    /**
     * Callers wait for the next subState themselves after SOFT_LEFT confirms the end of the turn.
     */
    private static void endTurn(Phone phone) {
        phone.key('0');
        phone.waitSubState(1005);
        phone.key(Phone.SOFT_LEFT);
    }

    @Test
    public void playersTakeTurnsWithResultsAndASave() {
        Phone phone = duel();
        phone.key(Phone.SELECT);
        phone.key(Phone.RIGHT);
        phone.key(Phone.SELECT);
        phone.waitSubState(1003);
        assertEquals(1, phone.unit(0).x);
        endTurn(phone);
        phone.waitSubState(1002);
        // The cursor jumps to player 2's first unit at (7, 2).
        assertArrayEquals("player 2's first unit", new int[]{7, 2}, phone.cursor());
        phone.key('1');
        phone.waitSubState(1003);
        phone.key(Phone.SELECT);
        assertSame(phone.enemy(0), phone.game.selectedUnit);
        phone.key(Phone.LEFT);
        phone.key(Phone.SELECT);
        phone.waitSubState(1003);
        assertEquals(6, phone.enemy(0).x);
        endTurn(phone);
        phone.waitSubState(1006);
        // The record is 23 bytes, then 7 for each of 6 units; the byte at 23 + 7 * 3 holds 6, the
        // x that player 2's unit just moved to.
        byte[] save = Phone.record(2);
        assertEquals(23 + 7 * 6, save.length);
        assertEquals(6, save[23 + 7 * 3]);
        phone.key('1');
        phone.waitSubState(1002);
        assertArrayEquals("player 1's cursor back", new int[]{1, 2}, phone.cursor());
    }

    @Test
    public void lastSideStandingWins() {
        Phone phone = duel();
        phone.hold();
        // Two of player 2's units are removed and the last, at 1 health, is put beside player 1's
        // first unit, so one attack ends the game.
        for (int i = 1; i < 3; i++) {
            phone.enemy(i).alive = false;
            phone.game.removeUnit(phone.enemy(i));
        }
        phone.place(phone.enemy(0), 1, 2);
        phone.enemy(0).health = 1;
        phone.resume();
        phone.key(Phone.SELECT);
        phone.key(Phone.RIGHT);
        phone.key(Phone.SELECT);
        phone.waitSubState(1007);
        // outcome 0 stands for player 1, and the finished game leaves no record behind.
        assertEquals("player 1 won", 0, phone.number("outcome"));
        assertNull(Phone.record(2));
        phone.key('1');
        phone.waitSubState(1008);
        phone.key('1');
        phone.waitScreen(4);
    }

    @Test
    public void continueRestoresAndNewGameAsksFirst() {
        Phone phone = duel();
        endTurn(phone);
        phone.waitSubState(1002);
        phone.key('1');
        phone.waitSubState(1003);
        endTurn(phone);
        phone.waitSubState(1006);
        phone.quit();
        // Continue restores turnCount 2 from the record; New game with a record waiting asks first
        // at screen 22, and Yes clears it before the map list at 21.
        phone.open("Two players", "Continue");
        phone.waitSubState(1002);
        assertEquals(2, phone.number("turnCount"));
        phone.quit();
        phone.open("Two players", "New game");
        phone.waitScreen(22);
        phone.command("Yes");
        phone.waitScreen(21);
        assertNull(Phone.record(2));
    }
}
