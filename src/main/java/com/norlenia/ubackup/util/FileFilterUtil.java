/*
 * Groups files into kinds by lowercased extension and filters file lists by name, kind, size and
 * age as chosen in a filter panel. It also sorts lists in place with folders first. Each kind is a
 * fixed set of extensions, and BOOKS is a subset of DOCUMENT. filterFiles checks the search text
 * first, then each panel group in turn through matches and matchesOption. Other helpers collect
 * recently changed files recursively and ask the media scanner to index files.
 */
package com.norlenia.ubackup.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.norlenia.ubackup.bean.GroupItemBean;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 文件分类、筛选与排序
 */
public class FileFilterUtil {

    private static final List<String> PICTURE = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp");
    private static final List<String> MUSIC = Arrays.asList("mp3", "wav", "wma", "aac", "flac", "ape", "ogg", "m4a", "amr", "mid");
    private static final List<String> VIDEO = Arrays.asList("mp4", "3gp", "avi", "mkv", "mov", "wmv", "flv", "rmvb", "rm", "m4v");
    /** 阅读器能打开的书籍，与 SearchDocementFileService 搜索的后缀一致 */
    private static final List<String> BOOKS = Arrays.asList("txt", "epub", "mobi");
    private static final List<String> DOCUMENT = Arrays.asList("txt", "epub", "mobi", "pdf",
            "doc", "docx", "xls", "xlsx", "ppt", "pptx", "wps");

    /**
     * Sizes are in bytes, with 1 MB = 1,048,576; times are in milliseconds.
     */
    private static final long MB = 1024 * 1024;
    private static final long HOUR = 60 * 60 * 1000L;
    private static final long DAY = 24 * HOUR;

    static String getExtension(String name) {
        int index = name.lastIndexOf('.');
        // Only the part after the last dot counts: "a.tar.gz" gives "gz", ".nomedia" gives
        // "nomedia", and a name with no dot gives an empty string, which no list contains.
        return index < 0 ? "" : name.substring(index + 1).toLowerCase(Locale.ROOT);
    }

    /**
     * 以下按扩展名判断，文件不必存在
     */
    public static boolean isPictureFile(File file) {
        return PICTURE.contains(getExtension(file.getName()));
    }

    public static boolean isMusicFile(File file) {
        return MUSIC.contains(getExtension(file.getName()));
    }

    public static boolean isBooksFile(File file) {
        return BOOKS.contains(getExtension(file.getName()));
    }

    /** The type that the file's extension maps to, or any type when it maps to none. */
    public static String getMimeType(File file) {
        // With no dot, lastIndexOf gives -1, so the whole name is used as the extension. Unlike
        // getExtension, this lowercases with the default locale.
        String ext = file.getName().substring(file.getName().lastIndexOf('.') + 1).toLowerCase();
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return type != null ? type : "*/*";
    }

    static boolean isVideoFile(File file) {
        return VIDEO.contains(getExtension(file.getName()));
    }

    static boolean isDocumentFile(File file) {
        return DOCUMENT.contains(getExtension(file.getName()));
    }

    /**
     * 按筛选面板的选择过滤。filter: 0 类型 {文档,图片,视频,音乐}，1 大小 {<1M,1-3M,3-10M,>10M}，
     * 2 修改时间 {刚刚,当天,1周内,1个月内,1年内}；同组内任一选项满足即可，未选的组不限制。
     * 选了类型或大小时不保留文件夹。searchText 非空时文件名需包含它 (不分大小写)
     */
    public static List<File> filterFiles(Map<Integer, Map<Integer, Boolean>> filter, List<File> files, String searchText) {
        List<File> result = new ArrayList<>();
        if (files == null) {
            return result;
        }
        // Lowercasing both sides with Locale.ROOT makes the search ignore case, so "Rep" matches
        // "annual_REPORT.pdf".
        String search = TextUtils.isEmpty(searchText) ? null : searchText.toLowerCase(Locale.ROOT);
        for (File file : files) {
            if (search != null && !file.getName().toLowerCase(Locale.ROOT).contains(search)) {
                continue;
            }
            // Groups are combined with AND and options within a group with OR. Choosing pictures
            // and videos plus under 1M keeps a 500 KB jpg or mp4 but drops a 2 MB jpg.
            if (matches(filter, 0, file) && matches(filter, 1, file) && matches(filter, 2, file)) {
                result.add(file);
            }
        }
        return result;
    }

    private static boolean matches(Map<Integer, Map<Integer, Boolean>> filter, int group, File file) {
        Map<Integer, Boolean> options = filter == null ? null : filter.get(group);
        // A group that is missing, or whose options are all false or null, puts no limit on the
        // file.
        if (options == null || !options.containsValue(true)) {
            return true;
        }
        for (Map.Entry<Integer, Boolean> option : options.entrySet()) {
            if (Boolean.TRUE.equals(option.getValue()) && matchesOption(group, option.getKey(), file)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matchesOption(int group, int option, File file) {
        if (group == 0) {
            // Folders have no kind, so choosing any type drops them; the size group below drops
            // them too.
            if (!file.isFile()) {
                return false;
            }
            switch (option) {
                case 0: return isDocumentFile(file);
                case 1: return isPictureFile(file);
                case 2: return isVideoFile(file);
                case 3: return isMusicFile(file);
                default: return false;
            }
        } else if (group == 1) {
            if (!file.isFile()) {
                return false;
            }
            long size = file.length();
            switch (option) {
                case 0: return size < MB;
                case 1: return size >= MB && size < 3 * MB;
                case 2: return size >= 3 * MB && size < 10 * MB;
                case 3: return size >= 10 * MB;
                default: return false;
            }
        } else {
            // Age is measured from now back to the last change. A modification time in the future
            // gives a negative age, which passes every age option.
            long age = System.currentTimeMillis() - file.lastModified();
            switch (option) {
                case 0: return age <= HOUR;
                // This means the same calendar day, not the last 24 hours: a file saved at 23:59
                // fails this check at 00:01, although it passes option 0.
                case 1: return DateTimeUtil.stampToDate(file.lastModified())
                        .equals(DateTimeUtil.stampToDate(System.currentTimeMillis()));
                case 2: return age <= 7 * DAY;
                case 3: return age <= 30 * DAY;
                case 4: return age <= 365 * DAY;
                default: return false;
            }
        }
    }

    /**
     * 只保留文件夹、文档和音乐 (隐藏文件除外)，返回新列表
     */
    public static List<File> selectDocumentAndMusic(List<File> files) {
        List<File> result = new ArrayList<>();
        for (File file : files) {
            // Names starting with a dot are hidden files and are left out, folders included.
            if (file.getName().startsWith(".")) {
                continue;
            }
            if (file.isDirectory() || isDocumentFile(file) || isMusicFile(file)) {
                result.add(file);
            }
        }
        return result;
    }

    /**
     * 以下排序：up 为 1 升序，否则降序；文件夹总在文件前面
     */
    public static List<File> orderByName(List<File> files, int up) {
        return sort(files, up, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                return f1.getName().compareToIgnoreCase(f2.getName());
            }
        });
    }

    public static List<File> orderByType(List<File> files, int up) {
        return sort(files, up, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                return getExtension(f1.getName()).compareTo(getExtension(f2.getName()));
            }
        });
    }

    public static List<File> orderBySize(List<File> files, int up) {
        return sort(files, up, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                return Long.compare(f1.length(), f2.length());
            }
        });
    }

    public static List<File> orderByDate(List<File> files, int up) {
        return sort(files, up, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                return Long.compare(f1.lastModified(), f2.lastModified());
            }
        });
    }

    private static List<File> sort(List<File> files, final int up, final Comparator<File> comparator) {
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                boolean dir1 = f1.isDirectory();
                // Folders come before files in either direction; only the comparison within each
                // group is reversed for descending order.
                if (dir1 != f2.isDirectory()) {
                    return dir1 ? -1 : 1;
                }
                // Negating reverses the order, so any up value other than 1, such as 0 or 2, sorts
                // descending.
                return up == 1 ? comparator.compare(f1, f2) : -comparator.compare(f1, f2);
            }
        });
        // The list passed in is sorted in place and returned, so it must be modifiable.
        return files;
    }

    /**
     * 按分组的最后时间排序，order 为 1 升序，否则降序
     */
    public static List<GroupItemBean> orderByGroupItem(List<GroupItemBean> groups, final int order) {
        Collections.sort(groups, new Comparator<GroupItemBean>() {
            @Override
            public int compare(GroupItemBean g1, GroupItemBean g2) {
                // Long.compare avoids the overflow that subtracting two timestamps could cause.
                int result = Long.compare(g1.getFileLastTime(), g2.getFileLastTime());
                return order == 1 ? result : -result;
            }
        });
        return groups;
    }

    /**
     * 通知媒体库扫描列表中的文件
     */
    public static void notifySystemToScan(Context context, List<File> files) {
        List<String> paths = new ArrayList<>();
        for (File file : files) {
            // Folders and paths that no longer exist are skipped, and the scanner is not called at
            // all when nothing is left.
            if (file.isFile()) {
                paths.add(file.getAbsolutePath());
            }
        }
        if (!paths.isEmpty()) {
            // Null MIME types let the scanner work out each file's type, and no completion
            // callback is requested.
            MediaScannerConnection.scanFile(context, paths.toArray(new String[0]), null, null);
        }
    }

    /**
     * 把 folder 下 (含子目录，不含隐藏文件) 本周修改过的文件追加到 files 后返回；
     * 已在列表中的不重复添加 (截图目录在图片目录之下)
     */
    public static List<File> getImportanceFiles(List<File> files, String folder) {
        // listFiles returns null for a missing folder, a plain file or a folder that cannot be
        // read, and the list then comes back as it was passed in.
        File[] children = new File(folder).listFiles();
        if (children == null) {
            return files;
        }
        for (File child : children) {
            if (child.getName().startsWith(".")) {
                continue;
            }
            if (child.isDirectory()) {
                // The recursive call adds to the same list, so files from every depth collect in
                // files. Hidden folders are skipped along with everything inside them.
                getImportanceFiles(files, child.getAbsolutePath());
            } else if (DateTimeUtil.isThisWeek(child.lastModified()) && !files.contains(child)) {
                files.add(child);
            }
        }
        return files;
    }
}
