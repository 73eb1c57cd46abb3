/*
 * One trigger of a region, as /c.bin describes it: conditions (Node) that must all hold, then
 * actions (Step) run in order. MainCanvas.updateFrame arms triggers (state 1) and calls trigger
 * every map frame while one is armed. Once its conditions hold, the trigger holds its region
 * through owner.pendingIndex, runs its steps over as many frames as they take, then releases the
 * region and sets its own state to 2 (done). Only one trigger on the whole map runs steps at a
 * time; triggerRunning says one is running.
 */
final class Settings {

    /**
     * True while a trigger is running its steps. MainCanvas then keeps script actors (flag 512)
     * active off camera, and resets it on every map load.
     */
    static boolean triggerRunning;

    /**
     * Read and cleared by MainCanvas.updateFrame; no trigger code sets or reads them.
     */
    static boolean hintShown;

    static boolean hintPending;

    /**
     * The next trigger in the region is armed whenever this one is called (MainCanvas).
     */
    boolean enabled;

    /**
     * Keeps the region awake off camera once it has woken (MainCanvas).
     */
    boolean repeat;

    /**
     * Read from the file; no code uses it.
     */
    boolean once;

    /**
     * Armed whenever its region wakes, unless done (MainCanvas).
     */
    boolean locked;

    Step[] steps;

    Node[] nodes;

    Region owner;

    /**
     * Position in owner.triggers.
     */
    int index;

    /**
     * 0 not armed, 1 armed, 2 done.
     */
    int state;

    /**
     * The step being run while the region is held by this trigger.
     */
    int stepIndex;

    void trigger(int regionIndex) {
        if (owner.pendingIndex != index) {
            // Not started: wait for any other trigger's event to end, then for every condition.
            if (triggerRunning) {
                return;
            }
            for (int i = 0; i < nodes.length; i++) {
                if (!nodes[i].test()) {
                    return;
                }
            }
            owner.pendingIndex = index;
            stepIndex = 0;
        }
        triggerRunning = true;
        while (stepIndex < steps.length) {
            if (!steps[stepIndex].run()) {
                return;
            }
            stepIndex++;
        }
        finish();
    }

    /**
     * Marks the trigger done and lets its region and the other triggers go on.
     */
    void finish() {
        state = 2;
        owner.pendingIndex = -1;
        triggerRunning = false;
    }
}
