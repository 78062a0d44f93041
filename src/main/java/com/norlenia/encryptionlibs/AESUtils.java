/*
 * String encryption helpers built on AES. encrypt and decrypt use ECB mode with PKCS5 padding and
 * carry the ciphertext as upper-case hex. generateSecretKey turns a seed into a 16-character hex
 * key string. keySpec, toHex and fromHex are package-visible, so ContactEncryption builds its key
 * in the same way.
 */
package com.norlenia.encryptionlibs;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES 字符串加解密。key 取其 UTF-8 字节，补 0 或截断为 16 字节 (AES-128)。
 */
public class AESUtils {

    private static final String ECB = "AES/ECB/PKCS5Padding";

    /**
     * 确定性加密 (ECB)，同一明文和 key 总得到同一大写十六进制串。
     */
    public static String encrypt(String content, String key) {
        try {
            Cipher cipher = Cipher.getInstance(ECB);
            cipher.init(Cipher.ENCRYPT_MODE, keySpec(key));
            return toHex(cipher.doFinal(content.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * encrypt 的逆运算；密文不是十六进制或 key 不对时返回 null。
     */
    public static String decrypt(String hex, String key) {
        try {
            Cipher cipher = Cipher.getInstance(ECB);
            cipher.init(Cipher.DECRYPT_MODE, keySpec(key));
            return new String(cipher.doFinal(fromHex(hex)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * 由种子(补齐的密码)导出 key：SHA-256 的前 8 字节，16 位十六进制。同一种子总得到同一 key，
     * 备份和恢复才能互通。
     */
    public static String generateSecretKey(byte[] seed) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed);
            // 8 digest bytes become 16 hex characters, which keySpec then uses as exactly 16 key
            // bytes.
            return toHex(Arrays.copyOf(digest, 8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static SecretKeySpec keySpec(String key) {
        // Arrays.copyOf pads with zero bytes or truncates. For example, a 16-character hex key is
        // used as is, while a 20-byte key loses its last 4 bytes.
        return new SecretKeySpec(Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 16), "AES");
    }

    static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // %02X on a byte prints its unsigned value, so -1 gives FF and each byte always takes
            // two characters.
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    static byte[] fromHex(String hex) {
        // An odd length would leave a single digit with no partner, so it is rejected before any
        // parsing.
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("odd hex length");
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }
}
