package com.telsarix.enginesdk;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Installed versions per module (1 AntiVirus, 2 RootChecker, 3 Updater), keyed by file name, with
 * the latest build counter that the MMSV policy announces for the module. A version string ends in
 * its build counter, as in "1.2.0.15".
 */
class EngineRegistry {
    private static final String[] LIBRARY_NAMES = {null, "libavengine.so", "librcengine.so", "libupdater.so"};
    private static final int[] MMSV_TARGETS = {-1, SDKConstants.TARGET_ID_AV_ENGINE, SDKConstants.TARGET_ID_RC_ENGINE,
            SDKConstants.TARGET_ID_UPDATER};

    private static final Map<Integer, Map<String, String>> VERSIONS = new HashMap<Integer, Map<String, String>>();
    private static final Map<Integer, Integer> LATEST_BUILDS = new HashMap<Integer, Integer>();

    static synchronized Map<String, String> getEngineVersMap(int module) {
        Map<String, String> versions = VERSIONS.get(module);
        return versions == null ? Collections.<String, String>emptyMap() : Collections.unmodifiableMap(versions);
    }

    static synchronized void setEngineVersMap(int module, Map<String, String> versions, int latestBuildCounter) {
        VERSIONS.put(module, new TreeMap<String, String>(versions));
        LATEST_BUILDS.put(module, latestBuildCounter);
    }

    /**
     * The engine library's version as one number, major*1000000 + minor*10000 + patch*100 + build
     * (build counters above 99 carry into patch). -1 when unknown.
     */
    static synchronized int getEngineVersion(int module) {
        int[] parts = parse(getEngineVersMap(module).get(LIBRARY_NAMES[module]));
        return parts == null ? -1 : parts[0] * 1000000 + parts[1] * 10000 + parts[2] * 100 + parts[3];
    }

    /**
     * The last part of the engine library's version. -1 when unknown.
     */
    static synchronized int getBuildCounter(int module) {
        int[] parts = parse(getEngineVersMap(module).get(LIBRARY_NAMES[module]));
        return parts == null ? -1 : parts[3];
    }

    /**
     * True when the policy announces a build newer than the installed one.
     */
    static synchronized boolean isEngineOutdated(int module) {
        Integer latest = LATEST_BUILDS.get(module);
        int installed = getBuildCounter(module);
        return latest != null && installed >= 0 && latest > installed;
    }

    /**
     * Re-reads the latest build counters after the MMSV policy changed.
     */
    @SymIndex.STIndex(index = 102)
    static synchronized void updateEngineInfo() {
        MMSVManager mmsv = MMSVManager.getInstance();
        if (mmsv == null) {
            return;
        }
        for (Integer module : VERSIONS.keySet()) {
            LATEST_BUILDS.put(module, mmsv.getLatestBuildCounter(MMSV_TARGETS[module]));
        }
    }

    static synchronized void clear() {
        VERSIONS.clear();
        LATEST_BUILDS.clear();
    }

    private static int[] parse(String version) {
        if (version == null) {
            return null;
        }
        String[] parts = version.trim().split("[. ]");
        if (parts.length < 4) {
            return null;
        }
        try {
            int[] numbers = new int[4];
            for (int i = 0; i < 4; i++) {
                numbers[i] = Integer.parseInt(parts[i]);
            }
            return numbers;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
