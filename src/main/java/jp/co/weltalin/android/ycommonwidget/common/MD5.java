/*
 * Hashes a string's UTF-8 bytes with MD5 and writes the 16 digest bytes as lowercase hex, two
 * digits per byte.
 */
package jp.co.weltalin.android.ycommonwidget.common;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5ダイジェストを16進文字列で返します
 */
public class MD5 {

    /**
     * 文字列(UTF-8)のMD5ダイジェストを返します
     * @param aText 対象文字列
     * @return 32桁の16進文字列(小文字)
     */
    public static String crypt(String aText) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        byte[] digest = md.digest(aText.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            // Masking with 0xff gives 0 to 255, so -1 prints as ff, and %02x pads small values,
            // e.g. 10 prints as 0a.
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
