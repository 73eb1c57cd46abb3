import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/** The title and in-game menus as a player uses them: settings, help, about, more games, exit, pause. */
public class MenusTest {

    private static final int FIRE = GameHarness.FIRE, UP = GameHarness.UP, DOWN = GameHarness.DOWN,
            SOFT_LEFT = GameHarness.SOFT_LEFT, SOFT_RIGHT = GameHarness.SOFT_RIGHT;

    /** Addresses the game asked the phone to open (the headless emulator only reports them). */
    private static final List<String> requests = new CopyOnWriteArrayList<>();

    static {
        Message.addListener((level, title, text, t) -> requests.add(title + " " + text));
    }

    private static int state() {
        return MainCanvas.gameState;
    }

    /** A new game, once the first map's opening scripts have run (map change, dialogue, quest). */
    static void onTheMap() {
        GameHarness.newGame();
        for (int i = 0; i < 10; i++) {
            GameHarness.sleep(1000);
            GameHarness.toMap();
        }
    }

    private static boolean musicPlaying() {
        Player p = (Player) GameHarness.get("musicPlayer");
        return p != null && p.getState() == Player.STARTED;
    }

    /** Sets the sound choice in the open settings screen (state 39 or 40) and confirms it. */
    private static void chooseSound(boolean on) {
        if ((Boolean) GameHarness.get("chooseYes") != on) {
            GameHarness.press(on ? UP : DOWN);
        }
        GameHarness.press(FIRE);
        assertEquals(on, GameHarness.get("musicEnabled"));
        assertTrue(GameHarness.waitFor(() -> musicPlaying() == on, 5000));
    }

    @Test
    public void settingsTurnTheMusicOnAndOffAndGoBack() {
        GameHarness.openTitleEntry(2);
        assertEquals(39, state());
        chooseSound(true);
        assertEquals("/menu.mid", ((String[]) GameHarness.get("musicFiles"))[(Integer) GameHarness.get("currentTrack")]);
        chooseSound(false);
        GameHarness.press(SOFT_RIGHT);
        assertEquals(8, state());
    }

    @Test
    public void helpScrollsUnderTheKeysAboutScrollsByItselfAndBothGoBack() {
        GameHarness.openTitleEntry(3);
        assertEquals(12, state());
        // 5 px a frame while an arrow is held; a page shorter than the box wraps round at once.
        GameHarness.hold(DOWN, 6);
        int down = (Integer) GameHarness.get("listScroll");
        assertNotEquals(0, down);
        GameHarness.sleep(500);
        assertEquals(down, GameHarness.get("listScroll"));
        GameHarness.hold(UP, 3);
        assertNotEquals(down, GameHarness.get("listScroll"));
        GameHarness.press(SOFT_RIGHT);
        assertEquals(8, state());
        assertEquals(0, GameHarness.get("listScroll"));

        GameHarness.openTitleEntry(4);
        assertEquals(13, state());
        int before = (Integer) GameHarness.get("listScroll");
        GameHarness.sleep(500);
        assertTrue((Integer) GameHarness.get("listScroll") < before);
        GameHarness.press(SOFT_LEFT);
        assertEquals(8, state());
    }

    @Test
    public void moreGamesAsksThePhoneToOpenThePortalAndTheGameGoesOn() {
        GameHarness.openTitleEntry(6);
        assertTrue(GameHarness.waitFor(() -> requests.stream().anyMatch(r -> r.contains("gamecms/go/jpgd")), 3000));
        GameHarness.sleep(500);
        assertEquals(8, state());
        assertFalse(MainCanvas.quitting);
        GameHarness.press(GameHarness.RIGHT);
        assertEquals(0, GameHarness.get("menuIndex"));
    }

    @Test
    public void exitPromptNoGoesBackYesEndsTheMidlet() throws Exception {
        GameHarness.openTitleEntry(5);
        assertEquals(30, state());
        GameHarness.press(SOFT_RIGHT);
        assertEquals(8, state());
        GameHarness.press(SOFT_RIGHT);  // the right soft key on the title asks too
        assertEquals(30, state());
        requests.clear();
        Midlet midlet = Midlet.instance;
        GameHarness.press(SOFT_LEFT);
        // exitApp: destroyApp drops the canvas and stops the loop, notifyDestroyed ends the MIDlet.
        // Without --quit the emulator does not call System.exit: it shows its launcher instead.
        assertTrue(GameHarness.waitFor(() -> GameHarness.gameThreads() == 0, 3000));
        assertNull(Midlet.canvas);
        assertTrue(MainCanvas.quitting);
        assertNotEquals(midlet, MIDletBridge.getCurrentMIDlet());
        assertTrue(requests.stream().anyMatch(r -> r.contains("gamecms/go/jpgd")));
        GameHarness.restart();
        GameHarness.waitFor(() -> state() == 8, 20000);
        assertEquals(8, state());
    }

    @Test
    public void hidingThePhonePausesTheGameAndAKeyResumesIt() throws Exception {
        onTheMap();
        GameHarness.press(SOFT_RIGHT);
        assertEquals(18, state());
        GameHarness.press(DOWN);
        GameHarness.press(FIRE);
        assertEquals(40, state());
        chooseSound(true);
        GameHarness.press(SOFT_RIGHT);
        assertEquals(18, state());
        GameHarness.press(UP);
        GameHarness.press(FIRE);
        assertEquals(9, state());
        assertTrue(musicPlaying());

        // A call comes in: the phone shows another screen (hideNotify) and pauses the MIDlet.
        Display display = Display.getDisplay(Midlet.instance);
        display.setCurrent(new Form("call"));
        MIDletBridge.getMIDletAccess(Midlet.instance).pauseApp();
        assertTrue(GameHarness.waitFor(() -> state() == 50, 2000));
        assertEquals(9, GameHarness.get("pendingScene"));
        assertFalse(musicPlaying());
        // The call ends: the phone resumes the MIDlet, which shows the canvas with the pause panel.
        MIDletBridge.getMIDletAccess(Midlet.instance).startApp();
        GameHarness.sleep(500);
        assertEquals(50, state());
        assertEquals(1, GameHarness.gameThreads());
        GameHarness.press(FIRE);
        assertTrue(GameHarness.waitFor(() -> state() == 9, 2000));
        assertTrue(GameHarness.waitFor(MenusTest::musicPlaying, 3000));

        // The in-game menu: settings and help go back to it, its last entry goes to the title.
        GameHarness.press(SOFT_RIGHT);
        GameHarness.press(DOWN);
        GameHarness.press(FIRE);
        chooseSound(false);
        GameHarness.press(SOFT_RIGHT);
        GameHarness.press(DOWN);
        GameHarness.press(FIRE);
        assertEquals(41, state());
        GameHarness.press(SOFT_RIGHT);
        assertEquals(18, state());
        GameHarness.press(DOWN);
        GameHarness.press(FIRE);
        assertTrue(GameHarness.waitFor(() -> state() == 8, 20000));
    }
}
