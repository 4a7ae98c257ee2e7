/*
 * Game logic for a MIDP solitaire canvas, keeping the whole board in static fields: tableau
 * columns, four foundations, four free cells, a waste pile and the stack of cards the hand is
 * holding. A card is a byte whose low nibble is its rank (1 ace, 13 king, 15 wild), with bit 0x10
 * compared as its colour, bits 0x30 giving its foundation and bit 0x40 marking a wild card. Most
 * moves play as step animations: the caller runs a method once per frame while animStep counts
 * down, the method changes the hand position, changes the board on exactly one step, and calls
 * renderFrame. checkMove decides how many held cards a target slot takes, while handleTurn and
 * drawFromStock pick the next state through setState.
 */
import java.util.Random;
import javax.microedition.lcdui.game.GameCanvas;

public class SolitaireCanvas extends GameCanvas implements Runnable {
    public static boolean started = false;
    public static boolean paused2 = false;
    public static int frameCounter2 = 0;
    public static int phase = 0;
    public static boolean running = true;
    public static boolean gameOver = false;
    public static byte difficulty = 2;
    public static String message;
    public static boolean toggled = false;
    public static byte level;
    public static int[] backgroundColors = {95488, 10354688, 10387712, 14238};
    public static BitmapFont[] fonts = new BitmapFont[4];
    public static BitmapFont selectedFont = null;
    public static BitmapFont textFont;
    public static boolean active;
    public static boolean flipped;
    public static boolean animating;
    public static boolean busy;
    public static boolean cueSet;
    public static boolean blocked;
    public static BitmapFont menuFont;
    public static BitmapFont scoreFont;
    public static byte gameMode;
    public static int moveCount;
    public static int dealCount = 0;
    public static byte betIndex;
    /**
     * Score step table indexed by betIndex (0 to 8); every scoring line adds or subtracts
     * multipliers[betIndex] * intPower(10, level).
     */
    public static int[] multipliers = {3, 4, 5, 6, 8, 10, 13, 16, 20};
    public static byte menuValue;
    public static byte[][] cellSlots;
    public static byte cursorCol;
    /**
     * Number of cards on each of the four foundations, indexed by slot >> 4.
     */
    public static byte[] cellCounts;
    public static byte[] columnCounts;
    public static boolean[] cardAvailable;
    /**
     * Four free cells, entry [0] flags (bit 0x1 set means occupied) and [1] card; a slot number
     * from 74 to 77 maps to index slot - 74.
     */
    public static byte[][] bonusCells;
    public static byte[][] wasteCards;
    /**
     * Indexed [column][row][0 flags or 1 card]; resetDeck clears 21 rows per column, and placed
     * cards get flags 3.
     */
    public static byte[][][] tableau;
    public static byte columnCount;
    public static byte[][][] foundations;
    public static byte[] cardOrder;
    /**
     * Held stack: heldCard[0] is the card laid first, lowest, when the stack is put onto a column;
     * animateBack pushes new cards in at index 0.
     */
    public static byte[] heldCard;
    /**
     * Kept in step by the pickup and drop steps: one is added when a column or free cell is
     * emptied and one is taken away when it is filled again.
     */
    public static byte emptySlots;
    /**
     * Waste index the hand takes a waste card from in finishMove and puts it back to in
     * reverseMove.
     */
    public static byte cardTotal;
    public static byte wasteCount;
    public static byte lastAction;
    public static int[] columnHeights;
    public static byte[] blockedFlags;
    public static Random random;
    public static byte deckSize;
    public static int animEndStep;
    /**
     * Frame countdown shared by every animate method; each call handles the current value, then
     * decrements it.
     */
    public static int animStep;
    public static byte drawCount;
    /**
     * Slot passed to renderFrame as the one to redraw; the methods set it just before a render and
     * put it back to -1 right after.
     */
    public static byte cursorTarget;
    public static byte redrawFlag;
    public static byte cursorVisible;
    public static byte dragOffset;
    public static byte autoMove;
    public static byte lastSource;
    public static byte sourceIndex;
    public static byte targetSlot;
    public static int handX;
    public static int handY;
    public static int fromX;
    public static int fromY;
    public static int endX;
    public static int endY;
    /**
     * Slot the held card was picked up from; checkMove treats a drop on it as a return, and
     * reverseMove clears it to -1.
     */
    public static byte anchorSlot;
    public static byte dropCount;
    public static int score;
    public static byte deckSeed;
    public static int wasteUpdated;
    public static boolean autoFlip;
    public static int previousIndex;
    public static int cardGap;
    public static int baseY;
    public static int cellHeight;
    /**
     * Vertical hand offsets for reverseMove, read as dragDeltas[5 - animStep], so animStep must
     * stay between 0 and 5: four steps up, then two down.
     */
    public static int[] dragDeltas = {-1, -1, -1, -1, 1, 1};
    /**
     * Vertical steps for animateDrop, read as animTicks[2 - animStep] while animStep runs 2, 1, 0.
     */
    public static int[] animTicks = {3, 3, 6};

    /**
     * Chooses the state that follows a turn. In the 3-card branch, a non-empty held stack goes
     * back to the source column if it cannot sit on that column's top card with bit 0x2 set;
     * otherwise it moves on to state 9. The other branch sends stacks of more than one card to
     * state 10. With nothing held, or only one card held when not 3-card, selectSlot is called
     * instead.
     */
    public static void handleTurn(boolean is3Card) {
        int topIndex; // index of the topmost face-up card
        if (is3Card) {
            if (dragOffset >= 1) {
                // Walks down from the column's last card while flag bit 0x2 is clear; if no card
                // has that bit, topIndex ends at -1.
                for (topIndex = columnCounts[sourceIndex] - 1; topIndex > -1 && (tableau[sourceIndex][topIndex][0] & 2) == 0; topIndex--)
                    ;
                // In mode 11, a stack of emptySlots + 1 cards is sent straight back.
                if (gameMode == 11 && emptySlots + 1 == dragOffset) {
                    lastSource = 0;
                    setState((byte) 2);
                } else {
                    if (topIndex < 0
                            || (heldCard[0] & 0x0F) != (tableau[sourceIndex][topIndex][1] & 0x0F) - 1
                            || (heldCard[0] & 0x10) == (tableau[sourceIndex][topIndex][1] & 0x10)) {
                        lastSource = 0;
                        setState((byte) 2);
                    } else { // held card fits onto the column's top card
                        // When the matching card is the column's bottom card, or the card under it
                        // lacks bit 0x2, autoMove is set before entering state 9.
                        if (topIndex == 0 || (tableau[sourceIndex][topIndex - 1][0] & 2) == 0) {
                            autoMove = 1;
                            lastSource = 0;
                        }
                        setState((byte) 9);
                    }
                }
            } else {
                selectSlot();
            }
        } else if (dragOffset > 1) {
            // Starts the search at the last of the 21 rows instead of at columnCounts, so it finds
            // the highest card with bit 0x2 anywhere in the column.
            topIndex = 20; // last row of a column
            for (; topIndex > -1 && (tableau[sourceIndex][topIndex][0] & 2) == '\0'; topIndex--)
                ;
            // No card in the column has bit 0x2, so the column is marked for an automatic move.
            if (topIndex < 0) {
                autoMove = 1;
            }
            lastSource = '\0';
            setState((byte) 10);
        } else {
            selectSlot();
        }
    }

    /**
     * Handles a tap on the stock: it draws (state 4) or redeals (state 5), and does nothing when
     * the waste array is empty. drawCount is always reset at the end.
     */
    public static void drawFromStock() {
        waitForTrack(8);

        // wasteCount 0 gives -1 here, which skips every branch.
        int last = wasteCount - 1;
        if (last > -1) {
            if ((wasteCards[last][0] & 2) == 0 && cardTotal > 0) {
                // draw the top card
                if (!active) {
                    // When not active, slot entry 72 is stored twice with a third field of 0 for a
                    // draw; the redeal path below stores 1 instead.
                    cellSlots[cursorCol][0] = 72;
                    cellSlots[cursorCol][1] = 72;
                    cellSlots[cursorCol][2] = 0;
                    resetTurn();
                }
                setState((byte) 4);
            } else if (cardTotal < 1) {
                // redeal, only where the game mode allows it
                if (gameMode == 9 || gameMode == 12 && deckSeed < 2) {
                    // && binds tighter than ||, so mode 9 can always redeal, while mode 12 redeals
                    // only while deckSeed is 0 or 1, which allows two redeals.
                    if (!active) {
                        cellSlots[cursorCol][0] = 72;
                        cellSlots[cursorCol][1] = 72;
                        cellSlots[cursorCol][2] = 1;
                        resetTurn();
                    }
                    setState((byte) 5);
                    ++deckSeed; // number of redeals
                }
            } else {
                if (!active) {
                    cellSlots[cursorCol][0] = 72;
                    cellSlots[cursorCol][1] = 72;
                    cellSlots[cursorCol][2] = 0;
                    resetTurn();
                }
                setState((byte) 4);
            }
        }
        drawCount = 0;

    }

    /**
     * Returns how many held cards the drop target accepts: dragOffset for a full fit, 1 for a wild
     * card or a free cell, and 0 to refuse. Accepted foundation drops also add score and set
     * flipped and redrawFlag.
     */
    public static byte checkMove() {
        if (targetSlot == 72 && gameMode == 10) return dragOffset;
        if (targetSlot == anchorSlot) { // dropped back where it was picked up
            // Slots 8 to 56 are foundations, and lifting a card from one subtracted this same
            // amount in finishMove, so dropping it back gives the points back.
            if (targetSlot >= 8 && targetSlot <= 56) {
                score += multipliers[betIndex] * intPower(10, level);
            }
            return dragOffset;
        }
        byte success = 0;
        byte firstAns;
        byte currentSuitPile;
        byte topCard;
        if (targetSlot < columnCount) { // tableau column
            // Bytes hold -128 to 127, so a count of 0 gives -1 here without wrapping.
            firstAns = (byte) (columnCounts[targetSlot] - 1); // -1 if target is empty
            if (firstAns < 0) {
                // target column is empty
                if (gameMode == 9) {
                    if ((heldCard[0] & 0x0F) == 13) {
                        success = dragOffset;
                    }
                } else if (dragOffset == emptySlots + 1) {
                    // emptySlots goes up whenever a column or free cell is emptied and down when
                    // one is filled. A stack of exactly emptySlots + 1 cards is refused on an
                    // empty column.
                    success = 0;
                } else if ((heldCard[0] & 0x0F) != 15 || (heldCard[0] & 0x40) == 0) {
                    // anything but an unassigned wild card
                    success = dragOffset;
                }
            } else if ((heldCard[0] & 0x0F) == (tableau[targetSlot][firstAns][1] & 0x0F) - 1
                    && (heldCard[0] & 0x10) != (tableau[targetSlot][firstAns][1] & 0x10)) {
                // one rank lower and the other colour
                success = dragOffset;
            } else if ((heldCard[0] & 0x0F) == 15 && (heldCard[0] & 0x40) != 0 && (tableau[targetSlot][firstAns][1] & 0x0F) != 1) {
                // wild card takes the rank below and the other colour
                heldCard[0] = (byte) ((tableau[targetSlot][firstAns][1] & 0x0F) - 1 | (byte) (~(tableau[targetSlot][firstAns][1] & 0x10) & 0x10) | 64);
                // Example: a target top card of rank 5 with bit 0x10 set makes the wild card 4 | 0
                // | 64 = 68. Only one card is accepted, even if more are held.
                success = 1;
            }
        } else if (targetSlot == 72) {
            success = 0;
        } else if (targetSlot >= 74) { // free cell
            firstAns = 1;
            // A stack of more than one card refuses a free cell, and so does an occupied cell.
            if (dragOffset > 1) { // only single cards fit
                firstAns = 0;
            }
            if ((bonusCells[targetSlot - 74][0] & 0x1) != 0) {
                firstAns = 0; // occupied
            }
            success = firstAns;
        } else {
            // foundation
            if (dragOffset > 1) {
                // only single cards go onto a foundation
                success = 0;
            } else {
                // Foundation slots are 8, 24, 40 and 56, so shifting right by 4 gives indexes 0 to
                // 3.
                currentSuitPile = (byte) (targetSlot >> 4); // index of the foundation
                topCard = (byte) (cellCounts[currentSuitPile] - 1); // -1 if the foundation is empty
                if (topCard < 0) {
                    success = (byte) ((heldCard[0] & 0xF) == 1 ? dragOffset : 0); // empty foundation takes an ace
                } else {
                    // Compares the whole byte, so suit bits, colour bit and wild flag must all
                    // match the top card, with a rank one higher. For example, a top byte of 0x23
                    // only takes 0x24.
                    success = (byte) (heldCard[0] == foundations[currentSuitPile][topCard][1] + 1 ? dragOffset : 0); // next card of the same suit
                }
                if (success > 0) {
                    // Paired with the subtraction in finishMove when a card is lifted off a
                    // foundation.
                    score += multipliers[betIndex] * intPower(10, level);
                    flipped = true;
                    redrawFlag = 1;
                }
            }
        }
        return success;
    }

    /**
     * Moves the hand along a straight line from (fromX, fromY) to (endX, endY) as animStep counts
     * down. On the last step it snaps to the end and makes the target the new source.
     */
    public static void animateStep() {
        if (animStep > 0 && animEndStep != 0) {
            // Example: fromX 0, endX 30, animEndStep 3 gives handX 0, 10 and 20 for animStep 3, 2
            // and 1, then the else branch sets 30 at step 0.
            handX = fromX + (animEndStep - animStep) * (endX - fromX) / animEndStep;
            handY = fromY + (animEndStep - animStep) * (endY - fromY) / animEndStep;
        } else {
            // arrived
            handX = endX;
            handY = endY;
            // Guarding on animEndStep also keeps a zero step count from dividing by zero.
            sourceIndex = targetSlot;
        }
        --animStep;
        renderFrame();
    }

    /**
     * Lifts the single top card of sourceIndex into heldCard[0]. With animStep starting at 5, the
     * hand moves right and up for two steps, picks the card up on step 3, then drops back over
     * steps 2 to 0.
     */
    public static void finishMove() {
        switch (animStep) {
            case 0:
                ++handX;
                ++handY;
                renderFrame();
                break;
            case 1:
                ++handX;
                ++handY;
                renderFrame();
                break;
            case 2:
                ++handY;
                renderFrame();
                break;
            case 3:
                // pick up the card from the source
                int cardValue;
                int topIndex;

                if (sourceIndex < columnCount) { // tableau column
                    topIndex = columnCounts[sourceIndex] - 1;
                    // A tableau pickup takes only the top card; animateBack adds the cards beneath
                    // it one at a time.
                    heldCard[0] = tableau[sourceIndex][topIndex][1];
                    // Emptying a column adds one to emptySlots.
                    if (topIndex == 0) { // column becomes empty
                        ++emptySlots;
                    }
                    // The freed row is zeroed so that later searches over all 21 rows, such as the
                    // one in handleTurn, don't find a stale card.
                    tableau[sourceIndex][topIndex][0] = 0;
                    tableau[sourceIndex][topIndex][1] = 0;
                    columnCounts[sourceIndex]--;
                    if (gameMode != 12) {
                        layoutColumn(sourceIndex);
                    }
                } else if (sourceIndex >= 74 && sourceIndex <= 77) { // free cell
                    cardValue = sourceIndex - 74;
                    heldCard[0] = bonusCells[cardValue][1];
                    bonusCells[cardValue][0] = 0;
                    bonusCells[cardValue][1] = 0;
                    ++emptySlots;
                } else if (sourceIndex >= 8 && sourceIndex < 72) { // foundation
                    // Masking with 0x30 turns foundation slots 8, 24, 40 and 56 into foundation
                    // indexes 0 to 3.
                    topIndex = (sourceIndex & 0x30) >> 4;
                    cardValue = cellCounts[topIndex] - 1;
                    heldCard[0] = foundations[topIndex][cardValue][1];
                    foundations[topIndex][cardValue][0] = 0;
                    foundations[topIndex][cardValue][1] = 0;
                    cellCounts[topIndex]--;
                    score -= multipliers[betIndex] * intPower(10, level);
                    redrawFlag = 1;
                } else { // waste pile
                    // The waste card at index cardTotal is taken, and every entry above it shifts
                    // down one place to close the gap.
                    heldCard[0] = wasteCards[cardTotal][1];
                    for (int i = cardTotal; i < wasteCount - 1; ++i) {
                        wasteCards[i][1] = wasteCards[i + 1][1];
                        wasteCards[i][0] = wasteCards[i + 1][0];
                    }
                    wasteCards[wasteCount - 1][1] = 0;
                    wasteCards[wasteCount - 1][0] = 0;
                    --wasteCount;
                    if (gameMode == 10) {
                        score -= multipliers[betIndex] * intPower(10, level);
                        redrawFlag = 1;
                    }
                    // autoFlip is set only when dropCount is exactly 1.
                    if (dropCount == 1) {
                        autoFlip = true;
                    } else {
                        autoFlip = false;
                    }
                    tickWaitTimer();
                }
                // Remembering the origin lets checkMove recognise a drop back onto the same slot.
                anchorSlot = sourceIndex;
                cursorTarget = sourceIndex;
                handY++;
                cursorVisible = '\001';
                dragOffset = 1;
                renderFrame();
                // cursorTarget holds the source slot for this one render only.
                cursorTarget = -1;
                break;
            case 4:
                renderFrame();
                handX += 3;
                handY--;
                break;
            case 5:
                cursorVisible = '\0';
                renderFrame();
                handX += 3;
                handY--;
                break;
            default:
        }
        --animStep;
    }

    /**
     * Lays the held stack onto targetSlot on step 2 and moves the hand away over the other steps;
     * the final step clears anchorSlot and animating. Each tableau drop writes dragOffset cards,
     * and each other target takes heldCard[0] only.
     */
    public static void reverseMove() {
        handY += dragDeltas[5 - animStep];

        switch (animStep) {
            case 0:
                // The origin is kept in previousIndex before anchorSlot is cleared, so the
                // finished move's source stays readable.
                previousIndex = anchorSlot;
                anchorSlot = -1;
                handX -= 3;
                renderFrame();
                cursorTarget = -1;
                if (animating) {
                    animating = false;
                }
                break;
            case 1:
                cursorVisible = 1;
                handX -= 3;
                renderFrame();
                break;
            case 2:
                if (targetSlot < columnCount) { // tableau column
                    int topIndex = columnCounts[targetSlot] - 1;
                    if (topIndex < 0) {
                        --emptySlots;
                    }
                    // heldCard[0] goes to the lowest new row, so the stack keeps the order in
                    // which animateBack built it.
                    for (int y = 0; y < dragOffset; ++y) {
                        tableau[targetSlot][topIndex + 1 + y][0] = 3;
                        tableau[targetSlot][topIndex + 1 + y][1] = heldCard[y];
                        columnCounts[targetSlot]++;
                        heldCard[y] = 0;
                    }
                    if (gameMode != 12) {
                        layoutColumn(targetSlot);
                        // The hand is placed at the new bottom of the column, which is why this
                        // must run after layoutColumn updates columnHeights.
                        handY = baseY + cellHeight + columnHeights[targetSlot] - cardGap;
                    }
                } else if (targetSlot == 72) { // back onto the waste pile
                    if (gameMode == 10) {
                        setWheelState((byte) 0);
                        waitForTrack(9);
                        // In mode 10, finishMove subtracted this amount when the card left the
                        // waste, so putting it back restores it.
                        score += multipliers[betIndex] * intPower(10, level);
                        flipped = true;
                    }
                    ++wasteCount;
                    int j;
                    // Opens a gap at index cardTotal, copying only entries whose flag bit 0x1 is
                    // set. Example: cardTotal 3 and wasteCount 5 become 6, index 5 takes 4, index
                    // 4 takes 3, and the card lands at 3.
                    for (j = wasteCount - 1; j > cardTotal; --j) {
                        if ((wasteCards[j - 1][0] & 0x1) != 0) {
                            wasteCards[j][1] = wasteCards[j - 1][1];
                            wasteCards[j][0] = wasteCards[j - 1][0];
                        }
                    }
                    wasteUpdated = 1;
                    wasteCards[j][1] = heldCard[0];
                    wasteCards[j][0] = 3;
                } else if (targetSlot >= 74 && targetSlot <= 77) { // free cell
                    bonusCells[targetSlot - 74][0] = 3;
                    bonusCells[targetSlot - 74][1] = heldCard[0];
                    --emptySlots;
                    heldCard[0] = 0;
                } else { // foundation
                    // A card with the wild flag is not written to any foundation.
                    if ((heldCard[0] & 0x40) == 0) {
                        int suitPile = (heldCard[0] & 0x30) >> 4; // foundation of the card's suit
                        byte topCard = cellCounts[suitPile]; // number of cards on that foundation
                        foundations[suitPile][topCard][0] = 3;
                        foundations[suitPile][topCard][1] = heldCard[0];
                        ++cellCounts[suitPile];
                        // When a foundation reaches its 13th card it gets wheel state 5 instead of
                        // 0.
                        if (cellCounts[suitPile] < 13) {
                            setWheelState((byte) 0);
                        } else { // foundation complete
                            setWheelState((byte) 5);
                        }
                        redrawFlag = 1;
                        waitForTrack(9);
                    }
                }
                cursorTarget = targetSlot;
                dragOffset = 0;
                cursorVisible = 0;
                renderFrame();
                cursorTarget = -1;
                break;
            case 3:
                renderFrame();
                break;
            case 4:
                --handX;
                renderFrame();
                break;
            case 5:
                --handX;
                renderFrame();
                break;
            default:
        }
        --animStep;
    }

    /**
     * Adds the next card under the held stack from the source column, so a multi-card stack is
     * lifted one card at a time. Steps 2 and 1 move the hand and draw the held card, and step 0
     * does the transfer.
     */
    public static void animateBack() {
        cursorTarget = sourceIndex;
        switch (animStep) {
            case 0:
                // Everything already held moves up one index so that heldCard[0] can take the
                // deeper card, which requires heldCard to have room for dragOffset + 1 entries.
                for (int i = dragOffset; i > 0; --i) {
                    // shift the held cards up by one
                    heldCard[i] = heldCard[i - 1];
                }
                int topCard = columnCounts[sourceIndex] - 1; // take the column's top card
                // Taking the last card of the column adds one to emptySlots.
                if (topCard == 0) {
                    ++emptySlots;
                }
                heldCard[0] = tableau[sourceIndex][topCard][1];
                tableau[sourceIndex][topCard][0] = 0;
                tableau[sourceIndex][topCard][1] = 0;
                columnCounts[sourceIndex]--;
                if (gameMode != 12) {
                    layoutColumn(sourceIndex);
                }
                // dragOffset counts the held cards, so checkMove and reverseMove see the enlarged
                // stack.
                dragOffset++;
                cursorVisible = '\001';
                cursorTarget = sourceIndex;
                renderFrame();
                if (autoMove == 1) {
                    autoMove = 0;
                }
                break;
            case 1:
                handX -= 5;
                renderFrame();
                // The held card byte minus one is what drawCard is given, drawn at an offset of
                // (-10, -4) from the hand.
                drawCard((byte) (heldCard[0] - 1), handX - 10, handY - 4, false);
                break;
            case 2:
                handX += 13;
                handY -= 4;
                renderFrame();
                drawCard((byte) (heldCard[0] - 1), handX - 10, handY - 4, false);
                break;
            default:
        }
        --animStep;
    }

    /**
     * Undoes one animateBack step: on step 0 heldCard[0] goes back onto the source column and the
     * rest of the stack moves down one index.
     */
    public static void animateDrop() {
        // With no blocked flag on the target the hand sinks by 3, 3 and 6; otherwise it rises 2 on
        // each step.
        if (blockedFlags[targetSlot] == 0) {
            handY = handY + animTicks[2 - animStep];
        } else {
            handY = handY - 2;
        }
        // The switch tests the value before decrementing, so case 0 runs on the call where
        // animStep was 0.
        switch (animStep--) {
            case 0:
                // put the bottom held card onto the source column
                int topCard;
                cursorVisible = 1;
                topCard = columnCounts[sourceIndex] - 1;
                if (topCard < 0) {
                    --emptySlots;
                }
                // Uses topCard + 1 so that an empty column (topCard -1) gets the card at row 0,
                // after emptySlots was lowered above.
                tableau[sourceIndex][topCard + 1][1] = heldCard[0];
                tableau[sourceIndex][topCard + 1][0] = 3;
                columnCounts[sourceIndex]++;
                if (gameMode != 12) {
                    layoutColumn(sourceIndex);
                }
                // Copies through index dragOffset, so the slot just past the stack is read into
                // the last held place.
                for (topCard = 0; topCard < dragOffset; ++topCard) {
                    heldCard[topCard] = heldCard[topCard + 1];
                }
                dragOffset--;
                cursorTarget = sourceIndex;
                handY += 10;
                renderFrame();
                cursorTarget = -1;
                break;
            default:
        }
    }

    /**
     * Blinks the cursor while animStep counts down.
     */
    public static void animateBlink() {
        // The cursor is hidden while bit 1 of animStep is set: steps 3 and 2 give 0, steps 1 and 0
        // give 1.
        cursorVisible = (byte) (1 - (animStep >> 1 & 1));
        renderFrame();
        --animStep;
    }

    /**
     * Clears the board for a new deal: tableau, foundations, waste, free cells and cardOrder are
     * zeroed, all 52 cardAvailable entries become true and deckSize is set back to 52.
     */
    public static void resetDeck() {
        // every card is available again
        for (int i = 0; i < 52; i++) {
            cardAvailable[i] = true;
        }
        // A new time-seeded generator is made on each reset; both deal animations set random to
        // null once their dealing is done.
        random = new Random(System.currentTimeMillis());
        deckSize = 52;

        for (int i = 0; i < columnCount; i++) {
            for (int j = 0; j < 21; j++) {
                tableau[i][j][1] = 0;
                tableau[i][j][0] = 0;
            }
        }

        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 13; j++) {
                foundations[i][j][1] = 0;
                foundations[i][j][0] = 0;
            }
        }

        for (int i = 0; i < 52; i++) {
            wasteCards[i][1] = 0;
            wasteCards[i][0] = 0;
        }

        for (int i = 0; i < 4; i++) {
            bonusCells[i][1] = 0;
            bonusCells[i][0] = 0;
        }

        for (int i = 0; i < 52; i++) {
            cardOrder[i] = 0;
        }
    }

    /**
     * Deals eight columns of 52 cards, one card per frame, row 0 first. With animEndStep at 60,
     * step 60 resets the deck and each later step maps to a column by subtracting an offset.
     */
    public static void animateDeal() {
        // one step per card, counting down; the deck is reset at the first step
        switch (animStep) {
            case 0:
            case 1:
            case 2:
            case 3:
                // foundation slots
                cursorTarget = (byte) (((animEndStep - animStep - 57) << 4) + 0x08);
                break;
            case 4:
            case 5:
            case 6:
            case 7:
                // free cells
                cursorTarget = (byte) (animEndStep - animStep - 53 + 74);
                random = null;
                break;
            case 8:
            case 9:
            case 10:
            case 11:
                // row 6
                tableau[animEndStep - animStep - 49][6][0] = 3;
                tableau[animEndStep - animStep - 49][6][1] = cardValues[drawRandomCard()];
                columnCounts[animEndStep - animStep - 49]++;
                cursorTarget = (byte) (animEndStep - animStep - 49);
                break;
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
                // row 5
                tableau[animEndStep - animStep - 41][5][0] = 3;
                tableau[animEndStep - animStep - 41][5][1] = cardValues[drawRandomCard()];
                columnCounts[animEndStep - animStep - 41]++;
                cursorTarget = (byte) (animEndStep - animStep - 41);
                break;
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
                // row 4
                tableau[animEndStep - animStep - 33][4][0] = 3;
                tableau[animEndStep - animStep - 33][4][1] = cardValues[drawRandomCard()];
                columnCounts[animEndStep - animStep - 33]++;
                cursorTarget = (byte) (animEndStep - animStep - 33);
                break;
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
                // row 3
                tableau[animEndStep - animStep - 25][3][0] = 3;
                tableau[animEndStep - animStep - 25][3][1] = cardValues[drawRandomCard()];
                columnCounts[animEndStep - animStep - 25]++;
                cursorTarget = (byte) (animEndStep - animStep - 25);
                break;
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
                // row 2
                tableau[animEndStep - animStep - 17][2][0] = 3;
                tableau[animEndStep - animStep - 17][2][1] = cardValues[drawRandomCard()];
                columnCounts[animEndStep - animStep - 17]++;
                cursorTarget = (byte) (animEndStep - animStep - 17);
                break;
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
            case 49:
            case 50:
            case 51:
                // row 1
                tableau[animEndStep - animStep - 9][1][0] = 3;
                tableau[animEndStep - animStep - 9][1][1] = cardValues[drawRandomCard()];
                columnCounts[animEndStep - animStep - 9]++;
                cursorTarget = (byte) (animEndStep - animStep - 9);
                break;
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
                // row 0
                tableau[animEndStep - animStep - 1][0][0] = 3;
                tableau[animEndStep - animStep - 1][0][1] = cardValues[drawRandomCard()];
                columnCounts[animEndStep - animStep - 1]++;
                cursorTarget = (byte) (animEndStep - animStep - 1);
                break;
            case 60:
                // The reset comes first because animStep counts down, so the deck is full before
                // any card is drawn.
                resetDeck();
                cursorVisible = 0;
                break;
            default:
        }
        renderFrame();
        --animStep;
    }

    /**
     * Deals seven columns of five cards, 35 in all, then puts the remaining 17 into the waste, for
     * 52. With animEndStep at 40, step 40 resets the deck, and steps 4, 3 and 0 only render.
     */
    public static void animateDealAlt() {
        switch (animStep) {
            case 1:
                cursorTarget = 72;
                cueSet = false;
                break;
            case 2: // the remaining 17 cards go to the waste pile
                // Setting cardTotal to wasteCount makes the first waste pickup read index 17, and
                // every dealt entry has flags 1, so bit 0x2 is clear.
                wasteCount = 17;
                cardTotal = 17;
                for (int i = 0; i < wasteCount; i++) {
                    wasteCards[i][1] = cardValues[drawRandomCard()];
                    wasteCards[i][0] = 1;
                }
                random = null;
                cursorTarget = 72;
                break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                // row 4
                tableau[animEndStep - animStep - 29][4][0] = 3;
                tableau[animEndStep - animStep - 29][4][1] = cardValues[drawRandomCard()];
                columnCounts[animEndStep - animStep - 29]++;
                cursorTarget = (byte) (animEndStep - animStep - 29);
                break;
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
                // row 3
                tableau[animEndStep - animStep - 22][3][0] = 3;
                tableau[animEndStep - animStep - 22][3][1] = cardValues[drawRandomCard()];
                columnCounts[animEndStep - animStep - 22]++;
                cursorTarget = (byte) (animEndStep - animStep - 22);
                break;
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
                // row 2
                tableau[animEndStep - animStep - 15][2][0] = 3;
                tableau[animEndStep - animStep - 15][2][1] = cardValues[drawRandomCard()];
                columnCounts[animEndStep - animStep - 15]++;
                cursorTarget = (byte) (animEndStep - animStep - 15);
                break;
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
                // row 1
                tableau[animEndStep - animStep - 8][1][0] = 3;
                tableau[animEndStep - animStep - 8][1][1] = cardValues[drawRandomCard()];
                columnCounts[animEndStep - animStep - 8]++;
                cursorTarget = (byte) (animEndStep - animStep - 8);
                break;
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
                // row 0
                tableau[animEndStep - animStep - 1][0][0] = 3;
                tableau[animEndStep - animStep - 1][0][1] = cardValues[drawRandomCard()];
                columnCounts[animEndStep - animStep - 1]++;
                cursorTarget = (byte) (animEndStep - animStep - 1);
                break;
            case 40:
                resetDeck();
                cursorVisible = 0;
                break;
            default:
        }
        renderFrame();
        --animStep;
    }

}
