/*
 * Draws a set of menu panels (a tiled backdrop, a five-slot equipment view, a scrolling cell grid
 * and several yes/no prompts) from shared static state. Each method both draws and reads held keys
 * in the same pass, then moves screenState, so the state it leaves decides which panel and which
 * input rules apply next. activeSide picks whether slot contents come from intA and actorOffsetsA
 * or from blockedB and actorOffsetsB. Cursor, scroll and text-scroll fields persist between calls,
 * and every cursor move resets textScroll to 0 and highlightLimit to 12 so a fresh description
 * starts still and waits before scrolling.
 */
import javax.microedition.lcdui.Graphics;

public final class SaveManager implements TextTable, KeyListener {
    public static int sharedValue = 0;
    public static int sharedIndex = 0;
    /**
     * Per-side running totals; the discard prompt subtracts an item's six stat values from entries
     * 0 to 5 of the side's array.
     */
    static int[] actorOffsetsA = new int[11];
    static int[] actorOffsetsB = new int[11];
    public static boolean spriteReady = false;
    static boolean panelFlag;
    static int panelValue;
    static int panelIndex;
    /**
     * Screen mode number that drives both drawing choices and key handling; the methods here write
     * values such as 1, 2, 4, 5, 7, 10, 15, 21, 22 and 23 into it.
     */
    static int screenState;
    private static int originX;
    private static int originY;
    private static int panelWidth;
    private static int panelHeight;
    /**
     * 0 selects intA, actorOffsetsA and the first portrait frames; any other value selects
     * blockedB, actorOffsetsB and the alternate frames.
     */
    static int activeSide;
    /**
     * Highlighted slot in the item menu: 0 to 4 are the five slots, and 5 is a side-switch mode
     * with no slot chosen.
     */
    private static int edgeE;
    /**
     * Grid cursor from 0 to 14 over 5 columns and 3 rows; together with scrollOffset2 it indexes
     * cellCodes.
     */
    private static int cursorIndex;
    private static int boxX;
    private static int boxY;
    static int[] firstList;
    static int[] secondList;
    static int[] thirdList;
    static int[] fourthList;
    static int panelCount;
    static int coins;
    /**
     * Pixel spacing between grid cells, used by both the grid backdrop and drawCursor so the
     * cursor lines up with the cells.
     */
    private static int cellWidth;
    private static int cellHeight;
    /**
     * First visible cellCodes entry; it moves in steps of 5 (one row) between 0 and 25, so the
     * grid reads at most cellCodes[39].
     */
    private static int scrollOffset2;
    /**
     * Vertical pixel offset added to the item name and description; it is negative while the text
     * scrolls upward.
     */
    private static int textScroll;
    /**
     * Frame countdown before long text starts scrolling; it is set to 12 on every cursor move and
     * bottoms out at -1.
     */
    private static int highlightLimit;
    private static int[] cellCodes;
    static boolean stateFlag;
    private static int homeSlot;
    private static int equipSlot1;
    private static int equipSlot2;
    private static int equipSlot3;
    static int[] intA;
    static int[] blockedB;
    private static int screenWidth;

    /**
     * Draws a backdrop of 8 by 13 tiles spaced 21 by 16 pixels, then per-state extras, and finally
     * the frame overlay at the origin, which is drawn last so it sits above everything else.
     */
    private static void drawMainPanel(Graphics g) {
        clipScreen(g);
        for (int col = 0; col < 8; col++) {
            for (int row = 0; row < 13; row++) {
                MainCanvas.actors[63].draw(0, 0, originX + 16 + col * 21, originY + 28 + (row << 4), false, false);
            }
        }
        // States 0, 5, 8, 16, 20 and 24 take the else branch; of the rest, only 6, 4 and 9 draw
        // anything extra here.
        if (screenState != 0 && screenState != 5 && screenState != 24 && screenState != 8 && screenState != 16 && screenState != 20) {
            if (screenState == 6) {
                MainCanvas.actors[60].draw(0, 0, originX + 16, originY + 153, false, false);
                MainCanvas.actors[63].draw(0, 2, originX + 18, originY + panelHeight - 84, false, false);
            } else if (screenState == 4 || screenState == 9) {
                // The clip keeps the 16 by 12 grid of 11-pixel tiles inside the panel width,
                // starting 16 pixels in from the left edge.
                g.setClip(originX + 16, 0, panelWidth - 15, 320);
                for (int col = 0; col < 16; col++) {
                    for (int row = 0; row < 12; row++) {
                        MainCanvas.actors[87].draw(0, 1, originX + 16 + col * 11, originY + 27 + row * 11, false, false);
                    }
                }
                if (activeSide == 0) {
                    MainCanvas.actors[60].draw(0, 0, originX + 16, originY + 153, false, false);
                } else {
                    MainCanvas.actors[60].draw(0, 3, originX + 16, originY + 153, false, false);
                }
            }
        } else {
            // State 0 is the one case in this branch that skips the fine-grid overlay but still
            // draws the side tab.
            if (screenState == 5 || screenState == 8 || screenState == 24 || screenState == 16 || screenState == 20) {
                g.setClip(originX + 16, 0, panelWidth - 15, 320);
                for (int col = 0; col < 16; col++) {
                    for (int row = 0; row < 12; row++) {
                        MainCanvas.actors[87].draw(0, 1, originX + 16 + col * 11, originY + 27 + row * 11, false, false);
                    }
                }
            }
            // The tab frame (0 or 3) follows activeSide, so the tab always matches the side whose
            // items are listed.
            if (activeSide == 0) {
                MainCanvas.actors[60].draw(0, 0, originX + 16, originY + 153, false, false);
            } else {
                MainCanvas.actors[60].draw(0, 3, originX + 16, originY + 153, false, false);
            }
        }
        MainCanvas.actors[63].draw(0, 1, originX, originY, false, false);
    }

    /**
     * Draws the five-slot view for the active side, moves the highlight between slots while
     * screenState is 2, shows and scrolls the selected item's name and description, and turns the
     * confirm or back key into a new screenState.
     */
    private static void drawItemMenu(Graphics g) {
        drawHeader();
        // The portrait frame and figure swap with activeSide, and the second figure is only used
        // when side 1 is shown.
        if (activeSide == 0) {
            MainCanvas.actors[60].draw(0, 1, boxX + 5, boxY, false, false);
            MainCanvas.actors[58].draw(0, 0, screenWidth / 2 - 5, boxY + 72, false, false);
        } else {
            MainCanvas.actors[60].draw(0, 2, boxX + 5, boxY, false, false);
            MainCanvas.actors[44].draw(0, 0, screenWidth / 2 - 5, boxY + 72, false, false);
        }
        MainCanvas.actors[63].draw(0, 3, boxX, boxY, false, false);
        MainCanvas.actors[67].draw(0, 1, screenWidth / 2 - 15, boxY + 7, false, false);
        MainCanvas.actors[67].draw(0, 1, screenWidth / 2 - 50, boxY + 27, false, false);
        MainCanvas.actors[67].draw(0, 1, screenWidth / 2 + 20, boxY + 27, false, false);
        MainCanvas.actors[67].draw(0, 1, screenWidth / 2 - 40, boxY + 53, false, false);
        MainCanvas.actors[67].draw(0, 1, screenWidth / 2 + 10, boxY + 53, false, false);
        // Slot movement happens only in state 2, so the same view can be drawn without reacting to
        // arrows in other states.
        if (screenState == 2) {
            switch (edgeE) {
                // Slot layout: 0 at the top centre, 1 and 2 on the middle row left and right, 3
                // and 4 on the bottom row; each case moves to the neighbour in the pressed
                // direction.
                case 0:
                    MainCanvas.actors[67].draw(0, 2, screenWidth / 2 - 15, boxY + 7, false, false);
                    if (MainCanvas.isKeyHeld(4)) {
                        edgeE = 1;
                        textScroll = 0;
                        highlightLimit = 12;
                    } else if (MainCanvas.isKeyHeld(8)) {
                        edgeE = 2;
                        textScroll = 0;
                        highlightLimit = 12;
                    } else if (MainCanvas.isKeyHeld(2)) {
                        edgeE = 1;
                        textScroll = 0;
                        highlightLimit = 12;
                    } else if (MainCanvas.isKeyHeld(1)) {
                        // Side-switch mode can only be entered when spriteReady is set, so without
                        // the second sprite edgeE never reaches 5.
                        if (spriteReady) {
                            edgeE = 5;
                        }
                    }
                    break;
                case 1:
                    MainCanvas.actors[67].draw(0, 2, screenWidth / 2 - 50, boxY + 27, false, false);
                    if (MainCanvas.isKeyHeld(8)) {
                        edgeE = 2;
                        textScroll = 0;
                        highlightLimit = 12;
                    } else if (MainCanvas.isKeyHeld(1)) {
                        edgeE = 0;
                        textScroll = 0;
                        highlightLimit = 12;
                    } else if (MainCanvas.isKeyHeld(2)) {
                        edgeE = 3;
                        textScroll = 0;
                        highlightLimit = 12;
                    }
                    break;
                case 2:
                    MainCanvas.actors[67].draw(0, 2, screenWidth / 2 + 20, boxY + 27, false, false);
                    if (MainCanvas.isKeyHeld(4)) {
                        edgeE = 1;
                        textScroll = 0;
                        highlightLimit = 12;
                    } else if (MainCanvas.isKeyHeld(1)) {
                        edgeE = 0;
                        textScroll = 0;
                        highlightLimit = 12;
                    } else if (MainCanvas.isKeyHeld(2)) {
                        edgeE = 4;
                        textScroll = 0;
                        highlightLimit = 12;
                    }
                    break;
                case 3:
                    MainCanvas.actors[67].draw(0, 2, screenWidth / 2 - 40, boxY + 53, false, false);
                    if (MainCanvas.isKeyHeld(8)) {
                        edgeE = 4;
                        textScroll = 0;
                        highlightLimit = 12;
                    } else if (MainCanvas.isKeyHeld(1)) {
                        edgeE = 1;
                        textScroll = 0;
                        highlightLimit = 12;
                    }
                    break;
                case 4:
                    MainCanvas.actors[67].draw(0, 2, screenWidth / 2 + 10, boxY + 53, false, false);
                    if (MainCanvas.isKeyHeld(4)) {
                        edgeE = 3;
                        textScroll = 0;
                        highlightLimit = 12;
                    } else if (MainCanvas.isKeyHeld(1)) {
                        edgeE = 2;
                        textScroll = 0;
                        highlightLimit = 12;
                    }
                    break;
                // In mode 5 a bobbing marker (it shifts by stateFrames % 4 / 2, so 0 or 1 pixel)
                // points at the current side; key 12 flips the side and key 2 returns to slot 0.
                case 5:
                    if (activeSide == 0) {
                        MainCanvas.actors[67].draw(0, 11, boxX + 5, originY + 85 + MainCanvas.stateFrames % 4 / 2, false, false);
                    } else {
                        MainCanvas.actors[67].draw(0, 11, originX + panelWidth - 33, originY + 85 + MainCanvas.stateFrames % 4 / 2, false, false);
                    }
                    if (MainCanvas.isKeyHeld(12) && spriteReady) {
                        activeSide = activeSide == 0 ? 1 : 0;
                    } else if (MainCanvas.isKeyHeld(2)) {
                        edgeE = 0;
                    }
                    break;
                default:
                    break;
            }
        }
        // The top icon reads index 0, while the other icons read the indices held in equipSlot1 to
        // equipSlot3; the highlight and text below index by edgeE directly.
        if (activeSide == 0) {
            if (intA[0] != 0) {
                MainCanvas.actors[68].draw(0, intA[0], screenWidth / 2 - 13, boxY + 9, false, false);
            }
            if (intA[equipSlot1] != 0) {
                MainCanvas.actors[68].draw(0, intA[equipSlot1], screenWidth / 2 + 22, boxY + 29, false, false);
            }
            if (intA[equipSlot2] != 0) {
                MainCanvas.actors[68].draw(0, intA[equipSlot2], screenWidth / 2 - 38, boxY + 55, false, false);
            }
            if (intA[equipSlot3] != 0) {
                MainCanvas.actors[68].draw(0, intA[equipSlot3], screenWidth / 2 + 12, boxY + 58, false, false);
            }
            MainCanvas.actors[67].draw(0, 16, screenWidth / 2 - 50, boxY + 28, false, false);
        } else {
            if (blockedB[0] != 0) {
                MainCanvas.actors[68].draw(0, blockedB[0], screenWidth / 2 - 13, boxY + 9, false, false);
            }
            if (blockedB[equipSlot1] != 0) {
                MainCanvas.actors[68].draw(0, blockedB[equipSlot1], screenWidth / 2 + 22, boxY + 29, false, false);
            }
            if (blockedB[equipSlot2] != 0) {
                MainCanvas.actors[68].draw(0, blockedB[equipSlot2], screenWidth / 2 - 38, boxY + 55, false, false);
            }
            if (blockedB[equipSlot3] != 0) {
                MainCanvas.actors[68].draw(0, blockedB[equipSlot3], screenWidth / 2 + 12, boxY + 58, false, false);
            }
            MainCanvas.actors[67].draw(0, 16, screenWidth / 2 - 50, boxY + 28, false, false);
        }
        // Text for a slot is shown only when a real slot is highlighted and holds a nonzero item
        // id.
        if (activeSide == 0) {
            MainCanvas.actors[67].draw(0, 15, originX + 45, originY + 103, false, false);
            drawIcon(Actor.iconA, 86, originX + 60, originY + 100, 68, g);
            if ((edgeE != 5) && (intA[edgeE] != 0)) {
                g.setClip(0, 0, 240, 320);
                // Each item id owns two nameTable entries: the name at id*2 and the description at
                // id*2+1, so id 3 reads entries 6 and 7.
                String str = MainCanvas.nameTable[intA[edgeE] << 1];
                int savedWidth = screenWidth;
                int titleHeight;
                // combined height of name and description decides whether the text scrolls
                int textHeight = (titleHeight = measureText(str, g, boxY + 80 + textScroll, 240, 0, boxY + 80, 240, 45))
                        + measureText(MainCanvas.nameTable[(intA[edgeE] << 1) + 1], g, boxY + 100 + textScroll, 180, 0, boxY + 80, 240, 45);
                // Both branches leave textScroll at 0, so text that fits in 45 pixels always stays
                // still.
                if ((textHeight > 45) && (textScroll == 0)) {
                    textScroll = 0;
                } else if (textHeight <= 45) {
                    textScroll = 0;
                }
                drawText(MainCanvas.nameTable[intA[edgeE] << 1], g, screenWidth / 2, boxY + 82 + textScroll, 240, 16742208,
                        4533803, 17, 0, boxY + 80, 240, 45);
                drawText(MainCanvas.nameTable[(intA[edgeE] << 1) + 1], g, 120, boxY + 102 + textScroll, 180, 65535, 4533803, 17, 0,
                        boxY + 80, 240, 45);
                // Long text scrolls only after the delay has run out: for example, after a move
                // sets highlightLimit to 12, the else branch counts it down one per call, and
                // scrolling begins on the first call that sees 0.
                if ((textHeight > 45) && (highlightLimit <= 0)) {
                    if (textScroll > -textHeight) {
                        // Moves up 3 pixels per call; a result of exactly 0 is turned into -1,
                        // because 0 would look like unscrolled text.
                        textScroll = (textScroll -= 3) == 0 ? -1 : textScroll;
                    } else {
                        // Once the text has scrolled past its own height it restarts below the
                        // box; for textHeight 60 the offset becomes 60 - 30 + 15 = 45.
                        textScroll = textHeight - textHeight / 2 + 15;
                    }
                } else {
                    // count the delay down, stopping at -1
                    int nextLimit;
                    // Net effect is a decrement by one, floored at -1: from 5 it becomes 4, and
                    // from -1 it stays -1.
                    if (highlightLimit-- < 0) {
                        nextLimit = -1;
                    } else {
                        nextLimit = highlightLimit;
                        highlightLimit = nextLimit - 1;
                    }
                    highlightLimit = nextLimit;
                }
            }
        } else {
            MainCanvas.actors[67].draw(0, 15, originX + 45, originY + 103, false, false);
            drawIcon(Actor.iconB, 86, originX + 60, originY + 100, 68, g);
            // Same text display and scrolling as above, reading item ids from blockedB.
            if ((edgeE != 5) && (blockedB[edgeE] != 0)) {
                g.setClip(0, 0, 240, 320);
                String str = MainCanvas.nameTable[blockedB[edgeE] << 1];
                int savedWidth = screenWidth;
                int titleHeight;
                int textHeight = (titleHeight = measureText(str, g, boxY + 80 + textScroll, 240, 0, boxY + 80, 240, 45))
                        + measureText(MainCanvas.nameTable[(blockedB[edgeE] << 1) + 1], g, boxY + 100 + textScroll, 180, 0, boxY + 80, 240, 45);
                if ((textHeight > 45) && (textScroll == 0)) {
                    textScroll = 0;
                } else if (textHeight <= 45) {
                    textScroll = 0;
                }
                drawText(MainCanvas.nameTable[blockedB[edgeE] << 1], g, screenWidth / 2, boxY + 82 + textScroll, 240, 16742208,
                        4533803, 17, 0, boxY + 80, 240, 45);
                drawText(MainCanvas.nameTable[(blockedB[edgeE] << 1) + 1], g, 120, boxY + 102 + textScroll, 180, 65535, 4533803,
                        17, 0, boxY + 80, 240, 45);
                // Same scroll and countdown rules as for side 0, sharing textScroll and
                // highlightLimit.
                if ((textHeight > 45) && (highlightLimit <= 0)) {
                    if (textScroll > -textHeight) {
                        textScroll = (textScroll -= 3) == 0 ? -1 : textScroll;
                    } else {
                        textScroll = textHeight - textHeight / 2 + 15;
                    }
                } else {
                    int nextLimit;
                    if (highlightLimit-- < 0) {
                        nextLimit = -1;
                    } else {
                        nextLimit = highlightLimit;
                        highlightLimit = nextLimit - 1;
                    }
                    highlightLimit = nextLimit;
                }
            }
        }
        // Key 0x20000 is checked before the confirm key, so pressing both gives state 10.
        if (MainCanvas.isKeyHeld(0x20000)) {
            screenState = 10;
        } else if (MainCanvas.isKeyHeld(0x110000)) {
            // Confirm does nothing in side-switch mode (edgeE 5); otherwise a filled slot goes to
            // 15, the empty homeSlot to 22 and any other empty slot to 21.
            if (edgeE < 5) {
                if (activeSide == 0) {
                    if (intA[edgeE] != 0) {
                        screenState = 15;
                    } else if (edgeE == homeSlot) {
                        screenState = 4;
                        activeSide = 0;
                        screenState = 22;
                    } else {
                        screenState = 21;
                    }
                } else if (blockedB[edgeE] != 0) {
                    screenState = 15;
                } else if (edgeE == homeSlot) {
                    screenState = 4;
                    activeSide = 1;
                    screenState = 22;
                } else {
                    screenState = 21;
                }
            }
        }
    }

    /**
     * Tiles a 6 by 5 backdrop, shows the prompt, then moves to state 1 on key 0x110000 or back to
     * state 2 on key 0x20000.
     */
    private static void drawReturnConfirm(Graphics g) {
        for (int col = 0; col < 6; col++) {
            for (int row = 0; row < 5; row++) {
                MainCanvas.actors[63].draw(0, 0, originX + 35 + col * 21, originY + 95 + (row << 4), false, false);
            }
        }
        drawText("\u662f\u5426\u8fd4\u56de\u7269\u54c1\u83dc\u5355?", g, 120, originY + 120, 110, 16742208, 4533803, 65, 0, 0, 240, 320);
        MainCanvas.actors[63].draw(0, 3, boxX, boxY, false, false);
        // With neither key held the state is unchanged, so the prompt is drawn again on the next
        // call.
        if (MainCanvas.isKeyHeld(0x110000)) {
            screenState = 1;
        } else if (MainCanvas.isKeyHeld(0x20000)) {
            screenState = 2;
        }
    }

    /**
     * Same prompt layout as the return prompt; key 0x110000 leads to state 4 and key 0x20000 back
     * to state 2.
     */
    private static void drawStrengthenConfirm(Graphics g) {
        for (int col = 0; col < 6; col++) {
            for (int row = 0; row < 5; row++) {
                MainCanvas.actors[63].draw(0, 0, originX + 35 + col * 21, originY + 95 + (row << 4), false, false);
            }
        }
        drawText("\u662f\u5426\u524d\u5f80\u5f3a\u5316\u83dc\u5355,\u5f3a\u5316\u6b66\u5668?", g, 120, originY + 120, 110,
                16742208, 4533803, 65, 0, 0, 240, 320);
        MainCanvas.actors[63].draw(0, 3, boxX, boxY, false, false);
        if (MainCanvas.isKeyHeld(0x110000)) {
            screenState = 4;
        } else if (MainCanvas.isKeyHeld(0x20000)) {
            screenState = 2;
        }
    }

    /**
     * Uses a smaller 6 by 4 backdrop; key 0x110000 leads to state 5 and key 0x20000 to state 1.
     */
    private static void drawTrainConfirm(Graphics g) {
        for (int col = 0; col < 6; col++) {
            for (int row = 0; row < 4; row++) {
                MainCanvas.actors[63].draw(0, 0, originX + 46 + col * 21, originY + 97 + (row << 4), false, false);
            }
        }
        drawText("\u662f\u5426\u524d\u5f80\u4fee\u70bc\u754c?", g, 120, originY + 120, 110, 16742208, 4533803, 65, 0, 0, 240, 320);
        MainCanvas.actors[63].draw(0, 3, boxX, boxY, false, false);
        if (MainCanvas.isKeyHeld(0x110000)) {
            screenState = 5;
        } else if (MainCanvas.isKeyHeld(0x20000)) {
            screenState = 1;
        }
    }

    /**
     * Prompts before emptying the highlighted slot of the active side; key 0x20000 cancels to
     * state 2, and the confirm key removes the item and also returns to state 2.
     */
    private static void drawDiscardConfirm(Graphics g) {
        for (int col = 0; col < 6; col++) {
            for (int row = 0; row < 5; row++) {
                MainCanvas.actors[63].draw(0, 0, originX + 44 + col * 21, originY + 90 + (row << 4), false, false);
            }
        }
        MainCanvas.actors[63].draw(0, 3, boxX, boxY, false, false);
        drawText(MainCanvas.nameTable[214], g, 120, originY + 130, 110, 65280, 4533803, 65, 0, 0, 240, 320);
        if (MainCanvas.isKeyHeld(0x20000)) {
            screenState = 2;
        } else if (MainCanvas.isKeyHeld(0x110000)) {
            // remove the item's stat bonuses before clearing the slot
            if (activeSide == 0) {
                // heroData holds 7 ints per item id and skips the first, so for item 2 the six
                // values come from indices 15 to 20; the subtraction must come before the slot is
                // set to 0, since the index depends on the id.
                for (int stat = 0; stat <= 5; stat++) {
                    actorOffsetsA[stat] -= MainCanvas.heroData[intA[edgeE] * 7 + stat + 1];
                }
                // The side's sprite update runs only after the slot and totals have changed, so it
                // sees the item already removed.
                intA[edgeE] = 0;
                updateSpriteA();
            } else {
                for (int stat = 0; stat <= 5; stat++) {
                    actorOffsetsB[stat] -= MainCanvas.heroData[blockedB[edgeE] * 7 + stat + 1];
                }
                blockedB[edgeE] = 0;
                updateSpriteB();
            }
            screenState = 2;
        }
    }

    /**
     * Draws the coin line, the scrolling 5 by 3 cell grid and its cursor, and handles grid
     * movement and selection; input is ignored while screenState is 7.
     */
    private static void drawCellMenu(Graphics g) {
        drawHeader();
        MainCanvas.actors[67].draw(0, 22, boxX, originY + panelHeight - 15, false, false);
        drawIcon(coins, 69, originX + 80, originY + panelHeight - 10, 68, g);
        MainCanvas.actors[63].draw(0, 3, boxX, boxY, false, false);
        // The grid backdrop uses the same cellWidth and cellHeight spacing as drawCursor.
        for (int col = 0; col < 5; col++) {
            for (int row = 0; row < 3; row++) {
                MainCanvas.actors[67].draw(0, 24, boxX + 16 + col * cellWidth, boxY + 7 + row * cellHeight, false, false);
            }
        }
        // The lower marker shows while more rows remain (scrollOffset2 below 25) and the upper one
        // while scrolled down, each bobbing by 0 or 1 pixel.
        if (scrollOffset2 != 25) {
            MainCanvas.actors[67].draw(0, 9, originX + 155, originY + 150 + MainCanvas.stateFrames % 4 / 2, false, false);
        }
        if (scrollOffset2 != 0) {
            MainCanvas.actors[67].draw(0, 11, originX + 155, originY + 100 - MainCanvas.stateFrames % 4 / 2, false, false);
        }
        // In gameState 19 the grid is framed but neither the cursor nor the cell contents are
        // drawn.
        if (MainCanvas.gameState != 19) {
            drawCursor();
            drawCellGrid(g);
        }
        // All the key branches below act only in state 1 or while either player's type is 26.
        if (screenState != 7) {
            // The inner checks mean back (state 10) needs no player of type 26; when spriteReady
            // is false only playerA is checked.
            if (MainCanvas.isKeyHeld(0x20000) && (screenState == 1 || Actor.playerA.type == 26 || Actor.playerB.type == 26)) {
                if (spriteReady) {
                    if (Actor.playerA.type != 26 && Actor.playerB.type != 26) {
                        screenState = 10;
                    }
                } else if (Actor.playerA.type != 26) {
                    screenState = 10;
                }
            } else if (MainCanvas.isKeyHeld(8)
                    && ((screenState == 1)
                    || (Actor.playerA.type == 26)
                    || (Actor.playerB.type == 26))) {
                // At the last cell with the list fully scrolled, the move is ignored; at cell 14
                // with room to scroll, the grid advances a row.
                if ((cursorIndex != 14)
                        || (scrollOffset2 != 25)) {
                    if (cursorIndex == 14) {
                        scrollOffset2 = (scrollOffset2 + 5 > 25) ? scrollOffset2
                                : (scrollOffset2 + 5);
                    }
                    // Advances by one and wraps 14 to 10: the inner post-increments are discarded
                    // by the assignment, so 3 becomes 4, and 14 (after a row scroll) becomes 10,
                    // the start of the new bottom row.
                    cursorIndex = (cursorIndex++ >= 14) ? 10
                            : (cursorIndex++);
                    textScroll = 0;
                    highlightLimit = 12;
                }
            } else if (MainCanvas.isKeyHeld(4)
                    && ((screenState == 1)
                    || (Actor.playerA.type == 26)
                    || (Actor.playerB.type == 26))) {
                // At the first cell of the top row, the move is ignored only if nothing is
                // scrolled off above.
                if ((cursorIndex != 0)
                        || (scrollOffset2 != 0)) {
                    if (cursorIndex == 0) {
                        scrollOffset2 = (scrollOffset2 - 5 < 0) ? scrollOffset2
                                : (scrollOffset2 - 5);
                    }
                    // Steps back by one and wraps 0 to 4, which after the row scroll lands on the
                    // end of the new top row; 6 becomes 5.
                    cursorIndex = (cursorIndex-- <= 0) ? 4
                            : (cursorIndex--);
                    textScroll = 0;
                    highlightLimit = 12;
                }
            } else if (MainCanvas.isKeyHeld(1)
                    && ((screenState == 1)
                    || (Actor.playerA.type == 26)
                    || (Actor.playerB.type == 26))) {
                // On the top row (0 to 4) the list scrolls up a row and the cursor stays in place;
                // otherwise the cursor rises 5 cells.
                if (cursorIndex <= 4) {
                    scrollOffset2 = (scrollOffset2 - 5 < 0) ? scrollOffset2
                            : (scrollOffset2 - 5);
                } else {
                    cursorIndex = (cursorIndex - 4 - 1 < 0) ? cursorIndex
                            : (cursorIndex - 4 - 1);
                }
                textScroll = 0;
                highlightLimit = 12;
            } else if (MainCanvas.isKeyHeld(2)
                    && ((screenState == 1)
                    || (Actor.playerA.type == 26)
                    || (Actor.playerB.type == 26))) {
                // On the bottom row (10 to 14) the list scrolls down a row; otherwise the cursor
                // drops 5, capped so it never passes 14.
                if (cursorIndex > 9) {
                    scrollOffset2 = (scrollOffset2 + 5 > 25) ? scrollOffset2
                            : (scrollOffset2 + 5);
                } else {
                    cursorIndex = (cursorIndex + 4 + 1 > 14) ? cursorIndex
                            : (cursorIndex + 4 + 1);
                }
                textScroll = 0;
                highlightLimit = 12;
            } else if (MainCanvas.isKeyHeld(0x110000)
                    && ((screenState == 1)
                    || (Actor.playerA.type == 26)
                    || (Actor.playerB.type == 26))) {
                // The low byte of the cell code decides the path: codes 5 to 9 stop here, and
                // outside renderMode 2 they first switch to state 23.
                if (MainCanvas.renderMode == 2) {
                    if (((cellCodes[scrollOffset2 + cursorIndex] & 0xFF) >= 5)
                            && ((cellCodes[scrollOffset2 + cursorIndex] & 0xFF) <= 9)) {
                        return;
                    }
                } else if (((cellCodes[scrollOffset2 + cursorIndex] & 0xFF) >= 5)
                        && ((cellCodes[scrollOffset2 + cursorIndex] & 0xFF) <= 9)) {
                    screenState = 23;
                    return;
                }
                // A type-26 player whose values[0] is nonzero only accepts low bytes 16 to 18; any
                // other code returns without acting.
                if ((Actor.playerA.type == 26) && (Actor.playerA.values[0] != 0)) {
                    if (((cellCodes[scrollOffset2 + cursorIndex] & 0xFF) < 16)
                            || ((cellCodes[scrollOffset2 + cursorIndex] & 0xFF) > 18)) {
                        return;
                    }
                } else if ((Actor.playerB.type == 26) && (Actor.playerB.values[0] != 0)) {
                    if (((cellCodes[scrollOffset2 + cursorIndex] & 0xFF) < 16)
                            || ((cellCodes[scrollOffset2 + cursorIndex] & 0xFF) > 18)) {
                        return;
                    }
                }
                // The doubled code is masked to 8 bits, so a low byte of 19 gives 38 and is
                // refused for a type-26 player; a low byte of 0x80 wraps to 0 and passes this
                // check.
                if (spriteReady) {
                    if (((Actor.playerA.type == 26)
                            || (Actor.playerB.type == 26))
                            && (((cellCodes[scrollOffset2 + cursorIndex] << 1) & 0xFF) >= 38)) {
                        return;
                    }
                } else if ((Actor.playerA.type == 26)
                        && (((cellCodes[scrollOffset2 + cursorIndex] << 1) & 0xFF) >= 38)) {
                    return;
                }
                // Only codes with bits above the low byte trigger an action: effect 32 on the
                // type-26 player, or state 7 when neither player has that type.
                if ((cellCodes[scrollOffset2 + cursorIndex] >> 8) > 0) {
                    if (Actor.playerA.type == 26) {
                        Actor.playerA.applyEffect(32, 0, 0, 0);
                    } else if (Actor.playerB.type == 26) {
                        Actor.playerB.applyEffect(32, 0, 0, 0);
                    } else {
                        screenState = 7;
                    }
                }
                // Keys are cleared only when a selection gets this far; every early return above
                // leaves the key state untouched.
                MainCanvas.resetKeys();
            }
        }
    }

    /**
     * Places the cursor on column cursorIndex % 5 and row cursorIndex / 5, so index 7 lands on
     * column 2 of row 1.
     */
    private static void drawCursor() {
        MainCanvas.actors[67].draw(0, 2, boxX + 16 + (cursorIndex % 5) * cellWidth,
                boxY + 7 + (cursorIndex / 5) * cellHeight, false, false);
    }

    /**
     * Draws the first portrait pair and, when spriteReady, a mirrored second pair at the right
     * edge of the panel.
     */
    private static void drawHeader() {
        // The two figures are hidden in states 4, 5, 8, 9, 16, 20 and 24, the states in which
        // drawMainPanel lays the fine tile grid.
        if ((screenState != 9) && (screenState != 4) && (screenState != 5) && (screenState != 8) && (screenState != 24) && (screenState != 16) && (screenState != 20)) {
            MainCanvas.actors[58].draw(0, 0, originX + panelWidth / 2 - 12, originY + 80, false, false);
            if (spriteReady) {
                MainCanvas.actors[44].draw(0, 0, originX + panelWidth / 2 + 28, originY + 80, false, false);
            }
        }
        MainCanvas.actors[62].draw(0, 4, originX + 30, originY + 27, false, false);
        MainCanvas.actors[73].draw(0, 0, originX + 33, originY + 32, false, false);
        // The true flag on the right-hand frame flips it horizontally, so it mirrors the left-hand
        // frame.
        if (spriteReady) {
            MainCanvas.actors[62].draw(0, 4, originX + panelWidth - 15, originY + 27, true, false);
            MainCanvas.actors[73].draw(0, 1, originX + panelWidth - 33, originY + 32, false, false);
        }
    }
}
