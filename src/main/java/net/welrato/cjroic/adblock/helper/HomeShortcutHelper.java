/*
 * Adds a home-screen shortcut that opens Activity_AdView. On Android 8.0 and later it asks
 * ShortcutManager to pin a shortcut, unless one is already pinned, in which case it shows a toast
 * instead. On older versions it sends the launcher's install-shortcut broadcast with the intent,
 * label and icon as extras.
 */
package net.welrato.cjroic.adblock.helper;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.view.Gravity;

import java.util.List;

import net.welrato.cjroic.R;
import net.welrato.cjroic.custom.CustomToast;
import net.welrato.cjroic.fragment.ad_block_webview.activity.Activity_AdView;

public class HomeShortcutHelper {

    private static HomeShortcutHelper shortCutUtil;
    /**
     * Static and set only on first creation, so every later getInstance call keeps the first
     * Context and ignores its argument.
     */
    private static Context mContext;

    private HomeShortcutHelper(Context c) {
        mContext = c;
    }

    public static HomeShortcutHelper getInstance(Context c) {
        if (shortCutUtil == null)
            shortCutUtil = new HomeShortcutHelper(c);

        return shortCutUtil;
    }


    public void addShortcut() {
        Intent shortcutIntent;

        // ShortcutManager pinning exists only from API 26; older devices use the legacy launcher
        // broadcast below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            shortcutIntent = new Intent(mContext, Activity_AdView.class);
            shortcutIntent.setAction(Intent.ACTION_MAIN);
            ShortcutManager shortcutManager = mContext.getSystemService(ShortcutManager.class);
            List<ShortcutInfo> list = shortcutManager.getPinnedShortcuts();

            // Any pinned shortcut at all counts as already created, since the list is not filtered
            // by ID. The toast says the shortcut already exists.
            if (list.size() != 0 ) {
                CustomToast.showLayoutToast(
                        mContext,
                        Gravity.BOTTOM,
                        "바로가기가 이미 생성되어 있습니다.");

            } else {
                //생성할 Shortcut 정보
                ShortcutInfo shortcutInfo = new ShortcutInfo.Builder(mContext, "net.welrato.cjroic")
                        .setShortLabel("Acme 광고차단 브라우저")
                        .setIcon(Icon.createWithResource(mContext, R.mipmap.ic_launcher))
                        .setIntent(shortcutIntent)
                        .build();

                // The result intent is broadcast back to the app once the user confirms the pin.
                // FLAG_IMMUTABLE keeps its contents from being altered by the receiver.
                Intent pinnedShortcutCallbackIntent = shortcutManager.createShortcutResultIntent(shortcutInfo);

                //Shortcut 생성
                shortcutManager.requestPinShortcut(shortcutInfo, PendingIntent.getBroadcast(mContext, 0, pinnedShortcutCallbackIntent, PendingIntent.FLAG_IMMUTABLE).getIntentSender());
            }


        } else {
            shortcutIntent = new Intent(mContext, Activity_AdView.class);
            shortcutIntent.setAction(Intent.ACTION_MAIN);
            shortcutIntent.addCategory("111");
            // NEW_TASK is needed because the launcher starts it from outside the app.
            // RESET_TASK_IF_NEEDED returns to a clean task when the app is already running.
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
            // 인텐트에 바로가기 인텐트, 이름, 아이콘 엑스트라를 붙여서 바로가기 아이콘을 생성
            intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, "Acme 광고차단 브라우저");
            intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(mContext, R.mipmap.ic_launcher));
            mContext.sendBroadcast(intent);
        }
    }

}
