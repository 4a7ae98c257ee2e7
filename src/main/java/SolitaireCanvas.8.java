/*
 * Draws and animates a card-solitaire board on a MIDP GameCanvas, keeping all board state in
 * static fields shared by every method. Each card slot is a byte pair: index 0 holds flags, where
 * bit 0x01 marks the slot present, bit 0x02 face up and, in the waste, bit 0x04 highlighted, and
 * index 1 holds a 1-based card code. layoutColumn works out each column's height and collapse
 * count, which drawTableauColumn then reads to decide which cards to draw. The step*Animation
 * methods run once per tick, change animStep by one, shift cards between the two sides of
 * wasteCards and call renderFrame. computeRoundScore settles coins, level unlocks and high scores
 * at the end of a round, then calls saveState(3).
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class SolitaireCanvas extends GameCanvas implements Runnable {
	public static boolean gameOver2 = false;
	public static boolean paused2 = false;
	public static boolean running = true;
	public static int frameCounter = 0;
	public static String statusText;
	public static boolean cueSet;
	public static byte level;
	public static byte menuPhase;
	public static byte bestSlot = 0;
	public static BitmapFont fontSprite;
	public static boolean clicked;
	public static boolean blocked;
	public static boolean needsRepaint;
	public static boolean bonusAwarded;
	public static boolean animating;
	public static boolean finished;
	public static boolean busy;
	public static boolean redrawNeeded;
	public static boolean menuActive;
	public static BitmapFont iconSprite;
	public static BitmapFont dealSprite;
	public static BitmapFont brokeSprite;
	public static Frame handSprite;
	public static String[] labels;
	public static byte gameMode;
	public static Image tileImage;
	public static Graphics screenGraphics;
	public static boolean keyLocked;
	public static int moveCount = 0;
	public static boolean[] cellOpen;
	/**
	 * Coin totals at which computeRoundScore opens cellOpen[1..3]; index 0 is never checked by
	 * that loop.
	 */
	public static int[] scoreThresholds = {0, 1000, 10000, 100000};
	/**
	 * For each level, the gameMode whose bet rounds get a doubled bonus in computeRoundScore.
	 */
	public static int[] gameModes = {10, 11, 12, 9};
	/**
	 * Indexed by gameMode - 9; buildStatsText reads only the first four entries.
	 */
	public static int[] highScores = {0, 0, 0, 0, 0};
	public static int[] bestScores;
	public static int[] gamesWon;
	public static byte betIndex;
	/**
	 * Indexed by betIndex 0..8, as is betTable; the stake of a bet round is betTable[betIndex] *
	 * intPower(10, level).
	 */
	public static int[] multipliers = {3, 4, 5, 6, 8, 10, 13, 16, 20};
	public static int[] betTable = {10, 20, 35, 50, 65, 80, 100, 115, 135};
	/**
	 * Indexed by gameMode - 9 and used as the divisor of the round bonus.
	 */
	public static int[] timeLimits = {200, 200, 330, 330};
	public static byte cursorCol;
	public static byte[] cellCounts;
	public static byte[] columnCounts;
	public static byte[][] bonusCells;
	/**
	 * Entries below cardTotal form the stock side and are drawn as a back stack; entries from
	 * cardTotal upward are the dealt cards.
	 */
	public static byte[][] wasteCards;
	/**
	 * Indexed [column][position][flags or code], with position 0 at the bottom of the column.
	 */
	public static byte[][][] tableau;
	public static byte[][][] foundations;
	public static byte[] cardOrder;
	public static byte[] heldCard;
	public static byte cardTotal;
	public static byte wasteCount;
	public static byte historyCount;
	public static int[] columnHeights;
	public static byte[] blockedFlags;
	public static byte[] columnRunLength;
	public static int minScoreLimit;
	public static int animEndStep;
	public static int animStep;
	public static byte wasteMode;
	public static byte cursorTarget;
	public static byte cursorVisible;
	public static boolean hintRequest;
	public static byte dragOffset;
	public static byte sourceIndex;
	public static byte targetSlot;
	public static int handX;
	public static int handY;
	public static byte dropCount;
	public static byte cursorHeld;
	public static int coins = 100;
	public static int scoreValue;
	public static byte deckSeed;
	/**
	 * 65 is 0x41, so bit 0x01 (first three columns use the shorter height cap) starts set and bit
	 * 0x08 (bet round) starts clear.
	 */
	public static byte flags = 65;
	public static boolean animationsOn;
	public static boolean isSelling;
	public static int dealCount;
	public static boolean autoFlip;
	public static int cellWidth;
	public static int cardGap;
	public static int foundationGap;
	public static int cellGap;
	public static int margin;
	public static int boardX;
	public static int baseY;
	public static int foundationX;
	public static int foundationY;
	public static int columnBaseX;
	public static int cursorY;
	public static int dragOffsetX;
	public static int cellHeight;
	/**
	 * Column height caps used by layoutColumn: index 0 for columns 0..2 when flags bit 0x01 is
	 * set, index 1 otherwise.
	 */
	public static byte[] drawOffsets = {90, 0x7C};
	public static int moveDistance;
	public static byte savedWasteCount;
	public static int bonus;
	public static int totalDelta;
	public static int pendingScore;
	/**
	 * Four stats lines for each of four modes, filled by buildStatsText.
	 */
	public static String[] slotLabels = new String[16];

	/**
	 * Sets columnHeights[col] to the column's pixel height and blockedFlags[col] to how many
	 * face-up cards must collapse so the column fits its cap; columnRunLength[col] gets the length
	 * of the alternating run ending at the top card.
	 */
	public static void layoutColumn(int col)
	{
		int faceUpCount = 0, inRun = 1, flippedTop = 0;

		columnRunLength[col] = 1;

		// temporarily mark the top card as face up so it is counted
		if(columnCounts[col] > 0 && (tableau[col][columnCounts[col] - 1][0] & 2) == 0)
		{
			tableau[col][columnCounts[col] - 1][0] = 3;
			flippedTop = 1;
		}

		for(int i = columnCounts[col] - 1; i >= 0; --i)
		{
			if((tableau[col][i][0] & 2) != 0)
			{
				faceUpCount++;
				// inRun drops to 0 at the first break, so only the unbroken sequence under the top
				// card is counted.
				if(i != columnCounts[col] - 1 && inRun != 0)
				{
					// The run continues while the card above is exactly one rank lower in its low
					// four bits and differs in bit 0x10.
					if((tableau[col][i + 1][1] & 0xF) == (tableau[col][i][1] & 0xF) - 1 && (tableau[col][i + 1][1] & 0x10) != (tableau[col][i][1] & 0x10))
						columnRunLength[col]++;
					else inRun = 0;
				}
			}
		}

		int faceDownCount = columnCounts[col] - faceUpCount;

		// Face-down cards take 2 px, each face-up card after the first takes 8 px, and the first
		// face-up card takes cardGap. Example: 3 down, 4 up, cardGap 23 gives 6 + 24 + 23 = 53.
		columnHeights[col] = faceDownCount * 2 + (faceUpCount * 8 - 8) + cardGap;

		byte maxHeight = drawOffsets[1];
		if (gameMode == 11)
			maxHeight = 114;
		if((flags & 0x01) != 0 && col < 3)
			maxHeight = drawOffsets[0];

		// A blocked board overrides every other cap with 75.
		maxHeight = (byte)(blocked ? 75 : maxHeight);

		if(maxHeight - 4 < columnHeights[col])
		{
			// Counts the 8 px steps over the cap, margin included. Example: cap 124 and height 140
			// give (140 - 124 + 4) >> 3 = 2 collapsed cards, and the height is clamped to 124.
			blockedFlags[col] = (byte)((columnHeights[col] - maxHeight + 4) >> 3);
			columnHeights[col] = maxHeight;
		}
		else blockedFlags[col] = 0;

		if(flippedTop != 0) tableau[col][columnCounts[col] - 1][0] = 1;

	}
	
	/**
	 * Redraws one column inside its own clip, drawing face-up cards 8 px apart and replacing
	 * collapsed cards with a 4 px striped marker.
	 */
	public static void drawTableauColumn(int col)
	{
		int clipHeight = blocked ? 80 : 124;

		screenGraphics.setClip(boardX + col * (cellWidth + cellGap), baseY, cellWidth, clipHeight);
		drawBackground();

		// A missing bottom card means the column is empty, so only the background is left.
		if((tableau[col][0][0] & 1) == 0) return;

		int faceUpY = baseY;
		int off = 0;
		for (int y = 0; y < columnCounts[col]; y++)
		{
			if ((tableau[col][y][0] & 2) == 0)
			{
				// Face-down cards use absolute 2 px steps from baseY, and faceUpY tracks where the
				// face-up part starts.
				drawCard((byte) 13, boardX + col * (cellWidth + cellGap), baseY + y * 2, false);
				faceUpY += 2;
			}
			else
			{
				// For the target column, a run that is too short to collapse is widened to the
				// whole column, which makes the skip test below apply from the bottom of the
				// column.
				if(targetSlot == col && columnRunLength[col] == blockedFlags[col] + 1) columnRunLength[col] = columnCounts[col];
				else if(!blocked && targetSlot == col && (columnRunLength[col] - 2) >> 1 < (blockedFlags[col] + 1)) columnRunLength[col] = columnCounts[col];
				// A face-up card is skipped either when the column is not targeted and the card is
				// one of the blockedFlags cards just under the top card, or when the column is
				// targeted and the card is one of the blockedFlags cards starting one above the
				// base of the run.
				if((blockedFlags[col] > 0 && columnRunLength[col] > 2 && targetSlot != col && y < columnCounts[col] - 1 && y >= columnCounts[col] - 1 - blockedFlags[col] && columnRunLength[col] > 2) || (targetSlot == col && y < columnCounts[col] - columnRunLength[col] + 1 + blockedFlags[col] && y >= columnCounts[col] - columnRunLength[col] + 1 && columnRunLength[col] > 2))
				{
					// collapsed cards are shown as a single marker line group
					if((targetSlot != col && y == columnCounts[col] - 2) || (targetSlot == col && y == columnCounts[col] - columnRunLength[col] + 1))
					{
						screenGraphics.setColor(0x00, 0x00, 0x00);
						screenGraphics.drawLine(boardX + col * (cellWidth + cellGap) + 1, faceUpY + off, boardX + col * (cellWidth + cellGap) + cellWidth - moveCount, faceUpY + off);
						screenGraphics.setColor(0xFF, 0x00, 0x00);
						screenGraphics.drawLine(boardX + col * (cellWidth + cellGap) + 1, faceUpY + off + 2, boardX + col * (cellWidth + cellGap) + cellWidth - moveCount, faceUpY + off + 2);
						screenGraphics.setColor(0xFF, 0xFF, 0xFF);
						screenGraphics.drawLine(boardX + col * (cellWidth + cellGap) + 1, faceUpY + off + 1, boardX + col * (cellWidth + cellGap) + cellWidth - moveCount, faceUpY + off + 1);
						screenGraphics.drawLine(boardX + col * (cellWidth + cellGap) + 1, faceUpY + off + 3, boardX + col * (cellWidth + cellGap) + cellWidth - moveCount, faceUpY + off + 3);
						off += 4;
					}
				}
				else
				{
					drawCard((byte)(tableau[col][y][1] - 1), boardX + col * (cellWidth + cellGap), faceUpY + off, false);
					off += 8;
				}
			}
		}

		// Only a blocked board raises hintRequest here; it is never cleared in this method.
		if(blocked) hintRequest = true;
	}

	/**
	 * Scans down from the top of the foundation and draws only the highest present card; an empty
	 * foundation leaves just the background.
	 */
	public static void drawFoundation(int fnd)
	{
		screenGraphics.setClip(foundationX + fnd * (cellWidth + foundationGap), foundationY, cellWidth, cardGap);
		drawBackground();

		for (int i = cellCounts[fnd] - 1; i > -1; i--)
		{
			if ((foundations[fnd][i][0] & 1) != 0)
			{
				drawCard((byte) (foundations[fnd][i][1] - 1), foundationX + fnd * (cellWidth + foundationGap), foundationY, false);
				break;
			}
		}
	}

	public static void drawReserve(int rcol)
	{
		// Reserve cells share the foundation row and are clipped to one card.
		screenGraphics.setClip(columnBaseX + rcol * (cellWidth + cellGap), foundationY, cellWidth, cardGap);
		drawBackground();

		if((bonusCells[rcol][0] & 1) != 0)
		{
			drawCard((byte) (bonusCells[rcol][1] - 1), columnBaseX + rcol * (cellWidth + cellGap), foundationY, false);
		}
	}
	
	/**
	 * Draws the stock at a fixed spot, with extra backs offset by 1 px at 16 and 24 history
	 * entries to show depth, and the last card of cardOrder on top.
	 */
	public static void drawStock()
	{
		screenGraphics.setClip(112, 1, cellWidth + 2, cardGap + 2);
		drawBackground();

		if(historyCount >= 24) drawCard((byte) 13, 112, 1, false);
		if(historyCount >= 16) drawCard((byte) 13, 113, 2, false);
		if(historyCount > 0) drawCard((byte)(cardOrder[historyCount - 1] - 1), 114, 3, false);

		cursorTarget = -1;
	}

	public static void drawWaste()
	{
		// The clip spans the stock pile and the dealt-card fan beside it.
		screenGraphics.setClip(columnBaseX, cursorY, cellWidth * 2 + margin, cardGap + 2);
		drawBackground();

		dropCount = 0;
		dropCount = (byte) dealCount;
		int x = 0;

		// the last dealt cards, newest first
		for (int i = cardTotal + dropCount, end = i - dropCount; --i >= end; x++)
			drawCard((byte)(wasteCards[i][1] - 1), columnBaseX + (cellWidth + margin + (gameMode == 12 ? 1 : 0)) + x * 8, cursorY, (wasteCards[i][0] & 4) != 0);

		// An empty or missing stock, or wasteMode 1, shows a cross, except in mode 9 and in mode
		// 12 while deckSeed is below 2.
		if(cardTotal == 0 || (wasteCards[0][0] & 1) == 0 || wasteMode == 1) 
		{
			if((gameMode != 9) && (gameMode != 12 || deckSeed >= 2))
			{
				screenGraphics.setColor(0x000000);
				screenGraphics.drawLine(columnBaseX + 1, cursorY + 1, columnBaseX + cellWidth - 5 + 1, cursorY + cardGap - 3 + 1);
				screenGraphics.drawLine(columnBaseX + cellWidth - 5 + 1, cursorY + 1, columnBaseX + 1, cursorY + cardGap - 3 + 1);
			}
		}
		else
		{
			// The stack is shifted by (cardTotal - 1) >> 3 px. Example: cardTotal 20 gives 2, so
			// backs sit at offsets 0 and 1 and the top card at 2.
			if(cardTotal >= 16) drawCard((byte) 13, columnBaseX + ((cardTotal - 1) >> 3) - 2, cursorY + ((cardTotal - 1) >> 3) - 2, false);
			if(cardTotal >= 8) drawCard((byte) 13, columnBaseX + ((cardTotal - 1) >> 3) - 1, cursorY + ((cardTotal - 1) >> 3) - 1, false);
			// Mode 12 shows the stock's top card face, while the other modes show a back.
			if(gameMode == 12) drawCard((byte)(wasteCards[cardTotal - 1][1] - 1), columnBaseX + ((cardTotal - 1) >> 3), cursorY + ((cardTotal - 1) >> 3), (wasteCards[cardTotal - 1][0] & 4) != 0);
			else drawCard((byte) 13, columnBaseX + ((cardTotal - 1) >> 3), cursorY + ((cardTotal - 1) >> 3), false);
		}
	}
	
	/**
	 * Tiles are 15 px wide but step 14 px in the sheet, so tile 2 starts at x 28; tile 3 is drawn
	 * with tile 2's strip.
	 */
	public static void drawTileImage(Graphics graphics, byte tile, int drawX, int drawY) {
		if(tile == 3) tile = (byte)0x2;
		graphics.drawRegion(tileImage, tile * 15 - tile, 0, 15, 23, 0, drawX, drawY, 0);
	}
	
	/**
	 * Code 13 draws the back tile for the current level. Other codes pick a frame: 30 when bit
	 * 0x10 is set, plus 13 when bit 0x20 is clear, plus the low four bits. Example: 0x13 gives 30
	 * + 13 + 3 = 46, and 0x25 gives 5.
	 */
	public static void drawCard(byte col, int drawX, int drawY, boolean high) {
		if(col == 13) 
		{
			drawTileImage(screenGraphics, level, drawX, drawY);
			return;
		}
		if (((col & 0x10) >> 4) == 0)
		{
			int frame = 0;
			
			if ((col & 0x20) == 0) 
				frame += 13;
			
			frame += (col & 0xf);
			if(high) dealSprite.flipped = 1;
			else dealSprite.flipped = 0;
			dealSprite.drawFrame(screenGraphics, frame, drawX, drawY, 0, 0, 0);
		}
		else
		{
			int frame = 30;
			
			if ((col & 0x20) == 0) 
				frame += 13;
			
			frame += (col & 0xf);
			if(high) dealSprite.flipped = 3;
			else dealSprite.flipped = 2;
			dealSprite.drawFrame(screenGraphics, frame, drawX, drawY, 0, 0, 0);
		}
	}

	/**
	 * This is called once per tick with animStep counting down from 6. Step 6 lifts the card below
	 * cardTotal out of the waste, and step 2 puts it back. handX nets to zero (+moveDistance +21
	 * -21 -moveDistance), and so does handY (+moveDistance +2 -2 -moveDistance).
	 */
	public static void stepMoveAnimation() {
		switch(animStep)
		{
		case 6:
			// Uses the same depth offset as drawWaste, so the hand starts on the stock's top card.
			moveDistance = cardTotal >> 3;
			handX += moveDistance;
			handY += moveDistance;
			cursorVisible = 1;
			renderFrame();
			// The card is taken at the decremented cardTotal, so it leaves the stock side; the
			// entries above it shift down and the last slot is cleared.
			cardTotal--;
			heldCard[0] = wasteCards[cardTotal][1];
			dragOffset = 1;
			for (int i = cardTotal; i < wasteCount - 1; i++)
			{
				wasteCards[i][1] = wasteCards[i + 1][1];
				wasteCards[i][0] = wasteCards[i + 1][0];
			}
			wasteCards[wasteCount - 1][1] = 0;
			wasteCards[wasteCount - 1][0] = 0;
			wasteCount--;
			// Only a single dealt card sets autoFlip.
			if(dropCount == 1) autoFlip = true;
			else
			{
				autoFlip = false;
			}
			tickWaitTimer();
			break;
		case 5:
		case 4:
		case 3:
			cursorVisible = 1;
			handX += 7;
			cursorTarget = 72;
			renderFrame();
			break;
		case 2:
			wasteCount++;
			int j = wasteCount - 1;
			// Makes room at the new cardTotal, moving an entry up only when the entry below it is
			// present, then puts the held card there face up as the first dealt card.
			for (; j > cardTotal; j--)
			{
				if ((wasteCards[j - 1][0] & 0x01) != 0)
				{
					wasteCards[j][1] = wasteCards[j - 1][1];
					wasteCards[j][0] = wasteCards[j - 1][0];
				}
			}
			dealCount = 1;
			wasteCards[j][1] = heldCard[0];
			wasteCards[j][0] = 3;
			dragOffset = 0;
			handX -= 7;
			handY += 2;
			cursorVisible = 1;
			renderFrame();
			cursorTarget = -1;
			break;
		case 1:
			handX -= 7;
			handY--;
			cursorVisible = 1;
			cursorTarget = 72;
			renderFrame();
			break;
		case 0:
			handX -= 7;
			handY--;
			handX -= moveDistance;
			handY -= moveDistance;
			cursorVisible = 1;
			cursorTarget = 72;
			renderFrame();
			break;
		default:
			break;
		}
		animStep--;
	}

	/**
	 * Reverses a deal in four ticks: step 6 jumps straight to 4, and the first dealt card at
	 * cardTotal is lifted out, carried 21 px left and put back at cardTotal face down.
	 */
	public static void stepUndoAnimation() {
		if(animStep == 6) animStep = 4;
		switch(animStep)
		{
		case 4:
			heldCard[0] = wasteCards[cardTotal][1];
			dragOffset = 1;
			for (int i = cardTotal; i < wasteCount - 1; i++)
			{
				wasteCards[i][1] = wasteCards[i + 1][1];
				wasteCards[i][0] = wasteCards[i + 1][0];
			}
			wasteCards[wasteCount - 1][1] = 0;
			wasteCards[wasteCount - 1][0] = 0;
			wasteCount--;
			tickWaitTimer();
			cursorHeld = 0;
			break;
		case 3:
		case 2:
		case 1:
			cursorVisible = 1;
			handX -= 7;
			cursorTarget = 72;
			renderFrame();
			break;
		case 0:
			wasteCount++;
			int i = wasteCount - 1;
			for (; i > cardTotal; i--)
			{
				if ((wasteCards[i - 1][0] & 0x01) != 0)
				{
					wasteCards[i][1] = wasteCards[i - 1][1];
					wasteCards[i][0] = wasteCards[i - 1][0];
				}
			}
			// Flags 1 leaves the card present but face down, and incrementing cardTotal moves it
			// onto the stock side.
			wasteCards[i][1] = heldCard[0];
			wasteCards[i][0] = 1;
			cardTotal++;
			cursorVisible = 1;
			cursorTarget = 72;
			tickWaitTimer();
			renderFrame();
			dragOffset = 0;
			if(dropCount == 1)
			{
				autoFlip = true;
			}
			else
			{
				autoFlip = false;
			}
			cursorHeld = 1;
			animating = false;
			break;
		default:
			break;
		}
		animStep--;
	}

	/**
	 * Runs in two directions. Without animating, animStep counts down from 5: the face-up bits are
	 * cleared, all cards move to the stock side through savedWasteCount, and they are restored at
	 * step 0. With animating, animStep counts up from 0 and the sheet frames play 3 back to 0.
	 */
	public static void stepDealAnimation() {
		switch(animStep)
		{
		case 5:
			if (!animating)
			{
				cursorVisible = 0;
				if (gameMode == 9)
				{
					// Mode 9 clears the face-up bit on every present card, stopping at the first
					// gap or after 24 entries; other modes clear it only on the first card.
					for (int i = 0; i < 24 && (wasteCards[i][0] & 0x01) != 0; i++)
					{
						wasteCards[i][0] &= ~0x02;
					}
				}
				else wasteCards[0][0] &= ~0x02;
				savedWasteCount = wasteCount;
				wasteCount = 0;
				cardTotal = 0;
				tickWaitTimer();
				cursorTarget = 72;
			}
			else
			{
				cursorTarget = 72;
				cursorVisible = 1;
				cursorHeld = 0;
				// Puts the hand one column to the right of the stock and cellHeight below it
				// before control passes to state 2.
				handX = columnBaseX + dragOffsetX + cellWidth + cellGap + 4;
				handY = cursorY + cellHeight;
				dealCount = 1;
				renderFrame();
				animating = false;
				setState((byte) 2);
			}
			break;
		case 4:
			renderFrame();
			iconSprite.drawAnimFrame(screenGraphics, 4 + level * 2, 0, columnBaseX, cursorY, 0, 0, 0);
			break;
		case 3:
			renderFrame();
			iconSprite.drawAnimFrame(screenGraphics, 4 + level * 2, 1, columnBaseX, cursorY, 0, 0, 0);
			break;
		case 2:
			renderFrame();
			iconSprite.drawAnimFrame(screenGraphics, 4 + level * 2, 2, columnBaseX, cursorY, 0, 0, 0);
			break;
		case 1:
			renderFrame();
			iconSprite.drawAnimFrame(screenGraphics, 4 + level * 2, 3, columnBaseX, cursorY, 0, 0, 0);
			break;
		case 0:
			if(!animating) 
			{
				cursorTarget = 72;
				handX = columnBaseX + dragOffsetX;
				cursorVisible = 1;
				cursorHeld = 1;
				cardTotal = wasteCount = savedWasteCount;
			}
			cursorTarget = 72;
			renderFrame();
			if(!animating) setState((byte) 2); 
			else 
			{
				// Marks every present card face up and empties the stock side, so the upward
				// frames start from the dealt view.
				for (int i = 0; i < 24 && (wasteCards[i][0] & 0x01) != 0; i++) 
				{
					wasteCards[i][0] |= 0x02;
				}
				cardTotal = 0;
				cursorVisible = 0;
				cursorTarget = 72;
			}
			break;
		default:
			break;
		}
		if(!animating) animStep--;
		else animStep++;
	}
	
	/**
	 * At animEndStep the card at sourceIndex is handed to removeCard with the hand placed on it.
	 * At step 1 addCard puts it back, and its top entry is forced face up.
	 */
	public static void stepRestoreAnimation() {
		if(animStep == animEndStep)
		{
			handSprite.flipped = ((byte) -1);
			handSprite.sequence = ((byte) 0);
			handSprite.setPosition(handX, handY);
			handSprite.setFrame(11 + level * 2);
			cursorVisible = 0;
			cursorTarget = sourceIndex;
			removeCard(sourceIndex);
		}
		else 
		{
			renderFrame();
			screenGraphics.setClip(0, 0, 132, 176);
			if(animStep == 1)
			{
				addCard(sourceIndex);
				tableau[sourceIndex][columnCounts[sourceIndex] - 1][0] = 3;
				cursorTarget = sourceIndex;
				renderFrame();
			}
			if(animStep == 0)
			{
				cursorVisible = 1;
				renderFrame();
			}
		}
		animStep--;
	}

	/**
	 * At animEndStep the hand is placed on the stock. At step 1 the stock's top card moves to the
	 * dealt side face up and dealCount becomes 1.
	 */
	public static void stepSaveAnimation() {
		if(animStep == animEndStep)
		{
			handSprite.flipped = ((byte) -1);
			handSprite.sequence = ((byte) 0);
			handSprite.setPosition(columnBaseX, cursorY);
			handSprite.setFrame(3 + level * 2);
			cursorVisible = 0;
			cursorTarget = 72;
		}
		else {
			if(animStep == 1)
			{
				cardTotal--;
				wasteCards[cardTotal][0] |= 0x02;
				dealCount = 1;
				cursorTarget = 72;
			}
			renderFrame();
			screenGraphics.setClip(0, 0, 132, 176);
			handSprite.paint(screenGraphics);
			if(animStep == 0) cursorVisible = 1;
		}
		animStep--;
	}

	public static void stepNewGameAnimation() {
		if(animStep == animEndStep)
		{
			handSprite.flipped = ((byte) -1);
			handSprite.sequence = ((byte) 0);
			handSprite.setPosition(columnBaseX, cursorY);
			handSprite.setFrame(4 + level * 2);
			cursorVisible = 0;
			removeCard(72);
			// With the decrement at the end, the first call uses three steps. Example: animEndStep
			// 6 leaves animStep at 3; animEndStep 2 reaches 0 within the same call, so the block
			// below also runs at once.
			animStep -= 2;
			cursorTarget = 72;
		}
		if(animStep == 0)
		{
			cursorVisible = 1;
			cursorHeld = 1;
			handX = columnBaseX + dragOffsetX;
			animating = false;
			addCard(72);
			cardTotal++;
			tickWaitTimer();
			cursorTarget = 72;
			renderFrame();
		}
		else 
		{
			renderFrame();
			screenGraphics.setClip(0, 0, 132, 176);
			handSprite.paint(screenGraphics);
		}
		animStep--;
	}

	/**
	 * Fills slotLabels with four lines for each of modes 0..3, only the last of which ends in a
	 * newline.
	 */
	public static void buildStatsText()
	{
		int n = 0;
		for (int p = 0; p < 4; p++)
		{
			slotLabels[n++] = labels[127].toUpperCase() + ":  " + highScores[p] + "$";
			slotLabels[n++] = labels[128].toUpperCase() + " " + gamesWon[p];
			slotLabels[n++] = labels[129].toUpperCase() + " " + bestScores[p];
			// Gives the percentage with integer division and 0 when bestScores is 0. Example: 3
			// and 8 give 300 / 8 = 37.
			slotLabels[n++] = labels[130].toUpperCase() + " " + ((bestScores[p] == 0) ? 0 : gamesWon[p] * 100 / bestScores[p]) + "%\n";
		}
	}

	public static void computeRoundScore()
	{
		bonus = 0;
		totalDelta = 0;
		needsRepaint = false;
		// Flags bit 0x08 selects a bet round. Otherwise scoreValue is dropped and pendingScore is
		// forced to 52, so the bonus branch below is always taken.
		if ((flags & 0x08) != 0)
		{
			animationsOn = false;
			pendingScore = scoreValue / (multipliers[betIndex] * intPower(10, level));
			if (gameMode == 10) pendingScore += 17;
		}
		else
		{
			isSelling = false;
			scoreValue = 0;
			pendingScore = 52;
		}

		if (pendingScore >= 52)
		{
			int bonusLevel = 4;
			if ((flags & 0x08) != 0) bonusLevel = level;
			else
			{
				// bonusLevel becomes the highest open level below 4. At least one cellOpen entry must be
				// true, or the index goes negative.
				do
				{
					bonusLevel--;
				}
				while (!cellOpen[bonusLevel]);
				betIndex = 8;
			}
			// Example: bonusLevel 0 and gameMode 9 give 135 * 1 * 1000 / 200 = 675. That rounds down to
			// 670, and level 0 adds 500 for 1170.
			bonus = (betTable[8] * intPower(10, bonusLevel) * 1000) / timeLimits[gameMode - 9];
			bonus -= bonus % 10;
			if (level == 0) bonus += 500;
			// The doubling applies only in bet rounds, when the mode matches gameModes for the
			// current level.
			if (gameMode == gameModes[level] && (flags & 0x08) != 0) bonus += bonus;
		}
		else if (pendingScore < minScoreLimit + ((gameMode == 10) ? 17 : 0)) scoreValue = 0;

		if ((flags & 0x08) != 0) totalDelta = scoreValue + bonus;
		else totalDelta = bonus;

		if (scoreValue == 0 && (flags & 0x08) != 0) totalDelta -= betTable[betIndex] * intPower(10, level);

		// The stake is added back, so a zero-score round changes coins only by bonus, while a
		// scoring round adds scoreValue + bonus + stake.
		if ((flags & 0x08) != 0) coins += totalDelta + (betTable[betIndex] * intPower(10, level));
		else
		{
			coins += totalDelta;
			betIndex = 0;
		}

		if (coins > 999999999) coins = 999999999;

		// unlock the next level whose threshold has been reached
		bonusAwarded = false;
		// Because of the break, at most one level opens per round, and bestSlot records which one.
		for (int p = 1; p < 4; p++)
		{
			if (!cellOpen[p] && scoreThresholds[p] <= coins)
			{
				bonusAwarded = true;
				cellOpen[p] = true;
				bestSlot = (byte) p;
				break;
			}
		}

		if ((flags & 0x08) != 0 || bonus > 0)
		{
			if (gameMode == 10) pendingScore -= 17;
			// The check uses pendingScore without the mode 10 offset, and it compares scoreValue +
			// bonus but stores totalDelta.
			if ((pendingScore >= 28 || minScoreLimit <= pendingScore) && scoreValue + bonus > highScores[gameMode - 9])
			{
				if ((flags & 0x08) != 0) highScores[gameMode - 9] = totalDelta;
				else highScores[gameMode - 9] = totalDelta;
				needsRepaint = true;
			}
		}

		saveState((byte) 3);
	}
}
