package com.telsarix.enginesdk.scoped_storage;

/**
 * Receives the file descriptors that StorageAccessManager opens while it walks a tree. obj is an
 * int[20] of descriptors padded with -1. Returning -100 stops the current directory.
 */
public interface StorageAccessCallback {
    int onAccess(int state, Object obj);
}
