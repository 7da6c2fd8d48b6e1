package com.google.firebase.iid;

import android.app.ActivityThread;
import android.app.Application;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Stands in for Firebase's instance id (firebase-iid, not served here): the app's push token.
 * The token is derived from the device (ANDROID_ID) and the app's package, so it stays the same
 * for one app on one device, as a real one does until the app's data is cleared.
 */
public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** Null while there is no application to derive it from, as a real token can be. */
    public String getToken() {
        Application app = ActivityThread.currentApplication();
        if (app == null) {
            return null;
        }
        String androidId = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
        String seed = app.getPackageName() + ":" + androidId;
        return UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }
}
