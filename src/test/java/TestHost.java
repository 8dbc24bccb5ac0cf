import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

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

/**
 * Sets MicroEmulator's device up without a window (as its Headless start does), with the project's
 * 132x176 device and a record store in memory: setUp() for tests of static code (Image, RecordStore),
 * start() to run the MIDlet itself as the phone does, its classes loaded by MicroEmulator.
 */
public class TestHost {
    static Common emulator;
    static ClassLoader game;

    public static void setUp() {
        init(null);
    }

    /** Starts GloftTRMA in MicroEmulator; the test then reads and drives the game by reflection. */
    public static void start() throws Exception {
        init("GloftTRMA");
        emulator.initMIDlet(true);
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == null; i++) {
            Thread.sleep(50);
        }
        game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    static synchronized void init(String midlet) {
        if (emulator != null) {
            return;
        }
        EmulatorContext context = new EmulatorContext() {
            DisplayComponent displayComponent = new NoUiDisplayComponent();
            InputMethod inputMethod = new J2SEInputMethod();
            DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            public InputStream getResourceAsStream(String name) { return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        emulator = new Common(context);
        List<String> params = new ArrayList<String>();
        params.add("--rms");
        params.add("memory");
        if (midlet != null) {
            params.add("--propertiesjad");
            params.add("src/main/jad/game.jad");
            params.add(midlet);
        }
        emulator.initParams(params, new DeviceEntry("132x176", null, "device/device.xml", true, false), J2SEDevice.class);
    }

    /** A static field of the running game's class. */
    static Object get(String type, String name) throws Exception {
        Field f = game.loadClass(type).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static int getInt(String name) throws Exception {
        return ((Integer) get("GameCanvas", name)).intValue();
    }

    /** Presses and releases a phone key (a key code of device/device.xml), a few frames apart. */
    static void press(int keyCode) throws Exception {
        Object canvas = get("GameCanvas", "instance");
        Class c = game.loadClass("GameCanvas");
        Method down = c.getDeclaredMethod("keyPressed", new Class[] {int.class});
        Method up = c.getDeclaredMethod("keyReleased", new Class[] {int.class});
        down.setAccessible(true);
        up.setAccessible(true);
        down.invoke(canvas, new Object[] {Integer.valueOf(keyCode)});
        Thread.sleep(150);
        up.invoke(canvas, new Object[] {Integer.valueOf(keyCode)});
        Thread.sleep(150);
    }

    /** Waits up to ten seconds for a static int field of GameCanvas to take a value. */
    static boolean waitFor(String name, int value) throws Exception {
        for (int i = 0; i < 200; i++) {
            if (getInt(name) == value) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }
}
