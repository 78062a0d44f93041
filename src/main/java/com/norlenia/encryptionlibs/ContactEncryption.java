/*
 * Encrypts an XML document into a backup file and decrypts such a file back into a byte stream.
 * encrypt draws a fresh random IV on each call, so the same XML and key produce different files.
 * decrypt takes the IV from the first 16 bytes and decrypts the rest with the key built by
 * AESUtils.keySpec.
 */
package com.norlenia.encryptionlibs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

/**
 * 备份文件加解密 (联系人，短信同格式)：文件 = 16 字节随机 IV + AES/CBC/PKCS5Padding(UTF-8 XML)。
 * key 的规则同 AESUtils。
 */
public class ContactEncryption {

    private static final String CBC = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    /**
     * 把 xml 的内容加密后写入 file (覆盖原内容)。
     */
    public static void encrypt(File file, StringWriter xml, String key) throws IOException {
        byte[] iv = new byte[IV_LENGTH];
        // Because the IV is new on every call, it must be stored in the file; decrypt has no other
        // way to recover it.
        new SecureRandom().nextBytes(iv);
        byte[] data;
        try {
            Cipher cipher = Cipher.getInstance(CBC);
            cipher.init(Cipher.ENCRYPT_MODE, AESUtils.keySpec(key), new IvParameterSpec(iv));
            data = cipher.doFinal(xml.toString().getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            // Cipher setup fails before the file is opened, so on this path the existing file is
            // left untouched.
            throw new IOException(e);
        }
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(iv);
            out.write(data);
        } finally {
            out.close();
        }
    }

    /**
     * 读完并关闭 in，返回解密后的 XML 字节流。key 不对时一般抛 BadPaddingException。
     */
    public static InputStream decrypt(InputStream in, String key) throws IOException, GeneralSecurityException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
        } finally {
            in.close();
        }
        // The whole file is held in memory, because the IV has to be split off the front before
        // the cipher can start.
        byte[] all = bos.toByteArray();
        Cipher cipher = Cipher.getInstance(CBC);
        // The first 16 bytes are the IV and the ciphertext follows, e.g. a 48-byte file gives a
        // 32-byte ciphertext.
        cipher.init(Cipher.DECRYPT_MODE, AESUtils.keySpec(key), new IvParameterSpec(Arrays.copyOf(all, IV_LENGTH)));
        return new ByteArrayInputStream(cipher.doFinal(all, IV_LENGTH, all.length - IV_LENGTH));
    }
}
