package net.welrato.cjroic.privacygallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import host.Host;
import net.welrato.cjroic.MainActivity;
import net.welrato.cjroic.fragment.pgallery.activity.Activity_Gallery;
import net.welrato.cjroic.fragment.pgallery.activity.Activity_PhotoViewer;

/** The viewer: pages through an album's photos and moves the one on screen, in the hidden album and in the picker. */
@RunWith(RobolectricTestRunner.class)
public class PhotoViewerTest {

    static String title(Host host) {
        return ((TextView) host.view("tv_title")).getText().toString();
    }

    static void swipeLeft(Host host) {
        host.touch(host.view("pager"), 0, 0.9f, 0.5f, 0.7f, 0.5f, 0.5f, 0.5f, 0.3f, 0.5f, 0.1f, 0.5f);
    }

    @Test
    public void hiddenPhotosArePagedAndRestoredUntilTheAlbumIsEmpty() throws Exception {
        Host host = PatternLockTest.unlocked("01074300001");
        File a = host.takePhoto("DCIM/Camera/a.jpg");
        File b = host.takePhoto("DCIM/Camera/b.jpg");
        PrivateAlbumTest.hideAll(host, "Camera");
        host.tap(host.views("Camera").get(0));
        host.tap(PrivateAlbumTest.photo(host, 0));
        assertTrue(host.top() instanceof Activity_PhotoViewer);
        assertTrue(title(host).matches("\\(1/2\\) [ab]\\.jpg"));
        assertEquals("복원하기", ((TextView) host.view("btn_move")).getText().toString());
        String first = title(host).substring(6);
        swipeLeft(host);
        assertTrue(title(host).startsWith("(2/2) "));
        assertFalse(title(host).endsWith(first));

        host.click("btn_move");
        host.click("btn_ok");
        host.waitUntil("the photo restored", 10000, () -> host.dialog() == null);
        assertEquals("복원이 완료되었습니다.", host.toast());
        assertEquals("(1/1) " + first, title(host));
        host.click("btn_move");
        host.click("btn_ok");
        // The emptied viewer closes and the page goes back to its album list.
        host.waitUntil("the viewer closed", 10000, () -> host.top() instanceof MainActivity);
        assertTrue(a.isFile() && b.isFile());
        assertTrue(host.showing("안심 보관 앨범(0)"));
    }

    @Test
    public void thePickersViewerHidesThePhotoOnScreen() throws Exception {
        Host host = PatternLockTest.unlocked("01074300002");
        File a = host.takePhoto("DCIM/Camera/a.jpg");
        File b = host.takePhoto("DCIM/Camera/b.jpg");
        host.click("btn_add_photo");
        host.tap(host.views("Camera").get(0));
        host.tap(PrivateAlbumTest.photo(host, 0));
        assertEquals("보관하기", ((TextView) host.view("btn_move")).getText().toString());
        String name = title(host).substring(6);
        host.click("btn_move");
        host.click("btn_ok");
        host.waitUntil("the photo hidden", 10000, () -> host.dialog() == null);
        assertEquals("보관이 완료되었습니다.", host.toast());
        File shown = name.equals("a.jpg") ? a : b;
        assertFalse(shown.exists());
        assertTrue(PrivateAlbumTest.hidden(host, shown).isFile());
        assertTrue(title(host).startsWith("(1/1) "));
        host.back();
        assertTrue(host.top() instanceof Activity_Gallery);
        assertTrue(host.showing("앨범(1)  >  Camera(1)"));
    }
}
