/*
 * Contract that reads a file at a path, opened with a password, into SmsInfo records, then queues
 * one record per call, chosen by index, into a ContentProviderOperation list.
 */
package com.norlenia.smslibs.strategy;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.net.Uri;

import com.norlenia.smslibs.SmsInfo;

import java.util.ArrayList;
import java.util.List;

public interface IRecoverBaseContact {
    List<SmsInfo> getSmsInfo(String model, String systemVersion, String savePath, String password);

    void writeDataToDB(ContentResolver mResolver, Uri smsUri, int i, ArrayList<ContentProviderOperation> contentProviderOperations,
                       SmsInfo smsInfo, List<SmsInfo> smsInfoLists, int total, String model, String systemVersion) throws Exception;
}
