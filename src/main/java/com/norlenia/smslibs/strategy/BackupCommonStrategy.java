/*
 * Reads each row of the message cursor into an SmsInfo, adds it to the caller's list, and streams
 * the same values as XML into the caller's StringWriter. The root element is always opened and
 * closed, so a null or empty cursor still yields a complete document with no entries. Text columns
 * pass through xmlText before they are stored and written, so the list and the XML hold the same
 * cleaned values.
 */
package com.norlenia.smslibs.strategy;

import android.content.Context;
import android.database.Cursor;
import android.util.Xml;

import com.norlenia.contactlibs.SerializerUtil;
import com.norlenia.smslibs.SmsInfo;

import java.io.File;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

/**
 * 短信备份(通用)：把 cursor 中的短信写成 XML 放进 stringWriter，并加入 smsInfos；
 * 文件由 SmsService 加密写入。格式为各 RecoverStrategy 解析的
 * <smsinfos><smsinfo><address/><date/><type/><body/><subject/><read/></smsinfo>...</smsinfos>。
 */
public class BackupCommonStrategy implements IBackupBaseContact {

    @Override
    public void writeDataToFile(Context context, Cursor cursor, List<SmsInfo> smsInfos, OutputStream outputStream,
                                StringWriter stringWriter, File file, String systemModel, String systemVersion,
                                boolean isCancel, String password) throws Exception {
        XmlSerializer serializer = Xml.newSerializer();
        serializer.setOutput(stringWriter);
        serializer.startDocument("utf-8", true);
        serializer.startTag(null, "smsinfos");
        // With a null cursor the loop is skipped, but the closing tags below still produce a
        // well-formed empty document.
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    SmsInfo smsInfo = new SmsInfo();
                    smsInfo.setAddress(xmlText(cursor.getString(cursor.getColumnIndex("address"))));
                    smsInfo.setDate(cursor.getLong(cursor.getColumnIndex("date")));
                    smsInfo.setType(cursor.getInt(cursor.getColumnIndex("type")));
                    smsInfo.setBody(xmlText(cursor.getString(cursor.getColumnIndex("body"))));
                    smsInfo.setSubject(xmlText(cursor.getString(cursor.getColumnIndex("subject"))));
                    smsInfo.setRead(cursor.getInt(cursor.getColumnIndex("read")));
                    // The entry is added before its XML is written, so if serializing that row
                    // throws, the list already holds it.
                    smsInfos.add(smsInfo);

                    serializer.startTag(null, "smsinfo");
                    SerializerUtil.serializeData(serializer, smsInfo.getAddress(), "address");
                    // Numbers are written as decimal text, e.g. a date of 1700000000000 becomes
                    // "1700000000000".
                    SerializerUtil.serializeData(serializer, String.valueOf(smsInfo.getDate()), "date");
                    SerializerUtil.serializeData(serializer, String.valueOf(smsInfo.getType()), "type");
                    SerializerUtil.serializeData(serializer, smsInfo.getBody(), "body");
                    SerializerUtil.serializeData(serializer, smsInfo.getSubject(), "subject");
                    SerializerUtil.serializeData(serializer, String.valueOf(smsInfo.getRead()), "read");
                    serializer.endTag(null, "smsinfo");
                }
            } finally {
                // Closing the cursor in finally releases it even when a row fails; the exception
                // still propagates to the caller.
                cursor.close();
            }
        }
        serializer.endTag(null, "smsinfos");
        serializer.endDocument();
        // flush pushes any buffered output into stringWriter before the caller reads it.
        serializer.flush();
    }

    /**
     * 去掉 XML 1.0 不允许的控制字符，否则 serializer 会抛异常，整个备份失败。
     */
    private static String xmlText(String text) {
        return text == null ? null : text.replaceAll("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F\\uFFFE\\uFFFF]", "");
    }
}
