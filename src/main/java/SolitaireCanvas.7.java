/*
 * Paints the game's menu screens and its card table onto the shared screenGraphics, using
 * BitmapFont sprite sheets for text and art, with nearly all state held in public static fields
 * that other code updates. drawScreen chooses what to draw from tableStage: the mode-select screen
 * at stage 1, a splash or the saved background for the other stages, then a score page, keys
 * screen, option choice or scrolling list. renderFrame paints the table. It redraws every pile, or
 * only the pile that cursorTarget names, then copies bufferImage onto graphics and adds overlays.
 * drawTileRow paints one diagonal row of mode-12 cards. Before any of these runs, the graphics
 * objects, images, sprites and stringTable must already be set.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Keeps its state in static fields so the static drawing methods can read and change it without an
 * instance.
 */
public class SolitaireCanvas extends GameCanvas implements Runnable {
    public static boolean gameOver2 = false;
    public static boolean paused2 = false;
    public static int menuIndex = 0;
    public static int cursorPosition = 0;
    public static boolean running = true;
    public static long frameDelayMs = 10L;
    public static int frameCounter = 0;
    public static boolean exiting = false;
    /**
     * drawScreen sets this to 0 every time it draws.
     */
    public static byte difficulty = 2;
    public static int animPos;
    public static String message;
    public static boolean redrawTable;
    public static boolean hardOn = false;
    public static byte level;
    public static byte menuPhase;
    public static boolean flashOn;
    /**
     * Packed RGB colours picked by level in drawBackground, so level must stay within 0 to 3.
     */
    public static int[] backgroundColors = {95488, 10354688, 10387712, 14238};
    public static BitmapFont[] casinoImages = new BitmapFont[4];
    public static BitmapFont draggedPile = null;
    public static BitmapFont keysScreenSprite;
    public static boolean msgShown;
    public static boolean showHint2;
    public static boolean dealing;
    public static boolean needsRepaint;
    public static boolean busy;
    public static boolean redrawNeeded;
    public static boolean clicked;
    public static BitmapFont splashImage;
    public static BitmapFont fontSprite;
    public static BitmapFont counterSprite;
    public static BitmapFont doneSprite;
    public static BitmapFont chipSprite;
    public static BitmapFont arrowSprites;
    public static BitmapFont cardSprite;
    public static BitmapFont cardBackImage;
    public static BitmapFont hudSprite;
    public static BitmapFont backgroundsImage;
    public static BitmapFont cornerSprite;
    public static BitmapFont brokeSprite;
    public static Frame musicPlayer;
    public static String[] stringTable;
    public static String[] itemNames;
    public static byte gameMode;
    public static Image bufferImage;
    public static Image backgroundImage;
    public static Graphics screenGraphics;
    public static Graphics graphics;
    static int currentTrack = -1;
    public static int scrollLine;
    /**
     * Number of choices on option stages 11 to 17, read as columns[tableStage - 11]. Stage 11 has
     * 5, stages 12 to 14 have 4, stage 15 has 3 and stage 17 has 2.
     */
    public static int[] columns = {5, 4, 4, 4, 3, 3, 2, 2};
    public static boolean[] shownDeal;
    /**
     * Game mode saved for each level. drawScreen compares it with menuSelection (9 to 12 on the
     * mode screen) to decide whether the continue label blinks.
     */
    public static int[] gameModes = {10, 11, 12, 9};
    /**
     * Inclusive first and last menuSelection for each list stage. The row index is menuSelection
     * minus the first value, and the row count is last − first + 1; stage 0 spans 0 to 8, which is
     * nine rows.
     */
    public static byte[][] menuRanges = {{0, 8}, {9, 12}, {13, 18}, {19, 24}, {25, 33}, {34, 35}, {36, 40}, {41, 45}};
    public static byte gameState;
    public static byte menuSelection;
    public static byte currentPileIndex;
    public static byte itemCount;
    /**
     * Each entry holds a kind in [0], where 3 adds the stringTable[52] line, and an itemNames
     * index in [1], where -1 means no name. renderFrame reads the entry at currentPileIndex.
     */
    public static byte[][] cardGrid;
    public static byte stateFlag;
    public static byte[] columnCounts;
    /**
     * Indexed [column][position][field]. Field [1] holds the card number plus one, so drawCard
     * receives it minus one, and bit 4 of field [0] is passed to drawCard as its flag.
     */
    public static byte[][][] tableau;
    public static byte columnCount;
    public static int framesCnt3;
    /**
     * Names the single area renderFrame must redraw. Values below columnCount are columns, 8 to 71
     * are foundations (value >> 4), 72 is the waste, 80 is the stock and other values from 74 up
     * are reserves (value − 74). -1 means nothing to redraw.
     */
    public static byte cursorTarget;
    public static byte backgroundDirty;
    public static byte fadeState;
    public static boolean hintRequest;
    public static byte cursorMode;
    public static int coins = 100;
    public static byte transitionDelay;
    public static byte transitionStep;
    /**
     * Option bits. 0x10, 0x02, 0x01 and 0x40 back the four on/off rows of stage 3, 0x01 also turns
     * on the croupier and 0x08 turns on the continue blink. The start value 65 sets 0x40 and 0x01.
     */
    public static byte optionFlags = 65;
    public static byte tableStage;
    public static byte cursorRow;
    /**
     * 1 makes drawScreen paint the splash. 0 draws the lists higher, at y 47 instead of 82, with
     * the corner and chip sprites added.
     */
    public static byte loadState = -1;
    public static int cellWidth;
    public static int cardGap;
    public static int tableauTop;
    public static int labelOffsetX;
    /**
     * Width of the gap left in the top edge of the description frame for each mode's title,
     * indexed by menuSelection − 9.
     */
    public static int[] titleWidths = {10, 20, 22, 38};
    /**
     * Four pages of four lines, read from index scrollLine.
     */
    public static String[] scoreLines = new String[16];

    /**
     * Picks the screen from tableStage. Stage 1 builds the mode-select screen from scratch, and
     * the others start from the splash or the saved backgroundImage. For the stages covered here,
     * a label's string index comes from menuSelection, cursorRow or scrollLine added to a base, so
     * those values must stay in range.
     */
    public static void drawScreen() {
        if (tableStage == 1) {
            stopTrack(currentTrack);
            screenGraphics.setClip(0, 0, 132, 176);
            screenGraphics.setColor(0, 0, 0);
            // A background colour is chosen here depending on msgShown, so the setColor(0, 0, 0)
            // just above never takes effect.
            if (msgShown) {
                screenGraphics.setColor(0x0C2508);
            } else {
                screenGraphics.setColor(0x080C25);
            }
            screenGraphics.fillRect(0, 0, 132, 176);

            // While musicPlayer reports not ready, it draws itself in place of the mode artwork,
            // but the arrows and chips are still painted.
            if (!musicPlayer.isReady()) {
                musicPlayer.draw(screenGraphics);
            } else {
                int offsetY = 115;
                cardSprite.setVariant(menuSelection - 9);
                cardSprite.paintSpriteAlt(screenGraphics, 0, 2, 30, 25, 0, 0, 0);
                cardSprite.paintSprite(screenGraphics, 3 + menuSelection - 9, 31, 22, 0, 0, 0);
                transitionStep = 0;
                transitionDelay = 0;

                // Centres frame n across the 132-pixel width by reading n's width from frameData[n
                // * 4 + 2]. For example, a width of 60 gives ((132 − 60) & 0xff) >> 1 = 36.
                cardBackImage.paintSprite(screenGraphics, menuSelection - 9,
                        (132 - cardBackImage.frameData[(menuSelection - 9 << 2) + 2] & 0xff) >> 1,
                        80, 0, 0, 0);

                // the "continue" label blinks for the mode of the saved game
                if (gameModes[level] == menuSelection && (optionFlags & 8) != 0 && !msgShown
                        && framesCnt3 % 6 >= 3) {
                    fontSprite.setVariant(5);
                    fontSprite.drawText(screenGraphics, stringTable[70].toUpperCase(), 66, 10, Graphics.HCENTER | Graphics.TOP);
                } else {
                    // When the blink is off, or the mode is not the saved one, this draws the
                    // plain header from stringTable[169] instead.
                    drawBitmapText(screenGraphics, stringTable[169].toUpperCase(), 32, 10);
                }
                difficulty = 0;
                running = true;

                screenGraphics.setColor(0x52A5FF);
                // The frame's top edge sits at y 110. The line below moves offsetY back to 115 for
                // the title at y 108 and the description beneath it.
                offsetY -= 5;
                int titleWidth = titleWidths[menuSelection - 9];
                // frame around the description, open at the top for the title
                screenGraphics.drawLine(8 + titleWidth, offsetY, 13, offsetY);
                screenGraphics.drawLine(13, offsetY, 8, offsetY + 5);
                screenGraphics.drawLine(8, offsetY + 5, 8, 157);
                screenGraphics.drawLine(8, 157, 13, 162);
                screenGraphics.drawLine(13, 162, 120, 162);
                screenGraphics.drawLine(120, 162, 125, 157);
                screenGraphics.drawLine(125, 157, 125, offsetY + 5);
                screenGraphics.drawLine(125, offsetY + 5, 120, offsetY);
                screenGraphics.drawLine(120, offsetY, 125 - titleWidth, offsetY);
                offsetY += 5;

                drawBitmapText(screenGraphics, stringTable[144 + menuSelection - 9].toUpperCase(), 8 + titleWidth + 4, offsetY - 7);
                int hinterOffset = 0;

                // Modes 10 and 12, which are odd offsets from 9, draw their description 5 pixels
                // lower than modes 9 and 11.
                if ((menuSelection - 9) % 2 == 1) {
                    hinterOffset = 5;
                }

                fontSprite.setVariant(2);
                fontSprite.drawText(screenGraphics, stringTable[165 + menuSelection - 9].toUpperCase(),
                        66, offsetY + 5 + hinterOffset, Graphics.HCENTER | Graphics.TOP);
            }

            arrowSprites.paintSprite(screenGraphics, 0, 19, 82, 0, 0, 0);
            arrowSprites.paintSprite(screenGraphics, 1, 102, 82, 0, 0, 0);

            chipSprite.paintSprite(screenGraphics, 4, 4, 166, 0, 0, 0);
            chipSprite.paintSprite(screenGraphics, 6, 116, 166, 0, 0, 0);
        } else {
            screenGraphics.setClip(0, 0, 132, 176);
            difficulty = 0;

            // loadState 1 shows only the splash. Any other value restores the saved background,
            // draws the gradient bar and adds the corner sprite.
            if (loadState == 1) {
                splashImage.paintSprite(screenGraphics, 0, 80, 80, 0, 0, 0);
            } else {
                screenGraphics.setClip(0, 0, 132, 176);
                screenGraphics.drawImage(backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                drawGradientBarOn(23, 31, 86, 90, screenGraphics);
                cornerSprite.paintSprite(screenGraphics, 0, 59, 166, 0, 0, 0);
            }

            // Score pages step scrollLine by 4, so it runs 0, 4, 8, 12. scrollLine >> 2 is both
            // the page number and the card-back frame shown above the four lines.
            if (tableStage == 18) {
                drawGradientBar(1, 60, 129, 101);
                int yOffset = 97;
                cardBackImage.paintSprite(screenGraphics, scrollLine >> 2,
                        (132 - cardBackImage.frameData[(scrollLine >> 2 << 2) + 2] & 0xff) >> 1,
                        yOffset - 24, 0, 0, 0);

                counterSprite.setVariant(2);
                int index;

                for (index = 0; index < 4; index++) {
                    counterSprite.drawText(screenGraphics, scoreLines[scrollLine + index],
                            66, yOffset + index * 9, Graphics.HCENTER | Graphics.TOP);
                }

                // After the loop index is 4, so the coins line lands at 97 + 36 + 15 = 148.
                counterSprite.setVariant(0);
                counterSprite.drawText(screenGraphics, stringTable[34].toUpperCase() + coins + "$",
                        66, yOffset + index * 9 + 15, Graphics.HCENTER | Graphics.TOP);

                // The down marker, frame 3, is hidden on the last page (scrollLine 12), and the up
                // marker, frame 2, is hidden on the first page (scrollLine 0).
                if (scrollLine != 12) {
                    chipSprite.paintSprite(screenGraphics, 3, 61, yOffset + 57 - 18, 0, 0, 0);
                }

                if (scrollLine != 0) {
                    chipSprite.paintSprite(screenGraphics, 2, 61, yOffset - 10 - 22, 0, 0, 0);
                }
                chipSprite.paintSprite(screenGraphics, 4, 4, 166, 0, 0, 0);

            } else if (tableStage == 8) {
                drawGradientBar(1, 45, 129, 116);
                fontSprite.drawCentered(screenGraphics, stringTable[120 + cursorRow].toUpperCase(),
                        66, 103, Graphics.HCENTER | Graphics.VCENTER);

                // Seven choices, stringTable 120–126; the arrows hide at 0 and 6.
                if (cursorRow != 0) {
                    arrowSprites.paintSprite(screenGraphics, 0, 5, 144, 0, 0, 0);
                }

                if (cursorRow != 6) {
                    arrowSprites.paintSprite(screenGraphics, 1, 115, 144, 0, 0, 0);
                }
                chipSprite.paintSprite(screenGraphics, 4, 4, 166, 0, 0, 0);

            } else if (tableStage == 10) {
                screenGraphics.setClip(0, 0, 132, 176);
                if (keysScreenSprite == null) {
                    keysScreenSprite = new BitmapFont();
                    keysScreenSprite.load("/keys", true, false);
                }
                screenGraphics.setColor(0x2000);
                screenGraphics.fillRect(0, 0, 132, 176);
                keysScreenSprite.paintSprite(screenGraphics, 0, 0, 20, 0, 0, 0);

                chipSprite.paintSprite(screenGraphics, 4, 4, 166, 0, 0, 0);

            } else if (tableStage == 16) {
                drawGradientBar(1, 45, 129, 113);
                fontSprite.drawCentered(screenGraphics, stringTable[141].toUpperCase(),
                        66, 100, Graphics.HCENTER | Graphics.VCENTER);

                chipSprite.paintSprite(screenGraphics, 4, 4, 166, 0, 0, 0);

            } else if (tableStage != 15 && tableStage != 17) {
                if (tableStage >= 11 && tableStage <= 14) {
                    drawGradientBar(1, 45, 129, 113);
                    int labelBase = 82;
                    // Label base per stage; with columns[tableStage - 11] choices each, stage 11
                    // uses stringTable 82–86, 12 uses 87–90, 13 uses 91–94 and 14 uses 95–98.
                    switch (tableStage) {
                        case 11:
                            labelBase = 82;
                            break;
                        case 12:
                            labelBase = 87;
                            break;
                        case 13:
                            labelBase = 91;
                            break;
                        case 14:
                            labelBase = 95;
                            break;
                        default:
                            break;
                    }
                    fontSprite.drawCentered(screenGraphics, stringTable[labelBase + cursorRow].toUpperCase(),
                            66, 100, Graphics.HCENTER | Graphics.VCENTER);

                    if (cursorRow != 0) {
                        arrowSprites.paintSprite(screenGraphics, 0, 5, 141, 0, 0, 0);
                    }

                    // The right arrow is hidden on the last choice. For stage 12, columns[1] is 4,
                    // so it hides at cursorRow 3.
                    if (cursorRow != columns[tableStage - 11] - 1) {
                        arrowSprites.paintSprite(screenGraphics, 1, 115, 141, 0, 0, 0);
                    }
                    counterSprite.setVariant(2);
                    chipSprite.paintSprite(screenGraphics, 4, 4, 166, 0, 0, 0);

                } else if (tableStage == 0) {
                    // cursorPosition is the selected row within stage 0's range, and menuIndex is
                    // the first of the five rows shown.
                    cursorPosition = menuSelection - menuRanges[tableStage][0];

                    // keep the selected row inside the five visible rows
                    if (cursorPosition > 1
                            && cursorPosition < menuRanges[tableStage][1] - menuRanges[tableStage][0] - 2) {
                        menuIndex = cursorPosition - 2;
                    } else if (cursorPosition < 2) {
                        menuIndex = 0;
                    } else {
                        // Near the end the window is pinned to the last five rows. For stage 0 the
                        // span is 8, so positions 6 to 8 show rows 4 to 8, while positions 2 to 5
                        // put the selection in the third visible row.
                        menuIndex = menuRanges[tableStage][1] - menuRanges[tableStage][0] - 5 + 1;
                    }

                    // Rows are 13 pixels apart from y 82. The selected row gets a 14-pixel box
                    // starting 4 pixels above its text and is drawn in variant 3.
                    for (int index = menuIndex; index < menuIndex + 5; index++) {
                        if (index == cursorPosition) {
                            screenGraphics.setColor(0x08395A);
                            screenGraphics.fillRect(24, 82 + (index - menuIndex) * 13 - 4, 84, 14);
                            fontSprite.setVariant(3);
                        } else {
                            fontSprite.setVariant(2);
                        }
                        fontSprite.drawText(screenGraphics, stringTable[stringIds[tableStage][index]].toUpperCase(),
                                66, 82 + (index - menuIndex) * 13, Graphics.HCENTER | Graphics.TOP);
                    }

                    chipSprite.paintSprite(screenGraphics, 6, 116, 166, 0, 0, 0);

                } else {
                    int index;

                    if (tableStage == 3) {
                        fontSprite.setVariant(3);
                        if (loadState == 0) {
                            cornerSprite.paintSprite(screenGraphics, 0, 59, 166, 0, 0, 0);
                        }
                        int yPos = 82;
                        int textX = 66;
                        // In game (loadState 0) the list uses stage 7's range, 41 to 45, and caps
                        // index at 4. With a span of 4, every branch below then gives menuIndex 0.
                        byte listStage = tableStage;
                        menuIndex = 0;
                        index = menuSelection - menuRanges[tableStage][0];
                        if (loadState == 0) {
                            yPos = 47;
                            textX = 65;
                            listStage = 7;
                            if (index > 3) {
                                index = 4;
                            }
                        }
                        // On stage 3 outside the game, the range 19 to 24 has a span of 5. Indices
                        // 0 to 2 keep menuIndex at 0, and indices 3 to 5 give 5 − 5 + 1 = 1,
                        // showing rows 1 to 5.
                        if (index > 1 && index < menuRanges[listStage][1] - menuRanges[listStage][0] - 2) {
                            menuIndex = index - 2;
                        } else if (index < 2) {
                            menuIndex = 0;
                        } else {
                            menuIndex = menuRanges[listStage][1] - menuRanges[listStage][0] - 5 + 1;
                        }
                        for (int i = menuIndex; i < menuIndex + 5; i++) {
                            if (i == index) {
                                fontSprite.setVariant(3);
                                screenGraphics.setColor(0x08395A);
                                screenGraphics.fillRect(24, yPos + (i - menuIndex) * 13 - 4, 84, 14);
                            } else {
                                fontSprite.setVariant(2);
                            }

                            // the first four rows show an option and its on/off state
                            switch (i) {
                                // Bits 0x10, 0x02, 0x01 and 0x40 back rows 0 to 3; stringTable[37] is
                                // appended when the bit is set and stringTable[38] when it is clear.
                                case 0:
                                    fontSprite.drawText(screenGraphics,
                                            stringTable[stringIds[listStage][0]].toUpperCase()
                                            + ((optionFlags & 0x10) != 0 ? stringTable[37] : stringTable[38]).toUpperCase(),
                                            textX, yPos + (i - menuIndex) * 13, Graphics.HCENTER | Graphics.TOP);
                                    break;
                                case 1:
                                    fontSprite.drawText(screenGraphics,
                                            stringTable[stringIds[listStage][1]].toUpperCase()
                                            + ((optionFlags & 2) != 0 ? stringTable[37] : stringTable[38]).toUpperCase(),
                                            textX, yPos + (i - menuIndex) * 13, Graphics.HCENTER | Graphics.TOP);
                                    break;
                                case 2:
                                    fontSprite.drawText(screenGraphics,
                                            stringTable[stringIds[listStage][2]].toUpperCase()
                                            + ((optionFlags & 1) != 0 ? stringTable[37] : stringTable[38]).toUpperCase(),
                                            textX, yPos + (i - menuIndex) * 13, Graphics.HCENTER | Graphics.TOP);
                                    break;
                                case 3:
                                    fontSprite.drawText(screenGraphics,
                                            stringTable[stringIds[listStage][3]].toUpperCase()
                                            + ((optionFlags & 0x40) != 0 ? stringTable[37] : stringTable[38]).toUpperCase(),
                                            textX, yPos + (i - menuIndex) * 13, Graphics.HCENTER | Graphics.TOP);
                                    break;
                                // Rows 4 to 6 are plain actions with no on/off suffix.
                                case 4:
                                case 5:
                                case 6:
                                    fontSprite.drawText(screenGraphics, stringTable[stringIds[listStage][i]].toUpperCase(),
                                            textX, yPos + (i - menuIndex) * 13, Graphics.HCENTER | Graphics.TOP);
                                    break;
                                default:
                                    break;
                            }
                        }
                        chipSprite.paintSprite(screenGraphics, 6, 116, 166, 0, 0, 0);

                        chipSprite.paintSprite(screenGraphics, 4, 4, 166, 0, 0, 0);

                    } else if (tableStage == 6) {
                        if (loadState == 0) {
                            cornerSprite.paintSprite(screenGraphics, 0, 59, 166, 0, 0, 0);
                        }
                        int yPos = 82;
                        int textX = 66;
                        if (loadState == 0) {
                            yPos = 47;
                            textX = 65;
                        }
                        // Stage 6 lists five deals, with labels from stringTable[149 + row] and
                        // selections 36 to 40. A selection below 36 is clamped to row 0.
                        index = menuSelection - 36;
                        if (index < 0) {
                            index = 0;
                            menuSelection = 36;
                        }
                        // only rows up to the first locked deal can be selected
                        int maxDeal = 4;
                        for (int deal = 0; deal <= 3; deal++) {
                            if (!shownDeal[deal]) {
                                maxDeal = deal;
                                deal = 3;
                            }
                        }
                        // Writing the clamped row back to menuSelection keeps the selection equal
                        // to 36 + index.
                        if (index > maxDeal) {
                            index = maxDeal;
                            menuSelection = 36;
                            menuSelection += (byte) index;
                        }
                        int firstRow;
                        // index equals menuSelection − 36 at this point, so the first test never
                        // holds and firstRow is always 0. All five rows show from row 0.
                        if (index > 1 && index < menuSelection - 36 - 1) {
                            firstRow = index - 2;
                        } else if (index < 2) {
                            firstRow = 0;
                        } else {
                            firstRow = 0;
                        }
                        for (int row = firstRow; row < firstRow + 5; row++) {
                            // Row r is unlocked when shownDeal[r − 1] is true. Unlocked rows use
                            // variant 2, or variant 3 with the box when selected, and locked rows
                            // use variant 1 even when selected.
                            if (firstRow > 0 || row > 0) {
                                if (row == index) {
                                    if (shownDeal[row - 1]) {
                                        fontSprite.setVariant(3);
                                        screenGraphics.setColor(0x08395A);
                                        screenGraphics.fillRect(24, yPos + (row - firstRow) * 13 - 4, 84, 14);
                                    } else {
                                        fontSprite.setVariant(1);
                                    }
                                } else if (shownDeal[row - 1]) {
                                    fontSprite.setVariant(2);
                                } else {
                                    fontSprite.setVariant(1);
                                }
                            }
                            // Row 0 has no lock and is always drawn as available.
                            if (firstRow == 0 && row == 0) {
                                if (index == 0) {
                                    fontSprite.setVariant(3);
                                    screenGraphics.setColor(0x08395A);
                                    screenGraphics.fillRect(24, yPos + (row - firstRow) * 13 - 4, 84, 14);
                                } else {
                                    fontSprite.setVariant(2);
                                }
                            }
                            fontSprite.drawText(screenGraphics, stringTable[149 + row].toUpperCase(),
                                    textX, yPos + (row - firstRow) * 13, Graphics.HCENTER | Graphics.TOP);
                        }
                        chipSprite.paintSprite(screenGraphics, 4, 4, 166, 0, 0, 0);

                    } else {
                        screenGraphics.setClip(0, 0, 132, 176);
                        // Covers stages 2, 4, 5 and 7. The corner and chip sprites are added only
                        // in game, and the stage 3 and 6 tests here can never match on this
                        // branch.
                        if (loadState == 0 && (tableStage == 2 || tableStage == 4 || tableStage == 5
                                || tableStage == 3 || tableStage == 6)) {
                            cornerSprite.paintSprite(screenGraphics, 0, 59, 166, 0, 0, 0);
                            counterSprite.setVariant(2);
                            chipSprite.paintSprite(screenGraphics, 4, 4, 166, 0, 0, 0);
                        }
                        int yPos = 82;
                        int textX = 66;
                        if (loadState == 0) {
                            yPos = 47;
                            textX = 65;
                        }
                        index = menuSelection - menuRanges[tableStage][0];
                        int firstRow;
                        if (index > 1 && index < menuRanges[tableStage][1] - menuRanges[tableStage][0] - 2) {
                            firstRow = index - 2;
                        } else if (index < 2) {
                            firstRow = 0;
                        } else {
                            firstRow = menuRanges[tableStage][1] - menuRanges[tableStage][0] - 5 + 1;
                        }
                        // Stage 5 has only two entries (34 to 35), so it draws two rows shifted 20
                        // pixels down instead of five.
                        if (tableStage != 5) {
                            for (int row = firstRow; row < firstRow + 5; row++) {
                                if (row == index) {
                                    fontSprite.setVariant(3);
                                    screenGraphics.setColor(0x08395A);
                                    screenGraphics.fillRect(24, yPos + (row - firstRow) * 13 - 4, 84, 14);
                                } else {
                                    fontSprite.setVariant(2);
                                }
                                fontSprite.drawText(screenGraphics,
                                        stringTable[stringIds[tableStage][row]].toUpperCase(),
                                        textX, yPos + (row - firstRow) * 13, Graphics.HCENTER | Graphics.TOP);
                            }
                        } else {
                            for (int row = firstRow; row < firstRow + 2; row++) {
                                if (row == index) {
                                    fontSprite.setVariant(3);
                                    screenGraphics.setColor(0x08395A);
                                    screenGraphics.fillRect(24, yPos + 20 + (row - firstRow) * 13 - 4, 84, 14);
                                } else {
                                    fontSprite.setVariant(2);
                                }

                                fontSprite.drawText(screenGraphics,
                                        stringTable[stringIds[tableStage][row]].toUpperCase(),
                                        textX, yPos + 20 + (row - firstRow) * 13, Graphics.HCENTER | Graphics.TOP);
                            }
                        }

                        chipSprite.paintSprite(screenGraphics, 6, 116, 166, 0, 0, 0);

                        // Stage 4 also gets the left chip, which the other stages here draw only
                        // in game.
                        if (tableStage == 4) {
                            chipSprite.paintSprite(screenGraphics, 4, 4, 166, 0, 0, 0);
                        }
                    }
                    // labelOffsetX is half the selected label's width plus 15, and 15 more on stage
                    // 3; e.g. a textWidth of 60 gives 45, or 60 on stage 3.
                    fontSprite.setText(stringTable[stringIds[tableStage][index]]);
                    // textWidth is a static that setText fills in for the string just set, so it
                    // must be read right after that call.
                    labelOffsetX = (BitmapFont.textWidth >> 1) + 15;
                    if (tableStage == 3) {
                        labelOffsetX += 15;
                    }
                }
            } else {
                // Stages 15 and 17 show one choice at a time in a taller bar, with arrows hidden
                // at either end of their columns count.
                drawGradientBar(1, 20, 129, 141);
                // Stage 15 uses stringTable 133–135 and stage 17 uses 142–143, as columns[4] is 3 and
                // columns[6] is 2.
                int labelBase = 133;
                switch (tableStage) {
                    case 15:
                        labelBase = 133;
                        break;
                    case 17:
                        labelBase = 142;
                        break;
                    default:
                        break;
                }
                fontSprite.drawCentered(screenGraphics, stringTable[labelBase + cursorRow].toUpperCase(),
                        66, 88, Graphics.HCENTER | Graphics.VCENTER);

                if (cursorRow != 0) {
                    arrowSprites.paintSprite(screenGraphics, 0, 5, 144, 0, 0, 0);
                }

                if (cursorRow != columns[tableStage - 11] - 1) {
                    arrowSprites.paintSprite(screenGraphics, 1, 115, 144, 0, 0, 0);
                }
                chipSprite.paintSprite(screenGraphics, 4, 4, 166, 0, 0, 0);
            }
            // Every non-mode screen clears both transition counters after drawing, as the mode
            // screen does.
            transitionStep = 0;
            transitionDelay = 0;
        }
    }

    /**
     * Fills the screen with the level's colour and paints the current mode's background frame
     * (gameMode − 9, so modes 9 to 12 use frames 0 to 3) at y 80. Callers can narrow the clip
     * first so that this only repaints a small area.
     */
    public static void drawBackground() {
        screenGraphics.setColor(backgroundColors[level]);
        screenGraphics.fillRect(0, 0, 132, 176);
        backgroundsImage.paintSprite(screenGraphics, gameMode - 9, 0, 80, 0, 0, 0);
    }

    public static void renderFrame() {
        // The saved backgroundImage is reused unless backgroundDirty is 1 or a full table redraw
        // is pending. In those cases the background is repainted, and backgroundDirty is cleared
        // so the next frame can reuse the saved image.
        if (backgroundDirty != 1 && !redrawTable) {
            screenGraphics.setClip(0, 0, 132, 176);
            screenGraphics.drawImage(backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        } else {
            screenGraphics.setClip(0, 0, 132, 176);
            drawBackground();
            backgroundDirty = 0;
        }

        // A full redraw paints every pile once and then clears redrawTable. Mode 12 lays out tile
        // rows and a stock instead of tableau columns and foundations, and mode 11 has four
        // reserves where the others have a waste.
        if (redrawTable) {
            if (gameMode == 12) {
                for (int col = 0; col < columnCount; col++) {
                    drawTileRow(col);
                }
                drawStock();
            } else {
                for (int col = 0; col < columnCount; col++) {
                    drawTableauColumn(col);
                }
                for (int col = 0; col < 4; col++) {
                    drawFoundation(col);
                }
            }
            if (gameMode == 11) {
                for (int col = 0; col < 4; col++) {
                    drawReserve(col);
                }
            } else {
                drawWaste();
            }
            redrawTable = false;
        } else if (cursorTarget != -1) {
            // redraw only the area the cursor target points at
            if (cursorTarget < columnCount) {
                if (gameMode == 12) {
                    drawTileRow(cursorTarget);
                } else {
                    drawTableauColumn(cursorTarget);
                }
            } else if (cursorTarget >= 8 && cursorTarget < 72) {
                // For example, cursorTarget 40 gives 40 >> 4 = 2, which is foundation 2.
                drawFoundation(cursorTarget >> 4);
            } else if (cursorTarget == 72) {
                drawWaste();
            } else if (cursorTarget == 80) {
                drawStock();
            } else if (cursorTarget >= 74) {
                // For example, cursorTarget 75 redraws reserve 1. A value of 73 matches no branch
                // and is only cleared.
                drawReserve(cursorTarget - 74);
            }
            // Cleared so that the same area is not redrawn again on the next frame.
            cursorTarget = -1;
        }
        // The money display uses variant 3 in game state 33 and variant 0 otherwise. It is skipped
        // in state 25, which also skips drawTable.
        if (fadeState == 1 && gameState != 25 && !msgShown) {
            drawMoney(gameState == 33 ? 3 : 0);
        }
        if (msgShown && hintRequest) {
            // The hint panel is clipped to the strip from y 118 to 161, so it cannot paint over
            // the table above it.
            screenGraphics.setClip(0, 118, 132, 44);
            hudSprite.paintSprite(screenGraphics, 0, 88, 118, 0, 0, 0);
            // A second entry of -1 means there is no name to show; a first entry of 3 adds the
            // stringTable[52] line below and lifts the name 3 pixels.
            if (itemCount > 0 && cardGrid[currentPileIndex][1] != -1) {
                if (cardGrid[currentPileIndex][0] == 3) {
                    doneSprite.drawText(screenGraphics, stringTable[52], 66, 153, Graphics.HCENTER | Graphics.TOP);
                    counterSprite.drawCentered(screenGraphics, itemNames[cardGrid[currentPileIndex][1]], 66, 138,
                            Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    counterSprite.drawCentered(screenGraphics, itemNames[cardGrid[currentPileIndex][1]], 66, 141,
                            Graphics.HCENTER | Graphics.VCENTER);
                }
            }
            // Cleared so that the panel is drawn once for each hint request.
            hintRequest = false;
        }

        // bufferImage is copied to graphics here, so everything drawn after this line goes onto
        // screenGraphics after the copy.
        graphics.drawImage(bufferImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        if ((gameState == 2 || gameState == 6 || gameState == 7 || gameState == 4 || gameState == 5 || gameState == 8)
                && (cursorMode == 0 || msgShown)) {
            chipSprite.paintSprite(screenGraphics, 5, 122, 168, 0, 0, 0);
        }
        // Bit 0x01 of optionFlags, the third on/off row of the options list, turns the croupier on
        // or off.
        if (!msgShown && (optionFlags & 1) != 0) {
            drawCroupier();
        }
        // && binds tighter than ||, so this reads as (cursorMode 1 and showHint2) or (cursorMode 0
        // and dealing) or game state 41. fontSprite.alignment stays at 1 after this block.
        if (cursorMode == 1 && showHint2 || cursorMode == 0 && dealing || gameState == 41) {
            cornerSprite.paintSprite(screenGraphics, 0, 59, 166, 0, 0, 0);
            fontSprite.alignment = 1;
            chipSprite.paintSprite(screenGraphics, 6, 116, 166, 0, 0, 0);
            chipSprite.paintSprite(screenGraphics, 4, 4, 166, 0, 0, 0);
        }
        if (gameState != 25) {
            drawTable();
        }
    }

    /**
     * Card p of row inst sits at x = 58 + 8 × (inst − p) and y = tableauTop + 12 × (inst + p), so
     * each row runs down and to the left. For example, inst 2 and p 1 give x 66 and y tableauTop +
     * 36.
     */
    public static void drawTileRow(int inst) {
        int xPoint = 58 + inst * 8;
        int yPoint = tableauTop + inst * 12;

        // only the top card changed
        if (redrawNeeded) {
            // This assumes the row holds at least one card. With columnCounts[inst] at 0, pile
            // would be −1 and the array read would throw.
            int pile = columnCounts[inst] - 1;
            drawCard((byte) (tableau[inst][pile][1] - 1),
                    xPoint - pile * 8, yPoint + pile * 12,
                    (tableau[inst][pile][0] & 4) != 0);
            redrawNeeded = false;
            return;
        }

        // a card was removed: clear its place and redraw the cards overlapping it
        if (clicked) {
            // pile is the new top card, so pile + 1 is the place that was emptied. The clip is set
            // to that place, cellWidth − 2 wide and cardGap tall, and the background is repainted
            // there.
            int pile = columnCounts[inst] - 1;
            screenGraphics.setClip(xPoint - (pile + 1) * 8, yPoint + (pile + 1) * 12, cellWidth - 2, cardGap);
            drawBackground();
            inst--;
            xPoint -= 8;
            yPoint -= 12;
            // Cards are repainted back to front: (inst − 1, pile), then the new top card (inst,
            // pile), then (inst − 1, pile + 1). Each neighbour is drawn only if row inst − 1
            // exists and holds that position.
            if (inst >= 0 && pile >= 0 && columnCounts[inst] - 1 >= pile) {
                drawCard((byte) (tableau[inst][pile][1] - 1),
                        xPoint - pile * 8, yPoint + pile * 12,
                        (tableau[inst][pile][0] & 4) != 0);
            }
            inst++;
            xPoint += 8;
            yPoint += 12;
            // When the row has just become empty, pile is −1. The first two redraws are then
            // skipped, and only card 0 of the previous row is repainted.
            if (pile >= 0) {
                drawCard((byte) (tableau[inst][pile][1] - 1),
                        xPoint - pile * 8, yPoint + pile * 12,
                        (tableau[inst][pile][0] & 4) != 0);
            }
            inst--;
            xPoint -= 8;
            yPoint -= 12;
            pile++;
            if (inst >= 0 && columnCounts[inst] - 1 >= pile) {
                drawCard((byte) (tableau[inst][pile][1] - 1),
                        xPoint - pile * 8, yPoint + pile * 12,
                        (tableau[inst][pile][0] & 4) != 0);
            }
            clicked = false;
            return;
        }

        // Draws the whole row from position 0 up, so each later card is painted over the one
        // before it.
        for (int pile = 0; pile < columnCounts[inst]; pile++) {
            drawCard((byte) (tableau[inst][pile][1] - 1),
                    xPoint - pile * 8, yPoint + pile * 12,
                    (tableau[inst][pile][0] & 4) != 0);
        }
    }
}
