/*
 * Builds a vertical list of permission rows once, in the constructor, one row per non-null
 * PermissionType in the order given. Each type maps to a drawable id. That id keys a table of
 * three strings: title, description, and an optional image resource id written as decimal text.
 * The popup flag chooses between the compact and full variants of each row. Only full rows show
 * the extra image, and only when that third string is non-empty.
 */
package net.welrato.cjroic.custom;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;

import app.typography.TypefaceUtil;
import app.log.Logger;
import app.util.TextMeasureUtils;
import net.welrato.cjroic.R;

public class PermissionListView extends LinearLayout {

    private View.OnClickListener mListener;
    private Context mContext;

    /**
     * Each constant carries its icon drawable id, which is also its key in mapPERMISSION_DESC. All
     * eight constants have an entry there, so the lookups below never return null.
     */
    public enum PermissionType {
        PHONE(R.drawable.img_icon_permission_b_6),
        SMS(R.drawable.img_icon_permission_b_7),
        STORAGE(R.drawable.img_icon_permission_b_8),
        ACTION_LOCATION_SOURCE_SETTINGS(R.drawable.img_icon_permission_b_1),
        ACTION_MANAGE_OVERLAY_PERMISSION(R.drawable.img_icon_permission_b_2),
        ACTION_USAGE_ACCESS_SETTINGS(R.drawable.img_icon_permission_b_3),
        ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS(R.drawable.img_icon_permission_b_4),
        ACTION_MANAGE_WRITE_SETTINGS(R.drawable.img_icon_permission_b_5);

        private int value;

        private PermissionType(int value) {
            this.value = value;
        }

        public int getResId() {
            return value;
        }
    }

    /**
     * Keyed by icon drawable id; values are {title, description, image id text}, with "" meaning
     * no image.
     */
    private HashMap<Integer, String[]> mapPERMISSION_DESC;

    public PermissionListView(Context context, boolean popup, PermissionType... types) {
        super(context);
        this.setOrientation(LinearLayout.VERTICAL);

        // The first three entries have an empty image field and never show an image; the other
        // five show the image whose id their text parses to.
        mapPERMISSION_DESC = new HashMap<>();
        mapPERMISSION_DESC.put(R.drawable.img_icon_permission_b_6, new String[]{"전화", "기기의 상태를 확인하고 모바일 기기 전화번호를 수집하여 가입자 여부를 확인합니다.", ""});
        mapPERMISSION_DESC.put(R.drawable.img_icon_permission_b_7, new String[]{"SMS", "문자를 탐지하여 URL 캡처 기능을 제공하고 서비스 인증번호를 자동으로 입력합니다.", ""});
        mapPERMISSION_DESC.put(R.drawable.img_icon_permission_b_8, new String[]{"저장 공간", "캐시/파일 정리 및 사진 안심 보관 기능을 제공합니다.", ""});
        mapPERMISSION_DESC.put(R.drawable.img_icon_permission_b_1, new String[]{"위치", "해당 위치의 근처에 있는 Wi-Fi 상태 확인합니다.", "2131165466"});
        mapPERMISSION_DESC.put(R.drawable.img_icon_permission_b_2, new String[]{"다른 앱 위에 그리기", "사용자에게 필요한 정보를 안내하고 블라인드 기능을 제공합니다.", "2131165467"});
        mapPERMISSION_DESC.put(R.drawable.img_icon_permission_b_3, new String[]{"사용 정보 접근 허용(OS 8.0 이상)", "설치된 모든 앱의 상태를 확인하고 안내합니다.", "2131165468"});
        mapPERMISSION_DESC.put(R.drawable.img_icon_permission_b_4, new String[]{"방해 금지 권한 허용(OS 7.0 이상)", "소리/진동 등을 설정하여 배터리를 절약합니다.", "2131165469"});
        mapPERMISSION_DESC.put(R.drawable.img_icon_permission_b_5, new String[]{"디바이스 설정", "상황별 최적모드를 설정하여 배터리를 절약합니다.", "2131165470"});

        mContext = context;
        // An empty types array gives an empty list; a repeated type adds a repeated row.
        addPermissionItems(popup, types);
    }

    @SuppressWarnings("ConstantConditions")
    private void addPermissionItems(boolean popup, PermissionType... types) {
        for (int i = 0; i < types.length; i++) {
            PermissionType permissionType = types[i];
            if (permissionType == null)
                continue;

            // A fresh item layout per row holds both variants; the unused one is hidden, and the
            // lookups below take views from the visible one.
            View itemView = LayoutInflater.from(mContext).inflate(R.layout.list_item_permission, null);

            View viewBig = itemView.findViewById(R.id.layout_big);
            View viewSmall = itemView.findViewById(R.id.layout_small);

            if (popup) {
                viewBig.setVisibility(View.GONE);
            } else {
                viewSmall.setVisibility(View.GONE);
            }
            LinearLayout layout = (LinearLayout) (popup ? itemView.findViewById(R.id.layout_small) : itemView.findViewById(R.id.layout_big));
            ImageView icon = popup ? (ImageView) itemView.findViewById(R.id.icon_small) : (ImageView) itemView.findViewById(R.id.icon);
            TextView title = popup ? (TextView) itemView.findViewById(R.id.title_small) : (TextView) itemView.findViewById(R.id.title);
            TextView desc = popup ? (TextView) itemView.findViewById(R.id.desc_small) : (TextView) itemView.findViewById(R.id.desc);

            //이미지 레이아웃, TextView
            LinearLayout layout_img = (LinearLayout) itemView.findViewById(R.id.layout_img);
            TextView tv_img = (TextView) itemView.findViewById(R.id.tv_img);

            //폰트 설정
            TypefaceUtil.applyFont(title, TypefaceUtil.FontType.CONTENTS, 16);
            TypefaceUtil.applyFont(desc, TypefaceUtil.FontType.CONTENTS, 14);

            icon.setImageResource(permissionType.getResId());
            title.setText(mapPERMISSION_DESC.get(permissionType.getResId())[0]);
            desc.setText(mapPERMISSION_DESC.get(permissionType.getResId())[1]);

            // Popup rows override the 16 and 14 text sizes set earlier with 13 and 12.
            if (popup) {
                layout.setVisibility(View.VISIBLE);
                TypefaceUtil.applyFont(title, TypefaceUtil.FontType.CONTENTS, 13);
                TypefaceUtil.applyFont(desc, TypefaceUtil.FontType.CONTENTS, 12);
            } else {
                // The third string is parsed with Integer.parseInt and passed to setImageResource,
                // so it must be the decimal text of a valid drawable id.
                String strImgID = mapPERMISSION_DESC.get(permissionType.getResId())[2];
                Logger.logError("strImgID: " + strImgID);

                if (TextMeasureUtils.isNotEmpty(strImgID)) {
                    TypefaceUtil.applyFont(tv_img, TypefaceUtil.FontType.CONTENTS, 12);
                    Logger.logError("strImgID R.drawable.img_connect_success: 2131165459");
                    Logger.logError("strImgID R.drawable.img_connect_success:11 " + Integer.parseInt(strImgID));
                    ImageView img = (ImageView) itemView.findViewById(R.id.img);
                    img.setImageResource(Integer.parseInt(strImgID));
                    layout_img.setVisibility(View.VISIBLE);
                }
            }

            // Runs in both modes, but the notice goes into tv_img, whose font is set only in the
            // non-popup branch.
            if (permissionType.equals(PermissionType.ACTION_LOCATION_SOURCE_SETTINGS)) {
                tv_img.setText("※ 아래의 그림처럼 상황에 맞게 설정해주세요!");
            }

            // Rows are appended in the order of types, so the list order matches the argument
            // order.
            addView(itemView);
        }
    }
}
