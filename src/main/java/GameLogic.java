/*
 * Runs a shop screen and the effects of its purchases, and keeps a small purchase record in a byte
 * buffer. drawMenu paints the item list each frame and reads keys. An unowned pick is handed to
 * setPendingPurchase and the canvas moves to state 60, while onItemAction applies the chosen
 * action once it is confirmed or declined, then switches canvas state. Owned items are bits in
 * trackStep, which saveState writes with the unlock flags and scales into GameCanvas.saveBuffer,
 * and loadState reads back in the same order. All state is static and shared by these calls.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameLogic implements TextTable, KeyListener {

    public static int menuState = 0;
    public static int subState = 0;
    public static int scrollOffset = 0;
    public static int tickCount = 0;
    public static boolean paused;
    public static int stageIndex;
    public static boolean hasPartner = false;
    static int transitionTimer = 0;
    static boolean redrawRequested;
    private static int shopItemIndex;
    static boolean soundEnabled;
    /**
     * Set to 2 by action 3 and stored by saveState.
     */
    private static int trackScale;
    private static int noticeItem;
    private static int noticeCount;
    private static int noticeTimer;
    private static int noticeOffset;
    private static int noticeStep;
    private static int noticeFrame;
    static boolean noticeActive;
    private static int bonusMultiplier;
    static boolean gameActivated;
    private static boolean extraUnlocked;
    static int coins;
    static int trackTarget;
    static int trackTimer;
    private static Font font;
    /**
     * Bit mask of owned shop items: bit n set means item id n is owned. drawMenu tests it, and
     * actions 3 and 4 set bits 3 and 4.
     */
    private static int trackStep;
    private static boolean messageVisible;
    /**
     * Reset to 0 each time a purchase confirmation (state 60) is opened.
     */
    private static int confirmCursor;

    // 商店中列出的物品编号
    private static int[] levelSteps;

    // 物品购买确认后的处理，value 表示是否确认
    private static void onItemAction(int action, boolean value) {
        // action picks the effect and value says whether it was accepted. Every case but default
        // ends by switching canvas state, even when declined, so the confirmation screen is left.
        switch (action) {
            case 0:
                if (value) {
                    gameActivated = true;
                    // Refreshes GameCanvas.saveBuffer with the new flag before writeAuxRecord(1)
                    // is called.
                    saveState();
                    GameCanvas.writeAuxRecord(1);
                    GameCanvas.changeState(20);
                    GameCanvas.captureState();
                } else {
                    returnToMenu();
                }
                break;

            case 1:
                if (value) {
                    Party.leader.setState(0);
                    syncPositions();
                    recordItemEvent(1, 20, null);
                    // Clears every notice field so a notice in progress stops and any later one
                    // starts from zero.
                    noticeActive = false;
                    noticeItem = 0;
                    noticeCount = 0;
                    noticeTimer = 0;
                    noticeOffset = 0;
                    noticeStep = 0;
                    noticeFrame = 0;
                    // The partner is only touched when hasPartner is set.
                    if (hasPartner) {
                        Party.partner.setState(0);
                        syncDialogPositions();
                    }
                    GameCanvas.changeState(9);
                } else {
                    GameCanvas.changeState(10);
                }
                break;

            case 2:
                if (value) {
                    recordItemEvent(1, 2, null);
                }
                GameCanvas.changeState(9);
                break;

            case 3:
                if (value) {
                    trackScale = 2;
                    coins += 10000;
                    // Marks bit 3, the mask drawMenu tests with 1 << item id, so a list entry with
                    // id 3 then shows the already-bought message instead of a new purchase.
                    trackStep |= 1 << 3;
                    saveState();
                    GameCanvas.writeAuxRecord(1);
                }
                GameCanvas.changeState(63);
                break;

            case 4:
                if (value) {
                    bonusMultiplier = 2;
                    coins += 10000;
                    trackStep |= 1 << 4;
                    saveState();
                    GameCanvas.writeAuxRecord(1);
                }
                GameCanvas.changeState(63);
                break;

            case 5:
                if (value) {
                    // coins is not among the fields saveState writes.
                    coins += 50000;
                }
                GameCanvas.changeState(63);
                break;

            case 6:
                // 两项数值各加 5，上限 40
                if (value) {
                    // Each value is capped at 40. For example, hp 37 becomes 42, which is then
                    // capped to 40, and mp 10 becomes 15.
                    Party.hp = Party.hp + 5 >= 40 ? 40 : Party.hp + 5;
                    Party.mp = Party.mp + 5 >= 40 ? 40 : Party.mp + 5;

                    // Refreshes both sprites and their positions so the new values show at once.
                    updateSpriteA();
                    updateSpriteB();
                    syncPositions();
                    syncDialogPositions();
                }
                GameCanvas.changeState(63);
                break;

            case 7:
                if (value) {
                    recordItemEvent(5, 20, null);
                    recordItemEvent(6, 20, null);
                    recordItemEvent(7, 20, null);
                    recordItemEvent(8, 20, null);
                    recordItemEvent(9, 20, null);

                    // 重置提示状态
                    noticeActive = false;
                    noticeItem = 0;
                    noticeCount = 0;
                    noticeTimer = 0;
                    noticeOffset = 0;
                    noticeStep = 0;
                    noticeFrame = 0;
                }
                GameCanvas.changeState(63);
                break;

            case 8:
                if (value) {
                    extraUnlocked = true;
                    GameData.state[1] = 8;
                    saveState();
                    GameCanvas.writeAuxRecord(1);
                }

                // 108 加上 0-9 的随机值
                trackTarget = 108 + GameCanvas.randomInt(0, 9);
                // Cleared so state 22 counts toward the fresh target from zero.
                trackTimer = 0;

                GameCanvas.changeState(22);
                break;

            default:
                break;
        }
    }

    // 商店界面绘制与按键处理
    public static void drawMenu(Graphics g) {
        // 1. 背景渲染
        g.setClip(0, 0, 240, 320);
        // Repainted in full each frame, so nothing from the previous state's frame stays on
        // screen.
        fillGradient(g, 0, 0, 240, 320, 0x0000AEFF, 0x00C5F9FF);

        // 2. 物品列表渲染
        for (int i = 0; i < levelSteps.length; i++) {
            g.setClip(0, 0, 240, 320);
            // Rows are 20 pixels apart from y 110; index 2 is drawn at y 150.
            int drawY = 110 + i * 20;

            // The selected row gets a highlight and white text on red, and other rows get dark
            // text on white.
            if (i == shopItemIndex) {
                // 绘制描边选中文字
                drawHighlight(g);
                drawOutlinedText(TextTable.texts[levelSteps[i]], 120, drawY, Graphics.TOP | Graphics.HCENTER, true, g, 0x00FFFFFF, 0x00FF0000, font);
            } else {
                // 绘制未选中文字
                drawOutlinedText(TextTable.texts[levelSteps[i]], 120, drawY, Graphics.TOP | Graphics.HCENTER, true, g, 0x00452E2B, 0x00FFFFFF, font);
            }
        }

        // 3. 已购买提示框覆盖渲染
        if (messageVisible) {
            g.setClip(0, 0, 240, 320);
            // The box covers y 135 to 185 and overlaps the list rows drawn above it.
            int msgY = 50 + 85;
            int offsetX = 0;

            int boxColor = 0xFF87291F;  // 外框
            int mainColor = 0xFFFBD371; // 主体

            g.setColor(boxColor);
            // The outer colour is painted first, and the main fill at y 136, 48 high, covers it,
            // leaving a one-pixel border only at the top and bottom rows.
            g.fillRect(offsetX + 1, msgY, 240 - 1, 50);

            // 大色块
            g.setColor(mainColor);
            g.fillRect(offsetX + 0, 136, 240, 48);

            // 渲染 Text23
            drawWrappedText(
                TextTable.texts[23],
                g,
                120,
                140,
                230,
                0x00FFFFFF,  // 文字填充白
                0x00452E2B,  // 文字描边
                Graphics.TOP | Graphics.HCENTER,
                0,
                0,
                240,
                320
            );
        }

        // 4. 底部软按键
        drawSoftKeys(1, 1);

        // 5. 按键处理逻辑拦截
        if (GameCanvas.isKeyHeld(1) && !messageVisible) {
            shopItemIndex--;
            if (shopItemIndex < 0) {
                shopItemIndex = levelSteps.length - 1;
            }
        } else if (GameCanvas.isKeyHeld(2) && !messageVisible) {
            shopItemIndex++;
            if (shopItemIndex >= levelSteps.length) {
                shopItemIndex = 0;
            }
        } else if (GameCanvas.isKeyHeld(131072)) {
            // 取消按钮
            if (messageVisible) {
                // While the message is shown, cancel only closes it; otherwise it leaves to state
                // 9.
                messageVisible = false;
            } else {
                GameCanvas.changeState(9);
            }
        } else if (GameCanvas.isKeyHeld(1114112)) {
            // 确定按钮
            if (messageVisible) {
                messageVisible = false;
            } else if ((trackStep & 1 << levelSteps[shopItemIndex]) != 0) {
                // 物品已买
                messageVisible = true;
            } else {
                // 记录待购买的物品
                setPendingPurchase(levelSteps[shopItemIndex]);
                // The confirmation opens with its cursor on the first choice.
                confirmCursor = 0;
                GameCanvas.changeState(60);
            }
        }
    }

    // 绘制底部软按键标签
    // 左: 2 商店, 3 文本21, 8 是; 右: 3 返回, 4 状态菜单, 8 否
    private static void drawSoftKeys(int leftSoftKey, int rightSoftKey) {
        // 左侧软按键指示
        if (leftSoftKey != 1) {
            // A side value of 1 draws nothing, 2, 3 and 8 choose the left label, and 3, 4 and 8
            // choose the right label. Any other value draws nothing.
            if (leftSoftKey == 2) {
                GameCanvas.graphics.setClip(0, 0, 240, 320);
                drawOutlinedText("商店", 2, 301, Graphics.TOP | Graphics.LEFT, true, GameCanvas.graphics, 0x00FFFFFF, 0x00452E2B, font);
            } else if (leftSoftKey == 3) {
                GameCanvas.graphics.setClip(0, 0, 240, 320);
                drawOutlinedText(TextTable.texts[21], 2, 301, Graphics.TOP | Graphics.LEFT, true, GameCanvas.graphics, 0x00FFFFFF, 0x00452E2B, font);
            } else if (leftSoftKey != 9) {
                if (leftSoftKey == 8) {
                    GameCanvas.graphics.setClip(0, 0, 240, 320);
                    drawOutlinedText("是", 2, 301, Graphics.TOP | Graphics.LEFT, true, GameCanvas.graphics, 0x00FFFFFF, 0x00452E2B, font);
                }
            }
        }

        // 右侧软按键指示
        if (rightSoftKey != 1 && rightSoftKey != 2) {
            if (rightSoftKey == 3) {
                GameCanvas.graphics.setClip(0, 0, 240, 320);
                drawOutlinedText("返回", 238, 301, Graphics.TOP | Graphics.RIGHT, true, GameCanvas.graphics, 0x00FFFFFF, 0x00452E2B, font);
            } else if (rightSoftKey == 4) {
                GameCanvas.graphics.setClip(0, 0, 240, 320);
                drawOutlinedText("状态菜单", 238, 301, Graphics.TOP | Graphics.RIGHT, true, GameCanvas.graphics, 0x00FFFFFF, 0x00452E2B, font);
            } else if (rightSoftKey != 9) {
                if (rightSoftKey == 8) {
                    GameCanvas.graphics.setClip(0, 0, 240, 320);
                    drawOutlinedText("否", 238, 301, Graphics.TOP | Graphics.RIGHT, true, GameCanvas.graphics, 0x00FFFFFF, 0x00452E2B, font);
                }
            }
        }
    }

    // 以下存档逻辑

    // 序列化
    private static void saveState() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(buffer);
            // Record layout: boolean, int, int, boolean, int, 14 bytes in all. loadState must read
            // the fields in exactly this order and these types.
            stream.writeBoolean(gameActivated);
            stream.writeInt(trackScale);
            stream.writeInt(bonusMultiplier);
            stream.writeBoolean(extraUnlocked);
            stream.writeInt(trackStep);
            // DataOutputStream writes straight into the byte array stream, so toByteArray already
            // holds every byte before close.
            GameCanvas.saveBuffer = buffer.toByteArray(); // 写入缓冲区
            buffer.close();
            stream.close();
        } catch (Exception exception) {
            // On failure saveBuffer keeps its earlier contents.
            ErrorLog.logError();
        }
    }

    // 反序列化
    static void loadState() {
        try {
            // A null saveBuffer throws in the constructor and is only logged. A short buffer
            // throws EOFException midway, leaving the fields read before it updated and the rest
            // unchanged.
            ByteArrayInputStream buffer = new ByteArrayInputStream(GameCanvas.saveBuffer);
            DataInputStream stream2 = new DataInputStream(buffer);
            gameActivated = stream2.readBoolean();  // 读取成员变量
            trackScale = stream2.readInt();
            bonusMultiplier = stream2.readInt();
            extraUnlocked = stream2.readBoolean();
            trackStep = stream2.readInt();
            stream2.close();
            buffer.close();
        } catch (Exception exception) {
            ErrorLog.logError();
        }
    }
}
