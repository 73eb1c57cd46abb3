/*
 * One trigger region of the current map, read from /c.bin by MainCanvas.loadMapResources.
 * MainCanvas.updateFrame wakes a region when it meets the camera or is triggered, arms its
 * triggers and calls them; a running trigger holds the region awake through pendingIndex. write
 * and read keep a region's run state across map changes and saves (MainCanvas.saveMapState and
 * the snapshot read at the end of loadMapResources).
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

final class Region {

    /**
     * Regions of the current map, in file order.
     */
    static Region[] regions;

    /**
     * Global story variables, shared by every map and kept in the save. Triggers test and set
     * them; index 0 is the story progress the world map and item use look at.
     */
    static int[] regionFlags;

    /**
     * Left, top, right and bottom in map pixels.
     */
    short[] bounds;

    /**
     * When true the region stays awake off camera.
     */
    boolean triggered;

    /**
     * Ids of the objects listed with the region in /c.bin; no trigger code reads them.
     */
    int[] objectIds;

    Settings[] triggers;

    /**
     * 0 idle, 1 running its triggers, 2 done.
     */
    int state;

    /**
     * Index of the trigger that is running its steps, or -1 when none is.
     */
    int pendingIndex = -1;

    void write(DataOutputStream out) throws IOException {
        out.writeByte(state);
        out.writeBoolean(triggered);
        out.writeByte(pendingIndex);
        for (int i = 0; i < triggers.length; i++) {
            out.writeByte(triggers[i].state);
            out.writeByte(triggers[i].stepIndex);
        }
    }

    /**
     * Reads back exactly what write wrote, into a region freshly loaded from the same map.
     */
    void read(DataInputStream in) throws IOException {
        state = in.readByte();
        triggered = in.readBoolean();
        pendingIndex = in.readByte();
        for (int i = 0; i < triggers.length; i++) {
            triggers[i].state = in.readByte();
            triggers[i].stepIndex = in.readByte();
        }
    }
}
