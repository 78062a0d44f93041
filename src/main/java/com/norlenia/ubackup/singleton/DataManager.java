/*
 * Holds one shared instance of the state that the backup and restore screens share. For backup,
 * loadBackupData builds three lists: the built-in entries (contacts, with a row count from the
 * contacts provider), installed non-system apps other than this one, and the files under
 * FileUtil's root folder. For restore, loadRecoverData builds three matching lists from the parsed
 * backupTask, resolving each entry against the backup data folder. setBackupTask must therefore
 * run before the first recover getter. Alongside these lists it keeps selection state (action
 * type, carrier, path and name) and cloud transfer lists, plus helpers that count records in
 * encrypted XML backups and set or count check flags.
 */
package com.norlenia.ubackup.singleton;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.util.Xml;

import com.norlenia.contactlibs.ContactInfo;
import com.norlenia.encryptionlibs.ContactEncryption;
import com.norlenia.smslibs.SmsInfo;
import com.norlenia.ubackup.R;
import com.norlenia.ubackup.application.BaseApplication;
import com.norlenia.ubackup.bean.ApplicationBean;
import com.norlenia.ubackup.bean.CloudFileInfo;
import com.norlenia.ubackup.bean.FileInfo;
import com.norlenia.ubackup.config.BackupTask;
import com.norlenia.ubackup.config.ConfigManager;
import com.norlenia.ubackup.constance.BackupConst;
import com.norlenia.ubackup.util.APPInfoUtil;
import com.norlenia.ubackup.util.DeviceUtils;
import com.norlenia.ubackup.util.FileUtil;
import com.norlenia.ubackup.util.SystemUtil;
import com.norlenia.utillib.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/**
 * 全局数据管理类
 */
public class DataManager {
    /**
     * Log tag passed to every LogUtil call in this class.
     */
    private static final String TAG = "ZsBackup.DataM";

    /**
     * Created eagerly during class initialisation, which the JVM performs once, so getInstance
     * always hands back this same object.
     */
    private static DataManager dataManager = new DataManager();

    /**
     * Private so that the static field above is the only place an instance is made.
     */
    private DataManager() {
    }

    public static DataManager getInstance() {
        return dataManager;
    }

    // 查询列
    private final String[] PROJECTION = {
            "_id",
            "mime_type",
            "_data"
    };

    // 辅助变量
    private static final String imageType = "image/%";
    private static final String[] ACCOUNT_PROJECTION = { "_id", "account_name",
            "calendar_displayName", "account_type" };

    /*系统应用管理存储区域***/
    private List<ApplicationBean> systemBackupApps;

    /**
     * Filled by loadRecoverData with the contacts entries of the backup task, each counted when
     * its file is contact.vcf or contact.xml.
     */
    private List<ApplicationBean> systemRecoverApps;
    /*系统应用管理存储区域 end***/

    /*用户应用管理存储区域***/
    private List<ApplicationBean> userBackupApps;

    /**
     * Filled by loadRecoverData with the task's APK entries whose file still exists and parses as
     * a package archive.
     */
    private List<ApplicationBean> userRecoverApps;
    /*用户应用管理存储区域 end***/


    /*文件管理存储区域***/
    private List<ApplicationBean> fileBackupApps;

    /**
     * One entry per file found inside the folder of each "文件" entry in the task; the folder entry
     * itself is not kept.
     */
    private List<ApplicationBean> fileRecoverApps;

    /*文件管理存储区域 end***/


    // 当前选择的备份/还原项目。 
    private BackupConst.ActionType actionType;

    /**
     * Cached carrier, filled on the first getCarrierType call.
     */
    private DeviceUtils.CarrierType carrierType;

    /**
     * 设置还原或备份的路径
     */
    private String backupPath;

    private String backupName;

    /**
     * 云端下载文件列表
     */
    private List<CloudFileInfo> cloudFileInfoList;

    /**
     * 传输文件列表
     */
    private List<File> deliveryFiles;
    /**
     * 云端删除文件列表
     */
    private List<CloudFileInfo> cloudDeleteFileList;

    /**
     * 备份任务。 
     */
    private BackupTask backupTask;

    private Map<Integer, Map<Integer, Boolean>> filterMap;

    /**
     * 云端预览文件
     */
    private CloudFileInfo previewCloudFile;

    // get-set methods
    public DeviceUtils.CarrierType getCarrierType() {
        // DeviceUtils.getCarrier is asked only while the field is null, so later calls reuse the
        // cached value until setCarrierType replaces it; setting null forces a fresh lookup.
        if (null == carrierType) {
            carrierType = DeviceUtils.getCarrier();
        }
        return carrierType;
    }

    public void setCarrierType(DeviceUtils.CarrierType carrierType) {
        this.carrierType = carrierType;
    }

    public BackupConst.ActionType getActionType() {
        return actionType;
    }

    public void setActionType(BackupConst.ActionType actionType) {
        this.actionType = actionType;
    }

    public String getBackupPath() {
        return backupPath;
    }

    public void setBackupPath(String backupPath) {
        this.backupPath = backupPath;
    }

    public String getBackupName() {
        return backupName;
    }

    public void setBackupName(String backupName) {
        this.backupName = backupName;
    }

    public BackupTask getBackupTask() {
        return backupTask;
    }

    public void setBackupTask(BackupTask backupTask) {
        this.backupTask = backupTask;
    }


    /*系统应用管理***/

    /**
     * 加载系统应用相关信息
     *
     * @return 系统应用list
     */
    public List<ApplicationBean> getSystemBackupApps(Context context) {
        // A null list triggers loadBackupData, which rebuilds all three backup lists at once. A
        // user or file list stored earlier through a setter is therefore replaced as well.
        if (null == systemBackupApps) {
            loadBackupData(context);
        }

        return systemBackupApps;
    }

    /**
     * 加载文件应用相关信息
     *
     * @return 文件应用list
     */
    public List<ApplicationBean> getFileBackupApps(Context context) {
        // The list stays non-null after loading even when no files are found, because
        // loadBackupData assigns the empty list before its early return, so the scan is not
        // repeated on every call.
        if (null == fileBackupApps) {
            loadBackupData(context);
        }

        return fileBackupApps;
    }

    /**
     * 设置SystemBackupApps
     */
    public void setSystemBackupApps(List<ApplicationBean> systemBackupApps) {
        // Storing null here makes the next getSystemBackupApps call reload all backup lists.
        this.systemBackupApps = systemBackupApps;
    }

    /**
     * 加载用户应用相关信息
     *
     * @return 用户应用list
     */
    public List<ApplicationBean> getUserBackupApps(Context context) {
        if (null == userBackupApps) {
            loadBackupData(context);
        }

        return userBackupApps;
    }


    /**
     * 设置用户应用相关信息
     */
    public void setUserBackupApps(List<ApplicationBean> userBackupApps) {
        this.userBackupApps = userBackupApps;
    }


    /**
     * 加载系统应用还原应用列表
     */
    public List<ApplicationBean> getSystemRecoverApps(Context context) {
        // Any null recover list triggers loadRecoverData, which reads
        // ConfigManager.parse(backupTask) and rebuilds all three recover lists. The current
        // backupTask decides the contents.
        if (null == systemRecoverApps) {
            loadRecoverData(context);
        }

        return systemRecoverApps;
    }

    /**
     * 设置系统应用还原应用列表
     */
    public void setSystemRecoverApps(List<ApplicationBean> systemRecoverApps) {
        this.systemRecoverApps = systemRecoverApps;
    }

    /**
     * 加载用户应用还原应用列表
     */
    public List<ApplicationBean> getUserRecoverApps(Context context) {
        // Same lazy rule as the other recover getters; the load also replaces the system and file
        // recover lists.
        if (null == userRecoverApps) {
            loadRecoverData(context);
        }

        return userRecoverApps;
    }

    /**
     * 设置用户应用还原应用列表
     */
    public void setUserRecoverApps(List<ApplicationBean> userRecoverApps) {
        this.userRecoverApps = userRecoverApps;
    }

    /**
     * 加载文件应用相关信息
     *
     * @return 文件应用list
     */
    public List<ApplicationBean> getFileRecoverApps(Context context) {
        // An empty task still leaves an empty, non-null list, so the task is parsed again only
        // after this field is reset to null.
        if (null == fileRecoverApps) {
            loadRecoverData(context);
        }

        return fileRecoverApps;
    }

    /**
     * 设置文件应用相关信息
     */
    public void setFileRecoverApps(List<ApplicationBean> fileRecoverApps) {
        this.fileRecoverApps = fileRecoverApps;
    }

    /**
     * 传送文件
     **/
    public void setDeliveryFiles(List<File> deliveryFiles) {
        // The elements are copied into a fresh ArrayList, so later edits to the caller's list do
        // not reach this one; a null argument yields an empty list rather than null.
        this.deliveryFiles = new ArrayList<>();

        if (null != deliveryFiles) {
            for (File file : deliveryFiles) {
                this.deliveryFiles.add(file);
            }
        }
    }

    public void addDeliveryFiles(List<File> deliveryFiles) {
        if (null != deliveryFiles) {
            // Appends to the list created by setDeliveryFiles. That method must have run first,
            // because the field starts null and addAll on it would throw for any non-null
            // argument.
            this.deliveryFiles.addAll(deliveryFiles);
        }
    }

    /**
     * 设置云端删除文件
     */
    public void setCloudDeleteFileList(List<CloudFileInfo> cloudFileInfoList) {
        // Keeps the caller's list object itself, so changes the caller makes afterwards are
        // visible through getCloudDeleteFileList.
        this.cloudDeleteFileList = cloudFileInfoList;
    }

    public List<CloudFileInfo> getCloudDeleteFileList() {
        return cloudDeleteFileList;
    }

    /**
     * 设置下载文件列表
     */
    public void setDownloadFileList(List<CloudFileInfo> cloudFileInfoList) {
        // Stored as given and returned by getCloudFileInfoList; no copy is taken.
        this.cloudFileInfoList = cloudFileInfoList;
    }

    /**
     * 云端预览文件
     */
    public void setPreviewCloudFile(CloudFileInfo previewCloudFile) {
        this.previewCloudFile = previewCloudFile;
    }

    public List<CloudFileInfo> getCloudFileInfoList() {
        return cloudFileInfoList;
    }

    public CloudFileInfo getPreviewCloudFile() {
        return previewCloudFile;
    }

    /**
     * 获取传送文件
     **/
    public List<File> getDeliveryFiles() {
        // Returns the internal list itself, which is null until setDeliveryFiles has been called
        // once.
        return deliveryFiles;
    }

    public Map<Integer, Map<Integer, Boolean>> getFilterMap() {
        return filterMap;
    }

    public void setFilterMap(Map<Integer, Map<Integer, Boolean>> filterMap) {
        this.filterMap = filterMap;
    }


    /**
     * Description 加载备份的数据
     *
     * @param context 上下文
     */
    public void loadBackupData(Context context) {
        // All three lists are replaced up front, so a partial failure below still leaves them
        // non-null and holding whatever was added before it.
        systemBackupApps = new ArrayList<>();

        userBackupApps = new ArrayList<>();

        fileBackupApps = new ArrayList<>();

        PackageManager packageManager = context.getPackageManager();

        // 系统应用存储。 
        for (int i = 0; i < BackupConst.SYSTEM_APPS.length; i++) {
            try {
                ApplicationBean applicationBean = new ApplicationBean();
                switch (i) {
                    case 0:
                        applicationBean.setName(context.getString(R.string.contact));
                        applicationBean.setIcon(context.getDrawable(R.drawable.contact));

                        LogUtil.i(TAG, "getSystemAppDataCount(BackupConst.CONTACT) = " + getSystemAppDataCount(BackupConst.CONTACT));
                        int backupCount = getSystemAppDataCount(BackupConst.CONTACT);
                        // Estimate scaled from the row count and stored as the data size: 500
                        // contacts give 500 / 1000 × 34.3 = 17.15, truncated to 17, and fewer than
                        // 30 contacts give 0.
                        int backupTime = (int) (backupCount * 1.0f / 1000f * 34.3);
                        applicationBean.setDataCount(backupCount);
                        applicationBean.setDataSize(backupTime);
                        break;
                    default:
                        break;
                }
                // PACKAGE_INDEX selects the package-name column of the row, which later code
                // compares against to recognise the contacts entry.
                applicationBean.setPackageName(BackupConst.SYSTEM_APPS[i][BackupConst.PACKAGE_INDEX]);
                // The carrier is stored as its enum ordinal, so reordering DeviceUtils.CarrierType
                // changes the stored numbers.
                applicationBean.carrierType = getCarrierType().ordinal();
                systemBackupApps.add(applicationBean);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // 三方应用存储
        List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);
        for (PackageInfo packageInfo : packageInfos) {
            // 获取到用户安装的apk信息
            if (!isSystemApp(packageInfo) && !packageInfo.packageName.equals(APPInfoUtil.getPackgeName(context))) {
                ApplicationBean applicationBean = new ApplicationBean();
                applicationBean.setPackageName(packageInfo.packageName);
                applicationBean.setIcon(packageInfo.applicationInfo
                        .loadIcon(packageManager));
                applicationBean.setName(packageInfo.applicationInfo.loadLabel(
                        packageManager).toString());
                applicationBean.setVersion(packageInfo.versionName);
                applicationBean.setVersionCode(packageInfo.versionCode);
                applicationBean.carrierType = getCarrierType().ordinal();

                // sourceDir is the installed APK path. Its byte length is converted by
                // FileUtil.byte2Megabyte, and the size stays unset when the path is not a regular
                // file.
                File file = new File(packageInfo.applicationInfo.sourceDir);
                if (file.exists() && file.isFile()) {
                    long apk_size = file.length();
                    applicationBean.setSize(FileUtil.byte2Megabyte(apk_size));
                }

                userBackupApps.add(applicationBean);
            }
        }

        // 文件应用存储
        List<FileInfo> fileInfoList = FileUtil.getFilesAllInfo(FileUtil.getRootFolder().toString());
        // With no files under the root folder the method ends here. fileBackupApps is then empty
        // but not null, and the other two lists are already complete.
        if (fileInfoList == null || fileInfoList.size() <= 0) {
            return;
        }
        for (FileInfo fileInfo : fileInfoList) {
            ApplicationBean applicationBean = new ApplicationBean();
            // The literal "文件" acts as a marker package name that packageTaskDetailInfo and
            // loadRecoverData test to tell file entries from apps.
            applicationBean.setPackageName("文件");
            applicationBean.setName(fileInfo.getFileName());
            applicationBean.setBackupRootPath(fileInfo.getFilePath());
            fileBackupApps.add(applicationBean);
        }
    }

    /**
     * Description 判断当前应用程序是否是系统自带的程序
     *
     * @param pInfo 包管家信息
     * @return 是否为系统自带程序
     */
    public boolean isSystemApp(PackageInfo pInfo) {
        // Tests the FLAG_SYSTEM bit of the application flags, so updated system apps that keep the
        // flag also count as system.
        return (pInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    /**
     * 获取系统备份列表应用类型个数
     *
     * @param systemAppType 应用类型(0,联系人)
     * @return 数量
     */
    private int getSystemAppDataCount(int systemAppType) {
        // Only BackupConst.CONTACT is handled; any other type falls to default and returns 0.
        int count = 0;
        Context context = BaseApplication.getAppContext();
        ContentResolver resolver = BaseApplication.getAppContext().getContentResolver();
        Cursor cursor = null;
        switch (systemAppType) {
            case BackupConst.CONTACT:
                // 读取联系人
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)
                        != PackageManager.PERMISSION_GRANTED) {
                    // Without READ_CONTACTS granted the count is 0 and no query runs, so the
                    // backup list shows zero contacts instead of failing.
                    count = 0;
                    break;
                }
                // A null projection with no selection returns every row of
                // ContactsContract.Contacts, so the count is the number of aggregated contacts.
                cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
                if (null != cursor) {
                    count = cursor.getCount();
                }
            // The CONTACT case has no break and deliberately falls through here, so the cursor
            // opened above is closed before returning.
            default:
                if (null != cursor) {
                    cursor.close();
                }
                break;
        }

        return count;
    }

    /**
     * sd卡多目录
     *
     * @return 存储卡位置(sd卡或者扩展卡)
     */
    public static File getSDCardFolder() {

        // Returns the external storage root while it is mounted, and otherwise the data directory.
        File lFile = null;
        String lStorageState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(lStorageState)) {
            lFile = Environment.getExternalStorageDirectory();
        } else {
            lFile = Environment.getDataDirectory();
        }

        return lFile;
    }

    /**
     * Description 获取file文件的大小
     *
     * @param file 文件
     * @return file文件大小
     */
    private long getTotalSizeOfFilesInDir(final File file) {
        // Recursively sums file lengths. A path that is neither a file nor a listable directory
        // (listFiles returns null) adds 0, including one that does not exist.
        if (file.isFile()) {
            return file.length();
        }

        final File[] children = file.listFiles();
        long total = 0;

        if (children != null) {
            for (final File child : children) {
                total += getTotalSizeOfFilesInDir(child);
            }
        }

        return total;
    }

    /**
     * Description 完成任务包相关信息的封装
     *
     * @param backupApplicationBeanList 初始数据
     * @return 封装后的数据
     */
    public List<ApplicationBean> packageTaskDetailInfo(List<ApplicationBean> backupApplicationBeanList) {
        // Updates the beans in place and returns the same list, so the caller's objects change
        // too.
        PackageInfo packageInfo = null;
        PackageManager packageManager = BaseApplication.getAppContext().getPackageManager();
        for (int j = 0; j < backupApplicationBeanList.size(); j++) {
            ApplicationBean applicationBean = backupApplicationBeanList.get(j);
            String packageName = applicationBean.getPackageName();

            // For the contacts entry, package name, icon and version come from the installed
            // package. If the package is missing, NameNotFoundException leaves the bean untouched.
            if (packageName.equals(BackupConst.SYSTEM_APPS[0][BackupConst.PACKAGE_INDEX])) {
                try {
                    packageInfo = packageManager.getPackageInfo(packageName, 0);
                    applicationBean.setPackageName(packageInfo.packageName);
                    applicationBean.setIcon(packageInfo.applicationInfo.loadIcon(packageManager));
                    applicationBean.setVersion(packageInfo.versionName);
                    applicationBean.setVersionCode(packageInfo.versionCode);

                    if (packageName.equals(BackupConst.SYSTEM_APPS[0][BackupConst.PACKAGE_INDEX])) {
                        applicationBean.setName(BaseApplication.getAppContext().getString(R.string.contact));
                    }
                } catch (PackageManager.NameNotFoundException e1) {
                    e1.printStackTrace();
                }
            } else if (packageName.equals("文件")) {
                // The folder of copied files is shown by its package name, as the backup lists it.
                applicationBean.setName(packageName);
            } else {
                // As in loadRecoverData, the recover path is relative to the backup data folder.
                String backRootPath = BackupConst.FILE_ROOT_PATH + "/Android/data/com.norlenia.ubackup/backup/data"
                        + applicationBean.getRecoverAbsoluteFile();
                LogUtil.d(TAG, ".packageTaskDetailInfo() recoverAbsoluteFile:" + backRootPath);
                // appName
                String label = "";

                // When the backed-up APK is missing, the loop moves on and the bean stays in the
                // list unchanged.
                File file = new File(backRootPath);
                if (file.exists() && file.isFile()) {
                    label = file.getName();
                    LogUtil.d(TAG, ".packageTaskDetailInfo() label:" + label);
                    // apk文件后缀为apk
                    if (label.endsWith(".apk")) {
                        // replace removes every ".apk" in the name, not just the suffix:
                        // "a.apk.b.apk" becomes "a.b".
                        label = label.replace(".apk", "");
                    }
                } else {
                    continue;
                }

                // getPackageArchiveInfo returns null for a file it cannot parse, in which case the
                // bean keeps its earlier package name, name and version.
                PackageInfo info = packageManager.getPackageArchiveInfo(backRootPath, PackageManager.GET_ACTIVITIES);
                if (info != null) {
                    applicationBean.setPackageName(info.packageName);
                    applicationBean.setName(label);
                    applicationBean.setVersion(info.versionName);
                    applicationBean.setVersionCode(info.versionCode);
                }
            }
        }

        return backupApplicationBeanList;
    }

    /*系统应用管理 end***/


    /*还原管理***/

    /**
     * 加载备份任务内的数据到dataManger
     */
    private void loadRecoverData(Context context) {
        // The lists are reset before parsing, so each recover getter sees non-null lists even when
        // the task yields nothing.
        systemRecoverApps = new ArrayList<>();

        userRecoverApps = new ArrayList<>();

        fileRecoverApps = new ArrayList<>();

        // ConfigManager.parse reads the entries of the current backupTask, so setBackupTask must
        // be called before any recover getter triggers this load.
        List<ApplicationBean> backupApplicationBeanList = ConfigManager.parse(backupTask);
        PackageManager packageManager = context.getPackageManager();

        // 备份任务中的应用列表，为空时不加载
        if (backupApplicationBeanList == null || backupApplicationBeanList.isEmpty()) {
            // An empty task leaves all three recover lists empty but non-null, so they are not
            // reloaded on the next get.
            LogUtil.d(TAG, ".loadRecoverData() applicationBeanList is null or empty ");
            return;
        }
        for (int j = 0; j < backupApplicationBeanList.size(); j++) {
            ApplicationBean applicationBean = backupApplicationBeanList.get(j);
            String packageName = applicationBean.getPackageName();
            // Contacts entries are always added to systemRecoverApps; only those whose file ends
            // in contact.vcf or contact.xml also get a count, name and check mark.
            if (packageName.equals(BackupConst.SYSTEM_APPS[0][BackupConst.PACKAGE_INDEX])) {
                try {
                    applicationBean.setPackageName(packageName);
                    //添加相关联系人等信息
                    if (packageName.equals(BackupConst.SYSTEM_APPS[0][BackupConst.PACKAGE_INDEX])) {
                        if (applicationBean.getRecoverAbsoluteFile().endsWith("contact.vcf")
                                || applicationBean.getRecoverAbsoluteFile().endsWith("contact.xml")) {
                            // The path is built the same way as for the other entries: recover
                            // path "/t1/contact.xml" gives FILE_ROOT_PATH +
                            // "/Android/data/com.norlenia.ubackup/backup/data/t1/contact.xml".
                            String contactBackPath = BackupConst.FILE_ROOT_PATH
                                    + "/Android/data/com.norlenia.ubackup/backup/data"
                                    + applicationBean.getRecoverAbsoluteFile();
                            // The password text is read through FileUtil.getContentByAES from the
                            // password file and passed through SystemUtil.getEncryption before it
                            // is used to decrypt the backup.
                            String pwdContent = SystemUtil.getEncryption(FileUtil.getContentByAES(
                                    FileUtil.getPwdFilePath(), BackupConst.PWD_TXT));
                            // Returns 0 when the file cannot be opened, decrypted or parsed at
                            // all, so the entry is still listed, just with a zero count.
                            int backupCount = getContactInfoCount(contactBackPath, pwdContent);
                            LogUtil.i(TAG, "联系人数量：backupCount =" + backupCount);
                            // Same estimate as the backup side but scaled by 42.0: 500 contacts
                            // give 500 / 1000 × 42 = 21.
                            int backupTime = (int) (backupCount * 1.0f / 1000f * 42.0f);
                            applicationBean.setDataSize(backupTime);
                            applicationBean.setDataCount(backupCount);
                            applicationBean.setName(context.getString(R.string.contact));

                            // Counted contacts entries start checked, so they are selected for
                            // restore by default.
                            applicationBean.setCheck(true);

                        }
                    }
                    systemRecoverApps.add(applicationBean);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            } else if (packageName.equals("文件")) {
                // For a file entry the recover path names a folder. Each file found in it becomes
                // its own "文件" bean, and the folder bean itself is dropped.
                String backRootPath = BackupConst.FILE_ROOT_PATH + "/Android/data/com.norlenia.ubackup/backup/data"
                        + applicationBean.getRecoverAbsoluteFile();
                List<FileInfo> fileInfoList = FileUtil.getFilesAllInfo(backRootPath);
                if (fileInfoList == null || fileInfoList.size() <= 0) {
                    // A missing or empty folder contributes nothing, and the loop continues with
                    // the next task entry.
                    continue;
                }
                for (FileInfo fileInfo : fileInfoList) {
                    // Reassigns the loop's local variable only; the task's original bean in
                    // backupApplicationBeanList is left as it was.
                    applicationBean = new ApplicationBean();
                    applicationBean.setPackageName("文件");
                    applicationBean.setName(fileInfo.getFileName());
                    applicationBean.setBackupRootPath(fileInfo.getFilePath());
                    fileRecoverApps.add(applicationBean);
                }
            } else {
                // Every remaining entry is treated as a backed-up APK located under the backup
                // data folder.
                String recoverAbsoluteFile = applicationBean.getRecoverAbsoluteFile();
                String backRootPath = BackupConst.FILE_ROOT_PATH + "/Android/data/com.norlenia.ubackup/backup/data"
                        + recoverAbsoluteFile;
                LogUtil.d(TAG, ".loadRecoverData() recoverAbsoluteFile:" + backRootPath);
                // appName
                String label = "";

                File file = new File(backRootPath);
                if (file.exists() && file.isFile()) {
                    label = file.getName();
                    // apk文件后缀为apk
                    if (label.endsWith(".apk")) {
                        label = label.replace(".apk", "");
                    }
                } else {
                    // An APK file that no longer exists is skipped and never reaches
                    // userRecoverApps.
                    continue;
                }

                PackageInfo info = packageManager.getPackageArchiveInfo(backRootPath, PackageManager.GET_ACTIVITIES);
                // Only archives that the package manager can parse are listed; the package name
                // from the archive overrides the one stored in the task.
                if (info != null) {
                    applicationBean.setPackageName(info.packageName);

                    // getApkIcon returns null when the archive cannot be read or loading the icon
                    // runs out of memory; default_icon then stands in.
                    Drawable drawable = getApkIcon(BaseApplication.getAppContext(), backRootPath);
                    if (null != drawable) {
                        applicationBean.setIcon(drawable);
                    } else {
                        applicationBean.setIcon(BaseApplication.getAppContext().getDrawable(R.drawable.default_icon));
                    }

                    applicationBean.setName(label);
                    applicationBean.setVersion(info.versionName);
                    applicationBean.setVersionCode(info.versionCode);
                    userRecoverApps.add(applicationBean);
                }
            }
        }
    }

    /**
     * 获取联系人列表个数
     *
     * @param backPath 备份文件地址
     * @param pwd      备份文件密码
     * @return 联系人个数
     */
    private int getContactInfoCount(String backPath, String pwd) {
        // Builds a full ContactInfo for each contact but returns only how many were completed.
        XmlPullParser pullParser = null;
        List<ContactInfo> contactInfoList = null;
        ContactInfo contactInfo = null;
        List<ContactInfo.Phone> phoneList = null;
        List<ContactInfo.Email> emailList = null;
        List<ContactInfo.IM> IMList = null;
        List<ContactInfo.Address> addressList = null;
        List<ContactInfo.Web> webList = null;
        List<ContactInfo.Event> eventList = null;
        List<ContactInfo.Relation> relationList = null;
        List<String> groupsList = null;

        try {
            pullParser = Xml.newPullParser();
            File file = new File(backPath);

            InputStream input = new FileInputStream(file);

            // The file is decrypted with pwd through ContactEncryption.decrypt and parsed as UTF-8
            // XML; a wrong password surfaces as an exception caught below.
            pullParser.setInput(ContactEncryption.decrypt(input, pwd), "UTF-8");//为Pull解释器设置要解析的数据源（解密后的输入流）

            // 获取解析到的事件
            int eventCode = pullParser.getEventType();

            // 当解析到文档结束事件时，循环结束
            while (eventCode != XmlPullParser.END_DOCUMENT) {
                switch (eventCode) {
                    case XmlPullParser.START_TAG:
                        // The result list exists only after a "contacts" start tag. Without one,
                        // the first completed contact throws on add, the catch ends parsing, and
                        // the method returns 0.
                        if ("contacts".equals(pullParser.getName())) { // 联系人列表开始
                            contactInfoList = new ArrayList();
                        } else if ("contact".equals(pullParser.getName())) {
                            // Each "contact" start gets fresh child lists, so phones or emails
                            // from one contact never leak into the next.
                            contactInfo = new ContactInfo();
                            phoneList = new ArrayList();
                            emailList = new ArrayList();
                            IMList = new ArrayList();
                            addressList = new ArrayList();
                            webList = new ArrayList();
                            eventList = new ArrayList();
                            relationList = new ArrayList();
                            groupsList = new ArrayList();
                        } else if ("id".equals(pullParser.getName())) {
                            String id = pullParser.nextText();
                            // nextText reads the element's text and leaves the parser on its end
                            // tag, so the next() at the bottom of the loop moves past that tag.
                            contactInfo.setId(id);
                        } else if ("name".equals(pullParser.getName())) {
                            String name = pullParser.nextText();
                            contactInfo.setName(name);
                        } else if ("phoneticName".equals(pullParser.getName())) {
                            String phoneticName = pullParser.nextText();
                            contactInfo.setPhoneticName(phoneticName);
                        } else if ("number".equals(pullParser.getName())) {
                            ContactInfo.Phone phone = new ContactInfo.Phone();
                            if(pullParser.getAttributeCount() >0) {
                                // The type is taken from the first attribute, whatever its name;
                                // an element without attributes keeps no type.
                                String phoneType = pullParser.getAttributeValue(0);
                                phone.setPhoneType(phoneType);
                            }

                            String number = pullParser.nextText();
                            phone.setNumber(number);
                            phoneList.add(phone);
                        }  else if ("company".equals(pullParser.getName())) {
                            String company = pullParser.nextText();
                            contactInfo.setCompany(company);
                        }  else if ("title".equals(pullParser.getName())) {
                            String title = pullParser.nextText();
                            contactInfo.setTitle(title);
                        } else if ("email".equals(pullParser.getName())) {
                            ContactInfo.Email email = new ContactInfo.Email();
                            if(pullParser.getAttributeCount() >0) {
                                String emailType = pullParser.getAttributeValue(0);
                                email.setEmailType(emailType);
                            }

                            String emailStr = pullParser.nextText();
                            email.setEmail(emailStr);
                            emailList.add(email);
                        } else if ("Im".equals(pullParser.getName())) {
                            ContactInfo.IM IM = new ContactInfo.IM();
                            if(pullParser.getAttributeCount() >0) {
                                String ImType = pullParser.getAttributeValue(0);
                                IM.setImType(ImType);
                            }
                            String ImNumber = pullParser.nextText();
                            IM.setIm(ImNumber);
                            IMList.add(IM);
                        } else if ("address".equals(pullParser.getName())) {
                            ContactInfo.Address address = new ContactInfo.Address();
                            if(pullParser.getAttributeCount() >0) {
                                String addressType = pullParser.getAttributeValue(0);
                                address.setAddressType(addressType);
                            }
                            String addressStr = pullParser.nextText();
                            address.setAddress(addressStr);
                            addressList.add(address);
                        } else if ("note".equals(pullParser.getName())) {
                            String note = pullParser.nextText();
                            contactInfo.setNote(note);
                        } else if ("nickName".equals(pullParser.getName())) {
                            String nickName = pullParser.nextText();
                            contactInfo.setNickName(nickName);
                        } else if ("webUrl".equals(pullParser.getName())) {
                            ContactInfo.Web web = new ContactInfo.Web();
                            if(pullParser.getAttributeCount() >0) {
                                String webType = pullParser.getAttributeValue(0);
                                web.setWebType(webType);
                            }
                            String webUrl = pullParser.nextText();
                            web.setWebUrl(webUrl);
                            webList.add(web);
                        } else if ("startDate".equals(pullParser.getName())) {
                            ContactInfo.Event event = new ContactInfo.Event();
                            if(pullParser.getAttributeCount() >0) {
                                String eventKind = pullParser.getAttributeValue(0);
                                event.setEventType(eventKind);
                            }
                            String startDate = pullParser.nextText();
                            event.setStartDate(startDate);
                            eventList.add(event);
                        } else if ("relationName".equals(pullParser.getName())) {
                            ContactInfo.Relation relation = new ContactInfo.Relation();
                            if(pullParser.getAttributeCount() >0) {
                                String relationType = pullParser.getAttributeValue(0);
                                relation.setRelationType(relationType);
                            }
                            String relationName = pullParser.nextText();
                            relation.setName(relationName);
                            relationList.add(relation);
                        } else if ("groupTitle".equals(pullParser.getName())) {
                            String group = pullParser.nextText();
                            groupsList.add(group);
                        }

                        break;

                    case XmlPullParser.END_TAG: // 判断当前事件是否为标签元素结束事件
                        // Only the closing "contact" tag attaches the collected lists and adds the
                        // contact, so a contact cut off by a parse error is not counted.
                        if ("contact".equals(pullParser.getName())) { // 判断结束标签元素是否是contact
                            contactInfo.setPhoneList(phoneList);
                            contactInfo.setEmailList(emailList);
                            contactInfo.setIMList(IMList);
                            contactInfo.setAddressList(addressList);
                            contactInfo.setWebList(webList);
                            contactInfo.setEventList(eventList);
                            contactInfo.setRelationList(relationList);
                            contactInfo.setGroupsList(groupsList);
                            contactInfoList.add(contactInfo);
                            // Cleared so that a child tag outside any contact throws and ends
                            // parsing, instead of writing into the previous contact.
                            contactInfo = null;
                        }
                        break;
                }
                eventCode = pullParser.next();//进入下一个元素并触发相应事件
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // After an exception, the contacts completed before it are still counted, since
        // contactInfoList keeps what was added.
        int iNum = 0;
        if (null != contactInfoList && contactInfoList.size() > 0) {
            iNum = contactInfoList.size();
        }
        return iNum;
    }

    /**
     * Counts "smsinfo" elements in an encrypted XML backup the same way getContactInfoCount counts
     * contacts, returning 0 when nothing could be read.
     */
    private int getSMSInfoCount(String backPath, String pwd) {
        XmlPullParser pullParser = null;
        List<SmsInfo> smsInfoList = null;
        SmsInfo smsInfo = null;

        try {
            pullParser = Xml.newPullParser();

            File file = new File(backPath);

            InputStream input = new FileInputStream(file);

            pullParser.setInput(ContactEncryption.decrypt(input, pwd), "UTF-8"); //为Pull解释器设置要解析的数据源（解密后的输入流）

            // 获取解析到的事件
            int eventCode = pullParser.getEventType();

            // 当解析到文档结束事件时，循环结束
            while (eventCode != XmlPullParser.END_DOCUMENT) {
                switch (eventCode) {
                    case XmlPullParser.START_TAG:
                        if ("smsinfos".equals(pullParser.getName())) { // 短信列表开始
                            smsInfoList = new ArrayList();
                        } else if ("smsinfo".equals(pullParser.getName())) {
                            smsInfo = new SmsInfo();
                        } else if ("address".equals(pullParser.getName())) {
                            String address = pullParser.nextText();
                            smsInfo.setAddress(address);
                        } else if ("date".equals(pullParser.getName())) {
                            // date, type and read are parsed as numbers. A non-numeric value
                            // throws NumberFormatException, which ends the parse with the messages
                            // completed so far.
                            long date = Long.parseLong(pullParser.nextText());
                            smsInfo.setDate(date);
                        }  else if ("type".equals(pullParser.getName())) {
                            int type = Integer.parseInt(pullParser.nextText());
                            smsInfo.setType(type);
                        }  else if ("body".equals(pullParser.getName())) {
                            String body = pullParser.nextText();
                            smsInfo.setBody(body);
                        }  else if ("subject".equals(pullParser.getName())) {
                            String subject = pullParser.nextText();
                            smsInfo.setSubject(subject);
                        }  else if ("read".equals(pullParser.getName())) {
                            int read = Integer.parseInt(pullParser.nextText());
                            smsInfo.setRead(read);
                        }

                        break;

                    case XmlPullParser.END_TAG: // 判断当前事件是否为标签元素结束事件
                        if ("smsinfo".equals(pullParser.getName())) { // 判断结束标签元素是否是smsinfo
                            // A message is counted only when its closing "smsinfo" tag is reached,
                            // and only if a "smsinfos" start tag created the list.
                            smsInfoList.add(smsInfo);
                            smsInfo = null;
                        }
                        break;
                }
                eventCode = pullParser.next(); // 进入下一个元素并触发相应事件
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        int iNum = 0;
        if (null != smsInfoList && smsInfoList.size() > 0) {
            iNum = smsInfoList.size();
        }
        return iNum;
    }

    /**
     * Sets the same flag on every bean, for select-all or clear-all.
     */
    public void setCheckState(List<ApplicationBean> list, boolean isCheck) {
        for (ApplicationBean applicationBean : list) {
            applicationBean.setCheck(isCheck);
        }
    }

    public void setCheckState(List<ApplicationBean> list, int itemPosition, boolean isCheck) {
        // Changes only the bean at itemPosition; an out-of-range position matches no index, so
        // nothing changes and nothing is thrown.
        for (int i = 0; i < list.size(); i++) {
            if (itemPosition == i) {
                list.get(i).setCheck(isCheck);
            }
        }
    }

    /**
     * Counts beans whose flag equals isCheck: passing false counts the unchecked ones, and an
     * empty list gives 0.
     */
    public int getCheckState(List<ApplicationBean> list, boolean isCheck) {
        int iCount = 0;

        for (ApplicationBean applicationBean : list) {
            if (isCheck == applicationBean.isCheck()) {
                iCount++;
            }
        }

        return iCount;
    }

    /**
     * Returns a new list holding the same bean objects, in their original order, so changing a
     * returned bean changes the source list's bean.
     */
    public List<ApplicationBean> getApplicationBeans(List<ApplicationBean> list, boolean isCheck) {
        List<ApplicationBean> applicationBeanList = new ArrayList<>();

        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).isCheck() == isCheck) {
                applicationBeanList.add(list.get(i));
            }
        }

        return applicationBeanList;
    }

    /**
     * Reads an icon from an APK file that is not installed.
     */
    public static Drawable getApkIcon(Context context, String apkPath) {
        PackageManager pm = context.getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
        if (info != null) {
            ApplicationInfo appInfo = info.applicationInfo;
            // Pointing sourceDir and publicSourceDir at the archive lets loadIcon read the icon
            // from the APK file itself.
            appInfo.sourceDir = apkPath;
            appInfo.publicSourceDir = apkPath;
            try {
                return appInfo.loadIcon(pm);
            } catch (OutOfMemoryError e) {
                // Out-of-memory while decoding the icon is logged and turned into a null result
                // for the caller's fallback.
                LogUtil.e("ApkIconLoader", e.toString());
            }
        }
        return null;
    }

}
