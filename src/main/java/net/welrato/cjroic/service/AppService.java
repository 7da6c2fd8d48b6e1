/*
 * Keeps a service that, when the NOTIFICATION_MENU preference is "Y", runs in the foreground with
 * a custom notification. The notification shows memory use as a percentage and a ring graph, with
 * buttons to open the main screen, clean memory, toggle a blind overlay and open settings.
 * onStartCommand gets the alarm and keyguard managers and registers one dynamic receiver for
 * screen, notification-button, update and SMS broadcasts. It then calls setForegroundMode,
 * syncAppTray and startUrlCapture. setForegroundMode builds the notification and sets a 10-second
 * repeating alarm whose update broadcast the receiver uses to redraw memory use. Static fields are
 * shared with static helpers that other classes call without a service instance.
 */
package net.welrato.cjroic.service;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Telephony;
import android.util.TypedValue;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import app.log.Logger;
import app.util.PrefsUtils;
import app.util.TextMeasureUtils;

import net.welrato.cjroic.MainActivity;
import net.welrato.cjroic.R;
import net.welrato.cjroic.application.AppStorage;
import net.welrato.cjroic.blind.BlindManager;
import net.welrato.cjroic.custom.CustomToast;
import net.welrato.cjroic.fragments.FragmentType;
import net.welrato.cjroic.include.Constants;
import net.welrato.cjroic.receiver.AppReceiver;
import net.welrato.cjroic.url_capture.UrlCapture;
import net.welrato.cjroic.util.DateUtils;
import net.welrato.cjroic.util.MemoryCleaner;

public class AppService extends Service {
    /**
     * Used both for startForeground and for the update notify, so each refresh replaces the
     * foreground notification instead of adding one.
     */
    private final int mServiceID = 300;
    /**
     * Non-null only while an alarm may be scheduled. It is set in onStartCommand and in enabled
     * foreground mode, and cleared when foreground mode is disabled or the restart alarm is
     * cancelled; scheduleRestartAlarm does nothing while it is null.
     */
    private static AlarmManager mAlarm;
    private BroadcastReceiver mReceiver;
    /**
     * Static so that startServiceIfEnabled can check it without an instance; true from
     * onStartCommand until onDestroy.
     */
    private static boolean mIsRunning;
    /**
     * Last requested foreground mode; it is reapplied on unlock and reported through the binder.
     */
    private static boolean mSetForegroundService;
    private static Intent mServiceIntent;
    private static Intent mAppTrayServiceIntet;
    private static Intent mReceiverIntent;
    private KeyguardManager mKeyguardManager;
    /**
     * Set on screen on or off and cleared on USER_PRESENT.
     */
    private boolean mIsLocked = false;
    /**
     * Non-null while the blind overlay is open; cleared by the toggle button, by the clearBlind
     * callback and when the foreground notification is stopped.
     */
    private BlindManager mBlind;

    /**
     * A 120x120 canvas-backed bitmap that drawMemoryGraph paints and places into the notification;
     * recycled in onDestroy.
     */
    private Bitmap mBitmapGraph;
    private Canvas mCanvasGraph;
    private Paint mGraphPaint1;
    private Paint mGraphPaint2;

    /**
     * Both are built by setForegroundMode; the update broadcast is ignored until they exist.
     */
    Notification notification;
    RemoteViews remoteViews;

    private MemoryCleaner mMemoryUtils;

    /**
     * onBind hands out the remote interface only for intents with this action.
     */
    public static final String INTENT_ACTION = "android.intent.action.APP_SERVICE_CALLBACK";

    public AppService() {
    }

    /**
     * Rebuilds a PendingIntent with the same component, action and request code 0 as
     * scheduleRestartAlarm, so AlarmManager matches and cancels it. Clearing mAlarm also stops
     * later restart scheduling until the manager is fetched again.
     */
    public static void cancelRestartAlarm(Context context) {
        if(mAlarm == null)
            return;

        Intent intent = new Intent(context, AppReceiver.class);
        intent.setAction("android.intent.action.APP_SERVICE_RESTART");

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        mAlarm.cancel(pendingIntent);     //알람 매니저 취소
        mAlarm = null;

        // Cancelling the PendingIntent itself also invalidates any other holder's copy of it.
        pendingIntent.cancel();
    }

    private void unregisterScreenReceiver()
    {
        if(mReceiver != null)
        {
            // The null reset lets this run twice without unregistering an already removed
            // receiver.
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    /**
     * Keeps the tray service in step with APP_TRAY_ENABLE. "Y" starts it if it is not running; any
     * other value, or an empty one, stops it if it is running.
     */
    private static void syncAppTray(Context context) {
        String strAppTray = PrefsUtils.getString2(context,"APP_TRAY_ENABLE");

        if(TextMeasureUtils.isNotEmpty(strAppTray))
        {
            if(strAppTray.equals("Y"))
            {
                if(!AppTrayService.isServiceRunning(context))
                    AppTrayService.startAppTrayService(context);
                else
                    Logger.logError("App Tray Service Running");
            }
            else if(AppTrayService.isServiceRunning(context))
            {
                AppTrayService.stopAppTrayService(context);
            }
        }
        else if(AppTrayService.isServiceRunning(context))
        {
            AppTrayService.stopAppTrayService(context);
        }
    }

    /**
     * Created on first use while URL_CAPTURE is "Y" and dropped to null as soon as the preference
     * is anything else.
     */
    private static UrlCapture mUrlCapture;

    public static void startUrlCapture(Context context)
    {
        handleUrlCapture(context,null);
    }

    /**
     * With a null intent this only ensures the capture object exists; an SMS intent is also
     * forwarded to it.
     */
    private static void handleUrlCapture(Context context, Intent intent) {

        String strCapture = PrefsUtils.getString2(context,"URL_CAPTURE");

        if(strCapture.equals("Y"))
        {
            if(mUrlCapture == null)
            {
                mUrlCapture = new UrlCapture(context);
            }

            if(intent != null)
            {
                mUrlCapture.onSmsReceived(intent);
            }
        }
        else
        {
            mUrlCapture = null;
        }
    }

    private void closeSystemDialogs(Context context)
    {
        // Collapses the notification shade so that whatever the tapped button opens is visible.
        Intent intent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        context.sendBroadcast(intent);
    }

    /**
     * Caches one intent for the process; startServiceIfEnabled treats a null cache as a sign that
     * the service has not been started from here.
     */
    public static Intent getServiceIntent(Context context)
    {
        if(mServiceIntent == null)
        {
            mServiceIntent = new Intent(context, AppService.class);
        }
        return mServiceIntent;
    }

    /**
     * Matches each running service's class name against Constants.MAIN_SERVICE_NAME;
     * Integer.MAX_VALUE asks for the whole list.
     */
    public static boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        String checkName = Constants.MAIN_SERVICE_NAME;

        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            Logger.logError("checkName: " + checkName);
            Logger.logError("service.service.getClassName(): " + service.service.getClassName());
            if (checkName.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The null check keeps repeated onStartCommand calls from registering the receiver again.
     */
    private void registerScreenReceiver() {
        if(mReceiver == null)
        {
            final IntentFilter theFilter = new IntentFilter();
            theFilter.addAction(Intent.ACTION_SCREEN_ON);
            theFilter.addAction(Intent.ACTION_SCREEN_OFF);
            theFilter.addAction(Intent.ACTION_USER_PRESENT);
            theFilter.addAction("net.welrato.cjroic.noti_action_btn_1");
            theFilter.addAction("net.welrato.cjroic.noti_action_btn_2");
            theFilter.addAction("net.welrato.cjroic.noti_action_btn_4");
            theFilter.addAction("net.welrato.cjroic.noti_action_btn_5");
            theFilter.addAction("net.welrato.cjroic.noti_action_update");
            theFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
            final IntentFilter smsFilter = new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);

            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, Intent intent) {
                    final String strAction = intent.getAction();

                    // Registered actions without a case here, such as configuration changes, have
                    // no effect.
                    switch (strAction)
                    {
                        // Both screen events drop the foreground notification and close the blind;
                        // USER_PRESENT restores the notification after unlock.
                        case Intent.ACTION_SCREEN_ON:
                        case Intent.ACTION_SCREEN_OFF:
                        {
                            Logger.logError("strAction: " + strAction);
                            mIsLocked = true;
                            stopForegroundNotification();
                        }

                        break;
                        // Toggles the overlay. The clearBlind callback lets BlindManager null the
                        // field when it closes on its own, so the next tap opens a new one.
                        case "net.welrato.cjroic.noti_action_btn_4" :
                        {
                            closeSystemDialogs(context);
                            if(mBlind == null)
                            {
                                mBlind = new BlindManager(getApplicationContext(), AppService.this::clearBlind);
                            }
                            else
                            {
                                mBlind.close();
                                mBlind = null;
                            }
                        }
                        break;
                        // Runs a forced cleanup, which always toasts, and records when memory was
                        // last cleaned.
                        case "net.welrato.cjroic.noti_action_btn_2" :
                        {
                            closeSystemDialogs(context);
                            optimizeMemory(context, true);

                            PrefsUtils.putValue(context, "LAST_MEMEORY_DATE", DateUtils.getCurrentTimestamp());
                        }
                        break;
                        case "net.welrato.cjroic.noti_action_btn_5" :
                        {
                            closeSystemDialogs(context);
                            openMainFragment(FragmentType.FRAGMENT_SETTING);
                        }
                        break;
                        // After unlock, reapplies the last foreground mode if the notification
                        // menu is on, and runs a quiet cleanup if SCREEN_ON_CLEAR is "Y".
                        case Intent.ACTION_USER_PRESENT :
                        {
                            mIsLocked = false;

                            String strWidget;
                            strWidget = PrefsUtils.getString2(context,"NOTIFICATION_MENU");

                            Logger.logError("strWidget: " + strWidget);
                            if(TextMeasureUtils.isNotEmpty(strWidget))
                            {
                                if (strWidget.equals("Y")) {
                                    setForegroundMode(mSetForegroundService);
                                }
                            }

                            String strAutoClear = PrefsUtils.getString2(context,"SCREEN_ON_CLEAR");
                            if(strAutoClear.equals("Y"))
                            {
                                optimizeMemory(context, false);
                            }
                        }
                        break;
                        case Telephony.Sms.Intents.SMS_RECEIVED_ACTION:
                        {
                            handleUrlCapture(context, intent);
                        }
                        break;
                        // Sent by the 10-second alarm and after cleanups. Nothing is refreshed
                        // while the keyguard restricts input. The layout is cloned before the new
                        // text and graph are set, and the notification is posted under the
                        // foreground id.
                        case "net.welrato.cjroic.noti_action_update":
                        {
                            // mKeyguardManager is set in onStartCommand before the receiver is
                            // registered, so it exists by the time this runs.
                            if (mKeyguardManager.inKeyguardRestrictedInputMode() != true && notification != null && remoteViews != null)
                            {
                                NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                                long percent = mMemoryUtils.getUsedPercent();
                                notification.contentView = remoteViews.clone();
                                notification.contentView.setTextViewText(R.id.tv_mem,percent + "%");
                                drawMemoryGraph(percent);
                                mNotifyMgr.notify(mServiceID, notification);
                            }
                        }
                        break;
                    }
                }
            };

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                mReceiverIntent = registerReceiver(mReceiver, theFilter, Context.RECEIVER_NOT_EXPORTED);
                // SMS come from the phone process, which reaches exported receivers only; the
                // action is protected, so no other app can send it.
                registerReceiver(mReceiver, smsFilter, Context.RECEIVER_EXPORTED);
            } else {
                mReceiverIntent = registerReceiver(mReceiver, theFilter);
                registerReceiver(mReceiver, smsFilter);
            }
        }
    }

    private void clearBlind()
    {
        mBlind = null;
    }

    /**
     * Maps the percentage to degrees; for example, 45% gives 45*360/100 = 162. A full light ring
     * is drawn first, then a darker arc from -90 (12 o'clock) clockwise by that many degrees. The
     * 10..110 rect leaves a margin in the 120-pixel bitmap for the 8-pixel stroke. mCanvasGraph
     * and notification.contentView must already exist.
     */
    private void drawMemoryGraph(long percent)
    {
        long degree = (percent * 360) / 100;
        RectF rect = new RectF(10, 10, 110, 110);  // graph bitmap에서 그려질 영역

        mCanvasGraph.drawArc(rect, -90, 360, false, mGraphPaint2);/* 링 그리기 */
        mCanvasGraph.drawArc(rect, -90, degree, false, mGraphPaint1); /* deg만큼 링 그리기 */

        notification.contentView.setImageViewBitmap(R.id.iv_graph, mBitmapGraph);
    }

    /**
     * Starts the service only when NOTIFICATION_MENU is "Y" and it is not marked running or was
     * never started here. On Oreo and later, a service started in the foreground must call
     * startForeground soon after. onStartCommand does that through setForegroundMode(true),
     * because it reads the same preference.
     */
    public static void startServiceIfEnabled(Context context)
    {
        Logger.logError("getIsServiceRunning(context): " + isServiceRunning(context));

        String strWidget = PrefsUtils.getString2(context,"NOTIFICATION_MENU");
        boolean bEnable = strWidget.equals("Y");

        if(bEnable && (!mIsRunning || mServiceIntent == null))
        {
            int sdkVersion = Build.VERSION.SDK_INT;
            if(sdkVersion >= Build.VERSION_CODES.O)
                context.startForegroundService(getServiceIntent(context));
            else
                context.startService(getServiceIntent(context));
        }
    }

    /**
     * Needs mAlarm to be set, so it runs only while the service still holds the manager. It starts
     * a wakeup alarm at once, repeating every 1000 ms, with the PendingIntent that
     * cancelRestartAlarm matches.
     */
    public static void scheduleRestartAlarm(Context context) {
        if(mAlarm != null) {

            Intent intent = new Intent(context, AppReceiver.class);
            intent.setAction("android.intent.action.APP_SERVICE_RESTART");
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

            long delayTime = SystemClock.elapsedRealtime();

            mAlarm.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, delayTime, 1000,pendingIntent);
        }
    }

    /**
     * Stores the target fragment's ordinal under both keys for MainActivity to read. NEW_TASK is
     * required to start an activity from a service context.
     */
    private void openMainFragment(FragmentType fragmentType) {

        PrefsUtils.putValue(getApplicationContext(), "AUTO_RUN", String.valueOf(fragmentType.ordinal()));
        PrefsUtils.putValue(getApplicationContext(), "RESTART_AUTO_RUN", String.valueOf(fragmentType.ordinal()));

        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP| Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Reuses one MemoryCleaner but replaces its listener on each call, so the isForce of the
     * latest request decides the toast.
     */
    private void optimizeMemory(Context context, boolean isForce) {
        if(mMemoryUtils == null)
        {
            mMemoryUtils = new MemoryCleaner(context);
        }

        mMemoryUtils.setListener(new MemoryCleaner.CleanListener() {
            @Override
            public void onMemoryMeasured(double usedPercentage) {

            }

            @Override
            public void onCleaned(MemoryCleaner.CleanResult result) {
                String strAutoClear = PrefsUtils.getString2(context,"SCREEN_ON_CLEAR_MSG");

                if((TextMeasureUtils.isNotEmpty(strAutoClear) && strAutoClear.equals("Y")) || isForce)
                {
                    // A freed amount below 1 MB is left out of the toast; for example, 0 shows
                    // only the completion text, while 120 shows "120MB " before it.
                    String clearResult = result.RegulatedValue + "MB ";

                    if(result.RegulatedValue < 1)
                    {
                        clearResult = "";
                    }

                    Logger.logError("TOAST");
                    CustomToast.showBottomToast(context, context.getResources().getText(R.string.app_name) + "\n" + clearResult + "메모리 최적화 완료");
                }

                String strWidget = PrefsUtils.getString2(context,"NOTIFICATION_MENU");

                // Asks the receiver to redraw the notification with the new usage figure.
                if(strWidget.equals("Y"))
                {
                    Intent intent = new Intent("net.welrato.cjroic.noti_action_update");
                    sendBroadcast(intent);
                }
            }
        });
        mMemoryUtils.startClean();
    }

    /**
     * Closes the blind first, then removes the foreground notification; the service itself keeps
     * running.
     */
    private void stopForegroundNotification()
    {
        Logger.logError("stopForeground");

        if(mBlind != null)
        {
            mBlind.close();
            mBlind = null;
        }

        stopForeground(true);
    }



    /**
     * Any other action gets null, so binding with it yields no interface.
     */
    @Override
    public IBinder onBind(Intent intent) {
        if(INTENT_ACTION.equals(intent.getAction()))
        {
            return new AppRemoteService.Stub()
            {
                @Override
                public boolean isForegroundService() {
                    Logger.logError("onBind getForegroundService");
                    return mSetForegroundService;
                }

                @Override
                public boolean isRunning() {
                    Logger.logError("onBind getIsServiceRunning");
                    return mIsRunning;
                }

                @Override
                public void requestRefresh(boolean enable)
                {
                    Logger.logError("onBind setService");
                    setForegroundMode(enable);
                }
            };
        }
        else
            return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.logError("onCreate");
    }



    /**
     * onCleanup defaults to doing nothing, so subclasses need only implement execute.
     */
    public abstract static class ServiceTask {
        public abstract void execute();
        public void onCleanup() {} // optional
    }


    /**
     * The restart alarm is scheduled last, while mAlarm is still set. If foreground mode was
     * disabled earlier, mAlarm is null and no restart is scheduled.
     */
    @Override
    public void onDestroy() {
        Logger.logError("onDestroy");

        if(mBitmapGraph != null && !mBitmapGraph.isRecycled())
        {
            mBitmapGraph.recycle();
            mBitmapGraph = null;
        }

        mIsRunning = false;

        unregisterScreenReceiver();

        if(AppServiceConnector.getService() != null) {
            AppServiceConnector.unbind(getApplicationContext());
        }

        scheduleRestartAlarm(getApplicationContext());
        super.onDestroy();
    }

    /**
     * Returns the default Service result, which is START_STICKY on current targets.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Logger.logError("onStartCommand");

        if(mAlarm == null)
        {
            mAlarm = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);
        }

        if(mKeyguardManager == null)
        {
            mKeyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        }

        AppStorage.ensureDirectories(getApplicationContext());

        mIsRunning = true;

        // Screen 상태 변경에 대한 Broadcast를 받겠다고 등록
        registerScreenReceiver();

        // The foreground notification is shown only when the notification menu preference is "Y".
        String strWidget = PrefsUtils.getString2(getApplicationContext(),"NOTIFICATION_MENU");

        if(TextMeasureUtils.isNotEmpty(strWidget) && strWidget.equals("Y"))
        {
            setForegroundMode(true);
        }

        syncAppTray(getApplicationContext());

        startUrlCapture(getApplicationContext());

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The update intent here has no component and uses request code 0. When disabling, the
     * PendingIntent rebuilt below matches the one the 10-second alarm was given, so the cancel
     * finds it. Clearing mAlarm also stops onDestroy from scheduling a restart.
     */
    @SuppressLint("NewApi")

    public void setForegroundMode(boolean enable) {
        Logger.logError("mIsLocked: " + mIsLocked);

        mSetForegroundService = enable;

        Intent intent = new Intent().setAction("net.welrato.cjroic.noti_action_update");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);


        if(!enable)
        {
            if(mAlarm != null) {
                mAlarm.cancel(pendingIntent);     //알람 매니저 취소
                mAlarm = null;
            }

            pendingIntent.cancel();

            stopForegroundNotification();
        }
        else
        {
            if(mAlarm == null)
            {
                mAlarm = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);
            }

            String packageTitle = getResources().getString(R.string.app_name);

            int sdkVersion = Build.VERSION.SDK_INT;

            if (sdkVersion >= Build.VERSION_CODES.O) {

                String CHANNEL_ID = "AppWidget";
                String CHANNEL_NAME = "앱 위젯";

                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                int importance = NotificationManager.IMPORTANCE_DEFAULT;    //Set the importance level
                NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance);   //Create the notification channel
                notificationChannel.setDescription("앱 위젯입니다.");

                notificationChannel.setShowBadge(false);

                notificationChannel.setSound(null, null);


                // 알림 채널 설정
                notificationManager.createNotificationChannel(notificationChannel);

            }

            // Must use the same id as the channel created above, or the notification is not shown
            // on Oreo and later.
            NotificationCompat.Builder notificationCompat = new NotificationCompat.Builder(this, "AppWidget");
            notificationCompat.setWhen(System.currentTimeMillis());
            notificationCompat.setNumber(10);
            notificationCompat.setContentTitle(packageTitle);
            notificationCompat.setContentText(packageTitle + " 서비스가 동작중입니다.");
            notificationCompat.setPriority(NotificationCompat.PRIORITY_MAX);

            notificationCompat.setSmallIcon(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.mipmap.ic_notification : R.mipmap.ic_launcher);

            notification = notificationCompat.build();

            Intent notificationIntent = new Intent(this, MainActivity.class);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP| Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // These broadcasts all use request code 0, but their differing actions keep them as
            // separate PendingIntents.
            Intent restartIntent = new Intent().setAction("net.welrato.cjroic.noti_action_btn_2");
            PendingIntent restartResultPendingIntent = PendingIntent.getBroadcast(this, 0, restartIntent, PendingIntent.FLAG_IMMUTABLE);

            Intent blindIntent = new Intent().setAction("net.welrato.cjroic.noti_action_btn_4");
            PendingIntent blindPendingIndent = PendingIntent.getBroadcast(this, 0, blindIntent, PendingIntent.FLAG_IMMUTABLE);

            Intent settingIntent = new Intent().setAction("net.welrato.cjroic.noti_action_btn_5");
            PendingIntent settingPendingIndent = PendingIntent.getBroadcast(this, 0, settingIntent, PendingIntent.FLAG_IMMUTABLE);

            remoteViews = new RemoteViews(getPackageName(), R.layout.layout_notification);
            remoteViews.setOnClickPendingIntent(R.id.btn_launcher, resultPendingIntent);
            remoteViews.setOnClickPendingIntent(R.id.btn_memory, restartResultPendingIntent);
            remoteViews.setOnClickPendingIntent(R.id.btn_setting, settingPendingIndent);
            remoteViews.setOnClickPendingIntent(R.id.btn_pgallery, blindPendingIndent);

            // Replaces the built content view with the custom layout; the update broadcast later
            // clones remoteViews and sets the clone here.
            notification.contentView = remoteViews;

            if(mMemoryUtils == null)
            {
                mMemoryUtils = new MemoryCleaner(this);
            }

            long percent = mMemoryUtils.getUsedPercent();

            remoteViews.setTextViewText(R.id.tv_mem,percent + "%");

            // setTextViewTextSize exists only from Jelly Bean.
            if(sdkVersion >= Build.VERSION_CODES.JELLY_BEAN)
                remoteViews.setTextViewTextSize(R.id.tv_mem, TypedValue.COMPLEX_UNIT_DIP,10);


            /** 그래프 효과 **/
            mGraphPaint1 = new Paint();
            mGraphPaint1.setAntiAlias(true);
            mGraphPaint1.setStyle(Paint.Style.STROKE);
            mGraphPaint1.setStrokeWidth(8);
            mGraphPaint1.setColor(Color.parseColor("#777777"));

            mGraphPaint2 = new Paint();
            mGraphPaint2.setAntiAlias(true);
            mGraphPaint2.setStyle(Paint.Style.STROKE);
            mGraphPaint2.setStrokeWidth(8);
            mGraphPaint2.setColor(Color.parseColor("#cfcfcf"));

            // A fresh 120x120 bitmap and canvas are made on each enable, and drawMemoryGraph
            // paints the current percentage into them.
            mBitmapGraph = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
            mCanvasGraph = new Canvas(mBitmapGraph);
            drawMemoryGraph(percent);


            startForeground(mServiceID, notification);

            Logger.logError("SSSTART Foreground");

            // A non-wakeup alarm that fires at once and then every 10,000 ms while the device is
            // awake, sending the update broadcast.
            mAlarm.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(),10000,pendingIntent);
        }
    }
}
