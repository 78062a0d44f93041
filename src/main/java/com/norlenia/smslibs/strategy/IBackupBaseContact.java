package com.norlenia.smslibs.strategy;

import android.content.Context;
import android.database.Cursor;

import com.norlenia.smslibs.SmsInfo;

import java.io.File;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.List;

/**
 * Backup side: writes the messages read from the cursor to a file; failures are thrown to the
 * caller.
 */
public interface IBackupBaseContact {
    void writeDataToFile(Context mContext, Cursor cursor, List<SmsInfo> smsInfos, OutputStream outputStream, StringWriter stringWriter, File file, String path, String extraPath, boolean appendBackupPath, String password) throws Exception;
}
