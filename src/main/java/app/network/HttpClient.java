package app.network;

import e.c.a.a.q;

import f.a.a.a.e_2;

import java.net.SocketTimeoutException;

/**
 * 서버와 통신해서 읽어오는것에 대한 기능만 한다.
 */
public class HttpClient {
    public static abstract class ResponseCallback {
        public abstract void onResult(boolean success, byte[] response);
    }

    private static e.c.a.a.c_2 createCallback(final ResponseCallback callback) {
        return new e.c.a.a.c_2() {
            @Override
            public void x(int statusCode, e_2[] headers, byte[] binaryData) {
                // A null body becomes a one-byte zero array, so onResult never receives null.
                // Callers can't tell a missing body from a single zero byte.
                if (binaryData == null) {
                    binaryData = new byte[1];
                }

                callback.onResult(true, binaryData);
            }

            @Override
            public void s(int statusCode, e_2[] headers, byte[] binaryData,
                          Throwable error) {
                if (binaryData == null) {
                    binaryData = new byte[1];
                }

                callback.onResult(false, binaryData);
            }
        };
    }

    public static e.c.a.a.a createRequest(String urlString, q rp, int retryCount, int sleep, final ResponseCallback callback) {
        e.c.a.a.a.c(SocketTimeoutException.class);

        e.c.a.a.a aClient = new e.c.a.a.a();
        aClient.q(retryCount, sleep);
        aClient.s(70000);

        aClient.n(urlString, rp, createCallback(callback));

        return aClient;
    }

    public static e.c.a.a.a createDefaultRequest(String urlString, q rp, ResponseCallback callback) {
        // retryCount 1, sleep 30000.
        return createRequest(urlString, rp, 1, 30000, callback);
    }
}
