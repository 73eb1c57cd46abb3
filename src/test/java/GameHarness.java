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
        if (MainCanvas.gameState == 8 || waitFor(() -> MainCanvas.gameState == 8, 20000)) {
            return;
        }
        toMap();
        press(SOFT_RIGHT);
        press(UP);
        press(FIRE);
        waitFor(() -> MainCanvas.gameState == 8, 20000);
    }

    /** A new game from the title's first entry; returns once the hero stands on the first map. */
    static void newGame() {
        toTitle();
        press(FIRE);
        while (((Integer) get("menuIndex")).intValue() != 0) {
            press(LEFT);
        }
        press(FIRE);
        toMap();
    }

    /** Waits for the map view, reading any dialogue or quest box that a script shows. */
    static void toMap() {
        for (int i = 0; i < 100; i++) {
            if (!waitFor(() -> MainCanvas.gameState == 9, 20000)) {
                return;
            }
            if (MainCanvas.renderMode == 1 && !MainCanvas.scriptRunning && !Settings.inMenu
                    && SaveManager.dialogState == 0) {
                return;
            }
            press(FIRE);
        }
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
