package app.ui;

import app.menu.MusicPlayer;

/**
 * Volume settings of the game's sound, 0 to 100. Music is the only sound the game plays, so both
 * settings go to the music player.
 */
public final class SoundControl
{
    public static void setMusicVolume(int level)
    {
        MusicPlayer.getInstance().setLevel(level);
    }

    public static void setSoundVolume(int level)
    {
        MusicPlayer.getInstance().setLevel(level);
    }
}
