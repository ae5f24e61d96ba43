import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.log.Logger;

/**
 * Test phone: MicroEmulator without a window, booted once per JVM (128x128, memory RMS, the
 * README's jad). start() loads the real MIDlet GloftSTFO through the emulator's MIDlet class
 * loader, so every start has a fresh copy of Game's static state, and an empty RMS.
 * Game's fields are read by name through reflection. One frame is one paint (80 ms).
 *
 * <pre>
 *   Phone.start();                 // in @Before: first frame (boot step 0) painted
 *   Phone.until(() -> Phone.intField("gameState") == 2, 40);   // boot done (36 frames)
 *   Phone.press(Phone.LEFT_SOFT);  // key down + up, then 2 frames: the handler has run
 *   assertEquals(200, Phone.intField("gameState"));
 *   Phone.stop();                  // in @After; then assert Phone.errors is empty
 * </pre>
 */
public final class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, STAR = 42, POUND = 35;

    /** Log lines at warning level or with an exception, since the last start(). */
    public static final List<String> errors = new ArrayList<String>();

    private static Common common;
    private static MIDlet midlet;
    private static boolean destroyed;

    private Phone() {
    }

    private static synchronized void boot() {
        if (common != null) {
            return;
        }
        Logger.removeAllAppenders();
        Logger.addAppender(ev -> {
            // warnings and errors, less the emulator's note on every class newer than Java 1.4
            if ((ev.getLevel() >= 3 && !ev.getMessage().startsWith("Loading MIDlet class")) || ev.getThrowable() != null) {
                synchronized (errors) {
                    errors.add(ev.getMessage() + (ev.getThrowable() == null ? "" : ": " + ev.getThrowable()));
                }
                System.err.println("[phone] " + ev.getMessage());
                if (ev.getThrowable() != null) {
                    ev.getThrowable().printStackTrace();
                }
            }
        });
        EmulatorContext ctx = new EmulatorContext() {
            private final DisplayComponent component = new NoUiDisplayComponent();
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay display = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return component;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return display;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        common = new Common(ctx) {
            public void notifyDestroyed(MIDletContext c) {
                if (c != null && c.getMIDlet() == midlet) {
                    destroyed = true;
                }
                super.notifyDestroyed(c);
            }
        };
        // the same arguments as the README command (no window, memory RMS, no --quit)
        common.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--resizableDevice", "128", "128",
                "GloftSTFO", "--propertiesjad", "football.jad")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
    }

    /** Starts a fresh GloftSTFO (new class loader, empty RMS) and waits for its first frame. */
    public static void start() {
        boot();
        stop();
        MIDletBridge.getRecordStoreManager().deleteStores();
        synchronized (errors) {
            errors.clear();
        }
        destroyed = false;
        restart();
    }

    /** Starts GloftSTFO again (new class loader) on the record stores as they are. */
    public static void restart() {
        stop();
        common.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
        if (midlet == null || !midlet.getClass().getName().equals("GloftSTFO")) {
            throw new AssertionError("GloftSTFO did not start: " + midlet + " " + errors);
        }
        frames(1);
    }

    /** Ends the game's thread (isReady false) if it still runs; the MIDlet is destroyed. */
    public static void stop() {
        if (midlet == null) {
            return;
        }
        try {
            setField("isReady", Boolean.FALSE);
            long end = System.currentTimeMillis() + 3000;
            while (field("midlet") != null && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        midlet = null;
    }

    /** The running MIDlet (loaded by the emulator's MIDlet class loader). */
    public static MIDlet midlet() {
        return midlet;
    }

    /** True once the started MIDlet has called notifyDestroyed. */
    public static boolean destroyed() {
        return destroyed;
    }

    /** A class of the running MIDlet, e.g. "Game", "SpriteSheet", "GloftSTFO". */
    public static Class<?> cls(String name) {
        try {
            return Class.forName(name, true, midlet.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static Field find(String cls, String name) {
        try {
            Field f = cls(cls).getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }

    /** A static field of the given class of the running MIDlet. */
    public static Object field(String cls, String name) {
        try {
            return find(cls, name).get(null);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** A static field of Game. */
    public static Object field(String name) {
        return field("Game", name);
    }

    public static int intField(String name) {
        return ((Number) field(name)).intValue();
    }

    public static boolean boolField(String name) {
        return (Boolean) field(name);
    }

    public static byte[] bytes(String name) {
        return (byte[]) field(name);
    }

    public static int[] ints(String name) {
        return (int[]) field(name);
    }

    public static String[] strings(String name) {
        return (String[]) field(name);
    }

    /** Sets a static field of Game (set up a state; the game thread reads it on its next frame). */
    public static void setField(String name, Object value) {
        try {
            find("Game", name).set(null, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Waits until the key events sent so far have reached the canvas. */
    private static void flush() {
        CountDownLatch done = new CountDownLatch(1);
        display().getDisplay().callSerially(done::countDown);
        try {
            done.await(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Key down (held until up()). */
    public static void down(int keyCode) {
        display().keyPressed(keyCode);
        flush();
    }

    /** Key up. */
    public static void up(int keyCode) {
        display().keyReleased(keyCode);
        flush();
    }

    /**
     * A key pressed and released, then 2 frames: the game polls the key at the end of the next
     * frame and its handler runs in the frame after.
     */
    public static void press(int keyCode) {
        down(keyCode);
        up(keyCode);
        frames(2);
    }

    /**
     * Waits for n painted frames (Game.elapsedMillis changes at the start of each paint; paints and
     * key events run one by one on the emulator's event thread, so a flush waits out the last
     * paint). Returns false if the game paints no more within a second of the expected time.
     */
    public static boolean frames(int n) {
        long end = System.currentTimeMillis() + 1000 + 200L * n;
        long last = ((Number) field("elapsedMillis")).longValue();
        try {
            while (n > 0) {
                if (System.currentTimeMillis() > end) {
                    return false;
                }
                Thread.sleep(2);
                long now = ((Number) field("elapsedMillis")).longValue();
                if (now != last) {
                    last = now;
                    n--;
                }
            }
            flush();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return true;
    }

    /** Waits frame by frame, at most max frames, until the condition holds; returns it. */
    public static boolean until(BooleanSupplier condition, int max) {
        for (int i = 0; i < max && !condition.getAsBoolean(); i++) {
            if (!frames(1)) {
                break;
            }
        }
        return condition.getAsBoolean();
    }

    /** The screen as 0xRRGGBB pixels, row by row (128x128), or null before the first paint. */
    public static int[] screen() {
        J2SEMutableImage img = (J2SEMutableImage) ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay())
                .getDisplayImage();
        if (img == null) {
            return null;
        }
        BufferedImage b = (BufferedImage) img.getImage();
        int[] rgb = b.getRGB(0, 0, 128, 128, null, 0, 128);
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] &= 0xFFFFFF;
        }
        return rgb;
    }

    /** One screen pixel as 0xRRGGBB. */
    public static int pixel(int x, int y) {
        return screen()[y * 128 + x];
    }

    /** Record id of the record store, or null if the store or the record does not exist. */
    public static byte[] record(String store, int id) {
        try {
            RecordStore rs = MIDletBridge.getRecordStoreManager().openRecordStore(store, false);
            try {
                return rs.getRecord(id);
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }
}
