import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

// Main canvas-based MIDlet game: screens, rendering, and the game logic.
public class GameState extends GameCanvas implements Runnable {
    private static int stateChanged = 0;
    static String languageCode = null;
    static int cellMax = 0;
    public static boolean isFirstLaunch = true;
    public static byte lastScreen = 2;
    public static byte stakeLevel;
    public static byte unlockedLevel = 0;
    public static SpriteSheet characterSprite = null;
    public static boolean returnPending;
    public static boolean compactLayout;
    public static boolean newRecord;
    public static boolean newLevelUnlocked;
    public static boolean fastMode;
    public static boolean hasWon;
    public static SpriteSheet resultFont;
    public static SpriteSheet messageFont;
    public static SpriteSheet scoreFont;
    public static SpriteSheet cursorSprite;
    public static SpriteSheet hostSprites;
    public static SpriteSheet arrowSprites;
    public static SpriteSheet endIcons;
    public static SpriteSheet tableSprites;
    public static SpriteSheet resultBackground;
    public static SpriteSheet effectSprites;
    public static SpriteSheet deckSprites;
    public static SpriteSheet brokeSprite;
    public static AnimatedSprite hostOverlay;
    public static AnimatedSprite hostAnimation;
    public static AnimatedSprite cardAnimation;
    public static AnimatedSprite foundationAnimation;
    public static AnimatedSprite winAnimation;
    public static AnimatedSprite brokeAnimation;
    public static String[] labels2;
    public static byte gameMode;
    public static Graphics graphics;
    private static MidiSoundManager gameHost = null;
    public static int resultScroll;
    public static int bonusStep;
    public static int menuIndex;
    public static int[] blockWidths = {76, 80, 52, 124, 98, 124};
    public static int[] rankThresholds = {33, 66, 100, 200, 400, 800};
    public static boolean[] levelCompleted;
    public static boolean[] unlockedLevels;
    public static int[] unlockCosts = {0, 1000, 10000, 100000};
    public static int[] bonusModes = {10, 11, 12, 9};
    public static int hostY;
    public static int[] bestScores = {0, 0, 0, 0, 0};
    public static int[] gamesPlayed;
    public static int[] gamesFinished;
    public static byte priceIndex;
    public static int[] cardValues = {3, 4, 5, 6, 8, 10, 13, 16, 20};
    public static int[] deckCosts = {10, 20, 35, 50, 65, 80, 100, 115, 135};
    public static int[] bonusDivisors = {200, 200, 330, 330};
    public static byte[][] cursorWobble = {{0, 0}, {0, 0}, {0, -1}, {0, -1}, {0, -1}, {0, 0}, {0, 0}, {0, 0}};
    public static byte gameState;
    public static byte stepIndex;
    public static byte selectedRow;
    public static byte[][] steps;
    public static byte[][] moveHistory;
    public static byte moveCount;
    public static byte[] columnCounts;
    public static byte[] columnSizes;
    public static byte[][] reserveData;
    public static byte[][] dragData;
    public static byte[][][] cardDeck;
    public static byte columnCount;
    public static byte[][][] foundationCards;
    public static byte[] heldCards;
    public static byte emptyCount;
    public static byte stockIndex;
    public static byte stockCount;
    public static byte stockMode;
    public static int[] columnOffsets;
    public static byte[] columnCollapsed;
    public static byte[] dataBytes;
    public static int targetCards;
    public static int animTick;
    public static int frameCount;
    public static int timer;
    public static int idleTicks;
    public static byte resumeFlag;
    public static byte scoreDirty;
    public static byte cursorVisible;
    public static byte hostDirty;
    public static byte hostState;
    public static byte heldCount;
    public static byte menuRequested;
    public static byte sourceSlot;
    public static byte selectedSlot;
    public static int cellX;
    public static int cellY;
    public static int cursorX;
    public static int cursorY;
    public static int wobbleX;
    public static int wobbleY;
    public static int bankroll = 100;
    public static int roundCash;
    public static int extraCounter;
    public static byte fullRedraw;
    public static byte panelDirty;
    public static byte optionFlags;
    public static byte menuScreen;
    public static byte menuCursor;
    public static byte musicState = -1;
    public static int selectionDepth = 0;
    public static boolean cumulativeActive;
    public static boolean standardActive;
    public static int stockInserted;
    public static int statusValue;
    public static int menuScroll = 0;
    public static int cardWidth;
    public static int cardHeight;
    public static int cellSpacing;
    public static int gridOriginX;
    public static int gridOriginY;
    public static int foundationX;
    public static int freeBaseY;
    public static int gridStartX;
    public static int anchorY;
    public static int stackOffsetY;
    public static byte pendingSound;
    public static int bonus;
    public static int roundTotal;
    public static int cardsPlaced;
    public static String[] resultLines = null;
    static int[] hitBox = new int[4];
    static boolean debugMode = false;
    public static int lastKeyCode;
    public static boolean finished;
    static int endStep;
    static int endFrame;
    static int endFrom;
    static int endTo;
    static int offsetX = 0;
    static int offsetY;

    // Works out cash, bonus and total for the finished round and updates bankroll, unlocks and best scores.
    public static void computeResults() {
        bonus = 0;
        roundTotal = 0;
        newRecord = false;
        if ((optionFlags & 8) != 0) {
            cumulativeActive = false;
            // Turns cash back into a card count by dividing by what one foundation card pays in
            // dropCard.
            cardsPlaced = roundCash / (cardValues[priceIndex] * levelScale(10, stakeLevel));
            if (gameMode == 10) {
                // Mode 10 counts 17 cards beyond those paid for. The target check below adds the
                // same 17, and they are taken off again before the best-score check.
                cardsPlaced += 17;
            }
        } else {
            standardActive = false;
            roundCash = 0;
            cardsPlaced = 52;
        }
        if (cardsPlaced >= 52) {
            int level = 4;
            if ((optionFlags & 8) != 0) {
                level = stakeLevel;
            } else {
                // Picks the highest unlocked level below 4. At least one of unlockedLevels[0..3]
                // must be true, or the index runs below zero.
                do {
                    level--;
                } while (!unlockedLevels[level]);
                priceIndex = 8;
            }
            // gameMode must lie in 9..12, since it indexes bonusDivisors by gameMode - 9. With a
            // scale of 1 in mode 9 this is 135 * 1000 / 200 = 675.
            int rawBonus = deckCosts[8] * levelScale(10, level) * 1000 / bonusDivisors[gameMode - 9];
            // Rounds down to a multiple of 10, so 675 becomes 670.
            bonus = rawBonus - rawBonus % 10;
            if (gameMode == bonusModes[stakeLevel] && (optionFlags & 8) != 0) {
                bonus += bonus;
            }
            if (stakeLevel == 0) {
                bonus += 500;
            }
        } else if (cardsPlaced < targetCards + (gameMode == 10 ? 17 : 0)) {
            // Falling short of the target forfeits the round's cash.
            roundCash = 0;
        }
        if ((optionFlags & 8) != 0) {
            roundTotal = roundCash + bonus;
        } else {
            roundTotal = bonus;
        }
        if ((optionFlags & 8) != 0) {
            if (roundCash == 0) {
                roundTotal -= deckCosts[priceIndex] * levelScale(10, stakeLevel);
            }
            // The deck cost is added back on top of roundTotal. A cash round that earned nothing
            // therefore changes bankroll by exactly bonus, while roundTotal still shows the cost
            // as lost. Any other cash round adds cash, bonus and deck cost together.
            bankroll += roundTotal + deckCosts[priceIndex] * levelScale(10, stakeLevel);
        } else {
            bankroll += roundTotal;
            priceIndex = 0;
        }
        // Caps bankroll at nine digits.
        if (bankroll > 999999999) {
            bankroll = 999999999;
        }
        newLevelUnlocked = false;
        // Unlocks at most one level per round: the lowest locked level the bankroll now covers.
        for (int level = 1; level < 4; level++) {
            if (!unlockedLevels[level] && unlockCosts[level] <= bankroll) {
                newLevelUnlocked = true;
                unlockedLevels[level] = true;
                unlockedLevel = (byte) level;
                break;
            }
        }
        if ((optionFlags & 8) != 0 || bonus > 0) {
            if (gameMode == 10) {
                cardsPlaced -= 17;
            }
            // Only rounds with at least 28 cards placed, or with the target reached, can set a
            // record.
            if ((cardsPlaced >= 28 || targetCards <= cardsPlaced) && roundCash + bonus > bestScores[gameMode - 9]) {
                if ((optionFlags & 8) != 0) {
                    bestScores[gameMode - 9] = roundTotal;
                } else {
                    bestScores[gameMode - 9] = roundTotal;
                }
                newRecord = true;
            }
        }
        saveData((byte) 3);
    }

    // Loads the end-of-round graphics and draws the result screen.
    public static void drawResultScreen() {
        endIcons = new SpriteSheet();
        endIcons.load("/endgameicons", true, false);
        resultBackground = new SpriteSheet();
        resultBackground.load("/winlose", true, false);
        try {
            resultBackground.buildCacheImages(0, 0, -1, -1);
        } catch (Exception e1) {
            System.out.println(new StringBuffer().append(e1).append(" -9429").toString());
        }
        graphics.setClip(0, 0, 128, 116);
        // Expresses the total as a percentage of the deck cost, which must not be zero.
        int percent = roundTotal * 100 / (deckCosts[priceIndex] * levelScale(10, stakeLevel));
        int rank;
        // rank counts the thresholds reached, from 0 to 6. For example, 150 percent passes 33, 66
        // and 100 and stops at 200, giving rank 3.
        for (rank = 0; rank < rankThresholds.length && percent >= rankThresholds[rank]; rank++) {}
        int rankIndex = rank;
        hasWon = false;
        if (roundTotal > 0) {
            hasWon = true;
        }
        // A winning round never shows a rank message below the fourth one.
        if (rankIndex < 3 && hasWon) {
            rankIndex = 3;
        }
        if (!hasWon) {
            gameHost.playSound(3);
            // The array size has to match the lines appended below: cash, an optional bonus, the
            // deck cost on a loss, total and bankroll.
            resultLines = new String[4];
        } else {
            gameHost.playSound(4);
            if (bonus > 0) {
                resultLines = new String[4];
            } else {
                resultLines = new String[3];
            }
        }
        int line = 0;
        resultLines[line++] = new StringBuffer().append(labels2[30]).append("\n").append(roundCash).append("$").toString();
        if (bonus > 0) {
            resultLines[line++] = new StringBuffer().append(labels2[32]).append("\n").append(bonus).append("$").toString();
        }
        if (!hasWon) {
            resultLines[line++] = new StringBuffer().append(labels2[39]).append("\n").append(deckCosts[priceIndex] * levelScale(10, stakeLevel)).append("$").toString();
        }
        resultLines[line++] = new StringBuffer().append(labels2[33]).append("\n").append(roundTotal).append("$").toString();
        resultLines[line++] = new StringBuffer().append(labels2[34]).append("\n").append(bankroll).append("$").toString();
        resultBackground.drawFrame(graphics, 0, 0, 0, 0, 0, 0);
        hostSprites.drawFrame(graphics, hasWon ? 0 : 1, 128, 116, 0, 0, 0);
        if (newRecord) {
            resultFont.setPalette(3);
            // French uses a different label for the record message.
            if (languageCode.compareTo("FR") == 0) {
                resultFont.drawTextLine(graphics, new StringBuffer().append(labels2[177]).append("!").toString(), 51, 90, 17);
            } else {
                resultFont.drawTextLine(graphics, new StringBuffer().append(labels2[127]).append("!").toString(), 51, 90, 17);
            }
        }
        resultFont.setPalette(0);
        drawSoftKey(labels2[29], 93, 111);
        // The rank message shows only during the first 50 ticks after timer was set.
        if (frameCount - timer < 50) {
            drawTextBox(graphics, messageFont, 0, messageFont.wrapText(labels2[110 + rankIndex], 123), 1, 1, 4, true, false);
        }
    }

    // Redraws the two visible result lines when the panel is marked dirty.
    public static void redrawResultPanel() {
        if (panelDirty == 1) {
            panelDirty = 0;
            graphics.setClip(11, 26, 81, 81);
            resultBackground.drawFrame(graphics, 0, 0, 0, 0, 0, 0);
            // Two lines are visible at a time. The up arrow shows unless at the top, and the down
            // arrow unless the last pair is shown, so resultScroll must stay within
            // 0..resultLines.length - 2.
            if (resultScroll != 0) {
                arrowSprites.drawFrame(graphics, 2, 48, 28, 0, 0, 0);
            }
            if (resultScroll != resultLines.length - 2) {
                arrowSprites.drawFrame(graphics, 3, 48, 79, 0, 0, 0);
            }
            if (newRecord) {
                resultFont.setPalette(3);
                if (languageCode.compareTo("FR") == 0) {
                    resultFont.drawTextLine(graphics, new StringBuffer().append(labels2[177]).append("!").toString(), 51, 90, 17);
                } else {
                    resultFont.drawTextLine(graphics, new StringBuffer().append(labels2[127]).append("!").toString(), 51, 90, 17);
                }
            }
            for (int row = 0; row < 2; row++) {
                switch (row + resultScroll) {
                    case 0:
                        resultFont.setPalette(4);
                        break;
                    case 1:
                        if (!hasWon && bonus <= 0) {
                            resultFont.setPalette(5);
                            break;
                        }
                        resultFont.setPalette(4);
                        break;
                    case 2:
                        if (!hasWon && bonus > 0) {
                            resultFont.setPalette(5);
                            break;
                        }
                        resultFont.setPalette(0);
                        break;
                    case 3:
                    case 4:
                        resultFont.setPalette(0);
                        break;
                    default:
                        break;
                }
                resultFont.drawMultilineText(graphics, resultLines[row + resultScroll], 51, 37 + row * 21, 17);
            }
            hostSprites.drawFrame(graphics, hasWon ? 0 : 1, 128, 116, 0, 0, 0);
        }
    }

    // Switches to a new game state and runs the entry work for it.
    public static void handleEvent(byte newState) {
        animTick = 0;
        switch (newState) {
            case 2:
                lastScreen = 2;
                if (gameState == 10) {
                    if (menuRequested == 1) {
                        openMainMenu();
                        return;
                    }
                    if (compactLayout && steps[stepIndex][0] == 2 && steps[stepIndex][2] == 53) {
                        nextStep();
                    }
                }
                if (gameState == 7 || gameState == 9) {
                    if (menuRequested == 1) {
                        openInGameMenu(true);
                        return;
                    }
                    if (compactLayout && steps[stepIndex][0] == 2 && steps[stepIndex][2] == 56) {
                        nextStep();
                    }
                }
                if (gameState == 6 && resumeFlag == 1) {
                    resumeFlag = 0;
                    continueGame();
                    return;
                }
                if (returnPending) {
                    returnPending = false;
                    nextStep();
                    return;
                }
                break;
            case 3:
                gameHost.playSound(1);
                if (gameMode != 11) {
                    frameCount = 40;
                    timer = 40;
                    break;
                }
                frameCount = 60;
                timer = 60;
                break;
            case 4:
                timer = 6;
                frameCount = 6;
                break;
            case 5:
                if (!fastMode) {
                    frameCount = 5;
                    timer = 5;
                    break;
                }
                // Fast mode skips the delay, and frameCount keeps its earlier value.
                timer = 0;
                break;
            case 6:
                timer = frameCount;
                break;
            case 7:
                timer = 5;
                selectionDepth++;
                if (selectionDepth > 1) {
                    // Moves by one card's stacking step, 7 or 8 pixels, the same per-card offset
                    // computeCellPosition uses.
                    cursorY -= compactLayout ? 7 : 8;
                }
                stateChanged = -1;
                break;
            case 8:
                timer = 5;
                selectionDepth--;
                if (selectionDepth > 0 && columnCollapsed[selectedSlot] == 0) {
                    cursorY += compactLayout ? 7 : 8;
                }
                stateChanged = -1;
                break;
            case 9:
                timer = 0;
                selectionDepth++;
                if (selectionDepth > 1 && columnCollapsed[selectedSlot] == 0) {
                    cursorY -= compactLayout ? 7 : 8;
                }
                stateChanged = -1;
                break;
            case 10:
                timer = 0;
                selectionDepth--;
                // The cursor is recomputed from the laid-out column instead of stepped, so it
                // lands on the top card.
                layoutColumn(selectedSlot);
                cursorY = gridOriginY + stackOffsetY + columnOffsets[selectedSlot] - cardHeight;
                stateChanged = -1;
                break;
            case 11:
                menuIndex = 0;
                if (musicState == 1 && menuScreen != 1 && !isFirstLaunch) {
                    gameHost.playSound(0);
                }
                isFirstLaunch = false;
                fullRedraw = 1;
                panelDirty = 1;
                break;
            case 12:
                frameCount = 1000;
                timer = 1000;
                // The table graphics are dropped before System.gc so their memory can be
                // reclaimed. They must be reassigned before the table is drawn again.
                tableSprites = null;
                deckSprites = null;
                foundationAnimation = null;
                effectSprites = null;
                System.gc();
                break;
            case 13:
                setHostState((byte) 1);
                timer = 8;
                break;
            case 14:
                fullRedraw = 1;
                menuScreen = 18;
                resultScroll = 0;
                prepareMenu();
                gameHost.playSound(2);
                break;
            case 15:
            case 17:
            case 18:
            case 19:
            case 48:
                // These states also reset the menu cursor, then share the full redraw below.
                menuCursor = 0;
                // falls through
            case 16:
            case 47:
                fullRedraw = 1;
                break;
            case 21:
                frameCount = 6;
                timer = 6;
                break;
            case 22:
                if (gameMode != 12) {
                    gameHost.playSound(11);
                }
                timer = 10;
                frameCount = 10;
                break;
            case 23:
                timer = 4;
                break;
            case 24:
                timer = 4;
                break;
            case 25:
                saveProgress();
                panelDirty = 1;
                break;
            case 26:
                brokeSprite = new SpriteSheet();
                brokeSprite.load("/broke", true, false);
                brokeAnimation = new AnimatedSprite(brokeSprite);
                brokeAnimation.frame = -1;
                brokeAnimation.setPosition(18, 52);
                brokeAnimation.setAnimation(2);
                fullRedraw = 1;
                break;
            case 27:
                timer = 10;
                frameCount = 10;
                break;
            case 28:
                frameCount = 1;
                timer = 1;
                break;
            case 29:
                resultBackground = null;
                stateChanged = -1;
                frameCount = 6;
                timer = 6;
                break;
            case 30:
            case 45:
            case 51:
                resultBackground = null;
                frameCount = 3;
                timer = 3;
                break;
            case 31:
                stateChanged = -1;
                timer = 7;
                // The move entry is filled in before recordMove is called.
                moveHistory[moveCount][0] = sourceSlot;
                moveHistory[moveCount][1] = selectedSlot;
                moveHistory[moveCount][2] = 1;
                recordMove();
                cardAnimation.frame = -1;
                cardAnimation.frameDelay = -1;
                cardAnimation.setAnimation(1);
                cardAnimation.setPosition(cursorX, cursorY);
                break;
            case 33:
                foundationAnimation.frame = -1;
                foundationAnimation.setAnimation(0);
                if (gameMode == 12) {
                    selectedSlot = 72;
                }
                // Bits 4 and 5 of the slot pick the foundation column, as in pickUpCard. Slot 72
                // in mode 12 gives column 4, at foundationX + 4 * (cardWidth + cellSpacing).
                foundationAnimation.setPosition(foundationX + (selectedSlot >> 4) * (cardWidth + cellSpacing), anchorY + 10);
                frameCount = 16;
                timer = 16;
                break;
            case 34:
                stakeLevel = unlockedLevel;
                panelDirty = 1;
                break;
            case 35:
                gamesPlayed[gameMode - 9]++;
                panelDirty = 1;
                break;
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 49:
            case 50:
            case 55:
            case 56:
                panelDirty = 1;
                break;
            case 42:
                bonusStep = 0;
                levelCompleted[stakeLevel] = true;
                break;
            case 43:
                // Progress is saved before the results change bankroll, and computeResults saves
                // again afterwards.
                saveProgress();
                computeResults();
                gamesFinished[gameMode - 9]++;
                gamesPlayed[gameMode - 9]++;
                // Modes 10 and 12 run the stepped end sequence. Modes 9 and 11 play the win
                // animation instead.
                if (gameMode != 9 && gameMode != 11) {
                    endFrom = 59;
                    endTo = 58;
                    endStep = 1;
                    endFrame = 0;
                    break;
                }
                effectSprites.setPalette(0);
                winAnimation.frameDelay = -1;
                winAnimation.frame = -1;
                winAnimation.setAnimation(0);
                winAnimation.setPosition(foundationX, freeBaseY + 80);
                break;
            case 44:
                menuScroll = 0;
                drawPanel(1, 46, 125, 35);
                messageFont.setPalette(1);
                messageFont.drawTextLine(graphics, labels2[52], 64, 72, 17);
                messageFont.setPalette(0);
                gameHost.playSound(18);
                tableSprites = null;
                deckSprites = null;
                foundationAnimation = null;
                effectSprites = null;
                break;
            case 46:
            case 57:
                fullRedraw = 1;
                gameHost.playSound(18);
                break;
            case 53:
                timer = 6;
                frameCount = 6;
                break;
            default:
                break;
        }
        // The state is assigned only after the entry work, so every case above still sees the
        // previous gameState. The early returns in case 2 skip this assignment.
        gameState = newState;
    }

    // Draws the selection cursor, or the cards held under it.
    public static void drawCursor() {
        if (musicState == 0 && gameState == 11) {
            return;
        }
        // The compact-mode adjustments below apply only to this draw, because the position is
        // restored at the end.
        int savedX = cursorX;
        int savedY = cursorY;
        if (compactLayout && gameMode == 11) {
            cursorX += 2;
            if (cursorY > 76) {
                cursorY = 76;
            }
            if (heldCount > 0) {
                cursorY -= 7;
            }
        }
        if (cursorVisible == 1) {
            if (timer > 0) {
                wobbleX = 0;
                wobbleY = 0;
            } else {
                // Steps through the eight wobble offsets every 4 ticks, a 32-tick cycle; animTick
                // 9 gives entry 2, one pixel up. While timer is positive the cursor stays still.
                wobbleX = cursorWobble[animTick >> 2 & 7][0];
                wobbleY = cursorWobble[animTick >> 2 & 7][1];
            }
            if (idleTicks >= 15 && (optionFlags & 2) != 0 && !isBusy() && !compactLayout) {
                startIdleHint();
            }
            if (heldCount == 0) {
                if (gameState == 3) {
                    idleTicks = 0;
                }
                // After 1000 idle ticks with nothing held, the cursor is replaced by the idle card
                // animation, clipped to 50 by 55 pixels around it.
                if (idleTicks >= 1000 && !isBusy()) {
                    setHostState((byte) 3);
                    graphics.setClip(cursorX - 20, cursorY - 20, 50, 55);
                    cardAnimation.frame = -1;
                    cardAnimation.frameDelay = -1;
                    cardAnimation.setAnimation(0);
                    cardAnimation.setPosition(cursorX, cursorY);
                    cardAnimation.draw(graphics);
                } else {
                    graphics.setClip(0, 0, 128, 116);
                    cursorSprite.drawCharAt(graphics, 0, 0, cursorX + wobbleX, cursorY + wobbleY, 0, 0, 0);
                }
            } else {
                graphics.setClip(0, 0, 128, 116);
                // The second held card is drawn first and 2 pixels lower, so the first card sits
                // on top. Held values are drawn minus one, and zero marks an empty entry.
                if (heldCount > 1) {
                    drawCard((byte) (heldCards[1] - 1), cursorX + wobbleX - 10, cursorY + wobbleY - 4 + 2, false);
                }
                drawCard((byte) (heldCards[0] - 1), cursorX + wobbleX - 10, cursorY + wobbleY - 4, false);
                cursorSprite.drawFrame(graphics, 4, cursorX + wobbleX - 10 + cardWidth - 6, cursorY + wobbleY - 4 + cardHeight - 9, 0, 0, 0);
            }
            // Idle time counts only in states 2 and 41, and state 3 resets it while nothing is
            // held.
            if (gameState == 2 || gameState == 41) {
                idleTicks++;
            }
        }
        cursorX = savedX;
        cursorY = savedY;
    }

    // Starts the host animation for the given state when it changes.
    public static void setHostState(byte newHostState) {
        // A request for the current state doesn't restart the animation. In compact layout
        // hostState never changes. State 4 has no animation case but is still recorded.
        if (newHostState != hostState && !compactLayout) {
            hostAnimation.frame = -1;
            hostAnimation.frameDelay = -1;
            switch (newHostState) {
                case 0:
                    hostAnimation.setAnimation(1);
                    break;
                case 1:
                    gameHost.playSound(12);
                    hostAnimation.setAnimation(0);
                    break;
                case 2:
                    hostAnimation.setAnimation(3);
                    break;
                case 3:
                    hostAnimation.setAnimation(4);
                    break;
                case 5:
                    hostAnimation.setAnimation(2);
                    break;
                default:
                    break;
            }
            hostState = newHostState;
            hostDirty = 1;
        }
    }

    // Draws the host, shifted aside when it would cover the cursor or the piles.
    public static void drawHost() {
        graphics.setClip(0, 0, 128, 116);
        int hostShift = 0;
        int extraShift = 0;
        if (gameState != 42) {
            if (gameMode != 12 && gameMode != 10) {
                hostSprites.getFrameBounds(hitBox, hostState);
                // Outside modes 10 and 12, the host moves left of the grid when column 0 holds
                // more than 5 cards or is the source. It moves next to column 0 when column 1 is
                // in that position. Otherwise it only dodges the cursor in the lower left.
                if (columnSizes[0] <= 5 && sourceSlot != 0) {
                    if (columnSizes[1] <= 5 && sourceSlot != 1) {
                        if (cursorY > hostY - 15 && cursorX < 43 && gameState != 6) {
                            hostShift = cursorX - 36 + extraShift;
                        }
                    } else {
                        hostShift = gridOriginX + cardWidth - hitBox[2];
                    }
                } else {
                    hostShift = gridOriginX - cellSpacing - hitBox[2];
                }
            } else if (cursorX < 43 && cursorY > hostY - 15) {
                hostShift = cursorX - 42 + extraShift;
            }
        }
        hostOverlay.setPosition(14 + hostShift, hostY);
        hostAnimation.setPosition(-1 + hostShift, hostY);
        // States 0 and 1 play once: when they finish, the host falls back to state 2 and frame 2
        // is drawn directly this frame. State 5 does the same, while state 3 holds its last image
        // plus the overlay.
        if (hostState != 1 && hostState != 0) {
            if (hostState == 5) {
                if (hostAnimation.isFinished()) {
                    setHostState((byte) 2);
                    hostSprites.drawFrame(graphics, 2, -1 + hostShift, hostY, 0, 0, 0);
                } else {
                    hostAnimation.draw(graphics);
                }
            } else if (hostState == 3) {
                if (hostAnimation.isFinished()) {
                    hostSprites.drawCharAt(graphics, 4, 2, -1 + hostShift, hostY, 0, 0, 0);
                } else {
                    hostAnimation.draw(graphics);
                }
                hostOverlay.draw(graphics);
            } else {
                hostAnimation.draw(graphics);
            }
        } else if (hostAnimation.isFinished()) {
            setHostState((byte) 2);
            hostSprites.drawFrame(graphics, 2, -1 + hostShift, hostY, 0, 0, 0);
        } else {
            hostAnimation.draw(graphics);
        }
        hostDirty = 0;
    }

    // Draws the cash counter and, with option bit 8, the placed/target card count.
    public static void drawScore(int palette) {
        int dy = 2;
        int dx = -2;
        graphics.setClip(40, 101, 128, 14);
        clearScoreArea();
        int placed = roundCash / (cardValues[priceIndex] * levelScale(10, stakeLevel));
        if ((optionFlags & 8) != 0) {
            if (placed < targetCards) {
                scoreFont.setPalette(5);
            } else if (placed == targetCards) {
                scoreFont.setPalette(0);
            } else {
                scoreFont.setPalette(4);
            }
            // Anchor 24 is RIGHT|TOP and 20 is LEFT|TOP, so the placed count and "/target" meet at
            // the same x and read as "placed/target". The count uses palette 5 below the target, 0
            // at it and 4 above.
            scoreFont.drawTextLine(graphics, new StringBuffer().append("").append(placed).toString(), 61 + dx + 44, 104 + dy, 24);
        } else {
            scoreFont.setPalette(0);
        }
        // Palette 2 recolours only the cash figure.
        if (palette == 2) {
            scoreFont.setPalette(palette);
        }
        scoreFont.drawTextLine(graphics, String.valueOf(roundCash), 89 + dx, 104 + dy, 24);
        if ((optionFlags & 8) != 0) {
            scoreFont.setPalette(0);
            scoreFont.drawTextLine(graphics, new StringBuffer().append("/").append(targetCards).toString(), 61 + dx + 44, 104 + dy, 20);
        }
        scoreDirty = 0;
    }

    // Screen position of a slot: tableau columns, free cells 74..77, otherwise the stock.
    static void computeCellPosition(int slot) {
        if (slot < columnCount) {
            cellX = gridOriginX + slot * (cardWidth + cellSpacing);
            // cellY is where the next card would go, so 3 cards in normal layout give gridOriginY
            // + 24.
            cellY = gridOriginY + (compactLayout ? 7 : 8) * columnSizes[slot];
        } else if (slot >= 74 && slot <= 77) {
            cellX = gridStartX + (slot - 74) * (cardWidth + cellSpacing);
            cellY = freeBaseY;
        } else {
            // Every other slot, including 72 and the foundation slots 8..71, maps to the stock
            // position.
            cellX = gridStartX + cardWidth + cellSpacing;
            cellY = anchorY;
        }
    }

    // Takes the top card from a slot into the hand.
    public static void pickUpCard(int slot) {
        if (slot < columnCount) {
            heldCards[0] = cardDeck[slot][columnSizes[slot] - 1][1];
            cardDeck[slot][columnSizes[slot] - 1][0] = 0;
            cardDeck[slot][columnSizes[slot] - 1][1] = 0;
            columnSizes[slot]--;
            // The column layout is redone only when timer is 18.
            if (timer == 18) {
                layoutColumn(slot);
            }
            if (columnSizes[slot] == 0) {
                emptyCount++;
            }
        } else if (slot >= 74 && slot <= 77) {
            heldCards[0] = reserveData[slot - 74][1];
            reserveData[slot - 74][1] = 0;
            reserveData[slot - 74][0] = 0;
            // The free cell must have been occupied. emptyCount counts empty columns and free
            // cells together.
            emptyCount++;
        } else if (slot >= 8 && slot < 72) {
            // Foundation slots carry the suit in bits 4 and 5, so slot 40 (0x28) gives suit 2.
            int suit = (slot & 0x30) >> 4;
            int top = columnCounts[suit] - 1;
            heldCards[0] = foundationCards[suit][top][1];
            foundationCards[suit][top][0] = 0;
            foundationCards[suit][top][1] = 0;
            columnCounts[suit]--;
            // Taking a card back off a foundation removes the cash that dropCard paid for it.
            roundCash -= cardValues[priceIndex] * levelScale(10, stakeLevel);
            scoreDirty = 1;
        } else {
            heldCards[0] = dragData[stockIndex][1];
            // Closes the gap at stockIndex by shifting every later entry down one place.
            for (int index = stockIndex; index < stockCount - 1; index++) {
                dragData[index][1] = dragData[index + 1][1];
                dragData[index][0] = dragData[index + 1][0];
            }
            dragData[stockCount - 1][1] = 0;
            dragData[stockCount - 1][0] = 0;
            stockCount--;
            updateStockView();
        }
    }

    // Puts the held card onto a slot; foundations (the remaining slots) pay out cash.
    public static void dropCard(int slot) {
        if (slot < columnCount) {
            int top = columnSizes[slot] - 1;
            // A top of -1 means the column was empty, so one fewer empty slot remains.
            if (top < 0) {
                emptyCount--;
            }
            cardDeck[slot][top + 1][0] = 3;
            cardDeck[slot][top + 1][1] = heldCards[0];
            columnSizes[slot]++;
            heldCards[0] = 0;
        } else if (slot == 72) {
            stockCount++;
            int pos;
            // Walks down from the new end to stockIndex, moving only entries whose flag byte has
            // its lowest bit set. The card always lands at stockIndex.
            for (pos = stockCount - 1; pos > stockIndex; pos--) {
                if ((dragData[pos - 1][0] & 1) != 0) {
                    dragData[pos][1] = dragData[pos - 1][1];
                    dragData[pos][0] = dragData[pos - 1][0];
                }
            }
            stockInserted = 1;
            dragData[pos][1] = heldCards[0];
            dragData[pos][0] = 3;
        } else if (slot >= 74 && slot <= 77) {
            reserveData[slot - 74][0] = 3;
            reserveData[slot - 74][1] = heldCards[0];
            emptyCount--;
            heldCards[0] = 0;
        } else {
            // The suit comes from bits 4 and 5 of the card itself, not of the slot.
            int suit = (heldCards[0] & 0x30) >> 4;
            byte count = columnCounts[suit];
            foundationCards[suit][count][0] = 3;
            foundationCards[suit][count][1] = heldCards[0];
            columnCounts[suit]++;
            roundCash += cardValues[priceIndex] * levelScale(10, stakeLevel);
            // The sound and host reaction happen only when timer is 11, plus the sound alone at 7
            // in compact layout. A suit's 13th card switches the host to state 5.
            if (timer == 11) {
                gameHost.playSound(9);
                if (columnCounts[suit] < 13) {
                    setHostState((byte) 0);
                } else {
                    setHostState((byte) 5);
                }
            } else if (compactLayout && timer == 7) {
                gameHost.playSound(9);
            }
            scoreDirty = 1;
        }
    }
}
