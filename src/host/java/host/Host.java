package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.provider.Telephony;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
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
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.welrato.cjroic.MainActivity;
import net.welrato.cjroic.service.AppService;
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

    public final Application app;
    private final ArrayDeque<Screen> stack = new ArrayDeque<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** The action that binds each bindable service (by class name). */
    private final Map<String, String> bindActions = new HashMap<>();
    /** Intents for screens outside the app (settings, browser, dialer...), in the order asked. */
    public final List<Intent> outside = new ArrayList<>();

    private Host() {
        app = RuntimeEnvironment.getApplication();
    }

    /** Starts the stand-ins and the app's launcher screen, and lets it settle. */
    public static Host start() throws Exception {
        StubServers.start();
        // Frames are drawn one at a time as the clock moves, as on a display, so an animation that
        // starts itself again when it ends does not keep the main looper busy for ever.
        ShadowChoreographer.setPaused(true);
        // Alarms go off as the clock passes their time, as AlarmManager sets them off.
        ShadowAlarmManager.setAutoSchedule(true);
        Host host = new Host();
        // The device's own id, which every phone has.
        Settings.Secure.putString(host.app.getContentResolver(), Settings.Secure.ANDROID_ID, "5d1f0a2b3c4e6f70");
        host.bindable(AppService.class, AppService.INTENT_ACTION);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(host.app, MainActivity.class.getName());
        host.stack.push(new Screen(Robolectric.buildActivity(MainActivity.class, launch).setup(), null, -1, launch));
        host.settle();
        return host;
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
     * services the app asked for, results of finished screens; repeats until nothing more happens.
     */
    public void settle() {
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(FRAME);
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
            elapse(20);
        }
    }

    /** Settles for ms, letting background work (network, scans) finish. */
    public void pause(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            settle();
            elapse(20);
        }
        settle();
    }

    /** Lets ms pass for background work and for the main looper's delayed tasks alike. */
    private static void elapse(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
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

    /** Stops the next service that the app asked to stop. */
    private boolean stopServices() {
        Intent intent = shadowOf(app).getNextStoppedService();
        if (intent == null) {
            return false;
        }
        ServiceController<? extends Service> service = intent.getComponent() == null ? null : services.remove(intent.getComponent().getClassName());
        if (service != null) {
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
        Class<? extends Activity> cls = ourScreen(intent);
        if (cls == null) {
            outside.add(intent);
            // The system's permission dialog answers when the user does (grantAsked).
            if (requestCode >= 0 && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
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

    // ---- acting as the user ----

    /** The dialog on top: the last shown that is still showing, if any. */
    public Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i);
            }
        }
        return null;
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
        type("editText2", phone);
        click("btn_1");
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

    public void back() {
        top().onBackPressed();
        settle();
    }

    /** Grants runtime permissions, as the user would in the system's dialog. */
    public void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    /**
     * Gives the special access that the settings screen of that action grants when the user turns
     * it on (e.g. Settings.ACTION_MANAGE_OVERLAY_PERMISSION).
     */
    public void allow(String settingsAction) {
        switch (settingsAction) {
            case Settings.ACTION_MANAGE_OVERLAY_PERMISSION:
                ShadowSettings.setCanDrawOverlays(true);
                break;
            default:
                throw new AssertionError("no special access for " + settingsAction);
        }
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

    /** Removes a package as the system's uninstall dialog does once the user confirms, then PACKAGE_REMOVED is sent. */
    public void uninstall(String packageName) {
        shadowOf(app.getPackageManager()).removePackage(packageName);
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

    /** The last toast's text, or the texts of its own layout. */
    public String toast() {
        Toast toast = ShadowToast.getLatestToast();
        return toast != null && toast.getView() != null ? texts(toast.getView()) : ShadowToast.getTextOfLatestToast();
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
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
        if (toast() != null) {
            out.append("toast: ").append(toast()).append('\n');
        }
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            out.append("notification: ").append(n.extras.getCharSequence(Notification.EXTRA_TITLE))
                    .append(" / ").append(n.extras.getCharSequence(Notification.EXTRA_TEXT));
            if (n.contentView != null) {
                out.append(" [").append(texts(n.contentView.apply(app, new FrameLayout(app)))).append(']');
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
