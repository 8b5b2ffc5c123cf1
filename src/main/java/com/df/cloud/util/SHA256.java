/*
 * Provides a SHA-256 hex digest of UTF-8 text, the lowercase hex encoder that MD5 also uses, and a
 * check that a new password mixes character kinds.
 */
package com.df.cloud.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-256 摘要（小写十六进制）与新密码的字符组合规则。
 */
public class SHA256 {

    public static String encrypt(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return toHex(digest.digest(text.getBytes("UTF-8")));
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 密码至少包含数字、字母、特殊符号中的两种
     */
    public static boolean validatePassword(String password) {
        int kinds = 0;
        if (password.matches(".*[0-9].*")) {
            kinds++;
        }
        if (password.matches(".*[a-zA-Z].*")) {
            kinds++;
        }
        // Any character other than an ASCII digit or letter counts as special, including spaces.
        // For example, "abc123" has 2 kinds and passes, while "abcdef" has 1 and fails.
        if (password.matches(".*[^0-9a-zA-Z].*")) {
            kinds++;
        }
        return kinds >= 2;
    }

    static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xFF maps negative bytes into 0–255, so each byte becomes exactly two
            // hex digits; -1 gives "ff".
            builder.append(String.format("%02x", b & 0xFF));
        }
        return builder.toString();
    }
}
