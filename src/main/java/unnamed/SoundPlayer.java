/*
 * Holds one Player per track slot. load turns raw bytes into a prefetched MIDI player, and play
 * starts a slot only when volume is above zero and the slot is not already started. setVolume
 * pushes the level to every loaded slot. A slot must be loaded before play, otherwise the call
 * quietly does nothing.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// Sound player - handles music, with volume adjustments and loading in raw audio data.

public final class SoundPlayer
{
    public SoundPlayer(int sounds, int volume)
    {
        volumeControls = new VolumeControl[sounds];
        players = new Player[sounds];
        this.volume = volume;
    }

    public final void play(int track)
    {
        try
        {
            if(volume > 0 && players[track].getState() != Player.STARTED)
                players[track].start();
        }
        catch(Exception exception) { }
    }

    public final void stopAll()
    {
        for(int i = 0; i < players.length; i++)
            if(players[i] != null)
            {
                try
                {
                    players[i].stop();
                }
                catch(Exception e) { }
            }

    }

    public final void stop(int track)
    {
        if(players[track] != null)
            try
            {
                players[track].stop();
            }
            catch(Exception exception) { }
    }

    public final void load(byte audioData[], int track)
    {
        try
        {
            players[track] = Manager.createPlayer(new ByteArrayInputStream(audioData, 0, audioData.length), "audio/midi");
            // A loop count of 1 plays the track once per start.
            players[track].setLoopCount(1);
            // Realizing and prefetching here moves resource setup out of play.
            players[track].realize();
            players[track].prefetch();
        }
        catch(Exception e)
        {
            System.out.println("Load MIDI: " + e);
        }
    }

    public final void setVolume(int level)
    {
        volume = level;
        for(int i = 0; i < volumeControls.length; i++)
        {
            if(players[i] == null)
                continue;
            // The control is fetched again on each call, so a slot loaded since the last call is
            // covered too.
            volumeControls[i] = (VolumeControl)players[i].getControl("javax.microedition.media.control.VolumeControl");
            if(volumeControls[i] != null)
            {
                volumeControls[i].setLevel(volume);
                // Level 0 also mutes, and any non-zero level clears an earlier mute.
                if(volume == 0)
                    volumeControls[i].setMute(true);
                else
                if(volumeControls[i].isMuted())
                    volumeControls[i].setMute(false);
            }
        }

    }

    public VolumeControl volumeControls[];
    public int volume;
    public Player players[];
}
