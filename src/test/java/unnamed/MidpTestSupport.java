package unnamed;

import java.io.InputStream;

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
 * Windowless MicroEmulator for unit tests (what org.microemu.app.Headless sets up, minus the launcher).
 * Call from @BeforeEach: every call installs a fresh emulator, device and empty in-memory RecordStore,
 * overwriting MicroEmulator's static state (MIDletBridge, DeviceFactory) left by earlier tests.
 */
public final class MidpTestSupport {

    /**
     * Holds only static state and helpers, so it is never instantiated.
     */
    private MidpTestSupport() {
    }

    /** The URLs the MIDlet asked the phone to open (MIDlet.platformRequest), oldest first. */
    public static final java.util.List<String> platformRequests = new java.util.Vector<>();

    /** Image.createImage(String) reads via MIDletBridge.getCurrentMIDlet().getClass(): one on the test classpath. */
    static final class HostMIDlet extends MIDlet {
        /**
         * The host MIDlet only supplies a class for resource reads; nothing here starts, pauses or
         * destroys it, so the lifecycle bodies stay empty.
         */
        protected void startApp() { }
        protected void pauseApp() { }
        protected void destroyApp(boolean unconditional) { }
    }

    /** @param appProperties key, value, key, value... returned by MIDlet.getAppProperty (as from a JAD) */
    public static synchronized void init(final String... appProperties) throws Exception {
        EmulatorContext ctx = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            // Class.getResourceAsStream resolves a name starting with "/" from the classpath root
            // and any other name relative to package unnamed.
            public InputStream getResourceAsStream(String name) { return MidpTestSupport.class.getResourceAsStream(name); }
            // Nothing is opened: the URL is only recorded for assertions, and false is answered.
            public boolean platformRequest(String url) { platformRequests.add(url); return false; }
        };
        Common emulator = new Common(ctx) {                               // -> MIDletBridge.setMicroEmulator, Connector impl
            {
                // Runs after Common(ctx) has built jad. Only whole pairs are read: ("a", "1", "b")
                // sets a=1 and drops the lone b.
                for (int i = 0; i + 1 < appProperties.length; i += 2) {
                    jad.getMainAttributes().putValue(appProperties[i], appProperties[i + 1]);
                }
            }
        };
        emulator.setRecordStoreManager(new MemoryRecordStoreManager());   // empty RMS, nothing on disk
        emulator.setDevice(DeviceImpl.create(ctx, MidpTestSupport.class.getClassLoader(),
                DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));          // -> DeviceFactory.setDevice
        // Replaces any MIDlet left by an earlier test, so image and resource reads go through
        // HostMIDlet's class.
        MIDletBridge.setCurrentMIDlet(new HostMIDlet());
    }
}
