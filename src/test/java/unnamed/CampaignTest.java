/*
 * Plays the campaign through Phone as a user would, by list choices, key presses and waits on
 * screen and substate numbers, then checks the game's private fields and the slot 1 save. Each
 * test starts its own emulator run and enters through campaign() for stage 0, or through
 * Phone.playStage, which writes a save so that Continue opens a given stage.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** The campaign as a user plays it, from the menu through turns, saves and stage ends. */
public class CampaignTest {
    private static Phone campaign() {
        Phone phone = Phone.start();
        phone.open("Campaign", "New game");
        return phone;
    }

    /**
     * The left soft key leads to substate 7, and a second press there ends the turn; the right
     * soft key at 7 goes back to substate 5.
     */
    private static void endTurn(Phone phone) {
        phone.key(Phone.SOFT_LEFT);
        phone.waitSubState(7);
        phone.key(Phone.SOFT_LEFT);
    }

    @Test
    public void briefingThenTheBattleControls() {
        final Phone phone = campaign();
        phone.waitSubState(1);
        // The briefing shows a character at a time, and dialogIndex equals the text's length once
        // all of it is out.
        phone.waitFor("the briefing typed", new Phone.Condition() {
            public boolean holds() {
                return phone.number("dialogIndex") == ((String) phone.field("dialogText")).length();
            }
        });
        String typed = ((String) phone.field("dialogText")).replace('\n', ' ');
        assertTrue(typed, typed.indexOf("Rout them all.") > 0);
        phone.key(Phone.SELECT);
        assertEquals("fire does not skip it", 1, phone.game.subState);
        phone.toBattle();
        assertEquals(0, phone.number("selectedIndex"));
        assertArrayEquals(new int[]{1, 2}, phone.cursor());
        // Taken together, these keys move the cursor one cell right and one cell up, from (1,2) to
        // (2,1).
        phone.keys(new int[]{Phone.RIGHT, Phone.DOWN, '6', '2', '3', '7', Phone.LEFT, Phone.UP});
        assertArrayEquals(new int[]{2, 1}, phone.cursor());
        phone.key('#');
        assertArrayEquals("the next unit", new int[]{1, 3}, phone.cursor());
        phone.key('*');
        assertFalse(((Boolean) phone.field("showMiniMap")).booleanValue());
        phone.key('*');
        assertTrue(((Boolean) phone.field("showMiniMap")).booleanValue());
    }

    @Test
    public void turnEndsThroughTheEnemyAndTheResultsWithASave() {
        Phone phone = campaign();
        phone.toBattle();
        phone.key(Phone.SOFT_LEFT);
        phone.waitSubState(7);
        // Going back from 7 does not end the turn: turnCount is 2 after the single endTurn below.
        phone.key(Phone.SOFT_RIGHT);
        phone.waitSubState(5);
        endTurn(phone);
        phone.waitSubState(9);
        assertEquals(2, phone.number("turnCount"));
        assertTrue("the enemy moved", phone.enemy(0).x < 6);
        byte[] save = Phone.record(1);
        assertEquals(23 + 7 * 5, save.length);
        assertEquals(0, save[0]);
        assertEquals(0, save[1]);
        phone.key(Phone.DOWN);
        assertEquals(1, phone.number("infoPage"));
        phone.key(Phone.UP);
        assertEquals(0, phone.number("infoPage"));
        phone.key('1');
        phone.waitSubState(4);
    }

    @Test
    public void continueRestoresTheTurnAndNewGameWarnsFirst() {
        Phone phone = campaign();
        phone.toBattle();
        Piece soldier = phone.unit(0);
        // Unit 0, under the cursor, moves one cell right, giving a new position and one acted unit
        // for Continue to restore.
        phone.key(Phone.SELECT);
        phone.key(Phone.RIGHT);
        phone.key(Phone.SELECT);
        endTurn(phone);
        phone.waitSubState(9);
        int x = soldier.x;
        int enemyX = phone.enemy(0).x;
        phone.quit();
        phone.open("Campaign", "Continue");
        phone.toBattle();
        assertEquals(x, phone.unit(0).x);
        assertEquals(enemyX, phone.enemy(0).x);
        assertEquals(2, phone.number("turnCount"));
        assertEquals(1, phone.number("unitsActedTotal"));
        phone.quit();

        // With a save present, New game asks first on screen 19: No returns to the list, and Yes
        // drops the save and starts again at turn 1.
        phone.open("Campaign", "New game");
        phone.waitScreen(19);
        phone.command("No");
        phone.waitScreen(17);
        phone.choose("New game");
        phone.waitScreen(19);
        phone.command("Yes");
        phone.toBattle();
        assertNull(Phone.record(1));
        assertEquals(1, phone.number("turnCount"));
    }

    @Test
    public void stageWonGoesOnToTheNextBriefing() {
        Phone phone = campaign();
        phone.toBattle();
        // Both enemies go beside (1,2) and (1,3), the cells the cursor starts on and that '#'
        // reaches, with 1 health; a strike does at least 1 damage, so one strike each destroys
        // them.
        phone.hold();
        phone.place(phone.enemy(0), 2, 1);
        phone.place(phone.enemy(1), 2, 3);
        phone.enemy(0).health = 1;
        phone.enemy(1).health = 1;
        phone.resume();
        phone.key(Phone.SELECT);
        phone.key('3');
        phone.key(Phone.SELECT);
        phone.waitSubState(5);
        phone.key('#');
        phone.key(Phone.SELECT);
        phone.key('6');
        phone.key(Phone.SELECT);
        phone.waitSubState(10);
        assertEquals("won", 0, phone.number("outcome"));
        // The save now holds the bytes that playStage(1) writes, so Continue leads on to stage 1.
        assertArrayEquals(new byte[]{1, 1}, Phone.record(1));
        phone.key('1');
        phone.waitSubState(11);
        phone.key('1');
        phone.waitSubState(1);
        assertEquals(1, phone.number("selectedIndex"));
    }

    @Test
    public void stageLostGoesToTheMenuAndContinueRetriesIt() {
        Phone phone = Phone.start();
        phone.playStage(1);
        phone.hold();
        // With 1 health each on these cells, the test expects the enemy's turn to destroy all
        // three units.
        int[][] cells = {{6, 0}, {5, 3}, {7, 5}};
        for (int i = 0; i < 3; i++) {
            phone.place(phone.unit(i), cells[i][0], cells[i][1]);
            phone.unit(i).health = 1;
        }
        phone.resume();
        endTurn(phone);
        phone.waitSubState(10);
        assertEquals("lost", 1, phone.number("outcome"));
        // A loss leaves the save on stage 1, so Continue replays it.
        assertArrayEquals(new byte[]{1, 1}, Phone.record(1));
        phone.key('1');
        phone.waitSubState(11);
        phone.key('1');
        phone.waitScreen(4);
        phone.open("Campaign", "Continue");
        phone.waitSubState(1);
        assertEquals(1, phone.number("selectedIndex"));
    }

    @Test
    public void lastStageWonEndsTheCampaign() {
        Phone phone = Phone.start();
        phone.playStage(8);
        phone.hold();
        // Stage 8's goal is met once turnCount is 3 and side is 1 (see GoalTest.holdGoals), so
        // ending this turn wins it.
        phone.set("turnCount", new Integer(3));
        phone.resume();
        endTurn(phone);
        phone.waitSubState(10);
        assertEquals(0, phone.number("outcome"));
        assertTrue(((Boolean) phone.field("finalStage")).booleanValue());
        // After the last stage the save is gone, so the Campaign list offers only New game.
        assertNull(Phone.record(1));
        phone.key('1');
        phone.waitSubState(11);
        phone.key('1');
        phone.waitScreen(4);
        phone.choose("Play");
        phone.waitScreen(10);
        phone.choose("Campaign");
        phone.waitScreen(17);
        assertArrayEquals(new String[]{"New game"}, phone.items());
    }
}
