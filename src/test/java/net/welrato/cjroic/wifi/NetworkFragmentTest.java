package net.welrato.cjroic.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.LocationManager;
import android.net.NetworkCapabilities;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Host;
import net.welrato.cjroic.NewProcess;
import net.welrato.cjroic.fragments.FragmentType;

/** Page 9, the Wi-Fi safety check (NetworkFragment, the page on API 29 and later). */
@RunWith(RobolectricTestRunner.class)
public class NetworkFragmentTest {

    /** The page keeps its one instance, bound to the screen it was made for, for the process. */
    @Before
    public void newProcess() throws Exception {
        NewProcess.clear(NetworkFragment.class, "mFragment");
    }

    private Host open(String phone) throws Exception {
        Host host = Host.start();
        host.firstRun(phone);
        host.main().showFragmentByIndex(FragmentType.FRAGMENT_NETWORK.ordinal());
        host.settle();
        return host;
    }

    private static boolean opened(Host host, String action) {
        return host.outside.stream().anyMatch(intent -> action.equals(intent.getAction()));
    }

    private static String text(Host host, String id) {
        return ((TextView) host.view(id)).getText().toString();
    }

    @Test
    public void checksTheConnectedWifiAfterTheLocationPermission() throws Exception {
        Host host = open("01077710001");
        host.air("Home", "Home", "[WPA2-PSK-CCMP][RSN-PSK-CCMP][ESS]", "-50", "Cafe", "[ESS]", "-50");
        host.network(NetworkCapabilities.TRANSPORT_WIFI);
        assertTrue(host.showing("위치"));

        host.click("btn_permission");
        host.grantAsked();

        assertEquals("Wi-Fi", text(host, "networkType"));
        assertEquals("안전한 Wi-Fi 사용 중", text(host, "wifiConnectTitle"));
        assertEquals("Home", text(host, "wifiSSIDSection"));
        assertEquals("100", text(host, "wifiLevelSection"));
        assertEquals("WPA/WPA2/RSN", text(host, "wifiSecSection"));
    }

    @Test
    public void warnsOfAnOpenWifiAndRecommendsWhatIsNearOnData() throws Exception {
        Host host = open("01077710002");
        host.grant(Manifest.permission.ACCESS_FINE_LOCATION);
        host.air("", "Office", "[WPA-PSK-TKIP][ESS]", "-50", "Free", "[ESS]", "-50");
        host.network(NetworkCapabilities.TRANSPORT_CELLULAR);
        host.waitUntil("the scan", 10000, () -> host.showing("안전한 Wi-Fi가 있습니다"));
        assertEquals("데이터", text(host, "networkType"));
        assertEquals("Office", text(host, "wifiSSIDSection"));

        // Connected to an open network: the Wi-Fi panel is offered, and coming back checks again.
        host.air("Free", "Free", "[ESS]", "-50");
        host.network(NetworkCapabilities.TRANSPORT_WIFI);
        assertEquals("위험한 Wi-Fi 사용 중", text(host, "wifiConnectTitle"));
        host.air("Home", "Home", "[RSN-PSK-CCMP][ESS]", "-50");
        host.click("moveToWifiSetting");
        assertTrue(opened(host, Settings.Panel.ACTION_WIFI));
        assertEquals("안전한 Wi-Fi 사용 중", text(host, "wifiConnectTitle"));

        // Back on data: a public network first, if its signal is over 80 of 100.
        host.air("", "Seoul_Public_WiFi", "[ESS]", "-50", "Office", "[WPA2-PSK-CCMP][ESS]", "-50");
        host.network(NetworkCapabilities.TRANSPORT_CELLULAR);
        host.waitUntil("the scan", 10000, () -> host.showing("공용 Wi-Fi가 있습니다"));
        host.network(NetworkCapabilities.TRANSPORT_WIFI);
        host.air("", "Seoul_Public_WiFi", "[ESS]", "-64", "Office", "[WPA2-PSK-CCMP][ESS]", "-50");
        host.network(NetworkCapabilities.TRANSPORT_CELLULAR);
        host.waitUntil("the scan", 10000, () -> host.showing("안전한 Wi-Fi가 있습니다"));
        assertEquals("Office", text(host, "wifiSSIDSection"));
    }

    @Test
    public void asksForLocationServiceAndSendsARefusedPermissionToTheSettings() throws Exception {
        Host host = open("01077710003");
        host.click("btn_permission");
        host.denyAsked();
        assertTrue(host.showing("btn_permission"));

        // Refused before (and not to be asked again): the app's settings open and it asks again.
        host.click("btn_permission");
        assertTrue(host.outside.stream().anyMatch(intent -> Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(intent.getAction())
                && ("package:" + host.app.getPackageName()).equals(intent.getDataString())));
        LocationManager location = host.app.getSystemService(LocationManager.class);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        host.grantAsked();
        assertEquals("위치 서비스가 꺼져 있습니다!", text(host, "locationStatText"));

        host.click("networkType");
        assertTrue(opened(host, Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        host.settle();
        assertEquals("이용중인 네트워크:", text(host, "locationStatText"));
    }
}
