package com.telsarix.enginesdk.av;

/**
 * Hands files that are reached through the storage access framework to the engine of a list scan.
 */
public class FileCollector {
    private EngineManagerWrapper engineManagerWrapper;

    public FileCollector() {
    }

    void setEngineManagerWrapper(EngineManagerWrapper wrapper) {
        this.engineManagerWrapper = wrapper;
    }
}
