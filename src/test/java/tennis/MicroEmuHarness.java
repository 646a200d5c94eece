package tennis;

// Test helper: runs the MIDlet jar in-process and headless, through MicroEmulator 2.0.4's own
// launcher and MIDlet class loader, on a 176x220 screen, with keys sent the way a real key is.

import java.io.*;
import java.lang.reflect.Field;
import java.util.*;
import java.util.concurrent.Callable;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import org.microemu.*;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.*;
import org.microemu.device.*;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.*;

/**
 * Only one instance can run at a time: a start resets MicroEmulator's static state.
 */
public final class MicroEmuHarness {
    private final EmulatorContext context;
    public final MIDlet midlet;

    private MicroEmuHarness(File jar, final File rmsDir) {
        context = new EmulatorContext() { // as org.microemu.app.Headless, but we keep a reference
            final DisplayComponent displayComponent = new NoUiDisplayComponent();
            final InputMethod inputMethod = new J2SEInputMethod();
            final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            final FontManager fontManager = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            public InputStream getResourceAsStream(String name) {
                // Resources load through the current MIDlet's class, so this works only once a
                // MIDlet is current.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) { return false; }
        };
        final Common common = new Common(context); // (re)sets the static MIDletBridge/Common state
        common.setRecordStoreManager(new FileRecordStoreManager() { // RMS in rmsDir/suite-<MIDlet-Name>/
            protected File getSuiteFolder() {
                // The suite name is read at each call, so it is the one set by initMIDlet; a
                // restart on the same rmsDir finds the same folder.
                return new File(rmsDir, "suite-" + common.getLauncher().getSuiteName());
            }
        });
        String skin = "org/microemu/device/default/device.xml";
        try { // a new device each start: the device (and its static context) outlive a Common
            common.setDevice(DeviceImpl.create(context, getClass().getClassLoader(), skin, J2SEDevice.class));
        } catch (IOException e) { throw new IllegalStateException(e); }
        // A normal (non-full-screen) Canvas gets 176x176 on the default skin: give it all 176x220.
        J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        // Set before initMIDlet, so the MIDlet's first Canvas already gets the full size.
        display.setDisplayRectangle(new Rectangle(0, 0, 176, 220));
        display.setDisplayPaintable(new Rectangle(0, 0, 176, 220));
        // The jar path must be the last argument, after the options.
        common.initParams(new ArrayList<String>(Arrays.asList("--logCallLocation", "false", jar.getAbsolutePath())),
                new DeviceEntry("Default device", null, skin, true, false), J2SEDevice.class);
        common.initMIDlet(true); // new MIDletClassLoader; constructor and startApp() run on this thread
        midlet = MIDletBridge.getCurrentMIDlet();
        // When the jar cannot start, MicroEmulator's Launcher becomes the current MIDlet instead.
        if (midlet == null || midlet instanceof org.microemu.app.launcher.Launcher)
            throw new IllegalStateException("MIDlet did not start: " + jar);
    }

    /** Starts the jar's MIDlet-1; RMS files go to rmsDir/suite-MIDlet-Name/. */
    public static MicroEmuHarness start(File jar, File rmsDir) { return new MicroEmuHarness(jar, rmsDir); }

    private J2SEInputMethod input() { return (J2SEInputMethod) context.getDeviceInputMethod(); }

    /** Press, hold, release, as a real key: keyCodes '0'..'9' = 48..57, UP -1, DOWN -2, LEFT -3, RIGHT -4,
     *  FIRE -5, left soft -6, right soft -7 (on a normal Canvas the soft keys fire its Commands). */
    public void press(int keyCode, long holdMs) throws InterruptedException {
        J2SEButton button = null;
        for (Enumeration e = DeviceFactory.getDevice().getButtons().elements(); e.hasMoreElements();) {
            J2SEButton b = (J2SEButton) e.nextElement();
            // The first button with this keyCode wins; with no match b is null.
            if (b.getKeyCode() == keyCode && button == null) button = b;
        }
        final J2SEButton b = button; // on the event thread, between two paints: a paint may re-lay the soft keys
        Display display = Display.getDisplay(midlet);
        // callSerially queues press and release on the event thread; holdMs is roughly the time
        // between them.
        display.callSerially(() -> input().buttonPressed(b, '\0'));
        Thread.sleep(holdMs);
        display.callSerially(() -> input().buttonReleased(b, '\0'));
        // Without this wait the next press could arrive before the MIDlet saw this release.
        Thread.sleep(80); // keyReleased reaches the MIDlet ~50 ms after the release
    }

    /** Number of Commands on the current Displayable (what the soft keys fire). */
    public int commands() {
        MIDletContext c = MIDletBridge.getMIDletContext(midlet); // removed once the MIDlet is destroyed
        // Gives 0 once there is no context, so waitFor keeps waiting rather than throwing.
        return c == null ? 0 : c.getMIDletAccess().getDisplayAccess().getCurrentUI().getCommandsUI().size();
    }

    /** A static field of a MIDlet class, as loaded by MicroEmulator's MIDletClassLoader. */
    public Object getStatic(String className, String field) throws Exception {
        // The MIDlet's loader is required: a copy of the class loaded elsewhere is a different
        // class with its own statics.
        Field f = Class.forName(className, true, midlet.getClass().getClassLoader()).getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    /** The running TennisCanvas's state arrays (live: writes reach the game). */
    public byte[] game() throws Exception { return (byte[]) getStatic("TennisCanvas", "game"); }
    public int[] ints() throws Exception { return (int[]) getStatic("TennisCanvas", "ints"); }

    /** game[i] of the running TennisCanvas. */
    public int game(int i) throws Exception { return game()[i]; }

    /** The state on top of the game's state stack, game[9 + game[8]]. */
    public int top() throws Exception { byte[] g = game(); return g == null ? -1 : g[9 + g[8]]; }

    /** The screen being shown, game[5]. */
    public int screen() throws Exception { return game(5); }

    /** True once the MIDlet has called notifyDestroyed(). */
    public boolean isDestroyed() throws Exception {
        Field f = MIDlet.class.getDeclaredField("destroyed");
        f.setAccessible(true);
        return f.getBoolean(midlet);
    }

    public static void waitUntil(Callable<Boolean> cond, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        // A null result counts as false; an exception or failed assertion inside cond ends the
        // wait at once.
        while (!Boolean.TRUE.equals(cond.call())) {
            // The deadline is checked only after a false result, every 1 ms.
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in " + timeoutMs + " ms");
            Thread.sleep(1);
        }
    }

    /** destroyApp(true) if still running, then kill every MIDlet thread (MicroEmulator only interrupts them). */
    @SuppressWarnings("deprecation")
    public void stop() throws Exception {
        MIDletContext c = MIDletBridge.getMIDletContext(midlet);
        // Skipped when the MIDlet is already gone.
        if (c != null && c.getMIDletAccess() != null) c.getMIDletAccess().destroyApp(true);
        Field t = J2SEInputMethod.class.getDeclaredField("keyReleasedDelayTimer");
        t.setAccessible(true);
        ((java.util.Timer) t.get(input())).cancel(); // else one non-daemon thread leaks per start
        for (Thread th : Thread.getAllStackTraces().keySet()) {
            if (!(th instanceof MIDletThread)) continue; // the game's Threads are rewritten to MIDletThread
            th.interrupt();
            // Each thread gets up to 500 ms to end after the interrupt before it is stopped.
            th.join(500);
            if (th.isAlive()) th.stop(); // JDK 17 only; JDK 20+ throws UnsupportedOperationException
        }
    }
}
