package com.telsarix.enginesdk.av;

public class SendingFileProperties {

    String path;
    int fileType;

    /**
     * Leaves path null and fileType 0 without the checks build() makes.
     */
    SendingFileProperties() {}

    private SendingFileProperties(Builder builder) {
        this.path = builder.path;
        this.fileType = builder.fileType;
    }

    /**
     * Builder for {@link SendingFileProperties}
     */
    public static class Builder {
        private String path = null;
        /**
         * The -1 default makes build() fail unless setFileType is called with 0 or 1.
         */
        private int fileType = -1;

        /**
         * Default constructor for {@link Builder}
         */
        public Builder() {
        }

        /**
         * Build a {@link SendingFileProperties}
         *
         * @return {@link SendingFileProperties}
         */
        public SendingFileProperties build() {
            // Only null is rejected; an empty path passes.
            if (path == null) {
                throw new IllegalArgumentException("SendingFileProperties path cannot be null.");
            }
            // Only 0 and 1 are accepted; any other value, including the default -1, throws.
            if (fileType != 0 && fileType != 1) {
                throw new IllegalArgumentException("SendingFileProperties fileType is invalid.");
            }

            return new SendingFileProperties(this);
        }

        /**
         * Set file type
         *
         * @param fileType File type
         * @return {@link Builder} of {@link SendingFileProperties}
         */
        public Builder setFileType(int fileType) {
            this.fileType = fileType;
            return this;
        }

        /**
         * Set file path
         *
         * @param path File path
         * @return {@link Builder} of {@link SendingFileProperties}
         */
        public Builder setPath(String path) {
            this.path = path;
            return this;
        }
    }
}
