/*
 * Sets up MicroEmulator's global hooks so MIDP code can run in a plain JVM test. install registers
 * a MicroEmulator through MIDletBridge that keeps record stores in memory, reads app properties
 * from system properties and loads resources from the class path. installDevice sets a windowless
 * default device on DeviceFactory, and installFileSystem registers the file connection
 * implementation over a local directory. The three are separate static calls that a test makes as
 * it needs them.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.cldc.file.FileSystem;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * The least MicroEmulator context a plain JVM test needs: record stores held in memory (they
 * outlive closeRecordStore, as on a device), app properties from the system properties and
 * resources from the class path.
 */
public final class Emulator {
    private Emulator() {
    }

    /**
     * Installs a fresh emulator with empty record stores.
     */
    public static void install() {
        // The manager is made once per install call and captured by the anonymous class, so every
        // getRecordStoreManager call returns this same instance and stored data lasts until
        // install runs again.
        final MemoryRecordStoreManager stores = new MemoryRecordStoreManager();
        MIDletBridge.setMicroEmulator(new MicroEmulator() {
            public org.microemu.RecordStoreManager getRecordStoreManager() {
                return stores;
            }

            public Launcher getLauncher() {
                // No launcher exists here: callers asking for one get null.
                return null;
            }

            public String getAppProperty(String key) {
                // An unset key yields null, so a test supplies an app attribute with -Dkey=value
                // or System.setProperty.
                return System.getProperty(key);
            }

            public InputStream getResourceAsStream(String name) {
                // Class.getResourceAsStream resolves a name with a leading slash from the
                // class-path root and any other name relative to this class's package.
                return Emulator.class.getResourceAsStream(name);
            }

            public void notifyDestroyed(MIDletContext context) {
            }

            public void destroyMIDletContext(MIDletContext context) {
            }

            public int checkPermission(String permission) {
                // Any permission string gets the same answer, 1, with no prompt.
                return 1;
            }

            public boolean platformRequest(String url) {
                return false;
            }
        });
    }

    /**
     * Installs MicroEmulator's default device without a window, so lcdui images and fonts work.
     */
    public static void installDevice() throws IOException {
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent component = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            // Passing this while fields are still being initialised hands over a context whose
            // later field, fonts, is still null at that moment.
            private final DeviceDisplay display = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return component;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return display;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public InputStream getResourceAsStream(String name) {
                return Emulator.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        // The device description at DEFAULT_LOCATION is loaded through the test class loader and
        // built as a J2SEDevice, which becomes the current device.
        DeviceFactory.setDevice(DeviceImpl.create(context, Emulator.class.getClassLoader(),
                DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
    }

    /**
     * Serves file:/// URLs from the given directory: its subdirectories are the roots, so
     * file:///e/a.bin is root/e/a.bin.
     */
    public static void installFileSystem(File root) {
        HashMap config = new HashMap();
        // The absolute path keeps the root independent of the working directory.
        config.put("fsRoot", root.getAbsolutePath());
        new FileSystem().registerImplementation(config);
    }
}
