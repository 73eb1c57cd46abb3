/*
 * Draws and drives a set of menu screens: a three-slot save list, a new-game confirmation, an item
 * grid with scrolling descriptions, and a buy screen where a quantity is chosen and gold is spent.
 * All state is kept in static fields shared by every method. The per-frame draw methods also poll
 * keys, so drawing and input handling happen in the same call. Item arrays pack an id in the low
 * byte and a count in the bits above it. compactCells and compactRowCells move entries with a
 * nonzero count to the front. openMenu stores a mode and switches to state 19. drawMainMenu2 then
 * fills cells for that mode and resets the cursors that drawShopScreen uses. drawShopScreen steps
 * through the browse, quantity and result phases held in animStepB.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so all screens share one copy of this state and no instance is needed to
 * call them.
 */
public final class SaveManager implements TextTable, KeyListener {

	public static int bannerX = 0;
	public static int cursorSlot = 0;
	public static int pageIndex = 0;
	public static boolean paused;
	static int currentYear;
	static int inventoryCount;
	public static boolean spriteReady = false;
	static int returnMode = 0;
	static boolean awaitingInput;
	static int returnState;
	static boolean roundOver;
	static int gameMode;
	static Image backgroundImage;
	private static boolean isInitialized;
	static boolean flagK;
	static int levelB;
	private static int originX;
	private static int originY;
	private static int cursorIndex;
	private static int boxX;
	private static int boxY;
	static int saveIndex;
	/**
	 * drawFlagC, drawFlagB and drawFlagA tell drawSaveSlots whether slots 1, 2 and 3 show their
	 * data or the placeholder text nameTable[215].
	 */
	private static boolean drawFlagC;
	private static boolean drawFlagB;
	private static boolean drawFlagA;
	/**
	 * Y offset of the first save row below originY; the other rows follow at 50-pixel steps.
	 */
	private static int listTop;
	/**
	 * Extra y offset for the second text line of each save row.
	 */
	private static int sizeX;
	static int gold;
	private static int cellWidth;
	private static int cellHeight;
	/**
	 * Index of the first entry shown in the 15-cell grid; the shop input only ever leaves it at 0
	 * or 5.
	 */
	private static int scrollOffset2;
	private static int phaseE;
	private static int phaseD;
	private static int phaseC;
	private static int phaseB;
	private static int phaseA;
	private static int textScroll;
	/**
	 * Frames left before a long description starts to scroll; set to 12 on every cursor move,
	 * counted down each frame, and held at -1 once it expires.
	 */
	private static int highlightLimit;
	/**
	 * Read only by initCells, which takes nine entries as the counts for item ids 10 to 18.
	 */
	private static int[] slotTypes;
	private static int[] cellCodes;
	/**
	 * Write index used while compacting; both compact methods set it back to 0 at the end, so the
	 * next compactCells starts filling at index 0.
	 */
	private static int statCursor;
	static int frameD;
	private static int animSlot;
	/**
	 * animStepA is the browse phase that the shop returns to after a purchase or a cancel;
	 * animStepB is the current phase (0 or 1 browse, 2 choose quantity, 3 bought, 4 not enough
	 * gold).
	 */
	private static int animStepA;
	private static int animStepB;
	static boolean dialogPending;
	/**
	 * Packed copy of cells produced by compactRowCells; the shop reads descriptions and the bought
	 * item id from it.
	 */
	private static int[] moveBuffer;
	private static int rowCount;
	/**
	 * Purchase quantity; the left and right keys keep it cycling within 1 to 99.
	 */
	private static int amount;
	/**
	 * Total price shown in phase 2 and taken from gold on confirm.
	 */
	private static int animCounter;
	/**
	 * Cursor cell inside the 15-cell window, 0 to 14, five cells per row.
	 */
	private static int animLimit;
	private static int[] cells;
	private static int cellIndex;
	static boolean failActive;
	static int[] intA;
	static int[] blockedB;
	/**
	 * Selected save slot, 1 to 3; the matching row text turns yellow and the cursor sprite is
	 * drawn at (dialogState2 - 1) * 50 below the first row.
	 */
	private static int dialogState2;
	/**
	 * In each slot array, index 8 picks the infoTable text and indices 1 to 4 are printed after
	 * nameTable[144].
	 */
	private static int[] slot1Data;
	private static int[] slot2Data;
	private static int[] slot3Data;
	static int sceneId;
	static int sceneStep;
	private static int screenWidth;

	/**
	 * Fills a black 152 by 83 box centred on screenWidth, then draws the frame sprite. With
	 * screenWidth 240 the box starts at x 42. In gameMode 3 only frame 3 of actor 63 is drawn, 10
	 * pixels further right, and the method returns early. In all other modes actor 87 is drawn
	 * first, then frame 9.
	 */
	private static void drawFrame(Graphics g, int scrollY, int wobbleOffset) {
		clipScreen(g);
		g.setColor(0x000000);
		g.fillRect(screenWidth / 2 - 78, originY + 82 + wobbleOffset, 152, 83);

		if (gameMode != 3) {
			MainCanvas.actors[87].draw(0, 0, screenWidth / 2 - 80,
					originY + 85 + wobbleOffset, false, false);
		}
		if (gameMode == 3) {
			MainCanvas.actors[63].draw(0, 3, screenWidth / 2 - 70,
					originY + 80 + wobbleOffset, false, false);
			return;
		}
		MainCanvas.actors[63].draw(0, 9, screenWidth / 2 - 80,
				originY + 80 + wobbleOffset, false, false);
	}

	/**
	 * Draws three rows 50 pixels apart. Each row gets a base sprite, its label from nameTable[206
	 * + i], an overlay sprite 4 pixels higher, and then either the slot's stored text or the
	 * placeholder. For example, with dialogState2 = 2 the row-2 texts are drawn yellow and the
	 * cursor is drawn at originY + listTop + 60.
	 */
	private static void drawSaveSlots(Graphics g) {
		drawBoardBackground(g);

		MainCanvas.actors[77].draw(0, 5, screenWidth / 2 - 38, originY + 35,
				false, false);
		for (int i = 0; i < 3; i++) {
			MainCanvas.actors[61].draw(0, 0, screenWidth
					/ 2 - 80, originY + listTop + i * 50, false, false);
		}

		for (int i = 0; i < 3; i++) {
			drawWrappedText(MainCanvas.nameTable[i + 206], g, 57, originY + listTop
					+ 4 + i * 50, 240,
					(((dialogState2 == i + 1) ? 0xffff00 : 0xffffff)), 4533803,
					Graphics.TOP | Graphics.LEFT, 0, 0, 240, 320);
		}
		for (int i = 0; i < 3; i++) {
			MainCanvas.actors[63].draw(0, 8, screenWidth
					/ 2 - 80, originY + listTop + i * 50 - 4, false, false);
		}

		if(drawFlagC){
			drawWrappedText(
			MainCanvas.infoTable[slot1Data[8]], g, 140, originY + listTop
					+ 4, 240,
					(((dialogState2 == 1) ? 0xffff00 : 0xffffff)), 4533803,
					Graphics.TOP | Graphics.HCENTER, 0, 0, 240, 320);
		}
		else{
			drawWrappedText("< " + MainCanvas.nameTable[215] + " >", g, 135, originY + listTop
					+ 4, 240,
					(((dialogState2 == 1) ? 0xffff00 : 0xffffff)), 4533803,
					Graphics.TOP | Graphics.HCENTER, 0, 0, 240, 320);
		}

		if(drawFlagB){
			drawWrappedText(
			MainCanvas.infoTable[slot2Data[8]], g, 140, originY + listTop
			+ 4 + 50, 240,
			(((dialogState2 == 2) ? 0xffff00 : 0xffffff)), 4533803,
			Graphics.TOP | Graphics.HCENTER, 0, 0, 240, 320);
		}
		else{
			drawWrappedText("< " + MainCanvas.nameTable[215] + " >", g, 135, originY + listTop
					+ 4 + 50, 240,
					(((dialogState2 == 2) ? 0xffff00 : 0xffffff)), 4533803,
					Graphics.TOP | Graphics.HCENTER, 0, 0, 240, 320);
		}

		if(drawFlagA){
			drawWrappedText(
			MainCanvas.infoTable[slot3Data[8]], g, 140, originY + listTop
			+ 4 + 100, 240,
			(((dialogState2 == 3) ? 0xffff00 : 0xffffff)), 4533803,
			Graphics.TOP | Graphics.HCENTER, 0, 0, 240, 320);
		}
		else{
			drawWrappedText("< " + MainCanvas.nameTable[215] + " >", g, 135, originY + listTop
					+ 4 + 100, 240,
					(((dialogState2 == 3) ? 0xffff00 : 0xffffff)), 4533803,
					Graphics.TOP | Graphics.HCENTER, 0, 0, 240, 320);
		}

		// The numeric line is drawn only for slots that hold data; empty slots show just the
		// centred placeholder.
		if(drawFlagC){
			drawWrappedText(MainCanvas.nameTable[144] + ":" + slot1Data[1] + "/"
					+ slot1Data[2] + (slot1Data[3] < 10 ? "-0" : ":")
					+ slot1Data[3] + (slot1Data[4] < 10 ? ":0" : ":")
					+ slot1Data[4], g, 57, originY + listTop + sizeX,
					400, (((dialogState2 == 1) ? 0xffff00 : 0xffffff)), 4533803,
					Graphics.TOP | Graphics.LEFT, 0, 0, 240, 320);
		}

		if(drawFlagB){
			drawWrappedText(MainCanvas.nameTable[144] + ":" + slot2Data[1] + "/"
					+ slot2Data[2] + (slot2Data[3] < 10 ? "-0" : ":")
					+ slot2Data[3] + (slot2Data[4] < 10 ? ":0" : ":")
					+ slot2Data[4], g, 57, originY + listTop + 50 + sizeX,
					400, (((dialogState2 == 2) ? 0xffff00 : 0xffffff)), 4533803,
					Graphics.TOP | Graphics.LEFT, 0, 0, 240, 320);
		}

		if(drawFlagA){
			drawWrappedText(MainCanvas.nameTable[144] + ":" + slot3Data[1] + "/"
					+ slot3Data[2] + (slot3Data[3] < 10 ? "-0" : ":")
					+ slot3Data[3] + (slot3Data[4] < 10 ? ":0" : ":")
					+ slot3Data[4], g, 57, originY + listTop + 100 + sizeX,
					400, (((dialogState2 == 3) ? 0xffff00 : 0xffffff)), 4533803,
					Graphics.TOP | Graphics.LEFT, 0, 0, 240, 320);
		}

		ImageManagerCursor: {
			MainCanvas.actors[67].draw(0, 16, screenWidth
					/ 2 + 50, originY + listTop + (dialogState2 - 1)
							* 50 + 10, false, false);
		}
	}

	/**
	 * Redraws the prompt each frame and then checks keys. Key mask 65536 picks sceneId 108 plus
	 * MainCanvas.randomInt(0, 9), rewinds sceneStep and goes to state 51. Key mask 131072 returns
	 * to the previous screen state.
	 */
	static void drawNewGameConfirm(Graphics g) {
		g.setClip(0, 0, 240, 320);
		g.setColor(0x000000);
		g.fillRect(0, 0, 240, 320);
		drawWrappedText(MainCanvas.nameTable[225], g, 120, 145, 240, 0xffffff, 0,
				Graphics.TOP | Graphics.HCENTER, 0, 0, 240, 320);
		updateFrame();

		if (MainCanvas.isKeyHeld(65536)) {
			sceneId = 108 + MainCanvas.randomInt(0, 9);
			sceneStep = 0;
			MainCanvas.setState(51);
			return;
		}
		if (MainCanvas.isKeyHeld(131072)) {
			MainCanvas.setState(MainCanvas.prev_screenState);
		}
	}

	/**
	 * resetGame runs before any new values are set, so the chapter, the scene and isInitialized
	 * are set after the reset. startStage is then called with chapter 1 already in place, and
	 * setDialog(-1) runs last.
	 */
	static void startNewGame() {
		MainCanvas.resetGame();
		sceneId = 108 + MainCanvas.randomInt(0, 9);
		sceneStep = 0;
		MainCanvas.setState(53);
		MainCanvas.chapter = 1;
		isInitialized = true;
		MainCanvas.startStage();
		setDialog(-1);
	}

	public static void clipScreen(Graphics g) {
		g.setClip(0, 0, 240, 320);
	}

	// Each cell code keeps the item id in the low byte and the count above it.
	private static void drawCellGrid(Graphics g) {
		for (int i = 0; i < 15; i++) {
			// If the window already starts at the last element, nothing is drawn, not even the
			// description.
			if (i == 0 && (i + scrollOffset2 > cellCodes.length - 1 ? cellCodes.length - 1
					: i + scrollOffset2) == cellCodes.length - 1) {
				return;
			}

			phaseD = cellCodes[i + scrollOffset2 > cellCodes.length - 1 ? cellCodes.length - 1
					: i + scrollOffset2] << 1 & 255;

			// items from id 19 on are hidden while a member of role 26 is in the party
			if (spriteReady ? (Player.leader.job == 26 || Player.partner.job == 26)
					&& phaseD >= 38 : Player.leader.job == 26 && phaseD >= 38) {
				break;
			}

			phaseE = cellCodes[i + scrollOffset2 > cellCodes.length - 1 ? cellCodes.length - 1
					: i + scrollOffset2] & 255;

			phaseC = cellCodes[i + scrollOffset2 > cellCodes.length - 1 ? cellCodes.length - 1
					: i + scrollOffset2] & 255;
			int count = phaseB = cellCodes[i + scrollOffset2 > cellCodes.length - 1 ? cellCodes.length - 1
					: i + scrollOffset2] >> 8;

			// equipped items are not counted as free stock
			if (phaseC >= 19 && phaseC <= 38) {
				for (int k = 0; k < intA.length; k++) {
					if (intA[k] != 0 && intA[k] == phaseC) {
						phaseB--;
					}

					if (blockedB[k] != 0 && blockedB[k] == phaseC) {
						phaseB--;
					}
				}
			}

			// Cells whose stored count is zero are skipped, but the loop still moves on to the
			// next index.
			if (count != 0) {
				MainCanvas.actors[68].draw(0, phaseE, boxX + 18 + i % 5 * cellWidth,
						boxY + 9 + i / 5 * cellHeight, false, false);
				drawSmallNumber(phaseB, 10, boxX + 17 + i % 5 * cellWidth,
						boxY + 19 + i / 5 * cellHeight, 68, g);

				for (int k = 0; k < intA.length; k++) {
					if ((intA[k] == phaseC || blockedB[k] == phaseC)
							&& phaseC != 0) {
						// stateFrames % 4 / 2 moves the marker down by 0 or 1 pixel, so it bobs
						// every two frames.
						MainCanvas.actors[67].draw(0, 23, boxX + 21 + i % 5
								* cellWidth, boxY + 11 + i
								/ 5 * cellHeight + MainCanvas.stateFrames % 4 / 2, false,
								false);
					}
				}

			}

			if ((i + scrollOffset2 > cellCodes.length - 1 ? cellCodes.length - 1
					: i + scrollOffset2) == cellCodes.length - 1)
				break;
		}

		// The index limit of 39 matches the 40 entries that compactCells writes.
		if (scrollOffset2 + cursorIndex <= 39 && cellCodes[scrollOffset2
				+ cursorIndex] >> 8 != 0) {
			if (spriteReady) {
				if ((Player.leader.job == 26 || Player.partner.job == 26)
						&& (cellCodes[scrollOffset2 + cursorIndex] << 1 & 255) >= 38) {
					return;
				}
			} else if (Player.leader.job == 26
					&& (cellCodes[scrollOffset2 + cursorIndex] << 1 & 255) >= 38) {
				return;
			}

			g.setClip(0, 0, 240, 320);
			// Each item id owns two text entries: nameTable[id * 2] is its name and nameTable[id *
			// 2 + 1] is its description, both clipped to a 45-pixel-high window.
			String infoA = MainCanvas.nameTable[(cellCodes[scrollOffset2 + cursorIndex] & 255) << 1];
			int totalHeight = measureWrappedHeight(infoA, g, boxY + 80 + textScroll,
					240, 0, boxY + 80, 240, 45)
					+ measureWrappedHeight(
							MainCanvas.nameTable[((cellCodes[scrollOffset2 + cursorIndex] & 255) << 1) + 1],
							g, boxY + 100 + textScroll, 150, 0, boxY + 80, 240, 45);

			if (totalHeight > 45 && textScroll == 0) {
				textScroll = 0;
			} else if (totalHeight <= 45) {
				textScroll = 0;
			}

			drawWrappedText(
					MainCanvas.nameTable[(cellCodes[scrollOffset2 + cursorIndex] & 255) << 1],
					g, screenWidth / 2, boxY + 82 + textScroll, 240,
					0xff7740, 4533803, Graphics.TOP | Graphics.HCENTER, 0,
					boxY + 80, 240, 45);

			drawWrappedText(
					MainCanvas.nameTable[((cellCodes[scrollOffset2 + cursorIndex] & 255) << 1) + 1],
					g, 120, boxY + 102 + textScroll, 150, 0xffff,
					4533803, Graphics.TOP | Graphics.HCENTER, 0, boxY + 80, 240,
					45);

			// Scrolling starts only after the highlightLimit delay. textScroll then moves up 2
			// pixels per frame and is turned into -1 if it lands on 0. Past -totalHeight it wraps
			// to totalHeight - totalHeight / 2 + 10; for totalHeight 60 it restarts at 40 and
			// counts 40, 38, down to 2, then -1.
			if (totalHeight > 45 && highlightLimit <= 0) {
				if (textScroll > -totalHeight) {
					textScroll -= 2;
					textScroll = textScroll == 0 ? -1 : textScroll;
					return;
				}
				textScroll = totalHeight - totalHeight / 2 + 10;
				return;
			}
			if (highlightLimit-- < 0) {
				highlightLimit = -1;
			}
		}
	}

	/**
	 * Does nothing when coming back from state 23, so existing stock is kept. Otherwise itemSlots
	 * 0 to 38 each get their own index as the id with count 0, except ids 10 to 18, which take
	 * counts from slotTypes[0] to slotTypes[8]. For example, index 12 becomes 12 + (slotTypes[2]
	 * << 8). itemSlots[39] is left unchanged. compactCells then rebuilds cellCodes.
	 */
	static void initCells() {
		if (MainCanvas.prev_screenState == 23) {
			return;
		}

		int b = 0;

		phaseA = 0;

		while (phaseA < 39) {
			if (phaseA >= 10 && phaseA <= 18)
			{
				MainCanvas.itemSlots[phaseA] = phaseA + (slotTypes[b] << 8);
				b++;
			} else {
				MainCanvas.itemSlots[phaseA] = phaseA;
			}
			phaseA++;
		}

		compactCells();
	}

	/**
	 * Clears cellCodes[0..39] and copies every itemSlots entry with a positive count to the front,
	 * in order. Entries are packed and not sorted, so the grid shows owned items in id order.
	 */
	static void compactCells() {
		for (int i = 0; i < 40; i++) {
			cellCodes[i] = 0;
		}

		for (int i = 0; i < 40; i++) {
			if (MainCanvas.itemSlots[i] >> 8 > 0) {
				cellCodes[statCursor] = MainCanvas.itemSlots[i];
				statCursor++;
			}
		}

		statCursor = 0;
	}

	/**
	 * mode becomes animSlot; drawMainMenu2 uses it to pick the heading and, on confirm, the stock
	 * list.
	 */
	static void openMenu(int mode) {
		frameD = 0;
		animSlot = mode;

		dialogPending = true;

		MainCanvas.setState(19);
	}

	static void drawMainMenu2(Graphics g) {
		g.setClip(0, 0, 240, 320);

		drawFrame(g, 0, 17);

		if (animSlot == 0) {
			drawWrappedText(MainCanvas.nameTable[137], g, 120, 125,
					240, 0x000000, 0xffffff, Graphics.TOP | Graphics.HCENTER,
					0, 0, 240, 320);
		} else {
			drawWrappedText(MainCanvas.nameTable[138], g, 120, 125,
					240, 0x000000, 0xffffff, Graphics.TOP | Graphics.HCENTER,
					0, 0, 240, 320);
		}

		g.setClip(0, 0, 240, 320);
		drawWrappedText(MainCanvas.nameTable[204], g, 120, 152,
				240, (((frameD == 0) ? 0xff0000 : 0x000000)), 0xffffff,
				Graphics.TOP | Graphics.HCENTER, 0, 0, 240, 320);
		drawWrappedText(MainCanvas.nameTable[205], g, 120, 177,
				240, (((frameD == 1) ? 0xff0000 : 0x000000)), 0xffffff,
				Graphics.TOP | Graphics.HCENTER, 0, 0, 240, 320);

		// With only two options, the key masks 5 and 10 both just switch frameD between 0 and 1.
		if (MainCanvas.isKeyHeld(5)) {
			frameD = frameD <= 0 ? 1 : frameD - 1;
			return;
		}
		if (MainCanvas.isKeyHeld(10)) {
			frameD = frameD > 0 ? 0 : frameD + 1;
			return;
		}
		// On confirm, option 0 sets both shop phases to animSlot, while option 1 only rebuilds
		// cellCodes and leaves animStepB as it was. Both options then fill cells for the mode and
		// reset the window, cursor and quantity.
		if (MainCanvas.isKeyHeld(1114112)) {
			dialogPending = false;

			switch (frameD) {
			case 0:
				animStepA = animSlot;
				animStepB = animSlot;
				break;
			case 1:
				compactCells();
				break;
			}

			levelB = 10;

			cellIndex = 0;
			switch (animSlot) {
			case 0:
				// Mode 0 stocks ids 19 to 38, each with count 99; for example, cellIndex 0 becomes
				// 19 + (99 << 8) = 25363.
				for (; cellIndex < 20; cellIndex++) {
					cells[cellIndex] = cellIndex + 20 - 1;
					cells[cellIndex] = cells[cellIndex] + (99 << 8);
				}
				compactRowCells();
				break;
			case 1:
				// Mode 1 stocks ids 0 to 4 and 10 to 18 with count 99. Indexes 5 to 9 and 19 are
				// zeroed, so compactRowCells drops them.
				for (; cellIndex < 20; cellIndex++) {
					if (cellIndex != 19 && (cellIndex < 5 || cellIndex > 9)) {
						cells[cellIndex] = cellIndex;
						cells[cellIndex] = cells[cellIndex] + (99 << 8);
					} else {
						cells[cellIndex] = 0;
					}
				}
				compactRowCells();
				break;
			}

			scrollOffset2 = scrollOffset2 = 0;
			animLimit = 0;
			amount = 1;
			return;
		}
		if (MainCanvas.isKeyHeld(131072)) {
			MainCanvas.setState(MainCanvas.prev_screenState);
		}
	}

	/**
	 * Copies the entries of cells with a positive count into moveBuffer in order and then copies
	 * moveBuffer back. Afterwards the two arrays match, the kept entries are at the front, and
	 * rowCount holds how many there are.
	 */
	private static void compactRowCells() {
		for (int i = 0; i < 20; i++) {
			moveBuffer[i] = 0;
		}

		rowCount = 0;

		for (int i = 0; i < 20; i++) {
			if (cells[i] >> 8 > 0) {
				moveBuffer[rowCount] = cells[i];
				rowCount++;
			}
		}

		for (int i = 0; i < 20; i++) {
			cells[i] = moveBuffer[i];
		}

		statCursor = 0;
	}

	/**
	 * Draws the panels, the cursor and the stock grid. Then, based on animStepB, it draws a popup
	 * and handles keys for the current phase. The description text and the bought id are read from
	 * moveBuffer, while the grid and the price are read from cells; the two match after
	 * compactRowCells.
	 */
	static void drawShopScreen(Graphics g) {
		clipScreen(g);
		drawFooter(g);

		MainCanvas.actors[67].draw(0, 2, boxX + 16 + animLimit % 5
				* cellWidth, boxY + 7 + animLimit / 5
				* cellHeight, false, false);

		itemList: {
			for (int i = 0; i < 15; i++) {
				if (i == 0 && (i + scrollOffset2 > moveBuffer.length - 1 ? moveBuffer.length - 1
						: i + scrollOffset2) == moveBuffer.length - 1) {
					break itemList;
				}

				phaseD = cells[i + scrollOffset2 > cells.length - 1 ? cells.length - 1
						: i + scrollOffset2] << 1 & 255;
				phaseE = cells[i + scrollOffset2 > cells.length - 1 ? cells.length - 1
						: i + scrollOffset2] & 255;
				phaseB = cells[i + scrollOffset2 > cells.length - 1 ? cells.length - 1
						: i + scrollOffset2] >> 8;
				phaseC = cells[i + scrollOffset2 > cells.length - 1 ? cells.length - 1
						: i + scrollOffset2] & 255;

				if (phaseB != 0) {
					MainCanvas.actors[68].draw(0, phaseE, boxX + 18 + i % 5 * cellWidth,
							boxY + 9 + i / 5 * cellHeight, false, false);
				}

				if ((i + scrollOffset2 > cells.length - 1 ? cells.length - 1
						: i + scrollOffset2) == cells.length - 1)
					break;
			}

			boolean valid = moveBuffer[scrollOffset2 + animLimit] >> 8 != 0;

			if (valid) {
				g.setClip(0, 0, 240, 320);

				// The return values of drawWrappedText are added together to give the total text
				// height used for scrolling.
				int textHeight = drawWrappedText(
						MainCanvas.nameTable[(moveBuffer[scrollOffset2 + animLimit] & 255) << 1], g,
						screenWidth / 2, boxY + 82 + textScroll, 240,
						0xff7740, 4533803, Graphics.TOP | Graphics.HCENTER, 0,
						boxY + 80, 240, 45)
						+ drawWrappedText(
								MainCanvas.nameTable[((moveBuffer[scrollOffset2 + animLimit] & 255) << 1) + 1],
								g, 120, boxY + 102 + textScroll, 150, 0xffff,
								4533803, Graphics.TOP | Graphics.HCENTER, 0,
								boxY + 80, 240, 45);

				// True when the text is taller than the 45-pixel window, which is when scrolling
				// is needed.
				boolean fits = textHeight > 45;

				if (fits && highlightLimit <= 0) {
					if (textScroll > -textHeight) {
						textScroll -= 2;
					} else {
						// After scrolling past the top, the text restarts from textHeight pixels
						// below its home position.
						textScroll = (textHeight );
					}
				} else if (highlightLimit-- < 0) {
					highlightLimit = -1;
				}
			}
		}

		switch (animStepB) {
		case 2: {
			int selected_idx = cells[scrollOffset2 + animLimit] & 255;
			// Unit price times quantity; for example, a table value of 15 with amount 4 gives 60.
			animCounter = MainCanvas.levelExpTable[selected_idx] * amount;

			// Clipping to 240 by 240 keeps this popup out of the bottom 80 pixels.
			g.setClip(0, 0, 240, 240);

			// Tiles a 6 by 4 background of 21 by 16 pixel cells. Offsets written as n >> 2 are n /
			// 4, so 184 >> 2 is 46 and 388 >> 2 is 97.
			for (int left = 0; left < 6; left++) {
				for (int right = 0; right < 4; right++) {
					MainCanvas.actors[63].draw(0, 0,
							originX + (184 >> 2)
									+ (left * 21), originY
									+ (388 >> 2) + (right << 4), false, false);
				}
			}

			MainCanvas.actors[63].draw(0, 3, boxX,
					boxY, false, false);

			drawWrappedText(MainCanvas.nameTable[241], g, 120,
					originY + (460 >> 2), 240, 0xff7740,
					4533803, Graphics.BASELINE | Graphics.HCENTER, 0, 0, 240, 320);

			MainCanvas.actors[67].draw(0, 8,
					originX + (240 >> 2), originY + (500 >> 2), false, false);
			MainCanvas.actors[67].draw(0, 10,
					originX + (504 >> 2), originY + (500 >> 2), false, false);

			drawNumber(amount, 86, originX + (400 >> 2),
					originY + (500 >> 2), Graphics.BASELINE | Graphics.HCENTER, g);

			MainCanvas.actors[67].draw(0, 27, boxX + (100 >> 2), (originY
					+ (560 >> 2)), false, false);

			drawNumber(animCounter, 69, originX + (400 >> 2),
					originY + (580 >> 2), Graphics.BASELINE | Graphics.HCENTER, g);
			break;
		}
		case 3:
			for (int left = 0; left < 6; left++) {
				for (int right = 0; right < 4; right++) {
					MainCanvas.actors[63].draw(0, 0,
							originX + (184 >> 2)
									+ (left * 21), originY
									+ (388 >> 2) + (right << 4), false, false);
				}
			}

			MainCanvas.actors[63].draw(0, 3, boxX,
					boxY, false, false);

			drawWrappedText(MainCanvas.nameTable[(cells[scrollOffset2 + animLimit] & 255) << 1]
					+ "X" + amount, g, 120, originY + (520 >> 2), 240, 0xff00,
					4533803, Graphics.BASELINE | Graphics.HCENTER, 0, 0, 240, 320);
			break;
		case 4:
			clipScreen(g);
			for (int left = 0; left < 6; left++) {
				for (int right = 0; right < 4; right++) {
					MainCanvas.actors[63].draw(0, 0,
							originX + (184 >> 2)
									+ (left * 21), originY
									+ (388 >> 2) + (right << 4), false, false);
				}
			}

			MainCanvas.actors[63].draw(0, 3, boxX,
					boxY, false, false);

			drawWrappedText(MainCanvas.nameTable[196], g, 117, originY + 120, 115,
					0xff00, 4533803, Graphics.BASELINE | Graphics.HCENTER, 0, 0,
					240, 320);
			break;
		}

		switch (animStepB) {
		case 0:
		case 1:
			// Up moves the cursor one row up. From the top row it shifts the window back 5 entries
			// instead, but never below 0.
			if (MainCanvas.isKeyHeld(1)) {
				if (animLimit <= 4) {
					scrollOffset2 = scrollOffset2 - 5 < 0 ? scrollOffset2
							: scrollOffset2 - 5;
				} else {
					animLimit = animLimit - 4 - 1 < 0 ? animLimit : animLimit
							- 4 - 1;
				}

				textScroll = 0;
				highlightLimit = 12;
				return;
			}
			if (MainCanvas.isKeyHeld(131072)) {
				textScroll = 0;

				compactCells();

				highlightLimit = 12;

				MainCanvas.setState(MainCanvas.prev_screenState);
				return;
			}
			// Right wraps 14 back to 10 and, on cell 14, advances the window by 5 only while the
			// result stays at most 6. In practice the window is either 0 or 5.
			if (MainCanvas.isKeyHeld(8)) {
				if (animLimit == 14) {
					scrollOffset2 = scrollOffset2 + 5 > 6 ? scrollOffset2
							: scrollOffset2 + 5;
				}
				animLimit = animLimit >= 14 ? 10 : animLimit + 1;
				textScroll = 0;
				highlightLimit = 12;
				return;
			}
			// Left wraps 0 to 4 and, on cell 0, moves the window back 5 when possible.
			if (MainCanvas.isKeyHeld(4)) {
				if (animLimit == 0) {
					scrollOffset2 = scrollOffset2 - 5 < 0 ? scrollOffset2
							: scrollOffset2 - 5;
				}
				animLimit = animLimit <= 0 ? 4 : animLimit - 1;
				textScroll = 0;
				highlightLimit = 12;
				return;
			}
			// Down moves the cursor one row down. From the bottom row it advances the window
			// instead, under the same limit of 6.
			if (MainCanvas.isKeyHeld(2)) {
				if (animLimit > 9) {
					scrollOffset2 = scrollOffset2 + 5 > 6 ? scrollOffset2
							: scrollOffset2 + 5;
				} else {
					animLimit = animLimit + 4 + 1 > 14 ? animLimit : animLimit + 4 + 1;
				}
				textScroll = 0;
				highlightLimit = 12;
				return;
			}
			// Only a cell with a positive count opens the quantity popup.
			if (MainCanvas.isKeyHeld(1114112)) {
				int itemType = cells[scrollOffset2 + animLimit] >> 8;
				if (itemType <= 0)
					return;

				animStepB = 2;
				return;
			}
			break;
		case 2:
			if (MainCanvas.isKeyHeld(4)) {
				amount = amount <= 1 ? 99 : amount - 1;
				return;
			}
			if (MainCanvas.isKeyHeld(8)) {
				amount = amount >= 99 ? 1 : amount + 1;
				return;
			}
			if (MainCanvas.isKeyHeld(1)) {
				// Up adds 10, but a result of 99 or more drops to the units digit: 93 becomes 3
				// and 89 becomes 9.
				amount = amount + 10 >= 99 ? amount % 10 : amount + 10;
				return;
			}
			if (MainCanvas.isKeyHeld(2)) {
				// Down subtracts 10 and adds 90 on underflow, so 5 becomes 95.
				amount = amount - 10 < 0 ? amount + 90 : amount - 10;
				return;
			}
			if (MainCanvas.isKeyHeld(1114112)) {
				// The price is taken only when gold covers it; otherwise phase 4 shows the message
				// and gold stays unchanged.
				if (gold >= animCounter) {
					gold -= animCounter;
					animStepB = 3;
					return;
				}
				animStepB = 4;
				return;
			}
			if (MainCanvas.isKeyHeld(131072)) {
				animStepB = animStepA;
				return;
			}
			break;
		case 3:
			if (MainCanvas.anyKeyPressed()) {
				animStepB = animStepA;

				// itemSlots is indexed directly by item id, because initCells stores id i at index
				// i. The bought quantity is added to the count bits above the low byte.
				int itemId = moveBuffer[scrollOffset2 + animLimit] & 255;
				MainCanvas.itemSlots[itemId] = MainCanvas.itemSlots[itemId]
						+ (amount << 8);

				amount = 1;
				return;
			}
			break;
		case 4:
			if (MainCanvas.anyKeyPressed()) {
				animStepB = animStepA;
				amount = 1;
			}
			break;
		}
	}

	/**
	 * Draws the main panel first, so the right panel and the grid drawn afterwards appear on top
	 * of it.
	 */
	private static void drawFooter(Graphics g) {
		drawMainPanel(g);
		drawRightPanel(g);
	}
}
