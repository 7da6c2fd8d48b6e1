package net.welrato.cjroic.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * 서버와 주고받는 값의 인코딩.
 * UTF-8 문자열의 Base64 이며, '=' 는 '~' 로 적는다. 응답 본문은 decrypt, 요청 값은 ParamEncoder.encode.
 */
public class Decryptor {

    public static String decrypt(String strEncData) {
        try {
            byte[] data = Base64.decode(strEncData.trim().replace('~', '='), Base64.DEFAULT);
            return new String(data, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    public static class ParamEncoder {

        public static String encode(String value) {
            byte[] data = value.getBytes(StandardCharsets.UTF_8);
            return Base64.encodeToString(data, Base64.NO_WRAP).replace('=', '~');
        }
    }
}
