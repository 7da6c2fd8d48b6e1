/*
 * Backs up media items from the phone to a PC over a TCP connection, as a request and reply
 * exchange in which each reply from the PC triggers the next message. On start the service checks
 * the enabled preference and opens the connection. On connect it loads the item list from the
 * media indexer into static lists on BackupFragment, which this service and the fragment share.
 * Message 61 checks the PC's status, 62 reports backed-up items since removed from the phone, 63
 * and 64 compare and resync completed flags, 65 sends a summary and gets a resume point, 66
 * carries file pieces one at a time, and 67 ends the run. Progress and outcome show in a
 * notification and are posted to BackupFragment. Stopping leads to onDestroy, which clears the
 * shared lists, closes the connection and queues a WorkManager job to start again.
 */
package net.welrato.cjroic.fragment.backup.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import app.log.Logger;
import app.util.PrefsUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.concurrent.TimeUnit;

import net.welrato.cjroic.MainActivity;
import net.welrato.cjroic.R;
import net.welrato.cjroic.fragment.backup.worker.StartBackupServiceWorker;
import net.welrato.cjroic.fragments.backup.BackupFragment;
import net.welrato.cjroic.backup.db.MediaIndexer;
import net.welrato.cjroic.backup.model.BackupItem;
import net.welrato.cjroic.backup.model.FilePiece;
import net.welrato.cjroic.socket.PcCommunicator;
import net.welrato.cjroic.socket.TcpClient;
import net.welrato.cjroic.util.ByteUtils;

/**
 * State kept across runs lives in BackupFragment's static fields, in preferences and in the media
 * indexer, while the fields here belong to one service instance.
 */
public class BackupService extends Service {

    /**
     * Shared by the progress and final notifications, and also the request code of their
     * PendingIntent; the silent start-up notification uses OREO_NOTIFICATION_ID, so cancelling one
     * leaves the other alone.
     */
    public static int                     NOTIFICATION_ID = 555;
    /**
     * Must match the channel id that showOreoNotification creates, because the builder there is
     * bound to this constant while the channel is created from a local literal.
     */
    public static final    String         OREO_NOTI_CHANEL_ID     = "OREO_MOBILE_BACKUP";
    /**
     * Static because enqueueBackupWorker is static and runs from onDestroy; it keeps the instance
     * from the last call.
     */
    private static                WorkManager mWorkManager = null;
    /**
     * Pattern of the completion time stored under BACKUP_COMPLETED_TIME; this field and the two
     * below are used only by currentTimestamp.
     */
    private static        SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static long   mNow = 0;
    private static Date   mDate = null;

    /**
     * True from onStartCommand until onDestroy; when a connection error arrives, a true value
     * makes the listener post the stopped notification even if the fragment's status view is
     * neither 0 nor 1.
     */
    private        boolean                mIsRunning = false;
    private               NotificationManager mNM = null;
    private               NotificationCompat.Builder mNotificationBuilder = null;
    /**
     * Created on the first prepareBackupData call and then reused; it supplies the item map and
     * counts and stores each item's completed flag and fail count.
     */
    private               MediaIndexer        mBackupManager = null;
    private                Context            mContext        = null;
    /**
     * The live connection; connectTcp replaces it and ignores events from any earlier one, and
     * onDestroy disconnects it.
     */
    private                PcCommunicator     mTcpManager     = null;
    /**
     * Returned from onBind; BackupBinder declares no members, so a bound client gets a handle but
     * no methods through it.
     */
    private                IBinder            mIBinder        = new BackupBinder();
    /**
     * Next key of mapBackupData to resync during the 64 exchange; it starts at 1 and rises by one
     * per reply up to the map's size.
     */
    private               int                 mBackupSyncIndex = 1;
    /**
     * Count of items not marked removed, set by prepareBackupData; it is compared with the PC's
     * counts and sent as the first int of the 65 summary.
     */
    private               int                 mBackupData_total = 0;
    /**
     * Indices of items that are both completed and removed, each waiting to be reported with
     * message 62; the front entry is the one in flight.
     */
    private               ArrayList<Integer>  arrRemovedFlagIndex;
    /**
     * Bound to the main looper, so the connection setup in scheduleBackup runs on the main thread.
     */
    private               Handler mMainHandler;
    private static final String SDCARD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
    private String PATH = SDCARD_PATH + "/ExampleApp/MobileBackup/";

    boolean                         transferActive = false;
    // 마지막 notification 처리 후 mNotificationBuilder 를 초기화하기 위한 플래그.
    boolean                         notificationDone = false;

    @Override
    public IBinder onBind(Intent intent) {
        Log.e("BackupService", "BackupService onBind()");
        logEvent("onBind");
        return mIBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.e("BackupService", "BackupService onUnbind()");
        logEvent("onUnbind");
        return super.onUnbind(intent);
    }

    /**
     * mContext is the service itself; the helpers below use it for preferences, notifications, the
     * indexer and stopService.
     */
    @Override
    public void onCreate() {
        Log.e("BackupService", "BackupService onCreate()");
        logEvent("onCreate");
        super.onCreate();
        mContext = this;
    }

    /**
     * Each start request posts a fresh run through scheduleBackup and returns Service's default
     * start mode.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("BackupService", "BackupService onStartCommand()");
        logEvent("onStartCommand");
        mIsRunning = true;
        scheduleBackup();
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Reached through stopBackupService as well as any stop by the system, so each run ends here
     * with notification cleanup, cleared lists and a new worker queued.
     */
    @Override
    public void onDestroy() {
        Log.e("BackupService", "BackupService onDestroy()");
        logEvent("onDestroy");

        mIsRunning = false;
        if (mNM != null) {
            if (mNotificationBuilder != null) {
                // After updateNotification posts a final notification it drops the builder, so
                // that final message stays visible past this point while a progress notification
                // is cancelled.
                mNM.cancel(NOTIFICATION_ID);
            }
        }
        mNotificationBuilder = null;
        clearBackupData();
        // Queued on every destroy, after a successful run as well; the delay depends on the stored
        // retry count.
        enqueueBackupWorker(mContext);
        // The connection to the PC ends with the service. Left open, its read timeout would later
        // clear the lists of a backup started since.
        if (mTcpManager != null)
            mTcpManager.disconnect();
        mMainHandler = null;
        super.onDestroy();
    }

    /**
     * The run is posted rather than done inside onStartCommand, and the enabled check happens when
     * the message runs, so a preference turned off in between stops the service before any
     * connection is made.
     */
    private void scheduleBackup () {
        Logger.logError("postHandle");
        mMainHandler = new Handler(Looper.getMainLooper());
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {

                // Any value other than exactly "Y" counts as disabled.
                if (!PrefsUtils.getString2(mContext, "BACKUP_ENABLE").equals("Y")) {
                    transferActive = false;
                    stopBackupService();

                    return;
                }


                // TCP 연결.
                connectTcp(new PcCommunicator.CommuListener(){

                    @Override
                    public void onEvent(int nEvent, String msg, byte[] realData) {
                        Logger.logError("태크태크 bIsRunning   : " + nEvent + " / " + msg);

                        // On connect the shared lists are built and the exchange begins with
                        // message 61.
                        if (nEvent == TcpClient.COMMU_CONNECT) {
                            prepareBackupData(true);

                        } else if (nEvent == TcpClient.COMMU_SUCCEED_RETURN) {
                            Logger.logError("File Communication - Return Data : COMMU_SUCCEED_RETURN: " + msg);
                            // A reply frame holds the message id at byte 0, an int body length at
                            // byte 2 and the body from byte 6, with byte 1 not read; a frame too
                            // short to hold that header ends the run as stopped.
                            if (realData == null || realData.length < 4 + 2) {
                                updateNotification(1);
                                clearBackupData();

                                transferActive = false;
                                stopBackupService();
                                return;
                            }

                            byte msgid = realData[0];

                            int data_size = ByteUtils.readInt(realData, 2);
                            Logger.logError("endian:: data_size: " + data_size);

                            // The body must hold at least the 4-byte status and fit in the frame:
                            // for a 14-byte frame a length of 8 passes since 8 fits in 14 - 6,
                            // while 9 or 3 would stop the run.
                            if (data_size < 4 || data_size > realData.length - (4 + 2)) {
                                updateNotification(1);
                                clearBackupData();

                                transferActive = false;
                                stopBackupService();
                                return;
                            }

                            // The body starts with a 4-byte status; any bytes after it are the
                            // message's content.
                            byte[] tmp = new byte[data_size];
                            System.arraycopy(realData, 4 + 2, tmp, 0, tmp.length);
                            int status = ByteUtils.readInt(tmp, 0);
                            Logger.logError("endian:: status: " + status);

                            int content_data_size = (int) data_size -4;
                            byte[] data = null;
                            // A body of exactly 4 bytes leaves data null and skips validation.
                            if(content_data_size != 0){
                                data = new byte[content_data_size];
                                System.arraycopy(tmp, 4, data, 0, data.length);

                                // Only replies to 62 and 66 carry an item record between markers,
                                // which validateResponseData checks; a bad record posts status 1
                                // and ends the run.
                                if (msgid == 62 || msgid == 66) {
                                    boolean bvalidateResponseData = validateResponseData(data);
                                    if (!bvalidateResponseData) {
                                        Logger.logError("유효성 검사 결과 : 실패");
                                        BackupFragment.postBackupStatus(1);

                                        transferActive = false;
                                        stopBackupService();

                                        return;

                                    }
                                }
                                Logger.logError("유효성 검사 결과 : 성공");
                            }

                            Logger.logError("File Communication - Return Data : msgId: " + msgid + " / data_size: " + data_size + " / status: " + status);

                            // Read once before the switch; 61 compares it with mBackupData_total
                            // and 63 compares it with the PC's completed count.
                            int isCompletedCount_fromDB = mBackupManager.getItemCount();
                            switch (msgid) {
                                // A non-zero status from the PC is posted to the fragment as is
                                // and ends the run.
                                case 61:
                                    if (status == 0) {
                                        Logger.logError("isCompletedCount_fromDB: " + isCompletedCount_fromDB);
                                        Logger.logError("mBackupData_total :" + mBackupData_total);
                                        // The completed count includes items since removed from the phone, so it
                                        // tells that all is done only while none of those wait for 62.
                                        if (mBackupData_total != 0 && isCompletedCount_fromDB == mBackupData_total && arrRemovedFlagIndex.isEmpty()) {
                                            updateNotification(4);

                                            transferActive = false;
                                            stopBackupService();
                                        } else {
                                            // With an empty indexer the handler returns without
                                            // sending anything or stopping, so no further reply
                                            // drives the exchange.
                                            if(mBackupManager.hasItems() == false){
                                                return;
                                            }
                                            // Removed items are reported first, one 62 per reply,
                                            // and 63 follows once none are left.
                                            if(arrRemovedFlagIndex.size() > 0){
                                                mTcpManager.sendFile(62, BackupFragment.mapBackupData.get(arrRemovedFlagIndex.get(0)));
                                            } else {
                                                mTcpManager.sendCommand(63);
                                            }
                                        }
                                    } else {
                                        BackupFragment.postBackupStatus(status);
                                        transferActive = false;
                                        stopBackupService();
                                    }
                                    break;

                                // On success the item's completed flag is cleared so it counts as
                                // not backed up; on failure the entry is still dropped and the
                                // next one is sent.
                                case 62:
                                    {
                                        if(status == 0){
                                            int index = arrRemovedFlagIndex.get(0);
                                            BackupItem backupItem = BackupFragment.mapBackupData.get(index);
                                            backupItem.markCompleted(mBackupManager, index, false);

                                            Logger.logError("File Communication >> " + index + " name: " + BackupFragment.mapBackupData.get(index).getName() + " db 업데이트  >> PC에서 지웠으니까 백업 완료 플래그를 0으로!");
                                        }

                                        arrRemovedFlagIndex.remove(0);
                                        if(arrRemovedFlagIndex.size() > 0){
                                            mTcpManager.sendFile(62, BackupFragment.mapBackupData.get(arrRemovedFlagIndex.get(0)));
                                        } else {
                                            mTcpManager.sendCommand(63);
                                        }
                                        break;
                                    }

                                case 63:
                                    Logger.logError("63 mBackupData_total : " + mBackupData_total + " || Fragment_Backup.arrBackupIndex.size(): " + BackupFragment.arrBackupIndex.size());
                                    // The content of a 63 reply is two ints: the PC's item count
                                    // at offset 0 and its completed count at offset 4.
                                    if (status == 0) {

                                        int itemCount_return = ByteUtils.readInt(data, 0);

                                        int completedCount_return = ByteUtils.readInt(data, 4);
                                        Logger.logError("endian:: completedCount: " + completedCount_return);

                                        Logger.logError("completedCount: " + completedCount_return);
                                        Logger.logError("mBackupData_total: " + mBackupData_total);
                                        Logger.logError("itemCount_return: " + itemCount_return);
                                        Logger.logError("isCompletedCount_fromDB: " + isCompletedCount_fromDB);
                                        Logger.logError("completedCount_return: " + completedCount_return);

                                        if (BackupFragment.mapBackupData == null) {
                                            Logger.logError("mapBackupData : null");
                                        }

                                        if (BackupFragment.mapBackupData.get(mBackupSyncIndex) == null) {
                                            Logger.logError("Fragment_Backup.mapBackupData.get(mBackupSyncIndex): null");
                                        }

                                        // Any mismatch, or a PC reporting no items, starts a
                                        // resync of each item with 64; when both counts agree the
                                        // 65 summary goes at once. Example: total 10, PC count 10,
                                        // indexer 7 and PC completed 6 leads to a resync.
                                        if(itemCount_return == 0 || mBackupData_total != itemCount_return || isCompletedCount_fromDB != completedCount_return){
                                            Logger.logError("mBackupSyncIndex : " + mBackupSyncIndex);
                                            mTcpManager.sendFile(64, BackupFragment.mapBackupData.get(mBackupSyncIndex));

                                        } else {
                                            sendBackupSummary();
                                        }
                                    }
                                    break;

                                // The reply status sets the completed flag of the item just sent:
                                // 0 sets it, any other value clears it.
                                case 64:
                                {
                                    if (BackupFragment.mapBackupData == null){
                                        break;
                                    }

                                    if (status == 0) {
                                        mBackupManager.setItemFlag(BackupFragment.mapBackupData.get(mBackupSyncIndex).getIndex(), true);
                                    } else {
                                        mBackupManager.setItemFlag(BackupFragment.mapBackupData.get(mBackupSyncIndex).getIndex(), false);
                                    }

                                    // With 3 items, the replies for keys 1 and 2 send keys 2 and
                                    // 3, and the reply for key 3 ends the walk.
                                    if (mBackupSyncIndex < BackupFragment.mapBackupData.size()){
                                        mBackupSyncIndex++;
                                        Logger.logError("mBackupSyncIndex : " + mBackupSyncIndex);
                                        mTcpManager.sendFile(64, BackupFragment.mapBackupData.get(mBackupSyncIndex));
                                    } else {
                                        // File Communication - a데이터 초기화.
                                        prepareBackupData(false);
                                        // The lists were rebuilt just before this call without
                                        // sending a new 61, so the summary counts reflect the
                                        // flags the resync set.
                                        sendBackupSummary();
                                    }
                                }
                                break;

                                // Reply to the 65 summary: its content names the item and file
                                // position the PC already holds, so sending resumes from there.
                                case 65:
                                    if (status == 0) {
                                        BackupFragment.postBackupStatus(0);
                                        if (data != null) {
                                            int index_return        = ByteUtils.readInt(data, 0);
                                            // Content layout is item index, piece index, piece
                                            // data size and file position, each placed by the
                                            // field sizes that BackupItem and FilePiece report;
                                            // the piece index and data size only feed the log.
                                            int offset              = BackupItem.getColumnSize(BackupItem.ItemField.INDEX);

                                            int piece_index         = ByteUtils.readInt(data, offset);
                                            offset = offset + FilePiece.getFieldSize(FilePiece.PieceField.PIECE_INDEX);

                                            int pieceDataSize       = ByteUtils.readInt(data, offset);
                                            int filePos             = ByteUtils.readInt(data, offset + FilePiece.getFieldSize(FilePiece.PieceField.PIECE_DATA_SIZE));

                                            Logger.logError("index::: " + index_return);
                                            Logger.logError("PieceIndex: " + piece_index);
                                            Logger.logError("PieceDataSize: " + pieceDataSize);
                                            Logger.logError("filePos: " + filePos);

                                            // The named item moves to the front of arrBackupIndex
                                            // so sendFilePiece sends it first, and mFilePieceSize
                                            // keeps its full piece count for the progress bar.
                                            for (int j = 0; j < BackupFragment.arrBackupIndex.size(); j++) {
                                                BackupItem item = BackupFragment.mapBackupData.get(BackupFragment.arrBackupIndex.get(j));

                                                if (item.getIndex() == index_return) {
                                                    BackupFragment.arrBackupIndex.remove(BackupFragment.arrBackupIndex.get(j));
                                                    BackupFragment.arrBackupIndex.add(0, item.getIndex());
                                                    BackupFragment.arrPieceOfData = item.loadPieces();
                                                    if (BackupFragment.arrPieceOfData != null) {
                                                        BackupFragment.mFilePieceSize = BackupFragment.arrPieceOfData.size(); // 전체 파일조각 수

                                                    //  Server(PC) 수신된 index 제거.
                                                    for (int i = BackupFragment.arrPieceOfData.size() - 1; 0 <= i; i--) {
                                                        // Pieces starting before the PC's position are
                                                        // dropped, looping from the end so removals do not
                                                        // shift unvisited indices. Example: positions 0, 100
                                                        // and 200 with a returned 100 leave 100 and 200.
                                                        if (BackupFragment.arrPieceOfData.get(i).getFilePos() < filePos) {
                                                            BackupFragment.arrPieceOfData.remove(i);
                                                        }
                                                    }
                                                    }
                                                    break;
                                                }
                                            }
                                        } else {
                                            Logger.logError("65 : MSG_ID.startSendingFile : realData null");
                                        }
                                        // Sending starts from the front of arrBackupIndex whether
                                        // or not an item matched.
                                        sendFilePiece();
                                    } else {
                                        BackupFragment.postBackupStatus(1);
                                        transferActive = false;
                                        stopBackupService();
                                    }
                                    break;

                                // Reply to a 66 piece: success removes the sent piece, and when
                                // none are left the item is marked completed and dropped from the
                                // queue.
                                case 66:
                                    {
                                        if (BackupFragment.arrPieceOfData == null){
                                            break;
                                        }
                                        if (status == 0) {
                                            BackupFragment.arrPieceOfData.remove(0);
                                            Logger.logError("File Communication - remove Fragment_Backup.arrPieceOfData");

                                            if (BackupFragment.arrPieceOfData.size() < 1) {
                                                int index = BackupFragment.arrBackupIndex.get(0);
                                                BackupItem backupItem = BackupFragment.mapBackupData.get(index);
                                                backupItem.markCompleted(mBackupManager, index, true);
                                                Logger.logError("File Communication >> " + BackupFragment.arrBackupIndex.get(0) + " name: " + BackupFragment.mapBackupData.get(index).getName() + " dat 파일 업데이트 >> 백업 완료 플래그 처리");

                                                removeSentItem();
                                            }
                                        } else {
                                            // Status 3 ends the run with the PC storage
                                            // notification; any other failure skips the current
                                            // item and moves on.
                                            if (status == 3) {
                                                updateNotification(3);
                                                transferActive = false;
                                                stopBackupService();
                                                break;
                                            } else {
                                                removeSentItem();
                                            }
                                        }

                                        // Sends the next piece, the next item's first piece, or 67
                                        // when the queue is empty.
                                        sendNextPieceOrEnd();
                                    }
                                    break;

                                // 67 confirms the end of the run; the completed notification also
                                // stores the completion time.
                                case 67:

                                    updateNotification(4);

                                    // File Communication - Backup이 끝났으니까 서비스 스톱하고
                                    transferActive = false;
                                    stopBackupService();
                                    break;
                            }

                            Logger.logError("File Communication - ConnectPC > Fragment_Backup.BACKUP_STATUS_VIEW: " + BackupFragment.getBackupStatusView());
                        } else {
                            // Every other event, a timeout included, ends the run; the stopped
                            // notification is shown only while the fragment's status view is 0 or
                            // 1 or the service is still running.
                            if (nEvent == TcpClient.COMMU_TIME_OUT) {
                                Logger.logError("COMMU_TIME_OUTCOMMU_TIME_OUTCOMMU_TIME_OUTCOMMU_TIME_OUTCOMMU_TIME_OUT");
                            }

                            if (BackupFragment.getBackupStatusView() == 0 ||
                                    BackupFragment.getBackupStatusView() == 1 ||
                                    mIsRunning) {
                                updateNotification(1);
                            }

                            clearBackupData();
                            transferActive = false;
                            stopBackupService();
                        }
                    }
                });
            }
        });
    }

    /**
     * Called only when prepareBackupData starts a run; the builder it creates is the one
     * updateNotification later edits for progress.
     */
    private void showProgressNotification() {
        Logger.logError("buildNotificationProgressBarbuildNotificationProgressBar" );

        if (mNM == null) {
            mNM = (NotificationManager) mContext.getSystemService(Service.NOTIFICATION_SERVICE);
        }

        // Creating a channel that already exists only updates its name and description, so
        // repeating this on each call is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String CHANNEL_ID = "MOBILE_BACKUP";
            final String CHANNEL_NAME = "사진/동영상 백업";
            final NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("사진/동영상 백업입니다.");
            channel.setShowBadge(true);
            mNM.createNotificationChannel(channel);
        }

        if (mNotificationBuilder != null){
            mNotificationBuilder = null;
        }

        mNotificationBuilder = new NotificationCompat.Builder(mContext, "MOBILE_BACKUP");

        // The bar stays indeterminate until the first piece is sent and updateNotification sets
        // real values.
        mNotificationBuilder.setSmallIcon(R.mipmap.ic_notification)
                .setContentTitle("사진/동영상 백업")
                .setContentText("백업 대상 확인 중입니다.. 곧 백업이 시작됩니다.")
                .setProgress(100, 0, true);

        mNotificationBuilder.setOnlyAlertOnce(true);

        Logger.logError("SPUtil.readString(mContext, LocalKey.BACKUP_ENABLE_PUSH): " + PrefsUtils.getString2(mContext, "BACKUP_ENABLE_PUSH"));
        if (!PrefsUtils.getString2(mContext, "BACKUP_ENABLE_PUSH").equals("N")){
            // 3 is DEFAULT_SOUND | DEFAULT_VIBRATE; only an explicit "N" turns them off.
            mNotificationBuilder.setDefaults(3);
        }

        mNM.notify(NOTIFICATION_ID, mNotificationBuilder.build());
        // startForeground with the same id replaces the notification posted just before.
        startForeground(NOTIFICATION_ID, mNotificationBuilder.build());
    }

    private int OREO_NOTIFICATION_ID = 666;
    /**
     * Silent notification used to put the service in the foreground briefly before connecting;
     * connectTcp cancels it right after.
     */
    private void showOreoNotification() {
        Logger.logError("buildNotificationProgressBarbuildNotificationProgressBar" );

        if (mNM == null) {
            mNM = (NotificationManager) mContext.getSystemService(Service.NOTIFICATION_SERVICE);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String CHANNEL_ID = "OREO_MOBILE_BACKUP";
            final String CHANNEL_NAME = "_사진/동영상 백업";
            final NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("_사진/동영상 백업입니다.");
            channel.setSound(null, null);
            channel.enableVibration(false);
            channel.setShowBadge(false);
            mNM.createNotificationChannel(channel);
        }

        if (mNotificationBuilder != null){
            mNotificationBuilder = null;
        }

        mNotificationBuilder = new NotificationCompat.Builder(mContext, OREO_NOTI_CHANEL_ID);

        // Priority -1 is PRIORITY_LOW, and sound and vibration are cleared to match the silent
        // channel.
        mNotificationBuilder.setSmallIcon(R.mipmap.ic_notification)
                .setContentTitle("사진/동영상 백업")
                .setContentText("PC 상태를 확인합니다.")
                .setPriority(-1)
                .setSound(null)
                .setVibrate(null);

        startForeground(OREO_NOTIFICATION_ID, mNotificationBuilder.build());
        mNM.notify(OREO_NOTIFICATION_ID, mNotificationBuilder.build());
    }

    /**
     * Status 0 refreshes the ongoing progress for the front item; any other status posts a final
     * message and leaves the foreground. The status is then posted to BackupFragment either way.
     */
    private void updateNotification(int status) {

        if (mNM == null) {
            mNM = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        Intent mainIntent = new Intent(mContext, MainActivity.class);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(mContext, NOTIFICATION_ID, mainIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        // Progress shows only while the fragment's status view is 0; otherwise even status 0 takes
        // the final branch and matches no case there.
        if (BackupFragment.getBackupStatusView() == 0 &&
                status == 0) {
            String filename = BackupFragment.mapBackupData.get(BackupFragment.arrBackupIndex.get(0)).getName() + "." +
                    BackupFragment.mapBackupData.get(BackupFragment.arrBackupIndex.get(0)).getExtension();
            mNotificationBuilder.setSmallIcon(R.mipmap.ic_notification)
                    .setContentTitle(filename);

            int total = BackupFragment.mapBackupData.size();
            // Counts finished items against the map size: with 10 items and 4 still queued it
            // shows 7/10.
            int item_index = total - BackupFragment.arrBackupIndex.size() + 1;
            mNotificationBuilder.setContentText(item_index + "/" + total);
            // The bar counts sent pieces: 20 loaded with 5 left shows 15 of 20.
            int max = BackupFragment.mFilePieceSize;
            int remain = max - BackupFragment.arrPieceOfData.size();
            mNotificationBuilder.setProgress(max, remain, false);
            mNotificationBuilder.setOngoing(true);

            if (!PrefsUtils.getString2(mContext, "BACKUP_ENABLE_PUSH").equals("N")){
                mNotificationBuilder.setDefaults(3);
                mNotificationBuilder.setOnlyAlertOnce(true);
            }
            mNotificationBuilder.setContentIntent(resultPendingIntent);

            // Calling startForeground again with the same id refreshes the notification while
            // keeping the service foreground.
            startForeground(NOTIFICATION_ID, mNotificationBuilder.build());

        } else {
            Logger.logError("마지막 notification");
            // stopForeground(true) removes the foreground notification, and the final one is
            // posted again below under the same id.
            stopForeground(true);
            notificationDone = true;
            if (mNotificationBuilder != null) {
                switch (status) {
                    case 1:
                        mNotificationBuilder.setSmallIcon(R.mipmap.ic_notification)
                                .setContentTitle("사진/동영상 백업")
                                .setContentText("파일 전송이 중지되었습니다.")
                                .setProgress(0, 0, false);
                        mNotificationBuilder.setOngoing(false);
                        mNotificationBuilder.setDefaults(3);
                        mNotificationBuilder.setContentIntent(resultPendingIntent);
                        break;
                    case 3:
                        mNotificationBuilder.setSmallIcon(R.mipmap.ic_notification)
                                .setContentTitle("사진/동영상 백업")
                                .setContentText("PC 저장 공간을 확인해주세요!")
                                .setProgress(0, 0, false);
                        mNotificationBuilder.setOngoing(false);
                        mNotificationBuilder.setContentIntent(resultPendingIntent);
                        break;
                    case 4:
                        // Only status 4 records the completion time.
                        PrefsUtils.putValue(mContext, "BACKUP_COMPLETED_TIME", currentTimestamp());
                        mNotificationBuilder.setSmallIcon(R.mipmap.ic_notification)
                                .setContentTitle("사진/동영상 백업")
                                .setContentText("파일 전송 완료!")
                                .setProgress(0, 0, false);
                        mNotificationBuilder.setOngoing(false);
                        mNotificationBuilder.setContentIntent(resultPendingIntent);
                        break;
                    default:
                        Logger.logError("dat 파일 업데이트 : notification else :: " + status);
                }
            }
        }

        // Skipped when no builder exists, so a final status with no notification behind it posts
        // nothing.
        if (mNM != null && mNotificationBuilder != null) {
            mNM.notify(NOTIFICATION_ID, mNotificationBuilder.build());
        }

        BackupFragment.postBackupStatus(status);

        // 종료 처리 시에는 mNotificationBuilder 초기화.
        if (notificationDone) {
            mNotificationBuilder = null;
        }

    }

    /**
     * On O and later the service enters the foreground with the silent notification and leaves it
     * at once; dropping the builder makes showProgressNotification start from a fresh one.
     */
    private void connectTcp(PcCommunicator.CommuListener listener) {
        Logger.logError("hihihi");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Logger.logError("테스트 111222333");
            showOreoNotification();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mNM.cancel(OREO_NOTIFICATION_ID);
            stopForeground(true);
            mNotificationBuilder = null;
        }

        // A connection replaced by a new start is ended; its events (the stop that disconnect
        // reports at once, a late timeout) are dropped so that they do not end this backup.
        final PcCommunicator previous = mTcpManager;
        // mTcpManager is set before previous.disconnect, so even an event raised during that call
        // fails the identity check below.
        final PcCommunicator manager = new PcCommunicator(mContext);
        mTcpManager = manager;
        if (previous != null)
            previous.disconnect();
        manager.connectToPc(mContext, (event, reason, data) -> {
            if (mTcpManager == manager)
                listener.onEvent(event, reason, data);
        });
    }

    /**
     * Queues a one-time StartBackupServiceWorker that needs an unmetered network and charging,
     * after a delay stepped by a stored retry count.
     */
    public static void enqueueBackupWorker (Context context) {
        Logger.logError("addWorkManager");
        Constraints constraints = new Constraints.Builder()
                                .setRequiredNetworkType(NetworkType.UNMETERED)
                                .setRequiresCharging(true)
                                .build();
        Data inputData = new Data.Builder()
                            .putInt("status", -1)
                            .build();

        mWorkManager = WorkManager.getInstance();
        // cancelAllWork cancels every unfinished job of the app, so only the request built here
        // stays queued from this path.
        mWorkManager.cancelAllWork();

        long interval = 1;
        TimeUnit timeUnit = TimeUnit.HOURS;
        int retryCount = PrefsUtils.getInteger(context, "WorkManagerRetryCount");
        // Counts up to 5 give 1 minute, 6 to 8 give 5 minutes, higher counts keep the 1-hour
        // default; a stored 7 gives 5 minutes and stores 8.
        if (retryCount <= 5) {
            interval = 1;
            timeUnit = TimeUnit.MINUTES;

        } else if (retryCount <= 8) {
            interval = 5;
            timeUnit = TimeUnit.MINUTES;
        } else {
            interval = 1; // 1 hour!
        }
        // Incremented on each call and stored before the request is built.
        PrefsUtils.putValue(context, "WorkManagerRetryCount", ++retryCount);
        Logger.logError("HELLO~~~~");
        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(StartBackupServiceWorker.class)
                .setConstraints(constraints)
                .setInputData(inputData)
                .setInitialDelay(interval, timeUnit)
                .build();

        mWorkManager.enqueue(workRequest);
    }

    /**
     * Empties and nulls the shared lists so the fragment and the next run start without data;
     * mFilePieceSize resets together with the pieces.
     */
    private void clearBackupData() {
        if (BackupFragment.mapBackupData != null) {
            BackupFragment.mapBackupData.clear();
            BackupFragment.mapBackupData = null;
        }

        if (BackupFragment.arrBackupIndex != null) {
            BackupFragment.arrBackupIndex.clear();
            BackupFragment.arrBackupIndex = null;
        }
        if(BackupFragment.arrPieceOfData != null){
            BackupFragment.arrPieceOfData.clear();
            BackupFragment.arrPieceOfData = null;
            BackupFragment.mFilePieceSize = 0;
        }
    }

    /**
     * Rebuilds the shared lists from the indexer each time; true also shows progress and sends 61,
     * while false only refreshes them after a resync.
     */
    private void prepareBackupData(boolean needToSendSummary) {

        if (needToSendSummary) {
            showProgressNotification();
        }

        if (mBackupManager == null) {
            mBackupManager = new MediaIndexer(getApplicationContext());
        }
        mBackupData_total = 0;
        BackupFragment.mapBackupData = mBackupManager.getItems(); // 데이터 생성.
        //  File Communication - 삭제여부 체크가 필요한 파일 Index
        if (arrRemovedFlagIndex == null) {
            arrRemovedFlagIndex = new ArrayList<>();
        } else {
            arrRemovedFlagIndex.clear();
        }

        if(BackupFragment.arrBackupIndex == null){
            BackupFragment.arrBackupIndex = new ArrayList<>();
        } else {
            BackupFragment.arrBackupIndex.clear();
        }

        // A non-removed item counts toward the total and is queued if not completed, a removed
        // completed item waits for 62, and a removed item never completed goes nowhere. Example: A
        // plain, B completed, C removed and completed give total 2, queue [A], removed [C].
        Iterator<Integer> iterator = BackupFragment.mapBackupData.keySet().iterator();
        while (iterator.hasNext()) {
            int key = iterator.next();
            Logger.logError("keySet KEY: " + key);

            BackupItem item = BackupFragment.mapBackupData.get(key);
            if(!item.isRemoved()) {
                mBackupData_total++;

                // File Communication - 백업 완료 플래그가 설정되어 있지 않은 Data만 추가됨.
                if(!item.isCompleted()) {
                    BackupFragment.arrBackupIndex.add(item.getIndex());
                }
            }

            if(item.isCompleted() && item.isRemoved()) {
                arrRemovedFlagIndex.add(item.getIndex());
            }

            if(item.isRemoved()){
                Logger.logError("item.getINDEX(): " + item.getIndex());
            }
        }

        Logger.logError("item.getINDEX()  last: " + BackupFragment.arrBackupIndex.size());

        Logger.logError("ssendmessage MSG_ID_checkStatus(61)");
        if (needToSendSummary) {
            // Here mTcpManager is the connection that has just reported COMMU_CONNECT.
            mTcpManager.sendCommand(61);
        }
    }

    /**
     * SimpleDateFormat built from a pattern alone uses the device's default locale and time zone.
     */
    private static String currentTimestamp() {
        mNow = System.currentTimeMillis();
        mDate = new Date(mNow);
        return mFormat.format(mDate);
    }

    public void logEvent (String event) {

    }

    public class BackupBinder extends Binder{

    }

    /**
     * 헤더 및 데이터 규격 확인
     */
    private boolean validateResponseData(byte[] data) {

        // 16진수는 0x를 붙여준다.
        int validationStart = 0xFC;
        int validationEnd = 0xCD;
        // The end marker is expected right after a full item record, whose length is the index
        // column plus 4 and the path, name, extension, date and size columns.
        int totalSize = BackupItem.getColumnSize(BackupItem.ItemField.INDEX) + 4
                            + BackupItem.getColumnSize(BackupItem.ItemField.PATH)
                            + BackupItem.getColumnSize(BackupItem.ItemField.NAME)
                            + BackupItem.getColumnSize(BackupItem.ItemField.EXTENSION)
                            + BackupItem.getColumnSize(BackupItem.ItemField.DATE)
                            + BackupItem.getColumnSize(BackupItem.ItemField.SIZE);

        int EOP = 0;
        // A shorter record is checked at its last two bytes instead: with 10 bytes the end marker
        // is read at offset 8.
        if(data.length < totalSize){
            EOP = data.length - 2;
        } else {
            EOP = totalSize;
        }
        // Both markers are read as shorts and compared with the int values 0xFC and 0xCD.
        short vs = ByteUtils.readShort(data);
        short ve = ByteUtils.readShortAt(data, EOP);

        Logger.logError("validationStart: " + vs + "  ||  validationEnd: " + ve);
        Logger.logError("def.VALIDATION_START: " + validationStart + "  ||  def.validationEnd: " + validationEnd);
        Logger.logError("성공/실패: " + (vs == validationStart && ve == validationEnd));
        return vs == validationStart && ve == validationEnd;
    }

    /**
     * Sends one piece of the front item as message 66 and then refreshes progress; the next step
     * waits for the PC's 66 reply in the listener.
     */
    private void sendFilePiece() {

        try {

            BackupItem item = BackupFragment.mapBackupData.get(BackupFragment.arrBackupIndex.get(0));

            // Null means the front item has no pieces loaded yet, either at first send or after
            // removeSentItem.
            if (BackupFragment.arrPieceOfData == null) {
                BackupFragment.arrPieceOfData = item.loadPieces();
                if (BackupFragment.arrPieceOfData != null) {
                    BackupFragment.mFilePieceSize = BackupFragment.arrPieceOfData.size();
                } else {
                    Logger.logError("나오나a: " + BackupFragment.arrPieceOfData.size());
                }
            }
            FilePiece piece = BackupFragment.arrPieceOfData.get(0);

            ArrayList<byte[]> mMessages = new ArrayList<byte[]>();
            byte[] message = null;

            // The parts added below must sum to this size, or the copy loop throws and the item is
            // skipped in the catch.
            int totalSize = BackupItem.getColumnSize(BackupItem.ItemField.TOTAL) + 4
                            + FilePiece.getFieldSize(FilePiece.PieceField.TOTAL) + 4
                            + piece.getPieceDataSize();

            // Order of parts: header marker, item index, path, name and extension at their column
            // sizes, date, size, piece size, piece index, piece data size, file position, footer
            // marker and the data.
            byte[] headerBytes = ByteUtils.shortToBytes((short) 0xFC);
            mMessages.add(headerBytes);

            byte[] indexBytes = ByteUtils.intToBytes((int) item.getIndex());
            mMessages.add(indexBytes);

            byte[] pathBytes = ByteUtils.stringToBytes((int) BackupItem.getColumnSize(BackupItem.ItemField.PATH), (String) item.getPath());
            mMessages.add(pathBytes);

            byte[] nameBytes = ByteUtils.stringToBytes((int) BackupItem.getColumnSize(BackupItem.ItemField.NAME), (String) item.getName());
            mMessages.add(nameBytes);

            byte[] extensionBytes = ByteUtils.stringToBytes((int) BackupItem.getColumnSize(BackupItem.ItemField.EXTENSION), (String) item.getExtension());
            mMessages.add(extensionBytes);

            byte[] dateBytes = ByteUtils.longToBytes((long) item.getDate());
            mMessages.add(dateBytes);

            byte[] sizeBytes = ByteUtils.longToBytes((long) item.getSize());
            mMessages.add(sizeBytes);

            int pieceSize = piece.getPieceSize();
            byte[] pieceSizeBytes = ByteUtils.intToBytes((int) pieceSize);
            mMessages.add(pieceSizeBytes);

            int getPIECE_INDEX =  piece.getPieceIndex();
            byte[] pieceIndexBytes = ByteUtils.intToBytes((int) getPIECE_INDEX);
            mMessages.add(pieceIndexBytes);

            int getPIECE_DATA_SIZE =  piece.getPieceDataSize();
            byte[] pieceDataSizeBytes = ByteUtils.intToBytes((int) getPIECE_DATA_SIZE);
            mMessages.add(pieceDataSizeBytes);

            int positionOfFile = piece.getFilePos();
            byte[] filePosBytes = ByteUtils.intToBytes((int) positionOfFile);
            mMessages.add(filePosBytes);

            byte[] footerBytes = ByteUtils.shortToBytes((short) 0xCD);
            mMessages.add(footerBytes);

            // DATA.
            byte[] source = piece.readBytes();
            // pieceDataSize bytes are copied from the piece's file position in what readBytes
            // returns; a range outside it throws and lands in the catch.
            message = new byte[getPIECE_DATA_SIZE];
            System.arraycopy(source, positionOfFile, message, 0, message.length);
            mMessages.add(message);

            byte[] result = new byte[totalSize];
            int destPos = 0;
            for(int i = 0; i < mMessages.size(); i++){
                Logger.logError("byteIndex: " + destPos);
                byte[] temp = mMessages.get(i);
                System.arraycopy(temp, 0, result, destPos, temp.length);
                destPos += temp.length;
            }

            Logger.logError("===============================================================================================");
            Logger.logError("File Communication - ConnectPC > sendWithFile > item.getINDEX(): " + item.getIndex());
            Logger.logError("File Communication - ConnectPC > sendWithFile > item.getPATH(): " + item.getPath());
            Logger.logError("File Communication - ConnectPC > sendWithFile > item.getNAME(): " + item.getName());
            Logger.logError("File Communication - ConnectPC > sendWithFile > item.getEXTENSION(): " + item.getExtension());
            Logger.logError("File Communication - ConnectPC > sendWithFile > item.getDATE(): " + item.getDate());
            Logger.logError("===============================================================================================");
            Logger.logError("File Communication - ConnectPC > sendWithFile > getPIECE_SIZE(): " + pieceSize);
            Logger.logError("File Communication - ConnectPC > sendWithFile > getPIECE_INDEX(): " + getPIECE_INDEX);
            Logger.logError("File Communication - ConnectPC > sendWithFile > getPIECE_DATA_SIZE(): " + getPIECE_DATA_SIZE);
            Logger.logError("File Communication - ConnectPC > sendWithFile > getFILE_POS(): " + positionOfFile);
            Logger.logError("File Communication - ConnectPC > sendWithFile > getFILE().length: " + getPIECE_DATA_SIZE);
            Logger.logError("File Communication - ConnectPC > sendWithFile > casting getFILE().length: " + (totalSize - 808));
            Logger.logError("===============================================================================================");
            // The value read back from the built frame only feeds the log line below.
            long pos = ByteUtils.readLong(result, 774);

            Logger.logError("date change: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(pos)));

            mTcpManager.sendData(66, result);

            updateNotification(0);

        } catch (Exception e) {
            // A failing item gets its fail count recorded, is dropped from the queue and the next
            // item is tried at once, so a run of failures nests one call per item.
            Logger.logError("eee: " + e.toString());
            if (BackupFragment.arrBackupIndex.size() > 0) {
                BackupItem item = BackupFragment.mapBackupData.get(BackupFragment.arrBackupIndex.get(0));
                mBackupManager.updateItemIndex(item.getIndex(), item.getFailCount());
                // 파일 전송 실패 처리
                removeSentItem();
            }

            // 마지막 항목이 실패한 경우도 남은 항목이 없으면 종료를 알린다.
            sendNextPieceOrEnd();
        }
    }

    /**
     * Shared by the 66 reply handler and the failure path in sendFilePiece.
     */
    private void sendNextPieceOrEnd() {
        if (BackupFragment.arrBackupIndex.size() < 1){
            mTcpManager.sendCommand(67);
        } else {
            // File Communication - 다시 전송.
            sendFilePiece();
        }
    }

    /**
     * Eight bytes: the non-removed total, then the queued count; 10 items with 3 queued send 10
     * and 3.
     */
    private void sendBackupSummary() {
        byte[] data = new byte[8];
        ByteUtils.writeInt((int) mBackupData_total, data, 0);
        ByteUtils.writeInt((int) BackupFragment.arrBackupIndex.size(), data, 4);

        Logger.logError("mBackupData_total : " + mBackupData_total + " || Fragment_Backup.arrBackupIndex.size(): " + BackupFragment.arrBackupIndex.size());
        mTcpManager.sendData(65, data);
    }

    /**
     * Nulling the pieces makes the next sendFilePiece load the new front item's pieces.
     */
    private void removeSentItem() {
        if (BackupFragment.arrBackupIndex != null && BackupFragment.arrBackupIndex.size() > 0) {
            BackupFragment.arrBackupIndex.remove(0);
        }

        BackupFragment.arrPieceOfData = null;
        BackupFragment.mFilePieceSize = 0;
    }

    /**
     * stopService leads to onDestroy, which does the cleanup and rescheduling for success and
     * failure alike.
     */
    private void stopBackupService(){
        logEvent("stopService");
        mContext.stopService(new Intent(mContext, BackupService.class));
    }
}
