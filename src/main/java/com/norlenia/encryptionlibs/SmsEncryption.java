package com.norlenia.encryptionlibs;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;

/**
 * 短信备份加密，格式与 ContactEncryption 相同 (短信恢复用 ContactEncryption.decrypt 读取)。
 */
public class SmsEncryption {

    /**
     * 不抛受检异常：调用方在 onPostExecute 中直接调用，写入失败时返回 false。未读到短信(无权限)时
     * file、xml 为 null，此时不写任何东西。
     */
    public static boolean encrypt(File file, StringWriter xml, String key) {
        if (file == null || xml == null) {
            return true;
        }
        try {
            ContactEncryption.encrypt(file, xml, key);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
