/*
 * Keeps one map object's sprite setup, facing and position. The constructor reads the name from
 * static tables indexed by the id handed to Sprite, sets default box sizes, then init builds the
 * resource path and loads the sprite. walk moves 4 pixels per call and only marks the actor dirty.
 * Every facing change goes through setAnimation, which also switches the sprite action when the
 * direction is a valid action index. Drawing, effect playback and cleanup pass straight on to
 * Sprite's paint, advance and reset.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 *
 * 地图对象: 主角、队友、NPC、怪物与特效
 *
 */
public class Actor extends Sprite {

    /**
     * These arrays are indexed by sprite id. spriteNames, spriteFiles and spriteExtras must be
     * filled before any Actor is built. spriteRefs is created on the first init, with the length
     * of spriteFiles.
     */
    public static String[] spriteNames;
    public static String[] spriteFiles;
    public static String[] spriteExtras;
    public static String[] spriteRefs;

    // 0 队友, 1 怪物, 2/3 NPC, 4 隐藏, 5 可穿过, 6 游走, 7 地面装饰, 8 只对话一次
    byte state;
    String message;
    byte direction;
    int lastDir;
    boolean dirty;
    int counter;
    int maxCount;
    int moveDir;
    boolean blocking;
    boolean collidable = true;
    int layer;

    int homeX;
    int homeY;
    int boxW;
    int boxH;
    int hitW;
    int hitH;
    int bumps;
    int maxBumps;
    boolean triggered;
    int animPeriod;
    int animTick;

    int width;
    int height;
    int screenX;
    int screenY;
    int boxOffset;
    long lastTickTime;
    long elapsedMs;

    public Actor(int id) {
        super(id);
        active = true;
        name = spriteNames[id];
        boxW = 80;
        boxH = 80;
        hitW = 48;
        hitH = 48;
        maxBumps = 4;
        init();
    }

    final void init() {
        if (spriteRefs == null) {
            spriteRefs = new String[spriteFiles.length];
        }
        spriteRefs[spriteId] = "/action/" + spriteFiles[spriteId] + ".a";
        init(spriteFiles[spriteId], spriteExtras[spriteId]);
    }

    /**
     * Linear search that returns the first matching index, or -1 when no name matches.
     */
    public static int spriteIndex(String name) {
        for (int i = 0; i < spriteNames.length; i++) {
            if (spriteNames[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    // 只转向
    public final void setAnimation(int dir) {
        direction = (byte) dir;
        // direction is stored even when out of range. The action is switched only for a valid
        // index that differs from the current one, so calling again with the same direction leaves
        // the running action alone.
        if (dir >= 0 && dir < sprite.actions.length && action != dir) {
            setAction((byte) dir);
        }
    }

    // 向当前方向走一步
    public final void walk(byte dir) {
        // Codes 9 to 12 move the same way as 0 to 3: 0 up, 1 down, 2 left, 3 right. Any other code
        // moves nothing.
        switch (dir) {
            case 0:
            case 9:
                posY -= stepSize();
                break;
            case 1:
            case 10:
                posY += stepSize();
                break;
            case 2:
            case 11:
                posX -= stepSize();
                break;
            case 3:
            case 12:
                posX += stepSize();
                break;
            default:
                break;
        }
        // Set even when the code moved nothing.
        dirty = true;
    }

    public final int stepSize() {
        return 4;
    }

    public final void advance(int dir) {
        if (dir >= 0) {
            setAnimation(dir);
        }
        // Wraps around the current action's frame count. With 4 frames, frame 3 goes back to 0.
        frame = (byte) ((frame + 1) % sprite.actions[action].count);
    }

    public final void tick(int dir) {
        // -1 only steps the frame. Any other value turns the actor and restarts the new action at
        // frame 0.
        if (dir == -1) {
            frame = (byte) ((frame + 1) % sprite.actions[action].count);
        } else {
            setAnimation(dir);
            frame = 0;
        }
    }

    public final void moveTo(int x, int y) {
        int dx = x - posX;
        int dy = y - posY;
        // Picks the axis with the larger distance, and ties go vertical. For dx 10, dy -3 it faces
        // 3 (right); for dx 5, dy -5 it faces 0 (up).
        if (Math.abs(dx) > Math.abs(dy)) {
            setAnimation(dx > 0 ? 3 : 2);
        } else {
            setAnimation(dy > 0 ? 1 : 0);
        }
    }

    public final void face(int otherDir) {
        // XOR with 1 swaps each pair, 0 with 1 and 2 with 3, so the actor turns to the opposite of
        // the given direction.
        setAnimation(otherDir ^ 1);
    }

    public final boolean intersects(int x, int y, int w, int h) {
        // Uses posX/posY as the top-left corner and the sprite's tile size as the actor's own box.
        return GfxUtil.rectsOverlap(posX, posY, sprite.tileWidth, sprite.tileHeight, x, y, w, h);
    }

    public final void draw(Graphics g, int x, int y) {
        paint(g, x, y);
    }

    public final boolean drawEffect(Graphics g, int x, int y) {
        return advance(g, x, y);
    }

    public final void close() {
        reset();
    }
}
