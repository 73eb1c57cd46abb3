/*
 * Draws a vertical item menu on the 320x240 screen, reads keys to move a wrapping highlight and
 * pick an entry, and applies the chosen entry's effect through applyAction. Entries whose bit is
 * set in ownedMask are not picked again; confirming one opens a popup instead. saveState and
 * loadState move five fields through GameCore.saveData as one record. Both must use the same field
 * order: boolean, int, int, boolean, int. Most effects end by calling GameCore.setState, so the
 * caller sees a state change rather than a return value.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class BattleScreen implements Renderable, Drawable {

    
    public static int pageIndex = 0;

    public static int cursorCount = 0;

    public static int selectedSlot = 0;

    public static int transitionFrame = 0;

    public static boolean needsRedraw;

    public static int pendingScene;
    
    public static boolean twoPlayers = false;

    static int frame;

    static boolean redrawPending;

    static int descScroll;

    /**
     * Position within menuItems2 of the highlighted row. It stays in 0..length-1 because drawMenu
     * wraps it at both ends.
     */
    private static int menuSelection;

    private static int purchasedFlag;

    private static int noticeId1;
    private static int noticeAmount1;
    private static int noticeId2;
    private static int noticeAmount2;
    private static int noticeId3;
    private static int noticeAmount3;
    
    static boolean hasPendingEvents;

    private static int secondPurchase;

    /**
     * Persisted as the first value of the save record; applyAction case 0 sets it before saving.
     */
    static boolean busy;
    private static boolean hasBonus;
    static int gold;

    /**
     * Set only in case 8 of applyAction, together with loadingProgress reset to 0, just before state
     * 22.
     */
    static int tipIndex;

    static int loadingProgress;

    private static Font font;

    // one bit per menu item that has already been taken
    private static int ownedMask;

    /**
     * While true, the up and down keys are ignored and both the accept and cancel keys only close
     * the popup.
     */
    private static boolean confirmOpen2;

    private static int confirmIndex;

    /**
     * Each value is both an index into Renderable.texts and the bit number tested against
     * ownedMask.
     */
    private static int[] menuItems2;

    public static void drawMenu(Graphics graphics) {
        graphics.setClip(0, 0, 320, 240);
        // The gradient is repainted every call, so anything drawn on the screen earlier is
        // covered.
        fillVerticalGradient(graphics, 0, 0, 320, 240, 0xaeff, 0xc5f9ff);

        // Rows are 20 pixels apart from y=70; for example, row j=2 is drawn at y=110. Anchor 17 is
        // TOP|HCENTER, so each label is centered on x=160.
        for (int j = 0; j < menuItems2.length; j++) {
            graphics.setClip(0, 0, 320, 240);
            if (j == menuSelection) {
                clipToScreen(graphics);
                drawOutlinedString(Renderable.texts[menuItems2[j]], 160, 70 + j * 20, 17, true,
                        graphics, 0xffffff, 0xff0000, font);
            } else {
                drawOutlinedString(Renderable.texts[menuItems2[j]], 160, 70 + j * 20, 17, true, graphics,
                        0x452e2b, 0xffffff, font);
            }
        }

        if (confirmOpen2) {
            graphics.setClip(0, 0, 320, 240);
            // The popup band covers y=95 to 145 across the full width and is drawn after the rows,
            // so it overlaps them.
            fillColorRect(0, 95, 320, 50, 0xfffbd371, graphics);
            drawOutlineRect(0, 95, 319, 49, 0xff87291f, graphics);
            drawWrappedOutlinedText(Renderable.texts[23], graphics, 160, 100, 310, 0xffffff, 0x452e2b, 17, 0,
                    0, 320, 240);
        }

        // Code 1 draws nothing on either side, so this menu shows no soft-key labels.
        drawButtons(1, 1);

        // Only one key is handled per call because of the else-if chain. Moving up from row 0
        // wraps to the last row; moving down from the last row wraps to 0.
        if (GameCore.isKeyPressed(1) && !confirmOpen2) {
            menuSelection--;
            if (menuSelection < 0) {
                menuSelection = menuItems2.length - 1;
            }
        } else if (GameCore.isKeyPressed(2) && !confirmOpen2) {
            menuSelection++;
            if (menuSelection >= menuItems2.length) {
                menuSelection = 0;
            }
        } else if (GameCore.isKeyPressed(0x20000)) {
            if (confirmOpen2) {
                confirmOpen2 = false;
            } else {
                GameCore.setState(9);
            }
        } else if (GameCore.isKeyPressed(0x110000)) {
            if (confirmOpen2) {
                confirmOpen2 = false;
            } else if ((ownedMask & (1 << menuItems2[menuSelection])) != 0) {
                confirmOpen2 = true;
            } else {
                selectItem(menuItems2[menuSelection]);
                confirmIndex = 0;
                GameCore.setState(60);
            }
        }
    }

    private static void drawButtons(int leftButton, int rightButton) {
        // left button
        switch (leftButton) {
            case 1:
                break;
            case 2:
                GameCore.screenGraphics.setClip(0, 0, 320, 240);
                drawOutlinedString("\u5546\u5e97", 2, 221, 20, true, GameCore.screenGraphics, 0xffffff,
                        0x452e2b, font);
                break;
            case 3:
                GameCore.screenGraphics.setClip(0, 0, 320, 240);
                drawOutlinedString(Renderable.texts[21], 2, 221, 20, true, GameCore.screenGraphics,
                        0xffffff, 0x452e2b, font);
                break;
            case 8:
                GameCore.screenGraphics.setClip(0, 0, 320, 240);
                drawOutlinedString("\u662f", 2, 221, 20, true, GameCore.screenGraphics, 0xffffff,
                        0x452e2b, font);
                break;
            case 9:
                break;
        }

        // right button
        switch (rightButton) {
            case 1:
            case 2:
                break;

            case 3:
                GameCore.screenGraphics.setClip(0, 0, 320, 240);
                drawOutlinedString("\u8fd4\u56de", 318, 221, 24, true, GameCore.screenGraphics, 0xffffff,
                        0x452e2b, font);
                break;

            case 4:
                GameCore.screenGraphics.setClip(0, 0, 320, 240);
                drawOutlinedString("\u72b6\u6001\u83dc\u5355", 318, 221, 24, true, GameCore.screenGraphics,
                        0xffffff, 0x452e2b, font);
                break;

            case 8:
                GameCore.screenGraphics.setClip(0, 0, 320, 240);
                drawOutlinedString("\u5426", 318, 221, 24, true, GameCore.screenGraphics, 0xffffff,
                        0x452e2b, font);
                break;

            case 9:
                break;
        }
    }

    /**
     * save static state into a byte array for persistence
     */
    private static void saveState() {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(byteArrayOutputStream);

            // The field order here must match loadState exactly. gold is not part of this record.
            out.writeBoolean(busy);
            out.writeInt(purchasedFlag);
            out.writeInt(secondPurchase);
            out.writeBoolean(hasBonus);
            out.writeInt(ownedMask);

            // saveData is replaced only after every write succeeds. If an exception occurs first,
            // the previous bytes remain and ErrorLog.report is called.
            GameCore.saveData = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();
            out.close();
        } catch (Exception e) {
            ErrorLog.report();
        }
    }

    /**
     * restore saved state from the byte array into static fields
     */
    static void loadState() {
        try {
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(GameCore.saveData);
            DataInputStream in = new DataInputStream(byteArrayInputStream);

            // Fields are read in the order they were written. If the data runs out partway, the
            // fields already read keep their new values and the rest keep their old ones.
            busy = in.readBoolean();
            purchasedFlag = in.readInt();
            secondPurchase = in.readInt();
            hasBonus = in.readBoolean();
            ownedMask = in.readInt();

            in.close();
            byteArrayInputStream.close();
        } catch (Exception e) {
            ErrorLog.report();
        }
    }

    /**
     * apply item purchase logic based on item selection and result
     *
     * @param itemIndex selected item index (0-8)
     * @param accepted true if player confirmed the action
     */
    private static void applyAction(int itemIndex, boolean accepted) {
        // Only cases 0 to 8 do anything. Any other index leaves every state unchanged, including
        // the GameCore state.
        switch (itemIndex) {
            case 0:
                // When accepted, busy is saved before state 20 is set, so the stored record
                // already carries it. When declined, startNewGame runs instead.
                if (accepted) {
                    busy = true;
                    saveState();
                    GameCore.saveRecord(1);
                    GameCore.setState(20);
                    GameCore.refresh();
                } else {
                    startNewGame();
                }
                break;

            case 1:
                if (accepted) {
                    // Resets player one, refills the units and adds reward 1 with 20, then clears
                    // the pending-event flag and the three notices. Player two is reset too only in
                    // two-player mode.
                    PlayerState.playerOne.reset(0);
                    refillUnits();
                    addReward(1, 20, null);
                    hasPendingEvents = false;

                    noticeId1 = 0;
                    noticeAmount1 = 0;
                    noticeId2 = 0;
                    noticeAmount2 = 0;
                    noticeId3 = 0;
                    noticeAmount3 = 0;


                    if (twoPlayers) {
                        PlayerState.playerTwo.reset(0);
                        refillSecondUnit();
                    }
                    GameCore.setState(9);
                } else {
                    GameCore.setState(10);
                }
                break;

            case 2:
                if (accepted) {
                    addReward(1, 2, null);
                }
                GameCore.setState(9);
                break;

            case 3:
                if (accepted) {
                    // Marks the purchase and adds 10000 gold. The entry's bit is also set (item 3
                    // ORs in 8), so the menu will show the popup for it later. Only the five
                    // fields in saveState are written to the record.
                    purchasedFlag = 2;
                    gold += 10000;
                    ownedMask = ownedMask | (1 << itemIndex);
                    saveState();
                    GameCore.saveRecord(1);
                }
                GameCore.setState(63);
                break;

            case 4:
                if (accepted) {
                    secondPurchase = 2;
                    gold += 10000;
                    ownedMask = ownedMask | (1 << itemIndex);
                    saveState();
                    GameCore.saveRecord(1);
                }
                GameCore.setState(63);
                break;

            case 5:
                if (accepted) {
                    // Adds 50000 gold but sets no ownedMask bit, so this entry stays selectable.
                    gold += 50000;
                }
                GameCore.setState(63);
                break;

            case 6:
                if (accepted) {
                    // Both levels rise by 5 and are capped at 40; for example, 38 becomes 43 and
                    // is clamped to 40. The sprites and slots are then refreshed so the display
                    // matches.
                    PlayerState.playerOneLevel += 5;
                    if (PlayerState.playerOneLevel >= 40) {
                        PlayerState.playerOneLevel = 40;
                    }
                    PlayerState.playerTwoLevel += 5;
                    if (PlayerState.playerTwoLevel >= 40) {
                        PlayerState.playerTwoLevel = 40;
                    }

                    updatePlayerOneStats();
                    updatePlayerTwoStats();
                    refillUnits();
                    refillSecondUnit();
                }
                GameCore.setState(63);
                break;

            case 7:
                if (accepted) {
                    // Adds rewards 5 through 9 with the same amount 20, then clears the
                    // pending-event flag and the three notices, as case 1 does.
                    addReward(5, 20, null);
                    addReward(6, 20, null);
                    addReward(7, 20, null);
                    addReward(8, 20, null);
                    addReward(9, 20, null);
                    hasPendingEvents = false;

                    noticeId1 = 0;
                    noticeAmount1 = 0;
                    noticeId2 = 0;
                    noticeAmount2 = 0;
                    noticeId3 = 0;
                    noticeAmount3 = 0;
                }
                GameCore.setState(63);
                break;

            case 8:
                if (accepted) {
                    // hasBonus is persisted together with the change to Palette.entries[1].
                    hasBonus = true;
                    Palette.entries[1] = 8;
                    saveState();
                    GameCore.saveRecord(1);
                }

                // Runs whether or not the action was accepted. It picks tip text 108 plus
                // GameCore.random(0, 9) and starts the loading progress at 0 before entering state 22.
                tipIndex = 108 + GameCore.random(0, 9);
                loadingProgress = 0;
                GameCore.setState(22);
                break;
        }
    }
}
