/*
 * Copies a list of files and folders into a destination directory. Plain files are copied straight
 * into destDir under their own name. Folders are flattened into a list of every file beneath them,
 * and that list is split into contiguous index ranges. Five background threads copy those ranges,
 * each rebuilding a file's path relative to currentPath under destDir and creating missing parent
 * folders. The threads share the static counter sum, which counts finished copies and goes back to
 * zero when it reaches the list size or a thread is interrupted.
 */
package com.norlenia.ubackup.modules.delivery;

import android.util.Log;

import com.norlenia.utillib.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class DeliveryUtil {
    /**
     * Counts files copied in the current folder copy. multiCopyDir swaps in a fresh instance on
     * each call, and every RecoveryThread updates whatever instance the field holds at that
     * moment.
     */
    static AtomicInteger sum = new AtomicInteger();

    /**
     * The array's length, five, sets how many threads a folder copy is split across. Its slots are
     * overwritten on each multiCopyDir call.
     */
    private static Thread[] workThread = new RecoveryThread[5];

    /**
     * 文件传输方法
     */
    public static void deliveryFiles(List<File> fileList, String currentPath, String destDir) {
        LogUtil.e("111","destDir:"+destDir);
        for (int i = 0; i < fileList.size(); i++) {
            // 判断准备被恢复的是文件夹还是文件
            if (fileList.get(i).isDirectory()) {
                // Folder copies run on background threads, so this loop can finish before their
                // files exist in destDir.
                multiCopyDir(fileList.get(i).getAbsolutePath(), currentPath, destDir);
            } else {
                // A plain file goes directly into destDir under its own name. No folders are
                // created here, so destDir must already exist for this copy to succeed.
                copyFile(fileList.get(i).getAbsolutePath(), destDir + "/" + fileList.get(i).getName());
            }
        }
    }

    /**
     * 多线程复制文件夹
     * <p>
     * 获取目录下面的所有文件，分给多个线程复制，每复制完成一个文件，加到数量上面
     *
     * @param srcDir 源目录
     */
    public static void multiCopyDir(String srcDir, String currentPath, String destDir) {
        File sourceDir = new File(srcDir);
        if (!sourceDir.exists()) {
            return;
        } else {//当前目录存在
            // The thread count comes from the array length, not from the number of files.
            int threadNum = workThread.length;
            if (sourceDir.isDirectory()) {
                // The recursive walk returns only files, so empty subfolders are not recreated at
                // the destination.
                List<File> fileList = getDirAllFiles(srcDir);
                int totalNum = fileList.size();
                // Starting a new counter here makes progress count only this folder's files.
                sum = new AtomicInteger();
                // Each thread gets a contiguous block of totalNum / threadNum files. For example,
                // 10 files over 5 threads split evenly into 2 each (indices 0–2, 2–4, …, 8–10).
                int taskNum = totalNum / threadNum;
                int index = 0;
                if (totalNum % threadNum == 0) {
                    for (int i = 0; i < threadNum; i++) {
                        workThread[i] = new RecoveryThread(fileList, currentPath, destDir, index, index + taskNum);
                        workThread[i].start();
                        index += taskNum;
                    }
                } else {
                    // The last thread also takes the remainder. With 12 files, taskNum is 2, so
                    // threads 0–3 copy indices 0–8 and the last copies 8–12 (Irregular = 2 + 2).
                    // With 3 files, taskNum is 0, so four threads get empty ranges and the last
                    // copies all three.
                    int Irregular = taskNum + totalNum % threadNum;
                    for (int i = 0; i < threadNum - 1; i++) {
                        workThread[i] = new RecoveryThread(fileList, currentPath, destDir, index, index + taskNum);
                        workThread[i].start();
                        index += taskNum;
                    }
                    // The threads are started but never joined, so this method returns while
                    // copying continues.
                    workThread[threadNum - 1] = new RecoveryThread(fileList, currentPath, destDir, index, index + Irregular);
                    workThread[threadNum - 1].start();
                }
            }
        }

    }

    /**
     * Returns null when srcDir does not exist and a one-element list when it is a plain file.
     * Otherwise it returns every file at any depth below srcDir, descending into folders instead
     * of listing them.
     */
    public static List<File> getDirAllFiles(String srcDir) {
        List<File> fileList = new CopyOnWriteArrayList<>();

        File file = new File(srcDir);
        if (!file.exists()) {
            fileList = null;
        } else {
            if (!file.isDirectory()) {
                fileList.add(file);
            } else {
                if (file.isDirectory()) {
                    File[] childFiles = file.listFiles();
                    for (int i = 0; i < childFiles.length; i++) {
                        if (childFiles[i].isDirectory()) {
                            fileList.addAll(getDirAllFiles(childFiles[i].getAbsolutePath()));
                        } else {
                            fileList.add(childFiles[i]);
                        }
                    }
                }
            }
        }
        return fileList;
    }

    /**
     * Copies the half-open range [index, total) of the shared file list, recreating each file's
     * path relative to currentPath under destDir.
     */
    private static class RecoveryThread extends Thread {
        private List<File> fileList;
        String currentPath;
        String destDir;
        int index;
        int total;
        File file;

        public RecoveryThread(List<File> fileList, String currentPath, String destDir, int index, int total) {
            this.fileList = fileList;
            this.currentPath = currentPath;
            this.destDir = destDir;
            this.index = index;
            this.total = total;
        }

        @Override
        public void run() {
            for (int i = index; i < total; i++) {
                // interrupted() clears the flag while checking it. An interrupt stops this thread
                // and zeroes the shared counter.
                if (interrupted()) {
                    sum.set(0);
                    break;
                }
                String filePath = getRealNewPath(fileList.get(i).getPath(), currentPath, destDir);
                file = new File(filePath);
                // The parent folders must exist before FileOutputStream can create the file.
                if (!file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }
                copyFile(fileList.get(i).getPath(), filePath);
                sum.incrementAndGet();
                // When the count reaches the full list size, meaning every thread's range is done,
                // the counter is reset for the next run.
                if (sum.get() == (fileList.size())) {
                    sum.set(0);
                }
            }
        }
    }

    /**
     * 获取真实地址，其中截取了恢复后的路径地址
     */
    public static String getRealNewPath(String filePath, String currentPath, String newPath) {
        Log.d("111", "getRealNewPath filePath: " + filePath);
        Log.d("111", "getRealNewPath currentPath: " + currentPath);
        // Keeps everything after the first occurrence of currentPath. For example, filePath
        // /a/b/c.txt, currentPath /a/ and newPath /d give index 3, suffix b/c.txt and the result
        // /d/b/c.txt.
        int index = filePath.indexOf(currentPath) + currentPath.length();
        return newPath + File.separator + filePath.substring(index, filePath.length());
    }

    /**
     * Streams the source into the destination in 1 KB chunks, creating or truncating the
     * destination. Returns true only if the whole copy finished. Any exception is swallowed and
     * yields false.
     */
    public static boolean copyFile(String srcFile, String destFile){
        boolean flag = false;
        try (InputStream is = new FileInputStream(srcFile);
             OutputStream os = new FileOutputStream(destFile)) {
            byte[] buff = new byte[1024];

            // 保存到文件夹里面
            int len;
            while ((len = is.read(buff)) > 0) {
                os.write(buff, 0, len);
            }
            is.close();
            os.close();
            flag = true;
        } catch (Exception e) {
        }
        return flag;
    }
}
