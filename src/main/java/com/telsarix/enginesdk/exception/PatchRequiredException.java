package com.telsarix.enginesdk.exception;

/**
 * Thrown when an installed engine file can no longer be used with the SDK and must be patched.
 */
public class PatchRequiredException extends Exception {
    public PatchRequiredException(String message) {
        super(message);
    }
}
