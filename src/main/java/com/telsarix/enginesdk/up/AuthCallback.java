package com.telsarix.enginesdk.up;

/**
 * Result of Updater.authenticate.
 */
public interface AuthCallback {
    void done(int result, AuthElement authElement, AuthResult authResult);
}
