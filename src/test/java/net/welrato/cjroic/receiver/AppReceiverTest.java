package net.welrato.cjroic.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Host;
import net.welrato.cjroic.service.AppService;
import net.welrato.cjroic.service.ServiceSupport;

/** The restart of the background service: the alarm set when it is destroyed reaches AppReceiver. */
@RunWith(RobolectricTestRunner.class)
public class AppReceiverTest {

    @Before
    @After
    public void newProcess() throws Exception {
        ServiceSupport.newProcess();
    }

    /** The restart alarms waiting in AlarmManager. */
    private static long restartAlarms(Host host) {
        AlarmManager alarms = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
        return shadowOf(alarms).getScheduledAlarms().stream()
                .filter(alarm -> "android.intent.action.APP_SERVICE_RESTART".equals(shadowOf(alarm.operation).getSavedIntent().getAction()))
                .count();
    }

    @Test
    public void aStoppedServiceIsStartedAgainByTheRestartAlarm() throws Exception {
        Host host = ServiceSupport.withNotification("01082000001");
        AppService first = host.service(AppService.class);
        host.stop(AppService.class);
        // the alarm, set for now, went off: the receiver started a new service and cancelled the alarm
        assertNotSame(first, host.service(AppService.class));
        assertNotNull(ServiceSupport.notification(host));
        assertEquals(0, restartAlarms(host));
    }

    @Test
    public void withTheShortcutOffAStoppedServiceStaysStopped() throws Exception {
        Host host = ServiceSupport.withNotification("01082000002");
        host.click("btn_set11");
        host.stop(AppService.class);
        assertEquals(0, restartAlarms(host));
        assertNull(host.service(AppService.class));
    }
}
