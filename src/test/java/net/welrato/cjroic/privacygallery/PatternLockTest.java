package net.welrato.cjroic.privacygallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.Settings;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.util.PrefsUtils;
import host.Host;
import net.welrato.cjroic.fragment.pgallery.activity.Activity_Gallery;
import net.welrato.cjroic.fragments.FragmentType;
import stubs.server.StubServers;

/** Page 4's pattern lock: the overlay gate, a new pattern kept by the service, the lock, a changed pattern. */
@RunWith(RobolectricTestRunner.class)
public class PatternLockTest {
    static final String[] PATTERN = {"00", "01", "02", "12"};
    static final String[] OTHER = {"20", "21", "22", "12"};
    static final String LOCKED = "저장된 잠금해제 패턴을 그리세요.";

    /** The centres of the cells as the pattern names them, row then column ("00" top left), as fractions of the view. */
    static float[] cells(String... rowColumn) {
        float[] points = new float[rowColumn.length * 2];
        for (int i = 0; i < rowColumn.length; i++) {
            points[2 * i] = (2 * (rowColumn[i].charAt(1) - '0') + 1) / 6f;
            points[2 * i + 1] = (2 * (rowColumn[i].charAt(0) - '0') + 1) / 6f;
        }
        return points;
    }

    static void draw(Host host, String... rowColumn) {
        host.drag("PatternLockView", cells(rowColumn));
    }

    static Host page(Host host) {
        host.main().showFragmentByIndex(FragmentType.FRAGMENT_PRIVACY_GALLERY.ordinal());
        host.settle();
        return host;
    }

    /** Page 4 of a new customer who allows the overlay in the screen that the panel's button opens. */
    static Host page(String phone) throws Exception {
        Host host = Host.start();
        host.firstRun(phone);
        page(host);
        host.allow(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        host.click("btn_permission");
        return host;
    }

    /** Draws a new pattern, draws it again and confirms it; waits for the service's answer. */
    static void newPattern(Host host, String... rowColumn) {
        draw(host, rowColumn);
        host.answer("계속");
        draw(host, rowColumn);
        host.answer("확인");
        host.waitUntil("the pattern saved", 20000, () -> host.showing("btn_add_photo"));
    }

    /** The gallery of a new customer with PATTERN set. */
    static Host unlocked(String phone) throws Exception {
        Host host = page(phone);
        newPattern(host, PATTERN);
        return host;
    }

    @Test
    public void aNewPatternIsKeptByTheServiceAndOpensTheGallery() throws Exception {
        Host host = Host.start();
        host.firstRun("01074100001");
        page(host);
        // Without the overlay the page shows only the permission panel, whose button opens the system's setting.
        assertTrue(host.showing("layout_permission_frame"));
        assertFalse(host.showing("btn_add_photo"));
        host.click("btn_permission");
        Intent asked = host.outside.get(host.outside.size() - 1);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.getAction());
        assertEquals("package:net.welrato.cjroic", asked.getDataString());
        assertTrue(host.showing("layout_permission_frame"));
        host.allow(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        host.click("btn_permission");
        assertFalse(host.showing("layout_permission_frame"));

        assertTrue(host.showing("등록할 신규 패턴을 그리세요."));
        newPattern(host, PATTERN);
        assertEquals("패턴이 저장 되었습니다.", host.toast());
        assertEquals("00010212", PrefsUtils.getString2(host.app, "SaferPatternLock"));
        assertEquals("00010212 " + PrefsUtils.getString2(host.app, "USERKEY"), StubServers.galleryPattern("01074100001"));
        assertTrue(host.showing("안심 보관 앨범(0)"));
    }

    @Test
    public void aNewPatternTakesFourCellsDrawnTheSameTwice() throws Exception {
        Host host = page("01074100002");
        draw(host, "00", "01", "02");
        assertTrue(host.showing("잘못된 패턴을 입력하였습니다."));
        host.answer("다시 시도");
        draw(host, PATTERN);
        host.answer("계속");
        draw(host, OTHER);
        assertTrue(host.showing("죄송합니다. 다시 시도하세요."));
        assertFalse(((Button) host.view("btn_right")).isEnabled());
        assertEquals("", PrefsUtils.getString2(host.app, "SaferPatternLock"));
        assertEquals(" " + PrefsUtils.getString2(host.app, "USERKEY"), StubServers.galleryPattern("01074100002"));
    }

    @Test
    public void theLockOpensOnlyToTheSavedPattern() throws Exception {
        Host host = unlocked("01074100003");
        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        host.settle();
        assertTrue(host.showing(LOCKED));
        assertFalse(host.showing("btn_add_photo"));
        // Nothing left of the panel that set the pattern answers a touch under the lock.
        host.touch(host.view("layout_frame"), 0, 0.75f, 0.95f);
        host.pause(1000);
        assertTrue(host.showing(LOCKED));
        draw(host, OTHER);
        assertTrue(host.showing("죄송합니다. 다시 시도하세요."));
        draw(host, PATTERN);
        assertTrue(host.showing("btn_add_photo"));

        // Leaving the page and coming back asks for it again, and the gallery works after it.
        host.main().showFragmentByIndex(FragmentType.FRAGMENT_SUMMARY.ordinal());
        host.settle();
        page(host);
        assertTrue(host.showing(LOCKED));
        draw(host, PATTERN);
        host.click("btn_add_photo");
        assertTrue(host.top() instanceof Activity_Gallery);
    }

    @Test
    public void thePatternIsChangedFromTheMenuAfterTheOldOne() throws Exception {
        Host host = unlocked("01074100004");
        host.click("btn_option");
        host.answer("패턴 변경");
        assertTrue(host.showing(LOCKED));
        draw(host, OTHER);
        assertTrue(host.showing("죄송합니다. 다시 시도하세요."));
        draw(host, PATTERN);
        assertTrue(host.showing("잠금해제 패턴을 그리세요."));
        newPattern(host, OTHER);
        assertEquals("20212212", PrefsUtils.getString2(host.app, "SaferPatternLock"));
        assertEquals("20212212 " + PrefsUtils.getString2(host.app, "USERKEY"), StubServers.galleryPattern("01074100004"));
    }
}
