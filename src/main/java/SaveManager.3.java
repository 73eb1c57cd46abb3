/*
 * Draws the battle HUD and the title menu each frame, and also reads keys inside the paint calls
 * to change selection state. paintHud first draws HP bars over live units in Engine.pathNodesAlt.
 * It then picks one top-bar message through a priority chain on battlePhase, actor types and skill
 * flags, and scrolls that text over successive frames through scrollOffset1. Next it draws the
 * player gauges, and the enemy gauges only when spriteReady. It ends with either a pointer, a set
 * of panels, or the six-entry ring menu whose selection is battlePhase and whose skill panel
 * slides by menuSlide. paintTitle2 waits for any key, then cycles menuItems and dispatches state
 * changes. All state is static and carries from one frame to the next, so both methods must be
 * called once per frame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field is static and is read and written across frames by the paint methods, so the class
 * acts as one shared screen state rather than as per-instance data.
 */
final public class SaveManager implements TextTable, KeyListener {

    public static int bannerX = 0;
    public static int curCatPic = 0;
    public static int mCatFrame = 0;
    public static int catTimer = 0;
    public static boolean catVisible;
    public static int catState;
    static int delay = 15;
    static int worldY;
    public static boolean spriteReady = false;
    static int y_World;
    /**
     * Horizontal offset of the top-bar text, kept between frames. The value 0 means "start a new
     * scroll" to the start checks in paintHud. The value -1 means the text fits and is drawn
     * unscrolled.
     */
    static int scrollOffset1 = 0;
    static int menuSlide = 0;          // horizontal slide of the skill panel
    static boolean showMessage;
    static int messageIndex;
    static boolean tutorialActive;
    static int tutorialStep;
    /**
     * Selected ring-menu entry 0..5 in paintHud; the top-bar message chain also tests it.
     */
    static int battlePhase;
    static int optionIndex;
    static int targetIndex;
    static boolean boostActive;
    static int boostTimer;
    /**
     * Ids of the title menu entries; menuIndex walks this array with wraparound, and the id, not
     * the index, chooses the action.
     */
    private static int[] menuItems;
    private static int menuIndex;
    static Image backgroundImage;
    static Image panelImage;
    static Image iconImage;
    private static boolean isInitialized;         // title still shows the blinking "press key" image
    private static boolean shouldContinue;
    static boolean nextPhase;
    static int panelState;
    /**
     * Vertical base of the skill list; rows sit 25 px apart from skillListTop + 81.
     */
    private static int skillListTop;
    static int[] skillLevels;
    /**
     * Skill lists scanned three entries at a time from skillScroll; an entry above 0 is drawn.
     */
    static int[] playerSkills;
    static int[] enemySkills;
    /**
     * skillCursor + skillScroll is the absolute skill index used for the name text, the MP cost
     * and the highlight row.
     */
    static int skillCursor;
    static int skillScroll;
    static boolean awaitingInput;
    static int flashCount;
    static boolean mNextScene;
    static boolean mInGame;
    static short[] tileData;
    static short[] tileFlags;
    static int bgColor;
    private static int screenWidth;
    private static int screenHeight;

    /**
     * Paints the whole battle HUD and also handles ring-menu navigation and the skill-panel slide.
     * scrollOffset1 and menuSlide each move one step per call, so the animation speed is tied to
     * the frame rate.
     */
    public static void paintHud(Graphics graphics) {
        int textWidth = 0;
        graphics.setClip(0, 0, 240, 320);
        // Dark strip across the bottom 65 px behind the gauges.
        fillColorRect(0, screenHeight - 65, screenWidth, 65, -86, graphics);
        // small HP bars above every unit that is still alive
        for (int i = 0; i < Engine.pathNodesAlt.length; i++) {
            if (Engine.pathNodesAlt[i] != null && Engine.pathNodesAlt[i].current != null
                    && Engine.pathNodesAlt[i].current[0] > 0) {
                // Positions are fixed point with 8 fractional bits, so >> 8 gives pixels; -15
                // centres the 30 px bar on the unit.
                int xStart = (Engine.pathNodesAlt[i].posX >> 8) - 15;
                int yStart = Engine.pathNodesAlt[i].posY >> 8;
                int barWidth = 30;
                int barHeight = 2;
                boolean withBackground = false;
                clipScreen(graphics);
                // Integer percentage; for example current 45 and max 60 give 75, so filled = 30 *
                // 75 / 100 = 22 px. max[0] must be nonzero or the division throws
                // ArithmeticException.
                int percent = Engine.pathNodesAlt[i].current[0] * 100 / Engine.pathNodesAlt[i].max[0];
                graphics.setClip(0, 0, 240, 320);
                if (withBackground) {
                    graphics.setColor(47, 47, 47);
                    graphics.fillRect(xStart, yStart, barWidth, barHeight);
                    graphics.setColor(69, 53, 2);
                    graphics.drawLine(xStart, yStart + barHeight - 1, xStart + barWidth - 1, yStart + barHeight - 1);
                }
                // A unit below 1 percent of its max gets percent 0 and no fill, even though it
                // passed the alive test.
                if (percent != 0) {
                    int filled = barWidth * percent / 100;
                    graphics.setColor(16711680);
                    graphics.fillRect(xStart, yStart, filled, barHeight);
                    graphics.setColor(16711680);
                    graphics.drawLine(xStart, yStart + barHeight - 1, xStart + filled - 1, yStart + barHeight - 1);
                }
            }
        }
        // Only the first matching branch of this chain draws. textWidth keeps the returned value,
        // which the scroll step below treats as the text width in pixels.
        if (!mInGame && battlePhase == 2) {
            drawTopBar(graphics);
            textWidth = drawTextBlock(Engine.nameTable[229], graphics, screenWidth / 2, 4, screenWidth * 5, 16777215, 0, 17, 13, 0, screenWidth - 26, 320);
        } else if (battlePhase == 5) {
            // Integer division runs before the multiply, so the threshold is max / 10 * 6; for
            // example max 95 gives 9 * 6 = 54, a little under 60 percent.
            if (Battle.playerActor.type == 1 && Battle.playerActor.current[1] < Battle.playerActor.max[1] / 10 * 6) {
                drawTopBar(graphics);
                textWidth = drawTextBlock(Engine.nameTable[227], graphics, screenWidth / 2, 14, screenWidth * 5, 16777215, 0, 17, 13, 0, screenWidth - 26, 320);
            } else if (spriteReady && Battle.enemyActor.type == 1 && Battle.enemyActor.current[1] < Battle.enemyActor.max[1] / 10 * 6) {
                drawTopBar(graphics);
                textWidth = drawTextBlock(Engine.nameTable[227], graphics, screenWidth / 2, 14, screenWidth * 5, 16777215, 0, 17, 13, 0, screenWidth - 26, 320);
            }
        } else if (Battle.playerActor.type == 27 && Battle.playerActor.current[1] < Battle.levelCost(skillCursor + skillScroll)) {
            drawTopBar(graphics);
            textWidth = drawTextBlock(Engine.nameTable[227], graphics, screenWidth / 2, 14, screenWidth * 5, 16777215, 0, 17, 13, 0, screenWidth - 26, 320);
        } else if (Battle.enemyActor.type == 27 && Battle.enemyActor.current[1] < Battle.levelCost(skillCursor + skillScroll)) {
            drawTopBar(graphics);
            textWidth = drawTextBlock(Engine.nameTable[227], graphics, screenWidth / 2, 14, screenWidth * 5, 16777215, 0, 17, 13, 0, screenWidth - 26, 320);
        } else if (Battle.playerActor.type == 1 && Battle.playerActor.statuses[7] != 0 && battlePhase == 4) {
            drawTopBar(graphics);
            textWidth = drawTextBlock(Engine.nameTable[228], graphics, screenWidth / 2, 14, screenWidth * 5, 16777215, 0, 17, 13, 0, screenWidth - 26, 320);
        } else if (Battle.enemyActor.type == 1 && Battle.enemyActor.statuses[7] != 0 && battlePhase == 4) {
            drawTopBar(graphics);
            textWidth = drawTextBlock(Engine.nameTable[228], graphics, screenWidth / 2, 14, screenWidth * 5, 16777215, 0, 17, 13, 0, screenWidth - 26, 320);
        }
        // This runs after the chain above and overwrites textWidth, so the tutorial text decides
        // the scrolling whenever both draw.
        if (tutorialActive && Battle.playerActor.type != 3) {
            drawTopBar(graphics);
            // tutorialStep is 1-based, so step 1 reads nameTable[100].
            String str3 = Engine.nameTable[100 + tutorialStep - 1];
            int lineCount = measureTextBlock(str3, graphics, screenWidth * 5, 13, 0, screenWidth - 26, 320);
            // A long text starts scrolling from the right edge of the text area only when no
            // scroll is in progress; text that fits resets the offset to 0.
            if (lineCount > screenWidth - 26 && scrollOffset1 == 0) {
                scrollOffset1 = screenWidth - 26;
            } else if (lineCount <= screenWidth - 26) {
                scrollOffset1 = 0;
            }
            int lineCount2 = drawTextBlock(Engine.nameTable[100 + tutorialStep - 1], graphics, 15 + scrollOffset1, 14, screenWidth * 5, 16777215, 0, 20, 13, 0, screenWidth - 26, 320);
            // Only these steps advance on their own; any other step keeps its text, scrolling,
            // until tutorialStep is changed elsewhere.
            switch (tutorialStep) {
                case 1:
                case 2:
                case 6:
                case 7:
                    // these steps advance once the text has scrolled out
                    if (lineCount2 <= -scrollOffset1) {
                        // For example, text 400 px wide advances the step once scrollOffset1 has
                        // fallen to -400.
                        tutorialStep++;
                    }
                    break;
                default:
                    break;
            }
            textWidth = lineCount2;
        } else if (Battle.playerActor.type != 6 && Battle.enemyActor.type != 6) {
            if (Battle.playerActor.type == 27) {
                drawTopBar(graphics);
                int lineCount3 = measureTextBlock(Engine.nameTable[155 + skillCursor + skillScroll] + mpSuffix(), graphics, screenWidth * 5, 13, 0, screenWidth - 26, 320);
                // The literal 214 equals screenWidth - 26 only when screenWidth is 240. The player
                // text starts at half the screen, while the enemy text below starts at 214.
                if (lineCount3 > 214 && scrollOffset1 == 0) {
                    scrollOffset1 = screenWidth / 2;
                } else if (lineCount3 <= 214) {
                    scrollOffset1 = -1;
                }
                textWidth = drawTextBlock(Engine.nameTable[155 + skillCursor + skillScroll] + mpSuffix(), graphics, 15 + scrollOffset1, 14, screenWidth * 5, 16777215, 0, 20, 13, 0, screenWidth - 26, 320);
            } else if (Battle.enemyActor.type == 27) {
                drawTopBar(graphics);
                int lineCount5 = measureTextBlock(Engine.nameTable[175 + skillCursor + skillScroll] + mpSuffix(), graphics, screenWidth * 5, 13, 0, screenWidth - 26, 320);
                if (lineCount5 > 214 && scrollOffset1 == 0) {
                    scrollOffset1 = 214;
                } else if (lineCount5 <= 214) {
                    scrollOffset1 = -1;
                }
                // Unlike the other scrolled messages, the enemy skill text sits at y 4 rather than
                // 14.
                textWidth = drawTextBlock(Engine.nameTable[175 + skillCursor + skillScroll] + mpSuffix(), graphics, 15 + scrollOffset1, 4, screenWidth * 5, 16777215, 0, 20, 13, 0, screenWidth - 26, 320);
            } else if (Battle.playerSkillFlags != 0 && Battle.playerSkillFlags != 2048) {
                // index of the set bit picks the text
                int flag = Battle.playerSkillFlags;
                int res = 0;
                // Counts halvings until flag / 2 equals 1. For example flag 16 goes 16 → 8 → 4 →
                // 2, so res = 3 and nameTable[148] is shown. The bases 145 and 165 are the same
                // bases the skill list uses for names.
                for (; flag / 2 != 1; flag /= 2) {
                    res++;
                }
                drawTopBar(graphics);
                textWidth = drawTextBlock(Engine.nameTable[res + 145], graphics, screenWidth / 2, 14, screenWidth * 5, 16777215, 0, 17, 13, 0, screenWidth - 26, 320);
            } else if (Battle.enemySkillFlags != 0 && Battle.enemySkillFlags != 2048) {
                int flag2 = Battle.enemySkillFlags;
                int res2 = 0;
                for (; flag2 / 2 != 1; flag2 /= 2) {
                    res2++;
                }
                drawTopBar(graphics);
                textWidth = drawTextBlock(Engine.nameTable[res2 + 165], graphics, screenWidth / 2, 14, screenWidth * 5, 16777215, 0, 17, 13, 0, screenWidth - 26, 320);
            } else if (showMessage) {
                drawTopBar(graphics);
                int lineCount7 = measureTextBlock(Engine.nameTable[messageIndex], graphics, screenWidth * 5, 13, 0, screenWidth - 26, 320);
                if (lineCount7 > 214 && scrollOffset1 == 0) {
                    scrollOffset1 = screenWidth / 2;
                } else if (lineCount7 <= 214) {
                    scrollOffset1 = -1;
                }
                textWidth = drawTextBlock(Engine.nameTable[messageIndex], graphics, 15 + scrollOffset1, 14, screenWidth * 5, 16777215, 0, 20, 13, 0, screenWidth - 26, 320);
            }
        } else {
            drawTopBar(graphics);
            textWidth = drawTextBlock(Engine.nameTable[y_World], graphics, screenWidth / 2, 14, screenWidth * 5, 16777215, 0, 17, 13, 0, screenWidth - 26, 320);
        }
        // Scroll step: wide text moves left 4 px per frame, or 7 px during the tutorial, until it
        // has passed fully out, then restarts at the right edge. A result of 0 is turned into -1
        // so the "== 0" start checks do not restart a scroll in progress; for example 4 → 0 → -1.
        if (textWidth > screenWidth - 26) {
            if (scrollOffset1 > -textWidth) {
                scrollOffset1 = tutorialActive ? scrollOffset1 - 7 : scrollOffset1 - 4;
                scrollOffset1 = scrollOffset1 == 0 ? -1 : scrollOffset1;
            } else {
                scrollOffset1 = screenWidth - 26;
            }
        } else {
            // Text that fits is pinned at -1, so it is drawn at x 14.
            scrollOffset1 = -1;
        }
        // Bottom-panel frames; the enemy-side frame appears only once spriteReady is set.
        Engine.actors[61].draw(0, 1, 0, 262, false, false);
        if (spriteReady) {
            Engine.actors[61].draw(0, 3, screenWidth - 120, 262, false, false);
        }
        Engine.actors[63].draw(0, 6, 0, 252, false, false);
        Engine.actors[63].draw(0, 6, screenWidth - 115, 252, false, false);
        if (Battle.playerActor.type == 1) {
            // Engine.stateFrames % 4 / 2 cycles 0, 0, 1, 1, so << 1 bobs the sprite 0 or 2 px,
            // changing every two frames.
            Engine.actors[67].draw(0, 13, 185, Battle.anchorY - 85 + (Engine.stateFrames % 4 / 2 << 1), false, false);
            Engine.actors[58].draw(0, 0, 20, 295 + (Engine.stateFrames % 4 / 2 << 1), false, false);
        } else {
            Engine.actors[58].draw(0, 0, 20, 295, false, false);
        }
        if (spriteReady) {
            if (Battle.enemyActor.type == 1) {
                Engine.actors[67].draw(0, 13, 185, 35 + (Engine.stateFrames % 4 / 2 << 1), false, false);
                Engine.actors[44].draw(0, 0, screenWidth - 80, 295 + (Engine.stateFrames % 4 / 2 << 1), false, false);
            } else {
                Engine.actors[44].draw(0, 0, screenWidth - 80, 295, false, false);
            }
        }
        Engine.actors[67].draw(0, 0, 5, 282, false, false);
        // The clip start moves with the HP ratio, 0..28 px. A ratio that rounds to 0 while HP is
        // still above 0 is forced to 1; for example 3/100 gives 84 / 100 = 0, which becomes 1, and
        // 50/100 gives a clip at x 33. The ternary binds last, so the whole "== 0 && > 0" test
        // chooses between 1 and the ratio.
        graphics.setClip(19 + (28 * Battle.playerActor.current[0] / Battle.playerActor.max[0] == 0 && Battle.playerActor.current[0] > 0 ? 1 : 28 * Battle.playerActor.current[0] / Battle.playerActor.max[0]), 0, 28, 320);
        Engine.actors[67].drawAt(0, 14, 33, 298, false, false, false);
        Engine.actors[67].drawAt(0, 14, 33, 298, true, false, false);
        graphics.setClip(14 + (26 * Battle.playerActor.current[1] / Battle.playerActor.max[1] == 0 && Battle.playerActor.current[1] > 0 ? 1 : 26 * Battle.playerActor.current[1] / Battle.playerActor.max[1]), 0, 26, 320);
        Engine.actors[67].drawAt(0, 14, 26, 304, false, false, false);
        Engine.actors[67].drawAt(0, 14, 28, 304, true, false, false);
        // Current value, a separator sprite, then the maximum, for HP on this row and for index 1
        // on the next.
        drawSmallNumber(Battle.playerActor.current[0], 10, 85, 293, 72, graphics);
        Engine.actors[69].draw(0, 20, 86, 293, false, false);
        drawSmallNumber(Battle.playerActor.max[0], 10, 91, 293, 68, graphics);
        drawSmallNumber(Battle.playerActor.current[1], 10, 85, 302, 72, graphics);
        Engine.actors[69].draw(0, 20, 86, 302, false, false);
        drawSmallNumber(Battle.playerActor.max[1], 10, 91, 302, 68, graphics);
        if (spriteReady) {
            Engine.actors[67].draw(0, 0, screenWidth - 100, 282, false, false);
            // The enemy gauges mirror the player ones from the right edge; the second gauge uses
            // 25 px where the player one uses 26.
            graphics.setClip(screenWidth - 44 + (28 * Battle.enemyActor.current[0] / Battle.enemyActor.max[0] == 0 && Battle.enemyActor.current[0] > 0 ? 1 : 28 * Battle.enemyActor.current[0] / Battle.enemyActor.max[0]), 0, 28, 320);
            Engine.actors[67].drawAt(0, 14, screenWidth - 30, 298, false, false, false);
            Engine.actors[67].drawAt(0, 14, screenWidth - 30, 298, true, false, false);
            graphics.setClip(screenWidth - 48 + (25 * Battle.enemyActor.current[1] / Battle.enemyActor.max[1] == 0 && Battle.enemyActor.current[1] > 0 ? 1 : 25 * Battle.enemyActor.current[1] / Battle.enemyActor.max[1]), 0, 25, 320);
            Engine.actors[67].drawAt(0, 14, screenWidth - 37, 304, false, false, false);
            Engine.actors[67].drawAt(0, 14, screenWidth - 34, 304, true, false, false);
            drawSmallNumber(Battle.enemyActor.current[0], 10, screenWidth - 30, 294, 72, graphics);
            Engine.actors[69].draw(0, 20, screenWidth - 28, 294, false, false);
            drawSmallNumber(Battle.enemyActor.max[0], 10, screenWidth - 22, 294, 68, graphics);
            drawSmallNumber(Battle.enemyActor.current[1], 10, screenWidth - 26, 302, 72, graphics);
            Engine.actors[69].draw(0, 20, screenWidth - 28, 302, false, false);
            drawSmallNumber(Battle.enemyActor.max[1], 10, screenWidth - 22, 302, 68, graphics);
        }
        Engine.actors[67].draw(0, 15, 8, screenHeight - 18, false, false);
        if (spriteReady) {
            Engine.actors[67].draw(0, 15, screenWidth - 98, screenHeight - 18, false, false);
        }
        // Gold is always shown; food only when spriteReady.
        drawNumber(Battle.gold, 86, 22, screenHeight - 22, 68, graphics);
        if (spriteReady) {
            drawNumber(Battle.food, 86, screenWidth - 85, screenHeight - 21, 68, graphics);
        }
        clipScreen(graphics);
        // In game state 17 the HUD stops after the gauges, with no pointer, panels or menu.
        if (Engine.gameState == 17) {
            return;
        }
        // The pointer and panel section runs only when neither side is type 1 or 27; the enemy
        // type counts only when spriteReady. Otherwise the ring menu in the else branch is drawn.
        if (Battle.playerActor.type != 1 && Battle.playerActor.type != 27
                && (Battle.enemyActor.type != 1 || !spriteReady) && (Battle.enemyActor.type != 27 || !spriteReady)) {
            if (Battle.playerActor.type == 6 || Battle.enemyActor.type == 6) {
                // In mode 1 with optionIndex 1 the pointer steps 65 px per option instead of 80.
                if (Battle.mode == 1 && optionIndex == 1) {
                    Engine.actors[67].draw(0, 13, 30, 5 + optionIndex * 65 + (Engine.stateFrames % 2 << 1), false, false);
                    return;
                }
                Engine.actors[67].draw(0, 13, 30, 5 + optionIndex * 80 + (Engine.stateFrames % 2 << 1), false, false);
                return;
            }
            // Type 26 shows the main and stage panels, plus the cell panel only when panelState is
            // 7.
            if (Battle.playerActor.type == 26 || Battle.enemyActor.type == 26) {
                drawMainPanel(graphics);
                drawStagePanel(graphics);
                if (panelState == 7) {
                    drawCellPanel(graphics);
                }
                return;
            }
            // Types 9 and 32 draw the same pointer. Without spriteReady it follows the player's Y;
            // otherwise it rises 100 px per targetIndex from Battle.anchorY.
            if (Battle.playerActor.type == 9 || Battle.enemyActor.type == 9) {
                if (!spriteReady) {
                    Engine.actors[67].draw(0, 13, 185, (Battle.playerActor.posY >> 8) - 85 + (Engine.stateFrames % 4 / 2 << 1), false, false);
                    return;
                }
                Engine.actors[67].draw(0, 13, 185, Battle.anchorY - 85 - targetIndex * 100 + (Engine.stateFrames % 2 << 1), false, false);
                return;
            }
            if (Battle.playerActor.type == 32 || Battle.enemyActor.type == 32) {
                if (!spriteReady) {
                    Engine.actors[67].draw(0, 13, 185, (Battle.playerActor.posY >> 8) - 85 + (Engine.stateFrames % 4 / 2 << 1), false, false);
                    return;
                }
                Engine.actors[67].draw(0, 13, 185, Battle.anchorY - 85 - targetIndex * 100 + (Engine.stateFrames % 2 << 1), false, false);
            }
        } else {
            // The skill list appears only after the panel has slid more than 10 px, and it moves
            // left as menuSlide grows.
            if (menuSlide > 10) {
                clipScreen(graphics);
                fillColorRect(screenWidth / 2 - 27 - menuSlide, 98, 87, 77, -583838345, graphics);
                Engine.actors[63].draw(0, 13, screenWidth / 2 - 30 - menuSlide, 95, false, false);
                clipScreen(graphics);
                // The highlight bar sits on the cursor row, 25 px per row.
                fillColorRect(screenWidth / 2 - 19 - menuSlide, skillListTop + 81 + skillCursor * 25, 79, 21, -576061321, graphics);
                int select = 0;
                int[] ids = {1, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                int[] des;
                // The player list is used when the player is type 27 or 1, otherwise the enemy
                // list. The same test picks whose MP is compared and the name base, 145 or 165.
                if (Battle.playerActor.type != 27 && Battle.playerActor.type != 1) {
                    des = enemySkills;
                } else {
                    des = playerSkills;
                }
                for (int i = 0; i < 3; i++) {
                    // Reads des[skillScroll .. skillScroll + 2], so skillScroll must stay at most
                    // the list length minus 3.
                    if (des[i + skillScroll] > 0) {
                        int colors;
                        if (Battle.playerActor.type != 27 && Battle.playerActor.type != 1) {
                            // The colour shows whether the current value at index 1 covers the
                            // skill's levelCost.
                            colors = Battle.enemyActor.current[1] >= Battle.levelCost(i + skillScroll) ? 65280 : 16742208;
                        } else {
                            colors = Battle.playerActor.current[1] >= Battle.levelCost(i + skillScroll) ? 65280 : 16742208;
                        }
                        drawWrappedText(Engine.nameTable[(Battle.playerActor.type != 27 && Battle.playerActor.type != 1 ? 165 : 145) + i + skillScroll], graphics, screenWidth / 2 - 15 - menuSlide,
                                skillListTop + 82 + i * 25, 240, colors, 4533803, 20, 0, 0, 240, 320);
                    }
                }
            }
            Engine.actors[80].draw(0, 0, screenWidth / 2 - 55 + menuSlide, 70, false, false);
            // Cleared every frame the ring menu shows, which suppresses the showMessage text
            // branch above.
            showMessage = false;
            // Each of the six entries draws frame 6..11 when it is the selected battlePhase, and
            // frame 0..5 otherwise.
            if (battlePhase == 0) {
                Engine.actors[83].draw(0, 6, screenWidth / 2 - 18 + menuSlide, 75, false, false);
            } else {
                Engine.actors[83].draw(0, 0, screenWidth / 2 - 18 + menuSlide, 75, false, false);
            }
            if (battlePhase == 1) {
                Engine.actors[83].draw(0, 7, screenWidth / 2 - 63 + menuSlide, 107, false, false);
            } else {
                Engine.actors[83].draw(0, 1, screenWidth / 2 - 63 + menuSlide, 107, false, false);
            }
            if (battlePhase == 2) {
                Engine.actors[83].draw(0, 8, screenWidth / 2 - 50 + menuSlide, 150, false, false);
            } else {
                Engine.actors[83].draw(0, 2, screenWidth / 2 - 50 + menuSlide, 150, false, false);
            }
            if (battlePhase == 3) {
                Engine.actors[83].draw(0, 9, screenWidth / 2 + 8 + menuSlide, 150, false, false);
            } else {
                Engine.actors[83].draw(0, 3, screenWidth / 2 + 8 + menuSlide, 150, false, false);
            }
            if (battlePhase == 4) {
                Engine.actors[83].draw(0, 10, screenWidth / 2 + 23 + menuSlide, 107, false, false);
            } else {
                Engine.actors[83].draw(0, 4, screenWidth / 2 + 23 + menuSlide, 107, false, false);
            }
            if (battlePhase == 5) {
                Engine.actors[83].draw(0, 11, screenWidth / 2 - 18 + menuSlide, 115, false, false);
            } else {
                Engine.actors[83].draw(0, 5, screenWidth / 2 - 18 + menuSlide, 115, false, false);
            }
            // && binds tighter than ||, so this reads: player type 1, or enemy type 1 with
            // spriteReady.
            if (Battle.playerActor.type == 1 || Battle.enemyActor.type == 1 && spriteReady) {
                // Navigation works only while the skill panel is fully closed (menuSlide 0). Each
                // key moves the selection along a fixed graph; from 0, keys 4, 8 and 2 lead to 1,
                // 4 and 5. Every accepted key changes battlePhase once and then calls
                // Engine.resetKeys().
                if (battlePhase == 0 && menuSlide == 0) {
                    if (Engine.isKeyHeld(4)) {
                        battlePhase = 1;
                        Engine.resetKeys();
                    } else if (Engine.isKeyHeld(8)) {
                        battlePhase = 4;
                        Engine.resetKeys();
                    } else if (Engine.isKeyHeld(2)) {
                        battlePhase = 5;
                        Engine.resetKeys();
                    }
                } else if (battlePhase == 1 && menuSlide == 0) {
                    if (Engine.isKeyHeld(2)) {
                        battlePhase = 2;
                        Engine.resetKeys();
                    } else if (Engine.isKeyHeld(8)) {
                        battlePhase = 5;
                        Engine.resetKeys();
                    } else if (Engine.isKeyHeld(1)) {
                        battlePhase = 0;
                        Engine.resetKeys();
                    }
                } else if (battlePhase == 2 && menuSlide == 0) {
                    if (Engine.isKeyHeld(8)) {
                        battlePhase = 3;
                        Engine.resetKeys();
                    } else if (Engine.isKeyHeld(1)) {
                        battlePhase = 1;
                        Engine.resetKeys();
                    }
                } else if (battlePhase == 3 && menuSlide == 0) {
                    if (Engine.isKeyHeld(4)) {
                        battlePhase = 2;
                        Engine.resetKeys();
                    } else if (Engine.isKeyHeld(1)) {
                        battlePhase = 4;
                        Engine.resetKeys();
                    }
                } else if (battlePhase == 4 && menuSlide == 0) {
                    if (Engine.isKeyHeld(2)) {
                        battlePhase = 3;
                        Engine.resetKeys();
                    } else if (Engine.isKeyHeld(4)) {
                        battlePhase = 5;
                        Engine.resetKeys();
                    } else if (Engine.isKeyHeld(1)) {
                        battlePhase = 0;
                        Engine.resetKeys();
                    }
                } else if (battlePhase == 5 && menuSlide == 0) {
                    if (Engine.isKeyHeld(2)) {
                        battlePhase = 2;
                        Engine.resetKeys();
                    } else if (Engine.isKeyHeld(4)) {
                        battlePhase = 1;
                        Engine.resetKeys();
                    } else if (Engine.isKeyHeld(1)) {
                        battlePhase = 0;
                        Engine.resetKeys();
                    } else if (Engine.isKeyHeld(8)) {
                        battlePhase = 4;
                        Engine.resetKeys();
                    }
                }
            }
            // While either side is type 27 the panel opens 5 px per frame up to 50, which takes
            // ten frames from 0; otherwise it closes 10 px per frame while positive.
            if (Battle.playerActor.type == 27 || Battle.enemyActor.type == 27) {
                if (menuSlide < 50) {
                    menuSlide += 5;
                    return;
                }
                menuSlide = 50;
                return;
            }
            if (menuSlide > 0) {
                menuSlide -= 10;
            }
        }
    }

    /**
     * Centred sprite shown when either actor is type 23; the player is checked first, so the enemy
     * sprite shows only when the player is not type 23.
     */
    static void drawNotice() {
        if (Battle.playerActor.type == 23) {
            Engine.actors[57].draw(0, 1, screenWidth / 2, screenHeight / 2, false, false);
        } else if (Battle.enemyActor.type == 23) {
            Engine.actors[56].draw(0, 2, screenWidth / 2, screenHeight / 2, false, false);
        }
    }

    /**
     * Appended to skill names in the top bar; the value comes from Battle.getMp().
     */
    private static String mpSuffix() {
        return "(MP:" + Battle.getMp() + ")";
    }

    /**
     * Resets the clip, fills the band from y 10 to 38, then draws the bar sprite at the origin.
     */
    private static void drawTopBar(Graphics g) {
        clipScreen(g);
        fillColorRect(0, 10, screenWidth, 28, -16777216, g);
        Engine.actors[63].draw(0, 21, 0, 0, false, false);
    }

    /**
     * Graphics.setColor(int) ignores the high byte, so negative values such as -86 still give a
     * colour from their low 24 bits.
     */
    private static void fillColorRect(int x, int y, int w, int h, int color, Graphics g) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    /**
     * Two stages: while isInitialized is set only the blinking image shows and any key clears it;
     * after that the menu is drawn and navigated.
     */
    public static void paintTitle2(Graphics g) {
        clipScreen(g);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // Anchor 20 is TOP | LEFT in MIDP, so the background is placed from the corner.
        g.drawImage(backgroundImage, 0, 0, 20);
        g.drawImage(iconImage, 0, 0, 0);
        Engine.actors[88].draw(0, 0, screenWidth / 2, screenHeight - 36,
                false, false);
        clipScreen(g);

        if (isInitialized) {
            // stateFrames % 8 / 7 is 1 only on one frame in eight, pushing the image 100 px down
            // for that frame so it blinks. Anchor 33 is HCENTER | BOTTOM.
            g.drawImage(panelImage, screenWidth / 2, (screenHeight - 47)
                    + (Engine.stateFrames % 8 / 7 * 100), 33);
            if (Engine.anyKeyPressed()) {
                isInitialized = false;
            }
        } else {
            // The two side sprites bob 2 px in opposite directions, changing every three frames.
            Engine.actors[67].draw(0, 8, screenWidth / 2 - 78
                    + (((Engine.stateFrames % 6) / 3) << 1), screenHeight - 63,
                    false, false);
            Engine.actors[67].draw(0, 10, screenWidth / 2 + 65
                    - (((Engine.stateFrames % 6) / 3) << 1), screenHeight - 63,
                    false, false);
            Engine.actors[79].draw(0, menuItems[menuIndex], 60, 252, false, false);
            paintShop(g);
            if (Engine.isKeyHeld(4)) {
                // Both directions wrap: stepping left from 0 goes to the last item, and stepping
                // right from the last item goes back to 0.
                menuIndex = menuIndex <= 0 ? menuItems.length - 1 : menuIndex - 1;
            } else if (Engine.isKeyHeld(8)) {
                menuIndex = menuIndex >= menuItems.length - 1 ? 0 : menuIndex + 1;
            } else if (Engine.isKeyHeld(1114112)) {
                // Dispatch is by item id, so the menuItems order can differ from the case order.
                // An id with no case does nothing.
                switch (menuItems[menuIndex]) {
                    case 0:
                        // bgColor is set before the state change, and images are cleared after it.
                        bgColor = 108 + Engine.randomInt(0, 9);
                        Engine.changeState(10);
                        Engine.clearImages();
                        break;
                    case 1:
                        Engine.changeState(23);
                        break;
                    case 2:
                        // shouldContinue is set before the change to state 39.
                        shouldContinue = true;
                        Engine.changeState(39);
                        break;
                    case 3:
                        Engine.changeState(12);
                        break;
                    case 4:
                        Engine.changeState(13);
                        break;
                    case 5:
                        Engine.changeState(30);
                        break;
                    case 6:
                        // Starts a Launcher with argument 4 and leaves the game state unchanged.
                        Launcher l = new Launcher(4);
                        l.start();
                        break;
                }
            } else if (Engine.isKeyHeld(131072)) {
                // This key leads to the same state 30 as item 5.
                Engine.changeState(30);
            }
        }
    }
}
