package net.welrato.cjroic.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.telsarix.enginesdk.EngineTestSupport;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Host;
import net.welrato.cjroic.fragment.vaccine.activity.Activity_TelsarixVaccine;

/** The install-time scan, with the SDK in the state after a successful licence check (EngineTestSupport). */
@RunWith(RobolectricTestRunner.class)
public class PackageInstallReceiverTest {
    private Host host;

    @After
    public void restoreSdk() throws Exception {
        EngineTestSupport.restore(host.app);
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private void install(String packageName, String content) throws Exception {
        host.install(EngineTestSupport.apk(host.app, packageName, content));
    }

    @Test
    public void eachInstalledAppIsScannedAndItsResultNotified() throws Exception {
        host = Host.start();
        // the first run turns the live scan on
        host.firstRun("01077000011");
        EngineTestSupport.startPastLicence(host.app, 0);

        install("com.example.eicar", EngineTestSupport.EICAR);
        host.waitUntil("the scan's notification", 5000, () -> notifications().size() == 1);
        Notification infected = notifications().get(0);
        assertEquals("com.example.eicar", infected.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("바이러스가 감지 되었습니다!", infected.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Activity_TelsarixVaccine.class.getName(),
                shadowOf(infected.contentIntent).getSavedIntent().getComponent().getClassName());

        install("com.example.clean", "PK plain content");
        // the clean result stands beside the warning, not over it
        host.waitUntil("the clean app's notification", 5000, () -> notifications().size() == 2);
        Notification clean = notifications().stream()
                .filter(n -> "com.example.clean".equals(n.extras.getString(Notification.EXTRA_TITLE))).findFirst().get();
        assertEquals("바이러스가 없는 안전한 앱 입니다.", clean.extras.getString(Notification.EXTRA_TEXT));
        assertNull(clean.contentIntent);
    }
}
