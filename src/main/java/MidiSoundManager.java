/*
 * Plays MIDI sounds numbered 0 to 18 through MMAPI Player objects, with one player slot per sound
 * number. Sounds 0 to 4 are opened as resource streams on demand and get volume 60, while sounds 5
 * to 18 are read fully into SoundInputStream buffers, at construction or on first use, and then
 * reused. playSound filters repeated or disabled requests and calls startSound, which stops the
 * sound recorded in the shared game.currentSound before creating, prefetching and starting the new
 * player. Once scheduled through scheduleUpdate, run keeps re-queuing itself through
 * Display.callSerially, stopping or resuming the current player from the game's flags and calling
 * System.gc when free memory runs low.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class MidiSoundManager implements Runnable {
	private byte soundState = 0;
	private boolean gameFlag = false;
	/**
	 * Indexed directly by sound number, so 19 slots cover sounds 0 to 18.
	 */
	private Player[] players = new Player[19];
	/**
	 * Streams for sounds 0 to 4; stopSound drops them, so the next start opens the resource again.
	 */
	InputStream[] midStreams = new InputStream[5];
	/**
	 * Buffered data for sounds 5 to 18 at index sound minus 5, so sound 7 lives in midData[2].
	 */
	SoundInputStream[] midData = new SoundInputStream[14];

	public MidiSoundManager() {

		String filename;
		SoundInputStream sis;
		InputStream is;
		filename = "";

		// preload the MIDI data of sounds 5 to 18 into memory
		try {
			for (int i = 0; i < 14; i++)
				{
				int nextByte;
				// i + 5 maps index 0 to "/5.mid" and index 13 to "/18.mid".
				filename = "/" + String.valueOf(i + 5) + ".mid";
				sis = new SoundInputStream();
				is = "a".getClass().getResourceAsStream(filename);

				// The final -1 from read is passed to write as well before the loop stops.
				do {
					nextByte = is.read();
					sis.write(nextByte);
				} while (nextByte != -1);
				is.close();

				midData[i] = sis;

				if (midData[i] == null)
					System.out.println("NR=" + filename + " IS NULL ");
			}
		} catch (Exception ex) {
			// One failure abandons the rest of the loop and leaves later entries null, which
			// startSound then loads on first use.
			System.out.println("Error loadin sounds " + ex);
		}

	}

	public void scheduleUpdate() {
		// Queues run on the UI thread, and run then re-queues itself.
		Display.getDisplay(cGameMIDlet.instance).callSerially(this);
	}

	/**
	 * This polls on the UI thread and reschedules itself through callSerially after every pass
	 * until exitRequested is set. Each request flag is cleared once handled.
	 */
	public void run() {
		if (!cGameMIDlet.game.exitRequested) {
			try {
				if (cGameMIDlet.game.hideFlag) {
					stopCurrent();
					cGameMIDlet.game.hideFlag = false;
				}
				if (cGameMIDlet.game.visible && cGameMIDlet.game.currentSound < 5) {
					resumeCurrent();
					cGameMIDlet.game.visible = false;
				}

				// Forces a collection when fewer than 100000 bytes are free.
				if (Runtime.getRuntime().freeMemory() < 100000)
					System.gc();

				gameFlag = cGameMIDlet.game.gameFlag;
			} catch (Exception ex) {
				System.out.println("CleanAll exception " + ex);
			}
			Display.getDisplay(cGameMIDlet.instance).callSerially(this);
		}
	}

	public void playSound(int sound) {
		if(sound==11)
		{
			try {
				throw new Exception("aaaaaaaaaaaaa");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// A repeat request is ignored only for sounds 0 to 4 whose player is in STARTED state, so
		// sounds 5 to 18 restart on every request.
		if (cGameMIDlet.game.currentSound == sound
				&& (players[cGameMIDlet.game.currentSound] != null && cGameMIDlet.game.currentSound < 5 && (players[cGameMIDlet.game.currentSound]
						.getState() == Player.STARTED)))
			return;

		System.out.println("                                        playSound "
				+ sound);

		// While sound 12 is current, a request for sound 11 is dropped.
		if (cGameMIDlet.game.currentSound == 12 && sound == 11)
			return;
		// bit 0x10 of the settings enables sound
		if ((cGameMIDlet.game.optionFlags & 16) != 0) {
			if (sound < 19) {
				startSound(sound);
			}
		}

	}

	public boolean startSound(int val) {
		int sound = val;
		if(val<19){
			try {

				// Sound 8 is never played, and the current sound keeps playing because stopSound
				// is skipped.
				if (val!= 8) {
					// With nothing playing, currentSound is -1 and stopSound returns at once.
					stopSound(cGameMIDlet.game.currentSound);

					if (val < 5) {
						if (midStreams[val] == null) {
							String filename = "/" + String.valueOf(val) + ".mid";
							midStreams[val] = "a".getClass().getResourceAsStream(filename);
						}
					} else if (midData[val - 5] == null) {
						int nextByte;
						String filename = "/" + String.valueOf(val) + ".mid";
						// The filename is built from the original number first, and the sound
						// number itself stays in sound.
						val -= 5;
						SoundInputStream sis = new SoundInputStream();
						InputStream is = "a".getClass().getResourceAsStream(filename);

						do {
							nextByte = is.read();
							sis.write(nextByte);
						} while (nextByte != -1);
						is.close();

						midData[val] = sis;

						if (midData[val] == null)
							System.out.println("NR=" + filename + " IS NULL ");
					} else {
						val -= 5;
						midData[val].reset();
					}

					synchronized (players) {
						if (sound < 5)
							players[sound] = Manager.createPlayer(midStreams[val], "audio/midi");
						else
							players[sound] = Manager.createPlayer(midData[val], "audio/midi");

						players[sound].realize();
						// Set before prefetch, so if prefetch or start throws, the next startSound
						// still stops and releases this player.
						cGameMIDlet.game.currentSound = sound;

						players[sound].prefetch();
						if (sound < 5)
							((VolumeControl) players[sound].getControl("VolumeControl")).setLevel(60);
                        // Sound 5 gets level 50, and sounds 6 to 18 get no setLevel call.
                        if(sound==5)
                            ((VolumeControl) players[sound].getControl("VolumeControl")).setLevel(50);
						players[sound].start();
						cGameMIDlet.game.currentSound = sound;
						return true;
					}
				}
				// Reached only when val is 8.
				return false;
			} catch (IOException ioe) {
				System.out.println("NR=" + sound + "EXCEPTION READ FILE" + ioe);
				// Read and media errors are printed and still reported as true.
				return true;
			} catch (MediaException me) {
				System.out.println("NR=" + sound + "EXCEPTION CREATING MEDIA" + me);
				return true;
			}

		}
		// Values of 19 and above also return true without playing anything.
		return true;


	}

	public void stopSound(int sound) {
        if(sound>19 || sound <0)
            return;
		System.out.println("                            stopSound");
		try {
			{
				if (sound < 5)
					midStreams[sound] = null;
				players[sound].stop();
				players[sound].deallocate();

				// Cleared before close, so currentSound is already -1 if close throws.
				cGameMIDlet.game.currentSound = -1;
				players[sound].close();
				players[sound] = null;
				return;
			}

		} catch (Throwable th) {
			System.out.println("Stop Sound Exception" + th);
		}

	}

	/**
	 * Stops without deallocating, so resumeCurrent can start the same player again.
	 */
	public void stopCurrent() {
		try {
			if (cGameMIDlet.game.currentSound >= 0 && players[cGameMIDlet.game.currentSound] != null)
				players[cGameMIDlet.game.currentSound].stop();
		} catch (MediaException me) {
			System.out.println("InterruptStopSound " + me);
		}
	}

	public void resumeCurrent() {
		try {
			if (cGameMIDlet.game.currentSound >= 0 && players[cGameMIDlet.game.currentSound] != null) {
				players[cGameMIDlet.game.currentSound].start();
			}
		} catch (MediaException me) {
			System.out.println("InterruptStartSound " + me);
		}
	}
}
