package com.telsarix.enginesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.IBinder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Error reports, the report service, logging and the command history.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportingTest extends EngineTestSupport {

    private String[] reports() {
        String[] names = new File(SDKContext.getAhlohaDirectory(app)).list((dir, name) -> name.endsWith(".rpt"));
        return names == null ? new String[0] : names;
    }

    @Test
    public void errorReportsCarryThePackedCodeAndSkipIgnoredIds() throws Exception {
        startPastLicence(0);
        assertEquals(0, AHLOHAClient.sendError(1, 8, -5));
        assertEquals(0, AHLOHAClient.sendError(1, 8, -3));
        assertEquals(0, AHLOHAClient.sendException(2, 14, new java.io.IOException()));

        List<String> names = new ArrayList<>();
        for (String name : reports()) {
            names.add(name.substring(name.indexOf('_') + 1));
        }
        assertEquals(2, names.size());
        assertTrue(names.toString(), names.contains("1108fffb.rpt"));
        // EXCEPTION 0x20 | module 2, function 14, IOException is code 8
        assertTrue(names.toString(), names.contains("220e0008.rpt"));
    }

    @Test
    public void errorReportsCanBeTurnedOff() throws Exception {
        new OptionElement.Builder().setUseErrorReport(false).build();
        startPastLicence(0);
        assertEquals(-18, AHLOHAClient.sendError(1, 8, -5));
        assertEquals(0, reports().length);
        java.lang.reflect.Field enabled = AHLOHAClient.class.getDeclaredField("enabled");
        enabled.setAccessible(true);
        enabled.set(null, true);
    }

    @Test
    public void reportServiceRefusesAnUntrustedCallerAndReportsAreMade() throws Exception {
        startPastLicence(0);
        IBinder binder = Robolectric.buildService(ReportService.class).create().get().onBind(null);
        ReportData data = new ReportData.Builder().setIssuer("desk").setIssueID("42").setRecipient("user").build();
        try {
            IReportServiceInterface.Stub.asInterface(binder).doCommand(7, data);
            fail("untrusted caller served");
        } catch (SecurityException expected) {
        }

        assertEquals(0, SDKManager.prepareReportSync(app));
        assertEquals(0, SDKManager.reportSync(app, data, 0));
        File zip = new File(new File(SDKContext.getWorkingDirectory(app)).getParent(), "report.zip");
        try (ZipFile report = new ZipFile(zip)) {
            assertNotNull(report.getEntry("log/normal/all.log"));
            assertNotNull(report.getEntry("log/report/appinfo.txt"));
            assertEquals(null, report.getEntry("v3mobiled.v3d"));
        }
    }

    @Test
    public void loggingAndCommandHistory() throws Exception {
        startPastLicence(0);
        File all = workingFile("log/normal/all.log");
        assertEquals(0, SDKLogger.normalLog("T", "hello"));
        assertTrue(new String(Files.readAllBytes(all.toPath()), StandardCharsets.UTF_8).contains("T: hello"));
        assertEquals(-16, SDKLogger.initialize(workingFile("other.log").getPath()));

        String path = workingFile("instant.log").getPath();
        SDKLogger.instantLog(path, "T", "one", true);
        SDKLogger.instantLog(path, "T", "two", true);
        assertEquals(2, Files.readAllLines(new File(path).toPath()).size());
        SDKLogger.instantLog(path, "T", "three", false);
        assertEquals(1, Files.readAllLines(new File(path).toPath()).size());

        // a command is a file while it runs, and every command of the start is gone again
        String history = AntiVirus.getCommandHistoryPath(app);
        SDKCommandManager.CommandInfo command = SDKCommandManager.createCommand(30, history);
        File[] running = new File(history).listFiles(SDKCommandManager.commandNameFilter);
        assertEquals(1, running.length);
        assertEquals(30, SDKCommandManager.parseCommandInfoFromFile(running[0]).commandID);
        assertTrue(SDKCommandManager.deleteCommand(command));
        for (String module : new String[]{"av", "rc", "up"}) {
            File[] left = new File(SDKContext.getCommnandLogDirectory(app) + module).listFiles(SDKCommandManager.commandNameFilter);
            assertEquals(module, 0, left == null ? 0 : left.length);
        }
    }
}
