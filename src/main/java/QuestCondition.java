/**
 * Holds one quest condition's type, group, timer, counters and item reference. isSatisfied returns
 * 1 or 0 by a rule chosen from type, comparing progress with goal or initial, elapsed time with
 * goal seconds, or MainCanvas.countItems(itemId) with goal.
 */
final class QuestCondition {

    int type;
    int group;

    long startTime;
    int goal;
    int param;
    int initial;
    int progress;
    int itemId = 0;
    String text;

    public final int isSatisfied() {
        int met = 0;
        if (type == 0) {
            if (progress >= goal) {
                met = 1;
            }
        } else if (type == 1) {
            if (progress == initial) {
                met = 1;
            }
        } else if (type == 3) {
            if (progress == initial) {
                met = 1;
            }
        } else if (type == 4) {
            // Type 4 progress is in milliseconds and is met while under goal seconds: 4999 ms
            // gives 4, which is under a goal of 5.
            if (progress / 1000 < goal) {
                met = 1;
            }
        } else if (type == 5) {
            if (System.currentTimeMillis() > goal * 1000) {
                met = 1;
            }
        } else if (type == 2) {
            if (MainCanvas.countItems(itemId) >= goal) {
                met = 1;
            }
        } else if (type == 6) {
            if (progress > startTime) {
                met = 1;
            }
        }
        return met;
    }

    QuestCondition(Quest quest) {
    }
}
