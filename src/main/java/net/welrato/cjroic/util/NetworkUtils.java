/*
 * Reports the device's connection either as one of three integer constants (disconnected, Wi-Fi or
 * mobile data) or as simple booleans. getNetworkType reads the active network's capabilities,
 * while the two boolean checks use the older NetworkInfo of the active network.
 */
package net.welrato.cjroic.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

public class NetworkUtils {
    public static final int TYPE_DISCONNECT = 0;
    public static final int TYPE_WIFI = 1;
    public static final int TYPE_MOBILE_DATA = 2;
    Context mContext;

    public NetworkUtils(Context _context) {
        this.mContext = _context;
    }

    private int getTransportType(NetworkCapabilities capabilities) {

        // Only Wi-Fi is recognized here; every other transport maps to TYPE_DISCONNECT, which
        // getNetworkType then replaces.
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return TYPE_WIFI;
        } else {
            return TYPE_DISCONNECT;
        }

    }

    public int getNetworkType() {
        ConnectivityManager connManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = connManager.getActiveNetwork();
        NetworkCapabilities capabilities = connManager.getNetworkCapabilities(network);
        // Missing capabilities count as disconnected. getActiveNetwork itself needs API 23.
        if (capabilities == null) {
            return TYPE_DISCONNECT;
        }
        int result = getTransportType(capabilities);

        if (result == TYPE_WIFI) {
            return TYPE_WIFI;
        }
        // Any connected transport other than Wi-Fi counts as mobile data
        result = TYPE_MOBILE_DATA;

        return result;
    }

    public boolean isConnectedToWifiOrMobile() {
        ConnectivityManager connMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();

        if (activeNetwork != null) {
            // Only the type of the active network is checked, not whether it is connected, and any
            // other type, such as Ethernet, returns false.
            if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                return true;
            } else if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                return true;
            }
        }
        return false;
    }

    public boolean isNetworkConnected() {
        final ConnectivityManager connMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();
        // Unlike the method above, a connected network of any type counts.
        if (activeNetwork != null && activeNetwork.isConnected()) {
            return true;
        }
        return false;
    }
}
