/*
 * Shared constants for the backup app: storage roots and relative folders, backup file suffixes,
 * password file locations, and string keys used for login and backup settings. Most values are
 * compile-time literals. FILE_ROOT_PATH and the three hidden file names are computed once, when
 * the class is first loaded.
 */
package com.norlenia.ubackup.constance;

import com.norlenia.ubackup.application.BaseApplication;
import com.norlenia.ubackup.util.DeviceUtils;
import com.norlenia.ubackup.util.StringUtil;

public class BackupConst {
    /**
     * Not final and evaluated at class load from the application context, so BaseApplication must
     * already hold its context before any code touches BackupConst; a later change to the
     * suggested storage path is not picked up unless this field is reassigned.
     */
    public static String FILE_ROOT_PATH = DeviceUtils.getSuggestStoragePath(BaseApplication.getAppContext());
    public static final String EXTERNAL_PATH = "/Android/data/com.norlenia.ubackup";

    /**
     * Equal to SYSTEM_BACKUP_RELATIVE_PATH plus "/MyBackup"; changing one without the other splits
     * where files are written and read.
     */
    public static final String SYSTEM_RELATIVE_PATH = "/backup/data/MyBackup";
    public static final String SYSTEM_BACKUP_RELATIVE_PATH = "/backup/data";
    public static final String APP_BACKUP_RELATIVE_PATH = "/backup/app";
    public static final String BACKUP_PATH = "/backup";

    /** app备份的后缀名 */
    public static final String APP_BACKUP_SUFFIX = ".apk";
    /** 应用数据备份的后缀名 */
    public static final String APP_DATA_BACKUP_SUFFIX = ".tar";

    /** 短信密码文件 */
    public static final String SMS_PWD_PATH = "/MyBackup/sms/pwd.txt";
    /** 电话密码 */
    public static final String CALLING_PWD_PATH = "/MyBackup/calllog/pwd.txt";
    /** 联系人密码文件 */
    public static final String CONTACTS_PWD_PATH = "/MyBackup/contact/pwd.txt";
    /** 日历密码文件 */
    public static final String CALENDAR_PWD_PATH = "/MyBackup/calendar/pwd.txt";
    //联系人
    public static final int CONTACT = 0;


    /**
     * Each name is a leading dot, the MD5 text that StringUtil returns for a fixed word, then
     * ".txt"; the dot hides the file from default listings on Unix-like file systems.
     */
    public static final String PWD_TXT = "."+ StringUtil.encryptByMD5("pwd") + ".txt";
    public static final String SECURITY_TXT = "."+StringUtil.encryptByMD5("security")+".txt";
    public static final String PASS_TIP = "."+StringUtil.encryptByMD5("passTip")+".txt";
    /** 密码文件的 AES key；"000000" 用它加密即"免密"标记 */
    public static final String PWD_AES_KEY = "0101010101010101";
    // 联系人的
    public static final String[][] SYSTEM_APPS = {
            {"com.android.dialer", "contact"}
    };

    /**
     * Tells shared code whether it is running a backup or a restore.
     */
    public enum ActionType {
        /** 备份 */
        BACKUP,
        /** 恢复 */
        RECOVER
    }
    /**
     * Ends with "/" so a file name can be appended directly.
     */
    public static final String ROOT_FILE_NAME = "NoteBook" + "/";


    /**是否登陆****/
    public static final String POCKET_READER_IS_LOGIN = "pocket_reader_is_login";
    /**
     * String keys for the stored login state and user profile values; renaming one loses values
     * already saved under the old key.
     */
    public static final String POCKET_READER_SESSION_ID = "pocket_reader_sessionId";
    public static final String POCKET_READER_USER_ID= "pocket_reader_user_id";
    public static final String POCKET_READER_HEADICON= "pocket_reader_headicon";
    public static final String POCKET_READER_HEADICON_URL = "pocket_reader_headicon_url";
    public static final String POCKET_READER_NICK_NAME = "pocket_reader_nick_name";
    public static final String POCKET_READER_USER_NAME = "pocket_reader_user_name";
    public static final String SESSION_ID= "sessionId";
    public static final String PASSWORD= "password";
    public static final String USER_ID= "user_id";
    public static final String USER_PHONE= "user_phone";
    public static final String USER_NAME= "user_name";

    /**
     * Keys and action names for automatic backup, upload and success records; they must match
     * wherever the same values are read back.
     */
    public static final String ACTION_AUTO_BACKUP = "action_auto_backup";
    public static final String PROMPT_TAB= "prompt_tab";
    public static final String SHAREDPREFERENCES_BACKUP_SWITCH= "SharedPreferences_backup_switch";
    public static final String UPLOAD_BACKUP_SWITCH= "upload_backup_switch";
    public static final String SHAREDPREFERENCES_BACKUP_SUCCESS_TYPE = "SharedPreferences_backup_success_type";
    public static final String SHAREDPREFERENCES_BACKUP_SUCCESS_TIME = "SharedPreferences_backup_success_time";
    public static final String USE_DATA= "user_data";
    public static final String TOTAL_DATA= "total_data";
    /**
     * Column indexes into a SYSTEM_APPS row: SYSTEM_APPS[0][PACKAGE_INDEX] is "com.android.dialer"
     * and SYSTEM_APPS[0][FOLDER_INDEX] is "contact".
     */
    public static final int PACKAGE_INDEX = 0;
    public static final int FOLDER_INDEX = 1;

}
