package com.telsarix.enginesdk.av;

import android.content.Context;
import android.net.Uri;

import com.telsarix.enginesdk.AntiVirus;
import com.telsarix.enginesdk.scoped_storage.StorageAccessManager;

/**
 * A list scan request: installed applications in the given scope, and optionally a directory or
 * tree URIs. Without a target directory or tree URI only installed applications are scanned.
 */
public class ListScanElement extends ScanElement {
    int appScope = AntiVirus.TARGET_APPLICATION_SCOPE.NONE;
    String targetDir;
    FileCollector fileCollector;
    Uri[] targetTreeUris;
    StorageAccessManager storageAccessManager;
    int optionThreatScan = AntiVirus.MDTI_SCAN_TYPE.MDTI_SCAN_OFF;
    int scanMalware = 1;

    ListScanElement() {
    }

    /**
     * The report bit (MDTI_REPORT_ON) is not a scan type, so it is masked off here.
     */
    public boolean isMdtiScanOn() {
        return (optionThreatScan & ~AntiVirus.MDTI_SCAN_TYPE.MDTI_REPORT_ON) != AntiVirus.MDTI_SCAN_TYPE.MDTI_SCAN_OFF;
    }

    public void setOptionThreatScan(int option) {
        optionThreatScan = (optionThreatScan & AntiVirus.MDTI_SCAN_TYPE.MDTI_REPORT_ON) | option;
    }

    public void setScanMalware(boolean scan) {
        scanMalware = scan ? 1 : 0;
    }

    public void enableReport(boolean enable) {
        if (enable) {
            optionThreatScan |= AntiVirus.MDTI_SCAN_TYPE.MDTI_REPORT_ON;
        } else {
            optionThreatScan &= ~AntiVirus.MDTI_SCAN_TYPE.MDTI_REPORT_ON;
        }
    }

    public int getTargetAppScope() {
        return appScope;
    }

    public String getTargetDirectory() {
        return targetDir;
    }

    public Uri[] getTargetTreeUris() {
        return targetTreeUris;
    }

    @Override
    public String toString() {
        return super.toString() + ", appScope: " + appScope + ", targetDir: " + targetDir
                + ", optionThreatScan: 0x" + Integer.toHexString(optionThreatScan) + ", scanMalware: " + scanMalware;
    }

    public static class Builder {
        private final ListScanElement element = new ListScanElement();

        public Builder(Context context) {
            if (context == null) {
                throw new IllegalArgumentException("Context cannot be null.");
            }
            element.context = context.getApplicationContext();
        }

        public Builder setTargetAppScope(int appScope) {
            if (appScope < AntiVirus.TARGET_APPLICATION_SCOPE.NONE || appScope > AntiVirus.TARGET_APPLICATION_SCOPE.ALL) {
                throw new IllegalArgumentException("Invalid target application scope: " + appScope);
            }
            element.appScope = appScope;
            return this;
        }

        public Builder setScanScope(int scanScope) {
            if (scanScope != AntiVirus.SCAN_SCOPE.MALWARE_ONLY && scanScope != AntiVirus.SCAN_SCOPE.ALL) {
                throw new IllegalArgumentException("Invalid scan scope: " + scanScope);
            }
            element.scanScope = scanScope;
            return this;
        }

        public ListScanElement build() {
            return element;
        }
    }
}
