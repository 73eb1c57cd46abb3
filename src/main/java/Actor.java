import javax.microedition.lcdui.Graphics;

/*
 * One character or object on the map or in the battle view. MainCanvas keeps 500 of them in
 * actorPool and moves them between its free and active lists (activateActor, deactivateActor,
 * findActor); an actor is never created anywhere else. Each map frame MainCanvas calls
 * scriptStep() (while a cut-scene binds the actor) and tick() on every active actor, and
 * draw(g) on those with layerOrder >= 0, sorted by layerOrder. In the battle view it calls
 * battleTick() and draw(g) only for actors with battleView set.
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
 * Sprite sequences: the actor's action (the debug text calls it actionID) is an index
 * into the Sprite's sequences (sequenceLengths/sequences). Sequence a holds two bytes per frame: the
 * block that Sprite.draw draws, then the frame's length in ticks. Walking actors use sequence 0
 * facing up, 1 facing down and 2 facing sideways (drawn as is for right, flipped for left); a
 * walking actor plays its sequence, a standing hero or partner shows its first frame. A sprite
 * without sequences draws block number action.
 *
 * Terrain: layer 2 code 10 (also what MainCanvas.getTerrainAt returns off the map) is a wall;
 * every other code can be walked on.
 *
 * Battle. MainCanvas.switchMode with an even mode calls startBattle before the loading state 54.
 * startBattle parks the map hero and partner in heroBackup/partnerBackup and makes hero and
 * partner battle copies (sprites 57 and 56, battleView, HP, MP and statuses copied); the partner
 * copy is hidden and takes no turns without SaveManager.hasPartner. The enemies are the units
 * loadBattleSlots picked (MainCanvas.firstEnemySprite/secondEnemySprite), one or two, held in MainCanvas.battleEnemies
 * (freed by switchMode on the way back) and hudEnemies (the HUD's HP bars). The battle view
 * draws with camera 0, so positions are screen pixels: hero (185, 220) = anchorY, partner
 * (185, 120), enemy row r at (30, 90 + 80 r), a lone enemy in row 1 at (30, 155) with enemyLayout 1;
 * these are the points the HUD pointers aim at (85 px above the feet).
 *
 * The hero's battleTick runs the battle (battleStep); every battle actor animates. Turn order:
 * hero, partner, then each enemy, skipping the fallen. States of hero and partner:
 *   0   waiting for its turn (also what the revive purchase, setState(0), gives)
 *   1   its turn: the HUD's command ring, SaveManager.ringSelection is the selection; confirm
 *       (keys 0x110000) takes 0 attack -> 2 on the first living enemy; 1 skill -> 27;
 *       2 item -> 26 (once per battle: refused while !itemUseAllowed, the HUD's hint 229);
 *       3 defend -> 25, damage taken halved until its next turn; 4 flee (refused while
 *       statuses[7], hint 228) -> 20 (hero) / 21 (partner) on success, 25 on failure;
 *       5 special (MP >= max / 10 * 6, hint 227; not while statuses[0]) -> 23
 *   27  skill list (keys wait for the HUD's panel to open): up/down move SaveManager.rowIndex/equipOffset over the ten skills
 *       (heroSkillLevels for the hero, partnerSkillLevels for the partner); confirm a learned skill with the MP
 *       -> hero: 6, target an enemy; partner: 9, target hero or partner (heal); cancel -> 1
 *   6   enemy pointer (SaveManager.enemyRow = row, skillNameIndex = skill name): up/down or
 *       left/right pick, confirm -> 4, cancel -> 27
 *   9   ally pointer (SaveManager.allySide 0 hero, 1 partner): confirm -> 4, cancel -> 27
 *   26  item menu (SaveManager.drawCellMenu; its confirm sets 32); cancel -> 1
 *   32  item target: up/down pick allySide; confirm opens SaveManager.drawItemUsePanel on that
 *       side (activeSide, screenState 7) back in 26; the panel sets 25 (items 10 to 18) or 1;
 *       cancel -> 26
 *   2   attack: runs to the target, hits at tick 10, runs back, 25 at tick 22
 *   4   skill: casts, hits (or heals) at tick 10, 25 at tick 24
 *   23  special: the view is black with the notice sprite (drawNotice) for 30 ticks, then
 *       every enemy is hit, -> 25
 *   25  turn over: the next fighter's turn starts, this one goes back to 0
 *   7   hero down, 8 partner down (HP 0; the revive items test these); 24 revived (set by the
 *       item code) -> 0 after 10 ticks
 *   20, 21  fled; 14 leaving the battle (set by MainCanvas.setBattleEndAction)
 * Enemies: 0 waiting, 2 attack (as above, on a random living ally), 7 fallen (blinks, then
 * hidden). 3 is not used (the HUD hides the tutorial in it).
 *
 * Ends. Won (no enemy left): the hero is set to 25 and pauseTicks counts 20 down; at 0
 * MainCanvas.setBattleEndAction makes it 14 (victory action 5, win music), and 30 ticks later the
 * result screen opens (state 17: SaveManager.drawBattleResult counts expReward in, endBattle pays
 * coinReward and the drops and goes back through switchMode(1)). While the enemies live,
 * pauseTicks stays at 20, so 25 never ends the battle early. Lost (hero, and partner when there
 * is one, down): SaveManager.battleOver is set, MainCanvas keeps the hero in 14 (action 1,
 * flipped), and 40 ticks later the paid revive in place (item 1) is offered (state 60). Paid,
 * SaveManager.onItemAction(1, true) stands the fallen up again and the fight goes on; declined,
 * the confirm screen starts a new game; refused, onItemAction(1, false) goes to state 10, which
 * hands a battle straight back. Offered once a battle, it is then followed by resultPhase 3 and
 * state 17, which hand over to drawBattleResult's lost-battle branch. Fled: after 20 ticks of
 * running off, the battle is closed like endBattle without rewards (switchMode(1), state 9).
 * Fallen heroes stay at HP 0 after the battle.
 *
 * Numbers (L = level, rows of 8 in MainCanvas.heroLevelStats, stats from heroStats/partnerStats,
 * which SaveManager.updateHeroStats/updatePartnerStats build with the equipment):
 *   ally attack = stats[0], defence = stats[1], critical % = stats[7] (x2), dodge % = stats[8]
 *   enemy (L = hero level): HP = table[row] * 2 / 3, attack = table[row + 2] * 3,
 *         defence = table[row + 5] / 2; each gives table[row + 7] / 10 experience (expReward) and
 *         10 + 5 L money (coinReward)
 *   hit = max(1, attack * power / 100 - defence) * (90..110) / 100, halved when defending;
 *         power 100 attack, skill i at level v 150 + 25 i + 20 (v - 1), special 300
 *   heal (partner skill i) = partnerStats[4] * 10 * (100 + 25 i + 20 (v - 1)) / 100
 *   skill MP cost: skillCost(i) = SKILL_COST[i]; special costs max MP / 10 * 6
 *   an enemy hit has a 10 % chance to set statuses[0] (sealed: no skill, no special, only the
 *   items 16 to 18, as the item menu already checks) or statuses[7] (bound: no flight) for 3 of
 *   the ally's turns; cure items clear them (curableEffects). Flight succeeds half the time.
 * The tutorial: the first battle moves step 0 to 1, an attack 3 to 4, a skill 4 to 5 (an item
 * moves 5 to 6 in SaveManager), and it ends once the HUD has moved it past 7.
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
    static int expReward;

    static int coinReward;

    static boolean inBattle;

    /** One set bit names the skill being announced (hero and partner); 0 means none. */
    static int heroSkillFlags;

    static int partnerSkillFlags;

    /** Y of the battle target pointer, in pixels. */
    static int anchorY;

    static int enemyLayout;

    /** Status slots that a cure item clears. */
    static int[] curableEffects = {0, 1, 2, 3, 4, 5, 6, 7};

    /** Copied into quest conditions of type 6. */
    static int defaultValue;

    private static final int WALL = 10;

    /** Walking speed in 8.8 fixed point per frame (3 pixels). */
    private static final int SPEED = 3 << 8;

    /** Half the width of the feet that terrain is tested with, in pixels. */
    private static final int FOOT = 6;

    /** The partner walks toward the hero when farther than this, in pixels. */
    private static final int FOLLOW_GAP = 20;

    /** An enemy this close to the hero, in pixels on each axis, starts a battle. */
    private static final int TOUCH = 16;

    /** Battle sprites of hero and partner. */
    private static final int HERO_SPRITE = 57;

    private static final int PARTNER_SPRITE = 56;

    /** Battle places in screen pixels (see the header). */
    private static final int ALLY_X = 185;

    private static final int HERO_Y = 220;

    private static final int PARTNER_Y = 120;

    private static final int ENEMY_X = 30;

    /** Battle sequences of the sprites; a sprite without one shows its sequence 0. */
    private static final int A_STAND = 0;

    private static final int A_RUN = 1;

    private static final int A_ATTACK = 2;

    private static final int A_HURT = 3;

    private static final int A_CAST = 4;

    private static final int A_DOWN = 6;

    /** Keys: confirm (select or left soft key) and cancel (right soft key). */
    private static final int KEY_OK = 0x110000;

    private static final int KEY_BACK = 0x20000;

    private static final int[] SKILL_COST = {10, 20, 30, 40, 60, 80, 100, 130, 160, 200};

    private static final int WIN_DELAY = 20;

    /** Sprite of the hit flash (light.i). */
    private static final int HIT_SPRITE = 9;

    /** Hero, partner (null without one) and up to three enemies, in turn order. */
    private static Actor[] fighters = new Actor[5];

    /** Index in fighters of the one whose turn it is. */
    private static int turn;

    /** 0 while fighting, then WON, LOST or FLED. */
    private static int outcome;

    private static final int WON = 1;

    private static final int LOST = 2;

    private static final int FLED = 3;

    /** Ticks since the battle's outcome was settled. */
    private static int endTicks;

    /** Set once this battle has offered the revive in place. */
    private static boolean reviveOffered;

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
    int action;

    /** Key mask (1 up, 2 down, 4 left, 8 right) of the way the actor faces. */
    int facing;

    boolean flipped;

    int flags;

    /** Draw order; smaller draws first, negative is not drawn. */
    int layerOrder;

    /** Bit 2 hides the actor. */
    int drawFlags;

    /** Set for actors that belong to the battle view. */
    boolean battleView;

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

    /** Battle: home place in screen pixels, ticks in the current state, and the turn's data. */
    private int homeX;

    private int homeY;

    private int stateTicks;

    private boolean hitDone;

    private boolean defending;

    private Actor target;

    /** Skill being cast, -1 for none. */
    private int skill = -1;

    /** An enemy's row, the index the HUD's enemy pointer (enemyRow) uses. */
    private int row;

    /** Enemy stats (allies read heroStats/partnerStats). */
    private int attack;

    private int defence;

    /** Damage (or healing) number shown over the actor while popTicks runs. */
    private int popValue;

    private int popTicks;

    private boolean popHeal;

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
        actor.action = action;
        actor.posX = x;
        actor.posY = y;
        actor.battleView = battleView;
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

    /** MP cost of skill i (0 to 9, the same for hero and partner). */
    static int skillCost(int i) {
        if (i < 0) {
            i = 0;
        }
        return SKILL_COST[i < SKILL_COST.length ? i : SKILL_COST.length - 1];
    }

    /** Cost of the skill under the skill list's cursor, for the HUD's "(MP:...)". */
    static int cursorSkillCost() {
        return skillCost(SaveManager.rowIndex + SaveManager.equipOffset);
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
        action = 0;
        facing = 0;
        flipped = false;
        flags = 0;
        layerOrder = 0;
        drawFlags = 0;
        battleView = false;
        extra = null;
        scriptSlot = -1;
        scriptIndex = 0;
        timer = 0;
        busy = false;
        frame = 0;
        frameTicks = 0;
        moving = false;
        enemy = false;
        homeX = 0;
        homeY = 0;
        stateTicks = 0;
        hitDone = false;
        defending = false;
        target = null;
        skill = -1;
        row = 0;
        attack = 0;
        defence = 0;
        popValue = 0;
        popTicks = 0;
        popHeal = false;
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
        action = data[at + 12] & 255;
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
        stateTicks = 0;
        hitDone = false;
        setSequence(action);
    }

    void setState(int state) {
        this.state = state;
        stateTicks = 0;
        hitDone = false;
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
            int fromTime = pointTime(path, scriptIndex);
            int toTime = pointTime(path, scriptIndex + 1);
            if (toTime > fromTime && timer > fromTime) {
                x += ((pointX(path, at + 9) << 8) - x) / (toTime - fromTime) * (timer - fromTime);
                y += ((pointY(path, at + 9) << 8) - y) / (toTime - fromTime) * (timer - fromTime);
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
        if (battleView) {
            return;
        }
        boolean free = !MainCanvas.scriptRunning && !Settings.triggerRunning && MainCanvas.gameState == 9;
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
            // The battle start MainCanvas already has; leaving the battle suppresses encounteredEnemy.
            MainCanvas.encounteredEnemy = this;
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

    /** Battle-view update: every battle actor animates, the hero's call also runs the battle. */
    void battleTick() {
        stateTicks++;
        if (popTicks > 0) {
            popTicks--;
        }
        animate();
        if (action == A_HURT && popTicks <= 8 && (state == 0 || state == 1)) {
            setSequence(A_STAND);
        }
        if (this == hero) {
            battleStep();
        }
        updateLayer();
    }

    void draw(Graphics g) {
        Sprite sprite = sprite();
        if (sprite == null) {
            return;
        }
        int x = (posX >> 8) - MainCanvas.cameraX;
        int y = (posY >> 8) - MainCanvas.cameraY;
        // A fallen enemy blinks before it is hidden.
        if (!(enemy && battleView && state == 7 && (stateTicks & 2) != 0)) {
            sprite.draw(0, block(), x, y, flipped, false, g);
        }
        g.setClip(0, 0, 240, 320);
        if (battleView && popTicks > 0) {
            SaveManager.drawNumber(popValue, popHeal ? 85 : 84, x, y - 70 - (20 - popTicks), 1, g);
            g.setClip(0, 0, 240, 320);
        }
    }

    /**
     * Sets up a battle; MainCanvas.switchMode calls it on its way to the battle loading state.
     * The map hero and partner are parked in the backups and replaced by battle copies, and the
     * enemies loadBattleSlots picked are placed.
     */
    static void startBattle() {
        if (hero != null && hero.battleView) {
            return;
        }
        heroBackup = hero;
        partnerBackup = partner;
        inBattle = true;
        outcome = 0;
        endTicks = 0;
        turn = 0;
        pauseTicks = WIN_DELAY;
        anchorY = HERO_Y;
        heroSkillFlags = 0;
        partnerSkillFlags = 0;
        expReward = 0;
        coinReward = 0;
        SaveManager.battleOver = false;
        SaveManager.resultPhase = 0;
        reviveOffered = false;
        SaveManager.itemUseAllowed = true;
        SaveManager.ringSelection = 0;
        SaveManager.menuSlide = 0;
        SaveManager.showMessage = false;
        SaveManager.enemyRow = 0;
        SaveManager.allySide = 0;
        if (SaveManager.tutorialActive && SaveManager.tutorialStep == 0) {
            SaveManager.tutorialStep = 1;
        }
        for (int i = 0; i < fighters.length; i++) {
            fighters[i] = null;
        }

        Actor h = spawnAlly(HERO_SPRITE, HERO_Y, heroBackup, 7, true);
        Actor p = spawnAlly(PARTNER_SPRITE, PARTNER_Y, partnerBackup, 8, SaveManager.hasPartner);
        if (h != null) {
            hero = h;
            fighters[0] = h;
        }
        if (p != null) {
            partner = p;
            if (SaveManager.hasPartner) {
                fighters[1] = p;
            }
        }

        for (int i = 0; i < MainCanvas.hudEnemies.length; i++) {
            MainCanvas.hudEnemies[i] = null;
        }
        // A battle left for a new game (the declined revive) never went through switchMode(1).
        for (int i = 0; i < MainCanvas.battleEnemies.length; i++) {
            MainCanvas.battleEnemies[i] = null;
        }
        int[] ids = new int[2];
        int count = 0;
        if (MainCanvas.firstEnemySprite >= 0) {
            ids[count++] = MainCanvas.firstEnemySprite;
        }
        if (MainCanvas.secondEnemySprite >= 0 && MainCanvas.secondEnemySprite != MainCanvas.firstEnemySprite) {
            ids[count++] = MainCanvas.secondEnemySprite;
        }
        if (count == 0) {
            // A map without picked units still fights one (sprite 45, drawn if loaded).
            ids[count++] = 45;
        }
        enemyLayout = count == 1 ? 1 : 0;
        int level = heroLevel < 1 ? 1 : heroLevel > 40 ? 40 : heroLevel;
        int tableRow = level - 1 << 3;
        for (int i = 0; i < count; i++) {
            int r = count == 1 ? 1 : i;
            int y = count == 1 ? 155 : 90 + 80 * r;
            Actor e = spawnFighter(ids[i], ENEMY_X, y);
            if (e == null) {
                continue;
            }
            e.enemy = true;
            e.row = r;
            e.maximum[0] = MainCanvas.heroLevelStats[tableRow] * 2 / 3;
            e.current[0] = e.maximum[0];
            e.attack = MainCanvas.heroLevelStats[tableRow + 2] * 3;
            e.defence = MainCanvas.heroLevelStats[tableRow + 5] / 2;
            expReward += MainCanvas.heroLevelStats[tableRow + 7] / 10;
            coinReward += 10 + 5 * level;
            fighters[2 + i] = e;
            MainCanvas.hudEnemies[i] = e;
            MainCanvas.battleEnemies[i] = e;
        }
        turn = fighters.length - 1;
        nextTurn();
    }

    /** A battle copy of a map character; one that is down starts in its down state. */
    private static Actor spawnAlly(int sprite, int y, Actor from, int downState, boolean fights) {
        Actor a = spawnFighter(sprite, ALLY_X, y);
        if (a == null) {
            return null;
        }
        if (from != null) {
            System.arraycopy(from.current, 0, a.current, 0, a.current.length);
            System.arraycopy(from.maximum, 0, a.maximum, 0, a.maximum.length);
            System.arraycopy(from.statuses, 0, a.statuses, 0, a.statuses.length);
        }
        if (!fights) {
            a.drawFlags = 2;
        } else if (a.current[0] <= 0) {
            a.current[0] = 0;
            a.setAction(downState, A_DOWN, 0, 0);
        }
        return a;
    }

    private static Actor spawnFighter(int sprite, int x, int y) {
        // loadBattleSlots loads the enemy animations without binding them to their sprites.
        if (MainCanvas.sprites != null && MainCanvas.actors != null && sprite < MainCanvas.sprites.length
                && MainCanvas.sprites[sprite] != null && MainCanvas.actors[sprite] != null) {
            MainCanvas.actors[sprite].animation = MainCanvas.sprites[sprite];
        }
        Actor a = spawn(sprite, A_STAND, x << 8, y << 8, true);
        if (a == null) {
            return null;
        }
        a.homeX = x;
        a.homeY = y;
        a.state = 0;
        return a;
    }

    /** One battle frame, run from the hero's battleTick. */
    private static void battleStep() {
        if (SaveManager.tutorialActive && SaveManager.tutorialStep > 7) {
            SaveManager.tutorialActive = false;
        }
        for (int i = 0; i < 2; i++) {
            Actor a = i == 0 ? hero : partner;
            if (a != null && a.state == 24 && a.stateTicks >= 10) {
                a.setAction(0, A_STAND, 0, 0);
            }
        }
        if (outcome == LOST && livingAllies() > 0) {
            // Revived by the paid offer: the fight goes on from the turn it stopped at.
            outcome = 0;
            endTicks = 0;
            SaveManager.battleOver = false;
            hero.flipped = false;
        }
        if (outcome == 0) {
            if (livingEnemies() == 0) {
                outcome = WON;
                heroSkillFlags = 0;
                partnerSkillFlags = 0;
                for (int i = 0; i < 2; i++) {
                    Actor a = i == 0 ? hero : partner;
                    a.posX = a.homeX << 8;
                    a.posY = a.homeY << 8;
                    if (a != hero && a.alive()) {
                        a.setAction(0, A_STAND, 0, 0);
                    }
                }
                // Whatever its state, MainCanvas ends the battle through the hero's 25.
                hero.setAction(25, A_STAND, 0, 0);
            } else if (livingAllies() == 0) {
                outcome = LOST;
                SaveManager.battleOver = true;
            }
        }
        if (outcome != 0) {
            if (endTicks == 0) {
                // Enemies still standing go back to their places.
                for (int i = 2; i < fighters.length; i++) {
                    Actor e = fighters[i];
                    if (e != null && e.alive()) {
                        e.posX = e.homeX << 8;
                        e.posY = e.homeY << 8;
                        e.setAction(0, A_STAND, 0, 0);
                    }
                }
            }
            endStep();
            return;
        }
        pauseTicks = WIN_DELAY;
        Actor a = fighters[turn];
        if (a == null || !a.alive()) {
            nextTurn();
            return;
        }
        if (a.enemy) {
            enemyStep(a);
        } else {
            allyStep(a);
        }
    }

    /** Leaving the battle once the outcome is settled. */
    private static void endStep() {
        endTicks++;
        if (outcome == WON) {
            if (pauseTicks > 0) {
                pauseTicks--;
            }
            if (hero.current[0] <= 0) {
                hero.setSequence(A_DOWN);
            }
            // MainCanvas turns the hero from 25 to 14 once pauseTicks is 0.
            if (hero.state == 14 && endTicks > WIN_DELAY + 30 && MainCanvas.gameState != 17) {
                MainCanvas.changeState(17);
            }
        } else if (outcome == LOST) {
            if (endTicks >= 40 && MainCanvas.gameState != 17) {
                if (reviveOffered) {
                    inBattle = false;
                    SaveManager.resultPhase = 3;
                    MainCanvas.changeState(17);
                } else {
                    reviveOffered = true;
                    SaveManager.selectItem(1);
                    MainCanvas.changeState(60);
                }
            }
        } else if (outcome == FLED) {
            for (int i = 0; i < 2; i++) {
                Actor a = i == 0 ? hero : partner;
                if (a != null && a.alive()) {
                    a.posX += 6 << 8;
                }
            }
            if (endTicks == 20) {
                // The close-out of SaveManager.endBattle, without rewards.
                MainCanvas.switchMode(1);
                MainCanvas.changeState(9);
                inBattle = false;
                hero.busy = false;
                hero.setAction(1, 2, 0, 0);
                if (partner != null) {
                    partner.setState(0);
                }
            }
        }
    }

    private static void allyStep(Actor a) {
        int[] stats = a == hero ? heroStats : partnerStats;
        switch (a.state) {
            case 0:
                a.beginTurn();
                break;
            case 1:
                if (MainCanvas.isKeyPressed(KEY_OK)) {
                    MainCanvas.resetKeys();
                    command(a, SaveManager.ringSelection);
                }
                break;
            case 27:
                // Keys wait until the HUD's skill panel is fully open: leaving 27 half way would
                // stop its slide off 0, and the ring only moves at 0.
                if (SaveManager.menuSlide < 50) {
                    break;
                }
                if (MainCanvas.isKeyPressed(1)) {
                    if (SaveManager.rowIndex > 0) {
                        SaveManager.rowIndex--;
                    } else if (SaveManager.equipOffset > 0) {
                        SaveManager.equipOffset--;
                    }
                } else if (MainCanvas.isKeyPressed(2)) {
                    if (SaveManager.rowIndex < 2) {
                        SaveManager.rowIndex++;
                    } else if (SaveManager.equipOffset < SKILL_COST.length - 3) {
                        SaveManager.equipOffset++;
                    }
                } else if (MainCanvas.isKeyPressed(KEY_OK)) {
                    MainCanvas.resetKeys();
                    int i = SaveManager.rowIndex + SaveManager.equipOffset;
                    int[] levels = a == hero ? SaveManager.heroSkillLevels : SaveManager.partnerSkillLevels;
                    if (levels[i] > 0 && a.current[1] >= skillCost(i)) {
                        a.skill = i;
                        if (a == hero) {
                            SaveManager.skillNameIndex = 145 + i;
                            SaveManager.enemyRow = firstEnemyRow();
                            a.setAction(6, A_STAND, 0, 0);
                        } else {
                            SaveManager.allySide = 0;
                            a.setAction(9, A_STAND, 0, 0);
                        }
                    }
                } else if (MainCanvas.isKeyPressed(KEY_BACK)) {
                    MainCanvas.resetKeys();
                    a.setAction(1, A_STAND, 0, 0);
                }
                break;
            case 6:
                if (MainCanvas.isKeyPressed(1 | 4)) {
                    SaveManager.enemyRow = nextEnemyRow(SaveManager.enemyRow, -1);
                } else if (MainCanvas.isKeyPressed(2 | 8)) {
                    SaveManager.enemyRow = nextEnemyRow(SaveManager.enemyRow, 1);
                } else if (MainCanvas.isKeyPressed(KEY_OK)) {
                    MainCanvas.resetKeys();
                    a.target = enemyInRow(SaveManager.enemyRow);
                    if (a.target != null) {
                        a.cast();
                    }
                } else if (MainCanvas.isKeyPressed(KEY_BACK)) {
                    MainCanvas.resetKeys();
                    a.setAction(27, A_STAND, 0, 0);
                }
                break;
            case 9:
            case 32:
                if (MainCanvas.isKeyPressed(1 | 2 | 4 | 8) && SaveManager.hasPartner) {
                    SaveManager.allySide = 1 - SaveManager.allySide;
                } else if (MainCanvas.isKeyPressed(KEY_OK)) {
                    MainCanvas.resetKeys();
                    int side = SaveManager.hasPartner ? SaveManager.allySide : 0;
                    if (a.state == 32) {
                        // The item panel applies the item to this side.
                        SaveManager.activeSide = side;
                        SaveManager.screenState = 7;
                        a.setAction(26, A_STAND, 0, 0);
                    } else {
                        a.target = side == 0 ? hero : partner;
                        if (a.target.current[0] > 0) {
                            a.cast();
                        }
                    }
                } else if (MainCanvas.isKeyPressed(KEY_BACK)) {
                    MainCanvas.resetKeys();
                    a.setAction(a.state == 32 ? 26 : 27, A_STAND, 0, 0);
                }
                break;
            case 26:
                // Confirm belongs to the item menu; cancel with the panel open closes the panel.
                if (SaveManager.screenState != 7 && MainCanvas.isKeyPressed(KEY_BACK)) {
                    MainCanvas.resetKeys();
                    a.setAction(1, A_STAND, 0, 0);
                }
                break;
            case 2:
                a.runAt(true);
                if (!a.hitDone && a.stateTicks >= 10) {
                    a.hitDone = true;
                    a.target.hurt(a, hit(stats[0], a.target.defence, 100, a.target, stats[7]));
                    if (SaveManager.tutorialActive && SaveManager.tutorialStep == 3) {
                        SaveManager.tutorialStep = 4;
                    }
                }
                if (a.stateTicks >= 22) {
                    a.endAction();
                }
                break;
            case 4:
                if (!a.hitDone && a.stateTicks >= 10) {
                    a.hitDone = true;
                    int i = a.skill;
                    int v = a == hero ? SaveManager.heroSkillLevels[i] : SaveManager.partnerSkillLevels[i];
                    int power = 25 * i + 20 * (v - 1);
                    if (a.target.enemy) {
                        a.target.hurt(a, hit(stats[0], a.target.defence, 150 + power, a.target, stats[7]));
                    } else {
                        a.target.heal(partnerStats[4] * 10 * (100 + power) / 100);
                    }
                    if (SaveManager.tutorialActive && SaveManager.tutorialStep == 4) {
                        SaveManager.tutorialStep = 5;
                    }
                }
                if (a.stateTicks >= 24) {
                    a.skill = -1;
                    heroSkillFlags = 0;
                    partnerSkillFlags = 0;
                    a.endAction();
                }
                break;
            case 23:
                if (a.stateTicks >= 30) {
                    for (int i = 2; i < fighters.length; i++) {
                        Actor e = fighters[i];
                        if (e != null && e.alive()) {
                            e.hurt(a, hit(stats[0], e.defence, 300, e, 0));
                        }
                    }
                    a.endAction();
                }
                break;
            case 25:
                a.endTurn();
                break;
            default:
                break;
        }
    }

    /** The command ring's choice. */
    private static void command(Actor a, int choice) {
        switch (choice) {
            case 0:
                a.target = enemyInRow(firstEnemyRow());
                if (a.target != null) {
                    a.setAction(2, A_RUN, 0, 0);
                }
                break;
            case 1:
                if (a.statuses[0] == 0) {
                    SaveManager.rowIndex = 0;
                    SaveManager.equipOffset = 0;
                    a.setAction(27, A_STAND, 0, 0);
                }
                break;
            case 2:
                if (SaveManager.itemUseAllowed) {
                    SaveManager.compactCells();
                    SaveManager.screenState = 1;
                    a.setAction(26, A_STAND, 0, 0);
                }
                break;
            case 3:
                a.defending = true;
                a.setAction(25, A_STAND, 0, 0);
                break;
            case 4:
                if (a.statuses[7] == 0) {
                    if (MainCanvas.randomInt(0, 99) < 50) {
                        outcome = FLED;
                        endTicks = 0;
                        for (int i = 0; i < 2; i++) {
                            Actor f = i == 0 ? hero : partner;
                            if (f != null && f.alive()) {
                                f.setAction(f == a ? (a == hero ? 20 : 21) : 0, A_RUN, 0, 0);
                                f.flipped = true;
                            }
                        }
                        if (a != hero) {
                            // switchMode(1) reads the hero's state for 20 and 21.
                            hero.state = 21;
                        }
                    } else {
                        a.setAction(25, A_STAND, 0, 0);
                    }
                }
                break;
            case 5:
                int cost = a.maximum[1] / 10 * 6;
                if (a.statuses[0] == 0 && a.current[1] >= cost && cost > 0) {
                    a.current[1] -= cost;
                    a.setAction(23, A_CAST, 0, 0);
                }
                break;
            default:
                break;
        }
    }

    private static void enemyStep(Actor e) {
        switch (e.state) {
            case 0:
                e.beginTurn();
                break;
            case 2:
                e.runAt(false);
                if (!e.hitDone && e.stateTicks >= 10) {
                    e.hitDone = true;
                    Actor t = e.target;
                    if (t.alive()) {
                        int[] stats = t == hero ? heroStats : partnerStats;
                        if (MainCanvas.randomInt(0, 99) < stats[8]) {
                            // Dodged.
                            t.popValue = 0;
                            t.popTicks = 0;
                        } else {
                            t.hurt(e, hit(e.attack, stats[1], 100, t, 0));
                            if (t.alive() && MainCanvas.randomInt(0, 99) < 10) {
                                t.statuses[MainCanvas.randomInt(0, 1) == 0 ? 0 : 7] = 3;
                            }
                        }
                    }
                }
                if (e.stateTicks >= 22) {
                    e.posX = e.homeX << 8;
                    e.posY = e.homeY << 8;
                    e.setAction(0, A_STAND, 0, 0);
                    nextTurn();
                }
                break;
            default:
                break;
        }
    }

    /** Hands the turn to the next fighter still standing. */
    private static void nextTurn() {
        for (int n = 0; n < fighters.length; n++) {
            turn = (turn + 1) % fighters.length;
            Actor f = fighters[turn];
            if (f != null && f.alive()) {
                f.beginTurn();
                return;
            }
        }
    }

    private void beginTurn() {
        if (enemy) {
            // A random ally that is still standing.
            Actor a = hero;
            if (fighters[1] != null && fighters[1].alive() && (!hero.alive() || MainCanvas.randomInt(0, 1) == 1)) {
                a = fighters[1];
            }
            target = a;
            setAction(2, A_ATTACK, 0, 0);
        } else {
            defending = false;
            setAction(1, A_STAND, 0, 0);
        }
    }

    /** Starts the chosen skill on target. */
    private void cast() {
        if (current[1] < skillCost(skill)) {
            return;
        }
        current[1] -= skillCost(skill);
        if (this == hero) {
            heroSkillFlags = 2 << skill;
        } else {
            partnerSkillFlags = 2 << skill;
        }
        setAction(4, A_CAST, 0, 0);
    }

    /** Back home after an action, the turn is over. */
    private void endAction() {
        posX = homeX << 8;
        posY = homeY << 8;
        setAction(25, A_STAND, 0, 0);
    }

    /** An ally's turn is over: its status counters run down and the next fighter acts. */
    private void endTurn() {
        for (int k = 0; k < statuses.length; k++) {
            if (statuses[k] > 0) {
                statuses[k]--;
            }
        }
        if (alive()) {
            setAction(0, A_STAND, 0, 0);
        }
        nextTurn();
    }

    /** Runs toward the target (ticks 0 to 8) and back home (12 to 20). */
    private void runAt(boolean fromRight) {
        if (target == null) {
            return;
        }
        int destX = (target.homeX + (fromRight ? 40 : -40)) << 8;
        int destY = target.homeY << 8;
        int t = stateTicks;
        if (t <= 8) {
            posX = (homeX << 8) + (destX - (homeX << 8)) / 8 * t;
            posY = (homeY << 8) + (destY - (homeY << 8)) / 8 * t;
        } else if (t >= 12 && t <= 20) {
            posX = destX + ((homeX << 8) - destX) / 8 * (t - 12);
            posY = destY + ((homeY << 8) - destY) / 8 * (t - 12);
            setSequence(A_RUN);
        } else if (t == 9) {
            setSequence(A_ATTACK);
        }
    }

    /** Damage of one hit; crit is the attacker's critical chance in percent. */
    private static int hit(int atk, int def, int power, Actor target, int crit) {
        int d = atk * power / 100 - def;
        if (d < 1) {
            d = 1;
        }
        d = d * (90 + MainCanvas.randomInt(0, 20)) / 100;
        if (crit > 0 && MainCanvas.randomInt(0, 99) < crit) {
            d <<= 1;
        }
        if (target.defending) {
            d >>= 1;
        }
        return d < 1 ? 1 : d;
    }

    private void hurt(Actor by, int damage) {
        current[0] -= damage;
        popValue = damage;
        popHeal = false;
        popTicks = 20;
        Hud.spawn(HIT_SPRITE, 0, homeX, homeY - 30, 0, false, 0x4000, -1);
        if (current[0] > 0) {
            if (state == 0) {
                setSequence(A_HURT);
            }
            return;
        }
        current[0] = 0;
        defending = false;
        if (enemy) {
            setAction(7, A_DOWN, 0, 0);
        } else {
            setAction(this == hero ? 7 : 8, A_DOWN, 0, 0);
        }
    }

    private void heal(int amount) {
        current[0] += amount;
        if (current[0] > maximum[0]) {
            current[0] = maximum[0];
        }
        popValue = amount;
        popHeal = true;
        popTicks = 20;
    }

    /** Standing in the battle: HP left and not down. */
    private boolean alive() {
        return current[0] > 0 && state != 7 && state != 8;
    }

    private static int livingEnemies() {
        int n = 0;
        for (int i = 2; i < fighters.length; i++) {
            if (fighters[i] != null && fighters[i].alive()) {
                n++;
            }
        }
        return n;
    }

    private static int livingAllies() {
        int n = 0;
        for (int i = 0; i < 2; i++) {
            if (fighters[i] != null && fighters[i].alive()) {
                n++;
            }
        }
        return n;
    }

    private static Actor enemyInRow(int row) {
        for (int i = 2; i < fighters.length; i++) {
            Actor e = fighters[i];
            if (e != null && e.alive() && e.row == row) {
                return e;
            }
        }
        return null;
    }

    private static int firstEnemyRow() {
        return nextEnemyRow(-1, 1);
    }

    /** The next row (step 1 or -1, wrapping) that holds a standing enemy. */
    private static int nextEnemyRow(int row, int step) {
        for (int n = 0; n < 3; n++) {
            row = (row + step + 3) % 3;
            if (enemyInRow(row) != null) {
                return row;
            }
        }
        return row;
    }

    /** One step in the direction of the first arrow key held, unless terrain blocks it. */
    private void walk() {
        int mask;
        if (MainCanvas.isKeyDown(1)) {
            mask = 1;
        } else if (MainCanvas.isKeyDown(2)) {
            mask = 2;
        } else if (MainCanvas.isKeyDown(4)) {
            mask = 4;
        } else if (MainCanvas.isKeyDown(8)) {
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
        if (this.action != action) {
            this.action = action;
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
            return action;
        }
        return seq[(frame < seq.length >> 1 ? frame : 0) << 1] & 255;
    }

    private byte[] sequence() {
        Sprite sprite = sprite();
        if (sprite == null || sprite.sequences == null || sprite.sequences.length == 0 || action < 0) {
            return null;
        }
        if (action >= sprite.sequences.length) {
            return battleView && sprite.sequences[0] != null && sprite.sequences[0].length >= 2 ? sprite.sequences[0] : null;
        }
        byte[] seq = sprite.sequences[action];
        if (battleView && (seq == null || seq.length < 2) && action != 0) {
            // A battle sprite without this sequence shows its first one.
            seq = sprite.sequences[0];
        }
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
