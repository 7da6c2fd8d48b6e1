package com.telsarix.enginesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.telsarix.enginesdk.rc.RootCheckCallback;
import com.telsarix.enginesdk.rc.RootCheckElement;
import com.telsarix.enginesdk.rc.RootCheckInfo;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RootCheckerTest extends EngineTestSupport {

    private RootCheckInfo check(RootChecker rootChecker) throws Exception {
        final RootCheckInfo[] info = new RootCheckInfo[1];
        assertEquals(0, rootChecker.startCheck(new RootCheckElement.Builder(app).build(), new RootCheckCallback() {
            @Override
            public void onCheck(int ret, RootCheckElement element, RootCheckInfo result) {
                assertEquals(0, ret);
                info[0] = result;
            }

            @Override
            public void onStop() {
            }
        }));
        idleUntil(() -> info[0] != null);
        return info[0];
    }

    private static boolean suOnPath() {
        for (String dir : System.getenv("PATH").split(":")) {
            if (new File(dir, "su").isFile()) {
                return true;
            }
        }
        return new File("/system/xbin/su").exists();
    }

    @Test
    public void checkAnswersFromTheDeviceState() throws Exception {
        RootChecker rootChecker = (RootChecker) startPastLicence(0).getEngine(2);

        RootCheckInfo before = check(rootChecker);
        assertEquals(suOnPath(), (before.getDetectedType() & RootChecker.DETECTED_TYPE.DETECTED_ROOTING) != 0);
        assertEquals(0, before.getDetectedType() & RootChecker.DETECTED_TYPE.DETECTED_HOOKING);

        install("de.robv.android.xposed.installer", "PK");
        RootCheckInfo after = check(rootChecker);
        assertTrue((after.getDetectedType() & RootChecker.DETECTED_TYPE.DETECTED_HOOKING) != 0);
    }

    @Test
    public void tamperTokensNeedTheirFlagAndVerify() throws Exception {
        RootChecker withoutFlag = (RootChecker) startPastLicence(0).getEngine(2);
        try {
            withoutFlag.getAuthToken((ret, token) -> { });
            fail("token without operation flag 32");
        } catch (UnsupportedOperationException expected) {
        }
        SDKManager.restoreAll(app);

        RootChecker rootChecker = (RootChecker) startPastLicence(32).getEngine(2);
        final String[] token = new String[1];
        assertEquals(0, rootChecker.getAuthToken((ret, value) -> token[0] = ret == 0 ? value : "error " + ret));
        idleUntil(() -> token[0] != null);
        assertFalse(token[0].startsWith("error"));

        final Integer[] verified = new Integer[1];
        assertEquals(0, rootChecker.verifyAuthToken(token[0], (ret, value) -> verified[0] = ret));
        idleUntil(() -> verified[0] != null);
        assertEquals(0, (int) verified[0]);
    }
}
