import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** On the first map the hero walks with the arrow keys and stops at blocking terrain. */
public class MapWalkTest {

    @Test
    public void heroWalksWithArrowsAndStopsAtWalls() {
        GameHarness.newGame();
        assertEquals(47, SaveManager.stageId);
        int x0 = Actor.hero.posX >> 8, y0 = Actor.hero.posY >> 8;
        GameHarness.hold(GameHarness.DOWN, 8);
        assertTrue(Actor.hero.posY >> 8 > y0);
        assertEquals(x0, Actor.hero.posX >> 8);
        // Walks left until two holds in a row leave him where he was (a script may stop one).
        int stop = Actor.hero.posX >> 8, still = 0;
        for (int i = 0; i < 20 && still < 2; i++) {
            GameHarness.hold(GameHarness.LEFT, 20);
            still = stop == (Actor.hero.posX >> 8) ? still + 1 : 0;
            stop = Actor.hero.posX >> 8;
            GameHarness.toMap();
        }
        assertTrue(stop < x0 && stop > 0);
        assertTrue(Actor.hero.flipped);
        assertEquals(10, MainCanvas.getTerrainAtPixel((stop - 10) << 8, Actor.hero.posY));
    }
}
