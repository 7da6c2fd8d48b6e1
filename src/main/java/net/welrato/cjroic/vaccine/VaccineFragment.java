/*
 * Shows the virus-scan screen: the last scan date from preferences, the number of threats found,
 * and a button that starts the scan activity for a result. One instance is cached statically and
 * reused for the same activity while its view is alive. onCreateView registers a local broadcast
 * receiver, and onDestroyView clears the cache and unregisters that receiver. Results come back
 * through onActivityResult, which stores the count and redraws. A broadcast with button id 1
 * presses the start button as if it were tapped.
 */
package net.welrato.cjroic.vaccine;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.log.Logger;
import app.util.PrefsUtils;
import app.util.TextMeasureUtils;

import net.welrato.annontation.CustomAnnontation;
import net.welrato.annontation.CustomAnnontationInterface;
import net.welrato.cjroic.MainActivity;
import net.welrato.cjroic.R;
import net.welrato.cjroic.custom.CustomToast;
import net.welrato.cjroic.fragment.vaccine.activity.Activity_TelsarixVaccine;
import net.welrato.cjroic.fragments.BaseFragment;
import net.welrato.cjroic.fragments.FragmentType;
import net.welrato.cjroic.util.DateUtils;

/**
 * 바이러스 백신
 */
public class VaccineFragment<T> extends BaseFragment {



    /**
     * These annotated views are bound by the CustomAnnontation call in onCreateView and are null
     * before it; updateView uses btn_start to detect this.
     */
    @CustomAnnontationInterface.FindView
    public Button btn_start;

    @CustomAnnontationInterface.FindView
    public ImageView iv_icon;

    @CustomAnnontationInterface.FindView(textsize = 14)
    public TextView tv_date;

    @CustomAnnontationInterface.FindView(textsize = 14)
    public TextView tv_desc1;

    @CustomAnnontationInterface.FindView(textsize = 14)
    public TextView tv_desc2;

    @CustomAnnontationInterface.FindView(textsize = 14)
    public TextView tv_desc3;

    /**
     * Extra key under which the scan activity's result carries the detected count.
     */
    public static String MALWARE_SIZE = "malware_size";

    /**
     * Last count from a successful scan result; kept only in memory and reset to 0 when the result
     * lacks the extra.
     */
    private int nMalwareSize = 0;

    /**
     * Single cached instance handed out by getInstance. onDestroyView of that same instance clears
     * it so the next call builds a new fragment.
     */
    private static VaccineFragment<?> mFragment;

    public String mStrPCNO;
    private boolean mIsLoaded;

    private void initPcNo(){
        // Read again each time the view is created, and the redraw follows immediately.
        mStrPCNO = PrefsUtils.getString2(getParentActivity(), "CERTIFICATION_PCNO");
        updateView();
    }


    /**
     * Returns false when there is no cached fragment or it has no layout view, because the
     * resulting exception is caught.
     */
    public static boolean isFragmentReady() {
        try {
            if (mFragment.getLayoutView().getContext() != null)
                return true;
        }
        catch (Exception e){
            return false;
        }
        return false;
    }

    private void onStartButtonClick(View view) {
        Logger.logError("btn_start click");

                //백신검사 진행
                Intent intenet = new Intent(getParentActivity(), Activity_TelsarixVaccine.class);
                // Request code 1000 is the one onActivityResult checks. The scan is started from
                // the parent activity.
                getParentActivity().startActivityForResult(intenet, 1000);
                getParentActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Reuses the cached fragment only while its layout view still has a context in this activity (a
     * screen relaunched before the old one is destroyed gets its own). A reused fragment keeps its
     * old arguments; the bundle applies only to a newly created one.
     */
    public static VaccineFragment<?> getInstance(Activity activity, Bundle bundle) {
        if(mFragment != null){
            if(isFragmentReady() && mFragment.getParentActivity() == activity){
                return mFragment;
            }
        }
        mFragment = new VaccineFragment<>();
        // The cast requires a MainActivity; any other activity throws ClassCastException.
        mFragment.attach((MainActivity) activity, FragmentType.FRAGMENT_VACCINE.ordinal());
        mFragment.setArguments(bundle);
        return mFragment;
    }

    private void updateView() {
        // Returns early until the views are bound, so calls made before onCreateView change
        // nothing.
        if(btn_start == null){
            return;
        }

        Logger.logError("nMalwareSize: :"+nMalwareSize);

        // Replaces the previous listener on every redraw.
        btn_start.setOnClickListener(view -> {
            onStartButtonClick(view);
        });

        String strLastScanDate = PrefsUtils.getString2(getParentActivity(),"LAST_SCAN_DATE");

        if(TextMeasureUtils.isNotEmpty(strLastScanDate)){
            // The stored value includes the time of day, but only the date part is shown.
            strLastScanDate = DateUtils.convertDateFormat("yyyyMMddHHmmss","yyyy-MM-dd", strLastScanDate);
            tv_date.setText("마지막 실행일 : "+strLastScanDate);
        }
        else{
            tv_date.setText("최근 검사 이력이 없습니다.");
        }


        // A positive count shows the red icon and the count. Otherwise the standby text is set but
        // hidden.
        if(nMalwareSize > 0){
            iv_icon.setImageResource(R.drawable.vaccine_stand_by_rad);
            tv_desc2.setText("아래 버튼을 눌러 치료해주세요!\n탐지 개수: "+nMalwareSize+"개");
            tv_desc2.setVisibility(View.VISIBLE);
        }
        else {
            iv_icon.setImageResource(R.drawable.vaccine_stand_by);
            tv_desc2.setText("바이러스 침입 위험이 있으니 검사를 진행하여\n소중한 개인정보 보호 및 위험을 예방하세요.");
            tv_desc2.setVisibility(View.GONE);
        }

        btn_start.setText("바이러스 검사/치료하기");


        mIsLoaded = true;
    }

    @Override
    public void onReady() {
        updateView();
    }

    // region - ActivityRequest
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.logError("requestCode: " + requestCode +" //// resultCode: " + resultCode);
        // 8000 means the scan finished with a count, and 8007 means it failed with an optional
        // error code. Any other code is ignored.
        if (requestCode == 1000) {
            if (resultCode == 8000) {
                if(data != null) {
                    // With null data the previous count is kept; a result with no extra resets the
                    // count to 0 and returns the screen to standby.
                    nMalwareSize = data.getIntExtra(MALWARE_SIZE, 0);
                }
                updateView();
            }else if (resultCode == 8007){
                // This path does not call updateView, so the next redraw (for example in onResume)
                // replaces this error text.
                iv_icon.setImageResource(R.drawable.vaccine_stand_by_rad);

                String strDetailError = "";
                if (data != null) {
                    strDetailError = "진단을 완료하지 못했습니다.("+data.getIntExtra("error",0)+")\n다시 시도해주세요!";
                } else {
                    strDetailError = "진단을 완료하지 못했습니다.\n다시 시도해주세요!";
                }

                tv_desc2.setText("" + strDetailError);
                tv_desc2.setVisibility(View.VISIBLE);
                CustomToast.showLayoutToast(getParentActivity(), Gravity.CENTER, "진단을 완료하지 못했습니다.\n지속적으로 문제가 발생한다면 고객센터로 문의주세요!");
            }
        }
    }
    // endregion

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        removeLayoutView();
        inflateLayout(inflater, container, R.layout.layout_fragment_vaccine);
        // Must run before initPcNo, whose redraw needs the bound views.
        new CustomAnnontation(getParentActivity(), this, getLayoutView());

        initPcNo();
        // Paired with the unregister in onDestroyView.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getParentActivity()).
            registerReceiver(mMessageReceiver, new IntentFilter("MSG_RS_SVC_VACCINE_SYN"));

        return getLayoutView();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the cache only if it still holds this instance, so an older fragment destroyed
        // later cannot drop a newer cached one.
        if (mFragment == this) {
            mFragment = null;
        }
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getParentActivity()).unregisterReceiver(mMessageReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws only when this fragment's index equals the activity's current index.
        if (getIndex2() != getActivityIndex()) return;
        updateView();
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // A missing extra gives 0, which is ignored.
            int buttonId  = intent.getIntExtra("buttonId", 0);
            Logger.logError("ㅗㅑㅗㅑㅗ 1");
            // 1: 백신 검사 버튼
            if ( buttonId == 1 ) {
                Logger.logError("ㅗㅑㅗㅑㅗ");
                // Runs the listener set by updateView, which opens the scan activity. Before the
                // first redraw the button is null.
                btn_start.performClick();
            }
        }
    };

}
