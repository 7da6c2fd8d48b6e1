/*
 * Collects typed request parameters in a HashMap and copies them into a loopj RequestParams; when
 * the map is empty it logs that instead.
 */
package app.network;

import com.loopj.android.http.RequestParams;

import app.log.Logger;

import java.util.HashMap;
import java.util.Map;

public class ParamMap<T> {
    private HashMap<String, T> map;

    public ParamMap() {
        map = new HashMap<String, T>();
    }

    public RequestParams toRequestParams() {
        // An empty map yields null rather than an empty RequestParams, so callers must handle
        // null.
        if (map.size() < 1) {
            Logger.logError("Parameter Log NULL");
            return null;
        }

        RequestParams rp = new RequestParams();

        // HashMap order is unspecified, so the parameters may be added in any order.
        for (Map.Entry<String, T> entry : map.entrySet()) {
            rp.put(entry.getKey(), entry.getValue());
        }

        return rp;
    }

    public void logEntries() {
        if (map.size() < 1) {
            Logger.logError("Parameter Log NULL");
            return;
        }

        for (Map.Entry<String, T> entry : map.entrySet()) {
            Logger.logError("Key : " + entry.getKey() + " / Value : " + entry.getValue());
        }
    }

    public void put(String key, T value) {
        // A repeated key replaces the earlier value.
        map.put(key, value);
    }
}
