package net.welrato.cjroic.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.List;

import app.log.Logger;
import app.util.PrefsUtils;
import app.util.TextMeasureUtils;

import net.welrato.cjroic.MainActivity;
import net.welrato.cjroic.R;
import net.welrato.cjroic.fragments.FragmentType;
import net.welrato.cjroic.include.Constants;

/**
 * The app tray: a foreground notification with shortcuts to the apps saved by AppTrayFragment
 * (labels in "APP_TRAY_0".."APP_TRAY_3") and a button that opens the tray settings page. It
 * reloads the shortcuts on "net.welrato.cjroic.app_tray_renew".
 */
public class AppTrayService extends Service {
    private static final String ACTION_RENEW = "net.welrato.cjroic.app_tray_renew";
    private static final String ACTION_SETTING = "net.welrato.cjroic.app_tray_setting";
    private static final String CHANNEL_ID = "AppTray";

    private static final int[] SLOT_IDS = {R.id.iv_tray_app_0, R.id.iv_tray_app_1, R.id.iv_tray_app_2, R.id.iv_tray_app_3};

    private static boolean mIsRunning;
    private BroadcastReceiver mReceiver;

    private static Intent getServiceIntent(Context context) {
        return new Intent(context, AppTrayService.class);
    }

    /**
     * The service runs in the app's own process, so its lifecycle flag tells whether it runs.
     */
    public static boolean isServiceRunning(Context context) {
        return mIsRunning;
    }

    public static void startAppTrayService(Context context) {
        ContextCompat.startForegroundService(context, getServiceIntent(context));
    }

    public static void stopAppTrayService(Context context) {
        context.stopService(getServiceIntent(context));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mIsRunning = true;

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (ACTION_SETTING.equals(intent.getAction())) {
                    openTraySetting();
                } else {
                    showTray();
                }
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_RENEW);
        filter.addAction(ACTION_SETTING);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(mReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        showTray();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        mIsRunning = false;
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * Same path as the widget's settings button in AppService: MainActivity opens the page
     * stored in AUTO_RUN.
     */
    private void openTraySetting() {
        PrefsUtils.putValue(getApplicationContext(), "AUTO_RUN", String.valueOf(FragmentType.FRAGMENT_APP_TRAY.ordinal()));

        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Builds the tray from the saved labels and shows it as the foreground notification. A label
     * with no launchable app leaves its slot hidden.
     */
    private void showTray() {
        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PackageManager pm = getPackageManager();
        List<ApplicationInfo> apps = pm.getInstalledApplications(0);

        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.layout_notification_app_tray);
        for (int i = 0; i < SLOT_IDS.length; i++) {
            remoteViews.setViewVisibility(SLOT_IDS[i], View.GONE);

            String name = PrefsUtils.getString2(this, "APP_TRAY_" + i);
            if (TextMeasureUtils.isEmpty(name))
                continue;

            for (ApplicationInfo ai : apps) {
                Intent launch = name.equals(pm.getApplicationLabel(ai).toString()) ? pm.getLaunchIntentForPackage(ai.packageName) : null;
                if (launch != null) {
                    remoteViews.setImageViewBitmap(SLOT_IDS[i], toBitmap(pm.getApplicationIcon(ai)));
                    remoteViews.setOnClickPendingIntent(SLOT_IDS[i], PendingIntent.getActivity(this, i, launch, piFlags));
                    remoteViews.setViewVisibility(SLOT_IDS[i], View.VISIBLE);
                    break;
                }
            }
        }
        Intent settingIntent = new Intent(ACTION_SETTING).setPackage(getPackageName());
        remoteViews.setOnClickPendingIntent(R.id.iv_tray_setting, PendingIntent.getBroadcast(this, 0, settingIntent, piFlags));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "앱 트레이", NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            channel.setSound(null, null);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_notification)
                .setContent(remoteViews)
                .setOngoing(true)
                .build();

        startForeground(Constants.APP_TRAY_SERVICE_ID, notification);
        Logger.logError("app tray shown");
    }

    private static Bitmap toBitmap(Drawable icon) {
        int size = 96;
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        icon.setBounds(0, 0, size, size);
        icon.draw(new Canvas(bitmap));
        return bitmap;
    }
}
