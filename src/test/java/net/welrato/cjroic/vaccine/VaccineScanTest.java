package net.welrato.cjroic.vaccine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.telsarix.enginesdk.EngineTestSupport;
import com.telsarix.enginesdk.SDKManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import app.util.PrefsUtils;
import host.Host;
import net.welrato.cjroic.MainActivity;
import net.welrato.cjroic.application.MyApplication;
import net.welrato.cjroic.fragments.FragmentType;

/**
 * The virus scan from the program's start. A run stops at the engine's licence check; the other
 * tests put the SDK in the state after a successful check (EngineTestSupport), never the app.
 */
@RunWith(RobolectricTestRunner.class)
public class VaccineScanTest {
    private static final String ERROR = "진단을 완료하지 못했습니다.\n지속적으로 문제가 발생한다면 고객센터로 문의주세요!";

    private Host host;

    @After
    public void restoreSdk() throws Exception {
        EngineTestSupport.restore(host.app);
    }

    /** Starts the program and goes through the first run, then installs the packages (name, APK content). */
    private void startWith(String phone, String... packages) throws Exception {
        host = Host.start();
        host.firstRun(phone);
        for (int i = 0; i < packages.length; i += 2) {
            host.install(EngineTestSupport.apk(host.app, packages[i], packages[i + 1]));
        }
    }

    /** The device without a network: the engine update cannot start and the scan follows at once. */
    private void offline() {
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private void startScan() {
        host.main().showFragmentByIndex(FragmentType.FRAGMENT_VACCINE.ordinal());
        host.settle();
        host.click("btn_start");
    }

    private String text(String id) {
        return ((TextView) host.view(id)).getText().toString();
    }

    @Test
    public void theRefusedLicenceEndsTheScanFromTheSummary() throws Exception {
        startWith("01077000001");
        host.click("btn_vaccine");
        host.waitUntil("the scan's error", 10000, () -> ERROR.equals(host.toast()));

        assertTrue(host.top() instanceof MainActivity);
        assertEquals(FragmentType.FRAGMENT_VACCINE.ordinal(), host.main().getCurrentIndex());
        assertEquals("최근 검사 이력이 없습니다.", text("tv_date"));
        assertNull(SDKManager.getInstance());
        assertNull(((MyApplication) host.app).getSdkManager());
    }

    @Test
    public void scanListsTheInfectedAppAndThePageShowsTheCount() throws Exception {
        startWith("01077000002", "com.example.eicar", EngineTestSupport.EICAR, "com.example.clean", "PK plain content");
        EngineTestSupport.startPastLicence(host.app, 0);
        offline();
        startScan();
        host.waitUntil("the scan result", 20000, () -> host.showing("악성 앱 1개 발견!"));

        assertEquals("com.example.eicar", text("tv_app_name"));
        assertEquals("바이러스(VIRUS)", text("tv_type"));
        assertFalse(host.showing("btn_delete_all"));
        assertTrue(PrefsUtils.getString2(host.app, "LAST_SCAN_DATE").matches("\\d{14}"));

        host.back();
        host.answer("네");
        host.waitUntil("the page", 5000, () -> host.top() instanceof MainActivity);
        assertEquals("아래 버튼을 눌러 치료해주세요!\n탐지 개수: 1개", text("tv_desc2"));
        assertTrue(text("tv_date").startsWith("마지막 실행일 : 20"));
    }

    @Test
    public void deleteAllUninstallsEachFlaggedAppThenTheCleanScreenCloses() throws Exception {
        startWith("01077000003", "com.example.eicar1", EngineTestSupport.EICAR, "com.example.eicar2", "PK" + EngineTestSupport.EICAR);
        EngineTestSupport.startPastLicence(host.app, 0);
        offline();
        startScan();
        host.waitUntil("the scan result", 20000, () -> host.showing("악성 앱 2개 발견!"));

        host.click("btn_delete_all");
        String first = deleteAsked();
        host.uninstall(first);
        // the next flagged app is asked for at once, and delete-all goes with one left
        String second = deleteAsked();
        assertFalse(first.equals(second));
        assertFalse(host.showing("btn_delete_all"));
        host.uninstall(second);

        host.waitUntil("the clean screen to close", 10000, () -> host.top() instanceof MainActivity);
        assertFalse(host.showing("tv_desc2"));
        assertEquals(2, host.outside.stream().filter(intent -> Intent.ACTION_DELETE.equals(intent.getAction())).count());
    }

    /** The package of the last uninstall the app asked the system for. */
    private String deleteAsked() {
        List<Intent> outside = host.outside;
        Intent delete = outside.get(outside.size() - 1);
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        return delete.getData().getSchemeSpecificPart();
    }

    @Test
    public void theUpdateEndsAtTheLicenceRecheckAndTheRestoredSdkStopsTheScan() throws Exception {
        startWith("01077000004");
        EngineTestSupport.startPastLicence(host.app, 0);
        startScan();
        host.waitUntil("the scan's error", 20000, () -> ERROR.equals(host.toast()));

        String log = new String(Files.readAllBytes(new File(host.app.getFilesDir(), "telsarix/engine/log/normal/all.log").toPath()),
                StandardCharsets.UTF_8);
        assertTrue(log, log.contains("checkLicenseValidity failed"));
        // -3017 restores the SDK, whose new start is refused, so the scan cannot start
        assertNull(SDKManager.getInstance());
        assertTrue(host.top() instanceof MainActivity);
        assertEquals("", PrefsUtils.getString2(host.app, "LAST_SCAN_DATE"));
    }

    @Test
    public void theAppsCheckHandlerGetsTheEnginesChecks() throws Exception {
        host = Host.start();
        // the app's start of the SDK sets its options, then stops at the licence
        assertNull(((MyApplication) host.app).getSdkManager());
        EngineTestSupport.startPastLicence(host.app, 0);
        host.waitUntil("the hooking check", 5000, () -> ShadowLog.getLogsForTag("CLOG").stream()
                .anyMatch(log -> log.msg.equals("VaccineEngine ::: :AppCheck ::: API Hooking check result: NORMAL")));
    }
}
