package net.welrato.cjroic.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import host.Host;
import net.welrato.cjroic.R;
import net.welrato.cjroic.fragments.FragmentType;
import net.welrato.cjroic.k.h.j.file.FileItem;
import net.welrato.cjroic.k.h.j.scan.FileScanListener;
import net.welrato.cjroic.k.h.j.scan.FileScanTask;

/** The large-file finder of the cache page: filter, list, tick, delete, open. */
@RunWith(RobolectricTestRunner.class)
public class FileFinderTest {

    private static File make(String path, int size) throws IOException {
        return CacheCleanTest.make(new File(Environment.getExternalStorageDirectory(), path), size);
    }

    @Test
    public void findsMusicDeletesTheTickedFileAndOpensAnother() throws Exception {
        Host host = Host.start();
        host.firstRun("01071000003");
        File song = make("Music/song.mp3", 1000000);
        File song2 = make("Music/song2.mp3", 500000);
        File movie = make("Movies/trip.mp4", 3000000);

        host.main().showFragmentByIndex(FragmentType.FRAGMENT_CACHE.ordinal());
        host.waitUntil("the scan", 10000, () -> host.view("btn_start").isEnabled());
        // the finder asks for the overlay permission first, then opens once it is given
        host.click("btn_finder");
        host.allow(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        host.click("btn_right");
        host.click("btn_category");
        host.answer("음악");
        host.click("btn_start");
        host.waitUntil("the music", 10000, () -> host.showing("song2.mp3"));
        assertFalse(host.showing("trip.mp4"));
        // largest first
        assertEquals("song.mp3", host.<TextView>view("tv_name").getText().toString());

        host.click("check");
        host.waitUntil("the delete button", 5000, () -> host.showing("btn_delete"));
        host.click("btn_delete");
        host.click("btn_ok");
        host.waitUntil("the deletion", 10000, () -> !song.exists());
        host.waitUntil("the list", 5000, () -> !host.showing("song.mp3"));
        assertTrue(song2.exists());
        assertTrue(movie.exists());

        host.click("layout_frame");
        host.answer("열기");
        Intent open = host.outside.get(host.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("audio/mpeg", open.getType());
        assertEquals("content://net.welrato.cjroic.fileprovider/external/Music/song2.mp3", open.getData().toString());
    }

    private static List<FileItem> scan(int category, int size) {
        List<FileItem> found = new ArrayList<>();
        new FileScanTask(RuntimeEnvironment.getApplication(), category, size, new FileScanListener() {
            @Override
            public void onFileFound(FileItem item) {
                found.add(item);
            }

            @Override
            public void onScanFinished() {
            }
        }).scanDirectory(Environment.getExternalStorageDirectory().getAbsolutePath(), size == 0 ? 0 : 10 * 1024 * 1024L);
        return found;
    }

    private static List<String> names(List<FileItem> items) {
        List<String> names = new ArrayList<>();
        for (FileItem item : items) {
            names.add(item.getFileName());
        }
        names.sort(null);
        return names;
    }

    @Test
    public void scanSortsByExtensionFiltersBySizeAndSkipsPrivateFolders() throws Exception {
        make("Download/setup.apk", 100);
        make("Download/notes", 100);
        make("Download/big.zip", 10 * 1024 * 1024);
        make("Android/data/com.example.other/files/hidden.mp3", 100);
        make("Music/empty.mp3", 0);

        List<FileItem> all = scan(0, 0);
        assertEquals(List.of("big.zip", "notes", "setup.apk"), names(all));
        for (FileItem item : all) {
            // the category each file is listed under (its icon): by extension, "other" without one
            int expected = item.getFileName().equals("notes") ? R.drawable.img_file_8 : item.getFileName().equals("big.zip") ? R.drawable.img_file_6 : R.drawable.img_file_7;
            assertEquals(item.getFileName(), expected, item.getIconRes());
        }
        assertEquals(List.of("notes"), names(scan(7, 0)));
        // "under 10MB" keeps what is smaller, "10MB and over" what is not
        assertEquals(List.of("notes", "setup.apk"), names(scan(0, 1)));
        assertEquals(List.of("big.zip"), names(scan(0, 2)));
    }
}
