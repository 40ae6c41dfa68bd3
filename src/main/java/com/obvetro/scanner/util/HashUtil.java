package com.obvetro.scanner.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 摘要工具: 文件名与百度翻译签名都用 MD5.
 */
public final class HashUtil {

    private HashUtil() {
    }

    /**
     * Lowercase 32-digit hex MD5 of the UTF-8 bytes of text.
     * Used for cache file names and for the Baidu translate sign, which that API defines as MD5.
     */
    public static String hash(String text) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] digest = md5.digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                sb.append(Character.forDigit((b >> 4) & 0xF, 16));
                sb.append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // MD5 and UTF-8 are guaranteed on every Java and Android runtime.
            throw new IllegalStateException(e);
        }
    }

    /** Same as {@link #hash(String)}. */
    public static String hashString(String text) {
        return hash(text);
    }

    /** Same as {@link #hash(String)}. */
    public static String hashText(String text) {
        return hash(text);
    }
}
