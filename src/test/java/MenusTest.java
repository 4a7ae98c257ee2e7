import static org.junit.Assert.*;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Display;
import javax.sound.midi.MidiSystem;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Options, sound, help, statistics, info pages and table preference, driven through the keys. */
public class MenusTest {
	static final int U = -1, D = -6, L = -2, R = -5, S = -20, NO = -21, YES = -22;

	/** Presses keys; each waits for the end of the frame that took it (a sound request can hold a frame for seconds). */
	static void press(Game g, int... codes) throws Exception {
		for (int code : codes) {
			g.key(code);
			CountDownLatch frameDone = new CountDownLatch(1);
			Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(frameDone::countDown);
			frameDone.await();
		}
	}

	static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static Object[] players(Game g) throws Exception {
		return (Object[]) field(g.get("soundManager"), "players");
	}

	static int playerState(Game g, int k) throws Exception {
		return ((javax.microedition.media.Player) players(g)[k]).getState();
	}

	static byte[] savedSettings(Game g) throws Exception {
		Object store = g.get("recordStore");
		return (byte[]) store.getClass().getMethod("getRecord", int.class).invoke(store, 1);
	}

	/** Waits (at most 1.5 s: the placeholder music is 2 s long) for the sound loop to take a request flag. */
	static void taken(Game g, String flag) throws Exception {
		for (int t = 0; t < 150 && g.b(flag); t++) {
			Thread.sleep(10);
		}
		assertFalse(flag, g.b(flag));
	}

	void assertScreen(Game g, int state, int page, int cursor) throws Exception {
		assertEquals("state", state, g.i("gameState"));
		assertEquals("page", page, g.i("menuScreen"));
		assertEquals("cursor", cursor, g.i("cursorPos"));
	}

	@Test
	public void optionsToggleSaveAndReset() throws Exception {
		Game g = Game.toMenu(true);
		assertEquals(0x10, savedSettings(g)[0] & 0x10);
		press(g, D, D, D, D, S);
		assertScreen(g, 11, 3, 19);
		int flags = g.i("optionFlags");
		press(g, D, S, D, S, D, S, U, U, U, S); // bits 0x02, 0x01, 0x40, then music off
		assertEquals(flags ^ 0x53, g.i("optionFlags"));
		Object before = players(g)[0];
		press(g, S); // music on: music 0 gets a new player
		assertEquals(0x10, g.i("optionFlags") & 0x10);
		assertNotSame(before, players(g)[0]);
		assertEquals(0, g.i("currentSound"));
		press(g, S);
		before = players(g)[0];
		press(g, U, S); // Back, music off: saved, and back on the main menu plays nothing
		assertScreen(g, 11, 0, 4);
		assertSame(before, players(g)[0]);
		flags = g.i("optionFlags");
		assertEquals(flags, savedSettings(g)[0]);

		g.set("credits", 5000);
		((boolean[]) g.get("unlockedTables"))[1] = true;
		((int[]) g.get("playCounts"))[0] = 3;
		press(g, S, U, U, S); // reset progress
		assertEquals(37, g.i("gameState"));
		press(g, NO);
		assertEquals(5000, g.i("credits"));
		press(g, S, YES);
		assertEquals(49, g.i("gameState"));
		press(g, S);
		assertScreen(g, 11, 3, 23);
		g.stop();

		g = Game.toMenu(false);
		assertEquals(flags, g.i("optionFlags"));
		assertEquals(100, g.i("credits"));
		assertFalse(((boolean[]) g.get("unlockedTables"))[1]);
		assertEquals(0, g.i("playCounts", 0));
		g.stop();
	}

	@Test
	public void walkHelpStatisticsInfoAndTablePreference() throws Exception {
		Game g = Game.toMenu(false);
		press(g, D, D, D, D, D, S, S);
		assertScreen(g, 16, 10, 25);
		press(g, NO, D, S, R, R, R, R, R, L);
		assertScreen(g, 17, 11, 26);
		assertEquals(3, g.i("pageIndex"));
		press(g, NO, D, D, D, D, D, D, S, R, R);
		assertScreen(g, 48, 17, 32);
		assertEquals(1, g.i("pageIndex"));
		press(g, NO);
		assertScreen(g, 11, 4, 32);
		press(g, D, S, D, S);
		assertScreen(g, 14, 18, 6);
		((int[]) g.get("attemptCounts"))[1] = 3;
		((int[]) g.get("playCounts"))[1] = 7;
		press(g, NO, S, D, D, D, D, U);
		assertEquals(8, g.i("placementCount"));
		String[] lines = (String[]) g.get("statLines");
		assertTrue(lines[5], lines[5].endsWith(" 3"));
		assertTrue(lines[7], lines[7].contains("42%"));
		press(g, NO, D, S, R, R, R, R, R, R, R, L);
		assertScreen(g, 15, 8, 7);
		assertEquals(5, g.i("pageIndex"));
		press(g, NO, U, U, U, U, U, S);
		assertScreen(g, 11, 6, 36);
		press(g, D, D, S); // table 1 is locked: the cursor stops on table 0
		assertScreen(g, 11, 0, 2);
		assertEquals(1, g.i("tableChoice"));
		g.stop();
	}

	@Test
	public void soundStopsWithTheCanvasAndBufferedSoundsAreMidi() throws Exception {
		Game g = Game.toMenu(true);
		assertEquals(400, playerState(g, 0));
		g.call("hideNotify");
		taken(g, "hideFlag");
		assertEquals(300, playerState(g, 0));
		g.call("showNotify");
		taken(g, "visible");
		assertEquals(400, playerState(g, 0));
		for (Object sound : (Object[]) field(g.get("soundManager"), "midData")) {
			for (int replay = 0; replay < 2; replay++) {
				MidiSystem.getSequence((InputStream) sound);
				((InputStream) sound).reset();
			}
		}
		press(g, D, D, D, D, S, S); // options: music off stops the tune, no sound is current
		assertEquals(-1, g.i("currentSound"));
		g.call("hideNotify");
		taken(g, "hideFlag");
		g.call("showNotify");
		taken(g, "visible");
		g.stop();
	}

	@Test
	public void bufferedSoundsGrowPastTheirFirst700BytesAndEndWithMinusOne() throws Exception {
		SoundInputStream s = new SoundInputStream();
		for (int k = 0; k < 700; k++) {
			s.write(k & 0x7f);
		}
		for (int k = 0; k < 700; k++) {
			assertEquals(k & 0x7f, s.read());
		}
		assertEquals(-1, s.read());
		s.write(5);
		assertEquals(5, s.read());
		assertEquals(-1, s.read());
	}

	@Test
	public void inGameMenusKeepToTheModeAndComeBack() throws Exception {
		Game g = Game.toMenu(false);
		press(g, S, R, S); // quick game, mode 10
		for (int n = 0; n < 100 && g.i("gameState") != 2; n++) {
			press(g, S);
		}
		Method locale = g.gs.getClassLoader().loadClass("LocaleSettings").getDeclaredMethod("setLocale", String.class);
		locale.setAccessible(true);
		locale.invoke(null, "IT");
		press(g, YES, D, D, D, S, D, D, D); // pause menu, options: no reset row in a game
		assertScreen(g, 11, 3, 22);
		press(g, D);
		assertEquals(24, g.i("cursorPos"));
		press(g, U, NO);
		assertScreen(g, 11, 2, 16);
		press(g, D, S, D); // help: only mode 10's rules row is open
		assertScreen(g, 11, 4, 27);
		press(g, D, U, U);
		assertEquals(25, g.i("cursorPos"));
		press(g, D, S, R, R, R, R);
		assertScreen(g, 17, 12, 27);
		assertEquals(3, g.i("pageIndex"));
		press(g, NO, D, S, R, R, R, R); // IT adds a page to this help text
		assertScreen(g, 19, 15, 30);
		assertEquals(3, g.i("pageIndex"));
		press(g, NO, NO);
		assertScreen(g, 11, 2, 13);
		press(g, U, S);
		assertScreen(g, 14, 18, 18);
		press(g, NO);
		assertScreen(g, 11, 2, 18);
		g.stop();
	}
}
