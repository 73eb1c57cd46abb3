/*
 * Runs the save-slot menu, the loading and start-up logo screens, and the text, gradient and
 * letterbox drawing helpers behind them. All state is static and shared, and drawSaveLoadMenu is
 * meant to be called once per frame: it redraws the three slots, parses slot records the first
 * time it sees them, and then handles at most one key press for the current step of the menu. Slot
 * details travel through MainCanvas.recordBuffer: MainCanvas.readRecord fills that buffer and one
 * of the loadSlotNInfo methods must parse it straight away, before another slot is read into it.
 * Loading a slot resets the game, applies the record, primes the loading-screen fields and
 * switches state, after which drawLoadingScreen advances the bar one step per call.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds no instance state; every routine and field is static, so the menu keeps its cursor and
 * dialog step between calls and between visits to the screen.
 */
public final class SaveManager
implements TextTable, KeyListener
{
    public static int globalCounter = 0;
    public static int globalValue = 0;
    public static boolean globalFlag;
    static int pendingValue;
    public static boolean enabled = false;
    static boolean pendingAction;
    static boolean active;
    static int counter;
    private static int subMenuIndex;
    static Image frontImage;
    static Image backImage;
    static boolean redrawNeeded;
    static boolean paused;
    private static int menuTop;
    /**
     * True when MainCanvas.hasSaveSlot reported a record for slot 1 at the last refresh; chooses
     * between the saved name and timestamp and the empty-slot placeholder.
     */
    private static boolean slot1Used;
    private static boolean slot2Used;
    private static boolean slot3Used;
    /**
     * When true, the next drawSaveLoadMenu call asks MainCanvas.hasSaveSlot again for all three
     * slots and marks every existing slot for parsing; it is set after a load or a delete.
     */
    private static boolean slotsDirty;
    private static int slotOffsetY;
    private static int dateOffsetY;
    /**
     * One-based slot cursor, always kept in 1..3 by the wrap-around key handling and reset to 1
     * when the menu is left or a dialog is backed out of.
     */
    private static int selectedSlot;
    /**
     * Zero picks loading and one picks deleting in the menuState 1 dialog.
     */
    private static int dialogChoice;
    /**
     * Menu step: 0 chooses a slot, 1 chooses load or delete, 2 confirms a load and 3 confirms a
     * delete.
     */
    private static int menuState;
    /**
     * Parsed header of slot 1: loadSlot1Info writes indices 0 through 8, so the array must hold at
     * least nine entries; 1 to 4 make up the timestamp and 8 indexes MainCanvas.slotNames.
     */
    private static int[] slot1Data;
    /**
     * Set together with slot1Used on a refresh, so the record is read and parsed once and then
     * reused on later frames.
     */
    private static boolean slot1Pending;
    private static int[] slot2Data;
    private static boolean slot2Pending;
    private static int[] slot3Data;
    private static boolean slot3Pending;
    static int loadingTipIndex;
    /**
     * Percentage shown by drawLoadingScreen, raised by 10 on each call and reset to 0 when the
     * screen hands over to its next state.
     */
    static int loadingProgress;
    private static Image logoImage;
    /**
     * Zero while the first logo shows and one while the second shows.
     */
    private static int logoStage;
    private static int screenWidth;
    private static int screenHeight;
    private static Font textFont;
    private static int topBarHeight;
    private static int bottomBarHeight;
    static int letterboxFrames;
    /**
     * drawLetterbox only slides the bars in while this is -1 and a cutscene is active; any other
     * value makes them retract.
     */
    public static int letterboxMode;

    // Draws and handles the three save slots and their load/delete dialogs.
    static void drawSaveLoadMenu(final Graphics graphics) {
        drawPanelBackground(graphics);
        MainCanvas.actors[77].draw(0, 2, screenWidth / 2 - 38, menuTop + 35, false, false);
        for (int i = 0; i < 3; ++i) {
            MainCanvas.actors[61].draw(0, 0, screenWidth / 2 - 80, menuTop + slotOffsetY + i * 50, false, false);
        }
        for (int i = 0; i < 3; ++i) {
            // Slot labels come from nameTable entries 206 to 208, drawn left-aligned at x 57 in
            // the highlight colour when that slot is under the cursor.
            drawWrappedText(MainCanvas.nameTable[i + 206], graphics, 57, menuTop + slotOffsetY + 4 + i * 50, 240,
                    selectedSlot == i + 1 ? 16776960 : 16777215, 4533803, 20, 0, 0, 240, 320);
        }
        for (int i = 0; i < 3; ++i) {
            MainCanvas.actors[63].draw(0, 8, screenWidth / 2 - 80, menuTop + slotOffsetY + i * 50 - 4, false, false);
        }
        updateMenuFrame();
        if (slotsDirty) {
            // Each assignment sets both the used and pending flag, so every slot that exists is
            // parsed once by the blocks below and a missing slot is never parsed.
            slot1Pending = slot1Used = MainCanvas.hasSaveSlot(1);
            slot2Pending = slot2Used = MainCanvas.hasSaveSlot(2);
            slot3Pending = slot3Used = MainCanvas.hasSaveSlot(3);
            slotsDirty = false;
        }
        if (slot1Pending) {
            // readRecord fills the shared MainCanvas.recordBuffer, so it has to run right before
            // loadSlot1Info; reading slot 2 first would make slot 1 show slot 2's details.
            MainCanvas.readRecord(1);
            loadSlot1Info();
            slot1Pending = false;
        }
        if (slot2Pending) {
            MainCanvas.readRecord(2);
            loadSlot2Info();
            slot2Pending = false;
        }
        if (slot3Pending) {
            MainCanvas.readRecord(3);
            loadSlot3Info();
            slot3Pending = false;
        }
        // A used slot shows its saved name from slotNames, picked by the byte stored at index 8;
        // an empty one shows nameTable[215] between angle brackets, drawn 5 pixels further left.
        if (slot1Used) {
            drawWrappedText(MainCanvas.slotNames[slot1Data[8]], graphics, 140, menuTop + slotOffsetY + 4, 240,
                    selectedSlot == 1 ? 16776960 : 16777215, 4533803, 17, 0, 0, 240, 320);
        } else {
            drawWrappedText("< " + MainCanvas.nameTable[215] + " >", graphics, 135, menuTop + slotOffsetY + 4, 240,
                    selectedSlot == 1 ? 16776960 : 16777215, 4533803, 17, 0, 0, 240, 320);
        }
        if (slot2Used) {
            drawWrappedText(MainCanvas.slotNames[slot2Data[8]], graphics, 140, menuTop + slotOffsetY + 4 + 50, 240,
                    selectedSlot == 2 ? 16776960 : 16777215, 4533803, 17, 0, 0, 240, 320);
        } else {
            drawWrappedText("< " + MainCanvas.nameTable[215] + " >", graphics, 135, menuTop + slotOffsetY + 4 + 50,
                    240, selectedSlot == 2 ? 16776960 : 16777215, 4533803, 17, 0, 0, 240, 320);
        }
        if (slot3Used) {
            drawWrappedText(MainCanvas.slotNames[slot3Data[8]], graphics, 140, menuTop + slotOffsetY + 4 + 100, 240,
                    selectedSlot == 3 ? 16776960 : 16777215, 4533803, 17, 0, 0, 240, 320);
        } else {
            drawWrappedText("< " + MainCanvas.nameTable[215] + " >", graphics, 135,
                    menuTop + slotOffsetY + 4 + 100, 240, selectedSlot == 3 ? 16776960 : 16777215, 4533803, 17, 0, 0,
                    240, 320);
        }
        // Save time stamps
        if (slot1Used) {
            // The date is label, colon, field 1, slash, field 2, then field 3 and field 4, each
            // zero-padded when under 10: fields 3, 15, 9 and 5 give label ":3/15-09:05", while 3,
            // 15, 12 and 30 give label ":3/15:12:30".
            drawWrappedText(MainCanvas.nameTable[144] + ":" + slot1Data[1] + "/" + slot1Data[2]
                    + (slot1Data[3] < 10 ? "-0" : ":") + slot1Data[3] + (slot1Data[4] < 10 ? ":0" : ":") + slot1Data[4],
                    graphics, 57, menuTop + slotOffsetY + dateOffsetY, 400, selectedSlot == 1 ? 16776960 : 16777215,
                    4533803, 20, 0, 0, 240, 320);
        }
        if (slot2Used) {
            drawWrappedText(MainCanvas.nameTable[144] + ":" + slot2Data[1] + "/" + slot2Data[2]
                    + (slot2Data[3] < 10 ? "-0" : ":") + slot2Data[3] + (slot2Data[4] < 10 ? ":0" : ":") + slot2Data[4],
                    graphics, 57, menuTop + slotOffsetY + 50 + dateOffsetY, 330,
                    selectedSlot == 2 ? 16776960 : 16777215, 4533803, 20, 0, 0, 240, 320);
        }
        if (slot3Used) {
            drawWrappedText(MainCanvas.nameTable[144] + ":" + slot3Data[1] + "/" + slot3Data[2]
                    + (slot3Data[3] < 10 ? "-0" : ":") + slot3Data[3] + (slot3Data[4] < 10 ? ":0" : ":") + slot3Data[4],
                    graphics, 57, menuTop + slotOffsetY + 100 + dateOffsetY, 330,
                    selectedSlot == 3 ? 16776960 : 16777215, 4533803, 20, 0, 0, 240, 320);
        }
        // The cursor sits 50 pixels lower per slot, so slot 3 puts it at menuTop + slotOffsetY +
        // 110.
        MainCanvas.actors[67].draw(0, 16, screenWidth / 2 + 50, menuTop + slotOffsetY + (selectedSlot - 1) * 50 + 10,
                false, false);
        switch (menuState) {
            case 0:
                // Slot selection
                if (MainCanvas.isKeyHeld(5)) {
                    // Moving up from slot 1 wraps to slot 3; each key branch returns so only one
                    // key is acted on per frame.
                    if (selectedSlot <= 1) {
                        selectedSlot = 3;
                    } else {
                        selectedSlot--;
                    }
                    return;
                }
                if (MainCanvas.isKeyHeld(10)) {
                    if (selectedSlot >= 3) {
                        selectedSlot = 1;
                    } else {
                        selectedSlot++;
                    }
                    return;
                }
                // The confirm key only opens the load/delete dialog when the slot holds a record;
                // on an empty slot it breaks out and nothing changes.
                if (MainCanvas.isKeyHeld(1114112)) {
                    if (MainCanvas.hasSaveSlot(selectedSlot)) {
                        menuState = 1;
                        return;
                    }
                    break;
                }
                // Backing out puts the cursor on slot 1 so the next visit starts at the top, then
                // returns to whatever state MainCanvas.previousState holds.
                if (MainCanvas.isKeyHeld(131072)) {
                    selectedSlot = 1;
                    MainCanvas.changeState(MainCanvas.previousState);
                    return;
                }
                break;
            case 1: {
                // Choice between loading and deleting the slot
                drawDialogBox(graphics, 0, 0);
                // Cursor rows are 34 pixels apart, matching the two options drawn at menuTop + 98
                // and menuTop + 132.
                MainCanvas.actors[67].draw(0, 16, screenWidth / 2 + 50, menuTop + 105 + dialogChoice * 34, false, false);
                // The chosen option swaps colours, using the plain text colour as its outline, so
                // it stands out from the other option.
                drawWrappedText(MainCanvas.nameTable[201], graphics, 120, menuTop + 98, 240,
                        dialogChoice == 0 ? 16711680 : 16777215, dialogChoice == 0 ? 16777215 : 4533803, 17, 0, 0,
                        240, 320);
                drawWrappedText(MainCanvas.nameTable[202], graphics, 120, menuTop + 132, 240,
                        dialogChoice == 1 ? 16711680 : 16777215, dialogChoice == 1 ? 16777215 : 4533803, 17, 0, 0,
                        240, 320);
                // With only two options, both direction keys end up toggling the choice: 0 becomes
                // 1 and 1 becomes 0.
                if (MainCanvas.isKeyHeld(5)) {
                    if (dialogChoice <= 0) {
                        dialogChoice = 1;
                    } else {
                        dialogChoice--;
                    }
                    return;
                }
                if (MainCanvas.isKeyHeld(10)) {
                    if (dialogChoice > 0) {
                        dialogChoice = 0;
                    } else {
                        dialogChoice++;
                    }
                    return;
                }
                if (MainCanvas.isKeyHeld(1114112)) {
                    // Choice 0 moves on to the load confirmation and choice 1 to the delete
                    // confirmation; dialogChoice stays as it is until a confirmation or back press
                    // resets it.
                    switch (dialogChoice) {
                        case 0:
                            menuState = 2;
                            return;
                        case 1:
                            menuState = 3;
                            break;
                        default:
                            break;
                    }
                    return;
                }
                if (MainCanvas.isKeyHeld(131072)) {
                    menuState = 0;
                    dialogChoice = 0;
                    return;
                }
                break;
            }
            case 2: {
                // Confirm loading the selected slot
                drawDialogBox(graphics, 0, 0);
                drawWrappedText(MainCanvas.nameTable[209], graphics, 120, screenHeight / 2 - 52, 145, 4533803,
                        16777215, 17, 0, 0, 240, 320);
                // On confirm, player and level are reset first, the chosen record is read and
                // applied, and only then are the loading-screen fields set and the state changed,
                // with key state cleared last.
                if (MainCanvas.isKeyHeld(1114112)) {
                    dialogChoice = 0;
                    MainCanvas.resetPlayer();
                    MainCanvas.resetLevel();
                    MainCanvas.loadingSave = true;
                    MainCanvas.restoringSave = true;
                    subMenuIndex = 0;
                    menuState = 0;
                    // The buffer is refilled here because the frame's slot parsing may have left
                    // another slot's record in it.
                    MainCanvas.readRecord(selectedSlot);
                    MainCanvas.applySaveData();
                    // Marks the slot list stale so the next visit to the menu re-reads which slots
                    // exist.
                    slotsDirty = true;
                    // The loading screen draws the nameTable string at this index as its tip,
                    // offset from 108 by MainCanvas.randomInt(0, 9); progress starts at 0 so the
                    // bar begins empty.
                    loadingTipIndex = 108 + MainCanvas.randomInt(0, 9);
                    loadingProgress = 0;
                    resetGameState();
                    MainCanvas.changeState(37);
                    selectedSlot = 1;
                    MainCanvas.clearKeys();
                    return;
                }
                if (MainCanvas.isKeyHeld(131072)) {
                    selectedSlot = 1;
                    menuState = 0;
                    return;
                }
                break;
            }
            case 3: {
                // Confirm deleting the selected slot
                drawDialogBox(graphics, 0, 0);
                drawWrappedText(MainCanvas.nameTable[211], graphics, 120, screenHeight / 2 - 45, 150, 4533803,
                        16777215, 17, 0, 0, 240, 320);
                if (MainCanvas.isKeyHeld(1114112)) {
                    dialogChoice = 0;
                    // The slot is deleted and then read and parsed again, and slotsDirty makes the
                    // next frame re-check hasSaveSlot so the slot switches to the empty
                    // placeholder.
                    MainCanvas.deleteRecord(selectedSlot);
                    MainCanvas.readRecord(selectedSlot);
                    switch (selectedSlot) {
                        case 1:
                            loadSlot1Info();
                            break;
                        case 2:
                            loadSlot2Info();
                            break;
                        case 3:
                            loadSlot3Info();
                            break;
                        default:
                            break;
                    }
                    slotsDirty = true;
                    menuState = 0;
                    return;
                }
                if (MainCanvas.isKeyHeld(131072)) {
                    menuState = 0;
                    selectedSlot = 1;
                }
                break;
            }
            default:
                break;
        }
    }

    static void openScreen24() {
        MainCanvas.changeState(24);
    }

    /**
     * Parses the record in MainCanvas.recordBuffer after MainCanvas.readRecordHeader has consumed
     * its header: eight ints and then one signed byte from readByte, stored at index 8 and used as
     * a slotNames index. If any read throws, including running off the end of a short buffer, the
     * error goes to Debug.reportError and entries written before the failure keep their new
     * values.
     */
    private static void loadSlot1Info() {
        try {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(MainCanvas.recordBuffer);
            DataInputStream input;
            MainCanvas.readRecordHeader(input = new DataInputStream(byteStream));
            slot1Data[0] = input.readInt();
            slot1Data[1] = input.readInt();
            slot1Data[2] = input.readInt();
            slot1Data[3] = input.readInt();
            slot1Data[4] = input.readInt();
            slot1Data[5] = input.readInt();
            slot1Data[5] = input.readInt();
            slot1Data[6] = input.readInt();
            slot1Data[7] = input.readInt();
            slot1Data[8] = input.readByte();
            input.close();
            return;
        } catch (Exception ex) {
            Debug.reportError();
            return;
        }
    }

    /**
     * Same layout and failure handling as loadSlot1Info, but fills slot2Data from the same shared
     * buffer, so the caller must have read slot 2 into it just before.
     */
    private static void loadSlot2Info() {
        try {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(MainCanvas.recordBuffer);
            DataInputStream input;
            MainCanvas.readRecordHeader(input = new DataInputStream(byteStream));
            slot2Data[0] = input.readInt();
            slot2Data[1] = input.readInt();
            slot2Data[2] = input.readInt();
            slot2Data[3] = input.readInt();
            slot2Data[4] = input.readInt();
            slot2Data[5] = input.readInt();
            slot2Data[5] = input.readInt();
            slot2Data[6] = input.readInt();
            slot2Data[7] = input.readInt();
            slot2Data[8] = input.readByte();
            input.close();
            return;
        } catch (Exception ex) {
            Debug.reportError();
            return;
        }
    }

    /**
     * Same layout and failure handling as loadSlot1Info, filling slot3Data; it depends on slot 3
     * having been read into MainCanvas.recordBuffer right before.
     */
    private static void loadSlot3Info() {
        try {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(MainCanvas.recordBuffer);
            DataInputStream input;
            MainCanvas.readRecordHeader(input = new DataInputStream(byteStream));
            slot3Data[0] = input.readInt();
            slot3Data[1] = input.readInt();
            slot3Data[2] = input.readInt();
            slot3Data[3] = input.readInt();
            slot3Data[4] = input.readInt();
            slot3Data[5] = input.readInt();
            slot3Data[5] = input.readInt();
            slot3Data[6] = input.readInt();
            slot3Data[7] = input.readInt();
            slot3Data[8] = input.readByte();
            input.close();
            return;
        } catch (Exception ex) {
            Debug.reportError();
            return;
        }
    }

    // Draws the loading bar and switches to nextState once it is full (-1 keeps the current state).
    static void drawLoadingScreen(final Graphics graphics, final int nextState) {
        // The step of 10 per call means ten calls take the bar from 0 to 100.
        loadingProgress += 10;
        resetClip(graphics);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, screenHeight);
        drawWrappedText(MainCanvas.nameTable[226] + loadingProgress + "%", graphics, 120, 20, screenWidth, 16777215,
                4533803, 17, 0, 0, 240, 320);
        graphics.setColor(3355443);
        graphics.fillRect(0, screenHeight - 31, screenWidth, 6);
        graphics.setColor(16777215);
        // The filled width grows in tenths of the screen: with screenWidth 240, 50 percent gives
        // 24 * 5 = 120 pixels.
        graphics.fillRect(0, screenHeight - 29, screenWidth / 10 * (loadingProgress / 10), 2);
        drawWrappedText(MainCanvas.nameTable[loadingTipIndex], graphics, 120, 220, screenWidth, 16777215, 4533803, 17,
                0, 0, 240, 320);
        // With nextState -1 the screen never hands over by itself and progress keeps rising on
        // each call; for state 8, MainCanvas.sceneCounter is zeroed before the change.
        if (loadingProgress >= 100 && nextState != -1) {
            if (nextState == 8) {
                MainCanvas.sceneCounter = 0;
            }
            MainCanvas.changeState(nextState);
            loadingProgress = 0;
        }
    }

    // Shows the two start-up logos one after the other.
    public static void drawLogoScreen(final Graphics graphics) {
        // The first call only loads the first logo and returns without drawing, so the logo
        // appears from the next frame on.
        if (logoImage == null) {
            try {
                logoImage = Image.createImage("/logoqq.png");
                logoImage.getWidth();
                logoImage.getHeight();
                return;
            } catch (Exception ex) {
                Debug.reportError();
                return;
            }
        }
        logoImage.getWidth();
        logoImage.getHeight();
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 240, 320);
        // In stage 0 a coloured fill covers the white background behind the first logo.
        if (logoStage == 0) {
            resetClip(graphics);
            graphics.setColor(16748544);
            graphics.fillRect(0, 0, 240, 320);
        }
        // Anchor 3 is Graphics.HCENTER | Graphics.VCENTER, so the logo is centred on the middle of
        // the 240 by 320 screen.
        graphics.drawImage(logoImage, 120, 160, 3);
        if (logoStage == 0) {
            // When MainCanvas.frameCounter reaches exactly 36, the second logo replaces the first
            // and the counter is zeroed so stage 1 also gets 36 frames.
            if (MainCanvas.frameCounter == 36) {
                logoImage = null;
                try {
                    logoImage = Image.createImage("/logo.png");
                } catch (IOException ex) {
                    Debug.reportError();
                }
                logoImage.getWidth();
                logoImage.getHeight();
                logoStage = 1;
                MainCanvas.frameCounter = 0;
                return;
            }
        } else if (logoStage == 1 && MainCanvas.frameCounter == 36) {
            logoImage = null;
            MainCanvas.changeState(53);
        }
    }

    /**
     * Colours are packed 0xRRGGBB; equal colours take a single fill, otherwise each row gets its
     * own interpolated colour.
     */
    private static void fillVerticalGradient(final Graphics graphics, final int x, final int y, final int width,
            final int height, final int topColor, final int bottomColor) {
        if (topColor == bottomColor) {
            graphics.setColor(topColor);
            graphics.fillRect(0, 0, width, height);
            return;
        }
        final int topRed = topColor >> 16 & 0xff;
        final int bottomRed = bottomColor >> 16 & 0xff;
        final int topGreen = topColor >> 8 & 0xff;
        final int bottomGreen = bottomColor >> 8 & 0xff;
        final int topBlue = topColor & 0xff;
        final int bottomBlue = bottomColor & 0xff;
        for (int row = 0; row < height; ++row) {
            // 16.16 fixed-point position between the two colours
            final int ratio = (row << 16) / height;
            graphics.setColor(topRed + (ratio * (bottomRed - topRed) >> 16) << 16
                    | topGreen + (ratio * (bottomGreen - topGreen) >> 16) << 8
                    | topBlue + (ratio * (bottomBlue - topBlue) >> 16));
            // drawRect with height 1 outlines a band two pixels tall; the next row's rectangle
            // paints over its lower pixel row.
            graphics.drawRect(0, row + 0, width, 1);
        }
    }

    // Draws text split at '|' or after maxWidth worth of characters, 20 pixels per line; returns the height used.
    private static int drawWrappedText(final String text, final Graphics graphics, final int x, final int y,
            final int maxWidth, final int color, final int outlineColor, final int anchor, final int clipX,
            final int clipY, final int clipWidth, final int clipHeight) {
        int index = 0;
        int lineStart = 0;
        int lineOffset = 0;
        int height = 0;
        graphics.setClip(0, clipY, 240, clipHeight);
        graphics.setFont(textFont);
        // Width of the reference character sets the line length: maxWidth 240 with a 12-pixel
        // character gives 20 characters per line; if maxWidth is below one character width this is
        // 0 and every character breaks onto its own line after an empty first line.
        final int charsPerLine = maxWidth / textFont.charWidth('\u5bbd');
        int lineLength = 0;
        while (index < text.length()) {
            if (text.charAt(index) == '|' || lineLength >= charsPerLine) {
                lineLength = 0;
                // Lines that would fall outside y -20 to 320 are skipped but still move the
                // offset, so later lines stay in place.
                if (lineOffset + y <= 320 && lineOffset + y >= -20) {
                    if (outlineColor == -1) {
                        graphics.setColor(color);
                        graphics.drawString(text.substring(lineStart, index), x, y + lineOffset, anchor);
                    } else {
                        graphics.setColor(outlineColor);
                        graphics.drawString(text.substring(lineStart, index), x + 1, y + lineOffset, anchor);
                        graphics.drawString(text.substring(lineStart, index), x - 1, y + lineOffset, anchor);
                        graphics.drawString(text.substring(lineStart, index), x, y + lineOffset + 1, anchor);
                        graphics.drawString(text.substring(lineStart, index), x, y + lineOffset - 1, anchor);
                        graphics.setColor(color);
                        graphics.drawString(text.substring(lineStart, index), x, y + lineOffset, anchor);
                    }
                }
                // A '|' is dropped from the next line, while a length break keeps the current
                // character as the first of the next line.
                if (text.charAt(index) == '|') {
                    lineStart = index + 1;
                } else {
                    lineStart = index;
                }
                lineOffset += 20;
                height += 20;
            }
            ++index;
            // Because lineLength is reset to 0 and then incremented here, the character at a break
            // already counts toward the new line.
            ++lineLength;
        }
        // This always holds, so the last line is always drawn, with no visibility check, and is
        // empty when the text ends with a '|' or is empty.
        if (lineStart <= index) {
            if (outlineColor == -1) {
                graphics.setColor(color);
                graphics.drawString(text.substring(lineStart, index), x, y + lineOffset, anchor);
            } else {
                graphics.setColor(outlineColor);
                graphics.drawString(text.substring(lineStart, index), x + 1, y + lineOffset, anchor);
                graphics.drawString(text.substring(lineStart, index), x - 1, y + lineOffset, anchor);
                graphics.drawString(text.substring(lineStart, index), x, y + lineOffset + 1, anchor);
                graphics.drawString(text.substring(lineStart, index), x, y + lineOffset - 1, anchor);
                graphics.setColor(color);
                graphics.drawString(text.substring(lineStart, index), x, y + lineOffset, anchor);
            }
        }
        return height + 20;
    }

    // Height that drawWrappedText would use for the same text.
    private static int measureWrappedTextHeight(final String text, final Graphics graphics, final int x,
            final int maxWidth, final int clipX, final int clipY, final int clipWidth, final int clipHeight) {
        int index = 0;
        int height = 0;
        graphics.setClip(0, clipY, 240, clipHeight);
        graphics.setFont(textFont);
        final int charsPerLine = maxWidth / textFont.charWidth('\u5bbd');
        int lineLength = 0;
        while (index < text.length()) {
            if (text.charAt(index) == '|' || lineLength >= charsPerLine) {
                lineLength = 0;
                text.charAt(index);
                height += 20;
            }
            ++index;
            ++lineLength;
        }
        return height + 20;
    }

    // Like drawWrappedText, but always white, clipped horizontally; returns the text width.
    private static int drawWrappedTextWhite(final String text, final Graphics graphics, final int x, int y,
            final int maxWidth, final int color, final int outlineColor, final int anchor, final int clipX,
            final int clipY, final int clipWidth, final int clipHeight) {
        if (y < 15) {
            ++y;
        }
        int index = 0;
        int lineStart = 0;
        int lineOffset = 0;
        graphics.setClip(clipX, 0, clipWidth, clipHeight);
        graphics.setFont(textFont);
        final int charWidth = textFont.charWidth('\u5bbd');
        final int charsPerLine = maxWidth / charWidth;
        int lineLength = 0;
        while (index < text.length()) {
            if (text.charAt(index) == '|' || lineLength >= charsPerLine) {
                lineLength = 0;
                if (lineOffset + y <= 320 && lineOffset + y >= -20) {
                    if (outlineColor == -1) {
                        graphics.setColor(16777215);
                        graphics.drawString(text.substring(lineStart, index), x, y + lineOffset, anchor);
                    } else {
                        graphics.setColor(outlineColor);
                        graphics.drawString(text.substring(lineStart, index), x + 1, y + lineOffset, anchor);
                        graphics.drawString(text.substring(lineStart, index), x - 1, y + lineOffset, anchor);
                        graphics.drawString(text.substring(lineStart, index), x, y + lineOffset + 1, anchor);
                        graphics.drawString(text.substring(lineStart, index), x, y + lineOffset - 1, anchor);
                        graphics.setColor(16777215);
                        graphics.drawString(text.substring(lineStart, index), x, y + lineOffset, anchor);
                    }
                }
                if (text.charAt(index) == '|') {
                    lineStart = index + 1;
                } else {
                    lineStart = index;
                }
                lineOffset += 20;
            }
            ++index;
            ++lineLength;
        }
        if (lineStart <= index) {
            if (outlineColor == -1) {
                graphics.setColor(16777215);
                graphics.drawString(text.substring(lineStart, index), x, y + lineOffset, anchor);
            } else {
                graphics.setColor(outlineColor);
                graphics.drawString(text.substring(lineStart, index), x + 1, y + lineOffset, anchor);
                graphics.drawString(text.substring(lineStart, index), x - 1, y + lineOffset, anchor);
                graphics.drawString(text.substring(lineStart, index), x, y + lineOffset + 1, anchor);
                graphics.drawString(text.substring(lineStart, index), x, y + lineOffset - 1, anchor);
                graphics.setColor(16777215);
                graphics.drawString(text.substring(lineStart, index), x, y + lineOffset, anchor);
            }
        }
        return charWidth * text.length();
    }

    // Width that drawWrappedTextWhite would report for the same text.
    private static int measureTextWidth(final String text, final Graphics graphics, final int maxWidth,
            final int clipX, final int clipY, final int clipWidth, final int clipHeight) {
        int index = 0;
        graphics.setClip(clipX, 0, clipWidth, clipHeight);
        graphics.setFont(textFont);
        final int charWidth = textFont.charWidth('\u5bbd');
        final int charsPerLine = maxWidth / charWidth;
        int lineLength = 0;
        while (index < text.length()) {
            if (text.charAt(index) == '|' || lineLength >= charsPerLine) {
                lineLength = 0;
                text.charAt(index);
            }
            ++index;
            ++lineLength;
        }
        return charWidth * text.length();
    }

    // Slides black bars in at the top and bottom while a cutscene runs, and out again afterwards.
    static void drawLetterbox(final Graphics graphics, final int x, final int y) {
        // In display mode 2 nothing is drawn and the bar heights keep their values.
        if (MainCanvas.displayMode == 2) {
            return;
        }
        graphics.setClip(0, 0, 240, 320);
        if (MainCanvas.cutsceneActive && letterboxMode == -1) {
            // Bars grow 7 pixels per frame up to 40, so the sixth frame reaches 42 and is clamped
            // to 40.
            topBarHeight += 7;
            bottomBarHeight += 7;
            ++letterboxFrames;
            if (topBarHeight >= 40) {
                topBarHeight = 40;
            }
            // The first frame of a slide-in draws no bars; the bottom bar is only clamped and
            // drawn from the second frame on.
            if (letterboxFrames > 1) {
                if (bottomBarHeight >= 40) {
                    bottomBarHeight = 40;
                }
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, topBarHeight);
                graphics.fillRect(0, 320 - bottomBarHeight, 240, bottomBarHeight);
            }
            final int barHeight = topBarHeight;
            return;
        }
        // Outside a cutscene the bars shrink 7 pixels per call and stop at 0; nothing is drawn
        // here while they shrink.
        topBarHeight -= 7;
        bottomBarHeight -= 7;
        if (topBarHeight < 0) {
            topBarHeight = 0;
            bottomBarHeight = 0;
        }
    }

    /**
     * Sets font before drawing; when outlined is true, four copies one pixel left, right, up and
     * down in outlineColor go under the main text in color.
     */
    private static void drawOutlinedString(final String text, final int x, final int y, final int anchor,
            final boolean outlined, final Graphics graphics, final int color, final int outlineColor,
            final Font font) {
        graphics.setFont(font);
        if (outlined) {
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
