/*
 * Writes one contact as a contact XML element: id, name and the optional phonetic name from the
 * row the caller's cursor is on, phone numbers from a Phone query, other data kinds from a Data
 * query sorted by raw contact, and group memberships from a third query. The caller owns the
 * serializer and the cursor, so it has to position the cursor and open and close any enclosing
 * tags. Typed values are written as text with a type attribute, which is the shape the recovery
 * strategies read back. Only IOException from the serializer is caught.
 */
package com.norlenia.contactlibs.strategy;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.norlenia.contactlibs.ContentResolverUtils;
import com.norlenia.contactlibs.SerializerUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

/**
 * 类描述：oneplus备份
 */
public class OneplusBackupStrategy implements IBackupBaseContract {
    /**
     * The cursor must already be on a row and include the _ID, DISPLAY_NAME and PHONETIC_NAME
     * columns. systemModel and systemVersion are not read.
     */
    @Override
    public void writeDataToFile(XmlSerializer serializer, Cursor cursor, ContentResolver contentResolver, String systemModel, String systemVersion) {
        String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
        String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
        String phoneticName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHONETIC_NAME));
        String note=null;
        try {
            serializer.startTag(null, "contact");

            //序列化一个联系人（序列化标签）
            SerializerUtil.serializeData(serializer, contactId, "id");
            //序列化联系人的姓名（序列化标签）
            SerializerUtil.serializeData(serializer, name, "name");
            //部分手机没有拼音
            if (!TextUtils.isEmpty(phoneticName)) {
                // The phoneticName tag is left out when the value is null or empty, so recovery
                // sees no such tag and keeps a null phonetic name.
                SerializerUtil.serializeData(serializer, phoneticName, "phoneticName");
            }

            //查询某人（contactId）所有的电话号码
            String[] projection3 = null;
            // The contact id is joined straight into the selection as a number, while the Data
            // query below binds it as an argument.
            String seletion3 = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId;
            String[] seletionArgs3 = null;
            String sortOder3 = null;
            Cursor phonesCur = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection3, seletion3, seletionArgs3, sortOder3);
            //遍历所有的电话号码
            while(phonesCur.moveToNext()) {
                //序列化电话
                //序列化电话号码（序列化标签）
                String number = phonesCur.getString(phonesCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                //序列化电话的类型（序列化属性）
                String phoneType = phonesCur.getString(phonesCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));

                // The type is read as a string and written as an attribute, for example
                // phoneType="2". Recovery parses it back with Integer.parseInt, so it has to stay
                // a decimal integer.
                SerializerUtil.serializeData(serializer, number, "number", "phoneType", phoneType);
            }
            //关闭游标
            phonesCur.close();

            // Rows are sorted by RAW_CONTACT_ID, so the data kinds of a contact merged from
            // several raw contacts come out grouped by raw contact. The loop has no Phone or
            // StructuredName branch, so numbers and names are not written a second time.
            Cursor dataCur = contentResolver.query(ContactsContract.Data.CONTENT_URI, null, ContactsContract.Data.CONTACT_ID + " = ?", new String[]{contactId}, ContactsContract.Data.RAW_CONTACT_ID);
            if (dataCur != null) {
                while (dataCur.moveToNext()) {
                    //查询出来的数据都放在Data表中，用mimetype对数据进行区分
                    String mimetype = dataCur.getString(dataCur.getColumnIndex(ContactsContract.Data.MIMETYPE));

                    //序列化 组织信息
                    if (ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE.equals(mimetype)) {
                        //公司名
                        String company = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
                        //职称
                        String title = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE));
                        //工作
                        String job = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.JOB_DESCRIPTION));
                        //部门
                        String department = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DEPARTMENT));
                        // Each organization row writes all four tags in this fixed order. A
                        // contact with two organization rows gives repeated tags, and when parsed
                        // back the later value wins.
                        SerializerUtil.serializeData(serializer, company, "company");
                        SerializerUtil.serializeData(serializer, title, "title");
                        SerializerUtil.serializeData(serializer, department, "department");
                        SerializerUtil.serializeData(serializer, job, "job");
                    }

                    //序列化email
                    if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(mimetype)) {
                        String email = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                        String emailType = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
                        SerializerUtil.serializeData(serializer, email, "email", "emailType", emailType);
                    }

                    //序列化通讯
                    if (ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE.equals(mimetype)) {
                        String Im = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Im.DATA));
                        String ImType = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Im.TYPE));
                        SerializerUtil.serializeData(serializer, Im, "Im", "ImType", ImType);
                    }

                    //序列化地址
                    if (ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE.equals(mimetype)) {
                        String address = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS));
                        String addressType = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE));
                        SerializerUtil.serializeData(serializer, address, "address", "addressType", addressType);
                    }

                    //序列化备注
                    if (ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE.equals(mimetype)) {
                        // note is declared outside the loop but is only written out here, once per
                        // note row.
                        note = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Note.NOTE));
                        SerializerUtil.serializeData(serializer, note, "note");
                    }

                    //序列化昵称
                    if (ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE.equals(mimetype)) {
                        String nickName = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Nickname.NAME));
                        SerializerUtil.serializeData(serializer, nickName, "nickName");
                    }

                    //序列化网址
                    if (ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE.equals(mimetype)) {
                        String webType = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Website.TYPE));
                        // Website.DATA is the column that holds the URL, and it is written as the
                        // webUrl element's text.
                        String webUrl = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Website.DATA));
                        SerializerUtil.serializeData(serializer, webUrl, "webUrl", "webType", webType);
                    }

                    //序列化事件
                    if (ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE.equals(mimetype)) {
                        String eventType = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Event.TYPE));
                        String startDate = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE));
                        // The date is kept as the stored string, with no parsing or reformatting.
                        SerializerUtil.serializeData(serializer, startDate, "startDate", "eventType", eventType);
                    }

                    //序列化关系
                    if (ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE.equals(mimetype)) {
                        String relationName = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Relation.NAME));
                        String relationType = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Relation.TYPE));
                        SerializerUtil.serializeData(serializer, relationName, "relationName", "relationType", relationType);
                    }
                }
            }
            if (dataCur != null) dataCur.close();

            // GroupMembership rows are fetched separately so that the group titles are written
            // after all other data kinds.
            Cursor groupCur = contentResolver.query(ContactsContract.Data.CONTENT_URI, null, "contact_id=? and mimetype=?", new String[]{contactId+"", ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE}, null);
            if (groupCur != null) {
                while (groupCur.moveToNext()) {
                    // For GroupMembership rows, DATA1 holds the group's row id, and it is read as
                    // an int.
                    int groupId = groupCur.getInt(groupCur.getColumnIndex(ContactsContract.Data.DATA1));
                    // findOneById is given the serializer and writes whatever it produces for this
                    // group directly into the current contact element.
                    ContentResolverUtils.findOneById(groupId, contentResolver, serializer);
                }
            }
            if (groupCur != null) groupCur.close();

            //关闭标签
            serializer.endTag(null, "contact");
        } catch (IOException e) {
            // The exception is printed and not rethrown, so the caller goes on to the next
            // contact.
            e.printStackTrace();
        }
    }
}
