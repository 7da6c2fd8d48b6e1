package net.welrato.cjroic.blind;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.util.PrefsUtils;
import host.Host;
import net.welrato.cjroic.R;
import net.welrato.cjroic.service.AppService;
import net.welrato.cjroic.service.ServiceSupport;
import net.welrato.cjroic.util.DisplayUtils;

/** The blind drawn over the screen from the service's notification, with its mode and theme settings. */
@RunWith(RobolectricTestRunner.class)
public class BlindOverlayTest {

    @Before
    @After
    public void newProcess() throws Exception {
        ServiceSupport.newProcess();
    }

    private static int image(Host host, String id) {
        return shadowOf(((ImageView) host.view(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void theBlindOpensFromTheNotificationAndKeepsItsModeAndTheme() throws Exception {
        Host host = ServiceSupport.withNotification("01083000001");
        // started again, the service still answers each tap once
        host.app.startService(new Intent(host.app, AppService.class));
        host.settle();

        // secret mode in the dark theme at first: the blind, its bar and the settings panel
        host.tapNotification(300, "btn_pgallery");
        assertEquals(3, host.overlays().size());
        assertEquals(R.drawable.btn_blind_color_black_s, image(host, "btn_theme2"));
        assertEquals(R.drawable.img_blind_secret_mode_black, image(host, "img_setting_background"));
        // a tap on the handle, with no drag, leaves the blind at half the screen
        host.tap(host.view("imgbtn_handle"));
        assertEquals("" + DisplayUtils.getRealDisplaySize(host.app).y / 2, PrefsUtils.getString2(host.app, "BLIND_HEIGHT"));

        host.click("btn_theme1");
        assertEquals("light", PrefsUtils.getString2(host.app, "BLIND_THEME"));
        assertEquals(R.drawable.btn_blind_color_white_s, image(host, "btn_theme1"));
        assertEquals(R.drawable.img_blind_secret_mode_white, image(host, "img_setting_background"));

        // safe mode covers the whole screen, without the bar
        host.click("btn_safe");
        assertEquals("safe", PrefsUtils.getString2(host.app, "BLIND_MODE"));
        assertEquals(2, host.overlays().size());
        assertEquals(R.drawable.img_blind_protect_mode_orange, image(host, "img_setting_background"));

        // a tap on the panel's background closes the panel and leaves the blind
        host.click("img_setting_background");
        assertEquals(1, host.overlays().size());
        // the notification's button closes the blind
        host.tapNotification(300, "btn_pgallery");
        assertEquals(0, host.overlays().size());

        // opened again it keeps the mode and theme; the screen turning off closes it
        host.tapNotification(300, "btn_pgallery");
        assertEquals(2, host.overlays().size());
        assertEquals(R.drawable.img_blind_protect_mode_orange, image(host, "img_setting_background"));
        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        host.settle();
        assertEquals(0, host.overlays().size());
    }
}
