/*
 * Shows scan results as rows. For each MalwareInfo it looks up the package's icon and label, turns
 * the numeric malware type into a type label and a description, and wires a delete button that
 * asks the hosting Activity_TelsarixVaccine to uninstall that package. Items that are not
 * MalwareInfo take a separate branch that only logs and reads the item as a String. Every row,
 * whatever its view type, is inflated from item_list_malware with a ListItemViewHolder.
 */
package net.welrato.cjroic.fragment.vaccine.activity.adapter;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telsarix.enginesdk.av.MalwareInfo;

import app.log.Logger;
import app.typography.TypefaceUtil;
import app.util.TextMeasureUtils;

import net.welrato.annontation.CustomAnnontation;
import net.welrato.annontation.CustomAnnontationInterface.FindView;
import net.welrato.cjroic.R;
import net.welrato.cjroic.fragment.vaccine.activity.Activity_TelsarixVaccine;
import net.welrato.widget.list.recycleview._BaseRecycleViewAdapter;

public class VaccineAdapter<T> extends _BaseRecycleViewAdapter<T> {

    /**
     * View type values; onCreateViewHolder below does not branch on them.
     */
    public static final int ITEM_VIEW = 0;
    public static final int FOOTER_VIEW = 1;

    /**
     * Taken once from the constructor's context and used for each row's icon and label lookups.
     */
    private PackageManager mPM;
    private Context mContext;
    public VaccineAdapter(Context context) {
        super(context);
        mContext = context;
        mPM = context.getPackageManager();
    }

    public class ListItemViewHolder extends _BaseRecycleViewAdapter.BaseRecycleViewItem {

        @FindView ImageView iv_icon;
        @FindView(textsize = 14) TextView tv_app_name;
        @FindView(textsize = 14) TextView tv_type;
        @FindView(textsize = 14) TextView tv_desc;

        @FindView Button btn_delete;

        /**
         * Binding runs first so that tv_app_name is set. setTextSize2 runs after applyToChildren,
         * so the name's 16 replaces the 14 given to all children.
         */
        public ListItemViewHolder(View itemView, int type) {
            super(itemView);
            new CustomAnnontation(mContext, this,itemView);
            TypefaceUtil.applyToChildren((ViewGroup) itemView, TypefaceUtil.FontType.CONTENTS, 14, View.class);

            TypefaceUtil.setTextSize2(tv_app_name, 16);
        }
    }

    /**
     * mContext must be an Activity_TelsarixVaccine, or this cast throws ClassCastException on the
     * first tap.
     */
    private void onDeleteClick(String pkgName, View v) {
        ((Activity_TelsarixVaccine) mContext).uninstallPackage(pkgName, false);
    }

    @Override
    public void onBindNormalItemView(RecyclerView.ViewHolder holder, int position) {

        ListItemViewHolder ih = (ListItemViewHolder) holder;

        // A null item fails the instanceof test and goes to the else branch, so inside the if only
        // the holder can still be null.
        Object malware = getItem(position);

        if (malware instanceof MalwareInfo) {
            MalwareInfo malwareInfo = (MalwareInfo) getItem(position);

            if (ih == null || malwareInfo == null) {
                return;
            }

            // Read once, then shown as the fallback name and captured by the delete listener
            // below.
            String packageName = malwareInfo.getPkgName();

            try {
                // The icon and label lookups share one try block. If the package is not found, the
                // remaining steps are skipped, and the row shows the default icon and the package
                // name instead.
                ih.iv_icon.setImageDrawable(mPM.getApplicationIcon(packageName));
                CharSequence appName;
                String name;
                // From API 24 (N) on, the lookup uses MATCH_UNINSTALLED_PACKAGES, and older
                // versions use GET_UNINSTALLED_PACKAGES. Either flag lets the lookup also find
                // apps that were uninstalled but kept their data.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                    appName = mPM.getApplicationLabel(mPM.getApplicationInfo(packageName, PackageManager.MATCH_UNINSTALLED_PACKAGES));
                } else {
                    //noinspection deprecation
                    ApplicationInfo applicationInfo = mPM.getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
                    appName = mPM.getApplicationLabel(applicationInfo);
                }

                name = appName.toString();
                ih.tv_app_name.setText(name);
            } catch (PackageManager.NameNotFoundException e) {
                ih.iv_icon.setImageDrawable(mPM.getDefaultActivityIcon());
                ih.tv_app_name.setText(packageName);
            }


            // Starts from a generic description that codes 7 and 8 keep, because they set only the
            // label. Code 0 and unknown values clear the description, and unknown values also
            // leave the label empty. Example: type 7 shows its label with the generic text, while
            // type 9 shows a blank label and hides the description.
            int malwareType = malwareInfo.getMalwareType();
            String result = "";
            String desc = "설치 목적과 관계없이 잠재적인 위험 행위를 하는 앱";
            switch(malwareType) {
                case 0:
                    desc = "";
                    result = "NONE";
                    break;
                case 1:
                    result = "바이러스(VIRUS)";
                    desc = "스스로 복제하여 기기를 감염시키는 악성 앱";
                    break;
                case 2:
                    result = "스파이웨어(SPYWARE)";
                    desc = "앱을 설치하게 유도하여 지속적으로 사용자의 정보를 빼내는 악성 바이러스";
                    break;
                case 3:
                    result = "애드웨어(ADWARE)";
                    desc = "특정 앱을 실행할 때 또는 설치 후 자동적으로 광고가 표시되는 프로그램";
                    break;
                case 4:
                    result = "불필요한 프로그램(Potentially Unwanted Program)";
                    desc = "사용자에게 필요하지 않은 앱";
                    break;
                case 5:
                    result = "트로이목마(TROJAN)";
                    desc = "겉보기에는 정상적인 앱으로 보이지만 실행하면 악성 코드를 실행";
                    break;
                case 6:
                    result = "웜(WORM)";
                    desc = "자기자신을 복제하고 퍼트려 운영체제를 망가뜨리는 악성코드(주로 SMS/MMS를 통해 전송)";
                    break;
                case 7:
                    result = "주의 앱(APPCARE)";
                    break;
                case 8:
                    result = "알려지지 않은 유해(UNKNOWN_HARMFUL)";
                    break;
                default:
                    desc = "";
                    break;
            }

            ih.tv_type.setText(result);
            // Both visibilities are set explicitly, because recycled rows keep the previous
            // setting.
            if (TextMeasureUtils.isNotEmpty(desc)) {
                ih.tv_desc.setText(desc);
                ih.tv_desc.setVisibility(View.VISIBLE);
            } else {
                ih.tv_desc.setVisibility(View.GONE);
            }
            // Replaced on every bind so that the button deletes the current item's package, not a
            // recycled row's.
            ih.btn_delete.setOnClickListener(v -> onDeleteClick(packageName, v));
        } else {
            Logger.logError("여기 탔다!");
            // A non-MalwareInfo item must be a String, or this cast throws ClassCastException.
            // None of the row's views are updated in this branch.
            String title = (String) getItem(position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        // Inflated without attaching, because RecyclerView adds the item view to the parent
        // itself.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_malware, parent, false);
        viewHolder = new ListItemViewHolder(itemView, viewType);
        return viewHolder;
    }

}
