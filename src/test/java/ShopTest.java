import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The trader's shop (Step 8, state 19): buying and selling with the game's money. */
public class ShopTest {

    private static int count(int stored) {
        return MainCanvas.itemSlots[stored] >> 8;
    }

    private static int screen() {
        return ((Integer) GameHarness.get("screenState")).intValue();
    }

    @Test
    public void buyingCostsThePriceAndSellingPaysHalfOfIt() {
        GameHarness.toTrader();
        assertEquals(3000, SaveManager.coins);
        GameHarness.press(GameHarness.FIRE);            // "buy"; the first remedy (stored id 0) is selected
        assertTrue(!SaveManager.choosingBuyOrSell);
        GameHarness.press(GameHarness.FIRE);            // quantity 1
        GameHarness.press(GameHarness.FIRE);            // pay
        assertEquals(3000 - MainCanvas.itemPrices[0], SaveManager.coins);
        GameHarness.press(GameHarness.FIRE);            // close the receipt: the item is handed over
        assertEquals(1, count(0));
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertTrue(GameHarness.waitFor(() -> MainCanvas.gameState == 9, 2000));

        // The shop opens again on the next visit, once the hero has been out of its sight.
        GameHarness.walk(GameHarness.LEFT, () -> MainCanvas.cameraX < 10);
        GameHarness.walk(GameHarness.RIGHT, () -> MainCanvas.gameState == 19);
        int coins = SaveManager.coins;
        GameHarness.press(GameHarness.DOWN);            // "sell"
        GameHarness.press(GameHarness.FIRE);
        int cell = ((int[]) GameHarness.get("cellCodes"))[0] & 0xff;
        int held = count(cell);
        GameHarness.press(GameHarness.FIRE);            // quantity 1
        GameHarness.press(GameHarness.FIRE);            // sell
        assertEquals(coins + MainCanvas.itemPrices[cell] / 2, SaveManager.coins);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(held - 1, count(cell));
        assertEquals(0, cell);                          // the remedy bought on the first visit
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertTrue(GameHarness.waitFor(() -> MainCanvas.gameState == 9, 2000));
    }

    @Test
    public void aPurchaseBeyondTheMoneyIsRefusedAndChangesNothing() {
        GameHarness.toTrader();
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.LEFT);            // quantity 1 wraps to 99: 99 000 coins
        GameHarness.press(GameHarness.FIRE);
        assertEquals(3000, SaveManager.coins);
        assertEquals(0, count(0));
        assertEquals(4, ((Integer) GameHarness.get("shopPhase")).intValue());
        GameHarness.press(GameHarness.FIRE);            // the notice closes; still browsing
        assertEquals(0, count(0));
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertTrue(GameHarness.waitFor(() -> MainCanvas.gameState == 9, 2000));
    }
}
