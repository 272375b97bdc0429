/*
 * Drives the game inside the emulator. The launch helpers walk from start-up to the main menu or
 * into play, and the key helpers wait on the game's pendingKey and keyHeld fields so each key is
 * seen before the next. The wait helpers poll game fields or GameCanvas.frameCount with timeouts.
 * The reflection helpers get, num, set and call find fields and methods up the superclass chain,
 * since the game's types are not visible to the tests' loader.
 */
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator's Headless phone, through its own MIDlet class loader. The
 * game's classes come from that loader, so the tests reach them by reflection.
 */
public final class Phone
{
    /**
     * Game keys are negative codes as the emulator passes them; star and pound are their character
     * codes.
     */
    public static final int KEY_UP = -1, KEY_DOWN = -2, KEY_LEFT = -3, KEY_RIGHT = -4, KEY_FIRE = -5,
            SOFT_LEFT = -6, SOFT_RIGHT = -7, KEY_STAR = '*', KEY_POUND = '#';

    public final Object game;

    private Phone(Object game)
    {
        this.game = game;
    }

    /** Starts MainMidlet and waits for its canvas; the splash is cut short once it is up. */
    public static Phone launch() throws Exception
    {
        return launch("memory");
    }

    /** Starts MainMidlet with record stores in memory or in files, as rms names them. */
    public static Phone launch(String rms) throws Exception
    {
        // Polls up to 20 seconds for the current displayable, matching its class by name because
        // GameCanvas comes from the MIDlet's own loader.
        Headless.main(new String[] {"--rms", rms, "MainMidlet"});
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end)
        {
            Object current = display().getCurrent();
            if (current != null && current.getClass().getName().equals("GameCanvas"))
            {
                Phone phone = new Phone(current);
                phone.set("splashDelay", 10);
                return phone;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("the game's canvas was not shown");
    }

    /** Launches and goes through the splash and the title to the main menu. */
    public static Phone toMainMenu() throws Exception
    {
        Phone phone = launch();
        // Fire on the title (state 7) moves to the main menu (state 8).
        phone.waitFor("state", 7);
        phone.press(KEY_FIRE);
        phone.waitFor("state", 8);
        return phone;
    }

    /** Launches and starts a new game: stage 1 in play. */
    public static Phone toPlay() throws Exception
    {
        Phone phone = toMainMenu();
        phone.press(KEY_FIRE);
        phone.waitFor("state", 4);
        phone.press(KEY_FIRE);
        phone.waitFor("state", 1);
        return phone;
    }

    public interface Check
    {
        boolean holds() throws Exception;
    }

    /** Waits, frame by frame, until a check holds. */
    public void waitUntil(String what, Check check) throws Exception
    {
        // Polls every 10 ms for up to 30 seconds, then fails with the check's description.
        long end = System.currentTimeMillis() + 30000;
        while (!check.holds())
        {
            if (System.currentTimeMillis() > end) throw new AssertionError("never: " + what);
            Thread.sleep(10);
        }
    }

    public static DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Paints the current screen onto an offscreen image, as the phone's display would. */
    public Image paint()
    {
        // 176x204 is the screen size the tests assume for this phone.
        Image image = Image.createImage(176, 204);
        display().paint(image.getGraphics());
        return image;
    }

    /** Presses a key and releases it once the game has taken it (or after a second). */
    public void press(int keyCode) throws Exception
    {
        down(keyCode);
        long end = System.currentTimeMillis() + 1000;
        while (num("pendingKey") != -1 && System.currentTimeMillis() < end) Thread.sleep(5);
        up(keyCode);
    }

    /** Holds a key down for some frames of the game's loop. */
    public void hold(int keyCode, int frames) throws Exception
    {
        down(keyCode);
        frames(frames);
        up(keyCode);
    }

    // The emulator hands key events to the canvas on its own thread: each waits until it has.
    public void down(int keyCode) throws Exception
    {
        display().keyPressed(keyCode);
        // Waits until the canvas has registered the press; up waits for the release the same way.
        waitFor("keyHeld", 1);
    }

    public void up(int keyCode) throws Exception
    {
        display().keyReleased(keyCode);
        waitFor("keyHeld", 0);
    }

    /** A static field of one of the game's classes. */
    public Object statics(String className, String name) throws Exception
    {
        // Loads the class through the game's loader so the static read is the game's copy, not a
        // second one.
        return field(game.getClass().getClassLoader().loadClass(className), name).get(null);
    }

    public long frameCount() throws Exception
    {
        return ((Number) statics("GameCanvas", "frameCount")).longValue();
    }

    /** Waits for the game's loop to run some frames. */
    public void frames(int n) throws Exception
    {
        long target = frameCount() + n;
        // Allows one second per frame plus five seconds before reporting a stopped loop.
        long end = System.currentTimeMillis() + 1000L * n + 5000;
        while (frameCount() < target)
        {
            if (System.currentTimeMillis() > end) throw new AssertionError("the game loop stopped");
            Thread.sleep(5);
        }
    }

    /** Waits until a number field of the game holds a value. */
    public void waitFor(String name, long value) throws Exception
    {
        long end = System.currentTimeMillis() + 30000;
        while (num(name) != value)
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError(name + " stayed " + num(name) + ", expected " + value);
            Thread.sleep(10);
        }
    }

    /** Stops a unit where it stands (no target, no order) and puts its centre on a point. */
    public void calm(Object unit, int centreX, int centreY) throws Exception
    {
        set(unit, "targetUnit", -1);
        set(unit, "pendingAction", -1);
        set(unit, "actionPending", false);
        set(unit, "action", 2);
        // Cleared orders and the set action are written before the unit is moved.
        place(unit, centreX, centreY);
    }

    /**
     * posX and posY are the top-left corner, so the centre is converted with integer halving:
     * width 16 and centre 100 give posX 92.
     */
    public void place(Object unit, int centreX, int centreY) throws Exception
    {
        set(unit, "posX", centreX - (int) num(unit, "width") / 2);
        set(unit, "posY", centreY - (int) num(unit, "height") / 2);
    }

    public long cx(Object unit) throws Exception
    {
        return num(unit, "posX") + num(unit, "width") / 2;
    }

    public long cy(Object unit) throws Exception
    {
        return num(unit, "posY") + num(unit, "height") / 2;
    }

    /** Puts the cursor's hot spot on a map point. */
    public void cursorOn(long x, long y) throws Exception
    {
        Object cursor = get("cursor");
        set(cursor, "x", (int) (x - num("mapOffsetX") - 5));
        set(cursor, "y", (int) (y - num("mapOffsetY") - 5));
    }

    /** Presses a key until a number field of the game holds a value, at most ten times. */
    public void pressUntil(int keyCode, String name, long value) throws Exception
    {
        // Stops pressing as soon as the value holds.
        for (int i = 0; i < 10 && num(name) != value; i++) press(keyCode);
        waitFor(name, value);
    }

    public Object get(String name) throws Exception
    {
        return get(game, name);
    }

    public long num(String name) throws Exception
    {
        return num(game, name);
    }

    public void set(String name, Object value) throws Exception
    {
        set(game, name, value);
    }

    public Object call(String name, Object... args) throws Exception
    {
        return call(game, name, args);
    }

    public Object unit(String array, int i) throws Exception
    {
        return Array.get(get(array), i);
    }

    public int count(String array) throws Exception
    {
        return Array.getLength(get(array));
    }

    public static Object get(Object target, String name) throws Exception
    {
        return field(target.getClass(), name).get(target);
    }

    public static long num(Object target, String name) throws Exception
    {
        Object v = get(target, name);
        // Booleans read as 1 and 0, so waitFor and num work on flags too.
        return v instanceof Boolean ? (((Boolean) v) ? 1 : 0) : ((Number) v).longValue();
    }

    public static void set(Object target, String name, Object value) throws Exception
    {
        Field f = field(target.getClass(), name);
        Class<?> t = f.getType();
        // Boxed numbers are narrowed or widened to the field's primitive type, because Field.set
        // does not narrow an Integer into a byte or short field.
        if (value instanceof Number)
        {
            Number n = (Number) value;
            if (t == byte.class) value = n.byteValue();
            else if (t == short.class) value = n.shortValue();
            else if (t == int.class) value = n.intValue();
            else if (t == long.class) value = n.longValue();
        }
        f.set(target, value);
    }

    /** Calls a method of the game by name, matching on the argument count. */
    public static Object call(Object target, String name, Object... args) throws Exception
    {
        // Matching ignores parameter types, so among overloads with the same argument count the
        // first one found is used.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass())
        {
            for (Method m : c.getDeclaredMethods())
            {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length)
                {
                    m.setAccessible(true);
                    Class<?>[] types = m.getParameterTypes();
                    for (int i = 0; i < args.length; i++)
                    {
                        // Only byte parameters are narrowed; other arguments must already box to
                        // the parameter's type.
                        if (types[i] == byte.class && args[i] instanceof Number) args[i] = ((Number) args[i]).byteValue();
                    }
                    return m.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException
    {
        // Walks superclasses so inherited private fields are found, and makes each found field
        // accessible.
        for (; c != null; c = c.getSuperclass())
        {
            try
            {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            }
            catch (NoSuchFieldException e)
            {
            }
        }
        throw new NoSuchFieldException(name);
    }
}
