/*
 * Drives the started game to its title menu (state 8), checks that RIGHT and LEFT step the menu
 * cursor and undo each other, then opens entry 3 and waits for state 12.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The game starts as the phone starts it and reaches the title menu, which answers the keys. */
public class TitleMenuTest {

    @Test
    public void titleMenuMovesWithArrowsAndOpensTheChosenEntry() {
        GameHarness.toTitle();
        assertEquals(8, MainCanvas.gameState);
        if (((Boolean) GameHarness.get("isInitialized")).booleanValue()) {
            GameHarness.press(GameHarness.FIRE);
        }
        int first = ((Integer) GameHarness.get("menuIndex")).intValue();
        GameHarness.press(GameHarness.RIGHT);
        // RIGHT wraps across the seven entries, so from entry 6 it lands on (6 + 1) % 7 = 0.
        assertEquals((first + 1) % 7, ((Integer) GameHarness.get("menuIndex")).intValue());
        GameHarness.press(GameHarness.LEFT);
        assertEquals(first, ((Integer) GameHarness.get("menuIndex")).intValue());
        // Since RIGHT wraps, this loop reaches entry 3 from any start.
        while (((Integer) GameHarness.get("menuIndex")).intValue() != 3) {
            GameHarness.press(GameHarness.RIGHT);
        }
        GameHarness.press(GameHarness.FIRE);
        // The entry opens asynchronously, so waitFor polls for up to 2000 ms.
        assertTrue(GameHarness.waitFor(() -> MainCanvas.gameState == 12, 2000));
    }
}
