/*
 * Boots the game's MIDlet inside MicroEmulator with no window and gives the test classes a small
 * toolkit: key and pointer input, frame waits, polling for conditions, reflection on private
 * members and a read-back of the painted LCD. start must run first, because every other helper
 * reads the context and display it stores. start builds an emulator context from no-UI and J2SE
 * device parts, passes a command line to Common, launches the MIDlet and polls until the
 * GameEngine canvas is current. key, tap and frames send input through the display, then wait
 * until its event queue has drained, so the caller sees the state after the game has handled the
 * input.
 */
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/** Test harness: runs GameMIDlet in-process on MicroEmulator, as its Headless launcher does. */
final class Emu {
    /**
     * Set by start; screen reads the display component from it.
     */
    static EmulatorContext context;
    /**
     * Null until start sees the GameEngine canvas become current. It also marks the game as
     * started, so after a timed-out wait the next start builds a context again.
     */
    static DisplayAccess display;

    /** The emulator's device, counting the vibrations the game asks for. */
    public static class Device extends J2SEDevice {
        /**
         * Static, so it can be read without a handle on the device instance the emulator creates.
         */
        static int vibrations;

        /**
         * Counts before delegating, so every request counts whatever the superclass returns.
         */
        public boolean vibrate(int duration) {
            vibrations++;
            return super.vibrate(duration);
        }
    }

    /** Starts the game once per JVM (Surefire forks a JVM per test class) and waits for its canvas. */
    static synchronized GameMIDlet start() throws Exception {
        if (display == null) {
            // Each part is created once with the context and the same instance is returned on
            // every call.
            context = new EmulatorContext() {
                final DisplayComponent component = new NoUiDisplayComponent();
                final InputMethod input = new J2SEInputMethod();
                final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
                final FontManager fonts = new J2SEFontManager();

                public DisplayComponent getDisplayComponent() { return component; }
                public InputMethod getDeviceInputMethod() { return input; }
                public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
                public FontManager getDeviceFontManager() { return fonts; }
                // Resources resolve through the class of whichever MIDlet is current at call time.
                public java.io.InputStream getResourceAsStream(String name) {
                    return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
                }
                // Turns down every platform request.
                public boolean platformRequest(String url) { return false; }
            };
            // The arguments select memory record stores, the system class loader and GameMIDlet as
            // the class to run; the device entry points at the default device XML and at Device so
            // that vibrations are counted.
            Common common = new Common(context);
            common.initParams(new java.util.ArrayList<>(Arrays.asList("--rms", "memory", "--appclassloader", "system", "--logCallLocation", "false", "GameMIDlet")),
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), Device.class);
            common.initMIDlet(true);
            // Polls every 10 ms for up to 10 s. On timeout display stays null and the MIDlet is
            // still returned.
            long end = System.currentTimeMillis() + 10000;
            while (System.currentTimeMillis() < end) {
                // The display access can be null while the MIDlet is still starting, hence the
                // null check.
                DisplayAccess d = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
                if (d != null && d.getCurrent() instanceof GameEngine) {
                    display = d;
                    break;
                }
                Thread.sleep(10);
            }
        }
        // Later calls skip setup and return the current MIDlet.
        return (GameMIDlet) MIDletBridge.getCurrentMIDlet();
    }

    /** A key press and release, through the display's event thread like a real key. */
    static void key(int code) throws Exception {
        // The 40 ms gap keeps press and release apart; frames(2) then lets about two frames run
        // before returning.
        display.keyPressed(code);
        Thread.sleep(40);
        display.keyReleased(code);
        frames(2);
    }

    /**
     * Same pattern as key, with press and release at one canvas point.
     */
    static void tap(int x, int y) throws Exception {
        display.pointerPressed(x, y);
        Thread.sleep(40);
        display.pointerReleased(x, y);
        frames(2);
    }

    /** Waits about n frames of the 66 ms loop, then for the event queue to drain. */
    static void frames(int n) throws Exception {
        // For n = 2 this sleeps 140 ms, just over two 66 ms frames.
        Thread.sleep(70L * n);
        // The runnable is queued behind any pending events, so the latch opens only once they are
        // handled. After 5 s the await gives up and its result is ignored.
        final CountDownLatch done = new CountDownLatch(1);
        display.getDisplay().callSerially(new Runnable() {
            public void run() {
                done.countDown();
            }
        });
        done.await(5, TimeUnit.SECONDS);
    }

    /**
     * A boolean check allowed to throw, so lambdas can call the reflective helpers directly.
     */
    interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Polls every 20 ms and checks once more after the deadline, so a condition that turns true at
     * the very end still counts. It returns false rather than failing, which leaves the assertion
     * to the caller.
     */
    static boolean waitFor(Condition c, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (c.holds()) {
                return true;
            }
            Thread.sleep(20);
        }
        return c.holds();
    }

    /** Waits until no scene change, transition or loading bar is under way, and returns the scene. */
    static Screen settled() throws Exception {
        // Reads four private statics of GameEngine. The waitFor result is ignored, so after 15 s
        // the current scene is returned whatever its state.
        waitFor(() -> (Byte) field(GameEngine.class, null, "currentState") == 0 && (Byte) field(GameEngine.class, null, "nextState") == -1
                && !(Boolean) field(GameEngine.class, null, "transitioning") && !(Boolean) field(GameEngine.class, null, "loading"), 15000);
        return scene();
    }

    /**
     * GameEngine's static scene field. It can change between calls as the engine switches scenes.
     */
    static Screen scene() throws Exception {
        return (Screen) field(GameEngine.class, null, "scene");
    }

    /**
     * Sees only fields declared by c itself; o is null for statics. Primitives come back boxed,
     * which is why callers cast to Byte, Boolean or Integer.
     */
    static Object field(Class<?> c, Object o, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Invokes a declared no-argument method, private ones included. An exception thrown inside it
     * arrives wrapped in InvocationTargetException.
     */
    static Object call(Class<?> c, Object o, String name) throws Exception {
        Method m = c.getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(o);
    }

    /** The LCD as last painted, or null before the first paint. */
    static BufferedImage screen() {
        J2SEMutableImage lcd = (J2SEMutableImage) context.getDisplayComponent().getDisplayImage();
        return lcd == null ? null : (BufferedImage) lcd.getImage();
    }

    /**
     * Throws ClassCastException if the current displayable is not a Canvas.
     */
    static Canvas canvas() {
        return (Canvas) display.getCurrent();
    }
}
