package app.menu;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Background music: one MIDI track at a time through MMAPI, at a level of 0 to 100. A track is
 * named by its resource path (/music/*.mid); a track that is missing or cannot play plays nothing.
 */
public final class MusicPlayer {
    private static MusicPlayer instance;
    private Player player;
    private int level;

    public static MusicPlayer getInstance() {
        if (instance == null) {
            instance = new MusicPlayer();
        }
        return instance;
    }

    public final int getLevel() {
        return level;
    }

    public final void setLevel(int level) {
        this.level = level;
        applyLevel();
    }

    /**
     * Stops the current track and plays name loops times (-1 for ever).
     */
    public final void play(String name, int loops) {
        if (player != null) {
            player.close();
            player = null;
        }
        if (name == null) {
            return;
        }
        try {
            InputStream in = getClass().getResourceAsStream(name);
            if (in == null) {
                return;
            }
            player = Manager.createPlayer(in, "audio/midi");
            if (player == null) {
                return;
            }
            player.realize();
            player.setLoopCount(loops);
            applyLevel();
            player.start();
        } catch (Exception e) {
            player = null;
        }
    }

    private void applyLevel() {
        if (player != null) {
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(level);
            }
        }
    }
}
