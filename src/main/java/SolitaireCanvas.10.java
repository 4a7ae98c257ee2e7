/*
 * Holds the whole state of a card-solitaire table in static fields and drives its moves,
 * animations and image loading. A card is a byte whose low four bits give the rank (1 to 13) and
 * whose bits 4-5 give the suit. Each pile entry pairs a flag byte (bit 4 marks a selected card)
 * with the card byte. Slots below columnCount are tableau columns, while 72 and 73 address the
 * waste at cardTotal and just below it. toggleSelection gathers up to two cards into dragPos;
 * animateDiscard pops them, flies them to (112, 1) and stacks them on cardOrder; undoMove,
 * startDrag and animateCollect reverse the recorded move through pushCard. The animate methods act
 * on animStep and then decrement it on every call, doing their setup only at the value 10.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class SolitaireCanvas extends GameCanvas implements Runnable {

	public static boolean active = false;
	public static boolean gameOver2 = false;
	public static boolean paused2 = false;
	public static int frameCount = 0;
	public static int phase = 0;
	public static boolean running = true;
	public static long startTime = 0;
	public static long frameDelayMs = 10;
	public static boolean exiting = false;
	public static String message;
	public static boolean locked[] = new boolean[4];
	public static byte level;
	public static int backgroundColors[] = { 0x00017500, 0x009E0000, 0x009E8100, 0x0000379E };
	public static BitmapFont casinoImages[] = new BitmapFont[4];
	public static BitmapFont jackpotImage = null;
	public static BitmapFont menu;
	public static Image backBuffer;
	public static boolean blocked;
	public static boolean dealing;
	public static boolean isSplashShown;
	public static boolean autoPlay;
	public static boolean animating;
	public static boolean cueSet;
	public static boolean redrawNeeded;
	public static boolean clicked;
	public static byte lastSlot;
	public static BitmapFont splashImage;
	public static BitmapFont handImage;
	public static BitmapFont idleImage;
	public static BitmapFont croupierImage;
	public static BitmapFont particlesImage;
	public static BitmapFont buttonSprite;
	public static BitmapFont cardSprite;
	public static BitmapFont cardBackImage;
	public static BitmapFont backgroundsImage;
	public static BitmapFont cornerSprite;
	public static BitmapFont cbottomImage;
	public static BitmapFont casinoIconsImage;
	public static BitmapFont helpMenu;
	public static BitmapFont dealSprite;
	public static BitmapFont iconSheet;
	public static BitmapFont arrowSprite;
	public static Frame chipPile;
	public static Frame croupierSprite;
	public static Frame handSprite;
	public static Frame musicPlayer;
	public static Frame dealerAnim;
	public static Frame cardsetSprite;
	public static Frame loseAnim;
	public static String[] itemNames;
	public static byte gameMode;
	public static Graphics graphics;
	/**
	 * Indexed by level in loadImages; the croupier is placed that many pixels above 176.
	 */
	public static int croupierOffsets[] = { 49, 46, 50, 46 };
	public static int croupierY;
	public static byte betIndex;
	/**
	 * Per-card score base picked by betIndex; each moved card scores this times 10 to the power of
	 * level.
	 */
	public static int multipliers[] = { 3, 4, 5, 6, 8, 10, 13, 16, 20 };
	public static byte currentPileIndex;
	public static byte cardGrid[][];
	public static byte lastDropTarget;
	/**
	 * Move record: [0] and [1] hold the slots of the first and second card taken, and [2] holds
	 * how many cards were taken.
	 */
	public static byte cellSlots[][];
	public static byte cursorFrame;
	public static byte cursorCol;
	/**
	 * Cards on each suit's foundation; this count minus one indexes the top entry of
	 * foundations[suit].
	 */
	public static byte cellCounts[];
	public static byte columnCounts[];
	public static byte bonusCells[][];
	/**
	 * [i][0] is the flag byte and [i][1] the card; wasteCount entries are live, and cardTotal
	 * splits slot 72 (at cardTotal) from slot 73 (just below it).
	 */
	public static byte wasteCards[][];
	/**
	 * [column][row][0] is the flag byte and [column][row][1] the card; columnCounts gives each
	 * column's height.
	 */
	public static byte tableau[][][];
	public static byte columnCount;
	public static byte foundations[][][];
	/**
	 * Stack of discarded cards with historyCount as its size; animateCollect takes its top entries
	 * back.
	 */
	public static byte cardOrder[];
	public static byte heldCard[];
	/**
	 * Number of selected cards, 0 to 2, which also bounds the loops over dragPos, heldCard and the
	 * position arrays.
	 */
	public static byte continueFlag;
	/**
	 * Slots of the selected cards in selection order, -1 when unused.
	 */
	public static byte dragPos[];
	public static byte cardTotal;
	public static byte wasteCount;
	public static byte historyCount;
	public static int animStep;
	public static byte stateIndex;
	public static byte cursorTarget;
	public static byte redrawFlag;
	public static byte dragOffset;
	public static byte previousSource;
	public static byte sourceIndex;
	public static byte targetSlot;
	public static byte selectedRow;
	public static int handX;
	public static int handY;
	public static byte anchorSlot;
	public static byte cursorHeld;
	public static int scoreValue;
	public static byte deckSeed;
	public static byte dirtyFlag;
	/**
	 * -1 before any load, 0 after loadImages, 1 after releaseImages.
	 */
	public static byte loadState = -1;
	public static int dealCount;
	public static int cellWidth;
	public static int margin;
	public static int baseY;
	public static int columnBaseX;
	public static int cursorY;
	public static int cardX[];
	public static int cardY[];
	public static int targetX[];
	public static int targetY[];
	public static int dropX;
	public static int dropY;
	public static int stepX[];
	public static int stepY[];
	public static int focusColumn;
	public static boolean isAutoMove;
	static boolean hasFocus = false;



	public static void animateDiscard() {
		if (animStep == 10) {
			dropX = 112;
			dropY = 1;
			// When blocked, no move record is written and resetTurn is not called.
			if (!blocked) {
				cellSlots[cursorCol][0] = dragPos[0];
				cellSlots[cursorCol][1] = dragPos[1];
				cellSlots[cursorCol][2] = continueFlag;
				resetTurn();
			}

			// popCard reads dragPos[i], so each entry is cleared only after its card is popped.
			for (byte i = 0; i < continueFlag; i++) {
				popCard(i);
				renderFrame();
				dragPos[i] = -1;
			}

			for (int i = 0; i < continueFlag; i++) {
				targetX[i] = cardX[i];
				targetY[i] = cardY[i];
				// Integer division by 7 matches the seven moving calls (animStep 9 to 3): from x
				// 50 the step is (112 - 50) / 7 = 8, so the card ends at 106, short of the drop
				// point by the remainder.
				stepX[i] = (dropX - cardX[i]) / 7;
				stepY[i] = (dropY - cardY[i]) / 7;
			}
			renderFrame();
		} else if (animStep > 2) {
			for (int i = 0; i < continueFlag; i++) {
				targetX[i] += stepX[i];
				targetY[i] += stepY[i];
			}
			renderFrame();
			for (int i = 0; i < continueFlag; i++) {
				drawCard((byte) (heldCard[i] - 1), targetX[i], targetY[i], false);
			}
		} else if (animStep == 0) {
			for (int i = 0; i < continueFlag; i++) {
				// Each card is pushed onto cardOrder and adds the same amount; with betIndex 0 and
				// level 1 that is 3 * 10 = 30 per card.
				cardOrder[historyCount++] = heldCard[i];
				scoreValue += multipliers[betIndex] * intPower(10, level);
			}
			waitForTrack(9);
			cursorTarget = 80;
			redrawFlag = 1;
			renderFrame();
		}
		animStep--;
	}



	public static void animateCollect() {
		if (animStep == 10) {
			dropX = 112;
			dropY = 1;
			// Start points are where each card lands back: column slot 2 holding 3 cards gives x =
			// 58 + 16 - 24 = 50 and y = baseY + 24 + 36, while other slots use columnBaseX,
			// shifted by cellWidth + margin only for slot 72.
			for (byte i = 0; i < cellSlots[cursorCol][2]; i++) {
				// Card 0 uses the first recorded slot, and every later card uses the second.
				byte pileSlot = cellSlots[cursorCol][(i == 0 ? 0 : 1)];

				if (pileSlot < columnCount) {
					cardX[i] = 58 + pileSlot * 8 - columnCounts[pileSlot] * 8;
					cardY[i] = baseY + pileSlot * 12 + columnCounts[pileSlot] * 12;
				} else {
					cardX[i] = columnBaseX + (pileSlot != 72 ? 0 : cellWidth + margin);
					cardY[i] = cursorY;
				}
			}
			for (byte i = 0; i < cellSlots[cursorCol][2]; i++) {
				// The newest [2] entries of cardOrder come back in the order they were pushed.
				heldCard[i] = cardOrder[historyCount + i - cellSlots[cursorCol][2]];
				// Cards start at the drop point and each frame subtract the step, so they travel
				// back toward cardX and cardY.
				targetX[i] = dropX;
				targetY[i] = dropY;
				stepX[i] = (dropX - cardX[i]) / 7;
				stepY[i] = (dropY - cardY[i]) / 7;
			}
			// Shrinking historyCount here takes the cards off the stack before they are drawn
			// moving.
			historyCount -= cellSlots[cursorCol][2];
			cursorTarget = 80;
			renderFrame();
		} else if (animStep > 2) {
			for (int i = 0; i < cellSlots[cursorCol][2]; i++) {
				targetX[i] -= stepX[i];
				targetY[i] -= stepY[i];
			}
			renderFrame();
			for (int i = 0; i < cellSlots[cursorCol][2]; i++) {
				drawCard((byte) (heldCard[i] - 1), targetX[i], targetY[i], false);
			}
		} else if (animStep == 0) {
			// pushCard relies on heldCard filled at step 10 and returns each card to its recorded
			// slot.
			for (byte i = 0; i < cellSlots[cursorCol][2]; i++) {
				pushCard(cellSlots[cursorCol][(i == 0 ? 0 : 1)], i);
				renderFrame();
				// Takes back the same amount per card that animateDiscard added.
				scoreValue -= multipliers[betIndex] * intPower(10, level);
			}

			redrawFlag = 1;
			renderFrame();
			animating = false;
		}
		animStep--;
	}


	public static void animateMoveStep() {
		switch (animStep) {
		// Cases run in countdown order 4, 3, 2, 1, 0, not in the written order; case 4 must come
		// first so that selectedRow holds the top row of focusColumn.
		case 4:
			selectedRow = (byte) (columnCounts[focusColumn] - 1);
			break;

		case 0:
			renderFrame();
			break;

		case 1:
			if (!animating) {
				// Without an undo in progress, the flags that case 3 cleared go back to 3.
				tableau[focusColumn][selectedRow][0] = 3;
			} else {
				animating = false;
				tableau[focusColumn][selectedRow][0] = 1;
				// During an undo, a record whose two slots are equal and not 72 is undone once
				// more; undoMove itself returns at once if cursorFrame is 0.
				if (cellSlots[cursorCol][1] == cellSlots[cursorCol][0] && cellSlots[cursorCol][0] != 72) {
					undoMove();
				}
			}
			// cursorTarget holds the column only for this one renderFrame call and is then reset
			// to -1.
			cursorTarget = (byte) focusColumn;
			renderFrame();
			cursorTarget = -1;
			break;

		case 2:
			renderFrame();
			break;

		case 3:
			tableau[focusColumn][selectedRow][0] = 0;
			cursorTarget = (byte) focusColumn;
			renderFrame();
			cursorTarget = -1;
			break;
		}
		animStep--;
	}


	public static void toggleSelection(byte slot) {
		// A third card can't be selected: the toggle-on is ignored once two are held.
		if (slot < columnCount) {
			if ((tableau[slot][columnCounts[slot] - 1][0] & 4) == 0) {
				if (continueFlag < 2) {
					tableau[slot][columnCounts[slot] - 1][0] |= 4;
					continueFlag++;
					dragPos[continueFlag - 1] = slot;
					cardX[continueFlag - 1] = handX - 5;
					cardY[continueFlag - 1] = handY - 7;
				}
			} else {
				// & -5 clears only bit 4, since -5 equals ~4.
				tableau[slot][columnCounts[slot] - 1][0] &= -5;
				continueFlag--;
				// Deselecting the first of two cards moves the second into index 0, so dragPos
				// stays packed.
				if (continueFlag > 0 && dragPos[0] == slot) {
					dragPos[0] = dragPos[1];
					cardX[0] = cardX[1];
					cardY[0] = cardY[1];
				}
				dragPos[continueFlag] = -1;
			}
			redrawNeeded = true;
		} else {
			int i = 0;
			byte savedSlot = cursorHeld;
			// Slot 73 is handled as 72 with cursorHeld = 1 and reads the entry below cardTotal;
			// dragPos stores it as slot + 1, which is 73.
			if (slot == 73) {
				slot = 72;
				cursorHeld = 1;
				i = 1;
			}
			if (cursorHeld == 0) {
				if ((wasteCards[cardTotal][0] & 4) == 0) {
					if (continueFlag < 2) {
						// A zero card byte is an empty waste entry and can't be selected.
						if (wasteCards[cardTotal][1] == 0) {
							return;
						}
						wasteCards[cardTotal][0] |= 4;
						continueFlag++;
						dragPos[continueFlag - 1] = slot;
						cardX[continueFlag - 1] = handX - 5;
						cardY[continueFlag - 1] = handY - 7;
					}
				} else {
					wasteCards[cardTotal][0] &= -5;
					continueFlag--;
					if (continueFlag > 0 && dragPos[0] == slot) {
						dragPos[0] = dragPos[1];
						cardX[0] = cardX[1];
						cardY[0] = cardY[1];
					}
					dragPos[continueFlag] = -1;
				}
			} else if ((wasteCards[cardTotal - 1][0] & 4) == 0) {
				if (continueFlag >= 0 && continueFlag < 2) {
					wasteCards[cardTotal - 1][0] |= 4;
					continueFlag++;
					dragPos[continueFlag - 1] = (byte) (slot + 1);
					cardX[continueFlag - 1] = handX - 5;
					cardY[continueFlag - 1] = handY - 7;
				}
			} else {
				wasteCards[cardTotal - 1][0] &= -5;
				continueFlag--;
				if (continueFlag > 0 && dragPos[0] == (byte) (slot + 1)) {
					dragPos[0] = dragPos[1];
					cardX[0] = cardX[1];
					cardY[0] = cardY[1];
				}
				dragPos[continueFlag] = -1;
			}
		}
		cursorTarget = slot;
		if (continueFlag == 1) {
			// A single card of rank 13 goes straight to state 24 with isAutoMove set.
			if (getRank(dragPos[0]) == 13) {
				isAutoMove = true;
				setState((byte) 24);
				return;
			}
			if (blocked && cardGrid[currentPileIndex][0] == 2 && cardGrid[currentPileIndex][2] == 53) {
				nextTutorialStep();
				return;
			}
		} else if (continueFlag == 2) {
			// Two cards whose ranks sum to 13 (for example 6 and 7) set isAutoMove; any other pair
			// still reaches state 24, but only after setWheelState(1).
			if (getRank(dragPos[0]) + getRank(dragPos[1]) == 13) {
				isAutoMove = true;
			} else {
				setWheelState((byte) 1);
			}
			setState((byte) 24);
		}
	}


	public static void pushCard(byte slot, byte heldIndex) {
		// The card is inserted at index cardTotal: entries above it shift up by one, and only
		// entries with flag bit 1 set are copied.
		if (slot >= columnCount) {
			wasteCount++;
			int j;
			for (j = wasteCount - 1; j > cardTotal; j--) {
				if ((wasteCards[j - 1][0] & 1) != 0) {
					wasteCards[j][1] = wasteCards[j - 1][1];
					wasteCards[j][0] = wasteCards[j - 1][0];
				}
			}
			wasteCards[j][1] = heldCard[heldIndex];
			wasteCards[j][0] = 3;
			// Slot 73 puts the card below the split, so cardTotal moves past it.
			if (slot == 73) {
				cardTotal++;
			}
			// dealCount becomes 0 only when no waste entry lies at or above cardTotal.
			dealCount = 1;
			if (cardTotal == wasteCount) {
				dealCount = 0;
			}
		} else {
			// The card goes on top with flags 3; the column array needs room at row
			// columnCounts[slot].
			tableau[slot][columnCounts[slot]][1] = heldCard[heldIndex];
			tableau[slot][columnCounts[slot]][0] = 3;
			columnCounts[slot]++;
			redrawNeeded = true;
		}
		// Slot 73 is reported as 72 in cursorTarget.
		if (slot == 73) {
			slot--;
		}
		cursorTarget = slot;
	}



	public static void popCard(byte pileSlot) {
		// pileSlot indexes dragPos and heldCard rather than a pile; the removed card is stored in
		// heldCard at that index.
		byte slot = dragPos[pileSlot];

		if (slot >= columnCount) {
			// Slot 72 takes the entry at cardTotal and 73 the one below it; later entries shift
			// down, and the freed last entry is zeroed.
			byte cardIndex = (slot == 72 ? cardTotal : (byte) (cardTotal - 1));
			heldCard[pileSlot] = wasteCards[cardIndex][1];
			for (int j = cardIndex; j < wasteCount - 1; j++) {
				wasteCards[j][1] = wasteCards[j + 1][1];
				wasteCards[j][0] = wasteCards[j + 1][0];
			}

			wasteCards[wasteCount - 1][1] = 0;
			wasteCards[wasteCount - 1][0] = 0;
			wasteCount--;
			// Removing from below the split moves cardTotal down with it.
			if (slot == 73) {
				cardTotal--;
			}
			tickWaitTimer();
		} else {
			heldCard[pileSlot] = tableau[slot][columnCounts[slot] - 1][1];
			tableau[slot][columnCounts[slot] - 1][0] = 0;
			tableau[slot][columnCounts[slot] - 1][1] = 0;
			columnCounts[slot]--;
			clicked = true;
		}
		if (slot == 73) {
			slot--;
		}
		cursorTarget = slot;
	}

	

	public static boolean hasValidMove() {
		// Checking goes on only when cardTotal is 0 and either deckSeed is 2 or the waste is
		// empty; otherwise the result is false.
		if (cardTotal != 0 || deckSeed != 2 && wasteCount != 0) {
			return false;
		}
		// Every pairing found below returns false, so true means no exposed rank-13 card and no
		// exposed pair summing to 13.
		if ((wasteCards[cardTotal][1] & 0xf) == 13) {
			return false;
		}
		// With exactly one card in each of columns 6 and 7, and column 7's top not of rank 13, the
		// result is true at once; this reads index 7 of columnCounts.
		if (columnCounts[7] == 1 && columnCounts[6] == 1 && (tableau[7][columnCounts[7] - 1][1] & 0xf) != 13 && cardTotal == 0) {
			return true;
		}
		for (int i = 0; i < 7; i++) {
			// A column's top counts as exposed only if that column is taller than the next one, or
			// if it is column 6.
			if (columnCounts[i] > 0
					&& (i != 6 && columnCounts[i] > columnCounts[i + 1] || i == 6)) {
				// An exposed card that makes 13 with the waste card (for example 4 and 9), or that
				// is itself of rank 13, ends the check with false.
				if ((tableau[i][columnCounts[i] - 1][1] & 0xf)
						+ (wasteCards[cardTotal][1] & 0xf) == 13
						|| (tableau[i][columnCounts[i] - 1][1] & 0xf) == 13) {
					return false;
				}
				if (i != 6) {
					// Only later columns are compared with column i, so each pair is tested once.
					for (int j = i + 1; j < 7; j++) {
						if (columnCounts[j] > 0
								&& (j != 6 && columnCounts[j] > columnCounts[j + 1] || j == 6)
								&& (tableau[i][columnCounts[i] - 1][1] & 0xf)
								+ (tableau[j][columnCounts[j] - 1][1] & 0xf) == 13) {
							return false;
						}
					}

				}
			}
		}

		return true;
	}



	/**
	 * Only columns 0 to 6 and the waste are checked.
	 */
	public static boolean isGameWon() {
		for (byte i = 0; i < 7; i++) {
			if (columnCounts[i] != 0) {
				return false;
			}
		}
		if (wasteCount != 0) {
			return false;
		}
		return true;
	}


	/**
	 * Returns the low four bits of the top card at a slot: the column top, the waste entry at
	 * cardTotal for 72, or the entry below it for other slots; the pile must not be empty.
	 */
	public static int getRank(int slot) {
		if (slot < columnCount) {
			return tableau[slot][columnCounts[slot] - 1][1] & 0xf;
		}
		if (slot == 72) {
			return wasteCards[cardTotal][1] & 0xf;
		} else {
			return wasteCards[cardTotal - 1][1] & 0xf;
		}
	}


	/**
	 * With flag false nothing is changed and the result only reports whether a move exists; with
	 * flag true the move starts through setState(31).
	 */
	public static boolean tryAutoMove(boolean flag) {
		if (gameMode == 9) {
			// In gameMode 9, the first column top with flag bit 1 set and bit 2 clear gets both
			// bits set, and hasFocus lets undoMove reset it to 1.
			for (byte i = 0; i < columnCount; i++) {
				if (columnCounts[i] > 0
						&& (tableau[i][columnCounts[i] - 1][0] & 2) == 0
						&& (tableau[i][columnCounts[i] - 1][0] & 1) != 0
						&& flag) {
					tableau[i][columnCounts[i] - 1][0] = 3;
					cursorTarget = i;
					renderFrame();
					hasFocus = true;
					if (blocked) {
						nextTutorialStep();
					}
					return true;
				}
			}

		}
		for (byte i = 0; i < columnCount; i++) {
			if (columnCounts[i] == 0) {
				continue;
			}
			int colour = (tableau[i][columnCounts[i] - 1][1] & 0x30) >> 4;
			// rank is the index of this suit's top foundation card, -1 when empty; a card fits if
			// it is rank 1 on an empty foundation, or its byte is exactly one more than the top
			// byte, which keeps the suit bits equal.
			int rank = cellCounts[colour] - 1;
			if (((rank < 0 && (tableau[i][columnCounts[i] - 1][1] & 0xf) == 1) || (rank >= 0 && tableau[i][columnCounts[i] - 1][1] == foundations[colour][rank][1] + 1))
					&& (blocked || rank < 0 || ((cellCounts[(colour + 1) % 4] >= rank) && cellCounts[(colour + 3) % 4] >= rank))) {
				if (flag) {
					previousSource = sourceIndex;
					// targetSlot encodes the suit as suit * 16 + 8, for example 40 for suit 2.
					targetSlot = (byte) ((colour << 4) + 8);
					sourceIndex = i;
					setState((byte) 31);
				}
				return true;
			}
		}

		if (gameMode == 9) {
			// The waste card at cardTotal is tried next, and here the neighbour-suit rule applies
			// even when blocked.
			if (cardTotal < 24 && cardTotal >= 0) {
				int suit = (wasteCards[cardTotal][1] & 0x30) >> 4;
				int rank = cellCounts[suit] - 1;
				if (rank < 0 && (wasteCards[cardTotal][1] & 0xf) == 1 || rank >= 0 && wasteCards[cardTotal][1] == foundations[suit][rank][1] + 1 && cellCounts[(suit + 1) % 4] >= rank && cellCounts[(suit + 3) % 4] >= rank) {
					if (flag) {
						previousSource = sourceIndex;
						targetSlot = (byte) ((suit << 4) + 8);
						sourceIndex = 72;
						setState((byte) 31);
					}
					return true;
				}
			}
		} else if (gameMode == 11) {
			// In gameMode 11, each bonus cell with flag bit 1 is tried and reported as source slot
			// 74 + i.
			for (byte i = 0; i < 4; i++) {
				if ((bonusCells[i][0] & 1) == 0) {
					continue;
				}
				int suit = (bonusCells[i][1] & 0x30) >> 4;
				int rank = cellCounts[suit] - 1;
				if (rank < 0 && (bonusCells[i][1] & 0xf) == 1 || rank >= 0 && bonusCells[i][1] == foundations[suit][rank][1] + 1 && cellCounts[(suit + 1) % 4] >= rank && cellCounts[(suit + 3) % 4] >= rank) {
					if (flag) {
						previousSource = sourceIndex;
						targetSlot = (byte) ((suit << 4) + 8);
						sourceIndex = (byte) (74 + i);
						setState((byte) 31);
					}
					return true;
				}
			}

			return false;
		}
		return false;
	}

	/**
	 * Applies only when cardTotal is 0: a column top one rank above or below the waste card (8 or
	 * 10 against a 9) gives false; ranks 1 and 13 are not adjacent.
	 */
	public static boolean isWasteBlocked() {
		if (cardTotal != 0) {
			return false;
		}
		for (int i = 0; i < columnCount; i++) {
			if (columnCounts[i] > 0
					&& ((tableau[i][columnCounts[i] - 1][1] & 0xf) == (wasteCards[cardTotal][1] & 0xf) + 1 || (tableau[i][columnCounts[i] - 1][1] & 0xf) == (wasteCards[cardTotal][1] & 0xf) - 1)) {
				return false;
			}
		}
		return true;
	}


	/**
	 * Compares the top of column sourceIndex with the waste card at cardTotal, giving false when
	 * no entry lies there.
	 */
	public static boolean isSourceAdjacent() {
		if (cardTotal == wasteCount) {
			return false;
		}
		if ((tableau[sourceIndex][columnCounts[sourceIndex] - 1][1] & 0xf) == (wasteCards[cardTotal][1] & 0xf) + 1) {
			return true;
		}
		return (tableau[sourceIndex][columnCounts[sourceIndex] - 1][1] & 0xf) == (wasteCards[cardTotal][1] & 0xf) - 1;
	}


	public static void startDrag(byte fromSlot, byte toSlot, byte cardValue) {
		lastDropTarget = cardValue;
		// Different slots in gameMode 12 hand off to state 27; otherwise the cursor is laid out
		// from anchorSlot, with targetSlot set to fromSlot.
		if (fromSlot != toSlot) {
			if (gameMode == 12) {
				setState((byte) 27);
			} else {
				lastSlot = toSlot;
				targetSlot = fromSlot;
				cursorHeld = 0;
				dragOffset = 0;
				cueSet = true;
				layoutCursor(anchorSlot);
			}
		} else {
			targetSlot = toSlot;
			if (targetSlot == 72) {
				// In gameMode 12, a waste card still selected at dragPos[0] is toggled first.
				if (gameMode == 12 && dragPos[0] == 72) {
					toggleSelection(dragPos[0]);
				}
				cursorHeld = 0;
				targetSlot = 72;
				layoutCursor(anchorSlot);
			} else {
				// autoPlay is cleared before state 23, which lets undoMove run again.
				focusColumn = targetSlot;
				autoPlay = false;
				setState((byte) 23);
			}
		}
	}

	public static void resetTurn() {
		// % 1 yields 0 every time, so each move overwrites record 0 of cellSlots.
		cursorCol = (byte) (++cursorCol % 1);
		// cursorFrame counts undoable moves and is capped at 1.
		if (++cursorFrame > 1) {
			cursorFrame = 1;
		}
		autoPlay = false;
		hasFocus = false;
	}


	public static void undoMove() {
		// Returns when nothing is recorded or while autoPlay is still set.
		if (cursorFrame == 0 || autoPlay) {
			return;
		}
		cursorFrame--;
		if (--cursorCol < 0) {
			cursorCol = 0;
		}

		animating = true;
		autoPlay = true;
		// A column top raised to flags 3 by tryAutoMove gets its flags reset to 1 before the move
		// is replayed.
		if (hasFocus && cellSlots[cursorCol][0] < columnCount && columnCounts[cellSlots[cursorCol][0]] > 0) {
			tableau[cellSlots[cursorCol][0]][columnCounts[cellSlots[cursorCol][0]] - 1][0] = 1;
			cursorTarget = cellSlots[cursorCol][0];
			hasFocus = false;
		}
		// The second recorded slot is passed as fromSlot and the first as toSlot.
		startDrag(cellSlots[cursorCol][1], cellSlots[cursorCol][0], cellSlots[cursorCol][2]);
	}

	public static void releaseImages() {
		arrowSprite = null;
		handSprite = null;
		handImage = null;
		backgroundsImage = null;
		croupierSprite = null;
		croupierImage = null;
		chipPile = null;
		idleImage = null;
		cornerSprite = null;
		iconSheet = null;
		dealerAnim = null;
		particlesImage = null;
		dealSprite = null;
		cardsetSprite = null;
		// loadState 1 marks the in-game images as released.
		loadState = 1;
		System.gc();
	}

	public static void loadImages() {
		arrowSprite = new BitmapFont("/dialog_arrow");
		handImage = new BitmapFont();
		handImage.load("/hand", true, false);
		handImage.addRegion(0, 0, -1, -1);
		handSprite = new Frame(handImage);

		backgroundsImage = new BitmapFont();
		backgroundsImage.load("/backgrounds", true, false);
		backgroundsImage.selectVariant(level);

		// When blocked, the croupier, idle and jackpot images are not loaded, so croupierSprite
		// and chipPile stay as they were.
		if (!blocked) {

			croupierImage = new BitmapFont();
			croupierImage.load(("/croupier" + level), true, false);
			croupierImage.addRegion(0, 0, -1, -1);
			// 176 minus the level's offset: level 0 gives 127, so level must be 0 to 3.
			croupierY = 176 - croupierOffsets[level];
			croupierSprite = new Frame(croupierImage);
			croupierSprite.setPosition(0, croupierY);

			idleImage = new BitmapFont();
			idleImage.load("/zzz", true, false);
			chipPile = new Frame(idleImage);
			chipPile.firstFrame = -1;
			chipPile.lastFrame = -1;
			chipPile.setFrame(0);
			chipPile.setPosition(15, croupierY);

			jackpotImage = new BitmapFont();
			jackpotImage.load("/jackpot", true, false);
		}

		SolitaireCanvas.cornerSprite = new BitmapFont();
		SolitaireCanvas.cornerSprite.load("/ingame_menu", true, false);

		iconSheet = new BitmapFont();
		iconSheet.load("/zoomin", true, false);

		particlesImage = new BitmapFont();
		particlesImage.load("/particles", true, false);
		particlesImage.addRegion(0, 0, -1, -1);
		dealerAnim = new Frame(particlesImage);

		dealSprite = new BitmapFont();
		dealSprite.load("/new_cardset", true, false);
		dealSprite.addRegion(0, 0, -1, -1);
		dealSprite.addRegion(2, 0, -1, -1);
		cardsetSprite = new Frame(dealSprite);
		loadState = 0;
	}

	public static void loadMenuImages() {
		cardSprite = new BitmapFont();
		cardSprite.load("/selectgame", true, false);
		cardSprite.addRegion(0, 0, -1, -1);
		musicPlayer = new Frame(cardSprite);
		musicPlayer.setPosition(30, 25);

		SolitaireCanvas.buttonSprite = new BitmapFont();
		SolitaireCanvas.buttonSprite.load("/endgameicons", true, false);

		SolitaireCanvas.helpMenu = new BitmapFont();
		SolitaireCanvas.helpMenu.load("/winlosebkg", true, false);

		SolitaireCanvas.casinoIconsImage = new BitmapFont();
		SolitaireCanvas.casinoIconsImage.load("/casinoicons", true, false);
		SolitaireCanvas.casinoIconsImage.addRegion(0, 0, -1, -1);

		SolitaireCanvas.cbottomImage = new BitmapFont();
		SolitaireCanvas.cbottomImage.load("/cbottom", true, false);
		SolitaireCanvas.cbottomImage.addRegion(0, 0, -1, -1);
		for (int i = 0; i < 4; i++) {
			casinoImages[i] = new BitmapFont();
			casinoImages[i].load("/casino" + i, true, false);
		}

		// The splash image is loaded only when absent and is then drawn at once, so graphics must
		// already be set.
		if (splashImage == null) {
			splashImage = new BitmapFont();
			splashImage.load("/splash", true, false);
		}
		SolitaireCanvas.splashImage.draw(graphics, 0, 80, 80, 0, 0, 0);

	}

	/**
	 * Clearing splashImage makes the next loadMenuImages reload it; buttonSprite, helpMenu and
	 * cbottomImage stay loaded.
	 */
	public static void releaseMenuImages() {
		musicPlayer = null;
		cardSprite = null;
		SolitaireCanvas.casinoIconsImage = null;
		SolitaireCanvas.splashImage = null;
		for (int i = 0; i < 4; i++) {
			casinoImages[i] = null;
		}
		System.gc();
	}

}
