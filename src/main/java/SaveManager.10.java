/*
 * Runs an equipment screen, a location-picking side panel, a red border with a white flash, and a
 * pay-to-continue prompt, all from static state. Equipping goes through equipItem: it checks the
 * count held, the other side's loadout and a tier level, adds the item's six bonuses to
 * actorOffsetsA or actorOffsetsB, and records the id in intA or blockedB. When the slot is already
 * occupied, unequipItem removes the old item's bonuses and re-enters equipItem. drawSidePanel,
 * drawTransition and drawConfirmPrompt are per-frame draw-and-input routines that read held keys,
 * change static fields, and may call Game.changeState or WorldMap.moveTo. setCooldownBase and
 * resetCooldown arm the flash and border, and repeated drawTransition calls then play them out.
 */
import com.nokia.mid.ui.DirectUtils;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SaveManager
        implements TextTable, KeyListener {
    public static int pageFlip = 0;
    public static int cursorSlot = 0;
    public static boolean paused;
    public static int selectedOption;
    static int gameMode = 15;
    /**
     * Running bonus totals for side 0 (activeSide == 0); equipItem and unequipItem only ever touch
     * entries 0 to 5 of the eleven.
     */
    static int[] actorOffsetsA = new int[11];
    /**
     * Running bonus totals for the other side, kept the same way as actorOffsetsA.
     */
    static int[] actorOffsetsB = new int[11];
    public static boolean spriteReady = false;
    /**
     * Caption ticker position for drawSidePanel; reset to 0 whenever the highlight moves, so a new
     * caption starts from its first position.
     */
    static int scrollOffset3 = 0;
    static boolean fading;
    static int bannerX;
    static int animFrame;
    static int optionIndex;
    static int screenState;
    /**
     * Panel origin and size, used only to place the location markers and the highlight in
     * drawSidePanel.
     */
    private static int originX;
    private static int originY;
    private static int panelWidth;
    private static int panelHeight;
    /**
     * 0 routes equipping to intA, actorOffsetsA and Party.sideLevelA; any other value routes it to
     * blockedB, actorOffsetsB and Party.sideLevelB.
     */
    static int activeSide;
    /**
     * Spent 100 at a time by drawConfirmPrompt.
     */
    static int coins;
    /**
     * Slot indexes into intA and blockedB for categories 11, 13 and 14; category 12 always uses
     * index 0.
     */
    private static int equipSlot1;
    private static int equipSlot2;
    private static int equipSlot3;
    /**
     * Side 0 loadout indexed by slot, holding item ids, with 0 meaning an empty slot.
     */
    static int[] intA;
    /**
     * Loadout of the other side, indexed and filled like intA.
     */
    static int[] blockedB;
    /**
     * Level required for each of the five tiers within an item group, indexed by the id's offset
     * modulo 5.
     */
    private static int[] levelThresholds;
    static Image menuImage;
    /**
     * Highlighted location on the side panel (0 to 5); it also selects the caption and the
     * WorldMap destination.
     */
    static int slotCount;
    /**
     * Frame counter for the red border effect; 10 or more means idle.
     */
    private static int cooldown;
    /**
     * White flash frames still to draw.
     */
    private static int cooldownBase;
    /**
     * Selects which stage of drawConfirmPrompt is shown.
     */
    private static boolean canAct;
    private static int screenWidth;
    private static int screenHeight;

    // Equips item n on the active side; an occupied slot is emptied first and the call repeated.
    private static void equipItem(final int n) {
        // heroData holds seven ints per item id: entry 0 is the category switched on here (11 to
        // 14), and entries 1 to 6 are the bonuses added to the side's totals. The categories match
        // the id ranges 19–23, 24–28, 29–33 and 34–38 used by slotOf, and the slots equipSlot1, 0,
        // equipSlot2 and equipSlot3. Any other category changes nothing and goes straight to the
        // sprite refresh.
        switch (Game.heroData[n * 7]) {

            case 11: {
                if (activeSide == 0) {
                    // Refuses with screenState 17 when the other side already wears this item and
                    // fewer than two copies are held (the count is the high bits of itemSlots[n]),
                    // so a single copy can't be worn by both sides. The n != 0 test keeps an empty
                    // slot from matching.
                    if (n == blockedB[equipSlot1] && n != 0 && Game.itemSlots[n] >> 8 < 2) {
                        SaveManager.screenState = 17;
                        return;
                    }
                    if (intA[equipSlot1] == 0) {
                        // With no copies held the call ends quietly, leaving screenState
                        // unchanged.
                        if (Game.itemSlots[n] >> 8 <= 0) {
                            return;
                        }
                        // (n - 19) % 5 gives the item's tier within its group of five: id 21 gives
                        // 2, so levelThresholds[2] must not exceed Party.sideLevelA, otherwise
                        // screenState becomes 19 and nothing changes.
                        if (SaveManager.levelThresholds[(n - 19) % 5] > Party.sideLevelA) {
                            SaveManager.screenState = 19;
                            return;
                        }
                        // Adds bonuses 1 to 6 of the item's heroData row into the first six
                        // totals; unequipItem subtracts the same six, so the two loops must stay
                        // paired.
                        for (int i = 0; i <= 5; ++i) {
                            SaveManager.actorOffsetsA[i] += Game.heroData[n * 7 + i + 1];
                        }
                        intA[equipSlot1] = n;
                    }
                    else {
                        // The level check is repeated before unequipping, so an item the side
                        // can't use never causes the current one to be removed.
                        if (SaveManager.levelThresholds[(n - 19) % 5] > Party.sideLevelA) {
                            SaveManager.screenState = 19;
                            return;
                        }
                        // unequipItem clears this slot and calls back here; the slot is then empty
                        // and the add branch runs.
                        unequipItem(n);
                    }
                }
                else {
                    // Mirror of the side 0 branch: it checks against intA and Party.sideLevelB and
                    // writes to blockedB and actorOffsetsB.
                    if (n == intA[equipSlot1] && n != 0 && Game.itemSlots[n] >> 8 < 2) {
                        SaveManager.screenState = 17;
                        return;
                    }
                    if (blockedB[equipSlot1] == 0) {
                        if (Game.itemSlots[n] >> 8 <= 0) {
                            return;
                        }
                        if (SaveManager.levelThresholds[(n - 19) % 5] > Party.sideLevelB) {
                            SaveManager.screenState = 19;
                            return;
                        }
                        for (int j = 0; j <= 5; ++j) {
                            SaveManager.actorOffsetsB[j] += Game.heroData[n * 7 + j + 1];
                        }
                        blockedB[equipSlot1] = n;
                    }
                    else {
                        if (SaveManager.levelThresholds[(n - 19) % 5] > Party.sideLevelB) {
                            SaveManager.screenState = 19;
                            return;
                        }
                        unequipItem(n);
                    }
                }
                break;
            }
            case 12: {
                if (activeSide == 0) {
                    // Category 12 always uses slot index 0 and tier (n - 24) % 5; otherwise it
                    // follows the same steps as category 11.
                    if (n == blockedB[0] && n != 0 && Game.itemSlots[n] >> 8 < 2) {
                        SaveManager.screenState = 17;
                        return;
                    }
                    if (intA[0] == 0) {
                        if (Game.itemSlots[n] >> 8 <= 0) {
                            return;
                        }
                        if (SaveManager.levelThresholds[(n - 24) % 5] > Party.sideLevelA) {
                            SaveManager.screenState = 19;
                            return;
                        }
                        for (int k = 0; k <= 5; ++k) {
                            SaveManager.actorOffsetsA[k] += Game.heroData[n * 7 + k + 1];
                        }
                        intA[0] = n;
                    }
                    else {
                        if (SaveManager.levelThresholds[(n - 24) % 5] > Party.sideLevelA) {
                            SaveManager.screenState = 19;
                            return;
                        }
                        unequipItem(n);
                    }
                }
                else {
                    if (n == intA[0] && n != 0 && Game.itemSlots[n] >> 8 < 2) {
                        SaveManager.screenState = 17;
                        return;
                    }
                    if (blockedB[0] == 0) {
                        if (Game.itemSlots[n] >> 8 <= 0) {
                            return;
                        }
                        if (SaveManager.levelThresholds[(n - 24) % 5] > Party.sideLevelB) {
                            SaveManager.screenState = 19;
                            return;
                        }
                        for (int l = 0; l <= 5; ++l) {
                            SaveManager.actorOffsetsB[l] += Game.heroData[n * 7 + l + 1];
                        }
                        blockedB[0] = n;
                    }
                    else {
                        if (SaveManager.levelThresholds[(n - 24) % 5] > Party.sideLevelB) {
                            SaveManager.screenState = 19;
                            return;
                        }
                        unequipItem(n);
                    }
                }
                break;
            }
            case 13: {
                if (activeSide == 0) {
                    // Category 13 uses slot equipSlot2 and tier (n - 29) % 5, with the same checks
                    // and order as above.
                    if (n == blockedB[equipSlot2] && n != 0 && Game.itemSlots[n] >> 8 < 2) {
                        SaveManager.screenState = 17;
                        return;
                    }
                    if (intA[equipSlot2] == 0) {
                        if (Game.itemSlots[n] >> 8 <= 0) {
                            return;
                        }
                        if (SaveManager.levelThresholds[(n - 29) % 5] > Party.sideLevelA) {
                            SaveManager.screenState = 19;
                            return;
                        }
                        for (int n2 = 0; n2 <= 5; ++n2) {
                            SaveManager.actorOffsetsA[n2] += Game.heroData[n * 7 + n2 + 1];
                        }
                        intA[equipSlot2] = n;
                    }
                    else {
                        if (SaveManager.levelThresholds[(n - 29) % 5] > Party.sideLevelA) {
                            SaveManager.screenState = 19;
                            return;
                        }
                        unequipItem(n);
                    }
                }
                else {
                    if (n == intA[equipSlot2] && n != 0 && Game.itemSlots[n] >> 8 < 2) {
                        SaveManager.screenState = 17;
                        return;
                    }
                    if (blockedB[equipSlot2] == 0) {
                        if (Game.itemSlots[n] >> 8 <= 0) {
                            return;
                        }
                        if (SaveManager.levelThresholds[(n - 29) % 5] > Party.sideLevelB) {
                            SaveManager.screenState = 19;
                            return;
                        }
                        for (int n3 = 0; n3 <= 5; ++n3) {
                            SaveManager.actorOffsetsB[n3] += Game.heroData[n * 7 + n3 + 1];
                        }
                        blockedB[equipSlot2] = n;
                    }
                    else {
                        if (SaveManager.levelThresholds[(n - 29) % 5] > Party.sideLevelB) {
                            SaveManager.screenState = 19;
                            return;
                        }
                        unequipItem(n);
                    }
                }
                break;
            }
            case 14: {
                if (activeSide == 0) {
                    // Category 14 uses slot equipSlot3 and tier (n - 34) % 5, with the same checks
                    // and order as above.
                    if (n == blockedB[equipSlot3] && n != 0 && Game.itemSlots[n] >> 8 < 2) {
                        SaveManager.screenState = 17;
                        return;
                    }
                    if (intA[equipSlot3] == 0) {
                        if (Game.itemSlots[n] >> 8 <= 0) {
                            return;
                        }
                        if (SaveManager.levelThresholds[(n - 34) % 5] > Party.sideLevelA) {
                            SaveManager.screenState = 19;
                            return;
                        }
                        for (int n4 = 0; n4 <= 5; ++n4) {
                            SaveManager.actorOffsetsA[n4] += Game.heroData[n * 7 + n4 + 1];
                        }
                        intA[equipSlot3] = n;
                    }
                    else {
                        if (SaveManager.levelThresholds[(n - 34) % 5] > Party.sideLevelA) {
                            SaveManager.screenState = 19;
                            return;
                        }
                        unequipItem(n);
                    }
                }
                else {
                    if (n == intA[equipSlot3] && n != 0 && Game.itemSlots[n] >> 8 < 2) {
                        SaveManager.screenState = 17;
                        return;
                    }
                    if (blockedB[equipSlot3] == 0) {
                        if (Game.itemSlots[n] >> 8 <= 0) {
                            return;
                        }
                        if (SaveManager.levelThresholds[(n - 34) % 5] > Party.sideLevelB) {
                            SaveManager.screenState = 19;
                            return;
                        }
                        for (int n5 = 0; n5 <= 5; ++n5) {
                            SaveManager.actorOffsetsB[n5] += Game.heroData[n * 7 + n5 + 1];
                        }
                        blockedB[equipSlot3] = n;
                    }
                    else {
                        if (SaveManager.levelThresholds[(n - 34) % 5] > Party.sideLevelB) {
                            SaveManager.screenState = 19;
                            return;
                        }
                        unequipItem(n);
                    }
                }
                break;
            }
        }
        // Reached on every path that doesn't return early; after a swap through unequipItem, it
        // runs once in the inner call and again here.
        if (activeSide == 0) {
            updateSpriteA();
        }
        else {
            updateSpriteB();
        }
    }

    /**
     * Subtracts the bonuses of whatever item sits in n's slot (found via slotOf), marks the slot 0
     * and retries equipItem(n). Example: side A wears 20 in equipSlot1 and n is 22; the six
     * bonuses of 20 are removed, the slot is cleared, and equipItem then adds those of 22. Because
     * the slot is empty on re-entry, the recursion goes only one level deep.
     */
    private static void unequipItem(final int n) {
        if (activeSide == 0) {
            for (int i = 0; i <= 5; ++i) {
                SaveManager.actorOffsetsA[i] -= Game.heroData[intA[slotOf(n)] * 7 + i + 1];
            }
            intA[slotOf(n)] = 0;
            equipItem(n);
        }
        else {
            for (int j = 0; j <= 5; ++j) {
                SaveManager.actorOffsetsB[j] -= Game.heroData[blockedB[slotOf(n)] * 7 + j + 1];
            }
            blockedB[slotOf(n)] = 0;
            equipItem(n);
        }
    }

    /**
     * Maps an item id to the slot index its category uses; ids outside 19–38 get 0, the same as
     * the 24–28 group.
     */
    private static int slotOf(final int n) {
        if (n >= 19 && n <= 23) {
            return equipSlot1;
        }
        if (n >= 24 && n <= 28) {
            return 0;
        }
        if (n >= 29 && n <= 33) {
            return equipSlot2;
        }
        if (n >= 34 && n <= 38) {
            return equipSlot3;
        }
        return 0;
    }

    // The low byte of an inventory entry is the item id, the rest is the count.
    private static void decrementCount(final int n) {
        // Removes one copy of item n: it finds the entry, takes the count from bits 8 and up,
        // subtracts one, and rebuilds the entry with the id in the low byte. Example: entry 788 is
        // count 3 with id 20, and the result is (2 << 8) + 20 = 532.
        final int[] itemSlots = Game.itemSlots;
        final int slot = findSlot(n);
        itemSlots[slot] = ((Game.itemSlots[slot] >> 8) - 1 << 8) + n;
    }

    /**
     * Scans the first 40 inventory entries by low byte and returns the first match, or -1 when
     * item n is absent.
     */
    private static int findSlot(final int n) {
        for (int i = 0; i < 40; ++i) {
            if ((Game.itemSlots[i] & 0xFF) == n) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Per-frame draw and input for a location picker. It clears the screen to opaque black, draws
     * the backdrop actor and menuImage, then draws one marker per location unlocked by
     * Progress.regionLevels[0] reaching 10, 12, 15 or 16. slotCount is the highlighted location,
     * and key bits 1, 2, 4 and 8 move it only towards locations those thresholds have opened.
     */
    static void drawSidePanel(final Graphics graphics) {
        int cursorX = 0;
        clipScreen(graphics);
        fillColorRect(0, 0, SaveManager.screenWidth, SaveManager.screenHeight, -16777216, graphics);
        clipScreen(graphics);
        Game.actors[63].draw(0, 11, 0, 0, false, false);
        clipScreen(graphics);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the image's top-left corner sits at (0,
        // 28).
        graphics.drawImage(SaveManager.menuImage, 0,  28, 20);
        if (Progress.regionLevels[0] >= 10) {
            Game.actors[5].draw(0, 3, SaveManager.originX + SaveManager.panelWidth - 60, SaveManager.originY + 35, false, false);
            Game.actors[5].draw(0, 4, SaveManager.originX + 10, SaveManager.originY + 95, false, false);
        }
        if (Progress.regionLevels[0] >= 12) {
            Game.actors[5].draw(0, 1, SaveManager.originX + SaveManager.panelWidth - 20, SaveManager.originY + SaveManager.panelHeight - 110, false, false);
        }
        if (Progress.regionLevels[0] >= 15) {
            Game.actors[5].draw(0, 2, SaveManager.originX + 85, SaveManager.originY + SaveManager.panelHeight - 50, false, false);
        }
        if (Progress.regionLevels[0] >= 16) {
            Game.actors[5].draw(0, 2, SaveManager.originX + 80, SaveManager.originY + 100, false, false);
        }
        switch (SaveManager.slotCount) {
            case 0: {
                // The highlight marker bobs by one pixel: stateFrames % 4 / 2 gives 0, 0, 1, 1
                // over four frames.
                Game.actors[5].draw(0, 0, SaveManager.originX + SaveManager.panelWidth, SaveManager.originY + SaveManager.panelHeight - 110 + Game.stateFrames % 4 / 2, false, false);
                // Each move resets scrollOffset3 so the new caption scrolls from its start; when
                // the target location is still locked, the code falls back to the next unlocked
                // one or keeps the highlight where it is.
                if (Game.isKeyHeld(2) && Progress.regionLevels[0] >= 15) {
                    SaveManager.slotCount = 1;
                    SaveManager.scrollOffset3 = 0;
                    break;
                }
                if (Game.isKeyHeld(4)) {
                    if (Progress.regionLevels[0] >= 16) {
                        SaveManager.slotCount = 2;
                        SaveManager.scrollOffset3 = 0;
                        break;
                    }
                    if (Progress.regionLevels[0] >= 12) {
                        SaveManager.slotCount = 4;
                        SaveManager.scrollOffset3 = 0;
                        break;
                    }
                    break;
                }
                else if (Game.isKeyHeld(1)) {
                    SaveManager.slotCount = 3;
                    SaveManager.scrollOffset3 = 0;
                    break;
                }
                break;
            }
            case 1: {
                Game.actors[5].draw(0, 0, SaveManager.originX + 85 + 20, SaveManager.originY + SaveManager.panelHeight - 50 + Game.stateFrames % 4 / 2, false, false);
                if (Game.isKeyHeld(8)) {
                    SaveManager.slotCount = 0;
                    SaveManager.scrollOffset3 = 0;
                    break;
                }
                if (Game.isKeyHeld(1)) {
                    if (Progress.regionLevels[0] >= 16) {
                        SaveManager.slotCount = 2;
                        SaveManager.scrollOffset3 = 0;
                        break;
                    }
                    SaveManager.slotCount = 3;
                    SaveManager.scrollOffset3 = 0;
                    break;
                }
                else if (Game.isKeyHeld(4)) {
                    SaveManager.slotCount = 4;
                    SaveManager.scrollOffset3 = 0;
                    break;
                }
                break;
            }
            case 2: {
                Game.actors[5].draw(0, 0, SaveManager.originX + 80 + 20, SaveManager.originY + 100 + Game.stateFrames % 4 / 2, false, false);
                if (Game.isKeyHeld(2)) {
                    SaveManager.slotCount = 1;
                    SaveManager.scrollOffset3 = 0;
                    break;
                }
                if (Game.isKeyHeld(1)) {
                    SaveManager.slotCount = 3;
                    SaveManager.scrollOffset3 = 0;
                    break;
                }
                if (Game.isKeyHeld(4)) {
                    SaveManager.slotCount = 4;
                    SaveManager.scrollOffset3 = 0;
                    break;
                }
                if (Game.isKeyHeld(8)) {
                    SaveManager.slotCount = 0;
                    SaveManager.scrollOffset3 = 0;
                    break;
                }
                break;
            }
            case 3: {
                Game.actors[5].draw(0, 0, SaveManager.originX + SaveManager.panelWidth - 40, SaveManager.originY + 35 + Game.stateFrames % 4 / 2, false, false);
                if (Game.isKeyHeld(2)) {
                    if (Progress.regionLevels[0] >= 16) {
                        SaveManager.slotCount = 2;
                        SaveManager.scrollOffset3 = 0;
                        break;
                    }
                    if (Progress.regionLevels[0] >= 15) {
                        SaveManager.slotCount = 1;
                        SaveManager.scrollOffset3 = 0;
                        break;
                    }
                    if (Progress.regionLevels[0] >= 10) {
                        SaveManager.slotCount = 4;
                        SaveManager.scrollOffset3 = 0;
                        break;
                    }
                    break;
                }
                else if (Game.isKeyHeld(4) && Progress.regionLevels[0] >= 10) {
                    SaveManager.slotCount = 4;
                    SaveManager.scrollOffset3 = 0;
                    break;
                }
                else if (Game.isKeyHeld(8) & Progress.regionLevels[0] >= 12) {
                    if (Progress.regionLevels[0] >= 12) {
                        SaveManager.slotCount = 0;
                        SaveManager.scrollOffset3 = 0;
                        break;
                    }
                    if (Progress.regionLevels[0] >= 10) {
                        SaveManager.slotCount = 4;
                        SaveManager.scrollOffset3 = 0;
                        break;
                    }
                    break;
                }
                else {
                    break;
                }
            }
            case 4: {
                Game.actors[5].draw(0, 0, SaveManager.originX + 30, SaveManager.originY + 95 + Game.stateFrames % 4 / 2, false, false);
                if (Game.isKeyHeld(1) && Progress.regionLevels[0] >= 10) {
                    SaveManager.slotCount = 3;
                    SaveManager.scrollOffset3 = 0;
                    break;
                }
                if (Game.isKeyHeld(2)) {
                    if (Progress.regionLevels[0] >= 15) {
                        SaveManager.slotCount = 1;
                        SaveManager.scrollOffset3 = 0;
                        break;
                    }
                    if (Progress.regionLevels[0] >= 10) {
                        SaveManager.slotCount = 3;
                        SaveManager.scrollOffset3 = 0;
                        break;
                    }
                    break;
                }
                else if (Game.isKeyHeld(8)) {
                    if (Progress.regionLevels[0] >= 16) {
                        SaveManager.slotCount = 2;
                        SaveManager.scrollOffset3 = 0;
                        break;
                    }
                    if (Progress.regionLevels[0] >= 12) {
                        SaveManager.slotCount = 0;
                        SaveManager.scrollOffset3 = 0;
                        break;
                    }
                    if (Progress.regionLevels[0] >= 10) {
                        SaveManager.slotCount = 3;
                        SaveManager.scrollOffset3 = 0;
                        break;
                    }
                    break;
                }
                else {
                    break;
                }
            }
            case 5: {
                Game.actors[5].draw(0, 0, SaveManager.originX + 10, SaveManager.originY + SaveManager.panelHeight - 50 + Game.stateFrames % 4 / 2, false, false);
                if (Game.isKeyHeld(1)) {
                    SaveManager.slotCount = 4;
                    SaveManager.scrollOffset3 = 0;
                    break;
                }
                if (Game.isKeyHeld(8)) {
                    SaveManager.slotCount = 1;
                    SaveManager.scrollOffset3 = 0;
                    break;
                }
                break;
            }
        }
        // The highlighted location's caption comes from nameTable[276 + slotCount], and the
        // returned value is compared with the visible width screenWidth - 26.
        final int drawTextBlock = drawTextBlock(Game.nameTable[276 + SaveManager.slotCount], graphics, SaveManager.screenWidth / 2 - 15, 14, SaveManager.screenWidth * 5, 16777215, 0, 20, 13, 0, SaveManager.screenWidth - 26, 320);
        // Only captions wider than that scroll: scrollOffset3 drops by 2 each frame until it
        // passes minus the returned value, then jumps back to the right edge, giving a repeating
        // ticker.
        if (drawTextBlock > SaveManager.screenWidth - 26) {
            if (SaveManager.scrollOffset3 > -drawTextBlock) {
                SaveManager.scrollOffset3 -= 2;
            }
            else {
                SaveManager.scrollOffset3 = SaveManager.screenWidth - 26;
            }
        }
        paintShop(graphics);
        // Pressing mask 1114112 (the same mask that pays in drawConfirmPrompt) picks a WorldMap
        // destination index from slotCount: 0 gives 1, 1 gives 2, 2 gives 4, 3 gives 3, and 4
        // gives 0.
        if (Game.isKeyHeld(1114112) && SaveManager.slotCount != -1) {
            switch (SaveManager.slotCount) {
                case 0: {
                    cursorX = 1;
                    break;
                }
                case 1: {
                    cursorX = 2;
                    break;
                }
                case 2: {
                    cursorX = 4;
                    break;
                }
                case 3: {
                    cursorX = 3;
                    break;
                }
                case 4: {
                    cursorX = 0;
                    break;
                }
            }
            // Location 5 never leaves the panel. For the others, menuImage is dropped, the map
            // cursor is set to one of two fixed points (location 2 has its own), and
            // WorldMap.moveTo is called with the chosen index.
            if (SaveManager.slotCount != 5) {
                SaveManager.menuImage = null;
                if (SaveManager.slotCount == 2) {
                    WorldMap.cursorX = 449;
                    WorldMap.cursorY = 533;
                }
                else {
                    WorldMap.cursorX = 373;
                    WorldMap.cursorY = 553;
                }
                WorldMap.moveTo(cursorX, WorldMap.cursorX, WorldMap.cursorY, 1);
                // Returns at once, because the screen is being left.
                return;
            }
        }
        else {
            Game.isKeyHeld(131072);
        }
    }

    public static void resetCooldown() {
        // Restarts the red border only when the previous run has finished (cooldown 10 or more);
        // calls made during a run are ignored.
        if (SaveManager.cooldown >= 10) {
            SaveManager.cooldown = 0;
        }
    }

    static void drawTransition(final Graphics graphics) {
        // While cooldownBase is positive, the whole screen is filled white and one frame is used
        // up, so setCooldownBase(k) gives k white frames.
        if (SaveManager.cooldownBase > 0) {
            clipScreen(graphics);
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, SaveManager.screenWidth, SaveManager.screenHeight);
            int cooldownBase = SaveManager.cooldownBase;
            SaveManager.cooldownBase = cooldownBase - 1;
        }
        // cooldown counts the frames of the border effect; at 10 or more it is idle and nothing
        // else is drawn.
        if (SaveManager.cooldown >= 10) {
            return;
        }
        // Ring count: frames 0 to 7 draw 15 rings, frame 8 draws 5 * 2 = 10 and frame 9 draws 5,
        // so the border thins at the end.
        int n = 15;
        if (SaveManager.cooldown >= 7) {
            n = 5 * (10 - SaveManager.cooldown);
        }
        // Red border frames fading towards the middle of the screen.
        for (int i = 0; i < n; ++i) {
            // The top byte carries alpha, falling linearly from 255 at the outer ring (i = 0)
            // towards 255 / n at the innermost, on pure red; with n = 15, ring 5 has alpha 255 *
            // 10 / 15 = 170.
            final int n2 = 255 * (n - i) / n << 24 | 0xFF0000;
            // Each ring is a rectangle inset by i within a fixed 240 by 320 area, with corners (i,
            // i) and (239 - i, 319 - i); the Nokia DirectGraphics drawPolygon takes an ARGB
            // colour, so the alpha is used.
            DirectUtils.getDirectGraphics(graphics).drawPolygon(new int[] { i, i + (240 - (i << 1) - 1), i + (240 - (i << 1) - 1), i }, 0, new int[] { i, i, i + (320 - (i << 1) - 1), i + (320 - (i << 1) - 1) }, 0, 4, n2);
        }
        // Advanced once per drawn frame, so the border lasts ten calls after resetCooldown.
        ++SaveManager.cooldown;
    }

    public static void setCooldownBase(final int cooldownBase) {
        // Values of zero or below are raised to 1, so every call gives at least one white frame.
        if (cooldownBase > 0) {
            SaveManager.cooldownBase = cooldownBase;
        }
        else {
            SaveManager.cooldownBase = 1;
        }
    }

    static void returnToMenu() {
        Game.changeState(26);
    }

    /**
     * Two-stage prompt driven by canAct. With canAct true it shows nameTable[217]: accepting
     * spends 100 coins, calls syncPositions and returns to Game.previousState, while mask 131072
     * leaves without paying. Accepting with fewer than 100 coins clears canAct, so later frames
     * show nameTable[218] until any key is pressed, which restores canAct and also leaves.
     */
    static void drawConfirmPrompt(final Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        drawFrame(graphics, 0, 10);
        if (SaveManager.canAct) {
            drawWrappedText(Game.nameTable[217], graphics, 120, 141, 150, 65535, 4533803, 65, 0, 0, 240, 320);
            if (Game.isKeyHeld(1114112)) {
                if (SaveManager.coins >= 100) {
                    SaveManager.coins -= 100;
                    syncPositions();
                    Game.changeState(Game.previousState);
                    return;
                }
                // Stays in this state; from the next frame the else branch runs.
                SaveManager.canAct = false;
            }
            else if (Game.isKeyHeld(131072)) {
                Game.changeState(Game.previousState);
            }
        }
        else {
            drawWrappedText(Game.nameTable[218], graphics, 120, 150, 150, 65535, 4533803, 65, 0, 0, 240, 320);
            if (Game.anyKeyPressed()) {
                // Reset before leaving, so the next opening starts at the paying stage.
                SaveManager.canAct = true;
                Game.changeState(Game.previousState);
            }
        }
    }

}
