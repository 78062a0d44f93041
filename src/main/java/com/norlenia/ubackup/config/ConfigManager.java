/*
 * Keeps each backup folder's config.json, the list of apps and backup files a backup holds. create
 * merges the given beans with the entries already in that folder's config, drops entries that
 * repeat a backup file and writes the result as JSON with Gson; the two parse methods turn a
 * config back into ApplicationBean lists. scan, scanAllFolder and the packageBackupTask helpers
 * turn folders holding a config into BackupTask objects sorted newest first, destroy deletes
 * backup files, and isBackupPath fills the static rootAbsolutePathList shared across calls.
 */
package com.norlenia.ubackup.config;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.norlenia.ubackup.application.BaseApplication;
import com.norlenia.ubackup.bean.ApplicationBean;
import com.norlenia.ubackup.config.gson.BackupConfigModel;
import com.norlenia.ubackup.constance.BackupConst;
import com.norlenia.ubackup.util.DeviceUtils;
import com.norlenia.ubackup.util.FileUtil;
import com.norlenia.utillib.LogUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ConfigManager {
    private static final String TAG = "ZsBackup.ConfigM";
    /**
     * Written as the bakVersion of every config create writes.
     */
    public static final int BACKUP_VERSION = 1;
    /**
     * A folder counts as a backup only when this file sits directly inside it.
     */
    public static final String CONFIG_FILE_NAME = "config.json";
    /**
     * isBackupPath keeps a config's folder only when the folder name contains this separator.
     */
    public static final String TASK_NAME_TIME_SEPERATOR = "---";

    /**
     * @param beanList application config info
     * @return create file success
     */
    public static boolean create(List<ApplicationBean> beanList) {
        // Set from the first non-null bean, so that bean alone decides which folder the config
        // goes to; it stays empty if every bean is null.
        String root = "";
        // -1 means not yet set; the first non-null bean's carrier type becomes the type of the
        // whole config, and -1 is written if there is none.
        int carrierType = -1;
        BackupConfigModel configModel = new BackupConfigModel();
        configModel.bakVersion = BACKUP_VERSION;
        // Device and OS version are the same fixed values in every config.
        configModel.device = "pollux";
        configModel.osVersion = "7.0";
        List<BackupConfigModel.BackupConfigItemModel> itemOldModels = new ArrayList<>();
        List<BackupConfigModel.BackupConfigItemModel> itemModels = new ArrayList<>();

        // entries of the existing config file of the same backup folder
        List<ApplicationBean> mBeanList = parse(beanList);
        // A null result means no usable config, and then only the given beans are written.
        if (mBeanList != null && mBeanList.size() > 0) {
            for (ApplicationBean bean : mBeanList) {
                BackupConfigModel.BackupConfigItemModel itemModel = new BackupConfigModel.BackupConfigItemModel();
                itemModel.packageName = bean.getPackageName();
                itemModel.pkgSize = bean.getSize();
                itemModel.bakFile = bean.getBackupAbsoluteFile();
                itemModel.dataSize = bean.getDataSize();
                itemModel.bakAppDataPath = bean.getBackupAppDataPath();
                itemOldModels.add(itemModel);
            }
        }

        // beanList itself must be non-null; null entries are logged and skipped.
        for (ApplicationBean bean : beanList) {
            if (bean == null) {
                LogUtil.i(TAG, ".create() bean is null");
                continue;
            }

            if (carrierType == -1) {
                carrierType = bean.carrierType;
            }

            if (root.isEmpty()) {
                root = DeviceUtils.getSuggestStoragePath(BaseApplication.getAppContext()) + bean.getBackupRootPath();
            }
            BackupConfigModel.BackupConfigItemModel itemModel = new BackupConfigModel.BackupConfigItemModel();
            itemModel.packageName = bean.getPackageName();
            itemModel.pkgSize = bean.getSize();
            itemModel.bakFile = bean.getBackupAbsoluteFile();
            itemModel.dataSize = bean.getDataSize();
            itemModel.bakAppDataPath = bean.getBackupAppDataPath();

            itemModels.add(itemModel);
        }
        // New entries equal to an old one by BackupConfigItemModel.equals are dropped, then all
        // old entries are appended, so new entries come first.
        itemModels.removeAll(itemOldModels);
        itemModels.addAll(itemOldModels);

        // Where a new and an old entry name the same backup file but are not equal, the earlier
        // new one is kept: new a.apk of size 5 and old a.apk of size 4 leave only the size 5
        // entry.
        itemModels = removeDuplicate(itemModels);

        LogUtil.i(TAG, "itemModels = " + itemModels);
        configModel.carriergType = carrierType;
        configModel.packages = itemModels;

        Gson gson = new Gson();
        String json = gson.toJson(configModel);

        /** create config file
         *
         */
        FileUtil.writeString(root, CONFIG_FILE_NAME, json);
        /** notify the media scanner
         *
         */
        FileUtil.notifySystemToScan(BaseApplication.getAppContext(), root + CONFIG_FILE_NAME);
        return true;
    }

    // keeps the first entry for each backup file
    private static List<BackupConfigModel.BackupConfigItemModel> removeDuplicate(List<BackupConfigModel.BackupConfigItemModel> list) {
        LogUtil.i(TAG, "list.size() = " + list.size() + ",list = " + list);
        // Works in place and returns the same list. For each i, j runs from the end down to i + 1,
        // so removing index j never shifts an index still to be checked: backup files [x, y, x, x]
        // lose indexes 3 and 2 when i = 0 and end as [x, y].
        for (int i = 0; i < list.size() - 1; i++) {
            for (int j = list.size() - 1; j > i; j--) {
                // Each entry after the first must have a non-null bakFile, since equals is called
                // on it.
                if (list.get(j).bakFile.equals(list.get(i).bakFile)) {
                    list.remove(j);
                }
            }
        }
        LogUtil.i(TAG, "list.size() = " + list.size() + ",list = " + list);
        return list;
    }

    /**
     * delete the backup files of the given applications
     *
     * @param beanList
     */
    public static void destroy(List<ApplicationBean> beanList) {
        // Makes the shared data folder be deleted at most once per call; it turns true only after
        // a deletion, so a missing folder is looked for again on the next bean.
        boolean isSystemDataDeleted = false;
        for (ApplicationBean bean : beanList) {
            // Each bean needs a non-null backup file path. Paths containing /backup/app delete
            // just that file; any other bean deletes its whole root folder if that root contains
            // /backup/data.
            if (bean.getBackupAbsoluteFile().contains("/backup/app")) {
                File file = new File(bean.getBackupAbsoluteFile());
                if (file.exists()) {
                    file.delete();
                }
            } else {
                if (!isSystemDataDeleted) {
                    if (bean.getBackupRootPath().contains("/backup/data")) {
                        File file = new File(DeviceUtils.getSuggestStoragePath(BaseApplication.getAppContext()) + bean.getBackupRootPath());
                        if (file.exists() && file.isDirectory()) {
                            delete(file);
                            isSystemDataDeleted = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * Deletes depth first: children go before their directory, since File.delete removes only an
     * empty directory. A null from listFiles is handled like an empty directory.
     */
    private static void delete(File file) {
        if (file.isFile()) {
            file.delete();
        } else if (file.isDirectory()) {
            File[] childFiles = file.listFiles();
            if (childFiles == null || childFiles.length == 0) {
                file.delete();
            } else {
                for (int i = 0; i < childFiles.length; i++) {
                    delete(childFiles[i]);
                }
                file.delete();
            }
        }
    }

    /**
     * parse config file
     *
     * @return application config info
     */
    private static List<ApplicationBean> parse(List<ApplicationBean> beanList) {
        // Reads the config in the folder of the first bean (the folder create writes to). Returns
        // null, not an empty list, when the file is missing, malformed or has no packages list;
        // null entries are skipped.
        List<ApplicationBean> beans = null;
        String json = null;
        for (ApplicationBean bean : beanList) {
            if (bean != null) {
                // The root path and config.json are joined with nothing between them, so the root
                // path has to end with a separator for the file to be found inside the folder.
                json = FileUtil.readString(DeviceUtils.getSuggestStoragePath(BaseApplication.getAppContext()) + bean.getBackupRootPath() + CONFIG_FILE_NAME);
                break;
            }
        }

        Gson gson = new Gson();
        BackupConfigModel configModel = null;
        try {
            // Only JsonSyntaxException is caught, leaving configModel null; a null json makes Gson
            // return null as well.
            configModel = gson.fromJson(json, BackupConfigModel.class);
        }catch (JsonSyntaxException e){
            LogUtil.e(TAG, ".parse() json parse error");
        }
        if (configModel == null) {
            LogUtil.i(TAG, ".create() bean is null");
            return beans;
        }
        List<BackupConfigModel.BackupConfigItemModel> packages = configModel.packages;
        if (packages == null) {
            LogUtil.i(TAG, ".create() packages is null");
            return beans;
        }
        beans = new ArrayList<>();
        for (BackupConfigModel.BackupConfigItemModel itemModel : packages) {
            if (itemModel == null) {
                LogUtil.i(TAG, ".create() packages is null");
                continue;
            }
            ApplicationBean bean = new ApplicationBean();
            bean.setPackageName(itemModel.packageName);
            // packageName must be non-null; the entry for the package at
            // BackupConst.SYSTEM_APPS[0] keeps a null backupAppDataPath.
            if(!itemModel.packageName.equals(BackupConst.SYSTEM_APPS[0][BackupConst.PACKAGE_INDEX])) {
                bean.setBackupAppDataPath(itemModel.bakAppDataPath);
            }
            // Both file fields get the recorded backup file; backupRootPath is not set here and
            // stays null.
            bean.setRecoverAbsoluteFile(itemModel.bakFile);
            bean.setBackupAbsoluteFile(itemModel.bakFile);
            bean.setSize(itemModel.pkgSize);
            bean.setDataSize(itemModel.dataSize);
            // The config's single carrier type is copied into every bean.
            bean.carrierType = configModel.carriergType;
            beans.add(bean);
        }
        return beans;
    }

    /**
     * parse config file of the given task
     *
     * @return application config info
     */
    public static List<ApplicationBean> parse(BackupTask backupTask) {
        // Same mapping as the private parse, but read from the config path the task records; null
        // when the task or its path is null, and in the same unreadable-config cases. Keep the two
        // mappings in step.
        List<ApplicationBean> beans = null;
        if (backupTask == null || backupTask.configAbsolutePath == null) {
            return beans;
        }
        String json = FileUtil.readString(backupTask.configAbsolutePath);
        Gson gson = new Gson();
        BackupConfigModel configModel = null;
        try {
            configModel = gson.fromJson(json, BackupConfigModel.class);
        }catch (JsonSyntaxException e){
            LogUtil.e(TAG, ".parse() json parse error");
        }
        if (configModel == null) {
            LogUtil.i(TAG, ".create() bean is null");
            return beans;
        }

        List<BackupConfigModel.BackupConfigItemModel> packages = configModel.packages;
        if (packages == null) {
            LogUtil.i(TAG, ".create() packages is null");
            return beans;
        }
        beans = new ArrayList<>();
        for (BackupConfigModel.BackupConfigItemModel itemModel : packages) {
            if (itemModel == null) {
                LogUtil.i(TAG, ".create() packages is null");
                continue;
            }
            ApplicationBean bean = new ApplicationBean();
            bean.setPackageName(itemModel.packageName);
            if(!itemModel.packageName.equals(BackupConst.SYSTEM_APPS[0][BackupConst.PACKAGE_INDEX])) {
                bean.setBackupAppDataPath(itemModel.bakAppDataPath);
            }
            bean.setRecoverAbsoluteFile(itemModel.bakFile);
            bean.setBackupAbsoluteFile(itemModel.bakFile);
            bean.setSize(itemModel.pkgSize);
            bean.setDataSize(itemModel.dataSize);
            bean.carrierType = configModel.carriergType;
            beans.add(bean);
        }
        return beans;
    }

    /**
     * Filled by isBackupPath, which creates it on first use and only ever appends, so repeated
     * walks of the same tree add the same folders again.
     */
    static ArrayList<String> rootAbsolutePathList;

    /**
     * scan all folder
     *
     * @return backup task list
     */
    public static List<BackupTask> scanAllFolder() {

        // Every folder under the backup data folder (where backups are written) that holds a
        // config.json is a task.
        List<BackupTask> rootPathLists = new ArrayList<>();
        // A fixed folder under Android/data on the suggested storage path.
        String folder = DeviceUtils.getSuggestStoragePath(BaseApplication.getAppContext()) + "/Android/data/com.norlenia.ubackup/backup/data";
        // list() gives null for a missing or unreadable folder; the loop then runs zero times and
        // the result is an empty list.
        String[] files = new File(folder).list();
        for (int i = 0; files != null && i < files.length; i++) {
            // Entries that do not hold a config.json, plain files included, give null and are
            // skipped.
            BackupTask backupTask = packageBackupTask(folder + File.separator + files[i]);
            if (backupTask != null) {
                rootPathLists.add(backupTask);
            }
        }
        // BackupTask.compareTo puts the newest config first.
        Collections.sort(rootPathLists);
        return rootPathLists;

    }

    /**
     * Walks the tree below rootAbsolutePath depth first and adds every folder that directly holds
     * config.json and whose name contains the separator; it returns nothing. Null, empty or
     * unlistable paths end that branch: data/a---b/config.json adds data/a---b, while
     * data/plain/config.json adds nothing.
     */
    public static void isBackupPath(String rootAbsolutePath) {
        if (rootAbsolutePath == null || rootAbsolutePath.isEmpty()) {
            return;
        }
        File rootDir = new File(rootAbsolutePath);
        File[] rootFiles = rootDir.listFiles();
        if (rootFiles == null) {
            return;
        }

        if (rootAbsolutePathList == null) {
            rootAbsolutePathList = new ArrayList<>();
        }

        for (int i = 0; i < rootFiles.length; i++) {

            // Subfolders are searched before the next file of this level, and task folders are
            // searched into as well.
            if (rootFiles[i].isDirectory()) {
                isBackupPath(rootFiles[i].getAbsolutePath());
                continue;
            }
            String filename = rootFiles[i].getName();
            if (filename.equals(CONFIG_FILE_NAME)) {
                LogUtil.i(TAG, ".isBackupPath() filename:" + filename);
                File parentFile = rootFiles[i].getParentFile();
                if(parentFile != null && parentFile.getName().contains(TASK_NAME_TIME_SEPERATOR)){
                    LogUtil.i(TAG, ".isBackupPath() parentFile.getAbsolutePath():" + parentFile.getAbsolutePath());
                    rootAbsolutePathList.add(parentFile.getAbsolutePath());
                }
            }
        }
    }

    /**
     * scan backup folder
     *
     * @return backup task list
     */
    public static List<BackupTask> scan() {
        // folders[1] stays null without an external card, and the null check below skips it.
        boolean hasExternalSD = DeviceUtils.isExistExternalSd(BaseApplication.getAppContext());
        String[] folders = new String[2];

        folders[0] = DeviceUtils.getStoragePath(BaseApplication.getAppContext(), false) + "/backup/data";
        if (hasExternalSD) {
            folders[1] = DeviceUtils.getStoragePath(BaseApplication.getAppContext(), true) + "/backup/data";
        }

        List<BackupTask> rootPathLists = new ArrayList<>();
        for (String folder : folders) {
            if (folder != null && !folder.isEmpty()) {
                LogUtil.d(TAG, ".scan() folder:" + folder);
                // Each returned name is joined to the folder with a separator and tried as a task
                // folder.
                String[] files = FileUtil.scanFile(folder);
                if (files != null) {
                    for (String f : files) {
                        String rootAbsolutePath = folder + File.separator + f;
                        BackupTask backupTask = packageBackupTask(rootAbsolutePath);
                        if (backupTask != null) {
                            rootPathLists.add(backupTask);
                        }
                    }
                }
            }
        }

        Collections.sort(rootPathLists);
        return rootPathLists;
    }


    /**
     * package backup task
     *
     * @param rootAbsolutePath backup folder
     * @return BackupTask, null if the folder has no config file
     */
    public static BackupTask packageBackupTask(String rootAbsolutePath) {
        String configAbsolutePath = rootAbsolutePath + File.separator + CONFIG_FILE_NAME;
        LogUtil.d(TAG, ".packageBackupTask() configAbsolutePath:" + configAbsolutePath);
        File configFile = new File(configAbsolutePath);

        BackupTask backupTask = null;
        if (configFile.exists()) {
            // The time below uses the pattern BackupTask.compareTo parses; if the two drift apart,
            // comparisons fall into its parse-failure branch.
            backupTask = new BackupTask();
            backupTask.configAbsolutePath = configAbsolutePath;
            File rootFile = new File(rootAbsolutePath);
            String name = rootFile.getName();
            // The task is named after its folder and timed by its config file's last write.
            backupTask.time = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.CHINA).format(new Date(configFile.lastModified()));
            backupTask.name = name;
            backupTask.backupPath = rootAbsolutePath;
            LogUtil.d(TAG, ".packageBackupTask() name:" + name);
        }
        return backupTask;
    }

    /**
     * package file path to BackupTask
     *
     * @param selectFolder
     * @return BackupTask, may null
     */
    public static BackupTask packageSelectFolder2Task(String selectFolder) {
        // Checks more than packageBackupTask, which only tests that the config exists: the
        // selection must be a directory and its config a regular file, else null is returned.
        BackupTask backupTask = null;
        File selectFile = new File(selectFolder);
        if (selectFile.exists() && selectFile.isDirectory()) {
            String configFilePath = selectFile + File.separator + CONFIG_FILE_NAME;
            File configFile = new File(configFilePath);
            if (configFile.exists() && configFile.isFile()) {
                backupTask = packageBackupTask(selectFolder);
            }
        }
        return backupTask;
    }
}
