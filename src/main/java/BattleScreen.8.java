/*
 * Draws menu screens and reads their keys: a three-slot save list with timestamps, a title prompt,
 * a two-option menu that fills item lists, a scrolling item grid and a shop where a quantity is
 * chosen and gold is spent. Each draw method paints and polls keys in the same frame, so cursors,
 * scroll offsets and delays live in static fields that carry from one frame to the next. Item
 * entries are packed ints. compactItems and sortItems move the entries whose count is positive to
 * the front of itemGrid and itemList before the grids draw them. drawMainMenu sets returnMode,
 * previousMode and subMode, and drawShop then uses subMode both to pick its popup and to route key
 * input.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member shown is static, so all instances share one set of screen state.
 */
public final class BattleScreen implements Renderable, Drawable {
    public static int selectedSlot = 0;
    public static int pageIndex = 0;
    public static int transitionFrame = 0;
    public static boolean transitionActive;
    static int backgroundResId;
    static int bossResId;
    public static boolean twoPlayers = false;
    static int softKeyId;
    static boolean dirty;
    static int touchMode;
    static boolean displayMsg1;
    static int cursorId;
    static Image backImage;
    private static boolean initialized;
    static int screenState;
    private static int panelX;
    private static int panelY;
    static int rowTotal;
    private static int gridCell;
    private static int arrowX;
    private static int infoY;
    static int enemyHpSpeed;
    private static boolean slot1Exists;
    private static boolean slot2Exists;
    private static boolean slot3Exists;
    private static int menuRowOffset;
    private static int dateLineOffset;
    /**
     * Money for shop purchases; it is reduced by price times quantity only when it covers the full
     * cost.
     */
    static int gold;
    /**
     * Horizontal spacing of grid cells; both grids place cell i at column i % 5.
     */
    private static int cellWidth;
    private static int cellHeight;
    /**
     * First list index shown in the grid window; it moves in steps of five, one row, and the shop
     * keeps it at 0 or 5.
     */
    private static int gridScroll;
    private static int cellIconId;
    private static int cellLevel;
    private static int cellType;
    private static int cellCount;
    private static int fillIndex;
    /**
     * Vertical scroll offset of the description text, in pixels; negative values move the text up.
     */
    private static int descScroll;
    /**
     * Frames still to wait before a long description starts to scroll; each cursor move sets it
     * back to 12.
     */
    private static int descScrollDelay;
    /**
     * Counts for inventory ids 10 to 18, read in order by buildItemList.
     */
    private static int[] startCounts;
    /**
     * Packed list of 40 entries built by compactItems and drawn by drawItemGrid.
     */
    private static int[] itemGrid;
    private static int visibleCount;
    static int activeSlot;
    private static int returnMode;
    private static int previousMode;
    private static int subMode;
    static boolean active;
    /**
     * Holds the packed shop list after sortItems; its first 20 entries match itemList.
     */
    private static int[] sortedItems;
    private static int sortedCount;
    /**
     * Purchase quantity chosen in shop subMode 2, kept between 1 and 99 by the wrapping keys.
     */
    private static int quantity;
    /**
     * Total cost of the pending purchase, price times quantity.
     */
    private static int totalPrice;
    /**
     * Cursor cell inside the 15-cell window (five columns by three rows), 0 to 14.
     */
    private static int gridCursor;
    /**
     * Shop stock as packed entries, 20 of them, filled by drawMainMenu.
     */
    private static int[] itemList;
    private static int itemIndex;
    static boolean activeLeft;
    static short[] playerTwoItemBoosts;
    static int[] playerOneEquipment;
    static int[] playerTwoEquipment;
    /**
     * Highlighted save row, 1 to 3; it matches the i + 1 tests in drawDateSlots.
     */
    private static int slotFocus;
    /**
     * Save slot record: element 8 selects the slot name and elements 1 to 4 feed the timestamp
     * line.
     */
    private static int[] slotData1;
    private static int[] slotData2;
    private static int[] slotData3;
    /**
     * Set to 108 plus Game.random(0, 9) whenever a game starts from this screen.
     */
    static int tipIndex;
    static int loadingProgress;
    private static int screenWidth;

    /**
     * Draws three save rows 50 pixels apart, starting at panelY + menuRowOffset; every label, name
     * and timestamp for row n is placed at the same base plus (n - 1) * 50.
     */
    private static void drawDateSlots(Graphics graphics) {
        drawBackdrop(graphics);
        Game.sprites[77].drawFrame(0, 5, screenWidth / 2 - 38, panelY + 35, false, false);

        for (int i = 0; i < 3; ++i) {
            Game.sprites[61].drawFrame(0, 0, screenWidth / 2 - 80, panelY + menuRowOffset + i * 50, false, false);
        }

        for (int i = 0; i < 3; ++i) {
            // Row labels come from texts 206, 207 and 208, and the row equal to slotFocus gets the
            // highlight colour.
            drawWrappedOutlinedText(Game.texts[i + 206], graphics, 97, panelY + menuRowOffset + 4 + i * 50, 240, slotFocus == i + 1 ? 16776960 : 16777215, 4533803, 20, 0, 0, 320, 240);
        }

        for (int i = 0; i < 3; ++i) {
            Game.sprites[63].drawFrame(0, 8, screenWidth / 2 - 80, panelY + menuRowOffset + i * 50 - 4, false, false);
        }

        // A saved slot shows its name at x 180; an empty slot shows texts[215] inside angle
        // brackets at x 175.
        if (slot1Exists) {
            drawWrappedOutlinedText(Game.slotNames[slotData1[8]], graphics, 180, panelY + menuRowOffset + 4, 240, slotFocus == 1 ? 16776960 : 16777215, 4533803, 17, 0, 0, 320, 240);
        } else {
            drawWrappedOutlinedText(new StringBuffer().append("< ").append(Game.texts[215]).append(" >").toString(), graphics, 175, panelY + menuRowOffset + 4, 240, slotFocus == 1 ? 16776960 : 16777215, 4533803, 17, 0, 0, 320, 240);
        }

        if (slot2Exists) {
            drawWrappedOutlinedText(Game.slotNames[slotData2[8]], graphics, 180, panelY + menuRowOffset + 4 + 50, 240, slotFocus == 2 ? 16776960 : 16777215, 4533803, 17, 0, 0, 320, 240);
        } else {
            drawWrappedOutlinedText(new StringBuffer().append("< ").append(Game.texts[215]).append(" >").toString(), graphics, 175, panelY + menuRowOffset + 4 + 50, 240, slotFocus == 2 ? 16776960 : 16777215, 4533803, 17, 0, 0, 320, 240);
        }

        if (slot3Exists) {
            drawWrappedOutlinedText(Game.slotNames[slotData3[8]], graphics, 180, panelY + menuRowOffset + 4 + 100, 240, slotFocus == 3 ? 16776960 : 16777215, 4533803, 17, 0, 0, 320, 240);
        } else {
            drawWrappedOutlinedText(new StringBuffer().append("< ").append(Game.texts[215]).append(" >").toString(), graphics, 175, panelY + menuRowOffset + 4 + 100, 240, slotFocus == 3 ? 16776960 : 16777215, 4533803, 17, 0, 0, 320, 240);
        }

        // Builds the timestamp from elements 1 to 4. For example 3, 7, 14 and 30 give texts[144]
        // followed by ":3/7:14:30"; minutes under 10 get a leading zero.
        if (slot1Exists) {
            drawWrappedOutlinedText(new StringBuffer().append(Game.texts[144]).append(":").append(slotData1[1]).append("/").append(slotData1[2]).append(slotData1[3] < 10 ? ":0" : ":").append(slotData1[3]).append(slotData1[4] < 10 ? ":0" : ":").append(slotData1[4]).toString(), graphics, 97, panelY + menuRowOffset + dateLineOffset, 400, slotFocus == 1 ? 16776960 : 16777215, 4533803, 20, 0, 0, 320, 240);
        }

        if (slot2Exists) {
            drawWrappedOutlinedText(new StringBuffer().append(Game.texts[144]).append(":").append(slotData2[1]).append("/").append(slotData2[2]).append(slotData2[3] < 10 ? ":0" : ":").append(slotData2[3]).append(slotData2[4] < 10 ? ":0" : ":").append(slotData2[4]).toString(), graphics, 97, panelY + menuRowOffset + 50 + dateLineOffset, 400, slotFocus == 2 ? 16776960 : 16777215, 4533803, 20, 0, 0, 320, 240);
        }

        if (slot3Exists) {
            drawWrappedOutlinedText(new StringBuffer().append(Game.texts[144]).append(":").append(slotData3[1]).append("/").append(slotData3[2]).append(slotData3[3] < 10 ? ":0" : ":").append(slotData3[3]).append(slotData3[4] < 10 ? ":0" : ":").append(slotData3[4]).toString(), graphics, 97, panelY + menuRowOffset + 100 + dateLineOffset, 400, slotFocus == 3 ? 16776960 : 16777215, 4533803, 20, 0, 0, 320, 240);
        }

        // Marker sits beside the focused row at (slotFocus - 1) * 50 + 10, so slotFocus must stay
        // between 1 and 3 to land on a row.
        Game.sprites[67].drawFrame(0, 16, screenWidth / 2 + 50, panelY + menuRowOffset + (slotFocus - 1) * 50 + 10, false, false);
    }

    /**
     * Clears the whole 320 by 240 screen to black and centres texts[225] on it. One key picks the
     * loading tip (tipIndex) and moves to state 51; the other returns to Game.prevState.
     */
    static void drawTitleScreen(Graphics graphics) {
        graphics.setClip(0, 0, 320, 240);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 320, 240);
        drawWrappedOutlinedText(Game.texts[225], graphics, 160, 105, 320, 16777215, 0, 17, 0, 0, 320, 240);
        paintButtons();
        if (Game.isKeyPressed(65536)) {
            tipIndex = 108 + Game.random(0, 9);
            loadingProgress = 0;
            Game.setState(51);
            return;
        }

        if (Game.isKeyPressed(131072)) {
            Game.setState(Game.prevState);
        }
    }

    /**
     * Resets the game, picks the loading tip as the title prompt does, switches to state 53, starts
     * at stage 1 and marks the screen initialized before preparing the game and calling
     * playTrack(-1).
     */
    static void startNewGame() {
        Game.resetGame();
        tipIndex = 108 + Game.random(0, 9);
        loadingProgress = 0;
        Game.setState(53);
        Game.stage = 1;
        initialized = true;
        Game.prepareGame();
        playTrack(-1);
    }

    public static void clipToScreen(Graphics graphics) {
        graphics.setClip(0, 0, 320, 240);
    }

    /**
     * Draws up to 15 cells from itemGrid, starting at gridScroll, then the name and description
     * of the entry at gridScroll + gridCell. Every index is clamped to the last element so the
     * window cannot read past the array.
     */
    private static void drawItemGrid(Graphics graphics) {
        for (int i = 0; i < 15; ++i) {
            // When even the first cell is already the last element, nothing is drawn, including
            // the description panel.
            if (i == 0 && (i + gridScroll > itemGrid.length - 1 ? itemGrid.length - 1 : i + gridScroll) == itemGrid.length - 1) {
                return;
            }

            // cellLevel is twice the low seven bits of the id, wrapped to a byte; for example id
            // 19 gives 38 and id 20 gives 40.
            cellLevel = itemGrid[i + gridScroll > itemGrid.length - 1 ? itemGrid.length - 1 : i + gridScroll] << 1 & 255;
            // While player one, or either player in two-player mode, has status 26, the grid stops
            // at the first entry whose id is 19 to 127, so that cell and all later ones stay
            // blank.
            if (twoPlayers ? (PlayerState.playerOne.status == 26 || PlayerState.playerTwo.status == 26) && cellLevel >= 38 : PlayerState.playerOne.status == 26 && cellLevel >= 38) {
                break;
            }

            cellIconId = itemGrid[i + gridScroll > itemGrid.length - 1 ? itemGrid.length - 1 : i + gridScroll] & 255;
            cellType = itemGrid[i + gridScroll > itemGrid.length - 1 ? itemGrid.length - 1 : i + gridScroll] & 255;
            // count keeps the stored count and decides whether the cell is drawn; cellCount is the
            // figure shown.
            int count = cellCount = itemGrid[i + gridScroll > itemGrid.length - 1 ? itemGrid.length - 1 : i + gridScroll] >> 8;
            // For ids 19 to 38, each match in playerOneEquipment or playerTwoEquipment lowers the shown count
            // by one. A stored 3 with one match in playerOneEquipment shows 2. The loop indexes
            // playerTwoEquipment with playerOneEquipment's length.
            if (cellType >= 19 && cellType <= 38) {
                for (int j = 0; j < playerOneEquipment.length; ++j) {
                    if (playerOneEquipment[j] != 0 && playerOneEquipment[j] == cellType) {
                        --cellCount;
                    }

                    if (playerTwoEquipment[j] != 0 && playerTwoEquipment[j] == cellType) {
                        --cellCount;
                    }
                }
            }

            // Entries with a stored count of zero leave their cell empty.
            if (count != 0) {
                Game.sprites[68].drawFrame(0, cellIconId, arrowX + 18 + i % 5 * cellWidth, infoY + 9 + i / 5 * cellHeight, false, false);
                drawSmallNumber(cellCount, 10, arrowX + 17 + i % 5 * cellWidth, infoY + 19 + i / 5 * cellHeight, 68, graphics);

                for (int j = 0; j < playerOneEquipment.length; ++j) {
                    if ((playerOneEquipment[j] == cellType || playerTwoEquipment[j] == cellType) && cellType != 0) {
                        // Adds one marker for each matching slot; frameCounter % 4 / 2 bobs it by
                        // 0 or 1 pixel every two frames.
                        Game.sprites[67].drawFrame(0, 23, arrowX + 21 + i % 5 * cellWidth, infoY + 11 + i / 5 * cellHeight + Game.frameCounter % 4 / 2, false, false);
                    }
                }
            }

            // Stops after the last array element so clamped indexes never draw it twice.
            if ((i + gridScroll > itemGrid.length - 1 ? itemGrid.length - 1 : i + gridScroll) == itemGrid.length - 1) {
                break;
            }
        }

        // The description shows only for a non-empty entry at index 39 or lower, and it is hidden
        // under the same status-26 rule as the cells.
        if (gridScroll + gridCell <= 39 && itemGrid[gridScroll + gridCell] >> 8 != 0) {
            if (twoPlayers) {
                if ((PlayerState.playerOne.status == 26 || PlayerState.playerTwo.status == 26) && (itemGrid[gridScroll + gridCell] << 1 & 255) >= 38) {
                    return;
                }
            } else if (PlayerState.playerOne.status == 26 && (itemGrid[gridScroll + gridCell] << 1 & 255) >= 38) {
                return;
            }

            graphics.setClip(0, 0, 320, 240);
            // Name and description are texts 2 * id and 2 * id + 1; their heights are added to
            // decide whether they fit the 45-pixel window starting at infoY + 80.
            int textHeight = measureWrappedTextHeight(Game.texts[(itemGrid[gridScroll + gridCell] & 255) << 1], graphics, infoY + 80 + descScroll, 240, 0, infoY + 80, 320, 45) + measureWrappedTextHeight(Game.texts[((itemGrid[gridScroll + gridCell] & 255) << 1) + 1], graphics, infoY + 100 + descScroll, 150, 0, infoY + 80, 320, 45);
            // A text that fits the window is pinned at offset 0, so only long text ever scrolls.
            if (textHeight > 45 && descScroll == 0) {
                descScroll = 0;
            } else if (textHeight <= 45) {
                descScroll = 0;
            }

            drawWrappedOutlinedText(Game.texts[(itemGrid[gridScroll + gridCell] & 255) << 1], graphics, screenWidth / 2, infoY + 82 + descScroll, 240, 16742208, 4533803, 17, 0, infoY + 80, 320, 45);
            drawWrappedOutlinedText(Game.texts[((itemGrid[gridScroll + gridCell] & 255) << 1) + 1], graphics, 160, infoY + 102 + descScroll, 150, 65535, 4533803, 17, 0, infoY + 80, 320, 45);
            // long descriptions scroll upwards once the delay has run out
            if (textHeight > 45 && descScrollDelay <= 0) {
                // Moves the text up 2 pixels per frame; a result of exactly 0 is stored as -1
                // instead.
                if (descScroll > -textHeight) {
                    descScroll = (descScroll -= 2) == 0 ? -1 : descScroll;
                } else {
                    // After the text has scrolled fully past the top it restarts lower down; a
                    // height of 60 gives 60 - 30 + 10 = 40.
                    descScroll = textHeight - textHeight / 2 + 10;
                }
            } else {
                // Otherwise the delay counts down once per frame and stops at -1.
                int i = descScrollDelay--;
                if (i < 0) {
                    descScrollDelay = -1;
                }
            }
        }
    }

    /**
     * Leaves the inventory unchanged when the previous state was 23. Otherwise ids 0 to 38 get
     * their own id with count 0, and ids 10 to 18 take counts from startCounts in order; id 12
     * with startCounts[2] = 4 becomes 12 + (4 << 8) = 1036. Only those nine ids can survive
     * compactItems.
     */
    static void buildItemList() {
        if (Game.prevState == 23) {
            return;
        } else {
            int slot = 0;

            for (fillIndex = 0; fillIndex < 39; ++fillIndex) {
                if (fillIndex >= 10 && fillIndex <= 18) {
                    Game.inventory[fillIndex] = fillIndex + (startCounts[slot] << 8);
                    ++slot;
                } else {
                    Game.inventory[fillIndex] = fillIndex;
                }
            }

            compactItems();
        }
    }

    // entries keep the item id in the low byte and the count above it
    static void compactItems() {
        // Clears all 40 cells first, so leftovers from a longer earlier list are gone.
        for (int i = 0; i < 40; ++i) {
            itemGrid[i] = 0;
        }

        // Copies entries with a positive count in their original order, using visibleCount as the
        // write position; this depends on visibleCount being 0 on entry, which the reset below
        // restores.
        for (int i = 0; i < 40; ++i) {
            if (Game.inventory[i] >> 8 > 0) {
                itemGrid[visibleCount] = Game.inventory[i];
                ++visibleCount;
            }
        }

        visibleCount = 0;
    }

    /**
     * Records which list the menu will fill, selects the first option and shows state 19.
     */
    static void enterMode(int mode) {
        activeSlot = 0;
        returnMode = mode;
        active = true;
        Game.setState(19);
    }

    /**
     * The heading is texts[137] in mode 0 and texts[138] otherwise, and the selected option is
     * drawn in a different colour.
     */
    static void drawMainMenu(Graphics graphics) {
        graphics.setClip(0, 0, 320, 240);
        drawStatusBox(graphics, 0, 3);
        if (returnMode == 0) {
            drawWrappedOutlinedText(Game.texts[137], graphics, 160, 85, 240, 0, 16777215, 17, 0, 0, 320, 240);
        } else {
            drawWrappedOutlinedText(Game.texts[138], graphics, 160, 85, 240, 0, 16777215, 17, 0, 0, 320, 240);
        }

        graphics.setClip(0, 0, 320, 240);
        drawWrappedOutlinedText(Game.texts[204], graphics, 160, 112, 240, activeSlot == 0 ? 16711680 : 0, 16777215, 17, 0, 0, 320, 240);
        drawWrappedOutlinedText(Game.texts[205], graphics, 160, 137, 240, activeSlot == 1 ? 16711680 : 0, 16777215, 17, 0, 0, 320, 240);
        if (Game.isKeyPressed(5)) {
            // Toggles between the two options: from 0 the test sees 0 and gives 1; from 1 the test
            // fails and the second decrement yields 0.
            activeSlot = activeSlot-- <= 0 ? 1 : activeSlot--;
        } else {
            if (Game.isKeyPressed(10)) {
                // Also toggles: from 0 the first increment fails the test and the second yields 1;
                // from 1 the result is 0.
                activeSlot = activeSlot++ > 0 ? 0 : activeSlot++;
                return;
            }

            // Option 0 stores the mode as both previousMode and subMode, so the shop opens in list
            // mode and returns to it later; option 1 re-packs the inventory.
            if (Game.isKeyPressed(1114112)) {
                active = false;
                int mode = returnMode;
                switch (activeSlot) {
                    case 0:
                        previousMode = mode;
                        subMode = mode;
                        break;
                    case 1:
                        compactItems();
                        break;
                    default:
                        break;
                }

                screenState = 10;
                itemIndex = 0;
                switch (returnMode) {
                    case 0:
                        // Mode 0 stocks ids 19 to 38, each with count 99, since 25344 is 99 << 8.
                        while (itemIndex < 20) {
                            itemList[itemIndex] = itemIndex + 20 - 1;
                            itemList[itemIndex] += 25344;
                            ++itemIndex;
                        }

                        sortItems();
                        break;
                    case 1:
                        while (itemIndex < 20) {
                            // Mode 1 stocks ids 0 to 4 and 10 to 18 and leaves ids 5 to 9 and 19
                            // empty; sortItems then packs the 14 stocked entries to the front.
                            if (itemIndex != 19 && (itemIndex < 5 || itemIndex > 9)) {
                                itemList[itemIndex] = itemIndex;
                                itemList[itemIndex] += 25344;
                            } else {
                                itemList[itemIndex] = 0;
                            }
                            ++itemIndex;
                        }

                        sortItems();
                        break;
                    default:
                        break;
                }

                // Starts the shop at the top-left cell with a quantity of 1.
                gridScroll = 0;
                gridScroll = 0;
                gridCursor = 0;
                quantity = 1;
            } else if (Game.isKeyPressed(131072)) {
                Game.setState(Game.prevState);
            }
        }
    }

    /**
     * Moves entries with a positive count to the front in their original order and copies the
     * result back, so itemList and sortedItems hold the same list and sortedCount holds how many
     * were kept.
     */
    private static void sortItems() {
        for (int i = 0; i < 20; ++i) {
            sortedItems[i] = 0;
        }

        sortedCount = 0;

        for (int i = 0; i < 20; ++i) {
            if (itemList[i] >> 8 > 0) {
                sortedItems[sortedCount] = itemList[i];
                ++sortedCount;
            }
        }

        for (int i = 0; i < 20; ++i) {
            itemList[i] = sortedItems[i];
        }

        visibleCount = 0;
    }

    /**
     * Paints the panels, the cursor, up to 15 stock cells and the description of the entry under
     * the cursor, then the popup for the current subMode, and last handles keys for that subMode.
     */
    static void drawShop(Graphics graphics) {
        clipToScreen(graphics);
        drawHeaderPanels(graphics);
        Game.sprites[67].drawFrame(0, 2, arrowX + 16 + gridCursor % 5 * cellWidth, infoY + 7 + gridCursor / 5 * cellHeight, false, false);

        // Leaving this block early skips the description as well as the cells.
        gridBlock:
        {
            for (int i = 0; i < 15; ++i) {
                if (i == 0 && (i + gridScroll > sortedItems.length - 1 ? sortedItems.length - 1 : i + gridScroll) == sortedItems.length - 1) {
                    break gridBlock;
                }

                cellLevel = itemList[i + gridScroll > itemList.length - 1 ? itemList.length - 1 : i + gridScroll] << 1 & 255;
                cellIconId = itemList[i + gridScroll > itemList.length - 1 ? itemList.length - 1 : i + gridScroll] & 255;
                cellCount = itemList[i + gridScroll > itemList.length - 1 ? itemList.length - 1 : i + gridScroll] >> 8;
                cellType = itemList[i + gridScroll > itemList.length - 1 ? itemList.length - 1 : i + gridScroll] & 255;
                // Only stocked entries get an icon; empty ones stay blank.
                if (cellCount != 0) {
                    Game.sprites[68].drawFrame(0, cellIconId, arrowX + 18 + i % 5 * cellWidth, infoY + 9 + i / 5 * cellHeight, false, false);
                }

                if ((i + gridScroll > itemList.length - 1 ? itemList.length - 1 : i + gridScroll) == itemList.length - 1) {
                    break;
                }
            }

            // Index gridScroll + gridCursor is at most 5 + 14 = 19, inside the 20 packed
            // entries.
            if (sortedItems[gridScroll + gridCursor] >> 8 != 0) {
                graphics.setClip(0, 0, 320, 240);
                int textHeight;
                // Heights come from the draw calls themselves. Long text scrolls up 2 pixels per
                // frame and restarts at its own height once it has moved fully past the top.
                if ((textHeight = drawWrappedOutlinedText(Game.texts[(sortedItems[gridScroll + gridCursor] & 255) << 1], graphics, screenWidth / 2, infoY + 82 + descScroll, 240, 16742208, 4533803, 17, 0, infoY + 80, 320, 45) + drawWrappedOutlinedText(Game.texts[((sortedItems[gridScroll + gridCursor] & 255) << 1) + 1], graphics, 160, infoY + 102 + descScroll, 150, 65535, 4533803, 17, 0, infoY + 80, 320, 45)) > 45 && descScrollDelay <= 0) {
                    if (descScroll > -textHeight) {
                        descScroll -= 2;
                    } else {
                        descScroll = textHeight;
                    }
                } else {
                    int i = descScrollDelay--;
                    if (i < 0) {
                        descScrollDelay = -1;
                    }
                }
            }
        }

        switch (subMode) {
            case 2: {
                int itemId = itemList[gridScroll + gridCursor] & 255;
                // Cost is unit price times quantity; a price of 15 with quantity 3 gives 45.
                totalPrice = Game.prices[itemId] * quantity;
                graphics.setClip(0, 0, 320, 320);

                for (int i = 0; i < 6; ++i) {
                    for (int j = 0; j < 4; ++j) {
                        Game.sprites[63].drawFrame(0, 0, panelX + 46 + i * 21, panelY + 97 + (j << 4), false, false);
                    }
                }

                Game.sprites[63].drawFrame(0, 3, arrowX, infoY, false, false);
                drawWrappedOutlinedText(Game.texts[241], graphics, 160, panelY + 115, 240, 16742208, 4533803, 65, 0, 0, 320, 240);
                Game.sprites[67].drawFrame(0, 8, panelX + 60, panelY + 125, false, false);
                Game.sprites[67].drawFrame(0, 10, panelX + 126, panelY + 125, false, false);
                drawNumber(quantity, 86, panelX + 100, panelY + 125, 65, graphics);
                Game.sprites[67].drawFrame(0, 27, arrowX + 25, panelY + 140, false, false);
                drawNumber(totalPrice, 69, panelX + 100, panelY + 145, 65, graphics);
                break;
            }
            case 3: {
                for (int i = 0; i < 6; ++i) {
                    for (int j = 0; j < 4; ++j) {
                        Game.sprites[63].drawFrame(0, 0, panelX + 46 + i * 21, panelY + 97 + (j << 4), false, false);
                    }
                }

                Game.sprites[63].drawFrame(0, 3, arrowX, infoY, false, false);
                // Confirmation shows the item name, an X and the quantity bought.
                drawWrappedOutlinedText(new StringBuffer().append(Game.texts[(itemList[gridScroll + gridCursor] & 255) << 1]).append("X").append(quantity).toString(), graphics, 160, panelY + 130, 240, 65280, 4533803, 65, 0, 0, 320, 240);
                break;
            }
            case 4: {
                clipToScreen(graphics);

                for (int i = 0; i < 6; ++i) {
                    for (int j = 0; j < 4; ++j) {
                        Game.sprites[63].drawFrame(0, 0, panelX + 46 + i * 21, panelY + 97 + (j << 4), false, false);
                    }
                }

                Game.sprites[63].drawFrame(0, 3, arrowX, infoY, false, false);
                drawWrappedOutlinedText(Game.texts[196], graphics, 157, panelY + 120, 115, 65280, 4533803, 65, 0, 0, 320, 240);
                break;
            }
            default:
                break;
        }

        switch (subMode) {
            case 0:
            case 1:
                // On the top row the window scrolls up one row if it can; lower rows move the
                // cursor up five cells.
                if (Game.isKeyPressed(1)) {
                    if (gridCursor <= 4) {
                        gridScroll = gridScroll - 5 < 0 ? gridScroll : gridScroll - 5;
                    } else {
                        gridCursor = gridCursor - 4 - 1 < 0 ? gridCursor : gridCursor - 4 - 1;
                    }

                    // Each cursor move restarts the description at offset 0 with a 12-frame wait
                    // before scrolling.
                    descScroll = 0;
                    descScrollDelay = 12;
                    break;
                } else {
                    if (Game.isKeyPressed(131072)) {
                        descScroll = 0;
                        // Leaving re-packs the inventory before returning to the previous state.
                        compactItems();
                        descScrollDelay = 12;
                        Game.setState(Game.prevState);
                        break;
                    } else {
                        if (Game.isKeyPressed(8)) {
                            // From the last cell the window scrolls down one row when gridScroll
                            // + 5 stays within 6.
                            if (gridCursor == 14) {
                                gridScroll = gridScroll + 5 > 6 ? gridScroll : gridScroll + 5;
                            }

                            // Steps right by one; 14 wraps to 10, the start of the bottom row.
                            // From 3 the first increment fails the test and the second stores 4.
                            gridCursor = gridCursor++ >= 14 ? 10 : gridCursor++;
                            descScroll = 0;
                            descScrollDelay = 12;
                            break;
                        } else if (Game.isKeyPressed(4)) {
                            // From the first cell the window scrolls up a row when possible; the
                            // cursor then wraps from 0 to 4 and otherwise steps left by one.
                            if (gridCursor == 0) {
                                gridScroll = gridScroll - 5 < 0 ? gridScroll : gridScroll - 5;
                            }

                            gridCursor = gridCursor-- <= 0 ? 4 : gridCursor--;
                            descScroll = 0;
                            descScrollDelay = 12;
                            break;
                        } else if (Game.isKeyPressed(2)) {
                            // On the bottom row the window scrolls down; other rows move down five
                            // cells without passing 14.
                            if (gridCursor > 9) {
                                gridScroll = gridScroll + 5 > 6 ? gridScroll : gridScroll + 5;
                            } else {
                                gridCursor = gridCursor + 4 + 1 > 14 ? gridCursor : gridCursor + 4 + 1;
                            }

                            descScroll = 0;
                            descScrollDelay = 12;
                            break;
                        } else if (Game.isKeyPressed(1114112)) {
                            // Only a stocked entry opens the quantity popup.
                            if (itemList[gridScroll + gridCursor] >> 8 > 0) {
                                subMode = 2;
                                break;
                            }
                        }
                    }
                }
                break;
            case 2:
                if (Game.isKeyPressed(4)) {
                    // Steps the quantity by one, wrapping 1 to 99 and 99 to 1.
                    quantity = quantity-- <= 1 ? 99 : quantity--;
                    break;
                } else if (Game.isKeyPressed(8)) {
                    quantity = quantity++ >= 99 ? 1 : quantity++;
                    break;
                } else if (Game.isKeyPressed(1)) {
                    // Adds ten, but a sum of 99 or more keeps only the units digit: 95 gives 5 and
                    // 89 gives 9; 90 gives 10.
                    quantity = quantity + 10 >= 99 ? (quantity % 10 == 0 ? 10 : quantity % 10) : quantity + 10;
                    break;
                } else if (Game.isKeyPressed(2)) {
                    // Subtracts ten, wrapping below zero by adding 90: 5 gives 95, and 10 gives 90.
                    quantity = quantity - 10 < 0 ? quantity + 90 : quantity == 10 ? 90 : quantity - 10;
                    break;
                } else if (Game.isKeyPressed(1114112)) {
                    // Gold is taken at once when it covers the cost; otherwise gold is left
                    // unchanged and the message popup opens.
                    if (gold >= totalPrice) {
                        gold -= totalPrice;
                        subMode = 3;
                        break;
                    } else {
                        subMode = 4;
                        break;
                    }
                } else if (Game.isKeyPressed(131072)) {
                    // Backing out restores the list mode saved by drawMainMenu.
                    subMode = previousMode;
                    break;
                }
                break;
            case 3:
                if (Game.isAnyKeyPressed()) {
                    subMode = previousMode;
                    // Adds the bought quantity to the count bits of the inventory entry indexed by
                    // item id; buying 3 adds 3 << 8 = 768.
                    Game.inventory[sortedItems[gridScroll + gridCursor] & 255] += quantity << 8;
                    quantity = 1;
                }
                break;
            case 4:
                // Closing the message returns to the list without any purchase.
                if (Game.isAnyKeyPressed()) {
                    subMode = previousMode;
                    quantity = 1;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Paints the left and then the right panels; drawShop calls this first, so the cursor and
     * cells are drawn over them.
     */
    private static void drawHeaderPanels(Graphics graphics) {
        drawLeftPanels(graphics);
        drawRightPanels(graphics);
    }
}
