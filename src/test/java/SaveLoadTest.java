import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Saving at the field's save point into tms.sav, loading it from the title after the title has
 * reset the game, and the load screen's refusal of an empty slot.
 */
public class SaveLoadTest {

    @Test
    public void aSavedGameLoadsAfterARestart() throws Exception {
        GameHarness.newGame();
        // To the village exit (dialogues and the cut-scene on the way), then left on the field.
        GameHarness.waitFor(() -> Actor.hero != null && Actor.hero.posX > 0, 20000);
        for (int i = 0; i < 40 && (Actor.hero.posX >> 8) < 240; i++) {
            GameHarness.toMap();
            GameHarness.hold(GameHarness.RIGHT, 5);
        }
        for (int i = 0; i < 40 && SaveManager.stageId != 1; i++) {
            GameHarness.hold(GameHarness.DOWN, 10);
            GameHarness.toMap();
        }
        assertEquals(1, SaveManager.stageId);
        // Money, items, equipment, experience and level as play would have changed them.
        MainCanvas.addItem(41, 123);
        MainCanvas.addItem(5, 2);
        SaveManager.intA[1] = 3;
        Actor.heroExp = 17;
        Actor.heroLevel = 2;
        for (int i = 0; i < 40 && MainCanvas.gameState != 70; i++) {
            GameHarness.hold(GameHarness.LEFT, 4);
        }
        assertEquals(70, MainCanvas.gameState);
        int x = Actor.hero.posX >> 8, y = Actor.hero.posY >> 8;
        int[] items = MainCanvas.itemSlots.clone();
        int[] flags = Region.regionFlags.clone();
        String quests = Arrays.deepToString((Object[]) get(MainCanvas.class, "cellGrid"));
        GameHarness.press(GameHarness.FIRE); // slot 1, empty: written at once
        GameHarness.press(GameHarness.FIRE); // now used: asks before overwriting
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.DOWN); // and slot 2, deleted below
        GameHarness.press(GameHarness.FIRE);
        int[] slot = (int[]) GameHarness.get("slot1Data");
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), slot[0]);
        assertEquals(1, slot[8]); // the place: map 1
        assertTrue((Boolean) GameHarness.get("slot1Used"));
        assertTrue((Boolean) GameHarness.get("slot2Used"));
        GameHarness.press(GameHarness.SOFT_RIGHT);
        until(() -> MainCanvas.gameState == 9);

        // A call pauses the game (pauseApp); the player resumes it, goes back to the title, which
        // resets the game, and loads slot 1 from there.
        MIDletBridge.getMIDletAccess(Midlet.instance).pauseApp();
        assertEquals(50, MainCanvas.gameState);
        GameHarness.press(GameHarness.FIRE);
        until(() -> MainCanvas.gameState == 9);
        titleFromMap();
        assertEquals(0, SaveManager.coins);
        assertEquals(null, Region.regionFlags);
        toLoadScreen();
        // Deleting slot 2 empties it, and then it is not loaded.
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.DOWN); // load or delete: delete
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE); // confirm
        until(() -> !(Boolean) GameHarness.get("slot2Used"));
        GameHarness.press(GameHarness.FIRE);
        assertEquals(0, ((Integer) GameHarness.get("bonusTimer")).intValue());
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.FIRE); // slot 1: load or delete: load
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE); // confirm
        GameHarness.toMap();

        assertEquals(9, MainCanvas.gameState);
        assertEquals(1, SaveManager.stageId);
        assertEquals(x, Actor.hero.posX >> 8);
        assertEquals(y, Actor.hero.posY >> 8);
        assertEquals(2, Actor.heroLevel);
        assertEquals(17, Actor.heroExp);
        assertEquals(123, SaveManager.coins);
        assertEquals(3, SaveManager.intA[1]);
        assertTrue(Arrays.equals(items, MainCanvas.itemSlots));
        assertTrue(Arrays.equals(flags, Region.regionFlags));
        assertEquals(quests, Arrays.deepToString((Object[]) get(MainCanvas.class, "cellGrid")));
        assertNotNull(MainCanvas.activeArmies[0]);
    }

    @Test
    public void anEmptySlotIsNotLoaded() {
        GameHarness.toTitle();
        toLoadScreen();
        GameHarness.press(GameHarness.UP); // slot 3, which no test saves into
        assertFalse((Boolean) GameHarness.get("slot3Used"));
        GameHarness.press(GameHarness.FIRE);
        assertEquals(0, ((Integer) GameHarness.get("bonusTimer")).intValue());
        assertEquals(23, MainCanvas.gameState);
        // Back to the title and into a new game, where the harness expects a test to leave it.
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.press(GameHarness.LEFT);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.toMap();
    }

    /** Back to the title through the in-game menu's last entry. */
    private static void titleFromMap() {
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.FIRE);
        until(() -> MainCanvas.gameState == 8);
    }

    /** From the title menu to its load entry (state 23). */
    private static void toLoadScreen() {
        if ((Boolean) GameHarness.get("isInitialized")) {
            GameHarness.press(GameHarness.FIRE);
        }
        while (((Integer) GameHarness.get("menuIndex")).intValue() != 1) {
            GameHarness.press(GameHarness.RIGHT);
        }
        GameHarness.press(GameHarness.FIRE);
        until(() -> MainCanvas.gameState == 23);
    }

    private static void until(GameHarness.Condition c) {
        assertTrue(GameHarness.waitFor(c, 10000));
    }

    private static Object get(Class<?> c, String name) throws Exception {
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }
}
