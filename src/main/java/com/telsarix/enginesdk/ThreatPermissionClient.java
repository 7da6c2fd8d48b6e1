/*
 * Posts caller-supplied data to a fixed HTTPS endpoint as a single form field named by
 * CLIENT_DATA_KEY. requestPermission runs sendPermissionData on a fresh one-thread executor and
 * waits up to REQUEST_TIMEOUT. It keeps command 45 registered in the command history while the
 * send runs. No socket factory is set, so the connection uses the platform's default trust
 * settings.
 */
package com.telsarix.enginesdk;

import android.content.Context;

import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

class ThreatPermissionClient {
    private static final int HEADER_VERSION = 1;
    private static final int HEADER_ENTRY = 7;
    private static final int PRODUCT_CODE = 4;

    private static final String IV = "threatPermission";
    private static final String TAG = "ThreatPermissionClient";
    private static final String KEY_GEN_ALGORITHM = "RSA";
    private static final String RSA_PADDING_ALG = "RSA/ECB/PKCS1Padding";
    private static final String PUBLIC_KEY_BASE64 = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCvo76N8OHVnaLGXNmczdiWfjMiWvyAPyNHe2EVBAdfGJ02MMU5R+5pUd3lFm9y9muGLspG3EPM1fNfnUgwEyIQoR5PufNPxW0gryShhupBq4yGi5vUfHahdvDOtdPEb0c2l7ZPpXKpaB0ABKln9btYvP503mJEPRsa/vfl8pBetQIDAQAB";
    private String CLIENT_DATA_KEY = "clientData";

    private static final int CONN_TIMEOUT    = 30000;//연결 제한 시간
    private static final int READ_TIMEOUT    = 30000;//수신 제한 시간
    private static final int REQUEST_TIMEOUT = 60000;//요청 제한 시간
    private static final String SERVER_URL = "https://telemetry.example/collect.jsp";

    /**
     * Used only by the worker to locate the command history path.
     */
    private Context context;
    private Future future = null;

    ThreatPermissionClient(Context context) {
        this.context = context;
    }

    /**
     * Returns -1 when opening, writing or reading throws, and 0 otherwise, including when
     * openConnection yields null and nothing is sent. The server's reply is logged but not
     * checked.
     */
    private int sendPermissionData(String data) {
        SDKLogger.normalLog(TAG, "threatPermission sendRequest function start.");

        int result = 0;

        HttpsURLConnection connection = null;
        try {
            SDKLogger.normalLog(TAG, "Threat Permission data generation success");
            connection = (HttpsURLConnection)(new URL(SERVER_URL)).openConnection();
            if (connection != null) {
                connection.setUseCaches(false);
                connection.setDoOutput(true);
                connection.setConnectTimeout(CONN_TIMEOUT);
                connection.setReadTimeout(READ_TIMEOUT);
                connection.setRequestProperty("content-type", "application/x-www-form-urlencoded");
                String tempString = SDKUtils.buildRequest(CLIENT_DATA_KEY, data);
                SDKUtils.writeStream(connection, tempString);
                String readStr = SDKUtils.readStream(connection);
                SDKLogger.normalLog(TAG, "server apply message: " + readStr);
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            SDKLogger.normalLog(TAG, "Threat Permission send request failed");
            result = -1;
        }

        return result;
    }

    /**
     * Returns the worker's code, or -1 when the wait times out, is interrupted or the task throws.
     * shutdownNow interrupts a worker still running after a timeout, and future is cleared on
     * every path.
     */
    int requestPermission(final String data) {
        int result = 0;
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            future = executor.submit(new Callable<Integer>() {
                @Override
                public Integer call() {
                    int result;
                    SDKCommandManager.CommandInfo commandInfo = SDKCommandManager.createCommand(45, AntiVirus.getCommandHistoryPath(context));
                    result = sendPermissionData(data);
                    SDKCommandManager.deleteCommand(commandInfo);

                    return result;
                }
            });

            // The 60-second wait equals the connect limit plus the read limit of the single
            // attempt.
            result = (int)((Integer)future.get(REQUEST_TIMEOUT, TimeUnit.MILLISECONDS));
        } catch (Exception es) {
            es.printStackTrace();
            result = -1;
        } finally {
            executor.shutdownNow();
            future = null;
        }

        return result;
    }
}
