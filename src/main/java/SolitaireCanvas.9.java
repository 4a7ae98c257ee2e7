/*
 * Runs a card game on a MIDP GameCanvas, with all board, score and screen state kept in static
 * fields that every method reads and writes. setState switches gameState and seeds the countdown
 * counters (animStep, animEndStep) and flags for the new state. runFrame counts animStep down once
 * per call and, at fixed steps, calls removeCard and addCard, which carry one card through
 * heldCard between tableau columns, bonus cells, the waste row and the foundations while keeping
 * emptySlots and scoreValue in step. The draw helpers paint the hand cursor, the croupier, the
 * money counter and the round summary. drawResultPanel must fill menuLines before drawBetOptions
 * pages through them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class SolitaireCanvas
        extends GameCanvas
        implements Runnable {

    public static boolean active = false;
    public static boolean gameOver2 = false;
    public static boolean paused2 = false;
    public static int phase = 0;
    public static boolean canSpin = true;
    public static boolean running = true;
    public static boolean dirty = false;
    public static boolean drawSelection = true;
    /**
     * Delay between frames in milliseconds.
     */
    public static long frameDelayMs = 10L;
    public static boolean exiting = false;
    public static byte difficulty = 2;
    public static int menuIndex;
    public static String message;
    public static byte level;
    public static byte menuPhase;
    public static byte bestSlot = 0;
    /**
     * Packed RGB values, one per background.
     */
    public static int[] backgroundColors = {95488, 10354688, 10387712, 14238};
    public static BitmapFont menu;
    public static boolean gameStarted;
    public static boolean animating2;
    public static boolean blocked;
    public static boolean clicked;
    public static boolean needsRepaint;
    public static boolean animating;
    public static boolean dealing;
    public static boolean hasEvent;
    public static BitmapFont fontSprite;
    public static BitmapFont counterSprite;
    public static BitmapFont doneSprite;
    public static BitmapFont bubbleFont;
    public static BitmapFont handImage;
    public static BitmapFont croupierImage;
    public static BitmapFont buttonSprite;
    public static BitmapFont bannerSprite;
    public static BitmapFont cardSprite;
    public static BitmapFont betSprite;
    public static BitmapFont backgroundsImage;
    public static BitmapFont helpMenu;
    public static BitmapFont dealSprite;
    public static BitmapFont iconSheet;
    public static BitmapFont brokeSprite;
    public static Frame chipPile;
    public static Frame croupierSprite;
    public static Frame handSprite;
    public static Frame dealerAnim;
    public static Frame cardsetSprite;
    public static Frame loseAnim;
    public static String[] labels;
    public static byte gameMode;
    public static Graphics screenGraphics;
    static int currentTrack = -1;
    public static int scrollLine;
    public static int idleTicks;
    public static boolean roundFlag;
    public static int score3;
    /**
     * Thresholds, in percent of the stake, that drawResultPanel walks to choose payoutIndex.
     */
    public static int[] scoreSteps = {33, 66, 100, 200, 400, 800};
    public static boolean[] foundationDone;
    public static int croupierY;
    public static int[] bestScores;
    public static int[] gamesWon;
    public static byte betIndex;
    /**
     * Per-bet factor: each foundation card is worth multipliers[betIndex] * 10^level points, so a
     * foundation add or remove changes scoreValue by that amount and drawMoney divides by it.
     */
    public static int[] multipliers = {3, 4, 5, 6, 8, 10, 13, 16, 20};
    /**
     * Per-bet stake before scaling; the stake shown and used in the ratio is betTable[betIndex] *
     * 10^level.
     */
    public static int[] betTable = {10, 20, 35, 50, 65, 80, 100, 115, 135};
    /**
     * Eight {x, y} pixel nudges for the idle hand cursor, stepped through by drawTable; entries 2
     * to 4 lift the hand by one pixel.
     */
    public static byte[][] cursorOffsets = {
            {
                    0, 0
            }, {
            0, 0
    }, {
            0, -1
    }, {
            0, -1
    }, {
            0, -1
    }, {
            0, 0
    }, {
            0, 0
    }, {
            0, 0
    }
    };
    public static byte gameState;
    public static byte currentPileIndex;
    /**
     * Rows picked by currentPileIndex; setState checks element 0 for 2 and element 2 for 53 or 56
     * before calling nextTutorialStep.
     */
    public static byte[][] cardGrid;
    public static byte[][] cellSlots;
    public static byte cursorCol;
    /**
     * Card count of each foundation pile, used as the next free index in foundations.
     */
    public static byte[] cellCounts;
    /**
     * Card count of each tableau column; the top card sits at columnCounts[i] - 1.
     */
    public static byte[] columnCounts;
    /**
     * Four cells reached through slot indices 74 to 77, each holding {flag, card}.
     */
    public static byte[][] bonusCells;
    /**
     * Waste row as {flag, card} pairs; entries from cardTotal up to wasteCount - 1 shift when a
     * card is taken out or put in.
     */
    public static byte[][] wasteCards;
    /**
     * Indexed [column][position][0 = flag, 1 = card]; addCard writes flag 3 and removeCard zeroes
     * both entries.
     */
    public static byte[][][] tableau;
    public static byte columnCount;
    /**
     * Indexed [pile][position][flag, card], filled from 0 up to cellCounts[pile] - 1.
     */
    public static byte[][][] foundations;
    /**
     * Cards being carried; 0 means empty, and drawTable draws heldCard[i] - 1, so each stored
     * value is the card number plus one.
     */
    public static byte[] heldCard;
    /**
     * Number of empty tableau columns plus empty bonus cells, kept by removeCard and addCard.
     */
    public static byte emptySlots;
    public static byte cardTotal;
    public static byte wasteCount;
    public static byte[] blockedFlags;
    public static int minScoreLimit;
    public static int stateFrames;
    public static int animEndStep;
    /**
     * Countdown for the current state; runFrame takes one step off per call and acts at particular
     * values.
     */
    public static int animStep;
    /**
     * Frames spent with the cursor visible in state 2 or 41; at 600 the animated hand takes over.
     */
    public static int drawMode;
    public static byte dealPending;
    public static byte cursorTarget;
    public static byte redrawFlag;
    public static byte cursorVisible;
    public static byte phaseFlag;
    public static byte nextSlot;
    /**
     * Number of cards the cursor is carrying; above 1, a second card from heldCard[1] is drawn.
     */
    public static byte dragOffset;
    public static byte lastSource;
    public static byte sourceIndex;
    public static byte targetSlot;
    public static int slotX;
    public static int slotY;
    public static int handX;
    public static int handY;
    public static int offsetX;
    public static int offsetY;
    public static int coins = 100;
    public static int scoreValue;
    public static byte needsLayout;
    public static byte dirtyFlag;
    /**
     * Bit set; bit 0x2 allows the cursor icon and bit 0x8 shows the value/limit counter in
     * drawMoney.
     */
    public static byte flags = 65;
    public static byte cardStage;
    public static byte cursorRow;
    public static byte loadState = -1;
    public static int modeIndex = 0;
    public static int dealCount;
    public static int cellWidth;
    public static int cardGap;
    public static int cellGap;
    public static int boardX;
    public static int baseY;
    public static int foundationX;
    public static int foundationY;
    public static int columnBaseX;
    public static int cursorY;
    public static int bonus;
    public static int totalDelta;
    public static int payoutIndex;
    /**
     * Summary lines written by drawResultPanel (four after a win, five after a loss) and shown two
     * at a time by drawBetOptions.
     */
    public static String[] menuLines = new String[6];
    static int pendingTurns;
    static int pendingDelay;
    static int pendingX;
    static int pendingY;

    /**
     * Fills menuLines with the round summary and draws the result screen around it. drawBetOptions
     * later shows these lines two at a time, starting at scrollLine.
     */
    public static void drawResultPanel() {

        // Stops the current track, marks the selection for redrawing and opens the clip to the
        // full 132x176 screen.
        stopTrack(currentTrack);
        drawSelection = true;
        screenGraphics.setClip(0, 0, 132, 176);
        // Win or loss as a percentage of the scaled stake. For example, betIndex 0 and level 0
        // give a stake of 10, so totalDelta 45 gives ratio 450. A loss gives a negative ratio.
        int ratio = totalDelta * 100 / (betTable[betIndex] * intPower(10, level));
        int tier;
        // Counts the thresholds the ratio reaches: 450 passes 33, 66, 100, 200 and 400 but not
        // 800, giving tier 5. A negative ratio stops at tier 0.
        for (tier = 0; tier < scoreSteps.length && ratio >= scoreSteps[tier]; tier++) {
        }
        payoutIndex = tier;
        // hasEvent records whether the round ended in profit; drawBetOptions uses it to decide the
        // line count and palettes.
        hasEvent = false;
        if (totalDelta > 0) {
            hasEvent = true;
        }
        // a win always pays at least the fourth tier
        if (payoutIndex < 3 && hasEvent) {
            payoutIndex = 3;
        }
        // Calls waitForTrack with 3 after a loss and 4 after a win.
        if (!hasEvent) {
            waitForTrack(3);

        } else {
            waitForTrack(4);
        }

        int line = 0;
        // Each summary line is an upper-cased label, the amount and a dollar sign. A newline in
        // place of the space makes a large amount wrap, and drawBetOptions shifts those rows by 5
        // pixels.
        menuLines[line++] = new StringBuffer().append(labels[30].toUpperCase()).append(" ").append(scoreValue)
                .append("$").toString();

        if (bonus > 100) {
            menuLines[line++] = new StringBuffer().append(labels[32].toUpperCase()).append("\n").append(bonus)
                    .append("$").toString();
        } else {
            menuLines[line++] = new StringBuffer().append(labels[32].toUpperCase()).append(" ").append(bonus)
                    .append("$").toString();
        }

        // The stake line is added only after a loss, so a loss has five lines and a win has four.
        if (!hasEvent) {
            menuLines[line++] = new StringBuffer().append(labels[39].toUpperCase()).append(" ")
                    .append(betTable[betIndex] * intPower(10, level)).append("$").toString();
        }

        if (totalDelta <= 10000 && totalDelta >= -1000) {
            menuLines[line++] = new StringBuffer().append(labels[33].toUpperCase()).append(" ").append(totalDelta)
                    .append("$").toString();
        } else {
            menuLines[line++] = new StringBuffer().append(labels[33].toUpperCase()).append("\n").append(totalDelta)
                    .append("$").toString();
        }

        menuLines[line++] = new StringBuffer().append(labels[34].toUpperCase()).append("\n").append(coins)
                .append("$").toString();

        // Draws the panel background, then the croupier in frame 0 on a win or frame 1 on a loss.
        helpMenu.drawFrame(screenGraphics, 0, 80, 80, 0, 0, 0);

        // frameRects stores four values per frame, and the third is subtracted from 132 + 7, so
        // the figure's right edge sits against the screen edge whatever frame is shown.
        croupierImage.drawFrame(screenGraphics, hasEvent ? 0 : 1, 132 - croupierImage.frameRects[(
                (hasEvent ? 0 : 1) << 2) + 2] + 7, 110, 0, 0, 0);

        if (bonus > 0) {
            bannerSprite.drawFrame(screenGraphics, 0, 18, 137, 0, 0, 0);
        }
        if (needsRepaint) {
            needsRepaint = true;

            bannerSprite.drawFrame(screenGraphics, 1, 60, 137, 0, 0, 0);
            fontSprite.setPalette(3);
            fontSprite.drawString(screenGraphics, new StringBuffer().append(labels[127].toUpperCase()).append("!").toString(), 45, 125, 17);
        }

        fontSprite.setPalette(0);

        drawOutlinedText(labels[29].toUpperCase(), 101, 167);

        // The speech bubble shows once the countdown has run 50 steps below animEndStep, with the
        // text at labels[110 + payoutIndex], so the payout tier picks the message.
        if (animEndStep - animStep < 50) {
            drawSpeechBubble(screenGraphics, bubbleFont, 0, labels[110 + payoutIndex].toUpperCase(), 2, 4, 90, true);
        }
    }

    /**
     * Redraws the scrolling summary only when dirtyFlag is 1, then clears the flag, so setState
     * must set it again after every scroll or change.
     */
    public static void drawBetOptions() {
        if (dirtyFlag == 1) {
            dirtyFlag = 0;

            // Clips to the panel's text area so only the summary region is repainted.
            screenGraphics.setClip(10, 50, 74, 108);
            helpMenu.drawFrame(screenGraphics, 0, 80, 80, 0, 0, 0);
            // offset is 1 after a win because the stake line is missing, which moves the last
            // window up by one.
            int offset = 0;
            if (hasEvent) {
                offset = 1;
            }
            // The up arrow is hidden on the first page. The down arrow is hidden once scrollLine
            // reaches the last two-line window: 3 after a loss (5 lines) and 2 after a win (4
            // lines).
            if (scrollLine != 0) {
                buttonSprite.drawFrame(screenGraphics, 2, 40, 50, 0, 0, 0);
            }
            if (scrollLine != 3 - offset) {
                buttonSprite.drawFrame(screenGraphics, 3, 40, 110, 0, 0, 0);
            }
            if (bonus > 0) {
                bannerSprite.drawFrame(screenGraphics, 0, 18, 137, 0, 0, 0);
            }
            if (needsRepaint) {

                bannerSprite.drawFrame(screenGraphics, 1, 60, 137, 0, 0, 0);
                fontSprite.setPalette(3);
                fontSprite.drawString(screenGraphics, new StringBuffer().append(labels[127].toUpperCase())
                        .append("!").toString(), 45, 125, 17);
            }

            // vertical nudges for lines that wrap onto two rows
            int[] offsets = {
                    0, 0
            };
            if (hasEvent) {
                if (bonus > 100) {
                    if (scrollLine == 0) {
                        offsets[1] = -5;
                    }
                    if (scrollLine == 1) {
                        offsets[0] = -5;
                        offsets[1] = 5;
                    }
                }
                if (totalDelta > 10000 || totalDelta < -1000) {
                    if (scrollLine == 1) {
                        offsets[1] = 0;
                    }
                    if (scrollLine == 2) {
                        offsets[0] = -5;
                    }
                }
            } else if (totalDelta > 10000 || totalDelta < -1000) {
                if (scrollLine == 1) {
                    offsets[0] = -5;
                    offsets[1] = 0;
                }
                if (scrollLine == 2) {
                    offsets[0] = -5;
                    offsets[1] = -5;
                }
                if (scrollLine == 3) {
                    offsets[0] = -5;
                    offsets[1] = 0;
                }
            }
            // Row y is 70 + row * 19 + nudge. With scrollLine 1 the rows show menuLines[1] and
            // menuLines[2].
            for (int row = 0; row < 2; row++) {
                switch (row + scrollLine) {
                    case 0:
                    case 1:
                        fontSprite.setPalette(4);
                        break;
                    case 2:
                    case 3:
                        if (hasEvent) {
                            fontSprite.setPalette(0);
                        } else {
                            fontSprite.setPalette(5);
                        }
                        break;
                    case 4:
                    case 5:
                        fontSprite.setPalette(0);
                        break;
                }

                fontSprite.drawMultiline(screenGraphics, menuLines[row + scrollLine],45,
                        70 + row * 19 + offsets[row],17);
            }
        }
    }

    /**
     * Enters a state: it resets stateFrames and seeds the per-state counters and resources in the
     * switch, then stores the new value in gameState. The early returns in state 2 leave gameState
     * unchanged and hand control to selectSlot, handleTurn, drawFromStock or nextTutorialStep.
     */
    public static void setState(byte state) {
        // Every state change restarts stateFrames, so the idle cursor bob in drawTable starts
        // again from entry 0.
        stateFrames = 0;
        switch (state) {
            case 1:
                animStep = 30;
                break;
            case 2:
                difficulty = 2;

                // In state 10, a move whose lastSource is 1 goes on to selectSlot; any other
                // source can move the tutorial on when cardGrid shows marker 53.
                if (gameState == 10) {
                    if (lastSource == 1) {
                        selectSlot();
                        return;
                    } else {
                        if (blocked && cardGrid[currentPileIndex][0] == 2) {
                            if (cardGrid[currentPileIndex][2] == 53) {
                                nextTutorialStep();
                            }
                        }
                    }
                }
                // In states 7 and 9, a source of 1 goes to handleTurn(true); otherwise marker 56
                // can move the tutorial on.
                if (gameState == 7 ||
                        gameState == 9) {
                    if (lastSource == 1) {
                        handleTurn(true);
                        return;
                    } else {
                        if (blocked && cardGrid[currentPileIndex][0] == 2) {
                            if (cardGrid[currentPileIndex][2] == 56) {
                                nextTutorialStep();
                            }
                        }
                    }
                }
                // A pending deal is cleared before drawFromStock runs, so it fires once.
                if (gameState == 6 && dealPending == 1) {
                    dealPending = 0;
                    drawFromStock();
                    return;
                }
                if (animating2) {
                    animating2 = false;
                    nextTutorialStep();
                    return;
                }
                break;
            case 3:
                // Mode 11 gets a 60-step countdown; the other modes get 40.
                if (gameMode != 11) {
                    animEndStep = 40;
                    animStep = 40;
                } else {
                    animEndStep = 60;
                    animStep = 60;
                }
                break;
            case 4:
                animStep = 6;
                animEndStep = 6;
                break;
            case 5:
                // When an animation is already running, the countdown starts at 0 instead of 5.
                if (!animating) {
                    animEndStep = 5;
                    animStep = 5;
                } else {
                    animStep = 0;
                }
                break;
            case 6:
                animStep = animEndStep;
                break;
            // States 7 to 10 change modeIndex by one and move handY by 8 pixels. States 8 and 9
            // skip the move when blockedFlags marks targetSlot.
            case 7:
                animStep = 5;
                modeIndex++;
                if (modeIndex > 1) {
                    handY -= 8;
                }
                break;
            case 8:
                animStep = 5;
                waitForTrack(8);
                modeIndex--;
                if (modeIndex > 0 && blockedFlags[targetSlot] == 0) {
                    handY += 8;
                }
                break;
            case 9:
                animStep = 0;
                modeIndex++;
                if (modeIndex > 1 && blockedFlags[targetSlot] == 0) {
                    handY -= 8;
                }
                break;
            case 10:
                animStep = 0;
                modeIndex--;
                handY -= 8;
                break;
            case 11:
                score3 = 0;
                if (loadState == 1 && cardStage != 1 && gameStarted) {
                }
                if (!gameStarted) {
                    gameStarted = true;
                }
                needsLayout = 1;
                dirtyFlag = 1;
                break;
            case 12:
                animEndStep = 1000;
                animStep = 1000;
                // Drops the large images and calls System.gc so their memory can be reclaimed.
                backgroundsImage = null;
                iconSheet = null;
                dealerAnim = null;
                dealSprite = null;
                System.gc();
                break;
            case 13:
                setWheelState((byte) 1);
                animStep = 8;
                break;
            case 14:
                needsLayout = 1;
                // Opens the stats screen: it rebuilds the text from the top line and switches
                // tracks, calling waitForTrack with 2.
                cardStage = 18;
                scrollLine = 0;
                buildStatsText();

                stopTrack(currentTrack);
                waitForTrack(2);
                break;
            case 15:
            case 17:
            case 18:
            case 19:
            case 48:
                // These states clear cursorRow and then fall through, so they also set needsLayout
                // like states 16 and 47.
                cursorRow = 0;
            case 16:
            case 47:
                needsLayout = 1;
                break;
            case 21:
                animEndStep = 6;
                animStep = 6;
                break;
            case 22:
                animStep = 10;
                animEndStep = 10;
                break;
            case 23:
                animStep = 4;
                break;
            case 24:
                animStep = 4;
                break;
            case 25:
                // Clears pending events and loads the bet image set; setRegion(0, 0, -1, -1) is
                // called right after each load.
                clearEvents();
                betSprite = new BitmapFont();

                betSprite.load("/bet", true, false);
                betSprite.setRegion(0, 0, -1, -1);
                dirtyFlag = 1;
                break;
            case 26:
                brokeSprite = new BitmapFont();

                brokeSprite.load("/broke", true, false);
                brokeSprite.setRegion(0, 0, -1, -1);

                // The lose animation starts from frame -1 so its first advance shows frame 0.
                loseAnim = new Frame(brokeSprite);

                loseAnim.currentFrame = -1;
                loseAnim.setPosition(14, 88);
                loseAnim.setAnimation(2);
                needsLayout = 1;
                break;
            case 27:
                animStep = 10;
                animEndStep = 10;
                break;
            case 28:
                animEndStep = 1;
                animStep = 1;
                break;
            case 29:
            case 30:
            case 45:
            case 51:
                animEndStep = 3;
                animStep = 3;
                break;
            case 31:
                animStep = 21;
                // Records the move in cellSlots[cursorCol] as source, target and a set flag, then
                // restarts the hand animation at the cursor position.
                cellSlots[cursorCol][0] = sourceIndex;
                cellSlots[cursorCol][1] = targetSlot;
                cellSlots[cursorCol][2] = 1;
                resetTurn();
                handSprite.currentFrame = -1;
                handSprite.frameTimer = -1;
                handSprite.setAnimation(1);
                handSprite.setPosition(handX, handY);
                break;
            case 33:
                animEndStep = 10;
                animStep = 10;

                // Starts the dealer animation at a fixed screen point; in mode 12 the target
                // becomes slot 72.
                dealerAnim.currentFrame = -1;
                dealerAnim.setAnimation(2);
                dealerAnim.setPosition(107, 158);
                if (gameMode == 12) {
                    targetSlot = 72;
                }
                animEndStep = 16;
                animStep = 16;
                break;
            case 34:
                level = bestSlot;
                dirtyFlag = 1;
                break;
            case 35:

                // bestScores and gamesWon are indexed by gameMode - 9, so these states need
                // gameMode of 9 or more.
                bestScores[gameMode - 9]++;
                dirtyFlag = 1;
                break;

            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 49:
            case 50:
            case 54:
            case 56:
                dirtyFlag = 1;
                break;
            case 42:
                idleTicks = 0;
                foundationDone[level] = true;
                break;
            case 43:
                clearEvents();
                // On a finished round the score is computed and both counters for the mode go up.
                // Modes 9 and 11 start the card-set animation above the foundations; the other
                // modes set up a pending event at (51, 88) with one turn.
                computeRoundScore();
                gamesWon[gameMode - 9]++;
                bestScores[gameMode - 9]++;
                if (gameMode != 9 && gameMode != 11) {
                    pendingX = 51;
                    pendingY = 88;
                    pendingTurns = 1;
                    pendingDelay = 0;
                } else {
                    dealSprite.setPalette(0);
                    cardsetSprite.frameTimer = -1;
                    cardsetSprite.currentFrame = -1;
                    cardsetSprite.setAnimation(0);
                    cardsetSprite.setPosition(foundationX, foundationY + 80);
                }

                break;
            case 44:
                // Draws the closing message over a gradient bar, then releases the same images as
                // state 12.
                drawGradientBar(1, 82, 129, 38);

                doneSprite.setPalette(1);
                doneSprite.drawString(screenGraphics, labels[52], 66, 109, 17);
                doneSprite.setPalette(0);

                backgroundsImage = null;
                iconSheet = null;
                dealerAnim = null;
                dealSprite = null;

                System.gc();
                break;
            case 46:
            case 55:
                needsLayout = 1;
                break;
            case 53:
                animStep = 6;
                animEndStep = 6;
                break;
            default:
                break;
        }

        // Written last so the cases above can still read the previous gameState.
        gameState = state;
    }

    public static void drawTable() {
        // Nothing is drawn while loading in state 11.
        if (loadState == 0 && gameState == 11) {
            return;
        }
        if (cursorVisible == 1) {
            // The bob offsets are zeroed while a move is animating. When idle, stateFrames >> 2
            // & 7 steps through the 8 cursorOffsets entries one every 4 frames, a 32-frame cycle.
            // For example, frame 9 gives entry 2, which raises the hand by 1 pixel.
            if (animStep > 0) {

                offsetX = 0;
                offsetY = 0;
            } else {
                // idle bobbing of the hand cursor
                offsetX = cursorOffsets[stateFrames >> 2 & 0x7][0];
                offsetY = cursorOffsets[stateFrames >> 2 & 0x7][1];
            }

            // The cursor icon is drawn only after 15 idle frames, when flag bit 0x2 is set, no
            // events are pending and input is not blocked.
            if (drawMode >= 15) {
                if ((flags & 0x2) != 0 && !hasPendingEvents() && !blocked) {
                    drawCursorIcon();
                }
            }

            if (dragOffset == 0) {
                if (gameState == 3) {
                    drawMode = 0;
                }

                // drawMode counts frames spent in state 2 or 41 with the cursor visible, and
                // entering state 3 resets it. After 600 such frames the animated hand replaces the
                // still image.
                // The hand animation is rewound once, on the 600th frame, so it can advance after.
                if (drawMode == 600) {
                    handSprite.currentFrame = -1;
                    handSprite.frameTimer = -1;
                    handSprite.setAnimation(0);
                }
                // Pending events hold back the animated hand, and the still hand is drawn in its
                // place.
                if (drawMode >= 600 && !hasPendingEvents()) {
                    setWheelState((byte) 3);
                    // The clip is limited to a 60x64 box around the hand so only that area is
                    // repainted.
                    screenGraphics.setClip(handX - 20, handY - 20, 60, 64);
                    handSprite.setPosition(handX, handY);
                    handSprite.draw(screenGraphics);
                } else {
                    screenGraphics.setClip(0, 0, 132, 176);
                    // A negative handY is moved down by 256; for example, -8 becomes 248.
                    if (handY < 0) {
                        handY += 256;
                    }
                    handImage.drawLayer(screenGraphics, 0, 0, handX + offsetX, handY + offsetY, 0, 0, 0);
                }
            } else {
                // Carrying cards: the second card is drawn 2 pixels lower first, so the top card
                // covers it, and a hand frame is drawn at the card's lower right.
                screenGraphics.setClip(0, 0, 132, 176);

                if (dragOffset > 1) {
                    drawCard((byte) (heldCard[1] - 1), handX + offsetX - 10, handY + offsetY - 4 + 2, false);
                }

                drawCard((byte) (heldCard[0] - 1), handX + offsetX - 10, handY + offsetY - 4, false);
                handImage.drawFrame(screenGraphics, 4, handX + offsetX - 10 + cellWidth - 6, handY + offsetY - 4 + cardGap - 9, 0, 0, 0);
            }

            if (gameState == 2 || gameState == 41) {
                drawMode++;
            }
        }
    }

    public static void setWheelState(byte mode) {
        // Asking for the mode already showing, or any mode while blocked, does nothing, so a
        // running animation is not restarted.
        if (mode == nextSlot || blocked) {
            return;
        }
        // Rewinds the sprite so the chosen animation starts from its first frame.
        croupierSprite.currentFrame = -1;
        croupierSprite.frameTimer = -1;
        switch (mode) {
            case 0:
                croupierSprite.setAnimation(1);
                break;
            case 1:
                waitForTrack(12);
                croupierSprite.setAnimation(0);
                break;
            case 2:
                croupierSprite.setAnimation(3);
                break;

            case 3:
                croupierSprite.setAnimation(4);
                break;

            case 5:
                croupierSprite.setAnimation(2);
                break;
        }

        // Mode 4 has no case, so it records the mode without starting an animation. phaseFlag
        // stays set until drawCroupier clears it.
        nextSlot = mode;
        phaseFlag = 1;
    }

    public static void drawCroupier() {
        // Loads the croupier images the first time, with the level number appended to the resource
        // name.
        if (croupierImage == null) {
            croupierImage = new BitmapFont();

            croupierImage.load(new StringBuffer().append("/croupier").append(level).toString(), true, false);
            croupierImage.setRegion(0, 0, -1, -1);
        }

        screenGraphics.setClip(0, 0, 132, 176);
        // In modes 0, 1 and 5, once the animation ends the croupier moves to mode 2 and frame 2 is
        // drawn as the still image.
        if (nextSlot == 1 || nextSlot == 0) {
            if (croupierSprite.isFinished()) {
                setWheelState((byte) 2);
                croupierImage.drawFrame(screenGraphics, 2, 0, croupierY, 0, 0, 0);
            } else {
                croupierSprite.draw(screenGraphics);
            }
        } else if (nextSlot == 5) {
            if (croupierSprite.isFinished()) {
                setWheelState((byte) 2);
                croupierImage.drawFrame(screenGraphics, 2, 0, croupierY, 0, 0, 0);
            } else {
                croupierSprite.draw(screenGraphics);
            }
        } else if (nextSlot == 3) {
            if (croupierSprite.isFinished()) {
                croupierImage.drawLayer(screenGraphics, 4, 2, 0, croupierY, 0, 0, 0);
            } else {
                croupierSprite.draw(screenGraphics);
            }
            chipPile.draw(screenGraphics);
        } else {
            croupierSprite.draw(screenGraphics);
        }
        phaseFlag = 0;
    }

    /**
     * Redraws the money strip at the bottom of the screen: the background first, then the
     * counters.
     */
    public static void drawMoney(int mode) {
        screenGraphics.setClip(55, 160, 67, 15);
        drawBackground();

        // value counts foundation points in card units. For example, betIndex 2 and level 1 give a
        // unit of 5 * 10 = 50, so scoreValue 600 gives 12.
        int value = scoreValue / (multipliers[betIndex] * intPower(10, level));
        if ((flags & 0x8) != 0) {
            // The value is drawn in palette 5 below minScoreLimit, in palette 0 when equal and in
            // palette 4 above. The same palette carries over to scoreValue unless mode is 3.
            if (value < minScoreLimit) {
                counterSprite.setPalette(5);
            } else if (value == minScoreLimit) {
                counterSprite.setPalette(0);
            } else {
                counterSprite.setPalette(4);
            }

            // Anchor 24 is TOP|RIGHT, so the value ends at x 106 and "/limit" starts there with
            // anchor 20 (TOP|LEFT).
            counterSprite.drawString(screenGraphics,
                    new StringBuffer().append("").append(value).toString(), 106, 166,
                    24);
        } else {
            counterSprite.setPalette(0);
        }
        if (mode == 3) {
            counterSprite.setPalette(mode);
        }

        counterSprite.drawString(screenGraphics,
                String.valueOf(scoreValue),
                88, 166, 24);

        if ((flags & 0x8) != 0) {
            counterSprite.setPalette(0);

            counterSprite.drawString(screenGraphics,
                    new StringBuffer().append("/").append(minScoreLimit).toString(),
                    106, 166, 20);
        }

        redrawFlag = 0;
    }

    /**
     * Gives the screen position of a slot in slotX and slotY, for the dealer animation to start
     * from.
     */
    static void computeSlotPosition(int index) {
        // Tableau column: x steps by cellWidth + cellGap, and y drops 8 pixels per card. For
        // example, column 2 with 3 cards is at (boardX + 2 * (cellWidth + cellGap), baseY + 24).
        if (index < columnCount) {
            slotX = boardX + index * (cellWidth + cellGap);
            slotY = baseY + 8 * columnCounts[index];
        } else if (index >= 74 && index <= 77) {
            slotX = columnBaseX + (index - 74) * (cellWidth + cellGap);
            slotY = foundationY;
        } else {
            slotX = columnBaseX + cellWidth + cellGap;
            slotY = cursorY;
        }
    }

    /**
     * Takes the top card of a slot into heldCard[0]. The branches are tested in order, so an index
     * below columnCount is always treated as a tableau column even when it is also below 8.
     */
    public static void removeCard(int index) {
        if (index < columnCount) {
            heldCard[0] = tableau[index][columnCounts[index] - 1][1];
            tableau[index][columnCounts[index] - 1][0] = 0;
            tableau[index][columnCounts[index] - 1][1] = 0;

            columnCounts[index]--;
            // At animStep 18 the column is laid out again after the card leaves.
            if (animStep == 18) {
                layoutColumn(index);
            }

            // emptySlots counts empty tableau columns and bonus cells. addCard decrements it when
            // filling one, so both methods must keep to the same rule.
            if (columnCounts[index] == 0) {
                emptySlots++;
            }
        } else if (index >= 74 && index <= 77) {
            heldCard[0] = bonusCells[index - 74][1];
            bonusCells[index - 74][1] = 0;
            bonusCells[index - 74][0] = 0;
            emptySlots++;
        } else if (index < 8 || index >= 72) {
            // Waste: takes the card at cardTotal and moves every later entry down one place, then
            // clears the last entry and shrinks the count.
            heldCard[0] = wasteCards[cardTotal][1];
            for (int shift = cardTotal; shift < wasteCount - 1; shift++) {
                wasteCards[shift][1] = wasteCards[shift + 1][1];
                wasteCards[shift][0] = wasteCards[shift + 1][0];
            }

            wasteCards[wasteCount - 1][1] = 0;
            wasteCards[wasteCount - 1][0] = 0;
            wasteCount--;
            tickWaitTimer();
        } else {
            // foundation pile is encoded in bits 4-5 of the slot index
            int pile = (index & 0x30) >> 4;
            int top = cellCounts[pile] - 1;
            heldCard[0] = foundations[pile][top][1];
            foundations[pile][top][0] = 0;
            foundations[pile][top][1] = 0;

            cellCounts[pile]--;
            // Taking a card off a foundation removes the same amount that addCard added for it, so
            // scoreValue follows the card count.
            scoreValue -= multipliers[betIndex] * intPower(10, level);

            redrawFlag = 1;
        }
    }

    /**
     * Puts heldCard[0] into a slot. The index ranges match removeCard, except that the waste is
     * reached only through 72 and any other non-column index is a foundation.
     */
    public static void addCard(int index) {
        if (index < columnCount) {
            int top = columnCounts[index] - 1;
            // top is -1 for an empty column, so placing a card there removes one empty slot from
            // emptySlots.
            if (top < 0) {
                emptySlots--;
            }
            // The new top card gets flag 3.
            tableau[index][top + 1][0] = 3;
            tableau[index][top + 1][1] = heldCard[0];
            columnCounts[index]++;
            heldCard[0] = 0;
        } else {
            // Waste insert: moves entries from cardTotal up by one, copying only those whose flag
            // has bit 0 set. The loop ends at slot == cardTotal, which is where the carried card
            // goes.
            if (index == 72) {
                wasteCount++;
                int slot;
                for (slot = wasteCount - 1; slot > cardTotal; slot--) {
                    if ((wasteCards[slot - 1][0] & 0x1) != 0) {
                        wasteCards[slot][1] = wasteCards[slot - 1][1];
                        wasteCards[slot][0] = wasteCards[slot - 1][0];
                    }
                }

                dealCount = 1;
                wasteCards[slot][1] = heldCard[0];
                wasteCards[slot][0] = 3;
            } else if (index >= 74 && index <= 77) {
                bonusCells[index - 74][0] = 3;
                bonusCells[index - 74][1] = heldCard[0];
                emptySlots--;
                heldCard[0] = 0;
            } else {
                // foundation pile is taken from the suit bits of the card
                int pile = (heldCard[0] & 0x30) >> 4;
                byte count = cellCounts[pile];
                foundations[pile][count][0] = 3;
                foundations[pile][count][1] = heldCard[0];

                cellCounts[pile]++;
                scoreValue += multipliers[betIndex] * intPower(10, level);
                // Only at animStep 11, the add step of runFrame, does the croupier react: mode 0
                // while the pile has fewer than 13 cards and mode 5 when the 13th card lands.
                if (animStep == 11) {
                    waitForTrack(9);
                    if (cellCounts[pile] < 13) {
                        setWheelState((byte) 0);
                    } else {
                        setWheelState((byte) 5);
                    }
                }

                redrawFlag = 1;
            }
        }
    }

    /**
     * Plays one frame of a move; the value of animStep picks the action for that frame and is
     * decremented at the end. Cases 13 and 16 fall through, so positioning the dealer and the add
     * or remove happen in the same frame.
     */
    public static void runFrame() {
        switch (animStep) {
            // At step 2 the dealer animation restarts at the foundation column given by targetSlot
            // >> 4.
            case 2:
                dealerAnim.currentFrame = -1;
                dealerAnim.setAnimation(0);
                dealerAnim.setPosition(foundationX + (targetSlot >> 4) * (cellWidth + cellGap), cursorY + 10);
                break;
            case 13:
                dealerAnim.setPosition(foundationX + (targetSlot >> 4) * (cellWidth + cellGap), cursorY + 10);
            // Steps 11 and 12 act on targetSlot and steps 14 to 16 on sourceIndex; cursorTarget
            // remembers the slot touched.
            case 11:
                addCard(targetSlot);

                cursorTarget = targetSlot;
                break;
            case 12:
                removeCard(targetSlot);

                cursorTarget = targetSlot;
                break;
            case 16:
                dealerAnim.currentFrame = -1;
                dealerAnim.setAnimation(1);

                computeSlotPosition(sourceIndex);
                dealerAnim.setPosition(slotX, slotY);
            case 14:
                removeCard(sourceIndex);

                cursorTarget = sourceIndex;
                break;
            case 15:
                addCard(sourceIndex);

                cursorTarget = sourceIndex;
                break;
            default:
                break;
        }
        // The cursor is hidden for steps below 9 and shown again at step 5 or below, when the hand
        // is drawn.
        if (animStep < 9) {
            cursorVisible = 0;
        }
        renderFrame();

        // When exiting and not blocked, step 16 jumps to 12 and step 10 jumps to 3, skipping the
        // frames between.
        if (exiting && !blocked) {
            if (animStep == 16) {
                animStep = 12;
            }

            if (animStep == 10) {
                animStep = 3;
            }
        }

        if (!exiting || blocked) {
            // Above step 5 only the dealer animation is drawn; from step 5 down the hand is drawn
            // too, over the full-screen clip.
            if (animStep > 5) {
                dealerAnim.draw(screenGraphics);
            } else {
                screenGraphics.setClip(0, 0, 132, 176);
                handSprite.draw(screenGraphics);
                dealerAnim.draw(screenGraphics);
                cursorVisible = 1;
            }
        }

        // Counts down after drawing, so the next call runs the next lower step.
        animStep--;
    }
}
