/*
 * Sends form POST requests through the loopj AsyncHttpClient and reports each outcome to a
 * ResponseCallback as a success flag plus the raw response bytes. createRequest configures a fresh
 * client, starts the post and returns the client; createDefaultRequest only fixes its retry
 * settings.
 */
package app.network;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.net.SocketTimeoutException;

/**
 * 서버와 통신해서 읽어오는것에 대한 기능만 한다.
 */
public class HttpClient {
    public static abstract class ResponseCallback {
        public abstract void onResult(boolean success, byte[] response);
    }

    /**
     * Wraps a ResponseCallback so that both outcomes end in onResult. A null body is swapped for a
     * one-byte array, so callers never receive null.
     */
    private static AsyncHttpResponseHandler createCallback(final ResponseCallback callback) {
        return new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                if (binaryData == null) {
                    binaryData = new byte[1];
                }

                callback.onResult(true, binaryData);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] binaryData,
                          Throwable error) {
                if (binaryData == null) {
                    binaryData = new byte[1];
                }

                callback.onResult(false, binaryData);
            }
        };
    }

    public static AsyncHttpClient createRequest(String urlString, RequestParams rp, int retryCount, int sleep, final ResponseCallback callback) {
        // Marks socket timeouts as retryable. This is a static setting, so it applies to every
        // AsyncHttpClient in the process, not only to this one.
        AsyncHttpClient.allowRetryExceptionClass(SocketTimeoutException.class);

        AsyncHttpClient aClient = new AsyncHttpClient();
        // Allows retryCount extra attempts, waiting sleep milliseconds between them; the 70000 ms
        // below sets the connect and response timeouts.
        aClient.setMaxRetriesAndTimeout(retryCount, sleep);
        aClient.setTimeout(70000);

        aClient.post(urlString, rp, createCallback(callback));

        return aClient;
    }

    /**
     * Uses one retry after a 30000 ms pause.
     */
    public static AsyncHttpClient createDefaultRequest(String urlString, RequestParams rp, ResponseCallback callback) {
        return createRequest(urlString, rp, 1, 30000, callback);
    }
}
