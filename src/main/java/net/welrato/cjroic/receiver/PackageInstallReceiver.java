/*
 * When the LIVE_DETECT preference is "Y", takes the package name from a package broadcast, finds
 * the installed APK path and hands it to VaccineEngine for a single-file scan. The scan callback
 * calls showScanResult. It turns a null detection into a clean-app notification and any detection
 * into a warning notification that opens the vaccine activity. A scan error shows only a short
 * toast. Anything thrown inside the try block, such as a package that is no longer installed, is
 * caught and printed rather than propagated.
 */
package net.welrato.cjroic.receiver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import com.telsarix.enginesdk.av.MalwareInfo;
import com.telsarix.enginesdk.av.SingleScanCallback;
import com.telsarix.enginesdk.av.SingleScanElement;

import app.util.PrefsUtils;

import net.welrato.cjroic.R;
import net.welrato.cjroic.application.MyApplication;
import net.welrato.cjroic.fragment.vaccine.activity.Activity_TelsarixVaccine;
import net.welrato.cjroic.fragment.vaccine.activity.VaccineEngine;

public class PackageInstallReceiver extends BroadcastReceiver {

    /**
     * Reassigned on every broadcast from the application context and passed to the scan engine as
     * its context.
     */
    MyApplication app;

    @Override
    public void onReceive(final Context context, Intent intent) {

        // Nothing can be looked up without both, so such broadcasts are ignored.
        if(context == null || intent == null)
            return;

        app = (MyApplication) context.getApplicationContext();

        String isLiveDetect = PrefsUtils.getString2(context,"LIVE_DETECT");

        final PackageManager packageManager = context.getPackageManager();
        try
        {
            // Package broadcasts carry a "package:" URI, so the scheme-specific part is the bare
            // package name, e.g. package:com.example.app gives com.example.app.
            String apkName = intent.getData().getSchemeSpecificPart();

            // Only applicationInfo is used from the result; an unknown package throws
            // NameNotFoundException, which the catch below absorbs.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(apkName, PackageManager.GET_GIDS);
            final ApplicationInfo appInfo = packageInfo.applicationInfo;

            if(isLiveDetect.equals("Y") && appInfo != null)
            {
                // sourceDir is the path of the installed base APK, so the scan runs on the package
                // file itself.
                VaccineEngine.scanSingleFile(app, appInfo.sourceDir, new SingleScanCallback() {
                    @Override
                    public void onComplete(int scanId, SingleScanElement requestedElement, MalwareInfo detectedElement) {
                        // A null MalwareInfo means nothing was found and maps to 1 (clean); any
                        // detection maps to 0. The app label becomes both the notification title
                        // and the source of its id.
                        showScanResult(context, detectedElement == null ? 1 : 0, packageManager.getApplicationLabel(appInfo).toString());
                    }

                    @Override
                    public void onScanError(int scanId, SingleScanElement requestedElement) {
                        Toast.makeText(context,"스캔 에러", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
    }

    /** 스캔 결과를 알림으로 표시 **/
    private void showScanResult(Context context,int bAuthentic, String appName)
    {

        // bAuthentic is 1 for a clean app; every other value is treated as a detection.
        NotificationManager notiMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Stays null for clean apps and is attached below only when bAuthentic is not 1, so a
        // clean notification has no tap action.
        PendingIntent resultPendingIntent = null;

        String message;
        if (bAuthentic == 1)
        {
            message =  "바이러스가 없는 안전한 앱 입니다.";
        }
        else
        {
            Intent resultIntent = new Intent(context, Activity_TelsarixVaccine.class);

            resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // FLAG_ONE_SHOT lets the warning's tap fire only once. Every warning shares request
            // code 1666, so they all resolve to the same PendingIntent.
            resultPendingIntent = PendingIntent.getActivity(context, 1666, resultIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

            message = "바이러스가 감지 되었습니다!";
        }


        Notification.Builder builder;
        // From Oreo, a notification must name a channel. Creating the same channel id again on
        // each result keeps the existing channel, and the importance set here applies only on
        // first creation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "LIVE_DETECT";
            String CHANNEL_NAME = "실시간 감시";

            builder = new Notification.Builder(context, CHANNEL_ID);

            int importance = NotificationManager.IMPORTANCE_HIGH;    //Set the importance level
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance);   //Create the notification channel

            mChannel.setShowBadge(false);
            notiMgr.createNotificationChannel(mChannel);
        }
        else
        {
            builder = new Notification.Builder(context);
        }

        builder.setSmallIcon(R.mipmap.ic_notification)
                .setContentTitle(appName)
                .setAutoCancel(true)
                .setContentText(message);

        if (bAuthentic != 1)
        {
            builder.setContentIntent(resultPendingIntent);
        }

        Notification notification = builder.build();

        // The id comes from the label's hash, so a new result for the same app label replaces the
        // earlier one, while different apps stack as separate notifications.
        int messageId = appName.hashCode();

        notiMgr.notify(messageId, notification);
    }
}
