/*
 * Plays MIDI resources from /sound/<name>.mid through one shared Player and holds the sound
 * settings in static flags. getInstance builds the instance on first use. playMidi closes any
 * current player before starting a new one, and stopMidi releases it. Only soundMuted gates
 * playback in the shown code. applySettings turns saved integer flags into these booleans.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundManager {
    private Player player;
    
    static int intValue = 0;
    static boolean soundMuted = false;  // false=sound on, true=sound off
    
	static boolean musicEnabled = false;
	static boolean effectsEnabled = true;
	static SoundManager instance = null;
	
public static SoundManager getInstance() {
		if (instance == null) {
			instance = new SoundManager();
		}
		return instance;
	}
	
	public void playMidi(String name) {
		// A muted call returns before touching the current player, so anything already playing
		// keeps going.
		if (soundMuted) {
			return;
		}
		InputStream stream = null;
		
		try {
			// The previous player is closed first, so only one Player exists at a time.
			if (player != null) {
				player.close();
				player = null;
			}
			
			stream = getClass().getResourceAsStream("/sound/" + name + ".mid");
			player = Manager.createPlayer(stream, "audio/midi");
			player.realize();
			// A loop count of 1 plays the tune once.
			player.setLoopCount(1);
			player.start();
			// The stream is closed once the player has started.
			stream.close();
			System.gc();
		} catch (Exception exception) {
			// If the resource is missing the stream is null, and the NullPointerException from
			// close is caught here, so playMidi returns quietly.
			try {
				stream.close();
			} catch (Exception e) {
			}
			return;
		}
	}
	
	public void stopMidi() {
		if (player == null) {
			return;
		}

		try {
			player.stop();
			player.close();
		} catch (Exception exception) {
			// ignore cleanup failure
		}
		
		player = null;
	}

    public static boolean isSoundMuted() {
        return soundMuted;
    }

public static void toggleMusic() {
        musicEnabled = !musicEnabled;
    }

    public static boolean isMusicEnabled() {
        return musicEnabled;
    }

    public static void toggleEffects() {
        effectsEnabled = !effectsEnabled;
    }

    public static boolean isSupported() {
        return true;
    }

    /**
     * Only the value 1 counts as true; any other integer turns the flag off.
     */
    public static void applySettings(int muted, int music, int effects) {
        soundMuted = (muted == 1);
        musicEnabled = (music == 1);
        effectsEnabled = (effects == 1);
    }
	   	
    
}
