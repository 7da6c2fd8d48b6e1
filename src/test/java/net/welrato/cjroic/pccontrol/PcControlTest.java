package net.welrato.cjroic.pccontrol;

import static org.junit.Assert.assertFalse;

import android.net.NetworkCapabilities;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.gif.GifDrawable;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Host;
import net.welrato.cjroic.R;
import net.welrato.cjroic.fragments.FragmentType;
import net.welrato.cjroic.fragments.backup.BackupTest;
import stubs.server.StubServers;

@RunWith(RobolectricTestRunner.class)
public class PcControlTest {

    /** Waits while the page plays its sending animation, which ends each connect and each command. */
    private static void animation(Host host) {
        ImageView state = host.main().findViewById(R.id.img_state);
        host.waitUntil("the animation", 5000, () -> state.getDrawable() instanceof GifDrawable);
        host.waitUntil("the animation's end", 5000, () -> !(state.getDrawable() instanceof GifDrawable));
    }

    /** Shows the PC page, which connects to the PC agent. */
    private static void openPage(Host host) {
        host.main().showFragmentByIndex(FragmentType.FRAGMENT_CONTROL_PC.ordinal());
        host.settle();
        animation(host);
        assertFalse("connected", host.showing("btn_connect"));
    }

    /** Presses a PC button and confirms; returns the commands the PC agent got meanwhile. */
    private static String press(Host host, String button) throws Exception {
        int before = StubServers.pcCommands().length();
        host.click(button);
        host.answer("네");
        animation(host);
        return StubServers.pcCommands().substring(before);
    }

    private static boolean received(String command) {
        try {
            return Arrays.asList(StubServers.pcCommands().split(",")).contains(command);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void shutdownAndRebootReachThePc() throws Exception {
        Host host = BackupTest.startOn("01055512101");
        host.charging(true);
        host.camera("IMG_12101.jpg", 1000);
        // commands need backup on; on Wi-Fi with the charger in, the photo goes first
        BackupTest.turnOn(host);
        host.waitUntil("the backup's end", 20000, () -> host.showing("백업 완료!"));
        openPage(host);
        press(host, "layout_0");
        host.waitUntil("the shutdown at the PC", 5000, () -> received("9"));
        press(host, "layout_1");
        host.waitUntil("the reboot at the PC", 5000, () -> received("8"));
        // the agent acknowledged both: the page stays connected
        assertFalse(host.showing("btn_connect"));
    }

    @Test
    public void commandsGoOnlyWithBackupOnWhileChargingOnWifi() throws Exception {
        Host host = Host.start();
        host.phoneNumber("01055512102");
        host.firstRun("01055512102");
        host.network(NetworkCapabilities.TRANSPORT_CELLULAR);
        openPage(host);
        assertFalse("backup off", press(host, "layout_0").contains("9"));

        BackupTest.turnOn(host);
        openPage(host);
        assertFalse("not charging", press(host, "layout_0").contains("9"));
        host.charging(true);
        assertFalse("on mobile data", press(host, "layout_0").contains("9"));
    }
}
