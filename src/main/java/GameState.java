import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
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
        keyQueue = new int[keyQueueSize];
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
        // Once cGameMIDlet.canvasShown is set, later calls return at once, so no second sound manager
        // or run() loop is started.
        if (cGameMIDlet.canvasShown)
        {
            return;
        }
        soundManager = new MidiSoundManager();
        soundManager.scheduleUpdate();
        if (paused)
        {
            cGameMIDlet.canvasShown = true;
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
        paused = false;
        visible = true;
        clearKeys();
    }

    /**
     * Pauses the update in run() the same way hideNotify does, without its state handling.
     */
    public void markHidden()
    {
        paused = true;
    }

    /**
     * On hide, state 2 saves and moves the cursor to a layout-dependent position before raising
     * event 11. The listed states only set confirmPending. State 28 pushes key code 53
     * (Canvas.KEY_NUM5). Every other state resets lastState and lastSubState to 1.
     */
    public void hideNotify()
    {
        switch (gameState)
        {
            case 2:
                saveGame((byte)(((optionFlags & 8) != 0) ? 5 : 9));
                if (compactLayout)
                {
                    cursorPos = 34;
                    menuScreen = 5;
                }
                else
                {
                    cursorPos = 13;
                    menuScreen = 2;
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
                confirmPending = true;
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
        if (hostAnimation != null)
        {
            setHostState((byte)2);
        }
        keyCount = 0;
        // Pauses the update in run() until showNotify clears it.
        paused = true;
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
            // paused is true while the canvas is hidden, so updates and repaints pause but
            // rescheduling continues.
            if (!paused )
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
     * cursorIndex equals wasteCount. handCards must already exist, which the animSteps-1 loading
     * step provides.
     */
    static public void tickCounter() {

        // Keeps the move mode while one of the first 24 slots is flagged
        if (--lastMoveMode < 1) {
            for (int i=24; --i >= 0;) {
                if ((handCards[i][CARD] & 2) == 2) {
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
        paused = false;

        appVersion = app.getAppProperty("MIDlet-Version");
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

        appVersion = app.getAppProperty("MIDlet-Version");
        // All loads share one try block, so a failing resource skips every load after it.
        try
        {
            splashImage = Image.createImage("/g");

            fontSmall = new SpriteSheet("/font_middle");
            fontSmall.partInfos[1]=-1;
            fontBig = new SpriteSheet("/font_small_new");
            fontBig.partInfos[1]=-1;
            fontMedium = new SpriteSheet("/font_small");
            fontMedium.setLineSpacing(1);

            // Loads the strings of the current language
            strings = loadStrings("/s");
            // Must follow loadStrings, which is where language gets set.
            LocaleSettings.setLocale(language);

            logoImage = Image.createImage("/k.png");

            chipStackSprite = new SpriteSheet();
            chipStackSprite.loadWithFlags ("/bet",true,false);
            chipStackSprite.buildCacheImages(0,0,-1,-1);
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
        int length=0;
        try
        {
            // file.getClass() is String.class, so the leading '/' resolves the path from the root
            // of the jar.
            InputStream in = file.getClass().getResourceAsStream(file);
            byte lengthBytes[]=new byte[2];

            in.read(lengthBytes);
            int count = readShort(lengthBytes);
            result=new String[count];

            lengthBytes= new byte[2];
            in.read(lengthBytes);
            length=readShortAt(lengthBytes,0);

            byte textBytes[]=new byte[length];
            in.read(textBytes);
            //Now decode the special characters (|, ^ and ~) in the first string of the strings file
            StringBuffer languageText=new StringBuffer();
            languageText.setLength(length);
            boolean appendVersion =false;
            // '|' (124) becomes a newline, '^' (94) becomes char 1, and '~' (126) becomes a space
            // and flags the string to get the MIDlet-Version appended.
            for (int t=0;t<length;t++)
            {
                if (textBytes[t]==124)
                {
                    textBytes[t]='\n';
                }
                else if(textBytes[t]==94)
                {
                    textBytes[t]='\01';
                }
                else if(textBytes[t]==126)
                {
                    appendVersion=true;
                    textBytes[t]=' ';
                }
                // Each byte is widened straight to a char, so only single-byte characters come
                // through unchanged.
                languageText.setCharAt(t,(char)textBytes[t]);
            }
            language=languageText.toString().toUpperCase();
            System.out.println("Current language: " + language);
            for(i=0;i<count-1;i++)
            {
                lengthBytes= new byte[2];
                in.read(lengthBytes);
                length=readShortAt(lengthBytes,0);

                textBytes=new byte[length];
                in.read(textBytes);
                StringBuffer text=new StringBuffer();
                text.setLength(length);

                for(j=0;j<length;j++)
                {
                    if (textBytes[j]==124)
                    {
                        textBytes[j]='\n';
                    }
                    else if(textBytes[j]==94)
                    {
                        textBytes[j]='\01';
                    }
                    else if(textBytes[j]==126)
                    {
                        appendVersion=true;
                        textBytes[j]=' ';
                    }
                    text.setCharAt(j,(char)textBytes[j]);
                }
                result[i]=text.toString().toUpperCase();
                // Cleared after appending so the next string starts unflagged.
                if (appendVersion)
                {
                    result[i]+=cGameMIDlet.instance.getAppProperty("MIDlet-Version");
                    appendVersion=false;
                }
            }
            in.close();
            lengthBytes=null;
            textBytes=null;
        }
        catch(Exception e)
        {
            System.out.println((new StringBuffer()).append(e).append(" - Error loading text info").toString());
        }
        return result;
    }



    /**
     * Performs at most one setup step per call, chosen by timer. timer == animSteps makes the
     * drawing buffers, and animSteps-1 down to animSteps-6 run the remaining steps in that order. Any
     * other timer value does nothing, so every step runs only if timer moves down by one between calls.
     */
    public static void loadForState()
    {
        if (timer == animSteps)
        {
            // double buffering
            frameImage = Image.createImage(128, 116);
            graphics = frameImage.getGraphics();
            backdropImage = Image.createImage(128, 116);
            backdropGraphics = backdropImage.getGraphics();

            selectionOrder=new int[52];
            tableIntroSeen = new boolean[4];
            unlockedTables = new boolean[4];
            unlockedTables[0] = true;
            playCounts = new int[4];
            attemptCounts = new int[4];
            frameBuf = new int[6];
        }
        else if(timer == animSteps - 1)
        {
            foundationCards = new byte[4][13][2];
            cardDeck = new byte[8][21][2];
            columnOffsets =new int[8];
            collapsedCounts = new byte[8];
            runLengths = new byte[8];
            cardRanks = new byte[52];
            handCards = new byte[52][2];
            reserveSlots = new byte[4][2];
            lastActionPair=new byte[2];
            columnSizes=new byte[8];
            columnCounts=new byte[4];
            queuedEvents=new byte[1][3];
            cardX=new int[2];
            cardY=new int[2];
            animX=new int[2];
            animY=new int[2];
            stepX=new int[2];
            stepY=new int[2];
        }
        else if(timer==animSteps - 2)
        {
            loadMenuResources();
        }
        else if (timer == animSteps - 3)
        {
            scrollArrows = new SpriteSheet();
            scrollArrows.loadWithFlags ("/big_arrows",true,false);
            scrollArrows.buildCacheImages(0,0,-1,-1);
            arrowSprite = new SpriteSheet();
            arrowSprite.loadWithFlags ("/arrows",true,false);
            arrowSprite.buildCacheImages(0,0,-1,-1);
            gameSelectItems = new SpriteSheet();
            gameSelectItems.loadWithFlags("/selectgame_items",true,false);
            gameSelectItems.buildCacheImages(0,0,-1,-1);
            cardAvailable=new boolean[52];

        }
        else if(timer == animSteps - 4)
        {
            heldCards = new byte[14];
            openRecordStore();
        }

        else if(timer == animSteps - 5)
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
        else if(timer == animSteps - 6)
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
        if(keyCount < keyQueueSize)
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
        System.out.println("mStack lenght: "+cardDeck.length);
        boolean ok = true;

        int blanks =0;
        for (int col=0;col < 7;col++)
        {
            for(int i=0;i<7;i++)
            {
                switch(blanks)
                {
                    case 0: if(cardDeck[i][col][VALUE]!=0) blanks = 1; break;
                    case 1: if(cardDeck[i][col][VALUE]==0) blanks = 2; break;
                    case 2: if(cardDeck[i][col][VALUE]!=0) ok = false; break;
                }
                // Values of 10 or less get a leading space so the printed columns roughly line up.
                if (cardDeck[i][col][VALUE] > 10)
                {
                    System.out.print(cardDeck[i][col][VALUE] +" ");
                }
                else
                {
                    System.out.print(" "+cardDeck[i][col][VALUE]+" ");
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

                if (cardDeck[i][col][VALUE] > 10)
                {
                    System.out.print(cardDeck[i][col][CARD] +" ");
                }
                else
                {
                    System.out.print(" "+cardDeck[i][col][CARD]+" ");
                }
            }
            System.out.println();
        }

        return ok;
    }

	/**
	 * Takes at most one queued key per call and acts on it for the current state. Keys 10 and 11
	 * never count as a press on the screens that wait for any key.
	 */
	public static void handleKey() {
		if (hasKey()) {
			int key = popKey();
			// Negative key codes are made positive, so both signs reach the same case.
			if (key < 0) {
				key *= -1;
			}
			// While compactLayout, direction codes 1, 6, 2 and 5 become 50, 56, 52 and 54, so the
			// tutorial checks below compare only one code per direction.
			if (compactLayout) {
				if (key == 1) {
					key = 50;
				} else if (key == 6) {
					key = 56;
				} else if (key == 2) {
					key = 52;
				} else if (key == 5) {
					key = 54;
				}
			}
			// Key 22 opens the pause page from these states. When compactLayout the cursor goes to
			// entry 34 (page 5, 34 to 35), otherwise to entry 13 (page 2, 13 to 18).
			if (key == 22 && (gameState == 6 || gameState == 7 || gameState == 8 || gameState == 33)) {
				if (compactLayout) {
					menuScreen = 5;
					cursorPos = 34;
				} else {
					menuScreen = 2;
					cursorPos = 13;
				}
				actionTriggered = true;
			}
			lastKey = key;
			if (key == 22 || key == 21 || key == 53 || key == 20) {
				enterPressed = true;
			}

			// Cheat code 7-9-2-8-1-3 on the game board
			if (sequenceStep == 6) {
				sequenceStep = 0;
			}
			if (sequenceStep == 0 && key == 55 && gameState == 2 && !compactLayout) {
				sequenceStep++;
			} else if (sequenceStep == 1 && key == 57 && gameState == 2 && !compactLayout) {
				sequenceStep++;
			} else if (sequenceStep == 2 && key == 50 && gameState == 2 && !compactLayout) {
				sequenceStep++;
			} else if (sequenceStep == 3 && key == 56 && gameState == 2 && !compactLayout) {
				sequenceStep++;
			} else if (sequenceStep == 4 && key == 49 && gameState == 2 && !compactLayout) {
				sequenceStep++;
			} else if (sequenceStep == 5 && key == 51 && gameState == 2 && !compactLayout) {
				sequenceStep++;
				// E.g. levelIndex 0 (bet 3) on colorIndex 1 gives 52 * 3 * 10 = 1560.
				roundCash = 52 * priceMultipliers[levelIndex] * power(10, colorIndex);
				clearKeys();
				handleEvent((byte) 43);
			} else {
				sequenceStep = 0;
			}

			// Cheat code 1-3-8-2-7-9 on the table selection screen
			if (tableCheatStep == 6) {
				tableCheatStep = 0;
			}
			if (tableCheatStep == 0 && key == 49 && gameState == 34) {
				tableCheatStep++;
			} else if (tableCheatStep == 1 && key == 51 && gameState == 34) {
				tableCheatStep++;
			} else if (tableCheatStep == 2 && key == 56 && gameState == 34) {
				tableCheatStep++;
			} else if (tableCheatStep == 3 && key == 50 && gameState == 34) {
				tableCheatStep++;
			} else if (tableCheatStep == 4 && key == 55 && gameState == 34) {
				tableCheatStep++;
			} else if (tableCheatStep == 5 && key == 57 && gameState == 34) {
				tableCheatStep++;
				credits += 10000;
				lastSubState = 1;
				// Unlocks at most one table per entry of the code: the lowest locked one whose
				// rank the new balance reaches. E.g. 100 + 10000 = 10100 unlocks table 1 only,
				// even though table 2 needs 10000. Index 0 has rank 0 and is skipped.
				int i = 1;
				while (true) {
					if (i >= 4) {
						break;
					}
					if (!unlockedTables[i] && levelPrizes[i] <= credits) {
						tableUnlocked = true;
						unlockedTables[i] = true;
						currentTable = (byte) i;
						break;
					}
					i++;
				}
			} else {
				tableCheatStep = 0;
			}

			if (gameState == 2 && compactLayout) {
				if (key == 22) {
					cursorPos = 34;
					menuScreen = 5;
					lastState = 1;
					handleEvent((byte) 11);
					return;
				}
				// Step type 3 advances on any real key and swallows it.
				if (itemInfo[activeRow][0] == 3) {
					if (key != 10 && key != 11) {
						advanceTutorial();
					}
					return;
				}
				// Step type 2 lets through only the expected key. An expected 53 also accepts 20,
				// and an expected 56 also accepts 6.
				if (itemInfo[activeRow][0] == 2) {
					if ((itemInfo[activeRow][2] != 53 || key != 53 && key != 20)
							&& (itemInfo[activeRow][2] != 56 || key != 56 && key != 6)
							&& itemInfo[activeRow][2] != key) {
						return;
					}
				} else if (itemInfo[activeRow][0] == 1 && key != 2 && key != 52 && key != 5 && key != 54
						&& key != 1 && key != 50
						&& (key != 6 || key == 6 && cursorSlot < columnCount)
						&& (key != 56 || key == 56 && cursorSlot < columnCount) && key != 49
						&& key != 51 && key != 55 && key != 57) {
					return;
				}
			}

			switch (gameState) {
				case 2:
					actionCode = 0;
					if (cursorMode != 2) {
						setHostState((byte) 2);
					}
					switch (key) {
						case 1:
						case 50:
							if (heldCount == 0) {
								moveCursor((short) 8);
								break;
							}
							if (heldCount == 1) {
								moveCursor((short) 7);
								break;
							}
							// Modes 12 and 10 never draw from the stock. During the tutorial a
							// draw happens only at step 31.
							if (gameMode != 12 && gameMode != 10 && cursorSlot >= 0 && cursorSlot < columnCount
									&& cursorSlot == lastCard) {
								if (compactLayout) {
									if (activeRow == 31) {
										advanceTutorial();
										handleRelease(false);
									}
								} else {
									handleRelease(false);
								}
							}
							break;
						case 2:
						case 52:
							moveCursor((short) 1);
							break;
						case 5:
						case 54:
							moveCursor((short) 2);
							break;
						case 6:
						case 56:
							// With the cursor on a pile and nothing animating, this key picks up
							// or draws and never moves the cursor. That also holds in modes 10 and
							// 12, where it does nothing.
							if (cursorSlot < columnCount && !animating) {
								if (gameMode != 12 && gameMode != 10 && cursorSlot >= 0 && cursorSlot < columnCount) {
									activeIndex = cursorSlot;
									if (cursorSlot == lastCard) {
										handleRelease(true);
									} else if (heldCount == 0
											&& (cardDeck[activeIndex][columnSizes[activeIndex] - 1][CARD] & FACE_UP) != 0) {
										menuRequested = 1;
										defaultAction = cursorSlot;
										handleSelection();
									}
								}
								break;
							}
							moveCursor((short) 3);
							break;
						case 20:
						case 23:
						case 53:
							handleTap();
							break;
						case 22:
							if (heldCount == 0) {
								// Settings bit 8 pairs with save record 5 and its absence with
								// record 9. The load paths below set and clear the bit to match.
								if ((optionFlags & 8) != 0) {
									saveGame((byte) 5);
								} else {
									saveGame((byte) 9);
								}
								cursorPos = 13;
								menuScreen = 2;
								handleEvent((byte) 11);
								break;
							}
							cursorPos = 13;
							menuScreen = 2;
							actionTriggered = true;
							handleTap();
							break;
						case 35:
							hashPressed = true;
							if (heldCount == 0) {
								undo();
							}
							break;
						case 48:
							// Key 48 ('0') triggers the automatic move in modes 12 and 10 at any
							// time, but in mode 9 only once quickThrow(true) reports no move.
							if (heldCount == 0 && !animating
									&& (gameMode == 12 || gameMode == 10 || !quickThrow(true) && gameMode == GM_TRIPEAKS)) {
								// With settings bit 4 set, a negative clockSeconds is raised to 0
								// first.
								if ((optionFlags & 4) != 0 && clockSeconds < 0) {
									clockSeconds = 0;
								}
								// Mode 12 deals the first remaining card before the automatic
								// move, if any are left.
								if (gameMode == 12 && cardBack != 0) {
									dealIndex = 0;
									toggleSelection(lastActionPair[0]);
								}
								autoMove = 1;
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
				case 11:
					switch (key) {
						case 1:
						case 2:
						case 50:
						case 52:
							// Keys 50/1 move the cursor only when menuScreen is not 1. Keys 52/2
							// move it only on page 1, which is laid out left to right.
							if ((key != 50 && key != 1 || menuScreen == 1) && (key != 52 && key != 2 || menuScreen != 1)) {
								break;
							}
							// menuScreen must be a row of itemRanges (0 to 7) while in state 11. The
							// cursor wraps from the first entry of the page to the last.
							if (cursorPos == itemRanges[menuScreen][0]) {
								if (menuScreen != 18) {
									cursorPos = itemRanges[menuScreen][1];
								}
							} else {
								cursorPos--;
							}
							// Entry 23 is skipped in both directions when inputMode is 0: up
							// lands on 22, down on 24.
							if (menuScreen == 3 && inputMode == 0 && cursorPos == 23) {
								cursorPos = 22;
							}
							// On page 4 with inputMode 0, only the rules entry for the current
							// game is reachable. That entry is 26 + (gameMode - 9), and 25 and 30
							// to 33 stay reachable. Each case jumps over the other three entries,
							// e.g. gameMode 10 shows 25, 27, 30 and up.
							if (menuScreen == 4 && inputMode == 0) {
								switch (gameMode) {
									case GM_TRIPEAKS:
										if (cursorPos == 29) {
											cursorPos = 26;
										}
										break;
									case 10:
										if (cursorPos == 29) {
											cursorPos = 27;
											break;
										}
										if (cursorPos == 26) {
											cursorPos = 25;
										}
										break;
									case GM_AGNES_SOREL:
										if (cursorPos == 29) {
											cursorPos = 28;
											break;
										}
										if (cursorPos == 27) {
											cursorPos = 25;
										}
										break;
									case 12:
										if (cursorPos == 28) {
											cursorPos = 25;
										}
										break;
									default:
										break;
								}
							}
							lastSubState = 1;
							if (menuScreen == 1) {
								cursorSprite.fixedImage = -1;
								cursorSprite.setSequence(1);
								cursorSprite.frameNo = 0;
							}
							break;
						case 5:
						case 6:
						case 54:
						case 56:
							if ((key != 56 && key != 6 || menuScreen == 1) && (key != 54 && key != 5 || menuScreen != 1)) {
								break;
							}
							if (cursorPos == itemRanges[menuScreen][1]) {
								if (menuScreen != 18) {
									cursorPos = itemRanges[menuScreen][0];
								}
							} else {
								cursorPos++;
							}
							if (menuScreen == 3 && inputMode == 0 && cursorPos == 23) {
								cursorPos = 24;
							}
							if (menuScreen == 4 && inputMode == 0) {
								switch (gameMode) {
									case GM_TRIPEAKS:
										if (cursorPos == 27) {
											cursorPos = 30;
										}
										break;
									case 10:
										if (cursorPos == 26) {
											cursorPos = 27;
											break;
										}
										if (cursorPos == 28) {
											cursorPos = 30;
										}
										break;
									case GM_AGNES_SOREL:
										if (cursorPos == 26) {
											cursorPos = 28;
											break;
										}
										if (cursorPos == 29) {
											cursorPos = 30;
										}
										break;
									case 12:
										if (cursorPos == 26) {
											cursorPos = 29;
										}
										break;
									default:
										break;
								}
							}
							lastSubState = 1;
							if (menuScreen == 1) {
								cursorSprite.fixedImage = -1;
								cursorSprite.setSequence(0);
								cursorSprite.frameNo = 0;
							}
							break;
						case 20:
						case 22:
						case 23:
						case 53:
							switch (cursorPos) {
								case 0:
									soundManager.stopSound(currentSound);
									if (gameInProgress) {
										if ((optionFlags & 8) != 0) {
											optionFlags &= ~8;
										}
										handleEvent((byte) 40);
									} else {
										optionFlags &= ~8;
										resumeGame = false;
										menuScreen = 1;
										cursorPos = 9;
										cursorSprite.fixedImage = -1;
										cursorSprite.frameNo = 2;
										cursorSprite.setSequence(0);
										randomTable = true;
										// tableChoice 0 means a random unlocked table. Otherwise
										// colorIndex is the chosen table.
										if (tableChoice == 0) {
											int unlockedCount = 0;
											for (int i = 0; i < unlockedTables.length; i++) {
												if (unlockedTables[i]) {
													unlockedCount++;
												}
											}
											random = new Random(System.currentTimeMillis());
											// Picks the n-th unlocked table, 0-based. E.g. unlocks
											// {T,T,T,F} gives unlockedCount 3, and pick 2 ends the
											// walk at index 2.
											int pick = Math.abs(random.nextInt()) % unlockedCount;
											random = null;
											int index;
											for (index = 0; index < unlockedTables.length && pick > 0; index++) {
												if (unlockedTables[index]) {
													pick--;
												}
											}
											colorIndex = (byte) index;
										} else {
											colorIndex = (byte) (tableChoice - 1);
										}
									}
									lastSubState = 1;
									break;
								case 1:
									soundManager.stopSound(currentSound);
									randomTable = false;
									colorIndex = 0;
									currentTable = 0;
									if (autoMode) {
										loadGame((byte) 5);
										optionFlags |= 8;
										resumeGame = true;
										// Limits drawing to the 128 x 116 area before the saved
										// game resumes.
										graphics.setClip(0, 0, 128, 116);
										handleEvent((byte) 30);
										break;
									}
									optionFlags |= 8;
									resumeGame = false;
									handleEvent((byte) 34);
									break;
								case 2:
									// Opens page 6 with the current choice highlighted: 36 is
									// random, 37 to 40 are tables 0 to 3.
									cursorPos = (byte) (36 + tableChoice);
									menuScreen = 6;
									lastState = 1;
									break;
								case 3:
									soundManager.stopSound(currentSound);
									compactLayout = true;
									optionFlags &= ~8;
									menuScreen = 1;
									cursorPos = 9;
									cursorSprite.fixedImage = -1;
									cursorSprite.frameNo = 2;
									cursorSprite.setSequence(0);
									lastSubState = 1;
									break;
								case 4:
								case 16:
									cursorPos = 19;
									menuScreen = 3;
									lastState = 1;
									break;
								case 5:
									cursorPos = 25;
									menuScreen = 4;
									lastState = 1;
									break;
								case 6:
									helpOrigin = 0;
									handleEvent((byte) 14);
									break;
								case 7:
									menuScreen = 8;
									lastSubState = 1;
									handleEvent((byte) 15);
									break;
								case 8:
									handleEvent((byte) 38);
									break;
								case 9:
								case 10:
								case 11:
								case 12:
									// Menu entries 9 to 12 are the game modes themselves. Arrays
									// such as helpShown, playCounts and attemptCounts are indexed
									// with gameMode - 9.
									gameMode = cursorPos;
									if (!compactLayout) {
										if (randomTable) {
											int unlockedCount = 0;
											for (int i = 0; i < unlockedTables.length; i++) {
												if (unlockedTables[i]) {
													unlockedCount++;
												}
											}
											if (tableChoice == 0) {
												random = new Random(System.currentTimeMillis());
												// Here the random value is taken directly as the
												// table index, from 0 to unlockedCount - 1.
												colorIndex = (byte) (Math.abs(random.nextInt()) % unlockedCount);
											} else {
												colorIndex = (byte) (tableChoice - 1);
											}
										}
										// Reduces to: settings bit 8 is set and credits are below
										// the smallest buy-in at this table. E.g. colorIndex 2
										// needs 10 * 100 = 1000 credits, or the game does not
										// start.
										if ((optionFlags & 8) != 0
												&& ((optionFlags & 8) == 0 || credits < pricingPrefix[0] * power(10, colorIndex))) {
											break;
										}
										resumeGame = false;
										handleEvent((byte) 30);
										break;
									}
									handleEvent((byte) 29);
									break;
								case 13:
								case 34:
									{
										unfoldStep = -1;
										betPlaced = true;
										// state and animation are read before the redraw calls, so
										// the board comes back in the state and animation it had
										// before the menu opened.
										byte savedReturnState = lastScreen;
										int savedAnimation = timer;
										animTick = 0;
										timer = -1;
										introShown = 1;
										setHostState((byte) 2);
										boardDirty = 1;
										activeIndex = cursorSlot;
										updateTarget(cursorSlot);
										renderFrame();
										focusedIndex = -1;
										if (compactLayout) {
											bonusAwarded = true;
										}
										gameState = savedReturnState;
										timer = savedAnimation;
										break;
									}
								case 14:
									betPlaced = true;
									renderFrame();
									if ((optionFlags & 8) != 0) {
										handleEvent((byte) 39);
										break;
									}
									handleEvent((byte) 55);
									break;
								case 15:
									handleEvent((byte) 56);
									break;
								case 17:
									cursorPos = 25;
									menuScreen = 4;
									returnToPause = true;
									lastState = 1;
									break;
								case 18:
									handleEvent((byte) 14);
									helpOrigin = 2;
									break;
								case 19:
									// Settings bit 0x10 turns music on or off. Turning it on
									// replays track 0 only when inputMode is 1.
									if ((optionFlags & 0x10) != 0) {
										soundManager.stopSound(currentSound);
										optionFlags &= ~0x10;
									} else {
										optionFlags |= 0x10;
										if (inputMode == 1) {
											soundManager.playSound(0);
										}
									}
									lastSubState = 1;
									break;
								case 20:
									if ((optionFlags & 2) != 0) {
										optionFlags &= ~2;
									} else {
										optionFlags |= 2;
									}
									lastSubState = 1;
									break;
								case 21:
									if ((optionFlags & 1) != 0) {
										optionFlags &= ~1;
									} else {
										optionFlags |= 1;
									}
									lastSubState = 1;
									break;
								case 22:
									if ((optionFlags & 0x40) != 0) {
										optionFlags &= ~0x40;
									} else {
										optionFlags |= 0x40;
									}
									lastSubState = 1;
									break;
								case 23:
									handleEvent((byte) 37);
									break;
								case 24:
								case 33:
									clearKeys();
									pushKey(21);
									break;
								case 25:
									menuScreen = 10;
									handleEvent((byte) 16);
									break;
								case 26:
									menuScreen = 11;
									handleEvent((byte) 17);
									break;
								case 27:
									menuScreen = 12;
									handleEvent((byte) 17);
									break;
								case 28:
									menuScreen = 13;
									handleEvent((byte) 17);
									break;
								case 29:
									menuScreen = 14;
									handleEvent((byte) 17);
									break;
								case 30:
									menuScreen = 15;
									handleEvent((byte) 19);
									break;
								case 31:
									menuScreen = 16;
									handleEvent((byte) 47);
									break;
								case 32:
									menuScreen = 17;
									handleEvent((byte) 48);
									break;
								case 35:
									infoPanel = null;
									helpOrigin = 0;
									lastScreen = 28;
									handleEvent((byte) 45);
									break;
								case 36:
								case 37:
								case 38:
								case 39:
								case 40:
									// Entry 36 is always selectable. Entries 37 to 40 are
									// selectable only when table cursor - 37 is unlocked, so
									// tableChoice 0 means a random table and 1 to 4 mean
									// colorIndex 0 to 3.
									if (cursorPos - 36 != 0 && (cursorPos - 36 == 0 || !unlockedTables[cursorPos - 36 - 1])) {
										break;
									}
									tableChoice = (byte) (cursorPos - 36);
									// Picking a different table from inside a game, outside
									// settings bit 8, goes through event 51 instead of returning
									// to page 0.
									if (inputMode == 0 && (optionFlags & 8) == 0 && tableChoice != 0
											&& tableChoice - 1 != colorIndex) {
										colorIndex = (byte) (tableChoice - 1);
										handleEvent((byte) 51);
										break;
									}
									cursorPos = 2;
									menuScreen = 0;
									lastSubState = 1;
									soundManager.playSound(0);
									break;
								default:
									break;
							}
							break;
						case 21:
							betPlaced = true;
							if (returnToPause) {
								returnToPause = false;
								cursorPos = 13;
								menuScreen = 2;
								lastState = 1;
								return;
							}
							// Back from pages 2 and 5 resumes the board like entries 13 and 34,
							// but without restoring state and animation.
							if (menuScreen != 2 && menuScreen != 5) {
								if (menuScreen != 0) {
									if (menuScreen == 1) {
										if ((optionFlags & 8) != 0) {
											handleEvent((byte) 34);
										} else {
											menuScreen = 0;
											cursorPos = 0;
											compactLayout = false;
											soundManager.playSound(0);
										}
									} else if (menuScreen == 3) {
										// Leaving page 3 saves record 1 before returning.
										saveGame((byte) 1);
										if (inputMode == 1) {
											cursorPos = 4;
											menuScreen = 0;
											soundManager.playSound(0);
										} else {
											cursorPos = 16;
											menuScreen = 2;
										}
									} else if (menuScreen == 4) {
										if (inputMode == 1) {
											cursorPos = 5;
											menuScreen = 0;
											soundManager.playSound(0);
										} else {
											cursorPos = 17;
											menuScreen = 2;
										}
									} else if (menuScreen == 6) {
										cursorPos = 2;
										menuScreen = 0;
										soundManager.playSound(0);
									} else {
										cursorPos = 7;
										menuScreen = 0;
										soundManager.playSound(0);
									}
									lastState = 1;
									lastSubState = 1;
								}
								break;
							}
							unfoldStep = -1;
							animTick = 0;
							timer = -1;
							introShown = 1;
							setHostState((byte) 2);
							boardDirty = 1;
							activeIndex = cursorSlot;
							updateTarget(cursorSlot);
							renderFrame();
							focusedIndex = -1;
							if (compactLayout) {
								bonusAwarded = true;
							}
							break;
						default:
							break;
					}
					break;
				case 12:
					switch (key) {
						case 1:
						case 50:
							if (placementCount > 0) {
								placementCount--;
								lastSubState = 1;
							}
							break;
						case 6:
						case 56:
							// Two lines are visible, so the last offset is resultLines.length - 2.
							if (placementCount < resultLines.length - 2) {
								placementCount++;
								lastSubState = 1;
							}
							break;
						case 20:
						case 22:
						case 23:
						case 53:
							soundManager.stopSound(currentSound);
							hudSprites = null;
							// Below 10 credits the game goes to state 26, which resets all
							// progress.
							if (credits < 10) {
								clearKeys();
								handleEvent((byte) 26);
								break;
							}
							if (tableUnlocked) {
								if ((optionFlags & 8) != 0) {
									handleEvent((byte) 46);
									break;
								}
								lastScreen = 12;
								handleEvent((byte) 45);
								break;
							}
							bonusSprites = null;
							// Staying at a table needs 10^(colorIndex + 1) credits, e.g. 100 at
							// table 1. Below that, the next screen is table selection (34).
							if (credits < power(10, colorIndex + 1)) {
								pendingScreen = 34;
							}
							helpOrigin = 1;
							handleEvent((byte) 45);
							break;
						default:
							break;
					}
					break;
				case 14:
					switch (key) {
						case 1:
						case 50:
							if (placementCount > 0) {
								placementCount -= 4;
								lastSubState = 1;
								lastState = 1;
							}
							break;
						case 6:
						case 56:
							// Scrolls by four lines, through offsets 0, 4, 8 and 12.
							if (placementCount < 12) {
								placementCount += 4;
								lastSubState = 1;
								lastState = 1;
							}
							break;
						case 20:
						case 21:
						case 53:
							soundManager.stopSound(currentSound);
							menuScreen = helpOrigin;
							switch (helpOrigin) {
								case 0:
									cursorPos = 6;
									break;
								case 1:
									cursorPos = 9;
									// Returns to the entry of the current game mode, which
									// replaces the 9 just set.
									cursorPos = gameMode;
									cursorSprite.frameNo = 2;
									cursorSprite.setSequence(0);
									break;
								case 2:
									cursorPos = 18;
									break;
								default:
									break;
							}
							handleEvent((byte) 11);
							gameState = 11;
							break;
						default:
							break;
					}
					break;
				case 15:
					switch (key) {
						case 2:
						case 52:
							if (pageIndex > 0) {
								pageIndex--;
							}
							lastSubState = 1;
							lastState = 1;
							break;
						case 5:
						case 54:
							if (pageIndex < 6) {
								pageIndex++;
							}
							lastSubState = 1;
							lastState = 1;
							break;
						case 21:
						case 53:
							cursorPos = 7;
							menuScreen = 0;
							handleEvent((byte) 11);
							break;
						default:
							break;
					}
					break;
				case 16:
					switch (key) {
						case 21:
						case 53:
							menuScreen = 4;
							cursorPos = 25;
							handleEvent((byte) 11);
							break;
						default:
							break;
					}
					break;
				case 17:
				case 19:
				case 48:
					switch (key) {
						case 2:
						case 52:
							if (pageIndex > 0) {
								pageIndex--;
								lastSubState = 1;
								lastState = 1;
							}
							break;
						case 5:
						case 54:
							// menuScreen is 11 to 17 here, so this picks the page count from
							// maxItemCounts[0..6]. E.g. menuScreen 17 allows pages 0 and 1.
							if (pageIndex < maxItemCounts[menuScreen - 11] - 1) {
								pageIndex++;
								lastSubState = 1;
								lastState = 1;
							}
							break;
						case 21:
						case 53:
							switch (gameState) {
								case 17:
									// Puts the cursor back on the rules entry that was opened, 26
									// to 29 for menuScreen 11 to 14.
									cursorPos = (byte) (26 + (menuScreen - 11));
									break;
								case 19:
									cursorPos = 30;
									break;
								case 48:
									cursorPos = 32;
									break;
								default:
									break;
							}
							menuScreen = 4;
							handleEvent((byte) 11);
							break;
						default:
							break;
					}
					break;
				case 18:
					handleEvent((byte) 11);
					break;
				case 22:
				case 24:
				case 27:
					return;
				case 25:
					switch (key) {
						case 2:
						case 52:
							if (levelIndex > 0) {
								levelIndex--;
								lastSubState = 1;
								timer = 2;
								soundManager.playSound(5);
							}
							break;
						case 5:
						case 54:
							// The chip moves up only if the next buy-in is affordable. The buy-in
							// is pricingPrefix[levelIndex] * 10^colorIndex, e.g. levelIndex 2 at
							// table 1 costs 35 * 10 = 350.
							if (levelIndex < pricingPrefix.length - 1
									&& credits >= pricingPrefix[levelIndex + 1] * power(10, colorIndex)) {
								levelIndex++;
								lastSubState = 1;
								timer = 1;
								soundManager.playSound(5);
							}
							break;
						case 20:
						case 22:
						case 53:
							if (credits >= pricingPrefix[levelIndex] * power(10, colorIndex)) {
								credits -= pricingPrefix[levelIndex] * power(10, colorIndex);
								introShown = 1;
								clearKeys();
								handleEvent((byte) 2);
								soundManager.playSound(6);
							}
							break;
						case 21:
							autoMode = false;
							helpOrigin = 1;
							lastScreen = 25;
							handleEvent((byte) 45);
							break;
						// Key 42 ('*') adds 100 credits on this screen.
						case 42:
							credits += 100;
							creditsChanged = 1;
							lastSubState = 1;
							break;
						default:
							break;
					}
					break;
				// Reached on any key. Resets progress to 100 credits and table 0 and saves record
				// 3. Table 0 stays unlocked because the loops start at index 1.
				case 26:
					tableAnimator = null;
					tableSprites = null;
					bonusSprites = null;
					credits = 100;
					currentTable = 0;
					for (int i = 0; i < 5; i++) {
						scores[i] = 0;
					}
					for (int i = 1; i < 4; i++) {
						unlockedTables[i] = false;
						tableIntroSeen[i] = false;
					}
					for (int i = 0; i < 4; i++) {
						playCounts[i] = 0;
						attemptCounts[i] = 0;
					}
					autoMode = false;
					gameInProgress = false;
					for (int i = 0; i < 4; i++) {
						helpShown[i] = true;
					}
					for (int i = 0; i < 4; i++) {
						tableIntroSeen[i] = false;
					}
					tableChoice = 0;
					saveGame((byte) 3);
					lastScreen = 26;
					handleEvent((byte) 45);
					break;
				case 28:
					if (key != 10 && key != 11) {
						infoPanel = null;
						itemNames = null;
						lastScreen = 28;
						handleEvent((byte) 45);
					}
					break;
				case 30:
					if (helpShown[gameMode - 9] && timer < 0 && key != 10 && key != 11) {
						timer = 5;
					}
					break;
				case 31:
					if (key == 22) {
						confirmPending = true;
					}
					break;
				case 33:
					introShown = 1;
					if (gameMode == 10) {
						if (!isBlocked()) {
							activeIndex = defaultAction;
							updateTarget(defaultAction);
							break;
						}
						handleEvent((byte) 35);
						break;
					}
					if (gameMode == 12) {
						if (isCleared()) {
							clearKeys();
							handleEvent((byte) 43);
							break;
						}
						if (isStuck()) {
							handleEvent((byte) 35);
						}
						break;
					}
					// Outside modes 10 and 12, a return to state 31 stays on this screen while
					// quickThrow(true) still finds a move.
					if (lastScreen == 31) {
						if (!quickThrow(true)) {
							handleEvent((byte) 2);
						}
					} else {
						handleEvent((byte) 2);
					}
					if (key == 22) {
						confirmPending = true;
					}
					break;
				case 34:
					switch (key) {
						case 2:
						case 52:
							// colorIndex wraps around within 0 to 3.
							if (colorIndex > 0) {
								colorIndex--;
							} else {
								colorIndex = 3;
							}
							lastSubState = 1;
							break;
						case 5:
						case 54:
							if (colorIndex < 3) {
								colorIndex++;
							} else {
								colorIndex = 0;
							}
							lastSubState = 1;
							break;
						case 20:
						case 22:
						case 53:
							// A table opens only when it is unlocked and credits reach
							// 10^(colorIndex + 1), e.g. 1000 for table 2.
							if (unlockedTables[colorIndex] && credits >= power(10, colorIndex + 1)) {
								menuScreen = 1;
								cursorPos = 9;
								cursorSprite.fixedImage = -1;
								cursorSprite.frameNo = 2;
								cursorSprite.setSequence(0);
								handleEvent((byte) 11);
								currentTable = colorIndex;
							}
							break;
						case 21:
							menuScreen = 0;
							optionFlags |= 8;
							cursorPos = 1;
							handleEvent((byte) 11);
							break;
						default:
							break;
					}
					break;
				case 35:
					switch (key) {
						default:
							if ((optionFlags & 8) != 0) {
								handleEvent((byte) 12);
								computeResults();
								break;
							}
							gameInProgress = false;
							handleEvent((byte) 45);
							break;
					}
					break;
				case 36:
					switch (key) {
						case 21:
							gameInProgress = false;
							saveGame((byte) 1);
							helpOrigin = 1;
							handleEvent((byte) 45);
							break;
						case 22:
							resetBoard(true);
							handleEvent((byte) 3);
							break;
						default:
							break;
					}
					break;
				case 37:
					switch (key) {
						case 21:
							handleEvent((byte) 11);
							break;
						case 22:
							// Same progress reset as state 26, but reached only by confirming. It
							// clears four scores where state 26 clears five.
							credits = 100;
							currentTable = 0;
							for (int i = 0; i < 4; i++) {
								scores[i] = 0;
							}
							for (int i = 1; i < 4; i++) {
								unlockedTables[i] = false;
								tableIntroSeen[i] = false;
							}
							for (int i = 0; i < 4; i++) {
								playCounts[i] = 0;
								attemptCounts[i] = 0;
							}
							autoMode = false;
							gameInProgress = false;
							for (int i = 0; i < 4; i++) {
								helpShown[i] = true;
							}
							for (int i = 0; i < 4; i++) {
								tableIntroSeen[i] = false;
							}
							tableChoice = 0;
							saveGame((byte) 3);
							handleEvent((byte) 49);
							break;
						default:
							break;
					}
					break;
				case 38:
					switch (key) {
						case 21:
							handleEvent((byte) 11);
							if (inputMode == 0) {
								renderFrame();
							}
							break;
						case 22:
							exitRequested = true;
							app.destroyApp(false);
							break;
						default:
							break;
					}
					break;
				case 39:
					switch (key) {
						case 21:
							handleEvent((byte) 11);
							renderFrame();
							break;
						case 22:
							playCounts[gameMode - 9]++;
							if ((optionFlags & 8) != 0) {
								lastScreen = 2;
								handleEvent((byte) 12);
								computeResults();
							}
							break;
						default:
							break;
					}
					break;
				case 40:
					switch (key) {
						case 21:
							gameInProgress = false;
							resumeGame = false;
							saveGame((byte) 1);
							menuScreen = 1;
							cursorPos = 9;
							cursorSprite.fixedImage = -1;
							cursorSprite.frameNo = 2;
							cursorSprite.setSequence(0);
							handleEvent((byte) 11);
							break;
						case 22:
							loadGame((byte) 9);
							optionFlags &= ~8;
							resumeGame = true;
							handleEvent((byte) 30);
							break;
						default:
							break;
					}
					break;
				case 41:
					switch (key) {
						case 2:
						case 52:
							// swapCursor wraps within 0 to openCardCount - 1.
							swapCursor--;
							if (swapCursor < 0) {
								swapCursor = (byte) (openCardCount - 1);
							}
							break;
						case 5:
						case 54:
							swapCursor++;
							if (swapCursor == openCardCount) {
								swapCursor = 0;
							}
							break;
						case 21:
							handleEvent((byte) 2);
							setHostState((byte) 1);
							// Backing out of the swap also uses one of swapsLeft.
							swapsLeft--;
							break;
						case 22:
						case 53:
							{
								betPlaced = true;
								// Option low nibble is the pile, the rest the position in it
								byte card = handCards[cursorIndex][VALUE];
								// Swaps only byte 1 of the two card records, so the first byte
								// stays with its slot.
								handCards[cursorIndex][VALUE] = cardDeck[selectionOrder[swapCursor] & 0xf][selectionOrder[swapCursor] >> 4][VALUE];
								cardDeck[selectionOrder[swapCursor] & 0xf][selectionOrder[swapCursor] >> 4][VALUE] = card;
								cardsSwapped = true;
								introShown = 1;
								handleEvent((byte) 2);
								break;
							}
						default:
							break;
					}
					break;
				case 42:
					if (key != 10 && key != 11) {
						// One extra page (betStage 0 to 1) is shown before the store opens.
						if (betStage < 1) {
							betStage++;
							break;
						}
						dragVisible = 1;
						handleEvent((byte) 25);
					}
					break;
				case 43:
					if (key == 22) {
						clearKeys();
						handleEvent((byte) 44);
					}
					break;
				case 44:
					if (key != 10 && key != 11) {
						graphics.setClip(0, 0, 128, 116);
						clearKeys();
						handleEvent((byte) 12);
						jackpotSprite = null;
					}
					break;
				case 46:
					if (key != 10 && key != 11) {
						bonusSprites = null;
						if ((optionFlags & 8) != 0) {
							lastScreen = 46;
						} else {
							lastScreen = 12;
						}
						handleEvent((byte) 45);
					}
					break;
				case 47:
					switch (key) {
						case 21:
						case 53:
							menuScreen = 4;
							cursorPos = 31;
							handleEvent((byte) 11);
							break;
						default:
							break;
					}
					break;
				case 49:
					if (key != 10 && key != 11) {
						menuScreen = 3;
						cursorPos = 23;
						handleEvent((byte) 11);
					}
					break;
				case 50:
					switch (key) {
						case 21:
							optionFlags &= ~0x10;
							saveGame((byte) 1);
							handleEvent((byte) 54);
							break;
						case 22:
							optionFlags |= 0x10;
							saveGame((byte) 1);
							handleEvent((byte) 54);
							soundManager.playSound(0);
							break;
						default:
							break;
					}
					break;
				case 54:
					if (key != 10 && key != 11) {
						titleSplash = null;
						handleEvent((byte) 11);
					}
					break;
				case 55:
					switch (key) {
						case 21:
							handleEvent((byte) 11);
							renderFrame();
							break;
						case 22:
							handleEvent((byte) 36);
							break;
						default:
							break;
					}
					break;
				case 56:
					switch (key) {
						case 21:
							handleEvent((byte) 11);
							renderFrame();
							break;
						case 22:
							if ((optionFlags & 8) != 0) {
								saveGame((byte) 5);
							} else {
								saveGame((byte) 9);
							}
							lastScreen = 2;
							helpOrigin = 0;
							handleEvent((byte) 45);
							break;
						default:
							break;
					}
					break;
				case 57:
					if (key != 10) {
						// Coming back from state 46 leads to table selection instead of the menu.
						if (lastScreen == 46) {
							handleEvent((byte) 34);
							break;
						}
						handleEvent((byte) 11);
					}
					break;
				default:
					break;
			}
		}
	}

// Board reset, cursor movement and target placement, selection and release handling.

    public static void resetBoard(boolean fullReset) {
        int column;

        animTick = 0;
        confirmPending = false;
        curLimit = 0;
        curPile = 1;
        autoMove = 0;
        selectionDepth = 0;
        switch (gameMode) {

            case GM_AGNES_SOREL:
                cardWidth = 14;
                cardHeight = 22;
                cellSpacing = 1;
                columnGap = 1;
                gridOriginX = 4;
                gridOriginY = 31;

                anchorX = 66;
                freeBaseY = 3;
                anchorY = 1;
                gridStartX = 3;
                handOffset = 2;
                stackOffset = 15;
                columnCount = 8;
                gridOriginY = 31;
                if (fullReset) {
                    cursorSlot = 7;
                    activeIndex = 7;
                    dragX = 110;
                    dragY = 81;

                    emptyCount = 4;
                }
                break;

            default:

                cardWidth = 14;
                cardHeight = 22;
                cellSpacing = 3;
                columnGap = 2;
                handGap = 8;

                gridOriginX = 6;
                anchorX = 63;
                freeBaseY = 4;
                switch (gameMode) {

                    case GM_TRIPEAKS:
                        gridOriginY = 31;
                        gridStartX = 4;
                        anchorY = 4;
                        break;

                    case 10:
                        gridOriginY = 31;
                        gridStartX = 46;
                        anchorY = 4;
                        anchorX = 0;
                        break;

                    case 12:
                        gridOriginY = 5;
                        gridStartX = 3;
                        anchorY = 3;
                        anchorX = 60;
                        break;
                }

                handOffset = 2;
                stackOffset = 12;
                columnCount = 7;
                // The cursor starts on the stock at exactly the coordinates updateTarget computes
                // there with cardLayout 1 and nothing held.
                if (fullReset) {
                    cursorSlot = 72;
                    activeIndex = 72;
                    dragX = gridStartX + handOffset + 4;

                    dragY = anchorY + stackOffset;
                    cursorIndex = 24;
                    wasteCount = 24;
                    if (gameMode == 12) {
                        stockSize = 0;
                        cardBack = 0;
                        lastActionPair[1] = lastActionPair[0] = -1;
                    }

                }

                break;
        }

        if (fullReset) {
            lastCard = -1;
            heldCount = 0;
            targetCards = 0;
            swapsLeft = 0;

            // Clears columnCount entries, so columnSizes and locked need at least 8 entries for
            // mode 11.
            for (column = 0; column < columnCount; column++) {
                columnSizes[column] = 0;
                collapsedCounts[column] = 0;
            }
            for (column = 0; column < 4; column++)
                columnCounts[column] = 0;
            levelIndex = 0;
            activePile = 0;
            flipCount = 0;
            cardLayout = 1;
            lastMoveMode = 0;
            roundCash = 0;
            reservePos = 0;
            hintIndex = -1;

        } else {

            // A partial reset keeps the level and derives poss from it; e.g. levelIndex 2 gives
            // 12, and mode 10 at level 8 gives 35 instead of 36.
            targetCards = 4 * (levelIndex + 1);
            if (gameMode == 10 && levelIndex == 8)
                targetCards--;
        }
        hintsEnabled = false;
        queuedAction = -1;
        init = 1;

        // Option bit 8 sets careerGame and leaves showGame unchanged; only without it does bit 4 decide
        // showGame.
        if ((optionFlags & 8) != 0)
            careerGame = 1;
        else {
            if ((optionFlags & 4) != 0)
                showGame = 1;
            else
                showGame = 0;
            careerGame = 0;
        }

        cursorMode = -1;
        if (!compactLayout)
            setHostState((byte) 2);

    }

    public static void resumeGame() {
        // Any value other than 2 restores that state and its step. lastScreen is then set back to
        // 2, so the next resume rebuilds the board.
        if (lastScreen != 2) {
            gameState = lastScreen;
            timer = savedTimer;
            lastScreen = 2;
            betPlaced = true;
        } else {
            animTick = 0;
            timer = -1;
            curPile = 1;
            init = 1;
            setHostState((byte) 2);
            boardDirty = 1;
            betPlaced = true;
            idleAction = 1;
            activeIndex = cursorSlot;
            updateTarget(cursorSlot);
            renderFrame();
            focusedIndex = -1;
            if (compactLayout) {
                bonusAwarded = true;
                soundManager.playSound(15);
            }
        }
    }

    // Foundation positions are encoded as (foundation << 4) + 8.
    public static byte prevEmptyFoundation(byte k) {

        byte p = -1, t;
        for (t = (byte) (k - 1); (t >= 0) && (((foundationCards[t][0][CARD] & 1)) == 0); t--)
            ;
        if (t > -1)
            p = (byte) ((t << 4) + 8);
        return p;
    }

    public static byte nextEmptyFoundation(byte k) {
        // Uses the same test as prevEmptyFoundation but starts at k itself, so callers pass 0 to
        // cover all four.
        byte p = -1, t;
        for (t = k; (t < 4) && (((foundationCards[t][0][CARD] & 1)) == 0); t++)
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
        for (t = (byte) (k - 1); (t >= 0) && (((reserveSlots[t][CARD] & 1)) == 0); t--)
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
        for (t = (byte) (k - 1); (t >= 0) && (((reserveSlots[t][CARD] & 1)) != 0); t--)
            ;
        if (t > -1)
            p = (byte) (74 + t);
        return p;
    }

    public static byte nextFreeReserve(byte k) {
        // When no slot from k upward has bit 0 set, falls back to nextEmptyFoundation(0).
        byte p = -1, t;
        for (t = k; (t < 4) && (((reserveSlots[t][CARD] & 1)) == 0); t++)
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
        for (t = k; (t < 4) && (((reserveSlots[t][CARD] & 1)) != 0); t++)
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
            else if ((p < 6) && (((cardDeck[p][0][CARD] & 1)) != 0)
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
            if ((p < 6) && (((cardDeck[p][0][CARD] & 1)) != 0)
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
        int old = cursorSlot, t, h, k;
        activeIndex = cursorSlot;
        switch (p) {

            case 0:
                if (cursorSlot == -1)
                    break;

                if (cursorSlot >= columnCount) {
                    if (cursorSlot == 72)
                        break;

                } else {
                    if (gameMode == 12)
                        activeIndex = 72;
                    else if (heldCount > 0) {

                        if (gameMode == GM_AGNES_SOREL)
                            activeIndex = nextOccupiedReserve((byte) 0);
                        else
                            activeIndex = 8;
                        break;

                    } else {
                        if (gameMode != GM_AGNES_SOREL)
                            activeIndex = 72;
                        break;
                    }
                }

                break;

            case 1:
                if (cursorSlot == -1) {
                    if (gameMode == GM_AGNES_SOREL)
                        activeIndex = 74;
                    else
                        activeIndex = 72;
                    break;
                }
                if (cursorSlot >= columnCount) {
                    if (cursorSlot == 72) {
                        // Moving left at the stock only switches to cardLayout 1, and the cursor
                        // stays on 72.
                        if (heldCount == 0)
                            cardLayout = 1;
                        break;
                    } else if (cursorSlot > 74) {

                        if (heldCount != 0) {
                            h = prevOccupiedReserve((byte) (cursorSlot - 74));
                            if (h != -1)
                                activeIndex = (byte) h;
                            else
                                activeIndex = 8;
                        } else {
                            h = prevFreeReserve((byte) (cursorSlot - 74));
                            if (h != -1)
                                activeIndex = (byte) h;
                        }
                        break;
                    } else if (cursorSlot == 74) {
                        // 74 >> 4 is 4, so this searches all four foundations from the highest
                        // down.
                        h = prevEmptyFoundation((byte) (cursorSlot >> 4));
                        if (h != -1)
                            activeIndex = (byte) h;
                        else {
                            // Slot 0 leaves prevFreeReserve nothing to scan, so it falls back to
                            // the same foundation search.
                            h = prevFreeReserve((byte) (cursorSlot - 74));
                            if (h != -1)
                                activeIndex = (byte) h;
                            else
                                activeIndex = 74;
                        }
                        break;
                    } else if (heldCount == 0) {
                        // cursorSlot >> 4 turns a foundation position into its number (8 gives 0,
                        // 56 gives 3), so the search covers only lower-numbered foundations.
                        h = prevEmptyFoundation((byte) (cursorSlot >> 4));
                        if (h > -1)
                            activeIndex = (byte) h;
                        else {
                            if (gameMode != GM_AGNES_SOREL) {
                                activeIndex = 72;
                                cardLayout = 0;
                            } else {
                                h = prevFreeReserve((byte) 4);
                                if (h != -1)
                                    activeIndex = (byte) h;
                            }
                        }

                        break;
                    } else {

                        cardLayout = 0;
                        if (gameMode != GM_AGNES_SOREL)
                            activeIndex = 72;
                        else
                            activeIndex = prevOccupiedReserve((byte) 4);
                        break;
                    }

                } else {
                    if (gameMode == 12) {
                        h = prevMovableColumn((byte) (cursorSlot - 1));

                        if (h == -1) {
                            h = prevMovableColumn((byte) (6));
                            if (h != -1)
                                activeIndex = (byte) h;
                        } else
                            activeIndex = (byte) h;

                        break;

                    } else if (heldCount == 0) {
                        for (h = cursorSlot - 1; h >= 0; h--)
                            if (((cardDeck[h][0][CARD] & 1)) != 0)
                                break;

                        if (h > -1) {
                            activeIndex = (byte) h;
                            break;
                        } else {
                            for (h = columnCount - 1; h >= 0; h--)
                                if (((cardDeck[h][0][CARD] & 1)) != 0)
                                    break;

                            if (h > -1) {
                                activeIndex = (byte) h;

                            }
                            break;
                        }
                    }

                    else {
                        activeIndex = (byte) (cursorSlot - 1);
                        if (activeIndex < 0)
                            activeIndex = (byte) (columnCount - 1);
                        break;
                    }
                }

            case 2:

                if (cursorSlot == -1) {
                    if (heldCount == 0) {

                        h = nextEmptyFoundation((byte) 0);
                        if (h != -1)
                            activeIndex = (byte) h;
                    }
                    break;
                } else if (cursorSlot >= columnCount) {
                    if (cursorSlot != 72 && cursorSlot != 77) {
                        if (cursorSlot < 74 || cursorSlot >= 77) {
                            if (heldCount == 0) {

                                for (h = (cursorSlot >> 4) + 1; h <= 3; h++)
                                    if (((foundationCards[h][0][CARD] & 1)) != 0)
                                        break;
                                if (h < 4)
                                    activeIndex = (byte) ((h << 4) + 8);
                                else if (gameMode == GM_AGNES_SOREL) {
                                    h = nextFreeReserve((byte) 0);
                                    if (h > -1) {
                                        activeIndex = (byte) h;
                                    }

                                }
                                break;
                            } else {

                                if (gameMode == GM_AGNES_SOREL)
                                    activeIndex = nextOccupiedReserve((byte) 0);
                                break;
                            }

                        } else {
                            if (heldCount != 0) {
                                h = nextOccupiedReserve((byte) ((cursorSlot - 74) + 1));
                                if (h != -1)
                                    activeIndex = (byte) h;
                                else
                                    activeIndex = 8;
                                break;

                            } else {

                                h = nextFreeReserve((byte) ((cursorSlot - 74) + 1));
                                if (h != -1)
                                    activeIndex = (byte) h;
                                break;
                            }
                        }

                    } else {
                        if (gameMode != 12) {
                            // Moving right from the stock first switches to cardLayout 0 while
                            // stockSize is above 0; otherwise the cursor jumps to a foundation.
                            if (cardLayout == 1) {
                                if (fromWaste > 0)
                                    cardLayout = 0;
                                else {

                                    h = nextEmptyFoundation((byte) 0);
                                    if (h > -1)
                                        activeIndex = (byte) h;
                                }
                                break;

                            } else {

                                h = nextEmptyFoundation((byte) 0);
                                if (h > -1) {
                                    activeIndex = (byte) h;
                                    break;
                                } else if (heldCount == 1)
                                    activeIndex = 8;
                                break;
                            }

                        } else {
                            if (cardLayout == 1) {
                                if (fromWaste > 0) {
                                    cardLayout = 0;
                                    break;
                                }

                            }
                            break;
                        }
                    }

                } else {
                    if (gameMode == 12) {
                        h = nextMovableColumn((byte) (cursorSlot + 1));

                        if (h == -1) {
                            h = nextMovableColumn((byte) 0);
                            if (h != -1)
                                activeIndex = (byte) h;
                        } else
                            activeIndex = (byte) h;

                        break;

                    } else if (heldCount == 0) {
                        for (h = cursorSlot + 1; h < columnCount; h++)
                            if (((cardDeck[h][0][CARD] & 1)) != 0)
                                break;

                        if (h < columnCount) {
                            activeIndex = (byte) h;
                            break;
                        } else {
                            for (h = 0; h < columnCount; h++)
                                if (((cardDeck[h][0][CARD] & 1)) != 0)
                                    break;

                            if (h > -1)
                                activeIndex = (byte) h;

                            break;
                        }
                    } else {
                        activeIndex = (byte) (cursorSlot + 1);
                        if (activeIndex >= columnCount)
                            activeIndex = 0;
                        break;
                    }
                }

            case 3:
                if (gameMode == 12) {
                    h = nextMovableColumn((byte) 0);
                    if (h != -1)
                        activeIndex = (byte) h;
                    break;
                } else
                    switch (cursorSlot) {
                        // Each foundation maps to one of the last four columns; with 7 columns,
                        // positions 8, 24, 40 and 56 go to columns 3, 4, 5 and 6.
                        case 24:
                            activeIndex = findNextNonEmptyColumn((byte) (columnCount - 3));
                            break;

                        case 8:
                            activeIndex = findNextNonEmptyColumn((byte) (columnCount - 4));
                            break;

                        case 40:
                            activeIndex = findNextNonEmptyColumn((byte) (columnCount - 2));
                            break;

                        case 56:
                            activeIndex = findNextNonEmptyColumn((byte) (columnCount - 1));
                            break;

                        case 72:
                            if (gameMode != 10) {

                                if (cardLayout == 1)
                                    activeIndex = findNextNonEmptyColumn((byte) 0);
                                else
                                    activeIndex = findNextNonEmptyColumn((byte) 1);
                                break;

                            } else
                                activeIndex = findNextNonEmptyColumn((byte) 3);
                            break;

                        case 75:
                        case 74:
                        case 76:
                        case 77:

                            // Reserve positions 74 to 77 map to columns 0 to 3.
                            activeIndex = findNextNonEmptyColumn((byte) (cursorSlot - 74));
                            break;
                    }
                break;

            case 4:
                if (gameMode == 12) {
                    h = nextMovableColumn((byte) 0);
                    if (h != -1)
                        activeIndex = (byte) h;
                    break;
                } else if (heldCount == 0) {
                    for (h = 0; h < columnCount; h++)
                        if (((cardDeck[h][0][CARD] & 1)) != 0)
                            break;

                    if (h < columnCount)
                        activeIndex = (byte) h;
                } else
                    activeIndex = 0;
                break;

            case 5:
                if (heldCount == 0) {
                    for (h = columnCount - 1; h >= 0; h--)
                        if (((cardDeck[h][0][CARD] & 1)) != 0)
                            break;

                    if (h > -1)
                        activeIndex = (byte) h;
                } else
                    activeIndex = (byte) (columnCount - 1);
                break;

            case 6:
                if (heldCount == 0) {
                    if (gameMode != GM_AGNES_SOREL) {
                        if (cursorIndex == 0)
                            cardLayout = 0;
                        else
                            cardLayout = 1;

                        activeIndex = 72;
                    } else {
                        h = nextFreeReserve((byte) 0);
                        if (h != -1)
                            activeIndex = (byte) h;

                    }
                } else if (heldCount == 1) {
                    if (cursorSlot == 72) {
                        cardLayout = 1;
                        activeIndex = 72;
                        break;
                    }
                }
                break;

            case 7:
                if (gameMode == 12 || gameMode == 10) {
                    if (gameMode == 10) {
                        cardLayout = 1;

                        activeIndex = 72;
                    }
                    break;
                }
                if (heldCount > 0) {
                    if (gameMode == GM_AGNES_SOREL) {
                        // Bits 4-5 of the held card pick its foundation. The cursor goes there
                        // when the held byte is one above that foundation's top card, or when the
                        // foundation is empty and the card is 1, 17, 33 or 49, which is value 1 in
                        // each of the four groups. Index 8 is remapped to the right foundation by
                        // updateTarget.
                        k = ((heldCards[0] & 48) >> 4);
                        t = columnCounts[k];
                        if (t > 0)
                            if ((foundationCards[k][t - 1][VALUE] + 1) == heldCards[0])
                                activeIndex = 8;
                            else
                                activeIndex = nextOccupiedReserve((byte) 0);
                        else if (1 == heldCards[0] ||
                                17 == heldCards[0] ||
                                33 == heldCards[0] ||
                                49 == heldCards[0])
                            activeIndex = 8;
                        else
                            activeIndex = nextOccupiedReserve((byte) 0);
                    } else
                        activeIndex = 8;
                } else {
                    h = prevEmptyFoundation((byte) 4);
                    if (h > -1)
                        activeIndex = (byte) h;
                }
                break;

            case 8:
                if (heldCount == 0) {

                    if (gameMode == GM_AGNES_SOREL) {
                        h = nextFreeReserve((byte) 0);
                        if (h != -1)
                            activeIndex = (byte) h;
                    } else {
                        cardLayout = 1;
                        activeIndex = 72;
                    }
                } else if (heldCount == 1) {
                    if (activeIndex == cursorSlot)
                        if (gameMode != GM_AGNES_SOREL) {
                            activeIndex = 72;
                        } else {
                            activeIndex = nextOccupiedReserve((byte) 0);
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
        if ((activeIndex == 72) && (fromWaste == 0) && (heldCount == 0))
            cardLayout = 1;

        if (cursorSlot < columnCount)
            if ((gameMode != 12)) {
                // A locked column being left is redrawn once with idleAction 0, then idle drawing
                // resumes.
                if (collapsedCounts[cursorSlot] > 0) {
                    focusedIndex = cursorSlot;
                    idleAction = 0;
                    unfoldStep = 0;
                    frameCounter = 1;
                    renderFrame();
                    idleAction = 1;
                }

            }

        if (activeIndex == -1) {
            destX = gridStartX + handOffset;
            destY = anchorY + stackOffset;
        } else if (activeIndex < columnCount) {

            if (gameMode != 12) {
                if (gameMode != 12) {
                    if (collapsedCounts[activeIndex] > 0)
                        focusedIndex = activeIndex;
                }

                // For example, in modes 9 and 10 column 3 sits at 6 + 3 * 17 + 2 = 59.
                destX = gridOriginX + (activeIndex * (cardWidth + cellSpacing)) + handOffset;
                destY = gridOriginY + stackOffset;
                if ((cardDeck[activeIndex][0][CARD] & 1) != 0) {
                    destY += (columnOffsets[activeIndex] - cardHeight);

                    if (heldCount > 0)
                        destY += (compactLayout ? 7 : 8);
                    if (heldCount != 0)
                        destX += 4;

                } else
                    destX += 4;
            } else {

                // In mode 12, x depends on index minus column size and y on index plus column
                // size. For example, index 2 holding one card gives 57 + 9 + 2 + 3 + 5 = 76 across
                // and 5 + 30 + 5 = 40 down.
                destX = 57 + ((activeIndex - columnSizes[activeIndex]) * 9) + handOffset +
                        (cardWidth >> 2) + 5;

                destY = gridOriginY + (activeIndex + columnSizes[activeIndex]) * 10 + 5;

            }

        } else if (activeIndex == 72) {

            // while cards are held, the stock is only a target when they came from it
            if ((heldCount != 0) && (lastCard != 72) && (!autoSpinOn) && (gameMode != 10)) {
                // While cards are held, the stock is refused as a target. The cursor stays on the
                // previous position, and the return skips the move setup and event 6 below.
                activeIndex = (byte) prev;
                return;
            }

            destX = gridStartX + handOffset + 4 + (heldCount > 0 ? 3 : 0);
            destY = anchorY + stackOffset + (heldCount > 0 ? 6 : 0);
            // cardLayout 0 selects the position one card width plus spacing to the right.
            if (cardLayout == 0)
                destX += (cardWidth + cellSpacing);

            if (heldCount > 0 && fromWaste == 1) {
                if (autoFinish)
                    destX += 2;
            }

        } else if (activeIndex >= 74) {

            // For example, in mode 11 slot 2 gives 3 + 2 + 4 + 2 * 15 = 39 across and 1 + 15 + 3 =
            // 19 down.
            destX = gridStartX + handOffset + 4 +
                    ((cardWidth + cellSpacing) * (activeIndex - 74));
            destY = anchorY + stackOffset + 3;

        } else {
            if (heldCount > 0)
                activeIndex = (byte) ((((heldCards[0] & 48) >> 4) << 4) + 8);

            t = (activeIndex >> 4);
            // For example, in mode 9 foundation 2 gives 63 + 2 * 16 + 2 + 4 = 101, moved 4 left
            // when nothing is held.
            destX = anchorX + (t * (cardWidth + columnGap)) + handOffset + 4;
            destY = freeBaseY + stackOffset;
            if (heldCount == 0)
                destX -= 4;
        }

        // Held cards are placed 5 right and 5 up from the plain target.
        if (heldCount > 0) {
            destX += 5;
            destY -= 5;
        }

        startX = dragX;
        startY = dragY;
        // Steps are the larger axis distance divided by 16, less one; e.g. a 40-pixel move gives
        // 40 >> 4 = 2, so 1 step. A nonzero distance under 16 is raised to 1 step, and no movement
        // leaves -1.
        animSteps = Math.max(Math.abs(destX - startX), Math.abs(destY - startY)) >> 4;
        animSteps -= 1;
        if (animSteps < 0)
            if ((destX != startX) || (destY != startY))
                animSteps = 1;

        handleEvent((byte) 6);

    }

    public static void handleSelection() {
        int j;
        byte target;
        if (heldCount == 0) {

            // heldCount 0 means nothing is held. lastCard records where the pick-up started, so a
            // refused drop can return there.
            lastCard = activeIndex = cursorSlot;

            if ((cursorSlot >= 0) && (cursorSlot < columnCount)) {

                // An empty column or an empty reserve slot raises event 13, and nothing is picked
                // up.
                if (columnSizes[cursorSlot] - 1 < 0) {
                    handleEvent((byte) 13);
                    return;
                }
                if (gameMode == 10)
                    lastCard = cursorSlot;
                handleEvent((byte) 7);

            } else {
                if ((cursorSlot >= 74) && (cursorSlot <= 77))
                    if ((reserveSlots[cursorSlot - 74][CARD] & 1) == 0) {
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

                target = activeIndex;
                activeIndex = lastCard;
                cursorSlot = target;
                newGame = true;
                updateTarget(lastCard);
                setHostState((byte) 1);
            } else if (heldCount == 1) {
                menuRequested = 0;

                if ((!compactLayout)) {
                    if ((actionPending)) {
                        // The move is recorded at most once: only while actionPending is set, only
                        // between two different positions, and never during auto spin. Clearing
                        // actionPending blocks a second record.
                        if (lastCard != activeIndex) {
                            if (!autoSpinOn) {
                                actionPending = false;

                                queuedEvents[activePile][0] = lastCard;
                                queuedEvents[activePile][1] = activeIndex;
                                queuedEvents[activePile][2] = heldCount;

                                pushUndo();
                                endPending = false;
                            }
                        }
                    }
                }

                handleEvent((byte) 8);
            } else {

                // curLimit marks that the column at cursorSlot was empty before a multi-card drop.
                if (columnSizes[cursorSlot] - 1 < 0)
                    curLimit = 1;

                menuRequested = 1;

                if ((!compactLayout)) {
                    if ((actionPending)) {
                        if (lastCard != activeIndex) {
                            if (!autoSpinOn) {

                                actionPending = false;

                                queuedEvents[activePile][0] = lastCard;
                                queuedEvents[activePile][1] = activeIndex;
                                queuedEvents[activePile][2] = heldCount;
                                pushUndo();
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
            if (heldCount < 1)
                handleSelection();
            else {
                // Finds the topmost card in the column with bit 1 set, scanning down from the top;
                // item ends at -1 when no card has it.
                for (item = columnSizes[cursorSlot] - 1; item > -1; item--) {
                    if (((cardDeck[cursorSlot][item][CARD] & FACE_UP)) != 0)
                        break;
                }
                // In mode 11, holding exactly emptyCount + 1 cards (5 after a full reset) is
                // refused with event 2.
                if ((gameMode == GM_AGNES_SOREL) && (emptyCount + 1 == heldCount)) {
                    menuRequested = 0;
                    handleEvent((byte) 2);
                } else if ((item >= 0) &&
                        (heldCards[0] & 15) == ((cardDeck[cursorSlot][item][VALUE] & 15) - 1) &&
                        (heldCards[0] & 16) != (cardDeck[cursorSlot][item][VALUE] & 16)) {

                    // When that card is the column's bottom card, or the card beneath it lacks bit
                    // 1, curLimit is set and opSorted cleared before event 9.
                    if ((item == 0) ||
                            (((cardDeck[cursorSlot][item - 1][CARD] & FACE_UP) == 0))) {
                        curLimit = 1;
                        menuRequested = 0;
                    }

                    handleEvent((byte) 9);
                } else {
                    menuRequested = 0;
                    handleEvent((byte) 2);

                }
            }
        } else {

            if (heldCount > 1) {
                // Scans a fixed 21 entries, so every tableau column needs at least that many.
                // curLimit is set when none of them has bit 1.
                for (item = 20; item > -1; item--) {
                    if (((cardDeck[cursorSlot][item][CARD] & FACE_UP)) != 0)
                        break;
                }
                if (item < 0)
                    curLimit = 1;
                menuRequested = 0;
                handleEvent((byte) 10);
            } else
                handleSelection();
        }

    }

    public static void finishTurn() {
        int head;

        // With wasteCount 0 nothing is dealt, and only aniType is reset.
        if ((head = wasteCount - 1) > -1) {
            if (((handCards[head][CARD] & 2)) != 0 || (cursorIndex <= 0)) {
                // With the deck empty, only modes 9 and 12 redeal; any other mode does nothing
                // here.
                if (cursorIndex < 1) {
                    // redeal the waste, limited to two times in mode 12
                    if (gameMode == GM_TRIPEAKS ||
                            (gameMode == 12 && flipCount < 2)) {
                        if ((!compactLayout)) {

                            queuedEvents[activePile][0] = 72;
                            queuedEvents[activePile][1] = 72;
                            // The third field is 1 for a redeal and 0 for a draw; both are
                            // recorded from and to position 72.
                            queuedEvents[activePile][2] = 1;
                            pushUndo();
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
                        pushUndo();
                    }

                    handleEvent((byte) 4);

                }
            } else {

                if ((!compactLayout)) {

                    queuedEvents[activePile][0] = 72;
                    queuedEvents[activePile][1] = 72;
                    queuedEvents[activePile][2] = 0;
                    pushUndo();
                }

                handleEvent((byte) 4);

            }
        }

        aniType = 0;

    }

    /**
     * Decides whether the heldCount held cards may land on activeIndex. Returns how many it
     * accepts: heldCount for a normal drop, 1 when a flagged rank-15 card is rewritten onto a
     * column, 0 when refused. Targets are columns below columnCount, foundation piles 8, 24, 40
     * and 56, the hand at 72 and reserve slots 74 to 77.
     */
    public static byte checkMoveLegal() {
        // Only in mode 10 may cards go onto the hand; any other move to 72 is refused below.
        if (activeIndex == 72 && gameMode == 10) {
            return heldCount;
        }
        // A drop back on the source is always accepted. A foundation source lost its score when
        // settleCards lifted the card, so the score is added back here and the total ends
        // unchanged.
        if (activeIndex == lastCard) {
            if ((activeIndex >= 8) && (activeIndex <= 56)) {
                roundCash += priceMultipliers[levelIndex] * power(10, colorIndex);
            }

            return heldCount;
        } else {
            if (activeIndex < columnCount) {
                int top = columnSizes[activeIndex] - 1;
                // An empty column in mode 9 takes only a held card of rank 13. Otherwise it takes
                // any stack except a lone flagged rank-15 card and a stack of exactly emptyCount +
                // 1 cards, which falls through to the final return 0.
                if (top < 0) {
                    if (gameMode == GM_TRIPEAKS) {
                        if ((heldCards[0] & 15) == 13) {
                            return heldCount;
                        } else {
                            return 0;
                        }
                    }

                    if (heldCount != (emptyCount + 1)) {
                        if (((heldCards[0] & 15) == 15) && ((heldCards[0] & 64) != 0)) {
                            return 0;
                        }
                        return heldCount;
                    }
                } else if (((heldCards[0] & 15) == (cardDeck[activeIndex][top][VALUE] & 15) - 1) && ((heldCards[0] & 16) != (cardDeck[activeIndex][top][VALUE] & 16))) {
                    return heldCount;
                } else if (((heldCards[0] & 15) == 15) && ((heldCards[0] & 64) != 0) && ((cardDeck[activeIndex][top][VALUE] & 15) != 1)) {
                    // a flagged card of rank 15 takes the rank below and the other colour bit of the top card
                    heldCards[0] = (byte) ((cardDeck[activeIndex][top][VALUE] & 15) - 1 | ~(cardDeck[activeIndex][top][VALUE] & 16) & 16 | 64);
                    return 1;
                }
            } else {
                if (activeIndex == 72) {
                    return 0;
                }
                // A reserve slot takes exactly one card, and only while its state byte has bit 0
                // clear.
                if (activeIndex >= 74) {
                    if (heldCount > 1) {
                        return 0;
                    }
                    if ((reserveSlots[activeIndex - 74][CARD] & 1) != 0) {
                        return 0;
                    }
                    return 1;
                } else if (heldCount > 1) {
                    return 0;
                } else {
                    // Shifting by 4 maps 8, 24, 40 and 56 to piles 0 to 3.
                    int pile = (activeIndex >> 4);
                    int top = columnCounts[pile] - 1;
                    byte result = 0;
                    if (top < 0) {
                        if ((heldCards[0] & 15) == 1) {
                            result = heldCount;
                        }
                    } else if (heldCards[0] == foundationCards[pile][top][VALUE] + 1) {
                        result = heldCount;
                    }
                    if (result > 0) {
                        roundCash += priceMultipliers[levelIndex] * power(10, colorIndex);
                        retryFlag = true;
                        introShown = 1;
                    }
                    return result;
                }
            }
        }
        return 0;
    }

    /**
     * Moves the held cards linearly from (startX, startY) to (destX, destY) over animSteps
     * frames as timer counts down. With startX 0, destX 30, animSteps 10 and timer 4, dragX is 0
     * + 6 * 30 / 10 = 18. At timer 0, or when animSteps is 0 and there is nothing to divide by,
     * the cards snap to the target and activeIndex is recorded in cursorSlot.
     */
    public static void slideHeldCards() {
        if ((timer > 0) && (animSteps != 0)) {
            dragX = startX + (animSteps - timer) * (destX - startX) / animSteps;
            dragY = startY + (animSteps - timer) * (destY - startY) / animSteps;
        } else {
            dragX = destX;
            dragY = destY;

            cursorSlot = activeIndex;
        }

        timer--;
        renderFrame();
    }

    /**
     * Pickup animation driven by timer counting 5 down to 0. The card actually leaves its source
     * at timer 3 and goes into heldCards[0].
     */
    public static void settleCards() {
        switch (timer) {
            case 0:
                dragX++;
                dragY++;
                renderFrame();
                break;
            case 1:
                dragX++;
                dragY++;
                renderFrame();
                break;
            case 2:
                dragY++;
                renderFrame();
                break;
            case 3:
                // The source depends on cursorSlot: a column, reserve slot 74 to 77, a foundation
                // index 8 to 71, or otherwise the hand at cursorIndex.
                if (cursorSlot < columnCount) {
                    int top = columnSizes[cursorSlot] - 1;
                    heldCards[0] = cardDeck[cursorSlot][top][VALUE];
                    // emptyCount rises whenever a column or reserve slot becomes empty and falls
                    // whenever one is filled. The same rule holds in liftTopCard, returnCards and
                    // dropOnColumn.
                    if (top == 0) {
                        emptyCount++;
                    }
                    cardDeck[cursorSlot][top][CARD] = 0;
                    cardDeck[cursorSlot][top][VALUE] = 0;
                    columnSizes[cursorSlot]--;
                    if (gameMode != 12) {
                        layoutPile(cursorSlot);
                    }
                } else if ((cursorSlot >= 74) && (cursorSlot <= 77)) {
                    heldCards[0] = reserveSlots[cursorSlot - 74][VALUE];
                    reserveSlots[cursorSlot - 74][CARD] = 0;
                    reserveSlots[cursorSlot - 74][VALUE] = 0;
                    emptyCount++;
                } else if ((cursorSlot >= 8) && (cursorSlot < 72)) {
                    // Masking with 48 keeps the pile bits, so 8, 24, 40 and 56 give piles 0, 1, 2
                    // and 3.
                    int pile = (cursorSlot & 48) >> 4;
                    int top = columnCounts[pile] - 1;
                    heldCards[0] = foundationCards[pile][top][VALUE];
                    foundationCards[pile][top][CARD] = 0;
                    foundationCards[pile][top][VALUE] = 0;
                    columnCounts[pile]--;
                    // A card taken off a foundation gives back the score it earned. checkMoveLegal
                    // restores the score if the card returns or goes onto a foundation again.
                    roundCash -= priceMultipliers[levelIndex] * power(10, colorIndex);
                    introShown = 1;
                } else {
                    heldCards[0] = handCards[cursorIndex][VALUE];
                    // Later hand cards shift left one place to close the gap at cursorIndex.
                    for (int slot = cursorIndex; slot < wasteCount - 1; slot++) {
                        handCards[slot][VALUE] = handCards[slot + 1][VALUE];
                        handCards[slot][CARD] = handCards[slot + 1][CARD];
                    }
                    handCards[wasteCount - 1][VALUE] = 0;
                    handCards[wasteCount - 1][CARD] = 0;
                    wasteCount--;
                    // Only mode 10 charges for drawing from the hand, matching the refund in
                    // returnCards when a card goes back to 72.
                    if (gameMode == 10) {
                        roundCash -= priceMultipliers[levelIndex] * power(10, colorIndex);

                        introShown = 1;
                    }
                    if (fromWaste == 1) {
                        autoFinish = true;
                    } else {
                        autoFinish = false;
                    }

                    tickCounter();
                }
                lastCard = cursorSlot;
                focusedIndex = cursorSlot;

                dragY++;
                dragVisible = 1;
                heldCount = 1;
                renderFrame();
                focusedIndex = -1;
                break;
            case 4:
                renderFrame();

                dragX += 3;
                dragY--;
                break;
            case 5:
                dragVisible = 0;
                renderFrame();

                dragX += 3;
                dragY--;
                break;
        }
        timer--;
    }

    /**
     * Landing animation for timer 5 down to 0. animOffsets is indexed by 5 - timer, so timer must
     * stay in that range. The cards are written into activeIndex at timer 2.
     */
    public static void returnCards() {
        dragY += animOffsets[5 - timer];

        switch (timer) {
            case 0:
                lastPickPos = lastCard;
                lastCard = -1;
                dragX -= 3;
                renderFrame();
                focusedIndex = -1;
                if (autoSpinOn) {
                    autoSpinOn = false;
                }
                break;
            case 1:
                dragVisible = 1;
                dragY -= 3;

                dragX -= 3;
                renderFrame();
                break;
            case 2:
                if (activeIndex < columnCount) {
                    int top = columnSizes[activeIndex] - 1;
                    if (top < 0) {
                        emptyCount--;
                    }

                    // Held cards go on in order from heldCards[0] upward, each with state 3,
                    // starting just above the old top. Each heldCards entry is cleared once it is
                    // placed.
                    for (int held = 0; held < heldCount; held++) {
                        cardDeck[activeIndex][top + 1 + held][CARD] = 3;
                        cardDeck[activeIndex][top + 1 + held][VALUE] = heldCards[held];
                        columnSizes[activeIndex]++;
                        heldCards[held] = 0;
                    }
                    if (gameMode != 12) {
                        layoutPile(activeIndex);

                        dragY = gridOriginY + stackOffset + columnOffsets[activeIndex] - cardHeight;
                    }
                } else if (activeIndex == 72) {
                    if (gameMode == 10) {
                        setHostState((byte) 0);
                        soundManager.playSound(9);

                        roundCash += priceMultipliers[levelIndex] * power(10, colorIndex);
                        retryFlag = true;
                    }

                    wasteCount++;
                    // Opens a space at cursorIndex by shifting later hand cards right; the held
                    // card is then written at slot.
                    int slot = 0;
                    for (slot = wasteCount - 1; slot > cursorIndex; slot--) {
                        if ((handCards[slot - 1][CARD] & 1) != 0) {
                            handCards[slot][VALUE] = handCards[slot - 1][VALUE];
                            handCards[slot][CARD] = handCards[slot - 1][CARD];
                        }
                    }
                    lastMoveMode = 1;
                    handCards[slot][VALUE] = heldCards[0];
                    handCards[slot][CARD] = 3;
                    if (gameMode != 10) {
                        soundManager.playSound(11);
                    }

                    dragY = anchorY + stackOffset;
                } else if ((activeIndex >= 74) && (activeIndex <= 77)) {
                    reserveSlots[activeIndex - 74][CARD] = 3;
                    reserveSlots[activeIndex - 74][VALUE] = heldCards[0];
                    emptyCount--;
                    heldCards[0] = 0;

                    dragY = anchorY + stackOffset + 3;
                } else {
                    // Cards with the 64 flag are never added to a foundation. The suit bits pick
                    // the pile, and a pile reaching 13 cards switches the panel to mode 5.
                    if ((heldCards[0] & 64) == 0) {
                        int pile = (heldCards[0] & 48) >> 4;
                        byte size = columnCounts[pile];
                        foundationCards[pile][size][CARD] = 3;
                        foundationCards[pile][size][VALUE] = heldCards[0];
                        columnCounts[pile]++;
                        if (columnCounts[pile] < 13) {
                            setHostState((byte) 0);
                        } else {
                            setHostState((byte) 5);
                        }
                        introShown = 1;
                        soundManager.playSound(9);
                    }

                    dragY = freeBaseY + stackOffset;
                }
                focusedIndex = activeIndex;

                heldCount = 0;
                dragVisible = 0;
                renderFrame();
                focusedIndex = -1;
                break;
            case 3:
                dragY++;
                renderFrame();
                break;
            case 4:
                dragX--;
                dragY++;

                renderFrame();
                break;
            case 5:
                dragX--;
                dragY++;

                renderFrame();
                break;
        }
        timer--;
    }

    /**
     * Lifts one more card from column cursorSlot as timer runs 2 down to 0. At timer 0 the held
     * cards move up one place, so heldCards[0] is always the card taken last. heldCards needs room
     * for heldCount + 1 entries.
     */
    public static void liftTopCard() {
        focusedIndex = cursorSlot;

        switch (timer) {
            case 0:
                for (int held = heldCount; held > 0; held--) {
                    heldCards[held] = heldCards[held - 1];
                }
                int top = columnSizes[cursorSlot] - 1;
                if (top == 0) {
                    emptyCount++;
                }
                heldCards[0] = cardDeck[cursorSlot][top][VALUE];
                cardDeck[cursorSlot][top][CARD] = 0;
                cardDeck[cursorSlot][top][VALUE] = 0;
                columnSizes[cursorSlot]--;
                if (gameMode != 12) {
                    layoutPile(cursorSlot);
                }
                heldCount++;
                dragVisible = 1;
                focusedIndex = cursorSlot;

                renderFrame();

                if (curLimit == 1) {
                    curLimit = 0;
                }
                break;
            case 1:
                dragX -= 5;

                renderFrame();
                drawCard((byte) (heldCards[0] - 1), dragX - 10, dragY - 4, false);
                break;
            case 2:
                dragX += 13;
                dragY -= 4;

                renderFrame();
                drawCard((byte) (heldCards[0] - 1), dragX - 10, dragY - 4, false);
                break;
        }
        timer--;
    }

    /**
     * Reverse of liftTopCard: places heldCards[0] on column cursorSlot and shifts the rest down one
     * place. moveDelays is indexed by 2 - timer, so timer must be 0 to 2.
     */
    public static void dropOnColumn() {
        if (collapsedCounts[activeIndex] == 0) {
            dragY += moveDelays[2 - timer];
        } else {
            dragY -= 2;
        }

        // The switch sees timer before the decrement, so the drop happens on the call where timer
        // is 0.
        switch (timer--) {
            case 0:
                dragVisible = 1;
                int top = columnSizes[cursorSlot] - 1;
                if (top < 0) {
                    emptyCount--;
                }

                cardDeck[cursorSlot][top + 1][VALUE] = heldCards[0];
                cardDeck[cursorSlot][top + 1][CARD] = 3;
                columnSizes[cursorSlot]++;
                if (gameMode != 12) {
                    layoutPile(cursorSlot);
                }

                for (int held = 0; held < heldCount; held++) {
                    heldCards[held] = heldCards[held + 1];
                }
                heldCount--;
                focusedIndex = cursorSlot;

                dragY += 10;
                renderFrame();
                focusedIndex = -1;
                break;
        }
    }

    public static void toggleDragVisibility() {
        // Blinks in two-frame steps: timer 7 down to 0 gives 0, 0, 1, 1, 0, 0, 1, 1.
        dragVisible = (byte) (1 - ((timer >> 1) & 1));
        renderFrame();
        timer--;
    }

    /**
     * Marks all 52 cards available, reseeds random and empties every store. cardDeck needs
     * columnCount columns of at least 21 rows, foundationCards 4 piles of 13, and handCards 52
     * slots.
     */
    public static void clearCards() {
        for (int card = 0; card < 52; card++) {
            cardAvailable[card] = true;
        }

        random = new Random(System.currentTimeMillis());

        deckRemaining = 52;
        for (int column = 0; column < columnCount; column++) {
            for (int row = 0; row < 21; row++) {
                cardDeck[column][row][VALUE] = 0;
                cardDeck[column][row][CARD] = 0;
            }
        }
        for (int pile = 0; pile < 4; pile++) {
            for (int row = 0; row < 13; row++) {
                foundationCards[pile][row][VALUE] = 0;
                foundationCards[pile][row][CARD] = 0;
            }
        }
        for (int slot = 0; slot < 52; slot++) {
            handCards[slot][VALUE] = 0;
            handCards[slot][CARD] = 0;
        }
        for (int slot = 0; slot < 4; slot++) {
            reserveSlots[slot][VALUE] = 0;
            reserveSlots[slot][CARD] = 0;
        }
        for (int card = 0; card < 52; card++) {
            cardRanks[card] = 0;
        }
    }

    /**
     * Eight-column deal over 61 calls as timer counts 60 down to 0, with column arithmetic that
     * assumes animSteps is 60. Timer 59 to 52 fill columns 0 to 7 on row 0, and each later block
     * fills the next row. Row 6 gets only columns 0 to 3, so 6 * 8 + 4 = 52 cards. Timer 7 to 0
     * only move focus across reserves 74 to 77 and foundations 8 to 56.
     */
    public static void dealCards() {
        switch (timer) {
            case 0:
            case 1:
            case 2:
            case 3:
                // Shift binds looser than subtraction, so this is ((animSteps - timer - 57) << 4)
                // + 8, and timer 3 to 0 give 8, 24, 40 and 56.
                focusedIndex = (byte) (((animSteps - timer) - 57 << 4) + 8);
                break;
            case 4:
            case 5:
            case 6:
            case 7:
                focusedIndex = (byte) (((animSteps - timer) - 53) + 74);
                random = null;
                break;
            case 8:
            case 9:
            case 10:
            case 11:
                cardDeck[(animSteps - timer) - 49][6][CARD] = 3;
                cardDeck[(animSteps - timer) - 49][6][VALUE] = cardCodes[pickRandomCard()];

                columnSizes[(animSteps - timer) - 49]++;
                focusedIndex = (byte) ((animSteps - timer) - 49);
                break;
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
                cardDeck[(animSteps - timer) - 41][5][CARD] = 3;
                cardDeck[(animSteps - timer) - 41][5][VALUE] = cardCodes[pickRandomCard()];

                columnSizes[(animSteps - timer) - 41]++;
                focusedIndex = (byte) ((animSteps - timer) - 41);
                break;
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
                cardDeck[(animSteps - timer) - 33][4][CARD] = 3;
                cardDeck[(animSteps - timer) - 33][4][VALUE] = cardCodes[pickRandomCard()];

                columnSizes[(animSteps - timer) - 33]++;
                focusedIndex = (byte) ((animSteps - timer) - 33);
                break;
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
                cardDeck[(animSteps - timer) - 25][3][CARD] = 3;
                cardDeck[(animSteps - timer) - 25][3][VALUE] = cardCodes[pickRandomCard()];

                columnSizes[(animSteps - timer) - 25]++;
                focusedIndex = (byte) ((animSteps - timer) - 25);
                break;
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
                cardDeck[(animSteps - timer) - 17][2][CARD] = 3;
                cardDeck[(animSteps - timer) - 17][2][VALUE] = cardCodes[pickRandomCard()];

                columnSizes[(animSteps - timer) - 17]++;
                focusedIndex = (byte) ((animSteps - timer) - 17);
                break;
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
            case 49:
            case 50:
            case 51:
                cardDeck[(animSteps - timer) - 9][1][CARD] = 3;
                cardDeck[(animSteps - timer) - 9][1][VALUE] = cardCodes[pickRandomCard()];

                columnSizes[(animSteps - timer) - 9]++;
                focusedIndex = (byte) ((animSteps - timer) - 9);
                break;
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
                cardDeck[(animSteps - timer) - 1][0][CARD] = 3;
                cardDeck[(animSteps - timer) - 1][0][VALUE] = cardCodes[pickRandomCard()];

                columnSizes[(animSteps - timer) - 1]++;
                focusedIndex = (byte) ((animSteps - timer) - 1);
                break;
            case 60:
                clearCards();
                dragVisible = 0;
                break;
        }

        // The call at timer 0 draws no frame.
        if (timer != 0) {
            unfoldStep = -1;
            renderFrame();
        }

        timer--;
    }

    /**
     * Seven-column deal assuming animSteps is 40. Timer 39 to 5 lay rows 0 to 4 across columns 0
     * to 6, 35 cards in all. Timer 2 puts the other 17 into the hand with state 1, and timer 4 and
     * 3 are pause frames.
     */
    public static void dealDeckToColumns() {
        switch (timer) {
            case 1:
                focusedIndex = 72;
                newGame = false;
                break;
            case 2:
                wasteCount = 17;
                cursorIndex = 17;
                for (int slot = 0; slot < wasteCount; slot++) {
                    handCards[slot][VALUE] = cardCodes[pickRandomCard()];
                    handCards[(slot)][CARD] = 1;
                }
                random = null;
                focusedIndex = 72;
                break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                cardDeck[(animSteps - timer) - 29][4][CARD] = 3;
                cardDeck[(animSteps - timer) - 29][4][VALUE] = cardCodes[pickRandomCard()];

                columnSizes[(animSteps - timer) - 29]++;
                focusedIndex = (byte) ((animSteps - timer) - 29);
                break;
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
                cardDeck[(animSteps - timer) - 22][3][CARD] = 3;
                cardDeck[(animSteps - timer) - 22][3][VALUE] = cardCodes[pickRandomCard()];

                columnSizes[(animSteps - timer) - 22]++;
                focusedIndex = (byte) ((animSteps - timer) - 22);
                break;
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
                cardDeck[(animSteps - timer) - 15][2][CARD] = 3;
                cardDeck[(animSteps - timer) - 15][2][VALUE] = cardCodes[pickRandomCard()];

                columnSizes[(animSteps - timer) - 15]++;
                focusedIndex = (byte) ((animSteps - timer) - 15);
                break;
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
                cardDeck[(animSteps - timer) - 8][1][CARD] = 3;
                cardDeck[(animSteps - timer) - 8][1][VALUE] = cardCodes[pickRandomCard()];

                columnSizes[(animSteps - timer) - 8]++;
                focusedIndex = (byte) ((animSteps - timer) - 8);
                break;
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
                cardDeck[(animSteps - timer) - 1][0][CARD] = 3;
                cardDeck[(animSteps - timer) - 1][0][VALUE] = cardCodes[pickRandomCard()];

                columnSizes[(animSteps - timer) - 1]++;
                focusedIndex = (byte) ((animSteps - timer) - 1);
                break;
            case 40:
                clearCards();
                dragVisible = 0;
                break;
        }

        renderFrame();
        timer--;
    }

    /**
     * Deal assuming animSteps is 40. Column c gets c + 1 cards with state 1, 28 in all, and the
     * remaining 24 go into the hand.
     */
    public static void dealPyramid() {
        switch (timer) {
            case 0:
            case 1:
            case 2:
            case 3:
                focusedIndex = (byte) (((animSteps - timer) - 37 << 4) + 8);
                break;
            case 4:
                focusedIndex = 72;
                break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                // Row equals column here, so bit 2 is added only to each column's top card.
                cardDeck[(animSteps - timer) - 29][(animSteps - timer) - 29][CARD] |= FACE_UP;
                focusedIndex = (byte) ((animSteps - timer) - 29);
                break;
            case 12:
                for (int slot = 0; slot < 24; slot++) {
                    handCards[slot][VALUE] = cardCodes[pickRandomCard()];
                    handCards[(slot)][CARD] = 1;
                }
                random = null;
                focusedIndex = 72;
                break;
            case 13:
                cardDeck[6][6][CARD] = 1;
                cardDeck[6][6][VALUE] = cardCodes[pickRandomCard()];

                columnSizes[6]++;
                focusedIndex = 6;
                break;
            case 14:
            case 15:
                cardDeck[(animSteps - timer) - 20][5][CARD] = 1;
                cardDeck[(animSteps - timer) - 20][5][VALUE] = cardCodes[pickRandomCard()];

                columnSizes[(animSteps - timer) - 20]++;
                focusedIndex = (byte) ((animSteps - timer) - 20);
                break;
            case 16:
            case 17:
            case 18:
                cardDeck[(animSteps - timer) - 18][4][CARD] = 1;
                cardDeck[(animSteps - timer) - 18][4][VALUE] = cardCodes[pickRandomCard()];

                columnSizes[(animSteps - timer) - 18]++;
                focusedIndex = (byte) ((animSteps - timer) - 18);
                break;
            case 19:
            case 20:
            case 21:
            case 22:
                cardDeck[(animSteps - timer) - 15][3][CARD] = 1;
                cardDeck[(animSteps - timer) - 15][3][VALUE] = cardCodes[pickRandomCard()];

                columnSizes[(animSteps - timer) - 15]++;
                focusedIndex = (byte) ((animSteps - timer) - 15);
                break;
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
                cardDeck[(animSteps - timer) - 11][2][CARD] = 1;
                cardDeck[(animSteps - timer) - 11][2][VALUE] = cardCodes[pickRandomCard()];

                columnSizes[(animSteps - timer) - 11]++;
                focusedIndex = (byte) ((animSteps - timer) - 11);
                break;
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
                cardDeck[(animSteps - timer) - 6][1][CARD] = 1;
                cardDeck[(animSteps - timer) - 6][1][VALUE] = cardCodes[pickRandomCard()];

                columnSizes[(animSteps - timer) - 6]++;
                focusedIndex = (byte) ((animSteps - timer) - 6);
                break;
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
                cardDeck[(animSteps - timer)][0][CARD] = 1;
                cardDeck[(animSteps - timer)][0][VALUE] = cardCodes[pickRandomCard()];

                columnSizes[(animSteps - timer)]++;
                focusedIndex = (byte) ((animSteps - timer));
                break;
            case 40:
                clearCards();
                cardDeck[0][0][CARD] = 1;
                cardDeck[0][0][VALUE] = cardCodes[pickRandomCard()];

                columnSizes[0]++;
                focusedIndex = 0;
                dragVisible = 0;
                break;
        }

        if (timer != 0) {
            renderFrame();
        }
        timer--;
    }

    /**
     * Deal assuming animSteps is 40, laid along diagonals so each column still fills its rows in
     * order. Column c ends with 7 - c cards, 28 in all, and 24 go to the hand: slot 0 with state
     * 1, the rest with state 3.
     */
    public static void dealRemaining() {
        switch (timer) {
            case 12:
                handCards[0][VALUE] = cardCodes[pickRandomCard()];
                handCards[(0)][CARD] = 1;
                for (int slot = 1; slot < 24; slot++) {
                    handCards[slot][VALUE] = cardCodes[pickRandomCard()];
                    handCards[(slot)][CARD] = 3;
                }
                random = null;
                focusedIndex = 72;
                break;
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
                // Timer 19 to 13 walk columns 0 to 6 while the row falls from 6 to 0.
                cardDeck[(animSteps - timer) - 21][timer - 13][CARD] = 3;
                cardDeck[(animSteps - timer) - 21][timer - 13][VALUE] = cardCodes[pickRandomCard()];
                columnSizes[(animSteps - timer) - 21]++;
                focusedIndex = (byte) ((animSteps - timer) - 21);
                faceUpDeal = true;
                break;
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
                cardDeck[(animSteps - timer) - 15][timer - 20][CARD] = 3;
                cardDeck[(animSteps - timer) - 15][timer - 20][VALUE] = cardCodes[pickRandomCard()];
                columnSizes[(animSteps - timer) - 15]++;
                focusedIndex = (byte) ((animSteps - timer) - 15);
                faceUpDeal = true;
                break;
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
                cardDeck[(animSteps - timer) - 10][timer - 26][CARD] = 3;
                cardDeck[(animSteps - timer) - 10][timer - 26][VALUE] = cardCodes[pickRandomCard()];
                columnSizes[(animSteps - timer) - 10]++;
                focusedIndex = (byte) ((animSteps - timer) - 10);
                faceUpDeal = true;
                break;
            case 31:
            case 32:
            case 33:
            case 34:
                cardDeck[(animSteps - timer) - 6][timer - 31][CARD] = 3;
                cardDeck[(animSteps - timer) - 6][timer - 31][VALUE] = cardCodes[pickRandomCard()];
                columnSizes[(animSteps - timer) - 6]++;
                focusedIndex = (byte) ((animSteps - timer) - 6);
                faceUpDeal = true;
                break;
            case 35:
            case 36:
            case 37:
                cardDeck[(animSteps - timer) - 3][timer - 35][CARD] = 3;
                cardDeck[(animSteps - timer) - 3][timer - 35][VALUE] = cardCodes[pickRandomCard()];
                columnSizes[(animSteps - timer) - 3]++;
                focusedIndex = (byte) ((animSteps - timer) - 3);
                faceUpDeal = true;
                break;
            case 38:
            case 39:
                cardDeck[(animSteps - timer) - 1][timer - 38][CARD] = 3;
                cardDeck[(animSteps - timer) - 1][timer - 38][VALUE] = cardCodes[pickRandomCard()];
                columnSizes[(animSteps - timer) - 1]++;
                focusedIndex = (byte) ((animSteps - timer) - 1);
                faceUpDeal = true;
                break;
            case 40:
                clearCards();
                cardDeck[0][0][CARD] = 3;
                cardDeck[0][0][VALUE] = cardCodes[pickRandomCard()];
                columnSizes[0]++;
                focusedIndex = 0;
                dragVisible = 0;
                faceUpDeal = true;
                break;
        }

        renderFrame();
        timer--;
    }

    /**
     * Picks a card uniformly from those still flagged in cardAvailable, marks it taken and returns
     * its index 0 to 51. random must be non-null and deckRemaining non-zero. clearCards sets both,
     * and each deal nulls random after its last draw, so calls are only valid between those
     * points. An empty deck would make the % throw ArithmeticException.
     */
    public static int pickRandomCard() {
        int remaining = Math.abs(random.nextInt()) % deckRemaining;
        // remaining counts down over available cards only, so the result is the (remaining + 1)-th
        // card still available. With cards 5, 9 and 20 left and a draw of 1, card 5 is passed over
        // and 9 is returned.
        for (int card = 0; card < 52; card++) {
            if (cardAvailable[card]) {
                remaining--;
                if (remaining < 0) {
                    cardAvailable[card] = false;
                    deckRemaining--;

                    if (card > 52) {
                        System.out.println("aaaaaaaaaaaaa");
                    }
                    return card;
                }
            }
        }
        System.out.println("aaaaaaaaaaaaa");
        return -1;
    }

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
                    startApp(cGameMIDlet.instance);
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
                // Focus follows activeIndex only outside modes 10 and 12, and only while unfoldStep
                // has not passed activeCollapsed.
                if (gameMode != 12 && gameMode != 10 && unfoldStep <= activeCollapsed) {
                    focusedIndex = activeIndex;
                }
                renderFrame();
                frameCounter++;
                // The confirm path runs once. The target depends on compactLayout: cursorPos 34
                // in menu 5, or 13 in menu 2, each the first entry of its itemRanges row.
                // confirmPending is then cleared, so the next frame runs normally.
                if (confirmPending) {
                    if (compactLayout) {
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
                        case GM_TRIPEAKS:
                            dealPyramid();
                            break;
                        case 10:
                            dealDeckToColumns();
                            break;
                        case GM_AGNES_SOREL:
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
                        // levelIndex restarts at 0. A colour whose tableIntroSeen entry is false
                        // first plays the two-stage intro of state 42 from betStage 0; a colour whose
                        // entry is true opens state 25 directly.
                        levelIndex = 0;
                        if (!tableIntroSeen[colorIndex]) {
                            betStage = 0;
                            handleEvent((byte) 42);
                        } else {
                            handleEvent((byte) 25);
                        }
                    } else {
                        soundManager.stopSound(currentSound);
                        clearKeys();
                        handleEvent((byte) 2);
                    }
                } else {
                    gameInProgress = true;
                    gameInProgress = true;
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
                } else if (compactLayout && itemInfo[activeRow][0] == 2
                        && (itemInfo[activeRow][2] == 53 || itemInfo[activeRow][2] == 48)) {
                    advanceTutorial();
                    renderFrame();
                } else if (cardLayout == 0 && lastMoveMode == 0) {
                    cardLayout = 1;
                    activeIndex = 72;
                    updateTarget(lastCard);
                } else if (gameMode == 10 && isBlocked() || gameMode == 12 && isStuck()) {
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
                    slideHeldCards();
                    break;
                }
                if (tutorialAdvance) {
                    tutorialAdvance = false;
                    handleEvent((byte) 41);
                } else if (newGame) {
                    handleSelection();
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
                if (compactLayout && itemInfo[activeRow][0] == 1 && cursorSlot == itemInfo[activeRow][2]) {
                    advanceTutorial();
                }
                if (compactLayout && itemInfo[activeRow][0] == 2 && itemInfo[activeRow][2] == 52) {
                    advanceTutorial();
                }
                if (compactLayout && itemInfo[activeRow][0] == 2 && itemInfo[activeRow][2] == 54) {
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
                        updateTarget(lastCard);
                        queuedAction = -1;
                    } else if (gameMode == 10) {
                        newGame = true;
                        activeIndex = 72;
                        cardLayout = 0;
                        actionPending = true;
                        updateTarget(lastCard);
                        queuedAction = -1;
                    } else {
                        handleEvent((byte) 2);
                        if (compactLayout && itemInfo[activeRow][0] == 2 && itemInfo[activeRow][2] == 53) {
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
                } else if (compactLayout && itemInfo[activeRow][0] == 2
                        && (itemInfo[activeRow][2] == 53 && bettingPhase == 0
                                || itemInfo[activeRow][2] == 48)) {
                    advanceTutorial();
                    // The default move is replayed only in mode 10, and only if the advance did
                    // not switch to state 28.
                    if (gameState != 28 && gameMode == 10) {
                        activeIndex = defaultAction;
                        updateTarget(defaultAction);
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
                    updateTarget(lastCard);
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
                // With inputMode 1, the arrow cells are erased by copying backdropImage into
                // 10-pixel-wide clips at x 59, then the arrows are redrawn. animFrame lifts the up
                // arrow and lowers the down arrow by the same amount.
                if (inputMode == 1) {
                    int top = LocaleSettings.menuTop;
                    graphics.setClip(59, top, 10, 10);
                    // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                    graphics.drawImage(backdropImage, 0, 0, 20);
                    // This is the index within the current menu, because itemRanges[menuScreen][0]
                    // is that menu's first cursorPos. Menu 2 with cursorPos 15 gives 15 - 13 = 2.
                    menuItemIndex = cursorPos - itemRanges[menuScreen][0];
                    graphics.setClip(59, top + LocaleSettings.upArrowBottom - LocaleSettings.arrowCellHeight, 10, LocaleSettings.arrowCellHeight);
                    graphics.drawImage(backdropImage, 0, 0, 20);
                    int[] box = new int[4];
                    arrowSprite.readFrameBox(box, 2);
                    arrowSprite.drawFrame(graphics, 2, 60, top + LocaleSettings.upArrowBottom - box[3] - animFrame, 0, 0, 0);
                    graphics.setClip(59, top + LocaleSettings.downArrowTop, 10, LocaleSettings.arrowCellHeight);
                    graphics.drawImage(backdropImage, 0, 0, 20);
                    arrowSprite.drawFrame(graphics, 3, 60, top + LocaleSettings.downArrowTop + animFrame, 0, 0, 0);
                } else {
                    int top = 30;
                    menuItemIndex = cursorPos - itemRanges[menuScreen][0];
                    int[] box = new int[4];
                    arrowSprite.readFrameBox(box, 2);
                    graphics.setClip(59, top + LocaleSettings.upArrowBottom - LocaleSettings.arrowCellHeight, 10, LocaleSettings.arrowCellHeight);
                    // 128 - menuBoxWidth >> 1 means (128 - menuBoxWidth) / 2, because shift binds looser
                    // than minus. A box 100 wide starts at x 14 and is centred on the 128-pixel
                    // screen.
                    drawGradientBox(128 - LocaleSettings.menuBoxWidth >> 1, 29, LocaleSettings.menuBoxWidth, LocaleSettings.menuBoxHeight);
                    arrowSprite.drawFrame(graphics, 2, 60, top + LocaleSettings.upArrowBottom - box[3] - animFrame, 0, 0, 0);
                    graphics.setClip(59, top + LocaleSettings.downArrowTop, 10, LocaleSettings.arrowCellHeight);
                    drawGradientBox(128 - LocaleSettings.menuBoxWidth >> 1, 29, LocaleSettings.menuBoxWidth, LocaleSettings.menuBoxHeight);
                    arrowSprite.drawFrame(graphics, 3, 60, top + LocaleSettings.downArrowTop + animFrame, 0, 0, 0);
                }
                advanceAnimFrame();
                break;
            case 12:
                // The first frame, where timer equals animSteps, starts the transition and sets
                // lastSubState so the next screen draws in full; later frames step it. timer goes
                // down in both branches.
                if (timer == animSteps) {
                    placementCount = 0;
                    drawResultScreen();
                    --timer;
                    lastSubState = 1;
                } else {
                    redrawResultPanel();
                    --timer;
                }
                break;
            case 13:
                if (timer >= 0) {
                    toggleDragVisibility();
                } else {
                    handleEvent((byte) 2);
                    setHostState((byte) 2);
                }
                break;
            case 21:
                if (timer >= 0) {
                    loadForState();
                    graphics.setClip(0, 0, 128, 116);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 128, 116);
                    fontMedium.setPalette(2);
                    // Anchor 17 is Graphics.TOP | Graphics.HCENTER, so x is the centre of the
                    // text.
                    fontMedium.drawTextLine(graphics, strings[35], LocaleSettings.loadingLabelX, 97, 17);
                    fontMedium.setPalette(0);
                    // animSteps - timer is the number of steps done: with animSteps 6 and timer 4,
                    // the bar shows 2 of 6.
                    drawProgressBar(graphics, animSteps - timer, animSteps, 104);
                    --timer;
                } else {
                    // Once loading ends, the splash2 sheet is built here. State 54 reuses it and
                    // loads its own only when titleSplash is null.
                    titleSplash = new SpriteSheet();
                    titleSplash.loadWithFlags("/splash2", true, false);
                    titleSplash.buildCacheImages(0, 0, -1, -1);
                    handleEvent((byte) 50);
                }
                break;
            case 22:
                if (timer >= 0) {
                    discardStep();
                } else {
                    setHostState((byte) 0);
                    cardBack = 0;
                    if (compactLayout && itemInfo[activeRow][0] == 2 && itemInfo[activeRow][2] == 53) {
                        advanceTutorial();
                        // Screen 2 opens only if the tutorial advance did not switch to state 28
                        // and cursorSlot names a column.
                        if (gameState != 28 && cursorSlot < columnCount) {
                            moveCursor((short) 2);
                        }
                    } else {
                        handleEvent((byte) 33);
                    }
                }
                break;
            case 23:
                if (timer >= 0) {
                    turnCardStep();
                } else if (compactLayout && itemInfo[activeRow][0] == 2 && (itemInfo[activeRow][2] == 53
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
                toggleSelection(lastActionPair[1]);
                renderFrame();
                // cardLayout is forced to 0 only for the replay of entry 0, and only when that
                // entry is 72. The saved value is restored right after, so no other call sees the
                // change.
                byte savedLayout = cardLayout;
                if (lastActionPair[0] == 72) {
                    cardLayout = 0;
                }
                toggleSelection(lastActionPair[0]);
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
                    // right. pricingPrefix has nine entries, which keeps levelIndex at 0 to 8.
                    for (int i = levelIndex + 1; i < 9; i++) {
                        chipStackSprite.drawFrame(graphics, 3, left - 5, 40 + 5 * i, 0, 0, 0);
                    }
                    for (int i = 1; i <= levelIndex + 1; i++) {
                        chipStackSprite.drawFrame(graphics, 3, left + 88, 85 - 5 * i, 0, 0, 0);
                    }
                    fontSmall.currentPalette = 0;
                    fontBig.currentPalette = 6;
                    // The stake and credit lines switch to palette 1 when credits are below the
                    // current stake, pricingPrefix[levelIndex] scaled by power(10, colorIndex).
                    if (credits < pricingPrefix[levelIndex] * power(10, colorIndex)) {
                        fontSmall.currentPalette = 1;
                        fontBig.currentPalette = 1;
                    }
                    fontBig.drawTextLine(graphics, new StringBuffer().append(strings[39]).append(pricingPrefix[levelIndex] * power(10, colorIndex)).toString(), 63, 79, 17);
                    fontBig.drawTextLine(graphics, new StringBuffer().append(strings[41]).append(credits).toString(), 64, 41, 17);
                    fontSmall.currentPalette = 0;
                    fontMedium.setPalette(1);
                    // The target is four per step of levelIndex: levelIndex 2 gives 12, and
                    // levelIndex 8 gives 36, or 35 in mode 10.
                    targetCards = 4 * (levelIndex + 1);
                    if (gameMode == 10 && levelIndex == 8) {
                        targetCards--;
                    }
                    fontMedium.drawTextLine(graphics, new StringBuffer().append(targetCards).append(" ").append(strings[101]).toString(), 64, 94, 17);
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
                    resultBackground.drawFrame(graphics, 0, 0, 0, 0, 0, 0);
                    hostSprites.drawFrame(graphics, hasWon ? 0 : 1, 128, 116, 0, 0, 0);
                    drawOutlinedText(strings[29], 93, 111);
                    lastState = 0;
                }
                // A finished sequence 2 falls back to sequence 0, so the widget keeps animating.
                // Each frame only the 81 × 84 area at (11, 34) is repainted behind it.
                if (brokeWidget.sequence == 2 && brokeWidget.isFinished()) {
                    brokeWidget.setSequence(0);
                }
                graphics.setClip(11, 34, 81, 84);
                resultBackground.drawFrame(graphics, 0, 0, 0, 0, 0, 0);
                brokeWidget.paint(graphics);
                break;
            case 27:
                if (timer >= 0) {
                    undoDiscardStep();
                } else {
                    moveCursor((short) 2);
                }
                break;
            case 28:
                if (timer == animSteps) {
                    graphics.setClip(0, 51, 128, 65);
                    infoPanel.drawFrame(graphics, 0, 7, 86, 0, 0, 0);
                    fontSmall.setPalette(2);
                    fontSmall.drawTextLine(graphics, itemNames[55].toUpperCase(), 64, 91, 17);
                    fontMedium.drawTextLine(graphics, strings[51], 64, 101, 17);
                    drawCursor();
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
                            resetBoard(true);
                            break;
                        case 2:
                            loadGameResources();
                            break;
                        case 3:
                            releaseMenuResources();
                            break;
                        case 4:
                            clearCards();
                            break;
                        case 5:
                            itemNames = loadStrings("/t");
                            break;
                        case 6:
                            colorIndex = 0;
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 128, 116);
                            fontMedium.setPalette(2);
                            fontMedium.drawTextLine(graphics, strings[35], LocaleSettings.loadingLabelX, 97, 17);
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
                resumeGame();
                break;
            case 30:
                if (timer >= 0) {
                    switch (timer) {
                        case 0:
                            resetBoard(!resumeGame);
                            break;
                        case 1:
                            loadGameResources();
                            break;
                        case 2:
                            releaseMenuResources();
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
                            fontMedium.drawTextLine(graphics, strings[35], LocaleSettings.loadingLabelX, 100, 17);
                            fontMedium.setPalette(0);
                            break;
                        default:
                            break;
                    }
                    drawProgressBar(graphics, animSteps - timer, animSteps, 107);
                    --timer;
                }
                // After loading, a mode with help shown redraws only the bottom 19 rows (y 97 to
                // 115). It blinks strings[168] 10 frames on and 10 frames off.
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
                            fontSmall.drawTextLine(graphics, strings[168], 64, 106, 17);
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
                    if (resumeGame) {
                        if (gameMode != 12) {
                            for (int pile = 0; pile < columnCount; pile++) {
                                layoutPile(pile);
                            }
                        }
                        lastScreen = 2;
                        resumeGame();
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
                    quickThrowStep();
                    break;
                }
                if (cursorSlot < columnCount) {
                    layoutPile(cursorSlot);
                }
                // This applies only when the drag both started and ended on key 72 with cardLayout
                // 0. The hand is then redrawn at gridStartX + handOffset + 4 with cardLayout 1.
                if (cardLayout == 0 && cursorSlot == 72 && previousKey == 72) {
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
                } else if (compactLayout && itemInfo[activeRow][0] == 2 && itemInfo[activeRow][2] == 48) {
                    cursorSlot = previousKey;
                    advanceTutorial();
                } else {
                    // The move is recorded at activePile before cursorSlot is restored to
                    // previousKey, so the entry keeps the slot the card was dropped into.
                    queuedEvents[activePile][0] = cursorSlot;
                    queuedEvents[activePile][1] = activeIndex;
                    queuedEvents[activePile][2] = 1;
                    pushUndo();
                    cursorSlot = previousKey;
                    lastScreen = 31;
                    handleEvent((byte) 33);
                }
                break;
            case 33:
                if (timer >= 0) {
                    // introShown is set on the first frame and again when timer runs out. At timer
                    // 10, foundationAnimation restarts sequence 2 at (86, 104).
                    if (timer == animSteps) {
                        introShown = 1;
                    }
                    renderFrame();
                    if (timer == 10) {
                        foundationAnimation.fixedImage = -1;
                        foundationAnimation.setSequence(2);
                        foundationAnimation.setPosition(86, 104);
                    }
                    foundationAnimation.paint(graphics);
                    --timer;
                    break;
                }
                introShown = 1;
                if (gameMode == 10) {
                    if (!isBlocked()) {
                        activeIndex = defaultAction;
                        updateTarget(defaultAction);
                    } else {
                        handleEvent((byte) 35);
                    }
                } else if (gameMode == 12) {
                    if (isCleared()) {
                        clearKeys();
                        handleEvent((byte) 43);
                    } else if (isStuck()) {
                        handleEvent((byte) 35);
                    } else if (cursorSlot < columnCount) {
                        moveCursor((short) 2);
                    } else {
                        handleEvent((byte) 2);
                    }
                } else if (lastScreen == 31) {
                    // When quickThrow(true) fails, betPlaced is set and the frame redrawn before
                    // moving on. activeIndex below 8 returns to screen 2, and higher values go to
                    // state 2.
                    if (!quickThrow(true)) {
                        betPlaced = true;
                        renderFrame();
                        if (activeIndex < 8) {
                            moveCursor((short) 2);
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
                    if (unlockedTables[colorIndex]) {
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
                    if (!unlockedTables[colorIndex]) {
                        fontSmall.setPalette(3);
                        fillTiledBackground(graphics, 0, 22, 128, 24, 0);
                        fontSmall.drawMultilineText(graphics, strings[81].toUpperCase(), 63, 25, 17);
                        fontSmall.setPalette(0);
                        fillTiledBackground(graphics, 18, 46, 92, 24, 0);
                        fontSmall.drawTextLine(graphics, strings[69], 63, 50, 17);
                        fontSmall.setPalette(3);
                        fontSmall.drawTextLine(graphics, new StringBuffer().append(levelPrizes[colorIndex]).append("$").toString(), 63, 61, 17);
                    } else if (credits < power(10, colorIndex + 1)) {
                        fillTiledBackground(graphics, 0, 22, 128, 24, 0);
                        fontSmall.setPalette(3);
                        fontSmall.drawMultilineText(graphics, strings[166].toUpperCase(), 63, 25, 17);
                        fontSmall.setPalette(0);
                        fillTiledBackground(graphics, 18, 46, 92, 24, 0);
                        fontSmall.drawTextLine(graphics, strings[167], 62, 50, 17);
                        fontSmall.setPalette(3);
                        fontSmall.drawTextLine(graphics, new StringBuffer().append(power(10, colorIndex + 1)).append("$").toString(), 63, 61, 17);
                    }
                    // levelIds minus 9 picks the palette: 10, 11, 12 and 9 give 1, 2, 3 and 0.
                    scrollArrows.setPalette(levelIds[colorIndex] - 9);
                    scrollArrows.drawFrame(graphics, 2 + colorIndex, 110, 14, 0, 0, 0);
                    scrollArrows.setPalette(0);
                    fontSmall.setPalette(0);
                    fontSmall.drawTextLine(graphics, new StringBuffer().append(strings[34].toUpperCase()).append(credits).append("$").toString(), 63, 73, 17);
                    for (int i = 0; i < 4; i++) {
                        // Tokens sit at x = 24 * (i + 1) - 6, that is 18, 42, 66 and 90. The
                        // selected colour's slot is then overdrawn with frame 4 + colorIndex.
                        betTokenSprite.drawFrame(graphics, i, 24 * (i + 1) - 6, 84, 0, 0, 0);
                    }
                    betTokenSprite.drawFrame(graphics, 4 + colorIndex, 24 * (colorIndex + 1) - 6, 84, 0, 0, 0);
                    lastSubState = 0;
                } else if (!unlockedTables[colorIndex]) {
                    graphics.setClip(0, 24, 128, 24);
                    levelSprites[colorIndex].drawFrame(graphics, 0, 0, -21, 0, 0, 0);
                    fillTiledBackground(graphics, 0, 22, 128, 24, 0);
                    fontSmall.setPalette(3);
                    if (animTick % 14 < 7) {
                        fontSmall.drawMultilineText(graphics, strings[81].toUpperCase(), 63, 25, 17);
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
                        fontSmall.drawMultilineText(graphics, strings[166], 63, 25, 17);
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
                    // and "GER" fit on one line; other languages wrap strings[80] at 124 pixels in
                    // a taller box, 41 high instead of 30.
                    if (language.compareTo("EN") == 0 || language.compareTo("GER") == 0) {
                        drawGradientBox(1, 43, 125, 30);
                        fontSmall.setPalette(2);
                        fontSmall.drawTextLine(graphics, strings[80], 64, 49, 17);
                        fontMedium.setPalette(1);
                        fontMedium.drawTextLine(graphics, strings[52], 64, 64, 17);
                        fontMedium.setPalette(0);
                    } else {
                        drawGradientBox(1, 37, 125, 41);
                        fontSmall.setPalette(2);
                        fontSmall.drawTextLine(graphics, fontSmall.wrapText(strings[80], 124), 64, 43, 17);
                        fontMedium.setPalette(1);
                        fontMedium.drawTextLine(graphics, strings[52], 64, 69, 17);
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
                        // The panel is bottom-aligned. With quitPromptHeight 30, the clip starts at y 85
                        // and is 31 high, the box starts at 86 and is 28 high, and the text starts
                        // at 90.
                        graphics.setClip(0, 116 - (LocaleSettings.quitPromptHeight + 1), 128, LocaleSettings.quitPromptHeight + 1);
                        drawGradientBox(1, 116 - LocaleSettings.quitPromptHeight, 125, LocaleSettings.quitPromptHeight - 2);
                        fontSmall.drawTextLine(graphics, fontSmall.wrapText(strings[170], 124), 63, 116 - (LocaleSettings.quitPromptHeight - 4), 17);
                    } else {
                        graphics.setClip(0, 86, 128, 30);
                        drawGradientBox(1, 87, 125, 27);
                        fontSmall.drawTextLine(graphics, gameState == 39 ? strings[78] : strings[72], 63, 91, 17);
                    }
                    fontSmall.drawTextLine(graphics, strings[74], 17, 104, 17);
                    fontSmall.drawTextLine(graphics, strings[73], 128 - (5 + LocaleSettings.yesLabelOffset), 104, 17);
                    fontSmall.setPalette(0);
                    lastSubState = 0;
                }
                break;
            case 37:
                if (lastSubState == 1) {
                    // This uses the same bottom-aligned layout as state 56, sized by resetPromptHeight.
                    graphics.setClip(0, 116 - (LocaleSettings.resetPromptHeight + 1), 128, LocaleSettings.resetPromptHeight + 1);
                    drawGradientBox(1, 116 - LocaleSettings.resetPromptHeight, 125, LocaleSettings.resetPromptHeight - 2);
                    fontSmall.setPalette(2);
                    fontSmall.drawMultilineText(graphics, fontSmall.wrapText(strings[42], 124), 63, 116 - (LocaleSettings.resetPromptHeight - 4), 17);
                    fontSmall.drawTextLine(graphics, strings[74], 17, 104, 17);
                    fontSmall.drawTextLine(graphics, strings[73], 128 - (5 + LocaleSettings.yesLabelOffset), 104, 17);
                    lastSubState = 0;
                }
                break;
            case 38:
                if (lastSubState == 1) {
                    if (inputMode == 0) {
                        renderFrame();
                    }
                    graphics.setClip(0, 116 - (LocaleSettings.exitPromptHeight + 1), 128, LocaleSettings.exitPromptHeight + 1);
                    drawGradientBox(1, 116 - LocaleSettings.exitPromptHeight, 125, LocaleSettings.exitPromptHeight - 2);
                    fontSmall.setPalette(2);
                    fontSmall.drawTextLine(graphics, autoMode || gameInProgress ? fontSmall.wrapText(strings[77], 124) : fontSmall.wrapText(strings[76], 124), 63, 116 - (LocaleSettings.exitPromptHeight - 4), 17);
                    fontSmall.drawTextLine(graphics, strings[74], 17, 104, 17);
                    fontSmall.drawTextLine(graphics, strings[73], 128 - (5 + LocaleSettings.yesLabelOffset), 104, 17);
                    lastSubState = 0;
                }
                break;
            case 40:
                if (lastSubState == 1) {
                    graphics.setClip(0, 116 - (LocaleSettings.continuePromptHeight + 1), 128, LocaleSettings.continuePromptHeight + 1);
                    drawGradientBox(1, 116 - LocaleSettings.continuePromptHeight, 125, LocaleSettings.continuePromptHeight - 2);
                    fontSmall.setPalette(3);
                    fontSmall.drawMultilineText(graphics, fontSmall.wrapText(strings[79], 124), 63, 116 - (LocaleSettings.continuePromptHeight - 4), 17);
                    fontSmall.drawTextLine(graphics, strings[74], 17, 104, 17);
                    fontSmall.drawTextLine(graphics, strings[73], 128 - (5 + LocaleSettings.yesLabelOffset), 104, 17);
                    fontSmall.setPalette(0);
                    lastSubState = 0;
                }
                break;
            case 42:
                dragVisible = 0;
                renderFrame();
                if ((optionFlags & 1) == 0) {
                    drawHost();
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
                // strings and speechBoxes share the index colorIndex * 2 + betStage. For
                // example, colorIndex 2 with betStage 1 gives strings[107] and row 5, whose first
                // value is the box x.
                drawLabelBox(graphics, fontMedium, 0, fontMedium.wrapText(strings[102 + colorIndex * 2 + betStage], 82), speechBoxes[colorIndex * 2 + betStage][0], 113, 102, false, true);
                break;
            case 43:
                if (gameMode != GM_TRIPEAKS && gameMode != GM_AGNES_SOREL) {
                    // spiral the cards outwards until the angle passes its limit
                    drawCard((byte) (cardCodes[animTick % cardCodes.length] - 1),
                            offsetX + (endStep * sinDegrees(endFrame) >> 8) / 10,
                            offsetY + (endStep * cosDegrees(endFrame) >> 8) / 10, false);
                    // The radius grows by 10 and the angle by 50 each frame. If both start at 0,
                    // the angle passes 7000 on frame 141, which moves to state 44.
                    endStep += 10;
                    endFrame += 50;
                    if (endFrame > 7000) {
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
                        cardSprites.setPalette(2);
                    } else {
                        cardSprites.setPalette(0);
                    }
                    popupWidget.fixedFrame = -1;
                    popupWidget.fixedImage = -1;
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
                            // or with helpOrigin set, it goes to menu 1 on the current gameMode;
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
                            if (helpOrigin != 0) {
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
                            loadMenuResources();
                            actionTriggered = false;
                            break;
                        case 2:
                            releaseGameResources();
                            break;
                        // This step runs first when timer starts at 3: it paints the loading
                        // label, then saves with slot 3 before the board is restored.
                        case 3:
                            graphics.setClip(0, 0, 128, 116);
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 128, 116);
                            fontMedium.setPalette(2);
                            fontMedium.drawTextLine(graphics, strings[35].toUpperCase(), LocaleSettings.loadingLabelX, 97, 17);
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
                } else if (tableUnlocked) {
                    handleEvent((byte) 57);
                } else {
                    helpOrigin = 1;
                    handleEvent((byte) 11);
                }
                // tableUnlocked is cleared whichever branch ends the state.
                tableUnlocked = false;
                break;
            case 46:
                if (lastState == 1) {
                    graphics.setClip(0, 0, 128, 116);
                    resultBackground.drawFrame(graphics, 0, 0, 0, 0, 0, 0);
                    hostSprites.drawFrame(graphics, hasWon ? 0 : 1, 128, 116, 0, 0, 0);
                    drawOutlinedText(strings[29], 93, 111);
                    lastState = 0;
                }
                graphics.setClip(11, 34, 81, 84);
                resultBackground.drawFrame(graphics, 0, 0, 0, 0, 0, 0);
                if (animTick % 10 < 5) {
                    fontSmall.setPalette(3);
                    fontSmall.drawMultilineText(graphics, fontSmall.wrapText(strings[54], 80), 51, 48, 17);
                }
                break;
            case 49:
                if (lastSubState == 1) {
                    paintScreen();
                    graphics.setClip(0, 75, 128, 40);
                    drawGradientBox(1, 76, 125, 38);
                    fontSmall.setPalette(3);
                    fontSmall.drawTextLine(graphics, strings[55].toUpperCase(), 64, 91, 17);
                    drawOutlinedText(strings[29], 95, 106);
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
                    fontSmall.drawMultilineText(graphics, fontSmall.wrapText(strings[150], 124), 64, 49, 17);
                    fontSmall.drawTextLine(graphics, strings[74], 17, 104, 17);
                    fontSmall.drawTextLine(graphics, strings[73], 128 - (5 + LocaleSettings.yesLabelOffset), 104, 17);
                    fontSmall.setPalette(0);
                    lastSubState = 0;
                }
                break;
            case 51:
                if (timer >= 0) {
                    switch (timer) {
                        case 2: {
                            hostSprites = null;
                            // The sequence is read before hostAnimation is set to null, because
                            // reading it afterwards would dereference null. The new Sprite built
                            // on the reloaded sheet resumes that sequence.
                            int savedSequence = hostAnimation.sequence;
                            hostAnimation = null;
                            hostSprites = new SpriteSheet();
                            hostSprites.loadWithFlags(new StringBuffer().append("/croupier").append(colorIndex).toString(), true, false);
                            hostSprites.buildCacheImages(0, 0, -1, -1);
                            // With croupierY 44 this gives 116 - 44 = 72, the y where hostAnimation
                            // is placed.
                            hostY = 116 - croupierY[colorIndex];
                            hostAnimation = new Sprite(hostSprites);
                            hostAnimation.setPosition(-1, hostY);
                            hostAnimation.fixedImage = -1;
                            hostAnimation.fixedFrame = -1;
                            hostAnimation.setSequence(savedSequence);
                            levelBanner.setPalette(colorIndex);
                            break;
                        }
                        case 3:
                            resultLines = null;
                            graphics.setClip(0, 0, 128, 116);
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 128, 116);
                            fontMedium.setPalette(2);
                            fontMedium.drawTextLine(graphics, strings[35].toUpperCase(), LocaleSettings.loadingLabelX, 97, 17);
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
                soundManager.playSound(0);
                handleEvent((byte) 11);
                lastSubState = 1;
                break;
            case 53:
                if (timer >= 0) {
                    animateToEmpty();
                } else if (compactLayout && itemInfo[activeRow][0] == 2 && (itemInfo[activeRow][2] == 53
                        || itemInfo[activeRow][2] == 48)) {
                    advanceTutorial();
                } else {
                    handleEvent((byte) 2);
                }
                break;
            case 54:
                graphics.setClip(0, 0, 128, 116);
                graphics.drawImage(backdropImage, 0, 0, 20);
                if (titleSplash == null) {
                    titleSplash = new SpriteSheet();
                    titleSplash.loadWithFlags("/splash2", true, false);
                    titleSplash.buildCacheImages(0, 0, -1, -1);
                }
                titleSplash.drawFrame(graphics, 0, 18, 41, 0, 0, 0);
                if (animTick % 10 < 5) {
                    fontSmall.setPalette(2);
                    // Anchor 3 is Graphics.HCENTER | Graphics.VCENTER, so the text is centred on
                    // (64, 81).
                    fontSmall.drawMultilineText(graphics, strings[168], 64, 81, 3);
                }
                break;
            case 55:
                if (lastSubState == 1) {
                    renderFrame();
                    graphics.setClip(0, 86, 128, 30);
                    drawGradientBox(1, 87, 125, 27);
                    fontSmall.setPalette(2);
                    fontSmall.drawTextLine(graphics, strings[169], 64, 91, 17);
                    fontSmall.drawTextLine(graphics, strings[74], 17, 104, 17);
                    fontSmall.drawTextLine(graphics, strings[73], 128 - (5 + LocaleSettings.yesLabelOffset), 104, 17);
                    fontSmall.setPalette(0);
                    lastSubState = 0;
                }
                break;
            case 57:
                if (lastState == 1) {
                    graphics.setClip(0, 0, 128, 116);
                    // currentTable picks the level sheet; it must be 0 to 3 to index levelSprites.
                    levelSprites[currentTable].drawFrame(graphics, 0, 0, -21, 0, 0, 0);
                    drawOutlinedText(strings[29], 93, 111);
                    lastState = 0;
                }
                graphics.setClip(0, 80, 128, 26);
                levelSprites[currentTable].drawFrame(graphics, 0, 0, -21, 0, 0, 0);
                if (animTick % 10 < 5) {
                    fontSmall.setPalette(0);
                    fontSmall.drawMultilineText(graphics, strings[171], 64, 90, 17);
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
            screen.drawImage(frameImage, 0, 0, 0x10 | 4);
        }
    }
    
    /**
     * Returns null both when nothing has been cached yet and when the key is absent, so callers
     * must handle null either way.
     */
    private static Image getCachedImage(String key) {
        if (!cache.isEmpty()) {
            return (Image) cache.get(key);
        }
        return null;
    }

    /**
     * Sizes the image from the font's measurement of title, so measureText has to run before
     * createImage reads maxLineWidth and textHeight. The result is stored under title, and a
     * second call with the same title replaces the earlier entry. If the measured width or height
     * is zero, createImage throws.
     */
    private static Image loadImage(SpriteSheet font, String title) {
        
            System.out.println("hash size: " + cache.size() + "   " + title);
            font.measureText(title);

            Image img = Image.createImage(font.maxLineWidth, font.textHeight);
            int w = img.getWidth();
            int h = img.getHeight();
    
            img.getGraphics().setColor(0xff000004);
            img.getGraphics().fillRect(0, 0, w, h);
    
            int[] rgb = new int[w * h];
            boolean alpha = false;
            int red = rgb[0] << 8;

            if (alpha) {
                System.out.println("Alpha true");
            } else {
                System.out.println("Alpha false");
            }

            img.getGraphics().setColor(0xff000004);
            img.getGraphics().fillRect(0, 0, w, h);
    
            cache.put(title, img);
            return img;
        
    }

    public static void paintScreen() {
        fontBig.setPalette(2);

        if (menuScreen == 1) {

            int xPos = 1;
            int yPos = 103;

            graphics.setClip(0, 0, 128, 116);
            graphics.setColor(0, 0, 0);

            if (compactLayout) {
                graphics.setColor(0x072700);
            } else {
                graphics.setColor(0x220050);
            }
            graphics.fillRect(0, 0, 128, 116);

            if (!cursorSprite.isFinished()) {
                cursorSprite.paint(graphics);
            } else {
                xPos = 1;
                int rightX = 126;
                int pickPos = 77;
                yPos = 103;

                int lineSpacing = fontSmall.lineSpacing;
                // The caller's line spacing is saved and restored at the end of this branch, so
                // nothing between may return early.
                fontSmall.lineSpacing = -2;
                // Palette, frame and labels are offset by cursorPos - 9, which holds itemRanges[1]
                // = {9, 12}. For cursorPos 11 this gives palette 2, icon frame 5, title
                // strings[142] and description strings[163].
                iconSprites.setPalette(cursorPos - 9);

                iconSprites.drawSeqFrame(graphics, 0, 2, 28, 13, 0, 0, 0);

                iconSprites.drawFrame(graphics, 3 + cursorPos - 9, 30, 10, 0, 0, 0);
                fontSmall.setPalette(0);
                fontSmall.drawTextLine(graphics, strings[160 - 20 + cursorPos - 9], 64, 74, 17);
                lastSubState = 0;
                lastState = 0;

                // Centers the frame using the value at offset 2 of each 4-entry group in frameBoxes
                // as its width. The subtraction binds before the mask, so with a width of 40 the x
                // is (88 & 0xff) >> 1 = 44.
                gameSelectItems.drawFrame(graphics, cursorPos - 9, (128 - gameSelectItems.frameBoxes[2 + (cursorPos - 9) * 4] & 0xff) >> 1, 57, 0, 0, 0);

                // the label blinks while this level is marked and the flag is set
                if (levelIds[colorIndex] == cursorPos && (optionFlags & 8) != 0 && !compactLayout) {
                    // Blinks with a period of six ticks: three on with palette 5, three off.
                    if ((animTick % 6) >= 3) {
                        fontSmall.setPalette(5);
                        fontSmall.drawTextLine(graphics, strings[70], 63, 4, 17);
                    } else {
                        fontSmall.drawTextLine(graphics, strings[165], 63, 4, 17);
                    }
                } else {
                    fontSmall.drawTextLine(graphics, strings[165], 63, 4, 17);
                }

                graphics.setColor(0x52a5ff);

                // frame around the description, broken at the top for the title
                fontSmall.measureText(strings[160 - 20 + cursorPos - 9]);
                graphics.drawLine(4, 77, (128 - fontSmall.maxLineWidth >> 1) - 4, 77);

                graphics.drawLine(xPos + 3, 77, xPos, 80);
                graphics.drawLine(xPos, 80, xPos, 100);
                graphics.drawLine(xPos, yPos - 3, xPos + 3, yPos);
                graphics.drawLine(xPos + 3, yPos, rightX - 3, yPos);
                graphics.drawLine(rightX - 3, yPos, rightX, yPos - 3);
                graphics.drawLine(rightX, yPos - 3, rightX, 80);
                graphics.drawLine(rightX, 80, rightX - 3, pickPos);
                graphics.drawLine(128 - (128 - fontSmall.maxLineWidth >> 1) + 4, 77, rightX - 3, pickPos);

                fontMedium.setPalette(3);

                // A wrap width of 118 keeps the text inside the frame, which spans x 1..126.
                fontMedium.drawMultilineText(graphics, fontMedium.wrapText(strings[161 + cursorPos - 9], 118), 64, yPos - 12, 3);
                fontSmall.lineSpacing = lineSpacing;
            }

            scrollArrows.drawFrame(graphics, 0, 4, 58, 0, 0, 0);

            scrollArrows.drawFrame(graphics, 1, 114, 58, 0, 0, 0);

            arrowSprite.drawFrame(graphics, 4, 4, 105, 0, 0, 0);

            arrowSprite.drawFrame(graphics, 6, 116, 105, 0, 0, 0);

        } else {

            graphics.setClip(0, 0, 128, 116);

            if (inputMode == 1)
            {
                graphics.drawImage(backdropImage, 0, 0, 20);
                
            } else {

                graphics.setClip(0, 0, 128, 116);
                graphics.drawImage(backdropImage, 0, 0, 20);
                
                if (menuScreen == 0 || menuScreen == 4
                        || menuScreen == 3 || menuScreen == 6 || menuScreen == 2
                        || menuScreen == 5) {
                    // Centers the box horizontally: for a width of 100, x = (128 - 100) >> 1 = 14.
                    drawGradientBox(128 - LocaleSettings.menuBoxWidth >> 1, 29, LocaleSettings.menuBoxWidth, LocaleSettings.menuBoxHeight);
                } else {
                    backButton.drawFrame(graphics, 0, 60, 104, 0, 0, 0);
                }
            }
            graphics.setColor(-1);

            if (menuScreen == 18) {
            
            drawGradientBox(0, 0, 127, 115);
            
                int lineHeight = LocaleSettings.menuLineHeight;
            
            int profileY = 45;
            // The frame drawn is (placementCount >> 2) + 4, and the width is read from
            // frameBoxes[placementCount + 18]. These agree only when placementCount is a multiple
            // of 4: with 4, frame 5 is drawn and index 22 = 2 + 5 * 4 is its width entry.
            gameSelectItems.drawFrame(graphics, (placementCount >> 2) + 4, (128 - gameSelectItems.frameBoxes[placementCount + 18] & 0xff) >> 1, profileY - 22, 0, 0, 0);
            int count = 0;
            for (int i = 0; i < 4; i++) {
                // Shows statLines[placementCount..placementCount + 3]. With 16 entries,
                // placementCount may go no higher than 12, which is where the down arrow stops.
                fontSmall.drawTextLine(graphics, statLines[placementCount + i], 64, (profileY) + i * 10, 17);
                count = i;
            }
      // count ends at 3, so this line sits at y = 45 + 4 * 9 + 15 = 96.
      fontSmall.drawTextLine(graphics, new StringBuffer().append(strings[34].toUpperCase()).append(credits).append("$").toString(), 64, profileY + (count + 1) * 9 + 15, 17);
            if (placementCount != 12) {
                arrowSprite.drawFrame(graphics, 3, 59, profileY + 57 - 18, 0, 0, 0);
            }
            if (placementCount != 0) {
                arrowSprite.drawFrame(graphics, 2, 59, profileY - 10 - 22, 0, 0, 0);
            }
            
            arrowSprite.drawFrame(graphics, 4, 4, 105, 0, 0, 0);
            } else if (menuScreen == 8) {
                drawGradientBox(0, 0, 127, 115);
                fontBig.charSpacing = 1;
                // pageIndex runs 0..6 here, as the arrows show, so the text comes from
                // strings[120..126]. Spacing is set back to 0, not to its earlier value.
                fontBig.drawMultilineText(graphics, fontBig.wrapText(strings[pageIndex + 20 * 6], 128), 63, 58, 3);
                fontBig.charSpacing = 0;
                if (pageIndex != 0) {
                    scrollArrows.drawFrame(graphics, 0, 3, 89, 0, 0, 0);
                }
                if (pageIndex != 6) {
                    scrollArrows.drawFrame(graphics, 1, 113, 89, 0, 0, 0);
                }

                arrowSprite.drawFrame(graphics, 4, 4, 105, 0, 0, 0);
                
            } else if (menuScreen == 10) { // keys screen

                graphics.setClip(0, 0, 128, 116);

                // The sheet is loaded on every paint of this screen and released right after
                // drawing, so it is not kept while other screens show.
                if (keysScreen == null) {
                    keysScreen = new SpriteSheet();
                    keysScreen.loadWithFlags("/keys", true, false);
                }
                graphics.setColor(0x080c25);

                graphics.fillRect(0, 0, 128, 116);
                keysScreen.drawFrame(graphics, 0, 0, 2, 0, 0, 0);
                keysScreen = null;

                arrowSprite.drawFrame(graphics, 4, 4, 105, 0, 0, 0);
            }
            else if (menuScreen == 16) {
                drawGradientBox(0, 0, 127, 115);
                int labelIndex=99;
                // Here menuScreen is always 16, so strings[137] is shown.
                switch(menuScreen)
                {
                    case 10:
                    labelIndex=99;
                    break;
                    case 16:
                    labelIndex=140-3;
                    break;
             }

                fontBig.drawMultilineText(graphics, fontBig.wrapText(strings[labelIndex], 124), 64, 58, 3);

                arrowSprite.drawFrame(graphics, 4, 4, 105, 0, 0, 0);
            }
            else if (menuScreen == 15 || menuScreen == 17) {
                drawGradientBox(0, 0, 127, 115);
                
                int labelIndex=137+18+18;
                // Screen 15 starts at strings[173] and 17 at strings[138].
                // maxItemCounts[menuScreen - 11] allows 3 and 2 entries respectively.
                switch(menuScreen)
                {
                    case 15:
                    labelIndex=137+18+18;
                    break;
                    case 17:
                    labelIndex=137+1;
                    break;
                }
                
                fontBig.drawMultilineText(graphics, fontBig.wrapText(strings[labelIndex + pageIndex], 124), 64, 58, 3);
                if (pageIndex != 0) {
                    scrollArrows.drawFrame(graphics, 0, 3, 89, 0, 0, 0);
                }
                if (pageIndex != maxItemCounts[menuScreen - 11] - 1) {
                    scrollArrows.drawFrame(graphics, 1, 113, 89, 0, 0, 0);
                }

                arrowSprite.drawFrame(graphics, 4, 4, 105, 0, 0, 0);
                
            } else {
                if (menuScreen >= 11 && menuScreen <= 14) {
                    drawGradientBox(0, 0, 127, 115);
                    // Screens 11..14 start at 82, 87, 91 and 95. Each start is the previous one
                    // plus maxItemCounts[menuScreen - 11] (5, 4, 4), so the four blocks are
                    // contiguous.
                    int labelIndex = 82;
                    switch(menuScreen)
                    {
                        case 11:
                        labelIndex=82;
                        break;
                        case 12:
                        labelIndex=87;
                        break;
                         case 13:
                        labelIndex=91;
                        break;
                         case 14:
                        labelIndex=95;
                        break;
                    }

                    fontBig.drawMultilineText(graphics, fontBig.wrapText(strings[labelIndex + pageIndex], 124), 64, 58, 3);
                    if (pageIndex != 0) {
                        scrollArrows.drawFrame(graphics, 0, 3, 89, 0, 0, 0);
                    }
                    if (pageIndex != maxItemCounts[menuScreen - 11] - 1) {
                        scrollArrows.drawFrame(graphics, 1, 113, 89, 0, 0, 0);
                    }
                    arrowSprite.drawFrame(graphics, 4, 4, 105, 0, 0, 0);

                } else if (menuScreen == 0) {
                    int visibleMainMenuItems = LocaleSettings.visibleMenuRows;

                    int yPos = LocaleSettings.menuTop + LocaleSettings.menuRowOffset;
                    int xPos = 64;
                    int lineHeight = LocaleSettings.menuLineHeight;

                    menuItemIndex = cursorPos - itemRanges[menuScreen][0];

                    arrowSprite.drawFrame(graphics, 6, 116, 105, 0, 0, 0);

                    // Keeps the cursor on the second visible row except near either end.
                    // itemRanges bounds are inclusive, so {0, 8} has nine entries. With three
                    // visible rows, cursor 4 shows 3..5, and cursor 7 or 8 shows 6..8.
                    if (menuItemIndex <= 1 || menuItemIndex >= itemRanges[menuScreen][1] - itemRanges[menuScreen][0] - 1) {
                        scrollOffset = menuItemIndex < 2 ? 0 : itemRanges[menuScreen][1] - itemRanges[menuScreen][0] - visibleMainMenuItems + 1;
                    } else {
                        scrollOffset = menuItemIndex - 1;
                    }

                    String str = "";
                    for (int i = scrollOffset; i < scrollOffset + visibleMainMenuItems; i++) {
                        str = strings[stateSequences[menuScreen][i]].toUpperCase();
                        if (i == menuItemIndex) {

                            fontSmall.setPalette(3);
                            drawPanelBackground(graphics, xPos, yPos + (i - scrollOffset) * lineHeight, lineHeight, i);
                        } else {
                            fontSmall.setPalette(2);
                        }
                        fontSmall.drawTextLine(graphics, str, 64, yPos + (i - scrollOffset) * lineHeight, 17);
                    }

                } else {
                    
                    int selectedRow;
                    
                    if (menuScreen == 3) {
                     
                        fontSmall.setPalette(3);
                        if (inputMode == 0) {
                            backButton.drawFrame(graphics, 0, 60, 104, 0, 0, 0);
                        }

                        int visibleListRows = LocaleSettings.visibleMenuRows;
                int yPos = LocaleSettings.menuTop + 12;
                int xPos = 64;
                int lineHeightStrip = LocaleSettings.menuLineHeight;
                
                byte listScreen = menuScreen;
                scrollOffset = 0;
                selectedRow = cursorPos - itemRanges[listScreen][0];
                
                // With inputMode 0, this list takes its length from the range in row 7, {41, 45},
                // and the selection is held to at most row 4.
                if (inputMode == 0) {
                    yPos = 42;
                    xPos = 64;
                    listScreen = 7;
                    if (selectedRow > 3) {
                        selectedRow = 4;
                    }
                }

                if (selectedRow > 1 && selectedRow < itemRanges[listScreen][1] - itemRanges[listScreen][0] - 1) {
                    scrollOffset = selectedRow - 1;
                } else {
                    scrollOffset = selectedRow < 2 ? 0 : itemRanges[listScreen][1] - itemRanges[listScreen][0] - visibleListRows + 1;
                }

                for (int i = scrollOffset; i < scrollOffset + visibleListRows; ++i) {
                    if (i == selectedRow) {
                     
                        fontSmall.setPalette(3);
                        drawPanelBackground(graphics, xPos, yPos + (i - scrollOffset) * lineHeightStrip, lineHeightStrip, i);
                    } else {
                        fontSmall.setPalette(2);
                    }
                    // the first four rows are toggles that show their on/off state
                    switch (i) {
                        case 0:
                            // The on/off state comes from optionFlags bit 16. strings[37] is shown
                            // when the bit is set and strings[38] when it is clear.
                            fontSmall.drawTextLine(graphics, new StringBuffer().append(strings[stateSequences[listScreen][0]].toUpperCase()).append(" ").append((optionFlags & 16) != 0 ? strings[37] : strings[38]).toString(), xPos, yPos + (i - scrollOffset) * lineHeightStrip, 17);
                            break;
                        case 1:
                            // The state comes from bit 2.
                            fontSmall.drawTextLine(graphics, new StringBuffer().append(strings[stateSequences[listScreen][1]].toUpperCase()).append(" ").append((optionFlags & 2) != 0 ? strings[37] : strings[38]).toString(), xPos, yPos + (i - scrollOffset) * lineHeightStrip, 17);
                            break;
                        case 2:
                            // Bit 1 also enables the overlay drawn in renderFrame.
                            fontSmall.drawTextLine(graphics, new StringBuffer().append(strings[stateSequences[listScreen][2]].toUpperCase()).append(" ").append((optionFlags & 1) != 0 ? strings[37] : strings[38]).toString(), xPos, yPos + (i - scrollOffset) * lineHeightStrip, 17);
                            break;
                        case 3:
                            // Bit 64 also enables the timed hint at the end of renderFrame.
                            fontSmall.drawTextLine(graphics, new StringBuffer().append(strings[stateSequences[listScreen][3]].toUpperCase()).append(" ").append((optionFlags & 64) != 0 ? strings[37] : strings[38]).toString(), xPos, yPos + (i - scrollOffset) * lineHeightStrip, 17);
                            break;
                        case 4:
                        case 5:
                        case 6:
                            fontSmall.drawTextLine(graphics, strings[stateSequences[listScreen][i]].toUpperCase(), xPos, yPos + (i - scrollOffset) * lineHeightStrip, 17);
                    }
                }
                
                arrowSprite.drawFrame(graphics, 6, 116, 105, 0, 0, 0);

                arrowSprite.drawFrame(graphics, 4, 4, 105, 0, 0, 0);
                    
                    } else if (menuScreen == 6) {

                        if (inputMode == 0) {

                            backButton.drawFrame(graphics, 0, 60, 104, 0, 0, 0);
                        }

                        int visibleLevelRows = LocaleSettings.visibleMenuRows;
                        int yPos = LocaleSettings.menuTop + LocaleSettings.menuRowOffset;
                        int xPos = 64;
                        int lineHeight = LocaleSettings.menuLineHeight;

                        if (inputMode == 0) {
                            yPos = 30 + LocaleSettings.menuRowOffset;
                            xPos = 64;
                        }

                        // The level list starts at cursorPos 36, matching itemRanges[6] = {36,
                        // 40}. A cursor below that is pulled back to 36.
                        selectedRow = cursorPos - 36;
                        if (selectedRow < 0) {
                            selectedRow = 0;
                            cursorPos = 36;
                        }

                        // the cursor may go no further than the first locked entry
                        int nextLevel = 4;

                        // nextLevel is the index of the first false entry in unlockedTables[0..3], or 4 if
                        // all are set, so unlockedTables needs at least four entries. Row i > 0 counts as
                        // open when unlockedTables[i - 1] is set.
                        for (int i = 0; i <= 3; ++i) {
                            if (!unlockedTables[i]) {
                                nextLevel = i;
                                break;
                            }
                        }

                        if (selectedRow > nextLevel) {
                            selectedRow = nextLevel;
                            cursorPos = 36;
                            cursorPos = (byte) (cursorPos + selectedRow);
                        }
                        // Selection 0 or 1 shows from row 0, selection 2 from row 1, and selection
                        // 3 or 4 from row 2.
                        int firstRow = selectedRow < 2 ? 0 : selectedRow > 2 ? 2 : 1;
                        for (int i = firstRow; i < firstRow + visibleLevelRows; i++) {
                            if (firstRow > 0 || i > 0) {
                                if (i == selectedRow) {
                                    if (unlockedTables[i - 1]) {
                                        fontSmall.setPalette(3);
                                    } else {
                                        fontSmall.setPalette(1);
                                    }
                                    drawPanelBackground(graphics, xPos, yPos + (i - firstRow) * lineHeight, lineHeight, i + 2);
                                } else if (unlockedTables[i - 1]) {
                                    fontSmall.setPalette(2);
                                } else {
                                    fontSmall.setPalette(1);
                                }
                            }
                            if (firstRow == 0 && i == 0) {
                                if (selectedRow == 0) {
                                    fontSmall.setPalette(3);
                                    drawPanelBackground(graphics, xPos, yPos + (i - firstRow) * lineHeight, lineHeight, i + 2);
                                } else {
                                    fontSmall.setPalette(2);
                                }
                            }
                            // Row i shows strings[145 + i].
                            fontSmall.drawTextLine(graphics, strings[129 + 16 + i], xPos, yPos + (i - firstRow) * lineHeight, 17);
                        }

                        arrowSprite.drawFrame(graphics, 6, 116, 105, 0, 0, 0);

                        arrowSprite.drawFrame(graphics, 4, 4, 105, 0, 0, 0);
                    } else {

                        graphics.setClip(0, 0, 128, 116);

                        if (inputMode == 0) {
                            if (menuScreen == 2 || menuScreen == 4 || menuScreen == 5 || menuScreen == 3 || menuScreen == 6) {
                                backButton.drawFrame(graphics, 0, 60, 104, 0, 0, 0);
                                arrowSprite.drawFrame(graphics, 4, 4, 105, 0, 0, 0);
                            }
                        }

                        int visibleRows = LocaleSettings.visibleMenuRows;
                        int yPos = LocaleSettings.menuTop + LocaleSettings.menuRowOffset;
                        int xPos = 64;
                        int lineHeight = LocaleSettings.menuLineHeight;

                        if (inputMode == 0) {
                            yPos = 30 + LocaleSettings.menuRowOffset;
                            xPos = 64;
                        }

                        // language must be set before this runs, since it starts null and
                        // compareTo is called on it. The compact layout moves rows 5 px down, one
                        // more for these four languages, and shows only two rows.
                        if (compactLayout) {
                            yPos = yPos + 5;
                            if (language.compareTo("GER") == 0) {
                                yPos++;

                            }
                            if (language.compareTo("IT") == 0) {
                                yPos++;

                            }
                            if (language.compareTo("SP") == 0) {
                                yPos++;

                            }
                            if (language.compareTo("FR") == 0) {
                                yPos++;

                            }

                            visibleRows = 2;

                        }

                        selectedRow = cursorPos - itemRanges[menuScreen][0];
                        int firstRow = selectedRow > 1 && selectedRow < itemRanges[menuScreen][1] - itemRanges[menuScreen][0] - 1 ? selectedRow - 1 : selectedRow < 2 ? 0 : itemRanges[menuScreen][1] - itemRanges[menuScreen][0] - visibleRows + 1;
                        for (int i = firstRow; i < firstRow + visibleRows; i++) {
                            if (i == selectedRow) {
                                fontSmall.setPalette(3);
                                if (inputMode == 0) {
                                    drawPanelBackground(graphics, xPos, yPos + (i - firstRow) * lineHeight, lineHeight, i - firstRow);
                                } else {
                                    drawPanelBackground(graphics, xPos, yPos + (i - firstRow) * lineHeight, lineHeight, i - firstRow + 2);
                                }
                            } else {
                                fontSmall.setPalette(2);
                            }
                            // entries that do not belong to the current game mode are dimmed
                            if (menuScreen == 4 && inputMode == 0) {
                                // Entries 26..29 belong to gameMode 9..12 in that order. Palette 0
                                // dims the ones that do not match.
                                switch (i + itemRanges[menuScreen][0]) {
                                    case 26:
                                        if (gameMode != GM_TRIPEAKS) {
                                            fontSmall.setPalette(0);
                                        }
                                        break;
                                    case 27:
                                        if (gameMode != 10) {
                                            fontSmall.setPalette(0);
                                        }
                                        break;
                                    case 28:
                                        if (gameMode != GM_AGNES_SOREL) {
                                            fontSmall.setPalette(0);
                                        }
                                        break;
                                    case 29:
                                        if (gameMode != 12) {
                                            fontSmall.setPalette(0);
                                        }
                                        break;
                                }
                            }
                            fontSmall.drawTextLine(graphics, strings[stateSequences[menuScreen][i]].toUpperCase(), xPos, yPos + (i - firstRow) * lineHeight, 17);
                        }

                        arrowSprite.drawFrame(graphics, 6, 116, 105, 0, 0, 0);

                        if (menuScreen == 4) {
                            arrowSprite.drawFrame(graphics, 4, 4, 105, 0, 0, 0);
                        }
                    }

                    // selectedRow is assigned on each of the three paths above. On screen 6 it is
                    // cursorPos - 36, clamped to the first locked level.
                    String selectedLabel = strings[stateSequences[menuScreen][selectedRow]];
                    fontSmall.measureText(selectedLabel);
                }

            }
            lastSubState = 0;
            lastState = 0;
        }
    }

    public static void paintBackdrop() {
        graphics.setColor(backgroundColors[colorIndex]);
        graphics.fillRect(0, 0, 128, 116);

        // gameMode runs 9..12, giving banner frames 0..3.
        levelBanner.drawFrame(graphics, gameMode - 9, 0, 81, 0, 0, 0);
    }

    public static void renderFrame() {
       
        // A full redraw happens when repaintFlag is 1 or a bet has just been placed. Otherwise the
        // saved image is copied back and only one element is redrawn.
        if (repaintFlag!=1&&!betPlaced) {
            
            graphics.setClip(0, 0, 128, 116);

            graphics.drawImage(backdropImage, 0, 0, 20);
            
        } else {
            
            graphics.setClip(0, 0, 128, 116);
           paintBackdrop();

            repaintFlag = 0;
        }

        // Redraws the whole table once, then clears the flag so later frames fall through to the
        // single-element path.
        if (betPlaced) {
            System.out.println("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa");
            if (gameMode == 12) {
                for (int x = 0; x < columnCount; x++) {
                    drawPile(x);
                }
                drawDiscardPile();
            } else {
                for (int i = 0; i < columnCount; i++) {

                    layoutPile(i);
                    GameState.drawPileColumn(i);

                }
                for (int y = 0; y < 4; y++) {
                    drawFoundation(y);
                }
            }
            if (gameMode != GM_AGNES_SOREL) {
                drawHand();
            } else {
                for (int i = 0; i < 4; i++) {
                    drawStock(i);
                }
            }

            betPlaced = false;
        } else if (focusedIndex != -1) {

            if (focusedIndex < columnCount) {
                if (gameMode == 12) {
                    drawPile(focusedIndex);
                } else {
                   
                        if (gameState == 3) {
                            layoutPile(focusedIndex);
                        }
                        GameState.drawPileColumn(focusedIndex);
                    
                }
            } else if (focusedIndex >= 8 && focusedIndex < 72) {
                // Foundation slots are picked by focusedIndex >> 4: 20 gives foundation 1, and 40
                // gives foundation 2.
                GameState.drawFoundation(focusedIndex >> 4);
            } else if (focusedIndex == 72) {
                drawHand();
            } else if (focusedIndex == 80) {
                drawDiscardPile();
            } else if (focusedIndex >= 74) {
                drawStock(focusedIndex - 74);
            }
            // Reset so the element is redrawn only once.
            focusedIndex = -1;
        }

        if (introShown == 1 && gameState != 25&&!compactLayout) {
            drawScore(gameState == 33 ? 3 : 0);
        }

        if (compactLayout) {
            if (bonusAwarded) {

                // The info panel is confined to the lower 55 rows, 61..115.
                graphics.setClip(0, 61, 128, 55);
                infoPanel.drawFrame(graphics, 0, 7, 86, 0, 0, 0); // draw panel

                // A name index of -1 means nothing is shown. Type 3 adds the second line
                // strings[52], and row 23 wraps 4 px wider.
                if (activeColumn > 0&&itemInfo[activeRow][1] != -1) {
                    
                    if (itemInfo[activeRow][0] == 3) {
                        if(activeRow==23)
                        {
                     fontMedium.drawMultilineText(graphics, fontMedium.wrapText(itemNames[itemInfo[activeRow][1]], 118+4), 64, 97, 3);
                        }else{
                          fontMedium.drawMultilineText(graphics, fontMedium.wrapText(itemNames[itemInfo[activeRow][1]], 118), 64, 97, 3);
                        }
                        fontMedium.drawTextLine(graphics, strings[52], 64, 107, 17);
                    
                    } else {
                        fontMedium.drawMultilineText(graphics, fontMedium.wrapText(itemNames[itemInfo[activeRow][1]], 118), 64, 100, 3);
                    
                    }
                    
                }
                bonusAwarded = false;
            }
        }

        backdropGraphics.drawImage(frameImage, 0, 0, 20);
        arrowSprite.drawFrame(backdropGraphics, 5, 120, 107, 0, 0, 0);

        if (!compactLayout && (optionFlags & 1) != 0) {
            drawHost();
        }

        if ((heldCount == 1 && animating ||heldCount==0&& altMode) || gameState == 41) {

            backButton.drawFrame(graphics, 0, 60, 104, 0, 0, 0);
            arrowSprite.drawFrame(graphics, 4, 4, 105, 0, 0, 0);
            drawOutlinedText(strings[56], 110, 104);
        }

        if (gameState != 25) {
            drawCursor();
        }

        // after a short delay the hint is prepared, then shown for a while
    if((optionFlags&0x40)!=0&&gameState==2) {
            // idleTicks counts frames only while bit 0x40 is set and gameState is 2. The hint is
            // prepared at frame 15 and drawn for frames 16..74. The timer is never reset in this
            // method, so the hint shows once per reset.
            idleTicks++;

             if(idleTicks ==15) {
               updateHint();
                    }

    if((idleTicks >15)&&(idleTicks <75))
    {
            drawHint(graphics);

    }

    }
    
    }
	

	public static void drawPile(int i)
	{
		int x = 57 + i * 9;
		int y = gridOriginY + i * 10;
		
		if (faceUpDeal)
		{
			// only redraw the top card of the column
			int lastIdx = columnSizes[i] - 1;
			// Card values are stored 1-based and bit 4 of the flags selects the flipped draw mode.
			// This one-shot flag is cleared after a single use.
			drawCard((byte) (cardDeck[i][lastIdx][VALUE] - 1), x - (lastIdx * 9), y + (lastIdx * 10), (cardDeck[i][lastIdx][CARD] & 4) != 0);
			faceUpDeal = false;
			return;
		}
		if (highlightAll)
		{
			int depth = columnSizes[i] - 1;
			// Clears the slot just past column i's top card. Card j of column i sits at x =
			// 57+(i-j)*9 and y = gridOriginY+(i+j)*10, so cards of column i-1 overlap it and are
			// redrawn.
			graphics.setClip(x - ((depth + 1) * 9) - 2, y + ((depth + 1) * 10), cardWidth + 4, cardHeight);
			paintBackdrop();
			x -= 9;
			y -= 10;
			// redraw the overlapping card of the previous column
			if (((i-1) >= 0) && ((depth) >= 0) && (columnSizes[i - 1] - 1 >= depth))
			{
				drawCard((byte) (cardDeck[i - 1][depth][VALUE] - 1), x - (depth * 9), y + (depth * 10), (cardDeck[i - 1][depth][CARD] & 4) != 0);
			}
			x += 9;
			y += 10;
			if (depth >= 0)
				drawCard((byte) (cardDeck[i][depth][VALUE] - 1), x - (depth * 9), y + (depth * 10), (cardDeck[i][depth][CARD] & 4) != 0);
			x -= 9;
			y -= 10;
			depth++;
			if (((i-1) >= 0) && (columnSizes[i - 1] - 1 >= depth))
			{
				drawCard((byte) (cardDeck[i - 1][depth][VALUE] - 1), x - (depth * 9), y + (depth * 10), (cardDeck[i - 1][depth][CARD] & 4) != 0);
			}
			highlightAll = false;
			return;
		}
		// draw all cards of the column from the lowest up
		for (int j = 0; j < columnSizes[i]; j++)
		{
			drawCard((byte) (cardDeck[i][j][VALUE] - 1), x - (j * 9), y + (j * 10), (cardDeck[i][j][CARD] & 4) != 0);
		}
	}

	private static int calculateColumnOffset(int columnIndex, int faceUpCount)
	{
		int offsetY = (faceUpCount - collapsedCounts[columnIndex] - 1) * (compactLayout ? 7 : 8);
		int markerGap = collapsedCounts[columnIndex] > 0 ? 3 : 0;
		if (collapsedCounts[columnIndex] > 1 && unfoldStep > 0 && unfoldStep < activeCollapsed)
			markerGap *= 2;
		if (columnIndex == activeIndex)
		{
			// This side effect keeps activeCollapsed tied to the active column. The markerGap
			// doubling above reads the value left by the previous call. An unfoldStep of -1 means
			// "restart at fully collapsed".
			activeCollapsed = collapsedCounts[columnIndex]; 
			if (unfoldStep == -1) 
				unfoldStep = activeCollapsed;
		}
		int depthOffset = 0;
		if (gameMode == GM_TRIPEAKS)
		{
			depthOffset = (columnSizes[columnIndex] - faceUpCount) * 2;
		}
		return offsetY + cardHeight + markerGap + depthOffset;
	}

	/* how many face-up cards overflow the given height and have to be collapsed */
	private static byte cardsToCollapse(int column, int faceUpCount, int maxHeight)
	{
		// Overflow in pixels past maxHeight: (faceUpCount-1) steps of 7 or 8 px, plus a card height and, in
		// mode 9, 2 px per card below faceUpCount. An overflow of 1 or 2 px would give 0 from the
		// formula below, so it still collapses one card. Otherwise, non-compact with 13 px over
		// gives (13+3)/8 = 2. Zero or negative overflow gives 0.
		int overflow=((faceUpCount-1)*(compactLayout?7:8)) + cardHeight + (gameMode == GM_TRIPEAKS ? ((columnSizes[column] - faceUpCount) * 2) : 0) - maxHeight;
		if(overflow>0 && overflow<3){return 1;}
		return (byte)Math.max((overflow+3)/(compactLayout?7:8),0);
	}

	/* counts the face-up cards of a column and works out how it has to be laid out */
	private static void layoutPile(int column)
	{
		int faceUpCount = 0;
		boolean canFormSequence=true;
		runLengths[column]=1;
		// runLengths counts the alternating-colour run that descends by one rank from the top card
		// down. It stops at the first break, but faceUpCount keeps counting every face-up card.
		for (int i = (columnSizes[column] - 1); i >= 0; i--) 
			if ((cardDeck[column][i][CARD] & FACE_UP) != 0)
			{
				faceUpCount++;
				if(i!=(columnSizes[column] - 1) && canFormSequence)
				{
					// card above is one rank lower and of the other colour
					if(((cardDeck[column][i+1][VALUE] & 0x0f) == ((cardDeck[column][i][VALUE] & 0x0f)-1)) && ((cardDeck[column][i+1][VALUE] & 0x10) != (cardDeck[column][i][VALUE] & 0x10)))
					{
						runLengths[column]++;
					}
					else{ canFormSequence=false; }
				}	
			}
		// A column with no face-up card is laid out as if it had one.
		if(faceUpCount==0){faceUpCount++;}
		int topLimit = GameState.compactLayout ? 55 : 63;
		// This must run before calculateColumnOffset, which reads collapsedCounts for this column.
		collapsedCounts[column] = cardsToCollapse(column, faceUpCount, topLimit - 1);
		columnOffsets[column]= calculateColumnOffset(column, faceUpCount);
		if(gameMode == GM_AGNES_SOREL && collapsedCounts[column]>0)
		{
			runLengths[column]=columnSizes[column];
		}
	}

	public static void drawPileColumn(int column)
	{
		int topLimit;

		// Refreshes collapsedCounts, columnOffsets and activeCollapsed, which the drawing below relies
		// on.
		layoutPile(column);
		if(compactLayout){ topLimit = column > 3 ? 55 : 55; if(gameMode == GM_AGNES_SOREL){topLimit=71;} }
		else{ topLimit=71;				}
		graphics.setClip(gridOriginX+column*(cardWidth+cellSpacing), gridOriginY, cardWidth, topLimit); 
		paintBackdrop();
		// Bit 1 of the bottom card marks an occupied column; an empty one gets only the backdrop.
		if((cardDeck[column][0][CARD] & 1) == 0){return;}
		int cardPos=gridOriginY;
		int colOffset=0;
		int firstFaceUp=0;
		for(int j=0;j<columnSizes[column];j++)
		{
			if((cardDeck[column][j][CARD] & FACE_UP) != 0)
			{
				firstFaceUp=j;
				break;
			}
		}
		for(int j=0;j<columnSizes[column];j++)
		{
			if((cardDeck[column][j][CARD] & FACE_UP) == 0)
			{/* face-down cards are drawn as stacked backs */
				drawCard((byte)13, gridOriginX +column*(cardWidth+cellSpacing), gridOriginY+(j*2), false); 
				cardPos+=2;
			}
			else if(j!=firstFaceUp && j!=columnSizes[column]-1)
			{
				// The first face-up card and the top card are always drawn in full. Middle cards
				// become one 4 px marker line, a full card 8 px down, or nothing when collapsed.
				if((column==activeIndex && (j==firstFaceUp+unfoldStep || (j==columnSizes[column]-2 && unfoldStep!=activeCollapsed)))
						|| (column!=activeIndex && j==columnSizes[column]-2 && collapsedCounts[column]>0))
				{
					// marker line for collapsed cards
					graphics.setColor(0,0,0);
					graphics.drawLine(gridOriginX + column*(cardWidth + cellSpacing)+1, cardPos + colOffset, gridOriginX + column*(cardWidth + cellSpacing)+cardWidth-2, cardPos + colOffset);
					graphics.setColor(255,0,0);
					graphics.drawLine(gridOriginX + column*(cardWidth + cellSpacing)+1, cardPos + colOffset+2, gridOriginX + column*(cardWidth + cellSpacing)+cardWidth-2, cardPos + colOffset+2);
					graphics.setColor(255,255,255);
					graphics.drawLine(gridOriginX + column*(cardWidth + cellSpacing)+1, cardPos + colOffset+1, gridOriginX + column*(cardWidth + cellSpacing)+cardWidth-2, cardPos + colOffset+1);
					graphics.drawLine(gridOriginX + column*(cardWidth + cellSpacing)+1, cardPos + colOffset+3, gridOriginX + column*(cardWidth + cellSpacing)+cardWidth-2, cardPos + colOffset+3);
					colOffset+=4;
				}
				else if((column==activeIndex && j>firstFaceUp+unfoldStep && j<columnSizes[column]-1-(activeCollapsed-unfoldStep))
						|| (column!=activeIndex && j<columnSizes[column]-collapsedCounts[column]-1))
				{
					drawCard((byte)(cardDeck[column][j][VALUE]-1), gridOriginX +column*(cardWidth+cellSpacing), cardPos + colOffset, false); 
					colOffset+=8;
				}
			}
			else
			{
				drawCard((byte)(cardDeck[column][j][VALUE]-1), gridOriginX +column*(cardWidth+cellSpacing), cardPos + colOffset, false); 
				colOffset+=8;
			}
		}

		// advance the unfolding of the active column every 10 frames
		if(column==activeIndex && unfoldStep<=activeCollapsed && frameCounter % 10 ==0)
		{
			unfoldStep++;
		}
		if (compactLayout) bonusAwarded=true;
	}

	public static void drawFanPile(int column)
	{
		int topLimit;
		if(compactLayout){ if(gameMode == GM_TRIPEAKS){ if(column>3){ topLimit=71;} else{topLimit=62;}	}
		else{ topLimit=85;				}}
		else{ topLimit=85;								}
		graphics.setClip(gridOriginX+column*(cardWidth+cellSpacing), gridOriginY, cardWidth, topLimit);
		paintBackdrop();
		if((cardDeck[column][0][CARD] & 1) == 0){return;}
		int cardPos=gridOriginY;
		int colOffset=0;
		for(int j=0;j<columnSizes[column];j++)
		{
			if((cardDeck[column][j][CARD] & FACE_UP) == 0)
			{/* face-down cards are drawn as stacked backs */
				drawCard((byte)13, gridOriginX +column*(cardWidth+cellSpacing), gridOriginY+(j*2), false); 
				cardPos+=2;
			}else
			{
				if((gameMode==GM_AGNES_SOREL||(gameMode==GM_TRIPEAKS && column==7)) && activeIndex==column)
				{
					// This changes layout state while drawing: the active column opens fully once
					// its run is just one longer than the collapsed count.
					if(runLengths[column]==collapsedCounts[column]+1)
					{
						runLengths[column]=columnSizes[column]; 
					}
					else if(compactLayout == false)
					{
						if( ((runLengths[column]-2)>>1 < collapsedCounts[column]+1 ))
						{
							runLengths[column]=columnSizes[column]; 
						}
					}
				}

				if(((collapsedCounts[column]>0 && runLengths[column]>=2 && gameMode == GM_AGNES_SOREL) || (collapsedCounts[column]>0 && runLengths[column]>2 && gameMode != GM_AGNES_SOREL))
						&& ((column!=activeIndex && j<columnSizes[column]-1 && j>=columnSizes[column]-1-collapsedCounts[column])
						|| (column==activeIndex && j<columnSizes[column]-runLengths[column]+1+collapsedCounts[column] && j>=columnSizes[column]-runLengths[column]+1)))
				{
					// collapsed cards: only the marker line is drawn
					if((column!=activeIndex && j==columnSizes[column]-2) || (column==activeIndex && j==columnSizes[column]-runLengths[column]+1))
					{
						graphics.setColor(0,0,0);
						graphics.drawLine(gridOriginX + column*(cardWidth + cellSpacing)+1, cardPos + colOffset, gridOriginX + column*(cardWidth + cellSpacing)+cardWidth-2, cardPos + colOffset);
						graphics.setColor(255,0,0);
						graphics.drawLine(gridOriginX + column*(cardWidth + cellSpacing)+1, cardPos + colOffset+2, gridOriginX + column*(cardWidth + cellSpacing)+cardWidth-2, cardPos + colOffset+2);
						graphics.setColor(255,255,255);
						graphics.drawLine(gridOriginX + column*(cardWidth + cellSpacing)+1, cardPos + colOffset+1, gridOriginX + column*(cardWidth + cellSpacing)+cardWidth-2, cardPos + colOffset+1);
						graphics.drawLine(gridOriginX + column*(cardWidth + cellSpacing)+1, cardPos + colOffset+3, gridOriginX + column*(cardWidth + cellSpacing)+cardWidth-2, cardPos + colOffset+3);
						colOffset+=4;
					}
				}
				else
				{
					drawCard((byte)(cardDeck[column][j][VALUE]-1), gridOriginX +column*(cardWidth+cellSpacing), cardPos + colOffset, false); 
					// A stored value of 14 draws a card back and takes only 4 px instead of a full
					// step.
					if((byte)(cardDeck[column][j][VALUE]-1)==13){colOffset+=4;}
					else {colOffset+=(compactLayout?7:8); }
				}
			}
		}
		if(compactLayout){bonusAwarded=true;}
	}

	public static void drawFoundation(int column)
	{
		graphics.setClip(anchorX+column*(cardWidth+columnGap), freeBaseY, cardWidth, cardHeight); 
		paintBackdrop();
		// Scans from the top so that only the uppermost occupied card shows. An empty foundation
		// shows only the backdrop.
		for(int i=columnCounts[column]-1;i>-1;i--)
			if((foundationCards[column][i][CARD] & 1) != 0) //draw only the topmost occupied card
			{
				drawCard((byte)(foundationCards[column][i][VALUE]-1), anchorX+column*(cardWidth+columnGap), freeBaseY, false); 
				break;
			}
	}

	public static void drawStock(int column)
	{
		graphics.setClip(gridStartX+column*(cardWidth+cellSpacing), freeBaseY, cardWidth, cardHeight); 
		paintBackdrop();
		if((reserveSlots[column][CARD] & 1) != 0) //only draw it if the slot isnt empty
		{
			drawCard((byte)(reserveSlots[column][VALUE]-1), gridStartX+column*(cardWidth+cellSpacing), freeBaseY, false);
		}
	}

	public static void drawDiscardPile()
	{
		graphics.setClip(108, 1, cardWidth+2, cardHeight+2); 
		paintBackdrop();
		// card backs hint at the pile size, then the top card
		if(stockSize >= 24){ drawCard((byte)13, 108, 1, false);}
		if(stockSize >= 16){ drawCard((byte)13,109, 2, false);}
		if(stockSize > 0){ drawCard((byte)(cardRanks[stockSize-1]-1), 110, 3, false);}
		focusedIndex=-1;
	}

	/* draws the hand */
	public static void drawHand()
	{
		graphics.setClip(gridStartX, anchorY, (cardWidth*2)+(handGap+1), cardHeight+2);
		paintBackdrop();
		int position = 0;
		fromWaste=(byte)lastMoveMode; 
		byte limit=fromWaste;
		int cardZero=cursorIndex+fromWaste;
		// Shows lastMoveMode cards from cursorIndex up, 8 px apart. The highest slot is drawn
		// first, so the card at cursorIndex lands rightmost and on top.
		for(int i=cardZero-1;i>=cardZero-limit;i--){drawCard((byte)(handCards[i][VALUE]-1), gridStartX+(cardWidth+handGap+(gameMode==12?1:0))+((position++)*8), anchorY, (handCards[i][CARD] & 4) != 0);}
		if(cursorIndex!=0 && (handCards[0][CARD] & 1) != 0 && dealMode!=1)
		{
			// Pile depth is shown by a 1 px shift per 8 cards: cursorIndex 17 gives (17-1)>>3 = 2,
			// with extra backs at 0 and 1.
			if(cursorIndex>=16){ drawCard((byte)13, gridStartX+((cursorIndex-1)>>3)-2, anchorY+((cursorIndex-1)>>3)-2, false); }
			if(cursorIndex>=8){ drawCard((byte)13, gridStartX+((cursorIndex-1)>>3)-1, anchorY+((cursorIndex-1)>>3)-1, false); }
			if(gameMode == 12){ drawCard((byte)(handCards[cursorIndex-1][VALUE]-1), gridStartX+((cursorIndex-1)>>3), anchorY+((cursorIndex-1)>>3), (handCards[cursorIndex-1][CARD] & 4) != 0); }
			else drawCard((byte)13, gridStartX+((cursorIndex-1)>>3), anchorY+((cursorIndex-1)>>3), false);
		}
		else 
		{
			// empty pile: draw a cross
			if(gameMode!=GM_TRIPEAKS && (gameMode!=12 || flipCount>=2))
			{
				graphics.setColor(0);
				graphics.drawLine(gridStartX+2, anchorY+2, gridStartX+cardWidth-3, anchorY+cardHeight-3);
				graphics.drawLine(gridStartX+cardWidth-3, anchorY+2, gridStartX+2, anchorY+cardHeight-3);
			}
		}
	}

	public static void drawCard(byte cardInfo, int screenX, int screenY, boolean flipped) 
	{
		int spriteIndex;
		spriteIndex = 0;
		if (gameMode == GM_AGNES_SOREL) {
			spriteIndex += 0;
		} else {
			spriteIndex += 0;
		}

		if(cardInfo == 13)/*card back*/
		{
			cardSprites.currentPalette = 0;
			if (gameMode == GM_AGNES_SOREL) {
				cardSprites.drawFrame(graphics, 82 + colorIndex, screenX,screenY, 0, 0, 0);
			} else {
				cardSprites.drawFrame(graphics, 26 + colorIndex, screenX,screenY, 0, 0, 0);
			}
			return;
		}
		// draw mode: 0/1 for bit 0x10 clear, 2/3 for bit 0x10 set; odd values when flipped
		if(((cardInfo&16)>>4 == 0))
		{
			if((cardInfo&32)==0)
			{
				spriteIndex += 13;
			}
			spriteIndex += (cardInfo&15);
			if(flipped){ cardSprites.currentPalette = 1; }
			else{ cardSprites.currentPalette = 0; }
			cardSprites.drawFrame(graphics, spriteIndex, screenX,screenY, 0, 0, 0);
		}
		else 
		{
			spriteIndex += 30; 
			if((cardInfo&32)==0){spriteIndex += 13;}
			spriteIndex += (cardInfo&15);
			if(flipped){ cardSprites.currentPalette = 3; }
			else{ cardSprites.currentPalette = 2; }
			cardSprites.drawFrame(graphics, spriteIndex, screenX,screenY, 0, 0, 0);
		}
	}

	/* steps the animation of a card moving back into the hand */
	public static void animateMoveBack()
	{
		// Runs once per call, with timer counting down from 6. Step 6 lifts the card, 5 to 3 move
		// it right 7 px each, and 2 puts it back. Net motion is zero: x goes
		// +dragOffset+21-7-7-7-dragOffset, and y goes +dragOffset+2-1-1-dragOffset.
		int insertAt;
		switch(timer)
		{
		case 0:
			dragX-=7;
			dragY-=1;
			dragX-=dragOffset;
			dragY-=dragOffset;
			dragVisible = 1;
			focusedIndex=72;
			renderFrame();
			break;
		case 1:
			dragX-=7;
			dragY-=1;
			dragVisible = 1;
			focusedIndex=72;
			renderFrame();
			break;
		case 2:
			++wasteCount;
			insertAt=wasteCount-1;		
			while(insertAt>cursorIndex)
			{
				// Only occupied slots are shifted up to open the gap at cursorIndex.
				if((handCards[insertAt-1][CARD] & 1) != 0)
				{
					handCards[insertAt][VALUE]=handCards[insertAt-1][VALUE];
					handCards[insertAt][CARD]=handCards[insertAt-1][CARD];
				}
				insertAt--;
			}
			lastMoveMode=1;
			handCards[insertAt][VALUE]=heldCards[0];
			// Reinserted with flags 0x03 here, whereas animateDrawCard uses 0x01.
			handCards[insertAt][CARD]=0x03;
			heldCount=0;
			dragX-=7;
			dragY+=2;
			dragVisible = 1;
			renderFrame();
			focusedIndex=-1;
			break;
		case 3:
		case 4:
		case 5:
			dragVisible = 1;
			dragX+=7;
			focusedIndex=72;
			renderFrame();
			break;
		case 6:
			dragOffset=cursorIndex>>3;
			dragX+=dragOffset;
			dragY+=dragOffset;
			dragVisible = 1;
			renderFrame();
			// take the card at the cursor out of the hand
			cursorIndex--;
			heldCards[0]= handCards[cursorIndex][VALUE];
			heldCount = 1;
			int shiftAt=cursorIndex;
			while(shiftAt < (wasteCount-1))
			{
				handCards[shiftAt][VALUE]=handCards[shiftAt+1][VALUE];
				handCards[shiftAt][CARD]=handCards[shiftAt+1][CARD];
				shiftAt++;
			}
			handCards[wasteCount-1][VALUE]=0;
			handCards[wasteCount-1][CARD]=0;
			--wasteCount;
			if(fromWaste==1){ autoFinish=true;} else { autoFinish=false;}
			tickCounter();
			break;
		}
		--timer;
	}

	public static void animateDrawCard()
	{
		// Entry at 6 is folded to 4, so steps 6 and 5 never run. Step 4 lifts the card, 3 to 1
		// shift it left 3 px each, and 0 drops it 8 px further left, 17 px in all.
		if(timer == 6) timer=4;
		switch(timer)
		{
		case 0:
			int insertAt=0; 
			++wasteCount;
			insertAt=wasteCount-1;		
			while(insertAt>cursorIndex)
			{
				if((handCards[insertAt-1][CARD]&1) != 0)
				{
					handCards[insertAt][VALUE]=handCards[insertAt-1][VALUE];
					handCards[insertAt][CARD]=handCards[insertAt-1][CARD];
				}
				insertAt--;
			}

			handCards[insertAt][VALUE]=heldCards[0];
			handCards[insertAt][CARD]=0x01;
			cursorIndex++;
			dragVisible = 1;
			focusedIndex=72;
			tickCounter();
			dragX-=8;
			heldCount = 0;
			if(fromWaste==1){ autoFinish=true;} else { autoFinish=false;}
			cardLayout=1;
			autoSpinOn=false;
			break;
		case 1:
		case 2:
		case 3:
			dragVisible = 1;
			dragX-=3;
			focusedIndex=72;
			renderFrame();
			break;
		case 4:
			heldCards[0]= handCards[cursorIndex][VALUE];
			heldCount = 1;
			int shiftAt = cursorIndex ;
			while(shiftAt < (wasteCount-1))
			{
				handCards[shiftAt][VALUE]=handCards[shiftAt+1][VALUE];
				handCards[shiftAt][CARD]=handCards[shiftAt+1][CARD];
				shiftAt++ ;
			}
			handCards[wasteCount-1][VALUE]=0;
			handCards[wasteCount-1][CARD]=0;
			--wasteCount;
			tickCounter();
			cardLayout=0;
			break;
		}
		--timer;
	}
	public static void animateSlide()
	{
		switch(timer)
		{
		case 0:
			int slot=0; 
			if(autoSpinOn==false)
			{
				focusedIndex=72;
				dragX=gridStartX+handOffset+4;
				dragVisible=1;
				cardLayout=1;
				// Restores the count saved into savedWasteCount at case 5.
				cursorIndex=wasteCount=savedWasteCount;
			}
			focusedIndex = 72;
			renderFrame();
			if(autoSpinOn==false){handleEvent((byte)2);}
			else
			{
				// turn all hand cards face down
				slot=0;
				// Hand scan stops at the first empty slot or after 24 slots.
				while(slot < 24 && ((handCards[slot][CARD]&1) != 0))
				{
					handCards[slot][CARD] |= 2;
					slot++;
				}
				cursorIndex=0;
				dragVisible=0;
				focusedIndex=72;
			}

			break;
		case 1:
			renderFrame();
			characterSprite.drawSeqFrame(graphics,4+colorIndex*2, 3, gridStartX, anchorY, 0, 0, 0);
			break;
		case 2:
			renderFrame();
			characterSprite.drawSeqFrame(graphics,4+colorIndex*2, 2, gridStartX, anchorY, 0, 0, 0);
			break;
		case 3:
			renderFrame();
			characterSprite.drawSeqFrame(graphics,4+colorIndex*2, 1, gridStartX, anchorY, 0, 0, 0);
			break;
		case 4:
			renderFrame();
			characterSprite.drawSeqFrame(graphics,4+colorIndex*2, 0, gridStartX, anchorY, 0, 0, 0);
			break;
		case 5:
			if(autoSpinOn==false)
			{
				dragVisible=0;
				if(gameMode==GM_TRIPEAKS)
				{
					slot=0;
					while(slot < 24 && ((handCards[slot][CARD]&1) != 0))
					{
						handCards[slot][CARD] &= ~2;
						slot++;
					}
				}else handCards[0][CARD] &= ~2;
				savedWasteCount=wasteCount;
				wasteCount=0;
				cursorIndex=0;				
				tickCounter();
				focusedIndex=72;
			}
			else
			{
				focusedIndex=72;
				dragVisible=1;
				cardLayout=0;
				dragX=gridStartX + handOffset + cardWidth + cellSpacing + 4;
				dragY=anchorY+stackOffset;
				lastMoveMode=1;
				renderFrame();
				autoSpinOn=false;
				handleEvent((byte)2);
			}
			break;
		}
		// The direction depends on autoSpinOn. Counting down plays the character frames 0 to 3
		// from case 4 to case 1, and counting up plays them in reverse. Case 5 clears autoSpinOn,
		// so the timer falls again after that step.
		if(autoSpinOn==false){ --timer; }
		else{ ++timer; }
	}
	public static void animateToEmpty()
	{
		if(timer==animSteps)
		{
			// first step: start the moving card animation
			cardAnimation.fixedImage=-1;
			cardAnimation.frameNo=0;
			cardAnimation.setPosition(dragX,dragY);
			cardAnimation.setSequence(11+colorIndex*2);
			dragVisible=0;
			focusedIndex=cursorSlot;
			pickUpCard(cursorSlot);
			soundManager.playSound(8);
		}
		else
		{
			renderFrame();
			// Clips to the whole play area so the sprite can cross piles.
			graphics.setClip( 0, 0, 128, 116);
			cardAnimation.paint(graphics);
			if(timer == 1)
			{
				dropCard(cursorSlot);
				cardDeck[cursorSlot][columnSizes[cursorSlot]-1][CARD]=3;
				focusedIndex=cursorSlot;
				renderFrame();
			}
			
			if(timer == 0)
			{
				dragVisible=1;renderFrame();
			}
		}
		timer--;
	}
	public static void animateToWaste()
	{
		if(timer==animSteps)
		{
			cardAnimation.fixedImage=-1;
			cardAnimation.frameNo=0;
			cardAnimation.setPosition(gridStartX, anchorY);
			cardAnimation.setSequence(3+colorIndex*2);
			dragVisible=0;
			focusedIndex=72;
			cursorIndex -= 1;
			pickUpCard(focusedIndex);
		}
		else
		{
			if(timer == 1)
			{
				dropCard(72);
				handCards[cursorIndex][CARD] |=2;
				lastMoveMode=1;
				focusedIndex=72;
			}
			renderFrame();
			graphics.setClip( 0, 0, 128, 116);
			cardAnimation.paint(graphics);
			if(timer == 0)
			{
				dragVisible=1;
			}
		}
		timer--;
	}
	public static void animateToFoundation()
	{
		if(timer==animSteps)
		{
			cardAnimation.fixedImage=-1;
			cardAnimation.frameNo=0;
			cardAnimation.setPosition(gridStartX,anchorY);
			cardAnimation.setSequence(4+colorIndex*2);
			dragVisible = 0;
			pickUpCard(72);
			// Skips two steps on the first call, and the decrement below takes a third. With
			// animSteps of 2, the start and the finish both run in this same call.
			timer-=2;
			focusedIndex=72;
		}
		if(timer == 0)
		{
			dragVisible = 1;
			cardLayout=1;
			dragX=gridStartX+handOffset+4;
			autoSpinOn=false;
			dropCard(72);
			cursorIndex++;			
			tickCounter();
			focusedIndex=72;
			renderFrame();
		}
		else
		{
			renderFrame();
			graphics.setClip( 0, 0, 128, 116);
			cardAnimation.paint(graphics);
		}
		timer--;
	}
	public static void buildStatLines() {
		int idx=0;
		for(int k=0;k<4;k++)
		{
			idx=4*k;
			statLines[idx++]=strings[24] + ":" + scores[k] +"$";
			statLines[idx++]=strings[128] + "" + attemptCounts[k];
			statLines[idx++]=strings[129] + "" + playCounts[k];
			// Four lines per player for players 0 to 3, filling all 16 statLines. The rate is an
			// integer percent, so 3 of 7 gives 42, and it is 0 when nothing was played, which
			// avoids dividing by zero.
			statLines[idx++]=strings[130] + "" + ((playCounts[k]==0)?0: attemptCounts[k]*100/playCounts[k]) + "%\n";
		}
	}

    // Works out cash, bonus and total for the finished round and updates bankroll, unlocks and best scores.
    public static void computeResults() {
        bonus = 0;
        roundTotal = 0;
        newRecord = false;
        if ((optionFlags & 8) != 0) {
            autoMode = false;
            // Turns cash back into a card count by dividing by what one foundation card pays in
            // dropCard.
            cardsPlaced = roundCash / (priceMultipliers[levelIndex] * power(10, colorIndex));
            if (gameMode == 10) {
                // Mode 10 counts 17 cards beyond those paid for. The target check below adds the
                // same 17, and they are taken off again before the best-score check.
                cardsPlaced += 17;
            }
        } else {
            gameInProgress = false;
            roundCash = 0;
            cardsPlaced = 52;
        }
        if (cardsPlaced >= 52) {
            int level = 4;
            if ((optionFlags & 8) != 0) {
                level = colorIndex;
            } else {
                // Picks the highest unlocked level below 4. At least one of unlockedTables[0..3]
                // must be true, or the index runs below zero.
                do {
                    level--;
                } while (!unlockedTables[level]);
                levelIndex = 8;
            }
            // gameMode must lie in 9..12, since it indexes bonusDivisors by gameMode - 9. With a
            // scale of 1 in mode 9 this is 135 * 1000 / 200 = 675.
            int rawBonus = pricingPrefix[8] * power(10, level) * 1000 / bonusDivisors[gameMode - 9];
            // Rounds down to a multiple of 10, so 675 becomes 670.
            bonus = rawBonus - rawBonus % 10;
            if (gameMode == levelIds[colorIndex] && (optionFlags & 8) != 0) {
                bonus += bonus;
            }
            if (colorIndex == 0) {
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
                roundTotal -= pricingPrefix[levelIndex] * power(10, colorIndex);
            }
            // The deck cost is added back on top of roundTotal. A cash round that earned nothing
            // therefore changes bankroll by exactly bonus, while roundTotal still shows the cost
            // as lost. Any other cash round adds cash, bonus and deck cost together.
            credits += roundTotal + pricingPrefix[levelIndex] * power(10, colorIndex);
        } else {
            credits += roundTotal;
            levelIndex = 0;
        }
        // Caps bankroll at nine digits.
        if (credits > 999999999) {
            credits = 999999999;
        }
        tableUnlocked = false;
        // Unlocks at most one level per round: the lowest locked level the bankroll now covers.
        for (int level = 1; level < 4; level++) {
            if (!unlockedTables[level] && levelPrizes[level] <= credits) {
                tableUnlocked = true;
                unlockedTables[level] = true;
                currentTable = (byte) level;
                break;
            }
        }
        if ((optionFlags & 8) != 0 || bonus > 0) {
            if (gameMode == 10) {
                cardsPlaced -= 17;
            }
            // Only rounds with at least 28 cards placed, or with the target reached, can set a
            // record.
            if ((cardsPlaced >= 28 || targetCards <= cardsPlaced) && roundCash + bonus > scores[gameMode - 9]) {
                if ((optionFlags & 8) != 0) {
                    scores[gameMode - 9] = roundTotal;
                } else {
                    scores[gameMode - 9] = roundTotal;
                }
                newRecord = true;
            }
        }
        saveGame((byte) 3);
    }

    // Loads the end-of-round graphics and draws the result screen.
    public static void drawResultScreen() {
        endIcons = new SpriteSheet();
        endIcons.loadWithFlags("/endgameicons", true, false);
        resultBackground = new SpriteSheet();
        resultBackground.loadWithFlags("/winlose", true, false);
        try {
            resultBackground.buildCacheImages(0, 0, -1, -1);
        } catch (Exception e1) {
            System.out.println(new StringBuffer().append(e1).append(" -9429").toString());
        }
        graphics.setClip(0, 0, 128, 116);
        // Expresses the total as a percentage of the deck cost, which must not be zero.
        int percent = roundTotal * 100 / (pricingPrefix[levelIndex] * power(10, colorIndex));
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
            soundManager.playSound(3);
            // The array size has to match the lines appended below: cash, an optional bonus, the
            // deck cost on a loss, total and bankroll.
            resultLines = new String[4];
        } else {
            soundManager.playSound(4);
            if (bonus > 0) {
                resultLines = new String[4];
            } else {
                resultLines = new String[3];
            }
        }
        int line = 0;
        resultLines[line++] = new StringBuffer().append(strings[30]).append("\n").append(roundCash).append("$").toString();
        if (bonus > 0) {
            resultLines[line++] = new StringBuffer().append(strings[32]).append("\n").append(bonus).append("$").toString();
        }
        if (!hasWon) {
            resultLines[line++] = new StringBuffer().append(strings[39]).append("\n").append(pricingPrefix[levelIndex] * power(10, colorIndex)).append("$").toString();
        }
        resultLines[line++] = new StringBuffer().append(strings[33]).append("\n").append(roundTotal).append("$").toString();
        resultLines[line++] = new StringBuffer().append(strings[34]).append("\n").append(credits).append("$").toString();
        resultBackground.drawFrame(graphics, 0, 0, 0, 0, 0, 0);
        hostSprites.drawFrame(graphics, hasWon ? 0 : 1, 128, 116, 0, 0, 0);
        if (newRecord) {
            fontSmall.setPalette(3);
            // French uses a different label for the record message.
            if (language.compareTo("FR") == 0) {
                fontSmall.drawTextLine(graphics, new StringBuffer().append(strings[177]).append("!").toString(), 51, 90, 17);
            } else {
                fontSmall.drawTextLine(graphics, new StringBuffer().append(strings[127]).append("!").toString(), 51, 90, 17);
            }
        }
        fontSmall.setPalette(0);
        drawOutlinedText(strings[29], 93, 111);
        // The rank message shows only during the first 50 ticks after timer was set.
        if (animSteps - timer < 50) {
            drawSmallLabelBox(graphics, fontMedium, 0, fontMedium.wrapText(strings[110 + rankIndex], 123), 1, 1, 4, true, false);
        }
    }

    // Redraws the two visible result lines when the panel is marked dirty.
    public static void redrawResultPanel() {
        if (lastSubState == 1) {
            lastSubState = 0;
            graphics.setClip(11, 26, 81, 81);
            resultBackground.drawFrame(graphics, 0, 0, 0, 0, 0, 0);
            // Two lines are visible at a time. The up arrow shows unless at the top, and the down
            // arrow unless the last pair is shown, so placementCount must stay within
            // 0..resultLines.length - 2.
            if (placementCount != 0) {
                arrowSprite.drawFrame(graphics, 2, 48, 28, 0, 0, 0);
            }
            if (placementCount != resultLines.length - 2) {
                arrowSprite.drawFrame(graphics, 3, 48, 79, 0, 0, 0);
            }
            if (newRecord) {
                fontSmall.setPalette(3);
                if (language.compareTo("FR") == 0) {
                    fontSmall.drawTextLine(graphics, new StringBuffer().append(strings[177]).append("!").toString(), 51, 90, 17);
                } else {
                    fontSmall.drawTextLine(graphics, new StringBuffer().append(strings[127]).append("!").toString(), 51, 90, 17);
                }
            }
            for (int row = 0; row < 2; row++) {
                switch (row + placementCount) {
                    case 0:
                        fontSmall.setPalette(4);
                        break;
                    case 1:
                        if (!hasWon && bonus <= 0) {
                            fontSmall.setPalette(5);
                            break;
                        }
                        fontSmall.setPalette(4);
                        break;
                    case 2:
                        if (!hasWon && bonus > 0) {
                            fontSmall.setPalette(5);
                            break;
                        }
                        fontSmall.setPalette(0);
                        break;
                    case 3:
                    case 4:
                        fontSmall.setPalette(0);
                        break;
                    default:
                        break;
                }
                fontSmall.drawMultilineText(graphics, resultLines[row + placementCount], 51, 37 + row * 21, 17);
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
                        handleSelection();
                        return;
                    }
                    if (compactLayout && itemInfo[activeRow][0] == 2 && itemInfo[activeRow][2] == 53) {
                        advanceTutorial();
                    }
                }
                if (gameState == 7 || gameState == 9) {
                    if (menuRequested == 1) {
                        handleRelease(true);
                        return;
                    }
                    if (compactLayout && itemInfo[activeRow][0] == 2 && itemInfo[activeRow][2] == 56) {
                        advanceTutorial();
                    }
                }
                if (gameState == 6 && autoMove == 1) {
                    autoMove = 0;
                    finishTurn();
                    return;
                }
                if (returnPending) {
                    returnPending = false;
                    advanceTutorial();
                    return;
                }
                break;
            case 3:
                soundManager.playSound(1);
                if (gameMode != GM_AGNES_SOREL) {
                    animSteps = 40;
                    timer = 40;
                    break;
                }
                animSteps = 60;
                timer = 60;
                break;
            case 4:
                timer = 6;
                animSteps = 6;
                break;
            case 5:
                if (!fastMode) {
                    animSteps = 5;
                    timer = 5;
                    break;
                }
                // Fast mode skips the delay, and frameCount keeps its earlier value.
                timer = 0;
                break;
            case 6:
                timer = animSteps;
                break;
            case 7:
                timer = 5;
                selectionDepth++;
                if (selectionDepth > 1) {
                    // Moves by one card's stacking step, 7 or 8 pixels, the same per-card offset
                    // computeCellPosition uses.
                    dragY -= compactLayout ? 7 : 8;
                }
                stateChanged = -1;
                break;
            case 8:
                timer = 5;
                selectionDepth--;
                if (selectionDepth > 0 && collapsedCounts[activeIndex] == 0) {
                    dragY += compactLayout ? 7 : 8;
                }
                stateChanged = -1;
                break;
            case 9:
                timer = 0;
                selectionDepth++;
                if (selectionDepth > 1 && collapsedCounts[activeIndex] == 0) {
                    dragY -= compactLayout ? 7 : 8;
                }
                stateChanged = -1;
                break;
            case 10:
                timer = 0;
                selectionDepth--;
                // The cursor is recomputed from the laid-out column instead of stepped, so it
                // lands on the top card.
                layoutPile(activeIndex);
                dragY = gridOriginY + stackOffset + columnOffsets[activeIndex] - cardHeight;
                stateChanged = -1;
                break;
            case 11:
                menuIndex = 0;
                if (inputMode == 1 && menuScreen != 1 && !paused) {
                    soundManager.playSound(0);
                }
                paused = false;
                lastState = 1;
                lastSubState = 1;
                break;
            case 12:
                animSteps = 1000;
                timer = 1000;
                // The table graphics are dropped before System.gc so their memory can be
                // reclaimed. They must be reassigned before the table is drawn again.
                tableSprites = null;
                deckSprites = null;
                foundationAnimation = null;
                cardSprites = null;
                System.gc();
                break;
            case 13:
                setHostState((byte) 1);
                timer = 8;
                break;
            case 14:
                lastState = 1;
                menuScreen = 18;
                placementCount = 0;
                buildStatLines();
                soundManager.playSound(2);
                break;
            case 15:
            case 17:
            case 18:
            case 19:
            case 48:
                // These states also reset the menu cursor, then share the full redraw below.
                pageIndex = 0;
                // falls through
            case 16:
            case 47:
                lastState = 1;
                break;
            case 21:
                animSteps = 6;
                timer = 6;
                break;
            case 22:
                if (gameMode != 12) {
                    soundManager.playSound(11);
                }
                timer = 10;
                animSteps = 10;
                break;
            case 23:
                timer = 4;
                break;
            case 24:
                timer = 4;
                break;
            case 25:
                clearKeys();
                lastSubState = 1;
                break;
            case 26:
                brokeSprite = new SpriteSheet();
                brokeSprite.loadWithFlags("/broke", true, false);
                brokeWidget = new Sprite(brokeSprite);
                brokeWidget.fixedImage = -1;
                brokeWidget.setPosition(18, 52);
                brokeWidget.setSequence(2);
                lastState = 1;
                break;
            case 27:
                timer = 10;
                animSteps = 10;
                break;
            case 28:
                animSteps = 1;
                timer = 1;
                break;
            case 29:
                resultBackground = null;
                stateChanged = -1;
                animSteps = 6;
                timer = 6;
                break;
            case 30:
            case 45:
            case 51:
                resultBackground = null;
                animSteps = 3;
                timer = 3;
                break;
            case 31:
                stateChanged = -1;
                timer = 7;
                // The move entry is filled in before pushUndo is called.
                queuedEvents[activePile][0] = cursorSlot;
                queuedEvents[activePile][1] = activeIndex;
                queuedEvents[activePile][2] = 1;
                pushUndo();
                cardAnimation.fixedImage = -1;
                cardAnimation.fixedFrame = -1;
                cardAnimation.setSequence(1);
                cardAnimation.setPosition(dragX, dragY);
                break;
            case 33:
                foundationAnimation.fixedImage = -1;
                foundationAnimation.setSequence(0);
                if (gameMode == 12) {
                    activeIndex = 72;
                }
                // Bits 4 and 5 of the slot pick the foundation column, as in pickUpCard. Slot 72
                // in mode 12 gives column 4, at anchorX + 4 * (cardWidth + cellSpacing).
                foundationAnimation.setPosition(anchorX + (activeIndex >> 4) * (cardWidth + cellSpacing), anchorY + 10);
                animSteps = 16;
                timer = 16;
                break;
            case 34:
                colorIndex = currentTable;
                lastSubState = 1;
                break;
            case 35:
                playCounts[gameMode - 9]++;
                lastSubState = 1;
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
                lastSubState = 1;
                break;
            case 42:
                betStage = 0;
                tableIntroSeen[colorIndex] = true;
                break;
            case 43:
                // Queued keys are dropped before the results change bankroll; computeResults saves.
                clearKeys();
                computeResults();
                attemptCounts[gameMode - 9]++;
                playCounts[gameMode - 9]++;
                // Modes 10 and 12 run the stepped end sequence. Modes 9 and 11 play the win
                // animation instead.
                if (gameMode != GM_TRIPEAKS && gameMode != GM_AGNES_SOREL) {
                    endFrom = 59;
                    endTo = 58;
                    endStep = 1;
                    endFrame = 0;
                    break;
                }
                cardSprites.setPalette(0);
                popupWidget.fixedFrame = -1;
                popupWidget.fixedImage = -1;
                popupWidget.setSequence(0);
                popupWidget.setPosition(anchorX, freeBaseY + 80);
                break;
            case 44:
                lastPickPos = 0;
                drawGradientBox(1, 46, 125, 35);
                fontMedium.setPalette(1);
                fontMedium.drawTextLine(graphics, strings[52], 64, 72, 17);
                fontMedium.setPalette(0);
                soundManager.playSound(18);
                tableSprites = null;
                deckSprites = null;
                foundationAnimation = null;
                cardSprites = null;
                break;
            case 46:
            case 57:
                lastState = 1;
                soundManager.playSound(18);
                break;
            case 53:
                timer = 6;
                animSteps = 6;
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
        if (inputMode == 0 && gameState == 11) {
            return;
        }
        // The compact-mode adjustments below apply only to this draw, because the position is
        // restored at the end.
        int savedX = dragX;
        int savedY = dragY;
        if (compactLayout && gameMode == GM_AGNES_SOREL) {
            dragX += 2;
            if (dragY > 76) {
                dragY = 76;
            }
            if (heldCount > 0) {
                dragY -= 7;
            }
        }
        if (dragVisible == 1) {
            if (timer > 0) {
                wobbleX = 0;
                wobbleY = 0;
            } else {
                // Steps through the eight wobble offsets every 4 ticks, a 32-tick cycle; animTick
                // 9 gives entry 2, one pixel up. While timer is positive the cursor stays still.
                wobbleX = cursorWobble[animTick >> 2 & 7][0];
                wobbleY = cursorWobble[animTick >> 2 & 7][1];
            }
            if (actionCode >= 15 && (optionFlags & 2) != 0 && !hasKey() && !compactLayout) {
                drawFocusCard();
            }
            if (heldCount == 0) {
                if (gameState == 3) {
                    actionCode = 0;
                }
                // After 1000 idle ticks with nothing held, the cursor is replaced by the idle card
                // animation, clipped to 50 by 55 pixels around it.
                if (actionCode >= 1000 && !hasKey()) {
                    setHostState((byte) 3);
                    graphics.setClip(dragX - 20, dragY - 20, 50, 55);
                    cardAnimation.fixedImage = -1;
                    cardAnimation.fixedFrame = -1;
                    cardAnimation.setSequence(0);
                    cardAnimation.setPosition(dragX, dragY);
                    cardAnimation.paint(graphics);
                } else {
                    graphics.setClip(0, 0, 128, 116);
                    characterSprite.drawSeqFrame(graphics, 0, 0, dragX + wobbleX, dragY + wobbleY, 0, 0, 0);
                }
            } else {
                graphics.setClip(0, 0, 128, 116);
                // The second held card is drawn first and 2 pixels lower, so the first card sits
                // on top. Held values are drawn minus one, and zero marks an empty entry.
                if (heldCount > 1) {
                    drawCard((byte) (heldCards[1] - 1), dragX + wobbleX - 10, dragY + wobbleY - 4 + 2, false);
                }
                drawCard((byte) (heldCards[0] - 1), dragX + wobbleX - 10, dragY + wobbleY - 4, false);
                characterSprite.drawFrame(graphics, 4, dragX + wobbleX - 10 + cardWidth - 6, dragY + wobbleY - 4 + cardHeight - 9, 0, 0, 0);
            }
            // Idle time counts only in states 2 and 41, and state 3 resets it while nothing is
            // held.
            if (gameState == 2 || gameState == 41) {
                actionCode++;
            }
        }
        dragX = savedX;
        dragY = savedY;
    }

    // Starts the host animation for the given state when it changes.
    public static void setHostState(byte newHostState) {
        // A request for the current state doesn't restart the animation. In compact layout
        // hostState never changes. State 4 has no animation case but is still recorded.
        if (newHostState != hostState && !compactLayout) {
            hostAnimation.fixedImage = -1;
            hostAnimation.fixedFrame = -1;
            switch (newHostState) {
                case 0:
                    hostAnimation.setSequence(1);
                    break;
                case 1:
                    soundManager.playSound(12);
                    hostAnimation.setSequence(0);
                    break;
                case 2:
                    hostAnimation.setSequence(3);
                    break;
                case 3:
                    hostAnimation.setSequence(4);
                    break;
                case 5:
                    hostAnimation.setSequence(2);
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
                hostSprites.readFrameBox(hitBox, hostState);
                // Outside modes 10 and 12, the host moves left of the grid when column 0 holds
                // more than 5 cards or is the source. It moves next to column 0 when column 1 is
                // in that position. Otherwise it only dodges the cursor in the lower left.
                if (columnSizes[0] <= 5 && cursorSlot != 0) {
                    if (columnSizes[1] <= 5 && cursorSlot != 1) {
                        if (dragY > hostY - 15 && dragX < 43 && gameState != 6) {
                            hostShift = dragX - 36 + extraShift;
                        }
                    } else {
                        hostShift = gridOriginX + cardWidth - hitBox[2];
                    }
                } else {
                    hostShift = gridOriginX - cellSpacing - hitBox[2];
                }
            } else if (dragX < 43 && dragY > hostY - 15) {
                hostShift = dragX - 42 + extraShift;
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
                    hostAnimation.paint(graphics);
                }
            } else if (hostState == 3) {
                if (hostAnimation.isFinished()) {
                    hostSprites.drawSeqFrame(graphics, 4, 2, -1 + hostShift, hostY, 0, 0, 0);
                } else {
                    hostAnimation.paint(graphics);
                }
                hostOverlay.paint(graphics);
            } else {
                hostAnimation.paint(graphics);
            }
        } else if (hostAnimation.isFinished()) {
            setHostState((byte) 2);
            hostSprites.drawFrame(graphics, 2, -1 + hostShift, hostY, 0, 0, 0);
        } else {
            hostAnimation.paint(graphics);
        }
        hostDirty = 0;
    }

    // Draws the cash counter and, with option bit 8, the placed/target card count.
    public static void drawScore(int palette) {
        int dy = 2;
        int dx = -2;
        graphics.setClip(40, 101, 128, 14);
        paintBackdrop();
        int placed = roundCash / (priceMultipliers[levelIndex] * power(10, colorIndex));
        if ((optionFlags & 8) != 0) {
            if (placed < targetCards) {
                fontBig.setPalette(5);
            } else if (placed == targetCards) {
                fontBig.setPalette(0);
            } else {
                fontBig.setPalette(4);
            }
            // Anchor 24 is RIGHT|TOP and 20 is LEFT|TOP, so the placed count and "/target" meet at
            // the same x and read as "placed/target". The count uses palette 5 below the target, 0
            // at it and 4 above.
            fontBig.drawTextLine(graphics, new StringBuffer().append("").append(placed).toString(), 61 + dx + 44, 104 + dy, 24);
        } else {
            fontBig.setPalette(0);
        }
        // Palette 2 recolours only the cash figure.
        if (palette == 2) {
            fontBig.setPalette(palette);
        }
        fontBig.drawTextLine(graphics, String.valueOf(roundCash), 89 + dx, 104 + dy, 24);
        if ((optionFlags & 8) != 0) {
            fontBig.setPalette(0);
            fontBig.drawTextLine(graphics, new StringBuffer().append("/").append(targetCards).toString(), 61 + dx + 44, 104 + dy, 20);
        }
        introShown = 0;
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
            heldCards[0] = cardDeck[slot][columnSizes[slot] - 1][VALUE];
            cardDeck[slot][columnSizes[slot] - 1][CARD] = 0;
            cardDeck[slot][columnSizes[slot] - 1][VALUE] = 0;
            columnSizes[slot]--;
            // The column layout is redone only when timer is 18.
            if (timer == 18) {
                layoutPile(slot);
            }
            if (columnSizes[slot] == 0) {
                emptyCount++;
            }
        } else if (slot >= 74 && slot <= 77) {
            heldCards[0] = reserveSlots[slot - 74][VALUE];
            reserveSlots[slot - 74][VALUE] = 0;
            reserveSlots[slot - 74][CARD] = 0;
            // The free cell must have been occupied. emptyCount counts empty columns and free
            // cells together.
            emptyCount++;
        } else if (slot >= 8 && slot < 72) {
            // Foundation slots carry the suit in bits 4 and 5, so slot 40 (0x28) gives suit 2.
            int suit = (slot & 0x30) >> 4;
            int top = columnCounts[suit] - 1;
            heldCards[0] = foundationCards[suit][top][VALUE];
            foundationCards[suit][top][CARD] = 0;
            foundationCards[suit][top][VALUE] = 0;
            columnCounts[suit]--;
            // Taking a card back off a foundation removes the cash that dropCard paid for it.
            roundCash -= priceMultipliers[levelIndex] * power(10, colorIndex);
            introShown = 1;
        } else {
            heldCards[0] = handCards[cursorIndex][VALUE];
            // Closes the gap at cursorIndex by shifting every later entry down one place.
            for (int index = cursorIndex; index < wasteCount - 1; index++) {
                handCards[index][VALUE] = handCards[index + 1][VALUE];
                handCards[index][CARD] = handCards[index + 1][CARD];
            }
            handCards[wasteCount - 1][VALUE] = 0;
            handCards[wasteCount - 1][CARD] = 0;
            wasteCount--;
            tickCounter();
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
            cardDeck[slot][top + 1][CARD] = 3;
            cardDeck[slot][top + 1][VALUE] = heldCards[0];
            columnSizes[slot]++;
            heldCards[0] = 0;
        } else if (slot == 72) {
            wasteCount++;
            int pos;
            // Walks down from the new end to cursorIndex, moving only entries whose flag byte has
            // its lowest bit set. The card always lands at cursorIndex.
            for (pos = wasteCount - 1; pos > cursorIndex; pos--) {
                if ((handCards[pos - 1][CARD] & 1) != 0) {
                    handCards[pos][VALUE] = handCards[pos - 1][VALUE];
                    handCards[pos][CARD] = handCards[pos - 1][CARD];
                }
            }
            lastMoveMode = 1;
            handCards[pos][VALUE] = heldCards[0];
            handCards[pos][CARD] = 3;
        } else if (slot >= 74 && slot <= 77) {
            reserveSlots[slot - 74][CARD] = 3;
            reserveSlots[slot - 74][VALUE] = heldCards[0];
            emptyCount--;
            heldCards[0] = 0;
        } else {
            // The suit comes from bits 4 and 5 of the card itself, not of the slot.
            int suit = (heldCards[0] & 0x30) >> 4;
            byte count = columnCounts[suit];
            foundationCards[suit][count][CARD] = 3;
            foundationCards[suit][count][VALUE] = heldCards[0];
            columnCounts[suit]++;
            roundCash += priceMultipliers[levelIndex] * power(10, colorIndex);
            // The sound and host reaction happen only when timer is 11, plus the sound alone at 7
            // in compact layout. A suit's 13th card switches the host to state 5.
            if (timer == 11) {
                soundManager.playSound(9);
                if (columnCounts[suit] < 13) {
                    setHostState((byte) 0);
                } else {
                    setHostState((byte) 5);
                }
            } else if (compactLayout && timer == 7) {
                soundManager.playSound(9);
            }
            introShown = 1;
        }
    }

	public static void loadTutorial(String pfx) {
		byte[] recordBytes = null;
		try {
			// The tutorial stream holds 8 piles (a size byte, then one value per card), a waste
			// count with its values, then a step count and steps of a type byte followed by 4
			// bytes for type 0 or 2 for any other type.
			InputStream in = pfx.getClass().getResourceAsStream(pfx + ".tut");
			recordBytes = new byte[10000];
			in.read(recordBytes, 0, recordBytes.length);
			in.close();
		} catch (Exception e) {
			System.out.println("Could not load tutorial file");
		}

		infoPanel = new SpriteSheet();
		infoPanel.loadWithFlags("/tutorial", true, false);
		infoPanel.buildCacheImages(0, 0, -1, -1);

		int idx = 0;
		for (int p = 0; p < 8; p++) {
			columnSizes[p] = recordBytes[idx++];
			for (int i = 0; i < columnSizes[p]; i++) {
				cardDeck[p][i][VALUE] = recordBytes[idx++];
				cardDeck[p][i][CARD] = 1;

				// TriPeaks flags only the top card of each pile; other modes flag every card. CARD
				// ends as 3 for flagged cards and 1 for the rest.
				if (gameMode == GM_TRIPEAKS) {
					if (i == (columnSizes[p] - 1)) {
						cardDeck[p][i][CARD] |= FACE_UP;
					}
				} else {
					cardDeck[p][i][CARD] |= FACE_UP;
				}
			}
		}

		wasteCount = recordBytes[idx++];
		// The cursor starts past the last waste card, e.g. 5 waste cards put it at 5.
		cursorIndex = wasteCount;
		for (int c = 0; c < wasteCount; c++) {
			handCards[c][VALUE] = recordBytes[idx++];
			handCards[c][CARD] = 1;
		}

		activeColumn = recordBytes[idx++];
		// Each step row is 5 bytes wide: the type, then up to 4 arguments.
		itemInfo = new byte[activeColumn][5];

		activeRow = 0;
		for (int r = 0; r < activeColumn; r++) {
			itemInfo[r][0] = recordBytes[idx++];
			for (int i = 0, count = (itemInfo[r][0] == 0) ? 4 : 2; i < count; i++) {
				itemInfo[r][i + 1] = recordBytes[idx++];
			}
		}
		bonusAwarded = true;
		System.gc();
	}

	public static void advanceTutorial() {
		// Progress to next line
		bonusAwarded = true;
		activeRow++;

		// Running past the last step ends the tutorial with sound 14 and event 28.
		if (activeRow == activeColumn) {
			soundManager.playSound(14);
			handleEvent((byte) 28);
		} else {
			if (itemInfo[activeRow][0] == 0) {
				returnPending = true;
				replayMove(itemInfo[activeRow][2], itemInfo[activeRow][3], itemInfo[activeRow][4]);
			} else
			if (itemInfo[activeRow][0] == 4) {
				// Type 4 turns the top card of pile t to 3, redraws, then goes straight on to the
				// next step. Consecutive type 4 steps recurse once each.
				byte t = itemInfo[activeRow][2];
				cardDeck[t][columnSizes[t] - 1][CARD] = 3;
				focusedIndex = t;
				renderFrame();
				advanceTutorial();
			} else {
				// Any other step type waits in state 2 for input.
				gameState = 2;
			}
		}
	}

	public static void drawProgressBar(Graphics g, int t, int b, int y) {
		g.setColor(0xffffff);

		int width = 88;
		// Bar length is (88 / b) * t pixels with integer division, e.g. b = 10, t = 5 gives 8 * 5
		// = 40 lines from x = 20. With b above 88 nothing is drawn.
		for (int i = 0; i < ((width / b) * t); i++) {
			// Green rises from 119 by one per pixel and stays within 255 for the full 88 pixels.
			g.setColor(0xff, 119 + i, 0x00);
			// Each line is 8 pixels tall, y to y + 7.
			g.drawLine(20 + i, y, 20 + i, y + 7);
		}
	}

	public static void openRecordStore() {
		settingsBytes = new byte[22];
		// 52 bytes hold 20 for the five scores and 32 for attemptCounts and playCounts together,
		// eight ints at 4 bytes each; longer arrays overrun it on save.
		statsBytes = new byte[52];
		careerSaveBytes = new byte[600];
		quickSaveBytes = new byte[600];
		try {
			recordStore = RecordStore.openRecordStore("PlatinumSolitaire" + saveSuffix + ".sav", true);

			if (recordStore.getNumRecords() == 0) {
				// Record ids are handed out in order from 1, so these adds must stay in this
				// order: 1 settings, 2 career game, 3 quick game, 4 stats.
				recordStore.addRecord(settingsBytes, 0, settingsBytes.length);
				for (int i = 0; i < settingsBytes.length; i++) {
					settingsBytes[i] = 0;
				}
				// Byte 0 is optionFlags and bytes 1 to 4 are credits in little-endian order, so
				// 100 in byte 1 gives the same 100 credits as the field default. Byte 8 is the
				// first unlockedTables entry.
				settingsBytes[0] = 121;
				settingsBytes[1] = 100;
				settingsBytes[8] = 1;
				recordStore.setRecord(1, settingsBytes, 0, settingsBytes.length);
				recordStore.addRecord(careerSaveBytes, 0, careerSaveBytes.length);
				recordStore.setRecord(2, careerSaveBytes, 0, careerSaveBytes.length);
				recordStore.addRecord(quickSaveBytes, 0, quickSaveBytes.length);
				recordStore.setRecord(3, quickSaveBytes, 0, quickSaveBytes.length);

				// Write default scores
				recordStore.addRecord(statsBytes, 0, statsBytes.length);
				for (int i = 0; i < statsBytes.length; i++) {
					statsBytes[i] = 0;
				}

				recordStore.setRecord(4, statsBytes, 0, statsBytes.length);
				for (int i = 0; i < 4; i++) {
					helpShown[i] = true;
				}
			}
		} catch (Exception e) {
			System.out.println("mGameCanvas Init: " + e.getMessage());
		}
	}

	/**
	 * op is a bit set: 1 settings, 2 stats, 4 career game, 8 quick game; several can be combined
	 * in one call.
	 */
	public static void saveGame(byte op) {
		// Write the options to the data store
		int index = 0;

		// In compact layout nothing is saved and the store is not reopened.
		if (compactLayout) {
			return;
		}

		if (0 != (op & 1)) {
			// The settings record layout is optionFlags, 4 credit bytes, music, autoMode,
			// gameInProgress, 4 unlockedTables, currentTable, 4 tableIntroSeen, 4 helpShown: 21 of the 22 bytes.
			long cash = credits;
			// Credits below 10 are saved as 100 unless autoMode is set, so the next load starts
			// with a refilled balance; the live credits value is untouched.
			if ((credits < 10) && (autoMode == false)) {
				cash = 100;
			}
			settingsBytes[index++] = optionFlags;

			// Credits
			for (int d = 0; d < 4; d++) {
				// Ints go out low byte first; 300 is written as 44, 1, 0, 0.
				settingsBytes[index++] =
					(byte) (cash & 0x000000ff);
				cash >>= 8;
			}

			settingsBytes[index++] = tableChoice;
			settingsBytes[index++] = (autoMode == true) ? (byte) 1 : (byte) 0;
			settingsBytes[index++] = (gameInProgress == true) ? (byte) 1 : (byte) 0;
			for (int i = 0; i < 4; i++) {
				settingsBytes[index++] = (unlockedTables[i] == false) ? (byte) 0 : (byte) 1;
			}
			settingsBytes[index++] = currentTable;

			for (int i = 0; i < 4; i++) {
				settingsBytes[index++] = (tableIntroSeen[i] == false) ? (byte) 0 : (byte) 1;
			}
			for (int i = 0; i < 4; i++) {
				// Stored inverted: 0 means shown, so an all-zero new record loads with every help
				// page marked shown.
				settingsBytes[index++] = (helpShown[i] == false) ? (byte) 1 : (byte) 0;
			}

			try {
				recordStore.setRecord(1, settingsBytes, 0, settingsBytes.length);
			} catch (Exception e) {
				System.out.println("e = " + e);
			}
		}

		if (0 != (op & 4)) {
			// index is not reset after the settings block, so when bit 1 is also set the slot data
			// starts at offset 21; loadGame must get the same op bits to find it.
			careerSaveBytes[index++] = swapsLeft;
			careerSaveBytes[index++] = gameMode;
			careerSaveBytes[index++] = colorIndex;

			careerSaveBytes[index++] = flipCount;

			for (int p = 0; p < columnCount; p++) {
				careerSaveBytes[index++] = columnSizes[p];
				for (int c = 0; c < columnSizes[p]; c++) {
					careerSaveBytes[index++] = cardDeck[p][c][VALUE];
					careerSaveBytes[index++] = cardDeck[p][c][CARD];
				}
			}

			for (int p = 0; p < 4; p++) {
				careerSaveBytes[index++] = columnCounts[p];
				for (int c = 0; c < columnCounts[p]; c++) {
					careerSaveBytes[index++] = foundationCards[p][c][VALUE];
					careerSaveBytes[index++] = foundationCards[p][c][CARD];
				}
			}
			careerSaveBytes[index++] = cursorIndex;
			careerSaveBytes[index++] = wasteCount;
			careerSaveBytes[index++] = cardLayout;

			for (int c = 0; c < wasteCount; c++) {
				careerSaveBytes[index++] = handCards[c][VALUE];
				careerSaveBytes[index++] = handCards[c][CARD];
			}
			for (int p = 0; p < 4; p++) {
				careerSaveBytes[index++] = reserveSlots[p][VALUE];
				careerSaveBytes[index++] = reserveSlots[p][CARD];
			}
			careerSaveBytes[index++] = stockSize;
			for (int i = 0; i < stockSize; i++) {
				careerSaveBytes[index++] = cardRanks[i];
			}
			for (int i = 0; i < 1; i++) {
				for (int y = 0; y < 3; y++) {
					careerSaveBytes[index++] = queuedEvents[i][y];
				}
			}
			careerSaveBytes[index++] = activePile;
			careerSaveBytes[index++] = reservePos;
			careerSaveBytes[index++] = levelIndex;
			long cash = roundCash;
			for (int d = 0; d < 4; d++) {
				careerSaveBytes[index++] =
					(byte) (cash & 0x000000ff);
				cash >>= 8;
			}
			careerSaveBytes[index++] = (hintsEnabled == true) ? (byte) 1 : (byte) 0;

			int t = dragX;
			for (int i = 0; i < 4; i++) {
				careerSaveBytes[index++] = (byte) (t & 255);
				t >>= 8;
			}
			// Only one byte is kept, so dragY and lastMoveMode come back in the range -128 to
			// 127.
			careerSaveBytes[index++] = (byte) dragY;
			careerSaveBytes[index++] = (byte) lastMoveMode;
			careerSaveBytes[index++] = emptyCount;
			careerSaveBytes[index++] = cardBack;
			for (int i = 0; i < 2; i++) {
				careerSaveBytes[index++] = lastActionPair[i];
			}
			careerSaveBytes[index++] = cursorSlot;
			careerSaveBytes[index++] = activeIndex;
			careerSaveBytes[index++] = lastCard;
			careerSaveBytes[index++] = heldCount;
			for (int i = 0; i < heldCount; i++) {
				careerSaveBytes[index++] = heldCards[i];
			}
			try {
				recordStore.setRecord(2, careerSaveBytes, 0, careerSaveBytes.length);
			} catch (Exception e) {
				System.out.println("save e = " + e);
			}
		}

		if (0 != (op & 8)) {
			quickSaveBytes[index++] = swapsLeft;
			quickSaveBytes[index++] = gameMode;
			quickSaveBytes[index++] = colorIndex;

			quickSaveBytes[index++] = flipCount;

			for (int p = 0; p < columnCount; p++) {
				quickSaveBytes[index++] = columnSizes[p];
				for (int c = 0; c < columnSizes[p]; c++) {
					quickSaveBytes[index++] = cardDeck[p][c][VALUE];
					quickSaveBytes[index++] = cardDeck[p][c][CARD];
				}
			}

			for (int p = 0; p < 4; p++) {
				quickSaveBytes[index++] = columnCounts[p];
				for (int c = 0; c < columnCounts[p]; c++) {
					quickSaveBytes[index++] = foundationCards[p][c][VALUE];
					quickSaveBytes[index++] = foundationCards[p][c][CARD];
				}
			}
			quickSaveBytes[index++] = cursorIndex;
			quickSaveBytes[index++] = wasteCount;
			quickSaveBytes[index++] = cardLayout;

			for (int c = 0; c < wasteCount; c++) {
				quickSaveBytes[index++] = handCards[c][VALUE];
				quickSaveBytes[index++] = handCards[c][CARD];
			}
			for (int p = 0; p < 4; p++) {
				quickSaveBytes[index++] = reserveSlots[p][VALUE];
				quickSaveBytes[index++] = reserveSlots[p][CARD];
			}
			quickSaveBytes[index++] = stockSize;
			for (int i = 0; i < stockSize; i++) {
				quickSaveBytes[index++] = cardRanks[i];
			}
			for (int i = 0; i < 1; i++) {
				for (int y = 0; y < 3; y++) {
					quickSaveBytes[index++] = queuedEvents[i][y];
				}
			}
			quickSaveBytes[index++] = activePile;
			quickSaveBytes[index++] = reservePos;
			quickSaveBytes[index++] = levelIndex;
			long cash = roundCash;
			for (int d = 0; d < 4; d++) {
				quickSaveBytes[index++] =
					(byte) (cash & 0x000000ff);
				cash >>= 8;
			}
			quickSaveBytes[index++] = (hintsEnabled == true) ? (byte) 1 : (byte) 0;

			int t = dragX;
			for (int i = 0; i < 4; i++) {
				quickSaveBytes[index++] = (byte) (t & 255);
				t >>= 8;
			}
			quickSaveBytes[index++] = (byte) dragY;
			quickSaveBytes[index++] = (byte) lastMoveMode;
			quickSaveBytes[index++] = emptyCount;
			quickSaveBytes[index++] = cardBack;
			for (int i = 0; i < 2; i++) {
				quickSaveBytes[index++] = lastActionPair[i];
			}
			quickSaveBytes[index++] = cursorSlot;
			quickSaveBytes[index++] = activeIndex;
			quickSaveBytes[index++] = lastCard;
			quickSaveBytes[index++] = heldCount;
			for (int i = 0; i < heldCount; i++) {
				quickSaveBytes[index++] = heldCards[i];
			}
			try {
				recordStore.setRecord(3, quickSaveBytes, 0, quickSaveBytes.length);
			} catch (Exception e) {
				System.out.println("e = " + e);
			}
		}

		if (0 != (op & 2)) {
			index = 0;
			for (int s = 0; s < scores.length; s++) {
				int n = scores[s];
				for (int d = 0; d < 4; d++) {
					statsBytes[index++] = (byte) (n & 255);
					n >>= 8;
				}
			}
			for (int s = 0; s < attemptCounts.length; s++) {
				int n = attemptCounts[s];
				for (int d = 0; d < 4; d++) {
					statsBytes[index++] = (byte) (n & 255);
					n >>= 8;
				}
			}
			for (int s = 0; s < playCounts.length; s++) {
				int n = playCounts[s];
				for (int d = 0; d < 4; d++) {
					statsBytes[index++] = (byte) (n & 255);
					n >>= 8;
				}
			}
			try {
				recordStore.setRecord(4, statsBytes, 0, statsBytes.length);
			} catch (Exception e) {
				System.out.println("setRecord(4)" + e);
			}
		}

		// The store is left open afterwards, so later loadGame calls can still read it.
		try {
			recordStore.closeRecordStore();
			recordStore = RecordStore.openRecordStore("PlatinumSolitaire" + saveSuffix + ".sav", true);
		} catch (Exception f) {
			System.out.println("cloase record store");
		}
	}

	public static void loadGame(byte op) {
		int index = 0;
		if (0 != (op & 1)) {
			try {
				settingsBytes = recordStore.getRecord(1);
			} catch (Exception e) {
				System.out.println("getRecord(1)" + e);
			}
			// Bit 0x10 of the option flags keeps its current value
			int prevMusic = 0;
			if (0 != (optionFlags & 0x10)) {
				prevMusic = 1;
			}
			optionFlags = settingsBytes[index++];
			if (0 != (optionFlags & 0x10) && prevMusic == 0) {
				optionFlags &= ~0x10;
			}
			if (0 == (optionFlags & 0x10) && prevMusic != 0) {
				optionFlags |= 0x10;
			}

			credits = 0;
			for (int d = 0; d < 4; d++) {
				// Masking with 255 keeps the sign of each stored byte from spreading into the
				// higher bits.
				credits |= ((settingsBytes[index++] & 255) << (8 * d));
			}
			tableChoice = settingsBytes[index++];
			autoMode = (settingsBytes[index++] == 1) ? true : false;
			gameInProgress = (settingsBytes[index++] == 1) ? true : false;
			for (int i = 0; i < 4; i++) {
				unlockedTables[i] = (settingsBytes[index++] == 1) ? true : false;
			}
			currentTable = settingsBytes[index++];

			for (int i = 0; i < 4; i++) {
				tableIntroSeen[i] = (settingsBytes[index++] == 1) ? true : false;
			}
			for (int i = 0; i < 4; i++) {
				helpShown[i] = (settingsBytes[index++] == 0) ? true : false;
			}
		}
		if (0 != (op & 4)) {
			try {
				careerSaveBytes = recordStore.getRecord(2);
			} catch (Exception e) {
				System.out.println("getRecord(2)" + e);
			}
			swapsLeft = careerSaveBytes[index++];
			gameMode = careerSaveBytes[index++];
			colorIndex = careerSaveBytes[index++];

			flipCount = careerSaveBytes[index++];

			// The pile count comes from the loaded mode rather than being stored: 8 for Agnes
			// Sorel, 7 otherwise. saveGame writes columnCount piles, so columnCount must match
			// gameMode when saving.
			columnCount = (byte) ((gameMode == GM_AGNES_SOREL) ? 8 : 7);
			for (int p = 0; p < columnCount; p++) {
				columnSizes[p] = careerSaveBytes[index++];
				int c = 0;
				for (c = 0; c < columnSizes[p]; c++) {
					cardDeck[p][c][VALUE] = careerSaveBytes[index++];
					cardDeck[p][c][CARD] = careerSaveBytes[index++];
				}
				// An empty pile clears the CARD byte of its first slot, so no stale card from an
				// earlier deal shows as present.
				if (columnSizes[p] == 0) {
					cardDeck[p][c][CARD] = 0;
				}
			}

			for (int p = 0; p < 4; p++) {
				columnCounts[p] = careerSaveBytes[index++];
				int c = 0;
				for (c = 0; c < columnCounts[p]; c++) {
					foundationCards[p][c][VALUE] = careerSaveBytes[index++];
					foundationCards[p][c][CARD] = careerSaveBytes[index++];
				}
				if (columnCounts[p] == 0) {
					foundationCards[p][c][CARD] = 0;
				}
			}
			cursorIndex = careerSaveBytes[index++];
			wasteCount = careerSaveBytes[index++];
			cardLayout = careerSaveBytes[index++];

			for (int c = 0; c < wasteCount; c++) {
				handCards[c][VALUE] = careerSaveBytes[index++];
				handCards[c][CARD] = careerSaveBytes[index++];
			}
			for (int p = 0; p < 4; p++) {
				reserveSlots[p][VALUE] = careerSaveBytes[index++];
				reserveSlots[p][CARD] = careerSaveBytes[index++];
			}

			stockSize = careerSaveBytes[index++];
			for (int i = 0; i < stockSize; i++) {
				cardRanks[i] = careerSaveBytes[index++];
			}
			for (int i = 0; i < 1; i++) {
				for (int y = 0; y < 3; y++) {
					queuedEvents[i][y] = careerSaveBytes[index++];
				}
			}
			activePile = careerSaveBytes[index++];
			reservePos = careerSaveBytes[index++];
			levelIndex = careerSaveBytes[index++];
			roundCash = 0;
			for (int d = 0; d < 4; d++) {
				roundCash |= ((careerSaveBytes[index++] & 255) << (8 * d));
			}
			hintsEnabled = (careerSaveBytes[index++] == 1) ? true : false;

			for (int i = 0; i < 1; i++) {
				for (int y = 0; y < 3; y++) {
					queuedEvents[i][y] = 0;
				}
			}
			activePile = 0;
			reservePos = 0;
			// Whatever was stored for the queued event, activePile, reservePos and hintsEnabled is
			// only read to move past it; a loaded game always restarts with these cleared and
			// hints on.
			hintsEnabled = true;
			dragX = 0;
			for (int d = 0; d < 4; d++) {
				dragX |= ((careerSaveBytes[index++] & 255) << (8 * d));
			}
			dragY = careerSaveBytes[index++];
			lastMoveMode = careerSaveBytes[index++];

			emptyCount = careerSaveBytes[index++];
			cardBack = careerSaveBytes[index++];
			for (int i = 0; i < 2; i++) {
				lastActionPair[i] = careerSaveBytes[index++];
			}
			cursorSlot = careerSaveBytes[index++];
			activeIndex = careerSaveBytes[index++];
			lastCard = careerSaveBytes[index++];
			heldCount = careerSaveBytes[index++];
			for (int i = 0; i < heldCount; i++) {
				heldCards[i] = careerSaveBytes[index++];
			}
		}
		if (0 != (op & 8)) {
			try {
				quickSaveBytes = recordStore.getRecord(3);
			} catch (Exception e) {
				System.out.println("getRecord(3)" + e);
			}
			swapsLeft = quickSaveBytes[index++];
			gameMode = quickSaveBytes[index++];
			colorIndex = quickSaveBytes[index++];

			flipCount = quickSaveBytes[index++];

			columnCount = (byte) ((gameMode == GM_AGNES_SOREL) ? 8 : 7);
			for (int p = 0; p < columnCount; p++) {
				columnSizes[p] = quickSaveBytes[index++];
				int c = 0;
				for (c = 0; c < columnSizes[p]; c++) {
					cardDeck[p][c][VALUE] = quickSaveBytes[index++];
					cardDeck[p][c][CARD] = quickSaveBytes[index++];
				}
				if (columnSizes[p] == 0) {
					cardDeck[p][c][CARD] = 0;
				}
			}

			for (int p = 0; p < 4; p++) {
				columnCounts[p] = quickSaveBytes[index++];
				int c = 0;
				for (c = 0; c < columnCounts[p]; c++) {
					foundationCards[p][c][VALUE] = quickSaveBytes[index++];
					foundationCards[p][c][CARD] = quickSaveBytes[index++];
				}
				if (columnCounts[p] == 0) {
					foundationCards[p][c][CARD] = 0;
				}
			}
			cursorIndex = quickSaveBytes[index++];
			wasteCount = quickSaveBytes[index++];
			cardLayout = quickSaveBytes[index++];

			for (int c = 0; c < wasteCount; c++) {
				handCards[c][VALUE] = quickSaveBytes[index++];
				handCards[c][CARD] = quickSaveBytes[index++];
			}
			for (int p = 0; p < 4; p++) {
				reserveSlots[p][VALUE] = quickSaveBytes[index++];
				reserveSlots[p][CARD] = quickSaveBytes[index++];
			}

			stockSize = quickSaveBytes[index++];
			for (int i = 0; i < stockSize; i++) {
				cardRanks[i] = quickSaveBytes[index++];
			}
			for (int i = 0; i < 1; i++) {
				for (int y = 0; y < 3; y++) {
					queuedEvents[i][y] = quickSaveBytes[index++];
				}
			}
			activePile = quickSaveBytes[index++];
			reservePos = quickSaveBytes[index++];
			levelIndex = quickSaveBytes[index++];
			roundCash = 0;
			for (int d = 0; d < 4; d++) {
				roundCash |= ((quickSaveBytes[index++] & 255) << (8 * d));
			}
			hintsEnabled = (quickSaveBytes[index++] == 1) ? true : false;

			for (int i = 0; i < 1; i++) {
				for (int y = 0; y < 3; y++) {
					queuedEvents[i][y] = 0;
				}
			}
			activePile = 0;
			reservePos = 0;
			hintsEnabled = true;
			dragX = 0;
			for (int d = 0; d < 4; d++) {
				dragX |= ((quickSaveBytes[index++] & 255) << (8 * d));
			}
			dragY = quickSaveBytes[index++];
			lastMoveMode = quickSaveBytes[index++];

			emptyCount = quickSaveBytes[index++];
			cardBack = quickSaveBytes[index++];
			for (int i = 0; i < 2; i++) {
				lastActionPair[i] = quickSaveBytes[index++];
			}
			cursorSlot = quickSaveBytes[index++];
			activeIndex = quickSaveBytes[index++];
			lastCard = quickSaveBytes[index++];
			heldCount = quickSaveBytes[index++];
			for (int i = 0; i < heldCount; i++) {
				heldCards[i] = quickSaveBytes[index++];
			}
		}
		if (0 != (op & 2)) {
			index = 0;
			try {
				statsBytes = recordStore.getRecord(4);
			} catch (Exception e) {
				System.out.println("getRecord(4)" + e);
			}
			for (int s = 0; s < scores.length; s++) {
				for (int d = 0; d < 4; d++) {
					// Values are ORed in without clearing, so scores, attemptCounts and playCounts
					// must hold zeros before this runs or loaded and current counts mix.
					scores[s] |= ((statsBytes[index++] & 255) << (8 * d));
				}
			}
			for (int s = 0; s < attemptCounts.length; s++) {
				for (int d = 0; d < 4; d++) {
					attemptCounts[s] |= ((statsBytes[index++] & 255) << (8 * d));
				}
			}
			for (int s = 0; s < playCounts.length; s++) {
				for (int d = 0; d < 4; d++) {
					playCounts[s] |= ((statsBytes[index++] & 255) << (8 * d));
				}
			}
		}
	}

	/**
	 * clockSeconds counts seconds and wraps from 999 to 0; a negative clockSeconds stops the clock.
	 */
	public static void tickClock() {
		if (clockSeconds >= 0) {
			frameStart = System.currentTimeMillis();
			if (frameStart > elapsedTime + 1000) {
				clockSeconds++;
				if (clockSeconds > 999) {
					clockSeconds = 0;
				}
				// Set on every tick for readers of the clock; nothing here clears it.
				tickFlag = 1;
				// The next tick needs more than 1000 ms from this one, so late frames push later
				// ticks back.
				elapsedTime = frameStart;
			}
		}
	}

  public static byte getFocusValue() {
    byte value = -1;
    if (gameState == 3) return -1;
    if (gameState == 41) {
      // selectionOrder holds a column in bits 0-3 and a row from bit 4 up, as built by
      // shufflePositions.
      value = cardDeck[selectionOrder[swapCursor] & 0xf][selectionOrder[swapCursor] >> 4][VALUE];
    } else
    // drag card from open columns
    if (cursorSlot < columnCount) {
      // Columns are tested first, so any slot below columnCount counts as a column even inside
      // 8..71. Only a top card with flag bit 2 set can be dragged.
      if (columnSizes[cursorSlot] == 0 ||
          (cardDeck[cursorSlot][columnSizes[cursorSlot] - 1][CARD] & FACE_UP) != FACE_UP)
        return -1;
      if (altMode) {
        value = cardDeck[cursorSlot][selectedIndex][VALUE];
      } else {
        value = cardDeck[cursorSlot][columnSizes[cursorSlot] - 1][VALUE];
      }
    } else

    // drag card from reserve
    if (cursorSlot >= 74 && cursorSlot <= 77) {
      if ((reserveSlots[cursorSlot - 74][CARD] & 1) != 0)
        value = reserveSlots[cursorSlot - 74][VALUE];
      else value = -1;
    } else

    // drag card from foundations
    if (cursorSlot >= 8 && cursorSlot < 72) {
      // Bits 4 and 5 of the slot pick the foundation: slot 37 (0x25) gives foundation 2.
      int index = (cursorSlot & 0x30) >> 4;
      int topCard = columnCounts[index] - 1;
      if (topCard < 0) return -1;
      value = foundationCards[index][topCard][VALUE];
    } else

    // drag card from carousel
    if (cursorSlot == 72) {
      if (wasteCount == 0) return -1;
      if (cardLayout == 1) {
        // With layout 1 the cursor counts from 1 and only mode 12 exposes a card, the one before
        // the cursor. Otherwise the card sits at the cursor, and a cursor equal to wasteCount
        // shows none.
        if (cursorIndex <= 0 || cursorIndex > wasteCount || gameMode != 12) value = -1;
        else value = handCards[cursorIndex - 1][VALUE];
      } else if (cursorIndex != wasteCount) value = handCards[cursorIndex][VALUE];
      else value = -1;
    }
    return value;
  }

  public static void drawFocusCard() {
    final int cardDX = 7;
    final int rankFrameOffset = 5;
    final int cardRatio = 40;
    boolean isLeftSide = false;
    boolean reset = false;
    int xPosition = dragX + 4;
    int yPosition = dragY + 15;

    // Near the bottom the frame index moves 6 or 25 further on and the card is raised 40 pixels.
    if (yPosition > 92) reset = true;

    byte index = getFocusValue();

    // On the left half the card is drawn as is. On the right it is mirrored (transform 1) and
    // shifted by cardDX.
    if (xPosition <= 96) {
      isLeftSide = true;
      if (heldCount != 0) {
        xPosition += 3;
        if (gameMode == GM_TRIPEAKS) yPosition += 3;
      }
    } else if (heldCount != 0) {
      xPosition -= (cardDX + 3);
      if (gameMode == GM_TRIPEAKS) yPosition += 3;
    }
    if (index >= 0 && index != 62) {
      // request to draw Hint card or drag card
      if (actionCode == 15) {
        if (isLeftSide) {
          zoomSprite.drawFrame(graphics, (reset ? 18 + 6 : 18), xPosition, (reset ? yPosition - cardRatio : yPosition), 0, 0, 0);
        } else {
          zoomSprite.drawFrame(graphics, (reset ? 18 + 6 : 18), xPosition + cardDX, (reset ? yPosition - cardRatio : yPosition), 1, 0, 0);
        }
        // Only the hint-card path sets dragVisible.
        dragVisible = 1;
        return;
      }

      int xSuitChar;
      int ySuitChar;

      // choose suit frame and rank frame
      if (((index & 0x0010) >> 4) == 0) {
        // Rank is the low 4 bits. Bits 0x10 and 0x20 pick one of four suit frames, and 0x10 also
        // picks the palette.
        if ((index & 0x0020) == 0) xSuitChar = 1;
        else xSuitChar = 4;

        ySuitChar = rankFrameOffset + (index & 0x0f);
        zoomSprite.currentPalette = 1;

      } else {
        if ((index & 0x0020) == 0) xSuitChar = 3;
        else xSuitChar = 2;

        ySuitChar = rankFrameOffset + (index & 0x0f);
        zoomSprite.currentPalette = 0;
      }
      ySuitChar -= 2;
      // ace
      if (ySuitChar == 4) ySuitChar += 13;
      if (isLeftSide) {
        zoomSprite.drawFrame(graphics, 0 + (reset ? 25 : 0), xPosition,
            (reset ? yPosition - cardRatio : yPosition), 0, 0, 0);
      } else {
        zoomSprite.drawFrame(graphics, 0 + (reset ? 25 : 0), xPosition + cardDX,
            (reset ? yPosition - cardRatio : yPosition), 1, 0, 0);
        // After the mirrored card, rank and suit start 20 pixels further left.
        xPosition -= cardDX + 13;
      }

      // center rank and suit within the 27 pixel wide card
      int xCursor = 27 - (zoomSprite.frameBoxes[(xSuitChar << 2) + 2] + zoomSprite.frameBoxes[(ySuitChar << 2) + 2] + 1) >> 1;

      int yCursor = (reset ? yPosition - cardRatio - 5 : yPosition) + 10;

      // draw the card
      if (xCursor > 1) {
        zoomSprite.drawFrame(graphics, ySuitChar, xPosition + xCursor,
            yCursor, 0, 0, 0);
      } else {
        zoomSprite.drawFrame(graphics, ySuitChar, xPosition + xCursor + 1,
            yCursor, 0, 0, 0);
      }
      zoomSprite.drawFrame(graphics, xSuitChar, xPosition + xCursor +
          zoomSprite.frameBoxes[(ySuitChar << 2) + 2] + 1,
          yCursor, 0, 0, 0);
    }
  }

  public static int power(int a, int n) {
    // An n of 0 or less returns 1. Results past int range wrap silently.
    int result = 1;
    for (int i = 0; i < n; i++) {
      result *= a;
    }
    return result;
  }

  public static void shufflePositions() {
    // collect the card positions of all columns
    openCardCount = 0;
    for (int i = 0; i < columnCount; i++) {
      for (int j = 0; j < columnSizes[i]; j++) {
        // Column 3, row 2 is stored as 3 + (2 << 4) = 35, so columns must stay below 16.
        selectionOrder[openCardCount] = (i) + (j << 4);
        openCardCount++;
      }
    }
    random = new Random();

    byte x1, x2;
    int tmp;
    for (int i = 0; i < 50; i++) {
      // At least one card is needed, since the remainder by openCardCount would divide by zero.
      // abs keeps the index in 0..openCardCount-1.
      x1 = (byte) Math.abs(random.nextInt() % openCardCount);
      x2 = (byte) Math.abs(random.nextInt() % openCardCount);
      tmp = selectionOrder[x1];
      selectionOrder[x1] = selectionOrder[x2];
      selectionOrder[x2] = tmp;
    }
    random = null;
  }

  public static void drawOutlinedText(String text, int X, int Y) {
    // Four copies offset by 1 pixel in palette 0 form the outline under the text in palette 2.
    // Palette 0 is restored for later callers.
    fontMedium.setPalette(0);
    fontMedium.drawTextLine(graphics, text, X - 1, Y, 0);
    fontMedium.drawTextLine(graphics, text, X + 1, Y, 0);
    fontMedium.drawTextLine(graphics, text, X, Y - 1, 0);
    fontMedium.drawTextLine(graphics, text, X, Y + 1, 0);

    fontMedium.setPalette(2);
    fontMedium.drawTextLine(graphics, text, X, Y, 0);
    fontMedium.setPalette(0);
  }

  public static void drawOutlinedText(Graphics graphics, String text, int X, int Y) {
    fontMedium.setPalette(0);
    fontMedium.drawTextLine(graphics, text, X - 1, Y, 0);
    fontMedium.drawTextLine(graphics, text, X + 1, Y, 0);
    fontMedium.drawTextLine(graphics, text, X, Y - 1, 0);
    fontMedium.drawTextLine(graphics, text, X, Y + 1, 0);

    fontMedium.setPalette(2);
    fontMedium.drawTextLine(graphics, text, X, Y, 0);
    fontMedium.setPalette(0);
  }

  public static void drawLabelBox(Graphics graphics, SpriteSheet font, int palette,
      String text, int anchorX, int anchorY, int ARROW_Y,
      boolean run, boolean flip) {
    font.measureText(text);

    font.setPalette(palette);
    int X = anchorX;
    // The box sits above the anchor with its bottom edge at anchorY. Its size comes from
    // Sprite.maxLineWidth and Sprite.textHeight, read after measureText.
    int Y = anchorY - (SpriteSheet.textHeight + 11);

    // draw the box
    graphics.setColor(0x00ffffe5);
    graphics.fillRoundRect(X, Y, SpriteSheet.maxLineWidth + 10, SpriteSheet.textHeight + 11, 10, 10);

    graphics.setColor(0x00000000);
    graphics.drawRoundRect(X, Y, SpriteSheet.maxLineWidth + 10, SpriteSheet.textHeight + 11, 10, 10);

    font.drawMultilineText(graphics, text, X + 6, Y + 6,
        0);
    if (!run) {
      dialogArrows.drawFrame(graphics, (flip ? 0 : 1), X - 7, ARROW_Y, 0, 0, 0);
    } else {
      dialogArrows.drawFrame(graphics, 1, 90 + 5, Y + SpriteSheet.textHeight + 2,
          0, 0, 0);
    }
  }

  public static void drawSmallLabelBox(Graphics graphics, SpriteSheet font, int palette,
      String text, int anchorX, int anchorY, int ARROW_Y,
      boolean run, boolean flip) {
    font.measureText(text);

    font.setPalette(palette);

    // draw the box
    graphics.setColor(0x00ffffe5);
    // Unlike drawLabelBox, the anchor here is the box's top-left corner and ARROW_Y is relative to
    // anchorY.
    graphics.fillRoundRect(anchorX, anchorY, SpriteSheet.maxLineWidth + 6,
        SpriteSheet.textHeight + 7, 10, 10);

    graphics.setColor(0x00000000);
    graphics.drawRoundRect(anchorX, anchorY, SpriteSheet.maxLineWidth + 6,
        SpriteSheet.textHeight + 7, 10, 10);

    font.drawMultilineText(graphics, text, anchorX + 4, anchorY + 4, 0);
    if (!run) {
      dialogArrows.drawFrame(graphics, (flip ? 0 : 1), anchorX - 7, anchorY + ARROW_Y, 0, 0,
          0);
    } else {
      dialogArrows.drawFrame(graphics, 1, 90 + 5, anchorY + SpriteSheet.textHeight + 7, 0,
          0, 0);
    }
  }

  public static void advanceAnimFrame() {
    if (animDirection == 1) {
      animFrame++;
      // Ping-pong over 0..3 that shows each end twice: from 2 upward it runs 2, 3, 3, 2, 1, 0, 0,
      // 1.
      if (animFrame > 3) {
        animFrame = 3;
        animDirection = 0;
      }
    } else {
      animFrame--;
      if (animFrame < 0) {
        animFrame = 0;
        animDirection = 1;
      }
    }
  }

  public static void fillTiledBackground(Graphics graphics, int left, int top, int width, int height, int minScale) {
    final int TILE_WIDTH = 102;
    final int TILE_HEIGHT = 22;

    // Tiles start at the top-left and the clip trims the last partial row and column. Afterwards
    // the clip is reset to the full 128x116 screen.
    graphics.setClip(left, top, width, height);

    for (int x = left; x < left + width; x += TILE_WIDTH) {
      for (int y = top; y < top + height; y += TILE_HEIGHT) {
        graphics.drawImage(logoImage, x, y, 4 | 16);
      }
    }

    graphics.setClip(0, 0, 128, 116);
  }

  public static void advanceOffset() {
    offsetX += cellCount;
    offsetY += cellMax;
    drawCard((byte) 48, offsetX, offsetY, false);

  }

  static int sinDegrees(int angle) {
    // Java keeps the sign of the remainder, so -30 becomes 330 here. cosineTable stays null until
    // filled and needs entries 0..180.
    int normalizedAngle = angle % 360;
    if (normalizedAngle < 0)
      normalizedAngle += 360;
    if (normalizedAngle <= 180)
      return cosineTable[normalizedAngle];
    else
      return cosineTable[360 - normalizedAngle];
  }

  static int cosDegrees(int angle) {
    return sinDegrees(90 - angle);
  }

  static void handleTap() {
    if (cursorSlot == 72 && cardLayout == 1) {
      // Option bit 4 raises a negative clockSeconds to 0 before any tap is acted on.
      if ((optionFlags & 4) != 0 && clockSeconds < 0) clockSeconds = 0;
      // gameMode 12 is already required, so the inner test reduces to cardBack != 0 or the card
      // before the cursor having rank 13.
      if (gameMode == 12 &&
          (gameMode != 12 || cardBack != 0 ||
           cursorIndex != 0 && (handCards[cursorIndex - 1][VALUE] & 0x000f) == 13)) {
        if (cursorIndex >= 1) toggleSelection(cursorSlot);
      } else finishTurn();
    } else if (cursorSlot == 72 && cardLayout == 0) {
      if ((optionFlags & 4) != 0 && clockSeconds < 0) clockSeconds = 0;
      if (gameMode != 10) {
        if (gameMode != 12) {
          if (heldCount > 0) actionPending = true;
          handleSelection();
        } else toggleSelection(cursorSlot);
      }
    } else if (cursorSlot != -1) {
      if ((optionFlags & 4) != 0 && clockSeconds < 0) clockSeconds = 0;

      // In mode 11, tapping an empty reserve slot without a drag only switches the panel.
      if (gameMode == GM_AGNES_SOREL && heldCount == 0 &&
          (cursorSlot >= 74 && cursorSlot <= 77) &&
          ((reserveSlots[cursorSlot - 74][CARD] & 1) == 0)) {
        setHostState((byte) 1);
        return;
      }

      if (gameMode != 12 && gameMode != 10 || gameMode == 10 && canPlayOnHand()) {
        // top card of the column is not open but marked: move from the previous column
        if (cursorSlot < columnCount && columnSizes[cursorSlot] > 0
            && (cardDeck[cursorSlot][columnSizes[cursorSlot] - 1][CARD] & FACE_UP) == 0
            && (cardDeck[cursorSlot][columnSizes[cursorSlot] - 1][CARD] & 1) != 0
            && heldCount != 0
            && defaultAction != cursorSlot) {
          // The tapped slot takes the old activeIndex and activeIndex moves to lastCard, so the
          // move is redone from the column it came from.
          byte temp = activeIndex;
          activeIndex = lastCard;
          cursorSlot = temp;
          newGame = true;
          updateTarget(lastCard);
          setHostState((byte) 1);
          return;
        }

        if (cursorSlot < columnCount && columnSizes[cursorSlot] > 0
            && (cardDeck[cursorSlot][columnSizes[cursorSlot] - 1][CARD] & FACE_UP) == 0
            && (cardDeck[cursorSlot][columnSizes[cursorSlot] - 1][CARD] & 1) != 0
            && heldCount == 0) {
          // With nothing dragged, a closed marked top card raises event 53 and flags it instead of
          // ending the turn.
          handleEvent((byte) 53);
          eventPending = true;
          return;
        }

        if (heldCount > 0) {
          actionPending = true;
        }
        // Recorded so the redirect above is skipped on a repeat tap of the same slot.
        defaultAction = cursorSlot;
        handleSelection();
      } else if (gameMode == 12) {
        toggleSelection(cursorSlot);
      } else if (gameMode == 10) {
        setHostState((byte) 1);
      }
    }
  }

  static void drawGradientBox(int x, int y, int width, int height) {
    for (int i = 0; i < height; i++) {
      // Interpolates from (50, 4, 71) at the top toward (110, 74, 156). With height 10, row 5 gets
      // red 50 + 5 * 60 / 10 = 80. A height of 0 draws only the border.
      int red = 50 + i * (110 - 50) / height;
      int green = 4 + i * (74 - 4) / height;
      int blue = 71 + i * (156 - 71) / height;

      graphics.setColor(red, green, blue);
      graphics.drawLine(x, y + i, x + width, y + i);
    }

    graphics.setColor(156, 189, 231);
    graphics.drawRect(x, y, width, height);
  }

  static void applyFont(Graphics graphics) {
    graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
  }

  public static byte findNextNonEmptyColumn(byte selectedColumn) {
    byte result = selectedColumn;
    // Only an empty column with nothing dragged is redirected. The search widens one step at a
    // time, left neighbour before right, and keeps the input when every column is empty. From
    // column 3 with columns 2 and 4 filled, column 2 wins.
    if (columnSizes[selectedColumn] == 0 && heldCount == 0) {
      for (int i = 1; i < columnCount; i++) {
        if (selectedColumn - i >= 0 && columnSizes[selectedColumn - i] != 0) {
          result = (byte) (selectedColumn - i);
          return result;
        }

        if (selectedColumn + i < columnCount && columnSizes[selectedColumn + i] != 0) {
          result = (byte) (selectedColumn + i);

          return result;
        }
      }
    }

    return result;
  }

  static final void updateHint() {
    if (compactLayout) {
      hintKind = -1;
      return;
    }
    // Hints are checked in priority order: the first match wins, and -1 means none.
    if (gameMode != 12 && gameMode != 10) {
      if (hostState == 3) {
        hintKind = 0;
        return;
      }
      if (heldCount < 1 && quickThrow(false)) {
        hintKind = 1;
        return;
      }

      if (activeIndex < columnCount &&
          columnSizes[activeIndex] > 1 && heldCount == 0) {

        int topRow = columnSizes[activeIndex] - 1;
        int belowRow = columnSizes[activeIndex] - 2;

        if ((cardDeck[activeIndex][topRow][CARD] & FACE_UP) != 0) {
          // top card is one rank below the card under it and differs in bit 0x10
          if (((cardDeck[activeIndex][topRow][VALUE] & 0x0f) == ((cardDeck[activeIndex][belowRow][VALUE] & 0x0f) - 1))
              && ((cardDeck[activeIndex][topRow][VALUE] & 0x10) != (cardDeck[activeIndex][belowRow][VALUE] & 0x10))) {
            hintKind = 2;
            return;
          }
        } else if (heldCount < 1) {
          hintKind = 6;
          return;
        }
      }

      // Hint 3 is the drop back onto the source column. Hint 7 below makes the same rank test for
      // any other column.
      if (activeIndex < columnCount && gameMode != 12 && gameMode != 10 &&
          cursorSlot >= 0 && cursorSlot < columnCount && cursorSlot == lastCard &&
          columnSizes[activeIndex] > 0 && heldCount > 0) {
        int topRow = columnSizes[activeIndex] - 1;
        if (((heldCards[0] & 0x0f) == ((cardDeck[activeIndex][topRow][VALUE] & 0x0f) - 1))
            && ((heldCards[0] & 0x10) != (cardDeck[activeIndex][topRow][VALUE] & 0x10))) {
          hintKind = 3;
          return;
        }
      }

      if (activeIndex < columnCount && heldCount < 1 && collapsedCounts[activeIndex] > 0) {
        hintKind = 4;
        return;
      }

      if ((activeIndex < columnCount || activeIndex == 72 && cardLayout == 0) && heldCount < 1) {
        hintKind = 5;
        return;
      }

      if (activeIndex == 72 && cardLayout != 0) {
        hintKind = 6;
        return;
      }

      if (activeIndex < columnCount && gameMode != 12 && gameMode != 10 &&
          cursorSlot >= 0 && cursorSlot < columnCount && cursorSlot != lastCard &&
          columnSizes[activeIndex] > 0 && heldCount > 0) {
        int topRow = columnSizes[activeIndex] - 1;
        if (((heldCards[0] & 0x0f) == ((cardDeck[activeIndex][topRow][VALUE] & 0x0f) - 1))
            && ((heldCards[0] & 0x10) != (cardDeck[activeIndex][topRow][VALUE] & 0x10))) {
          hintKind = 7;
          return;
        }
      }
    } else if (gameMode == 12) {
      if (activeIndex == 72 && cardLayout != 0) {
        hintKind = 6;
        return;
      }

      if ((activeIndex < columnCount || activeIndex == 72 && cardLayout == 0) && cardBack != 0) {
        byte a = lastActionPair[0];
        int rank1 = 0;
        if (a < columnCount)
          rank1 = cardDeck[a][columnSizes[a] - 1][VALUE] & 0x0f;
        else
          rank1 = handCards[cursorIndex][VALUE] & 0x0f;

        int rank2 = 0;
        if (activeIndex < columnCount) {
          rank2 = cardDeck[activeIndex][columnSizes[activeIndex] - 1][VALUE]
               & 0x0f;
        } else {
          rank2 = handCards[cursorIndex][VALUE] & 0x0f;
        }

        // The hint fires when the two ranks sum to 13, for example 6 and 7.
        if (rank1 + rank2 == 13) {
          hintKind = 5;
          return;
        }
      }
      if ((activeIndex < columnCount || activeIndex == 73) && cardBack != 0) {
        hintKind = 9;
        return;
      }
    } else if (gameMode == 10) {
      if (activeIndex == 72 && cardLayout != 0) {
        hintKind = 6;
        return;
      }

      if (activeIndex < columnCount) {
        int topRow = columnSizes[activeIndex] - 1;
        // The hand card must be one rank above or below the column's top card.
        if (cursorIndex > 0 && topRow >= 0 &&
            (((handCards[cursorIndex][VALUE] & 0x0f) == ((cardDeck[activeIndex][topRow][VALUE] & 0x0f) - 1))
             || ((handCards[cursorIndex][VALUE] & 0x0f) == ((cardDeck[activeIndex][topRow][VALUE] & 0x0f) + 1)))) {
          hintKind = 8;
          return;
        }
      }
    }
    hintKind = -1;
  }

  static final void drawHint(Graphics graphics) {
    if (hintKind == -1)
      return;
    if (hintShownCounts == null) {
      // Ten counters cover hintKind 0..9, matching labels 151..160.
      hintShownCounts = new int[10];
    }
    // Counting only when idleTicks is exactly 16 counts each showing once rather than every frame.
    if (idleTicks == 16) {
      hintShownCounts[hintKind]++;
    }
    // each hint is shown only a limited number of times
    if (hintShownCounts[hintKind] > 5)
      return;
    int len = 128 - LocaleSettings.hintBoxX - 2;
    graphics.setClip(0, 0, 128, 116);

    graphics.setColor(0x00ffffef);
    graphics.fillRect(LocaleSettings.hintBoxX, 100 - LocaleSettings.hintBoxHeight, len, LocaleSettings.hintBoxHeight);
    graphics.setColor(0x00000000);
    graphics.drawRect(LocaleSettings.hintBoxX, 100 - LocaleSettings.hintBoxHeight, len, LocaleSettings.hintBoxHeight);
    // wrap text
    fontMedium.drawMultilineText(graphics, fontMedium.wrapText(strings[151 + hintKind], len),
        LocaleSettings.hintBoxX + (len >> 1) + 1, 100 - (LocaleSettings.hintBoxHeight >> 1), 3);
  }

  static final void checkAutoTurn() {
    // lastTickMark stops a second save for the same credits even when another 100-tick boundary
    // comes first.
    if (gameState == 2 && heldCount == 0 && lastTickMark != credits && animTick % 100 == 0) {
      lastTickMark = credits;
      if ((optionFlags & 8) != 0) {
        saveGame((byte) 5);
      } else saveGame((byte) 9);
    }
  }

  void initClouds() {
    int cloudIndex = 0;
    cloudCursor = 0;
    random = new Random(System.currentTimeMillis());
    for (int step = 0; step < 8; step++) {
      for (int line = 0; line < 20; line++) {
        int lineShift = line - 10;
        if (lineShift < 0)
          lineShift = -lineShift;
        int lineCurve = lineShift * lineShift;
        cloudPoints[cloudIndex++] = Math.abs(random.nextInt() % 50) + 20 * step + lineCurve;
        cloudPoints[cloudIndex++] = Math.abs(random.nextInt() % 50) + 20 * step + lineCurve;
      }
    }
    random = null;
  }

  void drawClouds(int max, int invert, Graphics gfx) {
    int cloudIndex = 0;
    for (int step = 0; step < max; step++) {
      gfx.setColor(bandColors[step]);
      for (int line = 0; line < 20; line++) {
        int xLeft = cloudPoints[cloudIndex++] - invert * 10;
        // invert pushes both ends outward by 10 pixels per unit. A line is drawn only while its
        // ends have not crossed.
        int xRight = 128 - cloudPoints[cloudIndex++] + invert * 10;
        if (xLeft < xRight)
          gfx.drawLine(xLeft, 50 + line, xRight, 50 + line);
      }
    }
  }

  void drawOverlay(Graphics g) {
    // Frame 10 clears the screen and rebuilds the cloud insets before any band is drawn.
    if (introFrame == 10) {
      g.setColor(0);
      g.fillRect(0, 0, 128, 116);
    }
    if (introFrame == 10)
      initClouds();
    // The strip y 38..77 is cleared each frame so the previous frame's bands do not remain.
    if (introFrame >= 11 && introFrame <= 19) {
      g.setColor(0);
      g.fillRect(0,
          38,
          128,
          40);
    }

    if (introFrame >= 11 && introFrame <= 14) {
      // Frames 11..14 add two bands at a time (2, 4, 6, 8) while the outward push shrinks through
      // 7, 5, 3, 1. bandColors has 8 entries, so the band count may not exceed 8.
      int index = (introFrame - 10) * 2;
      drawClouds(index, 9 - index, g);
    }
    if (introFrame >= 15 && introFrame <= 18) {
      // Frames 15..18 redraw 2..8 bands with the push growing to match.
      int index = (introFrame - 14) * 2;
      drawClouds(index, index, g);
    }

    if (introFrame == 19)
      g.drawImage(splashImage, (128 - splashImage.getWidth()) >> 1, 46, 0);
  }

  static final void drawPanelBackground(Graphics g, int centerX, int baseY, int width, int height) {
    g.setColor(9, 9, 51);
    // The height spans highlightAbove above baseY to highlightBelow below it.
    g.fillRect(centerX - (LocaleSettings.menuBoxWidth >> 1), baseY - LocaleSettings.highlightAbove,
        LocaleSettings.menuBoxWidth - 1, LocaleSettings.highlightBelow + LocaleSettings.highlightAbove);
  }

  private void initialize() throws Exception {

  }

    public static void quickThrowStep() {
        System.out.println(new StringBuffer().append("Quick throwm anim Or ").append(cursorSlot).append(" Dest ").append(activeIndex)
                .toString());
        if (timer == 7) {
            pickUpCard(cursorSlot);
            dropCard(activeIndex);
            // debugMode is static, so the path chosen on the first frame (timer 7) holds for the
            // rest of this animation. When quickThrow(false) finds another card that could go up,
            // timer jumps to 2 and only the short two-frame path below runs.
            debugMode = quickThrow(false);
            pickUpCard(activeIndex);
            dropCard(cursorSlot);
            if (debugMode) {
                timer = 2;
            }
        }
        if (!debugMode) {
            switch (timer) {
                case 1:
                    foundationAnimation.fixedImage = -1;
                    foundationAnimation.setSequence(0);
                    // activeIndex encodes the foundation as (suit << 4) + 8, so >> 4 gives back
                    // the suit. For example, suit 2 gives 40, and 40 >> 4 is 2. That is the
                    // foundation column.
                    foundationAnimation.setPosition(anchorX + (activeIndex >> 4) * (cardWidth + cellSpacing), anchorY + 10);
                    break;
                case 2:
                    dropCard(activeIndex);
                    focusedIndex = activeIndex;
                    break;
                case 3:
                    pickUpCard(activeIndex);
                    focusedIndex = activeIndex;
                    break;
                case 4:
                    foundationAnimation.setPosition(anchorX + (activeIndex >> 4) * (cardWidth + cellSpacing), anchorY + 10);
                    dropCard(activeIndex);
                    focusedIndex = activeIndex;
                    break;
                case 7:
                    foundationAnimation.fixedImage = -1;
                    foundationAnimation.setSequence(1);
                    computeCellPosition(cursorSlot);
                    foundationAnimation.setPosition(cellX, cellY);
                    soundManager.playSound(9);
                    // falls through
                case 5:
                    pickUpCard(cursorSlot);
                    focusedIndex = cursorSlot;
                    break;
                case 6:
                    dropCard(cursorSlot);
                    focusedIndex = cursorSlot;
                    break;
                default:
                    break;
            }
        } else {
            switch (timer) {
                case 1:
                    dropCard(activeIndex);
                    focusedIndex = activeIndex;
                    break;
                case 2:
                    pickUpCard(cursorSlot);
                    focusedIndex = cursorSlot;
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
        cardAnimation.paint(graphics);
        foundationAnimation.paint(graphics);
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
                soundManager.playSound(9);
            }
        } else if (timer > 2) {
            for (int i = 0; i < cardBack; i++) {
                animX[i] += stepX[i];
                animY[i] += stepY[i];
            }
            renderFrame();
            for (int i = 0; i < cardBack; i++) {
                drawCard((byte) (heldCards[i] - 1), animX[i], animY[i], false);
            }
        } else if (timer == 0) {
            for (int i = 0; i < cardBack; i++) {
                // Discarded cards are appended to cardRanks at stockSize. undoDiscardStep takes
                // the last count entries back from the same end.
                cardRanks[stockSize++] = heldCards[i];
                // undoDiscardStep subtracts the same amount per card, so both must use the same
                // levelIndex and colorIndex.
                roundCash += priceMultipliers[levelIndex] * power(10, colorIndex);
            }
            if (gameMode != 12) {
                soundManager.playSound(9);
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
                    cardX[slot] = gridStartX + (pile != 72 ? 0 : cardWidth + handGap);
                    cardY[slot] = anchorY;
                }
            }
            for (byte slot = 0; slot < queuedEvents[activePile][2]; slot++) {
                // Steps use the same formula as discardStep but are subtracted, so the cards
                // travel back from (108, 1) toward their landing spots.
                heldCards[slot] = cardRanks[stockSize + slot - queuedEvents[activePile][2]];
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
                drawCard((byte) (heldCards[i] - 1), animX[i], animY[i], false);
            }
        } else if (timer == 0) {
            for (byte slot = 0; slot < queuedEvents[activePile][2]; slot++) {
                // Slot 0 returns to the record's first pile and every later slot to the second,
                // mirroring how discardStep wrote the record.
                restoreCard(queuedEvents[activePile][slot == 0 ? 0 : 1], slot);
                renderFrame();
                roundCash -= priceMultipliers[levelIndex] * power(10, colorIndex);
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
            if (top >= 0 && (cardDeck[pile][top][CARD] & FACE_UP) != FACE_UP) {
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
                    cardDeck[selectedColumn][topIndex][CARD] = 1;
                } else {
                    autoSpinOn = false;
                    cardDeck[selectedColumn][topIndex][CARD] = 1;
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
                cardDeck[selectedColumn][topIndex][CARD] = 0;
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
            if ((cardDeck[pile][columnSizes[pile] - 1][CARD] & 4) == 0) {
                // At most two cards can be selected. lastActionPair keeps their piles in selection
                // order.
                if (cardBack < 2) {
                    cardDeck[pile][columnSizes[pile] - 1][CARD] |= 4;
                    cardBack++;
                    lastActionPair[cardBack - 1] = pile;
                    cardX[cardBack - 1] = dragX - 5;
                    cardY[cardBack - 1] = dragY - 7;
                }
            } else {
                cardDeck[pile][columnSizes[pile] - 1][CARD] &= ~4;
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
            // Pile 73 means the hand card just below the cursor (cursorIndex - 1). It is handled
            // through the cardLayout 1 path and recorded as 73 again via pile + 1.
            if (pile == 73) {
                pile = 72;
                cardLayout = 1;
            }
            if (cardLayout == 0) {
                if ((handCards[cursorIndex][CARD] & 1) != 0) {
                    if ((handCards[cursorIndex][CARD] & 4) == 0) {
                        if (cardBack < 2) {
                            handCards[cursorIndex][CARD] |= 4;
                            cardBack++;
                            lastActionPair[cardBack - 1] = pile;
                            cardX[cardBack - 1] = dragX - 5;
                            cardY[cardBack - 1] = dragY - 7;
                        }
                    } else {
                        handCards[cursorIndex][CARD] &= ~4;
                        cardBack--;
                        if (cardBack > 0 && lastActionPair[0] == pile) {
                            lastActionPair[0] = lastActionPair[1];
                            cardX[0] = cardX[1];
                            cardY[0] = cardY[1];
                        }
                        lastActionPair[cardBack] = -1;
                    }
                }
            } else if ((handCards[cursorIndex - 1][CARD] & 4) == 0) {
                if (cardBack < 2) {
                    handCards[cursorIndex - 1][CARD] |= 4;
                    cardBack++;
                    lastActionPair[cardBack - 1] = (byte) (pile + 1);
                    cardX[cardBack - 1] = dragX - 5;
                    cardY[cardBack - 1] = dragY - 7;
                }
            } else {
                handCards[cursorIndex - 1][CARD] &= ~4;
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
            if (cardValue(lastActionPair[0]) == 13) {
                advanceRequested = true;
                handleEvent((byte) 24);
            } else if (compactLayout && itemInfo[activeRow][0] == 2 && itemInfo[activeRow][2] == 53) {
                advanceTutorial();
            }
        } else if (cardBack == 2) {
            // For example, 6 + 7 or 12 + 1. Event 24 fires either way; only a valid pair sets
            // advanceRequested.
            if (cardValue(lastActionPair[0]) + cardValue(lastActionPair[1]) == 13) {
                advanceRequested = true;
            } else {
                setHostState((byte) 1);
            }
            handleEvent((byte) 24);
        }
    }

    public static void restoreCard(byte pile, byte slot) {
        if (pile < columnCount) {
            cardDeck[pile][columnSizes[pile]][VALUE] = heldCards[slot];
            cardDeck[pile][columnSizes[pile]][CARD] = 3;
            columnSizes[pile]++;
            faceUpDeal = true;
        } else {
            wasteCount++;
            int i;
            // Shifts hand cards up one to open the cursor position, moving only entries whose
            // predecessor has bit 0 set. When the cursor is at or past the last entry, the card is
            // added at the end.
            for (i = wasteCount - 1; i > cursorIndex; i--) {
                if ((handCards[i - 1][CARD] & 1) != 0) {
                    handCards[i][VALUE] = handCards[i - 1][VALUE];
                    handCards[i][CARD] = handCards[i - 1][CARD];
                }
            }
            handCards[i][VALUE] = heldCards[slot];
            handCards[i][CARD] = 3;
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
            heldCards[slot] = cardDeck[pile][columnSizes[pile] - 1][VALUE];
            cardDeck[pile][columnSizes[pile] - 1][CARD] = 0;
            cardDeck[pile][columnSizes[pile] - 1][VALUE] = 0;
            columnSizes[pile]--;
            highlightAll = true;
        } else {
            // 72 takes the card at the cursor and 73 the one below it. Later cards close the gap,
            // and the freed last entry is zeroed.
            byte handIndex = pile == 72 ? cursorIndex : (byte) (cursorIndex - 1);
            heldCards[slot] = handCards[handIndex][VALUE];
            for (int i = handIndex; i < wasteCount - 1; i++) {
                handCards[i][VALUE] = handCards[i + 1][VALUE];
                handCards[i][CARD] = handCards[i + 1][CARD];
            }
            handCards[wasteCount - 1][VALUE] = 0;
            handCards[wasteCount - 1][CARD] = 0;
            wasteCount--;
            // After taking the card below the cursor, the cursor moves down to stay on the same
            // card.
            if (pile == 73) {
                cursorIndex--;
            }
            tickCounter();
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
            if (wasteCount > 0 && (handCards[cursorIndex][VALUE] & 0xf) == 13) {
                return false;
            }
            // Reads columnSizes[7], so these arrays need at least eight piles.
            if (columnSizes[7] == 1 && columnSizes[6] == 1 && (cardDeck[7][columnSizes[7] - 1][VALUE] & 0xf) != 13 && cursorIndex == 0) {
                return true;
            }
            for (int pile = 0; pile < 7; pile++) {
                // A pile's top counts as free only for pile 6, or when the pile holds more cards
                // than the next one.
                if (columnSizes[pile] > 0 && (pile != 6 && columnSizes[pile] > columnSizes[pile + 1] || pile == 6)) {
                    if (wasteCount > 0 && ((cardDeck[pile][columnSizes[pile] - 1][VALUE] & 0xf) + (handCards[cursorIndex][VALUE] & 0xf) == 13
                            || (cardDeck[pile][columnSizes[pile] - 1][VALUE] & 0xf) == 13)) {
                        return false;
                    }
                    if ((cardDeck[pile][columnSizes[pile] - 1][VALUE] & 0xf) == 13) {
                        return false;
                    }
                    if (pile != 6) {
                        for (int other = pile + 1; other < 7; other++) {
                            if (columnSizes[other] > 0 && (other != 6 && columnSizes[other] > columnSizes[other + 1] || other == 6)
                                    && (cardDeck[pile][columnSizes[pile] - 1][VALUE] & 0xf) + (cardDeck[other][columnSizes[other] - 1][VALUE] & 0xf) == 13) {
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
            return cardDeck[pile][columnSizes[pile] - 1][VALUE] & 0xf;
        }
        if (pile == 72) {
            return handCards[cursorIndex][VALUE] & 0xf;
        }
        return handCards[cursorIndex - 1][VALUE] & 0xf;
    }

    // Looks for a card that can go to a foundation; moves it when perform is set
    public static boolean quickThrow(boolean perform) {
        System.out.println(new StringBuffer().append("quick throw ").append(columnSizes[1]).toString());
        if (gameMode == GM_TRIPEAKS) {
            for (byte pile = 0; pile < columnCount; pile++) {
                // In gameMode 9 this branch only acts when perform is set, so a probe (perform
                // false) never returns true from this loop.
                if (columnSizes[pile] > 0 && (cardDeck[pile][columnSizes[pile] - 1][CARD] & FACE_UP) == 0 && (cardDeck[pile][columnSizes[pile] - 1][CARD] & 1) != 0 && perform) {
                    cardDeck[pile][columnSizes[pile] - 1][CARD] = 3;
                    focusedIndex = pile;
                    queuedEvents[activePile][0] = pile;
                    queuedEvents[activePile][1] = pile;
                    queuedEvents[activePile][2] = 1;
                    pushUndo();
                    renderFrame();
                    endPending = true;
                    if (compactLayout) {
                        advanceTutorial();
                    }
                    return true;
                }
            }
        }
        for (byte pile = 0; pile < columnCount; pile++) {
            if (columnSizes[pile] != 0) {
                int suit = (cardDeck[pile][columnSizes[pile] - 1][VALUE] & 0x30) >> 4;
                int top = columnCounts[suit] - 1;
                // Foundation rule: an empty foundation takes only an ace (rank 1). Otherwise the
                // whole card byte must equal the foundation top plus one, meaning same suit bits
                // and one rank higher. Unless compactLayout is set, a non-ace also needs both
                // neighbouring suits, (suit+1)%4 and (suit+3)%4, to hold at least top cards. For
                // example, a 5 going onto A–4 (top 3) needs three cards in each neighbour.
                if ((top < 0 && (cardDeck[pile][columnSizes[pile] - 1][VALUE] & 0xf) == 1
                        || top >= 0 && cardDeck[pile][columnSizes[pile] - 1][VALUE] == foundationCards[suit][top][VALUE] + 1)
                        && (compactLayout || top < 0 || columnCounts[(suit + 1) % 4] >= top && columnCounts[(suit + 3) % 4] >= top)) {
                    if (perform) {
                        previousKey = cursorSlot;
                        // The source goes in cursorSlot: a pile index, 72 for the hand, or 74+slot
                        // for a reserve slot. previousKey keeps the earlier value.
                        activeIndex = (byte) ((suit << 4) + 8);
                        cursorSlot = pile;
                        handleEvent((byte) 31);
                    }
                    return true;
                }
            }
        }
        if (gameMode == GM_TRIPEAKS) {
            if (cursorIndex < 24 && cursorIndex >= 0) {
                int suit = (handCards[cursorIndex][VALUE] & 0x30) >> 4;
                int top = columnCounts[suit] - 1;
                if (top < 0 && (handCards[cursorIndex][VALUE] & 0xf) == 1
                        || top >= 0 && handCards[cursorIndex][VALUE] == foundationCards[suit][top][VALUE] + 1 && columnCounts[(suit + 1) % 4] >= top && columnCounts[(suit + 3) % 4] >= top) {
                    if (perform) {
                        previousKey = cursorSlot;
                        activeIndex = (byte) ((suit << 4) + 8);
                        cursorSlot = 72;
                        handleEvent((byte) 31);
                    }
                    return true;
                }
            }
        } else if (gameMode == GM_AGNES_SOREL) {
            for (byte slot = 0; slot < 4; slot++) {
                if ((reserveSlots[slot][CARD] & 1) != 0) {
                    int suit = (reserveSlots[slot][VALUE] & 0x30) >> 4;
                    int top = columnCounts[suit] - 1;
                    if (top < 0 && (reserveSlots[slot][VALUE] & 0xf) == 1 || top >= 0 && reserveSlots[slot][VALUE] == foundationCards[suit][top][VALUE] + 1
                            && columnCounts[(suit + 1) % 4] >= top && columnCounts[(suit + 3) % 4] >= top) {
                        if (perform) {
                            previousKey = cursorSlot;
                            activeIndex = (byte) ((suit << 4) + 8);
                            cursorSlot = (byte) (74 + slot);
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
            if (columnSizes[pile] > 0 && ((cardDeck[pile][columnSizes[pile] - 1][VALUE] & 0xf) == (handCards[cursorIndex][VALUE] & 0xf) + 1
                    || (cardDeck[pile][columnSizes[pile] - 1][VALUE] & 0xf) == (handCards[cursorIndex][VALUE] & 0xf) - 1)) {
                return false;
            }
        }
        return true;
    }

    public static boolean canPlayOnHand() {
        // False once the cursor is past the last hand card. cursorSlot must name a non-empty pile
        // here.
        if (cursorIndex == wasteCount) {
            return false;
        }
        if ((cardDeck[cursorSlot][columnSizes[cursorSlot] - 1][VALUE] & 0xf) != (handCards[cursorIndex][VALUE] & 0xf) + 1
                && (cardDeck[cursorSlot][columnSizes[cursorSlot] - 1][VALUE] & 0xf) != (handCards[cursorIndex][VALUE] & 0xf) - 1) {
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
                heldCount = 0;
                newGame = true;
                updateTarget(lastCard);
            }
        } else {
            activeIndex = origin;
            if (activeIndex == 72) {
                if (gameMode == 12 && lastActionPair[0] == 72) {
                    toggleSelection(lastActionPair[0]);
                }
                cardLayout = 0;
                activeIndex = 72;
                updateTarget(lastCard);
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
            // card's flags to 3. Undo puts them back to 1; its record is a turn, so replayMove below
            // runs the turn animation, whose end clears autoSpinOn.
            if (endPending) {
                if (queuedEvents[activePile][0] < columnCount && columnSizes[queuedEvents[activePile][0]] > 0) {
                    cardDeck[queuedEvents[activePile][0]][columnSizes[queuedEvents[activePile][0]] - 1][CARD] = 1;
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
        dialogArrows = null;
        cardAnimation = null;
        characterSprite = null;
        levelBanner = null;
        hostAnimation = null;
        hostSprites = null;
        hostOverlay = null;
        menuLayer = null;
        backButton = null;
        zoomSprite = null;
        foundationAnimation = null;
        particleSprite = null;
        cardSprites = null;
        popupWidget = null;
        // inputMode is 1 while game sprites are released and 0 once loadGameResources has run.
        inputMode = 1;
        System.gc();
    }

    public static void loadGameResources() {
        dialogArrows = new SpriteSheet("/dialog_arrow");
        characterSprite = new SpriteSheet();
        characterSprite.loadWithFlags("/hand", true, false);
        characterSprite.buildCacheImages(0, 0, -1, -1);
        cardAnimation = new Sprite(characterSprite);
        levelBanner = new SpriteSheet();
        levelBanner.loadWithFlags("/backgrounds", true, false);
        levelBanner.setPalette(colorIndex);
        levelBanner.buildCacheImages(colorIndex, 0, -1, -1);
        // With compactLayout, hostAnimation and hostOverlay stay null.
        if (!compactLayout) {
            hostSprites = new SpriteSheet();
            hostSprites.loadWithFlags(new StringBuffer().append("/croupier").append(colorIndex).toString(), true, false);
            hostSprites.buildCacheImages(0, 0, -1, -1);
            // colorIndex must be 0–3. For example, 116 - 44 = 72 places the croupier 44 pixels
            // above the 116-pixel play area's bottom.
            hostY = 116 - croupierY[colorIndex];
            hostAnimation = new Sprite(hostSprites);
            hostAnimation.setPosition(-1, hostY);
            menuLayer = new SpriteSheet();
            menuLayer.loadWithFlags("/zzz", true, false);
            hostOverlay = new Sprite(menuLayer);
            hostOverlay.fixedImage = -1;
            hostOverlay.fixedFrame = -1;
            hostOverlay.setSequence(0);
            hostOverlay.setPosition(14, hostY);
        }
        backButton = new SpriteSheet();
        backButton.loadWithFlags("/ingame_menu", true, false);
        backButton.buildCacheImages(0, 0, -1, -1);
        zoomSprite = new SpriteSheet();
        zoomSprite.loadWithFlags("/zoomin", true, false);
        particleSprite = new SpriteSheet();
        particleSprite.loadWithFlags("/particles", true, false);
        particleSprite.buildCacheImages(0, 0, -1, -1);
        foundationAnimation = new Sprite(particleSprite);
        cardSprites = new SpriteSheet();
        cardSprites.loadWithFlags("/new_cardset", true, false);
        cardSprites.buildCacheImages(0, 0, -1, -1);
        cardSprites.buildCacheImages(2, 0, -1, -1);
        popupWidget = new Sprite(cardSprites);
        inputMode = 0;
        System.gc();
    }

    public static void loadMenuResources() {
        try {
            iconSprites = new SpriteSheet();
            iconSprites.loadWithFlags("/selectgame", true, false);
            iconSprites.buildCacheImages(0, 0, -1, -1);
            cursorSprite = new Sprite(iconSprites);
            cursorSprite.setPosition(29, 13);
            casinoBackground = new SpriteSheet();
            casinoBackground.loadWithFlags("/casino_bkg", true, false);
            casinoBackground.buildCacheImages(0, 0, -1, -1);
            betTokenSprite = new SpriteSheet();
            betTokenSprite.loadWithFlags("/casinoicons", true, false);
            betTokenSprite.buildCacheImages(0, 0, -1, -1);
            for (int i = 0; i < 4; i++) {
                levelSprites[i] = new SpriteSheet();
                levelSprites[i].loadWithFlags(new StringBuffer().append("/casino").append(i).toString(), true, false);
            }
            // The splash is loaded only once, until releaseMenuResources nulls it.
            if (splash == null) {
                splash = new SpriteSheet();
                splash.loadWithFlags("/splash", true, false);
            }
            backdropGraphics.setColor(0);
            backdropGraphics.fillRect(0, 0, 128, 116);
            if (splash != null) {
                splash.drawFrame(backdropGraphics, 0, 80, 80, 0, 0, 0);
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



    private static int frameCounter = 0;
    private static int unfoldStep = 0;
    private static int activeCollapsed = 0;
    static int lastKey = 0;
    static int showCount = 0;
    static int pendingTicks = 0;
    /** Language code loaded from the strings file. */
    static String language = null;
    static boolean hashPressed = false;
    static int counter = 0;
    static int pendingState = 0;
    public static String saveSuffix;
    public static boolean actionTriggered = false;
    static boolean enterPressed = true;
    static final int itemCount = 14;
    public static Hashtable cache = new Hashtable<>();
    public static int[] playerColors = {44337, 10236209, 10263601, 23213};
    public static boolean gameStarted = false;
    public static int scrollOffset = 0;
    public static Image logoImage;
    public static int scrollX = 0;
    public static int scrollY = 0;
    public static boolean paused = true;
    public static boolean visible = false;
    public static boolean hideFlag = false;
    public static boolean exitRequested = false;
    /** Copied by MidiSoundManager on each pass of its loop. */
    public static boolean gameFlag;
    public static long frameDelay = 10L;
    public static boolean soundOn = true;
    public static byte lastScreen = 2;
    public static int savedTimer;
    public static String appVersion;
    public static boolean betPlaced;
    public static boolean[] helpShown = new boolean[4];
    public static int[] keyQueue;
    public static int keyCount = 0;
    /**
     * Must match the keyQueue length created in the constructor.
     */
    public static final int keyQueueSize = 10;
    public static byte swapsLeft;
    public static byte colorIndex;
    public static byte tableChoice;
    public static byte prevMenuIndex;
    public static boolean randomTable;
    public static byte currentTable = 0;
    public static int[] backgroundColors = {44337, 10236209, 10263601, 23213};
    public static SpriteSheet[] levelSprites = new SpriteSheet[4];
    public static SpriteSheet jackpotSprite = null;
    public static SpriteSheet keysScreen;
    public static SpriteSheet titleSplash = null;
    public static boolean returnPending;
    public static boolean compactLayout;
    public static boolean animating;
    public static boolean altMode;
    public static int selectedIndex;
    public static int bonusValue;
    public static boolean tableUnlocked;
    public static boolean roundStarted;
    public static boolean dealing;
    public static boolean showHelp;
    public static boolean autoPlay;
    public static boolean waiting;
    public static boolean hasWon;
    public static boolean resumeGame;
    public static boolean saved;
    public static byte queuedAction;
    public static byte defaultAction;
    public static SpriteSheet menuSprite;
    public static SpriteSheet fontSmall;
    public static SpriteSheet fontMedium;
    public static SpriteSheet fontBig;
    public static SpriteSheet titleSprite;
    public static SpriteSheet frameSprite;
    public static SpriteSheet buttonSprite;
    public static SpriteSheet hostSprites;
    public static SpriteSheet arrowSprite;
    public static SpriteSheet panelSprite;
    public static SpriteSheet scrollArrows;
    public static SpriteSheet iconSprites;
    public static SpriteSheet gameSelectItems;
    public static SpriteSheet infoPanel;
    public static SpriteSheet chipStackSprite;
    public static SpriteSheet wheelSprite;
    public static SpriteSheet ballSprite;
    public static SpriteSheet digitSprite;
    public static SpriteSheet scoreSprite;
    public static SpriteSheet resultBackground;
    public static SpriteSheet cardSprites;
    public static SpriteSheet borderSprite;
    public static SpriteSheet bulbSprite;
    public static SpriteSheet effectSprite;
    public static Sprite hostOverlay;
    public static Sprite hostAnimation;
    public static Sprite cardAnimation;
    public static Sprite foundationAnimation;
    public static Sprite popupWidget;
    public static Sprite brokeWidget;
    public static Sprite betPanel;
    public static Sprite messagePanel;
    public static Sprite optionsPanel;
    public static String[] strings;
    public static String[] itemNames;
    public static byte gameMode;
    public static Image splashImage;
    public static Image frameImage;
    public static Image backdropImage;
    public static Graphics graphics;
    public static Graphics backdropGraphics;
    private static MidiSoundManager soundManager = null;
    public static int currentSound = 0;
    public static int placementCount;
    public static int betStage;
    public static int lastWin;
    public static int highScore;
    public static int jackpot;
    public static boolean showCredits;
    public static long startTime;
    public static int animDirection;
    public static int animFrame;
    public static int[] frameBuf;
    public static int[] anchorPoints = {76, 80, 52, 124, 98, 124};
    public static int[] leftPoints = {50, 95, 74, 135, 101, 95};
    public static int[] rightPoints = {101, 95, 50, 95, 74, 135};
    public static int[] playerOrder = {0, 1, 2};
    public static int[][] speechBoxes = {{37, 62, 53}, {37, 69, 46}, {38, 83, 31}, {38, 77, 37}, {40, 69, 44}, {40, 83, 30},
            {35, 83, 31}, {35, 55, 59}};
    public static int[] rankThresholds = {33, 66, 100, 200, 400, 800};
    public static int[] maxItemCounts = {5, 4, 4, 4, 3, 3, 2, 2};
    public static boolean[] tableIntroSeen;
    public static boolean[] unlockedTables;
    public static int[] levelPrizes = {0, 1000, 10000, 100000};
    public static int[] levelIds = {10, 11, 12, 9};
    public static int[] croupierY = {44, 44, 44, 44};
    public static int hostY;
    public static int[] scores = {0, 0, 0, 0, 0};
    public static int[] playCounts;
    public static int[] attemptCounts;
    public static byte levelIndex;
    public static int[] priceMultipliers = {3, 4, 5, 6, 8, 10, 13, 16, 20};
    public static int[] pricingPrefix = {10, 20, 35, 50, 65, 80, 100, 115, 135};
    public static int[] bonusDivisors = {200, 200, 330, 330};
    public static int[][] stateSequences = {{18, 7, 144, 10, 8, 9, 19, 1, 2}, {3, 4, 5, 6}, {11, 12, 15, 8, 9, 19},
            {25, 26, 44, 27, 40, 100}, {16, 20, 21, 22, 23, 172, 43, 70, 100}, {11, 13}, {145, 146, 147, 148, 149},
            {25, 26, 44, 27, 100}};
    /**
     * Each pair is the first and last index of the matching stateSequences row, as if the rows
     * were laid end to end. Row 0 has 9 entries (0..8), row 1 has 4 (9..12), and so on up to row 7
     * at 41..45.
     */
    public static byte[][] itemRanges = {{0, 8}, {9, 12}, {13, 18}, {19, 24}, {25, 33}, {34, 35}, {36, 40}, {41, 45}};
    public static byte[] cardCodes = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27,
            28, 29, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60,
            61};
    /**
     * Every cardCodes entry is below this count.
     */
    public static final byte cardCodeLimit = 62;
    public static byte[][] cursorWobble = {{0, 0}, {0, 0}, {0, -1}, {0, -1}, {0, -1}, {0, 0}, {0, 0}, {0, 0}};
    /** States in which queued keys are consumed one at a time. */
    public static final boolean[] validCodes = {false, false, true, false, false, false, false, false, false, false, false,
            true, true, false, true, true, true, true, true, true, true, false, false, false, false, true, true, false,
            true, false, false, false, true, true, true, true, true, true, true, true, true, true, true, false, false,
            true, true, true, true, true, true, false, false, false, false, false, false, false};
    /** Current state of the application. */
    public static byte gameState;
    public static byte helpOrigin;
    public static byte pendingScreen;
    public static cGameMIDlet app;
    public static byte cursorPos;
    public static byte activeRow;
    public static byte activeColumn;
    public static byte[][] itemInfo;
    public static byte repeatCounter;
    public static byte[][] queuedEvents;
    public static byte reservePos;
    public static byte activePile;
    public static byte[] columnCounts;
    public static byte[] columnSizes;
    public static boolean[] cardAvailable;
    public static byte[][] reserveSlots;
    public static byte[][] handCards;
    public static byte[][][] cardDeck;
    public static byte columnCount;
    public static byte[][][] foundationCards;
    public static byte[] cardRanks;
    public static byte[] heldCards;
    public static byte emptyCount;
    public static byte cardBack;
    public static byte[] lastActionPair;
    public static byte cursorIndex;
    public static byte wasteCount;
    public static byte swapCursor;
    public static byte openCardCount;
    public static byte stockSize;
    public static int[] selectionOrder;
    public static int[] columnOffsets;
    public static byte[] collapsedCounts;
    public static byte[] runLengths;
    public static int targetCards;
    public static Random random;
    public static byte deckRemaining;
    public static int animTick;
    public static int animSteps;
    public static int timer;
    public static int actionCode;
    public static byte aniType;
    public static byte focusedIndex;
    public static byte repaintFlag;
    public static byte introShown;
    public static byte dragVisible;
    public static byte hostDirty;
    public static byte hostState;
    public static byte hintRow;
    public static byte blinkCount;
    public static boolean bonusAwarded;
    public static byte cursorMode;
    public static byte heldCount;
    public static byte curLimit;
    public static byte opSorted;
    public static byte cursorSlot;
    public static byte activeIndex;
    public static byte animFrames;
    public static int cursorX;
    public static int cursorY;
    public static int targetX;
    public static int targetY;
    public static int dragX;
    public static int dragY;
    public static int startX;
    public static int startY;
    public static int destX;
    public static int destY;
    public static byte lastCard;
    public static byte fromWaste;
    public static byte cardLayout;
    public static int credits = 100;
    public static int roundCash;
    public static int clockSeconds;
    public static byte timerMode;
    public static int hintIndex;
    public static byte flipCount;
    public static byte lastState;
    public static byte lastSubState;
    public static byte optionFlags;
    public static byte menuScreen;
    public static byte pageIndex;
    public static byte inputMode = -1;
    public static String message;
    public static byte messageType = 0;
    public static int selectionDepth = 0;
    public static boolean returnToPause;
    public static boolean autoMode;
    public static boolean gameInProgress;
    public static boolean gameLost;
    public static int lastMoveMode;
    public static boolean noMoves;
    public static int moveTimer;
    public static boolean autoFinish;
    public static int lastPickPos = 0;
    public static int cardWidth;
    public static int cardHeight;
    public static int columnGap;
    public static int cellSpacing;
    public static int handGap;
    public static int gridOriginX;
    public static int gridOriginY;
    public static int anchorX;
    public static int freeBaseY;
    public static int gridStartX;
    public static int anchorY;
    public static int handOffset;
    public static int stackOffset;
    public static long frameStart;
    public static long elapsedTime;
    public static RecordStore recordStore = null;
    public static byte[] settingsBytes;
    public static byte[] statsBytes;
    public static byte[] careerSaveBytes;
    public static byte[] quickSaveBytes;
    private static boolean confirmPending = false;
    public static int recordId;
    public static int sequenceStep = 0;
    public static int tableCheatStep = 0;
    public static int[] animOffsets = {-1, -1, -1, -1, -1, 1};
    public static int[] moveDelays = {3, 3, 6};
    static int selectedSlot = -1;
    private static boolean endPending = false;
    long lastPaint;
    long paintTime;
    public static boolean firstRun = true;
    public static int menuScroll;
    public static int menuSize;
    public static byte savedWasteCount;
    public static int bonus;
    public static int roundTotal;
    public static int cardsPlaced;
    /* Menu labels (submenu options)*/
    public static String[] resultLines = null;
    public static String[] statLines = new String[16];
    static int[] itemCounts = {5, 5, 5, 7};
    static int[] hitBox = new int[4];
    public static byte resultMode;
    static boolean debugMode = false;
    public static int totalBet;
    public static int totalWin;
    public static int roundIndex;
    public static boolean roundOver;
    public static int endStep;
    public static boolean isSpinning;
    static private int endFrame = 92;
    static int endFrom;
    static int endTo;
    static int offsetX = 0;
    static int offsetY;
    static int slotY;
    static int cellCount;
    static int cellMax;
    static int bufPos;
    static int lineHeight;
    static int messageCount = 0;
    static int charIndex;
    static int charWidth;
    static short[] cosineTable = null;
    static boolean eventPending = false;
    private static int fpsCounter;
    private static int lastFrameTime;
    private static long timeBudget;
    static int hintKind = 0;
    // Time idle
    static int idleTicks = 0;
    static int[] hintShownCounts = null;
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
	public static boolean cardsSwapped;
	public static SpriteSheet hudSprites;
	public static SpriteSheet infoSprites;
	public static SpriteSheet bonusSprites;
	public static SpriteSheet tableSprites;
	public static Sprite cursorSprite;
	public static Sprite tableAnimator;
	public static byte[] layoutData;
	public static byte autoMove;
	public static byte boardDirty;
	public static byte creditsChanged;
	public static byte menuRequested;
	public static byte dealIndex;
	public static int textLineCount;
	static final boolean DEBUG = false;
    public static boolean hintsEnabled;
    public static boolean autoSpinOn;
    public static boolean actionPending;
    public static boolean newGame;
    public static boolean faceUpDeal;
    public static byte curPile;
    public static byte init;
    public static byte showGame;
    public static byte idleAction;
    public static byte careerGame;
    private static int spareCounter;
    public static boolean retryFlag;
    public static byte resultType;
    public static int menuItemIndex = 0;
    public static SpriteSheet levelBanner;
    public static SpriteSheet backButton;
    public static SpriteSheet betTokenSprite;
    public static boolean tutorialAdvance;
    public static byte panelSlot;
    public static byte bettingPhase;
    public static byte previousKey;
    public static int spinCount = 0;
    public static int frameCount;
    public static boolean advanceRequested;
	public static boolean highlightAll;
	public static SpriteSheet characterSprite;
	public static boolean[] aflag;
	public static byte dealMode;
	public static int dragOffset;
	static int pendingRound = 0;
    private static int stateChanged = 0;
    public static boolean newRecord;
    public static boolean fastMode;
    public static SpriteSheet endIcons;
    public static SpriteSheet deckSprites;
    public static SpriteSheet brokeSprite;
    public static int menuIndex;
    public static byte stockMode;
    public static int cellX;
    public static int cellY;
    public static int wobbleX;
    public static int wobbleY;
    public static int lastKeyCode;
	public static SpriteSheet menuLayer;
	public static byte tickFlag;

	public static final byte GM_TRIPEAKS = 9;
	public static final byte GM_AGNES_SOREL = 11;

	// Indexes into a card entry
	private static final byte CARD = 0;
	private static final byte VALUE = 1;
	/**
	 * A bit within the CARD byte, not an index.
	 */
	private static final byte FACE_UP = 0x02;
  public static SpriteSheet zoomSprite;
  public static SpriteSheet dialogArrows;
  static int cloudCursor;
    static int frameTotal = 0;
    public static boolean finished;
    public static SpriteSheet splash;
    public static SpriteSheet particleSprite;
    public static SpriteSheet casinoBackground;
    public static int pendingY;
    public static byte topIndex;
    public static int[] cardX;
    public static int[] cardY;
    public static int[] animX;
    public static int[] animY;
    public static int[] stepX;
    public static int[] stepY;
    public static int selectedColumn;

} // Class
