/*
 * Declares one hook that writes SmsInfo data from a Cursor or list to a file or stream, given a
 * password, cancel flag, model and version.
 */
package com.norlenia.smslibs.strategy;

import android.content.Context;
import android.database.Cursor;

import com.norlenia.smslibs.SmsInfo;

import java.io.File;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.List;

public interface IBackupBaseContact {
    void writeDataToFile(Context context, Cursor cursor, List<SmsInfo> smsInfos, OutputStream outputStream, StringWriter stringWriter, File file, String systemModel, String systemVersion, boolean isCancel, String password) throws Exception;
}
