/*
 * Hashing and password-format helpers.
 */
package com.norlenia.ubackup.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 字符串工具
 */
public class StringUtil {

    /**
     * MD5，32 位小写十六进制
     */
    public static String encryptByMD5(String str) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff keeps negative bytes from sign-extending, so each byte prints
                // as exactly two hex digits.
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must support MD5, so this branch is not expected; it is rethrown
            // as an unchecked exception.
            throw new IllegalStateException(e);
        }
    }

    /**
     * 密码由 6-16 位字母和数字组成
     */
    public static boolean checkPassword(String password) {
        // matches tests the whole string, so abc123! fails on the trailing mark, and null returns
        // false without throwing.
        return password != null && password.matches("[A-Za-z0-9]{6,16}");
    }
}
