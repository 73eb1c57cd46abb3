/*
 * Runs equipment changes, a cursor menu and two screen effects, all over shared static fields.
 * Equipping goes through equipItem, which uses lastChoice to pick one of two sides and adds an
 * item's six stat values to that side's totals. When the slot is already taken, equipItem calls
 * unequipItem, which subtracts the old item, clears the slot and calls equipItem again. drawMapPicker,
 * drawFlashOverlay and drawConfirmDialog each draw and then act on keys, so their state fields
 * move one step per call. startFlash and startRedFrame start the white flash and the red frame, and
 * drawFlashOverlay counts them down.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen implements Renderable, Drawable {
  public static int pageIndex = 0;
  public static int transitionFrame = 0;
  public static boolean transitionActive = false;
  public static int pendingScene;
  /**
   * Stat totals for side 0 (lastChoice == 0). equipItem adds an item's six stats at indexes 0..5
   * and unequipItem subtracts them.
   */
  static int[] playerOneStatBonus = new int[11];
  /**
   * The same stat totals for the other side.
   */
  static int[] playerTwoStatBonus = new int[11];
  static int timerValue;
  /**
   * Reset to 0 on every cursor move in drawMapPicker, and stepped down by 2 per call while the current
   * text line is wider than screenWidth - 26.
   */
  static int topBarScroll = 0;
  static int cursorValue;
  static int scrollValue;
  static int frameValue;
  static boolean flagSet;
  static int screenState;
  private static int panelX;
  private static int panelY;
  private static int panelWidth;
  private static int panelHeight;
  /**
   * 0 selects playerOneEquipment, playerOneStatBonus and PlayerState.rankA; any other value selects playerTwoEquipment,
   * playerTwoStatBonus and PlayerState.rankB.
   */
  static int lastChoice;
  static int gold;
  private static int weaponSlot;
  private static int armorSlot;
  private static int ringSlot;
  /**
   * Item ids equipped on side 0, indexed by slot; 0 marks an empty slot.
   */
  static int[] playerOneEquipment;
  /**
   * Item ids equipped on the other side, indexed the same way as playerOneEquipment.
   */
  static int[] playerTwoEquipment;
  /**
   * Indexed by an item's position 0..4 within its group of five ids. Equipping fails with
   * screenState 19 when this entry is above the side's rank.
   */
  private static int[] slotLevels;
  static Image mapImage;
  /**
   * Cursor position 0..5 in drawMapPicker, also used as the offset from text entry 276.
   */
  static int mapCursor;
  /**
   * Step 0..9 of the red frame; 10 or more means it is idle.
   */
  private static int redFrameStep;
  private static int flashFrames;
  private static boolean offerShown;
  private static int screenWidth;
  private static int screenHeight;

  /**
   * The category at cardStats[item * 7] picks the slot: 11 uses weaponSlot, 12 slot 0, 13
   * armorSlot and 14 ringSlot. Any other category changes nothing but still refreshes sprites. An
   * item already equipped on the other side is refused with screenState 17 unless it is id 0 or
   * its count, cardSlots[item] >> 8, is at least 2. For example, item 21 with count 1 on side 1 is
   * refused when lastChoice is 0.
   */
  private static void equipItem(int item) {
    switch (GameCore.cardStats[item * 7]) {
      case 11:
        if (lastChoice == 0) {
          if ((item != playerTwoEquipment[weaponSlot]) || (item == 0) || (GameCore.cardSlots[item] >> 8 >= 2)) {
            // An empty slot needs a count above 0, or the method returns silently. It also needs
            // the rank check: item 21 reads slotLevels[(21 - 19) % 5], which is slotLevels[2].
            if (playerOneEquipment[weaponSlot] == 0) {
              if (GameCore.cardSlots[item] >> 8 > 0) {
                if (slotLevels[(item - 19) % 5] > PlayerState.rankA) {
                  screenState = 19;
                  return;
                }
                // An item's record holds 7 ints starting at item * 7. Entry 0 is the category, and
                // entries 1..6 are added into totals 0..5.
                for (int stat = 0; stat <= 5; stat++) {
                  playerOneStatBonus[stat] = playerOneStatBonus[stat] + GameCore.cardStats[item * 7 + stat + 1];
                }
                playerOneEquipment[weaponSlot] = item;
              } else {
                return;
              }
            } else if (slotLevels[(item - 19) % 5] > PlayerState.rankA) {
              screenState = 19;
              return;
            } else {
              unequipItem(item);
            }
          } else {
            screenState = 17;
            return;
          }
        } else if ((item != playerOneEquipment[weaponSlot]) || (item == 0) || (GameCore.cardSlots[item] >> 8 >= 2)) {
          if (playerTwoEquipment[weaponSlot] == 0) {
            if (GameCore.cardSlots[item] >> 8 > 0) {
              if (slotLevels[(item - 19) % 5] > PlayerState.rankB) {
                screenState = 19;
                return;
              }
              for (int stat = 0; stat <= 5; stat++) {
                playerTwoStatBonus[stat] = playerTwoStatBonus[stat] + GameCore.cardStats[item * 7 + stat + 1];
              }
              playerTwoEquipment[weaponSlot] = item;
            } else {
              return;
            }
          } else if (slotLevels[(item - 19) % 5] > PlayerState.rankB) {
            screenState = 19;
            return;
          } else {
            unequipItem(item);
          }
        } else {
          screenState = 17;
          return;
        }
        break;
      // Same flow as category 11, but with fixed slot 0 and ids offset by 24 for slotLevels.
      case 12:
        if (lastChoice == 0) {
          if ((item != playerTwoEquipment[0]) || (item == 0) || (GameCore.cardSlots[item] >> 8 >= 2)) {
            if (playerOneEquipment[0] == 0) {
              if (GameCore.cardSlots[item] >> 8 > 0) {
                if (slotLevels[(item - 24) % 5] > PlayerState.rankA) {
                  screenState = 19;
                  return;
                }
                for (int stat = 0; stat <= 5; stat++) {
                  playerOneStatBonus[stat] = playerOneStatBonus[stat] + GameCore.cardStats[item * 7 + stat + 1];
                }
                playerOneEquipment[0] = item;
              } else {
                return;
              }
            } else if (slotLevels[(item - 24) % 5] > PlayerState.rankA) {
              screenState = 19;
              return;
            } else {
              unequipItem(item);
            }
          } else {
            screenState = 17;
            return;
          }
        } else if ((item != playerOneEquipment[0]) || (item == 0) || (GameCore.cardSlots[item] >> 8 >= 2)) {
          if (playerTwoEquipment[0] == 0) {
            if (GameCore.cardSlots[item] >> 8 > 0) {
              if (slotLevels[(item - 24) % 5] > PlayerState.rankB) {
                screenState = 19;
                return;
              }
              for (int stat = 0; stat <= 5; stat++) {
                playerTwoStatBonus[stat] = playerTwoStatBonus[stat] + GameCore.cardStats[item * 7 + stat + 1];
              }
              playerTwoEquipment[0] = item;
            } else {
              return;
            }
          } else if (slotLevels[(item - 24) % 5] > PlayerState.rankB) {
            screenState = 19;
            return;
          } else {
            unequipItem(item);
          }
        } else {
          screenState = 17;
          return;
        }
        break;
      // Same flow with armorSlot and ids offset by 29.
      case 13:
        if (lastChoice == 0) {
          if ((item != playerTwoEquipment[armorSlot]) || (item == 0) || (GameCore.cardSlots[item] >> 8 >= 2)) {
            if (playerOneEquipment[armorSlot] == 0) {
              if (GameCore.cardSlots[item] >> 8 > 0) {
                if (slotLevels[(item - 29) % 5] > PlayerState.rankA) {
                  screenState = 19;
                  return;
                }
                for (int stat = 0; stat <= 5; stat++) {
                  playerOneStatBonus[stat] = playerOneStatBonus[stat] + GameCore.cardStats[item * 7 + stat + 1];
                }
                playerOneEquipment[armorSlot] = item;
              } else {
                return;
              }
            } else if (slotLevels[(item - 29) % 5] > PlayerState.rankA) {
              screenState = 19;
              return;
            } else {
              unequipItem(item);
            }
          } else {
            screenState = 17;
            return;
          }
        } else if ((item != playerOneEquipment[armorSlot]) || (item == 0) || (GameCore.cardSlots[item] >> 8 >= 2)) {
          if (playerTwoEquipment[armorSlot] == 0) {
            if (GameCore.cardSlots[item] >> 8 > 0) {
              if (slotLevels[(item - 29) % 5] > PlayerState.rankB) {
                screenState = 19;
                return;
              }
              for (int stat = 0; stat <= 5; stat++) {
                playerTwoStatBonus[stat] = playerTwoStatBonus[stat] + GameCore.cardStats[item * 7 + stat + 1];
              }
              playerTwoEquipment[armorSlot] = item;
            } else {
              return;
            }
          } else if (slotLevels[(item - 29) % 5] > PlayerState.rankB) {
            screenState = 19;
            return;
          } else {
            unequipItem(item);
          }
        } else {
          screenState = 17;
          return;
        }
        break;
      // Same flow with ringSlot and ids offset by 34.
      case 14:
        if (lastChoice == 0) {
          if ((item != playerTwoEquipment[ringSlot]) || (item == 0) || (GameCore.cardSlots[item] >> 8 >= 2)) {
            if (playerOneEquipment[ringSlot] == 0) {
              if (GameCore.cardSlots[item] >> 8 > 0) {
                if (slotLevels[(item - 34) % 5] > PlayerState.rankA) {
                  screenState = 19;
                  return;
                }
                for (int stat = 0; stat <= 5; stat++) {
                  playerOneStatBonus[stat] = playerOneStatBonus[stat] + GameCore.cardStats[item * 7 + stat + 1];
                }
                playerOneEquipment[ringSlot] = item;
              } else {
                return;
              }
            } else if (slotLevels[(item - 34) % 5] > PlayerState.rankA) {
              screenState = 19;
              return;
            } else {
              unequipItem(item);
            }
          } else {
            screenState = 17;
            return;
          }
        } else if ((item != playerOneEquipment[ringSlot]) || (item == 0) || (GameCore.cardSlots[item] >> 8 >= 2)) {
          if (playerTwoEquipment[ringSlot] == 0) {
            if (GameCore.cardSlots[item] >> 8 > 0) {
              if (slotLevels[(item - 34) % 5] > PlayerState.rankB) {
                screenState = 19;
                return;
              }
              for (int stat = 0; stat <= 5; stat++) {
                playerTwoStatBonus[stat] = playerTwoStatBonus[stat] + GameCore.cardStats[item * 7 + stat + 1];
              }
              playerTwoEquipment[ringSlot] = item;
            } else {
              return;
            }
          } else if (slotLevels[(item - 34) % 5] > PlayerState.rankB) {
            screenState = 19;
            return;
          } else {
            unequipItem(item);
          }
        } else {
          screenState = 17;
          return;
        }
        break;
      default:
        break;
    }

    // Sprites are refreshed only after the switch completes; every refusal returns early and
    // leaves them as they were.
    if (lastChoice == 0) {
      updatePlayerOneStats();
    } else {
      updatePlayerTwoStats();
    }

  }

  /**
   * Finds the slot from the id range through slotForItem, not from the category. It subtracts the
   * six stats of whatever item sits there, writes 0, then calls equipItem. When id range and
   * category agree, the nested equipItem takes the empty-slot branch and does not recurse further.
   */
  private static void unequipItem(int item) {
    if (lastChoice == 0) {
      for (int stat = 0; stat <= 5; stat++) {
        playerOneStatBonus[stat] = playerOneStatBonus[stat] - GameCore.cardStats[playerOneEquipment[slotForItem(item)] * 7 + stat + 1];
      }

      playerOneEquipment[slotForItem(item)] = 0;
    } else {
      for (int stat = 0; stat <= 5; stat++) {
        playerTwoStatBonus[stat] = playerTwoStatBonus[stat] - GameCore.cardStats[playerTwoEquipment[slotForItem(item)] * 7 + stat + 1];
      }

      playerTwoEquipment[slotForItem(item)] = 0;
    }

    equipItem(item);
  }

  private static int slotForItem(int item) {
    // Ids 19-23 map to weaponSlot, 24-28 to slot 0, 29-33 to armorSlot and 34-38 to ringSlot; any
    // other id falls back to slot 0.
    return item >= 19 && item <= 23 ? weaponSlot : (item >= 24 && item <= 28 ? 0 : (item >= 29 && item <= 33 ? armorSlot : (item >= 34 && item <= 38 ? ringSlot : 0)));
  }

  private static void consumeItem(int item) {
    // Minus binds tighter than the shift, so the count drops by one and the id stays in the low
    // byte. For example, item 21 with count 3 (stored 789) becomes 21 + (2 << 8) = 533. The item
    // must be present in one of the 40 slots, and findItemIndex runs twice.
    GameCore.cardSlots[findItemIndex(item)] = item + ((GameCore.cardSlots[findItemIndex(item)] >> 8) - 1 << 8);
  }

  // The low byte of each slot holds the item id, the bits above it the count.
  private static int findItemIndex(int item) {
    // The first match wins; -1 is returned when none of the 40 slots holds the id.
    for (int index = 0; index < 40; index++) {
      if ((GameCore.cardSlots[index] & 255) == item) {
        return index;
      }
    }

    return -1;
  }

  /**
   * Draws the background, the menu image and fixed markers, then moves the cursor by keys. It
   * scrolls the description text and, on confirm, leaves through Navigator.
   */
  static void drawMapPicker(Graphics g) {
    clipToScreen(g);
    fillColorRect(0, 0, screenWidth, screenHeight, -16777216, g);
    clipToScreen(g);
    GameCore.sprites[63].draw(0, 11, 40, 0, false, false);
    clipToScreen(g);
    g.drawImage(mapImage, 0, 28, 20);
    // Marker frames 1..4 sit at fixed offsets from the panel. The cursor frame 0 drawn in each
    // state adds tick % 4 / 2, which bobs it by 0 pixels on ticks 0 and 1 and by 1 pixel on ticks
    // 2 and 3.
    GameCore.sprites[5].draw(0, 1, panelX + panelWidth, panelY + panelHeight - 140, false, false);
    GameCore.sprites[5].draw(0, 2, panelX + 135, panelY + panelHeight - 90, false, false);
    GameCore.sprites[5].draw(0, 3, panelX + panelWidth - 60, panelY + 35, false, false);
    GameCore.sprites[5].draw(0, 1, panelX - 10, panelY + panelHeight - 90, false, false);
    GameCore.sprites[5].draw(0, 4, panelX - 20, panelY + 55, false, false);
    GameCore.sprites[5].draw(0, 2, panelX + 60, panelY + 90, false, false);
    // Each state moves on key masks 1, 2, 4 and 8. Many moves are gated by Palette.levels[0]
    // thresholds of 10, 12, 15 and 16, and a failed threshold leaves mapCursor unchanged. No
    // transition here sets state 5.
    switch (mapCursor) {
      case 0:
        GameCore.sprites[5].draw(0, 0, panelX + panelWidth + 20, panelY + panelHeight - 140 + GameCore.tick % 4 / 2, false, false);
        if (GameCore.isKeyHeld(2) && Palette.levels[0] >= 15) {
          mapCursor = 1;
          topBarScroll = 0;
        } else if (GameCore.isKeyHeld(4)) {
          if (Palette.levels[0] >= 16) {
            mapCursor = 2;
            topBarScroll = 0;
          } else if (Palette.levels[0] >= 12) {
            mapCursor = 4;
            topBarScroll = 0;
          }
        } else if (GameCore.isKeyHeld(1)) {
          mapCursor = 3;
          topBarScroll = 0;
        }
        break;
      case 1:
        GameCore.sprites[5].draw(0, 0, panelX + 135 + 20, panelY + panelHeight - 90 + GameCore.tick % 4 / 2, false, false);
        if (GameCore.isKeyHeld(8)) {
          mapCursor = 0;
          topBarScroll = 0;
        } else if (GameCore.isKeyHeld(1)) {
          if (Palette.levels[0] >= 16) {
            mapCursor = 2;
            topBarScroll = 0;
          } else {
            mapCursor = 3;
            topBarScroll = 0;
          }
        } else if (GameCore.isKeyHeld(4)) {
          mapCursor = 4;
          topBarScroll = 0;
        }
        break;
      case 2:
        GameCore.sprites[5].draw(0, 0, panelX + 60 + 20, panelY + 90 + GameCore.tick % 4 / 2, false, false);
        if (GameCore.isKeyHeld(2)) {
          mapCursor = 1;
          topBarScroll = 0;
        } else if (GameCore.isKeyHeld(1)) {
          mapCursor = 3;
          topBarScroll = 0;
        } else if (GameCore.isKeyHeld(4)) {
          mapCursor = 4;
          topBarScroll = 0;
        } else if (GameCore.isKeyHeld(8)) {
          mapCursor = 0;
          topBarScroll = 0;
        }
        break;
      case 3:
        GameCore.sprites[5].draw(0, 0, panelX + panelWidth - 40, panelY + 35 + GameCore.tick % 4 / 2, false, false);
        if (GameCore.isKeyHeld(2)) {
          if (Palette.levels[0] >= 16) {
            mapCursor = 2;
            topBarScroll = 0;
          } else if (Palette.levels[0] >= 15) {
            mapCursor = 1;
            topBarScroll = 0;
          } else if (Palette.levels[0] >= 10) {
            mapCursor = 4;
            topBarScroll = 0;
          }
        } else if (GameCore.isKeyHeld(4) && Palette.levels[0] >= 10) {
          mapCursor = 4;
          topBarScroll = 0;
        } else if (GameCore.isKeyHeld(8)) {
          if (Palette.levels[0] >= 12) {
            mapCursor = 0;
            topBarScroll = 0;
          } else if (Palette.levels[0] >= 10) {
            mapCursor = 4;
            topBarScroll = 0;
          }
        }
        break;
      case 4:
        GameCore.sprites[5].draw(0, 0, panelX, panelY + 75 + GameCore.tick % 4 / 2, false, false);
        if (GameCore.isKeyHeld(1) && Palette.levels[0] >= 10) {
          mapCursor = 3;
          topBarScroll = 0;
        } else if (GameCore.isKeyHeld(2)) {
          if (Palette.levels[0] >= 15) {
            mapCursor = 1;
            topBarScroll = 0;
          } else if (Palette.levels[0] >= 10) {
            mapCursor = 3;
            topBarScroll = 0;
          }
        } else if (GameCore.isKeyHeld(8)) {
          if (Palette.levels[0] >= 16) {
            mapCursor = 2;
            topBarScroll = 0;
          } else if (Palette.levels[0] >= 12) {
            mapCursor = 0;
            topBarScroll = 0;
          } else if (Palette.levels[0] >= 10) {
            mapCursor = 3;
            topBarScroll = 0;
          }
        }
        break;
      case 5:
        GameCore.sprites[5].draw(0, 0, panelX + 10, panelY + panelHeight - 90 + GameCore.tick % 4 / 2, false, false);
        if (GameCore.isKeyHeld(1)) {
          mapCursor = 4;
          topBarScroll = 0;
        } else if (GameCore.isKeyHeld(8)) {
          mapCursor = 1;
          topBarScroll = 0;
        }
    }

    int lineWidth;
    // lineWidth is the width returned for the text line. When it exceeds screenWidth - 26, topBarScroll
    // falls by 2 until it reaches -lineWidth and then jumps to screenWidth - 26. For example, with
    // screenWidth 240 and lineWidth 300, it counts down from 0 to -300 and then restarts at 214.
    if ((lineWidth = drawTextLines(GameCore.textTable[276 + mapCursor], g, screenWidth / 2 - 15, 14, screenWidth * 5, 16777215, 0, 20, 13, 0, screenWidth - 26, 240)) > screenWidth - 26) {
      if (topBarScroll > -lineWidth) {
        topBarScroll -= 2;
      } else {
        topBarScroll = screenWidth - 26;
      }
    }

    paintShop(g);
    // Confirm maps mapCursor to a Navigator destination: 0 to 1, 1 to 2, 2 to 4, 3 to 3 and 4 to
    // 0. State 5 never navigates.
    if (GameCore.isKeyHeld(1114112) && mapCursor != -1) {
      int destination = 0;
      switch (mapCursor) {
        case 0:
          destination = 1;
          break;
        case 1:
          destination = 2;
          break;
        case 2:
          destination = 4;
          break;
        case 3:
          destination = 3;
          break;
        case 4:
          destination = 0;
      }

      if (mapCursor != 5) {
        // mapImage is dropped before leaving. State 2 uses target 449,533 and the others use
        // 373,553.
        mapImage = null;
        if (mapCursor == 2) {
          Navigator.targetX = 449;
          Navigator.targetY = 533;
        } else {
          Navigator.targetX = 373;
          Navigator.targetY = 553;
        }

        Navigator.go(destination, Navigator.targetX, Navigator.targetY, 1);
      }
    } else {
      GameCore.isKeyHeld(131072);
    }

  }

  public static void startRedFrame() {
    // Only a finished frame (redFrameStep >= 10) is rewound, so a call while one is running does not
    // restart it.
    if (redFrameStep >= 10) {
      redFrameStep = 0;
    }

  }

  static void drawFlashOverlay(Graphics g) {
    // Covers the whole screen in white for one call per remaining frame, drawn before the red
    // frame.
    if (flashFrames > 0) {
      clipToScreen(g);
      g.setColor(16777215);
      g.fillRect(0, 0, screenWidth, screenHeight);
      flashFrames--;
    }
    if (redFrameStep >= 10) {
      return;
    }
    // Red frame that narrows during the last steps.
    int layers = 15;
    // 15 layers for steps 0-6, then 15 * (10 - step) / 3: step 7 gives 15, step 8 gives 10 and
    // step 9 gives 5. The value never reaches 0, so the alpha division below is safe from zero.
    if (redFrameStep >= 7) {
      layers = 15 * (10 - redFrameStep) / 3;
    }
    for (int layer = 0; layer < layers; layer++) {
      // The alpha is 255 * (layers - layer) / layers, shifted into the top byte and ORed with red.
      // Layer 0 is fully opaque; layer 5 of 15 gets 170. Each rectangle is inset one more pixel
      // inside 320 by 240.
      drawColorRect(layer, layer, 320 - (layer << 1) - 1, 240 - (layer << 1) - 1, 0xff0000 | 255 * (layers - layer) / layers << 24, g);
    }
    redFrameStep++;
  }

  public static void startFlash(int frames) {
    // A count of zero or below still gives one flash frame.
    if (frames > 0) {
      flashFrames = frames;
      return;
    }
    flashFrames = 1;
  }

  static void openSubScreen() {
    GameCore.setScreen(26);
  }

  /**
   * Works in two stages. While offerShown is true, it shows text 217 and confirm charges 100
   * gold. With too little gold, it switches to text 218, where a fire press sets offerShown
   * back to true and leaves, so the next visit starts at the offer again.
   */
  static void drawConfirmDialog(Graphics g) {
    g.setClip(0, 0, 320, 240);
    drawStatusBox(g, 0, 0);
    if (offerShown) {
      drawWrappedOutlinedText(GameCore.textTable[217], g, 160, 101, 150, 65535, 4533803, 65, 0, 0, 320, 240);
      if (GameCore.isKeyHeld(1114112)) {
        if (gold >= 100) {
          gold -= 100;
          // Runs only after a successful 100-gold purchase, before returning to
          // GameCore.returnScreen.
          refillUnits();
          GameCore.setScreen(GameCore.returnScreen);
        } else {
          offerShown = false;
        }
      } else if (GameCore.isKeyHeld(131072)) {
        // The cancel key leaves without any charge and keeps offerShown true.
        GameCore.setScreen(GameCore.returnScreen);
      }
    } else {
      drawWrappedOutlinedText(GameCore.textTable[218], g, 160, 110, 150, 65535, 4533803, 65, 0, 0, 320, 240);
      if (GameCore.isFirePressed()) {
        offerShown = true;
        GameCore.setScreen(GameCore.returnScreen);
      }
    }

  }
}
