import javax.microedition.lcdui.Graphics;

/*
 * One character or object on the map or in the battle view. MainCanvas keeps 500 of them in
 * actorPool and moves them between its free and active lists (activateActor, deactivateActor,
 * findActor); an actor is never created anywhere else. Each map frame MainCanvas calls
 * scriptStep() (while a cut-scene binds the actor) and tick() on every active actor, and
 * draw(g) on those with layerOrder >= 0, sorted by layerOrder. In the battle view it calls
 * updateOnce() and draw(g) only for actors with onScreen set.
 *
 * The statics hold the two player characters (hero, partner), their levels, experience and
 * stats, and the values the battle screens share.
 *
 * Script actor record, at MainCanvas.scriptData[scriptOffsets[actorId]] (all big-endian; parseScript
 * already reads the length, the flags and the rectangle):
 *
 *   +0   u16  n        record length minus 6 (n >= 16)
 *   +2   u16  animId   sprite id, an index into MainCanvas.actors
 *   +4   s32  flags    actorFlags (MainCanvas keeps the low 16 bits)
 *   +8   s16  x        position in map pixels (the sprite's origin, at the feet)
 *   +10  s16  y
 *   +12  u8   action   first sequence to play (see below)
 *   +13  u8   attr     bit 0: faces left (drawn flipped); bit 1: enemy, touching the hero starts
 *                      a battle
 *   +14  s16 x 4       activation rectangle left, top, right, bottom (read by parseScript only)
 *   +22  n - 16 bytes  not read
 *
 * Cut-scene path point, 9 bytes each in MainCanvas.scriptPathData[script][slot]:
 *
 *   +0   s16  time     actor frame, counted from 0 when the script binds the actor, at which the
 *                      actor stands on this point; it moves in a straight line to the next point
 *   +2   u8   action   sequence played from this point on; 255 keeps the current one
 *   +3   u8   attr     bit 0: faces left; bit 1: hidden
 *   +4   s16  x        map pixels
 *   +6   s16  y
 *   +8   u8            not read
 *
 * Sprite sequences: the actor's action ("direction", the debug text calls it actionID) is an index
 * into the Sprite's sequences (cellSizes/rawBlocks). Sequence a holds two bytes per frame: the
 * block that Sprite.draw draws, then the frame's length in ticks. Walking actors use sequence 0
 * facing up, 1 facing down and 2 facing sideways (drawn as is for right, flipped for left); a
 * walking actor plays its sequence, a standing hero or partner shows its first frame. A sprite
 * without sequences draws block number action.
 *
 * Terrain: layer 2 code 10 (also what MainCanvas.getTerrainAt returns off the map) is a wall;
 * every other code can be walked on.
 */
public final class Actor {

    /** The map hero (sprite 58) and partner (sprite 44). */
    static Actor hero;

    static Actor partner;

    /**
     * The map copies of hero and partner while a battle runs. The map tick keeps them pointed at
     * the current hero and partner; leaving the battle restores them (MainCanvas.switchMode).
     */
    static Actor heroBackup;

    static Actor partnerBackup;

    /**
     * Camera limits: [0] left, [1] top, [2] right and [3] bottom edge come from these actors'
     * positions when set. Nothing sets them yet.
     */
    static Actor[] anchors = new Actor[4];

    /** Scratch rectangle for MainCanvas's actor view checks. */
    static short[] tmpRect = new short[4];

    /** Levels, 1 to 40. */
    static int heroLevel = 1;

    static int partnerLevel = 1;

    static int heroExp;

    static int partnerExp;

    /** Experience needed for the next level. */
    static int heroExpMax;

    static int partnerExpMax;

    /** Derived stats, filled by the SaveManager screens from the level tables. */
    static int[] heroStats = new int[9];

    static int[] partnerStats = new int[9];

    static int turnCount;

    static int turnLimit;

    /** MainCanvas ends the battle view after state 25 once this is down to 0. */
    static int pauseTicks;

    /** Counters cleared on a new game and on each map change; nothing reads them yet. */
    static int[] pathCounts = new int[30];

    /** Experience and money won by the current battle. */
    static int rate;

    static int coinReward;

    static boolean inBattle;

    /** One set bit names the skill being announced (hero and partner); 0 means none. */
    static int playerSkillFlags;

    static int enemySkillFlags;

    /** Y of the battle target pointer, in pixels. */
    static int anchorY;

    static int mode;

    /** Status slots that a cure item clears. */
    static int[] curableEffects = {0, 1, 2, 3, 4, 5, 6, 7};

    /** Copied into quest conditions of type 6. */
    static int defaultValue;

    /** Skill whose cost getMp reports; the battle code sets it. */
    private static int castSkill;

    private static final int WALL = 10;

    /** Walking speed in 8.8 fixed point per frame (3 pixels). */
    private static final int SPEED = 3 << 8;

    /** Half the width of the feet that terrain is tested with, in pixels. */
    private static final int FOOT = 6;

    /** The partner walks toward the hero when farther than this, in pixels. */
    private static final int FOLLOW_GAP = 20;

    /** An enemy this close to the hero, in pixels on each axis, starts a battle. */
    private static final int TOUCH = 16;

    /** Position in 8.8 fixed point. */
    int posX;

    int posY;

    int state;

    /** Current HP ([0]) and MP ([1]). */
    int[] current = new int[2];

    /** Maximum HP and MP. */
    int[] maximum = new int[2];

    /** Status effect counters; 0 means not affected. */
    int[] statuses = new int[8];

    /** Script actor id, or the handle MainCanvas gives a spawned actor. */
    int actorId = -1;

    /** Pool slot, or -1 while the actor is not active. */
    int slot = -1;

    int animId;

    /** Current sequence (action) of the sprite. */
    int direction;

    /** Key mask (1 up, 2 down, 4 left, 8 right) of the way the actor faces. */
    int facing;

    boolean flipped;

    int flags;

    /** Draw order; smaller draws first, negative is not drawn. */
    int layerOrder;

    /** Bit 2 hides the actor. */
    int drawFlags;

    /** Set for actors that belong to the battle view. */
    boolean onScreen;

    Object extra;

    /** Path slot in the running script, or -1. */
    int scriptSlot = -1;

    /** Current point on the script path. */
    int scriptIndex;

    /** Frames since the script bound the actor. */
    int timer;

    boolean busy;

    private int frame;

    private int frameTicks;

    private boolean moving;

    private boolean enemy;

    /**
     * Takes a free pool shell and places it. The last argument marks a battle-view actor.
     * Returns null when the pool is full.
     */
    static Actor spawn(int animId, int action, int x, int y, boolean battleView) {
        Actor actor = MainCanvas.activateActor(-1, false);
        if (actor == null) {
            return null;
        }
        actor.animId = animId;
        actor.direction = action;
        actor.posX = x;
        actor.posY = y;
        actor.onScreen = battleView;
        actor.updateLayer();
        return actor;
    }

    /**
     * Copies what a battle changed from the battle copy a into the map copy b: HP, MP, maximums,
     * statuses and state.
     */
    static void restore(Actor a, Actor b) {
        if (a == null || b == null || a == b) {
            return;
        }
        System.arraycopy(a.current, 0, b.current, 0, b.current.length);
        System.arraycopy(a.maximum, 0, b.maximum, 0, b.maximum.length);
        System.arraycopy(a.statuses, 0, b.statuses, 0, b.statuses.length);
        b.state = a.state;
    }

    /** MP cost of skill i. A placeholder rule until the battle code brings its table. */
    static int levelCost(int i) {
        return (i + 1) * 5;
    }

    static int getMp() {
        return levelCost(castSkill);
    }

    /** Clears the actor for reuse. */
    void reset() {
        posX = 0;
        posY = 0;
        state = 0;
        for (int i = 0; i < 2; i++) {
            current[i] = 0;
            maximum[i] = 0;
        }
        for (int i = 0; i < statuses.length; i++) {
            statuses[i] = 0;
        }
        actorId = -1;
        slot = -1;
        animId = 0;
        direction = 0;
        facing = 0;
        flipped = false;
        flags = 0;
        layerOrder = 0;
        drawFlags = 0;
        onScreen = false;
        extra = null;
        scriptSlot = -1;
        scriptIndex = 0;
        timer = 0;
        busy = false;
        frame = 0;
        frameTicks = 0;
        moving = false;
        enemy = false;
    }

    /**
     * Sets the actor up in pool slot shell. A script actor (actorId >= 0) reads its record;
     * returns false when there is no such record.
     */
    boolean tryInit(int shell, int actorId) {
        reset();
        slot = shell;
        this.actorId = actorId;
        if (actorId < 0) {
            return true;
        }
        byte[] data = MainCanvas.scriptData;
        if (MainCanvas.scriptOffsets == null || actorId >= MainCanvas.scriptOffsets.length) {
            return false;
        }
        int at = MainCanvas.scriptOffsets[actorId];
        animId = MainCanvas.readIntAt(data, at + 2, 2);
        flags = (short) MainCanvas.readIntAt(data, at + 4, 4);
        posX = MainCanvas.combineShort(data[at + 8], data[at + 9]) << 8;
        posY = MainCanvas.combineShort(data[at + 10], data[at + 11]) << 8;
        direction = data[at + 12] & 255;
        flipped = (data[at + 13] & 1) != 0;
        enemy = (data[at + 13] & 2) != 0;
        updateLayer();
        return true;
    }

    /** Called after a script actor is linked in; tryInit has already done the work. */
    void onActivate() {
    }

    /** Always agrees, and marks the actor as out of the pool. */
    boolean canDeactivate() {
        slot = -1;
        return true;
    }

    /**
     * Sets the state and the sprite sequence. The last two arguments are always 0 in the callers
     * and are not used.
     */
    void setAction(int state, int action, int a, int b) {
        this.state = state;
        setSequence(action);
    }

    void setState(int state) {
        this.state = state;
    }

    /** Moves one frame along the actor's path in the running cut-scene. */
    void scriptStep() {
        if (MainCanvas.activeScript < 0 || scriptSlot < 0) {
            return;
        }
        byte[] path = MainCanvas.scriptPathData[MainCanvas.activeScript][scriptSlot];
        int count = path.length / 9;
        if (count == 0) {
            return;
        }
        while (scriptIndex + 1 < count && timer >= pointTime(path, scriptIndex + 1)) {
            scriptIndex++;
        }
        int at = scriptIndex * 9;
        int x = pointX(path, at) << 8;
        int y = pointY(path, at) << 8;
        if (scriptIndex + 1 < count) {
            int t0 = pointTime(path, scriptIndex);
            int t1 = pointTime(path, scriptIndex + 1);
            if (t1 > t0 && timer > t0) {
                x += ((pointX(path, at + 9) << 8) - x) / (t1 - t0) * (timer - t0);
                y += ((pointY(path, at + 9) << 8) - y) / (t1 - t0) * (timer - t0);
            }
        }
        moving = x != posX || y != posY;
        posX = x;
        posY = y;
        if ((path[at + 2] & 255) != 255) {
            setSequence(path[at + 2] & 255);
        }
        flipped = (path[at + 3] & 1) != 0;
        drawFlags = (path[at + 3] & 2) != 0 ? 2 : 0;
        timer++;
    }

    /**
     * Map-view update: the hero walks with the arrow keys, the partner follows him, an enemy that
     * touches the hero starts a battle, and every actor animates.
     */
    void tick() {
        if (onScreen) {
            return;
        }
        boolean free = !MainCanvas.scriptRunning && !Settings.inMenu && MainCanvas.gameState == 9;
        // The map copies are what a battle parks in the backups, whoever starts it.
        if (this == hero) {
            heroBackup = this;
            if (scriptSlot < 0) {
                moving = false;
                if (free) {
                    walk();
                }
            }
        } else if (this == partner) {
            partnerBackup = this;
            if (scriptSlot < 0) {
                follow();
            }
        } else if (enemy && free && hero != null && near(hero)) {
            // The battle start MainCanvas already has; leaving the battle suppresses pendingActor.
            MainCanvas.pendingActor = this;
            inBattle = true;
            MainCanvas.switchMode(2);
        }
        if (moving || (this != hero && this != partner)) {
            animate();
        } else {
            frame = 0;
            frameTicks = 0;
        }
        updateLayer();
    }

    /** Battle-view update. The battle half of Actor is not written yet: it only animates. */
    void updateOnce() {
        animate();
    }

    void draw(Graphics g) {
        Sprite sprite = sprite();
        if (sprite == null) {
            return;
        }
        sprite.draw(0, block(), (posX >> 8) - MainCanvas.cameraX, (posY >> 8) - MainCanvas.cameraY, flipped, false, g);
        g.setClip(0, 0, 240, 320);
    }

    /** One step in the direction of the first arrow key held, unless terrain blocks it. */
    private void walk() {
        int mask;
        if (MainCanvas.hasKeyBit(1)) {
            mask = 1;
        } else if (MainCanvas.hasKeyBit(2)) {
            mask = 2;
        } else if (MainCanvas.hasKeyBit(4)) {
            mask = 4;
        } else if (MainCanvas.hasKeyBit(8)) {
            mask = 8;
        } else {
            return;
        }
        face(mask);
        int x = posX + (mask == 4 ? -SPEED : mask == 8 ? SPEED : 0);
        int y = posY + (mask == 1 ? -SPEED : mask == 2 ? SPEED : 0);
        if (walkable(x, y)) {
            posX = x;
            posY = y;
            moving = true;
            MainCanvas.refreshNeeded = true;
        }
    }

    /** Walks toward the hero while farther than FOLLOW_GAP; terrain is not tested. */
    private void follow() {
        moving = false;
        if (hero == null || hero == this) {
            return;
        }
        int dx = hero.posX - posX;
        int dy = hero.posY - posY;
        int gap = FOLLOW_GAP << 8;
        if (Math.abs(dx) <= gap && Math.abs(dy) <= gap) {
            return;
        }
        int stepX = dx > SPEED ? SPEED : dx < -SPEED ? -SPEED : dx;
        int stepY = dy > SPEED ? SPEED : dy < -SPEED ? -SPEED : dy;
        posX += stepX;
        posY += stepY;
        if (Math.abs(dx) > Math.abs(dy)) {
            face(dx < 0 ? 4 : 8);
        } else {
            face(dy < 0 ? 1 : 2);
        }
        moving = true;
    }

    private void face(int mask) {
        facing = mask;
        flipped = mask == 4;
        setSequence(mask == 1 ? 0 : mask == 2 ? 1 : 2);
    }

    /** Tests both ends of the feet at an 8.8 position against the terrain layer. */
    private static boolean walkable(int x, int y) {
        int foot = FOOT << 8;
        if (x - foot < 0 || y < 0) {
            return false;
        }
        return MainCanvas.getTerrainAtPixel(x - foot, y) != WALL
                && MainCanvas.getTerrainAtPixel(x + foot, y) != WALL;
    }

    private boolean near(Actor other) {
        return Math.abs(other.posX - posX) < TOUCH << 8 && Math.abs(other.posY - posY) < TOUCH << 8;
    }

    private void setSequence(int action) {
        if (direction != action) {
            direction = action;
            frame = 0;
            frameTicks = 0;
        }
    }

    /** Advances the current sequence by one tick, looping. */
    private void animate() {
        byte[] seq = sequence();
        if (seq == null) {
            return;
        }
        int count = seq.length >> 1;
        if (frame >= count) {
            frame = 0;
        }
        if (++frameTicks >= (seq[(frame << 1) + 1] & 255)) {
            frameTicks = 0;
            frame = (frame + 1) % count;
        }
    }

    private int block() {
        byte[] seq = sequence();
        if (seq == null) {
            return direction;
        }
        return seq[(frame < seq.length >> 1 ? frame : 0) << 1] & 255;
    }

    private byte[] sequence() {
        Sprite sprite = sprite();
        if (sprite == null || sprite.rawBlocks == null || direction < 0 || direction >= sprite.rawBlocks.length) {
            return null;
        }
        byte[] seq = sprite.rawBlocks[direction];
        return seq == null || seq.length < 2 ? null : seq;
    }

    private Sprite sprite() {
        Sprite[] sprites = MainCanvas.actors;
        if (sprites == null || animId < 0 || animId >= sprites.length) {
            return null;
        }
        return sprites[animId];
    }

    private void updateLayer() {
        layerOrder = posY < 0 ? 0 : posY >> 8;
    }

    private static int pointTime(byte[] path, int index) {
        return MainCanvas.combineShort(path[index * 9], path[index * 9 + 1]);
    }

    private static int pointX(byte[] path, int at) {
        return MainCanvas.combineShort(path[at + 4], path[at + 5]);
    }

    private static int pointY(byte[] path, int at) {
        return MainCanvas.combineShort(path[at + 6], path[at + 7]);
    }
}
