import javax.microedition.lcdui.game.GameCanvas;

// Board reset, cursor movement and target placement, selection and release handling.
public class GameState extends GameCanvas implements Runnable {

    private static int frameCounter = 0;
    private static int dragState = 0;

    /**
     * 2 means resumeGame has no saved screen to return to.
     */
    public static byte lastScreen = 2;
    public static int savedTimer;
    public static boolean betPlaced;
    public static byte saveMode;
    public static boolean compactLayout;
    public static boolean hintsEnabled;
    public static boolean autoSpinOn;
    public static boolean actionPending;
    public static boolean newGame;
    public static boolean faceUpDeal;
    public static boolean inGame;
    public static byte queuedAction;
    public static byte gameMode;
    private static MidiSoundManager gameHost = null;
    public static int[] blockWidths = new int[]{76, 80, 52, 124, 98, 124};

    public static boolean[] enabledFlags;
    public static int[] levelIds = {10, 11, 12, 9};
    public static byte levelIndex;
    public static int[] durationCosts = new int[]{200, 200, 330, 330};
    public static byte gameState;
    public static byte activeRow;
    /**
     * Each row holds source position, target position and card count, written at row activePile
     * before commitQueuedEvent.
     */
    public static byte[][] queuedEvents;
    public static byte reservePos;
    public static byte activePile;
    public static byte[] columnCounts;
    public static byte[] columnSizes;
    public static byte[][] reserveSlots;
    public static byte[][] handCards;
    public static byte[][][] tableauCards;
    public static byte columnCount;
    public static byte[][][] foundationCards;
    public static byte[] extraData;
    public static byte bonusCount;
    public static byte back;
    public static byte[] lastActionPair;
    public static byte deckCount;
    public static byte wasteCount;
    public static byte pairIndex;
    public static byte cardBack;
    public static int[] offsetX;
    public static byte[] locked;
    public static int poss;
    public static int aniTicks;
    public static int moveSteps;
    public static int step;
    public static byte aniType;
    public static byte end;
    public static byte scroll;
    public static byte curPile;
    public static byte init;
    public static byte showGame;
    public static byte idleAction;
    public static byte boardDirty;
    public static byte drag;
    public static boolean restarted;
    public static byte hit;
    public static byte cur3;
    public static byte curLimit;
    public static byte opSorted;
    public static byte curCursor;
    public static byte index;
    public static int cursorX;
    public static int cursorY;
    public static int startX;
    public static int startY;
    public static int tx;
    public static int ty;
    public static byte btnCursor;
    public static byte stockSize;
    public static byte cardLayout;
    public static int moveCount;
    public static int rowOffset;
    public static int hintIndex;
    public static byte flipCount;
    public static byte optionFlags;
    public static int moveHeld = 0;
    public static int elapsedTime;
    public static boolean autoFinish;
    public static int cardWidth;
    public static int ItemBase;
    public static int colSpacing;
    public static int cellSpacing;
    public static int selectedColumn;
    public static int ox;
    public static int oy;
    public static int totalFree;
    public static int colLeft;
    public static int left;
    public static int totalDeck;
    public static int packBase;
    public static int tasks;
    private static boolean ready = false;
    public static int heavyCooldown = 0;
    public static int pendingRow;
    static boolean endPending = false;
    private static int spareCounter;

    public static void resetBoard(boolean fullReset) {
        int column;

        aniTicks = 0;
        ready = false;
        curLimit = 0;
        curPile = 1;
        end = 0;
        moveHeld = 0;
        switch (gameMode) {

            case 11:
                cardWidth = 14;
                ItemBase = 22;
                cellSpacing = 1;
                colSpacing = 1;
                ox = 4;
                oy = 31;

                totalFree = 66;
                colLeft = 3;
                totalDeck = 1;
                left = 3;
                packBase = 2;
                tasks = 15;
                columnCount = 8;
                oy = 31;
                if (fullReset) {
                    curCursor = 7;
                    index = 7;
                    cursorX = 110;
                    cursorY = 81;

                    bonusCount = 4;
                }
                break;

            default:

                cardWidth = 14;
                ItemBase = 22;
                cellSpacing = 3;
                colSpacing = 2;
                selectedColumn = 8;

                ox = 6;
                totalFree = 63;
                colLeft = 4;
                switch (gameMode) {

                    case 9:
                        oy = 31;
                        left = 4;
                        totalDeck = 4;
                        break;

                    case 10:
                        oy = 31;
                        left = 46;
                        totalDeck = 4;
                        totalFree = 0;
                        break;

                    case 12:
                        oy = 5;
                        left = 3;
                        totalDeck = 3;
                        totalFree = 60;
                        break;
                }

                packBase = 2;
                tasks = 12;
                columnCount = 7;
                // The cursor starts on the stock at exactly the coordinates updateTarget computes
                // there with cardLayout 1 and nothing held.
                if (fullReset) {
                    curCursor = 72;
                    index = 72;
                    cursorX = left + packBase + 4;

                    cursorY = totalDeck + tasks;
                    deckCount = 24;
                    wasteCount = 24;
                    if (gameMode == 12) {
                        pairIndex = 0;
                        back = 0;
                        lastActionPair[1] = lastActionPair[0] = -1;
                    }

                }

                break;
        }

        if (fullReset) {
            btnCursor = -1;
            cur3 = 0;
            poss = 0;
            saveMode = 0;

            // Clears columnCount entries, so columnSizes and locked need at least 8 entries for
            // mode 11.
            for (column = 0; column < columnCount; column++) {
                columnSizes[column] = 0;
                locked[column] = 0;
            }
            for (column = 0; column < 4; column++)
                columnCounts[column] = 0;
            levelIndex = 0;
            activePile = 0;
            flipCount = 0;
            cardLayout = 1;
            elapsedTime = 0;
            moveCount = 0;
            reservePos = 0;
            hintIndex = -1;

        } else {

            // A partial reset keeps the level and derives poss from it; e.g. levelIndex 2 gives
            // 12, and mode 10 at level 8 gives 35 instead of 36.
            poss = 4 * (levelIndex + 1);
            if (gameMode == 10 && levelIndex == 8)
                poss--;
        }
        hintsEnabled = false;
        queuedAction = -1;
        init = 1;

        // Option bit 8 sets drag and leaves showGame unchanged; only without it does bit 4 decide
        // showGame.
        if ((optionFlags & 8) != 0)
            drag = 1;
        else {
            if ((optionFlags & 4) != 0)
                showGame = 1;
            else
                showGame = 0;
            drag = 0;
        }

        hit = -1;
        if (!compactLayout)
            setPanelMode((byte) 2);

    }

    public static void resumeGame() {
        // Any value other than 2 restores that state and its step. lastScreen is then set back to
        // 2, so the next resume rebuilds the board.
        if (lastScreen != 2) {
            gameState = lastScreen;
            step = savedTimer;
            lastScreen = 2;
            betPlaced = true;
        } else {
            aniTicks = 0;
            step = -1;
            curPile = 1;
            init = 1;
            setPanelMode((byte) 2);
            boardDirty = 1;
            betPlaced = true;
            idleAction = 1;
            index = curCursor;
            updateTarget(curCursor);
            renderFrame();
            scroll = -1;
            if (compactLayout) {
                restarted = true;
                gameHost.play(15);
            }
        }
    }

    // Foundation positions are encoded as (foundation << 4) + 8.
    public static byte prevEmptyFoundation(byte k) {

        byte p = -1, t;
        for (t = (byte) (k - 1); (t >= 0) && (((foundationCards[t][0][0] & 1)) == 0); t--)
            ;
        if (t > -1)
            p = (byte) ((t << 4) + 8);
        return p;
    }

    public static byte nextEmptyFoundation(byte k) {
        // Uses the same test as prevEmptyFoundation but starts at k itself, so callers pass 0 to
        // cover all four.
        byte p = -1, t;
        for (t = k; (t < 4) && (((foundationCards[t][0][0] & 1)) == 0); t++)
            ;
        if (t < 4)
            p = (byte) ((t << 4) + 8);
        return p;
    }

    // Reserve positions are encoded as 74 + slot.
    public static byte prevFreeReserve(byte k) {
        // When no lower slot has bit 0 set, the search continues onto the highest matching
        // foundation.
        byte p = -1, t;
        for (t = (byte) (k - 1); (t >= 0) && (((reserveSlots[t][0] & 1)) == 0); t--)
            ;
        if (t > -1)
            p = (byte) (74 + t);
        else
            p = prevEmptyFoundation((byte) 4);
        return p;
    }

    public static byte prevOccupiedReserve(byte k) {
        // Looks below k for a slot with bit 0 clear. It defaults to 56, the position of foundation
        // 3, so it never returns -1.
        byte p = 56, t;
        for (t = (byte) (k - 1); (t >= 0) && (((reserveSlots[t][0] & 1)) != 0); t--)
            ;
        if (t > -1)
            p = (byte) (74 + t);
        return p;
    }

    public static byte nextFreeReserve(byte k) {
        // When no slot from k upward has bit 0 set, falls back to nextEmptyFoundation(0).
        byte p = -1, t;
        for (t = k; (t < 4) && (((reserveSlots[t][0] & 1)) == 0); t++)
            ;
        if (t < 4)
            p = (byte) (74 + t);
        else
            p = nextEmptyFoundation((byte) 0);
        return p;
    }

    public static byte nextOccupiedReserve(byte k) {
        // Mirrors prevOccupiedReserve upward from k, defaulting to 8, the position of foundation
        // 0; it never returns -1.
        byte p = 8, t;
        for (t = k; (t < 4) && (((reserveSlots[t][0] & 1)) != 0); t++)
            ;
        if (t < 4)
            p = (byte) (74 + t);
        return p;
    }

    public static byte prevMovableColumn(byte k) {
        // A column below 6 qualifies when its first card has bit 0 set and the next column is
        // shorter. Column 6 qualifies when it holds any card. Returns -1 when none qualifies,
        // including when k is -1.
        byte p;

        for (p = k; (p >= 0); p--)
            if ((p == 6) && (columnSizes[p] > 0))
                break;
            else if ((p < 6) && (((tableauCards[p][0][0] & 1)) != 0)
                    && (columnSizes[p + 1] < columnSizes[p]))
                break;

        if (p > -1)
            return p;
        else
            return -1;
    }

    public static byte nextMovableColumn(byte k) {
        // Scans upward like prevMovableColumn; the bound is fixed at 7 columns regardless of
        // columnCount.
        byte p;
        for (p = k; (p < 7); p++)
            if ((p < 6) && (((tableauCards[p][0][0] & 1)) != 0)
                    && (columnSizes[p + 1] < columnSizes[p]))
                break;
            else if ((p == 6) && (columnSizes[p] > 0))
                break;

        if (p < 7)
            return p;
        else
            return -1;
    }

    // Cursor positions: 0..columnCount-1 tableau columns, (n << 4) + 8 foundations,
    // 72 the stock, 74..77 the reserves.
    public static void moveCursor(short p) {
        // Every direction only changes index. updateTarget(old) then starts the move, and it
        // restores old when the stock is refused.
        int old = curCursor, t, h, k;
        index = curCursor;
        switch (p) {

            case 0:
                if (curCursor == -1)
                    break;

                if (curCursor >= columnCount) {
                    if (curCursor == 72)
                        break;

                } else {
                    if (gameMode == 12)
                        index = 72;
                    else if (cur3 > 0) {

                        if (gameMode == 11)
                            index = nextOccupiedReserve((byte) 0);
                        else
                            index = 8;
                        break;

                    } else {
                        if (gameMode != 11)
                            index = 72;
                        break;
                    }
                }

                break;

            case 1:
                if (curCursor == -1) {
                    if (gameMode == 11)
                        index = 74;
                    else
                        index = 72;
                    break;
                }
                if (curCursor >= columnCount) {
                    if (curCursor == 72) {
                        // Moving left at the stock only switches to cardLayout 1, and the cursor
                        // stays on 72.
                        if (cur3 == 0)
                            cardLayout = 1;
                        break;
                    } else if (curCursor > 74) {

                        if (cur3 != 0) {
                            h = prevOccupiedReserve((byte) (curCursor - 74));
                            if (h != -1)
                                index = (byte) h;
                            else
                                index = 8;
                        } else {
                            h = prevFreeReserve((byte) (curCursor - 74));
                            if (h != -1)
                                index = (byte) h;
                        }
                        break;
                    } else if (curCursor == 74) {
                        // 74 >> 4 is 4, so this searches all four foundations from the highest
                        // down.
                        h = prevEmptyFoundation((byte) (curCursor >> 4));
                        if (h != -1)
                            index = (byte) h;
                        else {
                            // Slot 0 leaves prevFreeReserve nothing to scan, so it falls back to
                            // the same foundation search.
                            h = prevFreeReserve((byte) (curCursor - 74));
                            if (h != -1)
                                index = (byte) h;
                            else
                                index = 74;
                        }
                        break;
                    } else if (cur3 == 0) {
                        // curCursor >> 4 turns a foundation position into its number (8 gives 0,
                        // 56 gives 3), so the search covers only lower-numbered foundations.
                        h = prevEmptyFoundation((byte) (curCursor >> 4));
                        if (h > -1)
                            index = (byte) h;
                        else {
                            if (gameMode != 11) {
                                index = 72;
                                cardLayout = 0;
                            } else {
                                h = prevFreeReserve((byte) 4);
                                if (h != -1)
                                    index = (byte) h;
                            }
                        }

                        break;
                    } else {

                        cardLayout = 0;
                        if (gameMode != 11)
                            index = 72;
                        else
                            index = prevOccupiedReserve((byte) 4);
                        break;
                    }

                } else {
                    if (gameMode == 12) {
                        h = prevMovableColumn((byte) (curCursor - 1));

                        if (h == -1) {
                            h = prevMovableColumn((byte) (6));
                            if (h != -1)
                                index = (byte) h;
                        } else
                            index = (byte) h;

                        break;

                    } else if (cur3 == 0) {
                        for (h = curCursor - 1; h >= 0; h--)
                            if (((tableauCards[h][0][0] & 1)) != 0)
                                break;

                        if (h > -1) {
                            index = (byte) h;
                            break;
                        } else {
                            for (h = columnCount - 1; h >= 0; h--)
                                if (((tableauCards[h][0][0] & 1)) != 0)
                                    break;

                            if (h > -1) {
                                index = (byte) h;

                            }
                            break;
                        }
                    }

                    else {
                        index = (byte) (curCursor - 1);
                        if (index < 0)
                            index = (byte) (columnCount - 1);
                        break;
                    }
                }

            case 2:

                if (curCursor == -1) {
                    if (cur3 == 0) {

                        h = nextEmptyFoundation((byte) 0);
                        if (h != -1)
                            index = (byte) h;
                    }
                    break;
                } else if (curCursor >= columnCount) {
                    if (curCursor != 72 && curCursor != 77) {
                        if (curCursor < 74 || curCursor >= 77) {
                            if (cur3 == 0) {

                                for (h = (curCursor >> 4) + 1; h <= 3; h++)
                                    if (((foundationCards[h][0][0] & 1)) != 0)
                                        break;
                                if (h < 4)
                                    index = (byte) ((h << 4) + 8);
                                else if (gameMode == 11) {
                                    h = nextFreeReserve((byte) 0);
                                    if (h > -1) {
                                        index = (byte) h;
                                    }

                                }
                                break;
                            } else {

                                if (gameMode == 11)
                                    index = nextOccupiedReserve((byte) 0);
                                break;
                            }

                        } else {
                            if (cur3 != 0) {
                                h = nextOccupiedReserve((byte) ((curCursor - 74) + 1));
                                if (h != -1)
                                    index = (byte) h;
                                else
                                    index = 8;
                                break;

                            } else {

                                h = nextFreeReserve((byte) ((curCursor - 74) + 1));
                                if (h != -1)
                                    index = (byte) h;
                                break;
                            }
                        }

                    } else {
                        if (gameMode != 12) {
                            // Moving right from the stock first switches to cardLayout 0 while
                            // stockSize is above 0; otherwise the cursor jumps to a foundation.
                            if (cardLayout == 1) {
                                if (stockSize > 0)
                                    cardLayout = 0;
                                else {

                                    h = nextEmptyFoundation((byte) 0);
                                    if (h > -1)
                                        index = (byte) h;
                                }
                                break;

                            } else {

                                h = nextEmptyFoundation((byte) 0);
                                if (h > -1) {
                                    index = (byte) h;
                                    break;
                                } else if (cur3 == 1)
                                    index = 8;
                                break;
                            }

                        } else {
                            if (cardLayout == 1) {
                                if (stockSize > 0) {
                                    cardLayout = 0;
                                    break;
                                }

                            }
                            break;
                        }
                    }

                } else {
                    if (gameMode == 12) {
                        h = nextMovableColumn((byte) (curCursor + 1));

                        if (h == -1) {
                            h = nextMovableColumn((byte) 0);
                            if (h != -1)
                                index = (byte) h;
                        } else
                            index = (byte) h;

                        break;

                    } else if (cur3 == 0) {
                        for (h = curCursor + 1; h < columnCount; h++)
                            if (((tableauCards[h][0][0] & 1)) != 0)
                                break;

                        if (h < columnCount) {
                            index = (byte) h;
                            break;
                        } else {
                            for (h = 0; h < columnCount; h++)
                                if (((tableauCards[h][0][0] & 1)) != 0)
                                    break;

                            if (h > -1)
                                index = (byte) h;

                            break;
                        }
                    } else {
                        index = (byte) (curCursor + 1);
                        if (index >= columnCount)
                            index = 0;
                        break;
                    }
                }

            case 3:
                if (gameMode == 12) {
                    h = nextMovableColumn((byte) 0);
                    if (h != -1)
                        index = (byte) h;
                    break;
                } else
                    switch (curCursor) {
                        // Each foundation maps to one of the last four columns; with 7 columns,
                        // positions 8, 24, 40 and 56 go to columns 3, 4, 5 and 6.
                        case 24:
                            index = findNextNonEmptyColumn((byte) (columnCount - 3));
                            break;

                        case 8:
                            index = findNextNonEmptyColumn((byte) (columnCount - 4));
                            break;

                        case 40:
                            index = findNextNonEmptyColumn((byte) (columnCount - 2));
                            break;

                        case 56:
                            index = findNextNonEmptyColumn((byte) (columnCount - 1));
                            break;

                        case 72:
                            if (gameMode != 10) {

                                if (cardLayout == 1)
                                    index = findNextNonEmptyColumn((byte) 0);
                                else
                                    index = findNextNonEmptyColumn((byte) 1);
                                break;

                            } else
                                index = findNextNonEmptyColumn((byte) 3);
                            break;

                        case 75:
                        case 74:
                        case 76:
                        case 77:

                            // Reserve positions 74 to 77 map to columns 0 to 3.
                            index = findNextNonEmptyColumn((byte) (curCursor - 74));
                            break;
                    }
                break;

            case 4:
                if (gameMode == 12) {
                    h = nextMovableColumn((byte) 0);
                    if (h != -1)
                        index = (byte) h;
                    break;
                } else if (cur3 == 0) {
                    for (h = 0; h < columnCount; h++)
                        if (((tableauCards[h][0][0] & 1)) != 0)
                            break;

                    if (h < columnCount)
                        index = (byte) h;
                } else
                    index = 0;
                break;

            case 5:
                if (cur3 == 0) {
                    for (h = columnCount - 1; h >= 0; h--)
                        if (((tableauCards[h][0][0] & 1)) != 0)
                            break;

                    if (h > -1)
                        index = (byte) h;
                } else
                    index = (byte) (columnCount - 1);
                break;

            case 6:
                if (cur3 == 0) {
                    if (gameMode != 11) {
                        if (deckCount == 0)
                            cardLayout = 0;
                        else
                            cardLayout = 1;

                        index = 72;
                    } else {
                        h = nextFreeReserve((byte) 0);
                        if (h != -1)
                            index = (byte) h;

                    }
                } else if (cur3 == 1) {
                    if (curCursor == 72) {
                        cardLayout = 1;
                        index = 72;
                        break;
                    }
                }
                break;

            case 7:
                if (gameMode == 12 || gameMode == 10) {
                    if (gameMode == 10) {
                        cardLayout = 1;

                        index = 72;
                    }
                    break;
                }
                if (cur3 > 0) {
                    if (gameMode == 11) {
                        // Bits 4-5 of the held card pick its foundation. The cursor goes there
                        // when the held byte is one above that foundation's top card, or when the
                        // foundation is empty and the card is 1, 17, 33 or 49, which is value 1 in
                        // each of the four groups. Index 8 is remapped to the right foundation by
                        // updateTarget.
                        k = ((extraData[0] & 48) >> 4);
                        t = columnCounts[k];
                        if (t > 0)
                            if ((foundationCards[k][t - 1][1] + 1) == extraData[0])
                                index = 8;
                            else
                                index = nextOccupiedReserve((byte) 0);
                        else if (1 == extraData[0] ||
                                17 == extraData[0] ||
                                33 == extraData[0] ||
                                49 == extraData[0])
                            index = 8;
                        else
                            index = nextOccupiedReserve((byte) 0);
                    } else
                        index = 8;
                } else {
                    h = prevEmptyFoundation((byte) 4);
                    if (h > -1)
                        index = (byte) h;
                }
                break;

            case 8:
                if (cur3 == 0) {

                    if (gameMode == 11) {
                        h = nextFreeReserve((byte) 0);
                        if (h != -1)
                            index = (byte) h;
                    } else {
                        cardLayout = 1;
                        index = 72;
                    }
                } else if (cur3 == 1) {
                    if (index == curCursor)
                        if (gameMode != 11) {
                            index = 72;
                        } else {
                            index = nextOccupiedReserve((byte) 0);
                        }
                }
                break;

        }

        updateTarget(old);

    }

    public static void updateTarget(int prev) {

        int t;

        // Targeting the stock with nothing held while stockSize is 0 forces cardLayout 1, the
        // unshifted position.
        if ((index == 72) && (stockSize == 0) && (cur3 == 0))
            cardLayout = 1;

        if (curCursor < columnCount)
            if ((gameMode != 12)) {
                // A locked column being left is redrawn once with idleAction 0, then idle drawing
                // resumes.
                if (locked[curCursor] > 0) {
                    scroll = curCursor;
                    idleAction = 0;
                    dragState = 0;
                    frameCounter = 1;
                    renderFrame();
                    idleAction = 1;
                }

            }

        if (index == -1) {
            tx = left + packBase;
            ty = totalDeck + tasks;
        } else if (index < columnCount) {

            if (gameMode != 12) {
                if (gameMode != 12) {
                    if (locked[index] > 0)
                        scroll = index;
                }

                // For example, in modes 9 and 10 column 3 sits at 6 + 3 * 17 + 2 = 59.
                tx = ox + (index * (cardWidth + cellSpacing)) + packBase;
                ty = oy + tasks;
                if ((tableauCards[index][0][0] & 1) != 0) {
                    ty += (offsetX[index] - ItemBase);

                    if (cur3 > 0)
                        ty += (compactLayout ? 7 : 8);
                    if (cur3 != 0)
                        tx += 4;

                } else
                    tx += 4;
            } else {

                // In mode 12, x depends on index minus column size and y on index plus column
                // size. For example, index 2 holding one card gives 57 + 9 + 2 + 3 + 5 = 76 across
                // and 5 + 30 + 5 = 40 down.
                tx = 57 + ((index - columnSizes[index]) * 9) + packBase +
                        (cardWidth >> 2) + 5;

                ty = oy + (index + columnSizes[index]) * 10 + 5;

            }

        } else if (index == 72) {

            // while cards are held, the stock is only a target when they came from it
            if ((cur3 != 0) && (btnCursor != 72) && (!autoSpinOn) && (gameMode != 10)) {
                // While cards are held, the stock is refused as a target. The cursor stays on the
                // previous position, and the return skips the move setup and event 6 below.
                index = (byte) prev;
                return;
            }

            tx = left + packBase + 4 + (cur3 > 0 ? 3 : 0);
            ty = totalDeck + tasks + (cur3 > 0 ? 6 : 0);
            // cardLayout 0 selects the position one card width plus spacing to the right.
            if (cardLayout == 0)
                tx += (cardWidth + cellSpacing);

            if (cur3 > 0 && stockSize == 1) {
                if (autoFinish)
                    tx += 2;
            }

        } else if (index >= 74) {

            // For example, in mode 11 slot 2 gives 3 + 2 + 4 + 2 * 15 = 39 across and 1 + 15 + 3 =
            // 19 down.
            tx = left + packBase + 4 +
                    ((cardWidth + cellSpacing) * (index - 74));
            ty = totalDeck + tasks + 3;

        } else {
            if (cur3 > 0)
                index = (byte) ((((extraData[0] & 48) >> 4) << 4) + 8);

            t = (index >> 4);
            // For example, in mode 9 foundation 2 gives 63 + 2 * 16 + 2 + 4 = 101, moved 4 left
            // when nothing is held.
            tx = totalFree + (t * (cardWidth + colSpacing)) + packBase + 4;
            ty = colLeft + tasks;
            if (cur3 == 0)
                tx -= 4;
        }

        // Held cards are placed 5 right and 5 up from the plain target.
        if (cur3 > 0) {
            tx += 5;
            ty -= 5;
        }

        startX = cursorX;
        startY = cursorY;
        // Steps are the larger axis distance divided by 16, less one; e.g. a 40-pixel move gives
        // 40 >> 4 = 2, so 1 step. A nonzero distance under 16 is raised to 1 step, and no movement
        // leaves -1.
        moveSteps = Math.max(Math.abs(tx - startX), Math.abs(ty - startY)) >> 4;
        moveSteps -= 1;
        if (moveSteps < 0)
            if ((tx != startX) || (ty != startY))
                moveSteps = 1;

        handleEvent((byte) 6);

    }

    public static void handleSelection() {
        int j;
        byte target;
        if (cur3 == 0) {

            // cur3 0 means nothing is held. btnCursor records where the pick-up started, so a
            // refused drop can return there.
            btnCursor = index = curCursor;

            if ((curCursor >= 0) && (curCursor < columnCount)) {

                // An empty column or an empty reserve slot raises event 13, and nothing is picked
                // up.
                if (columnSizes[curCursor] - 1 < 0) {
                    handleEvent((byte) 13);
                    return;
                }
                if (gameMode == 10)
                    btnCursor = curCursor;
                handleEvent((byte) 7);

            } else {
                if ((curCursor >= 74) && (curCursor <= 77))
                    if ((reserveSlots[curCursor - 74][0] & 1) == 0) {
                        handleEvent((byte) 13);
                        return;
                    }
                handleEvent((byte) 7);
            }

        } else {

            j = checkMoveLegal();
            // On a refused drop, index becomes the source, so the cursor animates back to where
            // the cards came from.
            if ((j <= 0) && (!autoSpinOn)) {

                target = index;
                index = btnCursor;
                curCursor = target;
                newGame = true;
                updateTarget(btnCursor);
                setPanelMode((byte) 1);
            } else if (cur3 == 1) {
                opSorted = 0;

                if ((!compactLayout)) {
                    if ((actionPending)) {
                        // The move is recorded at most once: only while actionPending is set, only
                        // between two different positions, and never during auto spin. Clearing
                        // actionPending blocks a second record.
                        if (btnCursor != index) {
                            if (!autoSpinOn) {
                                actionPending = false;

                                queuedEvents[activePile][0] = btnCursor;
                                queuedEvents[activePile][1] = index;
                                queuedEvents[activePile][2] = cur3;

                                commitQueuedEvent();
                                endPending = false;
                            }
                        }
                    }
                }

                handleEvent((byte) 8);
            } else {

                // curLimit marks that the column at curCursor was empty before a multi-card drop.
                if (columnSizes[curCursor] - 1 < 0)
                    curLimit = 1;

                opSorted = 1;

                if ((!compactLayout)) {
                    if ((actionPending)) {
                        if (btnCursor != index) {
                            if (!autoSpinOn) {

                                actionPending = false;

                                queuedEvents[activePile][0] = btnCursor;
                                queuedEvents[activePile][1] = index;
                                queuedEvents[activePile][2] = cur3;
                                commitQueuedEvent();
                                endPending = false;
                            }
                        }
                    }
                }

                handleEvent((byte) 10);

            }
        }
    }

    public static void handleRelease(boolean nested) {
        int item;

        if (nested) {
            if (cur3 < 1)
                handleSelection();
            else {
                // Finds the topmost card in the column with bit 1 set, scanning down from the top;
                // item ends at -1 when no card has it.
                for (item = columnSizes[curCursor] - 1; item > -1; item--) {
                    if (((tableauCards[curCursor][item][0] & 2)) != 0)
                        break;
                }
                // In mode 11, holding exactly bonusCount + 1 cards (5 after a full reset) is
                // refused with event 2.
                if ((gameMode == 11) && (bonusCount + 1 == cur3)) {
                    opSorted = 0;
                    handleEvent((byte) 2);
                } else if ((item >= 0) &&
                        (extraData[0] & 15) == ((tableauCards[curCursor][item][1] & 15) - 1) &&
                        (extraData[0] & 16) != (tableauCards[curCursor][item][1] & 16)) {

                    // When that card is the column's bottom card, or the card beneath it lacks bit
                    // 1, curLimit is set and opSorted cleared before event 9.
                    if ((item == 0) ||
                            (((tableauCards[curCursor][item - 1][0] & 2) == 0))) {
                        curLimit = 1;
                        opSorted = 0;
                    }

                    handleEvent((byte) 9);
                } else {
                    opSorted = 0;
                    handleEvent((byte) 2);

                }
            }
        } else {

            if (cur3 > 1) {
                // Scans a fixed 21 entries, so every tableau column needs at least that many.
                // curLimit is set when none of them has bit 1.
                for (item = 20; item > -1; item--) {
                    if (((tableauCards[curCursor][item][0] & 2)) != 0)
                        break;
                }
                if (item < 0)
                    curLimit = 1;
                opSorted = 0;
                handleEvent((byte) 10);
            } else
                handleSelection();
        }

    }

    public static void finishTurn() {
        int head;

        // With wasteCount 0 nothing is dealt, and only aniType is reset.
        if ((head = wasteCount - 1) > -1) {
            if (((handCards[head][0] & 2)) != 0 || (deckCount <= 0)) {
                // With the deck empty, only modes 9 and 12 redeal; any other mode does nothing
                // here.
                if (deckCount < 1) {
                    // redeal the waste, limited to two times in mode 12
                    if (gameMode == 9 ||
                            (gameMode == 12 && flipCount < 2)) {
                        if ((!compactLayout)) {

                            queuedEvents[activePile][0] = 72;
                            queuedEvents[activePile][1] = 72;
                            // The third field is 1 for a redeal and 0 for a draw; both are
                            // recorded from and to position 72.
                            queuedEvents[activePile][2] = 1;
                            commitQueuedEvent();
                        }

                        handleEvent((byte) 5);
                        flipCount++;
                    }

                } else {
                    // Reached only when the top waste card has bit 1 set and the deck still holds
                    // cards.
                    if ((!compactLayout)) {

                        queuedEvents[activePile][0] = 72;
                        queuedEvents[activePile][1] = 72;
                        queuedEvents[activePile][2] = 0;
                        commitQueuedEvent();
                    }

                    handleEvent((byte) 4);

                }
            } else {

                if ((!compactLayout)) {

                    queuedEvents[activePile][0] = 72;
                    queuedEvents[activePile][1] = 72;
                    queuedEvents[activePile][2] = 0;
                    commitQueuedEvent();
                }

                handleEvent((byte) 4);

            }
        }

        aniType = 0;

    }

}
