/*
 * Draws dialog boxes whose text carries inline colour and face tags, full-screen messages, sprite
 * digit numbers and a shop purchase flow, and controls MIDI background music. All state is held in
 * static fields and is read and written across calls made once per frame. showDialog fills the
 * current or the queued dialog slot, and drawDialog renders it and, on a key press, moves the
 * queued dialog forward or closes and sets state 9. The shop runs selectItem, then drawItemList,
 * drawPurchase and drawItemDetail, which pass selectedItem, itemPrice, cursorCount and
 * purchaseResult along through GameCore.setState. playTrack picks a track from GameCore.state,
 * mode and stageId, and keeps the running Player when the track has not changed.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class BattleScreen implements Renderable, Drawable {
	public static int stageId = 0;

	public static int pageIndex = 0;

	/**
	 * Besides its name, the purchase flow uses this as the credit balance: it is compared with
	 * itemPrice and reduced by it on success.
	 */
	public static int cursorCount = 0;

	public static int selectedSlot = 0;

	public static int transitionFrame = 0;

	public static boolean transitionActive;

	public static int pendingScene;

	static int scoreLimit;

	static int animFrame2;

	static int modeIndex;

	static int frame = 0;

	static int counter;

	static Image panelImage;

	static Image frameImage;

	static Image iconImage;

	static boolean panelVisible;

	static boolean panelLocked;

	private static int rewardItem;

	private static int rewardCount;

	private static int extraRewardItem;

	private static int extraRewardCount;

	static boolean rewardShown;

	private static int panelY;

	private static int scrollDelay;

	private static int screenWidth;

	private static int screenHeight;

	private static Font font;

	/**
	 * Indexed by the digit in a "[n" tag; each pair is a fill colour and an outline colour for
	 * drawOutlinedString.
	 */
	private static int[][] colorPairs;

	private static boolean faceShown;

	private static int dialogType;

	/**
	 * Nonzero while a dialog is open; showDialog sets it to 50, and dismissing the dialog or
	 * message sets it back to 0.
	 */
	public static int dialogState;

	private static String dialogTitle;

	private static String dialogText;

	/**
	 * Holds a single queued dialog; a second showDialog while one is already open overwrites it.
	 */
	private static String nextTitle;

	private static String nextText;

	private static int nextType;

	private static int textScroll;

	private static int titleScroll;

	private static boolean rewardCarried;

	private static int messageScroll;

	private static String[] musicFiles;

	public static boolean musicEnabled;

	private static int currentTrack;

	private static Player musicPlayer;

	private static int confirmIndex;

	public static String appId;

	public static String[] itemCodes;

	/**
	 * Divided by priceDivisor to get itemPrice, the amount of credit the purchase needs.
	 */
	private static int[] price;

	private static int priceDivisor;

	private static int selectedItem;

	private static int itemPrice;

	private static int purchaseResult;

	private static boolean confirmPending;

	private static int[] drawPagedText(
		String text,
		Graphics g,
		int colorIndex,
		int yOffset,
		int yStart,
		int col,
		int maxHeight,
		int maxLines,
		int animMode,
		boolean forceFlag
	) {
		// Returns {page start, revealed end}; if an exception is caught it returns zeros.
		int[] result = new int[2];

		try {
			Font textFont = font;
			// Uses the width of one wide glyph as a fixed cell for every character, so wrapping
			// counts characters, not pixels.
			int charWidth = textFont.charWidth('\u5bbd');
			final int fontHeight =
				textFont.getHeight() + 1;

			// For example, charWidth 15 and a font height of 16 give maxChars 19 and maxRows 50/17
			// = 2.
			int maxChars = 285 / charWidth;
			int maxRows = 50 / fontHeight;

			int row = 0;
			int col_ = 0;
			int startX = 18;
			int startY = 171;
			int endIdx = yOffset;
			int startIdx = colorIndex;
			int colorIdx = 0;
			int idx = colorIndex;

			// Drawing starts at the index passed as colorIndex, and yOffset is the last index
			// already revealed.
			while (idx < text.length()) {
				char ch = text.charAt(idx);

				// "[A".."[O" plus three digits shows a face effect, "[n" selects colour n, "]" resets the colour
				if (ch == '[') {
					idx++;
					// A '[' at the end of the text throws here, and the outer catch then returns
					// zeros.
					char code = text.charAt(idx);

					if (
						code >= 'A' &&
						code <= 'O'
					) {
						if (!faceShown) {
							int face = code - 'A';

							int faceIdx;

							try {
								// The three characters after the letter are an actor id; "[B012"
								// gives face 1 and actor 12, and non-digits give -1, so no effect
								// is spawned.
								faceIdx = Integer.parseInt(
									text.substring(
										idx + 1,
										idx + 4
									)
								);
							} catch (
								NumberFormatException ex
							) {
								ErrorLog.report();
								faceIdx = -1;
							}

							if (
								faceIdx > 0 &&
								!faceShown
							) {
								// Stays set until the page is advanced, so the face effect is
								// spawned only once per page even though the page is redrawn every
								// frame.
								faceShown = true;

								// The value 999 targets PlayerState.playerOne instead of looking
								// up an actor.
								if (
									faceIdx == 999
								) {
									if (
										PlayerState.playerOne !=
										null
									) {
										Effects.spawn(
											28,
											face,
											PlayerState.playerOne.posX -
												1792,
											PlayerState.playerOne.posY -
												16640,
											0,
											false,
											4,
											-1
										);
									}
								} else {
									PlayerState state;

									if (
										(state =
											GameCore.findActor(
												faceIdx
											)
										) !=
											null &&
										state.id >=
											0
									) {
										Effects.spawn(
											28,
											face,
											state.posX -
												1792,
											state.posY -
												16640,
											0,
											false,
											4,
											-1
										);
									}
								}
							}
						}

						// Skips the letter and three digits; the idx++ below then lands on the
						// first character after the tag.
						idx += 4;
					} else {
						try {
							colorIdx =
								Integer.parseInt(
									"" +
									code
								);
						} catch (
							NumberFormatException ex
						) {
							ErrorLog.report();
							colorIdx = 0;
						}
					}

					idx++;
					// The tag itself is never drawn; the character after it is drawn in this same
					// pass.
					ch = text.charAt(idx);
				} else if (ch == ']') {
					colorIdx = 0;
					idx++;
					ch = text.charAt(idx);
				}

				drawOutlinedString(
					String.valueOf(ch),
					startX,
					startY,
					0,
					true,
					g,
					colorPairs[colorIdx][0],
					colorPairs[colorIdx][1],
					font
				);

				startX += charWidth;

				if (
					++col_ >= maxChars
				) {
					startX = 18;
					startY += fontHeight;
					col_ = 0;
					row++;
				}

				// On the last character, the key press while in state 9 resets the page state to
				// (-1, 0) so the caller can tell the text is finished.
				if (
					idx == text.length() - 1
				) {
					if (
						GameCore.isKeyPressed(
							1048592
						) &&
						GameCore.state ==
							9
					) {
						faceShown = false;
						endIdx = 0;
						startIdx = -1;
					}

					break;
				}

				// When the page is full, the key press starts the next page at the following
				// character.
				if (row >= maxRows) {
					if (
						GameCore.isKeyPressed(
							1048592
						) &&
						GameCore.state ==
							9
					) {
						faceShown = false;
						startIdx = idx + 1;
						endIdx = startIdx;
					}

					break;
				}

				// Characters revealed on earlier frames are redrawn without stopping; the first
				// new one ends the pass, so each call reveals one more character.
				if (idx <= yOffset) {
					idx++;
					continue;
				}

				endIdx = idx;

				// Holding the key during the reveal skips ahead to the end of the page, found by
				// findLineEnd.
				if (
					GameCore.isKeyPressed(
						1048592
					)
				) {
					int end = findLineEnd(
						text,
						colorIndex,
						maxChars,
						maxRows
					);
					result[0] = colorIndex;
					result[1] = end;
					return result;
				}

				break;
			}

			result[0] = startIdx;
			result[1] = endIdx;
			return result;
		} catch (Exception ex) {
			ErrorLog.report();
		}

		return result;
	}

	/**
	 * Walks the same character grid as drawPagedText from startIndex and returns the index where
	 * the page fills or the text ends, or 0 if startIndex is already past the end.
	 */
	private static int findLineEnd(
		String text,
		int startIndex,
		int maxChars,
		int maxLines
	) {
		int endIndex = 0;
		int column = 0;
		int lines = 0;

		for (
			int index = startIndex;
			index < text.length();
			index++
		) {
			char ch;

			// the skipped characters are still read so a truncated tag throws; a face tag
			// "[A012]" skips its letter and three digits as drawPagedText does
			if (
				(ch =
					text.charAt(
						index
					)) ==
				'['
			) {
				index++;
				if ((ch = text.charAt(index)) >= 'A' && ch <= 'O') {
					index += 4;
				}
				index++;
				text.charAt(index);
			} else if (ch == ']') {
				index++;
				text.charAt(index);
			}

			if (++column >= maxChars) {
				column = 0;
				lines++;
			}

			if (
				index == text.length() - 1
			) {
				endIndex = index;
				break;
			}

			if (lines >= maxLines) {
				endIndex = index;
				break;
			}
		}

		return endIndex;
	}

	public static void showDialog(
		int type,
		DialogInfo d,
		int isSetTitle
	) {
		// If a dialog is already open, the new one is queued in the next* fields and the open
		// dialog keeps showing.
		if (dialogState != 0) {
			nextType = type;
		} else {
			dialogType = type;
		}

		if (dialogState != 0) {
			dialogState = 50;

			if (nextType == -2) {
				nextTitle =
					GameCore.texts[93] +
					d.name;
			} else if (nextType == -3) {
				nextTitle =
					GameCore.texts[94] +
					d.name;
			}

			nextText = d.text;
			return;
		}

		dialogState = 50;

		// The title is rebuilt only for types -2 and -3; any other type keeps the previous title.
		if (dialogType == -2) {
			dialogTitle =
				GameCore.texts[93] +
				d.name;
		} else if (dialogType == -3) {
			dialogTitle =
				GameCore.texts[94] +
				d.name;
		}

		dialogText = d.text;
	}

	public static void drawDialog(Graphics g) {
		g.setClip(0, 0, 320, 240);

		if (dialogState > 0) {
			int contentHeight = 0;

			drawStatusBox(g, 0, 0);
			clipToScreen(g);

			final int y = panelY;
			fillColorRect(
				screenWidth / 2 - 78,
				y + 31,
				152,
				48,
				-86,
				g
			);
			GameCore.sprites[63].draw(
				0,
				8,
				screenWidth / 2 - 80,
				y + 31,
				false,
				false
			);
			clipToScreen(g);

			int titleHeight =
				measureTextWidth(
					dialogTitle,
					g,
					400,
					90,
					0,
					135,
					screenHeight
				);

			// A title wider than 135 px starts scrolling from offset 135; a title that fits is not
			// scrolled.
			if (titleHeight > 135 && titleScroll == 0) {
				titleScroll = 135;
			} else if (titleHeight <= 135) {
				titleScroll = 0;
			}

			int titleLines =
				drawTextLines(
					dialogTitle,
					g,
					160 - (titleHeight <= 135 ? 0 : 67 - titleScroll),
					y + 45,
					400,
					16777215,
					4533803,
					titleHeight <= 135 ? 17 : 20,
					90,
					0,
					135,
					screenHeight
				);

			if (dialogType == -2) {
				int bodyHeight =
					measureWrappedText(
						dialogText,
						g,
						y + 90 + textScroll,
						133,
						0,
						y + 80 + 5,
						320,
						75
					);

				if (bodyHeight > 65 && textScroll == 0) {
					textScroll = 0;
				} else if (bodyHeight < 65) {
					textScroll = 0;
				}

				contentHeight =
					drawWrappedOutlinedText(
						dialogText,
						g,
						157,
						y + 90 + textScroll,
						133,
						16742208,
						4533803,
						17,
						0,
						y + 80 + 5,
						320,
						75
					);
			} else if (
				dialogType == -3 &&
				rewardShown
			) {
				if (rewardCount != 0) {
					// Item 80 and item 78 index texts directly; any other item uses double its id,
					// so item 5 reads texts[10].
					drawWrappedOutlinedText(
						"获得:"
						+ GameCore.texts[
							rewardItem == 80 ? 80 :
							(rewardItem == 78 ? 78 :
							 (rewardItem << 1))]
						+ " X " +
						rewardCount,
						g,
						160,
						y + 115,
						240,
						16742208,
						4533803,
						65,
						0,
						0,
						320,
						240
					);
				}

				// A second reward of the same item is not drawn here; it is carried into the
				// queued dialog at dismissal instead.
				if (extraRewardCount != 0 && extraRewardItem != rewardItem) {
					drawWrappedOutlinedText(
						"获得:" +
						GameCore.texts[
							extraRewardItem == 80 ? 80 :
							(extraRewardItem == 78 ? 78 :
							 (extraRewardItem << 1))]
						+ " X " +
						extraRewardCount,
						g,
						160,
						y + 140,
						240,
						16742208,
						4533803,
						65,
						0,
						0,
						320,
						240
					);
				}
			}

			// Scrolling of overlong body and title text
			{
				// Overlong body text moves up 3 px per frame; once it has scrolled past its own
				// height it restarts from below.
				if (contentHeight > 65 &&
					scrollDelay <= 0) {
					textScroll -= 3;
					// Zero is skipped so the value stays nonzero while scrolling is under way.
					if (textScroll == 0) {
						textScroll = -1;
					}

					if (textScroll < -contentHeight) {
						textScroll =
							contentHeight;
					}
				} else {
					textScroll = 0;
					scrollDelay = scrollDelay-- < 0 ? -1 : scrollDelay--;
				}

				if (titleLines > 135) {
					titleScroll -= 3;
					if (titleScroll == 0) {
						titleScroll = -1;
					}

					if (titleScroll < -titleLines) {
						titleScroll = 135;
					}
				} else {
					titleScroll = 0;
				}
			}

			// On dismissal the queued dialog, if any, becomes current with its scroll reset;
			// otherwise the dialog closes and the game returns to state 9.
			if (GameCore.isKeyPressed(1048576)) {
				rewardCarried = false;
				if (nextTitle == null) {
					dialogState = 0;
					GameCore.setState(9);
					textScroll = 0;
					scrollDelay = 12;
					titleScroll = 0;
				} else {
					dialogTitle = nextTitle;
					nextTitle = null;
					dialogText = nextText;
					nextText = null;
					dialogType = nextType;
					nextType = 0;
					textScroll = 0;
					scrollDelay = 12;
					titleScroll = 0;
					// Moves a same-item extra reward into the first slot and sets rewardCarried so
					// the clearing step below keeps it for the next reward dialog.
					if (extraRewardItem == rewardItem &&
						dialogType == -3) {
						rewardItem = extraRewardItem;
						rewardCount = extraRewardCount;
						rewardCarried = true;
						rewardShown = true;
						extraRewardItem = 0;
						extraRewardCount = 0;
					}
				}

				if (dialogType == -3 && rewardShown &&
					!rewardCarried) {
					rewardShown = false;
					rewardItem = 0;
					rewardCount = 0;
					extraRewardItem = 0;
					extraRewardCount = 0;
				}

				// Clearing input stops the same press from also being handled by the next state in
				// this frame.
				GameCore.clearInput();
			}
		}
	}

	static void drawMessage(Graphics g) {
		g.setClip(0, 0, 320, 240);
		fillColorRect(
			0,
			0,
			screenWidth,
			screenHeight,
			-872415232,
			g
		);

		int titleHeight =
			drawWrappedOutlinedText(
				dialogTitle,
				g,
				160,
				10 + messageScroll,
				screenWidth,
				16777215,
				4533803,
				17,
				0,
				5,
				320,
				220
			);

		// The total height is the title plus the body, since the body is drawn directly under the
		// title.
		int height = titleHeight +
			drawWrappedOutlinedText(
				dialogText,
				g,
				160,
				titleHeight + 10 + messageScroll,
				screenWidth,
				16777215,
				4533803,
				17,
				0,
				5,
				320,
				220
			);

		if (height > screenHeight - 5) {
			// Content taller than the screen scrolls 4 px per frame and wraps back in from below
			// after it has fully left the top.
			messageScroll -= 4;
			if (messageScroll < -height) {
				messageScroll = height;
			}
		}

		// Any key closes the message and returns to GameCore.returnState.
		if (GameCore.anyKeyPressed()) {
			messageScroll = 0;
			dialogState = 0;
			GameCore.setState(GameCore.returnState);
		}
	}

	public static int drawNumber(
		int num,
		int id,
		int x,
		int y,
		int anchor,
		Graphics g
	) {
		int w = 0;
		int remaining = num;

		// Counts digits into the pixel width; for example 305 with id 84 gives 3 × 15 = 45, and a
		// negative num gives width 0 and draws nothing.
		while (remaining >= 0) {
			w += getGlyphWidth(id);

			if ((remaining /= 10) == 0) {
				break;
			}
		}

		int numDigits = num;

		// Anchor bits follow Graphics: RIGHT (8) leaves x as the right edge, HCENTER (1) adds half
		// the width, and any other value treats x as the left edge, so LEFT at x 10 for 305 draws
		// 5 at 40, 0 at 25 and 3 at 10.
		if ((anchor & 8) != 0) {
		} else if ((anchor & 1) != 0) {
			x += w / 2;
		} else {
			x += w;
		}

		// BOTTOM (32) lifts y by the glyph height of that sprite so the digits end at y.
		if ((anchor & 32) != 0) {
			int offset;

			switch (id) {
				case 69 :
					offset = 11;
					break;
				case 84 :
					offset = 20;
					break;
				case 85 :
					offset = 20;
					break;
				case 86 :
					offset = 12;
					break;
				default :
					offset = -1;
					break;
			}

			y -= offset;
		}

		// Digits are drawn from least to most significant, each one stepping left by one glyph
		// width.
		while (numDigits >= 0) {
			x -= getGlyphWidth(id);

			GameCore.sprites[id].draw(
				0,
				numDigits % 10,
				x,
				y,
				false,
				false,
				g
			);

			numDigits /= 10;

			if (numDigits == 0) {
				// glyph 10 of sprite 85 is drawn in front of the digits
				if (id == 85) {
					x -= getGlyphWidth(id);

					GameCore.sprites[id].draw(
						0,
						10,
						x,
						y,
						false,
						false,
						g
					);
				}

				break;
			}
		}

		// The returned width does not include the extra leading glyph drawn for sprite 85.
		return w;
	}

	private static int drawSmallNumber(
		int num,
		int id,
		int x,
		int y,
		int anchor,
		Graphics g
	) {
		int w = 0;
		int remaining = num;

		// A value of -1 draws only frame 20 of sprite 69; the digit loops below do nothing for
		// negative values.
		if (num == -1) {
			GameCore.sprites[69].draw(
				0,
				20,
				x,
				y,
				false,
				false,
				g
			);
		}

		// Whatever id is passed, digits come from sprite 69, frames 10 to 19, with a fixed width
		// of 4 px.
		while (remaining >= 0) {
			w +=
				getSmallGlyphWidth(10);

			if ((remaining /= 10) == 0) {
				break;
			}
		}

		int numDigits = num;

		if ((anchor & 8) != 0) {
		} else if ((anchor & 1) != 0) {
			x += w / 2;
		} else {
			x += w;
		}

		if ((anchor & 32) != 0) {
			int glyph = 10;
			int offset;

			switch (glyph) {
				case 0 :
					offset = 11;
					break;
				case 10 :
					offset = 7;
					break;
				default :
					offset = -1;
					break;
			}

			y -= offset;
		}

		while (numDigits >= 0) {
			x -=
				getSmallGlyphWidth(10);

			GameCore.sprites[69].draw(
				0,
				10 + numDigits % 10,
				x,
				y,
				false,
				false,
				g
			);

			if ((numDigits /= 10) == 0) {
				break;
			}
		}

		return w;
	}

	private static int getGlyphWidth(
		int glyphId
	) {
		switch (
			glyphId
		) {
			case 69 :
				return 10;
			case 84 :
				return 15;
			case 85 :
				return 13;
			case 86 :
				return 10;
			default :
				return -1;
		}
	}

	private static int getSmallGlyphWidth(
		int glyphId
	) {
		switch (
			glyphId
		) {
			case 0 :
				return 10;
			case 10 :
				return 4;
			default :
				return -1;
		}
	}

	public static void playTrack(
		int track
	) {
		// State 50 is replaced by the value held in pendingScene before the track is chosen.
		if (GameCore.state == 50) {
			GameCore.state = pendingScene;
		}

		// The listed states always use track 3; in mode 1, stages 27 to 49 other than 47 use
		// track 2 and the rest use track 1; otherwise the argument stands.
		if (
			GameCore.state != 8 &&
			GameCore.state != 15 &&
			GameCore.state != 39 &&
			GameCore.state != 12 &&
			GameCore.state != 13 &&
			GameCore.state != 23 &&
			GameCore.state != 11 &&
			GameCore.state != 53
		) {
			if (GameCore.mode == 1) {
				if (
					stageId >= 27 &&
					stageId <= 49 &&
					stageId !=
						47
				) {
					track = 2;
				} else {
					track = 1;
				}
			}
		} else {
			track = 3;
		}

		// A value of -1 asks for the default track for the current state and mode.
		if (track == -1) {
			if (
				GameCore.state == 8 ||
				GameCore.state == 15
			) {
				track = 3;
			} else if ((GameCore.mode & 1) !=
				0) {
				if (stageId >= 27 &&
					stageId <= 49 &&
					stageId != 47) {
					track = 2;
				} else {
					track = 1;
				}
			} else {
				track = 0;
			}
		}

		// While musicEnabled is false no music is started or changed.
		if (!musicEnabled) {
			return;
		}

		InputStream is = null;
		try {
			// 400 is Player.STARTED, so a request for the track already playing does nothing.
			if (musicPlayer != null &&
				musicPlayer.getState() ==
					400 &&
				currentTrack == track) {
				return;
			}

			if (musicPlayer != null) {
				// The same track that was stopped is restarted instead of being loaded again.
				if (currentTrack == track) {
					try {
						if (
							musicEnabled
						) {
							musicPlayer.start();
						} else {
							musicPlayer = null;
							playTrack(-1);
						}
					} catch (Exception ex) {
						ErrorLog.report();
					}

					return;
				}

				// The old musicPlayer is stopped and closed before a different track is loaded, so only
				// one Player exists at a time.
				musicPlayer.stop();
				musicPlayer.close();
			}

			musicPlayer = null;

			if (track >= 0) {
				is = "".getClass().getResourceAsStream(
					musicFiles[track]
				);

				musicPlayer = Manager.createPlayer(
					is,
					"audio/midi"
				);

				musicPlayer.realize();
			}

			musicPlayer.realize();
			musicPlayer.prefetch();

			if (track == 4 || track == 5) {
				musicPlayer.setLoopCount(1);
			} else {
				// Tracks 4 and above play once; lower tracks loop forever (loop count -1).
				if (track >= 4) {
					musicPlayer.setLoopCount(1);
				} else {
					musicPlayer.setLoopCount(-1);
				}
			}

			musicPlayer.start();
			currentTrack = track;

			if (is != null) {
				is.close();
			}
		} catch (Exception loadError) {
			ErrorLog.report();
			// A track that failed to load gives back its resource and its half-built musicPlayer, so
			// the next request for it builds a new one.
			try {
				if (is != null) {
					is.close();
				}
			} catch (Exception closeError) {
			}
			if (currentTrack != track && musicPlayer != null) {
				musicPlayer.close();
				musicPlayer = null;
			}
		}
	}

	public static void stopMusic() {
		try {
			// Only pauses the musicPlayer; it is kept so that playTrack can resume the same track with
			// start().
			if (musicPlayer != null &&
				musicPlayer.getState() ==
					400) {
				musicPlayer.stop();
			}
		} catch (Exception ex) {
			ErrorLog.report();
		}
	}

	public static void selectItem(int k) {
		selectedItem = k;
		// Integer division truncates; price 600 with divisor 100 gives 6, and billing mode 1
		// always needs 1.
		itemPrice =
			price[k] /
			priceDivisor;

		if (GameCore.billingMode == 1) {
			itemPrice = 1;
		}
	}

	public static void drawItemList(Graphics g) {
		g.setClip(0, 0, 320, 240);

		fillVerticalGradient(g, 0, 0, 320, 240, 44799, 12974591);

		int h = drawWrappedOutlinedText(
			GameCore.billingMode == 1 ?
			Renderable.strings[(9 + selectedItem)] + Renderable.strings[26] + price[selectedItem]
			+ Renderable.strings[27] + 1 + Renderable.strings[28] + price[selectedItem]
			+ Renderable.strings[29]
			:
			Renderable.strings[(9 + selectedItem)] + Renderable.strings[26] + price[selectedItem]
			+ Renderable.strings[27] + (price[selectedItem] / priceDivisor) + Renderable.strings[28] + priceDivisor + Renderable.strings[29],
			g,
			160,
			35 + confirmIndex,
			310,
			16777215,
			4533803,
			17,
			0,
			25,
			320,
			190
		);

		// confirmIndex is a vertical scroll offset, 0 at the top and negative when scrolled down;
		// the up arrow appears once scrolled.
		if (confirmIndex != 0) {
			clipToScreen(g);
			g.setColor(16711680);
			g.fillTriangle(
				screenWidth / 2,
				0,
				screenWidth / 2 - 5,
				9,
				screenWidth / 2 + 5,
				9
			);
		}

		// The down arrow stays while more than 170 px of text remains below the offset.
		if (confirmIndex >=
			-(h - 170)) {
			clipToScreen(g);
			g.setColor(16711680);
			g.fillTriangle(
				screenWidth / 2,
				240,
				screenWidth / 2 - 5,
				231,
				screenWidth / 2 + 5,
				231
			);
		}

		if (
			GameCore.isKeyPressed(
				1
			) ||
			GameCore.isKeyHeld(1)
		) {
			// Keys 1 and 2 scroll by 5 px, limited between 0 and about -(h - 80).
			if (confirmIndex <
				0) {
				confirmIndex += 5;
			}
		} else if (
			GameCore.isKeyPressed(
				2
			) ||
			GameCore.isKeyHeld(2)
		) {
			if (confirmIndex >=
				-(h -
					80)) {
				confirmIndex -= 5;
			}
		}

		clipToScreen(g);
		if (confirmIndex <
			-(h - 170)) {
			drawOutlinedString(
				"确认",
				0,
				screenHeight,
				36,
				true,
				g,
				16777215,
				4533803,
				font
			);
		}

		drawOutlinedString(
			"返回",
			screenWidth,
			screenHeight,
			40,
			true,
			g,
			16777215,
			4533803,
			font
		);

		// Key 65536 goes to state 61 and resets ActionThread.status; key 131072 starts a new game
		// or applies the item, depending on mode and selectedItem.
		if (
			GameCore.isKeyPressed(
				65536
			)
		) {
			GameCore.setState(61);

			ActionThread.status = 0;
		} else if (
			GameCore.isKeyPressed(
				131072
			)
		) {
			if (GameCore.mode == 2) {
				if (selectedItem == 1) {
					startNewGame();
				} else {
					if (selectedItem == 2) {
						GameCore.setState(GameCore.returnState);
					}
				}
			} else {
				if (selectedItem == 0) {
					startNewGame();
				} else {
					applyAction(selectedItem, false);
				}
			}
		}
	}

	public static void drawPurchase(Graphics g) {
		g.setClip(0, 0, 320, 240);

		fillVerticalGradient(
			g,
			0,
			0,
			320,
			240,
			44799,
			12974591
		);
		drawOutlinedString(
			Renderable.strings[18],
			6,
			12,
			20,
			true,
			g,
			16777215,
			4533803,
			font
		);

		// Shows the credit still needed, itemPrice minus cursorCount.
		int h = drawWrappedOutlinedText(
			Renderable.strings[19] + (itemPrice - cursorCount) + Renderable.strings[20],
			g,
			6,
			32,
			306,
			16777215,
			4533803,
			20,
			0,
			0,
			320,
			240
		);

		drawButtons(3, 3);

		if (
			GameCore.isKeyPressed(
				1
			) ||
			GameCore.isKeyHeld(1)
		) {
			if (confirmIndex <
				0) {
				confirmIndex += 5;
			}
		} else if (
			GameCore.isKeyPressed(
				2
			) ||
			GameCore.isKeyHeld(2)
		) {
			if (confirmIndex >=
				-(h -
					150)) {
				confirmIndex -= 5;
			}
		}

		// Status 4 with credit still owed pauses on confirmPending; this also blocks the request
		// branch below in the same frame.
		if (
			ActionThread.status == 4 &&
			!confirmPending &&
			(itemPrice - cursorCount > 0)
		) {
			confirmPending = true;
		}

		if (confirmPending) {
			if (
				GameCore.isKeyPressed(
					65536
				)
			) {
				// Clearing the pending state lets the next frame send another request; key 131072
				// gives up with result 0.
				confirmPending = false;
			} else if (
				GameCore.isKeyPressed(
					131072
				)
			) {
				confirmPending = false;
				purchaseResult = 0;

				ActionThread.status = 0;
				GameCore.setState(62);

				return;
			}
		}

		// A new request thread is started only while credit is owed, the status is 4 or 0, and no
		// confirmation is pending.
		if ((itemPrice - cursorCount > 0) &&
			(ActionThread.status == 4 ||
				ActionThread.status == 0) &&
			!confirmPending) {
			if (GameCore.billingMode ==
				1) {
				int feeIndex = 0;

				// In billing mode 1 the fee index comes from the item; items not listed keep index
				// 0.
				switch (
					selectedItem
				) {
					case 0 :
						feeIndex =
							1;
						break;

					case 2 :
						feeIndex =
							2;
						break;

					case 3 :
					case 6 :
						feeIndex =
							2;
						break;

					case 1 :
					case 5 :
						feeIndex =
							3;
						break;

					case 7 :
						feeIndex =
							4;
						break;

					case 4 :
						feeIndex =
							3;
						break;
				}

				String[]
					fee =
					GameCore.billing.getDoFeeCode(
					feeIndex,
					221
				);

				// A null fee code ends the purchase as failed (result 0, state 62).
				if (
					fee ==
					null
				) {
					purchaseResult = 0;
					GameCore.setState(62);

					return;
				}

				new ActionThread(
					2,
					fee[
						1
					],
					fee[
						0
					]
				).start();

				return;
			}

			new ActionThread(
				2,
				appId,
				itemCodes[
					selectedItem
				]
			).start();

			return;
		}

		// Status 3 ends the purchase as failed.
		if (ActionThread.status == 3) {
			purchaseResult = 0;
			ActionThread.status = 0;
			GameCore.setState(62);
			return;
		}

		// Once credit covers the price it is deducted; for example itemPrice 6 and cursorCount 8
		// leave 2 and record success.
		if (
			(itemPrice - cursorCount) <= 0
		) {
			ActionThread.status = 0;
			cursorCount -=
				itemPrice;
			purchaseResult = 1;
			GameCore.setState(62);
		}
	}

	public static void drawItemDetail(Graphics g) {
		g.setClip(0, 0, 320, 240);

		fillVerticalGradient(g, 0, 0, 320, 240, 44799, 12974591);

		// Success shows text 35 + selectedItem; failure shows text 25.
		int text = 35 + selectedItem;

		if (purchaseResult == 0) {
			text = 25;
		}

		drawWrappedOutlinedText(
			Renderable.strings[text],
			g,
			160,
			20,
			315,
			16777215,
			4533803,
			17,
			0,
			0,
			320,
			240
		);

		drawButtons(1, 1);

		if (
			GameCore.isKeyPressed(
				1245184
			)
		) {
			// The action is applied with a flag telling whether the purchase succeeded, and the
			// list scroll is reset.
			applyAction(selectedItem, purchaseResult == 1);
			confirmIndex = 0;
		}

		paintShop(g);
	}
}
