import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Main menu item 3, a mode, then the tutorial's steps (state 2) up to the finished screen (28). */
public class TutorialTest {

	Game g;
	MethodHandle keyPressed;

	/**
	 * Presses like Game.key, but through a method handle (Method.invoke fails after 15 calls here),
	 * and waits until the game has taken the key from its queue.
	 */
	void press(int code) throws Throwable {
		keyPressed.invoke(g.canvas, code);
		until("keyCount", 0);
	}

	void until(String field, int value) throws Exception {
		for (int i = 0; g.i(field) != value; i++) {
			assertTrue(field + " " + g.i(field) + ", expected " + value, i < 1000);
			g.frames(1);
		}
	}

	/** Presses a key on the board and waits for the cursor glide to end: keys pressed during it are lost. */
	void move(int code) throws Throwable {
		press(code);
		g.waitState(2);
	}

	/** Presses a key and waits until the tutorial is at step row. */
	void step(int code, int row) throws Throwable {
		press(code);
		until("activeRow", row);
		g.waitState(2);
	}

	void toTutorial(int mode) throws Throwable {
		g = Game.toMenu(false);
		keyPressed = MethodHandles.publicLookup().findVirtual(g.gs, "keyPressed",
				MethodType.methodType(void.class, int.class));
		press(-6);
		press(-6);
		press(-6);
		press(-20);
		until("menuScreen", 1);
		for (int m = 9; m < mode; m++) {
			press(-5);
		}
		press(-20);
		g.waitState(2);
		assertTrue(g.b("compactLayout"));
		assertEquals(0, g.i("activeRow"));
	}

	int pile(int p) throws Exception {
		return g.i("columnSizes", p);
	}

	@Test
	public void modeNineTutorialRunsToTheFinishedScreen() throws Throwable {
		toTutorial(9);
		assertEquals(8, ((byte[][]) g.get("itemInfo")).length);
		step(48, 1);
		step(48, 2);
		move(-6);
		step(-5, 3); // the cursor reached column 1
		step(-20, 4); // picked up the red 6
		move(-5);
		step(-5, 5); // at column 3
		step(-20, 7); // dropped on the black 7; the type 4 step turned column 1's last card
		assertEquals(1, pile(1));
		assertEquals(5, pile(3));
		assertEquals(3, ((byte[][][]) g.get("cardDeck"))[1][0][0]);
		press(48);
		g.waitState(28);
		press(48);
		until("menuScreen", 1);
		g.waitState(11);
		assertEquals(9, g.i("cursorPos"));
		assertNull(g.get("itemNames"));
		assertNull(g.get("infoPanel"));
	}

	@Test
	public void otherKeysAreHeldBackAndTheKingStepRemovesTheKing() throws Throwable {
		toTutorial(12);
		step(-6, 1); // a type 3 step takes any key and swallows it
		assertEquals(72, g.i("cursorSlot"));
		step(48, 2);
		move(-20); // type 1 (reach slot 2): select is held back
		move(-6);
		move(-5);
		step(-5, 3);
		assertEquals(2, g.i("cursorSlot"));
		move(-2); // type 2 (key 53): a direction and '0' are held back
		move(48);
		g.frames(10);
		assertEquals(3, g.i("activeRow"));
		assertEquals(2, g.i("cursorSlot"));
		assertEquals(5, pile(2));
		step(-20, 4);
		assertEquals(4, pile(2));
		press(48);
		g.waitState(28);
	}

	@Test
	public void pausePageResumesOrQuitsAndNothingIsSaved() throws Throwable {
		toTutorial(11);
		RecordStore store = (RecordStore) g.get("recordStore");
		int version = store.getVersion();
		step(48, 1);
		press(-22);
		g.waitState(11);
		assertEquals(5, g.i("menuScreen"));
		assertEquals(34, g.i("cursorPos"));
		press(-20);
		g.waitState(2);
		step(48, 2);
		g.call("hideNotify"); // hiding the MIDlet in state 2 saves, except in the tutorial
		g.call("showNotify");
		g.waitState(11);
		assertEquals(5, g.i("menuScreen"));
		press(-6);
		press(-20);
		until("menuScreen", 1);
		g.waitState(11);
		assertEquals(11, g.i("cursorPos"));
		assertEquals(version, store.getVersion());
	}
}
