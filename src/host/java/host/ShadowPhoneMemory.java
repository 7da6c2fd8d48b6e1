package host;

import android.app.ActivityManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowActivityManager;

import java.util.HashMap;
import java.util.Map;

/**
 * The host's phone memory: each app that runs in the background holds some of it, and ending the
 * app (killBackgroundProcesses) gives it back, so the free memory follows the apps that run
 * (registered in robolectric.properties).
 */
@Implements(ActivityManager.class)
public class ShadowPhoneMemory extends ShadowActivityManager {
    /** The apps that run in the background, with the bytes that each holds. */
    private static final Map<String, Long> running = new HashMap<>();

    static synchronized void run(String packageName, long bytes) {
        running.put(packageName, bytes);
    }

    static synchronized boolean running(String packageName) {
        return running.containsKey(packageName);
    }

    /** The app ends: its memory is free again. */
    static synchronized void end(String packageName) {
        running.remove(packageName);
    }

    @Implementation
    @Override
    protected void killBackgroundProcesses(String packageName) {
        super.killBackgroundProcesses(packageName);
        end(packageName);
    }

    @Implementation
    @Override
    protected void getMemoryInfo(ActivityManager.MemoryInfo info) {
        super.getMemoryInfo(info);
        synchronized (ShadowPhoneMemory.class) {
            for (long bytes : running.values()) {
                info.availMem = Math.max(0, info.availMem - bytes);
            }
        }
    }

    @Resetter
    public static synchronized void reset() {
        ShadowActivityManager.reset();
        running.clear();
    }
}
