package net.welrato.cjroic.fragment.remote_consultation.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import app.log.Logger;

import java.util.ArrayList;

import net.welrato.cjroic.R;
import net.welrato.cjroic.display.image.ImageBlock;
import net.welrato.cjroic.display.image.ImageStruct;
import net.welrato.cjroic.fragment.remote_consultation.activity.RemoteConsultationActivity;
import net.welrato.cjroic.fragment.remote_consultation.activity.RemoteFinishActivity;
import net.welrato.cjroic.include.Constants;
import net.welrato.cjroic.screencapture.ScreenCaptureManager;
import net.welrato.cjroic.tcp.PacketBuilder;
import net.welrato.cjroic.tcp.TcpClient;
import net.welrato.cjroic.tcp.TcpManager;
import net.welrato.cjroic.util.ByteUtils;
import net.welrato.cjroic.util.DisplayUtils;

/**
 * One mobile remote consultation. startConsultation takes the consultation agent's address from
 * the screen that asked for it; once screen capture is allowed the service goes foreground,
 * connects to the agent through TcpManager, introduces itself (command 500) and sends the screen in
 * tiles, one frame per command 501 (TcpManager paces those to one a second). Status texts go to
 * the asking screen's Handler as message 3010.
 */
public class RemoteConsultationService extends Service {
    private static final int MSG_STATUS = 3010;
    private static final int CMD_START = 500;
    private static final int CMD_SCREEN = 501;
    /**
     * ImageProcessManager.buildImageStruct builds its tiles with this compress rate, so the tile
     * positions (ImageBlock.getXStart/getYStart) are on a screen this many times smaller.
     */
    private static final int COMPRESS_RATE = 4;
    private static final int NOTIFICATION_ID = 777;
    private static final String CHANNEL_ID = "REMOTE_CONSULTATION";

    private static final String STATUS_CONNECTING = "원격 상담을 연결하고 있습니다.";
    private static final String STATUS_ONGOING = "원격 상담 중...";
    private static final String STATUS_END = "원격을 종료합니다.";

    private static final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private static Handler mStatusHandler;
    private static RemoteConsultationService mService;
    private static String mUserId, mIp, mPort;
    /** A session is under way: from the capture permission until it ends. */
    private static boolean mConnected;
    private static boolean mScreenSent;

    private TcpManager mTcpManager;
    /** The agent answered; screens are sent from then on. */
    private volatile boolean mAccepted;
    /** The newest screen: the capture delivers one only when the screen changes. */
    private volatile ImageStruct mLastImage;
    private boolean mEnded;
    private View mOverlay;

    //===========================================================
    // called by the screens
    //===========================================================
    public static void startConsultation(String userId, String ip, String port) {
        mUserId = userId;
        mIp = ip;
        mPort = port;
        Context context = ScreenCaptureManager.getInstance().getContext();
        context.startService(new Intent(context, RemoteConsultationService.class));
    }

    public static void stopConsultation() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mService != null) {
                    mService.end();
                } else {
                    ScreenCaptureManager.getInstance().stop();
                    postStatus(STATUS_END);
                }
            }
        });
    }

    public static boolean isRunning(Context context) {
        return mService != null;
    }

    public static boolean isConnected(Context context) {
        return mConnected;
    }

    public static void setHandler(Handler handler) {
        mStatusHandler = handler;
    }

    public static void onOverlayPermissionResult() {
        if (mService != null && mConnected)
            mService.showOverlay();
    }

    /**
     * TcpManager calls this once a screen (501) is on its way. The first one means the consultant
     * sees the phone, unless the session ended in the meantime.
     */
    public static void onCommandSent() {
        if (mScreenSent)
            return;
        mScreenSent = true;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mConnected)
                    return;
                postStatus(STATUS_ONGOING);
                if (mService != null)
                    mService.showOverlay();
            }
        });
    }

    public static void onCaptureAllowed() {
        if (mService != null)
            mService.connect();
    }

    private static void postStatus(String text) {
        if (mStatusHandler != null)
            mStatusHandler.obtainMessage(MSG_STATUS, text).sendToTarget();
    }

    //===========================================================
    // service
    //===========================================================
    @Override
    public void onCreate() {
        super.onCreate();
        mService = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ScreenCaptureManager.getInstance().isAllowed())
            connect();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        end();
        mService = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void connect() {
        if (mTcpManager != null || mEnded)
            return;

        startForegroundWithNotification();
        if (!ScreenCaptureManager.getInstance().start(this, this::sendScreen)) {
            Logger.logError("RemoteConsultationService: no screen capture");
            end();
            return;
        }

        mConnected = true;
        mScreenSent = false;
        postStatus(STATUS_CONNECTING);

        mTcpManager = new TcpManager(this);
        mTcpManager.connect(mIp, Integer.parseInt(mPort), new TcpManager.Callback() {
            @Override
            public void onResult(int errorId, String msg, byte[] data) {
                Logger.logError("RemoteConsultationService: " + errorId + " / " + msg);
                switch (errorId) {
                    case TcpClient.COMMU_CONNECT:
                        mTcpManager.sendCommandWithData(CMD_START, buildStartPacket());
                        break;

                    case TcpClient.COMMU_SUCCEED_RETURN:
                        // The agent's answer ("connection_ok" / Result:"1") comes without bytes. The
                        // screen captured while waiting for it goes first.
                        if (data == null && !mAccepted) {
                            mAccepted = true;
                            if (mLastImage != null)
                                sendScreen(mLastImage);
                        }
                        break;

                    case TcpClient.COMMU_ERROR:
                    case TcpClient.COMMU_SERVER_STOP:
                        mMainHandler.post(RemoteConsultationService.this::end);
                        break;

                    default:
                        break;
                }
            }
        });
    }

    /**
     * Ends the session once: capture, socket and overlay go, the screens hear the end, and a
     * session that reached the agent shows the end notice.
     */
    private void end() {
        if (mEnded)
            return;
        mEnded = true;

        ScreenCaptureManager.getInstance().stop();
        if (mTcpManager != null)
            mTcpManager.disconnect();
        removeOverlay();

        boolean reachedAgent = mAccepted;
        mConnected = false;
        mAccepted = false;
        postStatus(STATUS_END);

        if (reachedAgent) {
            Intent intent = new Intent(this, RemoteFinishActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }

        stopForeground(true);
        stopSelf();
    }

    //===========================================================
    // packets
    //===========================================================
    /**
     * One record: user id, model, Android version.
     */
    private byte[] buildStartPacket() {
        ArrayList<String[]> records = new ArrayList<>();
        records.add(new String[]{ mUserId, Build.MODEL, Build.VERSION.RELEASE });
        return PacketBuilder.fromLists(PacketBuilder.splitIntoPackets(records)).toBytes();
    }

    /**
     * Runs on the capture thread (the first screen on the socket's). Payload: screen width, height (both scaled down by
     * COMPRESS_RATE), tile count, then per tile x, y, width, height, JPEG size and the JPEG.
     */
    private void sendScreen(ImageStruct image) {
        mLastImage = image;
        if (!mAccepted || mTcpManager == null)
            return;

        ArrayList<ImageBlock> blocks = image.getBlocks();
        PacketBuilder builder = new PacketBuilder()
                .appendInt(image.getWidth() / COMPRESS_RATE)
                .appendInt(image.getHeight() / COMPRESS_RATE)
                .appendInt(blocks.size());
        for (ImageBlock block : blocks) {
            Bitmap tile = Bitmap.createScaledBitmap(block.toBitmap(), Math.max(1, block.getWidth() / COMPRESS_RATE),
                    Math.max(1, block.getHeight() / COMPRESS_RATE), true);
            byte[] jpeg = ByteUtils.bitmapToJpegBytes(tile, Constants.COMPRESS_QUALITY);
            builder.appendInt(block.getXStart())
                    .appendInt(block.getYStart())
                    .appendInt(tile.getWidth())
                    .appendInt(tile.getHeight())
                    .appendInt(jpeg.length)
                    .appendBytes(jpeg);
        }

        mTcpManager.sendCommandWithData(CMD_SCREEN, builder.toBytes());
    }

    //===========================================================
    // notification and overlay
    //===========================================================
    /**
     * The consultation screen opened with REMOTE_CONSULTATION_PUSH goes straight to the stop
     * confirmation.
     */
    private Intent buildStopIntent() {
        Intent intent = new Intent(this, RemoteConsultationActivity.class);
        intent.putExtra("REMOTE_CONSULTATION_PUSH", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    private void startForegroundWithNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "모바일 원격 상담", NotificationManager.IMPORTANCE_LOW));
        }

        PendingIntent stopIntent = PendingIntent.getActivity(this, NOTIFICATION_ID, buildStopIntent(),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_notification)
                .setContentTitle("모바일 원격 상담")
                .setContentText("상담원이 화면을 보고 있습니다. 누르면 종료할 수 있습니다.")
                .setOngoing(true)
                .setContentIntent(stopIntent)
                .build();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    /**
     * A mark on top of every screen while it is shared; needs the overlay permission that the
     * screens ask for (request 1510).
     */
    private void showOverlay() {
        if (mOverlay != null || mEnded || !Settings.canDrawOverlays(this))
            return;

        TextView view = new TextView(this);
        view.setText("원격 상담 중");
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(0xCCE60012);
        int padding = DisplayUtils.dpToPx(this, 8);
        view.setPadding(padding, padding, padding, padding);
        view.setOnClickListener(v -> startActivity(buildStopIntent()));

        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.END;
        ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).addView(view, params);
        mOverlay = view;
    }

    private void removeOverlay() {
        if (mOverlay != null) {
            ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).removeView(mOverlay);
            mOverlay = null;
        }
    }
}
