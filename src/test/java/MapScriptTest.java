import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.microemu.device.DeviceFactory;

/**
 * Map 47's region triggers, played from a new game: dialogue, cut-scene, quest, map change and
 * the world map (see tools/gendata.py, map47).
 */
public class MapScriptTest {

    private static final int HERB = 5, MONEY = 41;

    @After
    public void undoPurchase() {
        SaveManager.gameActivated = false;   // the world-map test's paid purchase stays in the test
    }

    @Test
    public void walkingIntoTheElderShowsHisLinesWithPortraitThenGivesInputBack() {
        GameHarness.openTitleEntry(0);   // newGame without its toMap, which would read the dialogue
        assertTrue(GameHarness.waitFor(() -> MainCanvas.gameState == 9 && SaveManager.dialogueLine == 0, 30000));
        assertEquals(3, SaveManager.dialogueEnd);
        assertFalse(portraitShown());   // "..Welcome": no portrait
        turnPageTo(1);                  // "[1I should look around."
        assertTrue(GameHarness.waitFor(MapScriptTest::portraitShown, 1000));
        turnPageTo(2);
        turnPageTo(3);
        GameHarness.toMap();            // last line, then the quest box the trigger goes on with
        int y = heroY();
        GameHarness.hold(GameHarness.DOWN, 5);
        assertTrue(heroY() > y);
    }

    @Test
    public void cutSceneMovesTheRunnerAndGivesTheHeroBack() {
        newGame();
        GameHarness.walk(GameHarness.DOWN, () -> MainCanvas.activeScript == 0);
        assertTrue(GameHarness.waitFor(() -> actor(3) != null && actor(3).posX >> 8 > 150, 5000));
        assertTrue(GameHarness.waitFor(() -> MainCanvas.activeScript == -1, 10000));
        assertEquals(220, actor(3).posX >> 8);       // its path's last point
        GameHarness.toMap();                         // the line after the cut-scene
        assertEquals(Actor.hero, MainCanvas.leaderActor);
        int x = heroX();
        GameHarness.hold(GameHarness.RIGHT, 5);
        assertTrue(heroX() > x);
    }

    @Test
    public void herbQuestIsTakenListedAndHandedInOnlyWithTheHerbAndThePartnerJoins() {
        newGame();
        assertEquals(1, MainCanvas.cellGrid[47][0]);
        assertEquals("The herb", MainCanvas.activeQuests[0].title);
        // The quest log: in-game menu, back to the hub, its last entry, the list tab.
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.DOWN);
        assertEquals(14, MainCanvas.gameState);
        assertEquals(6, SaveManager.screenState);
        assertEquals(1, ((Integer) GameHarness.get("questTab")).intValue());
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.toMap();
        // In sight of the elder without the herb: the hand-in waits.
        GameHarness.hold(GameHarness.DOWN, 10);
        assertEquals(1, MainCanvas.cellGrid[47][0]);
        int money = MainCanvas.countItems(MONEY);
        assertFalse(SaveManager.hasPartner);
        GameHarness.handInHerb();   // handed in only once the herb made the quest ready (cell 4)
        assertEquals(money + 50, MainCanvas.countItems(MONEY));
        assertEquals(0, MainCanvas.countItems(HERB));
        assertEquals(null, MainCanvas.activeQuests[0]);
        assertEquals(16, Region.regionFlags[0]);
        assertTrue(SaveManager.hasPartner);
        assertTrue(Actor.partner.current[0] > 0 && Actor.partner.current[0] == Actor.partner.maximum[0]);
    }

    @Test
    public void exitLeadsToTheFieldAndBackToTheRegionsAsLeft() {
        newGame();
        GameHarness.walk(GameHarness.DOWN, () -> heroY() >= 250);   // past the cut-scene
        GameHarness.walk(GameHarness.RIGHT, () -> heroX() >= 240);
        GameHarness.toMap();
        int[] done = doneTriggers();
        GameHarness.walk(GameHarness.DOWN, () -> SaveManager.stageId == 1);
        GameHarness.toMap();
        assertEquals(300, heroX());
        assertEquals(560, heroY());
        GameHarness.walk(GameHarness.UP, () -> SaveManager.stageId == 47);
        GameHarness.toMap();
        assertEquals(240, heroX());
        assertEquals(440, heroY());
        assertArrayEquals(done, doneTriggers());
        assertEquals(1, MainCanvas.cellGrid[47][0]);
        GameHarness.walk(GameHarness.DOWN, () -> SaveManager.stageId == 1);   // the exit works again
    }

    @Test
    public void worldMapTravelsToAnOpenLocationAndRefusesALockedOne() throws Exception {
        newGame();
        GameHarness.walk(GameHarness.DOWN, () -> heroY() >= 210);   // above the bandits
        GameHarness.walk(GameHarness.RIGHT, () -> MainCanvas.gameState == 60);   // the merchant's offer
        // Billing always refuses; the test alone pays.
        Field cost = SaveManager.class.getDeclaredField("itemCost");
        cost.setAccessible(true);
        SaveManager.activeActor = cost.getInt(null);
        GameHarness.press(GameHarness.SOFT_LEFT);
        assertTrue(GameHarness.waitFor(() -> MainCanvas.gameState == 62, 5000));
        GameHarness.press(GameHarness.FIRE);
        assertTrue(GameHarness.waitFor(() -> MainCanvas.gameState == 20, 5000));
        assertTrue(SaveManager.gameActivated);
        assertEquals(12, Region.regionFlags[0]);
        assertEquals(0, SaveManager.selectedLocation);
        GameHarness.press(GameHarness.DOWN);          // location 1 needs flag 0 >= 15
        assertEquals(0, SaveManager.selectedLocation);
        GameHarness.press(GameHarness.FIRE);          // location 0 goes to map 1
        assertTrue(GameHarness.waitFor(() -> SaveManager.stageId == 1 && MainCanvas.gameState == 9, 20000));
        GameHarness.toMap();
        assertEquals(373, heroX());
        assertEquals(553, heroY());
    }

    /** A new game up to the quest taken at the start (newGame may return before the start region runs). */
    static void newGame() {
        GameHarness.newGame();
        GameHarness.walk(GameHarness.UP, () -> MainCanvas.cellGrid[47][0] == 1);
        GameHarness.toMap();
    }

    private static void turnPageTo(int line) {
        for (int i = 0; i < 5 && SaveManager.dialogueLine < line; i++) {
            GameHarness.press(GameHarness.FIRE);
        }
        assertEquals(line, SaveManager.dialogueLine);
    }

    /** The hero's portrait (tx_zhaoyun.n, one colour) at the dialogue box's left. */
    private static boolean portraitShown() {
        int[] px = new int[1];
        DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(px, 0, 1, 20, 200, 1, 1);
        return (px[0] & 0xFFFFFF) == 0x3C5AC8;
    }

    private static int[] doneTriggers() {
        int[] done = new int[Region.regions.length - 1];   // the exit itself is left out
        for (int i = 0; i < done.length; i++) {
            for (int j = 0; j < Region.regions[i].triggers.length; j++) {
                done[i] |= Region.regions[i].triggers[j].state == 2 ? 1 << j : 0;
            }
        }
        return done;
    }

    private static Actor actor(int id) {
        try {
            Field f = MainCanvas.class.getDeclaredField("actorSlotIndex");
            f.setAccessible(true);
            short slot = ((short[]) f.get(null))[id];
            return slot < 0 ? null : MainCanvas.actorPool[slot];
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int heroX() {
        return Actor.hero.posX >> 8;
    }

    private static int heroY() {
        return Actor.hero.posY >> 8;
    }
}
