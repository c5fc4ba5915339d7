/*
 * An animated sprite drawn from a SpriteSheet loaded through GameCanvas.loadSpriteSheet. The
 * action index selects a frame list in the sheet, and the frame index selects the unit drawn.
 * animate and advance draw the current unit and step to the next frame on every second call,
 * returning false once the last frame is reached. setAction restarts the sequence. Failures while
 * drawing are printed with the sprite id, action and frame rather than thrown.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Sprite {

    public boolean active;
    SpriteSheet sprite;
    String name;
    int spriteId;
    byte frame;
    byte action;
    int posX;
    int posY;
    int frameCount;
    int drawX;
    int drawY;
    int speed;
    int delay;
    /**
     * Half-step counter: 0 means the current frame has been shown once, 1 means it has been shown
     * twice.
     */
    int tick;
    boolean paused;

    /**
     * Leaves active false and sets no sheet, so paint draws nothing for a sprite built this way.
     */
    public Sprite(int spriteId) {
        this.spriteId = spriteId;
    }

    public Sprite(String name, String sprIdStr) {
        active = true;
        init(name, sprIdStr);
    }

    /**
     * The comma-separated ids are passed to loadSpriteSheet as a list, and frameCount is copied
     * from the sheet's tileHeight.
     */
    final void init(String spriteName, String sprIdStr) {
        String[] arr = GfxUtil.split(sprIdStr, ',');
        if (arr == null) {
            arr = new String[] { sprIdStr };
        }
        sprite = GameCanvas.loadSpriteSheet(spriteName, arr, false);
        frameCount = sprite.tileHeight;
    }

    /**
     * Clearing frame and tick makes the new action start on its first frame with the full two-call
     * delay.
     */
    public final void setAction(byte action) {
        this.action = action;
        frame = (byte) 0;
        tick = 0;
    }

    /**
     * Drops the sheet's images before releasing the sheet; the active flag is left unchanged.
     */
    void reset() {
        if (sprite != null) {
            sprite.images = null;
            sprite = null;
        }
        action = 0;
        frame = 0;
        tick = 0;
    }

    public final void paint(Graphics g, int x, int y) {
        if (active && sprite != null) {
            try {
                int unit = sprite.actions[action].values[frame];
                sprite.drawUnit(g, unit, x, y);
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("sprID=" + spriteId);
                System.out.println("currentAction=" + action);
                System.out.println("currentFrame=" + frame);
            }
        }
    }

    /**
     * A tick of 0 becomes 1 and keeps the frame, while a tick of 1 resets to 0 and moves on one
     * frame, so each frame shows for two calls. With updateFrame false, only tick cycles.
     */
    public final boolean animate(Graphics g, int x, int y, boolean updateFrame) {
        try {
            int unit = sprite.actions[action].values[frame];
            sprite.drawUnit(g, unit, x, y);
            int frameTotal = 0;
            try {
                frameTotal = sprite.actions[action].count;
            } catch (Exception e2) {
                e2.printStackTrace();
                System.out.println("sprID=" + spriteId);
                System.out.println("currentAction=" + action);
                System.out.println("currentFrame=" + frame);
            }
            // A failed count lookup leaves frameTotal at 0, which makes this true, so the call
            // returns false. Once the last frame is reached the sprite stays on it.
            if (frame >= frameTotal - 1) {
                return false;
            } else if (tick <= 0) {
                tick++;
            } else {
                tick = 0;
                if (updateFrame) {
                    frame++;
                }
            }
        } catch (Exception e3) {
            e3.printStackTrace();
            System.out.println("sprID=" + spriteId);
            System.out.println("currentAction=" + action);
            System.out.println("currentFrame=" + frame);
        }
        return true;
    }

    /**
     * Behaves like animate with updateFrame always true.
     */
    public final boolean advance(Graphics g, int x, int y) {
        try {
            int unit = sprite.actions[action].values[frame];
            sprite.drawUnit(g, unit, x, y);
            int frameTotal = 0;
            try {
                frameTotal = sprite.actions[action].count;
            } catch (Exception e2) {
                e2.printStackTrace();
                System.out.println("sprID=" + spriteId);
                System.out.println("currentAction=" + action);
                System.out.println("currentFrame=" + frame);
            }
            if (frame >= frameTotal - 1) {
                return false;
            } else if (tick <= 0) {
                tick++;
            } else {
                tick = 0;
                frame++;
            }
        } catch (Exception e3) {
            e3.printStackTrace();
            System.out.println("sprID=" + spriteId);
            System.out.println("currentAction=" + action);
            System.out.println("currentFrame=" + frame);
        }
        return true;
    }

    /**
     * Does not reset tick, so the first frame may advance after one call.
     */
    public final void rewind() {
        action = 0;
        frame = 0;
    }

    void paintAt(Graphics g) {
        if (active) {
            try {
                // Anchors the sprite at its bottom centre: with tileWidth 32, tileHeight 48, drawX
                // 100 and drawY 200, it is drawn at (84, 152).
                paint(g, drawX - (sprite.tileWidth >> 1), drawY - sprite.tileHeight);
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println(spriteId);
                System.out.println(action);
                System.out.println(frame);
            }
        }
    }

    /**
     * Changes posX and posY only; paintAt uses drawX and drawY.
     */
    public void moveBy(int x, int y) {
        posX += x;
        posY += y;
    }

    public final int getFrameHeight() {
        return sprite.units[sprite.actions[action].values[frame]].bounds.height;
    }

}
