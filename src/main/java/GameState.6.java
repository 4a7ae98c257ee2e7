import java.util.Hashtable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameState extends GameCanvas implements Runnable {
    static String language = null;
    public static Hashtable cache = new Hashtable();
    public static int scrollOffset = 0;
    public static int cursorIndex2 = 0;
    public static String appVersion;
    public static boolean betPlaced;
    public static byte colorIndex;
    /**
     * Indexed by colorIndex, which must stay in 0..3.
     */
    public static int[] backgroundColors = {0xad31, 0x9c3131, 0x9c9c31, 0x5aad};
    public static SpriteSheet keysScreen;
    public static boolean compactLayout;
    public static boolean helpVisibleA;
    public static boolean altMode;
    public static SpriteSheet fontSmall;
    public static SpriteSheet fontMedium;
    public static SpriteSheet fontBig;
    public static SpriteSheet arrowSprite;
    public static SpriteSheet scrollArrows;
    public static SpriteSheet iconSprites;
    public static SpriteSheet numberFont;
    public static SpriteSheet infoPanel;
    public static SpriteSheet levelBanner;
    
    public static SpriteSheet backButton;
    public static Sprite cursorSprite;
    public static String[] labels2;
    public static String[] itemNames;
    public static byte gameMode;
    public static Image backgroundImage;
    public static Image cursorImage;
    public static Graphics graphics;
    public static Graphics screenGraphics;
    public static int placementCount;
    /**
     * Indexed by menuScreen - 11. Each value is the entry count of one help block.
     */
    public static int[] maxItemCounts = {5, 4, 4, 4, 3, 3, 2, 2};
    public static boolean[] flagsA;
    /**
     * gameMode values for each colorIndex. paintScreen compares them with cursorPos 9..12.
     */
    public static int[] levelIds = {10, 11, 12, 9};
    /**
     * Inclusive, contiguous bounds per menu, in the same numbering as cursorPos: {9, 12} covers
     * four entries.
     */
    public static byte[][] itemRanges = {{0, 8}, {9, 12}, {13, 18}, {19, 24}, {25, 33}, {34, 35}, {36, 40}, {41, 45}};
    public static byte gameState;
    public static byte cursorPos;
    public static byte activeRow;
    public static byte activeColumn;
    public static byte[][] itemInfo;
    public static byte activePile;
    public static byte columnCount;
    public static int animTick;
    public static byte focusedIndex;
    public static byte repaintFlag;
    public static byte introShown;
    public static boolean bonusAwarded;
    public static byte dragState2;
    public static byte activeIndex;
    public static int credits = 100;
    public static byte lastState;
    public static byte lastSubState;
    public static byte optionFlags;
    public static byte menuScreen;
    public static byte pendingSound;
    /**
     * Starts at -1. The menus treat 0 and 1 specially, and any other value gets the default
     * layout.
     */
    public static byte inputMode = -1;
    public static int lastPickPos;
    public static String[] statLines = new String[16];
    static int cellCount;
    
    static int helpTimer = 0;
    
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
                // labels2[142] and description labels2[163].
                iconSprites.setPalette(cursorPos - 9);

                iconSprites.drawCharAt(graphics, 0, 2, 28, 13, 0, 0, 0);

                iconSprites.drawFrame(graphics, 3 + cursorPos - 9, 30, 10, 0, 0, 0);
                fontSmall.setPalette(0);
                fontSmall.drawTextLine(graphics, labels2[160 - 20 + cursorPos - 9], 64, 74, 17);
                lastSubState = 0;
                lastState = 0;

                // Centers the frame using the value at offset 2 of each 4-entry group in partBoxes
                // as its width. The subtraction binds before the mask, so with a width of 40 the x
                // is (88 & 0xff) >> 1 = 44.
                numberFont.drawFrame(graphics, cursorPos - 9, (128 - numberFont.partBoxes[2 + (cursorPos - 9) * 4] & 0xff) >> 1, 57, 0, 0, 0);

                // the label blinks while this level is marked and the flag is set
                if (levelIds[colorIndex] == cursorPos && (optionFlags & 8) != 0 && !compactLayout) {
                    // Blinks with a period of six ticks: three on with palette 5, three off.
                    if ((animTick % 6) >= 3) {
                        fontSmall.setPalette(5);
                        fontSmall.drawTextLine(graphics, labels2[70], 63, 4, 17);
                    } else {
                        fontSmall.drawTextLine(graphics, labels2[165], 63, 4, 17);
                    }
                } else {
                    fontSmall.drawTextLine(graphics, labels2[165], 63, 4, 17);
                }

                graphics.setColor(0x52a5ff);

                // frame around the description, broken at the top for the title
                fontSmall.measureText(labels2[160 - 20 + cursorPos - 9]);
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
                fontMedium.drawMultilineText(graphics, fontMedium.wrapText(labels2[161 + cursorPos - 9], 118), 64, yPos - 12, 3);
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
                int yPos = LocaleSettings.itemTop;
                graphics.drawImage(cursorImage, 0, 0, 20);
                
            } else {

                int cy=30;
                
                graphics.setClip(0, 0, 128, 116);
                graphics.drawImage(cursorImage, 0, 0, 20);
                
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
            
                int lineHeight = LocaleSettings.lineHeight;
            
            int profileY = 45;
            // The frame drawn is (placementCount >> 2) + 4, and the width is read from
            // partBoxes[placementCount + 18]. These agree only when placementCount is a multiple
            // of 4: with 4, frame 5 is drawn and index 22 = 2 + 5 * 4 is its width entry.
            numberFont.drawFrame(graphics, (placementCount >> 2) + 4, (128 - numberFont.partBoxes[placementCount + 18] & 0xff) >> 1, profileY - 22, 0, 0, 0);
            int count = 0;
            for (int i = 0; i < 4; i++) {
                // Shows statLines[placementCount..placementCount + 3]. With 16 entries,
                // placementCount may go no higher than 12, which is where the down arrow stops.
                fontSmall.drawTextLine(graphics, statLines[placementCount + i], 64, (profileY) + i * 10, 17);
                count = i;
            }
      int currentCredits = credits;
      // count ends at 3, so this line sits at y = 45 + 4 * 9 + 15 = 96.
      fontSmall.drawTextLine(graphics, new StringBuffer().append(labels2[34].toUpperCase()).append(currentCredits).append("$").toString(), 64, profileY + (count + 1) * 9 + 15, 17);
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
                // pendingSound runs 0..6 here, as the arrows show, so the text comes from
                // labels2[120..126]. Spacing is set back to 0, not to its earlier value.
                fontBig.drawMultilineText(graphics, fontBig.wrapText(labels2[pendingSound + 20 * 6], 128), 63, 58, 3);
                fontBig.charSpacing = 0;
                if (pendingSound != 0) {
                    scrollArrows.drawFrame(graphics, 0, 3, 89, 0, 0, 0);
                }
                if (pendingSound != 6) {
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
                int bbb=99;
                // Here menuScreen is always 16, so labels2[137] is shown.
                switch(menuScreen)
                {
                    case 10:
                    bbb=99;
                    break;
                    case 16:
                    bbb=140-3;
                    break;
             }

                fontBig.drawMultilineText(graphics, fontBig.wrapText(labels2[bbb], 124), 64, 58, 3);

                arrowSprite.drawFrame(graphics, 4, 4, 105, 0, 0, 0);
            }
            else if (menuScreen == 15 || menuScreen == 17) {
                drawGradientBox(0, 0, 127, 115);
                
                int bbb=137+18+18;
                // Screen 15 starts at labels2[173] and 17 at labels2[138].
                // maxItemCounts[menuScreen - 11] allows 3 and 2 entries respectively.
                switch(menuScreen)
                {
                    case 15:
                    bbb=137+18+18;
                    break;
                    case 17:
                    bbb=137+1;
                    break;
                }
                
                fontBig.drawMultilineText(graphics, fontBig.wrapText(labels2[bbb + pendingSound], 124), 64, 58, 3);
                if (pendingSound != 0) {
                    scrollArrows.drawFrame(graphics, 0, 3, 89, 0, 0, 0);
                }
                if (pendingSound != maxItemCounts[menuScreen - 11] - 1) {
                    scrollArrows.drawFrame(graphics, 1, 113, 89, 0, 0, 0);
                }

                arrowSprite.drawFrame(graphics, 4, 4, 105, 0, 0, 0);
                
            } else {
                if (menuScreen >= 11 && menuScreen <= 14) {
                    drawGradientBox(0, 0, 127, 115);
                    // Screens 11..14 start at 82, 87, 91 and 95. Each start is the previous one
                    // plus maxItemCounts[menuScreen - 11] (5, 4, 4), so the four blocks are
                    // contiguous.
                    int ggg = 82;
                    switch(menuScreen)
                    {
                        case 11:
                        ggg=82;
                        break;
                        case 12:
                        ggg=87;
                        break;
                         case 13:
                        ggg=91;
                        break;
                         case 14:
                        ggg=95;
                        break;
                    }

                    fontBig.drawMultilineText(graphics, fontBig.wrapText(labels2[ggg + pendingSound], 124), 64, 58, 3);
                    if (pendingSound != 0) {
                        scrollArrows.drawFrame(graphics, 0, 3, 89, 0, 0, 0);
                    }
                    if (pendingSound != maxItemCounts[menuScreen - 11] - 1) {
                        scrollArrows.drawFrame(graphics, 1, 113, 89, 0, 0, 0);
                    }
                    arrowSprite.drawFrame(graphics, 4, 4, 105, 0, 0, 0);

                } else if (menuScreen == 0) {
                    int visibleMainMenuItems = LocaleSettings.visibleRows;

                    int yPos = LocaleSettings.itemTop + LocaleSettings.titleGap;
                    int xPos = 64;
                    int lineHeight = LocaleSettings.lineHeight;

                    cursorIndex2 = cursorPos - itemRanges[menuScreen][0];

                    arrowSprite.drawFrame(graphics, 6, 116, 105, 0, 0, 0);

                    // Keeps the cursor on the second visible row except near either end.
                    // itemRanges bounds are inclusive, so {0, 8} has nine entries. With three
                    // visible rows, cursor 4 shows 3..5, and cursor 7 or 8 shows 6..8.
                    if (cursorIndex2 <= 1 || cursorIndex2 >= itemRanges[menuScreen][1] - itemRanges[menuScreen][0] - 1) {
                        scrollOffset = cursorIndex2 < 2 ? 0 : itemRanges[menuScreen][1] - itemRanges[menuScreen][0] - visibleMainMenuItems + 1;
                    } else {
                        scrollOffset = cursorIndex2 - 1;
                    }

                    String str = "";
                    for (int i = scrollOffset; i < scrollOffset + visibleMainMenuItems; i++) {
                        str = labels2[itemIndices[menuScreen][i]].toUpperCase();
                        if (i == cursorIndex2) {

                            fontSmall.setPalette(3);
                            drawPanelBackground(graphics, xPos, yPos + (i - scrollOffset) * lineHeight, lineHeight, i);
                        } else {
                            fontSmall.setPalette(2);
                        }
                        fontSmall.drawTextLine(graphics, str, 64, yPos + (i - scrollOffset) * lineHeight, 17);
                    }

                } else {
                    
                    int sssss = cursorPos - itemRanges[menuScreen][0];
                    int selectedRow;
                    
                    if (menuScreen == 3) {
                     
                        fontSmall.setPalette(3);
                        if (inputMode == 0) {
                            backButton.drawFrame(graphics, 0, 60, 104, 0, 0, 0);
                        }

                        int visibleListRows = LocaleSettings.visibleRows;
                int yPos = LocaleSettings.itemTop + 12;
                int xPos = 64;
                int lineHeightStrip = LocaleSettings.lineHeight;
                
                byte menuIndex2 = menuScreen;
                scrollOffset = 0;
                selectedRow = cursorPos - itemRanges[menuIndex2][0];
                
                // With inputMode 0, this list takes its length from the range in row 7, {41, 45},
                // and the selection is held to at most row 4.
                if (inputMode == 0) {
                    yPos = 42;
                    xPos = 64;
                    menuIndex2 = 7;
                    if (selectedRow > 3) {
                        selectedRow = 4;
                    }
                }

                if (selectedRow > 1 && selectedRow < itemRanges[menuIndex2][1] - itemRanges[menuIndex2][0] - 1) {
                    scrollOffset = selectedRow - 1;
                } else {
                    scrollOffset = selectedRow < 2 ? 0 : itemRanges[menuIndex2][1] - itemRanges[menuIndex2][0] - visibleListRows + 1;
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
                            // The on/off state comes from optionFlags bit 16. labels2[37] is shown
                            // when the bit is set and labels2[38] when it is clear.
                            fontSmall.drawTextLine(graphics, new StringBuffer().append(labels2[itemIndices[menuIndex2][0]].toUpperCase()).append(" ").append((optionFlags & 16) != 0 ? labels2[37] : labels2[38]).toString(), xPos, yPos + (i - scrollOffset) * lineHeightStrip, 17);
                            break;
                        case 1:
                            // The state comes from bit 2.
                            fontSmall.drawTextLine(graphics, new StringBuffer().append(labels2[itemIndices[menuIndex2][1]].toUpperCase()).append(" ").append((optionFlags & 2) != 0 ? labels2[37] : labels2[38]).toString(), xPos, yPos + (i - scrollOffset) * lineHeightStrip, 17);
                            break;
                        case 2:
                            // Bit 1 also enables the overlay drawn in renderFrame.
                            fontSmall.drawTextLine(graphics, new StringBuffer().append(labels2[itemIndices[menuIndex2][2]].toUpperCase()).append(" ").append((optionFlags & 1) != 0 ? labels2[37] : labels2[38]).toString(), xPos, yPos + (i - scrollOffset) * lineHeightStrip, 17);
                            break;
                        case 3:
                            // Bit 64 also enables the timed hint at the end of renderFrame.
                            fontSmall.drawTextLine(graphics, new StringBuffer().append(labels2[itemIndices[menuIndex2][3]].toUpperCase()).append(" ").append((optionFlags & 64) != 0 ? labels2[37] : labels2[38]).toString(), xPos, yPos + (i - scrollOffset) * lineHeightStrip, 17);
                            break;
                        case 4:
                        case 5:
                        case 6:
                            fontSmall.drawTextLine(graphics, labels2[itemIndices[menuIndex2][i]].toUpperCase(), xPos, yPos + (i - scrollOffset) * lineHeightStrip, 17);
                    }
                }
                
                arrowSprite.drawFrame(graphics, 6, 116, 105, 0, 0, 0);

                arrowSprite.drawFrame(graphics, 4, 4, 105, 0, 0, 0);
                    
                    } else if (menuScreen == 6) {

                        if (inputMode == 0) {

                            backButton.drawFrame(graphics, 0, 60, 104, 0, 0, 0);
                        }

                        int visibleLevelRows = LocaleSettings.visibleRows;
                        int yPos = LocaleSettings.itemTop + LocaleSettings.titleGap;
                        int xPos = 64;
                        int lineHeight = LocaleSettings.lineHeight;

                        if (inputMode == 0) {
                            yPos = 30 + LocaleSettings.titleGap;
                            xPos = 64;
                        }

                        // The level list starts at cursorPos 36, matching itemRanges[6] = {36,
                        // 40}. A cursor below that is pulled back to 36.
                        selectedRow = cursorPos - 36;
                        if (selectedRow < 0) {
                            selectedRow = 0;
                            cursorPos = (byte) 36;
                        }

                        // the cursor may go no further than the first locked entry
                        int nextLevel = 4;

                        // nextLevel is the index of the first false entry in flagsA[0..3], or 4 if
                        // all are set, so flagsA needs at least four entries. Row i > 0 counts as
                        // open when flagsA[i - 1] is set.
                        for (int i = 0; i <= 3; ++i) {
                            if (!flagsA[i]) {
                                nextLevel = i;
                                break;
                            }
                        }

                        if (selectedRow > nextLevel) {
                            selectedRow = nextLevel;
                            cursorPos = (byte) 36;
                            cursorPos = (byte) (cursorPos + selectedRow);
                        }
                        // Selection 0 or 1 shows from row 0, selection 2 from row 1, and selection
                        // 3 or 4 from row 2.
                        int firstRow = selectedRow < 2 ? 0 : selectedRow > 2 ? 2 : 1;
                        for (int i = firstRow; i < firstRow + visibleLevelRows; i++) {
                            if (firstRow > 0 || i > 0) {
                                if (i == selectedRow) {
                                    if (flagsA[i - 1]) {
                                        fontSmall.setPalette(3);
                                    } else {
                                        fontSmall.setPalette(1);
                                    }
                                    drawPanelBackground(graphics, xPos, yPos + (i - firstRow) * lineHeight, lineHeight, i + 2);
                                } else if (flagsA[i - 1]) {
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
                            // Row i shows labels2[145 + i].
                            fontSmall.drawTextLine(graphics, labels2[129 + 16 + i], xPos, yPos + (i - firstRow) * lineHeight, 17);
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

                        int visibleRows = LocaleSettings.visibleRows;
                        int yPos = LocaleSettings.itemTop + LocaleSettings.titleGap;
                        int xPos = 64;
                        int lineHeight = LocaleSettings.lineHeight;

                        if (inputMode == 0) {
                            yPos = 30 + LocaleSettings.titleGap;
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
                                        if (gameMode != 9) {
                                            fontSmall.setPalette(0);
                                        }
                                        break;
                                    case 27:
                                        if (gameMode != 10) {
                                            fontSmall.setPalette(0);
                                        }
                                        break;
                                    case 28:
                                        if (gameMode != 11) {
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
                            fontSmall.drawTextLine(graphics, labels2[itemIndices[menuScreen][i]].toUpperCase(), xPos, yPos + (i - firstRow) * lineHeight, 17);
                        }

                        arrowSprite.drawFrame(graphics, 6, 116, 105, 0, 0, 0);

                        if (menuScreen == 4) {
                            arrowSprite.drawFrame(graphics, 4, 4, 105, 0, 0, 0);
                        }
                    }

                    // selectedRow is assigned on each of the three paths above. On screen 6 it is
                    // cursorPos - 36, clamped to the first locked level.
                    String selectedLabel = labels2[itemIndices[menuScreen][selectedRow]];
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

            graphics.drawImage(cursorImage, 0, 0, 20);
            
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
            if (gameMode != 11) {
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
                // labels2[52], and row 23 wraps 4 px wider.
                if (activeColumn > 0&&itemInfo[activeRow][1] != -1) {
                    
                    if (itemInfo[activeRow][0] == 3) {
                        if(activeRow==23)
                        {
                     fontMedium.drawMultilineText(graphics, fontMedium.wrapText(itemNames[itemInfo[activeRow][1]], 118+4), 64, 97, 3);
                        }else{
                          fontMedium.drawMultilineText(graphics, fontMedium.wrapText(itemNames[itemInfo[activeRow][1]], 118), 64, 97, 3);
                        }
                        fontMedium.drawTextLine(graphics, labels2[52], 64, 107, 17);
                    
                    } else {
                        fontMedium.drawMultilineText(graphics, fontMedium.wrapText(itemNames[itemInfo[activeRow][1]], 118), 64, 100, 3);
                    
                    }
                    
                }
                bonusAwarded = false;
            }
        }

        screenGraphics.drawImage(backgroundImage, 0, 0, 20);
        arrowSprite.drawFrame(screenGraphics, 5, 120, 107, 0, 0, 0);

        if (!compactLayout && (optionFlags & 1) != 0) {
            drawOptionalOverlay();
        }

        if ((dragState2 == 1 && helpVisibleA ||dragState2==0&& altMode) || gameState == 41) {

            backButton.drawFrame(graphics, 0, 60, 104, 0, 0, 0);
            arrowSprite.drawFrame(graphics, 4, 4, 105, 0, 0, 0);
            drawOutlinedText(labels2[56], 110, 104);
        }

        if (gameState != 25) {
            drawPlayer();
        }

        // after a short delay the hint is prepared, then shown for a while
    if((optionFlags&0x40)!=0&&gameState==2) {
            // helpTimer counts frames only while bit 0x40 is set and gameState is 2. The hint is
            // prepared at frame 15 and drawn for frames 16..74. The timer is never reset in this
            // method, so the hint shows once per reset.
            helpTimer++;

             if(helpTimer ==15) {
               updateHint();
                    }

    if((helpTimer >15)&&(helpTimer <75))
    {
            drawHint(graphics);

    }

    }
    
    }
}
