// Stand-in for the engine library "EngineManager" (native, not in the project): the updater behind
// up.EngineManagerWrapper. Its licence checks and authentication always refuse (-1011, invalid
// licence number): no licence is known to it, so it grants no operation flags. An update goes over
// the updatable engine files in the working directory, reports each as checked, finds no newer
// file (there is no update server here) and ends with 2 (up to date), or -1031 when cancelled.
package com.telsarix.enginesdk.up;

import com.telsarix.enginesdk.ShadowSDKVerify;

import java.io.File;
import java.util.TreeMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(EngineManagerWrapper.class)
public class ShadowEngineManagerWrapper {
    private static final int INVALID_LICENSE = -1011;
    private static final String[] UPDATABLE = {"v3mobiled.v3d", "v3mobiled2.v3d", "v3mobilen.v3d", "rootchecker2.rcd", "mdti.mtd", "mmsv.ini"};

    private static File engineDir;
    private static final CallbackInfo PROGRESS = new CallbackInfo();
    private static volatile boolean updating;
    private static volatile boolean cancelled;

    @Implementation
    protected int loadUpdater(String updaterPath) {
        File library = new File(updaterPath);
        if (ShadowSDKVerify.readValue(library, "version") == null) {
            return -300;
        }
        engineDir = library.getParentFile();
        return 0;
    }

    @Implementation
    protected int unloadUpdater() {
        engineDir = null;
        return 0;
    }

    @Implementation
    protected int initUpdater(String telsarixPath, int sdkVersion) {
        return new File(telsarixPath).isDirectory() && engineDir != null ? 0 : -1;
    }

    @Implementation
    protected int checkLicenseValidity(String license, String packageName) {
        return INVALID_LICENSE;
    }

    @Implementation
    protected int checkAddOnLicensesValidity(String[] licenses, String packageName) {
        return INVALID_LICENSE;
    }

    @Implementation
    protected int getAddOnOperationFlag(String license) {
        return 0;
    }

    @Implementation
    protected int getOperationFlag() {
        return 0;
    }

    @Implementation
    protected int getProductCode() {
        String code = engineDir == null ? null : ShadowSDKVerify.readValue(new File(engineDir, "code.prod"), "product");
        return code == null ? -1 : Integer.parseInt(code);
    }

    @Implementation
    protected int getVersionAll(TreeMap<String, String> versions) {
        if (engineDir == null) {
            return -1;
        }
        versions.put("libupdater.so", ShadowSDKVerify.readValue(new File(engineDir, "libupdater.so"), "version"));
        String suarez = ShadowSDKVerify.readValue(new File(engineDir, "SUarez/conf/bldinfo.ini"), "version");
        if (suarez != null) {
            versions.put("SUarez", suarez);
        }
        return 0;
    }

    @Implementation
    protected int setDebugOption() {
        return 0;
    }

    @Implementation
    protected int startAuthentication(AuthElement element, AuthResult result) {
        result.ret = com.telsarix.enginesdk.Updater.AUTHENTICATION_RESULT.AUTH_FAILED;
        result.remainDays = 0;
        result.profileDirPath = element.getProfileDirPath();
        return INVALID_LICENSE;
    }

    @Implementation
    protected int cancelSuarez() {
        if (!updating) {
            return -1052;
        }
        cancelled = true;
        return 0;
    }

    @Implementation
    protected int startUpdate(UpdateElement element, UpdateResult result) {
        File dir = engineDir;
        if (dir == null) {
            return -1;
        }
        cancelled = false;
        updating = true;
        try {
            int total = 0;
            for (String name : UPDATABLE) {
                total += new File(dir, name).isFile() ? 1 : 0;
            }
            setProgress(0, total);
            result.totalDownCount = total;
            result.authResult = com.telsarix.enginesdk.Updater.AUTHENTICATION_RESULT.AUTH_FAILED;
            for (int done = 1; done <= total; done++) {
                if (cancelled) {
                    return -1031;
                }
                Thread.sleep(50);
                setProgress(done, total);
                result.downCount = done;
            }
            result.updatedFiles = new String[0];
            return 2;
        } catch (InterruptedException e) {
            return -1031;
        } finally {
            updating = false;
        }
    }

    @Implementation
    protected int getUpdateInfo(CallbackInfo info) {
        synchronized (PROGRESS) {
            info.currentDownCount = PROGRESS.currentDownCount;
            info.totalDownCount = PROGRESS.totalDownCount;
            info.currentCopyCount = PROGRESS.currentCopyCount;
            info.totalCopyCount = PROGRESS.totalCopyCount;
        }
        return 0;
    }

    private static void setProgress(int down, int total) {
        synchronized (PROGRESS) {
            PROGRESS.currentDownCount = down;
            PROGRESS.totalDownCount = total;
            PROGRESS.currentCopyCount = 0;
            PROGRESS.totalCopyCount = 0;
        }
    }
}
