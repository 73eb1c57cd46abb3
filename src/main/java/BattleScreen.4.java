/*
 * Draws the menu, prompt and dialog screens around a battle, and runs the post-battle result
 * screen. That screen animates experience for the player and an optional companion, grants gold
 * and item drops, and levels both up. Every method is static and all state lives in static fields,
 * so screens called once per frame keep their scroll offset, cursor and counters between calls.
 * The result flow is drawRoundResults advancing both experience tracks each frame, then finishRound
 * flushing whatever is left and clearing the per-round counters. addReward records rewards into
 * three notice slots and the shared item table, and takeBackReward takes gold or items back out.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public  final class BattleScreen implements Renderable,
		Drawable {
	public static int stageId = 0;
	public static int selectedIndex = 0;
	public static int scrollIndex = 0;
	public static int frameIndex = 0;
	public static boolean paused;
	public static int timer;
	static int[] slotValues = new int[11];
	static int rows;
	static int columns;
	static int counter;
	public static boolean hasCompanion = false;
	static int step;
	static int subState = 0;
	static int delay;
	static int resultTimer;
	/**
	 * A value of 3 marks a finished round that drawRoundResults wraps up on its next call;
	 * finishRound and that wrap-up set it back to 0.
	 */
	static int roundPhase;
	static int offsetY;
	static boolean noReward;
	static Image backgroundImage;
	/**
	 * Start-menu cursor: true points at the first row, which turns sound on.
	 */
	private static boolean soundOnSelected;
	/**
	 * Vertical text offset shared by the options and loading screens; each resets it to 0 on exit
	 * so the other starts at the top.
	 */
	private static int scrollY;
	/**
	 * Loaded on first use by the exit and promo screens and kept until the exit screen is
	 * cancelled.
	 */
	private static Image logoImage;
	/**
	 * When set, the round wrap-up in drawRoundResults clears both refresh flags and rebuilds slots
	 * and the item list, instead of closing the round and returning early.
	 */
	static boolean refreshPending;
	static boolean secondaryRefreshPending;
	/**
	 * Player track: experience applied so far this round, the round total (baseExp times
	 * expMultiplier), flags that make advancePlayerExp apply the rest at once, and a step counter
	 * zeroed on each level-up.
	 */
	private static int playerExpGained;
	private static int playerExpTarget;
	private static boolean playerFlushRemainder;
	private static int playerExpTicks;
	private static boolean playerFastForward;
	/**
	 * Scratch value used by both tracks during a flush; it holds nothing between calls.
	 */
	private static int expRemainder;
	private static int expMultiplier;
	private static int companionExpTarget;
	private static int companionExpTicks;
	private static int companionExpGained;
	private static boolean companionFlushRemainder;
	private static boolean companionFastForward;
	/**
	 * Three notice slots, each an id and an amount; an id of 0 marks a slot as free for addReward.
	 */
	private static int noticeId1;
	private static int noticeAmount1;
	private static int noticeId2;
	private static int noticeAmount2;
	private static int noticeId3;
	private static int noticeAmount3;
	static boolean noticePending;
	private static int dropAmount;
	/**
	 * Parallel arrays indexed together: item ids and their drop chances, compared against a roll
	 * of 0 to 98 in finishRound.
	 */
	private static byte[] secondaryDropItems;
	private static byte[] secondaryDropChances;
	private static byte[] primaryDropItems;
	private static byte[] primaryDropChances;
	static int score;
	private static int panelX;
	private static int panelY;
	static int gold;
	static int tipIndex;
	static int loadingProgress;
	private static int screenWidth;
	private static int screenHeight;
	private static Font font;
	public static boolean soundEnabled;

	/**
	 * Sound setting menu with two rows and a cursor. The row matching the current soundEnabled
	 * gets the first colour, and the cursor sits on the row chosen by soundOnSelected.
	 */
	static void drawSoundMenu(Graphics g) {
		drawBackdrop(g);
		GameCore.sprites[77].drawFrame(0, 3, BattleScreen.screenWidth / 2 - 40, BattleScreen.panelY + 35, false, false);

		for (int i = 0; i < 2; i++) {
			GameCore.sprites[61].drawFrame(0, 1, BattleScreen.panelX + 40, BattleScreen.panelY + 103 + i * 50, false, false);
			GameCore.sprites[63].drawFrame(0, 12, BattleScreen.panelX + 40, BattleScreen.panelY + 100 + i * 50, false, false);
			// The nested choice swaps the two colours when sound is off, so the highlighted row
			// always names the active setting.
			drawWrappedOutlinedText(GameCore.texts[198], g, BattleScreen.screenWidth / 2 - 30, BattleScreen.panelY + 110 + i * 50, 240, BattleScreen.soundEnabled ? (i == 0 ? 65280 : 16742208) : (i == 1 ? 65280 : 16742208), 4533803, 17, 0, 0, 320, 240);
			drawWrappedOutlinedText(i == 0 ? GameCore.texts[199] : GameCore.texts[200], g, BattleScreen.screenWidth / 2 + 20, BattleScreen.panelY + 110 + i * 50, 240, BattleScreen.soundEnabled ? (i == 0 ? 65280 : 16742208) : (i == 1 ? 65280 : 16742208), 4533803, 17, 0, 0, 320, 240);
		}
		if (BattleScreen.soundOnSelected) {
			GameCore.sprites[67].drawFrame(0, 16, BattleScreen.panelX + 138, BattleScreen.panelY + 100, false, false); 
		} else {
			GameCore.sprites[67].drawFrame(0, 16, BattleScreen.panelX + 138, BattleScreen.panelY + 150, false, false); 
		}
		// Key 3 only moves the cursor; the setting changes on the confirm key, which also starts
		// or stops music at once.
		if (GameCore.isKeyPressed(3)) {
			BattleScreen.soundOnSelected = !BattleScreen.soundOnSelected;
		} else if (GameCore.isKeyPressed(1114112)) {
			if (BattleScreen.soundOnSelected) {
				BattleScreen.soundEnabled = true;
				playTrack(-1);
			} else {
				BattleScreen.soundEnabled = false;
				stopMusic();
			}
		} else if (GameCore.isKeyPressed(131072)) {
			GameCore.setState(GameCore.previousState);
		}
		paintShop(g);
	}

	/**
	 * Shared panel for the menu screens. The saved background image is drawn only when the
	 * previous state is 8; otherwise only the tiled panel is drawn.
	 */
	private static void drawBackdrop(Graphics g) {
		if (GameCore.previousState == 8) {
			g.drawImage(BattleScreen.backgroundImage, 0, 0, 20);
		}
		clipToScreen(g);

		// Tiles 8 columns 21 pixels apart by 13 rows 16 pixels apart (i << 4), so the grid spans
		// 168 by 208 pixels from its origin.
		for (int column = 0; column < 8; column++) {
			for (int i = 0; i < 13; i++) {
				GameCore.sprites[63].drawFrame(0, 0, BattleScreen.panelX + 16 + column * 21, BattleScreen.panelY + 28 + (i << 4), false, false);
			}
		}
		GameCore.sprites[61].drawFrame(0, 2, BattleScreen.panelX + 18, BattleScreen.panelY + 28, false, false);
		GameCore.sprites[63].drawFrame(0, 1, BattleScreen.panelX, BattleScreen.panelY, false, false);
	}

	static void drawOptionsMenu(Graphics g) {
		drawBackdrop(g);
		paintShop(g);
		GameCore.sprites[77].drawFrame(0, 0, BattleScreen.screenWidth / 2 - 38, BattleScreen.panelY + 35, false, false);
		// The returned y sets the scroll limits below.
		int y = drawWrappedOutlinedText(GameCore.texts[98], g, BattleScreen.screenWidth / 2, BattleScreen.panelY + 70 + BattleScreen.scrollY, 140, 65535, 4533803, 17, 0, BattleScreen.panelY + 70, 320, 160);
		// scroll arrows
		GameCore.sprites[67].drawFrame(0, 11, BattleScreen.screenWidth / 2 + 70, BattleScreen.panelY + 75 + GameCore.frameCounter % 4 / 2, false, false);
		// Both arrows bob by frameCounter % 4 / 2, which gives 0, 0, 1, 1 over four frames.
		GameCore.sprites[67].drawFrame(0, 9, BattleScreen.screenWidth / 2 + 70, BattleScreen.panelY + 200 + GameCore.frameCounter % 4 / 2, false, false);
		// Held keys scroll 5 pixels per frame and wrap. With y = 300, scrolling up past -260 jumps
		// back to 160, and scrolling down past 160 jumps to -260.
		if (GameCore.isKeyHeld(2)) {
			 BattleScreen.scrollY -= 5;
			if (BattleScreen.scrollY < -(y - 40)) {
				 BattleScreen.scrollY = 160;
			}
		} else if (GameCore.isKeyHeld(1)) {
			 BattleScreen.scrollY += 5;
			if (BattleScreen.scrollY > 160) {
				 BattleScreen.scrollY = -(y - 40);
			}
		} else if (GameCore.isKeyPressed(196608)) {
			GameCore.setState(GameCore.previousState);
			 // Reset because the loading screen reads the same offset.
			 BattleScreen.scrollY = 0;
		}

	}

	static void drawLoadingMenu(Graphics g) {
		drawBackdrop(g);
		GameCore.sprites[77].drawFrame(0, 1, BattleScreen.screenWidth / 2 - 38, BattleScreen.panelY + 35, false, false);
		int y = drawWrappedOutlinedText(GameCore.texts[96], g, BattleScreen.screenWidth / 2, BattleScreen.panelY + 70 + BattleScreen.scrollY, 160, 65535, 4533803, 17, 0, BattleScreen.panelY + 70, 320, 140);
		 // Scrolls by itself, 3 pixels per frame. Once the text is y + 165 pixels above its start,
		 // it restarts from 240, below the window.
		 BattleScreen.scrollY -= 3;
		if (BattleScreen.scrollY < -(y + 165)) {
			 BattleScreen.scrollY = 240;
		}
		paintShop(g);
		if (GameCore.isKeyPressed(196608)) {
			GameCore.setState(GameCore.previousState);
			 BattleScreen.scrollY = 0;
		}

	}

	/**
	 * Confirmation before leaving for an external page. If the logo fails to load, the error is
	 * recorded and the text and buttons still draw.
	 */
	public static void drawExitConfirm(Graphics g) {
		g.setClip(0, 0, 320, 240);
		g.setColor(0);
		g.fillRect(0, 0, 320, 240);
		g.setColor(0xffffff);
		try {
			if (BattleScreen.logoImage == null)
				 BattleScreen.logoImage = Image.createImage("/logo/last.png");
			// Anchor 3 is HCENTER | VCENTER, so the logo is centred on 160, 120.
			g.drawImage(BattleScreen.logoImage, 160, 120, 3);
		} catch (IOException e) {
			ErrorLog.record();
		}
		g.drawString("您确定要访问", 160, 75, 17);
		g.drawString("游戏频道并退", 160, 99, 17);
		g.drawString("出游戏吗？", 160, 120, 17);
		paintButtons();
		// Confirm hands the page request to the platform and exits even when the request throws.
		if (GameCore.isKeyPressed(65536)) {
			try {
				Midlet.instance.platformRequest("http://portal.example/gamecms/go/jpgd");
			} catch (Exception e) {
				ErrorLog.record();
			}
			GameCore.exitApp();
		} else if (GameCore.isKeyPressed(131072)) {
			// Dropping the cached logo means it is loaded again the next time either screen opens.
			BattleScreen.logoImage = null;
			GameCore.setState(8);
		}
	}

	/**
	 * Same layout as the exit confirmation, with soft-key labels instead of paintButtons.
	 * Cancelling closes the game rather than returning, and the cached logo is kept.
	 */
	static void drawPromoScreen(Graphics g) {
		g.setClip(0, 0, 320, 240);
		g.setColor(0);
		g.fillRect(0, 0, 320, 240);
		g.setColor(0xffffff);
		try {
			if (BattleScreen.logoImage == null)
				 BattleScreen.logoImage = Image.createImage("/logo/last.png");
			g.drawImage(BattleScreen.logoImage, 160, 120, 3);
		} catch (IOException e) {
			ErrorLog.record();
		}
		g.drawString("更多精彩游戏", 160, 75, 17);
		g.drawString("尽在游戏频道", 160, 99, 17);
		g.drawString("wap.portal.example", 160, 120, 17);
		// Anchors 36 and 40 are BOTTOM | LEFT and BOTTOM | RIGHT, pinning the labels to the bottom
		// corners 3 pixels in.
		g.drawString("确定", 3, 240, 36);
		g.drawString("退出", BattleScreen.screenWidth - 3, 240, 40);
		if (GameCore.isKeyPressed(65536)) {
			try {
				Midlet.instance.platformRequest("http://portal.example/gamecms/go/jpgd");
			} catch (Exception e) {
				ErrorLog.record();
			}
			GameCore.exitApp();
		} else if (GameCore.isKeyPressed(131072)) {
			GameCore.closeGame();
		}
	}

	/**
	 * Confirm closes the game; cancel returns to the state that opened this screen.
	 */
	static void drawCloseConfirm(Graphics g) {
		g.setClip(0, 0, 320, 240);
		g.setColor(0);
		g.fillRect(0, 0, 320, 240);
		drawWrappedOutlinedText(GameCore.texts[224], g, 160, 105, 320, 0xffffff, 0, 17, 0, 0, 320, 240);
		paintButtons();
		if (GameCore.isKeyPressed(1114112)) {
			GameCore.closeGame();
		} else if (GameCore.isKeyPressed(131072)) {
			GameCore.setState(GameCore.previousState);
		}
	}

	/**
	 * Keys work opposite to drawCloseConfirm: confirm returns to the previous state and cancel
	 * moves to state 33. No buttons are painted here.
	 */
	static void drawQuitPrompt(Graphics g) {
		g.setClip(0, 0, 320, 240);
		g.setColor(0);
		g.fillRect(0, 0, 320, 240);
		drawWrappedOutlinedText("联网并退出游戏是否继续?", g, 160, 105, 320, 0xffffff, 0, 17, 0, 0, 320, 240);
		if (GameCore.isKeyPressed(1114112)) {
			GameCore.setState(GameCore.previousState);
		} else if (GameCore.isKeyPressed(131072)) {
			GameCore.setState(33);
		}
	}

	/**
	 * Either answer fixes soundEnabled, sets tipIndex to 108 plus randomRange(0, 9), zeroes
	 * loadingProgress and moves to state 53; only yes starts music.
	 */
	public static void drawYesNoDialog(Graphics g) {
		g.setClip(0, 0, 320, 240);
		fillGradient(g, 0, 0, BattleScreen.screenWidth, BattleScreen.screenHeight, 16566990, 10442620);
		// Anchor 68 is BASELINE | LEFT and 72 is BASELINE | RIGHT, placing the labels 5 pixels in
		// from the bottom corners.
		drawOutlinedString("是", 5, BattleScreen.screenHeight - 5, 68, true, g, 0, 0xffffff, BattleScreen.font);
		drawOutlinedString("否", BattleScreen.screenWidth - 5, BattleScreen.screenHeight - 5, 72, true, g, 0, 0xffffff, BattleScreen.font);
		drawWrappedOutlinedText(GameCore.texts[118], g, 160, 60, 240, 0, 0xffffff, 17, 0, 0, 320, 240);
		drawWrappedOutlinedText(GameCore.texts[119], g, 160, 88, 240, 0, 0xffffff, 17, 0, 0, 320, 240);
		drawWrappedOutlinedText(GameCore.texts[120], g, 160, 110, 240, 0, 0xffffff, 17, 0, 0, 320, 240);
		if (GameCore.isKeyPressed(1114112)) {
			BattleScreen.soundEnabled = true;
			playTrack(-1);
			BattleScreen.tipIndex = 108 + GameCore.randomRange(0, 9);
			BattleScreen.loadingProgress = 0;
			GameCore.setState(53);
		} else if (GameCore.isKeyPressed(131072)) {
			BattleScreen.soundEnabled = false;
			BattleScreen.tipIndex = 108 + GameCore.randomRange(0, 9);
			BattleScreen.loadingProgress = 0;
			GameCore.setState(53);
		}
	}

	/**
	 * Result screen, drawn each frame. If roundPhase is 3 on entry, the round is wrapped up first.
	 * Without refreshPending it is closed and the method returns. With it, the refresh flags are
	 * cleared, slots and the item list are rebuilt, and drawing continues with roundPhase still 3.
	 */
	public static void drawRoundResults(Graphics g) {
		if (BattleScreen.roundPhase == 3) {
			if (!BattleScreen.refreshPending) {
				GameCore.setMode(1);
				GameCore.setState(9);
				PlayerState.player.acting = false;
				PlayerState.player.action = 8;
				PlayerState.player.setAnimation(1, 2, 0, 0);
				BattleScreen.noReward = false;
				BattleScreen.companionExpTicks = 0;
				BattleScreen.companionExpGained = 0;
				BattleScreen.playerExpTicks = 0;
				BattleScreen.playerExpGained = 0;
				BattleScreen.unlockLevels();
				BattleScreen.roundPhase = 0;
				return;
			}
			GameCore.setMode(1);
			BattleScreen.refreshPending = false;
			BattleScreen.secondaryRefreshPending = false;
			GameCore.setState(9);
			PlayerState.player.acting = false;
			PlayerState.player.action = 8;
			PlayerState.player.setAnimation(1, 2, 0, 0);
			BattleScreen.noReward = false;
			BattleScreen.companionExpTicks = 0;
			BattleScreen.companionExpGained = 0;
			BattleScreen.playerExpTicks = 0;
			BattleScreen.playerExpGained = 0;
			BattleScreen.refillUnits();
			BattleScreen.buildItemList();
		}
		drawStatusBox(g, 0, -16);
		// Each living member (stats[0] non-zero) moves its experience one step per frame.
		if (PlayerState.player.stats[0] != 0) {
			advancePlayerExp();
		}
		if (BattleScreen.hasCompanion && PlayerState.companion.stats[0] != 0) {
			advanceCompanionExp();
		}
		// The finished banner shows only while resultTimer is 1 or less.
		if (BattleScreen.roundPhase == 3) {
			if (BattleScreen.resultTimer <= 1)
				GameCore.sprites[75].drawFrame(0, 1, BattleScreen.screenWidth / 2 - 36, BattleScreen.panelY + 95, false, false);
		} else {
			GameCore.sprites[75].drawFrame(0, 0, BattleScreen.screenWidth / 2 - 36, BattleScreen.panelY + 90, false, false);
			GameCore.sprites[58].drawFrame(0, 0, BattleScreen.screenWidth / 2 - 60, BattleScreen.screenHeight / 2 - 12, false, false);
			// experience bar frame
			GameCore.sprites[67].drawFrame(0, 26, BattleScreen.screenWidth / 2 - 75, BattleScreen.screenHeight / 2 - 8, false, false);
			// filled part of the bar, at least one pixel once any experience is gained
			int v = (26 * PlayerState.playerExp / PlayerState.playerExpNeeded == 0 && PlayerState.playerExp > 0) ? 1 : (26 * PlayerState.playerExp / PlayerState.playerExpNeeded);
			// v is 26 * exp / needed, forced to 1 when integer division gives 0 but some
			// experience exists. Exp 3 of 100 gives 78 / 100 = 0, so v = 1; exp 50 of 100 gives
			// 13. The 26-pixel clip window shifts right by v, setting which part of the two fill
			// frames shows.
			g.setClip(BattleScreen.screenWidth / 2 - 64 + v, 0, 26, 240);
			GameCore.sprites[67].drawClippedFrame(0, 14, BattleScreen.screenWidth / 2 - 52, BattleScreen.screenHeight / 2 - 6, false, false, false);
			GameCore.sprites[67].drawClippedFrame(0, 14, BattleScreen.screenWidth / 2 - 50, BattleScreen.screenHeight / 2 - 6, true, false, false);
			// Current and needed values are drawn either side of the slash sprite.
			drawSmallNumber(PlayerState.playerExp, 10, BattleScreen.screenWidth / 2 - 55, BattleScreen.screenHeight / 2 + 3, 72, g);
			// "/"
			GameCore.sprites[69].drawFrame(0, 20, BattleScreen.screenWidth / 2 - 54, BattleScreen.screenHeight / 2 + 3, false, false);
			drawSmallNumber(PlayerState.playerExpNeeded, 10, BattleScreen.screenWidth / 2 - 49, BattleScreen.screenHeight / 2 + 3, 68, g);
			// Same bar for the companion, 99 pixels to the right of the player's.
			if (BattleScreen.hasCompanion) {
				GameCore.sprites[44].drawFrame(0, 0, BattleScreen.screenWidth / 2 + 55, 110, false, false);
				GameCore.sprites[67].drawFrame(0, 26, BattleScreen.screenWidth / 2 + 24, BattleScreen.screenHeight / 2 - 8, false, false);
				int _v = (26 * PlayerState.companionExp / PlayerState.companionExpNeeded == 0 && PlayerState.companionExp > 0) ? 1 : (26 * PlayerState.companionExp / PlayerState.companionExpNeeded);
				g.setClip(BattleScreen.screenWidth / 2 + 35 + _v, 0, 26, 240);
				GameCore.sprites[67].drawClippedFrame(0, 14, BattleScreen.screenWidth / 2 + 47, BattleScreen.screenHeight / 2 - 6, false, false, false);
				GameCore.sprites[67].drawClippedFrame(0, 14, BattleScreen.screenWidth / 2 + 49, BattleScreen.screenHeight / 2 - 6, true, false, false);
				drawSmallNumber(PlayerState.companionExp, 10, BattleScreen.screenWidth / 2 + 45, BattleScreen.screenHeight / 2 + 3, 72, g);
				GameCore.sprites[69].drawFrame(0, 20, BattleScreen.screenWidth / 2 + 46, BattleScreen.screenHeight / 2 + 3, false, false);
				drawSmallNumber(PlayerState.companionExpNeeded, 10, BattleScreen.screenWidth / 2 + 51, BattleScreen.screenHeight / 2 + 3, 68, g);
				GameCore.sprites[67].drawFrame(0, 18, BattleScreen.screenWidth / 2 + 35, BattleScreen.screenHeight / 2 + 12, false, false);
				drawSmallNumber(BattleScreen.companionExpTarget, 10, BattleScreen.screenWidth / 2 + 51, BattleScreen.screenHeight / 2 + 14, 68, g);
			}

			// Round total for the player, under its bar.
			GameCore.sprites[67].drawFrame(0, 18, BattleScreen.screenWidth / 2 - 65, BattleScreen.screenHeight / 2 + 12, false, false);
			drawSmallNumber(BattleScreen.playerExpTarget, 10, BattleScreen.screenWidth / 2 - 49, BattleScreen.screenHeight / 2 + 14, 68, g);
		}
		// Key 0x100000 skips the animation and settles the round at once.
		if (GameCore.isKeyPressed(0x100000))
			finishRound();
	}

	/**
	 * Ends the result screen. It returns to state 9 with the player idle, grants rewards, applies
	 * any experience still animating, and clears the per-round counters.
	 */
	static void finishRound() {
		GameCore.setMode(1);
		GameCore.setState(9);
		PlayerState.player.acting = false;
		PlayerState.player.action = 8;
		PlayerState.player.setAnimation(1, 2, 0, 0);
		PlayerState.battleActive = false;
		// rewards: gold, then at most two item drops over both lists
		rewards: {
			// Stages 36 and 49 and rounds flagged noReward give nothing; otherwise gold is posted
			// as event 41.
			if (!BattleScreen.noReward && BattleScreen.stageId != 36
					&& BattleScreen.stageId != 49) {
				addReward(41, PlayerState.goldReward, null);
				int dropCount = 0;
				for (int i = 0; i < BattleScreen.primaryDropItems.length; i++) {
					// This discarded draw, and randomRange below, still advance the shared
					// generator, so removing either changes every later roll.
					Math.abs(GameCore.random.nextInt());
					// With a non-negative dividend the remainder keeps its sign, so the roll lies
					// in 0 to 98. A chance of 30 drops on 30 of those 99 values.
					if (Math.abs(GameCore.random.nextInt()) % -99 < BattleScreen.primaryDropChances[i]) {
						addReward(BattleScreen.primaryDropItems[i], 1 * BattleScreen.dropAmount, null);
						if (++dropCount >= 2) {
							// The second drop leaves the whole labelled block, skipping the
							// secondary list. The count carries into that list, so both lists
							// together give at most two drops.
							break rewards;
						}
					}
				}
				for (int i = 0; i < BattleScreen.secondaryDropItems.length; i++) {
					GameCore.randomRange(0, 100);
					if (Math.abs(GameCore.random.nextInt()) % -99 < BattleScreen.secondaryDropChances[i]) {
						addReward(BattleScreen.secondaryDropItems[i], 1 * BattleScreen.dropAmount, null);
						if (++dropCount >= 2) {
							break;
						}
					}
				}
			}
		}
		BattleScreen.noReward = false;
		// Experience not yet animated is applied at once. Both flags are set only around the call,
		// so the frame-by-frame path is unaffected later.
		if (PlayerState.player.stats[0] != 0 && BattleScreen.playerExpGained < BattleScreen.playerExpTarget) {
			BattleScreen.playerFastForward = true;
			BattleScreen.playerFlushRemainder = true;
			advancePlayerExp();
			BattleScreen.playerFastForward = false;
			BattleScreen.playerFlushRemainder = false;
		}
		if (BattleScreen.hasCompanion && PlayerState.companion.stats[0] != 0
				&& BattleScreen.companionExpGained < BattleScreen.companionExpTarget) {
			BattleScreen.companionFastForward = true;
			BattleScreen.companionFlushRemainder = true;
			advanceCompanionExp();
			BattleScreen.companionFastForward = false;
			BattleScreen.companionFlushRemainder = false;
		}
		// Cleared only after the flush, which reads the gained values to know how much is left.
		BattleScreen.companionExpTicks = 0;
		BattleScreen.companionExpGained = 0;
		BattleScreen.playerExpTicks = 0;
		BattleScreen.playerExpGained = 0;
		BattleScreen.unlockLevels();
		BattleScreen.roundPhase = 0;
	}

	/**
	 * Moves the player's experience one step toward this round's total, or all of it when
	 * fast-forwarding, levelling up whenever the bar fills. The threshold for level L is
	 * expTableLeft[L * 8 - 1], so level 5 reads index 39.
	 */
	private static void advancePlayerExp() {
		// level cap reached
		if (PlayerState.playerLevel >= 40) {
			// At the cap of 40 the bar is pinned full and the round total set to 0, so nothing
			// more is added.
			PlayerState.playerLevel = 40;
			PlayerState.playerExp = PlayerState.playerExpNeeded = GameCore.expTableLeft[(PlayerState.playerLevel << 3) - 1];
			BattleScreen.playerExpTarget = 0;
			BattleScreen.playerExpTicks++;
			return;
		}

		// Needed and the total are recomputed on every call, so a level-up from the previous call
		// is picked up here.
		PlayerState.playerExpNeeded = GameCore.expTableLeft[(PlayerState.playerLevel << 3) - 1];
		// experience earned this round
		BattleScreen.playerExpTarget = PlayerState.baseExp * BattleScreen.expMultiplier;
		if (BattleScreen.playerExpGained < BattleScreen.playerExpTarget) {

			// apply the rest at once instead of animating it
			if (BattleScreen.playerFastForward) {
				// Runs only when the bar is already full. Each pass removes one threshold from the
				// current experience, raises the level and refills stats 0 and 1.
				if (PlayerState.playerExp >= PlayerState.playerExpNeeded) {
					BattleScreen.expRemainder = PlayerState.playerExp
							+ BattleScreen.playerExpTarget - BattleScreen.playerExpGained;
					while (BattleScreen.expRemainder >= PlayerState.playerExpNeeded) {
						BattleScreen.playerExpTicks = 0;
						if (PlayerState.playerLevel >= 40) {
							PlayerState.playerLevel = 40;
						} else {
							PlayerState.playerLevel++;
						}
						BattleScreen.expRemainder = PlayerState.playerExp
								- PlayerState.playerExpNeeded;
						BattleScreen.updatePlayerOneStats();
						PlayerState.playerExpNeeded = GameCore.expTableLeft[(PlayerState.playerLevel << 3) - 1];
						PlayerState.player.stats[0] = PlayerState.player.maxStats[0];
						PlayerState.player.stats[1] = PlayerState.player.maxStats[1];
						PlayerState.playerExp = BattleScreen.expRemainder;
					}
				}
				// Adds everything still owed in one go. With exp 40, total 200 and 60 gained, 180
				// is due; against a threshold of 100, one level is taken and 80 remains as the new
				// experience. Gained is then set to the total so later calls add nothing.
				if (BattleScreen.playerFlushRemainder) {
					BattleScreen.expRemainder = PlayerState.playerExp
							+ BattleScreen.playerExpTarget - BattleScreen.playerExpGained;
					while (BattleScreen.expRemainder >= PlayerState.playerExpNeeded) {
						BattleScreen.playerExpTicks = 0;
						if (PlayerState.playerLevel >= 40) {
							PlayerState.playerLevel = 40;
						} else {
							PlayerState.playerLevel++;
						}
						BattleScreen.expRemainder -= PlayerState.playerExpNeeded;
						BattleScreen.updatePlayerOneStats();
						PlayerState.playerExpNeeded = GameCore.expTableLeft[(PlayerState.playerLevel << 3) - 1];
						PlayerState.player.stats[0] = PlayerState.player.maxStats[0];
						PlayerState.player.stats[1] = PlayerState.player.maxStats[1];
						PlayerState.playerExp = BattleScreen.expRemainder;
					}
					PlayerState.playerExp = BattleScreen.expRemainder;
					BattleScreen.playerExpGained = BattleScreen.playerExpTarget;
					return;
				}
				// Fast-forward without the flush flag stops after the full-bar pass.
				return;
			}
			// animated gain, bigger steps while far from the target
			if (GameCore.state == 17) {
				if ((BattleScreen.playerExpTarget - BattleScreen.playerExpGained) > 100) {
					PlayerState.playerExp += 20;
					BattleScreen.playerExpGained += 20;
					BattleScreen.playerExpTicks++;
				} else {
					if ((BattleScreen.playerExpTarget - BattleScreen.playerExpGained) >= 10) {
						PlayerState.playerExp += 10;
						BattleScreen.playerExpGained += 10;
						BattleScreen.playerExpTicks++;
					} else {
						// The last step is 1 when only 1 is left, so an odd total is not overshot.
						int step = BattleScreen.playerExpTarget - BattleScreen.playerExpGained < 2 ? 1 : 2;
						PlayerState.playerExp += step;
						BattleScreen.playerExpGained += step;
						BattleScreen.playerExpTicks++;
					}
				}
			}
			// With exp 130 against 100 at level 3, the player becomes level 4 with exp 30, and the
			// next threshold is read for level 4. The step counter resets and stats 0 and 1 are
			// refilled on every level.
			if (PlayerState.playerExp >= PlayerState.playerExpNeeded) {

				while (PlayerState.playerExp >= PlayerState.playerExpNeeded) {
					BattleScreen.playerExpTicks = 0;
					if (PlayerState.playerLevel >= 40) {
						PlayerState.playerLevel = 40;
					} else {
						PlayerState.playerLevel++;
					}
					PlayerState.playerExp -= PlayerState.playerExpNeeded;
					BattleScreen.updatePlayerOneStats();
					PlayerState.playerExpNeeded = GameCore.expTableLeft[(PlayerState.playerLevel << 3) - 1];
					PlayerState.player.stats[0] = PlayerState.player.maxStats[0];
					PlayerState.player.stats[1] = PlayerState.player.maxStats[1];
				}
			}
			return;
		}

	}

	/**
	 * Called by addReward for event 42. It applies every level the current experience already
	 * covers and clamps experience at 0, leaving the round counters alone. At level 40 the level
	 * stays put while the same threshold is subtracted until experience drops below it.
	 */
	private static void settlePlayerLevels() {
		while (PlayerState.playerExp >= PlayerState.playerExpNeeded) {
			if (PlayerState.playerLevel >= 40) {
				PlayerState.playerLevel = 40;
			} else {
				PlayerState.playerLevel++;
			}
			PlayerState.playerExp -= PlayerState.playerExpNeeded;
			if (PlayerState.playerExp < 0) {
				PlayerState.playerExp = 0;
			}

			BattleScreen.updatePlayerOneStats();
			PlayerState.playerExpNeeded = GameCore.expTableLeft[(PlayerState.playerLevel << 3) - 1];
			PlayerState.player.stats[0] = PlayerState.player.maxStats[0];
			PlayerState.player.stats[1] = PlayerState.player.maxStats[1];
		}
	}

	/**
	 * Companion version of advancePlayerExp, using the companion's level, experience and
	 * expTableRight. It shares expRemainder as scratch with the player track.
	 */
	private static void advanceCompanionExp() {
		if (PlayerState.companionLevel >= 40) {
			PlayerState.companionLevel = 40;
			PlayerState.companionExp = PlayerState.companionExpNeeded = GameCore.expTableRight[(PlayerState.companionLevel << 3) - 1];
			BattleScreen.companionExpTarget = 0;
			BattleScreen.companionExpTicks++;
			return;
		}

		PlayerState.companionExpNeeded = GameCore.expTableRight[(PlayerState.companionLevel << 3) - 1];
		// Same baseExp times expMultiplier total as the player, so both members earn equal
		// experience per round.
		BattleScreen.companionExpTarget = PlayerState.baseExp * BattleScreen.expMultiplier;
		if (BattleScreen.companionExpGained < BattleScreen.companionExpTarget) {

			if (BattleScreen.companionFastForward) {
				if (PlayerState.companionExp >= PlayerState.companionExpNeeded) {
					BattleScreen.expRemainder = PlayerState.companionExp
							+ BattleScreen.companionExpTarget - BattleScreen.companionExpGained;
					while (BattleScreen.expRemainder >= PlayerState.companionExpNeeded) {
						BattleScreen.companionExpTicks = 0;
						if (PlayerState.companionLevel >= 40) {
							PlayerState.companionLevel = 40;
						} else {
							PlayerState.companionLevel++;
						}
						BattleScreen.expRemainder = PlayerState.companionExp
								- PlayerState.companionExpNeeded;
						BattleScreen.updatePlayerTwoStats();
						PlayerState.companionExpNeeded = GameCore.expTableRight[(PlayerState.companionLevel << 3) - 1];
						PlayerState.companion.stats[0] = PlayerState.companion.maxStats[0];
						PlayerState.companion.stats[1] = PlayerState.companion.maxStats[1];
						PlayerState.companionExp = BattleScreen.expRemainder;
					}
				}

				if (BattleScreen.companionFlushRemainder) {
					BattleScreen.expRemainder = PlayerState.companionExp
							+ BattleScreen.companionExpTarget - BattleScreen.companionExpGained;
					while (BattleScreen.expRemainder >= PlayerState.companionExpNeeded) {
						BattleScreen.companionExpTicks = 0;
						if (PlayerState.companionLevel >= 40) {
							PlayerState.companionLevel = 40;
						} else {
							PlayerState.companionLevel++;
						}
						BattleScreen.expRemainder -= PlayerState.companionExpNeeded;
						BattleScreen.updatePlayerTwoStats();
						PlayerState.companionExpNeeded = GameCore.expTableRight[(PlayerState.companionLevel << 3) - 1];
						PlayerState.companion.stats[0] = PlayerState.companion.maxStats[0];
						PlayerState.companion.stats[1] = PlayerState.companion.maxStats[1];
						PlayerState.companionExp = BattleScreen.expRemainder;
					}
					PlayerState.companionExp = BattleScreen.expRemainder;
					BattleScreen.companionExpGained = BattleScreen.companionExpTarget;
					return;
				}
				return;
			}

			// Same 20 / 10 / 2 stepping as the player track, only in state 17.
			if (GameCore.state == 17) {
				if ((BattleScreen.companionExpTarget - BattleScreen.companionExpGained) > 100) {
					PlayerState.companionExp += 20;
					BattleScreen.companionExpGained += 20;
					BattleScreen.companionExpTicks++;
				} else {
					if ((BattleScreen.companionExpTarget - BattleScreen.companionExpGained) >= 10) {
						PlayerState.companionExp += 10;
						BattleScreen.companionExpGained += 10;
						BattleScreen.companionExpTicks++;
					} else {
						int step = BattleScreen.companionExpTarget - BattleScreen.companionExpGained < 2 ? 1 : 2;
						PlayerState.companionExp += step;
						BattleScreen.companionExpGained += step;
						BattleScreen.companionExpTicks++;
					}
				}
			}

			if (PlayerState.companionExp >= PlayerState.companionExpNeeded) {
				while (PlayerState.companionExp >= PlayerState.companionExpNeeded) {
					BattleScreen.companionExpTicks = 0;
					if (PlayerState.companionLevel >= 40) {
						PlayerState.companionLevel = 40;
					} else {
						PlayerState.companionLevel++;
					}
					PlayerState.companionExp -= PlayerState.companionExpNeeded;
					BattleScreen.updatePlayerTwoStats();
					PlayerState.companionExpNeeded = GameCore.expTableRight[(PlayerState.companionLevel << 3) - 1];
					PlayerState.companion.stats[0] = PlayerState.companion.maxStats[0];
					PlayerState.companion.stats[1] = PlayerState.companion.maxStats[1];
				}
			}
			return;
		}

	}

	/**
	 * Records a reward. Ids 42 and 41 only fill a notice slot (as ids 40 and 39) and return; 42
	 * also settles player levels. Other ids fill or merge a notice slot and add amount to the item
	 * count in GameCore.items.
	 */
	public static void addReward(int itemId, int amount, String tag) {
		if (itemId > 41) {
			System.out.println("id===" + itemId);
		}
		if (itemId == 42) {

			GameCore.showEvent(itemId, amount);
			// Takes the first slot whose id is 0. When all three are taken, no notice is stored
			// but noticePending is still set.
			if (BattleScreen.noticeId1 == 0) {
				BattleScreen.noticeId1 = 40;
				BattleScreen.noticeAmount1 = amount;
			} else if (BattleScreen.noticeId2 == 0) {
				BattleScreen.noticeId2 = 40;
				BattleScreen.noticeAmount2 = amount;
			} else if (BattleScreen.noticeId3 == 0) {
				BattleScreen.noticeId3 = 40;
				BattleScreen.noticeAmount3 = amount;
			}

			BattleScreen.noticePending = true;
			settlePlayerLevels();

			return;

		}
		if (itemId == 41) {

			GameCore.showEvent(itemId, amount);

			if (BattleScreen.noticeId1 == 0) {
				BattleScreen.noticeId1 = 39;
				BattleScreen.noticeAmount1 = amount;
			} else if (BattleScreen.noticeId2 == 0) {
				BattleScreen.noticeId2 = 39;
				BattleScreen.noticeAmount2 = amount;
			} else if (BattleScreen.noticeId3 == 0) {
				BattleScreen.noticeId3 = 39;
				BattleScreen.noticeAmount3 = amount;
			}

			BattleScreen.noticePending = true;
			return;
		}

		// A zero id with a zero amount is ignored entirely.
		if (itemId == 0 && amount == 0)
			return;
		BattleScreen.noticePending = true;

		// up to three notice slots, merging repeats of the same event
		if (BattleScreen.noticeId1 == 0 && BattleScreen.noticeAmount1 == 0 && amount > 0) {
			BattleScreen.noticeId1 = itemId;
			BattleScreen.noticeAmount1 = amount;
		} else if (BattleScreen.noticeId1 == itemId) {
			BattleScreen.noticeAmount1 = BattleScreen.noticeAmount1 + amount;
		} else if (BattleScreen.noticeId2 == 0 && BattleScreen.noticeAmount2 == 0 && amount > 0) {
			BattleScreen.noticeId2 = itemId;
			BattleScreen.noticeAmount2 = amount;
		} else if (BattleScreen.noticeId2 == itemId) {
			BattleScreen.noticeAmount2 = BattleScreen.noticeAmount2 + amount;
		} else if (BattleScreen.noticeId3 == 0 && BattleScreen.noticeAmount3 == 0 && amount > 0) {
			BattleScreen.noticeId3 = itemId;
			BattleScreen.noticeAmount3 = amount;
		} else if (BattleScreen.noticeId3 == itemId) {
			BattleScreen.noticeAmount3 = BattleScreen.noticeAmount3 + amount;
		}
		// item entries keep the id in the low 8 bits and the count above them
		int index = GameCore.findItem(itemId + 1);
		if (index == -1) {
			// With no entry yet, freeSlot becomes the last empty entry among the first 40, since
			// the scan does not stop at the first. If none is empty, it is -1 and the item is not
			// stored.
			GameCore.freeSlot = -1;
			for (int slot = 0; slot < 40; slot++) {
				if (GameCore.items[slot] == 0) {
					GameCore.freeSlot = slot;
				}
			}
			// Since + binds tighter than <<, this is id + ((count + amount) << 8). An entry of id 5
			// with count 3 is 773, and adding 2 gives 5 + 5 * 256 = 1285.
			if (GameCore.freeSlot != -1)
				GameCore.items[GameCore.freeSlot] = itemId + ((GameCore.items[GameCore.freeSlot] >> 8) + amount << 8);
		} else {
			GameCore.items[index] = itemId + ((GameCore.items[index] >> 8) + amount << 8);
		}
		compactItems();
	}

	/**
	 * Takes rewards back. Non-positive amounts are ignored, and 41 lowers gold, clamping at 0
	 * (gold 30 minus 50 gives 0). Other ids lower an item count.
	 */
	static void takeBackReward(int itemId, int amount) {
		if (amount <= 0)
			return;
		if (itemId == 41) {
			BattleScreen.gold = (BattleScreen.gold -amount<0) ? 0:(BattleScreen.gold -amount);
			return;
		} else {
			// below progress 8 the primary drop items are never consumed
			if (Palette.progress[0] <= 7) {
				// The match is on itemId - 1, the stored id, because itemId is one above it.
				for (int j = 0; j < BattleScreen.primaryDropItems.length; j++) {
					if (itemId - 1 == BattleScreen.primaryDropItems[j]) {
						return;
					}
				}
			}
			int slot = GameCore.findItem(itemId);
			// All or nothing: the count is lowered only if it covers amount, so a count of 3
			// against 5 is left unchanged. The entry is rewritten as id itemId - 1 with the reduced
			// count.
			if (slot != -1 && GameCore.items[slot] >> 8 >= amount) {

				GameCore.items[slot] = (itemId - 1) + ((GameCore.items[slot] >> 8) - amount << 8);
				return;
			}
		}
	}


}
