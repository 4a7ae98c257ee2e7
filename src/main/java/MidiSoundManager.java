import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Sounds 0 to 4 play from resource streams opened on demand. Sounds 5 to 18 play from MIDI data
 * buffered in memory, held in midData[sound - 5].
 */
public class MidiSoundManager implements Runnable {
	private byte soundState = 0;
	private boolean gameFlag = false;
	private Player[] players = new Player[19];
	InputStream[] midStreams = new InputStream[5];
	SoundInputStream[] midData = new SoundInputStream[14];

	public MidiSoundManager() {

		String filename;
		SoundInputStream sis;
		InputStream is;
		filename = "";

		// preload the MIDI data of sounds 5 to 18 into memory
		try {
			// Slot i holds file /(i+5).mid, so midData[0] is /5.mid. Any failure ends the preload,
			// and startSound loads the missing slots on first use.
			for (int i = 0; i < 14; i++)
				{
				int phantom;
				filename = "/" + String.valueOf(i + 5) + ".mid";
				sis = new SoundInputStream();
				is = "a".getClass().getResourceAsStream(filename);

				// The final -1 from read() is also passed to write().
				do {
					phantom = is.read();
					sis.write(phantom);
				} while (phantom != -1);
				is.close();

				midData[i] = sis;

				if (midData[i] == null)
					System.out.println("NR=" + filename + " IS NULL ");
			}
		} catch (Exception ex) {
			System.out.println("Error loadin sounds " + ex);
		}

	}

	public void scheduleUpdate() {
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

				if (Runtime.getRuntime().freeMemory() < 100000)
					System.gc();

				gameFlag = cGameMIDlet.game.gameFlag;
			} catch (Exception ex) {
				System.out.println("CleanAll exception " + ex);
			}
			Display.getDisplay(cGameMIDlet.instance).callSerially(this);
		}
	}

	public void playSound(int val) {
		if(val==11)
		{
			try {
				throw new Exception("aaaaaaaaaaaaa");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// A streamed sound below 5 that is already playing is not restarted when requested again.
		if (cGameMIDlet.game.currentSound == val
				&& (players[cGameMIDlet.game.currentSound] != null && cGameMIDlet.game.currentSound < 5 && (players[cGameMIDlet.game.currentSound]
						.getState() == Player.STARTED)))
			return;

		System.out.println("                                        playSound "
				+ val);

		// Sound 11 never interrupts sound 12.
		if (cGameMIDlet.game.currentSound == 12 && val == 11)
			return;
		// bit 0x10 of the settings enables sound
		if ((cGameMIDlet.game.optionFlags & 16) != 0) {
			if (val < 19) {
				startSound(val);
			}
		}

	}

	/**
	 * Sound 8 is never started and returns false. Every other outcome returns true, including a
	 * failed load or player.
	 */
	public boolean startSound(int val) {
		int useVal = val;
		if(val<19){
			try {

				if (val!= 8) {
					stopSound(cGameMIDlet.game.currentSound);

					if (val < 5) {
						if (midStreams[val] == null) {
							String filename = "/" + String.valueOf(val) + ".mid";
							midStreams[val] = "a".getClass().getResourceAsStream(filename);
						}
					} else if (midData[val - 5] == null) {
						int phantom;
						String filename = "/" + String.valueOf(val) + ".mid";
						val -= 5;
						SoundInputStream sis = new SoundInputStream();
						InputStream is = "a".getClass().getResourceAsStream(filename);

						do {
							phantom = is.read();
							sis.write(phantom);
						} while (phantom != -1);
						is.close();

						midData[val] = sis;

						if (midData[val] == null)
							System.out.println("NR=" + filename + " IS NULL ");
					} else {
						val -= 5;
						// The buffered data is reused, with reset() called before it goes to a new
						// player.
						midData[val].reset();
					}

					synchronized (players) {
						if (useVal < 5)
							players[useVal] = Manager.createPlayer(midStreams[val], "audio/midi");
						else
							players[useVal] = Manager.createPlayer(midData[val], "audio/midi");

						players[useVal].realize();
						cGameMIDlet.game.currentSound = useVal;

						players[useVal].prefetch();
						// Streamed sounds play at level 60 and sound 5 at 50. The rest keep the
						// device default.
						if (useVal < 5)
							((VolumeControl) ((Controllable) players[useVal]).getControl("VolumeControl")).setLevel(60);
                        if(useVal==5)
                            ((VolumeControl) ((Controllable) players[useVal]).getControl("VolumeControl")).setLevel(50);
						players[useVal].start();
						cGameMIDlet.game.currentSound = useVal;
						return true;
					}
				}
				return false;
			} catch (IOException ioe) {
				System.out.println("NR=" + useVal + "EXCEPTION READ FILE" + ioe);
				return true;
			} catch (MediaException me) {
				System.out.println("NR=" + useVal + "EXCEPTION CREATING MEDIA" + me);
				return true;
			}

		}
		return true;


	}

	public void stopSound(int val) {
        if(val>19 || val <0)
            return;
		System.out.println("                            stopSound");
		try {
			{
				// Clearing the stream makes the next start open the resource afresh instead of
				// reusing one a player has already read.
				if (val < 5)
					midStreams[val] = null;
				players[val].stop();
				players[val].deallocate();

				cGameMIDlet.game.currentSound = -1;
				players[val].close();
				players[val] = null;
				return;
			}

		} catch (Throwable th) {
			System.out.println("Stop Sound Exception" + th);
		}

	}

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
