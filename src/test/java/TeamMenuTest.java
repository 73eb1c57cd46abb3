import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The team menu (state 18, then state 14's pages) on the hero and the partner, from a new game. */
public class TeamMenuTest {

    private static final int FIRE = GameHarness.FIRE, BACK = GameHarness.SOFT_RIGHT, UP = GameHarness.UP,
            DOWN = GameHarness.DOWN, LEFT = GameHarness.LEFT, RIGHT = GameHarness.RIGHT;

    private static int field(String name) {
        return ((Integer) GameHarness.get(name)).intValue();
    }

    private static void step(int key, GameHarness.Condition c) {
        GameHarness.press(key);
        assertTrue("state " + MainCanvas.gameState + " page " + field("screenState"), GameHarness.waitFor(c, 3000));
    }

    /** Presses keys in turn, each one until the menu shows the page given after it. */
    private static void press(int... keyAndPage) {
        for (int i = 0; i < keyAndPage.length; i += 2) {
            int page = keyAndPage[i + 1];
            step(keyAndPage[i], () -> field("screenState") == page);
        }
    }

    /** Moves cursor with key to value. */
    private static void move(int key, String cursor, int value) {
        for (int i = 0; i < 15 && field(cursor) != value; i++) {
            int at = field(cursor);
            step(key, () -> field(cursor) != at);
        }
    }

    /** The trader's kit, the partner who joins at the herb's hand-in, then hub row 0-6 of the team menu. */
    private static void open(int row) {
        GameHarness.toTrader();
        step(BACK, () -> MainCanvas.gameState == 9);    // leave the shop
        GameHarness.toMap();
        GameHarness.handInHerb();
        step(BACK, () -> MainCanvas.gameState == 18);
        press(BACK, 10);
        move(DOWN, "hubRow", row);
        press(FIRE, row);
    }

    /** Items page: the cell holding stored id, FIRE, the hero or the partner, FIRE. */
    private static void use(int id, boolean partner, int page) {
        int cell = 0;
        while ((((int[]) GameHarness.get("cellCodes"))[cell] & 0xff) != id) {
            cell++;
        }
        move(cell < field("cursorIndex") ? LEFT : RIGHT, "cursorIndex", cell);
        press(FIRE, id >= 5 && id <= 9 ? 23 : 7);
        if (id > 9) {
            move(RIGHT, "activeSide", partner ? 1 : 0);
        }
        press(FIRE, page);
    }

    /** Back to the hub and the map, where the harness starts the next test from. */
    @After
    public void leave() {
        for (int i = 0; i < 4 && MainCanvas.gameState == 14; i++) {
            GameHarness.press(BACK);
            GameHarness.waitFor(() -> MainCanvas.gameState != 14 || field("screenState") == 10, 2000);
        }
    }

    @Test
    public void statusShowsEachSideAndLeavingReturnsToTheMap() {
        open(0);
        int x = Actor.hero.posX, y = Actor.hero.posY;
        move(RIGHT, "activeSide", 1);
        assertTrue(Actor.heroLevel == 40 && Actor.partnerLevel == 1 && Actor.partner.current[0] > 0);
        assertEquals(Actor.partner.maximum[0], Actor.partner.current[0]);
        move(LEFT, "activeSide", 0);
        press(BACK, 10);
        step(BACK, () -> MainCanvas.gameState == 9);
        assertTrue(SaveManager.stageId == 47 && Actor.hero.posX == x && Actor.hero.posY == y);
    }

    @Test
    public void pillsTrainEitherSideForMoneyUntilNoneIsLeft() {
        open(1);
        int pills = MainCanvas.countItems(6);
        use(5, false, 5);                               // a pill leads to training (page 5)
        int str = Actor.partnerStats[2], coins = SaveManager.coins;
        move(RIGHT, "activeSide", 1);
        press(FIRE, 24, FIRE, 8, FIRE, 5);
        assertTrue(Actor.partnerStats[2] == str + 1 && SaveManager.coins == coins - 500);
        assertEquals(pills - 1, MainCanvas.countItems(6));
        move(LEFT, "activeSide", 0);                    // the hero trains with the last pill
        str = Actor.heroStats[2];
        press(FIRE, 24, FIRE, 8, FIRE, 5);
        assertTrue(Actor.heroStats[2] == str + 1 && MainCanvas.countItems(6) == 0);
        press(FIRE, 16, FIRE, 5);                       // none left: refused
        assertEquals(coins - 1000, SaveManager.coins);
    }

    @Test
    public void equippingAddsBonusesTakingOffRemovesThemAndTheRulesRefuse() {
        open(1);
        int hp = Actor.hero.maximum[0], atk = Actor.heroStats[1], partnerAtk = Actor.partnerStats[1];
        use(20, true, 19);                              // sword 20 needs rank 10; the partner is 1
        assertEquals(0, SaveManager.partnerEquipment[2]);
        press(FIRE, 1);
        use(20, false, 1);
        assertTrue(SaveManager.heroEquipment[2] == 20 && Actor.hero.maximum[0] == hp + 100 && Actor.heroStats[1] == atk + 15);
        int remedies = MainCanvas.countItems(11);
        use(10, false, 1);                              // remedy: 500 HP, up to the new maximum
        assertTrue(Actor.hero.current[0] == hp + 100 && MainCanvas.countItems(11) == remedies - 1);
        use(20, true, 17);                              // the single copy is worn by the hero
        press(FIRE, 1);
        use(24, true, 1);                               // armour 24 (rank 1) on the partner
        assertTrue(SaveManager.partnerEquipment[0] == 24 && Actor.partnerStats[1] == partnerAtk + 4);
        press(BACK, 10);
        move(DOWN, "hubRow", 2);
        press(FIRE, 2);                                 // what each side wears
        move(RIGHT, "equipCursor", 2);                  // the hero's sword: take it off
        press(FIRE, 15, FIRE, 2);
        assertTrue(SaveManager.heroEquipment[2] == 0 && Actor.hero.maximum[0] == hp && Actor.heroStats[1] == atk);
        move(UP, "equipCursor", 5);                     // the side choice, then the partner's armour
        move(RIGHT, "activeSide", 1);
        move(DOWN, "equipCursor", 0);
        press(FIRE, 15, FIRE, 2);
        assertTrue(SaveManager.partnerEquipment[0] == 0 && Actor.partnerStats[1] == partnerAtk);
    }

    @Test
    public void skillsAndUpgradesSpendMoneyOnEitherSide() {
        open(3);
        int coins = SaveManager.coins;
        step(RIGHT, () -> !(Boolean) GameHarness.get("inDetail"));   // the hero's list: level 40 has all
        press(FIRE, 13, FIRE, 3);
        step(LEFT, () -> (Boolean) GameHarness.get("inDetail"));     // the partner's: level 1 has one
        step(DOWN, () -> !(Boolean) GameHarness.get("heroListSelected"));
        step(RIGHT, () -> !(Boolean) GameHarness.get("inDetail"));
        press(FIRE, 13, FIRE, 3);
        assertTrue(SaveManager.heroSkillLevels[0] == 2 && SaveManager.partnerSkillLevels[0] == 2 && SaveManager.coins == coins - 200);
        press(BACK, 10);
        move(DOWN, "hubRow", 4);
        press(FIRE, 4);                                 // upgrade the hero, then the partner
        move(RIGHT, "activeSide", 0);
        int hpPrice = (SaveManager.heroUpgrades[0] + 1) * 500, total = Actor.heroStats[0];
        press(FIRE, 9);
        step(FIRE, () -> field("purchaseStep") == 1);
        assertEquals(total + 10, Actor.heroStats[0]);
        press(FIRE, 4);
        move(RIGHT, "activeSide", 1);
        int mpPrice = (SaveManager.partnerUpgrades[0] + 1) * 500;
        total = Actor.partnerStats[0];
        press(FIRE, 9);
        step(FIRE, () -> field("purchaseStep") == 1);
        assertTrue(SaveManager.coins == coins - 200 - hpPrice - mpPrice && Actor.partnerStats[0] == total + 10);
    }
}
