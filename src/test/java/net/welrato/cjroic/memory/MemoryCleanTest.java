package net.welrato.cjroic.memory;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.util.ArrayList;
import java.util.List;

import app.util.PrefsUtils;
import host.Host;
import net.welrato.cjroic.fragments.FragmentType;

/** The memory page: its clean ends the background apps, sparing the listed ones. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MemoryCleanTest.Processes.class)
public class MemoryCleanTest {

    /** The phone's background processes: ending an app's frees a quarter of the memory in use. */
    @Implements(ActivityManager.class)
    public static class Processes extends ShadowActivityManager {
        static final List<String> killed = new ArrayList<>();

        @Implementation
        @Override
        protected void killBackgroundProcesses(String packageName) {
            killed.add(packageName);
        }

        @Implementation
        @Override
        protected void getMemoryInfo(ActivityManager.MemoryInfo info) {
            super.getMemoryInfo(info);
            for (int i = 0; i < killed.size(); i++) {
                info.availMem += (info.totalMem - info.availMem) / 4;
            }
        }
    }

    @Test
    public void cleanEndsTheBackgroundAppsAndShowsTheGain() throws Exception {
        Processes.killed.clear();
        Host host = Host.start();
        host.firstRun("01071000004");
        host.install("com.example.game", "Game", 1000, 1000, 0);
        host.install("com.example.chat", "Chat", 1000, 1000, 0);
        host.install("com.google.android.youtube", "YouTube", 1000, 1000, 0);
        host.install("com.samsung.android.camera", "Camera", 1000, 1000, 0);

        host.main().showFragmentByIndex(FragmentType.FRAGMENT_MEMORY.ordinal());
        host.waitUntil("the used memory", 20000, () -> host.showing("메모리 최적화가 필요합니다.") && host.showing("btn_start"));
        host.click("btn_start");
        host.waitUntil("the result", 20000, () -> host.showing("btn_start") && !host.showing("메모리 최적화가 필요합니다."));

        assertTrue(Processes.killed.contains("com.example.game"));
        assertTrue(Processes.killed.contains("com.example.chat"));
        assertFalse(Processes.killed.contains("com.google.android.youtube"));
        assertFalse(Processes.killed.contains("com.samsung.android.camera"));
        assertFalse(Processes.killed.contains(host.app.getPackageName()));
        assertTrue(host.screen(), host.screen().matches("(?s).*\" 메모리가 [1-9][0-9]*% 향상되었습니다.\".*"));
        assertFalse(PrefsUtils.getString2(host.app, "LAST_MEMEORY_DATE").isEmpty());
    }
}
