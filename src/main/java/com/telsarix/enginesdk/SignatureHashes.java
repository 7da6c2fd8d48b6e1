package com.telsarix.enginesdk;

/**
 * SHA-1 of the signing certificate that ReportService accepts from its caller. The trusted value
 * is not part of this project, so no caller matches it and the check keeps refusing.
 */
class SignatureHashes {
    static final byte[] TRUSTED_SIGNATURE_HASH = new byte[20];
}
