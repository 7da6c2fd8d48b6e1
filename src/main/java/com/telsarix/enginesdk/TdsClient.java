/*
 * Sends a form-encoded POST over HTTPS and returns an integer status, appending the reply text to
 * a caller-supplied buffer. sendRequest runs the exchange on a one-thread executor and waits at
 * most REQUEST_TIMEOUT for it. The worker holds a command record while it calls sendHttpsRequest,
 * and retries once on a non-zero code. Each attempt trusts only the certificate read from
 * tdsCertPath. buildRequest produces the body, and cancelRequest interrupts the pending worker
 * through the shared mFuture.
 */
package com.telsarix.enginesdk;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

class TdsClient {
    private static final String TAG = "TDSClient";

    /**
     * All three are milliseconds; the connect and read limits apply to each attempt, while
     * REQUEST_TIMEOUT bounds the whole wait in sendRequest, which can span two attempts.
     */
    private static final int CONN_TIMEOUT    = 30000;//연결 제한 시간
    private static final int READ_TIMEOUT    = 30000;//수신 제한 시간
    private static final int REQUEST_TIMEOUT = 30000;//요청 제한 시간

    // HTTPS로 TDS 서버에 접속 하기 위해 사용하는 인증서
    // 파일이 유실되거나 변조 될 경우 TDS 서버에 접속이 되지 않는다.
    private int sendHttpsRequest(String url, String tdsCertPath, String request, StringBuffer response) {
        // Returns 0 on success and -15 when url, request or response is null. Failures give -231
        // for a malformed URL, -4 for a socket timeout, -19 for a refused or null connection, and
        // -1 otherwise, including certificate loading errors.
        int result = 0;
        if (url != null && request != null && response != null) {
            HttpsURLConnection connection = null;
            try {
                connection = (HttpsURLConnection)(new URL(url)).openConnection();
                if (connection == null) {
                    throw new ConnectException("Cannot connect server.");
                }

                // The context is rebuilt from the file on every attempt, so a missing or
                // unparsable file throws here and the attempt returns -1.
                SSLContext sc = createSslContext("Amazon", tdsCertPath);
                connection.setSSLSocketFactory(sc.getSocketFactory());
                connection.setUseCaches(false);
                connection.setDoOutput(true);
                connection.setConnectTimeout(CONN_TIMEOUT);
                connection.setReadTimeout(READ_TIMEOUT);
                connection.setRequestProperty("content-type","application/x-www-form-urlencoded");
                SDKLogger.debugLog(TAG, "request: " + request);
                SDKUtils.writeStream(connection, request);
                String readStr = SDKUtils.readStream(connection);
                SDKLogger.debugLog(TAG, "response: " + readStr);
                // The reply is appended only after the read returns, so a failed attempt adds
                // nothing to response before the retry.
                response.append(readStr);
                SDKLogger.debugLog(TAG, "sendHttpsRequest done.");
            } catch (MalformedURLException iae) {
                result = -231;
                SDKLogger.debugLog(TAG, "sendHttpsRequest error. " + iae.toString());
            } catch (SocketTimeoutException ste) {
                result = -4;
                SDKLogger.debugLog(TAG, "sendHttpsRequest error. " + ste.toString());
            } catch (ConnectException ce) {
                result = -19;
                SDKLogger.debugLog(TAG, "sendHttpsRequest error. " + ce.toString());
            } catch (Throwable throwable) {
                result = -1;
                SDKLogger.debugLog(TAG, "sendHttpsRequest error. " + throwable.toString());
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        } else {
            result = -15;
        }
        return result;
    }

    /**
     * Builds an in-memory key store holding one X.509 certificate under the given alias and makes
     * it the only trust anchor of a TLS context. No key managers are given, so no client
     * certificate is sent. The stream is closed even when parsing fails, and every exception
     * reaches the caller.
     */
    private SSLContext createSslContext(String CA_ALIAS, String TDS_CERT_PATH) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        SSLContext result;
        InputStream caInput = null;
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            caInput = new BufferedInputStream(new FileInputStream(TDS_CERT_PATH));
            Certificate ca = cf.generateCertificate(caInput);
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // An empty load is required before entries can be added to the key store.
            keyStore.load(null, null);
            keyStore.setCertificateEntry(CA_ALIAS, ca);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);
            result = SSLContext.getInstance("TLS");
            result.init(null, tmf.getTrustManagers(), null);
        }
        finally {
            if(caInput != null) {
                caInput.close();
            }
        }
        return result;
    }

    /**
     * Joins URL-encoded key=value pairs with '&': keys {"a", "b c"} and values {"1", null} give
     * "a=1&b+c=". Null arrays, empty arrays and arrays of different lengths raise
     * IllegalArgumentException, which is logged and rethrown like any encoding error.
     */
    String buildRequest(String[] keys, String[] values) throws UnsupportedEncodingException {
        StringBuilder request = new StringBuilder();
        SDKLogger.debugLog(TAG, "buildRequest start.");
        try {
            int i;
            if (keys != null && values != null && keys.length == values.length && keys.length != 0) {
                for (i = 0; i < keys.length; ++i) {
                    request.append(URLEncoder.encode(keys[i], "UTF-8"));
                    request.append("=");
                    if (values[i] == null) {
                        request.append(URLEncoder.encode("", "UTF-8"));
                    } else {
                        request.append(URLEncoder.encode(values[i], "UTF-8"));
                    }

                    if (i < keys.length - 1) {
                        request.append("&");
                    }
                }
            } else {
                throw new IllegalArgumentException("Cannot build requests - invalid key or value.");
            }
        } catch (Throwable throwable) {
            SDKLogger.debugLog(TAG, "buildRequest error. " + throwable.toString());
            throw throwable;
        }

        return request.toString();
    }

    /**
     * Volatile because cancelRequest reads it from another thread; sendRequest sets it while it
     * waits and clears it afterwards.
     */
    private volatile Future mFuture = null;
    /**
     * Assigned by the caller; the worker passes it on to find the command history path.
     */
    Context context = null;

    /**
     * Returns 2 when the task already finished or was cancelled, and 0 otherwise, including when
     * nothing is pending. A successful cancel interrupts the worker, and the waiting sendRequest
     * returns -100.
     */
    int cancelRequest() {
        Future future = mFuture;
        if (future != null && !future.cancel(true)) {
            return 2;
        } else {
            return 0;
        }
    }
    /**
     * Returns the worker's code, or -15 when any argument, including tdsCertPath, is null. It
     * returns -4 when the task is not done within REQUEST_TIMEOUT, -100 on interruption or
     * cancellation, and -1 for other failures.
     */
    int sendRequest(final String url, final String tdsCertPath, final String request, final StringBuffer response) {
        ExecutorService executor = null;
        int result = 0;
        if (url != null && tdsCertPath != null && request != null && response != null) {
            try {
                executor = Executors.newSingleThreadExecutor();
                mFuture = executor.submit(new Callable<Integer>() {
                    @Override
                    public Integer call() {
                        int result;
                        // Command 47 is registered before the network calls and removed after the
                        // final attempt.
                        SDKCommandManager.CommandInfo commandInfo = SDKCommandManager.createCommand(47, RootChecker.getCommandHistoryPath(context));
                        result = sendHttpsRequest(url, tdsCertPath, request, response);

                        // retry once on failure
                        if (result != 0) {
                            result = sendHttpsRequest(url, tdsCertPath, request, response);
                        }
                        SDKCommandManager.deleteCommand(commandInfo);
                        return result;
                    }
                });
                result = (int)((Integer)mFuture.get(REQUEST_TIMEOUT, TimeUnit.MILLISECONDS));
            } catch (TimeoutException te) {
                te.printStackTrace();
                result = -4;
            } catch (InterruptedException|CancellationException ie){
                result = -100;
            } catch (Throwable throwable) {
                result = -1;
                SDKLogger.debugLog(TAG, "sendHttpsRequest error. " + throwable.toString());
            } finally {
                if(executor != null) {
                    // shutdown does not interrupt a running task, so after a timeout the worker
                    // keeps going until its own socket limits end it, and only then removes its
                    // command.
                    executor.shutdown();
                }
                mFuture = null;
            }
        } else {
            result = -15;
        }

        return result;
    }
}
