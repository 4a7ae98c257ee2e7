import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

/**
 * Canvas that holds all game state in static fields. handleKey below routes each queued key press
 * by the current screen in state, and by subState and cursor inside the menu screen (state 11).
 */
public class GameState extends GameCanvas implements Runnable {
	private static int idleCounter = 0;
	static int lastKey = 0;
	static boolean hashPressed = false;
	public static boolean actionTriggered = false;
	static boolean enterPressed = true;
	public static boolean exitFlag = false;
	public static byte returnState = 2;
	public static boolean fullRepaint;
	public static boolean[] introPending = new boolean[4];
	public static byte swapsLeft;
	public static byte colorIndex;
	public static byte tableChoice;
	public static boolean randomTable;
	public static byte currentTable = 0;
	public static SpriteSheet[] levelSprites = new SpriteSheet[4];
	public static SpriteSheet jackpotSprite = null;
	public static SpriteSheet overlay = null;
	public static boolean menuOpen;
	public static boolean animating;
	public static boolean pendingFlag;
	public static boolean tableUnlocked;
	public static boolean cardsSwapped;
	public static boolean resumeGame;
	public static byte pickedPile;
	public static SpriteSheet hudSprites;
	public static SpriteSheet infoSprites;
	public static SpriteSheet bonusSprites;
	public static SpriteSheet tableSprites;
	public static Animator menuAnimator;
	public static Animator tableAnimator;
	public static String[] infoText;
	public static byte gameMode;
	public static Graphics graphics;
	private static MidiSoundManager pMIDlet = null;
	public static int musicTrack = 0;
	public static int scrollOffset;
	public static int pageIndex;
	/**
	 * Unused by the methods shown here.
	 */
	public static int[] missingItems = {76, 80, 52, 124, 98, 124};
	public static int[] maxStackSizes = {5, 4, 4, 4, 3, 3, 2, 2};
	public static boolean[] tableBonus;
	public static boolean[] itemUnlocks;
	/**
	 * Credits at which tables 0 to 3 unlock.
	 */
	public static int[] itemRanks = {0, 1000, 10000, 100000};
	public static int[] itemLocations = {10, 11, 12, 9};
	public static int[] categoryFilters = {0, 0, 0, 0, 0};
	public static int[] gamesPlayed;
	public static int[] gamesWon;
	public static byte chipIndex;
	/**
	 * Bet per chip step. The cheat payout multiplies it by 52 and by 10^colorIndex.
	 */
	public static int[] bettingAmounts = {3, 4, 5, 6, 8, 10, 13, 16, 20};
	/**
	 * Buy-in per chip step, scaled by 10^colorIndex of the table. Index 0 is also the least a game
	 * may start with.
	 */
	public static int[] pricingPrefix = {10, 20, 35, 50, 65, 80, 100, 115, 135};
	public static int[] startingBals = {200, 200, 330, 330};
	/* First and last cursor position of each menu page */
	public static byte[][] menuRanges = {
			{0, 8},
			{9, 12},
			{13, 18},
			{19, 24},
			{25, 33},
			{34, 35},
			{36, 40},
			{41, 45}
	};
	public static byte state;
	public static byte helpOrigin;
	public static byte pendingState;
	public static cGameMIDlet midlet;
	public static byte cursor;
	public static byte tutorialStep;
	public static byte auxValue;
	public static byte[][] tutorialSteps;
	public static byte auxCounter;
	public static byte[] pileSizes;
	public static byte[][] reserveCards;
	public static byte[][][] piles;
	public static byte pileCount;
	public static byte deckSize;
	public static byte[] deck;
	public static byte reserveIndex;
	public static byte swapCursor;
	public static byte swapOptionCount;
	public static int[] swapOptions;
	public static byte[] layoutData;
	public static Random random;
	public static int moveTimer;
	public static int animation;
	public static int idleTime;
	public static byte autoMove;
	public static byte dealtCard;
	public static byte refreshBoard;
	public static byte storeEntered;
	public static byte boardDirty;
	public static byte creditsChanged;
	public static boolean tutorialResumed;
	public static byte cursorMode;
	public static byte selectionMode;
	public static byte dropPending;
	public static byte cursorPile;
	public static byte activePile;
	public static byte stockPile;
	public static byte dealIndex;
	public static int credits = 100;
	public static int winAmount;
	public static int hintCount;
	public static byte menuChanged;
	public static byte needsRepaint;
	public static byte settings;
	public static byte subState;
	public static byte page;
	public static byte menuContext = -1;
	public static boolean returnToPause;
	public static boolean hasSavedGame;
	public static boolean gameInProgress;
	public static RecordStore recordStore = null;
	private static boolean confirmPressed = false;
	public static int sequenceStep = 0;
	public static int codeTimer = 0;
	public static byte queuedKeys;
	public static String[] textLines = null;
	public static int textLineCount;
	static final boolean DEBUG = false;

	/**
	 * Takes at most one queued key per call and acts on it for the current state. Keys 10 and 11
	 * never count as a press on the screens that wait for any key.
	 */
	public static void handleKey() {
		if (hasKey()) {
			int key = popKey();
			// Negative key codes are made positive, so both signs reach the same case.
			if (key < 0) {
				key *= -1;
			}
			// While menuOpen, direction codes 1, 6, 2 and 5 become 50, 56, 52 and 54, so the
			// tutorial checks below compare only one code per direction.
			if (menuOpen) {
				if (key == 1) {
					key = 50;
				} else if (key == 6) {
					key = 56;
				} else if (key == 2) {
					key = 52;
				} else if (key == 5) {
					key = 54;
				}
			}
			// Key 22 opens the pause page from these states. When menuOpen the cursor goes to
			// entry 34 (page 5, 34 to 35), otherwise to entry 13 (page 2, 13 to 18).
			if (key == 22 && (state == 6 || state == 7 || state == 8 || state == 33)) {
				if (menuOpen) {
					subState = 5;
					cursor = 34;
				} else {
					subState = 2;
					cursor = 13;
				}
				actionTriggered = true;
			}
			lastKey = key;
			if (key == 22 || key == 21 || key == 53 || key == 20) {
				enterPressed = true;
			}

			// Cheat code 7-9-2-8-1-3 on the game board
			if (sequenceStep == 6) {
				sequenceStep = 0;
			}
			if (sequenceStep == 0 && key == 55 && state == 2 && !menuOpen) {
				sequenceStep++;
			} else if (sequenceStep == 1 && key == 57 && state == 2 && !menuOpen) {
				sequenceStep++;
			} else if (sequenceStep == 2 && key == 50 && state == 2 && !menuOpen) {
				sequenceStep++;
			} else if (sequenceStep == 3 && key == 56 && state == 2 && !menuOpen) {
				sequenceStep++;
			} else if (sequenceStep == 4 && key == 49 && state == 2 && !menuOpen) {
				sequenceStep++;
			} else if (sequenceStep == 5 && key == 51 && state == 2 && !menuOpen) {
				sequenceStep++;
				// E.g. chipIndex 0 (bet 3) on colorIndex 1 gives 52 * 3 * 10 = 1560.
				winAmount = 52 * bettingAmounts[chipIndex] * power(10, colorIndex);
				clearKeys();
				handleEvent((byte) 43);
			} else {
				sequenceStep = 0;
			}

			// Cheat code 1-3-8-2-7-9 on the table selection screen
			if (codeTimer == 6) {
				codeTimer = 0;
			}
			if (codeTimer == 0 && key == 49 && state == 34) {
				codeTimer++;
			} else if (codeTimer == 1 && key == 51 && state == 34) {
				codeTimer++;
			} else if (codeTimer == 2 && key == 56 && state == 34) {
				codeTimer++;
			} else if (codeTimer == 3 && key == 50 && state == 34) {
				codeTimer++;
			} else if (codeTimer == 4 && key == 55 && state == 34) {
				codeTimer++;
			} else if (codeTimer == 5 && key == 57 && state == 34) {
				codeTimer++;
				credits += 10000;
				needsRepaint = 1;
				// Unlocks at most one table per entry of the code: the lowest locked one whose
				// rank the new balance reaches. E.g. 100 + 10000 = 10100 unlocks table 1 only,
				// even though table 2 needs 10000. Index 0 has rank 0 and is skipped.
				int i = 1;
				while (true) {
					if (i >= 4) {
						break;
					}
					if (!itemUnlocks[i] && itemRanks[i] <= credits) {
						tableUnlocked = true;
						itemUnlocks[i] = true;
						currentTable = (byte) i;
						break;
					}
					i++;
				}
			} else {
				codeTimer = 0;
			}

			if (state == 2 && menuOpen) {
				if (key == 22) {
					cursor = 34;
					subState = 5;
					menuChanged = 1;
					handleEvent((byte) 11);
					return;
				}
				// Step type 3 advances on any real key and swallows it.
				if (tutorialSteps[tutorialStep][0] == 3) {
					if (key != 10 && key != 11) {
						advanceTutorial();
					}
					return;
				}
				// Step type 2 lets through only the expected key. An expected 53 also accepts 20,
				// and an expected 56 also accepts 6.
				if (tutorialSteps[tutorialStep][0] == 2) {
					if ((tutorialSteps[tutorialStep][2] != 53 || key != 53 && key != 20)
							&& (tutorialSteps[tutorialStep][2] != 56 || key != 56 && key != 6)
							&& tutorialSteps[tutorialStep][2] != key) {
						return;
					}
				} else if (tutorialSteps[tutorialStep][0] == 1 && key != 2 && key != 52 && key != 5 && key != 54
						&& key != 1 && key != 50
						&& (key != 6 || key == 6 && cursorPile < pileCount)
						&& (key != 56 || key == 56 && cursorPile < pileCount) && key != 49
						&& key != 51 && key != 55 && key != 57) {
					return;
				}
			}

			switch (state) {
				case 2:
					idleTime = 0;
					if (cursorMode != 2) {
						setCursorMode((byte) 2);
					}
					switch (key) {
						case 1:
						case 50:
							if (selectionMode == 0) {
								doAction((short) 8);
								break;
							}
							if (selectionMode == 1) {
								doAction((short) 7);
								break;
							}
							// Modes 12 and 10 never draw from the stock. During the tutorial a
							// draw happens only at step 31.
							if (gameMode != 12 && gameMode != 10 && cursorPile >= 0 && cursorPile < pileCount
									&& cursorPile == stockPile) {
								if (menuOpen) {
									if (tutorialStep == 31) {
										advanceTutorial();
										drawFromStock(false);
									}
								} else {
									drawFromStock(false);
								}
							}
							break;
						case 2:
						case 52:
							doAction((short) 1);
							break;
						case 5:
						case 54:
							doAction((short) 2);
							break;
						case 6:
						case 56:
							// With the cursor on a pile and nothing animating, this key picks up
							// or draws and never moves the cursor. That also holds in modes 10 and
							// 12, where it does nothing.
							if (cursorPile < pileCount && !animating) {
								if (gameMode != 12 && gameMode != 10 && cursorPile >= 0 && cursorPile < pileCount) {
									activePile = cursorPile;
									if (cursorPile == stockPile) {
										drawFromStock(true);
									} else if (selectionMode == 0
											&& (piles[activePile][pileSizes[activePile] - 1][0] & 2) != 0) {
										dropPending = 1;
										pickedPile = cursorPile;
										pickUpCard();
									}
								}
								break;
							}
							doAction((short) 3);
							break;
						case 20:
						case 23:
						case 53:
							selectCurrent();
							break;
						case 22:
							if (selectionMode == 0) {
								// Settings bit 8 pairs with save record 5 and its absence with
								// record 9. The load paths below set and clear the bit to match.
								if ((settings & 8) != 0) {
									saveData((byte) 5);
								} else {
									saveData((byte) 9);
								}
								cursor = 13;
								subState = 2;
								handleEvent((byte) 11);
								break;
							}
							cursor = 13;
							subState = 2;
							actionTriggered = true;
							selectCurrent();
							break;
						case 35:
							hashPressed = true;
							if (selectionMode == 0) {
								showHint();
							}
							break;
						case 48:
							// Key 48 ('0') triggers the automatic move in modes 12 and 10 at any
							// time, but in mode 9 only once canPlay(true) reports no move.
							if (selectionMode == 0 && !animating
									&& (gameMode == 12 || gameMode == 10 || !canPlay(true) && gameMode == 9)) {
								// With settings bit 4 set, a negative hintCount is raised to 0
								// first.
								if ((settings & 4) != 0 && hintCount < 0) {
									hintCount = 0;
								}
								// Mode 12 deals the first remaining card before the automatic
								// move, if any are left.
								if (gameMode == 12 && deckSize != 0) {
									dealIndex = 0;
									dealCard(deck[0]);
								}
								autoMove = 1;
								doAction((short) 6);
							}
							break;
						case 49:
							doAction((short) 8);
							break;
						case 51:
							doAction((short) 7);
							break;
						case 55:
							doAction((short) 4);
							break;
						case 57:
							doAction((short) 5);
							break;
						default:
							break;
					}
					break;
				case 11:
					switch (key) {
						case 1:
						case 2:
						case 50:
						case 52:
							// Keys 50/1 move the cursor only when subState is not 1. Keys 52/2
							// move it only on page 1, which is laid out left to right.
							if ((key != 50 && key != 1 || subState == 1) && (key != 52 && key != 2 || subState != 1)) {
								break;
							}
							// subState must be a row of menuRanges (0 to 7) while in state 11. The
							// cursor wraps from the first entry of the page to the last.
							if (cursor == menuRanges[subState][0]) {
								if (subState != 18) {
									cursor = menuRanges[subState][1];
								}
							} else {
								cursor--;
							}
							// Entry 23 is skipped in both directions when menuContext is 0: up
							// lands on 22, down on 24.
							if (subState == 3 && menuContext == 0 && cursor == 23) {
								cursor = 22;
							}
							// On page 4 with menuContext 0, only the rules entry for the current
							// game is reachable. That entry is 26 + (gameMode - 9), and 25 and 30
							// to 33 stay reachable. Each case jumps over the other three entries,
							// e.g. gameMode 10 shows 25, 27, 30 and up.
							if (subState == 4 && menuContext == 0) {
								switch (gameMode) {
									case 9:
										if (cursor == 29) {
											cursor = 26;
										}
										break;
									case 10:
										if (cursor == 29) {
											cursor = 27;
											break;
										}
										if (cursor == 26) {
											cursor = 25;
										}
										break;
									case 11:
										if (cursor == 29) {
											cursor = 28;
											break;
										}
										if (cursor == 27) {
											cursor = 25;
										}
										break;
									case 12:
										if (cursor == 28) {
											cursor = 25;
										}
										break;
									default:
										break;
								}
							}
							needsRepaint = 1;
							if (subState == 1) {
								menuAnimator.frame = -1;
								menuAnimator.setDirection(1);
								menuAnimator.mode = 0;
							}
							break;
						case 5:
						case 6:
						case 54:
						case 56:
							if ((key != 56 && key != 6 || subState == 1) && (key != 54 && key != 5 || subState != 1)) {
								break;
							}
							if (cursor == menuRanges[subState][1]) {
								if (subState != 18) {
									cursor = menuRanges[subState][0];
								}
							} else {
								cursor++;
							}
							if (subState == 3 && menuContext == 0 && cursor == 23) {
								cursor = 24;
							}
							if (subState == 4 && menuContext == 0) {
								switch (gameMode) {
									case 9:
										if (cursor == 27) {
											cursor = 30;
										}
										break;
									case 10:
										if (cursor == 26) {
											cursor = 27;
											break;
										}
										if (cursor == 28) {
											cursor = 30;
										}
										break;
									case 11:
										if (cursor == 26) {
											cursor = 28;
											break;
										}
										if (cursor == 29) {
											cursor = 30;
										}
										break;
									case 12:
										if (cursor == 26) {
											cursor = 29;
										}
										break;
									default:
										break;
								}
							}
							needsRepaint = 1;
							if (subState == 1) {
								menuAnimator.frame = -1;
								menuAnimator.setDirection(0);
								menuAnimator.mode = 0;
							}
							break;
						case 20:
						case 22:
						case 23:
						case 53:
							switch (cursor) {
								case 0:
									pMIDlet.stopSound(musicTrack);
									if (gameInProgress) {
										if ((settings & 8) != 0) {
											settings &= ~8;
										}
										handleEvent((byte) 40);
									} else {
										settings &= ~8;
										resumeGame = false;
										subState = 1;
										cursor = 9;
										menuAnimator.frame = -1;
										menuAnimator.mode = 2;
										menuAnimator.setDirection(0);
										randomTable = true;
										// tableChoice 0 means a random unlocked table. Otherwise
										// colorIndex is the chosen table.
										if (tableChoice == 0) {
											int unlockedCount = 0;
											for (int i = 0; i < itemUnlocks.length; i++) {
												if (itemUnlocks[i]) {
													unlockedCount++;
												}
											}
											random = new Random(System.currentTimeMillis());
											// Picks the n-th unlocked table, 0-based. E.g. unlocks
											// {T,T,T,F} gives unlockedCount 3, and pick 2 ends the
											// walk at index 2.
											int pick = Math.abs(random.nextInt()) % unlockedCount;
											random = null;
											int index;
											for (index = 0; index < itemUnlocks.length && pick > 0; index++) {
												if (itemUnlocks[index]) {
													pick--;
												}
											}
											colorIndex = (byte) index;
										} else {
											colorIndex = (byte) (tableChoice - 1);
										}
									}
									needsRepaint = 1;
									break;
								case 1:
									pMIDlet.stopSound(musicTrack);
									randomTable = false;
									colorIndex = 0;
									currentTable = 0;
									if (hasSavedGame) {
										loadData((byte) 5);
										settings |= 8;
										resumeGame = true;
										// Limits drawing to the 128 x 116 area before the saved
										// game resumes.
										graphics.setClip(0, 0, 128, 116);
										handleEvent((byte) 30);
										break;
									}
									settings |= 8;
									resumeGame = false;
									handleEvent((byte) 34);
									break;
								case 2:
									// Opens page 6 with the current choice highlighted: 36 is
									// random, 37 to 40 are tables 0 to 3.
									cursor = (byte) (36 + tableChoice);
									subState = 6;
									menuChanged = 1;
									break;
								case 3:
									pMIDlet.stopSound(musicTrack);
									menuOpen = true;
									settings &= ~8;
									subState = 1;
									cursor = 9;
									menuAnimator.frame = -1;
									menuAnimator.mode = 2;
									menuAnimator.setDirection(0);
									needsRepaint = 1;
									break;
								case 4:
								case 16:
									cursor = 19;
									subState = 3;
									menuChanged = 1;
									break;
								case 5:
									cursor = 25;
									subState = 4;
									menuChanged = 1;
									break;
								case 6:
									helpOrigin = 0;
									handleEvent((byte) 14);
									break;
								case 7:
									subState = 8;
									needsRepaint = 1;
									handleEvent((byte) 15);
									break;
								case 8:
									handleEvent((byte) 38);
									break;
								case 9:
								case 10:
								case 11:
								case 12:
									// Menu entries 9 to 12 are the game modes themselves. Arrays
									// such as introPending, gamesPlayed and gamesWon are indexed
									// with gameMode - 9.
									gameMode = cursor;
									if (!menuOpen) {
										if (randomTable) {
											int unlockedCount = 0;
											for (int i = 0; i < itemUnlocks.length; i++) {
												if (itemUnlocks[i]) {
													unlockedCount++;
												}
											}
											if (tableChoice == 0) {
												random = new Random(System.currentTimeMillis());
												// Here the random value is taken directly as the
												// table index, from 0 to unlockedCount - 1.
												colorIndex = (byte) (Math.abs(random.nextInt()) % unlockedCount);
											} else {
												colorIndex = (byte) (tableChoice - 1);
											}
										}
										// Reduces to: settings bit 8 is set and credits are below
										// the smallest buy-in at this table. E.g. colorIndex 2
										// needs 10 * 100 = 1000 credits, or the game does not
										// start.
										if ((settings & 8) != 0
												&& ((settings & 8) == 0 || credits < pricingPrefix[0] * power(10, colorIndex))) {
											break;
										}
										resumeGame = false;
										handleEvent((byte) 30);
										break;
									}
									handleEvent((byte) 29);
									break;
								case 13:
								case 34:
									{
										idleCounter = -1;
										fullRepaint = true;
										// state and animation are read before the redraw calls, so
										// the board comes back in the state and animation it had
										// before the menu opened.
										byte savedReturnState = returnState;
										int savedAnimation = animation;
										moveTimer = 0;
										animation = -1;
										refreshBoard = 1;
										setCursorMode((byte) 2);
										boardDirty = 1;
										activePile = cursorPile;
										selectPile(cursorPile);
										redrawScreen();
										dealtCard = -1;
										if (menuOpen) {
											tutorialResumed = true;
										}
										state = savedReturnState;
										animation = savedAnimation;
										break;
									}
								case 14:
									fullRepaint = true;
									redrawScreen();
									if ((settings & 8) != 0) {
										handleEvent((byte) 39);
										break;
									}
									handleEvent((byte) 55);
									break;
								case 15:
									handleEvent((byte) 56);
									break;
								case 17:
									cursor = 25;
									subState = 4;
									returnToPause = true;
									menuChanged = 1;
									break;
								case 18:
									handleEvent((byte) 14);
									helpOrigin = 2;
									break;
								case 19:
									// Settings bit 0x10 turns music on or off. Turning it on
									// replays track 0 only when menuContext is 1.
									if ((settings & 0x10) != 0) {
										pMIDlet.stopSound(musicTrack);
										settings &= ~0x10;
									} else {
										settings |= 0x10;
										if (menuContext == 1) {
											pMIDlet.playSound(0);
										}
									}
									needsRepaint = 1;
									break;
								case 20:
									if ((settings & 2) != 0) {
										settings &= ~2;
									} else {
										settings |= 2;
									}
									needsRepaint = 1;
									break;
								case 21:
									if ((settings & 1) != 0) {
										settings &= ~1;
									} else {
										settings |= 1;
									}
									needsRepaint = 1;
									break;
								case 22:
									if ((settings & 0x40) != 0) {
										settings &= ~0x40;
									} else {
										settings |= 0x40;
									}
									needsRepaint = 1;
									break;
								case 23:
									handleEvent((byte) 37);
									break;
								case 24:
								case 33:
									clearKeys();
									performAction(21);
									break;
								case 25:
									subState = 10;
									handleEvent((byte) 16);
									break;
								case 26:
									subState = 11;
									handleEvent((byte) 17);
									break;
								case 27:
									subState = 12;
									handleEvent((byte) 17);
									break;
								case 28:
									subState = 13;
									handleEvent((byte) 17);
									break;
								case 29:
									subState = 14;
									handleEvent((byte) 17);
									break;
								case 30:
									subState = 15;
									handleEvent((byte) 19);
									break;
								case 31:
									subState = 16;
									handleEvent((byte) 47);
									break;
								case 32:
									subState = 17;
									handleEvent((byte) 48);
									break;
								case 35:
									infoSprites = null;
									helpOrigin = 0;
									returnState = 28;
									handleEvent((byte) 45);
									break;
								case 36:
								case 37:
								case 38:
								case 39:
								case 40:
									// Entry 36 is always selectable. Entries 37 to 40 are
									// selectable only when table cursor - 37 is unlocked, so
									// tableChoice 0 means a random table and 1 to 4 mean
									// colorIndex 0 to 3.
									if (cursor - 36 != 0 && (cursor - 36 == 0 || !itemUnlocks[cursor - 36 - 1])) {
										break;
									}
									tableChoice = (byte) (cursor - 36);
									// Picking a different table from inside a game, outside
									// settings bit 8, goes through event 51 instead of returning
									// to page 0.
									if (menuContext == 0 && (settings & 8) == 0 && tableChoice != 0
											&& tableChoice - 1 != colorIndex) {
										colorIndex = (byte) (tableChoice - 1);
										handleEvent((byte) 51);
										break;
									}
									cursor = 2;
									subState = 0;
									needsRepaint = 1;
									pMIDlet.playSound(0);
									break;
								default:
									break;
							}
							break;
						case 21:
							fullRepaint = true;
							if (returnToPause) {
								returnToPause = false;
								cursor = 13;
								subState = 2;
								menuChanged = 1;
								return;
							}
							// Back from pages 2 and 5 resumes the board like entries 13 and 34,
							// but without restoring state and animation.
							if (subState != 2 && subState != 5) {
								if (subState != 0) {
									if (subState == 1) {
										if ((settings & 8) != 0) {
											handleEvent((byte) 34);
										} else {
											subState = 0;
											cursor = 0;
											menuOpen = false;
											pMIDlet.playSound(0);
										}
									} else if (subState == 3) {
										// Leaving page 3 saves record 1 before returning.
										saveData((byte) 1);
										if (menuContext == 1) {
											cursor = 4;
											subState = 0;
											pMIDlet.playSound(0);
										} else {
											cursor = 16;
											subState = 2;
										}
									} else if (subState == 4) {
										if (menuContext == 1) {
											cursor = 5;
											subState = 0;
											pMIDlet.playSound(0);
										} else {
											cursor = 17;
											subState = 2;
										}
									} else if (subState == 6) {
										cursor = 2;
										subState = 0;
										pMIDlet.playSound(0);
									} else {
										cursor = 7;
										subState = 0;
										pMIDlet.playSound(0);
									}
									menuChanged = 1;
									needsRepaint = 1;
								}
								break;
							}
							idleCounter = -1;
							moveTimer = 0;
							animation = -1;
							refreshBoard = 1;
							setCursorMode((byte) 2);
							boardDirty = 1;
							activePile = cursorPile;
							selectPile(cursorPile);
							redrawScreen();
							dealtCard = -1;
							if (menuOpen) {
								tutorialResumed = true;
							}
							break;
						default:
							break;
					}
					break;
				case 12:
					switch (key) {
						case 1:
						case 50:
							if (scrollOffset > 0) {
								scrollOffset--;
								needsRepaint = 1;
							}
							break;
						case 6:
						case 56:
							// Two lines are visible, so the last offset is textLines.length - 2.
							if (scrollOffset < textLines.length - 2) {
								scrollOffset++;
								needsRepaint = 1;
							}
							break;
						case 20:
						case 22:
						case 23:
						case 53:
							pMIDlet.stopSound(musicTrack);
							hudSprites = null;
							// Below 10 credits the game goes to state 26, which resets all
							// progress.
							if (credits < 10) {
								clearKeys();
								handleEvent((byte) 26);
								break;
							}
							if (tableUnlocked) {
								if ((settings & 8) != 0) {
									handleEvent((byte) 46);
									break;
								}
								returnState = 12;
								handleEvent((byte) 45);
								break;
							}
							bonusSprites = null;
							// Staying at a table needs 10^(colorIndex + 1) credits, e.g. 100 at
							// table 1. Below that, the next screen is table selection (34).
							if (credits < power(10, colorIndex + 1)) {
								pendingState = 34;
							}
							helpOrigin = 1;
							handleEvent((byte) 45);
							break;
						default:
							break;
					}
					break;
				case 14:
					switch (key) {
						case 1:
						case 50:
							if (scrollOffset > 0) {
								scrollOffset -= 4;
								needsRepaint = 1;
								menuChanged = 1;
							}
							break;
						case 6:
						case 56:
							// Scrolls by four lines, through offsets 0, 4, 8 and 12.
							if (scrollOffset < 12) {
								scrollOffset += 4;
								needsRepaint = 1;
								menuChanged = 1;
							}
							break;
						case 20:
						case 21:
						case 53:
							pMIDlet.stopSound(musicTrack);
							subState = helpOrigin;
							switch (helpOrigin) {
								case 0:
									cursor = 6;
									break;
								case 1:
									cursor = 9;
									// Returns to the entry of the current game mode, which
									// replaces the 9 just set.
									cursor = gameMode;
									menuAnimator.mode = 2;
									menuAnimator.setDirection(0);
									break;
								case 2:
									cursor = 18;
									break;
								default:
									break;
							}
							handleEvent((byte) 11);
							state = 11;
							break;
						default:
							break;
					}
					break;
				case 15:
					switch (key) {
						case 2:
						case 52:
							if (page > 0) {
								page--;
							}
							needsRepaint = 1;
							menuChanged = 1;
							break;
						case 5:
						case 54:
							if (page < 6) {
								page++;
							}
							needsRepaint = 1;
							menuChanged = 1;
							break;
						case 21:
						case 53:
							cursor = 7;
							subState = 0;
							handleEvent((byte) 11);
							break;
						default:
							break;
					}
					break;
				case 16:
					switch (key) {
						case 21:
						case 53:
							subState = 4;
							cursor = 25;
							handleEvent((byte) 11);
							break;
						default:
							break;
					}
					break;
				case 17:
				case 19:
				case 48:
					switch (key) {
						case 2:
						case 52:
							if (page > 0) {
								page--;
								needsRepaint = 1;
								menuChanged = 1;
							}
							break;
						case 5:
						case 54:
							// subState is 11 to 17 here, so this picks the page count from
							// maxStackSizes[0..6]. E.g. subState 17 allows pages 0 and 1.
							if (page < maxStackSizes[subState - 11] - 1) {
								page++;
								needsRepaint = 1;
								menuChanged = 1;
							}
							break;
						case 21:
						case 53:
							switch (state) {
								case 17:
									// Puts the cursor back on the rules entry that was opened, 26
									// to 29 for subState 11 to 14.
									cursor = (byte) (26 + (subState - 11));
									break;
								case 19:
									cursor = 30;
									break;
								case 48:
									cursor = 32;
									break;
								default:
									break;
							}
							subState = 4;
							handleEvent((byte) 11);
							break;
						default:
							break;
					}
					break;
				case 18:
					handleEvent((byte) 11);
					break;
				case 22:
				case 24:
				case 27:
					return;
				case 25:
					switch (key) {
						case 2:
						case 52:
							if (chipIndex > 0) {
								chipIndex--;
								needsRepaint = 1;
								animation = 2;
								pMIDlet.playSound(5);
							}
							break;
						case 5:
						case 54:
							// The chip moves up only if the next buy-in is affordable. The buy-in
							// is pricingPrefix[chipIndex] * 10^colorIndex, e.g. chipIndex 2 at
							// table 1 costs 35 * 10 = 350.
							if (chipIndex < pricingPrefix.length - 1
									&& credits >= pricingPrefix[chipIndex + 1] * power(10, colorIndex)) {
								chipIndex++;
								needsRepaint = 1;
								animation = 1;
								pMIDlet.playSound(5);
							}
							break;
						case 20:
						case 22:
						case 53:
							if (credits >= pricingPrefix[chipIndex] * power(10, colorIndex)) {
								credits -= pricingPrefix[chipIndex] * power(10, colorIndex);
								refreshBoard = 1;
								clearKeys();
								handleEvent((byte) 2);
								pMIDlet.playSound(6);
							}
							break;
						case 21:
							hasSavedGame = false;
							helpOrigin = 1;
							returnState = 25;
							handleEvent((byte) 45);
							break;
						// Key 42 ('*') adds 100 credits on this screen.
						case 42:
							credits += 100;
							creditsChanged = 1;
							needsRepaint = 1;
							break;
						default:
							break;
					}
					break;
				// Reached on any key. Resets progress to 100 credits and table 0 and saves record
				// 3. Table 0 stays unlocked because the loops start at index 1.
				case 26:
					tableAnimator = null;
					tableSprites = null;
					bonusSprites = null;
					credits = 100;
					currentTable = 0;
					for (int i = 0; i < 5; i++) {
						categoryFilters[i] = 0;
					}
					for (int i = 1; i < 4; i++) {
						itemUnlocks[i] = false;
						tableBonus[i] = false;
					}
					for (int i = 0; i < 4; i++) {
						gamesPlayed[i] = 0;
						gamesWon[i] = 0;
					}
					hasSavedGame = false;
					gameInProgress = false;
					for (int i = 0; i < 4; i++) {
						introPending[i] = true;
					}
					for (int i = 0; i < 4; i++) {
						tableBonus[i] = false;
					}
					tableChoice = 0;
					saveData((byte) 3);
					returnState = 26;
					handleEvent((byte) 45);
					break;
				case 28:
					if (key != 10 && key != 11) {
						infoSprites = null;
						infoText = null;
						returnState = 28;
						handleEvent((byte) 45);
					}
					break;
				case 30:
					if (introPending[gameMode - 9] && animation < 0 && key != 10 && key != 11) {
						animation = 5;
					}
					break;
				case 31:
					if (key == 22) {
						confirmPressed = true;
					}
					break;
				case 33:
					refreshBoard = 1;
					if (gameMode == 10) {
						if (!isStuck()) {
							activePile = pickedPile;
							selectPile(pickedPile);
							break;
						}
						handleEvent((byte) 35);
						break;
					}
					if (gameMode == 12) {
						if (isWon()) {
							clearKeys();
							handleEvent((byte) 43);
							break;
						}
						if (isLost()) {
							handleEvent((byte) 35);
						}
						break;
					}
					// Outside modes 10 and 12, a return to state 31 stays on this screen while
					// canPlay(true) still finds a move.
					if (returnState == 31) {
						if (!canPlay(true)) {
							handleEvent((byte) 2);
						}
					} else {
						handleEvent((byte) 2);
					}
					if (key == 22) {
						confirmPressed = true;
					}
					break;
				case 34:
					switch (key) {
						case 2:
						case 52:
							// colorIndex wraps around within 0 to 3.
							if (colorIndex > 0) {
								colorIndex--;
							} else {
								colorIndex = 3;
							}
							needsRepaint = 1;
							break;
						case 5:
						case 54:
							if (colorIndex < 3) {
								colorIndex++;
							} else {
								colorIndex = 0;
							}
							needsRepaint = 1;
							break;
						case 20:
						case 22:
						case 53:
							// A table opens only when it is unlocked and credits reach
							// 10^(colorIndex + 1), e.g. 1000 for table 2.
							if (itemUnlocks[colorIndex] && credits >= power(10, colorIndex + 1)) {
								subState = 1;
								cursor = 9;
								menuAnimator.frame = -1;
								menuAnimator.mode = 2;
								menuAnimator.setDirection(0);
								handleEvent((byte) 11);
								currentTable = colorIndex;
							}
							break;
						case 21:
							subState = 0;
							settings |= 8;
							cursor = 1;
							handleEvent((byte) 11);
							break;
						default:
							break;
					}
					break;
				case 35:
					switch (key) {
						default:
							if ((settings & 8) != 0) {
								handleEvent((byte) 12);
								showResults();
								break;
							}
							gameInProgress = false;
							handleEvent((byte) 45);
							break;
					}
					break;
				case 36:
					switch (key) {
						case 21:
							gameInProgress = false;
							saveData((byte) 1);
							helpOrigin = 1;
							handleEvent((byte) 45);
							break;
						case 22:
							newGame(true);
							handleEvent((byte) 3);
							break;
						default:
							break;
					}
					break;
				case 37:
					switch (key) {
						case 21:
							handleEvent((byte) 11);
							break;
						case 22:
							// Same progress reset as state 26, but reached only by confirming. It
							// clears four categoryFilters where state 26 clears five.
							credits = 100;
							currentTable = 0;
							for (int i = 0; i < 4; i++) {
								categoryFilters[i] = 0;
							}
							for (int i = 1; i < 4; i++) {
								itemUnlocks[i] = false;
								tableBonus[i] = false;
							}
							for (int i = 0; i < 4; i++) {
								gamesPlayed[i] = 0;
								gamesWon[i] = 0;
							}
							hasSavedGame = false;
							gameInProgress = false;
							for (int i = 0; i < 4; i++) {
								introPending[i] = true;
							}
							for (int i = 0; i < 4; i++) {
								tableBonus[i] = false;
							}
							tableChoice = 0;
							saveData((byte) 3);
							handleEvent((byte) 49);
							break;
						default:
							break;
					}
					break;
				case 38:
					switch (key) {
						case 21:
							handleEvent((byte) 11);
							if (menuContext == 0) {
								redrawScreen();
							}
							break;
						case 22:
							exitFlag = true;
							midlet.destroyApp(false);
							break;
						default:
							break;
					}
					break;
				case 39:
					switch (key) {
						case 21:
							handleEvent((byte) 11);
							redrawScreen();
							break;
						case 22:
							gamesPlayed[gameMode - 9]++;
							if ((settings & 8) != 0) {
								returnState = 2;
								handleEvent((byte) 12);
								showResults();
							}
							break;
						default:
							break;
					}
					break;
				case 40:
					switch (key) {
						case 21:
							gameInProgress = false;
							resumeGame = false;
							saveData((byte) 1);
							subState = 1;
							cursor = 9;
							menuAnimator.frame = -1;
							menuAnimator.mode = 2;
							menuAnimator.setDirection(0);
							handleEvent((byte) 11);
							break;
						case 22:
							loadData((byte) 9);
							settings &= ~8;
							resumeGame = true;
							handleEvent((byte) 30);
							break;
						default:
							break;
					}
					break;
				case 41:
					switch (key) {
						case 2:
						case 52:
							// swapCursor wraps within 0 to swapOptionCount - 1.
							swapCursor--;
							if (swapCursor < 0) {
								swapCursor = (byte) (swapOptionCount - 1);
							}
							break;
						case 5:
						case 54:
							swapCursor++;
							if (swapCursor == swapOptionCount) {
								swapCursor = 0;
							}
							break;
						case 21:
							handleEvent((byte) 2);
							setCursorMode((byte) 1);
							// Backing out of the swap also uses one of swapsLeft.
							swapsLeft--;
							break;
						case 22:
						case 53:
							{
								fullRepaint = true;
								// Option low nibble is the pile, the rest the position in it
								byte card = reserveCards[reserveIndex][1];
								// Swaps only byte 1 of the two card records, so the first byte
								// stays with its slot.
								reserveCards[reserveIndex][1] = piles[swapOptions[swapCursor] & 0xf][swapOptions[swapCursor] >> 4][1];
								piles[swapOptions[swapCursor] & 0xf][swapOptions[swapCursor] >> 4][1] = card;
								cardsSwapped = true;
								refreshBoard = 1;
								handleEvent((byte) 2);
								break;
							}
						default:
							break;
					}
					break;
				case 42:
					if (key != 10 && key != 11) {
						// One extra page (pageIndex 0 to 1) is shown before the store opens.
						if (pageIndex < 1) {
							pageIndex++;
							break;
						}
						storeEntered = 1;
						handleEvent((byte) 25);
					}
					break;
				case 43:
					if (key == 22) {
						clearKeys();
						handleEvent((byte) 44);
					}
					break;
				case 44:
					if (key != 10 && key != 11) {
						graphics.setClip(0, 0, 128, 116);
						clearKeys();
						handleEvent((byte) 12);
						jackpotSprite = null;
					}
					break;
				case 46:
					if (key != 10 && key != 11) {
						bonusSprites = null;
						if ((settings & 8) != 0) {
							returnState = 46;
						} else {
							returnState = 12;
						}
						handleEvent((byte) 45);
					}
					break;
				case 47:
					switch (key) {
						case 21:
						case 53:
							subState = 4;
							cursor = 31;
							handleEvent((byte) 11);
							break;
						default:
							break;
					}
					break;
				case 49:
					if (key != 10 && key != 11) {
						subState = 3;
						cursor = 23;
						handleEvent((byte) 11);
					}
					break;
				case 50:
					switch (key) {
						case 21:
							settings &= ~0x10;
							saveData((byte) 1);
							handleEvent((byte) 54);
							break;
						case 22:
							settings |= 0x10;
							saveData((byte) 1);
							handleEvent((byte) 54);
							pMIDlet.playSound(0);
							break;
						default:
							break;
					}
					break;
				case 54:
					if (key != 10 && key != 11) {
						overlay = null;
						handleEvent((byte) 11);
					}
					break;
				case 55:
					switch (key) {
						case 21:
							handleEvent((byte) 11);
							redrawScreen();
							break;
						case 22:
							handleEvent((byte) 36);
							break;
						default:
							break;
					}
					break;
				case 56:
					switch (key) {
						case 21:
							handleEvent((byte) 11);
							redrawScreen();
							break;
						case 22:
							if ((settings & 8) != 0) {
								saveData((byte) 5);
							} else {
								saveData((byte) 9);
							}
							returnState = 2;
							helpOrigin = 0;
							handleEvent((byte) 45);
							break;
						default:
							break;
					}
					break;
				case 57:
					if (key != 10) {
						// Coming back from state 46 leads to table selection instead of the menu.
						if (returnState == 46) {
							handleEvent((byte) 34);
							break;
						}
						handleEvent((byte) 11);
					}
					break;
				default:
					break;
			}
		}
	}
}
