package net.welrato.cjroic.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import app.util.PrefsUtils;
import host.Host;
import net.welrato.cjroic.fragments.FragmentType;

/** The cache page: its start button and the one-click chain clean the apps' cache folders. */
@RunWith(RobolectricTestRunner.class)
public class CacheCleanTest {

    /** Makes a file of size bytes, with its folders. */
    static File make(File file, int size) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file;
    }

    /** A file in another app's cache folder, beside this app's own external folder. */
    private static File appCache(Host host, String packageName, String name, int size) throws IOException {
        return make(new File(host.app.getExternalCacheDir().getParentFile(), packageName + "/cache/" + name), size);
    }

    @Test
    public void startButtonCleansTheAppsCacheFolders() throws Exception {
        Host host = Host.start();
        host.firstRun("01071000001");
        File junk = appCache(host, "com.example.other", "thumbs.bin", 300000);
        File kept = new File(host.app.getExternalCacheDir().getParentFile(), "com.example.other/files/notes.txt");
        kept.getParentFile().mkdirs();
        assertTrue(kept.createNewFile());

        host.main().showFragmentByIndex(FragmentType.FRAGMENT_CACHE.ordinal());
        host.waitUntil("the scan", 10000, () -> host.view("btn_start").isEnabled());
        host.click("btn_start");
        host.waitUntil("the clean", 10000, () -> !junk.exists());

        assertTrue(kept.exists());
        assertFalse(PrefsUtils.getString2(host.app, "LAST_CACHE_DATE").isEmpty());
        // the rescan after the clean ends with the button ready again
        host.waitUntil("the rescan", 10000, () -> host.view("btn_start").isEnabled());
    }

    @Test
    public void oneClickCleansTheCacheThenTheMemory() throws Exception {
        Host host = Host.start();
        host.firstRun("01071000002");
        File junk = appCache(host, "com.example.other", "thumbs.bin", 300000);

        host.click("btn_oneclick");
        assertEquals(FragmentType.FRAGMENT_CACHE.ordinal(), host.main().getCurrentIndex());
        host.waitUntil("the memory page", 20000, () -> host.main().getCurrentIndex() == FragmentType.FRAGMENT_MEMORY.ordinal());
        assertFalse(junk.exists());
        host.waitUntil("the memory clean", 20000, () -> !PrefsUtils.getString2(host.app, "LAST_MEMEORY_DATE").isEmpty());
        host.waitUntil("the memory result", 20000, () -> host.showing("메모리가 최적화 되었습니다."));
    }
}
