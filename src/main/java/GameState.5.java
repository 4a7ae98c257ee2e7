import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Game canvas holding the shared game state; paints the current screen each frame.
 */
public class GameState extends GameCanvas implements Runnable {

    private static int frameCounter = 0;
    private static int dragState = 0;
    private static int idleLimitBase = 0;
    static String language = null;
    static int pendingState = 0;
    public static boolean actionTriggered = false;
    public static int scrollOffset = 0;
    public static int cursorIndex2 = 0;
    public static byte lastScreen = 2;
    public static boolean betPlaced;
    /**
     * Indexed by gameMode - 9, so it covers modes 9 to 12. State 30 clears the entry when the keys
     * screen is left.
     */
    public static boolean[] helpShown = new boolean[4];
    public static byte colorIndex;
    public static byte chipIndex = 0;
    public static int[] backgroundColors = {0x00AD31, 0x9C3131, 0x9C9C31, 0x005AAD};
    public static SpriteSheet[] levelSprites = new SpriteSheet[4];
    public static SpriteSheet jackpotSprite = null;
    public static SpriteSheet keysScreen;
    public static SpriteSheet overlay = null;
    public static boolean tutorialActive;
    public static boolean exitRequested2;
    public static boolean retryFlag;
    public static boolean autoSpinOn;
    public static boolean actionPending;
    public static boolean newGame;
    public static boolean flipped;
    public static boolean inGame;
    public static byte queuedAction;
    public static byte defaultAction;
    public static SpriteSheet fontSmall;
    public static SpriteSheet fontMedium;
    public static SpriteSheet fontBig;
    public static SpriteSheet badgeSprite;
    public static SpriteSheet arrowSprite;
    public static SpriteSheet scrollArrows;
    public static SpriteSheet infoPanel;
    public static SpriteSheet chipStackSprite;
    public static SpriteSheet levelBanner;
    public static SpriteSheet backButton;
    public static SpriteSheet betTokenSprite;
    public static SpriteSheet backgroundSprite;
    public static SpriteSheet buttonSprite;
    public static Sprite actionButton;
    public static Sprite cursorSprite;
    public static Sprite helpPanel;
    public static Sprite popupWidget;
    public static Sprite brokeWidget;
    public static String[] labels2;
    public static String[] itemNames;
    public static byte gameMode;
    public static Image splashImage;
    public static Image backgroundImage;
    public static Image cursorImage;
    public static Graphics graphics;              // backing-store graphics
    private static MidiSoundManager gameHost = null;
    public static int selectedTokenId = 0;
    public static int placementCount;
    public static int betStage;
    public static boolean tutorialAdvance;
    public static int animDirection;
    public static int animFrame;
    public static int[] blockWidths = {76, 80, 52, 124, 98, 124};
    /**
     * Eight rows, indexed by colorIndex * 2 + betStage in state 42; column 0 is the x of the label
     * box.
     */
    public static int[][] wheelSegments = {
        {37, 62, 53}, {37, 69, 46}, {38, 83, 31}, {38, 77, 37},
        {40, 69, 44}, {40, 83, 30}, {35, 83, 31}, {35, 55, 59},
    };
    public static int[] betSteps = {33, 66, 100, 200, 400, 800};
    public static boolean[] enabledFlags;
    public static boolean[] levelUnlocked;
    public static int[] levelPrizes = {0, 1000, 10000, 100000};
    /**
     * Subtracting 9 gives the scrollArrows palette for each colorIndex.
     */
    public static int[] levelIds = {10, 11, 12, 9};
    /**
     * One value per colorIndex; state 51 places the croupier at 116 minus this value.
     */
    public static int[] croupierY = {44, 44, 44, 44};
    public static int croupierOffset;
    public static int[] attemptCounts;
    public static byte levelIndex;
    /**
     * Nine stakes indexed by levelIndex 0 to 8, shown multiplied by power(10, colorIndex).
     */
    public static int[] betAmounts = {10, 20, 35, 50, 65, 80, 100, 115, 135};
    public static int[] durationCosts = {200, 200, 330, 330};
    /**
     * One row per menuScreen; the first entry is subtracted from cursorPos to give the index
     * within that menu.
     */
    public static byte[][] itemRanges = {{0, 8}, {9, 12}, {13, 18}, {19, 24}, {25, 33}, {34, 35}, {36, 40}, {41, 45}};
    public static byte gameState;
    public static byte exitState;
    public static byte pendingScreen;
    public static byte cursorPos;
    public static byte activeRow;
    public static byte activeColumn;
    public static byte[][] itemInfo;
    public static byte repeatCounter;
    public static byte[][] queuedEvents;
    public static byte activePile;
    public static byte[] columnCounts;
    public static byte[][] reserveSlots;
    public static byte columnCount;
    public static byte cardBack;
    public static byte[] lastActionPair;
    public static byte wasteCount;
    public static byte cursorIndex3;
    public static byte resultType;
    public static int bestTarget;
    public static int animTick;
    public static int animSteps;
    public static int timer;
    public static byte focusedIndex;
    public static byte introShown;
    public static byte dragVisible;
    public static byte panelSlot;
    public static byte bettingPhase;
    public static byte previousKey;
    public static byte emptySlot;
    public static byte activeIndex;
    public static int dragX;
    public static byte lastCard;
    public static byte fromWaste;
    public static byte cardLayout;
    public static int credits = 100;
    public static byte flipCount;
    public static byte lastState;
    public static byte lastSubState;
    public static byte optionFlags;
    public static byte menuScreen;
    public static byte inputMode = -1;
    public static byte flipState = 0;
    public static boolean autoMode;
    public static boolean hasDelta;
    public static int lastMoveMode;
    public static int spinCount = 0;
    public static int cardWidth;
    public static int columnGap;
    public static int anchorX;
    public static int freeBaseY;
    public static int gridStartX;
    public static int handOffset;
    public static int pileGap;
    public static long elapsedTime;
    private static boolean confirmPending = false;
    public static int codeStepA = 0;
    public static int codeStepB = 0;
    public static int[] animOffsets = {-1, -1, -1, -1, -1, 1};
    public static String[] labels = null;
    static int[] animPos = new int[4];
    public static int frameCount;
    public static boolean advanceRequested;
    static int slideStep;
    static int slideDelay;
    static int offsetX;
    static int offsetY;
    static int lineSpacing;
    static int cellCount;
    static int cellMax;
    static int[] hintShownCounts = null;
    /**
     * Starts at -1 so that the first paint of state 1 sees 0.
     */
    public static int introFrame = -1;
    static final int PANEL_HEIGHT = 84;

    // Render the current frame; state 1 and the confirm path of state 2 return early,
    // skipping the tick counter and the back-buffer copy at the end.
    public synchronized void paint(Graphics screen) {
        // Most states draw through the static graphics backing store. State 1 draws straight to
        // the given screen.
        switch (gameState) {
            case 1:
                // introFrame starts at -1, so the first paint brings it to 0 and clears the whole
                // 128 × 116 area once; later frames only add the overlay. The hand-off fires when
                // introFrame reaches 129, on the 130th paint.
                introFrame++;
                if (introFrame == 0) {
                    screen.setClip(0, 0, 128, 116);
                    screen.setColor(0);
                    screen.fillRect(0, 0, 128, 116);
                }
                drawOverlay(screen);
                if (introFrame > 128) {
                    attachMidlet(cGameMIDlet.instance);
                    // The splash image field is cleared once the MIDlet is attached, and state 21
                    // takes over.
                    splashImage = null;
                    handleEvent((byte) 21);
                }
                return;
            case 2:
                if ((optionFlags & 4) != 0) {
                    tickClock();
                }
                // Focus follows activeIndex only outside modes 10 and 12, and only while dragState
                // has not passed idleLimitBase.
                if (gameMode != 12 && gameMode != 10 && dragState <= idleLimitBase) {
                    focusedIndex = activeIndex;
                }
                renderFrame();
                frameCounter++;
                // The confirm path runs once. The target depends on tutorialActive: cursorPos 34
                // in menu 5, or 13 in menu 2, each the first entry of its itemRanges row.
                // confirmPending is then cleared, so the next frame runs normally.
                if (confirmPending) {
                    if (tutorialActive) {
                        cursorPos = 34;
                        menuScreen = 5;
                    } else {
                        cursorPos = 13;
                        menuScreen = 2;
                    }
                    handleEvent((byte) 11);
                    animTick = 0;
                    confirmPending = false;
                    return;
                }
                checkAutoTurn();
                break;
            case 3:
                // A gameMode outside 9 to 12 draws nothing while timer is non-negative.
                if (timer >= 0) {
                    switch (gameMode) {
                        case 9:
                            dealPyramid();
                            break;
                        case 10:
                            dealDeckToColumns();
                            break;
                        case 11:
                            dealCards();
                            break;
                        case 12:
                            dealRemaining();
                            break;
                        default:
                            break;
                    }
                    break;
                }
                if (gameMode != 12) {
                    for (int pile = 0; pile < columnCount; pile++) {
                        layoutPile(pile);
                    }
                }
                focusedIndex = -1;
                dragVisible = 1;
                // Bit 8 of optionFlags selects both the auto path here and the save slot below:
                // slot 5 with the bit set, slot 9 without.
                if ((optionFlags & 8) != 0) {
                    autoMode = true;
                    if (lastScreen != 36) {
                        // levelIndex restarts at 0. A colour whose enabledFlags entry is false
                        // first plays the two-stage intro of state 42 from betStage 0; an enabled
                        // colour opens state 25 directly.
                        levelIndex = 0;
                        if (!enabledFlags[colorIndex]) {
                            betStage = 0;
                            handleEvent((byte) 42);
                        } else {
                            handleEvent((byte) 25);
                        }
                    } else {
                        gameHost.stopSound(selectedTokenId);
                        clearKeys();
                        handleEvent((byte) 2);
                    }
                } else {
                    hasDelta = true;
                    hasDelta = true;
                    clearKeys();
                    handleEvent((byte) 2);
                }
                animSteps = 1;
                if ((optionFlags & 8) != 0) {
                    saveGame((byte) 5);
                } else {
                    saveGame((byte) 9);
                }
                // The hint counts are dropped at the end of every deal.
                hintShownCounts = null;
                break;
            case 4:
                if (timer >= 0) {
                    if (gameMode != 12) {
                        if (!autoSpinOn) {
                            animateToWaste();
                        } else {
                            animateToFoundation();
                        }
                    } else if (!autoSpinOn) {
                        animateMoveBack();
                    } else {
                        animateDrawCard();
                    }
                } else if (tutorialActive && itemInfo[activeRow][0] == 2
                        && (itemInfo[activeRow][2] == 53 || itemInfo[activeRow][2] == 48)) {
                    advanceTutorial();
                    renderFrame();
                } else if (cardLayout == 0 && lastMoveMode == 0) {
                    cardLayout = 1;
                    activeIndex = 72;
                    playMove(lastCard);
                } else if (gameMode == 10 && checkDone() || gameMode == 12 && isBoardClear()) {
                    handleEvent((byte) 35);
                } else {
                    handleEvent((byte) 2);
                }
                break;
            case 5:
                // The slide runs only for timer values 0 to 5.
                if (timer >= 0 && timer <= 5) {
                    animateSlide();
                }
                break;
            case 6:
                if (timer >= 0) {
                    animateResults();
                    break;
                }
                if (tutorialAdvance) {
                    tutorialAdvance = false;
                    handleEvent((byte) 41);
                } else if (newGame) {
                    processBet();
                    newGame = false;
                } else if (autoSpinOn) {
                    if (repeatCounter == 0) {
                        handleEvent((byte) 4);
                    } else {
                        // flipCount goes down only when another auto round follows.
                        --flipCount;
                        handleEvent((byte) 5);
                    }
                } else {
                    handleEvent((byte) 2);
                }
                // Each tutorial check rereads itemInfo[activeRow], so it sees any row change made
                // by the advance just above it.
                if (tutorialActive && itemInfo[activeRow][0] == 1 && emptySlot == itemInfo[activeRow][2]) {
                    advanceTutorial();
                }
                if (tutorialActive && itemInfo[activeRow][0] == 2 && itemInfo[activeRow][2] == 52) {
                    advanceTutorial();
                }
                if (tutorialActive && itemInfo[activeRow][0] == 2 && itemInfo[activeRow][2] == 54) {
                    advanceTutorial();
                }
                break;
            case 7:
                if (gameMode != 12) {
                    if (timer >= 0) {
                        settleCards();
                    } else if (autoSpinOn && --repeatCounter > 0) {
                        handleEvent((byte) 9);
                    } else if (queuedAction != -1 && !newGame || autoSpinOn) {
                        newGame = true;
                        activeIndex = queuedAction;
                        actionPending = true;
                        playMove(lastCard);
                        queuedAction = -1;
                    } else if (gameMode == 10) {
                        newGame = true;
                        activeIndex = 72;
                        cardLayout = 0;
                        actionPending = true;
                        playMove(lastCard);
                        queuedAction = -1;
                    } else {
                        handleEvent((byte) 2);
                        if (tutorialActive && itemInfo[activeRow][0] == 2 && itemInfo[activeRow][2] == 53) {
                            advanceTutorial();
                        }
                    }
                } else {
                    handleEvent((byte) 2);
                }
                break;
            case 8:
                if (timer >= 0) {
                    returnCards();
                } else if (columnCounts[0] == 13 && columnCounts[1] == 13 && columnCounts[2] == 13 && columnCounts[3] == 13
                        || gameMode == 10 && wasteCount == 52) {
                    clearKeys();
                    handleEvent((byte) 43);
                } else if (tutorialActive && itemInfo[activeRow][0] == 2
                        && (itemInfo[activeRow][2] == 53 && bettingPhase == 0
                                || itemInfo[activeRow][2] == 48)) {
                    advanceTutorial();
                    // The default move is replayed only in mode 10, and only if the advance did
                    // not switch to state 28.
                    if (gameState != 28 && gameMode == 10) {
                        activeIndex = defaultAction;
                        playMove(defaultAction);
                    }
                } else if (retryFlag) {
                    retryFlag = false;
                    handleEvent((byte) 33);
                } else {
                    handleEvent((byte) 2);
                }
                break;
            case 9:
                if (timer >= 0) {
                    liftTopCard();
                } else if (autoSpinOn && --repeatCounter > 0) {
                    handleEvent((byte) 9);
                } else if (queuedAction != -1 && !newGame) {
                    newGame = true;
                    activeIndex = queuedAction;
                    playMove(lastCard);
                    queuedAction = -1;
                } else {
                    handleEvent((byte) 2);
                }
                break;
            case 10:
                if (timer >= 0) {
                    dropOnColumn();
                } else {
                    handleEvent((byte) 2);
                }
                break;
            case 11:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 47:
            case 48:
                if (lastSubState == 1 || lastState == 1 || menuScreen == 1) {
                    paintScreen();
                }
                // Only menus 0, 2, 3, 4, 5 and 6 show the up and down arrows. Other menus stop
                // after the optional full redraw.
                if (menuScreen != 0 && menuScreen != 4 && menuScreen != 3
                        && menuScreen != 6 && menuScreen != 2 && menuScreen != 5) {
                    break;
                }
                // With inputMode 1, the arrow cells are erased by copying cursorImage into
                // 10-pixel-wide clips at x 59, then the arrows are redrawn. animFrame lifts the up
                // arrow and lowers the down arrow by the same amount.
                if (inputMode == 1) {
                    int top = LocaleSettings.titleY;
                    graphics.setClip(59, top, 10, 10);
                    // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                    graphics.drawImage(cursorImage, 0, 0, 20);
                    // This is the index within the current menu, because itemRanges[menuScreen][0]
                    // is that menu's first cursorPos. Menu 2 with cursorPos 15 gives 15 - 13 = 2.
                    cursorIndex2 = cursorPos - itemRanges[menuScreen][0];
                    graphics.setClip(59, top + LocaleSettings.rowHeight - LocaleSettings.boxHeight, 10, LocaleSettings.boxHeight);
                    graphics.drawImage(cursorImage, 0, 0, 20);
                    int[] box = new int[4];
                    arrowSprite.readPartBox(box, 2);
                    arrowSprite.drawFrame(graphics, 2, 60, top + LocaleSettings.rowHeight - box[3] - animFrame, 0, 0, 0);
                    graphics.setClip(59, top + LocaleSettings.lowerY, 10, LocaleSettings.boxHeight);
                    graphics.drawImage(cursorImage, 0, 0, 20);
                    arrowSprite.drawFrame(graphics, 3, 60, top + LocaleSettings.lowerY + animFrame, 0, 0, 0);
                } else {
                    int top = 30;
                    cursorIndex2 = cursorPos - itemRanges[menuScreen][0];
                    int[] box = new int[4];
                    arrowSprite.readPartBox(box, 2);
                    graphics.setClip(59, top + LocaleSettings.rowHeight - LocaleSettings.boxHeight, 10, LocaleSettings.boxHeight);
                    // 128 - boxWidth >> 1 means (128 - boxWidth) / 2, because shift binds looser
                    // than minus. A box 100 wide starts at x 14 and is centred on the 128-pixel
                    // screen.
                    drawGradientBox(128 - LocaleSettings.boxWidth >> 1, 29, LocaleSettings.boxWidth, LocaleSettings.boxTop);
                    arrowSprite.drawFrame(graphics, 2, 60, top + LocaleSettings.rowHeight - box[3] - animFrame, 0, 0, 0);
                    graphics.setClip(59, top + LocaleSettings.lowerY, 10, LocaleSettings.boxHeight);
                    drawGradientBox(128 - LocaleSettings.boxWidth >> 1, 29, LocaleSettings.boxWidth, LocaleSettings.boxTop);
                    arrowSprite.drawFrame(graphics, 3, 60, top + LocaleSettings.lowerY + animFrame, 0, 0, 0);
                }
                advanceAnimFrame();
                break;
            case 12:
                // The first frame, where timer equals animSteps, starts the transition and sets
                // lastSubState so the next screen draws in full; later frames step it. timer goes
                // down in both branches.
                if (timer == animSteps) {
                    placementCount = 0;
                    beginTransition();
                    --timer;
                    lastSubState = 1;
                } else {
                    stepTransition();
                    --timer;
                }
                break;
            case 13:
                if (timer >= 0) {
                    toggleDragVisibility();
                } else {
                    handleEvent((byte) 2);
                    setPanelMode((byte) 2);
                }
                break;
            case 21:
                if (timer >= 0) {
                    loadNextResource();
                    graphics.setClip(0, 0, 128, 116);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 128, 116);
                    fontMedium.setPalette(2);
                    // Anchor 17 is Graphics.TOP | Graphics.HCENTER, so x is the centre of the
                    // text.
                    fontMedium.drawTextLine(graphics, labels2[35], LocaleSettings.titleX, 97, 17);
                    fontMedium.setPalette(0);
                    // animSteps - timer is the number of steps done: with animSteps 6 and timer 4,
                    // the bar shows 2 of 6.
                    drawProgressBar(graphics, animSteps - timer, animSteps, 104);
                    --timer;
                } else {
                    // Once loading ends, the splash2 sheet is built here. State 54 reuses it and
                    // loads its own only when overlay is null.
                    overlay = new SpriteSheet();
                    overlay.loadWithFlags("/splash2", true, false);
                    overlay.buildCacheImages(0, 0, -1, -1);
                    handleEvent((byte) 50);
                }
                break;
            case 22:
                if (timer >= 0) {
                    animateHint();
                } else {
                    setPanelMode((byte) 0);
                    cardBack = 0;
                    if (tutorialActive && itemInfo[activeRow][0] == 2 && itemInfo[activeRow][2] == 53) {
                        advanceTutorial();
                        // Screen 2 opens only if the tutorial advance did not switch to state 28
                        // and emptySlot names a column.
                        if (gameState != 28 && emptySlot < columnCount) {
                            showScreen((short) 2);
                        }
                    } else {
                        handleEvent((byte) 33);
                    }
                }
                break;
            case 23:
                if (timer >= 0) {
                    animatePopup();
                } else if (tutorialActive && itemInfo[activeRow][0] == 2 && (itemInfo[activeRow][2] == 53
                        || itemInfo[activeRow][2] == 48)) {
                    advanceTutorial();
                } else {
                    handleEvent((byte) 2);
                }
                break;
            case 24: {
                if (timer >= 0) {
                    renderFrame();
                    --timer;
                    break;
                }
                if (advanceRequested) {
                    handleEvent((byte) 22);
                    advanceRequested = false;
                    break;
                }
                // The two halves of lastActionPair replay in a fixed order. Entry 1 goes first,
                // then entry 0, with a redraw after each.
                playKeyAction(lastActionPair[1]);
                renderFrame();
                // cardLayout is forced to 0 only for the replay of entry 0, and only when that
                // entry is 72. The saved value is restored right after, so no other call sees the
                // change.
                byte savedLayout = cardLayout;
                if (lastActionPair[0] == 72) {
                    cardLayout = 0;
                }
                playKeyAction(lastActionPair[0]);
                cardLayout = savedLayout;
                renderFrame();
                handleEvent((byte) 2);
                break;
            }
            case 25:
                if (lastSubState == 1) {
                    int left = 15;
                    renderFrame();
                    graphics.setColor(0, 0, 0);
                    graphics.fillRect(left - 6, 39, 17, 46);
                    graphics.fillRect(left + 87, 39, 17, 46);
                    graphics.fillRect(left + 18, 39, 64, 9);
                    graphics.fillRect(left + 17, 74, 65, 15);
                    graphics.fillRect(left - 10, 92, 118, 9);
                    chipStackSprite.drawFrame(graphics, 0, left - 8, 37, 0, 0, 0);
                    // Nine chips are split between the two stacks: levelIndex + 1 on the right and
                    // 8 - levelIndex on the left. So levelIndex 3 draws 5 on the left and 4 on the
                    // right. betAmounts has nine entries, which keeps levelIndex at 0 to 8.
                    for (int i = levelIndex + 1; i < 9; i++) {
                        chipStackSprite.drawFrame(graphics, 3, left - 5, 40 + 5 * i, 0, 0, 0);
                    }
                    for (int i = 1; i <= levelIndex + 1; i++) {
                        chipStackSprite.drawFrame(graphics, 3, left + 88, 85 - 5 * i, 0, 0, 0);
                    }
                    fontSmall.currentPalette = 0;
                    fontBig.currentPalette = 6;
                    // The stake and credit lines switch to palette 1 when credits are below the
                    // current stake, betAmounts[levelIndex] scaled by power(10, colorIndex).
                    if (credits < betAmounts[levelIndex] * power(10, colorIndex)) {
                        fontSmall.currentPalette = 1;
                        fontBig.currentPalette = 1;
                    }
                    fontBig.drawTextLine(graphics, new StringBuffer().append(labels2[39]).append(betAmounts[levelIndex] * power(10, colorIndex)).toString(), 63, 79, 17);
                    fontBig.drawTextLine(graphics, new StringBuffer().append(labels2[41]).append(credits).toString(), 64, 41, 17);
                    fontSmall.currentPalette = 0;
                    fontMedium.setPalette(1);
                    // The target is four per step of levelIndex: levelIndex 2 gives 12, and
                    // levelIndex 8 gives 36, or 35 in mode 10.
                    bestTarget = 4 * (levelIndex + 1);
                    if (gameMode == 10 && levelIndex == 8) {
                        bestTarget--;
                    }
                    fontMedium.drawTextLine(graphics, new StringBuffer().append(bestTarget).append(" ").append(labels2[101]).toString(), 64, 94, 17);
                    fontMedium.setPalette(0);
                    lastSubState = 0;
                    backButton.drawFrame(graphics, 0, 60, 104, 0, 0, 0);
                    arrowSprite.drawFrame(graphics, 4, 4, 105, 0, 0, 0);
                    arrowSprite.drawFrame(graphics, 6, 116, 105, 0, 0, 0);
                }
                break;
            case 26:
                if (lastState == 1) {
                    graphics.setClip(0, 0, 128, 116);
                    backgroundSprite.drawFrame(graphics, 0, 0, 0, 0, 0, 0);
                    badgeSprite.drawFrame(graphics, flipped ? 0 : 1, 128, 116, 0, 0, 0);
                    drawOutlinedText(labels2[29], 93, 111);
                    lastState = 0;
                }
                // A finished sequence 2 falls back to sequence 0, so the widget keeps animating.
                // Each frame only the 81 × 84 area at (11, 34) is repainted behind it.
                if (brokeWidget.sequence == 2 && brokeWidget.isFinished()) {
                    brokeWidget.setSequence(0);
                }
                graphics.setClip(11, 34, 81, 84);
                backgroundSprite.drawFrame(graphics, 0, 0, 0, 0, 0, 0);
                brokeWidget.paint(graphics);
                break;
            case 27:
                if (timer >= 0) {
                    animateScroll();
                } else {
                    showScreen((short) 2);
                }
                break;
            case 28:
                if (timer == animSteps) {
                    graphics.setClip(0, 51, 128, 65);
                    infoPanel.drawFrame(graphics, 0, 7, 86, 0, 0, 0);
                    fontSmall.setPalette(2);
                    fontSmall.drawTextLine(graphics, itemNames[55].toUpperCase(), 64, 91, 17);
                    fontMedium.drawTextLine(graphics, labels2[51], 64, 101, 17);
                    drawPlayer();
                    actionTriggered = false;
                }
                --timer;
                break;
            case 29:
                if (timer >= 0) {
                    // timer counts down, so the higher cases run first. With timer starting at 6,
                    // step 6 paints the loading label and steps 5 to 0 then run one per frame.
                    // This keeps the progress bar moving between loads.
                    switch (timer) {
                        case 0:
                            // cursorPos 9 gives "/tutorial0" and cursorPos 10 gives "/tutorial1".
                            loadTutorial(new StringBuffer().append("/tutorial").append(cursorPos - 9).toString());
                            break;
                        case 1:
                            showLevelMenu(true);
                            break;
                        case 2:
                            openPopup();
                            break;
                        case 3:
                            openSettings();
                            break;
                        case 4:
                            openShop();
                            break;
                        case 5:
                            itemNames = loadStrings("/t");
                            break;
                        case 6:
                            colorIndex = 0;
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 128, 116);
                            fontMedium.setPalette(2);
                            fontMedium.drawTextLine(graphics, labels2[35], LocaleSettings.titleX, 97, 17);
                            fontMedium.setPalette(0);
                            break;
                        default:
                            break;
                    }
                    drawProgressBar(graphics, animSteps - timer, animSteps, 104);
                    --timer;
                    break;
                }
                lastScreen = 2;
                if (gameMode != 12) {
                    for (int pile = 0; pile < columnCount; pile++) {
                        layoutPile(pile);
                    }
                }
                resetState();
                break;
            case 30:
                if (timer >= 0) {
                    switch (timer) {
                        case 0:
                            showLevelMenu(!inGame);
                            break;
                        case 1:
                            openPopup();
                            break;
                        case 2:
                            openSettings();
                            break;
                        case 3:
                            graphics.setClip(0, 0, 128, 116);
                            // helpShown is indexed by gameMode - 9, so gameMode must be 9 to 12
                            // here; any other mode throws ArrayIndexOutOfBoundsException.
                            // keysScreen is loaded only on this step, and the waiting branch below
                            // draws it.
                            if (helpShown[gameMode - 9]) {
                                if (keysScreen == null) {
                                    keysScreen = new SpriteSheet();
                                    keysScreen.loadWithFlags("/keys", true, false);
                                }
                                graphics.setColor(527397);
                                graphics.fillRect(0, 0, 128, 116);
                                if (gameMode != 12 && gameMode != 10) {
                                    keysScreen.drawFrame(graphics, 0, 0, 0, 0, 0, 0);
                                } else {
                                    keysScreen.drawFrame(graphics, 1, 0, 21, 0, 0, 0);
                                }
                            } else {
                                graphics.setColor(0);
                                graphics.fillRect(0, 0, 128, 116);
                            }
                            fontMedium.setPalette(2);
                            fontMedium.drawTextLine(graphics, labels2[35], LocaleSettings.titleX, 100, 17);
                            fontMedium.setPalette(0);
                            break;
                        default:
                            break;
                    }
                    drawProgressBar(graphics, animSteps - timer, animSteps, 107);
                    --timer;
                }
                // After loading, a mode with help shown redraws only the bottom 19 rows (y 97 to
                // 115). It blinks labels2[168] 10 frames on and 10 frames off.
                if (helpShown[gameMode - 9]) {
                    if (timer < 0) {
                        graphics.setClip(0, 97, 128, 19);
                        graphics.setColor(527397);
                        graphics.fillRect(0, 0, 128, 116);
                        if (gameMode != 12 && gameMode != 10) {
                            keysScreen.drawFrame(graphics, 0, 0, 0, 0, 0, 0);
                        } else {
                            keysScreen.drawFrame(graphics, 1, 0, 21, 0, 0, 0);
                        }
                        if (animTick % 20 < 10) {
                            fontSmall.setPalette(0);
                            fontSmall.drawTextLine(graphics, labels2[168], 64, 106, 17);
                        }
                    }
                } else if (timer < 0) {
                    // Without the help screen there is nothing to wait for. timer 4 is the leave
                    // signal, and setting it here lets the block below run in this same frame.
                    timer = 4;
                }
                // This block clears keysScreen and helpShown for the mode. In a game it relays the
                // piles and returns to menu 2 at cursorPos 13; otherwise it goes to state 3.
                if (timer == 4) {
                    keysScreen = null;
                    clearKeys();
                    inputMode = 0;
                    helpShown[gameMode - 9] = false;
                    if (inGame) {
                        if (gameMode != 12) {
                            for (int pile = 0; pile < columnCount; pile++) {
                                layoutPile(pile);
                            }
                        }
                        lastScreen = 2;
                        resetState();
                        cursorPos = 13;
                        menuScreen = 2;
                        handleEvent((byte) 2);
                        break;
                    }
                    handleEvent((byte) 3);
                }
                break;
            case 31:
                if (timer >= 0) {
                    finishDrag();
                    break;
                }
                if (emptySlot < columnCount) {
                    layoutPile(emptySlot);
                }
                // This applies only when the drag both started and ended on key 72 with cardLayout
                // 0. The hand is then redrawn at gridStartX + handOffset + 4 with cardLayout 1.
                if (cardLayout == 0 && emptySlot == 72 && previousKey == 72) {
                    dragX = gridStartX + handOffset + 4;
                    cardLayout = 1;
                    dragVisible = 1;
                    renderFrame();
                }
                // All four columnCounts at 13 means 4 × 13 = 52 cards placed; mode 10 instead
                // counts a waste pile of 52. Either one ends play with state 43.
                if (columnCounts[0] == 13 && columnCounts[1] == 13 && columnCounts[2] == 13 && columnCounts[3] == 13
                        || gameMode == 10 && wasteCount == 52) {
                    betPlaced = true;
                    renderFrame();
                    actionTriggered = false;
                    clearKeys();
                    handleEvent((byte) 43);
                } else if (tutorialActive && itemInfo[activeRow][0] == 2 && itemInfo[activeRow][2] == 48) {
                    emptySlot = previousKey;
                    advanceTutorial();
                } else {
                    // The move is recorded at activePile before emptySlot is restored to
                    // previousKey, so the entry keeps the slot the card was dropped into.
                    queuedEvents[activePile][0] = emptySlot;
                    queuedEvents[activePile][1] = activeIndex;
                    queuedEvents[activePile][2] = 1;
                    checkColumnFit();
                    emptySlot = previousKey;
                    lastScreen = 31;
                    handleEvent((byte) 33);
                }
                break;
            case 33:
                if (timer >= 0) {
                    // introShown is set on the first frame and again when timer runs out. At timer
                    // 10, helpPanel restarts sequence 2 at (86, 104).
                    if (timer == animSteps) {
                        introShown = 1;
                    }
                    renderFrame();
                    if (timer == 10) {
                        helpPanel.staticFrame = -1;
                        helpPanel.setSequence(2);
                        helpPanel.setPosition(86, 104);
                    }
                    helpPanel.paint(graphics);
                    --timer;
                    break;
                }
                introShown = 1;
                if (gameMode == 10) {
                    if (!checkDone()) {
                        activeIndex = defaultAction;
                        playMove(defaultAction);
                    } else {
                        handleEvent((byte) 35);
                    }
                } else if (gameMode == 12) {
                    if (checkAllPlaced()) {
                        clearKeys();
                        handleEvent((byte) 43);
                    } else if (isBoardClear()) {
                        handleEvent((byte) 35);
                    } else if (emptySlot < columnCount) {
                        showScreen((short) 2);
                    } else {
                        handleEvent((byte) 2);
                    }
                } else if (lastScreen == 31) {
                    // When tryPlaceCard(true) fails, betPlaced is set and the frame redrawn before
                    // moving on. activeIndex below 8 returns to screen 2, and higher values go to
                    // state 2.
                    if (!tryPlaceCard(true)) {
                        betPlaced = true;
                        renderFrame();
                        if (activeIndex < 8) {
                            showScreen((short) 2);
                        } else {
                            handleEvent((byte) 2);
                        }
                    } else if (confirmPending) {
                        handleEvent((byte) 2);
                    }
                } else {
                    handleEvent((byte) 2);
                }
                break;
            case 34:
                if (lastSubState == 1) {
                    graphics.setClip(0, 0, 128, 116);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 128, 116);
                    if (levelUnlocked[colorIndex]) {
                        levelSprites[colorIndex].setPalette(0);
                        levelSprites[colorIndex].drawFrame(graphics, 0, 0, -21, 0, 0, 0);
                        // The right arrow appears only for an unlocked level whose credit
                        // threshold, power(10, colorIndex + 1), is met.
                        if (credits >= power(10, colorIndex + 1)) {
                            arrowSprite.drawFrame(graphics, 6, 116, 105, 0, 0, 0);
                        }
                    } else {
                        levelSprites[colorIndex].setPalette(1);
                        levelSprites[colorIndex].drawFrame(graphics, 0, 0, -21, 0, 0, 0);
                    }
                    arrowSprite.drawFrame(graphics, 4, 4, 105, 0, 0, 0);
                    scrollArrows.drawFrame(graphics, 0, 1, 86, 0, 0, 0);
                    scrollArrows.drawFrame(graphics, 1, 115, 86, 0, 0, 0);
                    if (!levelUnlocked[colorIndex]) {
                        fontSmall.setPalette(3);
                        fillTiledBackground(graphics, 0, 22, 128, 24, 0);
                        fontSmall.drawMultilineText(graphics, labels2[81].toUpperCase(), 63, 25, 17);
                        fontSmall.setPalette(0);
                        fillTiledBackground(graphics, 18, 46, 92, 24, 0);
                        fontSmall.drawTextLine(graphics, labels2[69], 63, 50, 17);
                        fontSmall.setPalette(3);
                        fontSmall.drawTextLine(graphics, new StringBuffer().append(levelPrizes[colorIndex]).append("$").toString(), 63, 61, 17);
                    } else if (credits < power(10, colorIndex + 1)) {
                        fillTiledBackground(graphics, 0, 22, 128, 24, 0);
                        fontSmall.setPalette(3);
                        fontSmall.drawMultilineText(graphics, labels2[166].toUpperCase(), 63, 25, 17);
                        fontSmall.setPalette(0);
                        fillTiledBackground(graphics, 18, 46, 92, 24, 0);
                        fontSmall.drawTextLine(graphics, labels2[167], 62, 50, 17);
                        fontSmall.setPalette(3);
                        fontSmall.drawTextLine(graphics, new StringBuffer().append(power(10, colorIndex + 1)).append("$").toString(), 63, 61, 17);
                    }
                    // levelIds minus 9 picks the palette: 10, 11, 12 and 9 give 1, 2, 3 and 0.
                    scrollArrows.setPalette(levelIds[colorIndex] - 9);
                    scrollArrows.drawFrame(graphics, 2 + colorIndex, 110, 14, 0, 0, 0);
                    scrollArrows.setPalette(0);
                    fontSmall.setPalette(0);
                    fontSmall.drawTextLine(graphics, new StringBuffer().append(labels2[34].toUpperCase()).append(credits).append("$").toString(), 63, 73, 17);
                    for (int i = 0; i < 4; i++) {
                        // Tokens sit at x = 24 * (i + 1) - 6, that is 18, 42, 66 and 90. The
                        // selected colour's slot is then overdrawn with frame 4 + colorIndex.
                        betTokenSprite.drawFrame(graphics, i, 24 * (i + 1) - 6, 84, 0, 0, 0);
                    }
                    betTokenSprite.drawFrame(graphics, 4 + colorIndex, 24 * (colorIndex + 1) - 6, 84, 0, 0, 0);
                    lastSubState = 0;
                } else if (!levelUnlocked[colorIndex]) {
                    graphics.setClip(0, 24, 128, 24);
                    levelSprites[colorIndex].drawFrame(graphics, 0, 0, -21, 0, 0, 0);
                    fillTiledBackground(graphics, 0, 22, 128, 24, 0);
                    fontSmall.setPalette(3);
                    if (animTick % 14 < 7) {
                        fontSmall.drawMultilineText(graphics, labels2[81].toUpperCase(), 63, 25, 17);
                    }
                    scrollArrows.setPalette(levelIds[colorIndex] - 9);
                    scrollArrows.drawFrame(graphics, 2 + colorIndex, 110, 14, 0, 0, 0);
                    scrollArrows.setPalette(0);
                } else if (credits < power(10, colorIndex + 1)) {
                    graphics.setClip(0, 24, 128, 24);
                    levelSprites[colorIndex].drawFrame(graphics, 0, 0, -21, 0, 0, 0);
                    fillTiledBackground(graphics, 0, 22, 128, 24, 0);
                    fontSmall.setPalette(3);
                    if (animTick % 14 < 7) {
                        fontSmall.drawMultilineText(graphics, labels2[166], 63, 25, 17);
                    }
                    scrollArrows.setPalette(levelIds[colorIndex] - 9);
                    scrollArrows.drawFrame(graphics, 2 + colorIndex, 110, 14, 0, 0, 0);
                    scrollArrows.setPalette(0);
                }
                break;
            case 35:
                if (lastSubState == 1) {
                    renderFrame();
                    // language must be set before this state, since compareTo on null throws. "EN"
                    // and "GER" fit on one line; other languages wrap labels2[80] at 124 pixels in
                    // a taller box, 41 high instead of 30.
                    if (language.compareTo("EN") == 0 || language.compareTo("GER") == 0) {
                        drawGradientBox(1, 43, 125, 30);
                        fontSmall.setPalette(2);
                        fontSmall.drawTextLine(graphics, labels2[80], 64, 49, 17);
                        fontMedium.setPalette(1);
                        fontMedium.drawTextLine(graphics, labels2[52], 64, 64, 17);
                        fontMedium.setPalette(0);
                    } else {
                        drawGradientBox(1, 37, 125, 41);
                        fontMedium.setPalette(1);
                        fontSmall.drawTextLine(graphics, fontSmall.wrapText(labels2[80], 124), 64, 43, 17);
                        fontMedium.setPalette(1);
                        fontMedium.drawTextLine(graphics, labels2[52], 64, 69, 17);
                        fontMedium.setPalette(0);
                    }
                }
                break;
            case 36:
            case 39:
            case 56:
                if (lastSubState == 1) {
                    renderFrame();
                    fontSmall.setPalette(2);
                    if (gameState == 56) {
                        // The panel is bottom-aligned. With helpHeight 30, the clip starts at y 85
                        // and is 31 high, the box starts at 86 and is 28 high, and the text starts
                        // at 90.
                        graphics.setClip(0, 116 - (LocaleSettings.helpHeight + 1), 128, LocaleSettings.helpHeight + 1);
                        drawGradientBox(1, 116 - LocaleSettings.helpHeight, 125, LocaleSettings.helpHeight - 2);
                        fontSmall.drawTextLine(graphics, fontSmall.wrapText(labels2[170], 124), 63, 116 - (LocaleSettings.helpHeight - 4), 17);
                    } else {
                        graphics.setClip(0, 86, 128, 30);
                        drawGradientBox(1, 87, 125, 27);
                        fontSmall.drawTextLine(graphics, gameState == 39 ? labels2[78] : labels2[72], 63, 91, 17);
                    }
                    fontSmall.drawTextLine(graphics, labels2[74], 17, 104, 17);
                    fontSmall.drawTextLine(graphics, labels2[73], 128 - (5 + LocaleSettings.marginRight), 104, 17);
                    fontSmall.setPalette(0);
                    lastSubState = 0;
                }
                break;
            case 37:
                if (lastSubState == 1) {
                    // This uses the same bottom-aligned layout as state 56, sized by panelHeightA.
                    graphics.setClip(0, 116 - (LocaleSettings.panelHeightA + 1), 128, LocaleSettings.panelHeightA + 1);
                    drawGradientBox(1, 116 - LocaleSettings.panelHeightA, 125, LocaleSettings.panelHeightA - 2);
                    fontSmall.setPalette(2);
                    fontSmall.drawMultilineText(graphics, fontSmall.wrapText(labels2[42], 124), 63, 116 - (LocaleSettings.panelHeightA - 4), 17);
                    fontSmall.drawTextLine(graphics, labels2[74], 17, 104, 17);
                    fontSmall.drawTextLine(graphics, labels2[73], 128 - (5 + LocaleSettings.marginRight), 104, 17);
                    lastSubState = 0;
                }
                break;
            case 38:
                if (lastSubState == 1) {
                    if (inputMode == 0) {
                        renderFrame();
                    }
                    graphics.setClip(0, 116 - (LocaleSettings.panelHeightB + 1), 128, LocaleSettings.panelHeightB + 1);
                    drawGradientBox(1, 116 - LocaleSettings.panelHeightB, 125, LocaleSettings.panelHeightB - 2);
                    fontSmall.setPalette(2);
                    fontSmall.drawTextLine(graphics, autoMode || hasDelta ? fontSmall.wrapText(labels2[77], 124) : fontSmall.wrapText(labels2[76], 124), 63, 116 - (LocaleSettings.panelHeightB - 4), 17);
                    fontSmall.drawTextLine(graphics, labels2[74], 17, 104, 17);
                    fontSmall.drawTextLine(graphics, labels2[73], 128 - (5 + LocaleSettings.marginRight), 104, 17);
                    lastSubState = 0;
                }
                break;
            case 40:
                if (lastSubState == 1) {
                    graphics.setClip(0, 116 - (LocaleSettings.panelHeightC + 1), 128, LocaleSettings.panelHeightC + 1);
                    drawGradientBox(1, 116 - LocaleSettings.panelHeightC, 125, LocaleSettings.panelHeightC - 2);
                    fontSmall.setPalette(3);
                    fontSmall.drawMultilineText(graphics, fontSmall.wrapText(labels2[79], 124), 63, 116 - (LocaleSettings.panelHeightC - 4), 17);
                    fontSmall.drawTextLine(graphics, labels2[74], 17, 104, 17);
                    fontSmall.drawTextLine(graphics, labels2[73], 128 - (5 + LocaleSettings.marginRight), 104, 17);
                    fontSmall.setPalette(0);
                    lastSubState = 0;
                }
                break;
            case 42:
                dragVisible = 0;
                renderFrame();
                if ((optionFlags & 1) == 0) {
                    drawHud();
                }
                // Every 30 frames betStage goes from 0 to 1. The next 30 frames end this state and
                // open state 25 with the drag layer shown again.
                if (animTick == 30) {
                    animTick = 0;
                    if (betStage < 1) {
                        betStage++;
                    } else {
                        dragVisible = 1;
                        handleEvent((byte) 25);
                    }
                }
                // labels2 and wheelSegments share the index colorIndex * 2 + betStage. For
                // example, colorIndex 2 with betStage 1 gives labels2[107] and row 5, whose first
                // value is the box x.
                drawLabelBox(graphics, fontMedium, 0, fontMedium.wrapText(labels2[102 + colorIndex * 2 + betStage], 82), wheelSegments[colorIndex * 2 + betStage][0], 113, 102, false, true);
                break;
            case 43:
                if (gameMode != 9 && gameMode != 11) {
                    // spiral the cards outwards until the angle passes its limit
                    drawCard((byte) (sparkFrames[animTick % sparkFrames.length] - 1),
                            offsetX + (slideStep * sinDegrees(slideDelay) >> 8) / 10,
                            offsetY + (slideStep * cosDegrees(slideDelay) >> 8) / 10, false);
                    // The radius grows by 10 and the angle by 50 each frame. If both start at 0,
                    // the angle passes 7000 on frame 141, which moves to state 44.
                    slideStep += 10;
                    slideDelay += 50;
                    if (slideDelay > 7000) {
                        handleEvent((byte) 44);
                    }
                    break;
                }
                popupWidget.paint(graphics);
                // Each time popupWidget wraps to frame 0, it moves one column right (cardWidth +
                // columnGap per step) and takes the next sequence. buttonSprite alternates between
                // palette 2 and palette 0. After the fourth step the counter resets and state 58
                // follows.
                if (popupWidget.frameNo == 0) {
                    spinCount++;
                    if (spinCount % 2 == 1) {
                        buttonSprite.setPalette(2);
                    } else {
                        buttonSprite.setPalette(0);
                    }
                    popupWidget.altFrame = -1;
                    popupWidget.staticFrame = -1;
                    popupWidget.setSequence(spinCount);
                    popupWidget.setPosition(anchorX + spinCount * (cardWidth + columnGap), freeBaseY + 80);
                    if (spinCount == 4) {
                        clearKeys();
                        handleEvent((byte) 58);
                        spinCount = 0;
                    }
                }
                break;
            case 44:
                System.out.println("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa");
                graphics.setClip(2, 46, 124, 25);
                drawGradientBox(1, 46, 125, 35);
                try {
                    // The sheet is created on first use and kept. Any exception while loading or
                    // drawing is caught and only a garbage collection is requested, so the frame
                    // still finishes.
                    if (jackpotSprite == null) {
                        jackpotSprite = new SpriteSheet();
                        jackpotSprite.loadWithFlags("/jackpot", true, false);
                    }
                    // The jackpot blinks 10 frames on and 10 frames off over the full-screen clip.
                    if (animTick % 20 < 10) {
                        graphics.setClip(0, 0, 128, 116);
                        jackpotSprite.drawFrame(graphics, 0, 40, 50, 0, 0, 0);
                    }
                } catch (Exception ex) {
                    System.gc();
                }
                break;
            case 45:
                if (timer >= 0) {
                    switch (timer) {
                        case 0:
                            // This picks where the cursor lands on return. Coming from state 28,
                            // or with exitState set, it goes to menu 1 on the current gameMode;
                            // coming from 26, it goes to item 1 of menu 0. A pending state 34 is
                            // entered once and replaced by 11. Otherwise it lands in menu 0 on
                            // item 1 when bit 8 of optionFlags is set, else on item 0.
                            if (lastScreen == 28) {
                                menuScreen = 1;
                                cursorPos = gameMode;
                                cursorSprite.frameNo = 2;
                                cursorSprite.setSequence(0);
                                break;
                            }
                            if (lastScreen == 26) {
                                menuScreen = 0;
                                cursorPos = 1;
                                break;
                            }
                            if (pendingScreen == 34) {
                                handleEvent((byte) 34);
                                pendingScreen = 11;
                                break;
                            }
                            if (exitState != 0) {
                                menuScreen = 1;
                                cursorPos = gameMode;
                                cursorSprite.frameNo = 2;
                                cursorSprite.setSequence(0);
                                break;
                            }
                            menuScreen = 0;
                            if (lastScreen == 28) {
                                cursorPos = 3;
                                break;
                            }
                            if ((optionFlags & 8) != 0) {
                                cursorPos = 1;
                                break;
                            }
                            cursorPos = 0;
                            break;
                        case 1:
                            resumeGame();
                            actionTriggered = false;
                            break;
                        case 2:
                            restoreBoard();
                            break;
                        // This step runs first when timer starts at 3: it paints the loading
                        // label, then saves with slot 3 before the board is restored.
                        case 3:
                            graphics.setClip(0, 0, 128, 116);
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 128, 116);
                            fontMedium.setPalette(2);
                            fontMedium.drawTextLine(graphics, labels2[35].toUpperCase(), LocaleSettings.titleX, 97, 17);
                            fontMedium.setPalette(0);
                            saveGame((byte) 3);
                            break;
                        default:
                            break;
                    }
                    drawProgressBar(graphics, animSteps - timer, animSteps, 104);
                    --timer;
                    break;
                }
                if (lastScreen == 46) {
                    handleEvent((byte) 57);
                } else if (exitRequested2) {
                    handleEvent((byte) 57);
                } else {
                    exitState = 1;
                    handleEvent((byte) 11);
                }
                // exitRequested2 is cleared whichever branch ends the state.
                exitRequested2 = false;
                break;
            case 46:
                if (lastState == 1) {
                    graphics.setClip(11, 34, 81, 84);
                    backgroundSprite.drawFrame(graphics, 0, 0, 0, 0, 0, 0);
                    badgeSprite.drawFrame(graphics, flipped ? 0 : 1, 128, 116, 0, 0, 0);
                    drawOutlinedText(labels2[29], 93, 111);
                    lastState = 0;
                }
                graphics.setClip(11, 34, 81, 84);
                backgroundSprite.drawFrame(graphics, 0, 0, 0, 0, 0, 0);
                if (animTick % 10 < 5) {
                    fontSmall.setPalette(3);
                    fontSmall.drawMultilineText(graphics, fontSmall.wrapText(labels2[54], 80), 51, 48, 17);
                }
                break;
            case 49:
                if (lastSubState == 1) {
                    paintScreen();
                    graphics.setClip(0, 75, 128, 40);
                    drawGradientBox(1, 76, 125, 38);
                    fontSmall.setPalette(3);
                    fontSmall.drawTextLine(graphics, labels2[55].toUpperCase(), 64, 91, 17);
                    drawOutlinedText(labels2[29], 95, 106);
                    lastSubState = 0;
                }
                break;
            case 50:
                if (lastSubState == 1) {
                    graphics.setClip(0, 0, 128, 116);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 128, 116);
                    drawGradientBox(1, 44, 125, 27);
                    fontSmall.setPalette(2);
                    fontSmall.drawMultilineText(graphics, fontSmall.wrapText(labels2[150], 124), 64, 49, 17);
                    fontSmall.drawTextLine(graphics, labels2[74], 17, 104, 17);
                    fontSmall.drawTextLine(graphics, labels2[73], 128 - (5 + LocaleSettings.marginRight), 104, 17);
                    fontSmall.setPalette(0);
                    lastSubState = 0;
                }
                break;
            case 51:
                if (timer >= 0) {
                    switch (timer) {
                        case 2: {
                            badgeSprite = null;
                            // The sequence is read before actionButton is set to null, because
                            // reading it afterwards would dereference null. The new Sprite built
                            // on the reloaded sheet resumes that sequence.
                            int savedSequence = actionButton.sequence;
                            actionButton = null;
                            badgeSprite = new SpriteSheet();
                            badgeSprite.loadWithFlags(new StringBuffer().append("/croupier").append(colorIndex).toString(), true, false);
                            badgeSprite.buildCacheImages(0, 0, -1, -1);
                            // With croupierY 44 this gives 116 - 44 = 72, the y where actionButton
                            // is placed.
                            croupierOffset = 116 - croupierY[colorIndex];
                            actionButton = new Sprite(badgeSprite);
                            actionButton.setPosition(-1, croupierOffset);
                            actionButton.staticFrame = -1;
                            actionButton.altFrame = -1;
                            actionButton.setSequence(savedSequence);
                            levelBanner.setPalette(colorIndex);
                            break;
                        }
                        case 3:
                            labels = null;
                            graphics.setClip(0, 0, 128, 116);
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 128, 116);
                            fontMedium.setPalette(2);
                            fontMedium.drawTextLine(graphics, labels2[35].toUpperCase(), LocaleSettings.titleX, 97, 17);
                            fontMedium.setPalette(0);
                            break;
                        default:
                            break;
                    }
                    drawProgressBar(graphics, animSteps - timer, animSteps, 104);
                    --timer;
                    break;
                }
                graphics.setClip(0, 0, 128, 116);
                betPlaced = true;
                renderFrame();
                cursorPos = 2;
                menuScreen = 0;
                gameHost.playSound(0);
                handleEvent((byte) 11);
                lastSubState = 1;
                break;
            case 53:
                if (timer >= 0) {
                    finishRound();
                } else if (tutorialActive && itemInfo[activeRow][0] == 2 && (itemInfo[activeRow][2] == 53
                        || itemInfo[activeRow][2] == 48)) {
                    advanceTutorial();
                } else {
                    handleEvent((byte) 2);
                }
                break;
            case 54:
                graphics.setClip(0, 0, 128, 116);
                graphics.drawImage(cursorImage, 0, 0, 20);
                if (overlay == null) {
                    overlay = new SpriteSheet();
                    overlay.loadWithFlags("/splash2", true, false);
                    overlay.buildCacheImages(0, 0, -1, -1);
                }
                overlay.drawFrame(graphics, 0, 18, 41, 0, 0, 0);
                if (animTick % 10 < 5) {
                    fontSmall.setPalette(2);
                    // Anchor 3 is Graphics.HCENTER | Graphics.VCENTER, so the text is centred on
                    // (64, 81).
                    fontSmall.drawMultilineText(graphics, labels2[168], 64, 81, 3);
                }
                break;
            case 55:
                if (lastSubState == 1) {
                    renderFrame();
                    graphics.setClip(0, 86, 128, 30);
                    drawGradientBox(1, 87, 125, 27);
                    fontSmall.setPalette(2);
                    fontSmall.drawTextLine(graphics, labels2[169], 64, 91, 17);
                    fontSmall.drawTextLine(graphics, labels2[74], 17, 104, 17);
                    fontSmall.drawTextLine(graphics, labels2[73], 128 - (5 + LocaleSettings.marginRight), 104, 17);
                    fontSmall.setPalette(0);
                    lastSubState = 0;
                }
                break;
            case 57:
                if (lastState == 1) {
                    graphics.setClip(0, 0, 128, 116);
                    // chipIndex picks the level sheet; it must be 0 to 3 to index levelSprites.
                    levelSprites[chipIndex].drawFrame(graphics, 0, 0, -21, 0, 0, 0);
                    drawOutlinedText(labels2[29], 93, 111);
                    lastState = 0;
                }
                graphics.setClip(0, 80, 128, 26);
                levelSprites[chipIndex].drawFrame(graphics, 0, 0, -21, 0, 0, 0);
                if (animTick % 10 < 5) {
                    fontSmall.setPalette(0);
                    fontSmall.drawMultilineText(graphics, labels2[171], 64, 90, 17);
                }
                graphics.setClip(0, 0, 128, 116);
                break;
            case 58:
                clearKeys();
                handleEvent((byte) 44);
                break;
            default:
                break;
        }
        // Every state that breaks out of the switch advances animTick, and the blink tests (% 10,
        // % 14, % 20) depend on it.
        animTick++;
        // copy the back buffer to the screen when drawing went off-screen
        if (screen != graphics && graphics != null) {
            // Anchor 0x10 | 4 is Graphics.TOP | Graphics.LEFT. The copy is skipped when paint is
            // handed the backing store itself.
            screen.drawImage(backgroundImage, 0, 0, 0x10 | 4);
        }
    }

}
