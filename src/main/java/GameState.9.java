import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public class GameState extends GameCanvas implements Runnable {

	public static String saveSuffix;
	public static boolean[] helpShown = {
		false,
		false,
		false,
		false
	};
	public static byte saveMode = 0;
	public static byte colorIndex = 0;
	public static byte musicSetting;
	public static byte chipIndex = 0;
	public static boolean pendingMove;
	public static boolean compactLayout;
	public static boolean hintsEnabled;
	public static SpriteSheet menuLayer;
	public static SpriteSheet infoPanel;
	public static byte gameMode;
	private static MidiSoundManager gameHost = null;
	public static boolean[] enabledFlags;
	public static boolean[] flagsA;

	public static int[] scores = {
		0,
		0,
		0,
		0,
		0
	};
	public static int[] playCounts;
	public static int[] attemptCounts;
	public static byte levelIndex;
	public static byte gameState;

	public static byte activeRow;
	public static byte activeColumn;

	public static byte[][] itemInfo;

	public static byte[][] queuedEvents;

	public static byte reservePos;
	public static byte activePile;
	public static byte[] columnCounts;
	public static byte[] columnSizes;
	public static byte[][] reserveSlots;
	public static byte[][] handCards;
	public static byte[][][] cardDeck;
	public static byte columnCount;
	public static byte[][][] foundationCards;

	public static byte[] cardRanks;
	public static byte[] extraData;
	public static byte bonusCount;
	public static byte cardBack;
	public static byte[] lastActionPair;
	public static byte cursorIndex;
	public static byte wasteCount;
	public static byte stockSize;
	public static byte focusedIndex;
	public static byte tickFlag;
	public static boolean bonusAwarded;

	public static byte dragState2;
	public static byte emptySlot;
	public static byte activeIndex;
	public static int dragX;
	public static int boardY;
	public static byte lastCard;
	public static byte cardLayout;
	public static int credits = 100;
	public static int priceCache = 0;
	public static int balance;
	public static byte flipCount;
	public static byte optionFlags;
	public static boolean autoMode;
	public static boolean hasDelta;
	public static int lastMoveMode;

	// Once-a-second clock
	public static long frameStart;
	/**
	 * Time of the last tick, not a duration.
	 */
	public static long elapsedTime;
	public static RecordStore recordStore = null;
	public static byte[] settingsBytes;
	public static byte[] statsBytes;
	public static byte[] gameBytesA;
	public static byte[] gameBytesB;

	public static final byte GM_TRIPEAKS = 9;
	public static final byte GM_AGNES_SOREL = 11;

	// Indexes into a card entry
	private static final byte CARD = 0;
	private static final byte VALUE = 1;
	/**
	 * A bit within the CARD byte, not an index.
	 */
	private static final byte HIDDEN = 0x02;

	public static void loadTutorial(String pfx) {
		byte[] recordBytes = null;
		try {
			// The tutorial stream holds 8 piles (a size byte, then one value per card), a waste
			// count with its values, then a step count and steps of a type byte followed by 4
			// bytes for type 0 or 2 for any other type.
			InputStream in = pfx.getClass().getResourceAsStream(pfx + ".tut");
			recordBytes = new byte[10000];
			in.read(recordBytes, 0, recordBytes.length);
			in.close();
		} catch (Exception e) {
			System.out.println("Could not load tutorial file");
		}

		infoPanel = new SpriteSheet();
		infoPanel.loadWithFlags("/tutorial", true, false);
		infoPanel.buildCacheImages(0, 0, -1, -1);

		int idx = 0;
		for (int p = 0; p < 8; p++) {
			columnSizes[p] = recordBytes[idx++];
			for (int i = 0; i < columnSizes[p]; i++) {
				cardDeck[p][i][VALUE] = recordBytes[idx++];
				cardDeck[p][i][CARD] = 1;

				// TriPeaks flags only the top card of each pile; other modes flag every card. CARD
				// ends as 3 for flagged cards and 1 for the rest.
				if (gameMode == GM_TRIPEAKS) {
					if (i == (columnSizes[p] - 1)) {
						cardDeck[p][i][CARD] |= HIDDEN;
					}
				} else {
					cardDeck[p][i][CARD] |= HIDDEN;
				}
			}
		}

		wasteCount = recordBytes[idx++];
		// The cursor starts past the last waste card, e.g. 5 waste cards put it at 5.
		cursorIndex = wasteCount;
		for (int c = 0; c < wasteCount; c++) {
			handCards[c][VALUE] = recordBytes[idx++];
			handCards[c][CARD] = 1;
		}

		activeColumn = recordBytes[idx++];
		// Each step row is 5 bytes wide: the type, then up to 4 arguments.
		itemInfo = new byte[activeColumn][5];

		activeRow = 0;
		for (int r = 0; r < activeColumn; r++) {
			itemInfo[r][0] = recordBytes[idx++];
			for (int i = 0, count = (itemInfo[r][0] == 0) ? 4 : 2; i < count; i++) {
				itemInfo[r][i + 1] = recordBytes[idx++];
			}
		}
		bonusAwarded = true;
		System.gc();
	}

	public static void advanceTutorial() {
		// Progress to next line
		bonusAwarded = true;
		activeRow++;

		// Running past the last step ends the tutorial with sound 14 and event 28.
		if (activeRow == activeColumn) {
			gameHost.playSound(14);
			handleEvent((byte) 28);
		} else {
			if (itemInfo[activeRow][0] == 0) {
				pendingMove = true;
				cardsVisible(itemInfo[activeRow][2], itemInfo[activeRow][3], itemInfo[activeRow][4]);
			} else
			if (itemInfo[activeRow][0] == 4) {
				// Type 4 turns the top card of pile t to 3, redraws, then goes straight on to the
				// next step. Consecutive type 4 steps recurse once each.
				byte t = itemInfo[activeRow][2];
				cardDeck[t][columnSizes[t] - 1][CARD] = 3;
				focusedIndex = (byte) t;
				renderFrame();
				advanceTutorial();
			} else {
				// Any other step type waits in state 2 for input.
				gameState = 2;
			}
		}
	}

	public static void drawProgressBar(Graphics g, int t, int b, int y) {
		g.setColor(0xffffff);

		int width = 88;
		// Bar length is (88 / b) * t pixels with integer division, e.g. b = 10, t = 5 gives 8 * 5
		// = 40 lines from x = 20. With b above 88 nothing is drawn.
		for (int i = 0; i < ((width / b) * t); i++) {
			// Green rises from 119 by one per pixel and stays within 255 for the full 88 pixels.
			g.setColor(0xff, 119 + i, 0x00);
			// Each line is 8 pixels tall, y to y + 7.
			g.drawLine(20 + i, y, 20 + i, y + 7);
		}
	}

	public static void openRecordStore() {
		settingsBytes = new byte[22];
		// 52 bytes hold 20 for the five scores and 32 for attemptCounts and playCounts together,
		// eight ints at 4 bytes each; longer arrays overrun it on save.
		statsBytes = new byte[52];
		gameBytesA = new byte[600];
		gameBytesB = new byte[600];
		try {
			recordStore = RecordStore.openRecordStore("PlatinumSolitaire" + saveSuffix + ".sav", true);

			if (recordStore.getNumRecords() == 0) {
				// Record ids are handed out in order from 1, so these adds must stay in this
				// order: 1 settings, 2 slot A, 3 slot B, 4 stats.
				recordStore.addRecord(settingsBytes, 0, settingsBytes.length);
				for (int i = 0; i < settingsBytes.length; i++) {
					settingsBytes[i] = 0;
				}
				// Byte 0 is optionFlags and bytes 1 to 4 are credits in little-endian order, so
				// 100 in byte 1 gives the same 100 credits as the field default. Byte 8 is the
				// first flagsA entry.
				settingsBytes[0] = 121;
				settingsBytes[1] = 100;
				settingsBytes[8] = 1;
				recordStore.setRecord(1, settingsBytes, 0, settingsBytes.length);
				recordStore.addRecord(gameBytesA, 0, gameBytesA.length);
				recordStore.setRecord(2, gameBytesA, 0, gameBytesA.length);
				recordStore.addRecord(gameBytesB, 0, gameBytesB.length);
				recordStore.setRecord(3, gameBytesB, 0, gameBytesB.length);

				// Write default scores
				recordStore.addRecord(statsBytes, 0, statsBytes.length);
				for (int i = 0; i < statsBytes.length; i++) {
					statsBytes[i] = 0;
				}

				recordStore.setRecord(4, statsBytes, 0, statsBytes.length);
				for (int i = 0; i < 4; i++) {
					helpShown[i] = true;
				}
			}
		} catch (Exception e) {
			System.out.println("mGameCanvas Init: " + e.getMessage());
		}
	}

	/**
	 * op is a bit set: 1 settings, 2 stats, 4 game slot A, 8 game slot B; several can be combined
	 * in one call.
	 */
	public static void saveGame(byte op) {
		// Write the options to the data store
		int index = 0;

		// In compact layout nothing is saved and the store is not reopened.
		if (compactLayout) {
			return;
		}

		if (0 != (op & 1)) {
			// The settings record layout is optionFlags, 4 credit bytes, music, autoMode,
			// hasDelta, 4 flagsA, chipIndex, 4 enabledFlags, 4 helpShown: 21 of the 22 bytes.
			long options = (long) (credits);
			// Credits below 10 are saved as 100 unless autoMode is set, so the next load starts
			// with a refilled balance; the live credits value is untouched.
			if ((credits < 10) && (autoMode == false)) {
				options = 100;
			}
			settingsBytes[index++] = optionFlags;

			// Credits
			for (int d = 0; d < 4; d++) {
				// Ints go out low byte first; 300 is written as 44, 1, 0, 0.
				settingsBytes[index++] =
					(byte) (options & 0x000000ff);
				options >>= 8;
			}

			settingsBytes[index++] = musicSetting;
			settingsBytes[index++] = (autoMode == true) ? (byte) 1 : (byte) 0;
			settingsBytes[index++] = (hasDelta == true) ? (byte) 1 : (byte) 0;
			for (int i = 0; i < 4; i++) {
				settingsBytes[index++] = (flagsA[i] == false) ? (byte) 0 : (byte) 1;
			}
			settingsBytes[index++] = chipIndex;

			for (int i = 0; i < 4; i++) {
				settingsBytes[index++] = (enabledFlags[i] == false) ? (byte) 0 : (byte) 1;
			}
			for (int i = 0; i < 4; i++) {
				// Stored inverted: 0 means shown, so an all-zero new record loads with every help
				// page marked shown.
				settingsBytes[index++] = (helpShown[i] == false) ? (byte) 1 : (byte) 0;
			}

			try {
				recordStore.setRecord(1, settingsBytes, 0, settingsBytes.length);
			} catch (Exception e) {
				System.out.println("e = " + e);
			}
		}

		if (0 != (op & 4)) {
			// index is not reset after the settings block, so when bit 1 is also set the slot data
			// starts at offset 21; loadGame must get the same op bits to find it.
			gameBytesA[index++] = saveMode;
			gameBytesA[index++] = gameMode;
			gameBytesA[index++] = colorIndex;

			gameBytesA[index++] = flipCount;

			for (int p = 0; p < columnCount; p++) {
				gameBytesA[index++] = columnSizes[p];
				for (int c = 0; c < columnSizes[p]; c++) {
					gameBytesA[index++] = cardDeck[p][c][VALUE];
					gameBytesA[index++] = cardDeck[p][c][CARD];
				}
			}

			for (int p = 0; p < 4; p++) {
				gameBytesA[index++] = columnCounts[p];
				for (int c = 0; c < columnCounts[p]; c++) {
					gameBytesA[index++] = foundationCards[p][c][VALUE];
					gameBytesA[index++] = foundationCards[p][c][CARD];
				}
			}
			gameBytesA[index++] = cursorIndex;
			gameBytesA[index++] = wasteCount;
			gameBytesA[index++] = cardLayout;

			for (int c = 0; c < wasteCount; c++) {
				gameBytesA[index++] = handCards[c][VALUE];
				gameBytesA[index++] = handCards[c][CARD];
			}
			for (int p = 0; p < 4; p++) {
				gameBytesA[index++] = reserveSlots[p][VALUE];
				gameBytesA[index++] = reserveSlots[p][CARD];
			}
			gameBytesA[index++] = stockSize;
			for (int i = 0; i < stockSize; i++) {
				gameBytesA[index++] = cardRanks[i];
			}
			for (int i = 0; i < 1; i++) {
				for (int y = 0; y < 3; y++) {
					gameBytesA[index++] = queuedEvents[i][y];
				}
			}
			gameBytesA[index++] = activePile;
			gameBytesA[index++] = reservePos;
			gameBytesA[index++] = levelIndex;
			long options = (long) (priceCache);
			for (int d = 0; d < 4; d++) {
				gameBytesA[index++] =
					(byte) (options & 0x000000ff);
				options >>= 8;
			}
			gameBytesA[index++] = (hintsEnabled == true) ? (byte) 1 : (byte) 0;

			int t = dragX;
			for (int i = 0; i < 4; i++) {
				gameBytesA[index++] = (byte) (t & 255);
				t >>= 8;
			}
			// Only one byte is kept, so boardY and lastMoveMode come back in the range -128 to
			// 127.
			gameBytesA[index++] = (byte) boardY;
			gameBytesA[index++] = (byte) lastMoveMode;
			gameBytesA[index++] = bonusCount;
			gameBytesA[index++] = cardBack;
			for (int i = 0; i < 2; i++) {
				gameBytesA[index++] = lastActionPair[i];
			}
			gameBytesA[index++] = emptySlot;
			gameBytesA[index++] = activeIndex;
			gameBytesA[index++] = lastCard;
			gameBytesA[index++] = dragState2;
			for (int i = 0; i < dragState2; i++) {
				gameBytesA[index++] = extraData[i];
			}
			try {
				recordStore.setRecord(2, gameBytesA, 0, gameBytesA.length);
			} catch (Exception e) {
				System.out.println("save e = " + e);
			}
		}

		if (0 != (op & 8)) {
			gameBytesB[index++] = saveMode;
			gameBytesB[index++] = gameMode;
			gameBytesB[index++] = colorIndex;

			gameBytesB[index++] = flipCount;

			for (int p = 0; p < columnCount; p++) {
				gameBytesB[index++] = columnSizes[p];
				for (int c = 0; c < columnSizes[p]; c++) {
					gameBytesB[index++] = cardDeck[p][c][VALUE];
					gameBytesB[index++] = cardDeck[p][c][CARD];
				}
			}

			for (int p = 0; p < 4; p++) {
				gameBytesB[index++] = columnCounts[p];
				for (int c = 0; c < columnCounts[p]; c++) {
					gameBytesB[index++] = foundationCards[p][c][VALUE];
					gameBytesB[index++] = foundationCards[p][c][CARD];
				}
			}
			gameBytesB[index++] = cursorIndex;
			gameBytesB[index++] = wasteCount;
			gameBytesB[index++] = cardLayout;

			for (int c = 0; c < wasteCount; c++) {
				gameBytesB[index++] = handCards[c][VALUE];
				gameBytesB[index++] = handCards[c][CARD];
			}
			for (int p = 0; p < 4; p++) {
				gameBytesB[index++] = reserveSlots[p][VALUE];
				gameBytesB[index++] = reserveSlots[p][CARD];
			}
			gameBytesB[index++] = stockSize;
			for (int i = 0; i < stockSize; i++) {
				gameBytesB[index++] = cardRanks[i];
			}
			for (int i = 0; i < 1; i++) {
				for (int y = 0; y < 3; y++) {
					gameBytesB[index++] = queuedEvents[i][y];
				}
			}
			gameBytesB[index++] = activePile;
			gameBytesB[index++] = reservePos;
			gameBytesB[index++] = levelIndex;
			long options = (long) (priceCache);
			for (int d = 0; d < 4; d++) {
				gameBytesB[index++] =
					(byte) (options & 0x000000ff);
				options >>= 8;
			}
			gameBytesB[index++] = (hintsEnabled == true) ? (byte) 1 : (byte) 0;

			int t = dragX;
			for (int i = 0; i < 4; i++) {
				gameBytesB[index++] = (byte) (t & 255);
				t >>= 8;
			}
			gameBytesB[index++] = (byte) boardY;
			gameBytesB[index++] = (byte) lastMoveMode;
			gameBytesB[index++] = bonusCount;
			gameBytesB[index++] = cardBack;
			for (int i = 0; i < 2; i++) {
				gameBytesB[index++] = lastActionPair[i];
			}
			gameBytesB[index++] = emptySlot;
			gameBytesB[index++] = activeIndex;
			gameBytesB[index++] = lastCard;
			gameBytesB[index++] = dragState2;
			for (int i = 0; i < dragState2; i++) {
				gameBytesB[index++] = extraData[i];
			}
			try {
				recordStore.setRecord(3, gameBytesB, 0, gameBytesB.length);
			} catch (Exception e) {
				System.out.println("e = " + e);
			}
		}

		if (0 != (op & 2)) {
			index = 0;
			for (int s = 0; s < scores.length; s++) {
				int n = scores[s];
				for (int d = 0; d < 4; d++) {
					statsBytes[index++] = (byte) (n & 255);
					n >>= 8;
				}
			}
			for (int s = 0; s < attemptCounts.length; s++) {
				int n = attemptCounts[s];
				for (int d = 0; d < 4; d++) {
					statsBytes[index++] = (byte) (n & 255);
					n >>= 8;
				}
			}
			for (int s = 0; s < playCounts.length; s++) {
				int n = playCounts[s];
				for (int d = 0; d < 4; d++) {
					statsBytes[index++] = (byte) (n & 255);
					n >>= 8;
				}
			}
			try {
				recordStore.setRecord(4, statsBytes, 0, statsBytes.length);
			} catch (Exception e) {
				System.out.println("setRecord(4)" + e);
			}
		}

		// The store is left open afterwards, so later loadGame calls can still read it.
		try {
			recordStore.closeRecordStore();
			recordStore = RecordStore.openRecordStore("PlatinumSolitaire" + saveSuffix + ".sav", true);
		} catch (Exception f) {
			System.out.println("cloase record store");
		}
	}

	public static void loadGame(byte op) {
		int index = 0;
		if (0 != (op & 1)) {
			try {
				settingsBytes = recordStore.getRecord(1);
			} catch (Exception e) {
				System.out.println("getRecord(1)" + e);
			}
			// Bit 0x10 of the option flags keeps its current value
			int prevOptions = 0;
			if (0 != (optionFlags & 0x10)) {
				prevOptions = 1;
			}
			optionFlags = settingsBytes[index++];
			if (0 != (optionFlags & 0x10) && prevOptions == 0) {
				optionFlags &= ~0x10;
			}
			if (0 == (optionFlags & 0x10) && prevOptions != 0) {
				optionFlags |= 0x10;
			}

			credits = 0;
			for (int d = 0; d < 4; d++) {
				// Masking with 255 keeps the sign of each stored byte from spreading into the
				// higher bits.
				credits |= ((settingsBytes[index++] & 255) << (8 * d));
			}
			musicSetting = settingsBytes[index++];
			autoMode = (settingsBytes[index++] == 1) ? true : false;
			hasDelta = (settingsBytes[index++] == 1) ? true : false;
			for (int i = 0; i < 4; i++) {
				flagsA[i] = (settingsBytes[index++] == 1) ? true : false;
			}
			chipIndex = settingsBytes[index++];

			for (int i = 0; i < 4; i++) {
				enabledFlags[i] = (settingsBytes[index++] == 1) ? true : false;
			}
			for (int i = 0; i < 4; i++) {
				helpShown[i] = (settingsBytes[index++] == 0) ? true : false;
			}
		}
		if (0 != (op & 4)) {
			try {
				gameBytesA = recordStore.getRecord(2);
			} catch (Exception e) {
				System.out.println("getRecord(2)" + e);
			}
			saveMode = gameBytesA[index++];
			gameMode = gameBytesA[index++];
			colorIndex = gameBytesA[index++];

			flipCount = gameBytesA[index++];

			// The pile count comes from the loaded mode rather than being stored: 8 for Agnes
			// Sorel, 7 otherwise. saveGame writes columnCount piles, so columnCount must match
			// gameMode when saving.
			columnCount = (byte) ((gameMode == GM_AGNES_SOREL) ? 8 : 7);
			for (int p = 0; p < columnCount; p++) {
				columnSizes[p] = gameBytesA[index++];
				int c = 0;
				for (c = 0; c < columnSizes[p]; c++) {
					cardDeck[p][c][VALUE] = gameBytesA[index++];
					cardDeck[p][c][CARD] = gameBytesA[index++];
				}
				// An empty pile clears the CARD byte of its first slot, so no stale card from an
				// earlier deal shows as present.
				if (columnSizes[p] == 0) {
					cardDeck[p][c][CARD] = 0;
				}
			}

			for (int p = 0; p < 4; p++) {
				columnCounts[p] = gameBytesA[index++];
				int c = 0;
				for (c = 0; c < columnCounts[p]; c++) {
					foundationCards[p][c][VALUE] = gameBytesA[index++];
					foundationCards[p][c][CARD] = gameBytesA[index++];
				}
				if (columnCounts[p] == 0) {
					foundationCards[p][c][CARD] = 0;
				}
			}
			cursorIndex = gameBytesA[index++];
			wasteCount = gameBytesA[index++];
			cardLayout = gameBytesA[index++];

			for (int c = 0; c < wasteCount; c++) {
				handCards[c][VALUE] = gameBytesA[index++];
				handCards[c][CARD] = gameBytesA[index++];
			}
			for (int p = 0; p < 4; p++) {
				reserveSlots[p][VALUE] = gameBytesA[index++];
				reserveSlots[p][CARD] = gameBytesA[index++];
			}

			stockSize = gameBytesA[index++];
			for (int i = 0; i < stockSize; i++) {
				cardRanks[i] = gameBytesA[index++];
			}
			for (int i = 0; i < 1; i++) {
				for (int y = 0; y < 3; y++) {
					queuedEvents[i][y] = gameBytesA[index++];
				}
			}
			activePile = gameBytesA[index++];
			reservePos = gameBytesA[index++];
			levelIndex = gameBytesA[index++];
			priceCache = 0;
			for (int d = 0; d < 4; d++) {
				priceCache |= ((gameBytesA[index++] & 255) << (8 * d));
			}
			hintsEnabled = (gameBytesA[index++] == 1) ? true : false;

			for (int i = 0; i < 1; i++) {
				for (int y = 0; y < 3; y++) {
					queuedEvents[i][y] = 0;
				}
			}
			activePile = 0;
			reservePos = 0;
			// Whatever was stored for the queued event, activePile, reservePos and hintsEnabled is
			// only read to move past it; a loaded game always restarts with these cleared and
			// hints on.
			hintsEnabled = true;
			dragX = 0;
			for (int d = 0; d < 4; d++) {
				dragX |= ((gameBytesA[index++] & 255) << (8 * d));
			}
			boardY = gameBytesA[index++];
			lastMoveMode = gameBytesA[index++];

			bonusCount = gameBytesA[index++];
			cardBack = gameBytesA[index++];
			for (int i = 0; i < 2; i++) {
				lastActionPair[i] = gameBytesA[index++];
			}
			emptySlot = gameBytesA[index++];
			activeIndex = gameBytesA[index++];
			lastCard = gameBytesA[index++];
			dragState2 = gameBytesA[index++];
			for (int i = 0; i < dragState2; i++) {
				extraData[i] = gameBytesA[index++];
			}
		}
		if (0 != (op & 8)) {
			try {
				gameBytesB = recordStore.getRecord(3);
			} catch (Exception e) {
				System.out.println("getRecord(3)" + e);
			}
			saveMode = gameBytesB[index++];
			gameMode = gameBytesB[index++];
			colorIndex = gameBytesB[index++];

			flipCount = gameBytesB[index++];

			columnCount = (byte) ((gameMode == GM_AGNES_SOREL) ? 8 : 7);
			for (int p = 0; p < columnCount; p++) {
				columnSizes[p] = gameBytesB[index++];
				int c = 0;
				for (c = 0; c < columnSizes[p]; c++) {
					cardDeck[p][c][VALUE] = gameBytesB[index++];
					cardDeck[p][c][CARD] = gameBytesB[index++];
				}
				if (columnSizes[p] == 0) {
					cardDeck[p][c][CARD] = 0;
				}
			}

			for (int p = 0; p < 4; p++) {
				columnCounts[p] = gameBytesB[index++];
				int c = 0;
				for (c = 0; c < columnCounts[p]; c++) {
					foundationCards[p][c][VALUE] = gameBytesB[index++];
					foundationCards[p][c][CARD] = gameBytesB[index++];
				}
				if (columnCounts[p] == 0) {
					foundationCards[p][c][CARD] = 0;
				}
			}
			cursorIndex = gameBytesB[index++];
			wasteCount = gameBytesB[index++];
			cardLayout = gameBytesB[index++];

			for (int c = 0; c < wasteCount; c++) {
				handCards[c][VALUE] = gameBytesB[index++];
				handCards[c][CARD] = gameBytesB[index++];
			}
			for (int p = 0; p < 4; p++) {
				reserveSlots[p][VALUE] = gameBytesB[index++];
				reserveSlots[p][CARD] = gameBytesB[index++];
			}

			stockSize = gameBytesB[index++];
			for (int i = 0; i < stockSize; i++) {
				cardRanks[i] = gameBytesB[index++];
			}
			for (int i = 0; i < 1; i++) {
				for (int y = 0; y < 3; y++) {
					queuedEvents[i][y] = gameBytesB[index++];
				}
			}
			activePile = gameBytesB[index++];
			reservePos = gameBytesB[index++];
			levelIndex = gameBytesB[index++];
			priceCache = 0;
			for (int d = 0; d < 4; d++) {
				priceCache |= ((gameBytesB[index++] & 255) << (8 * d));
			}
			hintsEnabled = (gameBytesB[index++] == 1) ? true : false;

			for (int i = 0; i < 1; i++) {
				for (int y = 0; y < 3; y++) {
					queuedEvents[i][y] = 0;
				}
			}
			activePile = 0;
			reservePos = 0;
			hintsEnabled = true;
			dragX = 0;
			for (int d = 0; d < 4; d++) {
				dragX |= ((gameBytesB[index++] & 255) << (8 * d));
			}
			boardY = gameBytesB[index++];
			lastMoveMode = gameBytesB[index++];

			bonusCount = gameBytesB[index++];
			cardBack = gameBytesB[index++];
			for (int i = 0; i < 2; i++) {
				lastActionPair[i] = gameBytesB[index++];
			}
			emptySlot = gameBytesB[index++];
			activeIndex = gameBytesB[index++];
			lastCard = gameBytesB[index++];
			dragState2 = gameBytesB[index++];
			for (int i = 0; i < dragState2; i++) {
				extraData[i] = gameBytesB[index++];
			}
		}
		if (0 != (op & 2)) {
			index = 0;
			try {
				statsBytes = recordStore.getRecord(4);
			} catch (Exception e) {
				System.out.println("getRecord(4)" + e);
			}
			for (int s = 0; s < scores.length; s++) {
				for (int d = 0; d < 4; d++) {
					// Values are ORed in without clearing, so scores, attemptCounts and playCounts
					// must hold zeros before this runs or loaded and current counts mix.
					scores[s] |= ((statsBytes[index++] & 255) << (8 * d));
				}
			}
			for (int s = 0; s < attemptCounts.length; s++) {
				for (int d = 0; d < 4; d++) {
					attemptCounts[s] |= ((statsBytes[index++] & 255) << (8 * d));
				}
			}
			for (int s = 0; s < playCounts.length; s++) {
				for (int d = 0; d < 4; d++) {
					playCounts[s] |= ((statsBytes[index++] & 255) << (8 * d));
				}
			}
		}
	}

	/**
	 * balance counts seconds and wraps from 999 to 0; a negative balance stops the clock.
	 */
	public static void tickClock() {
		if (balance >= 0) {
			frameStart = System.currentTimeMillis();
			if (frameStart > elapsedTime + 1000) {
				balance++;
				if (balance > 999) {
					balance = 0;
				}
				// Set on every tick for readers of the clock; nothing here clears it.
				tickFlag = 1;
				// The next tick needs more than 1000 ms from this one, so late frames push later
				// ticks back.
				elapsedTime = frameStart;
			}
		}
	}

}
