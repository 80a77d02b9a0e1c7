/*
 * Loads sounds from resources into a static table and plays one at a time through a single shared
 * Player. Each entry holds the audio bytes, an index into the MIME type table and a loop count.
 * play builds a new Player only when a different entry is asked for. It does nothing while the
 * stored volume is zero or less, or while a sound is still playing.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {

	private static Player player;
	private static InputStream stream;
	/**
	 * sound entry: {audio_data:byte[], type:byte, loop_count:byte}
	 */
	public static Object[][] sounds = new Object[0][];
	private static byte volume;
	private static byte currentIndex = -1;
	private static final String[] mimeTypes = new String[] {"audio/x-wav", "audio/midi"};

	/**
	 * The new entry's index is the table's previous length, so the first sound added is 0; the
	 * table is copied one larger on each call.
	 */
	public static final void addSound(int resIndex, int type, int loopCount) {
		final int i = sounds.length;
		final Object[][] old = sounds;
		sounds = new Object[i + 1][];
		System.arraycopy(old, 0, sounds, 0, i);
		sounds[i] = new Object[] {GameUtils.getResourceBytes(resIndex), new Byte((byte)type), new Byte((byte)loopCount)};
	}

	public static final synchronized void play(int index) {
		if(volume <= 0 || isPlaying())
			return;
		try {
			// A repeated index reuses the realized player without reading the bytes again.
			// releasePlayer resets currentIndex to -1, so after it the next play always builds a
			// new player.
			if(currentIndex != index) {
				releasePlayer();
				stream = new ByteArrayInputStream((byte[])sounds[index][0]);
				player = Manager.createPlayer(stream, mimeTypes[((Byte)sounds[index][1]).byteValue()]);
				player.realize();
				player.setLoopCount(((Byte)sounds[index][2]).byteValue());
				currentIndex = (byte)index;
			}
			
			// Applies the stored level again, so a newly created player starts at it.
			setVolume(volume);
			player.start();
		}
		catch(Exception e) {
		}
	}

	private static void releasePlayer() {
		if(player != null) {
			player.close();
			player = null;
		}
		
		if(stream != null) {
			try {
				stream.close();
			}
			catch(IOException e) {
			}
			stream = null;
		}
		
		currentIndex = -1;
	}

	public static final void unloadAll() {
		releasePlayer();
		sounds = null;
	}

	public static final void setVolume(int value) {
		volume = (byte)value;
		
		if(player != null) {
			VolumeControl vc = (VolumeControl)((Controllable)player).getControl("VolumeControl");
			vc.setLevel(value);
		}
	}

	private static boolean isPlaying() {
		if(player == null)
			return false;
		
		if(player.getState() == Player.STARTED)
			return true;
		
		return false;
	}
}
