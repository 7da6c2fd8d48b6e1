package com.telsarix.enginesdk;

import android.content.Context;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * Reader of the engine policy file mmsv.ini, which updates replace. Sections "[0]", "[1]", "[2]"
 * hold per target (AV, RC, UP) minApi, maxApi (optionally minApi_<engine version>) and
 * latestBuild; "[policy]" holds the expirations (yyyyMMdd), percentages and switches;
 * "[internalApps]" maps package names to version codes. The working copy is made from the bundled
 * asset at start; a shared copy in the app's external files directory may add an inside-live-test
 * policy.
 */
public class MMSVManager {
    static final String MMSV_FILE = "mmsv.ini";

    private static volatile MMSVManager INSTANCE;

    private final String path;
    private HashMap<String, Properties> data = new HashMap<String, Properties>();

    private MMSVManager(String path) {
        this.path = path;
        update();
    }

    /**
     * Copies the bundled policy when there is no working copy yet, then loads it.
     */
    static synchronized void initialize(Context context) {
        String local = SDKContext.getWorkingDirectory(context) + MMSV_FILE;
        if (!new File(local).exists()) {
            SDKUtils.copyFromAsset(context, SDKContext.ASSET_INTERNAL_PATH_OF_ENGINE + MMSV_FILE, local, 0);
        }
        INSTANCE = new MMSVManager(local);
    }

    static synchronized void release() {
        INSTANCE = null;
    }

    public static MMSVManager getInstance() {
        return INSTANCE;
    }

    /**
     * Null when the app holds no shared policy.
     */
    public static MMSVManager getSharedInstance(Context context) {
        File shared = new File(SDKContext.getWorkingExternalDirectory(context) + MMSV_FILE);
        return shared.isFile() ? new MMSVManager(shared.getPath()) : null;
    }

    public synchronized void close() {
        data = new HashMap<String, Properties>();
    }

    public void deleteFile(Context context) {
        close();
        new File(path).delete();
    }

    /**
     * Re-reads the file. Returns 0, or -1 when it is missing or malformed (the policy is then empty).
     */
    public synchronized int update() {
        try {
            File file = new File(path);
            HashMap<String, Properties> parsed = file.isFile() ? new IniParser().parseFile(path, (int) file.length()) : null;
            data = parsed == null ? new HashMap<String, Properties>() : parsed;
            return parsed == null ? -1 : 0;
        } catch (Throwable t) {
            data = new HashMap<String, Properties>();
            return -1;
        }
    }

    /**
     * True when today is past the given yyyyMMdd date, or the date cannot be read.
     */
    public boolean isExpired(String date) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
            format.setLenient(false);
            return format.format(new Date()).compareTo(format.format(format.parse(date))) > 0;
        } catch (ParseException | NullPointerException e) {
            return true;
        }
    }

    public String getInsideLiveTestExpiration() {
        return get("policy", "iltExpiration", null);
    }

    public String getEarlyAdopterExpiration() {
        return get("policy", "eaExpiration", null);
    }

    public int getEarlyAdopterPercentage() {
        return getInt("policy", "eaPercentage", -1);
    }

    public int getInsideLiveTestApplication() {
        return getInt("policy", "iltApplication", -1);
    }

    public int getAppCategoryInfo() {
        return getInt("policy", "appCategory", 0);
    }

    public synchronized HashMap<String, Integer> getInteranlAppInfo() {
        HashMap<String, Integer> apps = new HashMap<String, Integer>();
        Properties section = data.get("internalApps");
        if (section != null) {
            for (Map.Entry<Object, Object> entry : section.entrySet()) {
                try {
                    apps.put((String) entry.getKey(), Integer.parseInt((String) entry.getValue()));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return apps;
    }

    public int getSupportedMaxAPILevel(int target, int engineVersion) {
        return getInt(String.valueOf(target), "maxApi_" + engineVersion, getInt(String.valueOf(target), "maxApi", -1));
    }

    public int getSupportedMinAPILevel(int target, int engineVersion) {
        return getInt(String.valueOf(target), "minApi_" + engineVersion, getInt(String.valueOf(target), "minApi", Integer.MAX_VALUE));
    }

    public int getLatestBuildCounter(int target) {
        return getInt(String.valueOf(target), "latestBuild", -1);
    }

    public int getAvOperationCtrlFlag() {
        return getInt("policy", "avOperationCtrlFlag", 0);
    }

    public boolean getThreatPermissionDetectAvailability() {
        return getInt("policy", "tpDetect", 0) == 1;
    }

    public boolean getThreatPermissionSendAvailability() {
        return getInt("policy", "tpSend", 0) == 1;
    }

    public boolean getSuarezCrashSendAvailability() {
        return getInt("policy", "suarezCrashSend", 0) == 1;
    }

    private synchronized String get(String section, String key, String fallback) {
        Properties properties = data.get(section);
        return properties == null ? fallback : properties.getProperty(key, fallback);
    }

    private int getInt(String section, String key, int fallback) {
        try {
            String value = get(section, key, null);
            return value == null ? fallback : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
