import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

import org.junit.Test;

/**
 * Paid items: the mysterious shop (left soft key on the map) and the full-version offer (map step
 * 7) go through the confirm screen (60), the payment loop (61) and the result screen (62). The
 * billing stand-in refuses, so nothing is granted; only the last test pays, by test code alone.
 */
public class PurchaseTest {

    private static final int FIRE = GameHarness.FIRE, DOWN = GameHarness.DOWN,
            SOFT_LEFT = GameHarness.SOFT_LEFT, SOFT_RIGHT = GameHarness.SOFT_RIGHT;

    private static int state() {
        return MainCanvas.gameState;
    }

    private static int intField(String name) {
        return (Integer) GameHarness.get(name);
    }

    private static void set(String name, Object value) throws Exception {
        Field f = SaveManager.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Presses a key and returns every state the game passed through until it settles. */
    private static Set<Integer> pressWatching(int key, int settleState) {
        Set<Integer> seen = new ConcurrentSkipListSet<>();
        Thread watch = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                seen.add(state());
                Thread.yield();
            }
        });
        watch.start();
        GameHarness.press(key);
        GameHarness.waitFor(() -> state() == settleState, 5000);
        watch.interrupt();
        seen.add(state());
        return seen;
    }

    /** Opens the shop from the map and puts the cursor on the row holding item id. */
    private static void openShopAt(int item) {
        GameHarness.press(SOFT_LEFT);
        assertEquals(63, state());
        int[] rows = (int[]) GameHarness.get("levelSteps");
        for (int i = 0; i < rows.length && rows[intField("menuIndex")] != item; i++) {
            GameHarness.press(DOWN);
        }
        assertEquals(item, rows[intField("menuIndex")]);
    }

    /** Walks right from the start until the merchant's region wakes and its offer opens. */
    private static void walkToTheMerchant() {
        GameHarness.walk(GameHarness.RIGHT, () -> state() == 60);   // past the trader's shop
        assertEquals(60, state());
        assertEquals(0, intField("lastTrack"));
    }

    @Test
    public void shopListsItsOffersAndARefusedPaymentGrantsNothing() {
        MenusTest.onTheMap();
        int coins = SaveManager.coins, hero = Actor.heroLevel, partner = Actor.partnerLevel;
        int[] items = MainCanvas.itemSlots.clone();
        // The shop lists double experience, money and elixirs (TextTable names 3, 5, 7).
        openShopAt(5);
        assertEquals("\u8d2d\u4e70\u91d1\u94b1", TextTable.texts[5]);
        GameHarness.press(FIRE);
        assertEquals(60, state());
        assertEquals(5, intField("lastTrack"));
        assertEquals(1, intField("itemCost"));  // price 2 / unit 2: one message
        // Declining tries nothing and goes back to the shop.
        Set<Integer> seen = pressWatching(SOFT_RIGHT, 63);
        assertFalse(seen.contains(61));
        assertEquals(63, state());
        // Confirming tries the payment, which the billing stand-in refuses.
        GameHarness.press(FIRE);
        assertEquals(60, state());
        seen = pressWatching(SOFT_LEFT, 62);
        assertTrue(seen.contains(61));
        assertEquals(62, state());
        assertEquals(0, intField("purchaseResult"));  // the result screen shows texts[25], payment failed
        GameHarness.press(FIRE);
        assertEquals(63, state());
        assertEquals(coins, SaveManager.coins);
        assertEquals(hero, Actor.heroLevel);
        assertEquals(partner, Actor.partnerLevel);
        assertArrayEquals(items, MainCanvas.itemSlots);
        GameHarness.press(SOFT_RIGHT);
        assertEquals(9, state());
    }

    @Test
    public void fullVersionOfferStaysClosedAfterARefusedPaymentAndInTheRecord() throws Exception {
        MenusTest.onTheMap();
        walkToTheMerchant();
        Set<Integer> seen = pressWatching(SOFT_LEFT, 62);
        assertTrue(seen.contains(61));
        assertEquals(0, intField("purchaseResult"));
        GameHarness.press(FIRE);
        assertEquals(26, state());  // the notice that the full version is needed
        GameHarness.press(FIRE);
        assertEquals(9, state());
        assertFalse(SaveManager.gameActivated);

        // A new start reads the purchase record from sanguosms.sav as loadGameData does (a store
        // that no purchase has written is not read): the full version stays closed.
        Method open = MainCanvas.class.getDeclaredMethod("openAuxStore", int.class);
        open.setAccessible(true);
        if ((Boolean) open.invoke(null, 1)) {
            SaveManager.loadState();
        }
        assertFalse(SaveManager.gameActivated);
    }

    @Test
    public void aPaidItemIsAppliedAndThenShownAsOwned() throws Exception {
        MenusTest.onTheMap();
        int coins = SaveManager.coins, scale = intField("trackScale"), owned = intField("trackStep");
        try {
            openShopAt(3);
            GameHarness.press(FIRE);
            assertEquals(60, state());
            // Test only: the credit covers the cost, as if the billing messages had been sent.
            set("activeActor", intField("itemCost"));
            GameHarness.press(SOFT_LEFT);
            assertTrue(GameHarness.waitFor(() -> state() == 62, 3000));
            assertEquals(1, intField("purchaseResult"));
            GameHarness.press(FIRE);
            assertEquals(63, state());
            assertEquals(2, intField("trackScale"));  // double experience
            assertEquals(coins + 10000, SaveManager.coins);
            // Chosen again, the item says it is already owned and opens no confirm screen.
            GameHarness.press(FIRE);
            assertEquals(63, state());
            assertTrue((Boolean) GameHarness.get("messageVisible"));
            GameHarness.press(FIRE);
            assertFalse((Boolean) GameHarness.get("messageVisible"));
            GameHarness.press(SOFT_RIGHT);
            assertEquals(9, state());
        } finally {
            // Leaves the purchase record as it was for the other tests in this JVM.
            SaveManager.coins = coins;
            set("trackScale", scale);
            set("trackStep", owned);
            set("activeActor", 0);
            Method save = SaveManager.class.getDeclaredMethod("saveState");
            save.setAccessible(true);
            save.invoke(null);
            Method write = MainCanvas.class.getDeclaredMethod("writeAuxRecord", int.class);
            write.setAccessible(true);
            write.invoke(null, 1);
        }
    }
}
