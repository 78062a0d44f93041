/*
 * Reads a password-encrypted XML backup of text messages into SmsInfo records and queues each one
 * as an insert into an SMS content provider. writeDataToDB depends on the list getSmsInfo returns:
 * it takes record i and adds one ContentProviderOperation to a batch the caller owns, and the
 * insert takes effect only once that batch is applied.
 */
package com.norlenia.smslibs.strategy;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.net.Uri;
import android.util.Xml;

import com.norlenia.encryptionlibs.ContactEncryption;
import com.norlenia.smslibs.SmsInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class OppoRecoverStrategy implements IRecoverBaseContact {

    @Override
    public List<SmsInfo> getSmsInfo(String model, String systemVersion, String savePath, String password) {
        // Stays null until a smsinfos start tag is met, so a file without it returns null rather
        // than an empty list.
        List<SmsInfo> smsInfos = null;
        SmsInfo smsInfo = null;
        try {
            XmlPullParser parser = Xml.newPullParser(); // 由android.util.Xml创建一个XmlPullParser实例
            File file = new File(savePath);    // XML文件的路径
            InputStream in = new FileInputStream(file);
            parser.setInput(ContactEncryption.decrypt(in, password), "UTF-8");    // 设置输入流
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        if ("smsinfos".equals(parser.getName())) {
                            smsInfos = new ArrayList<>();
                        }
                        if ("smsinfo".equals(parser.getName())) {
                            smsInfo = new SmsInfo();
                        }
                        // nextText returns the text and parks the parser on this element's end
                        // tag, so the later getName checks match nothing else; that end tag also
                        // skips the END_TAG case.
                        if ("address".equals(parser.getName())) {
                            String phoneNumber = parser.nextText(); // 获取地址的值
                            smsInfo.setAddress(phoneNumber);
                        }
                        if ("date".equals(parser.getName())) {
                            // Text such as 1500 becomes 1500L; anything non-numeric throws, ending
                            // parsing with only the records added before it.
                            long date = Long.parseLong(parser.nextText());
                            smsInfo.setDate(date);
                        }
                        if ("type".equals(parser.getName())) {
                            int type = Integer.parseInt(parser.nextText());
                            smsInfo.setType(type);
                        }
                        if ("body".equals(parser.getName())) {
                            String body = parser.nextText();
                            smsInfo.setBody(body);
                        }
                        if ("subject".equals(parser.getName())) {
                            String subject = parser.nextText();
                            smsInfo.setSubject(subject);
                        }
                        if ("read".equals(parser.getName())) {
                            int read = Integer.parseInt(parser.nextText());
                            smsInfo.setRead(read);
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if ("smsinfo".equals(parser.getName())) {
                            // Only complete records are added, in file order, so index i in
                            // writeDataToDB matches the position in the file.
                            smsInfos.add(smsInfo);
                            smsInfo = null;
                        }
                        break;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            // Failures while opening, decrypting or parsing are printed and swallowed, leaving the
            // caller null or the records completed earlier.
            e.printStackTrace();
        }
        return smsInfos;
    }

    @Override
    public void writeDataToDB(ContentResolver resolver, Uri smsUri, int i, ArrayList<ContentProviderOperation> contentProviderOperations,
                              SmsInfo smsInfo, List<SmsInfo> smsInfoLists, int total, String model, String systemVersion) throws Exception {
        // The passed smsInfo is overwritten with entry i, which must be in 0 to size-1 or an
        // IndexOutOfBoundsException reaches the caller.
        smsInfo = smsInfoLists.get(i);
        // Yield is allowed so the provider may commit after this insert and let other work run
        // when a big batch is applied.
        contentProviderOperations.add(ContentProviderOperation.newInsert(smsUri)
                .withValue("address", smsInfo.getAddress())
                .withValue("type", smsInfo.getType())
                .withValue("date", smsInfo.getDate())
                .withValue("body", smsInfo.getBody())
                .withValue("subject", smsInfo.getSubject())
                .withValue("read", smsInfo.getRead())
                .withYieldAllowed(true)
                .build());
    }
}
