package net.welrato.cjroic.url_capture;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.util.PrefsUtils;
import host.Host;
import net.welrato.cjroic.fragments.setting.SettingFragmentTest;
import net.welrato.cjroic.service.ServiceSupport;

/** URL capture: the URLs in a received text message are offered as notifications that open them. */
@RunWith(RobolectricTestRunner.class)
public class UrlCaptureTest {

    @Before
    @After
    public void newProcess() throws Exception {
        ServiceSupport.newProcess();
    }

    private static List<String> urls(Host host) {
        return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().stream()
                .filter(n -> "URL_CAPTURE".equals(n.getChannelId()))
                .map(n -> n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
                .sorted().collect(Collectors.toList());
    }

    @Test
    public void theUrlsOfAReceivedTextAreOfferedWhileTheSwitchIsOn() throws Exception {
        Host host = Host.start();
        host.firstRun("01084000001");
        host.allow(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        host.grant(android.Manifest.permission.READ_SMS, android.Manifest.permission.RECEIVE_SMS);
        SettingFragmentTest.settings(host);
        // the switch turns the status-bar shortcut on with it
        host.click("btn_set14");
        assertEquals("Y", PrefsUtils.getString2(host.app, "URL_CAPTURE"));
        assertEquals("Y", PrefsUtils.getString2(host.app, "NOTIFICATION_MENU"));

        host.sms("01099998888", "택배 조회 http://parcel.example/t/123 또는 www.shop.example");
        assertEquals(List.of("http://parcel.example/t/123", "www.shop.example"), urls(host));
        // a tap opens the URL, one without a scheme as http
        host.tapNotification("www.shop.example".hashCode(), null);
        Intent opened = host.outside.get(host.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://www.shop.example/", opened.getDataString());

        // a text without a URL, and any text once the switch is off, offer nothing
        ((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        host.sms("01099998888", "내일 3시에 만나요");
        host.click("btn_set14");
        host.sms("01099998888", "http://parcel.example/t/456");
        assertEquals(List.of(), urls(host));
    }
}
