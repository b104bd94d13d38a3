/*
 * Plays sound clips held as byte arrays through one media Player, as the playback side of
 * SoundManager. onLoad fetches a clip's bytes the first time that clip is requested. onPlay stops
 * any current playback and then either rewinds the player for the same index or builds a new
 * player for a different one. It then realizes the player, sets the loop count and volume and
 * starts it. The listener callback passes end of media on through onPlaybackEnded with the current
 * index.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public class SoundPlayer extends SoundManager implements PlayerListener {
    /**
     * Static, so the player and the volume are shared by every instance.
     */
    private static Player player = null;
    private byte[][] sounds;
    private static int volume = 100;
    
    
    public SoundPlayer(MIDlet midlet, int midiCount, int amrCount) {
        super(midlet, midiCount, amrCount, true, true);

	    sounds = new byte[midiCount + amrCount][];
	}

    public void onPlay(int index, int loops) {
        onStop();

        if (currentIndex != index) {
            // Create a player for a different sound
            try {
                // The old player is closed before a new one is built. If creation fails, player
                // stays null and currentIndex becomes -1, and the calls below fail into their
                // empty catch blocks.
                if (player != null) {
                    player.close();
                    player = null;
                }
                player = Manager.createPlayer(
                        new ByteArrayInputStream(sounds[index]), 
                        mimeTypes[getKind(index)]
                );
                
                player.addPlayerListener(this);
            } catch (Exception ex) {
            } 
        } else {
            try {
                // For the same clip, rewinding to the start replays it without building a new
                // player.
                player.setMediaTime(0);
            } catch (Exception ex) {
            } 
        }
        currentIndex = (player != null ? index : -1);
        try {
            
            player.realize();
        } catch (Exception ex) {
        }

        try {
            
            player.setLoopCount(loops);
        } catch (Exception ex) {
        }

        applyVolume(volume);

        try {
            player.start();
        } catch (Exception ex) {
        }
    }

    public void onStop() {
        try {
            if (player != null && player.getState() == Player.STARTED) {
                player.stop();
            } 
        } catch (Exception ex) {
        }
    }

    public void onLoad(int index) {
        // Ensure sound loaded
        if (sounds[index] == null) {
            sounds[index] = loadResource(index);
        }
    }
    private void applyVolume(int volume) {
        try {
            VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
            if (vc != null) {
                vc.setLevel(volume);
            }
        } catch (Exception ex) {
            // Mute errors
        }
    }
    public void onVolume(int level) {
        // Keeps the level for later plays and applies it now only once the player is realized or
        // further, because its controls are available only from that state.
        volume = level;
        if (player != null) {
            if (player.getState() >= Player.REALIZED) {
                applyVolume(volume);
            }
        }
    }

    public void playerUpdate(Player player, String event, Object eventData) {
        if (event.equals(PlayerListener.END_OF_MEDIA)) {
            onPlaybackEnded(currentIndex);
        }
    }


    public String toString() {
        return "MMAPIOne_SoundLib";
    }

}
