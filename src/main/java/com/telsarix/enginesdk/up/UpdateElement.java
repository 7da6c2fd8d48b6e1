/*
 * Holds the options for one update run. Builder gathers the caller's settings on top of defaults,
 * and the constructor adds derived values: current ABI, the files-directory path, external-storage
 * permission and device SDK level. UpdateAsyncTask reads the element through its getters and sets
 * the live-tester and early-adopter flags through the protected setters.
 */
package com.telsarix.enginesdk.up;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;

public class UpdateElement {
    Context context;

    int countryCode;

    int networkOpt;

    String abi;

    boolean isWritableToSdcard;
    String telsarixPath;
    /**
     * Fixed to the running device's SDK level; Builder offers no way to change it.
     */
    int sdkVersion = Build.VERSION.SDK_INT;
    String clientID;
    int seOpt;

    /**
     * Field defaults apply only to the package-private no-arg constructor. The Builder path copies
     * the Builder's own values over them.
     */
    boolean useStableEngine = true;

    boolean useEarlyUpdate = false;
    boolean isEarlyAdopter = false;

    boolean isInsideLiveTester = false;

    /**
     * The value 1 keeps the default server. setUpdateServerUrl switches this to 0 together with
     * the custom URL.
     */
    int selectServer = 1;
    String updateServerUrl = null;

    UpdateElement() {
    }

    /**
     * Requires a non-null context in the builder, because getFilesDir and getPackageManager are
     * called on it here.
     */
    UpdateElement(final Builder builder) {
        this.context = builder.context;
        this.countryCode = builder.countryCode;
        this.networkOpt = builder.networkOpt;
        this.abi = EngineManagerWrapper.getCurrentABI();
        // Ends with a separator: <filesDir>/telsarix/.
        this.telsarixPath = builder.context.getFilesDir() + File.separator + "telsarix" + File.separator;
        // True only when the package holds WRITE_EXTERNAL_STORAGE at build time.
        this.isWritableToSdcard = (builder.context.getPackageManager().checkPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, this.context.getPackageName()) == PackageManager.PERMISSION_GRANTED);
        this.clientID = builder.clientID;
        this.seOpt = builder.seOpt;
        this.useStableEngine = builder.useStableEngine;
        this.useEarlyUpdate = builder.useEarlyUpdate;
        this.selectServer = builder.selectServer;
        this.updateServerUrl = builder.updateServerUrl;
    }

    protected String getAbi() {
        return this.abi;
    }

    protected String getTelsarixPath() {
        return this.telsarixPath;
    }

    public String getClientID() {
        return this.clientID;
    }

    public Context getContext() {
        return this.context;
    }

    public int getCountryCode() {
        return this.countryCode;
    }

    public int getNetworkOpt() {
        return this.networkOpt;
    }

    protected int getSDKVersion() {
        return this.sdkVersion;
    }

    public int getSEOption() {
        return this.seOpt;
    }

    public int getSelectServer() {
        return this.selectServer;
    }

    public boolean getStableEngineOption() {
        return useStableEngine;
    }

    public String getUpdateServerUrl() { return updateServerUrl; }

    public boolean isEarlyAdopterEnabled() { return this.isEarlyAdopter; }

    public boolean isEarlyUpdateEnabled() { return this.useEarlyUpdate; }

    public boolean isInsideLiveTestEnabled() { return this.isInsideLiveTester; }

    protected void setEarlyAdopter(boolean isEarlyAdopter) {
        this.isEarlyAdopter = isEarlyAdopter;
    }

    protected void setInsideLiveTester(boolean isLiveTester) {
        this.isInsideLiveTester = isLiveTester;
    }

    @Override
    public String toString() {
        // Leaves out the context, path and SDK level. It does print the client ID.
        return super.toString() + ", country code: " + this.countryCode + ", network opt: " + this.networkOpt + ", abi: " + this.abi + ", writable sd: " + this.isWritableToSdcard + ", client id: " + this.clientID + ", serial enc: " + this.seOpt + ", ILT on/off: " + this.isInsideLiveTester + ", stable opt: " + this.useStableEngine + ", early adopter opt: " + this.useEarlyUpdate + ", early adopter: " + this.isEarlyAdopter + ", select server: " + this.selectServer + ", update server url: " + this.updateServerUrl;
    }

    /**
     * Collects settings with chainable setters. Each build call creates a new UpdateElement from
     * the current values.
     */
    public static final class Builder {
        /**
         * Upper bound on the client ID length that setClientID enforces.
         */
        private static int MAX_DEVICE_IDENT_SIZE = 40;

        private Context context;

        private int countryCode;

        private int networkOpt;

        private String clientID;

        private int seOpt;

        private boolean useStableEngine;

        private boolean useEarlyUpdate;

        private int selectServer;

        private String updateServerUrl;

        /**
         * The country code is not set here and stays 0 unless setCountryCode is called.
         */
        public Builder(Context context) {
            this.networkOpt = 1;
            this.seOpt = 0;
            this.clientID = "";
            this.useStableEngine = true;
            this.useEarlyUpdate = false;
            this.selectServer = 1;
            this.updateServerUrl = null;
            this.context = context;
        }

        public UpdateElement build() {
            return new UpdateElement(this);
        }

        /**
         * Rejects null and anything longer than 40 characters. When this setter is never called,
         * the ID stays the empty string.
         */
        public Builder setClientID(String clientID) {
            if (clientID == null) {
                throw new IllegalArgumentException("clientID can not be null");
            }
            if (clientID.length() > MAX_DEVICE_IDENT_SIZE) {
                throw new IllegalArgumentException("clientID is too long");
            }
            this.clientID = clientID;
            return this;
        }

        public Builder setCountryCode(int countryCode) {
            this.countryCode = countryCode;
            return this;
        }

        public Builder setEarlyUpdateEnabled(boolean enabled) {
            this.useEarlyUpdate = enabled;
            return this;
        }

        /**
         * Default 1. With 1, UpdateAsyncTask cancels the transfer when connectivity reports status
         * 0.
         */
        public Builder setNetworkOpt(int networkOpt) {
            this.networkOpt = networkOpt;
            return this;
        }

        public Builder setSEOption(int option) {
            this.seOpt = option;
            return this;
        }

        public Builder setStableEngineUpdate(boolean val) {
            this.useStableEngine = val;
            return this;
        }

        public Builder setUpdateServerUrl(String url) {
            if (url.startsWith("http://") == false && url.startsWith("https://") == false && url.startsWith("ftp://") == false) {
                throw new IllegalArgumentException("url should start with protocol, http or https or ftp");
            }

            this.updateServerUrl = url;
            // 0 selects the custom server url
            this.selectServer = 0;

            return this;
        }
    }
}
