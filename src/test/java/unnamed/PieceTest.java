/*
 * Drives a started game through Phone, by key presses and cursor moves or, after hold, by placing
 * units and calling Strategy and Piece methods directly, then checks positions, move points,
 * health, unitGrid and pathFound. Four of the five tests start from battle(), and waitStill blocks
 * until an issued move or attack has settled before any assertion reads its result. Units are
 * edited only between hold and resume, and subState 5 is the state the game must return to before
 * the next order.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Units as the game moves, fights and thinks with them, on the first campaign stages. */
public class PieceTest {
    /**
     * Opens a new campaign game and goes on to its battle, so each test that calls it starts from
     * the same first-stage layout.
     */
    private static Phone battle() {
        Phone phone = Phone.start();
        phone.open("Campaign", "New game");
        phone.toBattle();
        return phone;
    }

    /**
     * All three checks must hold at once, so a piece that has stopped while the game is still in
     * another subState keeps the wait going.
     */
    private static void waitStill(final Phone phone, final Piece piece) {
        phone.waitFor("the unit to stop", new Phone.Condition() {
            public boolean holds() {
                return !piece.moving && !piece.attacking && phone.game.subState == 5;
            }
        });
    }

    @Test
    public void pathCostAgainstMovePoints() {
        Phone phone = battle();
        Piece soldier = phone.unit(0);
        phone.key(Phone.SELECT);
        assertSame(soldier, phone.game.selectedUnit);
        phone.cursorTo(6, 0);
        // pathFound 1 with pathCost above movePoints means a path exists but is too long, so
        // canMove stays false.
        assertEquals(1, phone.game.pathFound);
        assertTrue(phone.game.pathCost > soldier.movePoints);
        assertFalse(((Boolean) phone.field("canMove")).booleanValue());
        phone.cursorTo(3, 1);
        assertTrue(((Boolean) phone.field("canMove")).booleanValue());
        // The cost is kept before the move so the points spent can be checked after it.
        int cost = phone.game.pathCost;
        phone.key(Phone.SELECT);
        waitStill(phone, soldier);
        assertEquals(3, soldier.x);
        assertEquals(1, soldier.y);
        // Three points at the start less the path cost; a cost of 2, for example, leaves 1.
        assertEquals(3 - cost, soldier.movePoints);
        assertTrue(soldier.acted);
        // unitGrid is indexed [y][x]: the soldier now fills row 1, column 3, and its old cell, row
        // 2, column 1, is empty.
        assertSame(soldier, phone.game.unitGrid[1][3]);
        assertNull(phone.game.unitGrid[2][1]);
    }

    @Test
    public void terrainAndUnitsBlockTheWay() {
        Phone phone = battle();
        // hold lets the test move units and call computePath directly; resume must follow before
        // the game carries out a move.
        phone.hold();
        Strategy game = phone.game;
        Piece tank = phone.unit(2);
        game.computePath(tank, 5, 2);
        // pathFound 2 marks a target that can't be reached, while a foot soldier crosses the same
        // hills at cost 3.
        assertEquals("water", 2, game.pathFound);
        game.computePath(tank, 2, 3);
        assertEquals("hills for wheels", 2, game.pathFound);
        game.computePath(phone.unit(0), 2, 3);
        assertEquals("hills on foot", 1, game.pathFound);
        assertEquals(3, game.pathCost);

        // hemmed in at the corner by a friend, a friend and an enemy
        phone.place(tank, 0, 0);
        phone.place(phone.unit(0), 1, 0);
        phone.place(phone.unit(1), 0, 1);
        phone.place(phone.enemy(0), 1, 1);
        // With passMode 1 no path leaves the corner; with passMode 0 the tank passes through the
        // friends at (1, 0) and (0, 1).
        tank.passMode = 1;
        game.computePath(tank, 2, 2);
        assertEquals(2, game.pathFound);
        tank.passMode = 0;
        game.computePath(tank, 2, 2);
        assertEquals(1, game.pathFound);
        // moveAlong takes the buffer computePath just filled, so no other path search may run
        // between these two calls.
        tank.moveAlong(game.pathBuf, game.pathLength);
        phone.resume();
        waitStill(phone, tank);
        assertEquals(2, tank.x);
        assertEquals(2, tank.y);
        // The friends it passed keep their cells and the enemy keeps its 20 health, so passing by
        // starts no fight.
        assertSame(phone.unit(0), game.unitGrid[0][1]);
        assertSame(phone.unit(1), game.unitGrid[1][0]);
        assertEquals(20, phone.enemy(0).health);
    }

    @Test
    public void attackNextToAnEnemyAndADeath() {
        Phone phone = battle();
        phone.hold();
        Piece soldier = phone.unit(0);
        Piece enemy = phone.enemy(0);
        phone.place(enemy, 2, 1);
        phone.place(phone.enemy(1), 4, 2);
        phone.resume();
        // the enemy stands in the forest: 8 less 30 percent
        phone.key(Phone.SELECT);
        phone.cursorTo(2, 1);
        // pathCost 0 means the soldier strikes from where it stands, and afterwards it is still at
        // (1, 2).
        assertEquals(0, phone.game.pathCost);
        phone.key(Phone.SELECT);
        waitStill(phone, soldier);
        assertEquals(1, soldier.x);
        assertEquals(2, soldier.y);
        // 8 less 30 percent is 5.6, counted as 5, so health drops from 20 to 15; the attack also
        // uses up all move points.
        assertEquals(20 - 5, enemy.health);
        assertTrue(enemy.damaged);
        assertEquals(0, soldier.movePoints);

        // the second soldier walks a cell, strikes from next to it and kills it
        Piece second = phone.unit(1);
        // Health 8 is low enough that this one strike is expected to kill.
        phone.enemy(1).health = 8;
        phone.cursorTo(1, 3);
        phone.key(Phone.SELECT);
        phone.cursorTo(4, 2);
        assertTrue(((Boolean) phone.field("canMove")).booleanValue());
        phone.key(Phone.SELECT);
        waitStill(phone, second);
        // The attacker ends beside the target, not on its cell, and the kill clears row 2, column
        // 4 of unitGrid, counts in enemiesLost and hides the enemy's sprite.
        assertTrue(phone.game.isAdjacent(second.x, second.y, 4, 2));
        assertFalse(second.x == 4 && second.y == 2);
        assertFalse(phone.enemy(1).alive);
        assertEquals(1, phone.game.enemiesLost);
        assertNull(phone.game.unitGrid[2][4]);
        assertFalse(phone.game.getSprite(phone.enemy(1).spriteIndex).isVisible());

        // friends on both cells before the enemy: the tank goes round them, if its points reach
        Piece tank = phone.unit(2);
        phone.hold();
        phone.place(second, 2, 2);
        phone.place(tank, 1, 3);
        tank.movePoints = 1;
        phone.resume();
        phone.cursorTo(1, 3);
        phone.key(Phone.SELECT);
        phone.cursorTo(2, 1);
        assertEquals(1, phone.game.pathCost);
        phone.key(Phone.SELECT);
        waitStill(phone, tank);
        // Though the cost shown equals its move points, the tank stays where it was and acted
        // stays false, so the turn isn't spent.
        assertSame("out of reach: it stays", tank, phone.game.unitGrid[3][1]);
        assertFalse(tank.acted);
        tank.movePoints = 4;
        phone.cursorTo(2, 1);
        phone.key(Phone.SELECT);
        waitStill(phone, tank);
        assertTrue(phone.game.isAdjacent(tank.x, tank.y, 2, 1));
        // Only a drop below 15 is checked, since the tank's damage differs from the soldier's.
        assertTrue(enemy.health < 20 - 5);
        assertEquals(0, tank.movePoints);
    }

    @Test
    public void computerPicksItsTargetByBehaviour() {
        Phone phone = Phone.start();
        phone.playStage(1);
        phone.hold();
        phone.set("side", new Integer(1));
        Piece holder = phone.enemy(0);
        Piece hunter = phone.enemy(1);
        Piece brute = phone.enemy(2);
        // Unit 1 is made the weakest so the hunter's pick is clear; unit 2 is expected to be the
        // strongest as the stage sets it.
        phone.unit(1).health = 5;
        hunter.think();
        assertSame("weakest", phone.unit(1), hunter.target);
        brute.think();
        assertSame("strongest", phone.unit(2), brute.target);
        // The holder picks nothing and stays while no unit is near; once unit 0 stands at (5, 1)
        // it targets that unit and starts moving.
        holder.think();
        assertNull("holds", holder.target);
        assertFalse(holder.moving);
        phone.place(phone.unit(0), 5, 1);
        holder.think();
        assertSame("next to it", phone.unit(0), holder.target);
        assertTrue(holder.moving);

        // quit ends stage 1 so stage 5 can start on the same phone.
        phone.quit();
        phone.playStage(5);
        phone.hold();
        phone.set("side", new Integer(1));
        Piece envoy = phone.unit(0);
        phone.enemy(0).think();
        assertSame("the unit it names", envoy, phone.enemy(0).target);
    }

    @Test
    public void newTurnGivesMovesBack() {
        Phone phone = battle();
        Piece soldier = phone.unit(0);
        phone.key(Phone.SELECT);
        phone.key(Phone.RIGHT);
        phone.key(Phone.SELECT);
        waitStill(phone, soldier);
        assertTrue(soldier.movePoints < 3);
        // '0' ends the turn; at subState 7 SOFT_LEFT confirms, and by 9 the new turn has reset
        // move points to 3 and acted to false.
        phone.key('0');
        phone.waitSubState(7);
        phone.key(Phone.SOFT_LEFT);
        phone.waitSubState(9);
        assertEquals(3, soldier.movePoints);
        assertFalse(soldier.acted);
    }
}
