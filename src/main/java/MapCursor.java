/*
 * The map the next load switches to and where the hero appears on it. MainCanvas spawns the hero
 * at (cursorX, cursorY), in map pixels, facing cursorFacing (1, 2, 4 or 8), and takes pendingMap as
 * the new map while loading. moveTo asks for a change: it keeps the left map's region state and
 * starts the staged map change of state 22, as the game does elsewhere.
 */
final class MapCursor {

    static int cursorX;

    static int cursorY;

    static int cursorFacing;

    /**
     * The map to switch to, or -1 when no change is asked for (0 is a map).
     */
    static int pendingMap = -1;

    static void moveTo(int map, int x, int y, int facing) {
        // Saved under the current map before the load replaces it.
        MainCanvas.saveMapState();
        pendingMap = map;
        cursorX = x;
        cursorY = y;
        cursorFacing = facing;
        SaveManager.loadingTipIndex = 108 + MainCanvas.randomInt(0, 9);
        SaveManager.loadingProgress = 0;
        MainCanvas.changeState(22);
    }
}
