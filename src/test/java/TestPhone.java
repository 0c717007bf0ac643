import java.io.InputStream;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.util.MemoryRecordStoreManager;

/** Gives tests the emulator's record store in memory, which the game's saved data goes through. */
final class TestPhone implements MicroEmulator {
    private final RecordStoreManager store = new MemoryRecordStoreManager();

    static void install() {
        if (MIDletBridge.getMicroEmulator() == null) {
            MIDletBridge.setMicroEmulator(new TestPhone());
        }
    }

    public RecordStoreManager getRecordStoreManager() { return store; }
    public Launcher getLauncher() { return null; }
    public String getAppProperty(String key) { return null; }
    public InputStream getResourceAsStream(String name) { return TestPhone.class.getResourceAsStream(name); }
    public void notifyDestroyed(MIDletContext context) { }
    public void destroyMIDletContext(MIDletContext context) { }
    public int checkPermission(String permission) { return 1; }
    public boolean platformRequest(String url) { return false; }
}
