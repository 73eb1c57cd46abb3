/*
 * Draws a multi-page menu screen and handles its key input in the same per-frame call. drawScreen
 * paints the shared panel, then switches on screenState; each branch paints its page, reads keys
 * through Engine.isKeyHeld or Engine.anyKeyPressed, and may write a new screenState, which is
 * drawn from the next call on. State 10 is a hub list of seven entries leading to states 0 to 6,
 * and the other states are overlays or notices that return to one of those. Cursors, scroll
 * offsets and the coin balance are static fields, so they persist between frames and visits, and
 * each hub entry resets the ones its page needs. States 8, 9 and 13 spend coins and raise entries
 * in the level arrays.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so the menu keeps a single shared state and no instance fields are
 * involved.
 */
public final class SaveManager implements TextTable, KeyListener {
    public static int bannerX = 0;
    public static int activeActor = 0;
    public static int dialogState2 = 0;
    public static int cancelFlag = 0;
    public static int cursorSlot = 0;
    public static boolean paused;
    public static int pageFlip;
    static int animFrame = 15;
    static int[] actorOffsetsB = new int[11];
    static int currentMonth;
    static int currentDay;
    static int currentHour;
    static int currentMinute;
    public static boolean spriteReady = false;
    static boolean fading;
    static int pageIndex;
    static int gameMode;
    static boolean pendingReset;
    static int ammoReserve;
    static Image panelImage;
    static Image iconImage;
    /**
     * Selects the page drawn by drawScreen: values 0 to 24 other than 18 have a branch, and any
     * other value draws only the main panel.
     */
    static int screenState;
    private static int originX;
    private static int originY;
    private static int panelWidth;
    private static int panelHeight;
    /**
     * Cursor row of the state 10 list, kept in 0 to 6 by the wrapping up/down handling; on confirm
     * it is also the screenState that gets opened.
     */
    private static int edgeF;
    /**
     * 0 selects the Party.hero* values and the hpLevels upgrade path; any other value selects the
     * Party.partner* values and mpLevels.
     */
    static int activeSide;
    private static int edgeE;
    private static int cursorIndex;
    private static int boxX;
    /**
     * Tab on page 6: 0 shows the single Engine.movingArmy entry, 1 shows the scrollable
     * Engine.activeArmies list.
     */
    private static int edgeA;
    /**
     * On page 6, true while the cursor chooses the tab (edgeA) and false while it moves inside the
     * chosen tab.
     */
    private static boolean isSolid;
    /**
     * Visible row (0 to 2) of the page 6 list cursor; dragD + dragB is the index into
     * Engine.activeArmies.
     */
    private static int dragD;
    /**
     * Vertical offset added to the page 6 description text; it counts down by 3 per frame to
     * scroll long text upward.
     */
    private static int descScroll;
    /**
     * Index of the first entry shown in the three-row page 6 window.
     */
    private static int dragB;
    /**
     * Bound used when wrapping dragD, computed from the occupied Engine.activeArmies slots each
     * time page 6 is opened from the hub.
     */
    private static int dragA;
    private static int itemOffset;
    private static int pointsLeft;
    /**
     * Index 0 is the level that sets the price (level + 1) * 500; each purchase adds 1 to it,
     * columnLimit to index 1 and 1 to index 2.
     */
    static int[] hpLevels;
    /**
     * Same layout as hpLevels, used when activeSide is not 0, with nextCostB as the step added to
     * index 1.
     */
    static int[] mpLevels;
    private static int columnLimit;
    private static int nextCostB;
    /**
     * Sub-state of page 9: 0 shows the price, 1 a success message, 2 a shortage message, 4 spawns
     * the dialog and 3 waits for it to finish.
     */
    private static int purchaseStep;
    /**
     * Hud spawned after a page 9 purchase; disposed and set to null once its finished flag is
     * seen.
     */
    private static Hud dialog;
    static int[] atkLevels;
    static int[] defLevels;
    /**
     * Price table indexed by level - 1 from atkLevels or defLevels, so a priced level must be at
     * least 1 and at most the table length.
     */
    private static int[] scoreSteps;
    private static boolean equipSelectA;
    static int equipRow; // cursor row
    static int equipOffset; // scroll top row
    private static int baseD;
    static boolean dialogOpen;
    /**
     * Currency spent by pages 8, 9 and 13; each compares it with the price before subtracting.
     */
    static int coins;
    private static int scrollOffset2;
    private static int textScroll;
    private static int highlightLimit;
    static short[] bonusTable;
    private static int screenWidth;
    private static int screenHeight;

    /**
     * Called once per frame: it paints first and reads keys afterwards, so a key handled in one
     * call changes screenState and the new page appears on the next call. textHeight is set only
     * on page 6, where it drives the description scrolling.
     */
    static void drawScreen(Graphics g) {
        drawMainPanel(g);
        int textHeight = 0;
        switch (screenState) {
        case 0:
            int centerX = screenWidth / 2;
            clipScreen(g);
            // Five triangles share the point (centerX, 103) and each uses two neighbouring outline
            // points among (centerX, 58), (centerX ± 43, 91) and (centerX ± 27, 142), so together
            // they fill a five-sided shape split into coloured wedges.
            g.setColor(16544024);
            g.fillTriangle(centerX, 103, centerX, 58, centerX - 43, 91);
            g.setColor(15811641);
            g.fillTriangle(centerX, 103, centerX, 58, centerX + 43, 91);
            g.setColor(255);
            g.fillTriangle(centerX, 103, centerX - 27, 142, centerX - 43, 91);
            g.setColor(7497162);
            g.fillTriangle(centerX, 103, centerX + 27, 142, centerX + 43, 91);
            g.setColor(10343993);
            g.fillTriangle(centerX, 103, centerX + 27, 142, centerX - 27, 142);
            // Frames 0 to 6 of actor 76 form two columns at x offsets 30 and 110 on rows
            // panelHeight - 73, - 53 and - 33, with frame 6 at x 70 on row - 20; the numbers drawn
            // below sit beside them.
            Engine.actors[62].paint(0, 3, originX + panelWidth, originY + panelHeight - 106, true, false);
            Engine.actors[76].paint(0, 0, originX + 30, originY + panelHeight - 73, false, false);
            Engine.actors[76].paint(0, 1, originX + 110, originY + panelHeight - 73, false, false);
            Engine.actors[76].paint(0, 2, originX + 30, originY + panelHeight - 53, false, false);
            Engine.actors[76].paint(0, 3, originX + 110, originY + panelHeight - 53, false, false);
            Engine.actors[76].paint(0, 4, originX + 30, originY + panelHeight - 33, false, false);
            Engine.actors[76].paint(0, 5, originX + 110, originY + panelHeight - 33, false, false);
            Engine.actors[76].paint(0, 6, originX + 70, originY + panelHeight - 20, false, false);
            Engine.actors[67].paint(0, 15, originX + 18, originY + 139, false, false);
            if (activeSide == 0) {
                Engine.actors[72].paint(0, 1, originX + panelWidth - 35, originY + panelHeight - 104, false, false);
                Engine.actors[58].paint(0, 0, originX + panelWidth / 2 + 8, originY + 105, false, false);
                // Left column at x + 82 on rows -70, -50, -30 and right column at x + 162, so
                // heroStats[i] lands beside label frame i for i from 0 to 5, and index 6 sits
                // beside frame 6.
                drawSmallNumber(Party.heroStats[0], 10, originX + 82, originY + panelHeight - 70, 72, g);
                drawSmallNumber(Party.heroStats[2], 10, originX + 82, originY + panelHeight - 50, 72, g);
                drawSmallNumber(Party.heroStats[4], 10, originX + 82, originY + panelHeight - 30, 72, g);
                drawSmallNumber(Party.heroStats[1], 10, originX + 162, originY + panelHeight - 70, 72, g);
                drawSmallNumber(Party.heroStats[3], 10, originX + 162, originY + panelHeight - 50, 72, g);
                drawSmallNumber(Party.heroStats[5], 10, originX + 162, originY + panelHeight - 30, 72, g);
                drawSmallNumber(Party.heroStats[6], 10, originX + 130, originY + panelHeight - 15, 72, g);
                drawNumber(Party.heroLevel, 86, originX + 32, originY + 135, 68, g);
            } else {
                Engine.actors[72].paint(0, 0, originX + panelWidth - 40, originY + panelHeight - 104, false, false);
                Engine.actors[44].paint(0, 0, originX + panelWidth / 2 + 8, originY + 105, false, false);
                // The partner columns use x + 80 and x + 160 and swap indices 4 and 5 relative to
                // the hero layout: partnerStats[5] sits beside label frame 4 and partnerStats[4]
                // beside frame 5.
                drawSmallNumber(Party.partnerStats[0], 10, originX + 80, originY + panelHeight - 70, 72, g);
                drawSmallNumber(Party.partnerStats[2], 10, originX + 80, originY + panelHeight - 50, 72, g);
                drawSmallNumber(Party.partnerStats[5], 10, originX + 80, originY + panelHeight - 30, 72, g);
                drawSmallNumber(Party.partnerStats[1], 10, originX + 160, originY + panelHeight - 70, 72, g);
                drawSmallNumber(Party.partnerStats[3], 10, originX + 160, originY + panelHeight - 50, 72, g);
                drawSmallNumber(Party.partnerStats[4], 10, originX + 160, originY + panelHeight - 30, 72, g);
                drawSmallNumber(Party.partnerStats[6], 10, originX + 130, originY + panelHeight - 15, 72, g);
                drawNumber(Party.partnerLevel, 86, originX + 32, originY + 135, 68, g);
            }
            if (spriteReady) {
                // stateFrames % 4 / 2 is 0 on frames 0 and 1 of every four and 1 on frames 2 and
                // 3; the shift doubles it, so the two markers move 2 pixels toward each other and
                // back, the right one by subtraction.
                Engine.actors[67].paint(0, 8, originX + 30 + (Engine.stateFrames % 4 / 2 << 1), originY + 70, false, false);
                Engine.actors[67].paint(0, 10, originX + panelWidth - 25 - (Engine.stateFrames % 4 / 2 << 1), originY + 70, false, false);
            }
            Engine.actors[63].paint(0, 2, originX + 16, originY + panelHeight - 84, false, false);
            Engine.actors[71].paint(0, 3, screenWidth / 2 - 10, originY + 35, false, false);
            Engine.actors[71].paint(0, 1, screenWidth / 2 + 28, originY + 63, false, false);
            Engine.actors[71].paint(0, 2, screenWidth / 2 + 12, originY + 108, false, false);
            Engine.actors[71].paint(0, 0, screenWidth / 2 - 33, originY + 108, false, false);
            Engine.actors[71].paint(0, 4, screenWidth / 2 - 50, originY + 63, false, false);
            // Switching sides requires spriteReady; while it is false the page keeps showing
            // whichever side activeSide already holds.
            if (Engine.isKeyHeld(12) && spriteReady) {
                activeSide = activeSide == 0 ? 1 : 0;
            } else if (Engine.isKeyHeld(131072)) {
                screenState = 10;
            }
            break;
        case 1:
            drawEquipScreen(g);
            break;
        case 2:
            drawItemMenu(g);
            break;
        case 3:
            drawLevelList(g);
            break;
        case 4:
            drawLevelStats(g);
            break;
        case 5:
            drawSelection(g);
            break;
        case 6:
            // Page 6: two tab frames at y 40 and 62 with their labels, a cursor marker, and the
            // scrolling description area starting at originY + 160.
            Engine.actors[62].paint(0, 0, originX + 16, originY + 40, false, false);
            Engine.actors[62].paint(0, 2, originX + 16, originY + 62, false, false);
            Engine.actors[63].paint(0, 4, originX + 66, originY + 40, false, false);
            Engine.actors[74].paint(0, 7, originX + 22, originY + 42, false, false);
            Engine.actors[74].paint(0, 8, originX + 22, originY + 65, false, false);
            // While choosing a tab, the marker sits beside the current tab and jitters by 0 or 1
            // pixel; mask 3 switches the tab and restarts the description scroll, mask 8 enters
            // the tab.
            if (isSolid) {
                if (edgeA == 0)
                    Engine.actors[67].paint(0, 8, originX + 50 + Engine.stateFrames % 4 / 2, originY + 43, false, false);
                else
                    Engine.actors[67].paint(0, 8, originX + 50 + Engine.stateFrames % 4 / 2, originY + 65, false, false);
                if (Engine.isKeyHeld(3)) {
                    edgeA = edgeA == 0 ? 1 : 0;
                    descScroll = 0;
                } else if (Engine.isKeyHeld(8))
                    isSolid = false;
            } else {
                // Inside a tab the marker moves to the right side; on tab 1 it follows dragD in
                // 20-pixel steps, matching the list rows at originY + 50 + row * 20.
                if (edgeA == 0)
                    Engine.actors[67].paint(0, 16, originX + 163, originY + 55, false, false);
                else {
                    Engine.actors[67].paint(0, 16, originX + 163, originY + 55 + dragD * 20, false, false);
                    if (screenState == 6) {
                        if (Engine.isKeyHeld(2) && dragA != 0) {
                            // The post-increments net out to one step: with old value v, v >=
                            // dragA gives 0, otherwise the right-hand dragD++ yields v + 1, which
                            // the assignment keeps. Example with dragA 4: 1 becomes 2 and 4
                            // becomes 0.
                            dragD = dragD++ >= dragA ? 0 : dragD++;
                            // Going past the last visible row shifts the window instead: from
                            // dragD 2 a press gives 3, dragB becomes 1 and dragD is clamped back
                            // to 2.
                            if (dragD > 2)
                                dragB = dragD - 2;
                            dragD = dragD > 2 ? 2 : dragD;
                            descScroll = 0;
                        } else if (Engine.isKeyHeld(1) && dragA != 0) {
                            // At the top visible row the window scrolls up one entry and stops at
                            // dragB 0; the post-decrements net out to v - 1, like the increment
                            // above.
                            if (dragD == 0) {
                                dragB = dragB-- <= 0 ? 0 : dragB--;
                            } else {
                                // Otherwise the cursor moves up one row inside the window; dragD
                                // is non-zero here, so for non-negative values the dragA branch is
                                // not taken.
                                dragD = dragD-- <= 0 ? dragA : dragD--;
                                if (dragD > 2)
                                    dragB = dragD - 2;
                                dragD = dragD > 2 ? 2 : dragD;
                            }
                            descScroll = 0;
                        }
                    }
                }
                // Mask 4 returns to tab selection without resetting dragD, dragB or edgeA.
                if (screenState == 6 && Engine.isKeyHeld(4))
                    isSolid = true;
            }
            // The descScroll value adjusted in the measuring step is the one used for drawing in
            // the same frame.
            if (edgeA == 0) {
                // With no Engine.movingArmy, only the nameTable[215] placeholder in angle brackets
                // is shown; textHeight stays 0, so descScroll is reset below.
                if (Engine.movingArmy != null) {
                    if (Engine.movingArmy.state == 1)
                        drawWrappedText(Engine.movingArmy.title, g, 100, originY + 50, 100, 16776960, 4533803, 20, 0, 0, 240, 320);
                    else if (Engine.movingArmy.state == 4)
                        drawWrappedText(Engine.movingArmy.title, g, 100, originY + 50, 100, 16776960, 4533803, 20, 0, 0, 240, 320);
                    // The description is measured at its current offset before drawing. Text
                    // taller than 62 pixels starts 35 pixels lower when descScroll is 0, and
                    // shorter text is pinned at 0, so a restart position shows at once.
                    if ((textHeight = measureWrappedHeight(new StringBuffer().append("任务描述:").append(Engine.movingArmy.description).toString(), g, originY + 160 + descScroll, 80, 0, originY + 160, 240, 70)) > 62 && descScroll == 0)
                        descScroll = 35;
                    else if (textHeight < 62)
                        descScroll = 0;
                    // The "(progress/target)" suffix is added only for status 0 with a first
                    // target above 1; the != 0 test is already covered by > 1.
                    if (Engine.movingArmy.getStatus() == 0 && Engine.movingArmy.getTarget(0) != 0 && Engine.movingArmy.getTarget(0) > 1)
                        drawWrappedText(new StringBuffer().append("任务描述:").append(Engine.movingArmy.description).append("(").append(Engine.movingArmy.getProgress(0)).append("/").append(Engine.movingArmy.getTarget(0)).append(")").toString(), g, 120, originY + 160 + descScroll, 130, 16776960, 4533803, 17, 0, originY + 160, 240, 70);
                    else
                        drawWrappedText(new StringBuffer().append("任务描述:").append(Engine.movingArmy.description).toString(), g, 120, originY + 160 + descScroll, 130, 16776960, 4533803, 17, 0, originY + 160, 240, 70);
                } else
                    drawWrappedText(new StringBuffer().append("< ").append(Engine.nameTable[215]).append(" >").toString(), g, 90, originY + 50, 100, 16776960, 4533803, 20, 0, 0, 240, 320);
            } else {
                // Rows 0 to 2 show entries dragB to dragB + 2, and empty slots show the
                // placeholder.
                for (int row = 0; row < 3; row++) {
                    if (Engine.activeArmies[row + dragB] != null) {
                        drawWrappedText(Engine.activeArmies[row + dragB].title, g, 100, originY + 50 + row * 20, 100, 16776960, 4533803, 20, 0, 0, 240, 320);
                        // The selected entry dragD + dragB is described once per frame, on the row
                        // 0 pass, and only if row 0's entry exists; otherwise textHeight stays 0.
                        if (row == 0) {
                            if ((textHeight = measureWrappedHeight(new StringBuffer().append("任务描述:").append(Engine.activeArmies[dragD + dragB].description).toString(), g, originY + 160 + descScroll, 150, 0, originY + 160, 240, 70)) > 62 && descScroll == 0)
                                descScroll = 35;
                            else if (textHeight < 62)
                                descScroll = 0;
                            // In the list the suffix is shown for any status 0 entry regardless of
                            // its target; textHeight then takes the drawn height, which the scroll
                            // step below uses.
                            if (Engine.activeArmies[dragD + dragB].getStatus() == 0)
                                textHeight = drawWrappedText(new StringBuffer().append("任务描述:").append(Engine.activeArmies[dragD + dragB].description).append("(").append(Engine.activeArmies[dragD + dragB].getProgress(0)).append("/").append(Engine.activeArmies[dragD + dragB].getTarget(0)).append(")").toString(), g, 120, originY + 160 + descScroll, 150, 16776960, 4533803, 17, 0, originY + 160, 240, 70);
                            else
                                textHeight = drawWrappedText(new StringBuffer().append("任务描述:").append(Engine.activeArmies[dragD + dragB].description).toString(), g, 120, originY + 160 + descScroll, 150, 16776960, 4533803, 17, 0, originY + 160, 240, 70);
                        }
                    } else if (row <= 2)
                        drawWrappedText(new StringBuffer().append("< ").append(Engine.nameTable[215]).append(" >").toString(), g, 100, originY + 50 + row * 20, 100, 16776960, 4533803, 20, 0, 0, 240, 320);
                }
            }
            // Long text scrolls up 3 pixels per frame. Zero is skipped to -1 because descScroll 0
            // is what triggers the restart at 35 in the measuring step. Example textHeight 66:
            // once below -66 it restarts at 66 - 33 + 30 = 63, counts 63, 60, …, 3, and then goes
            // from 0 to -1.
            if (textHeight > 62) {
                if ((descScroll -= 3) == 0)
                    descScroll = -1;
                if (descScroll < -textHeight)
                    descScroll = textHeight - textHeight / 2 + 30;
            } else
                descScroll = 0;
            if (Engine.isKeyHeld(131072))
                screenState = 10;
            break;
        // Page 7 is the equip page with the cell panel drawn over it.
        case 7:
            drawEquipScreen(g);
            drawCellPanel(g);
            break;
        // Page 8 is a confirmation over page 5 for a fixed 500-coin action, applied to the low
        // byte of Engine.itemSlots[5 + itemOffset].
        case 8:
            drawSelection(g);
            drawFrame(g, 0, 10);
            drawWrappedText(Engine.nameTable[235], g, 120, originY + 120, 140, 65535, 4533803, 65, 0, 0, 240, 320);
            if (Engine.isKeyHeld(131072))
                screenState = 24;
            else if (Engine.isKeyHeld(1114112)) {
                // applyCell runs before the 500 coins are taken. With 499 coins or fewer nothing
                // is applied and page 20 shows the shortage notice.
                if (coins >= 500) {
                    applyCell(Engine.itemSlots[5 + itemOffset] & 0xff);
                    screenState = 5;
                    coins -= 500;
                    updateWidgets();
                } else
                    screenState = 20;
            }
            break;
        // Page 9 is an upgrade purchase over page 4, stepped through purchaseStep.
        case 9:
            drawLevelStats(g);
            // During steps 3 and 4 the spawned Hud is shown instead of the message frame.
            if (purchaseStep != 3 && purchaseStep != 4)
                drawFrame(g, 0, 0);
            switch (purchaseStep) {
            case 3:
                // Step 3 polls the dialog every frame; after disposal, step 1 shows the success
                // message.
                if (dialog.finished) {
                    dialog.dispose();
                    dialog = null;
                    purchaseStep = 1;
                }
                break;
            case 4:
                // Step 4 lasts exactly one frame: it spawns the Hud centred 10 pixels below screen
                // centre and moves on to step 3.
                dialog = Hud.spawn(23, 0, screenWidth / 2, screenHeight / 2 + 10, 0, false, 16390, -1);
                purchaseStep = 3;
                break;
            case 0:
                // The price is (level + 1) * 500 from index 0 of the active side's array; level 2
                // shows 1500.
                if (activeSide == 0)
                    drawWrappedText(new StringBuffer().append(Engine.nameTable[236]).append((hpLevels[0] + 1) * 500).toString(), g, 120, originY + 115, 140, 65535, 4533803, 65, 0, 0, 240, 320);
                else
                    drawWrappedText(new StringBuffer().append(Engine.nameTable[236]).append((mpLevels[0] + 1) * 500).toString(), g, 120, originY + 115, 140, 65535, 4533803, 65, 0, 0, 240, 320);
                break;
            case 1:
                drawWrappedText(Engine.nameTable[237], g, 120, originY + 125, 140, 65535, 4533803, 65, 0, 0, 240, 320);
                break;
            case 2:
                drawWrappedText(Engine.nameTable[239], g, 120, originY + 125, 140, 65535, 4533803, 65, 0, 0, 240, 320);
            }
            // Confirm is ignored during steps 3 and 4, so a purchase cannot repeat while its
            // dialog is open; on steps 1 and 2 it returns to page 4, and mask 131072 returns to
            // page 4 from any step.
            if (Engine.isKeyHeld(1114112) && purchaseStep < 3) {
                if (activeSide == 0) {
                    switch (purchaseStep) {
                    case 0:
                        // Example with hpLevels[0] at 0 and 600 coins: 500 is paid, leaving 100,
                        // the level becomes 1 and the next price is 1000. With too few coins, step
                        // 2 shows the shortage message.
                        if (coins >= (hpLevels[0] + 1) * 500) {
                            coins -= (hpLevels[0] + 1) * 500;
                            hpLevels[0]++;
                            hpLevels[1] += columnLimit;
                            hpLevels[2]++;
                            updateSpriteA();
                            purchaseStep = 4;
                        } else
                            purchaseStep = 2;
                        break;
                    case 1:
                        screenState = 4;
                        break;
                    case 2:
                        screenState = 4;
                    }
                } else {
                    switch (purchaseStep) {
                    case 0:
                        // Same flow for the other side, adding nextCostB to mpLevels[1] and
                        // calling updateSpriteB.
                        if (coins >= (mpLevels[0] + 1) * 500) {
                            coins -= (mpLevels[0] + 1) * 500;
                            mpLevels[0]++;
                            mpLevels[1] += nextCostB;
                            mpLevels[2]++;
                            updateSpriteB();
                            purchaseStep = 4;
                        } else
                            purchaseStep = 2;
                        break;
                    case 1:
                        screenState = 4;
                        break;
                    case 2:
                        screenState = 4;
                    }
                }
            } else if (Engine.isKeyHeld(131072))
                screenState = 4;
            break;
        // Page 10 is the hub: a seven-row frame (top piece, five middle pieces and a bottom piece
        // at 22-pixel spacing), labels 0 to 6, the cursor at edgeF, and summary blocks for both
        // sides, the second drawn only when spriteReady.
        case 10:
            for (int row = 0; row < 7; row++) {
                switch (row) {
                case 0:
                    Engine.actors[62].paint(0, 0, originX + 16, originY + 51, false, false);
                    break;
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                    Engine.actors[62].paint(0, 1, originX + 16, originY + 51 + row * 22, false, false);
                    break;
                case 6:
                    Engine.actors[62].paint(0, 2, originX + 16, originY + 51 + row * 22, false, false);
                }
            }
            for (int row = 0; row <= 6; row++)
                Engine.actors[74].paint(0, row + 0, originX + 20, originY + 54 + row * 22, false, false);
            Engine.actors[67].paint(0, 8, originX + 48, originY + 54 + edgeF * 22, false, false);
            Engine.actors[61].paint(0, 1, originX + 67, originY + 60, false, false);
            if (spriteReady)
                Engine.actors[61].paint(0, 3, originX + 67, originY + 145, false, false);
            Engine.actors[58].paint(0, 0, originX + panelWidth - 65, originY + 93, false, false);
            if (spriteReady)
                Engine.actors[44].paint(0, 0, originX + panelWidth - 65, originY + 178, false, false);
            Engine.actors[67].paint(0, 0, originX + 67, originY + 92, false, false);
            Engine.actors[67].paint(0, 26, originX + 67, originY + 108, false, false);
            Engine.actors[72].paint(0, 1, originX + panelWidth - 40, originY + 68, false, false);
            if (spriteReady)
                Engine.actors[72].paint(0, 0, originX + panelWidth - 40, originY + panelHeight - 81, false, false);
            // Each bar moves a 26-, 28- or 25-pixel clip right by the filled share and paints a
            // sprite pair inside it. The share is width * value / max, and a non-zero value that
            // rounds to 0 still gets 1 pixel. Example heroExp 50 of 100: 26 * 50 / 100 = 13, so
            // the clip starts at originX + 91.
            g.setClip(originX + 78 + (26 * Party.heroExp / Party.heroExpMax == 0 && Party.heroExp > 0 ? 1 : 26 * Party.heroExp / Party.heroExpMax), 0, 26, 320);
            Engine.actors[67].paintClipped(0, 14, originX + 90, originY + 110, false, false, false);
            Engine.actors[67].paintClipped(0, 14, originX + 92, originY + 110, true, false, false);
            g.setClip(originX + 80 + (28 * Party.heroVitals.current[0] / Party.heroVitals.maximum[0] == 0 && Party.heroVitals.current[0] > 0 ? 1 : 28 * Party.heroVitals.current[0] / Party.heroVitals.maximum[0]), 0, 28, 320);
            Engine.actors[67].paintClipped(0, 14, originX + 94, originY + 95, false, false, false);
            Engine.actors[67].paintClipped(0, 14, originX + 94, originY + 95, true, false, false);
            g.setClip(originX + 76 + (25 * Party.heroVitals.current[1] / Party.heroVitals.maximum[1] == 0 && Party.heroVitals.current[1] > 0 ? 1 : 25 * Party.heroVitals.current[1] / Party.heroVitals.maximum[1]), 0, 25, 320);
            Engine.actors[67].paintClipped(0, 14, originX + 87, originY + 101, false, false, false);
            Engine.actors[67].paintClipped(0, 14, originX + 90, originY + 101, true, false, false);
            if (spriteReady) {
                Engine.actors[67].paint(0, 0, originX + 67, originY + 177, false, false);
                Engine.actors[67].paint(0, 26, originX + 67, originY + 193, false, false);
                g.setClip(originX + 78 + (26 * Party.partnerExp / Party.partnerExpMax == 0 && Party.partnerExp > 0 ? 1 : 26 * Party.partnerExp / Party.partnerExpMax), 0, 26, 320);
                Engine.actors[67].paintClipped(0, 14, originX + 90, originY + 195, false, false, false);
                Engine.actors[67].paintClipped(0, 14, originX + 92, originY + 195, true, false, false);
                g.setClip(originX + 80 + (28 * Party.partnerVitals.current[0] / Party.partnerVitals.maximum[0] == 0 && Party.partnerVitals.current[0] > 0 ? 1 : 28 * Party.partnerVitals.current[0] / Party.partnerVitals.maximum[0]), 0, 28, 320);
                Engine.actors[67].paintClipped(0, 14, originX + 94, originY + 180, false, false, false);
                Engine.actors[67].paintClipped(0, 14, originX + 94, originY + 180, true, false, false);
                g.setClip(originX + 76 + (25 * Party.partnerVitals.current[1] / Party.partnerVitals.maximum[1] == 0 && Party.partnerVitals.current[1] > 0 ? 1 : 25 * Party.partnerVitals.current[1] / Party.partnerVitals.maximum[1]), 0, 25, 320);
                Engine.actors[67].paintClipped(0, 14, originX + 87, originY + 186, false, false, false);
                Engine.actors[67].paintClipped(0, 14, originX + 90, originY + 186, true, false, false);
            }
            // Each pair shows the current value, a separator frame at x + 132, and then the
            // maximum.
            drawSmallNumber(Party.heroVitals.current[0], 10, originX + 131, originY + 103, 72, g);
            Engine.actors[69].paint(0, 20, originX + 132, originY + 103, false, false);
            drawSmallNumber(Party.heroVitals.maximum[0], 10, originX + 137, originY + 103, 68, g);
            drawSmallNumber(Party.heroVitals.current[1], 10, originX + 131, originY + 111, 72, g);
            Engine.actors[69].paint(0, 20, originX + 132, originY + 111, false, false);
            drawSmallNumber(Party.heroVitals.maximum[1], 10, originX + 137, originY + 111, 68, g);
            drawSmallNumber(Party.heroExp, 10, originX + 131, originY + 121, 72, g);
            Engine.actors[69].paint(0, 20, originX + 132, originY + 121, false, false);
            drawSmallNumber(Party.heroExpMax, 10, originX + 137, originY + 121, 68, g);
            if (spriteReady) {
                drawSmallNumber(Party.partnerVitals.current[0], 10, originX + 131, originY + 189, 72, g);
                Engine.actors[69].paint(0, 20, originX + 132, originY + 189, false, false);
                drawSmallNumber(Party.partnerVitals.maximum[0], 10, originX + 137, originY + 189, 68, g);
                drawSmallNumber(Party.partnerVitals.current[1], 10, originX + 131, originY + 197, 72, g);
                Engine.actors[69].paint(0, 20, originX + 132, originY + 197, false, false);
                drawSmallNumber(Party.partnerVitals.maximum[1], 10, originX + 137, originY + 197, 68, g);
                drawSmallNumber(Party.partnerExp, 10, originX + 131, originY + 208, 72, g);
                Engine.actors[69].paint(0, 20, originX + 132, originY + 208, false, false);
                drawSmallNumber(Party.partnerExpMax, 10, originX + 137, originY + 208, 68, g);
                drawNumber(Party.partnerLevel, 86, originX + 82, originY + 195, 68, g);
            }
            drawNumber(Party.heroLevel, 86, originX + 82, originY + 110, 68, g);
            Engine.actors[67].paint(0, 15, originX + 69, originY + 112, false, false);
            if (spriteReady)
                Engine.actors[67].paint(0, 15, originX + 69, originY + panelHeight - 35, false, false);
            // The coin total is drawn at the bottom edge next to its icon at boxX.
            Engine.actors[67].paint(0, 22, boxX, originY + panelHeight - 15, false, false);
            drawNumber(coins, 69, originX + 90, originY + panelHeight - 10, 68, g);
            // Same wrapping post-increment as on page 6: 6 wraps to 0 going down and 0 wraps to 6
            // going up.
            if (Engine.isKeyHeld(2))
                edgeF = (edgeF++ >= 6) ? 0 : edgeF++;
            else if (Engine.isKeyHeld(1))
                edgeF = (edgeF-- <= 0) ? 6 : edgeF--;
            else if (Engine.isKeyHeld(131072)) {
                // Leaving hands control to Engine state 9 and puts the cursor back on the first
                // row for the next visit.
                Engine.changeState(9);
                edgeF = 0;
            } else if (Engine.isKeyHeld(1114112)) {
                // Each entry opens the page with the same number and resets only that page's
                // cursors; page 5 starts pointsLeft at 85.
                switch (edgeF) {
                case 0:
                    screenState = 0;
                    break;
                case 1:
                    screenState = 1;
                    textScroll = 0;
                    cursorIndex = 0;
                    scrollOffset2 = 0;
                    highlightLimit = 12;
                    break;
                case 2:
                    screenState = 2;
                    textScroll = 0;
                    edgeE = 0;
                    highlightLimit = 12;
                    break;
                case 3:
                    screenState = 3;
                    baseD = 0;
                    equipOffset = 0;
                    break;
                case 4:
                    screenState = 4;
                    break;
                case 5:
                    screenState = 5;
                    pointsLeft = 85;
                    break;
                case 6:
                    screenState = 6;
                    dragA = 0;
                    // dragA ends as the number of occupied slots among 1 to 7, because an occupied
                    // slot 0 only sets it to 0, which it already is. Example: slots 0, 1 and 3
                    // occupied give 2.
                    for (int slot = 0; slot < 8; slot++) {
                        if (Engine.activeArmies[slot] != null) {
                            if (slot == 0)
                                dragA = slot;
                            else
                                dragA++;
                        }
                    }
                    // Page 6 opens on tab selection with the row and scroll reset; edgeA keeps its
                    // last value.
                    isSolid = true;
                    dragD = 0;
                    descScroll = 0;
                }
            }
            break;
        case 11:
            drawLevelList(g);
            break;
        // Page 12 shows the shortage notice over the level list, and any key returns to page 3.
        case 12:
            drawLevelList(g);
            drawFrame(g, 0, 0);
            drawWrappedText(Engine.nameTable[239], g, 120, originY + 125, 140, 65535, 4533803, 65, 0, 0, 240, 320);
            if (Engine.anyKeyPressed())
                screenState = 3;
            break;
        case 13:
            drawLevelList(g);
            drawFrame(g, 0, 0);
            // The price is scoreSteps[level - 1] for row equipRow + equipOffset, taken from
            // atkLevels when equipSelectA is set and from defLevels otherwise; level 3 uses
            // scoreSteps[2].
            if (equipSelectA)
                drawWrappedText(new StringBuffer().append(Engine.nameTable[238]).append(scoreSteps[atkLevels[equipRow + equipOffset] - 1]).toString(), g, 120, originY + 110, 140, 65535, 4533803, 65, 0, 0, 240, 320);
            else
                drawWrappedText(new StringBuffer().append(Engine.nameTable[238]).append(scoreSteps[defLevels[equipRow + equipOffset] - 1]).toString(), g, 120, originY + 110, 140, 65535, 4533803, 65, 0, 0, 240, 320);
            if (Engine.isKeyHeld(131072))
                screenState = 3;
            else if (Engine.isKeyHeld(1114112)) {
                // Success raises that level by one and returns to page 3, so the next price comes
                // from the next table entry; a shortage goes to page 12.
                if (equipSelectA) {
                    if (coins >= scoreSteps[atkLevels[equipRow + equipOffset] - 1]) {
                        coins -= scoreSteps[atkLevels[equipRow + equipOffset] - 1];
                        atkLevels[equipRow + equipOffset]++;
                        screenState = 3;
                    } else
                        screenState = 12;
                } else if (coins >= scoreSteps[defLevels[equipRow + equipOffset] - 1]) {
                    coins -= scoreSteps[defLevels[equipRow + equipOffset] - 1];
                    defLevels[equipRow + equipOffset]++;
                    screenState = 3;
                } else
                    screenState = 12;
            }
            break;
        // Page 14 shows message 240 over the level list until any key is pressed.
        case 14:
            drawLevelList(g);
            drawFrame(g, 0, 0);
            drawWrappedText(Engine.nameTable[240], g, 120, originY + 125, 140, 65535, 4533803, 65, 0, 0, 240, 320);
            if (Engine.anyKeyPressed())
                screenState = 3;
            break;
        // Pages 15, 21 and 22 draw confirmations over the item menu; no key is read in these
        // branches.
        case 15:
            drawItemMenu(g);
            drawDiscardConfirm(g);
            break;
        // Pages 16, 17, 19 and 20 are one-line notices over the page they came from, and any key
        // returns to that page.
        case 16:
            drawSelection(g);
            drawFrame(g, 0, 0);
            drawWrappedText("当前没有灵丹可供使用!", g, 120, originY + 125, 144, 65535, 4533803, 65, 0, 0, 240, 320);
            if (Engine.anyKeyPressed())
                screenState = 5;
            break;
        case 17:
            drawEquipScreen(g);
            drawFrame(g, 0, 0);
            drawWrappedText("当前装备仅一件，无法再次穿戴!", g, 120, originY + 120, 144, 65535, 4533803, 65, 0, 0, 240, 320);
            if (Engine.anyKeyPressed())
                screenState = 1;
            break;
        case 21:
            drawItemMenu(g);
            drawReturnConfirm(g);
            break;
        case 22:
            drawItemMenu(g);
            drawStrengthenConfirm(g);
            break;
        case 19:
            drawEquipScreen(g);
            drawFrame(g, 0, 0);
            drawWrappedText("当前等级不足,无法穿戴!", g, 120, originY + 125, 144, 65535, 4533803, 65, 0, 0, 240, 320);
            if (Engine.anyKeyPressed())
                screenState = 1;
            break;
        case 20:
            drawSelection(g);
            drawFrame(g, 0, 0);
            drawWrappedText("铜钱不足,修炼失败!", g, 120, originY + 125, 144, 65535, 4533803, 65, 0, 0, 240, 320);
            if (Engine.anyKeyPressed())
                screenState = 5;
            break;
        case 23:
            drawEquipScreen(g);
            drawEquipPopup(g);
            break;
        // Page 24, reached by backing out of page 8, draws page 5's selection and passes input to
        // handleMenuInput; this branch changes no screenState itself.
        case 24:
            drawSelection(g);
            handleMenuInput();
        }
    }

}
