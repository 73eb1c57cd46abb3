/*
 * Draws the menu screens and handles their input: a four-entry main menu, an item panel, a
 * level/stats panel, a list of leveled entries for two sides, and a three-slot save screen. Each
 * draw method runs once per frame. It renders from the shared static fields, then reads held keys
 * and changes screenState, subMode or Game's state, so the next frame shows the result. activeSide
 * and equipSelectA choose between the A and B data sets. updateUnlocks derives unlocks from
 * savings thresholds in byteStepTable, and resetUnlocks rebuilds them from scratch.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SaveManager implements TextTable, KeyListener {
    public static int bannerX = 0;
    public static int cursorSlot = 0;
    public static boolean spriteReady = false;
    static int scrollOffset3 = 0;
    static boolean fading;
    static int energyLevel;
    static boolean pendingReset;
    static int ammoReserve;
    static Image bannerImage;
    static Image iconImage;
    /**
     * Set to true only on the main menu's second entry, just before switching Game to state 40.
     */
    private static boolean chooseYes;
    static boolean flagH;
    /**
     * Sub-screen code shared by the draw methods. Each method reads input only while its own value
     * is current (5 for items, 4 for stats, 3 for the list). It moves to other values such as 8,
     * 9, 10, 13, 14, 16 and 24.
     */
    static int screenState;
    private static int originX;
    private static int originY;
    private static int panelWidth;
    private static int panelHeight;
    /**
     * 0 selects the A data set (savingsA, hpLevels, atkLevels side); any other value selects the B
     * set.
     */
    static int activeSide;
    private static int boxX;
    /**
     * Per-frame copy of item counts taken from Game.itemSlots starting at index 5. itemOffset
     * indexes it in the range 0..4, so it must be allocated with at least five entries before
     * drawSelection runs.
     */
    private static int[] intSet;
    /**
     * Selected item, 0..4. It wraps in handleMenuInput and jumps to the first non-empty item in
     * drawSelection.
     */
    private static int itemOffset;
    /**
     * Horizontal offset of the scrolling item description. It drops by 3 per frame and restarts at
     * 165 after wrapping, or at 85 when the item changes.
     */
    private static int pointsLeft;
    /**
     * Index 0 is the level used to derive columnLimit; indices 1 and 2 are shown as plain values.
     */
    static int[] hpLevels;
    static int[] mpLevels;
    /**
     * Derived each frame in drawLevelStats from hpLevels[0] and shown beside hpLevels[1];
     * nextCostB is the same for mpLevels.
     */
    private static int columnLimit;
    private static int nextCostB;
    private static int purchaseStep;
    /**
     * Savings thresholds, one per unlockable entry. Its length must not exceed atkLevels or
     * defLevels.
     */
    private static byte[] byteStepTable;
    /**
     * 0 means locked, 1 to 5 are levels. List indices reach 9, so at least ten entries are read.
     */
    static int[] atkLevels;
    static int[] defLevels;
    /**
     * True while the drawLevelList cursor sits on the left-hand side selector instead of a list
     * row.
     */
    private static boolean inDetail;
    private static boolean equipSelectA;
    static int rowIndex;
    static int equipOffset;
    /**
     * Vertical offset of the list description. 0 means it is not yet scrolling.
     */
    private static int textScrollY;
    /**
     * Set by updateUnlocks whenever an entry becomes unlocked; resetUnlocks clears it again.
     */
    static boolean dialogOpen;
    private static int lastAtkUnlock;
    private static int lastDefUnlock;
    private static int menuRow;
    /**
     * 1 is the slot list; 2 is the confirmation step shown before writing to a slot that
     * loadSaveSlot reported as used.
     */
    private static int subMode;
    /**
     * drawFlagC, drawFlagB and drawFlagA keep the loadSaveSlot results for slots 1, 2 and 3.
     * drawEnabled requests that these be queried again.
     */
    private static boolean drawFlagC;
    private static boolean drawFlagB;
    private static boolean drawFlagA;
    private static boolean drawEnabled;
    static int coins;
    static int frameD;
    /**
     * Selected save slot, 1..3.
     */
    private static int levelB;
    /**
     * One-shot flags: each is set together with its slot's drawFlag and cleared once that slot's
     * record has been loaded.
     */
    private static boolean mutedB;
    private static boolean mutedA;
    private static boolean mutedC;
    private static int screenWidth;
    private static int screenHeight;

    /**
     * Item panel: draws counts, the selected item's icon and descriptions, and in state 5 handles
     * item confirmation and side toggling.
     */
    private static void drawSelection(Graphics g) {
        for (int i = 0; i < intSet.length; i++) {
            // The count is the slot value with its low 8 bits shifted away, refreshed every frame.
            intSet[i] = Game.itemSlots[i + 5] >> 8;
        }
        drawHeader();

        if (activeSide == 0) {
            Game.actors[66].draw(0, 1, (screenWidth / 2) - 2, originY + 92, false, false);
            Game.actors[66].draw(0, 3, (screenWidth / 2) - 2, originY + 138, false, false);
            Game.actors[58].draw(0, 0, originX + panelWidth / 2 + 8, originY + 140, false, false);

            if (screenState != 8 && screenState != 24) {
                Game.actors[67].draw(0, 11, boxX + 5, originY + 90 + Game.stateFrames % 4 / 2, false, false);
            }

            drawNumber(Actor.savingsA, 86, originX + 40, originY + 158, 68, g);

            // If the selected item has none left, pick the first non-zero one. If every count is
            // 0, the else branch leaves itemOffset at 0.
            if (intSet[itemOffset] == 0) {
                for (int i = 0; i < intSet.length; i++) {
                    if (intSet[i] > 0) {
                        itemOffset = i;
                        break;
                    } else {
                        itemOffset = 0;
                    }
                }
            }

            // Equivalent to showing digitIconsA[itemOffset + 2]. Values outside 0..4 draw nothing.
            switch (itemOffset) {
                case 0:
                    drawSmallNumber(Actor.digitIconsA[2], 10, originX + 100, originY + panelHeight - 45, 72, g);
                    break;
                case 1:
                    drawSmallNumber(Actor.digitIconsA[3], 10, originX + 100, originY + panelHeight - 45, 72, g);
                    break;
                case 2:
                    drawSmallNumber(Actor.digitIconsA[4], 10, originX + 100, originY + panelHeight - 45, 72, g);
                    break;
                case 3:
                    drawSmallNumber(Actor.digitIconsA[5], 10, originX + 100, originY + panelHeight - 45, 72, g);
                    break;
                case 4:
                    drawSmallNumber(Actor.digitIconsA[6], 10, originX + 100, originY + panelHeight - 45, 72, g);
                    break;
            }
        } else {
            Game.actors[66].draw(0, 2, (screenWidth / 2) - 2, originY + 92, false, false);
            Game.actors[66].draw(0, 3, (screenWidth / 2) - 2, originY + 138, false, false);
            Game.actors[44].draw(0, 0, originX + panelWidth / 2 + 8, originY + 140, false, false);

            if (screenState != 8 && screenState != 24) {
                Game.actors[67].draw(0, 11, originX + panelWidth - 33, originY + 90 + Game.stateFrames % 4 / 2, false, false);
            }

            drawNumber(Actor.savingsB, 86, originX + 40, originY + 158, 68, g);

            if (intSet[itemOffset] == 0) {
                for (int i = 0; i < intSet.length; i++) {
                    if (intSet[i] > 0) {
                        itemOffset = i;
                        break;
                    } else {
                        itemOffset = 0;
                    }
                }
            }

            switch (itemOffset) {
                case 0:
                    drawSmallNumber(Actor.digitIconsB[2], 10, originX + 100, originY + panelHeight - 45, 72, g);
                    break;
                case 1:
                    drawSmallNumber(Actor.digitIconsB[3], 10, originX + 100, originY + panelHeight - 45, 72, g);
                    break;
                case 2:
                    drawSmallNumber(Actor.digitIconsB[4], 10, originX + 100, originY + panelHeight - 45, 72, g);
                    break;
                case 3:
                    drawSmallNumber(Actor.digitIconsB[5], 10, originX + 100, originY + panelHeight - 45, 72, g);
                    break;
                case 4:
                    drawSmallNumber(Actor.digitIconsB[6], 10, originX + 100, originY + panelHeight - 45, 72, g);
                    break;
            }
        }

        Game.actors[67].draw(0, 2, (screenWidth / 2) - 12, originY + 70, false, false);
        Game.actors[68].draw(0, 5 + itemOffset, (screenWidth / 2) - 10, originY + 72, false, false);
        drawSmallNumber(intSet[itemOffset], 10, (screenWidth / 2) - 2, originY + 80, 72, g);

        // Short caption is nameTable[125 + itemOffset].
        switch (itemOffset) {
            case 0:
                drawWrappedText(Game.nameTable[125], g, originX + 40, originY + panelHeight - 38, 240, 16742208,
                        4533803, 65, 0, 0, 240, 320);
                break;
            case 1:
                drawWrappedText(Game.nameTable[126], g, originX + 40, originY + panelHeight - 38, 240, 16742208,
                        4533803, 65, 0, 0, 240, 320);
                break;
            case 2:
                drawWrappedText(Game.nameTable[127], g, originX + 40, originY + panelHeight - 38, 240, 16742208,
                        4533803, 65, 0, 0, 240, 320);
                break;
            case 3:
                drawWrappedText(Game.nameTable[128], g, originX + 40, originY + panelHeight - 38, 240, 16742208,
                        4533803, 65, 0, 0, 240, 320);
                break;
            case 4:
                drawWrappedText(Game.nameTable[129], g, originX + 40, originY + panelHeight - 38, 240, 16742208,
                        4533803, 65, 0, 0, 240, 320);
                break;
        }

        drawSmallNumber(1, 10, originX + 150, originY + panelHeight - 45, 72, g);
        Game.actors[67].draw(0, 18, originX + 120, originY + panelHeight - 48, false, false);
        Game.actors[67].draw(0, 15, (screenWidth / 2) - 80, originY + 162, false, false);

        clipScreen(g);
        fillColorRect(originX + 18, originY + panelHeight - 32, 165, 20, -864585347, g);

        // scroll the description ticker when it is wider than the box
        int nextY;
        // The ticker text is nameTable[11 + 2 * itemOffset]. It is drawn shifted by pointsLeft,
        // and the return value is treated as its width. Only text wider than the 165-pixel box
        // scrolls. For a width of 300, pointsLeft steps 165, 162, … until it falls below -300,
        // then restarts at 165.
        if ((nextY = drawTextBlock(Game.nameTable[(itemOffset << 1) + 1 + 10], g, originX + 18 + pointsLeft,
                originY + panelHeight - 32, screenWidth * 5, 16777215, 0, 20, originX + 18, 0, 165, 320)) > 165) {
            if ((pointsLeft -= 3) < -nextY) {
                pointsLeft = 165;
            }
        }

        // Key mask 12 covers both direction keys that handleMenuInput uses (8 and 4). Switching
        // sides requires spriteReady. Confirming a zero count goes to state 16, a positive count
        // to state 24.
        if (screenState == 5) {
            if (Game.isKeyHeld(12) && spriteReady) {
                activeSide = activeSide == 0 ? 1 : 0;
            } else {
                if (Game.isKeyHeld(131072)) {
                    screenState = 10;
                    activeSide = 0;
                } else if (Game.isKeyHeld(1114112)) {
                    if (intSet[itemOffset] > 0) {
                        screenState = 24;
                    } else {
                        screenState = 16;
                    }
                }
            }
        }
    }

    /**
     * Item-selection step: draws the bobbing arrows, handles back (state 5) and confirm (state 8),
     * and cycles itemOffset.
     */
    private static void handleMenuInput() {
        Game.actors[67].draw(0, 8, originX + 73 - Game.stateFrames % 4 / 2, originY + 73, false, false);
        Game.actors[67].draw(0, 10, originX + 118 + Game.stateFrames % 4 / 2, originY + 73, false, false);

        if (Game.isKeyHeld(131072)) {
            screenState = 5;
        } else if (Game.isKeyHeld(1114112)) {
            screenState = 8;
        } else {
            if (Game.isKeyHeld(8)) {
                // Post-increment trick: from 2, the condition sees 2 and the second itemOffset++
                // yields 3, so the net step is +1. From 4 it wraps to 0.
                itemOffset = itemOffset++ >= 4 ? 0 : itemOffset++;
                // Restart the description ticker so the new item's text starts near the box's left
                // edge.
                pointsLeft = 85;
            } else if (Game.isKeyHeld(4)) {
                // Mirror of the line above: net step -1, and 0 wraps to 4.
                itemOffset = itemOffset-- <= 0 ? 4 : itemOffset--;
                pointsLeft = 85;
            }
        }
    }

    /**
     * Stats panel for the active side: shows level, the two stat values, the derived value and a
     * fixed "1". In state 4 it handles back, confirm and side toggling.
     */
    private static void drawLevelStats(Graphics g) {
        // Steps up by 10 every five levels: level 0 or 1 gives 10, level 6 gives 20, level 11
        // gives 30.
        columnLimit = (((hpLevels[0] - 1 < 0 ? 0 : hpLevels[0] - 1) / 5) * 10) + 10;
        nextCostB = (((mpLevels[0] - 1 < 0 ? 0 : mpLevels[0] - 1) / 5) * 10) + 10;

        drawHeader();

        if (activeSide == 0) {
            Game.actors[67].draw(0, 11, boxX + 5, originY + 90 + Game.stateFrames % 4 / 2, false, false);
        } else {
            Game.actors[67].draw(0, 11, originX + panelWidth - 33, originY + 90 + Game.stateFrames % 4 / 2, false, false);
        }

        Game.actors[66].draw(0, 0, screenWidth / 2, originY + 105, false, false);
        Game.actors[66].draw(0, 3, screenWidth / 2, originY + 145, false, false);

        if (spriteReady) {
            Game.actors[67].draw(0, 8, screenWidth / 2 - 50 - ((Game.stateFrames % 4 / 2) << 1), originY + 125, false, false);
            Game.actors[67].draw(0, 10, screenWidth / 2 + 37 + ((Game.stateFrames % 4 / 2) << 1), originY + 125, false, false);
        }

        Game.actors[67].draw(0, 15, originX + 20, originY + 140, false, false);
        drawWrappedText(Game.nameTable[123], g, originX + 40, originY + panelHeight - 43, 240, 16758076, 4533803, 65, 0,
                0, 240, 320);
        drawWrappedText(Game.nameTable[131], g, originX + 40, originY + panelHeight - 23, 240, 16758076, 4533803,
                65, 0, 0, 240, 320);

        if (activeSide == 0) {
            drawNumber(hpLevels[0], 86, originX + 35, originY + 137, 68, g);
            Game.actors[58].draw(0, 0, screenWidth / 2, screenHeight / 2 + 10, false, false);
            drawWrappedText(hpLevels[1] + "", g, originX + 95, originY + panelHeight - 43, 240, 16758076,
                    4533803, 72, 0, 0, 240, 320);
            drawWrappedText(columnLimit + "", g, originX + 145, originY + panelHeight - 43, 240, 16758076,
                    4533803, 72, 0, 0, 240, 320);
            drawWrappedText(hpLevels[2] + "", g, originX + 95, originY + panelHeight - 23, 240, 16758076,
                    4533803, 72, 0, 0, 240, 320);
            drawWrappedText("1", g, originX + 145, originY + panelHeight - 23, 240, 16758076, 4533803,
                    72, 0, 0, 240, 320);
        } else {
            Game.actors[44].draw(0, 0, screenWidth / 2, screenHeight / 2 + 10, false, false);
            drawNumber(mpLevels[0], 86, originX + 35, originY + 137, 68, g);
            drawWrappedText(mpLevels[1] + "", g, originX + 95, originY + panelHeight - 43, 240, 16758076,
                    4533803, 72, 0, 0, 240, 320);
            drawWrappedText(nextCostB + "", g, originX + 145, originY + panelHeight - 43, 240, 16758076,
                    4533803, 72, 0, 0, 240, 320);
            drawWrappedText(mpLevels[2] + "", g, originX + 95, originY + panelHeight - 23, 240, 16758076,
                    4533803, 72, 0, 0, 240, 320);
            drawWrappedText("1", g, originX + 145, originY + panelHeight - 23, 240, 16758076, 4533803, 72, 0, 0,
                    240, 320);
        }

        Game.actors[67].draw(0, 18, originX + 110, originY + panelHeight - 56, false, false);
        Game.actors[67].draw(0, 18, originX + 110, originY + panelHeight - 36, false, false);

        // The toggle check is not chained to the back/confirm checks, so a side switch can happen
        // in the same frame as a state change. Confirming also resets purchaseStep for state 9.
        if (screenState == 4) {
            if (Game.isKeyHeld(131072)) {
                screenState = 10;
            } else if (Game.isKeyHeld(1114112)) {
                screenState = 9;
                purchaseStep = 0;
            }

            if (Game.isKeyHeld(12) && spriteReady) {
                activeSide = activeSide == 0 ? 1 : 0;
            }
        }
    }

    /**
     * Two-sided list: the left shows both sides' savings; the right lists six rows of levels and
     * names from a ten-entry table, with a scrolling description.
     */
    private static void drawLevelList(Graphics g) {
        if (spriteReady) {
            Game.actors[61].draw(0, 3, originX + 15, originY + 154, false, false);
        }

        Game.actors[61].draw(0, 1, originX + 15, originY + 50, false, false);

        if (spriteReady) {
            Game.actors[44].draw(0, 0, originX + 65, originY + 185, false, false);
        }

        Game.actors[58].draw(0, 0, originX + 65, originY + 80, false, false);
        Game.actors[67].draw(0, 15, originX + 18, originY + 43, false, false);
        drawNumber(Actor.savingsA, 86, originX + 35, originY + 40, 68, g);

        if (spriteReady) {
            Game.actors[67].draw(0, 15, originX + 18, originY + 147, false, false);
            drawNumber(Actor.savingsB, 86, originX + 35, originY + 144, 68, g);
        }

        clipScreen(g);
        fillColorRect(originX + 90, originY + 45, 90, 140, -4721, g);

        int textH = 0;
        int color;
        // The A list takes names from nameTable[145..] and descriptions from [155..]; the B list
        // uses [165..] and [175..]. Unlocked rows get a different colour from locked ones.
        if (equipSelectA) {
            clipScreen(g);
            for (int i = 0; i < 6; i++) {
                color = atkLevels[i + equipOffset] > 0 ? 16753930 : 16742208;
                drawWrappedText("Lv" + atkLevels[i + equipOffset] + Game.nameTable[i + 145 + equipOffset], g,
                        originX + 100, originY + 65 + (i * 22), 240, color, 8672007, 68, 0, 0, 240, 320);
            }

            color = atkLevels[rowIndex + equipOffset] > 0 ? 16758076 : 16742208;

            String longString = Game.nameTable[155 + rowIndex + equipOffset];
            int width = screenWidth;
            int nextY;
            // A description taller than 43 starts scrolling from offset 23, below the box top.
            // This happens only when textScrollY is 0, so an ongoing scroll is not restarted.
            // Short text is pinned at 0.
            if ((nextY = measureWrappedHeight(longString, g, originY + panelHeight - 42 + textScrollY,
                    panelWidth - 35, 0, originY + panelHeight - 45, 240, 46)) > 43 && textScrollY == 0) {
                textScrollY = 23;
            } else if (nextY <= 43) {
                textScrollY = 0;
            }

            textH = drawWrappedText(Game.nameTable[155 + rowIndex + equipOffset], g, width / 2,
                    originY + panelHeight - 42 + textScrollY, panelWidth - 35, color, 8672007, 17, 0,
                    originY + panelHeight - 45, 240, 46);
        } else {
            clipScreen(g);
            for (int i = 0; i < 6; i++) {
                color = defLevels[i + equipOffset] > 0 ? 16753930 : 16742208;
                drawWrappedText("Lv" + defLevels[i + equipOffset] + Game.nameTable[i + 165 + equipOffset], g,
                        originX + 100, originY + 65 + (i * 22), 240, color, 8672007, 68, 0, 0, 240, 320);
            }

            color = defLevels[rowIndex + equipOffset] > 0 ? 16758076 : 16742208;

            String longString = Game.nameTable[175 + rowIndex + equipOffset];
            int width = screenWidth;
            int nextY;
            if ((nextY = measureWrappedHeight(longString, g, originY + panelHeight - 42 + textScrollY,
                    panelWidth - 35, 0, originY + panelHeight - 45, 240, 46)) > 43 && textScrollY == 0) {
                textScrollY = 23;
            } else if (nextY <= 43) {
                textScrollY = 0;
            }

            textH = drawWrappedText(Game.nameTable[175 + rowIndex + equipOffset], g, width / 2,
                    originY + panelHeight - 42 + textScrollY, panelWidth - 35, color, 8672007, 17, 0,
                    originY + panelHeight - 45, 240, 46);
        }

        Game.actors[63].draw(0, 10, originX + 88, originY + 43, false, false);

        // In inDetail the cursor marks the A side (y 60) or the B side (y 165). Otherwise it marks
        // rowIndex in the list.
        if (inDetail) {
            Game.actors[67].draw(0, 10, originX + 23 + Game.stateFrames % 4 / 2, originY + 60 + (equipSelectA ? 0 : 105),
                    false, false);
        } else {
            Game.actors[67].draw(0, 8, (screenWidth / 2) + 60 + Game.stateFrames % 4 / 2,
                    originY + 53 + (rowIndex * 22), false, false);
        }

        // scroll long descriptions upward and wrap around; 0 is skipped since it means "start scrolling"
        if (textH > 43) {
            // Moves up 3 per frame. Once the offset reaches -textH it jumps to textH - textH/2 +
            // 8, so a height of 60 wraps to 38.
            textScrollY = (textScrollY = textScrollY - 3 <= -textH ? textH - (textH / 2) + 8 : textScrollY - 3) == 0
                    ? -1 : textScrollY;
        } else {
            textScrollY = 0;
        }

        if (screenState == 3) {
            if (inDetail) {
                // Mask 3 covers both vertical keys (1 and 2). In inDetail they switch lists only
                // when spriteReady; the other mask leaves the selector and clears held keys.
                if (Game.isKeyHeld(3) && spriteReady) {
                    equipSelectA = !equipSelectA;
                } else if (Game.isKeyHeld(1048584)) {
                    inDetail = false;
                    Game.resetKeys();
                }
            } else {
                if (Game.isKeyHeld(4)) {
                    inDetail = true;
                    rowIndex = 0;
                    equipOffset = 0;
                    textScrollY = 0;
                } else if (Game.isKeyHeld(2)) {
                    // The cursor moves down to row 5, then the window scrolls until rowIndex +
                    // equipOffset reaches 9. equipOffset therefore never exceeds 4.
                    if (rowIndex < 5) {
                        rowIndex++;
                    } else if (rowIndex + equipOffset < 9) {
                        equipOffset++;
                    }
                    textScrollY = 0;
                } else if (Game.isKeyHeld(1)) {
                    if (rowIndex <= 0) {
                        // Same post-decrement trick as the wraps, but clamped: 2 becomes 1 and 0
                        // stays 0.
                        equipOffset = equipOffset-- <= 0 ? 0 : equipOffset--;
                    } else {
                        rowIndex = rowIndex-- <= 0 ? 0 : rowIndex--;
                    }
                    textScrollY = 0;
                }
            }

            // Backing out restores the selector position and row/scroll defaults for the next
            // visit.
            if (Game.isKeyHeld(131072)) {
                screenState = 10;
                inDetail = true;
                rowIndex = 0;
                equipOffset = 0;
                textScrollY = 0;
            } else if (Game.isKeyHeld(1114112)) {
                // Levels 1 to 4 lead to state 13, level 5 or more to state 14. A locked entry (0)
                // leaves the state unchanged.
                if (equipSelectA) {
                    if (atkLevels[rowIndex + equipOffset] > 0 && atkLevels[rowIndex + equipOffset] < 5) {
                        if (atkLevels[rowIndex + equipOffset] < 5) {
                            screenState = 13;
                        } else {
                            screenState = 11;
                        }
                    } else if (atkLevels[rowIndex + equipOffset] >= 5) {
                        screenState = 14;
                    }
                } else {
                    if (defLevels[rowIndex + equipOffset] > 0 && defLevels[rowIndex + equipOffset] < 5) {
                        if (defLevels[rowIndex + equipOffset] < 5) {
                            screenState = 13;
                        } else {
                            screenState = 11;
                        }
                    } else if (defLevels[rowIndex + equipOffset] >= 5) {
                        screenState = 14;
                    }
                }
            }
        }
    }

    /**
     * Unlocks every entry whose threshold the matching savings value has reached and that is still
     * at 0. Already unlocked entries keep their level. lastAtkUnlock and lastDefUnlock end as the
     * highest newly unlocked index.
     */
    private static void updateUnlocks() {
        for (int i = 0; i < byteStepTable.length; i++) {
            if (Actor.savingsA >= byteStepTable[i] && atkLevels[i] == 0) {
                atkLevels[i] = 1;
                lastAtkUnlock = i;
                dialogOpen = true;
            }

            if (Actor.savingsB >= byteStepTable[i] && defLevels[i] == 0) {
                defLevels[i] = 1;
                lastDefUnlock = i;
                dialogOpen = true;
            }
        }
    }

    /**
     * Rebuilds unlocks from current savings, except when the previous state was 23. Levels above 1
     * are reset to 1 or 0. The announcement flags are cleared afterwards, so the rebuilt unlocks
     * do not show as new.
     */
    static void resetUnlocks() {
        if (Game.previousState == 23) {
            return;
        }

        for (int i = 0; i < byteStepTable.length; i++) {
            atkLevels[i] = 0;
            defLevels[i] = 0;
        }

        updateUnlocks();
        dialogOpen = false;
        lastAtkUnlock = 0;
        lastDefUnlock = 0;
    }

    /**
     * Main menu with four fixed entries. The cursor sits at menuRow, and confirm branches on it.
     */
    static void drawMainMenu(Graphics g) {
        drawMainPanel(g);

        int i = 0;
        while (i < 4) {
            Game.actors[61].draw(0, 1, (screenWidth / 2) - 59, originY + 44 + (i * 45), false, false);
            Game.actors[63].draw(0, 12, (screenWidth / 2) - 59, originY + 40 + (i * 45), false, false);
            i++;
        }

        Game.actors[78].draw(0, 1, (screenWidth / 2) - 28, originY + 53, false, false);
        Game.actors[78].draw(0, 2, (screenWidth / 2) - 28, originY + 98, false, false);
        Game.actors[78].draw(0, 0, (screenWidth / 2) - 28, originY + 143, false, false);
        Game.actors[78].draw(0, 3, (screenWidth / 2) - 28, originY + 188, false, false);
        Game.actors[67].draw(0, 16, (screenWidth / 2) + 40, originY + 60 + (menuRow * 45), false, false);

        if (Game.isKeyHeld(2)) {
            // Wraps 3 to 0 using the same post-increment pattern as handleMenuInput; the line
            // below wraps 0 to 3.
            menuRow = menuRow++ >= 3 ? 0 : menuRow++;
        } else if (Game.isKeyHeld(1)) {
            menuRow = menuRow-- <= 0 ? 3 : menuRow--;
        } else {
            if (Game.isKeyHeld(131072)) {
                // Back switches Game to state 14 and sets screenState to 10.
                Game.changeState(14);
                screenState = 10;
            } else if (Game.isKeyHeld(1114112)) {
                switch (menuRow) {
                    case 0:
                        Game.changeState(9);
                        break;
                    case 1:
                        chooseYes = true;
                        Game.changeState(40);
                        break;
                    case 2:
                        Game.changeState(41);
                        break;
                    case 3:
                        // Row 3 calls startNewGame and resets the cursor so the menu reopens on
                        // the first entry.
                        startNewGame();
                        menuRow = 0;
                        break;
                }
            }
        }
    }

    /**
     * Save screen logic, run per frame according to subMode.
     */
    static void updateState(Graphics g) {
        switch (subMode) {
            case 1:
                // Queries the three slots only once after drawEnabled is set, not every frame. A
                // used slot's record is then loaded once via its one-shot flag, for drawSaveSlots
                // to show.
                if (drawEnabled) {
                    mutedB = drawFlagC = Game.loadSaveSlot(1);
                    mutedA = drawFlagB = Game.loadSaveSlot(2);
                    mutedC = drawFlagA = Game.loadSaveSlot(3);
                    drawEnabled = false;
                }

                if (mutedB) {
                    Game.loadRecord(1);
                    loadSlot1();
                    mutedB = false;
                }

                if (mutedA) {
                    Game.loadRecord(2);
                    loadSlot2();
                    mutedA = false;
                }

                if (mutedC) {
                    Game.loadRecord(3);
                    loadSlot3();
                    mutedC = false;
                }

                drawSaveSlots(g);
                if (Game.isKeyHeld(5)) {
                    // Mask 5 (1 or 4) moves to the previous slot and mask 10 (2 or 8) to the next,
                    // both wrapping within 1..3.
                    levelB = levelB-- <= 1 ? 3 : levelB--;
                } else {
                    if (Game.isKeyHeld(10)) {
                        levelB = levelB++ >= 3 ? 1 : levelB++;
                    } else if (Game.isKeyHeld(1114112)) {
                        // A slot that already holds data needs a second confirmation in subMode 2;
                        // an empty one is written at once.
                        if (Game.loadSaveSlot(levelB)) {
                            subMode = 2;
                            return;
                        }

                        // Write sequence, repeated in subMode 2 and to be kept in step with it:
                        // capture time and map state, stamp the version, write the data and the
                        // slot record, then reload that record so the slot's summary shows what
                        // was saved.
                        loadCurrentTime();
                        Game.saveMapState();
                        Game.saveVersion = 100;
                        Game.writeSaveData();
                        Game.writeRecord(levelB);
                        Game.loadRecord(levelB);
                        switch (levelB) {
                            case 1:
                                loadSlot1();
                                break;
                            case 2:
                                loadSlot2();
                                break;
                            case 3:
                                loadSlot3();
                                break;
                        }
                        // Forces the slot flags to be queried again next frame, so the
                        // just-written slot shows as used.
                        drawEnabled = true;
                        subMode = 1;
                    } else if (Game.isKeyHeld(131072)) {
                        drawEnabled = true;
                        subMode = 1;
                        // Leaving restores Game's previous state and resets the screen for the
                        // next visit.
                        Game.changeState(Game.previousState);
                    }
                }
                break;
            case 2:
                drawSaveSlots(g);
                clipScreen(g);
                // The confirmation box is drawn over the slot list with message nameTable[210].
                drawFrame(g, 0, 30);
                drawWrappedText(Game.nameTable[210], g, 120, 140, 140, 4533803, 16777215, 17, 0, 0,
                        240, 320);
                if (Game.isKeyHeld(1114112)) {
                    loadCurrentTime();
                    Game.saveMapState();
                    Game.saveVersion = 100;
                    Game.writeSaveData();
                    Game.writeRecord(levelB);
                    Game.loadRecord(levelB);
                    switch (levelB) {
                        case 1:
                            loadSlot1();
                            break;
                        case 2:
                            loadSlot2();
                            break;
                        case 3:
                            loadSlot3();
                            break;
                    }
                    subMode = 1;
                } else {
                    // Cancel returns to the slot list without writing anything.
                    if (Game.isKeyHeld(131072)) {
                        subMode = 1;
                    }
                    break;
                }
        }
    }

}
