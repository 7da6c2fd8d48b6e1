package net.welrato.cjroic.apps;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import host.Host;
import net.welrato.cjroic.R;
import net.welrato.cjroic.fragment.apps.adapter.AppsAdapater;
import net.welrato.cjroic.fragments.FragmentType;
import net.welrato.cjroic.storage.model.AppStorageInfo;

/** The app storage page: the apps' sizes, the top three, the sort orders, refresh and details. */
@RunWith(RobolectricTestRunner.class)
public class AppStorageTest {

    private static final long MB = 1000 * 1000;

    /** The names of the list's rows, top down. */
    @SuppressWarnings("unchecked")
    private static List<String> rows(Host host) {
        List<String> names = new ArrayList<>();
        for (AppStorageInfo app : ((AppsAdapater<AppStorageInfo>) host.<RecyclerView>view("list").getAdapter()).getDataList()) {
            names.add(app.getApplicationName());
        }
        return names;
    }

    /** The names on the top-three cards. */
    private static List<String> cards(Host host) {
        ViewGroup cards = host.view("layout_app_size_list");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < cards.getChildCount(); i++) {
            names.add(text(cards.getChildAt(i), R.id.tv_app_name));
        }
        return names;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheAppsBySizeSortsThemAndOpensTheirDetails() throws Exception {
        Host host = Host.start();
        host.firstRun("01071000007");
        host.install("com.example.maps", "Maps", 40 * MB, 20 * MB, 2 * MB);
        host.install("com.example.books", "Books", 20 * MB, 10 * MB, 1 * MB);
        host.install("com.example.clock", "Clock", 5 * MB, 3 * MB, 3 * MB);
        host.install("com.example.notes", "Notes", 1 * MB, 1 * MB, 0);

        host.main().showFragmentByIndex(FragmentType.FRAGMENT_APPS.ordinal());
        host.waitUntil("the apps", 10000, () -> host.showing("tv_app_name") && cards(host).size() == 3);
        assertEquals("4", host.<TextView>view("tv_app_count_3").getText().toString());
        assertEquals("앱 저장공간 총 사용량  100 MB", host.<TextView>view("tv_3_size_desc").getText().toString());
        assertEquals(List.of("Maps", "Books", "Clock", "Notes"), rows(host));
        assertEquals(List.of("Maps", "Books", "Clock"), cards(host));
        View top = host.<ViewGroup>view("layout_app_size_list").getChildAt(0);
        assertEquals("● 60% 사용중", text(top, R.id.tv_app_per));
        View first = host.<RecyclerView>view("list").getChildAt(0);
        assertEquals("60%", text(first, R.id.tv_percent));

        // a row opens the app's details in the system settings
        host.click("layout_frame");
        Intent details = host.outside.get(host.outside.size() - 1);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.example.maps", details.getDataString());

        host.click("spinner");
        host.answer("캐시 사용량순");
        assertEquals(List.of("Clock", "Maps", "Books", "Notes"), rows(host));
        host.click("spinner");
        host.answer("앱 이름순");
        assertEquals(List.of("Books", "Clock", "Maps", "Notes"), rows(host));
    }

    @Test
    public void pullingTheListDownFindsANewApp() throws Exception {
        Host host = Host.start();
        host.firstRun("01071000008");
        host.install("com.example.maps", "Maps", 40 * MB, 20 * MB, 1 * MB);
        host.main().showFragmentByIndex(FragmentType.FRAGMENT_APPS.ordinal());
        host.waitUntil("the apps", 10000, () -> host.showing("Maps"));

        host.install("com.example.radio", "Radio", 90 * MB, 10 * MB, 1 * MB);
        host.pull("refresh_swipe");
        host.waitUntil("the new app", 10000, () -> rows(host).equals(List.of("Radio", "Maps")));
        assertEquals("2", host.<TextView>view("tv_app_count_3").getText().toString());
        host.uninstall("com.example.radio");
        host.pull("refresh_swipe");
        host.waitUntil("the app gone", 10000, () -> rows(host).equals(List.of("Maps")));
    }
}
