/*
 * Connects the device to a PC over TCP and sends it commands and backup file records. connectToPc
 * asks a web service for the PC's address when none is cached, and then startClient starts a
 * looper thread running CommuHandler and a TcpClient thread. Events flow back through
 * CommuListener. Before posting to CommuHandler, both sendCharToClient and sendBytes check three
 * things: the backup preference, the charging state and Wi‑Fi. CommuHandler then writes to the
 * client's stream on the looper thread. sendCommand, sendFile and sendData prefix a 6-byte header:
 * the command byte, 0x04 and a 4-byte payload length. disconnect drops the client and quits the
 * looper, so the next connect builds both again.
 */
package net.welrato.cjroic.socket;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import app.json.JsonUtils;
import app.log.Logger;
import app.network.ParamBuilder;
import app.network.RequestTask;
import app.util.DeviceUtils;
import app.util.PrefsUtils;

import java.io.IOException;
import java.util.ArrayList;

import net.welrato.cjroic.application.MyApplication;
import net.welrato.cjroic.backup.model.BackupItem;
import net.welrato.cjroic.custom.LoadingDialogUtils;
import net.welrato.cjroic.network.ResponseParser;
import net.welrato.cjroic.util.ByteUtils;
import net.welrato.cjroic.util.Decryptor.ParamEncoder;

public class PcCommunicator {
    private  Handler mHandler_Control_PC;
    private TcpClient mClient;
    /**
     * The value "fail" marks that no address is known. connectToPc fetches the address only in
     * that state, and a failed fetch sets it back, so the next connect asks again.
     */
    private String mIP ="fail";
    private int mPORT;
    /**
     * A new handler is created for each client start. Its looper is quit on disconnect or when the
     * start fails.
     */
    private CommuHandler mTcpHandler;
    private Context mContext;
    /**
     * Holds the listener most recently given to startClient. The send gates and CommuHandler
     * report through it.
     */
    private CommuListener mListener;

    public PcCommunicator(Context context)
    {
        mContext = context;

    }

    public interface IpListener {
        void onIpReceived(String ip, int port);
    }

    /**
     * Gives the type of the active network only when it is connected, otherwise -1. The senders
     * compare the result with TYPE_WIFI, so -1 counts as "not Wi‑Fi".
     */
    public static int getNetworkType(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            return activeNetwork.getType();
        }
        return -1;
    }
    /**
     * Posts the stored pcno with the encoded serial and Android id. On a "1" response it reads
     * client_ip and client_port from the JSON body; on any other response it uses "fail" and port
     * 0. The listener is called in both cases.
     */
    private void requestPcAddress(Context context, final IpListener listener) {
        String url = "https://api.example/api/Apps/getConnectPcInfo";

        Logger.logError("url: " + url);
        ParamBuilder builder = new ParamBuilder();
        builder.add("pcno", PrefsUtils.getString2(context, "CERTIFICATION_PCNO"));
        builder.add("serial", ParamEncoder.encode(DeviceUtils.getSerial()));
        builder.add("android_id", ParamEncoder.encode(MyApplication.getAndroidId(context)));

        builder.logParams();
        new RequestTask("POST", url, builder.getQuery(), new RequestTask.ResultListener() {
            @Override
            public void onComplete(boolean resultBoolean, int resultCode, String resultData) {

                // When the context is not an Activity, the cast throws, but the exception is only
                // logged, so the response is still handled.
                try {
                    LoadingDialogUtils.showLoading((Activity) context, false);
                }
                catch (Exception e){
                    Logger.logError("Exception handler checked");
                }
                String[] responseData = ResponseParser.parseStringResponse(resultBoolean, context, resultData, false, "");
                // parseStringResponse returns the status in element 0 and the JSON body in element
                // 1.
                if (responseData[0].equals("1")) {
                    mIP = JsonUtils.getJsonString(responseData[1], "client_ip");
                    mPORT = Integer.parseInt(JsonUtils.getJsonString(responseData[1], "client_port"));
                    Logger.logError("get IP : " + JsonUtils.getJsonString(responseData[1], "client_ip"));
                    Logger.logError("get PORT : " + JsonUtils.getJsonString(responseData[1], "client_port"));
                    Logger.logError("get IPIP : " + mIP);
                    Logger.logError("get PORTPORT : " + mPORT);
                }
                else{
                    mIP = "fail";
                    mPORT = 0;
                }
                // Also reached on failure, so connectToPc starts a client with "fail" and 0.
                listener.onIpReceived(mIP, mPORT);
            }
        }).execute();
    }

    /**
     * Creates at most one client until disconnect; until then later calls only log.
     */
    private void startClient(final String addr, final int port, final CommuListener listener) {
            // The listener is replaced even when a client already exists and no new one is made.
            mListener = listener;

            if ( mClient == null ) {
                try {
                    // A dedicated looper thread performs the socket writes in queue order, off the
                    // caller's thread. It exists before the client starts, so a connect event can
                    // already use getTcpHandler().
                    HandlerThread handlerThread = new HandlerThread("HandlerThread");
                    handlerThread.start();
                    Looper looper = handlerThread.getLooper();

                    mTcpHandler = new CommuHandler(looper);

                    mClient = new TcpClient(addr,port, mListener);
                    mClient.start();
                }
                catch ( RuntimeException e ) {
                    // Quits the looper thread started just above, so a failed start does not leave
                    // it running. The failure is reported to the listener as COMMU_ERROR.
                    if (mTcpHandler != null) {
                        mTcpHandler.getLooper().quit();
                    }
                    mListener.onEvent(TcpClient.COMMU_ERROR,"Manager IP 주소나 포트번호가 잘못되었습니다... " + e, null );
                    Logger.logError("Manager IP 주소나 포트번호가 잘못되었습니다... " + e);
                }
            }else {
                Logger.logError("client is not null");
            }
    }
    /**
     * Passing a null receiver returns the last sticky battery broadcast without registering
     * anything. The device counts as charging when the status is CHARGING or the plug is USB or
     * AC. For example, a full battery on AC reports status FULL, yet the AC plug still makes this
     * true.
     */
    public static boolean isCharging(Context context) {
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        boolean isCharging = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1) == BatteryManager.BATTERY_STATUS_CHARGING;
        int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
        boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;
        return isCharging || usbCharge || acCharge;
    }
    /**
     * The gates run in order: backup preference "Y", then charging, then Wi‑Fi. The first gate
     * that fails sends COMMU_CLIENT_STOP with its reason. If every gate passes but the client or
     * its streams are missing, the char is only logged and dropped.
     */
    private void sendCharToClient(final char msg) {
        String checkMsg = null;
        String backupEnable = PrefsUtils.getString2(mContext, "BACKUP_ENABLE");
        if(!backupEnable.equals("Y")){
            checkMsg = "모바일 백업을 off";
            mListener.onEvent(TcpClient.COMMU_CLIENT_STOP, checkMsg, null );

        }else if(!isCharging(mContext)){
            checkMsg = "충전 중이 아닙니다.";
            mListener.onEvent(TcpClient.COMMU_CLIENT_STOP, checkMsg, null );

        }else {
            boolean isWifi = getNetworkType(mContext) == ConnectivityManager.TYPE_WIFI;
            if(isWifi){
                Logger.logError("char CheckCHECK: " + (mClient==null?false:true) );
                // TcpClient sets its streams only after a successful connect and nulls them when
                // its read loop ends, so this check rejects sends before connecting and after
                // closing.
                if(mClient == null || mClient.getNetworkWriter() == null || mClient.getNetworkReader() == null) {
                    Logger.logError("char CheckCHECK: fail");
                }else{
                    Message dmsg = mTcpHandler.obtainMessage();
                    dmsg.what = TcpClient.COMMU_START;
                    dmsg.obj = msg; //시작메시지 보냄
                    mTcpHandler.sendMessage(dmsg);
                }
            }else {
                checkMsg = "와이파이가 끊어졌습니다.";
                mListener.onEvent(TcpClient.COMMU_CLIENT_STOP, checkMsg, null );
            }
        }
    }
    /**
     * Uses the same gates as sendCharToClient. The frame is posted unchanged as
     * COMMU_START_BACKUP, to be written on the looper thread.
     */
    private void sendBytes(final byte[] msg) {
        String checkMsg = null;
        String backupEnable = PrefsUtils.getString2(mContext, "BACKUP_ENABLE");
        if(!backupEnable.equals("Y")){
            checkMsg = "모바일 백업을 off";
            mListener.onEvent(TcpClient.COMMU_CLIENT_STOP, checkMsg, null );

        }else if(!isCharging(mContext)){
            checkMsg = "충전 중이 아닙니다.";
            mListener.onEvent(TcpClient.COMMU_CLIENT_STOP, checkMsg, null );

        }else {
            boolean isWifi = getNetworkType(mContext) == ConnectivityManager.TYPE_WIFI;
            if(isWifi){
                try {

                    // Logs the header and reads bytes 2 to 5 as a big-endian length; for example,
                    // 0,0,0,0x1E gives 30. An array shorter than 6 bytes throws here, but the
                    // exception is only logged and the send goes on.
                    String temp = "File Communication - Send Data : [0]: " + msg[0] + " / [1]: " + msg[1] + " / [2]: " + msg[2] + " / [3]: " + msg[3] + " / [4]: " + msg[4] + " / [5]: " + msg[5] +'\n';
                    int length = ((msg[2] & 0xFF) << 24) | ((msg[3] & 0xFF) << 16) | ((msg[4] & 0xFF) << 8) | (msg[5] & 0xFF);
                    temp += " // [data size]: " + length + " / [size]: " + msg.length;

                    Logger.logError(temp);
                } catch (Exception e) {
                    Logger.logError("File Communication - Send Data Exception: " + e.toString());
                }

                if(mClient == null || mClient.getNetworkWriter() == null || mClient.getNetworkReader() == null) {
                    Logger.logError("CheckCHECK: fail");
                }else{
                    Message dmsg = mTcpHandler.obtainMessage();
                    dmsg.what = TcpClient.COMMU_START_BACKUP;
                    dmsg.obj = msg; //시작메시지 보냄
                    mTcpHandler.sendMessage(dmsg);
                }
            }else {
                checkMsg = "와이파이가 끊어졌습니다.";
                mListener.onEvent(TcpClient.COMMU_CLIENT_STOP, checkMsg, null );
            }
        }
    }
    /**
     * Reuses the cached address unless it is "fail"; otherwise the client starts from the
     * service's callback.
     */
    public void connectToPc(Context context, final CommuListener listener) {
        if ( mIP.equals("fail") ) {
            requestPcAddress(context, new IpListener() {
                @Override
                public void onIpReceived(String ip, int port) {
                    mIP = ip;
                    mPORT = port;
                    startClient(mIP, mPORT, listener);
                }
            });
        }
        else{
            startClient(mIP, mPORT, listener);
        }
    }

    /** Ends the connection to the PC, if there is one. */
    public void disconnect() {
        // Nulling the client lets the next startClient build a new client and handler. Quitting
        // the looper discards writes that are still queued.
        if (mClient != null) {
            mClient.disconnect();
            mClient = null;
            mTcpHandler.getLooper().quit();
        }
    }

    /**
     * Null before the first client start. After a disconnect it still returns the handler whose
     * looper has quit.
     */
    public CommuHandler getTcpHandler() {
        return mTcpHandler;
    }

    public void sendChar(final char msg) {
        sendCharToClient(msg);
    }
    /**
     * Sends a header with no payload and a zero length field. Command 3 gives {3, 0x04, 0, 0, 0,
     * 0}. The cast keeps only the low 8 bits of the command, so 300 becomes 44.
     */
    public void sendCommand(int command){

        final byte[] headers = new byte[6];

        headers[0] = (byte)command;
        headers[1] = 0x04;

        ByteUtils.writeInt(0, headers, 2);

        sendBytes(headers);
    }
    public void sendFile(int command,final BackupItem item){

        int size = 0;
        // The payload length is the TOTAL column size plus 2 for each of the two short markers 252
        // and 205.
        size += BackupItem.getColumnSize(BackupItem.ItemField.TOTAL) + 2;
        size += 2;

        ArrayList<byte[]> valueList = new ArrayList<>();
        valueList.add(ByteUtils.shortToBytes((short)252));
        valueList.add(ByteUtils.intToBytes(item.getIndex()));
        valueList.add(ByteUtils.stringToBytes(BackupItem.getColumnSize(BackupItem.ItemField.PATH), item.getPath()));
        valueList.add(ByteUtils.stringToBytes(BackupItem.getColumnSize(BackupItem.ItemField.NAME), item.getName()));
        valueList.add(ByteUtils.stringToBytes(BackupItem.getColumnSize(BackupItem.ItemField.EXTENSION), item.getExtension()));
        valueList.add(ByteUtils.longToBytes(item.getDate()));
        valueList.add(ByteUtils.longToBytes(item.getSize()));
        valueList.add(ByteUtils.shortToBytes((short)205));

        byte[] msg = new byte[size];
        int offset = 0;
        // Joins the pieces end to end. If they add up to more than size, arraycopy throws; if they
        // add up to less, the tail stays zero.
        for (int i = 0; i < valueList.size(); i++) {
            byte[] value = valueList.get(i);
            System.arraycopy(value, 0, msg, offset, value.length);
            offset = offset + value.length;
        }
        final byte[] headers = new byte[6];

        headers[0] = (byte)command;
        headers[1] = 0x04;

        // The length field counts only the payload, not the 6 header bytes.
        ByteUtils.writeInt(size, headers, 2);

        final byte[] displayedData = new byte[headers.length + msg.length];
        System.arraycopy(headers, 0, displayedData, 0, headers.length);
        System.arraycopy(msg, 0, displayedData, headers.length, msg.length);

        sendBytes(displayedData);
    }

    /**
     * Frames any payload. A 10-byte msg, for example, becomes a 16-byte frame whose length field
     * is 10.
     */
    public void sendData(int command,final byte[] msg) {

        final byte[] headers = new byte[6];

        headers[0] = (byte)command;
        headers[1] = 0x04;

        ByteUtils.writeInt(msg.length, headers, 2);

        final byte[] displayedData = new byte[headers.length + msg.length];
        System.arraycopy(headers, 0, displayedData, 0, headers.length);
        System.arraycopy(msg, 0, displayedData, headers.length, msg.length);

        sendBytes(displayedData);
    }
    public interface CommuListener {
        void onEvent(int event, String reason, byte[] data);
    }
    /**
     * Runs on the HandlerThread looper and reads mClient when each message is handled. A write
     * IOException is reported as COMMU_ERROR, and other what codes are ignored.
     */
    public final class CommuHandler extends Handler {
        public CommuHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch ( msg.what ) {
                case TcpClient.COMMU_START:
                    Logger.logError("CCCOMMU_START / msg.obj: " + msg.obj.toString() ); // main 이벤트 여기서 처리
                    try {
                        // BufferedOutputStream.write(int) sends only the low byte of the char, so
                        // 'A' goes out as 0x41. The flush sends it at once instead of leaving it
                        // in the buffer.
                        mClient.getNetworkWriter().write(( char ) msg.obj );
                        mClient.getNetworkWriter().flush();
                    } catch ( IOException ioe ) {
                        Logger.logErrorWithTag("에러 발생", ioe);
                        mListener.onEvent(TcpClient.COMMU_ERROR, ioe.toString(), null );
                    }
                    break;

                case TcpClient.COMMU_START_BACKUP:

                    try {
                        // Writes the whole header and payload frame, then flushes.
                        mClient.getNetworkWriter().write(( byte[] ) msg.obj );
                        mClient.getNetworkWriter().flush();
                    } catch ( IOException ioe ) {
                        Logger.logErrorWithTag("에러 발생", ioe);
                        mListener.onEvent(TcpClient.COMMU_ERROR, ioe.toString(), null );
                    }
                    break;

            }
        }
    }

}
