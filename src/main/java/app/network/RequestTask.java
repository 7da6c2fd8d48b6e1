package app.network;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class RequestTask extends AsyncTask<Void, Void, Void> {
    private ResultListener listener;

    public static final String REQUEST_GET = "GET";
    public static final String REQUEST_POST = "POST";

    private final String reqType;
    private final String requestUrl;
    private String paramsUrl;
    /**
     * Stays false unless a 200 or 201 response was read to the end.
     */
    private boolean bSuccess;

    private String resultText;
    /**
     * Remains 0 when the request fails before a status code arrives.
     */
    private int returnCode;

    /**
     * paramsUrl must not be null, because doInBackground calls length and endsWith on it before
     * sending.
     */
    public RequestTask(final String reqType, final String reqUrl, final String paramsUrl, final ResultListener listener) {
        this.listener = listener;

        this.reqType = reqType;
        this.requestUrl = reqUrl;
        this.paramsUrl = paramsUrl;
    }

    /**
     * Removes only one trailing "&": "a=1&b=2&" becomes "a=1&b=2", while "a=1&&" becomes "a=1&".
     */
    private static String stripTrailingAmpersand(final String str) {
        int length = str.length();

        if (str.endsWith("&")) return str.substring(0, length - 1);

        return str;
    }

    // HTTP Get request
    private void sendGet(final String requestUrl, final String paramsUrl) throws IOException {
        // The parameters are appended with no separator, so the "?" must already end requestUrl or
        // start paramsUrl.
        URL obj = new URL(requestUrl + paramsUrl);
        HttpURLConnection con = (HttpURLConnection) obj.openConnection();

        con.setRequestMethod("GET");
        con.setRequestProperty("User-Agent", "Mozilla/5.0");

        con.setDoOutput(false);
        con.setDoInput(true);
        con.setUseCaches(false);
        con.setDefaultUseCaches(false);
        con.setConnectTimeout(30000);
        con.setReadTimeout(30000);

        send(con, null);
    }

    // HTTP POST request
    private void sendPost(final String requestUrl, final String paramsUrl) throws IOException {

        // For POST the parameters travel as the request body, not in the URL.
        URL obj = new URL(requestUrl);
        HttpURLConnection con = (HttpURLConnection) obj.openConnection();

        con.setRequestMethod("POST");
        con.setRequestProperty("User-Agent", "Mozilla/5.0");
        con.setRequestProperty("Accept-Language", "en-US,en;q=0.5");

        con.setDoOutput(true);
        con.setDoInput(true);
        con.setUseCaches(false);
        con.setDefaultUseCaches(false);
        con.setConnectTimeout(30000);
        con.setReadTimeout(30000);

        send(con, paramsUrl);
    }

    private void sendSecureGet(final String requestUrl, final String paramsUrl) throws IOException {

        URL obj = new URL(requestUrl + paramsUrl);

        HttpsURLConnection con = (HttpsURLConnection) obj.openConnection();

        con.setRequestMethod("GET");
        con.setRequestProperty("User-Agent", "Mozilla/5.0");

        con.setDoOutput(false);
        con.setDoInput(true);
        con.setUseCaches(false);
        con.setDefaultUseCaches(false);
        con.setConnectTimeout(30000);
        con.setReadTimeout(30000);

        send(con, null);
    }

    // HTTP POST request
    private void sendSecurePost(final String requestUrl, final String paramsUrl) throws IOException {

        URL obj = new URL(requestUrl);
        HttpsURLConnection con = (HttpsURLConnection) obj.openConnection();

        con.setRequestMethod("POST");
        con.setRequestProperty("User-Agent", "Mozilla/5.0");
        con.setRequestProperty("Accept-Language", "en-US,en;q=0.5");

        con.setDoOutput(true);
        con.setDoInput(true);
        con.setUseCaches(false);
        con.setDefaultUseCaches(false);
        con.setConnectTimeout(30000);
        con.setReadTimeout(30000);

        send(con, paramsUrl);
    }

    /**
     * Writes the body, if there is one, then reads the answer into returnCode, bSuccess and
     * resultText. The streams are closed and the connection is let go also when this throws.
     */
    private void send(final HttpURLConnection con, final String body) throws IOException {
        BufferedReader r = null;
        try {
            if (body != null) {
                // writeBytes keeps only the low eight bits of each char, so the body must already
                // be ASCII or percent-encoded. It is written and closed before the response is read.
                try (DataOutputStream wr = new DataOutputStream(con.getOutputStream())) {
                    wr.writeBytes(body);
                    wr.flush();
                }
            }

            int responseCode = con.getResponseCode();
            returnCode = responseCode;

            // For status 400 and above HttpURLConnection throws here. By then returnCode is
            // already stored, and the exception reaches doInBackground.
            InputStream is = con.getInputStream();

            // Logs the stream object's description, not the response body.
            Log.e("TAG", is.toString());

            StringBuilder sb = new StringBuilder();
            r = new BufferedReader(new InputStreamReader(is, "UTF-8"));

            // Any other code leaves bSuccess false and resultText empty, or unset when the body
            // stream cannot be opened. Each line read gets "\n"
            // appended, so a non-empty body always ends with a newline.
            if (responseCode == 200 || responseCode == 201) {
                String line;
                while ((line = r.readLine()) != null) {
                    sb.append(line).append("\n");
                }

                bSuccess = true;
            } else {
                bSuccess = false;
            }

            // assign returned string value
            resultText = sb.toString();
        } finally {
            if (r != null) {
                try { r.close(); } catch (IOException ignored) { }
            }
            con.disconnect();
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Trimmed before dispatch, so both the GET URL and the POST body lose a single trailing
        // "&" left by a builder that ends every pair with "&".
        paramsUrl = stripTrailingAmpersand(paramsUrl);

        // The comparison is exact and case-sensitive; any value other than "GET", including
        // REQUEST_POST or "get", takes the POST path.
        boolean isGet = reqType.equals("GET");

        try {
            if (isGet) {
                if (requestUrl.contains("https://")) sendSecureGet(requestUrl, paramsUrl);
                else sendGet(requestUrl, paramsUrl);
            } else {
                if (requestUrl.contains("https://")) sendSecurePost(requestUrl, paramsUrl);
                else sendPost(requestUrl, paramsUrl);
            }
        } catch (Exception e) {
            // Failures are only printed. onPostExecute still runs and reports bSuccess false and,
            // if nothing was read, returnCode 0 and resultText null.
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void v) {
        super.onPostExecute(v);
        // Runs on the main thread after doInBackground; listener must be non-null.
        listener.onComplete(bSuccess, returnCode, resultText);
    }

    public interface ResultListener {
        void onComplete(boolean bSuccess, final int returnCode, final String resultText);
    }
}
