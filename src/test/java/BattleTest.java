import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * From a new game the hero walks to the bandits, whose region starts a battle; the battle is
 * fought with the command ring to a win, and the result screen hands back the map with the
 * experience and money applied. A lost battle offers the paid revive in place first.
 */
public class BattleTest {

    /** From a new game to the bandits, until the battle view shows. */
    private static void toTheBandits() {
        int[][] route = {{100, 370}, {300, 370}};
        for (int i = 0; i < 2 && MainCanvas.renderMode == 1; i++) {
            for (int k = 0; k < 4 && MainCanvas.gameState == 9 && MainCanvas.renderMode == 1
                    && Math.abs((Actor.hero.posX >> 8) - route[i][0]) + Math.abs((Actor.hero.posY >> 8) - route[i][1]) > 8; k++) {
                GameHarness.walkTo(route[i][0], route[i][1], 120);
                GameHarness.toMap();
            }
        }
        assertTrue("battle view", GameHarness.waitFor(() -> MainCanvas.renderMode == 2, 20000));
    }

    /** A new game whose hero has 1 HP left defends on each turn until he falls and the revive is offered. */
    private static void loseToTheBandits() {
        GameHarness.newGame();
        Actor.hero.current[0] = 1;
        toTheBandits();
        for (int i = 0; i < 300 && MainCanvas.gameState != 60; i++) {
            if (Actor.hero.state == 1 && SaveManager.ringSelection == 0) {
                GameHarness.press(GameHarness.LEFT);    // the ring: skill, item, then defend
                GameHarness.press(GameHarness.DOWN);
                GameHarness.press(GameHarness.RIGHT);
            }
            GameHarness.press(GameHarness.FIRE);
        }
        assertEquals(60, MainCanvas.gameState);
        assertEquals(1, ((Integer) GameHarness.get("lastTrack")).intValue());   // revive in place
        assertEquals(2, MainCanvas.renderMode);
    }

    @Test
    public void battleIsWonWithTheCommandRingAndPaysOut() {
        GameHarness.newGame();
        int coins = SaveManager.coins, exp = Actor.heroExp;
        toTheBandits();
        for (int i = 0; i < 300 && MainCanvas.gameState != 17; i++) {
            GameHarness.press(GameHarness.FIRE);
        }
        assertEquals(17, MainCanvas.gameState);
        assertTrue(Actor.hero.current[0] > 0);
        for (int i = 0; i < 50 && MainCanvas.gameState != 9; i++) {
            GameHarness.press(GameHarness.FIRE);
        }
        assertTrue(GameHarness.waitFor(() -> MainCanvas.gameState == 9 && MainCanvas.renderMode == 1, 10000));
        assertTrue(SaveManager.coins > coins);
        assertTrue(Actor.heroExp > exp || Actor.heroLevel == 40);
    }

    @Test
    public void aLostBattleOffersTheReviveThenEndsAsLostOrStartsANewGame() {
        loseToTheBandits();
        GameHarness.press(GameHarness.SOFT_LEFT);   // pay: the billing stand-in refuses
        assertTrue(GameHarness.waitFor(() -> MainCanvas.gameState == 62, 5000));
        assertEquals(0, ((Integer) GameHarness.get("purchaseResult")).intValue());
        GameHarness.press(GameHarness.FIRE);
        // Lost, and not offered again: the map comes back with the hero still down.
        assertTrue(GameHarness.waitFor(() -> MainCanvas.gameState == 9 && MainCanvas.renderMode == 1, 10000));
        assertEquals(0, Actor.hero.current[0]);
        assertEquals(47, SaveManager.stageId);

        loseToTheBandits();
        GameHarness.press(GameHarness.SOFT_RIGHT);  // decline
        assertTrue(GameHarness.waitFor(() -> MainCanvas.gameState == 8, 20000));
        assertNull(Region.regionFlags);
        assertEquals(1, MainCanvas.renderMode);
    }
}
