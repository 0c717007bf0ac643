/*
 * Supplies the emulator parts the game needs off a phone. install registers TestPhone as the
 * MicroEmulator so record stores live in memory. fonts builds a resizable device whose context
 * answers only font manager, display and resource calls. board sets a 240 by 320 screen, then
 * calls install and fonts before Actor.initPool and BubbleBashCanvas.restoreGame. install and
 * fonts return early when already done, so their state lasts for the whole JVM.
 */
import java.io.InputStream;
import java.lang.reflect.Proxy;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.EmulatorContext;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.util.MemoryRecordStoreManager;

/** Gives tests the emulator's record store in memory, which the game's saved data goes through, and a screen. */
final class TestPhone implements MicroEmulator {
    /**
     * install keeps the first instance, so this one store holds every saved record for the test
     * run and loses them when the JVM ends.
     */
    private final RecordStoreManager store = new MemoryRecordStoreManager();

    static void install() {
        if (MIDletBridge.getMicroEmulator() == null) {
            MIDletBridge.setMicroEmulator(new TestPhone());
        }
    }

    /** Font and Graphics work through the emulator's device: the resizable phone, without a window. */
    static void fonts() {
        if (DeviceFactory.getDevice() != null) {
            return;
        }
        final FontManager fonts = new J2SEFontManager();
        final J2SEDeviceDisplay[] display = new J2SEDeviceDisplay[1];
        // The handler picks by method name, and every other context method returns null. The
        // one-slot array lets it return a display that is created after the proxy, because
        // J2SEDeviceDisplay takes this context.
        EmulatorContext context = (EmulatorContext) Proxy.newProxyInstance(TestPhone.class.getClassLoader(),
                new Class[] { EmulatorContext.class }, (proxy, method, args) -> method.getName().equals("getDeviceFontManager") ? fonts
                        : method.getName().equals("getDeviceDisplay") ? display[0]
                        : method.getName().equals("getResourceAsStream") ? TestPhone.class.getResourceAsStream((String) args[0]) : null);
        display[0] = new J2SEDeviceDisplay(context);
        try {
            // fonts declares no checked exception, so an IOException from DeviceImpl.create comes
            // out as IllegalStateException.
            DeviceFactory.setDevice(DeviceImpl.create(context, TestPhone.class.getClassLoader(), DeviceImpl.RESIZABLE_LOCATION, J2SEDevice.class));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A 240 x 320 phone with its record store, the game's sprites, background buffer and actor pool. */
    static void board() {
        Display2.screenWidth = 240;
        Display2.screenHeight = 320;
        Display2.frameDelta = 40;
        install();
        fonts();
        Actor.initPool();
        BubbleBashCanvas.restoreGame();
    }

    public RecordStoreManager getRecordStoreManager() { return store; }
    public Launcher getLauncher() { return null; }
    public String getAppProperty(String key) { return null; }
    public InputStream getResourceAsStream(String name) { return TestPhone.class.getResourceAsStream(name); }
    public void notifyDestroyed(MIDletContext context) { }
    public void destroyMIDletContext(MIDletContext context) { }
    /**
     * Every permission check answers 1, whatever the name.
     */
    public int checkPermission(String permission) { return 1; }
    public boolean platformRequest(String url) { return false; }
}
