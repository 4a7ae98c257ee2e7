/*
 * Holds a solitaire table's layout and cursor state in static fields and turns key codes into
 * cursor targets and on-screen motion for four game modes. reset fills the geometry for gameMode
 * and, when full, clears counts and history. moveCursor maps a key code to a new targetSlot
 * through the find* searches, and layoutCursor turns that slot into endX/endY and a step count.
 * selectSlot picks up or drops at sourceIndex. Slot codes are shared: 0 to columnCount-1 are
 * tableau columns, 72 a single separate slot, 74–77 the bonusCells entries, (row << 4) + 8 the
 * foundation rows 8, 24, 40 and 56, and -1 none.
 */
import javax.microedition.lcdui.game.GameCanvas;

public class SolitaireCanvas extends GameCanvas implements Runnable {

    /**
     * Values compared against gameMode. Any other value gets the non-Discard geometry with no
     * per-mode override of baseY, columnBaseX or cursorY.
     */
    private static final byte GAME_MODE_TRAY = 9;
    private static final byte GAME_MODE_QUARTET = 10;
    private static final byte GAME_MODE_DISCARD = 11;
    private static final byte GAME_MODE_BELEAGURED = 12;

    /**
     * Arguments for setState. layoutCursor ends in STATE_BLOCKED unless it refuses slot 72, and
     * selectSlot chooses GRAB, SHAKE, COMPLETE or PLACE.
     */
    private static final byte STATE_BLOCKED = 6;
    private static final byte STATE_GRAB = 7;
    private static final byte STATE_COMPLETE = 8;
    private static final byte STATE_PLACE = 10;
    private static final byte STATE_SHAKE = 13;

    public static boolean active = false;
    public static boolean gameOver2 = false;
    public static boolean paused2 = false;
    public static int phase = 0;
    public static boolean running = true;
    public static long frameDelayMs = 10L;
    public static boolean exiting = false;
    public static byte difficulty = 2;
    public static int menuIndex;
    public static String message;
    public static boolean redrawTable;
    public static int eventCount = 0;
    public static byte dealType;
    public static boolean active2 = false;
    public static int[] backgroundColors = {95488, 10354688, 10387712, 14238};
    public static BitmapFont primaryFont;
    public static boolean gameStarted;
    public static boolean autoPlay;
    public static boolean blocked;
    public static boolean animating;
    public static boolean busy;
    public static boolean hasFocus;
    public static byte lastSlot;
    public static BitmapFont secondaryFont;
    public static byte gameMode;
    public static int scrollLine;
    public static int moveCount = 0;
    public static byte betIndex;
    public static byte previousDifficulty;
    /**
     * Move history. Row historyIndex receives anchor slot, target slot and dragOffset when
     * selectSlot records a drop.
     */
    public static byte[][] cellSlots;
    public static byte cursorFrame;
    public static byte historyIndex;
    public static byte[] cellCounts;
    public static byte[] columnCounts;
    public static byte[][] bonusCells;
    /**
     * The cursor searches only test bit 0 of tableau[col][0][0] to decide whether a column can
     * take the cursor.
     */
    public static byte[][][] tableau;
    public static byte columnCount;
    /**
     * Indexed by row 0–3. Bit 0 of [row][0][0] marks a row the foundation searches stop at, and
     * [row][n][1] is compared with the held card in moveCursor.
     */
    public static byte[][][] foundations;
    /**
     * Bits 4–5 of heldCard[0] pick the foundation row 0–3 used while carrying toward the
     * foundations.
     */
    public static byte[] heldCard;
    public static byte emptySlots;
    public static byte continueFlag;
    /**
     * A full Beleaguered reset writes both entries, so this needs at least two.
     */
    public static byte[] dragPos;
    public static byte cardTotal;
    public static byte wasteCount;
    public static byte historyCount;
    /**
     * Per-column pixel heights. layoutCursor adds height minus cardGap to reach a column's lowest
     * card.
     */
    public static int[] columnHeights;
    public static byte[] blockedFlags;
    public static int minScoreLimit;
    public static int stateFrames;
    public static int animEndStep;
    public static int animStep;
    public static byte dealPending;
    public static byte cursorTarget;
    public static byte fadeState;
    public static byte redrawFlag;
    public static byte rotation;
    public static byte cursorVisible;
    public static byte phaseFlag;
    public static byte bonusFlag;
    public static boolean hintRequest;
    public static byte nextSlot;
    /**
     * Zero means nothing is carried. moveCursor, layoutCursor and selectSlot switch between
     * pick-up and drop behaviour on it, and on a drop, 1 versus other values chooses
     * STATE_COMPLETE or STATE_PLACE.
     */
    public static byte dragOffset;
    public static byte autoMove;
    public static byte lastSource;
    /**
     * Slot the cursor currently rests on. targetSlot is the slot it is heading for.
     */
    public static byte sourceIndex;
    public static byte targetSlot;
    /**
     * Current cursor pixel position, copied to fromX/fromY as the start of each motion.
     */
    public static int handX;
    public static int handY;
    public static int fromX;
    public static int fromY;
    public static int endX;
    public static int endY;
    public static byte anchorSlot;
    public static byte dropCount;
    /**
     * For slot 72, 1 leaves endX at the base point and 0 shifts it right by one cell (cellWidth +
     * cellGap).
     */
    public static byte cursorHeld;
    public static int scoreValue;
    public static int pendingTarget;
    public static byte deckSeed;
    /**
     * Bit 8 sets bonusFlag; otherwise bit 4 sets rotation. The initial 65 has neither bit, so
     * reset gives rotation 0 and bonusFlag 0.
     */
    public static byte flags = 65;
    public static int modeIndex = 0;
    public static int dealCount;
    public static boolean autoFlip;
    public static int cellWidth;
    public static int cardGap;
    public static int cellDir;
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
    static boolean undoFlag = false;

/**
 * Lays out the board for gameMode and restarts the turn. With full true it also puts the cursor on
 * its start slot and zeroes counts, history index and score. It needs columnCounts and
 * blockedFlags at least columnCount long and cellCounts at least 4 long.
 */
public static void reset(boolean full) {
    stateFrames = 0;
    autoMove = 0;
    fadeState = 1;
    dealPending = 0;
    modeIndex = 0;
    if (gameMode == GAME_MODE_DISCARD) {
        cellWidth = 15;
        moveCount = 2;
        cardGap = 23;
        cellGap = 1;
        cellDir = 1;
        boardX = 3;
        baseY = 30;
        foundationX = 68;
        foundationY = 3;
        columnBaseX = 2;
        cursorY = 1;
        dragOffsetX = 1;
        cellHeight = 13;
        columnCount = 8;
        baseY = 30;
        // In discard mode the cursor starts on column 0, and handX/handY hold the point it
        // animates from.
        if (full) {
            sourceIndex = 0;
            targetSlot = 0;
            // Discard start point: 3 + 1 + 4 = 8 across and 30 + 13 + 48 = 91 down.
            handX = boardX + dragOffsetX + 4;
            handY = baseY + cellHeight + 48;
            emptySlots = 4;
        }
    } else {
        cellWidth = 17;
        cardGap = 23;
        cellGap = 1;
        cellDir = -1;
        margin = 4;
        moveCount = 4;
        boardX = 4;
        foundationX = 65;
        foundationY = 5;
        // Each mode overrides the shared defaults. margin stays 4 for Tray.
        switch (gameMode) {
            case GAME_MODE_TRAY -> {
                baseY = 36;
                columnBaseX = 10;
                cursorY = 4;
            }
            case GAME_MODE_QUARTET -> {
                baseY = 36;
                margin = 3;
                columnBaseX = 49;
                cursorY = 4;
            }
            case GAME_MODE_BELEAGURED -> {
                baseY = 15;
                margin = 2;
                columnBaseX = 4;
                cursorY = 2;
            }
        }
        dragOffsetX = 1;
        cellHeight = 13;
        columnCount = 7;
        if (full) {
            // Non-Discard games start on slot 72. In Tray the hand begins at 10 + 1 + 4 = 15
            // across and 4 + 13 = 17 down, the same point layoutCursor gives slot 72 with
            // cursorHeld 1.
            sourceIndex = 72;
            targetSlot = 72;
            handX = columnBaseX + dragOffsetX + 4;
            handY = cursorY + cellHeight;
            cardTotal = 24;
            wasteCount = 24;
            if (gameMode == GAME_MODE_BELEAGURED) {
                historyCount = 0;
                continueFlag = 0;
                dragPos[1] = (byte) (dragPos[0] = -1);
            }
        }
    }
    if (full) {
        anchorSlot = -1;
        dragOffset = 0;
        minScoreLimit = 0;
        dealType = 0;
        // Only the first columnCount entries are cleared: 8 in Discard, 7 otherwise.
        for (int i = 0; i < columnCount; i++) {
            columnCounts[i] = 0;
            blockedFlags[i] = 0;
        }
        for (int i = 0; i < 4; i++) {
            cellCounts[i] = 0;
        }
        betIndex = 0;
        historyIndex = 0;
        deckSeed = 0;
        cursorHeld = 1;
        dealCount = 0;
        scoreValue = 0;
        cursorFrame = 0;
        pendingTarget = -1;
    } else {
        // A partial reset keeps progress but raises the limit with betIndex. betIndex 2 gives 4 *
        // 3 = 12, and Quartet at betIndex 8 gives 36 - 1 = 35.
        minScoreLimit = 4 * (betIndex + 1);
        if (gameMode == GAME_MODE_QUARTET && betIndex == 8) {
            minScoreLimit--;
        }
    }
    blocked = false;
    lastSlot = -1;
    redrawFlag = 1;
    if ((flags & 8) != 0) {
        bonusFlag = 1;
    } else {
        if ((flags & 4) != 0) {
            rotation = 1;
        } else {
            rotation = 0;
        }
        bonusFlag = 0;
    }
    nextSlot = -1;
    // setWheelState(2) is skipped while autoPlay is on.
    if (!autoPlay) {
        setWheelState((byte) 2);
    }
}

/**
 * Two-way switch keyed on difficulty 2. Any other value is saved in previousDifficulty, menuIndex
 * goes into animStep and difficulty becomes 2. When difficulty is already 2, the turn timers
 * reset, the cursor is laid out again and a frame is drawn, with hintRequest raised under
 * autoPlay.
 */
public static void togglePause() {
    if (difficulty != 2) {
        previousDifficulty = difficulty;
        animStep = menuIndex;
        difficulty = 2;
        redrawTable = true;
    } else {
        stateFrames = 0;
        animStep = -1;
        fadeState = 1;
        redrawFlag = 1;
        setWheelState((byte) 2);
        phaseFlag = 1;
        redrawTable = true;
        cursorVisible = 1;
        // With targetSlot equal to sourceIndex, layoutCursor aims at the slot the cursor already
        // holds, so the motion restarts in place.
        targetSlot = sourceIndex;
        layoutCursor(sourceIndex);
        renderFrame();
        cursorTarget = -1;
        if (autoPlay) {
            hintRequest = true;
        }
    }
}

/**
 * Scans foundation rows below from, downward, for the first whose [0][0] has bit 0 set. It returns
 * (row << 4) + 8 or -1. Called with 4, it covers all rows; if only row 1 qualifies, the result is
 * 24.
 */
public static byte findPrevEmptyRow(byte from) {
    byte found = -1;
    byte i = (byte) (from - 1);
    while (i >= 0 && (foundations[i][0][0] & 1) == 0) {
        i--;
    }
    if (i > -1) {
        found = (byte) ((i << 4) + 8);
    }
    return found;
}

/**
 * Upward counterpart, starting at row from inclusive. From 0 with only row 2 qualifying it gives
 * 40; with no qualifying row it gives -1.
 */
public static byte findNextEmptyRow(byte from) {
    byte found = -1;
    byte i = from;
    while (i < 4 && (foundations[i][0][0] & 1) == 0) {
        i++;
    }
    if (i < 4) {
        found = (byte) ((i << 4) + 8);
    }
    return found;
}

/**
 * Looks below index from for a bonus cell with bit 0 set and returns 74 + index. Failing that, it
 * falls back to the highest qualifying foundation row, so it returns -1 only when neither kind
 * qualifies.
 */
public static byte findPrevSlot(byte from) {
    int none = -1;
    byte i = (byte) (from - 1);
    while (i >= 0 && (bonusCells[i][0] & 1) == 0) {
        i--;
    }
    byte slot;
    if (i > -1) {
        slot = (byte) (74 + i);
    } else {
        slot = findPrevEmptyRow((byte) 4);
    }
    return slot;
}

/**
 * Looks below from for a bonus cell whose bit 0 is clear and returns 74 + index. When every lower
 * cell has bit 0 set, it returns foundation slot 56; it never returns -1.
 */
public static byte findPrevOccupied(byte from) {
    byte found = 56;
    byte i = (byte) (from - 1);
    while (i >= 0 && (bonusCells[i][0] & 1) != 0) {
        i--;
    }
    if (i > -1) {
        found = (byte) (74 + i);
    }
    return found;
}

/**
 * Starting at index from inclusive, finds the first bonus cell with bit 0 set. Otherwise it
 * returns the lowest qualifying foundation row from findNextEmptyRow(0), or -1.
 */
public static byte findNextSlot(byte from) {
    int none = -1;
    byte i = from;
    while (i < 4 && (bonusCells[i][0] & 1) == 0) {
        i++;
    }
    byte slot;
    if (i < 4) {
        slot = (byte) (74 + i);
    } else {
        slot = findNextEmptyRow((byte) 0);
    }
    return slot;
}

/**
 * Starting at index from inclusive, finds the first bonus cell with bit 0 clear as 74 + index. If
 * every remaining cell has bit 0 set it returns slot 8; from 4 skips the loop and gives 8.
 */
public static byte findNextOccupied(byte from) {
    byte found = 8;
    byte i = from;
    while (i < 4 && (bonusCells[i][0] & 1) != 0) {
        i++;
    }
    if (i < 4) {
        found = (byte) (74 + i);
    }
    return found;
}

/**
 * moveCursor calls this only in Beleaguered, scanning down from from. Column 6 qualifies when it
 * holds cards; columns 0–5 qualify when bit 0 of their first entry is set and the column to their
 * right is shorter. It returns the first match or -1, and from -1 returns -1 at once.
 */
public static byte findLeftSlot(byte from) {
    byte found = from;
    while (found >= 0) {
        if (found == 6 && columnCounts[found] > 0) {
            break;
        }
        if (found < 6 && (tableau[found][0][0] & 1) != 0 && columnCounts[found + 1] < columnCounts[found]) {
            break;
        }
        found--;
    }
    if (found > -1) {
        return found;
    }
    return -1;
}

/**
 * Same test scanning upward to column 6. from 7 or more returns -1 straight away.
 */
public static byte findRightSlot(byte from) {
    byte found = from;
    while (found < 7) {
        if (found < 6 && (tableau[found][0][0] & 1) != 0 && columnCounts[found + 1] < columnCounts[found]) {
            break;
        }
        if (found == 6 && columnCounts[found] > 0) {
            break;
        }
        found++;
    }
    if (found < 7) {
        return found;
    }
    return -1;
}

/**
 * Maps key code k (0–8) to a new targetSlot without touching sourceIndex, then calls layoutCursor
 * with the old sourceIndex as fallback. Codes 1 and 2 step to lower and higher slots; 4 and 5 go
 * to the first and last qualifying column; 6 and 8 head for slot 72, or a bonus cell in Discard.
 * When nothing qualifies, targetSlot stays equal to sourceIndex.
 */
public static void moveCursor(short k) {
    byte prevSource = sourceIndex;
    targetSlot = sourceIndex;
    switch (k) {
        case 0 -> {
            if (sourceIndex == -1) {
                break;
            }
            // From a tableau column, key 0 sends Beleaguered to slot 72 whatever dragOffset is.
            // The other modes branch on whether something is carried.
            if (sourceIndex < columnCount) {
                if (gameMode != GAME_MODE_BELEAGURED) {
                    // While carrying, Discard targets the first bonus cell with bit 0 clear, else
                    // slot 8. Other modes go straight to slot 8.
                    if (dragOffset > 0) {
                        if (gameMode != GAME_MODE_DISCARD) {
                            targetSlot = 8;
                            break;
                        }
                        targetSlot = findNextOccupied((byte) 0);
                        break;
                    }
                    if (gameMode != GAME_MODE_DISCARD) {
                        targetSlot = 72;
                    }
                    break;
                }
                targetSlot = 72;
                break;
            }
            if (sourceIndex == 72) {
            }
        }
        case 1 -> {
            if (sourceIndex == -1) {
                // With no current slot, key 1 lands on slot 72, or on bonus cell 74 in Discard.
                targetSlot = gameMode != GAME_MODE_DISCARD ? (byte) 72 : (byte) 74;
                break;
            }
            if (sourceIndex < columnCount) {
                if (gameMode != GAME_MODE_BELEAGURED) {
                    if (dragOffset == 0) {
                        // Steps left to the nearest column whose first entry has bit 0 set,
                        // wrapping to the rightmost such column. From column 0 with only column 5
                        // qualifying, the first loop ends at -1 and the wrap finds 5.
                        int idx = sourceIndex - 1;
                        while (idx >= 0 && (tableau[idx][0][0] & 1) == 0) {
                            idx--;
                        }
                        if (idx > -1) {
                            targetSlot = (byte) idx;
                        } else {
                            idx = columnCount;
                            while (--idx >= 0 && (tableau[idx][0][0] & 1) == 0) {
                            }
                            if (idx > -1) {
                                targetSlot = (byte) idx;
                            }
                        }
                    } else {
                        // While carrying, every column is a possible drop target, so the cursor
                        // moves one column left and wraps from 0 to columnCount - 1.
                        targetSlot = (byte) (sourceIndex - 1);
                        if (targetSlot < 0) {
                            targetSlot = (byte) (columnCount - 1);
                        }
                    }
                } else {
                    // Beleaguered tries the columns left of the cursor first, then wraps to a full
                    // scan from column 6.
                    byte leftSlot = findLeftSlot((byte) (sourceIndex - 1));
                    if (leftSlot != -1) {
                        targetSlot = leftSlot;
                    } else {
                        leftSlot = findLeftSlot((byte) 6);
                        if (leftSlot != -1) {
                            targetSlot = leftSlot;
                        }
                    }
                }
            } else if (sourceIndex == 72) {
                // On slot 72, key 1 keeps the slot and, when nothing is carried, sets cursorHeld
                // to 1 for layoutCursor's x offset.
                if (dragOffset == 0) {
                    cursorHeld = 1;
                }
            } else if (sourceIndex > 74) {
                if (dragOffset != 0) {
                    byte slot = findPrevOccupied((byte) (sourceIndex - 74));
                    if (slot != -1) {
                        targetSlot = slot;
                    } else {
                        targetSlot = 8;
                    }
                } else {
                    byte prevSlot = findPrevSlot((byte) (sourceIndex - 74));
                    if (prevSlot != -1) {
                        targetSlot = prevSlot;
                    }
                }
            } else if (sourceIndex != 74) {
                if (dragOffset == 0) {
                    byte row = findPrevEmptyRow((byte) (sourceIndex >> 4));
                    if (row > -1) {
                        targetSlot = row;
                        break;
                    }
                    // With no earlier row, non-Discard modes move to slot 72 with cursorHeld 0.
                    // Discard moves to the last bonus cell with bit 0 set.
                    if (gameMode != GAME_MODE_DISCARD) {
                        targetSlot = 72;
                        cursorHeld = 0;
                    } else {
                        byte prevSlot = findPrevSlot((byte) 4);
                        if (prevSlot != -1) {
                            targetSlot = prevSlot;
                        }
                    }
                } else {
                    cursorHeld = 0;
                    if (gameMode != GAME_MODE_DISCARD) {
                        targetSlot = 72;
                    } else {
                        targetSlot = findPrevOccupied((byte) 4);
                    }
                }
            } else if (dragOffset != 0) {
                byte slot = findPrevOccupied((byte) (sourceIndex - 74));
                if (slot != -1) {
                    targetSlot = slot;
                } else {
                    targetSlot = 8;
                }
            } else {
                byte prevSlot = findPrevSlot((byte) (sourceIndex - 74));
                if (prevSlot != -1) {
                    targetSlot = prevSlot;
                }
            }
        }
        case 2 -> {
            // With no current slot, key 2 only moves when nothing is carried, to the lowest
            // foundation row with bit 0 set.
            if (sourceIndex == -1) {
                if (dragOffset == 0) {
                    byte emptySlot = findNextEmptyRow((byte) 0);
                    if (emptySlot != -1) {
                        targetSlot = emptySlot;
                    }
                }
            } else if (sourceIndex < columnCount) {
                if (gameMode != GAME_MODE_BELEAGURED) {
                    if (dragOffset == 0) {
                        // Rightward scan with wrap to column 0, mirroring key 1.
                        int idx = sourceIndex + 1;
                        while (idx < columnCount && (tableau[idx][0][0] & 1) == 0) {
                            idx++;
                        }
                        if (idx < columnCount) {
                            targetSlot = (byte) idx;
                        } else {
                            idx = 0;
                            while (idx < columnCount && (tableau[idx][0][0] & 1) == 0) {
                                idx++;
                            }
                            if (idx < columnCount) {
                                targetSlot = (byte) idx;
                            }
                        }
                    } else {
                        targetSlot = (byte) (sourceIndex + 1);
                        if (targetSlot >= columnCount) {
                            targetSlot = 0;
                        }
                    }
                } else {
                    byte rightSlot = findRightSlot((byte) (sourceIndex + 1));
                    if (rightSlot != -1) {
                        targetSlot = rightSlot;
                    } else {
                        rightSlot = findRightSlot((byte) 0);
                        if (rightSlot != -1) {
                            targetSlot = rightSlot;
                        }
                    }
                }
            } else if (sourceIndex != 72 && sourceIndex != 77) {
                if (sourceIndex >= 74 && sourceIndex < 77) {
                    if (dragOffset != 0) {
                        // sourceIndex - 74 + 1 starts the search one cell to the right. From 75
                        // the scan begins at index 2.
                        byte occupiedSlot = findNextOccupied((byte) (sourceIndex - 74 + 1));
                        if (occupiedSlot != -1) {
                            targetSlot = occupiedSlot;
                        } else {
                            targetSlot = 8;
                        }
                    } else {
                        byte slot = findNextSlot((byte) (sourceIndex - 74 + 1));
                        if (slot != -1) {
                            targetSlot = slot;
                        }
                    }
                } else if (dragOffset == 0) {
                    // (sourceIndex >> 4) + 1 is the next row. From 24 the scan starts at row 2 and
                    // lands on 40 or 56 if either has bit 0 set.
                    int idx = (sourceIndex >> 4) + 1;
                    while (idx <= 3 && (foundations[idx][0][0] & 1) == 0) {
                        idx++;
                    }
                    if (idx < 4) {
                        targetSlot = (byte) ((idx << 4) + 8);
                    } else if (gameMode == GAME_MODE_DISCARD) {
                        byte slot = findNextSlot((byte) 0);
                        if (slot > -1) {
                            targetSlot = slot;
                        }
                    }
                } else if (gameMode == GAME_MODE_DISCARD) {
                    targetSlot = findNextOccupied((byte) 0);
                }
            } else if (gameMode != GAME_MODE_BELEAGURED) {
                // With cursorHeld 1, a positive dropCount first clears cursorHeld. On slot 72 that
                // makes layoutCursor add one cell width instead of leaving for the foundations.
                if (cursorHeld == 1) {
                    if (dropCount > 0) {
                        cursorHeld = 0;
                    } else {
                        byte emptySlot = findNextEmptyRow((byte) 0);
                        if (emptySlot > -1) {
                            targetSlot = emptySlot;
                        }
                    }
                } else {
                    byte emptySlot = findNextEmptyRow((byte) 0);
                    if (emptySlot > -1) {
                        targetSlot = emptySlot;
                    } else if (dragOffset == 1) {
                        targetSlot = 8;
                    }
                }
            } else if (cursorHeld == 1 && dropCount > 0) {
                cursorHeld = 0;
            }
        }
        case 3 -> {
            if (gameMode != GAME_MODE_BELEAGURED) {
                // Each foundation row maps to a column counted from the right end. With 7 columns,
                // 8, 24, 40 and 56 pass 3, 4, 5 and 6 to findNearestFilled.
                switch (sourceIndex) {
                    case 8 -> {
                        targetSlot = findNearestFilled((byte) (columnCount - 4));
                    }
                    case 24 -> {
                        targetSlot = findNearestFilled((byte) (columnCount - 3));
                    }
                    case 40 -> {
                        targetSlot = findNearestFilled((byte) (columnCount - 2));
                    }
                    case 56 -> {
                        targetSlot = findNearestFilled((byte) (columnCount - 1));
                    }
                    // From slot 72 the column passed depends on cursorHeld, or is fixed at 3 in
                    // Quartet. Bonus cells pass their own index 0–3.
                    case 72 -> {
                        if (gameMode != GAME_MODE_QUARTET) {
                            if (cursorHeld == 1) {
                                targetSlot = findNearestFilled((byte) 0);
                            } else {
                                targetSlot = findNearestFilled((byte) 1);
                            }
                        } else {
                            targetSlot = findNearestFilled((byte) 3);
                        }
                    }
                    case 74, 75, 76, 77 -> {
                        targetSlot = findNearestFilled((byte) (sourceIndex - 74));
                    }
                }
            } else {
                byte rightSlot = findRightSlot((byte) 0);
                if (rightSlot != -1) {
                    targetSlot = rightSlot;
                }
            }
        }
        case 4 -> {
            if (gameMode != GAME_MODE_BELEAGURED) {
                // Without a carried card, key 4 goes to the first column with bit 0 set. With one,
                // it goes to column 0 whatever that column holds.
                if (dragOffset == 0) {
                    int idx = 0;
                    while (idx < columnCount && (tableau[idx][0][0] & 1) == 0) {
                        idx++;
                    }
                    if (idx < columnCount) {
                        targetSlot = (byte) idx;
                    }
                } else {
                    targetSlot = 0;
                }
            } else {
                byte rightSlot = findRightSlot((byte) 0);
                if (rightSlot != -1) {
                    targetSlot = rightSlot;
                }
            }
        }
        case 5 -> {
            if (dragOffset == 0) {
                int idx = columnCount - 1;
                while (idx >= 0 && (tableau[idx][0][0] & 1) == 0) {
                    idx--;
                }
                if (idx > -1) {
                    targetSlot = (byte) idx;
                }
            } else {
                targetSlot = (byte) (columnCount - 1);
            }
        }
        case 6 -> {
            if (dragOffset == 0) {
                // cursorHeld follows cardTotal, 0 when it is zero and 1 otherwise, so slot 72's x
                // offset reflects it.
                if (gameMode != GAME_MODE_DISCARD) {
                    if (cardTotal == 0) {
                        cursorHeld = 0;
                    } else {
                        cursorHeld = 1;
                    }
                    targetSlot = 72;
                } else {
                    byte slot = findNextSlot((byte) 0);
                    if (slot != -1) {
                        targetSlot = slot;
                    }
                }
            } else if (dragOffset == 1 && sourceIndex == 72) {
                cursorHeld = 1;
                targetSlot = 72;
            }
        }
        case 7 -> {
            // Key 7 does nothing in Beleaguered and sends Quartet to slot 72 with cursorHeld 1.
            if (gameMode == GAME_MODE_BELEAGURED || gameMode == GAME_MODE_QUARTET) {
                if (gameMode == GAME_MODE_QUARTET) {
                    cursorHeld = 1;
                    targetSlot = 72;
                }
                break;
            }
            if (dragOffset > 0) {
                if (gameMode != GAME_MODE_DISCARD) {
                    targetSlot = 8;
                    break;
                }
                // The held card picks its row from bits 4–5. heldCard[0] 35 gives row 2, and slot
                // 8 is chosen only if that row's top [count-1][1] is 34; layoutCursor then
                // rewrites 8 to the held card's row.
                int idx = (heldCard[0] & 0x30) >> 4;
                byte slot = cellCounts[idx];
                if (slot > 0) {
                    if (foundations[idx][slot - 1][1] + 1 == heldCard[0]) {
                        targetSlot = 8;
                    } else {
                        targetSlot = findNextOccupied((byte) 0);
                    }
                } else if (1 != heldCard[0] &&
                        17 != heldCard[0] &&
                        33 != heldCard[0] &&
                        49 != heldCard[0]) {
                    // Reached for an empty row when the held value is not 1, 17, 33 or 49 ((row <<
                    // 4) + 1 for rows 0–3). Such a value goes to the first bonus cell with bit 0
                    // clear.
                    targetSlot = findNextOccupied((byte) 0);
                } else {
                    targetSlot = 8;
                }
            } else {
                // Not carrying, key 7 jumps to the highest foundation row with bit 0 set.
                byte row = findPrevEmptyRow((byte) 4);
                if (row > -1) {
                    targetSlot = row;
                }
            }
        }
        case 8 -> {
            if (dragOffset == 0) {
                if (gameMode != GAME_MODE_DISCARD) {
                    cursorHeld = 1;
                    targetSlot = 72;
                } else {
                    byte slot = findNextSlot((byte) 0);
                    if (slot != -1) {
                        targetSlot = slot;
                    }
                }
            } else if (dragOffset == 1 && targetSlot == sourceIndex) {
                if (gameMode != GAME_MODE_DISCARD) {
                    targetSlot = 72;
                } else {
                    targetSlot = findNextOccupied((byte) 0);
                }
            }
        }
    }
    // The pre-key slot is what layoutCursor restores if it refuses slot 72.
    layoutCursor(prevSource);
}

/**
 * Converts targetSlot into a pixel destination endX/endY, starts the motion from handX/handY and
 * enters STATE_BLOCKED. fallback is the slot restored when a carried move onto 72 is refused.
 */
public static void layoutCursor(int fallback) {
    if (targetSlot == 72 && dropCount == 0 && dragOffset == 0) {
        cursorHeld = 1;
    }
    // A blocked tableau column under the cursor gets one frame drawn with the cursor hidden and
    // cursorTarget set to it.
    if (sourceIndex >= 0 && sourceIndex < columnCount && gameMode != GAME_MODE_BELEAGURED &&
            blockedFlags[sourceIndex] > 0) {
        cursorTarget = sourceIndex;
        cursorVisible = 0;
        renderFrame();
        cursorVisible = 1;
    }
    // -1 aims at slot 72's point without its 4-pixel inset.
    if (targetSlot == -1) {
        endX = columnBaseX + dragOffsetX;
        endY = cursorY + cellHeight;
    } else if (targetSlot < columnCount) {
        if (gameMode != GAME_MODE_BELEAGURED) {
            if (gameMode != GAME_MODE_BELEAGURED && blockedFlags[targetSlot] > 0) {
                cursorTarget = targetSlot;
            }
            // Column 3 in Tray gives 4 + 3 * 18 + 1 = 59 across and 36 + 13 = 49 down, before the
            // column-height and carry adjustments.
            endX = boardX + targetSlot * (cellWidth + cellGap) + dragOffsetX;
            endY = baseY + cellHeight;
            // A column whose first entry has bit 0 set puts the point at its lowest card, moved 8
            // down and 4 across while carrying. Otherwise the point is inset 4 across.
            if ((tableau[targetSlot][0][0] & 1) != 0) {
                endY += columnHeights[targetSlot] - cardGap;
                if (dragOffset > 0) {
                    endY += 8;
                }
                if (dragOffset != 0) {
                    endX += 4;
                }
            } else {
                endX += 4;
            }
        } else {
            // Beleaguered fans positions by column and card count. Column 2 holding 1 card gives
            // 58 + 8 + 1 + 4 + 5 = 76 across and 15 + 3 * 12 + 5 = 56 down.
            endX = 58 + ((targetSlot - columnCounts[targetSlot]) * 8) + dragOffsetX + (cellWidth >> 2) + 5;
            endY = baseY + (targetSlot + columnCounts[targetSlot]) * 12 + 5;
        }
    } else if (targetSlot == 72) {
        // Outside Quartet and while not animating, a carried move onto 72 from elsewhere is
        // refused. targetSlot reverts to fallback, and no motion or state change follows.
        if (dragOffset != 0 && anchorSlot != 72 && !animating && gameMode != GAME_MODE_QUARTET) {
            targetSlot = (byte) fallback;
            return;
        }
        endX = columnBaseX + dragOffsetX + 4;
        endY = cursorY + cellHeight;
        if (cursorHeld == 0) {
            endX += (cellWidth + cellGap);
        }
        if (dragOffset > 0 && dropCount == 1 && autoFlip) {
            endX += 2;
        }
    } else if (targetSlot >= 74) {
        // Bonus cells sit one cell width apart from columnBaseX. In Discard, slot 76 gives 2 + 1 +
        // 4 + 2 * 16 = 39 across and 1 + 13 + 3 = 17 down.
        endX = columnBaseX + dragOffsetX + 4 + (cellWidth + cellGap) * (targetSlot - 74);
        endY = cursorY + cellHeight + 3;
    } else {
        if (dragOffset > 0) {
            // While carrying, any foundation slot becomes the held card's own row; heldCard[0] 35
            // gives (2 << 4) + 8 = 40.
            targetSlot = (byte) ((((heldCard[0] & 0x30) >> 4) << 4) + 8);
        }
        // Shifting 8, 24, 40 and 56 right by 4 gives rows 0–3. Row 2 outside Discard gives 65 + 36
        // + 1 + 4 = 106 across, minus 4 when not carrying.
        int col = targetSlot >> 4;
        endX = foundationX + col * (cellWidth + cellGap)
                + dragOffsetX + 4;
        endY = foundationY + cellHeight;
        if (dragOffset == 0) {
            endX -= 4;
        }
    }
    // Every carried destination is moved a further 4 right and 2 down.
    if (dragOffset > 0) {
        endX += 4;
        endY += 2;
    }
    fromX = handX;
    fromY = handY;
    // Gives one step per 16 pixels of the longer axis, minus one: a 40 by 10 move gives 40 >> 4 =
    // 2, then 1. A nonzero move under 16 pixels would get -1 and is raised to 1; only a
    // zero-length move keeps -1.
    animEndStep = Math.max(Math.abs(endX - fromX), Math.abs(endY - fromY)) >> 4;
    animEndStep--;
    if (animEndStep < 0 && (endX != fromX || endY != fromY)) {
        animEndStep = 1;
    }
    setState(STATE_BLOCKED);
}

/**
 * Acts on sourceIndex. With nothing carried, it shakes on an empty column or a bonus cell with bit
 * 0 clear, and otherwise grabs with anchorSlot set. With something carried, a checkMove result of
 * 0 or less while not animating sends the cursor back; otherwise the drop proceeds.
 */
public static void selectSlot() {
    if (dragOffset == 0) {
        anchorSlot = targetSlot = sourceIndex;
        if (sourceIndex >= 0 && sourceIndex < columnCount) {
            if (columnCounts[sourceIndex] - 1 < 0) {
                setState(STATE_SHAKE);
                return;
            }
            if (gameMode == GAME_MODE_QUARTET) {
                anchorSlot = sourceIndex;
            }
            setState(STATE_GRAB);
        } else if (sourceIndex >= 74 && sourceIndex <= 77 && (bonusCells[sourceIndex - 74][0] & 1) == 0) {
            setState(STATE_SHAKE);
        } else {
            setState(STATE_GRAB);
        }
    } else if (checkMove() <= 0 && !animating) {
        // Rejected drop: after waitForTrack(12) the slots swap, so the cursor travels from the
        // current slot back to anchorSlot. anchorSlot is also the fallback if slot 72 is refused.
        waitForTrack(12);
        byte prevTarget = targetSlot;
        targetSlot = anchorSlot;
        sourceIndex = prevTarget;
        hasFocus = true;
        layoutCursor(anchorSlot);
        setWheelState((byte) 1);
    } else {
        if (dragOffset == 1) {
            lastSource = 0;
            // History is written only for a non-autoPlay move that changes slot while not
            // animating. Clearing busy stops further calls from recording until busy is set again.
            if (!autoPlay && busy && anchorSlot != targetSlot && !animating) {
                busy = false;
                cellSlots[historyIndex][0] = anchorSlot;
                cellSlots[historyIndex][1] = targetSlot;
                cellSlots[historyIndex][2] = dragOffset;
                resetTurn();
                undoFlag = false;
            }
            setState(STATE_COMPLETE);
        } else {
            // autoMove is raised when columnCounts[sourceIndex] is zero or below at drop time.
            if (columnCounts[sourceIndex] - 1 < 0) {
                autoMove = 1;
            }
            lastSource = 1;
            if (!autoPlay && busy && anchorSlot != targetSlot && !animating) {
                busy = false;
                cellSlots[historyIndex][0] = anchorSlot;
                cellSlots[historyIndex][1] = targetSlot;
                cellSlots[historyIndex][2] = dragOffset;
                resetTurn();
                undoFlag = false;
            }
            setState(STATE_PLACE);
        }
    }
}

}
