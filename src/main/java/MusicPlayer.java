/*
 * Caches up to 16 sound clips read from two resource packs and plays them through one shared
 * static Player. Each clip's first five bytes are matched against known headers to pick its MIME
 * type. playSound stops whatever is playing, loads the slot if it is not yet cached, then starts
 * it, setting a loop count for slots 0-2. The listener stops non-looping sounds on end or error.
 * Starts are throttled by comparing GameScreen.frameStartTime with the previous start.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Plays one sound at a time. Slots 0-2 come from /s_m.bin and slots 3-15 from /s_g.bin.
 * GameScreen.currentSound holds the slot now playing, or -1 when none is.
 */
public final class MusicPlayer implements PlayerListener {
	
	static Player player;
	static byte[][] sounds = (byte[][])null;
	static int[] types = null;
	static long lastStart = 0;

	/**
	 * A start requested sooner than this after the previous start is dropped, measured in
	 * frameStartTime's units.
	 */
	static long minInterval = 200;

	private static String[] mimeTypes = {"audio/midi", "audio/x-wav", "audio/amr", "audio/mpeg"};
	// Header bytes identifying each entry of mimeTypes
	private static int[][] signatures = {
		{0x4D, 0x54, 0x68, 0x64, 0x00},
		{0x52, 0x49, 0x46, 0x46, 0x2A},
		{0x23, 0x21, 0x41, 0x4D, 0x52},
		{0x49, 0x44, 0x33, 0x03, 0x00}
	};
	/**
	 * While true, playerUpdate ignores end and error events, so looping tracks keep their player.
	 */
	static boolean looping = false;

	public final void playerUpdate(Player player, String event, Object data) {
		try {
			if ((event == "endOfMedia" || event.equals("error")) && !looping) {
				stopPlayer();
			}
		} catch (Exception e) {
		}
	}

	final void requestPlay(int id) {
		playSound(id);
	}

	final void stopSound() {
		stopPlayer();
	}

	/**
	 * Returns the index into mimeTypes of the first signature whose five bytes all match, or -1 if
	 * none does.
	 */
	private static int detectFormat(byte[] data) {
		int result = -1;
		int i = 0;
		for (int sig = 0; sig < 4; sig++) {
			if (data[0] == signatures[sig][0] && data[1] == signatures[sig][1] && data[2] == signatures[sig][2] && data[3] == signatures[sig][3] && data[4] == signatures[sig][4]) {
				result = sig;
				break;
			}
		}
		return result;
	}

	public static void preloadSounds(int args) {
		// Returns early only when all 16 slots are already loaded.
		if (sounds != null) {
			for (int slot = 0; slot < 16 && sounds[slot] != null; slot++) {
				if (slot == 15) {
					return;
				}
			}
		}
		int indexOffset = 0;
		try {
			String filename;
			int startIndex;
			int endIndex;
			// An argument of 3 loads slots 0-2 from the first pack, and any other value loads
			// slots 3-15. The resource is reopened for each slot and read by its index within the
			// pack.
			if (args == 3) {
				filename = "/s_m.bin";
				startIndex = 0;
				indexOffset = 0;
				endIndex = 3;
			} else {
				filename = "/s_g.bin";
				startIndex = 3;
				indexOffset = 3;
				endIndex = 16;
			}
			if (sounds == null) {
				sounds = new byte[16][];
				types = new int[16];
			}
			// Clearing currentSound means the next playSound call is not skipped as a repeat.
			GameScreen.currentSound = -1;
			for (int i = startIndex; i < endIndex; i++) {
				if (sounds[i] == null) {
					DataInputStream data = GameScreen.openResource(filename);
					sounds[i] = GameScreen.readChunk(data, i - indexOffset);
					types[i] = detectFormat(sounds[i]);
				}
			}
		} catch (Exception unused) {
		}
		GameScreen.collectGarbage();
	}

	private void playSound(int id) {
		// Nothing plays while saveData[1] is 0, and asking for the slot already playing is a
		// no-op.
		if (GameScreen.saveData[1] == 0 || id == GameScreen.currentSound) {
			return;
		}
		if (GameScreen.frameStartTime - lastStart < minInterval) {
			return;
		}
		ByteArrayInputStream stream = null;
		try {
			stopPlayer();
			if (sounds[id] == null) {
				DataInputStream data2 = GameScreen.openResource((id < 0 || id >= 3) ? "/s_g.bin" : "/s_m.bin");
				// Slots from 3 up are renumbered within their pack. For example, slot 5 reads
				// chunk 2 of /s_g.bin.
				sounds[id] = GameScreen.readChunk(data2, id >= 3 ? id - 3 : id);
				types[id] = detectFormat(sounds[id]);
			}
			if (sounds[id] != null) {
				player = Manager.createPlayer(stream = new ByteArrayInputStream(sounds[id]), mimeTypes[types[id]]);
				player.realize();
				player.prefetch();
				Thread.yield();
				stream.close();
				player.addPlayerListener(this);
				// Slots 0-2 loop 50 times and set looping, which shields them from the listener's
				// stop.
				if (id == 0 || id == 2 || id == 1) {
					player.setLoopCount(50);
					looping = true;
				}
				player.start();
				Thread.yield();
				lastStart = GameScreen.frameStartTime;
				GameScreen.currentSound = id;
			}
		} catch (Exception e) {
			// Clearing currentSound here keeps a failed start from blocking the same slot later.
			if (player != null) {
				player.close();
			}
			player = null;
			GameScreen.currentSound = -1;
		}
	}

	/**
	 * Always clears looping, but acts only when currentSound names a loaded slot. The listener is
	 * removed first, so events raised while closing never reach playerUpdate.
	 */
	public final void stopPlayer() {
		int id = GameScreen.currentSound;
		looping = false;
		if (id >= 0 && sounds != null && sounds[id] != null) {
			if (player == null) {
				GameScreen.currentSound = -1;
				return;
			}
			try {
				player.removePlayerListener(this);
				try {
					player.stop();
					Thread.yield();
					player.deallocate();
					Thread.yield();
					player.close();
					Thread.yield();
					player = null;
				} catch (MediaException e) {
					player = null;
				}
				GameScreen.currentSound = -1;
			} catch (Exception e2) {
				player = null;
				GameScreen.currentSound = -1;
			}
		}
	}
}
