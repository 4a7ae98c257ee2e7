/*
 * Turns key presses into actions for a card game with bets, built on a MIDP GameCanvas, and drives
 * a state machine coded in bytes whose state lives in static fields shared with the rest of the
 * program. keyPressed first advances two hidden six-key sequence trackers, then queues the key
 * with pushEvent. handleInput later takes one queued key with pollEvent and, while blocked is set,
 * filters it through tutorial rules. It then dispatches on gameState: state 2 is the card table,
 * and state 11 is a menu whose pages are cardStage values and whose entries are cursorPosition
 * values. Most branches end by changing flags, setting dirtyFlag or needsLayout to request a
 * redraw, and calling setState to choose the next screen.
 */
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Every field is static, so handleInput and other code read and write the same values as the
 * instance's keyPressed callback. handleInput is static and works on a key already queued, not on
 * the callback's argument.
 */
public class SolitaireCanvas extends GameCanvas implements Runnable {
    public static boolean active = false;
    public static boolean gameOver2 = false;
    public static boolean paused2 = false;
    public static boolean running = true;
    public static boolean dirty = false;
    public static long startTime = 0L;
    public static boolean exiting = false;
    /**
     * Despite its name, this is given a gameState number just before the switch to state 45. The
     * values assigned in this file are 2, 12, 25, 26, 28 and 46, and each also appears as a case
     * of the gameState switch.
     */
    public static byte difficulty = 2;
    public static String message;
    public static boolean redrawTable;
    /**
     * One entry per game mode, indexed by gameMode - 9 because gameMode takes the menu entry
     * numbers 9 to 12. Both reset paths set all four entries to true.
     */
    public static boolean[] locked = new boolean[4];
    public static byte dealType;
    public static boolean showHint = true;
    public static byte level;
    public static byte menuPhase;
    public static boolean flashOn;
    public static byte bestSlot = 0;
    public static int[] backgroundColors = new int[]{95488, 10354688, 10387712, 14238};
    public static Frame jackpotImage = null;
    public static Frame menu;
    public static Frame keysScreenSprite;
    public static boolean gameStarted;
    public static boolean blocked;
    public static boolean dealing;
    public static boolean bonusAwarded;
    public static boolean autoPlay;
    public static boolean hasShield;
    public static boolean inGame;
    public static byte lastSelected;
    public static Frame buttonSprite;
    public static Frame hudSprite;
    public static Frame betSprite;
    public static Frame helpMenu;
    public static Frame brokeSprite;
    public static Animation chipPile;
    public static Animation musicPlayer;
    public static Animation loseAnim;
    public static String[] labels;
    public static String[] itemNames;
    public static byte gameMode;
    public static Graphics screenGraphics;
    /**
     * Starts at -1 and is handed to stopTrack whenever a menu action or screen change must end the
     * playing track.
     */
    static int currentTrack = -1;
    public static int scrollLine;
    public static int idleTicks;
    public static boolean finished;
    /**
     * Row counts for the help-style pages opened with cardStage 11 to 17, indexed by cardStage -
     * 11. For example, cardStage 12 reads columns[1] = 4, so cursorRow can range over 0 to 3.
     */
    public static int[] columns = new int[]{5, 4, 4, 4, 3, 3, 2, 2};
    public static boolean[] foundationDone;
    /**
     * Per-level unlock flags. The reset paths clear entries 1 to 3. A level index is only accepted
     * on the level screen when its entry is true, and the random level pick counts only true
     * entries.
     */
    public static boolean[] cellOpen;
    /**
     * Coin thresholds for unlocking levels 1 to 3. Index 0 is never tested by the unlock loop,
     * which starts at i = 1.
     */
    public static int[] scoreThresholds = new int[]{0, 1000, 10000, 100000};
    /**
     * Five score slots that both reset paths clear to zero.
     */
    public static int[] highScores = new int[]{0, 0, 0, 0, 0};
    public static int[] bestScores;
    public static int[] gamesWon;
    public static byte betIndex;
    /**
     * Per-bet score multipliers with nine entries, indexed by betIndex alongside betTable. For
     * example, betIndex 4 pairs a bet of 65 with a multiplier of 8.
     */
    public static int[] multipliers = new int[]{3, 4, 5, 6, 8, 10, 13, 16, 20};
    /**
     * Base stake for each betIndex. The real cost is this value times intPower(10, level). Raising
     * betIndex stops at betTable.length - 1, which is 8.
     */
    public static int[] betTable = new int[]{10, 20, 35, 50, 65, 80, 100, 115, 135};
    /**
     * First and last cursorPosition for each menu page, indexed by cardStage. Page 0 covers
     * entries 0 to 8, page 4 covers 25 to 33 and page 6 covers 36 to 40. Menu movement wraps
     * within the pair.
     */
    public static byte[][] menuRanges = new byte[][]{new byte[]{0, 8}, new byte[]{9, 12}, new byte[]{13, 18}, new byte[]{19, 24}, new byte[]{25, 33}, new byte[]{34, 35}, new byte[]{36, 40}, new byte[]{41, 45}};
    public static byte gameState;
    public static byte returnScreen;
    public static byte cursorPos;
    public static cGameMIDlet midlet;
    public static byte cursorPosition;
    public static byte currentPileIndex;
    public static byte[][] cardGrid;
    public static byte[] columnCounts;
    public static byte[][] wasteCards;
    public static byte[][][] tableau;
    public static byte columnCount;
    public static byte continueFlag;
    public static byte[] dragPos;
    public static byte cardTotal;
    public static byte selectedCell;
    public static byte lastAction;
    public static int[] cellIndex;
    public static Random random;
    public static int stateFrames;
    public static int animStep;
    public static int drawMode;
    public static byte dealPending;
    public static byte cursorTarget;
    public static byte redrawFlag;
    public static byte cursorVisible;
    public static byte phaseFlag;
    public static byte bonusFlag;
    public static boolean hintRequest;
    public static byte nextSlot;
    public static byte dragOffset;
    public static byte lastSource;
    public static byte sourceIndex;
    public static byte targetSlot;
    public static byte anchorSlot;
    /**
     * Coin balance, starting at 100. Bets subtract from it, and both reset paths restore 100.
     */
    public static int coins = 100;
    public static int scoreValue;
    public static int animTarget;
    public static byte needsLayout;
    public static byte dirtyFlag;
    /**
     * Bit set of options. The starting value 65 has bits 64 and 1 on. Bits 1, 2 and 64 are toggled
     * by menu entries 21, 20 and 22. Bit 8 marks the flow that uses the level screen and save slot
     * 5. Bit 16 goes with track playback.
     */
    public static byte flags = 65;
    public static byte cardStage;
    public static byte cursorRow;
    public static byte menuVariant = -1;
    public static boolean pendingDialog;
    public static boolean animationsOn;
    public static boolean isSelling;
    /**
     * Progress of each hidden key sequence: the number of keys matched so far, from 0 to 6.
     */
    public static int keyStepA = 0;
    public static int keyStepB = 0;
    static int typedPin = 0;

    /**
     * Checks each key against the two six-key sequences before queuing it. The sequence checks run
     * on the callback thread, while every other reaction waits until handleInput polls the queue.
     */
    public void keyPressed(int keyCode) {
        // A tracker is left at 6 after a completed sequence and is cleared on the next press, so
        // that press can start a new run.
        if (keyStepA == 6) {
            keyStepA = 0;
        }
        // Key sequence 7-9-2-8-1-3 during play awards a score
        if (keyStepA == 0 && keyCode == 55 && ((gameState == 2 || gameState == 6 || gameState == 7) && !blocked)) {
            keyStepA++;
        } else if (keyStepA == 1 && keyCode == 57 && ((gameState == 2 || gameState == 6 || gameState == 7) && !blocked)) {
            keyStepA++;
        } else if (keyStepA == 2 && keyCode == 50 && ((gameState == 2 || gameState == 6 || gameState == 7) && !blocked)) {
            keyStepA++;
        } else if (keyStepA == 3 && keyCode == 56 && ((gameState == 2 || gameState == 6 || gameState == 7) && !blocked)) {
            keyStepA++;
        } else if (keyStepA == 4 && keyCode == 49 && ((gameState == 2 || gameState == 6 || gameState == 7) && !blocked)) {
            keyStepA++;
        } else if (keyStepA == 5 && keyCode == 51 && ((gameState == 2 || gameState == 6 || gameState == 7) && !blocked)) {
            keyStepA++;
            // The award is 52 times the multiplier for the current bet, times intPower(10, level).
            // For example, betIndex 2 gives 52 * 5 = 260 before the level factor.
            scoreValue = 52 * multipliers[betIndex] * intPower(10, level);
            // Keys already queued are dropped before the state changes, so none of them is handled
            // on the award screen, state 43.
            clearEvents();
            setState((byte) 43);
        } else {
            // Any key that breaks the sequence sends the tracker back to 0 without being tested as
            // a first key. For example, 7, 7, 9 fails: the second 7 resets the tracker, and then 9
            // does not match the first key.
            keyStepA = 0;
        }
        if (keyStepB == 6) {
            keyStepB = 0;
        }
        // Key sequence 1-3-8-2-7-9 on the level screen adds coins
        if (keyStepB == 0 && keyCode == 49 && gameState == 34) {
            keyStepB++;
        } else if (keyStepB == 1 && keyCode == 51 && gameState == 34) {
            keyStepB++;
        } else if (keyStepB == 2 && keyCode == 56 && gameState == 34) {
            keyStepB++;
        } else if (keyStepB == 3 && keyCode == 50 && gameState == 34) {
            keyStepB++;
        } else if (keyStepB == 4 && keyCode == 55 && gameState == 34) {
            keyStepB++;
        } else if (keyStepB == 5 && keyCode == 57 && gameState == 34) {
            keyStepB++;
            // Ten thousand coins are added, and then the loop unlocks at most one level whose
            // threshold the new balance reaches.
            coins += 10000;
            dirtyFlag = 1;
            // Opens only the lowest locked level, from 1 to 3, whose threshold is met. For
            // example, with 150 coins the balance becomes 10150: level 1 (1000) opens, bestSlot
            // becomes 1 and the loop stops, leaving level 2 (10000) for a later pass.
            for (int i = 1; i < 4; i++) {
                if (!cellOpen[i] && scoreThresholds[i] <= coins) {
                    bonusAwarded = true;
                    cellOpen[i] = true;
                    bestSlot = (byte) i;
                    break;
                }
            }
        } else {
            keyStepB = 0;
        }
        // The key is queued even when it completed a sequence, so handleInput still sees it.
        // typedPin is cleared afterwards on every press.
        pushEvent(keyCode);
        typedPin = 0;
    }

    /**
     * Handles at most one queued key per call. Nothing happens unless hasEvent reports a pending
     * key, so states that act on any key, such as 26, 33 or 44, wait for a press.
     */
    public static void handleInput() {
        int key = 0;
        if (hasEvent()) {
            // In state 54 the key is not polled and stays 0. That state's branch then calls
            // clearEvents, which discards the pending key.
            if (gameState != 54) {
                key = pollEvent();
            }
            // In the tutorial the soft direction keys act as number keys
            if (blocked) {
                if (key == -59) {
                    key = 50;
                } else if (key == -60) {
                    key = 56;
                } else if (key == -61) {
                    key = 52;
                } else if (key == -62) {
                    key = 54;
                }
            }
            // During the tutorial, key -4 on these screens only prepares the menu page and cursor.
            // No state change happens here, and state 33 still runs its own branch below.
            if (blocked && key == -4 && (gameState == 6 || gameState == 7 || gameState == 8 || gameState == 33)) {
                cardStage = 5;
                cursorPosition = 34;
            }
            // On the tutorial table, key -4 leaves for the menu at once. Other keys must match
            // what the current tutorial step allows, or the method returns before the main switch.
            if (gameState == 2 && blocked) {
                if (key == -4) {
                    cursorPosition = 34;
                    cardStage = 5;
                    needsLayout = 1;
                    setState((byte) 11);
                    return;
                }
                // Column 0 of the current tutorial row selects the step kind. Kind 3 advances on
                // any key, kind 2 accepts one expected key and kind 1 accepts movement keys.
                if (cardGrid[currentPileIndex][0] == 3) {
                    nextTutorialStep();
                    return;
                } else if (cardGrid[currentPileIndex][0] == 2) {
                    // Returns unless the key equals the expected key stored in column 2. An
                    // expected 53 also accepts -26, and an expected 56 also accepts -60.
                    if ((cardGrid[currentPileIndex][2] != 53 || !(key == 53 || key == -26)) && ((cardGrid[currentPileIndex][2] != 56 || !(key == 56 || key == -60)) && cardGrid[currentPileIndex][2] != key)) {
                        return;
                    }
                } else if (cardGrid[currentPileIndex][0] == 1 && key != -61 && key != 52 && key != -62 && key != 54 && key != -59 && key != 50 && ((key != -60 || (key == -60 && sourceIndex < columnCount)) && ((key != 56 || (key == 56 && sourceIndex < columnCount)) && key != 49 && key != 51 && key != 55 && key != 57))) {
                    return;
                }
            }
            switch (gameState) {
                case 2:
                    drawMode = 0;
                    // Switches the wheel state to 2 on the first table key, unless nextSlot
                    // already holds 2.
                    if (nextSlot != 2) {
                        setWheelState((byte) 2);
                    }
                    switch (key) {
                        case -62:
                        case 54:
                            moveCursor((short) 2);
                            break;
                        case -61:
                        case 52:
                            moveCursor((short) 1);
                            break;
                        case -60:
                        case 56:
                            // On a column with no deal running, this key either turns at the
                            // anchor column or, in modes other than 10 and 12, starts a deck
                            // reset. The inner break means moveCursor(3) runs only off the columns
                            // or while dealing.
                            if (sourceIndex < columnCount && !dealing) {
                                if (gameMode != 12 && gameMode != 10 && sourceIndex >= 0 && sourceIndex < columnCount) {
                                    if (sourceIndex == anchorSlot) {
                                        handleTurn(true);
                                    } else if (dragOffset == 0 && (tableau[targetSlot][columnCounts[targetSlot] - 1][0] & 2) != 0) {
                                        lastSource = 1;
                                        targetSlot = sourceIndex;
                                        resetDeck();
                                    }
                                }
                                break;
                            }
                            moveCursor((short) 3);
                            break;
                        case -59:
                        case 50:
                            // With dragOffset 0 or 1 the key moves the cursor in direction 8 or 7.
                            // With any other dragOffset it can turn at the anchor column in modes
                            // other than 10 and 12.
                            if (dragOffset == 0) {
                                moveCursor((short) 8);
                                break;
                            } else if (dragOffset == 1) {
                                moveCursor((short) 7);
                                break;
                            } else if (gameMode != 12 && gameMode != 10 && sourceIndex >= 0 && sourceIndex < columnCount && sourceIndex == anchorSlot) {
                                // Outside the tutorial the turn always happens. In the tutorial it
                                // happens only at step row 31, which is advanced first.
                                if (!blocked) {
                                    handleTurn(false);
                                    break;
                                } else if (currentPileIndex == 31) {
                                    nextTutorialStep();
                                    handleTurn(false);
                                    break;
                                }
                            }
                            break;
                        case -26:
                        case 23:
                        case 53:
                            handleTap();
                            break;
                        case -4:
                            // While dragging, -4 acts like a tap. Otherwise the game is saved, to
                            // slot 5 when flag bit 8 is set and slot 9 otherwise, and the in-game
                            // menu page 2 opens at entry 13.
                            if (dragOffset != 0) {
                                handleTap();
                                break;
                            }
                            if ((flags & 8) != 0) {
                                saveState((byte) 5);
                            } else {
                                saveState((byte) 9);
                            }
                            cursorPosition = 13;
                            cardStage = 2;
                            setState((byte) 11);
                            break;
                        case 35:
                            // Key 35, the MIDP pound key, undoes a move only when nothing is being
                            // dragged.
                            if (dragOffset == 0) {
                                undoMove();
                            }
                            break;
                        case 48:
                            // In mode 12, key 0 with continueFlag set acts as a tap and ends
                            // handling at once.
                            if (gameMode == 12 && continueFlag != 0) {
                                handleTap();
                                return;
                            }
                            // Short-circuiting means tryAutoMove(true) runs only when gameMode is
                            // neither 12 nor 10. In mode 9 the deal then goes ahead only if that
                            // call returns false.
                            if (dragOffset == 0 && !dealing && (gameMode == 12 || gameMode == 10 || !tryAutoMove(true) && gameMode == 9)) {
                                // With flag bit 4 set, a negative animTarget is raised to 0 before
                                // the deal.
                                if ((flags & 4) != 0 && animTarget < 0) {
                                    animTarget = 0;
                                }
                                if (gameMode == 12 && continueFlag != 0) {
                                    toggleSelection(dragPos[0]);
                                }
                                // dealPending is set before moveCursor(6), so that step can see a
                                // deal was requested.
                                dealPending = 1;
                                moveCursor((short) 6);
                            }
                            break;
                        case 49:
                            moveCursor((short) 8);
                            break;
                        case 51:
                            moveCursor((short) 7);
                            break;
                        case 55:
                            moveCursor((short) 4);
                            break;
                        case 57:
                            moveCursor((short) 5);
                            break;
                        default:
                            break;
                    }
                    break;
                // In the menu, cardStage picks the page and cursorPosition the entry. The
                // direction keys move inside menuRanges, and the select keys act on the entry.
                case 11:
                    switch (key) {
                        case -62:
                        case -60:
                        case 54:
                        case 56:
                            // Passes only the forward key for the page layout: 6 or -62 on page 1,
                            // and 8 or -60 on every other page. The other two keys in this group
                            // break without moving.
                            if ((key != 56 && key != -60 || cardStage == 1) && (key != 54 && key != -62 || cardStage != 1)) {
                                break;
                            }
                            // On page 6, entry 36 + k with k < 4 is followed by a locked entry
                            // when cellOpen[k] is false. The cursor is then moved to one before
                            // the page start so the step below lands on 36. For example, 37 with
                            // cellOpen[1] false goes to 35 and then 36.
                            if (cardStage == 6 && cursorPosition - 36 < 4 && !cellOpen[cursorPosition - 36]) {
                                cursorPosition = (byte) (menuRanges[cardStage][0] - 1);
                            }
                            // Wraps from the last entry of the page to the first. For example, on
                            // page 0 moving forward from 8 gives 0.
                            if (cursorPosition == menuRanges[cardStage][1]) {
                                cursorPosition = menuRanges[cardStage][0];
                            } else {
                                cursorPosition++;
                            }
                            // With menuVariant 0, entry 23 is skipped when moving forward.
                            if (cardStage == 3 && menuVariant == 0 && cursorPosition == 23) {
                                cursorPosition = 24;
                            }
                            // With menuVariant 0, page 4 skips entries that do not fit the current
                            // mode. In mode 9, 27 jumps to 30. In mode 12, 26 jumps to 29.
                            if (cardStage == 4 && menuVariant == 0) {
                                switch (gameMode) {
                                    case 9:
                                        if (cursorPosition == 27) {
                                            cursorPosition = 30;
                                        }
                                        break;
                                    case 10:
                                        if (cursorPosition == 26) {
                                            cursorPosition = 27;
                                            break;
                                        }
                                        if (cursorPosition == 28) {
                                            cursorPosition = 30;
                                        }
                                        break;
                                    case 11:
                                        if (cursorPosition == 26) {
                                            cursorPosition = 28;
                                            break;
                                        }
                                        if (cursorPosition == 29) {
                                            cursorPosition = 30;
                                        }
                                        break;
                                    case 12:
                                        if (cursorPosition == 26) {
                                            cursorPosition = 29;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            dirtyFlag = 1;
                            // Page 1 plays musicPlayer clip 0 when moving forward and clip 1 when
                            // moving back, after clearing trackIndex.
                            if (cardStage == 1) {
                                musicPlayer.trackIndex = -1;
                                musicPlayer.play(0);
                                musicPlayer.playMode = (byte) 0;
                            }
                            break;
                        case -61:
                        case -59:
                        case 50:
                        case 52:
                            // Mirrors the forward check: 4 or -61 moves back on page 1, and 2 or
                            // -59 moves back elsewhere.
                            if ((key != 50 && key != -59 || cardStage == 1) && (key != 52 && key != -61 || cardStage != 1)) {
                                break;
                            }
                            // Wraps from the first entry of the page to the last. The mode skips
                            // below undo the forward ones, so each mode visits the same entries in
                            // both directions.
                            if (cursorPosition == menuRanges[cardStage][0]) {
                                cursorPosition = menuRanges[cardStage][1];
                            } else {
                                cursorPosition--;
                            }
                            if (cardStage == 3 && menuVariant == 0 && cursorPosition == 23) {
                                cursorPosition = 22;
                            }
                            if (cardStage == 4 && menuVariant == 0) {
                                switch (gameMode) {
                                    case 9:
                                        if (cursorPosition == 29) {
                                            cursorPosition = 26;
                                        }
                                        break;
                                    case 10:
                                        if (cursorPosition == 29) {
                                            cursorPosition = 27;
                                            break;
                                        }
                                        if (cursorPosition == 26) {
                                            cursorPosition = 25;
                                        }
                                        break;
                                    case 11:
                                        if (cursorPosition == 29) {
                                            cursorPosition = 28;
                                            break;
                                        }
                                        if (cursorPosition == 27) {
                                            cursorPosition = 25;
                                        }
                                        break;
                                    case 12:
                                        if (cursorPosition == 28) {
                                            cursorPosition = 25;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            dirtyFlag = 1;
                            if (cardStage == 1) {
                                musicPlayer.trackIndex = -1;
                                musicPlayer.play(1);
                                musicPlayer.playMode = (byte) 0;
                            }
                            break;
                        case -26:
                        case -4:
                        case 23:
                        case 53:
                            // Entries 0 to 8 belong to page 0. The rest are entries on other pages
                            // that open sub-screens, toggle flags or resume play.
                            switch (cursorPosition) {
                                case 0:
                                    stopTrack(currentTrack);
                                    // When isSelling is set, entry 0 clears flag bit 8 and goes to
                                    // state 40. Otherwise it opens page 1 at entry 9 and chooses
                                    // the level.
                                    if (isSelling) {
                                        if ((flags & 8) != 0) {
                                            flags = (byte) (flags & -9);
                                        }
                                        setState((byte) 40);
                                    } else {
                                        flags = (byte) (flags & -9);
                                        inGame = false;
                                        cardStage = 1;
                                        cursorPosition = 9;
                                        musicPlayer.trackIndex = -1;
                                        musicPlayer.playMode = (byte) 2;
                                        musicPlayer.play(0);
                                        flashOn = true;
                                        // menuPhase 0 means a random level among the unlocked
                                        // ones. A value from 1 to 4 fixes the level at menuPhase -
                                        // 1.
                                        if (menuPhase == 0) {
                                            // Pick a random unlocked level
                                            int count = 0;
                                            for (int i = 0; i < cellOpen.length; i++) {
                                                if (cellOpen[i]) {
                                                    count++;
                                                }
                                            }
                                            random = new Random(System.currentTimeMillis());
                                            // skip falls in 0 to count - 1. The loop below uses it
                                            // up by counting down once per unlocked entry it
                                            // passes. The Random instance is created for this one
                                            // draw and released.
                                            int skip = Math.abs(random.nextInt()) % count;
                                            random = null;
                                            int index;
                                            for (index = 0; index < cellOpen.length && skip > 0; index++) {
                                                if (cellOpen[index]) {
                                                    skip--;
                                                }
                                            }
                                            level = (byte) index;
                                        } else {
                                            level = (byte) (menuPhase - 1);
                                        }
                                    }
                                    dirtyFlag = 1;
                                    break;
                                case 1:
                                    stopTrack(currentTrack);
                                    flashOn = false;
                                    level = 0;
                                    bestSlot = 0;
                                    // With animationsOn, slot 5 is loaded and play resumes through
                                    // state 30 with the clip reset to the full 132 by 176 area.
                                    // Otherwise flag bit 8 is set and the level screen, state 34,
                                    // opens.
                                    if (animationsOn) {
                                        loadState((byte) 5);
                                        flags = (byte) (flags | 8);
                                        inGame = true;
                                        screenGraphics.setClip(0, 0, 132, 176);
                                        setState((byte) 30);
                                        break;
                                    }
                                    flags = (byte) (flags | 8);
                                    inGame = false;
                                    setState((byte) 34);
                                    break;
                                case 2:
                                    // Opens page 6 with the cursor on the entry for the current
                                    // menuPhase, so 36 means random and 37 to 40 mean fixed
                                    // levels.
                                    cursorPosition = (byte) (36 + menuPhase);
                                    cardStage = 6;
                                    needsLayout = 1;
                                    break;
                                case 3:
                                    stopTrack(currentTrack);
                                    // Starts the tutorial: blocked is set, which turns on the
                                    // input filter above, and page 1 opens at entry 9 to choose a
                                    // mode.
                                    blocked = true;
                                    flags = (byte) (flags & -9);
                                    cardStage = 1;
                                    cursorPosition = 9;
                                    musicPlayer.trackIndex = -1;
                                    musicPlayer.playMode = (byte) 2;
                                    musicPlayer.play(0);
                                    dirtyFlag = 1;
                                    break;
                                case 4:
                                case 16:
                                    cursorPosition = 19;
                                    cardStage = 3;
                                    needsLayout = 1;
                                    break;
                                case 5:
                                    cursorPosition = 25;
                                    cardStage = 4;
                                    needsLayout = 1;
                                    break;
                                case 6:
                                    returnScreen = 0;
                                    setState((byte) 14);
                                    break;
                                case 7:
                                    cardStage = 8;
                                    dirtyFlag = 1;
                                    setState((byte) 15);
                                    break;
                                case 8:
                                    setState((byte) 38);
                                    break;
                                case 9:
                                case 10:
                                case 11:
                                case 12:
                                    // Entries 9 to 12 are stored directly as the game mode, which
                                    // is why other code indexes mode arrays with gameMode - 9.
                                    gameMode = cursorPosition;
                                    if (!blocked) {
                                        // A level is chosen here only when flashOn was set by
                                        // entry 0. It is random when menuPhase is 0 and fixed
                                        // otherwise.
                                        if (flashOn) {
                                            int count = 0;
                                            for (int i = 0; i < cellOpen.length; i++) {
                                                if (cellOpen[i]) {
                                                    count++;
                                                }
                                            }
                                            if (menuPhase == 0) {
                                                random = new Random(System.currentTimeMillis());
                                                level = (byte) (Math.abs(random.nextInt()) % count);
                                            } else {
                                                level = (byte) (menuPhase - 1);
                                            }
                                        }
                                        // This reduces to flag bit 8 set and coins below the
                                        // smallest stake, betTable[0] times the level factor. In
                                        // that case the choice is ignored and the menu stays open.
                                        if ((flags & 8) != 0 && ((flags & 8) == 0 || coins < betTable[0] * intPower(10, level))) {
                                            break;
                                        }
                                        inGame = false;
                                        setState((byte) 30);
                                        break;
                                    }
                                    // In the tutorial, a mode choice always goes to state 29
                                    // without any level or coin checks.
                                    setState((byte) 29);
                                    break;
                                case 13:
                                // Resumes the table: counters and redraw flags are reset, the
                                // cursor is laid out on sourceIndex, a frame is drawn and the menu
                                // sprite is released. In the tutorial a hint is requested.
                                case 34:
                                    paused2 = false;
                                    stateFrames = 0;
                                    animStep = -1;
                                    redrawFlag = 1;
                                    setWheelState((byte) 2);
                                    phaseFlag = 1;
                                    cursorVisible = 1;
                                    redrawTable = true;
                                    targetSlot = sourceIndex;
                                    layoutCursor(sourceIndex);
                                    renderFrame();
                                    menu = null;
                                    cursorTarget = -1;
                                    if (blocked) {
                                        hintRequest = true;
                                    }
                                    break;
                                // The table is redrawn first, so the screen behind the next dialog
                                // is current. Flag bit 8 then selects state 39 or state 36.
                                case 14:
                                    redrawTable = true;
                                    renderFrame();
                                    if ((flags & 8) != 0) {
                                        setState((byte) 39);
                                        break;
                                    }
                                    setState((byte) 36);
                                    break;
                                case 15:
                                    setState((byte) 56);
                                    break;
                                case 17:
                                    cursorPosition = 25;
                                    cardStage = 4;
                                    pendingDialog = true;
                                    needsLayout = 1;
                                    break;
                                case 18:
                                    setState((byte) 14);
                                    returnScreen = 2;
                                    break;
                                // Clearing bit 16 stops currentTrack. Setting it starts track 0
                                // through waitForTrack, but only when menuVariant is 1.
                                case 19:
                                    if ((flags & 16) != 0) {
                                        stopTrack(currentTrack);
                                        flags = (byte) (flags & -17);
                                    } else {
                                        flags = (byte) (flags | 16);
                                        if (menuVariant == 1) {
                                            waitForTrack(0);
                                        }
                                    }
                                    dirtyFlag = 1;
                                    break;
                                case 20:
                                    // Entries 20, 21 and 22 each flip one flag bit, 2, 1 and 64,
                                    // and mark the menu dirty so the new setting is drawn.
                                    if ((flags & 2) != 0) {
                                        flags = (byte) (flags & -3);
                                    } else {
                                        flags = (byte) (flags | 2);
                                    }
                                    dirtyFlag = 1;
                                    break;
                                case 21:
                                    if ((flags & 1) != 0) {
                                        flags = (byte) (flags & -2);
                                    } else {
                                        flags = (byte) (flags | 1);
                                    }
                                    dirtyFlag = 1;
                                    break;
                                case 22:
                                    if ((flags & 64) != 0) {
                                        flags = (byte) (flags & -65);
                                    } else {
                                        flags = (byte) (flags | 64);
                                    }
                                    dirtyFlag = 1;
                                    break;
                                case 23:
                                    setState((byte) 37);
                                    break;
                                case 24:
                                case 33:
                                    // Entries 24 and 33 replace the queue with a single -1. The
                                    // next call then handles them exactly like the -1 key on this
                                    // page.
                                    clearEvents();
                                    pushEvent(-1);
                                    break;
                                case 25:
                                    keysScreenSprite = null;
                                    cardStage = 10;
                                    setState((byte) 16);
                                    break;
                                case 26:
                                    cardStage = 11;
                                    setState((byte) 17);
                                    break;
                                case 27:
                                    cardStage = 12;
                                    setState((byte) 17);
                                    break;
                                case 28:
                                    cardStage = 13;
                                    setState((byte) 17);
                                    break;
                                case 29:
                                    cardStage = 14;
                                    setState((byte) 17);
                                    break;
                                case 30:
                                    cardStage = 15;
                                    setState((byte) 19);
                                    break;
                                case 31:
                                    cardStage = 16;
                                    setState((byte) 47);
                                    break;
                                case 32:
                                    cardStage = 17;
                                    setState((byte) 48);
                                    break;
                                case 35:
                                    hudSprite = null;
                                    returnScreen = 0;
                                    difficulty = 28;
                                    setState((byte) 45);
                                    break;
                                case 36:
                                case 37:
                                case 38:
                                case 39:
                                case 40:
                                    // Breaks when k = cursorPosition - 36 is nonzero and
                                    // cellOpen[k - 1] is false. Entry 36, the random choice, is
                                    // always accepted.
                                    if (cursorPosition - 36 != 0 && (cursorPosition - 36 == 0 || !cellOpen[cursorPosition - 36 - 1])) {
                                        break;
                                    }
                                    menuPhase = (byte) (cursorPosition - 36);
                                    // With menuVariant 0 and flag bit 8 clear, choosing a
                                    // different fixed level sets level and goes to state 51
                                    // instead of returning to page 0.
                                    if (menuVariant == 0 && (flags & 8) == 0 && menuPhase != 0 && menuPhase - 1 != level) {
                                        level = (byte) (menuPhase - 1);
                                        setState((byte) 51);
                                        break;
                                    }
                                    cursorPosition = 2;
                                    cardStage = 0;
                                    dirtyFlag = 1;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case -1:
                            // A pending dialog from entry 17 takes priority. Key -1 then returns
                            // to page 2 at entry 13 and does nothing else.
                            if (pendingDialog) {
                                pendingDialog = false;
                                cursorPosition = 13;
                                cardStage = 2;
                                needsLayout = 1;
                                return;
                            }
                            // Pages 2 and 5 are the in-game menus, so -1 resumes play below. Page
                            // 0 ignores -1. Every other page goes back to the entry that opened
                            // it.
                            if (cardStage != 2 && cardStage != 5) {
                                if (cardStage != 0) {
                                    if (cardStage == 1) {
                                        if ((flags & 8) != 0) {
                                            setState((byte) 34);
                                        } else {
                                            cardStage = 0;
                                            cursorPosition = 0;
                                            blocked = false;
                                        }
                                    } else if (cardStage == 3) {
                                        saveState((byte) 1);
                                        // menuVariant 1 returns to page 0, and any other value
                                        // returns to the in-game page 2. Page 3 also saves slot 1
                                        // on the way out.
                                        if (menuVariant == 1) {
                                            cursorPosition = 4;
                                            cardStage = 0;
                                        } else {
                                            cursorPosition = 16;
                                            cardStage = 2;
                                        }
                                    } else if (cardStage == 4) {
                                        if (menuVariant == 1) {
                                            cursorPosition = 5;
                                            cardStage = 0;
                                        } else {
                                            cursorPosition = 17;
                                            cardStage = 2;
                                        }
                                    } else if (cardStage == 6) {
                                        cursorPosition = 2;
                                        cardStage = 0;
                                    } else {
                                        cursorPosition = 7;
                                        cardStage = 0;
                                    }
                                    needsLayout = 1;
                                    dirtyFlag = 1;
                                }
                                break;
                            }
                            // Same resume sequence as entries 13 and 34, except that the menu
                            // sprite is kept.
                            stateFrames = 0;
                            animStep = -1;
                            redrawFlag = 1;
                            setWheelState((byte) 2);
                            phaseFlag = 1;
                            cursorVisible = 1;
                            redrawTable = true;
                            targetSlot = sourceIndex;
                            layoutCursor(sourceIndex);
                            renderFrame();
                            cursorTarget = -1;
                            if (blocked) {
                                hintRequest = true;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                // The result screen scrolls and then continues on -4 or 5. The next state depends
                // on coins and on whether a bonus was awarded.
                case 12:
                    switch (key) {
                        case -60:
                        case 56:
                            {
                                // scrollLine ranges over 0..3, or 0..2 when hasShield is set.
                                int shieldSlots = 0;
                                if (hasShield) {
                                    shieldSlots = 1;
                                }
                                if (scrollLine < 3 - shieldSlots) {
                                    scrollLine++;
                                    dirtyFlag = 1;
                                }
                                break;
                            }
                        case -59:
                        case 50:
                            if (scrollLine > 0) {
                                scrollLine--;
                                dirtyFlag = 1;
                            }
                            break;
                        case -4:
                        case 53:
                            stopTrack(currentTrack);
                            // Slot 2 is saved before any branch, so the balance after the round is
                            // stored whichever screen follows.
                            saveState((byte) 2);
                            buttonSprite = null;
                            // With fewer than 10 coins, the value of betTable[0], the player goes
                            // to state 26, whose next key resets all progress.
                            if (coins < 10) {
                                clearEvents();
                                setState((byte) 26);
                                break;
                            }
                            // When bonusAwarded is set, state 46 follows if flag bit 8 is on.
                            // Otherwise state 45 follows with difficulty 46.
                            if (bonusAwarded) {
                                if ((flags & 8) != 0) {
                                    setState((byte) 46);
                                    break;
                                }
                                difficulty = 46;
                                setState((byte) 45);
                                break;
                            }
                            helpMenu = null;
                            // A balance below intPower(10, level + 1) sets cursorPos to 34 before
                            // state 45 is entered.
                            if (coins < intPower(10, level + 1)) {
                                cursorPos = 34;
                            }
                            returnScreen = 1;
                            setState((byte) 45);
                            break;
                        default:
                            break;
                    }
                    break;
                case 14:
                    switch (key) {
                        case -60:
                        case 56:
                            // scrollLine moves in steps of 4 within 0..12.
                            if (scrollLine < 12) {
                                scrollLine += 4;
                                dirtyFlag = 1;
                                needsLayout = 1;
                            }
                            break;
                        case -59:
                        case 50:
                            if (scrollLine > 0) {
                                scrollLine -= 4;
                                dirtyFlag = 1;
                                needsLayout = 1;
                            }
                            break;
                        // Leaving this screen restores the menu page saved in returnScreen and the
                        // entry that opened it. Value 0 returns to entry 6 and value 2 to entry
                        // 18.
                        case -1:
                            stopTrack(currentTrack);
                            cardStage = returnScreen;
                            switch (returnScreen) {
                                case 0:
                                    cursorPosition = 6;
                                    break;
                                case 1:
                                    cursorPosition = 9;
                                    cursorPosition = gameMode;
                                    // For returnScreen 1 the mode page is shown again, so page 1's
                                    // music clip 0 is restarted.
                                    musicPlayer.playMode = (byte) 2;
                                    musicPlayer.play(0);
                                    break;
                                case 2:
                                    cursorPosition = 18;
                                    break;
                                default:
                                    break;
                            }
                            setState((byte) 11);
                            gameState = 11;
                            break;
                        default:
                            break;
                    }
                    break;
                case 15:
                    switch (key) {
                        case -62:
                        case 54:
                            // cursorRow is limited to 0 to 6. A redraw is requested even when the
                            // row is already at a limit.
                            if (cursorRow < 6) {
                                cursorRow = (byte) (cursorRow + 1);
                            }
                            dirtyFlag = 1;
                            needsLayout = 1;
                            break;
                        case -61:
                        case 52:
                            if (cursorRow > 0) {
                                cursorRow = (byte) (cursorRow - 1);
                            }
                            dirtyFlag = 1;
                            needsLayout = 1;
                            break;
                        case -1:
                            cursorPosition = 7;
                            cardStage = 0;
                            setState((byte) 11);
                            break;
                        default:
                            break;
                    }
                    break;
                case 16:
                    switch (key) {
                        case -1:
                        case 53:
                            cardStage = 4;
                            cursorPosition = 25;
                            setState((byte) 11);
                            break;
                        default:
                            break;
                    }
                    break;
                // These three states share row paging. The row limit comes from columns[cardStage
                // - 11], so cardStage must be from 11 to 18 here.
                case 17:
                case 19:
                case 48:
                    switch (key) {
                        case -62:
                        case 54:
                            // For example, cardStage 13 reads columns[2] = 4, so the last allowed
                            // row is 3.
                            if (cursorRow < columns[cardStage - 11] - 1) {
                                cursorRow = (byte) (cursorRow + 1);
                                dirtyFlag = 1;
                                needsLayout = 1;
                            }
                            break;
                        case -61:
                        case 52:
                            if (cursorRow > 0) {
                                cursorRow = (byte) (cursorRow - 1);
                                dirtyFlag = 1;
                                needsLayout = 1;
                            }
                            break;
                        case -1:
                        case 53:
                            switch (gameState) {
                                case 17:
                                    // Returns to the entry that opened the screen. cardStage 11 to
                                    // 14 came from entries 26 to 29, so 26 + (cardStage - 11)
                                    // gives the same entry back.
                                    cursorPosition = (byte) (26 + (cardStage - 11));
                                    break;
                                case 19:
                                    cursorPosition = 30;
                                    break;
                                case 48:
                                    cursorPosition = 32;
                                    break;
                                default:
                                    break;
                            }
                            cardStage = 4;
                            setState((byte) 11);
                            break;
                        default:
                            break;
                    }
                    break;
                case 18:
                    setState((byte) 11);
                    break;
                // Keys taken in these states are dropped without any effect, since the method
                // returns before any case logic.
                case 22:
                case 24:
                case 27:
                    return;
                // Betting screen: the left and right keys change betIndex, select pays the stake,
                // -1 backs out and the star key adds coins.
                case 25:
                    switch (key) {
                        case -62:
                        case 54:
                            // Raises the bet only when the next stake is affordable. For example,
                            // from betIndex 2 the next step needs coins of at least betTable[3] =
                            // 50 times the level factor.
                            if (betIndex < betTable.length - 1 && coins >= betTable[betIndex + 1] * intPower(10, level)) {
                                betIndex = (byte) (betIndex + 1);
                                dirtyFlag = 1;
                                // animStep 1 for a raise and 2 for a cut are set next to
                                // dirtyFlag, so the redraw can tell the two moves apart.
                                animStep = 1;
                            }
                            break;
                        case -61:
                        case 52:
                            if (betIndex > 0) {
                                betIndex = (byte) (betIndex - 1);
                                dirtyFlag = 1;
                                animStep = 2;
                            }
                            break;
                        case -26:
                        case -4:
                        case 53:
                            // The stake is paid only if coins cover it. The save to slot 5 happens
                            // after the deduction, so the stored balance already excludes the bet.
                            if (coins >= betTable[betIndex] * intPower(10, level)) {
                                coins -= betTable[betIndex] * intPower(10, level);
                                redrawFlag = 1;
                                betSprite = null;
                                clearEvents();
                                setState((byte) 2);
                                saveState((byte) 5);
                            }
                            break;
                        case -1:
                            betSprite = null;
                            // Backing out turns animationsOn off, so a later menu entry 1 takes
                            // the level-screen path instead of resuming slot 5.
                            animationsOn = false;
                            returnScreen = 1;
                            difficulty = 25;
                            setState((byte) 45);
                            break;
                        case 42:
                            // Key 42, the MIDP star key, adds 100 coins and sets bonusFlag.
                            coins += 100;
                            bonusFlag = 1;
                            dirtyFlag = 1;
                            break;
                        default:
                            break;
                    }
                    break;
                // Reached after the balance fell below 10. The first key wipes coins, scores,
                // unlocks and locks back to their starting values, saves slot 3 and moves to state
                // 45.
                case 26:
                    loseAnim = null;
                    brokeSprite = null;
                    helpMenu = null;
                    coins = 100;
                    bestSlot = 0;
                    for (int i = 0; i < 5; i++) {
                        highScores[i] = 0;
                    }
                    // Entries from 1 up are cleared in cellOpen, so entry 0 keeps its value.
                    // foundationDone is cleared again from 0 in a later loop.
                    for (int i = 1; i < 4; i++) {
                        cellOpen[i] = false;
                        foundationDone[i] = false;
                    }
                    for (int i = 0; i < 4; i++) {
                        bestScores[i] = 0;
                        gamesWon[i] = 0;
                    }
                    animationsOn = false;
                    isSelling = false;
                    for (int i = 0; i < 4; i++) {
                        locked[i] = true;
                    }
                    // This second pass clears foundationDone[0], which the earlier loop starting
                    // at 1 skipped.
                    for (int i = 0; i < 4; i++) {
                        foundationDone[i] = false;
                    }
                    menuPhase = 0;
                    saveState((byte) 3);
                    difficulty = 26;
                    setState((byte) 45);
                    break;
                case 28:
                    hudSprite = null;
                    itemNames = null;
                    difficulty = 28;
                    setState((byte) 45);
                    break;
                case 30:
                    // A key pressed while the mode's locked entry is set starts animation step 5,
                    // but only if no step is running, that is, animStep below 0.
                    if (locked[gameMode - 9] && animStep < 0) {
                        animStep = 5;
                    }
                    break;
                // After a move, each mode checks its end condition. Mode 10 ends when the waste is
                // blocked, mode 12 wins or runs out of moves, and other modes may try an automatic
                // move.
                case 33:
                    redrawFlag = 1;
                    if (gameMode == 10) {
                        // When the waste is not blocked, play stays in this state and the cursor
                        // returns to lastSelected.
                        if (!isWasteBlocked()) {
                            targetSlot = lastSelected;
                            layoutCursor(lastSelected);
                            break;
                        }
                        setState((byte) 35);
                        break;
                    }
                    if (gameMode == 12) {
                        if (isGameWon()) {
                            clearEvents();
                            setState((byte) 43);
                            break;
                        }
                        // In mode 12, hasValidMove returning true leads to state 35. Otherwise
                        // play stays in state 33.
                        if (hasValidMove()) {
                            setState((byte) 35);
                        }
                        break;
                    }
                    // When difficulty holds 31, play returns to the table only if no automatic
                    // move happened. Otherwise the state is left unchanged for another pass.
                    if (difficulty == 31) {
                        if (!tryAutoMove(true)) {
                            setState((byte) 2);
                        }
                        break;
                    }
                    setState((byte) 2);
                    break;
                case 34:
                    switch (key) {
                        case -62:
                        case 54:
                            // level cycles through 0 to 3 in both directions. For example, 3
                            // followed by right gives 0, and 0 followed by left gives 3.
                            if (level < 3) {
                                level = (byte) (level + 1);
                            } else {
                                level = 0;
                            }
                            dirtyFlag = 1;
                            break;
                        case -61:
                        case 52:
                            if (level > 0) {
                                level = (byte) (level - 1);
                            } else {
                                level = 3;
                            }
                            dirtyFlag = 1;
                            break;
                        case -26:
                        case -4:
                        case 53:
                            // Playing a level needs coins strictly above intPower(10, level + 1)
                            // and the level unlocked. Selecting it records the level in bestSlot
                            // and opens page 1 to choose a mode.
                            if (coins > intPower(10, level + 1) && cellOpen[level]) {
                                cardStage = 1;
                                cursorPosition = 9;
                                musicPlayer.trackIndex = -1;
                                musicPlayer.playMode = (byte) 2;
                                musicPlayer.play(0);
                                setState((byte) 11);
                                bestSlot = level;
                                showHint = true;
                            }
                            break;
                        case -1:
                            // Back from the level screen returns to page 0 at entry 1 and keeps
                            // flag bit 8 set.
                            cardStage = 0;
                            flags = (byte) (flags | 8);
                            cursorPosition = 1;
                            showHint = true;
                            setState((byte) 11);
                            break;
                        default:
                            break;
                    }
                    break;
                case 35:
                    switch (key) {
                        default:
                            // Any key ends the round. With flag bit 8 the result screen opens and
                            // the score is computed. Otherwise isSelling is cleared and state 45
                            // follows.
                            if ((flags & 8) != 0) {
                                setState((byte) 12);
                                computeRoundScore();
                                break;
                            }
                            isSelling = false;
                            setState((byte) 45);
                            break;
                    }
                    break;
                case 36:
                    switch (key) {
                        case -4:
                            // -4 confirms with reset(true) and moves to state 3. -1 saves slot 1
                            // and leaves through state 45 with returnScreen 1.
                            reset(true);
                            setState((byte) 3);
                            break;
                        case -1:
                            isSelling = false;
                            saveState((byte) 1);
                            returnScreen = 1;
                            setState((byte) 45);
                            break;
                        default:
                            break;
                    }
                    break;
                case 37:
                    switch (key) {
                        case -4:
                            // Same full reset as state 26, but confirmed by -4 here. It returns to
                            // the options page through state 49 instead of state 45.
                            coins = 100;
                            bestSlot = 0;
                            for (int i = 0; i < 5; i++) {
                                highScores[i] = 0;
                            }
                            for (int i = 1; i < 4; i++) {
                                cellOpen[i] = false;
                                foundationDone[i] = false;
                            }
                            for (int i = 0; i < 4; i++) {
                                bestScores[i] = 0;
                                gamesWon[i] = 0;
                            }
                            animationsOn = false;
                            isSelling = false;
                            for (int i = 0; i < 4; i++) {
                                locked[i] = true;
                            }
                            for (int i = 0; i < 4; i++) {
                                foundationDone[i] = false;
                            }
                            menuPhase = 0;
                            saveState((byte) 3);
                            setState((byte) 49);
                            break;
                        case -1:
                            setState((byte) 11);
                            break;
                        default:
                            break;
                    }
                    break;
                case 38:
                    switch (key) {
                        case -4:
                            // Confirming exit hands control to the MIDlet's destroyApp. Backing
                            // out reopens the menu and redraws when menuVariant is 0.
                            midlet.destroyApp(false);
                            break;
                        case -1:
                            setState((byte) 11);
                            if (menuVariant == 0) {
                                renderFrame();
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 39:
                    switch (key) {
                        case -4:
                            // The mode's counter in bestScores is raised before the round score.
                            // The score and result screen follow only when flag bit 8 is set.
                            bestScores[gameMode - 9]++;
                            if ((flags & 8) != 0) {
                                difficulty = 2;
                                setState((byte) 12);
                                computeRoundScore();
                            }
                            break;
                        case -1:
                            setState((byte) 11);
                            renderFrame();
                            break;
                        default:
                            break;
                    }
                    break;
                case 40:
                    switch (key) {
                        case -4:
                            {
                                // menuPhase is kept across loadState(9) and written back
                                // afterwards, so the menu choice survives the load. A fixed choice
                                // from 1 to 4 then sets level to menuPhase - 1.
                                byte previousMode = menuPhase;
                                loadState((byte) 9);
                                flags = (byte) (flags & -9);
                                inGame = true;
                                dirty = true;
                                menuPhase = previousMode;
                                if (menuPhase > 0) {
                                    level = (byte) (menuPhase - 1);
                                }
                                setState((byte) 30);
                                break;
                            }
                        case -1:
                            // Declining clears the session flags, saves slot 1 and returns to page
                            // 1 at entry 9 with the music restarted.
                            isSelling = false;
                            inGame = false;
                            dirty = false;
                            saveState((byte) 1);
                            cardStage = 1;
                            cursorPosition = 9;
                            musicPlayer.trackIndex = -1;
                            musicPlayer.playMode = (byte) 2;
                            musicPlayer.play(0);
                            setState((byte) 11);
                            break;
                        default:
                            break;
                    }
                    break;
                case 41:
                    switch (key) {
                        case -62:
                        case 54:
                            // selectedCell wraps in 0 to lastAction - 1. Going past the end gives
                            // 0, and going below 0 gives lastAction - 1.
                            selectedCell = (byte) (selectedCell + 1);
                            if (selectedCell == lastAction) {
                                selectedCell = 0;
                            }
                            break;
                        case -61:
                        case 52:
                            selectedCell = (byte) (selectedCell - 1);
                            if (selectedCell < 0) {
                                selectedCell = (byte) (lastAction - 1);
                            }
                            break;
                        case -4:
                        case 53:
                            {
                                redrawTable = true;
                                // Swap the waste card with the chosen tableau card
                                byte swap = wasteCards[cardTotal][1];
                                // Each cellIndex entry packs a column in its low 4 bits and a row
                                // in the bits above. For example, 35 gives column 35 & 15 = 3 and
                                // row 35 >> 4 = 2.
                                wasteCards[cardTotal][1] = tableau[cellIndex[selectedCell] & 15][cellIndex[selectedCell] >> 4][1];
                                tableau[cellIndex[selectedCell] & 15][cellIndex[selectedCell] >> 4][1] = swap;
                                autoPlay = true;
                                redrawFlag = 1;
                                setState((byte) 2);
                                break;
                            }
                        case -1:
                            setState((byte) 2);
                            setWheelState((byte) 1);
                            // Cancelling goes back to the table with wheel state 1 and takes one
                            // off dealType.
                            dealType--;
                            break;
                        default:
                            break;
                    }
                    break;
                case 42:
                    // One key is absorbed while idleTicks counts up. The next key shows the cursor
                    // and moves to betting, state 25.
                    if (idleTicks < 1) {
                        idleTicks++;
                        break;
                    }
                    cursorVisible = 1;
                    setState((byte) 25);
                    break;
                case 43:
                    // The award screen waits for -4 in particular. The following state, 44, reacts
                    // to any key by restoring the full clip, returning to the result screen and
                    // releasing jackpotImage.
                    if (key == -4) {
                        clearEvents();
                        setState((byte) 44);
                    }
                    break;
                case 44:
                    screenGraphics.setClip(0, 0, 132, 176);
                    clearEvents();
                    setState((byte) 12);
                    jackpotImage = null;
                    break;
                case 46:
                    helpMenu = null;
                    // Chooses the state number passed through difficulty: 46 when flag bit 8 is
                    // set and 12 otherwise. State 45 then follows.
                    if ((flags & 8) != 0) {
                        difficulty = 46;
                    } else {
                        difficulty = 12;
                    }
                    setState((byte) 45);
                    break;
                case 47:
                    switch (key) {
                        case -1:
                        case 53:
                            // Returns to page 4 at entry 31, the entry that opened this screen
                            // with cardStage 16.
                            cardStage = 4;
                            cursorPosition = 31;
                            setState((byte) 11);
                            break;
                        default:
                            break;
                    }
                    break;
                case 49:
                    // After the full reset in state 37, the next key returns to page 3 at entry
                    // 23.
                    cardStage = 3;
                    cursorPosition = 23;
                    setState((byte) 11);
                    break;
                case 50:
                    switch (key) {
                        case -4:
                            // Confirming sets flag bit 16 and starts track 0. Declining clears the
                            // bit. Both lead to state 54, where the pending key is discarded.
                            flags = (byte) (flags | 16);
                            setState((byte) 54);
                            gameStarted = false;
                            waitForTrack(0);
                            break;
                        case -1:
                            flags = (byte) (flags & -17);
                            setState((byte) 54);
                            break;
                        default:
                            break;
                    }
                    break;
                case 54:
                    // Because keys are not polled in state 54, this branch runs with key 0. It
                    // opens page 0 and empties the queue.
                    setState((byte) 11);
                    cardStage = 0;
                    clearEvents();
                    break;
                case 55:
                    if (key == -4) {
                        // On -4, flag bit 8 selects the level screen or page 1 at entry 9 with
                        // music. Queued keys are dropped in both cases.
                        if ((flags & 8) != 0) {
                            setState((byte) 34);
                        } else {
                            cardStage = 1;
                            cursorPosition = 9;
                            musicPlayer.trackIndex = -1;
                            musicPlayer.playMode = (byte) 2;
                            musicPlayer.play(0);
                            setState((byte) 11);
                            showHint = true;
                        }
                        clearEvents();
                    }
                    break;
                case 56:
                    switch (key) {
                        case -4:
                            // Confirming saves to slot 5 or slot 9, according to flag bit 8, and
                            // leaves through state 45 with difficulty 2. Backing out redraws the
                            // menu.
                            if ((flags & 8) != 0) {
                                saveState((byte) 5);
                            } else {
                                saveState((byte) 9);
                            }
                            difficulty = 2;
                            returnScreen = 0;
                            setState((byte) 45);
                            break;
                        case -1:
                            setState((byte) 11);
                            renderFrame();
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
