/*
 * Draws and drives a multi-screen status menu from one static method. Each frame, drawScene paints
 * the background, then dispatches on screenState to draw the current screen and read input through
 * GameCore.pressed and GameCore.wasConfirmPressed. Screens change only by writing a new
 * screenState, which the next frame picks up, so drawing and input handling share one pass. State
 * 10 is the hub: its seven rows lead to states 0 to 6. Most other states overlay a message or
 * dialog on one of those screens and return to it on confirm. All state lives in static fields
 * shared with the helper drawing methods, and every purchase reads and writes the shared gold
 * field.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Everything here is static, so the screen fields persist across frames and across screen changes.
 * A state that relies on a cursor must reset it when entered, as the state 10 hub does for each
 * screen it opens.
 */
public final class BattleScreen implements Renderable, Drawable {

    public static int pageIndex       = 0;
    public static int cursorCount     = 0;
    public static int selectedSlot    = 0;
    public static int transitionParam   = 0;
    public static int transitionFrame      = 0;
    public static boolean transitionActive;
    public static int pendingScene;
    static int[] playerOneStatBonus      = new int[11];
    static int currentYear;
    static int currentDay;
    static int currentHour;
    static int currentLevel;
    /**
     * Shows the second character's rows on the hub and lets state 0 switch between characters;
     * while it is false, state 0 leaves lastChoice unchanged.
     */
    public static boolean twoPlayers     = false;
    static int frame;
    static int animFrame2;
    static int itemCount;
    static int fadeStep;
    static int bannerY;
    static Image backgroundImage;
    static Image iconImage;
    static boolean confirmed;
    /**
     * Selects which screen drawScene draws and which input it handles; 10 is the hub, and a value
     * with no case, such as 18, draws only the background.
     */
    static int screenState;
    /**
     * Origin and size of the menu panel; nearly every sprite and text position in drawScene is an
     * offset from these four values.
     */
    private   static int panelX;
    private   static int panelY;
    private   static int panelWidth;
    private   static int panelHeight;
    /**
     * Hub menu row, 0 to 6; it wraps in both directions and picks the target state on confirm.
     */
    private   static int cursorRow;
    /**
     * Which character the status and upgrade screens show: 0 for the first, any other value for
     * the second.
     */
    static int lastChoice;
    private   static int equipCursor;
    private   static int gridCell;
    private   static int arrowX;
    /**
     * Task screen tab: 0 shows the current task, any other value shows the three-row task list.
     */
    private   static int listMode;
    /**
     * True while the task screen cursor is on the tabs, false while it moves inside the selected
     * tab.
     */
    private   static boolean listActive;
    /**
     * Highlighted row within the visible task page, clamped to at most 2; the task it marks is
     * tasks[listTop + listCursor].
     */
    private   static int listCursor;
    /**
     * Vertical offset of the task description; 0 means not scrolling, 35 starts a scroll with the
     * text pushed down, and it falls by 3 per frame while the text is taller than 62.
     */
    private   static int scrollOffset;
    /**
     * Index of the task shown on the first of the three visible rows.
     */
    private   static int listTop;
    /**
     * Upper bound the task cursor wraps at, rebuilt each time the hub opens the task screen.
     */
    private   static int listCount;
    /**
     * Added to 5 to choose the itemTypes entry whose effect state 8 applies.
     */
    private   static int weaponCursor;
    private   static int weaponDescScroll;
    /**
     * First character's upgrade record for state 9: entry 0 is the level that sets the price,
     * entry 1 gains playerOneUpgradeGain per purchase, and entry 2 goes up by one per purchase.
     */
    static int[] playerOneUpgrades;
    /**
     * Second character's upgrade record, laid out like playerOneUpgrades and used when lastChoice is not
     * 0.
     */
    static int[] playerTwoUpgrades;
    /**
     * Amount added to playerOneUpgrades[1] on each successful purchase; playerTwoUpgradeGain does the same for
     * playerTwoUpgrades[1].
     */
    private   static int playerOneUpgradeGain;
    private   static int playerTwoUpgradeGain;
    /**
     * Phase of the state 9 purchase: 0 is the offer, 4 starts the animation, 3 waits for it, 1 is
     * the done message and 2 is the shortage message.
     */
    private   static int purchaseStep;
    /**
     * Animation created in purchase step 4 and released in step 3 once its finished flag is set.
     */
    private   static SpriteDraw purchaseDialog;
    /**
     * Per-slot levels that state 13 upgrades when playerOneSkillsChosen is true; playerTwoSkillLevels is used
     * otherwise. Levels must be at least 1 because the price is costTable[level - 1].
     */
    static int[] playerOneSkillLevels;
    static int[] playerTwoSkillLevels;
    /**
     * Upgrade price by level, indexed by level - 1.
     */
    private   static int[] costTable;
    private   static boolean playerOneSkillsChosen;
    /**
     * skillRow + skillScroll picks the slot that state 13 prices and upgrades; the hub resets
     * skillScroll to 0 when it opens state 3.
     */
    static int skillRow;
    static int skillScroll;
    private   static int scrollY;
    static boolean skillUnlockPending;
    /**
     * Currency spent in states 8, 9 and 13 and shown on the hub; each purchase checks gold >=
     * price before subtracting, so these purchases never spend more than is held.
     */
    static int gold;
    /**
     * gridScroll, descScroll and descScrollDelay are reset by the hub when it opens states 1 and 2,
     * with descScrollDelay starting at 12.
     */
    private   static int gridScroll;
    private   static int descScroll;
    private   static int descScrollDelay;
    static int activeSlot;
    static int[] playerOneEquipment;
    /**
     * Used to centre the stats pentagon and the purchase animation.
     */
    private   static int screenWidth;
    private   static int screenHeight;

    /**
     * Called once per frame with the target graphics. The shared background is drawn first so
     * every state paints over it, then exactly one case runs; any screenState change a case makes
     * takes effect on the next call.
     */
    static void drawScene(Graphics g) {
        drawBackground(g);
        switch (screenState) {
            case 0: {
                // The stats pentagon is centred horizontally at a fixed height of 103.
                int cx = screenWidth / 2;
                int cy = 103;
                resetClip(g);
                // 五边形属性图
                g.setColor(0xFC7118);
                // Five triangles share the centre (cx, cy) and together tile a pentagon whose
                // corners sit at (0, -45), (±43, -12) and (±27, +39) from the centre, each filled
                // in its own colour.
                g.fillTriangle(cx, cy, cx, cy - 45, cx - 43, cy - 12);
                g.setColor(0xF14439);
                g.fillTriangle(cx, cy, cx, cy - 45, cx + 43, cy - 12);
                g.setColor(0x0000FF);
                g.fillTriangle(cx, cy, cx - 27, cy + 39, cx - 43, cy - 12);
                g.setColor(0x7265CA);
                g.fillTriangle(cx, cy, cx + 27, cy + 39, cx + 43, cy - 12);
                g.setColor(0x9DD639);
                g.fillTriangle(cx, cy, cx + 27, cy + 39, cx - 27, cy + 39);
                GameCore.sprites[62].drawFrame(0, 3, panelX + panelWidth, panelY + panelHeight - 113 + 7, true, false);
                GameCore.sprites[76].drawFrame(0, 0, panelX + 30, panelY + panelHeight - 73, false, false);
                GameCore.sprites[76].drawFrame(0, 1, panelX + 110, panelY + panelHeight - 73, false, false);
                GameCore.sprites[76].drawFrame(0, 2, panelX + 30, panelY + panelHeight - 53, false, false);
                GameCore.sprites[76].drawFrame(0, 3, panelX + 110, panelY + panelHeight - 53, false, false);
                GameCore.sprites[76].drawFrame(0, 4, panelX + 30, panelY + panelHeight - 33, false, false);
                GameCore.sprites[76].drawFrame(0, 5, panelX + 110, panelY + panelHeight - 33, false, false);
                GameCore.sprites[76].drawFrame(0, 6, panelX + 70, panelY + panelHeight - 20, false, false);
                GameCore.sprites[67].drawFrame(0, 15, panelX + 8 + 10, panelY + 139, false, false);
                // lastChoice 0 draws the first character from statsA and scoreA; any other value
                // draws the second from statsB and scoreB.
                if (lastChoice == 0) {
                    // 一号角色
                    GameCore.sprites[72].drawFrame(0, 1, panelX + panelWidth - 35, panelY + panelHeight - 104, false, false);
                    GameCore.sprites[58].drawFrame(0, 0, panelX + panelWidth / 2 + 8, panelY + 93 + 12, false, false);
                    // Stat values sit in two columns 80 pixels apart and three rows 20 pixels
                    // apart, with index 6 centred below. Player one shows indices 0, 2, 4 on the
                    // left and 1, 3, 5 on the right; player two shows 0, 2, 5 on the left and 1,
                    // 3, 4 on the right.
                    drawSmallNumber(PlayerState.statsA[0], 10, panelX + 80 + 2, panelY + panelHeight - 70, 72, g);
                    drawSmallNumber(PlayerState.statsA[2], 10, panelX + 80 + 2, panelY + panelHeight - 50, 72, g);
                    drawSmallNumber(PlayerState.statsA[4], 10, panelX + 80 + 2, panelY + panelHeight - 30, 72, g);
                    drawSmallNumber(PlayerState.statsA[1], 10, panelX + 160 + 2, panelY + panelHeight - 70, 72, g);
                    drawSmallNumber(PlayerState.statsA[3], 10, panelX + 160 + 2, panelY + panelHeight - 50, 72, g);
                    drawSmallNumber(PlayerState.statsA[5], 10, panelX + 160 + 2, panelY + panelHeight - 30, 72, g);
                    drawSmallNumber(PlayerState.statsA[6], 10, panelX + 130, panelY + panelHeight - 15, 72, g);
                    drawNumber(PlayerState.scoreA, 86, panelX + 8 + 24, panelY + 127 + 8, 68, g);
                } else {
                    // 二号角色
                    GameCore.sprites[72].drawFrame(0, 0, panelX + panelWidth - 40, panelY + panelHeight - 104, false, false);
                    GameCore.sprites[44].drawFrame(0, 0, panelX + panelWidth / 2 + 8, panelY + 93 + 12, false, false);
                    drawSmallNumber(PlayerState.statsB[0], 10, panelX + 78 + 2, panelY + panelHeight - 70, 72, g);
                    drawSmallNumber(PlayerState.statsB[2], 10, panelX + 78 + 2, panelY + panelHeight - 50, 72, g);
                    drawSmallNumber(PlayerState.statsB[5], 10, panelX + 78 + 2, panelY + panelHeight - 30, 72, g);
                    drawSmallNumber(PlayerState.statsB[1], 10, panelX + 158 + 2, panelY + panelHeight - 70, 72, g);
                    drawSmallNumber(PlayerState.statsB[3], 10, panelX + 158 + 2, panelY + panelHeight - 50, 72, g);
                    drawSmallNumber(PlayerState.statsB[4], 10, panelX + 158 + 2, panelY + panelHeight - 30, 72, g);
                    drawSmallNumber(PlayerState.statsB[6], 10, panelX + 130, panelY + panelHeight - 15, 72, g);
                    drawNumber(PlayerState.scoreB, 86, panelX + 8 + 24, panelY + 127 + 8, 68, g);
                }
                // In two-player mode, two arrows mark that the character can be switched.
                // ((frameTick % 4) / 2 << 1) is 0 for two ticks and then 2 for two ticks, so the
                // arrows step 2 pixels toward each other and back.
                if (twoPlayers) {
                    // 动态提示箭头
                    GameCore.sprites[67].drawFrame(0, 8, panelX + 28 + 2 + ((GameCore.frameTick % 4) / 2 << 1), panelY + 35 + 35, false, false);
                    GameCore.sprites[67].drawFrame(0, 10, panelX + panelWidth - 25 - ((GameCore.frameTick % 4) / 2 << 1), panelY + 35 + 35, false, false);
                }
                GameCore.sprites[63].drawFrame(0, 2, panelX + 16, panelY + panelHeight - 84, false, false);
                GameCore.sprites[71].drawFrame(0, 3, screenWidth / 2 - 10, panelY + 35, false, false);
                GameCore.sprites[71].drawFrame(0, 1, screenWidth / 2 + 28, panelY + 63, false, false);
                GameCore.sprites[71].drawFrame(0, 2, screenWidth / 2 + 12, panelY + 108, false, false);
                GameCore.sprites[71].drawFrame(0, 0, screenWidth / 2 - 33, panelY + 108, false, false);
                GameCore.sprites[71].drawFrame(0, 4, screenWidth / 2 - 50, panelY + 63, false, false);
                // Mask 12 toggles the character only in two-player mode; otherwise mask 0x20000
                // returns to the hub. Because the toggle is checked first, a two-player frame that
                // sees both only toggles.
                if (GameCore.pressed(12) && twoPlayers) {
                    // Gives 1 from 0 and 0 from any other value, so lastChoice is normalised to 0
                    // or 1.
                    lastChoice = lastChoice == 0 ? 1 : 0;
                } else if (GameCore.pressed(0x20000)) {
                    screenState = 10;
                }
                break;
            }
            case 1: {
                drawItemScreen(g);
                break;
            }
            case 2: {
                drawLeftPanel(g);
                break;
            }
            case 3: {
                drawUpgradeScreen(g);
                break;
            }
            case 4: {
                drawStatsScreen(g);
                break;
            }
            case 5: {
                drawSelectionScreen(g);
                break;
            }
            case 6: {
                // Stays 0 unless a description is measured or drawn below, which makes the scroll
                // step at the end of this case reset scrollOffset to 0.
                int textHeight = 0;  //当前文本的高度
                GameCore.sprites[62].drawFrame(0, 0, panelX + 16, panelY + 40, false, false);
                GameCore.sprites[62].drawFrame(0, 2, panelX + 16, panelY + 62, false, false);
                GameCore.sprites[63].drawFrame(0, 4, panelX + 66, panelY + 40, false, false);
                //标签图片
                GameCore.sprites[74].drawFrame(0, 7, panelX + 22, panelY + 42, false, false);
                GameCore.sprites[74].drawFrame(0, 8, panelX + 22, panelY + 65, false, false);
                // In tab mode, the arrow marks the selected tab and shifts 1 pixel every two
                // ticks.
                if (listActive) {
                    // 选择标签
                    if (listMode == 0) {
                        GameCore.sprites[67].drawFrame(0, 8, panelX + 50 + (GameCore.frameTick % 4) / 2, panelY + 43, false, false);
                    } else {
                        GameCore.sprites[67].drawFrame(0, 8, panelX + 50 + (GameCore.frameTick % 4) / 2, panelY + 65, false, false);
                    }
                    // Mask 3 flips between the two tabs and restarts the description unscrolled;
                    // mask 8 moves the cursor into the selected tab.
                    if (GameCore.pressed(3)) {
                        listMode = listMode == 0 ? 1 : 0;
                        scrollOffset = 0;
                    } else if (GameCore.pressed(8)) {
                        listActive = false;
                    }
                } else {
                    // 在任务列表内移动
                    if (listMode == 0) {
                        GameCore.sprites[67].drawFrame(0, 16, panelX + 3 + 160, panelY + 43 + 12, false, false);
                    } else {
                        // In the list tab, the marker sits beside the highlighted row, 20 pixels
                        // per row starting at panelY + 55, matching the task titles drawn from
                        // panelY + 50.
                        GameCore.sprites[67].drawFrame(0, 16, panelX + 3 + 160, panelY + listCursor * 20 + 55, false, false);
                        if (screenState == 6) {
                            if (GameCore.pressed(2) && listCount != 0) {
                                // The selected task listCursor + listTop steps to the next one,
                                // and from the last one, listCount, back to 0. For example, with
                                // listCount 4, task 3 becomes 4 and 4 becomes 0.
                                listCursor = (listCursor + listTop >= listCount ? 0 : listCursor + listTop + 1);
                                // A task past the third row scrolls the page instead. listTop
                                // becomes task - 2 and the cursor is clamped to row 2, so task
                                // 3 sets listTop to 1 and stays on row 2; a wrap shows the top.
                                listTop = listCursor > 2 ? listCursor - 2 : 0;
                                listCursor = listCursor > 2 ? 2 : listCursor;
                                scrollOffset = 0;
                            } else if (GameCore.pressed(1) && listCount != 0) {
                                if (listCursor == 0) {
                                    // Moving up from the top row scrolls the page: this yields 0
                                    // when listTop <= 0 and listTop - 1 otherwise, so the page
                                    // never starts before task 0 here.
                                    listTop = (listTop-- <= 0 ? 0 : listTop--);
                                } else {
                                    // The same pattern steps the cursor up, wrapping c <= 0 to
                                    // listCount. Row 0 is handled above, so for rows 1 and 2 this
                                    // yields c - 1.
                                    listCursor = (listCursor-- <= 0 ? listCount : listCursor--);
                                    if (listCursor > 2) {
                                        listTop = listCursor - 2;
                                    }
                                    listCursor = listCursor > 2 ? 2 : listCursor;
                                }
                                // Any move restarts the description from its unscrolled position.
                                scrollOffset = 0;
                            }
                        }
                    }
                    if (screenState == 6) {
                        // Mask 4 returns the cursor from the list to the tabs.
                        if (GameCore.pressed(4)) {
                            listActive = true;
                        }
                    }
                }
                if (listMode == 0) {
                    // The current task's title shows only for status 1 or 4, but its description
                    // shows for any status. With no current task, texts[215] is shown in angle
                    // brackets.
                    if (GameCore.currentTask != null) {
                        if (GameCore.currentTask.status == 1) {
                            drawWrappedOutlinedText(GameCore.currentTask.title, g, 140, panelY + 50, 100, 0xFFFF00, 0x452E2B, 20, 0, 0, 320, 240);
                        } else if (GameCore.currentTask.status == 4) {
                            drawWrappedOutlinedText(GameCore.currentTask.title, g, 140, panelY + 50, 100, 0xFFFF00, 0x452E2B, 20, 0, 0, 320, 240);
                        }
                        // The description is measured before drawing to decide on scrolling.
                        // Taller than 62 with no scroll running starts one at 35, under 62 stops
                        // it, and exactly 62 leaves the offset as it is.
                        textHeight = measureWrappedTextHeight("任务描述:" + GameCore.currentTask.description, g, (panelY + 160) + scrollOffset, 130, 0, panelY + 160, 320, 70);
                        if (textHeight > 62 && scrollOffset == 0) {
                            scrollOffset = 35;
                        } else if (textHeight < 62) {
                            scrollOffset = 0;
                        }
                        if (GameCore.currentTask.getGoalType() == 0) {
                            // For goal type 0 with a goal above 1, progress is appended, as in
                            // (2/5); a goal of 1 shows the bare description.
                            if (GameCore.currentTask.getGoal(0) != 0 && GameCore.currentTask.getGoal(0) > 1) {
                                drawWrappedOutlinedText("任务描述:" + GameCore.currentTask.description + "(" + GameCore.currentTask.getProgress(0) + "/" + GameCore.currentTask.getGoal(0) + ")", g, 160, (panelY + 160) + scrollOffset, 130, 0xFFFF00, 0x452E2B, 17, 0, panelY + 160, 320, 70);
                            } else {
                                drawWrappedOutlinedText("任务描述:" + GameCore.currentTask.description, g, 160, (panelY + 160) + scrollOffset, 130, 0xFFFF00, 0x452E2B, 17, 0, panelY + 160, 320, 70);
                            }
                        } else {
                            drawWrappedOutlinedText("任务描述:" + GameCore.currentTask.description, g, 160, (panelY + 160) + scrollOffset, 130, 0xFFFF00, 0x452E2B, 17, 0, panelY + 160, 320, 70);
                        }
                    } else {
                        drawWrappedOutlinedText("< " + GameCore.texts[215] + " >", g, 130, panelY + 50, 100, 0xFFFF00, 0x452E2B, 20, 0, 0, 320, 240);
                    }
                } else {
                    // 任务列表,每页三项
                    for (int i = 0; i < 3; i++) {
                        if (GameCore.tasks[i + listTop] != null) {
                            drawWrappedOutlinedText(GameCore.tasks[i + listTop].title, g, 140, (panelY + 50) + i * 20, 100, 0xFFFF00, 0x452E2B, 20, 0, 0, 320, 240);
                            // Only on the first row, so the highlighted task's description is
                            // measured and drawn once per frame; it indexes listCursor + listTop,
                            // not i + listTop.
                            if (i == 0) {
                                int measuredHeight = measureWrappedTextHeight("任务描述:" + GameCore.tasks[listCursor + listTop].description, g, ((panelY + 160) + scrollOffset), 150, 0, (panelY + 160), 320, 70);
                                if (measuredHeight > 62 && scrollOffset == 0) {
                                    scrollOffset = 35;
                                } else if (measuredHeight < 62) {
                                    scrollOffset = 0;
                                }
                                if (GameCore.tasks[listCursor + listTop].getGoalType() == 0) {
                                    // Here textHeight takes the value drawWrappedOutlinedText
                                    // returns, and that value drives the scroll step below.
                                    textHeight = drawWrappedOutlinedText("任务描述:" + GameCore.tasks[listCursor + listTop].description + "(" + GameCore.tasks[listCursor + listTop].getProgress(0) + "/" + GameCore.tasks[listCursor + listTop].getGoal(0) + ")", g, 160, ((panelY + 160) + scrollOffset), 150, 0xFFFF00, 0x452E2B, 17, 0, (panelY + 160), 320, 70);
                                } else {
                                    textHeight = drawWrappedOutlinedText("任务描述:" + GameCore.tasks[listCursor + listTop].description, g, 160, ((panelY + 160) + scrollOffset), 150, 0xFFFF00, 0x452E2B, 17, 0, (panelY + 160), 320, 70);
                                }
                            }
                        } else if (i <= 2) {
                            drawWrappedOutlinedText("< " + GameCore.texts[215] + " >", g, 140, (panelY + 50) + i * 20, 100, 0xFFFF00, 0x452E2B, 20, 0, 0, 320, 240);
                        }
                    }
                }
                // 描述过长时滚动显示
                if (textHeight > 62) {
                    scrollOffset -= 3;
                    scrollOffset = scrollOffset == 0 ? -1 : scrollOffset;
                    if (scrollOffset < -textHeight) {
                        scrollOffset = (textHeight - textHeight / 2) + 30;
                    }
                } else {
                    scrollOffset = 0;
                }
                // 131072 equals 0x20000, the same mask other screens use to go back to the hub.
                if (GameCore.pressed(131072)) {
                    screenState = 10;
                } break;
            }
            case 7: {
                // State 7 overlays the card detail on the item screen.
                drawItemScreen(g);
                drawItemUsePanel(g);
                break;
            }
            case 8: {
                drawSelectionScreen(g);
                // State 8 offers a 500-gold action over the selection screen, with texts[235] as
                // the prompt. Mask 0x20000 goes to state 24; mask 0x110000 either buys or, with
                // less than 500 gold, goes to state 20.
                drawStatusBox(g, 0, 10);
                drawWrappedOutlinedText(GameCore.texts[235], g, 160, panelY + 120, 140, 0xFFFF, 0x452E2B, 65, 0, 0, 320, 240);
                if (GameCore.pressed(0x20000)) {
                    screenState = 24;
                } else if (GameCore.pressed(0x110000)) {
                    if (gold >= 500) {
                        // & 0xFF keeps the low 8 bits, so the effect id passed on is 0 to 255.
                        // After applying it, the screen returns to state 5, deducts 500 and clears
                        // effects.
                        applyItem(GameCore.itemTypes[5 + weaponCursor] & 0xFF);
                        screenState = 5;
                        gold -= 500;
                        clearEffects();
                    } else {
                        screenState = 20;
                    }
                }
                break;
            }
            case 9: {
                drawStatsScreen(g);
                // The message box is hidden during steps 3 and 4 so that only the animation shows.
                if (purchaseStep != 3 && purchaseStep != 4) {
                    drawStatusBox(g, 0, 0);
                }
                switch (purchaseStep) {
                    // The price is (level + 1) * 500 for the chosen character, so level 0 costs
                    // 500 and level 2 costs 1500.
                    case 0: {
                        if (lastChoice == 0) {
                            drawWrappedOutlinedText(GameCore.texts[236] + ((playerOneUpgrades[0] + 1) * 500), g, 160, panelY + 115, 140, 0xFFFF, 0x452E2B, 65, 0, 0, 320, 240);
                        } else {
                            drawWrappedOutlinedText(GameCore.texts[236] + ((playerTwoUpgrades[0] + 1) * 500), g, 160, panelY + 115, 140, 0xFFFF, 0x452E2B, 65, 0, 0, 320, 240);
                        } break;
                    }
                    case 1: {
                        drawWrappedOutlinedText(GameCore.texts[237], g, 160, panelY + 125, 140, 0xFFFF, 0x452E2B, 65, 0, 0, 320, 240);
                        break;
                    }
                    case 2: {
                        drawWrappedOutlinedText(GameCore.texts[239], g, 160, panelY + 125, 140, 0xFFFF, 0x452E2B, 65, 0, 0, 320, 240);
                        break;
                    }
                    case 3: {
                        // 动画播放完毕后释放
                        if (purchaseDialog.finished) {
                            purchaseDialog.release();
                            purchaseDialog = null;
                            purchaseStep = 1;
                        }
                        break;
                    }
                    case 4: {
                        // Step 4 runs on the frame after a successful purchase, because the
                        // purchase sets it after this switch has run. It starts the animation 10
                        // pixels below the screen centre and moves on to step 3.
                        purchaseDialog = SpriteDraw.create(23, 0, screenWidth / 2, screenHeight / 2 + 10, 0, false, 0x4006, -1);
                        purchaseStep = 3;
                        break;
                    }
                }
                // Confirm is ignored during steps 3 and 4, so no second purchase can start while
                // the animation plays.
                if (GameCore.pressed(0x110000) && purchaseStep < 3) {
                    if (lastChoice == 0) {
                        switch (purchaseStep) {
                            case 0:
                                // Gold is checked before it is deducted. For example, at level 0
                                // with 800 gold, the cost is 500, gold becomes 300, the level
                                // becomes 1 and the next offer shows 1000.
                                if (gold >= (playerOneUpgrades[0] + 1) * 500) {
                                    gold -= (playerOneUpgrades[0] + 1) * 500;
                                    playerOneUpgrades[0]++;
                                    playerOneUpgrades[1] += playerOneUpgradeGain;
                                    playerOneUpgrades[2]++;
                                    updatePlayerOneStats();
                                    purchaseStep = 4;
                                } else {
                                    // Without enough gold, step 2 shows the shortage message and
                                    // the level is unchanged.
                                    purchaseStep = 2;
                                }
                                break;
                            // From the done or shortage message, confirm returns to the status
                            // screen, state 4.
                            case 1:
                                screenState = 4;
                                break;
                            case 2:
                                screenState = 4;
                                break;
                        }
                    } else {
                        switch (purchaseStep) {
                            case 0:
                                if (gold >= (playerTwoUpgrades[0] + 1) * 500) {
                                    gold -= (playerTwoUpgrades[0] + 1) * 500;
                                    playerTwoUpgrades[0]++;
                                    playerTwoUpgrades[1] += playerTwoUpgradeGain;
                                    playerTwoUpgrades[2]++;
                                    updatePlayerTwoStats();
                                    purchaseStep = 4;
                                } else {
                                    purchaseStep = 2;
                                }
                                break;
                            case 1:
                                screenState = 4;
                                break;
                            case 2:
                                screenState = 4;
                                break;
                        }
                    }
                } else if (GameCore.pressed(0x20000)) {
                    // Mask 0x20000 returns to state 4 from any step.
                    screenState = 4;
                }
                break;
            }
            case 10: {
                // The hub draws seven framed rows 22 pixels apart, from a top piece, five middle
                // pieces and a bottom piece. Each row carries its label frame 0 to 6.
                for (int row = 0; row < 7; row++) {
                    switch (row) {
                        case 0:
                            GameCore.sprites[62].drawFrame(0, 0, panelX + 16, panelY + 51, false, false);
                            break;
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                            GameCore.sprites[62].drawFrame(0, 1, panelX + 16, panelY + 51 + row * 22, false, false);
                            break;
                        case 6:
                            GameCore.sprites[62].drawFrame(0, 2, panelX + 16, panelY + 51 + row * 22, false, false);
                            break;
                    }
                }
                for (int row = 0; row <= 6; ++row)
                    GameCore.sprites[74].drawFrame(0, 0 + row, panelX + 20, panelY + 54 + row * 22, false, false);
                // The row arrow follows cursorRow at the same 22-pixel pitch.
                GameCore.sprites[67].drawFrame(0, 8, panelX + 48, panelY + 54 + cursorRow * 22, false, false);
                GameCore.sprites[61].drawFrame(0, 1, panelX + 67, panelY + 60, false, false);
                // Second-character elements are drawn only in two-player mode, about 85 pixels
                // below the first character's.
                if (twoPlayers)
                    GameCore.sprites[61].drawFrame(0, 3, panelX + 67, panelY + 145, false, false);
                GameCore.sprites[58].drawFrame(0, 0, panelX + panelWidth - 65, panelY + 93, false, false);
                if (twoPlayers)
                    GameCore.sprites[44].drawFrame(0, 0, panelX + panelWidth - 65, panelY + 178, false, false);
                GameCore.sprites[67].drawFrame(0, 0, panelX + 67, panelY + 92, false, false);
                GameCore.sprites[67].drawFrame(0, 26, panelX + 67, panelY + 108, false, false);
                GameCore.sprites[72].drawFrame(0, 1, panelX + panelWidth - 40, panelY + 68, false, false);
                if (twoPlayers)
                    GameCore.sprites[72].drawFrame(0, 0, panelX + panelWidth - 40, panelY + panelHeight - 113 + 32, false, false);
                // 一号角色的进度条,用裁剪区域按比例显示
                g.setClip(panelX + 78 + (26 * PlayerState.currentLevel / PlayerState.maxLevel == 0 && PlayerState.currentLevel > 0 ? 1 : 26 * PlayerState.currentLevel / PlayerState.maxLevel), 0, 26, 240);
                GameCore.sprites[67].drawFrameEx(0, 14, panelX + 78 + 12, panelY + 110, false, false, false);
                GameCore.sprites[67].drawFrameEx(0, 14, panelX + 78 + 14, panelY + 110, true, false, false);
                // Uses the same rule with width 28 for current[0] / max[0]; for example, 14 of 40
                // gives 392 / 40 = 9.
                g.setClip(panelX + 78 + 2 + (28 * PlayerState.playerOne.current[0] / PlayerState.playerOne.max[0] == 0 && PlayerState.playerOne.current[0] > 0 ? 1 : 28 * PlayerState.playerOne.current[0] / PlayerState.playerOne.max[0]), 0, 28, 240);
                GameCore.sprites[67].drawFrameEx(0, 14, panelX + 78 + 16, panelY + 103 - 8, false, false, false);
                GameCore.sprites[67].drawFrameEx(0, 14, panelX + 78 + 16, panelY + 103 - 8, true, false, false);
                // Uses the same rule with width 25 for current[1] / max[1].
                g.setClip(panelX + 78 - 2 + (25 * PlayerState.playerOne.current[1] / PlayerState.playerOne.max[1] == 0 && PlayerState.playerOne.current[1] > 0 ? 1 : 25 * PlayerState.playerOne.current[1] / PlayerState.playerOne.max[1]), 0, 25, 240);
                GameCore.sprites[67].drawFrameEx(0, 14, panelX + 78 + 9, panelY + 101, false, false, false);
                GameCore.sprites[67].drawFrameEx(0, 14, panelX + 78 + 12, panelY + 101, true, false, false);
                // 二号角色的进度条
                if (twoPlayers) {
                    GameCore.sprites[67].drawFrame(0, 0, panelX + 67, panelY + 177, false, false);
                    GameCore.sprites[67].drawFrame(0, 26, panelX + 67, panelY + 193, false, false);
                    // The second character's three bars repeat these rules about 85 pixels lower,
                    // using currentLevelTwo and playerTwo.
                    g.setClip(panelX + 78 + (26 * PlayerState.currentLevelTwo / PlayerState.maxLevelTwo == 0 && PlayerState.currentLevelTwo > 0 ? 1 : 26 * PlayerState.currentLevelTwo / PlayerState.maxLevelTwo), 0, 26, 240);
                    GameCore.sprites[67].drawFrameEx(0, 14, panelX + 78 + 12, panelY + 195, false, false, false);
                    GameCore.sprites[67].drawFrameEx(0, 14, panelX + 78 + 14, panelY + 195, true, false, false);
                    g.setClip(panelX + 78 + 2 + (28 * PlayerState.playerTwo.current[0] / PlayerState.playerTwo.max[0] == 0 && PlayerState.playerTwo.current[0] > 0 ? 1 : 28 * PlayerState.playerTwo.current[0] / PlayerState.playerTwo.max[0]), 0, 28, 240);
                    GameCore.sprites[67].drawFrameEx(0, 14, panelX + 78 + 16, panelY + 180, false, false, false);
                    GameCore.sprites[67].drawFrameEx(0, 14, panelX + 78 + 16, panelY + 180, true, false, false);
                    g.setClip(panelX + 78 - 2 + (25 * PlayerState.playerTwo.current[1] / PlayerState.playerTwo.max[1] == 0 && PlayerState.playerTwo.current[1] > 0 ? 1 : 25 * PlayerState.playerTwo.current[1] / PlayerState.playerTwo.max[1]), 0, 25, 240);
                    GameCore.sprites[67].drawFrameEx(0, 14, panelX + 78 + 9, panelY + 186, false, false, false);
                    GameCore.sprites[67].drawFrameEx(0, 14, panelX + 78 + 12, panelY + 186, true, false, false);
                }
                // Each stat line reads current value, separator frame 20 of sprite 69, then max
                // value, at x offsets 53, 54 and 59 from panelX + 78.
                drawSmallNumber(PlayerState.playerOne.current[0], 10, panelX + 78 + 53, panelY + 103, 72, g);
                GameCore.sprites[69].drawFrame(0, 20, panelX + 78 + 54, panelY + 103, false, false);
                drawSmallNumber(PlayerState.playerOne.max[0], 10, panelX + 78 + 59, panelY + 103, 68, g);

                drawSmallNumber(PlayerState.playerOne.current[1], 10, panelX + 78 + 53, panelY + 103 + 8, 72, g);
                GameCore.sprites[69].drawFrame(0, 20, panelX + 78 + 54, panelY + 103 + 8, false, false);
                drawSmallNumber(PlayerState.playerOne.max[1], 10, panelX + 78 + 59, panelY + 103 + 8, 68, g);

                drawSmallNumber(PlayerState.currentLevel, 10, panelX + 78 + 53, panelY + 113 + 8, 72, g);
                GameCore.sprites[69].drawFrame(0, 20, panelX + 78 + 54, panelY + 113 + 8, false, false);
                drawSmallNumber(PlayerState.maxLevel, 10, panelX + 78 + 59, panelY + 113 + 8, 68, g);
                if (twoPlayers) {
                    drawSmallNumber(PlayerState.playerTwo.current[0], 10, panelX + 78 + 53, panelY + 103 + 86, 72, g);
                    GameCore.sprites[69].drawFrame(0, 20, panelX + 78 + 54, panelY + 103 + 86, false, false);
                    drawSmallNumber(PlayerState.playerTwo.max[0], 10, panelX + 78 + 59, panelY + 103 + 86, 68, g);
                    drawSmallNumber(PlayerState.playerTwo.current[1], 10, panelX + 78 + 53, panelY + 103 + 8 + 86, 72, g);
                    GameCore.sprites[69].drawFrame(0, 20, panelX + 78 + 54, panelY + 103 + 8 + 86, false, false);
                    drawSmallNumber(PlayerState.playerTwo.max[1], 10, panelX + 78 + 59, panelY + 103 + 8 + 86, 68, g);
                    drawSmallNumber(PlayerState.currentLevelTwo, 10, panelX + 78 + 53, panelY + 113 + 8 + 87, 72, g);
                    GameCore.sprites[69].drawFrame(0, 20, panelX + 78 + 54, panelY + 113 + 8 + 87, false, false);
                    drawSmallNumber(PlayerState.maxLevelTwo, 10, panelX + 78 + 59, panelY + 113 + 8 + 87, 68, g);
                    drawNumber(PlayerState.scoreB, 86, panelX + 78 + 4, panelY + 113 + 82, 68, g);
                }
                drawNumber(PlayerState.scoreA, 86, panelX + 78 + 4, panelY + 113 - 3, 68, g);
                GameCore.sprites[67].drawFrame(0, 15, panelX + 78 - 9, panelY + 112, false, false);
                if (twoPlayers)
                    GameCore.sprites[67].drawFrame(0, 15, panelX + 78 - 9, panelY + panelHeight - 35, false, false);
                GameCore.sprites[67].drawFrame(0, 22, arrowX, panelY + panelHeight - 15, false, false);
                // The gold total is drawn at the bottom of the panel.
                drawNumber(gold, 69, panelX + 78 + 12, panelY + panelHeight - 10, 68, g);
                // Mask 2 moves down and mask 1 moves up through rows 0 to 6 with wrap-around. The
                // post-increment gives 0 from row 6 and row + 1 otherwise; the decrement gives 6
                // from row 0 and row - 1 otherwise.
                if (GameCore.pressed(2))
                    cursorRow = cursorRow++ >= 6 ? 0 : cursorRow++;
                else if (GameCore.pressed(1))
                    cursorRow = cursorRow-- <= 0 ? 6 : cursorRow--;
                else if (GameCore.pressed(131072)) {
                    // 131072 leaves the hub through GameCore.switchMode(9) and resets the row so
                    // the next visit starts at the top.
                    GameCore.switchMode(9);
                    cursorRow = 0;
                } else if (GameCore.pressed(0x110000)) {
                    // Confirm enters the chosen screen and resets the fields that screen reads, so
                    // cursors left from an earlier visit are not reused.
                    switch (cursorRow) {
                        case 0:
                            screenState = 0;
                            break;
                        case 1:
                            screenState = 1;
                            descScroll = 0;
                            gridCell = 0;
                            gridScroll = 0;
                            descScrollDelay = 12;
                            break;
                        case 2:
                            screenState = 2;
                            descScroll = 0;
                            equipCursor = 0;
                            descScrollDelay = 12;
                            break;
                        case 3:
                            screenState = 3;
                            scrollY = 0;
                            skillScroll = 0;
                            break;
                        case 4:
                            screenState = 4;
                            break;
                        case 5:
                            screenState = 5;
                            // The selection screen starts with weaponDescScroll at 85.
                            weaponDescScroll = 85;
                            break;
                        case 6:
                            screenState = 6;
                            // listCount ends as the number of non-null entries among tasks[1] to
                            // tasks[7]; tasks[0] only sets it to 0, which it already is. With
                            // tasks 0, 1 and 2 present it becomes 2, the highest index of a task
                            // packed from 0.
                            listCount = 0;
                            for (int i = 0; i < 8; i++) {
                                if (GameCore.tasks[i] != null) {
                                    if (i == 0) {
                                        listCount = i;
                                    } else {
                                        listCount++;
                                    }
                                }
                            }
                            // The task screen opens on the tabs with the first row highlighted and
                            // the description unscrolled.
                            listActive = true;
                            listCursor = 0;
                            scrollOffset = 0;
                            break;
                    }
                }
                break;
            }
            case 11: {
                drawUpgradeScreen(g);
                break;
            }
            // States 12 and 14 show texts[239] or texts[240] over the upgrade screen and return to
            // state 3 on confirm.
            case 12: {
                drawUpgradeScreen(g);
                drawStatusBox(g, 0, 0);
                drawWrappedOutlinedText(GameCore.texts[239], g, 160, panelY + 125, 140, 0xFFFF, 0x452E2B, 65, 0, 0, 320, 240);
                if (GameCore.wasConfirmPressed()) {
                    screenState = 3;
                }
                break;
            }
            case 13: {
                drawUpgradeScreen(g);
                drawStatusBox(g, 0, 0);
                // State 13 offers an upgrade of slot skillRow + skillScroll in the array chosen
                // by playerOneSkillsChosen, priced at costTable[level - 1], so a level 1 slot costs
                // costTable[0].
                if (playerOneSkillsChosen) {
                    drawWrappedOutlinedText(GameCore.texts[238] + costTable[playerOneSkillLevels[skillRow + skillScroll] - 1], g, 160, panelY + 110, 140, 0xFFFF, 0x452E2B, 65, 0, 0, 320, 240);
                } else {
                    drawWrappedOutlinedText(GameCore.texts[238] + costTable[playerTwoSkillLevels[skillRow + skillScroll] - 1], g, 160, panelY + 110, 140, 0xFFFF, 0x452E2B, 65, 0, 0, 320, 240);
                }
                if (GameCore.pressed(0x20000)) {
                    screenState = 3;
                } else if (GameCore.pressed(0x110000)) {
                    // With enough gold the price is taken and the level rises by one, which moves
                    // the next price one entry along costTable. Without enough, state 12 shows a
                    // message; mask 0x20000 cancels back to state 3.
                    if (playerOneSkillsChosen) {
                        if (gold >= costTable[playerOneSkillLevels[skillRow + skillScroll] - 1]) {
                            gold -= costTable[playerOneSkillLevels[skillRow + skillScroll] - 1];
                            playerOneSkillLevels[skillRow + skillScroll]++;
                            screenState = 3;
                        } else {
                            screenState = 12;
                        }
                    } else {
                        if (gold >= costTable[playerTwoSkillLevels[skillRow + skillScroll] - 1]) {
                            gold -= costTable[playerTwoSkillLevels[skillRow + skillScroll] - 1];
                            playerTwoSkillLevels[skillRow + skillScroll]++;
                            screenState = 3;
                        } else {
                            screenState = 12;
                        }
                    }
                }
                break;
            }
            case 14: {
                drawUpgradeScreen(g);
                drawStatusBox(g, 0, 0);
                drawWrappedOutlinedText(GameCore.texts[240], g, 160, panelY + 125, 140, 0xFFFF, 0x452E2B, 65, 0, 0, 320, 240);
                if (GameCore.wasConfirmPressed()) {
                    screenState = 3;
                }
                break;
            }
            case 15: {
                // State 15 draws the confirm panel over the left panel.
                drawLeftPanel(g);
                drawConfirmPanel(g);
                break;
            }
            case 16: {
                // States 16, 17, 19 and 20 are message boxes over a base screen and return to it
                // on confirm: 16 and 20 go back to state 5, while 17 and 19 go back to state 1.
                drawSelectionScreen(g);
                drawStatusBox(g, 0, 0);
                drawWrappedOutlinedText("当前没有灵丹可供使用!", g, 160, panelY + 125, 144, 0xFFFF, 0x452E2B, 65, 0, 0, 320, 240);
                if (GameCore.wasConfirmPressed()) {
                    screenState = 5;
                }
                break;
            }
            case 17: {
                drawItemScreen(g);
                drawStatusBox(g, 0, 0);
                drawWrappedOutlinedText("当前装备仅一件，无法再次穿戴!", g, 160, panelY + 120, 144, 0xFFFF, 0x452E2B, 65, 0, 0, 320, 240);
                if (GameCore.wasConfirmPressed())
                    screenState = 1;
                break;
            }
            case 19: {
                drawItemScreen(g);
                drawStatusBox(g, 0, 0);
                drawWrappedOutlinedText("当前等级不足,无法穿戴!", g, 160, panelY + 125, 144, 0xFFFF, 0x452E2B, 65, 0, 0, 320, 240);
                if (GameCore.wasConfirmPressed()) {
                    screenState = 1;
                }
                break;
            }
            case 20: {
                drawSelectionScreen(g);
                drawStatusBox(g, 0, 0);
                drawWrappedOutlinedText("铜钱不足,修炼失败!", g, 160, panelY + 125, 144, 0xFFFF, 0x452E2B, 65, 0, 0, 320, 240);
                if (GameCore.wasConfirmPressed())
                    screenState = 5;
                break;
            }
            case 21:
            {
                // States 21 and 22 draw a right or detail panel over the left panel; state 23
                // draws an event panel over the item screen.
                drawLeftPanel(g);
                drawRightPanel(g);
                break;
            }
            case 22:
            {
                drawLeftPanel(g);
                drawDetailPanel(g);
                break;
            }
            case 23: {
                drawItemScreen(g);
                drawEventPanel(g);
                break;
            }
            case 24: {
                // State 24, reached by cancelling state 8, draws the selection screen and passes
                // input to handleWeaponInput.
                drawSelectionScreen(g);
                handleWeaponInput();
                break;
            }
        }
    }
}
