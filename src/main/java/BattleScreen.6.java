/*
 * Draws the in-game menu panels and handles their input: a tiled background, an equipment screen
 * for one or two players, a scrollable 5-by-3 item grid and several yes/no dialogs. All state is
 * held in static fields. Drawing and key handling happen in the same call, and screenState picks
 * which panel is shown and is rewritten by that panel's key checks. lastChoice picks whose data is
 * shown: player one's playerOneEquipment, playerOneStatBonus and playerOneStat, or player two's playerTwoEquipment,
 * playerTwoStatBonus and playerTwoStat. Every position is an offset from panelX, panelY, arrowX or infoY
 * inside a 320 by 240 area.
 */
import javax.microedition.lcdui.Graphics;

public final class BattleScreen implements Renderable, Drawable {
    public static int pageIndex = 0;
    public static int transitionFrame = 0;

    /**
     * Per-stat totals for player one; a discard subtracts the item's six bonuses from indices 0 to
     * 5.
     */
    static int[] playerOneStatBonus = new int[11];
    /**
     * Per-stat totals for player two, changed the same way as playerOneStatBonus when player two discards.
     */
    static int[] playerTwoStatBonus = new int[11];

    /**
     * Enables the second player's portrait, the player-switch arrow in the equipment screen and
     * the two-player exit rule in the item grid.
     */
    public static boolean twoPlayers = false;
    static int frame;
    static int animFrame2;
    static int dialogStep;
    static boolean confirmOpen;
    /**
     * Selects which panel or dialog is drawn and where input goes; each dialog writes the next
     * value itself, e.g. the discard dialog always returns to 2 once answered.
     */
    static int screenState;
    private static int panelX;
    private static int panelY;
    private static int panelWidth;
    private static int panelHeight;
    /**
     * 0 shows player one's equipment, stats and sprite frames, 1 shows player two's; it is changed
     * only in the equipment screen.
     */
    static int lastChoice;
    /**
     * Equipment cursor, 0 to 4 for the slots and 5 for the player-switch arrow; it also indexes
     * playerOneEquipment and playerTwoEquipment directly when showing an item's texts.
     */
    private static int equipCursor;
    /**
     * Cell in the visible 5-by-3 item grid, 0 to 14, row-major: the column is gridCell % 5 and the
     * row is gridCell / 5.
     */
    private static int gridCell;
    private static int arrowX;
    private static int infoY;
    static int[] playerOneUpgrades;
    static int[] playerTwoUpgrades;
    static int[] playerOneSkillLevels;
    static int[] playerTwoSkillLevels;
    static int skillRow;
    static int spareValue;
    static int gold;
    private static int cellWidth;
    private static int cellHeight;
    /**
     * Scroll offset into itemGrid in steps of 5 (one row), kept between 0 and 25; the selected
     * entry is itemGrid[gridScroll + gridCell].
     */
    private static int gridScroll;
    /**
     * Vertical offset of the scrolling item texts; every cursor move resets it to 0.
     */
    private static int descScroll;
    /**
     * Frames left before long texts start scrolling; every cursor move sets it to 12, and it stops
     * at -1.
     */
    private static int descScrollDelay;
    /**
     * Packed entries: the low byte is tested as an item type, and the bits from 8 up must be
     * positive for a selection to take effect.
     */
    private static int[] itemGrid;
    static boolean confirmMode;
    /**
     * Compared with equipCursor when an empty slot is picked; a match leads to state 22 rather than
     * 21.
     */
    private static int selectedSlot;
    /**
     * weaponSlot, armorSlot and ringSlot index the slots drawn at the right, lower-left and
     * lower-right positions; the top slot always uses index 0.
     */
    private static int weaponSlot;
    private static int armorSlot;
    private static int ringSlot;
    /**
     * Player one's item id per equipment slot, 0 meaning empty; ids index GameCore.texts in pairs
     * and GameCore.itemStats in groups of 7.
     */
    static int[] playerOneEquipment;
    /**
     * Player two's item ids, laid out and read exactly like playerOneEquipment.
     */
    static int[] playerTwoEquipment;
    private static int screenWidth;

    /**
     * Paints an 8-by-13 tile field, a finer 16-by-12 overlay in some states and a bottom strip
     * whose frame follows lastChoice. The frame sprite at the panel origin is drawn last so it
     * sits over everything else.
     */
    private static void drawGridScreen(Graphics graphics) {
        clipToScreen(graphics);

        int column;
        int row;
        for(column = 0; column < 8; ++column) {
            for(row = 0; row < 13; ++row) {
                GameCore.sprites[63].draw(0, 0, panelX + 16 + column * 21, panelY + 28 + (row << 4), false, false);
            }
        }

        // States 0, 5, 24, 8, 16 and 20 share the strip, and all but 0 also get the overlay;
        // states 4 and 9 take the same path below.
        if (screenState == 0 || screenState == 5 || screenState == 24 || screenState == 8 || screenState == 16 || screenState == 20) {
            if (screenState == 5 || screenState == 8 || screenState == 24 || screenState == 16 || screenState == 20) {
                // Clips the 176-pixel-wide overlay to the panel's inner width; the clip is not
                // restored before the method returns.
                graphics.setClip(panelX + 16, 0, panelWidth - 15, 240);

                for(column = 0; column < 16; ++column) {
                    for(row = 0; row < 12; ++row) {
                        GameCore.sprites[87].draw(0, 1, panelX + 16 + column * 11, panelY + 27 + row * 11, false, false);
                    }
                }
            }

            if (lastChoice == 0) {
                GameCore.sprites[60].draw(0, 0, panelX + 16, panelY + 153, false, false);
            } else {
                GameCore.sprites[60].draw(0, 3, panelX + 16, panelY + 153, false, false);
            }
        } else if (screenState == 6) {
            // State 6 always uses the player-one strip frame and adds one more frame near the
            // panel bottom.
            GameCore.sprites[60].draw(0, 0, panelX + 16, panelY + 153, false, false);
            GameCore.sprites[63].draw(0, 2, panelX + 18, panelY + panelHeight - 84, false, false);
        } else if (screenState == 4 || screenState == 9) {
            graphics.setClip(panelX + 16, 0, panelWidth - 15, 240);

            for(column = 0; column < 16; ++column) {
                for(row = 0; row < 12; ++row) {
                    GameCore.sprites[87].draw(0, 1, panelX + 16 + column * 11, panelY + 27 + row * 11, false, false);
                }
            }

            if (lastChoice == 0) {
                GameCore.sprites[60].draw(0, 0, panelX + 16, panelY + 153, false, false);
            } else {
                GameCore.sprites[60].draw(0, 3, panelX + 16, panelY + 153, false, false);
            }
        }

        GameCore.sprites[63].draw(0, 1, panelX, panelY, false, false);
    }

    /**
     * Draws the equipment screen for the player chosen by lastChoice and moves equipCursor in state 2.
     * It shows and scrolls the selected item's name and description, then turns key presses into a
     * new screenState.
     */
    private static void drawEquipMenu(Graphics graphics) {
        drawTopIcons();
        // The header frame and the centre sprite (58 or 44) follow lastChoice.
        if (lastChoice == 0) {
            GameCore.sprites[60].draw(0, 1, arrowX + 5, infoY, false, false);
            GameCore.sprites[58].draw(0, 0, screenWidth / 2 - 5, infoY + 72, false, false);
        } else {
            GameCore.sprites[60].draw(0, 2, arrowX + 5, infoY, false, false);
            GameCore.sprites[44].draw(0, 0, screenWidth / 2 - 5, infoY + 72, false, false);
        }

        GameCore.sprites[63].draw(0, 3, arrowX, infoY, false, false);
        GameCore.sprites[67].draw(0, 1, screenWidth / 2 - 15, infoY + 7, false, false);
        GameCore.sprites[67].draw(0, 1, screenWidth / 2 - 50, infoY + 27, false, false);
        GameCore.sprites[67].draw(0, 1, screenWidth / 2 + 20, infoY + 27, false, false);
        GameCore.sprites[67].draw(0, 1, screenWidth / 2 - 40, infoY + 53, false, false);
        GameCore.sprites[67].draw(0, 1, screenWidth / 2 + 10, infoY + 53, false, false);
        // The cursor moves only in state 2; each move restarts the text scroll by zeroing
        // descScroll and setting a 12-frame delay. From 0, key 1 reaches the switch arrow at 5 only
        // in two-player mode, and this move does not reset the scroll.
        if (screenState == 2) {
            switch(equipCursor) {
            case 0:
                GameCore.sprites[67].draw(0, 2, screenWidth / 2 - 15, infoY + 7, false, false);
                if (GameCore.isKeyPressed(4)) {
                    equipCursor = 1;
                    descScroll = 0;
                    descScrollDelay = 12;
                } else if (GameCore.isKeyPressed(8)) {
                    equipCursor = 2;
                    descScroll = 0;
                    descScrollDelay = 12;
                } else if (GameCore.isKeyPressed(2)) {
                    equipCursor = 1;
                    descScroll = 0;
                    descScrollDelay = 12;
                } else if (GameCore.isKeyPressed(1) && twoPlayers) {
                    equipCursor = 5;
                }
                break;
            // Slot moves form a small graph: e.g. from 1, key 8 goes to 2, key 1 to 0 and key 2 to
            // 3; slots 3 and 4 have no key-2 exit.
            case 1:
                GameCore.sprites[67].draw(0, 2, screenWidth / 2 - 50, infoY + 27, false, false);
                if (GameCore.isKeyPressed(8)) {
                    equipCursor = 2;
                    descScroll = 0;
                    descScrollDelay = 12;
                } else if (GameCore.isKeyPressed(1)) {
                    equipCursor = 0;
                    descScroll = 0;
                    descScrollDelay = 12;
                } else if (GameCore.isKeyPressed(2)) {
                    equipCursor = 3;
                    descScroll = 0;
                    descScrollDelay = 12;
                }
                break;
            case 2:
                GameCore.sprites[67].draw(0, 2, screenWidth / 2 + 20, infoY + 27, false, false);
                if (GameCore.isKeyPressed(4)) {
                    equipCursor = 1;
                    descScroll = 0;
                    descScrollDelay = 12;
                } else if (GameCore.isKeyPressed(1)) {
                    equipCursor = 0;
                    descScroll = 0;
                    descScrollDelay = 12;
                } else if (GameCore.isKeyPressed(2)) {
                    equipCursor = 4;
                    descScroll = 0;
                    descScrollDelay = 12;
                }
                break;
            case 3:
                GameCore.sprites[67].draw(0, 2, screenWidth / 2 - 40, infoY + 53, false, false);
                if (GameCore.isKeyPressed(8)) {
                    equipCursor = 4;
                    descScroll = 0;
                    descScrollDelay = 12;
                } else if (GameCore.isKeyPressed(1)) {
                    equipCursor = 1;
                    descScroll = 0;
                    descScrollDelay = 12;
                }
                break;
            case 4:
                GameCore.sprites[67].draw(0, 2, screenWidth / 2 + 10, infoY + 53, false, false);
                if (GameCore.isKeyPressed(4)) {
                    equipCursor = 3;
                    descScroll = 0;
                    descScrollDelay = 12;
                } else if (GameCore.isKeyPressed(1)) {
                    equipCursor = 2;
                    descScroll = 0;
                    descScrollDelay = 12;
                }
                break;
            // Position 5 bobs an arrow by GameCore.tick % 4 / 2, giving offsets 0, 0, 1, 1, beside
            // the current player's side. Key mask 12 toggles lastChoice and key 2 returns to slot
            // 0.
            case 5:
                if (lastChoice == 0) {
                    GameCore.sprites[67].draw(0, 11, arrowX + 5, panelY + 85 + GameCore.tick % 4 / 2, false, false);
                } else {
                    GameCore.sprites[67].draw(0, 11, panelX + panelWidth - 33, panelY + 85 + GameCore.tick % 4 / 2, false, false);
                }

                if (GameCore.isKeyPressed(12) && twoPlayers) {
                    lastChoice = lastChoice == 0 ? 1 : 0;
                } else if (GameCore.isKeyPressed(2)) {
                    equipCursor = 0;
                }
            }
        }

        // Only non-empty slots draw an icon, and the sprite frame is the item id itself.
        if (lastChoice == 0) {
            if (playerOneEquipment[0] != 0) {
                GameCore.sprites[68].draw(0, playerOneEquipment[0], screenWidth / 2 - 13, infoY + 9, false, false);
            }

            if (playerOneEquipment[weaponSlot] != 0) {
                GameCore.sprites[68].draw(0, playerOneEquipment[weaponSlot], screenWidth / 2 + 22, infoY + 29, false, false);
            }

            if (playerOneEquipment[armorSlot] != 0) {
                GameCore.sprites[68].draw(0, playerOneEquipment[armorSlot], screenWidth / 2 - 38, infoY + 55, false, false);
            }

            if (playerOneEquipment[ringSlot] != 0) {
                GameCore.sprites[68].draw(0, playerOneEquipment[ringSlot], screenWidth / 2 + 12, infoY + 58, false, false);
            }

            GameCore.sprites[67].draw(0, 16, screenWidth / 2 - 50, infoY + 28, false, false);
        } else {
            if (playerTwoEquipment[0] != 0) {
                GameCore.sprites[68].draw(0, playerTwoEquipment[0], screenWidth / 2 - 13, infoY + 9, false, false);
            }

            if (playerTwoEquipment[weaponSlot] != 0) {
                GameCore.sprites[68].draw(0, playerTwoEquipment[weaponSlot], screenWidth / 2 + 22, infoY + 29, false, false);
            }

            if (playerTwoEquipment[armorSlot] != 0) {
                GameCore.sprites[68].draw(0, playerTwoEquipment[armorSlot], screenWidth / 2 - 38, infoY + 55, false, false);
            }

            if (playerTwoEquipment[ringSlot] != 0) {
                GameCore.sprites[68].draw(0, playerTwoEquipment[ringSlot], screenWidth / 2 + 12, infoY + 58, false, false);
            }

            GameCore.sprites[67].draw(0, 16, screenWidth / 2 - 50, infoY + 28, false, false);
        }

        if (lastChoice == 0) {
            GameCore.sprites[67].draw(0, 15, panelX + 45, panelY + 103, false, false);
            // Shows player one's stat through drawNumber beside its label frame.
            drawNumber(PlayerState.playerOneStat, 86, panelX + 60, panelY + 100, 68, graphics);
            // Texts appear only for a real item under the cursor; position 5 and empty slots skip
            // this block and leave descScroll and descScrollDelay untouched.
            if (equipCursor != 5 && playerOneEquipment[equipCursor] != 0) {
                // Widens the clip to the full 320 by 240 area, replacing any clip left by earlier
                // drawing.
                graphics.setClip(0, 0, 320, 240);
                // Names and descriptions are stored in pairs: item id 7 uses texts[14] for the
                // name and texts[15] for the description.
                String title = GameCore.texts[playerOneEquipment[equipCursor] << 1];
                int titleY = infoY + 80 + descScroll;
                // Both measurements use the same 45-pixel-tall window at infoY + 80 that the draws
                // below clip to, so their sum tells whether the pair fits.
                int titleHeight = measureWrappedTextHeight(title, graphics, titleY, 240, 0, infoY + 80, 320, 45);
                String description = GameCore.texts[(playerOneEquipment[equipCursor] << 1) + 1];
                int descriptionY = infoY + 100 + descScroll;
                int descriptionHeight = measureWrappedTextHeight(description, graphics, descriptionY, 180, 0, infoY + 80, 320, 45);
                int totalHeight = titleHeight + descriptionHeight;
                // Text that fits is never scrolled; its offset is held at 0.
                if (totalHeight > 45 && descScroll == 0) {
                    descScroll = 0;
                } else if (totalHeight <= 45) {
                    descScroll = 0;
                }

                // The name is centred at width 240 and the description at x 160 with width 180;
                // both sit 2 pixels below the measured positions and move with descScroll.
                drawWrappedOutlinedText(GameCore.texts[playerOneEquipment[equipCursor] << 1], graphics, screenWidth / 2, infoY + 82 + descScroll, 240, 16742208, 4533803, 17, 0, infoY + 80, 320, 45);
                drawWrappedOutlinedText(GameCore.texts[(playerOneEquipment[equipCursor] << 1) + 1], graphics, 160, infoY + 102 + descScroll, 180, 65535, 4533803, 17, 0, infoY + 80, 320, 45);
                // Scroll text that does not fit once the initial delay has elapsed
                if (totalHeight > 45 && descScrollDelay <= 0) {
                    // Moves up 3 pixels per frame until the texts have travelled their whole
                    // height, then restarts from below: for totalHeight 60 the offset falls to -60
                    // and jumps to 60 - 30 + 15 = 45.
                    if (descScroll > -totalHeight) {
                        descScroll -= 3;
                        if (descScroll == 0) {
                            descScroll = -1;
                        }
                    } else {
                        descScroll = totalHeight - totalHeight / 2 + 15;
                    }
                } else {
                    // After a move, scrolling begins only once 12 frames have counted the delay
                    // down to 0.
                    --descScrollDelay;
                    if (descScrollDelay < 0) {
                        descScrollDelay = -1;
                    }
                }
            }
        } else {
            GameCore.sprites[67].draw(0, 15, panelX + 45, panelY + 103, false, false);
            drawNumber(PlayerState.playerTwoStat, 86, panelX + 60, panelY + 100, 68, graphics);
            // Same steps as player one's block, but reading playerTwoEquipment and playerTwoStat.
            if (equipCursor != 5 && playerTwoEquipment[equipCursor] != 0) {
                graphics.setClip(0, 0, 320, 240);
                String title = GameCore.texts[playerTwoEquipment[equipCursor] << 1];
                int titleY = infoY + 80 + descScroll;
                int titleHeight = measureWrappedTextHeight(title, graphics, titleY, 240, 0, infoY + 80, 320, 45);
                String description = GameCore.texts[(playerTwoEquipment[equipCursor] << 1) + 1];
                int descriptionY = infoY + 100 + descScroll;
                int descriptionHeight = measureWrappedTextHeight(description, graphics, descriptionY, 180, 0, infoY + 80, 320, 45);
                int totalHeight = titleHeight + descriptionHeight;
                if (totalHeight > 45 && descScroll == 0) {
                    descScroll = 0;
                } else if (totalHeight <= 45) {
                    descScroll = 0;
                }

                drawWrappedOutlinedText(GameCore.texts[playerTwoEquipment[equipCursor] << 1], graphics, screenWidth / 2, infoY + 82 + descScroll, 240, 16742208, 4533803, 17, 0, infoY + 80, 320, 45);
                drawWrappedOutlinedText(GameCore.texts[(playerTwoEquipment[equipCursor] << 1) + 1], graphics, 160, infoY + 102 + descScroll, 180, 65535, 4533803, 17, 0, infoY + 80, 320, 45);
                // Scroll text that does not fit once the initial delay has elapsed
                if (totalHeight > 45 && descScrollDelay <= 0) {
                    if (descScroll > -totalHeight) {
                        descScroll -= 3;
                        if (descScroll == 0) {
                            descScroll = -1;
                        }
                    } else {
                        descScroll = totalHeight - totalHeight / 2 + 15;
                    }
                } else {
                    --descScrollDelay;
                    if (descScrollDelay < 0) {
                        descScrollDelay = -1;
                    }
                }
            }
        }

        // Key 131072 always leaves to state 10; otherwise key 1114112 on slots 0 to 4 opens the
        // next dialog.
        if (GameCore.isKeyPressed(131072)) {
            screenState = 10;
        } else {
            if (GameCore.isKeyPressed(1114112) && equipCursor < 5) {
                // An occupied slot opens state 15. An empty slot equal to selectedSlot goes to
                // state 22 with lastChoice set to the current player, and any other empty slot
                // goes to state 21.
                if (lastChoice == 0) {
                    if (playerOneEquipment[equipCursor] != 0) {
                        screenState = 15;
                        return;
                    }

                    if (equipCursor == selectedSlot) {
                        screenState = 4;
                        lastChoice = 0;
                        screenState = 22;
                        return;
                    }

                    screenState = 21;
                    return;
                }

                if (playerTwoEquipment[equipCursor] != 0) {
                    screenState = 15;
                    return;
                }

                if (equipCursor == selectedSlot) {
                    screenState = 4;
                    lastChoice = 1;
                    screenState = 22;
                    return;
                }

                screenState = 21;
            }

        }
    }

    /**
     * Shows a yes/no prompt over a 6-by-5 tile box. Key 1114112 moves to state 1 and key 131072
     * back to 2; with neither key the dialog stays up next frame.
     */
    private static void drawReturnConfirm(Graphics graphics) {
        for(int column = 0; column < 6; ++column) {
            for(int row = 0; row < 5; ++row) {
                GameCore.sprites[63].draw(0, 0, panelX + 35 + column * 21, panelY + 95 + (row << 4), false, false);
            }
        }

        drawWrappedOutlinedText("是否返回物品菜单?", graphics, 160, panelY + 120, 110, 16742208, 4533803, 65, 0, 0, 320, 240);
        GameCore.sprites[63].draw(0, 3, arrowX, infoY, false, false);
        if (GameCore.isKeyPressed(1114112)) {
            screenState = 1;
        } else {
            if (GameCore.isKeyPressed(131072)) {
                screenState = 2;
            }

        }
    }

    /**
     * Uses the same box with a different prompt; key 1114112 leads to state 4 and key 131072 to
     * state 2.
     */
    private static void drawUpgradeConfirm(Graphics graphics) {
        for(int column = 0; column < 6; ++column) {
            for(int row = 0; row < 5; ++row) {
                GameCore.sprites[63].draw(0, 0, panelX + 35 + column * 21, panelY + 95 + (row << 4), false, false);
            }
        }

        drawWrappedOutlinedText("是否前往强化菜单,强化武器?", graphics, 160, panelY + 120, 110, 16742208, 4533803, 65, 0, 0, 320, 240);
        GameCore.sprites[63].draw(0, 3, arrowX, infoY, false, false);
        if (GameCore.isKeyPressed(1114112)) {
            screenState = 4;
        } else {
            if (GameCore.isKeyPressed(131072)) {
                screenState = 2;
            }

        }
    }

    /**
     * Uses a smaller 6-by-4 box shifted 11 pixels right; key 1114112 leads to state 5 and key
     * 131072 to state 1.
     */
    private static void drawTrainConfirm(Graphics graphics) {
        for(int column = 0; column < 6; ++column) {
            for(int row = 0; row < 4; ++row) {
                GameCore.sprites[63].draw(0, 0, panelX + 46 + column * 21, panelY + 97 + (row << 4), false, false);
            }
        }

        drawWrappedOutlinedText("是否前往修炼界?", graphics, 160, panelY + 120, 110, 16742208, 4533803, 65, 0, 0, 320, 240);
        GameCore.sprites[63].draw(0, 3, arrowX, infoY, false, false);
        if (GameCore.isKeyPressed(1114112)) {
            screenState = 5;
        } else {
            if (GameCore.isKeyPressed(131072)) {
                screenState = 1;
            }

        }
    }

    /**
     * Asks about the item under equipCursor using text 214. Key 131072 returns to state 2 unchanged,
     * while key 1114112 takes the item out first; with neither key the method returns early and
     * the dialog stays.
     */
    private static void drawDiscardConfirm(Graphics graphics) {
        for(int column = 0; column < 6; ++column) {
            for(int row = 0; row < 5; ++row) {
                GameCore.sprites[63].draw(0, 0, panelX + 44 + column * 21, panelY + 90 + (row << 4), false, false);
            }
        }

        GameCore.sprites[63].draw(0, 3, arrowX, infoY, false, false);
        drawWrappedOutlinedText(GameCore.texts[214], graphics, 160, panelY + 130, 110, '\uff00', 4533803, 65, 0, 0, 320, 240);
        if (!GameCore.isKeyPressed(131072)) {
            if (!GameCore.isKeyPressed(1114112)) {
                return;
            }

            // Remove the item's stat bonuses before clearing the slot
            if (lastChoice == 0) {
                // Bonuses sit at offsets 1 to 6 of the item's 7-entry record, so item 3 subtracts
                // itemStats[22] to [27] from stats 0 to 5. This has to run before the slot is
                // zeroed, because the id is read from it.
                for(int stat = 0; stat <= 5; ++stat) {
                    playerOneStatBonus[stat] -= GameCore.itemStats[playerOneEquipment[equipCursor] * 7 + stat + 1];
                }

                playerOneEquipment[equipCursor] = 0;
                updatePlayerOneStats();
            } else {
                for(int stat = 0; stat <= 5; ++stat) {
                    playerTwoStatBonus[stat] -= GameCore.itemStats[playerTwoEquipment[equipCursor] * 7 + stat + 1];
                }

                playerTwoEquipment[equipCursor] = 0;
                updatePlayerTwoStats();
            }
        }

        screenState = 2;
    }

    /**
     * Draws the item grid with the gold count and scroll arrows, then handles cursor movement and
     * item selection. Input is read only when screenState is 1 or either player is in state 26,
     * and not at all in state 7.
     */
    private static void drawInventoryGrid(Graphics graphics) {
        drawTopIcons();
        GameCore.sprites[67].draw(0, 22, arrowX, panelY + panelHeight - 15, false, false);
        drawNumber(gold, 69, panelX + 80, panelY + panelHeight - 10, 68, graphics);
        GameCore.sprites[63].draw(0, 3, arrowX, infoY, false, false);

        // Draws empty frames for the 15 visible cells, cellWidth by cellHeight apart.
        for(int column = 0; column < 5; ++column) {
            for(int row = 0; row < 3; ++row) {
                GameCore.sprites[67].draw(0, 24, arrowX + 16 + column * cellWidth, infoY + 7 + row * cellHeight, false, false);
            }
        }

        // The lower arrow shows unless the view is at the last offset 25, and the upper one unless
        // it is at 0.
        if (gridScroll != 25) {
            GameCore.sprites[67].draw(0, 9, panelX + 155, panelY + 150 + GameCore.tick % 4 / 2, false, false);
        }

        if (gridScroll != 0) {
            GameCore.sprites[67].draw(0, 11, panelX + 155, panelY + 100 - GameCore.tick % 4 / 2, false, false);
        }

        // In scene 19 the cursor and items are not drawn, but input below still runs.
        if (GameCore.scene != 19) {
            drawSelectionCursor();
            drawItemGrid(graphics);
        }

        if (screenState != 7) {
            // Key 131072 exits to state 10 only when no player is in state 26; with one player
            // only playerOne is checked. A blocked press still consumes the frame, so no other key
            // is tested.
            if (GameCore.isKeyPressed(131072) && (screenState == 1 || PlayerState.playerOne.state == 26 || PlayerState.playerTwo.state == 26)) {
                if (twoPlayers) {
                    if (PlayerState.playerOne.state != 26 && PlayerState.playerTwo.state != 26) {
                        screenState = 10;
                        return;
                    }
                } else if (PlayerState.playerOne.state != 26) {
                    screenState = 10;
                    return;
                }
            } else {
                if (GameCore.isKeyPressed(8) && (screenState == 1 || PlayerState.playerOne.state == 26 || PlayerState.playerTwo.state == 26)) {
                    // At the last cell with the view already at 25, the cursor does not move.
                    if (gridCell == 14 && gridScroll == 25) {
                        return;
                    }

                    // From the last cell the view first scrolls down a row if it can, so the wrap
                    // lands on the newly shown bottom row.
                    if (gridCell == 14) {
                        gridScroll = gridScroll + 5 > 25 ? gridScroll : gridScroll + 5;
                    }

                    // Past the last cell, wrap to the start of the bottom row
                    int nextIndex;
                    // Net effect of the post-increment: 14 becomes 10, and any other cell advances
                    // by one, e.g. 3 to 4.
                    if (gridCell++ >= 14) {
                        nextIndex = 10;
                    } else {
                        nextIndex = gridCell;
                        gridCell = nextIndex + 1;
                    }
                    gridCell = nextIndex;

                    descScroll = 0;
                    descScrollDelay = 12;
                    return;
                }

                if (GameCore.isKeyPressed(4) && (screenState == 1 || PlayerState.playerOne.state == 26 || PlayerState.playerTwo.state == 26)) {
                    if (gridCell == 0 && gridScroll == 0) {
                        return;
                    }

                    if (gridCell == 0) {
                        gridScroll = gridScroll - 5 < 0 ? gridScroll : gridScroll - 5;
                    }

                    // Before the first cell, wrap to the end of the top row
                    int nextIndex;
                    // The mirror case: 0 becomes 4 after the view scrolls up a row, and any other
                    // cell steps back one.
                    if (gridCell-- <= 0) {
                        nextIndex = 4;
                    } else {
                        nextIndex = gridCell;
                        gridCell = nextIndex - 1;
                    }
                    gridCell = nextIndex;

                    descScroll = 0;
                    descScrollDelay = 12;
                    return;
                }

                if (GameCore.isKeyPressed(1) && (screenState == 1 || PlayerState.playerOne.state == 26 || PlayerState.playerTwo.state == 26)) {
                    // On the top row key 1 scrolls the view up a row instead of moving; elsewhere
                    // the cursor moves up 5 cells.
                    if (gridCell <= 4) {
                        gridScroll = gridScroll - 5 < 0 ? gridScroll : gridScroll - 5;
                    } else {
                        gridCell = gridCell - 4 - 1 < 0 ? gridCell : gridCell - 4 - 1;
                    }

                    descScroll = 0;
                    descScrollDelay = 12;
                    return;
                }

                if (GameCore.isKeyPressed(2) && (screenState == 1 || PlayerState.playerOne.state == 26 || PlayerState.playerTwo.state == 26)) {
                    // On the bottom row (cells 10 to 14) key 2 scrolls down a row, up to offset
                    // 25; elsewhere the cursor moves down 5, never past 14.
                    if (gridCell > 9) {
                        gridScroll = gridScroll + 5 > 25 ? gridScroll : gridScroll + 5;
                    } else {
                        gridCell = gridCell + 4 + 1 > 14 ? gridCell : gridCell + 4 + 1;
                    }

                    descScroll = 0;
                    descScrollDelay = 12;
                    return;
                }

                if (GameCore.isKeyPressed(1114112) && (screenState == 1 || PlayerState.playerOne.state == 26 || PlayerState.playerTwo.state == 26)) {
                    // Item types 5 to 9 in the low byte are ignored in mode 2; in other modes they
                    // open state 23 instead of being used.
                    if (GameCore.mode == 2) {
                        if ((itemGrid[gridScroll + gridCell] & 255) >= 5 && (itemGrid[gridScroll + gridCell] & 255) <= 9) {
                            return;
                        }
                    } else if ((itemGrid[gridScroll + gridCell] & 255) >= 5 && (itemGrid[gridScroll + gridCell] & 255) <= 9) {
                        screenState = 23;
                        return;
                    }

                    // A player in state 26 whose flags[0] is set may pick only types 16 to 18;
                    // player one is checked first.
                    if (PlayerState.playerOne.state == 26 && PlayerState.playerOne.flags[0] != 0) {
                        if ((itemGrid[gridScroll + gridCell] & 255) < 16 || (itemGrid[gridScroll + gridCell] & 255) > 18) {
                            return;
                        }
                    } else if (PlayerState.playerTwo.state == 26 && PlayerState.playerTwo.flags[0] != 0) {
                        if ((itemGrid[gridScroll + gridCell] & 255) < 16 || (itemGrid[gridScroll + gridCell] & 255) > 18) {
                            return;
                        }
                    }

                    if (twoPlayers) {
                        // Shifting left and masking doubles the low 7 bits, so the test refuses
                        // values of 19 and up: 18 gives 36 and passes, 19 gives 38 and is refused.
                        // It applies only while a player is in state 26.
                        if ((PlayerState.playerOne.state == 26 || PlayerState.playerTwo.state == 26) && (itemGrid[gridScroll + gridCell] << 1 & 255) >= 38) {
                            return;
                        }
                    } else if (PlayerState.playerOne.state == 26 && (itemGrid[gridScroll + gridCell] << 1 & 255) >= 38) {
                        return;
                    }

                    // Only an entry whose bits above the low byte are positive is used. A player
                    // in state 26 then takes action 32; otherwise the grid moves to state 7, which
                    // stops input here.
                    if (itemGrid[gridScroll + gridCell] >> 8 > 0) {
                        if (PlayerState.playerOne.state == 26) {
                            PlayerState.playerOne.changeAction(32, 0, 0, 0);
                        } else if (PlayerState.playerTwo.state == 26) {
                            PlayerState.playerTwo.changeAction(32, 0, 0, 0);
                        } else {
                            screenState = 7;
                        }
                    }

                    // Runs for every selection that passed the checks above, even one whose count
                    // was zero.
                    GameCore.resetKeys();
                }
            }
        }
    }

    /**
     * Maps gridCell to a cell on the same grid drawInventoryGrid frames: cell 7 lands in column 2, row
     * 1.
     */
    private static void drawSelectionCursor() {
        GameCore.sprites[67].draw(0, 2, arrowX + 16 + gridCell % 5 * cellWidth, infoY + 7 + gridCell / 5 * cellHeight, false, false);
    }

    /**
     * Draws player portraits and side markers; states 9, 4, 5, 8, 24, 16 and 20 leave out the
     * centre portraits. Player two's marker is mirrored at the panel's right edge.
     */
    private static void drawTopIcons() {
        if (screenState != 9 && screenState != 4 && screenState != 5 && screenState != 8 && screenState != 24 && screenState != 16 && screenState != 20) {
            GameCore.sprites[58].draw(0, 0, panelX + panelWidth / 2 - 12, panelY + 80, false, false);
            if (twoPlayers) {
                GameCore.sprites[44].draw(0, 0, panelX + panelWidth / 2 + 28, panelY + 80, false, false);
            }
        }

        GameCore.sprites[62].draw(0, 4, panelX + 30, panelY + 27, false, false);
        GameCore.sprites[73].draw(0, 0, panelX + 33, panelY + 32, false, false);
        if (twoPlayers) {
            GameCore.sprites[62].draw(0, 4, panelX + panelWidth - 15, panelY + 27, true, false);
            GameCore.sprites[73].draw(0, 1, panelX + panelWidth - 33, panelY + 32, false, false);
        }

    }
}
