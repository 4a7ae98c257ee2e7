import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameState extends GameCanvas implements Runnable {
  static int counter = 0;
  public static Image logoImage;
  public static int[] backgroundColors = {0x0000ad31, 0x009c3131, 0x009c9c31, 0x00005aad};
  public static boolean compactLayout;
  public static boolean altMode;
  public static int selectedIndex;
  public static boolean actionPending;
  public static boolean newGame;
  public static byte defaultAction;
  public static Sprite fontMedium;
  public static Sprite overlaySprite;
  public static Sprite iconSprites2;
  public static String[] labels2;
  public static byte gameMode;
  public static Image splashImage;
  public static Graphics graphics;
  public static long lastTime;
  public static int animDirection;
  public static int animFrame;
  public static int[] blockWidths = {76, 80, 52, 124, 98, 124};
  public static int[] maxItemCounts = {5, 4, 4, 4, 3, 3, 2, 2};
  public static boolean[] enabledFlags;
  public static int[] levelPrizes = {0, 1000, 10000, 100000};
  public static int[] levelIds = {10, 11, 12, 9};
  public static byte gameState;
  public static byte activeRow;
  public static byte[] columnCounts;
  public static byte[] columnSizes;
  public static byte[][] reserveSlots;
  public static byte[][] handCards;
  public static byte[][][] cardDeck;
  public static byte columnCount;
  public static byte[][][] foundationCards;
  public static byte[] extraData;
  public static byte cardBack;
  public static byte[] lastActionPair;
  public static byte cursorIndex;
  public static byte wasteCount;
  public static byte cursorIndex3;
  public static byte openCardCount;
  public static int[] selectionOrder;
  public static byte[] columnLocked;
  public static Random random;
  public static int animTick;
  public static int actionCode;
  public static byte dragVisible;
  public static byte lastOpenScreen;
  public static byte dragState2;
  public static byte emptySlot;
  public static byte activeIndex;
  public static int dragX;
  public static int boardY;
  public static byte lastCard;
  public static byte cardLayout;
  public static int stepCount;
  public static int scrollOffset2;
  public static int balance;
  public static byte optionFlags;
  public static int score;
  static int offsetX;
  static int offsetY;
  static int cellCount;
  static int cellMax;
  static short[] sineTable = null;
  static boolean eventPending = false;
  static int hintKind = 0;
  static int helpTimer = 0;
  static int[] hintShownCounts = null;
  static int lastTickMark = 0;
  public static int introFrame = -1;
  static final int[] bandColors = {3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215};
  static final int[] cloudPoints = new int[320];
  static int cloudCursor;

  public static byte getFocusValue() {
    byte value = -1;
    if (gameState == 3) return -1;
    if (gameState == 41) {
      // selectionOrder holds a column in bits 0-3 and a row from bit 4 up, as built by
      // shufflePositions.
      value = cardDeck[selectionOrder[cursorIndex3] & 0xf][selectionOrder[cursorIndex3] >> 4][1];
    } else
    // drag card from open columns
    if (emptySlot < columnCount) {
      // Columns are tested first, so any slot below columnCount counts as a column even inside
      // 8..71. Only a top card with flag bit 2 set can be dragged.
      if (columnSizes[emptySlot] == 0 ||
          (cardDeck[emptySlot][columnSizes[emptySlot] - 1][0] & 2) != 2)
        return -1;
      if (altMode) {
        value = cardDeck[emptySlot][selectedIndex][1];
      } else {
        value = cardDeck[emptySlot][columnSizes[emptySlot] - 1][1];
      }
    } else

    // drag card from reserve
    if (emptySlot >= 74 && emptySlot <= 77) {
      if ((reserveSlots[emptySlot - 74][0] & 1) != 0)
        value = reserveSlots[emptySlot - 74][1];
      else value = -1;
    } else

    // drag card from foundations
    if (emptySlot >= 8 && emptySlot < 72) {
      // Bits 4 and 5 of the slot pick the foundation: slot 37 (0x25) gives foundation 2.
      int index = (emptySlot & 0x30) >> 4;
      int topCard = columnCounts[index] - 1;
      if (topCard < 0) return -1;
      value = foundationCards[index][topCard][1];
    } else

    // drag card from carousel
    if (emptySlot == 72) {
      if (wasteCount == 0) return -1;
      if (cardLayout == 1) {
        // With layout 1 the cursor counts from 1 and only mode 12 exposes a card, the one before
        // the cursor. Otherwise the card sits at the cursor, and a cursor equal to wasteCount
        // shows none.
        if (cursorIndex <= 0 || cursorIndex > wasteCount || gameMode != 12) value = -1;
        else value = handCards[cursorIndex - 1][1];
      } else if (cursorIndex != wasteCount) value = handCards[cursorIndex][1];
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
    int yPosition = boardY + 15;

    // Near the bottom the frame index moves 6 or 25 further on and the card is raised 40 pixels.
    if (yPosition > 92) reset = true;

    byte index = getFocusValue();

    // On the left half the card is drawn as is. On the right it is mirrored (transform 1) and
    // shifted by cardDX.
    if (xPosition <= 96) {
      isLeftSide = true;
      if (dragState2 != 0) {
        xPosition += 3;
        if (gameMode == 9) yPosition += 3;
      }
    } else if (dragState2 != 0) {
      xPosition -= (cardDX + 3);
      if (gameMode == 9) yPosition += 3;
    }
    if (index >= 0 && index != 62) {
      // request to draw Hint card or drag card
      if (actionCode == 15) {
        if (isLeftSide) {
          overlaySprite.drawFrame(graphics, (reset ? 18 + 6 : 18), xPosition, (reset ? yPosition - cardRatio : yPosition), 0, 0, 0);
        } else {
          overlaySprite.drawFrame(graphics, (reset ? 18 + 6 : 18), xPosition + cardDX, (reset ? yPosition - cardRatio : yPosition), 1, 0, 0);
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
        overlaySprite.currentPalette = 1;

      } else {
        if ((index & 0x0020) == 0) xSuitChar = 3;
        else xSuitChar = 2;

        ySuitChar = rankFrameOffset + (index & 0x0f);
        overlaySprite.currentPalette = 0;
      }
      ySuitChar -= 2;
      // ace
      if (ySuitChar == 4) ySuitChar += 13;
      if (isLeftSide) {
        overlaySprite.drawFrame(graphics, 0 + (reset ? 25 : 0), xPosition,
            (reset ? yPosition - cardRatio : yPosition), 0, 0, 0);
      } else {
        overlaySprite.drawFrame(graphics, 0 + (reset ? 25 : 0), xPosition + cardDX,
            (reset ? yPosition - cardRatio : yPosition), 1, 0, 0);
        // After the mirrored card, rank and suit start 20 pixels further left.
        xPosition -= cardDX + 13;
      }

      // center rank and suit within the 27 pixel wide card
      int xCursor = 27 - (overlaySprite.partBoxes[(xSuitChar << 2) + 2] + overlaySprite.partBoxes[(ySuitChar << 2) + 2] + 1) >> 1;

      int yCursor = (reset ? yPosition - cardRatio - 5 : yPosition) + 10;

      // draw the card
      if (xCursor > 1) {
        overlaySprite.drawFrame(graphics, ySuitChar, xPosition + xCursor,
            yCursor, 0, 0, 0);
      } else {
        overlaySprite.drawFrame(graphics, ySuitChar, xPosition + xCursor + 1,
            yCursor, 0, 0, 0);
      }
      overlaySprite.drawFrame(graphics, xSuitChar, xPosition + xCursor +
          overlaySprite.partBoxes[(ySuitChar << 2) + 2] + 1,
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

  public static void drawLabelBox(Graphics graphics, Sprite font, int palette,
      String text, int anchorX, int anchorY, int ARROW_Y,
      boolean run, boolean flip) {
    font.measureText(text);

    font.setPalette(palette);
    int X = anchorX;
    // The box sits above the anchor with its bottom edge at anchorY. Its size comes from
    // Sprite.maxLineWidth and Sprite.textHeight, read after measureText.
    int Y = anchorY - (Sprite.textHeight + 11);

    // draw the box
    graphics.setColor(0x00ffffe5);
    graphics.fillRoundRect(X, Y, Sprite.maxLineWidth + 10, Sprite.textHeight + 11, 10, 10);

    graphics.setColor(0x00000000);
    graphics.drawRoundRect(X, Y, Sprite.maxLineWidth + 10, Sprite.textHeight + 11, 10, 10);

    font.drawMultilineText(graphics, text, X + 6, Y + 6,
        0);
    if (!run) {
      iconSprites2.drawFrame(graphics, (flip ? 0 : 1), X - 7, ARROW_Y, 0, 0, 0);
    } else {
      iconSprites2.drawFrame(graphics, 1, 90 + 5, Y + Sprite.textHeight + 2,
          0, 0, 0);
    }
  }

  public static void drawSmallLabelBox(Graphics graphics, Sprite font, int palette,
      String text, int anchorX, int anchorY, int ARROW_Y,
      boolean run, boolean flip) {
    font.measureText(text);

    font.setPalette(palette);

    // draw the box
    graphics.setColor(0x00ffffe5);
    // Unlike drawLabelBox, the anchor here is the box's top-left corner and ARROW_Y is relative to
    // anchorY.
    graphics.fillRoundRect(anchorX, anchorY, Sprite.maxLineWidth + 6,
        Sprite.textHeight + 7, 10, 10);

    graphics.setColor(0x00000000);
    graphics.drawRoundRect(anchorX, anchorY, Sprite.maxLineWidth + 6,
        Sprite.textHeight + 7, 10, 10);

    font.drawMultilineText(graphics, text, anchorX + 4, anchorY + 4, 0);
    if (!run) {
      iconSprites2.drawFrame(graphics, (flip ? 0 : 1), anchorX - 7, anchorY + ARROW_Y, 0, 0,
          0);
    } else {
      iconSprites2.drawFrame(graphics, 1, 90 + 5, anchorY + Sprite.textHeight + 7, 0,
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
    // Java keeps the sign of the remainder, so -30 becomes 330 here. sineTable stays null until
    // filled and needs entries 0..180.
    int normalizedAngle = angle % 360;
    if (normalizedAngle < 0)
      normalizedAngle += 360;
    if (normalizedAngle <= 180)
      return sineTable[normalizedAngle];
    else
      return sineTable[360 - normalizedAngle];
  }

  static int cosDegrees(int angle) {
    return sinDegrees(90 - angle);
  }

  static void handleTap() {
    if (emptySlot == 72 && cardLayout == 1) {
      // Option bit 4 raises a negative balance to 0 before any tap is acted on.
      if ((optionFlags & 4) != 0 && balance < 0) balance = 0;
      // gameMode 12 is already required, so the inner test reduces to cardBack != 0 or the card
      // before the cursor having rank 13.
      if (gameMode == 12 &&
          (gameMode != 12 || cardBack != 0 ||
           cursorIndex != 0 && (handCards[cursorIndex - 1][1] & 0x000f) == 13)) {
        if (cursorIndex >= 1) selectCard(emptySlot);
      } else clearSelection();
    } else if (emptySlot == 72 && cardLayout == 0) {
      if ((optionFlags & 4) != 0 && balance < 0) balance = 0;
      if (gameMode != 10) {
        if (gameMode != 12) {
          if (dragState2 > 0) actionPending = true;
          endTurn();
        } else selectCard(emptySlot);
      }
    } else if (emptySlot != -1) {
      if ((optionFlags & 4) != 0 && balance < 0) balance = 0;

      // In mode 11, tapping an empty reserve slot without a drag only switches the panel.
      if (gameMode == 11 && dragState2 == 0 &&
          (emptySlot >= 74 && emptySlot <= 77) &&
          ((reserveSlots[emptySlot - 74][0] & 1) == 0)) {
        setPanelMode((byte) 1);
        return;
      }

      if (gameMode != 12 && gameMode != 10 || gameMode == 10 && hasPlayableCard()) {
        // top card of the column is not open but marked: move from the previous column
        if (emptySlot < columnCount && columnSizes[emptySlot] > 0
            && (cardDeck[emptySlot][columnSizes[emptySlot] - 1][0] & 2) == 0
            && (cardDeck[emptySlot][columnSizes[emptySlot] - 1][0] & 1) != 0
            && dragState2 != 0
            && defaultAction != emptySlot) {
          // The tapped slot takes the old activeIndex and activeIndex moves to lastCard, so the
          // move is redone from the column it came from.
          byte temp = activeIndex;
          activeIndex = lastCard;
          emptySlot = temp;
          newGame = true;
          setSourceColumn(lastCard);
          setPanelMode((byte) 1);
          return;
        }

        if (emptySlot < columnCount && columnSizes[emptySlot] > 0
            && (cardDeck[emptySlot][columnSizes[emptySlot] - 1][0] & 2) == 0
            && (cardDeck[emptySlot][columnSizes[emptySlot] - 1][0] & 1) != 0
            && dragState2 == 0) {
          // With nothing dragged, a closed marked top card raises event 53 and flags it instead of
          // ending the turn.
          handleEvent((byte) 53);
          eventPending = true;
          return;
        }

        if (dragState2 > 0) {
          actionPending = true;
        }
        // Recorded so the redirect above is skipped on a repeat tap of the same slot.
        defaultAction = emptySlot;
        endTurn();
      } else if (gameMode == 12) {
        selectCard(emptySlot);
      } else if (gameMode == 10) {
        setPanelMode((byte) 1);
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
    Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
  }

  public static byte findNextNonEmptyColumn(byte selectedColumn) {
    byte result = selectedColumn;
    // Only an empty column with nothing dragged is redirected. The search widens one step at a
    // time, left neighbour before right, and keeps the input when every column is empty. From
    // column 3 with columns 2 and 4 filled, column 2 wins.
    if (columnSizes[selectedColumn] == 0 && dragState2 == 0) {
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
      if (lastOpenScreen == 3) hintKind = 0;
      if (dragState2 < 1 && canAutoMove(false)) {
        hintKind = 1;
        return;
      }

      if (activeIndex < columnCount &&
          columnSizes[activeIndex] > 1 && dragState2 == 0) {

        int activeIndex2 = columnSizes[activeIndex] - 1;
        int lastCardActiveIndex3 = columnSizes[activeIndex] - 2;

        if ((cardDeck[activeIndex][activeIndex2][0] & 2) != 0) {
          // top card is one rank below the card under it and differs in bit 0x10
          if (((cardDeck[activeIndex][activeIndex2][1] & 0x0f) == ((cardDeck[activeIndex][lastCardActiveIndex3][1] & 0x0f) - 1))
              && ((cardDeck[activeIndex][activeIndex2][1] & 0x10) != (cardDeck[activeIndex][lastCardActiveIndex3][1] & 0x10))) {
            hintKind = 2;
            return;
          }
        } else if (dragState2 < 1) {
          hintKind = 6;
          return;
        }
      }

      // Hint 3 is the drop back onto the source column. Hint 7 below makes the same rank test for
      // any other column.
      if (activeIndex < columnCount && gameMode != 12 && gameMode != 10 &&
          emptySlot >= 0 && emptySlot < columnCount && emptySlot == lastCard &&
          columnSizes[activeIndex] > 0 && dragState2 > 0) {
        int activeIndex2 = columnSizes[activeIndex] - 1;
        if (((extraData[0] & 0x0f) == ((cardDeck[activeIndex][activeIndex2][1] & 0x0f) - 1))
            && ((extraData[0] & 0x10) != (cardDeck[activeIndex][activeIndex2][1] & 0x10))) {
          hintKind = 3;
          return;
        }
      }

      if (activeIndex < columnCount && dragState2 < 1 && columnLocked[activeIndex] > 0) {
        hintKind = 4;
        return;
      }

      if ((activeIndex < columnCount || activeIndex == 72 && cardLayout == 0) && dragState2 < 1) {
        hintKind = 5;
        return;
      }

      if (activeIndex == 72 && cardLayout != 0) {
        hintKind = 6;
        return;
      }

      if (activeIndex < columnCount && gameMode != 12 && gameMode != 10 &&
          emptySlot >= 0 && emptySlot < columnCount && emptySlot != lastCard &&
          columnSizes[activeIndex] > 0 && dragState2 > 0) {
        int activeIndex2 = columnSizes[activeIndex] - 1;
        if (((extraData[0] & 0x0f) == ((cardDeck[activeIndex][activeIndex2][1] & 0x0f) - 1))
            && ((extraData[0] & 0x10) != (cardDeck[activeIndex][activeIndex2][1] & 0x10))) {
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
        int s1 = 0;
        if (a < columnCount)
          s1 = cardDeck[a][columnSizes[a] - 1][1] & 0x0f;
        else
          s1 = handCards[cursorIndex][1] & 0x0f;

        int s2 = 0;
        if (activeIndex < columnCount) {
          s2 = cardDeck[activeIndex][columnSizes[activeIndex] - 1][1]
               & 0x0f;
        } else {
          s2 = handCards[cursorIndex][1] & 0x0f;
        }

        // The hint fires when the two ranks sum to 13, for example 6 and 7.
        if (s1 + s2 == 13) {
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
        int activeIndex2 = columnSizes[activeIndex] - 1;
        // The hand card must be one rank above or below the column's top card.
        if (cursorIndex > 0 && activeIndex2 >= 0 &&
            (((handCards[cursorIndex][1] & 0x0f) == ((cardDeck[activeIndex][activeIndex2][1] & 0x0f) - 1))
             || ((handCards[cursorIndex][1] & 0x0f) == ((cardDeck[activeIndex][activeIndex2][1] & 0x0f) + 1)))) {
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
    // Counting only when helpTimer is exactly 16 counts each showing once rather than every frame.
    if (helpTimer == 16) {
      hintShownCounts[hintKind]++;
    }
    // each hint is shown only a limited number of times
    if (hintShownCounts[hintKind] > 5)
      return;
    int len = 128 - LocaleSettings.panelX - 2;
    graphics.setClip(0, 0, 128, 116);

    graphics.setColor(0x00ffffef);
    graphics.fillRect(LocaleSettings.panelX, 100 - LocaleSettings.panelHeight, len, LocaleSettings.panelHeight);
    graphics.setColor(0x00000000);
    graphics.drawRect(LocaleSettings.panelX, 100 - LocaleSettings.panelHeight, len, LocaleSettings.panelHeight);
    // wrap text
    fontMedium.drawMultilineText(graphics, fontMedium.wrapText(labels2[151 + hintKind], len),
        LocaleSettings.panelX + (len >> 1) + 1, 100 - (LocaleSettings.panelHeight >> 1), 3);
  }

  static final void checkAutoTurn() {
    // lastTickMark stops a second save for the same stepCount even when another 100-tick boundary
    // comes first.
    if (gameState == 2 && dragState2 == 0 && lastTickMark != stepCount && animTick % 100 == 0) {
      lastTickMark = stepCount;
      if ((optionFlags & 8) != 0) {
        saveGame((byte) 5);
      } else saveGame((byte) 9);
    }
  }

  void initClouds() {
    int cloudIndex = 0;
    cloudCursor = 0;
    for (int step = 0; step < 8; step++) {
      for (int line = 0; line < 20; line++) {
        int lineShift = line - 10;
        if (lineShift < 0)
          lineShift = -lineShift;
        int lineCurve = lineShift * lineShift;
        random = new Random(System.currentTimeMillis());
        cloudPoints[cloudIndex++] = Math.abs(random.nextInt() % 50) + 20 * step + lineCurve;
        cloudPoints[cloudIndex++] = Math.abs(random.nextInt() % 50) + 20 * step + lineCurve;
        random = null;
      }
    }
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
    // The height spans topOffset above baseY to bottomOffset below it.
    g.fillRect(centerX - (LocaleSettings.panelWidth >> 1), baseY - LocaleSettings.topOffset,
        LocaleSettings.panelWidth - 1, LocaleSettings.bottomOffset + LocaleSettings.topOffset);
  }

  private void initialize() throws Exception {

  }

}
