/*
 * Holds the record for one flagged app: package name, category code, version code, installer,
 * detect type, app type, APK path, permission list, certificate hash and severity. The nested
 * classes define two separate encodings. THREAT_CATEGORY holds sequential codes, which are what
 * the category field stores. THREAT_CATEGORY_FLAG holds single-bit masks that callers combine for
 * filtering. categoryToFlag converts a code to its bit so hasThreatCategory can test a stored
 * record against a mask, while toBeIncluded does the same for a category given by its string name.
 */
package com.telsarix.enginesdk.mdti;

import java.util.Arrays;

public class ThreatAppInfo {

    public static class THREAT_DETECT_TYPE {
        public static int DETECT_TYPE_NONE = 0x0000;
        public static int DETECT_TYPE_DETECT = 0x0001;
        public static int DETECT_TYPE_REPORT = 0x0002;
    }

    /**
     * Each flag is a single bit, so they combine with OR: ALL works out to 0x3F, and ESSENTIAL to
     * 0x27, which leaves out UNIDENTIFIED_INSTALLER and SPECIAL_PERMISSION.
     */
    public static class THREAT_CATEGORY_FLAG {
        public static final int NONE = 0x0000; // 점검 대상 악성 앱이 아니다.
        public static final int FORCE_CALL = 0x0001;
        public static final int REMOTE_CONTROL = 0x0002;
        public static final int ROOTING = 0x0004;
        public static final int UNIDENTIFIED_INSTALLER = 0x0008;
        public static final int SPECIAL_PERMISSION = 0x0010;
        public static final int PHISHING = 0x0020;
        public static final int ALL
                = FORCE_CALL | REMOTE_CONTROL | ROOTING | UNIDENTIFIED_INSTALLER | SPECIAL_PERMISSION | PHISHING;
        public static final int ESSENTIAL
                = FORCE_CALL | REMOTE_CONTROL | ROOTING | PHISHING;
    }

    /**
     * These are sequential codes, not bits, so they cannot be OR-ed; both SPECIAL_PERMISSION (5)
     * and SPECIAL_PERMISSION_REPORT (6) map to the same SPECIAL_PERMISSION flag.
     */
    public static class THREAT_CATEGORY
    {
        public static int CATEGORY_NONE = 0x0000; // 점검 대상 악성 앱이 아니다.
        public static int CATEGORY_FORCE_CALL = 0x0001;
        public static int CATEGORY_REMOTE_CONTROL= 0x0002;
        public static int CATEGORY_ROOTING = 0x0003;
        public static int CATEGORY_UNIDENTIFIED_INSTALLER= 0x0004;
        public static int CATEGORY_SPECIAL_PERMISSION= 0x0005;
        public static int CATEGORY_SPECIAL_PERMISSION_REPORT = 0x0006;
        public static int CATEGORY_PHISHING =0x0007;
    }

    public static class THREAT_DETECT_APP_TYPE
    {
        public static int APP_TYPE_NONE = -1;
        public static int APP_TYPE_INSTALLED = 0x0000;
        public static int APP_TYPE_DOWNLOADED = 0x0001;
        public static int APP_TYPE_DOWN_AND_INSTALLED = 0x0002;
    }

    public static class THREAT_SEVERITY
    {
        public static final int NONE = 0;
        public static final int LOW = 1;
        public static final int MEDIUM = 2;
        public static final int HIGH = 3;
    }
    public String packageName = null;
    public int category = THREAT_CATEGORY.CATEGORY_NONE; // 악성 앱 카테고리 정보
    public int versionCode = -1;
    public String installer = null;
    public int detectType = THREAT_DETECT_TYPE.DETECT_TYPE_NONE; // 0:none, 1:detect, 2:report
    public int appType = THREAT_DETECT_APP_TYPE.APP_TYPE_NONE;
    public String apkPath = null;
    /**
     * The constructor stores, and getPermissionList returns, the caller's array reference itself,
     * so changes made through either side are shared.
     */
    public int[] permissionList = null;
    public long certHash = 0;
    public int severity = THREAT_SEVERITY.NONE;

    public ThreatAppInfo() {
    }


    /**
     * The argument order differs from the field order: certHash and severity come before
     * permissionList.
     */
    public ThreatAppInfo(String packageName, int category, int versionCode, String installer
            , int detectType, int appType, String apkPath
            , long certHash, int severity
            , int[] permissionList) {
        this.packageName = packageName;
        this.category = category;
        this.versionCode = versionCode;
        this.installer = installer;
        this.detectType = detectType;
        this.appType = appType;
        this.apkPath = apkPath;
        this.certHash = certHash;
        this.severity = severity;
        this.permissionList = permissionList;
    }

    /**
     * Any value without a case, including NONE and out-of-range numbers, falls through and keeps
     * the default "none".
     */
    public static String getSeverityString(int severity)
    {
        String str = "none";

        switch(severity)
        {
            case THREAT_SEVERITY.HIGH:
                str = "high";
                break;
            case THREAT_SEVERITY.LOW:
                str = "low";
                break;
            case THREAT_SEVERITY.MEDIUM:
                str = "medium";
                break;
        }

        return str;
    }

    /**
     * Names match exactly and case-sensitively, and an unknown name returns false whatever the
     * flags are; a null type makes the String switch throw NullPointerException. For example,
     * toBeIncluded(ESSENTIAL, "rooting") gives 0x27 & 0x04 = 4, so true, while "specialPermission"
     * gives 0x27 & 0x10 = 0, so false.
     */
    public static boolean toBeIncluded(int checkTypeFlag, String type) {
        int typeBit = 0;
        switch (type) {
            case "forceCall":
                typeBit = THREAT_CATEGORY_FLAG.FORCE_CALL;
                break;
            case "remoteControl":
                typeBit = THREAT_CATEGORY_FLAG.REMOTE_CONTROL;
                break;
            case "rooting":
                typeBit = THREAT_CATEGORY_FLAG.ROOTING;
                break;
            case "unIdentifiedInstaller":
                typeBit = THREAT_CATEGORY_FLAG.UNIDENTIFIED_INSTALLER;
                break;
            case "specialPermission":
                typeBit = THREAT_CATEGORY_FLAG.SPECIAL_PERMISSION;
                break;
            case "phishing":
                typeBit = THREAT_CATEGORY_FLAG.PHISHING;
                break;
            default:
                return false;
        }

        // typeBit is always one positive bit at this point, so testing for greater than zero is
        // the same as testing for nonzero.
        if ((checkTypeFlag & typeBit) > 0) {
            return true;
        }
        return false;
    }

    public int getCategory() {
        return category;
    }

    public String getInstaller() {
        return installer;
    }

    public String getPackageName() {
        return packageName;
    }

    public int[] getPermissionList() {
        return permissionList;
    }

    public int getVersionCode() {
        return versionCode;
    }

    /**
     * True when categoryFlag has the flag bit for the category code set; a flag of 0 always gives false.
     */
    public boolean hasThreatCategory(int categoryFlag ) {
        // For example, category 6 maps to 0x10, so a flag of ALL (0x3F) gives true and a flag of
        // ESSENTIAL (0x27) gives false.
        boolean found = (categoryFlag & categoryToFlag(category)) != 0;
        return found;
    }

    /**
     * An if chain is used because the THREAT_CATEGORY fields are not final, and so cannot serve as
     * switch case labels. CATEGORY_NONE and unknown codes return 0, which makes hasThreatCategory
     * false for any flag.
     */
    private static int categoryToFlag(int category) {
        if (category == THREAT_CATEGORY.CATEGORY_FORCE_CALL) return THREAT_CATEGORY_FLAG.FORCE_CALL;
        if (category == THREAT_CATEGORY.CATEGORY_REMOTE_CONTROL) return THREAT_CATEGORY_FLAG.REMOTE_CONTROL;
        if (category == THREAT_CATEGORY.CATEGORY_ROOTING) return THREAT_CATEGORY_FLAG.ROOTING;
        if (category == THREAT_CATEGORY.CATEGORY_UNIDENTIFIED_INSTALLER) return THREAT_CATEGORY_FLAG.UNIDENTIFIED_INSTALLER;
        if (category == THREAT_CATEGORY.CATEGORY_SPECIAL_PERMISSION
                || category == THREAT_CATEGORY.CATEGORY_SPECIAL_PERMISSION_REPORT) return THREAT_CATEGORY_FLAG.SPECIAL_PERMISSION;
        if (category == THREAT_CATEGORY.CATEGORY_PHISHING) return THREAT_CATEGORY_FLAG.PHISHING;
        return THREAT_CATEGORY_FLAG.NONE;
    }

    @Override
    public String toString() {
        // %08x pads certHash to at least eight hex digits; a negative value prints as its
        // sixteen-digit two's-complement form.
        return ("packageName: " + packageName +
                ", category: " + category +
                ", versionCode: " + versionCode +
                ", installer: " + installer +
                ", detectType: " + detectType +
                ", appType: " + appType +
                ", apkPath: " + apkPath +
                // hex로 표시
                ", certHash: " + String.format("%08x", certHash) +
                ", severity: " + severity +
                ", permissionList: " + Arrays.toString(permissionList));
    }

}
