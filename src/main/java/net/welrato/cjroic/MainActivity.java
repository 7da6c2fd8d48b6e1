package net.welrato.cjroic;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.util.Arrays;

import app.permission.PermissionGateActivity;
import app.permission2.PermissionUtils;
import app.typography.TypefaceUtil;
import app.ui.dialog.MessageDialogs;
import app.util.PrefsUtils;
import app.util.TextMeasureUtils;
import net.welrato.cjroic.activity.Activity_Certification;
import net.welrato.cjroic.activity.Activity_Permission;
import net.welrato.cjroic.application.MyApplication;
import net.welrato.cjroic.fragments.BaseFragment;
import net.welrato.cjroic.fragments.FragmentType;
import net.welrato.cjroic.fragments.ScreenPagerAdapter;
import net.welrato.cjroic.network.ResponseParser;
import net.welrato.cjroic.service.AppService;
import net.welrato.cjroic.service.AppServiceConnector;

/**
 * The main screen: a pager of the FragmentType pages (position = ordinal), behind the permission
 * agreement, the required permissions and the certification intro.
 */
public class MainActivity extends PermissionGateActivity {
    private static final int REQUEST_PERMISSION_AGREE = 1300;
    private static final int REQUEST_CERTIFICATION = 8100;

    private static final String[] REQUIRED_PERMISSIONS = {Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su",
            "/system/bin/failsafe/su", "/data/local/xbin/su", "/data/local/bin/su", "/data/local/su", "/su/bin/su"};

    private ViewPager mViewPager;
    private Fragment mCurrentPage;
    private boolean mPageChanged;

    /** Shows the airplane-mode message and returns true while airplane mode is on. */
    public static boolean showAirplaneModeAlert(Context context) {
        if (Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) == 1) {
            MessageDialogs.showMessage(context, ResponseParser.M_NETWORK_ERROR_AIRPLANE);
            return true;
        }
        return false;
    }

    /** Shows the network message and returns true while there is no network. */
    public static boolean showNoNetworkAlert(Context context) {
        if (!MyApplication.networkCheck.isNetworkConnected() || !MyApplication.networkCheck.isConnectedToWifiOrMobile()) {
            MessageDialogs.showMessage(context, ResponseParser.M_NETWORK_ERROR);
            return true;
        }
        return false;
    }

    /** Tells a rooted phone by its su binary; the caller then refuses the service. */
    public static boolean hasSuBinary(Context context) {
        if (MyApplication.anyFileExists(MyApplication.toFiles(SU_PATHS))) {
            MessageDialogs.showMessage(context, "루팅 된 스마트폰에서는\n이용하실 수 없습니다.");
            return true;
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TypefaceUtil.loadFont(this, TypefaceUtil.FontType.TITLE, "LGSmHaotfTB.otf");
        TypefaceUtil.loadFont(this, TypefaceUtil.FontType.SUB_TITLE, "LGSmHaotfTSB.otf");
        TypefaceUtil.loadFont(this, TypefaceUtil.FontType.CONTENTS, "LGSmHaotfTR.otf");
        TypefaceUtil.loadFont(this, TypefaceUtil.FontType.NUMBER, "LGSmHaotfTL.otf");

        setContentView(R.layout.activity_main);
        init(this, false, false);
        // The gate relaunches this screen: the pages (shared instances) leave the one it replaces first.
        MainActivity previous = MyApplication.getMainActivity();
        if (previous != null && previous != this && previous.isFinishing()) {
            previous.mViewPager.setAdapter(null);
        }
        MyApplication.setMainActivity(this);

        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        mViewPager.setAdapter(new ScreenPagerAdapter(getSupportFragmentManager(), this, FragmentType.values().length) {
            @Override
            public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                super.setPrimaryItem(container, position, object);
                if (object != mCurrentPage) {
                    mCurrentPage = (Fragment) object;
                    mPageChanged = true;
                }
            }

            @Override
            public void finishUpdate(@NonNull ViewGroup container) {
                super.finishUpdate(container);
                // The page that became current gets onReady once its view is made.
                if (mPageChanged && mCurrentPage instanceof BaseFragment && mCurrentPage.getView() != null) {
                    mPageChanged = false;
                    ((BaseFragment) mCurrentPage).onReady();
                }
            }
        });
        showAutoRunFragment();

        AppServiceConnector.bind(getApplicationContext());
        AppService.startServiceIfEnabled(this);
        checkStart();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        showAutoRunFragment();
    }

    /**
     * The start in order: the permission agreement, the required permissions (the gate relaunches
     * this screen once they are granted), the USIM check, then the certification intro.
     */
    private void checkStart() {
        if (!PrefsUtils.getBoolean2(this, "PERMISSION_AGREE")) {
            startActivityForResult(new Intent(this, Activity_Permission.class), REQUEST_PERMISSION_AGREE);
        } else if (PermissionUtils.requestPermissions(this, REQUIRED_PERMISSIONS)) {
            MyApplication.checkUsimChange(this);
            if (!Activity_Certification.isCertified(this)) {
                startActivityForResult(new Intent(this, Activity_Certification.class), REQUEST_CERTIFICATION);
            }
        }
    }

    /** AUTO_RUN holds the ordinal of the page that a notification button asked for. */
    private void showAutoRunFragment() {
        String autoRun = PrefsUtils.getString2(this, "AUTO_RUN");
        if (TextMeasureUtils.isNotEmpty(autoRun)) {
            PrefsUtils.removeKey(this, "AUTO_RUN");
            showFragmentByIndex(Integer.parseInt(autoRun));
        }
    }

    public int getCurrentIndex() {
        return mViewPager.getCurrentItem();
    }

    public void showFragmentByIndex(int index) {
        mViewPager.setCurrentItem(index, false);
    }

    public void showSummaryFragment() {
        showFragmentByIndex(FragmentType.FRAGMENT_SUMMARY.ordinal());
    }

    /** Shows the page built from args; a page made with other args is made again. */
    public void showFragment(FragmentType type, int[] animations, Bundle args) {
        type.mBundle = args;
        mViewPager.getAdapter().notifyDataSetChanged();
        showFragmentByIndex(type.ordinal());
    }

    /** Back from a page: to the summary, and from the summary out of the app. */
    public void goBack() {
        if (getCurrentIndex() != FragmentType.FRAGMENT_SUMMARY.ordinal()) {
            showSummaryFragment();
        } else {
            finish();
        }
    }

    /** The current page answers the back key as request 1000 with result 99998. */
    @Override
    public void onBackPressed() {
        if (mCurrentPage != null) {
            mCurrentPage.onActivityResult(1000, 99998, null);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_PERMISSION_AGREE:
                // 1301 agreed; 8000 chose to leave; RESULT_CANCELED after the airplane or network message.
                if (resultCode == 1301) {
                    checkStart();
                } else {
                    finish();
                }
                break;
            case REQUEST_CERTIFICATION:
                if (resultCode == 8003) {
                    finish();
                }
                break;
            default:
                // The pages start screens through this activity; their results go back to the page.
                if (mCurrentPage != null) {
                    mCurrentPage.onActivityResult(requestCode, resultCode, data);
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The start's own request goes to the gate; any other comes from the current page (location for Wi-Fi).
        if (!Arrays.asList(REQUIRED_PERMISSIONS).containsAll(Arrays.asList(permissions)) && mCurrentPage != null) {
            mCurrentPage.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
