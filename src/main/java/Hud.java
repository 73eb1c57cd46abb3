/*
 * Short effects drawn over the actors, such as the marker over a speaker or the flash of an
 * upgrade. An effect plays one action of a sprite (MainCanvas.actors) once. A Sprite's cells are
 * taken as its actions, each a list of (frame, ticks) byte pairs; a tick count of 0 shows the
 * frame once. The effect is then finished and leaves the pool.
 * Positions are map coordinates in 8.8 fixed point, or screen pixels with flag 0x4000.
 */
import javax.microedition.lcdui.Graphics;

final class Hud {

    private static Hud[] effects;

    /**
     * True once the effect has played, was disposed of, or found no free place in the pool.
     */
    boolean finished;

    private int sprite;

    private int action;

    private int x;

    private int y;

    private boolean flipped;

    private boolean onScreen;

    private int frame;

    private int ticks;

    static void init() {
        effects = new Hud[16];
    }

    static void reset() {
        for (int i = 0; i < effects.length; i++) {
            if (effects[i] != null) {
                effects[i].dispose();
            }
        }
    }

    /**
     * Starts action action of sprite sprite at (x, y). The fifth and last arguments are not used.
     */
    static Hud spawn(int sprite, int action, int x, int y, int unused, boolean flipped, int flags, int unused2) {
        Hud effect = new Hud();
        effect.sprite = sprite;
        effect.action = action;
        effect.x = x;
        effect.y = y;
        effect.flipped = flipped;
        effect.onScreen = (flags & 0x4000) != 0;
        effect.finished = true;
        try {
            // Only an action with at least one cell is played.
            if (MainCanvas.actors[sprite].sequenceLengths[action] <= 0) {
                return effect;
            }
        } catch (Exception ex) {
            return effect;
        }
        for (int i = 0; i < effects.length; i++) {
            if (effects[i] == null) {
                effects[i] = effect;
                effect.finished = false;
                break;
            }
        }
        return effect;
    }

    static void update() {
        for (int i = 0; i < effects.length; i++) {
            Hud effect = effects[i];
            if (effect == null) {
                continue;
            }
            Sprite s = MainCanvas.actors[effect.sprite];
            // A cell shows for its tick count, at least one frame.
            if (++effect.ticks >= (s.sequences[effect.action][(effect.frame << 1) + 1] & 255)) {
                effect.ticks = 0;
                if (++effect.frame >= s.sequenceLengths[effect.action]) {
                    effect.dispose();
                }
            }
        }
    }

    static void draw(Graphics g) {
        for (int i = 0; i < effects.length; i++) {
            Hud effect = effects[i];
            if (effect == null) {
                continue;
            }
            int drawX = effect.x;
            int drawY = effect.y;
            if (!effect.onScreen) {
                drawX = (drawX >> 8) - MainCanvas.cameraX;
                drawY = (drawY >> 8) - MainCanvas.cameraY;
            }
            Sprite s = MainCanvas.actors[effect.sprite];
            s.draw(0, s.sequences[effect.action][effect.frame << 1] & 255, drawX, drawY, effect.flipped, false, g);
        }
        g.setClip(0, 0, 240, 320);
    }

    void dispose() {
        finished = true;
        for (int i = 0; i < effects.length; i++) {
            if (effects[i] == this) {
                effects[i] = null;
            }
        }
    }
}
