package com.telsarix.enginesdk;

import android.content.Context;
import android.os.Build;

/**
 * Operating system facts handed to the engine: the release split into major.minor.patch, the API
 * level, the model and the device id.
 */
class DeviceInfo {
    static int majorVersion = -17;
    static int minorVersion = -17;
    static int patchVersion = -17;
    static int fallbackSdkVersion = -17;
    static String model;
    static String androidId;

    /**
     * Missing parts of the release count as 0 ("15" is 15.0.0). androidId is left for
     * MetadataManager to read from the settings.
     */
    static synchronized void initDeviceId(Context context, String acmVersion) {
        String[] parts = String.valueOf(Build.VERSION.RELEASE).split("\\.");
        int[] numbers = new int[3];
        for (int i = 0; i < numbers.length && i < parts.length; i++) {
            try {
                numbers[i] = Integer.parseInt(parts[i].replaceAll("[^0-9].*$", ""));
            } catch (NumberFormatException e) {
                numbers[i] = 0;
            }
        }
        majorVersion = numbers[0];
        minorVersion = numbers[1];
        patchVersion = numbers[2];
        fallbackSdkVersion = Build.VERSION.SDK_INT;
        model = Build.MODEL;
    }
}
