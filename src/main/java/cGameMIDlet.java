import javax.microedition.midlet.MIDlet;

public class cGameMIDlet extends MIDlet {

	static cGameMIDlet instance;
	static GameState game = null;
	static long seed = 0x12345678;
	static boolean enabled = false;

	public cGameMIDlet() {
		// This is set first so that other classes can reach the MIDlet through instance.
		instance = this;
		game = new GameState();
	}

	public void startApp() {
		game.onStartApp();
	}

	protected void pauseApp() {
		game.onPauseApp();
	}

	protected void destroyApp(boolean unconditional) {
		if (!unconditional) {
			try {
				game.recordStore.closeRecordStore();
			} catch (Exception e) {
				System.out.println("closeRecord" + e);
			}
		} else {
			// An unconditional exit in game mode 2 calls handleExit with 5 or 9 when subState is
			// 0, chosen by settings bit 0x08. Otherwise it calls handleExit with 1.
			if (game.gameMode == 2) {
				if (game.subState == 0)
                    if ((game.settingsFlags & 8) != 0)
                        game.handleExit((byte) 5);
                    else
                        game.handleExit((byte) 9);
				else
					game.handleExit((byte) 1);
			}
		}
		notifyDestroyed();
	}

}
