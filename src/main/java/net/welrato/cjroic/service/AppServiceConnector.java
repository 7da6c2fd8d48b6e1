package net.welrato.cjroic.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

/**
 * Keeps the binding to AppService, so that settings and logout can switch its notification menu.
 */
public class AppServiceConnector {
    private static AppRemoteService mService;

    private static final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            mService = AppRemoteService.Stub.asInterface(binder);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    public static void bind(Context context) {
        Intent intent = new Intent(context, AppService.class);
        intent.setAction(AppService.INTENT_ACTION);
        context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    public static void unbind(Context context) {
        context.unbindService(mConnection);
        mService = null;
    }

    public static AppRemoteService getService() {
        return mService;
    }

    /** Turns the service's foreground notification on or off; nothing happens while unbound. */
    public static void applyFlag(boolean enable) throws RemoteException {
        if (mService != null) {
            mService.requestRefresh(enable);
        }
    }
}
