import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs XtwinsMIDlet in MicroEmulator without a window (RMS in memory) and presses its keys.
 * Test classes that extend it begin each test at the main menu.
 */
abstract class Phone {
    /**
     * Nokia codes for the soft keys and joystick. Digit, '*' and '#' keys use their character
     * codes, as in MIDP.
     */
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    @BeforeClass
    public static void startAtMainMenu() {
        // Starts the emulator once per class; each test then only returns to the main menu.
        toMainMenu();
    }

    @Before
    public void backToMainMenu() {
        mainMenu();
    }

    static void start() {
        // With the system class loader, the tests share the MIDlet's classes, so they can read and
        // set its static fields directly.
        Headless.main(new String[] {"--usesystemclassloader", "XtwinsMIDlet"});
        waitFor(() -> current() instanceof GameCanvas);
    }

    static void toMainMenu() {
        start();
        skipSplash();
    }

    /** Skips the splash with a key and waits for the main menu. */
    static void skipSplash() {
        press('5');
        waitFor(() -> "Main menu".equals(current().getTitle()));
    }

    /** Shows the main menu, as the game's own screens do when they leave. */
    static void mainMenu() {
        midlet().showMainMenu();
        waitFor(() -> current() == get(midlet(), "mainMenu"));
    }

    /** Starts the MIDlet again in the same emulator and RMS, as a new start of the phone's VM. */
    static void restart() {
        set(null, XtwinsMIDlet.class, "instance", null);
        // Static fields outlive the MIDlet in the shared class loader, so the old instance and
        // level are cleared before it starts again.
        GameCanvas.level = null;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitFor(() -> current() instanceof GameCanvas);
        skipSplash();
    }

    /** Chooses an entry of the current list with the joystick's Select. */
    static void choose(String entry) {
        List list = (List) current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(entry)) {
                list.setSelectedIndex(i, true);
                press(SELECT);
                // An entry that leaves the same list showing fails with a timeout.
                waitFor(() -> current() != list);
                return;
            }
        }
        throw new AssertionError("no entry " + entry);
    }

    /** Starts a new game from the main menu, confirming when a game is saved. */
    static GameCanvas newGame() {
        choose("New game");
        // With a saved game, New game first asks on a Form.
        if (current() instanceof Form) {
            command("Yes");
        }
        waitFor(() -> current() instanceof GameCanvas && canvas().state == 2);
        return canvas();
    }

    static void waitFor(BooleanSupplier condition) {
        // Polls for about 10 s (200 × 50 ms), then checks once more before failing.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            sleep(50);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out on " + current());
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        // Null while no MIDlet is running.
        return MIDletBridge.getMIDletAccess() == null ? null : display().getCurrent();
    }

    static XtwinsMIDlet midlet() {
        return (XtwinsMIDlet) MIDletBridge.getCurrentMIDlet();
    }

    static GameCanvas canvas() {
        return midlet().gameCanvas;
    }

    /** Presses and releases a key; the canvas handles it on its next frame. */
    static void press(int key) {
        DisplayAccess display = display();
        Displayable screen = display.getCurrent();
        display.keyPressed(key);
        sleep(100);
        // On a canvas, the key is kept down until a frame has taken it (pressed cleared) or the
        // screen has changed, so no press is lost.
        if (screen instanceof GameCanvas) {
            waitFor(() -> !GameCanvas.pressed || current() != screen);
        }
        display.keyReleased(key);
        sleep(60);
    }

    static void command(String label) {
        Displayable d = current();
        for (Command c : commands(d)) {
            if (c.getLabel().equals(label)) {
                display().commandAction(c, d);
                waitFor(() -> current() != d);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + d);
    }

    static Command[] commands(Displayable d) {
        try {
            // getCommands is not public on the emulator's Displayable.
            Method m = Displayable.class.getDeclaredMethod("getCommands");
            m.setAccessible(true);
            return ((Vector<?>) m.invoke(d)).toArray(new Command[0]);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Object get(Object owner, String name) {
        // getDeclaredField searches only the owner's own class, not its superclasses.
        return get(owner, owner.getClass(), name);
    }

    static Object get(Object owner, Class<?> type, String name) {
        try {
            // A static field is read with a null owner.
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object owner, Class<?> type, String name, Object value) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            f.set(owner, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
