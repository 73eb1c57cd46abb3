import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.microemu.MIDletBridge;
import org.microemu.app.CommonInterface;

import org.microemu.app.Headless;

/**
 * Starts the game once per test JVM the way the phone does: MicroEmulator headless with the
 * large (240 x 320) device and an in-memory record store loads Midlet, whose startApp builds the
 * canvas and shows it. Tests press keys on that canvas and wait for the game's own frames.
 */
final class GameHarness {

    /** Key codes the canvas maps (MainCanvas.keyToMask). */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** One frame is at least 70 ms (MainCanvas.run). */
    static final int FRAME = 70;

    interface Condition {
        boolean holds();
    }

    private static boolean started;

    static synchronized void start() {
        if (!started) {
            started = true;
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--device", "org/microemu/device/large/device.xml",
                    "--appclassloader", "system", "Midlet"});
        }
        waitFor(() -> Midlet.canvas != null, 20000);
    }

    /** Waits until the condition holds; false after timeoutMs. */
    static boolean waitFor(Condition c, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            sleep(10);
        }
        return true;
    }

    /** Presses and releases a key: the canvas queues both, one frame each. */
    static void press(int keyCode) {
        Midlet.canvas.keyPressed(keyCode);
        Midlet.canvas.keyReleased(keyCode);
        sleep(4 * FRAME);
    }

    /** Holds a key for about n frames. */
    static void hold(int keyCode, int n) {
        Midlet.canvas.keyPressed(keyCode);
        sleep(n * FRAME);
        Midlet.canvas.keyReleased(keyCode);
        sleep(2 * FRAME);
    }

    /** The title menu (state 8), from the start or, through the in-game menu, from the map. */
    static void toTitle() {
        start();
        if (MainCanvas.gameState == 8 || waitFor(() -> MainCanvas.gameState == 8 || MainCanvas.gameState == 9, 20000)
                && MainCanvas.gameState == 8) {
            return;
        }
        toMap();
        press(SOFT_RIGHT);
        press(UP);
        press(FIRE);
        waitFor(() -> MainCanvas.gameState == 8, 20000);
    }

    /** Opens title entry i: 0 new game, 1 load, 2 settings, 3 help, 4 about, 5 exit, 6 more games. */
    static void openTitleEntry(int i) {
        toTitle();
        if (((Boolean) get("isInitialized")).booleanValue()) {
            press(FIRE);
        }
        for (int n = 0; n < 7 && ((Integer) get("menuIndex")).intValue() != i; n++) {
            press(RIGHT);
        }
        assertEquals("title entry (state " + MainCanvas.gameState + ")", i, ((Integer) get("menuIndex")).intValue());
        press(FIRE);
    }

    /** A new game from the title's first entry; returns once the hero stands on the first map. */
    static void newGame() {
        openTitleEntry(0);
        toMap();
    }

    /**
     * Waits until the map view has been free for 15 frames, reading any dialogue or quest box
     * that a script shows meanwhile; returns early when a battle or another screen takes over.
     */
    static void toMap() {
        int free = 0;
        for (int i = 0; i < 400 && free < 15; i++) {
            if (!waitFor(() -> MainCanvas.gameState == 9, 8000) || MainCanvas.renderMode != 1) {
                return;
            }
            if (!MainCanvas.scriptRunning && !Settings.triggerRunning
                    && SaveManager.dialogState == 0) {
                free++;
                sleep(FRAME);
            } else {
                free = 0;
                press(FIRE);
            }
        }
    }

    /**
     * Walks the hero toward map pixel (x, y), one axis after the other, for at most the given
     * number of frames; stops early when a script, a dialogue or another state takes over.
     */
    static void walkTo(int x, int y, int maxFrames) {
        int held = 0;
        for (int n = 0; n < maxFrames && MainCanvas.gameState == 9 && !Settings.triggerRunning; n++) {
            int dx = x - (Actor.hero.posX >> 8), dy = y - (Actor.hero.posY >> 8);
            int key = Math.abs(dx) >= 4 ? (dx < 0 ? LEFT : RIGHT) : Math.abs(dy) >= 4 ? (dy < 0 ? UP : DOWN) : 0;
            if (key != held) {
                if (held != 0) {
                    Midlet.canvas.keyReleased(held);
                }
                if (key == 0) {
                    return;
                }
                Midlet.canvas.keyPressed(key);
                held = key;
            }
            sleep(FRAME);
        }
        if (held != 0) {
            Midlet.canvas.keyReleased(held);
        }
    }

    /**
     * A new game, then walks right until the trader's shop opens (state 19), reading his lines;
     * his first visit gives the starting kit (tools/gendata.py TRADER_KIT).
     */
    static void toTrader() {
        newGame();
        sleep(1500);
        toMap();
        walk(RIGHT, () -> MainCanvas.gameState == 19);
    }

    /**
     * From the start or the trader: the herb from the bush, then back to the elder, whose hand-in
     * pays the reward and lets the partner join (tools/gendata.py map47).
     */
    static void handInHerb() {
        walk(LEFT, () -> Actor.hero.posX >> 8 <= 140);   // clear of the rock below the trader
        walk(DOWN, () -> Actor.hero.posY >> 8 >= 250);   // past the cut-scene
        walk(RIGHT, () -> Actor.hero.posX >> 8 >= 180);
        walk(DOWN, () -> MainCanvas.countItems(5) == 1);   // the bush
        toMap();
        assertEquals("the herb makes the quest ready", 4, MainCanvas.cellGrid[47][0]);
        walk(UP, () -> MainCanvas.cellGrid[47][0] == 2);
        toMap();
    }

    /** Walks a few frames at a time, reading any script that runs, until the condition holds. */
    static void walk(int key, Condition until) {
        for (int i = 0; i < 150 && !until.holds(); i++) {
            if (MainCanvas.gameState == 19) {
                press(SOFT_RIGHT);   // the trader's shop, passing by
            } else if (MainCanvas.gameState != 9) {
                waitFor(() -> MainCanvas.gameState == 9, 3000);   // a map loading
            } else if (MainCanvas.scriptRunning || Settings.triggerRunning || SaveManager.dialogState != 0) {
                press(FIRE);
            } else {
                hold(key, 4);
            }
        }
        assertTrue("state " + MainCanvas.gameState + " map " + SaveManager.stageId, until.holds());
    }

    /** Threads running the game loop (MainCanvas.run). */
    static int gameThreads() {
        int n = 0;
        for (StackTraceElement[] st : Thread.getAllStackTraces().values()) {
            for (StackTraceElement f : st) {
                n += f.getClassName().equals("MainCanvas") && f.getMethodName().equals("run") ? 1 : 0;
            }
        }
        return n;
    }

    /**
     * Starts the game again in the same emulator (same record stores), ending it first as the
     * phone does if it still runs. Classes stay loaded in this JVM, so the game loop's static stop
     * flag is cleared once the old loop has ended; the game's other statics carry over.
     */
    static void restart() throws Exception {
        if (Midlet.canvas != null) {
            MIDletBridge.getMIDletAccess(Midlet.instance).destroyApp(true);
        }
        waitFor(() -> gameThreads() == 0, 5000);
        MainCanvas.quitting = false;
        ((CommonInterface) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitFor(() -> Midlet.canvas != null, 20000);
    }

    /** Reads a static field of SaveManager (most of its fields are private). */
    static Object get(String name) {
        try {
            Field f = SaveManager.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new IllegalArgumentException(name, e);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
