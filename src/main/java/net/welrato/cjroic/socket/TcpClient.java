/*
 * A thread that opens a TCP socket to one host and port, reports the connection through
 * CommuListener, and then reads replies until the peer closes, a read fails or disconnect is
 * called. PcCommunicator writes on its own thread to the buffered streams this class exposes.
 * Those streams are non-null only between a successful connect and the end of the loop. The
 * finally block reports a last event whose kind depends on running, so a session can produce
 * several events. For example, a failed connect produces two COMMU_ERROR events.
 */
package net.welrato.cjroic.socket;

import app.log.Logger;
import app.util.TextMeasureUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.HashMap;

public class TcpClient extends Thread{
    /**
     * COMMU_START and COMMU_START_BACKUP serve as Handler message codes in PcCommunicator. The
     * other codes are passed to onEvent.
     */
    public static final int COMMU_START = 0;
    public static final int COMMU_STOP = 1;
    public static final int COMMU_CLIENT_STOP = 2;
    public static final int COMMU_SERVER_STOP = 3;
    public static final int COMMU_START_BACKUP = 4;
    public static final int COMMU_SUCCEED_RETURN = 10;
    public static final int COMMU_ERROR = 11;
    public static final int COMMU_CONNECT = 30;
    public static final int COMMU_GIF_FINISH = 20;
    public static final int COMMU_TIME_OUT = 12;

    private String IP = "";
    private int PORT = -1;
    private PrintWriter socketPrintWriter;
    private BufferedOutputStream networkWriter;
    private BufferedInputStream networkReader;
    private Socket socket;
    /**
     * Set to true only once both streams exist. disconnect clears it, and the finally block uses
     * it to choose the final event.
     */
    boolean running;
    /**
     * Built either by the constructor's helper thread or by the fallback in run, whichever comes
     * first.
     */
    SocketAddress address;

    /**
     * Used as a 30-second read timeout and, divided by 1000, as a 30-second linger on close. The
     * connect call has its own 3000 ms limit.
     */
    private final int connection_timeout = 30000;
    private PcCommunicator.CommuListener mListener;
    private HashMap<String,Object> result;

    public TcpClient(String IP, int PORT, PcCommunicator.CommuListener listener) {

        // address is set on a separate thread, so it may still be unset when run() starts.
        String isi = IP;
        this.IP = IP;
        this.PORT = PORT;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Logger.logError("IPIPIPI: " + isi + " / portportp: " +PORT );

                TcpClient.this.IP = isi;
                TcpClient.this.PORT = PORT;

                address = new InetSocketAddress(isi, PORT);
            }
        }).start();

        mListener = listener;
    }

    public BufferedOutputStream getNetworkWriter() {
        return networkWriter;
    }
    public BufferedInputStream getNetworkReader() {
        return networkReader;
    }



    /**
     * Clears running before closing the socket, so the read that is blocked then throws and the
     * loop ends. COMMU_CLIENT_STOP is sent only when a socket existed. The finally block in run
     * then reports COMMU_ERROR, because running is false.
     */
    public void disconnect()
    {
        running= false;

        try {
            Socket s = this.socket;
            if(s != null)
            {
                s.close();
                this.socket = null;
                Logger.logError("접속을 중단합니다.:");

                mListener.onEvent(COMMU_CLIENT_STOP, "접속을 중단합니다.:", null);

            }
        } catch (IOException e) {
            Logger.logError("에러 발생"+e);
        }
    }

    @Override
    public void run() {
        // The constructor sets both values before start, so this single 500 ms wait happens only
        // for an empty IP or a negative port. The values are not checked again afterwards.
        if(TextMeasureUtils.isEmpty(IP) || (PORT < 0) ){
            try{
                Thread.sleep(500);
            }
            catch (InterruptedException e){
                e.printStackTrace();
                Logger.logError("eeeeeee : " + e.toString());
            }
        }
        try {
            this.socket = new Socket();
            this.socket.setSoTimeout(connection_timeout);//read() Socket Time out 설정, default = 0
            this.socket.setSoLinger(true,connection_timeout / 1000);//Socket close Time out 설정

            Logger.logError("socketAddress IP: " + IP);
            Logger.logError("socketAddress port: " + PORT);
            // Covers the case where the helper thread has not yet set the address. Both paths
            // build it from the same host and port.
            if ( address == null ){
                address = new InetSocketAddress(IP, PORT);
            }
            // A failed connect goes to the catch blocks with running still false. The loop is then
            // skipped, and the finally block adds a second COMMU_ERROR.
            this.socket.connect(address ,3000);

            Logger.logError("socketAddress IP2: " + IP);
            Logger.logError("socketAddress port2: " + PORT);

            Logger.logError("wrieter new");
            this.networkWriter = new BufferedOutputStream(this.socket.getOutputStream());

            this.networkReader = new BufferedInputStream(this.socket.getInputStream());

            // 데이터 수신 부분
            running = true;

            // Fires on this thread after the streams are set, so the listener can send right away.
            if (mListener != null) {
                mListener.onEvent(COMMU_CONNECT, "socket 연결 완료", null);
            }

        } catch ( SocketException e ) {
            e.printStackTrace();
            Logger.logError(" e): " + e.toString());

            if (mListener != null) {
                mListener.onEvent(COMMU_ERROR, e.toString(), null);
            }
        } catch ( IOException e ) {
            e.printStackTrace();
            Logger.logError(" e): " + e.toString());

            if (mListener != null) {
                mListener.onEvent(COMMU_ERROR, e.toString(), null);
            }
        }

        Logger.logError("loopp : " + running);
        try{
            while (running) {
                int size;
                try {
                    // A 15360-byte buffer is filled on each read. A reply that is larger than
                    // this, or split by TCP, arrives as several events.
                    byte[] buffer = new byte[1024*15];
                    if  ((size = this.networkReader.read(buffer)) > 0) {
                        String data = new String(buffer, 0, size, "EUC-KR");
                        // Replies containing "connection_ok" or Result:"1" are reported without
                        // raw bytes. Other text carries a copy of exactly the bytes that were
                        // read; for example, a 100-byte read gives a 100-byte array.
                        if ( data.indexOf("connection_ok") >= 0 || data.indexOf("Result:\"1\"") >= 0) {
                            Logger.logError("태크태크 message1  / : " + data);


                            mListener.onEvent(COMMU_SUCCEED_RETURN, data, null);

                            Logger.logError("성공1: " + data);
                        } else if (TextMeasureUtils.isNotEmpty(data)) {

                            byte[] resultBuffer = new byte[size];
                            System.arraycopy(buffer, 0, resultBuffer, 0, size);

                            mListener.onEvent(COMMU_SUCCEED_RETURN, data, resultBuffer);
                        } else {
                            mListener.onEvent(COMMU_ERROR, "Agent 응답: 실패", null);

                            Logger.logError("실패: " + data);
                        }

                    }
                    else {
                        // Stream closed by the peer
                        break;
                    }
                } catch ( IOException e ) {
                    e.printStackTrace();
                    Logger.logError("exception:2 " + e.toString());
                    // A timeout is recognised by the exception text and reported as
                    // COMMU_TIME_OUT. Either way the loop ends, and because running is still true,
                    // the finally block also sends COMMU_SERVER_STOP.
                    if (e.toString().contains("Read timed out")) {
                        //Timed out
                        mListener.onEvent(COMMU_TIME_OUT, e.toString(), null);

                    } else {
                        mListener.onEvent(COMMU_ERROR, e.toString(), null);
                    }
                    break;
                }
            }

        } finally {
            try {
                // Nulling the streams makes PcCommunicator's checks refuse further sends.
                if ( this.networkWriter != null ) {
                    this.networkWriter.close();
                    this.networkWriter = null;
                }
                if ( this.networkReader != null ) {
                    this.networkReader.close();
                    this.networkReader = null;
                }
                Socket s = this.socket;
                if ( s != null ) {
                    s.close();
                    this.socket = null;
                }

                // True here means the loop ended without disconnect, which is reported as a server
                // stop. False covers both a failed connect and a disconnect, and each is reported
                // as COMMU_ERROR.
                if(running){
                    running = false;
                    mListener.onEvent(COMMU_SERVER_STOP, "네트워크가 끊어졌습니다", null);

                    Logger.logError("\"네트워크가 끊어졌습니다.\" : tcp_network");

                }else{
                    mListener.onEvent(COMMU_ERROR, "연결 실패  ", null);

                    Logger.logError("에러 발생: 연결 실패");
                }
            } catch (IOException ioe ) {
                mListener.onEvent(COMMU_ERROR, "에러 발생: 소켓을 닫지 못했습니다  " + ioe, null);

                Logger.logErrorWithTag("에러 발생: 소켓을 닫지 못했습니다", ioe);
            }
        }
    }

}
