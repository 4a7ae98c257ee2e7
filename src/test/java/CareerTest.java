import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A career game: table, intro, bet, play, results, unlock, broke. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the record store is shared: careerRound needs it fresh
public class CareerTest {

	Game g;

	/** Presses until the state is reached (loaders ignore keys until they finish). */
	void keyTo(int code, int state) throws Exception {
		for (int k = 0; k < 20 && g.i("gameState") != state; k++) {
			g.key(code);
			for (int w = 0; w < 60 && g.i("gameState") != state; w++) {
				g.frames(1);
			}
		}
		g.waitState(state);
	}

	/** Presses a key on the board once the last move has finished. */
	void play(int code) throws Exception {
		g.waitState(2);
		g.key(code);
	}

	@Test
	public void careerRoundPaysUnlocksAndBrokeResets() throws Exception {
		g = Game.toMenu(false);
		g.key(-6);
		keyTo(-20, 34);
		g.key(-5); // table 1 is locked: select stays here
		g.key(-20);
		assertEquals(34, g.i("gameState"));
		g.key(-2);
		g.key(-20); // table 0, then mode 9
		keyTo(-20, 30);
		keyTo(-20, 42);
		g.key(-20); // both speech pages skipped by keys
		g.key(-20);
		g.waitState(25);
		assertEquals(1, g.i("dragVisible"));
		g.key(-5); // stake 1: buy-in 20
		g.set("paused", true); // hold the frame loop to see the bet's own work
		g.frames(5);
		g.call("keyPressed", -20);
		g.call("handleKey");
		assertEquals(2, g.i("gameState"));
		assertEquals(80, g.i("credits"));
		assertEquals(1, g.i("introShown")); // score panel drawn when play starts
		g.set("paused", false);
		// Near the end: the king of suit 0 on column 0, 51 cards paid at 4 each.
		byte[][][] f = (byte[][][]) g.get("foundationCards");
		byte[][][] d = (byte[][][]) g.get("cardDeck");
		byte[] sizes = (byte[]) g.get("columnSizes");
		for (int c = 0; c < 7; c++) {
			sizes[c] = 0;
		}
		for (int s = 0; s < 4; s++) {
			for (int r = 0; r < 13; r++) {
				f[s][r][0] = 3;
				f[s][r][1] = (byte) (r + 1 | s << 4);
			}
			((byte[]) g.get("columnCounts"))[s] = (byte) (s == 0 ? 12 : 13);
		}
		d[0][0][0] = 3;
		d[0][0][1] = 13;
		sizes[0] = 1;
		g.set("wasteCount", (byte) 0);
		g.set("roundCash", 51 * 4);
		play(-6);
		for (int k = 0; k < 8 && g.i("cursorSlot") != 0; k++) {
			play(-2);
		}
		play(-20);
		play(-1);
		play(-20);
		g.waitState(44);
		assertEquals(52 * 4, g.i("roundCash"));
		assertEquals(670 + 500, g.i("bonus"));
		assertEquals(80 + 208 + 1170 + 20, g.i("credits"));
		assertEquals(208 + 1170, g.i("scores", 0));
		assertTrue(((boolean[]) g.get("unlockedTables"))[1]);
		keyTo(-20, 12);
		keyTo(-20, 46);
		keyTo(-20, 57);
		keyTo(-20, 34);
		assertEquals(1, g.i("colorIndex"));
		// Broke: stake all 100 credits at table 0 and give the round up.
		g.key(-2);
		g.key(-20);
		keyTo(-20, 25);
		g.set("credits", 100);
		for (int k = 0; k < 8; k++) {
			g.key(-5);
		}
		keyTo(-20, 2);
		assertEquals(0, g.i("credits"));
		keyTo(-22, 11);
		g.key(-6);
		keyTo(-20, 39);
		keyTo(-22, 12);
		keyTo(-20, 26);
		keyTo(-20, 11);
		assertEquals(100, g.i("credits"));
		assertFalse(((boolean[]) g.get("unlockedTables"))[1]);
		assertFalse(((boolean[]) g.get("tableIntroSeen"))[0]);
		assertEquals(0, g.i("scores", 0));
	}

	/** computeResults at table 1, stake 2 (buy-in 350, 50 a card, target 12), credits after the buy-in. */
	int results(int mode, int cards, int credits) throws Exception {
		g.set("optionFlags", (byte) (g.i("optionFlags") | 8));
		g.set("colorIndex", (byte) 1);
		g.set("levelIndex", (byte) 2);
		g.set("targetCards", 12);
		g.set("gameMode", (byte) mode);
		g.set("roundCash", cards * 50);
		g.set("credits", credits);
		g.call("computeResults");
		return g.i("credits") - credits;
	}

	@Test
	public void resultsRules() throws Exception {
		g = Game.toMenu(false);
		g.set("paused", true);
		assertEquals(0, results(9, 11, 0)); // short of the target: cash forfeited, buy-in lost
		assertEquals(0, g.i("roundCash"));
		assertEquals(0, g.i("scores", 0));
		assertEquals(600 + 350, results(9, 12, 0)); // at the target: cash kept
		assertEquals(600, g.i("scores", 0));
		boolean[] unlocked = (boolean[]) g.get("unlockedTables");
		assertFalse(unlocked[1]);
		assertEquals(2600 + 4090 * 2 + 350, results(11, 52, 0)); // featured mode of table 1: bonus doubled
		assertTrue(unlocked[1]);
		assertFalse(unlocked[2]); // affordable too, but one table per round
		assertEquals(2600 + 4090 + 350, results(12, 52, 0));
		assertEquals(2600 + 4090 * 2, g.i("scores", 2)); // best per mode kept
		results(10, 52 - 17, 0); // mode 10 counts 17 cards more: a full deck
		assertEquals(1750 + 6750, g.i("roundTotal"));
		results(9, 52, 999999000);
		assertEquals(999999999, g.i("credits")); // bank capped
		assertTrue(unlocked[2]);
		assertFalse(unlocked[3]);
		assertEquals(2, g.i("currentTable"));
	}
}
