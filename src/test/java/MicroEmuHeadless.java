/*
 * Builds a windowless MicroEmulator environment once per JVM so game classes that call MIDP APIs
 * can run under plain JUnit. setUp wires an EmulatorContext with a non-visual display component
 * plus J2SE input, display and font parts. It wraps that context in a Common whose app properties
 * consult APP_PROPERTIES first, attaches an in-memory record store manager, and then loads the
 * default device. The initialized flag and the shared manager persist across tests, and
 * resetRecordStores calls setUp first, so the two helpers can be called in either order.
 */
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Test helper: headless MicroEmulator 2.0.4 setup for plain JUnit tests (no window).
 * Mirrors org.microemu.app.Headless: NoUiDisplayComponent + J2SEInputMethod +
 * J2SEDeviceDisplay + J2SEFontManager, a Common (which registers itself with
 * MIDletBridge.setMicroEmulator), an in-memory RMS and the default J2SE device.
 */
public final class MicroEmuHeadless {

    /** Values returned by MIDlet.getAppProperty (checked before the emulator's own). */
    public static final Hashtable APP_PROPERTIES = new Hashtable();

    /**
     * Set only after the device has loaded, so if loading throws, the flag stays false and the
     * next setUp call rebuilds everything.
     */
    private static boolean initialized;
    /**
     * The one manager handed to Common, kept here so resetRecordStores wipes the same stores the
     * game writes to.
     */
    private static MemoryRecordStoreManager rms;

    private MicroEmuHeadless() {
    }

    /** Idempotent; call from @BeforeClass / @Before. */
    public static synchronized void setUp() {
        if (initialized) {
            return;
        }
        // Defaulted only when unset, so a value given on the command line wins. It is set before
        // the J2SE display and font objects below are created.
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }

            // Resources resolve against the current MIDlet's class, so game paths load from its
            // classpath. When no MIDlet is set, this helper's class is used instead.
            public InputStream getResourceAsStream(String name) {
                MIDlet m = MIDletBridge.getCurrentMIDlet();
                Class c = (m != null) ? m.getClass() : MicroEmuHeadless.class;
                return c.getResourceAsStream(name);
            }

            // Every platform request is declined.
            public boolean platformRequest(String url) { return false; }
        };

        // The Common constructor calls MIDletBridge.setMicroEmulator(this).
        Common common = new Common(context) {
            // Test-supplied properties shadow the emulator's. A key absent from APP_PROPERTIES
            // falls through to the superclass lookup.
            public String getAppProperty(String key) {
                String v = (String) APP_PROPERTIES.get(key);
                return (v != null) ? v : super.getAppProperty(key);
            }
        };
        rms = new MemoryRecordStoreManager();
        common.setRecordStoreManager(rms);
        try {
            // Loads the default device description as a J2SEDevice through this class's loader. An
            // IOException is rethrown unchecked so that callers in @Before need no throws clause.
            DeviceImpl device = DeviceImpl.create(context, MicroEmuHeadless.class.getClassLoader(),
                    DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class);
            common.setDevice(device); // = MIDletSystemProperties.setDevice + DeviceFactory.setDevice
        } catch (java.io.IOException e) {
            throw new IllegalStateException("cannot load MicroEmulator default device", e);
        }
        initialized = true;
    }

    /** Deletes every in-memory RecordStore (for test isolation). */
    public static synchronized void resetRecordStores() {
        setUp();
        rms.deleteStores();
    }
}
