package host;

import android.app.ActivityManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowActivityManager;

import java.util.HashSet;
import java.util.Set;

/**
 * The host's phone memory: each app that runs in the background holds a 32nd of it, and ending
 * the app (killBackgroundProcesses) gives it back, so the free memory follows the apps that run
 * (registered in robolectric.properties).
 */
@Implements(ActivityManager.class)
public class ShadowPhoneMemory extends ShadowActivityManager {
    /** The apps that run in the background. */
    private static final Set<String> running = new HashSet<>();

    static synchronized void run(String packageName) {
        running.add(packageName);
    }

    static synchronized boolean running(String packageName) {
        return running.contains(packageName);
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
            info.availMem = Math.max(0, info.availMem - running.size() * (info.totalMem / 32));
        }
    }

    @Resetter
    public static synchronized void reset() {
        ShadowActivityManager.reset();
        running.clear();
    }
}
