/*
 * Owns the app's SQLite database "backup.db" through one shared SQLiteOpenHelper. The constructor
 * is private, and the holder class builds the instance the first time getInstance is called. On
 * first open the framework calls onCreate, which builds the backup_task table. executeSql runs
 * caller-supplied statements against an already opened database.
 */
package com.norlenia.ubackup.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.norlenia.ubackup.application.BaseApplication;
import com.norlenia.utillib.LogUtil;

public class DBHelper extends SQLiteOpenHelper {

    private static final String TAG = "ZsBackup.DBH";

    /** 数据库名称 */
    public static final String DB_NAME = "backup.db";
    /** 版本 */
    public static final int DB_VERSION = 1;



    private DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        LogUtil.d(TAG,".onCreate()");
    }


    /**
     * Runs only when the database file does not exist yet; later schema changes must go through
     * onUpgrade with a higher DB_VERSION.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        /*备份任务的表*/
        db.execSQL("CREATE TABLE backup_task("
                + " _id INTEGER PRIMARY KEY AUTOINCREMENT "
                + ",backup_name TEXT "
                + ", backup_time INTEGER "
                + ",target_device TEXT "
                + ",backup_folder TEXT "
                + ",os_version TEXT "
                + ",backup_version INTEGER "
                + ",status INTEGER "
                + ")");
    }

    /**
     * Does nothing, so raising DB_VERSION alone changes no tables.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Runs statements in array order with no transaction; a null db skips everything, and a
     * statement that throws stops the loop with the earlier ones already applied.
     */
    public void executeSql(SQLiteDatabase db, String[] sqls) {
        if (null != db) {
            for (String sql : sqls) {
                db.execSQL(sql);
            }
        }
    }

    public static DBHelper getInstance() {
        return DBHelperSingletonHolder.sSingleInstance;
    }

    /**
     * The JVM creates sSingleInstance once, when the holder class is first used, so nothing is
     * built before the first getInstance call.
     */
    private static class DBHelperSingletonHolder {
        private static DBHelper sSingleInstance = new DBHelper(BaseApplication.getAppContext());
    }
}
