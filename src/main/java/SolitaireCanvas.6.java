/*
 * Runs a card solitaire game on a 132×176 MIDP GameCanvas, with paint acting as a per-frame state
 * machine keyed on gameState. Each call runs only the branch for the current state. Multi-frame
 * stages count animStep down and do one step of animation or loading per frame; once animStep is
 * negative they choose the next state through setState. Most drawing goes to screenGraphics, and
 * at the end of the frame backBuffer is drawn onto the display graphics. The static fields carry
 * game, menu, theme, betting, sound and tutorial state from one frame to the next, and gameMode
 * values 9 to 12 select different deal and move animations.
 */
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Every field below is static, so the game, menu and theme state is shared by all instances of
 * this canvas and kept for as long as the class stays loaded.
 */
public class SolitaireCanvas extends GameCanvas implements Runnable {
    public static boolean stopped = false;
    public static boolean active = false;
    public static boolean pauseRequested = false;
    public static boolean paused = false;
    /**
     * Frames left before a deal in progress is abandoned and restarted. State 3 sleeps 100 ms for
     * each frame it counts down, so a value of 10 delays the restart by about one second.
     */
    public static int restartCountdown = 0;
    public static int tickCount = 0;
    public static int scrollOffset = 0;
    public static boolean relayActive = true;
    public static boolean running = true;
    public static boolean dirty = false;
    /**
     * Starts true so the first frame of state 44 plays track 17 once and then clears the flag;
     * later frames of that state skip the sound.
     */
    public static boolean jackpotSoundPending = true;
    public static boolean muted = false;
    public static long freeMemory = 0L;
    public static long targetFrameTimeMs = 10L;
    public static boolean autoMoving = false;
    public static boolean leftRightColor = false;
    /**
     * State to return to after a pause or dialog. Several branches also test it to tell where
     * control came from, for example 31 after an auto-move or 28 and 26 when rebuilding the menus.
     */
    public static byte previousState = 2;
    public static int savedStep;
    public static String message;
    public static boolean fullRedraw;
    /**
     * One entry per play mode, indexed by gameMode - 9 (mode 9 is entry 0, mode 12 is entry 3).
     * State 30 shows the keys screen and waits for a key only while the entry is true, then clears
     * it.
     */
    public static boolean[] showKeysScreen = new boolean[4];
    public static int eventCount = 0;
    public static boolean themeScreenFirstDraw = true;
    public static boolean priceShown = false;
    public static byte themeIndex;
    public static byte lastUnlockedTheme;
    public static boolean flashOn;
    public static byte newThemeIndex = 0;
    /**
     * Four packed 0xRRGGBB colour values; they are not read anywhere in paint.
     */
    public static int[] backgroundColors = {95488, 10354688, 10387712, 14238};
    /**
     * Four entries indexed by themeIndex; the theme shop draws the selected one with palette 0
     * when unlocked and palette 1 when locked.
     */
    public static BitmapFont[] themeImages = new BitmapFont[4];
    public static BitmapFont jackpotImage = null;
    public static BitmapFont draggedPile = null;
    public static BitmapFont auxSprite;
    public static Image overlayImage;
    public static BitmapFont keysScreenSprite;
    public static boolean gameStarted;
    public static boolean tutorialActive;
    public static boolean dealing;
    public static int score;
    public static boolean needsRepaint;
    public static boolean bonusAwarded;
    public static boolean showDealerNext;
    public static boolean repeatMove;
    public static boolean busy;
    public static boolean followUpPending;
    public static boolean cueSet;
    public static boolean redrawNeeded;
    public static boolean croupierAltFrame;
    public static boolean inGame;
    public static byte queuedTarget;
    public static byte returnSlot;
    public static BitmapFont splashSprite;
    public static BitmapFont fontSprite;
    public static BitmapFont titleFont;
    public static BitmapFont smallFont;
    public static BitmapFont speechBubbleSprite;
    public static BitmapFont croupierImage;
    public static BitmapFont iconSprite;
    public static BitmapFont themeButtonSprite;
    public static BitmapFont panelSprite;
    public static BitmapFont betMeterSprite;
    public static BitmapFont themedSprite;
    public static BitmapFont cornerSprite;
    public static BitmapFont frameSprite;
    public static BitmapFont pageDotsSprite;
    public static BitmapFont themePreviewSprite;
    public static BitmapFont croupierBackdrop;
    public static BitmapFont newCardsetSprite;
    public static BitmapFont overlaySprite;
    public static Frame chipPileAnimation;
    public static Frame croupierAnimation;
    public static Frame handAnimation;
    public static Frame introAnimation;
    public static Frame dealerAnim;
    public static Frame cardsetAnimation;
    public static Frame dealerTalkAnimation;
    public static String[] labels;
    public static String[] tutorialTexts;
    public static byte gameMode;
    public static Image splashImage;
    public static Image background;
    public static Image backBuffer;
    public static Image tableBackground;
    public static Graphics screenGraphics;
    /**
     * Nineteen MIDI players indexed by track number, built together with midiStreams when a free
     * game finishes dealing in state 3. Only tracks 0 to 7 are prefetched.
     */
    private static Player[] players = new Player[19];
    static InputStream[] midiStreams = new InputStream[19];
    /**
     * Starts at -1 and is passed to stopTrack before the game starts, after the bet is paid, and
     * while the keys screen or theme shop is shown.
     */
    static int currentTrack = -1;
    public static int resultCounter;
    public static int introLine;
    public static boolean bonusScreenPending;
    public static int arrowOffset;
    public static int auxCounter = 0;
    public static int[][] introBubbleLayout = {{35, 85, 70}, {35, 90, 67}, {33, 110, 45}, {35, 100, 53}, {37, 90, 70}, {37, 112, 47},
            {33, 113, 40}, {33, 73, 83}};
    public static boolean[] croupierIntroSeen;
    public static boolean[] themeUnlocked;
    /**
     * Price shown in the theme shop for each locked theme, indexed by themeIndex; theme 3 shows
     * "100000$".
     */
    public static int[] themePrices = {0, 1000, 10000, 100000};
    /**
     * Indexed by themeIndex. Subtracting 9 gives the palette used for the theme's button, so
     * themes 0 to 3 use palettes 1, 2, 3 and 0.
     */
    public static int[] themeGameModes = {10, 11, 12, 9};
    /**
     * Indexed by themeIndex. State 51 places the croupier at croupierY = 176 - height, so theme 0
     * puts it at y 127.
     */
    public static int[] croupierHeights = {49, 46, 50, 46};
    public static int croupierY;
    public static byte betIndex;
    /**
     * Nine base bets for betIndex 0 to 8. Each is scaled by intPower(10, themeIndex) both when it
     * is shown on the bet screen and when it is deducted from coins.
     */
    public static int[] betTable = {10, 20, 35, 50, 65, 80, 100, 115, 135};
    /**
     * First and last menuSelection value for each menuId. The difference between the selection and
     * the first value decides whether the up and down scroll arrows are drawn.
     */
    public static byte[][] menuRanges = {{0, 8}, {9, 12}, {13, 18}, {19, 24}, {25, 33}, {34, 35}, {36, 40}, {41, 45}};
    public static byte gameState;
    public static byte returnToModeMenu;
    public static byte nextState;
    public static byte menuSelection;
    public static byte tutorialStep;
    public static byte[][] tutorialSteps;
    public static byte repeatCount;
    public static byte[] foundationCounts;
    public static byte columnCount;
    public static byte dealPhase;
    public static byte[] moveSlots;
    public static byte modeFlag;
    public static byte wasteCount;
    public static byte subState;
    public static int minScoreLimit;
    public static int frameCount;
    public static int animEndStep;
    public static int animStep;
    public static byte rowIndex;
    public static byte cursorTarget;
    public static byte dealerVisible;
    public static byte cursorVisible;
    public static byte highlightIndex;
    public static byte redrawFlag;
    public static byte previousSource;
    public static byte sourceIndex;
    public static byte targetSlot;
    public static int dealerFrame;
    public static byte anchorSlot;
    public static byte cursorHeld;
    /**
     * Starting balance, which is compared against theme prices and bets and reduced when a bet is
     * paid.
     */
    public static int coins = 100;
    public static byte pendingMoves;
    public static byte fullRepaint;
    public static byte redrawScreen;
    /**
     * Bit field tested with masks 1, 4, 8 and 0x40. The initial value 65 sets bits 0x40 and 1, so
     * the hint timer in state 2 is on and croupier animation in state 42 is off.
     */
    public static byte flags = 65;
    public static byte menuId;
    /**
     * -1 until the keys screen sets it to 0. The menu branch uses the layout restored from
     * tableBackground only when it is 1, and solid-filled arrow cells otherwise.
     */
    public static byte menuStyle = -1;
    public static boolean casinoSessionStarted;
    public static boolean freeGameStarted;
    public static int idleTicks;
    public static int dealtCount = 0;
    public static int cellWidth;
    public static int cellGap;
    public static int foundationX;
    public static int foundationY;
    public static boolean dealPending;
    static int celebrationStep;
    static int introTicks = 0;
    static int[] workBuffer = null;
    /**
     * Starts at -1 so the first intro frame increments it to 0 and clears the screen exactly once.
     */
    public static int loadingFrame = -1;

    /**
     * Called once per frame. Only the branch for gameState runs, and most branches draw into
     * screenGraphics. Unless a branch returns early, frameCount is incremented and the back buffer
     * is copied to the display at the end. Many blinking effects derive their timing from
     * frameCount, so an early return also pauses their timing for that frame.
     */
    public void paint(Graphics graphics) {
        // Collect garbage when free memory runs low
        freeMemory = Runtime.getRuntime().freeMemory();
        // Below 200000 bytes free, a collection is requested every frame until memory recovers.
        if (freeMemory < 200000L) {
            System.gc();
        }
        switch (gameState) {
            // Intro sequence drawn straight onto the display graphics. drawIntro runs on frames 0
            // to 44, and after frame 44 the splash image is released and loading moves to state
            // 21.
            case 1:
                loadingFrame++;
                if (loadingFrame == 0) {
                    graphics.setClip(0, 0, 132, 176);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 132, 176);
                }
                drawIntro(graphics);
                // Checked after drawIntro, so frame 44 is still drawn before the state changes.
                if (loadingFrame > 43) {
                    splashImage = null;
                    setState((byte) 21);
                }
                break;
            // Main play state: the optional timer, a frame of the table, the timed hint, sound
            // cues, and then a check for a pause request.
            case 2:
                if ((flags & 4) != 0) {
                    updateTimer();
                }
                renderFrame();
                // With bit 0x40 set, introTicks counts frames in play. Tick 15 prepares the hint,
                // and ticks 16 to 74 redraw the table and hint, so the hint stays on screen for 59
                // frames.
                if ((flags & 0x40) != 0) {
                    introTicks++;
                    if (introTicks == 15) {
                        updateHintState();
                    }
                    if (introTicks > 15 && introTicks < 75) {
                        drawTable();
                        drawHint(screenGraphics);
                    }
                }
                updateSoundCue();
                // The pause request is handled after the frame is drawn. previousState is set to 2
                // so the menu can come back to play.
                if (pauseRequested) {
                    previousState = 2;
                    setState((byte) 11);
                    pauseRequested = false;
                }
                break;
            // Deal stage. While animStep is non-negative, one deal step for the current gameMode
            // runs each frame; once it goes negative, the finishing code below lays out the table
            // and chooses between betting and free play.
            case 3:
                if (animStep >= 0) {
                    // A pending restart counts down by one per frame, sleeping 100 ms each time,
                    // and paint itself blocks for that long.
                    if (restartCountdown > 0) {
                        restartCountdown--;
                        try {
                            Thread.sleep(100L);
                        } catch (Exception ignored) {}
                        // On reaching zero, the step is saved in savedStep, the menu is set to id
                        // 2 with selection 13, the game is reset and state 3 is requested again.
                        // The return skips the frameCount increment and the back-buffer copy for
                        // this frame.
                        if (restartCountdown == 0) {
                            setState((byte) 11);
                            previousState = gameState;
                            savedStep = animStep;
                            menuId = 2;
                            menuSelection = 13;
                            reset(true);
                            setState((byte) 3);
                            return;
                        }
                    }
                    // Each play mode has its own deal animation; any other gameMode draws nothing
                    // during the deal.
                    switch (gameMode) {
                        case 9:
                            dealNext();
                            break;
                        case 10:
                            animateDealAlt();
                            break;
                        case 11:
                            animateDeal();
                            break;
                        case 12:
                            dealFaceUp();
                            break;
                        default:
                            break;
                    }
                    break;
                }
                // Mode 12 does not lay out its columns here. This exclusion repeats wherever
                // columns are laid out.
                if (gameMode != 12) {
                    for (int i = 0; i < columnCount; i++) {
                        layoutColumn(i);
                    }
                }
                cursorTarget = -1;
                cursorVisible = 1;
                // With bit 8 of flags set, dealing leads to a bet instead of straight play. Coming
                // from any state but 36, the bet is reset to the lowest entry and the croupier
                // intro (42) or the bet screen (25) follows. Coming back from 36, the scaled bet
                // is paid and play starts.
                if ((flags & 8) != 0) {
                    casinoSessionStarted = true;
                    if (previousState != 36) {
                        betIndex = 0;
                        if (!croupierIntroSeen[themeIndex]) {
                            setState((byte) 42);
                        } else {
                            setState((byte) 25);
                        }
                    } else {
                        // For example, betIndex 2 draws betTable entry 35 and multiplies it by
                        // intPower(10, themeIndex) before subtracting it from coins.
                        coins -= betTable[betIndex] * intPower(10, themeIndex);
                        stopTrack(currentTrack);
                        clearEvents();
                        setState((byte) 2);
                    }
                } else {
                    freeGameStarted = true;
                    clearEvents();
                    setState((byte) 2);
                    // Declared outside the try so that, if any track fails to load, the loop stops
                    // at that track and later slots stay unfilled. Because the exception is
                    // swallowed, play continues without them.
                    int track = 0;
                    try {
                        // Load and realize all MIDI tracks; the first eight are prefetched
                        for (; track < 19; track++) {
                            String fileName = new StringBuffer().append("/").append(track).append(".mid").toString();
                            // The class used for the lookup does not matter: the path starts with
                            // "/", so Class.getResourceAsStream resolves it from the root of the
                            // application jar.
                            midiStreams[track] = "a".getClass().getResourceAsStream(fileName);
                            players[track] = Manager.createPlayer(midiStreams[track], "audio/midi");
                            players[track].realize();
                            if (track < 8) {
                                players[track].prefetch();
                            }
                        }
                    } catch (Exception ignored) {}
                }
                // Set to 1 after dealing; state 12 compares animStep against this value to detect
                // its first frame.
                animEndStep = 1;
                // Only free play saves state 9 at this point; betting flows reach play through
                // states 25 or 42 first.
                if ((flags & 8) == 0) {
                    saveState((byte) 9);
                }
                workBuffer = null;
                break;
            // Move animation. Mode 12 has its own single and repeated variants, and repeatMove
            // chooses between single and repeated in both cases.
            case 4:
                if (animStep >= 0) {
                    if (gameMode != 12) {
                        if (!repeatMove) {
                            animateMove();
                            break;
                        }
                        animateRepeatedMove();
                        break;
                    }
                    if (!repeatMove) {
                        animateFortressMove();
                        break;
                    }
                    animateFortressRepeatedMove();
                    break;
                }
                // When the current tutorial step's first entry is 2 and its third is 53 or 48,
                // finishing the move only advances the tutorial and redraws; the checks below are
                // skipped for this frame.
                if (tutorialActive && tutorialSteps[tutorialStep][0] == 2
                        && (tutorialSteps[tutorialStep][2] == 53 || tutorialSteps[tutorialStep][2] == 48)) {
                    nextTutorialStep();
                    renderFrame();
                    break;
                }
                // When the cursor was released and no idle ticks have been counted, the cursor is
                // taken back and sent to slot 72 from anchorSlot, and the state is left as
                // layoutCursor sets it up.
                if (cursorHeld == 0 && idleTicks == 0) {
                    cursorHeld = 1;
                    targetSlot = 72;
                    layoutCursor(anchorSlot);
                    break;
                }
                // Since && binds tighter than ||, this reads (mode 10 and noMovesLeft) or (mode 12
                // and fortressNoMovesLeft). Either case shows the no-moves message in state 35,
                // and modes 9 and 11 always continue play.
                if (gameMode == 10 && noMovesLeft() || gameMode == 12 && fortressNoMovesLeft()) {
                    setState((byte) 35);
                    break;
                }
                setState((byte) 2);
                break;
            case 5:
                // animateCursor runs only for steps 0 to 5. This branch never changes state
                // itself.
                if (animStep >= 0 && animStep <= 5) {
                    animateCursor();
                }
                break;
            // Selection animation. After it ends, at most one follow-up is chosen in priority
            // order: bonus screen, pending follow-up slot, next repeated move, or back to play.
            case 6:
                if (animStep >= 0) {
                    stepAnimation();
                    break;
                }
                if (bonusScreenPending) {
                    bonusScreenPending = false;
                    setState((byte) 41);
                } else if (followUpPending) {
                    selectSlot();
                    followUpPending = false;
                } else if (repeatMove) {
                    // A finished repetition goes to state 4. Otherwise one pending move is used up
                    // and the cursor animation in state 5 runs again.
                    if (repeatCount == 0) {
                        setState((byte) 4);
                    } else {
                        pendingMoves--;
                        setState((byte) 5);
                    }
                } else {
                    setState((byte) 2);
                }
                // These three tutorial checks run after the state choice above and are independent
                // ifs. Each tests tutorialStep as it stands after any earlier nextTutorialStep
                // call in the same frame.
                if (tutorialActive && tutorialSteps[tutorialStep][0] == 1 && sourceIndex == tutorialSteps[tutorialStep][2]) {
                    nextTutorialStep();
                }
                if (tutorialActive && tutorialSteps[tutorialStep][0] == 2 && tutorialSteps[tutorialStep][2] == 52) {
                    nextTutorialStep();
                }
                if (tutorialActive && tutorialSteps[tutorialStep][0] == 2 && tutorialSteps[tutorialStep][2] == 54) {
                    nextTutorialStep();
                }
                break;
            // Move completion for every mode except 12, which goes straight back to play.
            case 7:
                if (gameMode != 12) {
                    if (animStep >= 0) {
                        finishMove();
                        break;
                    }
                    // The pre-decrement only runs when repeatMove is true because of
                    // short-circuiting. With repeatCount 3, two more repetitions pass through
                    // state 9 before the count reaches 0.
                    if (repeatMove && --repeatCount > 0) {
                        setState((byte) 9);
                        break;
                    }
                    // Parsed as (queuedTarget != -1 and no follow-up pending) or repeatMove. The
                    // queued target becomes the cursor target, busy is set, and the queue is
                    // cleared so the same target is not used twice.
                    if (queuedTarget != -1 && !followUpPending || repeatMove) {
                        followUpPending = true;
                        targetSlot = queuedTarget;
                        busy = true;
                        layoutCursor(anchorSlot);
                        queuedTarget = -1;
                        break;
                    }
                    // Mode 10 always chains a follow-up to slot 72 with the cursor released,
                    // instead of returning to play.
                    if (gameMode == 10) {
                        followUpPending = true;
                        targetSlot = 72;
                        cursorHeld = 0;
                        busy = true;
                        layoutCursor(anchorSlot);
                        queuedTarget = -1;
                        break;
                    }
                    setState((byte) 2);
                    if (tutorialActive && tutorialSteps[tutorialStep][0] == 2 && tutorialSteps[tutorialStep][2] == 53) {
                        nextTutorialStep();
                    }
                    break;
                }
                setState((byte) 2);
                break;
            // Reverse move. When it finishes, the win check has priority over tutorial progress
            // and over the dealer step.
            case 8:
                if (animStep >= 0) {
                    reverseMove();
                    break;
                }
                // All four foundations complete, or mode 10 cleared
                if (foundationCounts[0] == 13 && foundationCounts[1] == 13 && foundationCounts[2] == 13 && foundationCounts[3] == 13
                        || gameMode == 10 && wasteCount == 52) {
                    clearEvents();
                    setState((byte) 43);
                    break;
                }
                // Unlike the similar checks elsewhere, target 53 only counts here while redrawFlag
                // is 0.
                if (tutorialActive && tutorialSteps[tutorialStep][0] == 2
                        && (tutorialSteps[tutorialStep][2] == 53 && redrawFlag == 0 || tutorialSteps[tutorialStep][2] == 48)) {
                    nextTutorialStep();
                    break;
                }
                if (showDealerNext) {
                    showDealerNext = false;
                    setState((byte) 33);
                    break;
                }
                setState((byte) 2);
                break;
            // Return animation. It repeats like state 7, but a queued follow-up is only taken when
            // none is pending, and repeatMove alone does not force one.
            case 9:
                if (animStep >= 0) {
                    animateBack();
                    break;
                }
                if (repeatMove && --repeatCount > 0) {
                    setState((byte) 9);
                    break;
                }
                if (queuedTarget != -1 && !followUpPending) {
                    followUpPending = true;
                    targetSlot = queuedTarget;
                    layoutCursor(anchorSlot);
                    queuedTarget = -1;
                    break;
                }
                setState((byte) 2);
                break;
            case 10:
                if (animStep >= 0) {
                    animateDrop();
                    break;
                }
                setState((byte) 2);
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
                // The menu body is drawn only on a full or screen redraw, except for menu 1, which
                // is redrawn every frame.
                if (redrawScreen == 1 || fullRepaint == 1 || menuId == 1) {
                    drawMenu();
                }
                // Only menus 0, 2, 3, 4, 5 and 6 get scroll arrows and the blink step; any other
                // menuId ends the frame here.
                if (menuId != 0 && menuId != 4 && menuId != 3 && menuId != 6 && menuId != 2 && menuId != 5) {
                    break;
                }
                // Scroll arrows above and below the menu list
                if (menuStyle == 1) {
                    int top = 70;
                    scrollOffset = menuSelection - menuRanges[menuId][0];
                    if (scrollOffset != 0) {
                        // Each arrow cell is restored from tableBackground before drawing, so the
                        // arrow can shift by arrowOffset without leaving trails.
                        screenGraphics.setClip(61, top - 2, 10, 12);
                        screenGraphics.drawImage(tableBackground, 0, 0, 20);
                        iconSprite.drawFrame(screenGraphics, 2, 62, top + 1 - arrowOffset + 3, 0, 0, 0);
                    }
                    if (scrollOffset != menuRanges[menuId][1] - menuRanges[menuId][0]) {
                        screenGraphics.setClip(61, top + 76 - 2, 10, 10);
                        screenGraphics.drawImage(tableBackground, 0, 0, 20);
                        iconSprite.drawFrame(screenGraphics, 3, 62, top + 76 + arrowOffset - 2, 0, 0, 0);
                    }
                } else {
                    int top = 35;
                    // In this style the arrow cells are filled with solid colours instead of the
                    // background image, and nothing is drawn for the first four frames of the
                    // state.
                    if (frameCount > 3) {
                        screenGraphics.setClip(60, top - 2, 10, 10);
                        screenGraphics.setColor(3213419);
                        screenGraphics.fillRect(60, top - 2, 10, 10);
                        scrollOffset = menuSelection - menuRanges[menuId][0];
                        if (scrollOffset != 0) {
                            iconSprite.drawFrame(screenGraphics, 2, 61, top + 1 - arrowOffset, 0, 0, 0);
                        }
                        screenGraphics.setClip(60, top + 76 - 2, 10, 10);
                        screenGraphics.setColor(9720220);
                        screenGraphics.fillRect(60, top + 76 - 2, 10, 10);
                        if (scrollOffset != menuRanges[menuId][1] - menuRanges[menuId][0]) {
                            iconSprite.drawFrame(screenGraphics, 3, 61, top + 76 + arrowOffset, 0, 0, 0);
                        }
                    }
                }
                animateBlink();
                break;
            // On the first frame, while animStep still equals animEndStep, the result counter and
            // round are reset and a redraw is requested; later frames call renderSelection.
            // animStep goes down by one on every frame.
            case 12:
                if (animStep == animEndStep) {
                    resultCounter = 0;
                    resetRound();
                    animStep--;
                    redrawScreen = 1;
                    break;
                }
                renderSelection();
                animStep--;
                break;
            // Stage loading: one loadStage call per frame, then play with panel mode 2.
            case 13:
                if (animStep >= 0) {
                    loadStage();
                    break;
                }
                setState((byte) 2);
                setPanelMode((byte) 2);
                break;
            // Loading screen: each frame does one preparation step, clears the screen, and redraws
            // label 35 and the progress bar, whose value is animEndStep - animStep. With
            // animEndStep 5, the frames show 0, 1, 2, 3, 4 and 5 of 5, and then the splash state
            // 50 follows.
            case 21:
                if (animStep >= 0) {
                    prepareGameStep();
                    screenGraphics.setClip(0, 0, 132, 176);
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 132, 176);
                    smallFont.setPalette(2);
                    smallFont.drawString(screenGraphics, labels[35].toUpperCase(), 40, 146, 17);
                    smallFont.setPalette(0);
                    drawProgress(screenGraphics, animEndStep - animStep, animEndStep, 156);
                    animStep--;
                    break;
                }
                setState((byte) 50);
                break;
            // Discard animation. Afterwards the panel and deal phase are reset and the dealer step
            // in state 33 follows, unless the tutorial consumes the frame.
            case 22:
                if (animStep >= 0) {
                    animateDiscard();
                    break;
                }
                setPanelMode((byte) 0);
                dealPhase = 0;
                if (tutorialActive && tutorialSteps[tutorialStep][0] == 2 && tutorialSteps[tutorialStep][2] == 53) {
                    nextTutorialStep();
                    break;
                }
                setState((byte) 33);
                break;
            case 23:
                if (animStep >= 0) {
                    animateSlide();
                    break;
                }
                if (tutorialActive && tutorialSteps[tutorialStep][0] == 2
                        && (tutorialSteps[tutorialStep][2] == 53 || tutorialSteps[tutorialStep][2] == 48)) {
                    nextTutorialStep();
                    break;
                }
                setState((byte) 2);
                break;
            // Waits while animStep counts down, then applies the move recorded in moveSlots:
            // destination slot 1 is toggled first, then source slot 0.
            case 24:
                {
                    if (animStep >= 0) {
                        renderFrame();
                        animStep--;
                        break;
                    }
                    if (dealPending) {
                        setState((byte) 22);
                        dealPending = false;
                        break;
                    }
                    toggleSelection(moveSlots[1]);
                    renderFrame();
                    // Toggling slot 72 must run with cursorHeld 0, so the value is saved and
                    // restored to keep the player's cursor state unchanged after the toggle.
                    byte savedCursorHeld = cursorHeld;
                    if (moveSlots[0] == 72) {
                        cursorHeld = 0;
                    }
                    toggleSelection(moveSlots[0]);
                    cursorHeld = savedCursorHeld;
                    renderFrame();
                    setState((byte) 2);
                    break;
                }
            // Bet screen, redrawn only when redrawScreen is 1.
            case 25:
                if (redrawScreen == 1) {
                    int meterTop = 16;
                    int meterBottom = 118;
                    renderFrame();
                    screenGraphics.setColor(0, 0, 0);
                    screenGraphics.fillRect(12, 88, 18, 48);
                    screenGraphics.fillRect(104, 88, 18, 48);
                    screenGraphics.fillRect(37, 123, 60, 20);
                    screenGraphics.fillRect(34, 88, 61, 11);
                    screenGraphics.fillRect(26, 141, 81, 10);
                    betMeterSprite.drawFrame(screenGraphics, 0, 10, 88, 0, 0, 0);
                    // The two meter columns split nine marks between them. For betIndex 2, the
                    // left column draws marks for i = 3 to 8 at y 105 to 130, and the right column
                    // draws marks for i = 1 to 3 at y 130, 125 and 120.
                    for (int i = betIndex + 1; i < 9; i++) {
                        betMeterSprite.drawFrame(screenGraphics, 3, 13, 90 + 5 * i, 0, 0, 0);
                    }
                    for (int i = 1; i <= betIndex + 1; i++) {
                        betMeterSprite.drawFrame(screenGraphics, 3, 106, 135 - 5 * i, 0, 0, 0);
                    }
                    // Highlight the bet when the player cannot afford it
                    if (coins < betTable[betIndex] * intPower(10, themeIndex)) {
                        fontSprite.highlight = 1;
                    }
                    fontSprite.drawString(screenGraphics,
                            new StringBuffer().append(labels[39].toUpperCase()).append(betTable[betIndex] * intPower(10, themeIndex)).toString(),
                            66, 130, 17);
                    titleFont.drawString(screenGraphics, new StringBuffer().append(labels[41].toUpperCase()).append(coins).toString(), 66, 91, 17);
                    cornerSprite.drawFrame(screenGraphics, 0, 59, 166, 0, 0, 0);
                    iconSprite.drawFrame(screenGraphics, 6, 116, 166, 0, 0, 0);
                    iconSprite.drawFrame(screenGraphics, 4, 4, 166, 0, 0, 0);
                    fontSprite.highlight = 0;
                    smallFont.setPalette(1);
                    // Four per bet step, so betIndex 0 gives 4 and betIndex 8 gives 36. Mode 10 at
                    // the top bet lowers 36 to 35.
                    minScoreLimit = 4 * (betIndex + 1);
                    if (gameMode == 10 && betIndex == 8) {
                        minScoreLimit--;
                    }
                    smallFont.drawString(screenGraphics, new StringBuffer().append(minScoreLimit).append(" ").append(labels[101].toUpperCase()).toString(), 66,
                            145, 17);
                    smallFont.setPalette(0);
                    redrawScreen = 0;
                }
                break;
            // Croupier screen. The full backdrop and croupier are drawn once per fullRepaint, and
            // each later frame repaints only the 70×80 talk area.
            case 26:
                if (fullRepaint == 1) {
                    croupierBackdrop.drawFrame(screenGraphics, 0, 80, 80, 0, 0, 0);
                    // Frame 0 is used when croupierAltFrame is set, and frame 1 otherwise. The x
                    // position is 132 minus the third of the four frameData entries kept for that
                    // frame.
                    croupierImage.drawFrame(screenGraphics, croupierAltFrame ? 0 : 1,
                            132 - croupierImage.frameData[((croupierAltFrame ? 0 : 1) << 2) + 2], 70, 0, 0, 0);
                    drawOutlinedText(labels[29].toUpperCase(), 101, 167);
                    fullRepaint = 0;
                }
                // When talk animation 2 ends, the code switches to animation 1 and draws the
                // bubble with label 140 once at that switch.
                if (dealerTalkAnimation.animation == 2 && dealerTalkAnimation.isFinished()) {
                    dealerTalkAnimation.setAnimation(1);
                    drawSpeechBubble(screenGraphics, speechBubbleSprite, 0, labels[140].toUpperCase(), 2, 15, 90, true);
                }
                screenGraphics.setClip(12, 55, 70, 80);
                croupierBackdrop.drawFrame(screenGraphics, 0, 80, 80, 0, 0, 0);
                dealerTalkAnimation.draw(screenGraphics);
                break;
            // Collect animation, followed by moveCursor(2).
            case 27:
                if (animStep >= 0) {
                    animateCollect();
                    break;
                }
                moveCursor((short) 2);
                break;
            // Draws the tutorial panel once on the frame where animStep equals animEndStep; every
            // frame decrements animStep.
            case 28:
                if (animStep == animEndStep) {
                    screenGraphics.setClip(0, 118, 132, 44);
                    panelSprite.drawFrame(screenGraphics, 0, 88, 118, 0, 0, 0);
                    titleFont.drawString(screenGraphics, tutorialTexts[55].toUpperCase(), 66, 123, 17);
                    smallFont.drawString(screenGraphics, labels[51], 66, 148, 17);
                    pauseRequested = false;
                }
                animStep--;
                break;
            // Tutorial loading. Because animStep counts down, the cases run from 3 to 0: clear the
            // screen, read the text table and reset the deck, clear the menu and load images, then
            // load the tutorial file.
            case 29:
                if (animStep >= 0) {
                    switch (animStep) {
                        case 0:
                            // Tutorial menu entries are selections 9 to 12, so selection 10 loads
                            // "/tutorial1".
                            loadTutorial(new StringBuffer().append("/tutorial").append(menuSelection - 9).toString());
                            break;
                        case 1:
                            clearMenu();
                            loadImages();
                            reset(true);
                            break;
                        case 2:
                            tutorialTexts = readStringTable("/t");
                            resetDeck();
                            break;
                        case 3:
                            screenGraphics.setColor(0);
                            screenGraphics.fillRect(0, 0, 132, 176);
                            smallFont.setPalette(2);
                            smallFont.drawString(screenGraphics, labels[35].toUpperCase(), 40, 146, 17);
                            smallFont.setPalette(0);
                            break;
                        default:
                            break;
                    }
                    drawProgress(screenGraphics, animEndStep - animStep, animEndStep, 156);
                    animStep--;
                    break;
                }
                // After loading, play resumes with previousState 2, columns are laid out, track 15
                // is awaited and the cursor icon is drawn.
                previousState = 2;
                if (gameMode != 12) {
                    for (int i = 0; i < columnCount; i++) {
                        layoutColumn(i);
                    }
                }
                waitForTrack(15);
                drawCursorIcon();
                break;
            // Keys-screen loading, run from step 3 down to 0: stop music and clear, load and draw
            // the keys picture, load images, then reset (a full reset only when not already in a
            // game).
            case 30:
                if (animStep >= 0) {
                    switch (animStep) {
                        case 0:
                            reset(!inGame);
                            break;
                        case 1:
                            loadImages();
                            break;
                        case 2:
                            clearMenu();
                            screenGraphics.setClip(0, 0, 132, 130);
                            // The keys picture is loaded once and kept until this state releases
                            // it after the screen is dismissed.
                            if (keysScreenSprite == null) {
                                keysScreenSprite = new BitmapFont();
                                keysScreenSprite.load("/keys", true, false);
                            }
                            screenGraphics.setColor(8192);
                            screenGraphics.fillRect(0, 0, 132, 176);
                            // Modes 10 and 12 draw the picture 20 pixels lower and blank the strip
                            // from y 116 down. Modes 9 and 11 draw it at the top.
                            if (gameMode != 9 && gameMode != 11) {
                                keysScreenSprite.drawFrame(screenGraphics, 0, 0, 20, 0, 0, 0);
                                screenGraphics.fillRect(0, 116, 132, 60);
                            } else {
                                keysScreenSprite.drawFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
                            }
                            screenGraphics.setClip(0, 130, 132, 46);
                            break;
                        case 3:
                            screenGraphics.setClip(0, 0, 132, 176);
                            stopTrack(currentTrack);
                            screenGraphics.setColor(8192);
                            screenGraphics.fillRect(0, 0, 132, 176);
                            smallFont.setPalette(2);
                            smallFont.drawString(screenGraphics, labels[35].toUpperCase(), 40, 157, 17);
                            smallFont.setPalette(0);
                            break;
                        default:
                            break;
                    }
                    drawProgress(screenGraphics, animEndStep - animStep, animEndStep, 164);
                    animStep--;
                }
                // The keys screen waits for a key press the first time a mode is played
                if (showKeysScreen[gameMode - 9]) {
                    if (animStep < 0) {
                        screenGraphics.setClip(0, 156, 132, 30);
                        screenGraphics.setColor(8192);
                        screenGraphics.fillRect(0, 156, 132, 30);
                        keysScreenSprite.drawFrame(screenGraphics, 0, 0, 20, 0, 0, 0);
                        dirty = false;
                        if (frameCount / 2 % 2 == 0) {
                            fontSprite.setPalette(0);
                            fontSprite.drawString(screenGraphics, "PRESS ANY KEY", 66, 156, 17);
                        }
                    }
                } else {
                    if (animStep < 0) {
                        // With no keys screen to wait for, animStep is forced to 4 so the
                        // finishing block below runs in the same frame.
                        animStep = 4;
                    }
                    keysScreenSprite = null;
                    System.gc();
                }
                // In a game, this returns to play with columns laid out and the menu reset to id
                // 2, selection 13. Otherwise the deal starts in state 3, and the prompt strip is
                // cleared.
                if (animStep == 4) {
                    clearEvents();
                    menuStyle = 0;
                    showKeysScreen[gameMode - 9] = false;
                    if (inGame) {
                        if (gameMode != 12) {
                            for (int i = 0; i < columnCount; i++) {
                                layoutColumn(i);
                            }
                        }
                        previousState = 2;
                        drawCursorIcon();
                        menuSelection = 13;
                        menuId = 2;
                        setState((byte) 2);
                    } else {
                        setState((byte) 3);
                        screenGraphics.setClip(0, 156, 132, 30);
                        screenGraphics.setColor(8192);
                        screenGraphics.fillRect(0, 156, 132, 30);
                    }
                }
                if (gameState == 3) {
                    waitForTrack(1);
                }
                break;
            // Auto-move. Once runFrame ends, the source column is laid out again, the cursor is
            // restored if the move came from slot 72, and a win or tutorial step is checked before
            // chaining the next automatic move.
            case 31:
                if (animStep >= 0) {
                    runFrame();
                    break;
                }
                if (sourceIndex < columnCount) {
                    layoutColumn(sourceIndex);
                }
                if (cursorHeld == 0 && sourceIndex == 72) {
                    cursorHeld = 1;
                    cursorVisible = 1;
                    renderFrame();
                }
                if (foundationCounts[0] == 13 && foundationCounts[1] == 13 && foundationCounts[2] == 13 && foundationCounts[3] == 13
                        || gameMode == 10 && wasteCount == 52) {
                    fullRedraw = true;
                    renderFrame();
                    pauseRequested = false;
                    clearEvents();
                    setState((byte) 43);
                    break;
                }
                if (tutorialActive && tutorialSteps[tutorialStep][0] == 2 && tutorialSteps[tutorialStep][2] == 48) {
                    // sourceIndex is restored on both paths below because runFrame may leave it
                    // pointing at the column just moved.
                    sourceIndex = previousSource;
                    nextTutorialStep();
                    break;
                }
                sourceIndex = previousSource;
                previousState = 31;
                // If tryAutoMove(true) returns false, the hand and dealer are drawn, track 9 is
                // awaited, and the dealer step in state 33 follows. If it returns true, autoMoving
                // is kept set and the state is left as tryAutoMove set it up.
                if (!tutorialActive) {
                    if (!tryAutoMove(true)) {
                        autoMoving = false;
                        screenGraphics.setClip(0, 0, 132, 176);
                        handAnimation.draw(screenGraphics);
                        dealerAnim.draw(screenGraphics);
                        cursorVisible = 1;
                        waitForTrack(9);
                        setState((byte) 33);
                        break;
                    }
                    autoMoving = true;
                }
                break;
            // Dealer animation counted down by animStep. At step 10 the dealer animation restarts
            // as animation 2 at (62, 158), and in mode 9 the cursor is nudged first.
            case 33:
                if (animStep >= 0) {
                    if (animStep == 10 && gameMode == 9) {
                        // In mode 9 the cursor moves depend on dealerFrame. Frame 15 calls
                        // moveCursor with 2 and then 1; above 111, every frame but 120 calls it
                        // with 1; other frames except 84, for example 50, call it with 1 and then
                        // 2.
                        if (dealerFrame == 15) {
                            moveCursor((short) 2);
                            moveCursor((short) 1);
                        } else if (dealerFrame > 111) {
                            if (dealerFrame != 120) {
                                moveCursor((short) 1);
                            }
                        } else if (dealerFrame != 84) {
                            moveCursor((short) 1);
                            moveCursor((short) 2);
                        }
                    }
                    if (animStep == animEndStep) {
                        dealerVisible = 1;
                    }
                    renderFrame();
                    if (animStep == 10) {
                        dealerAnim.frame = -1;
                        dealerAnim.setAnimation(2);
                        dealerAnim.setPosition(62, 158);
                    }
                    dealerAnim.draw(screenGraphics);
                    animStep--;
                    break;
                }
                dealerVisible = 1;
                // After the animation each mode checks for its end of game. Mode 10 returns the
                // cursor to returnSlot or reports no moves. Mode 12 checks for a win, then for no
                // moves, then moves the cursor if the source is a column.
                if (gameMode == 10) {
                    if (!noMovesLeft()) {
                        targetSlot = returnSlot;
                        layoutCursor(returnSlot);
                        break;
                    }
                    setState((byte) 35);
                    break;
                }
                if (gameMode == 12) {
                    if (isFortressWon()) {
                        clearEvents();
                        setState((byte) 43);
                        break;
                    }
                    if (fortressNoMovesLeft()) {
                        setState((byte) 35);
                        break;
                    }
                    if (sourceIndex < columnCount) {
                        moveCursor((short) 2);
                        break;
                    }
                    setState((byte) 2);
                    break;
                }
                // When the dealer step followed an auto-move from state 31, another automatic move
                // is tried; the game returns to play only if none is possible.
                if (previousState == 31) {
                    if (!tryAutoMove(true)) {
                        setState((byte) 2);
                    }
                    break;
                }
                setState((byte) 2);
                break;
            // Theme shop. Music stops every frame. The first visit draws the whole screen; later
            // redraws repaint only the preview, the page dots and the corner icon.
            case 34:
                {
                    stopTrack(currentTrack);
                    if (redrawScreen == 1 && themeScreenFirstDraw) {
                        screenGraphics.setClip(0, 0, 132, 176);
                        frameSprite.drawFrame(screenGraphics, 1, 0, 0, 8, 0, 0);
                        frameSprite.drawFrame(screenGraphics, 1, 0, 136, 0, 0, 0);
                        if (themeUnlocked[themeIndex]) {
                            themeImages[themeIndex].setPalette(0);
                            themeImages[themeIndex].drawFrame(screenGraphics, 0, 0, 15, 0, 0, 0);
                            iconSprite.drawFrame(screenGraphics, 6, 116, 166, 0, 0, 0);
                        } else {
                            themeImages[themeIndex].setPalette(1);
                            themeImages[themeIndex].drawFrame(screenGraphics, 0, 0, 15, 0, 0, 0);
                        }
                        // The upgrade threshold is intPower(10, themeIndex + 1), and it is
                        // compared against coins in several places below to decide whether the
                        // overlay and blinking texts appear.
                        if (coins < intPower(10, themeIndex + 1)) {
                            screenGraphics.setClip(0, 53, 132, 30);
                            screenGraphics.drawImage(overlayImage, 0, 53, 20);
                            screenGraphics.drawImage(overlayImage, 54, 53, 20);
                            priceShown = false;
                        }
                        screenGraphics.setClip(0, 0, 132, 176);
                        themePreviewSprite.drawFrame(screenGraphics, themeIndex, 0, 15, 0, 0, 0);
                        iconSprite.drawFrame(screenGraphics, 4, 4, 166, 0, 0, 0);
                        themeButtonSprite.drawFrame(screenGraphics, 0, 4, 149, 0, 0, 0);
                        themeButtonSprite.drawFrame(screenGraphics, 1, 117, 149, 0, 0, 0);
                        fontSprite.setPalette(0);
                        fontSprite.drawString(screenGraphics,
                                new StringBuffer().append(labels[34].toUpperCase())
                                .append(new StringBuffer().append(" ").append(coins).append("$").toString().toUpperCase())
                                .toString(), 66, 127, 17);
                        if (!themeUnlocked[themeIndex]) {
                            fontSprite.setPalette(3);
                            fontSprite.drawHighlightedString(screenGraphics, labels[81].toUpperCase(), 66, 60, 17);
                            fontSprite.setPalette(0);
                            fontSprite.drawString(screenGraphics, labels[69].toUpperCase(), 66, 100, 17);
                            fontSprite.setPalette(3);
                            fontSprite.drawString(screenGraphics, new StringBuffer().append(themePrices[themeIndex]).append("$").toString().toUpperCase(), 66,
                                    110, 17);
                            priceShown = false;
                        }
                        if (coins < intPower(10, themeIndex + 1)) {
                            priceShown = false;
                        }
                        themeButtonSprite.setPalette(themeGameModes[themeIndex] - 9);
                        themeButtonSprite.drawFrame(screenGraphics, 2 + themeIndex, 115, 37, 0, 0, 0);
                        themeButtonSprite.setPalette(0);
                        // Page dots are placed at x = 23 * (i + 1), that is 23, 46, 69 and 92. The
                        // selected one is redrawn with frame 4 + themeIndex over its plain dot.
                        for (int i = 0; i < 4; i++) {
                            pageDotsSprite.drawFrame(screenGraphics, i, 23 * (i + 1), 146, 0, 0, 0);
                        }
                        pageDotsSprite.drawFrame(screenGraphics, 4 + themeIndex, 23 * (themeIndex + 1), 146, 0, 0, 0);
                        redrawScreen = 0;
                        themeScreenFirstDraw = false;
                    } else if (redrawScreen == 1) {
                        screenGraphics.setClip(0, 15, 132, 109);
                        frameSprite.drawFrame(screenGraphics, 1, 0, 0, 8, 0, 0);
                        themePreviewSprite.drawFrame(screenGraphics, themeIndex, 0, 15, 0, 0, 0);
                        if (themeUnlocked[themeIndex]) {
                            themeImages[themeIndex].setPalette(0);
                            themeImages[themeIndex].drawFrame(screenGraphics, 0, 0, 15, 0, 0, 0);
                        } else {
                            themeImages[themeIndex].setPalette(1);
                            themeImages[themeIndex].drawFrame(screenGraphics, 0, 0, 15, 0, 0, 0);
                        }
                        themeButtonSprite.setPalette(themeGameModes[themeIndex] - 9);
                        themeButtonSprite.drawFrame(screenGraphics, 2 + themeIndex, 115, 37, 0, 0, 0);
                        themeButtonSprite.setPalette(0);
                        frameSprite.drawFrame(screenGraphics, 1, 0, 136, 0, 0, 0);
                        if (!themeUnlocked[themeIndex] || coins < intPower(10, themeIndex + 1)) {
                            screenGraphics.setClip(0, 53, 132, 30);
                            screenGraphics.drawImage(overlayImage, 0, 53, 20);
                            screenGraphics.drawImage(overlayImage, 54, 53, 20);
                            priceShown = false;
                        }
                        screenGraphics.setClip(22, 145, 92, 21);
                        frameSprite.drawFrame(screenGraphics, 1, 0, 136, 0, 0, 0);
                        for (int i = 0; i < 4; i++) {
                            pageDotsSprite.drawFrame(screenGraphics, i, 23 * (i + 1), 146, 0, 0, 0);
                        }
                        pageDotsSprite.drawFrame(screenGraphics, 4 + themeIndex, 23 * (themeIndex + 1), 146, 0, 0, 0);
                        screenGraphics.setClip(113, 167, 26, 8);
                        frameSprite.drawFrame(screenGraphics, 1, 0, 136, 0, 0, 0);
                        if (themeUnlocked[themeIndex]) {
                            iconSprite.drawFrame(screenGraphics, 6, 116, 166, 0, 0, 0);
                        }
                        redrawScreen = 0;
                    }
                    // An unlocked theme the player can afford needs no blinking text, so the frame
                    // ends here.
                    if (themeUnlocked[themeIndex] && coins >= intPower(10, themeIndex + 1)) {
                        break;
                    }
                    String emptyLine1 = "";
                    String emptyLine2 = "";
                    String emptyLine3 = "";
                    String caption;
                    String price;
                    String title;
                    // A locked theme shows its purchase price from themePrices, for example
                    // "10000$" for theme 2. An unlocked but unaffordable theme shows the threshold
                    // amount with labels 171 and 170 instead.
                    if (!themeUnlocked[themeIndex]) {
                        caption = labels[69].toUpperCase();
                        price = new StringBuffer().append(themePrices[themeIndex]).append("$").toString().toUpperCase();
                        title = labels[81].toUpperCase();
                    } else {
                        caption = labels[171].toUpperCase();
                        price = new StringBuffer().append(intPower(10, themeIndex + 1)).append("$").toString().toUpperCase();
                        title = labels[170].toUpperCase();
                    }
                    // Alternate between the price text and the theme preview
                    if (!priceShown) {
                        priceShown = true;
                        screenGraphics.setClip(28, 97, 78, 23);
                        fontSprite.setPalette(0);
                        fontSprite.drawString(screenGraphics, caption, 66, 100, 17);
                        fontSprite.setPalette(3);
                        fontSprite.drawString(screenGraphics, price, 66, 110, 17);
                    } else {
                        screenGraphics.setClip(23, 58, 83, 20);
                        themeImages[themeIndex].drawFrame(screenGraphics, 0, 0, 15, 0, 0, 0);
                        screenGraphics.drawImage(overlayImage, 23, 52, 20);
                        screenGraphics.drawImage(overlayImage, 43, 52, 20);
                    }
                    if (frameCount / 2 % 2 == 0) {
                        fontSprite.drawHighlightedString(screenGraphics, title, 66, 60, 17);
                    }
                    break;
                }
            // No-moves message over the table, drawn while redrawScreen is 1.
            case 35:
                if (redrawScreen == 1) {
                    renderFrame();
                    drawGradientBar(1, 90, 129, 30);
                    fontSprite.setPalette(3);
                    fontSprite.drawString(screenGraphics, labels[80].toUpperCase(), 66, 99, 17);
                    smallFont.setPalette(1);
                    smallFont.drawString(screenGraphics, labels[52], 66, 110, 17);
                    smallFont.setPalette(0);
                }
                break;
            case 36:
            case 39:
            case 56:
                // One two-button dialog for three states: 56 uses label 77, 39 uses label 78 and
                // 36 uses label 72. The button labels 74 and 73 sit at x 20 and 112.
                if (redrawScreen == 1) {
                    renderFrame();
                    screenGraphics.setClip(1, 146, 132, 65);
                    drawGradientBar(1, 146, 129, 28);
                    fontSprite.setPalette(2);
                    if (gameState == 56) {
                        fontSprite.drawString(screenGraphics, labels[77].toUpperCase(), 66, 154, 17);
                    } else {
                        fontSprite.drawString(screenGraphics, (gameState == 39 ? labels[78] : labels[72]).toUpperCase(), 66, 152, 17);
                    }
                    fontSprite.drawString(screenGraphics, labels[74].toUpperCase(), 20, 164, 17);
                    fontSprite.drawString(screenGraphics, labels[73].toUpperCase(), 112, 164, 17);
                    fontSprite.setPalette(0);
                    redrawScreen = 0;
                }
                break;
            case 37:
                if (redrawScreen == 1) {
                    screenGraphics.setClip(1, 131, 132, 55);
                    drawGradientBar(1, 131, 129, 44);
                    fontSprite.setPalette(2);
                    fontSprite.drawHighlightedString(screenGraphics, new StringBuffer().append(labels[42].toUpperCase()).append("?").toString(), 66, 142, 17);
                    fontSprite.drawString(screenGraphics, labels[74].toUpperCase(), 20, 164, 17);
                    fontSprite.drawString(screenGraphics, labels[73].toUpperCase(), 112, 164, 17);
                    redrawScreen = 0;
                }
                break;
            case 38:
                if (redrawScreen == 1) {
                    if (menuStyle == 0) {
                        renderFrame();
                    }
                    screenGraphics.setClip(1, 146, 132, 65);
                    drawGradientBar(1, 146, 129, 28);
                    fontSprite.setPalette(2);
                    // Label 76 is shown only when neither a casino nor a free game has been
                    // started in this session; otherwise label 77 is shown.
                    fontSprite.drawString(screenGraphics, !casinoSessionStarted && !freeGameStarted ? labels[76].toUpperCase() : labels[77].toUpperCase(), 66, 152, 17);
                    fontSprite.drawString(screenGraphics, labels[74].toUpperCase(), 20, 164, 17);
                    fontSprite.drawString(screenGraphics, labels[73].toUpperCase(), 112, 164, 17);
                    redrawScreen = 0;
                }
                break;
            case 40:
                if (redrawScreen == 1) {
                    screenGraphics.setClip(1, 146, 132, 65);
                    drawGradientBar(1, 146, 129, 28);
                    fontSprite.setPalette(3);
                    fontSprite.drawString(screenGraphics, labels[79].toUpperCase(), 66, 152, 17);
                    fontSprite.drawString(screenGraphics, labels[74].toUpperCase(), 20, 164, 17);
                    fontSprite.drawString(screenGraphics, labels[73].toUpperCase(), 112, 164, 17);
                    fontSprite.setPalette(0);
                    redrawScreen = 0;
                }
                break;
            // Croupier introduction. Each line stays for 30 frames, and after the second line
            // (introLine 1) the bet screen in state 25 follows with the cursor shown again.
            case 42:
                cursorVisible = 0;
                renderFrame();
                if ((flags & 1) == 0) {
                    animateCroupier();
                }
                // Advance the croupier's intro lines every 30 frames
                if (frameCount == 30) {
                    frameCount = 0;
                    if (introLine < 1) {
                        introLine++;
                    } else {
                        cursorVisible = 1;
                        setState((byte) 25);
                    }
                }
                drawSpeechBubble(screenGraphics, speechBubbleSprite, 0, labels[102 + themeIndex * 2 + introLine].toUpperCase(),
                        introBubbleLayout[themeIndex * 2 + introLine][0], introBubbleLayout[themeIndex * 2 + introLine][1],
                        introBubbleLayout[themeIndex * 2 + introLine][2], false);
                break;
            case 43:
                screenGraphics.setClip(0, 0, 132, 176);
                // Win celebration. Modes 10 and 12 draw one bouncing card per frame, picking the
                // card by frameCount and the position by celebrationStep, and move on to state 44
                // after step 80.
                if (gameMode != 9 && gameMode != 11) {
                    celebrationStep++;
                    drawCard((byte) (celebrationCards[frameCount % celebrationCards.length] - 1), celebrationX[celebrationStep],
                            celebrationY[celebrationStep], false);
                    if (celebrationStep > 80) {
                        setState((byte) 44);
                    }
                    break;
                }
                // Modes 9 and 11 load the card-set sprite on first use and play its animation once
                // per column. Each finished loop moves one column to the right by cellWidth +
                // cellGap, and from the third loop on the palette is 2.
                if (cardsetAnimation == null) {
                    newCardsetSprite = new BitmapFont();
                    newCardsetSprite.load("/new_cardset", true, false);
                    newCardsetSprite.setupFrames(2, 0, -1, -1);
                    cardsetAnimation = new Frame(newCardsetSprite);
                }
                cardsetAnimation.setPosition(foundationX + dealtCount * (cellWidth + cellGap), foundationY + 60);
                cardsetAnimation.draw(screenGraphics);
                if (cardsetAnimation.loops == 0) {
                    dealtCount++;
                    if (dealtCount > 1) {
                        newCardsetSprite.setPalette(2);
                    }
                    cardsetAnimation.tick = -1;
                    cardsetAnimation.frame = -1;
                    cardsetAnimation.setAnimation(dealtCount);
                    // After four loops the jackpot state follows, and dealtCount is cleared for
                    // the next game.
                    if (dealtCount == 4) {
                        clearEvents();
                        setState((byte) 44);
                        dealtCount = 0;
                    }
                }
                break;
            case 44:
                if (jackpotSoundPending) {
                    waitForTrack(17);
                    jackpotSoundPending = false;
                }
                // Both halves of the jackpot band are filled each frame, and the image is drawn
                // over them only on frames where frameCount % 20 is below 10, so it blinks at 10
                // frames on and 10 off.
                screenGraphics.setClip(38, 88, 56, 14);
                screenGraphics.setColor(4855923);
                screenGraphics.fillRect(1, 88, 130, 7);
                screenGraphics.setColor(5908612);
                screenGraphics.fillRect(1, 95, 130, 7);
                try {
                    if (jackpotImage == null) {
                        jackpotImage = new BitmapFont();
                        jackpotImage.load("/jackpot", true, false);
                    }
                    if (frameCount % 20 < 10) {
                        screenGraphics.setClip(38, 88, 56, 14);
                        jackpotImage.drawFrame(screenGraphics, 0, 39, 88, 0, 0, 0);
                    }
                    break;
                } catch (Exception ignored) {
                    System.gc();
                    break;
                }
            // Returning to the menus. Loading runs from step 3 down to 0: clear, save state 3,
            // load theme images and the theme, and finally, on step 0, choose which menu and
            // selection to show.
            case 45:
                if (animStep >= 0) {
                    switch (animStep) {
                        case 0:
                            if (previousState == 28) {
                                menuId = 1;
                                menuSelection = gameMode;
                                introAnimation.loops = 2;
                                introAnimation.setAnimation(0);
                                break;
                            }
                            if (previousState == 26) {
                                menuId = 0;
                                menuSelection = 1;
                                break;
                            }
                            // A pending visit to the theme shop takes over from the usual menu
                            // choice, and nextState falls back to 11 afterwards.
                            if (nextState == 34) {
                                setState((byte) 34);
                                nextState = 11;
                                break;
                            }
                            if (returnToModeMenu != 0) {
                                menuId = 1;
                                menuSelection = gameMode;
                                introAnimation.loops = 2;
                                introAnimation.setAnimation(0);
                                break;
                            }
                            menuId = 0;
                            if (previousState == 28) {
                                menuSelection = 3;
                                break;
                            }
                            // Otherwise the main menu opens on entry 1 when bit 8 of flags is set,
                            // and on entry 0 otherwise.
                            if ((flags & 8) != 0) {
                                menuSelection = 1;
                                break;
                            }
                            menuSelection = 0;
                            break;
                        case 1:
                            loadTheme();
                            pauseRequested = false;
                            break;
                        case 2:
                            loadThemeImages();
                            break;
                        case 3:
                            screenGraphics.setClip(0, 0, 132, 176);
                            screenGraphics.setColor(0);
                            screenGraphics.fillRect(0, 0, 132, 176);
                            smallFont.setPalette(2);
                            smallFont.drawString(screenGraphics, labels[35].toUpperCase(), 40, 146, 17);
                            smallFont.setPalette(0);
                            saveState((byte) 3);
                            break;
                        default:
                            break;
                    }
                    drawProgress(screenGraphics, animEndStep - animStep, animEndStep, 156);
                    animStep--;
                    break;
                }
                // Arriving from state 46 leads to the new-theme screen; otherwise the mode menu is
                // shown through state 11.
                if (previousState == 46) {
                    setState((byte) 55);
                } else {
                    returnToModeMenu = 1;
                    setState((byte) 11);
                }
                bonusAwarded = false;
                break;
            // Croupier message screen. The croupier sits 7 pixels further right and 40 lower than
            // in state 26, and label 54 blinks at 10 frames on and 10 off.
            case 46:
                if (fullRepaint == 1) {
                    screenGraphics.setClip(0, 0, 132, 176);
                    croupierBackdrop.drawFrame(screenGraphics, 0, 80, 80, 0, 0, 0);
                    croupierImage.drawFrame(screenGraphics, croupierAltFrame ? 0 : 1,
                            132 - croupierImage.frameData[((croupierAltFrame ? 0 : 1) << 2) + 2] + 7, 110, 0, 0, 0);
                    drawOutlinedText(labels[29].toUpperCase(), 101, 167);
                    fullRepaint = 0;
                }
                screenGraphics.setClip(15, 76, 60, 25);
                croupierBackdrop.drawFrame(screenGraphics, 0, 80, 80, 0, 0, 0);
                if (frameCount % 20 < 10) {
                    fontSprite.setPalette(3);
                    fontSprite.drawHighlightedString(screenGraphics, labels[54].toUpperCase(), 45, 78, 17);
                }
                break;
            case 49:
                if (redrawScreen == 1) {
                    screenGraphics.drawImage(tableBackground, 0, 0, 20);
                    screenGraphics.setClip(1, 131, 132, 55);
                    drawGradientBar(1, 131, 129, 44);
                    fontSprite.setPalette(2);
                    fontSprite.drawString(screenGraphics, labels[55].toUpperCase(), 66, 151, 17);
                    drawOutlinedText(labels[29].toUpperCase(), 97, 165);
                    redrawScreen = 0;
                }
                break;
            // Splash screen drawn straight onto the display graphics. The final back-buffer copy
            // skips this state so it does not paint over the splash. The image is reloaded on each
            // redraw, and a failed load is ignored.
            case 50:
                if (redrawScreen == 1) {
                    graphics.setClip(0, 0, 132, 176);
                    graphics.setColor(0);
                    graphics.fillRect(1, 126, 129, 48);
                    try {
                        splashImage = Image.createImage("/gs");
                    } catch (Exception ignored) {}
                    graphics.drawImage(splashImage, 1, 76, 0);
                    fontSprite.setPalette(2);
                    fontSprite.drawString(graphics, labels[74].toUpperCase(), 20, 164, 17);
                    fontSprite.drawString(graphics, labels[73].toUpperCase(), 112, 164, 17);
                    redrawScreen = 0;
                }
                break;
            // Theme change loading, run from step 3 down to 0: clear the screen, then rebuild the
            // croupier for the new theme and carry over its current animation index, so the
            // croupier keeps playing the same animation after the swap.
            case 51:
                if (animStep >= 0) {
                    switch (animStep) {
                        case 2:
                            {
                                // Reload the croupier for the selected theme, keeping its animation
                                croupierImage = null;
                                // Read before the old animation is dropped, because the new Frame
                                // starts from scratch and is set to this index below.
                                int currentAnimation = croupierAnimation.animation;
                                croupierAnimation = null;
                                croupierImage = new BitmapFont();
                                croupierImage.load(new StringBuffer().append("/croupier").append(themeIndex).toString(), true, false);
                                croupierImage.setupFrames(0, 0, -1, -1);
                                croupierY = 176 - croupierHeights[themeIndex];
                                croupierAnimation = new Frame(croupierImage);
                                croupierAnimation.setPosition(0, croupierY);
                                croupierAnimation.frame = -1;
                                croupierAnimation.tick = -1;
                                croupierAnimation.setAnimation(currentAnimation);
                                themedSprite.setPalette(themeIndex);
                                break;
                            }
                        case 3:
                            screenGraphics.setClip(0, 0, 132, 176);
                            screenGraphics.setColor(0);
                            screenGraphics.fillRect(0, 0, 132, 176);
                            smallFont.setPalette(2);
                            smallFont.drawString(screenGraphics, labels[35].toUpperCase(), 40, 146, 17);
                            smallFont.setPalette(0);
                            break;
                        default:
                            break;
                    }
                    drawProgress(screenGraphics, animEndStep - animStep, animEndStep, 156);
                    animStep--;
                    break;
                }
                // Afterwards the table is fully redrawn and menu 3 opens on entry 2.
                screenGraphics.setClip(0, 0, 132, 176);
                fullRedraw = true;
                renderFrame();
                menuSelection = 2;
                menuId = 3;
                setState((byte) 11);
                redrawScreen = 1;
                break;
            // Shuffle animation, followed by a tutorial advance or a return to play.
            case 53:
                if (animStep >= 0) {
                    animateShuffle();
                    break;
                }
                if (tutorialActive && tutorialSteps[tutorialStep][0] == 2
                        && (tutorialSteps[tutorialStep][2] == 53 || tutorialSteps[tutorialStep][2] == 48)) {
                    nextTutorialStep();
                    break;
                }
                setState((byte) 2);
                break;
            case 54:
                // The splash2 picture is loaded and drawn once per redraw request. After that,
                // "PRESS ANY KEY" shows while frameCount / 4 is even, and the picture is repainted
                // over it for the other 4 frames.
                if (redrawScreen == 1) {
                    splashSprite = new BitmapFont();
                    splashSprite.load("/splash2", true, false);
                    screenGraphics.drawImage(tableBackground, 0, 0, 20);
                    screenGraphics.setClip(23, 70, 93, 120);
                    splashSprite.drawFrame(screenGraphics, 0, 103, 150, 0, 0, 0);
                    fontSprite.setPalette(4);
                    redrawScreen = 0;
                    break;
                }
                screenGraphics.setClip(27, 120, 75, 15);
                if (frameCount / 4 % 2 == 0) {
                    fontSprite.drawHighlightedString(screenGraphics, "PRESS ANY KEY", 66, 126, 1);
                    break;
                }
                splashSprite.drawFrame(screenGraphics, 0, 103, 150, 0, 0, 0);
                break;
            // New-theme screen. On its first frame the newly unlocked theme is drawn and
            // lastUnlockedTheme is set to newThemeIndex + 1; later frames blink the banner, shown
            // on frames where frameCount % 4 is below 2.
            case 55:
                if (fullRepaint == 1) {
                    screenGraphics.setClip(0, 0, 132, 176);
                    frameSprite.drawFrame(screenGraphics, 1, 0, 0, 8, 0, 0);
                    themePreviewSprite.drawFrame(screenGraphics, newThemeIndex, 0, 15, 0, 0, 0);
                    themeImages[newThemeIndex].drawFrame(screenGraphics, 0, 0, 15, 0, 0, 0);
                    frameSprite.drawFrame(screenGraphics, 1, 0, 136, 0, 0, 0);
                    drawOutlinedText(labels[29].toUpperCase(), 101, 167);
                    fullRepaint = 0;
                    lastUnlockedTheme = (byte) (newThemeIndex + 1);
                    break;
                }
                screenGraphics.setClip(10, 145, 112, 11);
                if (frameCount % 4 < 2) {
                    fontSprite.setPalette(0);
                    fontSprite.drawHighlightedString(screenGraphics, "NEW THEME UNLOCKED", 66, 145, 17);
                    break;
                }
                frameSprite.drawFrame(screenGraphics, 1, 0, 136, 0, 0, 0);
                break;
            default:
                break;
        }
        // Advanced once per frame for every state except when the restart path in state 3 returns
        // early, and it drives all the blink and timing checks above.
        frameCount++;
        // Copy the off-screen buffer to the display
        if (graphics != screenGraphics && screenGraphics != null && gameState != 50) {
            graphics.drawImage(backBuffer, 0, 0, 0x10 | 4);
        }
    }
}
