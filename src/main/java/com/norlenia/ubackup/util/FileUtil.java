/*
 * Static helpers over shared external storage. They build fixed folder paths, read and write small
 * text files (optionally encrypted through AESUtils), copy files and format sizes. They also pick
 * icons and group labels for files, hand paths to the media scanner, keep the book list cached in
 * SaveDate in step with deletes and downloads, and show create, rename and details dialogs. The
 * dialogs tie these together: a successful rename rescans both paths, updates the book cache and
 * then sends what 0 to the caller's Handler. Some path getters create folders as a side effect, so
 * even a lookup can touch storage.
 */
package com.norlenia.ubackup.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.norlenia.encryptionlibs.AESUtils;
import com.norlenia.ubackup.R;
import com.norlenia.ubackup.application.BaseApplication;
import com.norlenia.ubackup.bean.CloudFileInfo;
import com.norlenia.ubackup.bean.FileInfo;
import com.norlenia.ubackup.cache.SaveDate;
import com.norlenia.ubackup.constance.BackupConst;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * 文件工具：应用目录、密码文件、读写、大小、图标、媒体库扫描和文件管理对话框
 */
public class FileUtil {

    /** 密码文件的 AES 密钥，LoginActivity 用同一密钥判断"免密" */
    private static final String AES_KEY = BackupConst.PWD_AES_KEY;
    /** SaveDate 中书籍列表的缓存 */
    private static final String BOOKS_KEY = "books";

    /** 最近文件的固定分组：名称与图标，顺序与 getGroupFolders 一致 (截图在图片之前) */
    private static final String[] GROUP_NAMES = {"读书笔记", "书籍", "音乐", "截图", "图片", "蓝牙"};
    /**
     * Parallel to GROUP_NAMES: both are indexed by the value getGroupIndex returns, so the two
     * arrays and the folder list built there must keep the same six entries in the same order.
     */
    private static final int[] GROUP_ICONS = {R.drawable.ic_lately_note2, R.drawable.ic_lately_book2,
            R.drawable.ic_classify_music2, R.drawable.ic_lately_picture, R.drawable.ic_classify_picture2,
            R.drawable.default_icon};

    /**
     * Every path below is built on this root, so all of them follow whatever the platform reports
     * as primary external storage.
     */
    private static String getExternalPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    // ------------------------------ 目录 ------------------------------

    /**
     * <外部存储>/NoteBook，不存在时创建；其中的条目是"文件"备份项
     */
    public static File getRootFolder() {
        // The File is returned whether or not mkdirs succeeds; writeString creates missing folders
        // again on its own when something is written here.
        File folder = new File(getExternalPath(), "NoteBook");
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder;
    }

    /**
     * Goes through getRootFolder, so each call may create the NoteBook folder, but never the notes
     * subfolder itself; writeString creates that when the first note is saved.
     */
    public static String getNoteBookFolder() {
        return new File(getRootFolder(), "我的读书笔记").getAbsolutePath();
    }

    /**
     * Unlike getRootFolder, these plain path builders create nothing, and they carry no trailing
     * separator, which getGroupIndex relies on when it appends one.
     */
    public static String getBookFolder() {
        return getExternalPath() + "/Books";
    }

    public static String getMusicFolder() {
        return getExternalPath() + "/Music";
    }

    public static String getPicturesFolder() {
        return getExternalPath() + "/Pictures";
    }

    public static String getBluetoothFolder() {
        return getExternalPath() + "/Bluetooth";
    }

    public static String getScreenshotsFolder() {
        return getExternalPath() + "/Pictures/Screenshots";
    }

    /**
     * 密码文件所在目录，以 "/" 结尾
     */
    public static String getPwdFilePath() {
        // No folder is created here; the trailing "/" makes the result usable as the dir argument
        // of createFileByAES and getContentByAES, and writeString creates the folder on first
        // write.
        return getExternalPath() + "/Android/data/com.norlenia.ubackup/pwd/";
    }

    /**
     * 云端文件下载到本地的目录：<外部存储>/Download/ 下按类型分的子目录，以 "/" 结尾
     */
    public static String getDownloadPath(File file) {
        String type;
        // The checks run in a fixed order, so a file that FileFilterUtil accepts as more than one
        // kind lands in the first matching folder, and anything unmatched goes to Other.
        if (FileFilterUtil.isDocumentFile(file)) {
            type = "Document";
        } else if (FileFilterUtil.isPictureFile(file)) {
            type = "Image";
        } else if (FileFilterUtil.isMusicFile(file)) {
            type = "Audio";
        } else if (FileFilterUtil.isVideoFile(file)) {
            type = "Video";
        } else {
            type = "Other";
        }
        // The type folder is created on demand, so the returned directory exists unless mkdirs
        // fails.
        File folder = new File(getExternalPath() + "/Download", type);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder.getAbsolutePath() + File.separator;
    }

    // ------------------------------ 密码文件 ------------------------------

    /**
     * 把 content 加密后写入 dir/fileName (覆盖)
     */
    public static void createFileByAES(String dir, String fileName, String content) {
        // The ciphertext string from AESUtils is stored as UTF-8 text through writeString,
        // replacing any earlier file; if the write fails, no partial file is left behind.
        writeString(dir, fileName, AESUtils.encrypt(content, AES_KEY));
    }

    /**
     * 解密后的内容；文件不存在或无法解密时返回 null
     */
    public static String getContentByAES(String dir, String fileName) {
        String content = readString(new File(dir, fileName).getAbsolutePath());
        // trim drops surrounding whitespace, such as a trailing newline, before decrypting; a
        // missing file short-circuits to null without calling AESUtils.
        return content == null ? null : AESUtils.decrypt(content.trim(), AES_KEY);
    }

    /**
     * 文件原文 (未解密)；读不到时返回 ""
     */
    public static String getContent(String dir, String fileName) {
        String content = readString(new File(dir, fileName).getAbsolutePath());
        // Same read as getContentByAES but without decryption, and with an empty string instead of
        // null, so the result is never null.
        return content == null ? "" : content.trim();
    }

    // ------------------------------ 读写 ------------------------------

    /**
     * 整个文件的 UTF-8 文本；不存在或读取失败时返回 null
     */
    public static String readString(String path) {
        File file = new File(path);
        // isFile is false for directories and missing paths alike, so both return null before any
        // stream is opened.
        if (!file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            // Reads in 4096-byte chunks into memory and returns the whole file as one String, so
            // this suits small files only.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // Decoding runs once over the complete byte array, so a multi-byte UTF-8 character
            // split across two chunks is still decoded correctly.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Read errors are logged and reported as null, the same result as a missing file.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 以 UTF-8 写入 dir/fileName (覆盖)，目录不存在时创建
     */
    public static void writeString(String dir, String fileName, String content) {
        File folder = new File(dir);
        // mkdirs also creates missing parents; its result is not checked, so a failure shows up as
        // an IOException when the stream opens.
        if (!folder.exists()) {
            folder.mkdirs();
        }
        File file = new File(folder, fileName);
        // FileOutputStream truncates an existing file, so this always overwrites; content must not
        // be null, since getBytes would throw a NullPointerException that is not caught here.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
            // Removes the partly written file, so a failed write leaves no file rather than
            // truncated content; saveNoteToPath detects failure by the file's absence.
            file.delete();
        }
    }

    /**
     * 把分享来的文字存为读书笔记 <标题>.txt，返回其路径；保存失败时返回 null
     */
    public static String saveNoteToPath(String content, String subject) {
        String folder = getNoteBookFolder();
        // Each of the characters \ / : * ? " < > | becomes an underscore, so a subject like a/b:c
        // is saved as a_b_c.txt; a later note with the same cleaned title overwrites the earlier
        // one.
        String fileName = subject.replaceAll("[\\\\/:*?\"<>|]", "_") + ".txt";
        writeString(folder, fileName, content);
        File note = new File(folder, fileName);
        // writeString reports no errors, so success is judged by whether the file exists
        // afterwards.
        return note.isFile() ? note.getAbsolutePath() : null;
    }

    /**
     * Copies source to dest through NIO channels. It creates dest's parent folders first and
     * overwrites dest; IOExceptions reach the caller, and try-with-resources closes both streams.
     */
    public static void copyFileUsingFileChannels(File source, File dest) throws IOException {
        File parent = dest.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (FileInputStream in = new FileInputStream(source); FileOutputStream out = new FileOutputStream(dest)) {
            FileChannel inChannel = in.getChannel();
            FileChannel outChannel = out.getChannel();
            long size = inChannel.size();
            long position = 0;
            while (position < size) {
                // transferTo may move fewer bytes than asked, so position advances by each
                // returned count until size is reached; e.g. for 10 MB, if the first call moves 8
                // MB, the next is asked for the remaining 2 MB.
                position += inChannel.transferTo(position, size - position, outChannel);
            }
        }
    }

    /**
     * dir 下每个条目 (文件或文件夹) 一项
     */
    public static List<FileInfo> getFilesAllInfo(String dir) {
        List<FileInfo> infos = new ArrayList<>();
        // listFiles returns null for a missing path, a plain file or an unreadable folder, and
        // each of these yields an empty list; entry order is whatever the file system returns.
        File[] files = new File(dir).listFiles();
        if (files != null) {
            for (File file : files) {
                infos.add(new FileInfo(file.getName(), file.getAbsolutePath()));
            }
        }
        return infos;
    }

    // ------------------------------ 大小 ------------------------------

    public static String getFileSize(long size) {
        // A new DecimalFormat is made on each call and uses the default locale, so the decimal
        // separator may be a comma on some devices.
        DecimalFormat format = new DecimalFormat("0.00");
        // Thresholds are binary: 1536 gives 1.50KB, 1048576 gives 1.00MB, and values under 1024
        // are shown as whole bytes with no decimals.
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            return format.format(size / 1024.0) + "KB";
        } else if (size < 1024L * 1024 * 1024) {
            return format.format(size / (1024.0 * 1024)) + "MB";
        }
        return format.format(size / (1024.0 * 1024 * 1024)) + "GB";
    }

    public static String getFileSize(File file) {
        // Folders are measured by summing their contents recursively, which can take long on large
        // trees.
        return getFileSize(file.isDirectory() ? getFolderSize(file) : file.length());
    }

    /**
     * Alias for getFileSize(long); both produce the same text.
     */
    public static String byteToString(long size) {
        return getFileSize(size);
    }

    /**
     * 字节数换算成 MB，保留两位小数
     */
    public static double byte2Megabyte(long size) {
        // Multiplying by 100 before rounding keeps two decimals: 1572864 bytes gives
        // round(150.0)/100 = 1.5, and 1000000 bytes gives round(95.37)/100 = 0.95.
        return Math.round(size * 100.0 / (1024 * 1024)) / 100.0;
    }

    /**
     * 文件夹内所有文件的字节数之和
     */
    public static long getFolderSize(File folder) {
        long size = 0;
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                // Recursion descends into every subfolder; a folder that cannot be listed adds 0,
                // and folder entries themselves add no bytes.
                size += file.isDirectory() ? getFolderSize(file) : file.length();
            }
        }
        return size;
    }

    // ------------------------------ 图标与分组 ------------------------------

    public static Drawable getFileDrawable(Context context, File file) {
        // Both icon helpers resolve a drawable id through getIconRes, which maps any directory to
        // the storage icon.
        return ContextCompat.getDrawable(context, getIconRes(file.getName(), file.isDirectory()));
    }

    public static Drawable getCloudFileImage(Context context, String fileName) {
        // Cloud entries are never treated as directories, so only the type of the name picks the
        // icon.
        return ContextCompat.getDrawable(context, getIconRes(fileName, false));
    }

    private static int getIconRes(String name, boolean directory) {
        // Wraps the bare name in a File only so that the FileFilterUtil checks, which take a File,
        // can be reused.
        File file = new File(name);
        // The directory flag wins over every type check; the remaining checks run in order, so the
        // first category that accepts the name decides the icon.
        if (directory) {
            return R.drawable.ic_internal_storage;
        } else if (FileFilterUtil.isPictureFile(file)) {
            return R.drawable.ic_lately_picture;
        } else if (FileFilterUtil.isMusicFile(file)) {
            return R.drawable.ic_classify_music2;
        } else if (FileFilterUtil.isVideoFile(file)) {
            return R.drawable.ic_gallery;
        } else if (FileFilterUtil.isDocumentFile(file)) {
            return R.drawable.ic_lately_book2;
        }
        return R.drawable.default_icon;
    }

    /**
     * Returns the position of the first fixed folder that contains file, or -1; getNoteBookFolder
     * may create the NoteBook root on every call.
     */
    private static int getGroupIndex(File file) {
        // Screenshots is listed before Pictures because it lies inside Pictures; checked the other
        // way round, a screenshot would be grouped as a picture.
        String[] folders = {getNoteBookFolder(), getBookFolder(), getMusicFolder(), getScreenshotsFolder(),
                getPicturesFolder(), getBluetoothFolder()};
        String path = file.getAbsolutePath();
        for (int i = 0; i < folders.length; i++) {
            // Appending the separator makes only entries inside a folder match: /Music/a.mp3 gives
            // 2, while /Music2/a.mp3 and the /Music folder itself give -1.
            if (path.startsWith(folders[i] + File.separator)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 最近文件的分组名：固定目录用其名称，其他用所在文件夹名
     */
    public static String getGroupName(File file) {
        int index = getGroupIndex(file);
        // Outside the fixed folders the label is the parent folder's name; e.g. a file in
        // .../Download/Document is grouped as Document.
        return index >= 0 ? GROUP_NAMES[index] : file.getParentFile().getName();
    }

    /**
     * 最近文件分组的图标 (drawable 资源 id)
     */
    public static int getHeadView(File file) {
        int index = getGroupIndex(file);
        // Outside the fixed folders the group icon falls back to the file's own type icon from
        // getIconRes.
        return index >= 0 ? GROUP_ICONS[index] : getIconRes(file.getName(), file.isDirectory());
    }

    // ------------------------------ 媒体库 ------------------------------

    public static void notifySystemToScan(Context context, String path) {
        // Delegates scanning of a single path to the contactlibs FileUtil method of the same name.
        com.norlenia.contactlibs.FileUtil.notifySystemToScan(context, path);
    }

    /**
     * 扫描文件或文件夹下的所有文件 (已删除的路径会从媒体库移除)
     */
    public static void updateFileMediaStore(Context context, String path) {
        List<String> paths = new ArrayList<>();
        collectFiles(new File(path), paths);
        if (!paths.isEmpty()) {
            // All paths go to the scanner in one scanFile call with no MIME types and no callback,
            // and the scan completes asynchronously after this returns; an empty folder produces
            // no call.
            MediaScannerConnection.scanFile(context, paths.toArray(new String[0]), null, null);
        }
    }

    private static void collectFiles(File file, List<String> paths) {
        File[] children = file.listFiles();
        // listFiles returns null both for plain files and for paths that no longer exist, so both
        // are handed to the scanner; this is how deleted paths reach the media store.
        if (children == null) {
            paths.add(file.getAbsolutePath());
            return;
        }
        for (File child : children) {
            collectFiles(child, paths);
        }
    }

    /**
     * 扫描目录下的所有文件，应在工作线程调用
     */
    public static void notifyDirFiles(Context context, String dir) {
        // Same walk as updateFileMediaStore; the recursive listing is what makes it too slow for
        // the main thread.
        updateFileMediaStore(context, dir);
    }

    /**
     * 扫描 folder 下的文件到媒体库，并返回其直接条目名 (不是目录时为 null)
     */
    public static String[] scanFile(String folder) {
        // Uses the application context, so no Activity is needed; the returned names are direct
        // entries only, read after the scan request is issued.
        notifyDirFiles(BaseApplication.getAppContext(), folder);
        return new File(folder).list();
    }

    // ------------------------------ 书籍缓存 ------------------------------

    /**
     * 删除文件后，从书籍缓存中去掉这些文件 (及文件夹下的文件)
     */
    public static void updateBookFramentData(Context context, List<File> deletedFiles) {
        List<File> books = getBooks(context);
        // Null means the cache could not be read; in that case nothing is removed or saved.
        if (books == null) {
            return;
        }
        boolean changed = false;
        for (File deleted : deletedFiles) {
            String path = deleted.getAbsolutePath();
            for (Iterator<File> iterator = books.iterator(); iterator.hasNext(); ) {
                String bookPath = iterator.next().getAbsolutePath();
                // Matches the deleted path itself or anything under it; the appended separator
                // keeps a deleted /Books/a from removing /Books/ab.txt.
                if (bookPath.equals(path) || bookPath.startsWith(path + File.separator)) {
                    iterator.remove();
                    changed = true;
                }
            }
        }
        // The cache is written back once, and only when at least one entry was removed.
        if (changed) {
            SaveDate.setData(context, books, 1, BOOKS_KEY);
        }
    }

    /**
     * 新下载的书籍加入书籍缓存
     */
    public static void updateBookFramentData(Context context, File file) {
        // Files that are not books return before the cache is read.
        if (!FileFilterUtil.isBooksFile(file)) {
            return;
        }
        List<File> books = getBooks(context);
        if (books == null) {
            // A null result starts a fresh list, so the new book is still recorded.
            books = new ArrayList<>();
        }
        // contains relies on File.equals, which compares path strings, so adding the same path
        // again changes nothing and writes nothing.
        if (!books.contains(file)) {
            books.add(file);
            SaveDate.setData(context, books, 1, BOOKS_KEY);
        }
    }

    private static List<File> getBooks(Context context) {
        try {
            // Exceptions from SaveDate's reflective object creation are logged and turned into
            // null; the removal method then does nothing, and the addition method starts an empty
            // list.
            return SaveDate.getData(context, BOOKS_KEY, 1);
        } catch (IllegalAccessException | InstantiationException e) {
            e.printStackTrace();
            return null;
        }
    }

    // ------------------------------ 对话框 ------------------------------

    /**
     * 在 currentPath 下新建文件夹，成功后 handler 收到 what 0
     */
    public static void showNewFolderDialog(final Activity activity, final String currentPath, final Handler handler) {
        final EditText editText = createEditText(activity, "新建文件夹");
        // Prefills a default name and selects all of it, so the first keystroke replaces it.
        editText.selectAll();
        new AlertDialog.Builder(activity)
                .setTitle("新建文件夹")
                .setView(wrap(activity, editText))
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String name = editText.getText().toString().trim();
                        // Checks run in order: name validity from PathUtil, then existence, then
                        // mkdirs, and only a successful mkdirs notifies the handler; AlertDialog
                        // closes on any button press, so after an error toast the user must reopen
                        // the dialog.
                        String tips = PathUtil.checkFilePathValid(activity, name);
                        File folder = new File(currentPath, name);
                        if (tips != null) {
                            ToastUtils.showToast(tips);
                        } else if (folder.exists()) {
                            ToastUtils.showToast("文件夹已存在");
                        } else if (folder.mkdirs()) {
                            handler.sendEmptyMessage(0);
                        } else {
                            ToastUtils.showToast("新建文件夹失败");
                        }
                    }
                })
                .show();
    }

    /**
     * 重命名文件或文件夹，成功后 handler 收到 what 0
     */
    public static void showRenameFileDialog(final Activity activity, final File file, String currentPath,
                                            final Handler handler) {
        final EditText editText = createEditText(activity, file.getName());
        // Example: report.pdf has dot 6, so "report" is selected; .nomedia has dot 0 and a folder
        // ignores the dot, so both select the whole name.
        int dot = file.getName().lastIndexOf('.');
        // 文件只选中扩展名前的部分
        editText.setSelection(0, file.isFile() && dot > 0 ? dot : file.getName().length());
        new AlertDialog.Builder(activity)
                .setTitle("重命名")
                .setView(wrap(activity, editText))
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String name = editText.getText().toString().trim();
                        // An unchanged name closes the dialog silently, without renaming or
                        // notifying.
                        if (name.equals(file.getName())) {
                            return;
                        }
                        String tips = PathUtil.checkFilePathValid(activity, name);
                        // The target stays in the same parent folder; only the name changes.
                        File target = new File(file.getParentFile(), name);
                        if (tips != null) {
                            ToastUtils.showToast(tips);
                        } else if (target.exists()) {
                            ToastUtils.showToast("文件名已存在");
                        } else if (file.renameTo(target)) {
                            // The old path is scanned so the media store drops it, and the new
                            // path so it is added.
                            notifySystemToScan(activity, file.getAbsolutePath());
                            notifySystemToScan(activity, target.getAbsolutePath());
                            // Order matters: the old path and anything under it are removed from
                            // the book cache first, then the new path is added back if it is a
                            // book file; a renamed folder's books are only removed, since the add
                            // step takes a single book file.
                            updateBookFramentData(activity, Collections.singletonList(file));
                            updateBookFramentData(activity, target);
                            handler.sendEmptyMessage(0);
                        } else {
                            ToastUtils.showToast("重命名失败");
                        }
                    }
                })
                .show();
    }

    public static void showDetailsDialog(Activity activity, File file) {
        StringBuilder details = new StringBuilder();
        details.append("名称：").append(file.getName());
        details.append("\n位置：").append(file.getParent());
        // For a folder the count covers direct entries only, not a recursive size; an unreadable
        // folder shows 0.
        if (file.isDirectory()) {
            String[] children = file.list();
            details.append("\n包含：").append(children == null ? 0 : children.length).append("项");
        } else {
            details.append("\n大小：").append(getFileSize(file.length()));
        }
        details.append("\n修改时间：").append(formatTime(file.lastModified()));
        showMessageDialog(activity, details.toString());
    }

    public static void showDetailsDialogOfCloud(Activity activity, CloudFileInfo fileInfo) {
        // getDockerSize goes to getFileSize as a byte count and getCreateTime goes to formatTime
        // as epoch milliseconds.
        String details = "名称：" + fileInfo.getFileName()
                + "\n大小：" + getFileSize(fileInfo.getDockerSize())
                + "\n上传时间：" + formatTime(fileInfo.getCreateTime());
        showMessageDialog(activity, details);
    }

    private static void showMessageDialog(Activity activity, String message) {
        new AlertDialog.Builder(activity)
                .setTitle("详情")
                .setMessage(message)
                .setPositiveButton("确定", null)
                .show();
    }

    private static EditText createEditText(Context context, String text) {
        EditText editText = new EditText(context);
        // Single-line mode keeps Enter from putting a newline into the name.
        editText.setSingleLine(true);
        editText.setText(text);
        return editText;
    }

    private static FrameLayout wrap(Context context, EditText editText) {
        FrameLayout layout = new FrameLayout(context);
        // Padding is 20 dp at the sides, half that at the top and none at the bottom; e.g. if
        // dpToPx returns 40, the sides get 40 px and the top 20 px.
        int padding = ThemeUtil.dpToPx(context, 20);
        layout.setPadding(padding, padding / 2, padding, 0);
        layout.addView(editText);
        return layout;
    }

    private static String formatTime(long time) {
        // A new formatter is made on each call and formats in the device's default locale and time
        // zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(time));
    }
}
