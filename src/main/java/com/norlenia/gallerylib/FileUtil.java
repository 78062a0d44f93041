/*
 * Static file helpers for an Android gallery library: resolving a storage root folder, appending
 * timestamped log entries under a configurable path, writing strings and streams to files,
 * guessing a file's charset, deleting trees, copying from assets, and running multi-threaded
 * backup and restore. Backup and restore share the static workThread array and the static sum
 * counter. setThreadNum must size the array first. Then multiBackupFiles or multiCopyDir split the
 * work into contiguous index ranges, one thread each, and every thread adds to sum and reports the
 * running total through getProgress. Backup writes "<name>.bac" files led by the aesEncryption
 * bytes, restore strips that lead and the suffix, and stopThread interrupts the workers.
 */
package com.norlenia.gallerylib;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.norlenia.utillib.LogUtil;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 文件(夹)操作
 */
public class FileUtil {
    /**
     * Platform line separator, placed between each log header and its message.
     */
    public static final String NEW_LINE = System.getProperty("line.separator");
    public final static String ROOT_FILE_NAME = "Yota";
    /**
     * Null disables all four log methods until setLogPath is called. Entries go into a "log"
     * subfolder of this path, which must already exist because nothing here creates it.
     */
    private static String logPath = null;
    private static final String UTF_8 = "UTF-8";

    public static void setLogPath(String path) {
        logPath = path;
    }

    public static String getLogPath() {
        return logPath;
    }

    //----------------------------------------------获取外置SD卡路径----------------------------------------------
    /**
     * 获取外置SD卡path
     *
     * @return 外置SD卡path
     */
    public static String getRoot() {
        // Has the side effect of creating the root folder through getRootFolder.
        return getRootFolder().getAbsolutePath();
    }

    /**
     * 获取外置SD卡路径文件
     *
     * @return 外置SD卡路径文件
     */
    public static File getRootFolder() {
        // The mkdirs result is ignored, so the returned File may still not exist if creation
        // failed.
        File file = new File(getSDCardFolder(), ROOT_FILE_NAME);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    /**
     * 获取SD卡路径文件
     *
     * @return SD卡路径文件
     */
    public static File getSDCardFolder() {
        File sdDir;
        // Uses external storage only when its state equals MEDIA_MOUNTED; in every other state it
        // falls back to the data directory.
        boolean sdCardExist = Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
        if (sdCardExist) {
            sdDir = Environment.getExternalStorageDirectory();
        } else {
            sdDir = Environment.getDataDirectory();
        }
        return sdDir;
    }
    //----------------------------------------------获取外置SD卡路径----------------------------------------------

    //----------------------------------------------log----------------------------------------------
    public static void logInfo(String msg) {
        // Writes only when logPath is set and logPath/log exists. The file name carries the
        // second-resolution timestamp from formatDate, so calls within the same second append to
        // one file and later calls start a new one.
        if (validLogFile()) {
            // Unlike the other three levels, this one joins with File.separator and puts "_"
            // before the ".ilog" extension.
            File localFile = new File(logPath + File.separator + "log");
            if (!localFile.exists())
                return;
            msg = "------------------------Info:" + formatDate(System.currentTimeMillis()) + "------------------------" + NEW_LINE + msg + NEW_LINE;
            try {
                // Appends, but save writes its three lead bytes on every call, so they precede
                // each entry in the file, not just the first.
                save(msg, localFile.getAbsolutePath() + File.separator + formatDate(System.currentTimeMillis()) + "_" + ".ilog", true);
            } catch (IOException e) {
                // Failures are only printed; the caller gets no signal that the entry was lost.
                e.printStackTrace();
            }
        }
    }

    /**
     * Same flow as logInfo, writing to a "<timestamp>.elog" file.
     */
    public static void logError(String msg) {
        if (validLogFile()) {
            File localFile = new File(logPath + "/log");
            if (!localFile.exists())
                return;
            msg = "------------------------Error:" + formatDate(System.currentTimeMillis()) + "------------------------" + NEW_LINE + msg + NEW_LINE;
            try {
                save(msg, localFile.getAbsolutePath() + "/" + formatDate(System.currentTimeMillis()) + ".elog", true);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same flow as logInfo, writing to a "<timestamp>.wlog" file.
     */
    public static void logWarning(String msg) {
        if (validLogFile()) {
            File localFile = new File(logPath + "/log");
            if (!localFile.exists())
                return;
            msg = "------------------------Warning:" + formatDate(System.currentTimeMillis()) + "------------------------" + NEW_LINE + msg + NEW_LINE;
            try {
                save(msg, localFile.getAbsolutePath() + "/" + formatDate(System.currentTimeMillis()) + ".wlog", true);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same flow as logInfo, writing to a "<timestamp>.dlog" file.
     */
    public static void logDebug(String msg) {
        if (validLogFile()) {
            File localFile = new File(logPath + "/log");
            if (!localFile.exists())
                return;
            msg = "------------------------Debug:" + formatDate(System.currentTimeMillis()) + "------------------------" + NEW_LINE + msg + NEW_LINE;
            try {
                save(msg, localFile.getAbsolutePath() + "/" + formatDate(System.currentTimeMillis()) + ".dlog", true);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * 是否能够输出日志
     */
    private static boolean validLogFile() {
        // Only null is rejected; an empty or nonexistent path passes here and is then stopped by
        // the folder existence check in the callers.
        if (logPath == null) {
            return false;
        }
        return true;
    }
    /**
     * 时间转换
     *
     * @param date 传入时间
     */
    public static String formatDate(long date) {
        // Returns null only if formatting throws. A new SimpleDateFormat is built per call because
        // that class is not thread-safe, and the log methods may run on any thread.
        String res = null;
        try {
            Date dt = new Date(date);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            res = sdf.format(dt);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }
    /**
     * 在指定位置以指定编码写文件
     *
     * @param content 待写入文本内容
     * @param filePath 文件路径
     * @param append  是否使用增量方式写入(append为true，将会在文件尾部增加数据)
     */
    public static void save(String content, String filePath, boolean append) throws IOException {
        // A missing file is created but missing parent folders are not, and open failures
        // propagate to the caller as IOException.
        FileOutputStream out = new FileOutputStream(new File(filePath), append);
        try {
            // These three fixed bytes are written before the content on every call, including
            // appends, and the content follows encoded as UTF-8.
            byte[] bytes = new byte[3];
            bytes[0] = (byte) 0xEF;
            bytes[1] = (byte) 0xBB;
            bytes[2] = (byte) 0xBF;
            out.write(bytes);
            out.write(content.getBytes(UTF_8));
        } finally {
            // Closing in finally releases the stream even when a write throws.
            out.close();
        }
    }
    //----------------------------------------------log----------------------------------------------

    public static boolean writeFileFromString(final String filePath, final String content, final boolean append) {
        // A null or all-whitespace path makes getFileByPath return null, so the overload below
        // returns false.
        return writeFileFromString(getFileByPath(filePath), content, append);
    }

    /**
     * Returns false for null arguments, or when the target cannot be created, for example when the
     * path is an existing directory. FileWriter encodes with the platform default charset, not the
     * UTF-8 used by save.
     */
    public static boolean writeFileFromString(final File file, final String content, final boolean append) {
        if (file == null || content == null) return false;
        // This also creates any missing parent directories before the file itself.
        if (!createOrExistsFile(file)) return false;
        BufferedWriter bw = null;
        try {
            bw = new BufferedWriter(new FileWriter(file, append));
            bw.write(content);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (bw != null) {
                try {
                    bw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static File getFileByPath(final String filePath) {
        return isSpace(filePath) ? null : new File(filePath);
    }

    private static boolean createOrExistsFile(final String filePath) {
        return createOrExistsFile(getFileByPath(filePath));
    }

    private static boolean createOrExistsFile(final File file) {
        if (file == null) return false;
        // An existing path counts as success only when it is a regular file.
        if (file.exists()) return file.isFile();
        // getParentFile is null for a bare name with no parent, which makes createOrExistsDir
        // return false here.
        if (!createOrExistsDir(file.getParentFile())) return false;
        try {
            // createNewFile returns false if the file appeared between the exists check and this
            // call.
            return file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static boolean createOrExistsDir(final File file) {
        // Same rule as for files: an existing path must be a directory; otherwise mkdirs decides
        // the result.
        return file != null && (file.exists() ? file.isDirectory() : file.mkdirs());
    }

    private static boolean isFileExists(final File file) {
        return file != null && file.exists();
    }

    /**
     * Null, "" and strings made only of Character.isWhitespace characters all count as space. This
     * is a per-character test, whereas isBlank relies on trim, and the two can disagree on some
     * characters.
     */
    private static boolean isSpace(final String s) {
        if (s == null) return true;
        for (int i = 0, len = s.length(); i < len; ++i) {
            if (!Character.isWhitespace(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * 获得文件编码
     * filePath文件路径
     */
    public static String getCharset(String filePath) {
        // "GBK" is returned when the file is empty, cannot be opened, or matches none of the
        // checks below.
        BufferedInputStream bin = null;
        String charset = "GBK";
        byte[] first3Bytes = new byte[3];

        try {
            boolean checked = false;
            bin = new BufferedInputStream(new FileInputStream(filePath));
            // mark(3) lets the three peeked bytes be re-read by the scan after reset.
            bin.mark(3);
            // A 1- or 2-byte file fills only part of the array, and the remaining slots keep their
            // initial zero.
            int read = bin.read(first3Bytes, 0, 3);
            if (read == -1)
                return charset;
            // Each leading two- or three-byte pattern maps straight to the charset name assigned
            // in its branch, and the later scan is then skipped.
            if (first3Bytes[0] == (byte) 0xFF
                    && first3Bytes[1] == (byte) 0xFE) {
                charset = "UTF-16LE";//UTF-16LE
                checked = true;
            } else if (first3Bytes[0] == (byte) 0xFE
                    && first3Bytes[1] == (byte) 0xFF) {
                charset = "UTF-16BE";//UTF-16BE
                checked = true;
            } else if (first3Bytes[0] == (byte) 0xEF
                    && first3Bytes[1] == (byte) 0xBB
                    && first3Bytes[2] == (byte) 0xBF) {
                charset = "UTF-8";
                checked = true;
            }
            // The stream is reset, so the byte scan starts again at the first byte.
            bin.reset();
            if (!checked) {
                // Bytes below 0x80 fall through every test, so the scan moves on. Example: 0x41
                // 0xE4 0xB8 0xAD skips 0x41, then takes the three-byte branch with two
                // continuation bytes, giving "UTF-8".
                while ((read = bin.read()) != -1) {
                    // A byte of 0xF0 or above, or a continuation byte with no lead byte, ends the
                    // scan with the charset still "GBK".
                    if (read >= 0xF0) {
                        break;
                    }
                    if (0x80 <= read && read <= 0xBF) {
                        break;
                    }
                    // A two-byte sequence with a valid second byte only continues the scan; it
                    // never sets "UTF-8" by itself. So a file whose only non-ASCII text is such
                    // pairs stays "GBK".
                    if (0xC0 <= read && read <= 0xDF) {
                        read = bin.read();
                        if (0x80 <= read && read <= 0xBF)
                            continue;
                        else
                            break;
                    } else if (0xE0 <= read && read <= 0xEF) {
                        // The three-byte branch is the only place the scan sets "UTF-8", and it
                        // breaks whether or not the sequence was valid.
                        read = bin.read();
                        if (0x80 <= read && read <= 0xBF) {
                            read = bin.read();
                            if (0x80 <= read && read <= 0xBF) {
                                charset = "UTF-8";
                            }
                        }
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // Any exception is printed, and the charset chosen so far, normally "GBK", is
            // returned.
            e.printStackTrace();
        } finally {
            try {
                if (bin != null) {
                    bin.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return charset;
    }

    /**
     * 删除文件/文件夹.
     *
     * @param path
     * @return true, if successful
     */
    public static boolean deleteFile(String path) {
        // A blank or nonexistent path counts as success, since there is nothing to delete.
        if (isBlank(path)) {
            return true;
        }
        File file = new File(path);
        if (!file.exists()) {
            return true;
        }
        if (file.isFile()) {
            return file.delete();
        }
        // A path that exists but is neither a file nor a directory reports failure.
        if (!file.isDirectory()) {
            return false;
        }
        // Results of the child deletes are ignored. Only the final directory delete decides the
        // outcome, and it fails if any child remained.
        for (File f : file.listFiles()) {
            if (f.isFile()) {
                f.delete();
            } else if (f.isDirectory()) {
                deleteFile(f.getAbsolutePath());
            }
        }
        return file.delete();
    }

    /**
     * Checks if is file exist.
     *
     * @param path
     * @return true, if is file exist
     */
    public static boolean isFileExist(String path) {
        // True only for an existing regular file; directories and blank paths give false.
        if (isBlank(path)) {
            return false;
        }
        File file = new File(path);
        if (!file.exists() || !file.isFile()) {
            return false;
        }
        return true;
    }

    /**
     * 字符串是否为空白：null、空字符串""或只有空白字符。
     *
     * @param cs
     * @return true, if is blank
     */
    public static boolean isBlank(String cs) {
        // trim strips every character at or below U+0020, so a string of spaces, tabs or newlines
        // counts as blank.
        return cs == null || cs.trim().length() == 0;
    }

    /**
     * file:Nio实现文件复制
     */
    public static void fileChannelCopy(File s, File t) {
        // Replaces t's content rather than appending. Errors are only printed, and the method
        // returns nothing, so callers cannot tell whether the copy happened.
        FileInputStream fi = null;
        FileOutputStream fo = null;
        try {
            fi = new FileInputStream(s);
            fo = new FileOutputStream(t);
            FileChannel in = fi.getChannel();//得到对应的文件通道
            FileChannel out = fo.getChannel();//得到对应的文件通道
            in.transferTo(0, in.size(), out);//连接两个通道，并且从in通道读取，然后写入out通道
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fo != null) fo.close();
                if (fi != null) fi.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 删除文件
     *
     * @param dir
     * @return true, if successful
     */
    public static boolean deleteDir(File dir) {
        // Deletes depth first and stops at the first child that fails, leaving the rest in place.
        // A plain file goes straight to the final delete.
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        // 目录此时为空，可以删除
        return dir.delete();
    }

    /**
     * Walks an assets path recursively. Any entry whose name contains a dot is copied as a file,
     * and any other entry gets a matching target directory and is recursed into. For example,
     * "fonts/a.ttf" is copied, while "images" becomes targetDir/images and is walked.
     */
    public static void copyFolderFromAssets(Context context, String rootDirFullPath, String targetDirFullPath) {
        try {
            String[] childs = context.getAssets().list(rootDirFullPath);
            for (String name : childs) {
                if (isFileByName(name)) {
                    // Overriding is on, so existing targets are replaced.
                    copyFileFromAssets(context, rootDirFullPath + "/" + name, targetDirFullPath + "/" + name);
                } else {
                    String sourceChildPath = rootDirFullPath + "/" + name;
                    String targetChildPath = targetDirFullPath + "/" + name;
                    new File(targetChildPath).mkdirs();//创建目录,不管目录存不存在  //mkdir只能创建当层空目录, mkdirs能创建多层空目录
                    copyFolderFromAssets(context, sourceChildPath, targetChildPath);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static boolean isFileByName(String name) {
        // Classification is by name only: a dot-less file name is treated as a directory, and a
        // directory with a dot in its name is treated as a file.
        return name.contains(".");
    }

    public static void copyFileFromAssets(Context context, String assetsFilePath, String targetFileFullPath) {
        InputStream is = null;
        try {
            is = context.getAssets().open(assetsFilePath);
            // writeFile closes the asset stream in its finally block.
            writeFile(is, targetFileFullPath, true);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies in 1024-byte chunks and returns true only after a complete write. It returns false
     * when the target exists and isOverride is false, when is is null, or on any exception. A
     * non-null input stream is closed in every case.
     */
    public static boolean writeFile(InputStream is, String despath, boolean isOverride) {
        boolean res = false;
        File file = new File(despath);
        FileOutputStream fos = null;
        try {
            // The delete result is not checked; if it fails, the file still exists, nothing is
            // written, and false is returned.
            if (isOverride && file.exists()) {
                file.delete();
            }
            if (!file.exists() && is != null) {
                File dir = new File(file.getParent());
                dir.mkdirs();
                int len = -1;
                byte[] buf = new byte[1024];
                fos = new FileOutputStream(file);
                while ((len = is.read(buf)) != -1) {
                    fos.write(buf, 0, len);
                }
                res = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) fos.close();
                if (is != null) is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return res;
    }
    //--------------------------------------------I多线程处理文件--------------------------------------------
    private static Thread[] workThread;

    /**
     * Type codes passed to setThreadNum to pick the array's element type.
     */
    public static final int BACKUP_THREAD = 216;
    public static final int RECOVERY_THREAD = 211;


    /**
     * Restores every file found under srcDir. It does nothing if srcDir is missing or is not a
     * directory, and setThreadNum must already have sized workThread.
     */
    public static void multiCopyDir(Context context, String srcDir, String destDir, getProgress getProgress, String aesEncryption) {
        File srcFileDir = new File(srcDir);
        if (!srcFileDir.exists()) {
            return;
        }
        int threadNum = workThread.length;
        if (srcFileDir.isDirectory()) {
            List<File> fileList = getDirAllFiles(srcDir);
            int totalNum = fileList.size();
            // Fresh counter for this run; worker threads read the static field, so progress
            // restarts from zero.
            sum = new AtomicInteger();
            // Example: 10 files over 3 threads gives eachNum 3 and remainder 1, so the ranges are
            // [0,3), [3,6) and the last [6,10). With fewer files than threads, eachNum is 0, so
            // the first threads get empty ranges and the last gets every file.
            int eachNum = totalNum / threadNum;
            int startPoint = 0;
            if ((totalNum % threadNum) == 0) {
                for (int i = 0; i < threadNum; i++) {
                    workThread[i] = new RecoveryThread(context, fileList, destDir, startPoint, startPoint + eachNum, getProgress, aesEncryption);
                    workThread[i].start();
                    startPoint += eachNum;
                }
            } else {
                int finalThreadNum = eachNum + (totalNum % threadNum);
                for (int i = 0; i < threadNum - 1; i++) {
                    workThread[i] = new RecoveryThread(context, fileList, destDir, startPoint, startPoint + eachNum, getProgress, aesEncryption);
                    workThread[i].start();
                    startPoint += eachNum;
                }
                workThread[threadNum - 1] = new RecoveryThread(context, fileList, destDir, startPoint, startPoint + finalThreadNum, getProgress, aesEncryption);
                workThread[threadNum - 1].start();
            }

        }

    }

    /**
     * Flattens a tree into its regular files only, without directory entries. A missing path
     * returns null, and a file path returns a one-item list. The list is a CopyOnWriteArrayList
     * and is later read by several worker threads.
     */
    public static List<File> getDirAllFiles(String srcDir) {
        List<File> fileSet = new CopyOnWriteArrayList<File>();
        File file = new File(srcDir);
        if (!file.exists()) {
            fileSet = null;
        } else if (!file.isDirectory()) {
            fileSet.add(file);
        } else if (file.isDirectory()) {
            File[] fileArrays = file.listFiles();
            for (int i = 0; i < fileArrays.length; i++) {
                if (fileArrays[i].isDirectory()) {
                    fileSet.addAll(getDirAllFiles(fileArrays[i].getAbsolutePath()));
                } else
                    fileSet.add(fileArrays[i]);
            }
        }
        return fileSet;
    }

    public static String getRealNewPath(String srcPath, String destDir) {
        // Keeps what follows the first "gallery/" and appends it to destDir without adding a
        // separator. Example: "/x/gallery/a/b.jpg.bac" with destDir "/d/" gives "/d/a/b.jpg.bac".
        // Without the marker, start is -1 + 8 = 7, so the first seven characters are dropped.
        int start = srcPath.indexOf("gallery/") + "gallery/".length();
        return destDir + srcPath.substring(start, srcPath.length());
    }

    /**
     * Skips aesEncryption.length() bytes at the start of the first chunk read, undoing the lead
     * written at backup. Example: a four-character prefix and a first read of 1024 bytes writes
     * bytes 4 to 1023. Any exception gives false.
     */
    private static boolean copyFile(String oldPath, String newPath, String aesEncryption) {
        boolean is_ok = false;
        try (InputStream inStream = new FileInputStream(oldPath); //读入原文件
             OutputStream outStream = new FileOutputStream(newPath)) {
            int byteread = 0;
            byte[] buffer = new byte[1024];
            int line = 0;
            while ((byteread = inStream.read(buffer)) > 0) {
                // 第一块数据跳过备份时写入的前缀
                if (line == 0) {
                    outStream.write(buffer, aesEncryption.length(), byteread - aesEncryption.length());
                } else {
                    outStream.write(buffer, 0, byteread);
                }
                line++;

            }
            inStream.close();
            outStream.close();
            is_ok = true;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return is_ok;
    }

    /**
     * A count of zero or an unknown type leaves the previous array in place. Elements stay null
     * until multiBackupFiles or multiCopyDir fills them.
     */
    public static void setThreadNum(int threadNum, int type) {
        if (threadNum == 0) {
            return;
        }
        switch (type) {
            case BACKUP_THREAD:
                workThread = new BackupFileThread[threadNum];
                return;
            case RECOVERY_THREAD:
                workThread = new RecoveryThread[threadNum];
                return;
        }
    }

    public static void stopThread() {

        if (workThread == null || workThread.length == 0) {
            return;
        }
        for (int i = 0; i < workThread.length; i++) {
            // Interrupting only sets a flag. Each worker checks it before starting its next file,
            // so the copy in progress finishes first.
            workThread[i].interrupt();
        }
        LogUtil.e("stop", "stopThread: ");
    }

    /**
     * Backs up the listed paths using the same range split as multiCopyDir; an empty or null list
     * does nothing.
     */
    public static void multiBackupFiles(List<String> filePathList, String backPath, getProgress getProgress, String aesEncryption, Context context) {
        if (filePathList == null || filePathList.size() == 0) {
            return;
        }
        int threadNum = workThread.length;
        int totalNum = filePathList.size();
        int taskNum = totalNum / threadNum;
        int startPoint = 0;
        sum = new AtomicInteger();
        if ((totalNum % threadNum) == 0) {
            for (int i = 0; i < threadNum; i++) {
                workThread[i] = new BackupFileThread(filePathList, startPoint, startPoint + taskNum, backPath, getProgress, aesEncryption, context);
                workThread[i].start();
                startPoint += taskNum;
            }
        } else {
            int finalThreadNum = taskNum + (totalNum % threadNum);
            for (int i = 0; i < threadNum - 1; i++) {
                workThread[i] = new BackupFileThread(filePathList, startPoint, startPoint + taskNum, backPath, getProgress, aesEncryption, context);
                workThread[i].start();
                startPoint += taskNum;
            }
            workThread[threadNum - 1] = new BackupFileThread(filePathList, startPoint, startPoint + finalThreadNum, backPath, getProgress, aesEncryption, context);
            workThread[threadNum - 1].start();
        }
    }

    /**
     * Number of files processed in the current run, across all threads. It is reset to 0 on
     * interrupt and when it reaches the list size, so the next run counts from zero.
     */
    static AtomicInteger sum = new AtomicInteger();
    /**
     * Backs up the files at indexes mStart (inclusive) to mEnd (exclusive) of a list shared with
     * the other workers.
     */
    static class BackupFileThread extends Thread {
        private List<String> mFilePathList;
        private String mBackPath;
        private int mStart;
        private int mEnd;
        private getProgress mGetProgress;
        private String aesEncryption;
        private Context context;


        public BackupFileThread(List<String> filePathList, int start, int end, String backPath, getProgress getProgress, String aesEncryption, Context context) {
            this.mFilePathList = filePathList;
            this.mStart = start;
            this.mEnd = end;
            this.mGetProgress = getProgress;
            this.mBackPath = backPath;
            this.aesEncryption = aesEncryption;
            this.context = context;

        }



        @Override
        public void run() {
            for (int i = mStart; i < mEnd; i++) {
                // interrupted() is static and tests the running thread, which is this one inside
                // run; it also clears the flag once it has been seen.
                if (this.interrupted()) {
                    sum.set(0);
                    break;
                }
                // The destination mirrors the path below Constants.BASE_PATH under mBackPath. For
                // a file BASE_PATH/x/y.jpg and mBackPath "/bk/", the target folder is "/bk/x".
                String realPath = mBackPath + getImageFile(mFilePathList.get(i));
                File realFile = new File(realPath);
                String destDir = realFile.getParent();
                // copyFileTip 0 makes the copy start with the aesEncryption bytes. The result is
                // ignored, and the file is counted either way.
                copyFileToDirEndWithBac(mFilePathList.get(i), destDir, aesEncryption, 0, context);
                sum.incrementAndGet();
                // Called on this worker thread, with the total across all workers rather than this
                // thread's own count.
                mGetProgress.onProgress(sum.get());
                // Whichever thread brings the count to the list size resets it, after the callback
                // has already received that total.
                if (sum.get() == mFilePathList.size()) {
                    sum.set(0);
                }
            }
        }


    }

    private static String getImageFile(String srcFile) {
        // Paths outside Constants.BASE_PATH map to an empty relative part.
        if (!srcFile.contains(Constants.BASE_PATH)) {
            return "";
        }
        return srcFile.replace(Constants.BASE_PATH + "/", "");
    }


    /**
     * Writes destDir/<source name>.bac. Tip 0 writes the aesEncryption bytes and then the whole
     * source. Tip 1 drops aesEncryption.length() bytes from the first chunk. Any other tip copies
     * the source unchanged. With a null or empty aesEncryption the copy loop is skipped, leaving
     * an empty .bac file and returning true.
     */
    public static boolean copyFileToDirEndWithBac(String srcFile, String destDir, String aesEncryption, int copyFileTip, Context context) {

        File file = new File(destDir);
        if (!file.exists()) {
            file.mkdirs();
        }

        StringBuilder destFile = new StringBuilder();
        destFile.append(destDir);
        destFile.append("/");

        File fi = new File(srcFile);

        destFile.append(fi.getName()).append(".bac");

        boolean is_ok = false;
        try (InputStream inStream = new FileInputStream(srcFile); //读入原文件
             OutputStream outStream = new FileOutputStream(destFile.toString())) {
            int byteread = 0;
            byte[] buffer = new byte[1024];
            int line = 0;
            if (!TextUtils.isEmpty(aesEncryption)) {
                byte[] addBuffer = aesEncryption.getBytes();

                if (copyFileTip == 0) {
                    outStream.write(addBuffer, 0, aesEncryption.length());
                }

                while ((byteread = inStream.read(buffer)) > 0) {
                    if (copyFileTip == 1) {
                        if (line == 0) {
                            outStream.write(buffer, aesEncryption.length(), byteread - aesEncryption.length());
                        } else {
                            outStream.write(buffer, 0, byteread);
                        }
                    } else {
                        outStream.write(buffer, 0, byteread);
                    }

                    line++;

                }
            }
            inStream.close();
            outStream.close();
            is_ok = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return is_ok;

    }

    /**
     * Restores the files at indexes startIndex (inclusive) to endIndex (exclusive) of a list
     * shared with the other workers.
     */
    private static class RecoveryThread extends Thread {
        int startIndex, endIndex;
        private List<File> fileList;
        String destDir;
        getProgress mGetProgress;
        private Context context;
        String aesEncryption;
        File file;

        public RecoveryThread(Context context, List<File> fileList, String destDir, int startIndex, int endIndex, getProgress getProgress, String aesEncryption) {
            this.context = context;
            this.fileList = fileList;
            this.destDir = destDir;
            this.startIndex = startIndex;
            this.endIndex = endIndex;
            this.mGetProgress = getProgress;
            this.aesEncryption = aesEncryption;
        }

        @Override
        public void run() {
            for (int i = startIndex; i < endIndex; i++) {
                if (this.interrupted()) {
                    sum.set(0);
                    break;
                }
                // The backup path is rebased onto destDir via the "gallery/" marker; see
                // getRealNewPath.
                String newPath = FileUtil.getRealNewPath(fileList.get(i).getPath(), destDir);
                // The trailing ".bac" the backup added is cut, which restores the original name.
                int index1 = newPath.endsWith(".bac") ? newPath.length() - ".bac".length() : -1;
                if (index1 != -1) {
                    newPath = newPath.substring(0, index1);
                }
                file = new File(newPath);
                // Parent folders are created so the FileOutputStream in copyFile can open the
                // target.
                if (!file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }

                // The result is ignored, so a failed restore still advances the progress count.
                copyFile(fileList.get(i).getPath(), newPath, aesEncryption);
                sum.incrementAndGet();
                mGetProgress.onProgress(sum.get());
                if (sum.get() == fileList.size()) {
                    sum.set(0);
                }
            }
        }


    }

    /**
     * Asks the media scanner to scan one path; when the scan completes, the listener broadcasts
     * ACTION_MEDIA_SCANNER_SCAN_FILE with the URI it received.
     */
    public static void notifySystemToScan(Context context, String name) {
        // A final local copy of the context lets the anonymous listener use it when the scan
        // completes.
        final Context mContext = context;
        //让mediaProvider 去scan指定的文件
        MediaScannerConnection.scanFile(mContext,
                new String[]{name}, //文件路径
                null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        mediaScanIntent.setData(uri);
                        mContext.sendBroadcast(mediaScanIntent);
                    }
                });
    }


    //--------------------------------------------I多线程处理文件--------------------------------------------

    public interface getProgress {
        /**
         * Receives the shared running total from sum. It is called from worker threads, so any UI
         * work needs to be posted to the main thread.
         */
        void onProgress(int count);
    }
}
