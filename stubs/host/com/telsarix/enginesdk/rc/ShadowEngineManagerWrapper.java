// Stand-in for the engine library "EngineManager" (native, not in the project): the root, hooking,
// VM, debugger and remote-control checks and the tamper-detection tokens behind
// rc.EngineManagerWrapper. The checks answer from the device state, using the rules of the
// stand-in rule file rootchecker2.rcd ("pathbin=", "file=", "tag=", "hookpkg=", "hookclass=",
// "vm=", "remotepkg="). When OptionElement asks for them it posts the hooking result (what 2001)
// after the start-up check and the memory check (what 2003: the app's code file unchanged since
// load) to OptionElement's handler.
package com.telsarix.enginesdk.rc;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import com.telsarix.enginesdk.DigestUtils;
import com.telsarix.enginesdk.OptionElement;
import com.telsarix.enginesdk.RootChecker;
import com.telsarix.enginesdk.ShadowSDKVerify;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(EngineManagerWrapper.class)
public class ShadowEngineManagerWrapper {
    private static final String RULE_FILE = "rootchecker2.rcd";
    private static final int OPTION_INIT = 0x10000000;

    private static File engineDir;
    private static String codePath;
    private static String codeHash;
    private static final List<String> RULES = new ArrayList<>();
    private static Handler memCheckHandler;
    private static Runnable memCheck;
    private static String clientNonce;
    private static int hsResult;

    @Implementation
    protected int loadEngine(String enginePath, String packageCodePath) {
        File library = new File(enginePath);
        if (ShadowSDKVerify.readValue(library, "version") == null) {
            return -300;
        }
        synchronized (ShadowEngineManagerWrapper.class) {
            engineDir = library.getParentFile();
            codePath = packageCodePath;
            codeHash = hashOf(packageCodePath);
            RULES.clear();
            try {
                RULES.addAll(Files.readAllLines(new File(engineDir, RULE_FILE).toPath(), StandardCharsets.UTF_8));
            } catch (IOException e) {
                return -1;
            }
        }
        startMemoryCheck();
        return 0;
    }

    @Implementation
    protected int unloadEngine() {
        synchronized (ShadowEngineManagerWrapper.class) {
            if (memCheckHandler != null) {
                memCheckHandler.removeCallbacks(memCheck);
                memCheckHandler = null;
            }
            engineDir = null;
        }
        return 0;
    }

    @Implementation
    protected int getVersionAll(TreeMap<String, String> versions) {
        return ShadowSDKVerify.putVersions(engineDir, versions, "librcengine.so", RULE_FILE);
    }

    @Implementation
    protected int check(RootCheckElement element, RootCheckInfo info) {
        if (engineDir == null) {
            return -1;
        }
        int scopes = element.getCheckScopes();
        Context context = element.getContext();
        int hooks = 0;
        for (String rule : rules()) {
            String[] pair = rule.split("=", 2);
            int type = 0;
            int reason = RootChecker.REASON.NONE;
            if ((scopes & RootChecker.CHECK_SCOPE.ROOTING) != 0 && pair[0].equals("pathbin") && onPath(pair[1])) {
                type = RootChecker.DETECTED_TYPE.DETECTED_ROOTING;
                reason = RootChecker.REASON.FILE;
            } else if ((scopes & RootChecker.CHECK_SCOPE.ROOTING) != 0 && pair[0].equals("file") && new File(pair[1]).exists()) {
                type = RootChecker.DETECTED_TYPE.DETECTED_ROOTING;
                reason = RootChecker.REASON.FILE;
            } else if ((scopes & RootChecker.CHECK_SCOPE.ROOTING) != 0 && pair[0].equals("tag") && String.valueOf(Build.TAGS).contains(pair[1])) {
                type = RootChecker.DETECTED_TYPE.DETECTED_ROOTING;
                reason = RootChecker.REASON.PROPERTY;
            } else if ((scopes & RootChecker.CHECK_SCOPE.HOOKING) != 0 && pair[0].equals("hookpkg") && installed(context, pair[1])) {
                type = RootChecker.DETECTED_TYPE.DETECTED_HOOKING;
                reason = RootChecker.REASON.APP;
            } else if ((scopes & RootChecker.CHECK_SCOPE.HOOKING) != 0 && pair[0].equals("hookclass") && loadable(pair[1])) {
                type = RootChecker.DETECTED_TYPE.DETECTED_HOOKING;
                reason = RootChecker.REASON.CALLSTACK;
            } else if ((scopes & RootChecker.CHECK_SCOPE.VM) != 0 && pair[0].equals("vm")
                    && (Build.HARDWARE.equals(pair[1]) || Build.FINGERPRINT.startsWith(pair[1]))) {
                type = RootChecker.DETECTED_TYPE.DETECTED_VM;
                reason = RootChecker.REASON.PROPERTY;
            } else if ((scopes & RootChecker.CHECK_SCOPE.REMOTE) != 0 && pair[0].equals("remotepkg") && installed(context, pair[1])) {
                type = RootChecker.DETECTED_TYPE.DETECTED_REMOTE;
                reason = RootChecker.REASON.APP;
            }
            if (type != 0) {
                if (info.detectedType == 0) {
                    info.ruleID = RULES.indexOf(rule) + 1;
                    info.description = rule;
                }
                info.detectedType |= type;
                info.reason |= reason;
                hooks += type == RootChecker.DETECTED_TYPE.DETECTED_HOOKING ? 1 : 0;
            }
        }
        if ((scopes & RootChecker.CHECK_SCOPE.DEBUGGER) != 0 && Debug.isDebuggerConnected()) {
            info.detectedType |= RootChecker.DETECTED_TYPE.DETECTED_DEBUGGER;
        }
        OptionElement options = ShadowSDKVerify.currentOptions();
        if ((element.getOptions() & OPTION_INIT) != 0 && options != null && options.getUseHookingCheck() && options.getHandler() != null) {
            post(options.getHandler(), 2001, hooks);
        }
        return 0;
    }

    @Implementation
    protected int getToken(TamperDetectionElement element, StringBuffer token) {
        String current = hashOf(codePath);
        if (current == null) {
            return -2;
        }
        token.append(encode(element.getContext().getPackageName() + "|" + current + "|" + System.currentTimeMillis()));
        return 0;
    }

    /**
     * 0 when the token names this app and its code file is still the one it was issued for, 1
     * when the code changed (tampered), -3 when the token cannot be read.
     */
    @Implementation
    protected int verifyToken(TamperDetectionElement element, String token) {
        String[] parts = decode(token).split("\\|");
        if (parts.length != 3 || !parts[0].equals(element.getContext().getPackageName())) {
            return -3;
        }
        return parts[1].equals(hashOf(codePath)) ? 0 : 1;
    }

    @Implementation
    protected int getInitData(TamperDetectionElement element, StringBuffer initData) {
        clientNonce = Long.toHexString(System.nanoTime());
        initData.append(encode(element.getContext().getPackageName() + "|" + clientNonce));
        return 0;
    }

    /**
     * The server's init data must carry back the client nonce; the answer adds the code hash.
     */
    @Implementation
    protected int getVerifyData(String serverInitData, StringBuffer verifyData) {
        if (clientNonce == null || !decode(serverInitData).contains(clientNonce)) {
            return -3;
        }
        verifyData.append(encode(clientNonce + "|" + codeHash));
        return 0;
    }

    @Implementation
    protected int getVerifyResult(String stamper, StringBuffer stampedToken) {
        if (clientNonce == null || !decode(stamper).contains(clientNonce)) {
            return -3;
        }
        stampedToken.append(stamper).append('.').append(encode(String.valueOf(codeHash)));
        clientNonce = null;
        return 0;
    }

    @Implementation
    protected int setHsResult(int result) {
        hsResult = result;
        return 0;
    }

    @Implementation
    protected int tdsCancel() {
        clientNonce = null;
        return 0;
    }

    @Implementation
    protected int setDebugOption() {
        return 0;
    }

    private static void startMemoryCheck() {
        final OptionElement options = ShadowSDKVerify.currentOptions();
        if (options == null || !options.getUseMemCheck() || options.getHandler() == null) {
            return;
        }
        final Handler handler = options.getHandler();
        memCheck = new Runnable() {
            @Override
            public void run() {
                String current = hashOf(codePath);
                post(handler, 2003, current == null || codeHash == null ? -1 : current.equals(codeHash) ? 0 : 1);
                handler.postDelayed(this, options.getMemCheckIntervals() * 1000L);
            }
        };
        memCheckHandler = handler;
        handler.postDelayed(memCheck, options.getMemCheckIntervals() * 1000L);
    }

    private static void post(Handler handler, int what, int result) {
        AppCheck appCheck = new AppCheck();
        appCheck.result = result;
        appCheck.description = String.valueOf(what);
        Message.obtain(handler, what, appCheck).sendToTarget();
    }

    private static synchronized List<String> rules() {
        return new ArrayList<>(RULES);
    }

    private static boolean onPath(String binary) {
        for (String dir : String.valueOf(System.getenv("PATH")).split(":")) {
            if (new File(dir, binary).isFile()) {
                return true;
            }
        }
        return false;
    }

    private static boolean installed(Context context, String pkg) {
        try {
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static boolean loadable(String className) {
        try {
            Class.forName(className, false, ShadowEngineManagerWrapper.class.getClassLoader());
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    private static String hashOf(String path) {
        try {
            return DigestUtils.getFileSHA256(path);
        } catch (Exception e) {
            return null;
        }
    }

    private static String encode(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    private static String decode(String text) {
        try {
            return new String(Base64.decode(text, Base64.NO_WRAP), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }
}
