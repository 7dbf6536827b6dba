package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/** A unit on the map: its record of the level data, its walk, its strike and the computer's move. */
public class Piece {
    // Ticks a walk takes from one cell to the next, and the ticks a strike plays
    private static final int STEP_TICKS = 3;
    private static final int STRIKE_TICKS = 6;

    public int x;
    public int y;
    public int frame;
    public int health;
    public int maxHealth;
    public int movePoints;
    public boolean acted;
    public boolean damaged;
    public boolean alive;
    public int spriteIndex;
    public int type;
    public int team;
    public int id;
    public int keyFlag;
    public int passMode;
    public int moveClass;
    public int screenX;
    public int screenY;
    public boolean moving;
    public boolean attacking;
    public Piece target;
    private Strategy game;
    private int maxMovePoints;
    private int strength;
    private int behaviour;
    // The behaviour's argument: an area x1, y1, x2, y2, or a unit id in the first place
    private int[] argument = new int[4];
    private boolean striking;
    private int[] path;
    private int pathEnd;
    private int pathIndex;
    private int stepTick;
    private int strikeTick;

    public Piece(Strategy game) {
        this.game = game;
    }

    // One unit record of gamedata.dat: id, team, type, movement class, x, y, frame, health,
    // move points, strength, key flag, pass mode, behaviour and its four argument bytes
    public void read(InputStream stream) {
        try {
            id = stream.read();
            team = stream.read();
            type = stream.read();
            moveClass = stream.read();
            x = stream.read();
            y = stream.read();
            frame = stream.read();
            maxHealth = health = stream.read();
            maxMovePoints = movePoints = stream.read();
            strength = stream.read();
            keyFlag = stream.read();
            passMode = stream.read();
            behaviour = stream.read();
            for (int i = 0; i < 4; i++) {
                argument[i] = stream.read();
            }
        }
        catch (IOException e) {
        }
        alive = true;
        game.unitGrid[y][x] = this;
    }

    public void updatePosition() {
        int[] pos = new int[]{x, y};
        game.toScreen(pos);
        screenX = pos[0];
        screenY = pos[1];
        game.getSprite(spriteIndex).setPosition(screenX, screenY);
    }

    public void update() {
        if (moving) {
            if (pathIndex < pathEnd && ++stepTick >= STEP_TICKS) {
                stepTick = 0;
                enter(path[pathIndex], path[pathIndex + 1]);
                pathIndex += 2;
            }
            if (pathIndex >= pathEnd) {
                moving = false;
                if (striking) {
                    strike();
                }
            }
        }
        if (attacking && --strikeTick <= 0) {
            attacking = false;
        }
        updatePosition();
        if (moving) {
            int[] pos = new int[]{path[pathIndex], path[pathIndex + 1]};
            game.toScreen(pos);
            screenX += (pos[0] - screenX) * stepTick / STEP_TICKS;
            screenY += (pos[1] - screenY) * stepTick / STEP_TICKS;
            game.getSprite(spriteIndex).setPosition(screenX, screenY);
        }
    }

    private void enter(int cellX, int cellY) {
        if (game.unitGrid[y][x] == this) {
            game.unitGrid[y][x] = null;
        }
        x = cellX;
        y = cellY;
        if (game.unitGrid[y][x] == null) {
            game.unitGrid[y][x] = this;
        }
    }

    // One cell more than the points walk: an enemy there is struck from the last cell
    public void getMoveRange(int[] from, int[] to, int points) {
        from[0] = x - points - 1;
        from[1] = y - points - 1;
        to[0] = x + points + 1;
        to[1] = y + points + 1;
        game.clampToMap(from);
        game.clampToMap(to);
    }

    public void moveAlong(int[] cells, int length) {
        path = new int[length * 2];
        System.arraycopy(cells, 0, path, 0, length * 2);
        pathEnd = length * 2;
        pathIndex = 0;
        stepTick = 0;
        target = null;
        if (length > 0) {
            target = game.getUnitAt(path[pathEnd - 2], path[pathEnd - 1], team ^ 1);
            if (target != null) {
                pathEnd -= 2;
                // A friend on the cell before the enemy: strike from another free cell next to it
                if (pathEnd > 0 && game.unitAt(path[pathEnd - 2], path[pathEnd - 1]) != null && !pathToStrike()) {
                    return;
                }
            }
        }
        // A walk ends on a free cell; a strike only from next to the enemy
        while (pathEnd > 0 && game.unitAt(path[pathEnd - 2], path[pathEnd - 1]) != null) {
            pathEnd -= 2;
        }
        int endX = pathEnd > 0 ? path[pathEnd - 2] : x;
        int endY = pathEnd > 0 ? path[pathEnd - 1] : y;
        striking = target != null && game.isAdjacent(endX, endY, target.x, target.y);
        for (int i = 0; i < pathEnd; i += 2) {
            movePoints -= game.terrainCost(this, path[i], path[i + 1]);
        }
        if (striking) {
            movePoints = 0;
        }
        acted = true;
        moving = true;
    }

    // The cheapest path to a free cell next to the target that the move points reach
    private boolean pathToStrike() {
        int[] from = new int[2];
        int[] to = new int[2];
        target.getMoveRange(from, to, 0);
        int best = movePoints + 1;
        for (int cy = from[1]; cy <= to[1]; cy++) {
            for (int cx = from[0]; cx <= to[0]; cx++) {
                if (game.unitAt(cx, cy) != null || !game.isAdjacent(cx, cy, target.x, target.y)) continue;
                game.computePath(this, cx, cy);
                if (game.pathFound != 1 || game.pathCost >= best) continue;
                best = game.pathCost;
                pathEnd = game.pathLength * 2;
                path = new int[pathEnd];
                System.arraycopy(game.pathBuf, 0, path, 0, pathEnd);
            }
        }
        return best <= movePoints;
    }

    // Damage from the attacker's strength less the defence (percent) of the defender's terrain
    private void strike() {
        int defence = game.defences[target.moveClass][game.tiles[target.y][target.x]];
        int damage = Math.max(1, strength * (100 - defence) / 100);
        target.health -= damage;
        target.damaged = true;
        game.flashUnit(target, 1 + damage * 7 / target.maxHealth);
        attacking = true;
        strikeTick = STRIKE_TICKS;
        if (target.health <= 0) {
            target.health = 0;
            target.alive = false;
            game.unitGrid[target.y][target.x] = null;
            game.removeUnit(target);
        }
    }

    public void newTurn() {
        acted = false;
        damaged = false;
        movePoints = maxMovePoints;
    }

    // Behaviours: 0 hold, 1 nearest, 2 weakest, 3 strongest enemy, 4 to 6 the same in the
    // argument's area, 7 the unit whose id is the argument, 8 go to the argument's area
    public void think() {
        int[] from = new int[]{argument[0], argument[1]};
        int[] to = new int[]{argument[2], argument[3]};
        Piece foe = null;
        switch (behaviour) {
            case 1:
                foe = game.findNearestEnemy(this);
                break;
            case 2:
                foe = game.findWeakestEnemy(this);
                break;
            case 3:
                foe = game.findStrongestEnemy(this);
                break;
            case 4:
                foe = game.findNearestInArea(this, from, to);
                break;
            case 5:
                foe = game.findWeakestInArea(this, from, to);
                break;
            case 6:
                foe = game.findStrongestInArea(this, from, to);
                break;
            case 7:
                foe = game.findUnitById(argument[0]);
        }
        Piece next = adjacentEnemy(foe);
        if (next != null) {
            foe = next;
        }
        // the enemy it goes after, shown while it walks
        target = foe;
        int[] cell = new int[2];
        if (foe != null) {
            game.computePath(this, foe.x, foe.y);
        } else if (behaviour == 8 && game.findCheapestCell(this, from[0], from[1], to[0], to[1], cell) >= 0) {
            game.computePath(this, cell[0], cell[1]);
        } else {
            return;
        }
        if (game.pathFound != 1 || game.pathLength == 0) {
            return;
        }
        int length = game.pathCost <= movePoints ? game.pathLength : game.countReachable(this, movePoints);
        if (length > 0) {
            moveAlong(game.pathBuf, length);
            if (target == null) {
                target = foe;
            }
        }
    }

    // The enemy next to this unit, the chosen one first
    private Piece adjacentEnemy(Piece chosen) {
        if (chosen != null && chosen.team != team && game.isAdjacent(x, y, chosen.x, chosen.y)) {
            return chosen;
        }
        Vector foes = team == 1 ? game.units : game.enemies;
        for (int i = 0; i < foes.size(); i++) {
            Piece piece = (Piece) foes.elementAt(i);
            if (piece.alive && game.isAdjacent(x, y, piece.x, piece.y)) {
                return piece;
            }
        }
        return null;
    }
}
