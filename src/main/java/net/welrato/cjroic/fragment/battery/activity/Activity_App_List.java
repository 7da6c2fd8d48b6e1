/*
 * Shows the running apps handed over in the launching intent, with an app count, an estimated time
 * figure and a sortable RecyclerView list. onCreate reads the "data" extra into mArray and then
 * calls setupViews. setupViews builds the adapter with the summed usage time and wires a spinner
 * that re-sorts the adapter's own list in place. Each time the screen resumes, apps whose service
 * is no longer running are dropped from both mArray and the adapter. The total time is then
 * recounted and handed to the adapter, and the summary labels are refreshed.
 */
package net.welrato.cjroic.fragment.battery.activity;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import app.permission.PermissionGateActivity;
import app.typography.TypefaceUtil;
import net.welrato.annontation.CustomAnnontationInterface;
import net.welrato.cjroic.MainActivity;
import net.welrato.cjroic.R;
import net.welrato.cjroic.battery.model.RunningAppInfo;
import net.welrato.cjroic.battery.task.AppScanTask;
import net.welrato.cjroic.custom.StringSpinnerAdapter;
import net.welrato.cjroic.fragment.battery.adapter.BatteryAdapater;
import net.welrato.cjroic.util.ProcessUtils;

public class Activity_App_List extends PermissionGateActivity {

    /**
     * Values for the "type" intent extra; TYPE_BATTERY_APPS is used when the extra is absent.
     */
    public static final int TYPE_BATTERY_APPS = 0;
    public static final int TYPE_DATA_APPS = 1;
    public static final int TYPE_USER_APPS = 2;

    @CustomAnnontationInterface.FindView
    private LinearLayout list_empty;

    @CustomAnnontationInterface.FindView
    private TextView tv_battery_desc, tv_data_desc;
    @CustomAnnontationInterface.FindView
    private TextView tv_mode_title;
    @CustomAnnontationInterface.FindView
    private TextView tv_app_count;
    @CustomAnnontationInterface.FindView
    private TextView tv_add_time;
    @CustomAnnontationInterface.FindView
    private Button btn_category;

    @CustomAnnontationInterface.FindView
    private RecyclerView list;
    private BatteryAdapater<RunningAppInfo> mAdapter;
    /**
     * Apps taken from the "data" extra; onResume removes entries from it in place, so its size
     * drives the empty placeholder and the summary text.
     */
    private ArrayList<RunningAppInfo> mArray;
    private AppScanTask mAppsTask;
    private BroadcastReceiver mReceiver;

    private int mSpinnerValue;

    private void setupViews(){

        TypefaceUtil.setTextSize2(tv_mode_title, 15);

        TypefaceUtil.setTextSize2(tv_app_count, 15);

        TypefaceUtil.setTextSize2(tv_add_time, 11);

        updateSummary();

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getParent());
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mLayoutManager.scrollToPosition(0);

        // Sum of every app's total time; the adapter divides each row's time by this to get that
        // row's percentage share.
        long totalUseTime = 0;
        for(int i=0;i<mArray.size();i++){
            totalUseTime += mArray.get(i).getTotalTime();
        }

        mAdapter = new BatteryAdapater<RunningAppInfo>(Activity_App_List.this, totalUseTime, list_empty);

        list.setAdapter(mAdapter);
        list.setLayoutManager(mLayoutManager);

        mAdapter.addAll(mArray, true);
        // Show the empty placeholder only when no apps were passed in.
        if(mArray.size() > 0) list_empty.setVisibility(View.GONE);
        else list_empty.setVisibility(View.VISIBLE);

        list.setItemAnimator(new DefaultItemAnimator());



        Spinner sp = findViewById(R.id.spinner);
        // The three labels map in order to spinner positions 0, 1 and 2, which the switch below
        // handles.
        String[] array = { "배터리 소모 비율순", "배터리 소모 기간순", "앱 이름순" };

        StringSpinnerAdapter adapter = new StringSpinnerAdapter(this, R.layout.item_sp_default, array);
        sp.setAdapter(adapter);

        AdapterView.OnItemSelectedListener selectListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Each case sorts the adapter's own list in place, so the RecyclerView reads the
                // new order after notifyDataSetChanged.
                ArrayList<RunningAppInfo> dataList;
                switch(position){
                    // Highest total time first: an app with 500 comes before one with 120. Equal
                    // times keep their previous relative order because Collections.sort is stable.
                    case 0:
                        dataList = mAdapter.getDataList();
                        Collections.sort(dataList, new Comparator<RunningAppInfo>() {
                            @Override
                            public int compare(RunningAppInfo data1, RunningAppInfo data2) {
                                if(data1.getTotalTime() > data2.getTotalTime()) return -1;
                                else if(data1.getTotalTime() < data2.getTotalTime()) return 1;
                                else return 0;
                            }
                        });
                        break;

                    // Ascending by service start date value, so the smallest value comes first.
                    case 1:
                        dataList = mAdapter.getDataList();
                        Collections.sort(dataList, new Comparator<RunningAppInfo>() {
                            @Override
                            public int compare(RunningAppInfo data1, RunningAppInfo data2) {
                                if(data1.getServiceStartDateValue() > data2.getServiceStartDateValue()) return 1;
                                else if(data1.getServiceStartDateValue() < data2.getServiceStartDateValue()) return -1;
                                else return 0;
                            }
                        });
                        break;

                    // Alphabetical by application name through String.compareTo, which is
                    // case-sensitive and compares UTF-16 code units.
                    case 2:
                        dataList = mAdapter.getDataList();
                        Collections.sort(dataList, new Comparator<RunningAppInfo>() {
                            @Override
                            public int compare(RunningAppInfo data1, RunningAppInfo data2) {
                                return data1.getApplicationName().compareTo(data2.getApplicationName());
                            }
                        });
                        break;
                }
                // A Spinner also reports its initial selection, so the list first appears in the
                // position 0 order.
                mAdapter.notifyDataSetChanged();

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        };

        sp.setOnItemSelectedListener(selectListener);
    }


    /**
     * The count label, plus an estimate of 0.006 per app formatted to two decimals: 5 apps give
     * "0.03", and 0 apps give "0.00".
     */
    private void updateSummary(){
        tv_app_count.setText(mArray.size() + "개");
        tv_add_time.setText(String.format("%.2f", 0.006f * mArray.size()) + "시간 연장 가능");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Result code 8000 is set before super.onBackPressed, so the caller receives it when the
        // activity finishes.
        setResult(8000);
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View rootView = View.inflate(Activity_App_List.this, R.layout.layout_activity_apps, null);
        setContentView(rootView);

        init(this, true, false);

        TypefaceUtil.applyToChildren((ViewGroup) rootView, TypefaceUtil.FontType.CONTENTS, 14, View.class);
        // finish() does not end onCreate; the code below, including setupViews, still runs.
        if(MainActivity.showAirplaneModeAlert(this)){ finish(); }
        if(MainActivity.showNoNetworkAlert(this)){ finish(); }

        Intent intent = getIntent();
        int type = intent.getIntExtra("type", TYPE_BATTERY_APPS);

        // The "data" extra must hold an ArrayList of RunningAppInfo, because setupViews and
        // onResume use mArray without a null check.
        mArray = (ArrayList<RunningAppInfo>) intent.getSerializableExtra("data");

        PackageManager mPM = getPackageManager();
        // Must come after mArray is assigned, since it sums and fills the adapter from that list.
        setupViews();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(mReceiver != null){
            try {
                getParent().unregisterReceiver(mReceiver);
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // drop apps that are no longer running and recount the total usage time
        long totalUseTimeNow = 0;
        for(int i=0;i<mArray.size();i++){
            RunningAppInfo data = mArray.get(i);
            if(!ProcessUtils.isServiceRunning(this, data.getPackageName())){
                // Removed from both the adapter and mArray so the two lists stay aligned.
                mAdapter.remove(data, false);
                mArray.remove(i);
                // After a removal the next element shifts into index i, so i steps back to examine
                // it. For example, removing index 2 of 5 moves the old index 3 to index 2.
                i--;
            }else{
                totalUseTimeNow += mArray.get(i).getTotalTime();
            }
        }

        if(mAdapter != null){
            // A help toast left by the adapter's row click is cancelled when this screen comes
            // back to the front.
            if(mAdapter.mToast != null){
                mAdapter.mToast.cancel();
                mAdapter.mToast = null;
            }

            // The denominator is replaced with the recount, so the remaining rows' percentages are
            // shares of the surviving apps only.
            mAdapter.setCPUUsageTime(totalUseTimeNow);
            mAdapter.notifyDataSetChanged();
            if(mArray.size() > 0) list_empty.setVisibility(View.GONE);
            else list_empty.setVisibility(View.VISIBLE);
        }

        updateSummary();
    }
}
