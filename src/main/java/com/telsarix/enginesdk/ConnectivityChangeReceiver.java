/*
 * Registers one process-wide receiver for CONNECTIVITY_ACTION broadcasts and passes each broadcast
 * on to a static set of observers. registerBroadcastReceiver creates and registers the single
 * instance, and later calls do nothing until unregisterBroadcastReceiver clears it. Every access
 * to the observer set holds the class lock, the same lock the static synchronized methods use.
 */
package com.telsarix.enginesdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import java.util.HashSet;

public class ConnectivityChangeReceiver extends BroadcastReceiver {

    public interface Observer {

        public void update(int connectedNetworkType);
    }

    private static ConnectivityChangeReceiver INSTANCE = null;

    /**
     * A HashSet, so adding the same observer twice makes register return false, and the
     * notification order is unspecified.
     */
    private static HashSet<Observer> observerSet = new HashSet<Observer>();

    private void notify(int conectedType) {
        synchronized(ConnectivityChangeReceiver.class) {
            if(observerSet.isEmpty()) {
                return;
            }

            for(Observer observer: observerSet) {
                observer.update(conectedType);
            }
        }
    }

    public static boolean register(Observer ob) {

        if(ob == null) {
            return false;
        }

        synchronized(ConnectivityChangeReceiver.class) {
            return observerSet.add(ob);
        }
    }

    /**
     * A null context throws. Once an instance exists, further calls return without registering a
     * second receiver.
     */
    protected static synchronized void registerBroadcastReceiver(Context context) {
        if(context == null) {
            throw new IllegalArgumentException("Context cannot be null.");
        }

        if(INSTANCE != null) {
            return;
        }

        INSTANCE = new ConnectivityChangeReceiver();
        final IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(INSTANCE, filter);
    }

    public static boolean remove(Observer ob) {

        if(ob == null) {
            return false;
        }

        synchronized(ConnectivityChangeReceiver.class) {
            if(observerSet.isEmpty()) {
                return false;
            }

            return observerSet.remove(ob);
        }
    }

    /**
     * Does nothing if no receiver is registered. Clearing INSTANCE lets a later
     * registerBroadcastReceiver create and register a new one.
     */
    protected static synchronized void unregisterBroadcastReceiver(Context context) {

        if(context == null) {
            throw new IllegalArgumentException("Context cannot be null.");
        }

        if(INSTANCE == null) {
            return;
        }
        context.unregisterReceiver(INSTANCE);

        INSTANCE = null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if(context == null || intent == null) {
            return;
        }

        String action = intent.getAction();
        if(action == null) {
            return;
        }

        if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION) == false) {
            return;
        }

        // The network type is looked up only when observers exist. notify takes the same lock
        // again, which Java allows because the lock is reentrant.
        synchronized(ConnectivityChangeReceiver.class) {
            if(observerSet.isEmpty()) {
                return;
            }

            int connectedType = SDKUtils.getConnectedNetworkType(context);
            notify(connectedType);
        }
    }
}
