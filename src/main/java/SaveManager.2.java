/*
 * Draws the overlay layers painted over the game screen each frame: scripted dialogue lines with
 * an optional portrait, a timed act banner, skill and reward popups, and the soft-key labels; it
 * also rebuilds party stats from per-level tables. paintDialogs is the per-frame entry point. It
 * advances a dialogue cursor (lastIndex, pairIndexes, maxValue) whenever wrapText reports a line
 * finished, then steps the banner state machine held in fadeMode, then draws at most one popup,
 * and ends with the bottom buttons through paintShop. Popups close on a held key, which clears
 * their fields and calls Game.resetKeys. All state is static and carries over between frames.
 */
import java.io.IOException;
import java.util.Calendar;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SaveManager implements TextTable, KeyListener {
   public static boolean paused;
   public static boolean spriteReady = false;
   static boolean dialogOpen;
   static boolean fading;
   static boolean extraFlag;
   static boolean animating;
   public static int actorSlotA = 0;
   public static int dialogState;
   public static int dialogState2 = 0;
   /**
    * Banner phase; 0 restarts the banner and 10 means it is finished and not drawn.
    */
   static int fadeMode;
   public static int bannerX = 0;
   /**
    * Index into Game.descTable of the dialogue line being shown, or -1 when there is none.
    */
   public static int lastIndex;
   public static int cursorSlot = 0;
   static int screenState;
   private static int choiceOne;
   private static int rewardCountA;
   private static int choiceThree;
   private static int rewardCountB;
   private static int choiceFive;
   private static int choiceSix;
   /**
    * Two-element progress cursor into the current line, handed to wrapText and replaced by its
    * result; set back to 0,0 whenever a new line starts.
    */
   public static int[] pairIndexes;
   static Image zhaoYunPortrait;
   static Image xiuErPortrait;
   static Image lvBuPortrait;
   static Image caoCaoPortrait;
   private static int heroX;
   private static int heroY;
   static Image backgroundImage;
   static short[] bonusTable;
   private static int screenWidth;
   private static int screenHeight;
   private static int leaderSkill;
   private static int companionSkill;
   static int animFrame = 15;
   static int[] actorOffsetsB = new int[11];
   static int[] mpLevels;
   /**
    * Banner bar width: it grows to 100, is held at 101 while the text shows, then shrinks to -1.
    */
   private static int actCounter;
   private static int barHeight;
   /**
    * Last descTable index of the current dialogue run, or -1 when no run is active.
    */
   public static int maxValue;
   private static int originY;
   static int currentYear;
   static int currentMonth;
   static int currentDay;
   static int currentHour;
   static int currentMinute;
   private static Font labelFont;

   static void updateLayout() {
      // Each level owns a row of 8 table entries, so (level - 1) << 3 is the row start: at level 3
      // that is 16, and stats[2] reads entry 18. Level must be at least 1. Stats 2 to 6 are
      // computed first because the lines below read them.
      Party.stats[2] = Game.bodyWidthTable[(Party.level - 1 << 3) + 2] + actorOffsetsB[6] + bonusTable[0];
      Party.stats[3] = Game.bodyWidthTable[(Party.level - 1 << 3) + 3] + actorOffsetsB[7] + bonusTable[1];
      Party.stats[4] = Game.bodyWidthTable[(Party.level - 1 << 3) + 4] + actorOffsetsB[8] + bonusTable[2];
      Party.stats[5] = Game.bodyWidthTable[(Party.level - 1 << 3) + 5] + actorOffsetsB[9] + bonusTable[3];
      Party.stats[6] = Game.bodyWidthTable[(Party.level - 1 << 3) + 6] + actorOffsetsB[10] + bonusTable[4];
      // Companion maximums scale the stats above by 10, so stats[3] = 7 adds 70; this needs
      // Party.companion to be non-null.
      Party.companion.maximum[0] = Game.bodyWidthTable[Party.level - 1 << 3] + actorOffsetsB[4] + Party.stats[3] * 10;
      Party.companion.maximum[1] = Game.bodyWidthTable[(Party.level - 1 << 3) + 1] + actorOffsetsB[5] + Party.stats[4] * 10;
      // Integer division truncates, so stats[5] = 9 adds 4 to stats[1].
      Party.stats[0] = actorOffsetsB[0] + Party.stats[2] + mpLevels[1];
      Party.stats[1] = actorOffsetsB[1] + Party.stats[5] / 2;
      Party.stats[7] = actorOffsetsB[2] + Party.stats[6] / 10;
      Party.stats[8] = actorOffsetsB[3] + Party.stats[6] / 10 + mpLevels[2];
   }

   /**
    * Refills the leader's two current values from their maximums. The companion is refilled only
    * when spriteReady is set and a companion exists.
    */
   static void syncPositions() {
      Party.leader.current[0] = Party.leader.maximum[0];
      Party.leader.current[1] = Party.leader.maximum[1];
      if(spriteReady && Party.companion != null) {
         Party.companion.current[0] = Party.companion.maximum[0];
         Party.companion.current[1] = Party.companion.maximum[1];
      }

   }

   /**
    * Same refill for the companion alone, with no null check, so callers must ensure a companion
    * exists.
    */
   static void syncDialogPositions() {
      Party.companion.current[0] = Party.companion.maximum[0];
      Party.companion.current[1] = Party.companion.maximum[1];
   }

   // Reads the calendar date and the time of day.
   private static void loadCurrentTime() {
      Calendar calendar = Calendar.getInstance();
      currentYear = calendar.get(1);
      // Calendar months start at zero, so 1 is added to give 1 to 12.
      currentMonth = calendar.get(2) + 1;
      currentDay = calendar.get(5);
      // The value is reduced modulo 86400 and split by 3600 and 60, so 90061 gives hour 1 and
      // minute 1.
      currentHour = Clock.now(3) % 86400 / 3600;
      currentMinute = Clock.now(3) % 86400 % 3600 / 60;
      int secondsOfDay = Clock.now(3) % 86400;
   }

   public static void paintDialogs(Graphics graphics) {
      graphics.setClip(0, 0, 240, 320);
      if(Game.scriptRunning) {
         Graphics screen = graphics;
         // Dialogue is drawn only while a line is pending and no dialogState menu is active.
         if(lastIndex >= 0 && dialogState <= 0) {
            if(lastIndex <= maxValue) {
               char firstChar = Game.descTable[lastIndex].charAt(0);
               // 9 matches no portrait case, so unbracketed lines and lines whose digit fails to
               // parse show no portrait.
               int portraitId = 9;
               // A line starting with '[' names the portrait to show beside it.
               if(firstChar == 91) {
                  try {
                     // Only the single character after '[' is read, so the digit in "[2..."
                     // selects portrait 2.
                     portraitId = Integer.parseInt(Game.descTable[lastIndex].substring(1, 2));
                  } catch (Exception parseError) {
                     ErrorReporter.report();
                  }

                  clipScreen(screen);

                  try {
                     switch(portraitId) {
                     case 1:
                        // A frame that first needs a portrait only loads it and breaks, so the
                        // portrait appears from the next frame on.
                        if(zhaoYunPortrait == null) {
                           zhaoYunPortrait = Image.createImage("/tx_zhaoyun.n");
                           break;
                        }

                        // Anchor 36 is BOTTOM|LEFT. This portrait sits at heroX, while the others
                        // are right-aligned by subtracting their width from screenWidth.
                        screen.drawImage(zhaoYunPortrait, heroX, heroY, 36);
                        break;
                     case 2:
                        if(xiuErPortrait == null) {
                           xiuErPortrait = Image.createImage("/tx_xiuer.n");
                           break;
                        }

                        screen.drawImage(xiuErPortrait, screenWidth - xiuErPortrait.getWidth(), heroY, 36);
                        break;
                     case 3:
                        if(lvBuPortrait == null) {
                           lvBuPortrait = Image.createImage("/tx_lvbu.n");
                           break;
                        }

                        screen.drawImage(lvBuPortrait, screenWidth - lvBuPortrait.getWidth(), heroY, 36);
                        break;
                     case 4:
                        if(caoCaoPortrait == null) {
                           caoCaoPortrait = Image.createImage("/tx_caocao.n");
                           break;
                        }

                        screen.drawImage(caoCaoPortrait, screenWidth - caoCaoPortrait.getWidth(), heroY, 36);
                     }
                  } catch (IOException ioException) {
                     IOException ioError = ioException;
                     ioException.printStackTrace();
                  }
               }

               screen.setClip(0, 0, 240, 320);
               clipScreen(screen);
               fillColorRect(3, 248, 234, 52, -872415232, screen);
               Game.sprites[63].draw(0, 5, 0, 243, false, false);
               // tick % 6 / 3 is 0 or 1, and the shift makes it 0 or 2, so the indicator bobs
               // between y 282 and 284 every three ticks.
               Game.sprites[67].draw(0, 9, screenWidth - 20, 282 + (Game.tick % 6 / 3 << 1), false, false);
               screen.setClip(0, 0, 240, 320);

               try {
                  screen.setClip(0, 0, 240, 320);
                  // The first two characters are always dropped, bracketed or not. A result whose
                  // [0] is -1 means the line is fully shown, so the cursor moves on. Past maxValue
                  // it is set to lastIndex 0 and maxValue -1, and the next frame falls into the
                  // else branch below, which sets lastIndex to -1.
                  if((pairIndexes = wrapText(Game.descTable[lastIndex].substring(2, Game.descTable[lastIndex].length()), screen, pairIndexes[0], pairIndexes[1], 18, 251, 205, 50, 1, true))[0] == -1) {
                     ++lastIndex;
                     if(lastIndex <= maxValue) {
                        pairIndexes[0] = 0;
                        pairIndexes[1] = 0;
                     } else {
                        pairIndexes[0] = 0;
                        pairIndexes[1] = 0;
                        lastIndex = 0;
                        maxValue = -1;
                     }
                  }
               } catch (Exception textError) {
                  ErrorReporter.report();
               }
            } else {
               pairIndexes[0] = 0;
               pairIndexes[1] = 0;
               lastIndex = -1;
               maxValue = -1;
            }
         }
      }

      String bannerText = Game.infoTable[actorSlotA];
      Graphics bannerGraphics = graphics;
      if(fadeMode != 10) {
         bannerGraphics.setClip(0, 0, 240, 320);
         bannerGraphics.setColor(3342336);
         // The darker bar is drawn 3 pixels right and 1 down, centred on x 120, to act as a shadow
         // under the bright bar.
         bannerGraphics.fillRect(123 - actCounter / 2, 129, actCounter, 3);
         bannerGraphics.setColor(65535);
         bannerGraphics.fillRect(120 - actCounter / 2, 128, actCounter, 2);
         // Text rises as barHeight grows, by at most 23 pixels: at barHeight 30 it is drawn at y
         // 117.
         drawWrappedText(bannerText, bannerGraphics, 120, 132 - (barHeight / 2 > 23?23:barHeight / 2), 240, 65535, 4533803, 17, 0, 0, 240, 128);
         // Banner phases: 1 grow the bar, 3 reveal the text, 4 hide it, 2 shrink the bar, 10 done.
         switch(fadeMode) {
         // Case 0 falls through to case 1, so the first frame already grows the bar to 20.
         case 0:
            actCounter = 0;
            barHeight = 0;
            fadeMode = 1;
         case 1:
            // After five frames the width reaches 100, and the check below switches to phase 3 and
            // sets 101 so the switch fires only once.
            actCounter = actCounter + 20 > 100?100:actCounter + 20;
            break;
         case 2:
            // Shrinking from 101 gives 81, 61, 41, 21, 1, then -19, which is clamped to -1 and
            // ends the banner.
            actCounter = actCounter - 20 < -1?-1:actCounter - 20;
            break;
         case 3:
            // Growing by 3 from 0 reaches 78 and then clamps to 80, which starts phase 4.
            barHeight = barHeight + 3 >= 80?80:barHeight + 3;
            break;
         case 4:
            // Going below zero yields the sentinel -1, which the check below turns into phase 2.
            barHeight = barHeight - 3 < 0?-1:barHeight - 3;
         }

         if(actCounter == 100) {
            fadeMode = 3;
            actCounter = 101;
         }

         if(barHeight == 80) {
            fadeMode = 4;
         }

         if(barHeight == -1) {
            fadeMode = 2;
            barHeight = 0;
         }

         if(actCounter == -1) {
            barHeight = 0;
            fadeMode = 10;
         }
      }

      clipScreen(graphics);
      if(dialogOpen) {
         // Slot 49 closes the skill popup without drawing it.
         if(actorSlotA == 49) {
            dialogOpen = false;
            leaderSkill = 0;
            companionSkill = 0;
         } else {
            Graphics popupGraphics = graphics;
            clipScreen(graphics);
            fillColorRect(screenWidth / 2 - 78, originY + 31, 150, 48, -86, popupGraphics);
            Game.sprites[63].draw(0, 8, screenWidth / 2 - 80, originY + 31, false, false);
            drawFrame(popupGraphics, 0, 0);
            drawWrappedText("获得技能:", popupGraphics, 120, originY + 60, 190, 65535, 4533803, 65, 0, 0, 240, 320);
            // A skill value of 0 means none. The leader's names start at nameTable offset 145 and
            // the companion's at 165.
            if(leaderSkill != 0) {
               drawWrappedText(new StringBuffer().append("赵云:").append(Game.nameTable[145 + leaderSkill]).toString(), popupGraphics, 120, originY + 95, 240, 16742208, 4533803, 17, 0, 0, 240, 320);
            }

            if(companionSkill != 0) {
               // The companion line moves up to the first row when no leader skill is listed, so
               // no gap is left.
               if(leaderSkill != 0) {
                  drawWrappedText(new StringBuffer().append("秀儿:").append(Game.nameTable[165 + companionSkill]).toString(), popupGraphics, 120, originY + 125, 240, 16742208, 4533803, 17, 0, 0, 240, 320);
               } else {
                  drawWrappedText(new StringBuffer().append("秀儿:").append(Game.nameTable[165 + companionSkill]).toString(), popupGraphics, 120, originY + 95, 240, 16742208, 4533803, 17, 0, 0, 240, 320);
               }
            }

            // Closing clears both skills and then clears the key state.
            if(Game.isKeyHeld(1245184)) {
               dialogOpen = false;
               leaderSkill = 0;
               companionSkill = 0;
               Game.resetKeys();
            }
         }
      } else if(dialogState > 0) {
         paintDialog(graphics);
      } else if(animating) {
         Graphics popupGraphics = graphics;
         clipScreen(graphics);
         fillColorRect(screenWidth / 2 - 78, originY + 31, 150, 48, -86, popupGraphics);
         Game.sprites[63].draw(0, 8, screenWidth / 2 - 80, originY + 31, false, false);
         drawFrame(popupGraphics, 0, 0);
         drawWrappedText(Game.nameTable[216], popupGraphics, 120, originY + 60, 190, 65535, 4533803, 65, 0, 0, 240, 320);
         if(rewardCountA != 0) {
            // Item names sit at even nameTable indexes, so choiceOne 5 shows entry 10. Rows are
            // drawn in the order B, A, then the third count.
            drawWrappedText(new StringBuffer().append(Game.nameTable[choiceOne << 1]).append(" X ").append(rewardCountA).toString(), popupGraphics, 120, originY + 115, 240, 16742208, 4533803, 17, 0, 0, 240, 320);
         }

         if(rewardCountB != 0) {
            drawWrappedText(new StringBuffer().append(Game.nameTable[choiceThree << 1]).append(" X ").append(rewardCountB).toString(), popupGraphics, 120, originY + 90, 240, 16742208, 4533803, 17, 0, 0, 240, 320);
         }

         if(choiceSix != 0) {
            drawWrappedText(new StringBuffer().append(Game.nameTable[choiceFive << 1]).append(" X ").append(choiceSix).toString(), popupGraphics, 120, originY + 140, 240, 16742208, 4533803, 17, 0, 0, 240, 320);
         }

         // Closing clears all six reward fields together, so the popup shows nothing stale next
         // time.
         if(Game.isKeyHeld(1245184)) {
            animating = false;
            choiceOne = 0;
            rewardCountA = 0;
            choiceThree = 0;
            rewardCountB = 0;
            choiceFive = 0;
            choiceSix = 0;
            Game.resetKeys();
         }
      }

      // Soft keys are hidden while a script runs and in state 24.
      if(!Game.scriptRunning && Game.gameState != 24) {
         paintShop(graphics);
      }

   }

   /**
    * State 22, or state 9 with renderMode 1, shows the shop label at the bottom-left (anchor 36);
    * every other state gets the normal buttons.
    */
   static void paintShop(Graphics graphics) {
      if(Game.gameState != 22 && (Game.gameState != 9 || Game.renderMode != 1)) {
         paintButtons();
      } else {
         Graphics screen = graphics;
         clipScreen(graphics);
         drawShadowText("商店", 1, screenHeight - 2, 36, true, screen, 16753930, 8672007, labelFont);
         Game.sprites[67].draw(0, 3, 240, 297, false, false);
      }

   }

   /**
    * Any key press leaves this message by switching to state 9.
    */
   static void paintMessage2(Graphics graphics) {
      graphics.setClip(0, 0, 240, 320);
      drawFrame(graphics, 0, 0);
      paintButtons();
      drawWrappedText(Game.nameTable[223], graphics, 120, 120, 130, 16777215, 4533803, 17, 0, 0, 240, 320);
      if(Game.anyKeyPressed()) {
         Game.changeState(9);
      }

   }

   /**
    * In screenState 0 the left label is text anchored bottom-right (anchor 40) at screenWidth - 1;
    * otherwise sprites are drawn.
    */
   static void paintButtons() {
      if(screenState == 0) {
         Graphics screen = Game.graphics;
         int first = 0;
         int last = -1;
         clipScreen(screen);
         drawShadowText("返回", screenWidth - 1, screenHeight - 2, 40, true, screen, 16753930, 8672007, labelFont);
      } else {
         Game.sprites[67].draw(0, 5, 0, 294, false, false);
         Game.sprites[70].draw(0, 0, 55, 298, false, false);
      }

      // State 18 uses a different right-hand sprite, and state 20 draws no right button.
      if(Game.gameState == 18) {
         Game.sprites[67].draw(0, 12, screenWidth - 26, 294, false, false);
      } else if(Game.gameState != 20) {
         Game.sprites[67].draw(0, 4, 240, 294, false, false);
         Game.sprites[70].draw(0, 1, 187, 298, false, false);
      }

   }

   static void paintTitle(Graphics graphics) {
      graphics.setClip(0, 0, 240, 320);
      fillGradient(graphics, 0, 0, screenWidth, screenHeight, 10343993, 49152);
      drawBoardBackground(graphics);
      Game.sprites[75].draw(0, 1, screenWidth / 2 - 36, originY + 40, false, false);
      drawWrappedText(Game.nameTable[221], graphics, 120, 125, 240, 16777215, 0, 17, 0, 0, 240, 320);
      drawWrappedText(Game.nameTable[222], graphics, 120, 160, 146, 16777215, 0, 17, 0, 0, 240, 320);
      // startNewGame runs before paintShop, so the buttons are still drawn on the frame that
      // starts the game.
      if(Game.anyKeyPressed()) {
         startNewGame();
      }

      paintShop(graphics);
   }
}
