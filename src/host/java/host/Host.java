package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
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

    public final Application app;
    private final ArrayDeque<Screen> stack = new ArrayDeque<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** Intents for screens outside the app (settings, browser, dialer...), in the order asked. */
    public final List<Intent> outside = new ArrayList<>();
    /** The answer (RESULT_OK with this data) of the next screen outside started for a result; null: the user backs out. */
    public Intent outsideAnswer;
    /** The permission request the system's dialog shows, and the screen that asked. */
    private Intent asking;
    private Activity askedBy;
    private static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

    private Host() {
        app = RuntimeEnvironment.getApplication();
    }

    /** Starts the stand-ins and the app's launcher screen, and lets it settle. */
    public static Host start() throws Exception {
        StubServers.start();
        Host host = new Host();
        // The device's own id, which every phone has.
        Settings.Secure.putString(host.app.getContentResolver(), Settings.Secure.ANDROID_ID, "5d1f0a2b3c4e6f70");
        // The manifest's content providers, which Android creates as the process starts (WorkManager's start-up among them).
        for (ProviderInfo info : host.app.getPackageManager().getPackageInfo(host.app.getPackageName(),
                PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers) {
            Robolectric.buildContentProvider(Class.forName(info.name).asSubclass(ContentProvider.class)).create(info);
        }
        host.bindable(AppService.class, AppService.INTENT_ACTION);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(host.app, MainActivity.class.getName());
        host.stack.push(new Screen(Robolectric.buildActivity(MainActivity.class, launch).setup(), null, -1, launch));
        host.settle();
        return host;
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
        }
        return service;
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
            if (!startServices() && !startScreens() && !finishScreens()) {
                return;
            }
        }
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
            sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Settles for ms, letting background work (network, scans) finish and the app's clock run. */
    public void pause(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            settle();
            sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        settle();
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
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
            // The system's permission dialog waits for the user (grantAsked); other screens outside answer at once.
            if (requestCode >= 0 && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                asking = intent;
                askedBy = caller.controller.get();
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

    /** Presses the shown button (or list row) with that label, in the dialog on top or else the top screen. */
    public void answer(String label) {
        View view = labelled(root(), label);
        if (view == null) {
            throw new AssertionError("no button " + label + " shown\n" + screen());
        }
        // A tap on a plain label goes to the row or button around it.
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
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
     * The device's network becomes one of this transport (NetworkCapabilities.TRANSPORT_*), and
     * the network callbacks that apps registered hear of it.
     */
    public void network(int transport) {
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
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

    /** The text of the last toast, also of one with a view of its own. */
    public String toast() {
        Toast toast = ShadowToast.getLatestToast();
        return toast != null && toast.getView() != null ? textIn(toast.getView()) : ShadowToast.getTextOfLatestToast();
    }

    private static String textIn(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String text = textIn(((ViewGroup) view).getChildAt(i));
            if (text != null) {
                return text;
            }
        }
        return null;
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
