/*
 * Lists every main screen as an enum constant whose createFragment builds that screen's fragment
 * from an activity and a Bundle. ScreenPagerAdapter treats page position as ordinal, calling
 * values()[position] to pick the constant and passing its mBundle as the arguments. The
 * declaration order therefore fixes which screen appears on which page. Each constant carries one
 * mutable mBundle that is shared by every user of that constant.
 */
package net.welrato.cjroic.fragments;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import net.welrato.cjroic.adblock.AdBlockViewFragment;
import net.welrato.cjroic.apps.AppsFragment;
import net.welrato.cjroic.apptray.AppTrayFragment;
import net.welrato.cjroic.fragments.backup.BackupFragment;
import net.welrato.cjroic.battery.BatteryFragment;
import net.welrato.cjroic.cache.ui.CacheCleanFragment;
import net.welrato.cjroic.cert.CertFragment;
import net.welrato.cjroic.fragments.remote2.RemoteConsultationFragment;
import net.welrato.cjroic.inquiry.InquiryFragment;
import net.welrato.cjroic.memory.fragment.MemoryFragment;
import net.welrato.cjroic.notice.NoticeFragment;
import net.welrato.cjroic.notice.NoticeListFragment;
import net.welrato.cjroic.pccontrol.PcControlFragment;
import net.welrato.cjroic.privacygallery.PrivacyGalleryFragment;
import net.welrato.cjroic.fragments.remote.ReserveRemoteFragment;
import net.welrato.cjroic.fragments.setting.SettingFragment;
import net.welrato.cjroic.summary.SummaryFragment;
import net.welrato.cjroic.vaccine.VaccineFragment;
import net.welrato.cjroic.wifi.NetworkFragment;
import net.welrato.cjroic.wifi.NetworkFragment2;

/**
 * Nineteen constants, ordinals 0 to 18, so a pager count above 19 makes values()[position] throw
 * an ArrayIndexOutOfBoundsException.
 */
public enum FragmentType {

    /**
     * Ordinal 0, the first page; a page whose index was never set also compares against this
     * constant's mBundle.
     */
    FRAGMENT_SUMMARY() {
        @Override
        public Fragment createFragment(Activity activity, Bundle bundle) {
            return SummaryFragment.newInstance(activity,bundle);
        }
    }, FRAGMENT_CACHE() {
        @Override
        public Fragment createFragment(Activity activity, Bundle bundle) {
            return CacheCleanFragment.newInstance(activity, bundle);
        }
    }, FRAGMENT_MEMORY() {
        @Override
        public Fragment createFragment(Activity activity, Bundle bundle) {
            return MemoryFragment.getInstance(activity, bundle);
        }
    },FRAGMENT_BATTERY() {
        @Override
        public Fragment createFragment(Activity activity, Bundle bundle) {
            return BatteryFragment.getInstance(activity, bundle);
        }
    }, FRAGMENT_PRIVACY_GALLERY() {
        @Override
        public Fragment createFragment(Activity activity, Bundle bundle) {
            return PrivacyGalleryFragment.newInstance(activity, bundle);
        }
    }, FRAGMENT_VACCINE() {
        @Override
        public Fragment createFragment(Activity activity, Bundle bundle) {
            return VaccineFragment.getInstance(activity, bundle);
        }
    }, FRAGMENT_APPS() {
        @Override
        public Fragment createFragment(Activity activity, Bundle bundle) {
            return  AppsFragment.newInstance(activity, bundle);
        }
    }, FRAGMENT_REMOTE_CONSULTATION() {
        @Override
        public Fragment createFragment(Activity activity, Bundle bundle) {
            return RemoteConsultationFragment.getOrCreate(activity, bundle);
        }
    }, FRAGMENT_APP_TRAY() {
        @Override
        public Fragment createFragment(Activity activity, Bundle bundle) {
            return AppTrayFragment.newInstance(activity, bundle);
        }
    },FRAGMENT_NETWORK() {
        @Override
        public Fragment createFragment(Activity activity, Bundle bundle) {
            // Ordinal 9. SDK_INT above 28, meaning API 29 or later, gets NetworkFragment and older
            // devices get NetworkFragment2; on API 28 the condition is false.
            return Build.VERSION.SDK_INT > 28 ? NetworkFragment.getInstance(activity, bundle) : NetworkFragment2.newInstance(activity, bundle);
        }
    }, FRAGMENT_AD_VIEW() {
        @Override
        public Fragment createFragment(Activity activity, Bundle bundle) {
            return AdBlockViewFragment.newInstance(activity, bundle);
        }
    }, FRAGMENT_BACKUP() {
        @Override
        public Fragment createFragment(Activity activity, Bundle bundle) {
            return BackupFragment.newInstance(activity, bundle);
        }
    }, FRAGMENT_CONTROL_PC() {
        @Override
        public Fragment createFragment(Activity activity, Bundle bundle) {
            return PcControlFragment.newInstance(activity, bundle);
        }
    }, FRAGMENT_NOTICE() {
        @Override
        public Fragment createFragment(Activity activity, Bundle bundle) {
            return NoticeFragment.newInstance(activity, bundle);
        }
    }, FRAGMENT_REMOTE() {
        @Override
        public Fragment createFragment(Activity activity, Bundle bundle) {
            return ReserveRemoteFragment.newInstance(activity, bundle);
        }
    }, FRAGMENT_INQUIRY() {
        @Override
        public Fragment createFragment(Activity activity, Bundle bundle) {
            return InquiryFragment.newInstance(activity, bundle);
        }
    }, FRAGMENT_SETTING() {
        @Override
        public Fragment createFragment(Activity activity, Bundle bundle) {
            return SettingFragment.newInstance(activity, bundle);
        }
    }, FRAGMENT_NOTICE_LIST() {
        @Override
        public Fragment createFragment(Activity activity, Bundle bundle) {
            return NoticeListFragment.newInstance(activity, bundle);
        }



    },FRAGMENT_CERT(){
        // Ordinal 18, the last; new screens added after it keep the existing page positions
        // intact.
        @Override
        public Fragment createFragment(Activity activity, Bundle bundle) {
            return CertFragment.newInstance(activity,bundle);
        }
    }
    ;

    /**
     * Enum constants are single shared instances, so writing this field changes the arguments
     * every later createFragment call receives for that screen; ScreenPagerAdapter compares it by
     * reference to decide whether a page is rebuilt.
     */
    public Bundle mBundle = null;

    public abstract Fragment createFragment(Activity activity, Bundle bundle);

    /**
     * Korean display titles for notice screens, kept as plain constants on the enum.
     */
    public static final String FRAGMENT_NOTICE_TITLE1 = "보안뉴스";
    public static final String FRAGMENT_NOTICE_TITLE2 = "공지사항";
    public static final String FRAGMENT_NOTICE_TITLE3 = "보안알림";
    public static final String FRAGMENT_NOTICE_TITLE4 = "스마트 안심케어 에이전트 알림";

}
