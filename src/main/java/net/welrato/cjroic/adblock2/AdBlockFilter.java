/*
 * Holds a process-wide list of blocked URL fragments read from an asset file and tests URLs
 * against it. getInstance must run once with a Context. It keeps the context and starts a
 * background thread that fills the shared list. The static isBlocked and extractBaseUrl can be
 * called at any time.
 */
package net.welrato.cjroic.adblock2;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class AdBlockFilter {

    private static Context mContext = null;
    private static String FILE_NAME = "list.txt";
    /**
     * Written by the loader thread and read by isBlocked; both sides lock on this list object
     * itself.
     */
    private static List<String> winsList = new ArrayList<>();
    private static AdBlockFilter adBlock = null;

    private AdBlockFilter(Context _context) {
        mContext = _context;
        loadList();
    }

    public static String extractBaseUrl(String url) {
        if (url.substring(4, 5).equals(":")) return "http://" + url.substring(7).split("/")[0];
        else if (url.substring(4, 5).equals("s"))
            return "https://" + url.substring(8).split("/")[0];
        return null;
    }

    public static AdBlockFilter getInstance(Context _context) {
        if (adBlock == null) adBlock = new AdBlockFilter(_context);
        return adBlock;
    }

    public static boolean isBlocked(String url) {
        synchronized (winsList) {
            for (String word : winsList) {
                if (url.contains(word)) return true;
            }
        }
        return false;
    }

    // Each line of the asset list holds the blocked entry before its first space.
    private static void loadList() {
        new Thread(() -> {
            String result = null;
            AssetManager assetManager = mContext.getAssets();
            BufferedReader bufferedReader = null;
            try {
                bufferedReader = new BufferedReader(new InputStreamReader(assetManager.open(FILE_NAME)));
                while ((result = bufferedReader.readLine()) != null) {
                    String entry = result.substring(0, result.indexOf(" "));
                    synchronized (winsList) {
                        winsList.add(entry);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }
}
