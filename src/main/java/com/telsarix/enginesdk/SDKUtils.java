package com.telsarix.enginesdk;

import android.content.Context;
import android.content.UriPermission;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.DocumentsContract;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

/**
 * Helpers shared by the engine modules: files and assets, streams, network state and storage.
 */
public class SDKUtils {
    private static final String RANDOM_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    public static String randomString(int length) {
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            builder.append(RANDOM_CHARS.charAt(RANDOM.nextInt(RANDOM_CHARS.length())));
        }
        return builder.toString();
    }

    public static boolean isEmptyString(String text) {
        return text == null || text.length() == 0;
    }

    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Deletes a file, or a directory with everything in it.
     */
    public static boolean delete(File file) {
        if (file == null || !file.exists()) {
            return false;
        }
        File[] children = file.isDirectory() ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return file.delete();
    }

    /**
     * Copies an asset to dest, creating its folder, and sets its modification time when mtime is
     * not 0. Returns 0 on success and -1 when the asset cannot be read or dest cannot be written.
     */
    public static int copyFromAsset(Context context, String asset, String dest, long mtime) {
        if (context == null || isEmptyString(asset) || isEmptyString(dest)) {
            throw new IllegalArgumentException("Invalid asset copy argument(s).");
        }
        InputStream in = null;
        OutputStream out = null;
        File destFile = new File(dest);
        try {
            in = context.getAssets().open(asset);
            File parent = destFile.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                return -1;
            }
            out = new FileOutputStream(destFile);
            if (!copyStream(in, out)) {
                return -1;
            }
        } catch (IOException e) {
            SDKLogger.normalLog("SDKUtils", "copyFromAsset(" + asset + ") error. " + e.toString());
            return -1;
        } finally {
            close(in);
            close(out);
        }
        if (mtime != 0 && !destFile.setLastModified(mtime)) {
            return -1;
        }
        return 0;
    }

    public static boolean copyStream(InputStream in, OutputStream out) {
        byte[] buffer = new byte[8192];
        int read;
        try {
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * -1 when no network is connected or it is neither mobile nor Wi-Fi, 0 for mobile, 1 for Wi-Fi.
     */
    public static int getConnectedNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return -1;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return 1;
        }
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            return 0;
        }
        return -1;
    }

    public static String buildRequest(String key, String value) {
        try {
            return URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void writeStream(HttpURLConnection connection, String body) throws IOException {
        OutputStream out = connection.getOutputStream();
        try {
            out.write(body.getBytes(StandardCharsets.UTF_8));
            out.flush();
        } finally {
            close(out);
        }
    }

    public static String readStream(HttpURLConnection connection) throws IOException {
        InputStream in = connection.getInputStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (!copyStream(in, out)) {
                throw new IOException("Cannot read response.");
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            close(in);
        }
    }

    public static long getAvailableInternalSize() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        return stat.getAvailableBytes();
    }

    public static long getTotalInternalSize() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        return stat.getTotalBytes();
    }

    public static long getAvailableExternalSize() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return stat.getAvailableBytes();
    }

    public static long getTotalExternalSize() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return stat.getTotalBytes();
    }

    public static String[] getDeviceSupportedABIs(Context context) {
        return Build.SUPPORTED_ABIS;
    }

    /**
     * True for the public Download directory or a path below it.
     */
    public static boolean isDownloadPath(String path) {
        if (isEmptyString(path)) {
            return false;
        }
        String download = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        String target = new File(path).getAbsolutePath();
        return target.equals(download) || target.startsWith(download + File.separator);
    }

    /**
     * True for a document or tree URI of the external storage provider inside Download.
     */
    public static boolean isDownloadDirDocumentUri(Context context, Uri uri) {
        if (uri == null || !"com.android.externalstorage.documents".equals(uri.getAuthority())) {
            return false;
        }
        String documentId = DocumentsContract.isTreeUri(uri) ? DocumentsContract.getTreeDocumentId(uri)
                : DocumentsContract.getDocumentId(uri);
        int colon = documentId.indexOf(':');
        String relative = colon < 0 ? "" : documentId.substring(colon + 1);
        return relative.equals(Environment.DIRECTORY_DOWNLOADS) || relative.startsWith(Environment.DIRECTORY_DOWNLOADS + "/");
    }

    /**
     * Scoped storage applies from API 29 unless the app still has legacy external storage.
     */
    public static boolean isScopedStorageRequired(Context context) {
        return Build.VERSION.SDK_INT >= 29 && !Environment.isExternalStorageLegacy();
    }

    /**
     * True when the app holds a persisted read permission for the URI or a tree containing it.
     */
    public static boolean checkFileUriAccessPermission(Context context, Uri uri) {
        if (uri == null) {
            return false;
        }
        String target = uri.toString();
        for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
            String granted = permission.getUri().toString();
            if (permission.isReadPermission() && (target.equals(granted) || target.startsWith(granted + "/")
                    || target.startsWith(granted + "%2F"))) {
                return true;
            }
        }
        return false;
    }
}
