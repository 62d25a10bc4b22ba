/*
 * Plays short notification sounds and vibration. Sound files are bundled resources, named by the
 * caller plus the theme's "soundext" setting and played as the "soundmime" type. loadPlayer
 * creates each player once and caches it by name in two parallel arrays. play stops whatever is
 * playing, sets the volume and starts the next player; when the theme gives no extension, it plays
 * the platform's info alert sound instead. Vibration is reported as supported only when the theme
 * enables it and the display confirms support.
 */
package com.ralnerex.messenger;

import java.io.IOException;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager
{
    private static SoundManager instance;
    /**
     * The player last started by play; it is stopped before the next one starts.
     */
    private Player currentPlayer;
    /**
     * playerNames and players are parallel arrays: index i of each belongs to the same sound.
     */
    private String[] playerNames;
    private Player[] players;
    private int volume;
    private final String soundExt;
    private final String soundMime;
    private final boolean noSound;
    private final boolean vibrateSupported;
    private boolean vibrationPending;

    static
    {
        SoundManager.instance = null;
    }

    private SoundManager()
    {
        currentPlayer = null;
        playerNames = new String[0];
        players = new Player[0];
        volume = 100;
        vibrationPending = false;
        final ThemeLoader themeLoader = ThemeLoader.getInstance();
        soundExt = themeLoader.getSetting("soundext");
        soundMime = themeLoader.getSetting("soundmime");
        noSound = soundExt.equals("");
        // Display.vibrate(0) stops any vibration and returns false when the device cannot vibrate,
        // so this checks support without vibrating.
        vibrateSupported = (themeLoader.getSetting("vibrate").equals("1") && Display.getDisplay(AppMIDlet.getInstance()).vibrate(0));
    }

    public static synchronized SoundManager getInstance()
    {
        if (SoundManager.instance == null)
        {
            SoundManager.instance = new SoundManager();
        }
        return SoundManager.instance;
    }

    public final void vibrateIfPending()
    {
        if (vibrationPending)
        {
            // Vibrates for 500 ms. The pending flag stays set, so each call vibrates again until
            // setVibrationPending(false).
            Display.getDisplay(AppMIDlet.getInstance()).vibrate(500);
        }
    }

    private synchronized Player findPlayer(final String name)
    {
        for (int i = 0; i < playerNames.length; ++i)
        {
            if (name.compareTo(playerNames[i]) == 0)
            {
                return players[i];
            }
        }
        return null;
    }

    /**
     * Grows both arrays by one for each new sound and copies the old entries, so each name keeps
     * matching its player.
     */
    private synchronized void cachePlayer(final String name, final Player player)
    {
        final int length = players.length;
        final Player[] newPlayers = new Player[length + 1];
        final String[] newNames = new String[length + 1];
        System.arraycopy(players, 0, newPlayers, 0, length);
        System.arraycopy(playerNames, 0, newNames, 0, length);
        players = newPlayers;
        playerNames = newNames;
        players[length] = player;
        playerNames[length] = name;
    }

    /**
     * Used as the VolumeControl level on the next play. A value of 0 makes play return at once, so
     * the alert-sound fallback is skipped too.
     */
    public final void setVolume(final int n)
    {
        volume = n;
    }

    public final boolean isVibrateSupported()
    {
        return vibrateSupported;
    }

    public final void setVibrationPending(final boolean vibrationPending)
    {
        this.vibrationPending = vibrationPending;
    }

    public final Object loadPlayer(final String str)
    {
        if (!noSound)
        {
            Player player = null;
            try
            {
                if ((player = findPlayer(str)) == null)
                {
                    (player = Manager.createPlayer(getClass().getResourceAsStream(str + "." + soundExt), soundMime)).realize();
                    // Realizing and prefetching here gets the player's resources ready ahead of
                    // time, so a later start has less to do.
                    player.prefetch();
                    cachePlayer(str, player);
                }
                return player;
            }
            catch (MediaException ex)
            {
                // A player that failed to realize or prefetch is closed and not cached, so the
                // next call for that name tries again.
                if (player != null)
                {
                    player.close();
                }
                return null;
            }
            catch (IOException ex)
            {
                return null;
            }
        }
        return null;
    }

    public final synchronized void play(final Object o)
    {
        if (volume == 0)
        {
            return;
        }

        if (noSound)
        {
            AlertType.INFO.playSound(Display.getDisplay(AppMIDlet.getInstance()));
            return;
        }

        try
        {
            if (currentPlayer != null)
            {
                currentPlayer.stop();
                currentPlayer = null;
            }

            // A null player, as loadPlayer returns on failure, still stops the current sound but
            // plays nothing.
            if (o == null)
            {
                return;
            }

            VolumeControl volumeControl;
            if ((volumeControl = (VolumeControl) ((Player)o)
                    .getControl("VolumeControl")) != null)
            {
                // VolumeControl levels run from 0 to 100, which matches the default volume of 100.
                volumeControl.setLevel(volume);
            }

            ((Player)o).start();
            currentPlayer = (Player)o;
        }
        catch (MediaException ex)
        {
        }
    }
}
