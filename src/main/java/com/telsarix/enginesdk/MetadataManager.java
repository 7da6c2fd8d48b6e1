package com.telsarix.enginesdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Metadata Manager class
 */
public class MetadataManager {

    /**
     * Enumerator to requestInteger metadata
     */
    public enum ID {
        /**
         * Get OS version(major)
         */
        METADATA_ID_OS_MAJOR,

        /**
         * Get OS version(minor)
         */
        METADATA_ID_OS_MINOR,

        /**
         * Get OS version(patch)
         */
        METADATA_ID_OS_PATCH,

        /**
         * Get OS version(build)
         */
        METADATA_ID_OS_BUILD,

        /**
         * Get engine version(major)
         */
        METADATA_ID_ENGINE_MAJOR,

        /**
         * Get engine version(minor)
         */
        METADATA_ID_ENGINE_MINOR,

        /**
         * Get engine version(patch)
         */
        METADATA_ID_ENGINE_PATCH,

        /**
         * Get engine version(build)
         */
        METADATA_ID_ENGINE_BUILD,

        /**
         * Get product code
         */
        METADATA_ID_PRODUCT_ID,

        /**
         * Get application package name
         */
        METADATA_ID_APP_PACKAGE_NAME,

        /**
         * Get application version code
         */
        METADATA_ID_APP_VERSION_CODE,

        /**
         * Get Android Id
         */
        METADATA_ID_ANDROID_ID,
        /**
         * Get Device Name
         */
        METADATA_ID_DEVICE_NAME,

        /**
         * Maximum of Metadata ID
         */
        METADATA_ID_MAX
    }

    private static final String ENGINE_VERSION_REGEX = "(\\d+)\\.(\\d+)\\.(\\d+)\\.(\\d+) \\(Build \\d+\\)";
    /**
     * As an int this is -17, the status documented as "not initialized". Int fields keep it until
     * initialize sets them.
     */
    private static final int INT_INIT_VALUE = 0xFFFFFFEF;

    private static boolean isInitialized = false;
    private static String APP_PACKAGE_NAME = null;
    private static int APP_VERSION_CODE = INT_INIT_VALUE;
    private static int ENGINE_VERSION_MAJOR = INT_INIT_VALUE;
    private static int ENGINE_VERSION_MINOR = INT_INIT_VALUE;
    private static int ENGINE_VERSION_PATCH = INT_INIT_VALUE;
    private static int ENGINE_VERSION_BUILD = INT_INIT_VALUE;
    private static int PRODUCT_CODE = INT_INIT_VALUE;
    private static String ANDROID_ID = null;

    /**
     * Cached once so that int ids index the enum by ordinal. Reordering the enum changes every int
     * id.
     */
    private static ID[] ID_SET = ID.values();

    /**
     * Gets Integer Metadata.
     *
     * @param id the enumerator of metadata to return
     *
     * @return integer metadata that could return value or status code (negative number),
     *         <ul>STATUS<li>-15 : INVALID ARGUMENT ERROR</li>
     *                      <li>-17 : SDKManager-MetadataManager not initialized</li>
     *                      <li>-18 : index out of bounds</li>
     *         </ul>
     */
    @SymIndex.STIndex(index = 117)
    public static int getInt(int id){
        // Ids at or beyond ID_SET.length, including METADATA_ID_MAX's successors, return -18.
        if(ID_SET.length <= id){
            // index out of bounds
            return -18;
        }
        switch(ID_SET[id]) {
            case METADATA_ID_OS_MAJOR:
                return DeviceInfo.majorVersion;
            case METADATA_ID_OS_MINOR:
                return DeviceInfo.minorVersion;
            case METADATA_ID_OS_PATCH:
                return DeviceInfo.patchVersion;
            case METADATA_ID_OS_BUILD:
                return DeviceInfo.fallbackSdkVersion;

            case METADATA_ID_ENGINE_MAJOR:
                return ENGINE_VERSION_MAJOR;
            case METADATA_ID_ENGINE_MINOR:
                return ENGINE_VERSION_MINOR;
            case METADATA_ID_ENGINE_PATCH:
                return ENGINE_VERSION_PATCH;
            case METADATA_ID_ENGINE_BUILD:
                return ENGINE_VERSION_BUILD;

            case METADATA_ID_PRODUCT_ID:
                return PRODUCT_CODE;

            case METADATA_ID_APP_VERSION_CODE:
                return APP_VERSION_CODE;

            // String-valued ids (package name, Android Id, device name) and METADATA_ID_MAX land
            // here and give -15.
            default:
                // invalid argument
                return -15;
        }
    }

    /**
     * Gets Integer Metadata.
     *
     * @param id the enumerator of metadata to return
     *
     * @return integer metadata that could return value or status code (negative number)
     *         <ul>STATUS<li>-15 : INVALID ARGUMENT ERROR</li>
     *                      <li>-17 : SDKManager-MetadataManager not initialized</li>
     *         </ul>
     */
    public static int getInt(ID id){
        return getInt(id.ordinal());
    }

    /**
     * Gets String Metadata.
     *
     * @param id the enumerator of metadata to return
     *
     * @return String metadata that could return non-empty string or null
     *         on invalid argument or when not initialized
     */
    @SymIndex.STIndex(index = 118)
    public static String getString(int id){
        // Out-of-range ids give null, not a status code.
        if(ID_SET.length <= id){
            return null;
        }
        switch(ID_SET[id]) {
            case METADATA_ID_APP_PACKAGE_NAME:
                return APP_PACKAGE_NAME;
            case METADATA_ID_ANDROID_ID:
                return ANDROID_ID;
            case METADATA_ID_DEVICE_NAME:
                return DeviceInfo.model;

            // Int-valued ids give null here.
            default:
                return null;
        }
    }

    /**
     * Gets String Metadata.
     *
     * @param id the enumerator of metadata to return
     *
     * @return String metadata that could return non-empty string or null
     *         on invalid argument or when not initialized
     */
    public static String getString(ID id){
        return getString(id.ordinal());
    }

    /**
     * <ul>Initialize MetadataManager module.
     * <li>Get operation or value to Metadata require initialize MetadataManager module,
     * unless always negative value(INT) or null(String). </li>
     * </ul>
     *
     * @param context application context
     * @param acmVersion version of ACM
     * @param productCode product id
     */
    static synchronized void initialize(Context context, String acmVersion, int productCode){
        // Argument check
        if(context == null || acmVersion == null || productCode < 0){
            throw new IllegalArgumentException("Invalid Argument(s).");
        }

        // Only the first successful call takes effect. Later calls with a different productCode or
        // version are ignored.
        if(isInitialized){
            // Already initialized
            return;
        }

        // Runs before setAndroidId, which first reads DeviceInfo.androidId and uses it when it is
        // non-null.
        DeviceInfo.initDeviceId(context, acmVersion);
        setAndroidId(context);
        setEngineVersion();
        setApplicationVersion(context);
        PRODUCT_CODE = productCode;
        isInitialized = true;
    }

    @SuppressLint("HardwareIds")
    private static void setAndroidId(Context context){
        String androidId = DeviceInfo.androidId;
        if (androidId != null){
            ANDROID_ID = androidId;
            return;
        }

        androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null){
            ANDROID_ID = null;
        }
        else{
            // Settings values get a "0x" prefix once: "abc123" becomes "0xabc123", while
            // "0xabc123" is kept unchanged.
            ANDROID_ID = androidId.startsWith("0x") ? androidId : "0x" + androidId;
        }
    }
    private static void setApplicationVersion(Context context){
        try {
            APP_PACKAGE_NAME = context.getPackageName();
            PackageInfo pkgInfo = context.getPackageManager().getPackageInfo(APP_PACKAGE_NAME, 0);
            APP_VERSION_CODE = pkgInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // On failure both fields go back to their uninitialized values, so getInt reports -17
            // and getString reports null.
            e.printStackTrace();
            APP_PACKAGE_NAME = null;
            APP_VERSION_CODE = INT_INIT_VALUE;
        }
    }

    private static void setEngineVersion(){
        String engineVersion = SDKManager.getVersion();

        Pattern p = Pattern.compile(ENGINE_VERSION_REGEX);
        Matcher m = p.matcher(engineVersion);
        if(m.matches()){
            ENGINE_VERSION_MAJOR    = Integer.parseInt(m.group(1));
            ENGINE_VERSION_MINOR    = Integer.parseInt(m.group(2));
            ENGINE_VERSION_PATCH    = Integer.parseInt(m.group(3));
            ENGINE_VERSION_BUILD    = Integer.parseInt(m.group(4));
        }
        else{
            ENGINE_VERSION_MAJOR    = INT_INIT_VALUE;
            ENGINE_VERSION_MINOR    = INT_INIT_VALUE;
            ENGINE_VERSION_PATCH    = INT_INIT_VALUE;
            ENGINE_VERSION_BUILD    = INT_INIT_VALUE;
        }
    }
}
