import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class GameState extends GameCanvas
implements Runnable
{
    /**
     * super(false) keeps key events flowing to keyPressed.
     */
    public GameState()
    {
        super(false);
        cGameMIDlet.seed += 1L;
        setFullScreenMode(true);

        // keyQueue is static but created here, so pushKey must not run before the first GameState
        // exists. Its size matches keyQueueSize and the limit in pushKey.
        keyQueue = new int[10];
        try
        {
            initialize();
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Loads graphic resources / intro
     */
    public void start()
    {
        // Once cGameMIDlet.enabled is set, later calls return at once, so no second sound manager
        // or run() loop is started.
        if (cGameMIDlet.enabled)
        {
            return;
        }
        tickTask = new MidiSoundManager();
        tickTask.scheduleUpdate();
        if (isFirstLaunch)
        {
            cGameMIDlet.enabled = true;
            Display.getDisplay( cGameMIDlet.instance ).setCurrent(this);
            // Load logo resources
            try
            {
                splashImage = Image.createImage("/g");
            }
            catch (Exception exception)
            {
                System.out.println("Start exception "+exception);
            }
            handleEvent((byte)1);
        }
        // Starts the run() loop, which keeps rescheduling itself from then on.
        Display.getDisplay( cGameMIDlet.instance ).callSerially(this);
    }

    /**
     * Resumes the update in run() and drops any keys queued before the canvas became visible.
     */
    protected void showNotify()
    {
        showCount++;
        isFirstLaunch = false;
        visible = true;
        clearKeys();
    }

    /**
     * Pauses the update in run() the same way hideNotify does, without its state handling.
     */
    public void markHidden()
    {
        isFirstLaunch = true;
    }

    /**
     * On hide, state 2 saves and moves the cursor to a layout-dependent position before raising
     * event 11. The listed states only set hiddenFlag. State 28 pushes key code 53
     * (Canvas.KEY_NUM5). Every other state resets lastState and lastSubState to 1.
     */
    public void hideNotify()
    {
        switch (gameState)
        {
            case 2:
                saveGame((byte)9);
                if (compactLayout)
                {
                    cursorPos = 34;
                    menuRow = 5;
                }
                else
                {
                    cursorPos = 13;
                    menuRow = 2;
                }
                handleEvent((byte)11);
                break;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 13:
            case 22:
            case 23:
            case 24:
            case 27:
            case 31:
            case 33:
            {
                hiddenFlag = true;
                break;
            }
            case 28:
                pushKey(53);
                break;

            default:
                lastState = 1;
                lastSubState = 1;
                break;
        }
        actionCode = 0;
        if (infoPanel != null)
        {
            setPanelMode((byte)2);
        }
        keyCount = 0;
        // Pauses the update in run() until showNotify clears it.
        isFirstLaunch = true;
        hideFlag = true;
    }

    /**
     * One frame per call: update, repaint, then spin with Thread.yield until frameDelay ms (10 by
     * default) have passed since frameStart. The method reschedules itself with callSerially, so
     * it runs on the UI event thread. It ends only once exitRequested is set, which destroys the
     * app instead of rescheduling.
     */
    public void run()
    {
        if (!exitRequested) {
            // isFirstLaunch is true while the canvas is hidden, so updates and repaints pause but
            // rescheduling continues.
            if (!isFirstLaunch )
            {
                frameStart = System.currentTimeMillis();
                try
                {
                    // Exceptions from a frame are printed and swallowed so one bad frame does not
                    // stop the loop.
                    handleKey();
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
                repaint();
                while ( System.currentTimeMillis() - frameStart < frameDelay)
                {
                    Thread.yield();
                }
            }
            Display.getDisplay( cGameMIDlet.instance ).callSerially(this);
        } else {
            cGameMIDlet.instance.destroyApp(true);
        }
    }
    /**
     * Counts lastMoveMode down each tick. Whatever the slots hold, it is forced to 0 when
     * cursorIndex equals wasteCount. cardSlots must already exist, which the maxStep-1 loading
     * step provides.
     */
    static public void tickCounter() {

        // Keeps the move mode while one of the first 24 slots is flagged
        if (--lastMoveMode < 1) {
            for (int i=24; --i >= 0;) {
                if ((cardSlots[i][0] & 2) == 2) {
                    lastMoveMode = 1;
                    break;
                }
            }
        }

        if (cursorIndex == wasteCount) {
            lastMoveMode = 0;
        }
    }
    public static void startApp(cGameMIDlet midlet)
    {
        app = midlet;
        isFirstLaunch = false;

        appVersion = ((MIDlet)app).getAppProperty("MIDlet-Version");
        saveSuffix = "";
        // Builds saveSuffix from MIDlet-Version with the dots removed, so "1.2.3" becomes "123".
        for (int t=0;t<appVersion.length(); t++)
        {
            if (appVersion.charAt(t) != '.')
            {
                saveSuffix = saveSuffix + appVersion.charAt(t);
            }
        }

        // The collector runs before both memory readings, so "Used mem" is only an estimate of
        // what the loads kept.
        System.gc();
        long before = Runtime.getRuntime().freeMemory();
        System.out.println("Freemem before init "+before);

        appVersion = ((MIDlet)app).getAppProperty("MIDlet-Version");
        // All loads share one try block, so a failing resource skips every load after it.
        try
        {
            splashImage = Image.createImage("/g");

            fontMedium = new SpriteSheet("/font_middle");
            fontMedium.chipIndex[1]=-1;
            fontSmall = new SpriteSheet("/font_small_new");
            fontSmall.chipIndex[1]=-1;
            fontBig = new SpriteSheet("/font_small");
            fontBig.setMode(1);

            // Loads the strings of the current language
            strings = loadStrings("/s");
            // Must follow loadStrings, which is where language gets set.
            LocaleSettings.setLocale(language);

            logoImage = Image.createImage("/k.png");

            chipStackSprite = new SpriteSheet();
            chipStackSprite.load ("/bet",true,false);
            chipStackSprite.setFrame(0,0,-1,-1);
        }
        catch (Exception e)
        {
            System.out.println("mGameCanvas Init: " + e.getMessage());
        }

        System.gc();

        long after = Runtime.getRuntime().freeMemory();
        long used = before - after;
        System.out.println("Used mem "+used);
        handleEvent((byte)1);
    }
    public static int readShort(byte buf[])
    {
        // Little-endian unsigned 16-bit value: bytes {0x34, 0x12} give 0x1234 = 4660, so the
        // result is always 0..65535.
        return buf[0]&0xff|(buf[1]&0xff)<<8;
    }

    /**
     * Same little-endian decoding starting at offset; buf needs at least offset+2 bytes.
     */
    public static int readShortAt(byte buf[], int offset)
    {
        return buf[offset]&0xff|(buf[offset+1]&0xff)<<8;
    }

    /**
     * Reads a resource laid out as a little-endian count N, then N strings each prefixed by a
     * little-endian length. The first string becomes language; the other N-1 fill result[0..N-2],
     * so the last slot of the N-sized array stays null. On any exception the array built so far is
     * returned, or null if the count was never read.
     */
    public static String[] loadStrings(String file) {

        String result[]=null;
        int i=0;
        int j;
        int string_len=0;
        try
        {
            // file.getClass() is String.class, so the leading '/' resolves the path from the root
            // of the jar.
            InputStream in = file.getClass().getResourceAsStream(file);
            byte aux1[]=new byte[2];

            in.read(aux1);
            int i4 = readShort(aux1);
            result=new String[i4];

            aux1= new byte[2];
            in.read(aux1);
            string_len=readShortAt(aux1,0);

            byte aux2[]=new byte[string_len];
            in.read(aux2);
            //Now decode the special characters (|, ^ and ~) in the first string of the strings file
            StringBuffer s11=new StringBuffer();
            s11.setLength(string_len);
            boolean isLibreVersion =false;
            // '|' (124) becomes a newline, '^' (94) becomes char 1, and '~' (126) becomes a space
            // and flags the string to get the MIDlet-Version appended.
            for (int t=0;t<string_len;t++)
            {
                if (aux2[t]==124)
                {
                    aux2[t]='\n';
                }
                else if(aux2[t]==94)
                {
                    aux2[t]=(byte)'\01';
                }
                else if(aux2[t]==126)
                {
                    isLibreVersion=true;
                    aux2[t]=' ';
                }
                // Each byte is widened straight to a char, so only single-byte characters come
                // through unchanged.
                s11.setCharAt(t,(char)aux2[t]);
            }
            language=s11.toString().toUpperCase();
            System.out.println("Current language: " + language);
            for(i=0;i<i4-1;i++)
            {
                aux1= new byte[2];
                in.read(aux1);
                string_len=readShortAt(aux1,0);

                aux2=new byte[string_len];
                in.read(aux2);
                StringBuffer s1=new StringBuffer();
                s1.setLength(string_len);

                for(j=0;j<string_len;j++)
                {
                    if (aux2[j]==124)
                    {
                        aux2[j]='\n';
                    }
                    else if(aux2[j]==94)
                    {
                        aux2[j]=(byte)'\01';
                    }
                    else if(aux2[j]==126)
                    {
                        isLibreVersion=true;
                        aux2[j]=' ';
                    }
                    s1.setCharAt(j,(char)aux2[j]);
                }
                result[i]=s1.toString().toUpperCase();
                // Cleared after appending so the next string starts unflagged.
                if (isLibreVersion)
                {
                    result[i]+=((MIDlet)cGameMIDlet.instance).getAppProperty("MIDlet-Version");
                    isLibreVersion=false;
                }
            }
            in.close();
            aux1=null;
            aux2=null;
        }
        catch(Exception e)
        {
            System.out.println((new StringBuffer()).append(e).append(" - Error loading text info").toString());
        }
        return result;
    }



    /**
     * Performs at most one setup step per call, chosen by count. count == maxStep makes the
     * drawing buffers, and maxStep-1 down to maxStep-6 run the remaining steps in that order. Any
     * other count does nothing, so every step runs only if count moves down by one between calls.
     */
    public static void loadForState()
    {
        if (count == maxStep)
        {
            // double buffering
            backgroundImage = Image.createImage(128, 116);
            screenGraphics = backgroundImage.getGraphics();
            overlayImage = Image.createImage(128, 116);
            overlayGraphics = overlayImage.getGraphics();

            selectionOrder=new int[52];
            enabledFlags = new boolean[4];
            flagsA = new boolean[4];
            flagsA[0] = true;
            playCounts = new int[4];
            attemptCounts = new int[4];
            frameBuf = new int[6];
        }
        else if(count == maxStep - 1)
        {
            cardDeck = new byte[4][13][2];
            stacks = new byte[8][21][2];
            columnOffsets =new int[8];
            dataBytes = new byte[8];
            pendingKinds = new byte[8];
            cardRanks = new byte[52];
            cardSlots = new byte[52][2];
            reserveSlots = new byte[4][2];
            lastActionPair=new byte[2];
            columnSizes=new byte[8];
            handCounts=new byte[4];
            queuedEvents=new byte[1][3];
            columnTotals=new int[2];
            columnBets=new int[2];
            columnWins=new int[2];
            columnLoss=new int[2];
            roundBets=new int[2];
            roundWins=new int[2];
        }
        else if(count==maxStep - 2)
        {
            initBoard();
        }
        else if (count == maxStep - 3)
        {
            numberFont = new SpriteSheet();
            numberFont.load ("/big_arrows",true,false);
            numberFont.setFrame(0,0,-1,-1);
            arrowSprite = new SpriteSheet();
            arrowSprite.load ("/arrows",true,false);
            arrowSprite.setFrame(0,0,-1,-1);
            iconSprites = new SpriteSheet();
            iconSprites.load("/selectgame_items",true,false);
            iconSprites.setFrame(0,0,-1,-1);
            cardAvailable=new boolean[52];

        }
        else if(count == maxStep - 4)
        {
            extraData = new byte[14];
            openRecordStore();
        }

        else if(count == maxStep - 5)
        {
            animTick=0;
            // 181 entries cover indices 0..180.
            cosineTable=new short[181];
            byte buff[]=null;
            try
            {
                InputStream in = "a".getClass().getResourceAsStream("/cosin.bin");
                buff=new byte[cosineTable.length*2];
                // Read one byte at a time; at end of stream read() returns -1, which is stored as
                // the byte 0xFF.
                for (int t=0;t<cosineTable.length*2;t++)
                {
                    buff[t]=(byte)in.read();
                }
                in.close();
                in=null;
            }
            catch(java.lang.Exception e)
            {
            }
            System.gc();
            for (int t=0;t<=180;t++)
            {
                // Each entry is two little-endian bytes kept as a signed short, so {0x10, 0x27}
                // gives 10000 and {0x00, 0x80} gives -32768.
                cosineTable[t]= (short) (((buff[t*2+1]&0xff )<<8) |(buff[t*2]&0xff));

            }
        }
        else if(count == maxStep - 6)
        {
            loadGame((byte)3);
            inputMode = 1;
            System.gc();
        }

    }


    /**
     * Returns the oldest queued key, or -9999 when the queue is empty. In states flagged in
     * validCodes the queue shifts down by one, so keys are handled in order. In every other state
     * the first key is returned and the rest are discarded.
     */
    public synchronized static int popKey()
    {
        if(keyCount > 0)
        {
            int i = keyQueue[0];
            // validCodes is indexed by gameState, so every state value must stay below its length.
            if(validCodes[gameState])
            {
                for(int j = 1; j < keyCount; j++)
                {
                    keyQueue[j - 1] = keyQueue[j];
                }

                if(keyCount > 0) // Only when is bigger than 0 is necessary to
                // destroy. When no, it will be 0!!!
                {
                    keyCount--;
                }
            }
            else
            {
                keyCount = 0;
            }
            return i;
        }
        else
        {
            return -9999;
        }
    }

    public synchronized static boolean hasKey()
    {
        return keyCount > 0;
    }

    public synchronized static void clearKeys()
    {
        keyCount = 0;
    }

    /**
     * Once keyQueueSize (10) keys are waiting, further keys are dropped rather than overwriting
     * older ones.
     */
    public synchronized static void pushKey(int i)
    {
        if(keyCount < 10)
        {
            keyQueue[keyCount] = i;
            keyCount++;
        }
    }

    public void keyRepeated (int keyCode)
    {
        System.out.println(keyCode);

    }

    /**
     * Every press resets idleTicks.
     */
    public void keyPressed(int k)
    {

        System.out.println("key: "+k);
        pushKey(k);
        idleTicks = 0;
    }

    /**
     * Debug check over rows 0..6 of the first seven columns. Within each column the non-zero
     * values of stacks[i][col][1] must form one unbroken run: 0,3,5,0,0 passes, while 3,0,4 sets
     * ok to false. Both byte tables are printed to the console.
     */
    public static boolean checkStack()
    {
        System.out.println("mStack lenght: "+stacks.length);
        boolean ok = true;

        int blanks =0;
        for (int col=0;col < 7;col++)
        {
            for(int i=0;i<7;i++)
            {
                switch(blanks)
                {
                    case 0: if(stacks[i][col][1]!=0) blanks = 1; break;
                    case 1: if(stacks[i][col][1]==0) blanks = 2; break;
                    case 2: if(stacks[i][col][1]!=0) ok = false; break;
                }
                // Values of 10 or less get a leading space so the printed columns roughly line up.
                if (stacks[i][col][1] > 10)
                {
                    System.out.print(stacks[i][col][1] +" ");
                }
                else
                {
                    System.out.print(" "+stacks[i][col][1]+" ");
                }
            }
            System.out.println();
            // Restarted per column so a gap in one column does not fail the next.
            blanks = 0;
        }
        for (int col=0;col < 7;col++)
        {
            for(int i=0;i<7;i++)
            {

                if (stacks[i][col][1] > 10)
                {
                    System.out.print(stacks[i][col][0] +" ");
                }
                else
                {
                    System.out.print(" "+stacks[i][col][0]+" ");
                }
            }
            System.out.println();
        }

        return ok;
    }



    private static int frameCounter = 0;
    private static int dragState = 0;
    private static int idleLimitBase = 0;
    static int lastKey = 0;
    static int showCount = 0;
    static int pendingTicks = 0;
    /** Language code loaded from the strings file. */
    static String language = null;
    static boolean pauseRequested = false;
    static int counter = 0;
    static int pendingState = 0;
    public static String saveSuffix;
    public static boolean running = false;
    static boolean needsRedraw = true;
    static final int itemCount = 14;
    public static Hashtable resourceCache = new Hashtable<>();
    public static int[] playerColors = {44337, 10236209, 10263601, 23213};
    public static boolean gameStarted = false;
    public static int scrollOffset = 0;
    public static Image logoImage;
    public static int scrollX = 0;
    public static int scrollY = 0;
    public static boolean isFirstLaunch = true;
    public static boolean visible = false;
    public static boolean hideFlag = false;
    public static boolean exitRequested = false;
    public static long frameDelay = 10L;
    public static boolean soundOn = true;
    public static byte keyState = 2;
    public static int selectedIndex;
    public static String appVersion;
    public static boolean dirty;
    public static boolean[] playerActive = new boolean[4];
    public static int[] keyQueue;
    public static int keyCount = 0;
    /**
     * Must match the keyQueue length created in the constructor.
     */
    public static final int keyQueueSize = 10;
    public static int gameMode;
    public static byte menuIndex;
    public static byte optionIndex;
    public static byte subMenuIndex;
    public static byte prevMenuIndex;
    public static boolean menuChanged;
    public static byte turnIndex = 0;
    public static int[] defaultPlayerColors = {44337, 10236209, 10263601, 23213};
    public static SpriteSheet[] playerSprites = new SpriteSheet[4];
    public static SpriteSheet tableSprite = null;
    public static SpriteSheet cardSprite;
    public static SpriteSheet backSprite = null;
    public static boolean soundEnabled;
    public static boolean compactLayout;
    public static boolean vibraEnabled;
    public static boolean hintsEnabled;
    public static int bonusCount;
    public static int bonusValue;
    public static boolean gameOver;
    public static boolean roundStarted;
    public static boolean dealing;
    public static boolean betPlaced;
    public static boolean showHelp;
    public static boolean autoPlay;
    public static boolean animating;
    public static boolean waiting;
    public static boolean selecting;
    public static boolean confirmed;
    public static boolean saved;
    public static byte soundVolume;
    public static byte vibraLevel;
    public static SpriteSheet menuSprite;
    public static SpriteSheet fontMedium;
    public static SpriteSheet fontBig;
    public static SpriteSheet fontSmall;
    public static SpriteSheet titleSprite;
    public static SpriteSheet frameSprite;
    public static SpriteSheet buttonSprite;
    public static SpriteSheet cursorSprite;
    public static SpriteSheet arrowSprite;
    public static SpriteSheet panelSprite;
    public static SpriteSheet numberFont;
    public static SpriteSheet badgeSprite;
    public static SpriteSheet iconSprites;
    public static SpriteSheet boardSprite;
    public static SpriteSheet chipStackSprite;
    public static SpriteSheet wheelSprite;
    public static SpriteSheet ballSprite;
    public static SpriteSheet digitSprite;
    public static SpriteSheet scoreSprite;
    public static SpriteSheet tokenSprite;
    public static SpriteSheet markerSprite;
    public static SpriteSheet borderSprite;
    public static SpriteSheet bulbSprite;
    public static SpriteSheet effectSprite;
    public static Panel mainPanel;
    public static Panel infoPanel;
    public static Panel menuPanel;
    public static Panel scorePanel;
    public static Panel helpPanel;
    public static Panel statsPanel;
    public static Panel betPanel;
    public static Panel messagePanel;
    public static Panel optionsPanel;
    public static String[] strings;
    public static String[] helpTexts;
    public static byte helpPage;
    public static Image splashImage;
    public static Image backgroundImage;
    public static Image overlayImage;
    public static Graphics screenGraphics;
    public static Graphics overlayGraphics;
    private static MidiSoundManager tickTask = null;
    public static int scrollPos = 0;
    public static int credits;
    public static int bet;
    public static int lastWin;
    public static int highScore;
    public static int jackpot;
    public static boolean newRecord;
    public static boolean showCredits;
    public static long startTime;
    public static int displayScore;
    public static int targetScore;
    public static int[] frameBuf;
    public static int[] anchorPoints = {76, 80, 52, 124, 98, 124};
    public static int[] leftPoints = {50, 95, 74, 135, 101, 95};
    public static int[] rightPoints = {101, 95, 50, 95, 74, 135};
    public static int[] playerOrder = {0, 1, 2};
    public static int[][] layoutBoxes = {{37, 62, 53}, {37, 69, 46}, {38, 83, 31}, {38, 77, 37}, {40, 69, 44}, {40, 83, 30},
            {35, 83, 31}, {35, 55, 59}};
    public static int[] betSteps = {33, 66, 100, 200, 400, 800};
    public static int[] speedTable = {5, 4, 4, 4, 3, 3, 2, 2};
    public static boolean[] enabledFlags;
    public static boolean[] flagsA;
    public static int[] scoreThresholds = {0, 1000, 10000, 100000};
    public static int[] suitOrder = {10, 11, 12, 9};
    public static int[] columnWidths = {44, 44, 44, 44};
    public static int level;
    public static int[] counters = {0, 0, 0, 0, 0};
    public static int[] playCounts;
    public static int[] attemptCounts;
    public static byte stage;
    public static int[] multipliers = {3, 4, 5, 6, 8, 10, 13, 16, 20};
    public static int[] levelTargets = {10, 20, 35, 50, 65, 80, 100, 115, 135};
    public static int[] timeLimits = {200, 200, 330, 330};
    public static int[][] stateSequences = {{18, 7, 144, 10, 8, 9, 19, 1, 2}, {3, 4, 5, 6}, {11, 12, 15, 8, 9, 19},
            {25, 26, 44, 27, 40, 100}, {16, 20, 21, 22, 23, 172, 43, 70, 100}, {11, 13}, {145, 146, 147, 148, 149},
            {25, 26, 44, 27, 100}};
    /**
     * Each pair is the first and last index of the matching stateSequences row, as if the rows
     * were laid end to end. Row 0 has 9 entries (0..8), row 1 has 4 (9..12), and so on up to row 7
     * at 41..45.
     */
    public static byte[][] sequenceRanges = {{0, 8}, {9, 12}, {13, 18}, {19, 24}, {25, 33}, {34, 35}, {36, 40}, {41, 45}};
    public static byte[] validCells = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27,
            28, 29, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60,
            61};
    /**
     * Every validCells entry is below this count.
     */
    public static final byte cellCount = 62;
    public static byte[][] stateOffsets = {{0, 0}, {0, 0}, {0, -1}, {0, -1}, {0, -1}, {0, 0}, {0, 0}, {0, 0}};
    /** States in which queued keys are consumed one at a time. */
    public static final boolean[] validCodes = {false, false, true, false, false, false, false, false, false, false, false,
            true, true, false, true, true, true, true, true, true, true, false, false, false, false, true, true, false,
            true, false, false, false, true, true, true, true, true, true, true, true, true, true, true, false, false,
            true, true, true, true, true, true, false, false, false, false, false, false, false};
    /** Current state of the application. */
    public static byte gameState;
    public static byte pendingScreen;
    public static byte previousState;
    public static cGameMIDlet app;
    public static byte cursorPos;
    public static byte direction;
    public static byte activePlayer;
    public static byte[][] playerHands;
    public static byte handCount;
    public static byte[][] queuedEvents;
    public static byte eventCount;
    public static byte dealerIndex;
    public static byte[] handCounts;
    public static byte[] columnSizes;
    public static boolean[] cardAvailable;
    public static byte[][] reserveSlots;
    public static byte[][] cardSlots;
    public static byte[][][] stacks;
    public static byte stackCount;
    public static byte[][][] cardDeck;
    public static byte[] cardRanks;
    public static byte[] extraData;
    public static byte drawCount;
    public static byte discardCount;
    public static byte[] lastActionPair;
    public static byte cursorIndex;
    public static byte wasteCount;
    public static byte selectedColumn;
    public static byte targetColumn;
    public static byte moveCount;
    public static int[] selectionOrder;
    public static int[] columnOffsets;
    public static byte[] dataBytes;
    public static byte[] pendingKinds;
    public static int randomSeed;
    public static Random random;
    public static byte phase;
    public static int animTick;
    public static int maxStep;
    public static int count;
    public static int actionCode;
    public static byte cardIndex;
    public static byte sourceColumn;
    public static byte sourceRow;
    public static byte destColumn;
    public static byte destRow;
    public static byte dragCount;
    public static byte undoCount;
    public static byte hintColumn;
    public static byte hintRow;
    public static byte blinkCount;
    public static boolean hintShown;
    public static byte focusColumn;
    public static byte focusRow;
    public static byte lastColumn;
    public static byte lastRow;
    public static byte moveDirection;
    public static byte animStep;
    public static byte animFrames;
    public static int cursorX;
    public static int cursorY;
    public static int targetX;
    public static int targetY;
    public static byte cursorMode;
    public static int dragX;
    public static int dragY;
    public static int startX;
    public static int startY;
    public static int deltaX;
    public static int deltaY;
    public static int animX;
    public static int animY;
    public static byte flyingCard;
    public static byte flyingStep;
    public static byte flyingFrames;
    public static int normalTicks = 100;
    public static int timer;
    public static int elapsed;
    public static byte timerMode;
    public static int bonus;
    public static byte scoreMode;
    public static byte lastState;
    public static byte lastSubState;
    public static byte menuCursor;
    public static byte menuRow;
    public static byte menuColumn;
    public static byte inputMode = -1;
    public static String message;
    public static byte messageType = 0;
    public static int messageTimer = 0;
    public static boolean showMessage;
    public static boolean blink;
    public static boolean gameWon;
    public static boolean gameLost;
    public static int lastMoveMode;
    public static boolean noMoves;
    public static int moveTimer;
    public static boolean autoFinish;
    public static int autoStep = 0;
    public static int score;
    public static int moves;
    public static int time;
    public static int bestScore;
    public static int bestTime;
    public static int gamesPlayed;
    public static int gamesWon;
    public static int winStreak;
    public static int bestStreak;
    public static int totalScore;
    public static int totalMoves;
    public static int totalTime;
    public static int statsPage;
    public static long frameStart;
    public static long gameStart;
    public static RecordStore recordStore = null;
    public static byte[] saveData;
    public static byte[] statsData;
    public static byte[] optionsData;
    public static byte[] recordBuffer;
    private static boolean hiddenFlag = false;
    public static int recordId;
    public static int baseY = 0;
    public static int baseWidth = 0;
    public static int[] directionSteps = {-1, -1, -1, -1, -1, 1};
    public static int[] drawCounts = {3, 3, 6};
    static int selectedSlot = -1;
    private boolean paintedOnce = false;
    long lastPaint;
    long paintTime;
    public static boolean firstRun = true;
    public static int menuScroll;
    public static int menuSize;
    public static byte menuState;
    public static int menuX;
    public static int menuY;
    public static int menuWidth;
    /* Menu labels (submenu options)*/
    public static String[] menuLabels = null;
    public static String[] itemNames = new String[16];
    static int[] itemCounts = {5, 5, 5, 7};
    static int[] itemOffsets = new int[4];
    public static byte resultMode;
    static boolean debugMode = false;
    public static int[] columnTotals;
    public static int[] columnBets;
    public static int[] columnWins;
    public static int[] columnLoss;
    public static int totalBet;
    public static int totalWin;
    public static int[] roundBets;
    public static int[] roundWins;
    public static int roundIndex;
    public static boolean roundOver;
    public static int nextStep;
    public static boolean isSpinning;
    static private final int maxDepth = 92;
    static int tileIndex;
    static int tileRow;
    static int tileCol = 0;
    static int slotX;
    static int slotY;
    static int slotPos;
    static int bufLen;
    static int bufPos;
    static int lineHeight;
    static int messageCount = 0;
    static int charIndex;
    static int charWidth;
    static short[] cosineTable = null;
    static boolean colorCycle = false;
    private static int fpsCounter;
    private static int lastFrameTime;
    private static long timeBudget;
    static int tickRate = 0;
    // Time idle
    static int idleTicks = 0;
    static int[] hintPositions = null;
    static int lastTickMark = 0;
    public static final int pageSize = 20;
    public static int introFrame = -1;
    public static final int maxPlayers = 4;
    /** Tha maximum number of bets allowed. */
    public static final int maxBets = 10;
    static final int panelWidth = 50;
    static final int panelHeight = 84;
    static final int[] bandColors = {
            3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215
    };

    /**
     * 80 groups of 4 ints, 320 in all.
     */
    static final int[] cloudPoints = new int[80 * 4];
    static final int lineCount = 10;
    static final int lineStep = 14;
    static final int lineMax = 38;
    static final int imageWidth = 128;

    static final boolean debugFlag = false;
    static int tapCount;


} // Class
