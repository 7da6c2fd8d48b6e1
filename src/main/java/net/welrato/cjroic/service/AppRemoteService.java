package net.welrato.cjroic.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder contract between AppService and its clients in this process (AppServiceConnector).
 */
public interface AppRemoteService extends IInterface {
    boolean isForegroundService() throws RemoteException;

    boolean isRunning() throws RemoteException;

    void requestRefresh(boolean enable) throws RemoteException;

    abstract class Stub extends Binder implements AppRemoteService {
        private static final String DESCRIPTOR = "net.welrato.cjroic.service.AppRemoteService";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /** The service runs in the app's process, so the binder is the Stub itself. */
        public static AppRemoteService asInterface(IBinder binder) {
            return binder == null ? null : (AppRemoteService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
