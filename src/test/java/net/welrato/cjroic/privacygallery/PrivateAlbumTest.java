package net.welrato.cjroic.privacygallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

import host.Host;
import net.welrato.cjroic.MainActivity;
import net.welrato.cjroic.fragment.pgallery.activity.Activity_Gallery;
import net.welrato.cjroic.photomove.storage.StoragePaths;

/** The hidden album: photos picked from the phone's gallery are hidden in the app's storage and restored from page 4. */
@RunWith(RobolectricTestRunner.class)
public class PrivateAlbumTest {

    static View photo(Host host, int index) {
        return host.views("iv_thumb").get(index);
    }

    /** The rows of the phone's media store for images in that folder. */
    static int mediaRows(Host host, File folder) {
        try (Cursor rows = host.app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_data"}, "_data LIKE ?", new String[]{folder.getPath() + "/%"}, null)) {
            return rows.getCount();
        }
    }

    /** The place a hidden photo is kept: under the user's private root, at the photo's own path, with ".pile". */
    static File hidden(Host host, File photo) {
        return new File(StoragePaths.getUserRootPath(host.app) + photo.getPath() + ".pile");
    }

    /** Hides every photo of the album through the picker and comes back to the page. */
    static void hideAll(Host host, String album) {
        host.click("btn_add_photo");
        host.tap(host.views(album).get(0));
        List<View> photos = host.views("iv_thumb");
        host.hold(photos.get(0));
        for (int i = 1; i < photos.size(); i++) {
            host.tap(photos.get(i));
        }
        host.click("btn_move");
        host.click("btn_ok");
        host.waitUntil("the photos hidden", 10000, () -> host.dialog() == null);
        host.back();
        host.back();
    }

    @Test
    public void photosPickedFromThePhonesGalleryAreHidden() throws Exception {
        Host host = PatternLockTest.unlocked("01074200001");
        File a = host.takePhoto("DCIM/Camera/a.jpg");
        File b = host.takePhoto("DCIM/Camera/b.jpg");
        File shot = host.takePhoto("Pictures/Screenshots/s.png");
        host.click("btn_add_photo");
        assertTrue(host.showing("앨범(2)"));
        host.tap(host.views("Camera").get(0));
        assertTrue(host.showing("앨범(2)  >  Camera(2)"));
        host.hold(photo(host, 0));
        host.tap(photo(host, 1));
        assertTrue(host.showing("2개 선택됨"));

        host.click("btn_move");
        assertTrue(host.showing("선택한 2개의 사진을 보관 하시겠습니까?"));
        host.click("btn_cancel");
        assertTrue(a.exists() && b.exists());
        host.click("btn_move");
        host.click("btn_ok");
        host.waitUntil("the photos hidden", 10000, () -> host.dialog() == null);
        assertEquals("보관이 완료되었습니다.", host.toast());
        assertFalse(a.exists() || b.exists());
        assertTrue(hidden(host, a).isFile() && hidden(host, b).isFile());
        assertEquals(0, mediaRows(host, a.getParentFile()));
        assertEquals(1, mediaRows(host, shot.getParentFile()));
        assertTrue(host.showing("앨범(1)  >  Camera(없음)"));

        host.back();
        assertTrue(host.showing("Screenshots"));
        host.back();
        assertTrue(host.top() instanceof MainActivity);
        assertTrue(host.showing("안심 보관 앨범(1)"));
        host.tap(host.views("Camera").get(0));
        assertEquals(2, host.views("iv_thumb").size());
    }

    @Test
    public void selectedPhotosAreRestoredToTheirFolderAndTheMediaStore() throws Exception {
        Host host = PatternLockTest.unlocked("01074200002");
        File a = host.takePhoto("DCIM/Camera/a.jpg");
        File b = host.takePhoto("DCIM/Camera/b.jpg");
        hideAll(host, "Camera");
        host.tap(host.views("Camera").get(0));
        host.hold(photo(host, 0));
        host.tap(photo(host, 1));
        host.click("btn_move");
        assertTrue(host.showing("선택한 2개의  사진을 복원 하시겠습니까?"));
        host.click("btn_ok");
        host.waitUntil("the photos restored", 10000, () -> host.dialog() == null);
        assertEquals("복원이 완료되었습니다.", host.toast());
        assertTrue(a.isFile() && b.isFile());
        assertEquals(2, mediaRows(host, a.getParentFile()));
        // The emptied private folders are removed.
        assertFalse(new File(StoragePaths.getUserRootPath(host.app)).exists());
        host.back();
        assertTrue(host.showing("안심 보관 앨범(0)"));
    }

    @Test
    public void theScreenTurningOffClosesThePickerAndLocksThePage() throws Exception {
        Host host = PatternLockTest.unlocked("01074200003");
        host.takePhoto("DCIM/Camera/a.jpg");
        host.click("btn_add_photo");
        assertTrue(host.top() instanceof Activity_Gallery);
        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        host.settle();
        assertTrue(host.top() instanceof MainActivity);
        assertTrue(host.showing(PatternLockTest.LOCKED));
    }
}
