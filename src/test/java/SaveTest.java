import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Pause menu, saving and resuming across starts of the MIDlet, exit, and suspend/resume by the phone. */
public class SaveTest {

	/** The live part of the board, as records 2 and 3 keep it. */
	static String board(Game g) throws Throwable {
		StringBuilder b = new StringBuilder(Arrays.deepToString(Arrays.copyOf((byte[][]) g.get("handCards"), g.i("wasteCount"))));
		for (int p = 0; p < g.i("columnCount"); p++) {
			b.append(Arrays.deepToString(Arrays.copyOf(((byte[][][]) g.get("cardDeck"))[p], g.i("columnSizes", p))));
		}
		for (int p = 0; p < 4; p++) {
			b.append(Arrays.deepToString(Arrays.copyOf(((byte[][][]) g.get("foundationCards"))[p], g.i("columnCounts", p))));
		}
		for (String n : new String[] {"gameMode", "colorIndex", "cursorIndex", "levelIndex", "roundCash"}) {
			b.append(' ').append(g.i(n));
		}
		return b.toString();
	}

	/**
	 * Presses keys as Game.key does, each once the running game has taken the one before (a frame
	 * reads one key). Through a method handle: after 15 calls Method.invoke makes an accessor class
	 * that the MIDlet's class loader cannot link (IllegalAccessError).
	 */
	static void press(Game g, int... codes) throws Throwable {
		MethodHandle keyPressed = MethodHandles.publicLookup().findVirtual(g.gs, "keyPressed",
				MethodType.methodType(void.class, int.class));
		for (int code : codes) {
			keyPressed.invoke(g.canvas, code);
			g.frames(4);
			for (int t = 0; t < 200 && g.i("keyCount") > 0 && !g.b("paused"); t++) {
				g.frames(1);
			}
		}
	}

	static void play(Game g) throws Throwable {
		for (int k = 0; k < 60 && g.i("gameState") != 2; k++) {
			press(g, -20);
			g.frames(10);
		}
		assertEquals(2, g.i("gameState"));
	}

	/** Main menu item 0, dropping a saved quick game (dialog 40, no), first mode, then one card from the stock. */
	static void newQuickGame(Game g) throws Throwable {
		press(g, -20);
		if (g.i("gameState") == 40) {
			press(g, -21);
		}
		press(g, -20);
		play(g);
		g.frames(10); // past the save of the first frame in play
		press(g, -20);
		g.waitState(2);
	}

	/** Pause menu (right soft key), item 15 quit to menu, dialog 56 yes. */
	static void quit(Game g) throws Throwable {
		press(g, -22, -6, -6, -20);
		assertEquals(56, g.i("gameState"));
		press(g, -22);
		g.waitState(11);
	}

	/** Main menu item 0 with a saved quick game: dialog 40, yes. */
	static void resumeQuick(Game g) throws Throwable {
		press(g, -20);
		assertEquals(40, g.i("gameState"));
		press(g, -22);
		play(g);
	}

	/** The phone hides the game (pauseApp, another screen: hideNotify) or shows it again (startApp, showNotify). */
	static void suspend(Game g, boolean hide) throws Throwable {
		MIDlet m = MIDletBridge.getCurrentMIDlet();
		if (hide) {
			MIDletBridge.getMIDletAccess(m).pauseApp();
			Display.getDisplay(m).setCurrent(new Form(""));
		} else {
			MIDletBridge.getMIDletAccess(m).startApp();
			Display.getDisplay(m).setCurrent((Displayable) g.canvas);
		}
		g.frames(20);
	}

	@Test
	public void quitFromThePauseMenuSavesAndTheNextStartRestoresIt() throws Throwable {
		Game g = Game.toMenu(false);
		press(g, -6, -20); // item 1: a career game (resumed if saved)
		play(g);
		press(g, -22, -6, -20); // pause menu, restart: dialog 39
		assertEquals(39, g.i("gameState"));
		press(g, -22); // yes: the round counts as played and ends in the results
		assertEquals(12, g.i("gameState"));
		press(g, -20);
		g.waitState(11); // game selection
		press(g, -21, -21, -1); // back to table selection, back to the main menu (item 1), item 0
		assertEquals(0, g.i("menuScreen") + g.i("cursorPos"));
		newQuickGame(g);
		press(g, -22, -6, -6, -6, -20, -6, -6, -20, -21); // pause menu, options, row 21 (bit 1), back
		assertEquals(16, g.i("cursorPos"));
		press(g, -1, -20, -22);
		g.waitState(11);
		String b = board(g);
		int credits = g.i("credits");
		int flags = g.i("optionFlags");
		Object[] stats = {g.get("scores"), g.get("attemptCounts"), g.get("playCounts"), g.get("unlockedTables")};
		g.stop();

		g = Game.toMenu(false);
		assertEquals(credits, g.i("credits"));
		assertEquals(flags, g.i("optionFlags"));
		assertArrayEquals(stats, new Object[] {g.get("scores"), g.get("attemptCounts"), g.get("playCounts"), g.get("unlockedTables")});
		assertNotEquals(0, g.i("playCounts", 0));
		resumeQuick(g);
		assertEquals(b, board(g));
		g.stop();
	}

	@Test
	public void exitAsksThenEndsTheMidletAndClosesTheStore() throws Throwable {
		Game g = Game.toMenu(false);
		press(g, -1, -20); // item 8
		assertEquals(38, g.i("gameState"));
		press(g, -21);
		assertEquals(11, g.i("gameState"));
		assertEquals(8, g.i("cursorPos"));
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		RecordStore store = (RecordStore) g.get("recordStore");
		press(g, -20, -22);
		assertTrue(g.b("exitRequested"));
		java.lang.reflect.Field destroyed = MIDlet.class.getDeclaredField("destroyed");
		destroyed.setAccessible(true);
		assertTrue(destroyed.getBoolean(midlet));
		try {
			store.getNumRecords();
			fail("record store still open");
		} catch (RecordStoreNotOpenException closed) {
		}
	}

	@Test
	public void hidingAGameInPlaySavesItOpensThePauseMenuAndShowingRestartsTheLoop() throws Throwable {
		Game g = Game.toMenu(false);
		newQuickGame(g);
		String b = board(g);
		suspend(g, true);
		assertEquals(11, g.i("gameState"));
		assertEquals(2, g.i("menuScreen"));
		assertEquals(13, g.i("cursorPos"));
		assertTrue(g.b("paused"));
		assertFalse(g.b("hideFlag")); // the sound manager took the stop request
		int tick = g.i("animTick");
		press(g, -6, -6);
		assertEquals(tick, g.i("animTick"));
		suspend(g, false);
		assertFalse(g.b("paused"));
		assertNotEquals(tick, g.i("animTick"));
		assertEquals(13, g.i("cursorPos")); // keys pressed while hidden are dropped
		g.stop();
		g = Game.toMenu(false);
		resumeQuick(g);
		assertEquals(b, board(g));
		g.stop();
	}

	@Test
	public void hidingACareerGameSavesTheCareerSlotAndKeepsTheSavedQuickGame() throws Throwable {
		Game g = Game.toMenu(false);
		newQuickGame(g);
		String quick = board(g);
		quit(g);
		press(g, -6, -20); // item 1: resumes the saved career game or opens table selection
		play(g);
		g.frames(10);
		press(g, -20);
		g.waitState(2);
		String career = board(g);
		suspend(g, true);
		suspend(g, false);
		g.stop();
		g = Game.toMenu(false);
		resumeQuick(g);
		assertEquals(quick, board(g));
		quit(g);
		press(g, -6, -20);
		play(g);
		assertEquals(career, board(g));
		g.stop();
	}
}
