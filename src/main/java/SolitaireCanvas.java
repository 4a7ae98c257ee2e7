/*
 * Runs a Java ME card game whose whole state (screens, card piles, sprites, sound players, scores,
 * timers and an input queue) sits in static fields shared by every method. The constructor starts
 * a helper thread and a ResourceLoader, and start2 makes the canvas current and calls init. After
 * that, run acts as a frame loop: each pass handles input, repaints and queues itself again
 * through Display.callSerially. canSpin stops and restarts that loop: hideNotify sets it when the
 * screen is hidden, and showNotify clears it and calls run again. loadResources builds the large
 * objects in numbered stages, one per call. Input arrives through a synchronized ten-slot queue
 * that pollEvent drains.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so that the same run method can be passed both to a plain Thread and to
 * Display.callSerially.
 */
public class SolitaireCanvas extends GameCanvas implements Runnable {
   public static boolean optionsChanged = false;
   public static boolean soundPlaying = false;
   public static boolean resumePending = false;
   /**
    * Set by start2; showNotify does nothing until this is true.
    */
   public static boolean running = false;
   public static int resumeCounter = 0;
   public static int tickCount = 0;
   public static int frameIndex = 0;
   public static int progress = 0;
   /**
    * While true, run sleeps for 500 ms and does not queue itself again, so the frame loop stops.
    * It is cleared by init and showNotify and set by hideNotify.
    */
   public static boolean canSpin = true;
   public static boolean showIntro = true;
   public static boolean vibrating = false;
   public static boolean soundEnabled = true;
   /**
    * Once set, the next call to run stops the loader and destroys the MIDlet, and it does no frame
    * work.
    */
   public static boolean destroyRequested = false;
   public static boolean keyLocked = false;
   public static long lastFrameTime = 0L;
   public static long frameDelay = 10L;
   public static int menuPage = 0;
   public static boolean inputBlocked = false;
   public static boolean redraw = false;
   /**
    * Holds the gameState that hideNotify saved before it switched to state 2. It starts at 2, so a
    * resume with nothing saved still lands on state 2.
    */
   public static byte savedState = 2;
   public static int savedLoadStep;
   public static String version;
   public static boolean touchActive;
   public static boolean[] keyStates = new boolean[4];
   /**
    * A FIFO of at most 10 ints, allocated in the constructor; eventCount gives how many leading
    * slots are valid.
    */
   public static int[] eventQueue;
   public static int eventCount = 0;
   public static byte selectedOption;
   public static boolean firstRun = true;
   public static boolean hintShown = false;
   public static byte cursorX;
   public static byte cursorY;
   public static boolean dealing;
   public static byte difficulty = 0;
   public static int[] themeColors = new int[]{95488, 10354688, 10387712, 14238};
   public static BitmapFont[] cardSprites = new BitmapFont[4];
   public static BitmapFont logoSprite = null;
   public static BitmapFont titleSprite = null;
   public static BitmapFont cursorSprite;
   public static Image checkerImage;
   public static BitmapFont buttonSprite;
   public static boolean hintEnabled;
   public static boolean autoPlay;
   public static boolean gameStarted;
   public static boolean gameWon;
   public static boolean gameLost;
   public static int moveCount;
   public static boolean undoAvailable;
   public static boolean dragging;
   public static boolean selecting;
   public static boolean animating;
   public static boolean dealAnimating;
   public static boolean autoComplete;
   public static boolean highScore;
   public static boolean timerRunning;
   public static boolean menuVisible;
   public static boolean bonusMusic;
   public static boolean confirmVisible;
   public static byte popupType;
   public static byte popupIndex;
   public static BitmapFont backSprite;
   public static BitmapFont frameSprite;
   public static BitmapFont middleFont;
   public static BitmapFont nouFont;
   public static BitmapFont smallFont;
   public static BitmapFont small7Font;
   public static BitmapFont iconSprite;
   public static BitmapFont panelSprite;
   public static BitmapFont pauseSprite;
   public static BitmapFont starSprite;
   public static BitmapFont arrowsSprite;
   public static BitmapFont highlightSprite;
   public static BitmapFont bigArrowsSprite;
   public static BitmapFont foundationSprite;
   public static BitmapFont gameItemsSprite;
   public static BitmapFont stockSprite;
   public static BitmapFont wasteSprite;
   public static BitmapFont tableauSprite;
   public static BitmapFont handSprite;
   public static BitmapFont menuSprite;
   public static BitmapFont scoreSprite;
   public static BitmapFont goldFont;
   public static BitmapFont timerSprite;
   public static BitmapFont bannerSprite;
   public static BitmapFont winSprite;
   public static BitmapFont effectSprite;
   public static BitmapFont dialogSprite;
   public static GameElement menuElement;
   public static GameElement gameElement;
   public static GameElement helpElement;
   public static GameElement optionsElement;
   public static GameElement scoresElement;
   public static GameElement aboutElement;
   public static GameElement exitElement;
   public static String[] texts;
   public static String[] helpTexts;
   public static byte textIndex;
   public static Image graphicsImage;
   public static Image fontImage;
   public static Image cardImage;
   public static Image bufferImage;
   public static Image backBufferImage;
   public static Graphics bufferGraphics;
   public static Graphics backBufferGraphics;
   /**
    * One player and one stream per track file, /0.mid through /18.mid, both filled by the sound
    * stage of loadResources.
    */
   private static Player[] players = new Player[19];
   static InputStream[] midiStreams = new InputStream[19];
   private static ResourceLoader loader;
   static int currentTrack = -1;
   static long trackStartTime = 0L;
   static long trackEndTime = 0L;
   public static int scrollY;
   public static int scrollSpeed;
   public static boolean scrolling;
   public static int listOffset;
   public static int listSize;
   public static int waveFrame = 0;
   public static int[] waveValues;
   public static int[] waveAnchors = new int[]{76, 80, 52, 124, 98, 124};
   /**
    * Holds 101 entries, the same length as tiltTable.
    */
   public static int[] sineTable = new int[]{
      51, 51, 49, 48, 50, 54, 57, 57, 51, 44, 
      40, 45, 55, 64, 64, 53, 40, 33, 39, 54, 
      69, 71, 58, 39, 27, 31, 51, 72, 79, 66, 
      41, 21, 23, 46, 73, 87, 74, 45, 18, 14, 
      37, 72, 93, 84, 51, 16, 5, 28, 67, 97, 
      95, 59, 17, -3, 16, 60, 100, 105, 71, 22, 
      -9, 4, 51, 100, 115, 84, 29, -12, -8, 39, 
      96, 123, 97, 39, -13, -20, 25, 90, 128, 112, 
      51, -11, -30, 10, 79, 131, 126, 66, -6, -39, 
      -7, 66, 131, 139, 83, 4, -44, -24, 51, 127, 
      150
   };
   public static int[] tiltTable = new int[]{
      88, 90, 89, 87, 84, 83, 87, 93, 97, 94, 
      86, 78, 76, 84, 95, 103, 101, 88, 74, 69, 
      78, 95, 109, 108, 92, 72, 61, 70, 93, 113, 
      117, 98, 72, 55, 62, 88, 116, 125, 107, 75, 
      50, 52, 81, 116, 133, 117, 80, 47, 42, 71, 
      113, 139, 128, 88, 46, 33, 60, 107, 143, 139, 
      98, 49, 25, 47, 99, 145, 150, 111, 54, 19, 
      34, 88, 143, 160, 125, 63, 16, 21, 75, 139, 
      169, 140, 74, 16, 9, 59, 131, 174, 156, 88, 
      19, -2, 42, 119, 177, 170, 104, 26, -11, 24, 
      105
   };
   public static int[] rowOffsets = new int[]{50, 95, 74, 135, 101, 95};
   /**
    * Holds the same six values as rowOffsets, rotated right by two places.
    */
   public static int[] colOffsets = new int[]{101, 95, 50, 95, 74, 135};
   public static int[] order = new int[]{0, 1, 2};
   /**
    * Has eight rows of three, one row per entry of levelLimits.
    */
   public static int[][] layoutParams = new int[][]{
      {35, 85, 70}, {35, 90, 67}, {33, 110, 45}, {35, 100, 53}, {37, 90, 70}, {37, 112, 47}, {33, 113, 40}, {33, 73, 83}
   };
   public static int[] scoreThresholds = new int[]{33, 66, 100, 200, 400, 800};
   public static int[] levelLimits = new int[]{5, 4, 4, 4, 3, 3, 2, 2};
   public static boolean[] foundationDone;
   public static boolean[] unlockedModes;
   /**
    * Thresholds in ascending order, which line up index by index with rankIcons and rankOffsets.
    */
   public static int[] rankScores = new int[]{0, 1000, 10000, 100000};
   public static int[] rankIcons = new int[]{10, 11, 12, 9};
   public static int[] rankOffsets = new int[]{49, 46, 50, 46};
   public static int rank;
   public static int[] highScores = new int[]{0, 0, 0, 0, 0};
   public static int[] modeScores;
   public static int[] modeTimes;
   public static byte gameMode;
   /**
    * Pairs by index with speedDelays; both arrays have nine entries.
    */
   public static int[] speedSteps = new int[]{3, 4, 5, 6, 8, 10, 13, 16, 20};
   public static int[] speedDelays = new int[]{10, 20, 35, 50, 65, 80, 100, 115, 135};
   public static int[] timeLimits = new int[]{200, 200, 330, 330};
   public static int[][] menuItems = new int[][]{
      {18, 7, 148, 10, 8, 9, 19, 1, 2}, {3, 4, 5, 6}, {11, 12, 15, 8, 9, 19},
      {25, 26, 44, 27, 40, 100}, {16, 20, 21, 22, 23, 132, 43, 70, 100}, {11, 13}, {149, 150, 151, 152, 153},
      {25, 26, 44, 27, 100}
   };
   /**
    * Each pair gives the first and last position of the matching menuItems row, as if the rows
    * were laid end to end. For example, row 1 has four items and covers positions 9 to 12, right
    * after row 0's positions 0 to 8.
    */
   public static byte[][] menuRanges = new byte[][]{{0, 8}, {9, 12}, {13, 18}, {19, 24}, {25, 33}, {34, 35}, {36, 40}, {41, 45}};
   /**
    * Holds four runs of thirteen consecutive values that start at 1, 17, 33 and 49, so each value
    * is 16*g + n with g in 0..3 and n in 1..13, and the table has 52 entries in all.
    */
   public static byte[] cardLayout = new byte[]{
      1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27,
      28, 29, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60,
      61
   };
   public static byte[][] itemOffsets = new byte[][]{{0, 0}, {0, 0}, {0, -1}, {0, -1}, {0, -1}, {0, 0}, {0, 0}, {0, 0}};
   /**
    * Holds 58 flags indexed by gameState and read by pollEvent, so gameState must stay within
    * 0..57 whenever events are polled.
    */
   public static final boolean[] stateAcceptsInput = new boolean[]{
      false, false, true, false, false, false, false, false, false, false, false, true, true, false, true, true, true, true, true, true,
      true, false, false, false, false, true, true, false, true, false, false, false, true, true, true, true, true, true, true, true,
      true, true, true, false, false, true, true, true, true, true, true, false, false, false, false, false, false, false
   };
   public static byte gameState;
   public static byte previousState;
   public static byte nextState;
   public static cGameMIDlet midlet;
   public static byte subState;
   public static byte transitionStep;
   public static byte selectedColumn;
   public static byte[][] columns;
   public static byte columnCount;
   public static byte[][] handCards;
   public static byte handSize;
   public static byte handSource;
   public static byte[] foundationTops;
   public static byte[] columnSizes;
   public static boolean[] cardVisible;
   public static byte[][] foundationCards;
   public static byte[][] cardStates;
   public static byte[][][] tableau;
   public static byte stockIndex;
   public static byte[][][] foundations;
   public static byte[] deck;
   public static byte[] wasteCards;
   public static byte wasteCount;
   public static byte stockCount;
   public static byte[] selection;
   public static byte cardsLeft;
   public static byte cardsTotal;
   public static byte dealtCount;
   public static byte drawCount;
   public static byte passCount;
   public static int[] cardX;
   public static int[] columnX;
   public static byte[] columnHidden;
   public static byte[] columnOpen;
   public static int seed;
   public static Random random;
   public static byte lastAction;
   public static int animFrame;
   public static int loadStepTotal;
   public static int loadStep;
   public static int loadProgress;
   public static byte sourceColumn;
   public static byte targetColumn;
   public static byte sourceRow;
   public static byte targetRow;
   public static byte movedCards;
   public static byte undoColumn;
   public static byte undoRow;
   public static byte undoCount;
   public static byte undoType;
   public static boolean undoPending;
   public static byte hintColumn;
   public static byte hintRow;
   public static byte hintTarget;
   public static byte hintStep;
   public static byte hintBlink;
   public static byte menuCursor;
   public static byte menuTop;
   public static int score;
   public static int bestScore;
   public static byte scoreDigits;
   public static int timeSeconds;
   public static int timeMinutes;
   public static int bonusScore;
   public static int displayedScore;
   public static int animX;
   public static int animY;
   public static int animTargetX;
   public static int animTargetY;
   public static byte animCard;
   public static byte animSteps;
   public static byte animStep;
   public static int volume = 100;
   public static int dragX;
   public static int dragY;
   public static byte popupState;
   public static byte popupTimer;
   public static byte pauseRequested;
   public static byte firstLetter = 65;
   public static byte resumeScreen;
   public static byte resumeOption;
   public static byte appState = -1;
   public static byte soundMode = 0;
   public static int messageTimer = 0;
   public static boolean messageShown;
   public static boolean messageBlink;
   public static boolean winAnimation;
   public static int flagTimer;
   public static boolean autoMoving;
   public static int autoMoveDelay;
   public static int elapsedFrames = 0;
   public static int cardWidth;
   public static int cardHeight;
   public static int stackSpacing;
   public static int openSpacing;
   public static int topY;
   public static int tableauY;
   public static int stockX;
   public static int wasteX;
   public static int foundationX;
   public static int screenWidth;
   public static int screenHeight;
   public static int centerX;
   public static int centerY;
   public static long currentTime;
   public static long startTime;
   public static RecordStore recordStore = null;
   public static byte[] settingsData;
   public static byte[] scoreData;
   public static byte[] gameData;
   public static byte[] recordBuffer;
   public static int bounceX = 0;
   public static int bounceY = 0;
   public static int[] bounceDirections = new int[]{-1, -1, -1, -1, 1, 1};
   public static int[] bounceSpeeds = new int[]{3, 3, 6};
   public static int bounceStep = 1;
   public static boolean bounceEnabled = true;
   public static int bounceIndex;
   public static int[] softKeyArea = new int[]{10, 20, 22, 38};
   public static byte[] softKeyX = new byte[]{90, 124};
   public static int pressedKey;
   public static byte pressedSoftKey;
   public static int pointerX;
   public static int pointerY;
   public static int pointerStartX;
   public static int pointerStartY;
   public static String[] menuLabels = new String[6];
   public static String[] optionLabels = new String[16];
   public static int[] flyX;
   public static int[] flyY;
   public static int[] flyDX;
   public static int[] flyDY;
   public static int flyCount;
   public static int flyFrame;
   public static int[] flyTargetX;
   public static int[] flyTargetY;
   public static int flyDelay;
   public static boolean flying;
   static int fadeLevel;
   static int fadeTarget;
   static int fadeStep = 0;
   static int shakeX;
   static int shakeY;
   static int shakeTime = 0;
   /**
    * Holds 181 signed 16-bit values, indexes 0 to 180, filled by the cosin.bin stage of
    * loadResources.
    */
   static short[] cosinTable = null;
   static boolean rotating = false;
   static int rotationAngle = 0;
   static int rotationSpeed = 0;
   static int[] rotationBuffer = null;
   static int rotationIndex = 0;
   public static int selectedCard = -1;
   static final int[] stripeColors = new int[]{3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215};
   static final int[] starPositions = new int[320];
   static int starCount;
   static byte[] charWidths = new byte[]{4, 7, 7, 6, 10, 7, 7, 7, 8, 7, 7, 9, 7, 7, 7, 7};

   /**
    * super(false) keeps the normal key callbacks, since key events are not suppressed. The event
    * queue is allocated before the thread starts, because that thread runs run(). canSpin starts
    * out true, so unless something clears it first, this first run only sleeps for 500 ms and
    * returns. The lasting frame loop is started later by start2 or showNotify.
    */
   public SolitaireCanvas() {
      super(false);
      this.setFullScreenMode(true);
      eventQueue = new int[10];
      new Thread(this).start();
      loader = new ResourceLoader(this);
      loader.start();
   }

   /**
    * Guarded by canvasShown so that it has effect only once. When canSpin is still set, the canvas
    * is made current and init runs, and init clears canSpin. callSerially then queues run on the
    * display thread, and from there run keeps queuing itself.
    */
   public void start2() {
      if (cGameMIDlet.canvasShown) {
         return;
      }
      if (canSpin) {
         cGameMIDlet.canvasShown = true;
         Display.getDisplay(cGameMIDlet.instance).setCurrent(this);
         init(cGameMIDlet.instance);
      }
      running = true;
      this.repaint();
      cGameMIDlet.display.callSerially(this);
   }

   /**
    * Resumes after the canvas becomes visible again. It does nothing while destroying or before
    * start2 has set running. Clearing canSpin lets run loop again, although state 0 returns before
    * the loop is restarted.
    */
   protected void showNotify() {
      if (!destroyRequested && running) {
         canSpin = false;
         if (gameState == 0) {
            return;
         }

         // Restarts background music for the current screen: track 0 for state 38, or for state 11
         // or resume screen 8 once appState is 1.
         if (gameState == 11 && appState == 1 || resumeScreen == 8 && appState == 1 || gameState == 38) {
            playTrack(0);
         }

         // State 12 chooses between two tracks by bonusMusic: 4 when it is set, otherwise 3.
         if (gameState == 12) {
            if (!bonusMusic) {
               playTrack(3);
            }
            else {
               playTrack(4);
            }
         }

         // State 3 waits half a second and then loads resumeCounter with 8.
         if (gameState == 3) {
            try {
               Thread.sleep(500L);
            } catch (Exception e) {
            }

            resumeCounter = 8;
         }

         // Key presses queued while the canvas was hidden are thrown away, then run() is called
         // directly because the callSerially chain ended when canSpin was set.
         clearEvents();
         run();
      }
   }

   /**
    * Handles the screen being hidden, for example by a call. The pause handling below acts only
    * while appState is 0, which the last loadResources stage changes to 1.
    */
   protected void hideNotify() {
      if (gameState == 42) {
         animFrame = 0;
      }

      // states that are saved and replaced by the pause screen
      if (appState == 0 && gameState != 29 && gameState != 11 && gameState != 12 && gameState != 30 && gameState != 3
            && gameState != 25 && gameState != 43 && gameState != 44 && gameState != 46 && gameState != 28
            && gameState != 54 && gameState != 50 && gameState != 14 && gameState != 15 && gameState != 16
            && gameState != 17 && gameState != 18 && gameState != 19 && gameState != 20 && subState != 31
            && subState != 32 && gameState != 35 && gameState != 36 && gameState != 37 && gameState != 38
            && gameState != 39 && gameState != 40) {
         // The current state and load step are remembered so they can be resumed. pauseSprite is
         // dropped, loadProgress is reset and the game moves to state 2.
         savedState = gameState;
         pauseSprite = null;
         savedLoadStep = loadStep;
         resumePending = true;
         loadProgress = 0;
         setState((byte)2);
      }

      // This test reads gameState after the setState call above, so it sees whatever state that
      // call left. A game in progress gets resume screen 5 and sub-state 34; otherwise it gets
      // screen 2 and sub-state 13.
      if (appState == 0 && gameState != 11 && gameState != 47 && gameState != 48 && gameState != 11
            && gameState != 14 && gameState != 15 && gameState != 16 && gameState != 17 && gameState != 18
            && gameState != 19 && gameState != 20 && gameState != 29) {
         if (gameStarted) {
            resumeScreen = 5;
            subState = 34;
         }
         else {
            resumeScreen = 2;
            subState = 13;
         }

         pauseRequested = 1;
      }

      clearEvents();
      // Setting canSpin ends the frame loop: the next run sleeps instead of queuing itself again.
      canSpin = true;
      System.gc();
   }

   /**
    * Runs one frame per call. Because it queues itself again only after handleInput and repaint,
    * frames never overlap on the display thread.
    */
   public void run() {
      if (cGameMIDlet.instance != null && !destroyRequested) {
         if (!canSpin && !destroyRequested) {
            // Every frame stamps currentTime once, so all logic within a frame reads the same
            // time.
            currentTime = System.currentTimeMillis();

            // An exception from handleInput is printed and swallowed, so one failing frame does
            // not stop the loop from being rescheduled.
            try {
               handleInput();
            } catch (Exception e) {
               e.printStackTrace();
            }

            this.repaint();
            cGameMIDlet.display.callSerially(this);
         }
         else {
            try {
               Thread.sleep(500L);
               Thread.yield();
            } catch (Exception e) {
            }
         }
      }

      // Checked after the frame work, so a destroy request made during this frame shuts down on
      // the same call.
      if (cGameMIDlet.instance != null && destroyRequested) {
         loader.stop();
         cGameMIDlet.instance.destroyApp(true);
      }
   }

   /**
    * Counts flagTimer down by one per call. When it drops below 1, it scans cards 23 down to 0 for
    * bit 2 in cardStates[i][0], and any such card puts the timer back to 1. For example, a timer
    * of 3 becomes 2 with no scan, while a timer of 1 becomes 0, then the scan may reset it to 1.
    * cardStates must already be allocated by loadResources.
    */
   public static void updateCardFlagTimer() {
      if (--flagTimer < 1) {
         // keep the timer alive while one of the first 24 cards is flagged
         for (int i = 23; i >= 0; i--) {
            if ((cardStates[i][0] & 2) == 2) {
               flagTimer = 1;
               break;
            }
         }
      }

      // When cardsLeft equals cardsTotal, the timer is forced to 0 whatever the scan found.
      if (cardsLeft == cardsTotal) {
         flagTimer = 0;
      }
   }

   /**
    * Clearing canSpin here is what lets the run loop that start2 queues do real frames.
    */
   public static void init(cGameMIDlet gameMidlet) {
      midlet = gameMidlet;
      canSpin = false;
      version = midlet.getAppProperty("MIDlet-Version");

      // A resource that fails to load is skipped quietly: every step after the failing one is also
      // skipped, those fields stay null, and the screen is still shown.
      try {
         graphicsImage = Image.createImage("/g");
         fontImage = Image.createImage("/font");
         cardImage = Image.createImage("/card");
         middleFont = new BitmapFont("/font_middle");
         middleFont.params[1] = -1;
         middleFont.configure(2, 33, 58, -1);
         nouFont = new BitmapFont("/font_nou");
         nouFont.params[1] = -1;
         nouFont.configure(2, 33, 58, -1);
         nouFont.setPalette(2);
         goldFont = new BitmapFont("/font_gold");
         smallFont = new BitmapFont("/font_small");
         smallFont.configure(0, 33, 58, -1);
         smallFont.setSpacing(2);
         small7Font = new BitmapFont("/font_small_7");
         texts = loadStrings("/s");
      } catch (Exception e) {
      }

      showScreen((byte)1);
   }

   // little-endian unsigned 16-bit value
   public static int readUnsignedShort(byte[] data) {
      return data[0] & 0xff | (data[1] & 0xff) << 8;
   }

   /**
    * Reads the two bytes at offset and offset + 1, low byte first. For example, bytes 0x10, 0x02
    * give 0x0210 = 528.
    */
   public static int readUnsignedShort(byte[] data, int offset) {
      return data[offset] & 0xff | (data[offset + 1] & 0xff) << 8;
   }

   // '|' becomes a line break, '^' becomes char 1, '~' becomes a space and appends the version
   public static String[] loadStrings(String path) {
      String[] strings = null;
      boolean appendVersion = false;

      try {
         // path.getClass() is String.class, so the leading slash makes the lookup absolute in the
         // jar.
         InputStream in = path.getClass().getResourceAsStream(path);
         byte[] header = new byte[2];
         in.read(header);
         int count = readUnsignedShort(header);
         strings = new String[count];

         for (int i = 0; i < count; i++) {
            byte[] lengthBytes = new byte[2];
            in.read(lengthBytes);
            int length = readUnsignedShort(lengthBytes, 0);
            byte[] chars = new byte[length];
            in.read(chars);
            StringBuffer buffer = new StringBuffer();
            // The buffer is pre-sized to the length so that each character can be stored by index.
            buffer.setLength(length);

            for (int j = 0; j < length; j++) {
               if (chars[j] == 124) {
                  chars[j] = 10;
               }
               else if (chars[j] == 94) {
                  chars[j] = 1;
               }
               else if (chars[j] == 126) {
                  // The flag applies to the whole string: a '~' anywhere becomes a space, and the
                  // version goes on the end. For example, "v~" becomes "v " followed by the
                  // version.
                  appendVersion = true;
                  chars[j] = 32;
               }

               buffer.setCharAt(j, (char)chars[j]);
            }

            strings[i] = buffer.toString();
            if (appendVersion) {
               strings[i] = new StringBuffer().append(strings[i])
                     .append(cGameMIDlet.instance.getAppProperty("MIDlet-Version")).toString();
               // Reset so that the next string does not inherit the flag.
               appendVersion = false;
            }
         }

         in.close();
      } catch (Exception e) {
      }

      return strings;
   }

   // one loading step per call, counting down from loadStepTotal
   public static void loadResources() {
      // Each branch matches one value of loadStep relative to loadStepTotal, from loadStepTotal
      // down to loadStepTotal - 6. Any other value does nothing.
      if (loadStep == loadStepTotal) {
         try {
            checkerImage = Image.createImage("/checker.png");
         } catch (Exception e) {
         }

         // The two off-screen images are fixed at 132 by 176 whatever the screen size.
         bufferImage = Image.createImage(132, 176);
         bufferGraphics = bufferImage.getGraphics();
         backBufferImage = Image.createImage(132, 176);
         backBufferGraphics = backBufferImage.getGraphics();
         cardX = new int[52];
         foundationDone = new boolean[4];
         unlockedModes = new boolean[4];
         // Only the first mode starts unlocked.
         unlockedModes[0] = true;
         modeScores = new int[4];
         modeTimes = new int[4];
         waveValues = new int[6];
      }
      else if (loadStep == loadStepTotal - 1) {
         // Allocates the card model: four foundations of thirteen cards, eight tableau columns of
         // up to 21 cards with two bytes per card, and a 52-card deck.
         foundations = new byte[4][13][2];
         tableau = new byte[8][21][2];
         columnX = new int[8];
         columnHidden = new byte[8];
         columnOpen = new byte[8];
         deck = new byte[52];
         cardStates = new byte[52][2];
         foundationCards = new byte[4][2];
         selection = new byte[2];
         columnSizes = new byte[8];
         foundationTops = new byte[4];
         handCards = new byte[1][3];
         flyX = new int[2];
         flyY = new int[2];
         flyDX = new int[2];
         flyDY = new int[2];
         flyTargetX = new int[2];
         flyTargetY = new int[2];
      }
      else if (loadStep == loadStepTotal - 2) {
         prepareSound();
         int track = 0;

         try {
            // Builds one player for each of the 19 track files; only the first 8 are prefetched.
            // If any creation throws, the loop stops there: later players stay null and the
            // rebuild of track 0 below is skipped.
            for (; track < 19; track++) {
               String name = new StringBuffer().append("/").append(track).append(".mid").toString();
               midiStreams[track] = "a".getClass().getResourceAsStream(name);
               players[track] = Manager.createPlayer(midiStreams[track], "audio/midi");
               players[track].realize();
               if (track < 8) {
                  players[track].prefetch();
               }
            }

            int first = 0;
            // The track 0 player and stream from the loop are released before being replaced.
            players[first].close();
            midiStreams[first].close();
            String name = new StringBuffer().append("/").append(first).append(".mid").toString();
            midiStreams[first] = "a".getClass().getResourceAsStream(name);
            players[first] = Manager.createPlayer(midiStreams[first], "audio/midi");
            players[first].realize();
            players[first].prefetch();
            // This return skips the rest of the method, which at this stage would do nothing
            // anyway.
            return;
         } catch (Exception e) {
         }
      }
      else if (loadStep == loadStepTotal - 3) {
         bigArrowsSprite = new BitmapFont();
         bigArrowsSprite.load("/big_arrows", true, false);
         arrowsSprite = new BitmapFont();
         arrowsSprite.load("/arrows", true, false);
         gameItemsSprite = new BitmapFont();
         gameItemsSprite.load("/selectgame_items", true, false);
         gameItemsSprite.configure(0, 0, -1, -1);
         cardVisible = new boolean[52];
      }
      else if (loadStep == loadStepTotal - 4) {
         // wasteCards is allocated before initTable runs in the same step.
         wasteCards = new byte[14];
         initTable();
      }
      else {
         if (loadStep == loadStepTotal - 5) {
            animFrame = 0;
            cosinTable = new short[181];
            byte[] data = null;

            try {
               InputStream in = "a".getClass().getResourceAsStream("/cosin.bin");
               data = new byte[cosinTable.length * 2];

               // Reads 362 bytes one at a time, two for each of the 181 entries.
               for (int i = 0; i < cosinTable.length * 2; i++) {
                  data[i] = (byte)in.read();
               }

               in.close();
            } catch (Exception e) {
            }

            for (int i = 0; i <= 180; i++) {
               // Each entry is assembled low byte first and stored as a signed short. For example,
               // bytes 0x00, 0x01 give 256, while 0x00, 0xFF give (short)0xFF00 = -256.
               cosinTable[i] = (short)((data[2 * i + 1] & 0xff) << 8 | data[2 * i] & 0xff);
            }

            return;
         }

         if (loadStep == loadStepTotal - 6) {
            switchMode((byte)3);
            // From this point appState is 1, so hideNotify no longer saves state or requests a
            // pause.
            appState = 1;
            System.gc();
         }
      }
   }

   /**
    * Returns the oldest event, or -9999 when the queue is empty. In a state that accepts input,
    * only the head is removed and the rest shift down; for example, [5, 7] returns 5 and leaves
    * [7]. In any other state, the head is still returned but the whole queue is discarded.
    */
   public static synchronized int pollEvent() {
      if (eventCount > 0) {
         int event = eventQueue[0];
         if (stateAcceptsInput[gameState]) {
            for (int i = 1; i < eventCount; i++) {
               eventQueue[i - 1] = eventQueue[i];
            }

            if (eventCount > 0) {
               eventCount--;
            }

            return event;
         }

         eventCount = 0;
         return event;
      }

      return -9999;
   }

   public static synchronized boolean hasEvents() {
      return eventCount > 0;
   }

   /**
    * Synchronized like the other queue methods, so a clear cannot interleave with a push or poll
    * on another thread.
    */
   public static synchronized void clearEvents() {
      eventCount = 0;
   }

   /**
    * When all 10 slots are full, the new event is dropped without notice.
    */
   public static synchronized void pushEvent(int event) {
      if (eventCount < 10) {
         eventQueue[eventCount] = event;
         eventCount++;
      }
   }

   /**
    * Repeat events from a held key are ignored.
    */
   public void keyRepeated(int keyCode) {
   }
}
