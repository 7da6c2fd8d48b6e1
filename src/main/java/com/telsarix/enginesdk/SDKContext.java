/*
 * Base for an engine module's context. It fixes the on-device layout under the app's files
 * directory, copies module files from assets into the working directory when they are stale, and
 * tracks a lifecycle state word under the instance lock. Subclasses supply the version data, the
 * API bounds, the module name and the load and unload steps. The constructor loads engine
 * metadata, which initialize later queries for each asset's stored size and modification time. A
 * state value combines a phase code, a done bit and flag bits, so most queries mask the word
 * rather than compare it, and setState keeps a pending flag alive across transitions.
 */
package com.telsarix.enginesdk;

import android.content.Context;
import android.os.Build;

import com.telsarix.enginesdk.exception.PatchRequiredException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public abstract class SDKContext {
    private static final String TAG = "SDKContext";

    static final String ASSET_INTERNAL_PATH_OF_ENGINE = "telsarix/engine/";

    /**
     * The leading separator lets this be appended directly to the absolute files directory path,
     * which has no trailing separator.
     */
    static final String WORKING_DIR_OF_ENGINE = File.separator + ASSET_INTERNAL_PATH_OF_ENGINE;

    static final String LOG_DIR = "log/";
    static final String NORMAL_LOG_DIR = LOG_DIR + "normal/";
    static final String DEBUG_LOG_DIR = LOG_DIR + "debug/";
    static final String LOG_FILE_NAME = "all.log";
    static final String AHLOHA_DIR = "ahloha/";
    static final String COMMAND_LOG_DIR = "cmd/";
    static final String ERROR_HISTORY_DIR = "er_history/";

    /**
     * isUpdatedFile matches these names against the last path segment; a local copy with one of
     * these names counts as current when it is newer than the asset, not only when it is
     * identical.
     */
    static final String[] UPDATED_FILES = {"v3mobiled.v3d", "v3mobiled2.v3d", "v3mobilen.v3d", "rootchecker2.rcd", "mdti.mtd"};

    /**
     * Each state is a phase in bits 0x0F00 (0x0100 initialize, 0x0200 load, 0x0300 restore, 0x0400
     * unload) plus either 0x0001 when finished or STATE_ING (0x10000) while running; for example
     * STATE_LOADING is 0x10200 and STATE_LOADED is 0x0201. STATE_PENDING and STATE_LOCKED are
     * flags ORed on top.
     */
    protected static class STATE {
        protected static final int STATE_DEFAULT = 0x0000;
        protected static final int STATE_INITIALIZING = 0x0100 | STATE.STATE_ING;
        protected static final int STATE_INITIALIZED = 0x0100 | 0x0001;
        protected static final int STATE_RESTORING = 0x0300 | STATE.STATE_ING;
        protected static final int STATE_RESTORED = 0x0300 | 0x0001;
        protected static final int STATE_LOADING = 0x0200 | STATE.STATE_ING;
        protected static final int STATE_LOADED = 0x0200 | 0x0001;
        protected static final int STATE_UNLOADING = 0x0400 | STATE.STATE_ING;
        protected static final int STATE_UNLOADED = 0x0400 | 0x0001;

        protected static final int STATE_ING = 0x10000;
        protected static final int STATE_PENDING = 0x20000;
        protected static final int STATE_LOCKED = 0x40000;
    }

    /**
     * Held as the application context rather than the context the caller passed in.
     */
    private final Context BASE_CONTEXT;

    final String LOCAL_ROOT_DIR;
    /**
     * Absolute engine directory inside the files directory; initialize copies module files into
     * it.
     */
    final String LOCAL_WORKING_DIR;

    /**
     * Mutable list copy of UPDATED_FILES so that contains() can be used on it.
     */
    final ArrayList<String> UPDATED_FILES_LIST;

    /**
     * Read and written only inside synchronized methods, so state changes on one instance are
     * serialized.
     */
    private int CONTEXT_STATE = STATE.STATE_DEFAULT;

    protected SDKContext(Context base_context) throws IOException, JSONException {
        BASE_CONTEXT = base_context.getApplicationContext();
        LOCAL_ROOT_DIR = BASE_CONTEXT.getFilesDir().getAbsolutePath();

        LOCAL_WORKING_DIR = LOCAL_ROOT_DIR + WORKING_DIR_OF_ENGINE;

        UPDATED_FILES_LIST = new ArrayList<String>(Arrays.asList(UPDATED_FILES));

        // Runs before any initialize call on this instance, which reads per-asset mtime and size
        // through EngineMetaReader.getMetaLong.
        EngineMetaReader.loadMetaData(base_context);

    }

    protected static String getAhlohaDirectory(Context context) {

        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null.");
        }

        // getWorkingDirectory already ends in a separator, so the result has two in a row, as in
        // ".../telsarix/engine//ahloha/"; the file system treats them as one.
        return getWorkingDirectory(context) + File.separator + AHLOHA_DIR;
    }

    protected static String getCommnandLogDirectory(Context context) {

        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null.");
        }

        return getWorkingDirectory(context) + File.separator + COMMAND_LOG_DIR;
    }

    protected static String getDebugLogDirectory(Context context) {

        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null.");
        }

        return getWorkingDirectory(context) + File.separator + DEBUG_LOG_DIR;
    }

    protected static String getErrorHistoryDirectory(Context context) {

        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null.");
        }
        return getWorkingDirectory(context) + File.separator + ERROR_HISTORY_DIR;
    }

    protected static String getLogDirectory(Context context) {

        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null.");
        }
        return getWorkingDirectory(context) + File.separator + LOG_DIR;
    }

    protected static String getNormalLogDirectory(Context context) {

        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null.");
        }
        return getWorkingDirectory(context) + File.separator + NORMAL_LOG_DIR;
    }

    protected static String getWorkingDirectory(Context context) {

        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null.");
        }

        // For example, files dir "/data/data/app/files" gives
        // "/data/data/app/files/telsarix/engine/".
        return context.getFilesDir().getAbsolutePath() + WORKING_DIR_OF_ENGINE;
    }

    protected static String getWorkingExternalDirectory(Context context) {

        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null.");
        }

        // Result is the app-specific external files root followed by a separator.
        return context.getExternalFilesDir(null) + File.separator;
    }

    /**
     * Takes the final segment of the split path; for example "a/b/mdti.mtd" yields "mdti.mtd",
     * which is in the list, so the result is true.
     */
    private boolean isUpdatedFile(String path) {

        String[] pathL = path.split(File.separator);

        if (UPDATED_FILES_LIST.contains(pathL[pathL.length - 1])) {
            return true;
        }
        return false;
    }

    /**
     * Both bounds are inclusive: with bounds 21 and 33, a device at 20 or 34 throws, while 21 and
     * 33 pass.
     */
    protected void checkSupportedAPILevel() {
        int min_api_level = getMinSupportedAPILevel();
        int device_api_level = Build.VERSION.SDK_INT;

        if (min_api_level > device_api_level || getMaxSupportedAPILevel() < device_api_level) {
            throw new UnsupportedOperationException(this.toString() + " cannot support api level " + device_api_level + ".");
        }

    }

    public Context getBaseContext() {
        return BASE_CONTEXT;
    }

    public abstract Map<String, String> getVersionAll();

    public abstract int getMaxSupportedAPILevel();

    public abstract int getMinSupportedAPILevel();

    protected abstract String getCommandHistoryNativePath();

    protected abstract String getCommandHistoryPath();

    protected abstract String getModuleName();

    protected int getDefaultState() {
        return STATE.STATE_DEFAULT;
    }

    protected synchronized int getState() {
        return CONTEXT_STATE;
    }

    /**
     * True only when every bit of the mask is set, so hasState(STATE_LOADED) also matches LOADED
     * with extra flags, and hasState(STATE_DEFAULT) is always true.
     */
    protected synchronized boolean hasState(int state) {
        return (CONTEXT_STATE & state) == state;
    }

    /**
     * Each key is an asset path, and its value, if non-null, supplies the local file name; the
     * copy lives directly in LOCAL_WORKING_DIR under that name. Returns the last copyFromAsset
     * result, or 0 when nothing needed copying; an empty or null map throws.
     */
    protected int initialize(HashMap<String, String> module_files) {
        try {
            if (module_files == null || module_files.isEmpty()) {
                throw new IllegalArgumentException("File Set is empty.");
            }

            int ret = 0;

            for (String file_path : module_files.keySet()) {

                String updated_file_path = module_files.get(file_path);

                updated_file_path = (updated_file_path == null ? file_path : updated_file_path);

                String reference_file_path = new File(file_path).getPath();

                long mtime = EngineMetaReader.getMetaLong(reference_file_path, "mtime");
                long size_on_asset = EngineMetaReader.getMetaLong(reference_file_path, "size");

                String file_path_on_local = LOCAL_WORKING_DIR + File.separator + new File(updated_file_path).getName();

                File rFile = new File(file_path_on_local);

                // A missing local file reports length 0 and time 0, so the checks below treat it
                // as current only for metadata of zero size and zero time, or, for an updated
                // file, a negative time.
                long size_on_local = rFile.length();
                long mtime_on_local = rFile.lastModified();

                boolean up_to_date;
                // Updated files accept a strictly newer local copy of any size, or an equal time
                // with an equal size; for example, asset mtime 1000 and local 2000 skips the copy.
                // Other files must match in size and time exactly, so a newer local copy is
                // overwritten.
                if (isUpdatedFile(file_path)) {
                    up_to_date = mtime < mtime_on_local || ((mtime == mtime_on_local) && (size_on_asset == size_on_local));
                } else {
                    up_to_date = size_on_asset == size_on_local && mtime == mtime_on_local;
                }

                if (!up_to_date) {
                    // Any negative result stops the loop with an IOException, and the files
                    // already copied stay in place.
                    ret = SDKUtils.copyFromAsset(BASE_CONTEXT, reference_file_path, file_path_on_local, mtime);
                    if (ret < 0) {
                        throw new IOException("Initialize failed - " + this.toString());
                    }
                }
            }

            return ret;
        } catch (Throwable e) {
            // Rethrows the original exception unchanged, including a checked IOException, although
            // the method declares none.
            throw sneakyThrow(e);
        }
    }

    /**
     * Uses exact comparisons, so an extra PENDING or LOCKED bit, or any in-progress state, makes
     * this false.
     */
    protected boolean isAlreadyUnloaded() {
        int state = getState();
        return (state == STATE.STATE_DEFAULT || state == STATE.STATE_INITIALIZED || state == STATE.STATE_UNLOADED || state == STATE.STATE_RESTORED);
    }

    public abstract boolean isEnginePatchable();

    protected boolean isLoadable() {
        int state = getState();

        // Allows a load from any settled state other than DEFAULT; for example INITIALIZED
        // (0x0101) or UNLOADED (0x0401) pass, but LOADING (0x10200) or any state with PENDING set
        // does not.
        return (state != STATE.STATE_DEFAULT && (state & STATE.STATE_ING) == 0 && (state & STATE.STATE_PENDING) == 0);
    }

    protected boolean isLoaded() {
        int state = getState();
        // Masks the word down to the phase and done bit, so LOADED with LOCKED (0x40201) still
        // counts as loaded, while LOADING (0x10200) does not.
        return (state & (0x0F00 | 0x0001)) == STATE.STATE_LOADED;
    }

    protected boolean isLocked() {
        int state = getState();
        return (state & STATE.STATE_LOCKED) != 0;
    }

    protected boolean isPending() {
        int state = getState();
        return (state & STATE.STATE_PENDING) != 0;
    }

    protected boolean isRunnable() {
        int state = getState();
        // Unlike isLoaded, any flag bit such as LOCKED or PENDING makes this false.
        return state == STATE.STATE_LOADED;
    }

    protected abstract int load() throws PatchRequiredException;

    protected synchronized void revertState(int state) {
        // A saved STATE_DEFAULT is ignored, so reverting can never reset the context to its
        // initial state.
        if (state == STATE.STATE_DEFAULT) return;

        setState(state);
    }

    protected abstract void setEngineInfo();

    /**
     * Replaces the whole word, so LOCKED is dropped, but a PENDING bit set before the call is
     * carried over; clearing it needs setStatePending(false).
     */
    protected synchronized void setState(int state) {
        int prev_state = CONTEXT_STATE;
        CONTEXT_STATE = state;

        if ((prev_state & STATE.STATE_PENDING) != 0) CONTEXT_STATE = state | STATE.STATE_PENDING;
    }

    protected synchronized void setStateLock(boolean enabled) {
        if (enabled) CONTEXT_STATE = CONTEXT_STATE | STATE.STATE_LOCKED;
        else CONTEXT_STATE = CONTEXT_STATE & ~STATE.STATE_LOCKED;
    }

    protected synchronized void setStatePending(boolean enabled) {

        if (enabled) CONTEXT_STATE = CONTEXT_STATE | STATE.STATE_PENDING;
        else CONTEXT_STATE = CONTEXT_STATE & ~STATE.STATE_PENDING;
    }

    protected abstract int unload();

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
