/*
 * Holds one error report whose fields are set through Builder. The private constructor packs the
 * IDs into a single errCode and builds errMsg from app metadata, optionally followed by the
 * caller's message. The no-argument constructor leaves every field zero and errMsg null.
 */
package com.telsarix.enginesdk;

public class AHLOHAReport {

    /**
     * Sentinel for unset Builder fields. build rejects moduleID, faultType or funcID still at this
     * value, but not errID, so an unset errID stays -17. Because the setters reject negative
     * values, no setter can store the sentinel on purpose.
     */
    private static final int INT_INIT_VALUE = -17;
    private static final String TAG = "AHLOHAReport";
    private static final int MAX_PACKAGE_NAME = 20;

    final static int CRASH_CODE = 0x00008000;
    private final int moduleID;
    private final int faultType;
    private final int funcID;
    private final int errID;
    private final String errMsg;
    private int errCode;

    AHLOHAReport() {
        moduleID = 0;
        faultType = 0;
        funcID = 0;
        errID = 0;
        errMsg = null;
    }

    private AHLOHAReport(Builder builder) {
        moduleID = builder.moduleID;
        faultType = builder.faultType;
        funcID = builder.funcID;
        errID = builder.errID;
        // Top byte = low 8 bits of (moduleID | faultType), next byte = low 8 bits of funcID, low
        // 16 bits = errID. For example, moduleID 3, fault type ERROR (0x10), funcID 5 and errID -1
        // give 0x13 << 24 | 0x05 << 16 | 0xFFFF = 0x1305FFFF.
        errCode = ((((moduleID | faultType) << 24) & 0xFF000000) | ((funcID << 16) & 0xFF0000) | (errID & 0xffff));

        int appVersionCode = MetadataManager.getInt(MetadataManager.ID.METADATA_ID_APP_VERSION_CODE);
        String deviceInfo = MetadataManager.getString(MetadataManager.ID.METADATA_ID_DEVICE_NAME);
        String packageName = MetadataManager.getString(MetadataManager.ID.METADATA_ID_APP_PACKAGE_NAME);
        // Keeps only the last 20 characters; a 25-character package name loses its first 5.
        if(packageName != null) {
            int length = packageName.length();
            if(length > MAX_PACKAGE_NAME) {
                int r = length - MAX_PACKAGE_NAME;
                packageName = packageName.substring(r);
            }
        }

        // The message has the form "package;versionCode;device", plus ";errMsg" when a message was
        // set. A null package name or device name is appended as the text "null".
        StringBuilder errorMsgBuilder = new StringBuilder();
        errorMsgBuilder.append(packageName).append(";");
        errorMsgBuilder.append(appVersionCode).append(";");
        errorMsgBuilder.append(deviceInfo);
        if(builder.errMsg != null) {
            errorMsgBuilder.append(";").append(builder.errMsg);
        }
        errMsg = errorMsgBuilder.toString();
    }

    public int getErrCode() {
        return errCode;
    }

    public int getErrID() {
        return errID;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public int getFaultType() {
        return faultType;
    }

    public int getFuncID() {
        return funcID;
    }

    public int getModuleID() {
        return moduleID;
    }

    /**
     * CRASH has no initializer, so it is 0 and adds nothing to the moduleID bits in errCode.
     */
    final static class FaultType {
        static int CRASH;
        static int ERROR = 0x10;
        static int EXCEPTION = 0x20;
    }

    public static class Builder {

        private int moduleID = INT_INIT_VALUE;
        private int faultType = INT_INIT_VALUE;
        private int funcID = INT_INIT_VALUE;
        private int errID = INT_INIT_VALUE;
        private String errMsg = null;

        public AHLOHAReport build() {
            if(moduleID == INT_INIT_VALUE) {
                throw new IllegalStateException("module id not setted");
            }

            if(faultType == INT_INIT_VALUE) {
                throw new IllegalStateException("fault type not setted");
            }

            if(funcID == INT_INIT_VALUE) {
                throw new IllegalStateException("func id not setted");
            }

            return new AHLOHAReport(this);
        }

        Builder setErrID(int errID) {
            this.errID = errID;
            return this;
        }

        Builder setErrMsg(String errMsg) {
            this.errMsg = errMsg;
            return this;
        }

        Builder setFaultType(int faultType) {
            if (faultType < 0) {
                throw new IllegalArgumentException("fault type cannot be negative");
            }

            this.faultType = faultType;
            return this;
        }

        Builder setFuncID(int funcID) {
            if(funcID < 0) {
                throw new IllegalArgumentException("function ID cannot be negative");
            }

            this.funcID = funcID;
            return this;
        }

        Builder setModuleID(int moduleID) {
            if(moduleID < 0) {
                throw new IllegalArgumentException("module ID cannot be negative");
            }

            this.moduleID = moduleID;
            return this;
        }
    }
}
