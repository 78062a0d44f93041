/*
 * Persists a list under a key with Java serialization, as one file per key named with a SaveDate_
 * prefix in the files or cache directory. Writing null deletes the file, so a later read returns
 * null exactly as if nothing had been saved. Both public methods are synchronized on the class, so
 * a read never overlaps a write from another thread. Errors are printed and swallowed rather than
 * thrown.
 */
package com.norlenia.ubackup.cache;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 按 key 把列表 (元素须可序列化) 存成文件：mode 0 在应用 files 目录 (传输列表)，mode 1 在 cache 目录 (可重新扫描的缓存)
 */
public class SaveDate {

    public static synchronized void setData(Context context, List<?> data, int mode, String key) {
        File file = getFile(context, mode, key);
        if (data == null) {
            file.delete();
            return;
        }
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(new FileOutputStream(file));
            // Copying into an ArrayList writes a concrete serializable list type whatever list the
            // caller passed; the elements themselves must still be serializable.
            out.writeObject(new ArrayList<>(data));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 没有保存过或读取失败时返回 null
     */
    @SuppressWarnings("unchecked")
    public static synchronized <T> List<T> getData(Context context, String key, int mode)
            throws IllegalAccessException, InstantiationException {
        File file = getFile(context, mode, key);
        if (!file.exists()) {
            return null;
        }
        ObjectInputStream in = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            in = new ObjectInputStream(fis);
            return (List<T>) in.readObject();
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Closing the object stream also closes fis. fis is closed directly only when the
            // ObjectInputStream constructor failed, for example on a truncated header.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static File getFile(Context context, int mode, String key) {
        // Any mode other than 1, including 0, selects the files directory.
        File dir = mode == 1 ? context.getCacheDir() : context.getFilesDir();
        return new File(dir, "SaveDate_" + key);
    }
}
