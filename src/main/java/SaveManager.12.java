/*
 * Draws the game's modal text screens and plays its music, all through static state shared by
 * per-frame paint methods. setDialog loads or queues a quest header and body, and paintDialog
 * draws it each frame. paintDialog scrolls long text, then on a key press closes the dialog or
 * promotes the queued one. The number and markup helpers build digits from sprite frames and
 * reveal text one character per call. For purchases, selectItem fixes the cost and
 * paintPurchaseResult drives Launcher payments until the cost is covered or fails, recording
 * purchaseResult, which paintPurchaseIntro uses to pick its message.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SaveManager implements TextTable, KeyListener {

	public static int actorSlotA = 0;

	public static int bannerX = 0;

	public static int activeActor = 0;

	public static int dialogState2 = 0;

	public static int cursorIndex = 0;

	public static boolean inputLocked;

	public static int pageFlip;

	static int offsetX;

	static int offsetY;

	public static boolean initialized = false;

	static int tick = 0;

	static boolean redrawNeeded;

	static Image backgroundImage;

	static Image frameImage;

	static Image panelImage;

	static Image iconImage;

	static boolean dialogOpen;

	private static int rewardItemA;

	private static int rewardCountA;

	private static int rewardItemB;

	private static int rewardCountB;

	/**
	 * When true and the dialog kind is -3, paintDialog lists the reward fields under the header;
	 * dismissal clears it together with those fields unless a reward was carried into the next
	 * dialog.
	 */
	static boolean rewardShown;

	private static int dialogTop;

	/**
	 * Frames left before a tall body starts scrolling; paintDialog counts it down to -1 and every
	 * dismissal resets it to 12.
	 */
	private static int scrollDelay;

	private static int screenWidth;

	private static int screenHeight;

	private static Font labelFont;

	/**
	 * Indexed by the colour number of a "[n" tag; each row holds the two colours passed to
	 * drawShadowText.
	 */
	private static int[][] textColors;

	/**
	 * Set when a page's first actor marker is spawned, so later tags on the same page spawn
	 * nothing; it is cleared only when the page advances.
	 */
	private static boolean markerShown;

	private static int dialogKind;

	/**
	 * Zero means no dialog; setDialog sets 50, and any nonzero value makes the next setDialog
	 * queue its dialog instead of replacing the current one.
	 */
	public static int dialogState;

	private static String dialogHeader;

	private static String dialogBody;

	private static String nameC;

	private static String nameD;

	/**
	 * With nameC and nameD this forms a single-slot queue; a second setDialog while one is queued
	 * overwrites it.
	 */
	private static int pendingKind;

	/**
	 * Vertical offset of the dialog body: 0 while idle, negative while scrolling up.
	 */
	private static int bodyScroll;

	private static int headerScroll;

	private static boolean rewardCarried;

	/**
	 * Used only as the vertical scroll offset of paintInfoScreen, stepping down by 4 per frame and
	 * wrapping.
	 */
	private static int comboCount;

	private static String[] musicPaths;

	public static boolean lastChoiceYes;

	private static int currentTrack;

	private static Player music;

	/**
	 * Vertical scroll offset of the purchase text, never above 0 and moved in steps of 5.
	 */
	private static int confirmIndex;

	public static String pauseText;

	public static String[] sceneNames;

	private static int[] priceTable;

	private static int unitDivisor;

	/**
	 * Holds the shop item index set by selectItem, not a music track.
	 */
	private static int lastTrack;

	private static int itemCost;

	/**
	 * 1 after a completed payment, 0 after a failed or aborted one.
	 */
	private static int purchaseResult;

	/**
	 * Set while paintPurchaseResult waits for the player to retry or abort after Launcher.status
	 * reached 4.
	 */
	private static boolean flagA;

	/**
	 * Draws one page of text character by character. "[X###]" tags (X from A to O) place a marker
	 * at the actor with the given id, "[n" switches to colour n and "]" goes back to colour 0.
	 * Returns the start index and the reveal index for the next call.
	 */
	private static int[] drawMarkupPage(String text, Graphics graphics, int start, int revealed, int left, int top,
			int width, int height, int anchor, boolean wrap) {
		int[] result = new int[2];
		int spareA = 0;
		int spareB = 0;
		try {
			Font font = labelFont;
			// A wide CJK character sets a fixed cell width, so every character, narrow or not,
			// advances drawX by the same amount.
			int charWidth = font.charWidth('宽');
			int lineHeight = font.getHeight() + 1;
			// Layout is a fixed 205 by 50 box at (18, 251); for example a 12-pixel cell and a
			// 13-pixel line give 17 characters per line and 3 lines per page.
			int charsPerLine = 205 / charWidth;
			int maxLines = 50 / lineHeight;
			int line = 0;
			int column = 0;
			int drawX = 18;
			int drawY = 251;
			int nextReveal = revealed;
			int nextStart = start;
			int spareC = 0;
			int colorIndex = 0;
			int index = start;
			while (index < text.length()) {
				char ch;
				if ((ch = text.charAt(index)) == '[') {
					index++;
					char tag;
					if ((tag = text.charAt(index)) >= 'A' && tag <= 'O') {
						if (!markerShown) {
							// Marker type is the tag letter's offset from 'A', 0 to 14, and the
							// next three characters are the actor id.
							int markerType = tag - 65;
							String idText = text.substring(index + 1, index + 4);
							int actorId;
							try {
								actorId = Integer.parseInt(idText);
							} catch (NumberFormatException ex) {
								Debug.trace();
								actorId = -1;
							}
							if (actorId > 0 && !markerShown) {
								markerShown = true;
								// 999 stands for the player
								if (actorId == 999) {
									if (Actor.player != null)
										EffectManager.spawn(28, markerType, Actor.player.posX - 1792, Actor.player.posY - 16640, 0, false, 4, -1);
								} else {
									Actor actor;
									if ((actor = MainCanvas.findActor(actorId)) != null && actor.id >= 0)
										EffectManager.spawn(28, markerType, actor.posX - 1792, actor.posY - 16640, 0, false, 4, -1);
								}
							}
						}
						// Steps over the letter and three digits; the index++ below then skips the
						// closing bracket, so "[A012]x" resumes at 'x'.
						index += 4;
					} else {
						try {
							// Any other tag character is a one-digit colour index, so "[2" draws
							// the following characters with textColors[2]; a non-digit falls back
							// to colour 0.
							colorIndex = Integer.parseInt("" + tag);
						} catch (NumberFormatException ex) {
							Debug.trace();
							colorIndex = 0;
						}
					}
					index++;
					ch = text.charAt(index);
				} else if (ch == ']') {
					colorIndex = 0;
					index++;
					ch = text.charAt(index);
				}
				drawShadowText(String.valueOf(ch), drawX, drawY, 0, true, graphics, textColors[colorIndex][0], textColors[colorIndex][1], labelFont);
				drawX += charWidth;
				if (++column >= charsPerLine) {
					drawX = 18;
					drawY += lineHeight;
					column = 0;
					line++;
				}
				// On the last character, a held key in state 9 ends the text: nextStart -1 tells
				// the caller nothing is left, and the reveal count restarts at 0.
				if (index == text.length() - 1) {
					if (MainCanvas.isKeyHeld(1048592) && MainCanvas.gameState == 9) {
						markerShown = false;
						nextReveal = 0;
						nextStart = -1;
					}
					break;
				}
				// A full page waits for the key in state 9; the next page then starts after the
				// current character.
				if (line >= maxLines) {
					if (MainCanvas.isKeyHeld(1048592) && MainCanvas.gameState == 9) {
						markerShown = false;
						nextReveal = nextStart = index + 1;
					}
					break;
				}
				// Revealed characters are redrawn every frame, while the first unrevealed one is
				// drawn and recorded and the loop stops, so each call reveals one more character.
				if (index <= revealed) {
					index++;
					continue;
				}
				nextReveal = index;
				// a key press reveals the rest of the page at once
				if (MainCanvas.isKeyHeld(1048592)) {
					// Returning the page end as the reveal index makes the next call draw the
					// whole page at once.
					int end = findPageEnd(text, start, charsPerLine, maxLines);
					result[0] = start;
					result[1] = end;
					return result;
				}
				break;
			}
			result[0] = nextStart;
			result[1] = nextReveal;
			return result;
		} catch (Exception ex) {
			Debug.trace();
		}
		return result;
	}

	/**
	 * Repeats drawMarkupPage's line counting without drawing. It returns the index of the last
	 * character that fits on the page beginning at start, or of the text's last character, and 0
	 * if start is past the end. A '[' skips two characters, as a one-digit colour tag needs, and
	 * ']' skips one.
	 */
	private static int findPageEnd(String text, int start, int charsPerLine, int maxLines) {
		int end = 0;
		int spare = 0;
		int column = 0;
		int line = 0;
		for (int index = start; index < text.length(); index++) {
			char ch;
			if ((ch = text.charAt(index)) == '[') {
				index++;
				index++;
				text.charAt(index);
			} else if (ch == ']') {
				index++;
				text.charAt(index);
			}
			if (++column >= charsPerLine) {
				column = 0;
				line++;
			}
			if (index == text.length() - 1) {
				end = index;
				break;
			}
			if (line >= maxLines) {
				end = index;
				break;
			}
		}
		return end;
	}

	/**
	 * Kind -2 prefixes the quest title with nameTable[93] and kind -3 with nameTable[94]; other
	 * kinds keep the earlier header text. In both branches dialogState becomes 50, so paintDialog
	 * draws on the next frame.
	 */
	public static void setDialog(int kind, Quest quest, int mode) {
		if (dialogState != 0)
			pendingKind = kind;
		else
			dialogKind = kind;
		if (dialogState != 0) {
			dialogState = 50;
			if (pendingKind == -2)
				nameC = MainCanvas.nameTable[93] + quest.title;
			else if (pendingKind == -3)
				nameC = MainCanvas.nameTable[94] + quest.title;
			nameD = quest.description;
		} else {
			dialogState = 50;
			if (dialogKind == -2)
				dialogHeader = MainCanvas.nameTable[93] + quest.title;
			else if (dialogKind == -3)
				dialogHeader = MainCanvas.nameTable[94] + quest.title;
			dialogBody = quest.description;
		}
	}

	public static void paintDialog(Graphics graphics) {
		graphics.setClip(0, 0, 240, 320);
		if (dialogState > 0) {
			int bodyHeight = 0;
			drawScene(graphics, 0, 0);
			clipScreen(graphics);
			fillColorRect(screenWidth / 2 - 78, dialogTop + 31, 152, 48, -86, graphics);
			MainCanvas.actors[63].drawDirect(0, 8, screenWidth / 2 - 80, dialogTop + 31, false, false);
			clipScreen(graphics);
			String header = dialogHeader;
			int headerScrollSaved = headerScroll;
			int dialogTopSaved = dialogTop;
			int headerWidth;
			// A header wider than 135 pixels starts its scroll at 135, entering from the right of
			// a 135-pixel window centred on x 120.
			if ((headerWidth = measureText(header, graphics, 400, 50, 0, 135, screenHeight)) > 135 && headerScroll == 0)
				headerScroll = 135;
			else if (headerWidth <= 135)
				headerScroll = 0;
			// A narrow header is centred at 120; a wide one is left-anchored at 53 + headerScroll,
			// so headerScroll 135 puts its start at 188, near the window's right edge.
			int drawnHeaderWidth = drawScrollText(dialogHeader, graphics, 120 - (headerWidth <= 135 ? 0 : 67 - headerScroll), dialogTop + 45, 400, 16777215, 4533803,
					headerWidth <= 135 ? 17 : 20, 50, 0, 135, screenHeight);
			if (dialogKind == -2) {
				int measuredBody;
				if ((measuredBody = measureWrappedText(dialogBody, graphics, dialogTop + 90 + bodyScroll, 133, 0, dialogTop + 80 + 5, 240, 75)) > 65 && bodyScroll == 0)
					bodyScroll = 0;
				else if (measuredBody < 65)
					bodyScroll = 0;
				bodyHeight = drawWrappedText(dialogBody, graphics, 117, dialogTop + 90 + bodyScroll, 133, 16742208, 4533803, 17, 0, dialogTop + 80 + 5, 240, 75);
			} else if (dialogKind == -3 && rewardShown) {
				if (rewardCountA != 0)
					drawWrappedText("获得:" + MainCanvas.nameTable[rewardItemA == 80 ? 80 : rewardItemA == 78 ? 78 : rewardItemA << 1] + " X " + rewardCountA,
							graphics, 120, dialogTop + 115, 240, 16742208, 4533803, 65, 0, 0, 240, 320);
				// A second reward of the same item is not listed here; its count is carried over
				// when the queued dialog is promoted.
				if (rewardCountB != 0 && rewardItemB != rewardItemA)
					drawWrappedText("获得:" + MainCanvas.nameTable[rewardItemB == 80 ? 80 : rewardItemB == 78 ? 78 : rewardItemB << 1] + " X " + rewardCountB,
							graphics, 120, dialogTop + 140, 240, 16742208, 4533803, 65, 0, 0, 240, 320);
			}
			// long bodies scroll upwards once the start delay has run out
			if (bodyHeight > 65 && scrollDelay <= 0) {
				// Zero is skipped, so a running scroll is never mistaken for the idle value; once
				// past its own height the text wraps around and enters again from below.
				bodyScroll -= 3;
				if (bodyScroll == 0)
					bodyScroll = -1;
				if (bodyScroll < -bodyHeight)
					bodyScroll = bodyHeight;
			} else {
				bodyScroll = 0;
				int nextDelay;
				// Counts scrollDelay down by one per idle frame and holds it at -1; from 12 it
				// reaches 0 after 12 frames, after which a tall body begins to scroll.
				if (scrollDelay-- < 0) {
					nextDelay = -1;
				} else {
					nextDelay = scrollDelay;
					scrollDelay = nextDelay - 1;
				}
				scrollDelay = nextDelay;
			}
			// The header uses the same wrap-around scroll, restarting from 135 once it has moved
			// fully out of view.
			if (drawnHeaderWidth > 135) {
				headerScroll -= 3;
				if (headerScroll == 0)
					headerScroll = -1;
				if (headerScroll < -drawnHeaderWidth)
					headerScroll = 135;
			} else {
				headerScroll = 0;
			}
			// The dismiss key either closes the dialog and returns to state 9, or promotes the
			// queued dialog and restarts its scroll with a 12-frame delay.
			if (MainCanvas.isKeyHeld(1048576)) {
				rewardCarried = false;
				if (nameC == null) {
					dialogState = 0;
					MainCanvas.changeState(9);
					bodyScroll = 0;
					scrollDelay = 12;
					headerScroll = 0;
				} else {
					// show the queued dialog next
					dialogHeader = nameC;
					nameC = null;
					dialogBody = nameD;
					nameD = null;
					dialogKind = pendingKind;
					pendingKind = 0;
					bodyScroll = 0;
					scrollDelay = 12;
					headerScroll = 0;
					// When the queued kind -3 dialog rewards the same item, its count replaces the
					// first one, and rewardCarried stops the fields from being cleared below.
					if (rewardItemB == rewardItemA && dialogKind == -3) {
						rewardItemA = rewardItemB;
						rewardCountA = rewardCountB;
						rewardCarried = true;
						rewardShown = true;
						rewardItemB = 0;
						rewardCountB = 0;
					}
				}
				// Tests the promoted dialog's kind, so the reward fields are cleared only after a
				// reward was shown and nothing was carried.
				if (dialogKind == -3 && rewardShown && !rewardCarried) {
					rewardShown = false;
					rewardItemA = 0;
					rewardCountA = 0;
					rewardItemB = 0;
					rewardCountB = 0;
				}
				MainCanvas.clearKeys();
			}
		}
	}

	/**
	 * A full-screen overlay with the header above the body. comboCount shifts both up 4 pixels per
	 * frame while their total height exceeds the screen, wrapping back below once they have
	 * scrolled past. Any key resets the scroll and dialogState and returns to
	 * MainCanvas.previousState.
	 */
	static void paintInfoScreen(Graphics graphics) {
		graphics.setClip(0, 0, 240, 320);
		fillColorRect(0, 0, screenWidth, screenHeight, -872415232, graphics);
		int textHeightA = drawWrappedText(dialogHeader, graphics, 120, 10 + comboCount, screenWidth, 16777215, 4533803, 17, 0, 5, 240, 300);
		int textHeightB = drawWrappedText(dialogBody, graphics, 120, textHeightA + 10 + comboCount, screenWidth, 16777215, 4533803, 17, 0, 5, 240, 300);
		int totalHeight = textHeightA + textHeightB;
		if (totalHeight > screenHeight - 5) {
			comboCount -= 4;
			if (comboCount < -totalHeight)
				comboCount = totalHeight;
		}
		if (MainCanvas.anyKeyPressed()) {
			comboCount = 0;
			dialogState = 0;
			MainCanvas.changeState(MainCanvas.previousState);
		}
	}

	/**
	 * Draws a non-negative integer with one sprite frame per digit and returns its width; a
	 * negative value draws nothing and returns 0. Anchor bits follow Graphics: RIGHT (8) ends the
	 * number at x, HCENTER (1) centres it, otherwise it starts at x, and BOTTOM (32) lifts y by a
	 * per-sprite offset. For example 305 with sprite 84 is 3 × 15 = 45 pixels wide.
	 */
	public static int drawNumber(int value, int spriteId, int x, int y, int anchor, Graphics graphics) {
		int totalWidth = 0;
		int remaining = value;
		// The test comes after the add, so 0 still counts as one digit.
		while (remaining >= 0) {
			totalWidth += getGlyphWidth(spriteId);
			if ((remaining /= 10) == 0)
				break;
		}
		int digits = value;
		int drawX;
		if ((anchor & 8) != 0)
			drawX = x;
		else if ((anchor & 1) != 0)
			drawX = x + totalWidth / 2;
		else
			drawX = x + totalWidth;
		if ((anchor & 32) != 0) {
			int baseY = y;
			byte offset = ((spriteId == 84) ? (byte) 20 : ((spriteId == 85) ? (byte) 20 : ((spriteId == 86) ? (byte) 12 : (spriteId == 69) ? (byte) 11 : (byte) -1)));
			y = baseY - offset;
		}
		// digits are drawn from right to left
		while (digits >= 0) {
			drawX -= getGlyphWidth(spriteId);
			MainCanvas.actors[spriteId].draw(0, digits % 10, drawX, y, false, false, graphics);
			digits /= 10;
			if (digits == 0) {
				// Sprite 85 also gets frame 10 drawn left of the leading digit; that glyph is not
				// included in the returned width.
				if (spriteId == 85) {
					drawX -= getGlyphWidth(spriteId);
					MainCanvas.actors[spriteId].draw(0, 10, drawX, y, false, false, graphics);
				}
				break;
			}
		}
		return totalWidth;
	}

	/**
	 * Always uses sprite 69, frames 10 to 19, at 4 pixels per digit. A value of -1 draws frame 20
	 * at (x, y) instead and returns 0.
	 */
	private static int drawSmallNumber(int value, int spriteId, int x, int y, int anchor, Graphics graphics) {
		int totalWidth = 0;
		int remaining = value;
		if (value == -1)
			MainCanvas.actors[69].draw(0, 20, x, y, false, false, graphics);
		while (remaining >= 0) {
			totalWidth += getSmallGlyphWidth(10);
			remaining /= 10;
			if (remaining == 0)
				break;
		}
		int digits = value;
		int drawX;
		if ((anchor & 8) != 0)
			drawX = x;
		else if ((anchor & 1) != 0)
			drawX = x + totalWidth / 2;
		else
			drawX = x + totalWidth;
		if ((anchor & 32) != 0) {
			int baseY = y;
			byte offset = (10 == 10 ? (byte) 7 : (10 == 0 ? (byte) 11 : (byte) -1));
			y = baseY - offset;
		}
		while (digits >= 0) {
			drawX -= getSmallGlyphWidth(10);
			MainCanvas.actors[69].draw(0, 10 + digits % 10, drawX, y, false, false, graphics);
			digits /= 10;
			if (digits == 0)
				break;
		}
		return totalWidth;
	}

	/**
	 * Per-sprite digit advance in pixels; any other id gives -1.
	 */
	private static int getGlyphWidth(int spriteId) {
		switch (spriteId) {
		case 69:
			return 10;
		case 84:
			return 15;
		case 85:
			return 13;
		case 86:
			return 10;
		default:
			break;
		}
		return -1;
	}

	private static int getSmallGlyphWidth(int glyphSet) {
		switch (glyphSet) {
		case 10:
			return 4;
		case 0:
			return 10;
		default:
			break;
		}
		return -1;
	}

	/**
	 * Game state picks the track first. States 8, 15, 39, 12, 13, 23, 11 and 53 force track 3, and
	 * render mode 1 gives 2 when actorSlotA is 27 to 49 except 47, otherwise 1. Track -1 asks for
	 * the same choice with 0 as the default.
	 */
	public static void playMusic(int track) {
		if (MainCanvas.gameState == 50)
			MainCanvas.gameState = pageFlip;
		if (MainCanvas.gameState == 8 || MainCanvas.gameState == 15 || MainCanvas.gameState == 39 || MainCanvas.gameState == 12 || MainCanvas.gameState == 13 || MainCanvas.gameState == 23 || MainCanvas.gameState == 11 || MainCanvas.gameState == 53)
			track = 3;
		else if (MainCanvas.renderMode == 1)
			if (actorSlotA >= 27 && actorSlotA <= 49 && actorSlotA != 47)
				track = 2;
			else
				track = 1;
		if (track == -1)
			if (MainCanvas.gameState == 8 || MainCanvas.gameState == 15)
				track = 3;
			else if ((MainCanvas.renderMode & 1) != 0) {
				if (actorSlotA >= 27 && actorSlotA <= 49 && actorSlotA != 47)
					track = 2;
				else
					track = 1;
			} else
				track = 0;
		// While lastChoiceYes is false the player is left untouched, so music stays off.
		if (!lastChoiceYes)
			return;
		try {
			// 400 is Player.STARTED, so nothing happens while the wanted track is playing; a
			// stopped player for the same track is restarted rather than reloaded.
			if (music != null && music.getState() == 400 && currentTrack == track)
				return;
			if (music != null)
				if (currentTrack == track)
					try {
						if (lastChoiceYes) {
							music.start();
							return;
						} else {
							music = null;
							playMusic(-1);
							return;
						}
					} catch (Exception exception) {
						Debug.trace();
						return;
					}
				else {
					// A different track closes the old player before the new one is created.
					music.stop();
					music.close();
				}
			music = null;
			InputStream stream = null;

			if (track >= 0) {
				// Loads the MIDI resource named by musicPaths[track] through the String class's
				// resource lookup.
				stream = "".getClass().getResourceAsStream(musicPaths[track]);

				music = Manager.createPlayer(stream, "audio/midi");

				music.realize();
			}
			music.realize();
			music.prefetch();
			// Tracks 4 and up play once; lower tracks loop forever with loop count -1.
			if (track == 4 || track == 5)
				music.setLoopCount(1);
			else if (track >= 4)
				music.setLoopCount(1);
			else
				music.setLoopCount(-1);
			music.start();
			currentTrack = track;
			stream.close();
		} catch (Exception exception) {
			Debug.trace();
		}
	}

	/**
	 * Stops without closing, so a later playMusic for the same track resumes this player with
	 * start().
	 */
	public static void stopMusic() {
		try {
			if (music != null && music.getState() == 400)
				music.stop();
		} catch (Exception exception) {
			Debug.trace();
		}
	}

	/**
	 * Cost is the price divided by unitDivisor and truncated: price 400 with divisor 100 costs 4.
	 * Fee mode 1 always costs 1.
	 */
	public static void selectItem(int item) {
		lastTrack = item;
		itemCost = priceTable[item] / unitDivisor;
		if (MainCanvas.feeMode == 1)
			itemCost = 1;
	}

	public static void paintPurchaseConfirm(Graphics graphics) {
		graphics.setClip(0, 0, 240, 320);
		fillGradient(graphics, 0, 0, 240, 320, 44799, 12974591);
		int textHeight;
		if (MainCanvas.feeMode == 1)
			textHeight = drawWrappedText(new StringBuffer().append(texts[(9 + lastTrack)]).append(texts[26]).append(priceTable[lastTrack]).append(texts[27]).append(1).append(texts[28]).append(priceTable[lastTrack]).append(texts[29]).toString(), graphics, 120, 35 + confirmIndex, 230, 16777215, 4533803, 17, 0, 25, 240, 270);
		else
			textHeight = drawWrappedText(new StringBuffer().append(texts[(9 + lastTrack)]).append(texts[26]).append(priceTable[lastTrack]).append(texts[27]).append(priceTable[lastTrack] / unitDivisor).append(texts[28]).append(unitDivisor).append(texts[29]).toString(), graphics, 120, 35 + confirmIndex, 230, 16777215, 4533803, 17, 0, 25, 240, 270);

		// The up arrow shows while the text is scrolled down, the down arrow while more text lies
		// below the 250-pixel area.
		if (confirmIndex != 0) {
			clipScreen(graphics);
			graphics.setColor(16711680);
			graphics.fillTriangle(screenWidth / 2, 0, screenWidth / 2 - 5, 9, screenWidth / 2 + 5, 9);
		}
		if (confirmIndex >= -(textHeight - 250)) {
			clipScreen(graphics);
			graphics.setColor(16711680);
			graphics.fillTriangle(screenWidth / 2, 320, screenWidth / 2 - 5, 311, screenWidth / 2 + 5, 311);
		}
		// Key bits 1 and 2 scroll by 5 pixels, up to 0 and down until confirmIndex passes
		// -(textHeight - 80).
		if (MainCanvas.isKeyHeld(1) || MainCanvas.hasKeyBit(1)) {
			if (confirmIndex < 0)
				confirmIndex += 5;
		} else if (MainCanvas.isKeyHeld(2) || MainCanvas.hasKeyBit(2)) {
			if (confirmIndex >= -(textHeight - 80))
				confirmIndex -= 5;
		}
		clipScreen(graphics);
		// The confirm label appears only after scrolling past -(textHeight - 250).
		if (confirmIndex < -(textHeight - 250))
			drawShadowText("确认", 0, screenHeight, 36, true, graphics, 16777215, 4533803, labelFont);
		drawShadowText("返回", screenWidth, screenHeight, 40, true, graphics, 16777215, 4533803, labelFont);
		// Key 65536 goes to state 61 and resets Launcher.status. Key 131072 acts on the item: in
		// render mode 2, item 1 starts a new game and item 2 returns to the previous state;
		// otherwise item 0 starts a new game and the rest go to onItemAction.
		if (MainCanvas.isKeyHeld(65536)) {
			MainCanvas.changeState(61);
			Launcher.status = 0;
		} else if (MainCanvas.isKeyHeld(131072))
			if (MainCanvas.renderMode == 2) {
				if (lastTrack == 1)
					startNewGame();
				else if (lastTrack == 2)
					MainCanvas.changeState(MainCanvas.previousState);
			} else if (lastTrack == 0)
				startNewGame();
			else
				onItemAction(lastTrack, false);
	}

	/**
	 * Runs one frame of the payment loop: it shows the amount still owed (itemCost - activeActor)
	 * and starts a Launcher while something is owed. It ends in state 62 with purchaseResult 1
	 * once the amount is covered, or 0 on failure or abort.
	 */
	public static void paintPurchaseResult(Graphics graphics) {
		graphics.setClip(0, 0, 240, 320);
		fillGradient(graphics, 0, 0, 240, 320, 44799, 12974591);
		drawShadowText(texts[18], 5, 16, 20, true, graphics, 16777215, 4533803, labelFont);
		int textHeight = drawWrappedText(new StringBuffer().append(texts[19]).append(itemCost - activeActor).append(texts[20]).toString(), graphics, 5, 36, 230, 16777215, 4533803, 20, 0, 0, 240, 320);
		drawSoftKeys(3, 3);
		int confirmIndexSaved = confirmIndex;
		int confirmIndexCopy = confirmIndex;
		if (MainCanvas.isKeyHeld(1) || MainCanvas.hasKeyBit(1)) {
			if (confirmIndex < 0)
				confirmIndex += 5;
		} else if (MainCanvas.isKeyHeld(2) || MainCanvas.hasKeyBit(2)) {
			if (confirmIndex >= -(textHeight - 150))
				confirmIndex -= 5;
		}
		// Status 4 with money still owed pauses the loop for a choice: key 65536 clears the flag
		// to try again, key 131072 aborts.
		if (Launcher.status == 4 && !flagA && itemCost - activeActor > 0)
			flagA = true;
		if (flagA)
			if (MainCanvas.isKeyHeld(65536)) {
				flagA = false;
			} else if (MainCanvas.isKeyHeld(131072)) {
				flagA = false;
				purchaseResult = 0;
				Launcher.status = 0;
				MainCanvas.changeState(62);
				return;
			}
		// A request starts only while money is owed and the status is 0 or 4. In fee mode 1 the
		// item maps to a fee index, e.g. item 2 to 2, item 7 to 4, unlisted items to 0. A null
		// code fails at once.
		if (itemCost - activeActor > 0 && (Launcher.status == 4 || Launcher.status == 0) && !flagA)
			if (MainCanvas.feeMode == 1) {
				int feeIndex = 0;
				switch (lastTrack) {
				case 0:
					feeIndex = 1;
					break;
				case 1:
				case 5:
					feeIndex = 3;
					break;
				case 2:
				case 3:
				case 6:
					feeIndex = 2;
					break;
				case 4:
					feeIndex = 3;
					break;
				case 7:
					feeIndex = 4;
					break;
				}
				String[] doFeeCode;
				if ((doFeeCode = MainCanvas.smsSender.getDoFeeCode(feeIndex, 221)) == null) {
					purchaseResult = 0;
					MainCanvas.changeState(62);
					return;
				}
				new Launcher(2, doFeeCode[1], doFeeCode[0]).start();
				return;
			} else {
				new Launcher(2, pauseText, sceneNames[lastTrack]).start();
				return;
			}
		// Status 3 ends the purchase as failed.
		if (Launcher.status == 3) {
			purchaseResult = 0;
			Launcher.status = 0;
			MainCanvas.changeState(62);
			return;
		}
		// Once covered, the cost is taken from activeActor, so 5 with cost 4 leaves 1, and the
		// result screen follows.
		if (itemCost - activeActor <= 0) {
			Launcher.status = 0;

			activeActor -= itemCost;

			purchaseResult = 1;
			MainCanvas.changeState(62);
		}
	}

	/**
	 * Shows texts[35 + item] after success or texts[25] after failure, then draws the shop. Key
	 * 1245184 passes the outcome to onItemAction and resets the scroll offset.
	 */
	public static void paintPurchaseIntro(Graphics graphics) {
		graphics.setClip(0, 0, 240, 320);
		fillGradient(graphics, 0, 0, 240, 320, 44799, 12974591);
		int textIndex = 35 + lastTrack;
		if (purchaseResult == 0) {
			textIndex = 25;
		}
		drawWrappedText(texts[textIndex], graphics, 120, 20, 235, 16777215, 4533803, 17, 0, 0, 240, 320);
		drawSoftKeys(1, 1);
		if (MainCanvas.isKeyHeld(1245184)) {

			onItemAction(lastTrack, purchaseResult == 1);
			confirmIndex = 0;
		}
		paintShop(graphics);
	}

}
