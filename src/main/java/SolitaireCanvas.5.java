/*
 * Deals a solitaire layout one step per call, driven by the countdown counter animStep, and draws
 * cards at random through drawRandomCard. Each deal step writes a [flag, value] pair into tableau
 * or wasteCards and bumps columnSizes for the column it fills. Each step also sets cursorTarget
 * and then decrements animStep, so callers repeat the call with the counter falling from 40. Step
 * 40 calls resetDeck before any draw, and random is set to null once the last card of the deal is
 * drawn.
 */
import java.util.Random;
import javax.microedition.lcdui.game.GameCanvas;

public class SolitaireCanvas
extends GameCanvas
implements Runnable {
    public static boolean paused = false;
    public static boolean started = false;
    public static boolean isRunning = true;
    public static boolean dirty = false;
    public static BitmapFont draggedPile = null;
    public static boolean faceUpDealt;
    /**
     * Card count per tableau column, incremented once for every card dealt into that column.
     */
    public static byte[] columnSizes;
    /**
     * One flag per card index 0 to 51; drawRandomCard clears a flag when it takes that card.
     */
    public static boolean[] cardAvailable;
    /**
     * Stock of 24 entries, each holding a flag in slot 0 and a card value in slot 1.
     */
    public static byte[][] wasteCards;
    /**
     * Indexed as [column][row][slot], with slot 0 holding the card flag and slot 1 the card value.
     */
    public static byte[][][] tableau;
    public static byte selectedColumn;
    public static Random random;
    /**
     * Number of cards still flagged in cardAvailable; drawRandomCard divides by it and decrements
     * it.
     */
    public static byte deckSize;
    public static int animEndStep;
    /**
     * Step counter that both deal methods switch on and decrement once per call.
     */
    public static int animStep;
    public static byte cursorTarget;
    public static byte cursorVisible;

    /**
     * Column and row come from animEndStep - animStep; with animEndStep at 40, steps 40 to 13 deal
     * column c rows 0 to c (28 cards), step 12 fills the stock and steps 11 to 5 flip each
     * column's top card.
     */
    public static void dealNext() {
        switch (animStep) {
            case 0: 
            case 1: 
            case 2: 
            case 3: {
                // With animEndStep at 40, steps 3, 2, 1 and 0 give (0<<4)+8=8, 24, 40 and 56.
                cursorTarget = (byte)((animEndStep - animStep - 37 << 4) + 8);
                break;
            }
            case 4: {
                cursorTarget = 72;
                break;
            }
            case 5: 
            case 6: 
            case 7: 
            case 8: 
            case 9: 
            case 10: 
            case 11: {
                // Column c's top card sits at row c, so OR-ing in 2 turns its flag from 1 into 3,
                // the value dealFaceUp writes for its cards.
                tableau[animEndStep - animStep - 29][animEndStep - animStep - 29][0] |= 2;
                cursorTarget = (byte)(animEndStep - animStep - 29);
                break;
            }
            case 12: {
                for (int i = 0; i < 24; ++i) {
                    wasteCards[i][1] = cardValues[drawRandomCard()];
                    wasteCards[i][0] = 1;
                }
                // All 52 cards have been drawn by this step, so random is cleared; drawRandomCard
                // would fail until it is assigned again.
                random = null;
                cursorTarget = 72;
                break;
            }
            case 13: {
                tableau[6][6][0] = 1;
                tableau[6][6][1] = cardValues[drawRandomCard()];
                columnSizes[6]++;
                cursorTarget = 6;
                break;
            }
            case 14: 
            case 15: {
                tableau[animEndStep - animStep - 20][5][0] = 1;
                tableau[animEndStep - animStep - 20][5][1] = cardValues[drawRandomCard()];
                columnSizes[animEndStep - animStep - 20]++;
                cursorTarget = (byte)(animEndStep - animStep - 20);
                break;
            }
            case 16: 
            case 17: 
            case 18: {
                tableau[animEndStep - animStep - 18][4][0] = 1;
                tableau[animEndStep - animStep - 18][4][1] = cardValues[drawRandomCard()];
                columnSizes[animEndStep - animStep - 18]++;
                cursorTarget = (byte)(animEndStep - animStep - 18);
                break;
            }
            case 19: 
            case 20: 
            case 21: 
            case 22: {
                tableau[animEndStep - animStep - 15][3][0] = 1;
                tableau[animEndStep - animStep - 15][3][1] = cardValues[drawRandomCard()];
                columnSizes[animEndStep - animStep - 15]++;
                cursorTarget = (byte)(animEndStep - animStep - 15);
                break;
            }
            case 23: 
            case 24: 
            case 25: 
            case 26: 
            case 27: {
                tableau[animEndStep - animStep - 11][2][0] = 1;
                tableau[animEndStep - animStep - 11][2][1] = cardValues[drawRandomCard()];
                columnSizes[animEndStep - animStep - 11]++;
                cursorTarget = (byte)(animEndStep - animStep - 11);
                break;
            }
            case 28: 
            case 29: 
            case 30: 
            case 31: 
            case 32: 
            case 33: {
                // With animEndStep at 40, step 33 gives column 40-33-6=1 and step 28 gives column
                // 6, all in row 1.
                tableau[animEndStep - animStep - 6][1][0] = 1;
                tableau[animEndStep - animStep - 6][1][1] = cardValues[drawRandomCard()];
                columnSizes[animEndStep - animStep - 6]++;
                cursorTarget = (byte)(animEndStep - animStep - 6);
                break;
            }
            case 34: 
            case 35: 
            case 36: 
            case 37: 
            case 38: 
            case 39: {
                // With animEndStep at 40, step 39 deals row 0 of column 1 and step 34 row 0 of
                // column 6.
                tableau[animEndStep - animStep][0][0] = 1;
                tableau[animEndStep - animStep][0][1] = cardValues[drawRandomCard()];
                columnSizes[animEndStep - animStep]++;
                cursorTarget = (byte)(animEndStep - animStep);
                break;
            }
            case 40: {
                // resetDeck runs before the first draw of the deal, and cursorVisible is cleared
                // at the same step.
                resetDeck();
                tableau[0][0][0] = 1;
                tableau[0][0][1] = cardValues[drawRandomCard()];
                columnSizes[0]++;
                cursorTarget = 0;
                cursorVisible = 0;
            }
        }
        // dealFaceUp renders on every call, but this method draws a frame only while isRunning or
        // dirty is set; the counter falls either way.
        if (isRunning || dirty) {
            renderFrame();
        }
        --animStep;
    }

    /**
     * Deals by anti-diagonals: with animEndStep at 40, steps 40 to 13 leave column c holding 7-c
     * cards, all with flag 3. Step 12 fills the stock, and steps 11 down to 0 only render and
     * count down.
     */
    public static void dealFaceUp() {
        switch (animStep) {
            case 12: {
                wasteCards[0][1] = cardValues[drawRandomCard()];
                // Only the first stock entry gets flag 1; the other 23 get 3.
                wasteCards[0][0] = 1;
                for (int i = 1; i < 24; ++i) {
                    wasteCards[i][1] = cardValues[drawRandomCard()];
                    wasteCards[i][0] = 3;
                }
                random = null;
                cursorTarget = 72;
                break;
            }
            case 13: 
            case 14: 
            case 15: 
            case 16: 
            case 17: 
            case 18: 
            case 19: {
                // With animEndStep at 40, step 19 writes column 0 row 6 and step 13 writes column
                // 6 row 0.
                tableau[animEndStep - animStep - 21][animStep - 13][0] = 3;
                tableau[animEndStep - animStep - 21][animStep - 13][1] = cardValues[drawRandomCard()];
                columnSizes[animEndStep - animStep - 21]++;
                cursorTarget = (byte)(animEndStep - animStep - 21);
                faceUpDealt = true;
                break;
            }
            case 20: 
            case 21: 
            case 22: 
            case 23: 
            case 24: 
            case 25: {
                tableau[animEndStep - animStep - 15][animStep - 20][0] = 3;
                tableau[animEndStep - animStep - 15][animStep - 20][1] = cardValues[drawRandomCard()];
                columnSizes[animEndStep - animStep - 15]++;
                cursorTarget = (byte)(animEndStep - animStep - 15);
                faceUpDealt = true;
                break;
            }
            case 26: 
            case 27: 
            case 28: 
            case 29: 
            case 30: {
                tableau[animEndStep - animStep - 10][animStep - 26][0] = 3;
                tableau[animEndStep - animStep - 10][animStep - 26][1] = cardValues[drawRandomCard()];
                columnSizes[animEndStep - animStep - 10]++;
                cursorTarget = (byte)(animEndStep - animStep - 10);
                faceUpDealt = true;
                break;
            }
            case 31: 
            case 32: 
            case 33: 
            case 34: {
                tableau[animEndStep - animStep - 6][animStep - 31][0] = 3;
                tableau[animEndStep - animStep - 6][animStep - 31][1] = cardValues[drawRandomCard()];
                columnSizes[animEndStep - animStep - 6]++;
                cursorTarget = (byte)(animEndStep - animStep - 6);
                faceUpDealt = true;
                break;
            }
            case 35: 
            case 36: 
            case 37: {
                tableau[animEndStep - animStep - 3][animStep - 35][0] = 3;
                tableau[animEndStep - animStep - 3][animStep - 35][1] = cardValues[drawRandomCard()];
                columnSizes[animEndStep - animStep - 3]++;
                cursorTarget = (byte)(animEndStep - animStep - 3);
                faceUpDealt = true;
                break;
            }
            case 38: 
            case 39: {
                tableau[animEndStep - animStep - 1][animStep - 38][0] = 3;
                tableau[animEndStep - animStep - 1][animStep - 38][1] = cardValues[drawRandomCard()];
                columnSizes[animEndStep - animStep - 1]++;
                cursorTarget = (byte)(animEndStep - animStep - 1);
                faceUpDealt = true;
                break;
            }
            case 40: {
                resetDeck();
                tableau[0][0][0] = 3;
                tableau[0][0][1] = cardValues[drawRandomCard()];
                columnSizes[0]++;
                cursorTarget = 0;
                cursorVisible = 0;
                faceUpDealt = true;
            }
        }
        renderFrame();
        --animStep;
    }

    /* Picks a random card still in the deck, marks it as taken and returns its index, or -1 if none is left. */
    public static int drawRandomCard() {
        // deckSize must be above zero, or the modulo throws; the result picks how many flagged
        // cards to skip.
        int remaining = Math.abs(random.nextInt()) % deckSize;
        for (int i = 0; i < 52; ++i) {
            // Only flagged cards count down. Example: flags at 4, 10 and 20 and remaining 1 give
            // index 4 to 0 and index 10 to -1, so 10 is returned.
            if (cardAvailable[i] && --remaining < 0) {
                cardAvailable[i] = false;
                --deckSize;
                return i;
            }
        }
        return -1;
    }
}
