/*
 * Holds the whole state of a card game canvas on a 132x176 screen in static fields, and the
 * helpers that read and draw it. Card codes are read from tableau, waste, foundation and bonus
 * arrays through a slot number, sourceIndex, and drawn as a cursor icon showing rank and suit.
 * MIDI tracks play through a pool of javax.microedition.media players that share the currentTrack
 * and timing fields. updateHintState picks a hint type that drawHint then shows. A striped screen
 * transition depends on initStarPositions filling starPositions at stage 10 before stages 11 to 18
 * draw from it.
 */
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Nearly all state and helpers are static, so the board, fonts and audio can be reached without an
 * instance; only the three transition methods need an instance.
 */
public class SolitaireCanvas extends GameCanvas implements Runnable {

    // ========== Boolean flags ==========
    public static boolean active        = false;
    public static boolean gameOver2     = false;
    public static boolean running       = true;
    public static boolean dirty         = false;
    public static boolean muted         = false;

    public static long startTime        = 0L;
    public static boolean exiting       = false;

    public static String message;

    public static int[] backgroundColors = {95488, 10354688, 10387712, 14238};

    public static BitmapFont menu;

    public static boolean blocked;

    public static boolean dealing;
    /**
     * While dealing is set, getTileFlags uses this as the row index into the source column, and
     * drawCursorIcon uses it to place the icon vertically.
     */
    public static int     score;
    public static boolean bonusAwarded;
    public static boolean animating;
    public static boolean busy;
    public static boolean cueSet;
    /**
     * handleTap stores the tapped column here before selectSlot. A later tap compares it with the
     * tapped column to decide whether to swap source and target.
     */
    public static byte    lastSelected;

    // ========== Sprite fonts ==========
    public static BitmapFont  counterSprite;
    public static BitmapFont  doneSprite;
    public static BitmapFont  cardSprite;
    public static BitmapFont  iconSheet;
    public static BitmapFont  brokeSprite;
    public static BitmapFont  arrowSprite;
    public static Frame       chipPile;

    public static Frame  dealerAnim;
    public static String[] labels;
    public static byte   gameMode;

    public static Image   bgImage;
    public static Image   background;
    public static Graphics screenGraphics;

    // ========== MIDI player pool ==========
    private static Player[]       players      = new Player[19];
    static   InputStream[]        midiStreams   = new InputStream[19];
    private static ResourceLoader loader;

    /**
     * -1 when no track is loaded. playTrack sets it and stopTrack resets it.
     */
    static int  currentTrack   = -1;
    /**
     * Together with trackLengthMs this gives the estimated end time that waitForTrack compares
     * with the clock.
     */
    static long trackStartMs   = 0L;
    static long trackLengthMs  = 0L;

    public static int  scrollLine;
    public static int  animDir;
    public static int  animFrame;
    public static byte gameState;
    public static byte currentPileIndex;

    /**
     * Number of cards in each foundation column, so the top card is at count - 1.
     */
    public static byte[]     cellCounts;
    /**
     * Number of cards in each tableau column; the top card of column c is
     * tableau[c][columnCounts[c] - 1].
     */
    public static byte[]     columnCounts;
    /**
     * Entry sourceIndex - 74 belongs to slots 74..77; a card at [1] is reported only when bit 0 of
     * [0] is set.
     */
    public static byte[][]   bonusCells;
    /**
     * cardTotal indexes this array: the card at cardTotal when the stock is not held, the one at
     * cardTotal - 1 when cursorHeld is 1.
     */
    public static byte[][]   wasteCards;
    /**
     * tableau[column][row] is a pair: [0] holds flag bits (bits 0 and 1 are tested) and [1] the
     * card code, whose low 4 bits are the rank and bits 4 and 5 choose the suit sprite.
     */
    public static byte[][][] tableau;
    public static byte       columnCount;
    public static byte[][][] foundations;
    /**
     * heldCard[0] is the card code that hints 3 and 7 compare with the target column's top card.
     */
    public static byte[]     heldCard;
    public static byte       continueFlag;
    public static byte[]     dragPos;
    public static byte       cardTotal;
    public static byte       wasteCount;
    public static byte       selectedCell;
    /**
     * Packed entries: low 4 bits give the tableau column and the remaining bits give the row, so
     * 0x23 reads tableau[3][2].
     */
    public static int[]      cellIndex;
    public static byte[]     blockedFlags;
    /**
     * Only non-null during initStarPositions, which creates it and sets it back to null.
     */
    public static Random     random;
    public static int        stateFrames;
    public static int        drawMode;
    public static byte       cursorVisible;
    public static byte       nextSlot;
    public static byte       dragOffset;
    /**
     * Slot code: below columnCount is a tableau column, 8..71 a foundation whose column is in bits
     * 4 and 5, 72 the stock and waste, 74..77 the bonus cells, and -1 no slot.
     */
    public static byte       sourceIndex;
    public static byte       targetSlot;
    public static int        handX;
    public static int        handY;
    public static byte       anchorSlot;
    public static byte       cursorHeld;
    public static int        scoreValue;
    public static int        animTarget;

    // ========== Hint state ==========
    public static byte flags        = 65;
    static boolean     hasFocus     = false;
    static int         hintType     = 0;    // hint text is labels[155 + hintType]; -1 = no hint
    /**
     * drawHint counts one use of the current hint only on a frame where this equals 16.
     */
    static int         hintCounter  = 0;
    static int[]       hintUses     = null; // per-type display counter (>5 = permanently suppressed)
    static int         lastScore    = 0;

    // ========== Transition animation ==========
    // transitionStage: 10=clear, 11-18=stripe animation, 19=draw image
    public static int transitionStage = -1;

    // Stripe animation data
    // stripeColors: dark brown through orange to white
    static final int[] stripeColors = {3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215};
    // starPositions: 320 ints = 8 stripe-rows x 20 sample-points x 2 (left,right x-offsets into 132px wide screen)
    static final int[] starPositions = new int[320];
    static int starCount;

    // Character advance widths (chars 73..88 = 'I'..'X')
    static byte[] charWidths = {4, 7, 7, 6, 10, 7, 7, 7, 8, 7, 7, 9, 7, 7, 7, 7};

    /**
     * Returns the card code of the slot under the cursor, or -1 when that slot shows no card. The
     * branch is chosen by gameState, then by the range sourceIndex falls in. Slots not covered by
     * any branch, such as columnCount..7, 73 and 78 upward, keep the -1 start value.
     */
    public static byte getTileFlags() {
        if (gameState == 3) return -1;
        byte result = -1;
        // State 41 reads the card through the packed cellIndex entry of selectedCell instead of
        // through sourceIndex.
        if (gameState == 41) {
            int cellIdx = cellIndex[selectedCell];
            result = tableau[cellIdx & 0xF][cellIdx >> 4][1];

        } else if (sourceIndex < columnCount) {
            // Tableau column
            if (columnCounts[sourceIndex] != 0
                    && (tableau[sourceIndex][columnCounts[sourceIndex] - 1][0] & 0x2) == 2) {
                if (dealing) {
                    result = tableau[sourceIndex][score][1];
                } else {
                    result = tableau[sourceIndex][columnCounts[sourceIndex] - 1][1];
                }
            } else {
                return -1;
            }

        } else if (sourceIndex < 74 || sourceIndex > 77) {
            if (sourceIndex < 8 || sourceIndex >= 72) {
                if (sourceIndex == 72) {
                    if (wasteCount == 0) return -1;
                    // With the stock held, only mode 12 reports a card: the one below cardTotal,
                    // and only while 1 <= cardTotal <= wasteCount.
                    if (cursorHeld == 1) {
                        if (cardTotal <= 0 || cardTotal > wasteCount || gameMode != 12) return -1;
                        result = wasteCards[cardTotal - 1][1];
                    } else {
                        if (cardTotal == wasteCount) return -1;
                        result = wasteCards[cardTotal][1];
                    }
                }
            } else {
                // Foundation slots keep their column in bits 4 and 5, so sourceIndex 0x25 (37)
                // reads foundation column 2.
                byte foundCol = (byte) ((sourceIndex & 0x30) >> 4);
                int  top      = cellCounts[foundCol] - 1;
                if (top < 0) return -1;
                result = foundations[foundCol][top][1];
            }
        } else {
            if ((bonusCells[sourceIndex - 74][0] & 0x1) == 0) return -1;
            result = bonusCells[sourceIndex - 74][1];
        }
        return result;
    }

    /**
     * Draws the pointing-hand icon near handX, handY, and beside it the rank and suit of the card
     * getTileFlags reports. Codes of zero or below and the code 62 draw nothing. Drawing uses the
     * shared screenGraphics and iconSheet.
     */
    public static void drawCursorIcon() {
        int adjX = handX + 6;
        int adjY = handY + 15;

        // While dealing, y follows the dealt row: in mode 9 with score 3 this gives 36 + 2*3 + 25
        // = 67.
        if (dealing) {
            int spacing = 36;
            int step    = gameMode == 9 ? 2 : 8;
            adjY = spacing + step * score + 25;
        }

        byte card = getTileFlags();
        if (card <= 0 || card == 62) return;

        boolean flipped = false;
        int halfPot = 90;

        // Left of x 90 the hand is drawn in its other orientation (flipped). To the right it is
        // drawn unflipped, and the card glyphs move 20 pixels left so they stay on screen.
        if (adjX > halfPot) {
            if (dragOffset != 0) {
                adjX -= 10;
                if (gameMode == 9) adjY += 3;
            }
        } else {
            flipped = true;
            if (dragOffset != 0) {
                adjX += 3;
                if (gameMode == 9) adjY += 3;
            }
        }

        // Draw mode 15 shows only frame 18 with no card glyphs and records cursorVisible = 1.
        if (drawMode == 15) {
            if (flipped) {
                iconSheet.drawFrame(screenGraphics, 18, adjX - 2, adjY + 1, 0, 0, 0);
            } else {
                iconSheet.drawFrame(screenGraphics, 18, adjX + 4, adjY + 1, 1, 0, 0);
            }
            cursorVisible = 1;
            return;
        }

        // Keeps the 25-pixel-high icon inside the 176-pixel screen: 151 is 176 - 25.
        if (adjY + 25 > 176) adjY = 151;

        if (flipped) {
            iconSheet.drawFrame(screenGraphics, 0, adjX - 2, adjY + 1, 0, 0, 0);
        } else {
            iconSheet.drawFrame(screenGraphics, 0, adjX + 4, adjY + 1, 1, 0, 0);
            adjX -= 20;
        }

        // Bits 4 and 5 of the card pick the suit sprite; bit 4 also picks the colour variant
        int suitSprite; // sprite region for the suit symbol
        int faceSprite; // rank digit row = 5 + (value - 2)

        // Example: card 0x3C has bits 4 and 5 set, so suitSprite is 2 with colour variant 0, and
        // its rank 12 gives faceSprite 5 + 10 = 15.
        if (((card & 0x10) >> 4) != 0) {
            suitSprite        = ((card & 0x20) == 0) ? 3 : 2;
            iconSheet.colorVariant = 0;
        } else {
            suitSprite        = ((card & 0x20) == 0) ? 1 : 4;
            iconSheet.colorVariant = 1;
        }

        faceSprite = 5 + ((card & 0xF) - 2);
        // Rank 1 would give frame 4, so it is remapped to frame 17.
        if (faceSprite == 4) faceSprite = 17;

        // Rank 10 gives frame 13, which is drawn one pixel further left with the suit 12 pixels to
        // its right instead of 11.
        if (faceSprite == 13) {
            iconSheet.drawFrame(screenGraphics, 13,
                    adjX,      adjY + 11, 0, 0, 0);
            iconSheet.drawFrame(screenGraphics, suitSprite,
                    adjX + 12, adjY + 13, 0, 0, 0);
        } else {
            iconSheet.drawFrame(screenGraphics, faceSprite,
                    adjX + 1,  adjY + 11, 0, 0, 0);
            iconSheet.drawFrame(screenGraphics, suitSprite,
                    adjX + 11, adjY + 11, 0, 0, 0);
        }
    }

    /**
     * Starts track number track from the resource "/track.mid", for example "/5.mid" for 5.
     * Numbers of 19 or more are ignored, and true is returned in every case. Any exception is
     * swallowed, so a failed load leaves the timing fields as they were.
     */
    public static boolean playTrack(int track) {
        if (track >= 19) return true;
        try {
            // Same non-zero track already loaded: pause briefly and restart it
            if (currentTrack == track && track != 0) {
                try { Thread.sleep(300L); } catch (Exception e) {}
            } else {
                // Any other loaded track is stopped and closed first, so only one player in the
                // pool is held at a time.
                stopTrack(currentTrack);
                String resourcePath = "/" + track + ".mid";
                // String.class loads the resource; the leading slash makes the path relative to
                // the root of the application's resources.
                midiStreams[track] = "a".getClass().getResourceAsStream(resourcePath);
                players[track] = Manager.createPlayer(midiStreams[track], "audio/midi");
                players[track].realize();
                players[track].prefetch();
            }
            players[track].start();
            currentTrack  = track;
            // Player.getDuration gives microseconds, or TIME_UNKNOWN (-1) when the length cannot
            // be found, so waitForTrack then treats the track as ended at once.
            trackLengthMs = players[track].getDuration() / 1000L;
            trackStartMs  = System.currentTimeMillis();
        } catch (Exception e) {}
        return true;
    }

    /**
     * Negative indexes return at once, so the call from playTrack is a no-op when currentTrack is
     * -1. An exception, such as calling stop on a null entry, is swallowed. currentTrack is reset
     * only if stop and deallocate both succeed.
     */
    public static void stopTrack(int index) {
        if (index > 30 || index < 0) return;
        try {
            players[index].stop();
            players[index].deallocate();
            currentTrack = -1;
            players[index].close();
            players[index] = null;
        } catch (Exception e) {}
    }

    /**
     * Returns without effect while track is current and its estimated end time is still ahead.
     * Otherwise it may pass the number to the loader, then yields the thread.
     */
    public static void waitForTrack(int track) {
        if (track == 9 && exiting) return;
        // If this track is still playing (within its duration), return immediately
        if (currentTrack == track && trackLengthMs + trackStartMs > System.currentTimeMillis()) return;
        // Otherwise: pass the track to the loader when bit 4 of flags is set, then yield
        if ((flags & 0x10) != 0 && track < 19) loader.request(track);
        try { Thread.yield(); } catch (Exception e) {}
    }

    /**
     * Multiplies base by itself exp times: intPower(10, 3) gives 1000. exp of 0 or less gives 1,
     * and overflow wraps as int arithmetic does.
     */
    public static int intPower(int base, int exp) {
        int result = 1;
        for (int i = 0; i < exp; i++) result *= base;
        return result;
    }

    /**
     * Draws the text four times offset by one pixel in style 0, then once on top in style 2, which
     * gives a one-pixel outline. It leaves the font in style 0.
     */
    public static void drawOutlinedText(String text, int x, int y) {
        doneSprite.setStyle(0);
        doneSprite.drawString(screenGraphics, text, x - 1, y, 0);
        doneSprite.drawString(screenGraphics, text, x + 1, y, 0);
        doneSprite.drawString(screenGraphics, text, x,     y - 1, 0);
        doneSprite.drawString(screenGraphics, text, x,     y + 1, 0);
        doneSprite.setStyle(2);
        doneSprite.drawString(screenGraphics, text, x, y, 0);
        doneSprite.setStyle(0);
    }

    /**
     * measure must come first because it sets the static BitmapFont.textWidth and textHeight used
     * for sizing. The box is textWidth + 7 wide and textHeight + 10 high. The tail points left at
     * x - 7, y + tailOffset, or hangs under the bubble near its right end.
     */
    public static void drawSpeechBubble(Graphics g, BitmapFont font, int numLines,
                                        String text, int x, int y, int tailOffset, boolean tailRight) {
        font.measure(text);
        int pad = 5;
        g.setColor(16777189);
        g.fillRoundRect(x, y, BitmapFont.textWidth + pad + 2, BitmapFont.textHeight + pad + 5, 10, 10);
        g.setColor(0x000000);
        g.drawRoundRect(x, y, BitmapFont.textWidth + pad + 2, BitmapFont.textHeight + pad + 5, 10, 10);
        font.drawTextBlock(g, text, x + pad + 1, y + pad + 2, 0);

        if (!tailRight) {
            arrowSprite.drawFrame(g, 0, x - 7, y + tailOffset, 0, 0, 0);
        } else {
            arrowSprite.drawFrame(g, 1,
                    x + BitmapFont.textWidth - 15,
                    y + BitmapFont.textHeight + 10, 0, 0, 0);
        }
    }

    // Moves animFrame back and forth between 0 and 3
    public static void stepAnimation() {
        // The frames run 0,1,2,3,3,2,1,0,0,1,... because each end is clamped and shown once more
        // while the direction flips.
        if (animDir == 1) {
            animFrame++;
            if (animFrame > 3) { animFrame = 3; animDir = 0; }
        } else {
            animFrame--;
            if (animFrame < 0) { animFrame = 0; animDir = 1; }
        }
    }

    /**
     * Dispatches a tap on the slot in sourceIndex, with different branches for the held stock, the
     * unheld stock and every other slot. Every branch except sourceIndex -1 first resets a
     * negative animTarget to 0 when flag bit 0x4 is set.
     */
    static void handleTap() {
        if (sourceIndex == 72 && cursorHeld == 1) {
            if ((flags & 4) != 0 && animTarget < 0) animTarget = 0;
            // Inside this branch the test reduces to: mode 12 and either continueFlag is set or
            // the card below cardTotal has rank 13. That case toggles the selection. Mode 12
            // otherwise, and every other mode, draws from the stock.
            if (gameMode == 12 && (gameMode != 12 || continueFlag != 0
                        || cardTotal != 0 && (wasteCards[cardTotal - 1][1] & 0xF) == 13)) {
                if (cardTotal >= 1) toggleSelection(sourceIndex);
            } else {
                drawFromStock();
            }

        } else if (sourceIndex == 72 && cursorHeld == 0) {
            if ((flags & 4) != 0 && animTarget < 0) animTarget = 0;
            // On the unheld stock, mode 10 does nothing, mode 12 toggles the selection, and other
            // modes select the slot, marking busy while dragging.
            if (gameMode != 10) {
                if (gameMode != 12) {
                    if (dragOffset > 0) busy = true;
                    selectSlot();
                } else {
                    toggleSelection(sourceIndex);
                }
            }

        } else {
            if (sourceIndex == -1) return;
            if ((flags & 4) != 0 && animTarget < 0) animTarget = 0;

            // The general path applies to modes other than 12 and 10, and to mode 10 only when
            // isSourceAdjacent allows it.
            if (gameMode != 12 && gameMode != 10 || gameMode == 10 && isSourceAdjacent()) {
                byte tableauCol = sourceIndex;
                // Matches a top card with bit 0 of [0] set and bit 1 clear, the kind getTileFlags
                // reports as no card.
                if (tableauCol < columnCount
                        && columnCounts[tableauCol] > 0
                        && (tableau[tableauCol][columnCounts[tableauCol] - 1][0] & 2) == 0
                        && (tableau[tableauCol][columnCounts[tableauCol] - 1][0] & 1) != 0) {
                    // When dragging onto a different column, targetSlot takes anchorSlot and
                    // sourceIndex takes the old targetSlot. Then the cursor is laid out on the
                    // anchor and wheel state 1 is set.
                    if (dragOffset != 0 && lastSelected != tableauCol) {
                        byte prevTarget = targetSlot;
                        targetSlot = anchorSlot;
                        sourceIndex       = prevTarget;
                        cueSet        = true;
                        layoutCursor(anchorSlot);
                        setWheelState((byte) 1);
                        return;
                    }
                    // Without a drag this tap switches to state 53 and sets hasFocus instead of
                    // selecting.
                    if (dragOffset == 0) {
                        setState((byte) 53);
                        hasFocus = true;
                        return;
                    }
                }
                if (dragOffset > 0) busy = true;
                lastSelected = sourceIndex;
                selectSlot();
            } else if (gameMode == 12) {
                toggleSelection(sourceIndex);
            } else if (gameMode == 10) {
                setWheelState((byte) 1);
            }
        }
    }

    /**
     * Fills 2-pixel bands whose colour rises with i. For h = 20 and i = 10 the colour is (104, 48,
     * 135). Since i stays below h, the end values in the comments are approached but not reached.
     */
    static void drawGradientBar(int x, int y, int w, int h) {
        for (int i = 0; i < h; i += 2) {
            int r = 50 + (int)(108.0 * i / h);   // 50 → 158
            int g = 7  + (int)(82.0 * i / h);    // 7  → 89
            int b = 107 + (int)(56.0 * i / h);   // 107 → 163
            screenGraphics.setColor(r, g, b);
            screenGraphics.fillRect(x, y + i, w, 2);
        }
        // Light blue border
        screenGraphics.setColor(10276591);
        // drawRect outlines a w+1 by h+1 area, so the border frames the filled bands.
        screenGraphics.drawRect(x, y, w, h);
    }

    /**
     * Same gradient and border as drawGradientBar, drawn onto the Graphics passed in instead of
     * screenGraphics.
     */
    static void drawGradientBarOn(int x, int y, int w, int h, Graphics g) {
        for (int i = 0; i < h; i += 2) {
            int r = 50 + (int)(108.0 * i / h);
            int g2 = 7  + (int)(82.0 * i / h);
            int b = 107 + (int)(56.0 * i / h);
            g.setColor(r, g2, b);
            g.fillRect(x, y + i, w, 2);
        }
        g.setColor(10276591);
        g.drawRect(x, y, w, h);
    }

    // Seeks the nearest non-empty column when the given one is empty and dragOffset is 0.
    public static byte findNearestFilled(byte slot) {
        // Searches outward from slot, checking the left side before the right at each distance.
        // With 7 columns and slot 3 and column 2 empty, column 4 is returned if it has cards. If
        // every column is empty, slot comes back unchanged.
        if (columnCounts[slot] != 0 || dragOffset != 0) return slot;
        for (int offset = 1; offset < columnCount; offset++) {
            if (slot - offset >= 0 && columnCounts[slot - offset] != 0) return (byte)(slot - offset);
            if (slot + offset < columnCount && columnCounts[slot + offset] != 0) return (byte)(slot + offset);
        }
        return slot;
    }

    /**
     * Sets hintType by the first rule that matches; each match returns, so the order of the tests
     * decides which hint wins. Mode 12 and mode 10 have their own rules, other modes a longer
     * chain. With no match hintType becomes -1, as it does at once when blocked is set.
     */
    static final void updateHintState() {
        if (blocked) { hintType = -1; return; }

        if (gameMode == 12 || gameMode == 10) {
            if (gameMode == 12) {
                if (targetSlot == 72 && cursorHeld != 0) { hintType = 6; return; }

                // Hint 5: the selected card and the target card add up to 13
                if (targetSlot < columnCount || targetSlot == 72 && cursorHeld == 0) {
                    if (continueFlag != 0) {
                        // Value of the selected card
                        byte selRank = dragPos[0];
                        int selVal = 0;
                        if (selRank < columnCount) {
                            int top = columnCounts[selRank] - 1;
                            selVal  = tableau[selRank][top][1] & 0xF;
                        } else {
                            selVal = wasteCards[cardTotal][1] & 0xF;
                        }
                        // Target card value
                        int tgtVal = 0;
                        if (targetSlot < columnCount) {
                            int top = columnCounts[targetSlot] - 1;
                            tgtVal  = tableau[targetSlot][top][1] & 0xF;
                        } else {
                            tgtVal = wasteCards[cardTotal][1] & 0xF;
                        }
                        // For example a selected 6 and a target 7 add up to 13 and give hint 5.
                        if (tgtVal + selVal == 13) { hintType = 5; return; }
                    }
                }

                if (targetSlot < columnCount || targetSlot == 73) {
                    if (continueFlag != 0) { hintType = 9; return; }
                }

            } else if (gameMode == 10) {
                if (targetSlot == 72 && cursorHeld != 0) { hintType = 6; return; }
                // Hint 8: waste card is one rank above or below the target column's top card
                if (targetSlot < columnCount) {
                    if (columnCounts[targetSlot] == 0 && targetSlot < columnCount) { hintType = -1; return; }
                    int top = columnCounts[targetSlot] - 1;
                    // For example waste rank 5 on a target top rank of 6 (or 4) gives hint 8.
                    if (cardTotal > 0
                            && ((wasteCards[cardTotal][1] & 0xF) == (tableau[targetSlot][top][1] & 0xF) - 1
                                || (wasteCards[cardTotal][1] & 0xF) == (tableau[targetSlot][top][1] & 0xF) + 1)) {
                        hintType = 8; return;
                    }
                }
            }

        } else {
            if (nextSlot == 3) hintType = 0;

            // Hint 1: tryAutoMove(false) succeeds
            if (dragOffset < 1 && tryAutoMove(false)) { hintType = 1; return; }

            // Hint 2: the two top cards of the target column are in descending rank with different bit 4
            if (targetSlot < columnCount && columnCounts[targetSlot] > 1) {
                int top = columnCounts[targetSlot] - 1;
                int sec = columnCounts[targetSlot] - 2;
                // For example a top card of rank 6 on a rank 7 with a different bit 4 gives hint
                // 2.
                if ((tableau[targetSlot][top][1] & 0xF) == (tableau[targetSlot][sec][1] & 0xF) - 1
                        && (tableau[targetSlot][top][1] & 0x10) != (tableau[targetSlot][sec][1] & 0x10)) {
                    hintType = 2; return;
                }
            }

            // Hint 3: held card fits on the target column, source is the anchor column
            if (targetSlot < columnCount && gameMode != 12 && gameMode != 10
                    && sourceIndex >= 0 && sourceIndex < columnCount && sourceIndex == anchorSlot) {
                if (columnCounts[targetSlot] > 0 && dragOffset > 0) {
                    int top = columnCounts[targetSlot] - 1;
                    if ((heldCard[0] & 0xF) == (tableau[targetSlot][top][1] & 0xF) - 1
                            && (heldCard[0] & 0x10) != (tableau[targetSlot][top][1] & 0x10)) {
                        hintType = 3; return;
                    }
                }
            }

            // Hint 4: target column has its blocked flag set
            if (targetSlot < columnCount && dragOffset < 1 && blockedFlags[targetSlot] > 0) {
                hintType = 4; return;
            }

            // Any remaining tableau or unheld stock target without a drag ends at hint 5, so later
            // rules here apply to the held stock or to drags.
            if ((targetSlot < columnCount || targetSlot == 72 && cursorHeld == 0) && dragOffset < 1) {
                hintType = 5; return;
            }

            if (targetSlot == 72 && cursorHeld != 0) { hintType = 6; return; }

            // Hint 7: held card fits on the target column, source is not the anchor column
            if (targetSlot < columnCount && gameMode != 12 && gameMode != 10
                    && sourceIndex >= 0 && sourceIndex < columnCount && sourceIndex != anchorSlot) {
                if (columnCounts[targetSlot] > 0 && dragOffset > 0) {
                    int top = columnCounts[targetSlot] - 1;
                    if ((heldCard[0] & 0xF) == (tableau[targetSlot][top][1] & 0xF) - 1
                            && (heldCard[0] & 0x10) != (tableau[targetSlot][top][1] & 0x10)) {
                        hintType = 7; return;
                    }
                }
            }
        }

        hintType = -1;
    }

    // Draws the hint box when hintType != -1. Each hint type stops showing once its counter passes 5.
    static final void drawHint(Graphics g) {
        // hintUses is created on first use with 10 counters, one for each hint type 0..9.
        if (hintType == -1) return;

        if (hintUses == null) hintUses = new int[10];
        if (hintCounter == 16) {
            hintUses[hintType]++;
        }
        // A type is shown until its counter passes 5, after which it is never drawn again.
        if (hintUses[hintType] > 5) return;

        int rx = 50;
        int ry = 144;
        int bw = 80, bh = 17;
        // The clip is reset to the full 132x176 screen so an earlier clip cannot cut the box off.
        g.setClip(0, 0, 132, 176);
        g.setColor(16777199);
        g.fillRect(rx, ry, bw, bh);
        g.setColor(0);
        g.drawRect(rx, ry, bw, bh);
        // The text comes from labels[155 + hintType] in upper case, drawn inside the 80x17 box at
        // (50, 144).
        String text = labels[155 + hintType].toUpperCase();
        doneSprite.drawString(g, text, 90, 147, 17);
    }

    // Every 30th frame in state 2, reacts to a change of scoreValue
    static final void updateSoundCue() {
        // Acts only in state 2 with no drag in progress.
        if (gameState != 2 || dragOffset != 0) return;
        // Checks on frames 0, 30, 60 and so on. lastScore is updated before saving, so each change
        // of scoreValue triggers one save.
        if (lastScore != scoreValue && stateFrames % 30 == 0) {
            lastScore = scoreValue;
            if ((flags & 8) != 0) saveState((byte) 5);
            else                  saveState((byte) 9);
        }
    }

    // ---------------------------------------------------------------
    // Transition animation
    // Phases:
    //   10      = clear screen
    //   11-14   = 2, 4, 6, 8 stripes, offsets 7, 5, 3, 1
    //   15-18   = 2, 4, 6, 8 stripes, offsets 2, 4, 6, 8
    //   19      = draw image at (centred, 70)
    // ---------------------------------------------------------------
    void initStarPositions() {
        // Fills 160 (left, right) pairs in the order drawStars reads them: stripe s, line row uses
        // the pair at index 40*s + 2*row.
        int idx = 0;
        starCount = 0;
        // Seeded once, so the entries filled within the same millisecond still differ.
        random = new Random(System.currentTimeMillis());
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 20; col++) {
                // Distance from centre column 10
                int dx = col - 10;
                if (dx < 0) dx = -dx;
                int sq = dx * dx;
                // Row pattern + spread + random jitter
                starPositions[idx++] = row * 20 + sq + Math.abs(random.nextInt() % 50);
                starPositions[idx++] = row * 20 + sq + Math.abs(random.nextInt() % 50);
            }
        }
        random = null;
    }

    // Draws numStripes colour bands; each line's ends are shifted by offsetPx * 10 pixels.
    void drawStars(int numStripes, int offsetPx, Graphics g) {
        int idx = 0;
        // Every stripe is drawn over the same 20 lines, y 80..99, so later stripes overdraw
        // earlier ones where they overlap.
        for (int s = 0; s < numStripes; s++) {
            g.setColor(stripeColors[s]);
            for (int row = 0; row < 20; row++) {
                // A larger offsetPx widens each line. With entries 76 and 80, offset 1 gives left
                // 66 and right 62, so no line is drawn; offset 8 gives -4 and 132.
                int left  = starPositions[idx++] - offsetPx * 10;
                int right = 132 - starPositions[idx++] + offsetPx * 10;
                // Lines whose ends cross are skipped, which leaves gaps in the narrower bands.
                if (left < right) {
                    g.drawLine(left, 80 + row, right, 80 + row);
                }
            }
        }
    }

    void drawTransition(Graphics g) {
        // Stage 10 blanks the screen and refills starPositions, so it has to run before stages
        // 11..18 read them.
        if (transitionStage == 10) {
            g.setColor(0x000000);
            g.fillRect(0, 0, 132, 176);
        }
        if (transitionStage == 10) {
            initStarPositions();
        }
        if (transitionStage >= 11 && transitionStage <= 19) {
            // Erase the stripe zone (y=68..107) before redrawing
            g.setColor(0x000000);
            g.fillRect(0, 80 - 12, 132, 2 * 20);
        }
        // In stages 11..14 the offset drops from 7 to 1, so the bands narrow as more stripes
        // appear. In stages 15..18 it rises from 2 to 8, so they widen again.
        if (transitionStage >= 11 && transitionStage <= 14) {
            int offset = (transitionStage - 10) * 2;
            drawStars(offset, 9 - offset, g);
        }
        if (transitionStage >= 15 && transitionStage <= 18) {
            int offset = (transitionStage - 14) * 2;
            drawStars(offset, offset, g);
        }
        if (transitionStage == 19) {
            // Stage 19 draws bgImage centred horizontally at y 70, inside the zone just erased.
            g.drawImage(bgImage, (132 - bgImage.getWidth()) / 2, 80 - 10, 0);
        }
    }

    /**
     * Copies each character as a width-by-10 region of the background sheet with no transform,
     * then advances by width - 1, so neighbouring glyphs overlap by one pixel. Characters 73..88
     * take their width from charWidths; all lower ones use 7.
     */
    public static void drawBitmapText(Graphics g, String text, int x, int y) {
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);

            // Character advance width — proportional variable-width font
            byte charAdvance = ch >= 73 ? charWidths[ch - 73] : (byte)7;

            // Source position in 16-col bitmap sheet: each cell = 16x16 px
            int srcX = (ch % 16) * 16;
            // Example: 'K' (75) has width charWidths[2] = 7, srcX 11*16 = 176 and srcY 43/16*16 =
            // 32.
            int srcY = (ch - 32) / 16 * 16;

            g.drawRegion(background, srcX, srcY,
                    charAdvance, 10,
                    0, x, y, 0);
            x += charAdvance - 1;
        }
    }
}
