/*
 * A thread that opens a TCP socket to one host and port, tells the callback once it is connected,
 * then reads blocks of bytes, decodes them as EUC-KR and forwards each to the callback. The
 * streams are exposed so TcpManager can write from its own handler thread. disconnect sets the
 * flags and closes the socket, which makes a blocked read fail. The finally block then closes
 * everything and reports a server stop or a failed connection, depending on running and
 * bShouldFinish.
 */
package net.welrato.cjroic.tcp;

import android.util.Log;

import app.log.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;

public class TcpClient extends Thread {
    /**
     * Codes passed as errorId to Callback.onResult. TcpManager's handler also uses COMMU_START,
     * COMMU_START_BACKUP and COMMU_START_REMOTE as message kinds.
     */
    public final static int COMMU_START = 0;
    public final static int COMMU_STOP = 1;
    public final static int COMMU_CLIENT_STOP = 2;
    public final static int COMMU_SERVER_STOP = 3;
    public final static int COMMU_START_BACKUP = 4;

    public final static int COMMU_START_REMOTE = 5;

    public final static int COMMU_SUCCEED_RETURN = 10;
    public final static int COMMU_ERROR = 11;
    public final static int COMMU_TIME_OUT = 12;

    public final static int COMMU_CONNECT = 30;
    public final static int COMMU_GIF_FINISH = 20;

    private Socket socket;

    private BufferedOutputStream networkWriter;
    private BufferedInputStream networkReader;

    private String TAG = "TCPClient";
    private String IP = "";
    private int PORT = -1;

    private TcpManager.Callback mListener;
    /**
     * Read timeout in milliseconds: a read blocked for 30 s throws instead of waiting forever. The
     * same value, converted to seconds, is also passed to setSoLinger.
     */
    private final int connection_timeout = 30000;
    /**
     * Becomes true only after connect succeeds. It drives the read loop, and finally uses it to
     * tell a dropped connection from one that never opened.
     */
    boolean running;

    /**
     * Set by disconnect. run checks it under the same lock before creating the socket, so
     * disconnecting early prevents the connection. It also stops finally from reporting a failure.
     */
    private volatile boolean bShouldFinish = false;
    SocketAddress address;

    public BufferedInputStream getNetworkReader() {
        return networkReader;
    }

    public BufferedOutputStream getNetworkWriter() {
        return networkWriter;
    }

    /**
     * With a null ip the address is built later in run. An out-of-range port makes
     * InetSocketAddress throw here, which connectOrReset catches.
     */
    public TcpClient(String ip, int port, TcpManager.Callback listener){
        this.bShouldFinish = false;
        Logger.logError("IPIPIPI: " + ip + " / portportp: " + port);
        IP = ip;
        PORT = port;

        if (ip != null) {
            address = new InetSocketAddress(ip, port);
        }
        mListener = listener;

    }

    /**
     * Synchronized with socket creation in run, so the two cannot interleave. COMMU_CLIENT_STOP is
     * reported only if a socket existed. interrupt wakes run from its initial sleep.
     */
    public synchronized void disconnect() {
        running = false;
        bShouldFinish = true;

        try{
            if(socket != null) {
                socket.close();
                socket = null;
                Log.e(TAG, "접속을 중단합니다.:");
                mListener.onResult(COMMU_CLIENT_STOP, "접속을 중단합니다.:", null);
            }
        }catch(IOException e2) {
            Log.e(TAG, "에러 발생"+e2);
        }

        this.interrupt();

    }

    @Override
    public void run() {

        // Pauses half a second before connecting when this condition holds. An interrupt from
        // disconnect is logged, then the bShouldFinish check ends the thread.
        if((IP != null && IP.length() > 0) || PORT < 0) {

            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Log.e(TAG, "eeeeeee : " + e.toString());
            }

        }


        try {
            Socket s;
            synchronized (this) {
                // Returns with no callback and no finally reporting, because this try has no
                // finally.
                if (bShouldFinish) {return;}

                s = socket = new Socket();
            }
            // A read blocked for 30 s throws, and the exception text is matched below to report a
            // timeout.
            s.setSoTimeout(connection_timeout);
            // close may block for up to 30 seconds while unsent data drains.
            s.setSoLinger(true, connection_timeout / 1000);
            if (address == null) {
                address = new InetSocketAddress(IP, PORT);
            }
            // Gives up after 3000 ms. On failure the exception is only logged, running stays
            // false, the loop is skipped, and finally reports COMMU_ERROR.
            s.connect(address, 3000);

            networkWriter = new BufferedOutputStream(s.getOutputStream());
            networkReader = new BufferedInputStream(s.getInputStream());
            running = true;

            if (mListener != null) {
                mListener.onResult(COMMU_CONNECT, "socket 연결 완료", null);
            }

        } catch (SocketException e) {
            e.printStackTrace();
            Log.e(TAG, " e): " + e.toString());
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, " e): " + e.toString());
        }
        Log.e(TAG, "loopp : " + running);
        try {
            // Each read is forwarded as is. One message may arrive split across reads, or several
            // may arrive in one read.
            byte buf[] = new byte[15 * 1024];
            int len;
            while (running) {
                // read returns -1 at end of stream, which ends the loop with running still true.
                len = networkReader.read(buf );

                if (len > 0) {
                    String res = new String(buf, 0, len, "EUC-KR");
                    // Matching replies are passed without raw bytes. Any other text also carries a
                    // copy of exactly len bytes.
                    if (res.indexOf("connection_ok") >= 0 || res.indexOf("Result:\"1\"") >= 0) {
                        mListener.onResult(COMMU_SUCCEED_RETURN, res, null);
                    } else if (res.length() > 0) {

                        byte[] data = new byte[len];
                        System.arraycopy(buf, 0, data, 0, len);

                        mListener.onResult(COMMU_SUCCEED_RETURN, res, data);
                    } else {
                        mListener.onResult(COMMU_ERROR, "Agent 응답: 실패", null);
                        Log.e(TAG, "실패: " + res);
                    }
                } else {
                    // stream closed or nothing read: stop reading and clean up
                    break;
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "exception:2 " + e.toString());

            // Matches the message of the socket timeout exception. Other IOExceptions, including
            // the one caused by disconnect closing the socket, are only logged.
            if (e.toString().contains("Read timed out")) {
                mListener.onResult(COMMU_TIME_OUT, e.toString(), null);
            } else {
                Logger.logError("COMMU_ERROR");
            }
        }finally {
            try {
                if (networkWriter != null) {
                    networkWriter.close();
                    networkWriter = null;
                }

                if (networkReader != null) {
                    networkReader.close();
                    networkReader = null;
                }

                // Reads the field once so the null check and close use the same reference.
                Socket s = socket;
                if (s != null) {
                    s.close();
                    socket = null;
                }
                //1.여기서 아에 loop을 끊어버리고,

                if (running) {
                    running = false;
                    mListener.onResult(COMMU_SERVER_STOP, "네트워크가 끊어졌습니다", null);
                    Logger.logError("\"네트워크가 끊어졌습니다.\" : network");
                } else if (!bShouldFinish) {
                    mListener.onResult(COMMU_ERROR, "연결 실패  ", null);
                    Logger.logError("에러 발생: 연결 실패");
                }
            } catch (IOException e2) {
                // A failure while closing is reported as COMMU_ERROR.
                mListener.onResult(COMMU_ERROR, "에러 발생: 소켓을 닫지 못했습니다  " + e2, null);
                Logger.logError("에러 발생: 소켓을 닫지 못했습니다" + e2.toString());
            }
            catch (Exception e2) {
                mListener.onResult(COMMU_ERROR, "에러 발생: 소켓을 닫지 못했습니다  " + e2, null);
                Logger.logError("에러 발생: 소켓을 닫지 못했습니다 Exception" + e2.toString());
            }
        }


    }
}
