/*
 * Holds the game's shared static state and a few screen-level routines that the canvas runs each
 * frame. startShatter arms a transition, and drawShatter is then called once per frame until
 * transitionActive goes false. That transition is either black tile columns shrinking away from
 * right to left, or a message scrolling up over a black screen. setPendingScene records the state
 * to return to and switches to state 50, where drawPausePanel waits for a key and switches back.
 * initShake and updateShake nudge the camera for a few frames, and the two update methods rebuild
 * player and enemy battle stats from unit tables plus the bonus arrays kept here.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Every member is static, so one shared set of values serves all callers and the class is never
 * instantiated to hold state.
 */
public final class SaveManager implements TextTable, KeyListener {
    public static int scheduledEvent = 0;
    public static int titleFlag = 0;
    public static int stageNumber = 0;
    public static int sceneNumber = 0;
    public static int transitionParam = 0;
    /**
     * Bit field set by startShatter. Bit 4 picks the scrolling message (when a message is set)
     * instead of the tile grid, and bit 2 blacks out the screen behind that message.
     */
    private static int transitionFlags = 0;
    /**
     * Reset to 0 by startShatter whenever a new transition begins.
     */
    public static int transitionFrame = 0;
    /**
     * Set by startShatter and cleared by drawShatter or by the skip key when the transition ends.
     * A second non-restart call is ignored while this is true.
     */
    public static boolean transitionActive;
    private static int transitionValue = 0;
    /**
     * Vertical offset of the scrolling message. It drops by 2 each drawn frame from 0 and goes
     * back to 0 when the message ends.
     */
    private static int textScrollY = 0;
    /**
     * State drawPausePanel switches back to on resume. It is set to -1 once that happens.
     */
    public static int pendingScene;
    private static boolean bossAwake = false;
    /**
     * Starts at 15 and is put back to 0 when the pause panel resumes.
     */
    static int resumeTimer = 15;
    /**
     * Bit 1 lets the shake move cameraX, bit 2 lets it move cameraY.
     */
    private static int shakeAxes;
    private static int shakeAmplitude;
    private static int shakeDecay;
    private static int shakeDuration;
    /**
     * Bit 1 makes the X offset negative on even frames, bit 2 does the same for the Y offset.
     */
    private static int shakeInvert;
    /**
     * While positive, frames spend this counter instead of decaying the amplitude.
     */
    private static int shakeHoldFrames;
    private static int shakeFrame;
    /**
     * Amplitude decays only on frames whose count is a multiple of this value.
     */
    private static int shakeDecayInterval;
    /**
     * Eleven additions used by updateSpriteA. Indices 0 to 3 feed the derived stats, 4 and 5 the
     * two maximum values, and 6 to 10 base stats 2 to 6.
     */
    static int[] playerStatBonus = new int[11];
    /**
     * Same layout as playerStatBonus, read by updateSpriteB for the enemy.
     */
    static int[] enemyStatBonus = new int[11];
    static int cursorX;
    static int cursorY;
    static int cursorRow;
    static int cursorColumn;
    static int cursorPage;
    public static boolean enemyPresent = false;
    /**
     * Current size of each column of shatter tiles. One entry per column is shared by every row,
     * and 11 entries match the 240 / 24 + 1 columns drawShatter walks.
     */
    private static int[] tileWidths = new int[11];
    private static int[] tileHeights = new int[11];
    /**
     * Column shrinking fastest. It starts at 10, the rightmost column, so the sweep runs right to
     * left.
     */
    private static int leadTile = 10;
    private static int secondTile;
    /**
     * The assignment chain leaves secondTile at 9 and thirdTile at 8, the two columns to the left
     * of leadTile.
     */
    private static int thirdTile = (secondTile = 10 - 1) - 1;
    /**
     * Frames to wait before columns start shrinking. startShatter sets it to 3, and drawShatter
     * lowers it every frame.
     */
    private static byte transitionDelay = 0;
    static int menuSelection;
    static int menuScroll = 0;
    static int menuTimer = 0;
    static boolean menuOpen;
    static int menuState;
    static boolean showHud;
    static int offsetX;
    static int offsetY;
    static int scrollX;
    static int scrollY;
    static boolean scrolling;
    static int scrollStep;
    private static int[] itemOrder;
    private static int itemCount;
    static Image backgroundImage;
    static Image frameImage;
    static Image iconImage;
    static Image cursorImage;
    private static boolean needRedraw;
    private static boolean firstFrame;
    private static int blinkTimer;
    private static Image overlayImage;
    static boolean dialogOpen;
    static boolean inputEnabled;
    private static int dialogLine;
    private static int dialogLength;
    private static boolean dialogDone;
    private static int dialogSpeed;
    private static boolean autoAdvance;
    private static int talkerId;
    private static int talkerFace;
    private static int eventStep;
    private static int eventTimer;
    private static int eventTarget;
    private static int eventParam;
    private static boolean eventRunning;
    private static boolean eventWaiting;
    private static int popupX;
    private static int popupY;
    private static int popupWidth;
    private static int popupHeight;
    private static int popupTimer;
    private static int popupStyle;
    static boolean popupVisible;
    private static int popupPage;
    static boolean levelUp;
    private static boolean levelUpShown;
    private static byte[] rewardIds;
    private static byte[] rewardCounts;
    private static byte[] shopItemIds;
    private static byte[] shopPrices;
    static int menuItemHeight;
    private static int panelX;
    private static int panelY;
    private static int panelWidth;
    private static int panelHeight;
    private static int panelScroll;
    static int panelSelection;
    private static int panelRow;
    private static int panelColumn;
    private static int listX;
    private static int listY;
    private static int listIndex;
    private static boolean listDirty;
    private static int listTop;
    private static int listCount;
    private static int listCursor;
    private static int listTimer;
    private static int[] equipSlots;
    private static int equipCursor;
    private static int equipPage;
    static int[] playerBuffs;
    static int[] enemyBuffs;
    private static int gridColumns;
    private static int gridRows;
    private static int gridCursor;
    private static Sprite activeSprite;
    private static byte[] levelThresholds;
    static int[] unlockedSkills;
    static int[] unlockedItems;
    private static int[] scoreSteps;
    private static boolean musicOn;
    private static boolean soundOn;
    static int goldAmount;
    static int expAmount;
    private static int expGain;
    static boolean battleWon;
    private static int battleTurn;
    private static int battleTimer;
    private static int battleCursor;
    private static int battleSpeed;
    private static boolean attackPending;
    private static boolean defendPending;
    private static boolean escapePending;
    private static boolean playerTurn;
    private static int commandX;
    private static int commandY;
    static int commandIndex;
    private static int commandWidth;
    private static int commandHeight;
    private static int commandTimer;
    private static int damageValue;
    private static int damageX;
    private static int damageY;
    private static int damageTimer;
    private static int damageColor;
    private static int effectFrame;
    private static int effectLength;
    private static int[] skillCosts;
    private static int[] effectBuffer;
    private static int effectCount;
    static int effectIndex;
    private static int actionCode;
    private static int actionLevel;
    private static int actionStep;
    static boolean actionReady;
    private static int[] actionQueue;
    private static int queueHead;
    private static int queueTail;
    private static int queueTimer;
    private static int queueSize;
    private static int[] historyBuffer;
    private static int historyIndex;
    private static int historyCount;
    private static int historyTimer;
    static boolean historyEnabled;
    static short[] playerEquipBonus;
    static short[] enemyEquipBonus;
    private static int attackIndex;
    private static int defenseIndex;
    private static int speedIndex;
    private static int luckIndex;
    private static int spiritIndex;
    static int[] statLevels;
    static int[] statExp;
    private static int[] statCaps;
    static Image statusImage;
    static int statusFrame;
    private static int statusDelay;
    private static int statusTimer;
    private static boolean statusVisible;
    private static int comboCount;
    static int comboLimit;
    private static int comboTimer;
    private static int comboStep;
    private static int bonusScore;
    private static int bonusTimer;
    static int[] bonusTable;
    private static int[] slotItems;
    private static boolean slotsDirty;
    private static int[] slotCounts;
    private static boolean countsDirty;
    private static int[] slotFlags;
    private static boolean flagsDirty;
    static int luckyNumber;
    static int luckyCount;
    private static Image logoImage;
    private static int logoTimer;
    private static int screenWidth;
    private static int screenHeight;
    private static int[] jumpOffsets;
    private static int[] walkOffsets;
    private static int frameDelay;
    private static Font smallFont;
    private static int textWidth;
    private static int textHeight;
    static int textIndex;
    public static int messageType;
    public static int messageSpeaker;
    public static int messageIndex;
    static Image softKeyImage;
    static Image arrowImage;
    static Image selectImage;
    static Image backImage;
    private static int tickerX;
    private static int tickerLimit;
    private static int[][] textColors;
    public static int[] selection;
    private static boolean confirmShown;
    private static int sceneState;
    public static int sceneTimer;
    private static String titleText;
    private static String subtitleText;
    private static String hintText;
    private static String footerText;
    private static int scoreValue;
    private static int scoreTarget;
    private static int scoreTimer;
    private static boolean scoreSaved;
    private static int volumeLevel;
    private static int volumeStep;
    private static int volumeMax;
    private static String[] musicFiles;
    public static boolean musicEnabled;
    private static int musicIndex;
    private static Player musicPlayer;
    private static int loopCount;
    private static int musicTimer;
    private static boolean musicPaused;
    private static int saveSlot;
    public static String saveName;
    public static String[] saveNames;
    private static int[] saveStates;
    private static int saveVersion;
    private static boolean saveLoaded;
    private static int loadedSlot;
    private static int loadTimer;
    private static int loadStep;
    private static boolean loadDone;
    private static int[] difficultySteps;

    static {
        int[] frameTable = {244, 245, 247, 248, 250, 251, 253, 254, 256, 257, 259, 260, 262, 263, 265, 266, 268, 269,
                271, 272, 274, 274};
        menuOpen = false;
        menuState = 0;
        showHud = true;
        offsetX = 0;
        String[] commandLabels = {"\u653b", "\u6280", "\u7269", "\u9632", "\u9003", "\u6740"};
        offsetY = 0;
        scrollX = 0;
        scrollY = 0;
        scrolling = false;
        scrollStep = 0;
        itemOrder = new int[]{0, 1, 2, 3, 4, 5, 6};
        needRedraw = true;
        firstFrame = true;
        blinkTimer = 0;
        dialogOpen = false;
        inputEnabled = true;
        dialogLine = 0;
        dialogDone = false;
        dialogSpeed = 10;
        autoAdvance = false;
        talkerFace = 1;
        eventStep = 0;
        eventTimer = 0;
        eventTarget = 0;
        eventParam = 0;
        eventRunning = false;
        eventWaiting = false;
        popupX = 0;
        popupY = 0;
        popupWidth = 0;
        popupHeight = 0;
        popupTimer = 0;
        popupStyle = 0;
        popupVisible = false;
        popupPage = 1;
        levelUp = false;
        levelUpShown = false;
        rewardIds = new byte[]{10, 11, 12, 13, 14, 15, 16, 17, 18};
        rewardCounts = new byte[]{5, 3, 1, 5, 3, 1, 1, 1, 2};
        shopItemIds = new byte[]{5, 6, 7, 8, 9};
        shopPrices = new byte[]{17, 18, 19, 20, 22};
        menuItemHeight = 10;
        panelX = 17;
        panelY = 20;
        panelWidth = 186;
        panelHeight = 232;
        panelScroll = 0;
        panelSelection = 0;
        panelRow = 0;
        panelColumn = 0;
        // Placed relative to the panel origin, which gives 47 and 110.
        listX = panelX + 30;
        listY = panelY + 90;
        listIndex = 0;
        listDirty = true;
        listTop = 0;
        listCount = 0;
        listCursor = 0;
        listTimer = 0;
        equipSlots = new int[]{0, 0, 0, 0, 0};
        equipCursor = 0;
        equipPage = 0;
        playerBuffs = new int[]{0, 3, 1};
        enemyBuffs = new int[]{0, 1, 1};
        gridColumns = 10;
        gridRows = 10;
        gridCursor = 0;
        levelThresholds = new byte[]{1, 4, 8, 12, 16, 20, 24, 28, 32, 36};
        unlockedSkills = new int[]{1, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        unlockedItems = new int[]{1, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        scoreSteps = new int[]{100, 200, 400, 1000};
        musicOn = true;
        soundOn = true;
        goldAmount = 0;
        expAmount = 0;
        expGain = 0;
        battleWon = false;
        battleTurn = 0;
        battleTimer = 0;
        battleCursor = 0;
        battleSpeed = 1;
        playerTurn = true;
        int panelHeightCopy = panelHeight;
        commandX = 77;
        commandY = 22;
        commandIndex = 0;
        commandWidth = 22;
        commandHeight = 22;
        commandTimer = 0;
        effectFrame = 0;
        effectLength = 12;
        skillCosts = new int[]{10, 5, 0, 10, 0, 0, 2, 0, 5};
        effectBuffer = new int[40];
        effectCount = 0;
        effectIndex = 0;
        actionLevel = 1;
        actionStep = 1;
        actionReady = true;
        actionQueue = new int[20];
        queueHead = 0;
        queueTail = 1;
        historyBuffer = new int[20];
        historyIndex = 0;
        historyCount = 0;
        historyTimer = 0;
        historyEnabled = true;
        playerEquipBonus = new short[5];
        enemyEquipBonus = new short[5];
        attackIndex = 0;
        defenseIndex = 1;
        speedIndex = 2;
        luckIndex = 3;
        spiritIndex = 4;
        statLevels = new int[5];
        statExp = new int[5];
        statCaps = new int[]{1, 10, 15, 20, 30};
        statusFrame = 0;
        statusDelay = 20;
        statusTimer = 0;
        statusVisible = true;
        comboCount = 0;
        comboLimit = 10;
        comboTimer = 0;
        comboStep = 1;
        bonusTimer = 0;
        bonusTable = new int[5];
        slotItems = new int[9];
        slotsDirty = true;
        slotCounts = new int[9];
        countsDirty = true;
        slotFlags = new int[9];
        flagsDirty = true;
        // Offset from 108 by GameCanvas.randomInt(0, 9), so it varies per run.
        luckyNumber = 108 + GameCanvas.randomInt(0, 9);
        logoTimer = 0;
        // The shatter routines divide these by 10 and by the tile size, so 240 by 320 yields
        // 24-pixel tiles in a 14 by 11 grid.
        screenWidth = 240;
        screenHeight = 320;
        jumpOffsets = new int[]{16, 14, 5, 1, -3, -2, 2};
        int[] jumpCurve = {16, 12, 2, -8, -12};
        walkOffsets = new int[]{18, 15, -2, 0};
        frameDelay = 80;
        int[][] animationFrames = {{2, jumpOffsets[6], 0, jumpOffsets[6], 1, jumpOffsets[6], 500},
                {2, jumpOffsets[2], 0, jumpOffsets[2], 1, jumpOffsets[2], frameDelay},
                {2, jumpOffsets[1], 0, jumpOffsets[1], 1, jumpOffsets[1], frameDelay},
                {2, jumpOffsets[0], 0, jumpOffsets[0], 1, jumpOffsets[0], frameDelay, 2},
                {-1, walkOffsets[0], -1, walkOffsets[0], -1, walkOffsets[0], frameDelay},
                {-1, walkOffsets[0], 5, walkOffsets[0], -1, walkOffsets[0], frameDelay},
                {-1, walkOffsets[0], 5, walkOffsets[1], -1, walkOffsets[0], frameDelay},
                {-1, walkOffsets[0], 5, walkOffsets[2], -1, walkOffsets[0], frameDelay},
                {-1, walkOffsets[0], 5, walkOffsets[3], -1, walkOffsets[0], frameDelay},
                {-1, walkOffsets[0], 5, walkOffsets[0], -1, walkOffsets[0], frameDelay},
                {-1, walkOffsets[0], 5, walkOffsets[1], 5, walkOffsets[0], frameDelay, 1},
                {-1, walkOffsets[0], 5, walkOffsets[2], 5, walkOffsets[1], frameDelay},
                {5, walkOffsets[0], 5, walkOffsets[3], 5, walkOffsets[2], frameDelay},
                {5, walkOffsets[1], 5, walkOffsets[0], 5, walkOffsets[3], frameDelay},
                {5, walkOffsets[2], 5, walkOffsets[1], 5, walkOffsets[0], frameDelay},
                {5, walkOffsets[3], 5, walkOffsets[2], 5, walkOffsets[1], frameDelay},
                {5, walkOffsets[0], 5, walkOffsets[3], 5, walkOffsets[2], frameDelay},
                {5, walkOffsets[1], 5, walkOffsets[0], 5, walkOffsets[3], frameDelay},
                {5, walkOffsets[2], 2, jumpOffsets[0], 5, walkOffsets[0], frameDelay},
                {5, walkOffsets[3], 2, jumpOffsets[1], 5, walkOffsets[1], frameDelay},
                {5, walkOffsets[0], 2, jumpOffsets[2], 5, walkOffsets[2], frameDelay},
                {5, walkOffsets[1], 2, jumpOffsets[3], 5, walkOffsets[3], frameDelay},
                {5, walkOffsets[2], 2, jumpOffsets[4], 5, walkOffsets[0], frameDelay},
                {5, walkOffsets[3], 2, jumpOffsets[5], 5, walkOffsets[1], frameDelay},
                {3, jumpOffsets[0], 2, jumpOffsets[6], 5, walkOffsets[2], frameDelay},
                {3, jumpOffsets[1], 2, jumpOffsets[6], 5, walkOffsets[3], frameDelay},
                {3, jumpOffsets[2], 2, jumpOffsets[6], 5, walkOffsets[0], frameDelay},
                {3, jumpOffsets[3], 2, jumpOffsets[6], 5, walkOffsets[1], frameDelay},
                {3, jumpOffsets[4], 2, jumpOffsets[6], 5, walkOffsets[2], frameDelay},
                {3, jumpOffsets[5], 2, jumpOffsets[6], 5, walkOffsets[3], frameDelay},
                {4, jumpOffsets[0], 2, jumpOffsets[6], 3, jumpOffsets[6], frameDelay},
                {4, jumpOffsets[1], 2, jumpOffsets[6], 3, jumpOffsets[6], frameDelay},
                {4, jumpOffsets[2], 2, jumpOffsets[6], 3, jumpOffsets[6], frameDelay},
                {4, jumpOffsets[6], 2, jumpOffsets[6], 3, jumpOffsets[6], 1000}};
        int[] columnXs = {107, 160, 212};
        int[] rowXs = {88, 159, 231};
        // The MIDP constants 0, 0 and 8 are FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL.
        smallFont = Font.getFont(0, 0, 8);
        textIndex = 0;
        messageSpeaker = -1;
        messageIndex = -1;
        tickerX = -10;
        tickerLimit = 248;
        textColors = new int[][]{{16777215, 4533803}, {4533803, 65535}, {4533803, 16742208}, {16711680, 4734269},
                {16711680, 4533803}};
        selection = new int[2];
        confirmShown = false;
        sceneState = 0;
        sceneTimer = 0;
        scoreValue = 0;
        scoreTarget = 0;
        scoreTimer = 0;
        scoreSaved = false;
        volumeLevel = 0;
        volumeStep = 1;
        volumeMax = 10;
        // Paths of MIDI resources loaded from the application archive.
        musicFiles = new String[]{"/battle2.mid", "/town.mid", "/forest.mid", "/menu.mid", "/win.mid", "/lose.mid"};
        int volumeMaxCopy = volumeMax;
        loopCount = 3;
        musicTimer = 0;
        saveSlot = 0;
        saveNames = new String[9];
        // All nine save slots begin with state 2.
        saveStates = new int[]{2, 2, 2, 2, 2, 2, 2, 2, 2};
        saveVersion = 2;
        saveLoaded = false;
        loadedSlot = -1;
        loadTimer = 0;
        loadStep = 0;
        loadDone = false;
        difficultySteps = new int[]{3, 5, 7};
    }

    public static void startShatter(int flags, int param, int value, boolean restart) {
        // A restart clears the active flag so the call below replaces a running transition.
        // Without it, a call made during a transition changes nothing.
        if (restart) {
            transitionActive = false;
        }

        if (!transitionActive) {
            transitionFlags = flags;
            transitionFrame = 0;
            transitionParam = param;
            transitionActive = true;
            // 240 / 10 gives 24-pixel square tiles.
            int tileSize = screenWidth / 10;
            // refill the tile grid once the previous transition has fully shrunk it
            if (tileHeights[0] <= 0) {
                // The arrays start as zeros, so the very first call also takes this branch and
                // fills every column to 24.
                for (int i0 = 0; i0 < tileWidths.length; i0++) {
                    tileWidths[i0] = tileSize;
                    tileHeights[i0] = tileSize;
                }

                // Points the sweep back at columns 10, 9 and 8.
                thirdTile = (secondTile = (leadTile = tileWidths.length - 1) - 1) - 1;
            }

            // drawShatter draws the full grid for three frames before any column begins to shrink.
            transitionDelay = 3;
            transitionValue = value;
        }
    }

    public static void drawShatter(Graphics canvas, int frame) {
        // In render mode 2, or while scene state -2 is still counting down, nothing is drawn and
        // the transition does not advance.
        if (GameCanvas.renderMode == 2 || sceneState == -2 && sceneTimer > 0) {
            return;
        }

        // The shrinking grid is used unless a message is set and flag bit 4 asks for the scrolling
        // text instead.
        if (messageSpeaker == -1 || messageIndex < 0 || (transitionFlags & 4) == 0) {
            int tileSize = screenWidth / 10;
            Graphics canvas1 = canvas;
            canvas.setColor(0);
            // 320 / 24 + 1 = 14 rows and 240 / 24 + 1 = 11 columns, one extra so the grid reaches
            // past the screen edges.
            int rows = screenHeight / tileSize + 1;
            int columns = screenWidth / tileSize + 1;
            clipScreen(canvas1);
            for (int i0 = 0; i0 < rows; i0++) {
                for (int i3 = 0; i3 < columns; i3++) {
                    // Untouched tiles are plain squares. A shrunk tile is drawn rounded and kept
                    // centred in its 24 by 24 cell, so it closes toward the cell's middle.
                    if (tileWidths[i3] == tileSize) {
                        canvas1.fillRect(i3 * tileSize + tileSize / 2 - tileWidths[i3] / 2, i0 * tileSize + tileSize / 2 - tileHeights[i3] / 2, tileWidths[i3], tileHeights[i3]);
                    } else {
                        canvas1.fillRoundRect(i3 * tileSize + tileSize / 2 - tileWidths[i3] / 2, i0 * tileSize + tileSize / 2 - tileHeights[i3] / 2, tileWidths[i3], tileHeights[i3], 10, 10);
                    }
                }
            }

            // each column shrinks in turn, the next two following once the leading one is small enough
            if (transitionDelay <= 0) {
                // Tracing from 24, lead goes 18, 12, 6, 0. Second joins on the first step (18 <
                // 24) and third on the third step (6 < 12), so when lead reaches 0 the second
                // column is at 0 and the third at 12.
                tileWidths[leadTile] -= 6;
                tileHeights[leadTile] -= 6;

                if (tileWidths[leadTile] < 24) {
                    tileWidths[secondTile] -= 6;
                    tileHeights[secondTile] -= 6;
                }

                if (tileWidths[leadTile] < 12) {
                    tileWidths[thirdTile] -= 6;
                    tileHeights[thirdTile] -= 6;
                }

                if (tileWidths[leadTile] <= 0) {
                    // Moves all three pointers one column left. The branches below lower
                    // secondTile and thirdTile by one but never below 0, so column 0 keeps
                    // shrinking until it is empty.
                    leadTile--;
                    int next;
                    if (secondTile-- <= 0) {
                        next = 0;
                    } else {
                        next = secondTile;
                        secondTile = next - 1;
                    }

                    secondTile = next;
                    int after;
                    if (thirdTile-- <= 0) {
                        after = 0;
                    } else {
                        after = thirdTile;
                        thirdTile = after - 1;
                    }

                    thirdTile = after;
                }
            }

            // Counts down the start delay. It keeps falling after shrinking begins, and only the
            // <= 0 test above reads it.
            transitionDelay--;

            // Column 0 is the last to empty, so its height reaching 0 marks the end. Sizes are
            // restored for the next startShatter and the transition is cleared.
            if (tileHeights[0] <= 0) {
                for (int i0 = 0; i0 < tileWidths.length; i0++) {
                    tileWidths[i0] = tileSize;
                    tileHeights[i0] = tileSize;
                }

                thirdTile = (secondTile = (leadTile = tileWidths.length - 1) - 1) - 1;
                transitionActive = false;
            }

            return;
        }

        // Message mode draws over the whole 240 by 320 screen.
        canvas.setClip(0, 0, 240, 320);
        // Bit 2 paints the full screen black before the text is drawn.
        if ((transitionFlags & 2) != 0) {
            if ((transitionFlags & 24) != 0) {
                int value = transitionValue;
                if ((transitionFlags & 16) != 0) {
                    int param = transitionParam;
                } else {
                    int param = transitionParam;
                    int paramCopy = transitionParam;
                }
                int valueCopy = transitionValue;
            }

            fillColorRect(0, 0, 240, 320, 0, canvas);

            if (transitionParam >= 0 && transitionParam < 0) {
                transitionActive = false;
            }
        }

        int messageHeight = 0;

        if ((transitionFlags & 4) != 0 && transitionActive && messageSpeaker != -1 && messageIndex >= 0) {
            // The text starts at y 266 and rises as textScrollY falls. drawText's return value is
            // kept as the height of the drawn text.
            messageHeight = drawText(GameCanvas.messageTable[messageIndex], canvas, 120, 266 + textScrollY, 220, 16777215, 4533803, 17, 0, 0, 240, 320);
            // The prompt in the bottom-right corner appears only once the text has moved up by at
            // least its own height.
            if (textScrollY < -messageHeight) {
                drawText("继续", canvas, 235, 315, 220, 16777215, 4533803, 72, 0, 0, 240, 320);
            }
        }

        // Scrolls 2 pixels per frame and ends once the text has risen 266 plus its height. For
        // example, a 100-pixel message ends on frame 184, when the offset reaches -368.
        if ((textScrollY -= 2) < -(messageHeight + 266)) {
            transitionActive = false;
            textScrollY = 0;
        }

        // Key mask 131072 ends the message early, but only while the prompt is showing.
        if (GameCanvas.isKeyHeld(131072) && textScrollY < -messageHeight) {
            transitionActive = false;
            textScrollY = 0;
        }

        // Clears any pressed key so this frame's input is taken by the transition.
        if (GameCanvas.anyKeyPressed()) {
            GameCanvas.resetKeys();
        }
    }

    public static void setPendingScene(int scene) {
        // Scene 0 is ignored. Scene 50 is the pause state itself, so requesting it switches
        // screens without overwriting the state to return to.
        if (scene == 0) {
            return;
        }

        if (scene != 50) {
            pendingScene = scene;
        }

        // Music is stopped before the switch to state 50.
        stopMusic();
        GameCanvas.changeState(50);
    }

    public static void drawPausePanel(Graphics canvas) {
        // The panel is repainted black on every call, since it draws over whatever the previous
        // state left.
        canvas.setClip(0, 0, 240, 320);
        canvas.setColor(0);
        canvas.fillRect(0, 0, 240, 320);

        // 400 is Player.STARTED
        if (musicPlayer != null && musicPlayer.getState() == 400) {
            stopMusic();
        }

        drawText("游戏暂停|按确认键或5键继续", canvas, 120, 140, 240, 16777215, 4533803, 17, 0, 0, 240, 320);

        // Key mask 1048576 resumes play.
        if (GameCanvas.isKeyHeld(1048576)) {
            // Music is restarted with -1 only when a return state is recorded.
            if (pendingScene != 0) {
                playMusic(-1);
            }

            // Keys are cleared before switching so the same press is not read again by the resumed
            // state.
            GameCanvas.resetKeys();
            GameCanvas.changeState(pendingScene);
            // -1 marks that no return state is pending until setPendingScene records a new one.
            pendingScene = -1;
            resumeTimer = 0;
        }
    }

    public static void initShake(int axes, int amplitude, int decay, int duration, int invert, int hold, int interval) {
        // A new shake starts only once the previous one has died out (amplitude 0) or run past
        // frame 10. The values set give Y movement only, amplitude 1, decay 1 every 2 frames, a
        // 3-frame limit, and a negative Y sign on even frames.
        if (shakeFrame > 10 || shakeAmplitude == 0) {
            shakeAxes = 2;
            shakeAmplitude = 1;
            shakeDecay = 1;
            shakeDuration = 3;
            shakeInvert = 2;
            shakeHoldFrames = 0;
            shakeDecayInterval = 2;
            shakeFrame = 0;
        }
    }

    public static void updateShake() {
        if (shakeAmplitude <= 0) {
            return;
        }

        // Traced with the initShake values: on frame 0 the Y sign is -1 (bit 2, even frame), so
        // cameraY moves by -1. Decay then drops the amplitude to 0, and later calls return at
        // once.
        int i0 = shakeAmplitude;
        int i1 = shakeAmplitude;
        int i2 = 1;
        if ((shakeInvert & 1) != 0) {
            if (shakeFrame % 2 == 0) {
                i2 = -1;
            } else {
                i2 = 1;
            }
        }

        int i5 = 1;
        if ((shakeInvert & 2) != 0) {
            if (shakeFrame % 2 == 0) {
                i5 = -1;
            } else {
                i5 = 1;
            }
        }

        i0 *= i2;
        i1 *= i5;

        if ((shakeAxes & 1) != 0) {
            GameCanvas.cameraX += i0;
        }

        if ((shakeAxes & 2) != 0) {
            GameCanvas.cameraY += i1;
        }

        // Decay needs both no hold frames left and a frame count that is a multiple of the
        // interval. Any other frame lowers the hold counter, which can go below 0 on off-interval
        // frames.
        if (shakeHoldFrames <= 0 && shakeFrame % shakeDecayInterval == 0) {
            shakeAmplitude -= shakeDecay;
            if (shakeAmplitude < 0) {
                shakeAmplitude = 0;
            }
        } else {
            shakeHoldFrames--;
        }

        // Past shakeDuration frames the shake stops regardless of the remaining amplitude.
        if (++shakeFrame > shakeDuration) {
            shakeAmplitude = 0;
        }
    }

    static void updateSpriteA() {
        // Each unit owns an 8-entry row in unitHpTable. Because subtraction binds tighter than
        // shift, id - 1 << 3 is (id - 1) * 8, so unit 2's row starts at 8 and its column 2 is
        // index 10. Stats 2 to 6 are computed first because every value below is derived from
        // them.
        Battle.playerStats[2] = GameCanvas.unitHpTable[(Battle.playerUnitId - 1 << 3) + 2] + playerStatBonus[6] + playerEquipBonus[0];
        Battle.playerStats[3] = GameCanvas.unitHpTable[(Battle.playerUnitId - 1 << 3) + 3] + playerStatBonus[7] + playerEquipBonus[1];
        Battle.playerStats[4] = GameCanvas.unitHpTable[(Battle.playerUnitId - 1 << 3) + 4] + playerStatBonus[8] + playerEquipBonus[2];
        Battle.playerStats[5] = GameCanvas.unitHpTable[(Battle.playerUnitId - 1 << 3) + 5] + playerStatBonus[9] + playerEquipBonus[3];
        Battle.playerStats[6] = GameCanvas.unitHpTable[(Battle.playerUnitId - 1 << 3) + 6] + playerStatBonus[10] + playerEquipBonus[4];

        if (Battle.playerUnit != null && Battle.playerUnit.maxValues != null) {
            // The first maximum value is column 0 plus bonus 4 plus ten per point of stat 3. The
            // null checks leave maxValues untouched when there is no unit or array.
            Battle.playerUnit.maxValues[0] = GameCanvas.unitHpTable[Battle.playerUnitId - 1 << 3] + playerStatBonus[4] + Battle.playerStats[3] * 10;
        }

        if (Battle.playerUnit != null && Battle.playerUnit.maxValues != null) {
            // The second maximum value follows the same rule with column 1, bonus 5 and stat 4.
            Battle.playerUnit.maxValues[1] = GameCanvas.unitHpTable[(Battle.playerUnitId - 1 << 3) + 1] + playerStatBonus[5] + Battle.playerStats[4] * 10;
        }

        // With zero bonus and the initial playerBuffs[1] of 3, a stat 2 of 5 gives 5 * 10 + 3 =
        // 53.
        Battle.playerStats[0] = playerStatBonus[0] + Battle.playerStats[2] * 10 + playerBuffs[1];
        // Integer division drops remainders: a stat 6 of 19 adds only 1 to stats 7 and 8.
        Battle.playerStats[1] = playerStatBonus[1] + Battle.playerStats[5] / 2;
        Battle.playerStats[7] = playerStatBonus[2] + Battle.playerStats[6] / 10;
        Battle.playerStats[8] = playerStatBonus[3] + Battle.playerStats[6] / 10 + playerBuffs[2];
        // (id << 3) - 1 is the last entry, column 7, of the unit's row.
        Battle.playerRank = GameCanvas.unitHpTable[(Battle.playerUnitId << 3) - 1];
    }

    static void updateSpriteB() {
        // Without an enemy, the enemy stats keep whatever values they already had.
        if (!enemyPresent) {
            return;
        }

        // Same formulas as updateSpriteA, reading unitMpTable with the enemy bonus, equipment and
        // buff arrays. Stats 2 to 6 again come first since the rest depend on them.
        Battle.enemyStats[2] = GameCanvas.unitMpTable[(Battle.enemyUnitId - 1 << 3) + 2] + enemyStatBonus[6] + enemyEquipBonus[0];
        Battle.enemyStats[3] = GameCanvas.unitMpTable[(Battle.enemyUnitId - 1 << 3) + 3] + enemyStatBonus[7] + enemyEquipBonus[1];
        Battle.enemyStats[4] = GameCanvas.unitMpTable[(Battle.enemyUnitId - 1 << 3) + 4] + enemyStatBonus[8] + enemyEquipBonus[2];
        Battle.enemyStats[5] = GameCanvas.unitMpTable[(Battle.enemyUnitId - 1 << 3) + 5] + enemyStatBonus[9] + enemyEquipBonus[3];
        Battle.enemyStats[6] = GameCanvas.unitMpTable[(Battle.enemyUnitId - 1 << 3) + 6] + enemyStatBonus[10] + enemyEquipBonus[4];

        if (Battle.enemyUnit != null && Battle.enemyUnit.maxValues != null) {
            Battle.enemyUnit.maxValues[0] = GameCanvas.unitMpTable[Battle.enemyUnitId - 1 << 3] + enemyStatBonus[4] + Battle.enemyStats[3] * 10;
        }

        if (Battle.enemyUnit != null && Battle.enemyUnit.maxValues != null) {
            Battle.enemyUnit.maxValues[1] = GameCanvas.unitMpTable[(Battle.enemyUnitId - 1 << 3) + 1] + enemyStatBonus[5] + Battle.enemyStats[4] * 10;
        }

        Battle.enemyStats[0] = enemyStatBonus[0] + Battle.enemyStats[2] * 10 + enemyBuffs[1];
        Battle.enemyStats[1] = enemyStatBonus[1] + Battle.enemyStats[5] / 2;
        Battle.enemyStats[7] = enemyStatBonus[2] + Battle.enemyStats[6] / 10;
        Battle.enemyStats[8] = enemyStatBonus[3] + Battle.enemyStats[6] / 10 + enemyBuffs[2];
        // Column 7 of the enemy unit's row, at (id << 3) - 1.
        Battle.enemyRank = GameCanvas.unitMpTable[(Battle.enemyUnitId << 3) - 1];
    }
}
