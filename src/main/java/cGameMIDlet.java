import javax.microedition.midlet.MIDlet;

public class cGameMIDlet extends MIDlet {

	static cGameMIDlet instance;
	static GameState game = null;
	static long seed = 0x12345678;
	static boolean canvasShown = false;

	public cGameMIDlet() {
		// This is set first so that other classes can reach the MIDlet through instance.
		instance = this;
		game = new GameState();
	}

	public void startApp() {
		game.start();
	}

	protected void pauseApp() {
		game.markHidden();
	}

	protected void destroyApp(boolean unconditional) {
		if (!unconditional) {
			try {
				game.recordStore.closeRecordStore();
			} catch (Exception e) {
				System.out.println("closeRecord" + e);
			}
		} else {
			// An unconditional exit in game state 2 calls saveGame with 5 or 9 when no card is
			// held, chosen by settings bit 0x08. Otherwise it calls saveGame with 1.
			if (game.gameState == 2) {
				if (game.heldCount == 0)
                    if ((game.optionFlags & 8) != 0)
                        game.saveGame((byte) 5);
                    else
                        game.saveGame((byte) 9);
				else
					game.saveGame((byte) 1);
			}
		}
		notifyDestroyed();
	}

}
