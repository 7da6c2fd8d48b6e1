// Stand-in for the engine library "EngineManager" (native, not in the project): the file
// signature checks behind SDKVerify. A stand-in engine file ends with a line "#sig:<hex SHA-256
// of every byte before that line>". Also the small file helpers the other stand-in shadows share.
package com.telsarix.enginesdk;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.TreeMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SDKVerify.class)
public class ShadowSDKVerify {
    private static final String SIGNATURE_MARK = "#sig:";

    @Implementation
    protected static int native_getSignatureStartOffset(String path) {
        try {
            return signatureStart(Files.readAllBytes(new File(path).toPath()));
        } catch (IOException e) {
            return -1;
        }
    }

    private static int signatureStart(byte[] data) {
        int start = new String(data, StandardCharsets.ISO_8859_1).lastIndexOf("\n" + SIGNATURE_MARK);
        return start < 0 ? -1 : start + 1;
    }

    @Implementation
    protected static int native_verifyFile(String path) {
        try {
            byte[] data = Files.readAllBytes(new File(path).toPath());
            int offset = signatureStart(data);
            if (offset <= 0) {
                return -1;
            }
            String signature = new String(data, offset + SIGNATURE_MARK.length(), data.length - offset - SIGNATURE_MARK.length(),
                    StandardCharsets.ISO_8859_1).trim();
            return signature.equals(sha256(data, offset)) ? 0 : -1;
        } catch (IOException e) {
            return -1;
        }
    }

    /** Hex SHA-256 of the first length bytes. */
    private static String sha256(byte[] data, int length) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(data, 0, length);
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format(Locale.US, "%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The options published by OptionElement.Builder.build(), or null. */
    public static OptionElement currentOptions() {
        return OptionElement.INSTANCE;
    }

    /** The value of the first "key=value" line of a stand-in engine file, or null. */
    public static String readValue(File file, String key) {
        try {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                if (line.startsWith(key + "=")) {
                    return line.substring(key.length() + 1).trim();
                }
            }
        } catch (IOException ignored) {
        }
        return null;
    }

    /** Puts the version of each of dir's engine files that has one; -1 with no engine loaded. */
    public static int putVersions(File dir, TreeMap<String, String> versions, String... files) {
        if (dir == null) {
            return -1;
        }
        for (String file : files) {
            String version = readValue(new File(dir, file), "version");
            if (version != null) {
                versions.put(file, version);
            }
        }
        return 0;
    }
}
