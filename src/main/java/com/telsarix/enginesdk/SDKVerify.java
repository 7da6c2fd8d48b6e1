package com.telsarix.enginesdk;

import java.io.File;

/**
 * Checks the signatures that the engine files carry at their end. The check itself is done by the
 * engine library.
 */
public class SDKVerify {
    public static final int GET_AV_ENGINE_FILES = 1;
    public static final int GET_RC_ENGINE_FILES = 2;
    public static final int GET_UP_ENGINE_FILES = 3;

    private static final String[] AV_ENGINE_FILES = {"libavengine.so", "v3mobiled.v3d", "v3mobiled2.v3d", "v3mobilen.v3d", "mdti.mtd"};
    private static final String[] RC_ENGINE_FILES = {"librcengine.so", "rootchecker2.rcd"};
    private static final String[] UP_ENGINE_FILES = {"libupdater.so", "code.prod"};

    /**
     * A file whose signature does not match its content.
     */
    public static class IntegrityException extends Exception {
        public IntegrityException(String message) {
            super(message);
        }
    }

    /**
     * A file that carries no signature at all; the installation is broken.
     */
    public static class InvalidDataException extends RuntimeException {
        public InvalidDataException(String message) {
            super(message);
        }
    }

    static {
        System.loadLibrary("EngineManager");
    }

    public SDKVerify() {
    }

    /**
     * Verifies the working copies of one module's files. The module must have been constructed.
     */
    public boolean verifyFiles(int which) {
        SDKContext module;
        String[] names;
        if (which == GET_AV_ENGINE_FILES) {
            module = AntiVirus.getInstance();
            names = AV_ENGINE_FILES;
        } else if (which == GET_RC_ENGINE_FILES) {
            module = RootChecker.getInstance();
            names = RC_ENGINE_FILES;
        } else if (which == GET_UP_ENGINE_FILES) {
            module = Updater.getInstance();
            names = UP_ENGINE_FILES;
        } else {
            throw new IllegalArgumentException("Invalid file set: " + which);
        }
        if (module == null) {
            throw new IllegalStateException("Module was not constructed.");
        }
        String[] paths = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            paths[i] = module.LOCAL_WORKING_DIR + File.separator + names[i];
        }
        return verifyFiles(paths);
    }

    /**
     * False when a file is missing or its signature does not match. Throws InvalidDataException
     * when a file has no signature.
     */
    public boolean verifyFiles(String[] paths) {
        for (String path : paths) {
            if (!new File(path).isFile()) {
                SDKLogger.normalLog("SDKVerify", "missing " + path);
                return false;
            }
            if (getSignatureStartOffset(path) <= 0) {
                throw new InvalidDataException("No signature in " + path);
            }
            if (native_verifyFile(path) != 0) {
                SDKLogger.normalLog("SDKVerify", "signature mismatch " + path);
                return false;
            }
        }
        return true;
    }

    /**
     * The length of the content before the signature, or a negative value when there is none.
     */
    public int getSignatureStartOffset(String path) {
        return native_getSignatureStartOffset(path);
    }

    private static native int native_verifyFile(String path);

    private static native int native_getSignatureStartOffset(String path);
}
