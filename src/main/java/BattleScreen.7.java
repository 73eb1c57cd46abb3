/*
 * Draws several menu panels and reads keys in the same call: a per-player item screen, a stats
 * screen, a two-list upgrade screen, a four-entry pause menu and a three-slot save screen. Every
 * method works on static fields shared across calls, chiefly screenState, which each screen reads
 * before handling keys and overwrites to pass control to another numbered state. Each method draws
 * first with GameCore.sprites and text helpers, then polls GameCore.isKeyPressed, so it is meant
 * to run once per frame. Cursor and scroll fields such as weaponCursor, weaponDescScroll, skillRow,
 * skillScroll and scrollY keep their values from one frame to the next. lastChoice picks whether
 * the first or second player's PlayerState values are shown.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen implements Renderable, Drawable {
	public static int pageIndex = 0;
	public static int menuIndex = 0;
	public static int frame = 0;
	public static boolean secondPlayerEnabled = false;
	static int scoreLimit;
	static int tickCount = 0;
	static int stateTimer;
	static int itemCount;
	static boolean confirmOpen;
	static int bannerY;
	static Image backgroundImage;
	static Image panelImage;
	private static boolean openedFromPauseMenu;
	static boolean confirmed;
	static boolean continueSelected;
	/**
	 * Numbered state that the draw methods compare against (3, 4, 5, 8, 24) and set on key
	 * presses; one method's write decides which screen or branch runs on the next frame.
	 */
	static int screenState;
	private static int panelX;
	private static int panelY;
	private static int panelWidth;
	private static int panelHeight;
	static int lastChoice;
	private static int arrowX;
	/**
	 * Rebuilt at the start of every drawSelectionScreen call from GameCore.itemValues[5 + i]; read
	 * through weaponCursor, which stays in 0..4.
	 */
	private static int[] weaponLevels;
	/**
	 * Index of the shown item, 0..4; handleWeaponInput wraps it and drawSelectionScreen moves it
	 * off items whose level is zero.
	 */
	private static int weaponCursor;
	/**
	 * Horizontal scroll offset of the description line; it falls by 3 each frame and is reset to
	 * 165 or 85.
	 */
	private static int weaponDescScroll;
	static int[] playerOneUpgrades;
	static int[] playerTwoUpgrades;
	private static int playerOneUpgradeGain;
	private static int playerTwoUpgradeGain;
	private static int purchaseStep;
	private static byte[] unlockThresholds;
	/**
	 * Per-index levels for the first list, where 0 means locked; playerOneSkillLevels and playerTwoSkillLevels
	 * are indexed up to 9 through skillRow + skillScroll and over unlockThresholds.length in the
	 * unlock pass.
	 */
	static int[] playerOneSkillLevels;
	static int[] playerTwoSkillLevels;
	private static boolean subMenuOpen;
	private static boolean playerOneSkillsChosen;
	static int skillRow;
	static int skillScroll;
	/**
	 * Vertical offset of the upgrade description; 0 means "not scrolling yet", so the scroll code
	 * never leaves it at 0 while a long text is moving.
	 */
	private static int scrollY;
	static boolean skillUnlockPending;
	private static int playerOneNewSkill;
	private static int playerTwoNewSkill;
	private static int menuCursor;
	private static int subState;
	private static boolean slot1Exists;
	private static boolean slot2Exists;
	private static boolean slot3Exists;
	private static boolean needsReload;
	static int gold;
	static int activeSlot;
	static boolean active;
	private static int slotFocus;
	private static boolean reloadSlot1;
	private static boolean reloadSlot2;
	private static boolean reloadSlot3;
	
	private static int screenWidth;
	private static int screenHeight;
	
	/**
	 * Draws the item panel for the player chosen by lastChoice, then handles keys only while
	 * screenState is 5.
	 */
	private static void drawSelectionScreen(Graphics graphics) {
		for (int weapon = 0; weapon < weaponLevels.length; weapon++) {
			// Shifting right by 8 keeps only the bits above the low byte, so a stored value of
			// 0x0305 gives a level of 3.
			weaponLevels[weapon] = GameCore.itemValues[weapon + 5] >> 8;
		}
		selectAll();
		// lastChoice 0 shows PlayerState.firstLevel/firstStats with sprite 58, and any other value
		// shows the second player's values with sprite 44; both branches use the same positions.
		if (lastChoice == 0) {
			GameCore.sprites[66].drawFrame(0, 1, (screenWidth / 2) - 2, panelY + 92, false, false);
			GameCore.sprites[66].drawFrame(0, 3, (screenWidth / 2) - 2, panelY + 138, false, false);
			
			GameCore.sprites[58].drawFrame(0, 0, panelX + (panelWidth / 2) + 8,
					panelY + 140, false, false);
			
			// The bouncing arrow is hidden while screenState is 8 or 24.
			if (screenState != 8 && screenState != 24) {
				GameCore.sprites[67].drawFrame(0, 11, arrowX + 5, panelY + 90 + (GameCore.tick % 4) / 2, false, false);
			}
			drawNumber(PlayerState.firstLevel, 86, panelX + 40, panelY + 158, 68, graphics);
			// Runs only while the current item has level 0 and moves weaponCursor to the first index
			// with a positive level. If no level is positive, weaponCursor ends at 0, so it always
			// stays a valid index. Example: levels {0,0,2,0,1} with weaponCursor 0 set weaponCursor to
			// 2 at weapon = 2, and the loop condition then stops it.
			for (int weapon = 0; weaponLevels[weaponCursor] == 0 && weapon < weaponLevels.length; weapon++) {
				if (weaponLevels[weapon] > 0) {
					weaponCursor = weapon;
				} else {
					weaponCursor = 0;
				}
			}
			// Stat slots 2..6 line up with items 0..4, so the value drawn is firstStats[weaponCursor
			// + 2].
			switch (weaponCursor) {
				case 0:
				drawSmallNumber(PlayerState.firstStats[2], 10, panelX + 100, panelY + panelHeight - 45, 72, graphics);
				break;
				case 1:
				drawSmallNumber(PlayerState.firstStats[3], 10, panelX + 100, panelY + panelHeight - 45, 72, graphics);
				break;
				case 2:
				drawSmallNumber(PlayerState.firstStats[4], 10, panelX + 100, panelY + panelHeight - 45, 72, graphics);
				break;
				case 3:
				drawSmallNumber(PlayerState.firstStats[5], 10, panelX + 100, panelY + panelHeight - 45, 72, graphics);
				break;
				case 4:
				drawSmallNumber(PlayerState.firstStats[6], 10, panelX + 100, panelY + panelHeight - 45, 72, graphics);
				break;
			}
		} else {
			GameCore.sprites[66].drawFrame(0, 2, (screenWidth / 2) - 2, panelY + 92, false, false);
			GameCore.sprites[66].drawFrame(0, 3, (screenWidth / 2) - 2, panelY + 138, false, false);
			
			GameCore.sprites[44].drawFrame(0, 0, panelX + (panelWidth / 2) + 8,
					panelY + 140, false, false);
			
			if (screenState != 8 && screenState != 24) {
				GameCore.sprites[67].drawFrame(0, 11, panelX + panelWidth - 33,
						panelY + 90 + (GameCore.tick % 4) / 2, false, false);
			}
			drawNumber(PlayerState.secondLevel, 86, panelX + 40, panelY + 158, 68, graphics);
			// Same search as in the first-player branch, applied to the same weaponLevels.
			for (int i = 0; weaponLevels[weaponCursor] == 0 && i < weaponLevels.length; i++) {
				if (weaponLevels[i] > 0) {
					weaponCursor = i;
				} else {
					weaponCursor = 0;
				}
			}
			switch (weaponCursor) {
				case 0:
				drawSmallNumber(PlayerState.secondStats[2], 10, panelX + 100, panelY + panelHeight - 45, 72, graphics);
				break;
				case 1:
				drawSmallNumber(PlayerState.secondStats[3], 10, panelX + 100, panelY + panelHeight - 45, 72, graphics);
				break;
				case 2:
				drawSmallNumber(PlayerState.secondStats[4], 10, panelX + 100, panelY + panelHeight - 45, 72, graphics);
				break;
				case 3:
				drawSmallNumber(PlayerState.secondStats[5], 10, panelX + 100, panelY + panelHeight - 45, 72, graphics);
				break;
				case 4:
				drawSmallNumber(PlayerState.secondStats[6], 10, panelX + 100, panelY + panelHeight - 45, 72, graphics);
				break;
			}
		}
		// Shared by both players: the icon frame is 5 + weaponCursor, and the item's level is
		// printed beside it.
		GameCore.sprites[67].drawFrame(0, 2, (screenWidth / 2) - 12, panelY + 70, false, false);
		GameCore.sprites[68].drawFrame(0, 5 + weaponCursor,
				(screenWidth / 2) - 10, panelY + 72, false, false);
		
		drawSmallNumber(weaponLevels[weaponCursor], 10, screenWidth / 2 - 2, panelY + 80, 72, graphics);
		// Title texts 125..129 line up with items 0..4.
		switch (weaponCursor) {
			case 0:
			drawWrappedOutlinedText(GameCore.texts[125], graphics, panelX + 40,
					panelY + panelHeight - 38,
					240, 0xFF7740, 0x452E2B, 65, 0, 0, 320, 240);
			break;
			case 1:
			drawWrappedOutlinedText(GameCore.texts[126], graphics, panelX + 40,
					panelY + panelHeight - 38,
					240, 0xFF7740, 0x452E2B, 65, 0, 0, 320, 240);
				break;
			case 2:
			drawWrappedOutlinedText(GameCore.texts[127], graphics, panelX + 40,
					panelY + panelHeight - 38,
					240, 0xFF7740, 0x452E2B, 65, 0, 0, 320, 240);
			break;
			case 3:
			drawWrappedOutlinedText(GameCore.texts[128], graphics, panelX + 40,
					panelY + panelHeight - 38,
					240, 0xFF7740, 0x452E2B, 65, 0, 0, 320, 240);
			break;
			case 4:
			drawWrappedOutlinedText(GameCore.texts[129], graphics, panelX + 40,
					panelY + panelHeight - 38,
					240, 0xFF7740, 0x452E2B, 65, 0, 0, 320, 240);
			break;
		}
		drawSmallNumber(1, 10, panelX + 150, panelY + panelHeight - 45, 72, graphics);
		GameCore.sprites[67].drawFrame(0, 18, panelX + 120, panelY + panelHeight - 48, false, false);
		GameCore.sprites[67].drawFrame(0, 15, (screenWidth / 2) - 80, panelY + 162, false, false);
		int textWidth;
		// The clip is reset before the grey strip is filled, because the scrolling text below
		// clips itself to the 165-pixel strip at panelX + 18.
		clipToScreen(graphics);
		fillColorRect(panelX + 18, panelY + panelHeight - 32, 165, 20, 0xCC77797D,
				graphics);
		// scrolls the description line leftwards and wraps it around once it has passed
		if ((textWidth = drawTextLines(GameCore.texts[(weaponCursor << 1) + 1 + 10],
				graphics, panelX + 18 + weaponDescScroll, panelY + panelHeight - 32, screenWidth * 5,
				0xFFFFFF, 0, 20, panelX + 18, 0, 165, 240)) > 165 && (weaponDescScroll -= 3) < -textWidth) {
			// Because && short-circuits, weaponDescScroll only moves when the measured text is wider than the
			// 165-pixel strip. Once the text has gone fully past the left edge, it restarts at the
			// strip's right edge. Example: a width of 300 reaches weaponDescScroll < -300 after about 155
			// frames.
			weaponDescScroll = 165;
		}
		if (screenState == 5) {
			// Switching players needs key 12 and secondPlayerEnabled; without the second player,
			// lastChoice stays as it is.
			if (GameCore.isKeyPressed(12) && secondPlayerEnabled) {
				lastChoice = lastChoice == 0 ? 1 : 0;
			} else if (GameCore.isKeyPressed(131072)) {
				screenState = 10;
				lastChoice = 0;
			} else if (GameCore.isKeyPressed(1114112)) {
				// Confirming an item with a positive level goes to state 24; an item at level 0
				// goes to state 16.
				if (weaponLevels[weaponCursor] > 0) {
					screenState = 24;
				} else {
					screenState = 16;
				}
			}
		}
	}
	
	/**
	 * Draws two arrows that move with GameCore.tick and changes the chosen item on key 8 or key 4,
	 * wrapping within 0..4.
	 */
	private static void handleWeaponInput() {
		GameCore.sprites[67].drawFrame(0, 8, panelX + 73 - (GameCore.tick % 4) / 2,
				panelY + 73, false, false);
		GameCore.sprites[67].drawFrame(0, 10,
				(panelX + 118 + (GameCore.tick % 4) / 2), panelY + 73,
				false, false);
		if (GameCore.isKeyPressed(131072)) {
			screenState = 5;
		} else if (GameCore.isKeyPressed(1114112)) {
			screenState = 8;
		} else if (GameCore.isKeyPressed(8)) {
			// The post-increments cancel out: with weaponCursor 2, the test reads 2 and the false
			// branch yields 3, which the assignment stores, so the net step is +1. With weaponCursor
			// 4, the result is 0.
			weaponCursor = weaponCursor++ >= 4 ? 0 : weaponCursor++;
			// weaponDescScroll is reset to 85 so the new item's description starts scrolling from part way
			// across the strip.
			weaponDescScroll = 85;
		} else if (GameCore.isKeyPressed(4)) {
			// The mirror of the increment: 0 wraps to 4, and any other value goes down by exactly
			// one.
			weaponCursor = weaponCursor-- <= 0 ? 4 : weaponCursor--;
			weaponDescScroll = 85;
		}
	}
	
	/**
	 * Draws the stats panel for the chosen player and handles keys while screenState is 4.
	 */
	private static void drawStatsScreen(Graphics graphics) {
		// The total rises by 10 for every five levels above the first: index-0 values of 0..1 give
		// 10, 6 gives (5/5)*10+10 = 20, and 11 gives 30. The lower bound of 0 keeps a value of 0
		// from giving a negative quotient.
		playerOneUpgradeGain = (playerOneUpgrades[0] - 1 < 0 ? 0
				: playerOneUpgrades[0] - 1) / 5 * 10 + 10;
		playerTwoUpgradeGain = (playerTwoUpgrades[0] - 1 < 0 ? 0 : playerTwoUpgrades[0] - 1)
				/ 5 * 10 + 10;
		selectAll();
		if (lastChoice == 0) {
			GameCore.sprites[67].drawFrame(0, 11, arrowX + 5, panelY + 90 + (GameCore.tick % 4) / 2, false, false);
		} else {
			GameCore.sprites[67].drawFrame(0, 11, panelX + panelWidth - 33,
					panelY + 90 + (GameCore.tick % 4) / 2, false, false);
		}
		GameCore.sprites[66].drawFrame(0, 0, screenWidth / 2, panelY + 105, false, false);
		GameCore.sprites[66].drawFrame(0, 3, screenWidth / 2, panelY + 145, false, false);
		// The left and right arrows are only drawn when a second player can be chosen, which
		// matches the key-12 check below.
		if (secondPlayerEnabled) {
			GameCore.sprites[67].drawFrame(0, 8, screenWidth / 2 - 50 - ((GameCore.tick % 4) / 2 << 1),
					panelY + 125, false, false);
			GameCore.sprites[67].drawFrame(0, 10, screenWidth / 2 + 37 + ((GameCore.tick % 4) / 2 << 1),
					panelY + 125, false, false);
		}
		GameCore.sprites[67].drawFrame(0, 15, panelX + 20, panelY + 140, false, false);
		drawWrappedOutlinedText(GameCore.texts[123], graphics, panelX + 40, panelY
				+ panelHeight - 43,
				240, 0xFFB53C, 0x452E2B, 65, 0, 0, 320, 240);
		drawWrappedOutlinedText(GameCore.texts[131], graphics, panelX + 40,
				panelY + panelHeight - 23, 240, 0xFFB53C, 0x452E2B, 65, 0, 0, 320, 240);
		
		// playerOneUpgrades is shown for lastChoice 0 and playerTwoUpgrades otherwise; entry 0 is drawn large,
		// and entries 1 and 2 are paired with the derived total and a fixed "1".
		if (lastChoice == 0) {
			drawNumber(playerOneUpgrades[0], 86, panelX + 35, panelY + 137, 68, graphics);
			GameCore.sprites[58].drawFrame(0, 0, screenWidth / 2, screenHeight / 2 + 10, false, false);
			
			drawWrappedOutlinedText(playerOneUpgrades[1] + "", graphics, panelX + 95,
					panelY + panelHeight - 43, 240, 0xFFB53C, 0x452E2B, 72, 0, 0, 320, 240);
			drawWrappedOutlinedText(playerOneUpgradeGain + "", graphics,
					panelX + 145, panelY + panelHeight - 43,
					240, 0xFFB53C, 0x452E2B, 72, 0, 0, 320, 240);
			drawWrappedOutlinedText(playerOneUpgrades[2] + "", graphics, panelX + 95,
					panelY + panelHeight - 23, 240, 0xFFB53C, 0x452E2B, 72, 0, 0, 320, 240);
			drawWrappedOutlinedText("1", graphics, panelX + 145, panelY
					+ panelHeight - 23, 240, 0xFFB53C, 0x452E2B, 72, 0, 0, 320, 240);
		} else {
			GameCore.sprites[44].drawFrame(0, 0, screenWidth / 2, screenHeight / 2 + 10, false, false);
			drawNumber(playerTwoUpgrades[0], 86, panelX + 35, panelY + 137, 68, graphics);
			drawWrappedOutlinedText(playerTwoUpgrades[1] + "", graphics, panelX + 95,
					panelY + panelHeight - 43, 240, 0xFFB53C, 0x452E2B, 72, 0, 0, 320, 240);
			drawWrappedOutlinedText(playerTwoUpgradeGain + "", graphics, panelX
					+ 145, panelY + panelHeight - 43,
					240, 0xFFB53C, 0x452E2B, 72, 0, 0, 320, 240);
			drawWrappedOutlinedText(playerTwoUpgrades[2] + "", graphics, panelX + 95,
					panelY + panelHeight - 23, 240, 0xFFB53C, 0x452E2B, 72, 0, 0, 320, 240);
			drawWrappedOutlinedText("1", graphics, panelX + 145, panelY
					+ panelHeight - 23, 240, 0xFFB53C, 0x452E2B, 72, 0, 0, 320, 240);
		}
		GameCore.sprites[67].drawFrame(0, 18, panelX + 110, panelY + panelHeight - 56, false, false);
		
		GameCore.sprites[67].drawFrame(0, 18, panelX + 110, panelY + panelHeight - 36, false, false);
		if (screenState == 4) {
			if (GameCore.isKeyPressed(131072)) {
				screenState = 10;
			} else if (GameCore.isKeyPressed(1114112)) {
				// Confirming goes to state 9 and sets purchaseStep back to 0, so the next screen
				// starts from its first step.
				screenState = 9;
				purchaseStep = 0;
			}
			if (GameCore.isKeyPressed(12) && secondPlayerEnabled) {
				lastChoice = lastChoice == 0 ? 1 : 0;
			}
		}
	}
	
	/**
	 * Draws both players' portraits and a six-row window into one of two level lists, then handles
	 * keys while screenState is 3.
	 */
	private static void drawUpgradeScreen(Graphics graphics) {
		if (secondPlayerEnabled) {
			GameCore.sprites[61].drawFrame(0, 3, panelX + 15, panelY + 154, false, false);
		}
		GameCore.sprites[61].drawFrame(0, 1, panelX + 15, panelY + 50, false, false);
		if (secondPlayerEnabled) {
			GameCore.sprites[44].drawFrame(0, 0, panelX + 65, panelY + 185, false, false);
		}
		GameCore.sprites[58].drawFrame(0, 0, panelX + 65, panelY + 80, false, false);
		
		GameCore.sprites[67].drawFrame(0, 15, panelX + 18, panelY + 43, false, false);
		drawNumber(PlayerState.firstLevel, 86, panelX + 35, panelY + 40, 68, graphics);
		if (secondPlayerEnabled) {
			GameCore.sprites[67].drawFrame(0, 15, panelX + 18, panelY + 147, false, false);
			drawNumber(PlayerState.secondLevel, 86, panelX + 35, panelY + 144, 68, graphics);
		}
		int row;
		int color;
		int topY;
		clipToScreen(graphics);
		fillColorRect(panelX + 90, panelY + 45, 90, 140, 0xFFFFED8F,
				graphics);

		// playerOneSkillsChosen chooses playerOneSkillLevels with texts 145+ and 155+, or playerTwoSkillLevels with texts
		// 165+ and 175+. Rows show indexes skillScroll..skillScroll+5.
		if (playerOneSkillsChosen) {
			clipToScreen(graphics);
			for (row = 0; row < 6; row++) {
				// Entries above 0 are drawn in 0xFFA50A; level-0 entries use 0xFF7740.
				color = playerOneSkillLevels[row + skillScroll] > 0 ? 0xFFA50A : 0xFF7740;
				drawWrappedOutlinedText("Lv" + playerOneSkillLevels[row + skillScroll] + GameCore.texts[145 + row + skillScroll], graphics,
						panelX + 100,
						panelY + 65 + (row * 22), 240, color, 0x845307, 68, 0, 0, 320, 240);
			}
			color = playerOneSkillLevels[skillRow + skillScroll] > 0 ? 0xFFB53C : 0xFF7740;
			topY = screenWidth;
			// When the description is taller than 43 pixels and has not started moving (scrollY ==
			// 0), it starts 23 pixels lower. A short text resets scrollY to 0.
			if ((topY = measureWrappedTextHeight(GameCore.texts[135 + 20 + skillRow + skillScroll],
					graphics, panelY + panelHeight - 42 + scrollY, panelWidth - 35, 0, panelY
							+ panelHeight - 45, 320, 46)) > 43 && scrollY == 0) {
				scrollY = 23;
			} else if (topY <= 43) {
				scrollY = 0;
			}
			// The return value of the draw call, reused as topY, drives the scroll update after
			// the cursor is drawn.
			topY = drawWrappedOutlinedText(GameCore.texts[135 + 20 + skillRow + skillScroll],
					graphics, screenWidth / 2,
					panelY + panelHeight - 42 + scrollY, panelWidth - 35, color, 0x845307, 17,
							0, panelY + panelHeight - 45, 320, 46);
		} else {
			clipToScreen(graphics);
			for (row = 0; row < 6; row++) {
				color = playerTwoSkillLevels[row + skillScroll] > 0 ? 0xFFA50A : 0xFF7740;
				drawWrappedOutlinedText("Lv" + playerTwoSkillLevels[row + skillScroll] + GameCore.texts[165 + row + skillScroll], graphics,
						panelX + 100,
						panelY + 65 + (row * 22), 240, color, 0x845307, 68, 0, 0, 320, 240);
			}
			color = playerTwoSkillLevels[skillRow + skillScroll] > 0 ? 0xFFB53C : 0xFF7740;
			topY = screenWidth;
			if ((topY = measureWrappedTextHeight(GameCore.texts[175 + skillRow + skillScroll],
					graphics, panelY + panelHeight - 42 + scrollY, panelWidth - 35, 0, panelY
							+ panelHeight - 45, 320, 46)) > 43 && scrollY == 0) {
				scrollY = 23;
			} else if (topY <= 43) {
				scrollY = 0;
			}
			topY = drawWrappedOutlinedText(GameCore.texts[175 + skillRow + skillScroll],
					graphics, screenWidth / 2,
					panelY + panelHeight - 42 + scrollY, panelWidth - 35, color, 0x845307, 17,
							0, panelY + panelHeight - 45, 320, 46);
		}
		GameCore.sprites[63].drawFrame(0, 10, panelX + 88, panelY + 43, false, false);
		
		// While subMenuOpen is set, the arrow marks the list chosen by playerOneSkillsChosen, 105 pixels
		// apart; otherwise it marks row skillRow, 22 pixels per row.
		if (subMenuOpen) {
			GameCore.sprites[67].drawFrame(0, 10, panelX + 23 + (GameCore.tick % 4) / 2,
					panelY + 60 + (playerOneSkillsChosen ? 0 : 105), false, false);
		} else {
			GameCore.sprites[67].drawFrame(0, 8, (screenWidth / 2) + 60 + (GameCore.tick % 4) / 2,
					panelY + 53 + skillRow * 22, false, false);
		}
		// long descriptions scroll upwards and restart once fully passed
		if (topY > 43) {
			// Moves the text up 3 pixels each frame; once scrollY reaches -topY, it restarts at
			// topY - topY/2 + 8. Example: topY 60 restarts at 60 - 30 + 8 = 38.
			scrollY = (scrollY -= 3) <= -topY ? topY - (topY / 2) + 8 : scrollY;
			// A running scroll is never left at 0, because 0 would make the measuring step above
			// jump it back to 23.
			scrollY = scrollY == 0 ? -1 : scrollY;
		} else {
			scrollY = 0;
		}
		
		if (screenState == 3) {
			// With subMenuOpen set, keys only switch lists (if secondPlayerEnabled) or close the
			// sub-menu; row movement needs it to be closed.
			if (subMenuOpen) {
				if (GameCore.isKeyPressed(3) && secondPlayerEnabled) {
					playerOneSkillsChosen = !playerOneSkillsChosen;
				} else if (GameCore.isKeyPressed(1048584)) {
					subMenuOpen = false;
					// resetKeys is called here, before the confirm check below reads the keys in
					// the same frame.
					GameCore.resetKeys();
				}
			} else if (GameCore.isKeyPressed(4)) {
				// Reopening the sub-menu returns to the top row with no list offset or text
				// scroll.
				subMenuOpen = true;
				skillRow = 0;
				skillScroll = 0;
				scrollY = 0;
			} else if (GameCore.isKeyPressed(2)) {
				// The cursor moves down through the six visible rows first, and then the window
				// shifts until skillRow + skillScroll reaches 9. With skillRow 5, skillScroll
				// stops at 4.
				if (skillRow < 5) {
					skillRow++;
				} else if (skillRow + skillScroll < 9) {
					skillScroll++;
				}
				scrollY = 0;
			} else if (GameCore.isKeyPressed(1)) {
				if (skillRow <= 0) {
					// At the top row the window shifts up, clamped at 0: a value of 0 stays 0, and
					// 3 becomes 2.
					skillScroll = skillScroll-- <= 0 ? 0 : skillScroll--;
				} else {
					// skillRow is positive in this branch, so this always steps down by one.
					skillRow = skillRow-- <= 0 ? 0 : skillRow--;
				}
				scrollY = 0;
			}
			if (GameCore.isKeyPressed(131072)) {
				screenState = 10;
				subMenuOpen = true;
				skillRow = 0;
				skillScroll = 0;
				scrollY = 0;
			} else {
				if (GameCore.isKeyPressed(1114112)) {
					// Confirming an entry at level 1..4 goes to state 13, and level 5 or above
					// goes to state 14; a level-0 entry leaves screenState unchanged.
					if (playerOneSkillsChosen) {
						if (playerOneSkillLevels[skillRow + skillScroll] > 0
								&& playerOneSkillLevels[skillRow + skillScroll] < 5) {
							if (playerOneSkillLevels[skillRow + skillScroll] < 5) {
								screenState = 13;
							} else {
								screenState = 11;
							}
						} else if (playerOneSkillLevels[skillRow + skillScroll] >= 5) {
								screenState = 14;
						}
					} else {
						if (playerTwoSkillLevels[skillRow + skillScroll] > 0
								&& playerTwoSkillLevels[skillRow + skillScroll] < 5) {
							if (playerTwoSkillLevels[skillRow + skillScroll] < 5) {
								screenState = 13;
							} else {
								screenState = 11;
							}
						} else {
							if (playerTwoSkillLevels[skillRow + skillScroll] >= 5) {
								screenState = 14;
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * For each threshold index, raises a level-0 entry to 1 once the player's level reaches the
	 * threshold. Entries already above 0 are never changed. Each unlock records its index and sets
	 * skillUnlockPending.
	 */
	private static void unlockLevels() {
		
		for (int skill = 0; skill < unlockThresholds.length; skill++) {
			if (PlayerState.firstLevel >= unlockThresholds[skill]
					&& playerOneSkillLevels[skill] == 0) {
				playerOneSkillLevels[skill] = 1;
				playerOneNewSkill = skill;
				skillUnlockPending = true;
			}
			if (PlayerState.secondLevel >= unlockThresholds[skill]
					&& playerTwoSkillLevels[skill] == 0) {
				playerTwoSkillLevels[skill] = 1;
				playerTwoNewSkill = skill;
				skillUnlockPending = true;
			}
		}
	}
	
	/**
	 * Rebuilds both lists from the current player levels unless GameCore.state is 23.
	 */
	static void resetUnlocks() {
		if(GameCore.state == 23) {
			return;
		}
		for (int skill = 0; skill < unlockThresholds.length; skill++) {
			playerOneSkillLevels[skill] = 0;
			playerTwoSkillLevels[skill] = 0;
		}
		// The flags that unlockLevels sets are cleared straight afterwards, so a rebuild leaves
		// skillUnlockPending false and both last-unlocked indexes at 0.
		unlockLevels();
		skillUnlockPending = false;
		playerOneNewSkill = 0;
		playerTwoNewSkill = 0;
	}
	
	/**
	 * Draws four stacked entries 45 pixels apart with a cursor, and acts on the cursor row when
	 * the confirm key is pressed.
	 */
	static void drawPauseMenu(Graphics graphics) {
		drawMenuFrame(graphics);
		for (int row = 0; row < 4; row++) {
			GameCore.sprites[61].drawFrame(0, 1, screenWidth / 2 - 59, panelY + 44
					+ row * 45, false, false);
			GameCore.sprites[63].drawFrame(0, 12, screenWidth / 2 - 59, panelY + 40
					+ row * 45, false, false);
		}
		GameCore.sprites[78].drawFrame(0, 1, screenWidth / 2 - 28, panelY + 53, false, false);
		
		GameCore.sprites[78].drawFrame(0, 2, screenWidth / 2 - 28, panelY + 98, false, false);
		
		GameCore.sprites[78].drawFrame(0, 0, screenWidth / 2 - 28, panelY + 143, false, false);
		
		GameCore.sprites[78].drawFrame(0, 3, screenWidth / 2 - 28, panelY + 188, false, false);
		
		GameCore.sprites[67].drawFrame(0, 16, screenWidth / 2 + 40, panelY + 60
				+ menuCursor * 45, false, false);
		if (GameCore.isKeyPressed(2)) {
			// Uses the same post-increment pattern as weaponCursor, wrapping within 0..3: 3 becomes
			// 0, and 1 becomes 2.
			menuCursor = menuCursor++ >= 3 ? 0 : menuCursor++;
		} else if (GameCore.isKeyPressed(1)) {
			menuCursor = menuCursor-- <= 0 ? 3 : menuCursor--;
		} else if (GameCore.isKeyPressed(131072)) {
			GameCore.setState(14);
			screenState = 10;
		} else if (GameCore.isKeyPressed(1114112)) {
			switch (menuCursor) {
				case 0:
				GameCore.setState(9);
				break;
				case 1:
				// This flag is the only difference between row 1 and a plain state change; it is
				// set before switching to state 40.
				openedFromPauseMenu = true;
				GameCore.setState(40);
				break;
				case 2:
				GameCore.setState(41);
				break;
				case 3:
				// Row 3 calls startNewGame and puts the cursor back on row 0.
				startNewGame();
				menuCursor = 0;
				break;
			}
		}
	}
	
	/**
	 * Slot screen with two sub-states: 1 lists three slots and handles slot choice, and 2 asks for
	 * confirmation before overwriting an existing slot.
	 */
	static void drawSaveSlots(Graphics graphics) {
		switch (subState) {
			case 1:
			// When needsReload is set, it checks once whether slots 1..3 exist and marks each
			// existing slot to be loaded; here slot2Exists and slot3Exists hold the results for slots 2
			// and 3.
			if (needsReload) {
				slot1Exists = GameCore.slotExists(1);
				slot2Exists = GameCore.slotExists(2);
				slot3Exists = GameCore.slotExists(3);
				
				needsReload = false;
				reloadSlot1 = slot1Exists;
				reloadSlot2 = slot2Exists;
				reloadSlot3 = slot3Exists;
			}
			// Each existing slot is loaded and its matching loadSlotNData runs right after it;
			// each flag is then cleared so this happens once per reload.
			if (reloadSlot1) {
				GameCore.loadSlot(1);
				loadSlot1Data();
				reloadSlot1 = false;
			}
			if (reloadSlot2) {
				GameCore.loadSlot(2);
				loadSlot2Data();
				reloadSlot2 = false;
			}
			if (reloadSlot3) {
				GameCore.loadSlot(3);
				loadSlot3Data();
				reloadSlot3 = false;
			}
			drawDateSlots(graphics);
			if (GameCore.isKeyPressed(5)) {
				// slotFocus wraps within 1..3: key 5 turns 1 into 3 and key 10 turns 3 into 1.
				// Otherwise it steps by one, as with the other wrap-around cursors.
				slotFocus = slotFocus-- <= 1 ? 3 : slotFocus--;
			} else if (GameCore.isKeyPressed(10)) {
				slotFocus = slotFocus++ >= 3 ? 1 : slotFocus++;
			} else if (GameCore.isKeyPressed(1114112)) {
				// An existing slot goes to the confirm sub-state instead of being overwritten
				// straight away.
				if (GameCore.slotExists(slotFocus)) {
					subState = 2;
				} else {
					// An empty slot gets a fresh save: the clock is read, data is reset and
					// initialised with energy 100, the slot is saved, then read back with its
					// per-slot data.
					readClock();
					
					GameCore.resetData();
					GameCore.energy = 100;
					GameCore.initData();
					GameCore.saveSlot(slotFocus);
					
					GameCore.loadSlot(slotFocus);
					
					switch (slotFocus) {
						case 1:
						loadSlot1Data();
						break;
						case 2:
						loadSlot2Data();
						break;
						case 3:
						loadSlot3Data();
						break;
					}
					// needsReload makes the next frame query the slot list again, so the new slot
					// appears as existing.
					needsReload = true;
					subState = 1;
				}
			} else if (GameCore.isKeyPressed(131072)) {
				needsReload = true;
				subState = 1;
				
				// Calls setState with the current GameCore.state after marking the slots for
				// reloading.
				GameCore.setState(GameCore.state);
			}
			break;
			case 2:
			drawDateSlots(graphics);
			clipToScreen(graphics);
			// The confirm box and text 210 are drawn on top of the slot list.
			drawStatusBox(graphics, 0, 15);
			drawWrappedOutlinedText(GameCore.texts[210], graphics, 160,
					100, 140, 0x452E2B, 0xFFFFFF, 17, 0, 0, 320, 240);
			if (GameCore.isKeyPressed(1114112)) {
				// Overwrites the focused slot with the same steps as creating an empty slot, then
				// returns to the list.
				readClock();
				
				GameCore.resetData();
				GameCore.energy = 100;
				GameCore.initData();
				GameCore.saveSlot(slotFocus);
				
				GameCore.loadSlot(slotFocus);
				
				switch (slotFocus) {
					case 1:
					loadSlot1Data();
					break;
					case 2:
					loadSlot2Data();
					break;
					case 3:
					loadSlot3Data();
					break;
				}
				subState = 1;
			} else if (GameCore.isKeyPressed(131072)) {
				subState = 1;
			}
			break;
		}
	}
	
	/**
	 * Fills a black 152x83 box, moved down by boxOffsetY, then draws a frame whose sprite frame and x
	 * position depend on whether itemCount is 3.
	 */
	private static void drawStatusBox(Graphics graphics, int contentType,
	                                  int boxOffsetY) {
		clipToScreen(graphics);
		

		graphics.setColor(0);
		graphics.fillRect((screenWidth / 2) - 78, panelY + 82 + boxOffsetY, 152, 83);
		// Sprite 87 is drawn only when itemCount is not 3.
		if (itemCount != 3) {
			GameCore.sprites[87].drawFrame(0, 0, (screenWidth / 2) - 80, panelY + 85 + boxOffsetY, false,
					false);
		}
		if (itemCount == 3) {
			GameCore.sprites[63].drawFrame(0, 3, (screenWidth / 2) - 70, panelY + 80 + boxOffsetY, false,
					false);
		} else
			GameCore.sprites[63].drawFrame(0, 9, (screenWidth / 2) - 80, panelY + 80 + boxOffsetY, false,
					false);
	}
	
}
