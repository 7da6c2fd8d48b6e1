package com.telsarix.enginesdk.av;

import com.telsarix.enginesdk.mdti.ThreatAppInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Counts and detections of a list scan, filled by the engine.
 */
public class ListScanResult {
    ArrayList<MalwareInfo> detectedList = new ArrayList<>();
    int totalCnt;
    int completedCnt;
    int detectedCnt;
    int threatAppCnt;
    int threatAppReportCnt;
    ArrayList<ThreatAppInfo> threatAppInfoList = new ArrayList<>();

    public ListScanResult() {
    }

    public int getTotalCount() {
        return totalCnt;
    }

    public int getCompletedCount() {
        return completedCnt;
    }

    public int getDetectedCount() {
        return detectedCnt;
    }

    public ArrayList<MalwareInfo> getDetectedList() {
        return detectedList;
    }

    public int getThreatAppCnt() {
        return threatAppCnt;
    }

    public int getThreatAppReportCnt() {
        return threatAppReportCnt;
    }

    public ArrayList<ThreatAppInfo> getThreatAppInfoList() {
        return threatAppInfoList;
    }

    /**
     * The threat applications marked for report, grouped by category: {"category": [{"name":
     * package, ...}]}. Null when none is marked.
     */
    public JSONObject getThreatAppInfoForReport() {
        JSONObject report = new JSONObject();
        try {
            for (ThreatAppInfo info : threatAppInfoList) {
                if ((info.detectType & ThreatAppInfo.THREAT_DETECT_TYPE.DETECT_TYPE_REPORT) == 0) {
                    continue;
                }
                String key = String.valueOf(info.getCategory());
                JSONArray apps = report.optJSONArray(key);
                if (apps == null) {
                    apps = new JSONArray();
                    report.put(key, apps);
                }
                apps.put(new JSONObject()
                        .put("name", info.getPackageName())
                        .put("versionCode", info.getVersionCode())
                        .put("installer", String.valueOf(info.getInstaller()))
                        .put("severity", ThreatAppInfo.getSeverityString(info.severity)));
            }
        } catch (JSONException e) {
            return null;
        }
        return report.length() == 0 ? null : report;
    }

    @Override
    public String toString() {
        return "total: " + totalCnt + ", completed: " + completedCnt + ", detected: " + detectedCnt
                + ", threat apps: " + threatAppCnt + ", reported: " + threatAppReportCnt;
    }
}
