package com.telsarix.enginesdk;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the bundled index of the engine assets, which records each asset's size and
 * modification time (an APK keeps no times for its assets): {"asset path": {"size": n, "mtime": ms}}.
 */
class EngineMetaReader {
    static final String META_ASSET = SDKContext.ASSET_INTERNAL_PATH_OF_ENGINE + "engine.meta";

    private static JSONObject META = new JSONObject();

    static synchronized void loadMetaData(Context context) throws IOException, JSONException {
        InputStream in = context.getAssets().open(META_ASSET);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            SDKUtils.copyStream(in, out);
            META = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } finally {
            SDKUtils.close(in);
        }
    }

    /**
     * 0 when the asset or the key is not in the index.
     */
    static synchronized long getMetaLong(String assetPath, String key) {
        JSONObject entry = META.optJSONObject(assetPath);
        return entry == null ? 0 : entry.optLong(key, 0);
    }

    static long getLastModifiedTime(String assetPath) {
        return getMetaLong(assetPath, "mtime");
    }
}
