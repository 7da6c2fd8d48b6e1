package host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.net.wifi.WifiManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

/**
 * The host's Wi-Fi radio: an access point's signal level follows its strength (dBm) as Android
 * computes it, where Robolectric gives every access point one level (registered in
 * robolectric.properties).
 */
@Implements(WifiManager.class)
public class ShadowWifiSignal extends ShadowWifiManager {

    @Implementation
    protected static int calculateSignalLevel(int rssi, int numLevels) {
        return reflector(Android.class).calculateSignalLevel(rssi, numLevels);
    }

    @ForType(WifiManager.class)
    interface Android {
        @Static
        @Direct
        int calculateSignalLevel(int rssi, int numLevels);
    }
}
