/*
 * Holds the game's shared static state and a few screen-level routines that the canvas runs each
 * frame. startShatter arms a transition, and drawShatter is then called once per frame until
 * transitionActive goes false. That transition is either black tile columns shrinking away from
 * right to left, or a message scrolling up over a black screen. setPendingScene records the state
 * to return to and switches to state 50, where drawPausePanel waits for a key and switches back.
 * initShake and updateShake nudge the camera for a few frames, and the two update methods rebuild
 * hero and partner battle stats from unit tables plus the bonus arrays kept here.
 */
import com.nokia.mid.ui.DirectUtils;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Every member is static, so one shared set of values serves all callers and the class is never
 * instantiated to hold state.
 */
public final class SaveManager implements TextTable, KeyListener {
    public static int stageId = 0;
    public static int prevMap = 0;
    public static int activeActor = 0;
    public static int playerId = 0;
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
    static boolean showDoor = false;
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
     * Eleven additions used by updateHeroStats. Indices 0 to 3 feed the derived stats, 4 and 5 the
     * two maximum values, and 6 to 10 base stats 2 to 6.
     */
    static int[] heroStatBonus = new int[11];
    /**
     * Same layout as heroStatBonus, read by updatePartnerStats for the partner.
     */
    static int[] partnerStatBonus = new int[11];
    static int currentYear;
    static int currentMonth;
    static int currentDay;
    static int currentHour;
    static int currentMinute;
    public static boolean hasPartner = false;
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
    static int skillNameIndex;
    /**
     * Horizontal offset of the top-bar text, kept between frames. The value 0 means "start a new
     * scroll" to the start checks in paintHud. The value -1 means the text fits and is drawn
     * unscrolled.
     */
    static int menuScroll = 0;
    // horizontal slide of the skill panel
    static int menuSlide = 0;
    static boolean showMessage;
    static int menuState;
    static boolean tutorialActive;
    static int tutorialStep;
    /**
     * Selected ring-menu entry 0..5 in paintHud; the top-bar message chain also tests it.
     */
    static int ringSelection;
    static int enemyRow;
    static int allySide;
    static boolean skipRewards;
    static int loadStage;
    /**
     * Ids of the title menu entries; menuIndex walks this array with wraparound, and the id, not
     * the index, chooses the action.
     */
    private static int[] menuItems;
    private static int menuIndex;
    /**
     * Painted behind the menu board only when the previous state is 8.
     */
    static Image backgroundImage;
    static Image frameImage;
    static Image panelImage;
    static Image cursorImage;
    // title still shows the blinking "press key" image
    private static boolean isInitialized;
    /**
     * Cursor row in drawTwoChoiceMenu: true puts the cursor on row 0, false on row 1. It moves
     * independently of musicEnabled until confirmed.
     */
    private static boolean chooseYes;
    /**
     * Shared by both scroll pages and reset to 0 when either one exits, so the next page opened
     * starts at its top.
     */
    // 滚动菜单y坐标
    private static int listScroll;
    /**
     * Loaded lazily by drawExitPrompt and drawMoreGamesPrompt and shared between them. Only
     * drawExitPrompt drops it, when backing out.
     */
    private static Image overlayImage;
    static boolean restartRequested;
    static boolean inputEnabled;
    /**
     * Experience already added to the left meter on this result screen. It climbs toward
     * leftTarget, and endBattle zeroes it.
     */
    private static int leftAccum;
    /**
     * Total experience to add on this result screen, recomputed on every updateLeftMeter call as
     * Actor.expReward times trackScale. It is 0 at the level cap.
     */
    private static int leftTarget;
    /**
     * Set only while endBattle runs updateLeftMeter, so that the whole remaining amount is added
     * in one call.
     */
    private static boolean leftAdvanceAll;
    /**
     * Counts meter steps since the last level-up. Every level-up sets it back to 0, and endBattle
     * zeroes it.
     */
    private static int leftHits;
    private static boolean leftFastMode;
    /**
     * Scratch value shared by both meters for the experience that remains after each simulated
     * level-up.
     */
    private static int tempOffset;
    /**
     * Set to 2 by action 3 and stored by saveState.
     */
    private static int trackScale;
    private static int rightTarget;
    private static int rightHits;
    private static int rightAccum;
    static int delayTicks;
    private static boolean rightAdvanceAll;
    private static boolean rightFastMode;
    /**
     * Three reward display slots pair an id with an amount: rewardItemA/rewardCountA,
     * rewardItemB/rewardCountB and rewardItemC/rewardCountC. An id of 0 marks the slot free.
     */
    private static int rewardItemA;
    private static int rewardCountA;
    private static int rewardItemB;
    private static int rewardCountB;
    private static int rewardItemC;
    private static int rewardCountC;
    /**
     * When true and the dialog kind is -3, paintDialog lists the reward fields under the header;
     * dismissal clears it together with those fields unless a reward was carried into the next
     * dialog.
     */
    static boolean rewardShown;
    // 奖励乘多少
    private static int bonusMultiplier;
    static boolean gameActivated;
    private static boolean extraUnlocked;
    // 掉落物品id
    private static byte[] dropIdsB;
    // 对应掉落物品id的掉落率
    private static byte[] dropChancesB;
    // 掉落物品id
    private static byte[] dropIdsA;
    // 对应掉落物品id的掉落率
    private static byte[] dropChancesA;
    /**
     * Selects the page drawn by drawScreen: values 0 to 24 other than 18 have a branch, and any
     * other value draws only the main panel.
     */
    static int screenState;
    // 整个UI左上角x坐标
    private static int originX;
    /**
     * Vertical base of the skill list; rows sit 25 px apart from originY + 81.
     */
    private static int originY;
    private static int panelWidth;
    private static int panelHeight;
    /**
     * Cursor row of the state 10 list, kept in 0 to 6 by the wrapping up/down handling; on confirm
     * it is also the screenState that gets opened.
     */
    private static int hubRow;
    /**
     * 0 selects the Actor.hero* values and the heroUpgrades upgrade path; any other value selects the
     * Actor.partner* values and partnerUpgrades.
     */
    static int activeSide;
    /**
     * Highlighted slot in the item menu: 0 to 4 are the five slots, and 5 is a side-switch mode
     * with no slot chosen.
     */
    private static int equipCursor;
    /**
     * Grid cursor from 0 to 14 over 5 columns and 3 rows; together with gridScroll it indexes
     * cellCodes.
     */
    private static int cursorIndex;
    private static int boxX;
    private static int boxY;
    /**
     * Tab on page 6: 0 shows the single MainCanvas.mainQuest entry, 1 shows the scrollable
     * MainCanvas.activeQuests list.
     */
    private static int questTab;
    /**
     * On page 6, true while the cursor chooses the tab (questTab) and false while it moves inside the
     * chosen tab.
     */
    private static boolean choosingTab;
    /**
     * Visible row (0 to 2) of the page 6 list cursor; questRow + questTop is the index into
     * MainCanvas.activeQuests.
     */
    private static int questRow;
    /**
     * Vertical offset added to the page 6 description text; it counts down by 3 per frame to
     * scroll long text upward.
     */
    private static int descScroll;
    /**
     * Index of the first entry shown in the three-row page 6 window.
     */
    private static int questTop;
    /**
     * Bound used when wrapping questRow, computed from the occupied MainCanvas.activeQuests slots each
     * time page 6 is opened from the hub.
     */
    private static int lastQuestIndex;
    /**
     * Per-frame copy of item counts taken from MainCanvas.itemSlots starting at index 5. itemCursor
     * indexes it in the range 0..4, so it must be allocated with at least five entries before
     * drawSelection runs.
     */
    private static int[] itemCounts;
    /**
     * Selected item, 0..4. It wraps in handleMenuInput and jumps to the first non-empty item in
     * drawSelection.
     */
    private static int itemCursor;
    /**
     * Horizontal offset of the scrolling item description. It drops by 3 per frame and restarts at
     * 165 after wrapping, or at 85 when the item changes.
     */
    private static int descScrollX;
    /**
     * Index 0 is the level that sets the price (level + 1) * 500; each purchase adds 1 to it,
     * heroUpgradeStep to index 1 and 1 to index 2.
     */
    static int[] heroUpgrades;
    /**
     * Same layout as heroUpgrades, used when activeSide is not 0, with partnerUpgradeStep as the step added to
     * index 1.
     */
    static int[] partnerUpgrades;
    /**
     * Derived each frame in drawLevelStats from heroUpgrades[0] and shown beside heroUpgrades[1];
     * partnerUpgradeStep is the same for partnerUpgrades.
     */
    private static int heroUpgradeStep;
    private static int partnerUpgradeStep;
    /**
     * Sub-state of page 9: 0 shows the price, 1 a success message, 2 a shortage message, 4 spawns
     * the dialog and 3 waits for it to finish.
     */
    private static int purchaseStep;
    /**
     * Hud spawned after a page 9 purchase; disposed and set to null once its finished flag is
     * seen.
     */
    private static Hud dialog;
    /**
     * Hero or partner level needed to unlock each entry. Its length must not exceed heroSkillLevels or
     * partnerSkillLevels.
     */
    private static byte[] skillUnlockLevels;
    /**
     * Skill lists scanned three entries at a time from equipOffset; an entry above 0 is drawn.
     */
    static int[] heroSkillLevels;
    static int[] partnerSkillLevels;
    /**
     * Price table indexed by level - 1 from heroSkillLevels or partnerSkillLevels, so a priced level must be at
     * least 1 and at most the table length.
     */
    private static int[] scoreSteps;
    /**
     * True while the drawLevelList cursor sits on the left-hand side selector instead of a list
     * row.
     */
    private static boolean inDetail;
    private static boolean heroListSelected;
    /**
     * rowIndex + equipOffset is the absolute skill index used for the name text, the MP cost
     * and the highlight row.
     */
    static int rowIndex;
    // scroll top row
    static int equipOffset;
    /**
     * Vertical offset of the list description. 0 means it is not yet scrolling.
     */
    private static int skillDescScroll;
    /**
     * Set by updateUnlocks whenever an entry becomes unlocked; resetUnlocks clears it again.
     */
    static boolean skillLearned;
    private static int leaderSkill;
    private static int companionSkill;
    private static int menuRow;
    /**
     * 1 is the slot list; 2 is the confirmation step shown before writing to a slot that
     * loadSaveSlot reported as used.
     */
    private static int subMode;
    /**
     * slot1Used, slot2Used and slot3Used keep the loadSaveSlot results for slots 1, 2 and 3.
     * slotsDirty requests that these be queried again.
     */
    private static boolean slot1Used;
    private static boolean slot2Used;
    private static boolean slot3Used;
    /**
     * When true, the next drawSaveLoadMenu call asks MainCanvas.loadSaveSlot again for all three
     * slots and marks every existing slot for parsing; it is set after a load or a delete.
     */
    private static boolean slotsDirty;
    /**
     * Y offset of the first save row below originY; the other rows follow at 50-pixel steps.
     */
    private static int slotOffsetY;
    /**
     * Extra y offset for the second text line of each save row.
     */
    private static int dateOffsetY;
    /**
     * Reduced by consumeItem(41, n) and clamped at 0, never below.
     */
    static int coins;
    /**
     * Pixel spacing between grid cells, used by both the grid backdrop and drawCursor so the
     * cursor lines up with the cells.
     */
    private static int cellWidth;
    private static int cellHeight;
    /**
     * First visible cellCodes entry; it moves in steps of 5 (one row) between 0 and 25, so the
     * grid reads at most cellCodes[39].
     */
    private static int gridScroll;
    private static int cellIcon;
    private static int cellNameIndex;
    private static int cellItemId;
    private static int cellCount;
    private static int fillItemId;
    /**
     * Vertical pixel offset added to the item name and description; it is negative while the text
     * scrolls upward.
     */
    private static int textScroll;
    /**
     * Frame countdown before long text starts scrolling; it is set to 12 on every cursor move and
     * bottoms out at -1.
     */
    private static int scrollDelay;
    /**
     * Read only by initCells, which takes nine entries as the counts for item ids 10 to 18.
     */
    private static int[] startItemCounts;
    // Low byte: item id; upper bits: item count.
    private static int[] cellCodes;
    /**
     * Write index used while compacting; both compact methods set it back to 0 at the end, so the
     * next compactCells starts filling at index 0.
     */
    private static int compactIndex;
    static int shopChoice;
    private static int shopMode;
    /**
     * shopReturnPhase is the browse phase that the shop returns to after a purchase or a cancel;
     * shopPhase is the current phase (0 or 1 browse, 2 choose quantity, 3 bought, 4 not enough
     * gold).
     */
    private static int shopReturnPhase;
    private static int shopPhase;
    static boolean choosingBuyOrSell;
    /**
     * Packed copy of cells produced by compactRowCells; the shop reads descriptions and the bought
     * item id from it.
     */
    private static int[] packedCells;
    private static int packedCount;
    /**
     * Purchase quantity; the left and right keys keep it cycling within 1 to 99.
     */
    private static int amount;
    /**
     * Total price shown in phase 2 and taken from gold on confirm.
     */
    private static int totalPrice;
    /**
     * Cursor cell inside the 15-cell window, 0 to 14, five cells per row.
     */
    private static int shopCursor;
    private static int[] cells;
    private static int cellIndex;
    // 0=grid, 1=quantity picker, 2=sale result, 3=item in use
    private static int sellMode;
    /**
     * Count of the selected item that may be sold: its stored count minus one for each equipped
     * slot that holds it. The picker caps amount at this value.
     */
    private static int sellableCount;
    static boolean itemUseAllowed;
    /**
     * Player counters raised by item types 3 to 7 at indexes 0 to 4, each time followed by
     * updateHeroStats.
     */
    static short[] heroItemBoosts;
    /**
     * Partner counters raised by item types 3 to 7 at indexes 0 to 4, each time followed by
     * updatePartnerStats.
     */
    static short[] partnerItemBoosts;
    private static int attackIndex;
    private static int homeSlot;
    /**
     * Slot indexes into heroEquipment and partnerEquipment for categories 11, 13 and 14; category 12 always uses
     * index 0.
     */
    private static int equipSlot1;
    private static int equipSlot2;
    private static int equipSlot3;
    /**
     * Item ids in the equipped slots, where zero entries are ignored. The sell check walks both
     * this array and partnerEquipment using this array's length, so partnerEquipment must be at least as long.
     */
    static int[] heroEquipment;
    /**
     * Loadout of the other side, indexed and filled like heroEquipment.
     */
    static int[] partnerEquipment;
    /**
     * Level required for each of the five tiers within an item group, indexed by the id's offset
     * modulo 5.
     */
    private static int[] statCaps;
    static Image mapImage;
    /**
     * Highlighted location on the side panel (0 to 5); it also selects the caption and the
     * MapCursor destination.
     */
    static int selectedLocation;
    /**
     * Frame counter for the red border effect; 10 or more means idle.
     */
    private static int borderFrame;
    /**
     * White flash frames still to draw.
     */
    private static int flashFrames;
    /**
     * Selects which stage of drawConfirmPrompt is shown.
     */
    private static boolean askingToPay;
    /**
     * Banner bar width: it grows to 100, is held at 101 while the text shows, then shrinks to -1.
     */
    private static int bannerWidth;
    /**
     * Banner phase; 0 restarts the banner and 10 means it is finished and not drawn.
     */
    static int bannerPhase;
    private static int bannerRise;
    /**
     * Selected save slot, 1..3.
     */
    private static int selectedSlot;
    /**
     * Zero picks loading and one picks deleting in the slotMenuStep 1 dialog.
     */
    private static int dialogChoice;
    /**
     * Menu step: 0 chooses a slot, 1 chooses load or delete, 2 confirms a load and 3 confirms a
     * delete.
     */
    private static int slotMenuStep;
    static int[] bonusTable;
    /**
     * In each slot array, index 8 picks the infoTable text and indices 1 to 4 are printed after
     * nameTable[144].
     */
    private static int[] slot1Data;
    /**
     * One-shot flags: each is set together with its slot's drawFlag and cleared once that slot's
     * record has been loaded.
     */
    private static boolean slot1Pending;
    private static int[] slot2Data;
    private static boolean slot2Pending;
    private static int[] slot3Data;
    private static boolean slot3Pending;
    /**
     * Set by the sound prompt to 108 plus a random offset just before it switches to state 53.
     */
    static int loadingTipIndex;
    /**
     * Percentage shown by drawLoadingScreen, raised by 10 on each call and reset to 0 when the
     * screen hands over to its next state.
     */
    static int loadingProgress;
    private static Image logoImage;
    /**
     * Zero while the first logo shows and one while the second shows.
     */
    private static int logoStage;
    // 屏幕宽
    private static int screenWidth;
    // 屏幕高
    private static int screenHeight;
    private static int[] jumpOffsets;
    private static int[] walkOffsets;
    private static int frameDelay;
    private static Font labelFont;
    private static int topBarHeight;
    private static int bottomBarHeight;
    static int letterboxFrames;
    public static int feeIndex;
    /**
     * Last descTable index of the current dialogue run, or -1 when no run is active.
     */
    public static int dialogueEnd;
    /**
     * Index into MainCanvas.descTable of the dialogue line being shown, or -1 when there is none.
     */
    public static int dialogueLine;
    static Image zhaoYunPortrait;
    static Image xiuErPortrait;
    static Image lvBuPortrait;
    static Image caoCaoPortrait;
    private static int portraitX;
    private static int portraitY;
    /**
     * Indexed by the colour number of a "[n" tag; each row holds the two colours passed to
     * drawOutlinedString.
     */
    private static int[][] textColors;
    /**
     * Two-element progress cursor into the current line, handed to drawMarkupPage and replaced by its
     * result; set back to 0,0 whenever a new line starts.
     */
    public static int[] pairIndexes;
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
    private static String pendingHeader;
    private static String pendingBody;
    /**
     * With pendingHeader and pendingBody this forms a single-slot queue; a second setDialog while one is queued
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
    private static int infoScroll;
    private static int volumeStep;
    private static int volumeMax;
    private static String[] musicFiles;
    /**
     * The committed answer of the yes/no menu and the sound prompt. In drawTwoChoiceMenu it also
     * decides which row gets the highlight colour.
     */
    public static boolean musicEnabled;
    private static int currentTrack;
    private static Player musicPlayer;
    private static int loopCount;
    /**
     * Bit mask of owned shop items: bit n set means item id n is owned. drawMenu tests it, and
     * actions 3 and 4 set bits 3 and 4.
     */
    private static int trackStep;
    private static boolean messageVisible;
    /**
     * Vertical scroll offset of the purchase text, never above 0 and moved in steps of 5.
     */
    private static int confirmIndex;
    public static String pauseText;
    public static String[] saveNames;
    private static int[] priceTable;
    private static int unitDivisor;
    static boolean mapDirty;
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
    // 商店中列出的物品编号
    private static int[] levelSteps;
    private static boolean shouldContinue;
    /**
     * Set when a battle is over with the hero beaten; MainCanvas then leaves the battle view.
     */
    static boolean battleOver;
    /**
     * Only checked against 1 in drawBattleResult: during phase 3 the alternate banner is drawn
     * only while this is at most 1.
     */
    static int resultTimer;
    /**
     * Phase 3 makes the next drawBattleResult frame either close the result screen or restart the
     * stage; endBattle sets it back to 0.
     */
    static int resultPhase;
	static int gameMode;

    static {
        int[] frameTable = {244, 245, 247, 248, 250, 251, 253, 254, 256, 257, 259, 260, 262, 263, 265, 266, 268, 269,
                271, 272, 274, 274};
        showMessage = false;
        menuState = 0;
        tutorialActive = true;
        tutorialStep = 0;
        String[] commandLabels = {"\u653b", "\u6280", "\u7269", "\u9632", "\u9003", "\u6740"};
        ringSelection = 0;
        enemyRow = 0;
        allySide = 0;
        skipRewards = false;
        loadStage = 0;
        menuItems = new int[]{0, 1, 2, 3, 4, 5, 6};
        isInitialized = true;
        chooseYes = true;
        listScroll = 0;
        restartRequested = false;
        inputEnabled = true;
        leftAccum = 0;
        leftAdvanceAll = false;
        leftHits = 10;
        leftFastMode = false;
        trackScale = 1;
        rightTarget = 0;
        rightHits = 0;
        rightAccum = 0;
        delayTicks = 0;
        rightAdvanceAll = false;
        rightFastMode = false;
        rewardItemA = 0;
        rewardCountA = 0;
        rewardItemB = 0;
        rewardCountB = 0;
        rewardItemC = 0;
        rewardCountC = 0;
        rewardShown = false;
        bonusMultiplier = 1;
        gameActivated = false;
        extraUnlocked = false;
        dropIdsB = new byte[]{10, 11, 12, 13, 14, 15, 16, 17, 18};
        dropChancesB = new byte[]{5, 3, 1, 5, 3, 1, 1, 1, 2};
        dropIdsA = new byte[]{5, 6, 7, 8, 9};
        dropChancesA = new byte[]{17, 18, 19, 20, 22};
        screenState = 10;
        originX = 17;
        originY = 20;
        panelWidth = 186;
        panelHeight = 232;
        hubRow = 0;
        activeSide = 0;
        equipCursor = 0;
        cursorIndex = 0;
        // Placed relative to the panel origin, which gives 47 and 110.
        boxX = originX + 30;
        boxY = originY + 90;
        questTab = 0;
        choosingTab = true;
        questRow = 0;
        descScroll = 0;
        questTop = 0;
        lastQuestIndex = 0;
        itemCounts = new int[]{0, 0, 0, 0, 0};
        itemCursor = 0;
        descScrollX = 0;
        heroUpgrades = new int[]{0, 3, 1};
        partnerUpgrades = new int[]{0, 1, 1};
        heroUpgradeStep = 10;
        partnerUpgradeStep = 10;
        purchaseStep = 0;
        skillUnlockLevels = new byte[]{1, 4, 8, 12, 16, 20, 24, 28, 32, 36};
        heroSkillLevels = new int[]{1, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        partnerSkillLevels = new int[]{1, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        scoreSteps = new int[]{100, 200, 400, 1000};
        inDetail = true;
        heroListSelected = true;
        rowIndex = 0;
        equipOffset = 0;
        skillDescScroll = 0;
        skillLearned = false;
        leaderSkill = 0;
        companionSkill = 0;
        menuRow = 0;
        subMode = 1;
        slotsDirty = true;
        slotOffsetY = 77;
        dateOffsetY = 22;
        coins = 0;
        cellWidth = 22;
        cellHeight = 22;
        gridScroll = 0;
        textScroll = 0;
        scrollDelay = 12;
        startItemCounts = new int[]{10, 5, 0, 10, 0, 0, 2, 0, 5};
        cellCodes = new int[40];
        compactIndex = 0;
        shopChoice = 0;
        shopReturnPhase = 1;
        shopPhase = 1;
        choosingBuyOrSell = true;
        packedCells = new int[20];
        packedCount = 0;
        amount = 1;
        cells = new int[20];
        cellIndex = 0;
        sellMode = 0;
        sellableCount = 0;
        itemUseAllowed = true;
        heroItemBoosts = new short[5];
        partnerItemBoosts = new short[5];
        attackIndex = 0;
        homeSlot = 1;
        equipSlot1 = 2;
        equipSlot2 = 3;
        equipSlot3 = 4;
        heroEquipment = new int[5];
        partnerEquipment = new int[5];
        statCaps = new int[]{1, 10, 15, 20, 30};
        selectedLocation = 0;
        borderFrame = 20;
        flashFrames = 0;
        askingToPay = true;
        bannerWidth = 0;
        bannerPhase = 10;
        bannerRise = 0;
        selectedSlot = 1;
        slotMenuStep = 0;
        bonusTable = new int[5];
        slot1Data = new int[9];
        slot1Pending = true;
        slot2Data = new int[9];
        slot2Pending = true;
        slot3Data = new int[9];
        slot3Pending = true;
        // Offset from 108 by MainCanvas.randomInt(0, 9), so it varies per run.
        loadingTipIndex = 108 + MainCanvas.randomInt(0, 9);
        logoStage = 0;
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
        labelFont = Font.getFont(0, 0, 8);
        letterboxFrames = 0;
        dialogueEnd = -1;
        dialogueLine = -1;
        portraitX = -10;
        portraitY = 248;
        textColors = new int[][]{{16777215, 4533803}, {4533803, 65535}, {4533803, 16742208}, {16711680, 4734269},
                {16711680, 4533803}};
        pairIndexes = new int[2];
        markerShown = false;
        dialogKind = 0;
        dialogState = 0;
        pendingKind = 0;
        bodyScroll = 0;
        headerScroll = 0;
        rewardCarried = false;
        infoScroll = 0;
        volumeStep = 1;
        volumeMax = 10;
        // Paths of MIDI resources loaded from the application archive.
        musicFiles = new String[]{"/battle2.mid", "/town.mid", "/forest.mid", "/menu.mid", "/win.mid", "/lose.mid"};
        loopCount = 3;
        trackStep = 0;
        confirmIndex = 0;
        saveNames = new String[9];
        // All nine save slots begin with state 2.
        priceTable = new int[]{2, 2, 2, 2, 2, 2, 2, 2, 2};
        unitDivisor = 2;
        mapDirty = false;
        lastTrack = -1;
        itemCost = 0;
        purchaseResult = 0;
        flagA = false;
        levelSteps = new int[]{3, 5, 7};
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
                for (int column = 0; column < tileWidths.length; column++) {
                    tileWidths[column] = tileSize;
                    tileHeights[column] = tileSize;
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
        if (MainCanvas.renderMode == 2 || dialogKind == -2 && dialogState > 0) {
            return;
        }

        // The shrinking grid is used unless a message is set and flag bit 4 asks for the scrolling
        // text instead.
        if (dialogueEnd == -1 || dialogueLine < 0 || (transitionFlags & 4) == 0) {
            int tileSize = screenWidth / 10;
            canvas.setColor(0);
            // 320 / 24 + 1 = 14 rows and 240 / 24 + 1 = 11 columns, one extra so the grid reaches
            // past the screen edges.
            int rows = screenHeight / tileSize + 1;
            int columns = screenWidth / tileSize + 1;
            clipScreen(canvas);
            for (int row = 0; row < rows; row++) {
                for (int column = 0; column < columns; column++) {
                    // Untouched tiles are plain squares. A shrunk tile is drawn rounded and kept
                    // centred in its 24 by 24 cell, so it closes toward the cell's middle.
                    if (tileWidths[column] == tileSize) {
                        canvas.fillRect(column * tileSize + tileSize / 2 - tileWidths[column] / 2, row * tileSize + tileSize / 2 - tileHeights[column] / 2, tileWidths[column], tileHeights[column]);
                    } else {
                        canvas.fillRoundRect(column * tileSize + tileSize / 2 - tileWidths[column] / 2, row * tileSize + tileSize / 2 - tileHeights[column] / 2, tileWidths[column], tileHeights[column], 10, 10);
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
                for (int column = 0; column < tileWidths.length; column++) {
                    tileWidths[column] = tileSize;
                    tileHeights[column] = tileSize;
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

        if ((transitionFlags & 4) != 0 && transitionActive && dialogueEnd != -1 && dialogueLine >= 0) {
            // The text starts at y 266 and rises as textScrollY falls. drawWrappedText's return value is
            // kept as the height of the drawn text.
            messageHeight = drawWrappedText(MainCanvas.descTable[dialogueLine], canvas, 120, 266 + textScrollY, 220, 16777215, 4533803, 17, 0, 0, 240, 320);
            // The prompt in the bottom-right corner appears only once the text has moved up by at
            // least its own height.
            if (textScrollY < -messageHeight) {
                drawWrappedText("继续", canvas, 235, 315, 220, 16777215, 4533803, 72, 0, 0, 240, 320);
            }
        }

        // Scrolls 2 pixels per frame and ends once the text has risen 266 plus its height. For
        // example, a 100-pixel message ends on frame 184, when the offset reaches -368.
        if ((textScrollY -= 2) < -(messageHeight + 266)) {
            transitionActive = false;
            textScrollY = 0;
        }

        // Key mask 131072 ends the message early, but only while the prompt is showing.
        if (MainCanvas.isKeyPressed(131072) && textScrollY < -messageHeight) {
            transitionActive = false;
            textScrollY = 0;
        }

        // Clears any pressed key so this frame's input is taken by the transition.
        if (MainCanvas.anyKeyPressed()) {
            MainCanvas.resetKeys();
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
        MainCanvas.changeState(50);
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

        drawWrappedText("游戏暂停|按确认键或5键继续", canvas, 120, 140, 240, 16777215, 4533803, 17, 0, 0, 240, 320);

        // Key mask 1048576 resumes play.
        if (MainCanvas.isKeyPressed(1048576)) {
            // Music is restarted with -1 only when a return state is recorded.
            if (pendingScene != 0) {
                playMusic(-1);
            }

            // Keys are cleared before switching so the same press is not read again by the resumed
            // state.
            MainCanvas.resetKeys();
            MainCanvas.changeState(pendingScene);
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
        int offsetX = shakeAmplitude;
        int offsetY = shakeAmplitude;
        int signX = 1;
        if ((shakeInvert & 1) != 0) {
            if (shakeFrame % 2 == 0) {
                signX = -1;
            } else {
                signX = 1;
            }
        }

        int signY = 1;
        if ((shakeInvert & 2) != 0) {
            if (shakeFrame % 2 == 0) {
                signY = -1;
            } else {
                signY = 1;
            }
        }

        offsetX *= signX;
        offsetY *= signY;

        if ((shakeAxes & 1) != 0) {
            MainCanvas.cameraX += offsetX;
        }

        if ((shakeAxes & 2) != 0) {
            MainCanvas.cameraY += offsetY;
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

    static void updateHeroStats() {
        // Each unit owns an 8-entry row in heroLevelStats. Because subtraction binds tighter than
        // shift, id - 1 << 3 is (id - 1) * 8, so unit 2's row starts at 8 and its column 2 is
        // index 10. Stats 2 to 6 are computed first because every value below is derived from
        // them.
        Actor.heroStats[2] = MainCanvas.heroLevelStats[(Actor.heroLevel - 1 << 3) + 2] + heroStatBonus[6] + heroItemBoosts[0];
        Actor.heroStats[3] = MainCanvas.heroLevelStats[(Actor.heroLevel - 1 << 3) + 3] + heroStatBonus[7] + heroItemBoosts[1];
        Actor.heroStats[4] = MainCanvas.heroLevelStats[(Actor.heroLevel - 1 << 3) + 4] + heroStatBonus[8] + heroItemBoosts[2];
        Actor.heroStats[5] = MainCanvas.heroLevelStats[(Actor.heroLevel - 1 << 3) + 5] + heroStatBonus[9] + heroItemBoosts[3];
        Actor.heroStats[6] = MainCanvas.heroLevelStats[(Actor.heroLevel - 1 << 3) + 6] + heroStatBonus[10] + heroItemBoosts[4];

        if (Actor.hero != null && Actor.hero.maximum != null) {
            // The first maximum value is column 0 plus bonus 4 plus ten per point of stat 3. The
            // null checks leave maxValues untouched when there is no unit or array.
            Actor.hero.maximum[0] = MainCanvas.heroLevelStats[Actor.heroLevel - 1 << 3] + heroStatBonus[4] + Actor.heroStats[3] * 10;
        }

        if (Actor.hero != null && Actor.hero.maximum != null) {
            // The second maximum value follows the same rule with column 1, bonus 5 and stat 4.
            Actor.hero.maximum[1] = MainCanvas.heroLevelStats[(Actor.heroLevel - 1 << 3) + 1] + heroStatBonus[5] + Actor.heroStats[4] * 10;
        }

        // With zero bonus and the initial heroUpgrades[1] of 3, a stat 2 of 5 gives 5 * 10 + 3 =
        // 53.
        Actor.heroStats[0] = heroStatBonus[0] + Actor.heroStats[2] * 10 + heroUpgrades[1];
        // Integer division drops remainders: a stat 6 of 19 adds only 1 to stats 7 and 8.
        Actor.heroStats[1] = heroStatBonus[1] + Actor.heroStats[5] / 2;
        Actor.heroStats[7] = heroStatBonus[2] + Actor.heroStats[6] / 10;
        Actor.heroStats[8] = heroStatBonus[3] + Actor.heroStats[6] / 10 + heroUpgrades[2];
        // (id << 3) - 1 is the last entry, column 7, of the unit's row.
        Actor.heroExpMax = MainCanvas.heroLevelStats[(Actor.heroLevel << 3) - 1];
    }

    static void updatePartnerStats() {
        // Without a partner, the partner stats keep whatever values they already had.
        if (!hasPartner) {
            return;
        }

        // Same formulas as updateHeroStats, reading partnerLevelStats with the partner bonus, equipment and
        // buff arrays. Stats 2 to 6 again come first since the rest depend on them.
        Actor.partnerStats[2] = MainCanvas.partnerLevelStats[(Actor.partnerLevel - 1 << 3) + 2] + partnerStatBonus[6] + partnerItemBoosts[0];
        Actor.partnerStats[3] = MainCanvas.partnerLevelStats[(Actor.partnerLevel - 1 << 3) + 3] + partnerStatBonus[7] + partnerItemBoosts[1];
        Actor.partnerStats[4] = MainCanvas.partnerLevelStats[(Actor.partnerLevel - 1 << 3) + 4] + partnerStatBonus[8] + partnerItemBoosts[2];
        Actor.partnerStats[5] = MainCanvas.partnerLevelStats[(Actor.partnerLevel - 1 << 3) + 5] + partnerStatBonus[9] + partnerItemBoosts[3];
        Actor.partnerStats[6] = MainCanvas.partnerLevelStats[(Actor.partnerLevel - 1 << 3) + 6] + partnerStatBonus[10] + partnerItemBoosts[4];

        if (Actor.partner != null && Actor.partner.maximum != null) {
            Actor.partner.maximum[0] = MainCanvas.partnerLevelStats[Actor.partnerLevel - 1 << 3] + partnerStatBonus[4] + Actor.partnerStats[3] * 10;
        }

        if (Actor.partner != null && Actor.partner.maximum != null) {
            Actor.partner.maximum[1] = MainCanvas.partnerLevelStats[(Actor.partnerLevel - 1 << 3) + 1] + partnerStatBonus[5] + Actor.partnerStats[4] * 10;
        }

        Actor.partnerStats[0] = partnerStatBonus[0] + Actor.partnerStats[2] * 10 + partnerUpgrades[1];
        Actor.partnerStats[1] = partnerStatBonus[1] + Actor.partnerStats[5] / 2;
        Actor.partnerStats[7] = partnerStatBonus[2] + Actor.partnerStats[6] / 10;
        Actor.partnerStats[8] = partnerStatBonus[3] + Actor.partnerStats[6] / 10 + partnerUpgrades[2];
        // Column 7 of the partner unit's row, at (id << 3) - 1.
        Actor.partnerExpMax = MainCanvas.partnerLevelStats[(Actor.partnerLevel << 3) - 1];
    }

    /*
     * Draws the overlay layers painted over the game screen each frame: scripted dialogue lines with
     * an optional portrait, a timed act banner, skill and reward popups, and the soft-key labels; it
     * also rebuilds party stats from per-level tables. paintDialogs is the per-frame entry point. It
     * advances a dialogue cursor (dialogueLine, pairIndexes, dialogueEnd) whenever drawMarkupPage reports a line
     * finished, then steps the banner state machine held in bannerPhase, then draws at most one popup,
     * and ends with the bottom buttons through paintShop. Popups close on a held key, which clears
     * their fields and calls MainCanvas.resetKeys. All state is static and carries over between frames.
     */


   static void updateLayout() {
      // Each level owns a row of 8 table entries, so (level - 1) << 3 is the row start: at level 3
      // that is 16, and stats[2] reads entry 18. Level must be at least 1. Stats 2 to 6 are
      // computed first because the lines below read them.
      Actor.partnerStats[2] = MainCanvas.partnerLevelStats[(Actor.partnerLevel - 1 << 3) + 2] + partnerStatBonus[6] + partnerItemBoosts[0];
      Actor.partnerStats[3] = MainCanvas.partnerLevelStats[(Actor.partnerLevel - 1 << 3) + 3] + partnerStatBonus[7] + partnerItemBoosts[1];
      Actor.partnerStats[4] = MainCanvas.partnerLevelStats[(Actor.partnerLevel - 1 << 3) + 4] + partnerStatBonus[8] + partnerItemBoosts[2];
      Actor.partnerStats[5] = MainCanvas.partnerLevelStats[(Actor.partnerLevel - 1 << 3) + 5] + partnerStatBonus[9] + partnerItemBoosts[3];
      Actor.partnerStats[6] = MainCanvas.partnerLevelStats[(Actor.partnerLevel - 1 << 3) + 6] + partnerStatBonus[10] + partnerItemBoosts[4];
      // Companion maximums scale the stats above by 10, so stats[3] = 7 adds 70; they are left
      // alone while there is no Actor.partner.
      if (Actor.partner != null) {
         Actor.partner.maximum[0] = MainCanvas.partnerLevelStats[Actor.partnerLevel - 1 << 3] + partnerStatBonus[4] + Actor.partnerStats[3] * 10;
         Actor.partner.maximum[1] = MainCanvas.partnerLevelStats[(Actor.partnerLevel - 1 << 3) + 1] + partnerStatBonus[5] + Actor.partnerStats[4] * 10;
      }
      // Integer division truncates, so stats[5] = 9 adds 4 to stats[1].
      Actor.partnerStats[0] = partnerStatBonus[0] + Actor.partnerStats[2] + partnerUpgrades[1];
      Actor.partnerStats[1] = partnerStatBonus[1] + Actor.partnerStats[5] / 2;
      Actor.partnerStats[7] = partnerStatBonus[2] + Actor.partnerStats[6] / 10;
      Actor.partnerStats[8] = partnerStatBonus[3] + Actor.partnerStats[6] / 10 + partnerUpgrades[2];
   }

   /**
    * Refills the leader's two current values from their maximums. The companion is refilled only
    * when hasPartner is set and a companion exists.
    */
   static void healParty() {
      Actor.hero.current[0] = Actor.hero.maximum[0];
      Actor.hero.current[1] = Actor.hero.maximum[1];
      if(hasPartner && Actor.partner != null) {
         Actor.partner.current[0] = Actor.partner.maximum[0];
         Actor.partner.current[1] = Actor.partner.maximum[1];
      }

   }

   /**
    * Same refill for the companion alone, with no null check, so callers must ensure a companion
    * exists.
    */
   static void healPartner() {
      Actor.partner.current[0] = Actor.partner.maximum[0];
      Actor.partner.current[1] = Actor.partner.maximum[1];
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
      if(MainCanvas.scriptRunning) {
         // Dialogue is drawn only while a line is pending and no dialogState menu is active.
         if(dialogueLine >= 0 && dialogState <= 0) {
            if(dialogueLine <= dialogueEnd) {
               char firstChar = MainCanvas.descTable[dialogueLine].charAt(0);
               // 9 matches no portrait case, so unbracketed lines and lines whose digit fails to
               // parse show no portrait.
               int portraitId = 9;
               // A line starting with '[' names the portrait to show beside it.
               if(firstChar == 91) {
                  try {
                     // Only the single character after '[' is read, so the digit in "[2..."
                     // selects portrait 2.
                     portraitId = Integer.parseInt(MainCanvas.descTable[dialogueLine].substring(1, 2));
                  } catch (Exception parseError) {
                     Debug.report();
                  }

                  clipScreen(graphics);

                  try {
                     switch(portraitId) {
                     case 1:
                        // A frame that first needs a portrait only loads it and breaks, so the
                        // portrait appears from the next frame on.
                        if(zhaoYunPortrait == null) {
                           zhaoYunPortrait = Image.createImage("/tx_zhaoyun.n");
                           break;
                        }

                        // The anchor is BOTTOM|LEFT. This portrait sits at portraitX, while the others
                        // are right-aligned by subtracting their width from screenWidth.
                        graphics.drawImage(zhaoYunPortrait, portraitX, portraitY, Graphics.BOTTOM | Graphics.LEFT);
                        break;
                     case 2:
                        if(xiuErPortrait == null) {
                           xiuErPortrait = Image.createImage("/tx_xiuer.n");
                           break;
                        }

                        graphics.drawImage(xiuErPortrait, screenWidth - xiuErPortrait.getWidth(), portraitY, Graphics.BOTTOM | Graphics.LEFT);
                        break;
                     case 3:
                        if(lvBuPortrait == null) {
                           lvBuPortrait = Image.createImage("/tx_lvbu.n");
                           break;
                        }

                        graphics.drawImage(lvBuPortrait, screenWidth - lvBuPortrait.getWidth(), portraitY, Graphics.BOTTOM | Graphics.LEFT);
                        break;
                     case 4:
                        if(caoCaoPortrait == null) {
                           caoCaoPortrait = Image.createImage("/tx_caocao.n");
                           break;
                        }

                        graphics.drawImage(caoCaoPortrait, screenWidth - caoCaoPortrait.getWidth(), portraitY, Graphics.BOTTOM | Graphics.LEFT);
                     }
                  } catch (IOException ioException) {
                     IOException ioError = ioException;
                     ioException.printStackTrace();
                  }
               }

               graphics.setClip(0, 0, 240, 320);
               clipScreen(graphics);
               fillColorRect(3, 248, 234, 52, -872415232, graphics);
               MainCanvas.actors[63].draw(0, 5, 0, 243, false, false);
               // tick % 6 / 3 is 0 or 1, and the shift makes it 0 or 2, so the indicator bobs
               // between y 282 and 284 every three ticks.
               MainCanvas.actors[67].draw(0, 9, screenWidth - 20, 282 + (MainCanvas.stateFrames % 6 / 3 << 1), false, false);
               graphics.setClip(0, 0, 240, 320);

               try {
                  graphics.setClip(0, 0, 240, 320);
                  // The first two characters are always dropped, bracketed or not. A result whose
                  // [0] is -1 means the line is fully shown, so the cursor moves on. Past dialogueEnd
                  // it is set to dialogueLine 0 and dialogueEnd -1, and the next frame falls into the
                  // else branch below, which sets dialogueLine to -1.
                  if((pairIndexes = drawMarkupPage(MainCanvas.descTable[dialogueLine].substring(2, MainCanvas.descTable[dialogueLine].length()), graphics, pairIndexes[0], pairIndexes[1], 18, 251, 205, 50, 1, true))[0] == -1) {
                     ++dialogueLine;
                     if(dialogueLine <= dialogueEnd) {
                        pairIndexes[0] = 0;
                        pairIndexes[1] = 0;
                     } else {
                        pairIndexes[0] = 0;
                        pairIndexes[1] = 0;
                        dialogueLine = 0;
                        dialogueEnd = -1;
                     }
                  }
               } catch (Exception textError) {
                  Debug.report();
               }
            } else {
               pairIndexes[0] = 0;
               pairIndexes[1] = 0;
               dialogueLine = -1;
               dialogueEnd = -1;
            }
         }
      }

      String bannerText = MainCanvas.infoTable[stageId];
      if(bannerPhase != 10) {
         graphics.setClip(0, 0, 240, 320);
         graphics.setColor(3342336);
         // The darker bar is drawn 3 pixels right and 1 down, centred on x 120, to act as a shadow
         // under the bright bar.
         graphics.fillRect(123 - bannerWidth / 2, 129, bannerWidth, 3);
         graphics.setColor(65535);
         graphics.fillRect(120 - bannerWidth / 2, 128, bannerWidth, 2);
         // Text rises as bannerRise grows, by at most 23 pixels: at bannerRise 30 it is drawn at y
         // 117.
         drawWrappedText(bannerText, graphics, 120, 132 - (bannerRise / 2 > 23?23:bannerRise / 2), 240, 65535, 4533803, 17, 0, 0, 240, 128);
         // Banner phases: 1 grow the bar, 3 reveal the text, 4 hide it, 2 shrink the bar, 10 done.
         switch(bannerPhase) {
         // Case 0 falls through to case 1, so the first frame already grows the bar to 20.
         case 0:
            bannerWidth = 0;
            bannerRise = 0;
            bannerPhase = 1;
         case 1:
            // After five frames the width reaches 100, and the check below switches to phase 3 and
            // sets 101 so the switch fires only once.
            bannerWidth = bannerWidth + 20 > 100?100:bannerWidth + 20;
            break;
         case 2:
            // Shrinking from 101 gives 81, 61, 41, 21, 1, then -19, which is clamped to -1 and
            // ends the banner.
            bannerWidth = bannerWidth - 20 < -1?-1:bannerWidth - 20;
            break;
         case 3:
            // Growing by 3 from 0 reaches 78 and then clamps to 80, which starts phase 4.
            bannerRise = bannerRise + 3 >= 80?80:bannerRise + 3;
            break;
         case 4:
            // Going below zero yields the sentinel -1, which the check below turns into phase 2.
            bannerRise = bannerRise - 3 < 0?-1:bannerRise - 3;
         }

         if(bannerWidth == 100) {
            bannerPhase = 3;
            bannerWidth = 101;
         }

         if(bannerRise == 80) {
            bannerPhase = 4;
         }

         if(bannerRise == -1) {
            bannerPhase = 2;
            bannerRise = 0;
         }

         if(bannerWidth == -1) {
            bannerRise = 0;
            bannerPhase = 10;
         }
      }

      clipScreen(graphics);
      if(skillLearned) {
         // Slot 49 closes the skill popup without drawing it.
         if(stageId == 49) {
            skillLearned = false;
            leaderSkill = 0;
            companionSkill = 0;
         } else {
            clipScreen(graphics);
            fillColorRect(screenWidth / 2 - 78, originY + 31, 150, 48, -86, graphics);
            MainCanvas.actors[63].draw(0, 8, screenWidth / 2 - 80, originY + 31, false, false);
            drawFrame(graphics, 0, 0);
            drawWrappedText("获得技能:", graphics, 120, originY + 60, 190, 65535, 4533803, 65, 0, 0, 240, 320);
            // A skill value of 0 means none. The leader's names start at nameTable offset 145 and
            // the companion's at 165.
            if(leaderSkill != 0) {
               drawWrappedText(new StringBuffer().append("赵云:").append(MainCanvas.nameTable[145 + leaderSkill]).toString(), graphics, 120, originY + 95, 240, 16742208, 4533803, 17, 0, 0, 240, 320);
            }

            if(companionSkill != 0) {
               // The companion line moves up to the first row when no leader skill is listed, so
               // no gap is left.
               if(leaderSkill != 0) {
                  drawWrappedText(new StringBuffer().append("秀儿:").append(MainCanvas.nameTable[165 + companionSkill]).toString(), graphics, 120, originY + 125, 240, 16742208, 4533803, 17, 0, 0, 240, 320);
               } else {
                  drawWrappedText(new StringBuffer().append("秀儿:").append(MainCanvas.nameTable[165 + companionSkill]).toString(), graphics, 120, originY + 95, 240, 16742208, 4533803, 17, 0, 0, 240, 320);
               }
            }

            // Closing clears both skills and then clears the key state.
            if(MainCanvas.isKeyPressed(1245184)) {
               skillLearned = false;
               leaderSkill = 0;
               companionSkill = 0;
               MainCanvas.resetKeys();
            }
         }
      } else if(dialogState > 0) {
         paintDialog(graphics);
      } else if(rewardShown) {
         clipScreen(graphics);
         fillColorRect(screenWidth / 2 - 78, originY + 31, 150, 48, -86, graphics);
         MainCanvas.actors[63].draw(0, 8, screenWidth / 2 - 80, originY + 31, false, false);
         drawFrame(graphics, 0, 0);
         drawWrappedText(MainCanvas.nameTable[216], graphics, 120, originY + 60, 190, 65535, 4533803, 65, 0, 0, 240, 320);
         if(rewardCountA != 0) {
            // Item names sit at even nameTable indexes, so rewardItemA 5 shows entry 10. Rows are
            // drawn in the order B, A, then the third count.
            drawWrappedText(new StringBuffer().append(MainCanvas.nameTable[rewardItemA << 1]).append(" X ").append(rewardCountA).toString(), graphics, 120, originY + 115, 240, 16742208, 4533803, 17, 0, 0, 240, 320);
         }

         if(rewardCountB != 0) {
            drawWrappedText(new StringBuffer().append(MainCanvas.nameTable[rewardItemB << 1]).append(" X ").append(rewardCountB).toString(), graphics, 120, originY + 90, 240, 16742208, 4533803, 17, 0, 0, 240, 320);
         }

         if(rewardCountC != 0) {
            drawWrappedText(new StringBuffer().append(MainCanvas.nameTable[rewardItemC << 1]).append(" X ").append(rewardCountC).toString(), graphics, 120, originY + 140, 240, 16742208, 4533803, 17, 0, 0, 240, 320);
         }

         // Closing clears all six reward fields together, so the popup shows nothing stale next
         // time.
         if(MainCanvas.isKeyPressed(1245184)) {
            rewardShown = false;
            rewardItemA = 0;
            rewardCountA = 0;
            rewardItemB = 0;
            rewardCountB = 0;
            rewardItemC = 0;
            rewardCountC = 0;
            MainCanvas.resetKeys();
         }
      }

      // Soft keys are hidden while a script runs and in state 24.
      if(!MainCanvas.scriptRunning && MainCanvas.gameState != 24) {
         paintShop(graphics);
      }

   }

   /**
    * State 22, or state 9 with renderMode 1, shows the shop label at the bottom-left (anchor 36);
    * every other state gets the normal buttons.
    */
   static void paintShop(Graphics graphics) {
      if(MainCanvas.gameState != 22 && (MainCanvas.gameState != 9 || MainCanvas.renderMode != 1)) {
         paintButtons();
      } else {
         clipScreen(graphics);
         drawOutlinedString("商店", 1, screenHeight - 2, 36, true, graphics, 16753930, 8672007, labelFont);
         MainCanvas.actors[67].draw(0, 3, 240, 297, false, false);
      }

   }

   /**
    * Any key press leaves this message by switching to state 9.
    */
   static void paintMessage(Graphics graphics) {
      graphics.setClip(0, 0, 240, 320);
      drawFrame(graphics, 0, 0);
      paintButtons();
      drawWrappedText(MainCanvas.nameTable[223], graphics, 120, 120, 130, 16777215, 4533803, 17, 0, 0, 240, 320);
      if(MainCanvas.anyKeyPressed()) {
         MainCanvas.changeState(9);
      }

   }

   /**
    * In screenState 0 the left label is text anchored bottom-right (anchor 40) at screenWidth - 1;
    * otherwise sprites are drawn.
    */
   static void paintButtons() {
      if(screenState == 0) {
         Graphics screen = MainCanvas.graphics;
         clipScreen(screen);
         drawOutlinedString("返回", screenWidth - 1, screenHeight - 2, 40, true, screen, 16753930, 8672007, labelFont);
      } else {
         MainCanvas.actors[67].draw(0, 5, 0, 294, false, false);
         MainCanvas.actors[70].draw(0, 0, 55, 298, false, false);
      }

      // State 18 uses a different right-hand sprite, and state 20 draws no right button.
      if(MainCanvas.gameState == 18) {
         MainCanvas.actors[67].draw(0, 12, screenWidth - 26, 294, false, false);
      } else if(MainCanvas.gameState != 20) {
         MainCanvas.actors[67].draw(0, 4, 240, 294, false, false);
         MainCanvas.actors[70].draw(0, 1, 187, 298, false, false);
      }

   }

   static void paintTitle(Graphics graphics) {
      graphics.setClip(0, 0, 240, 320);
      fillVerticalGradient(graphics, 0, 0, screenWidth, screenHeight, 10343993, 49152);
      drawBoardBackground(graphics);
      MainCanvas.actors[75].draw(0, 1, screenWidth / 2 - 36, originY + 40, false, false);
      drawWrappedText(MainCanvas.nameTable[221], graphics, 120, 125, 240, 16777215, 0, 17, 0, 0, 240, 320);
      drawWrappedText(MainCanvas.nameTable[222], graphics, 120, 160, 146, 16777215, 0, 17, 0, 0, 240, 320);
      // startNewGame runs before paintShop, so the buttons are still drawn on the frame that
      // starts the game.
      if(MainCanvas.anyKeyPressed()) {
         startNewGame();
      }

      paintShop(graphics);
   }

    /*
     * Draws the battle HUD and the title menu each frame, and also reads keys inside the paint calls
     * to change selection state. paintHud first draws HP bars over live units in MainCanvas.hudEnemies.
     * It then picks one top-bar message through a priority chain on ringSelection, actor types and skill
     * flags, and scrolls that text over successive frames through menuScroll. Next it draws the
     * player gauges, and the enemy gauges only when hasPartner. It ends with either a pointer, a set
     * of panels, or the six-entry ring menu whose selection is ringSelection and whose skill panel
     * slides by menuSlide. paintTitleMenu waits for any key, then cycles menuItems and dispatches state
     * changes. All state is static and carries from one frame to the next, so both methods must be
     * called once per frame.
     */
    /**
     * Every field is static and is read and written across frames by the paint methods, so the class
     * acts as one shared screen state rather than as per-instance data.
     */


    /**
     * Paints the whole battle HUD and also handles ring-menu navigation and the skill-panel slide.
     * menuScroll and menuSlide each move one step per call, so the animation speed is tied to
     * the frame rate.
     */
    public static void paintHud(Graphics graphics) {
        int textWidth = 0;
        graphics.setClip(0, 0, 240, 320);
        // Dark strip across the bottom 65 px behind the gauges.
        fillColorRect(0, screenHeight - 65, screenWidth, 65, -86, graphics);
        // small HP bars above every unit that is still alive
        for (int i = 0; i < MainCanvas.hudEnemies.length; i++) {
            if (MainCanvas.hudEnemies[i] != null && MainCanvas.hudEnemies[i].current != null
                    && MainCanvas.hudEnemies[i].current[0] > 0) {
                // Positions are fixed point with 8 fractional bits, so >> 8 gives pixels; -15
                // centres the 30 px bar on the unit.
                int xStart = (MainCanvas.hudEnemies[i].posX >> 8) - 15;
                int yStart = MainCanvas.hudEnemies[i].posY >> 8;
                int barWidth = 30;
                int barHeight = 2;
                boolean withBackground = false;
                clipScreen(graphics);
                // Integer percentage; for example current 45 and max 60 give 75, so filled = 30 *
                // 75 / 100 = 22 px. max[0] must be nonzero or the division throws
                // ArithmeticException.
                int percent = MainCanvas.hudEnemies[i].current[0] * 100 / MainCanvas.hudEnemies[i].maximum[0];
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
        if (!itemUseAllowed && ringSelection == 2) {
            drawTopBar(graphics);
            textWidth = drawWrappedTextWhite(MainCanvas.nameTable[229], graphics, screenWidth / 2, 4, screenWidth * 5, 16777215, 0, 17, 13, 0, screenWidth - 26, 320);
        } else if (ringSelection == 5) {
            // Integer division runs before the multiply, so the threshold is max / 10 * 6; for
            // example max 95 gives 9 * 6 = 54, a little under 60 percent.
            if (Actor.hero.state == 1 && Actor.hero.current[1] < Actor.hero.maximum[1] / 10 * 6) {
                drawTopBar(graphics);
                textWidth = drawWrappedTextWhite(MainCanvas.nameTable[227], graphics, screenWidth / 2, 14, screenWidth * 5, 16777215, 0, 17, 13, 0, screenWidth - 26, 320);
            } else if (hasPartner && Actor.partner.state == 1 && Actor.partner.current[1] < Actor.partner.maximum[1] / 10 * 6) {
                drawTopBar(graphics);
                textWidth = drawWrappedTextWhite(MainCanvas.nameTable[227], graphics, screenWidth / 2, 14, screenWidth * 5, 16777215, 0, 17, 13, 0, screenWidth - 26, 320);
            }
        } else if (Actor.hero.state == 27 && Actor.hero.current[1] < Actor.skillCost(rowIndex + equipOffset)) {
            drawTopBar(graphics);
            textWidth = drawWrappedTextWhite(MainCanvas.nameTable[227], graphics, screenWidth / 2, 14, screenWidth * 5, 16777215, 0, 17, 13, 0, screenWidth - 26, 320);
        } else if (Actor.partner.state == 27 && Actor.partner.current[1] < Actor.skillCost(rowIndex + equipOffset)) {
            drawTopBar(graphics);
            textWidth = drawWrappedTextWhite(MainCanvas.nameTable[227], graphics, screenWidth / 2, 14, screenWidth * 5, 16777215, 0, 17, 13, 0, screenWidth - 26, 320);
        } else if (Actor.hero.state == 1 && Actor.hero.statuses[7] != 0 && ringSelection == 4) {
            drawTopBar(graphics);
            textWidth = drawWrappedTextWhite(MainCanvas.nameTable[228], graphics, screenWidth / 2, 14, screenWidth * 5, 16777215, 0, 17, 13, 0, screenWidth - 26, 320);
        } else if (Actor.partner.state == 1 && Actor.partner.statuses[7] != 0 && ringSelection == 4) {
            drawTopBar(graphics);
            textWidth = drawWrappedTextWhite(MainCanvas.nameTable[228], graphics, screenWidth / 2, 14, screenWidth * 5, 16777215, 0, 17, 13, 0, screenWidth - 26, 320);
        }
        // This runs after the chain above and overwrites textWidth, so the tutorial text decides
        // the scrolling whenever both draw.
        if (tutorialActive && Actor.hero.state != 3) {
            drawTopBar(graphics);
            // tutorialStep is 1-based, so step 1 reads nameTable[100].
            int measuredWidth = measureTextWidth(MainCanvas.nameTable[100 + tutorialStep - 1], graphics, screenWidth * 5, 13, 0, screenWidth - 26, 320);
            // A long text starts scrolling from the right edge of the text area only when no
            // scroll is in progress; text that fits resets the offset to 0.
            if (measuredWidth > screenWidth - 26 && menuScroll == 0) {
                menuScroll = screenWidth - 26;
            } else if (measuredWidth <= screenWidth - 26) {
                menuScroll = 0;
            }
            int drawnWidth = drawWrappedTextWhite(MainCanvas.nameTable[100 + tutorialStep - 1], graphics, 15 + menuScroll, 14, screenWidth * 5, 16777215, 0, 20, 13, 0, screenWidth - 26, 320);
            // Only these steps advance on their own; any other step keeps its text, scrolling,
            // until tutorialStep is changed elsewhere.
            switch (tutorialStep) {
                case 1:
                case 2:
                case 6:
                case 7:
                    // these steps advance once the text has scrolled out
                    if (drawnWidth <= -menuScroll) {
                        // For example, text 400 px wide advances the step once menuScroll has
                        // fallen to -400.
                        tutorialStep++;
                    }
                    break;
                default:
                    break;
            }
            textWidth = drawnWidth;
        } else if (Actor.hero.state != 6 && Actor.partner.state != 6) {
            if (Actor.hero.state == 27) {
                drawTopBar(graphics);
                int measuredWidth = measureTextWidth(MainCanvas.nameTable[155 + rowIndex + equipOffset] + mpSuffix(), graphics, screenWidth * 5, 13, 0, screenWidth - 26, 320);
                // The literal 214 equals screenWidth - 26 only when screenWidth is 240. The player
                // text starts at half the screen, while the enemy text below starts at 214.
                if (measuredWidth > 214 && menuScroll == 0) {
                    menuScroll = screenWidth / 2;
                } else if (measuredWidth <= 214) {
                    menuScroll = -1;
                }
                textWidth = drawWrappedTextWhite(MainCanvas.nameTable[155 + rowIndex + equipOffset] + mpSuffix(), graphics, 15 + menuScroll, 14, screenWidth * 5, 16777215, 0, 20, 13, 0, screenWidth - 26, 320);
            } else if (Actor.partner.state == 27) {
                drawTopBar(graphics);
                int measuredWidth = measureTextWidth(MainCanvas.nameTable[175 + rowIndex + equipOffset] + mpSuffix(), graphics, screenWidth * 5, 13, 0, screenWidth - 26, 320);
                if (measuredWidth > 214 && menuScroll == 0) {
                    menuScroll = 214;
                } else if (measuredWidth <= 214) {
                    menuScroll = -1;
                }
                // Unlike the other scrolled messages, the enemy skill text sits at y 4 rather than
                // 14.
                textWidth = drawWrappedTextWhite(MainCanvas.nameTable[175 + rowIndex + equipOffset] + mpSuffix(), graphics, 15 + menuScroll, 4, screenWidth * 5, 16777215, 0, 20, 13, 0, screenWidth - 26, 320);
            } else if (Actor.heroSkillFlags != 0 && Actor.heroSkillFlags != 2048) {
                // index of the set bit picks the text
                int flag = Actor.heroSkillFlags;
                int res = 0;
                // Counts halvings until flag / 2 equals 1. For example flag 16 goes 16 → 8 → 4 →
                // 2, so res = 3 and nameTable[148] is shown. The bases 145 and 165 are the same
                // bases the skill list uses for names.
                for (; flag / 2 != 1; flag /= 2) {
                    res++;
                }
                drawTopBar(graphics);
                textWidth = drawWrappedTextWhite(MainCanvas.nameTable[res + 145], graphics, screenWidth / 2, 14, screenWidth * 5, 16777215, 0, 17, 13, 0, screenWidth - 26, 320);
            } else if (Actor.partnerSkillFlags != 0 && Actor.partnerSkillFlags != 2048) {
                int flag = Actor.partnerSkillFlags;
                int res = 0;
                for (; flag / 2 != 1; flag /= 2) {
                    res++;
                }
                drawTopBar(graphics);
                textWidth = drawWrappedTextWhite(MainCanvas.nameTable[res + 165], graphics, screenWidth / 2, 14, screenWidth * 5, 16777215, 0, 17, 13, 0, screenWidth - 26, 320);
            } else if (showMessage) {
                drawTopBar(graphics);
                int measuredWidth = measureTextWidth(MainCanvas.nameTable[menuState], graphics, screenWidth * 5, 13, 0, screenWidth - 26, 320);
                if (measuredWidth > 214 && menuScroll == 0) {
                    menuScroll = screenWidth / 2;
                } else if (measuredWidth <= 214) {
                    menuScroll = -1;
                }
                textWidth = drawWrappedTextWhite(MainCanvas.nameTable[menuState], graphics, 15 + menuScroll, 14, screenWidth * 5, 16777215, 0, 20, 13, 0, screenWidth - 26, 320);
            }
        } else {
            drawTopBar(graphics);
            textWidth = drawWrappedTextWhite(MainCanvas.nameTable[skillNameIndex], graphics, screenWidth / 2, 14, screenWidth * 5, 16777215, 0, 17, 13, 0, screenWidth - 26, 320);
        }
        // Scroll step: wide text moves left 4 px per frame, or 7 px during the tutorial, until it
        // has passed fully out, then restarts at the right edge. A result of 0 is turned into -1
        // so the "== 0" start checks do not restart a scroll in progress; for example 4 → 0 → -1.
        if (textWidth > screenWidth - 26) {
            if (menuScroll > -textWidth) {
                menuScroll = tutorialActive ? menuScroll - 7 : menuScroll - 4;
                menuScroll = menuScroll == 0 ? -1 : menuScroll;
            } else {
                menuScroll = screenWidth - 26;
            }
        } else {
            // Text that fits is pinned at -1, so it is drawn at x 14.
            menuScroll = -1;
        }
        // Bottom-panel frames; the enemy-side frame appears only once hasPartner is set.
        MainCanvas.actors[61].draw(0, 1, 0, 262, false, false);
        if (hasPartner) {
            MainCanvas.actors[61].draw(0, 3, screenWidth - 120, 262, false, false);
        }
        MainCanvas.actors[63].draw(0, 6, 0, 252, false, false);
        MainCanvas.actors[63].draw(0, 6, screenWidth - 115, 252, false, false);
        if (Actor.hero.state == 1) {
            // MainCanvas.stateFrames % 4 / 2 cycles 0, 0, 1, 1, so << 1 bobs the sprite 0 or 2 px,
            // changing every two frames.
            MainCanvas.actors[67].draw(0, 13, 185, Actor.anchorY - 85 + (MainCanvas.stateFrames % 4 / 2 << 1), false, false);
            MainCanvas.actors[58].draw(0, 0, 20, 295 + (MainCanvas.stateFrames % 4 / 2 << 1), false, false);
        } else {
            MainCanvas.actors[58].draw(0, 0, 20, 295, false, false);
        }
        if (hasPartner) {
            if (Actor.partner.state == 1) {
                MainCanvas.actors[67].draw(0, 13, 185, 35 + (MainCanvas.stateFrames % 4 / 2 << 1), false, false);
                MainCanvas.actors[44].draw(0, 0, screenWidth - 80, 295 + (MainCanvas.stateFrames % 4 / 2 << 1), false, false);
            } else {
                MainCanvas.actors[44].draw(0, 0, screenWidth - 80, 295, false, false);
            }
        }
        MainCanvas.actors[67].draw(0, 0, 5, 282, false, false);
        // The clip start moves with the HP ratio, 0..28 px. A ratio that rounds to 0 while HP is
        // still above 0 is forced to 1; for example 3/100 gives 84 / 100 = 0, which becomes 1, and
        // 50/100 gives a clip at x 33. The ternary binds last, so the whole "== 0 && > 0" test
        // chooses between 1 and the ratio.
        graphics.setClip(19 + (28 * Actor.hero.current[0] / Actor.hero.maximum[0] == 0 && Actor.hero.current[0] > 0 ? 1 : 28 * Actor.hero.current[0] / Actor.hero.maximum[0]), 0, 28, 320);
        MainCanvas.actors[67].drawAt(0, 14, 33, 298, false, false, false);
        MainCanvas.actors[67].drawAt(0, 14, 33, 298, true, false, false);
        graphics.setClip(14 + (26 * Actor.hero.current[1] / Actor.hero.maximum[1] == 0 && Actor.hero.current[1] > 0 ? 1 : 26 * Actor.hero.current[1] / Actor.hero.maximum[1]), 0, 26, 320);
        MainCanvas.actors[67].drawAt(0, 14, 26, 304, false, false, false);
        MainCanvas.actors[67].drawAt(0, 14, 28, 304, true, false, false);
        // Current value, a separator sprite, then the maximum, for HP on this row and for index 1
        // on the next.
        drawSmallNumber(Actor.hero.current[0], 10, 85, 293, 72, graphics);
        MainCanvas.actors[69].draw(0, 20, 86, 293, false, false);
        drawSmallNumber(Actor.hero.maximum[0], 10, 91, 293, 68, graphics);
        drawSmallNumber(Actor.hero.current[1], 10, 85, 302, 72, graphics);
        MainCanvas.actors[69].draw(0, 20, 86, 302, false, false);
        drawSmallNumber(Actor.hero.maximum[1], 10, 91, 302, 68, graphics);
        if (hasPartner) {
            MainCanvas.actors[67].draw(0, 0, screenWidth - 100, 282, false, false);
            // The enemy gauges mirror the player ones from the right edge; the second gauge uses
            // 25 px where the player one uses 26.
            graphics.setClip(screenWidth - 44 + (28 * Actor.partner.current[0] / Actor.partner.maximum[0] == 0 && Actor.partner.current[0] > 0 ? 1 : 28 * Actor.partner.current[0] / Actor.partner.maximum[0]), 0, 28, 320);
            MainCanvas.actors[67].drawAt(0, 14, screenWidth - 30, 298, false, false, false);
            MainCanvas.actors[67].drawAt(0, 14, screenWidth - 30, 298, true, false, false);
            graphics.setClip(screenWidth - 48 + (25 * Actor.partner.current[1] / Actor.partner.maximum[1] == 0 && Actor.partner.current[1] > 0 ? 1 : 25 * Actor.partner.current[1] / Actor.partner.maximum[1]), 0, 25, 320);
            MainCanvas.actors[67].drawAt(0, 14, screenWidth - 37, 304, false, false, false);
            MainCanvas.actors[67].drawAt(0, 14, screenWidth - 34, 304, true, false, false);
            drawSmallNumber(Actor.partner.current[0], 10, screenWidth - 30, 294, 72, graphics);
            MainCanvas.actors[69].draw(0, 20, screenWidth - 28, 294, false, false);
            drawSmallNumber(Actor.partner.maximum[0], 10, screenWidth - 22, 294, 68, graphics);
            drawSmallNumber(Actor.partner.current[1], 10, screenWidth - 26, 302, 72, graphics);
            MainCanvas.actors[69].draw(0, 20, screenWidth - 28, 302, false, false);
            drawSmallNumber(Actor.partner.maximum[1], 10, screenWidth - 22, 302, 68, graphics);
        }
        MainCanvas.actors[67].draw(0, 15, 8, screenHeight - 18, false, false);
        if (hasPartner) {
            MainCanvas.actors[67].draw(0, 15, screenWidth - 98, screenHeight - 18, false, false);
        }
        // Gold is always shown; food only when hasPartner.
        drawNumber(Actor.heroLevel, 86, 22, screenHeight - 22, 68, graphics);
        if (hasPartner) {
            drawNumber(Actor.partnerLevel, 86, screenWidth - 85, screenHeight - 21, 68, graphics);
        }
        clipScreen(graphics);
        // In game state 17 the HUD stops after the gauges, with no pointer, panels or menu.
        if (MainCanvas.gameState == 17) {
            return;
        }
        // The pointer and panel section runs only when neither side is type 1 or 27; the enemy
        // type counts only when hasPartner. Otherwise the ring menu in the else branch is drawn.
        if (Actor.hero.state != 1 && Actor.hero.state != 27
                && (Actor.partner.state != 1 || !hasPartner) && (Actor.partner.state != 27 || !hasPartner)) {
            if (Actor.hero.state == 6 || Actor.partner.state == 6) {
                // In enemyLayout 1 with enemyRow 1 the pointer steps 65 px per option, not 80.
                if (Actor.enemyLayout == 1 && enemyRow == 1) {
                    MainCanvas.actors[67].draw(0, 13, 30, 5 + enemyRow * 65 + (MainCanvas.stateFrames % 2 << 1), false, false);
                    return;
                }
                MainCanvas.actors[67].draw(0, 13, 30, 5 + enemyRow * 80 + (MainCanvas.stateFrames % 2 << 1), false, false);
                return;
            }
            // Type 26 shows the main and stage panels, plus the cell panel only when screenState is
            // 7.
            if (Actor.hero.state == 26 || Actor.partner.state == 26) {
                drawMainPanel(graphics);
                drawCellMenu(graphics);
                if (screenState == 7) {
                    drawItemUsePanel(graphics);
                }
                return;
            }
            // Types 9 and 32 draw the same pointer. Without hasPartner it follows the player's Y;
            // otherwise it rises 100 px per allySide from Actor.anchorY.
            if (Actor.hero.state == 9 || Actor.partner.state == 9) {
                if (!hasPartner) {
                    MainCanvas.actors[67].draw(0, 13, 185, (Actor.hero.posY >> 8) - 85 + (MainCanvas.stateFrames % 4 / 2 << 1), false, false);
                    return;
                }
                MainCanvas.actors[67].draw(0, 13, 185, Actor.anchorY - 85 - allySide * 100 + (MainCanvas.stateFrames % 2 << 1), false, false);
                return;
            }
            if (Actor.hero.state == 32 || Actor.partner.state == 32) {
                if (!hasPartner) {
                    MainCanvas.actors[67].draw(0, 13, 185, (Actor.hero.posY >> 8) - 85 + (MainCanvas.stateFrames % 4 / 2 << 1), false, false);
                    return;
                }
                MainCanvas.actors[67].draw(0, 13, 185, Actor.anchorY - 85 - allySide * 100 + (MainCanvas.stateFrames % 2 << 1), false, false);
            }
        } else {
            // The skill list appears only after the panel has slid more than 10 px, and it moves
            // left as menuSlide grows.
            if (menuSlide > 10) {
                clipScreen(graphics);
                fillColorRect(screenWidth / 2 - 27 - menuSlide, 98, 87, 77, -583838345, graphics);
                MainCanvas.actors[63].draw(0, 13, screenWidth / 2 - 30 - menuSlide, 95, false, false);
                clipScreen(graphics);
                // The highlight bar sits on the cursor row, 25 px per row.
                fillColorRect(screenWidth / 2 - 19 - menuSlide, originY + 81 + rowIndex * 25, 79, 21, -576061321, graphics);
                int[] levels;
                // The player list is used when the player is type 27 or 1, otherwise the enemy
                // list. The same test picks whose MP is compared and the name base, 145 or 165.
                if (Actor.hero.state != 27 && Actor.hero.state != 1) {
                    levels = partnerSkillLevels;
                } else {
                    levels = heroSkillLevels;
                }
                for (int i = 0; i < 3; i++) {
                    // Reads levels[equipOffset .. equipOffset + 2], so equipOffset must stay at most
                    // the list length minus 3.
                    if (levels[i + equipOffset] > 0) {
                        int colors;
                        if (Actor.hero.state != 27 && Actor.hero.state != 1) {
                            // The colour shows whether the current value at index 1 covers the
                            // skill's cost (Actor.skillCost).
                            colors = Actor.partner.current[1] >= Actor.skillCost(i + equipOffset) ? 65280 : 16742208;
                        } else {
                            colors = Actor.hero.current[1] >= Actor.skillCost(i + equipOffset) ? 65280 : 16742208;
                        }
                        drawWrappedText(MainCanvas.nameTable[(Actor.hero.state != 27 && Actor.hero.state != 1 ? 165 : 145) + i + equipOffset], graphics, screenWidth / 2 - 15 - menuSlide,
                                originY + 82 + i * 25, 240, colors, 4533803, 20, 0, 0, 240, 320);
                    }
                }
            }
            MainCanvas.actors[80].draw(0, 0, screenWidth / 2 - 55 + menuSlide, 70, false, false);
            // Cleared every frame the ring menu shows, which suppresses the showMessage text
            // branch above.
            showMessage = false;
            // Each of the six entries draws frame 6..11 when it is the selected ringSelection, and
            // frame 0..5 otherwise.
            if (ringSelection == 0) {
                MainCanvas.actors[83].draw(0, 6, screenWidth / 2 - 18 + menuSlide, 75, false, false);
            } else {
                MainCanvas.actors[83].draw(0, 0, screenWidth / 2 - 18 + menuSlide, 75, false, false);
            }
            if (ringSelection == 1) {
                MainCanvas.actors[83].draw(0, 7, screenWidth / 2 - 63 + menuSlide, 107, false, false);
            } else {
                MainCanvas.actors[83].draw(0, 1, screenWidth / 2 - 63 + menuSlide, 107, false, false);
            }
            if (ringSelection == 2) {
                MainCanvas.actors[83].draw(0, 8, screenWidth / 2 - 50 + menuSlide, 150, false, false);
            } else {
                MainCanvas.actors[83].draw(0, 2, screenWidth / 2 - 50 + menuSlide, 150, false, false);
            }
            if (ringSelection == 3) {
                MainCanvas.actors[83].draw(0, 9, screenWidth / 2 + 8 + menuSlide, 150, false, false);
            } else {
                MainCanvas.actors[83].draw(0, 3, screenWidth / 2 + 8 + menuSlide, 150, false, false);
            }
            if (ringSelection == 4) {
                MainCanvas.actors[83].draw(0, 10, screenWidth / 2 + 23 + menuSlide, 107, false, false);
            } else {
                MainCanvas.actors[83].draw(0, 4, screenWidth / 2 + 23 + menuSlide, 107, false, false);
            }
            if (ringSelection == 5) {
                MainCanvas.actors[83].draw(0, 11, screenWidth / 2 - 18 + menuSlide, 115, false, false);
            } else {
                MainCanvas.actors[83].draw(0, 5, screenWidth / 2 - 18 + menuSlide, 115, false, false);
            }
            // && binds tighter than ||, so this reads: player type 1, or enemy type 1 with
            // hasPartner.
            if (Actor.hero.state == 1 || Actor.partner.state == 1 && hasPartner) {
                // Navigation works only while the skill panel is fully closed (menuSlide 0). Each
                // key moves the selection along a fixed graph; from 0, keys 4, 8 and 2 lead to 1,
                // 4 and 5. Every accepted key changes ringSelection once and then calls
                // MainCanvas.resetKeys().
                if (ringSelection == 0 && menuSlide == 0) {
                    if (MainCanvas.isKeyPressed(4)) {
                        ringSelection = 1;
                        MainCanvas.resetKeys();
                    } else if (MainCanvas.isKeyPressed(8)) {
                        ringSelection = 4;
                        MainCanvas.resetKeys();
                    } else if (MainCanvas.isKeyPressed(2)) {
                        ringSelection = 5;
                        MainCanvas.resetKeys();
                    }
                } else if (ringSelection == 1 && menuSlide == 0) {
                    if (MainCanvas.isKeyPressed(2)) {
                        ringSelection = 2;
                        MainCanvas.resetKeys();
                    } else if (MainCanvas.isKeyPressed(8)) {
                        ringSelection = 5;
                        MainCanvas.resetKeys();
                    } else if (MainCanvas.isKeyPressed(1)) {
                        ringSelection = 0;
                        MainCanvas.resetKeys();
                    }
                } else if (ringSelection == 2 && menuSlide == 0) {
                    if (MainCanvas.isKeyPressed(8)) {
                        ringSelection = 3;
                        MainCanvas.resetKeys();
                    } else if (MainCanvas.isKeyPressed(1)) {
                        ringSelection = 1;
                        MainCanvas.resetKeys();
                    }
                } else if (ringSelection == 3 && menuSlide == 0) {
                    if (MainCanvas.isKeyPressed(4)) {
                        ringSelection = 2;
                        MainCanvas.resetKeys();
                    } else if (MainCanvas.isKeyPressed(1)) {
                        ringSelection = 4;
                        MainCanvas.resetKeys();
                    }
                } else if (ringSelection == 4 && menuSlide == 0) {
                    if (MainCanvas.isKeyPressed(2)) {
                        ringSelection = 3;
                        MainCanvas.resetKeys();
                    } else if (MainCanvas.isKeyPressed(4)) {
                        ringSelection = 5;
                        MainCanvas.resetKeys();
                    } else if (MainCanvas.isKeyPressed(1)) {
                        ringSelection = 0;
                        MainCanvas.resetKeys();
                    }
                } else if (ringSelection == 5 && menuSlide == 0) {
                    if (MainCanvas.isKeyPressed(2)) {
                        ringSelection = 2;
                        MainCanvas.resetKeys();
                    } else if (MainCanvas.isKeyPressed(4)) {
                        ringSelection = 1;
                        MainCanvas.resetKeys();
                    } else if (MainCanvas.isKeyPressed(1)) {
                        ringSelection = 0;
                        MainCanvas.resetKeys();
                    } else if (MainCanvas.isKeyPressed(8)) {
                        ringSelection = 4;
                        MainCanvas.resetKeys();
                    }
                }
            }
            // While either side is type 27 the panel opens 5 px per frame up to 50, which takes
            // ten frames from 0; otherwise it closes 10 px per frame while positive.
            if (Actor.hero.state == 27 || Actor.partner.state == 27) {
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
        if (Actor.hero.state == 23) {
            MainCanvas.actors[57].draw(0, 1, screenWidth / 2, screenHeight / 2, false, false);
        } else if (Actor.partner.state == 23) {
            MainCanvas.actors[56].draw(0, 2, screenWidth / 2, screenHeight / 2, false, false);
        }
    }

    /**
     * Appended to skill names in the top bar; the value comes from Actor.cursorSkillCost().
     */
    private static String mpSuffix() {
        return "(MP:" + Actor.cursorSkillCost() + ")";
    }

    /**
     * Resets the clip, fills the band from y 10 to 38, then draws the bar sprite at the origin.
     */
    private static void drawTopBar(Graphics g) {
        clipScreen(g);
        fillColorRect(0, 10, screenWidth, 28, -16777216, g);
        MainCanvas.actors[63].draw(0, 21, 0, 0, false, false);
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
    public static void paintTitleMenu(Graphics g) {
        clipScreen(g);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // The TOP | LEFT anchor places the background from the corner.
        g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(cursorImage, 0, 0, 0);
        MainCanvas.actors[88].draw(0, 0, screenWidth / 2, screenHeight - 36,
                false, false);
        clipScreen(g);

        if (isInitialized) {
            // stateFrames % 8 / 7 is 1 only on one frame in eight, pushing the image 100 px down
            // for that frame so it blinks. Anchor 33 is HCENTER | BOTTOM.
            g.drawImage(panelImage, screenWidth / 2, (screenHeight - 47)
                    + (MainCanvas.stateFrames % 8 / 7 * 100), 33);
            if (MainCanvas.anyKeyPressed()) {
                isInitialized = false;
            }
        } else {
            // The two side sprites bob 2 px in opposite directions, changing every three frames.
            MainCanvas.actors[67].draw(0, 8, screenWidth / 2 - 78
                    + (((MainCanvas.stateFrames % 6) / 3) << 1), screenHeight - 63,
                    false, false);
            MainCanvas.actors[67].draw(0, 10, screenWidth / 2 + 65
                    - (((MainCanvas.stateFrames % 6) / 3) << 1), screenHeight - 63,
                    false, false);
            MainCanvas.actors[79].draw(0, menuItems[menuIndex], 60, 252, false, false);
            paintShop(g);
            if (MainCanvas.isKeyPressed(4)) {
                // Both directions wrap: stepping left from 0 goes to the last item, and stepping
                // right from the last item goes back to 0.
                menuIndex = menuIndex <= 0 ? menuItems.length - 1 : menuIndex - 1;
            } else if (MainCanvas.isKeyPressed(8)) {
                menuIndex = menuIndex >= menuItems.length - 1 ? 0 : menuIndex + 1;
            } else if (MainCanvas.isKeyPressed(1114112)) {
                // Dispatch is by item id, so the menuItems order can differ from the case order.
                // An id with no case does nothing.
                switch (menuItems[menuIndex]) {
                    case 0:
                        // loadingTipIndex is set before the state change, and images are cleared after it.
                        loadingTipIndex = 108 + MainCanvas.randomInt(0, 9);
                        MainCanvas.changeState(10);
                        MainCanvas.clearImages();
                        break;
                    case 1:
                        MainCanvas.changeState(23);
                        break;
                    case 2:
                        // shouldContinue is set before the change to state 39.
                        shouldContinue = true;
                        MainCanvas.changeState(39);
                        break;
                    case 3:
                        MainCanvas.changeState(12);
                        break;
                    case 4:
                        MainCanvas.changeState(13);
                        break;
                    case 5:
                        MainCanvas.changeState(30);
                        break;
                    case 6:
                        // Starts a Launcher with argument 4 and leaves the game state unchanged.
                        Launcher l = new Launcher(4);
                        l.start();
                        break;
                }
            } else if (MainCanvas.isKeyPressed(131072)) {
                // This key leads to the same state 30 as item 5.
                MainCanvas.changeState(30);
            }
        }
    }

    /*
     * Draws the game's menu, prompt and battle-result screens and applies the experience and item
     * rewards that follow a battle. Each draw method is called once per frame: it paints with fixed
     * 240x320 coordinates, polls key masks through MainCanvas and switches MainCanvas state itself.
     * The result screen calls updateLeftMeter and updateRightMeter every frame to count experience up,
     * while endBattle hands out drops through recordItemEvent and pushes both meters straight to their
     * targets. All state is static and shared: the UI origin, the scroll offset, the cached logo, the
     * meter accumulators and three reward display slots. Item counts are packed into
     * MainCanvas.itemSlots, and consumeItem takes them back out.
     */


    // 画"是/否"两项选择菜单
    static void drawTwoChoiceMenu(Graphics g) {
        drawBoardBackground(g);
        // Title graphic, then one radio row per answer. Row i sits 50px below row 0, so the two
        // rows land at originY+100 and +150, the same heights the cursor uses below.
        MainCanvas.actors[77].draw(0, 3, screenWidth / 2 - 40, originY + 35, false, false);
        for (int i = 0; i < 2; i++) {//画两个单选框
            MainCanvas.actors[61].draw(0, 1, originX + 40, originY + 103 + i * 50, false, false);
            MainCanvas.actors[63].draw(0, 12, originX + 40, originY + 100 + i * 50, false, false);
            // The first colour goes to row 0 when musicEnabled is true and to row 1 when it is
            // false. The highlight therefore follows the committed answer, not the moving cursor.
            drawWrappedText(MainCanvas.nameTable[198], g, screenWidth / 2 - 30, originY + 110 + i * 50, 240, musicEnabled ? i == 0 ? 65280 : 16742208 : i == 1 ? 65280 : 16742208, 4533803, 17, 0, 0, 240, 320);
            drawWrappedText(i == 0 ? MainCanvas.nameTable[199] : MainCanvas.nameTable[200], g, screenWidth / 2 + 20, originY + 110 + i * 50, 240, musicEnabled ? i == 0 ? 65280 : 16742208 : i == 1 ? 65280 : 16742208, 4533803, 17, 0, 0, 240, 320);
        }
        if (chooseYes) // 选中"是"
            MainCanvas.actors[67].draw(0, 16, originX + 138, originY + 100, false, false);
        else
            MainCanvas.actors[67].draw(0, 16, originX + 138, originY + 150, false, false);

        // Key mask 3 flips the cursor row. Confirming copies the cursor into musicEnabled and
        // starts or stops music, but the menu stays open until the back mask 131072 is pressed.
        if (MainCanvas.isKeyPressed(3)) {
            chooseYes = !chooseYes;
        } else if (MainCanvas.isKeyPressed(1114112)) { //确定
            if (chooseYes) {
                musicEnabled = true;
                playMusic(-1);
            } else {
                musicEnabled = false;
                stopMusic();
            }
        } else if (MainCanvas.isKeyPressed(131072)) {
            MainCanvas.changeState(MainCanvas.previousState);
        }
        // Drawn last, after the input has been handled for this frame.
        paintShop(g);
    }

    // 画菜单背景面板
    private static void drawBoardBackground(Graphics g) {
        // State 8 is the only caller that gets the saved background image underneath. Other
        // callers keep whatever the frame already holds.
        if (MainCanvas.previousState == 8) {
            g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        clipScreen(g);
        // Tiles 8 columns 21px apart by 13 rows 16px apart (j << 4). The tiles start at
        // originX+16, originY+28, and the last tile sits at +163, +220.
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 13; j++) {
                MainCanvas.actors[63].draw(0, 0, originX + 16 + i * 21, originY + 28 + (j << 4), false, false);
            }
        }
        MainCanvas.actors[61].draw(0, 2, originX + 18, originY + 28, false, false);
        MainCanvas.actors[63].draw(0, 1, originX, originY, false, false);
    }

    // 画可上下翻动的文字页面
    static void drawHelpPage(Graphics g) {
        drawBoardBackground(g);
        paintShop(g);
        MainCanvas.actors[77].draw(0, 0, screenWidth / 2 - 38, originY + 35, false, false);
        // The value returned by drawWrappedText sets the scroll limits below. The text is drawn at
        // listScroll below originY+70, so changing listScroll moves the whole block.
        int i = drawWrappedText(MainCanvas.nameTable[98], g, screenWidth / 2, originY + 70 + listScroll, 140, 65535, 4533803, 17, 0, originY + 70, 240, 160);

        // 画上下箭头
        MainCanvas.actors[67].draw(0, 11, screenWidth / 2 + 70, originY + 75 + MainCanvas.stateFrames % 4 / 2, false, false);
        MainCanvas.actors[67].draw(0, 9, screenWidth / 2 + 70, originY + 200 + MainCanvas.stateFrames % 4 / 2, false, false);
        // 翻动页面, 到头后从另一端继续
        if (MainCanvas.isKeyDown(2)) {
            // Each frame with key bit 2 set moves the text up 5px. Once the text passes -(i-40) it
            // wraps to 160 and re-enters from the bottom. For example, with i = 300 the wrap
            // happens just past -260.
            if ((listScroll -= 5) < -(i - 40)) // 向下运动和最低处对比
                listScroll = 160;
        } else
            if (MainCanvas.isKeyDown(1)) {  // 向上运动和最高处对比
                // The opposite wrap: moving down past 160 jumps to -(i-40), so the page loops in
                // both directions.
                if ((listScroll += 5) > 160)
                    listScroll = -(i - 40);
            } else
                if (MainCanvas.isKeyPressed(196608)) {
                    MainCanvas.changeState(MainCanvas.previousState); // 按键退出
                    listScroll = 0;
                }
    }

    // 画自动滚动的文字页面
    static void drawAboutPage(Graphics g) {
        drawBoardBackground(g);
        MainCanvas.actors[77].draw(0, 1, screenWidth / 2 - 38, originY + 35, false, false);
        int i = drawWrappedText(MainCanvas.nameTable[96], g, screenWidth / 2, originY + 70 + listScroll, 160, 65535, 4533803, 17, 0, originY + 70, 240, 140);
        // Auto-scrolls 3px per frame with no key needed. The restart at 320 happens once the
        // offset drops below -(i+165); with i = 200 that is below -365, so the text has fully left
        // the area first.
        if ((listScroll -= 3) < -(i + 165))
            listScroll = 320;
        paintShop(g);

        if (MainCanvas.isKeyPressed(196608)) {
            MainCanvas.changeState(MainCanvas.previousState);
            listScroll = 0;
        }
    }

    //画退出确认页面
    public static void drawExitPrompt(Graphics g) {
        // Black full-screen fill with the logo centred and three fixed text lines over it.
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(16777215);
        String firstLine = "您确定要访问";
        String secondLine = "游戏频道并退";
        String thirdLine = "出游戏吗？";
        try {
            // Loaded once and cached. If loading throws, Debug.report runs and the frame still
            // draws the text and buttons without the logo.
            if(overlayImage == null) {
                overlayImage = Image.createImage("/logo/last.png");
            }
            g.drawImage(overlayImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
        } catch(IOException e) {
            Debug.report();
        }
        g.drawString(firstLine, 120, 115, Graphics.HCENTER | Graphics.TOP);
        g.drawString(secondLine, 120, 139, Graphics.HCENTER | Graphics.TOP);
        g.drawString(thirdLine, 120, 160, Graphics.HCENTER | Graphics.TOP);
        paintButtons();
        // Key mask 65536 asks the platform to open the built-in address and then exits the app,
        // even if the request threw.
        if(MainCanvas.isKeyPressed(65536)) {
            String messageOne = "http://gameportal.example/";
            String messageTwo = "gamecms/go/jpgd";
            try {
                Midlet.instance.platformRequest(messageOne+messageTwo);
            } catch(Exception e) {
                Debug.report();
            }
            MainCanvas.exitApp();
        }
        else if(MainCanvas.isKeyPressed(131072)) {
            overlayImage = null;
            MainCanvas.changeState(8);
        }
    }

    /**
     * Same black logo screen as drawExitPrompt, but it draws its own two soft-key labels instead
     * of calling paintButtons. Mask 65536 opens the address and exits, while mask 131072 calls
     * quitApp instead of returning to a state. The cached logo is kept.
     */
    static void drawMoreGamesPrompt(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(16777215);
        String firstLine = "更多精彩游戏";
        String secondLine = "尽在游戏频道";
        String thirdLine = "wap.gamesite.example";
        try {
            if(overlayImage == null) {
                overlayImage = Image.createImage("/logo/last.png");
            }
            g.drawImage(overlayImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
        } catch(IOException e) {
            Debug.report();
        }
        g.drawString(firstLine, 120, 115, Graphics.HCENTER | Graphics.TOP);
        g.drawString(secondLine, 120, 139, Graphics.HCENTER | Graphics.TOP);
        g.drawString(thirdLine, 120, 160, Graphics.HCENTER | Graphics.TOP);
        g.drawString("确定", 3, 320, Graphics.LEFT | Graphics.BOTTOM);
        g.drawString("退出", screenWidth - 3, 320, Graphics.RIGHT | Graphics.BOTTOM);
        if(MainCanvas.isKeyPressed(65536)) {
            String messageOne = "http://gameportal.example/";
            String messageTwo = "gamecms/go/jpgd";
            try {
                Midlet.instance.platformRequest(messageOne+messageTwo);
            } catch(Exception e) {
                Debug.report();
            }
            MainCanvas.exitApp();
        } else if(MainCanvas.isKeyPressed(131072)) {
            MainCanvas.quitApp();
        }
    }

    static void drawExitConfirm(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        drawWrappedText(MainCanvas.nameTable[224], g, 120, 145, 240, 16777215, 0, 17, 0, 0, 240, 320);
        paintButtons();
        // Quitting returns at once, so the back test is never also applied in the same frame.
        if (MainCanvas.isKeyPressed(1114112)) {
            MainCanvas.quitApp();
            return;
        }
        if (MainCanvas.isKeyPressed(131072)) {
            MainCanvas.changeState(MainCanvas.previousState);
        }
    }

    static void drawNetworkPrompt(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        drawWrappedText("联网并退出游戏是否继续?", g, 120, 145, 240, 16777215, 0, 17, 0, 0, 240, 320);
        // Here mask 1114112 goes back to previousState and mask 131072 moves on to state 33, the
        // opposite roles from drawExitConfirm. No soft-key labels are drawn.
        if (MainCanvas.isKeyPressed(1114112)) {
            MainCanvas.changeState(MainCanvas.previousState);
            return;
        }
        if (MainCanvas.isKeyPressed(131072)) {
            MainCanvas.changeState(33);
        }
    }

    // 询问是否开启声音
    public static void drawSoundPrompt(Graphics g) {
        g.setClip(0, 0, 240, 320);
        // Gradient background with the 是/否 labels in the bottom corners and three wrapped lines of
        // prompt text.
        fillVerticalGradient(g, 0, 0, screenWidth, screenHeight, 16566990, 10442620);
        drawOutlinedString("是", 5, screenHeight - 5, 68, true, g, 0, 16777215, labelFont);
        drawOutlinedString("否", screenWidth - 5, screenHeight - 5, 72, true, g, 0, 16777215, labelFont);
        drawWrappedText(MainCanvas.nameTable[118], g, 120, 100, 240, 0, 16777215, 17, 0, 0, 240, 320);
        drawWrappedText(MainCanvas.nameTable[119], g, 120, 128, 240, 0, 16777215, 17, 0, 0, 240, 320);
        drawWrappedText(MainCanvas.nameTable[120], g, 120, 150, 240, 0, 16777215, 17, 0, 0, 240, 320);
        // Both answers pick the next scene as 108 plus randomInt(0, 9), clear loadingProgress and switch
        // to state 53. Only the yes branch starts music.
        if (MainCanvas.isKeyPressed(1114112)) {
            musicEnabled = true;
            playMusic(-1);
            loadingTipIndex = 108 + MainCanvas.randomInt(0, 9);
            loadingProgress = 0;
            MainCanvas.changeState(53);
            return;
        }
        if (MainCanvas.isKeyPressed(131072)) {
            musicEnabled = false;
            loadingTipIndex = 108 + MainCanvas.randomInt(0, 9);
            loadingProgress = 0;
            MainCanvas.changeState(53);
        }
    }

    // 画战斗结算界面
    public static void drawBattleResult(Graphics g) {
        if (resultPhase == 3) {
            // Without a restart, this repeats endBattle's close-out except for the drops and the
            // instant meter fill, then returns without drawing.
            if (!restartRequested) {
                MainCanvas.switchMode(1);
                MainCanvas.changeState(9);
                Actor.hero.busy = false;
                Actor.hero.state = 8;
                Actor.hero.setAction(1, 2, 0, 0);
                skipRewards = false;
                rightHits = 0;
                rightAccum = 0;
                leftHits = 0;
                leftAccum = 0;
                updateUnlocks();
                resultPhase = 0;
                return;
            }
            // Restart path: both restart flags are cleared and the round and stage are reloaded.
            // resultPhase stays 3 and the method falls through, so this frame still draws the
            // scene and the phase-3 banner.
            MainCanvas.switchMode(1);
            restartRequested = false;
            inputEnabled = false;
            MainCanvas.changeState(9);
            Actor.hero.busy = false;
            Actor.hero.state = 8;
            Actor.hero.setAction(1, 2, 0, 0);
            skipRewards = false;
            rightHits = 0;
            rightAccum = 0;
            leftHits = 0;
            leftAccum = 0;
            healParty();
            initCells();
        }
        drawFrame(g, 0, 0);
        // A meter only advances while its actor's current[0] is non-zero. The right meter also
        // needs hasPartner.
        if (Actor.hero.current[0] != 0) {
            updateLeftMeter();
        }
        if (hasPartner && Actor.partner.current[0] != 0) {
            updateRightMeter();
        }
        if (resultPhase == 3) {
            if (resultTimer <= 1) {
                MainCanvas.actors[75].draw(0, 1, screenWidth / 2 - 36, originY + 115, false, false);
            }
        } else {
            MainCanvas.actors[75].draw(0, 0, screenWidth / 2 - 36, originY + 90, false, false);
            MainCanvas.actors[58].draw(0, 0, screenWidth / 2 - 60, screenHeight / 2 - 12, false, false);
            MainCanvas.actors[67].draw(0, 26, screenWidth / 2 - 75, screenHeight / 2 - 8, false, false);
            // 经验条按比例裁剪, 有经验时至少显示1像素
            g.setClip(screenWidth / 2 - 64 + (26 * Actor.heroExp / Actor.heroExpMax == 0 && Actor.heroExp > 0 ? 1 : 26 * Actor.heroExp / Actor.heroExpMax), 0, 26, 320);
            // The bar sprite is drawn twice 2px apart, the second flipped, under the same clip.
            MainCanvas.actors[67].drawAt(0, 14, screenWidth / 2 - 52, screenHeight / 2 - 6, false, false, false);
            MainCanvas.actors[67].drawAt(0, 14, screenWidth / 2 - 50, screenHeight / 2 - 6, true, false, false);
            // Shown as current exp, a separator sprite, then required exp.
            drawSmallNumber(Actor.heroExp, 10, screenWidth / 2 - 55, screenHeight / 2 + 3, 72, g);
            MainCanvas.actors[69].draw(0, 20, screenWidth / 2 - 54, screenHeight / 2 + 3, false, false);
            drawSmallNumber(Actor.heroExpMax, 10, screenWidth / 2 - 49, screenHeight / 2 + 3, 68, g);
            if (hasPartner) {
                MainCanvas.actors[44].draw(0, 0, screenWidth / 2 + 55, 150, false, false);
                MainCanvas.actors[67].draw(0, 26, screenWidth / 2 + 24, screenHeight / 2 - 8, false, false);
                // The right player's bar uses the same formula, shifted 99px to the right of the
                // left one.
                g.setClip(screenWidth / 2 + 35 + (26 * Actor.partnerExp / Actor.partnerExpMax == 0 && Actor.partnerExp > 0 ? 1 : 26 * Actor.partnerExp / Actor.partnerExpMax), 0, 26, 320);
                MainCanvas.actors[67].drawAt(0, 14, screenWidth / 2 + 47, screenHeight / 2 - 6, false, false, false);
                MainCanvas.actors[67].drawAt(0, 14, screenWidth / 2 + 49, screenHeight / 2 - 6, true, false, false);
                drawSmallNumber(Actor.partnerExp, 10, screenWidth / 2 + 45, screenHeight / 2 + 3, 72, g);
                MainCanvas.actors[69].draw(0, 20, screenWidth / 2 + 46, screenHeight / 2 + 3, false, false);
                drawSmallNumber(Actor.partnerExpMax, 10, screenWidth / 2 + 51, screenHeight / 2 + 3, 68, g);
                MainCanvas.actors[67].draw(0, 18, screenWidth / 2 + 35, screenHeight / 2 + 12, false, false);
                drawSmallNumber(rightTarget, 10, screenWidth / 2 + 51, screenHeight / 2 + 14, 68, g);
            }
            MainCanvas.actors[67].draw(0, 18, screenWidth / 2 - 65, screenHeight / 2 + 12, false, false);
            drawSmallNumber(leftTarget, 10, screenWidth / 2 - 49, screenHeight / 2 + 14, 68, g);
        }
        // Key mask 1048576 skips the rest of the count-up by settling everything at once through
        // endBattle.
        if (MainCanvas.isKeyPressed(1048576)) {
            endBattle();
        }
    }

    // 结束战斗: 发放奖励并立即结算经验
    static void endBattle() {
        MainCanvas.switchMode(1);
        MainCanvas.changeState(9);
        Actor.hero.busy = false;
        Actor.hero.state = 8;
        Actor.hero.setAction(1, 2, 0, 0);
        Actor.inBattle = false;
        drops: {
            // Drops are skipped when skipRewards is set or on stages 36 and 49. Coins always come
            // first, as item 41 with Actor.coinReward.
            if (!skipRewards && stageId != 36 && stageId != 49) {
                recordItemEvent(41, Actor.coinReward, null);
                // 最多掉落两件物品
                int dropped = 0;
                // Table A is rolled first, then table B, with at most two drops across both. The
                // labelled break leaves the whole block, so table B is not rolled once A has given
                // two items.
                for (int i = 0; i < dropIdsA.length; i++) {
                    Math.abs(MainCanvas.random.nextInt());
                    // Java's % takes the sign of the dividend, so a non-negative draw gives a roll
                    // of 0..98. An item drops when the roll is below its chance byte: chance 0
                    // never drops, and 99 or more always does.
                    if (Math.abs(MainCanvas.random.nextInt()) % -99 < dropChancesA[i]) {
                        // Each drop is bonusMultiplier copies of the item.
                        recordItemEvent(dropIdsA[i], 1 * bonusMultiplier, null);
                        if (++dropped >= 2) {
                            break drops;
                        }
                    }
                }
                for (int i = 0; i < dropIdsB.length; i++) {
                    MainCanvas.randomInt(0, 100);
                    if (Math.abs(MainCanvas.random.nextInt()) % -99 < dropChancesB[i]) {
                        recordItemEvent(dropIdsB[i], 1 * bonusMultiplier, null);
                        if (++dropped >= 2) {
                            break;
                        }
                    }
                }
            }
        }
        skipRewards = false;
        // If a meter is still short of its target, one call with both flags set adds everything
        // left at once. The flags are then cleared so later per-frame calls count up normally
        // again.
        if (Actor.hero.current[0] != 0 && leftAccum < leftTarget) {
            leftFastMode = true;
            leftAdvanceAll = true;
            updateLeftMeter();
            leftFastMode = false;
            leftAdvanceAll = false;
        }
        if (hasPartner && Actor.partner.current[0] != 0 && rightAccum < rightTarget) {
            rightFastMode = true;
            rightAdvanceAll = true;
            updateRightMeter();
            rightFastMode = false;
            rightAdvanceAll = false;
        }
        // Clearing the accumulators and step counters lets the next result screen start its
        // count-up from zero.
        rightHits = 0;
        rightAccum = 0;
        leftHits = 0;
        leftAccum = 0;
        updateUnlocks();
        resultPhase = 0;
    }

    private static void updateLeftMeter() {
        // At the level cap of 40, exp is pinned equal to the requirement (a full bar) and the
        // target is 0, so nothing more accrues; only leftHits keeps counting.
        if (Actor.heroLevel >= 40) {
            Actor.heroLevel = 40;
            // Requirements come from every eighth table entry, (level << 3) - 1: level 1 reads
            // index 7 and level 40 reads index 319.
            Actor.heroExp = Actor.heroExpMax = MainCanvas.heroLevelStats[(Actor.heroLevel << 3) - 1];
            leftTarget = 0;
            leftHits++;
            return;
        }
        Actor.heroExpMax = MainCanvas.heroLevelStats[(Actor.heroLevel << 3) - 1];
        leftTarget = Actor.expReward * trackScale;
        if (leftAccum < leftTarget) {
            if (leftFastMode) {
                // Clears overflow already sitting in exp. Each pass levels up, keeps exp minus the
                // old requirement and refills current[0..1] from start[0..1]. It stops once what
                // remains is below the new requirement.
                if (Actor.heroExp >= Actor.heroExpMax) {
                    tempOffset = Actor.heroExp + leftTarget - leftAccum;
                    while (tempOffset >= Actor.heroExpMax) {
                        leftHits = 0;
                        if (Actor.heroLevel >= 40) {
                            Actor.heroLevel = 40;
                        } else {
                            Actor.heroLevel++;
                        }
                        tempOffset = Actor.heroExp - Actor.heroExpMax;
                        updateHeroStats();
                        Actor.heroExpMax = MainCanvas.heroLevelStats[(Actor.heroLevel << 3) - 1];
                        Actor.hero.current[0] = Actor.hero.maximum[0];
                        Actor.hero.current[1] = Actor.hero.maximum[1];
                        Actor.heroExp = tempOffset;
                    }
                }

                // Adds the whole pending amount, target minus accum, in one go. With exp 50, need
                // 100, target 300 and accum 60, tempOffset is 290. If the table then gives needs
                // of 120 and 150, the loop goes 290, 190, 70, gaining two levels and leaving exp
                // 70. accum = target then stops further gains.
                if (leftAdvanceAll) {
                    tempOffset = Actor.heroExp + leftTarget - leftAccum;
                    while (tempOffset >= Actor.heroExpMax) {
                        leftHits = 0;
                        if (Actor.heroLevel >= 40) {
                            Actor.heroLevel = 40;
                        } else {
                            Actor.heroLevel++;
                        }
                        tempOffset -= Actor.heroExpMax;
                        updateHeroStats();
                        Actor.heroExpMax = MainCanvas.heroLevelStats[(Actor.heroLevel << 3) - 1];
                        Actor.hero.current[0] = Actor.hero.maximum[0];
                        Actor.hero.current[1] = Actor.hero.maximum[1];
                        Actor.heroExp = tempOffset;
                    }
                    Actor.heroExp = tempOffset;
                    leftAccum = leftTarget;
                }
                // In fast mode the per-frame step below never runs.
                return;
            }
            // 逐帧增加经验, 差距越大步长越大
            if (MainCanvas.gameState == 17) {
                if (leftTarget - leftAccum > 100) {
                    Actor.heroExp += 20;
                    leftAccum += 20;
                    leftHits++;
                } else if (leftTarget - leftAccum >= 10) {
                    Actor.heroExp += 10;
                    leftAccum += 10;
                    leftHits++;
                } else {
                    // The last step is 1 when only 1 is left, so an odd total is not overshot.
                    int step = leftTarget - leftAccum < 2 ? 1 : 2;
                    Actor.heroExp += step;
                    leftAccum += step;
                    leftHits++;
                }
            }

            // After each step, exp is carried through as many level-ups as it covers, leaving the
            // excess as the new exp.
            if (Actor.heroExp >= Actor.heroExpMax) {
                while (Actor.heroExp >= Actor.heroExpMax) {
                    leftHits = 0;
                    if (Actor.heroLevel >= 40) {
                        Actor.heroLevel = 40;
                    } else {
                        Actor.heroLevel++;
                    }
                    Actor.heroExp -= Actor.heroExpMax;
                    updateHeroStats();
                    Actor.heroExpMax = MainCanvas.heroLevelStats[(Actor.heroLevel << 3) - 1];
                    Actor.hero.current[0] = Actor.hero.maximum[0];
                    Actor.hero.current[1] = Actor.hero.maximum[1];
                }
            }
        }
    }

    /**
     * Levels up for as long as exp covers the requirement, without any target or accumulator;
     * recordItemEvent calls it after item 42. Exp is clamped at 0 after each subtraction.
     */
    private static void flushLeftMeter() {
        while (Actor.heroExp >= Actor.heroExpMax) {
            if (Actor.heroLevel >= 40) {
                Actor.heroLevel = 40;
            } else {
                Actor.heroLevel++;
            }
            if ((Actor.heroExp -= Actor.heroExpMax) < 0) {
                Actor.heroExp = 0;
            }
            updateHeroStats();
            Actor.heroExpMax = MainCanvas.heroLevelStats[(Actor.heroLevel << 3) - 1];
            Actor.hero.current[0] = Actor.hero.maximum[0];
            Actor.hero.current[1] = Actor.hero.maximum[1];
        }
    }

    /**
     * Mirror of updateLeftMeter for the second player. It reads partnerLevelStats instead of
     * heroLevelStats, calls updatePartnerStats, and shares tempOffset with the left meter.
     */
    private static void updateRightMeter() {
        if (Actor.partnerLevel >= 40) {
            Actor.partnerLevel = 40;
            Actor.partnerExp = Actor.partnerExpMax = MainCanvas.partnerLevelStats[(Actor.partnerLevel << 3) - 1];
            rightTarget = 0;
            rightHits++;
            return;
        }
        Actor.partnerExpMax = MainCanvas.partnerLevelStats[(Actor.partnerLevel << 3) - 1];
        rightTarget = Actor.expReward * trackScale;
        if (rightAccum < rightTarget) {
            // Same two fast-mode loops as the left meter: first clear existing overflow, then,
            // when advance-all is set, add the remaining target at once and mark it reached.
            if (rightFastMode) {
                if (Actor.partnerExp >= Actor.partnerExpMax) {
                    tempOffset = Actor.partnerExp + rightTarget - rightAccum;
                    while (tempOffset >= Actor.partnerExpMax) {
                        rightHits = 0;
                        if (Actor.partnerLevel >= 40) {
                            Actor.partnerLevel = 40;
                        } else {
                            Actor.partnerLevel++;
                        }
                        tempOffset = Actor.partnerExp - Actor.partnerExpMax;
                        updatePartnerStats();
                        Actor.partnerExpMax = MainCanvas.partnerLevelStats[(Actor.partnerLevel << 3) - 1];
                        Actor.partner.current[0] = Actor.partner.maximum[0];
                        Actor.partner.current[1] = Actor.partner.maximum[1];
                        Actor.partnerExp = tempOffset;
                    }
                }

                if (rightAdvanceAll) {
                    tempOffset = Actor.partnerExp + rightTarget - rightAccum;
                    while (tempOffset >= Actor.partnerExpMax) {
                        rightHits = 0;
                        if (Actor.partnerLevel >= 40) {
                            Actor.partnerLevel = 40;
                        } else {
                            Actor.partnerLevel++;
                        }
                        tempOffset -= Actor.partnerExpMax;
                        updatePartnerStats();
                        Actor.partnerExpMax = MainCanvas.partnerLevelStats[(Actor.partnerLevel << 3) - 1];
                        Actor.partner.current[0] = Actor.partner.maximum[0];
                        Actor.partner.current[1] = Actor.partner.maximum[1];
                        Actor.partnerExp = tempOffset;
                    }
                    Actor.partnerExp = tempOffset;
                    rightAccum = rightTarget;
                }
                return;
            }
            // Same per-frame step sizes as the left meter (20, 10 or 2), again only in state 17.
            if (MainCanvas.gameState == 17) {
                if (rightTarget - rightAccum > 100) {
                    Actor.partnerExp += 20;
                    rightAccum += 20;
                    rightHits++;
                } else if (rightTarget - rightAccum >= 10) {
                    Actor.partnerExp += 10;
                    rightAccum += 10;
                    rightHits++;
                } else {
                    int step = rightTarget - rightAccum < 2 ? 1 : 2;
                    Actor.partnerExp += step;
                    rightAccum += step;
                    rightHits++;
                }
            }

            if (Actor.partnerExp >= Actor.partnerExpMax) {
                while (Actor.partnerExp >= Actor.partnerExpMax) {
                    rightHits = 0;
                    if (Actor.partnerLevel >= 40) {
                        Actor.partnerLevel = 40;
                    } else {
                        Actor.partnerLevel++;
                    }
                    Actor.partnerExp -= Actor.partnerExpMax;
                    updatePartnerStats();
                    Actor.partnerExpMax = MainCanvas.partnerLevelStats[(Actor.partnerLevel << 3) - 1];
                    Actor.partner.current[0] = Actor.partner.maximum[0];
                    Actor.partner.current[1] = Actor.partner.maximum[1];
                }
            }
        }
    }

    // 获得道具, 并记录到最多三个奖励显示槽
    public static void recordItemEvent(int itemId, int amount, String s) {
        // Ids above 41 are echoed to the console before handling.
        if (itemId > 41)
            System.out.println(new StringBuffer().append("id===").append(itemId).toString());
        // Item 42 goes through addItem and is shown in the first free slot with marker 40. It then
        // settles any pending left-meter level-ups and returns without touching itemSlots.
        if (itemId == 42) {
            MainCanvas.addItem(itemId, amount);
            if (rewardItemA == 0) {
                rewardItemA = 40;
                rewardCountA = amount;
            } else
                if (rewardItemB == 0) {
                    rewardItemB = 40;
                    rewardCountB = amount;
                } else
                    if (rewardItemC == 0) {
                        rewardItemC = 40;
                        rewardCountC = amount;
                    }
            rewardShown = true;
            flushLeftMeter();
            return;
        }
        // Item 41, the coin reward from endBattle, is shown with marker 39 and also returns before
        // the itemSlots update.
        if (itemId == 41) {
            MainCanvas.addItem(itemId, amount);
            if (rewardItemA == 0) {
                rewardItemA = 39;
                rewardCountA = amount;
            } else
                if (rewardItemB == 0) {
                    rewardItemB = 39;
                    rewardCountB = amount;
                } else
                    if (rewardItemC == 0) {
                        rewardItemC = 39;
                        rewardCountC = amount;
                    }
            rewardShown = true;
            return;
        }
        // A zero id with a zero amount is ignored entirely, with no animation or storage.
        if (itemId == 0 && amount == 0)
            return;
        rewardShown = true;
        // A repeated id stacks into the slot that already shows it. A new id takes the first slot
        // whose id and amount are both 0, but only if the amount is positive. When all three slots
        // show other ids, nothing is displayed, but the item is still stored below.
        if (rewardItemA == 0 && rewardCountA == 0 && amount > 0) {
            rewardItemA = itemId;
            rewardCountA = amount;
        } else
            if (rewardItemA == itemId)
                rewardCountA += amount;
            else
                if (rewardItemB == 0 && rewardCountB == 0 && amount > 0) {
                    rewardItemB = itemId;
                    rewardCountB = amount;
                } else
                    if (rewardItemB == itemId)
                        rewardCountB += amount;
                    else
                        if (rewardItemC == 0 && rewardCountC == 0 && amount > 0) {
                            rewardItemC = itemId;
                            rewardCountC = amount;
                        } else
                            if (rewardItemC == itemId)
                                rewardCountC += amount;
        int slot;
        // Lookups pass itemId + 1, while the stored low byte is itemId; consumeItem follows the
        // same convention. When no slot matches, the loop leaves freeItemSlot on the highest-index
        // empty slot of the 40, or -1 if none is empty.
        if ((slot = MainCanvas.findItemIndex(itemId + 1)) == -1) {
            MainCanvas.freeItemSlot = -1;
            for (int i = 0; i < 40; i++)
                if (MainCanvas.itemSlots[i] == 0)
                    MainCanvas.freeItemSlot = i;

            // Slots pack the id in the low 8 bits and the count above. An existing 773 (id 5,
            // count 3) plus 2 becomes 5 + (5 << 8) = 1285; an empty slot simply becomes itemId +
            // (amount << 8). With all 40 slots taken the item has nowhere to go and is not stored.
            if (MainCanvas.freeItemSlot != -1)
                MainCanvas.itemSlots[MainCanvas.freeItemSlot] = itemId + ((((MainCanvas.itemSlots[MainCanvas.freeItemSlot] >> 8) + amount) << 8));
        } else {
            MainCanvas.itemSlots[slot] = itemId + ((((MainCanvas.itemSlots[slot] >> 8) + amount) << 8));
        }
        compactCells();
    }

    // 使用道具
    static void consumeItem(int itemId, int amount) {
        // Non-positive amounts change nothing.
        if (amount <= 0)
            return;
        if (itemId == 41) {
            // Coins are clamped rather than going negative: 5 coins minus 8 leaves 0.
            coins = coins - amount < 0 ? 0 : coins - amount;
            return;
        }
        // While Region.values[0] is at most 7, items whose itemId - 1 is listed in dropIdsA are
        // never consumed.
        if (Region.regionFlags[0] <= 7) {
            for (int i = 0; i < dropIdsA.length; i++) {
                if (itemId - 1 == dropIdsA[i]) {
                    return;
                }
            }
        }
        int slot = MainCanvas.findItemIndex(itemId);
        // The count is only reduced if it covers the amount; otherwise the slot is left as it was.
        // For example, slot 773 (id 5, count 3) consumed by 2 becomes 5 + (1 << 8) = 261.
        if (slot != -1 && MainCanvas.itemSlots[slot] >> 8 >= amount) {
            MainCanvas.itemSlots[slot] = itemId - 1 + ((((MainCanvas.itemSlots[slot] >> 8) - amount) << 8));
        }
    }

    /*
     * Draws a multi-page menu screen and handles its key input in the same per-frame call. drawScreen
     * paints the shared panel, then switches on screenState; each branch paints its page, reads keys
     * through MainCanvas.isKeyPressed or MainCanvas.anyKeyPressed, and may write a new screenState, which is
     * drawn from the next call on. State 10 is a hub list of seven entries leading to states 0 to 6,
     * and the other states are overlays or notices that return to one of those. Cursors, scroll
     * offsets and the coin balance are static fields, so they persist between frames and visits, and
     * each hub entry resets the ones its page needs. States 8, 9 and 13 spend coins and raise entries
     * in the level arrays.
     */
    /**
     * Every member is static, so the menu keeps a single shared state and no instance fields are
     * involved.
     */


    /**
     * Called once per frame: it paints first and reads keys afterwards, so a key handled in one
     * call changes screenState and the new page appears on the next call. textHeight is set only
     * on page 6, where it drives the description scrolling.
     */
    static void drawScreen(Graphics g) {
        drawMainPanel(g);
        int textHeight = 0;
        switch (screenState) {
        case 0:
            int centerX = screenWidth / 2;
            clipScreen(g);
            // Five triangles share the point (centerX, 103) and each uses two neighbouring outline
            // points among (centerX, 58), (centerX ± 43, 91) and (centerX ± 27, 142), so together
            // they fill a five-sided shape split into coloured wedges.
            g.setColor(16544024);
            g.fillTriangle(centerX, 103, centerX, 58, centerX - 43, 91);
            g.setColor(15811641);
            g.fillTriangle(centerX, 103, centerX, 58, centerX + 43, 91);
            g.setColor(255);
            g.fillTriangle(centerX, 103, centerX - 27, 142, centerX - 43, 91);
            g.setColor(7497162);
            g.fillTriangle(centerX, 103, centerX + 27, 142, centerX + 43, 91);
            g.setColor(10343993);
            g.fillTriangle(centerX, 103, centerX + 27, 142, centerX - 27, 142);
            // Frames 0 to 6 of actor 76 form two columns at x offsets 30 and 110 on rows
            // panelHeight - 73, - 53 and - 33, with frame 6 at x 70 on row - 20; the numbers drawn
            // below sit beside them.
            MainCanvas.actors[62].draw(0, 3, originX + panelWidth, originY + panelHeight - 106, true, false);
            MainCanvas.actors[76].draw(0, 0, originX + 30, originY + panelHeight - 73, false, false);
            MainCanvas.actors[76].draw(0, 1, originX + 110, originY + panelHeight - 73, false, false);
            MainCanvas.actors[76].draw(0, 2, originX + 30, originY + panelHeight - 53, false, false);
            MainCanvas.actors[76].draw(0, 3, originX + 110, originY + panelHeight - 53, false, false);
            MainCanvas.actors[76].draw(0, 4, originX + 30, originY + panelHeight - 33, false, false);
            MainCanvas.actors[76].draw(0, 5, originX + 110, originY + panelHeight - 33, false, false);
            MainCanvas.actors[76].draw(0, 6, originX + 70, originY + panelHeight - 20, false, false);
            MainCanvas.actors[67].draw(0, 15, originX + 18, originY + 139, false, false);
            if (activeSide == 0) {
                MainCanvas.actors[72].draw(0, 1, originX + panelWidth - 35, originY + panelHeight - 104, false, false);
                MainCanvas.actors[58].draw(0, 0, originX + panelWidth / 2 + 8, originY + 105, false, false);
                // Left column at x + 82 on rows -70, -50, -30 and right column at x + 162, so
                // heroStats[i] lands beside label frame i for i from 0 to 5, and index 6 sits
                // beside frame 6.
                drawSmallNumber(Actor.heroStats[0], 10, originX + 82, originY + panelHeight - 70, 72, g);
                drawSmallNumber(Actor.heroStats[2], 10, originX + 82, originY + panelHeight - 50, 72, g);
                drawSmallNumber(Actor.heroStats[4], 10, originX + 82, originY + panelHeight - 30, 72, g);
                drawSmallNumber(Actor.heroStats[1], 10, originX + 162, originY + panelHeight - 70, 72, g);
                drawSmallNumber(Actor.heroStats[3], 10, originX + 162, originY + panelHeight - 50, 72, g);
                drawSmallNumber(Actor.heroStats[5], 10, originX + 162, originY + panelHeight - 30, 72, g);
                drawSmallNumber(Actor.heroStats[6], 10, originX + 130, originY + panelHeight - 15, 72, g);
                drawNumber(Actor.heroLevel, 86, originX + 32, originY + 135, 68, g);
            } else {
                MainCanvas.actors[72].draw(0, 0, originX + panelWidth - 40, originY + panelHeight - 104, false, false);
                MainCanvas.actors[44].draw(0, 0, originX + panelWidth / 2 + 8, originY + 105, false, false);
                // The partner columns use x + 80 and x + 160 and swap indices 4 and 5 relative to
                // the hero layout: partnerStats[5] sits beside label frame 4 and partnerStats[4]
                // beside frame 5.
                drawSmallNumber(Actor.partnerStats[0], 10, originX + 80, originY + panelHeight - 70, 72, g);
                drawSmallNumber(Actor.partnerStats[2], 10, originX + 80, originY + panelHeight - 50, 72, g);
                drawSmallNumber(Actor.partnerStats[5], 10, originX + 80, originY + panelHeight - 30, 72, g);
                drawSmallNumber(Actor.partnerStats[1], 10, originX + 160, originY + panelHeight - 70, 72, g);
                drawSmallNumber(Actor.partnerStats[3], 10, originX + 160, originY + panelHeight - 50, 72, g);
                drawSmallNumber(Actor.partnerStats[4], 10, originX + 160, originY + panelHeight - 30, 72, g);
                drawSmallNumber(Actor.partnerStats[6], 10, originX + 130, originY + panelHeight - 15, 72, g);
                drawNumber(Actor.partnerLevel, 86, originX + 32, originY + 135, 68, g);
            }
            if (hasPartner) {
                // stateFrames % 4 / 2 is 0 on frames 0 and 1 of every four and 1 on frames 2 and
                // 3; the shift doubles it, so the two markers move 2 pixels toward each other and
                // back, the right one by subtraction.
                MainCanvas.actors[67].draw(0, 8, originX + 30 + (MainCanvas.stateFrames % 4 / 2 << 1), originY + 70, false, false);
                MainCanvas.actors[67].draw(0, 10, originX + panelWidth - 25 - (MainCanvas.stateFrames % 4 / 2 << 1), originY + 70, false, false);
            }
            MainCanvas.actors[63].draw(0, 2, originX + 16, originY + panelHeight - 84, false, false);
            MainCanvas.actors[71].draw(0, 3, screenWidth / 2 - 10, originY + 35, false, false);
            MainCanvas.actors[71].draw(0, 1, screenWidth / 2 + 28, originY + 63, false, false);
            MainCanvas.actors[71].draw(0, 2, screenWidth / 2 + 12, originY + 108, false, false);
            MainCanvas.actors[71].draw(0, 0, screenWidth / 2 - 33, originY + 108, false, false);
            MainCanvas.actors[71].draw(0, 4, screenWidth / 2 - 50, originY + 63, false, false);
            // Switching sides requires hasPartner; while it is false the page keeps showing
            // whichever side activeSide already holds.
            if (MainCanvas.isKeyPressed(12) && hasPartner) {
                activeSide = activeSide == 0 ? 1 : 0;
            } else if (MainCanvas.isKeyPressed(131072)) {
                screenState = 10;
            }
            break;
        case 1:
            drawCellMenu(g);
            break;
        case 2:
            drawItemMenu(g);
            break;
        case 3:
            drawLevelList(g);
            break;
        case 4:
            drawLevelStats(g);
            break;
        case 5:
            drawSelection(g);
            break;
        case 6:
            // Page 6: two tab frames at y 40 and 62 with their labels, a cursor marker, and the
            // scrolling description area starting at originY + 160.
            MainCanvas.actors[62].draw(0, 0, originX + 16, originY + 40, false, false);
            MainCanvas.actors[62].draw(0, 2, originX + 16, originY + 62, false, false);
            MainCanvas.actors[63].draw(0, 4, originX + 66, originY + 40, false, false);
            MainCanvas.actors[74].draw(0, 7, originX + 22, originY + 42, false, false);
            MainCanvas.actors[74].draw(0, 8, originX + 22, originY + 65, false, false);
            // While choosing a tab, the marker sits beside the current tab and jitters by 0 or 1
            // pixel; mask 3 switches the tab and restarts the description scroll, mask 8 enters
            // the tab.
            if (choosingTab) {
                if (questTab == 0)
                    MainCanvas.actors[67].draw(0, 8, originX + 50 + MainCanvas.stateFrames % 4 / 2, originY + 43, false, false);
                else
                    MainCanvas.actors[67].draw(0, 8, originX + 50 + MainCanvas.stateFrames % 4 / 2, originY + 65, false, false);
                if (MainCanvas.isKeyPressed(3)) {
                    questTab = questTab == 0 ? 1 : 0;
                    descScroll = 0;
                } else if (MainCanvas.isKeyPressed(8))
                    choosingTab = false;
            } else {
                // Inside a tab the marker moves to the right side; on tab 1 it follows questRow in
                // 20-pixel steps, matching the list rows at originY + 50 + row * 20.
                if (questTab == 0)
                    MainCanvas.actors[67].draw(0, 16, originX + 163, originY + 55, false, false);
                else {
                    MainCanvas.actors[67].draw(0, 16, originX + 163, originY + 55 + questRow * 20, false, false);
                    if (screenState == 6) {
                        if (MainCanvas.isKeyPressed(2) && lastQuestIndex != 0) {
                            // The selected entry questRow + questTop steps to the next one, and from
                            // the last one, lastQuestIndex, back to 0. Example with lastQuestIndex 4: entry 1
                            // becomes 2 and entry 4 becomes 0.
                            questRow = questRow + questTop >= lastQuestIndex ? 0 : questRow + questTop + 1;
                            // Past the last visible row the window follows instead: entry 3
                            // gives questTop 1 and questRow clamped back to 2; a wrap shows the top.
                            questTop = questRow > 2 ? questRow - 2 : 0;
                            questRow = questRow > 2 ? 2 : questRow;
                            descScroll = 0;
                        } else if (MainCanvas.isKeyPressed(1) && lastQuestIndex != 0) {
                            // At the top visible row the window scrolls up one entry and stops at
                            // questTop 0; the post-decrements net out to v - 1, like the increment
                            // above.
                            if (questRow == 0) {
                                questTop = questTop-- <= 0 ? 0 : questTop--;
                            } else {
                                // Otherwise the cursor moves up one row inside the window; questRow
                                // is non-zero here, so for non-negative values the lastQuestIndex branch is
                                // not taken.
                                questRow = questRow-- <= 0 ? lastQuestIndex : questRow--;
                                if (questRow > 2)
                                    questTop = questRow - 2;
                                questRow = questRow > 2 ? 2 : questRow;
                            }
                            descScroll = 0;
                        }
                    }
                }
                // Mask 4 returns to tab selection without resetting questRow, questTop or questTab.
                if (screenState == 6 && MainCanvas.isKeyPressed(4))
                    choosingTab = true;
            }
            // The descScroll value adjusted in the measuring step is the one used for drawing in
            // the same frame.
            if (questTab == 0) {
                // With no MainCanvas.mainQuest, only the nameTable[215] placeholder in angle brackets
                // is shown; textHeight stays 0, so descScroll is reset below.
                if (MainCanvas.mainQuest != null) {
                    if (MainCanvas.mainQuest.state == 1)
                        drawWrappedText(MainCanvas.mainQuest.title, g, 100, originY + 50, 100, 16776960, 4533803, 20, 0, 0, 240, 320);
                    else if (MainCanvas.mainQuest.state == 4)
                        drawWrappedText(MainCanvas.mainQuest.title, g, 100, originY + 50, 100, 16776960, 4533803, 20, 0, 0, 240, 320);
                    // The description is measured at its current offset before drawing. Text
                    // taller than 62 pixels starts 35 pixels lower when descScroll is 0, and
                    // shorter text is pinned at 0, so a restart position shows at once.
                    if ((textHeight = measureWrappedTextHeight(new StringBuffer().append("任务描述:").append(MainCanvas.mainQuest.description).toString(), g, originY + 160 + descScroll, 130, 0, originY + 160, 240, 70)) > 62 && descScroll == 0)
                        descScroll = 35;
                    else if (textHeight < 62)
                        descScroll = 0;
                    // The "(progress/target)" suffix is added only for status 0 with a first
                    // target above 1; the != 0 test is already covered by > 1.
                    if (MainCanvas.mainQuest.getStatus() == 0 && MainCanvas.mainQuest.getTarget(0) != 0 && MainCanvas.mainQuest.getTarget(0) > 1)
                        drawWrappedText(new StringBuffer().append("任务描述:").append(MainCanvas.mainQuest.description).append("(").append(MainCanvas.mainQuest.getProgress(0)).append("/").append(MainCanvas.mainQuest.getTarget(0)).append(")").toString(), g, 120, originY + 160 + descScroll, 130, 16776960, 4533803, 17, 0, originY + 160, 240, 70);
                    else
                        drawWrappedText(new StringBuffer().append("任务描述:").append(MainCanvas.mainQuest.description).toString(), g, 120, originY + 160 + descScroll, 130, 16776960, 4533803, 17, 0, originY + 160, 240, 70);
                } else
                    drawWrappedText(new StringBuffer().append("< ").append(MainCanvas.nameTable[215]).append(" >").toString(), g, 90, originY + 50, 100, 16776960, 4533803, 20, 0, 0, 240, 320);
            } else {
                // Rows 0 to 2 show entries questTop to questTop + 2, and empty slots show the
                // placeholder.
                for (int row = 0; row < 3; row++) {
                    if (MainCanvas.activeQuests[row + questTop] != null) {
                        drawWrappedText(MainCanvas.activeQuests[row + questTop].title, g, 100, originY + 50 + row * 20, 100, 16776960, 4533803, 20, 0, 0, 240, 320);
                        // The selected entry questRow + questTop is described once per frame, on the row
                        // 0 pass, and only if row 0's entry exists; otherwise textHeight stays 0.
                        if (row == 0) {
                            if ((textHeight = measureWrappedTextHeight(new StringBuffer().append("任务描述:").append(MainCanvas.activeQuests[questRow + questTop].description).toString(), g, originY + 160 + descScroll, 150, 0, originY + 160, 240, 70)) > 62 && descScroll == 0)
                                descScroll = 35;
                            else if (textHeight < 62)
                                descScroll = 0;
                            // In the list the suffix is shown for any status 0 entry regardless of
                            // its target; textHeight then takes the drawn height, which the scroll
                            // step below uses.
                            if (MainCanvas.activeQuests[questRow + questTop].getStatus() == 0)
                                textHeight = drawWrappedText(new StringBuffer().append("任务描述:").append(MainCanvas.activeQuests[questRow + questTop].description).append("(").append(MainCanvas.activeQuests[questRow + questTop].getProgress(0)).append("/").append(MainCanvas.activeQuests[questRow + questTop].getTarget(0)).append(")").toString(), g, 120, originY + 160 + descScroll, 150, 16776960, 4533803, 17, 0, originY + 160, 240, 70);
                            else
                                textHeight = drawWrappedText(new StringBuffer().append("任务描述:").append(MainCanvas.activeQuests[questRow + questTop].description).toString(), g, 120, originY + 160 + descScroll, 150, 16776960, 4533803, 17, 0, originY + 160, 240, 70);
                        }
                    } else if (row <= 2)
                        drawWrappedText(new StringBuffer().append("< ").append(MainCanvas.nameTable[215]).append(" >").toString(), g, 100, originY + 50 + row * 20, 100, 16776960, 4533803, 20, 0, 0, 240, 320);
                }
            }
            // Long text scrolls up 3 pixels per frame. Zero is skipped to -1 because descScroll 0
            // is what triggers the restart at 35 in the measuring step. Example textHeight 66:
            // once below -66 it restarts at 66 - 33 + 30 = 63, counts 63, 60, …, 3, and then goes
            // from 0 to -1.
            if (textHeight > 62) {
                if ((descScroll -= 3) == 0)
                    descScroll = -1;
                if (descScroll < -textHeight)
                    descScroll = textHeight - textHeight / 2 + 30;
            } else
                descScroll = 0;
            if (MainCanvas.isKeyPressed(131072))
                screenState = 10;
            break;
        // Page 7 is the equip page with the cell panel drawn over it.
        case 7:
            drawCellMenu(g);
            drawItemUsePanel(g);
            break;
        // Page 8 is a confirmation over page 5 for a fixed 500-coin action, applied to the low
        // byte of MainCanvas.itemSlots[5 + itemCursor].
        case 8:
            drawSelection(g);
            drawFrame(g, 0, 10);
            drawWrappedText(MainCanvas.nameTable[235], g, 120, originY + 120, 140, 65535, 4533803, 65, 0, 0, 240, 320);
            if (MainCanvas.isKeyPressed(131072))
                screenState = 24;
            else if (MainCanvas.isKeyPressed(1114112)) {
                // applyCell runs before the 500 coins are taken. With 499 coins or fewer nothing
                // is applied and page 20 shows the shortage notice.
                if (coins >= 500) {
                    applyCell(MainCanvas.itemSlots[5 + itemCursor] & 0xff);
                    screenState = 5;
                    coins -= 500;
                    refreshQuests();
                } else
                    screenState = 20;
            }
            break;
        // Page 9 is an upgrade purchase over page 4, stepped through purchaseStep.
        case 9:
            drawLevelStats(g);
            // During steps 3 and 4 the spawned Hud is shown instead of the message frame.
            if (purchaseStep != 3 && purchaseStep != 4)
                drawFrame(g, 0, 0);
            switch (purchaseStep) {
            case 3:
                // Step 3 polls the dialog every frame; after disposal, step 1 shows the success
                // message.
                if (dialog.finished) {
                    dialog.dispose();
                    dialog = null;
                    purchaseStep = 1;
                }
                break;
            case 4:
                // Step 4 lasts exactly one frame: it spawns the Hud centred 10 pixels below screen
                // centre and moves on to step 3.
                dialog = Hud.spawn(23, 0, screenWidth / 2, screenHeight / 2 + 10, 0, false, 16390, -1);
                purchaseStep = 3;
                break;
            case 0:
                // The price is (level + 1) * 500 from index 0 of the active side's array; level 2
                // shows 1500.
                if (activeSide == 0)
                    drawWrappedText(new StringBuffer().append(MainCanvas.nameTable[236]).append((heroUpgrades[0] + 1) * 500).toString(), g, 120, originY + 115, 140, 65535, 4533803, 65, 0, 0, 240, 320);
                else
                    drawWrappedText(new StringBuffer().append(MainCanvas.nameTable[236]).append((partnerUpgrades[0] + 1) * 500).toString(), g, 120, originY + 115, 140, 65535, 4533803, 65, 0, 0, 240, 320);
                break;
            case 1:
                drawWrappedText(MainCanvas.nameTable[237], g, 120, originY + 125, 140, 65535, 4533803, 65, 0, 0, 240, 320);
                break;
            case 2:
                drawWrappedText(MainCanvas.nameTable[239], g, 120, originY + 125, 140, 65535, 4533803, 65, 0, 0, 240, 320);
            }
            // Confirm is ignored during steps 3 and 4, so a purchase cannot repeat while its
            // dialog is open; on steps 1 and 2 it returns to page 4, and mask 131072 returns to
            // page 4 from any step.
            if (MainCanvas.isKeyPressed(1114112) && purchaseStep < 3) {
                if (activeSide == 0) {
                    switch (purchaseStep) {
                    case 0:
                        // Example with heroUpgrades[0] at 0 and 600 coins: 500 is paid, leaving 100,
                        // the level becomes 1 and the next price is 1000. With too few coins, step
                        // 2 shows the shortage message.
                        if (coins >= (heroUpgrades[0] + 1) * 500) {
                            coins -= (heroUpgrades[0] + 1) * 500;
                            heroUpgrades[0]++;
                            heroUpgrades[1] += heroUpgradeStep;
                            heroUpgrades[2]++;
                            updateHeroStats();
                            purchaseStep = 4;
                        } else
                            purchaseStep = 2;
                        break;
                    case 1:
                        screenState = 4;
                        break;
                    case 2:
                        screenState = 4;
                    }
                } else {
                    switch (purchaseStep) {
                    case 0:
                        // Same flow for the other side, adding partnerUpgradeStep to partnerUpgrades[1] and
                        // calling updatePartnerStats.
                        if (coins >= (partnerUpgrades[0] + 1) * 500) {
                            coins -= (partnerUpgrades[0] + 1) * 500;
                            partnerUpgrades[0]++;
                            partnerUpgrades[1] += partnerUpgradeStep;
                            partnerUpgrades[2]++;
                            updatePartnerStats();
                            purchaseStep = 4;
                        } else
                            purchaseStep = 2;
                        break;
                    case 1:
                        screenState = 4;
                        break;
                    case 2:
                        screenState = 4;
                    }
                }
            } else if (MainCanvas.isKeyPressed(131072))
                screenState = 4;
            break;
        // Page 10 is the hub: a seven-row frame (top piece, five middle pieces and a bottom piece
        // at 22-pixel spacing), labels 0 to 6, the cursor at hubRow, and summary blocks for both
        // sides, the second drawn only when hasPartner.
        case 10:
            for (int row = 0; row < 7; row++) {
                switch (row) {
                case 0:
                    MainCanvas.actors[62].draw(0, 0, originX + 16, originY + 51, false, false);
                    break;
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                    MainCanvas.actors[62].draw(0, 1, originX + 16, originY + 51 + row * 22, false, false);
                    break;
                case 6:
                    MainCanvas.actors[62].draw(0, 2, originX + 16, originY + 51 + row * 22, false, false);
                }
            }
            for (int row = 0; row <= 6; row++)
                MainCanvas.actors[74].draw(0, row + 0, originX + 20, originY + 54 + row * 22, false, false);
            MainCanvas.actors[67].draw(0, 8, originX + 48, originY + 54 + hubRow * 22, false, false);
            MainCanvas.actors[61].draw(0, 1, originX + 67, originY + 60, false, false);
            if (hasPartner)
                MainCanvas.actors[61].draw(0, 3, originX + 67, originY + 145, false, false);
            MainCanvas.actors[58].draw(0, 0, originX + panelWidth - 65, originY + 93, false, false);
            if (hasPartner)
                MainCanvas.actors[44].draw(0, 0, originX + panelWidth - 65, originY + 178, false, false);
            MainCanvas.actors[67].draw(0, 0, originX + 67, originY + 92, false, false);
            MainCanvas.actors[67].draw(0, 26, originX + 67, originY + 108, false, false);
            MainCanvas.actors[72].draw(0, 1, originX + panelWidth - 40, originY + 68, false, false);
            if (hasPartner)
                MainCanvas.actors[72].draw(0, 0, originX + panelWidth - 40, originY + panelHeight - 81, false, false);
            // Each bar moves a 26-, 28- or 25-pixel clip right by the filled share and paints a
            // sprite pair inside it. The share is width * value / max, and a non-zero value that
            // rounds to 0 still gets 1 pixel. Example heroExp 50 of 100: 26 * 50 / 100 = 13, so
            // the clip starts at originX + 91.
            g.setClip(originX + 78 + (26 * Actor.heroExp / Actor.heroExpMax == 0 && Actor.heroExp > 0 ? 1 : 26 * Actor.heroExp / Actor.heroExpMax), 0, 26, 320);
            MainCanvas.actors[67].drawAt(0, 14, originX + 90, originY + 110, false, false, false);
            MainCanvas.actors[67].drawAt(0, 14, originX + 92, originY + 110, true, false, false);
            g.setClip(originX + 80 + (28 * Actor.hero.current[0] / Actor.hero.maximum[0] == 0 && Actor.hero.current[0] > 0 ? 1 : 28 * Actor.hero.current[0] / Actor.hero.maximum[0]), 0, 28, 320);
            MainCanvas.actors[67].drawAt(0, 14, originX + 94, originY + 95, false, false, false);
            MainCanvas.actors[67].drawAt(0, 14, originX + 94, originY + 95, true, false, false);
            g.setClip(originX + 76 + (25 * Actor.hero.current[1] / Actor.hero.maximum[1] == 0 && Actor.hero.current[1] > 0 ? 1 : 25 * Actor.hero.current[1] / Actor.hero.maximum[1]), 0, 25, 320);
            MainCanvas.actors[67].drawAt(0, 14, originX + 87, originY + 101, false, false, false);
            MainCanvas.actors[67].drawAt(0, 14, originX + 90, originY + 101, true, false, false);
            if (hasPartner) {
                MainCanvas.actors[67].draw(0, 0, originX + 67, originY + 177, false, false);
                MainCanvas.actors[67].draw(0, 26, originX + 67, originY + 193, false, false);
                g.setClip(originX + 78 + (26 * Actor.partnerExp / Actor.partnerExpMax == 0 && Actor.partnerExp > 0 ? 1 : 26 * Actor.partnerExp / Actor.partnerExpMax), 0, 26, 320);
                MainCanvas.actors[67].drawAt(0, 14, originX + 90, originY + 195, false, false, false);
                MainCanvas.actors[67].drawAt(0, 14, originX + 92, originY + 195, true, false, false);
                g.setClip(originX + 80 + (28 * Actor.partner.current[0] / Actor.partner.maximum[0] == 0 && Actor.partner.current[0] > 0 ? 1 : 28 * Actor.partner.current[0] / Actor.partner.maximum[0]), 0, 28, 320);
                MainCanvas.actors[67].drawAt(0, 14, originX + 94, originY + 180, false, false, false);
                MainCanvas.actors[67].drawAt(0, 14, originX + 94, originY + 180, true, false, false);
                g.setClip(originX + 76 + (25 * Actor.partner.current[1] / Actor.partner.maximum[1] == 0 && Actor.partner.current[1] > 0 ? 1 : 25 * Actor.partner.current[1] / Actor.partner.maximum[1]), 0, 25, 320);
                MainCanvas.actors[67].drawAt(0, 14, originX + 87, originY + 186, false, false, false);
                MainCanvas.actors[67].drawAt(0, 14, originX + 90, originY + 186, true, false, false);
            }
            // Each pair shows the current value, a separator frame at x + 132, and then the
            // maximum.
            drawSmallNumber(Actor.hero.current[0], 10, originX + 131, originY + 103, 72, g);
            MainCanvas.actors[69].draw(0, 20, originX + 132, originY + 103, false, false);
            drawSmallNumber(Actor.hero.maximum[0], 10, originX + 137, originY + 103, 68, g);
            drawSmallNumber(Actor.hero.current[1], 10, originX + 131, originY + 111, 72, g);
            MainCanvas.actors[69].draw(0, 20, originX + 132, originY + 111, false, false);
            drawSmallNumber(Actor.hero.maximum[1], 10, originX + 137, originY + 111, 68, g);
            drawSmallNumber(Actor.heroExp, 10, originX + 131, originY + 121, 72, g);
            MainCanvas.actors[69].draw(0, 20, originX + 132, originY + 121, false, false);
            drawSmallNumber(Actor.heroExpMax, 10, originX + 137, originY + 121, 68, g);
            if (hasPartner) {
                drawSmallNumber(Actor.partner.current[0], 10, originX + 131, originY + 189, 72, g);
                MainCanvas.actors[69].draw(0, 20, originX + 132, originY + 189, false, false);
                drawSmallNumber(Actor.partner.maximum[0], 10, originX + 137, originY + 189, 68, g);
                drawSmallNumber(Actor.partner.current[1], 10, originX + 131, originY + 197, 72, g);
                MainCanvas.actors[69].draw(0, 20, originX + 132, originY + 197, false, false);
                drawSmallNumber(Actor.partner.maximum[1], 10, originX + 137, originY + 197, 68, g);
                drawSmallNumber(Actor.partnerExp, 10, originX + 131, originY + 208, 72, g);
                MainCanvas.actors[69].draw(0, 20, originX + 132, originY + 208, false, false);
                drawSmallNumber(Actor.partnerExpMax, 10, originX + 137, originY + 208, 68, g);
                drawNumber(Actor.partnerLevel, 86, originX + 82, originY + 195, 68, g);
            }
            drawNumber(Actor.heroLevel, 86, originX + 82, originY + 110, 68, g);
            MainCanvas.actors[67].draw(0, 15, originX + 69, originY + 112, false, false);
            if (hasPartner)
                MainCanvas.actors[67].draw(0, 15, originX + 69, originY + panelHeight - 35, false, false);
            // The coin total is drawn at the bottom edge next to its icon at boxX.
            MainCanvas.actors[67].draw(0, 22, boxX, originY + panelHeight - 15, false, false);
            drawNumber(coins, 69, originX + 90, originY + panelHeight - 10, 68, g);
            // Same wrapping post-increment as on page 6: 6 wraps to 0 going down and 0 wraps to 6
            // going up.
            if (MainCanvas.isKeyPressed(2))
                hubRow = (hubRow++ >= 6) ? 0 : hubRow++;
            else if (MainCanvas.isKeyPressed(1))
                hubRow = (hubRow-- <= 0) ? 6 : hubRow--;
            else if (MainCanvas.isKeyPressed(131072)) {
                // Leaving hands control to MainCanvas state 9 and puts the cursor back on the first
                // row for the next visit.
                MainCanvas.changeState(9);
                hubRow = 0;
            } else if (MainCanvas.isKeyPressed(1114112)) {
                // Each entry opens the page with the same number and resets only that page's
                // cursors; page 5 starts descScrollX at 85.
                switch (hubRow) {
                case 0:
                    screenState = 0;
                    break;
                case 1:
                    screenState = 1;
                    textScroll = 0;
                    cursorIndex = 0;
                    gridScroll = 0;
                    scrollDelay = 12;
                    break;
                case 2:
                    screenState = 2;
                    textScroll = 0;
                    equipCursor = 0;
                    scrollDelay = 12;
                    break;
                case 3:
                    screenState = 3;
                    skillDescScroll = 0;
                    equipOffset = 0;
                    break;
                case 4:
                    screenState = 4;
                    break;
                case 5:
                    screenState = 5;
                    descScrollX = 85;
                    break;
                case 6:
                    screenState = 6;
                    lastQuestIndex = 0;
                    // lastQuestIndex ends as the number of occupied slots among 1 to 7, because an occupied
                    // slot 0 only sets it to 0, which it already is. Example: slots 0, 1 and 3
                    // occupied give 2.
                    for (int slot = 0; slot < 8; slot++) {
                        if (MainCanvas.activeQuests[slot] != null) {
                            if (slot == 0)
                                lastQuestIndex = slot;
                            else
                                lastQuestIndex++;
                        }
                    }
                    // Page 6 opens on tab selection with the row and scroll reset; questTab keeps its
                    // last value.
                    choosingTab = true;
                    questRow = 0;
                    descScroll = 0;
                }
            }
            break;
        case 11:
            drawLevelList(g);
            break;
        // Page 12 shows the shortage notice over the level list, and any key returns to page 3.
        case 12:
            drawLevelList(g);
            drawFrame(g, 0, 0);
            drawWrappedText(MainCanvas.nameTable[239], g, 120, originY + 125, 140, 65535, 4533803, 65, 0, 0, 240, 320);
            if (MainCanvas.anyKeyPressed())
                screenState = 3;
            break;
        case 13:
            drawLevelList(g);
            drawFrame(g, 0, 0);
            // The price is scoreSteps[level - 1] for row rowIndex + equipOffset, taken from
            // heroSkillLevels when heroListSelected is set and from partnerSkillLevels otherwise; level 3 uses
            // scoreSteps[2].
            if (heroListSelected)
                drawWrappedText(new StringBuffer().append(MainCanvas.nameTable[238]).append(scoreSteps[heroSkillLevels[rowIndex + equipOffset] - 1]).toString(), g, 120, originY + 110, 140, 65535, 4533803, 65, 0, 0, 240, 320);
            else
                drawWrappedText(new StringBuffer().append(MainCanvas.nameTable[238]).append(scoreSteps[partnerSkillLevels[rowIndex + equipOffset] - 1]).toString(), g, 120, originY + 110, 140, 65535, 4533803, 65, 0, 0, 240, 320);
            if (MainCanvas.isKeyPressed(131072))
                screenState = 3;
            else if (MainCanvas.isKeyPressed(1114112)) {
                // Success raises that level by one and returns to page 3, so the next price comes
                // from the next table entry; a shortage goes to page 12.
                if (heroListSelected) {
                    if (coins >= scoreSteps[heroSkillLevels[rowIndex + equipOffset] - 1]) {
                        coins -= scoreSteps[heroSkillLevels[rowIndex + equipOffset] - 1];
                        heroSkillLevels[rowIndex + equipOffset]++;
                        screenState = 3;
                    } else
                        screenState = 12;
                } else if (coins >= scoreSteps[partnerSkillLevels[rowIndex + equipOffset] - 1]) {
                    coins -= scoreSteps[partnerSkillLevels[rowIndex + equipOffset] - 1];
                    partnerSkillLevels[rowIndex + equipOffset]++;
                    screenState = 3;
                } else
                    screenState = 12;
            }
            break;
        // Page 14 shows message 240 over the level list until any key is pressed.
        case 14:
            drawLevelList(g);
            drawFrame(g, 0, 0);
            drawWrappedText(MainCanvas.nameTable[240], g, 120, originY + 125, 140, 65535, 4533803, 65, 0, 0, 240, 320);
            if (MainCanvas.anyKeyPressed())
                screenState = 3;
            break;
        // Pages 15, 21 and 22 draw confirmations over the item menu; no key is read in these
        // branches.
        case 15:
            drawItemMenu(g);
            drawDiscardConfirm(g);
            break;
        // Pages 16, 17, 19 and 20 are one-line notices over the page they came from, and any key
        // returns to that page.
        case 16:
            drawSelection(g);
            drawFrame(g, 0, 0);
            drawWrappedText("当前没有灵丹可供使用!", g, 120, originY + 125, 144, 65535, 4533803, 65, 0, 0, 240, 320);
            if (MainCanvas.anyKeyPressed())
                screenState = 5;
            break;
        case 17:
            drawCellMenu(g);
            drawFrame(g, 0, 0);
            drawWrappedText("当前装备仅一件，无法再次穿戴!", g, 120, originY + 120, 144, 65535, 4533803, 65, 0, 0, 240, 320);
            if (MainCanvas.anyKeyPressed())
                screenState = 1;
            break;
        case 21:
            drawItemMenu(g);
            drawReturnConfirm(g);
            break;
        case 22:
            drawItemMenu(g);
            drawStrengthenConfirm(g);
            break;
        case 19:
            drawCellMenu(g);
            drawFrame(g, 0, 0);
            drawWrappedText("当前等级不足,无法穿戴!", g, 120, originY + 125, 144, 65535, 4533803, 65, 0, 0, 240, 320);
            if (MainCanvas.anyKeyPressed())
                screenState = 1;
            break;
        case 20:
            drawSelection(g);
            drawFrame(g, 0, 0);
            drawWrappedText("铜钱不足,修炼失败!", g, 120, originY + 125, 144, 65535, 4533803, 65, 0, 0, 240, 320);
            if (MainCanvas.anyKeyPressed())
                screenState = 5;
            break;
        case 23:
            drawCellMenu(g);
            drawTrainConfirm(g);
            break;
        // Page 24, reached by backing out of page 8, draws page 5's selection and passes input to
        // handleMenuInput; this branch changes no screenState itself.
        case 24:
            drawSelection(g);
            handleMenuInput();
        }
    }

    /*
     * Draws a set of menu panels (a tiled backdrop, a five-slot equipment view, a scrolling cell grid
     * and several yes/no prompts) from shared static state. Each method both draws and reads held keys
     * in the same pass, then moves screenState, so the state it leaves decides which panel and which
     * input rules apply next. activeSide picks whether slot contents come from heroEquipment and heroStatBonus
     * or from partnerEquipment and partnerStatBonus. Cursor, scroll and text-scroll fields persist between calls,
     * and every cursor move resets textScroll to 0 and scrollDelay to 12 so a fresh description
     * starts still and waits before scrolling.
     */


    /**
     * Draws a backdrop of 8 by 13 tiles spaced 21 by 16 pixels, then per-state extras, and finally
     * the frame overlay at the origin, which is drawn last so it sits above everything else.
     */
    private static void drawMainPanel(Graphics g) {
        clipScreen(g);
        for (int col = 0; col < 8; col++) {
            for (int row = 0; row < 13; row++) {
                MainCanvas.actors[63].draw(0, 0, originX + 16 + col * 21, originY + 28 + (row << 4), false, false);
            }
        }
        // States 0, 5, 8, 16, 20 and 24 take the else branch; of the rest, only 6, 4 and 9 draw
        // anything extra here.
        if (screenState != 0 && screenState != 5 && screenState != 24 && screenState != 8 && screenState != 16 && screenState != 20) {
            if (screenState == 6) {
                MainCanvas.actors[60].draw(0, 0, originX + 16, originY + 153, false, false);
                MainCanvas.actors[63].draw(0, 2, originX + 18, originY + panelHeight - 84, false, false);
            } else if (screenState == 4 || screenState == 9) {
                // The clip keeps the 16 by 12 grid of 11-pixel tiles inside the panel width,
                // starting 16 pixels in from the left edge.
                g.setClip(originX + 16, 0, panelWidth - 15, 320);
                for (int col = 0; col < 16; col++) {
                    for (int row = 0; row < 12; row++) {
                        MainCanvas.actors[87].draw(0, 1, originX + 16 + col * 11, originY + 27 + row * 11, false, false);
                    }
                }
                if (activeSide == 0) {
                    MainCanvas.actors[60].draw(0, 0, originX + 16, originY + 153, false, false);
                } else {
                    MainCanvas.actors[60].draw(0, 3, originX + 16, originY + 153, false, false);
                }
            }
        } else {
            // State 0 is the one case in this branch that skips the fine-grid overlay but still
            // draws the side tab.
            if (screenState == 5 || screenState == 8 || screenState == 24 || screenState == 16 || screenState == 20) {
                g.setClip(originX + 16, 0, panelWidth - 15, 320);
                for (int col = 0; col < 16; col++) {
                    for (int row = 0; row < 12; row++) {
                        MainCanvas.actors[87].draw(0, 1, originX + 16 + col * 11, originY + 27 + row * 11, false, false);
                    }
                }
            }
            // The tab frame (0 or 3) follows activeSide, so the tab always matches the side whose
            // items are listed.
            if (activeSide == 0) {
                MainCanvas.actors[60].draw(0, 0, originX + 16, originY + 153, false, false);
            } else {
                MainCanvas.actors[60].draw(0, 3, originX + 16, originY + 153, false, false);
            }
        }
        MainCanvas.actors[63].draw(0, 1, originX, originY, false, false);
    }

    /**
     * Draws the five-slot view for the active side, moves the highlight between slots while
     * screenState is 2, shows and scrolls the selected item's name and description, and turns the
     * confirm or back key into a new screenState.
     */
    private static void drawItemMenu(Graphics g) {
        drawHeader();
        // The portrait frame and figure swap with activeSide, and the second figure is only used
        // when side 1 is shown.
        if (activeSide == 0) {
            MainCanvas.actors[60].draw(0, 1, boxX + 5, boxY, false, false);
            MainCanvas.actors[58].draw(0, 0, screenWidth / 2 - 5, boxY + 72, false, false);
        } else {
            MainCanvas.actors[60].draw(0, 2, boxX + 5, boxY, false, false);
            MainCanvas.actors[44].draw(0, 0, screenWidth / 2 - 5, boxY + 72, false, false);
        }
        MainCanvas.actors[63].draw(0, 3, boxX, boxY, false, false);
        MainCanvas.actors[67].draw(0, 1, screenWidth / 2 - 15, boxY + 7, false, false);
        MainCanvas.actors[67].draw(0, 1, screenWidth / 2 - 50, boxY + 27, false, false);
        MainCanvas.actors[67].draw(0, 1, screenWidth / 2 + 20, boxY + 27, false, false);
        MainCanvas.actors[67].draw(0, 1, screenWidth / 2 - 40, boxY + 53, false, false);
        MainCanvas.actors[67].draw(0, 1, screenWidth / 2 + 10, boxY + 53, false, false);
        // Slot movement happens only in state 2, so the same view can be drawn without reacting to
        // arrows in other states.
        if (screenState == 2) {
            switch (equipCursor) {
                // Slot layout: 0 at the top centre, 1 and 2 on the middle row left and right, 3
                // and 4 on the bottom row; each case moves to the neighbour in the pressed
                // direction.
                case 0:
                    MainCanvas.actors[67].draw(0, 2, screenWidth / 2 - 15, boxY + 7, false, false);
                    if (MainCanvas.isKeyPressed(4)) {
                        equipCursor = 1;
                        textScroll = 0;
                        scrollDelay = 12;
                    } else if (MainCanvas.isKeyPressed(8)) {
                        equipCursor = 2;
                        textScroll = 0;
                        scrollDelay = 12;
                    } else if (MainCanvas.isKeyPressed(2)) {
                        equipCursor = 1;
                        textScroll = 0;
                        scrollDelay = 12;
                    } else if (MainCanvas.isKeyPressed(1)) {
                        // Side-switch mode can only be entered when hasPartner is set, so without
                        // the second sprite equipCursor never reaches 5.
                        if (hasPartner) {
                            equipCursor = 5;
                        }
                    }
                    break;
                case 1:
                    MainCanvas.actors[67].draw(0, 2, screenWidth / 2 - 50, boxY + 27, false, false);
                    if (MainCanvas.isKeyPressed(8)) {
                        equipCursor = 2;
                        textScroll = 0;
                        scrollDelay = 12;
                    } else if (MainCanvas.isKeyPressed(1)) {
                        equipCursor = 0;
                        textScroll = 0;
                        scrollDelay = 12;
                    } else if (MainCanvas.isKeyPressed(2)) {
                        equipCursor = 3;
                        textScroll = 0;
                        scrollDelay = 12;
                    }
                    break;
                case 2:
                    MainCanvas.actors[67].draw(0, 2, screenWidth / 2 + 20, boxY + 27, false, false);
                    if (MainCanvas.isKeyPressed(4)) {
                        equipCursor = 1;
                        textScroll = 0;
                        scrollDelay = 12;
                    } else if (MainCanvas.isKeyPressed(1)) {
                        equipCursor = 0;
                        textScroll = 0;
                        scrollDelay = 12;
                    } else if (MainCanvas.isKeyPressed(2)) {
                        equipCursor = 4;
                        textScroll = 0;
                        scrollDelay = 12;
                    }
                    break;
                case 3:
                    MainCanvas.actors[67].draw(0, 2, screenWidth / 2 - 40, boxY + 53, false, false);
                    if (MainCanvas.isKeyPressed(8)) {
                        equipCursor = 4;
                        textScroll = 0;
                        scrollDelay = 12;
                    } else if (MainCanvas.isKeyPressed(1)) {
                        equipCursor = 1;
                        textScroll = 0;
                        scrollDelay = 12;
                    }
                    break;
                case 4:
                    MainCanvas.actors[67].draw(0, 2, screenWidth / 2 + 10, boxY + 53, false, false);
                    if (MainCanvas.isKeyPressed(4)) {
                        equipCursor = 3;
                        textScroll = 0;
                        scrollDelay = 12;
                    } else if (MainCanvas.isKeyPressed(1)) {
                        equipCursor = 2;
                        textScroll = 0;
                        scrollDelay = 12;
                    }
                    break;
                // In mode 5 a bobbing marker (it shifts by stateFrames % 4 / 2, so 0 or 1 pixel)
                // points at the current side; key 12 flips the side and key 2 returns to slot 0.
                case 5:
                    if (activeSide == 0) {
                        MainCanvas.actors[67].draw(0, 11, boxX + 5, originY + 85 + MainCanvas.stateFrames % 4 / 2, false, false);
                    } else {
                        MainCanvas.actors[67].draw(0, 11, originX + panelWidth - 33, originY + 85 + MainCanvas.stateFrames % 4 / 2, false, false);
                    }
                    if (MainCanvas.isKeyPressed(12) && hasPartner) {
                        activeSide = activeSide == 0 ? 1 : 0;
                    } else if (MainCanvas.isKeyPressed(2)) {
                        equipCursor = 0;
                    }
                    break;
                default:
                    break;
            }
        }
        // The top icon reads index 0, while the other icons read the indices held in equipSlot1 to
        // equipSlot3; the highlight and text below index by equipCursor directly.
        if (activeSide == 0) {
            if (heroEquipment[0] != 0) {
                MainCanvas.actors[68].draw(0, heroEquipment[0], screenWidth / 2 - 13, boxY + 9, false, false);
            }
            if (heroEquipment[equipSlot1] != 0) {
                MainCanvas.actors[68].draw(0, heroEquipment[equipSlot1], screenWidth / 2 + 22, boxY + 29, false, false);
            }
            if (heroEquipment[equipSlot2] != 0) {
                MainCanvas.actors[68].draw(0, heroEquipment[equipSlot2], screenWidth / 2 - 38, boxY + 55, false, false);
            }
            if (heroEquipment[equipSlot3] != 0) {
                MainCanvas.actors[68].draw(0, heroEquipment[equipSlot3], screenWidth / 2 + 12, boxY + 58, false, false);
            }
            MainCanvas.actors[67].draw(0, 16, screenWidth / 2 - 50, boxY + 28, false, false);
        } else {
            if (partnerEquipment[0] != 0) {
                MainCanvas.actors[68].draw(0, partnerEquipment[0], screenWidth / 2 - 13, boxY + 9, false, false);
            }
            if (partnerEquipment[equipSlot1] != 0) {
                MainCanvas.actors[68].draw(0, partnerEquipment[equipSlot1], screenWidth / 2 + 22, boxY + 29, false, false);
            }
            if (partnerEquipment[equipSlot2] != 0) {
                MainCanvas.actors[68].draw(0, partnerEquipment[equipSlot2], screenWidth / 2 - 38, boxY + 55, false, false);
            }
            if (partnerEquipment[equipSlot3] != 0) {
                MainCanvas.actors[68].draw(0, partnerEquipment[equipSlot3], screenWidth / 2 + 12, boxY + 58, false, false);
            }
            MainCanvas.actors[67].draw(0, 16, screenWidth / 2 - 50, boxY + 28, false, false);
        }
        // Text for a slot is shown only when a real slot is highlighted and holds a nonzero item
        // id.
        if (activeSide == 0) {
            MainCanvas.actors[67].draw(0, 15, originX + 45, originY + 103, false, false);
            drawNumber(Actor.heroLevel, 86, originX + 60, originY + 100, 68, g);
            if ((equipCursor != 5) && (heroEquipment[equipCursor] != 0)) {
                g.setClip(0, 0, 240, 320);
                // Each item id owns two nameTable entries: the name at id*2 and the description at
                // id*2+1, so id 3 reads entries 6 and 7.
                // combined height of name and description decides whether the text scrolls
                int textHeight = measureWrappedTextHeight(MainCanvas.nameTable[heroEquipment[equipCursor] << 1], g, boxY + 80 + textScroll, 240, 0, boxY + 80, 240, 45)
                        + measureWrappedTextHeight(MainCanvas.nameTable[(heroEquipment[equipCursor] << 1) + 1], g, boxY + 100 + textScroll, 180, 0, boxY + 80, 240, 45);
                // Both branches leave textScroll at 0, so text that fits in 45 pixels always stays
                // still.
                if ((textHeight > 45) && (textScroll == 0)) {
                    textScroll = 0;
                } else if (textHeight <= 45) {
                    textScroll = 0;
                }
                drawWrappedText(MainCanvas.nameTable[heroEquipment[equipCursor] << 1], g, screenWidth / 2, boxY + 82 + textScroll, 240, 16742208,
                        4533803, 17, 0, boxY + 80, 240, 45);
                drawWrappedText(MainCanvas.nameTable[(heroEquipment[equipCursor] << 1) + 1], g, 120, boxY + 102 + textScroll, 180, 65535, 4533803, 17, 0,
                        boxY + 80, 240, 45);
                // Long text scrolls only after the delay has run out: for example, after a move
                // sets scrollDelay to 12, the else branch counts it down one per call, and
                // scrolling begins on the first call that sees 0.
                if ((textHeight > 45) && (scrollDelay <= 0)) {
                    if (textScroll > -textHeight) {
                        // Moves up 3 pixels per call; a result of exactly 0 is turned into -1,
                        // because 0 would look like unscrolled text.
                        textScroll = (textScroll -= 3) == 0 ? -1 : textScroll;
                    } else {
                        // Once the text has scrolled past its own height it restarts below the
                        // box; for textHeight 60 the offset becomes 60 - 30 + 15 = 45.
                        textScroll = textHeight - textHeight / 2 + 15;
                    }
                } else {
                    // count the delay down, stopping at -1
                    int nextLimit;
                    // Net effect is a decrement by one, floored at -1: from 5 it becomes 4, and
                    // from -1 it stays -1.
                    if (scrollDelay-- < 0) {
                        nextLimit = -1;
                    } else {
                        nextLimit = scrollDelay;
                        scrollDelay = nextLimit - 1;
                    }
                    scrollDelay = nextLimit;
                }
            }
        } else {
            MainCanvas.actors[67].draw(0, 15, originX + 45, originY + 103, false, false);
            drawNumber(Actor.partnerLevel, 86, originX + 60, originY + 100, 68, g);
            // Same text display and scrolling as above, reading item ids from partnerEquipment.
            if ((equipCursor != 5) && (partnerEquipment[equipCursor] != 0)) {
                g.setClip(0, 0, 240, 320);
                int textHeight = measureWrappedTextHeight(MainCanvas.nameTable[partnerEquipment[equipCursor] << 1], g, boxY + 80 + textScroll, 240, 0, boxY + 80, 240, 45)
                        + measureWrappedTextHeight(MainCanvas.nameTable[(partnerEquipment[equipCursor] << 1) + 1], g, boxY + 100 + textScroll, 180, 0, boxY + 80, 240, 45);
                if ((textHeight > 45) && (textScroll == 0)) {
                    textScroll = 0;
                } else if (textHeight <= 45) {
                    textScroll = 0;
                }
                drawWrappedText(MainCanvas.nameTable[partnerEquipment[equipCursor] << 1], g, screenWidth / 2, boxY + 82 + textScroll, 240, 16742208,
                        4533803, 17, 0, boxY + 80, 240, 45);
                drawWrappedText(MainCanvas.nameTable[(partnerEquipment[equipCursor] << 1) + 1], g, 120, boxY + 102 + textScroll, 180, 65535, 4533803,
                        17, 0, boxY + 80, 240, 45);
                // Same scroll and countdown rules as for side 0, sharing textScroll and
                // scrollDelay.
                if ((textHeight > 45) && (scrollDelay <= 0)) {
                    if (textScroll > -textHeight) {
                        textScroll = (textScroll -= 3) == 0 ? -1 : textScroll;
                    } else {
                        textScroll = textHeight - textHeight / 2 + 15;
                    }
                } else {
                    int nextLimit;
                    if (scrollDelay-- < 0) {
                        nextLimit = -1;
                    } else {
                        nextLimit = scrollDelay;
                        scrollDelay = nextLimit - 1;
                    }
                    scrollDelay = nextLimit;
                }
            }
        }
        // Key 0x20000 is checked before the confirm key, so pressing both gives state 10.
        if (MainCanvas.isKeyPressed(0x20000)) {
            screenState = 10;
        } else if (MainCanvas.isKeyPressed(0x110000)) {
            // Confirm does nothing in side-switch mode (equipCursor 5); otherwise a filled slot goes to
            // 15, the empty homeSlot to 22 and any other empty slot to 21.
            if (equipCursor < 5) {
                if (activeSide == 0) {
                    if (heroEquipment[equipCursor] != 0) {
                        screenState = 15;
                    } else if (equipCursor == homeSlot) {
                        screenState = 4;
                        activeSide = 0;
                        screenState = 22;
                    } else {
                        screenState = 21;
                    }
                } else if (partnerEquipment[equipCursor] != 0) {
                    screenState = 15;
                } else if (equipCursor == homeSlot) {
                    screenState = 4;
                    activeSide = 1;
                    screenState = 22;
                } else {
                    screenState = 21;
                }
            }
        }
    }

    /**
     * Tiles a 6 by 5 backdrop, shows the prompt, then moves to state 1 on key 0x110000 or back to
     * state 2 on key 0x20000.
     */
    private static void drawReturnConfirm(Graphics g) {
        for (int col = 0; col < 6; col++) {
            for (int row = 0; row < 5; row++) {
                MainCanvas.actors[63].draw(0, 0, originX + 35 + col * 21, originY + 95 + (row << 4), false, false);
            }
        }
        drawWrappedText("\u662f\u5426\u8fd4\u56de\u7269\u54c1\u83dc\u5355?", g, 120, originY + 120, 110, 16742208, 4533803, 65, 0, 0, 240, 320);
        MainCanvas.actors[63].draw(0, 3, boxX, boxY, false, false);
        // With neither key held the state is unchanged, so the prompt is drawn again on the next
        // call.
        if (MainCanvas.isKeyPressed(0x110000)) {
            screenState = 1;
        } else if (MainCanvas.isKeyPressed(0x20000)) {
            screenState = 2;
        }
    }

    /**
     * Same prompt layout as the return prompt; key 0x110000 leads to state 4 and key 0x20000 back
     * to state 2.
     */
    private static void drawStrengthenConfirm(Graphics g) {
        for (int col = 0; col < 6; col++) {
            for (int row = 0; row < 5; row++) {
                MainCanvas.actors[63].draw(0, 0, originX + 35 + col * 21, originY + 95 + (row << 4), false, false);
            }
        }
        drawWrappedText("\u662f\u5426\u524d\u5f80\u5f3a\u5316\u83dc\u5355,\u5f3a\u5316\u6b66\u5668?", g, 120, originY + 120, 110,
                16742208, 4533803, 65, 0, 0, 240, 320);
        MainCanvas.actors[63].draw(0, 3, boxX, boxY, false, false);
        if (MainCanvas.isKeyPressed(0x110000)) {
            screenState = 4;
        } else if (MainCanvas.isKeyPressed(0x20000)) {
            screenState = 2;
        }
    }

    /**
     * Uses a smaller 6 by 4 backdrop; key 0x110000 leads to state 5 and key 0x20000 to state 1.
     */
    private static void drawTrainConfirm(Graphics g) {
        for (int col = 0; col < 6; col++) {
            for (int row = 0; row < 4; row++) {
                MainCanvas.actors[63].draw(0, 0, originX + 46 + col * 21, originY + 97 + (row << 4), false, false);
            }
        }
        drawWrappedText("\u662f\u5426\u524d\u5f80\u4fee\u70bc\u754c?", g, 120, originY + 120, 110, 16742208, 4533803, 65, 0, 0, 240, 320);
        MainCanvas.actors[63].draw(0, 3, boxX, boxY, false, false);
        if (MainCanvas.isKeyPressed(0x110000)) {
            screenState = 5;
        } else if (MainCanvas.isKeyPressed(0x20000)) {
            screenState = 1;
        }
    }

    /**
     * Prompts before emptying the highlighted slot of the active side; key 0x20000 cancels to
     * state 2, and the confirm key removes the item and also returns to state 2.
     */
    private static void drawDiscardConfirm(Graphics g) {
        for (int col = 0; col < 6; col++) {
            for (int row = 0; row < 5; row++) {
                MainCanvas.actors[63].draw(0, 0, originX + 44 + col * 21, originY + 90 + (row << 4), false, false);
            }
        }
        MainCanvas.actors[63].draw(0, 3, boxX, boxY, false, false);
        drawWrappedText(MainCanvas.nameTable[214], g, 120, originY + 130, 110, 65280, 4533803, 65, 0, 0, 240, 320);
        if (MainCanvas.isKeyPressed(0x20000)) {
            screenState = 2;
        } else if (MainCanvas.isKeyPressed(0x110000)) {
            // remove the item's stat bonuses before clearing the slot
            if (activeSide == 0) {
                // itemData holds 7 ints per item id and skips the first, so for item 2 the six
                // values come from indices 15 to 20; the subtraction must come before the slot is
                // set to 0, since the index depends on the id.
                for (int stat = 0; stat <= 5; stat++) {
                    heroStatBonus[stat] -= MainCanvas.itemData[heroEquipment[equipCursor] * 7 + stat + 1];
                }
                // The side's sprite update runs only after the slot and totals have changed, so it
                // sees the item already removed.
                heroEquipment[equipCursor] = 0;
                updateHeroStats();
            } else {
                for (int stat = 0; stat <= 5; stat++) {
                    partnerStatBonus[stat] -= MainCanvas.itemData[partnerEquipment[equipCursor] * 7 + stat + 1];
                }
                partnerEquipment[equipCursor] = 0;
                updatePartnerStats();
            }
            screenState = 2;
        }
    }

    /**
     * Draws the coin line, the scrolling 5 by 3 cell grid and its cursor, and handles grid
     * movement and selection; input is ignored while screenState is 7.
     */
    private static void drawCellMenu(Graphics g) {
        drawHeader();
        MainCanvas.actors[67].draw(0, 22, boxX, originY + panelHeight - 15, false, false);
        drawNumber(coins, 69, originX + 80, originY + panelHeight - 10, 68, g);
        MainCanvas.actors[63].draw(0, 3, boxX, boxY, false, false);
        // The grid backdrop uses the same cellWidth and cellHeight spacing as drawCursor.
        for (int col = 0; col < 5; col++) {
            for (int row = 0; row < 3; row++) {
                MainCanvas.actors[67].draw(0, 24, boxX + 16 + col * cellWidth, boxY + 7 + row * cellHeight, false, false);
            }
        }
        // The lower marker shows while more rows remain (gridScroll below 25) and the upper one
        // while scrolled down, each bobbing by 0 or 1 pixel.
        if (gridScroll != 25) {
            MainCanvas.actors[67].draw(0, 9, originX + 155, originY + 150 + MainCanvas.stateFrames % 4 / 2, false, false);
        }
        if (gridScroll != 0) {
            MainCanvas.actors[67].draw(0, 11, originX + 155, originY + 100 - MainCanvas.stateFrames % 4 / 2, false, false);
        }
        // In gameState 19 the grid is framed but neither the cursor nor the cell contents are
        // drawn.
        if (MainCanvas.gameState != 19) {
            drawCursor();
            drawCellGrid(g);
        }
        // All the key branches below act only in state 1 or while either player's type is 26.
        if (screenState != 7) {
            // The inner checks mean back (state 10) needs no player of type 26; when hasPartner
            // is false only the hero is checked.
            if (MainCanvas.isKeyPressed(0x20000) && (screenState == 1 || Actor.hero.state == 26 || Actor.partner.state == 26)) {
                if (hasPartner) {
                    if (Actor.hero.state != 26 && Actor.partner.state != 26) {
                        screenState = 10;
                    }
                } else if (Actor.hero.state != 26) {
                    screenState = 10;
                }
            } else if (MainCanvas.isKeyPressed(8)
                    && ((screenState == 1)
                    || (Actor.hero.state == 26)
                    || (Actor.partner.state == 26))) {
                // At the last cell with the list fully scrolled, the move is ignored; at cell 14
                // with room to scroll, the grid advances a row.
                if ((cursorIndex != 14)
                        || (gridScroll != 25)) {
                    if (cursorIndex == 14) {
                        gridScroll = (gridScroll + 5 > 25) ? gridScroll
                                : (gridScroll + 5);
                    }
                    // Advances by one and wraps 14 to 10: the inner post-increments are discarded
                    // by the assignment, so 3 becomes 4, and 14 (after a row scroll) becomes 10,
                    // the start of the new bottom row.
                    cursorIndex = (cursorIndex++ >= 14) ? 10
                            : (cursorIndex++);
                    textScroll = 0;
                    scrollDelay = 12;
                }
            } else if (MainCanvas.isKeyPressed(4)
                    && ((screenState == 1)
                    || (Actor.hero.state == 26)
                    || (Actor.partner.state == 26))) {
                // At the first cell of the top row, the move is ignored only if nothing is
                // scrolled off above.
                if ((cursorIndex != 0)
                        || (gridScroll != 0)) {
                    if (cursorIndex == 0) {
                        gridScroll = (gridScroll - 5 < 0) ? gridScroll
                                : (gridScroll - 5);
                    }
                    // Steps back by one and wraps 0 to 4, which after the row scroll lands on the
                    // end of the new top row; 6 becomes 5.
                    cursorIndex = (cursorIndex-- <= 0) ? 4
                            : (cursorIndex--);
                    textScroll = 0;
                    scrollDelay = 12;
                }
            } else if (MainCanvas.isKeyPressed(1)
                    && ((screenState == 1)
                    || (Actor.hero.state == 26)
                    || (Actor.partner.state == 26))) {
                // On the top row (0 to 4) the list scrolls up a row and the cursor stays in place;
                // otherwise the cursor rises 5 cells.
                if (cursorIndex <= 4) {
                    gridScroll = (gridScroll - 5 < 0) ? gridScroll
                            : (gridScroll - 5);
                } else {
                    cursorIndex = (cursorIndex - 4 - 1 < 0) ? cursorIndex
                            : (cursorIndex - 4 - 1);
                }
                textScroll = 0;
                scrollDelay = 12;
            } else if (MainCanvas.isKeyPressed(2)
                    && ((screenState == 1)
                    || (Actor.hero.state == 26)
                    || (Actor.partner.state == 26))) {
                // On the bottom row (10 to 14) the list scrolls down a row; otherwise the cursor
                // drops 5, capped so it never passes 14.
                if (cursorIndex > 9) {
                    gridScroll = (gridScroll + 5 > 25) ? gridScroll
                            : (gridScroll + 5);
                } else {
                    cursorIndex = (cursorIndex + 4 + 1 > 14) ? cursorIndex
                            : (cursorIndex + 4 + 1);
                }
                textScroll = 0;
                scrollDelay = 12;
            } else if (MainCanvas.isKeyPressed(0x110000)
                    && ((screenState == 1)
                    || (Actor.hero.state == 26)
                    || (Actor.partner.state == 26))) {
                // The low byte of the cell code decides the path: codes 5 to 9 stop here, and
                // outside renderMode 2 they first switch to state 23.
                if (MainCanvas.renderMode == 2) {
                    if (((cellCodes[gridScroll + cursorIndex] & 0xFF) >= 5)
                            && ((cellCodes[gridScroll + cursorIndex] & 0xFF) <= 9)) {
                        return;
                    }
                } else if (((cellCodes[gridScroll + cursorIndex] & 0xFF) >= 5)
                        && ((cellCodes[gridScroll + cursorIndex] & 0xFF) <= 9)) {
                    screenState = 23;
                    return;
                }
                // A type-26 player whose values[0] is nonzero only accepts low bytes 16 to 18; any
                // other code returns without acting.
                if ((Actor.hero.state == 26) && (Actor.hero.statuses[0] != 0)) {
                    if (((cellCodes[gridScroll + cursorIndex] & 0xFF) < 16)
                            || ((cellCodes[gridScroll + cursorIndex] & 0xFF) > 18)) {
                        return;
                    }
                } else if ((Actor.partner.state == 26) && (Actor.partner.statuses[0] != 0)) {
                    if (((cellCodes[gridScroll + cursorIndex] & 0xFF) < 16)
                            || ((cellCodes[gridScroll + cursorIndex] & 0xFF) > 18)) {
                        return;
                    }
                }
                // The doubled code is masked to 8 bits, so a low byte of 19 gives 38 and is
                // refused for a type-26 player; a low byte of 0x80 wraps to 0 and passes this
                // check.
                if (hasPartner) {
                    if (((Actor.hero.state == 26)
                            || (Actor.partner.state == 26))
                            && (((cellCodes[gridScroll + cursorIndex] << 1) & 0xFF) >= 38)) {
                        return;
                    }
                } else if ((Actor.hero.state == 26)
                        && (((cellCodes[gridScroll + cursorIndex] << 1) & 0xFF) >= 38)) {
                    return;
                }
                // Only codes with bits above the low byte trigger an action: effect 32 on the
                // type-26 player, or state 7 when neither player has that type.
                if ((cellCodes[gridScroll + cursorIndex] >> 8) > 0) {
                    if (Actor.hero.state == 26) {
                        Actor.hero.setAction(32, 0, 0, 0);
                    } else if (Actor.partner.state == 26) {
                        Actor.partner.setAction(32, 0, 0, 0);
                    } else {
                        screenState = 7;
                    }
                }
                // Keys are cleared only when a selection gets this far; every early return above
                // leaves the key state untouched.
                MainCanvas.resetKeys();
            }
        }
    }

    /**
     * Places the cursor on column cursorIndex % 5 and row cursorIndex / 5, so index 7 lands on
     * column 2 of row 1.
     */
    private static void drawCursor() {
        MainCanvas.actors[67].draw(0, 2, boxX + 16 + (cursorIndex % 5) * cellWidth,
                boxY + 7 + (cursorIndex / 5) * cellHeight, false, false);
    }

    /**
     * Draws the first portrait pair and, when hasPartner, a mirrored second pair at the right
     * edge of the panel.
     */
    private static void drawHeader() {
        // The two figures are hidden in states 4, 5, 8, 9, 16, 20 and 24, the states in which
        // drawMainPanel lays the fine tile grid.
        if ((screenState != 9) && (screenState != 4) && (screenState != 5) && (screenState != 8) && (screenState != 24) && (screenState != 16) && (screenState != 20)) {
            MainCanvas.actors[58].draw(0, 0, originX + panelWidth / 2 - 12, originY + 80, false, false);
            if (hasPartner) {
                MainCanvas.actors[44].draw(0, 0, originX + panelWidth / 2 + 28, originY + 80, false, false);
            }
        }
        MainCanvas.actors[62].draw(0, 4, originX + 30, originY + 27, false, false);
        MainCanvas.actors[73].draw(0, 0, originX + 33, originY + 32, false, false);
        // The true flag on the right-hand frame flips it horizontally, so it mirrors the left-hand
        // frame.
        if (hasPartner) {
            MainCanvas.actors[62].draw(0, 4, originX + panelWidth - 15, originY + 27, true, false);
            MainCanvas.actors[73].draw(0, 1, originX + panelWidth - 33, originY + 32, false, false);
        }
    }

    /*
     * Draws the menu screens and handles their input: a four-entry main menu, an item panel, a
     * level/stats panel, a list of leveled entries for two sides, and a three-slot save screen. Each
     * draw method runs once per frame. It renders from the shared static fields, then reads held keys
     * and changes screenState, subMode or MainCanvas's state, so the next frame shows the result. activeSide
     * and heroListSelected choose between the A and B data sets. updateUnlocks derives unlocks from
     * the levels in skillUnlockLevels, and resetUnlocks rebuilds them from scratch.
     */


    /**
     * Item panel: draws counts, the selected item's icon and descriptions, and in state 5 handles
     * item confirmation and side toggling.
     */
    private static void drawSelection(Graphics g) {
        for (int i = 0; i < itemCounts.length; i++) {
            // The count is the slot value with its low 8 bits shifted away, refreshed every frame.
            itemCounts[i] = MainCanvas.itemSlots[i + 5] >> 8;
        }
        drawHeader();

        if (activeSide == 0) {
            MainCanvas.actors[66].draw(0, 1, (screenWidth / 2) - 2, originY + 92, false, false);
            MainCanvas.actors[66].draw(0, 3, (screenWidth / 2) - 2, originY + 138, false, false);
            MainCanvas.actors[58].draw(0, 0, originX + panelWidth / 2 + 8, originY + 140, false, false);

            if (screenState != 8 && screenState != 24) {
                MainCanvas.actors[67].draw(0, 11, boxX + 5, originY + 90 + MainCanvas.stateFrames % 4 / 2, false, false);
            }

            drawNumber(Actor.heroLevel, 86, originX + 40, originY + 158, 68, g);

            // If the selected item has none left, pick the first non-zero one. If every count is
            // 0, the else branch leaves itemCursor at 0.
            if (itemCounts[itemCursor] == 0) {
                for (int i = 0; i < itemCounts.length; i++) {
                    if (itemCounts[i] > 0) {
                        itemCursor = i;
                        break;
                    } else {
                        itemCursor = 0;
                    }
                }
            }

            // Equivalent to showing Actor.heroStats[itemCursor + 2]. Values outside 0..4 draw nothing.
            switch (itemCursor) {
                case 0:
                    drawSmallNumber(Actor.heroStats[2], 10, originX + 100, originY + panelHeight - 45, 72, g);
                    break;
                case 1:
                    drawSmallNumber(Actor.heroStats[3], 10, originX + 100, originY + panelHeight - 45, 72, g);
                    break;
                case 2:
                    drawSmallNumber(Actor.heroStats[4], 10, originX + 100, originY + panelHeight - 45, 72, g);
                    break;
                case 3:
                    drawSmallNumber(Actor.heroStats[5], 10, originX + 100, originY + panelHeight - 45, 72, g);
                    break;
                case 4:
                    drawSmallNumber(Actor.heroStats[6], 10, originX + 100, originY + panelHeight - 45, 72, g);
                    break;
            }
        } else {
            MainCanvas.actors[66].draw(0, 2, (screenWidth / 2) - 2, originY + 92, false, false);
            MainCanvas.actors[66].draw(0, 3, (screenWidth / 2) - 2, originY + 138, false, false);
            MainCanvas.actors[44].draw(0, 0, originX + panelWidth / 2 + 8, originY + 140, false, false);

            if (screenState != 8 && screenState != 24) {
                MainCanvas.actors[67].draw(0, 11, originX + panelWidth - 33, originY + 90 + MainCanvas.stateFrames % 4 / 2, false, false);
            }

            drawNumber(Actor.partnerLevel, 86, originX + 40, originY + 158, 68, g);

            if (itemCounts[itemCursor] == 0) {
                for (int i = 0; i < itemCounts.length; i++) {
                    if (itemCounts[i] > 0) {
                        itemCursor = i;
                        break;
                    } else {
                        itemCursor = 0;
                    }
                }
            }

            switch (itemCursor) {
                case 0:
                    drawSmallNumber(Actor.partnerStats[2], 10, originX + 100, originY + panelHeight - 45, 72, g);
                    break;
                case 1:
                    drawSmallNumber(Actor.partnerStats[3], 10, originX + 100, originY + panelHeight - 45, 72, g);
                    break;
                case 2:
                    drawSmallNumber(Actor.partnerStats[4], 10, originX + 100, originY + panelHeight - 45, 72, g);
                    break;
                case 3:
                    drawSmallNumber(Actor.partnerStats[5], 10, originX + 100, originY + panelHeight - 45, 72, g);
                    break;
                case 4:
                    drawSmallNumber(Actor.partnerStats[6], 10, originX + 100, originY + panelHeight - 45, 72, g);
                    break;
            }
        }

        MainCanvas.actors[67].draw(0, 2, (screenWidth / 2) - 12, originY + 70, false, false);
        MainCanvas.actors[68].draw(0, 5 + itemCursor, (screenWidth / 2) - 10, originY + 72, false, false);
        drawSmallNumber(itemCounts[itemCursor], 10, (screenWidth / 2) - 2, originY + 80, 72, g);

        // Short caption is nameTable[125 + itemCursor].
        switch (itemCursor) {
            case 0:
                drawWrappedText(MainCanvas.nameTable[125], g, originX + 40, originY + panelHeight - 38, 240, 16742208,
                        4533803, 65, 0, 0, 240, 320);
                break;
            case 1:
                drawWrappedText(MainCanvas.nameTable[126], g, originX + 40, originY + panelHeight - 38, 240, 16742208,
                        4533803, 65, 0, 0, 240, 320);
                break;
            case 2:
                drawWrappedText(MainCanvas.nameTable[127], g, originX + 40, originY + panelHeight - 38, 240, 16742208,
                        4533803, 65, 0, 0, 240, 320);
                break;
            case 3:
                drawWrappedText(MainCanvas.nameTable[128], g, originX + 40, originY + panelHeight - 38, 240, 16742208,
                        4533803, 65, 0, 0, 240, 320);
                break;
            case 4:
                drawWrappedText(MainCanvas.nameTable[129], g, originX + 40, originY + panelHeight - 38, 240, 16742208,
                        4533803, 65, 0, 0, 240, 320);
                break;
        }

        drawSmallNumber(1, 10, originX + 150, originY + panelHeight - 45, 72, g);
        MainCanvas.actors[67].draw(0, 18, originX + 120, originY + panelHeight - 48, false, false);
        MainCanvas.actors[67].draw(0, 15, (screenWidth / 2) - 80, originY + 162, false, false);

        clipScreen(g);
        fillColorRect(originX + 18, originY + panelHeight - 32, 165, 20, -864585347, g);

        // scroll the description ticker when it is wider than the box
        int nextY;
        // The ticker text is nameTable[11 + 2 * itemCursor]. It is drawn shifted by descScrollX,
        // and the return value is treated as its width. Only text wider than the 165-pixel box
        // scrolls. For a width of 300, descScrollX steps 165, 162, … until it falls below -300,
        // then restarts at 165.
        if ((nextY = drawWrappedTextWhite(MainCanvas.nameTable[(itemCursor << 1) + 1 + 10], g, originX + 18 + descScrollX,
                originY + panelHeight - 32, screenWidth * 5, 16777215, 0, 20, originX + 18, 0, 165, 320)) > 165) {
            if ((descScrollX -= 3) < -nextY) {
                descScrollX = 165;
            }
        }

        // Key mask 12 covers both direction keys that handleMenuInput uses (8 and 4). Switching
        // sides requires hasPartner. Confirming a zero count goes to state 16, a positive count
        // to state 24.
        if (screenState == 5) {
            if (MainCanvas.isKeyPressed(12) && hasPartner) {
                activeSide = activeSide == 0 ? 1 : 0;
            } else {
                if (MainCanvas.isKeyPressed(131072)) {
                    screenState = 10;
                    activeSide = 0;
                } else if (MainCanvas.isKeyPressed(1114112)) {
                    if (itemCounts[itemCursor] > 0) {
                        screenState = 24;
                    } else {
                        screenState = 16;
                    }
                }
            }
        }
    }

    /**
     * Item-selection step: draws the bobbing arrows, handles back (state 5) and confirm (state 8),
     * and cycles itemCursor.
     */
    private static void handleMenuInput() {
        MainCanvas.actors[67].draw(0, 8, originX + 73 - MainCanvas.stateFrames % 4 / 2, originY + 73, false, false);
        MainCanvas.actors[67].draw(0, 10, originX + 118 + MainCanvas.stateFrames % 4 / 2, originY + 73, false, false);

        if (MainCanvas.isKeyPressed(131072)) {
            screenState = 5;
        } else if (MainCanvas.isKeyPressed(1114112)) {
            screenState = 8;
        } else {
            if (MainCanvas.isKeyPressed(8)) {
                // Post-increment trick: from 2, the condition sees 2 and the second itemCursor++
                // yields 3, so the net step is +1. From 4 it wraps to 0.
                itemCursor = itemCursor++ >= 4 ? 0 : itemCursor++;
                // Restart the description ticker so the new item's text starts near the box's left
                // edge.
                descScrollX = 85;
            } else if (MainCanvas.isKeyPressed(4)) {
                // Mirror of the line above: net step -1, and 0 wraps to 4.
                itemCursor = itemCursor-- <= 0 ? 4 : itemCursor--;
                descScrollX = 85;
            }
        }
    }

    /**
     * Stats panel for the active side: shows level, the two stat values, the derived value and a
     * fixed "1". In state 4 it handles back, confirm and side toggling.
     */
    private static void drawLevelStats(Graphics g) {
        // Steps up by 10 every five levels: level 0 or 1 gives 10, level 6 gives 20, level 11
        // gives 30.
        heroUpgradeStep = (((heroUpgrades[0] - 1 < 0 ? 0 : heroUpgrades[0] - 1) / 5) * 10) + 10;
        partnerUpgradeStep = (((partnerUpgrades[0] - 1 < 0 ? 0 : partnerUpgrades[0] - 1) / 5) * 10) + 10;

        drawHeader();

        if (activeSide == 0) {
            MainCanvas.actors[67].draw(0, 11, boxX + 5, originY + 90 + MainCanvas.stateFrames % 4 / 2, false, false);
        } else {
            MainCanvas.actors[67].draw(0, 11, originX + panelWidth - 33, originY + 90 + MainCanvas.stateFrames % 4 / 2, false, false);
        }

        MainCanvas.actors[66].draw(0, 0, screenWidth / 2, originY + 105, false, false);
        MainCanvas.actors[66].draw(0, 3, screenWidth / 2, originY + 145, false, false);

        if (hasPartner) {
            MainCanvas.actors[67].draw(0, 8, screenWidth / 2 - 50 - ((MainCanvas.stateFrames % 4 / 2) << 1), originY + 125, false, false);
            MainCanvas.actors[67].draw(0, 10, screenWidth / 2 + 37 + ((MainCanvas.stateFrames % 4 / 2) << 1), originY + 125, false, false);
        }

        MainCanvas.actors[67].draw(0, 15, originX + 20, originY + 140, false, false);
        drawWrappedText(MainCanvas.nameTable[123], g, originX + 40, originY + panelHeight - 43, 240, 16758076, 4533803, 65, 0,
                0, 240, 320);
        drawWrappedText(MainCanvas.nameTable[131], g, originX + 40, originY + panelHeight - 23, 240, 16758076, 4533803,
                65, 0, 0, 240, 320);

        if (activeSide == 0) {
            drawNumber(heroUpgrades[0], 86, originX + 35, originY + 137, 68, g);
            MainCanvas.actors[58].draw(0, 0, screenWidth / 2, screenHeight / 2 + 10, false, false);
            drawWrappedText(heroUpgrades[1] + "", g, originX + 95, originY + panelHeight - 43, 240, 16758076,
                    4533803, 72, 0, 0, 240, 320);
            drawWrappedText(heroUpgradeStep + "", g, originX + 145, originY + panelHeight - 43, 240, 16758076,
                    4533803, 72, 0, 0, 240, 320);
            drawWrappedText(heroUpgrades[2] + "", g, originX + 95, originY + panelHeight - 23, 240, 16758076,
                    4533803, 72, 0, 0, 240, 320);
            drawWrappedText("1", g, originX + 145, originY + panelHeight - 23, 240, 16758076, 4533803,
                    72, 0, 0, 240, 320);
        } else {
            MainCanvas.actors[44].draw(0, 0, screenWidth / 2, screenHeight / 2 + 10, false, false);
            drawNumber(partnerUpgrades[0], 86, originX + 35, originY + 137, 68, g);
            drawWrappedText(partnerUpgrades[1] + "", g, originX + 95, originY + panelHeight - 43, 240, 16758076,
                    4533803, 72, 0, 0, 240, 320);
            drawWrappedText(partnerUpgradeStep + "", g, originX + 145, originY + panelHeight - 43, 240, 16758076,
                    4533803, 72, 0, 0, 240, 320);
            drawWrappedText(partnerUpgrades[2] + "", g, originX + 95, originY + panelHeight - 23, 240, 16758076,
                    4533803, 72, 0, 0, 240, 320);
            drawWrappedText("1", g, originX + 145, originY + panelHeight - 23, 240, 16758076, 4533803, 72, 0, 0,
                    240, 320);
        }

        MainCanvas.actors[67].draw(0, 18, originX + 110, originY + panelHeight - 56, false, false);
        MainCanvas.actors[67].draw(0, 18, originX + 110, originY + panelHeight - 36, false, false);

        // The toggle check is not chained to the back/confirm checks, so a side switch can happen
        // in the same frame as a state change. Confirming also resets purchaseStep for state 9.
        if (screenState == 4) {
            if (MainCanvas.isKeyPressed(131072)) {
                screenState = 10;
            } else if (MainCanvas.isKeyPressed(1114112)) {
                screenState = 9;
                purchaseStep = 0;
            }

            if (MainCanvas.isKeyPressed(12) && hasPartner) {
                activeSide = activeSide == 0 ? 1 : 0;
            }
        }
    }

    /**
     * Two-sided list: the left shows both sides' levels; the right lists six rows of levels and
     * names from a ten-entry table, with a scrolling description.
     */
    private static void drawLevelList(Graphics g) {
        if (hasPartner) {
            MainCanvas.actors[61].draw(0, 3, originX + 15, originY + 154, false, false);
        }

        MainCanvas.actors[61].draw(0, 1, originX + 15, originY + 50, false, false);

        if (hasPartner) {
            MainCanvas.actors[44].draw(0, 0, originX + 65, originY + 185, false, false);
        }

        MainCanvas.actors[58].draw(0, 0, originX + 65, originY + 80, false, false);
        MainCanvas.actors[67].draw(0, 15, originX + 18, originY + 43, false, false);
        drawNumber(Actor.heroLevel, 86, originX + 35, originY + 40, 68, g);

        if (hasPartner) {
            MainCanvas.actors[67].draw(0, 15, originX + 18, originY + 147, false, false);
            drawNumber(Actor.partnerLevel, 86, originX + 35, originY + 144, 68, g);
        }

        clipScreen(g);
        fillColorRect(originX + 90, originY + 45, 90, 140, -4721, g);

        int textHeight = 0;
        int color;
        // The A list takes names from nameTable[145..] and descriptions from [155..]; the B list
        // uses [165..] and [175..]. Unlocked rows get a different colour from locked ones.
        if (heroListSelected) {
            clipScreen(g);
            for (int i = 0; i < 6; i++) {
                color = heroSkillLevels[i + equipOffset] > 0 ? 16753930 : 16742208;
                drawWrappedText("Lv" + heroSkillLevels[i + equipOffset] + MainCanvas.nameTable[i + 145 + equipOffset], g,
                        originX + 100, originY + 65 + (i * 22), 240, color, 8672007, 68, 0, 0, 240, 320);
            }

            color = heroSkillLevels[rowIndex + equipOffset] > 0 ? 16758076 : 16742208;

            String longString = MainCanvas.nameTable[155 + rowIndex + equipOffset];
            int width = screenWidth;
            int nextY;
            // A description taller than 43 starts scrolling from offset 23, below the box top.
            // This happens only when skillDescScroll is 0, so an ongoing scroll is not restarted.
            // Short text is pinned at 0.
            if ((nextY = measureWrappedTextHeight(longString, g, originY + panelHeight - 42 + skillDescScroll,
                    panelWidth - 35, 0, originY + panelHeight - 45, 240, 46)) > 43 && skillDescScroll == 0) {
                skillDescScroll = 23;
            } else if (nextY <= 43) {
                skillDescScroll = 0;
            }

            textHeight = drawWrappedText(MainCanvas.nameTable[155 + rowIndex + equipOffset], g, width / 2,
                    originY + panelHeight - 42 + skillDescScroll, panelWidth - 35, color, 8672007, 17, 0,
                    originY + panelHeight - 45, 240, 46);
        } else {
            clipScreen(g);
            for (int i = 0; i < 6; i++) {
                color = partnerSkillLevels[i + equipOffset] > 0 ? 16753930 : 16742208;
                drawWrappedText("Lv" + partnerSkillLevels[i + equipOffset] + MainCanvas.nameTable[i + 165 + equipOffset], g,
                        originX + 100, originY + 65 + (i * 22), 240, color, 8672007, 68, 0, 0, 240, 320);
            }

            color = partnerSkillLevels[rowIndex + equipOffset] > 0 ? 16758076 : 16742208;

            String longString = MainCanvas.nameTable[175 + rowIndex + equipOffset];
            int width = screenWidth;
            int nextY;
            if ((nextY = measureWrappedTextHeight(longString, g, originY + panelHeight - 42 + skillDescScroll,
                    panelWidth - 35, 0, originY + panelHeight - 45, 240, 46)) > 43 && skillDescScroll == 0) {
                skillDescScroll = 23;
            } else if (nextY <= 43) {
                skillDescScroll = 0;
            }

            textHeight = drawWrappedText(MainCanvas.nameTable[175 + rowIndex + equipOffset], g, width / 2,
                    originY + panelHeight - 42 + skillDescScroll, panelWidth - 35, color, 8672007, 17, 0,
                    originY + panelHeight - 45, 240, 46);
        }

        MainCanvas.actors[63].draw(0, 10, originX + 88, originY + 43, false, false);

        // In inDetail the cursor marks the A side (y 60) or the B side (y 165). Otherwise it marks
        // rowIndex in the list.
        if (inDetail) {
            MainCanvas.actors[67].draw(0, 10, originX + 23 + MainCanvas.stateFrames % 4 / 2, originY + 60 + (heroListSelected ? 0 : 105),
                    false, false);
        } else {
            MainCanvas.actors[67].draw(0, 8, (screenWidth / 2) + 60 + MainCanvas.stateFrames % 4 / 2,
                    originY + 53 + (rowIndex * 22), false, false);
        }

        // scroll long descriptions upward and wrap around; 0 is skipped since it means "start scrolling"
        if (textHeight > 43) {
            // Moves up 3 per frame. Once the offset reaches -textHeight it jumps to textHeight - textHeight/2 +
            // 8, so a height of 60 wraps to 38.
            skillDescScroll = (skillDescScroll = skillDescScroll - 3 <= -textHeight ? textHeight - (textHeight / 2) + 8 : skillDescScroll - 3) == 0
                    ? -1 : skillDescScroll;
        } else {
            skillDescScroll = 0;
        }

        if (screenState == 3) {
            if (inDetail) {
                // Mask 3 covers both vertical keys (1 and 2). In inDetail they switch lists only
                // when hasPartner; the other mask leaves the selector and clears held keys.
                if (MainCanvas.isKeyPressed(3) && hasPartner) {
                    heroListSelected = !heroListSelected;
                } else if (MainCanvas.isKeyPressed(1048584)) {
                    inDetail = false;
                    MainCanvas.resetKeys();
                }
            } else {
                if (MainCanvas.isKeyPressed(4)) {
                    inDetail = true;
                    rowIndex = 0;
                    equipOffset = 0;
                    skillDescScroll = 0;
                } else if (MainCanvas.isKeyPressed(2)) {
                    // The cursor moves down to row 5, then the window scrolls until rowIndex +
                    // equipOffset reaches 9. equipOffset therefore never exceeds 4.
                    if (rowIndex < 5) {
                        rowIndex++;
                    } else if (rowIndex + equipOffset < 9) {
                        equipOffset++;
                    }
                    skillDescScroll = 0;
                } else if (MainCanvas.isKeyPressed(1)) {
                    if (rowIndex <= 0) {
                        // Same post-decrement trick as the wraps, but clamped: 2 becomes 1 and 0
                        // stays 0.
                        equipOffset = equipOffset-- <= 0 ? 0 : equipOffset--;
                    } else {
                        rowIndex = rowIndex-- <= 0 ? 0 : rowIndex--;
                    }
                    skillDescScroll = 0;
                }
            }

            // Backing out restores the selector position and row/scroll defaults for the next
            // visit.
            if (MainCanvas.isKeyPressed(131072)) {
                screenState = 10;
                inDetail = true;
                rowIndex = 0;
                equipOffset = 0;
                skillDescScroll = 0;
            } else if (MainCanvas.isKeyPressed(1114112)) {
                // Levels 1 to 4 lead to state 13, level 5 or more to state 14. A locked entry (0)
                // leaves the state unchanged.
                if (heroListSelected) {
                    if (heroSkillLevels[rowIndex + equipOffset] > 0 && heroSkillLevels[rowIndex + equipOffset] < 5) {
                        if (heroSkillLevels[rowIndex + equipOffset] < 5) {
                            screenState = 13;
                        } else {
                            screenState = 11;
                        }
                    } else if (heroSkillLevels[rowIndex + equipOffset] >= 5) {
                        screenState = 14;
                    }
                } else {
                    if (partnerSkillLevels[rowIndex + equipOffset] > 0 && partnerSkillLevels[rowIndex + equipOffset] < 5) {
                        if (partnerSkillLevels[rowIndex + equipOffset] < 5) {
                            screenState = 13;
                        } else {
                            screenState = 11;
                        }
                    } else if (partnerSkillLevels[rowIndex + equipOffset] >= 5) {
                        screenState = 14;
                    }
                }
            }
        }
    }

    /**
     * Unlocks every entry whose unlock level the matching side has reached and that is still
     * at 0. Already unlocked entries keep their level. leaderSkill and companionSkill end as the
     * highest newly unlocked index.
     */
    private static void updateUnlocks() {
        for (int i = 0; i < skillUnlockLevels.length; i++) {
            if (Actor.heroLevel >= skillUnlockLevels[i] && heroSkillLevels[i] == 0) {
                heroSkillLevels[i] = 1;
                leaderSkill = i;
                skillLearned = true;
            }

            if (Actor.partnerLevel >= skillUnlockLevels[i] && partnerSkillLevels[i] == 0) {
                partnerSkillLevels[i] = 1;
                companionSkill = i;
                skillLearned = true;
            }
        }
    }

    /**
     * Rebuilds unlocks from the current levels, except when the previous state was 23. Levels above 1
     * are reset to 1 or 0. The announcement flags are cleared afterwards, so the rebuilt unlocks
     * do not show as new.
     */
    static void resetUnlocks() {
        if (MainCanvas.previousState == 23) {
            return;
        }

        for (int i = 0; i < skillUnlockLevels.length; i++) {
            heroSkillLevels[i] = 0;
            partnerSkillLevels[i] = 0;
        }

        updateUnlocks();
        skillLearned = false;
        leaderSkill = 0;
        companionSkill = 0;
    }

    /**
     * Main menu with four fixed entries. The cursor sits at menuRow, and confirm branches on it.
     */
    static void drawMainMenu(Graphics g) {
        drawMainPanel(g);

        int i = 0;
        while (i < 4) {
            MainCanvas.actors[61].draw(0, 1, (screenWidth / 2) - 59, originY + 44 + (i * 45), false, false);
            MainCanvas.actors[63].draw(0, 12, (screenWidth / 2) - 59, originY + 40 + (i * 45), false, false);
            i++;
        }

        MainCanvas.actors[78].draw(0, 1, (screenWidth / 2) - 28, originY + 53, false, false);
        MainCanvas.actors[78].draw(0, 2, (screenWidth / 2) - 28, originY + 98, false, false);
        MainCanvas.actors[78].draw(0, 0, (screenWidth / 2) - 28, originY + 143, false, false);
        MainCanvas.actors[78].draw(0, 3, (screenWidth / 2) - 28, originY + 188, false, false);
        MainCanvas.actors[67].draw(0, 16, (screenWidth / 2) + 40, originY + 60 + (menuRow * 45), false, false);

        if (MainCanvas.isKeyPressed(2)) {
            // Wraps 3 to 0 using the same post-increment pattern as handleMenuInput; the line
            // below wraps 0 to 3.
            menuRow = menuRow++ >= 3 ? 0 : menuRow++;
        } else if (MainCanvas.isKeyPressed(1)) {
            menuRow = menuRow-- <= 0 ? 3 : menuRow--;
        } else {
            if (MainCanvas.isKeyPressed(131072)) {
                // Back switches MainCanvas to state 14 and sets screenState to 10.
                MainCanvas.changeState(14);
                screenState = 10;
            } else if (MainCanvas.isKeyPressed(1114112)) {
                switch (menuRow) {
                    case 0:
                        MainCanvas.changeState(9);
                        break;
                    case 1:
                        shouldContinue = true;
                        MainCanvas.changeState(40);
                        break;
                    case 2:
                        MainCanvas.changeState(41);
                        break;
                    case 3:
                        // Row 3 calls startNewGame and resets the cursor so the menu reopens on
                        // the first entry.
                        startNewGame();
                        menuRow = 0;
                        break;
                }
            }
        }
    }

    /**
     * Save screen logic, run per frame according to subMode.
     */
    static void drawSaveScreen(Graphics g) {
        switch (subMode) {
            case 1:
                // Queries the three slots only once after slotsDirty is set, not every frame. A
                // used slot's record is then loaded once via its one-shot flag, for drawSaveSlots
                // to show.
                if (slotsDirty) {
                    slot1Pending = slot1Used = MainCanvas.loadSaveSlot(1);
                    slot2Pending = slot2Used = MainCanvas.loadSaveSlot(2);
                    slot3Pending = slot3Used = MainCanvas.loadSaveSlot(3);
                    slotsDirty = false;
                }

                if (slot1Pending) {
                    MainCanvas.loadRecord(1);
                    loadSlot1Info();
                    slot1Pending = false;
                }

                if (slot2Pending) {
                    MainCanvas.loadRecord(2);
                    loadSlot2Info();
                    slot2Pending = false;
                }

                if (slot3Pending) {
                    MainCanvas.loadRecord(3);
                    loadSlot3Info();
                    slot3Pending = false;
                }

                drawSaveSlots(g);
                if (MainCanvas.isKeyPressed(5)) {
                    // Mask 5 (1 or 4) moves to the previous slot and mask 10 (2 or 8) to the next,
                    // both wrapping within 1..3.
                    selectedSlot = selectedSlot-- <= 1 ? 3 : selectedSlot--;
                } else {
                    if (MainCanvas.isKeyPressed(10)) {
                        selectedSlot = selectedSlot++ >= 3 ? 1 : selectedSlot++;
                    } else if (MainCanvas.isKeyPressed(1114112)) {
                        // A slot that already holds data needs a second confirmation in subMode 2;
                        // an empty one is written at once.
                        if (MainCanvas.loadSaveSlot(selectedSlot)) {
                            subMode = 2;
                            return;
                        }

                        // Write sequence, repeated in subMode 2 and to be kept in step with it:
                        // capture time and map state, stamp the version, write the data and the
                        // slot record, then reload that record so the slot's summary shows what
                        // was saved.
                        loadCurrentTime();
                        MainCanvas.saveMapState();
                        MainCanvas.saveVersion = 100;
                        MainCanvas.writeSaveData();
                        MainCanvas.writeRecord(selectedSlot);
                        MainCanvas.loadRecord(selectedSlot);
                        switch (selectedSlot) {
                            case 1:
                                loadSlot1Info();
                                break;
                            case 2:
                                loadSlot2Info();
                                break;
                            case 3:
                                loadSlot3Info();
                                break;
                        }
                        // Forces the slot flags to be queried again next frame, so the
                        // just-written slot shows as used.
                        slotsDirty = true;
                        subMode = 1;
                    } else if (MainCanvas.isKeyPressed(131072)) {
                        slotsDirty = true;
                        subMode = 1;
                        // Leaving restores MainCanvas's previous state and resets the screen for the
                        // next visit.
                        MainCanvas.changeState(MainCanvas.previousState);
                    }
                }
                break;
            case 2:
                drawSaveSlots(g);
                clipScreen(g);
                // The confirmation box is drawn over the slot list with message nameTable[210].
                drawFrame(g, 0, 30);
                drawWrappedText(MainCanvas.nameTable[210], g, 120, 140, 140, 4533803, 16777215, 17, 0, 0,
                        240, 320);
                if (MainCanvas.isKeyPressed(1114112)) {
                    loadCurrentTime();
                    MainCanvas.saveMapState();
                    MainCanvas.saveVersion = 100;
                    MainCanvas.writeSaveData();
                    MainCanvas.writeRecord(selectedSlot);
                    MainCanvas.loadRecord(selectedSlot);
                    switch (selectedSlot) {
                        case 1:
                            loadSlot1Info();
                            break;
                        case 2:
                            loadSlot2Info();
                            break;
                        case 3:
                            loadSlot3Info();
                            break;
                    }
                    subMode = 1;
                } else {
                    // Cancel returns to the slot list without writing anything.
                    if (MainCanvas.isKeyPressed(131072)) {
                        subMode = 1;
                    }
                    break;
                }
        }
    }

    /*
     * Draws and drives a set of menu screens: a three-slot save list, a new-game confirmation, an item
     * grid with scrolling descriptions, and a buy screen where a quantity is chosen and gold is spent.
     * All state is kept in static fields shared by every method. The per-frame draw methods also poll
     * keys, so drawing and input handling happen in the same call. Item arrays pack an id in the low
     * byte and a count in the bits above it. compactCells and compactRowCells move entries with a
     * nonzero count to the front. openShop stores a mode and switches to state 19. drawBuySellPrompt then
     * fills cells for that mode and resets the cursors that drawShopScreen uses. drawShopScreen steps
     * through the browse, quantity and result phases held in shopPhase.
     */
    /**
     * Every member is static, so all screens share one copy of this state and no instance is needed to
     * call them.
     */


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
	 * placeholder. For example, with selectedSlot = 2 the row-2 texts are drawn yellow and the
	 * cursor is drawn at originY + slotOffsetY + 60.
	 */
	private static void drawSaveSlots(Graphics g) {
		drawBoardBackground(g);

		MainCanvas.actors[77].draw(0, 5, screenWidth / 2 - 38, originY + 35,
				false, false);
		for (int i = 0; i < 3; i++) {
			MainCanvas.actors[61].draw(0, 0, screenWidth
					/ 2 - 80, originY + slotOffsetY + i * 50, false, false);
		}

		for (int i = 0; i < 3; i++) {
			drawWrappedText(MainCanvas.nameTable[i + 206], g, 57, originY + slotOffsetY
					+ 4 + i * 50, 240,
					(((selectedSlot == i + 1) ? 0xffff00 : 0xffffff)), 4533803,
					Graphics.TOP | Graphics.LEFT, 0, 0, 240, 320);
		}
		for (int i = 0; i < 3; i++) {
			MainCanvas.actors[63].draw(0, 8, screenWidth
					/ 2 - 80, originY + slotOffsetY + i * 50 - 4, false, false);
		}

		if(slot1Used){
			drawWrappedText(
			MainCanvas.infoTable[slot1Data[8]], g, 140, originY + slotOffsetY
					+ 4, 240,
					(((selectedSlot == 1) ? 0xffff00 : 0xffffff)), 4533803,
					Graphics.TOP | Graphics.HCENTER, 0, 0, 240, 320);
		}
		else{
			drawWrappedText("< " + MainCanvas.nameTable[215] + " >", g, 135, originY + slotOffsetY
					+ 4, 240,
					(((selectedSlot == 1) ? 0xffff00 : 0xffffff)), 4533803,
					Graphics.TOP | Graphics.HCENTER, 0, 0, 240, 320);
		}

		if(slot2Used){
			drawWrappedText(
			MainCanvas.infoTable[slot2Data[8]], g, 140, originY + slotOffsetY
			+ 4 + 50, 240,
			(((selectedSlot == 2) ? 0xffff00 : 0xffffff)), 4533803,
			Graphics.TOP | Graphics.HCENTER, 0, 0, 240, 320);
		}
		else{
			drawWrappedText("< " + MainCanvas.nameTable[215] + " >", g, 135, originY + slotOffsetY
					+ 4 + 50, 240,
					(((selectedSlot == 2) ? 0xffff00 : 0xffffff)), 4533803,
					Graphics.TOP | Graphics.HCENTER, 0, 0, 240, 320);
		}

		if(slot3Used){
			drawWrappedText(
			MainCanvas.infoTable[slot3Data[8]], g, 140, originY + slotOffsetY
			+ 4 + 100, 240,
			(((selectedSlot == 3) ? 0xffff00 : 0xffffff)), 4533803,
			Graphics.TOP | Graphics.HCENTER, 0, 0, 240, 320);
		}
		else{
			drawWrappedText("< " + MainCanvas.nameTable[215] + " >", g, 135, originY + slotOffsetY
					+ 4 + 100, 240,
					(((selectedSlot == 3) ? 0xffff00 : 0xffffff)), 4533803,
					Graphics.TOP | Graphics.HCENTER, 0, 0, 240, 320);
		}

		// The numeric line is drawn only for slots that hold data; empty slots show just the
		// centred placeholder.
		if(slot1Used){
			drawWrappedText(MainCanvas.nameTable[144] + ":" + slot1Data[1] + "/"
					+ slot1Data[2] + (slot1Data[3] < 10 ? ":0" : ":")
					+ slot1Data[3] + (slot1Data[4] < 10 ? ":0" : ":")
					+ slot1Data[4], g, 57, originY + slotOffsetY + dateOffsetY,
					400, (((selectedSlot == 1) ? 0xffff00 : 0xffffff)), 4533803,
					Graphics.TOP | Graphics.LEFT, 0, 0, 240, 320);
		}

		if(slot2Used){
			drawWrappedText(MainCanvas.nameTable[144] + ":" + slot2Data[1] + "/"
					+ slot2Data[2] + (slot2Data[3] < 10 ? ":0" : ":")
					+ slot2Data[3] + (slot2Data[4] < 10 ? ":0" : ":")
					+ slot2Data[4], g, 57, originY + slotOffsetY + 50 + dateOffsetY,
					400, (((selectedSlot == 2) ? 0xffff00 : 0xffffff)), 4533803,
					Graphics.TOP | Graphics.LEFT, 0, 0, 240, 320);
		}

		if(slot3Used){
			drawWrappedText(MainCanvas.nameTable[144] + ":" + slot3Data[1] + "/"
					+ slot3Data[2] + (slot3Data[3] < 10 ? ":0" : ":")
					+ slot3Data[3] + (slot3Data[4] < 10 ? ":0" : ":")
					+ slot3Data[4], g, 57, originY + slotOffsetY + 100 + dateOffsetY,
					400, (((selectedSlot == 3) ? 0xffff00 : 0xffffff)), 4533803,
					Graphics.TOP | Graphics.LEFT, 0, 0, 240, 320);
		}

		ImageManagerCursor: {
			MainCanvas.actors[67].draw(0, 16, screenWidth
					/ 2 + 50, originY + slotOffsetY + (selectedSlot - 1)
							* 50 + 10, false, false);
		}
	}

	/**
	 * Redraws the prompt each frame and then checks keys. Key mask 65536 picks loadingTipIndex 108 plus
	 * MainCanvas.randomInt(0, 9), rewinds loadingProgress and goes to state 51. Key mask 131072 returns
	 * to the previous screen state.
	 */
	static void drawNewGameConfirm(Graphics g) {
		g.setClip(0, 0, 240, 320);
		g.setColor(0x000000);
		g.fillRect(0, 0, 240, 320);
		drawWrappedText(MainCanvas.nameTable[225], g, 120, 145, 240, 0xffffff, 0,
				Graphics.TOP | Graphics.HCENTER, 0, 0, 240, 320);
		paintButtons();

		if (MainCanvas.isKeyPressed(65536)) {
			loadingTipIndex = 108 + MainCanvas.randomInt(0, 9);
			loadingProgress = 0;
			MainCanvas.changeState(51);
			return;
		}
		if (MainCanvas.isKeyPressed(131072)) {
			MainCanvas.changeState(MainCanvas.previousState);
		}
	}

	/**
	 * resetGame runs before any new values are set, so the chapter, the scene and isInitialized
	 * are set after the reset. startStage is then called with chapter 1 already in place, and
	 * setDialog(-1) runs last.
	 */
	static void startNewGame() {
		MainCanvas.resetGame();
		loadingTipIndex = 108 + MainCanvas.randomInt(0, 9);
		loadingProgress = 0;
		MainCanvas.changeState(53);
		MainCanvas.renderMode = 1;
		isInitialized = true;
		MainCanvas.clearActors();
		playMusic(-1);
	}

	public static void clipScreen(Graphics g) {
		g.setClip(0, 0, 240, 320);
	}

	// Each cell code keeps the item id in the low byte and the count above it.
	private static void drawCellGrid(Graphics g) {
		for (int i = 0; i < 15; i++) {
			// If the window already starts at the last element, nothing is drawn, not even the
			// description.
			if (i == 0 && (i + gridScroll > cellCodes.length - 1 ? cellCodes.length - 1
					: i + gridScroll) == cellCodes.length - 1) {
				return;
			}

			cellNameIndex = cellCodes[i + gridScroll > cellCodes.length - 1 ? cellCodes.length - 1
					: i + gridScroll] << 1 & 255;

			// items from id 19 on are hidden while a member of role 26 is in the party
			if (hasPartner ? (Actor.hero.state == 26 || Actor.partner.state == 26)
					&& cellNameIndex >= 38 : Actor.hero.state == 26 && cellNameIndex >= 38) {
				break;
			}

			cellIcon = cellCodes[i + gridScroll > cellCodes.length - 1 ? cellCodes.length - 1
					: i + gridScroll] & 255;

			cellItemId = cellCodes[i + gridScroll > cellCodes.length - 1 ? cellCodes.length - 1
					: i + gridScroll] & 255;
			int count = cellCount = cellCodes[i + gridScroll > cellCodes.length - 1 ? cellCodes.length - 1
					: i + gridScroll] >> 8;

			// equipped items are not counted as free stock
			if (cellItemId >= 19 && cellItemId <= 38) {
				for (int k = 0; k < heroEquipment.length; k++) {
					if (heroEquipment[k] != 0 && heroEquipment[k] == cellItemId) {
						cellCount--;
					}

					if (partnerEquipment[k] != 0 && partnerEquipment[k] == cellItemId) {
						cellCount--;
					}
				}
			}

			// Cells whose stored count is zero are skipped, but the loop still moves on to the
			// next index.
			if (count != 0) {
				MainCanvas.actors[68].draw(0, cellIcon, boxX + 18 + i % 5 * cellWidth,
						boxY + 9 + i / 5 * cellHeight, false, false);
				drawSmallNumber(cellCount, 10, boxX + 17 + i % 5 * cellWidth,
						boxY + 19 + i / 5 * cellHeight, 68, g);

				for (int k = 0; k < heroEquipment.length; k++) {
					if ((heroEquipment[k] == cellItemId || partnerEquipment[k] == cellItemId)
							&& cellItemId != 0) {
						// stateFrames % 4 / 2 moves the marker down by 0 or 1 pixel, so it bobs
						// every two frames.
						MainCanvas.actors[67].draw(0, 23, boxX + 21 + i % 5
								* cellWidth, boxY + 11 + i
								/ 5 * cellHeight + MainCanvas.stateFrames % 4 / 2, false,
								false);
					}
				}

			}

			if ((i + gridScroll > cellCodes.length - 1 ? cellCodes.length - 1
					: i + gridScroll) == cellCodes.length - 1)
				break;
		}

		// The index limit of 39 matches the 40 entries that compactCells writes.
		if (gridScroll + cursorIndex <= 39 && cellCodes[gridScroll
				+ cursorIndex] >> 8 != 0) {
			if (hasPartner) {
				if ((Actor.hero.state == 26 || Actor.partner.state == 26)
						&& (cellCodes[gridScroll + cursorIndex] << 1 & 255) >= 38) {
					return;
				}
			} else if (Actor.hero.state == 26
					&& (cellCodes[gridScroll + cursorIndex] << 1 & 255) >= 38) {
				return;
			}

			g.setClip(0, 0, 240, 320);
			// Each item id owns two text entries: nameTable[id * 2] is its name and nameTable[id *
			// 2 + 1] is its description, both clipped to a 45-pixel-high window.
			int totalHeight = measureWrappedTextHeight(MainCanvas.nameTable[(cellCodes[gridScroll + cursorIndex] & 255) << 1], g, boxY + 80 + textScroll,
					240, 0, boxY + 80, 240, 45)
					+ measureWrappedTextHeight(
							MainCanvas.nameTable[((cellCodes[gridScroll + cursorIndex] & 255) << 1) + 1],
							g, boxY + 100 + textScroll, 150, 0, boxY + 80, 240, 45);

			if (totalHeight > 45 && textScroll == 0) {
				textScroll = 0;
			} else if (totalHeight <= 45) {
				textScroll = 0;
			}

			drawWrappedText(
					MainCanvas.nameTable[(cellCodes[gridScroll + cursorIndex] & 255) << 1],
					g, screenWidth / 2, boxY + 82 + textScroll, 240,
					0xff7740, 4533803, Graphics.TOP | Graphics.HCENTER, 0,
					boxY + 80, 240, 45);

			drawWrappedText(
					MainCanvas.nameTable[((cellCodes[gridScroll + cursorIndex] & 255) << 1) + 1],
					g, 120, boxY + 102 + textScroll, 150, 0xffff,
					4533803, Graphics.TOP | Graphics.HCENTER, 0, boxY + 80, 240,
					45);

			// Scrolling starts only after the scrollDelay delay. textScroll then moves up 2
			// pixels per frame and is turned into -1 if it lands on 0. Past -totalHeight it wraps
			// to totalHeight - totalHeight / 2 + 10; for totalHeight 60 it restarts at 40 and
			// counts 40, 38, down to 2, then -1.
			if (totalHeight > 45 && scrollDelay <= 0) {
				if (textScroll > -totalHeight) {
					textScroll -= 2;
					textScroll = textScroll == 0 ? -1 : textScroll;
					return;
				}
				textScroll = totalHeight - totalHeight / 2 + 10;
				return;
			}
			if (scrollDelay-- < 0) {
				scrollDelay = -1;
			}
		}
	}

	/**
	 * Does nothing when coming back from state 23, so existing stock is kept. Otherwise itemSlots
	 * 0 to 38 each get their own index as the id with count 0, except ids 10 to 18, which take
	 * counts from startItemCounts[0] to startItemCounts[8]. For example, index 12 becomes 12 + (startItemCounts[2]
	 * << 8). itemSlots[39] is left unchanged. compactCells then rebuilds cellCodes.
	 */
	static void initCells() {
		if (MainCanvas.previousState == 23) {
			return;
		}

		int b = 0;

		fillItemId = 0;

		while (fillItemId < 39) {
			if (fillItemId >= 10 && fillItemId <= 18)
			{
				MainCanvas.itemSlots[fillItemId] = fillItemId + (startItemCounts[b] << 8);
				b++;
			} else {
				MainCanvas.itemSlots[fillItemId] = fillItemId;
			}
			fillItemId++;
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
				cellCodes[compactIndex] = MainCanvas.itemSlots[i];
				compactIndex++;
			}
		}

		compactIndex = 0;
	}

	/**
	 * mode becomes shopMode; drawBuySellPrompt uses it to pick the heading and, on confirm, the stock
	 * list.
	 */
	static void openShop(int mode) {
		shopChoice = 0;
		shopMode = mode;

		choosingBuyOrSell = true;

		MainCanvas.changeState(19);
	}

	static void drawBuySellPrompt(Graphics g) {
		g.setClip(0, 0, 240, 320);

		drawFrame(g, 0, 17);

		if (shopMode == 0) {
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
				240, (((shopChoice == 0) ? 0xff0000 : 0x000000)), 0xffffff,
				Graphics.TOP | Graphics.HCENTER, 0, 0, 240, 320);
		drawWrappedText(MainCanvas.nameTable[205], g, 120, 177,
				240, (((shopChoice == 1) ? 0xff0000 : 0x000000)), 0xffffff,
				Graphics.TOP | Graphics.HCENTER, 0, 0, 240, 320);

		// With only two options, the key masks 5 and 10 both just switch shopChoice between 0 and 1.
		if (MainCanvas.isKeyPressed(5)) {
			shopChoice = shopChoice <= 0 ? 1 : shopChoice - 1;
			return;
		}
		if (MainCanvas.isKeyPressed(10)) {
			shopChoice = shopChoice > 0 ? 0 : shopChoice + 1;
			return;
		}
		// On confirm, option 0 sets both shop phases to shopMode, while option 1 only rebuilds
		// cellCodes and leaves shopPhase as it was. Both options then fill cells for the mode and
		// reset the window, cursor and quantity.
		if (MainCanvas.isKeyPressed(1114112)) {
			choosingBuyOrSell = false;

			switch (shopChoice) {
			case 0:
				shopReturnPhase = shopMode;
				shopPhase = shopMode;
				break;
			case 1:
				compactCells();
				break;
			}

			screenState = 10;

			cellIndex = 0;
			switch (shopMode) {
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

			gridScroll = gridScroll = 0;
			shopCursor = 0;
			amount = 1;
			return;
		}
		if (MainCanvas.isKeyPressed(131072)) {
			MainCanvas.changeState(MainCanvas.previousState);
		}
	}

	/**
	 * Copies the entries of cells with a positive count into packedCells in order and then copies
	 * packedCells back. Afterwards the two arrays match, the kept entries are at the front, and
	 * packedCount holds how many there are.
	 */
	private static void compactRowCells() {
		for (int i = 0; i < 20; i++) {
			packedCells[i] = 0;
		}

		packedCount = 0;

		for (int i = 0; i < 20; i++) {
			if (cells[i] >> 8 > 0) {
				packedCells[packedCount] = cells[i];
				packedCount++;
			}
		}

		for (int i = 0; i < 20; i++) {
			cells[i] = packedCells[i];
		}

		compactIndex = 0;
	}

	/**
	 * Draws the panels, the cursor and the stock grid. Then, based on shopPhase, it draws a popup
	 * and handles keys for the current phase. The description text and the bought id are read from
	 * packedCells, while the grid and the price are read from cells; the two match after
	 * compactRowCells.
	 */
	static void drawShopScreen(Graphics g) {
		clipScreen(g);
		drawFooter(g);

		MainCanvas.actors[67].draw(0, 2, boxX + 16 + shopCursor % 5
				* cellWidth, boxY + 7 + shopCursor / 5
				* cellHeight, false, false);

		itemList: {
			for (int i = 0; i < 15; i++) {
				if (i == 0 && (i + gridScroll > packedCells.length - 1 ? packedCells.length - 1
						: i + gridScroll) == packedCells.length - 1) {
					break itemList;
				}

				cellNameIndex = cells[i + gridScroll > cells.length - 1 ? cells.length - 1
						: i + gridScroll] << 1 & 255;
				cellIcon = cells[i + gridScroll > cells.length - 1 ? cells.length - 1
						: i + gridScroll] & 255;
				cellCount = cells[i + gridScroll > cells.length - 1 ? cells.length - 1
						: i + gridScroll] >> 8;
				cellItemId = cells[i + gridScroll > cells.length - 1 ? cells.length - 1
						: i + gridScroll] & 255;

				if (cellCount != 0) {
					MainCanvas.actors[68].draw(0, cellIcon, boxX + 18 + i % 5 * cellWidth,
							boxY + 9 + i / 5 * cellHeight, false, false);
				}

				if ((i + gridScroll > cells.length - 1 ? cells.length - 1
						: i + gridScroll) == cells.length - 1)
					break;
			}

			boolean valid = packedCells[gridScroll + shopCursor] >> 8 != 0;

			if (valid) {
				g.setClip(0, 0, 240, 320);

				// The return values of drawWrappedText are added together to give the total text
				// height used for scrolling.
				int textHeight = drawWrappedText(
						MainCanvas.nameTable[(packedCells[gridScroll + shopCursor] & 255) << 1], g,
						screenWidth / 2, boxY + 82 + textScroll, 240,
						0xff7740, 4533803, Graphics.TOP | Graphics.HCENTER, 0,
						boxY + 80, 240, 45)
						+ drawWrappedText(
								MainCanvas.nameTable[((packedCells[gridScroll + shopCursor] & 255) << 1) + 1],
								g, 120, boxY + 102 + textScroll, 150, 0xffff,
								4533803, Graphics.TOP | Graphics.HCENTER, 0,
								boxY + 80, 240, 45);

				// True when the text is taller than the 45-pixel window, which is when scrolling
				// is needed.
				boolean fits = textHeight > 45;

				if (fits && scrollDelay <= 0) {
					if (textScroll > -textHeight) {
						textScroll -= 2;
					} else {
						// After scrolling past the top, the text restarts from textHeight pixels
						// below its home position.
						textScroll = (textHeight );
					}
				} else if (scrollDelay-- < 0) {
					scrollDelay = -1;
				}
			}
		}

		switch (shopPhase) {
		case 2: {
			int selected_idx = cells[gridScroll + shopCursor] & 255;
			// Unit price times quantity; for example, a table value of 15 with amount 4 gives 60.
			totalPrice = MainCanvas.itemPrices[selected_idx] * amount;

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

			drawNumber(totalPrice, 69, originX + (400 >> 2),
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

			drawWrappedText(MainCanvas.nameTable[(cells[gridScroll + shopCursor] & 255) << 1]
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

		switch (shopPhase) {
		case 0:
		case 1:
			// Up moves the cursor one row up. From the top row it shifts the window back 5 entries
			// instead, but never below 0.
			if (MainCanvas.isKeyPressed(1)) {
				if (shopCursor <= 4) {
					gridScroll = gridScroll - 5 < 0 ? gridScroll
							: gridScroll - 5;
				} else {
					shopCursor = shopCursor - 4 - 1 < 0 ? shopCursor : shopCursor
							- 4 - 1;
				}

				textScroll = 0;
				scrollDelay = 12;
				return;
			}
			if (MainCanvas.isKeyPressed(131072)) {
				textScroll = 0;

				compactCells();

				scrollDelay = 12;

				MainCanvas.changeState(MainCanvas.previousState);
				return;
			}
			// Right wraps 14 back to 10 and, on cell 14, advances the window by 5 only while the
			// result stays at most 6. In practice the window is either 0 or 5.
			if (MainCanvas.isKeyPressed(8)) {
				if (shopCursor == 14) {
					gridScroll = gridScroll + 5 > 6 ? gridScroll
							: gridScroll + 5;
				}
				shopCursor = shopCursor >= 14 ? 10 : shopCursor + 1;
				textScroll = 0;
				scrollDelay = 12;
				return;
			}
			// Left wraps 0 to 4 and, on cell 0, moves the window back 5 when possible.
			if (MainCanvas.isKeyPressed(4)) {
				if (shopCursor == 0) {
					gridScroll = gridScroll - 5 < 0 ? gridScroll
							: gridScroll - 5;
				}
				shopCursor = shopCursor <= 0 ? 4 : shopCursor - 1;
				textScroll = 0;
				scrollDelay = 12;
				return;
			}
			// Down moves the cursor one row down. From the bottom row it advances the window
			// instead, under the same limit of 6.
			if (MainCanvas.isKeyPressed(2)) {
				if (shopCursor > 9) {
					gridScroll = gridScroll + 5 > 6 ? gridScroll
							: gridScroll + 5;
				} else {
					shopCursor = shopCursor + 4 + 1 > 14 ? shopCursor : shopCursor + 4 + 1;
				}
				textScroll = 0;
				scrollDelay = 12;
				return;
			}
			// Only a cell with a positive count opens the quantity popup.
			if (MainCanvas.isKeyPressed(1114112)) {
				int itemType = cells[gridScroll + shopCursor] >> 8;
				if (itemType <= 0)
					return;

				shopPhase = 2;
				return;
			}
			break;
		case 2:
			if (MainCanvas.isKeyPressed(4)) {
				amount = amount <= 1 ? 99 : amount - 1;
				return;
			}
			if (MainCanvas.isKeyPressed(8)) {
				amount = amount >= 99 ? 1 : amount + 1;
				return;
			}
			if (MainCanvas.isKeyPressed(1)) {
				// Up adds 10, but a result of 99 or more drops to the units digit: 93 becomes 3
				// and 89 becomes 9; 90 becomes 10, as 0 is no amount.
				amount = amount + 10 >= 99 ? (amount % 10 == 0 ? 10 : amount % 10) : amount + 10;
				return;
			}
			if (MainCanvas.isKeyPressed(2)) {
				// Down subtracts 10 and adds 90 on underflow, so 5 becomes 95; 10 becomes 90.
				amount = amount - 10 < 0 ? amount + 90 : amount == 10 ? 90 : amount - 10;
				return;
			}
			if (MainCanvas.isKeyPressed(1114112)) {
				// The price is taken only when gold covers it; otherwise phase 4 shows the message
				// and gold stays unchanged.
				if (coins >= totalPrice) {
					coins -= totalPrice;
					shopPhase = 3;
					return;
				}
				shopPhase = 4;
				return;
			}
			if (MainCanvas.isKeyPressed(131072)) {
				shopPhase = shopReturnPhase;
				return;
			}
			break;
		case 3:
			if (MainCanvas.anyKeyPressed()) {
				shopPhase = shopReturnPhase;

				// itemSlots is indexed directly by item id, because initCells stores id i at index
				// i. The bought quantity is added to the count bits above the low byte.
				int itemId = packedCells[gridScroll + shopCursor] & 255;
				MainCanvas.itemSlots[itemId] = MainCanvas.itemSlots[itemId]
						+ (amount << 8);

				amount = 1;
				return;
			}
			break;
		case 4:
			if (MainCanvas.anyKeyPressed()) {
				shopPhase = shopReturnPhase;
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
		drawCellMenu(g);
	}

    /*
     * Runs an inventory screen that works on shared static state. drawSellScreen is called once per
     * frame: it first draws whatever the mode in sellMode calls for, then reads the keys for that mode,
     * so a key press changes what is drawn on the next call. In the grid mode a cursor moves over a
     * 5-by-3 window of cellCodes whose first cell is gridScroll. Confirming opens a quantity
     * picker; confirming again credits coins and shows a result, and the next key removes the sold
     * count from MainCanvas.itemSlots. drawItemUsePanel instead applies the item under the cursor to the player
     * or the partner through applyCell, which changes points, heroItemBoosts or partnerItemBoosts, consumes the
     * item and refreshes the open windows.
     */


    /**
     * Drawing comes before input because mode 1 computes totalPrice while drawing, and the
     * confirm key in the same call credits exactly that displayed total.
     */
    static void drawSellScreen(Graphics g) {
        clipScreen(g);
        drawFooter(g);
        switch (sellMode) {
            case 0:
                drawCursor();
                drawCellGrid(g);
                break;
            case 1:
                drawCellGrid(g);
                // The low byte of the selected cell is the item id used to index itemPrices.
                int itemCode = cellCodes[gridScroll + cursorIndex] & 0xFF;
                // The sale price is half the list price, and the division happens before the
                // multiply: a price of 15 with amount 4 gives 15 / 2 * 4 = 28.
                int result = MainCanvas.itemPrices[itemCode] / 2 * amount;
                totalPrice = result;
                // Widen the clip to the full 240-by-240 area before the picker panel is drawn over
                // the grid.
                g.setClip(0, 0, 240, 240);
                // Six columns 21 pixels apart by four rows 16 pixels apart of frame 0 tiles form
                // the panel background; the same loop is repeated for every popup.
                for (int p = 0; p < 6; p++) {
                    for (int row = 0; row < 4; row++) {
                        MainCanvas.actors[63].draw(0, 0, originX + 46 + p * 21, originY + 97 + (row << 4), false, false);
                    }
                }
                MainCanvas.actors[63].draw(0, 3, boxX, boxY, false, false);
                drawWrappedText(MainCanvas.nameTable[242], g, 120, originY + 115, 240, 16742208, 4533803,
                    65, 0, 0, 240, 320);
                MainCanvas.actors[67].draw(0, 8, originX + 60, originY + 125, false, false);
                MainCanvas.actors[67].draw(0, 10, originX + 126, originY + 125, false, false);
                // The quantity is drawn between the two arrow frames, with the total below it.
                drawNumber(amount, 86, originX + 100, originY + 125, 65, g);
                MainCanvas.actors[67].draw(0, 27, boxX + 25, originY + 145, false, false);
                drawNumber(totalPrice, 69, originX + 100, originY + 150, 65, g);
                break;
            case 2:
                drawCellGrid(g);
                // The result line is text 78, then X, then the credited total.
                String d = (new StringBuffer()).append(MainCanvas.nameTable[78]).append("X")
                    .append(totalPrice).toString();
                for (int p = 0; p < 6; p++) {
                    for (int row = 0; row < 4; row++) {
                        MainCanvas.actors[63].draw(0, 0, originX + 46 + p * 21, originY + 97 + (row << 4), false, false);
                    }
                }
                MainCanvas.actors[63].draw(0, 3, boxX, boxY, false, false);
                drawWrappedText(d, g, 120, originY + 130, 240, 65280, 4533803,
                    65, 0, 0, 240, 320);
                break;
            case 3:
                // Mode 3 shows the in-use notice alone, with no grid behind it. It is reached when
                // equipped copies account for the item's whole count.
                drawInUseNotice(g);
                break;
            default:
                break;
        }
        // Input is handled after drawing, so any mode change made here first shows on the next
        // frame.
        switch (sellMode) {
            case 0:
                // Key 1 moves up. From the top row (indexes 0 to 4) the window scrolls back five
                // cells, stopping at 0; from any other row the cursor moves up one row.
                if ((MainCanvas.isKeyPressed(1))) {
                    if (cursorIndex <= 4) {
                        gridScroll = (gridScroll - 5) < 0 ? gridScroll
                            : (gridScroll - 5);
                    } else {
                        cursorIndex = (cursorIndex - 4 - 1) < 0 ? cursorIndex
                            : (cursorIndex - 4 - 1);
                    }
                    // Every cursor move resets textScroll to 0 and scrollDelay to 12.
                    textScroll = 0;
                    scrollDelay = 12;
                } else if ((MainCanvas.isKeyPressed(131072))) {
                    // Key 131072 leaves the screen for MainCanvas.previousState and refreshes the
                    // windows.
                    MainCanvas.changeState(MainCanvas.previousState);
                    refreshQuests();
                } else if ((MainCanvas.isKeyPressed(8))) {
                    // Key 8 moves right in reading order. At the last cell, 14, the window scrolls
                    // down five cells (up to 25) and the cursor wraps to 10, the start of the
                    // bottom row. Example: index 14 at offset 20 becomes index 10 at offset 25,
                    // which shows cells 35 to 39.
                    if (cursorIndex == 14) {
                        gridScroll = (gridScroll + 5) > 25
                            ? gridScroll
                            : (gridScroll + 5);
                    }
                    if ((cursorIndex >= 14)) {
                        cursorIndex = 10;
                    } else {
                        cursorIndex++;
                    }
                    textScroll = 0;
                    scrollDelay = 12;
                } else if ((MainCanvas.isKeyPressed(4))) {
                    // Key 4 moves left in reading order. From cell 0 the window scrolls up five
                    // cells when it can, and the cursor wraps to 4, the end of the top row.
                    if (cursorIndex == 0) {
                        gridScroll = (gridScroll - 5) < 0 ? gridScroll
                            : (gridScroll - 5);
                    }
                    if ((cursorIndex <= 0)) {
                        cursorIndex = 4;
                    } else {
                        cursorIndex--;
                    }
                    textScroll = 0;
                    scrollDelay = 12;
                } else if ((MainCanvas.isKeyPressed(2))) {
                    // Key 2 moves down a row while the cursor is in the top row or the window is
                    // at its last offset, 25, stopping at index 14. From a lower row it scrolls
                    // the window down instead: index 7 at offset 0 scrolls to offset 5 and stays
                    // at 7.
                    if (!(cursorIndex > 4 && gridScroll != 25)) {
                        cursorIndex = (cursorIndex + 4 + 1) > 14
                            ? cursorIndex
                            : (cursorIndex + 4 + 1);
                    } else {
                        gridScroll = (gridScroll + 5) > 25
                            ? gridScroll
                            : (gridScroll + 5);
                    }
                    textScroll = 0;
                    scrollDelay = 12;
                } else if ((MainCanvas.isKeyPressed(1114112))) {
                    // Confirm (key 1114112) acts only on cells 0 to 39, the most the window can
                    // reach.
                    if (!((gridScroll + cursorIndex) > 39)) {
                        sellableCount = 0;
                        // Start from the stored count in the upper bits, then subtract one for
                        // each equipped slot that holds this item id.
                        sellableCount = cellCodes[gridScroll + cursorIndex] >> 8;
                        // Items held in either equipped slot cannot be sold.
                        for (int index = 0; index < heroEquipment.length; index++) {
                            if (((cellCodes[gridScroll + cursorIndex] & 0xFF) == heroEquipment[index] && heroEquipment[index] != 0)
                                || ((cellCodes[gridScroll + cursorIndex] & 0xFF) == partnerEquipment[index] && partnerEquipment[index] != 0)) {
                                if (((cellCodes[gridScroll + cursorIndex] & 0xFF) == heroEquipment[index] && heroEquipment[index] != 0)) {
                                    sellableCount--;
                                }
                                if (((cellCodes[gridScroll + cursorIndex] & 0xFF) == partnerEquipment[index] && partnerEquipment[index] != 0)) {
                                    sellableCount--;
                                }
                                // If equipped copies use up the whole count, switch to mode 3
                                // instead of the picker and stop for this frame. Example: a count
                                // of 1 with the item in heroEquipment gives 0, so mode 3.
                                if (sellableCount <= 0) {
                                    sellMode = 3;
                                    return;
                                }
                            }
                        }
                        // The picker opens only when the stored count is positive; sellableCount may be
                        // lower than that count when copies are equipped.
                        if (!((gridScroll + cursorIndex) > 80) && !(cellCodes[gridScroll + cursorIndex] >> 8 <= 0)) {
                            sellMode = 1;
                        }
                    }
                }
                break;
            case 1:
                // Key 131072 in the picker cancels back to the grid and leaves amount unchanged.
                if ((MainCanvas.isKeyPressed(131072))) {
                    sellMode = 0;
                } else if ((MainCanvas.isKeyPressed(4))) {
                    // Left lowers amount by one, wrapping from 1 to 99, then clamps it to sellableCount:
                    // with sellableCount 5, an amount of 1 becomes 99 and then 5.
                    if ((amount <= 1)) {
                        amount = 99;
                    } else {
                        amount--;
                    }
                    if (amount > sellableCount) {
                        amount = sellableCount;
                    }
                } else if ((MainCanvas.isKeyPressed(8))) {
                    // Right raises amount by one, wrapping from 99 to 1; going past sellableCount also
                    // drops it back to 1.
                    if ((amount >= 99)) {
                        amount = 1;
                    } else {
                        amount++;
                    }
                    if (amount > sellableCount) {
                        amount = 1;
                    }
                } else if ((MainCanvas.isKeyPressed(1))) {
                    // Up adds ten. A sum of 99 or more keeps only its last digit, so 95 becomes 5
                    // and 90 becomes 10, and a result above sellableCount restarts at 1.
                    if ((amount + 10) >= 99) {
                        amount = amount % 10 == 0 ? 10 : (amount + 10) % 10;
                    } else {
                        amount += 10;
                    }
                    if (amount > sellableCount) {
                        amount = 1;
                    }
                } else if ((MainCanvas.isKeyPressed(2))) {
                    // Down subtracts ten, but a negative result adds 90 instead, so 3 becomes 93,
                    // and 10 becomes 90. The result is then clamped to sellableCount.
                    if ((amount - 10) < 0) {
                        amount = amount + 90;
                    } else if (amount == 10) {
                        amount = 90;
                    } else {
                        amount += -10;
                    }
                    if (amount > sellableCount) {
                        amount = sellableCount;
                    }
                } else if ((MainCanvas.isKeyPressed(1114112))) {
                    // Confirm moves to the result mode and credits the total computed above in
                    // this same call. The stock is taken away only when the result is dismissed.
                    if (sellableCount >= amount) {
                        sellMode = 2;
                        coins += totalPrice;
                    }
                }
                break;
            case 2:
                if (MainCanvas.anyKeyPressed()) {
                    sellMode = 0;
                    // The sold count is subtracted from the upper bits of the matching
                    // MainCanvas.itemSlots entry, leaving the item id in the low byte. Example: an entry
                    // of 5<<8 | id with amount 2 leaves 3<<8 | id. This reads the cell before
                    // compactCells runs.
                    MainCanvas.itemSlots[findSlot(cellCodes[gridScroll
                        + cursorIndex] & 0xFF)] = MainCanvas.itemSlots[findSlot(cellCodes[gridScroll + cursorIndex] & 0xFF)]
                        - (amount << 8);
                    // Reset the picker, and return the cursor and the window to the first cell
                    // after compaction.
                    amount = 1;
                    compactCells();
                    cursorIndex = 0;
                    gridScroll = 0;
                }
                break;
            case 3:
                if (MainCanvas.anyKeyPressed()) {
                    sellMode = 0;
                }
                // amount is set back to 1 on every frame of mode 3, not only when the notice
                // closes.
                amount = 1;
                break;
            default:
                break;
        }
    }

    /**
     * Draws the in-use notice, texts[197], on the same tiled panel as the picker; drawSellScreen
     * calls it in mode 3.
     */
    private static void drawInUseNotice(Graphics g) {
        for (int p = 0; p < 6; p++) {
            for (int ix = 0; ix < 4; ix++) {
                MainCanvas.actors[63].draw(0, 0, originX + 46 + p * 21, originY + 97 + (ix << 4), false, false);
            }
        }
        MainCanvas.actors[63].draw(0, 3, boxX, boxY, false, false);
        drawWrappedText(MainCanvas.nameTable[197], g, 120, originY + 130, 120, 65280, 4533803,
            65, 0, 0, 240, 320);
    }

    /**
     * Draws the item-use panel and handles its keys in the same call: confirm applies the item
     * under the cursor, cancel closes the panel, and left or right chooses the target.
     */
    private static void drawItemUsePanel(Graphics g) {
        for (int p = 0; p < 6; p++) {
            for (int ix = 0; ix < 4; ix++) {
                MainCanvas.actors[63].draw(0, 0, originX + 46 + p * 21, originY + 97 + (ix << 4), false, false);
            }
        }
        // Item ids 19 and above get text 192; all others get text 191.
        drawWrappedText(MainCanvas.nameTable[((cellCodes[gridScroll + cursorIndex] & 0xFF) >= 19)
            ? 192
            : 191], g, 120, originY + 125, 110, 16742208, 4533803,
            65, 0, 0, 240, 320);
        MainCanvas.actors[63].draw(0, 3, boxX, boxY, false, false);
        // When hasPartner is set, a marker bobs one pixel every two ticks (tick % 4 / 2 is 0 or
        // 1) beside the chosen side: at the left box for the player, at the right panel edge for
        // the partner.
        if (hasPartner) {
            if (activeSide == 0) {
                MainCanvas.actors[67].draw(0, 11, boxX + 5,
                    originY + 70 + MainCanvas.stateFrames % 4 / 2, false, false);
            } else {
                MainCanvas.actors[67].draw(0, 11, originX + panelWidth - 33,
                    originY + 70 + MainCanvas.stateFrames % 4 / 2, false, false);
            }
        }
        boolean switchSide;
        if ((MainCanvas.isKeyPressed(1114112))) {
            // Apply the selected item to the active actor.
            applyCell(cellCodes[gridScroll + cursorIndex] & 0xFF);
            // applyCell reads activeSide to pick the target, so activeSide is reset only after the
            // item has been applied. screenState 17 and 19 are kept; any other value returns to 1.
            if ((screenState != 17) && (screenState != 19)) {
                screenState = 1;
            }
            activeSide = 0;
            // In game mode 2, whichever of player or partner is in state 26 (the player is checked
            // first) gets action 25 for item ids 10 to 18, the range isSpecialCell tests, and
            // action 1 for anything else.
            if (MainCanvas.renderMode == 2) {
                itemUseAllowed = false;
                if (Actor.hero.state == 26) {
                    if (((cellCodes[gridScroll
                        + cursorIndex] & 0xFF) >= 10)
                        && ((cellCodes[gridScroll
                            + cursorIndex] & 0xFF) <= 18)) {
                        Actor.hero.setAction(25, 0, 0, 0);
                    } else {
                        Actor.hero.setAction(1, 0, 0, 0);
                    }
                } else if (Actor.partner.state == 26) {
                    if (((cellCodes[gridScroll
                        + cursorIndex] & 0xFF) >= 10)
                        && ((cellCodes[gridScroll
                            + cursorIndex] & 0xFF) <= 18)) {
                        Actor.partner.setAction(25, 0, 0, 0);
                    } else {
                        Actor.partner.setAction(1, 0, 0, 0);
                    }
                }
                // If tutorialActive is set on page 5, advance to page 6, clear menuScroll and leave
                // at once.
                if (tutorialActive && tutorialStep == 5) {
                    tutorialStep = 6;
                    menuScroll = 0;
                    return;
                }
            }
        } else if ((MainCanvas.isKeyPressed(131072))) {
            screenState = 1;
            activeSide = 0;
        } else if (MainCanvas.isKeyPressed(12)) {
            // Key 12 switches between player and partner only when hasPartner is set; otherwise
            // the key is ignored.
            switchSide = !hasPartner;
            if (switchSide) {
                return;
            }

            if (activeSide == 0) {
                switchSide = true;
            } else {
                switchSide = false;
            }

            activeSide = (switchSide) ? 1 : 0;
        }
    }

    /**
     * True when the item id under the cursor lies between 10 and 18 inclusive.
     */
    static boolean isSpecialCell() {
        if (((cellCodes[gridScroll
            + cursorIndex] & 0xFF) >= 10)
            && ((cellCodes[gridScroll
                + cursorIndex] & 0xFF) <= 18)) {
            return true;
        }
        return false;
    }

    /**
     * Goes through applyCell, so besides returning the restored amount it really uses the item,
     * changing the target and the inventory.
     */
    static int getCurrentCellEffect() {
        return applyCell(cellCodes[gridScroll + cursorIndex] & 0xFF);
    }

    /**
     * Applies one item to the actor chosen by activeSide and returns the gain in points[0]
     * (points[1] for type 1). itemData[itemId * 7] is the type; entries +1 and +2 hold a
     * tenths-of-maximum share and a flat bonus. It returns 0 at once, changing nothing, when the
     * held count is zero or less.
     */
    private static int applyCell(int itemId) {
        int restored = 0;
        if ((MainCanvas.itemSlots[findSlot(itemId)] >> 8) <= 0) {
            return 0;
        } else {
            // Types 0 to 8 share one labelled block so the target check runs once. Breaking out of
            // that block skips consumeItem, so the item is kept.
            switch (MainCanvas.itemData[itemId * 7]) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                    apply:
                    {
                        // A target with no points left only takes type 8 items.
                        if (activeSide == 0) {
                            // When blocked, the item stays and the method returns 0, though
                            // compactCells and refreshQuests still run.
                            if (Actor.hero.current[0] == 0
                                && MainCanvas.itemData[itemId * 7] != 8) {
                                break apply;
                            }
                        } else if (Actor.partner.current[0] == 0
                            && MainCanvas.itemData[itemId * 7] != 8) {
                            break apply;
                        }

                        switch (MainCanvas.itemData[itemId * 7]) {
                            case 0:
                                if (activeSide == 0) {
                                    // The gain is maxPoints / 10 times the tenths value plus the
                                    // flat value, with the division first, and restored is cut to
                                    // the room left. Example: max 250, tenths 3, flat 20 gives 25
                                    // * 3 + 20 = 95; from 200 points restored is 50 and points end
                                    // at 250.
                                    restored = Actor.hero.maximum[0] / 10
                                        * MainCanvas.itemData[itemId * 7 + 1]
                                        + MainCanvas.itemData[itemId * 7 + 2];
                                    if (Actor.hero.current[0] + restored > Actor.hero.maximum[0]) {
                                        restored = Actor.hero.maximum[0]
                                            - Actor.hero.current[0];
                                    }

                                    // The points are raised by the same two terms and then capped
                                    // at the maximum.
                                    Actor.hero.current[0] += Actor.hero.maximum[0]
                                        / 10 * MainCanvas.itemData[itemId * 7 + 1];
                                    Actor.hero.current[0] += MainCanvas.itemData[itemId * 7
                                        + 2];
                                    Actor.hero.current[0] = (Actor.hero.current[0] > Actor.hero.maximum[0])
                                        ? Actor.hero.maximum[0]
                                        : Actor.hero.current[0];
                                } else {
                                    restored = Actor.partner.maximum[0] / 10
                                        * MainCanvas.itemData[itemId * 7 + 1]
                                        + MainCanvas.itemData[itemId * 7 + 2];
                                    if (Actor.partner.current[0] + restored > Actor.partner.maximum[0]) {
                                        restored = Actor.partner.maximum[0]
                                            - Actor.partner.current[0];
                                    }

                                    Actor.partner.current[0] += Actor.partner.maximum[0]
                                        / 10 * MainCanvas.itemData[itemId * 7 + 1];
                                    Actor.partner.current[0] += MainCanvas.itemData[itemId * 7
                                        + 2];
                                    Actor.partner.current[0] = (Actor.partner.current[0] > Actor.partner.maximum[0])
                                        ? Actor.partner.maximum[0]
                                        : Actor.partner.current[0];
                                }
                                break;
                            case 1:
                                if (activeSide == 0) {
                                    restored = Actor.hero.maximum[1] / 10
                                        * MainCanvas.itemData[itemId * 7 + 1]
                                        + MainCanvas.itemData[itemId * 7 + 2];
                                    if (Actor.hero.current[1] + restored > Actor.hero.maximum[1]) {
                                        restored = Actor.hero.maximum[1]
                                            - Actor.hero.current[1];
                                    }

                                    Actor.hero.current[1] += Actor.hero.maximum[1]
                                        / 10 * MainCanvas.itemData[itemId * 7 + 1];
                                    Actor.hero.current[1] += MainCanvas.itemData[itemId * 7
                                        + 2];
                                    Actor.hero.current[1] = (Actor.hero.current[1] > Actor.hero.maximum[1])
                                        ? Actor.hero.maximum[1]
                                        : Actor.hero.current[1];
                                } else {
                                    restored = Actor.partner.maximum[1] / 10
                                        * MainCanvas.itemData[itemId * 7 + 1]
                                        + MainCanvas.itemData[itemId * 7 + 2];
                                    if (Actor.partner.current[1] + restored > Actor.partner.maximum[1]) {
                                        restored = Actor.partner.maximum[1]
                                            - Actor.partner.current[1];
                                    }

                                    Actor.partner.current[1] += Actor.partner.maximum[1]
                                        / 10 * MainCanvas.itemData[itemId * 7 + 1];
                                    Actor.partner.current[1] += MainCanvas.itemData[itemId * 7
                                        + 2];
                                    Actor.partner.current[1] = (Actor.partner.current[1] > Actor.partner.maximum[1])
                                        ? Actor.partner.maximum[1]
                                        : Actor.partner.current[1];
                                }
                                break;
                            case 2:
                                // Type 2 raises both points[0] and points[1] by the same formula,
                                // each capped at its own maximum, while restored reports only the
                                // points[0] gain.
                                if (activeSide == 0) {
                                    restored = Actor.hero.maximum[0] / 10
                                        * MainCanvas.itemData[itemId * 7 + 1]
                                        + MainCanvas.itemData[itemId * 7 + 2];
                                    if (Actor.hero.current[0] + restored > Actor.hero.maximum[0]) {
                                        restored = Actor.hero.maximum[0]
                                            - Actor.hero.current[0];
                                    }

                                    Actor.hero.current[0] += Actor.hero.maximum[0]
                                        / 10 * MainCanvas.itemData[itemId * 7 + 1];
                                    Actor.hero.current[0] += MainCanvas.itemData[itemId * 7
                                        + 2];
                                    Actor.hero.current[1] += Actor.hero.maximum[1]
                                        / 10 * MainCanvas.itemData[itemId * 7 + 1];
                                    Actor.hero.current[1] += MainCanvas.itemData[itemId * 7
                                        + 2];
                                    Actor.hero.current[0] = (Actor.hero.current[0] > Actor.hero.maximum[0])
                                        ? Actor.hero.maximum[0]
                                        : Actor.hero.current[0];
                                    Actor.hero.current[1] = (Actor.hero.current[1] > Actor.hero.maximum[1])
                                        ? Actor.hero.maximum[1]
                                        : Actor.hero.current[1];
                                } else {
                                    restored = Actor.partner.maximum[0] / 10
                                        * MainCanvas.itemData[itemId * 7 + 1]
                                        + MainCanvas.itemData[itemId * 7 + 2];
                                    if (Actor.partner.current[0] + restored > Actor.partner.maximum[0]) {
                                        restored = Actor.partner.maximum[0]
                                            - Actor.partner.current[0];
                                    }

                                    Actor.partner.current[0] += Actor.partner.maximum[0]
                                        / 10 * MainCanvas.itemData[itemId * 7 + 1];
                                    Actor.partner.current[0] += MainCanvas.itemData[itemId * 7
                                        + 2];
                                    Actor.partner.current[1] += Actor.partner.maximum[1]
                                        / 10 * MainCanvas.itemData[itemId * 7 + 1];
                                    Actor.partner.current[1] += MainCanvas.itemData[itemId * 7
                                        + 2];
                                    Actor.partner.current[0] = (Actor.partner.current[0] > Actor.partner.maximum[0])
                                        ? Actor.partner.maximum[0]
                                        : Actor.partner.current[0];
                                    Actor.partner.current[1] = (Actor.partner.current[1] > Actor.partner.maximum[1])
                                        ? Actor.partner.maximum[1]
                                        : Actor.partner.current[1];
                                }
                                break;
                            case 3:
                                if (activeSide == 0) {
                                    // Types 3 to 7 each raise one counter, at index type minus 3,
                                    // in heroItemBoosts for the player or partnerItemBoosts for the partner,
                                    // then refresh that side's stats.
                                    heroItemBoosts[0]++;
                                    updateHeroStats();
                                } else {
                                    partnerItemBoosts[0]++;
                                    updatePartnerStats();
                                }
                                break;
                            case 4:
                                if (activeSide == 0) {
                                    heroItemBoosts[1]++;
                                    updateHeroStats();
                                } else {
                                    partnerItemBoosts[1]++;
                                    updatePartnerStats();
                                }
                                break;
                            case 5:
                                if (activeSide == 0) {
                                    heroItemBoosts[2]++;
                                    updateHeroStats();
                                } else {
                                    partnerItemBoosts[2]++;
                                    updatePartnerStats();
                                }
                                break;
                            case 6:
                                if (activeSide == 0) {
                                    heroItemBoosts[3]++;
                                    updateHeroStats();
                                } else {
                                    partnerItemBoosts[3]++;
                                    updatePartnerStats();
                                }
                                break;
                            case 7:
                                if (activeSide == 0) {
                                    heroItemBoosts[4]++;
                                    updateHeroStats();
                                } else {
                                    partnerItemBoosts[4]++;
                                    updatePartnerStats();
                                }
                                break;
                            case 8:
                                if (activeSide == 0) {
                                    // Type 8 is the only type allowed at zero points[0]. It sets
                                    // action 24 when the player is in state 7 (the partner in
                                    // state 8) and restores the tenths share without the flat
                                    // bonus. Here restored is the full share, not cut to the room
                                    // left.
                                    if (Actor.hero.state == 7) {
                                        Actor.hero.setAction(24, 0, 0, 0);
                                    }

                                    restored = Actor.hero.maximum[0] / 10
                                        * MainCanvas.itemData[itemId * 7 + 1];
                                    Actor.hero.current[0] += Actor.hero.maximum[0]
                                        / 10 * MainCanvas.itemData[itemId * 7 + 1];
                                    Actor.hero.current[0] = (Actor.hero.current[0] > Actor.hero.maximum[0])
                                        ? Actor.hero.maximum[0]
                                        : Actor.hero.current[0];
                                } else {
                                    if (Actor.partner.state == 8) {
                                        Actor.partner.setAction(24, 0, 0, 0);
                                    }

                                    restored = Actor.partner.maximum[0] / 10
                                        * MainCanvas.itemData[itemId * 7 + 1];
                                    Actor.partner.current[0] += Actor.partner.maximum[0]
                                        / 10 * MainCanvas.itemData[itemId * 7 + 1];
                                    Actor.partner.current[0] = (Actor.partner.current[0] > Actor.partner.maximum[0])
                                        ? Actor.partner.maximum[0]
                                        : Actor.partner.current[0];
                                }
                                break;
                            default:
                                break;
                        }
                        // Reached only when the target check passed; removes one of the item.
                        decrementCount(itemId);
                    }
                    break;
                case 9:
                    if (activeSide == 0) {
                        // Type 9 clears every effect slot listed in Actor.curableEffects on the
                        // target, then consumes the item.
                        for (int index = 0; index < Actor.curableEffects.length; index++) {
                            Actor.hero.statuses[Actor.curableEffects[index]] = 0;
                        }
                    } else {
                        for (int index = 0; index < Actor.curableEffects.length; index++) {
                            Actor.partner.statuses[Actor.curableEffects[index]] = 0;
                        }
                    }

                    decrementCount(itemId);
                    break;
                case 11:
                case 12:
                case 13:
                case 14:
                    // Types 11 to 14 go to useSpecialItem. Type 10 and unknown types do nothing,
                    // but still run the refresh below.
                    equipItem(itemId);
                    break;
                default:
                    break;
            }

            // compactCells and refreshQuests run after every branch, even when nothing was used.
            compactCells();
            refreshQuests();
            return restored;
        }
    }

    /**
     * Refreshes the UI after inventory changes. The current event is advanced only when it is type
     * 4 at step 2; then each non-null entry among the first eight MainCanvas.activeQuests is updated.
     */
    private static void refreshQuests() {
        if (MainCanvas.mainQuest != null && MainCanvas.mainQuest.state == 4 && MainCanvas.mainQuest.getStatus() == 2) {
            MainCanvas.mainQuest.revalidate();
        }
        for (int index = 0; index < 8; index++) {
            if (MainCanvas.activeQuests[index] != null) {
                MainCanvas.activeQuests[index].revalidate();
            }
        }
    }

    /*
     * Runs an equipment screen, a location-picking side panel, a red border with a white flash, and a
     * pay-to-continue prompt, all from static state. Equipping goes through equipItem: it checks the
     * count held, the other side's loadout and a tier level, adds the item's six bonuses to
     * heroStatBonus or partnerStatBonus, and records the id in heroEquipment or partnerEquipment. When the slot is already
     * occupied, unequipItem removes the old item's bonuses and re-enters equipItem. drawSidePanel,
     * drawFlashAndBorder and drawConfirmPrompt are per-frame draw-and-input routines that read held keys,
     * change static fields, and may call MainCanvas.changeState or MapCursor.moveTo. setFlashFrames and
     * restartBorder arm the flash and border, and repeated drawFlashAndBorder calls then play them out.
     */


    // Equips item n on the active side; an occupied slot is emptied first and the call repeated.
    private static void equipItem(final int n) {
        // itemData holds seven ints per item id: entry 0 is the category switched on here (11 to
        // 14), and entries 1 to 6 are the bonuses added to the side's totals. The categories match
        // the id ranges 19–23, 24–28, 29–33 and 34–38 used by slotOf, and the slots equipSlot1, 0,
        // equipSlot2 and equipSlot3. Any other category changes nothing and goes straight to the
        // sprite refresh.
        switch (MainCanvas.itemData[n * 7]) {

            case 11: {
                if (activeSide == 0) {
                    // Refuses with screenState 17 when the other side already wears this item and
                    // fewer than two copies are held (the count is the high bits of itemSlots[n]),
                    // so a single copy can't be worn by both sides. The n != 0 test keeps an empty
                    // slot from matching.
                    if (n == partnerEquipment[equipSlot1] && n != 0 && MainCanvas.itemSlots[n] >> 8 < 2) {
                        SaveManager.screenState = 17;
                        return;
                    }
                    if (heroEquipment[equipSlot1] == 0) {
                        // With no copies held the call ends quietly, leaving screenState
                        // unchanged.
                        if (MainCanvas.itemSlots[n] >> 8 <= 0) {
                            return;
                        }
                        // (n - 19) % 5 gives the item's tier within its group of five: id 21 gives
                        // 2, so statCaps[2] must not exceed Actor.heroLevel, otherwise
                        // screenState becomes 19 and nothing changes.
                        if (SaveManager.statCaps[(n - 19) % 5] > Actor.heroLevel) {
                            SaveManager.screenState = 19;
                            return;
                        }
                        // Adds bonuses 1 to 6 of the item's itemData row into the first six
                        // totals; unequipItem subtracts the same six, so the two loops must stay
                        // paired.
                        for (int i = 0; i <= 5; ++i) {
                            SaveManager.heroStatBonus[i] += MainCanvas.itemData[n * 7 + i + 1];
                        }
                        heroEquipment[equipSlot1] = n;
                    }
                    else {
                        // The level check is repeated before unequipping, so an item the side
                        // can't use never causes the current one to be removed.
                        if (SaveManager.statCaps[(n - 19) % 5] > Actor.heroLevel) {
                            SaveManager.screenState = 19;
                            return;
                        }
                        // unequipItem clears this slot and calls back here; the slot is then empty
                        // and the add branch runs.
                        unequipItem(n);
                    }
                }
                else {
                    // Mirror of the side 0 branch: it checks against heroEquipment and Actor.partnerLevel and
                    // writes to partnerEquipment and partnerStatBonus.
                    if (n == heroEquipment[equipSlot1] && n != 0 && MainCanvas.itemSlots[n] >> 8 < 2) {
                        SaveManager.screenState = 17;
                        return;
                    }
                    if (partnerEquipment[equipSlot1] == 0) {
                        if (MainCanvas.itemSlots[n] >> 8 <= 0) {
                            return;
                        }
                        if (SaveManager.statCaps[(n - 19) % 5] > Actor.partnerLevel) {
                            SaveManager.screenState = 19;
                            return;
                        }
                        for (int j = 0; j <= 5; ++j) {
                            SaveManager.partnerStatBonus[j] += MainCanvas.itemData[n * 7 + j + 1];
                        }
                        partnerEquipment[equipSlot1] = n;
                    }
                    else {
                        if (SaveManager.statCaps[(n - 19) % 5] > Actor.partnerLevel) {
                            SaveManager.screenState = 19;
                            return;
                        }
                        unequipItem(n);
                    }
                }
                break;
            }
            case 12: {
                if (activeSide == 0) {
                    // Category 12 always uses slot index 0 and tier (n - 24) % 5; otherwise it
                    // follows the same steps as category 11.
                    if (n == partnerEquipment[0] && n != 0 && MainCanvas.itemSlots[n] >> 8 < 2) {
                        SaveManager.screenState = 17;
                        return;
                    }
                    if (heroEquipment[0] == 0) {
                        if (MainCanvas.itemSlots[n] >> 8 <= 0) {
                            return;
                        }
                        if (SaveManager.statCaps[(n - 24) % 5] > Actor.heroLevel) {
                            SaveManager.screenState = 19;
                            return;
                        }
                        for (int k = 0; k <= 5; ++k) {
                            SaveManager.heroStatBonus[k] += MainCanvas.itemData[n * 7 + k + 1];
                        }
                        heroEquipment[0] = n;
                    }
                    else {
                        if (SaveManager.statCaps[(n - 24) % 5] > Actor.heroLevel) {
                            SaveManager.screenState = 19;
                            return;
                        }
                        unequipItem(n);
                    }
                }
                else {
                    if (n == heroEquipment[0] && n != 0 && MainCanvas.itemSlots[n] >> 8 < 2) {
                        SaveManager.screenState = 17;
                        return;
                    }
                    if (partnerEquipment[0] == 0) {
                        if (MainCanvas.itemSlots[n] >> 8 <= 0) {
                            return;
                        }
                        if (SaveManager.statCaps[(n - 24) % 5] > Actor.partnerLevel) {
                            SaveManager.screenState = 19;
                            return;
                        }
                        for (int l = 0; l <= 5; ++l) {
                            SaveManager.partnerStatBonus[l] += MainCanvas.itemData[n * 7 + l + 1];
                        }
                        partnerEquipment[0] = n;
                    }
                    else {
                        if (SaveManager.statCaps[(n - 24) % 5] > Actor.partnerLevel) {
                            SaveManager.screenState = 19;
                            return;
                        }
                        unequipItem(n);
                    }
                }
                break;
            }
            case 13: {
                if (activeSide == 0) {
                    // Category 13 uses slot equipSlot2 and tier (n - 29) % 5, with the same checks
                    // and order as above.
                    if (n == partnerEquipment[equipSlot2] && n != 0 && MainCanvas.itemSlots[n] >> 8 < 2) {
                        SaveManager.screenState = 17;
                        return;
                    }
                    if (heroEquipment[equipSlot2] == 0) {
                        if (MainCanvas.itemSlots[n] >> 8 <= 0) {
                            return;
                        }
                        if (SaveManager.statCaps[(n - 29) % 5] > Actor.heroLevel) {
                            SaveManager.screenState = 19;
                            return;
                        }
                        for (int stat = 0; stat <= 5; ++stat) {
                            SaveManager.heroStatBonus[stat] += MainCanvas.itemData[n * 7 + stat + 1];
                        }
                        heroEquipment[equipSlot2] = n;
                    }
                    else {
                        if (SaveManager.statCaps[(n - 29) % 5] > Actor.heroLevel) {
                            SaveManager.screenState = 19;
                            return;
                        }
                        unequipItem(n);
                    }
                }
                else {
                    if (n == heroEquipment[equipSlot2] && n != 0 && MainCanvas.itemSlots[n] >> 8 < 2) {
                        SaveManager.screenState = 17;
                        return;
                    }
                    if (partnerEquipment[equipSlot2] == 0) {
                        if (MainCanvas.itemSlots[n] >> 8 <= 0) {
                            return;
                        }
                        if (SaveManager.statCaps[(n - 29) % 5] > Actor.partnerLevel) {
                            SaveManager.screenState = 19;
                            return;
                        }
                        for (int stat = 0; stat <= 5; ++stat) {
                            SaveManager.partnerStatBonus[stat] += MainCanvas.itemData[n * 7 + stat + 1];
                        }
                        partnerEquipment[equipSlot2] = n;
                    }
                    else {
                        if (SaveManager.statCaps[(n - 29) % 5] > Actor.partnerLevel) {
                            SaveManager.screenState = 19;
                            return;
                        }
                        unequipItem(n);
                    }
                }
                break;
            }
            case 14: {
                if (activeSide == 0) {
                    // Category 14 uses slot equipSlot3 and tier (n - 34) % 5, with the same checks
                    // and order as above.
                    if (n == partnerEquipment[equipSlot3] && n != 0 && MainCanvas.itemSlots[n] >> 8 < 2) {
                        SaveManager.screenState = 17;
                        return;
                    }
                    if (heroEquipment[equipSlot3] == 0) {
                        if (MainCanvas.itemSlots[n] >> 8 <= 0) {
                            return;
                        }
                        if (SaveManager.statCaps[(n - 34) % 5] > Actor.heroLevel) {
                            SaveManager.screenState = 19;
                            return;
                        }
                        for (int stat = 0; stat <= 5; ++stat) {
                            SaveManager.heroStatBonus[stat] += MainCanvas.itemData[n * 7 + stat + 1];
                        }
                        heroEquipment[equipSlot3] = n;
                    }
                    else {
                        if (SaveManager.statCaps[(n - 34) % 5] > Actor.heroLevel) {
                            SaveManager.screenState = 19;
                            return;
                        }
                        unequipItem(n);
                    }
                }
                else {
                    if (n == heroEquipment[equipSlot3] && n != 0 && MainCanvas.itemSlots[n] >> 8 < 2) {
                        SaveManager.screenState = 17;
                        return;
                    }
                    if (partnerEquipment[equipSlot3] == 0) {
                        if (MainCanvas.itemSlots[n] >> 8 <= 0) {
                            return;
                        }
                        if (SaveManager.statCaps[(n - 34) % 5] > Actor.partnerLevel) {
                            SaveManager.screenState = 19;
                            return;
                        }
                        for (int stat = 0; stat <= 5; ++stat) {
                            SaveManager.partnerStatBonus[stat] += MainCanvas.itemData[n * 7 + stat + 1];
                        }
                        partnerEquipment[equipSlot3] = n;
                    }
                    else {
                        if (SaveManager.statCaps[(n - 34) % 5] > Actor.partnerLevel) {
                            SaveManager.screenState = 19;
                            return;
                        }
                        unequipItem(n);
                    }
                }
                break;
            }
        }
        // Reached on every path that doesn't return early; after a swap through unequipItem, it
        // runs once in the inner call and again here.
        if (activeSide == 0) {
            updateHeroStats();
        }
        else {
            updatePartnerStats();
        }
    }

    /**
     * Subtracts the bonuses of whatever item sits in n's slot (found via slotOf), marks the slot 0
     * and retries equipItem(n). Example: side A wears 20 in equipSlot1 and n is 22; the six
     * bonuses of 20 are removed, the slot is cleared, and equipItem then adds those of 22. Because
     * the slot is empty on re-entry, the recursion goes only one level deep.
     */
    private static void unequipItem(final int n) {
        if (activeSide == 0) {
            for (int i = 0; i <= 5; ++i) {
                SaveManager.heroStatBonus[i] -= MainCanvas.itemData[heroEquipment[slotOf(n)] * 7 + i + 1];
            }
            heroEquipment[slotOf(n)] = 0;
            equipItem(n);
        }
        else {
            for (int j = 0; j <= 5; ++j) {
                SaveManager.partnerStatBonus[j] -= MainCanvas.itemData[partnerEquipment[slotOf(n)] * 7 + j + 1];
            }
            partnerEquipment[slotOf(n)] = 0;
            equipItem(n);
        }
    }

    /**
     * Maps an item id to the slot index its category uses; ids outside 19–38 get 0, the same as
     * the 24–28 group.
     */
    private static int slotOf(final int n) {
        if (n >= 19 && n <= 23) {
            return equipSlot1;
        }
        if (n >= 24 && n <= 28) {
            return 0;
        }
        if (n >= 29 && n <= 33) {
            return equipSlot2;
        }
        if (n >= 34 && n <= 38) {
            return equipSlot3;
        }
        return 0;
    }

    // The low byte of an inventory entry is the item id, the rest is the count.
    private static void decrementCount(final int n) {
        // Removes one copy of item n: it finds the entry, takes the count from bits 8 and up,
        // subtracts one, and rebuilds the entry with the id in the low byte. Example: entry 788 is
        // count 3 with id 20, and the result is (2 << 8) + 20 = 532.
        final int[] itemSlots = MainCanvas.itemSlots;
        final int slot = findSlot(n);
        itemSlots[slot] = ((MainCanvas.itemSlots[slot] >> 8) - 1 << 8) + n;
    }

    /**
     * Scans the first 40 inventory entries by low byte and returns the first match, or -1 when
     * item n is absent.
     */
    private static int findSlot(final int n) {
        for (int i = 0; i < 40; ++i) {
            if ((MainCanvas.itemSlots[i] & 0xFF) == n) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Per-frame draw and input for a location picker. It clears the screen to opaque black, draws
     * the backdrop actor and mapImage, then draws one marker per location unlocked by
     * Region.regionFlags[0] reaching 10, 12, 15 or 16. selectedLocation is the highlighted location,
     * and key bits 1, 2, 4 and 8 move it only towards locations those thresholds have opened.
     */
    static void drawSidePanel(final Graphics graphics) {
        int cursorX = 0;
        clipScreen(graphics);
        fillColorRect(0, 0, SaveManager.screenWidth, SaveManager.screenHeight, -16777216, graphics);
        clipScreen(graphics);
        MainCanvas.actors[63].draw(0, 11, 0, 0, false, false);
        clipScreen(graphics);
        // With Graphics.TOP | Graphics.LEFT the image's top-left corner sits at (0,
        // 28).
        graphics.drawImage(SaveManager.mapImage, 0,  28, Graphics.TOP | Graphics.LEFT);
        if (Region.regionFlags[0] >= 10) {
            MainCanvas.actors[5].draw(0, 3, SaveManager.originX + SaveManager.panelWidth - 60, SaveManager.originY + 35, false, false);
            MainCanvas.actors[5].draw(0, 4, SaveManager.originX + 10, SaveManager.originY + 95, false, false);
        }
        if (Region.regionFlags[0] >= 12) {
            MainCanvas.actors[5].draw(0, 1, SaveManager.originX + SaveManager.panelWidth - 20, SaveManager.originY + SaveManager.panelHeight - 110, false, false);
        }
        if (Region.regionFlags[0] >= 15) {
            MainCanvas.actors[5].draw(0, 2, SaveManager.originX + 85, SaveManager.originY + SaveManager.panelHeight - 50, false, false);
        }
        if (Region.regionFlags[0] >= 16) {
            MainCanvas.actors[5].draw(0, 2, SaveManager.originX + 80, SaveManager.originY + 100, false, false);
        }
        switch (SaveManager.selectedLocation) {
            case 0: {
                // The highlight marker bobs by one pixel: stateFrames % 4 / 2 gives 0, 0, 1, 1
                // over four frames.
                MainCanvas.actors[5].draw(0, 0, SaveManager.originX + SaveManager.panelWidth, SaveManager.originY + SaveManager.panelHeight - 110 + MainCanvas.stateFrames % 4 / 2, false, false);
                // Each move resets menuScroll so the new caption scrolls from its start; when
                // the target location is still locked, the code falls back to the next unlocked
                // one or keeps the highlight where it is.
                if (MainCanvas.isKeyPressed(2) && Region.regionFlags[0] >= 15) {
                    SaveManager.selectedLocation = 1;
                    SaveManager.menuScroll = 0;
                    break;
                }
                if (MainCanvas.isKeyPressed(4)) {
                    if (Region.regionFlags[0] >= 16) {
                        SaveManager.selectedLocation = 2;
                        SaveManager.menuScroll = 0;
                        break;
                    }
                    if (Region.regionFlags[0] >= 12) {
                        SaveManager.selectedLocation = 4;
                        SaveManager.menuScroll = 0;
                        break;
                    }
                    break;
                }
                else if (MainCanvas.isKeyPressed(1)) {
                    SaveManager.selectedLocation = 3;
                    SaveManager.menuScroll = 0;
                    break;
                }
                break;
            }
            case 1: {
                MainCanvas.actors[5].draw(0, 0, SaveManager.originX + 85 + 20, SaveManager.originY + SaveManager.panelHeight - 50 + MainCanvas.stateFrames % 4 / 2, false, false);
                if (MainCanvas.isKeyPressed(8)) {
                    SaveManager.selectedLocation = 0;
                    SaveManager.menuScroll = 0;
                    break;
                }
                if (MainCanvas.isKeyPressed(1)) {
                    if (Region.regionFlags[0] >= 16) {
                        SaveManager.selectedLocation = 2;
                        SaveManager.menuScroll = 0;
                        break;
                    }
                    SaveManager.selectedLocation = 3;
                    SaveManager.menuScroll = 0;
                    break;
                }
                else if (MainCanvas.isKeyPressed(4)) {
                    SaveManager.selectedLocation = 4;
                    SaveManager.menuScroll = 0;
                    break;
                }
                break;
            }
            case 2: {
                MainCanvas.actors[5].draw(0, 0, SaveManager.originX + 80 + 20, SaveManager.originY + 100 + MainCanvas.stateFrames % 4 / 2, false, false);
                if (MainCanvas.isKeyPressed(2)) {
                    SaveManager.selectedLocation = 1;
                    SaveManager.menuScroll = 0;
                    break;
                }
                if (MainCanvas.isKeyPressed(1)) {
                    SaveManager.selectedLocation = 3;
                    SaveManager.menuScroll = 0;
                    break;
                }
                if (MainCanvas.isKeyPressed(4)) {
                    SaveManager.selectedLocation = 4;
                    SaveManager.menuScroll = 0;
                    break;
                }
                if (MainCanvas.isKeyPressed(8)) {
                    SaveManager.selectedLocation = 0;
                    SaveManager.menuScroll = 0;
                    break;
                }
                break;
            }
            case 3: {
                MainCanvas.actors[5].draw(0, 0, SaveManager.originX + SaveManager.panelWidth - 40, SaveManager.originY + 35 + MainCanvas.stateFrames % 4 / 2, false, false);
                if (MainCanvas.isKeyPressed(2)) {
                    if (Region.regionFlags[0] >= 16) {
                        SaveManager.selectedLocation = 2;
                        SaveManager.menuScroll = 0;
                        break;
                    }
                    if (Region.regionFlags[0] >= 15) {
                        SaveManager.selectedLocation = 1;
                        SaveManager.menuScroll = 0;
                        break;
                    }
                    if (Region.regionFlags[0] >= 10) {
                        SaveManager.selectedLocation = 4;
                        SaveManager.menuScroll = 0;
                        break;
                    }
                    break;
                }
                else if (MainCanvas.isKeyPressed(4) && Region.regionFlags[0] >= 10) {
                    SaveManager.selectedLocation = 4;
                    SaveManager.menuScroll = 0;
                    break;
                }
                else if (MainCanvas.isKeyPressed(8)) {
                    if (Region.regionFlags[0] >= 12) {
                        SaveManager.selectedLocation = 0;
                        SaveManager.menuScroll = 0;
                        break;
                    }
                    if (Region.regionFlags[0] >= 10) {
                        SaveManager.selectedLocation = 4;
                        SaveManager.menuScroll = 0;
                        break;
                    }
                    break;
                }
                else {
                    break;
                }
            }
            case 4: {
                MainCanvas.actors[5].draw(0, 0, SaveManager.originX + 30, SaveManager.originY + 95 + MainCanvas.stateFrames % 4 / 2, false, false);
                if (MainCanvas.isKeyPressed(1) && Region.regionFlags[0] >= 10) {
                    SaveManager.selectedLocation = 3;
                    SaveManager.menuScroll = 0;
                    break;
                }
                if (MainCanvas.isKeyPressed(2)) {
                    if (Region.regionFlags[0] >= 15) {
                        SaveManager.selectedLocation = 1;
                        SaveManager.menuScroll = 0;
                        break;
                    }
                    if (Region.regionFlags[0] >= 10) {
                        SaveManager.selectedLocation = 3;
                        SaveManager.menuScroll = 0;
                        break;
                    }
                    break;
                }
                else if (MainCanvas.isKeyPressed(8)) {
                    if (Region.regionFlags[0] >= 16) {
                        SaveManager.selectedLocation = 2;
                        SaveManager.menuScroll = 0;
                        break;
                    }
                    if (Region.regionFlags[0] >= 12) {
                        SaveManager.selectedLocation = 0;
                        SaveManager.menuScroll = 0;
                        break;
                    }
                    if (Region.regionFlags[0] >= 10) {
                        SaveManager.selectedLocation = 3;
                        SaveManager.menuScroll = 0;
                        break;
                    }
                    break;
                }
                else {
                    break;
                }
            }
            case 5: {
                MainCanvas.actors[5].draw(0, 0, SaveManager.originX + 10, SaveManager.originY + SaveManager.panelHeight - 50 + MainCanvas.stateFrames % 4 / 2, false, false);
                if (MainCanvas.isKeyPressed(1)) {
                    SaveManager.selectedLocation = 4;
                    SaveManager.menuScroll = 0;
                    break;
                }
                if (MainCanvas.isKeyPressed(8)) {
                    SaveManager.selectedLocation = 1;
                    SaveManager.menuScroll = 0;
                    break;
                }
                break;
            }
        }
        // The highlighted location's caption comes from nameTable[276 + selectedLocation], and the
        // returned value is compared with the visible width screenWidth - 26.
        final int drawTextBlock = drawWrappedTextWhite(MainCanvas.nameTable[276 + SaveManager.selectedLocation], graphics, SaveManager.screenWidth / 2 - 15, 14, SaveManager.screenWidth * 5, 16777215, 0, 20, 13, 0, SaveManager.screenWidth - 26, 320);
        // Only captions wider than that scroll: menuScroll drops by 2 each frame until it
        // passes minus the returned value, then jumps back to the right edge, giving a repeating
        // ticker.
        if (drawTextBlock > SaveManager.screenWidth - 26) {
            if (SaveManager.menuScroll > -drawTextBlock) {
                SaveManager.menuScroll -= 2;
            }
            else {
                SaveManager.menuScroll = SaveManager.screenWidth - 26;
            }
        }
        paintShop(graphics);
        // Pressing mask 1114112 (the same mask that pays in drawConfirmPrompt) picks a MapCursor
        // destination index from selectedLocation: 0 gives 1, 1 gives 2, 2 gives 4, 3 gives 3, and 4
        // gives 0.
        if (MainCanvas.isKeyPressed(1114112) && SaveManager.selectedLocation != -1) {
            switch (SaveManager.selectedLocation) {
                case 0: {
                    cursorX = 1;
                    break;
                }
                case 1: {
                    cursorX = 2;
                    break;
                }
                case 2: {
                    cursorX = 4;
                    break;
                }
                case 3: {
                    cursorX = 3;
                    break;
                }
                case 4: {
                    cursorX = 0;
                    break;
                }
            }
            // Location 5 never leaves the panel. For the others, mapImage is dropped, the map
            // cursor is set to one of two fixed points (location 2 has its own), and
            // MapCursor.moveTo is called with the chosen index.
            if (SaveManager.selectedLocation != 5) {
                SaveManager.mapImage = null;
                if (SaveManager.selectedLocation == 2) {
                    MapCursor.cursorX = 449;
                    MapCursor.cursorY = 533;
                }
                else {
                    MapCursor.cursorX = 373;
                    MapCursor.cursorY = 553;
                }
                MapCursor.moveTo(cursorX, MapCursor.cursorX, MapCursor.cursorY, 1);
                // Returns at once, because the screen is being left.
                return;
            }
        }
        else {
            MainCanvas.isKeyPressed(131072);
        }
    }

    public static void restartBorder() {
        // Restarts the red border only when the previous run has finished (borderFrame 10 or more);
        // calls made during a run are ignored.
        if (SaveManager.borderFrame >= 10) {
            SaveManager.borderFrame = 0;
        }
    }

    static void drawFlashAndBorder(final Graphics graphics) {
        // While flashFrames is positive, the whole screen is filled white and one frame is used
        // up, so setFlashFrames(k) gives k white frames.
        if (SaveManager.flashFrames > 0) {
            clipScreen(graphics);
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, SaveManager.screenWidth, SaveManager.screenHeight);
            SaveManager.flashFrames = SaveManager.flashFrames - 1;
        }
        // borderFrame counts the frames of the border effect; at 10 or more it is idle and nothing
        // else is drawn.
        if (SaveManager.borderFrame >= 10) {
            return;
        }
        // Ring count: frames 0 to 7 draw 15 rings, frame 8 draws 5 * 2 = 10 and frame 9 draws 5,
        // so the border thins at the end.
        int n = 15;
        if (SaveManager.borderFrame >= 7) {
            n = 5 * (10 - SaveManager.borderFrame);
        }
        // Red border frames fading towards the middle of the screen.
        for (int i = 0; i < n; ++i) {
            // The top byte carries alpha, falling linearly from 255 at the outer ring (i = 0)
            // towards 255 / n at the innermost, on pure red; with n = 15, ring 5 has alpha 255 *
            // 10 / 15 = 170.
            final int argb = 255 * (n - i) / n << 24 | 0xFF0000;
            // Each ring is a rectangle inset by i within a fixed 240 by 320 area, with corners (i,
            // i) and (239 - i, 319 - i); the Nokia DirectGraphics drawPolygon takes an ARGB
            // colour, so the alpha is used.
            DirectUtils.getDirectGraphics(graphics).drawPolygon(new int[] { i, i + (240 - (i << 1) - 1), i + (240 - (i << 1) - 1), i }, 0, new int[] { i, i, i + (320 - (i << 1) - 1), i + (320 - (i << 1) - 1) }, 0, 4, argb);
        }
        // Advanced once per drawn frame, so the border lasts ten calls after restartBorder.
        ++SaveManager.borderFrame;
    }

    public static void setFlashFrames(final int flashFrames) {
        // Values of zero or below are raised to 1, so every call gives at least one white frame.
        if (flashFrames > 0) {
            SaveManager.flashFrames = flashFrames;
        }
        else {
            SaveManager.flashFrames = 1;
        }
    }

    static void returnToMenu() {
        MainCanvas.changeState(26);
    }

    /**
     * Two-stage prompt driven by askingToPay. With askingToPay true it shows nameTable[217]: accepting
     * spends 100 coins, calls healParty and returns to MainCanvas.previousState, while mask 131072
     * leaves without paying. Accepting with fewer than 100 coins clears askingToPay, so later frames
     * show nameTable[218] until any key is pressed, which restores askingToPay and also leaves.
     */
    static void drawConfirmPrompt(final Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        drawFrame(graphics, 0, 10);
        if (SaveManager.askingToPay) {
            drawWrappedText(MainCanvas.nameTable[217], graphics, 120, 141, 150, 65535, 4533803, 65, 0, 0, 240, 320);
            if (MainCanvas.isKeyPressed(1114112)) {
                if (SaveManager.coins >= 100) {
                    SaveManager.coins -= 100;
                    healParty();
                    MainCanvas.changeState(MainCanvas.previousState);
                    return;
                }
                // Stays in this state; from the next frame the else branch runs.
                SaveManager.askingToPay = false;
            }
            else if (MainCanvas.isKeyPressed(131072)) {
                MainCanvas.changeState(MainCanvas.previousState);
            }
        }
        else {
            drawWrappedText(MainCanvas.nameTable[218], graphics, 120, 150, 150, 65535, 4533803, 65, 0, 0, 240, 320);
            if (MainCanvas.anyKeyPressed()) {
                // Reset before leaving, so the next opening starts at the paying stage.
                SaveManager.askingToPay = true;
                MainCanvas.changeState(MainCanvas.previousState);
            }
        }
    }

    /*
     * Runs the save-slot menu, the loading and start-up logo screens, and the text, gradient and
     * letterbox drawing helpers behind them. All state is static and shared, and drawSaveLoadMenu is
     * meant to be called once per frame: it redraws the three slots, parses slot records the first
     * time it sees them, and then handles at most one key press for the current step of the menu. Slot
     * details travel through MainCanvas.saveBuffer: MainCanvas.loadRecord fills that buffer and one
     * of the loadSlotNInfo methods must parse it straight away, before another slot is read into it.
     * Loading a slot resets the game, applies the record, primes the loading-screen fields and
     * switches state, after which drawLoadingScreen advances the bar one step per call.
     */
    /**
     * Holds no instance state; every routine and field is static, so the menu keeps its cursor and
     * dialog step between calls and between visits to the screen.
     */


    // Draws and handles the three save slots and their load/delete dialogs.
    static void drawSaveLoadMenu(final Graphics graphics) {
        drawBoardBackground(graphics);
        MainCanvas.actors[77].draw(0, 2, screenWidth / 2 - 38, originY + 35, false, false);
        for (int i = 0; i < 3; ++i) {
            MainCanvas.actors[61].draw(0, 0, screenWidth / 2 - 80, originY + slotOffsetY + i * 50, false, false);
        }
        for (int i = 0; i < 3; ++i) {
            // Slot labels come from nameTable entries 206 to 208, drawn left-aligned at x 57 in
            // the highlight colour when that slot is under the cursor.
            drawWrappedText(MainCanvas.nameTable[i + 206], graphics, 57, originY + slotOffsetY + 4 + i * 50, 240,
                    selectedSlot == i + 1 ? 16776960 : 16777215, 4533803, 20, 0, 0, 240, 320);
        }
        for (int i = 0; i < 3; ++i) {
            MainCanvas.actors[63].draw(0, 8, screenWidth / 2 - 80, originY + slotOffsetY + i * 50 - 4, false, false);
        }
        paintButtons();
        if (slotsDirty) {
            // Each assignment sets both the used and pending flag, so every slot that exists is
            // parsed once by the blocks below and a missing slot is never parsed.
            slot1Pending = slot1Used = MainCanvas.loadSaveSlot(1);
            slot2Pending = slot2Used = MainCanvas.loadSaveSlot(2);
            slot3Pending = slot3Used = MainCanvas.loadSaveSlot(3);
            slotsDirty = false;
        }
        if (slot1Pending) {
            // readRecord fills the shared MainCanvas.saveBuffer, so it has to run right before
            // loadSlot1Info; reading slot 2 first would make slot 1 show slot 2's details.
            MainCanvas.loadRecord(1);
            loadSlot1Info();
            slot1Pending = false;
        }
        if (slot2Pending) {
            MainCanvas.loadRecord(2);
            loadSlot2Info();
            slot2Pending = false;
        }
        if (slot3Pending) {
            MainCanvas.loadRecord(3);
            loadSlot3Info();
            slot3Pending = false;
        }
        // A used slot shows its saved name from slotNames, picked by the byte stored at index 8;
        // an empty one shows nameTable[215] between angle brackets, drawn 5 pixels further left.
        if (slot1Used) {
            drawWrappedText(MainCanvas.infoTable[slot1Data[8]], graphics, 140, originY + slotOffsetY + 4, 240,
                    selectedSlot == 1 ? 16776960 : 16777215, 4533803, 17, 0, 0, 240, 320);
        } else {
            drawWrappedText("< " + MainCanvas.nameTable[215] + " >", graphics, 135, originY + slotOffsetY + 4, 240,
                    selectedSlot == 1 ? 16776960 : 16777215, 4533803, 17, 0, 0, 240, 320);
        }
        if (slot2Used) {
            drawWrappedText(MainCanvas.infoTable[slot2Data[8]], graphics, 140, originY + slotOffsetY + 4 + 50, 240,
                    selectedSlot == 2 ? 16776960 : 16777215, 4533803, 17, 0, 0, 240, 320);
        } else {
            drawWrappedText("< " + MainCanvas.nameTable[215] + " >", graphics, 135, originY + slotOffsetY + 4 + 50,
                    240, selectedSlot == 2 ? 16776960 : 16777215, 4533803, 17, 0, 0, 240, 320);
        }
        if (slot3Used) {
            drawWrappedText(MainCanvas.infoTable[slot3Data[8]], graphics, 140, originY + slotOffsetY + 4 + 100, 240,
                    selectedSlot == 3 ? 16776960 : 16777215, 4533803, 17, 0, 0, 240, 320);
        } else {
            drawWrappedText("< " + MainCanvas.nameTable[215] + " >", graphics, 135,
                    originY + slotOffsetY + 4 + 100, 240, selectedSlot == 3 ? 16776960 : 16777215, 4533803, 17, 0, 0,
                    240, 320);
        }
        // Save time stamps
        if (slot1Used) {
            // The date is label, colon, field 1, slash, field 2, then field 3 and field 4, each
            // zero-padded when under 10: fields 3, 15, 9 and 5 give label ":3/15:09:05", while 3,
            // 15, 12 and 30 give label ":3/15:12:30".
            drawWrappedText(MainCanvas.nameTable[144] + ":" + slot1Data[1] + "/" + slot1Data[2]
                    + (slot1Data[3] < 10 ? ":0" : ":") + slot1Data[3] + (slot1Data[4] < 10 ? ":0" : ":") + slot1Data[4],
                    graphics, 57, originY + slotOffsetY + dateOffsetY, 400, selectedSlot == 1 ? 16776960 : 16777215,
                    4533803, 20, 0, 0, 240, 320);
        }
        if (slot2Used) {
            drawWrappedText(MainCanvas.nameTable[144] + ":" + slot2Data[1] + "/" + slot2Data[2]
                    + (slot2Data[3] < 10 ? ":0" : ":") + slot2Data[3] + (slot2Data[4] < 10 ? ":0" : ":") + slot2Data[4],
                    graphics, 57, originY + slotOffsetY + 50 + dateOffsetY, 330,
                    selectedSlot == 2 ? 16776960 : 16777215, 4533803, 20, 0, 0, 240, 320);
        }
        if (slot3Used) {
            drawWrappedText(MainCanvas.nameTable[144] + ":" + slot3Data[1] + "/" + slot3Data[2]
                    + (slot3Data[3] < 10 ? ":0" : ":") + slot3Data[3] + (slot3Data[4] < 10 ? ":0" : ":") + slot3Data[4],
                    graphics, 57, originY + slotOffsetY + 100 + dateOffsetY, 330,
                    selectedSlot == 3 ? 16776960 : 16777215, 4533803, 20, 0, 0, 240, 320);
        }
        // The cursor sits 50 pixels lower per slot, so slot 3 puts it at originY + slotOffsetY +
        // 110.
        MainCanvas.actors[67].draw(0, 16, screenWidth / 2 + 50, originY + slotOffsetY + (selectedSlot - 1) * 50 + 10,
                false, false);
        switch (slotMenuStep) {
            case 0:
                // Slot selection
                if (MainCanvas.isKeyPressed(5)) {
                    // Moving up from slot 1 wraps to slot 3; each key branch returns so only one
                    // key is acted on per frame.
                    if (selectedSlot <= 1) {
                        selectedSlot = 3;
                    } else {
                        selectedSlot--;
                    }
                    return;
                }
                if (MainCanvas.isKeyPressed(10)) {
                    if (selectedSlot >= 3) {
                        selectedSlot = 1;
                    } else {
                        selectedSlot++;
                    }
                    return;
                }
                // The confirm key only opens the load/delete dialog when the slot holds a record;
                // on an empty slot it breaks out and nothing changes.
                if (MainCanvas.isKeyPressed(1114112)) {
                    if (MainCanvas.loadSaveSlot(selectedSlot)) {
                        slotMenuStep = 1;
                        return;
                    }
                    break;
                }
                // Backing out puts the cursor on slot 1 so the next visit starts at the top, then
                // returns to whatever state MainCanvas.previousState holds.
                if (MainCanvas.isKeyPressed(131072)) {
                    selectedSlot = 1;
                    MainCanvas.changeState(MainCanvas.previousState);
                    return;
                }
                break;
            case 1: {
                // Choice between loading and deleting the slot
                drawFrame(graphics, 0, 0);
                // Cursor rows are 34 pixels apart, matching the two options drawn at originY + 98
                // and originY + 132.
                MainCanvas.actors[67].draw(0, 16, screenWidth / 2 + 50, originY + 105 + dialogChoice * 34, false, false);
                // The chosen option swaps colours, using the plain text colour as its outline, so
                // it stands out from the other option.
                drawWrappedText(MainCanvas.nameTable[201], graphics, 120, originY + 98, 240,
                        dialogChoice == 0 ? 16711680 : 16777215, dialogChoice == 0 ? 16777215 : 4533803, 17, 0, 0,
                        240, 320);
                drawWrappedText(MainCanvas.nameTable[202], graphics, 120, originY + 132, 240,
                        dialogChoice == 1 ? 16711680 : 16777215, dialogChoice == 1 ? 16777215 : 4533803, 17, 0, 0,
                        240, 320);
                // With only two options, both direction keys end up toggling the choice: 0 becomes
                // 1 and 1 becomes 0.
                if (MainCanvas.isKeyPressed(5)) {
                    if (dialogChoice <= 0) {
                        dialogChoice = 1;
                    } else {
                        dialogChoice--;
                    }
                    return;
                }
                if (MainCanvas.isKeyPressed(10)) {
                    if (dialogChoice > 0) {
                        dialogChoice = 0;
                    } else {
                        dialogChoice++;
                    }
                    return;
                }
                if (MainCanvas.isKeyPressed(1114112)) {
                    // Choice 0 moves on to the load confirmation and choice 1 to the delete
                    // confirmation; dialogChoice stays as it is until a confirmation or back press
                    // resets it.
                    switch (dialogChoice) {
                        case 0:
                            slotMenuStep = 2;
                            return;
                        case 1:
                            slotMenuStep = 3;
                            break;
                        default:
                            break;
                    }
                    return;
                }
                if (MainCanvas.isKeyPressed(131072)) {
                    slotMenuStep = 0;
                    dialogChoice = 0;
                    return;
                }
                break;
            }
            case 2: {
                // Confirm loading the selected slot
                drawFrame(graphics, 0, 0);
                drawWrappedText(MainCanvas.nameTable[209], graphics, 120, screenHeight / 2 - 52, 145, 4533803,
                        16777215, 17, 0, 0, 240, 320);
                // On confirm, player and level are reset first, the chosen record is read and
                // applied, and only then are the loading-screen fields set and the state changed,
                // with key state cleared last.
                if (MainCanvas.isKeyPressed(1114112)) {
                    dialogChoice = 0;
                    MainCanvas.resetSession();
                    MainCanvas.resetGame();
                    MainCanvas.loaded = true;
                    MainCanvas.canvasReady = true;
                    menuIndex = 0;
                    slotMenuStep = 0;
                    // The buffer is refilled here because the frame's slot parsing may have left
                    // another slot's record in it.
                    MainCanvas.loadRecord(selectedSlot);
                    MainCanvas.readSaveData();
                    // Marks the slot list stale so the next visit to the menu re-reads which slots
                    // exist.
                    slotsDirty = true;
                    // The loading screen draws the nameTable string at this index as its tip,
                    // offset from 108 by MainCanvas.randomInt(0, 9); progress starts at 0 so the
                    // bar begins empty.
                    loadingTipIndex = 108 + MainCanvas.randomInt(0, 9);
                    loadingProgress = 0;
                    MainCanvas.clearImages();
                    MainCanvas.changeState(37);
                    selectedSlot = 1;
                    MainCanvas.resetKeys();
                    return;
                }
                if (MainCanvas.isKeyPressed(131072)) {
                    selectedSlot = 1;
                    slotMenuStep = 0;
                    return;
                }
                break;
            }
            case 3: {
                // Confirm deleting the selected slot
                drawFrame(graphics, 0, 0);
                drawWrappedText(MainCanvas.nameTable[211], graphics, 120, screenHeight / 2 - 45, 150, 4533803,
                        16777215, 17, 0, 0, 240, 320);
                if (MainCanvas.isKeyPressed(1114112)) {
                    dialogChoice = 0;
                    // The slot is deleted and then read and parsed again, and slotsDirty makes the
                    // next frame re-check hasSaveSlot so the slot switches to the empty
                    // placeholder.
                    MainCanvas.clearSaveSlot(selectedSlot);
                    MainCanvas.loadRecord(selectedSlot);
                    switch (selectedSlot) {
                        case 1:
                            loadSlot1Info();
                            break;
                        case 2:
                            loadSlot2Info();
                            break;
                        case 3:
                            loadSlot3Info();
                            break;
                        default:
                            break;
                    }
                    slotsDirty = true;
                    slotMenuStep = 0;
                    return;
                }
                if (MainCanvas.isKeyPressed(131072)) {
                    slotMenuStep = 0;
                    selectedSlot = 1;
                }
                break;
            }
            default:
                break;
        }
    }

    static void openScreen24() {
        MainCanvas.changeState(24);
    }

    /**
     * Parses the record in MainCanvas.saveBuffer after MainCanvas.readUnsignedByte has consumed
     * its header: eight ints and then one signed byte from readByte, stored at index 8 and used as
     * a slotNames index. If any read throws, including running off the end of a short buffer, the
     * error goes to Debug.reportError and entries written before the failure keep their new
     * values.
     */
    private static void loadSlot1Info() {
        try {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(MainCanvas.saveBuffer);
            DataInputStream input;
            MainCanvas.readUnsignedByte(input = new DataInputStream(byteStream));
            slot1Data[0] = input.readInt();
            slot1Data[1] = input.readInt();
            slot1Data[2] = input.readInt();
            slot1Data[3] = input.readInt();
            slot1Data[4] = input.readInt();
            slot1Data[5] = input.readInt();
            slot1Data[5] = input.readInt();
            slot1Data[6] = input.readInt();
            slot1Data[7] = input.readInt();
            slot1Data[8] = input.readByte();
            input.close();
            return;
        } catch (Exception ex) {
            Debug.reportError();
            return;
        }
    }

    /**
     * Same layout and failure handling as loadSlot1Info, but fills slot2Data from the same shared
     * buffer, so the caller must have read slot 2 into it just before.
     */
    private static void loadSlot2Info() {
        try {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(MainCanvas.saveBuffer);
            DataInputStream input;
            MainCanvas.readUnsignedByte(input = new DataInputStream(byteStream));
            slot2Data[0] = input.readInt();
            slot2Data[1] = input.readInt();
            slot2Data[2] = input.readInt();
            slot2Data[3] = input.readInt();
            slot2Data[4] = input.readInt();
            slot2Data[5] = input.readInt();
            slot2Data[5] = input.readInt();
            slot2Data[6] = input.readInt();
            slot2Data[7] = input.readInt();
            slot2Data[8] = input.readByte();
            input.close();
            return;
        } catch (Exception ex) {
            Debug.reportError();
            return;
        }
    }

    /**
     * Same layout and failure handling as loadSlot1Info, filling slot3Data; it depends on slot 3
     * having been read into MainCanvas.saveBuffer right before.
     */
    private static void loadSlot3Info() {
        try {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(MainCanvas.saveBuffer);
            DataInputStream input;
            MainCanvas.readUnsignedByte(input = new DataInputStream(byteStream));
            slot3Data[0] = input.readInt();
            slot3Data[1] = input.readInt();
            slot3Data[2] = input.readInt();
            slot3Data[3] = input.readInt();
            slot3Data[4] = input.readInt();
            slot3Data[5] = input.readInt();
            slot3Data[5] = input.readInt();
            slot3Data[6] = input.readInt();
            slot3Data[7] = input.readInt();
            slot3Data[8] = input.readByte();
            input.close();
            return;
        } catch (Exception ex) {
            Debug.reportError();
            return;
        }
    }

    // Draws the loading bar and switches to nextState once it is full (-1 keeps the current state).
    static void drawLoadingScreen(final Graphics graphics, final int nextState) {
        // The step of 10 per call means ten calls take the bar from 0 to 100.
        loadingProgress += 10;
        clipScreen(graphics);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, screenHeight);
        drawWrappedText(MainCanvas.nameTable[226] + loadingProgress + "%", graphics, 120, 20, screenWidth, 16777215,
                4533803, 17, 0, 0, 240, 320);
        graphics.setColor(3355443);
        graphics.fillRect(0, screenHeight - 31, screenWidth, 6);
        graphics.setColor(16777215);
        // The filled width grows in tenths of the screen: with screenWidth 240, 50 percent gives
        // 24 * 5 = 120 pixels.
        graphics.fillRect(0, screenHeight - 29, screenWidth / 10 * (loadingProgress / 10), 2);
        drawWrappedText(MainCanvas.nameTable[loadingTipIndex], graphics, 120, 220, screenWidth, 16777215, 4533803, 17,
                0, 0, 240, 320);
        // With nextState -1 the screen never hands over by itself and progress keeps rising on
        // each call; for state 8, MainCanvas.sceneCounter is zeroed before the change.
        if (loadingProgress >= 100 && nextState != -1) {
            if (nextState == 8) {
                MainCanvas.stateFrames = 0;
            }
            MainCanvas.changeState(nextState);
            loadingProgress = 0;
        }
    }

    // Shows the two start-up logos one after the other.
    public static void drawLogoScreen(final Graphics graphics) {
        // The first call only loads the first logo and returns without drawing, so the logo
        // appears from the next frame on.
        if (logoImage == null) {
            try {
                logoImage = Image.createImage("/logoqq.png");
                logoImage.getWidth();
                logoImage.getHeight();
                return;
            } catch (Exception ex) {
                Debug.reportError();
                return;
            }
        }
        logoImage.getWidth();
        logoImage.getHeight();
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 240, 320);
        // In stage 0 a coloured fill covers the white background behind the first logo.
        if (logoStage == 0) {
            clipScreen(graphics);
            graphics.setColor(16748544);
            graphics.fillRect(0, 0, 240, 320);
        }
        // Graphics.HCENTER | Graphics.VCENTER centres the logo on the middle of
        // the 240 by 320 screen.
        graphics.drawImage(logoImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
        if (logoStage == 0) {
            // When MainCanvas.stateFrames reaches exactly 36, the second logo replaces the first
            // and the counter is zeroed so stage 1 also gets 36 frames.
            if (MainCanvas.stateFrames == 36) {
                logoImage = null;
                try {
                    logoImage = Image.createImage("/logo.png");
                } catch (IOException ex) {
                    Debug.reportError();
                }
                logoImage.getWidth();
                logoImage.getHeight();
                logoStage = 1;
                MainCanvas.stateFrames = 0;
                return;
            }
        } else if (logoStage == 1 && MainCanvas.stateFrames == 36) {
            logoImage = null;
            MainCanvas.changeState(53);
        }
    }

    /**
     * Colours are packed 0xRRGGBB; equal colours take a single fill, otherwise each row gets its
     * own interpolated colour.
     */
    private static void fillVerticalGradient(final Graphics graphics, final int x, final int y, final int width,
            final int height, final int topColor, final int bottomColor) {
        if (topColor == bottomColor) {
            graphics.setColor(topColor);
            graphics.fillRect(0, 0, width, height);
            return;
        }
        final int topRed = topColor >> 16 & 0xff;
        final int bottomRed = bottomColor >> 16 & 0xff;
        final int topGreen = topColor >> 8 & 0xff;
        final int bottomGreen = bottomColor >> 8 & 0xff;
        final int topBlue = topColor & 0xff;
        final int bottomBlue = bottomColor & 0xff;
        for (int row = 0; row < height; ++row) {
            // 16.16 fixed-point position between the two colours
            final int ratio = (row << 16) / height;
            graphics.setColor(topRed + (ratio * (bottomRed - topRed) >> 16) << 16
                    | topGreen + (ratio * (bottomGreen - topGreen) >> 16) << 8
                    | topBlue + (ratio * (bottomBlue - topBlue) >> 16));
            // drawRect with height 1 outlines a band two pixels tall; the next row's rectangle
            // paints over its lower pixel row.
            graphics.drawRect(0, row + 0, width, 1);
        }
    }

    // Draws text split at '|' or after maxWidth worth of characters, 20 pixels per line; returns the height used.
    private static int drawWrappedText(final String text, final Graphics graphics, final int x, final int y,
            final int maxWidth, final int color, final int outlineColor, final int anchor, final int clipX,
            final int clipY, final int clipWidth, final int clipHeight) {
        int index = 0;
        int lineStart = 0;
        int lineOffset = 0;
        int height = 0;
        graphics.setClip(0, clipY, 240, clipHeight);
        graphics.setFont(labelFont);
        // Width of the reference character sets the line length: maxWidth 240 with a 12-pixel
        // character gives 20 characters per line; if maxWidth is below one character width this is
        // 0 and every character breaks onto its own line after an empty first line.
        final int charsPerLine = maxWidth / labelFont.charWidth('\u5bbd');
        int lineLength = 0;
        while (index < text.length()) {
            if (text.charAt(index) == '|' || lineLength >= charsPerLine) {
                lineLength = 0;
                // Lines that would fall outside y -20 to 320 are skipped but still move the
                // offset, so later lines stay in place.
                if (lineOffset + y <= 320 && lineOffset + y >= -20) {
                    if (outlineColor == -1) {
                        graphics.setColor(color);
                        graphics.drawString(text.substring(lineStart, index), x, y + lineOffset, anchor);
                    } else {
                        graphics.setColor(outlineColor);
                        graphics.drawString(text.substring(lineStart, index), x + 1, y + lineOffset, anchor);
                        graphics.drawString(text.substring(lineStart, index), x - 1, y + lineOffset, anchor);
                        graphics.drawString(text.substring(lineStart, index), x, y + lineOffset + 1, anchor);
                        graphics.drawString(text.substring(lineStart, index), x, y + lineOffset - 1, anchor);
                        graphics.setColor(color);
                        graphics.drawString(text.substring(lineStart, index), x, y + lineOffset, anchor);
                    }
                }
                // A '|' is dropped from the next line, while a length break keeps the current
                // character as the first of the next line.
                if (text.charAt(index) == '|') {
                    lineStart = index + 1;
                } else {
                    lineStart = index;
                }
                lineOffset += 20;
                height += 20;
            }
            ++index;
            // Because lineLength is reset to 0 and then incremented here, the character at a break
            // already counts toward the new line.
            ++lineLength;
        }
        // This always holds, so the last line is always drawn, with no visibility check, and is
        // empty when the text ends with a '|' or is empty.
        if (lineStart <= index) {
            if (outlineColor == -1) {
                graphics.setColor(color);
                graphics.drawString(text.substring(lineStart, index), x, y + lineOffset, anchor);
            } else {
                graphics.setColor(outlineColor);
                graphics.drawString(text.substring(lineStart, index), x + 1, y + lineOffset, anchor);
                graphics.drawString(text.substring(lineStart, index), x - 1, y + lineOffset, anchor);
                graphics.drawString(text.substring(lineStart, index), x, y + lineOffset + 1, anchor);
                graphics.drawString(text.substring(lineStart, index), x, y + lineOffset - 1, anchor);
                graphics.setColor(color);
                graphics.drawString(text.substring(lineStart, index), x, y + lineOffset, anchor);
            }
        }
        return height + 20;
    }

    // Height that drawWrappedText would use for the same text.
    private static int measureWrappedTextHeight(final String text, final Graphics graphics, final int x,
            final int maxWidth, final int clipX, final int clipY, final int clipWidth, final int clipHeight) {
        int index = 0;
        int height = 0;
        graphics.setClip(0, clipY, 240, clipHeight);
        graphics.setFont(labelFont);
        final int charsPerLine = maxWidth / labelFont.charWidth('\u5bbd');
        int lineLength = 0;
        while (index < text.length()) {
            if (text.charAt(index) == '|' || lineLength >= charsPerLine) {
                lineLength = 0;
                text.charAt(index);
                height += 20;
            }
            ++index;
            ++lineLength;
        }
        return height + 20;
    }

    // Like drawWrappedText, but always white, clipped horizontally; returns the text width.
    private static int drawWrappedTextWhite(final String text, final Graphics graphics, final int x, int y,
            final int maxWidth, final int color, final int outlineColor, final int anchor, final int clipX,
            final int clipY, final int clipWidth, final int clipHeight) {
        if (y < 15) {
            ++y;
        }
        int index = 0;
        int lineStart = 0;
        int lineOffset = 0;
        graphics.setClip(clipX, 0, clipWidth, clipHeight);
        graphics.setFont(labelFont);
        final int charWidth = labelFont.charWidth('\u5bbd');
        final int charsPerLine = maxWidth / charWidth;
        int lineLength = 0;
        while (index < text.length()) {
            if (text.charAt(index) == '|' || lineLength >= charsPerLine) {
                lineLength = 0;
                if (lineOffset + y <= 320 && lineOffset + y >= -20) {
                    if (outlineColor == -1) {
                        graphics.setColor(16777215);
                        graphics.drawString(text.substring(lineStart, index), x, y + lineOffset, anchor);
                    } else {
                        graphics.setColor(outlineColor);
                        graphics.drawString(text.substring(lineStart, index), x + 1, y + lineOffset, anchor);
                        graphics.drawString(text.substring(lineStart, index), x - 1, y + lineOffset, anchor);
                        graphics.drawString(text.substring(lineStart, index), x, y + lineOffset + 1, anchor);
                        graphics.drawString(text.substring(lineStart, index), x, y + lineOffset - 1, anchor);
                        graphics.setColor(16777215);
                        graphics.drawString(text.substring(lineStart, index), x, y + lineOffset, anchor);
                    }
                }
                if (text.charAt(index) == '|') {
                    lineStart = index + 1;
                } else {
                    lineStart = index;
                }
                lineOffset += 20;
            }
            ++index;
            ++lineLength;
        }
        if (lineStart <= index) {
            if (outlineColor == -1) {
                graphics.setColor(16777215);
                graphics.drawString(text.substring(lineStart, index), x, y + lineOffset, anchor);
            } else {
                graphics.setColor(outlineColor);
                graphics.drawString(text.substring(lineStart, index), x + 1, y + lineOffset, anchor);
                graphics.drawString(text.substring(lineStart, index), x - 1, y + lineOffset, anchor);
                graphics.drawString(text.substring(lineStart, index), x, y + lineOffset + 1, anchor);
                graphics.drawString(text.substring(lineStart, index), x, y + lineOffset - 1, anchor);
                graphics.setColor(16777215);
                graphics.drawString(text.substring(lineStart, index), x, y + lineOffset, anchor);
            }
        }
        return charWidth * text.length();
    }

    // Width that drawWrappedTextWhite would report for the same text.
    private static int measureTextWidth(final String text, final Graphics graphics, final int maxWidth,
            final int clipX, final int clipY, final int clipWidth, final int clipHeight) {
        int index = 0;
        graphics.setClip(clipX, 0, clipWidth, clipHeight);
        graphics.setFont(labelFont);
        final int charWidth = labelFont.charWidth('\u5bbd');
        final int charsPerLine = maxWidth / charWidth;
        int lineLength = 0;
        while (index < text.length()) {
            if (text.charAt(index) == '|' || lineLength >= charsPerLine) {
                lineLength = 0;
                text.charAt(index);
            }
            ++index;
            ++lineLength;
        }
        return charWidth * text.length();
    }

    // Slides black bars in at the top and bottom while a cutscene runs, and out again afterwards.
    static void drawLetterbox(final Graphics graphics, final int x, final int y) {
        // In display mode 2 nothing is drawn and the bar heights keep their values.
        if (MainCanvas.renderMode == 2) {
            return;
        }
        graphics.setClip(0, 0, 240, 320);
        if (MainCanvas.scriptRunning && dialogueEnd == -1) {
            // Bars grow 7 pixels per frame up to 40, so the sixth frame reaches 42 and is clamped
            // to 40.
            topBarHeight += 7;
            bottomBarHeight += 7;
            ++letterboxFrames;
            if (topBarHeight >= 40) {
                topBarHeight = 40;
            }
            // The first frame of a slide-in draws no bars; the bottom bar is only clamped and
            // drawn from the second frame on.
            if (letterboxFrames > 1) {
                if (bottomBarHeight >= 40) {
                    bottomBarHeight = 40;
                }
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, topBarHeight);
                graphics.fillRect(0, 320 - bottomBarHeight, 240, bottomBarHeight);
            }
            return;
        }
        // Outside a cutscene the bars shrink 7 pixels per call and stop at 0; nothing is drawn
        // here while they shrink.
        topBarHeight -= 7;
        bottomBarHeight -= 7;
        if (topBarHeight < 0) {
            topBarHeight = 0;
            bottomBarHeight = 0;
        }
    }

    /**
     * Sets font before drawing; when outlined is true, four copies one pixel left, right, up and
     * down in outlineColor go under the main text in color.
     */
    private static void drawOutlinedString(final String text, final int x, final int y, final int anchor,
            final boolean outlined, final Graphics graphics, final int color, final int outlineColor,
            final Font font) {
        graphics.setFont(font);
        if (outlined) {
            graphics.setColor(outlineColor);
            graphics.drawString(text, x + 1, y, anchor);
            graphics.drawString(text, x - 1, y, anchor);
            graphics.drawString(text, x, y + 1, anchor);
            graphics.drawString(text, x, y - 1, anchor);
        }
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    /*
     * Draws the game's modal text screens and plays its music, all through static state shared by
     * per-frame paint methods. setDialog loads or queues a quest header and body, and paintDialog
     * draws it each frame. paintDialog scrolls long text, then on a key press closes the dialog or
     * promotes the queued one. The number and markup helpers build digits from sprite frames and
     * reveal text one character per call. For purchases, selectItem fixes the cost and
     * paintPurchaseResult drives Launcher payments until the cost is covered or fails, recording
     * purchaseResult, which paintPurchaseIntro uses to pick its message.
     */


	/**
	 * Draws one page of text character by character. "[X###]" tags (X from A to O) place a marker
	 * at the actor with the given id, "[n" switches to colour n and "]" goes back to colour 0.
	 * Returns the start index and the reveal index for the next call.
	 */
	private static int[] drawMarkupPage(String text, Graphics graphics, int start, int revealed, int left, int top,
			int width, int height, int anchor, boolean wrap) {
		int[] result = new int[2];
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
									if (Actor.hero != null)
										Hud.spawn(28, markerType, Actor.hero.posX - 1792, Actor.hero.posY - 16640, 0, false, 4, -1);
								} else {
									Actor actor;
									if ((actor = MainCanvas.findActor(actorId)) != null && actor.actorId >= 0)
										Hud.spawn(28, markerType, actor.posX - 1792, actor.posY - 16640, 0, false, 4, -1);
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
				drawOutlinedString(String.valueOf(ch), drawX, drawY, 0, true, graphics, textColors[colorIndex][0], textColors[colorIndex][1], labelFont);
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
					if (MainCanvas.isKeyPressed(1048592) && MainCanvas.gameState == 9) {
						markerShown = false;
						nextReveal = 0;
						nextStart = -1;
					}
					break;
				}
				// A full page waits for the key in state 9; the next page then starts after the
				// current character.
				if (line >= maxLines) {
					if (MainCanvas.isKeyPressed(1048592) && MainCanvas.gameState == 9) {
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
				if (MainCanvas.isKeyPressed(1048592)) {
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
	 * if start is past the end. A '[' skips two characters, as a one-digit colour tag needs, or
	 * six for an actor marker "[A012]", and ']' skips one.
	 */
	private static int findPageEnd(String text, int start, int charsPerLine, int maxLines) {
		int end = 0;
		int column = 0;
		int line = 0;
		for (int index = start; index < text.length(); index++) {
			char ch;
			if ((ch = text.charAt(index)) == '[') {
				index++;
				if ((ch = text.charAt(index)) >= 'A' && ch <= 'O')
					index += 4;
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
				pendingHeader = MainCanvas.nameTable[93] + quest.title;
			else if (pendingKind == -3)
				pendingHeader = MainCanvas.nameTable[94] + quest.title;
			pendingBody = quest.description;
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
			drawFrame(graphics, 0, 0);
			clipScreen(graphics);
			fillColorRect(screenWidth / 2 - 78, originY + 31, 152, 48, -86, graphics);
			MainCanvas.actors[63].draw(0, 8, screenWidth / 2 - 80, originY + 31, false, false);
			clipScreen(graphics);
			String header = dialogHeader;
			int headerWidth;
			// A header wider than 135 pixels starts its scroll at 135, entering from the right of
			// a 135-pixel window centred on x 120.
			if ((headerWidth = measureTextWidth(header, graphics, 400, 50, 0, 135, screenHeight)) > 135 && headerScroll == 0)
				headerScroll = 135;
			else if (headerWidth <= 135)
				headerScroll = 0;
			// A narrow header is centred at 120; a wide one is left-anchored at 53 + headerScroll,
			// so headerScroll 135 puts its start at 188, near the window's right edge.
			int drawnHeaderWidth = drawWrappedTextWhite(dialogHeader, graphics, 120 - (headerWidth <= 135 ? 0 : 67 - headerScroll), originY + 45, 400, 16777215, 4533803,
					headerWidth <= 135 ? 17 : 20, 50, 0, 135, screenHeight);
			if (dialogKind == -2) {
				int measuredBody;
				if ((measuredBody = measureWrappedTextHeight(dialogBody, graphics, originY + 90 + bodyScroll, 133, 0, originY + 80 + 5, 240, 75)) > 65 && bodyScroll == 0)
					bodyScroll = 0;
				else if (measuredBody < 65)
					bodyScroll = 0;
				bodyHeight = drawWrappedText(dialogBody, graphics, 117, originY + 90 + bodyScroll, 133, 16742208, 4533803, 17, 0, originY + 80 + 5, 240, 75);
			} else if (dialogKind == -3 && rewardShown) {
				if (rewardCountA != 0)
					drawWrappedText("获得:" + MainCanvas.nameTable[rewardItemA == 80 ? 80 : rewardItemA == 78 ? 78 : rewardItemA << 1] + " X " + rewardCountA,
							graphics, 120, originY + 115, 240, 16742208, 4533803, 65, 0, 0, 240, 320);
				// A second reward of the same item is not listed here; its count is carried over
				// when the queued dialog is promoted.
				if (rewardCountB != 0 && rewardItemB != rewardItemA)
					drawWrappedText("获得:" + MainCanvas.nameTable[rewardItemB == 80 ? 80 : rewardItemB == 78 ? 78 : rewardItemB << 1] + " X " + rewardCountB,
							graphics, 120, originY + 140, 240, 16742208, 4533803, 65, 0, 0, 240, 320);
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
			if (MainCanvas.isKeyPressed(1048576)) {
				rewardCarried = false;
				if (pendingHeader == null) {
					dialogState = 0;
					MainCanvas.changeState(9);
					bodyScroll = 0;
					scrollDelay = 12;
					headerScroll = 0;
				} else {
					// show the queued dialog next
					dialogHeader = pendingHeader;
					pendingHeader = null;
					dialogBody = pendingBody;
					pendingBody = null;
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
				MainCanvas.resetKeys();
			}
		}
	}

	/**
	 * A full-screen overlay with the header above the body. infoScroll shifts both up 4 pixels per
	 * frame while their total height exceeds the screen, wrapping back below once they have
	 * scrolled past. Any key resets the scroll and dialogState and returns to
	 * MainCanvas.previousState.
	 */
	static void paintInfoScreen(Graphics graphics) {
		graphics.setClip(0, 0, 240, 320);
		fillColorRect(0, 0, screenWidth, screenHeight, -872415232, graphics);
		int headerHeight = drawWrappedText(dialogHeader, graphics, 120, 10 + infoScroll, screenWidth, 16777215, 4533803, 17, 0, 5, 240, 300);
		int bodyHeight = drawWrappedText(dialogBody, graphics, 120, headerHeight + 10 + infoScroll, screenWidth, 16777215, 4533803, 17, 0, 5, 240, 300);
		int totalHeight = headerHeight + bodyHeight;
		if (totalHeight > screenHeight - 5) {
			infoScroll -= 4;
			if (infoScroll < -totalHeight)
				infoScroll = totalHeight;
		}
		if (MainCanvas.anyKeyPressed()) {
			infoScroll = 0;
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
	 * MainCanvas state picks the track first. States 8, 15, 39, 12, 13, 23, 11 and 53 force track 3, and
	 * render mode 1 gives 2 when stageId is 27 to 49 except 47, otherwise 1. Track -1 asks for
	 * the same choice with 0 as the default.
	 */
	public static void playMusic(int track) {
		if (MainCanvas.gameState == 50)
			MainCanvas.gameState = pendingScene;
		if (MainCanvas.gameState == 8 || MainCanvas.gameState == 15 || MainCanvas.gameState == 39 || MainCanvas.gameState == 12 || MainCanvas.gameState == 13 || MainCanvas.gameState == 23 || MainCanvas.gameState == 11 || MainCanvas.gameState == 53)
			track = 3;
		else if (MainCanvas.renderMode == 1)
			if (stageId >= 27 && stageId <= 49 && stageId != 47)
				track = 2;
			else
				track = 1;
		if (track == -1)
			if (MainCanvas.gameState == 8 || MainCanvas.gameState == 15)
				track = 3;
			else if ((MainCanvas.renderMode & 1) != 0) {
				if (stageId >= 27 && stageId <= 49 && stageId != 47)
					track = 2;
				else
					track = 1;
			} else
				track = 0;
		// While musicEnabled is false the player is left untouched, so music stays off.
		if (!musicEnabled)
			return;
		InputStream stream = null;
		try {
			// 400 is Player.STARTED, so nothing happens while the wanted track is playing; a
			// stopped player for the same track is restarted rather than reloaded.
			if (musicPlayer != null && musicPlayer.getState() == 400 && currentTrack == track)
				return;
			if (musicPlayer != null)
				if (currentTrack == track)
					try {
						if (musicEnabled) {
							musicPlayer.start();
							return;
						} else {
							musicPlayer = null;
							playMusic(-1);
							return;
						}
					} catch (Exception exception) {
						Debug.trace();
						return;
					}
				else {
					// A different track closes the old player before the new one is created.
					musicPlayer.stop();
					musicPlayer.close();
				}
			musicPlayer = null;

			if (track >= 0) {
				// Loads the MIDI resource named by musicFiles[track] through the game's class, as
				// openResource does: String's lookup finds nothing on a desktop JVM.
				stream = SaveManager.class.getResourceAsStream(musicFiles[track]);

				musicPlayer = Manager.createPlayer(stream, "audio/midi");

				musicPlayer.realize();
			}
			musicPlayer.realize();
			musicPlayer.prefetch();
			// Tracks 4 and up play once; lower tracks loop forever with loop count -1.
			if (track == 4 || track == 5)
				musicPlayer.setLoopCount(1);
			else if (track >= 4)
				musicPlayer.setLoopCount(1);
			else
				musicPlayer.setLoopCount(-1);
			musicPlayer.start();
			currentTrack = track;
			stream.close();
		} catch (Exception exception) {
			Debug.trace();
			// A track that failed to load gives back its resource and its half-built player, so
			// the next request for it builds a new one.
			try {
				if (stream != null)
					stream.close();
			} catch (Exception e) {
			}
			if (currentTrack != track && musicPlayer != null) {
				musicPlayer.close();
				musicPlayer = null;
			}
		}
	}

	/**
	 * Stops without closing, so a later playMusic for the same track resumes this player with
	 * start().
	 */
	public static void stopMusic() {
		try {
			if (musicPlayer != null && musicPlayer.getState() == 400)
				musicPlayer.stop();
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
		fillVerticalGradient(graphics, 0, 0, 240, 320, 44799, 12974591);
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
		if (MainCanvas.isKeyPressed(1) || MainCanvas.isKeyDown(1)) {
			if (confirmIndex < 0)
				confirmIndex += 5;
		} else if (MainCanvas.isKeyPressed(2) || MainCanvas.isKeyDown(2)) {
			if (confirmIndex >= -(textHeight - 80))
				confirmIndex -= 5;
		}
		clipScreen(graphics);
		// The confirm label appears only after scrolling past -(textHeight - 250).
		if (confirmIndex < -(textHeight - 250))
			drawOutlinedString("确认", 0, screenHeight, 36, true, graphics, 16777215, 4533803, labelFont);
		drawOutlinedString("返回", screenWidth, screenHeight, 40, true, graphics, 16777215, 4533803, labelFont);
		// Key 65536 goes to state 61 and resets Launcher.status. Key 131072 acts on the item: in
		// render mode 2, item 1 starts a new game and item 2 returns to the previous state;
		// otherwise item 0 starts a new game and the rest go to onItemAction.
		if (MainCanvas.isKeyPressed(65536)) {
			MainCanvas.changeState(61);
			Launcher.status = 0;
		} else if (MainCanvas.isKeyPressed(131072))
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
		fillVerticalGradient(graphics, 0, 0, 240, 320, 44799, 12974591);
		drawOutlinedString(texts[18], 5, 16, 20, true, graphics, 16777215, 4533803, labelFont);
		int textHeight = drawWrappedText(new StringBuffer().append(texts[19]).append(itemCost - activeActor).append(texts[20]).toString(), graphics, 5, 36, 230, 16777215, 4533803, 20, 0, 0, 240, 320);
		drawSoftKeys(3, 3);
		int confirmIndexSaved = confirmIndex;
		int confirmIndexCopy = confirmIndex;
		if (MainCanvas.isKeyPressed(1) || MainCanvas.isKeyDown(1)) {
			if (confirmIndex < 0)
				confirmIndex += 5;
		} else if (MainCanvas.isKeyPressed(2) || MainCanvas.isKeyDown(2)) {
			if (confirmIndex >= -(textHeight - 150))
				confirmIndex -= 5;
		}
		// Status 4 with money still owed pauses the loop for a choice: key 65536 clears the flag
		// to try again, key 131072 aborts.
		if (Launcher.status == 4 && !flagA && itemCost - activeActor > 0)
			flagA = true;
		if (flagA)
			if (MainCanvas.isKeyPressed(65536)) {
				flagA = false;
			} else if (MainCanvas.isKeyPressed(131072)) {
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
				new Launcher(2, pauseText, saveNames[lastTrack]).start();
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
		fillVerticalGradient(graphics, 0, 0, 240, 320, 44799, 12974591);
		int textIndex = 35 + lastTrack;
		if (purchaseResult == 0) {
			textIndex = 25;
		}
		drawWrappedText(texts[textIndex], graphics, 120, 20, 235, 16777215, 4533803, 17, 0, 0, 240, 320);
		drawSoftKeys(1, 1);
		if (MainCanvas.isKeyPressed(1245184)) {

			onItemAction(lastTrack, purchaseResult == 1);
			confirmIndex = 0;
		}
		paintShop(graphics);
	}

    /*
     * Runs a shop screen and the effects of its purchases, and keeps a small purchase record in a byte
     * buffer. drawMenu paints the item list each frame and reads keys. An unowned pick is handed to
     * selectItem and the canvas moves to state 60, while onItemAction applies the chosen
     * action once it is confirmed or declined, then switches canvas state. Owned items are bits in
     * trackStep, which saveState writes with the unlock flags and scales into MainCanvas.saveBuffer,
     * and loadState reads back in the same order. All state is static and shared by these calls.
     */


    // 物品购买确认后的处理，value 表示是否确认
    private static void onItemAction(int action, boolean value) {
        // action picks the effect and value says whether it was accepted. Every case but default
        // ends by switching canvas state, even when declined, so the confirmation screen is left.
        switch (action) {
            case 0:
                if (value) {
                    gameActivated = true;
                    // Refreshes MainCanvas.saveBuffer with the new flag before writeAuxRecord(1)
                    // is called.
                    saveState();
                    MainCanvas.writeAuxRecord(1);
                    MainCanvas.changeState(20);
                    MainCanvas.captureState();
                } else {
                    returnToMenu();
                }
                break;

            case 1:
                if (value) {
                    Actor.hero.setState(0);
                    healParty();
                    recordItemEvent(1, 20, null);
                    // Clears every notice field so a notice in progress stops and any later one
                    // starts from zero.
                    rewardShown = false;
                    rewardItemA = 0;
                    rewardCountA = 0;
                    rewardItemB = 0;
                    rewardCountB = 0;
                    rewardItemC = 0;
                    rewardCountC = 0;
                    // The partner is only touched when hasPartner is set.
                    if (hasPartner) {
                        Actor.partner.setState(0);
                        healPartner();
                    }
                    MainCanvas.changeState(9);
                } else {
                    MainCanvas.changeState(10);
                }
                break;

            case 2:
                if (value) {
                    recordItemEvent(1, 2, null);
                }
                MainCanvas.changeState(9);
                break;

            case 3:
                if (value) {
                    trackScale = 2;
                    coins += 10000;
                    // Marks bit 3, the mask drawMenu tests with 1 << item id, so a list entry with
                    // id 3 then shows the already-bought message instead of a new purchase.
                    trackStep |= 1 << 3;
                    saveState();
                    MainCanvas.writeAuxRecord(1);
                }
                MainCanvas.changeState(63);
                break;

            case 4:
                if (value) {
                    bonusMultiplier = 2;
                    coins += 10000;
                    trackStep |= 1 << 4;
                    saveState();
                    MainCanvas.writeAuxRecord(1);
                }
                MainCanvas.changeState(63);
                break;

            case 5:
                if (value) {
                    // coins is not among the fields saveState writes.
                    coins += 50000;
                }
                MainCanvas.changeState(63);
                break;

            case 6:
                // 两项数值各加 5，上限 40
                if (value) {
                    // Each value is capped at 40. For example, hp 37 becomes 42, which is then
                    // capped to 40, and mp 10 becomes 15.
                    Actor.heroLevel = Actor.heroLevel + 5 >= 40 ? 40 : Actor.heroLevel + 5;
                    Actor.partnerLevel = Actor.partnerLevel + 5 >= 40 ? 40 : Actor.partnerLevel + 5;

                    // Refreshes both sprites and their positions so the new values show at once.
                    updateHeroStats();
                    updatePartnerStats();
                    healParty();
                    healPartner();
                }
                MainCanvas.changeState(63);
                break;

            case 7:
                if (value) {
                    recordItemEvent(5, 20, null);
                    recordItemEvent(6, 20, null);
                    recordItemEvent(7, 20, null);
                    recordItemEvent(8, 20, null);
                    recordItemEvent(9, 20, null);

                    // 重置提示状态
                    rewardShown = false;
                    rewardItemA = 0;
                    rewardCountA = 0;
                    rewardItemB = 0;
                    rewardCountB = 0;
                    rewardItemC = 0;
                    rewardCountC = 0;
                }
                MainCanvas.changeState(63);
                break;

            case 8:
                if (value) {
                    extraUnlocked = true;
                    Region.regionFlags[1] = 8;
                    saveState();
                    MainCanvas.writeAuxRecord(1);
                }

                // 108 加上 0-9 的随机值
                loadingTipIndex = 108 + MainCanvas.randomInt(0, 9);
                // Cleared so state 22 counts toward the fresh target from zero.
                loadingProgress = 0;

                MainCanvas.changeState(22);
                break;

            default:
                break;
        }
    }

    // 商店界面绘制与按键处理
    public static void drawMenu(Graphics g) {
        // 1. 背景渲染
        g.setClip(0, 0, 240, 320);
        // Repainted in full each frame, so nothing from the previous state's frame stays on
        // screen.
        fillVerticalGradient(g, 0, 0, 240, 320, 0x0000AEFF, 0x00C5F9FF);

        // 2. 物品列表渲染
        for (int i = 0; i < levelSteps.length; i++) {
            g.setClip(0, 0, 240, 320);
            // Rows are 20 pixels apart from y 110; index 2 is drawn at y 150.
            int drawY = 110 + i * 20;

            // The selected row gets a highlight and white text on red, and other rows get dark
            // text on white.
            if (i == menuIndex) {
                // 绘制描边选中文字
                clipScreen(g);
                drawOutlinedString(TextTable.texts[levelSteps[i]], 120, drawY, Graphics.TOP | Graphics.HCENTER, true, g, 0x00FFFFFF, 0x00FF0000, labelFont);
            } else {
                // 绘制未选中文字
                drawOutlinedString(TextTable.texts[levelSteps[i]], 120, drawY, Graphics.TOP | Graphics.HCENTER, true, g, 0x00452E2B, 0x00FFFFFF, labelFont);
            }
        }

        // 3. 已购买提示框覆盖渲染
        if (messageVisible) {
            g.setClip(0, 0, 240, 320);
            // The box covers y 135 to 185 and overlaps the list rows drawn above it.
            int msgY = 50 + 85;
            int offsetX = 0;

            int boxColor = 0xFF87291F;  // 外框
            int mainColor = 0xFFFBD371; // 主体

            g.setColor(boxColor);
            // The outer colour is painted first, and the main fill at y 136, 48 high, covers it,
            // leaving a one-pixel border only at the top and bottom rows.
            g.fillRect(offsetX + 1, msgY, 240 - 1, 50);

            // 大色块
            g.setColor(mainColor);
            g.fillRect(offsetX + 0, 136, 240, 48);

            // 渲染 Text23
            drawWrappedText(
                TextTable.texts[23],
                g,
                120,
                140,
                230,
                0x00FFFFFF,  // 文字填充白
                0x00452E2B,  // 文字描边
                Graphics.TOP | Graphics.HCENTER,
                0,
                0,
                240,
                320
            );
        }

        // 4. 底部软按键
        drawSoftKeys(1, 1);

        // 5. 按键处理逻辑拦截
        if (MainCanvas.isKeyPressed(1) && !messageVisible) {
            menuIndex--;
            if (menuIndex < 0) {
                menuIndex = levelSteps.length - 1;
            }
        } else if (MainCanvas.isKeyPressed(2) && !messageVisible) {
            menuIndex++;
            if (menuIndex >= levelSteps.length) {
                menuIndex = 0;
            }
        } else if (MainCanvas.isKeyPressed(131072)) {
            // 取消按钮
            if (messageVisible) {
                // While the message is shown, cancel only closes it; otherwise it leaves to state
                // 9.
                messageVisible = false;
            } else {
                MainCanvas.changeState(9);
            }
        } else if (MainCanvas.isKeyPressed(1114112)) {
            // 确定按钮
            if (messageVisible) {
                messageVisible = false;
            } else if ((trackStep & 1 << levelSteps[menuIndex]) != 0) {
                // 物品已买
                messageVisible = true;
            } else {
                // 记录待购买的物品
                selectItem(levelSteps[menuIndex]);
                // The confirmation opens with its cursor on the first choice.
                confirmIndex = 0;
                MainCanvas.changeState(60);
            }
        }
    }

    // 绘制底部软按键标签
    // 左: 2 商店, 3 文本21, 8 是; 右: 3 返回, 4 状态菜单, 8 否
    private static void drawSoftKeys(int leftSoftKey, int rightSoftKey) {
        // 左侧软按键指示
        if (leftSoftKey != 1) {
            // A side value of 1 draws nothing, 2, 3 and 8 choose the left label, and 3, 4 and 8
            // choose the right label. Any other value draws nothing.
            if (leftSoftKey == 2) {
                MainCanvas.graphics.setClip(0, 0, 240, 320);
                drawOutlinedString("商店", 2, 301, Graphics.TOP | Graphics.LEFT, true, MainCanvas.graphics, 0x00FFFFFF, 0x00452E2B, labelFont);
            } else if (leftSoftKey == 3) {
                MainCanvas.graphics.setClip(0, 0, 240, 320);
                drawOutlinedString(TextTable.texts[21], 2, 301, Graphics.TOP | Graphics.LEFT, true, MainCanvas.graphics, 0x00FFFFFF, 0x00452E2B, labelFont);
            } else if (leftSoftKey != 9) {
                if (leftSoftKey == 8) {
                    MainCanvas.graphics.setClip(0, 0, 240, 320);
                    drawOutlinedString("是", 2, 301, Graphics.TOP | Graphics.LEFT, true, MainCanvas.graphics, 0x00FFFFFF, 0x00452E2B, labelFont);
                }
            }
        }

        // 右侧软按键指示
        if (rightSoftKey != 1 && rightSoftKey != 2) {
            if (rightSoftKey == 3) {
                MainCanvas.graphics.setClip(0, 0, 240, 320);
                drawOutlinedString("返回", 238, 301, Graphics.TOP | Graphics.RIGHT, true, MainCanvas.graphics, 0x00FFFFFF, 0x00452E2B, labelFont);
            } else if (rightSoftKey == 4) {
                MainCanvas.graphics.setClip(0, 0, 240, 320);
                drawOutlinedString("状态菜单", 238, 301, Graphics.TOP | Graphics.RIGHT, true, MainCanvas.graphics, 0x00FFFFFF, 0x00452E2B, labelFont);
            } else if (rightSoftKey != 9) {
                if (rightSoftKey == 8) {
                    MainCanvas.graphics.setClip(0, 0, 240, 320);
                    drawOutlinedString("否", 238, 301, Graphics.TOP | Graphics.RIGHT, true, MainCanvas.graphics, 0x00FFFFFF, 0x00452E2B, labelFont);
                }
            }
        }
    }

    // 以下存档逻辑

    // 序列化
    private static void saveState() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(buffer);
            // Record layout: boolean, int, int, boolean, int, 14 bytes in all. loadState must read
            // the fields in exactly this order and these types.
            stream.writeBoolean(gameActivated);
            stream.writeInt(trackScale);
            stream.writeInt(bonusMultiplier);
            stream.writeBoolean(extraUnlocked);
            stream.writeInt(trackStep);
            // DataOutputStream writes straight into the byte array stream, so toByteArray already
            // holds every byte before close.
            MainCanvas.saveBuffer = buffer.toByteArray(); // 写入缓冲区
            buffer.close();
            stream.close();
        } catch (Exception exception) {
            // On failure saveBuffer keeps its earlier contents.
            Debug.logError();
        }
    }

    // 反序列化
    static void loadState() {
        try {
            // A null saveBuffer throws in the constructor and is only logged. A short buffer
            // throws EOFException midway, leaving the fields read before it updated and the rest
            // unchanged.
            ByteArrayInputStream buffer = new ByteArrayInputStream(MainCanvas.saveBuffer);
            DataInputStream stream2 = new DataInputStream(buffer);
            gameActivated = stream2.readBoolean();  // 读取成员变量
            trackScale = stream2.readInt();
            bonusMultiplier = stream2.readInt();
            extraUnlocked = stream2.readBoolean();
            trackStep = stream2.readInt();
            stream2.close();
            buffer.close();
        } catch (Exception exception) {
            Debug.logError();
        }
    }
}
