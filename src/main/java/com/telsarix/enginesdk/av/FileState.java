package com.telsarix.enginesdk.av;

/**
 * State of one file in a scan, built by the engine through the Builder.
 */
public interface FileState {
    interface Builder {
        Builder setPath(String path);

        Builder setDepth(int depth);

        Builder setFileType(int fileType);

        Builder setScanResult(int scanResult);

        Builder setTaskResult(int taskResult);

        FileState build();
    }
}
