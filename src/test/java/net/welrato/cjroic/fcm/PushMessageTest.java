package net.welrato.cjroic.fcm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Host;
import net.welrato.cjroic.MainActivity;

/** A push message as the push service delivers it: a MESSAGING_EVENT to the app's messaging service. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    @Test
    public void aMessageShowsANotificationThatOpensTheMainScreen() throws Exception {
        Host host = Host.start();
        host.firstRun("01076000001");
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);

        host.push("gcm.notification.title", "보안 알림", "gcm.notification.body", "새 공지가 있습니다.");
        Notification shown = shadowOf(notifications).getNotification(0);
        assertEquals("보안 알림", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("새 공지가 있습니다.", shown.extras.getString(Notification.EXTRA_TEXT));
        // tapped, it brings the main screen up with its intent, and leaves the status bar
        host.tapNotification("보안 알림");
        Intent opened = host.top(MainActivity.class).getIntent();
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, opened.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        assertEquals(0, shadowOf(notifications).size());

        // a message with data only shows nothing
        notifications.cancelAll();
        host.push("type", "notice");
        assertEquals(0, shadowOf(notifications).size());
    }
}
