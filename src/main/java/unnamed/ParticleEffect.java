/*
 * Keeps a fixed pool of particles, drawn either from a Sprite or from a single Image. Every slot
 * starts as done. spawn revives slot i, and each update call moves every live particle by its
 * velocity and retires it once its life runs out or it leaves the screen area relative to
 * GameCanvas's camera. finished reports whether no particle is still alive.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 *
 * 天气粒子: 1 雨, 2 雪, 3 樱花, 4/5 落叶
 *
 */
public final class ParticleEffect {

    public boolean finished;
    public int kind;
    public Sprite sprite;
    public Image[] frames;
    public Particle[] particles;

    public ParticleEffect(String sprName, String imgNames, int count, int speed, int kind) {
        this(count, speed, kind);
        sprite = new Sprite(sprName, imgNames);
    }

    public ParticleEffect(Image img, int count, int speed, int kind) {
        this(count, speed, kind);
        frames = new Image[] { img };
    }

    private ParticleEffect(int count, int speed, int kind) {
        this.kind = kind;
        particles = new Particle[count];
        for (int i = 0; i < count; i++) {
            particles[i] = new Particle();
            particles[i].done = true;
        }
    }

    /**
     * Reuses the existing Particle object, overwriting slot i even if that particle is still
     * alive.
     */
    public final void spawn(int i, int x, int y, int vx, int vy, int life) {
        Particle p = particles[i];
        p.posX = x;
        p.posY = y;
        p.vx = vx;
        p.vy = vy;
        p.life = life;
        p.frame = 0;
        p.done = false;
    }

    public final void update() {
        boolean all = true;
        for (int i = 0; i < particles.length; i++) {
            Particle p = particles[i];
            if (!p.done) {
                p.posX += p.vx;
                p.posY += p.vy;
                // Life is decremented before the test, and position is checked after moving. A
                // particle spawned with life 3 survives two updates and is retired on the third.
                if (--p.life <= 0 || p.posY > 240 - GameCanvas.cameraY || p.posX < -12 - GameCanvas.cameraX) {
                    p.done = true;
                } else {
                    all = false;
                }
            }
        }
        // This is also true when no particle was ever spawned.
        finished = all;
    }

    static final class Particle {
        boolean done;
        int posX;
        int posY;
        int frame;
        int vx;
        int vy;
        int life;
    }
}
