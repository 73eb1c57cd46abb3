/*
 * Runs an inventory screen that works on shared static state. renderScreen is called once per
 * frame: it first draws whatever the mode in cursorY calls for, then reads the keys for that mode,
 * so a key press changes what is drawn on the next call. In the grid mode a cursor moves over a
 * 5-by-3 window of cellCodes whose first cell is scrollOffset2. Confirming opens a quantity
 * picker; confirming again credits coins and shows a result, and the next key removes the sold
 * count from Game.inventory. drawCellPanel instead applies the item under the cursor to the player
 * or the partner through applyCell, which changes points, frameTable or bonusTable, consumes the
 * item and refreshes the open windows.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SaveManager implements TextTable, KeyListener {
    public static int bannerX = 0;
    public static int activeActor = 0;
    public static int dialogState2 = 0;
    public static int cursorSlot = 0;
    public static boolean paused;

    static int animFrame = 15;
    static int currentMonth;
    static int currentDay;
    public static boolean spriteReady = false;
    static int scrollOffset3 = 0;

    static int returnMode = 0;
    static boolean fading;
    static boolean roundOver;
    static int pageIndex;

    static int optionIndex;
    static int ammoReserve;

    static Image panelImage;
    static Image iconImage;
    static boolean animating;
    static int screenState;

    private static int originX;
    private static int originY;
    private static int panelWidth;
    /**
     * Target of an item use: 0 means Actor.player and any other value means Actor.partner.
     * drawCellPanel sets it back to 0 after each use or cancel.
     */
    static int activeSide;
    /**
     * Cursor position inside the visible window, 0 to 14, five cells per row. The selected cell is
     * cellCodes[scrollOffset2 + cursorIndex].
     */
    private static int cursorIndex;
    private static int boxX;
    private static int boxY;
    /**
     * Money total; a confirmed sale adds animCounter to it.
     */
    static int coins;

    /**
     * Index of the first visible cell. It moves in steps of 5 and is kept between 0 and 25, so the
     * window reaches cell 39 at most.
     */
    private static int scrollOffset2;
    private static int textScroll;
    private static int highlightLimit;
    // Low byte: item id; upper bits: item count.
    private static int[] cellCodes;
    static boolean dialogPending;
    /**
     * Quantity chosen in the picker. Each arrow key brings it back to at most cursorZ, and it is
     * reset to 1 after a sale and while the in-use notice shows.
     */
    private static int amount;
    /**
     * Sale total in coins. In the picker it is recomputed every frame as half the item's price
     * times amount, and the confirm key adds this value to coins.
     */
    private static int animCounter;
    private static int cursorY; // 0=grid, 1=quantity picker, 2=sale result, 3=item in use
    /**
     * Count of the selected item that may be sold: its stored count minus one for each equipped
     * slot that holds it. The picker caps amount at this value.
     */
    private static int cursorZ;
    static boolean awaitingInput;
    /**
     * Player counters raised by item types 3 to 7 at indexes 0 to 4, each time followed by
     * updateSpriteA.
     */
    static short[] frameTable;

    /**
     * Partner counters raised by item types 3 to 7 at indexes 0 to 4, each time followed by
     * updateSpriteB.
     */
    static short[] bonusTable;
    /**
     * Item ids in the equipped slots, where zero entries are ignored. The sell check walks both
     * this array and blockedB using this array's length, so blockedB must be at least as long.
     */
    static int[] intA;
    static int[] blockedB;

    /**
     * Drawing comes before input because mode 1 computes animCounter while drawing, and the
     * confirm key in the same call credits exactly that displayed total.
     */
    static void renderScreen(Graphics g) {
        clipScreen(g);
        drawFooter(g);
        switch (cursorY) {
            case 0:
                drawCursor();
                drawCellGrid(g);
                break;
            case 1:
                drawCellGrid(g);
                // The low byte of the selected cell is the item id used to index itemPrices.
                int itemCode = cellCodes[scrollOffset2 + cursorIndex] & 0xFF;
                // The sale price is half the list price, and the division happens before the
                // multiply: a price of 15 with amount 4 gives 15 / 2 * 4 = 28.
                int result = Game.itemPrices[itemCode] / 2 * amount;
                animCounter = result;
                // Widen the clip to the full 240-by-240 area before the picker panel is drawn over
                // the grid.
                g.setClip(0, 0, 240, 240);
                // Six columns 21 pixels apart by four rows 16 pixels apart of frame 0 tiles form
                // the panel background; the same loop is repeated for every popup.
                for (int p = 0; p < 6; p++) {
                    for (int row = 0; row < 4; row++) {
                        Game.sprites[63].drawFrame(0, 0, originX + 46 + p * 21, originY + 97 + (row << 4), false, false);
                    }
                }
                Game.sprites[63].drawFrame(0, 3, boxX, boxY, false, false);
                drawTextBox(Game.texts[242], g, 120, originY + 115, 240, 16742208, 4533803,
                    65, 0, 0, 240, 320);
                Game.sprites[67].drawFrame(0, 8, originX + 60, originY + 125, false, false);
                Game.sprites[67].drawFrame(0, 10, originX + 126, originY + 125, false, false);
                // The quantity is drawn between the two arrow frames, with the total below it.
                drawNumber(amount, 86, originX + 100, originY + 125, 65, g);
                Game.sprites[67].drawFrame(0, 27, boxX + 25, originY + 145, false, false);
                drawNumber(animCounter, 69, originX + 100, originY + 150, 65, g);
                break;
            case 2:
                drawCellGrid(g);
                // The result line is text 78, then X, then the credited total.
                String d = (new StringBuffer()).append(Game.texts[78]).append("X")
                    .append(animCounter).toString();
                for (int p = 0; p < 6; p++) {
                    for (int row = 0; row < 4; row++) {
                        Game.sprites[63].drawFrame(0, 0, originX + 46 + p * 21, originY + 97 + (row << 4), false, false);
                    }
                }
                Game.sprites[63].drawFrame(0, 3, boxX, boxY, false, false);
                drawTextBox(d, g, 120, originY + 130, 240, 65280, 4533803,
                    65, 0, 0, 240, 320);
                break;
            case 3:
                // Mode 3 shows the in-use notice alone, with no grid behind it. It is reached when
                // equipped copies account for the item's whole count.
                drawCapturePanel(g);
                break;
            default:
                break;
        }
        // Input is handled after drawing, so any mode change made here first shows on the next
        // frame.
        switch (cursorY) {
            case 0:
                // Key 1 moves up. From the top row (indexes 0 to 4) the window scrolls back five
                // cells, stopping at 0; from any other row the cursor moves up one row.
                if ((Game.isKeyPressed(1))) {
                    if (cursorIndex <= 4) {
                        scrollOffset2 = (scrollOffset2 - 5) < 0 ? scrollOffset2
                            : (scrollOffset2 - 5);
                    } else {
                        cursorIndex = (cursorIndex - 4 - 1) < 0 ? cursorIndex
                            : (cursorIndex - 4 - 1);
                    }
                    // Every cursor move resets textScroll to 0 and highlightLimit to 12.
                    textScroll = 0;
                    highlightLimit = 12;
                } else if ((Game.isKeyPressed(131072))) {
                    // Key 131072 leaves the screen for Game.previousState and refreshes the
                    // windows.
                    Game.setState(Game.previousState);
                    updateWidgets();
                } else if ((Game.isKeyPressed(8))) {
                    // Key 8 moves right in reading order. At the last cell, 14, the window scrolls
                    // down five cells (up to 25) and the cursor wraps to 10, the start of the
                    // bottom row. Example: index 14 at offset 20 becomes index 10 at offset 25,
                    // which shows cells 35 to 39.
                    if (cursorIndex == 14) {
                        scrollOffset2 = (scrollOffset2 + 5) > 25
                            ? scrollOffset2
                            : (scrollOffset2 + 5);
                    }
                    if ((cursorIndex >= 14)) {
                        cursorIndex = 10;
                    } else {
                        cursorIndex++;
                    }
                    textScroll = 0;
                    highlightLimit = 12;
                } else if ((Game.isKeyPressed(4))) {
                    // Key 4 moves left in reading order. From cell 0 the window scrolls up five
                    // cells when it can, and the cursor wraps to 4, the end of the top row.
                    if (cursorIndex == 0) {
                        scrollOffset2 = (scrollOffset2 - 5) < 0 ? scrollOffset2
                            : (scrollOffset2 - 5);
                    }
                    if ((cursorIndex <= 0)) {
                        cursorIndex = 4;
                    } else {
                        cursorIndex--;
                    }
                    textScroll = 0;
                    highlightLimit = 12;
                } else if ((Game.isKeyPressed(2))) {
                    // Key 2 moves down a row while the cursor is in the top row or the window is
                    // at its last offset, 25, stopping at index 14. From a lower row it scrolls
                    // the window down instead: index 7 at offset 0 scrolls to offset 5 and stays
                    // at 7.
                    if (!(cursorIndex > 4 && scrollOffset2 != 25)) {
                        cursorIndex = (cursorIndex + 4 + 1) > 14
                            ? cursorIndex
                            : (cursorIndex + 4 + 1);
                    } else {
                        scrollOffset2 = (scrollOffset2 + 5) > 25
                            ? scrollOffset2
                            : (scrollOffset2 + 5);
                    }
                    textScroll = 0;
                    highlightLimit = 12;
                } else if ((Game.isKeyPressed(1114112))) {
                    // Confirm (key 1114112) acts only on cells 0 to 39, the most the window can
                    // reach.
                    if (!((scrollOffset2 + cursorIndex) > 39)) {
                        cursorZ = 0;
                        // Start from the stored count in the upper bits, then subtract one for
                        // each equipped slot that holds this item id.
                        cursorZ = cellCodes[scrollOffset2 + cursorIndex] >> 8;
                        // Items held in either equipped slot cannot be sold.
                        for (int index = 0; index < intA.length; index++) {
                            if (((cellCodes[scrollOffset2 + cursorIndex] & 0xFF) == intA[index] && intA[index] != 0)
                                || ((cellCodes[scrollOffset2 + cursorIndex] & 0xFF) == blockedB[index] && blockedB[index] != 0)) {
                                if (((cellCodes[scrollOffset2 + cursorIndex] & 0xFF) == intA[index] && intA[index] != 0)) {
                                    cursorZ--;
                                }
                                if (((cellCodes[scrollOffset2 + cursorIndex] & 0xFF) == blockedB[index] && blockedB[index] != 0)) {
                                    cursorZ--;
                                }
                                // If equipped copies use up the whole count, switch to mode 3
                                // instead of the picker and stop for this frame. Example: a count
                                // of 1 with the item in intA gives 0, so mode 3.
                                if (cursorZ <= 0) {
                                    cursorY = 3;
                                    return;
                                }
                            }
                        }
                        // The picker opens only when the stored count is positive; cursorZ may be
                        // lower than that count when copies are equipped.
                        if (!((scrollOffset2 + cursorIndex) > 80) && !(cellCodes[scrollOffset2 + cursorIndex] >> 8 <= 0)) {
                            cursorY = 1;
                        }
                    }
                }
                break;
            case 1:
                // Key 131072 in the picker cancels back to the grid and leaves amount unchanged.
                if ((Game.isKeyPressed(131072))) {
                    cursorY = 0;
                } else if ((Game.isKeyPressed(4))) {
                    // Left lowers amount by one, wrapping from 1 to 99, then clamps it to cursorZ:
                    // with cursorZ 5, an amount of 1 becomes 99 and then 5.
                    if ((amount <= 1)) {
                        amount = 99;
                    } else {
                        amount--;
                    }
                    if (amount > cursorZ) {
                        amount = cursorZ;
                    }
                } else if ((Game.isKeyPressed(8))) {
                    // Right raises amount by one, wrapping from 99 to 1; going past cursorZ also
                    // drops it back to 1.
                    if ((amount >= 99)) {
                        amount = 1;
                    } else {
                        amount++;
                    }
                    if (amount > cursorZ) {
                        amount = 1;
                    }
                } else if ((Game.isKeyPressed(1))) {
                    // Up adds ten. A sum of 99 or more keeps only its last digit, so 95 becomes 5,
                    // and a result above cursorZ restarts at 1.
                    if ((amount + 10) >= 99) {
                        amount = (amount + 10) % 10;
                    } else {
                        amount += 10;
                    }
                    if (amount > cursorZ) {
                        amount = 1;
                    }
                } else if ((Game.isKeyPressed(2))) {
                    // Down subtracts ten, but a negative result adds 90 instead, so 3 becomes 93.
                    // The result is then clamped to cursorZ.
                    if ((amount - 10) < 0) {
                        amount = amount + 90;
                    } else {
                        amount += -10;
                    }
                    if (amount > cursorZ) {
                        amount = cursorZ;
                    }
                } else if ((Game.isKeyPressed(1114112))) {
                    // Confirm moves to the result mode and credits the total computed above in
                    // this same call. The stock is taken away only when the result is dismissed.
                    if (cursorZ >= amount) {
                        cursorY = 2;
                        coins += animCounter;
                    }
                }
                break;
            case 2:
                if (Game.anyKeyPressed()) {
                    cursorY = 0;
                    // The sold count is subtracted from the upper bits of the matching
                    // Game.inventory entry, leaving the item id in the low byte. Example: an entry
                    // of 5<<8 | id with amount 2 leaves 3<<8 | id. This reads the cell before
                    // compactCells runs.
                    Game.inventory[inventoryIndex(cellCodes[scrollOffset2
                        + cursorIndex] & 0xFF)] = Game.inventory[inventoryIndex(cellCodes[scrollOffset2 + cursorIndex] & 0xFF)]
                        - (amount << 8);
                    // Reset the picker, and return the cursor and the window to the first cell
                    // after compaction.
                    amount = 1;
                    compactCells();
                    cursorIndex = 0;
                    scrollOffset2 = 0;
                }
                break;
            case 3:
                if (Game.anyKeyPressed()) {
                    cursorY = 0;
                }
                // amount is set back to 1 on every frame of mode 3, not only when the notice
                // closes.
                amount = 1;
                break;
            default:
                break;
        }
    }

    /**
     * Draws the in-use notice, texts[197], on the same tiled panel as the picker; renderScreen
     * calls it in mode 3.
     */
    private static void drawCapturePanel(Graphics g) {
        for (int p = 0; p < 6; p++) {
            for (int ix = 0; ix < 4; ix++) {
                Game.sprites[63].drawFrame(0, 0, originX + 46 + p * 21, originY + 97 + (ix << 4), false, false);
            }
        }
        Game.sprites[63].drawFrame(0, 3, boxX, boxY, false, false);
        drawTextBox(Game.texts[197], g, 120, originY + 130, 120, 65280, 4533803,
            65, 0, 0, 240, 320);
    }

    /**
     * Draws the item-use panel and handles its keys in the same call: confirm applies the item
     * under the cursor, cancel closes the panel, and left or right chooses the target.
     */
    private static void drawCellPanel(Graphics g) {
        for (int p = 0; p < 6; p++) {
            for (int ix = 0; ix < 4; ix++) {
                Game.sprites[63].drawFrame(0, 0, originX + 46 + p * 21, originY + 97 + (ix << 4), false, false);
            }
        }
        // Item ids 19 and above get text 192; all others get text 191.
        drawTextBox(Game.texts[((cellCodes[scrollOffset2 + cursorIndex] & 0xFF) >= 19)
            ? 192
            : 191], g, 120, originY + 125, 110, 16742208, 4533803,
            65, 0, 0, 240, 320);
        Game.sprites[63].drawFrame(0, 3, boxX, boxY, false, false);
        // When spriteReady is set, a marker bobs one pixel every two ticks (tick % 4 / 2 is 0 or
        // 1) beside the chosen side: at the left box for the player, at the right panel edge for
        // the partner.
        if (spriteReady) {
            if (activeSide == 0) {
                Game.sprites[67].drawFrame(0, 11, boxX + 5,
                    originY + 70 + Game.tick % 4 / 2, false, false);
            } else {
                Game.sprites[67].drawFrame(0, 11, originX + panelWidth - 33,
                    originY + 70 + Game.tick % 4 / 2, false, false);
            }
        }
        boolean switchSide;
        if ((Game.isKeyPressed(1114112))) {
            // Apply the selected item to the active actor.
            applyCell(cellCodes[scrollOffset2 + cursorIndex] & 0xFF);
            // applyCell reads activeSide to pick the target, so activeSide is reset only after the
            // item has been applied. screenState 17 and 19 are kept; any other value returns to 1.
            if ((screenState != 17) && (screenState != 19)) {
                screenState = 1;
            }
            activeSide = 0;
            // In game mode 2, whichever of player or partner is in state 26 (the player is checked
            // first) gets action 25 for item ids 10 to 18, the range isSpecialCell tests, and
            // action 1 for anything else.
            if (Game.gameMode == 2) {
                awaitingInput = false;
                if (Actor.player.state == 26) {
                    if (((cellCodes[scrollOffset2
                        + cursorIndex] & 0xFF) >= 10)
                        && ((cellCodes[scrollOffset2
                            + cursorIndex] & 0xFF) <= 18)) {
                        Actor.player.setAction(25, 0, 0, 0);
                    } else {
                        Actor.player.setAction(1, 0, 0, 0);
                    }
                } else if (Actor.partner.state == 26) {
                    if (((cellCodes[scrollOffset2
                        + cursorIndex] & 0xFF) >= 10)
                        && ((cellCodes[scrollOffset2
                            + cursorIndex] & 0xFF) <= 18)) {
                        Actor.partner.setAction(25, 0, 0, 0);
                    } else {
                        Actor.partner.setAction(1, 0, 0, 0);
                    }
                }
                // If roundOver is set on page 5, advance to page 6, clear scrollOffset3 and leave
                // at once.
                if (roundOver && pageIndex == 5) {
                    pageIndex = 6;
                    scrollOffset3 = 0;
                    return;
                }
            }
        } else if ((Game.isKeyPressed(131072))) {
            screenState = 1;
            activeSide = 0;
        } else if (Game.isKeyPressed(12)) {
            // Key 12 switches between player and partner only when spriteReady is set; otherwise
            // the key is ignored.
            switchSide = !spriteReady;
            if (switchSide) {
                return;
            }

            if (activeSide == 0) {
                switchSide = true;
            } else {
                switchSide = false;
            }

            activeSide = (switchSide) ? 1 : 0;
        }
    }

    /**
     * True when the item id under the cursor lies between 10 and 18 inclusive.
     */
    static boolean isSpecialCell() {
        if (((cellCodes[scrollOffset2
            + cursorIndex] & 0xFF) >= 10)
            && ((cellCodes[scrollOffset2
                + cursorIndex] & 0xFF) <= 18)) {
            return true;
        }
        return false;
    }

    /**
     * Goes through applyCell, so besides returning the restored amount it really uses the item,
     * changing the target and the inventory.
     */
    static int getCurrentCellEffect() {
        return applyCell(cellCodes[scrollOffset2 + cursorIndex] & 0xFF);
    }

    /**
     * Applies one item to the actor chosen by activeSide and returns the gain in points[0]
     * (points[1] for type 1). itemData[itemId * 7] is the type; entries +1 and +2 hold a
     * tenths-of-maximum share and a flat bonus. It returns 0 at once, changing nothing, when the
     * held count is zero or less.
     */
    private static int applyCell(int itemId) {
        int restored = 0;
        if ((Game.inventory[inventoryIndex(itemId)] >> 8) <= 0) {
            return 0;
        } else {
            // Types 0 to 8 share one labelled block so the target check runs once. Breaking out of
            // that block skips consumeItem, so the item is kept.
            switch (Game.itemData[itemId * 7]) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                    apply:
                    {
                        // A target with no points left only takes type 8 items.
                        if (activeSide == 0) {
                            // When blocked, the item stays and the method returns 0, though
                            // compactCells and updateWidgets still run.
                            if (Actor.player.points[0] == 0
                                && Game.itemData[itemId * 7] != 8) {
                                break apply;
                            }
                        } else if (Actor.partner.points[0] == 0
                            && Game.itemData[itemId * 7] != 8) {
                            break apply;
                        }

                        switch (Game.itemData[itemId * 7]) {
                            case 0:
                                if (activeSide == 0) {
                                    // The gain is maxPoints / 10 times the tenths value plus the
                                    // flat value, with the division first, and restored is cut to
                                    // the room left. Example: max 250, tenths 3, flat 20 gives 25
                                    // * 3 + 20 = 95; from 200 points restored is 50 and points end
                                    // at 250.
                                    restored = Actor.player.maxPoints[0] / 10
                                        * Game.itemData[itemId * 7 + 1]
                                        + Game.itemData[itemId * 7 + 2];
                                    if (Actor.player.points[0] + restored > Actor.player.maxPoints[0]) {
                                        restored = Actor.player.maxPoints[0]
                                            - Actor.player.points[0];
                                    }

                                    // The points are raised by the same two terms and then capped
                                    // at the maximum.
                                    Actor.player.points[0] += Actor.player.maxPoints[0]
                                        / 10 * Game.itemData[itemId * 7 + 1];
                                    Actor.player.points[0] += Game.itemData[itemId * 7
                                        + 2];
                                    Actor.player.points[0] = (Actor.player.points[0] > Actor.player.maxPoints[0])
                                        ? Actor.player.maxPoints[0]
                                        : Actor.player.points[0];
                                } else {
                                    restored = Actor.partner.maxPoints[0] / 10
                                        * Game.itemData[itemId * 7 + 1]
                                        + Game.itemData[itemId * 7 + 2];
                                    if (Actor.partner.points[0] + restored > Actor.partner.maxPoints[0]) {
                                        restored = Actor.partner.maxPoints[0]
                                            - Actor.partner.points[0];
                                    }

                                    Actor.partner.points[0] += Actor.partner.maxPoints[0]
                                        / 10 * Game.itemData[itemId * 7 + 1];
                                    Actor.partner.points[0] += Game.itemData[itemId * 7
                                        + 2];
                                    Actor.partner.points[0] = (Actor.partner.points[0] > Actor.partner.maxPoints[0])
                                        ? Actor.partner.maxPoints[0]
                                        : Actor.partner.points[0];
                                }
                                break;
                            case 1:
                                if (activeSide == 0) {
                                    restored = Actor.player.maxPoints[1] / 10
                                        * Game.itemData[itemId * 7 + 1]
                                        + Game.itemData[itemId * 7 + 2];
                                    if (Actor.player.points[1] + restored > Actor.player.maxPoints[1]) {
                                        restored = Actor.player.maxPoints[1]
                                            - Actor.player.points[1];
                                    }

                                    Actor.player.points[1] += Actor.player.maxPoints[1]
                                        / 10 * Game.itemData[itemId * 7 + 1];
                                    Actor.player.points[1] += Game.itemData[itemId * 7
                                        + 2];
                                    Actor.player.points[1] = (Actor.player.points[1] > Actor.player.maxPoints[1])
                                        ? Actor.player.maxPoints[1]
                                        : Actor.player.points[1];
                                } else {
                                    restored = Actor.partner.maxPoints[1] / 10
                                        * Game.itemData[itemId * 7 + 1]
                                        + Game.itemData[itemId * 7 + 2];
                                    if (Actor.partner.points[1] + restored > Actor.partner.maxPoints[1]) {
                                        restored = Actor.partner.maxPoints[1]
                                            - Actor.partner.points[1];
                                    }

                                    Actor.partner.points[1] += Actor.partner.maxPoints[1]
                                        / 10 * Game.itemData[itemId * 7 + 1];
                                    Actor.partner.points[1] += Game.itemData[itemId * 7
                                        + 2];
                                    Actor.partner.points[1] = (Actor.partner.points[1] > Actor.partner.maxPoints[1])
                                        ? Actor.partner.maxPoints[1]
                                        : Actor.partner.points[1];
                                }
                                break;
                            case 2:
                                // Type 2 raises both points[0] and points[1] by the same formula,
                                // each capped at its own maximum, while restored reports only the
                                // points[0] gain.
                                if (activeSide == 0) {
                                    restored = Actor.player.maxPoints[0] / 10
                                        * Game.itemData[itemId * 7 + 1]
                                        + Game.itemData[itemId * 7 + 2];
                                    if (Actor.player.points[0] + restored > Actor.player.maxPoints[0]) {
                                        restored = Actor.player.maxPoints[0]
                                            - Actor.player.points[0];
                                    }

                                    Actor.player.points[0] += Actor.player.maxPoints[0]
                                        / 10 * Game.itemData[itemId * 7 + 1];
                                    Actor.player.points[0] += Game.itemData[itemId * 7
                                        + 2];
                                    Actor.player.points[1] += Actor.player.maxPoints[1]
                                        / 10 * Game.itemData[itemId * 7 + 1];
                                    Actor.player.points[1] += Game.itemData[itemId * 7
                                        + 2];
                                    Actor.player.points[0] = (Actor.player.points[0] > Actor.player.maxPoints[0])
                                        ? Actor.player.maxPoints[0]
                                        : Actor.player.points[0];
                                    Actor.player.points[1] = (Actor.player.points[1] > Actor.player.maxPoints[1])
                                        ? Actor.player.maxPoints[1]
                                        : Actor.player.points[1];
                                } else {
                                    restored = Actor.partner.maxPoints[0] / 10
                                        * Game.itemData[itemId * 7 + 1]
                                        + Game.itemData[itemId * 7 + 2];
                                    if (Actor.partner.points[0] + restored > Actor.partner.maxPoints[0]) {
                                        restored = Actor.partner.maxPoints[0]
                                            - Actor.partner.points[0];
                                    }

                                    Actor.partner.points[0] += Actor.partner.maxPoints[0]
                                        / 10 * Game.itemData[itemId * 7 + 1];
                                    Actor.partner.points[0] += Game.itemData[itemId * 7
                                        + 2];
                                    Actor.partner.points[1] += Actor.partner.maxPoints[1]
                                        / 10 * Game.itemData[itemId * 7 + 1];
                                    Actor.partner.points[1] += Game.itemData[itemId * 7
                                        + 2];
                                    Actor.partner.points[0] = (Actor.partner.points[0] > Actor.partner.maxPoints[0])
                                        ? Actor.partner.maxPoints[0]
                                        : Actor.partner.points[0];
                                    Actor.partner.points[1] = (Actor.partner.points[1] > Actor.partner.maxPoints[1])
                                        ? Actor.partner.maxPoints[1]
                                        : Actor.partner.points[1];
                                }
                                break;
                            case 3:
                                if (activeSide == 0) {
                                    // Types 3 to 7 each raise one counter, at index type minus 3,
                                    // in frameTable for the player or bonusTable for the partner,
                                    // then refresh that side's sprite.
                                    frameTable[0]++;
                                    updateSpriteA();
                                } else {
                                    bonusTable[0]++;
                                    updateSpriteB();
                                }
                                break;
                            case 4:
                                if (activeSide == 0) {
                                    frameTable[1]++;
                                    updateSpriteA();
                                } else {
                                    bonusTable[1]++;
                                    updateSpriteB();
                                }
                                break;
                            case 5:
                                if (activeSide == 0) {
                                    frameTable[2]++;
                                    updateSpriteA();
                                } else {
                                    bonusTable[2]++;
                                    updateSpriteB();
                                }
                                break;
                            case 6:
                                if (activeSide == 0) {
                                    frameTable[3]++;
                                    updateSpriteA();
                                } else {
                                    bonusTable[3]++;
                                    updateSpriteB();
                                }
                                break;
                            case 7:
                                if (activeSide == 0) {
                                    frameTable[4]++;
                                    updateSpriteA();
                                } else {
                                    bonusTable[4]++;
                                    updateSpriteB();
                                }
                                break;
                            case 8:
                                if (activeSide == 0) {
                                    // Type 8 is the only type allowed at zero points[0]. It sets
                                    // action 24 when the player is in state 7 (the partner in
                                    // state 8) and restores the tenths share without the flat
                                    // bonus. Here restored is the full share, not cut to the room
                                    // left.
                                    if (Actor.player.state == 7) {
                                        Actor.player.setAction(24, 0, 0, 0);
                                    }

                                    restored = Actor.player.maxPoints[0] / 10
                                        * Game.itemData[itemId * 7 + 1];
                                    Actor.player.points[0] += Actor.player.maxPoints[0]
                                        / 10 * Game.itemData[itemId * 7 + 1];
                                    Actor.player.points[0] = (Actor.player.points[0] > Actor.player.maxPoints[0])
                                        ? Actor.player.maxPoints[0]
                                        : Actor.player.points[0];
                                } else {
                                    if (Actor.partner.state == 8) {
                                        Actor.partner.setAction(24, 0, 0, 0);
                                    }

                                    restored = Actor.partner.maxPoints[0] / 10
                                        * Game.itemData[itemId * 7 + 1];
                                    Actor.partner.points[0] += Actor.partner.maxPoints[0]
                                        / 10 * Game.itemData[itemId * 7 + 1];
                                    Actor.partner.points[0] = (Actor.partner.points[0] > Actor.partner.maxPoints[0])
                                        ? Actor.partner.maxPoints[0]
                                        : Actor.partner.points[0];
                                }
                                break;
                            default:
                                break;
                        }
                        // Reached only when the target check passed; removes one of the item.
                        consumeItem(itemId);
                    }
                    break;
                case 9:
                    if (activeSide == 0) {
                        // Type 9 clears every effect slot listed in Actor.curableEffects on the
                        // target, then consumes the item.
                        for (int index = 0; index < Actor.curableEffects.length; index++) {
                            Actor.player.effects[Actor.curableEffects[index]] = 0;
                        }
                    } else {
                        for (int index = 0; index < Actor.curableEffects.length; index++) {
                            Actor.partner.effects[Actor.curableEffects[index]] = 0;
                        }
                    }

                    consumeItem(itemId);
                    break;
                case 11:
                case 12:
                case 13:
                case 14:
                    // Types 11 to 14 go to useSpecialItem. Type 10 and unknown types do nothing,
                    // but still run the refresh below.
                    useSpecialItem(itemId);
                    break;
                default:
                    break;
            }

            // compactCells and updateWidgets run after every branch, even when nothing was used.
            compactCells();
            updateWidgets();
            return restored;
        }
    }

    /**
     * Refreshes the UI after inventory changes. The current event is advanced only when it is type
     * 4 at step 2; then each non-null entry among the first eight Game.windows is updated.
     */
    private static void updateWidgets() {
        if (Game.currentEvent != null && Game.currentEvent.type == 4 && Game.currentEvent.getStep() == 2) {
            Game.currentEvent.update();
        }
        for (int index = 0; index < 8; index++) {
            if (Game.windows[index] != null) {
                Game.windows[index].update();
            }
        }
    }

}
