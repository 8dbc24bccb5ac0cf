import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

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

/**
 * Sets MicroEmulator's device up without a window (as its Headless start does), with the project's
 * 132x176 device and a record store in memory: setUp() for tests of static code (Image, RecordStore),
 * start() to run the MIDlet itself as the phone does, its classes loaded by MicroEmulator.
 */
public class TestHost {
    /**
     * Set by the first init() call; later calls return at once, so the first call's parameters
     * hold for the whole JVM.
     */
    static Common emulator;
    /**
     * Null until start(); loader() then falls back to the test's own class loader.
     */
    static ClassLoader game;
    /** The last URL the game handed to platformRequest. */
    static String request;

    public static void setUp() {
        init(null);
    }

    /** Starts GloftTRMA in MicroEmulator; the test then reads and drives the game by reflection. */
    public static void start() throws Exception {
        init("GloftTRMA");
        emulator.initMIDlet(true);
        // Waits up to 100 × 50 ms = 5 s. If no MIDlet appears, the next line throws a
        // NullPointerException.
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == null; i++) {
            Thread.sleep(50);
        }
        // The game's classes come from MicroEmulator's loader. Their statics are separate from the
        // test's copies, so they can only be reached by reflection through this loader.
        game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    static synchronized void init(String midlet) {
        if (emulator != null) {
            return;
        }
        EmulatorContext context = new EmulatorContext() {
            // No window is opened.
            DisplayComponent displayComponent = new NoUiDisplayComponent();
            InputMethod inputMethod = new J2SEInputMethod();
            DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            // Resources come from the running MIDlet's class, so they need start() first.
            public InputStream getResourceAsStream(String name) { return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name); }
            // Records the URL and reports that the request was not handled.
            public boolean platformRequest(String url) { request = url; return false; }
        };
        emulator = new Common(context);
        List<String> params = new ArrayList<String>();
        // Record stores live in memory, so nothing survives the JVM.
        params.add("--rms");
        params.add("memory");
        if (midlet != null) {
            // The JAD properties and the MIDlet class are added only when the game itself runs.
            params.add("--propertiesjad");
            params.add("src/main/jad/game.jad");
            params.add(midlet);
        }
        emulator.initParams(params, new DeviceEntry("132x176", null, "device/device.xml", true, false), J2SEDevice.class);
    }

    /** A static field of the running game's class. */
    static Object get(String type, String name) throws Exception {
        Field f = loader().loadClass(type).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static int getInt(String name) throws Exception {
        // The cast works for int fields only; a long such as elapsedMillis needs PlayHost.millis.
        return ((Integer) get("GameCanvas", name)).intValue();
    }

    static boolean is(String name) throws Exception {
        return ((Boolean) get("GameCanvas", name)).booleanValue();
    }

    /** Sets a static field of the game's class (or, after setUp() alone, of the test's own copy). */
    static void set(String type, String name, Object value) throws Exception {
        Field f = loader().loadClass(type).getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Calls a method of GameCanvas, private ones too (on the running canvas, if any). */
    static Object call(String name, Class[] types, Object[] args) throws Exception {
        Method m = loader().loadClass("GameCanvas").getDeclaredMethod(name, types);
        m.setAccessible(true);
        // Static methods ignore the receiver. Instance methods need start(), so that instance is
        // set.
        return m.invoke(game == null ? null : get("GameCanvas", "instance"), args);
    }

    static ClassLoader loader() {
        return game != null ? game : TestHost.class.getClassLoader();
    }

    /** The game's save: the first record of record store "m", or null. */
    static byte[] record() throws Exception {
        // Opens with create set, so a missing store is made empty and null is returned.
        RecordStore store = RecordStore.openRecordStore("m", true);
        RecordEnumeration e = store.enumerateRecords(null, null, false);
        byte[] data = e.hasNextElement() ? store.getRecord(e.nextRecordId()) : null;
        store.closeRecordStore();
        return data;
    }

    /** Whether the game's MIDlet has ended (notifyDestroyed). */
    static boolean ended() throws Exception {
        // Reads MIDlet's private "destroyed" flag; getDeclaredField throws if the field is absent.
        Field f = MIDlet.class.getDeclaredField("destroyed");
        f.setAccessible(true);
        return f.getBoolean(get("GloftTRMA", "instance"));
    }

    /** Paints the game's screen into an image as the phone does, on its event thread between two frames. */
    static Image paint() throws Exception {
        final Image image = Image.createImage(132, 176);
        final DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // callSerially runs the paint on the event thread between frames. The 200 ms sleep is the
        // only wait for it to finish.
        display.getDisplay().callSerially(new Runnable() {
            public void run() {
                display.paint(image.getGraphics());
            }
        });
        Thread.sleep(200);
        return image;
    }

    /** Presses the keys one after another. */
    static void keys(int[] keyCodes) throws Exception {
        for (int i = 0; i < keyCodes.length; i++) {
            press(keyCodes[i]);
        }
    }

    /** From the start: the sound prompt answered with the given key, the title picture, then the main menu. */
    static void toMainMenu(int answer) throws Exception {
        start();
        waitFor("screenState", 13);
        // answer is the key for the sound prompt; 26 then passes the title picture.
        press(answer);
        waitFor("hudTick", 5);
        press(26);
        waitFor("hudTick", 0);
    }

    /** Presses and releases a phone key (a key code of device/device.xml), a few frames apart, as MicroEmulator's keypad does. */
    static void press(int keyCode) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        // The key is held 150 ms and followed by 150 ms, so a game that polls keys each frame sees
        // both edges.
        Thread.sleep(150);
        display.keyReleased(keyCode);
        Thread.sleep(150);
    }

    /** Waits up to ten seconds for a static int field of GameCanvas to take a value. */
    static boolean waitFor(String name, int value) throws Exception {
        // 200 × 50 ms = 10 s.
        for (int i = 0; i < 200; i++) {
            if (getInt(name) == value) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }
}
