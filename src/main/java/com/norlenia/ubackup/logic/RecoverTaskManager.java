/*
 * Deletes or renames a saved backup set on storage. deleteRecoverTask removes the set's directory
 * tree depth-first through deleteDirectory and deleteFile, and it refreshes the media store only
 * on success. renameRecoverTask rewrites the paths in every entry parsed from the set's config,
 * renames the directory, writes a fresh config and then updates the task object. It returns null
 * when parsing or the rename fails, but localTask.name has already been set to the current folder
 * name by then.
 */
package com.norlenia.ubackup.logic;

import com.norlenia.ubackup.application.BaseApplication;
import com.norlenia.ubackup.bean.ApplicationBean;
import com.norlenia.ubackup.config.BackupTask;
import com.norlenia.ubackup.config.ConfigManager;
import com.norlenia.ubackup.util.DeviceUtils;
import com.norlenia.ubackup.util.FileUtil;
import com.norlenia.utillib.LogUtil;

import java.io.File;
import java.util.List;

public class RecoverTaskManager {

    private static final String TAG = "ZsBackup.RecoverTaskManager";

    public RecoverTaskManager() {
    }

    public boolean deleteRecoverTask(String backupPath) {
        boolean isSuccess;
        LogUtil.d(TAG, ".deleteRecoverTask() backupRootPath:" + backupPath);
        isSuccess = deleteDirectory(backupPath);
        if (isSuccess) {
            FileUtil.updateFileMediaStore(BaseApplication.getAppContext(), backupPath);
        }
        return isSuccess;
    }

    /**
     * The set's folder "<backup data>/Old" becomes "<backup data>/New"; the config entries, whose
     * files are named relative to the backup data folder ("/Old/..."), are rewritten to "/New/...".
     */
    public BackupTask renameRecoverTask(BackupTask localTask, String newName) {
        String storage = DeviceUtils.getSuggestStoragePath(BaseApplication.getAppContext());
        // The current folder name is the old name used in the path replacement below.
        localTask.name = new File(localTask.backupPath).getName();
        String backupRootPath;
        LogUtil.d(TAG, ".renameRecoverTask() task.name:" + localTask.name);
        // The new folder sits beside the old one. For example, .../data/Old with newName New gives
        // .../data/New.
        backupRootPath = new File(localTask.backupPath).getParent() + File.separator + newName;
        LogUtil.d(TAG, ".renameRecoverTask() newBackupRoot:" + backupRootPath);
        List<ApplicationBean> applicationBeans = ConfigManager.parse(localTask);
        if (applicationBeans == null) {
            return null;
        } else {

            boolean isRenameSuccess = false;
            for (ApplicationBean applicationBean : applicationBeans) {
                // ConfigManager.create writes to <storage> + root.
                applicationBean.setBackupRootPath(backupRootPath.substring(storage.length()) + File.separator);
                String recoverAbsoluteFile = applicationBean.getRecoverAbsoluteFile();
                // The old folder name is swapped for the new one by plain string replacement, and
                // the backup file is set to the same value.
                recoverAbsoluteFile = recoverAbsoluteFile.replace("/" + localTask.name + "/", "/" + newName + "/");
                LogUtil.d(TAG, ".renameRecoverTask() recoverAbsoluteFile:" + recoverAbsoluteFile);
                applicationBean.setRecoverAbsoluteFile(recoverAbsoluteFile);
                applicationBean.setBackupAbsoluteFile(recoverAbsoluteFile);
            }
            File oldName = new File(localTask.backupPath);
            File newRename = new File(backupRootPath);
            // The config is rewritten only if the directory rename succeeded. The task object
            // below is updated only then; otherwise null is returned.
            if (oldName != null && oldName.isDirectory()) {
                isRenameSuccess = oldName.renameTo(newRename);
                if (isRenameSuccess) {
                    // create merges the config already in the folder; the renamed entries replace it.
                    new File(backupRootPath, ConfigManager.CONFIG_FILE_NAME).delete();
                    ConfigManager.create(applicationBeans);
                    LogUtil.d(TAG, ".renameRecoverTask() task.backupPath:" + localTask.backupPath + "|newName:" + newName);
                }
            }
            if (!isRenameSuccess) {
                return null;
            }
            localTask.name = newName;
            localTask.backupPath = backupRootPath;
            localTask.configAbsolutePath = backupRootPath + File.separator + "config.json";

            FileUtil.updateFileMediaStore(BaseApplication.getAppContext(), backupRootPath);
        }

        return localTask;
    }


    public boolean deleteFile(String sPath) {
        boolean flag = false;
        File file = new File(sPath);
        // 路径为文件且不为空则进行删除
        if (file.isFile() && file.exists()) {
            // deleteFile returns false only when the path is not an existing regular file.
            file.delete();
            flag = true;
        }
        return flag;
    }

    public boolean deleteDirectory(String sPath) {
        boolean isDirSuccess = false;
        // 如果sPath不以文件分隔符结尾，自动添加文件分隔符
        if (!sPath.endsWith(File.separator)) {
            sPath = sPath + File.separator;
        }
        File dirFile = new File(sPath);
        // 如果dir对应的文件不存在，或者不是一个目录，则退出
        if (!dirFile.exists() || !dirFile.isDirectory()) {
            return false;
        }
        boolean isDelSuccess = true;
        // 删除文件夹下的所有文件(包括子目录)
        File[] files = dirFile.listFiles();
        if (files != null) {
            for (File file : files) {
                // 删除子文件
                if (file.isFile()) {
                    isDelSuccess = deleteFile(file.getAbsolutePath());
                    if (!isDelSuccess) {
                        // Stops at the first failed deletion and returns false. Entries already
                        // removed stay removed, and the rest remain.
                        break;
                    }
                } else { // 删除子目录
                    isDelSuccess = deleteDirectory(file.getAbsolutePath());
                    if (!isDelSuccess) {
                        break;
                    }
                }
            }
        }
        if (!isDelSuccess) {
            return false;
        }
        // 删除当前目录
        if (dirFile.delete()) {
            isDirSuccess = true;
        } else {
            isDirSuccess = false;
        }
        return isDirSuccess;
    }

}
