package common.util.hash;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1 digests (20 bytes).
 */
public class HashUtil {

    public static byte[] hash(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static byte[] hashBytes(byte[] data) {
        return hash(data);
    }

    public static byte[] hashString(String text) {
        return hash(text.getBytes(StandardCharsets.UTF_8));
    }
}
