package com.telsarix.enginesdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import com.telsarix.enginesdk.av.ScanResultLogger;

import org.junit.After;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Puts the SDK into the state that follows a successful licence check, without a key: the start
 * that SDKManager.initialize does, with the Updater loaded directly instead of through its
 * licence check, and the given operation flags granted as a licence would grant them. The SDK's
 * tests run on a plain Application, not the app's.
 */
@Config(application = Application.class)
public abstract class EngineTestSupport {
    /** The standard EICAR test string, put together here so that no file of the project holds it. */
    public static final String EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$" + "EICAR-STANDARD-ANTIVIRUS" + "-TEST-FILE!$H+H*";

    protected final Application app = RuntimeEnvironment.getApplication();

    protected SDKManager startPastLicence(int operationFlags) throws Exception {
        return startPastLicence(app, operationFlags);
    }

    /** The same for any application, e.g. the app's own in the app's tests. */
    public static SDKManager startPastLicence(Application app, int operationFlags) throws Exception {
        SDKManager.startCore(app);
        Updater updater = ReflectionHelpers.callConstructor(Updater.class, ClassParameter.from(Context.class, app));
        ReflectionHelpers.setStaticField(Updater.class, "INSTANCE", updater);
        assertEquals(0, updater.load());
        SDKOperationManager.getInstance().initialize(app, operationFlags);
        SDKManager.startEngines(app);
        ReflectionHelpers.setStaticField(SDKManager.class, "INSTANCE",
                ReflectionHelpers.callConstructor(SDKManager.class, ClassParameter.from(Context.class, app)));
        return SDKManager.getInstance();
    }

    /** Each test has its own files folder; the process-wide result logger is bound to one. */
    @After
    public void restore() throws Exception {
        restore(app);
    }

    public static void restore(Application app) throws Exception {
        SDKManager.restoreAll(app);
        OptionElement.INSTANCE = null;
        ReflectionHelpers.setStaticField(ScanResultLogger.class, "INSTANCE", null);
    }

    /** Installs a package whose APK is a file with the given content; returns the APK path. */
    protected String install(String packageName, String content) throws IOException {
        PackageInfo info = apk(app, packageName, content);
        shadowOf(app.getPackageManager()).installPackage(info);
        return info.applicationInfo.sourceDir;
    }

    /** A package whose APK is a file with the given content, not yet installed. */
    public static PackageInfo apk(Application app, String packageName, String content) throws IOException {
        File apk = new File(app.getCacheDir(), packageName + ".apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(content.getBytes(StandardCharsets.ISO_8859_1));
        }
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.publicSourceDir = apk.getPath();
        return info;
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    protected static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    protected File workingFile(String name) {
        return new File(SDKContext.getWorkingDirectory(app) + name);
    }
}
