/*
 * Draws the battle screen's overlay layer and keeps some derived player values up to date, all
 * through static state. paintOverlay is the per-frame entry point. It steps the scripted dialog box,
 * then the stage-title animation, then shows one of three things by priority: the unlock panel,
 * drawDialog, or the pending-events panel. Last it draws the soft keys through paintShop and
 * paintButtons. Progress lives in static fields between frames, so each call moves each animation
 * one step. recomputeStats must run after the level or bonus arrays change, and refillUnits can then
 * refill current values from the new maxima.
 */
import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen implements Renderable, Drawable {

    public static int stageId = 0;
    public static int pageIndex = 0;
    public static int selectedSlot = 0;
    public static int transitionFrame = 0;
    public static boolean transitionActive;
    static int playerOneStatBonus[] = new int[11];
    /**
     * recomputeStats reads all eleven entries, 0 to 10, as bonuses added to derived stats.
     */
    static int playerTwoStatBonus[] = new int[11];
    static int currentYear;
    static int currentMonth;
    static int currentDay;
    static int currentHour;
    static int currentLevel;
    public static boolean twoPlayers = false;
    static int frame;
    static int animFrame2;
    static Image backImage;
    private static int noticeId1;
    private static int noticeAmount1;
    private static int noticeId2;
    private static int noticeAmount2;
    private static int noticeId3;
    private static int noticeAmount3;
    static boolean hasPendingEvents;
    static int screenState;
    private static int panelY;
    /**
     * Entries 1 and 2 are added to stats[0] and stats[8] in recomputeStats.
     */
    static int playerTwoUpgrades[];
    /**
     * When set, paintOverlay shows the unlock panel for playerOneNewSkill and playerTwoNewSkill in place of
     * drawDialog and the pending-events panel, until the dismiss keys clear it.
     */
    static boolean skillUnlockPending;
    private static int playerOneNewSkill;
    private static int playerTwoNewSkill;
    /**
     * Indices 0 to 4 are added to stats[2] to stats[6] in recomputeStats.
     */
    static short playerTwoItemBoosts[];
    private static int titleWidth;
    /**
     * 0 restarts the title, 1 widens the bar, 3 raises the text, 4 lowers it, 2 narrows the bar,
     * and 10 means the title is finished and no longer drawn.
     */
    static int titleAnimState;
    private static int titleHeight;
    private static int screenWidth;
    private static int screenHeight;
    private static Font font;
    /**
     * Index of the last dialog line to show; -1 when no dialog sequence is queued.
     */
    public static int lastLineIndex;
    /**
     * Current dialog line, or -1 when idle; it advances while it does not exceed lastLineIndex.
     */
    public static int lineIndex;
    static Image portraitZhaoyun;
    static Image portraitXiuer;
    static Image portraitLvbu;
    static Image portraitCaocao;
    private static int portraitX;
    private static int portraitY;
    /**
     * Two-element layout cursor that is passed into layoutText and replaced by its result each
     * frame, so a long line keeps drawing from where the previous frame stopped.
     */
    public static int textCursor[];
    public static int dialogState;

    // ==================================================
    // Small game-state helpers
    // ==================================================

    // Recompute derived stats from the level table and the bonus values.
    static void recomputeStats() {
        // Each level owns eight consecutive entries in levelStats, starting at (level - 1) * 8, so
        // level 3 reads entries 16 to 23, and stats[2] takes entry 18. A level below 1 would give
        // a negative index. These five base stats are computed first because the lines below read
        // stats[3] to stats[6].
        PlayerState.stats[2] = GameCore.levelStats[(PlayerState.level - 1 << 3) + 2] + playerTwoStatBonus[6] + playerTwoItemBoosts[0];
        PlayerState.stats[3] = GameCore.levelStats[(PlayerState.level - 1 << 3) + 3] + playerTwoStatBonus[7] + playerTwoItemBoosts[1];
        PlayerState.stats[4] = GameCore.levelStats[(PlayerState.level - 1 << 3) + 4] + playerTwoStatBonus[8] + playerTwoItemBoosts[2];
        PlayerState.stats[5] = GameCore.levelStats[(PlayerState.level - 1 << 3) + 5] + playerTwoStatBonus[9] + playerTwoItemBoosts[3];
        PlayerState.stats[6] = GameCore.levelStats[(PlayerState.level - 1 << 3) + 6] + playerTwoStatBonus[10] + playerTwoItemBoosts[4];
        // The maxima written here belong to playerTwo, so they are left alone while it is null,
        // as refillUnits does.
        if (PlayerState.playerTwo != null) {
            PlayerState.playerTwo.maxValues[0] = GameCore.levelStats[(PlayerState.level - 1 << 3)] + playerTwoStatBonus[4] + PlayerState.stats[3] * 10;
            PlayerState.playerTwo.maxValues[1] = GameCore.levelStats[(PlayerState.level - 1 << 3) + 1] + playerTwoStatBonus[5] + PlayerState.stats[4] * 10;
        }
        PlayerState.stats[0] = PlayerState.stats[2] + playerTwoStatBonus[0] + playerTwoUpgrades[1];
        // Integer division truncates, so a stats[5] of 7 contributes 3.
        PlayerState.stats[1] = PlayerState.stats[5] / 2 + playerTwoStatBonus[1];
        PlayerState.stats[7] = PlayerState.stats[6] / 10 + playerTwoStatBonus[2];
        PlayerState.stats[8] = PlayerState.stats[6] / 10 + playerTwoUpgrades[2] + playerTwoStatBonus[3];
    }

    // Restore the current values of the first unit, and of the second one when present, to their maximum.
    static void refillUnits() {
        PlayerState.playerOne.currentValues[0] = PlayerState.playerOne.maxValues[0];
        PlayerState.playerOne.currentValues[1] = PlayerState.playerOne.maxValues[1];
        // The second unit is refilled only when two-player mode is on and the object exists, so a
        // single-player call never touches a null playerTwo.
        if (twoPlayers && PlayerState.playerTwo != null) {
            PlayerState.playerTwo.currentValues[0] = PlayerState.playerTwo.maxValues[0];
            PlayerState.playerTwo.currentValues[1] = PlayerState.playerTwo.maxValues[1];
        }
    }

    // Restore the current values of the second unit to their maximum.
    static void refillSecondUnit() {
        PlayerState.playerTwo.currentValues[0] = PlayerState.playerTwo.maxValues[0];
        PlayerState.playerTwo.currentValues[1] = PlayerState.playerTwo.maxValues[1];
    }

    // Reads the current date, and the time of day in the GMT+8 timezone
    private static void readClock() {
        Calendar calendar;
        // Calendar fields 1, 2 and 5 are YEAR, MONTH and DAY_OF_MONTH in the default timezone;
        // MONTH counts from 0, hence the + 1.
        currentYear = (calendar = Calendar.getInstance()).get(1);
        currentMonth = calendar.get(2) + 1;
        currentDay = calendar.get(5);
        TimeZone timeZone;
        Calendar gmtCalendar;
        // Field 10 is the 12-hour HOUR (0 to 11) read in GMT+8, and field 12, stored in
        // currentLevel, is the minute.
        currentHour = (gmtCalendar = Calendar.getInstance(timeZone = TimeZone.getTimeZone("GMT+08:00"))).get(10);
        currentLevel = gmtCalendar.get(12);
        gmtCalendar.get(13);
        int ampm;
        // Field 9 is AM_PM, where 1 means PM, so 3 PM becomes 3 + 12 = 15, giving a 0 to 23 hour.
        currentHour = (ampm = gmtCalendar.get(9)) == 1 ? currentHour + 12 : currentHour;
    }

    // Paint the overlays.
    //
    // This draws the dialog box with portraits, the animated stage title and the reward panels.
    public static void paintOverlay(Graphics graphics) {
        graphics.setClip(0, 0, 320, 240);
        if (GameCore.dialogMode) {
            // The dialog advances only while no drawDialog box is active (dialogState <= 0).
            if (lineIndex >= 0 && dialogState <= 0) {
                if (lineIndex <= lastLineIndex) {
                    char firstChar = GameCore.dialogLines[lineIndex].charAt(0);
                    // 9 matches no case below, so lines without a valid digit tag draw no
                    // portrait; a failed parse keeps 9.
                    int portraitId = 9;
                    // A line starting with '[' names the portrait to show in its second character
                    if (firstChar == '[') {
                        try {
                            portraitId = Integer.parseInt(GameCore.dialogLines[lineIndex].substring(1, 2));
                        } catch (Exception exception) {
                            ErrorReporter.report();
                        }
                        clipToScreen(graphics);
                        try {
                            switch (portraitId) {
                                case 1:
                                    // Each portrait is loaded on first use. The frame that loads
                                    // it breaks without drawing, so the image first appears on the
                                    // next frame. Anchor 36 is LEFT|BOTTOM.
                                    if (portraitZhaoyun == null) {
                                        portraitZhaoyun = Image.createImage("/tx_zhaoyun.n");
                                        break;
                                    }
                                    graphics.drawImage(portraitZhaoyun, portraitX, portraitY, 36);
                                    break;
                                case 2:
                                    if (portraitXiuer == null) {
                                        portraitXiuer = Image.createImage("/tx_xiuer.n");
                                        break;
                                    }
                                    graphics.drawImage(portraitXiuer, screenWidth - portraitXiuer.getWidth(), portraitY, 36);
                                    break;
                                case 3:
                                    if (portraitLvbu == null) {
                                        portraitLvbu = Image.createImage("/tx_lvbu.n");
                                        break;
                                    }
                                    graphics.drawImage(portraitLvbu, screenWidth - portraitLvbu.getWidth(), portraitY, 36);
                                    break;
                                case 4:
                                    if (portraitCaocao == null) {
                                        portraitCaocao = Image.createImage("/tx_caocao.n");
                                        break;
                                    }
                                    graphics.drawImage(portraitCaocao, screenWidth - portraitCaocao.getWidth(), portraitY, 36);
                                    break;
                            }
                        } catch (IOException ioException) {
                            ioException.printStackTrace();
                        }
                    }
                    graphics.setClip(0, 0, 320, 240);
                    clipToScreen(graphics);
                    fillColorRect(3, 168, 314, 52, -872415232, graphics);
                    GameCore.sprites[63].drawFrame(0, 14, 80, 163, false, false);
                    // tick % 6 / 3 is 0 for three ticks and then 1 for three, and shifting it left
                    // by 1 makes the indicator bob between y 202 and 204.
                    GameCore.sprites[67].drawFrame(0, 9, screenWidth - 20, 202 + (GameCore.tick % 6 / 3 << 1), false, false);
                    graphics.setClip(0, 0, 320, 240);
                    try {
                        graphics.setClip(0, 0, 320, 240);
                        // The first two characters, the portrait tag, are always skipped, even on
                        // untagged lines. The text wraps inside the box at (18, 171) of size 285 x
                        // 50. A returned cursor starting with -1 is treated as the line being
                        // finished.
                        if ((textCursor = layoutText(GameCore.dialogLines[lineIndex].substring(2, GameCore.dialogLines[lineIndex].length()), graphics, textCursor[0], textCursor[1], 18, 171, 285, 50, 1, true))[0] == -1) {
                            if (++lineIndex <= lastLineIndex) {
                                textCursor[0] = 0;
                                textCursor[1] = 0;
                            } else {
                                textCursor[0] = 0;
                                textCursor[1] = 0;
                                // After the last line lineIndex becomes 0 and lastLineIndex -1. On
                                // the next frame 0 > -1 sends control to the else branch, which
                                // sets lineIndex to -1 and ends the dialog.
                                lineIndex = 0;
                                lastLineIndex = -1;
                            }
                        }
                    } catch (Exception exception) {
                        ErrorReporter.report();
                    }
                } else {
                    textCursor[0] = 0;
                    textCursor[1] = 0;
                    lineIndex = -1;
                    lastLineIndex = -1;
                }
            }
        }
        String text = GameCore.stageNames[stageId];
        if (titleAnimState != 10) {
            graphics.setClip(0, 0, 320, 240);
            graphics.setColor(3342336);
            graphics.fillRect(163 - titleWidth / 2, 97, titleWidth, 3);
            graphics.setColor(65535);
            graphics.fillRect(160 - titleWidth / 2, 96, titleWidth, 2);
            // The text rises by half of titleHeight, capped at 23 pixels. Its clip stops at y 96,
            // so it only shows above the bar.
            drawWrappedOutlinedText(text, graphics, 160, 100 - (titleHeight / 2 > 23 ? 23 : titleHeight / 2), 240, 65535, 4533803, 17, 0, 0, 320, 96);
            switch (titleAnimState) {
                case 0:
                    // Case 0 deliberately falls through into case 1, so the reset frame also
                    // widens the bar to 20.
                    titleWidth = 0;
                    titleHeight = 0;
                    titleAnimState = 1;
                case 1:
                    // Widths grow 0, 20, …, 100; the bar is centred on x 160 with a shadow offset
                    // by 3 pixels.
                    titleWidth = titleWidth + 20 > 100 ? 100 : titleWidth + 20;
                    break;
                case 2:
                    titleWidth = titleWidth - 20 < -1 ? -1 : titleWidth - 20;
                    break;
                case 3:
                    titleHeight = titleHeight + 3 >= 80 ? 80 : titleHeight + 3;
                    break;
                case 4:
                    // Height shrinks 80, 77, …, 2, then 2 - 3 = -1 is kept as the -1 that triggers
                    // the switch to state 2.
                    titleHeight = titleHeight - 3 < 0 ? -1 : titleHeight - 3;
                    break;
            }
            if (titleWidth == 100) {
                titleAnimState = 3;
                // Moving the width to 101 keeps the equals-100 test from firing again on later
                // frames.
                titleWidth = 101;
            }
            if (titleHeight == 80) {
                titleAnimState = 4;
            }
            if (titleHeight == -1) {
                titleAnimState = 2;
                titleHeight = 0;
            }
            // Narrowing from 101 runs 81, 61, 41, 21, 1, then 1 - 20 = -19 is clamped to -1, which
            // ends the animation in state 10.
            if (titleWidth == -1) {
                titleHeight = 0;
                titleAnimState = 10;
            }
        }
        clipToScreen(graphics);
        if (skillUnlockPending) {
            // On stage 49 the unlock panel is dismissed immediately without being drawn.
            if (stageId == 49) {
                skillUnlockPending = false;
                playerOneNewSkill = 0;
                playerTwoNewSkill = 0;
            } else {
                clipToScreen(graphics);
                fillColorRect(screenWidth / 2 - 78, panelY + 31, 150, 48, -86, graphics);
                GameCore.sprites[63].drawFrame(0, 8, screenWidth / 2 - 80, panelY + 31, false, false);
                drawStatusBox(graphics, 0, 0);
                drawWrappedOutlinedText("\u83b7\u5f97\u6280\u80fd:", graphics, 160, panelY + 60, 190, 65535, 4533803, 65, 0, 0, 320, 240);
                if (playerOneNewSkill != 0) {
                    drawWrappedOutlinedText("\u8d75\u4e91:" + GameCore.texts[145 + playerOneNewSkill], graphics, 160, panelY + 95, 240, 16742208, 4533803, 17, 0, 0, 320, 240);
                }
                if (playerTwoNewSkill != 0) {
                    if (playerOneNewSkill != 0) {
                        // When only the second unit gained something, its line moves up to panelY
                        // + 95 so the panel has no gap.
                        drawWrappedOutlinedText("\u79c0\u513f:" + GameCore.texts[165 + playerTwoNewSkill], graphics, 160, panelY + 125, 240, 16742208, 4533803, 17, 0, 0, 320, 240);
                    } else {
                        drawWrappedOutlinedText("\u79c0\u513f:" + GameCore.texts[165 + playerTwoNewSkill], graphics, 160, panelY + 95, 240, 16742208, 4533803, 17, 0, 0, 320, 240);
                    }
                }
                if (GameCore.isKeyPressed(1245184)) {
                    skillUnlockPending = false;
                    playerOneNewSkill = 0;
                    playerTwoNewSkill = 0;
                    GameCore.clearKeys();
                }
            }
        } else if (dialogState > 0) {
            drawDialog(graphics);
        } else if (hasPendingEvents) {
            clipToScreen(graphics);
            fillColorRect(screenWidth / 2 - 78, panelY + 31, 150, 48, -86, graphics);
            GameCore.sprites[63].drawFrame(0, 8, screenWidth / 2 - 80, panelY + 31, false, false);
            drawStatusBox(graphics, 0, 0);
            drawWrappedOutlinedText(GameCore.texts[216], graphics, 160, panelY + 60, 190, 65535, 4533803, 65, 0, 0, 320, 240);
            // Each pair holds an item whose name is at texts[id * 2] and a count, and a pair with
            // a zero count is skipped. Rows are placed with the second pair at 90, the first at
            // 115 and the third at 140.
            if (noticeAmount1 != 0) {
                drawWrappedOutlinedText(GameCore.texts[noticeId1 << 1] + " X " + noticeAmount1, graphics, 160, panelY + 115, 240, 16742208, 4533803, 17, 0, 0, 320, 240);
            }
            if (noticeAmount2 != 0) {
                drawWrappedOutlinedText(GameCore.texts[noticeId2 << 1] + " X " + noticeAmount2, graphics, 160, panelY + 90, 240, 16742208, 4533803, 17, 0, 0, 320, 240);
            }
            if (noticeAmount3 != 0) {
                drawWrappedOutlinedText(GameCore.texts[noticeId3 << 1] + " X " + noticeAmount3, graphics, 160, panelY + 140, 240, 16742208, 4533803, 17, 0, 0, 320, 240);
            }
            // The same key mask that closes the unlock panel clears all pending pairs, and
            // clearKeys stops that press from reaching other handlers this frame.
            if (GameCore.isKeyPressed(1245184)) {
                hasPendingEvents = false;
                noticeId1 = 0;
                noticeAmount1 = 0;
                noticeId2 = 0;
                noticeAmount2 = 0;
                noticeId3 = 0;
                noticeAmount3 = 0;
                GameCore.clearKeys();
            }
        }
        // State 24 and dialog mode draw no soft keys at all.
        if (!GameCore.dialogMode && GameCore.state != 24) {
            paintShop(graphics);
        }
    }

    // Paint the shop soft-key label in the shop states, otherwise the usual soft keys.
    static void paintShop(Graphics graphics) {
        // The shop label replaces the usual soft keys only in state 22, or in state 9 when
        // subState is 1.
        if (GameCore.state != 22 && (GameCore.state != 9 || GameCore.subState != 1)) {
            paintButtons();
            return;
        }
        clipToScreen(graphics);
        // Anchor 36 (LEFT|BOTTOM) pins the label to the bottom-left corner.
        drawOutlinedString("\u5546\u5e97", 1, screenHeight - 2, 36, true, graphics, 16753930, 8672007, font);
        GameCore.sprites[67].drawFrame(0, 3, 320, 217, false, false);
    }

    // Paint a message box with the soft keys; confirming switches to state 9.
    static void paintResultPanel(Graphics graphics) {
        graphics.setClip(0, 0, 320, 240);
        drawStatusBox(graphics, 0, 0);
        paintButtons();
        drawWrappedOutlinedText(GameCore.texts[223], graphics, 160, 80, 130, 16777215, 4533803, 17, 0, 0, 320, 240);
        if (GameCore.isConfirmPressed()) {
            // Only a confirm press leaves the panel, and it does so by moving to state 9;
            // otherwise the panel is redrawn every frame.
            GameCore.changeState(9);
        }
    }

    // Paint the soft-key labels at the bottom of the screen.
    static void paintButtons() {
        if (screenState == 0) {
            Graphics screenGraphics = GameCore.screenGraphics;
            clipToScreen(screenGraphics);
            // Anchor 40 is RIGHT|BOTTOM, pinning this label to the bottom-right corner; the sprite
            // pair in the else branch draws the left key instead.
            drawOutlinedString("\u8fd4\u56de", screenWidth - 1, screenHeight - 2, 40, true, screenGraphics, 16753930, 8672007, font);
        } else {
            GameCore.sprites[67].drawFrame(0, 5, 0, 214, false, false);
            GameCore.sprites[70].drawFrame(0, 0, 55, 218, false, false);
        }
        // State 18 gets a single right-hand sprite and skips the default right key; state 20 draws
        // no right key.
        if (GameCore.state == 18) {
            GameCore.sprites[67].drawFrame(0, 12, screenWidth - 26, 214, false, false);
            return;
        }
        if (GameCore.state != 20) {
            GameCore.sprites[67].drawFrame(0, 4, 320, 214, false, false);
            GameCore.sprites[70].drawFrame(0, 1, 267, 218, false, false);
        }
    }

    // Paint a gradient screen with two lines of text; confirming starts the game.
    static void paintMainMenu(Graphics graphics) {
        graphics.setClip(0, 0, 320, 240);
        fillVerticalGradient(graphics, 0, 0, screenWidth, screenHeight, 10343993, 49152);
        drawBackdrop(graphics);
        GameCore.sprites[75].drawFrame(0, 1, screenWidth / 2 - 36, panelY + 40, false, false);
        drawWrappedOutlinedText(GameCore.texts[221], graphics, 160, 85, 240, 16777215, 0, 17, 0, 0, 320, 240);
        drawWrappedOutlinedText(GameCore.texts[222], graphics, 160, 120, 146, 16777215, 0, 17, 0, 0, 320, 240);
        // A confirm press calls startNewGame, and the soft keys are still painted on that frame.
        if (GameCore.isConfirmPressed()) {
            startNewGame();
        }
        paintShop(graphics);
    }
}
