package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/** Plays the sounds /sounds/N.wav while the Sound option is on. */
public class SoundPlayer {
    private Player player;

    public void play(int id) {
        if (!Strategy.optionFlags[0]) {
            return;
        }
        stop();
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream(new StringBuffer().append("/sounds/").append(id).append(".wav").toString()), "audio/x-wav");
            player.start();
        }
        catch (Exception e) {
            // no audio device: the game goes on silent
            player = null;
        }
    }

    public void stop() {
        if (player != null) {
            try {
                player.close();
            }
            catch (Exception e) {
            }
            player = null;
        }
    }
}
