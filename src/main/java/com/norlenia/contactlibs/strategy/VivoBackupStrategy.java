/*
 * Writes one contact element to an XML backup per call. It reads the contact's id, display name
 * and phonetic name from the current cursor row, then queries the contacts provider through the
 * resolver for the rest. Phone numbers come from their own query, other data kinds come from one
 * Data query that branches on MIME type, and group memberships come from a third query whose group
 * row ids go to ContentResolverUtils.findOneById. The caller owns the serializer and the cursor:
 * it must place the cursor on a Contacts row and open any enclosing element, since only the
 * contact element is started and ended here.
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
 * Description：VIVO手机备份规则
 */
public class VivoBackupStrategy implements IBackupBaseContract {
    /**
     * systemModel and systemVersion are not read. Values go through SerializerUtil.serializeData
     * under the tag names that SamsungRecoverStrategy.getContactInfo matches. Each type is passed
     * as the raw TYPE column string, such as "2", which recovery later parses back to an int. An
     * IOException from the serializer is printed and swallowed, so the caller sees a normal
     * return.
     */
    @Override
    public void writeDataToFile(XmlSerializer serializer, Cursor cursor, ContentResolver resolver, String systemModel, String systemVersion) {
        //ContactsContract.Contacts类的_ID字段的值
        String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
        //联系人的显示名称
        String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
        // The phonetic name is written only when non-empty, while id and name are always passed
        // on.
        String phoneticName=cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHONETIC_NAME));
        try {
            serializer.startTag(null, "contact");
            SerializerUtil.serializeData(serializer, id, "id");
            SerializerUtil.serializeData(serializer, name, "name");
            if (!TextUtils.isEmpty(phoneticName))
                SerializerUtil.serializeData(serializer, phoneticName, "phoneticName");
            // Phones come from the phone view filtered by CONTACT_ID, which covers every raw
            // contact merged into this contact. The Data loop below has no Phone branch, so
            // numbers are written only here.
            Cursor phoneCur = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
            while (phoneCur.moveToNext()) {
                //电话号码
                String number = phoneCur.getString(phoneCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                //类型
                String phoneType = phoneCur.getString(phoneCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                SerializerUtil.serializeData(serializer, number, "number", "phoneType", phoneType);
            }
            phoneCur.close();

            // Sorting by raw contact id keeps each raw contact's rows together, so their tags come
            // out grouped in that order. StructuredName.RAW_CONTACT_ID names the raw_contact_id
            // column shared by all Data rows.
            Cursor dataCur = resolver.query(ContactsContract.Data.CONTENT_URI,
                    null,
                    ContactsContract.Data.CONTACT_ID + " = ?",
                    new String[]{id},
                    ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID);
            if (null != dataCur) {
                while (dataCur.moveToNext()) {
                    String mimetype = dataCur.getString(dataCur.getColumnIndex(ContactsContract.Data.MIMETYPE));
                    // Every organization row writes all four tags, with values passed on as read.
                    // With two such rows the tags repeat, and the recovery parser keeps the later
                    // values.
                    if (ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE.equals(mimetype)) {//包含联系人工作信息
                        String company = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
                        String title=dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE));
                        String job = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.JOB_DESCRIPTION));
                        String department = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DEPARTMENT));
                        SerializerUtil.serializeData(serializer, company, "company");
                        SerializerUtil.serializeData(serializer, title, "title");
                        SerializerUtil.serializeData(serializer, department, "department");
                        SerializerUtil.serializeData(serializer, job, "job");
                    }
                    if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(mimetype)) {//包含联系人的电子邮件
                        // For email rows, Email.DATA holds the address itself.
                        String email = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                        String emailType = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
                        SerializerUtil.serializeData(serializer, email, "email", "emailType", emailType);
                    }
                    if (ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE.equals(mimetype)) {//包含IM的详细信息
                        String Im = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Im.DATA));
                        String ImType = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Im.TYPE));
                        SerializerUtil.serializeData(serializer, Im, "Im", "ImType", ImType);
                    }
                    if (ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE.equals(mimetype)) {//包含给定联系人的街道邮政地址
                        String address = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS));
                        String addressType = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE));
                        SerializerUtil.serializeData(serializer, address, "address", "addressType", addressType);
                    }
                    if (ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE.equals(mimetype)){//表示与联系人关联的其他说明性信息
                        String note=dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Note.NOTE));
                        SerializerUtil.serializeData(serializer,note, "note");
                    }
                    if (ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE.equals(mimetype)){//联系人的昵称
                        String nickName=dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Nickname.NAME));
                        SerializerUtil.serializeData(serializer,nickName, "nickName");
                    }
                    if (ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE.equals(mimetype)){//与联系人关联的网站
                        String webType=dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Website.TYPE));
                        String webUrl=dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Website.URL));
                        SerializerUtil.serializeData(serializer,webUrl,"webUrl", "webType", webType);
                    }
                    if (ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE.equals(mimetype)){//表示联系人相关联的事件,例如生日
                        String eventType=dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Event.TYPE));
                        String startDate=dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE));
                        SerializerUtil.serializeData(serializer,startDate,"startDate", "eventType", eventType);
                    }
                    if (ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE.equals(mimetype)){//联系人的详细关系信息
                        String relationName=dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Relation.NAME));
                        String relationType=dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Relation.TYPE));
                        SerializerUtil.serializeData(serializer,relationName,"relationName", "relationType", relationType);
                    }
                }
            }
            if (dataCur!=null)
                dataCur.close();
            // The query matches both the contact id and the GroupMembership MIME type, so only
            // membership rows come back; ""+id is the same string as id.
            Cursor groupCur = resolver.query(ContactsContract.Data.CONTENT_URI,
                    null,
                    ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID
                            + "=? and "
                            + ContactsContract.Data.MIMETYPE + "=?",
                    new String[]{""+id,ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE},
                    null);
            if (groupCur != null) {
                while (groupCur.moveToNext()) {
                    // GROUP_ROW_ID is read as an int and passed, with the resolver and the
                    // serializer, to findOneById, once per membership row.
                    int groupsId=groupCur.getInt(groupCur.getColumnIndex(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID));
                    ContentResolverUtils.findOneById(groupsId,resolver,serializer);
                }
            }
            if (groupCur!=null)
                groupCur.close();
            // Reached only when no IOException occurs earlier in the try block.
            serializer.endTag(null, "contact");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
