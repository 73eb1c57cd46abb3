/*
 * Holds the shared static state of the battle screens and draws their full-screen overlays.
 * startTransition arms an overlay, and renderTransition, called once per frame, either scrolls a
 * caption from GameCanvas.messages upward or plays a wipe in which a grid of black tiles shrinks
 * column by column from the right; both clear transitionActive when done. setPendingScene and
 * drawPausedScreen form a pause round trip: music stops, the scene id is saved in pendingScene and it is
 * restored on a key press. startShake and updateShake run a short shake added to
 * GameCanvas.offsetX and offsetY, and updatePlayerOneStats and updatePlayerTwoStats rebuild each
 * fighter's Battle position arrays from GameCanvas slot tables plus per-stat adjustments.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Every member is static, so all callers share one copy of this state; most fields get their
 * starting values in the static initializer below.
 */
public final class BattleScreen implements Renderable, Drawable {
    public static int stageId = 0;
    public static int pageIndex = 0;
    public static int cursorCount = 0;
    public static int selectedSlot = 0;
    /**
     * Set from startTransition's fxValue and read by renderTransition when the 2 bit of transitionFlags is
     * set.
     */
    public static int transitionParam = 0;
    /**
     * Mode bits from startTransition: the 4 bit selects the scrolling caption (when lineIndex and
     * lastLineIndex are also set), and the 2 bit fills the screen under it.
     */
    private static int transitionFlags = 0;
    public static int transitionFrame = 0;
    /**
     * True while an overlay is running; startTransition drops new requests while it is set unless
     * asked to reset, and renderTransition clears it when the caption or wipe finishes.
     */
    public static boolean transitionActive;
    private static int transitionValue = 0;
    /**
     * Vertical scroll of the caption in pixels; starts at 0, drops by 2 each frame and is put back
     * to 0 when the caption ends.
     */
    private static int textScrollY = 0;
    /**
     * Holds the scene id that setPendingScene saves and drawPausedScreen returns to;
     * drawPausedScreen sets it to -1 after use.
     */
    public static int pendingScene;
    private static boolean pendingFlag = false;
    /**
     * Shake parameters, set by startShake and consumed by updateShake: shakeAxes and shakeSigns
     * are masks (value 1 for X, value 2 for Y), shakeTime counts calls, and the amplitude decays
     * every shakePeriod calls.
     */
    private static int shakeAxes;
    private static int shakeAmplitude;
    private static int shakeDecay;
    private static int shakeDuration;
    private static int shakeSigns;
    private static int shakeDelay;
    private static int shakeTime;
    private static int shakePeriod;
    /**
     * Eleven per-stat adjustments for the left fighter in updatePlayerOneStats: entries 0 to 3 feed
     * sprite1Pos 0, 1, 7 and 8, entries 4 and 5 the player's positions, and entries 6 to 10
     * sprite1Pos 2 to 6.
     */
    static int[] playerOneStatBonus = new int[11];
    /**
     * Same layout as playerOneStatBonus, applied to the right fighter in updatePlayerTwoStats.
     */
    static int[] playerTwoStatBonus = new int[11];
    static int currentHour;
    static int turnCount;
    static int roundCount;
    static int stageIndex;
    static int eventIndex;
    public static boolean twoPlayers = false;
    /**
     * Current tile size of each wipe column; 11 columns because a 320-pixel width cut into
     * 32-pixel tiles gives 10, plus one. A column at full size 32 draws as a plain square, a
     * smaller one as a rounded square.
     */
    private static int[] tileWidths = new int[11];
    private static int[] tileHeights = new int[11];
    /**
     * Columns being shrunk: tileHead is the rightmost, tileMid and tailIndex the next two to its
     * left. Field initializers run before the static block, so these start at 10, 9 and 8.
     */
    private static int tileHead = 10;
    private static int tileMid = 10 - 1;
    private static int tailIndex = tileMid - 1;
    /**
     * Frames the wipe holds fully black before any tile shrinks; set to 3 by startTransition and
     * decremented on every wipe frame.
     */
    private static byte waitFrames = 0;
    static int frame;
    static int topBarScroll = 0;
    static int scoreLimit = 0;
    static boolean dirty;
    static int animFrame2;
    static boolean awaitingConfirm;
    static int messageIndex;
    static int itemCount;
    static int fadeStep;
    static int dialogStep;
    static boolean confirmOpen;
    static int bannerY;
    private static int[] menuItems;
    private static int menuSelection;
    static Image panelImage;
    static Image iconImage;
    static Image cursorImage;
    static Image arrowImage;
    private static boolean initialized;
    private static boolean helpShown;
    private static int scrollOffset2;
    private static Image backgroundImage2;
    static boolean awaitingAction;
    static boolean continueSelected;
    private static int selectTimer;
    private static int selectCount;
    private static boolean menuLocked;
    private static int threshold;
    private static boolean hintVisible;
    private static int extraCount;
    private static int purchasedFlag;
    private static int bonusStep;
    private static int bonusLevel;
    private static int bonusCount;
    private static int bonusTimer;
    private static boolean popupOpen;
    private static boolean popupClosing;
    private static int popupX;
    private static int popupY;
    private static int popupWidth;
    private static int popupHeight;
    private static int popupTimer;
    private static int popupStep;
    static boolean hasPendingEvents;
    private static int secondPurchase;
    static boolean busy;
    private static boolean hasBonus;
    private static byte[] weaponCodes;
    private static byte[] weaponUses;
    private static byte[] armorCodes;
    private static byte[] ringCodes;
    static int levelCap;
    private static int panelX;
    private static int panelY;
    private static int panelWidth;
    private static int panelHeight;
    private static int panelScroll;
    static int panelIndex;
    private static int panelCursor;
    private static int panelTop;
    private static int listX;
    private static int listY;
    private static int listCursor;
    private static boolean listVisible;
    private static int listScroll;
    private static int listCount;
    private static int listFirst;
    private static int listLast;
    private static int[] listEntries;
    private static int entryTimer;
    private static int entryFrame;
    static int[] playerOneUpgrades;
    static int[] playerTwoUpgrades;
    private static int gaugeMax;
    private static int gaugeValue;
    private static int gaugeStep;
    private static GameObject gameObject;
    private static byte[] levelSteps;
    static int[] playerOneSkillLevels;
    static int[] playerTwoSkillLevels;
    private static int[] priceTable;
    private static boolean soundOn;
    private static boolean effectsOn;
    static int scoreLeft;
    static int scoreRight;
    private static int scoreTimer;
    static boolean scoreChanged;
    private static int resultTimer;
    private static int resultStep;
    private static int resultIndex;
    private static int resultPage;
    private static boolean resultShown;
    private static boolean resultWin;
    private static boolean resultLose;
    private static boolean resultReady;
    private static int boxX;
    private static int boxY;
    static int boxIndex;
    private static int boxWidth;
    private static int boxHeight;
    private static int boxScroll;
    private static int cellX;
    private static int cellY;
    private static int cellWidth;
    private static int cellHeight;
    private static int cellIndex;
    private static int gridOffset;
    private static int gridColumns;
    private static int[] itemStock;
    private static int[] inventory;
    private static int inventoryCount;
    static int inventoryCursor;
    private static int inventoryTop;
    private static int buyCount;
    private static int sellCount;
    static boolean shopOpen;
    private static int[] shopItems;
    private static int shopCursor;
    private static int shopPage;
    private static int shopTop;
    private static int shopCount;
    private static int[] skillList;
    private static int skillCursor;
    private static int skillTop;
    private static int skillCount;
    static boolean skillsEnabled;
    static short[] playerOneItemBoosts;
    static short[] playerTwoItemBoosts;
    private static int firstStat;
    private static int secondStat;
    private static int thirdStat;
    private static int fourthStat;
    private static int fifthStat;
    static int[] statBonusLeft;
    static int[] statBonusRight;
    private static int[] bonusThresholds;
    static Image portraitImage;
    static int portraitIndex;
    private static int messageDelay;
    private static int messageTimer;
    private static boolean messageVisible;
    private static int messageLine;
    static int messageSpeed;
    private static int messageChars;
    private static int messagePage;
    private static int messageCount;
    private static int messageStart;
    static int[] rewardItems;
    private static int[] leftHits;
    private static boolean leftHitsReady;
    private static int[] rightHits;
    private static boolean rightHitsReady;
    private static int[] sharedHits;
    private static boolean sharedHitsReady;
    static int randomBase;
    static int randomOffset;
    private static Image bufferImage;
    private static int bufferMode;
    /**
     * Screen size used by the overlays; startTransition and renderTransition derive the tile size
     * as screenWidth / 10.
     */
    private static int screenWidth;
    private static int screenHeight;
    private static int[] jumpOffsets;
    private static int[] bobOffsets;
    private static int frameDuration;
    private static Font smallFont;
    private static int textWidth;
    private static int textHeight;
    static int textLine;
    public static int selectedOption;
    public static int lineIndex;
    public static int lastLineIndex;
    static Image leftArrowImage;
    static Image rightArrowImage;
    static Image upArrowImage;
    static Image downArrowImage;
    private static int slideX;
    private static int slideY;
    /**
     * Pairs of 0xRRGGBB colors; the first pair equals the text and outline colors this class
     * passes to drawWrappedOutlinedText.
     */
    private static int[][] colorPairs;
    public static int[] cursorPos;
    private static boolean cursorBlink;
    private static int dialogType;
    public static int dialogState;
    private static String dialogTitle;
    private static String dialogText;
    private static String nextTitle;
    private static String nextText;
    private static int promptTimer;
    private static int promptIndex;
    private static int promptCount;
    private static boolean promptOpen;
    private static int musicState;
    private static int musicLoops;
    private static int musicVolume;
    private static String[] musicFiles;
    public static boolean musicEnabled;
    private static int currentTrack;
    private static Player musicPlayer;
    private static int volumeSteps;
    private static int volumeIndex;
    private static boolean musicPaused;
    private static int pauseTimer;
    public static String statusText;
    public static String[] nameList;
    private static int[] nameStates;
    private static int defaultNameState;
    private static boolean nameEditing;
    private static int nameCursor;
    private static int nameScroll;
    private static int nameTimer;
    private static boolean nameChanged;
    private static int[] speedLevels;

    static {
        int[] levelTable = {244, 245, 247, 248, 250, 251, 253, 254, 256, 257, 259, 260, 262, 263, 265, 266, 268, 269,
                271, 272, 274, 274};
        dirty = false;
        animFrame2 = 0;
        awaitingConfirm = true;
        messageIndex = 0;
        String[] commandLabels = {"\u653b", "\u6280", "\u7269", "\u9632", "\u9003", "\u6740"};
        itemCount = 0;
        fadeStep = 0;
        dialogStep = 0;
        confirmOpen = false;
        bannerY = 0;
        menuItems = new int[]{0, 1, 2, 3, 4, 5, 6};
        initialized = true;
        helpShown = true;
        scrollOffset2 = 0;
        awaitingAction = false;
        continueSelected = true;
        selectTimer = 0;
        menuLocked = false;
        threshold = 10;
        hintVisible = false;
        purchasedFlag = 1;
        bonusStep = 0;
        bonusLevel = 0;
        bonusCount = 0;
        bonusTimer = 0;
        popupOpen = false;
        popupClosing = false;
        popupX = 0;
        popupY = 0;
        popupWidth = 0;
        popupHeight = 0;
        popupTimer = 0;
        popupStep = 0;
        hasPendingEvents = false;
        secondPurchase = 1;
        busy = false;
        hasBonus = false;
        weaponCodes = new byte[]{10, 11, 12, 13, 14, 15, 16, 17, 18};
        weaponUses = new byte[]{5, 3, 1, 5, 3, 1, 1, 1, 2};
        armorCodes = new byte[]{5, 6, 7, 8, 9};
        ringCodes = new byte[]{17, 18, 19, 20, 22};
        levelCap = 10;
        panelX = 57;
        panelY = -5;
        panelWidth = 186;
        panelHeight = 232;
        panelScroll = 0;
        panelIndex = 0;
        panelCursor = 0;
        panelTop = 0;
        // Derived from the panel origin: listX is 57 + 30 = 87 and listY is -5 + 90 = 85.
        listX = panelX + 30;
        listY = panelY + 90;
        listCursor = 0;
        listVisible = true;
        listScroll = 0;
        listCount = 0;
        listFirst = 0;
        listLast = 0;
        listEntries = new int[]{0, 0, 0, 0, 0};
        entryTimer = 0;
        entryFrame = 0;
        playerOneUpgrades = new int[]{0, 3, 1};
        playerTwoUpgrades = new int[]{0, 1, 1};
        gaugeMax = 10;
        gaugeValue = 10;
        gaugeStep = 0;
        levelSteps = new byte[]{1, 4, 8, 12, 16, 20, 24, 28, 32, 36};
        playerOneSkillLevels = new int[]{1, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        playerTwoSkillLevels = new int[]{1, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        priceTable = new int[]{100, 200, 400, 1000};
        soundOn = true;
        effectsOn = true;
        scoreLeft = 0;
        scoreRight = 0;
        scoreTimer = 0;
        scoreChanged = false;
        resultTimer = 0;
        resultStep = 0;
        resultIndex = 0;
        resultPage = 1;
        resultReady = true;
        boxX = 77;
        boxY = 22;
        boxIndex = 0;
        boxWidth = 22;
        boxHeight = 22;
        boxScroll = 0;
        gridOffset = 0;
        gridColumns = 12;
        itemStock = new int[]{10, 5, 0, 10, 0, 0, 2, 0, 5};
        inventory = new int[40];
        inventoryCount = 0;
        inventoryCursor = 0;
        buyCount = 1;
        sellCount = 1;
        shopOpen = true;
        shopItems = new int[20];
        shopCursor = 0;
        shopPage = 1;
        skillList = new int[20];
        skillCursor = 0;
        skillTop = 0;
        skillCount = 0;
        skillsEnabled = true;
        playerOneItemBoosts = new short[5];
        playerTwoItemBoosts = new short[5];
        firstStat = 0;
        secondStat = 1;
        thirdStat = 2;
        fourthStat = 3;
        fifthStat = 4;
        statBonusLeft = new int[5];
        statBonusRight = new int[5];
        bonusThresholds = new int[]{1, 10, 15, 20, 30};
        portraitIndex = 0;
        messageDelay = 20;
        messageTimer = 0;
        messageVisible = true;
        messageLine = 0;
        messageSpeed = 10;
        messageChars = 0;
        messagePage = 1;
        messageStart = 0;
        rewardItems = new int[5];
        leftHits = new int[9];
        leftHitsReady = true;
        rightHits = new int[9];
        rightHitsReady = true;
        sharedHits = new int[9];
        sharedHitsReady = true;
        randomBase = 108 + GameCanvas.randomInt(0, 9);
        bufferMode = 0;
        // With these values the overlays use 32-pixel tiles in a grid of 11 columns by 8 rows.
        screenWidth = 320;
        screenHeight = 240;
        jumpOffsets = new int[]{16, 14, 5, 1, -3, -2, 2};
        int[] offsetTable = {16, 12, 2, -8, -12};
        bobOffsets = new int[]{18, 15, -2, 0};
        frameDuration = 80;
        int[][] jumpFrames = {{2, jumpOffsets[6], 0, jumpOffsets[6], 1, jumpOffsets[6], 500},
                {2, jumpOffsets[2], 0, jumpOffsets[2], 1, jumpOffsets[2], frameDuration},
                {2, jumpOffsets[1], 0, jumpOffsets[1], 1, jumpOffsets[1], frameDuration},
                {2, jumpOffsets[0], 0, jumpOffsets[0], 1, jumpOffsets[0], frameDuration, 2},
                {-1, bobOffsets[0], -1, bobOffsets[0], -1, bobOffsets[0], frameDuration},
                {-1, bobOffsets[0], 5, bobOffsets[0], -1, bobOffsets[0], frameDuration},
                {-1, bobOffsets[0], 5, bobOffsets[1], -1, bobOffsets[0], frameDuration},
                {-1, bobOffsets[0], 5, bobOffsets[2], -1, bobOffsets[0], frameDuration},
                {-1, bobOffsets[0], 5, bobOffsets[3], -1, bobOffsets[0], frameDuration},
                {-1, bobOffsets[0], 5, bobOffsets[0], -1, bobOffsets[0], frameDuration},
                {-1, bobOffsets[0], 5, bobOffsets[1], 5, bobOffsets[0], frameDuration, 1},
                {-1, bobOffsets[0], 5, bobOffsets[2], 5, bobOffsets[1], frameDuration},
                {5, bobOffsets[0], 5, bobOffsets[3], 5, bobOffsets[2], frameDuration},
                {5, bobOffsets[1], 5, bobOffsets[0], 5, bobOffsets[3], frameDuration},
                {5, bobOffsets[2], 5, bobOffsets[1], 5, bobOffsets[0], frameDuration},
                {5, bobOffsets[3], 5, bobOffsets[2], 5, bobOffsets[1], frameDuration},
                {5, bobOffsets[0], 5, bobOffsets[3], 5, bobOffsets[2], frameDuration},
                {5, bobOffsets[1], 5, bobOffsets[0], 5, bobOffsets[3], frameDuration},
                {5, bobOffsets[2], 2, jumpOffsets[0], 5, bobOffsets[0], frameDuration},
                {5, bobOffsets[3], 2, jumpOffsets[1], 5, bobOffsets[1], frameDuration},
                {5, bobOffsets[0], 2, jumpOffsets[2], 5, bobOffsets[2], frameDuration},
                {5, bobOffsets[1], 2, jumpOffsets[3], 5, bobOffsets[3], frameDuration},
                {5, bobOffsets[2], 2, jumpOffsets[4], 5, bobOffsets[0], frameDuration},
                {5, bobOffsets[3], 2, jumpOffsets[5], 5, bobOffsets[1], frameDuration},
                {3, jumpOffsets[0], 2, jumpOffsets[6], 5, bobOffsets[2], frameDuration},
                {3, jumpOffsets[1], 2, jumpOffsets[6], 5, bobOffsets[3], frameDuration},
                {3, jumpOffsets[2], 2, jumpOffsets[6], 5, bobOffsets[0], frameDuration},
                {3, jumpOffsets[3], 2, jumpOffsets[6], 5, bobOffsets[1], frameDuration},
                {3, jumpOffsets[4], 2, jumpOffsets[6], 5, bobOffsets[2], frameDuration},
                {3, jumpOffsets[5], 2, jumpOffsets[6], 5, bobOffsets[3], frameDuration},
                {4, jumpOffsets[0], 2, jumpOffsets[6], 3, jumpOffsets[6], frameDuration},
                {4, jumpOffsets[1], 2, jumpOffsets[6], 3, jumpOffsets[6], frameDuration},
                {4, jumpOffsets[2], 2, jumpOffsets[6], 3, jumpOffsets[6], frameDuration},
                {4, jumpOffsets[6], 2, jumpOffsets[6], 3, jumpOffsets[6], 1000}};
        int[] columnXs = {107, 160, 212};
        int[] columnYs = {88, 159, 231};
        // System face, plain style, small size, given as the MIDP Font constants 0, 0 and 8.
        smallFont = Font.getFont(0, 0, 8);
        textLine = 0;
        lineIndex = -1;
        lastLineIndex = -1;
        slideX = -10;
        slideY = 168;
        colorPairs = new int[][]{{16777215, 4533803}, {4533803, 65535}, {4533803, 16742208}, {16711680, 4734269},
                {16711680, 4533803}};
        cursorPos = new int[2];
        cursorBlink = false;
        dialogType = 0;
        dialogState = 0;
        promptTimer = 0;
        promptIndex = 0;
        promptCount = 0;
        promptOpen = false;
        musicState = 0;
        musicLoops = 1;
        musicVolume = 10;
        musicFiles = new String[]{"/battle2.mid", "/town.mid", "/forest.mid", "/menu.mid", "/win.mid", "/lose.mid"};
        volumeSteps = 3;
        volumeIndex = 0;
        pauseTimer = 0;
        nameList = new String[9];
        // Nine entries to match the nine slots of nameList, each starting at defaultNameState's
        // value 2.
        nameStates = new int[]{2, 2, 2, 2, 2, 2, 2, 2, 2};
        defaultNameState = 2;
        nameEditing = false;
        nameCursor = -1;
        nameScroll = 0;
        nameTimer = 0;
        nameChanged = false;
        speedLevels = new int[]{3, 5, 7};
    }

    /**
     * Arms an overlay for renderTransition. A call while one is running is dropped unless resetAll
     * is true, which lets the new one replace it. Tiles are refilled only when column 0 is empty,
     * which holds before the first overlay and after every finished wipe, so a restart in mid wipe
     * carries on from the current tile sizes.
     */
    public static void startTransition(int mode, int fxValue, int argValue, boolean resetAll) {
        if (resetAll) {
            transitionActive = false;
        }
        if (transitionActive) {
            return;
        }
        transitionFlags = mode;
        transitionFrame = 0;
        transitionParam = fxValue;
        transitionActive = true;
        // Tile edge: 320 / 10 = 32 pixels.
        int size = screenWidth / 10;
        if (tileHeights[0] <= 0) {
            for (int i = 0; i < tileWidths.length; i++) {
                tileWidths[i] = size;
                tileHeights[i] = size;
            }
            tileHead = tileWidths.length - 1;
            tileMid = tileHead - 1;
            tailIndex = tileMid - 1;
        }
        // Three frames of full black before tiles start shrinking; this also resets the count,
        // which an earlier wipe leaves negative.
        waitFrames = 3;
        transitionValue = argValue;
    }

    /**
     * Draws one frame of the active overlay and advances it, so it must be called every frame
     * while transitionActive is set. Progress is counted per call: the caption moves 2 pixels and the wipe
     * shrinks tiles by 6 pixels per call.
     */
    public static void renderTransition(Graphics graphics, int frameDelta) {
        // Nothing is drawn or advanced while GameCanvas.gameState is 2, or while dialogType is -2
        // with a positive dialogState.
        if (GameCanvas.gameState != 2 && (dialogType != -2 || dialogState <= 0)) {
            // Caption mode needs a message index in lastLineIndex, a lineIndex other than -1 and
            // the 4 bit of transitionFlags; otherwise the tile wipe below runs.
            if (lineIndex != -1 && lastLineIndex >= 0 && (transitionFlags & 4) != 0) {
                graphics.setClip(0, 0, 320, 240);
                if ((transitionFlags & 2) != 0) {
                    // fillColorRect covers the full 320 by 240 area with color 0 before the
                    // caption is drawn on top.
                    fillColorRect(0, 0, 320, 240, 0, graphics);
                    if (transitionParam >= 0 && transitionParam < 0) {
                        transitionActive = false;
                    }
                }
                int textSize = 0;
                if ((transitionFlags & 4) != 0 && transitionActive && lineIndex != -1 && lastLineIndex >= 0) {
                    // Starts 200 pixels down at the horizontal centre and climbs as textScrollY
                    // falls; the returned size of the wrapped text drives the timing below, and
                    // stays 0 if the text is not drawn.
                    textSize = drawWrappedOutlinedText(GameCanvas.messages[lastLineIndex], graphics, 160, 200 + textScrollY,
                            300, 16777215, 4533803, 17, 0, 0, 320, 240);
                    // The second prompt appears only once the text has moved up by more than its
                    // own size.
                    if (textScrollY < -textSize) {
                        drawWrappedOutlinedText("\u7ee7\u7eed", graphics, 315, 235, 300, 16777215, 4533803, 72, 0, 0,
                                320, 240);
                    }
                }
                // Example: with a size of 100 the prompt shows once textScrollY reaches -102 (51
                // frames), and the caption ends by itself when it passes -300, at -302 after 151
                // frames.
                if ((textScrollY -= 2) < -(textSize + 200)) {
                    transitionActive = false;
                    textScrollY = 0;
                }
                // Key 131072 ends the caption early, but only once the prompt is showing.
                if (GameCanvas.keyHeld(131072) && textScrollY < -textSize) {
                    transitionActive = false;
                    textScrollY = 0;
                }
                // Swallows any remaining input so key presses during the caption do not reach the
                // screen underneath.
                if (GameCanvas.hasInput()) {
                    GameCanvas.consumeInput();
                }
                // Caption mode returns here, so it never touches the tile wipe state.
                return;
            }
            int size = screenWidth / 10;
            graphics.setColor(0);
            // 240 / 32 + 1 = 8 rows and 320 / 32 + 1 = 11 columns, so each column index matches an
            // entry in tileWidths.
            int rows = screenHeight / size + 1;
            int cols = screenWidth / size + 1;
            clipToScreen(graphics);
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < cols; col++) {
                    // Each tile is centred in its 32-pixel cell, so a shrinking tile closes
                    // towards the cell centre; all rows of a column share one size.
                    if (tileWidths[col] == size) {
                        graphics.fillRect(col * size + size / 2 - tileWidths[col] / 2,
                                row * size + size / 2 - tileHeights[col] / 2,
                                tileWidths[col], tileHeights[col]);
                    } else {
                        graphics.fillRoundRect(col * size + size / 2 - tileWidths[col] / 2,
                                row * size + size / 2 - tileHeights[col] / 2,
                                tileWidths[col], tileHeights[col], 10, 10);
                    }
                }
            }
            // Shrinks the tile columns from the right, up to three at once.
            if (waitFrames <= 0) {
                // The head column loses 6 pixels per frame. Its left neighbour starts once the
                // head falls below 24 (after two steps: 32, 26, 20), and the third column starts
                // once the head falls below 12 (after four steps, at 8).
                tileWidths[tileHead] -= 6;
                tileHeights[tileHead] -= 6;
                if (tileWidths[tileHead] < 24) {
                    tileWidths[tileMid] -= 6;
                    tileHeights[tileMid] -= 6;
                }
                if (tileWidths[tileHead] < 12) {
                    tileWidths[tailIndex] -= 6;
                    tileHeights[tailIndex] -= 6;
                }
                // When the head column is gone, the window moves one column left. Each of the two
                // updates below leaves the index one below its old value, held at 0: the test uses
                // the old value, and the second decrement is overwritten by the assignment.
                if (tileWidths[tileHead] <= 0) {
                    tileHead--;
                    tileMid = tileMid-- <= 0 ? 0 : tileMid--;
                    tailIndex = tailIndex-- <= 0 ? 0 : tailIndex--;
                }
            }
            // Counts down even while shrinking, so waitFrames goes negative during a wipe until
            // startTransition sets it again.
            waitFrames = (byte) (waitFrames - 1);
            // The wipe ends when column 0 is empty: tiles and indices go back to their full-size
            // start for the next startTransition, and transitionActive is cleared.
            if (tileHeights[0] <= 0) {
                for (int i = 0; i < tileWidths.length; i++) {
                    tileWidths[i] = size;
                    tileHeights[i] = size;
                }
                tileHead = tileWidths.length - 1;
                tileMid = tileHead - 1;
                tailIndex = tileMid - 1;
                transitionActive = false;
            }
        }
    }

    /**
     * Enters scene 50. A scene of zero does nothing; any other value except 50 is saved in pendingScene
     * as the scene to return to, while 50 keeps the scene saved earlier.
     */
    public static void setPendingScene(int scene) {
        if (scene == 0) {
            return;
        }
        if (scene != 50) {
            pendingScene = scene;
        }
        // Music is stopped before the scene changes.
        stopMusic();
        GameCanvas.setScene(50);
    }

    /**
     * Drawn each frame while paused: a black screen with a centred message.
     */
    public static void drawPausedScreen(Graphics graphics) {
        graphics.setClip(0, 0, 320, 240);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 320, 240);
        // Stops the music if the player reports state 400, so it stays silent while this screen
        // shows.
        if (musicPlayer != null && musicPlayer.getState() == 400) {
            stopMusic();
        }
        drawWrappedOutlinedText("\u6e38\u620f\u6682\u505c|\u6309\u786e\u8ba4\u952e\u62165\u952e\u7ee7\u7eed", graphics, 160, 100, 320,
                16777215, 4533803, 17, 0, 0, 320, 240);
        // Key 1048576 resumes. Music restarts through playTrack(-1) unless the saved scene is 0,
        // and input is consumed so the same press is not seen by the restored scene. pendingScene is then
        // cleared to -1.
        if (GameCanvas.keyHeld(1048576)) {
            if (pendingScene != 0) {
                playTrack(-1);
            }
            GameCanvas.consumeInput();
            GameCanvas.setScene(pendingScene);
            pendingScene = -1;
        }
    }

    /**
     * Starts a shake only when none is running (amplitude 0) or the current one has run for more
     * than 10 calls; otherwise the call changes nothing.
     */
    public static void startShake(int axes, int amplitude, int decay, int duration, int signs, int delay, int period) {
        if (shakeTime > 10 || shakeAmplitude == 0) {
            // Fixed shake: shakeAxes and shakeSigns of 2 move only the Y axis and flip its sign on
            // even calls. The amplitude is 1 with decay 1 and period 2, for at most 3 calls.
            shakeAxes = 2;
            shakeAmplitude = 1;
            shakeDecay = 1;
            shakeDuration = 3;
            shakeSigns = 2;
            shakeDelay = 0;
            shakePeriod = 2;
            shakeTime = 0;
        }
    }

    /**
     * Applies one shake step per call. Trace with startShake's values: on the first call
     * shakeTime is 0, so offsetY gains -1. Since 0 % 2 is 0 and there is no delay, the amplitude
     * drops by 1 to 0, and the next call returns at once, giving a single one-pixel jolt.
     */
    public static void updateShake() {
        if (shakeAmplitude <= 0) {
            return;
        }
        // A set sign bit makes the offset negative on even values of shakeTime, so the shake
        // alternates direction.
        int offsetX = shakeAmplitude * ((shakeSigns & 1) != 0 && shakeTime % 2 == 0 ? -1 : 1);
        int offsetY = shakeAmplitude * ((shakeSigns & 2) != 0 && shakeTime % 2 == 0 ? -1 : 1);
        if ((shakeAxes & 1) != 0) {
            GameCanvas.offsetX += offsetX;
        }
        if ((shakeAxes & 2) != 0) {
            GameCanvas.offsetY += offsetY;
        }
        // The amplitude decays only on calls where shakeTime is a multiple of shakePeriod and the
        // delay has run out; other calls count the delay down instead. The amplitude is held at 0,
        // never negative.
        if (shakeDelay > 0 || shakeTime % shakePeriod != 0) {
            shakeDelay--;
        } else if ((shakeAmplitude -= shakeDecay) < 0) {
            shakeAmplitude = 0;
        }
        shakeTime++;
        // shakeDuration is a hard limit on the number of calls, whatever amplitude remains.
        if (shakeTime > shakeDuration) {
            shakeAmplitude = 0;
        }
    }

    /**
     * Rebuilds the left fighter's values for its current slot. GameCanvas.positionsLeft holds
     * eight ints per slot and slotIndex1 counts from 1, so the slot's block starts at (slotIndex1
     * - 1) * 8; for slot 2 the entries are 8 to 15.
     */
    static void updatePlayerOneStats() {
        // Block entries 2 to 6, plus their playerOneStatBonus and playerOneItemBoosts adjustments, give
        // sprite1Pos 2 to 6. These must be set first because the lines below derive from them.
        Battle.sprite1Pos[2] = GameCanvas.positionsLeft[(Battle.slotIndex1 - 1 << 3) + 2] + playerOneStatBonus[6] + playerOneItemBoosts[0];
        Battle.sprite1Pos[3] = GameCanvas.positionsLeft[(Battle.slotIndex1 - 1 << 3) + 3] + playerOneStatBonus[7] + playerOneItemBoosts[1];
        Battle.sprite1Pos[4] = GameCanvas.positionsLeft[(Battle.slotIndex1 - 1 << 3) + 4] + playerOneStatBonus[8] + playerOneItemBoosts[2];
        Battle.sprite1Pos[5] = GameCanvas.positionsLeft[(Battle.slotIndex1 - 1 << 3) + 5] + playerOneStatBonus[9] + playerOneItemBoosts[3];
        Battle.sprite1Pos[6] = GameCanvas.positionsLeft[(Battle.slotIndex1 - 1 << 3) + 6] + playerOneStatBonus[10] + playerOneItemBoosts[4];
        // positions 0 and 1 take block entries 0 and 1 plus ten times sprite1Pos 3 and 4; they are
        // skipped when the player or its array is absent.
        if (Battle.playerOne != null && Battle.playerOne.positions != null) {
            Battle.playerOne.positions[0] = GameCanvas.positionsLeft[Battle.slotIndex1 - 1 << 3] + playerOneStatBonus[4] + Battle.sprite1Pos[3] * 10;
        }
        if (Battle.playerOne != null && Battle.playerOne.positions != null) {
            Battle.playerOne.positions[1] = GameCanvas.positionsLeft[(Battle.slotIndex1 - 1 << 3) + 1] + playerOneStatBonus[5] + Battle.sprite1Pos[4] * 10;
        }
        // The remaining values come from the ones above with integer division. For example,
        // sprite1Pos 5 of 25 adds 12 to sprite1Pos 1, and sprite1Pos 6 of 37 adds 3 to both 7 and
        // 8. playerOneUpgrades entries 1 and 2 add fixed amounts, 3 and 1 by default.
        Battle.sprite1Pos[0] = playerOneStatBonus[0] + Battle.sprite1Pos[2] * 10 + playerOneUpgrades[1];
        Battle.sprite1Pos[1] = playerOneStatBonus[1] + Battle.sprite1Pos[5] / 2;
        Battle.sprite1Pos[7] = playerOneStatBonus[2] + Battle.sprite1Pos[6] / 10;
        Battle.sprite1Pos[8] = playerOneStatBonus[3] + Battle.sprite1Pos[6] / 10 + playerOneUpgrades[2];
        // (slotIndex1 << 3) - 1 is the last entry, 7, of the slot's block: 15 for slot 2.
        Battle.leftSpeed = GameCanvas.positionsLeft[(Battle.slotIndex1 << 3) - 1];
    }

    /**
     * Mirrors updatePlayerOneStats for the right fighter, using positionsRight, playerTwoStatBonus,
     * playerTwoItemBoosts and playerTwoUpgrades; it does nothing unless twoPlayers is set.
     */
    static void updatePlayerTwoStats() {
        if (!twoPlayers) {
            return;
        }
        Battle.sprite2Pos[2] = GameCanvas.positionsRight[(Battle.slotIndex2 - 1 << 3) + 2] + playerTwoStatBonus[6] + playerTwoItemBoosts[0];
        Battle.sprite2Pos[3] = GameCanvas.positionsRight[(Battle.slotIndex2 - 1 << 3) + 3] + playerTwoStatBonus[7] + playerTwoItemBoosts[1];
        Battle.sprite2Pos[4] = GameCanvas.positionsRight[(Battle.slotIndex2 - 1 << 3) + 4] + playerTwoStatBonus[8] + playerTwoItemBoosts[2];
        Battle.sprite2Pos[5] = GameCanvas.positionsRight[(Battle.slotIndex2 - 1 << 3) + 5] + playerTwoStatBonus[9] + playerTwoItemBoosts[3];
        Battle.sprite2Pos[6] = GameCanvas.positionsRight[(Battle.slotIndex2 - 1 << 3) + 6] + playerTwoStatBonus[10] + playerTwoItemBoosts[4];
        if (Battle.playerTwo != null && Battle.playerTwo.positions != null) {
            Battle.playerTwo.positions[0] = GameCanvas.positionsRight[Battle.slotIndex2 - 1 << 3] + playerTwoStatBonus[4] + Battle.sprite2Pos[3] * 10;
        }
        if (Battle.playerTwo != null && Battle.playerTwo.positions != null) {
            Battle.playerTwo.positions[1] = GameCanvas.positionsRight[(Battle.slotIndex2 - 1 << 3) + 1] + playerTwoStatBonus[5] + Battle.sprite2Pos[4] * 10;
        }
        // playerTwoUpgrades entries 1 and 2 play the part of playerOneUpgrades here and default to 1 and 1.
        Battle.sprite2Pos[0] = playerTwoStatBonus[0] + Battle.sprite2Pos[2] * 10 + playerTwoUpgrades[1];
        Battle.sprite2Pos[1] = playerTwoStatBonus[1] + Battle.sprite2Pos[5] / 2;
        Battle.sprite2Pos[7] = playerTwoStatBonus[2] + Battle.sprite2Pos[6] / 10;
        Battle.sprite2Pos[8] = playerTwoStatBonus[3] + Battle.sprite2Pos[6] / 10 + playerTwoUpgrades[2];
        // Speed comes from entry 7 of the right slot's block, as on the left side.
        Battle.rightSpeed = GameCanvas.positionsRight[(Battle.slotIndex2 << 3) - 1];
    }

}
