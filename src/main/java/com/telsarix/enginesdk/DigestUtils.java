/*
 * Computes a lowercase hex digest of a file's contents for a named MessageDigest algorithm. The
 * file is streamed in 1024-byte chunks and each byte becomes two hex digits, so MD5 yields 32
 * characters and SHA-256 yields 64. A missing file returns null, but getInstance runs first, so an
 * unknown algorithm throws even then.
 */
package com.telsarix.enginesdk;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DigestUtils {

    private static String getFileDigest(String filePath, String type) throws IOException, NoSuchAlgorithmException {

        FileInputStream fis = null;
        try {
            File file = new File(filePath);
            MessageDigest complete = MessageDigest.getInstance(type);

            int numRead;
            byte[] buffer = new byte[1024];

            StringBuilder hexString = new StringBuilder();

            if(file.exists() == false) {
                return null;
            }

            fis = new FileInputStream(file);
            do {
                numRead = fis.read(buffer);

                if(numRead != -1) {
                    complete.update(buffer, 0, numRead);
                }

            } while(numRead != -1);

            byte[] digest = complete.digest();

            for(byte b: digest) {
                hexString.append(String.format("%02x", b));
            }

            return hexString.toString();
        } finally {
            if(fis != null) {
                fis.close();
            }
        }
    }

    public static String getFileMD5(String filePath) throws IOException, NoSuchAlgorithmException {
        return getFileDigest(filePath, "MD5");
    }

    public static String getFileSHA256(String filePath) throws IOException, NoSuchAlgorithmException {
        return getFileDigest(filePath, "SHA-256");
    }
}
