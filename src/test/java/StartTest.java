import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** The MIDlet starts as the emulator starts it: intro, loading, sound question, title, main menu. */
public class StartTest {

	@Test
	public void reachesTheMainMenuWithStringsAndSheetsLoaded() throws Exception {
		Game game = Game.toMenu(false);
		assertEquals(0, game.i("menuScreen"));
		assertEquals("EN", game.get("language"));
		assertNotNull(game.get("strings"));
		for (String sheet : new String[] {"fontSmall", "fontMedium", "fontBig", "scrollArrows", "gameSelectItems", "arrowSprite"}) {
			assertNotNull(sheet, game.get(sheet));
		}
		assertEquals(0, game.i("optionFlags") & 0x10);
	}
}
