/*
 * Runs sound work on its own thread. requestMusic and requestStop store a pending id and notify,
 * and run handles a pending preload, then a stop, then music, before waiting again. preloadSounds
 * fills the shared soundData cache from resource chunks on a further thread. playMusic builds a
 * MIDI player from a cached entry, and playerUpdate stops playback at end of media or on error
 * unless looping is set.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundThread extends Thread implements PlayerListener {
	static int pendingSound = -1;
	static int pendingMusic = -1;
	static int pendingStop = -1;
	static Player player = null;
	static byte[][] soundData = null;
	private static int[][] headerMagic = new int[][] {
		new int[] {77, 84, 104, 100, 0}, new int[] {82, 73, 70, 70, 42},
		new int[] {35, 33, 65, 77, 82}
	};
	static boolean looping = false;
	public static boolean running = true;
	public static int currentSound = 0;

	static {
		String[] mediaTypes = new String[] {
			"audio/midi", "audio/x-wav", "audio/amr"
		};
	}

	public final void playerUpdate(Player player, String event, Object eventData) {
		try {
			if (event == PlayerListener.END_OF_MEDIA || event.equals(PlayerListener.ERROR)) {
				if (!looping)
					stopPlayer();
			}
			return;
		} catch (Exception e) {
			return;
		}
	}

	@Override
	public final synchronized void run() {
		// The request methods synchronize on this object, so they can only post while this loop is
		// in wait, and their notify always wakes it; running is re-checked only after such a
		// wake-up.
		while (running) {
			if (pendingSound != -1) {
				preloadSounds(pendingSound);
				pendingSound = -1;
			}
			// A stop is handled before new music, so when both are pending the new music still
			// starts.
			if (pendingStop != -1) {
				stopPlayer();
				pendingStop = -1;
			}
			if (pendingMusic != -1) {
				playMusic(pendingMusic);
				pendingMusic = -1;
			}
			try {
				wait();
			} catch (Exception e) {
				;
			}
		}
	}

	final synchronized void requestMusic(int soundId) {
		pendingMusic = soundId;
		notify();
	}

	final synchronized void requestStop() {
		pendingStop = 0;
		notify();
	}

	public final void preloadSounds(int soundId) {
		currentSound = soundId;
		// Sound data is loaded from the resource packs in the background
		new Thread() {
			@Override
			public final void run() {
				try {
					byte[] soundData = null;
					String soundResAddr = null;
					int soundStart;
					int soundEnd;

					int soundOffset = 0;
					// Id 0 caches entries 0 and 1, and id 2 caches entry 2, each read from
					// /s_m.bin at its own index. Any other id reads /s_g.bin at index i minus 3:
					// id 4 caches entries 4 to 15 from chunks 1 to 12, and id 3 caches only entry
					// 3 from chunk 0.
					if ((currentSound == 0) || (currentSound == 2)) {
						soundResAddr = "/s_m.bin";
						soundStart = currentSound;
						if (currentSound == 0)
							soundEnd = currentSound + 2;
						else
							soundEnd = (currentSound + 1);
					} else {
						soundResAddr = "/s_g.bin";
						soundStart = currentSound;
						soundEnd = currentSound + 13 - 1;
						soundOffset = 3;
						if (currentSound == 3)
							soundEnd = currentSound + 1;
					}

					if (SoundThread.soundData == null)
						SoundThread.soundData = new byte[16][];

					// Clearing playingMusic lets playMusic accept the next request even when its
					// id matches the one last marked as playing.
					GameCanvas.playingMusic = -1;

					for (int i = soundStart; i < soundEnd; i++) {
						if (SoundThread.soundData[i] == null) {
							soundData = GameCanvas.readChunk(GameCanvas.openResource(soundResAddr), i - soundOffset);
							SoundThread.soundData[i] = soundData;
						}
					}
				} catch (Exception e) {
					System.out.println(new StringBuffer().append("PlaySound(").append(currentSound).append(")").toString());
					e.printStackTrace();
				}
			}
		}.start();

		GameCanvas.collectGarbage();
	}

	/**
	 * On any failure the stream and player are closed and player is left null, which playMusic
	 * checks before using it.
	 */
	private static void createPlayer(int soundId) {
		ByteArrayInputStream is = null;
		try {
			is = new ByteArrayInputStream(soundData[soundId]);
			player = Manager.createPlayer(is, "audio/midi");
			is.close();
			is = null;
			player.realize();
			Thread.yield();
		} catch (Exception e) {
			try {
				if (is != null)
					is.close();
			} catch (Exception e2) {
			}
			if (player != null) {
				player.close();
			}
			player = null;
		}
		GameCanvas.collectGarbage();
	}

	public final void playMusic(int soundId) {
		// Nothing happens when GameCanvas.saveData[1] is 0, when soundId is negative, or when it
		// equals the id already marked as playing.
		if ((GameCanvas.saveData[1] == 0) || (soundId == GameCanvas.playingMusic) || (soundId < 0))
			return;

		try {
			stopPlayer();

			createPlayer(soundId);

			if (player != null) {
				player.addPlayerListener(this);
				// Only id 1 loops without end, and looping keeps playerUpdate from closing it; the
				// stopPlayer call above clears looping for every other id.
				if (soundId == 1) {
					player.setLoopCount(-1);
					looping = true;
				}
				GameCanvas.playingMusic = soundId;
				player.start();
			}
		} catch (Exception e) {
			stopPlayer();
		}
	}

	public static void stopPlayer() {
		// looping and playingMusic are reset before anything that can throw, and every exception
		// in this method is swallowed.
		looping = false;
		try {
			GameCanvas.playingMusic = -1;

			player.close();
			player = null;

			try {
				if (player.getState() == Player.STARTED) {
					player.stop();
					if (player.getState() != Player.PREFETCHED) {
						Thread.yield();
					}
				}
				if (player.getState() == Player.PREFETCHED) {
					player.deallocate();
					if (player.getState() != Player.REALIZED) {
						Thread.yield();
					}
				}
			} catch (MediaException e) {
				e.printStackTrace();
			}
			GameCanvas.playingMusic = -1;
		} catch (Exception e) {
			;
		}
	}
}
