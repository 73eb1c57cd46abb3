import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;

/**
 * Saving at the field's save point into tms.sav, loading it from the title after the title has
 * reset the game, deleting it, and the load screen's refusal of an empty slot.
 */
public class SaveLoadTest {

    @Test
    public void aSavedGameLoadsAfterTheTitleResetsTheGameAndCanBeDeleted() {
        MapScriptTest.newGame();
        GameHarness.walk(GameHarness.DOWN, () -> Actor.hero.posY >> 8 >= 250);   // past the cut-scene
        GameHarness.walk(GameHarness.RIGHT, () -> Actor.hero.posX >> 8 >= 240);
        GameHarness.walk(GameHarness.DOWN, () -> SaveManager.stageId == 1);
        GameHarness.toMap();
        GameHarness.walk(GameHarness.LEFT, () -> MainCanvas.gameState == 70);   // the save point
        int x = Actor.hero.posX >> 8, y = Actor.hero.posY >> 8, coins = SaveManager.coins;
        int[] items = MainCanvas.itemSlots.clone(), flags = Region.regionFlags.clone();
        GameHarness.press(GameHarness.FIRE);   // slot 1, empty: written at once
        GameHarness.press(GameHarness.FIRE);   // now used: asks before overwriting
        assertEquals(2, ((Integer) GameHarness.get("subMode")).intValue());
        GameHarness.press(GameHarness.FIRE);
        assertTrue((Boolean) GameHarness.get("slot1Used"));
        int[] slot = (int[]) GameHarness.get("slot1Data");
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), slot[0]);
        assertEquals(1, slot[8]);   // the place: map 1
        GameHarness.press(GameHarness.SOFT_RIGHT);
        until(() -> MainCanvas.gameState == 9);

        // Back to the title through the in-game menu's last entry, which resets the game.
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.FIRE);
        until(() -> MainCanvas.gameState == 8);
        assertNull(Region.regionFlags);
        toLoadScreen();
        GameHarness.press(GameHarness.FIRE);   // slot 1: load or delete: load
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);   // confirm
        until(() -> MainCanvas.gameState == 9 && Actor.hero != null);
        GameHarness.toMap();
        assertEquals(9, MainCanvas.gameState);   // the save point stays shut until the hero has left it
        assertEquals(1, SaveManager.stageId);
        assertEquals(x, Actor.hero.posX >> 8);
        assertEquals(y, Actor.hero.posY >> 8);
        assertEquals(coins, SaveManager.coins);
        assertArrayEquals(items, MainCanvas.itemSlots);
        assertArrayEquals(flags, Region.regionFlags);
        assertEquals(1, MainCanvas.cellGrid[47][0]);   // the herb quest still taken
        // The partner's experience cap is read at his own level (1), not at the hero's (40).
        assertEquals(MainCanvas.partnerLevelStats[(Actor.partnerLevel << 3) - 1], Actor.partnerExpMax);
        GameHarness.walk(GameHarness.RIGHT, () -> MainCanvas.cameraX > 120);   // out of its sight
        GameHarness.walk(GameHarness.LEFT, () -> MainCanvas.gameState == 70);  // and back: open again
        GameHarness.press(GameHarness.SOFT_RIGHT);
        until(() -> MainCanvas.gameState == 9);

        // The load screen's other choice deletes the slot, which is then refused like an empty one.
        GameHarness.toTitle();
        toLoadScreen();
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.DOWN);   // delete
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);   // confirm
        assertFalse((Boolean) GameHarness.get("slot1Used"));
        GameHarness.press(GameHarness.FIRE);
        assertEquals(0, ((Integer) GameHarness.get("slotMenuStep")).intValue());
        GameHarness.press(GameHarness.SOFT_RIGHT);
        until(() -> MainCanvas.gameState == 8);
    }

    @Test
    public void anEmptySlotIsNotLoaded() {
        GameHarness.toTitle();
        toLoadScreen();
        GameHarness.press(GameHarness.UP);   // slot 3, which no test saves into
        assertFalse((Boolean) GameHarness.get("slot3Used"));
        GameHarness.press(GameHarness.FIRE);
        assertEquals(0, ((Integer) GameHarness.get("slotMenuStep")).intValue());
        assertEquals(23, MainCanvas.gameState);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        until(() -> MainCanvas.gameState == 8);
    }

    /** From the title menu to its load entry (state 23). */
    private static void toLoadScreen() {
        GameHarness.openTitleEntry(1);
        until(() -> MainCanvas.gameState == 23);
    }

    private static void until(GameHarness.Condition c) {
        assertTrue(GameHarness.waitFor(c, 20000));
    }
}
