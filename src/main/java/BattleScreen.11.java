/*
 * Draws a three-slot save menu, a loading progress screen, a two-stage logo splash and letterbox
 * bars, and renders text wrapped into lines with an outline, all through static methods that share
 * static fields. Each call to drawSlotMenu paints the slots, re-queries which slots hold a save
 * when needsReload is set, and parses each occupied slot into its slotData array. Parsing only
 * works after GameCore.loadSaveRecord has filled GameCore.saveBuffer for that slot. Input then
 * runs through a small state machine in slotMenuState: pick a slot, pick an action, then confirm the
 * load or the delete. The text helpers split lines at '|' or after a fixed character count taken
 * from the width of one wide glyph, and outline a string by drawing four copies offset by one
 * pixel before drawing the fill.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen implements Renderable, Drawable {

    public static int BfBgpX = 0;
    public static int render_index = 0;
    public static boolean reply;
    static int Bf100per;
    static int Bf_all;
    static int Bf_HP;
    static int Bf_Fp;
    /**
     * Reset to 0 when a save is loaded from this menu.
     */
    private static int menuSelection;
    static Image dorm_bg;
    static Image dorm_normal;
    static boolean redrawFlag;
    static boolean pausedFlag;
    static int tickCount;
    private static int panelY;
    private static boolean slot1Exists;
    private static boolean slot2Exists;
    private static boolean slot3Exists;
    private static boolean needsReload;
    private static int menuRowOffset;
    private static int dateLineOffset;
    private static int slotFocus;
    /**
     * Cursor in the two-item action box, always 0 or 1.
     */
    private static int actionCursor;
    /**
     * Menu phase: 0 choosing a slot, 1 action box, 2 load confirmation, 3 delete confirmation.
     */
    private static int slotMenuState;
    /**
     * Parsed fields of slot 1: indices 1 to 4 feed the date line and index 8 indexes
     * GameCore.saveTitles.
     */
    private static int[] slotData1;
    /**
     * When true, the next drawSlotMenu reloads and parses slot 1's record once, then clears the
     * flag.
     */
    private static boolean reloadSlot1;
    private static int[] slotData2;
    private static boolean reloadSlot2;
    private static int[] slotData3;
    private static boolean reloadSlot3;
    /**
     * Index into GameCore.texts of the hint shown on the loading screen.
     */
    static int tipIndex;
    /**
     * Loading percentage, raised by 10 on each drawLoadingProgress call.
     */
    static int loadingProgress;
    private static Image logoImage;
    /**
     * 0 while the first logo shows, 1 for the second.
     */
    private static int logoStage;
    private static int screenWidth;
    private static int screenHeight;
    private static Font font;
    /**
     * Top letterbox bar height in pixels, kept between 0 and 30; bottomBarHeight is the bottom
     * bar.
     */
    private static int topBarHeight;
    private static int bottomBarHeight;
    /**
     * Frames spent sliding the bars in; the bars are drawn only once this passes 1.
     */
    static int letterboxFrames;
    public static int lastLineIndex;

    /**
     * Runs once per frame, so the save refresh, the parsing and the key handling all happen inside
     * the drawing pass.
     */
    static void drawSlotMenu(Graphics graphics) {
        drawBackdrop(graphics);
        GameCore.sprites[77].draw(0, 2, screenWidth / 2 - 38, panelY + 35, false, false);
        for(int i = 0; i < 3; ++i) {
            // Three row frames, each 50 pixels below the last, starting at panelY + menuRowOffset.
            GameCore.sprites[61].draw(0, 0, screenWidth / 2 - 80, panelY + menuRowOffset + i * 50, false, false);
        }

        int j;
        for(j = 0; j < 3; ++j) {
            // Slot labels come from texts[206] to texts[208]; slotFocus is 1-based, so row j is
            // highlighted when slotFocus equals j + 1.
            drawWrappedOutlinedText(GameCore.texts[j + 206], graphics, 97, panelY + menuRowOffset + 4 + j * 50, 240, slotFocus == j + 1 ? 16776960 : 16777215, 4533803, 20, 0, 0, 320, 240);
        }

        for(j = 0; j < 3; ++j) {
            GameCore.sprites[63].draw(0, 8, screenWidth / 2 - 80, panelY + menuRowOffset + j * 50 - 4, false, false);
        }

        paintButtons();
        // refresh which slots hold a save and mark them for reloading
        if (needsReload) {
            // Each assignment stores hasSave in both the reload flag and the occupied flag, so
            // only occupied slots get parsed below.
            reloadSlot1 = slot1Exists = GameCore.hasSave(1);
            reloadSlot2 = slot2Exists = GameCore.hasSave(2);
            reloadSlot3 = slot3Exists = GameCore.hasSave(3);
            needsReload = false;
        }

        // loadSaveRecord has to come first, because loadSlot1Data parses whatever
        // GameCore.saveBuffer currently holds.
        if (reloadSlot1) {
            GameCore.loadSaveRecord(1);
            loadSlot1Data();
            reloadSlot1 = false;
        }

        if (reloadSlot2) {
            GameCore.loadSaveRecord(2);
            loadSlot2Data();
            reloadSlot2 = false;
        }

        if (reloadSlot3) {
            GameCore.loadSaveRecord(3);
            loadSlot3Data();
            reloadSlot3 = false;
        }

        // An occupied slot shows its saved title; an empty one shows texts[215] in angle brackets,
        // drawn 5 pixels further left.
        if (slot1Exists) {
            drawWrappedOutlinedText(GameCore.saveTitles[slotData1[8]], graphics, 180, panelY + menuRowOffset + 4, 240, slotFocus == 1 ? 16776960 : 16777215, 4533803, 17, 0, 0, 320, 240);
        } else {
            drawWrappedOutlinedText("< " + GameCore.texts[215] + " >", graphics, 175, panelY + menuRowOffset + 4, 240, slotFocus == 1 ? 16776960 : 16777215, 4533803, 17, 0, 0, 320, 240);
        }

        if (slot2Exists) {
            drawWrappedOutlinedText(GameCore.saveTitles[slotData2[8]], graphics, 180, panelY + menuRowOffset + 4 + 50, 240, slotFocus == 2 ? 16776960 : 16777215, 4533803, 17, 0, 0, 320, 240);
        } else {
            drawWrappedOutlinedText("< " + GameCore.texts[215] + " >", graphics, 175, panelY + menuRowOffset + 54, 240, slotFocus == 2 ? 16776960 : 16777215, 4533803, 17, 0, 0, 320, 240);
        }

        if (slot3Exists) {
            drawWrappedOutlinedText(GameCore.saveTitles[slotData3[8]], graphics, 180, panelY + menuRowOffset + 4 + 100, 240, slotFocus == 3 ? 16776960 : 16777215, 4533803, 17, 0, 0, 320, 240);
        } else {
            drawWrappedOutlinedText("< " + GameCore.texts[215] + " >", graphics, 175, panelY + menuRowOffset + 104, 240, slotFocus == 3 ? 16776960 : 16777215, 4533803, 17, 0, 0, 320, 240);
        }

        if (slot1Exists) {
            // Worked example: slotData1 = {_, 3, 7, 12, 9} gives texts[144] + ":3/7:12:09"; the
            // minutes below 10 get a leading zero.
            drawWrappedOutlinedText(GameCore.texts[144] + ":" + slotData1[1] + "/" + slotData1[2] + (slotData1[3] < 10 ? ":0" : ":") + slotData1[3] + (slotData1[4] < 10 ? ":0" : ":") + slotData1[4], graphics, 97, panelY + menuRowOffset + dateLineOffset, 400, slotFocus == 1 ? 16776960 : 16777215, 4533803, 20, 0, 0, 320, 240);
        }

        if (slot2Exists) {
            drawWrappedOutlinedText(GameCore.texts[144] + ":" + slotData2[1] + "/" + slotData2[2] + (slotData2[3] < 10 ? ":0" : ":") + slotData2[3] + (slotData2[4] < 10 ? ":0" : ":") + slotData2[4], graphics, 97, panelY + menuRowOffset + 50 + dateLineOffset, 330, slotFocus == 2 ? 16776960 : 16777215, 4533803, 20, 0, 0, 320, 240);
        }

        if (slot3Exists) {
            drawWrappedOutlinedText(GameCore.texts[144] + ":" + slotData3[1] + "/" + slotData3[2] + (slotData3[3] < 10 ? ":0" : ":") + slotData3[3] + (slotData3[4] < 10 ? ":0" : ":") + slotData3[4], graphics, 97, panelY + menuRowOffset + 100 + dateLineOffset, 330, slotFocus == 3 ? 16776960 : 16777215, 4533803, 20, 0, 0, 320, 240);
        }

        // The cursor follows the focused row: y = panelY + menuRowOffset + (slotFocus - 1) * 50 +
        // 10, so slot 2 sits 60 pixels below the first row's top.
        GameCore.sprites[67].draw(0, 16, screenWidth / 2 + 50, panelY + menuRowOffset + (slotFocus - 1) * 50 + 10, false, false);

        switch (slotMenuState) {
            case 0:
                if (GameCore.isKeyPressed(5)) {
                    // Key 5 moves focus back and wraps from 1 to 3; key 10 moves it forward and
                    // wraps from 3 to 1.
                    slotFocus = slotFocus <= 1 ? 3 : slotFocus - 1;
                } else if (GameCore.isKeyPressed(10)) {
                    slotFocus = slotFocus >= 3 ? 1 : slotFocus + 1;
                } else if (GameCore.isKeyPressed(1114112)) {
                    // The action box opens only for an occupied slot; on an empty slot the key
                    // does nothing.
                    if (GameCore.hasSave(slotFocus)) {
                        slotMenuState = 1;
                    }
                } else if (GameCore.isKeyPressed(131072)) {
                    // Focus returns to slot 1 before the game goes back to GameCore.previousState,
                    // so the menu reopens on the first slot.
                    slotFocus = 1;
                    GameCore.setState(GameCore.previousState);
                }
                break;
            case 1:
                // The action box is drawn over the slot list, with the cursor moving 34 pixels per
                // item.
                drawStatusBox(graphics, 0, 0);
                GameCore.sprites[67].draw(0, 16, screenWidth / 2 + 50, panelY + 105 + actionCursor * 34, false, false);
                drawWrappedOutlinedText(GameCore.texts[201], graphics, 160, panelY + 98, 240, actionCursor == 0 ? 16711680 : 16777215, actionCursor == 0 ? 16777215 : 4533803, 17, 0, 0, 320, 240);
                drawWrappedOutlinedText(GameCore.texts[202], graphics, 160, panelY + 132, 240, actionCursor == 1 ? 16711680 : 16777215, actionCursor == 1 ? 16777215 : 4533803, 17, 0, 0, 320, 240);
                if (GameCore.isKeyPressed(5)) {
                    actionCursor = actionCursor <= 0 ? 1 : actionCursor - 1;
                } else if (GameCore.isKeyPressed(10)) {
                    // With only two items, both keys just toggle actionCursor between 0 and 1.
                    actionCursor = actionCursor > 0 ? 0 : actionCursor + 1;
                } else if (GameCore.isKeyPressed(1114112)) {
                    // Item 0 leads to the load confirmation (state 2) and item 1 to the delete
                    // confirmation (state 3).
                    switch (actionCursor) {
                        case 0:
                            slotMenuState = 2;
                            break;
                        case 1:
                            slotMenuState = 3;
                    }
                } else if (GameCore.isKeyPressed(131072)) {
                    slotMenuState = 0;
                    actionCursor = 0;
                }
                break;
            case 2:
                drawStatusBox(graphics, 0, 0);
                drawWrappedOutlinedText(GameCore.texts[209], graphics, 160, screenHeight / 2 - 35, 145, 4533803, 16777215, 17, 0, 0, 320, 240);
                // Confirming resets game and player state and then reloads this slot's record
                // right before initFromSlot. needsReload is set so the slot list is re-queried next
                // time, a random hint and a zero percentage are picked for the loading screen, and
                // the game moves to state 37.
                if (GameCore.isKeyPressed(1114112)) {
                    actionCursor = 0;
                    GameCore.resetState();
                    GameCore.resetPlayer();
                    GameCore.newGame = true;
                    GameCore.freshStart = true;
                    menuSelection = 0;
                    slotMenuState = 0;
                    GameCore.loadSaveRecord(slotFocus);
                    GameCore.initFromSlot();
                    needsReload = true;
                    tipIndex = 108 + GameCore.random(0, 9);
                    loadingProgress = 0;
                    prepareNewGame();
                    GameCore.setState(37);
                    slotFocus = 1;
                    GameCore.beginPlay();
                } else if (GameCore.isKeyPressed(131072)) {
                    slotFocus = 1;
                    slotMenuState = 0;
                }
                break;
            case 3:
                drawStatusBox(graphics, 0, 0);
                drawWrappedOutlinedText(GameCore.texts[211], graphics, 160, screenHeight / 2 - 35, 150, 4533803, 16777215, 17, 0, 0, 320, 240);
                if (GameCore.isKeyPressed(1114112)) {
                    actionCursor = 0;
                    // After the delete, the record is reloaded and re-parsed into the focused
                    // slot's array. needsReload then forces hasSave to be checked again on the next
                    // frame, so the row shows as empty.
                    GameCore.deleteSave(slotFocus);
                    GameCore.loadSaveRecord(slotFocus);
                    switch (slotFocus) {
                        case 1:
                            loadSlot1Data();
                            break;
                        case 2:
                            loadSlot2Data();
                            break;
                        case 3:
                            loadSlot3Data();
                    }

                    needsReload = true;
                    slotMenuState = 0;
                } else if (GameCore.isKeyPressed(131072)) {
                    slotMenuState = 0;
                    slotFocus = 1;
                }
        }

    }

    static void returnToTitle() {
        GameCore.setState(24);
    }

    /**
     * Reads the header with GameCore.readHeader, then a run of ints into slotData1 and a final
     * byte into index 8, the saveTitles index. If the buffer runs short, the exception goes to
     * ErrorLog.report and the entries not yet read keep their old values.
     */
    private static void loadSlot1Data() {
        try {
            ByteArrayInputStream stream = new ByteArrayInputStream(GameCore.saveBuffer);
            DataInputStream dis;
            GameCore.readHeader(dis = new DataInputStream(stream));
            slotData1[0] = dis.readInt();
            slotData1[1] = dis.readInt();
            slotData1[2] = dis.readInt();
            slotData1[3] = dis.readInt();
            slotData1[4] = dis.readInt();
            slotData1[5] = dis.readInt();
            slotData1[5] = dis.readInt();
            slotData1[6] = dis.readInt();
            slotData1[7] = dis.readInt();
            slotData1[8] = dis.readByte();
            dis.close();
        } catch (Exception ex) {
            ErrorLog.report();
        }

    }

    /**
     * Same layout as loadSlot1Data, stored into slotData2.
     */
    private static void loadSlot2Data() {
        try {
            ByteArrayInputStream stream = new ByteArrayInputStream(GameCore.saveBuffer);
            DataInputStream dis;
            GameCore.readHeader(dis = new DataInputStream(stream));
            slotData2[0] = dis.readInt();
            slotData2[1] = dis.readInt();
            slotData2[2] = dis.readInt();
            slotData2[3] = dis.readInt();
            slotData2[4] = dis.readInt();
            slotData2[5] = dis.readInt();
            slotData2[5] = dis.readInt();
            slotData2[6] = dis.readInt();
            slotData2[7] = dis.readInt();
            slotData2[8] = dis.readByte();
            dis.close();
        } catch (Exception ex) {
            ErrorLog.report();
        }

    }

    /**
     * Same layout as loadSlot1Data, stored into slotData3.
     */
    private static void loadSlot3Data() {
        try {
            ByteArrayInputStream stream = new ByteArrayInputStream(GameCore.saveBuffer);
            DataInputStream dis;
            GameCore.readHeader(dis = new DataInputStream(stream));
            slotData3[0] = dis.readInt();
            slotData3[1] = dis.readInt();
            slotData3[2] = dis.readInt();
            slotData3[3] = dis.readInt();
            slotData3[4] = dis.readInt();
            slotData3[5] = dis.readInt();
            slotData3[5] = dis.readInt();
            slotData3[6] = dis.readInt();
            slotData3[7] = dis.readInt();
            slotData3[8] = dis.readByte();
            dis.close();
        } catch (Exception ex) {
            ErrorLog.report();
        }

    }

    /**
     * Every call adds 10 percent, so ten calls reach 100. Then the game moves to state next, or
     * stays here if next is -1, in which case loadingProgress keeps growing past 100.
     */
    static void drawLoadingProgress(Graphics graphics, int next) {
        loadingProgress += 10;
        clipToScreen(graphics);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 320, screenHeight);
        drawWrappedOutlinedText(GameCore.texts[226] + loadingProgress + "%", graphics, 160, 20, screenWidth, 16777215, 4533803, 17, 0, 0, 320, 240);
        graphics.setColor(3355443);
        graphics.fillRect(0, screenHeight - 31, screenWidth, 6);
        graphics.setColor(16777215);
        // The bar grows in tenths. With screenWidth 320 and loadingProgress 40, the width is 32 * 4
        // = 128 pixels on the 6-pixel strip.
        graphics.fillRect(0, screenHeight - 29, screenWidth / 10 * (loadingProgress / 10), 2);
        drawWrappedOutlinedText(GameCore.texts[tipIndex], graphics, 160, 140, screenWidth, 16777215, 4533803, 17, 0, 0, 320, 240);
        if (loadingProgress >= 100) {
            if (next != -1) {
                // Moving to state 8 also resets GameCore.mapIndex to 0.
                if (next == 8) {
                    GameCore.mapIndex = 0;
                }

                GameCore.setState(next);
                loadingProgress = 0;
            }
        }

    }

    /**
     * The first call only loads /logoqq.png and draws nothing; if the load fails, the image stays
     * null and the next call tries again.
     */
    public static void drawLogoSplash(Graphics graphics) {
        if (logoImage == null) {
            try {
                logoImage = Image.createImage("/logoqq.png");
                logoImage.getWidth();
                logoImage.getHeight();
            } catch (Exception ex) {
                ErrorLog.report();
            }
        } else {
            logoImage.getWidth();
            logoImage.getHeight();
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 320, 240);
            // In stage 0 the white fill is covered by a solid full-screen fill before the centred
            // logo goes on top; anchor 3 is HCENTER | VCENTER.
            if (logoStage == 0) {
                clipToScreen(graphics);
                graphics.setColor(16748544);
                graphics.fillRect(0, 0, 320, 240);
            }

            graphics.drawImage(logoImage, 160, 120, 3);
            if (logoStage == 0) {
                // Timing depends on GameCore.frameCount counting up elsewhere. At 36 the second
                // image replaces the first and frameCount restarts, so stage 1 also lasts until
                // frameCount reaches 36 before state 53.
                if (GameCore.frameCount == 36) {
                    logoImage = null;
                    if (null == null) {
                        try {
                            logoImage = Image.createImage("/logo.png");
                        } catch (IOException ex) {
                            ErrorLog.report();
                        }

                        logoImage.getWidth();
                        logoImage.getHeight();
                        logoStage = 1;
                        GameCore.frameCount = 0;
                    }
                }
            } else if (logoStage == 1 && GameCore.frameCount == 36) {
                logoImage = null;
                GameCore.setState(53);
            }

        }
    }

    private static void fillVerticalGradient(Graphics graphics, int x, int y, int width, int height, int startColor, int endColor) {
        // When both colours are equal, the rows are skipped and one fill paints the whole area.
        if (startColor == endColor) {
            graphics.setColor(startColor);
            graphics.fillRect(0, 0, width, height);
        } else {
            int startRed = startColor >> 16 & 255;
            int endRed = endColor >> 16 & 255;
            int startGreen = startColor >> 8 & 255;
            int endGreen = endColor >> 8 & 255;
            int startBlue = startColor & 255;
            int endBlue = endColor & 255;

            for(int row = 0; row < height; ++row) {
                // 16.16 fixed-point position of this row within the gradient
                int ratio = (row << 16) / height;
                int red = startRed + (ratio * (endRed - startRed) >> 16);
                int green = startGreen + (ratio * (endGreen - startGreen) >> 16);
                int blue = startBlue + (ratio * (endBlue - startBlue) >> 16);
                graphics.setColor(red << 16 | green << 8 | blue);
                graphics.drawRect(0, row + 0, width, 1);
            }

        }
    }

    // Lines break at '|' or once a line holds maxWidth / (width of a wide glyph) characters.
    private static int drawWrappedOutlinedText(String text, Graphics graphics, int x, int y, int maxWidth, int color, int outlineColor, int anchor, int clipX, int clipY, int clipWidth, int clipHeight) {
        int pos = 0;
        int lineStart = 0;
        int heightOffset = 0;
        int totalHeight = 0;
        graphics.setClip(0, clipY, clipWidth, clipHeight);
        graphics.setFont(font);
        // Worked example: maxWidth 240 with a 12-pixel wide glyph allows 20 characters per line,
        // whatever the real widths of the characters.
        int charsPerLine = maxWidth / font.charWidth('\u5bbd');
        int lineChars = 0;

        while(pos < text.length()) {
            // A line is flushed at a '|' or when the count reaches charsPerLine, whichever comes
            // first.
            if (text.charAt(pos) == '|' || lineChars >= charsPerLine) {
                lineChars = 0;
                // Lines outside the range -20 to 240 are not drawn but still add to the height, so
                // the lines after them keep their positions.
                if (heightOffset + y <= 240 && heightOffset + y >= -20) {
                    if (outlineColor == -1) {
                        graphics.setColor(color);
                        graphics.drawString(text.substring(lineStart, pos), x, y + heightOffset, anchor);
                    } else {
                        // The outline is four copies offset one pixel left, right, up and down,
                        // drawn before the fill copy on top.
                        graphics.setColor(outlineColor);
                        graphics.drawString(text.substring(lineStart, pos), x + 1, y + heightOffset, anchor);
                        graphics.drawString(text.substring(lineStart, pos), x - 1, y + heightOffset, anchor);
                        graphics.drawString(text.substring(lineStart, pos), x, y + heightOffset + 1, anchor);
                        graphics.drawString(text.substring(lineStart, pos), x, y + heightOffset - 1, anchor);
                        graphics.setColor(color);
                        graphics.drawString(text.substring(lineStart, pos), x, y + heightOffset, anchor);
                    }
                }

                // A '|' is dropped from the output. On a forced break the character at pos starts
                // the next line, which is why lineChars counts it as soon as pos advances.
                if (text.charAt(pos) == '|') {
                    lineStart = pos + 1;
                } else {
                    lineStart = pos;
                }

                heightOffset += 20;
                totalHeight += 20;
            }
            ++pos;
            ++lineChars;
        }
        // This always holds, so the last segment is always drawn, even when it is empty, and
        // without the on-screen range check.
        if (lineStart <= pos) {
            if (outlineColor == -1) {
                graphics.setColor(color);
                graphics.drawString(text.substring(lineStart, pos), x, y + heightOffset, anchor);
            } else {
                graphics.setColor(outlineColor);
                graphics.drawString(text.substring(lineStart, pos), x + 1, y + heightOffset, anchor);
                graphics.drawString(text.substring(lineStart, pos), x - 1, y + heightOffset, anchor);
                graphics.drawString(text.substring(lineStart, pos), x, y + heightOffset + 1, anchor);
                graphics.drawString(text.substring(lineStart, pos), x, y + heightOffset - 1, anchor);
                graphics.setColor(color);
                graphics.drawString(text.substring(lineStart, pos), x, y + heightOffset, anchor);
            }
        }
        // The result is 20 pixels per break plus 20 for the last line. For example, "ab|cd"
        // returns 40.
        return totalHeight + 20;
    }

    /**
     * Counts breaks exactly as drawWrappedOutlinedText does, without drawing, so for the same text
     * and maxWidth it returns the same height. It still sets the clip and the font on graphics.
     */
    private static int measureWrappedTextHeight(String text, Graphics graphics, int x, int maxWidth, int y, int clipY, int clipWidth, int clipHeight) {
        int pos = 0;
        int totalHeight = 0;
        graphics.setClip(0, clipY, clipWidth, clipHeight);
        graphics.setFont(font);
        int charsPerLine = maxWidth / font.charWidth('\u5bbd');
        int lineChars = 0;

        while(pos < text.length()) {
            if (text.charAt(pos) == '|' || lineChars >= charsPerLine) {
                lineChars = 0;
                text.charAt(pos);
                totalHeight += 20;
            }
            ++pos;
            ++lineChars;
        }
        return totalHeight + 20;
    }

    private static int drawTextLines(String text, Graphics graphics, int x, int y, int maxWidth, int color, int outlineColor, int anchor, int clipX, int clipY, int clipWidth, int clipHeight) {
        // Text placed near the top edge is moved down 2 pixels.
        if (y < 15) {
            y += 2;
        }

        int pos = 0;
        int lineStart = 0;
        int lineOffset = 0;
        // The clip takes its left edge from clipX but always starts at y = 0, unlike
        // drawWrappedOutlinedText.
        graphics.setClip(clipX, 0, clipWidth, clipHeight);
        graphics.setFont(font);
        int charWidth = font.charWidth('\u5bbd');
        int charsPerLine = maxWidth / charWidth;
        int charCount = 0;

        while(pos < text.length()) {
            if (text.charAt(pos) == '|' || charCount >= charsPerLine) {
                charCount = 0;
                if (lineOffset + y <= 240 && lineOffset + y >= -20) {
                    if (outlineColor == -1) {
                        graphics.setColor(16777215);
                        graphics.drawString(text.substring(lineStart, pos), x, y + lineOffset, anchor);
                    } else {
                        graphics.setColor(outlineColor);
                        graphics.drawString(text.substring(lineStart, pos), x + 1, y + lineOffset, anchor);
                        graphics.drawString(text.substring(lineStart, pos), x - 1, y + lineOffset, anchor);
                        graphics.drawString(text.substring(lineStart, pos), x, y + lineOffset + 1, anchor);
                        graphics.drawString(text.substring(lineStart, pos), x, y + lineOffset - 1, anchor);
                        graphics.setColor(16777215);
                        graphics.drawString(text.substring(lineStart, pos), x, y + lineOffset, anchor);
                    }
                }

                if (text.charAt(pos) == '|') {
                    lineStart = pos + 1;
                } else {
                    lineStart = pos;
                }

                lineOffset += 20;
            }

            ++pos;
            ++charCount;
        }

        if (lineStart <= pos) {
            if (outlineColor == -1) {
                graphics.setColor(16777215);
                graphics.drawString(text.substring(lineStart, pos), x, y + lineOffset, anchor);
            } else {
                graphics.setColor(outlineColor);
                graphics.drawString(text.substring(lineStart, pos), x + 1, y + lineOffset, anchor);
                graphics.drawString(text.substring(lineStart, pos), x - 1, y + lineOffset, anchor);
                graphics.drawString(text.substring(lineStart, pos), x, y + lineOffset + 1, anchor);
                graphics.drawString(text.substring(lineStart, pos), x, y + lineOffset - 1, anchor);
                graphics.setColor(16777215);
                graphics.drawString(text.substring(lineStart, pos), x, y + lineOffset, anchor);
            }
        }

        // The result is one wide-glyph width per character of the whole string, '|' included. For
        // example, "ab|cd" with a 12-pixel glyph returns 60.
        return charWidth * text.length();
    }

    /**
     * The result depends only on text.length() and the wide-glyph width; the loop does not change
     * it.
     */
    private static int measureTextWidth(String text, Graphics graphics, int maxWidth, int clipX, int clipY, int clipWidth, int clipHeight) {
        int pos = 0;
        graphics.setClip(clipX, 0, clipWidth, clipHeight);
        graphics.setFont(font);
        int charWidth = font.charWidth('\u5bbd');
        int charsPerLine = maxWidth / charWidth;
        int lineChars = 0;

        while(pos < text.length()) {
            if (text.charAt(pos) == '|' || lineChars >= charsPerLine) {
                lineChars = 0;
                text.charAt(pos);
            }
            ++pos;
            ++lineChars;
        }
        return charWidth * text.length();
    }

    // Slides black letterbox bars in while the letterbox is on, and out otherwise.
    static void drawLetterbox(Graphics graphics, int width, int height) {
        // In display mode 2 the bars are neither drawn nor updated.
        if (GameCore.displayMode == 2) {
            return;
        }
        graphics.setClip(0, 0, 320, 240);
        // Sliding in adds 7 pixels per frame until the 30-pixel clamp, so the top bar goes 7, 14,
        // 21, 28, 30 over five frames.
        if (GameCore.letterboxOn && lastLineIndex == -1) {
            topBarHeight += 7;
            bottomBarHeight += 7;
            letterboxFrames++;
            if (topBarHeight >= 30) {
                topBarHeight = 30;
            }

            // The bars are drawn only from the second frame on. The bottom bar is clamped only
            // here, so on the first frame it can hold an unclamped value.
            if (letterboxFrames > 1) {
                if (bottomBarHeight >= 30) {
                    bottomBarHeight = 30;
                }

                graphics.setColor(0);
                graphics.fillRect(0, 0, 320, topBarHeight);
                graphics.fillRect(0, 240 - bottomBarHeight, 320, bottomBarHeight);
            }
            return;
        }
        // Sliding out takes 7 pixels per frame and draws nothing here. Once the top bar drops
        // below zero, both bars reset to 0 together.
        topBarHeight -= 7;
        bottomBarHeight -= 7;
        if (topBarHeight < 0) {
            topBarHeight = 0;
            bottomBarHeight = 0;
        }
    }

    /**
     * The font parameter hides the static font field, so callers choose the font for each string.
     */
    private static void drawOutlinedString(String text, int x, int y, int anchor, boolean outline, Graphics graphics, int color, int outlineColor, Font font) {
        graphics.setFont(font);
        if (outline) {
            graphics.setColor(outlineColor);
            graphics.drawString(text, x + 1, y, anchor);
            graphics.drawString(text, x - 1, y, anchor);
            graphics.drawString(text, x, y + 1, anchor);
            graphics.drawString(text, x, y - 1, anchor);
        }

        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }
}
