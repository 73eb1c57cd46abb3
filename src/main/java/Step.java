/*
 * One action of a trigger (Settings), as /c.bin gives it: a type code, three byte arguments
 * (arg1-arg3) and up to two int arguments (arg4, arg5). run starts what the type names through
 * the path the game already has for it and returns true once it is over; a step that waits
 * returns false and is called again next frame.
 *
 *   0 dialogue   descTable lines arg4 to arg5, until the last one is read
 *   1 cut-scene  script arg1, until it ends
 *   2 battle     starts a battle; over when the map runs again
 *   3 map        map arg1, spawn point (arg4, arg5) in pixels, facing arg2 (1, 2, 4 or 8);
 *                it ends the trigger first, so it must be the trigger's last step
 *   4 quest      quest arg1 of this map: arg2 1 accepts it, 2 hands it in; until its box closes
 *   5 item       adds arg4 of item arg1 (41 is money; a negative arg4 takes away)
 *   6 flag       Region.regionFlags[arg1] = arg4
 *   7 full game  offers the full-version purchase unless it is already bought; over when the map
 *                runs again
 *   8 shop       opens the shop with stock list arg1; over when the map runs again
 *   9 save       opens the save screen (state 70); like 3 it ends the trigger first, so it must
 *                be the last step
 *  10 partner    the partner joins: SaveManager.hasPartner, with his stats and full HP and MP
 *                worked out as a map entry does
 *
 * Other codes do nothing. flag is read from the file but not used.
 */
final class Step {

    int type;

    int arg1;

    int arg2;

    int arg3;

    int arg4;

    int arg5;

    boolean flag;

    private Settings settings;

    /**
     * 0 before the step has started what it waits for, 1 while it waits.
     */
    private int phase;

    Step(Settings settings) {
        this.settings = settings;
    }

    boolean run() {
        switch (type) {
            case 0:
                if (phase == 0) {
                    SaveManager.dialogueLine = arg4;
                    SaveManager.dialogueEnd = arg5;
                    MainCanvas.scriptRunning = true;
                    phase = 1;
                    return false;
                }
                // The overlay sets the current line to -1 once the last line has been read.
                if (SaveManager.dialogueLine >= 0) {
                    return false;
                }
                MainCanvas.scriptRunning = false;
                break;
            case 1:
                if (phase == 0) {
                    MainCanvas.activeScript = arg1;
                    MainCanvas.scriptStep = -1;
                    MainCanvas.scriptRunning = true;
                    phase = 1;
                    return false;
                }
                if (MainCanvas.activeScript >= 0) {
                    return false;
                }
                break;
            case 2:
                if (phase == 0) {
                    MainCanvas.switchMode(2);
                    phase = 1;
                    return false;
                }
                break;
            case 3:
                // The left map's region state is saved by moveTo, so the trigger is done first.
                settings.finish();
                MapCursor.moveTo(arg1, arg4, arg5, arg2);
                return false;
            case 4:
                if (phase == 0) {
                    MainCanvas.advanceQuest(arg2, SaveManager.stageId, arg1);
                    phase = 1;
                    return false;
                }
                if (SaveManager.dialogState > 0) {
                    return false;
                }
                break;
            case 5:
                MainCanvas.addItem(arg1, arg4);
                break;
            case 6:
                Region.regionFlags[arg1] = arg4;
                break;
            case 7:
                if (phase == 0 && !SaveManager.gameActivated) {
                    SaveManager.selectItem(0);
                    MainCanvas.changeState(60);
                    phase = 1;
                    return false;
                }
                break;
            case 8:
                if (phase == 0) {
                    SaveManager.openShop(arg1);
                    phase = 1;
                    return false;
                }
                break;
            case 9:
                // Ended first, so a save made here holds the trigger as done and loading it does
                // not open the save screen again.
                settings.finish();
                MainCanvas.changeState(70);
                return false;
            case 10:
                SaveManager.hasPartner = true;
                SaveManager.updatePartnerStats();
                SaveManager.healParty();
                break;
        }
        phase = 0;
        return true;
    }
}
