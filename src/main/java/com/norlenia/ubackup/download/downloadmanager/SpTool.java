/*
 * Stores a whole map as one Base64 string under a key in a private SharedPreferences file. Java
 * serialization lets values come back with their original types, so keys and values must be
 * serializable.
 */
package com.norlenia.ubackup.download.downloadmanager;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;

/**
 * 把 Map 以 Java 序列化 (Base64) 存入 SharedPreferences, 读出时保留值的类型
 */
public class SpTool {
    private static final String SP_NAME = "ubackup";

    /**
     * 没有保存过或读取失败时返回 null
     */
    @SuppressWarnings("unchecked")
    public static <V> Map<String, V> getMap(Context context, String key) {
        String value = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).getString(key, null);
        if (value == null) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(value, Base64.DEFAULT)))) {
            // The cast is unchecked, so a stored map with other value types fails only where the
            // caller reads a value.
            return (Map<String, V>) in.readObject();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void putMap(Context context, String key, Map<String, ?> map) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(map);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // Reached only after serialization succeeded, so a failed write leaves the previous value
        // in place; apply saves asynchronously.
        context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit()
                .putString(key, Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT)).apply();
    }
}
