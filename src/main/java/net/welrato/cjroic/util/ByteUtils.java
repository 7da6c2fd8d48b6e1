/*
 * Converts between Java primitives and big-endian byte sequences. Readers take a source offset;
 * writers OR bytes into a caller's array or into a new one. The pairs mirror each other, so output
 * from writeInt, longToBytes and writeShort reads back unchanged through readInt, readLong and
 * readShortAt. The remaining helpers compress a Bitmap to JPEG, read a whole file, and encode a
 * zero-padded fixed-width string that bytesToString undoes by dropping the padding.
 */
package net.welrato.cjroic.util;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import app.log.Logger;

public class ByteUtils {

    public ByteUtils() {
    }

    public static byte[] bitmapToJpegBytes(Bitmap bitmap, int quality) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Quality goes straight to Bitmap.compress, which takes 0 to 100, and the whole JPEG is
        // held in memory.
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
        return stream.toByteArray();
    }

    public static int readInt(byte[] bytes, int offset) {
        return readIntOrdered(bytes, offset, false);
    }

    // littleEndian selects the byte order; otherwise the value is read big-endian
    public static int readIntOrdered(byte[] bytes, int offset, boolean littleEndian) {
        // Each byte is masked with 255 so that a negative byte adds its unsigned value instead of
        // sign-extending into the upper bits. For example, bytes 00 00 01 02 read big-endian give
        // 258, and read little-endian give 0x02010000.
        int value = littleEndian ? (bytes[offset + 3] & 255) << 24 | (bytes[offset + 2] & 255) << 16 | (bytes[offset + 1] & 255) << 8 | bytes[offset + 0] & 255 : (bytes[offset + 0] & 255) << 24 | (bytes[offset + 1] & 255) << 16 | (bytes[offset + 2] & 255) << 8 | bytes[offset + 3] & 255;
        return value;
    }

    public static long readLong(byte[] bytes, int offset) {
        long value = 0L;

        for (int index = 0; index < 8; ++index) {
            // Shifting left by 8 before adding each masked byte makes the first byte the most
            // significant, which matches longToBytes.
            value = value << 8 | (long) (bytes[offset + index] & 255);
        }

        return value;
    }

    public static short readShort(byte[] bytes) {
        return readShortAt(bytes, 0);
    }

    public static short readShortAt(byte[] bytes, int offset) {
        short value = 0;
        value = (short) (value | bytes[offset + 0] << 8 & '\uff00');
        value = (short) (value | bytes[offset + 1] & 255);
        // The result is signed, so bytes FF FE give -2 rather than 65534.
        return value;
    }

    public static String bytesToString(byte[] bytes) {
        // Decodes with the platform default charset, then removes every NUL character, which
        // strips the zero padding written by stringToBytes.
        return new String(bytes).replace("\0", "");
    }

    public static byte[] readFileBytes(String filePath) {
        byte[] buffer = null;

        FileInputStream fis = null;
        try {
            File file = new File(filePath);
            // The buffer is sized before the file is opened, and File.length gives 0 for a missing
            // file, so that case returns an empty array rather than null.
            buffer = new byte[(int) file.length()];
            fis = new FileInputStream(file);
            fis.read(buffer);
        } catch (IOException e) {
            Logger.logError("나오나: " + e.toString());
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    Logger.logError("나오나222: " + e.toString());
                    e.printStackTrace();
                }
            }
        }
        return buffer;
    }

    public static byte[] intToBytes(int value) {
        return writeInt(value, (byte[]) null, 0);
    }

    // ORs the big-endian bytes of value into target starting at offset
    public static byte[] writeInt(int value, byte[] target, int offset) {
        if (target == null) {
            // A freshly allocated target starts at index 0, so a null target needs an offset of 0.
            target = new byte[4];
        }

        // Each byte is ORed in, so the target range must already be zero for the value to read
        // back exactly.
        target[offset] = (byte)(target[offset] | (value & -16777216) >> 24);
        target[offset + 1] = (byte)(target[offset + 1] | (value & 16711680) >> 16);
        target[offset + 2] = (byte)(target[offset + 2] | (value & '\uff00') >> 8);
        target[offset + 3] = (byte)(target[offset + 3] | value & 255);
        return target;
    }

    public static byte[] longToBytes(long value) {
        return new byte[]{(byte)((int)(value >>> 56 & 255L)), (byte)((int)(value >>> 48 & 255L)), (byte)((int)(value >>> 40 & 255L)), (byte)((int)(value >>> 32 & 255L)), (byte)((int)(value >>> 24 & 255L)), (byte)((int)(value >>> 16 & 255L)), (byte)((int)(value >>> 8 & 255L)), (byte)((int)(value >>> 0 & 255L))};
    }

    public static byte[] shortToBytes(short value) {
        return writeShort(value, (byte[])null, 0);
    }

    // ORs the big-endian bytes of value into target starting at offset
    public static byte[] writeShort(short value, byte[] target, int offset) {
        if (target == null) {
            target = new byte[2];
        }

        target[offset + 0] = (byte)(target[offset + 0] | (value & '\uff00') >>> 8);
        target[offset + 1] = (byte)(target[offset + 1] | value & 255 & 255);
        return target;
    }

    public static byte[] stringToBytes(int maxLen, String str) {
        byte[] ret = null;
        try {

            ret = new byte[maxLen];
            byte[] factor = str.getBytes();

            Logger.logError("str: " + str);
            Logger.logError("str: " + maxLen);

            // An encoding longer than maxLen makes the copy throw, and a null str fails earlier;
            // both cases land in the catch and return null.
            System.arraycopy(factor, 0, ret, 0, factor.length);

            return ret;
        } catch (Exception e) {
            return null;
        }
    }


}
