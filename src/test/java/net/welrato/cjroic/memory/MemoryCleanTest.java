package net.welrato.cjroic.memory;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.util.PrefsUtils;
import host.Host;
import net.welrato.cjroic.fragments.FragmentType;

/** The memory page: its clean ends the background apps, sparing the listed ones. */
@RunWith(RobolectricTestRunner.class)
public class MemoryCleanTest {

    @Test
    public void cleanEndsTheBackgroundAppsAndShowsTheGain() throws Exception {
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

        assertFalse(host.running("com.example.game"));
        assertFalse(host.running("com.example.chat"));
        assertTrue(host.running("com.google.android.youtube"));
        assertTrue(host.running("com.samsung.android.camera"));
        // the two apps' memory (a 32nd each, 6.25 %) back, in whole percent of the used memory
        assertTrue(host.screen(), host.screen().matches("(?s).*\" 메모리가 [67]% 향상되었습니다.\".*"));
        assertFalse(PrefsUtils.getString2(host.app, "LAST_MEMEORY_DATE").isEmpty());
    }
}
