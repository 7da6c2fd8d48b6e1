package com.telsarix.enginesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.telsarix.enginesdk.rc.AppCheck;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SDKManagerTest extends EngineTestSupport {

    @Test
    public void initializeStopsAtTheRefusedLicence() throws Exception {
        try {
            SDKManager.initialize(app, "YOUR_APP_INFO");
            fail("licence accepted");
        } catch (IllegalArgumentException expected) {
            assertEquals("Invalid license number.", expected.getMessage());
        }
        assertNull(SDKManager.getInstance());
        assertNull(Updater.getInstance());
        assertNull(AntiVirus.getInstance());
        // the start up to the check ran: logger, engine files copied and verified
        assertTrue(workingFile("log/normal/all.log").length() > 0);
        assertTrue(workingFile("libupdater.so").isFile());
    }

    @Test
    public void startPastLicenceLoadsEnginesAndRestoreClearsThem() throws Exception {
        SDKManager manager = startPastLicence(0);
        assertNotNull(manager.getEngine(1));
        assertNotNull(manager.getEngine(2));
        assertNotNull(manager.getEngine(3));
        assertTrue(workingFile("libavengine.so").isFile());

        assertEquals(0, SDKManager.restoreAll(app));
        assertNull(SDKManager.getInstance());
        assertNull(AntiVirus.getInstance());
        assertNull(RootChecker.getInstance());
        assertNull(Updater.getInstance());
        assertFalse(workingFile("libavengine.so").exists());
        assertTrue(workingFile("log/normal/all.log").exists());

        // a restored SDK starts again from fresh copies
        assertNotNull(startPastLicence(0).getEngine(1));
        assertTrue(workingFile("libavengine.so").isFile());
    }

    @Test
    public void builtOptionsReachTheEngine() throws Exception {
        final List<Message> messages = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(Message.obtain(msg));
            }
        };
        // as MyApplication does, the result of build() is not kept
        new OptionElement.Builder().setHandler(handler).setUseErrorReport(true).build();
        startPastLicence(0);
        idleUntil(() -> !messages.isEmpty());
        assertEquals(2001, messages.get(0).what);
        assertEquals(0, ((AppCheck) messages.get(0).obj).getResult());
    }
}
