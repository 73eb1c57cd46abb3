import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * From a new game the hero walks to the bandits, whose region starts a battle; the battle is
 * fought with the command ring to a win, and the result screen hands back the map with the
 * experience and money applied.
 */
public class BattleTest {

    @Test
    public void battleIsWonWithTheCommandRingAndPaysOut() {
        GameHarness.newGame();
        int coins = SaveManager.coins, exp = Actor.heroExp;
        int[][] route = {{100, 370}, {300, 370}};
        for (int i = 0; i < 2 && MainCanvas.renderMode == 1; i++) {
            for (int k = 0; k < 4 && MainCanvas.gameState == 9 && MainCanvas.renderMode == 1
                    && Math.abs((Actor.hero.posX >> 8) - route[i][0]) + Math.abs((Actor.hero.posY >> 8) - route[i][1]) > 8; k++) {
                GameHarness.walkTo(route[i][0], route[i][1], 120);
                GameHarness.toMap();
            }
        }
        assertTrue("battle view", GameHarness.waitFor(() -> MainCanvas.renderMode == 2, 20000));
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
}
