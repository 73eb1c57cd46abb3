/*
 * Runs the game's frame loop on a full-screen canvas: run() repaints about every 70 ms, and each
 * paint takes one queued key snapshot, works out new and double presses, then dispatches on
 * gameState to draw a screen or perform one step of a staged load. All state is static and shared:
 * a 500-slot actor pool threaded into active and free lists, map layers drawn into a wrapping back
 * buffer, the camera, cutscene playback, quests, items and the save layout. Map entry runs through
 * loadMapStage or changeMapStage one loadingProgress step per frame, and battles are entered and
 * left through switchMode. loadGameData must run first, because the pool and string tables it
 * creates are used by every map load. Saves are built by writeSaveData into saveBuffer, stored
 * with writeRecord, and parsed back by readSaveData in the same order.
 */
import com.nokia.mid.ui.FullCanvas;
import com.qq.sms.QQSMS;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class MainCanvas extends FullCanvas implements Runnable, KeyListener {

    /**
     * Application object that exitApp shuts down and that buildSmsTexts hands to the SMS helper;
     * quitApp goes through Midlet.instance instead.
     */
    public static Midlet midlet;

    /**
     * One Sprite per resource id, created in state 53 from the /a.bin records; an entry already
     * present is kept on a later pass. Load steps point each entry's animation and image at
     * sprites[i] and images[i].
     */
    static Sprite[] actors;

    /**
     * Raw script block of the current map, copied by loadMapResources; parseScript reads the actor
     * records from its start and the cutscene scripts after them.
     */
    static byte[] scriptData;

    /**
     * Byte offset in scriptData where each script actor's record starts, filled by parseScript.
     */
    static int[] scriptOffsets;

    /**
     * Four shorts per script actor, copied from its record; getActorRect hands them to
     * rectsOverlap so updateFrame can tell whether the actor touches the view.
     */
    static short[] actorRects;

    /**
     * The /c.bin offset table, four big-endian bytes per map, read with readIntAt.
     */
    private static byte[] mapOffsets;

    /**
     * Number of script actors in the current map; it sizes scriptOffsets, actorRects, actorFlags
     * and actorSlotIndex, so all four are indexed by the same actor id.
     */
    private static int actorCount;

    /**
     * Flag bits per script actor. updateFrame activates an actor only with bit 8 set and bits 2048
     * and 4096 clear, keeps bit 16 actors active, spares bit 32 actors when off screen, does not
     * activate bit 64 actors during a script, and scripts set bit 512 on the actors they move.
     */
    static int[] actorFlags;

    /**
     * Screen selector that paint switches on each frame; change it through changeState so
     * previousState and stateFrames stay in step.
     */
    public static int gameState = 0;

    /**
     * State before the last change, kept by changeState; changeMapStage reads it to decide whether
     * to record the hero's values, and paint reads it to restart music after state 50.
     */
    public static int previousState;

    /**
     * Frames since the last state change.
     */
    public static int stateFrames;

    /**
     * Open stream on /a.bin while state 53 step 10 reads it; closed and set to null at the end of
     * that step.
     */
    private static DataInputStream resourceStream;

    /**
     * Entry count read from /a.bin; images, sprites and actors are sized by it when first created.
     */
    private static int resourceCount;

    /**
     * Images by resource id; a non-null entry is copied into actors[i].image during map load.
     */
    static Image[] images;

    /**
     * View height in pixels; the width is the fixed 240 used throughout the drawing and camera
     * code.
     */
    private static short screenHeight = 320;

    /**
     * Animations by resource id; a null entry means not loaded. Loaders put each one into a
     * numbered slot with selectSlot before Animation.initSlot runs for that slot, and the clear
     * methods null entries after Animation.clearSlot.
     */
    static Animation[] sprites;

    /**
     * Graphics last passed to paint, kept for code that draws without receiving it as an argument.
     */
    public static Graphics graphics;

    /**
     * Passed as the second argument of SaveManager.startShatter when a map is entered.
     */
    private static int cursorFrames = 5;

    static boolean loaded;

    /**
     * Battle enemy animation ids 45 to 55; loadBattleSlots nulls all of them after clearing slot 2
     * and then reloads only the two it picked.
     */
    private static int[] battleSlotIds = {
            45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55};

    static boolean canvasReady;

    /**
     * The savedHero and savedPartner fields carry HP, MP, experience and experience caps across a
     * map change: captureState and changeMapStage step 10 fill them, readSaveData sets the hero's
     * HP and MP, and changeMapStage step 90 writes them back onto the new actors.
     */
    private static int savedHeroHp;

    private static int savedPartnerHp;

    private static int savedHeroMp;

    private static int savedPartnerMp;

    private static int savedHeroExp;

    private static int savedPartnerExp;

    private static int savedHeroExpMax;

    private static int savedPartnerExpMax;

    /**
     * Animation id of the first random enemy chosen by loadBattleSlots, or -1 when the stage has
     * no enemy set.
     */
    static int firstEnemySprite = -1;

    static int secondEnemySprite = -1;

    /**
     * Bit 1 selects the map branch in updateFrame and renderFrame, and the value 2 is the battle
     * view; renderFrame skips its battle drawing when bit 4 is set. switchMode moves between the
     * two modes.
     */
    public static int renderMode = 1;

    /**
     * Fee mode read from the SMS helper in buildSmsTexts.
     */
    static int feeMode = 0;

    private static String deviceModel;

    /**
     * SMS helper created by buildSmsTexts; its values fill SaveManager.saveNames and
     * SaveManager.pauseText.
     */
    static QQSMS smsSender;

    // 默认的 tile 宽和高
    public static int tileWidth = 20;

    /**
     * loadMapLayers overwrites both sizes from every layer header it reads, so the last layer
     * decides them; initViewport, the tile drawing and the terrain lookups all use these values.
     */
    public static int tileHeight = 20;

    /**
     * Tile set names read at the end of /p<id>.bin; the next load step opens "/<name>.i" for
     * tileSets[0] and tileSets[1].
     */
    private static String firstTileSetName;

    private static String secondTileSetName;

    /**
     * Quests of the current map, read by loadMapResources; each one's col is its index in this
     * array.
     */
    public static Quest[] mapQuests;

    /**
     * Quest progress, one row per map and one cell per quest of that map. advanceQuest treats 1
     * and 4 as taken and sets 2 when a quest completes; loadMapResources creates a row only when
     * it is missing, so rows restored from a save survive reloads.
     */
    public static int[][] cellGrid;

    /**
     * Fixed eight slots. A null slot is free, and nextFreeQuestSlot returns the first one.
     */
    public static Quest[] activeQuests = new Quest[8];

    /**
     * Cached first free index of activeQuests, -1 when all eight are used; advanceQuest refuses
     * new quests at -1. It is saved and restored with the quest data.
     */
    private static int freeQuestSlot;

    /**
     * Quest of subtype 1, held apart from activeQuests; there is at most one, and a newly taken
     * one replaces it.
     */
    public static Quest mainQuest;

    /**
     * Two-byte command buffer; loadGameData marks it empty with -1 in the first byte.
     */
    public static byte[] pendingCommand;

    /**
     * Serialised Region state per map, written by saveMapState and read back by loadMapResources
     * when that map loads again; the whole array is also stored in the save.
     */
    private static byte[][] mapSnapshots;

    /**
     * First byte of the save layout; readSaveData reads nothing further unless this byte is 100.
     */
    static int saveVersion = 0;

    /**
     * Open only inside one record-store method; each of them closes it and sets it back to null
     * before returning normally.
     */
    private static RecordStore recordStore;

    /**
     * Shared save bytes: writeSaveData fills it, readSaveData parses it, and the record-store
     * methods copy it to or from a record.
     */
    static byte[] saveBuffer;

    /**
     * Forty packed item entries: the low 8 bits hold the item id minus one and the bits above hold
     * the count; addItem, findItemIndex and countItems all rely on this packing.
     */
    public static int[] itemSlots = new int[40];

    /**
     * Slot picked by addItem for a new item, -1 when none is free.
     */
    public static int freeItemSlot;

    /**
     * Sum of the frame intervals measured in run.
     */
    private static int elapsedMs;

    /**
     * Time at the start of the current frame in run; it is 0 until the first frame, so no interval
     * is added on that frame.
     */
    private static long lastFrameTime;

    /**
     * Set by quitApp and exitApp; run stops looping once it is true.
     */
    public static boolean quitting;

    static Random random = new Random();

    /**
     * Map count from /c.bin; it sizes mapSnapshots and cellGrid when they are first created.
     */
    private static int mapCount;

    /**
     * Name strings, read once by loadGameData; later calls skip over them using the section's byte
     * length.
     */
    static String[] nameTable;

    /**
     * Loaded from /s.bin by loadGameData but replaced by each map's own strings in loadMapLayers.
     */
    static String[] descTable;

    static String[] infoTable;

    static short[] itemData = new short[]{0, 2, 300, 0, 0, 0, 0, 0, 5, 1000, 0, 0, 0, 0, 1, 2, 300, 0, 0, 0, 0, 1, 5, 1000, 0, 0, 0, 0, 2,
            5, 1000, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0, 0, 4, 0, 0, 0, 0, 0, 0, 5, 0, 0, 0, 0, 0, 0, 6, 0, 0, 0, 0, 0, 0,
            7, 0, 0, 0, 0, 0, 0, 0, 0, 500, 0, 0, 0, 0, 0, 0, 1200, 0, 0, 0, 0, 0, 0, 3000, 0, 0, 0, 0, 1, 0, 500,
            0, 0, 0, 0, 1, 0, 1200, 0, 0, 0, 0, 1, 0, 3000, 0, 0, 0, 0, 8, 2, 0, 0, 0, 0, 0, 8, 6, 0, 0, 0, 0, 0, 9,
            0, 0, 0, 0, 0, 0, 11, 0, 5, 0, 0, 0, 0, 11, 0, 15, 0, 0, 100, 0, 11, 0, 30, 5, 0, 200, 0, 11, 0, 50, 5,
            5, 200, 200, 11, 0, 98, 9, 9, 500, 500, 12, 0, 4, 0, 0, 0, 0, 12, 0, 12, 0, 0, 0, 0, 12, 0, 28, 4, 0,
            120, 0, 12, 0, 46, 5, 5, 180, 180, 12, 0, 88, 6, 6, 400, 400, 13, 0, 3, 0, 0, 0, 0, 13, 0, 10, 0, 0, 60,
            0, 13, 0, 24, 3, 0, 80, 0, 13, 0, 38, 1, 1, 150, 150, 13, 0, 80, 3, 3, 300, 300, 14, 0, 4, 0, 0, 0, 0,
            14, 0, 12, 0, 0, 0, 0, 14, 0, 28, 4, 0, 120, 0, 14, 0, 46, 5, 5, 180, 180, 14, 0, 88, 6, 6, 400, 400};

    /**
     * Eight shorts per level, the row for level n starting at index (n - 1) * 8; its last value,
     * at index (n << 3) - 1, is read as the experience cap. Level 1 reads index 7, giving 50, and
     * level 2 reads index 15, giving 100.
     */
    static short[] heroLevelStats = new short[]{300, 200, 18, 9, 6, 8, 5, 50, 400, 220, 22, 15, 10, 14, 10, 100, 500, 240, 27, 21, 14, 20, 15,
            200, 600, 260, 32, 27, 18, 26, 20, 300, 700, 280, 38, 33, 22, 32, 25, 400, 800, 300, 45, 39, 26, 38, 30,
            500, 900, 320, 52, 45, 30, 44, 35, 600, 1000, 340, 59, 51, 34, 50, 40, 700, 1100, 360, 66, 57, 38, 56,
            45, 800, 1200, 380, 73, 63, 42, 62, 50, 900, 1300, 410, 80, 69, 46, 68, 55, 1050, 1400, 440, 87, 75, 50,
            74, 60, 1200, 1500, 470, 94, 81, 54, 80, 65, 1350, 1600, 500, 101, 87, 58, 86, 70, 1500, 1700, 530, 108,
            93, 62, 92, 75, 1650, 1800, 560, 115, 99, 66, 98, 80, 1800, 1900, 590, 122, 105, 70, 104, 85, 1950,
            2000, 620, 129, 111, 74, 110, 90, 2100, 2100, 650, 136, 117, 78, 116, 95, 2250, 2200, 680, 144, 125, 83,
            122, 100, 2400, 2400, 730, 152, 133, 88, 128, 105, 2600, 2600, 780, 160, 141, 93, 134, 110, 2800, 2800,
            830, 168, 149, 98, 140, 115, 3000, 3000, 880, 176, 157, 103, 146, 120, 3200, 3200, 930, 184, 165, 108,
            152, 125, 3400, 3400, 980, 192, 173, 113, 158, 130, 3600, 3600, 1030, 200, 181, 118, 164, 135, 3800,
            3800, 1080, 208, 189, 123, 170, 140, 4000, 4000, 1130, 216, 197, 128, 176, 145, 4200, 4200, 1180, 224,
            205, 133, 182, 150, 4500, 4400, 1250, 232, 213, 138, 188, 155, 4800, 4600, 1320, 240, 221, 143, 194,
            160, 5100, 4800, 1390, 248, 229, 148, 200, 165, 5400, 5000, 1460, 256, 237, 153, 206, 170, 5700, 5200,
            1530, 264, 245, 158, 212, 175, 6000, 5400, 1600, 272, 253, 163, 218, 180, 6300, 5600, 1670, 280, 261,
            168, 224, 185, 6600, 5800, 1740, 288, 269, 173, 230, 190, 6900, 6000, 1810, 296, 277, 178, 236, 195,
            7200, 6000, 1880, 300, 280, 180, 240, 200, 7500};

    /**
     * Same layout as heroLevelStats for the partner: level 1 reads index 7, giving 50, and level 2
     * reads index 15, giving 100.
     */
    static short[] partnerLevelStats = new short[]{240, 300, 12, 8, 10, 9, 5, 50, 330, 330, 16, 14, 17, 15, 10, 100, 420, 360, 20, 20, 24, 21, 15,
            200, 510, 390, 22, 26, 31, 27, 20, 300, 600, 420, 24, 32, 38, 33, 25, 400, 690, 450, 26, 38, 45, 39, 30,
            500, 780, 480, 30, 44, 52, 45, 35, 600, 870, 510, 34, 50, 59, 51, 40, 700, 960, 540, 38, 56, 66, 57, 45,
            800, 1050, 570, 42, 62, 73, 63, 50, 900, 1140, 620, 46, 68, 80, 69, 55, 1050, 1230, 670, 50, 74, 87, 75,
            60, 1200, 1320, 720, 54, 80, 94, 81, 65, 1350, 1410, 770, 58, 86, 101, 87, 70, 1500, 1500, 820, 62, 92,
            108, 93, 75, 1650, 1590, 870, 66, 98, 115, 99, 80, 1800, 1680, 920, 70, 104, 122, 105, 85, 1950, 1770,
            970, 74, 110, 129, 111, 90, 2100, 1860, 1020, 78, 116, 136, 117, 95, 2250, 1950, 1070, 83, 122, 144,
            125, 100, 2400, 2100, 1150, 88, 128, 152, 133, 105, 2600, 2250, 1230, 93, 134, 160, 141, 110, 2800,
            2400, 1310, 98, 140, 168, 149, 115, 3000, 2550, 1390, 103, 146, 176, 157, 120, 3200, 2700, 1470, 108,
            152, 184, 165, 125, 3400, 2850, 1550, 113, 158, 192, 173, 130, 3600, 3000, 1630, 118, 164, 200, 181,
            135, 3800, 3150, 1710, 123, 170, 208, 189, 140, 4000, 3300, 1790, 128, 176, 216, 197, 145, 4200, 3450,
            1870, 133, 182, 224, 205, 150, 4500, 3600, 1950, 138, 188, 232, 213, 155, 4800, 3750, 2030, 143, 194,
            240, 221, 160, 5100, 3900, 2110, 148, 200, 248, 229, 165, 5400, 4050, 2190, 153, 206, 256, 237, 170,
            5700, 4200, 2270, 158, 212, 264, 245, 175, 6000, 4350, 2350, 163, 218, 272, 253, 180, 6300, 4500, 2430,
            168, 224, 280, 261, 185, 6600, 4650, 2510, 173, 230, 288, 269, 190, 6900, 4800, 2590, 178, 236, 296,
            277, 195, 7200, 5000, 2670, 180, 240, 300, 280, 200, 7500};

    static int[] itemPrices = new int[]{1000, 5000, 1000, 5000, 20000, 100, 100, 100, 100, 100, 100, 500, 1000, 100, 500, 1000, 500, 2000,
            200, 200, 800, 2000, 5000, 20000, 200, 800, 2000, 5000, 20000, 200, 800, 2000, 5000, 20000, 200, 800,
            2000, 5000, 20000};

    /**
     * Entry count at the start of /c.bin; the offset table that follows holds four bytes per
     * entry.
     */
    private static int mapEntryCount;

    /**
     * Maps a script actor id to its pool slot, or -1 while that actor is inactive.
     * resetMapState resizes it to actorCount.
     */
    private static short[] actorSlotIndex;

    /**
     * Enemy actors of the current battle, up to 30; switchMode deactivates and clears every
     * non-null entry when returning to the map.
     */
    static Actor[] battleEnemies = new Actor[30];

    /**
     * Cleared by resetGame for a new game.
     */
    static Actor[] hudEnemies = new Actor[3];

    /**
     * Three values zeroed by switchMode when a battle ends.
     */
    static int[] lastTargets = new int[3];

    /**
     * Map actor that led into the battle; switchMode sets bits 2048 and 4096 on its script id,
     * which updateFrame checks before activating, so it stays off the map afterwards.
     */
    static Actor encounteredEnemy;

    /**
     * When true updateCameraPos pins the camera's horizontal target at 0; switchMode and resetGame
     * clear it.
     */
    public static boolean wrapLocked;

    /**
     * 500 preallocated actors; slots are never discarded, only moved between the active and free
     * lists.
     */
    static Actor[] actorPool;

    /**
     * Forward links shared by two lists: the active list starts at activeHead and the free list at
     * freeHead, and both end at -1. prevActive holds the matching back links, so a slot can be
     * unlinked from the middle in constant time.
     */
    static short[] nextActive;

    private static short[] prevActive;

    /**
     * Most recently activated slot, -1 when no actor is active; updateFrame and renderFrame walk
     * the active list from here.
     */
    static int activeHead;

    /**
     * First free slot, -1 when all 500 are active, in which case activateActor returns null.
     */
    private static int freeHead;

    /**
     * Per-frame draw list built by renderFrame, linking active slots in ascending layerOrder.
     */
    private static short[] drawOrderNext;

    /**
     * Next slot saved before the current actor runs, so a loop keeps going if that actor is
     * deactivated and relinked into the free list; one field is shared by every such loop.
     */
    private static int iterNext;

    /**
     * Id given to a pooled actor with no script id: -(64 + slot) at reset, lowered by 64 on each
     * deactivation so an old id stops matching. findActor gets the slot back as -id & 0x3F: slot 5
     * starts at -69 and 69 & 63 = 5; after one reuse it is -133, and 133 & 63 = 5.
     */
    private static int[] actorIds;

    /**
     * Count of active slots, kept by activateActor and deactivateActor.
     */
    private static int activeCount;

    /**
     * Layer Count.
     */
    private static int layerCount;

    /**
     * Layer Widths.
     */
    private static int[] layerWidths;

    /**
     * Layer Heights.
     */
    private static int[] layerHeights;

    /**
     * One byte per tile per layer, row by row. Bit 7 makes drawMapTiles draw the tile with
     * transform 2, the low 7 bits pick the frame, and 127 means no tile. Layer 2 is never drawn;
     * getTerrainAt reads its values.
     */
    private static byte[][] layerData;

    /**
     * Layer width in pixels, tiles times tileWidth: 30 tiles of 20 pixels give 600.
     * updateCameraPos limits the camera with layer 0's value.
     */
    static int[] layerPixelW;

    /**
     * Layer Pixel Height.
     */
    static int[] layerPixelH;

    /**
     * Never assigned in this class, so renderFrame always blits the back buffer; false would fill
     * the view with black instead.
     */
    private static boolean wrapScroll = true;

    /**
     * Makes the next updateViewport redraw every visible tile rather than only the newly exposed
     * rows and columns; resetMapState and unloadBattleImages set it.
     */
    private static boolean cameraDirty;

    /**
     * Tile range already drawn in the back buffer, compared by updateViewport with the range the
     * camera needs now.
     */
    private static int cachedFirstCol;

    private static int cachedLastCol;

    private static int cachedFirstRow;

    private static int cachedLastRow;

    /**
     * Back buffer size, at least one tile larger than the view in each direction so scrolling only
     * has to draw the newly exposed strip; set by initViewport.
     */
    private static int bufferWidth;

    private static int bufferHeight;

    /**
     * Wrapping tile image: tile (x, y) is drawn at (x * tileWidth mod bufferWidth, y * tileHeight
     * mod bufferHeight), and renderFrame copies the visible part out in up to four pieces. Battle
     * entry drops it and switchMode recreates it on return.
     */
    private static Image backBuffer;

    private static Graphics backGraphics;

    /**
     * Tile animation per map layer, used by drawMapTiles as tileSets[layer]; map load fills
     * indexes 0 and 1.
     */
    private static Animation[] tileSets = new Animation[4];

    /**
     * Battle background, loaded in state 54 step 20 and dropped by switchMode and clearActors.
     */
    private static Image[] bgImages = new Image[1];

    private static Image[] bgImagesCopy = new Image[1];

    /**
     * Frames counted by updateFrame while refreshNeeded is off and no dialogue line shows.
     */
    private static int idleFrames = 0;

    private static int followTargetX;

    private static int followTargetY;

    private static int shakeX;

    private static int shakeY;

    /**
     * One-shot camera limits: updateCameraPos compares the view centre with 0 at the top and left
     * and with camLimitBottom and camLimitRight on the other sides, moves the camera back when it
     * passes, and then resets that limit.
     */
    private static int camLimitTop;

    private static int camLimitBottom;

    private static int camLimitLeft;

    private static int camLimitRight;

    /**
     * Top-left of the view in map pixels; updateCameraPos moves it, and renderFrame and
     * updateViewport draw from it.
     */
    static int cameraX;

    static int cameraY;

    private static int cameraVelX;

    private static int cameraVelY;

    /**
     * View rectangle as left, top, right and bottom in map pixels, 240 by 320; updateFrame tests
     * actors and regions against it with rectsOverlap.
     */
    static short[] cameraBounds = new short[4];

    /**
     * View center X.
     */
    private static int viewCenterX;

    /**
     * View center Y.
     */
    private static int viewCenterY;

    /**
     * Horizontal window, disabled while either value is -1; when both are set updateCameraPos
     * keeps the camera and the hero inside it.
     */
    private static int clampMinX;

    private static int clampMaxX;

    /**
     * Camera X from the previous updateCameraPos call, restored when the view would reach
     * clampMaxX.
     */
    private static int lastCameraX;

    private static boolean mapLoaded = false;

    /**
     * When true updateFrame eases the camera toward its target each frame; a finished script turns
     * it off, and four idle frames turn it back on.
     */
    static boolean refreshNeeded = true;

    private static boolean fullRedraw = false;

    private static int forcedMinX;

    /**
     * Counted down by updateCameraPos while not negative; shakeOffset is added to the camera's
     * horizontal target.
     */
    private static int shakeFramesLeft;

    private static int shakeOffset;

    private static boolean clampedX;

    /**
     * Number of cutscene scripts read by parseScript; a count of 0 leaves the script arrays
     * untouched.
     */
    private static int scriptCount;

    /**
     * Length of each script in steps; updateFrame ends a script when its step count reaches this
     * value.
     */
    private static short[] scriptDurations;

    /**
     * Number of actors each script moves, one path per actor.
     */
    private static byte[] scriptSlotCounts;

    /**
     * Script actor ids per script slot; updateFrame finds or activates each one when the script
     * starts.
     */
    private static short[][] scriptActorIds;

    /**
     * Path of each script slot, 9 bytes per point; bytes 4-5 and 6-7 of a point are read as X and
     * Y when the script ends.
     */
    static byte[][][] scriptPathData;

    /**
     * Index of the running script, -1 for none; updateFrame starts it on the first frame it sees
     * scriptStep below 0.
     */
    static int activeScript = -1;

    /**
     * Current step of the active script, -1 before it starts; set back to -1 when it ends.
     */
    static int scriptStep;

    /**
     * Grows by 3 each script frame, starting from 3 after the start frame.
     */
    static int scriptDelay;

    /**
     * Script actor id of the slot whose animation id is 89; the camera follows that actor while
     * the script runs, and it is deactivated when the script ends.
     */
    private static int scriptLeaderId = -1;

    static Actor leaderActor;

    /**
     * True while a cutscene plays; it changes actor culling, camera speed and the camera target.
     */
    static boolean scriptRunning;

    static boolean scriptFlag;

    /**
     * Key mask as of this frame; isKeyDown reads it.
     */
    private static int lastKeyMask;

    /**
     * Keys that went down this frame; isKeyPressed and anyKeyPressed read it.
     */
    private static int newKeyMask;

    private static int doublePressMask;

    /**
     * Last new press, waiting to see whether the same keys are pressed again within 4 frames.
     */
    private static int pendingKeyMask;

    /**
     * Frames since a key press was first seen. A repeat of the same key within 4 frames counts as
     * a double press and is recorded in doublePressMask.
     */
    private static int keyHoldTicks;

    /**
     * Live key mask kept by keyPressed and keyReleased; paint falls back to it when the queue is
     * empty.
     */
    private static int keyMaskState;

    /**
     * Ring of key mask snapshots from the key callbacks, consumed one per frame by paint; one slot
     * stays empty to tell full from empty, so it holds at most five.
     */
    private static int[] keyQueue = new int[6];

    private static int keyQueueTail;

    private static int keyQueueHead;


    /**
     * Prepares the session: allocates the 500-slot actor pool, sets up the HUD and back buffer,
     * reads the string tables from /s.bin and, when openAuxStore reports success, loads state
     * through SaveManager.loadState. It must run before any map load, which relies on the pool and
     * the tables. A failure is logged and skips the rest of the try block, but pendingCommand is
     * still set up.
     */
    public static void loadGameData() {
        // Starting map and levels, the same values resetGame uses.
        SaveManager.stageId = 47;
        gameState = 0;
        if (SaveManager.mapDirty) {
            SaveManager.loadStage = 1;
        }
        try {
            Actor.heroLevel = 40;
            Actor.partnerLevel = 1;
            actorPool = new Actor[500];
            nextActive = new short[500];
            prevActive = new short[500];
            drawOrderNext = new short[500];
            actorIds = new int[500];
            // Every slot gets its Actor object once; later pool resets reuse these objects.
            for (int i = 0; i < 500; i++) {
                actorPool[i] = new Actor();
            }
            Hud.init();
            initViewport();
            // 字符串配表
            DataInputStream stream = openResource("/s.bin");
            // Each section starts with its string count; the first two also give their size in
            // bytes, which lets an existing name table be passed over without parsing.
            int nameCount = stream.readShort();
            int nameBytes = stream.readInt();
            if (nameTable == null) {
                nameTable = new String[nameCount];
                for (int i = 0; i < nameCount; i++) {
                    // 一次一个字符串
                    nameTable[i] = stream.readUTF();
                }
            } else {
                // nameTable 已经存在，跳过吧
                stream.skipBytes(nameBytes);
            }
            int descCount = stream.readShort();
            // Read only to move past it; the descriptions are parsed every time.
            int descBytes = stream.readInt();
            descTable = new String[descCount];
            for (int i = 0; i < descCount; i++) {
                descTable[i] = stream.readUTF();
            }
            int infoCount = stream.readShort();
            infoTable = new String[infoCount];
            for (int i = 0; i < infoCount; i++) {
                infoTable[i] = stream.readUTF();
            }

            stream.close();
            // This is reached before saveBuffer is assigned anywhere here. With an empty store
            // openAuxStore returns false, so no session is restored.
            if (openAuxStore(1)) {
                SaveManager.loadState();
            }
        } catch (Exception ex) {
            Debug.logError();
        }
        // Outside the try, so the buffer exists even when loading failed.
        pendingCommand = new byte[2];
        pendingCommand[0] = -1;
    }

    public final void showNotify() {
        if (gameState != 10 && gameState != 37 && gameState != 22) {
            return;
        }
    }

    /**
     * When the canvas is hidden outside the loading and purchase states listed, music stops and
     * the state is handed to SaveManager.setPendingScene; changeState leaves previousState alone
     * when later switching to that pending scene.
     */
    public final void hideNotify() {
        if (gameState == 10 || gameState == 37 || gameState == 22 || gameState == 54 || gameState == 38 || gameState == 63
                || gameState == 62 || gameState == 61 || gameState == 60) {
            return;
        } else {
            SaveManager.stopMusic();
            SaveManager.setPendingScene(gameState);
        }
    }

    /**
     * Runs one frame: it takes one key snapshot and derives new and double presses, advances the
     * music restart after state 50, dispatches on gameState to draw a screen or run one load step,
     * and counts stateFrames. run() drives it about every 70 ms through repaint and
     * serviceRepaints.
     */
    protected final void paint(Graphics g) {
        graphics = g;
        int curr; // current raw key mask
        // One queued snapshot per frame, so a press and a release inside the same frame are seen
        // on consecutive frames; with the queue empty the live mask is used.
        if (keyQueueTail == keyQueueHead) {
            curr = keyMaskState;
        } else {
            curr = keyQueue[keyQueueHead];
            keyQueueHead = (keyQueueHead + 1) % 6;
        }
        // Only keys absent from the last mask count as new: last 1 and current 5 give 4.
        newKeyMask = curr & ~lastKeyMask;
        lastKeyMask = curr;
        keyHoldTicks++;
        // Trace: key 4 pressed at frame f sets pendingKeyMask to 4 and keyHoldTicks to 0; it is
        // released at f + 1 and pressed again at f + 2, when keyHoldTicks is 2, below 4, and the
        // masks match, so doublePressMask becomes 4 and the pending press is consumed.
        if (newKeyMask != 0) {
            if (pendingKeyMask != 0 && keyHoldTicks < 4 && pendingKeyMask == newKeyMask) {
                doublePressMask = newKeyMask;
                pendingKeyMask = 0;
            } else {
                keyHoldTicks = 0;
                doublePressMask = 0;
                pendingKeyMask = newKeyMask;
            }
        } else if (doublePressMask != 0) {
            doublePressMask = 0;
        }
        // After state 50, resumeTimer counts frames up to 6, and music restarts on the frame it
        // reads 5.
        if (SaveManager.resumeTimer < 6 && previousState == 50) {
            if (SaveManager.resumeTimer >= 5) {
                SaveManager.playMusic(-1);
            }
            SaveManager.resumeTimer++;
        }
        switch (gameState) {
            case 0:
                SaveManager.drawLogoScreen(g);
                break;
            case 8:
                SaveManager.paintTitleMenu(g);
                break;
            case 9:
                // Map play: updates actors, scripts, regions and the camera, then draws the map,
                // dialogs, letterbox and any transition.
                updateFrame(false);
                renderFrame(g);

                if (renderMode == 1) {
                    SaveManager.paintDialogs(g);
                }

                SaveManager.drawLetterbox(g, 40, 40);

                if (SaveManager.transitionActive) {
                    SaveManager.drawShatter(g, 2);
                }
                // Event 4 goes to every held quest once per map frame.
                notifyQuests(4, -1);
                if (renderMode == 1 && !scriptRunning) {
                    // Only in map mode with no script running: mask 65536 comes from key -6 and
                    // opens state 63, and 131072 comes from key -7 and opens the main menu, state
                    // 18.
                    if (isKeyPressed(65536)) {
                        changeState(63);
                    } else if (isKeyPressed(131072)) {
                        changeState(18);
                    } else if (!isKeyPressed(8192)) {
                        isKeyPressed(16);
                        isKeyPressed(2048);
                    }
                }
                SaveManager.drawFlashAndBorder(g);
                break;
            case 10:
                // A refused revive (SaveManager.onItemAction 1) comes here from a battle, which the
                // map load can't follow (its animations are released): the battle goes on, and
                // Actor closes it as lost.
                if (renderMode == 2) {
                    changeState(9);
                    break;
                }
                // One map-load step per frame; loadingProgress decides which step runs.
                SaveManager.drawLoadingScreen(g, 9);
                loadMapStage();
                break;
            case 11:
                // Reloads the title images and slot 6 in one frame, the same work as state 53
                // steps 40 to 70 without re-reading /a.bin, then goes to the title menu; images
                // already held are kept.
                try {
                    if (SaveManager.cursorImage == null) {
                        SaveManager.cursorImage = Image.createImage("/title.n");
                    }
                    if (SaveManager.panelImage == null) {
                        SaveManager.panelImage = Image.createImage("/word24.n");
                    }
                    if (SaveManager.backgroundImage == null) {
                        SaveManager.backgroundImage = Image.createImage("/beijing.n");
                    }
                    if (SaveManager.zhaoYunPortrait == null) {
                        SaveManager.zhaoYunPortrait = Image.createImage("/tx_zhaoyun.n");
                    }
                    if (SaveManager.xiuErPortrait == null) {
                        SaveManager.xiuErPortrait = Image.createImage("/tx_xiuer.n");
                    }
                    sprites[79] = new Animation(openResource("/word23.i"));
                    sprites[79].selectSlot(6);
                    actors[79].animation = sprites[79];
                    sprites[88] = new Animation(openResource("/title_di.i"));
                    sprites[88].selectSlot(6);
                    actors[88].animation = sprites[88];
                    // Slot 6 is initialised only after both animations were selected into it.
                    Animation.initSlot(6, 2000);
                    if (SaveManager.musicEnabled) {
                        SaveManager.playMusic(-1);
                    }
                } catch (Exception ex) {
                    Debug.logError();
                }
                changeState(8);
                break;
            // Help (title entry 3; the in-game menu shows it as state 41): scrolled with the arrows.
            case 12:
                SaveManager.drawHelpPage(g);
                break;
            // About (title entry 4): scrolls by itself.
            case 13:
                SaveManager.drawAboutPage(g);
                break;
            case 14:
                // Draws the map without updating it, with SaveManager's own screen, dialogs and
                // the HUD on top.
                SaveManager.compactCells();

                renderFrame(g);
                SaveManager.drawScreen(g);
                SaveManager.paintDialogs(g);
                Hud.update();
                Hud.draw(g);
                break;
            case 15:
                SaveManager.drawSoundPrompt(g);
                break;
            case 17:
                // Updates and draws the map under the battle result.
                updateFrame(false);
                renderFrame(g);
                SaveManager.drawBattleResult(g);
                break;
            case 18:
                renderFrame(g);
                SaveManager.paintDialogs(g);
                SaveManager.drawMainMenu(g);
                break;
            case 19:
                renderFrame(g);
                SaveManager.paintDialogs(g);
                // The buy or sell choice comes first; after it, shopChoice 0 shows the buy list
                // and 1 the sell list.
                if (SaveManager.choosingBuyOrSell) {
                    SaveManager.drawBuySellPrompt(g);
                } else {
                    switch (SaveManager.shopChoice) {
                        case 0:
                            SaveManager.drawShopScreen(g);
                            SaveManager.paintButtons();
                            break;
                        case 1:
                            SaveManager.drawSellScreen(g);
                            SaveManager.paintButtons();
                            break;
                    }
                }
                break;
            case 20:
                SaveManager.drawSidePanel(g);
                break;
            case 22:
                // One map-change step per frame.
                SaveManager.drawLoadingScreen(g, -1);
                changeMapStage();
                break;
            case 23:
                SaveManager.drawSaveLoadMenu(g);
                break;
            case 24:
                renderFrame(g);
                SaveManager.paintDialogs(g);
                SaveManager.paintDialog(g);
                SaveManager.paintButtons();
                break;
            case 26:
                renderFrame(g);
                SaveManager.paintDialogs(g);
                SaveManager.paintMessage(g);
                break;
            case 27:
                SaveManager.drawNewGameConfirm(g);
                break;
            case 29:
                renderFrame(g);
                SaveManager.paintDialogs(g);
                SaveManager.drawConfirmPrompt(g);
                break;
            case 30:
                SaveManager.drawExitPrompt(g);
                break;
            case 31:
                SaveManager.drawNetworkPrompt(g);
                break;
            case 33:
                SaveManager.drawMoreGamesPrompt(g);
                break;
            case 34:
                SaveManager.paintInfoScreen(g);
                break;
            case 35:
                SaveManager.drawExitConfirm(g);
                break;
            case 37:
                SaveManager.drawLoadingScreen(g, 9);
                loadMapStage();
                break;
            case 39:
                SaveManager.drawTwoChoiceMenu(g);
                break;
            case 40:
                renderFrame(g);
                SaveManager.drawTwoChoiceMenu(g);
                break;
            case 41:
                renderFrame(g);
                SaveManager.drawHelpPage(g);
                break;
            case 50:
                SaveManager.drawPausePanel(g);
                break;
            case 51:
                SaveManager.drawLoadingScreen(g, -1);
                // State 51 draws the loading screen while starting a new game; state 52 starts one
                // with only the transition effect drawn.
                SaveManager.startNewGame();
                break;
            case 52:
                SaveManager.startNewGame();

                if (SaveManager.transitionActive) {
                    SaveManager.drawShatter(g, 2);
                }
                break;
            // Title loading is split across frames by SaveManager.loadingProgress: 10 reads the sprite
            // table, 20 loads slot 5, 40 to 60 load images, and 70 loads slot 6. The loading
            // screen is drawn after every step.
            case 53:
                // 分步加载标题资源
                try {
                    switch (SaveManager.loadingProgress) {
                        case 10:
                            // /a.bin layout: entry count, then one byte and one long per entry,
                            // then a size-prefixed Sprite record per entry. A Sprite already
                            // present skips its record, so a second pass keeps existing sprites.
                            resourceStream = openResource("/a.bin");
                            resourceCount = resourceStream.readUnsignedShort();
                            if (images == null) {
                                images = new Image[resourceCount];
                                sprites = new Animation[resourceCount];
                            }
                            if (actors == null) {
                                actors = new Sprite[resourceCount];
                            }
                            // The scratch arrays are allocated fresh on every pass, sized by the
                            // count just read.
                            Sprite.scratchInts = new int[resourceCount];
                            Sprite.scratchLongs = new long[resourceCount];

                            for (int i = 0; i < resourceCount; i++) {
                                readUnsignedByte(resourceStream);
                                Sprite.scratchLongs[i] = resourceStream.readLong();
                            }
                            for (int i = 0; i < resourceCount; i++) {
                                int size = resourceStream.readUnsignedShort();
                                if (actors[i] != null) {
                                    resourceStream.skipBytes(size);
                                    continue;
                                }
                                Sprite sprite = (actors[i] = new Sprite());
                                sprite.load(resourceStream, i);
                                Sprite.scratchInts[i] = sprite.spriteFlags;
                            }
                            resourceStream.close();
                            resourceStream = null;
                            // Title animations are selected into slot 5 here, and slot 5 is
                            // initialised in step 20 once all of them are in it.
                            sprites[67] = new Animation(openResource("/icon01.i"));
                            sprites[0x43].selectSlot(5);
                            actors[0x43].animation = sprites[0x43];
                            sprites[77] = new Animation(openResource("/word22.i"));
                            sprites[77].selectSlot(5);
                            actors[77].animation = sprites[77];
                            sprites[70] = new Animation(openResource("/word01.i"));
                            sprites[70].selectSlot(5);
                            actors[70].animation = sprites[70];
                            sprites[60] = new Animation(openResource("/bg01.i"));
                            sprites[60].selectSlot(5);
                            actors[60].animation = sprites[60];
                            sprites[61] = new Animation(openResource("/bg02.i"));
                            sprites[61].selectSlot(5);
                            actors[61].animation = sprites[61];
                            sprites[63] = new Animation(openResource("/bg04.i"));
                            sprites[63].selectSlot(5);
                            actors[63].animation = sprites[63];
                            sprites[87] = new Animation(openResource("/diandi.i"));
                            sprites[87].selectSlot(5);
                            actors[87].animation = sprites[87];
                            break;
                        case 20:
                            Animation.initSlot(5, 2000);
                            break;
                        case 40:
                            if (SaveManager.cursorImage == null) {
                                SaveManager.cursorImage = Image.createImage("/title.n");
                            }
                            break;
                        case 50:
                            if (SaveManager.panelImage == null) {
                                SaveManager.panelImage = Image.createImage("/word24.n");
                            }
                            if (SaveManager.backgroundImage == null) {
                                SaveManager.backgroundImage = Image.createImage("/beijing.n");
                            }
                            if (SaveManager.zhaoYunPortrait == null) {
                                SaveManager.zhaoYunPortrait = Image.createImage("/tx_zhaoyun.n");
                            }
                            if (SaveManager.xiuErPortrait == null) {
                                SaveManager.xiuErPortrait = Image.createImage("/tx_xiuer.n");
                            }
                            break;
                        case 60:
                            sprites[79] = new Animation(openResource("/word23.i"));
                            sprites[79].selectSlot(6);
                            actors[79].animation = sprites[79];
                            sprites[88] = new Animation(openResource("/title_di.i"));
                            sprites[88].selectSlot(6);
                            actors[88].animation = sprites[88];
                            break;

                        case 70:
                            Animation.initSlot(6, 2000);
                            if (SaveManager.musicEnabled) {
                                SaveManager.playMusic(-1);
                            }
                            break;
                    }
                } catch (Exception ex) {
                    Debug.logError();
                }
                SaveManager.drawLoadingScreen(g, 8);
                break;
            case 54:
                // Battle entry in steps: 20 drops the back buffer and loads the background, 40
                // loads the effect animations, 60 selects them into slot 4 and initialises it, and
                // 80 releases them, sets renderMode to 2 and starts battle music.
                SaveManager.drawLoadingScreen(g, 9);
                try {
                    switch (SaveManager.loadingProgress) {
                        case 20:
                            // The map back buffer is dropped and gcAndYield runs before the
                            // background is created; switchMode recreates the buffer after the
                            // battle.
                            backBuffer = null;
                            gcAndYield();
                            bgImages[0] = Image.createImage("/bg_junying01.n");
                            break;
                        case 40:
                            sprites[9] = new Animation(openResource("/light.i"));
                            sprites[14] = new Animation(openResource("/s00.i"));
                            sprites[16] = new Animation(openResource("/s02.i"));
                            sprites[18] = new Animation(openResource("/s04.i"));
                            sprites[19] = new Animation(openResource("/s05.i"));
                            sprites[21] = new Animation(openResource("/s07.i"));
                            sprites[22] = new Animation(openResource("/s08.i"));
                            sprites[24] = new Animation(openResource("/s10.i"));
                            sprites[25] = new Animation(openResource("/s11.i"));
                            sprites[27] = new Animation(openResource("/s13.i"));
                            // Map 49 uses a different set for ids 15, 20 and 26, which
                            // loadMapBattleSprites loads. The loops below must skip those ids for
                            // the same map, or they would act on null entries.
                            if (SaveManager.stageId != 49) {
                                sprites[15] = new Animation(openResource("/s01.i"));
                                sprites[20] = new Animation(openResource("/s06.i"));
                                sprites[26] = new Animation(openResource("/s12.i"));
                            }
                            break;
                        case 60:
                            // Ids 17 and 23 are skipped because step 40 loads neither; id 23
                            // belongs to the map load.
                            for (int i = 14; i <= 27; i++) {
                                if (i == 17 || i == 23) {
                                    continue;
                                }
                                if (SaveManager.stageId != 49 || (i != 15 &&
                                        i != 20 && i != 26)) {
                                    sprites[i].selectSlot(4);
                                    actors[i].animation = sprites[i];
                                }
                            }
                            sprites[9].selectSlot(4);
                            actors[9].animation = sprites[9];
                            Animation.initSlot(4, 500);
                            break;
                        case 80:
                            for (int i = 14; i <= 27; i++) {
                                if (i == 17 || i == 23) {
                                    continue;
                                }
                                if (SaveManager.stageId != 49 || (i !=
                                        15 && i != 20 && i != 26)) {
                                    sprites[i].release(true, 0);
                                }
                            }
                            sprites[9].release(true, 0);
                            // From here updateFrame and renderFrame take their battle branches.
                            renderMode = 2;
                            SaveManager.playMusic(0);
                            break;
                    }
                } catch (Exception ex) {
                    Debug.logError();
                }
                break;
            case 55:
                SaveManager.paintTitle(g);
                break;
            case 60:
                SaveManager.paintPurchaseConfirm(g);
                break;
            case 61:
                SaveManager.paintPurchaseResult(g);
                break;
            case 62:
                SaveManager.paintPurchaseIntro(g);
                break;
            case 63:
                SaveManager.drawMenu(g);
                SaveManager.paintShop(g);
                break;
            case 70:
                SaveManager.drawSaveScreen(g);
                break;
        }
        // stateFrames counts frames in the current state; changeState sets it back to 0.
        stateFrames++;
        Debug.buffer.length();
    }

    /**
     * Resets all progress values for a new game.
     */
    static void resetGame() {
        initViewport();
        SaveManager.stageId = 47;
        Actor.heroLevel = 40;
        Actor.partnerLevel = 1;
        SaveManager.coins = 0;

        // With these null, loadMapResources builds new ones on the next map load, so the first map
        // starts from its file alone.
        mapSnapshots = null;
        Region.regionFlags = null;
        // Quest cells too, like the region state above, so a new game starts with no quest taken.
        cellGrid = null;
        freeQuestSlot = 0;
        wrapLocked = false;
        // Without a hero or partner, spawnMapActors creates both at the cursor, which is set to 0,
        // 0 just below.
        Actor.hero = null;
        Actor.partner = null;
        MapCursor.cursorX = 0;
        MapCursor.cursorY = 0;
        refreshNeeded = true;
        for (int i = 0; i < SaveManager.heroEquipment.length; i++) {
            SaveManager.heroEquipment[i] = 0;
        }
        for (int i = 0; i < SaveManager.partnerEquipment.length; i++) {
            SaveManager.partnerEquipment[i] = 0;
        }
        for (int i = 0; i < SaveManager.heroStatBonus.length; i++) {
            SaveManager.heroStatBonus[i] = 0;
        }
        for (int i = 0; i < itemSlots.length; i++) {
            itemSlots[i] = 0;
        }
        for (int i = 0; i < Actor.pathCounts.length; i++) {
            Actor.pathCounts[i] = 0;
        }

        // Quest slots, HUD enemies and skill levels go back to empty before the new game.
        mainQuest = null;
        for (int i = 0; i < activeQuests.length; i++) {
            activeQuests[i] = null;
        }
        for (int i = 0; i < hudEnemies.length; i++) {
            hudEnemies[i] = null;
        }
        for (int i = 0; i < SaveManager.heroSkillLevels.length; i++) {
            SaveManager.heroSkillLevels[i] = 0;
            SaveManager.partnerSkillLevels[i] = 0;
        }
        Actor.heroExp = 0;
        SaveManager.hasPartner = false;
        SaveManager.showDoor = true;
        // The same mapDirty and loadStage values that loadGameData checks on start.
        SaveManager.mapDirty = true;
        SaveManager.loadStage = 1;
    }

    /**
     * Staged map entry used by states 10 and 37, with one SaveManager.loadingProgress step per frame. The
     * order matters: 10 reads the map, 20 the tile sets and script, 30 to 50 the sprites, 60 binds
     * them, 70 spawns the actors, 80 sets up the HUD data and 90 loads the per-map extras.
     */
    private static void loadMapStage() {
        try {

            switch (SaveManager.loadingProgress) {
                case 10:
                    // The pool and tile slot 1 are cleared before anything from the new map is
                    // read.
                    resetActors();
                    loadMapResources(SaveManager.stageId);
                    loadMapLayers(SaveManager.stageId);
                    if (MapCursor.pendingMap >= 0) {
                        SaveManager.stageId = MapCursor.pendingMap;
                        MapCursor.pendingMap = -1;
                    }
                    // Needs Region.regionFlags, which loadMapResources creates when it is null.
                    setStageFlag();
                    break;
                case 20:
                    // The names come from loadMapLayers in step 10.
                    tileSets[0] = new Animation(openResource("/" + firstTileSetName + ".i"));
                    tileSets[1] = new Animation(openResource("/" + secondTileSetName + ".i"));

                    // parseScript must come first, because resetMapState sizes actorSlotIndex from
                    // the actorCount it reads.
                    parseScript();
                    resetMapState();
                    SaveManager.lvBuPortrait = Image.createImage("/tx_lvbu.n");
                    SaveManager.caoCaoPortrait = Image.createImage("/tx_caocao.n");
                    break;

                case 30:
                    // Steps 30 to 50 only create animations; step 60 selects them into slot 0.
                    sprites[68] = new Animation(openResource("/icon02.i"));
                    sprites[69] = new Animation(openResource("/num01.i"));
                    sprites[72] = new Animation(openResource("/word03.i"));
                    sprites[71] = new Animation(openResource("/word02.i"));
                    sprites[73] = new Animation(openResource("/word04.i"));
                    sprites[75] = new Animation(openResource("/word06.i"));
                    sprites[76] = new Animation(openResource("/word07.i"));
                    sprites[23] = new Animation(openResource("/s09.i"));
                    sprites[8] = new Animation(openResource("/house2.i"));
                    sprites[80] = new Animation(openResource("/zhandou_bg01.i"));
                    sprites[83] = new Animation(openResource("/zhandou_icon.i"));
                    sprites[74] = new Animation(openResource("/word05.i"));
                    sprites[78] = new Animation(openResource("/word21.i"));
                    sprites[58] = new Animation(openResource("/zhaoyun.i"));
                    sprites[59] = new Animation(openResource("/zuoci.i"));
                    sprites[4] = new Animation(openResource("/animal.i"));
                    sprites[5] = new Animation(openResource("/mapicon.i"));
                    break;

                case 40:
                    sprites[12] = new Animation(openResource("/translate.i"));
                    sprites[11] = new Animation(openResource("/save.i"));
                    sprites[44] = new Animation(openResource("/xiuer.i"));
                    sprites[30] = new Animation(openResource("/lvbu.i"));
                    sprites[31] = new Animation(openResource("/man.i"));
                    sprites[32] = new Animation(openResource("/man01.i"));
                    sprites[33] = new Animation(openResource("/man02.i"));
                    sprites[84] = new Animation(openResource("/zhandou_num.i"));
                    sprites[85] = new Animation(openResource("/zhandou_num_up.i"));
                    sprites[86] = new Animation(openResource("/lv_num.i"));
                    sprites[62] = new Animation(openResource("/bg03.i"));
                    sprites[23] = new Animation(openResource("/s09.i"));
                    break;

                case 50:
                    sprites[66] = new Animation(openResource("/bg07.i"));
                    sprites[13] = new Animation(openResource("/shadow.i"));
                    sprites[57] = new Animation(openResource("/zhandou_zhaoyun.i"));
                    sprites[56] = new Animation(openResource("/zhandou_xiuer.i"));
                    sprites[28] = new Animation(openResource("/biaoqing.i"));
                    sprites[29] = new Animation(openResource("/child.i"));
                    sprites[31] = new Animation(openResource("/man.i"));
                    sprites[34] = new Animation(openResource("/man03.i"));
                    sprites[35] = new Animation(openResource("/man04.i"));
                    sprites[36] = new Animation(openResource("/man05.i"));
                    sprites[38] = new Animation(openResource("/man07.i"));
                    sprites[37] = new Animation(openResource("/man06.i"));
                    sprites[39] = new Animation(openResource("/npc.i"));
                    sprites[41] = new Animation(openResource("/props.i"));
                    sprites[42] = new Animation(openResource("/weapon.i"));
                    sprites[40] = new Animation(openResource("/old.i"));
                    sprites[43] = new Animation(openResource("/woman.i"));
                    break;
                case 60:
                    // Binds every loaded animation and image to its actor before
                    // spawnMapActors spawns actors that use them.
                    for (int i = 0; i < sprites.length; i++) {

                        if (sprites[i] != null) {
                            sprites[i].selectSlot(0);
                            actors[i].animation = sprites[i];
                        }
                        if (images[i] != null) {
                            actors[i].image = images[i];
                        }
                    }
                    // The first tile set joins slot 1 here and the second in step 70, just before
                    // slot 1 is initialised.
                    tileSets[0].selectSlot(1);
                    break;

                case 70:
                    tileSets[1].selectSlot(1);
                    // Slot 0 holds the sprites bound in step 60 and slot 1 the two tile sets.
                    Animation.initSlot(0, 5000);
                    Animation.initSlot(1, 0x258);
                    // 0xff202020 is the opaque form of the dark fill drawn behind map tiles.
                    SaveManager.startShatter(10, cursorFrames, 0xff202020, true);
                    if (SaveManager.stageId != 0) {
                        SaveManager.delayTicks = 0;
                    }
                    // Needs actorSlotIndex from step 20 and the animations bound in step 60.
                    spawnMapActors();

                    // Released only after the actors were spawned with them.
                    for (int i = 0; i < sprites.length; i++) {
                        if (sprites[i] != null) {
                            sprites[i].release(true, 0);
                        }
                    }
                    return;
                case 80:
                    SaveManager.playMusic(1);
                    SaveManager.updateHeroStats();
                    SaveManager.updatePartnerStats();
                    SaveManager.healParty();
                    // Each one's experience cap comes from the table row of its own level.
                    Actor.heroExpMax = heroLevelStats[(Actor.heroLevel << 3) - 1];
                    Actor.partnerExpMax = partnerLevelStats[(Actor.partnerLevel << 3) - 1];
                    SaveManager.resetUnlocks();
                    SaveManager.initCells();
                    break;

                case 90:
                    // Last step: the actor set for this stage, the random enemy pair in slot 2,
                    // then the map-specific set in slot 7. loadBattleSlots must come first because
                    // it nulls ids 45 to 55, which the map set also uses.
                    loadActorImages();
                    loadBattleSlots();
                    loadMapBattleSprites();
                    return;
                default:
                    return;
            }
        } catch (Exception ex) {
            Debug.logError();
        }
    }

    /**
     * Keeps slot 3 loaded with the actor set for the current stage: ids 0 and 1 for stages 5 to
     * 26, 35 to 37 and 47, and ids 2, 3, 7 and 10 for the rest. The other set is freed first, and
     * if the right set is already present nothing is loaded; going from stage 10 to stage 30 finds
     * sprites[0] set, clears slot 3 and loads the second set.
     */
    private static void loadActorImages() {
        try {

            if ((SaveManager.stageId >= 5 && SaveManager.stageId <= 26) || (SaveManager.stageId >= 35 && SaveManager.stageId <= 37) || SaveManager.stageId == 47) {
                // The check for the other set looks at id 2, and the check for this set at id 0.
                if (sprites[2] != null) {
                    Animation.clearSlot(3, true);
                    sprites[0] = null;
                    sprites[1] = null;
                    sprites[2] = null;
                    sprites[7] = null;
                }
                if (sprites[0] == null) {
                    sprites[0] = new Animation(openResource("/actor01.i"));
                    sprites[0].selectSlot(3);
                    actors[0].animation = sprites[0];
                    sprites[1] = new Animation(openResource("/actor02.i"));
                    sprites[1].selectSlot(3);
                    actors[1].animation = sprites[1];
                    Animation.initSlot(3, 2000);
                }
            } else {
                if (sprites[0] != null) {
                    Animation.clearSlot(3, true);
                    sprites[0] = null;
                    sprites[1] = null;
                    sprites[2] = null;
                    sprites[7] = null;
                }
                if (sprites[0x02] == null) {
                    sprites[2] = new Animation(openResource("/actor03.i"));
                    sprites[2].selectSlot(3);
                    actors[2].animation = sprites[2];
                    sprites[3] = new Animation(openResource("/actor04.i"));
                    sprites[3].selectSlot(3);
                    actors[3].animation = sprites[3];
                    sprites[7] = new Animation(openResource("/house1.i"));
                    sprites[7].selectSlot(3);
                    actors[7].animation = sprites[7];
                    sprites[10] = new Animation(openResource("/tree.i"));
                    sprites[10].selectSlot(3);
                    actors[10].animation = sprites[10];
                    Animation.initSlot(3, 2000);
                }
            }
        } catch (Exception ex) {
            Debug.logError();
        }
    }

    /**
     * Frees the battle effects in slot 4 and the battle character animations 56 and 57, then
     * fetches the back buffer's Graphics again, snaps the camera and redraws every visible tile.
     */
    private static void unloadBattleImages() {
        Animation.clearSlot(4, true);
        // Id 23 is kept because the map load owns it; on map 49 ids 15 and 20 are kept because
        // slot 7 holds them.
        for (int i = 14; i <= 27; i++) {
            if (i == 23) {
                continue;
            }
            if (SaveManager.stageId != 49 || (i != 15 && i != 20)) {
                sprites[i] = null;
            }
        }
        sprites[57] = null;
        sprites[56] = null;
        gcAndYield();
        initViewport();
        // Setting cameraDirty before updateViewport makes it redraw the whole view into the buffer
        // switchMode just recreated.
        updateCameraPos(true);
        cameraDirty = true;
        updateViewport(cameraX, cameraY);
    }

    /**
     * Records the hero's and partner's full HP and MP, experience and experience caps so they can
     * be restored after a map load.
     */
    static void captureState() {
        if (Actor.hero != null && Actor.hero.current != null) {
            // updateHeroStats runs first so maximum holds fresh values; full HP and MP are stored
            // here, whereas changeMapStage step 10 stores the current ones. At level 2 the
            // experience cap comes from heroLevelStats index 15.
            SaveManager.updateHeroStats();
            savedHeroHp = Actor.hero.maximum[0];
            savedHeroMp = Actor.hero.maximum[1];
        }
        savedHeroExp = Actor.heroExp;
        savedPartnerExp = Actor.partnerExp;
        savedHeroExpMax = heroLevelStats[(Actor.heroLevel << 3) - 1];
        savedPartnerExpMax = partnerLevelStats[(Actor.partnerLevel << 3) - 1];
        if (Actor.partner != null) {
            SaveManager.updatePartnerStats();
            savedPartnerHp = Actor.partner.maximum[0];
            savedPartnerMp = Actor.partner.maximum[1];
        }
    }

    /**
     * Staged map change driven by state 22, one SaveManager.loadingProgress step per frame. 10 saves the
     * hero state and frees the old map's battle animations, 20 to 50 load the new map, and 90 puts
     * the saved state back. 100 enters the map state.
     */
    public static void changeMapStage() {
        try {

            switch (SaveManager.loadingProgress) {
                case 10:
                    // After state 10 or 20 the saved fields are left as they are, so the values
                    // stored earlier by captureState or readSaveData are what step 90 restores.
                    if (previousState != 10 && previousState != 20) {
                        if (Actor.hero != null && Actor.hero.current != null) {
                            savedHeroHp = Actor.hero.current[0];
                            savedHeroMp = Actor.hero.current[1];
                        }
                        savedHeroExp = Actor.heroExp;
                        savedPartnerExp = Actor.partnerExp;
                        savedHeroExpMax = Actor.heroExpMax;
                        savedPartnerExpMax = Actor.partnerExpMax;
                        if (Actor.partner != null) {
                            savedPartnerHp = Actor.partner.current[0];
                            savedPartnerMp = Actor.partner.current[1];
                        }
                    }
                    // Slot 7 holds the previous map's set from loadMapBattleSprites; it is cleared
                    // before the references below are dropped.
                    Animation.clearSlot(7, true);
                    // 释放上一张地图专用的战斗动画
                    if (SaveManager.prevMap == 48) {
                        sprites[49] = null;
                        sprites[26] = null;
                        sprites[16] = null;
                        sprites[9] = null;
                    } else if (SaveManager.prevMap == 47) {
                        sprites[26] = null;
                        sprites[14] = null;
                    } else if (SaveManager.prevMap == 0) {
                        sprites[14] = null;
                    } else if (SaveManager.prevMap == 28) {
                        sprites[55] = null;
                        sprites[47] = null;
                    } else if (SaveManager.prevMap == 35) {
                        sprites[46] = null;
                    } else if (SaveManager.prevMap == 36) {
                        sprites[52] = null;
                    } else if (SaveManager.prevMap == 34) {
                        sprites[50] = null;
                    } else if (SaveManager.prevMap == 49) {
                        sprites[52] = null;
                        sprites[26] = null;
                        sprites[20] = null;
                        sprites[15] = null;
                    } else if (SaveManager.prevMap == 33) {
                        sprites[54] = null;
                    } else if (SaveManager.prevMap == 40) {
                        sprites[48] = null;
                    } else if (SaveManager.prevMap == 42) {
                        sprites[45] = null;
                    }
                    SaveManager.feeIndex = 0;
                    // The pool, tile slot 1 and every actor path count are cleared before step 20
                    // reads the new map.
                    resetActors();
                    for (int i = 0; i < Actor.pathCounts.length; i++) {
                        Actor.pathCounts[i] = 0;
                    }
                    return;
                case 20:
                    // The pending map is committed here, and prevMap records the map being left;
                    // step 90 of this change and step 10 of the next one read it.
                    if (MapCursor.pendingMap >= 0) {
                        SaveManager.prevMap = SaveManager.stageId;
                        SaveManager.stageId = MapCursor.pendingMap;
                        MapCursor.pendingMap = -1;
                    }
                    loadMapResources(SaveManager.stageId);
                    loadMapLayers(SaveManager.stageId);
                    break;
                case 30:
                    tileSets[0] = new Animation(openResource("/" + firstTileSetName + ".i"));
                    tileSets[1] = new Animation(openResource("/" + secondTileSetName + ".i"));

                    parseScript();
                    resetMapState();
                    break;
                case 40:
                    // Both tile sets share slot 1; the slot is initialised after both are
                    // selected, and then both are released.
                    tileSets[0].selectSlot(1);
                    tileSets[1].selectSlot(1);
                    Animation.initSlot(1, 0x258);
                    tileSets[0].release(true, 0);
                    tileSets[1].release(true, 0);
                    break;
                case 50:
                    // Only rebinds animations and images to actors; the slots they were selected
                    // into are kept.
                    for (int i = 0; i < sprites.length; i++) {

                        if (sprites[i] != null) {
                            actors[i].animation = sprites[i];
                        }
                        if (images[i] != null) {
                            actors[i].image = images[i];
                        }
                    }
                    return;
                case 60:
                    // Spawns the new map's actors, then starts the entry effect and map music.
                    spawnMapActors();
                    SaveManager.startShatter(10, cursorFrames, 0xff202020, true);
                    SaveManager.playMusic(1);
                    break;
                case 70:
                    loadBattleSlots();
                    SaveManager.delayTicks = 0;
                    break;
                case 80:
                    setStageFlag();
                    loadMapBattleSprites();
                    break;
                case 90:
                    loadActorImages();
                    SaveManager.updateHeroStats();
                    SaveManager.updatePartnerStats();
                    // Moving from map 48 to map 0 skips the restore, leaving the values the stat
                    // updates just set.
                    if (SaveManager.stageId == 0 && SaveManager.prevMap == 48) {
                        break;
                    }
                    // spawnMapActors in step 60 created the hero and partner if they were missing.
                    Actor.hero.current[0] = savedHeroHp;
                    Actor.partner.current[0] = savedPartnerHp;
                    Actor.hero.current[1] = savedHeroMp;
                    Actor.partner.current[1] = savedPartnerMp;
                    Actor.heroExp = savedHeroExp;
                    Actor.partnerExp = savedPartnerExp;
                    Actor.heroExpMax = savedHeroExpMax;
                    Actor.partnerExpMax = savedPartnerExpMax;
                    break;
                case 100:
                    // Step 100 resets the turn counter, enters map play and turns showDoor on,
                    // which lets renderFrame draw actors with animation id 49.
                    Actor.turnCount = 0;
                    changeState(9);
                    SaveManager.showDoor = true;
                    return;
                default:
                    return;
            }
        } catch (Exception ex) {
            Debug.logError();
        }
    }

    /**
     * Loads the map-specific animations into slot 7. changeMapStage stage 10 frees the same ids per
     * prevMap, so the two lists must stay matched.
     */
    private static void loadMapBattleSprites() {

        boolean flag = false;
        if (SaveManager.stageId == 48) {
            sprites[49] = new Animation(openResource("/zhandou_huaxiong.i"));
            sprites[49].selectSlot(7);
            actors[49].animation = sprites[49];
            sprites[26] = new Animation(openResource("/s12.i"));
            sprites[26].selectSlot(7);
            actors[26].animation = sprites[26];
            sprites[16] = new Animation(openResource("/s02.i"));
            sprites[16].selectSlot(7);
            actors[16].animation = sprites[16];
            sprites[9] = new Animation(openResource("/light.i"));
            sprites[9].selectSlot(7);
            actors[9].animation = sprites[9];
            flag = true;
        } else if (SaveManager.stageId == 47) {
            sprites[26] = new Animation(openResource("/s12.i"));
            sprites[26].selectSlot(7);
            actors[26].animation = sprites[26];
            sprites[14] = new Animation(openResource("/s00.i"));
            sprites[14].selectSlot(7);
            actors[14].animation = sprites[14];
            flag = true;
        } else if (SaveManager.stageId == 0) {
            sprites[14] = new Animation(openResource("/s00.i"));
            sprites[14].selectSlot(7);
            actors[14].animation = sprites[14];
            flag = true;
        } else if (SaveManager.stageId == 28) {
            sprites[55] = new Animation(openResource("/zhandou_xiong.i"));
            sprites[55].selectSlot(7);
            actors[55].animation = sprites[55];
            flag = true;
        } else if (SaveManager.stageId == 16) {
            sprites[47] = new Animation(openResource("/zhandou_dongzhuo.i"));
            sprites[47].selectSlot(7);
            actors[47].animation = sprites[47];
            flag = true;
        } else if (SaveManager.stageId == 35) {
            sprites[46] = new Animation(openResource("/zhandou_dianwei.i"));
            sprites[46].selectSlot(7);
            actors[46].animation = sprites[46];
            flag = true;
        } else if (SaveManager.stageId == 36) {
            sprites[52] = new Animation(openResource("/zhandou_lvbu.i"));
            sprites[52].selectSlot(7);
            actors[52].animation = sprites[52];
            flag = true;
        } else if (SaveManager.stageId == 34) {
            sprites[50] = new Animation(openResource("/zhandou_kulou.i"));
            sprites[50].selectSlot(7);
            actors[50].animation = sprites[50];
            flag = true;
        } else if (SaveManager.stageId == 49) {
            sprites[52] = new Animation(openResource("/zhandou_lvbu.i"));
            sprites[52].selectSlot(7);
            actors[52].animation = sprites[52];
            sprites[26] = new Animation(openResource("/s12.i"));
            sprites[26].selectSlot(7);
            actors[26].animation = sprites[26];
            sprites[20] = new Animation(openResource("/s06.i"));
            sprites[20].selectSlot(7);
            actors[20].animation = sprites[20];
            sprites[15] = new Animation(openResource("/s01.i"));
            sprites[15].selectSlot(7);
            actors[15].animation = sprites[15];
            flag = true;
        } else if (SaveManager.stageId == 33) {
            sprites[54] = new Animation(openResource("/zhandou_wujiang.i"));
            sprites[54].selectSlot(7);
            actors[54].animation = sprites[54];
            flag = true;
        } else if (SaveManager.stageId == 40) {
            sprites[48] = new Animation(openResource("/zhandou_guihuo.i"));
            sprites[48].selectSlot(7);
            actors[48].animation = sprites[48];
            flag = true;
        } else if (SaveManager.stageId == 42) {
            sprites[45] = new Animation(openResource("/zhandou_daoshi.i"));
            sprites[45].selectSlot(7);
            actors[45].animation = sprites[45];
            flag = true;
        }
        // Slot 7 is initialised only when the stage matched one of the branches above.
        if (flag) {
            Animation.initSlot(7, 3000);
        }
    }

    /**
     * Chooses the two enemy animations for random battles on the current stage and loads them into
     * slot 2. Stages 16, 27 to 32, 48 and 49 fix 54 and 53; 33, 34, 43, 45 and 46 fix 45 and 48,
     * but 38 to 44 fix 55 and 51 and, being checked later, turn stage 43 into 55 and 51. Stages 35
     * to 37 and 47 get a random pair; others outside 27 to 49 load nothing and leave both ids at
     * -1.
     */
    private static void loadBattleSlots() {

        boolean load = false;
        firstEnemySprite = -1;
        secondEnemySprite = -1;

        // random picks for the two enemy units
        int firstPick = 0;
        int secondPick = 0;

        if (SaveManager.stageId == 48 || SaveManager.stageId == 27 || SaveManager.stageId == 32 || SaveManager.stageId == 28 || SaveManager.stageId == 29 || SaveManager.stageId == 30 || SaveManager.stageId == 31 || SaveManager.stageId == 49 ||
                SaveManager.stageId == 16) {
            firstEnemySprite = 54;
            load = true;
        }
        if (SaveManager.stageId == 43 || SaveManager.stageId == 33 || SaveManager.stageId == 34 || SaveManager.stageId == 45 || SaveManager.stageId == 46) {
            firstEnemySprite = 45;
            load = true;
        }
        if (SaveManager.stageId >= 38 && SaveManager.stageId <= 44) {
            firstEnemySprite = 55;
            load = true;
        }

        // Only stages 35, 36, 37 and 47 reach this roll, since every other stage in the range has
        // a fixed first enemy; randomInt(1, 5) returns 1 to 5.
        if (SaveManager.stageId <= 49 && SaveManager.stageId >= 27 && firstEnemySprite == -1) {
            firstPick = randomInt(1, 5);
            switch (firstPick) {
                case 1:
                    firstEnemySprite = 45;
                    break;
                case 2:
                    firstEnemySprite = 48;
                    break;
                case 3:
                    firstEnemySprite = 50;
                    break;
                case 4:
                    firstEnemySprite = 51;
                    break;
                case 5:
                    firstEnemySprite = 55;
                    break;
            }
            load = true;
        }
        if (SaveManager.stageId == 48 || SaveManager.stageId == 27 || SaveManager.stageId == 32 || SaveManager.stageId == 28 || SaveManager.stageId == 29 || SaveManager.stageId == 30 || SaveManager.stageId == 31 || SaveManager.stageId == 49 ||
                SaveManager.stageId == 16) {
            secondEnemySprite = 53;
            load = true;
        }
        if (SaveManager.stageId == 43 || SaveManager.stageId == 34 || SaveManager.stageId == 45 || SaveManager.stageId == 46) {
            secondEnemySprite = 48;
            load = true;
        }
        if (SaveManager.stageId >= 38 && SaveManager.stageId <= 44) {
            secondEnemySprite = 51;
            load = true;
        }
        if (SaveManager.stageId == 33) {
            secondEnemySprite = 48;
            load = true;
        }
        if (SaveManager.stageId <= 49 && SaveManager.stageId >= 27 && secondEnemySprite == -1) {
            secondPick = randomInt(1, 5);
            // re-roll until it differs from the first pick
            if (secondPick == firstPick) {
                while (secondPick == firstPick) {
                    secondPick = randomInt(1, 5);
                }
            }
            // The second enemy is then set from the first whatever the roll gave: 55 pairs with
            // 51, 51 with 55, 48 or 45 with 50, and 50 with 48. A first pick of 2 gives 48 and
            // then 50.
            if (firstEnemySprite == 55) {
                secondPick = 4;
            } else if (firstEnemySprite == 51) {
                secondPick = 5;
            } else if (firstEnemySprite == 48 || firstEnemySprite == 45) {
                secondPick = 3;
            } else if (firstEnemySprite == 50) {
                secondPick = 2;
            }
            switch (secondPick) {
                case 1:
                    secondEnemySprite = 45;
                    break;
                case 2:
                    secondEnemySprite = 48;
                    break;
                case 3:
                    secondEnemySprite = 50;
                    break;
                case 4:
                    secondEnemySprite = 51;
                    break;
                case 5:
                    secondEnemySprite = 55;
                    break;
            }

            load = true;
        }
        // Clearing slot 2 and every id in battleSlotIds first means only the chosen pair stays
        // loaded.
        if (load) {
            Animation.clearSlot(2, true);
            for (int i = 0; i < battleSlotIds.length; i++) {
                sprites[battleSlotIds[i]] = null;
            }
            if (firstEnemySprite == 45 || secondEnemySprite == 45) {
                sprites[45] = new Animation(openResource("/zhandou_daoshi.i"));
                sprites[45].selectSlot(2);
            }
            if (firstEnemySprite == 46 || secondEnemySprite == 46) {
                sprites[46] = new Animation(openResource("/zhandou_dianwei.i"));
                sprites[46].selectSlot(2);
            }
            if (firstEnemySprite == 47 || secondEnemySprite == 47) {
                sprites[47] = new Animation(openResource("/zhandou_dongzhuo.i"));
                sprites[47].selectSlot(2);
            }
            if (firstEnemySprite == 48 || secondEnemySprite == 48) {
                sprites[48] = new Animation(openResource("/zhandou_guihuo.i"));
                sprites[48].selectSlot(2);
            }
            if (firstEnemySprite == 49 || secondEnemySprite == 49) {
                sprites[49] = new Animation(openResource("/zhandou_huaxiong.i"));
                sprites[49].selectSlot(2);
            }
            if (firstEnemySprite == 50 || secondEnemySprite == 50) {
                sprites[50] = new Animation(openResource("/zhandou_kulou.i"));
                sprites[50].selectSlot(2);
            }
            if (firstEnemySprite == 51 || secondEnemySprite == 51) {
                sprites[51] = new Animation(openResource("/zhandou_lang.i"));
                sprites[51].selectSlot(2);
            }
            if (firstEnemySprite == 52 || secondEnemySprite == 52) {
                sprites[52] = new Animation(openResource("/zhandou_lvbu.i"));
                sprites[52].selectSlot(2);
            }
            if (firstEnemySprite == 53 || secondEnemySprite == 53) {
                sprites[53] = new Animation(openResource("/zhandou_wenguan.i"));
                sprites[53].selectSlot(2);
            }
            if (firstEnemySprite == 54 || secondEnemySprite == 54) {
                sprites[54] = new Animation(openResource("/zhandou_wujiang.i"));
                sprites[54].selectSlot(2);
            }
            if (firstEnemySprite == 55 || secondEnemySprite == 55) {
                sprites[55] = new Animation(openResource("/zhandou_xiong.i"));
                sprites[55].selectSlot(2);
            }

            // Slot 2 is initialised after the loads selected their animations into it, and only
            // then are the two released.
            Animation.initSlot(2, 300);
            sprites[firstEnemySprite].release(true, 0);
            sprites[secondEnemySprite].release(true, 0);
        }
    }

    /**
     * Writes region flag 3: 156 on stages 27 to 46 and 0 on every other stage. Region.regionFlags
     * must already exist, which loadMapResources ensures.
     */
    private static void setStageFlag() {

        if (SaveManager.stageId < 27 || SaveManager.stageId > 46) {
            Region.regionFlags[3] = 0;
            return;
        }
        Region.regionFlags[3] = 156;
    }

    /**
     * Moves between map and battle. An odd mode ends a battle: battle-view actors and enemies are
     * deactivated, the hero and partner are restored from their backups, the encountered enemy is
     * kept off the map, battle animations are freed, and portraits and music come back. An even
     * mode starts one: portraits are dropped, a loading tip is picked, Actor.startBattle runs and
     * state 54 loads the battle assets. Both branches finish by snapping the camera.
     */
    public static void switchMode(int mode) {
        if ((mode & 0x1) != 0) {
            renderMode = mode;
            // iterNext is read before deactivateActor relinks the slot into the free list.
            for (int i = activeHead; i >= 0; i = iterNext) {
                iterNext = nextActive[i];
                Actor actor;
                if ((actor = actorPool[i]).battleView) {
                    deactivateActor(actor.slot);
                }
            }
            bgImages[0] = null;
            wrapLocked = false;
            int index = 1;

            Actor.restore(Actor.hero, Actor.heroBackup);
            Actor.restore(Actor.partner, Actor.partnerBackup);
            for (int i = 0; i < 30; i++) {
                if (battleEnemies[i] != null) {

                    if (battleEnemies[i].slot >= 0) {
                        deactivateActor(battleEnemies[i].slot);
                    }
                    battleEnemies[i] = null;
                }
            }
            if (encounteredEnemy != null && encounteredEnemy.actorId >= 0) {
                // 6144 is 2048 | 4096, and updateFrame activates no actor with either bit.
                actorFlags[encounteredEnemy.actorId] |= 6144;
                if (encounteredEnemy.slot != -1) {
                    deactivateActor(encounteredEnemy.slot);
                }
            }
            encounteredEnemy = null;
            lastTargets[0] = 0;
            lastTargets[1] = 0;
            lastTargets[2] = 0;

            // Whatever odd mode was passed, map play resumes with renderMode 1.
            renderMode = 1;

            wrapLocked = false;

            Actor.hero = Actor.heroBackup;
            Actor.partner = Actor.partnerBackup;

            if (Actor.hero.state == 21 || Actor.hero.state == 20) {
                Actor.turnCount = Actor.turnLimit;
            }
            unloadBattleImages();
            // unloadBattleImages nulled ids 16 and 26, part of map 48's slot 7 set, so that set is
            // loaded again.
            if (SaveManager.stageId == 48) {
                loadMapBattleSprites();
            }
            SaveManager.startShatter(2, 6, 0xff202020, true);
            SaveManager.playMusic(1);
            // State 54 dropped the buffer on the way into battle.
            if (backBuffer == null) {
                backBuffer = Image.createImage(bufferWidth, bufferHeight);
                backGraphics = backBuffer.getGraphics();
            }

            try {
                SaveManager.lvBuPortrait = Image.createImage("/tx_lvbu.n");
                SaveManager.caoCaoPortrait = Image.createImage("/tx_caocao.n");
                SaveManager.xiuErPortrait = Image.createImage("/tx_xiuer.n");
                SaveManager.zhaoYunPortrait = Image.createImage("/tx_zhaoyun.n");
                SaveManager.playMusic(1);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        } else {
            SaveManager.lvBuPortrait = null;
            SaveManager.caoCaoPortrait = null;
            SaveManager.xiuErPortrait = null;
            SaveManager.zhaoYunPortrait = null;
            // randomInt(0, 9) gives a tip index from 108 to 117.
            SaveManager.loadingTipIndex = 108 + randomInt(0, 9);
            SaveManager.loadingProgress = 0;
            Actor.startBattle();
            changeState(54);
        }
        updateCameraPos(false);
    }

    /**
     * Called by updateFrame in battle mode. When SaveManager.battleOver is set the hero takes
     * action 14 with 1 and is flipped; otherwise, unless the hero is already in state 14, it takes
     * action 14 with 5, unflipped, and music 4 starts.
     */
    public static void setBattleEndAction() {
        if (SaveManager.battleOver) {
            Actor.hero.setAction(14, 1, 0, 0);
            Actor.hero.flipped = true;
            return;
        }
        if (Actor.hero.state != 14) {
            Actor.hero.setAction(14, 5, 0, 0);
            Actor.hero.flipped = false;
            SaveManager.playMusic(4);
        }
    }

    /**
     * Clears per-map actor state before a map load while keeping loaded sprites: the hero and
     * partner references, tile slot 1, the actor pool, the HUD and the dialogue line. delayTicks
     * starts at 10.
     */
    private static void resetActors() {
        refreshNeeded = true;
        SaveManager.delayTicks = 10;
        Settings.triggerRunning = false;
        Actor.hero = null;
        Actor.partner = null;
        renderMode = 1;

        Animation.clearSlot(1, true);
        resetActorPool();

        Hud.reset();
        SaveManager.dialogueLine = -1;
        gcAndYield();

    }

    /**
     * Like resetActors, but also drops both tile sets, clears slot 0 and nulls every sprite, so
     * the next map load starts with nothing loaded.
     */
    public static void resetSession() {
        refreshNeeded = true;
        SaveManager.delayTicks = 10;
        Settings.triggerRunning = false;
        Actor.hero = null;
        Actor.partner = null;
        renderMode = 1;

        // 清动画
        Animation.clearSlot(1, true);
        tileSets[0] = null;
        tileSets[1] = null;
        Animation.clearSlot(0, true);

        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = null;
        }

        resetActorPool();
        Hud.reset();
        SaveManager.dialogueLine = -1;
        gcAndYield();
    }

    /**
     * Frees map animations, slots 0 and 3, two portraits and the battle background, keeping the
     * listed title ids that state 53 and state 11 load.
     */
    public static void clearActors() {
        Animation.clearSlot(0, true);
        for (int i = 0; i < sprites.length; i++) {
            // 这些动画保留，不清
            if (sprites[i] == null || i == 67 || i == 79 || i == 88 || i == 77 || i == 70 ||
                    i == 60 || i == 63 || i == 61) {
                continue;
            }
            sprites[i] = null;
        }
        Animation.clearSlot(3, true);
        SaveManager.lvBuPortrait = null;
        SaveManager.caoCaoPortrait = null;
        bgImages[0] = null;
        System.gc();
    }

    /**
     * Frees the title images and slot 6 with its two animations; state 11 or 53 loads them again.
     */
    public static void clearImages() {
        SaveManager.panelImage = null;
        SaveManager.backgroundImage = null;
        SaveManager.frameImage = null;
        SaveManager.cursorImage = null;
        Animation.clearSlot(6, true);
        sprites[79] = null;
        sprites[88] = null;
        gcAndYield();
    }

    /**
     * Looks up the active actor for a script id; returns null for a negative id or an inactive
     * actor and never activates one, unlike findActor.
     */
    public static Actor getActorById(int id) {
        if (id < 0) {
            return null;
        }

        short slot;
        if ((slot = actorSlotIndex[id]) < 0) {
            return null;
        }
        return actorPool[slot];
    }

    /**
     * Activates every script actor with bit 16, then creates the hero (animation 58) and partner
     * (animation 44) when missing, placed at the map cursor. Positions carry 8 fraction bits: a
     * cursor X of 30 gives posX 7680.
     */
    private static void spawnMapActors() {
        for (int n = 0; n < actorCount; n++) {
            int f = actorFlags[n];
            short everyActorSlot = actorSlotIndex[n];
            if ((f & 0x10) != 0) {
                activateActor(n, false);
            }
        }

        if (Actor.hero == null) {
            // The cursor facing picks the spawn action and flip; an unknown facing falls back to
            // action 2.
            switch (MapCursor.cursorFacing) {
                case 1:
                    (Actor.hero = Actor.spawn(58, 0, MapCursor.cursorX << 8, MapCursor.cursorY << 8, false)).flipped = false;
                    break;
                case 2:
                    Actor.hero = Actor.spawn(58, 1, MapCursor.cursorX << 8, MapCursor.cursorY << 8, false);
                    break;
                case 4:
                    (Actor.hero = Actor.spawn(58, 0, MapCursor.cursorX << 8, MapCursor.cursorY << 8, false)).flipped = true;
                    break;
                case 8:
                    Actor.hero = Actor.spawn(58, 2, MapCursor.cursorX << 8, MapCursor.cursorY << 8, false);
                    break;
                default:
                    break;
            }
            if (Actor.hero == null) {
                Actor.hero = Actor.spawn(58, 2, (MapCursor.cursorX << 8), (MapCursor.cursorY << 8), false);
            }
        }
        // The partner is placed on the hero and follows the same facing rules.
        if (Actor.partner == null) {
            switch (MapCursor.cursorFacing) {
                case 1:
                    (Actor.partner = Actor.spawn(44, 0, Actor.hero.posX, Actor.hero.posY, false)).flipped = false;
                    break;
                case 2:
                    Actor.partner = Actor.spawn(44, 1, Actor.hero.posX, Actor.hero.posY, false);
                    break;
                case 4:
                    (Actor.partner = Actor.spawn(44, 0, Actor.hero.posX, Actor.hero.posY, false)).flipped = true;
                    break;
                case 8:
                    Actor.partner = Actor.spawn(44, 2, Actor.hero.posX, Actor.hero.posY, false);
                    break;
            }
            if (Actor.partner == null) {
                Actor.partner = Actor.spawn(44, 2, Actor.hero.posX, Actor.hero.posY, false);
            }
        }
        // On stage 47 the hero's action is set to 2 whatever the facing.
        if (SaveManager.stageId == 47) {
            Actor.hero.action = 2;
        }
        Actor.hero.facing = MapCursor.cursorFacing;
        // An existing hero keeps its old position unless the cursor is away from 0, 0; newly
        // spawned ones are already there.
        if (MapCursor.cursorX > 0 || MapCursor.cursorY > 0) {
            Actor.hero.posX = MapCursor.cursorX << 8;
            Actor.hero.posY = MapCursor.cursorY << 8;
            Actor.partner.posX = MapCursor.cursorX << 8;
            Actor.partner.posY = MapCursor.cursorY << 8;
        }
        Actor.hero.state = 1;

        // Snaps the camera to the hero without easing.
        updateCameraPos(false);
    }

    /**
     * Creates the SMS helper and fills SaveManager.pauseText and the nine strings in
     * SaveManager.saveNames. Each string joins the helper's first requested text, fixed fields,
     * its three channel values, the device model, its id value and a code pair that differs by
     * entry; entries 3 and 4 carry the same pair.
     */
    public static void buildSmsTexts() {
        Midlet midletRef = Midlet.instance;
        MainCanvas canvasRef = Midlet.canvas;

        smsSender = new QQSMS(midlet);
        deviceModel = "N73";
        String ch1 = smsSender.getChannelFirst();
        String ch2 = smsSender.getChannelSecond();
        String ch3 = smsSender.getInterChannel();
        String qq = smsSender.getQQ();
        feeMode = smsSender.getFeeMode();
        String[] sms = smsSender.requestSMS(2);
        SaveManager.pauseText = sms[1];
        SaveManager.saveNames[0] = sms[0] + " 221 100 Z600 " + ch1 + " " + ch2 + " " + ch3 + " " + deviceModel + " " + qq + " " + "01 01" + " Z600";
        SaveManager.saveNames[1] = sms[0] + " 221 100 Z600 " + ch1 + " " + ch2 + " " + ch3 + " " + deviceModel + " " + qq + " " + "02 02" + " Z600";
        SaveManager.saveNames[2] = sms[0] + " 221 100 Z600 " + ch1 + " " + ch2 + " " + ch3 + " " + deviceModel + " " + qq + " " + "10 03" + " Z600";
        SaveManager.saveNames[3] = sms[0] + " 221 100 Z600 " + ch1 + " " + ch2 + " " + ch3 + " " + deviceModel + " " + qq + " " + "13 02" + " Z600";
        SaveManager.saveNames[4] = sms[0] + " 221 100 Z600 " + ch1 + " " + ch2 + " " + ch3 + " " + deviceModel + " " + qq + " " + "13 02" + " Z600";
        SaveManager.saveNames[5] = sms[0] + " 221 100 Z600 " + ch1 + " " + ch2 + " " + ch3 + " " + deviceModel + " " + qq + " " + "06 03" + " Z600";
        SaveManager.saveNames[6] = sms[0] + " 221 100 Z600 " + ch1 + " " + ch2 + " " + ch3 + " " + deviceModel + " " + qq + " " + "11 08" + " Z600";
        SaveManager.saveNames[7] = sms[0] + " 221 100 Z600 " + ch1 + " " + ch2 + " " + ch3 + " " + deviceModel + " " + qq + " " + "03 04" + " Z600";
        SaveManager.saveNames[8] = sms[0] + " 221 100 Z600 " + ch1 + " " + ch2 + " " + ch3 + " " + deviceModel + " " + qq + " " + "03 09" + " Z600";
    }

    /**
     * Switches state and restarts stateFrames. previousState is not updated when entering or
     * leaving state 50, or when going to SaveManager.pendingScene, so those screens return to the
     * state before them.
     */
    public static void changeState(int newState) {
        if (newState != 50 && gameState != 50 && newState != SaveManager.pendingScene) {
            previousState = gameState;
        }
        gameState = newState;
        stateFrames = 0;

        if (gameState != 11) {
            int currentState = gameState;
        }
        // The map screen image is loaded on the first entry to state 20 and kept afterwards.
        if (newState == 20) {
            if (SaveManager.mapImage == null) {
                try {
                    SaveManager.mapImage = Image.createImage("/map.n");
                } catch (IOException ex) {
                    Debug.logError();
                }
            }
        }
    }

    /**
     * Reads /p<mapId>.bin: a layer count, then per layer its width and height in tiles, the tile
     * width and height, and its tile bytes; then a string table that replaces descTable, and the
     * two tile set names. A 30 by 20 layer of 20-pixel tiles gives 600 by 400 pixels and 600 tile
     * bytes.
     */
    private static void loadMapLayers(int mapId) throws IOException {
        String path = "/p" + mapId + ".bin";
        DataInputStream stream = openResource(path);

        layerCount = readUnsignedByte(stream);

        layerData = new byte[layerCount][];

        layerWidths = new int[layerCount];
        layerHeights = new int[layerCount];
        layerPixelW = new int[layerCount];
        layerPixelH = new int[layerCount];
        for (int i = 0; i < layerCount; i++) {
            layerWidths[i] = readShort(stream);

            layerHeights[i] = readShort(stream);

            tileWidth = readUnsignedByte(stream);
            tileHeight = readUnsignedByte(stream);

            layerPixelW[i] = layerWidths[i] * tileWidth;
            layerPixelH[i] = layerHeights[i] * tileHeight;

            layerData[i] = new byte[layerWidths[i] * layerHeights[i]];
            stream.readFully(layerData[i]);
        }

        short descCount = readShort(stream);
        descTable = new String[descCount];

        for (int i = 0; i < descCount; i++) {
            descTable[i] = stream.readUTF();
        }

        firstTileSetName = stream.readUTF();
        secondTileSetName = stream.readUTF();
        stream.close();
        System.gc();
    }

    /**
     * Handles a quest cell: row mapId, column questIndex. If the cell is active (1 or 4) it checks the
     * quest for completion, grants rewards and marks the cell 2. Any other value starts the quest,
     * which returns false when no quest slot is free.
     */
    public static boolean advanceQuest(int state, int mapId, int questIndex) {
        Quest quest;
        if (cellGrid[mapId][questIndex] == 1 || cellGrid[mapId][questIndex] == 4) {
            // The main quest is matched first by its map row and quest column; other quests are
            // searched in activeQuests.
            if (mainQuest != null && mainQuest.row == mapId && mainQuest.col == questIndex) {
                if (mainQuest.enterState(state)) {
                    cellGrid[mapId][questIndex] = 2;
                    SaveManager.setDialog(-3, mainQuest, 50);
                    // Items named by a condition are taken from the inventory only when the
                    // condition reports 1 and the quest status is 2.
                    for (int i = 0; i < mainQuest.conditions.length; i++) {
                        QuestCondition cond = mainQuest.conditions[i];

                        if (cond.isSatisfied() == 1 && mainQuest.getStatus() == 2) {
                            SaveManager.consumeItem(mainQuest.conditions[i].itemId, mainQuest.conditions[i].goal);
                        }
                    }
                    if (mainQuest != null) {
                        for (int i = 0; i < mainQuest.effects.length; i++) {
                            QuestEffect effect = mainQuest.effects[i];
                            effect.apply();
                        }
                    }
                    mainQuest = null;
                }
            } else {
                for (int i = 0; i < activeQuests.length; i++) {
                    if (activeQuests[i] != null && activeQuests[i].row == mapId && activeQuests[i].col == questIndex) {

                        if (activeQuests[i].enterState(state)) {
                            cellGrid[mapId][questIndex] = 2;
                            for (int j = 0; j < activeQuests[i].conditions.length; j++) {
                                QuestCondition cond = activeQuests[i].conditions[j];

                                if (cond.isSatisfied() == 1 && activeQuests[i].getStatus() == 2) {
                                    SaveManager.consumeItem(activeQuests[i].conditions[j].itemId, activeQuests[i].conditions[j].goal);
                                }
                            }
                            SaveManager.setDialog(-3, activeQuests[i], 50);
                            if (activeQuests[i] != null) {
                                for (int j = 0; j < activeQuests[i].effects.length; j++) {
                                    QuestEffect effect = activeQuests[i].effects[j];
                                    effect.apply();
                                }
                            }
                            activeQuests[i] = null;
                            // Shifts later quests down over the freed entry so held quests stay
                            // packed at the front: A, null, B becomes A, B, null. The free slot is
                            // then recomputed.
                            for (int k = 0; k < activeQuests.length; k++) {
                                if (activeQuests[k] == null) {
                                    for (int l = k + 1; l < activeQuests.length; l++) {
                                        activeQuests[l - 1] = activeQuests[l];
                                    }
                                    activeQuests[activeQuests.length - 1] = null;
                                }
                            }
                            freeQuestSlot = nextFreeQuestSlot();
                        }
                    }
                }
            }
        } else {
            // A quest not yet taken is built through Quest.setStateAt for this cell.
            quest = Quest.setStateAt(questIndex, state, mapId);
            if (quest.conditions != null) {
                int length = quest.conditions.length;
                for (int l = 0; l < length; l++) {
                    int type = quest.conditions[l].type;
                }
            }
            // A full slot list refuses any new quest, including one of subtype 1.
            if (freeQuestSlot != -1 && quest != null) {
                // Cell 1 marks the quest as taken, so the next call for this cell checks it for
                // completion.
                cellGrid[mapId][questIndex] = 1;
                if (quest.subtype == 1) {
                    mainQuest = quest;
                } else {
                    activeQuests[freeQuestSlot] = quest;
                    freeQuestSlot = nextFreeQuestSlot();
                }
                SaveManager.setDialog(-2, quest, 50);
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Passes an event to the main quest and to every held quest; paint sends event 4 each map
     * frame, and addItem sends event 2 with the item id.
     */
    public static void notifyQuests(int event, int param) {
        if (mainQuest != null) {
            mainQuest.onEvent(event, param);
        }
        for (int i = 0; i < activeQuests.length; i++) {
            if (activeQuests[i] != null) {
                activeQuests[i].onEvent(event, param);
            }
        }
    }

    /**
     * First null index in activeQuests, or -1 when all eight are in use.
     */
    private static int nextFreeQuestSlot() {
        for (int i = 0; i < 8; i++) {
            if (activeQuests[i] == null) {
                return i;
            }
        }
        return -1;
    }

    public static int getCellValue(int mapId, int questIndex) {
        try {
            return cellGrid[mapId][questIndex];
        } catch (Exception ex) {
            Debug.logError();
        }
        return cellGrid[mapId][questIndex];
    }

    /**
     * Serialises every current Region into mapSnapshots[stageId]; loadMapResources reads them back
     * in the same order, so the map file must list the same regions in the same order. Needs
     * mapSnapshots, which loadMapResources creates.
     */
    public static void saveMapState() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            for (int i = 0; i < Region.regions.length; i++) {
                Region region = Region.regions[i];
                region.write(out);
            }
            mapSnapshots[SaveManager.stageId] = buffer.toByteArray();
        } catch (Exception ex) {
            Debug.logError();
        }
    }

    /**
     * Serialises the whole game into saveBuffer in a fixed order that readSaveData reads back
     * field for field; a field added here needs the matching read there. A count of -1 marks
     * missing data, and a failure is logged and leaves saveBuffer as it was.
     */
    public static void writeSaveData() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeByte(saveVersion);
            // Date and time fields from SaveManager, followed by levels, experience, coins and the
            // current stage.
            out.writeInt(SaveManager.currentYear);
            out.writeInt(SaveManager.currentMonth);
            out.writeInt(SaveManager.currentDay);
            out.writeInt(SaveManager.currentHour);
            out.writeInt(SaveManager.currentMinute);
            out.writeInt(Actor.heroLevel);
            out.writeInt(Actor.partnerLevel);
            out.writeInt(Actor.heroExp);
            out.writeInt(SaveManager.coins);
            out.writeByte(SaveManager.stageId);
            out.writeBoolean(SaveManager.hasPartner);
            out.writeBoolean(SaveManager.mapDirty);
            if (Actor.hero != null) {
                out.writeInt(Actor.hero.current[0]);
                out.writeInt(Actor.hero.current[1]);
            } else {
                // Without a hero, 100 HP and 100 MP are saved.
                out.writeInt(100);
                out.writeInt(100);
            }
            for (int i = 0; i < SaveManager.heroItemBoosts.length; i++) {
                out.writeShort(SaveManager.heroItemBoosts[i]);
            }
            for (int i = 0; i < SaveManager.partnerItemBoosts.length; i++) {
                out.writeShort(SaveManager.partnerItemBoosts[i]);
            }
            for (int i = 0; i < SaveManager.heroStatBonus.length; i++) {
                out.writeInt(SaveManager.heroStatBonus[i]);
            }
            for (int i = 0; i < SaveManager.partnerStatBonus.length; i++) {
                out.writeInt(SaveManager.partnerStatBonus[i]);
            }
            for (int i = 0; i < SaveManager.heroSkillLevels.length; i++) {
                out.writeInt(SaveManager.heroSkillLevels[i]);
            }
            for (int i = 0; i < SaveManager.partnerSkillLevels.length; i++) {
                out.writeInt(SaveManager.partnerSkillLevels[i]);
            }
            for (int i = 0; i < SaveManager.heroUpgrades.length; i++) {
                out.writeInt(SaveManager.heroUpgrades[i]);
            }
            for (int i = 0; i < SaveManager.partnerUpgrades.length; i++) {
                out.writeInt(SaveManager.partnerUpgrades[i]);
            }
            // One count byte serves both equipment arrays, and readSaveData reads that many of
            // each, so the two arrays must have the same length.
            out.writeByte(SaveManager.heroEquipment.length);

            for (int i = 0; i < SaveManager.heroEquipment.length; i++) {
                out.writeInt(SaveManager.heroEquipment[i]);
            }
            for (int i = 0; i < SaveManager.partnerEquipment.length; i++) {
                out.writeInt(SaveManager.partnerEquipment[i]);
            }
            out.writeByte(itemSlots.length);
            for (int i = 0; i < itemSlots.length; i++) {
                out.writeInt(itemSlots[i]);
            }
            if (Actor.hero == null) {
                out.writeInt(0);
                out.writeInt(0);
            } else {
                // Positions are stored in pixels by dropping the 8 fraction bits, and readSaveData
                // loads them into the map cursor.
                out.writeInt(Actor.hero.posX >> 8);
                out.writeInt(Actor.hero.posY >> 8);
            }
            if (mapSnapshots == null) {
                out.writeShort(-1);
            } else {
                // Each snapshot is prefixed by its length as a short, or -1 when that map has
                // none.
                out.writeShort(mapSnapshots.length);
                for (int j = 0; j < mapSnapshots.length; j++) {
                    if (mapSnapshots[j] != null) {
                        out.writeShort(mapSnapshots[j].length);
                        out.write(mapSnapshots[j]);
                    } else {
                        out.writeShort(-1);
                    }
                }
            }
            if (Region.regionFlags != null) {
                out.writeShort(Region.regionFlags.length);
                for (int j = 0; j < Region.regionFlags.length; j++) {
                    out.writeInt(Region.regionFlags[j]);
                }
            } else {
                out.writeShort(-1);
            }
            // Quests are written only when the cell grid exists, matching the branch readSaveData
            // takes.
            if (cellGrid == null) {
                // write(-1) stores the low byte, which readSaveData's readByte returns as -1.
                out.write(-1);
            } else {
                out.writeByte(cellGrid.length);
                for (int j = 0; j < cellGrid.length; j++) {
                    if (cellGrid[j] != null) {
                        out.writeByte(cellGrid[j].length);
                        for (int x = 0; x < cellGrid[j].length; x++) {
                            out.writeByte(cellGrid[j][x]);
                        }
                    } else {
                        out.writeByte(0);
                    }
                }
                // Followed by the main quest and all eight slots, each behind a marker byte of 0
                // for present or -1 for empty.
                out.writeShort(freeQuestSlot);
                if (mainQuest == null) {
                    out.writeByte(-1);
                } else {
                    out.writeByte(0);
                    mainQuest.write(out);
                }
                for (int i = 0; i < activeQuests.length; i++) {
                    if (activeQuests[i] == null) {
                        out.writeByte(-1);
                    } else {
                        out.writeByte(0);
                        activeQuests[i].write(out);
                    }
                }
            }
            // Fixed trailing int; readSaveData reads it into a local.
            out.writeInt(778899);
            saveBuffer = buffer.toByteArray();
        } catch (Exception ex) {
            Debug.logError();
        }
    }

    /**
     * Overwrites the given save slot with an empty record.
     */
    public static void clearSaveSlot(int slot) {
        // writeSaveData only sizes the buffer here; zeroing it gives a first byte of 0, which
        // loadSaveSlot treats as an empty slot.
        writeSaveData();
        for (int i = 0; i < saveBuffer.length; i++) saveBuffer[i] = 0;

        writeRecord(slot);
    }

    /**
     * Reads record slot of "tms.sav" into saveBuffer; record ids start at 1. On an empty store it
     * writes three zeroed records the size of a current save and leaves saveBuffer zeroed, so
     * loadSaveSlot then reports the slot empty.
     */
    protected static boolean loadRecord(int slot) {
        try {
            recordStore = RecordStore.openRecordStore("tms.sav", true);
            if (recordStore.getNumRecords() != 0) {

                saveBuffer = recordStore.getRecord(slot);
                recordStore.closeRecordStore();
                recordStore = null;
                return true;
            }
            writeSaveData();
            for (int i = 0; i < saveBuffer.length; i++) saveBuffer[i] = 0;

            recordStore.addRecord(saveBuffer, 0, saveBuffer.length);
            recordStore.addRecord(saveBuffer, 0, saveBuffer.length);
            recordStore.addRecord(saveBuffer, 0, saveBuffer.length);

            recordStore.closeRecordStore();
            recordStore = null;
            return true;
        } catch (Exception ex) {
            Debug.logError();
        }
        return false;
    }

    /**
     * Same pattern on "sanguosms.sav", but it reads record 1 whatever slot is passed.
     */
    private static boolean openAuxStore(int slot) {
        try {
            recordStore = RecordStore.openRecordStore("sanguosms.sav", true);
            if (recordStore.getNumRecords() != 0) {
                saveBuffer = recordStore.getRecord(1);
                recordStore.closeRecordStore();
                recordStore = null;
                return true;
            }
            if (saveBuffer == null) {
                // Nothing is loaded yet to size the records: the store stays empty until
                // writeAuxRecord fills it.
                recordStore.closeRecordStore();
                recordStore = null;
                return false;
            }
            // Zeroes whatever buffer is loaded and uses its size for the three empty records.
            for (int i = 0; i < saveBuffer.length; i++) saveBuffer[i] = 0;

            recordStore.addRecord(saveBuffer, 0, saveBuffer.length);
            recordStore.addRecord(saveBuffer, 0, saveBuffer.length);
            recordStore.addRecord(saveBuffer, 0, saveBuffer.length);
            recordStore.closeRecordStore();
            recordStore = null;
            return true;
        } catch (Exception ex) {
            Debug.logError();
        }
        return false;
    }

    /**
     * Parses saveBuffer in writeSaveData's order. HP and MP go to the saved fields and the stored
     * position to the map cursor, so a later map load applies them. A failure is logged and leaves
     * the fields read so far in place.
     */
    static void readSaveData() {
        try {
            ByteArrayInputStream buffer = new ByteArrayInputStream(saveBuffer);
            DataInputStream in = new DataInputStream(buffer);
            saveVersion = readUnsignedByte(in);
            // A zeroed slot reads as version 0 and stops here, leaving the game state untouched.
            if (saveVersion != 100) {
                in.close();
                buffer.close();
                return;
            }
            SaveManager.currentYear = in.readInt();
            SaveManager.currentMonth = in.readInt();
            SaveManager.currentDay = in.readInt();
            SaveManager.currentHour = in.readInt();
            SaveManager.currentMinute = in.readInt();
            Actor.heroLevel = in.readInt();
            Actor.partnerLevel = in.readInt();
            Actor.heroExp = in.readInt();
            SaveManager.coins = in.readInt();
            SaveManager.stageId = readUnsignedByte(in);
            SaveManager.hasPartner = in.readBoolean();
            SaveManager.mapDirty = in.readBoolean();
            savedHeroHp = readInt(in);
            savedHeroMp = readInt(in);
            for (int i = 0; i < SaveManager.heroItemBoosts.length; i++) {
                SaveManager.heroItemBoosts[i] = readShort(in);
            }
            for (int i = 0; i < SaveManager.partnerItemBoosts.length; i++) {
                SaveManager.partnerItemBoosts[i] = readShort(in);
            }
            for (int i = 0; i < SaveManager.heroStatBonus.length; i++) {
                SaveManager.heroStatBonus[i] = in.readInt();
            }
            for (int i = 0; i < SaveManager.partnerStatBonus.length; i++) {
                SaveManager.partnerStatBonus[i] = in.readInt();
            }
            for (int i = 0; i < SaveManager.heroSkillLevels.length; i++) {
                SaveManager.heroSkillLevels[i] = in.readInt();
            }
            for (int i = 0; i < SaveManager.partnerSkillLevels.length; i++) {
                SaveManager.partnerSkillLevels[i] = in.readInt();
            }
            for (int i = 0; i < SaveManager.heroUpgrades.length; i++) {
                SaveManager.heroUpgrades[i] = in.readInt();
            }
            for (int i = 0; i < SaveManager.partnerUpgrades.length; i++) {
                SaveManager.partnerUpgrades[i] = in.readInt();
            }
            // One count is used for both equipment arrays, as written.
            byte len = readUnsignedByte(in);

            for (int i = 0; i < len; i++) {
                SaveManager.heroEquipment[i] = in.readInt();
            }
            for (int i = 0; i < len; i++) {
                SaveManager.partnerEquipment[i] = in.readInt();
            }
            byte itemCount = readUnsignedByte(in);
            for (int i = 0; i < itemCount; i++) {
                itemSlots[i] = in.readInt();
            }
            MapCursor.cursorX = readInt(in);
            MapCursor.cursorY = readInt(in);
            short snapshotCount;

            // -1 means no snapshot array was saved, and the current one is kept.
            if ((snapshotCount = readShort(in)) != -1) {

                mapSnapshots = new byte[snapshotCount][];
                for (int i = 0; i < snapshotCount; i++) {
                    short snapshotLength;
                    if ((snapshotLength = in.readShort()) != -1) {
                        mapSnapshots[i] = new byte[snapshotLength];
                        in.readFully(mapSnapshots[i]);
                    }
                }
            }
            short flagCount;
            if ((flagCount = readShort(in)) != -1) {
                Region.regionFlags = new int[flagCount];
                for (int i = 0; i < flagCount; i++) {
                    Region.regionFlags[i] = readInt(in);
                }
            }
            byte gridRows;
            if ((gridRows = readByte(in)) != -1) {
                cellGrid = new int[gridRows][];
                for (int i = 0; i < cellGrid.length; i++) {
                    byte rowLength;
                    // Rows saved with length 0 stay null, and loadMapResources creates them when
                    // their map loads.
                    if ((rowLength = in.readByte()) > 0) {
                        cellGrid[i] = new int[rowLength];
                        for (int j = 0; j < rowLength; j++) {
                            cellGrid[i][j] = in.readByte();
                        }
                    }
                }
                freeQuestSlot = readShort(in);
                if (in.readByte() != -1) {
                    mainQuest = new Quest();
                    mainQuest.read(in);
                }
                for (int i = 0; i < activeQuests.length; i++) {
                    if (in.readByte() != -1) {
                        activeQuests[i] = new Quest();
                        activeQuests[i].read(in);
                    }
                }
            }
            int checksum = readInt(in);

            in.close();
            buffer.close();
        } catch (Exception ex) {
            Debug.logError();
        }
    }

    /**
     * Loads a record and reports whether it holds a save: a first byte of 0, from clearSaveSlot or
     * a fresh store, means empty. A failed load leaves saveBuffer as it was.
     */
    public static boolean loadSaveSlot(int slot) {
        loadRecord(slot);
        if (saveBuffer[0] == 0) {
            return false;
        }
        return true;
    }

    /**
     * Writes saveBuffer to record slot of "tms.sav". On an empty store it adds the save as record
     * 1 and two zeroed records after it, zeroing saveBuffer in the process.
     */
    protected static boolean writeRecord(int slot) {
        try {
            recordStore = RecordStore.openRecordStore("tms.sav", true);
            if (recordStore.getNumRecords() != 0) {
                // setRecord needs the record to exist; the empty-store branch creates records 1 to
                // 3.
                recordStore.setRecord(slot, saveBuffer, 0, saveBuffer.length);
            } else {
                recordStore.addRecord(saveBuffer, 0, saveBuffer.length);
                for (int i = 0; i < saveBuffer.length; i++) saveBuffer[i] = 0;

                recordStore.addRecord(saveBuffer, 0, saveBuffer.length);
                recordStore.addRecord(saveBuffer, 0, saveBuffer.length);
            }
            recordStore.closeRecordStore();
            recordStore = null;
            return true;
        } catch (Exception ex) {
            Debug.logError();
        }
        return false;
    }

    /**
     * Same as writeRecord for "sanguosms.sav", always using record 1.
     */
    protected static boolean writeAuxRecord(int slot) {
        try {
            recordStore = RecordStore.openRecordStore("sanguosms.sav", true);
            if (recordStore.getNumRecords() != 0) {
                recordStore.setRecord(1, saveBuffer, 0, saveBuffer.length);
            } else {
                recordStore.addRecord(saveBuffer, 0, saveBuffer.length);
                for (int i = 0; i < saveBuffer.length; i++) saveBuffer[i] = 0;

                recordStore.addRecord(saveBuffer, 0, saveBuffer.length);
                recordStore.addRecord(saveBuffer, 0, saveBuffer.length);
            }

            recordStore.closeRecordStore();
            recordStore = null;
            return true;
        } catch (Exception ex) {
            Debug.logError();
        }
        return false;
    }

    /**
     * Id 41 is money and 42 adds to Actor.heroExp. Other ids add amount to the count packed above
     * the low 8 bits, under the stored id itemId - 1 that findItemIndex and consumeItem use: id 5
     * count 2 plus 1 gives 4 + (3 << 8) = 772.
     */
    public static void addItem(int itemId, int amount) {
        if (itemId == 41) {
            SaveManager.coins += amount;
            return;
        }
        if (itemId == 42) {
            Actor.heroExp += amount;
            return;
        }
        int slot;
        if ((slot = findItemIndex(itemId)) == -1) {
            // Keeps the last empty slot found, not the first; -1 if all 40 are taken, and then the
            // item is not stored.
            freeItemSlot = -1;
            for (int i = 0; i < 40; i++) {
                if (itemSlots[i] == 0) {
                    freeItemSlot = i;
                }
            }
            // The low byte holds id - 1, the one findItemIndex, consumeItem and recordItemEvent use.
            if (freeItemSlot != -1)
                itemSlots[freeItemSlot] = itemId - 1 + (((((itemSlots[
                    freeItemSlot] >> 8)) +
                    amount) << 8));
        } else {
            itemSlots[slot] = itemId - 1 + (((itemSlots[slot] >> 8) + amount) << 8);
        }
        // Quests see event 2 with the item id even when the item found no slot.
        notifyQuests(2, itemId);
    }

    /**
     * Finds the slot whose low byte equals itemId - 1; ids below 1 search for 0. Item 5 looks for
     * low byte 4. Returns -1 when nothing matches.
     */
    public static int findItemIndex(int itemId) {
        itemId = itemId - 1 < 0 ? 0 : itemId - 1;
        for (int i = 0; i < 40; i++) {
            if ((itemSlots[i] & 0xff) == itemId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns coins for id 41; otherwise the count in bits 8 to 15 of the item's slot, less one
     * for each hero or partner equipment entry equal to that slot index. A slot 3 value of 772
     * gives 3, and one equipment entry of 3 makes it 2.
     */
    public static int countItems(int itemId) {

        int count;
        if (itemId == 41) {
            return SaveManager.coins;
        }
        int itemSlot;
        if ((itemSlot = findItemIndex(itemId)) != -1) {
            count = (itemSlots[itemSlot] >> 8) & 255;
            for (int i = 0; i < SaveManager.heroEquipment.length; i++) {
                if (SaveManager.heroEquipment[i] != 0) {
                    if ((SaveManager.heroEquipment[i]) == itemSlot) {
                        count--;
                    }
                }
                if (SaveManager.partnerEquipment[i] != 0 && (SaveManager.partnerEquipment[i]) == itemSlot) {
                    count--;
                }
            }
            return count;
        } else {
            return count = 0;
        }
    }

    /**
     * Ends the application directly; run calls it after its loop stops.
     */
    public static void quitApp() {
        quitting = true;
        Midlet.instance.destroyApp(false);
        Midlet.instance.notifyDestroyed();
    }

    /**
     * Stops music first, then shuts down through the stored midlet.
     */
    public static void exitApp() {
        SaveManager.stopMusic();
        quitting = true;
        midlet.destroyApp(false);
        midlet.notifyDestroyed();
    }

    /**
     * Game thread: repaints and services each frame synchronously, then yields until 70 ms after
     * the frame began, about 14 frames per second. It ends through quitApp once quitting is set.
     */
    public final void run() {

        // 手动触发第一次刷新
        repaint();

        while (quitting == false) {
            if (lastFrameTime != 0) {
                // Added from the second frame on.
                elapsedMs += (System.currentTimeMillis() - lastFrameTime);
            }
            lastFrameTime = System.currentTimeMillis();
            repaint();
            serviceRepaints();

            // frame pacing: wait until 70 ms have passed, unless the clock jumped
            if (Math.abs(lastFrameTime - System.currentTimeMillis()) <= 10000L) {
                // The wait also ends if the clock moves backwards, and it is skipped when the
                // clock jumped more than 10 seconds during the frame.
                do {
                    Thread.yield();
                } while (System.currentTimeMillis() < lastFrameTime + 70L && System.currentTimeMillis() >= lastFrameTime);
            }
        }
        quitApp();
    }

    /**
     * Inclusive range: randomInt(1, 5) takes the absolute value mod 5 and adds 1, giving 1 to 5.
     */
    static int randomInt(int start, int end) {
        return Math.abs(random.nextInt()) % (end - start + 1) + start;
    }

    /**
     * The read helpers turn any failure into an unchecked throw through rethrow, so callers need
     * no throws clause.
     */
    static byte readByte(DataInputStream in) {
        try {
            return in.readByte();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    static byte readUnsignedByte(DataInputStream in) {
        try {
            return (byte) (in.readByte() & 255);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Big-endian from two bytes without sign: 0xFF and 0xFE give 65534.
     */
    static int readUnsignedShort(DataInputStream in) {
        try {
            return ((in.readByte() & 255) << 8) | (in.readByte() & 255);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Big-endian with sign: 0xFF and 0xFE give -2.
     */
    static short readShort(DataInputStream in) {
        try {
            return (short) ((in.readByte() << 8) | (in.readByte() & 255));
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Big-endian from four bytes: 0, 0, 1, 2 give 258.
     */
    static int readInt(DataInputStream in) {
        try {
            return (in.readByte() & 255) << 24 | (in.readByte() & 255) << 16 | (in.readByte() & 255) << 8 | (in.readByte() & 255);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Returns -1 for a null buffer, a length longer than the buffer or a read failure, otherwise
     * the number of bytes read.
     */
    static int readInto(DataInputStream in, byte[] buffer, int offset, int length) {
        if (buffer == null) {
            return -1;
        } else if (length + 0 > buffer.length) {
            return -1;
        } else {
            int remaining = 0;

            while (remaining < length) {
                try {
                    buffer[remaining + 0] = in.readByte();
                    ++remaining;
                } catch (Exception ex) {
                    return -1;
                }
            }

            return remaining;
        }
    }

    /**
     * Only the byte value 1 reads as true.
     */
    static boolean readBoolean(DataInputStream in) {
        try {
            return in.readByte() == 1;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Big-endian short from two array bytes; the high byte keeps its sign.
     */
    private static short readShortAt(byte[] data, int offset) {
        return (short) ((data[offset] << 8) + (data[offset + 1] & 255));
    }

    /**
     * Joins two bytes big-endian: 0x01 and 0x2C give 300.
     */
    static short combineShort(byte high, byte low) {
        return (short) ((high << 8) | (low & 255));
    }

    /**
     * Unsigned big-endian value of length bytes: 0x01, 0x00 with length 2 give 256; with length 4
     * the result can be negative.
     */
    static int readIntAt(byte[] data, int offset, int length) {
        int result = 0;

        for (int i = 0; i < length; ++i) {
            result = (result << 8) | (data[offset + i] & 255);
        }

        return result;
    }

    /**
     * Reads map mapId from /c.bin: a count, an offset table, then at that map's offset its script
     * block, region flag count, regions with their triggers, steps and conditions, and its quests.
     * A stored snapshot for stageId then overwrites the region state just read. It also creates
     * mapSnapshots, cellGrid and Region.regionFlags when they are null.
     */
    private static void loadMapResources(int mapId) throws IOException {
        DataInputStream in = openResource("/c.bin");
        mapEntryCount = in.readUnsignedShort();

        // offset table: one int per map
        mapOffsets = new byte[mapEntryCount << 2];
        in.readFully(mapOffsets, 0, mapEntryCount << 2);
        int offset = 0;
        // Map 0 starts right after the table; map n uses the table entry at n - 1, so map 3 reads
        // table bytes 4 to 7.
        if (mapId > 0) {
            offset = readIntAt(mapOffsets, (mapId - 1) << 2, 4);
        }
        // skipBytes counts from the end of the table, where the stream now stands.
        in.skipBytes(offset);
        DataInputStream stream = in;

        mapCount = mapEntryCount;

        if (mapSnapshots == null) {
            mapSnapshots = new byte[mapCount][];
        }
        if (cellGrid == null) {
            cellGrid = new int[mapCount][];
        }

        // The leading short of each map entry is read and ignored.
        stream.readUnsignedShort();
        int scriptSize = readInt(stream);
        scriptData = new byte[scriptSize];
        try {
            stream.readFully(scriptData, 0, scriptSize);
        } catch (Exception ex) {
            Debug.logError();
        }
        short flagCount = readShort(stream);

        // Flags are created only when missing, so flags from a save or an earlier map survive.
        if (Region.regionFlags == null) {
            Region.regionFlags = new int[flagCount];
        }
        short regionCount = readShort(stream);
        Region.regions = new Region[regionCount];

        for (int i = 0; i < regionCount; i++) {
            Region trigger = new Region();

            readShort(stream);
            readShort(stream);
            trigger.triggered = readBoolean(stream);
            trigger.bounds = new short[4];
            trigger.bounds[0] = readShort(stream);
            trigger.bounds[1] = readShort(stream);
            trigger.bounds[2] = readShort(stream);
            // Stored as right and bottom edges: x 10 with width 20 gives 30.
            trigger.bounds[2] += trigger.bounds[0];
            trigger.bounds[3] = readShort(stream);
            trigger.bounds[3] += trigger.bounds[1];

            // Each object is four shorts; only the last one is kept.
            byte objectCount = stream.readByte();
            trigger.objectIds = new int[objectCount];
            for (int j = 0; j < objectCount; j++) {
                readShort(stream);
                readShort(stream);
                readShort(stream);
                trigger.objectIds[j] = readShort(stream);
            }

            short countTriggers = readShort(stream);
            trigger.triggers = new Settings[countTriggers];

            for (int j = 0; j < countTriggers; j++) {
                Settings entity = new Settings();

                entity.enabled = readBoolean(stream);
                entity.repeat = readBoolean(stream);
                entity.once = readBoolean(stream);
                entity.locked = readBoolean(stream);

                byte numActions = stream.readByte();
                entity.steps = new Step[numActions];
                for (int k = 0; k < numActions; k++) {
                    entity.steps[k] = new Step(entity);
                    Step action = entity.steps[k];
                    action.type = stream.readByte();
                    action.arg1 = stream.readByte();
                    action.arg2 = stream.readByte();
                    action.arg3 = stream.readByte();
                    stream.readByte();
                    byte argCount = stream.readByte();
                    // Steps carry zero, one or two ints after their header bytes; the conditions
                    // below use shorts instead.
                    if (argCount == 1) {
                        action.arg4 = readInt(stream);
                    } else if (argCount == 2) {
                        action.arg4 = readInt(stream);
                        action.arg5 = readInt(stream);
                    }
                    action.flag = readBoolean(stream);
                }

                byte numConditions = stream.readByte();
                entity.nodes = new Node[numConditions];
                for (int k = 0; k < numConditions; k++) {
                    entity.nodes[k] = new Node(entity);
                    Node condition = entity.nodes[k];
                    condition.type = stream.readByte();
                    condition.arg1 = stream.readByte();
                    condition.arg2 = stream.readByte();
                    condition.arg3 = stream.readByte();
                    stream.readByte();
                    byte argCount = stream.readByte();
                    if (argCount == 1) {
                        condition.arg4 = readShort(stream);
                    } else if (argCount == 2) {
                        condition.arg4 = readShort(stream);
                        condition.arg5 = readShort(stream);
                    }
                    condition.flag = readBoolean(stream);
                }

                // Each trigger keeps its owning region and its own index within it.
                entity.owner = trigger;
                entity.index = j;
                trigger.triggers[j] = entity;
            }

            Region.regions[i] = trigger;
        }

        short questCount = stream.readShort();
        mapQuests = new Quest[questCount];

        // The row for the current stage is made only when missing or empty, sized to this map's
        // quest count.
        if (cellGrid[SaveManager.stageId] == null || cellGrid[SaveManager.stageId].length == 0) {
            cellGrid[SaveManager.stageId] = new int[questCount];
        }
        for (int b = 0; b < questCount; b++) {

            mapQuests[b] = new Quest();
            Quest quest = mapQuests[b];
            try {
                quest.title = stream.readUTF();
            } catch (Exception ex) {
                Debug.logError();
            }

            quest.description = stream.readUTF();
            quest.subtype = stream.readByte();
            short numConditions = stream.readShort();

            quest.conditions = new QuestCondition[numConditions];

            for (int j = 0; j < numConditions; j++) {
                quest.conditions[j] = new QuestCondition(quest);
                quest.conditions[j].type = stream.readShort();
                quest.conditions[j].group = stream.readShort();

                // Type 2 conditions carry a string read as an item id; other types carry a short
                // param.
                if (quest.conditions[j].type == 2) {
                    quest.conditions[j].text = stream.readUTF();

                    try {
                        // A text of "null" or one that does not parse leaves itemId at its default.
                        if (quest.conditions[j].text != null && quest.conditions[j].text.equals("null") == false) {
                            quest.conditions[j].itemId = Integer.parseInt(quest.conditions[j].text);
                        }
                    } catch (Exception ex) {
                        Debug.logError();
                    }
                } else {
                    quest.conditions[j].param = stream.readShort();
                }

                // initial copies param; for type 2 conditions param keeps its default.
                quest.conditions[j].initial = quest.conditions[j].param;
                quest.conditions[j].goal = stream.readShort();
            }
            short numEffects = stream.readShort();

            quest.effects = new QuestEffect[numEffects];

            for (int j = 0; j < numEffects; j++) {
                quest.effects[j] = new QuestEffect(quest);
                quest.effects[j].read(stream);
            }

            // The quest's column is its index in the map's list, which advanceQuest uses to find
            // its cell.
            mapQuests[b].col = b;
        }

        stream.close();
        System.gc();
        try {
            // The restore relies on the snapshot listing regions in the order just read.
            if (mapSnapshots[SaveManager.stageId] != null) {
                ByteArrayInputStream buffer = new ByteArrayInputStream(mapSnapshots[SaveManager.stageId]);
                DataInputStream snapshotIn = new DataInputStream(buffer);
                for (int i = 0; i < Region.regions.length; i++) {
                    Region.regions[i].read(snapshotIn);
                }
                snapshotIn.close();
            }
        } catch (Exception ex) {
            Debug.logError();
        }
    }

    /**
     * Splits scriptData: a 2-byte actor count, one record per actor, then an optional block of
     * cutscene scripts. A record starts with a 2-byte length and takes 6 bytes more than it, so a
     * length of 30 puts the next record 36 bytes on. Flags come from bytes 4 to 7 and keep only
     * their low 16 bits through the short cast; the view rectangle comes from bytes 14 to 21.
     */
    private static void parseScript() {
        actorCount = readIntAt(scriptData, 0, 2);

        scriptOffsets = new int[actorCount];

        int offset = 2;
        actorRects = new short[actorCount << 2];
        actorFlags = new int[actorCount];

        for (int i = 0; i < actorCount; i++) {
            scriptOffsets[i] = offset;

            actorFlags[i] = (short) readIntAt(scriptData, (offset + 4), 4);
            actorRects[(i << 2)] = (short) readIntAt(scriptData, (offset + 10 + 3 + 1), 2);
            actorRects[(i << 2) + 1] = (short) readIntAt(scriptData, (offset + 12 + 3 + 1), 2);
            actorRects[(i << 2) + 2] = (short) readIntAt(scriptData, (offset + 14 + 3 + 1), 2);
            actorRects[(i << 2) + 3] = (short) readIntAt(scriptData, (offset + 16 + 3 + 1), 2);

            offset += (6 + (readIntAt(scriptData, offset, 2)));
        }
        int dataOffset = offset;

        // A count of 0 leaves the script arrays as they were.
        if ((scriptCount = scriptData[dataOffset]) != 0) {
            dataOffset++;
            scriptDurations = new short[scriptCount];
            scriptSlotCounts = new byte[scriptCount];
            scriptActorIds = new short[scriptCount][];
            scriptPathData = new byte[scriptCount][][];
            for (int i = 0; i < scriptCount; i++) {
                scriptDurations[i] = readShortAt(scriptData, dataOffset);
                dataOffset += 2;

                byte slotCount = scriptData[dataOffset];
                dataOffset++;
                scriptSlotCounts[i] = slotCount;
                scriptActorIds[i] = new short[slotCount];
                scriptPathData[i] = new byte[slotCount][];
                for (int t = 0; t < slotCount; t++) {
                    scriptActorIds[i][t] = readShortAt(scriptData, dataOffset);
                    dataOffset += 2;

                    // each path point takes 9 bytes
                    byte pointCount = scriptData[dataOffset];
                    dataOffset++;
                    // Path points are copied into their own arrays, so they remain after
                    // scriptData is replaced.
                    scriptPathData[i][t] = new byte[pointCount * 9];
                    System.arraycopy(scriptData, dataOffset, scriptPathData[i][t], 0, scriptPathData[i][t].length);

                    dataOffset += scriptPathData[i][t].length;
                }
            }
        }
    }

    /**
     * Copies the rectangle of actor id into out and returns it; callers pass the shared
     * Actor.tmpRect.
     */
    private static short[] getActorRect(int id, short[] out) {
        Debug.check();
        out[0] = actorRects[id << 2];
        out[1] = actorRects[(id << 2) + 1];
        out[2] = actorRects[(id << 2) + 2];
        out[3] = actorRects[(id << 2) + 3];

        return out;
    }

    /**
     * Strict overlap of left, top, right, bottom rectangles: touching edges do not count, and a
     * rectangle with no width never overlaps. [0, 0, 10, 10] and [10, 0, 20, 10] give false.
     */
    static boolean rectsOverlap(short[] rectA, short[] rectB) {
        if (rectA[0] != rectA[2] && rectB[0] != rectB[2]) {

            if (rectA[0] < rectB[2] && rectA[2] > rectB[0]) {

                if (rectA[1] < rectB[3] && rectA[3] > rectB[1]) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Puts all 500 slots on the free list in order 0 to 499, empties the active list and resets
     * every actor and its generated id.
     */
    private static void resetActorPool() {
        activeCount = 0;
        for (int it = 0; it < 500; it++) {
            nextActive[it] = (short) (it + 1);
            prevActive[it] = (short) (it - 1);
            actorPool[it].slot = -1;
            actorPool[it].reset();
            actorIds[it] = -(64 + it);
            actorPool[it].extra = null;
        }
        prevActive[0] = -1;
        nextActive[499] = -1;
        activeHead = -1;
        freeHead = 0;
    }

    /**
     * Takes the first free slot for actorId. A script id is refused while already active unless
     * force is set, and Actor.tryInit may refuse too. On success the slot moves to the front of
     * the active list, a script id is mapped to it in actorSlotIndex, a negative id is replaced by
     * the slot's generated id, and a script actor gets onActivate. Returns null when the pool is
     * full or activation was refused.
     */
    static Actor activateActor(int actorId, boolean force) {
        Debug.check();
        new StringBuffer().append("actor #").append(actorId).append(" has been already activated.").toString();
        Debug.check();
        short slot;
        if ((slot = (short) freeHead) < 0) {
            return null;
        }

        boolean canActivate = actorId < 0 || force || actorSlotIndex[actorId] < 0;
        if (canActivate && actorPool[slot].tryInit(slot, actorId)) {
            if (actorId >= 0) {
                actorSlotIndex[actorId] = slot;
            } else {
                actorId = actorPool[slot].actorId = actorIds[slot];
            }

            // The slot leaves the head of the free list before it is pushed onto the active list.
            if ((freeHead = nextActive[slot]) >= 0) {
                prevActive[freeHead] = -1;
            }
            nextActive[slot] = (short) activeHead;
            if (activeHead >= 0) {
                prevActive[activeHead] = slot;
            }
            activeHead = slot;
            ++activeCount;

            new StringBuffer().append(" ++ _active_actors_count ").append(activeCount).append(" : actorID = ").append(actorId).append(" : shellID = ").append(slot).append(", pos = (").append(actorPool[slot].posX >> 8).append(", ").append(actorPool[slot].posY >> 8).append(")").append(", animationID(actionID) =  ").append(actorId < 0 ? "unknown now" : (new StringBuffer()).append(actorPool[slot].animId).append("(").append(actorPool[slot].action).append(")").toString()).toString();
            Debug.trace();
            if (actorId >= 0) {
                actorPool[slot].onActivate();
            }

            return actorPool[slot];
        }
        return null;
    }

    /**
     * Releases slot if canDeactivate allows it: a script id's index entry goes to -1, or a
     * generated id is lowered by 64 so old references stop matching. The slot is unlinked from the
     * active list and pushed on the front of the free list. Returns the actor, or null when it
     * refused.
     */
    static Actor deactivateActor(int slot) {
        if (actorPool[(slot)].canDeactivate()) {
            int actorID;
            if ((actorID = actorPool[(slot)].actorId) >= 0) {
                actorSlotIndex[(actorID)] = -1;
            } else {
                actorIds[(slot)] -= 64;
            }
            if (prevActive[(slot)] >= 0) {
                nextActive[prevActive[(slot)]] = nextActive[(slot)];
            } else {
                activeHead = nextActive[(slot)];
            }
            if (nextActive[(slot)] >= 0) {
                prevActive[nextActive[(slot)]] = prevActive[(slot)];
            }

            prevActive[(slot)] = -1;

            nextActive[(slot)] = (short) freeHead;

            if (freeHead >= 0) {
                prevActive[freeHead] = (short) slot;
            }
            freeHead = slot;
            --activeCount;

            new StringBuffer().append(" -- _active_actors_count ").append(activeCount).append(" : actorID = ").append(actorID).append(" : shellID = ").append(slot).append(", pos = (").append(actorPool[(slot)].posX >> 8).append(", ").append(actorPool[(slot)].posY >> 8).append(")").append(", animationID(actionID) = ").append(actorPool[(slot)].animId).append("(").append(actorPool[(slot)].action).append(")").toString();
            Debug.trace();
            return actorPool[(slot)];
        }
        return null;
    }

    /**
     * Returns the active actor for an id. An inactive script id is activated on the spot with
     * force; a negative id must still equal its slot's generated id, otherwise the result is null.
     */
    static Actor findActor(int actorId) {
        int hashSlot;
        if (actorId >= 0) {
            hashSlot = actorSlotIndex[(actorId)];
        } else {
            hashSlot = -actorId & 0x3F;
            hashSlot = actorId == actorIds[(hashSlot)] ? hashSlot : -1;
        }
        if (hashSlot < 0) {
            Actor actor;
            if (actorId >= 0) {
                actor = activateActor(actorId, true);
            } else {
                actor = null;
            }
            return actor;
        }

        return actorPool[(hashSlot)];
    }

    /**
     * Sizes the back buffer to at least one tile more than the 240 by 320 view: 260 by 340 with
     * 20-pixel tiles, and 264 by 360 with 24-pixel tiles, since 320 is not a multiple of 24. The
     * buffer is created only when missing; its Graphics is fetched every time.
     */
    private static void initViewport() {
        if (240 % tileWidth == 0) {
            bufferWidth = 240 + tileWidth;
        } else {
            bufferWidth = (240 / tileWidth + 1) * tileWidth;
        }
        if (screenHeight % tileHeight == 0) {
            bufferHeight = screenHeight + tileHeight;
        } else {
            bufferHeight = (screenHeight / tileHeight + 2) * tileHeight;
        }
        if (backBuffer == null) {
            backBuffer = Image.createImage(bufferWidth, bufferHeight);
        }
        backGraphics = backBuffer.getGraphics();
    }

    /**
     * Draws only the tiles that scrolled into view since the last call, using the cached range; a
     * dirty camera redraws the whole range first. With 20-pixel tiles, moving X from 0 to 20
     * changes the columns from 0-12 to 1-13, and only column 13 is drawn.
     */
    private static void updateViewport(int cameraX, int cameraY) {
        boolean force = cameraDirty;
        cameraDirty = false;
        int firstCol = cameraX / tileWidth;
        int lastCol = firstCol + (240 + tileWidth - 1) / tileWidth;
        int firstRow = cameraY / tileHeight;
        int lastRow = firstRow + (screenHeight + tileHeight - 1) / tileHeight;
        if (force) {
            drawMapTiles(firstCol, firstRow, lastCol, lastRow);
            cachedFirstCol = firstCol;
            cachedFirstRow = firstRow;
            cachedLastCol = lastCol;
            cachedLastRow = lastRow;
        }
        if (cachedFirstCol != firstCol || cachedLastCol != lastCol) {
            // Moving right draws from the old last column + 1 to the new last; moving left draws
            // from the new first column to the old first - 1.
            int startX = cachedFirstCol < firstCol ? cachedLastCol + 1 : firstCol;
            int endX = cachedFirstCol < firstCol ? lastCol : cachedFirstCol - 1;

            drawMapTiles(startX, firstRow, endX, lastRow);
            cachedFirstCol = firstCol;
            cachedLastCol = lastCol;
        }
        if (cachedFirstRow != firstRow || cachedLastRow != lastRow) {
            int startY = cachedFirstRow < firstRow ? cachedLastRow + 1 : firstRow;
            int endY = cachedFirstRow < firstRow ? lastRow : cachedFirstRow - 1;
            drawMapTiles(firstCol, startY, lastCol, endY);
            cachedFirstRow = firstRow;
            cachedLastRow = lastRow;
        }
    }

    /**
     * Copies a w by h area at sx, sy of the back buffer to dx, dy by clipping to the target and
     * offsetting the whole image; anchor 20 is TOP | LEFT.
     */
    private static void drawClipped(Graphics g, int sx, int sy, int w, int h, int dx, int dy) {
        g.setClip(dx, dy, w, h);
        try {
            g.drawImage(backBuffer, dx - sx, dy - sy, 20);
        } catch (Exception ex) {
            Debug.logError();
        }
    }

    /**
     * Draws the tiles of the given inclusive range into their wrapped places in the back buffer,
     * clamped to layer 0. Each cell is filled with 0x202020 first so empty tiles leave no stale
     * pixels, then each layer except 2 is drawn on top in order.
     */
    private static void drawMapTiles(int startX, int startY, int endX, int endY) {
        if (startX < 0) {
            startX = 0;
        }
        if (startY < 0) {
            startY = 0;
        }
        if (endX >= layerWidths[0]) {
            endX = layerWidths[0] - 1;
        }
        if (endY >= layerHeights[0]) {
            endY = layerHeights[0] - 1;
        }
        // Wrapped position: row 20 with 20-pixel tiles and a 340-pixel buffer starts at 400 mod
        // 340 = 60.
        int screenY = startY * tileHeight % bufferHeight;

        backGraphics.setColor(0x202020);
        for (int y = startY; y <= endY; y++) {
            int screenX = startX * tileWidth % bufferWidth;
            for (int x = startX; x <= endX; x++) {

                backGraphics.setClip(screenX, screenY, tileWidth, tileHeight);
                backGraphics.fillRect(screenX, screenY, tileWidth, tileHeight);

                // layer 2 holds terrain data and is not drawn
                for (int layer = 0; layer < layerCount; layer++)
                    if (layer != 2) {
                        int tileIndex = layerWidths[layer] * y + x;

                        int tile = layerData[(layer)][tileIndex] & 0xFF;

                        int transform = 0;
                        if ((tile & 128) != 0) {
                            transform = 2;
                        }

                        tile &= 127;
                        if (tile != 127) {
                            tileSets[layer].
                                    drawFrame(backGraphics,
                                            tile,
                                            screenX, screenY, transform, 20);
                        }
                    }
                screenX += tileWidth;
                if (screenX >= bufferWidth) {
                    screenX -= bufferWidth;
                }
            }
            screenY += tileHeight;
            if (screenY >= bufferHeight) {
                screenY -= bufferHeight;
            }
        }
    }

    /**
     * Clears per-map camera and actor index state after parseScript: every actor unmapped, camera
     * limits open, follow targets and clamp window off, stateFrames restarted, and a full tile
     * redraw requested.
     */
    private static void resetMapState() {
        cameraDirty = true;
        actorSlotIndex = null;
        actorSlotIndex = new short[actorCount];
        for (int i = 0; i < actorCount; i++) {
            actorSlotIndex[i] = -1;
        }
        camLimitTop = 0;
        camLimitBottom = Integer.MAX_VALUE;
        camLimitLeft = 0;
        camLimitRight = Integer.MAX_VALUE;
        shakeX = 0;
        shakeY = 0;
        followTargetX = -1;
        followTargetY = -1;
        clampMinX = -1;
        clampMaxX = -1;
        stateFrames = 0;
    }

    /**
     * Advances the game by one frame. In map mode it ticks active actors, steps the active
     * cutscene, activates and deactivates script actors against the view, updates the HUD, runs
     * region triggers and checks quests; in battle mode it runs battleTick on battle-view actors
     * and checks for the end of battle. Afterwards it moves the camera and, in map mode, draws
     * newly exposed tiles.
     */
    private static void updateFrame(boolean sequential) {
        Actor actor = null;

        if ((renderMode & 0x1) != 0) {
            if (scriptRunning && scriptRunning) {
                isKeyPressed(1048576);
            }
            isKeyPressed(1245200);
            // iterNext keeps the walk going if an actor deactivates itself during tick.
            for (int shell = activeHead; shell >= 0; shell = iterNext) {

                iterNext = nextActive[(shell)];
                Actor pooled = actorPool[shell];
                if (scriptRunning && pooled.scriptSlot >= 0) {
                    pooled.scriptStep();
                }
                pooled.tick();
            }
            // 驱动 script
            if (activeScript >= 0) {
                if (scriptStep < 0) {
                    // On the first frame every active actor loses its script slot, then each
                    // script actor is found or activated, bound to its slot index, flagged 512 and
                    // given its first step.
                    for (int shell = activeHead; shell >= 0; shell = nextActive[(shell)]) {
                        actorPool[(shell)].scriptSlot = -1;
                    }
                    scriptStep = 0;
                    scriptDelay = 0;
                    for (int i = 0; i < scriptSlotCounts[(activeScript)]; i++) {
                        short scriptActorId = scriptActorIds[(activeScript)][i];
                        actor = findActor(scriptActorId);
                        actor.scriptSlot = i;
                        actor.scriptIndex = 0;
                        actor.timer = 0;

                        actorFlags[(scriptActorId)] |= 512;
                        // The actor with animation id 89 becomes the camera target.
                        if (actor.animId == 89) {
                            scriptLeaderId = scriptActorId;
                            leaderActor = actor;
                        }
                        actor.scriptStep();
                    }
                    scriptStep = 1;
                    scriptDelay = 3;

                } else {
                    scriptDelay += 3;
                    int step = ++scriptStep;
                    int duration = scriptDurations[(activeScript)];
                    // When the step count reaches the duration, the hero is moved to the last
                    // point of its path: with two points the offset is 9, so X comes from bytes 13
                    // and 14. All script actors then leave the script.
                    if (step >= duration && activeScript >= 0) {
                        // script finished: move the hero to the last path point
                        for (int i = 0; i < scriptSlotCounts[(activeScript)]; i++) {
                            short id = ((scriptActorIds[(activeScript)][i]));
                            actor = findActor(id);
                            if (actor == Actor.hero) {
                                byte[] s = scriptPathData[(activeScript)][i];
                                int pointCount = s.length / 9;
                                int off = ((pointCount - 1)) * 9;
                                Actor.hero.posX = combineShort(s[off +
                                        4], s[off + 4 + 1]) << 8;
                                Actor.hero.posY = combineShort(s[off +
                                        6], s[off + 6 + 1]) << 8;
                                Actor.hero.flags |= 16;
                            }
                            try {
                                actor.scriptSlot = -1;
                            } catch (Exception ex) {
                                Debug.logError();
                            }
                        }
                        // The leader's slot is looked up before the script state is reset; the
                        // leader is then deactivated and leaderActor points at pool slot 0.
                        short leaderSlot = scriptLeaderId < 0 ? -1 : actorSlotIndex[(scriptLeaderId)];
                        activeScript = -1;
                        scriptStep = -1;
                        if (leaderSlot >= 0) {
                            deactivateActor(actorPool[leaderSlot].slot);
                            leaderActor = actorPool[0];
                        }
                        scriptLeaderId = -1;
                        scriptRunning = false;
                        refreshNeeded = false;
                    }
                }
            }
            // activate actors entering the view, release those leaving it
            for (int i = 0; i < actorCount; i++) {
                int flags = actorFlags[(i)];

                short slot;
                // Inactive: activated with bit 8, neither 2048 nor 4096, and either bit 16 or a
                // rectangle touching the view, unless a script runs and it has bit 64. Active:
                // deactivated when off view without bits 16 and 32, and either it lacks bit 512 or
                // map mode runs with no trigger or script.
                if ((slot = actorSlotIndex[(i)]) < 0) {
                    if (((flags & 16) != 0 || (!scriptRunning || (flags & 64) == 0) && (rectsOverlap(cameraBounds, getActorRect(i, Actor.tmpRect)))) &&
                            (flags & 2048) == 0 && (flags & 4096) == 0 &&
                            (flags & 8) != 0) {

                        activateActor(i, false);
                    }
                } else if (((renderMode & 1) != 0 && !Settings.triggerRunning && !scriptRunning || (flags &
                        512) == 0) &&
                        (flags & 16) == 0 && rectsOverlap(cameraBounds, getActorRect(i, Actor.tmpRect)) == false &&
                        (flags & 32) == 0) {

                    deactivateActor(slot);
                }
            }
            Hud.update();
            for (int i = 0; i < Region.regions.length; i++) {
                Region region = Region.regions[i];

                int regionIndex = i;
                Region trigger = region;
                // A dormant region wakes when its bounds touch the view, it was triggered before,
                // or its bounds are empty in either direction. Waking arms locked triggers not yet
                // done and the first trigger, and a repeat trigger marks the region triggered so
                // it keeps running off screen.
                if (region.state == 0) {
                    if (trigger.bounds[0] != trigger.bounds[2] && trigger.bounds[1] != trigger.bounds[3]) {
                        if (!rectsOverlap(cameraBounds, trigger.bounds) && !trigger.triggered) {
                            trigger.state = 0;
                        } else {
                            trigger.state = 1;
                        }
                    } else {
                        trigger.state = 1;
                    }
                    if (trigger.state == 1) {
                        for (int j = 0; j < trigger.triggers.length; j++) {
                            if (trigger.triggers[j].locked && trigger.triggers[j].state != 2) {
                                trigger.triggers[j].state = 1;
                            }
                            if (trigger.triggers[j].repeat) {
                                trigger.triggered = true;
                            }
                        }
                        if (trigger.triggers[0].state == 0) {
                            trigger.triggers[0].state = 1;
                        }
                    }
                }

                // An awake region falls asleep when out of view, not triggered and with no pending
                // trigger. Otherwise armed triggers run, or only the pending one when pendingIndex
                // is set, and an enabled trigger arms the next one.
                if (trigger.state == 1) {

                    if (!rectsOverlap(cameraBounds, trigger.bounds) && !trigger.triggered && trigger.pendingIndex == -1) {
                        trigger.state = 0;
                    } else {
                        for (int j = 0; j < trigger.triggers.length; j++) {
                            if ((trigger.pendingIndex == j || trigger.pendingIndex < 0) &&
                                    trigger.triggers[j].state == 1) {

                                trigger.triggers[j].trigger(regionIndex);
                                if (trigger.triggers[j].enabled && j < trigger.triggers.length && j + 1 < trigger.triggers.length) {

                                    trigger.triggers[j + 1].state = 1;
                                }
                            }
                        }
                        // The loop stops at the first trigger not yet finished, so reaching the
                        // last one means all are done and the region is finished.
                        for (int j = 0; j < trigger.triggers.length &&
                                trigger.triggers[j].state == 2; j++) {
                            if (j == trigger.triggers.length - 1 && trigger.triggers[j].state == 2) {
                                trigger.state = 2;
                            }
                        }
                    }
                }
            }

            if (Settings.hintShown) {
                Settings.hintShown = false;
            }
            if (Actor.hero != null && (Actor.hero.state == 11 || Actor.hero.state == 28)) {
                boolean solvedFlag = Settings.hintPending;
            }
            // Held quests check their readiness each map frame.
            if (mainQuest != null) {
                mainQuest.checkReady();
            }
            for (int i = 0; i < 8; i++) {
                if (activeQuests[i] != null) {
                    activeQuests[i].checkReady();
                }
            }
        } else if (renderMode == 2) {
            for (int shell = activeHead; shell >= 0; shell = iterNext) {
                iterNext = nextActive[(shell)];
                Actor battleActor = actorPool[shell];
                if ((renderMode & 2) != 0 && battleActor.battleView)
                    battleActor.battleTick();
            }

            Hud.update();

            // The battle ends when SaveManager.battleOver is set, or when the hero is in state 25
            // with no pause left.
            if (SaveManager.battleOver || (Actor.hero.state != 14 && Actor.hero.state == 25 && Actor.pauseTicks <= 0)) {
                setBattleEndAction();
            }
        }

        if (refreshNeeded) {
            updateCameraPos(true);
        }
        // When refreshNeeded was turned off and no dialogue line shows, it turns back on after
        // four such frames.
        if (SaveManager.dialogueLine == -1 && !refreshNeeded && ++idleFrames > 3) {
            refreshNeeded = true;
            idleFrames = 0;
        }
        if ((renderMode & 0x1) != 0) {
            // Tiles are redrawn only in map mode; the battle view draws a background image
            // instead.
            updateViewport(cameraX, cameraY);
        }
    }

    /**
     * Draws one frame. It first links active actors with a non-negative layerOrder into a draw
     * list in ascending order, then in map mode copies the view out of the wrapping back buffer
     * and draws the actors and HUD over it, or in battle mode draws the background and battle-view
     * actors.
     */
    private static void renderFrame(Graphics g) {
        // sort active actors by layer into a draw list
        int head = -1;
        for (int shell = activeHead; shell >= 0; shell = nextActive[(shell)]) {
            int layer;
            if ((layer = actorPool[(shell)].layerOrder) >= 0) {
                int prev = head;
                int before = -1;
                // Insertion stops at the first actor with an equal or higher layer, so a new actor
                // goes before others of its layer; with layers 1 and 3 listed, a new 2 gives 1, 2,
                // 3.
                while (prev >= 0 && actorPool[(prev)].layerOrder < layer) {
                    before = prev;
                    prev = drawOrderNext[(prev)];
                }
                if (before < 0) {
                    head = shell;
                } else {
                    drawOrderNext[(before)] = (short) shell;
                }
                drawOrderNext[shell] = (short) prev;
            }
        }

        if ((renderMode & 0x1) != 0) {

            int x0 = cameraX;
            int y0 = cameraY;
            int x1 = x0 + 240;
            int y1 = y0 + screenHeight;
            SaveManager.clipScreen(g);
            g.setColor(0x202020);
            g.fillRect(0, 0, 240, 320);

            if (!wrapScroll) {
                g.setColor(0);
                g.setClip(0, 0, 240, screenHeight);
                g.fillRect(0, 0, 240, screenHeight);
            } else {
                // the back buffer wraps around, so it may take up to four blits
                int bufLeft = x0 % bufferWidth;
                int bufTop = y0 % bufferHeight;
                int bufRight = x1 % bufferWidth;
                int bufBottom = y1 % bufferHeight;
                // The view's corners in buffer coordinates decide the pieces. With a 260-pixel
                // buffer and cameraX 300, bufLeft is 40 and bufRight 20; since 20 is not above 40
                // the view wraps, and two pieces are drawn: 220 pixels from buffer X 40, then 20
                // pixels from buffer X 0 at screen X 220.
                if (bufRight > bufLeft) {
                    if (bufBottom > bufTop) {
                        drawClipped(g, bufLeft, bufTop, 240, screenHeight, 0, 0);
                    } else {
                        drawClipped(g, bufLeft, bufTop, 240, screenHeight - bufBottom, 0, 0);
                        drawClipped(g, bufLeft, 0, 240, bufBottom, 0, 0 + screenHeight - bufBottom);
                    }
                } else {
                    if (bufBottom > bufTop) {
                        drawClipped(g, bufLeft, bufTop, 240 - bufRight, screenHeight, 0, 0);
                        drawClipped(g, 0, bufTop, bufRight, screenHeight, 240 - bufRight, 0);
                    } else {
                        drawClipped(g, bufLeft, bufTop, 240 - bufRight, screenHeight - bufBottom, 0, 0);
                        drawClipped(g, bufLeft, 0, 240 - bufRight, bufBottom, 0, 0 + screenHeight - bufBottom);
                        drawClipped(g, 0, bufTop, bufRight, screenHeight - bufBottom, 240 - bufRight, 0);
                        drawClipped(g, 0, 0, bufRight, bufBottom, 240 - bufRight, 0 + screenHeight - bufBottom);
                    }
                }
            }

            for (int shell = head; shell >= 0; shell = iterNext) {
                iterNext = drawOrderNext[(shell)];

                // Skipped here are the script leader (animation 89), actors with draw flag 2,
                // battle-view actors, and animation 49 while showDoor is off.
                if (actorPool[(shell)].animId != 89 && (actorPool[(shell)].drawFlags & 0x2) == 0 &&
                        !actorPool[(shell)].battleView)
                    if (!(actorPool[(shell)].animId == 49 && !SaveManager.showDoor)) {
                        actorPool[(shell)].draw(g);
                    }
            }
            // The HUD is skipped on the title screen and in state 14, which draws it itself.
            if (gameState != 8 && gameState != 14) {
                Hud.draw(g);
            }
            SaveManager.updateShake();
        } else if ((renderMode & 0x4) == 0) {
            // Battle mode fixes the camera at 0, 0, so the background is drawn at the top left.
            cameraY = 0;
            SaveManager.updateShake();

            g.setClip(0, 0, 240, 320);
            g.setColor(0xa1a1a1);
            g.fillRect(0, 0, 240, 320);
            int x0 = cameraX;
            int y0 = cameraY;

            cameraX = 0;
            // While the hero or partner is in state 23 the background is replaced by black, and
            // the hero's state 23 blacks the screen again after it.
            if (Actor.hero.state == 23 || Actor.partner.state == 23) {
                SaveManager.clipScreen(g);
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
            } else {
                bgImagesCopy = bgImages;
                int w = bgImagesCopy[0].getWidth();

                g.drawImage(bgImagesCopy[0], 0, y0, 20);
            }
            if (Actor.hero.state == 23) {
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
            }

            for (int shell = head; shell >= 0; shell = iterNext) {
                iterNext = drawOrderNext[(shell)];
                // Only battle-view actors without draw flag 2 are drawn.
                if ((actorPool[(shell)].drawFlags & 0x2) == 0 && (renderMode & 0x2) != 0 &&
                        actorPool[(shell)].battleView) {
                    actorPool[(shell)].draw(g);
                }
            }
            SaveManager.paintHud(g);
            Hud.draw(g);
            SaveManager.drawNotice();
        }
    }

    /**
     * Computes the camera's target from the hero, or from the script leader during a script, keeps
     * it inside the map, the anchors and the optional limits, then eases toward it or snaps to it,
     * and finally refreshes cameraBounds and the view centre. On the title screen only the bounds
     * are refreshed.
     */
    private static void updateCameraPos(boolean smooth) {

        int targetX = 0;
        if (gameState == 8) {
            cameraBounds[0] = (short) cameraX;
            cameraBounds[1] = (short) cameraY;
            cameraBounds[2] = (short) (cameraX + 240);
            cameraBounds[3] = (short) (cameraY + 320);
            return;
        }
        int targetY;
        // The target is 120 pixels left of the followed actor and 200 above it, or 256 above the
        // script leader.
        if (scriptRunning && leaderActor != null) {
            targetX = leaderActor.posX >> 8;
            targetY = leaderActor.posY >> 8;
        } else {
            if (shakeFramesLeft >= 0) {
                shakeOffset = shakeOffset;
                --shakeFramesLeft;
            }
            try {
                targetX = (Actor.hero.posX >> 8) + shakeOffset;
            } catch (Exception ex) {
                Debug.logError();
            }
            targetY = Actor.hero.posY >> 8;
        }

        // 以主角为中心
        if ((targetX -= 120) <= 0) {
            targetX = 0;
        }
        if (wrapLocked) {
            if (targetX >= 0) {
                targetX = 0;
                clampedX = true;
            } else {
                clampedX = false;
            }
        } else if (targetX >= layerPixelW[(0)] - 240) {
            // The right edge is the layer width less the view: 40 tiles of 20 pixels allow at most
            // 560.
            targetX = layerWidths[(0)] * tileWidth - 240;
            clampedX = true;
        } else {
            clampedX = false;
        }
        int clampY;
        if (scriptRunning && leaderActor != null) {
            clampY = targetY - 256;
        } else {
            clampY = targetY - 200;
        }
        if (clampY <= 0) {
            clampY = 0;
        }

        // Same for the bottom: 30 rows of 20 pixels allow at most 280.
        if (clampY >= layerPixelH[(0)] - 320) {
            clampY = layerHeights[(0)] * tileHeight - 320;
        }

        if (!scriptRunning || leaderActor != null) {

            // Battle mode pins the target X at 0.
            if ((renderMode & 0x2) != 0) {

                if (targetX >= 0) {
                    targetX = 0;
                    clampedX = true;
                }
            } else if (Actor.anchors[2] != null &&
                    targetX >= (Actor.anchors[2].posX >> 8) - 240) {
                targetX = (Actor.anchors[2].posX >> 8) - 240;
                clampedX = true;
            }

            // Anchor actors bound the view: anchor 2 on the right, 0 on the left, 3 at the bottom
            // and 1 at the top.
            if (Actor.anchors[0] != null && targetX <= (Actor.anchors[0].posX >> 8)) {
                targetX = (Actor.anchors[0].posX >> 8);
            }
            if (Actor.anchors[3] != null && clampY >= (Actor.anchors[3].posY >> 8) - 320) {
                clampY = (Actor.anchors[3].posY >> 8) - 320;
            }
            if (Actor.anchors[1] != null && clampY <= (Actor.anchors[1].posY >> 8)) {
                clampY = (Actor.anchors[1].posY >> 8);
            }
        }
        if (smooth) {
            // Easing adds a quarter of the gap plus the old speed, capped at 8 pixels per frame,
            // or 10 horizontally during scripts. From camera 0 toward 100 the speed is 25, capped
            // to 8; near the end, 96 toward 100 with speed 8 gives 3, then 1, then 0, stopping at
            // 100.
            cameraVelX = targetX - cameraX + cameraVelX;
            cameraVelY = clampY - cameraY + cameraVelY;
            cameraVelX /= 4;
            cameraVelY /= 4;
            if (!scriptRunning) {
                if (cameraVelX < -8) {
                    cameraVelX = -8;
                }
                if (cameraVelX > 8) {
                    cameraVelX = 8;
                }
                if (cameraVelY < -8) {
                    cameraVelY = -8;
                }
                if (cameraVelY > 8) {
                    cameraVelY = 8;
                }
            } else {
                if (cameraVelX < -10) {
                    cameraVelX = -10;
                }
                if (cameraVelX > 10) {
                    cameraVelX = 10;
                }
                if (cameraVelY < -8) {
                    cameraVelY = -8;
                }
                if (cameraVelY > 8) {
                    cameraVelY = 8;
                }
            }

            cameraX += cameraVelX;

            cameraY += cameraVelY;

        } else {

            cameraX = targetX;

            cameraY = clampY;

            cameraVelX = 0;

            cameraVelY = 0;
        }

        // The one-shot limits below compare the view centre, 160 below and 120 right of the
        // camera.
        if (cameraY + 160 < 0) {

            cameraY = 0 - screenHeight / 2;

            camLimitTop = 0;
        }

        if (cameraY + 160 > camLimitBottom) {

            cameraY = camLimitBottom - screenHeight / 2;

            camLimitBottom = Integer.MAX_VALUE;
        }

        if (cameraX + 120 < 0) {

            cameraX = -120;

            camLimitLeft = 0;
        }

        if (cameraX + 120 > camLimitRight) {

            cameraX = camLimitRight - 120;

            camLimitRight = Integer.MAX_VALUE;
        }

        // With a clamp window the camera may not pass clampMinX, falls back to its last X when its
        // right edge reaches clampMaxX, and the hero is held inside the window; cameraY is also
        // reduced by 10.
        if (clampMinX != -1 && clampMaxX != -1) {
            if (cameraX <= clampMinX) {

                cameraX = clampMinX;
            }
            if (cameraX + 240 >= clampMaxX) {

                cameraX = lastCameraX;
            }

            if (Actor.hero.posX >> 8 <= clampMinX) {

                Actor.hero.posX = (clampMinX) << 8;
            }

            if (Actor.hero.posX >> 8 >= clampMaxX) {

                Actor.hero.posX = (clampMaxX) << 8;
            }

            cameraY -= 10;
        }

        // Recorded before forcedMinX is applied below.
        lastCameraX = cameraX;

        cameraBounds[0] = (short) cameraX;

        cameraBounds[1] = (short) cameraY;

        cameraBounds[2] = (short) (cameraX + 240);

        cameraBounds[3] = (short) (cameraY + 320);

        viewCenterX = cameraX + 120;
        viewCenterY = cameraY + 160;

        shakeX = 0;
        shakeY = 0;
        followTargetX = -1;
        followTargetY = -1;
        if (forcedMinX != 0 && cameraX <= forcedMinX) {
            cameraX = forcedMinX;
        }
    }

    // 按键队列
    static void resetKeys() {
        // Clears every key state and empties the queue, so no press carries over.
        lastKeyMask = 0;
        newKeyMask = 0;
        doublePressMask = 0;
        pendingKeyMask = 0;
        keyHoldTicks = 0;
        keyMaskState = 0;
        for (int i = 0; i < 6; i++) {
            keyQueue[i] = 0;
        }
        keyQueueHead = 0;
        keyQueueTail = 0;
    }

    /**
     * Adds a mask snapshot, refusing it when the queue is full: with the head at 0, a tail of 5
     * already means full after five entries.
     */
    private static boolean enqueueKey(int k) {
        // queue full
        if ((keyQueueTail + 1) % 6 == keyQueueHead) {
            return false;
        }
        keyQueue[keyQueueTail] = k;
        keyQueueTail = (keyQueueTail + 1) % 6;
        return true;
    }

    /**
     * True while any key in bit is held.
     */
    static boolean isKeyDown(int bit) {
        return (lastKeyMask & bit) != 0;
    }

    static boolean anyKeyPressed() {
        return newKeyMask != 0;
    }

    static boolean isKeyPressed(int keyMask) {
        return (newKeyMask & keyMask) != 0;
    }

    /**
     * Maps a key code to its bit: codes 48 to 57 are the keypad digits, 42 is '*' and 35 is '#'.
     * Digits 2, 8, 4, 6 and 5 share bits with codes -1, -2, -3, -4 and -5, and unknown codes give
     * 0 and change nothing.
     */
    private static int keyToMask(int key) {
        switch (key) {
            case -5:
            case 53:
                return 0x100000;
            case -1:
            case 50:
                return 1;
            case -2:
            case 56:
                return 2;
            case -3:
            case 52:
                return 4;
            case -4:
            case 54:
                return 8;
            case 49:
                return 32;
            case 48:
                return 16;
            case 51:
                return 128;
            case 55:
                return 2048;
            case 57:
                return 8192;
            case -6:
                return 65536;
            case -7:
                return 131072;
            case 42:
                return 16384;
            case 35:
                return 32768;
        }
        return 0;
    }

    /**
     * Stores the whole mask after each change, so paint replays changes in order: a key pressed
     * and released within one frame queues its mask and then 0, showing as pressed for one frame.
     */
    protected final void keyPressed(int keyCode) {
        int mask = keyToMask(keyCode);
        keyMaskState |= mask;
        enqueueKey(keyMaskState);
    }

    protected final void keyReleased(int keyCode) {
        int mask = keyToMask(keyCode);
        keyMaskState &= ~mask;
        enqueueKey(keyMaskState);
    }

    /**
     * Returns the layer 2 value of cell x, y in tiles; cells outside the layer give 10, and so
     * does cell 0, 0 because its index is 0.
     */
    public static int getTerrainAt(int x, int y) {
        int idx;
        if ((idx = tileIndexOf(x, y)) <= 0) {
            return 10;
        }
        return layerData[2][idx];
    }

    /**
     * Same lookup as getTerrainAt under a second name.
     */
    public static int getTerrainAtCell(int x, int y) {
        int idx;
        if ((idx = tileIndexOf(x, y)) <= 0) {
            return 10;
        }
        return layerData[2][idx];
    }

    /**
     * Row-major index into layer 2, -1 outside it.
     */
    private static int tileIndexOf(int x, int y) {
        if (x < 0 || x >= layerWidths[(2)] || y < 0 || y >= layerHeights[(2)]) {
            return -1;
        }
        return y * layerWidths[(2)] + x;
    }

    /**
     * Takes fixed-point positions, drops the 8 fraction bits and divides by the tile size: posX
     * 7680 is pixel 30, which is column 1 with 20-pixel tiles.
     */
    public static int getTerrainAtPixel(int x, int y) {
        return getTerrainAt((x >> 8) / tileWidth, (y >> 8) / tileHeight);
    }

    /**
     * Moves a left, top, right, bottom rectangle by dx and dy.
     */
    static void offsetRect(short[] rect, int dx, int dy) {
        rect[0] += dx;
        rect[2] += dx;
        rect[1] += dy;
        rect[3] += dy;
    }

    /**
     * Runs the collector, then yields up to ten times, stopping early once free memory falls below
     * the amount measured before collecting.
     */
    private static void gcAndYield() {

        long base = Runtime.getRuntime().freeMemory();
        System.gc();
        for (int i = 0; i < 10; i++) {
            Thread.yield();
            if (Runtime.getRuntime().freeMemory() < base)
                break;
        }
    }

    // Loaded through this class: on a desktop JVM String's own loader does not see the game's
    // files, while on the phone any class reads from the MIDlet's JAR.
    private static DataInputStream openResource(String name) {
        // getResourceAsStream returns null for a missing name, and the DataInputStream then fails
        // on its first read.
        return new DataInputStream(MainCanvas.class.getResourceAsStream(name));
    }

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
        // The unchecked cast hides a checked exception from the compiler; callers write throw
        // rethrow(e) so the compiler sees the method end there.
        throw (T) e;
    }
}
