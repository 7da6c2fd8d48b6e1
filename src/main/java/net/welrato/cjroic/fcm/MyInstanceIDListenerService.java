/*
 * Receives Firebase instance ID token refreshes and only hands each one to the base class.
 */
package net.welrato.cjroic.fcm;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyInstanceIDListenerService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
    }
}
