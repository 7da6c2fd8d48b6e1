package com.telsarix.enginesdk.up;

import java.io.File;

/**
 * Authentication settings. Built through Builder, which checks license number, profile path and
 * timeout.
 */
public class AuthElement {
    /** Field represents the authentication number key value that is required in authentication. */
    protected String licenseNum;

    /** Writable directory path field for the authentication information. */
    protected String profileDirPath;

    /** abi name value */
    protected String abi = EngineManagerWrapper.getCurrentABI();

    /** Timeout value, must not be negative. */
    protected long timeOutValue;

    /** Country code (default 82). */
    protected int countryCode;
    /**
     * Used when setCountryCode() is never called; no range check is applied.
     */
    private static final int DEFAULT_COUNTRY_CODE  = 82;

    AuthElement() {
    }

    private AuthElement(Builder builder) {
        this.licenseNum = builder.licenseNum;
        this.profileDirPath = builder.profileDirPath;
        this.timeOutValue = builder.timeOutValue;
        this.countryCode = builder.countryCode;
    }

    public int getCountryCode() {
        return countryCode;
    }

    public String getLicenseNum() {
        return licenseNum;
    }

    public String getProfileDirPath() {
        return profileDirPath;
    }

    public long getTimeOutValue() {
        return timeOutValue;
    }

    /**
     * AuthElement Builder class.
     */
    public static class Builder {
        // initializing with default values
        String licenseNum = null;
        String profileDirPath = null;
        /**
         * Zero is accepted; only negative values are rejected in build().
         */
        long timeOutValue = 0;
        int countryCode = DEFAULT_COUNTRY_CODE;

        /**
         * @return AuthElement object instance
         * @throws IllegalArgumentException error by any of the member does not meet its constraints.
         */
        public AuthElement build() {
            if(licenseNum == null) {
                throw new IllegalArgumentException("Invalid licenseNum");
            }

            if(profileDirPath == null) {
                throw new IllegalArgumentException("Invalid profileDirPath");
            }

            if(timeOutValue < 0) {
                throw new IllegalArgumentException("Invalid timeOutValue");
            }

            // File.canWrite() is also false for a path that does not exist, so the directory must
            // already exist.
            if(new File(profileDirPath).canWrite() == false) {
                throw new IllegalArgumentException("Invalid profileDirPath(do not access \"" + profileDirPath + "\")");
            }

            return new AuthElement(this);
        }

        public Builder setCountryCode(int countryCode) {
            this.countryCode = countryCode;
            return this;
        }

        public Builder setLicenseNum(String licenseNum) {
            this.licenseNum = licenseNum;
            return this;
        }

        public Builder setProfileDirPath(String profileDirPath) {
            this.profileDirPath = profileDirPath;
            return this;
        }

        public Builder setTimeOutValue(long timeOutValue) {
            this.timeOutValue = timeOutValue;
            return this;
        }
    }
}
