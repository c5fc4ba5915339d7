/*
 * Keeps a single running game per JVM. start is synchronized and returns at once once the canvas
 * is known, so every caller shares the same session and its static state. Every read goes through
 * reflection on classes loaded by the game's own class loader, so the static fields seen here are
 * the ones the game writes. Input goes in by calling the canvas's keyPressed and keyReleased
 * directly.
 */
package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game as MicroEmulator runs it (GameMidlet through its MIDlet class loader, headless),
 * sends keys to the canvas and reads what the game holds.
 */
final class Harness {
    /**
     * Negative key codes sent as-is to keyPressed and keyReleased.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;
    private static Object canvas;

    static synchronized void start() throws Exception {
        if (canvas != null) {
            return;
        }
        Thread t = new Thread() {
            public void run() {
                Headless.main(new String[] { "com.solmevo.client.GameMidlet" });
            }
        };
        // A daemon thread, so the emulator thread does not keep the JVM alive after the tests end.
        t.setDaemon(true);
        t.start();
        long end = System.currentTimeMillis() + 30000;
        // Polls every 200 ms, for up to 30 s, until the current MIDlet exposes its gameCanvas
        // field.
        while (canvas == null && System.currentTimeMillis() < end) {
            Thread.sleep(200);
            Object midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet != null) {
                canvas = get(midlet.getClass(), null, "gameCanvas");
            }
        }
        if (canvas == null) {
            throw new IllegalStateException("game did not start");
        }
        // start returns only once gameState has reached 1.
        waitState(1, 20000);
    }

    static Class type(String name) throws Exception {
        // Loads through the canvas's class loader. A class loaded by the test's own loader would
        // be a separate copy with its own static fields.
        return Class.forName("unnamed." + name, true, canvas.getClass().getClassLoader());
    }

    static Object get(Class c, Object o, String field) throws Exception {
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(o);
    }

    static Object stat(String cls, String field) throws Exception {
        return get(type(cls), null, field);
    }

    /**
     * getDeclaredField sees only one class, so the search climbs the superclasses to reach
     * inherited fields such as posX. If no class has the field, the last NoSuchFieldException is
     * rethrown.
     */
    static Object field(Object o, String field) throws Exception {
        Class c = o.getClass();
        while (true) {
            try {
                return get(c, o, field);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
                if (c == null) {
                    throw e;
                }
            }
        }
    }

    /**
     * Static methods only, since invoke gets a null target. types must match the declared
     * parameters exactly.
     */
    static Object call(String cls, String name, Class[] types, Object[] args) throws Exception {
        Method m = type(cls).getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    static int gold() throws Exception {
        return ((Number) call("ItemData", "getGold", new Class[0], new Object[0])).intValue();
    }

    static Object object(String name) throws Exception {
        return call("ScriptRunner", "findObject", new Class[] { String.class }, new Object[] { name });
    }

    static Object canvas() {
        return canvas;
    }

    static int state() throws Exception {
        return ((Number) stat("GameCanvas", "gameState")).intValue();
    }

    static void waitState(int state, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // Polls every 50 ms and then reads once more, so a state reached right at the deadline
        // still passes.
        while (state() != state && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        if (state() != state) {
            throw new AssertionError("gameState " + state() + ", expected " + state);
        }
    }

    static void key(int code) throws Exception {
        // Holds the key for 250 ms and waits another 250 ms after release, so one call takes about
        // half a second.
        press(code);
        Thread.sleep(250);
        release(code);
        Thread.sleep(250);
    }

    static void press(int code) throws Exception {
        Method m = canvas.getClass().getMethod("keyPressed", new Class[] { int.class });
        m.invoke(canvas, new Object[] { new Integer(code) });
    }

    static void release(int code) throws Exception {
        Method m = canvas.getClass().getMethod("keyReleased", new Class[] { int.class });
        m.invoke(canvas, new Object[] { new Integer(code) });
    }
}
