/*
 * Runs a paged item grid in which the player picks an inventory entry, chooses an amount and
 * receives gold for it, and also holds the code that applies an item to one of two player states.
 * render is called once per frame: it first draws the grid or a panel for the current stateId,
 * then reads keys for that same stateId, so a value computed while drawing, such as totalPrice,
 * is already current when a key confirms it. stateId goes from 0 (grid) to 1 (amount) to 2
 * (result) and back to 0, or from 0 to 3 (refused) and back to 0. Each itemGrid entry packs an
 * item id in its low byte and a count above it, the same packing as GameCore.inventory, whose
 * count the result step lowers by quantity << 8. applyItem reads seven ints per item from
 * GameCore.itemTable, and, like leaving the screen, it ends with clearEffects.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state used here is static, so every caller shares one set of cursor, amount and gold values.
 */
public final class BattleScreen implements Renderable, Drawable {
    public static int pageIndex = 0;
    public static int frame = 0;
    public static int animFrame2 = 0;
    public static int itemCount = 0;
    public static boolean confirmed;
    static int[] slotValues = new int[11];
    static int transitionFrame;
    static int lastFocus;
    public static boolean twoPlayers = false;
    static int phase;
    static int topBarScroll = 0;
    static boolean busy;
    static int phaseTimer;
    static boolean awaitingConfirm;
    static int messageIndex;
    static int dialogStep;
    static int cursorCount;
    static Image panelImage;
    static Image iconImage;
    static boolean transitionActive;
    static boolean locked;
    static int screenState;
    private static int panelX, panelY, panelW; // Message panel position and width
    static int lastChoice;                     // Target side of an item: 0 = player one, 1 = player two
    /**
     * Ranges from 0 to 14 over three visible rows of five, so the row is gridCell / 5 and the
     * column is gridCell % 5.
     */
    private static int gridCell;                // Cursor position inside the visible item grid
    private static int arrowX, infoY;          // Position of the panel's bottom frame
    /**
     * Raised by totalPrice each time an amount is confirmed on the amount panel.
     */
    static int gold;
    /**
     * Stays between 0 and 25 in steps of 5, so gridScroll + gridCell is at most 39 and 40 entries
     * can be reached.
     */
    private static int gridScroll;             // First visible item slot (moves in rows of 5)
    private static int descScroll, descScrollDelay;
    /**
     * Read as itemGrid[gridScroll + gridCell]; an entry of 0x0203 is id 3 with a count of 2.
     */
    private static int[] itemGrid;             // Item id in the low byte, count above it
    /**
     * The amount keys keep it from 1 to 99 and no larger than usableCount; it is reset to 1
     * after a sale and while the refusal shows.
     */
    private static int quantity = 1;           // Selected amount
    /**
     * Gold for the current amount, recomputed every frame while the amount panel is open and added
     * to gold on confirm.
     */
    private static int totalPrice;
    private static int stateId;                // 0 = grid, 1 = amount, 2 = result, 3 = refused
    /**
     * The count from itemGrid minus one for each matching slot in playerOneEquipment and in playerTwoEquipment.
     */
    private static int usableCount;            // Usable count of the selected item
    static boolean confirmMode;
    /**
     * Five counters per side, one for each item type from 3 to 7, raised by applyItem for
     * player one (playerOneItemBoosts) or player two (playerTwoItemBoosts).
     */
    static short[] playerOneItemBoosts;
    static short[] playerTwoItemBoosts;
    /**
     * Item ids per slot, checked against the selected item; 0 marks an empty slot. playerTwoEquipment
     * is read with the same index, so it must be at least as long as playerOneEquipment.
     */
    static int[] playerOneEquipment;
    static int[] playerTwoEquipment;

    /**
     * Item screen update and render entrypoint.
     */
    static void render(Graphics g) {

        clipToScreen(g);

        // Top status panels
        drawHeaderPanels(g);

        // Drawing comes before input, so the totalPrice computed in case 1 matches the quantity
        // that a confirm key in the input switch below adds to gold.
        switch (stateId) {
            case 0:
                updateCursor();
                drawItemGrid(g);
                break;
            case 1:
                drawItemGrid(g);
                // Masks the low byte to get the item id, which indexes GameCore.prices.
                int itemId = itemGrid[gridScroll + gridCell] & 0xFF;
                // The price is halved by integer division before the multiply: a price of 25 gives
                // 12 per unit, so a quantity of 4 shows 48.
                totalPrice = GameCore.prices[itemId] / 2 * quantity;
                // Reopens the clip to 320 by 320 before the panel is drawn over the grid.
                g.setClip(0, 0, 320, 320);
                // Panel background of 6 by 4 tiles, 21 pixels apart across and 16 (j << 4) down,
                // starting at panelX + 46, panelY + 97; the result and refusal panels draw the
                // same block.
                for (int i = 0; i < 6; i++) {
                    for (int j = 0; j < 4; j++) {
                        GameCore.sprites[63].drawFrame(0, 0, panelX + 46 + i * 21, panelY + 97 + (j << 4), false, false);
                    }
                }
                // Bottom frame of the panel, placed at arrowX, infoY.
                GameCore.sprites[63].drawFrame(0, 3, arrowX, infoY, false, false);
                drawWrappedOutlinedText(GameCore.texts[242], g, 160, panelY + 115, 240, 0xFF7740, 0x452E2B, 65, 0, 0, 320, 240);

                // Quantity adjuster
                GameCore.sprites[67].drawFrame(0, 8, panelX + 60, panelY + 125, false, false);
                GameCore.sprites[67].drawFrame(0, 10, panelX + 126, panelY + 125, false, false);
                drawNumber(quantity, 86, panelX + 100, panelY + 125, 65, g);
                // Amount delta readout
                GameCore.sprites[67].drawFrame(0, 27, arrowX + 25, panelY + 145, false, false);
                drawNumber(totalPrice, 69, panelX + 100, panelY + 150, 65, g);
                break;

            case 2:
                drawItemGrid(g);
                for (int i = 0; i < 6; i++) {
                    for (int j = 0; j < 4; j++) {
                        GameCore.sprites[63].drawFrame(0, 0, panelX + 46 + i * 21, panelY + 97 + (j << 4), false, false);
                    }
                }
                GameCore.sprites[63].drawFrame(0, 3, arrowX, infoY, false, false);
                // Result text followed by X and the gold amount that was just added.
                drawWrappedOutlinedText(GameCore.texts[78] + "X" + totalPrice, g, 160, panelY + 130, 240, 65280, 0x452E2B, 65, 0, 0, 320, 240);
                break;
            case 3:
                drawRefusalPanel(g);
                break;
            default:
                break;
        }

        // Per-state input and update handling
        switch (stateId) {
            case 0:
                if (GameCore.isKeyPressed(1)) {  // Up: previous item row
                    // On the top row (cells 0 to 4) Up scrolls the list back one row instead of
                    // moving the cursor; at gridScroll 0 nothing moves.
                    if (gridCell <= 4) {
                        gridScroll = gridScroll - 5 < 0 ? gridScroll : gridScroll - 5;
                    } else {
                        gridCell = gridCell - 5 < 0 ? gridCell : gridCell - 5;
                    }
                    // Restarts the cursor animation after every move; the same two lines follow
                    // each direction.
                    descScroll = 0;
                    descScrollDelay = 12;
                } else if (GameCore.isKeyPressed(131072)) {  // Back: leave the screen
                    // Returns to the state saved in GameCore.previousState, then closes the type 4
                    // dialog at step 2 and every popup.
                    GameCore.changeState(GameCore.previousState);
                    clearEffects();
                } else if (GameCore.isKeyPressed(8)) {  // Right: next item
                    // From the last visible cell, 14, the list scrolls forward one row (never past
                    // 25) and the cursor wraps to 10, the start of that bottom row.
                    if (gridCell == 14) {
                        gridScroll = gridScroll + 5 > 25 ? gridScroll : gridScroll + 5;
                    }
                    // gridCell++ is read twice: when the old value is below 14, the second
                    // gridCell++ yields old + 1, which the assignment keeps, so the net step is +1.
                    // For example, 3 becomes 4, while 14 becomes 10.
                    gridCell = gridCell++ >= 14 ? 10 : gridCell++;
                    descScroll = 0;
                    descScrollDelay = 12;
                } else if (GameCore.isKeyPressed(4)) {  // Left: previous item
                    // From cell 0 the list scrolls back one row and the cursor wraps to 4, the end
                    // of the top row.
                    if (gridCell == 0) {
                        gridScroll = gridScroll - 5 < 0 ? gridScroll : gridScroll - 5;
                    }
                    // Same double post-decrement as Right, with a net step of -1: 7 becomes 6, and
                    // 0 becomes 4.
                    gridCell = gridCell-- <= 0 ? 4 : gridCell--;
                    descScroll = 0;
                    descScrollDelay = 12;
                } else if (GameCore.isKeyPressed(2)) {  // Down: next item row
                    // From the middle or bottom row Down scrolls the list unless it is already at
                    // 25. Otherwise the cursor moves down a row only if it stays within 14, so on
                    // the bottom row at gridScroll 25 nothing happens.
                    if (gridCell > 4 && gridScroll != 25) {
                        gridScroll = gridScroll + 5 > 25 ? gridScroll : gridScroll + 5;
                    } else {
                        gridCell = gridCell + 5 > 14 ? gridCell : gridCell + 5;
                    }
                    descScroll = 0;
                    descScrollDelay = 12;
                } else if (GameCore.isKeyPressed(1114112)) { // Confirm: choose an amount
                    if (gridScroll + gridCell <= 39) {
                        usableCount = 0;
                        // The count sits above the low id byte.
                        usableCount = itemGrid[gridScroll + gridCell] >> 8;                     // Retrieve item count
                        // Items in use on either side do not count as available
                        for (int i = 0; i < playerOneEquipment.length; i++) {
                            // A slot whose id is 0 never matches, so empty slots are ignored; a
                            // match in both tables at the same index takes off two.
                            if ((itemGrid[gridScroll + gridCell] & 0x00FF) == playerOneEquipment[i] && playerOneEquipment[i] != 0
                                    || (itemGrid[gridScroll + gridCell] & 0x00FF) == playerTwoEquipment[i] && playerTwoEquipment[i] != 0) {
                                if ((itemGrid[gridScroll + gridCell] & 0x00FF) == playerOneEquipment[i] && playerOneEquipment[i] != 0) {
                                    usableCount--;
                                }
                                if ((itemGrid[gridScroll + gridCell] & 0x00FF) == playerTwoEquipment[i] && playerTwoEquipment[i] != 0) {
                                    usableCount--;
                                }
                                // The refusal is checked only after a match: a count of 1 with the
                                // item in one slot leaves 0, which shows the refusal panel
                                // (stateId 3).
                                if (usableCount <= 0) {
                                    stateId = 3;
                                    return;
                                }
                            }
                        }
                        // With no matches, a stored count of 0 keeps the grid open, because
                        // stateId moves to 1 only when the count is above 0.
                        if (gridScroll + gridCell <= 80 && (itemGrid[gridScroll + gridCell] >> 8) > 0) { // Item count must be > 0
                            stateId = 1;
                            return;
                        }
                    }
                }
                break;
            case 1:
                if (GameCore.isKeyPressed(131072)) {  // Back/cancel
                    stateId = 0;
                } else if (GameCore.isKeyPressed(4)) {    // Quantity decrement
                    // Net -1 by the same double post-decrement. Below 1 the amount wraps to 99 and
                    // is then cut to usableCount, so with 5 usable, 1 goes to 5.
                    quantity = quantity-- <= 1 ? 99 : quantity--;
                    if (quantity <= usableCount) {
                    } else {
                        quantity = usableCount;
                    }
                } else if (GameCore.isKeyPressed(8)) { // Quantity increment
                    // Net +1, wrapping 99 to 1; going past usableCount also returns to 1, so
                    // with 5 usable, 5 goes to 1.
                    quantity = quantity++ >= 99 ? 1 : quantity++;
                    if (quantity <= usableCount) {
                    } else {
                        quantity = 1;
                    }
                } else if (GameCore.isKeyPressed(1)) { //  Quantity +10
                    // From 89 up, adding 10 wraps to the units digit, so 93 becomes 3 and 90
                    // becomes 10; any result above usableCount falls back to 1.
                    quantity = quantity + 10 >= 99 ? (quantity % 10 == 0 ? 10 : quantity % 10) : quantity + 10;
                    if (quantity <= usableCount) {
                    } else {
                        quantity = 1;
                    }
                } else if (GameCore.isKeyPressed(2)) { // Quantity -10
                    // Below 10, subtracting 10 instead adds 90, so 3 becomes 93, and 10 becomes 90,
                    // which is then cut to usableCount.
                    quantity = quantity - 10 < 0 ? quantity + 90 : quantity == 10 ? 90 : quantity - 10;
                    if (quantity <= usableCount) {
                    } else {
                        quantity = usableCount;
                    }
                } else if (GameCore.isKeyPressed(1114112)) { // OK: confirm count
                    // Gold is added here, one step before the inventory is reduced in case 2.
                    if (usableCount >= quantity) {
                        stateId = 2;
                        gold = gold + totalPrice;
                    }
                }
                break;
            case 2:
                // Result display
                if (GameCore.isAnyKeyPressed()) {
                    stateId = 0;
                    // Takes quantity off the count bits of the inventory entry for the same id:
                    // 0x0503 minus 2 << 8 gives 0x0303.
                    GameCore.inventory[findItemIndex(itemGrid[gridScroll + gridCell] & 0x00FF)] =
                            GameCore.inventory[findItemIndex(itemGrid[gridScroll + gridCell] & 0x00FF)] - (quantity << 8);
                    quantity = 1;
                    // compactItems runs after the count changes, and the cursor and page then
                    // return to the first entry.
                    compactItems();
                    gridCell = 0;
                    gridScroll = 0;
                }
                break;
            case 3:
                // Refusal display: back to the grid on a key press
                if (GameCore.isAnyKeyPressed()) {
                    stateId = 0;
                }
                // Runs every frame while the refusal shows, so the next amount step starts at 1.
                quantity = 1;
                break;
        }
    }

    /**
     * Panel with the message shown when the selected item cannot be used.
     */
    private static void drawRefusalPanel(Graphics g) {
        // Draws the same 6 by 4 tile panel and bottom frame as the amount and result panels, then
        // GameCore.texts[197] over them.
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 4; j++) {
                GameCore.sprites[63].drawFrame(0, 0, panelX + 46 + i * 21, panelY + 97 + (j << 4), false, false);
            }
        }
        GameCore.sprites[63].drawFrame(0, 3, arrowX, infoY, false, false);
        drawWrappedOutlinedText(GameCore.texts[197], g, 160, panelY + 130, 120, 65280, 0x452E2B, 65, 0, 0, 320, 240);
    }

    /**
     * Item use panel: picks the target side and applies the selected item.
     */
    private static void drawItemUsePanel(Graphics g) {
        // Draws the panel and reads keys in the same call, so one call per frame both shows the
        // side marker and acts on it.
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 4; j++) {
                GameCore.sprites[63].drawFrame(0, 0, panelX + 46 + i * 21, panelY + 97 + (j << 4), false, false);
            }
        }
        // Uses text 0xC0 for item ids 19 and above and 0xBF for lower ids.
        drawWrappedOutlinedText(GameCore.texts[(itemGrid[gridScroll + gridCell] & 0x00FF) >= 0x0013 ? 0x00C0 : 0x00BF],
                g, 160, panelY + 125, 110, 0xFF7740, 0x452E2B, 65, 0, 0, 320, 240);

        GameCore.sprites[63].drawFrame(0, 3, arrowX, infoY, false, false);

        // The side marker shows only in two-player mode; (tick % 4) / 2 gives 0, 0, 1, 1, so it
        // bobs by one pixel every two ticks.
        if (twoPlayers) {
            if (lastChoice == 0x0000) {
                GameCore.sprites[67].drawFrame(0, 11, arrowX + 5, panelY + 70 + (GameCore.tick % 4) / 2, false, false); // <
            } else {
                GameCore.sprites[67].drawFrame(0, 11, panelX + panelW - 33, panelY + 70 + (GameCore.tick % 4) / 2, false, false); // >
            }
        }
        // Confirm applies the item to the side in lastChoice, then sets lastChoice back to player
        // one for the next use.
        if (GameCore.isKeyPressed(1114112)) {
            int itemId = itemGrid[gridScroll + gridCell] & 0x00FF;
            applyItem(itemId);
            // screenState values 0x11 and 0x13 are left as they are; every other value becomes 1.
            if (screenState != 0x0011 && screenState != 0x0013) {
                screenState = 1;
            }
            lastChoice = 0x0000;

            // In game mode 2 a player in state 26 moves on, to 25 for item ids 10 to 18 (the range
            // isSpecialItem tests) and to 1 otherwise. Player one is checked first, so at most one
            // player changes.
            if (GameCore.gameMode == 2) {
                confirmMode = false;
                if (PlayerState.playerOne.state == 26) {
                    if ((itemGrid[gridScroll + gridCell] & 0x00FF) >= 0x000A
                            && (itemGrid[gridScroll + gridCell] & 0x00FF) <= 0x0012) {
                        PlayerState.playerOne.setState(25, 0, 0, 0);
                    } else {
                        PlayerState.playerOne.setState(1, 0, 0, 0);
                    }
                } else if (PlayerState.playerTwo.state == 26) {
                    if ((itemGrid[gridScroll + gridCell] & 0x00FF) >= 0x000A
                            && (itemGrid[gridScroll + gridCell] & 0x00FF) <= 0x0012) {
                        PlayerState.playerTwo.setState(25, 0, 0, 0);
                    } else {
                        PlayerState.playerTwo.setState(1, 0, 0, 0);
                    }
                }
                // Moves message 5 on to 6 and restarts topBarScroll, but only while
                // awaitingConfirm is set.
                if (awaitingConfirm && messageIndex == 5) {
                    messageIndex = 6;
                    topBarScroll = 0;
                }
            }
        } else if (GameCore.isKeyPressed(131072)) {
            screenState = 1; // cancel
            lastChoice = 0;
        } else if (GameCore.isKeyPressed(12)
                && twoPlayers) {
            // 12 combines the left (4) and right (8) codes; each press flips the target between 0
            // and 1.
            lastChoice = lastChoice == 0x0000 ? 0x0001 : 0x0000;
        }
    }

    /**
     * True when the item under the cursor has an id from 10 to 18.
     */
    static boolean isSpecialItem() {
        // Masks the low byte before comparing, so the count bits never affect the test.
        return (itemGrid[gridScroll + gridCell] & 0x00FF) >= 0x000A
                && (itemGrid[gridScroll + gridCell] & 0x00FF) <= 0x0012;
    }

    /**
     * Applies the item under the cursor and returns the amount it restored.
     */
    static int useSelectedItem() {
        // Reads the entry under the current gridScroll and gridCell and applies it to the side
        // already held in lastChoice.
        return applyItem(itemGrid[gridScroll + gridCell] & 0x00FF);
    }

    /**
     * Applies an item to the chosen side. Returns the amount restored, 0 when
     * the item has no stock, could not be used or restores nothing.
     */
    private static int applyItem(int itemId) {
        // With no stock it returns 0 at once and skips the compactItems and clearEffects calls at
        // the end.
        if (GameCore.inventory[findItemIndex(itemId)] >> 8 <= 0) {
            return 0;
        }
        // Amount returned to the caller; it stays 0 for types that restore nothing.
        int restored = 0;
        // itemTable holds 7 ints per item: [0] is the type, and the restore cases read [1] as a
        // multiplier of tenths of the maximum and [2] as a flat amount.
        switch (GameCore.itemTable[itemId * 7]) {
            case 0x0002:
            case 0x0003:
            case 0x0004:
            case 0x0006:
            case 0x0007:
            case 0x0008:
            case 0x0000:
            case 0x0001:
            case 0x0005:
                // Only type 8 works on a target whose first stat is zero
                if ((lastChoice == 0x0000
                        ? PlayerState.playerOne.stats[0x0000] != 0
                        : PlayerState.playerTwo.stats[0x0000] != 0)
                        || GameCore.itemTable[itemId * 7] == 0x0008) {
                    switch (GameCore.itemTable[itemId * 7]) {
                        case 0x0000:
                            if (lastChoice == 0x0000) {
                                // Restores maxStats[0] / 10 * [1] + [2], and the returned amount
                                // is capped at the missing gap. Max 250, multiplier 3 and flat 20
                                // give 25 * 3 + 20 = 95; at 200 the return is 50 and the stat ends
                                // at 250.
                                restored =
                                        PlayerState.playerOne.maxStats[0x0000] / 10 * GameCore.itemTable[itemId * 7 + 1]
                                                + GameCore.itemTable[itemId * 7 + 2];
                                if (PlayerState.playerOne.stats[0x0000] + restored
                                        > PlayerState.playerOne.maxStats[0x0000]) {
                                    restored =
                                            PlayerState.playerOne.maxStats[0x0000] - PlayerState.playerOne.stats[0x0000];
                                }
                                // The stat is raised by the full amount and then clamped to its
                                // maximum just below.
                                PlayerState.playerOne.stats[0x0000] +=
                                        PlayerState.playerOne.maxStats[0x0000] / 10 * GameCore.itemTable[itemId * 7 + 1];
                                PlayerState.playerOne.stats[0x0000] += GameCore.itemTable[itemId * 7 + 2];
                                PlayerState.playerOne.stats[0x0000] =
                                        PlayerState.playerOne.stats[0x0000]
                                                > PlayerState.playerOne.maxStats[0x0000]
                                                ? PlayerState.playerOne.maxStats[0x0000]
                                                : PlayerState.playerOne.stats[0x0000];
                            } else {
                                // Same restore and cap for player two.
                                restored =
                                        PlayerState.playerTwo.maxStats[0x0000] / 10 * GameCore.itemTable[itemId * 7 + 1]
                                                + GameCore.itemTable[itemId * 7 + 2];
                                if (PlayerState.playerTwo.stats[0x0000] + restored
                                        > PlayerState.playerTwo.maxStats[0x0000]) {
                                    restored =
                                            PlayerState.playerTwo.maxStats[0x0000] - PlayerState.playerTwo.stats[0x0000];
                                }
                                PlayerState.playerTwo.stats[0x0000] +=
                                        PlayerState.playerTwo.maxStats[0x0000] / 10 * GameCore.itemTable[itemId * 7 + 1];
                                PlayerState.playerTwo.stats[0x0000] += GameCore.itemTable[itemId * 7 + 2];
                                PlayerState.playerTwo.stats[0x0000] =
                                        PlayerState.playerTwo.stats[0x0000]
                                                > PlayerState.playerTwo.maxStats[0x0000]
                                                ? PlayerState.playerTwo.maxStats[0x0000]
                                                : PlayerState.playerTwo.stats[0x0000];
                            }
                            break;
                        case 0x0001:
                            if (lastChoice == 0x0000) {
                                // Same restore as type 0, applied to stats[1] and its maximum.
                                restored =
                                        PlayerState.playerOne.maxStats[0x0001] / 10 * GameCore.itemTable[itemId * 7 + 1]
                                                + GameCore.itemTable[itemId * 7 + 2];
                                if (PlayerState.playerOne.stats[0x0001] + restored
                                        > PlayerState.playerOne.maxStats[0x0001]) {
                                    restored =
                                            PlayerState.playerOne.maxStats[0x0001] - PlayerState.playerOne.stats[0x0001];
                                }
                                PlayerState.playerOne.stats[0x0001] +=
                                        PlayerState.playerOne.maxStats[0x0001] / 10 * GameCore.itemTable[itemId * 7 + 1];
                                PlayerState.playerOne.stats[0x0001] += GameCore.itemTable[itemId * 7 + 2];
                                PlayerState.playerOne.stats[0x0001] =
                                        PlayerState.playerOne.stats[0x0001]
                                                > PlayerState.playerOne.maxStats[0x0001]
                                                ? PlayerState.playerOne.maxStats[0x0001]
                                                : PlayerState.playerOne.stats[0x0001];
                            } else {
                                restored =
                                        PlayerState.playerTwo.maxStats[0x0001] / 10 * GameCore.itemTable[itemId * 7 + 1]
                                                + GameCore.itemTable[itemId * 7 + 2];
                                if (PlayerState.playerTwo.stats[0x0001] + restored
                                        > PlayerState.playerTwo.maxStats[0x0001]) {
                                    restored =
                                            PlayerState.playerTwo.maxStats[0x0001] - PlayerState.playerTwo.stats[0x0001];
                                }
                                PlayerState.playerTwo.stats[0x0001] +=
                                        PlayerState.playerTwo.maxStats[0x0001] / 10 * GameCore.itemTable[itemId * 7 + 1];
                                PlayerState.playerTwo.stats[0x0001] += GameCore.itemTable[itemId * 7 + 2];
                                PlayerState.playerTwo.stats[0x0001] =
                                        PlayerState.playerTwo.stats[0x0001]
                                                > PlayerState.playerTwo.maxStats[0x0001]
                                                ? PlayerState.playerTwo.maxStats[0x0001]
                                                : PlayerState.playerTwo.stats[0x0001];
                            }
                            break;
                        case 0x0002:
                            if (lastChoice == 0x0000) {
                                // Raises both stats by their own tenths plus the flat amount, but
                                // the returned amount reflects only stats[0].
                                restored =
                                        PlayerState.playerOne.maxStats[0x0000] / 10 * GameCore.itemTable[itemId * 7 + 1]
                                                + GameCore.itemTable[itemId * 7 + 2];
                                if (PlayerState.playerOne.stats[0x0000] + restored
                                        > PlayerState.playerOne.maxStats[0x0000]) {
                                    restored =
                                            PlayerState.playerOne.maxStats[0x0000] - PlayerState.playerOne.stats[0x0000];
                                }
                                PlayerState.playerOne.stats[0x0000] +=
                                        PlayerState.playerOne.maxStats[0x0000] / 10 * GameCore.itemTable[itemId * 7 + 1];
                                PlayerState.playerOne.stats[0x0000] += GameCore.itemTable[itemId * 7 + 2];
                                PlayerState.playerOne.stats[0x0001] +=
                                        PlayerState.playerOne.maxStats[0x0001] / 10 * GameCore.itemTable[itemId * 7 + 1];
                                PlayerState.playerOne.stats[0x0001] += GameCore.itemTable[itemId * 7 + 2];
                                PlayerState.playerOne.stats[0x0000] =
                                        PlayerState.playerOne.stats[0x0000]
                                                > PlayerState.playerOne.maxStats[0x0000]
                                                ? PlayerState.playerOne.maxStats[0x0000]
                                                : PlayerState.playerOne.stats[0x0000];
                                PlayerState.playerOne.stats[0x0001] =
                                        PlayerState.playerOne.stats[0x0001]
                                                > PlayerState.playerOne.maxStats[0x0001]
                                                ? PlayerState.playerOne.maxStats[0x0001]
                                                : PlayerState.playerOne.stats[0x0001];
                            } else {
                                restored =
                                        PlayerState.playerTwo.maxStats[0x0000] / 10 * GameCore.itemTable[itemId * 7 + 1]
                                                + GameCore.itemTable[itemId * 7 + 2];
                                if (PlayerState.playerTwo.stats[0x0000] + restored
                                        > PlayerState.playerTwo.maxStats[0x0000]) {
                                    restored =
                                            PlayerState.playerTwo.maxStats[0x0000] - PlayerState.playerTwo.stats[0x0000];
                                }
                                PlayerState.playerTwo.stats[0x0000] +=
                                        PlayerState.playerTwo.maxStats[0x0000] / 10 * GameCore.itemTable[itemId * 7 + 1];
                                PlayerState.playerTwo.stats[0x0000] += GameCore.itemTable[itemId * 7 + 2];
                                PlayerState.playerTwo.stats[0x0001] +=
                                        PlayerState.playerTwo.maxStats[0x0001] / 10 * GameCore.itemTable[itemId * 7 + 1];
                                PlayerState.playerTwo.stats[0x0001] += GameCore.itemTable[itemId * 7 + 2];
                                PlayerState.playerTwo.stats[0x0000] =
                                        PlayerState.playerTwo.stats[0x0000]
                                                > PlayerState.playerTwo.maxStats[0x0000]
                                                ? PlayerState.playerTwo.maxStats[0x0000]
                                                : PlayerState.playerTwo.stats[0x0000];
                                PlayerState.playerTwo.stats[0x0001] =
                                        PlayerState.playerTwo.stats[0x0001]
                                                > PlayerState.playerTwo.maxStats[0x0001]
                                                ? PlayerState.playerTwo.maxStats[0x0001]
                                                : PlayerState.playerTwo.stats[0x0001];
                            }
                            break;
                        case 0x0003:
                            if (lastChoice == 0x0000) {
                                // Types 3 to 7 raise counters 0 to 4 of the chosen side and
                                // refresh that side's sprites; they return 0.
                                playerOneItemBoosts[0x0000]++;
                                updatePlayerOneStats();
                            } else {
                                playerTwoItemBoosts[0x0000]++;
                                updatePlayerTwoStats();
                            }
                            break;
                        case 0x0004:
                            if (lastChoice == 0x0000) {
                                playerOneItemBoosts[0x0001]++;
                                updatePlayerOneStats();
                            } else {
                                playerTwoItemBoosts[0x0001]++;
                                updatePlayerTwoStats();
                            }
                            break;
                        case 0x0005:
                            if (lastChoice == 0x0000) {
                                playerOneItemBoosts[0x0002]++;
                                updatePlayerOneStats();
                            } else {
                                playerTwoItemBoosts[0x0002]++;
                                updatePlayerTwoStats();
                            }
                            break;
                        case 0x0006:
                            if (lastChoice == 0x0000) {
                                playerOneItemBoosts[0x0003]++;
                                updatePlayerOneStats();
                            } else {
                                playerTwoItemBoosts[0x0003]++;
                                updatePlayerTwoStats();
                            }
                            break;
                        case 0x0007:
                            if (lastChoice == 0x0000) {
                                playerOneItemBoosts[0x0004]++;
                                updatePlayerOneStats();
                            } else {
                                playerTwoItemBoosts[0x0004]++;
                                updatePlayerTwoStats();
                            }
                            break;
                        case 0x0008:
                            // Leaves state 7 (player one) or 8 (player two) and restores part of the first stat
                            if (lastChoice == 0x0000) {
                                if (PlayerState.playerOne.state == 7) {
                                    PlayerState.playerOne.setState(24, 0, 0, 0);
                                }
                                // No flat part here, and the return is the full tenths amount
                                // rather than the missing gap: max 250 and multiplier 2 return 50.
                                restored =
                                        PlayerState.playerOne.maxStats[0x0000] / 10 * GameCore.itemTable[itemId * 7 + 1];
                                PlayerState.playerOne.stats[0x0000] +=
                                        PlayerState.playerOne.maxStats[0x0000] / 10 * GameCore.itemTable[itemId * 7 + 1];
                                PlayerState.playerOne.stats[0x0000] =
                                        PlayerState.playerOne.stats[0x0000]
                                                > PlayerState.playerOne.maxStats[0x0000]
                                                ? PlayerState.playerOne.maxStats[0x0000]
                                                : PlayerState.playerOne.stats[0x0000];
                            } else {
                                if (PlayerState.playerTwo.state == 8) {
                                    PlayerState.playerTwo.setState(24, 0, 0, 0);
                                }
                                restored =
                                        PlayerState.playerTwo.maxStats[0x0000] / 10 * GameCore.itemTable[itemId * 7 + 1];
                                PlayerState.playerTwo.stats[0x0000] +=
                                        PlayerState.playerTwo.maxStats[0x0000] / 10 * GameCore.itemTable[itemId * 7 + 1];
                                PlayerState.playerTwo.stats[0x0000] =
                                        PlayerState.playerTwo.stats[0x0000]
                                                > PlayerState.playerTwo.maxStats[0x0000]
                                                ? PlayerState.playerTwo.maxStats[0x0000]
                                                : PlayerState.playerTwo.stats[0x0000];
                            }
                            break;
                    }
                    // Consumed only when an effect above ran; a target refused by the stats[0]
                    // check keeps the item.
                    consumeItem(itemId);
                }
                break;

            // Types 11 to 14 go to equipItem without the stats[0] check used above.
            case 0x000B:
            case 0x000C:
            case 0x000D:
            case 0x000E:
                equipItem(itemId);
                break;

            case 0x0009:                                     // Clears the listed status effects
                if (lastChoice == 0x0000) {
                    // Zeroes each status index listed in curableStatuses; all other statuses are
                    // kept.
                    for (int i = 0; i < PlayerState.curableStatuses.length; i++) {
                        PlayerState.playerOne.statuses[PlayerState.curableStatuses[i]] = 0;
                    }
                } else {
                    for (int i = 0; i < PlayerState.curableStatuses.length; i++) {
                        PlayerState.playerTwo.statuses[PlayerState.curableStatuses[i]] = 0;
                    }
                }
                consumeItem(itemId);
                break;
        }

        // Runs for every type that reaches this point, including unlisted ones such as 10, which
        // change nothing else.
        compactItems();
        clearEffects();
        return restored;
    }

    /**
     * Closes the dialog when it is of type 4 at step 2, and every open popup.
     */
    private static void clearEffects() {
        // Only a type 4 dialog at step 2 is closed; any other dialog stays open.
        if (GameCore.dialog != null && GameCore.dialog.type == 4 && GameCore.dialog.getStep() == 2) {
            GameCore.dialog.close();
        }
        // Closes all 8 popup slots and skips the empty ones.
        for (int i = 0; i < 8; i++) {
            if (GameCore.popups[i] != null) {
                GameCore.popups[i].close();
            }
        }
    }

}
