package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;

import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.constraints.trackers.Trackers;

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

    public final Application app;
    private final ArrayDeque<Screen> stack = new ArrayDeque<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** Intents for screens outside the app (settings, browser, dialer...), in the order asked. */
    public final List<Intent> outside = new ArrayList<>();

    private Host() {
        app = RuntimeEnvironment.getApplication();
    }

    /** Starts the stand-ins and the app's launcher screen, and lets it settle. */
    public static Host start() throws Exception {
        StubServers.start();
        Host host = new Host();
        host.createProviders();
        // The device's own id, which every phone has.
        Settings.Secure.putString(host.app.getContentResolver(), Settings.Secure.ANDROID_ID, "5d1f0a2b3c4e6f70");
        host.bindable(AppService.class, AppService.INTENT_ACTION);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(host.app, MainActivity.class.getName());
        host.stack.push(new Screen(Robolectric.buildActivity(MainActivity.class, launch).setup(), null, -1, launch));
        host.settle();
        return host;
    }

    /**
     * Creates the app's content providers, as Android does when its process starts (androidx.startup's
     * InitializationProvider brings up WorkManager). The libraries' singletons of an earlier run in
     * this JVM are dropped first: a new process would not have them.
     */
    private void createProviders() throws Exception {
        for (String[] field : new String[][]{{"androidx.startup.AppInitializer", "sInstance"},
                {"androidx.work.impl.WorkManagerImpl", "sDefaultInstance"}}) {
            java.lang.reflect.Field singleton = Class.forName(field[0]).getDeclaredField(field[1]);
            singleton.setAccessible(true);
            singleton.set(null, null);
        }
        WorkManagerImpl.setDelegate(null);
        Trackers.setInstance(null);
        for (ProviderInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.buildContentProvider(Class.forName(info.name).asSubclass(ContentProvider.class)).create(info);
        }
        // The phone's own media provider (MediaStore).
        Robolectric.buildContentProvider(MediaStoreProvider.class).create(MediaStore.AUTHORITY);
    }

    /** Makes bindService to this service reach the service's own binder, as Android does. */
    public void bindable(Class<? extends Service> cls, String action) {
        Intent intent = new Intent(app, cls).setAction(action);
        ServiceController<? extends Service> service = service(cls, intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, cls), service.get().onBind(intent));
    }

    private ServiceController<? extends Service> service(Class<? extends Service> cls, Intent intent) {
        ServiceController<? extends Service> service = services.get(cls.getName());
        if (service == null) {
            service = Robolectric.buildService(cls, intent).create();
            services.put(cls.getName(), service);
            listServices();
        }
        return service;
    }

    /** What ActivityManager.getRunningServices tells the app: its own running services. */
    private void listServices() {
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (String name : services.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app.getPackageName(), name);
            running.add(info);
        }
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(running);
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
     * Runs what is due: the main looper, screens and services the app asked for, results of
     * finished screens; repeats until nothing more happens.
     */
    public void settle() {
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!startServices() && !stopServices() && !startScreens() && !finishScreens()) {
                return;
            }
        }
    }

    /** Settles until the condition holds, waiting for background work; fails after ms. */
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
            tick(20);
        }
    }

    /** Settles for ms, letting background work (network, scans) and the app's timers run. */
    public void pause(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            settle();
            tick(20);
        }
        settle();
    }

    /** Lets ms pass, on the wall clock for background threads and on the main looper's clock for the app's timers. */
    private static void tick(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }

    private boolean startServices() {
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent == null) {
            return false;
        }
        try {
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            service(cls, intent).withIntent(intent).startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            outside.add(intent);
        }
        return true;
    }

    /** Ends the next service that the app stopped. */
    private boolean stopServices() {
        Intent intent = shadowOf(app).getNextStoppedService();
        if (intent == null) {
            return false;
        }
        ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
        if (service != null) {
            listServices();
            service.destroy();
        }
        return true;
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
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            // The system's permission dialog: it stays up until the user answers (grantAsked).
            return true;
        }
        Class<? extends Activity> cls = ourScreen(intent);
        if (cls == null) {
            outside.add(intent);
            if (requestCode >= 0) {
                shadowOf(caller.controller.get()).receiveResult(intent, Activity.RESULT_CANCELED, null);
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

    // ---- the phone's state ----

    /** The phone's own number, as its SIM reports it ("" where the phone can't read it). */
    public void phoneNumber(String number) {
        shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number(number);
    }

    /** Plugs the charger in or takes it out, as the battery reports it. */
    public void charging(boolean on) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, on ? BatteryManager.BATTERY_STATUS_CHARGING : BatteryManager.BATTERY_STATUS_DISCHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, on ? BatteryManager.BATTERY_PLUGGED_AC : 0));
        app.sendBroadcast(new Intent(on ? BatteryManager.ACTION_CHARGING : BatteryManager.ACTION_DISCHARGING));
        settle();
    }

    /** Puts the phone on Wi-Fi, or else on mobile data; the app's network callbacks hear of it. */
    public void wifi(boolean on) {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                on ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(on ? NetworkCapabilities.TRANSPORT_WIFI : NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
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

    // ---- acting as the user ----

    /** The dialog on top, if one is showing. */
    public Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private View root() {
        Dialog dialog = dialog();
        if (dialog != null) {
            return dialog.getWindow().getDecorView();
        }
        return top().getWindow().getDecorView();
    }

    /** The shown view with that id name, in the dialog on top or else the top screen. */
    @SuppressWarnings("unchecked")
    public <T extends View> T view(String idName) {
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        View view = id == 0 ? null : shown(root(), id);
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
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view.getId() == id) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (!seen(group, group.getChildAt(i))) {
                    continue;
                }
                View found = shown(group.getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public void click(String idName) {
        View view = view(idName);
        if (!view.performClick()) {
            view.callOnClick();
        }
        settle();
    }

    public void type(String idName, String text) {
        EditText edit = view(idName);
        edit.setText(text);
        settle();
    }

    /** Presses the shown button (or other view) with that label, in the dialog on top or else the top screen. */
    public void answer(String label) {
        View view = labelled(root(), label);
        if (view == null) {
            throw new AssertionError("no button " + label + " shown\n" + screen());
        }
        view.performClick();
        settle();
    }

    private static View labelled(View view, String label) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (!seen(group, group.getChildAt(i))) {
                    continue;
                }
                View found = labelled(group.getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** True while a view with that id, or with that label, is shown. */
    public boolean showing(String idOrLabel) {
        int id = app.getResources().getIdentifier(idOrLabel, "id", app.getPackageName());
        return (id != 0 && shown(root(), id) != null) || labelled(root(), idOrLabel) != null;
    }

    /**
     * The first run, as a user goes through it: agrees to the permissions and grants them, signs
     * up with the phone number in the certification intro, accepts the notices and turns the live
     * scan on, and is left on the main screen.
     */
    public void firstRun(String phone) {
        click("btn");
        grantAsked();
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

    /** Opens one of the app's screens by its class name, as the activity manager's start command does. */
    public void launch(String className) {
        app.startActivity(new Intent().setClassName(app, className).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        settle();
    }

    public void back() {
        top().onBackPressed();
        settle();
    }

    /** Grants runtime permissions, as the user would in the system's dialog. */
    public void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    /** Grants what the app asked for and answers the request, as the system's dialog does. */
    public void grantAsked() {
        Activity top = top();
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(top).getLastRequestedPermission();
        if (request == null) {
            throw new AssertionError("no permission asked\n" + screen());
        }
        grant(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        settle();
    }

    public String toast() {
        return ShadowToast.getTextOfLatestToast();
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
        if (toast() != null) {
            out.append("toast: ").append(toast()).append('\n');
        }
        return out.toString();
    }

    private void dump(View view, StringBuilder out, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String name = view.getId() > 0 && (view.getId() >>> 24) == 0x7f ? app.getResources().getResourceEntryName(view.getId()) : null;
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
        if ((name != null && (view instanceof TextView || view instanceof android.widget.ImageView)) || (text != null && text.length() > 0)) {
            out.append(indent).append(view.getClass().getSimpleName());
            if (name != null) {
                out.append(" #").append(name);
            }
            if (text != null && text.length() > 0) {
                out.append(" \"").append(text.toString().replace("\n", "\\n")).append('"');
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
