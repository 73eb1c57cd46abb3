/*
 * Draws the battle HUD and the title menu, and reads keys inside these paint calls, so painting
 * also moves cursors and changes game state. paintHud draws entity health bars and a bottom text
 * panel whose scroll offset is kept across frames in textScroll. It then draws the players'
 * portraits, gauges and scores, and one overlay chosen by the players' state codes: the sliding
 * command ring and spell list, a choice cursor, side panels or a target cursor. paintMenu shows a
 * press-key prompt, then cycles menuItems and sends the chosen entry to a new game state. All
 * state is static and shared with GameCanvas and PlayerState.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All fields and methods are static, so every caller shares one copy of the HUD and menu state.
 */
public final class BattleScreen implements Renderable, Drawable {

	public static int phase = 0;
	public static int turnCount = 0;
	public static int stageCount = 0;
	public static int delayTicks = 0;
	public static boolean paused;
	public static int resultCode;
	static int[] slotValues = new int[11];
	static int tickCounter;
	public static boolean twoPlayers = false;
	static int lastChoice;
	/**
	 * Scroll offset of the panel or banner text, kept between frames. 0 means scrolling has not
	 * started, and -1 replaces 0 once it has, so the start checks do not fire again. Larger values
	 * start the text below or to the right of its box.
	 */
	static int textScroll = 0;
	/**
	 * Offset of the command ring and spell list. It grows by 5 per frame up to 50 while a player
	 * is in state 27 and shrinks by 10 otherwise. Command keys are read only while it is exactly
	 * 0.
	 */
	static int menuSlide = 0;
	static boolean showHint;
	static int hintIndex;
	static boolean showMessage;
	/**
	 * One-based: the message shown is texts[99 + messageIndex].
	 */
	static int messageIndex;
	/**
	 * Highlighted slot of the six-slot command ring, 0 to 5.
	 */
	static int selectedCommand;
	static int choiceCursor;
	static int targetCursor;
	static int targetIndex;
	/**
	 * Menu entries, each used both as a sprite 79 frame and as the action code switched on in
	 * paintMenu; menuIndex indexes this array and wraps at both ends.
	 */
	private static int[] menuItems;
	private static int menuIndex;
	static Image backgroundImage;
	static Image pressKeyImage;
	static Image titleImage;
	/**
	 * While true, paintMenu shows only the press-key prompt, and any key clears it.
	 */
	private static boolean waitingForKey;
	private static boolean openedFromMenu;
	static boolean finished;
	static boolean locked;
	static int panelMode;
	private static int listOffsetY;
	static int levelNumber;
	/**
	 * Per-spell levels; a spell-list row is drawn only when its level is above 0.
	 */
	static int[] playerOneSkillLevels;
	static int[] playerTwoSkillLevels;
	/**
	 * Highlighted row of the three-row spell list. skillScroll shifts which spells those rows
	 * show, so row r refers to spell r + skillScroll.
	 */
	static int skillRow;
	static int skillScroll;
	static boolean shopVisible;
	static int selectionIndex;
	static boolean confirmed;
	static boolean itemHintSeen;
	static short[] shortTable;
	static int[] valueTable;
	static int stageIndex;
	private static int screenWidth;
	private static int screenHeight;

	/**
	 * Paints one HUD frame and, as a side effect, handles command-ring keys and advances text
	 * scrolling, so the menus respond only while it is called every frame.
	 */
	public static void paintHud(Graphics g) {
		int j = 0;
		g.setClip(0,0,320,240);
        // This bottom 65-pixel strip is the box that the wrapped panel texts below are drawn and
        // clipped into.
        fillColorRect(0, screenHeight - 65, screenWidth, 65, 0xFFFFFFAA, g);
        for(int i = 0; i < GameCanvas.entities.length; i++) {
            // Only entities with a stats array and a positive first stat get a bar.
            if(GameCanvas.entities[i] != null && GameCanvas.entities[i].stats != null && GameCanvas.entities[i].stats[0] > 0 ) {
            	// health bar above each living entity
            	int x = (GameCanvas.entities[i].posX >> 8) - 15;
            	// posX and posY hold pixels shifted left 8 bits. The x above also subtracts 15 to
            	// centre the 30-pixel bar.
            	int y = GameCanvas.entities[i].posY >> 8;
            	int maxHp = GameCanvas.entities[i].maxStats[0];
            	int hp = GameCanvas.entities[i].stats[0];
            	int w = 30;
            	int h = 2;
            	int lineColor = 0xff0000;
            	int fillColor = 0xff0000;
            	clipToScreen(g);
            	// The bar is computed as a percentage first, then pixels: hp 45 of 60 gives 75,
            	// and 30 * 75 / 100 gives a 22-pixel bar. A percentage that rounds to 0 draws
            	// nothing.
            	int fill = hp * 100 / maxHp;
            	boolean drawBackground = false;
            	g.setClip(0,0,320,240);
            	if(drawBackground) {
            		g.setColor(47,47,47);
            		g.fillRect(x,y,w,h);
            		g.setColor(69,53,2);
            		g.drawLine(x,y + h - 1,x + w - 1,
                            y + h - 1);
            	}
            	if(fill != 0) {
            		int fillWidth = w * fill / 100;
            		g.setColor(fillColor);
            		g.fillRect(x, y, fillWidth, h);
            		g.setColor(lineColor);
            		g.drawLine(x,y+h-1,x+fillWidth-1,y+h-1);
            	}
            }
        }
        // Each branch picks one hint text from the selected command and player states, and only
        // the first matching branch runs.
        if(!itemHintSeen && selectedCommand == 2) {
        	j = drawTextLines(GameCanvas.texts[229], g, screenWidth/2, screenHeight - 62, 77, 0xffffff, 0, 17, 13, 0, screenWidth-26, 240);
        } else if(selectedCommand == 5) {
        	// maxStats[1] / 10 * 6 rounds the maximum down to tens before taking 60 percent: a
        	// maximum of 95 gives 54, so text 227 shows while the stat is below 54.
        	if(PlayerState.playerOne.state == 1 && PlayerState.playerOne.stats[1] < (PlayerState.playerOne.maxStats[1] / 10) * 6) {
        		paintBanner(g);
        		j = drawTextLines(GameCanvas.texts[227],g,screenWidth/2,14,screenWidth*5,0xffffff,0,17,13,0,screenWidth-26,240);
        	} else if(twoPlayers && PlayerState.playerTwo.state == 1 && PlayerState.playerTwo.stats[1] < (PlayerState.playerTwo.maxStats[1] / 10) * 6) {
        		paintBanner(g);
        		j = drawTextLines(GameCanvas.texts[227],g, screenWidth/2,14,screenWidth*5,0xffffff,0,17, 13,0,screenWidth-26,240);
        	}
        } else if(PlayerState.playerOne.state == 27 && PlayerState.playerOne.stats[1] < PlayerState.spellCost(skillRow + skillScroll)) {
        	paintBanner(g);
        	j = drawTextLines(GameCanvas.texts[227],g,screenWidth/2,14,screenWidth*5,0xffffff,0,17,13,0,screenWidth-26,240);
        } else if(PlayerState.playerTwo.state == 27 && PlayerState.playerTwo.stats[1] < PlayerState.spellCost(skillRow + skillScroll)) {
        	paintBanner(g);
        	j = drawTextLines(GameCanvas.texts[227],g,screenWidth/2,14,screenWidth*5,0xffffff,0,17,13,0,screenWidth-26,240);
        } else if(PlayerState.playerOne.state == 1 && PlayerState.playerOne.flags[7] != 0 &&
			 selectedCommand == 4) {
			paintBanner(g);
			j = drawTextLines(GameCanvas.texts[228],g, screenWidth/2,14, screenWidth*5, 0xffffff,0,17,13,0,screenWidth-26,240);
		} else if(PlayerState.playerTwo.state == 1 && PlayerState.playerTwo.flags[7] != 0 &&
				 selectedCommand == 4) {
				paintBanner(g);
				j = drawTextLines(GameCanvas.texts[228],g, screenWidth/2, 14, screenWidth*5, 0xffffff, 0, 17, 13,0,screenWidth-26,240);
		}
        // Messages take priority over the other panel texts while player one is not in state 3.
        if(showMessage && PlayerState.playerOne.state != 3) {
        	paintBanner(g);
        	String s = GameCanvas.texts[100+messageIndex-1];
            int messageWidth;
            // Text wider than the panel starts scrolling in from the right edge, screenWidth - 26.
            // Text that fits is drawn unscrolled.
            if((messageWidth = measureTextWidth(s,g,screenWidth * 5,13,0,screenWidth-26, 240)) > screenWidth - 26 && textScroll == 0) {
            	textScroll = screenWidth - 26;
            } else if(messageWidth <= screenWidth - 26) {
            	textScroll = 0;
            }
            j = drawTextLines(GameCanvas.texts[100+messageIndex-1], g, 15+textScroll, 14,screenWidth*5,0xffffff,0,20, 13,0,screenWidth-26,240);
            // Messages 1, 2, 6 and 7 chain: once the drawn extent j is no greater than
            // -textScroll, the next message index is shown from the next frame on.
            switch(messageIndex) {
            case 1:
            case 2:
            case 6:
            case 7:
            	// advance once the message has scrolled out
            	if(j <= -textScroll) {
            		messageIndex++;
            	}
            	break;
            }
        } else if(PlayerState.playerOne.state == 6 || PlayerState.playerTwo.state == 6) {
        	// In state 6 the panel shows the text numbered by lastChoice.
        	j = drawWrappedOutlinedText(GameCanvas.texts[lastChoice],g,screenWidth/2 - 35,screenHeight - 62 + textScroll,77,0xffffff,0,20,0,screenHeight-65,screenWidth,65);
        } else if(PlayerState.playerOne.state == 27) {
        	String skillText = new StringBuffer().append(GameCanvas.texts[155 + skillRow + skillScroll]).append(mpLabel()).toString();
            int textHeight;
            // A spell description with the current MP appended. Text taller than the 65-pixel
            // panel starts 32 pixels down, and text that fits is pinned at -1.
            if((textHeight = measureWrappedTextHeight(skillText,g,screenHeight - 62 + textScroll,77,0,screenHeight-65, screenWidth, 65)) > 65 && textScroll == 0) {
            	textScroll = 32;
            } else if(textHeight <= 65) {
            	textScroll = -1;
            }
            j = drawWrappedOutlinedText(new StringBuffer().append(GameCanvas.texts[155 + skillRow + skillScroll]).append(mpLabel()).toString(), 
            		g,screenWidth/2 - 35,screenHeight - 62 + textScroll,77,0xffffff,0,20,0,screenHeight-65,screenWidth,65);
        } else if(PlayerState.playerTwo.state == 27) {
        	// Same as above for player two, whose descriptions start at text 175 instead of 155.
        	String skillText = new StringBuffer().append(GameCanvas.texts[175 + skillRow + skillScroll]).append(mpLabel()).toString();
            int textHeight;
            if((textHeight = measureWrappedTextHeight(skillText,g,screenHeight - 62 + textScroll,77,0,screenHeight-65, screenWidth, 65)) > 65 && textScroll == 0) {
            	textScroll = 32;
            } else if(textHeight <= 65) {
            	textScroll = -1;
            }
            j = drawWrappedOutlinedText(new StringBuffer().append(GameCanvas.texts[175 + skillRow + skillScroll]).append(mpLabel()).toString(),
            		g,screenWidth/2 - 35,screenHeight - 62 + textScroll,77,0xffffff,0,20,0,screenHeight-65,screenWidth,65);
        } else if(PlayerState.playerOneEvent != 0 && PlayerState.playerOneEvent != 0x800) {
        	// index of the single set bit
        	int bitIndex = 0;
            // The loop stops when bits reaches 2 or 3, so bitIndex ends one below the bit position.
            // Event 0x10 runs 16, 8, 4, 2, giving bitIndex = 3 and texts[148].
            for(int bits = PlayerState.playerOneEvent; bits / 2 != 1; bits /= 2) {
            	bitIndex++;
            }
            j = drawWrappedOutlinedText(GameCanvas.texts[bitIndex+145],g,screenWidth/2 - 35,screenHeight - 62 + textScroll,77,0xffffff,0,20,0,screenHeight-65,screenWidth,65);
        } else if(PlayerState.playerTwoEvent != 0 && PlayerState.playerTwoEvent != 0x800) {
        	int bitIndex = 0;
            // Player two's event texts start at 165 instead of 145.
            for(int bits = PlayerState.playerTwoEvent; bits / 2 != 1; bits /= 2) {
            	bitIndex++;
            }
            j = drawWrappedOutlinedText(GameCanvas.texts[bitIndex+165],g,screenWidth/2 - 35,screenHeight - 62 + textScroll,77,0xffffff,0,20,0,screenHeight-65,screenWidth,65);
        } else if(showHint) {
        	j = drawWrappedOutlinedText(GameCanvas.texts[hintIndex],g,screenWidth/2 - 35,screenHeight - 62 + textScroll,77,0xffffff,0,20,0,screenHeight-65,screenWidth,65);
        }
        // Text taller than the panel moves 3 pixels per frame until its full extent j has passed,
        // then restarts at 65 below the panel or, for messages, at the right edge. A message
        // starting at 294 reaches exactly 0 after 98 steps and is set to -1, because 0 means not
        // yet started.
        if(j > 65) {
        	if(textScroll > -j) {
        		textScroll -= 3;
        		if(textScroll == 0) {
        			textScroll = -1;
        		}
        	} else if(showMessage && PlayerState.playerOne.state != 3) {
        		textScroll = screenWidth - 26;
        	} else {
        		textScroll = 65;
        	}
        } else {
        	textScroll = 0;
        }
        // Sprite 61 frame 1 is player one's portrait at the left. Frame 3 is drawn for player two
        // at the right only in two-player mode.
        GameCanvas.sprites[61].draw(0,1,0,182, false, false);
        if(twoPlayers) {
        	GameCanvas.sprites[61].draw(0,3,screenWidth-120,182, false, false);
        }
        GameCanvas.sprites[63].draw(0,6,0,172, false, false);
        GameCanvas.sprites[63].draw(0,6,screenWidth-115,172, false, false);
        // The active player's pointer and icon bob 2 pixels, since frameCounter % 4 / 2 runs 0, 0,
        // 1, 1.
        if(PlayerState.playerOne.state == 1) {
        	GameCanvas.sprites[67].draw(0,13,345,PlayerState.cursorY-85+ (2 * (GameCanvas.frameCounter % 4 / 2)), false, false);
        	GameCanvas.sprites[58].draw(0,0,20,215 + (2 * (GameCanvas.frameCounter % 4 / 2)), false, false);
        } else {
        	GameCanvas.sprites[58].draw(0,0,20,215, false, false);
        }
        if(twoPlayers) {
    		if(PlayerState.playerTwo.state == 1) {
            	GameCanvas.sprites[67].draw(0,13,345,-5 + (2 * (GameCanvas.frameCounter % 4 / 2)), false, false);
            	GameCanvas.sprites[44].draw(0,0,screenWidth-80,215 + (2 * (GameCanvas.frameCounter % 4 / 2)), false, false);
            } else {
            	GameCanvas.sprites[44].draw(0,0,screenWidth-80,215, false, false);
            }
        }
        GameCanvas.sprites[67].draw(0,0,5,202,false,false);
        // The clip window starts at 19 plus 28 * hp / max, with a floor of 1 when hp is positive
        // but the product rounds to 0. Hp 1 of 60 gives x 20, and hp 30 of 60 gives 33. The two
        // mirrored drawClipped calls are then cut by this 28-pixel window.
        g.setClip(19 + (28 * PlayerState.playerOne.stats[0]/ PlayerState.playerOne.maxStats[0] == 0 && 
        		PlayerState.playerOne.stats[0] > 0 ? 1 : 28 * PlayerState.playerOne.stats[0]/ PlayerState.playerOne.maxStats[0]),
        		0,28,240);
        GameCanvas.sprites[67].drawClipped(0, 14, 33,218, false, false, false);
        GameCanvas.sprites[67].drawClipped(0, 14, 33,218,true, false, false);
        // The second stat uses the same scheme with a 26-pixel window starting at 14.
        g.setClip(14 + (26 * PlayerState.playerOne.stats[1]/ PlayerState.playerOne.maxStats[1] == 0 && 
        		PlayerState.playerOne.stats[1] > 0 ? 1 : 26 * PlayerState.playerOne.stats[1]/ PlayerState.playerOne.maxStats[1]),
        		0,26,240);
        GameCanvas.sprites[67].drawClipped(0,14,26,224, false, false, false);
        GameCanvas.sprites[67].drawClipped(0,14,28,224,true, false, false); 
        // Current and maximum values are printed on either side of sprite 69 frame 20, stat 0 on
        // the upper row and stat 1 on the lower.
        drawSmallNumber(PlayerState.playerOne.stats[0], 10,85,213,72, g);
        GameCanvas.sprites[69].draw(0,20,86,213, false, false);
        drawSmallNumber(PlayerState.playerOne.maxStats[0], 10, 91, 213,68,g);
        drawSmallNumber(PlayerState.playerOne.stats[1], 10,85,222,72,g);
        GameCanvas.sprites[69].draw(0,20,86,222, false, false);
        drawSmallNumber(PlayerState.playerOne.maxStats[1], 10, 91, 222,68,g);
        if(twoPlayers) {
        	GameCanvas.sprites[67].draw(0,0,screenWidth-100,202, false, false);
        	// Player two's windows are measured from the right edge, with widths 28 and 25.
        	g.setClip(screenWidth - 44 + (28 * PlayerState.playerTwo.stats[0]/ PlayerState.playerTwo.maxStats[0] == 0 && PlayerState.playerTwo.stats[0] > 0 ? 1 : 28 * PlayerState.playerTwo.stats[0]/ PlayerState.playerTwo.maxStats[0]),0,28,240);
        	GameCanvas.sprites[67].drawClipped(0, 14, screenWidth-30,218, false, false, false);
            GameCanvas.sprites[67].drawClipped(0, 14, screenWidth-30,218,true, false, false);
            g.setClip(screenWidth - 48 + (25 * PlayerState.playerTwo.stats[1]/ PlayerState.playerTwo.maxStats[1] == 0 && PlayerState.playerTwo.stats[1] > 0 ? 1 : 25 * PlayerState.playerTwo.stats[1]/ PlayerState.playerTwo.maxStats[1]),0,25,240);
            GameCanvas.sprites[67].drawClipped(0,14,screenWidth-37,224, false, false, false);
            GameCanvas.sprites[67].drawClipped(0,14,screenWidth-34,224,true, false, false);
            drawSmallNumber(PlayerState.playerTwo.stats[0], 10, screenWidth-30,214,72,g);
            GameCanvas.sprites[69].draw(0,20,screenWidth-28,214, false, false);
            drawSmallNumber(PlayerState.playerTwo.maxStats[0], 10, screenWidth-22,214,68,g);
            drawSmallNumber(PlayerState.playerTwo.stats[1], 10, screenWidth-26,222,72,g);
            GameCanvas.sprites[69].draw(0,20,screenWidth-28,222, false, false);
            drawSmallNumber(PlayerState.playerTwo.maxStats[1], 10, screenWidth-22,222,68,g);
        }
        GameCanvas.sprites[67].draw(0,15,8,screenHeight - 18, false, false);
        if(twoPlayers) {
        	GameCanvas.sprites[67].draw(0,15,screenWidth-98,screenHeight-18, false, false);
        }
        // Player one's score is always drawn, and player two's only in two-player mode.
        drawNumber(PlayerState.playerOneScore, 86,22,screenHeight-22,68,g);
        if(twoPlayers) {
        	drawNumber(PlayerState.playerTwoScore, 86,screenWidth-85,screenHeight-21,68,g);
        }
        clipToScreen(g);
        // In game state 17 only the status part is drawn, with no overlay or key handling.
        if(GameCanvas.gameState == 17) {
        	return;
        }
        // The overlay is chosen by player state: 1 or 27 show the command ring, 6 a choice cursor,
        // 26 side panels, and 9 or 32 a target cursor. Player two counts for states 1 and 27 only
        // in two-player mode.
        if(PlayerState.playerOne.state == 1 || PlayerState.playerOne.state == 27 || (PlayerState.playerTwo.state == 1
        && twoPlayers) || (PlayerState.playerTwo.state == 27 && twoPlayers)) {
        	// The spell list is drawn only once the ring has slid more than 10 pixels, and it
        	// moves left by the same offset the ring moves right.
        	if(menuSlide > 10) {
        		clipToScreen(g);
        		fillColorRect(screenWidth/2 - 27 - menuSlide, 58, 87, 77, 0xDD335577, g);
                GameCanvas.sprites[63].draw(0,13,screenWidth/2 - 30 - menuSlide,55, false, false);
                clipToScreen(g);
                // The highlight bar follows skillRow at the same 25-pixel row spacing used for
                // the spell names below.
                fillColorRect((screenWidth / 2) - 19 - menuSlide, listOffsetY + 66 + skillRow * 25, 79, 21, 0xDDAA0077, g);
                int shownSkillLevels[];
                // Player one's spells are listed whenever player one is in state 1 or 27,
                // otherwise player two's.
                if(PlayerState.playerOne.state == 27 || PlayerState.playerOne.state == 1) {
                	shownSkillLevels = playerOneSkillLevels;
                } else {
                	shownSkillLevels = playerTwoSkillLevels;
                }
                for(int l = 0; l < 3; l++) {
                    if(shownSkillLevels[l+skillScroll] > 0) {
                    	// green when affordable
                    	int col;
                    	if(PlayerState.playerOne.state == 27 || PlayerState.playerOne.state == 1) {
                    		// Rows the player cannot afford are still listed, in orange.
                    		if(PlayerState.playerOne.stats[1] >= PlayerState.spellCost(l+skillScroll)) {
                    			col = 0xff00;
                    		} else {
                    			col = 0xff7740;
                    		}
                    	} else {
                    		if(PlayerState.playerTwo.stats[1] >= PlayerState.spellCost(l+skillScroll)) {
                    			col = 0xff00;
                    		} else {
                    			col = 0xff7740;
                    		}
                    	}
                    	// Names come from texts 145 on only when player one is in state 27.
                    	// Otherwise they come from texts 165 on, including when player one is in
                    	// state 1.
                    	if(PlayerState.playerOne.state == 27) {
                    		drawWrappedOutlinedText(GameCanvas.texts[145 + l + skillScroll], g, (screenWidth/2) - 12 - menuSlide, listOffsetY + 67 + l * 25, 240, col, 0x452E2B, 20, 0, 0, 320, 240);
                    	} else {
                    		drawWrappedOutlinedText(GameCanvas.texts[165 + l + skillScroll], g, (screenWidth/2) - 12 - menuSlide, listOffsetY + 67 + l * 25, 240, col, 0x452E2B, 20, 0, 0, 320, 240);
                    	}
                    }
                }
        	}
            GameCanvas.sprites[80].draw(0,0, screenWidth/2 - 55 + menuSlide,30, false, false);
            // Cleared on every frame this overlay is shown, so a hint drawn above this frame does
            // not carry on.
            showHint = false;
            // Each slot uses sprite 83 frame n normally and frame n + 6 when highlighted.
            if(selectedCommand == 0) {
            	GameCanvas.sprites[83].draw(0,6, screenWidth/2 - 18 + menuSlide,35, false, false);
            } else {
            	GameCanvas.sprites[83].draw(0,0, screenWidth/2 - 18 + menuSlide,35, false, false);
            }
            if(selectedCommand == 1) {
            	GameCanvas.sprites[83].draw(0,7, screenWidth/2 - 63 + menuSlide,67, false, false);
            } else {
            	GameCanvas.sprites[83].draw(0,1, screenWidth/2 - 63 + menuSlide,67, false, false);
            }
            if(selectedCommand == 2) {
            	GameCanvas.sprites[83].draw(0,8, screenWidth/2 - 50 + menuSlide,110, false, false);
            } else {
            	GameCanvas.sprites[83].draw(0,2, screenWidth/2 - 50 + menuSlide,110, false, false);
            }
            if(selectedCommand == 3) {
            	GameCanvas.sprites[83].draw(0,9, screenWidth/2 + 8 + menuSlide,110, false, false);
            } else {
            	GameCanvas.sprites[83].draw(0, 3, screenWidth/2 + 8 + menuSlide,110, false, false);
            }
            if(selectedCommand == 4) {
            	GameCanvas.sprites[83].draw(0,10, screenWidth/2 + 23 + menuSlide,67, false, false);
            } else {
            	GameCanvas.sprites[83].draw(0, 4, screenWidth/2 + 23 + menuSlide,67, false, false);
            }
            if(selectedCommand == 5) {
            	GameCanvas.sprites[83].draw(0,11, screenWidth/2 - 18 + menuSlide,75, false, false);
            } else {
            	GameCanvas.sprites[83].draw(0, 5, screenWidth/2 - 18 + menuSlide,75, false, false);
            }
            // Each slot maps some direction bits (1, 2, 4, 8) to neighbouring slots, and a key
            // with no mapping does nothing. clearKeys stops one press from moving several slots.
            // Because && binds tighter than ||, player one in state 1 navigates even in
            // single-player mode.
            if(PlayerState.playerOne.state == 1 || PlayerState.playerTwo.state == 1 && twoPlayers) {
                if(selectedCommand == 0 && menuSlide == 0) {
                    if(GameCanvas.isKeyPressed(4)) {
                        selectedCommand = 1;
                        GameCanvas.clearKeys();
                    } else if(GameCanvas.isKeyPressed(8)) {
                    	selectedCommand = 4;
                        GameCanvas.clearKeys();
                    } else if(GameCanvas.isKeyPressed(2)) {
                    	selectedCommand = 5;
                        GameCanvas.clearKeys();
                    }
                } else if(selectedCommand == 1 && menuSlide == 0) {
                    if(GameCanvas.isKeyPressed(2)) {
                    	selectedCommand = 2;
                        GameCanvas.clearKeys();
                    } else if(GameCanvas.isKeyPressed(8)) {
                    	selectedCommand = 5;
                        GameCanvas.clearKeys();
                    } else if(GameCanvas.isKeyPressed(1)) {
                    	selectedCommand = 0;
                        GameCanvas.clearKeys();
                    }
                } else if(selectedCommand == 2 && menuSlide == 0) {
                    if(GameCanvas.isKeyPressed(8)) {
                    	selectedCommand = 3;
                        GameCanvas.clearKeys();
                    } else if(GameCanvas.isKeyPressed(1)) {
                    	selectedCommand = 1;
                        GameCanvas.clearKeys();
                    }
                } else if(selectedCommand == 3 && menuSlide == 0) {
                    if(GameCanvas.isKeyPressed(4)) {
                    	selectedCommand = 2;
                        GameCanvas.clearKeys();
                    } else if(GameCanvas.isKeyPressed(1)) {
                    	selectedCommand = 4;
                        GameCanvas.clearKeys();
                    }
                } else if(selectedCommand == 4 && menuSlide == 0) {
                    if(GameCanvas.isKeyPressed(2)) {
                    	selectedCommand = 3;
                        GameCanvas.clearKeys();
                    } else if(GameCanvas.isKeyPressed(4)) {
                    	selectedCommand = 5;
                        GameCanvas.clearKeys();
                    } else if(GameCanvas.isKeyPressed(1)) {
                    	selectedCommand = 0;
                        GameCanvas.clearKeys();
                    }
                } else if(selectedCommand == 5 && menuSlide == 0) {
                    if(GameCanvas.isKeyPressed(2)) {
                    	selectedCommand = 2;
                        GameCanvas.clearKeys();
                    } else if(GameCanvas.isKeyPressed(4)) {
                    	selectedCommand = 1;
                        GameCanvas.clearKeys();
                    } else if(GameCanvas.isKeyPressed(1)) {
                    	selectedCommand = 0;
                        GameCanvas.clearKeys();
                    } else if(GameCanvas.isKeyPressed(8)) {
                    	selectedCommand = 4;
                        GameCanvas.clearKeys();
                    }
                }
            }
            // Sliding out from 0 reaches 50 in ten frames. Sliding back from 50 reaches 0 in five,
            // and from a half-open slide it stops at 0 too.
            if(PlayerState.playerOne.state == 27 || PlayerState.playerTwo.state == 27) {
                if(menuSlide < 50) {
                	menuSlide += 5;
                } else {
                	menuSlide = 50;
                }
            } else if(menuSlide > 0) {
            	menuSlide = menuSlide > 10 ? menuSlide - 10 : 0;
            }
        } else if(PlayerState.playerOne.state == 6 || PlayerState.playerTwo.state == 6) {
        	// The cursor for choices 0 to 2 bobs 2 pixels every other frame.
        	switch(choiceCursor) {
        	case 0:
        		GameCanvas.sprites[67].draw(0,16,60,50 + (2 * (GameCanvas.frameCounter % 2)), false, false);
        		break;

        	case 1:
        		GameCanvas.sprites[67].draw(0,16,115,95 + (2 * (GameCanvas.frameCounter % 2)), false, false);
        		break;
        	case 2:
        		GameCanvas.sprites[67].draw(0,16,60,150 + (2 * (GameCanvas.frameCounter % 2)), false, false);
        		break;
        	}
        	return;
        } else if(PlayerState.playerOne.state == 26 || PlayerState.playerTwo.state == 26) {
        	// Both side panels are drawn, and panelMode 7 adds the card slots.
        	drawLeftPanel(g);
        	drawRightPanel(g);
        	if(panelMode == 7) {
        		drawCardSlots(g);
        	}
        	return;
        } else if(PlayerState.playerOne.state == 9 || PlayerState.playerTwo.state == 9) {
        	// Target 0 points at player one's height, and target 1 sits at the fixed y 130 - 70 =
        	// 60.
        	switch(targetCursor) {
        	case 0:
        		GameCanvas.sprites[67].draw(0,16,screenWidth-70,(PlayerState.playerOne.posY >> 8) - 25 - (2 * (GameCanvas.frameCounter % 2)), true, false);
        		break;

        	case 1:
        		GameCanvas.sprites[67].draw(0,16,screenWidth-70,130 - targetCursor * 70 + (2 * (GameCanvas.frameCounter % 2)), true, false);
        		break;
        	}
        	return;
        } else if(PlayerState.playerOne.state == 32 || PlayerState.playerTwo.state == 32) {
        	// With one player the cursor tracks player one. With two, it moves up 65 pixels per
        	// targetCursor step.
        	if(!twoPlayers) {
        		GameCanvas.sprites[67].draw(0,13,265,(PlayerState.playerOne.posY >> 8) - 85 + (2 * (GameCanvas.frameCounter % 4 / 2)), false, false);
        		return;
        	}
        	GameCanvas.sprites[67].draw(0,13,345,PlayerState.cursorY - 85 - (65 * targetCursor) + (2 * (GameCanvas.frameCounter % 2)), false, false);
        }
	}

	/**
	 * Draws a centred icon while a player is in state 23, player one's icon taking precedence.
	 */
	static void paintBonusIcon() {
    	if(PlayerState.playerOne.state == 23) {
    		GameCanvas.sprites[57].draw(0,1,screenWidth/2,screenHeight/2, false, false);
    	} else if(PlayerState.playerTwo.state == 23) {
    		GameCanvas.sprites[56].draw(0,2,screenWidth/2,screenHeight/2, false, false);
    	}
    }

	/**
	 * Builds the "(MP:n)" suffix from PlayerState.getMp() that is appended to spell descriptions.
	 */
	private static String mpLabel() {
		return new StringBuffer().append("(MP:").append(PlayerState.getMp())
            .append(")").toString();
	}

	/**
	 * Darkens the strip from y 10 to 38 behind the top banner. Integer.MIN_VALUE has zero low 24
	 * bits, so setColor paints it black.
	 */
	private static void paintBanner(Graphics g) {
		clipToScreen(g);
		clipToScreen(g);
		fillColorRect(0,10,360,28,Integer.MIN_VALUE,g);
		GameCanvas.sprites[63].draw(0,17,80, 0, false, false);
	}

	/**
	 * Draws only the outline of the rectangle, through DirectGraphics.drawPolygon, whose colour
	 * argument is ARGB.
	 */
	private static void drawOutlineRect(int x, int y, int w, int h, int argbColor, Graphics g) {
		int xs[] = {x,x+w,x+w,x};
		int ys[] = {y,y,y+h,y+h};
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);
		dg.drawPolygon(xs,0,ys,0,4,argbColor);
	}

	/**
	 * Graphics.setColor(int) reads only 0xRRGGBB, so the high byte of color, such as DD in
	 * 0xDD335577, does not change the fill.
	 */
	private static void fillColorRect(int x, int y, int w, int h, int color, Graphics g) {
		g.setColor(color);
		g.fillRect(x,y,w,h);
	}

	/**
	 * Paints the title screen and handles its keys. Every branch that acts on a key returns at
	 * once, so one frame handles at most one action.
	 */
	public static void paintMenu(Graphics g)
    {
        clipToScreen(g);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		// Anchor 3 is HCENTER | VCENTER, which centres the title on the screen.
		g.drawImage(titleImage, screenWidth / 2, screenHeight / 2, 3);
		if(waitingForKey)
        {
			// (frameCounter % 8) / 7 is 1 only on every eighth frame, pushing the prompt 100
			// pixels lower, off the bottom, so it blinks.
			g.drawImage(pressKeyImage, screenWidth / 2, screenHeight - 42 + (100 * ((GameCanvas.frameCounter % 8) / 7)), Graphics.BOTTOM|Graphics.HCENTER);
            if(GameCanvas.anyKeyPressed())
            {
                waitingForKey = false;
                return;
            }
        } else
        {
        	// Both arrows shift 2 pixels inward on frames 3 to 5 of every 6.
        	GameCanvas.sprites[67].draw(0,8,75 + (2 * ((GameCanvas.frameCounter % 6) / 3)),screenHeight - 58, false, false);
        	GameCanvas.sprites[67].draw(0,10,screenWidth - 85 - (2 * ((GameCanvas.frameCounter % 6) / 3)),screenHeight - 58, false, false);
        	GameCanvas.sprites[79].draw(0,menuItems[menuIndex],100,177, false, false);
        	paintShop(g);
            if(GameCanvas.isKeyPressed(4))
            {
                // With five entries, stepping left from 0 goes to 4, and stepping right from 4
                // goes to 0.
                menuIndex = menuIndex <= 0 ? menuItems.length - 1 : menuIndex - 1;
                return;
            }
            if(GameCanvas.isKeyPressed(8))
            {
                menuIndex = menuIndex >= menuItems.length - 1 ? 0 : menuIndex + 1;
                return;
            }
            if(GameCanvas.isKeyPressed(0x110000))
            {
                // The entry's value, not its position, selects the action.
                switch(menuItems[menuIndex])
                {
                case 0:
                    // Quick battle: state 10 is set before startBattle, with the stage 108 plus
                    // randomInt(0, 9).
                    stageIndex = 108 + GameCanvas.randomInt(0, 9);
                    GameCanvas.setGameState(10);
                    GameCanvas.startBattle();
                    return;

                case 1:
                    GameCanvas.setGameState(23);
                    return;

                case 2:
                    // openedFromMenu is set before switching to state 39, so that state can tell
                    // it was opened from this menu.
                    openedFromMenu = true;
                    GameCanvas.setGameState(39);
                    return;

                case 3:
                    GameCanvas.setGameState(12);
                    return;

                case 4:
                    GameCanvas.setGameState(13);
                    return;

                case 5:
                    GameCanvas.setGameState(30);
                    return;

                // Entry 6 starts an ActionThread with code 4 instead of changing state.
                case 6:
                    (new ActionThread(4)).start();
                    return;
                }
                return;
            }
            // Key 0x20000 goes straight to state 30, the same action as entry 5.
            if(GameCanvas.isKeyPressed(0x20000))
            {
                GameCanvas.setGameState(30);
                return;
            }
        }
    }
}
