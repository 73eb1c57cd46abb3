/*
 * Draws the game's menu, prompt and battle-result screens and applies the experience and item
 * rewards that follow a battle. Each draw method is called once per frame: it paints with fixed
 * 240x320 coordinates, polls key masks through GameCanvas and switches GameCanvas state itself.
 * The result screen calls updateLeftMeter and updateRightMeter every frame to count experience up,
 * while endBattle hands out drops through recordItemEvent and pushes both meters straight to their
 * targets. All state is static and shared: the UI origin, the scroll offset, the cached logo, the
 * meter accumulators and three reward display slots. Item counts are packed into
 * GameCanvas.itemSlots, and consumeItem takes them back out.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 菜单、对话框、战斗结算界面及道具相关逻辑
public final class SaveManager implements TextTable, KeyCodes {
    public static int stageId = 0;
    public static int bannerX = 0;
    public static int dialogState2 = 0;
    public static int pageIndex = 0;
    public static boolean fading;
    public static int cursorSlot;
    static int animFrame = 15;
    static int currentYear;
    static int currentMonth;
    static int currentDay;
    public static boolean twoPlayers = false;
    static int scrollOffset3 = 0;
    static boolean paused;
    static boolean pendingReset;
    /**
     * Only checked against 1 in drawBattleResult: during phase 3 the alternate banner is drawn
     * only while this is at most 1.
     */
    static int resultTimer;
    /**
     * Phase 3 makes the next drawBattleResult frame either close the result screen or restart the
     * stage; endBattle sets it back to 0.
     */
    static int resultPhase;
    static boolean skipRewards;
    static int dialogState;
    /**
     * Painted behind the menu board only when the previous state is 8.
     */
    static Image backgroundImage;
    /**
     * Cursor row in drawTwoChoiceMenu: true puts the cursor on row 0, false on row 1. It moves
     * independently of lastChoiceYes until confirmed.
     */
    private static boolean chooseYes;
    /**
     * Shared by both scroll pages and reset to 0 when either one exits, so the next page opened
     * starts at its top.
     */
    private static int listScroll; // 滚动菜单y坐标
    /**
     * Loaded lazily by drawExitPrompt and drawMoreGamesPrompt and shared between them. Only
     * drawExitPrompt drops it, when backing out.
     */
    private static Image logoImage;
    static boolean restartRequested;
    static boolean restartConfirmed;
    /**
     * Experience already added to the left meter on this result screen. It climbs toward
     * leftTarget, and endBattle zeroes it.
     */
    private static int leftAccum;
    /**
     * Total experience to add on this result screen, recomputed on every updateLeftMeter call as
     * rate times trackScale. It is 0 at the level cap.
     */
    private static int leftTarget;
    /**
     * Set only while endBattle runs updateLeftMeter, so that the whole remaining amount is added
     * in one call.
     */
    private static boolean leftAdvanceAll;
    /**
     * Counts meter steps since the last level-up. Every level-up sets it back to 0, and endBattle
     * zeroes it.
     */
    private static int leftHits;
    private static boolean leftFastMode;
    /**
     * Scratch value shared by both meters for the experience that remains after each simulated
     * level-up.
     */
    private static int tempOffset;
    private static int trackScale;
    private static int rightTarget;
    private static int rightHits;
    private static int rightAccum;
    private static boolean rightAdvanceAll;
    private static boolean rightFastMode;
    /**
     * Three reward display slots pair an id with an amount: choiceOne/rewardCountA,
     * choiceThree/rewardCountB and choiceFive/choiceSix. An id of 0 marks the slot free.
     */
    private static int choiceOne;
    private static int rewardCountA;
    private static int choiceThree;
    private static int rewardCountB;
    private static int choiceFive;
    private static int choiceSix;
    static boolean animating;
    private static int bonusMultiplier; // 奖励乘多少
    static boolean roundOver;
    private static byte[] bonusIdsB;  // 掉落物品id
    private static byte[] bonusChancesB;    // 对应掉落物品id的掉落率
    private static byte[] bonusIdsA;  // 掉落物品id
    private static byte[] bonusChancesA;    // 对应掉落物品id的掉落率
    private static int originX; // 整个UI左上角x坐标
    private static int originY; // 整个UI左上角y坐标
    /**
     * Reduced by consumeItem(41, n) and clamped at 0, never below.
     */
    static int coins;
    /**
     * Set by the sound prompt to 108 plus a random offset just before it switches to state 53.
     */
    static int nextSceneId;
    static int sceneStep;
    private static int screenWidth; // 屏幕宽
    private static int screenHeight; // 屏幕高
    private static Font labelFont;
    /**
     * The committed answer of the yes/no menu and the sound prompt. In drawTwoChoiceMenu it also
     * decides which row gets the highlight colour.
     */
    public static boolean lastChoiceYes;

    // 画"是/否"两项选择菜单
    static void drawTwoChoiceMenu(Graphics g) {
        drawBoardBackground(g);
        // Title graphic, then one radio row per answer. Row i sits 50px below row 0, so the two
        // rows land at originY+100 and +150, the same heights the cursor uses below.
        GameCanvas.actors[77].draw(0, 3, screenWidth / 2 - 40, originY + 35, false, false);
        for (int i = 0; i < 2; i++) {//画两个单选框
            GameCanvas.actors[61].draw(0, 1, originX + 40, originY + 103 + i * 50, false, false);
            GameCanvas.actors[63].draw(0, 12, originX + 40, originY + 100 + i * 50, false, false);
            // The first colour goes to row 0 when lastChoiceYes is true and to row 1 when it is
            // false. The highlight therefore follows the committed answer, not the moving cursor.
            drawWrappedText(GameCanvas.nameTable[198], g, screenWidth / 2 - 30, originY + 110 + i * 50, 240, lastChoiceYes ? i == 0 ? 65280 : 16742208 : i == 1 ? 65280 : 16742208, 4533803, 17, 0, 0, 240, 320);
            drawWrappedText(i == 0 ? GameCanvas.nameTable[199] : GameCanvas.nameTable[200], g, screenWidth / 2 + 20, originY + 110 + i * 50, 240, lastChoiceYes ? i == 0 ? 65280 : 16742208 : i == 1 ? 65280 : 16742208, 4533803, 17, 0, 0, 240, 320);
        }
        if (chooseYes) // 选中"是"
            GameCanvas.actors[67].draw(0, 16, originX + 138, originY + 100, false, false);
        else
            GameCanvas.actors[67].draw(0, 16, originX + 138, originY + 150, false, false);

        // Key mask 3 flips the cursor row. Confirming copies the cursor into lastChoiceYes and
        // starts or stops music, but the menu stays open until the back mask 131072 is pressed.
        if (GameCanvas.isKeyHeld(3)) {
            chooseYes = !chooseYes;
        } else if (GameCanvas.isKeyHeld(1114112)) { //确定
            if (chooseYes) {
                lastChoiceYes = true;
                playMusic(-1);
            } else {
                lastChoiceYes = false;
                stopMusic();
            }
        } else if (GameCanvas.isKeyHeld(131072)) {
            GameCanvas.changeState(GameCanvas.previousState);
        }
        // Drawn last, after the input has been handled for this frame.
        drawShopScreen(g);
    }

    // 画菜单背景面板
    private static void drawBoardBackground(Graphics g) {
        // State 8 is the only caller that gets the saved background image underneath. Other
        // callers keep whatever the frame already holds.
        if (GameCanvas.previousState == 8) {
            g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        clipScreen(g);
        // Tiles 8 columns 21px apart by 13 rows 16px apart (j << 4). The tiles start at
        // originX+16, originY+28, and the last tile sits at +163, +220.
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 13; j++) {
                GameCanvas.actors[63].draw(0, 0, originX + 16 + i * 21, originY + 28 + (j << 4), false, false);
            }
        }
        GameCanvas.actors[61].draw(0, 2, originX + 18, originY + 28, false, false);
        GameCanvas.actors[63].draw(0, 1, originX, originY, false, false);
    }

    // 画可上下翻动的文字页面
    static void drawScrollMenuA(Graphics g) {
        drawBoardBackground(g);
        drawShopScreen(g);
        GameCanvas.actors[77].draw(0, 0, screenWidth / 2 - 38, originY + 35, false, false);
        // The value returned by drawWrappedText sets the scroll limits below. The text is drawn at
        // listScroll below originY+70, so changing listScroll moves the whole block.
        int i = drawWrappedText(GameCanvas.nameTable[98], g, screenWidth / 2, originY + 70 + listScroll, 140, 65535, 4533803, 17, 0, originY + 70, 240, 160);

        // 画上下箭头
        GameCanvas.actors[67].draw(0, 11, screenWidth / 2 + 70, originY + 75 + GameCanvas.stateFrames % 4 / 2, false, false);
        GameCanvas.actors[67].draw(0, 9, screenWidth / 2 + 70, originY + 200 + GameCanvas.stateFrames % 4 / 2, false, false);
        // 翻动页面, 到头后从另一端继续
        if (GameCanvas.hasKeyBit(2)) {
            // Each frame with key bit 2 set moves the text up 5px. Once the text passes -(i-40) it
            // wraps to 160 and re-enters from the bottom. For example, with i = 300 the wrap
            // happens just past -260.
            if ((listScroll -= 5) < -(i - 40)) // 向下运动和最低处对比
                listScroll = 160;
        } else
            if (GameCanvas.hasKeyBit(1)) {  // 向上运动和最高处对比
                // The opposite wrap: moving down past 160 jumps to -(i-40), so the page loops in
                // both directions.
                if ((listScroll += 5) > 160)
                    listScroll = -(i - 40);
            } else
                if (GameCanvas.isKeyHeld(196608)) {
                    GameCanvas.changeState(GameCanvas.previousState); // 按键退出
                    listScroll = 0;
                }
    }

    // 画自动滚动的文字页面
    static void drawScrollMenuB(Graphics g) {
        drawBoardBackground(g);
        GameCanvas.actors[77].draw(0, 1, screenWidth / 2 - 38, originY + 35, false, false);
        int i = drawWrappedText(GameCanvas.nameTable[96], g, screenWidth / 2, originY + 70 + listScroll, 160, 65535, 4533803, 17, 0, originY + 70, 240, 140);
        // Auto-scrolls 3px per frame with no key needed. The restart at 320 happens once the
        // offset drops below -(i+165); with i = 200 that is below -365, so the text has fully left
        // the area first.
        if ((listScroll -= 3) < -(i + 165))
            listScroll = 320;
        drawShopScreen(g);

        if (GameCanvas.isKeyHeld(196608)) {
            GameCanvas.changeState(GameCanvas.previousState);
            listScroll = 0;
        }
    }

    //画退出确认页面
    public static void drawExitPrompt(Graphics g) {
        // Black full-screen fill with the logo centred and three fixed text lines over it.
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(16777215);
        String wordOne = "您确定要访问";
        String wordTwo = "游戏频道并退";
        String wordThree = "出游戏吗？";
        try {
            // Loaded once and cached. If loading throws, Debug.report runs and the frame still
            // draws the text and buttons without the logo.
            if(logoImage == null) {
                logoImage = Image.createImage("/logo/last.png");
            }
            g.drawImage(logoImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
        } catch(IOException e) {
            Debug.report();
        }
        g.drawString(wordOne, 120, 115, Graphics.HCENTER | Graphics.TOP);
        g.drawString(wordTwo, 120, 139, Graphics.HCENTER | Graphics.TOP);
        g.drawString(wordThree, 120, 160, Graphics.HCENTER | Graphics.TOP);
        paintButtons();
        // Key mask 65536 asks the platform to open the built-in address and then exits the app,
        // even if the request threw.
        if(GameCanvas.isKeyHeld(65536)) {
            String messageOne = "http://gameportal.example/";
            String messageTwo = "gamecms/go/jpgd";
            try {
                Midlet.instance.platformRequest(messageOne+messageTwo);
            } catch(Exception e) {
                Debug.report();
            }
            GameCanvas.exitApp();
        }
        else if(GameCanvas.isKeyHeld(131072)) {
            logoImage = null;
            GameCanvas.changeState(8);
        }
    }

    /**
     * Same black logo screen as drawExitPrompt, but it draws its own two soft-key labels instead
     * of calling paintButtons. Mask 65536 opens the address and exits, while mask 131072 calls
     * quitApp instead of returning to a state. The cached logo is kept.
     */
    static void drawMoreGamesPrompt(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(16777215);
        String wordOne = "更多精彩游戏";
        String wordTwo = "尽在游戏频道";
        String wordThree = "wap.gamesite.example";
        try {
            if(logoImage == null) {
                logoImage = Image.createImage("/logo/last.png");
            }
            g.drawImage(logoImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
        } catch(IOException e) {
            Debug.report();
        }
        g.drawString(wordOne, 120, 115, Graphics.HCENTER | Graphics.TOP);
        g.drawString(wordTwo, 120, 139, Graphics.HCENTER | Graphics.TOP);
        g.drawString(wordThree, 120, 160, Graphics.HCENTER | Graphics.TOP);
        g.drawString("确定", 3, 320, Graphics.LEFT | Graphics.BOTTOM);
        g.drawString("退出", screenWidth - 3, 320, Graphics.RIGHT | Graphics.BOTTOM);
        if(GameCanvas.isKeyHeld(65536)) {
            String messageOne = "http://gameportal.example/";
            String messageTwo = "gamecms/go/jpgd";
            try {
                Midlet.instance.platformRequest(messageOne+messageTwo);
            } catch(Exception e) {
                Debug.report();
            }
            GameCanvas.exitApp();
        } else if(GameCanvas.isKeyHeld(131072)) {
            GameCanvas.quitApp();
        }
    }

    static void drawExitConfirm(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        drawWrappedText(GameCanvas.nameTable[224], g, 120, 145, 240, 16777215, 0, 17, 0, 0, 240, 320);
        paintButtons();
        // Quitting returns at once, so the back test is never also applied in the same frame.
        if (GameCanvas.isKeyHeld(1114112)) {
            GameCanvas.quitApp();
            return;
        }
        if (GameCanvas.isKeyHeld(131072)) {
            GameCanvas.changeState(GameCanvas.previousState);
        }
    }

    static void drawNetworkPrompt(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        drawWrappedText("联网并退出游戏是否继续?", g, 120, 145, 240, 16777215, 0, 17, 0, 0, 240, 320);
        // Here mask 1114112 goes back to previousState and mask 131072 moves on to state 33, the
        // opposite roles from drawExitConfirm. No soft-key labels are drawn.
        if (GameCanvas.isKeyHeld(1114112)) {
            GameCanvas.changeState(GameCanvas.previousState);
            return;
        }
        if (GameCanvas.isKeyHeld(131072)) {
            GameCanvas.changeState(33);
        }
    }

    // 询问是否开启声音
    public static void drawSoundPrompt(Graphics g) {
        g.setClip(0, 0, 240, 320);
        // Gradient background with the 是/否 labels in the bottom corners and three wrapped lines of
        // prompt text.
        drawGradientRect(g, 0, 0, screenWidth, screenHeight, 16566990, 10442620);
        drawLabel("是", 5, screenHeight - 5, 68, true, g, 0, 16777215, labelFont);
        drawLabel("否", screenWidth - 5, screenHeight - 5, 72, true, g, 0, 16777215, labelFont);
        drawWrappedText(GameCanvas.nameTable[118], g, 120, 100, 240, 0, 16777215, 17, 0, 0, 240, 320);
        drawWrappedText(GameCanvas.nameTable[119], g, 120, 128, 240, 0, 16777215, 17, 0, 0, 240, 320);
        drawWrappedText(GameCanvas.nameTable[120], g, 120, 150, 240, 0, 16777215, 17, 0, 0, 240, 320);
        // Both answers pick the next scene as 108 plus randomInt(0, 9), clear sceneStep and switch
        // to state 53. Only the yes branch starts music.
        if (GameCanvas.isKeyHeld(1114112)) {
            lastChoiceYes = true;
            playMusic(-1);
            nextSceneId = 108 + GameCanvas.randomInt(0, 9);
            sceneStep = 0;
            GameCanvas.changeState(53);
            return;
        }
        if (GameCanvas.isKeyHeld(131072)) {
            lastChoiceYes = false;
            nextSceneId = 108 + GameCanvas.randomInt(0, 9);
            sceneStep = 0;
            GameCanvas.changeState(53);
        }
    }

    // 画战斗结算界面
    public static void drawBattleResult(Graphics g) {
        if (resultPhase == 3) {
            // Without a restart, this repeats endBattle's close-out except for the drops and the
            // instant meter fill, then returns without drawing.
            if (!restartRequested) {
                GameCanvas.setMode(1);
                GameCanvas.changeState(9);
                Actor.leftActor.busy = false;
                Actor.leftActor.state = 8;
                Actor.leftActor.setAnimation(1, 2, 0, 0);
                skipRewards = false;
                rightHits = 0;
                rightAccum = 0;
                leftHits = 0;
                leftAccum = 0;
                finishBattle();
                resultPhase = 0;
                return;
            }
            // Restart path: both restart flags are cleared and the round and stage are reloaded.
            // resultPhase stays 3 and the method falls through, so this frame still draws the
            // scene and the phase-3 banner.
            GameCanvas.setMode(1);
            restartRequested = false;
            restartConfirmed = false;
            GameCanvas.changeState(9);
            Actor.leftActor.busy = false;
            Actor.leftActor.state = 8;
            Actor.leftActor.setAnimation(1, 2, 0, 0);
            skipRewards = false;
            rightHits = 0;
            rightAccum = 0;
            leftHits = 0;
            leftAccum = 0;
            resetRound();
            reloadStage();
        }
        drawBattleScene(g, 0, 0);
        // A meter only advances while its actor's current[0] is non-zero. The right meter also
        // needs twoPlayers.
        if (Actor.leftActor.current[0] != 0) {
            updateLeftMeter();
        }
        if (twoPlayers && Actor.rightActor.current[0] != 0) {
            updateRightMeter();
        }
        if (resultPhase == 3) {
            if (resultTimer <= 1) {
                GameCanvas.actors[75].draw(0, 1, screenWidth / 2 - 36, originY + 115, false, false);
            }
        } else {
            GameCanvas.actors[75].draw(0, 0, screenWidth / 2 - 36, originY + 90, false, false);
            GameCanvas.actors[58].draw(0, 0, screenWidth / 2 - 60, screenHeight / 2 - 12, false, false);
            GameCanvas.actors[67].draw(0, 26, screenWidth / 2 - 75, screenHeight / 2 - 8, false, false);
            // 经验条按比例裁剪, 有经验时至少显示1像素
            g.setClip(screenWidth / 2 - 64 + (26 * Actor.leftExp / Actor.leftNeeded == 0 && Actor.leftExp > 0 ? 1 : 26 * Actor.leftExp / Actor.leftNeeded), 0, 26, 320);
            // The bar sprite is drawn twice 2px apart, the second flipped, under the same clip.
            GameCanvas.actors[67].drawClipped(0, 14, screenWidth / 2 - 52, screenHeight / 2 - 6, false, false, false);
            GameCanvas.actors[67].drawClipped(0, 14, screenWidth / 2 - 50, screenHeight / 2 - 6, true, false, false);
            // Shown as current exp, a separator sprite, then required exp.
            drawNumber(Actor.leftExp, 10, screenWidth / 2 - 55, screenHeight / 2 + 3, 72, g);
            GameCanvas.actors[69].draw(0, 20, screenWidth / 2 - 54, screenHeight / 2 + 3, false, false);
            drawNumber(Actor.leftNeeded, 10, screenWidth / 2 - 49, screenHeight / 2 + 3, 68, g);
            if (twoPlayers) {
                GameCanvas.actors[44].draw(0, 0, screenWidth / 2 + 55, 150, false, false);
                GameCanvas.actors[67].draw(0, 26, screenWidth / 2 + 24, screenHeight / 2 - 8, false, false);
                // The right player's bar uses the same formula, shifted 99px to the right of the
                // left one.
                g.setClip(screenWidth / 2 + 35 + (26 * Actor.rightExp / Actor.rightNeeded == 0 && Actor.rightExp > 0 ? 1 : 26 * Actor.rightExp / Actor.rightNeeded), 0, 26, 320);
                GameCanvas.actors[67].drawClipped(0, 14, screenWidth / 2 + 47, screenHeight / 2 - 6, false, false, false);
                GameCanvas.actors[67].drawClipped(0, 14, screenWidth / 2 + 49, screenHeight / 2 - 6, true, false, false);
                drawNumber(Actor.rightExp, 10, screenWidth / 2 + 45, screenHeight / 2 + 3, 72, g);
                GameCanvas.actors[69].draw(0, 20, screenWidth / 2 + 46, screenHeight / 2 + 3, false, false);
                drawNumber(Actor.rightNeeded, 10, screenWidth / 2 + 51, screenHeight / 2 + 3, 68, g);
                GameCanvas.actors[67].draw(0, 18, screenWidth / 2 + 35, screenHeight / 2 + 12, false, false);
                drawNumber(rightTarget, 10, screenWidth / 2 + 51, screenHeight / 2 + 14, 68, g);
            }
            GameCanvas.actors[67].draw(0, 18, screenWidth / 2 - 65, screenHeight / 2 + 12, false, false);
            drawNumber(leftTarget, 10, screenWidth / 2 - 49, screenHeight / 2 + 14, 68, g);
        }
        // Key mask 1048576 skips the rest of the count-up by settling everything at once through
        // endBattle.
        if (GameCanvas.isKeyHeld(1048576)) {
            endBattle();
        }
    }

    // 结束战斗: 发放奖励并立即结算经验
    static void endBattle() {
        GameCanvas.setMode(1);
        GameCanvas.changeState(9);
        Actor.leftActor.busy = false;
        Actor.leftActor.state = 8;
        Actor.leftActor.setAnimation(1, 2, 0, 0);
        Actor.inBattle = false;
        drops: {
            // Drops are skipped when skipRewards is set or on stages 36 and 49. Coins always come
            // first, as item 41 with Actor.coinReward.
            if (!skipRewards && stageId != 36 && stageId != 49) {
                recordItemEvent(41, Actor.coinReward, null);
                // 最多掉落两件物品
                int dropped = 0;
                // Table A is rolled first, then table B, with at most two drops across both. The
                // labelled break leaves the whole block, so table B is not rolled once A has given
                // two items.
                for (int i = 0; i < bonusIdsA.length; i++) {
                    Math.abs(GameCanvas.random.nextInt());
                    // Java's % takes the sign of the dividend, so a non-negative draw gives a roll
                    // of 0..98. An item drops when the roll is below its chance byte: chance 0
                    // never drops, and 99 or more always does.
                    if (Math.abs(GameCanvas.random.nextInt()) % -99 < bonusChancesA[i]) {
                        // Each drop is bonusMultiplier copies of the item.
                        recordItemEvent(bonusIdsA[i], 1 * bonusMultiplier, null);
                        if (++dropped >= 2) {
                            break drops;
                        }
                    }
                }
                for (int i = 0; i < bonusIdsB.length; i++) {
                    GameCanvas.randomInt(0, 100);
                    if (Math.abs(GameCanvas.random.nextInt()) % -99 < bonusChancesB[i]) {
                        recordItemEvent(bonusIdsB[i], 1 * bonusMultiplier, null);
                        if (++dropped >= 2) {
                            break;
                        }
                    }
                }
            }
        }
        skipRewards = false;
        // If a meter is still short of its target, one call with both flags set adds everything
        // left at once. The flags are then cleared so later per-frame calls count up normally
        // again.
        if (Actor.leftActor.current[0] != 0 && leftAccum < leftTarget) {
            leftFastMode = true;
            leftAdvanceAll = true;
            updateLeftMeter();
            leftFastMode = false;
            leftAdvanceAll = false;
        }
        if (twoPlayers && Actor.rightActor.current[0] != 0 && rightAccum < rightTarget) {
            rightFastMode = true;
            rightAdvanceAll = true;
            updateRightMeter();
            rightFastMode = false;
            rightAdvanceAll = false;
        }
        // Clearing the accumulators and step counters lets the next result screen start its
        // count-up from zero.
        rightHits = 0;
        rightAccum = 0;
        leftHits = 0;
        leftAccum = 0;
        finishBattle();
        resultPhase = 0;
    }

    private static void updateLeftMeter() {
        // At the level cap of 40, exp is pinned equal to the requirement (a full bar) and the
        // target is 0, so nothing more accrues; only leftHits keeps counting.
        if (Actor.leftLevel >= 40) {
            Actor.leftLevel = 40;
            // Requirements come from every eighth table entry, (level << 3) - 1: level 1 reads
            // index 7 and level 40 reads index 319.
            Actor.leftExp = Actor.leftNeeded = GameCanvas.unitHpTable[(Actor.leftLevel << 3) - 1];
            leftTarget = 0;
            leftHits++;
            return;
        }
        Actor.leftNeeded = GameCanvas.unitHpTable[(Actor.leftLevel << 3) - 1];
        leftTarget = Actor.rate * trackScale;
        if (leftAccum < leftTarget) {
            if (leftFastMode) {
                // Clears overflow already sitting in exp. Each pass levels up, keeps exp minus the
                // old requirement and refills current[0..1] from start[0..1]. It stops once what
                // remains is below the new requirement.
                if (Actor.leftExp >= Actor.leftNeeded) {
                    tempOffset = Actor.leftExp + leftTarget - leftAccum;
                    while (tempOffset >= Actor.leftNeeded) {
                        leftHits = 0;
                        if (Actor.leftLevel >= 40) {
                            Actor.leftLevel = 40;
                        } else {
                            Actor.leftLevel++;
                        }
                        tempOffset = Actor.leftExp - Actor.leftNeeded;
                        updateSpriteA();
                        Actor.leftNeeded = GameCanvas.unitHpTable[(Actor.leftLevel << 3) - 1];
                        Actor.leftActor.current[0] = Actor.leftActor.start[0];
                        Actor.leftActor.current[1] = Actor.leftActor.start[1];
                        Actor.leftExp = tempOffset;
                    }
                }

                // Adds the whole pending amount, target minus accum, in one go. With exp 50, need
                // 100, target 300 and accum 60, tempOffset is 290. If the table then gives needs
                // of 120 and 150, the loop goes 290, 190, 70, gaining two levels and leaving exp
                // 70. accum = target then stops further gains.
                if (leftAdvanceAll) {
                    tempOffset = Actor.leftExp + leftTarget - leftAccum;
                    while (tempOffset >= Actor.leftNeeded) {
                        leftHits = 0;
                        if (Actor.leftLevel >= 40) {
                            Actor.leftLevel = 40;
                        } else {
                            Actor.leftLevel++;
                        }
                        tempOffset -= Actor.leftNeeded;
                        updateSpriteA();
                        Actor.leftNeeded = GameCanvas.unitHpTable[(Actor.leftLevel << 3) - 1];
                        Actor.leftActor.current[0] = Actor.leftActor.start[0];
                        Actor.leftActor.current[1] = Actor.leftActor.start[1];
                        Actor.leftExp = tempOffset;
                    }
                    Actor.leftExp = tempOffset;
                    leftAccum = leftTarget;
                }
                // In fast mode the per-frame step below never runs.
                return;
            }
            // 逐帧增加经验, 差距越大步长越大
            if (GameCanvas.gameState == 17) {
                if (leftTarget - leftAccum > 100) {
                    Actor.leftExp += 20;
                    leftAccum += 20;
                    leftHits++;
                } else if (leftTarget - leftAccum >= 10) {
                    Actor.leftExp += 10;
                    leftAccum += 10;
                    leftHits++;
                } else {
                    Actor.leftExp += 2;
                    leftAccum += 2;
                    leftHits++;
                }
            }

            // After each step, exp is carried through as many level-ups as it covers, leaving the
            // excess as the new exp.
            if (Actor.leftExp >= Actor.leftNeeded) {
                while (Actor.leftExp >= Actor.leftNeeded) {
                    leftHits = 0;
                    if (Actor.leftLevel >= 40) {
                        Actor.leftLevel = 40;
                    } else {
                        Actor.leftLevel++;
                    }
                    Actor.leftExp -= Actor.leftNeeded;
                    updateSpriteA();
                    Actor.leftNeeded = GameCanvas.unitHpTable[(Actor.leftLevel << 3) - 1];
                    Actor.leftActor.current[0] = Actor.leftActor.start[0];
                    Actor.leftActor.current[1] = Actor.leftActor.start[1];
                }
            }
        }
    }

    /**
     * Levels up for as long as exp covers the requirement, without any target or accumulator;
     * recordItemEvent calls it after item 42. Exp is clamped at 0 after each subtraction.
     */
    private static void flushLeftMeter() {
        while (Actor.leftExp >= Actor.leftNeeded) {
            if (Actor.leftLevel >= 40) {
                Actor.leftLevel = 40;
            } else {
                Actor.leftLevel++;
            }
            if ((Actor.leftExp -= Actor.leftNeeded) < 0) {
                Actor.leftExp = 0;
            }
            updateSpriteA();
            Actor.leftNeeded = GameCanvas.unitHpTable[(Actor.leftLevel << 3) - 1];
            Actor.leftActor.current[0] = Actor.leftActor.start[0];
            Actor.leftActor.current[1] = Actor.leftActor.start[1];
        }
    }

    /**
     * Mirror of updateLeftMeter for the second player. It reads unitMpTable instead of
     * unitHpTable, calls updateSpriteB, and shares tempOffset with the left meter.
     */
    private static void updateRightMeter() {
        if (Actor.rightLevel >= 40) {
            Actor.rightLevel = 40;
            Actor.rightExp = Actor.rightNeeded = GameCanvas.unitMpTable[(Actor.rightLevel << 3) - 1];
            rightTarget = 0;
            rightHits++;
            return;
        }
        Actor.rightNeeded = GameCanvas.unitMpTable[(Actor.rightLevel << 3) - 1];
        rightTarget = Actor.rate * trackScale;
        if (rightAccum < rightTarget) {
            // Same two fast-mode loops as the left meter: first clear existing overflow, then,
            // when advance-all is set, add the remaining target at once and mark it reached.
            if (rightFastMode) {
                if (Actor.rightExp >= Actor.rightNeeded) {
                    tempOffset = Actor.rightExp + rightTarget - rightAccum;
                    while (tempOffset >= Actor.rightNeeded) {
                        rightHits = 0;
                        if (Actor.rightLevel >= 40) {
                            Actor.rightLevel = 40;
                        } else {
                            Actor.rightLevel++;
                        }
                        tempOffset = Actor.rightExp - Actor.rightNeeded;
                        updateSpriteB();
                        Actor.rightNeeded = GameCanvas.unitMpTable[(Actor.rightLevel << 3) - 1];
                        Actor.rightActor.current[0] = Actor.rightActor.start[0];
                        Actor.rightActor.current[1] = Actor.rightActor.start[1];
                        Actor.rightExp = tempOffset;
                    }
                }

                if (rightAdvanceAll) {
                    tempOffset = Actor.rightExp + rightTarget - rightAccum;
                    while (tempOffset >= Actor.rightNeeded) {
                        rightHits = 0;
                        if (Actor.rightLevel >= 40) {
                            Actor.rightLevel = 40;
                        } else {
                            Actor.rightLevel++;
                        }
                        tempOffset -= Actor.rightNeeded;
                        updateSpriteB();
                        Actor.rightNeeded = GameCanvas.unitMpTable[(Actor.rightLevel << 3) - 1];
                        Actor.rightActor.current[0] = Actor.rightActor.start[0];
                        Actor.rightActor.current[1] = Actor.rightActor.start[1];
                        Actor.rightExp = tempOffset;
                    }
                    Actor.rightExp = tempOffset;
                    rightAccum = rightTarget;
                }
                return;
            }
            // Same per-frame step sizes as the left meter (20, 10 or 2), again only in state 17.
            if (GameCanvas.gameState == 17) {
                if (rightTarget - rightAccum > 100) {
                    Actor.rightExp += 20;
                    rightAccum += 20;
                    rightHits++;
                } else if (rightTarget - rightAccum >= 10) {
                    Actor.rightExp += 10;
                    rightAccum += 10;
                    rightHits++;
                } else {
                    Actor.rightExp += 2;
                    rightAccum += 2;
                    rightHits++;
                }
            }

            if (Actor.rightExp >= Actor.rightNeeded) {
                while (Actor.rightExp >= Actor.rightNeeded) {
                    rightHits = 0;
                    if (Actor.rightLevel >= 40) {
                        Actor.rightLevel = 40;
                    } else {
                        Actor.rightLevel++;
                    }
                    Actor.rightExp -= Actor.rightNeeded;
                    updateSpriteB();
                    Actor.rightNeeded = GameCanvas.unitMpTable[(Actor.rightLevel << 3) - 1];
                    Actor.rightActor.current[0] = Actor.rightActor.start[0];
                    Actor.rightActor.current[1] = Actor.rightActor.start[1];
                }
            }
        }
    }

    // 获得道具, 并记录到最多三个奖励显示槽
    public static void recordItemEvent(int itemId, int amount, String s) {
        // Ids above 41 are echoed to the console before handling.
        if (itemId > 41)
            System.out.println(new StringBuffer().append("id===").append(itemId).toString());
        // Item 42 goes through addItem and is shown in the first free slot with marker 40. It then
        // settles any pending left-meter level-ups and returns without touching itemSlots.
        if (itemId == 42) {
            GameCanvas.addItem(itemId, amount);
            if (choiceOne == 0) {
                choiceOne = 40;
                rewardCountA = amount;
            } else
                if (choiceThree == 0) {
                    choiceThree = 40;
                    rewardCountB = amount;
                } else
                    if (choiceFive == 0) {
                        choiceFive = 40;
                        choiceSix = amount;
                    }
            animating = true;
            flushLeftMeter();
            return;
        }
        // Item 41, the coin reward from endBattle, is shown with marker 39 and also returns before
        // the itemSlots update.
        if (itemId == 41) {
            GameCanvas.addItem(itemId, amount);
            if (choiceOne == 0) {
                choiceOne = 39;
                rewardCountA = amount;
            } else
                if (choiceThree == 0) {
                    choiceThree = 39;
                    rewardCountB = amount;
                } else
                    if (choiceFive == 0) {
                        choiceFive = 39;
                        choiceSix = amount;
                    }
            animating = true;
            return;
        }
        // A zero id with a zero amount is ignored entirely, with no animation or storage.
        if (itemId == 0 && amount == 0)
            return;
        animating = true;
        // A repeated id stacks into the slot that already shows it. A new id takes the first slot
        // whose id and amount are both 0, but only if the amount is positive. When all three slots
        // show other ids, nothing is displayed, but the item is still stored below.
        if (choiceOne == 0 && rewardCountA == 0 && amount > 0) {
            choiceOne = itemId;
            rewardCountA = amount;
        } else
            if (choiceOne == itemId)
                rewardCountA += amount;
            else
                if (choiceThree == 0 && rewardCountB == 0 && amount > 0) {
                    choiceThree = itemId;
                    rewardCountB = amount;
                } else
                    if (choiceThree == itemId)
                        rewardCountB += amount;
                    else
                        if (choiceFive == 0 && choiceSix == 0 && amount > 0) {
                            choiceFive = itemId;
                            choiceSix = amount;
                        } else
                            if (choiceFive == itemId)
                                choiceSix += amount;
        int slot;
        // Lookups pass itemId + 1, while the stored low byte is itemId; consumeItem follows the
        // same convention. When no slot matches, the loop leaves freeItemSlot on the highest-index
        // empty slot of the 40. If none is empty, the earlier value is kept.
        if ((slot = GameCanvas.findItemIndex(itemId + 1)) == -1) {
            for (int i = 0; i < 40; i++)
                if (GameCanvas.itemSlots[i] == 0)
                    GameCanvas.freeItemSlot = i;

            // Slots pack the id in the low 8 bits and the count above. An existing 773 (id 5,
            // count 3) plus 2 becomes 5 + (5 << 8) = 1285; an empty slot simply becomes itemId +
            // (amount << 8).
            GameCanvas.itemSlots[GameCanvas.freeItemSlot] = itemId + ((((GameCanvas.itemSlots[GameCanvas.freeItemSlot] >> 8) + amount) << 8));
        } else {
            GameCanvas.itemSlots[slot] = itemId + ((((GameCanvas.itemSlots[slot] >> 8) + amount) << 8));
        }
        compactCells();
    }

    // 使用道具
    static void consumeItem(int itemId, int amount) {
        // Non-positive amounts change nothing.
        if (amount <= 0)
            return;
        if (itemId == 41) {
            // Coins are clamped rather than going negative: 5 coins minus 8 leaves 0.
            coins = coins - amount < 0 ? 0 : coins - amount;
            return;
        }
        // While Region.values[0] is at most 7, items whose itemId - 1 is listed in bonusIdsA are
        // never consumed.
        if (Region.values[0] <= 7) {
            for (int i = 0; i < bonusIdsA.length; i++) {
                if (itemId - 1 == bonusIdsA[i]) {
                    return;
                }
            }
        }
        int slot = GameCanvas.findItemIndex(itemId);
        // The count is only reduced if it covers the amount; otherwise the slot is left as it was.
        // For example, slot 773 (id 5, count 3) consumed by 2 becomes 5 + (1 << 8) = 261.
        if (GameCanvas.itemSlots[slot] >> 8 >= amount) {
            GameCanvas.itemSlots[slot] = itemId - 1 + ((((GameCanvas.itemSlots[slot] >> 8) - amount) << 8));
        }
    }
}
