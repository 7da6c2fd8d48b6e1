// Stand-in for the engine library "EngineManager" (native, not in the project): the anti-virus
// engine behind av.EngineManagerWrapper. It loads byte-pattern signatures from the stand-in rule
// files (v3mobiled*.v3d: "sig=<id>;<name id>;<malware type>;<hex pattern>", v3mobilen.v3d:
// "name=<name id>;<name>", mdti.mtd: "threat=<package>;<category>;<severity>") and looks for them
// in a file's bytes and, for a zip (APK), in each entry. The assets hold one signature: the
// standard EICAR test string.
package com.telsarix.enginesdk.av;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;

import com.telsarix.enginesdk.AntiVirus;
import com.telsarix.enginesdk.ShadowSDKVerify;
import com.telsarix.enginesdk.mdti.ThreatAppInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(EngineManagerWrapper.class)
public class ShadowEngineManagerWrapper {
    private static final String[] FILES = {"libavengine.so", "v3mobiled.v3d", "v3mobiled2.v3d", "v3mobilen.v3d", "mdti.mtd"};

    private static File engineDir;
    private static final List<String[]> SIGNATURES = new ArrayList<>();
    private static final HashMap<String, String> NAMES = new HashMap<>();
    private static final HashMap<String, String[]> THREATS = new HashMap<>();
    private static final List<String> READY_TO_SEND = new ArrayList<>();
    private static final ListScanResult STATUS = new ListScanResult();
    private static volatile boolean cancelled;
    private static volatile boolean stopSending;
    private static boolean debug;

    @Implementation
    protected int loadEngine(String enginePath) {
        File library = new File(enginePath);
        if (ShadowSDKVerify.readValue(library, "version") == null) {
            return -300;
        }
        synchronized (ShadowEngineManagerWrapper.class) {
            engineDir = library.getParentFile();
            SIGNATURES.clear();
            NAMES.clear();
            THREATS.clear();
            for (String file : FILES) {
                for (String line : lines(new File(engineDir, file))) {
                    if (line.startsWith("sig=")) {
                        SIGNATURES.add(line.substring(4).split(";"));
                    } else if (line.startsWith("name=")) {
                        String[] name = line.substring(5).split(";", 2);
                        NAMES.put(name[0], name[1]);
                    } else if (line.startsWith("threat=")) {
                        String[] threat = line.substring(7).split(";");
                        THREATS.put(threat[0], threat);
                    }
                }
            }
        }
        return 0;
    }

    @Implementation
    protected int unloadEngine() {
        synchronized (ShadowEngineManagerWrapper.class) {
            engineDir = null;
            SIGNATURES.clear();
        }
        return 0;
    }

    @Implementation
    protected int getVersionAll(TreeMap<String, String> versions) {
        return ShadowSDKVerify.putVersions(engineDir, versions, FILES);
    }

    @Implementation
    protected int scanFile(SingleScanElement element, MalwareInfo malwareInfo) {
        String path = element.getTargetPath();
        if (engineDir == null) {
            return -1;
        }
        if (path == null || !new File(path).isFile()) {
            return -2;
        }
        scan(path, element.getPackageName(), element.getScanScope(), malwareInfo);
        return 0;
    }

    @Implementation
    protected int scanList(ListScanElement element, ListScanResult result) {
        if (engineDir == null) {
            return -1;
        }
        cancelled = false;
        List<String[]> targets = new ArrayList<>();
        Context context = element.getContext();
        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> apps = pm.getInstalledApplications(0);
        if (element.scanMalware == 1 && element.getTargetAppScope() != AntiVirus.TARGET_APPLICATION_SCOPE.NONE) {
            for (ApplicationInfo app : apps) {
                boolean system = (app.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
                if (app.sourceDir != null && (element.getTargetAppScope() == AntiVirus.TARGET_APPLICATION_SCOPE.ALL || !system)) {
                    targets.add(new String[]{app.sourceDir, app.packageName});
                }
            }
        }
        if (element.scanMalware == 1 && element.getTargetDirectory() != null) {
            collect(new File(element.getTargetDirectory()), element.isRecursiveScanOn(), targets);
        }
        synchronized (STATUS) {
            STATUS.totalCnt = targets.size();
            STATUS.completedCnt = 0;
            STATUS.detectedCnt = 0;
        }
        result.totalCnt = targets.size();
        for (String[] target : targets) {
            if (cancelled) {
                return -100;
            }
            MalwareInfo info = new MalwareInfo();
            if (scan(target[0], target[1], element.getScanScope(), info)) {
                result.detectedList.add(info);
                result.detectedCnt++;
            }
            result.completedCnt++;
            synchronized (STATUS) {
                STATUS.completedCnt = result.completedCnt;
                STATUS.detectedCnt = result.detectedCnt;
            }
        }
        if (element.isMdtiScanOn()) {
            boolean report = (element.optionThreatScan & AntiVirus.MDTI_SCAN_TYPE.MDTI_REPORT_ON) != 0;
            for (ApplicationInfo app : apps) {
                String[] threat = THREATS.get(app.packageName);
                if (threat == null) {
                    continue;
                }
                ThreatAppInfo info = new ThreatAppInfo();
                info.packageName = app.packageName;
                info.category = Integer.parseInt(threat[1]);
                info.severity = Integer.parseInt(threat[2]);
                info.apkPath = app.sourceDir;
                info.installer = pm.getInstallerPackageName(app.packageName);
                info.appType = ThreatAppInfo.THREAT_DETECT_APP_TYPE.APP_TYPE_INSTALLED;
                info.detectType = ThreatAppInfo.THREAT_DETECT_TYPE.DETECT_TYPE_DETECT;
                if (report) {
                    info.detectType |= ThreatAppInfo.THREAT_DETECT_TYPE.DETECT_TYPE_REPORT;
                    result.threatAppReportCnt++;
                }
                result.threatAppInfoList.add(info);
                result.threatAppCnt++;
            }
        }
        return 0;
    }

    @Implementation
    protected int getScanStatus(ListScanResult result) {
        synchronized (STATUS) {
            result.totalCnt = STATUS.totalCnt;
            result.completedCnt = STATUS.completedCnt;
            result.detectedCnt = STATUS.detectedCnt;
        }
        return 0;
    }

    @Implementation
    protected int cancelScanList() {
        cancelled = true;
        return 0;
    }

    @Implementation
    protected int setAllowFileSending(SendingFileProperties properties) {
        if (!new File(properties.path).isFile()) {
            return -2;
        }
        synchronized (READY_TO_SEND) {
            READY_TO_SEND.add(properties.path);
        }
        return 0;
    }

    @Implementation
    protected int getReadyFileCountToSend() {
        synchronized (READY_TO_SEND) {
            return READY_TO_SEND.size();
        }
    }

    /**
     * The maker's collection server is not reachable here: the files are delivered into the
     * engine's "outbox" folder instead.
     */
    @Implementation
    protected int sendFiles(Context context, Handler handler) {
        stopSending = false;
        File outbox = new File(context.getFilesDir(), "telsarix/engine/outbox");
        outbox.mkdirs();
        while (!stopSending) {
            String path;
            synchronized (READY_TO_SEND) {
                if (READY_TO_SEND.isEmpty()) {
                    return 0;
                }
                path = READY_TO_SEND.remove(0);
            }
            try {
                Files.copy(new File(path).toPath(), new File(outbox, System.nanoTime() + "_" + new File(path).getName()).toPath());
            } catch (IOException e) {
                return -1;
            }
        }
        return -100;
    }

    @Implementation
    protected int stopSendingFiles() {
        stopSending = true;
        return 0;
    }

    @Implementation
    protected int setDebugOption() {
        debug = true;
        return 0;
    }

    private static void collect(File file, boolean recursive, List<String[]> targets) {
        File[] children = file.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isFile()) {
                targets.add(new String[]{child.getPath(), null});
            } else if (recursive) {
                collect(child, true, targets);
            }
        }
    }

    /** True when a signature of the scope matched; malwareInfo then holds the detection. */
    private static boolean scan(String path, String pkgName, int scanScope, MalwareInfo malwareInfo) {
        byte[] data;
        try {
            data = Files.readAllBytes(new File(path).toPath());
        } catch (IOException e) {
            return false;
        }
        boolean zip = data.length > 1 && data[0] == 'P' && data[1] == 'K';
        int fileType = zip ? AntiVirus.FILE_TYPE.FILE_TYPE_APK
                : (data.length > 3 && new String(data, 0, 3, StandardCharsets.ISO_8859_1).equals("dex")) ? AntiVirus.FILE_TYPE.FILE_TYPE_DEX
                : AntiVirus.FILE_TYPE.GENERAL;
        if (match(data, path, pkgName, fileType, 0, scanScope, malwareInfo)) {
            return true;
        }
        if (zip) {
            try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(data))) {
                ZipEntry entry;
                while ((entry = in.getNextEntry()) != null) {
                    if (!entry.isDirectory() && match(in.readAllBytes(), path, pkgName, fileType, 1, scanScope, malwareInfo)) {
                        return true;
                    }
                }
            } catch (IOException ignored) {
            }
        }
        return false;
    }

    private static synchronized boolean match(byte[] data, String path, String pkgName, int fileType, int depth, int scanScope,
            MalwareInfo malwareInfo) {
        for (String[] signature : SIGNATURES) {
            int malwareType = Integer.parseInt(signature[2]);
            boolean pua = malwareType == AntiVirus.MALWARE_TYPE.PUP || malwareType == AntiVirus.MALWARE_TYPE.ADWARE;
            if (pua && scanScope == AntiVirus.SCAN_SCOPE.MALWARE_ONLY) {
                continue;
            }
            if (indexOf(data, hex(signature[3])) >= 0) {
                malwareInfo.signatureId = Integer.parseInt(signature[0]);
                malwareInfo.signatureNameId = Long.parseLong(signature[1]);
                malwareInfo.signatureName = NAMES.get(signature[1]);
                malwareInfo.malwareType = malwareType;
                malwareInfo.detectScope = pua ? AntiVirus.DETECTED_SCOPE.PUA : AntiVirus.DETECTED_SCOPE.MALWARE;
                malwareInfo.fileType = fileType;
                malwareInfo.filePath = path;
                malwareInfo.pkgName = pkgName;
                malwareInfo.detectDepth = depth;
                malwareInfo.detectScanner = AntiVirus.SCANNER_TYPE.SIGNATURE_SCANNER;
                return true;
            }
        }
        return false;
    }

    private static int indexOf(byte[] data, byte[] pattern) {
        outer:
        for (int i = 0; i + pattern.length <= data.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static List<String> lines(File file) {
        try {
            return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return new ArrayList<>();
        }
    }
}
