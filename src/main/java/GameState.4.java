import java.util.Random;
import javax.microedition.lcdui.game.GameCanvas;

public class GameState extends GameCanvas implements Runnable {

    private static int dragState = 0;
    public static int scrollOffset = 0;
    public static byte colorIndex;
    public static boolean retryFlag;
    public static boolean autoSpinOn;
    public static boolean newGame;
    public static boolean faceUpDeal;
    public static boolean flipped;
    public static byte gameMode;
    private static MidiSoundManager gameHost = null;
    public static byte levelIndex;
    /**
     * Indexed by levelIndex, which must stay 0 to 8. One score step is this multiplier times
     * power(10, colorIndex); level index 4 uses 8.
     */
    public static int[] priceMultipliers = {3, 4, 5, 6, 8, 10, 13, 16, 20};
    public static byte activeRow;
    public static byte activePile;
    public static byte[] columnCounts;
    public static byte[] columnSizes;
    public static boolean[] cardAvailable;
    public static byte[][] reserveSlots;
    public static byte[][] handCards;
    public static byte[][][] cardDeck;
    public static byte columnCount;
    public static byte[][][] foundationCards;
    public static byte[] cardRanks;
    public static byte[] extraData;
    public static byte bonusCount;
    public static byte cursorIndex;
    public static byte wasteCount;
    public static byte resultType;
    public static int[] columnOffsets;
    public static byte[] columnLocked;
    public static Random random;
    public static byte deckRemaining;
    public static int animSteps;
    public static int timer;
    public static byte focusedIndex;
    public static byte introShown;
    public static byte dragVisible;
    public static byte dragState2;
    public static byte hintState;
    public static byte emptySlot;
    public static byte activeIndex;
    public static int dragX;
    public static int boardY;
    public static int startX;
    public static int startY;
    public static int targetX;
    public static int targetY;
    public static byte lastCard;
    public static byte fromWaste;
    public static int priceCache;
    public static byte flipState = 0;
    public static int lastMoveMode;
    public static boolean autoFinish;
    public static int lastTarget;
    public static int cardHeight;
    public static int gridOriginY;
    public static int freeBaseY;
    public static int anchorY;
    public static int boardTop;
    private static boolean confirmPending = false;
    /**
     * Indexed by 5 - timer in returnCards.
     */
    public static int[] animOffsets = {-1, -1, -1, -1, -1, 1};
    /**
     * Indexed by 2 - timer in dropOnColumn.
     */
    public static int[] moveDelays = {3, 3, 6};
    public static String[] labels = null;
    static boolean debugMode = false;

    /**
     * Decides whether the dragState2 held cards may land on activeIndex. Returns how many it
     * accepts: dragState2 for a normal drop, 1 when a flagged rank-15 card is rewritten onto a
     * column, 0 when refused. Targets are columns below columnCount, foundation piles 8, 24, 40
     * and 56, the hand at 72 and reserve slots 74 to 77.
     */
    public static byte checkMoveLegal() {
        // Only in mode 10 may cards go onto the hand; any other move to 72 is refused below.
        if (activeIndex == 72 && gameMode == 10) {
            return dragState2;
        }
        // A drop back on the source is always accepted. A foundation source lost its score when
        // settleCards lifted the card, so the score is added back here and the total ends
        // unchanged.
        if (activeIndex == lastCard) {
            if ((activeIndex >= 8) && (activeIndex <= 56)) {
                priceCache += priceMultipliers[levelIndex] * power(10, colorIndex);
            }

            return dragState2;
        } else {
            if (activeIndex < columnCount) {
                int top = columnSizes[activeIndex] - 1;
                // An empty column in mode 9 takes only a held card of rank 13. Otherwise it takes
                // any stack except a lone flagged rank-15 card and a stack of exactly bonusCount +
                // 1 cards, which falls through to the final return 0.
                if (top < 0) {
                    if (gameMode == 9) {
                        if ((extraData[0] & 15) == 13) {
                            return dragState2;
                        } else {
                            return 0;
                        }
                    }

                    if (dragState2 != (bonusCount + 1)) {
                        if (((extraData[0] & 15) == 15) && ((extraData[0] & 64) != 0)) {
                            return 0;
                        }
                        return dragState2;
                    }
                } else if (((extraData[0] & 15) == (cardDeck[activeIndex][top][1] & 15) - 1) && ((extraData[0] & 16) != (cardDeck[activeIndex][top][1] & 16))) {
                    return dragState2;
                } else if (((extraData[0] & 15) == 15) && ((extraData[0] & 64) != 0) && ((cardDeck[activeIndex][top][1] & 15) != 1)) {
                    // a flagged card of rank 15 takes the rank below and the other colour bit of the top card
                    extraData[0] = (byte) ((cardDeck[activeIndex][top][1] & 15) - 1 | ~(cardDeck[activeIndex][top][1] & 16) & 16 | 64);
                    return 1;
                }
            } else {
                if (activeIndex == 72) {
                    return 0;
                }
                // A reserve slot takes exactly one card, and only while its state byte has bit 0
                // clear.
                if (activeIndex >= 74) {
                    if (dragState2 > 1) {
                        return 0;
                    }
                    if ((reserveSlots[activeIndex - 74][0] & 1) != 0) {
                        return 0;
                    }
                    return 1;
                } else if (dragState2 > 1) {
                    return 0;
                } else {
                    // Shifting by 4 maps 8, 24, 40 and 56 to piles 0 to 3.
                    int pile = (activeIndex >> 4);
                    int top = columnCounts[pile] - 1;
                    byte result = 0;
                    if (top < 0) {
                        if ((extraData[0] & 15) == 1) {
                            result = dragState2;
                        }
                    } else if (extraData[0] == foundationCards[pile][top][1] + 1) {
                        result = dragState2;
                    }
                    if (result > 0) {
                        priceCache += priceMultipliers[levelIndex] * power(10, colorIndex);
                        retryFlag = true;
                        introShown = 1;
                    }
                    return result;
                }
            }
        }
        return 0;
    }

    /**
     * Moves the held cards linearly from (startX, startY) to (targetX, targetY) over animSteps
     * frames as timer counts down. With startX 0, targetX 30, animSteps 10 and timer 4, dragX is 0
     * + 6 * 30 / 10 = 18. At timer 0, or when animSteps is 0 and there is nothing to divide by,
     * the cards snap to the target and activeIndex is recorded in emptySlot.
     */
    public static void slideHeldCards() {
        if ((timer > 0) && (animSteps != 0)) {
            dragX = startX + (animSteps - timer) * (targetX - startX) / animSteps;
            boardY = startY + (animSteps - timer) * (targetY - startY) / animSteps;
        } else {
            dragX = targetX;
            boardY = targetY;

            emptySlot = activeIndex;
        }

        timer--;
        renderFrame();
    }

    /**
     * Pickup animation driven by timer counting 5 down to 0. The card actually leaves its source
     * at timer 3 and goes into extraData[0].
     */
    public static void settleCards() {
        switch (timer) {
            case 0:
                dragX++;
                boardY++;
                renderFrame();
                break;
            case 1:
                dragX++;
                boardY++;
                renderFrame();
                break;
            case 2:
                boardY++;
                renderFrame();
                break;
            case 3:
                // The source depends on emptySlot: a column, reserve slot 74 to 77, a foundation
                // index 8 to 71, or otherwise the hand at cursorIndex.
                if (emptySlot < columnCount) {
                    int top = columnSizes[emptySlot] - 1;
                    extraData[0] = cardDeck[emptySlot][top][1];
                    // bonusCount rises whenever a column or reserve slot becomes empty and falls
                    // whenever one is filled. The same rule holds in liftTopCard, returnCards and
                    // dropOnColumn.
                    if (top == 0) {
                        bonusCount++;
                    }
                    cardDeck[emptySlot][top][0] = 0;
                    cardDeck[emptySlot][top][1] = 0;
                    columnSizes[emptySlot]--;
                    if (gameMode != 12) {
                        layoutPile(emptySlot);
                    }
                } else if ((emptySlot >= 74) && (emptySlot <= 77)) {
                    extraData[0] = reserveSlots[emptySlot - 74][1];
                    reserveSlots[emptySlot - 74][0] = 0;
                    reserveSlots[emptySlot - 74][1] = 0;
                    bonusCount++;
                } else if ((emptySlot >= 8) && (emptySlot < 72)) {
                    // Masking with 48 keeps the pile bits, so 8, 24, 40 and 56 give piles 0, 1, 2
                    // and 3.
                    int pile = (emptySlot & 48) >> 4;
                    int top = columnCounts[pile] - 1;
                    extraData[0] = foundationCards[pile][top][1];
                    foundationCards[pile][top][0] = 0;
                    foundationCards[pile][top][1] = 0;
                    columnCounts[pile]--;
                    // A card taken off a foundation gives back the score it earned. checkMoveLegal
                    // restores the score if the card returns or goes onto a foundation again.
                    priceCache -= priceMultipliers[levelIndex] * power(10, colorIndex);
                    introShown = 1;
                } else {
                    extraData[0] = handCards[cursorIndex][1];
                    // Later hand cards shift left one place to close the gap at cursorIndex.
                    for (int slot = cursorIndex; slot < wasteCount - 1; slot++) {
                        handCards[slot][1] = handCards[slot + 1][1];
                        handCards[slot][0] = handCards[slot + 1][0];
                    }
                    handCards[wasteCount - 1][1] = 0;
                    handCards[wasteCount - 1][0] = 0;
                    wasteCount--;
                    // Only mode 10 charges for drawing from the hand, matching the refund in
                    // returnCards when a card goes back to 72.
                    if (gameMode == 10) {
                        priceCache -= priceMultipliers[levelIndex] * power(10, colorIndex);

                        introShown = 1;
                    }
                    if (fromWaste == 1) {
                        autoFinish = true;
                    } else {
                        autoFinish = false;
                    }

                    tickCounter();
                }
                lastCard = emptySlot;
                focusedIndex = emptySlot;

                boardY++;
                dragVisible = 1;
                dragState2 = 1;
                renderFrame();
                focusedIndex = -1;
                break;
            case 4:
                renderFrame();

                dragX += 3;
                boardY--;
                break;
            case 5:
                dragVisible = 0;
                renderFrame();

                dragX += 3;
                boardY--;
                break;
        }
        timer--;
    }

    /**
     * Landing animation for timer 5 down to 0. animOffsets is indexed by 5 - timer, so timer must
     * stay in that range. The cards are written into activeIndex at timer 2.
     */
    public static void returnCards() {
        boardY += animOffsets[5 - timer];

        switch (timer) {
            case 0:
                lastTarget = lastCard;
                lastCard = -1;
                dragX -= 3;
                renderFrame();
                focusedIndex = -1;
                if (autoSpinOn) {
                    autoSpinOn = false;
                }
                break;
            case 1:
                dragVisible = 1;
                boardY -= 3;

                dragX -= 3;
                renderFrame();
                break;
            case 2:
                if (activeIndex < columnCount) {
                    int top = columnSizes[activeIndex] - 1;
                    if (top < 0) {
                        bonusCount--;
                    }

                    // Held cards go on in order from extraData[0] upward, each with state 3,
                    // starting just above the old top. Each extraData entry is cleared once it is
                    // placed.
                    for (int held = 0; held < dragState2; held++) {
                        cardDeck[activeIndex][top + 1 + held][0] = 3;
                        cardDeck[activeIndex][top + 1 + held][1] = extraData[held];
                        columnSizes[activeIndex]++;
                        extraData[held] = 0;
                    }
                    if (gameMode != 12) {
                        layoutPile(activeIndex);

                        boardY = gridOriginY + boardTop + columnOffsets[activeIndex] - cardHeight;
                    }
                } else if (activeIndex == 72) {
                    if (gameMode == 10) {
                        setPanelMode((byte) 0);
                        gameHost.playSound(9);

                        priceCache += priceMultipliers[levelIndex] * power(10, colorIndex);
                        retryFlag = true;
                    }

                    wasteCount++;
                    // Opens a space at cursorIndex by shifting later hand cards right; the held
                    // card is then written at slot.
                    int slot = 0;
                    for (slot = wasteCount - 1; slot > cursorIndex; slot--) {
                        if ((handCards[slot - 1][0] & 1) != 0) {
                            handCards[slot][1] = handCards[slot - 1][1];
                            handCards[slot][0] = handCards[slot - 1][0];
                        }
                    }
                    lastMoveMode = 1;
                    handCards[slot][1] = extraData[0];
                    handCards[slot][0] = 3;
                    if (gameMode != 10) {
                        gameHost.playSound(11);
                    }

                    boardY = anchorY + boardTop;
                } else if ((activeIndex >= 74) && (activeIndex <= 77)) {
                    reserveSlots[activeIndex - 74][0] = 3;
                    reserveSlots[activeIndex - 74][1] = extraData[0];
                    bonusCount--;
                    extraData[0] = 0;

                    boardY = anchorY + boardTop + 3;
                } else {
                    // Cards with the 64 flag are never added to a foundation. The suit bits pick
                    // the pile, and a pile reaching 13 cards switches the panel to mode 5.
                    if ((extraData[0] & 64) == 0) {
                        int pile = (extraData[0] & 48) >> 4;
                        byte size = columnCounts[pile];
                        foundationCards[pile][size][0] = 3;
                        foundationCards[pile][size][1] = extraData[0];
                        columnCounts[pile]++;
                        if (columnCounts[pile] < 13) {
                            setPanelMode((byte) 0);
                        } else {
                            setPanelMode((byte) 5);
                        }
                        introShown = 1;
                        gameHost.playSound(9);
                    }

                    boardY = freeBaseY + boardTop;
                }
                focusedIndex = activeIndex;

                dragState2 = 0;
                dragVisible = 0;
                renderFrame();
                focusedIndex = -1;
                break;
            case 3:
                boardY++;
                renderFrame();
                break;
            case 4:
                dragX--;
                boardY++;

                renderFrame();
                break;
            case 5:
                dragX--;
                boardY++;

                renderFrame();
                break;
        }
        timer--;
    }

    /**
     * Lifts one more card from column emptySlot as timer runs 2 down to 0. At timer 0 the held
     * cards move up one place, so extraData[0] is always the card taken last. extraData needs room
     * for dragState2 + 1 entries.
     */
    public static void liftTopCard() {
        focusedIndex = emptySlot;

        switch (timer) {
            case 0:
                for (int held = dragState2; held > 0; held--) {
                    extraData[held] = extraData[held - 1];
                }
                int top = columnSizes[emptySlot] - 1;
                if (top == 0) {
                    bonusCount++;
                }
                extraData[0] = cardDeck[emptySlot][top][1];
                cardDeck[emptySlot][top][0] = 0;
                cardDeck[emptySlot][top][1] = 0;
                columnSizes[emptySlot]--;
                if (gameMode != 12) {
                    layoutPile(emptySlot);
                }
                dragState2++;
                dragVisible = 1;
                focusedIndex = emptySlot;

                renderFrame();

                if (hintState == 1) {
                    hintState = 0;
                }
                break;
            case 1:
                dragX -= 5;

                renderFrame();
                drawCard((byte) (extraData[0] - 1), dragX - 10, boardY - 4, false);
                break;
            case 2:
                dragX += 13;
                boardY -= 4;

                renderFrame();
                drawCard((byte) (extraData[0] - 1), dragX - 10, boardY - 4, false);
                break;
        }
        timer--;
    }

    /**
     * Reverse of liftTopCard: places extraData[0] on column emptySlot and shifts the rest down one
     * place. moveDelays is indexed by 2 - timer, so timer must be 0 to 2.
     */
    public static void dropOnColumn() {
        if (columnLocked[activeIndex] == 0) {
            boardY += moveDelays[2 - timer];
        } else {
            boardY -= 2;
        }

        // The switch sees timer before the decrement, so the drop happens on the call where timer
        // is 0.
        switch (timer--) {
            case 0:
                dragVisible = 1;
                int top = columnSizes[emptySlot] - 1;
                if (top < 0) {
                    bonusCount--;
                }

                cardDeck[emptySlot][top + 1][1] = extraData[0];
                cardDeck[emptySlot][top + 1][0] = 3;
                columnSizes[emptySlot]++;
                if (gameMode != 12) {
                    layoutPile(emptySlot);
                }

                for (int held = 0; held < dragState2; held++) {
                    extraData[held] = extraData[held + 1];
                }
                dragState2--;
                focusedIndex = emptySlot;

                boardY += 10;
                renderFrame();
                focusedIndex = -1;
                break;
        }
    }

    public static void toggleDragVisibility() {
        // Blinks in two-frame steps: timer 7 down to 0 gives 0, 0, 1, 1, 0, 0, 1, 1.
        dragVisible = (byte) (1 - ((timer >> 1) & 1));
        renderFrame();
        timer--;
    }

    /**
     * Marks all 52 cards available, reseeds random and empties every store. cardDeck needs
     * columnCount columns of at least 21 rows, foundationCards 4 piles of 13, and handCards 52
     * slots.
     */
    public static void resetBoard() {
        for (int card = 0; card < 52; card++) {
            cardAvailable[card] = true;
        }

        random = new Random(System.currentTimeMillis());

        deckRemaining = 52;
        for (int column = 0; column < columnCount; column++) {
            for (int row = 0; row < 21; row++) {
                cardDeck[column][row][1] = 0;
                cardDeck[column][row][0] = 0;
            }
        }
        for (int pile = 0; pile < 4; pile++) {
            for (int row = 0; row < 13; row++) {
                foundationCards[pile][row][1] = 0;
                foundationCards[pile][row][0] = 0;
            }
        }
        for (int slot = 0; slot < 52; slot++) {
            handCards[slot][1] = 0;
            handCards[slot][0] = 0;
        }
        for (int slot = 0; slot < 4; slot++) {
            reserveSlots[slot][1] = 0;
            reserveSlots[slot][0] = 0;
        }
        for (int card = 0; card < 52; card++) {
            cardRanks[card] = 0;
        }
    }

    /**
     * Eight-column deal over 61 calls as timer counts 60 down to 0, with column arithmetic that
     * assumes animSteps is 60. Timer 59 to 52 fill columns 0 to 7 on row 0, and each later block
     * fills the next row. Row 6 gets only columns 0 to 3, so 6 * 8 + 4 = 52 cards. Timer 7 to 0
     * only move focus across reserves 74 to 77 and foundations 8 to 56.
     */
    public static void dealCards() {
        switch (timer) {
            case 0:
            case 1:
            case 2:
            case 3:
                // Shift binds looser than subtraction, so this is ((animSteps - timer - 57) << 4)
                // + 8, and timer 3 to 0 give 8, 24, 40 and 56.
                focusedIndex = (byte) (((animSteps - timer) - 57 << 4) + 8);
                break;
            case 4:
            case 5:
            case 6:
            case 7:
                focusedIndex = (byte) (((animSteps - timer) - 53) + 74);
                random = null;
                break;
            case 8:
            case 9:
            case 10:
            case 11:
                cardDeck[(animSteps - timer) - 49][6][0] = 3;
                cardDeck[(animSteps - timer) - 49][6][1] = cardValues[pickRandomCard()];

                columnSizes[(animSteps - timer) - 49]++;
                focusedIndex = (byte) ((animSteps - timer) - 49);
                break;
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
                cardDeck[(animSteps - timer) - 41][5][0] = 3;
                cardDeck[(animSteps - timer) - 41][5][1] = cardValues[pickRandomCard()];

                columnSizes[(animSteps - timer) - 41]++;
                focusedIndex = (byte) ((animSteps - timer) - 41);
                break;
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
                cardDeck[(animSteps - timer) - 33][4][0] = 3;
                cardDeck[(animSteps - timer) - 33][4][1] = cardValues[pickRandomCard()];

                columnSizes[(animSteps - timer) - 33]++;
                focusedIndex = (byte) ((animSteps - timer) - 33);
                break;
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
                cardDeck[(animSteps - timer) - 25][3][0] = 3;
                cardDeck[(animSteps - timer) - 25][3][1] = cardValues[pickRandomCard()];

                columnSizes[(animSteps - timer) - 25]++;
                focusedIndex = (byte) ((animSteps - timer) - 25);
                break;
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
                cardDeck[(animSteps - timer) - 17][2][0] = 3;
                cardDeck[(animSteps - timer) - 17][2][1] = cardValues[pickRandomCard()];

                columnSizes[(animSteps - timer) - 17]++;
                focusedIndex = (byte) ((animSteps - timer) - 17);
                break;
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
            case 49:
            case 50:
            case 51:
                cardDeck[(animSteps - timer) - 9][1][0] = 3;
                cardDeck[(animSteps - timer) - 9][1][1] = cardValues[pickRandomCard()];

                columnSizes[(animSteps - timer) - 9]++;
                focusedIndex = (byte) ((animSteps - timer) - 9);
                break;
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
                cardDeck[(animSteps - timer) - 1][0][0] = 3;
                cardDeck[(animSteps - timer) - 1][0][1] = cardValues[pickRandomCard()];

                columnSizes[(animSteps - timer) - 1]++;
                focusedIndex = (byte) ((animSteps - timer) - 1);
                break;
            case 60:
                resetBoard();
                dragVisible = 0;
                break;
        }

        // The call at timer 0 draws no frame.
        if (timer != 0) {
            dragState = -1;
            renderFrame();
        }

        timer--;
    }

    /**
     * Seven-column deal assuming animSteps is 40. Timer 39 to 5 lay rows 0 to 4 across columns 0
     * to 6, 35 cards in all. Timer 2 puts the other 17 into the hand with state 1, and timer 4 and
     * 3 are pause frames.
     */
    public static void dealDeckToColumns() {
        switch (timer) {
            case 1:
                focusedIndex = 72;
                newGame = false;
                break;
            case 2:
                wasteCount = 17;
                cursorIndex = 17;
                for (int slot = 0; slot < wasteCount; slot++) {
                    handCards[slot][1] = cardValues[pickRandomCard()];
                    handCards[(slot)][0] = 1;
                }
                random = null;
                focusedIndex = 72;
                break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                cardDeck[(animSteps - timer) - 29][4][0] = 3;
                cardDeck[(animSteps - timer) - 29][4][1] = cardValues[pickRandomCard()];

                columnSizes[(animSteps - timer) - 29]++;
                focusedIndex = (byte) ((animSteps - timer) - 29);
                break;
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
                cardDeck[(animSteps - timer) - 22][3][0] = 3;
                cardDeck[(animSteps - timer) - 22][3][1] = cardValues[pickRandomCard()];

                columnSizes[(animSteps - timer) - 22]++;
                focusedIndex = (byte) ((animSteps - timer) - 22);
                break;
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
                cardDeck[(animSteps - timer) - 15][2][0] = 3;
                cardDeck[(animSteps - timer) - 15][2][1] = cardValues[pickRandomCard()];

                columnSizes[(animSteps - timer) - 15]++;
                focusedIndex = (byte) ((animSteps - timer) - 15);
                break;
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
                cardDeck[(animSteps - timer) - 8][1][0] = 3;
                cardDeck[(animSteps - timer) - 8][1][1] = cardValues[pickRandomCard()];

                columnSizes[(animSteps - timer) - 8]++;
                focusedIndex = (byte) ((animSteps - timer) - 8);
                break;
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
                cardDeck[(animSteps - timer) - 1][0][0] = 3;
                cardDeck[(animSteps - timer) - 1][0][1] = cardValues[pickRandomCard()];

                columnSizes[(animSteps - timer) - 1]++;
                focusedIndex = (byte) ((animSteps - timer) - 1);
                break;
            case 40:
                resetBoard();
                dragVisible = 0;
                break;
        }

        renderFrame();
        timer--;
    }

    /**
     * Deal assuming animSteps is 40. Column c gets c + 1 cards with state 1, 28 in all, and the
     * remaining 24 go into the hand.
     */
    public static void dealPyramid() {
        switch (timer) {
            case 0:
            case 1:
            case 2:
            case 3:
                focusedIndex = (byte) (((animSteps - timer) - 37 << 4) + 8);
                break;
            case 4:
                focusedIndex = 72;
                break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                // Row equals column here, so bit 2 is added only to each column's top card.
                cardDeck[(animSteps - timer) - 29][(animSteps - timer) - 29][0] |= 2;
                focusedIndex = (byte) ((animSteps - timer) - 29);
                break;
            case 12:
                for (int slot = 0; slot < 24; slot++) {
                    handCards[slot][1] = cardValues[pickRandomCard()];
                    handCards[(slot)][0] = 1;
                }
                random = null;
                focusedIndex = 72;
                break;
            case 13:
                cardDeck[6][6][0] = 1;
                cardDeck[6][6][1] = cardValues[pickRandomCard()];

                columnSizes[6]++;
                focusedIndex = 6;
                break;
            case 14:
            case 15:
                cardDeck[(animSteps - timer) - 20][5][0] = 1;
                cardDeck[(animSteps - timer) - 20][5][1] = cardValues[pickRandomCard()];

                columnSizes[(animSteps - timer) - 20]++;
                focusedIndex = (byte) ((animSteps - timer) - 20);
                break;
            case 16:
            case 17:
            case 18:
                cardDeck[(animSteps - timer) - 18][4][0] = 1;
                cardDeck[(animSteps - timer) - 18][4][1] = cardValues[pickRandomCard()];

                columnSizes[(animSteps - timer) - 18]++;
                focusedIndex = (byte) ((animSteps - timer) - 18);
                break;
            case 19:
            case 20:
            case 21:
            case 22:
                cardDeck[(animSteps - timer) - 15][3][0] = 1;
                cardDeck[(animSteps - timer) - 15][3][1] = cardValues[pickRandomCard()];

                columnSizes[(animSteps - timer) - 15]++;
                focusedIndex = (byte) ((animSteps - timer) - 15);
                break;
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
                cardDeck[(animSteps - timer) - 11][2][0] = 1;
                cardDeck[(animSteps - timer) - 11][2][1] = cardValues[pickRandomCard()];

                columnSizes[(animSteps - timer) - 11]++;
                focusedIndex = (byte) ((animSteps - timer) - 11);
                break;
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
                cardDeck[(animSteps - timer) - 6][1][0] = 1;
                cardDeck[(animSteps - timer) - 6][1][1] = cardValues[pickRandomCard()];

                columnSizes[(animSteps - timer) - 6]++;
                focusedIndex = (byte) ((animSteps - timer) - 6);
                break;
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
                cardDeck[(animSteps - timer)][0][0] = 1;
                cardDeck[(animSteps - timer)][0][1] = cardValues[pickRandomCard()];

                columnSizes[(animSteps - timer)]++;
                focusedIndex = (byte) ((animSteps - timer));
                break;
            case 40:
                resetBoard();
                cardDeck[0][0][0] = 1;
                cardDeck[0][0][1] = cardValues[pickRandomCard()];

                columnSizes[0]++;
                focusedIndex = 0;
                dragVisible = 0;
                break;
        }

        if (timer != 0) {
            renderFrame();
        }
        timer--;
    }

    /**
     * Deal assuming animSteps is 40, laid along diagonals so each column still fills its rows in
     * order. Column c ends with 7 - c cards, 28 in all, and 24 go to the hand: slot 0 with state
     * 1, the rest with state 3.
     */
    public static void dealRemaining() {
        switch (timer) {
            case 12:
                handCards[0][1] = cardValues[pickRandomCard()];
                handCards[(0)][0] = 1;
                for (int slot = 1; slot < 24; slot++) {
                    handCards[slot][1] = cardValues[pickRandomCard()];
                    handCards[(slot)][0] = 3;
                }
                random = null;
                focusedIndex = 72;
                break;
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
                // Timer 19 to 13 walk columns 0 to 6 while the row falls from 6 to 0.
                cardDeck[(animSteps - timer) - 21][timer - 13][0] = 3;
                cardDeck[(animSteps - timer) - 21][timer - 13][1] = cardValues[pickRandomCard()];
                columnSizes[(animSteps - timer) - 21]++;
                focusedIndex = (byte) ((animSteps - timer) - 21);
                faceUpDeal = true;
                break;
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
                cardDeck[(animSteps - timer) - 15][timer - 20][0] = 3;
                cardDeck[(animSteps - timer) - 15][timer - 20][1] = cardValues[pickRandomCard()];
                columnSizes[(animSteps - timer) - 15]++;
                focusedIndex = (byte) ((animSteps - timer) - 15);
                faceUpDeal = true;
                break;
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
                cardDeck[(animSteps - timer) - 10][timer - 26][0] = 3;
                cardDeck[(animSteps - timer) - 10][timer - 26][1] = cardValues[pickRandomCard()];
                columnSizes[(animSteps - timer) - 10]++;
                focusedIndex = (byte) ((animSteps - timer) - 10);
                faceUpDeal = true;
                break;
            case 31:
            case 32:
            case 33:
            case 34:
                cardDeck[(animSteps - timer) - 6][timer - 31][0] = 3;
                cardDeck[(animSteps - timer) - 6][timer - 31][1] = cardValues[pickRandomCard()];
                columnSizes[(animSteps - timer) - 6]++;
                focusedIndex = (byte) ((animSteps - timer) - 6);
                faceUpDeal = true;
                break;
            case 35:
            case 36:
            case 37:
                cardDeck[(animSteps - timer) - 3][timer - 35][0] = 3;
                cardDeck[(animSteps - timer) - 3][timer - 35][1] = cardValues[pickRandomCard()];
                columnSizes[(animSteps - timer) - 3]++;
                focusedIndex = (byte) ((animSteps - timer) - 3);
                faceUpDeal = true;
                break;
            case 38:
            case 39:
                cardDeck[(animSteps - timer) - 1][timer - 38][0] = 3;
                cardDeck[(animSteps - timer) - 1][timer - 38][1] = cardValues[pickRandomCard()];
                columnSizes[(animSteps - timer) - 1]++;
                focusedIndex = (byte) ((animSteps - timer) - 1);
                faceUpDeal = true;
                break;
            case 40:
                resetBoard();
                cardDeck[0][0][0] = 3;
                cardDeck[0][0][1] = cardValues[pickRandomCard()];
                columnSizes[0]++;
                focusedIndex = 0;
                dragVisible = 0;
                faceUpDeal = true;
                break;
        }

        renderFrame();
        timer--;
    }

    /**
     * Picks a card uniformly from those still flagged in cardAvailable, marks it taken and returns
     * its index 0 to 51. random must be non-null and deckRemaining non-zero. resetBoard sets both,
     * and each deal nulls random after its last draw, so calls are only valid between those
     * points. An empty deck would make the % throw ArithmeticException.
     */
    public static int pickRandomCard() {
        int remaining = Math.abs(random.nextInt()) % deckRemaining;
        // remaining counts down over available cards only, so the result is the (remaining + 1)-th
        // card still available. With cards 5, 9 and 20 left and a draw of 1, card 5 is passed over
        // and 9 is returned.
        for (int card = 0; card < 52; card++) {
            if (cardAvailable[card]) {
                remaining--;
                if (remaining < 0) {
                    cardAvailable[card] = false;
                    deckRemaining--;

                    if (card > 52) {
                        System.out.println("aaaaaaaaaaaaa");
                    }
                    return card;
                }
            }
        }
        System.out.println("aaaaaaaaaaaaa");
        return -1;
    }
}
