import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class CasinoCanvas extends GameCanvas implements Runnable {
    static int frameTotal = 0;
    public static byte colorIndex;
    public static SpriteSheet[] levelSprites = new SpriteSheet[4];
    public static SpriteSheet overlay = null;
    public static boolean compactLayout;
    public static boolean finished;
    public static boolean hintsEnabled;
    public static boolean autoSpinOn;
    public static boolean newGame;
    public static boolean faceUpDeal;
    public static boolean highlightAll;
    public static byte queuedAction;
    public static SpriteSheet splash;
    public static SpriteSheet characterSprite;
    public static SpriteSheet menuLayer;
    public static SpriteSheet badgeSprite;
    public static SpriteSheet particleSprite;
    public static SpriteSheet iconSprites;
    public static SpriteSheet levelBanner;
    public static SpriteSheet backButton;
    public static SpriteSheet betTokenSprite;
    public static SpriteSheet casinoBackground;
    public static SpriteSheet buttonSprite;
    public static SpriteSheet overlaySprite;
    public static SpriteSheet iconSprites2;
    public static SpriteAnimation statusBar;
    public static SpriteAnimation actionButton;
    public static SpriteAnimation cursor;
    public static SpriteAnimation cursorSprite;
    public static SpriteAnimation helpPanel;
    public static SpriteAnimation popupWidget;
    public static byte gameMode;
    public static Graphics graphics;
    public static Graphics screenGraphics;
    private static GameHost gameHost = null;
    public static int pendingY;
    public static boolean[] enabledFlags;
    public static int[] levelIds = {10, 11, 12, 9};
    /**
     * Indexed by colorIndex when game sprites load.
     */
    public static int[] croupierY = {44, 44, 44, 44};
    public static int croupierOffset;
    public static int[] attemptCounts;
    public static byte levelIndex;
    /**
     * Indexed by levelIndex, which must stay within 0–8.
     */
    public static int[] priceMultipliers = {3, 4, 5, 6, 8, 10, 13, 16, 20};
    public static byte activeRow;
    public static byte activeColumn;
    public static byte[][] itemInfo;
    public static byte repeatCounter;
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
    public static byte cardBack;
    public static byte[] lastActionPair;
    public static byte cursorIndex;
    public static byte wasteCount;
    public static byte stockSize;
    public static byte[] columnLocked;
    public static int timer;
    public static byte focusedIndex;
    public static byte introShown;
    public static byte dragVisible;
    public static byte dragState2;
    public static byte previousKey;
    public static byte emptySlot;
    public static byte activeIndex;
    public static int drawX;
    public static int drawY;
    public static byte topIndex;
    public static int dragX;
    public static int boardY;
    public static byte lastCard;
    public static byte cardLayout;
    public static int priceCache;
    public static byte flipCount;
    public static byte inputMode = -1;
    public static boolean hasDelta;
    public static int lastMoveMode;
    public static int cardWidth;
    public static int cellSpacing;
    public static int score;
    public static int gridOriginY;
    public static int anchorX;
    public static int gridStartX;
    public static int anchorY;
    public static int codeStepB = 0;
    static int[] animPos = new int[4];
    static boolean debugMode = false;
    public static int[] cardX;
    public static int[] cardY;
    public static int[] animX;
    public static int[] animY;
    public static int targetX;
    public static int frameCount;
    public static int[] stepX;
    public static int[] stepY;
    public static int selectedColumn;
    public static boolean advanceRequested;
    static boolean endPending = false;

    public static void quickThrowStep() {
        System.out.println(new StringBuffer().append("Quick throwm anim Or ").append(emptySlot).append(" Dest ").append(activeIndex)
                .toString());
        if (timer == 7) {
            refreshPile(emptySlot);
            updatePile(activeIndex);
            // debugMode is static, so the path chosen on the first frame (timer 7) holds for the
            // rest of this animation. When quickThrow(false) finds another card that could go up,
            // timer jumps to 2 and only the short two-frame path below runs.
            debugMode = quickThrow(false);
            refreshPile(activeIndex);
            updatePile(emptySlot);
            if (debugMode) {
                timer = 2;
            }
        }
        if (!debugMode) {
            switch (timer) {
                case 1:
                    helpPanel.repeatCount = -1;
                    helpPanel.setAnimation(0);
                    // activeIndex encodes the foundation as (suit << 4) + 8, so >> 4 gives back
                    // the suit. For example, suit 2 gives 40, and 40 >> 4 is 2. That is the
                    // foundation column.
                    helpPanel.setPosition(anchorX + (activeIndex >> 4) * (cardWidth + cellSpacing), anchorY + 10);
                    break;
                case 2:
                    updatePile(activeIndex);
                    focusedIndex = activeIndex;
                    break;
                case 3:
                    refreshPile(activeIndex);
                    focusedIndex = activeIndex;
                    break;
                case 4:
                    helpPanel.setPosition(anchorX + (activeIndex >> 4) * (cardWidth + cellSpacing), anchorY + 10);
                    updatePile(activeIndex);
                    focusedIndex = activeIndex;
                    break;
                case 7:
                    helpPanel.repeatCount = -1;
                    helpPanel.setAnimation(1);
                    computeCellPosition(emptySlot);
                    helpPanel.setPosition(drawX, drawY);
                    gameHost.trigger(9);
                    // falls through
                case 5:
                    refreshPile(emptySlot);
                    focusedIndex = emptySlot;
                    break;
                case 6:
                    updatePile(emptySlot);
                    focusedIndex = emptySlot;
                    break;
                default:
                    break;
            }
        } else {
            switch (timer) {
                case 1:
                    updatePile(activeIndex);
                    focusedIndex = activeIndex;
                    break;
                case 2:
                    refreshPile(emptySlot);
                    focusedIndex = emptySlot;
                    break;
                default:
                    break;
            }
        }
        if (timer < 9) {
            dragVisible = 0;
        }
        renderFrame();
        // The cursor and the effect are painted after renderFrame so they sit on top of the board.
        graphics.setClip(0, 0, 128, 116);
        cursor.paint(graphics);
        helpPanel.paint(graphics);
        dragVisible = 1;
        timer--;
    }

    public static void discardStep() {
        if (timer == 10) {
            targetX = 108;
            frameCount = 1;
            if (!compactLayout) {
                // Undo record: {first pile, second pile, card count}.
                queuedEvents[activePile][0] = lastActionPair[0];
                queuedEvents[activePile][1] = lastActionPair[1];
                queuedEvents[activePile][2] = cardBack;
                pushUndo();
            }
            for (byte slot = 0; slot < cardBack; slot++) {
                takeCard(slot);
                renderFrame();
                lastActionPair[slot] = -1;
            }
            for (int i = 0; i < cardBack; i++) {
                animX[i] = cardX[i];
                animY[i] = cardY[i];
                // Integer steps over the seven frames from timer 9 to 3. For example, cardX 52 to
                // targetX 108 gives 56/7 = 8 per frame and lands exactly. A remainder leaves the
                // card short of the target. Timers 2 and 1 only count down.
                stepX[i] = (targetX - cardX[i]) / 7;
                stepY[i] = (frameCount - cardY[i]) / 7;
            }
            renderFrame();
            // In gameMode 12, event 9 fires when the throw starts. Other modes fire it after the
            // cards land (timer 0).
            if (gameMode == 12) {
                gameHost.trigger(9);
            }
        } else if (timer > 2) {
            for (int i = 0; i < cardBack; i++) {
                animX[i] += stepX[i];
                animY[i] += stepY[i];
            }
            renderFrame();
            for (int i = 0; i < cardBack; i++) {
                drawCard((byte) (extraData[i] - 1), animX[i], animY[i], false);
            }
        } else if (timer == 0) {
            for (int i = 0; i < cardBack; i++) {
                // Discarded cards are appended to cardRanks at stockSize. undoDiscardStep takes
                // the last count entries back from the same end.
                cardRanks[stockSize++] = extraData[i];
                // undoDiscardStep subtracts the same amount per card, so both must use the same
                // levelIndex and colorIndex.
                priceCache += priceMultipliers[levelIndex] * power(10, colorIndex);
            }
            if (gameMode != 12) {
                gameHost.trigger(9);
            }
            focusedIndex = 80;
            introShown = 1;
            renderFrame();
        }
        timer--;
    }

    public static void undoDiscardStep() {
        if (timer == 10) {
            renderFrame();
            targetX = 108;
            frameCount = 1;
            for (byte slot = 0; slot < queuedEvents[activePile][2]; slot++) {
                byte pile = queuedEvents[activePile][slot == 0 ? 0 : 1];
                if (pile < columnCount) {
                    // Landing spot for a card going back onto a pile. For example, pile 2 holding
                    // 3 cards gives x = 57 + 18 - 27 = 48 and y = gridOriginY + 50.
                    cardX[slot] = 57 + pile * 9 - columnSizes[pile] * 9;
                    cardY[slot] = gridOriginY + pile * 10 + columnSizes[pile] * 10;
                } else {
                    cardX[slot] = gridStartX + (pile != 72 ? 0 : cardWidth + score);
                    cardY[slot] = anchorY;
                }
            }
            for (byte slot = 0; slot < queuedEvents[activePile][2]; slot++) {
                // Steps use the same formula as discardStep but are subtracted, so the cards
                // travel back from (108, 1) toward their landing spots.
                extraData[slot] = cardRanks[stockSize + slot - queuedEvents[activePile][2]];
                animX[slot] = targetX;
                animY[slot] = frameCount;
                stepX[slot] = (targetX - cardX[slot]) / 7;
                stepY[slot] = (frameCount - cardY[slot]) / 7;
            }
            stockSize -= queuedEvents[activePile][2];
            focusedIndex = 80;
            renderFrame();
        } else if (timer > 2) {
            for (int i = 0; i < queuedEvents[activePile][2]; i++) {
                animX[i] -= stepX[i];
                animY[i] -= stepY[i];
            }
            renderFrame();
            for (int i = 0; i < queuedEvents[activePile][2]; i++) {
                drawCard((byte) (extraData[i] - 1), animX[i], animY[i], false);
            }
        } else if (timer == 0) {
            for (byte slot = 0; slot < queuedEvents[activePile][2]; slot++) {
                // Slot 0 returns to the record's first pile and every later slot to the second,
                // mirroring how discardStep wrote the record.
                restoreCard(queuedEvents[activePile][slot == 0 ? 0 : 1], slot);
                renderFrame();
                priceCache -= priceMultipliers[levelIndex] * power(10, colorIndex);
            }
            introShown = 1;
            renderFrame();
            // Clears the flag undo() set, ending the replay.
            autoSpinOn = false;
        }
        timer--;
    }

    public static boolean tryTurnCard(int pile) {
        // Returns false for an out-of-range pile, an empty pile, or a top card that already has
        // bit 2 set.
        if (pile >= 0 && pile < columnCount) {
            int top = columnSizes[pile] - 1;
            if (top >= 0 && (cardDeck[pile][top][0] & 2) != 2) {
                if (!compactLayout) {
                    // Origin equal to target marks a turn, so replayMove takes its handleEvent(23)
                    // branch when this is undone.
                    queuedEvents[activePile][0] = (byte) pile;
                    queuedEvents[activePile][1] = (byte) pile;
                    pushUndo();
                }
                selectedColumn = pile;
                handleEvent((byte) 23);
                return true;
            }
            return false;
        }
        return false;
    }

    public static void turnCardStep() {
        switch (timer) {
            case 0:
                renderFrame();
                break;
            case 1:
                if (!autoSpinOn) {
                    cardDeck[selectedColumn][topIndex][0] = 1;
                } else {
                    autoSpinOn = false;
                    cardDeck[selectedColumn][topIndex][0] = 1;
                    // During an undo replay, a turn record (same origin and target, not the hand)
                    // chains into undo() again. That call only acts while reservePos is non-zero
                    // and hintsEnabled is clear.
                    if (queuedEvents[activePile][1] == queuedEvents[activePile][0] && queuedEvents[activePile][0] != 72) {
                        undo();
                    }
                }
                focusedIndex = (byte) selectedColumn;
                // focusedIndex is set only for this one redraw and then reset to -1.
                renderFrame();
                focusedIndex = -1;
                break;
            case 2:
                renderFrame();
                break;
            case 3:
                cardDeck[selectedColumn][topIndex][0] = 0;
                focusedIndex = (byte) selectedColumn;
                renderFrame();
                focusedIndex = -1;
                break;
            case 4:
                topIndex = (byte) (columnSizes[selectedColumn] - 1);
                break;
            default:
                break;
        }
        timer--;
    }

    public static void toggleSelection(byte pile) {
        if (pile < columnCount) {
            // Bit 4 of the flag byte marks a selected card. Precondition: the pile is not empty,
            // or the index is -1 and throws.
            if ((cardDeck[pile][columnSizes[pile] - 1][0] & 4) == 0) {
                // At most two cards can be selected. lastActionPair keeps their piles in selection
                // order.
                if (cardBack < 2) {
                    cardDeck[pile][columnSizes[pile] - 1][0] |= 4;
                    cardBack++;
                    lastActionPair[cardBack - 1] = pile;
                    cardX[cardBack - 1] = dragX - 5;
                    cardY[cardBack - 1] = boardY - 7;
                }
            } else {
                cardDeck[pile][columnSizes[pile] - 1][0] &= ~4;
                cardBack--;
                // When the first pick is dropped, the second moves into slot 0 so the live picks
                // stay at the front.
                if (cardBack > 0 && lastActionPair[0] == pile) {
                    lastActionPair[0] = lastActionPair[1];
                    cardX[0] = cardX[1];
                    cardY[0] = cardY[1];
                }
                lastActionPair[cardBack] = -1;
            }
            faceUpDeal = true;
        } else {
            byte savedLayout = cardLayout;
            // Pile 73 means the hand card just below the cursor (cursorIndex - 1). It is handled
            // through the cardLayout 1 path and recorded as 73 again via pile + 1.
            if (pile == 73) {
                pile = 72;
                cardLayout = 1;
            }
            if (cardLayout == 0) {
                if ((handCards[cursorIndex][0] & 1) != 0) {
                    if ((handCards[cursorIndex][0] & 4) == 0) {
                        if (cardBack < 2) {
                            handCards[cursorIndex][0] |= 4;
                            cardBack++;
                            lastActionPair[cardBack - 1] = pile;
                            cardX[cardBack - 1] = dragX - 5;
                            cardY[cardBack - 1] = boardY - 7;
                        }
                    } else {
                        handCards[cursorIndex][0] &= ~4;
                        cardBack--;
                        if (cardBack > 0 && lastActionPair[0] == pile) {
                            lastActionPair[0] = lastActionPair[1];
                            cardX[0] = cardX[1];
                            cardY[0] = cardY[1];
                        }
                        lastActionPair[cardBack] = -1;
                    }
                }
            } else if ((handCards[cursorIndex - 1][0] & 4) == 0) {
                if (cardBack < 2) {
                    handCards[cursorIndex - 1][0] |= 4;
                    cardBack++;
                    lastActionPair[cardBack - 1] = (byte) (pile + 1);
                    cardX[cardBack - 1] = dragX - 5;
                    cardY[cardBack - 1] = boardY - 7;
                }
            } else {
                handCards[cursorIndex - 1][0] &= ~4;
                cardBack--;
                if (cardBack > 0 && lastActionPair[0] == (byte) (pile + 1)) {
                    lastActionPair[0] = lastActionPair[1];
                    cardX[0] = cardX[1];
                    cardY[0] = cardY[1];
                }
                lastActionPair[cardBack] = -1;
            }
        }
        focusedIndex = pile;
        // A single king or a pair totalling 13 can be removed
        if (cardBack == 1) {
            if (cardValue((int) lastActionPair[0]) == 13) {
                advanceRequested = true;
                handleEvent((byte) 24);
            } else if (compactLayout && itemInfo[activeRow][0] == 2 && itemInfo[activeRow][2] == 53) {
                nextStep();
            }
        } else if (cardBack == 2) {
            // For example, 6 + 7 or 12 + 1. Event 24 fires either way; only a valid pair sets
            // advanceRequested.
            if (cardValue((int) lastActionPair[0]) + cardValue((int) lastActionPair[1]) == 13) {
                advanceRequested = true;
            } else {
                showMessage((byte) 1);
            }
            handleEvent((byte) 24);
        }
    }

    public static void restoreCard(byte pile, byte slot) {
        if (pile < columnCount) {
            cardDeck[pile][columnSizes[pile]][1] = extraData[slot];
            cardDeck[pile][columnSizes[pile]][0] = 3;
            columnSizes[pile]++;
            faceUpDeal = true;
        } else {
            wasteCount++;
            int i;
            // Shifts hand cards up one to open the cursor position, moving only entries whose
            // predecessor has bit 0 set. When the cursor is at or past the last entry, the card is
            // added at the end.
            for (i = wasteCount - 1; i > cursorIndex; i--) {
                if ((handCards[i - 1][0] & 1) != 0) {
                    handCards[i][1] = handCards[i - 1][1];
                    handCards[i][0] = handCards[i - 1][0];
                }
            }
            handCards[i][1] = extraData[slot];
            handCards[i][0] = 3;
            // For pile 73 the cursor moves up so the restored card sits just below it again.
            if (pile == 73) {
                cursorIndex++;
            }
            lastMoveMode = 1;
            // lastMoveMode becomes 0 when the cursor is past the last hand card, otherwise 1.
            if (cursorIndex == wasteCount) {
                lastMoveMode = 0;
            }
        }
        if (pile == 73) {
            pile--;
        }
        focusedIndex = pile;
    }

    public static void takeCard(byte slot) {
        byte pile = lastActionPair[slot];
        if (pile < columnCount) {
            extraData[slot] = cardDeck[pile][columnSizes[pile] - 1][1];
            cardDeck[pile][columnSizes[pile] - 1][0] = 0;
            cardDeck[pile][columnSizes[pile] - 1][1] = 0;
            columnSizes[pile]--;
            highlightAll = true;
        } else {
            // 72 takes the card at the cursor and 73 the one below it. Later cards close the gap,
            // and the freed last entry is zeroed.
            byte handIndex = pile == 72 ? cursorIndex : (byte) (cursorIndex - 1);
            extraData[slot] = handCards[handIndex][1];
            for (int i = handIndex; i < wasteCount - 1; i++) {
                handCards[i][1] = handCards[i + 1][1];
                handCards[i][0] = handCards[i + 1][0];
            }
            handCards[wasteCount - 1][1] = 0;
            handCards[wasteCount - 1][0] = 0;
            wasteCount--;
            // After taking the card below the cursor, the cursor moves down to stay on the same
            // card.
            if (pile == 73) {
                cursorIndex--;
            }
            updateHandLayout();
        }
        if (pile == 73) {
            pile--;
        }
        focusedIndex = pile;
    }

    // True when no king or pair totalling 13 is left to remove
    public static boolean isStuck() {
        // This is only decided with the cursor at 0 and either flipCount 2 or an empty hand.
        // Otherwise it returns false.
        if (cursorIndex == 0 && (flipCount == 2 || wasteCount == 0)) {
            if (wasteCount > 0 && (handCards[cursorIndex][1] & 0xf) == 13) {
                return false;
            }
            // Reads columnSizes[7], so these arrays need at least eight piles.
            if (columnSizes[7] == 1 && columnSizes[6] == 1 && (cardDeck[7][columnSizes[7] - 1][1] & 0xf) != 13 && cursorIndex == 0) {
                return true;
            }
            for (int pile = 0; pile < 7; pile++) {
                // A pile's top counts as free only for pile 6, or when the pile holds more cards
                // than the next one.
                if (columnSizes[pile] > 0 && (pile != 6 && columnSizes[pile] > columnSizes[pile + 1] || pile == 6)) {
                    if (wasteCount > 0 && ((cardDeck[pile][columnSizes[pile] - 1][1] & 0xf) + (handCards[cursorIndex][1] & 0xf) == 13
                            || (cardDeck[pile][columnSizes[pile] - 1][1] & 0xf) == 13)) {
                        return false;
                    }
                    if ((cardDeck[pile][columnSizes[pile] - 1][1] & 0xf) == 13) {
                        return false;
                    }
                    if (pile != 6) {
                        for (int other = pile + 1; other < 7; other++) {
                            if (columnSizes[other] > 0 && (other != 6 && columnSizes[other] > columnSizes[other + 1] || other == 6)
                                    && (cardDeck[pile][columnSizes[pile] - 1][1] & 0xf) + (cardDeck[other][columnSizes[other] - 1][1] & 0xf) == 13) {
                                return false;
                            }
                        }
                    }
                }
            }
            return true;
        }
        return false;
    }

    public static boolean isCleared() {
        // Only piles 0–6 and the hand are checked. Pile 7 may still hold cards.
        for (byte pile = 0; pile < 7; pile++) {
            if (columnSizes[pile] != 0) {
                return false;
            }
        }
        if (wasteCount != 0) {
            return false;
        }
        return true;
    }

    // Rank (low four bits) of the top card of a pile or of the hand
    public static int cardValue(int pile) {
        if (pile < columnCount) {
            // Precondition: the pile or the chosen hand entry is not empty. An empty pile indexes
            // -1 and throws.
            return cardDeck[pile][columnSizes[pile] - 1][1] & 0xf;
        }
        if (pile == 72) {
            return handCards[cursorIndex][1] & 0xf;
        }
        return handCards[cursorIndex - 1][1] & 0xf;
    }

    // Looks for a card that can go to a foundation; moves it when perform is set
    public static boolean quickThrow(boolean perform) {
        System.out.println(new StringBuffer().append("quick throw ").append(columnSizes[1]).toString());
        if (gameMode == 9) {
            for (byte pile = 0; pile < columnCount; pile++) {
                // In gameMode 9 this branch only acts when perform is set, so a probe (perform
                // false) never returns true from this loop.
                if (columnSizes[pile] > 0 && (cardDeck[pile][columnSizes[pile] - 1][0] & 2) == 0 && (cardDeck[pile][columnSizes[pile] - 1][0] & 1) != 0 && perform) {
                    cardDeck[pile][columnSizes[pile] - 1][0] = 3;
                    focusedIndex = pile;
                    queuedEvents[activePile][0] = pile;
                    queuedEvents[activePile][1] = pile;
                    queuedEvents[activePile][2] = 1;
                    pushUndo();
                    renderFrame();
                    endPending = true;
                    if (compactLayout) {
                        nextStep();
                    }
                    return true;
                }
            }
        }
        for (byte pile = 0; pile < columnCount; pile++) {
            if (columnSizes[pile] != 0) {
                int suit = (cardDeck[pile][columnSizes[pile] - 1][1] & 0x30) >> 4;
                int top = columnCounts[suit] - 1;
                // Foundation rule: an empty foundation takes only an ace (rank 1). Otherwise the
                // whole card byte must equal the foundation top plus one, meaning same suit bits
                // and one rank higher. Unless compactLayout is set, a non-ace also needs both
                // neighbouring suits, (suit+1)%4 and (suit+3)%4, to hold at least top cards. For
                // example, a 5 going onto A–4 (top 3) needs three cards in each neighbour.
                if ((top < 0 && (cardDeck[pile][columnSizes[pile] - 1][1] & 0xf) == 1
                        || top >= 0 && cardDeck[pile][columnSizes[pile] - 1][1] == foundationCards[suit][top][1] + 1)
                        && (compactLayout || top < 0 || columnCounts[(suit + 1) % 4] >= top && columnCounts[(suit + 3) % 4] >= top)) {
                    if (perform) {
                        previousKey = emptySlot;
                        // The source goes in emptySlot: a pile index, 72 for the hand, or 74+slot
                        // for a reserve slot. previousKey keeps the earlier value.
                        activeIndex = (byte) ((suit << 4) + 8);
                        emptySlot = pile;
                        handleEvent((byte) 31);
                    }
                    return true;
                }
            }
        }
        if (gameMode == 9) {
            if (cursorIndex < 24 && cursorIndex >= 0) {
                int suit = (handCards[cursorIndex][1] & 0x30) >> 4;
                int top = columnCounts[suit] - 1;
                if (top < 0 && (handCards[cursorIndex][1] & 0xf) == 1
                        || top >= 0 && handCards[cursorIndex][1] == foundationCards[suit][top][1] + 1 && columnCounts[(suit + 1) % 4] >= top && columnCounts[(suit + 3) % 4] >= top) {
                    if (perform) {
                        previousKey = emptySlot;
                        activeIndex = (byte) ((suit << 4) + 8);
                        emptySlot = 72;
                        handleEvent((byte) 31);
                    }
                    return true;
                }
            }
        } else if (gameMode == 11) {
            for (byte slot = 0; slot < 4; slot++) {
                if ((reserveSlots[slot][0] & 1) != 0) {
                    int suit = (reserveSlots[slot][1] & 0x30) >> 4;
                    int top = columnCounts[suit] - 1;
                    if (top < 0 && (reserveSlots[slot][1] & 0xf) == 1 || top >= 0 && reserveSlots[slot][1] == foundationCards[suit][top][1] + 1
                            && columnCounts[(suit + 1) % 4] >= top && columnCounts[(suit + 3) % 4] >= top) {
                        if (perform) {
                            previousKey = emptySlot;
                            activeIndex = (byte) ((suit << 4) + 8);
                            emptySlot = (byte) (74 + slot);
                            handleEvent((byte) 31);
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static boolean isBlocked() {
        if (cursorIndex != 0) {
            return false;
        }
        for (int pile = 0; pile < columnCount; pile++) {
            // Ranks are not circular, so a king (13) and an ace (1) do not count as neighbours.
            // For example, a hand 5 is unblocked by a top 4 or 6.
            if (columnSizes[pile] > 0 && ((cardDeck[pile][columnSizes[pile] - 1][1] & 0xf) == (handCards[cursorIndex][1] & 0xf) + 1
                    || (cardDeck[pile][columnSizes[pile] - 1][1] & 0xf) == (handCards[cursorIndex][1] & 0xf) - 1)) {
                return false;
            }
        }
        return true;
    }

    public static boolean canPlayOnHand() {
        // False once the cursor is past the last hand card. emptySlot must name a non-empty pile
        // here.
        if (cursorIndex == wasteCount) {
            return false;
        }
        if ((cardDeck[emptySlot][columnSizes[emptySlot] - 1][1] & 0xf) != (handCards[cursorIndex][1] & 0xf) + 1
                && (cardDeck[emptySlot][columnSizes[emptySlot] - 1][1] & 0xf) != (handCards[cursorIndex][1] & 0xf) - 1) {
            return false;
        }
        return true;
    }

    public static void replayMove(byte target, byte origin, byte count) {
        repeatCounter = count;
        if (target != origin) {
            if (gameMode == 12) {
                handleEvent((byte) 27);
            } else {
                queuedAction = origin;
                activeIndex = target;
                cardLayout = 0;
                dragState2 = 0;
                newGame = true;
                selectTarget(lastCard);
            }
        } else {
            activeIndex = origin;
            if (activeIndex == 72) {
                if (gameMode == 12 && lastActionPair[0] == 72) {
                    toggleSelection(lastActionPair[0]);
                }
                cardLayout = 0;
                activeIndex = 72;
                selectTarget(lastCard);
            } else {
                selectedColumn = activeIndex;
                hintsEnabled = false;
                handleEvent((byte) 23);
            }
        }
    }

    // Only one undo step is kept, so the index always wraps to 0
    public static void pushUndo() {
        activePile = (byte) (++activePile % 1);
        // reservePos saturates at 1, so at most one move can be undone.
        if (++reservePos > 1) {
            reservePos = 1;
        }
        hintsEnabled = false;
        // This must follow the record writes. quickThrow sets endPending only after calling
        // pushUndo, because pushUndo clears it.
        endPending = false;
    }

    public static void undo() {
        // hintsEnabled is set by each undo and cleared by pushUndo or a turn replay. So a second
        // undo in a row, with no move in between, does nothing.
        if (reservePos != 0 && !hintsEnabled) {
            reservePos--;
            if (--activePile < 0) {
                activePile = 0;
            }
            autoSpinOn = true;
            hintsEnabled = true;
            // endPending means the last recorded move was a gameMode 9 quickThrow that set a top
            // card's flags to 3. Undo puts them back to 1 and does not replay a move for it.
            if (endPending) {
                if (queuedEvents[activePile][0] < columnCount && columnSizes[queuedEvents[activePile][0]] > 0) {
                    cardDeck[queuedEvents[activePile][0]][columnSizes[queuedEvents[activePile][0]] - 1][0] = 1;
                    focusedIndex = queuedEvents[activePile][0];
                }
                endPending = false;
            }
            if (gameMode == 12 && cardBack != 0) {
                focusedIndex = lastActionPair[0];
                toggleSelection(lastActionPair[0]);
            }
            // The record is {origin, target, count}, but replayMove takes the target first.
            replayMove(queuedEvents[activePile][1], queuedEvents[activePile][0], queuedEvents[activePile][2]);
            return;
        }
    }

    public static void releaseGameResources() {
        iconSprites2 = null;
        cursor = null;
        characterSprite = null;
        levelBanner = null;
        actionButton = null;
        badgeSprite = null;
        statusBar = null;
        menuLayer = null;
        backButton = null;
        overlaySprite = null;
        helpPanel = null;
        particleSprite = null;
        buttonSprite = null;
        popupWidget = null;
        // inputMode is 1 while game sprites are released and 0 once loadGameResources has run.
        inputMode = 1;
        System.gc();
    }

    public static void loadGameResources() {
        iconSprites2 = new SpriteSheet("/dialog_arrow");
        characterSprite = new SpriteSheet();
        characterSprite.load("/hand", true, false);
        characterSprite.prepareFrames(0, 0, -1, -1);
        cursor = new SpriteAnimation(characterSprite);
        levelBanner = new SpriteSheet();
        levelBanner.load("/backgrounds", true, false);
        levelBanner.selectSet(colorIndex);
        levelBanner.prepareFrames(colorIndex, 0, -1, -1);
        // With compactLayout, actionButton and statusBar stay null.
        if (!compactLayout) {
            badgeSprite = new SpriteSheet();
            badgeSprite.load(new StringBuffer().append("/croupier").append(colorIndex).toString(), true, false);
            badgeSprite.prepareFrames(0, 0, -1, -1);
            // colorIndex must be 0–3. For example, 116 - 44 = 72 places the croupier 44 pixels
            // above the 116-pixel play area's bottom.
            croupierOffset = 116 - croupierY[colorIndex];
            actionButton = new SpriteAnimation(badgeSprite);
            actionButton.setPosition(-1, croupierOffset);
            menuLayer = new SpriteSheet();
            menuLayer.load("/zzz", true, false);
            statusBar = new SpriteAnimation(menuLayer);
            statusBar.repeatCount = -1;
            statusBar.followAnimation = -1;
            statusBar.setAnimation(0);
            statusBar.setPosition(14, croupierOffset);
        }
        backButton = new SpriteSheet();
        backButton.load("/ingame_menu", true, false);
        backButton.prepareFrames(0, 0, -1, -1);
        overlaySprite = new SpriteSheet();
        overlaySprite.load("/zoomin", true, false);
        particleSprite = new SpriteSheet();
        particleSprite.load("/particles", true, false);
        particleSprite.prepareFrames(0, 0, -1, -1);
        helpPanel = new SpriteAnimation(particleSprite);
        buttonSprite = new SpriteSheet();
        buttonSprite.load("/new_cardset", true, false);
        buttonSprite.prepareFrames(0, 0, -1, -1);
        buttonSprite.prepareFrames(2, 0, -1, -1);
        popupWidget = new SpriteAnimation(buttonSprite);
        inputMode = 0;
        System.gc();
    }

    public static void loadMenuResources() {
        try {
            iconSprites = new SpriteSheet();
            iconSprites.load("/selectgame", true, false);
            iconSprites.prepareFrames(0, 0, -1, -1);
            cursorSprite = new SpriteAnimation(iconSprites);
            cursorSprite.setPosition(29, 13);
            casinoBackground = new SpriteSheet();
            casinoBackground.load("/casino_bkg", true, false);
            casinoBackground.prepareFrames(0, 0, -1, -1);
            betTokenSprite = new SpriteSheet();
            betTokenSprite.load("/casinoicons", true, false);
            betTokenSprite.prepareFrames(0, 0, -1, -1);
            for (int i = 0; i < 4; i++) {
                levelSprites[i] = new SpriteSheet();
                levelSprites[i].load(new StringBuffer().append("/casino").append(i).toString(), true, false);
            }
            // The splash is loaded only once, until releaseMenuResources nulls it.
            if (splash == null) {
                splash = new SpriteSheet();
                splash.load("/splash", true, false);
            }
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 128, 116);
            if (splash != null) {
                splash.drawFrame(screenGraphics, 0, 80, 80, 0, 0, 0);
            }
            System.gc();
        } catch (Exception ex) {
            System.gc();
            timer++;
        }
    }

    public static void releaseMenuResources() {
        cursorSprite = null;
        iconSprites = null;
        casinoBackground = null;
        betTokenSprite = null;
        splash = null;
        for (int i = 0; i < 4; i++) {
            levelSprites[i] = null;
        }
        System.gc();
    }
}
