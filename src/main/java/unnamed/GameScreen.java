package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The canvas of the splash, the title and the battle. Its thread ticks the game
 * and repaints; a screen with a duration hands next on once that time is up.
 */
public class GameScreen extends Canvas implements Runnable {
    public boolean running;
    public boolean active;
    private Strategy game;
    private int duration;
    private int next;

    public GameScreen(Strategy game, int duration, int next) {
        this.game = game;
        this.duration = duration;
        this.next = next;
    }

    public void setup(boolean fullScreen, boolean start) {
        setFullScreenMode(fullScreen);
        running = start;
        active = true;
        new Thread(this).start();
    }

    public void run() {
        long end = System.currentTimeMillis() + duration;
        while (active) {
            if (running) {
                game.tick();
                repaint();
                serviceRepaints();
                if (duration > 0 && System.currentTimeMillis() >= end) {
                    active = false;
                    game.handleCommand(next, false);
                }
            }
            try {
                Thread.sleep(60);
            }
            catch (InterruptedException e) {
            }
        }
    }

    // The game draws 128x116 from the top left; the rest of a larger screen stays black
    protected void paint(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        game.paint(graphics);
    }

    protected void hideNotify() {
        game.inDialog = true;
    }

    // The host's key codes to the ones Strategy reads; digits, * and # stay as they are
    protected void keyPressed(int keyCode) {
        if (keyCode == -6) {
            keyCode = -21;
        } else if (keyCode == -7) {
            keyCode = -22;
        } else if (keyCode < 0) {
            switch (getGameAction(keyCode)) {
                case UP:
                    keyCode = -1;
                    break;
                case DOWN:
                    keyCode = -6;
                    break;
                case LEFT:
                    keyCode = -2;
                    break;
                case RIGHT:
                    keyCode = -5;
                    break;
                case FIRE:
                    keyCode = -20;
            }
        }
        game.onKeyPressed(keyCode);
    }
}
