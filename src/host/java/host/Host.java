package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.projection.MediaProjectionManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.os.storage.StorageManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.provider.Telephony;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import androidx.core.content.FileProvider;

import javax.imageio.ImageIO;

import net.welrato.cjroic.MainActivity;
import net.welrato.cjroic.service.AppService;
import stubs.device.MediaStoreProvider;
import stubs.server.StubServers;

/**
 * The host's part of a run under Robolectric: it starts the program as Android would (the stand-in
 * servers first, then the launcher activity), starts the screens and services that the app asks
 * for, hands results back to the screen that asked, and lets a caller act as the user (clicks,
 * typing, dialog buttons, the back key, permission grants). Used by the start command
 * ({@link Start}) and by the tests.
 */
public class Host {
    /** A screen on the stack, with the screen and request code that started it for a result. */
    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        final Screen caller;
        final int requestCode;
        final Intent intent;

        Screen(ActivityController<? extends Activity> controller, Screen caller, int requestCode, Intent intent) {
            this.controller = controller;
            this.caller = caller;
            this.requestCode = requestCode;
            this.intent = intent;
        }
    }

    /** A display's refresh: the frames drawn in it lay out what changed. */
    private static final Duration FRAME = Duration.ofMillis(16);

    /** Objects that the libraries keep for the life of the process, bound to its first context. */
    private static final String[][] PROCESS_WIDE = {
            {"androidx.localbroadcastmanager.content.LocalBroadcastManager", "mInstance"},
            {"androidx.startup.AppInitializer", "sInstance"},
            {"androidx.work.impl.WorkManagerImpl", "sDefaultInstance"},
            {"androidx.work.impl.WorkManagerImpl", "sDelegatedInstance"},
            {"androidx.work.impl.constraints.trackers.Trackers", "sInstance"}};

    /** The program of the last start in this JVM. */
    private static Host current;

    public final Application app;
    private final ArrayDeque<Screen> stack = new ArrayDeque<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** The action that binds each bindable service (by class name). */
    private final Map<String, String> bindActions = new HashMap<>();
    /** Intents for screens outside the app (settings, browser, dialer...), in the order asked. */
    public final List<Intent> outside = new ArrayList<>();
    /** The answer (RESULT_OK with this data) of the next screen outside started for a result; null: the user backs out. */
    public Intent outsideAnswer;
    /** The permission request the system's dialog shows, and the screen that asked. */
    private Intent asking;
    private Activity askedBy;
    private static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";
    /** The screen waiting for the system's screen-capture dialog, and its request. */
    private Activity captureCaller;
    private Intent captureIntent;

    private Host() {
        app = RuntimeEnvironment.getApplication();
    }

    /** Starts the stand-ins and the app's launcher screen, and lets it settle. */
    public static Host start() throws Exception {
        // A start is a new process: the program of an earlier start has ended, its screens and
        // services are gone; the libraries' process-wide objects are made anew.
        if (current != null && current.app == RuntimeEnvironment.getApplication()) {
            current.end();
        }
        for (String[] field : PROCESS_WIDE) {
            ReflectionHelpers.setStaticField(Class.forName(field[0]), field[1], null);
        }
        // The file provider's paths, which point into the storage of the earlier start.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        StubServers.start();
        // Frames are drawn one at a time as the clock moves, as on a display, so an animation that
        // starts itself again when it ends does not keep the main looper busy for ever.
        ShadowChoreographer.setPaused(true);
        // A spinner tells its listener of a selection as Android does: at its next layout, and only
        // when the selection changed (not at once on each setSelection call).
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // Alarms go off as the clock passes their time, as AlarmManager sets them off.
        ShadowAlarmManager.setAutoSchedule(true);
        Host host = new Host();
        // The device's own id, which every phone has.
        Settings.Secure.putString(host.app.getContentResolver(), Settings.Secure.ANDROID_ID, "5d1f0a2b3c4e6f70");
        host.device();
        // View animations run as the display draws them (Host.frame), as on Android.
        ShadowView.setUseRealViewAnimations(true);
        // The manifest's content providers, which Android creates as the process starts (WorkManager's start-up among them).
        for (ProviderInfo info : host.app.getPackageManager().getPackageInfo(host.app.getPackageName(),
                PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers) {
            Robolectric.buildContentProvider(Class.forName(info.name).asSubclass(ContentProvider.class)).create(info);
        }
        // The phone's own media provider (MediaStore).
        Robolectric.buildContentProvider(MediaStoreProvider.class).create(MediaStore.AUTHORITY);
        host.bindable(AppService.class, AppService.INTENT_ACTION);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(host.app, MainActivity.class.getName());
        host.stack.push(new Screen(Robolectric.buildActivity(MainActivity.class, launch).setup(), null, -1, launch));
        host.settle();
        current = host;
        return host;
    }

    /** The program as its process ends: the screens and services are destroyed. */
    private void end() {
        for (Screen screen : stack) {
            if (!screen.controller.get().isDestroyed()) {
                screen.controller.pause().stop().destroy();
            }
        }
        stack.clear();
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        services.clear();
    }

    /**
     * The device's storage, memory, battery and Wi-Fi radio, which every phone has: the external
     * storage is the primary volume and reports this machine's disk; the memory is this machine's
     * (/proc/meminfo), less what the apps running in the background hold (install); the battery is
     * full, at 25 ℃ and 4.2 V, the charger out; the radio hears no access point (air).
     */
    private void device() throws IOException {
        File storage = Environment.getExternalStorageDirectory();
        ShadowStatFs.registerStats(storage, (int) (storage.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
                (int) (storage.getFreeSpace() / ShadowStatFs.BLOCK_SIZE), (int) (storage.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder("emulated", storage,
                "Internal storage", Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(true).setIsEmulated(true).setFsUuid(null).build());
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        for (String line : Files.readAllLines(Paths.get("/proc/meminfo"))) {
            String[] words = line.split("\\s+");
            if (words[0].equals("MemTotal:")) {
                memory.totalMem = Long.parseLong(words[1]) * 1024;
            } else if (words[0].equals("MemAvailable:")) {
                memory.availMem = Long.parseLong(words[1]) * 1024;
            }
        }
        shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 100)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING).putExtra(BatteryManager.EXTRA_PLUGGED, 0)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 250).putExtra(BatteryManager.EXTRA_VOLTAGE, 4200));
        air("");
    }

    /**
     * What the Wi-Fi radio hears and the network it has joined ("" for none): the access points
     * as SSID, capabilities (the security, e.g. "[WPA2-PSK-CCMP][ESS]") and strength in dBm, three
     * strings each.
     */
    public void air(String joined, String... heard) {
        WifiManager wifi = app.getSystemService(WifiManager.class);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(joined.isEmpty() ? WifiManager.UNKNOWN_SSID : "\"" + joined + "\"");
        shadowOf(wifi).setConnectionInfo(info);
        List<ScanResult> results = new ArrayList<>();
        for (int i = 0; i + 2 < heard.length; i += 3) {
            results.add(ShadowScanResult.newInstance(heard[i], String.format("00:11:22:33:44:%02x", results.size()), heard[i + 1],
                    Integer.parseInt(heard[i + 2]), 2412));
        }
        shadowOf(wifi).setScanResults(results);
    }

    /** Sets the battery's level (percent) and whether it charges, keeping its other values. */
    public void battery(int level, boolean charging) {
        Intent battery = new Intent(app.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)));
        app.sendStickyBroadcast(battery.putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_STATUS,
                charging ? BatteryManager.BATTERY_STATUS_CHARGING : BatteryManager.BATTERY_STATUS_DISCHARGING));
        settle();
    }

    /**
     * Installs an app that the launcher shows, using these bytes of the primary volume (its code,
     * its data, and of these its cache). It runs in the background, holding a 32nd of the memory.
     */
    public void install(String packageName, String label, long appBytes, long dataBytes, long cacheBytes) {
        ShadowPhoneMemory.run(packageName);
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".MainActivity");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        StorageStats stats = new StorageStats();
        stats.codeBytes = appBytes;
        stats.dataBytes = dataBytes;
        stats.cacheBytes = cacheBytes;
        // Each context keeps its own StorageStatsManager: the app's and each screen's.
        shadowOf(app.getSystemService(StorageStatsManager.class)).addStorageStats(StorageManager.UUID_DEFAULT, packageName, Process.myUserHandle(), stats);
        for (Screen screen : stack) {
            shadowOf(screen.controller.get().getSystemService(StorageStatsManager.class)).addStorageStats(StorageManager.UUID_DEFAULT, packageName, Process.myUserHandle(), stats);
        }
    }

    /**
     * Gives the special access that the settings screen of that action grants when the user turns
     * it on (e.g. Settings.ACTION_MANAGE_OVERLAY_PERMISSION).
     */
    public void allow(String settingsAction) {
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        switch (settingsAction) {
            case Settings.ACTION_MANAGE_OVERLAY_PERMISSION:
                ShadowSettings.setCanDrawOverlays(true);
                break;
            case Settings.ACTION_USAGE_ACCESS_SETTINGS:
                appOps.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
                break;
            case Settings.ACTION_MANAGE_WRITE_SETTINGS:
                appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
                break;
            case Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS:
                shadowOf(app.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(true);
                break;
            default:
                throw new AssertionError("no special access for " + settingsAction);
        }
    }

    /** Makes bindService to this service reach the service's own binder, as Android does. */
    public void bindable(Class<? extends Service> cls, String action) {
        bindActions.put(cls.getName(), action);
        service(cls, new Intent(app, cls).setAction(action));
    }

    private ServiceController<? extends Service> service(Class<? extends Service> cls, Intent intent) {
        ServiceController<? extends Service> service = services.get(cls.getName());
        if (service == null) {
            service = Robolectric.buildService(cls, intent).create();
            services.put(cls.getName(), service);
            String action = bindActions.get(cls.getName());
            if (action != null) {
                Intent bind = new Intent(app, cls).setAction(action);
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                        new ComponentName(app, cls), service.get().onBind(bind));
            }
        }
        return service;
    }

    /** The system stops the running service of that class (e.g. to free memory): onDestroy. */
    public void stop(Class<? extends Service> cls) {
        ServiceController<? extends Service> service = services.remove(cls.getName());
        if (service != null) {
            service.destroy();
        }
        settle();
    }

    /** True while the app of that package runs in the background. */
    public boolean running(String packageName) {
        return ShadowPhoneMemory.running(packageName);
    }

    /** The running service of that class, or null. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> service = services.get(cls.getName());
        return service == null ? null : (T) service.get();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.peek().controller.get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T top(Class<T> cls) {
        Activity top = top();
        if (!cls.isInstance(top)) {
            throw new AssertionError("top screen is " + (top == null ? "none" : top.getClass().getName()) + ", not " + cls.getName());
        }
        return (T) top;
    }

    public MainActivity main() {
        for (Screen screen : stack) {
            if (screen.controller.get() instanceof MainActivity) {
                return (MainActivity) screen.controller.get();
            }
        }
        return null;
    }

    /**
     * Runs what is due (the main looper, with the frames of a display's refresh), screens and
     * services the app asked for, results of finished screens, layouts waiting for the next frame;
     * repeats until nothing more happens.
     */
    public void settle() {
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(FRAME);
            if (!stopServices() && !startServices() && !startScreens() && !finishScreens() && !layoutPending()) {
                return;
            }
        }
    }

    /** A view on screen changed its size or place and the next frame lays it out. */
    private boolean layoutPending() {
        Dialog dialog = dialog();
        return top() != null && top().getWindow().getDecorView().isLayoutRequested()
                || dialog != null && dialog.getWindow().getDecorView().isLayoutRequested();
    }

    /**
     * Settles until the condition holds, waiting for background work; fails after ms. While it
     * waits, the app's clock runs with the real one (delayed messages come due).
     */
    public void waitUntil(String what, long ms, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            settle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "\n" + screen());
            }
            elapse(20);
        }
    }

    /** Settles for ms, letting background work (network, scans) finish and the app's clock run. */
    public void pause(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            settle();
            elapse(20);
        }
        settle();
    }

    /**
     * Lets ms go by, on the device's clock as well (what the app posted with a delay falls due),
     * and draws a frame of the shown windows, as the display does.
     */
    private void elapse(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        if (top() != null) {
            frame(top().getWindow().getDecorView());
        }
        Dialog dialog = dialog();
        if (dialog != null) {
            frame(dialog.getWindow().getDecorView());
        }
    }

    /** Draws a window whose views asked to be drawn again (custom views animate from onDraw). */
    private static void frame(View window) {
        if (window.isDirty() && window.getWidth() > 0 && window.getHeight() > 0) {
            // The frame's time, which view animations run by.
            ReflectionHelpers.setField(ReflectionHelpers.getField(window, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
            window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
        }
    }

    private boolean startServices() {
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent == null) {
            return false;
        }
        try {
            // An intent by action (a push message) goes to the service whose filter takes it.
            ComponentName component = intent.getComponent();
            if (component == null) {
                ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
                component = info == null ? new ComponentName("", "") : new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
            }
            // Robolectric lists a bindService among the started services; a bind starts nothing.
            if (intent.getAction() != null && intent.getAction().equals(bindActions.get(component.getClassName()))) {
                return true;
            }
            Class<? extends Service> cls = Class.forName(component.getClassName()).asSubclass(Service.class);
            service(cls, intent).withIntent(intent).startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            outside.add(intent);
        }
        return true;
    }

    /**
     * Destroys the next service that was stopped, by the app or by itself, as Android does: a
     * later start creates it anew.
     */
    private boolean stopServices() {
        Intent intent = shadowOf(app).getNextStoppedService();
        if (intent != null) {
            ServiceController<? extends Service> service = intent.getComponent() == null ? null : services.remove(intent.getComponent().getClassName());
            if (service != null) {
                service.destroy();
            }
            return true;
        }
        for (Map.Entry<String, ServiceController<? extends Service>> service : services.entrySet()) {
            if (shadowOf(service.getValue().get()).isStoppedBySelf()) {
                services.remove(service.getKey());
                service.getValue().destroy();
                return true;
            }
        }
        return false;
    }

    /** Starts the next screen that the app asked for; the caller of a result is the screen on top. */
    private boolean startScreens() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null) {
            return false;
        }
        Screen caller = null;
        for (Screen screen : stack) {
            if (!screen.controller.get().isFinishing()) {
                caller = screen;
                break;
            }
        }
        int requestCode = -1;
        ShadowActivity.IntentForResult forResult = caller == null ? null : shadowOf(caller.controller.get()).peekNextStartedActivityForResult();
        if (forResult != null && forResult.intent == intent) {
            shadowOf(caller.controller.get()).getNextStartedActivityForResult();
            requestCode = forResult.requestCode;
        }
        Class<? extends Activity> cls = ourScreen(intent);
        if (cls == null) {
            outside.add(intent);
            // The system's permission and screen-capture dialogs wait for the user (grantAsked,
            // answerCapture); other screens outside answer at once.
            if (requestCode >= 0 && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                asking = intent;
                askedBy = caller.controller.get();
            } else if (requestCode >= 0 && intent.filterEquals(((MediaProjectionManager) app.getSystemService(Context.MEDIA_PROJECTION_SERVICE)).createScreenCaptureIntent())) {
                captureCaller = caller.controller.get();
                captureIntent = intent;
            } else if (requestCode >= 0) {
                shadowOf(caller.controller.get()).receiveResult(intent, outsideAnswer == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, outsideAnswer);
                outsideAnswer = null;
            }
        } else if (sameScreen(cls, intent)) {
            stack.peek().controller.newIntent(intent);
        } else {
            if (caller != null && caller == stack.peek()) {
                caller.controller.pause().stop();
            }
            stack.push(new Screen(Robolectric.buildActivity(cls, intent).setup(), requestCode >= 0 ? caller : null, requestCode, intent));
        }
        return true;
    }

    /** A single-top screen that is already on top gets the intent instead of a new instance. */
    private boolean sameScreen(Class<? extends Activity> cls, Intent intent) {
        Activity top = top();
        return top != null && top.getClass() == cls && !top.isFinishing()
                && (top instanceof MainActivity || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
    }

    private Class<? extends Activity> ourScreen(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            component = intent.resolveActivity(app.getPackageManager());
        }
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            return null;
        }
        try {
            return Class.forName(component.getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private boolean finishScreens() {
        for (Screen screen : new ArrayList<>(stack)) {
            Activity activity = screen.controller.get();
            if (!activity.isFinishing()) {
                continue;
            }
            boolean wasTop = screen == stack.peek();
            stack.remove(screen);
            screen.controller.pause().stop().destroy();
            if (screen.caller != null && stack.contains(screen.caller)) {
                ShadowActivity shadow = shadowOf(activity);
                shadowOf(screen.caller.controller.get()).receiveResult(screen.intent, shadow.getResultCode(), shadow.getResultIntent());
            }
            if (wasTop && !stack.isEmpty() && !top().isFinishing()) {
                stack.peek().controller.restart().start().resume();
            }
            return true;
        }
        return false;
    }

    // ---- acting as the user ----

    /** The dialog on top of the top screen (the last shown that still shows), if one is showing. */
    public Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog dialog = shown.get(i);
            Activity owner = owner(dialog);
            if (dialog.isShowing() && (owner == null || owner == top())) {
                return dialog;
            }
        }
        return null;
    }

    /** The windows shown, newest first: screens, dialogs and pop-ups (menus, drop-downs). */
    private static List<View> windows() {
        WindowManagerGlobal global = WindowManagerGlobal.getInstance();
        List<View> windows = new ArrayList<>();
        for (String name : global.getViewRootNames()) {
            windows.add(0, global.getRootView(name));
        }
        return windows;
    }

    /** The screen a dialog belongs to (null for one shown from elsewhere). */
    private static Activity owner(Dialog dialog) {
        Context context = dialog.getContext();
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    private View root() {
        Dialog dialog = dialog();
        if (dialog != null) {
            return dialog.getWindow().getDecorView();
        }
        return top().getWindow().getDecorView();
    }

    /**
     * The shown view with that id name (or, for a view the code makes without an id, that class's
     * simple name), in the dialog on top or else the top screen.
     */
    @SuppressWarnings("unchecked")
    public <T extends View> T view(String idName) {
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        View view = id != 0 ? shown(root(), id) : find(root(), v -> v.getClass().getSimpleName().equals(idName));
        for (View overlay : overlays()) {
            if (view == null && id != 0) {
                view = shown(overlay, id);
            }
        }
        if (view == null) {
            throw new AssertionError("no view " + idName + " shown\n" + screen());
        }
        return (T) view;
    }

    /** The children a user sees: of a pager, only the current page (the one scrolled into view). */
    private static boolean seen(ViewGroup group, View child) {
        return !(group instanceof androidx.viewpager.widget.ViewPager) || child.getLeft() == group.getScrollX();
    }

    private static View shown(View view, int id) {
        return find(view, v -> v.getId() == id);
    }

    /** The first shown view that matches, in a shown window's tree (of a pager, the current page). */
    private static View find(View view, Predicate<View> match) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (match.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = seen(group, group.getChildAt(i)) ? find(group.getChildAt(i), match) : null;
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * A finger on the view as a touch reaches it through its window: down at the first point,
     * moving through the others, up at the last after heldMs. Points are fractions of the view's
     * width and height: x, y, x, y...
     */
    public void touch(View view, long heldMs, float... points) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i <= points.length; i += 2) {
            // The finger lifts where it last moved to.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i < points.length ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
            // The finger stays while the display draws frame after frame (a layout waiting for
            // its frame holds back what was posted after it).
            for (long held = 0; action == MotionEvent.ACTION_UP && held < heldMs; held += FRAME.toMillis()) {
                shadowOf(Looper.getMainLooper()).idleFor(FRAME);
            }
            int p = Math.min(i, points.length - 2);
            MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action,
                    at[0] + points[p] * view.getWidth(), at[1] + points[p + 1] * view.getHeight(), 0);
            view.getRootView().dispatchTouchEvent(event);
            event.recycle();
        }
        // The pressed look ends after a moment, and lists answer a tap then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getPressedStateDuration()));
        settle();
    }

    /** Drags a finger over the shown view with that id (or class, see view) through these points. */
    public void drag(String idName, float... points) {
        touch(view(idName), 0, points);
    }

    /** Taps the middle of the view. */
    public void tap(View view) {
        touch(view, 0, 0.5f, 0.5f);
    }

    /** Holds a finger on the middle of the view past the long-press time. */
    public void hold(View view) {
        touch(view, ViewConfiguration.getLongPressTimeout() + 100, 0.5f, 0.5f);
    }

    /** The shown views with that id name or that label, in the order drawn. */
    public List<View> views(String idOrLabel) {
        int id = app.getResources().getIdentifier(idOrLabel, "id", app.getPackageName());
        List<View> found = new ArrayList<>();
        find(root(), v -> {
            if (id != 0 && v.getId() == id || v instanceof TextView && idOrLabel.contentEquals(((TextView) v).getText())) {
                found.add(v);
            }
            return false;
        });
        return found;
    }

    /** The windows that the app draws over other apps (the overlay permission's), in the order added. */
    public List<View> overlays() {
        List<View> out = new ArrayList<>();
        WindowManager windows = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews()) {
            if (window.getLayoutParams() instanceof WindowManager.LayoutParams
                    && ((WindowManager.LayoutParams) window.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                out.add(window);
            }
        }
        return out;
    }

    public void click(String idName) {
        View view = view(idName);
        if (!view.performClick()) {
            view.callOnClick();
        }
        settle();
    }

    /** Pulls the view down from its top to the screen's bottom, as a user does to refresh a list. */
    public void pull(String idName) {
        View view = view(idName);
        long time = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float distance = view.getRootView().getHeight();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, 0, 0));
        for (int step = 1; step <= 10; step++) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 20, MotionEvent.ACTION_MOVE, x, distance * step / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 220, MotionEvent.ACTION_UP, x, distance, 0));
        settle();
    }

    public void type(String idName, String text) {
        EditText edit = view(idName);
        edit.setText(text);
        settle();
    }

    /**
     * Presses the shown button (or other view, or list entry) with that label, in the dialog on top
     * or else the top screen, or else a pop-up (a menu or a drop-down's list).
     */
    public void answer(String label) {
        View view = labelled(root(), label);
        for (View window : windows()) {
            if (view == null) {
                view = labelled(window, label);
            }
        }
        if (view == null) {
            throw new AssertionError("no button " + label + " shown\n" + screen());
        }
        press(view);
        settle();
    }

    /** A tap on a view reaches the nearest one that takes it: a clickable view or a list's entry. */
    private static void press(View view) {
        for (View entry = view; entry.getParent() instanceof View; entry = (View) entry.getParent()) {
            if (entry.hasOnClickListeners()) {
                entry.performClick();
                return;
            }
            if (entry.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) entry.getParent();
                int position = list.getPositionForView(entry);
                list.performItemClick(entry, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        view.performClick();
    }

    private static View labelled(View view, String label) {
        return find(view, v -> v instanceof TextView && label.contentEquals(((TextView) v).getText()));
    }

    /** True while a view with that id, or with that label, is shown. */
    public boolean showing(String idOrLabel) {
        int id = app.getResources().getIdentifier(idOrLabel, "id", app.getPackageName());
        List<View> windows = overlays();
        windows.add(0, root());
        for (View window : windows) {
            if ((id != 0 && shown(window, id) != null) || labelled(window, idOrLabel) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * The first run, as a user goes through it: agrees to the permissions and grants them, signs
     * up with the phone number in the certification intro, accepts the notices and turns the live
     * scan on, and is left on the main screen.
     */
    public void firstRun(String phone) {
        click("btn");
        grantAsked();
        signUp(phone);
    }

    /**
     * The certification intro as a user goes through it: the terms, the phone number, the sign-up
     * of a new customer, the notices and the live scan; leaves the main screen on top.
     */
    public void signUp(String phone) {
        click("btn_check");
        click("check1");
        click("check2");
        click("btn_agree");
        if (showing("editText2")) {
            // A phone that can't read its own number asks for it.
            type("editText2", phone);
            click("btn_1");
        }
        waitUntil("the sign-up or the notice question", 20000, () -> showing("가입하기") || showing("수신동의"));
        if (showing("가입하기")) {
            click("btn_1");
            waitUntil("the notice question", 20000, () -> showing("수신동의"));
        }
        answer("수신동의");
        waitUntil("the notice answer", 20000, () -> showing("확인"));
        answer("확인");
        answer("네");
        waitUntil("the main screen", 5000, () -> top() instanceof MainActivity);
    }

    /**
     * A push message arrives as the push service delivers it: a MESSAGING_EVENT to the app with
     * these extras as key/value pairs (e.g. "gcm.notification.title", "...").
     */
    public void push(String... extras) {
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        for (int i = 0; i + 1 < extras.length; i += 2) {
            message.putExtra(extras[i], extras[i + 1]);
        }
        app.startService(message);
        settle();
    }

    /** Taps the shown notification with that title, as the user does in the status bar. */
    public void tapNotification(String title) throws PendingIntent.CanceledException {
        StatusBarNotification shown = shown(title);
        if (shown == null) {
            throw new AssertionError("no notification " + title + "\n" + screen());
        }
        shown.getNotification().contentIntent.send();
        autoCancel(shown.getNotification(), shown.getTag(), shown.getId());
        settle();
    }

    /** A notification tapped leaves the status bar if it cancels itself then, as Android does. */
    private void autoCancel(Notification notification, String tag, int id) {
        if ((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
            app.getSystemService(NotificationManager.class).cancel(tag, id);
        }
    }

    /** The shown notification with that title, or null. */
    public Notification notification(String title) {
        StatusBarNotification shown = shown(title);
        return shown == null ? null : shown.getNotification();
    }

    private StatusBarNotification shown(String title) {
        for (StatusBarNotification n : shadowOf(app.getSystemService(NotificationManager.class)).getActiveNotifications()) {
            if (title.contentEquals(n.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE))) {
                return n;
            }
        }
        return null;
    }

    // ---- the phone's state ----

    /** The phone's own number, as its SIM reports it ("" where the phone can't read it). */
    public void phoneNumber(String number) {
        shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number(number);
    }

    /** Plugs the charger in or takes it out, as the battery reports it. */
    public void charging(boolean on) {
        Intent battery = new Intent(app.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)));
        app.sendStickyBroadcast(battery
                .putExtra(BatteryManager.EXTRA_STATUS, on ? BatteryManager.BATTERY_STATUS_CHARGING : BatteryManager.BATTERY_STATUS_DISCHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, on ? BatteryManager.BATTERY_PLUGGED_AC : 0));
        app.sendBroadcast(new Intent(on ? BatteryManager.ACTION_CHARGING : BatteryManager.ACTION_DISCHARGING));
        settle();
    }

    /**
     * Takes a photo (NAME.jpg) or a video (NAME.mp4) of size bytes as the camera app would: the
     * file in DCIM/Camera and its row in the media provider. Returns the file.
     */
    public File camera(String name, int size) throws IOException {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/" + name);
        file.getParentFile().mkdirs();
        byte[] bytes = new byte[size];
        new Random(name.hashCode()).nextBytes(bytes);
        Files.write(file.toPath(), bytes);
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        row.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        row.put(MediaStore.MediaColumns.SIZE, size);
        row.put(MediaStore.MediaColumns.DATE_ADDED, file.lastModified() / 1000);
        app.getContentResolver().insert(name.endsWith(".mp4") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        return file;
    }

    /**
     * A camera app takes a photo that the user sees in galleries: a small real JPEG at this path
     * under the external storage (e.g. "DCIM/Camera/a.jpg") and its row in the media provider.
     */
    public File takePhoto(String path) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, path.hashCode() & 0xffffff);
        ImageIO.write(image, "jpg", file);
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        row.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        row.put(MediaStore.MediaColumns.SIZE, file.length());
        row.put(MediaStore.MediaColumns.DATE_ADDED, file.lastModified() / 1000);
        row.put(MediaStore.Images.Media.DATE_TAKEN, file.lastModified());
        app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        return file;
    }

    /**
     * Presses the back key: a cancelable dialog on top closes, as on Android; else the top screen
     * gets it (also past a loading dialog, which under Robolectric may wait for a WebView that
     * loads nothing).
     */
    public void back() {
        Dialog dialog = dialog();
        if (dialog != null && ReflectionHelpers.<Boolean>getField(dialog, "mCancelable")) {
            dialog.onBackPressed();
        } else {
            top().onBackPressed();
        }
        settle();
    }

    /** Grants runtime permissions, as the user would in the system's dialog (drawing over other apps: in its settings screen). */
    public void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
        if (Arrays.asList(permissions).contains(android.Manifest.permission.SYSTEM_ALERT_WINDOW)) {
            ShadowSettings.setCanDrawOverlays(true);
        }
    }

    /**
     * Answers the system's screen-capture dialog as the user does: allowed, the screen that asked
     * gets the projection's token as the system hands it (stubs.screen.ScreenMirror stands in for
     * the capture behind it); refused, nothing.
     */
    public void answerCapture(boolean allow) {
        if (captureCaller == null) {
            throw new AssertionError("no screen capture asked\n" + screen());
        }
        Intent token = null;
        if (allow) {
            Bundle extras = new Bundle();
            extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", new Binder());
            token = new Intent().putExtras(extras);
        }
        Activity caller = captureCaller;
        captureCaller = null;
        shadowOf(caller).receiveResult(captureIntent, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, token);
        settle();
    }

    /** Grants what the app asked for and answers the request, as the system's dialog does. */
    public void grantAsked() {
        answerAsked(PackageManager.PERMISSION_GRANTED);
    }

    /** Refuses what the app asked for, as the user may in the system's dialog. */
    public void denyAsked() {
        answerAsked(PackageManager.PERMISSION_DENIED);
    }

    /** The system's dialog answers the screen that asked, through the request's result, as Android does. */
    private void answerAsked(int answer) {
        if (asking == null) {
            throw new AssertionError("no permission asked\n" + screen());
        }
        String[] names = asking.getStringArrayExtra(PERMISSION_NAMES);
        if (answer == PackageManager.PERMISSION_GRANTED) {
            grant(names);
        }
        int[] results = new int[names.length];
        Arrays.fill(results, answer);
        Intent request = asking;
        asking = null;
        shadowOf(askedBy).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra(PERMISSION_NAMES, names).putExtra(PERMISSION_RESULTS, results));
        settle();
    }

    /**
     * A text message arrives as the phone delivers it: SMS_RECEIVED with the message's PDU (GSM
     * SMS-DELIVER, text in UCS-2, so up to 70 characters).
     */
    public void sms(String from, String body) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0);      // no service centre address
        pdu.write(0x04);   // SMS-DELIVER, no more messages
        String digits = from.replaceAll("\\D", "");
        pdu.write(digits.length());
        pdu.write(0x81);   // a national number, its digits in swapped nibbles
        for (int i = 0; i < digits.length(); i += 2) {
            int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
            pdu.write(high << 4 | (digits.charAt(i) - '0'));
        }
        pdu.write(0);      // protocol
        pdu.write(0x08);   // UCS-2
        pdu.write(new byte[]{0x42, 0x10, 0x10, 0x21, 0x43, 0x65, 0x00}, 0, 7);   // sent 24-01-01 12:34:56
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(text.length);
        pdu.write(text, 0, text.length);
        app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{pdu.toByteArray()}).putExtra("format", "3gpp"));
        settle();
    }

    /** Taps the shown notification with that id, or the view with that id name in its own layout. */
    public void tapNotification(int id, String idName) throws Exception {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getNotification(id);
        if (notification == null) {
            throw new AssertionError("no notification " + id + " shown\n" + screen());
        }
        if (idName == null) {
            notification.contentIntent.send();
            autoCancel(notification, null, id);
        } else {
            View layout = notification.contentView.apply(app, new FrameLayout(app));
            layout.findViewById(app.getResources().getIdentifier(idName, "id", app.getPackageName())).performClick();
        }
        settle();
    }

    /**
     * Installs a package as the system does: the package manager knows it, with the default icon
     * for an app that brings none, then PACKAGE_ADDED is sent.
     */
    public void install(PackageInfo info) {
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).setApplicationIcon(info.packageName, app.getPackageManager().getDefaultActivityIcon());
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, info.packageName);
    }

    /**
     * Removes a package as the system's uninstall dialog does once the user confirms: its launcher
     * entry and its process go too; then PACKAGE_REMOVED is sent.
     */
    public void uninstall(String packageName) {
        shadowOf(app.getPackageManager()).removeActivity(new ComponentName(packageName, packageName + ".MainActivity"));
        shadowOf(app.getPackageManager()).removePackage(packageName);
        ShadowPhoneMemory.end(packageName);
        packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, packageName);
    }

    private void packageBroadcast(String action, String packageName) {
        Intent intent = new Intent(action, Uri.fromParts("package", packageName, null));
        app.sendBroadcast(intent);
        // Robolectric registers the manifest's receivers without the data part of their filters,
        // so a broadcast with data reaches them only here.
        for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            try {
                ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(app, intent);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        settle();
    }

    /**
     * The device's network becomes one of this transport (NetworkCapabilities.TRANSPORT_*), Wi-Fi
     * or else mobile data as the active network's type, and the network callbacks that apps
     * registered hear of it.
     */
    public void network(int transport) {
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                transport == NetworkCapabilities.TRANSPORT_WIFI ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE,
                0, true, NetworkInfo.State.CONNECTED));
        Network network = manager.getActiveNetwork();
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(transport);
        shadowOf(manager).setNetworkCapabilities(network, capabilities);
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(manager).getNetworkCallbacks())) {
            callback.onAvailable(network);
        }
        settle();
    }

    /** Starts a screen as the launcher does (e.g. from a pinned shortcut's intent). */
    public void launch(Intent intent) {
        app.startActivity(new Intent(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        settle();
    }

    /** The last toast's text, or the texts of its own view. */
    public String toast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null || toast.getView() == null) {
            return ShadowToast.getTextOfLatestToast();
        }
        StringBuilder texts = new StringBuilder();
        texts(toast.getView(), texts);
        return texts.toString().trim();
    }

    private static void texts(View view, StringBuilder out) {
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** What a user sees: the top screen, its shown texts and ids, the dialog on top, the last toast. */
    public String screen() {
        StringBuilder out = new StringBuilder();
        Activity top = top();
        out.append("screen: ").append(top == null ? "none" : top.getClass().getSimpleName());
        if (top instanceof MainActivity) {
            out.append(" page ").append(((MainActivity) top).getCurrentIndex());
        }
        out.append('\n');
        if (top != null) {
            dump(top.getWindow().getDecorView(), out, "  ");
        }
        Dialog dialog = dialog();
        if (dialog != null) {
            out.append("dialog:\n");
            dump(dialog.getWindow().getDecorView(), out, "  ");
        }
        for (View overlay : overlays()) {
            out.append("overlay:\n");
            dump(overlay, out, "  ");
        }
        String toast = toast();
        if (toast != null) {
            out.append("toast: ").append(toast).append('\n');
        }
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            out.append("notification: ").append(n.extras.getCharSequence(Notification.EXTRA_TITLE))
                    .append(" / ").append(n.extras.getCharSequence(Notification.EXTRA_TEXT));
            if (n.contentView != null) {
                StringBuilder texts = new StringBuilder();
                texts(n.contentView.apply(app, new FrameLayout(app)), texts);
                out.append(" [").append(texts.toString().trim().replace('\n', ' ')).append(']');
            }
            out.append('\n');
        }
        for (String service : services.keySet()) {
            out.append("service: ").append(service.substring(service.lastIndexOf('.') + 1)).append('\n');
        }
        if (ShadowProcess.wasKilled(Process.myPid())) {
            out.append("process: ended by the app\n");
        }
        return out.toString();
    }

    private void dump(View view, StringBuilder out, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof WebView) {
            out.append(indent).append("WebView <").append(shadowOf((WebView) view).getLastLoadedUrl()).append(">\n");
        }
        String name = view.getId() > 0 && (view.getId() >>> 24) == 0x7f ? app.getResources().getResourceEntryName(view.getId()) : null;
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
        if ((name != null && (view instanceof TextView || view instanceof ImageView)) || (text != null && text.length() > 0)) {
            out.append(indent).append(view.getClass().getSimpleName());
            if (name != null) {
                out.append(" #").append(name);
            }
            if (text != null && text.length() > 0) {
                out.append(" \"").append(text.toString().replace("\n", "\\n")).append('"');
            }
            int image = view instanceof ImageView && ((ImageView) view).getDrawable() != null
                    ? shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId() : 0;
            if (image > 0) {
                out.append(" [").append(app.getResources().getResourceEntryName(image)).append(']');
            }
            out.append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (seen(group, group.getChildAt(i))) {
                    dump(group.getChildAt(i), out, indent);
                }
            }
        }
    }
}
