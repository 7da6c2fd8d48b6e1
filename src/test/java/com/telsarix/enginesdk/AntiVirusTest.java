package com.telsarix.enginesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.telsarix.enginesdk.av.EngineManagerWrapper;
import com.telsarix.enginesdk.av.ListScanCallback;
import com.telsarix.enginesdk.av.ListScanElement;
import com.telsarix.enginesdk.av.ListScanResult;
import com.telsarix.enginesdk.av.MalwareInfo;
import com.telsarix.enginesdk.av.SingleScanCallback;
import com.telsarix.enginesdk.av.SingleScanElement;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AntiVirusTest extends EngineTestSupport {

    /** Records a list scan's callbacks in order. */
    static class ListRecorder implements ListScanCallback {
        final List<String> events = new ArrayList<>();
        ListScanResult result;
        int lastProgress = -1;

        @Override
        public void onCancel(int ret, ListScanElement element, ListScanResult result) {
            events.add("cancel " + ret);
            this.result = result;
        }

        @Override
        public void onComplete(int ret, ListScanElement element, ListScanResult result) {
            events.add("complete " + ret);
            this.result = result;
        }

        @Override
        public void onScanError(int ret, ListScanElement element) {
            events.add("error " + ret);
        }

        @Override
        public void onUpdateProgress(int progress, int completedCount, int totalCount) {
            lastProgress = progress;
        }
    }

    static class SingleRecorder implements SingleScanCallback {
        Integer ret;
        MalwareInfo info;

        @Override
        public void onComplete(int ret, SingleScanElement element, MalwareInfo malwareInfo) {
            this.ret = ret;
            this.info = malwareInfo;
        }

        @Override
        public void onScanError(int ret, SingleScanElement element) {
            this.ret = ret;
        }
    }

    private ListScanElement allApps() {
        return new ListScanElement.Builder(app).setTargetAppScope(2).setScanScope(1).build();
    }

    private AntiVirus antiVirus() {
        return (AntiVirus) SDKManager.getInstance().getEngine(1);
    }

    @Test
    public void listScanOfInstalledAppsFlagsTheEicarApp() throws Exception {
        startPastLicence(0);
        install("com.example.eicar", EICAR);
        install("com.example.clean", "PK plain content");
        ListRecorder recorder = new ListRecorder();

        assertEquals(0, antiVirus().scan(allApps(), recorder));
        idleUntil(() -> !recorder.events.isEmpty());

        assertEquals("complete 0", recorder.events.get(0));
        assertEquals(100, recorder.lastProgress);
        assertEquals(1, recorder.result.getDetectedCount());
        assertTrue(recorder.result.getTotalCount() >= 2);
        MalwareInfo info = recorder.result.getDetectedList().get(0);
        assertEquals("com.example.eicar", info.getPkgName());
        assertEquals("EICAR-Test-File", info.getSignatureName());
        String log = new String(Files.readAllBytes(workingFile("log/normal/av/malware.log").toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.contains("detected count: 1") && log.contains("com.example.eicar"));
    }

    @Test
    public void singleScanOfAnInstalledApk() throws Exception {
        startPastLicence(0);
        String eicarApk = install("com.example.eicar", EICAR);
        String cleanApk = install("com.example.clean", "clean");
        SingleRecorder infected = new SingleRecorder();
        SingleRecorder clean = new SingleRecorder();

        SingleScanElement element = new SingleScanElement.Builder(app).setScanScope(1).setCloudScanType(0).setTargetPath(eicarApk).build();
        assertEquals("com.example.eicar", element.getPackageName());
        assertEquals(0, antiVirus().scan(element, infected));
        idleUntil(() -> infected.ret != null);
        assertEquals(0, antiVirus().scan(new SingleScanElement.Builder(app).setTargetPath(cleanApk).build(), clean));
        idleUntil(() -> clean.ret != null);

        assertEquals(0, (int) infected.ret);
        assertEquals("EICAR-Test-File", infected.info.getSignatureName());
        assertEquals(AntiVirus.MALWARE_TYPE.VIRUS, infected.info.getMalwareType());
        assertEquals(0, (int) clean.ret);
        assertNull(clean.info);
    }

    @Test
    public void scanRulesFollowTheOperationFlags() throws Exception {
        startPastLicence(0);
        File loose = new File(app.getCacheDir(), "loose.bin");
        Files.write(loose.toPath(), EICAR.getBytes(StandardCharsets.ISO_8859_1));
        SingleScanElement notInstalled = new SingleScanElement.Builder(app).setTargetPath(loose.getPath()).build();
        try {
            antiVirus().scan(notInstalled, new SingleRecorder());
            fail("file outside installed apps scanned without flag 2");
        } catch (UnsupportedOperationException expected) {
        }
        try {
            antiVirus().scan(new ListScanElement.Builder(app).setTargetAppScope(2).setScanScope(3).build(), new ListRecorder());
            fail("PUA scan without flag 1");
        } catch (UnsupportedOperationException expected) {
        }
    }

    @Test
    public void cancelWaitsForTheRunningListScan() throws Exception {
        startPastLicence(0);
        install("com.example.eicar", EICAR);
        ListRecorder recorder = new ListRecorder();
        List<String> events = recorder.events;

        assertEquals(0, antiVirus().scan(allApps(), recorder));
        assertEquals(-3, antiVirus().scan(allApps(), new ListRecorder()));
        assertEquals(1, antiVirus().cancel(result -> events.add("cancel done " + result)));
        idleUntil(() -> events.size() == 2);

        assertTrue(events.toString(), events.get(0).startsWith("c"));
        assertEquals("cancel done 0", events.get(1));
    }

    @Test
    public void aFailedListScanIsReportedWithItsCode() throws Exception {
        startPastLicence(0);
        Field engine = AntiVirus.class.getDeclaredField("ENGINE_MANAGER");
        engine.setAccessible(true);
        ((EngineManagerWrapper) engine.get(null)).unloadEngine();
        ListRecorder recorder = new ListRecorder();

        assertEquals(0, antiVirus().scan(allApps(), recorder));
        idleUntil(() -> !recorder.events.isEmpty());

        assertEquals("error -1", recorder.events.get(0));
        // module 1 | ERROR 0x10, function 9, error -1
        String[] reports = new File(SDKContext.getAhlohaDirectory(app)).list((dir, name) -> name.endsWith("_1109ffff.rpt"));
        assertNotNull(reports);
        assertEquals(1, reports.length);
    }
}
