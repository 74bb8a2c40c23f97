import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

/**
 * Starts the game in MicroEmulator's Headless host, as the README's start does, and reaches the
 * running game's classes through the MIDlet's own class loader.
 */
public class Game {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSOFT = -6, RSOFT = -7;
    static ClassLoader loader;
    static MIDlet midlet;

    /** Starts the emulator once per JVM and waits for the game's first scene. */
    public static void start() throws Exception {
        if (loader != null) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        new Thread(() -> org.microemu.app.Headless.main(new String[] {"--resizableDevice", "320", "240", "--rms", "memory", "GameMidlet"})).start();
        long end = System.currentTimeMillis() + 20000;
        while (MIDletBridge.getCurrentMIDlet() == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        midlet = MIDletBridge.getCurrentMIDlet();
        loader = midlet.getClass().getClassLoader();
        waitFor("GameScreen", "gameState", 15);
    }

    static Field field(String cls, String name) throws Exception {
        Class<?> c = Class.forName(cls, true, loader);
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
                if (c == null) {
                    throw e;
                }
            }
        }
    }

    public static Object get(String cls, String name) throws Exception {
        return field(cls, name).get(null);
    }

    public static int getInt(String cls, String name) throws Exception {
        return ((Number) get(cls, name)).intValue();
    }

    public static void set(String cls, String name, Object value) throws Exception {
        field(cls, name).set(null, value);
    }

    static Field fieldOf(Object obj, String name) throws Exception {
        for (Class<?> c = obj.getClass();; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    /** A field of an object of the game. */
    public static Object of(Object obj, String name) throws Exception {
        return fieldOf(obj, name).get(obj);
    }

    public static void put(Object obj, String name, Object value) throws Exception {
        fieldOf(obj, name).set(obj, value);
    }

    /** Calls a static method of the game by name and argument count. */
    public static Object call(String cls, String name, Object... args) throws Exception {
        return invoke(Class.forName(cls, true, loader), null, name, args);
    }

    public static Object callOn(Object obj, String name, Object... args) throws Exception {
        return invoke(obj.getClass(), obj, name, args);
    }

    static Object invoke(Class<?> c, Object obj, String name, Object[] args) throws Exception {
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(obj, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Presses and releases a key on the screen shown now, each held for a few frames. */
    public static void key(int code) throws Exception {
        hold(code, 200);
    }

    /** Holds a key down for ms milliseconds. */
    public static void hold(int code, int ms) throws Exception {
        Object screen = Display.getDisplay(midlet).getCurrent();
        invoke(screen.getClass(), screen, "keyPressed", new Object[] {code});
        Thread.sleep(ms);
        invoke(screen.getClass(), screen, "keyReleased", new Object[] {code});
        Thread.sleep(200);
    }

    /** Whether the game's frame shows a pixel of colour rgb within a second. */
    public static boolean shows(int rgb) throws Exception {
        Object frame = of(Display.getDisplay(midlet).getCurrent(), "backBuffer");
        int[] pixels = new int[240 * 240];
        for (int i = 0; i < 20; i++) {
            callOn(frame, "getRGB", pixels, 0, 240, 0, 0, 240, 240);
            for (int p : pixels) {
                if ((p & 0xFFFFFF) == rgb) {
                    return true;
                }
            }
            Thread.sleep(50);
        }
        return false;
    }

    /**
     * With the system menu open, steps its cursor to entry and chooses it. The cursor is read, not
     * counted, because starting a track can hold a frame long enough to drop a key.
     */
    public static void chooseMenuEntry(int entry) throws Exception {
        while (getInt("GameScreen", "menuSelection") != entry) {
            key(DOWN);
        }
        key(FIRE);
    }

    /** Waits up to 10 s for a static int field to hold value; fails the test otherwise. */
    public static void waitFor(String cls, String name, int value) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (getInt(cls, name) != value) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(cls + "." + name + " is " + getInt(cls, name) + ", not " + value);
            }
            Thread.sleep(30);
        }
    }

    /** Walks the hero to the tile (tx, ty) with the arrow keys, around walls in its way. */
    public static void walkTo(int tx, int ty) throws Exception {
        Object hero = get("GameData", "hero");
        boolean xFirst = true;
        for (int i = 0; i < 300; i++) {
            int x = (Integer) of(hero, "pixelX");
            int y = (Integer) of(hero, "pixelY");
            int dx = x - (tx * 16 + 8);
            int dy = y - (ty * 16 + 14);
            if (Math.abs(dx) <= 2 && Math.abs(dy) <= 2) {
                return;
            }
            boolean alongX = Math.abs(dy) <= 2 || (xFirst && Math.abs(dx) > 2);
            hold(alongX ? (dx < 0 ? RIGHT : LEFT) : (dy < 0 ? DOWN : UP), 60);
            if (x == (Integer) of(hero, "pixelX") && y == (Integer) of(hero, "pixelY")) {
                xFirst = !xFirst;
                if (Math.abs(dx) <= 2 || Math.abs(dy) <= 2) {
                    hold(Math.abs(dx) <= 2 ? RIGHT : DOWN, 300);
                }
            }
        }
        throw new AssertionError("could not reach tile " + tx + "," + ty);
    }

    /** A new game, unlocked by the test's own call, on its first map with encounters off. */
    public static void newGame() throws Exception {
        start();
        key(RSOFT);
        waitFor("GameScreen", "gameState", 4);
        Thread.sleep(1200);
        unlock();
        key(FIRE);
        waitFor("GameScreen", "gameState", 5);
        waitFor("GameScreen", "gameState", 7);
        set("GameScreen", "encounterEnabled", false);
    }

    /** Unlocks the purchase check by the test's own call, as a completed payment would. */
    public static void unlock() throws Exception {
        Object pay = call("SmsPayManager", "getInstance");
        Field state = pay.getClass().getDeclaredField("payState");
        state.set(pay, (byte) 1);
        callOn(pay, "onPayResult", true);
    }
}
