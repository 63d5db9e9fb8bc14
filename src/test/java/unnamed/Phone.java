/*
 * Boots the game inside MicroEmulator's headless phone once per JVM and hands the same game object
 * to every caller, so the test classes share one running game and its record store. Keys are sent
 * through the emulator's display access as a press and a release, with pauses counted in frames.
 * Waits poll the game's state until a deadline. Fields and methods are reached by name through
 * reflection, walking up superclasses, because the game's classes come from the MIDlet's own class
 * loader and its objects cannot be cast to the classes the tests compile against.
 */
package unnamed;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the game on MicroEmulator's headless phone through its MIDlet class loader, as a phone
// does, and presses the phone's keys; the game's own objects are read by reflection.
public final class Phone
{
    /**
     * Key codes the emulated phone reports for its arrow, fire and two soft keys.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /**
     * Milliseconds counted as one game frame; key holds and short waits are measured in it.
     */
    public static final int FRAME = 62;

    public static MIDlet midlet;
    public static Object game;
    public static final List<Integer> statesSeen = new ArrayList<Integer>();

    // Boots the game and skips the logo and the title with a key that does nothing else.
    public static synchronized Object start() throws Exception
    {
        // The first caller boots the phone; later callers, including other test classes, get the
        // same running game.
        if(game != null)
            return game;
        Headless.main(new String[] {"Container.GameMIDlet"});
        midlet = MIDletBridge.getCurrentMIDlet();
        // game is a public static field of the MIDlet class. It is read by reflection because that
        // class belongs to the MIDlet's loader.
        game = midlet.getClass().getField("game").get(null);
        long end = System.currentTimeMillis() + 30000;
        int last = -1;
        // Polls the state every 5 ms for up to 30 s and logs each new state once; the loop ends
        // when the main menu (1) appears.
        while(last != 1 && System.currentTimeMillis() < end)
        {
            int state = getInt(game, "state");
            if(state != last)
            {
                statesSeen.add(state);
                // The '0' key is sent only on entering the logo (112) or the title (115), to move
                // past them without choosing a menu item.
                if(state == 112 || state == 115)
                    key('0');
            }
            last = state;
            Thread.sleep(5);
        }
        // Fails with a timeout if the 30 s ran out before the main menu came up.
        waitState(1);
        return game;
    }

    // From the main menu: Play, the first level, its two opening dialogs closed.
    public static void playLevelZero() throws Exception
    {
        key(FIRE);
        waitState(110);
        key(FIRE);
        until("dialog 16", () -> getInt(game, "state") == 120 && getInt(game, "dialogNumber") == 16);
        key(SOFT_RIGHT);
        until("dialog 10", () -> getInt(game, "state") == 120 && getInt(game, "dialogNumber") == 10);
        key(SOFT_RIGHT);
        waitState(2);
    }

    public static void key(int code) throws Exception
    {
        hold(code, 3);
    }

    public static void hold(int code, int frames) throws Exception
    {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        Thread.sleep((long)FRAME * frames);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        // A frame of rest after the release makes two presses in a row reach the game as two
        // separate keys.
        Thread.sleep(FRAME);
    }

    public static void until(String what, Callable<Boolean> condition) throws Exception
    {
        long end = System.currentTimeMillis() + 15000;
        // Checks again every 10 ms and fails after 15 s, naming what it waited for.
        while(!condition.call())
        {
            if(System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(10);
        }
    }

    public static void waitState(final int state) throws Exception
    {
        until("state " + state, () -> getInt(game, "state") == state);
    }

    public static Object get(Object o, String name) throws Exception
    {
        return field(o.getClass(), name).get(o);
    }

    public static int getInt(Object o, String name) throws Exception
    {
        return ((Number)get(o, name)).intValue();
    }

    public static void set(Object o, String name, Object value) throws Exception
    {
        field(o.getClass(), name).set(o, value);
    }

    public static Object call(Object o, String name, Object... args) throws Exception
    {
        // Takes the first declared method with that name and argument count, searching the class
        // and then its superclasses. Overloads with the same count are not told apart, and private
        // methods are opened with setAccessible.
        for(Class c = o.getClass(); c != null; c = c.getSuperclass())
            for(Method m : c.getDeclaredMethods())
                if(m.getName().equals(name) && m.getParameterTypes().length == args.length)
                {
                    m.setAccessible(true);
                    return m.invoke(o, args);
                }
        throw new NoSuchMethodException(name);
    }

    // An object of the game's own class, made in the game's class loader.
    public static Object make(String name, Object... args) throws Exception
    {
        // The class is loaded by name from the game's class loader, so the object can be passed to
        // the game's own methods. The first public constructor with the right number of arguments
        // is used.
        Class c = game.getClass().getClassLoader().loadClass("unnamed." + name);
        for(Constructor k : c.getConstructors())
            if(k.getParameterTypes().length == args.length)
                return k.newInstance(args);
        throw new NoSuchMethodException(name);
    }

    private static Field field(Class c, String name) throws NoSuchFieldException
    {
        // Searching declared fields up the class chain finds fields kept on Sprite through a hero
        // or enemy object.
        for(; c != null; c = c.getSuperclass())
            try
            {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            }
            catch(NoSuchFieldException e) { }
        throw new NoSuchFieldException(name);
    }
}
