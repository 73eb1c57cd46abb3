/*
 * One condition of a trigger (Settings), as /c.bin gives it: a type code, three byte arguments
 * (arg1-arg3) and up to two short arguments (arg4, arg5). test reads a value, compares it with
 * arg4 (arg2 0: equal, otherwise at least) and turns the answer round when flag is set.
 *
 *   0 flag       Region.regionFlags[arg1]
 *   1 quest      quest arg1 of this map: 0 not taken, 1 taken, 4 ready to hand in, 2 handed in
 *   2 item       how many of item arg1 are held (41 is money)
 *   3 full game  1 once the full version is bought, else 0
 *
 * Other codes always hold.
 */
final class Node {

    int type;

    int arg1;

    int arg2;

    int arg3;

    int arg4;

    int arg5;

    boolean flag;

    Node(Settings settings) {
    }

    boolean test() {
        int value;
        switch (type) {
            case 0:
                value = Region.regionFlags[arg1];
                break;
            case 1:
                value = MainCanvas.getCellValue(SaveManager.stageId, arg1);
                break;
            case 2:
                value = MainCanvas.countItems(arg1);
                break;
            case 3:
                value = SaveManager.gameActivated ? 1 : 0;
                break;
            default:
                return true;
        }
        return (arg2 == 0 ? value == arg4 : value >= arg4) != flag;
    }
}
