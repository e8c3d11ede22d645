package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator without a window, as the emulator does: through its own
 * class loader, which rewrites the game's classes and sends their resource reads to the jar. The
 * game's classes are therefore reached by reflection.
 */
public final class Phone {
    public static final int SOFT_LEFT = -6;
    public static final int SOFT_RIGHT = -7;

    private final Object canvas;
    private final Class<?> canvasClass;

    private Phone(Object canvas) {
        this.canvas = canvas;
        this.canvasClass = canvas.getClass();
    }

    public static Phone start() throws Exception {
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] { "--device", "org/microemu/device/large/device.xml", "midlet.AppMid" });
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        if (midlet == null || midlet == before) {
            throw new IllegalStateException("the MIDlet did not start");
        }
        Display display = Display.getDisplay(midlet);
        long end = System.currentTimeMillis() + 10000;
        while (display.getCurrent() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return new Phone(display.getCurrent());
    }

    /** A static or instance field of the game class with that simple name. */
    public Object get(String className, String field) throws Exception {
        Field f = gameClass(className).getDeclaredField(field);
        f.setAccessible(true);
        return f.get(className.equals("MainGameCanvas") ? canvas : null);
    }

    /** An instance field of a singleton reached through the class's getInstance(). */
    public Object single(String className, String field) throws Exception {
        Class<?> c = gameClass(className);
        Object instance = c.getMethod("getInstance").invoke(null);
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(instance);
    }

    public Object get(String field) throws Exception {
        return get("MainGameCanvas", field);
    }

    /** A field of the object that the canvas holds in its own field of that name. */
    public Object get(String holder, String className, String field) throws Exception {
        Field f = gameClass(className).getDeclaredField(field);
        f.setAccessible(true);
        return f.get(get(holder));
    }

    public void set(String field, Object value) throws Exception {
        set(canvas, field, value);
    }

    /** A field of a game object, declared by its class or a superclass. */
    public static Object field(Object target, String name) throws Exception {
        Field f = findField(target.getClass(), name);
        return f.get(target);
    }

    public static void set(Object target, String name, Object value) throws Exception {
        findField(target.getClass(), name).set(target, value);
    }

    private static Field findField(Class<?> c, String name) throws NoSuchFieldException {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // declared higher up
            }
        }
        throw new NoSuchFieldException(name);
    }

    public static int intField(Object target, String name) throws Exception {
        return ((Number) field(target, name)).intValue();
    }

    /** Calls a method of a game object, declared by its class or a superclass, by name. */
    public static Object call(Object target, String name, Object... args) throws Exception {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    public Object canvas() {
        return canvas;
    }

    /** The story counters, live. */
    public int[] steps() throws Exception {
        return (int[]) get("progressSteps");
    }

    /**
     * A new game moved to a stage outside the story, after the opening and past the chapter's
     * steps that change it (or at the given chapter step), with the loading screen gone; the
     * loop runs it. Returns the map.
     */
    public static Object playStage(Phone phone, int stage, int chapterStep) throws Exception {
        phone.set("state", 99);
        phone.ticks(2);
        phone.set("storyMode", false);
        phone.steps()[0] = 209;
        phone.steps()[1] = chapterStep;
        Object map = phone.get("map");
        call(map, "loadStage", stage);
        set(phone.gameClass("LoadingScreen").getMethod("getInstance").invoke(null), "started", false);
        phone.set("state", 2);
        return map;
    }

    /** The first monster of that class on the stage. */
    public Object monster(Object map, String className) throws Exception {
        for (Object m : (java.util.Vector<?>) field(map, "monsters")) {
            if (m.getClass().getSimpleName().equals(className)) {
                return m;
            }
        }
        return null;
    }

    /** From the main menu into a new game, once the first stage has loaded. */
    public static Phone startNewGame() throws Exception {
        final Phone phone = startAtMenu();
        phone.key('5');
        phone.waitFor(() -> phone.state() == 2 && phone.get("map") != null);
        return phone;
    }

    public int state() throws Exception {
        return ((Integer) get("state")).intValue();
    }

    public Class<?> gameClass(String name) throws ClassNotFoundException {
        return Class.forName("unnamed." + name, true, canvasClass.getClassLoader());
    }

    public void press(int keyCode) throws Exception {
        call("keyPressed", keyCode);
    }

    public void release(int keyCode) throws Exception {
        call("keyReleased", keyCode);
    }

    /**
     * A tap, pressed between two ticks of the game's loop (the tick under way may have begun
     * before the test changed the game), held for one tick and let go.
     */
    public void key(int keyCode) throws Exception {
        frame();
        press(keyCode);
        tick();
        release(keyCode);
        frame();
    }

    /** Waits for the loop to finish the tick under way and one more. */
    public void tick() throws Exception {
        frame();
        frame();
    }

    private void frame() throws Exception {
        final Object frame = get("animFrame");
        waitFor(() -> !get("animFrame").equals(frame));
    }

    /** From a first start to the main menu, music off. */
    public static Phone startAtMenu() throws Exception {
        final Phone phone = start();
        phone.waitFor(() -> phone.state() == 5 || phone.state() == 1);
        if (phone.state() == 5) {
            phone.key(SOFT_RIGHT);
        }
        phone.waitFor(() -> phone.state() == 1 && phone.get("menu", "MenuScreen", "phase").equals((byte) 2));
        // The intro clears the keys as it ends.
        phone.ticks(2);
        phone.key('5');
        phone.waitFor(() -> phone.menuScreen() == 0);
        return phone;
    }

    public int menuScreen() throws Exception {
        return ((Byte) get("menu", "MenuScreen", "screen")).intValue();
    }

    public void ticks(int count) throws InterruptedException {
        Thread.sleep(count * 100L);
    }

    /** Waits up to ten seconds for the expression to hold. */
    public void waitFor(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Makes a change between ticks: the loop is held in a state that does nothing until the
     * change is made, so no update of the game's own runs halfway through it.
     */
    public void hold(Change change) throws Exception {
        Object was = get("state");
        set("state", 99);
        tick();
        change.make();
        set("state", was);
    }

    public interface Change {
        void make() throws Exception;
    }

    private void call(String name, int keyCode) throws Exception {
        Method m = canvasClass.getDeclaredMethod(name, int.class);
        m.setAccessible(true);
        m.invoke(canvas, keyCode);
    }
}
