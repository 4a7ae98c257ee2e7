import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class GameState extends GameCanvas implements Runnable
{

	private static int frameCounter=0;
	/**
	 * -1 asks calculateColumnOffset to reset it to the active column's collapsed count.
	 */
	private static int dragState=0; 
	private static int idleLimitBase=0; 
	public static String appVersion;
	public static byte colorIndex;
	public static boolean compactLayout;
	public static boolean autoSpinOn; 
	public static boolean faceUpDeal;
	public static boolean highlightAll;
	public static SpriteSheet characterSprite;
	public static SpriteSheet buttonSprite;
	public static CardSprite cursor;
	public static String[] labels2;
	public static byte gameMode;
	public static Graphics graphics;
	private static MidiSoundManager gameHost = null;
	public static boolean[] aflag;
	public static int[] scores = { 0,0,0,0,0 };
	public static int[] playCounts;
	public static int[] attemptCounts;
	public static byte activeRow; 
	public static byte activePile;
	public static byte[] columnCounts;
	public static byte[] columnSizes;
	public static byte[][] reserveSlots;
	public static byte[][] handCards;
	public static byte[][][] cardDeck;
	public static byte[][][] foundationCards;
	public static byte[] cardRanks;
	public static byte[] extraData;
	public static byte cursorIndex;
	public static byte wasteCount;
	public static byte stockSize;
	public static int[] columnOffsets;
	public static byte[] columnLocked;
	public static byte[] dataBytes;
	public static int animSteps;
	public static int timer;
	public static byte dealMode;
	public static byte focusedIndex; 
	public static byte dragVisible;
	public static boolean bonusAwarded; 
	public static byte dragState2; 
	public static byte emptySlot; 
	public static byte activeIndex;
	public static int dragX;
	public static int boardY;
	public static byte fromWaste;
	public static byte cardLayout;
	public static byte flipCount;
	public static int lastMoveMode;
	public static boolean autoFinish;
	public static int lastPickPos;
	public static int cardWidth;
	public static int cardHeight;
	public static int columnGap;
	public static int cellSpacing;
	public static int score;
	public static int gridOriginX;
	public static int gridOriginY;
	public static int anchorX;
	public static int freeBaseY;
	public static int gridStartX;
	public static int anchorY;
	public static int handOffset;
	public static int stackOffset;
	public static long elapsedTime;
	public static int dragOffset;
	public static byte fieldFlag;
	public static String[] statLines = new String[16];
	static boolean debugMode=false;
	static int pendingRound = 0;
	static final int PANEL_HEIGHT=84;
	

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
			drawCard((byte) (cardDeck[i][lastIdx][1] - 1), x - (lastIdx * 9), y + (lastIdx * 10), (cardDeck[i][lastIdx][0] & 4) != 0);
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
				drawCard((byte) (cardDeck[i - 1][depth][1] - 1), x - (depth * 9), y + (depth * 10), (cardDeck[i - 1][depth][0] & 4) != 0);
			}
			x += 9;
			y += 10;
			if (depth >= 0)
				drawCard((byte) (cardDeck[i][depth][1] - 1), x - (depth * 9), y + (depth * 10), (cardDeck[i][depth][0] & 4) != 0);
			x -= 9;
			y -= 10;
			depth++;
			if (((i-1) >= 0) && (columnSizes[i - 1] - 1 >= depth))
			{
				drawCard((byte) (cardDeck[i - 1][depth][1] - 1), x - (depth * 9), y + (depth * 10), (cardDeck[i - 1][depth][0] & 4) != 0);
			}
			highlightAll = false;
			return;
		}
		// draw all cards of the column from the lowest up
		for (int j = 0; j < columnSizes[i]; j++)
		{
			drawCard((byte) (cardDeck[i][j][1] - 1), x - (j * 9), y + (j * 10), (cardDeck[i][j][0] & 4) != 0);
		}
	}

	private static int calculateColumnOffset(int columnIndex, int i)
	{
		int offsetY = (i - columnLocked[columnIndex] - 1) * (compactLayout ? 7 : 8);
		int markerGap = columnLocked[columnIndex] > 0 ? 3 : 0;
		if (columnLocked[columnIndex] > 1 && dragState > 0 && dragState < idleLimitBase)
			markerGap *= 2;
		if (columnIndex == activeIndex)
		{
			// This side effect keeps idleLimitBase tied to the active column. The markerGap
			// doubling above reads the value left by the previous call. A dragState of -1 means
			// "restart at fully collapsed".
			idleLimitBase = columnLocked[columnIndex]; 
			if (dragState == -1) 
				dragState = idleLimitBase;
		}
		int depthOffset = 0;
		if (gameMode == 9)
		{
			depthOffset = (columnSizes[columnIndex] - i) * 2;
		}
		return offsetY + cardHeight + markerGap + depthOffset;
	}

	/* how many face-up cards overflow the given height and have to be collapsed */
	private static byte cardsVisible(int colum, int index, int offOn)
	{
		// Overflow in pixels past offOn: (index-1) steps of 7 or 8 px, plus a card height and, in
		// mode 9, 2 px per card below index. An overflow of 1 or 2 px would give 0 from the
		// formula below, so it still collapses one card. Otherwise, non-compact with 13 px over
		// gives (13+3)/8 = 2. Zero or negative overflow gives 0.
		int fittedCards=((index-1)*(compactLayout?7:8)) + cardHeight + (gameMode == 9 ? ((columnSizes[colum] - index) * 2) : 0) - offOn;
		if(fittedCards>0 && fittedCards<3){return 1;}
		return (byte)Math.max((fittedCards+3)/(compactLayout?7:8),0);
	}

	/* counts the face-up cards of a column and works out how it has to be laid out */
	private static void layoutPile(int column)
	{
		int faceUpCount = 0;
		boolean canFormSequence=true;
		dataBytes[column]=1;
		// dataBytes counts the alternating-colour run that descends by one rank from the top card
		// down. It stops at the first break, but faceUpCount keeps counting every face-up card.
		for (int i = (columnSizes[column] - 1); i >= 0; i--) 
			if ((cardDeck[column][i][0] & 2) != 0)
			{
				faceUpCount++;
				if(i!=(columnSizes[column] - 1) && canFormSequence)
				{
					// card above is one rank lower and of the other colour
					if(((cardDeck[column][i+1][1] & 0x0f) == ((cardDeck[column][i][1] & 0x0f)-1)) && ((cardDeck[column][i+1][1] & 0x10) != (cardDeck[column][i][1] & 0x10)))
					{
						dataBytes[column]++;
					}
					else{ canFormSequence=false; }
				}	
			}
		int cardsLog= columnSizes[column]-faceUpCount;
		// A column with no face-up card is laid out as if it had one.
		if(faceUpCount==0){faceUpCount++;cardsLog--;}
		int topLimit = GameState.compactLayout ? 55 : 63;
		// This must run before calculateColumnOffset, which reads columnLocked for this column.
		columnLocked[column] = cardsVisible(column, faceUpCount, topLimit - 1);
		columnOffsets[column]= calculateColumnOffset(column, faceUpCount);
		if(gameMode == 11 && columnLocked[column]>0)
		{
			dataBytes[column]=columnSizes[column];
		}
	}

	public static void drawPileColumn(int column)
	{
		int topLimit;

		// Refreshes columnLocked, columnOffsets and idleLimitBase, which the drawing below relies
		// on.
		layoutPile(column);
		if(compactLayout){ topLimit = column > 3 ? 55 : 55; if(gameMode == 11){topLimit=71;} }
		else{ topLimit=71;				}
		graphics.setClip(gridOriginX+column*(cardWidth+cellSpacing), gridOriginY, cardWidth, topLimit); 
		paintBackdrop();
		// Bit 1 of the bottom card marks an occupied column; an empty one gets only the backdrop.
		if((cardDeck[column][0][0] & 1) == 0){return;}
		int cardPos=gridOriginY;
		int colOffset=0;
		int firstFaceUp=0;
		for(int j=0;j<columnSizes[column];j++)
		{
			if((cardDeck[column][j][0] & 2) != 0)
			{
				firstFaceUp=j;
				break;
			}
		}
		for(int j=0;j<columnSizes[column];j++)
		{
			if((cardDeck[column][j][0] & 2) == 0)
			{/* face-down cards are drawn as stacked backs */
				drawCard((byte)13, gridOriginX +column*(cardWidth+cellSpacing), gridOriginY+(j*2), false); 
				cardPos+=2;
			}
			else if(j!=firstFaceUp && j!=columnSizes[column]-1)
			{
				// The first face-up card and the top card are always drawn in full. Middle cards
				// become one 4 px marker line, a full card 8 px down, or nothing when collapsed.
				if((column==activeIndex && (j==firstFaceUp+dragState || (j==columnSizes[column]-2 && dragState!=idleLimitBase)))
						|| (column!=activeIndex && j==columnSizes[column]-2 && columnLocked[column]>0))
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
				else if((column==activeIndex && j>firstFaceUp+dragState && j<columnSizes[column]-1-(idleLimitBase-dragState))
						|| (column!=activeIndex && j<columnSizes[column]-columnLocked[column]-1))
				{
					drawCard((byte)(cardDeck[column][j][1]-1), gridOriginX +column*(cardWidth+cellSpacing), cardPos + colOffset, false); 
					colOffset+=8;
				}
			}
			else
			{
				drawCard((byte)(cardDeck[column][j][1]-1), gridOriginX +column*(cardWidth+cellSpacing), cardPos + colOffset, false); 
				colOffset+=8;
			}
		}

		// advance the unfolding of the active column every 10 frames
		if(column==activeIndex && dragState<=idleLimitBase && frameCounter % 10 ==0)
		{
			dragState++;
		}
		if (compactLayout) bonusAwarded=true;
	}

	public static void drawFanPile(int column)
	{
		int topLimit;
		if(compactLayout){ if(gameMode == 9){ if(column>3){ topLimit=71;} else{topLimit=62;}	}
		else{ topLimit=85;				}}
		else{ topLimit=85;								}
		graphics.setClip(gridOriginX+column*(cardWidth+cellSpacing), gridOriginY, cardWidth, topLimit);
		paintBackdrop();
		if((cardDeck[column][0][0] & 1) == 0){return;}
		int cardPos=gridOriginY;
		int colOffset=0;
		for(int j=0;j<columnSizes[column];j++)
		{
			if((cardDeck[column][j][0] & 2) == 0)
			{/* face-down cards are drawn as stacked backs */
				drawCard((byte)13, gridOriginX +column*(cardWidth+cellSpacing), gridOriginY+(j*2), false); 
				cardPos+=2;
			}else
			{
				if((gameMode==11||(gameMode==9 && column==7)) && activeIndex==column)
				{
					// This changes layout state while drawing: the active column opens fully once
					// its run is just one longer than the collapsed count.
					if(dataBytes[column]==columnLocked[column]+1)
					{
						dataBytes[column]=columnSizes[column]; 
					}
					else if(compactLayout == false)
					{
						if( ((dataBytes[column]-2)>>1 < columnLocked[column]+1 ))
						{
							dataBytes[column]=columnSizes[column]; 
						}
					}
				}

				if(((columnLocked[column]>0 && dataBytes[column]>=2 && gameMode == 11) || (columnLocked[column]>0 && dataBytes[column]>2 && gameMode != 11))
						&& ((column!=activeIndex && j<columnSizes[column]-1 && j>=columnSizes[column]-1-columnLocked[column])
						|| (column==activeIndex && j<columnSizes[column]-dataBytes[column]+1+columnLocked[column] && j>=columnSizes[column]-dataBytes[column]+1)))
				{
					// collapsed cards: only the marker line is drawn
					if((column!=activeIndex && j==columnSizes[column]-2) || (column==activeIndex && j==columnSizes[column]-dataBytes[column]+1))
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
					drawCard((byte)(cardDeck[column][j][1]-1), gridOriginX +column*(cardWidth+cellSpacing), cardPos + colOffset, false); 
					// A stored value of 14 draws a card back and takes only 4 px instead of a full
					// step.
					if((byte)(cardDeck[column][j][1]-1)==13){colOffset+=4;}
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
			if((foundationCards[column][i][0] & 1) != 0) //draw only the topmost occupied card
			{
				drawCard((byte)(foundationCards[column][i][1]-1), anchorX+column*(cardWidth+columnGap), freeBaseY, false); 
				break;
			}
	}

	public static void drawStock(int column)
	{
		graphics.setClip(gridStartX+column*(cardWidth+cellSpacing), freeBaseY, cardWidth, cardHeight); 
		paintBackdrop();
		if((reserveSlots[column][0] & 1) != 0) //only draw it if the slot isnt empty
		{
			drawCard((byte)(reserveSlots[column][1]-1), gridStartX+column*(cardWidth+cellSpacing), freeBaseY, false);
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
		graphics.setClip(gridStartX, anchorY, (cardWidth*2)+(score+1), cardHeight+2);
		paintBackdrop();
		int position = 0;
		fromWaste=(byte)lastMoveMode; 
		byte limit=fromWaste;
		int cardZero=cursorIndex+fromWaste;
		// Shows lastMoveMode cards from cursorIndex up, 8 px apart. The highest slot is drawn
		// first, so the card at cursorIndex lands rightmost and on top.
		for(int i=cardZero-1;i>=cardZero-limit;i--){drawCard((byte)(handCards[i][1]-1), gridStartX+(cardWidth+score+(gameMode==12?1:0))+((position++)*8), anchorY, (handCards[i][0] & 4) != 0);}
		if(cursorIndex!=0 && (handCards[0][0] & 1) != 0 && dealMode!=1)
		{
			// Pile depth is shown by a 1 px shift per 8 cards: cursorIndex 17 gives (17-1)>>3 = 2,
			// with extra backs at 0 and 1.
			if(cursorIndex>=16){ drawCard((byte)13, gridStartX+((cursorIndex-1)>>3)-2, anchorY+((cursorIndex-1)>>3)-2, false); }
			if(cursorIndex>=8){ drawCard((byte)13, gridStartX+((cursorIndex-1)>>3)-1, anchorY+((cursorIndex-1)>>3)-1, false); }
			if(gameMode == 12){ drawCard((byte)(handCards[cursorIndex-1][1]-1), gridStartX+((cursorIndex-1)>>3), anchorY+((cursorIndex-1)>>3), (handCards[cursorIndex-1][0] & 4) != 0); }
			else drawCard((byte)13, gridStartX+((cursorIndex-1)>>3), anchorY+((cursorIndex-1)>>3), false);
		}
		else 
		{
			// empty pile: draw a cross
			if(gameMode!=9 && (gameMode!=12 || flipCount>=2))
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
		if (gameMode == 11) {
			spriteIndex += 0;
		} else {
			spriteIndex += 0;
		}

		if((byte)cardInfo == (byte)13)/*card back*/
		{
			buttonSprite.drawMode = 0;
			if (gameMode == 11) {
				buttonSprite.drawFrame(graphics, 82 + colorIndex, screenX,screenY, 0, 0, 0);
			} else {
				buttonSprite.drawFrame(graphics, 26 + colorIndex, screenX,screenY, 0, 0, 0);
			}
			return;
		}
		// draw mode: 0/1 for bit 0x10 clear, 2/3 for bit 0x10 set; odd values when flipped
		if(((cardInfo&16)>>4 == (byte)0))
		{
			if((cardInfo&32)==(byte)0)
			{
				spriteIndex += 13;
			}
			spriteIndex += (cardInfo&15);
			if(flipped){ buttonSprite.drawMode = 1; }
			else{ buttonSprite.drawMode = 0; }
			buttonSprite.drawFrame(graphics, spriteIndex, screenX,screenY, 0, 0, 0);
		}
		else 
		{
			spriteIndex += 30; 
			if((cardInfo&32)==(byte)0){spriteIndex += 13;}
			spriteIndex += (cardInfo&15);
			if(flipped){ buttonSprite.drawMode = 3; }
			else{ buttonSprite.drawMode = 2; }
			buttonSprite.drawFrame(graphics, spriteIndex, screenX,screenY, 0, 0, 0);
		}
	}

	/* steps the animation of a card moving back into the hand */
	public static void animateMoveBack()
	{
		// Runs once per call, with timer counting down from 6. Step 6 lifts the card, 5 to 3 move
		// it right 7 px each, and 2 puts it back. Net motion is zero: x goes
		// +dragOffset+21-7-7-7-dragOffset, and y goes +dragOffset+2-1-1-dragOffset.
		int temp_holder;
		switch(timer)
		{
		case 0:
			dragX-=7;
			boardY-=1;
			dragX-=dragOffset;
			boardY-=dragOffset;
			dragVisible = 1;
			focusedIndex=72;
			renderFrame();
			break;
		case 1:
			dragX-=7;
			boardY-=1;
			dragVisible = 1;
			focusedIndex=72;
			renderFrame();
			break;
		case 2:
			++wasteCount;
			temp_holder=wasteCount-1;		
			while(temp_holder>cursorIndex)
			{
				// Only occupied slots are shifted up to open the gap at cursorIndex.
				if((handCards[temp_holder-1][0] & 1) != 0)
				{
					handCards[temp_holder][1]=handCards[temp_holder-1][1];
					handCards[temp_holder][0]=handCards[temp_holder-1][0];
				}
				temp_holder--;
			}
			lastMoveMode=1;
			handCards[temp_holder][1]=(byte)extraData[0];
			// Reinserted with flags 0x03 here, whereas animateDrawCard uses 0x01.
			handCards[temp_holder][0]=(byte)0x03;
			dragState2=(byte)0;
			dragX-=7;
			boardY+=2;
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
			boardY+=dragOffset;
			dragVisible = 1;
			renderFrame();
			// take the card at the cursor out of the hand
			cursorIndex--;
			extraData[0]= handCards[cursorIndex][1];
			dragState2 = 1;
			int tp_cur=cursorIndex;
			while(tp_cur < (wasteCount-1))
			{
				handCards[tp_cur][1]=handCards[tp_cur+1][1];
				handCards[tp_cur][0]=handCards[tp_cur+1][0];
				tp_cur++;
			}
			handCards[wasteCount-1][1]=0;
			handCards[wasteCount-1][0]=0;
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
			int i2=0; 
			++wasteCount;
			i2=wasteCount-1;		
			while(i2>cursorIndex)
			{
				if((handCards[i2-1][0]&1) != 0)
				{
					handCards[i2][1]=handCards[i2-1][1];
					handCards[i2][0]=handCards[i2-1][0];
				}
				i2--;
			}

			handCards[i2][1]=(byte)extraData[0];
			handCards[i2][0]=(byte)0x01;
			cursorIndex++;
			dragVisible = 1;
			focusedIndex=72;
			tickCounter();
			dragX-=8;
			dragState2 = 0;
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
			extraData[0]= handCards[cursorIndex][1];
			dragState2 = 1;
			int tp_cursor = cursorIndex ;
			while(tp_cursor < (wasteCount-1))
			{
				handCards[tp_cursor][1]=handCards[tp_cursor+1][1];
				handCards[tp_cursor][0]=handCards[tp_cursor+1][0];
				tp_cursor++ ;
			}
			handCards[wasteCount-1][1]=0;
			handCards[wasteCount-1][0]=0;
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
			int dar=0; 
			if(autoSpinOn==false)
			{
				focusedIndex=72;
				dragX=gridStartX+handOffset+4;
				dragVisible=1;
				cardLayout=1;
				// Restores the count saved into fieldFlag at case 5.
				cursorIndex=wasteCount=fieldFlag;
			}
			focusedIndex = 72;
			renderFrame();
			if(autoSpinOn==false){handleEvent((byte)2);}
			else
			{
				// turn all hand cards face down
				dar=0;
				// Hand scan stops at the first empty slot or after 24 slots.
				while(dar < 24 && ((handCards[dar][0]&1) != 0))
				{
					handCards[dar][0] |= (byte)2;
					dar++;
				}
				cursorIndex=0;
				dragVisible=0;
				focusedIndex=72;
			}

			break;
		case 1:
			renderFrame();
			characterSprite.drawSequenceFrame(graphics,4+colorIndex*2, 3, gridStartX, anchorY, 0, 0, 0);
			break;
		case 2:
			renderFrame();
			characterSprite.drawSequenceFrame(graphics,4+colorIndex*2, 2, gridStartX, anchorY, 0, 0, 0);
			break;
		case 3:
			renderFrame();
			characterSprite.drawSequenceFrame(graphics,4+colorIndex*2, 1, gridStartX, anchorY, 0, 0, 0);
			break;
		case 4:
			renderFrame();
			characterSprite.drawSequenceFrame(graphics,4+colorIndex*2, 0, gridStartX, anchorY, 0, 0, 0);
			break;
		case 5:
			if(autoSpinOn==false)
			{
				dragVisible=0;
				if(gameMode==9)
				{
					dar=0;
					while(dar < 24 && ((handCards[dar][0]&1) != 0))
					{
						handCards[dar][0] &= (~(byte)2);
						dar++;
					}
				}else handCards[0][0] &= (~(byte)2);
				fieldFlag=wasteCount;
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
				boardY=anchorY+stackOffset;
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
			cursor.frameNo=-1;
			cursor.staticFrame=0;
			cursor.setPosition(dragX,boardY);
			cursor.setSequence(11+colorIndex*2);
			dragVisible=0;
			focusedIndex=emptySlot;
			removeItem(emptySlot);
			gameHost.playSound(8);
		}
		else
		{
			renderFrame();
			// Clips to the whole play area so the sprite can cross piles.
			graphics.setClip( 0, 0, 128, 116);
			cursor.paint(graphics);
			if(timer == 1)
			{
				addItem(emptySlot);
				int cp=columnSizes[emptySlot]-1;
				cardDeck[emptySlot][cp][0]=3;
				focusedIndex=emptySlot;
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
			cursor.frameNo=-1;
			cursor.staticFrame=0;
			cursor.setPosition(gridStartX, anchorY);
			cursor.setSequence(3+colorIndex*2);
			dragVisible=0;
			focusedIndex=72;
			cursorIndex -= 1;
			removeItem(focusedIndex);
		}
		else
		{
			if(timer == 1)
			{
				addItem(72);
				handCards[cursorIndex][0] |=2;
				lastMoveMode=1;
				focusedIndex=72;
			}
			renderFrame();
			graphics.setClip( 0, 0, 128, 116);
			cursor.paint(graphics);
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
			cursor.frameNo=-1;
			cursor.staticFrame=0;
			cursor.setPosition(gridStartX,anchorY);
			cursor.setSequence(4+colorIndex*2);
			dragVisible = 0;
			removeItem(72);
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
			addItem(72);
			cursorIndex++;			
			tickCounter();
			focusedIndex=72;
			renderFrame();
		}
		else
		{
			renderFrame();
			graphics.setClip( 0, 0, 128, 116);
			cursor.paint(graphics);
		}
		timer--;
	}
	public static void buildStatLines() {
		int idx=0;
		for(int k=0;k<4;k++)
		{
			idx=4*k;
			statLines[idx++]=labels2[24] + ":" + scores[k] +"$";
			statLines[idx++]=labels2[128] + "" + attemptCounts[k];
			statLines[idx++]=labels2[129] + "" + playCounts[k];
			// Four lines per player for players 0 to 3, filling all 16 statLines. The rate is an
			// integer percent, so 3 of 7 gives 42, and it is 0 when nothing was played, which
			// avoids dividing by zero.
			statLines[idx++]=labels2[130] + "" + ((playCounts[k]==0)?0: attemptCounts[k]*100/playCounts[k]) + "%\n";
		}
	}
}
