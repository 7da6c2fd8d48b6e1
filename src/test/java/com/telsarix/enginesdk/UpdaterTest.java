package com.telsarix.enginesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telsarix.enginesdk.up.AuthElement;
import com.telsarix.enginesdk.up.AuthResult;
import com.telsarix.enginesdk.up.UpdateCallback;
import com.telsarix.enginesdk.up.UpdateElement;
import com.telsarix.enginesdk.up.UpdateResult;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest extends EngineTestSupport {

    private Updater updater() {
        return (Updater) SDKManager.getInstance().getEngine(3);
    }

    @Test
    public void updateReportsProgressThenTheLicenceRecheckRefuses() throws Exception {
        startPastLicence(0);
        final List<Integer> progress = new ArrayList<>();
        final List<String> results = new ArrayList<>();
        UpdateCallback callback = new UpdateCallback() {
            @Override
            public void onUpdateProgress(int percent, int step, int down, int totalDown, int copy, int totalCopy) {
                progress.add(percent);
            }

            @Override
            public void onCancel(int ret, UpdateResult result) {
                results.add("cancel " + ret);
            }

            @Override
            public void onComplete(int ret, UpdateResult result) {
                results.add("complete " + ret);
            }

            @Override
            public void onError(int ret, UpdateResult result) {
                results.add("error " + ret);
            }
        };
        UpdateElement element = new UpdateElement.Builder(app).setCountryCode(82).setNetworkOpt(0).setStableEngineUpdate(true).build();

        assertEquals(0, updater().update(element, callback));
        assertEquals(-3, updater().update(element, callback));
        idleUntil(() -> !results.isEmpty());

        // no licence passes the check that follows every update
        assertEquals("error -3017", results.get(0));
        assertEquals(0, (int) progress.get(0));
        // every updatable file checked (10 to 75 is the download part); nothing newer to copy
        assertEquals(75, (int) progress.get(progress.size() - 1));
    }

    @Test
    public void authenticationRefusesTheLicence() throws Exception {
        startPastLicence(0);
        final AuthResult[] result = new AuthResult[1];
        final int[] code = new int[1];
        AuthElement element = new AuthElement.Builder().setLicenseNum("LICENSE_NUMBER_PLACEHOLDER")
                .setProfileDirPath(app.getFilesDir().getPath()).setTimeOutValue(30000L).setCountryCode(82).build();

        assertEquals(0, updater().authenticate(element, (ret, authElement, authResult) -> {
            code[0] = ret;
            result[0] = authResult;
        }));
        idleUntil(() -> result[0] != null);

        assertEquals(-1011, code[0]);
        assertEquals(Updater.AUTHENTICATION_RESULT.AUTH_FAILED, result[0].getResult());
        assertEquals(-1, result[0].getAvailableDays());
    }

    @Test
    public void versionsComeFromTheLoadedEngines() throws Exception {
        SDKManager manager = startPastLicence(0);
        AntiVirus antiVirus = (AntiVirus) manager.getEngine(1);
        RootChecker rootChecker = (RootChecker) manager.getEngine(2);

        assertEquals("1.3.0.27", antiVirus.getEngineVersion());
        assertEquals("2025.12.16.1", antiVirus.getSignatureVersion());
        assertEquals("1.1.2.14", rootChecker.getEngineVersion());
        assertEquals("2.0.1.9", updater().getUpdaterVersion());
        assertEquals("4.2.0.3", updater().getSuarezVersion());
        assertEquals("1.3.0.27", manager.getVersionAll().get("libavengine.so"));
        assertEquals(35, antiVirus.getMaxSupportedAPILevel());
        assertEquals(21, updater().getMinSupportedAPILevel());
        assertEquals(false, antiVirus.isEnginePatchable());
    }

    @Test
    public void aPolicyUpdateDecidesPatchabilityAndSupportedLevels() throws Exception {
        SDKManager manager = startPastLicence(0);
        java.nio.file.Files.write(workingFile("mmsv.ini").toPath(),
                "[0]\nminApi=21\nmaxApi=34\nlatestBuild=28\n".getBytes(java.nio.charset.StandardCharsets.UTF_8));
        assertEquals(0, MMSVManager.getInstance().update());
        EngineRegistry.updateEngineInfo();
        AntiVirus antiVirus = (AntiVirus) manager.getEngine(1);

        assertTrue(antiVirus.isEnginePatchable());
        try {
            antiVirus.scan(new com.telsarix.enginesdk.av.ListScanElement.Builder(app).setTargetAppScope(2).build(),
                    new AntiVirusTest.ListRecorder());
            throw new AssertionError("scan ran on an unsupported API level");
        } catch (UnsupportedOperationException expected) {
        }
        assertNull(com.telsarix.enginesdk.av.ListScanAsyncTask.getInstance());
    }
}
