import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Array;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** Issue 5: a quick game in each mode, from the main menu to the end of the round, by the keys. */
public class QuickGameTest {

	static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, FIRE = -20;
	Game g;
	MethodHandle press;

	/** keyPressed through a method handle: Game.key's reflective call breaks after 15 presses. */
	void k(int... codes) throws Throwable {
		for (int code : codes) {
			press.invoke(g.canvas, code);
			for (int t = 0; t < 100 && g.i("keyCount") > 0; t++) {
				g.frames(1);
			}
			g.frames(6);
			for (int t = 0; t < 300 && !(" 2 11 12 35 40 44 57 ".contains(" " + g.i("gameState") + " ")); t++) {
				g.frames(1);
			}
		}
	}

	/** From the menu: item 0 (quick game), the mode on the game page, the keys screen; ends in play. */
	void start(int mode) throws Throwable {
		if (g == null) {
			g = Game.toMenu(false);
			press = MethodHandles.lookup().unreflect(g.gs.getDeclaredMethod("keyPressed", int.class));
		}
		if (g.i("menuScreen") == 0) {
			k(FIRE);
		}
		if (g.i("gameState") == 40) {
			k(-21); // a saved quick game (the record store outlives a start): not resumed
		}
		for (int i = 0; i < 4 && g.i("cursorPos") != mode; i++) {
			k(RIGHT);
		}
		press.invoke(g.canvas, FIRE);
		for (int t = 0; t < 1000 && g.i("gameState") != 2; t++) {
			if (g.i("gameState") == 30 && g.i("timer") < 0) {
				press.invoke(g.canvas, FIRE); // the keys screen, shown on a mode's first game
			}
			g.frames(10);
		}
		g.waitState(2);
		assertEquals(mode, g.i("gameMode"));
	}

	int n(String array, int... at) throws Exception {
		Object o = g.get(array);
		for (int i : at) {
			o = Array.get(o, i);
		}
		return ((Number) o).intValue();
	}

	void set(String array, int value, int... at) throws Exception {
		Object o = g.get(array);
		for (int i = 0; i < at.length - 1; i++) {
			o = Array.get(o, at[i]);
		}
		Array.set(o, at[at.length - 1], (byte) value);
	}

	/** Sets the top card of a column (rank + 16 * suit). */
	void top(int col, int card) throws Exception {
		set("cardDeck", card, col, n("columnSizes", col) - 1, 1);
	}

	byte[] sizes() throws Exception {
		return ((byte[]) g.get("columnSizes")).clone();
	}

	/** The deal: column sizes, face-up cards (flag bit 2) and the hand, 52 different cards. */
	void assertDeal(int[] cols, boolean topOnlyUp, int hand) throws Exception {
		Set<Integer> cards = new HashSet<>();
		assertEquals(cols.length, g.i("columnCount"));
		for (int c = 0; c < cols.length; c++) {
			assertEquals(cols[c], n("columnSizes", c));
			for (int r = 0; r < cols[c]; r++) {
				cards.add(n("cardDeck", c, r, 1));
				assertEquals(!topOnlyUp || r == cols[c] - 1, (n("cardDeck", c, r, 0) & 2) != 0);
			}
		}
		for (int r = 0; r < hand; r++) {
			cards.add(n("handCards", r, 1));
		}
		assertEquals(hand, hand == 0 ? 0 : g.i("wasteCount"));
		assertEquals(52, cards.size());
	}

	@Test
	public void mode9ColumnsAndStock() throws Throwable {
		start(9);
		assertDeal(new int[] {1, 2, 3, 4, 5, 6, 7}, true, 24);
		top(0, 9 + 16);
		top(1, 5);
		top(2, 6 + 16);
		top(3, 1 + 48);
		byte[] dealt = sizes();
		k(DOWN, RIGHT, FIRE, LEFT, FIRE); // the 5 of column 1 onto a 9: refused, it goes back
		assertArrayEquals(dealt, sizes());
		assertEquals(5, n("cardDeck", 1, 1, 1));
		k(FIRE, RIGHT, FIRE); // onto the 6 of the other colour
		assertEquals(1, n("columnSizes", 1));
		assertEquals(5, n("cardDeck", 2, 3, 1));
		k(48, 48); // auto: the card left closed is turned, then the ace of column 3 goes up
		assertEquals(49, n("foundationCards", 3, 0, 1));
		k(UP, FIRE); // stock: one card drawn
		assertEquals(23, g.i("cursorIndex"));
	}

	@Test
	public void mode10OntoTheHand() throws Throwable {
		start(10);
		assertDeal(new int[] {5, 5, 5, 5, 5, 5, 5}, false, 17);
		k(48); // the auto move: to the hand, and its first card is turned
		assertEquals(16, g.i("cursorIndex"));
		set("handCards", 5, 16, 1);
		top(3, 9 + 16);
		top(4, 6 + 16);
		k(DOWN, FIRE); // a 9 is not next to the 5
		assertEquals(5, n("columnSizes", 3));
		assertEquals(17, g.i("wasteCount"));
		k(RIGHT);
		press.invoke(g.canvas, FIRE); // the 6 goes onto the hand; a key in the pause after it
		g.waitState(33);
		k(49);
		assertEquals(4, n("columnSizes", 4));
		assertEquals(18, g.i("wasteCount"));
		assertEquals(6 + 16, n("handCards", 16, 1));
		assertEquals(4, g.i("cursorSlot")); // the cursor is back on the column the card came from
	}

	@Test
	public void mode11FreeCells() throws Throwable {
		start(11);
		assertDeal(new int[] {7, 7, 7, 7, 6, 6, 6, 6}, false, 0);
		top(7, 5);
		top(6, 9 + 16);
		top(5, 6 + 16);
		byte[] dealt = sizes();
		k(FIRE, LEFT, FIRE); // the 5 of column 7 onto a 9: refused
		assertArrayEquals(dealt, sizes());
		k(FIRE, LEFT, LEFT, FIRE); // onto the 6
		assertEquals(5, n("columnSizes", 7));
		assertEquals(7, n("columnSizes", 5));
		k(FIRE, UP, FIRE); // into the first free cell
		assertEquals(5, n("reserveSlots", 0, 1));
		assertEquals(6, n("columnSizes", 5));
	}

	@Test
	public void mode12PairsOf13() throws Throwable {
		start(12);
		assertDeal(new int[] {7, 6, 5, 4, 3, 2, 1}, false, 24);
		top(0, 2);
		top(1, 5 + 16);
		top(2, 11 + 32);
		byte[] dealt = sizes();
		k(DOWN, FIRE, RIGHT, FIRE); // 2 + 5: both let go
		assertArrayEquals(dealt, sizes());
		assertEquals(0, g.i("cardBack"));
		k(LEFT, FIRE, RIGHT, RIGHT, FIRE); // 2 + J = 13: both taken
		assertEquals(6, n("columnSizes", 0));
		assertEquals(4, n("columnSizes", 2));
		assertEquals(2, g.i("stockSize"));
	}

	/** Mode 9 won on the foundations, mode 10 blocked: win, jackpot, results, menu; 35, menu. */
	@Test
	public void roundsEndBothWays() throws Throwable {
		start(9);
		for (int c = 0; c < 7; c++) {
			set("columnSizes", c == 0 ? 1 : 0, c);
		}
		for (int s = 0; s < 4; s++) {
			for (int r = 0; r < 13; r++) {
				set("foundationCards", r + 1 + 16 * s, s, r, 1);
			}
			set("columnCounts", s < 3 ? 13 : 12, s);
		}
		top(0, 13 + 48);
		g.set("wasteCount", (byte) 0);
		g.set("cursorIndex", (byte) 0);
		k(DOWN, FIRE, UP, FIRE); // the last king goes up
		g.waitState(44);
		k(FIRE);
		assertEquals(12, g.i("gameState"));
		toMenu();
		start(10);
		k(FIRE);
		blocked(1);
		k(FIRE); // the last hand card fits nowhere
		assertEquals(35, g.i("gameState"));
		toMenu();
	}

	/** Pyramid cleared: win; the next deal starts with nothing removed and no hand card shown; stuck: 35. */
	@Test
	public void pyramidRoundsEndBothWays() throws Throwable {
		start(12);
		set("handCards", 2, 23, 1); // not a king, which a select would take
		k(FIRE);
		assertEquals(1, g.i("lastMoveMode"));
		for (int c = 0; c < 6; c++) {
			set("columnSizes", 0, c);
		}
		top(6, 13);
		g.set("wasteCount", (byte) 0);
		g.set("cursorIndex", (byte) 0);
		k(DOWN, FIRE); // the last king
		g.waitState(44);
		toMenu();
		start(12);
		assertEquals(0, g.i("stockSize"));
		assertEquals(0, g.i("lastMoveMode"));
		g.set("flipCount", (byte) 2);
		blocked(0);
		set("cardDeck", 6 + 16, 0, 5, 1);
		top(0, 7);
		k(DOWN, FIRE, RIGHT, FIRE); // 7 + 6 taken; then no king and no pair of 13 is left
		assertEquals(35, g.i("gameState"));
		toMenu();
	}

	/** The hand card at 0 a 2, every column top a 6. */
	void blocked(int cursor) throws Exception {
		g.set("cursorIndex", (byte) cursor);
		set("handCards", 2, 0, 1);
		for (int c = 0; c < 7; c++) {
			top(c, 6 + 16 * (c % 4));
		}
	}

	void toMenu() throws Throwable {
		for (int i = 0; i < 5 && g.i("gameState") != 11; i++) {
			k(FIRE);
		}
		assertEquals(11, g.i("gameState"));
	}
}
