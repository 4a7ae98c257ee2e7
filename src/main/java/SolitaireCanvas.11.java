/*
 * Keeps the whole game's state in static fields and moves it between memory, a tutorial resource
 * and a four-record RMS store. loadTutorial fills the columns, stock and a script of steps from a
 * resource, and showCurrentTip then steps through that script one entry at a time.
 * SolitaireCanvas_openRecordStore opens the store and seeds records 1 to 4 on first run. saveState
 * and loadState then write and read the records as fixed byte layouts, in the same field order and
 * with the same mask bits. drawProgress draws a bar and updateTimer advances a seconds counter.
 * The card arrays used here are allocated outside these methods.
 */
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public class SolitaireCanvas extends GameCanvas implements Runnable {

	public static boolean m_hasPausedByCall = false;
	public static boolean m_isInterrupted = false;
	public static boolean m_needsRepaint = true;
	public static String message;
	/**
	 * One entry per mode; the settings record stores each entry inverted, with 1 meaning unlocked.
	 */
	public static boolean[] m_modeLocked = new boolean[4];
	public static byte m_gameVariant;
	public static byte level;
	public static byte m_cardBack;
	public static byte m_readyCells = 0;
	public static BitmapFont m_font;
	public static boolean m_isDemoMove;
	public static boolean m_PausedByTimerEvent;
	public static boolean m_isRunning;
	public static int m_frameCount;
	public static boolean m_isGameOver;
	public static BitmapFont m_imgFont;
	public static String[] labels;
	public static byte m_gameMode;
	public static Image m_shadow;
	public static Graphics m_graphics;
	public static boolean[] m_achievements;
	public static boolean[] m_cellOpen;
	/**
	 * Five entries of four bytes each, so 20 bytes at the start of the 52-byte statistics record.
	 */
	public static int[] m_highscoreCoins = { 0, 0, 0, 0, 0 };
	public static int[] m_gameScore;
	public static int[] m_bestMatchCount;
	public static byte m_selection;
	public static byte m_gameState;
	public static byte m_currentHeldIndex;
	public static byte m_curTableIndex;
	public static byte[][] m_cardGrid;
	public static byte[][] m_tableCell;
	public static byte m_cursorRow;
	public static byte m_cursorColumn;
	public static byte[] m_foundationSize;
	public static byte[] m_columnNum;
	public static byte[][] m_freeCell;
	public static byte[][] m_cellNumState;
	/**
	 * Indexed by column, then card; index 0 holds the card's flag bits and index 1 its card byte.
	 */
	public static byte[][][] m_tableau;
	public static byte m_columnCount;
	public static byte[][][] m_foundation;
	public static byte[] m_history;
	public static byte[] m_moveList;
	public static byte m_selectedColumn;
	public static byte m_selectedCard;
	public static byte[] m_dragOffset;
	public static byte m_stockTotal;
	public static byte m_stockSize;
	public static byte m_historySize;
	public static byte m_revealColumn;
	public static byte rotation;
	public static boolean m_tutorialActive;
	public static byte m_moveListSize;
	public static byte m_sourcePile;
	public static byte m_targetPile;
	public static int m_moveCount;
	public static int m_undoCount;
	public static byte m_movedCards;
	public static byte m_stockPosition;
	/**
	 * Starts at 100; saveState writes 100 instead whenever the count is below 10 and
	 * m_noCoinRefill is false.
	 */
	public static int coinNum = 100;
	public static int m_score;
	public static int animTarget;
	public static byte m_dealNumber;
	/**
	 * Written as byte 0 of the settings record; loadState keeps bit 0x10 of the current value over
	 * the stored one.
	 */
	public static byte m_settingsFlags = 65;
	public static boolean m_noCoinRefill;
	public static boolean m_hintsEnabled;
	public static int m_hintCount;
	public static long currentTime;
	public static long lastTime;
	public static RecordStore recordStore = null;
	public static byte[] m_settingsData;
	public static byte[] m_statsData;
	public static byte[] m_gameData;
	public static byte[] m_backupData;

	public static void loadTutorial(String a_s) {

		byte[] t_data = null;
		try {
			int t_num = 10000;
			// Reads at most 10000 bytes of the ".tut" resource in one call; any exception is
			// swallowed and leaves t_data as it was.
			InputStream t_s = a_s.getClass().getResourceAsStream(a_s + ".tut");
			t_data = new byte[t_num];
			t_s.read(t_data, 0, t_num);
			t_s.close();
		} catch (Exception _ex) {
		}

		// Loads a font from the "/tutorial" resource for tip text; setArea gets -1 for width and
		// height.
		m_imgFont = new BitmapFont();
		m_imgFont.load("/tutorial", true, false);
		m_imgFont.setArea(0, 0, -1, -1);

		int t_pos = 0;
		byte i;

		// Resource layout: for each of 8 columns, a count byte followed by that many card bytes.
		// For example, 3 followed by three card bytes uses 4 bytes and fills slots 0 to 2.
		for (i = 0; i < 8; i++) {
			m_columnNum[i] = t_data[t_pos++];

			for (int j = 0; j < m_columnNum[i]; j++) {
				m_tableau[i][j][1] = t_data[t_pos++];
				// Each tutorial card gets flag 0x1. Bit 0x2 is added to every card, except in mode
				// 9, where only the last card of a column gets it.
				m_tableau[i][j][0] = 1;

				if (m_gameMode == 9) {
					if (j == m_columnNum[i] - 1) {
						m_tableau[i][j][0] = (byte) (m_tableau[i][j][0] | 0x2);
					}
				} else {
					m_tableau[i][j][0] = (byte) (m_tableau[i][j][0] | 0x2);
				}
			}
		}

		// Next comes the stock count and that many card bytes, each with flag 1; the total and the
		// current size both start at this count.
		m_stockSize = t_data[t_pos++];
		m_stockTotal = m_stockSize;
		for (i = 0; i < m_stockSize; i++) {
			m_cellNumState[i][1] = t_data[t_pos++];
			m_cellNumState[i][0] = 1;
		}

		// Then comes the step count; each step row holds a type byte plus up to four argument
		// bytes, so rows are 5 bytes wide.
		m_curTableIndex = t_data[t_pos++];
		m_cardGrid = new byte[m_curTableIndex][5];
		// The step index starts at 0; showCurrentTip increments it before it reads a step.
		m_currentHeldIndex = 0;

		for (i = 0; i < m_curTableIndex; i++) {
			m_cardGrid[i][0] = t_data[t_pos++];

			// step type 0 carries four arguments, all others two
			byte arglen = 2;
			if (m_cardGrid[i][0] == 0) {
				arglen = 4;
			}

			for (int j = 0; j < arglen; j++) {
				m_cardGrid[i][j + 1] = t_data[t_pos++];
			}
		}

		m_tutorialActive = true;
	}

	/**
	 * Advances to the next tutorial step and acts on its type. When the index reaches the step
	 * count, it waits on track 14 and switches to screen 28. Type 0 starts a demonstration drag
	 * from arguments 2 to 4, type 4 reveals a card, and any other type sets game state 2.
	 */
	public static void showCurrentTip() {

		m_tutorialActive = true;
		m_currentHeldIndex++;

		if (m_currentHeldIndex == m_curTableIndex) {
			waitForTrack(14);
			changeScreen((byte) 28);
		} else if (m_cardGrid[m_currentHeldIndex][0] == 0) {
			m_isDemoMove = true;
			startDrag(m_cardGrid[m_currentHeldIndex][2], m_cardGrid[m_currentHeldIndex][3],
					m_cardGrid[m_currentHeldIndex][4]);
		} else if (m_cardGrid[m_currentHeldIndex][0] == 4) {
			byte t_st = m_cardGrid[m_currentHeldIndex][2];
			// Type 4 sets the flags of the last card in the column given by argument 2 to 3 (bits
			// 0x1 and 0x2) and records that column in m_revealColumn.
			m_tableau[t_st][m_columnNum[t_st] - 1][0] = 3;
			m_revealColumn = (byte) t_st;

			renderFrame();
			// Recurses at once, so a run of consecutive type-4 steps is handled in one call, with
			// a frame rendered after each reveal.
			showCurrentTip();
		} else {
			m_gameState = 2;
		}
	}

	/**
	 * Draws a bar of up to 92 one-pixel columns from x = 20, each 8 pixels tall. The width per
	 * step is 92 / a_max, rounded down. For example, a_max 10 gives 9 pixels per step, so a_cur 10
	 * draws 90 columns. A_max of zero throws ArithmeticException.
	 */
	public static void drawProgress(Graphics a_g, int a_cur, int a_max, int a_y) {

		a_g.setColor(16777215);
		int t_size = 92;
		int i = t_size / a_max;

		for (int j = 0; j < i * a_cur; j++) {
			// The green channel rises by one per column, from 119 up to at most 210 at column 91,
			// so it stays within 0 to 255.
			a_g.setColor(255, 119 + j, 0);
			a_g.drawLine(20 + j, a_y, 20 + j, a_y + 7);
		}
	}

	public static void SolitaireCanvas_openRecordStore() {

		// Buffer sizes fix each record's length: settings 22, statistics 52, and 600 for each game
		// slot.
		m_settingsData = new byte[22];
		m_statsData = new byte[52];
		m_gameData = new byte[600];
		m_backupData = new byte[600];

		try {
			recordStore = RecordStore.openRecordStore("PlatinumSolitaire.sav", true);

			// A store with no records gets four records added in order, so they take IDs 1 to 4:
			// settings, game, second game slot, statistics.
			if (recordStore.getNumRecords() == 0) {
				recordStore.addRecord(m_settingsData, 0, m_settingsData.length);

				for (int i = 0; i < m_settingsData.length; i++) {
					m_settingsData[i] = 0;
				}

				// Settings layout: flags at byte 0 and coins in bytes 1 to 4, so 100 here loads as
				// 100 coins. Byte 8 is cellOpen[0], set to 1. Bytes 18 to 21 stay 0, which
				// loadState reads as locked modes.
				m_settingsData[0] = 121;
				m_settingsData[1] = 100;
				m_settingsData[8] = 1;
				recordStore.setRecord(1, m_settingsData, 0, m_settingsData.length);

				recordStore.addRecord(m_gameData, 0, m_gameData.length);
				recordStore.setRecord(2, m_gameData, 0, m_gameData.length);
				recordStore.addRecord(m_backupData, 0, m_backupData.length);
				recordStore.setRecord(3, m_backupData, 0, m_backupData.length);
				recordStore.addRecord(m_statsData, 0, m_statsData.length);

				for (int i = 0; i < m_statsData.length; i++) {
					m_statsData[i] = 0;
				}

				recordStore.setRecord(4, m_statsData, 0, m_statsData.length);
				// Matches the zero lock bytes just written, so memory agrees with a freshly seeded
				// store.
				for (int i = 0; i < 4; i++) {
					m_modeLocked[i] = true;
				}
			}
		} catch (Exception _ex) {
		}
	}

	// bit 0x1: settings (record 1), 0x4: game (record 2), 0x8: second game slot (record 3), 0x2: statistics (record 4)
	public static void saveState(byte a_state) {

		int t_pos = 0;
		// While m_PausedByTimerEvent is set, nothing is written and the store is not reopened.
		if (m_PausedByTimerEvent) {
			return;
		}

		// t_pos is not reset between the settings and game blocks. With mask 0x5, game data starts
		// at offset 21 of m_gameData, so loadState must get the same mask to read it back.
		if ((a_state & 0x1) != 0) {
			// Coins are stored little-endian in four bytes; for example, 1234 (0x4D2) becomes D2
			// 04 00 00.
			long t_coin = coinNum;
			if ((t_coin < 10L) && (!m_noCoinRefill)) {
				t_coin = 100L;
			}
			m_settingsData[t_pos++] = m_settingsFlags;
			for (int i = 0; i < 4; i++) {
				m_settingsData[t_pos++] = (byte) (t_coin & 0xFF);
				t_coin >>= 8;
			}
			// After the coins come card back, the no-refill and hints bytes, four cellOpen bytes,
			// m_readyCells, four achievement bytes and four lock bytes: 21 of the 22 bytes.
			m_settingsData[t_pos++] = m_cardBack;
			m_settingsData[t_pos++] = m_noCoinRefill ? (byte) 1 : (byte) 0;
			m_settingsData[t_pos++] = m_hintsEnabled ? (byte) 1 : (byte) 0;
			for (int i = 0; i < 4; i++) {
				m_settingsData[t_pos++] = (m_cellOpen[i]) ? (byte) 1 : (byte) 0;
			}
			m_settingsData[t_pos++] = m_readyCells;
			for (int i = 0; i < 4; i++) {
				m_settingsData[t_pos++] = m_achievements[i] ? (byte) 1 : (byte) 0;
			}
			for (int i = 0; i < 4; i++) {
				m_settingsData[t_pos++] = !m_modeLocked[i] ? (byte) 1 : (byte) 0;
			}
			try {
				recordStore.setRecord(1, m_settingsData, 0, m_settingsData.length);
			} catch (Exception _ex) {
			}
		}

		// Game layout: a 4-byte header, then each column's count and its (card, flags) pairs.
		// Foundations, stock, free cells, history and the three table-cell bytes follow in that
		// order.
		if ((a_state & 0x4) != 0) {
			m_gameData[t_pos++] = m_gameVariant;
			m_gameData[t_pos++] = m_gameMode;
			m_gameData[t_pos++] = level;
			m_gameData[t_pos++] = m_dealNumber;
			for (int i = 0; i < m_columnCount; i++) {
				m_gameData[t_pos++] = m_columnNum[i];
				for (int j = 0; j < m_columnNum[i]; j++) {
					m_gameData[t_pos++] = m_tableau[i][j][1];
					m_gameData[t_pos++] = m_tableau[i][j][0];
				}
			}
			for (int i = 0; i < 4; i++) {
				m_gameData[t_pos++] = m_foundationSize[i];
				for (int j = 0; j < m_foundationSize[i]; j++) {
					m_gameData[t_pos++] = m_foundation[i][j][1];
					m_gameData[t_pos++] = m_foundation[i][j][0];
				}
			}
			m_gameData[t_pos++] = m_stockTotal;
			m_gameData[t_pos++] = m_stockSize;
			m_gameData[t_pos++] = m_stockPosition;
			for (int i = 0; i < m_stockSize; i++) {
				m_gameData[t_pos++] = m_cellNumState[i][1];
				m_gameData[t_pos++] = m_cellNumState[i][0];
			}
			for (int i = 0; i < 4; i++) {
				m_gameData[t_pos++] = m_freeCell[i][1];
				m_gameData[t_pos++] = m_freeCell[i][0];
			}
			m_gameData[t_pos++] = m_historySize;
			for (int i = 0; i < m_historySize; i++) {
				m_gameData[t_pos++] = m_history[i];
			}
			for (int i = 0; i < 1; i++) {
				for (int j = 0; j < 3; j++) {
					m_gameData[t_pos++] = m_tableCell[i][j];
				}
			}
			// Cursor and selection come next, then a 4-byte little-endian score, the game-over
			// byte and a 4-byte move count.
			m_gameData[t_pos++] = m_cursorColumn;
			m_gameData[t_pos++] = m_cursorRow;
			m_gameData[t_pos++] = m_selection;
			long t_sc = m_score;
			for (int i = 0; i < 4; i++) {
				m_gameData[t_pos++] = (byte) (t_sc & 0xFF);
				t_sc >>= 8;
			}
			m_gameData[t_pos++] = m_isGameOver ? (byte) 1 : (byte) 0;
			int t_val = m_moveCount;
			for (int i = 0; i < 4; i++) {
				m_gameData[t_pos++] = (byte) (t_val & 0xFF);
				t_val >>= 8;
			}
			// The undo and hint counts are cast to one byte each. loadState reads them back
			// signed, so only values from -128 to 127 come back unchanged.
			m_gameData[t_pos++] = (byte) m_undoCount;
			m_gameData[t_pos++] = (byte) m_hintCount;
			m_gameData[t_pos++] = m_selectedColumn;
			m_gameData[t_pos++] = m_selectedCard;
			for (int i = 0; i < 2; i++) {
				m_gameData[t_pos++] = m_dragOffset[i];
			}
			m_gameData[t_pos++] = m_sourcePile;
			m_gameData[t_pos++] = m_targetPile;
			m_gameData[t_pos++] = m_movedCards;
			m_gameData[t_pos++] = m_moveListSize;
			for (int i = 0; i < m_moveListSize; i++) {
				m_gameData[t_pos++] = m_moveList[i];
			}
			try {
				recordStore.setRecord(2, m_gameData, 0, m_gameData.length);
			} catch (Exception _ex) {
			}
		}

		// Writes the same layout as the game block into record 3.
		if ((a_state & 0x8) != 0) {
			m_backupData[t_pos++] = m_gameVariant;
			m_backupData[t_pos++] = m_gameMode;
			m_backupData[t_pos++] = level;
			m_backupData[t_pos++] = m_dealNumber;
			for (int i = 0; i < m_columnCount; i++) {
				m_backupData[t_pos++] = m_columnNum[i];
				for (int j = 0; j < m_columnNum[i]; j++) {
					m_backupData[t_pos++] = m_tableau[i][j][1];
					m_backupData[t_pos++] = m_tableau[i][j][0];
				}
			}
			for (int i = 0; i < 4; i++) {
				m_backupData[t_pos++] = m_foundationSize[i];
				for (int j = 0; j < m_foundationSize[i]; j++) {
					m_backupData[t_pos++] = m_foundation[i][j][1];
					m_backupData[t_pos++] = m_foundation[i][j][0];
				}
			}
			m_backupData[t_pos++] = m_stockTotal;
			m_backupData[t_pos++] = m_stockSize;
			m_backupData[t_pos++] = m_stockPosition;
			for (int i = 0; i < m_stockSize; i++) {
				m_backupData[t_pos++] = m_cellNumState[i][1];
				m_backupData[t_pos++] = m_cellNumState[i][0];
			}
			for (int i = 0; i < 4; i++) {
				m_backupData[t_pos++] = m_freeCell[i][1];
				m_backupData[t_pos++] = m_freeCell[i][0];
			}
			m_backupData[t_pos++] = m_historySize;
			for (int i = 0; i < m_historySize; i++) {
				m_backupData[t_pos++] = m_history[i];
			}
			for (int i = 0; i < 1; i++) {
				for (int j = 0; j < 3; j++) {
					m_backupData[t_pos++] = m_tableCell[i][j];
				}
			}
			m_backupData[t_pos++] = m_cursorColumn;
			m_backupData[t_pos++] = m_cursorRow;
			m_backupData[t_pos++] = m_selection;
			long t_sc = m_score;
			for (int i = 0; i < 4; i++) {
				m_backupData[t_pos++] = (byte) (t_sc & 0xFF);
				t_sc >>= 8;
			}
			m_backupData[t_pos++] = m_isGameOver ? (byte) 1 : (byte) 0;
			int t_val = m_moveCount;
			for (int i = 0; i < 4; i++) {
				m_backupData[t_pos++] = (byte) (t_val & 0xFF);
				t_val >>= 8;
			}
			m_backupData[t_pos++] = (byte) m_undoCount;
			m_backupData[t_pos++] = (byte) m_hintCount;
			m_backupData[t_pos++] = m_selectedColumn;
			m_backupData[t_pos++] = m_selectedCard;
			for (int i = 0; i < 2; i++) {
				m_backupData[t_pos++] = m_dragOffset[i];
			}
			m_backupData[t_pos++] = m_sourcePile;
			m_backupData[t_pos++] = m_targetPile;
			m_backupData[t_pos++] = m_movedCards;
			m_backupData[t_pos++] = m_moveListSize;
			for (int i = 0; i < m_moveListSize; i++) {
				m_backupData[t_pos++] = m_moveList[i];
			}
			try {
				recordStore.setRecord(3, m_backupData, 0, m_backupData.length);
			} catch (Exception _ex) {
			}
		}

		if ((a_state & 0x2) != 0) {
			// Statistics always start at offset 0 and hold three arrays of 4-byte little-endian
			// ints, in a fixed order.
			t_pos = 0;
			byte[] t_data = m_statsData;
			for (int i = 0; i < m_highscoreCoins.length; i++) {
				int t_val = m_highscoreCoins[i];
				for (int j = 0; j < 4; j++) {
					t_data[t_pos++] = (byte) (t_val & 0xFF);
					t_val >>= 8;
				}
			}
			for (int i = 0; i < m_bestMatchCount.length; i++) {
				int t_val = m_bestMatchCount[i];
				for (int j = 0; j < 4; j++) {
					t_data[t_pos++] = (byte) (t_val & 0xFF);
					t_val >>= 8;
				}
			}
			for (int i = 0; i < m_gameScore.length; i++) {
				int t_val = m_gameScore[i];
				for (int j = 0; j < 4; j++) {
					t_data[t_pos++] = (byte) (t_val & 0xFF);
					t_val >>= 8;
				}
			}
			try {
				recordStore.setRecord(4, t_data, 0, t_data.length);
			} catch (Exception _ex) {
			}
		}
		// Closes the store and opens it again, so recordStore stays open for later loads and
		// saves; any failure is swallowed.
		try {
			recordStore.closeRecordStore();
			recordStore = RecordStore.openRecordStore("PlatinumSolitaire.sav", true);
		} catch (Exception _ex) {
		}
	}

	/**
	 * Reverses saveState field by field with the same t_pos carry-over between blocks, so it must
	 * get the mask that wrote the records. A failed getRecord leaves the previous buffer in place
	 * and decodes that buffer instead.
	 */
	public static void loadState(byte a_state) {

		int t_pos = 0;
		if ((a_state & 0x1) != 0) {
			try {
				m_settingsData = recordStore.getRecord(1);
			} catch (Exception _ex) {
			}
			// bit 0x10 of the flags keeps its current value, whatever was stored
			int t_och = 0;
			if ((m_settingsFlags & 0x10) != 0) {
				t_och = 1;
			}
			m_settingsFlags = m_settingsData[t_pos++];
			if ((m_settingsFlags & 0x10) != 0) {
				if (t_och == 0) {
					m_settingsFlags = (byte) (m_settingsFlags & 0xef);
				}
			}
			if ((m_settingsFlags & 0x10) == 0) {
				if (t_och != 0) {
					m_settingsFlags = (byte) (m_settingsFlags | 0x10);
				}
			}
			coinNum = 0;
			for (int i = 0; i < 4; i++) {
				// Rebuilds the little-endian coin count; for example, D2 04 00 00 gives 0xD2 |
				// (0x04 << 8) = 1234.
				coinNum = (coinNum | ((m_settingsData[t_pos++] & 0xFF) << 8 * i));
			}
			m_cardBack = m_settingsData[t_pos++];
			m_noCoinRefill = m_settingsData[t_pos++] == 1;
			m_hintsEnabled = m_settingsData[t_pos++] == 1;
			for (int i = 0; i < 4; i++) {
				m_cellOpen[i] = m_settingsData[t_pos++] == 1;
			}
			m_readyCells = m_settingsData[t_pos++];
			for (int i = 0; i < 4; i++) {
				m_achievements[i] = m_settingsData[t_pos++] == 1;
			}
			for (int i = 0; i < 4; i++) {
				// A stored 0 means locked, matching the inverted byte written by saveState.
				m_modeLocked[i] = m_settingsData[t_pos++] == 0;
			}
		}

		if ((a_state & 0x4) != 0) {
			try {
				m_gameData = recordStore.getRecord(2);
			} catch (Exception _ex) {
			}
			m_gameVariant = m_gameData[t_pos++];
			m_gameMode = m_gameData[t_pos++];
			level = m_gameData[t_pos++];
			m_dealNumber = m_gameData[t_pos++];

			// The column count comes from the mode read just above, 8 for mode 11 and 7 otherwise;
			// it must match the count in use when the record was saved.
			m_columnCount = (byte) (m_gameMode == 11 ? 8 : 7);
			for (int i = 0; i < m_columnCount; i++) {
				m_columnNum[i] = m_gameData[t_pos++];
				int j;
				for (j = 0; j < m_columnNum[i]; j++) {
					m_tableau[i][j][1] = m_gameData[t_pos++];
					m_tableau[i][j][0] = m_gameData[t_pos++];
				}

				// For an empty column, j is 0, so this clears the flags of slot 0 and leaves no
				// flag bits from an earlier game there.
				if (m_columnNum[i] == 0) {
					m_tableau[i][j][0] = 0;
				}
			}

			for (int i = 0; i < 4; i++) {
				m_foundationSize[i] = m_gameData[t_pos++];
				int j;
				for (j = 0; j < m_foundationSize[i]; j++) {
					m_foundation[i][j][1] = m_gameData[t_pos++];
					m_foundation[i][j][0] = m_gameData[t_pos++];
				}

				// An empty foundation gets the same slot-0 clear.
				if (m_foundationSize[i] == 0) {
					m_foundation[i][j][0] = 0;
				}
			}

			m_stockTotal = m_gameData[t_pos++];
			m_stockSize = m_gameData[t_pos++];
			m_stockPosition = m_gameData[t_pos++];
			for (int i = 0; i < m_stockSize; i++) {
				m_cellNumState[i][1] = m_gameData[t_pos++];
				m_cellNumState[i][0] = m_gameData[t_pos++];
			}
			for (int i = 0; i < 4; i++) {
				m_freeCell[i][1] = m_gameData[t_pos++];
				m_freeCell[i][0] = m_gameData[t_pos++];
			}
			m_historySize = m_gameData[t_pos++];
			for (int i = 0; i < m_historySize; i++) {
				m_history[i] = m_gameData[t_pos++];
			}
			for (int i = 0; i < 1; i++) {
				for (int j = 0; j < 3; j++) {
					m_tableCell[i][j] = m_gameData[t_pos++];
				}
			}

			m_cursorColumn = m_gameData[t_pos++];
			m_cursorRow = m_gameData[t_pos++];
			m_selection = m_gameData[t_pos++];
			m_score = 0;
			for (int i = 0; i < 4; i++) {
				m_score = (m_score | ((m_gameData[t_pos++] & 0xFF) << 8 * i));
			}

			m_isGameOver = m_gameData[t_pos++] == 1;
			m_moveCount = 0;
			for (int i = 0; i < 4; i++) {
				m_moveCount = (m_moveCount | ((m_gameData[t_pos++] & 0xFF) << 8 * i));
			}

			// These bytes are read signed, so a stored 0xC8 comes back as -56.
			m_undoCount = m_gameData[t_pos++];
			m_hintCount = m_gameData[t_pos++];
			m_selectedColumn = m_gameData[t_pos++];
			m_selectedCard = m_gameData[t_pos++];
			for (int i = 0; i < 2; i++) {
				m_dragOffset[i] = m_gameData[t_pos++];
			}

			m_sourcePile = m_gameData[t_pos++];
			m_targetPile = m_gameData[t_pos++];
			m_movedCards = m_gameData[t_pos++];
			m_moveListSize = m_gameData[t_pos++];
			for (int i = 0; i < m_moveListSize; i++) {
				m_moveList[i] = m_gameData[t_pos++];
			}
		}

		// Reads record 3 into the same fields as the game block.
		if ((a_state & 0x8) != 0) {
			try {
				m_backupData = recordStore.getRecord(3);
			} catch (Exception _ex) {
			}
			m_gameVariant = m_backupData[t_pos++];
			m_gameMode = m_backupData[t_pos++];
			level = m_backupData[t_pos++];
			m_dealNumber = m_backupData[t_pos++];

			m_columnCount = (byte) (m_gameMode == 11 ? 8 : 7);
			for (int i = 0; i < m_columnCount; i++) {
				m_columnNum[i] = m_backupData[t_pos++];
				int j;
				for (j = 0; j < m_columnNum[i]; j++) {
					m_tableau[i][j][1] = m_backupData[t_pos++];
					m_tableau[i][j][0] = m_backupData[t_pos++];
				}
				if (m_columnNum[i] == 0) {
					m_tableau[i][j][0] = 0;
				}
			}

			for (int i = 0; i < 4; i++) {
				m_foundationSize[i] = m_backupData[t_pos++];
				int j;
				for (j = 0; j < m_foundationSize[i]; j++) {
					m_foundation[i][j][1] = m_backupData[t_pos++];
					m_foundation[i][j][0] = m_backupData[t_pos++];
				}
				if (m_foundationSize[i] == 0) {
					m_foundation[i][j][0] = 0;
				}
			}

			m_stockTotal = m_backupData[t_pos++];
			m_stockSize = m_backupData[t_pos++];
			m_stockPosition = m_backupData[t_pos++];
			for (int i = 0; i < m_stockSize; i++) {
				m_cellNumState[i][1] = m_backupData[t_pos++];
				m_cellNumState[i][0] = m_backupData[t_pos++];
			}
			for (int i = 0; i < 4; i++) {
				m_freeCell[i][1] = m_backupData[t_pos++];
				m_freeCell[i][0] = m_backupData[t_pos++];
			}
			m_historySize = m_backupData[t_pos++];
			for (int i = 0; i < m_historySize; i++) {
				m_history[i] = m_backupData[t_pos++];
			}
			for (int i = 0; i < 1; i++) {
				for (int j = 0; j < 3; j++) {
					m_tableCell[i][j] = m_backupData[t_pos++];
				}
			}

			m_cursorColumn = m_backupData[t_pos++];
			m_cursorRow = m_backupData[t_pos++];
			m_selection = m_backupData[t_pos++];
			m_score = 0;
			for (int i = 0; i < 4; i++) {
				m_score = (m_score | ((m_backupData[t_pos++] & 0xFF) << 8 * i));
			}

			m_isGameOver = m_backupData[t_pos++] == 1;
			m_moveCount = 0;
			for (int i = 0; i < 4; i++) {
				m_moveCount = (m_moveCount | ((m_backupData[t_pos++] & 0xFF) << 8 * i));
			}

			m_undoCount = m_backupData[t_pos++];
			m_hintCount = m_backupData[t_pos++];
			m_selectedColumn = m_backupData[t_pos++];
			m_selectedCard = m_backupData[t_pos++];
			for (int i = 0; i < 2; i++) {
				m_dragOffset[i] = m_backupData[t_pos++];
			}

			m_sourcePile = m_backupData[t_pos++];
			m_targetPile = m_backupData[t_pos++];
			m_movedCards = m_backupData[t_pos++];
			m_moveListSize = m_backupData[t_pos++];
			for (int i = 0; i < m_moveListSize; i++) {
				m_moveList[i] = m_backupData[t_pos++];
			}
		}

		if ((a_state & 0x2) != 0) {
			t_pos = 0;
			try {
				m_statsData = recordStore.getRecord(4);
			} catch (Exception _ex) {
			}
			// Each value is ORed into the current array entry without being zeroed first, so
			// entries must hold 0 beforehand to get back exactly the stored numbers.
			for (int i = 0; i < m_highscoreCoins.length; i++) {
				for (int j = 0; j < 4; j++) {
					m_highscoreCoins[i] = (m_highscoreCoins[i] | ((m_statsData[t_pos++] & 0xFF) << 8 * j));
				}
			}

			for (int i = 0; i < m_bestMatchCount.length; i++) {
				for (int j = 0; j < 4; j++) {
					m_bestMatchCount[i] = (m_bestMatchCount[i] | ((m_statsData[t_pos++] & 0xFF) << 8 * j));
				}
			}

			for (int i = 0; i < m_gameScore.length; i++) {
				for (int j = 0; j < 4; j++) {
					m_gameScore[i] = (m_gameScore[i] | ((m_statsData[t_pos++] & 0xFF) << 8 * j));
				}
			}
		}
	}

	// counts whole seconds up to 999 while the counter is not negative
	public static void updateTimer() {

		// A negative animTarget stops counting.
		if (animTarget >= 0) {
			currentTime = System.currentTimeMillis();
			// A tick needs more than 1000 ms since the last one. lastTime is set to the current
			// time, so the time past the second is not carried into the next tick.
			if (currentTime > lastTime + 1000L) {
				animTarget += 1;
				if (animTarget > 999) {
					animTarget = 0;
				}

				// rotation is set to 1 on each tick; it is not cleared here.
				rotation = 1;
				lastTime = currentTime;
			}
		}
	}
}
