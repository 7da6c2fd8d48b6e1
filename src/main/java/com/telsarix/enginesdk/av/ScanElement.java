package com.telsarix.enginesdk.av;

import android.content.Context;
import android.os.Handler;

import com.telsarix.enginesdk.AntiVirus;

/**
 * Common options of a scan request. The engine reads these fields by the names recorded in
 * AVSymTable, so no other field is added here.
 */
public class ScanElement {
    Context context;
    int scanScope = AntiVirus.SCAN_SCOPE.MALWARE_ONLY;
    boolean recursiveScanOn;
    int cloudScanType = AntiVirus.CLOUD_SCAN_TYPE.NONE;
    Handler handler;
    boolean cloudExtScanOn;
    int targetType = AntiVirus.TARGET_TYPE.TARGET_NONE;
    int operationFlag;

    ScanElement() {
    }

    public Context getContext() {
        return context;
    }

    public int getScanScope() {
        return scanScope;
    }

    public boolean isRecursiveScanOn() {
        return recursiveScanOn;
    }

    public int getCloudScanType() {
        return cloudScanType;
    }

    public int getTargetType() {
        return targetType;
    }

    public void setOperationFlag(int operationFlag) {
        this.operationFlag = operationFlag;
    }

    @Override
    public String toString() {
        return "scanScope: " + scanScope + ", recursive: " + recursiveScanOn + ", cloudScanType: " + cloudScanType
                + ", targetType: " + targetType + ", operationFlag: 0x" + Integer.toHexString(operationFlag);
    }
}
