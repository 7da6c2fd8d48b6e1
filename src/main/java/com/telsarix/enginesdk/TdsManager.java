/*
 * Holds the TDS settings for the running package and decides whether this device takes part.
 * initialize builds the single instance. Its constructor refreshes tds.ini and its certificate
 * from the assets when the assets are newer, then loadConfig verifies both files and reads the
 * package's activation flag and a ratio from 0 to 1000. updateAvailability turns the ratio into
 * the flag that isAvailable reports. reload repeats both steps, and release clears the state and
 * the instance.
 */
package com.telsarix.enginesdk;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.InvalidPropertiesFormatException;
import java.util.Properties;

class TdsManager {
    private static final String TAG = "TDSManager";

    private static final String TDS_ASSET_PATH = "telsarix/engine/tds.ini";
    private static final String TDS_CERT_FILE_ASSET = "telsarix/engine/tdscer";
    private static final String RATIO_KEY = "ratio";
    private static final String ACTIVATION_KEY = "activation";
    private static final int DEFAULT_RATIO = 1000;
    private static final boolean DEFAULT_ACTIVATION = true; // 패키지명이 TDS.ini 에 정의 되어 있지 않을 경우 true 로 설정 해서 TDS 기능 동작하도록 한다.
    private static final int ACTIVATION_VALUE_ON = 1;

    private static final String TDS_FILE = "tds.ini";
    private static final String TDS_CERT_FILE = "tdscer";

    private String tdsPath;
    private String tdsCertPath;
    private int ratio = 0;
    private boolean activation = false;
    private boolean availability = false;

    private IniParser iniParser = new IniParser();
    private SDKVerify verifier = new SDKVerify();
    /**
     * Set in initialize before the constructor runs, because loadConfig finds the package's
     * section by this name.
     */
    private static String PACKAGE_NAME;

    // Initialization Release pattern start
    private static volatile TdsManager INSTANCE = null;

    /**
     * The paths must be set before copying, and copying must finish before loadConfig verifies the
     * files. On any failure the state is cleared and the error rethrown, so initialize stores no
     * instance.
     */
    private TdsManager(Context context) throws SDKVerify.IntegrityException, IOException {
        try {
            tdsPath = SDKContext.getWorkingDirectory(context) + TDS_FILE;
            tdsCertPath = SDKContext.getWorkingDirectory(context) + TDS_CERT_FILE;
            copyAssetsIfNeeded(context);
            loadConfig();
        } catch (Throwable throwable) {
            SDKLogger.normalLog(TAG, "tds.ini error, " + throwable.toString());
            resetState();
            throw throwable;
        }
    }

    private void resetState() {
        verifier = null;
        iniParser = null;
        ratio = 0;
        activation = false;
        tdsPath = null;
        availability = false;
    }

    static TdsManager getInstance() {
        return INSTANCE;
    }

    /**
     * Uses double-checked locking; INSTANCE is volatile, so no thread sees a partly built object.
     * A failed construction leaves INSTANCE null, so a later call tries again.
     */
    static void initialize(SDKContext context) throws SDKVerify.IntegrityException, IOException {
        if (context == null) {
            throw new IllegalArgumentException("context cannot be null");
        } else {
            if (INSTANCE == null) {
                synchronized (TdsManager.class) {
                    if (INSTANCE == null) {
                        Context realContext = context.getBaseContext();
                        PACKAGE_NAME = realContext.getPackageName();
                        INSTANCE = new TdsManager(realContext);
                    }
                }
            }
        }
    }

    /**
     * Fails when verification fails or the signature offset is not positive, then passes the
     * parser the path and that offset. In a package section, activation is on only for 1. When it
     * is on, ratio must lie in 0..1000, so 1500 throws; when it is off, ratio is 0. With no
     * section, activation is true and ratio is 1000.
     */
    private synchronized void loadConfig() throws SDKVerify.IntegrityException, IOException {
        if (!verifier.verifyFiles(new String[]{tdsPath, tdsCertPath})) {
            throw new SDKVerify.IntegrityException("tds.ini integrity check has failed.");
        }
        int signatureOffset = verifier.getSignatureStartOffset(tdsPath);
        if (signatureOffset <= 0) {
            throw new SDKVerify.IntegrityException("cannot find signature tds.ini or empty contents.");
        }
        HashMap<String, Properties> iniData = iniParser.parseFile(tdsPath, signatureOffset);
        if (iniData == null) {
            throw new InvalidPropertiesFormatException("Invalid tds.ini data format.");
        }
        if (iniData.containsKey(PACKAGE_NAME)) {
            Properties prop = iniData.get(PACKAGE_NAME);
            // A missing activation key or a non-numeric value makes this line throw.
            activation = (Integer.parseInt((prop.getProperty(ACTIVATION_KEY)).trim()) == ACTIVATION_VALUE_ON);
            if (activation) {
                ratio = Integer.parseInt(prop.getProperty(RATIO_KEY));
                if (ratio < 0 || ratio > DEFAULT_RATIO) {
                    ratio = 0;
                    throw new InvalidPropertiesFormatException("Invalid tds.ini - Invalid ratio value.");
                }
            } else {
                ratio = 0;
            }
        } else {
            activation = DEFAULT_ACTIVATION;
            ratio = DEFAULT_RATIO;
        }
    }

    /**
     * A missing copy has lastModified 0, so it is replaced whenever the asset reports a positive
     * time; an existing copy is kept unless the asset is newer.
     */
    private void copyAssetsIfNeeded(Context context) throws IOException {
        File saved = new File(tdsPath);
        long lastModified = saved.lastModified();
        long assetModified = EngineMetaReader.getLastModifiedTime(TDS_ASSET_PATH);
        if (assetModified > lastModified) {
            saved.delete();
            if (SDKUtils.copyFromAsset(context, TDS_ASSET_PATH, tdsPath, assetModified) != 0) {
                throw new IOException("Cannot copy tds.ini from assets.");
            }
        }

        saved = new File(tdsCertPath);
        lastModified = saved.lastModified();
        assetModified = EngineMetaReader.getLastModifiedTime(TDS_CERT_FILE_ASSET);
        if (assetModified > lastModified) {
            saved.delete();
            if (SDKUtils.copyFromAsset(context, TDS_CERT_FILE_ASSET, tdsCertPath, assetModified) != 0) {
                throw new IOException("Cannot copy tdscer from assets.");
            }
        }
    }

    void updateAvailability() {
        try {
            // Ratio is out of 1000: 1000 always enables and 0 always disables without reading the
            // device id. An inactive package has ratio 0, so it lands here.
            if (ratio == 1000) {
                availability = true;
                return;
            }
            if (ratio == 0) {
                availability = false;
                return;
            }
            long now = System.currentTimeMillis();
            String androidId = MetadataManager.getString(MetadataManager.ID.METADATA_ID_ANDROID_ID);
            if (androidId == null) {
                availability = false;
                return;
            }
            // pick a bucket in [0, 1000) from the device id and the current time
            long adopterId = Math.abs((now + (new BigInteger(androidId.substring(2), 16)).longValue()) % 1000);
            if (adopterId < this.ratio) {
                SDKLogger.normalLog(TAG, "TDS Adopter percentage: " + this.ratio + ", adopter id: " + adopterId);
                availability = true;
            } else {
                availability = false;
            }
        } catch (Throwable e) {
            SDKLogger.normalLog(TAG, "Failed to TDS Availability function, Throwable: " + e.toString());
            throw e;
        }
    }


    void release() {
        // Takes the same class lock as initialize, so clearing cannot interleave with building a
        // new instance.
        synchronized (TdsManager.class) {
            resetState();
            INSTANCE = null;
        }
    }

    boolean isAvailable() {
        return availability;
    }

    int reload() {
        // Returns 0 or -1; when loadConfig fails, availability keeps its previous value.
        int result = 0;
        try {
            loadConfig();
            updateAvailability();
        } catch (Throwable throwable) {
            result = -1;
        }
        return result;
    }
}
