package com.telsarix.enginesdk;

import com.telsarix.enginesdk.exception.PatchRequiredException;

/**
 * Maps a throwable to the code that error reports carry, by its exact class name.
 */
class ExceptionCodes {
    static class ExceptionNames {
        static final String INTEGRITY_EXCEPTION_NAME = SDKVerify.IntegrityException.class.getName();
        static final String INVALID_DATA_EXCEPTION_NAME = SDKVerify.InvalidDataException.class.getName();
        static final String PATCH_REQUIRED_EXCEPTION_NAME = PatchRequiredException.class.getName();
    }

    private static final String[] NAMES = {
            "java.lang.IllegalStateException", "java.lang.IllegalArgumentException",
            "java.security.InvalidParameterException", "java.util.InvalidPropertiesFormatException",
            "java.lang.UnsupportedOperationException", "java.lang.NullPointerException", "java.lang.Exception",
            "java.io.IOException", "java.io.FileNotFoundException", "org.json.JSONException",
            "java.util.NoSuchElementException", "java.security.SignatureException",
            "java.security.NoSuchAlgorithmException", "java.io.UnsupportedEncodingException",
            "java.lang.InstantiationException", "java.lang.ExceptionInInitializerError", "android.os.RemoteException",
            "java.lang.RuntimeException", "java.lang.SecurityException"};

    /**
     * 1 to 19 for the listed standard classes, 100 to 102 for the SDK's own, 0 for any other.
     */
    static int getExceptionCode(Throwable t) {
        if (t == null) {
            return 0;
        }
        String name = t.getClass().getName();
        for (int i = 0; i < NAMES.length; i++) {
            if (NAMES[i].equals(name)) {
                return i + 1;
            }
        }
        if (name.equals(ExceptionNames.INTEGRITY_EXCEPTION_NAME)) return 100;
        if (name.equals(ExceptionNames.INVALID_DATA_EXCEPTION_NAME)) return 101;
        if (name.equals(ExceptionNames.PATCH_REQUIRED_EXCEPTION_NAME)) return 102;
        return 0;
    }
}
