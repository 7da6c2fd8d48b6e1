/*
 * Owns one TcpClient plus a HandlerThread whose ManagerHandler performs socket writes off the
 * caller's thread. connect or connectOrReset starts both. sendCommand and sendCommandWithData
 * frame a payload behind a header and post it to the handler, but only once the client's streams
 * exist. The callback receives results from the client thread, the handler thread and disconnect's
 * caller. disconnect closes the client and quits the looper.
 */
package net.welrato.cjroic.tcp;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import app.log.Logger;

import java.io.IOException;
import java.util.ArrayList;

import net.welrato.cjroic.fragment.remote_consultation.service.RemoteConsultationService;
import net.welrato.cjroic.util.ByteUtils;

public class TcpManager {
    private TcpClient mClient;
    private ManagerHandler mTcpHandler;
    private String TAG = "TCPManager";

    private String mIP = "fail";
    private int mPORT;

    private HandlerThread mThread;
    private TcpManager.Callback mListener;

    private Handler mHandler_Control_PC;

    /**
     * errorId is one of TcpClient's COMMU_ codes. data carries raw bytes only for reads that are
     * not recognised success replies, and is otherwise null.
     */
    public interface Callback {
        void onResult(int errorId, String msg, byte[] data);
    }

    private Context mContext;

    public TcpManager(Context context) {
        mContext = context;
    }

    /**
     * Header: a 4-byte identifier, the command, 0, the total length, the version, then two zero
     * shorts. The entries must add up to len (24), because request is sized from it. A 100-byte
     * payload gives a length field of 124 and a 124-byte request.
     */
    private void sendMessage(int nCommand, byte[] packet) {

        int packetSize = 0;
        if (packet != null) {
            packetSize = packet.length;
        }

        String SERVER_IDENTIFIER = "ACME";
        int ver = 0;
        int len = 24; // packet size 계산을 위해 추가

        ArrayList<byte[]> listHeader = new ArrayList<>();

        listHeader.add(ByteUtils.stringToBytes(4, SERVER_IDENTIFIER));
        listHeader.add(ByteUtils.intToBytes(nCommand)); //command
        listHeader.add(ByteUtils.intToBytes(0));
        listHeader.add(ByteUtils.intToBytes(len + packetSize));
        listHeader.add(ByteUtils.intToBytes(ver));
        listHeader.add(ByteUtils.shortToBytes((short) 0));
        listHeader.add(ByteUtils.shortToBytes((short) 0));

        byte[] request = new byte[len + packetSize];

        int nOffset = 0;

        for (int i = 0; i < listHeader.size(); i++) {
            byte[] tmpData = listHeader.get(i);
            System.arraycopy(tmpData, 0, request, nOffset, tmpData.length);
            nOffset += tmpData.length;
        }

        if (packet != null) {
            System.arraycopy(packet, 0, request, nOffset, packetSize);
        }
        Logger.logError("sendMessage >> id: " + nCommand + "\n  data size: " + packetSize + "\n new String : " + new String(request));


        // The streams are set only after TcpClient connects, and are nulled when its thread ends.
        // Until then the request is dropped with only a log and no callback.
        if (mClient != null && mClient.getNetworkWriter() != null && mClient.getNetworkReader() != null) {
            Message msg = mTcpHandler.obtainMessage();
            msg.what = TcpClient.COMMU_START_REMOTE;
            msg.obj = request;
            mTcpHandler.sendMessage(msg);
        } else {
            Logger.logErrorWithTag(TAG, "CheckCHECK: fail");
        }

        // For command 501 on API 21+, the calling thread sleeps one second, then notifies the
        // service. This happens even if the request was dropped above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            if (nCommand == 501) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                RemoteConsultationService.onCommandSent();
            }
        }

    }

    /**
     * 소켓 접속
     */
    public void connect(String ip, int portNumber, final TcpManager.Callback listener) {
        connectOrReset(ip, portNumber, false, listener);
    }

    /**
     * Reset only drops references. It does not stop the old client or HandlerThread; disconnect
     * does that.
     */
    public void connectOrReset(String ip, int portNumber, boolean isReset, final TcpManager.Callback listener) {
        if (isReset) {
            mThread = null;
            mListener = null;
            mClient = null;
            mTcpHandler = null;
        }

        mListener = listener;

        // Without a reset, a second call keeps the old client, which still reports to the listener
        // it was created with, while mListener is replaced.
        if (mClient == null) {
            try {
                // If the address is invalid, the constructor throws before assignment, so mClient
                // stays null and a later connect can retry.
                mClient = new TcpClient(ip, portNumber, mListener);
                mClient.start();
                mThread = new HandlerThread("HandlerThread");
                mThread.start();

                // getLooper blocks until the new thread's looper is ready, so mTcpHandler is
                // usable once this returns.
                Looper looper = mThread.getLooper();
                mTcpHandler = new ManagerHandler(looper);


            } catch (RuntimeException e) {
                // Uses mListener because it was assigned above.
                mListener.onResult(TcpClient.COMMU_ERROR, "Manager IP 주소나 포트번호가 잘못되었습니다... " + e, null);
                Log.e(TAG, "Manager IP 주소나 포트번호가 잘못되었습니다... " + e);
            }
        } else {
            Log.e(TAG, "client is not null");
        }
    }


    /**
     * 소켓 접속 해제
     */
    public void disconnect() {
        // mClient and mThread are not cleared, so a later connect without reset only logs. Use
        // connectOrReset with isReset true to reconnect.
        if (mClient != null) {
            mClient.disconnect();
        }
        if (mThread != null) {
            // quit discards writes still queued in the looper.
            mThread.quit();
        }
    }

    public void sendCommand(int command) {
        sendCommandWithData(command, null);
    }

    public void sendCommandWithData(int command, byte[] packet) {
        sendMessage(command, packet);
    }


    /**
     * 핸들러 Heander..
     */
    public final class ManagerHandler extends Handler {
        public ManagerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                // Expects a Character in obj. write(int) sends its low eight bits as a single
                // byte.
                case TcpClient.COMMU_START: {
                    Log.e(TAG, "CCCOMMU_START / msg.obj: " + msg.obj.toString());

                    try {
                        mClient.getNetworkWriter().write((char) msg.obj);
                        mClient.getNetworkWriter().flush();
                    } catch (IOException e2) {
                        Log.e(TAG, "에러 발생", e2);
                    }
                }
                break;

                // The only kind sendMessage posts. If the client closed since posting, the null
                // writer throws, and the error is reported as COMMU_ERROR.
                case TcpClient.COMMU_START_REMOTE: {
                    try {
                        mClient.getNetworkWriter().write((byte[]) msg.obj);
                        mClient.getNetworkWriter().flush();
                    } catch (Exception e) {
                        Log.e(TAG, "에러 발생 " + e);
                        if (mListener != null) {
                            mListener.onResult(TcpClient.COMMU_ERROR, "에러 발생 " + e, null);
                        }
                    }
                }
                break;

                // Performs the same write, but catches only IOException and only logs it.
                case TcpClient.COMMU_START_BACKUP: {
                    try {
                        mClient.getNetworkWriter().write((byte[]) msg.obj);
                        mClient.getNetworkWriter().flush();
                    } catch (IOException e2) {
                        Log.e(TAG, "에러 발생 " + e2);
                    }
                }
                break;

            }

        }
    }

}
