/*
 * Writes one contact as a <contact> element, reading the row that the caller's contacts cursor is
 * on. It writes id, display name and an optional phonetic name first. Next come the numbers from
 * the phone table, then every data row of the contact, written by mimetype. Last, it finds the
 * group memberships and passes each group row id, with the same serializer, to
 * ContentResolverUtils.findOneById. The caller must place the cursor on a row and start the
 * enclosing document; children come out in this fixed order.
 */
package com.norlenia.contactlibs.strategy;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.norlenia.contactlibs.ContentResolverUtils;
import com.norlenia.contactlibs.SerializerUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

public class BackupCommonStrategy implements IBackupBaseContract {

    @Override
    public void writeDataToFile(XmlSerializer serializer, Cursor cursor, ContentResolver contentResolver, String systemModel, String systemVersion) {
        // The cursor must carry the Contacts _ID, DISPLAY_NAME and PHONETIC_NAME columns; this id
        // string keys every later query.
        String contactsId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
        String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
        String phoebetic_name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHONETIC_NAME));

        try {
            // Everything up to the matching endTag nests inside this element; an IOException here
            // is only printed and can leave the element open.
            serializer.startTag(null, "contact");
            SerializerUtil.serializeData(serializer, contactsId, "id");
            SerializerUtil.serializeData(serializer, name, "name");
            // Only the phonetic name is optional; id and name are always written, as empty
            // elements when null.
            if (!TextUtils.isEmpty(phoebetic_name)){
                SerializerUtil.serializeData(serializer, phoebetic_name, "phoneticName");
            }
            //写入联系人电话
            Cursor phoneCursor = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactsId, null, null);
            while (phoneCursor.moveToNext()) {
                String phoneNumber = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                String phoneType = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                // The type is the stored code as a string, e.g. a mobile number gives <number
                // phoneType="2">...</number>.
                SerializerUtil.serializeData(serializer, phoneNumber, "number", "phoneType", phoneType);
            }
            phoneCursor.close();

            //写入联系人其他数据
            String where = ContactsContract.Data.CONTACT_ID + " = ?";
            String[] whereParameters = new String[]{contactsId};
            // Ordering by RAW_CONTACT_ID keeps each raw contact's rows together when the contact
            // combines several.
            Cursor dataCur = contentResolver.query(ContactsContract.Data.CONTENT_URI, null, where, whereParameters, ContactsContract.Data.RAW_CONTACT_ID);
            if (dataCur != null) {
                while (dataCur.moveToNext()) {
                    // A row has one mimetype, so at most one branch below runs per row; rows of
                    // any other type write nothing.
                    String mimetype = dataCur.getString(dataCur.getColumnIndex(ContactsContract.Data.MIMETYPE));
                    //写入工作信息
                    if (ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE.equals(mimetype)) {
                        String company = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
                        String title = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE));
                        String jobDescription = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.JOB_DESCRIPTION));
                        String department = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DEPARTMENT));
                        // All four fields are written for every organization row, as empty
                        // elements when a field is null.
                        SerializerUtil.serializeData(serializer, company, "company");
                        SerializerUtil.serializeData(serializer, title, "title");
                        SerializerUtil.serializeData(serializer, department, "department");
                        SerializerUtil.serializeData(serializer, jobDescription, "job");
                    }

                    //写入邮箱信息
                    if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(mimetype)) {
                        String email = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                        String emailType = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
                        // The email type code goes in an attribute, e.g. <email
                        // emailType="1">...</email>.
                        SerializerUtil.serializeData(serializer, email, "email", "emailType", emailType);
                    }

                    // 写入即时通讯信息
                    if(ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE.equals(mimetype)){
                        String Im = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Im.DATA));
                        String ImType = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Im.TYPE));
                        SerializerUtil.serializeData(serializer, Im, "Im", "ImType", ImType);
                    }

                    // 写入联系人地址
                    if(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE.equals(mimetype)){
                        String address = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.DATA));
                        String addressType = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE));
                        // The address is the stored formatted string, not its separate parts.
                        SerializerUtil.serializeData(serializer, address, "address", "addressType", addressType);
                    }

                    //写入备注
                    if(ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE.equals(mimetype)){
                        String note = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Note.NOTE));
                        SerializerUtil.serializeData(serializer, note, "note");
                    }

                    //写入昵称
                    if (ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE.equals(mimetype)){
                        String nickName = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Nickname.NAME));
                        SerializerUtil.serializeData(serializer,nickName,"nickName");
                    }

                    // 写入网站
                    if (ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE.equals(mimetype)){
                        String webType = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Website.TYPE));
                        String webUrl = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Website.URL));
                        SerializerUtil.serializeData(serializer,webUrl,"webUrl","webType",webType);
                    }

                    //写入生日纪念日等字段
                    if (ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE.equals(mimetype)){
                        String eventType = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Event.TYPE));
                        String startDate = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE));
                        // The date is written as stored, with the event type code as its
                        // attribute.
                        SerializerUtil.serializeData(serializer,startDate,"startDate","eventType",eventType);

                    }
                    //写入更多字段
                    if (ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE.equals(mimetype)){
                        String relationName = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Relation.NAME));
                        String relationType = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Relation.TYPE));
                        // Relation rows keep the related name as text and its type code as the
                        // relationType attribute.
                        SerializerUtil.serializeData(serializer,relationName,"relationName","relationType",relationType);
                    }
                }
            }

            if (dataCur != null) {
                dataCur.close();
            }

            Uri uri = ContactsContract.Data.CONTENT_URI;
            Cursor groupCur = null;
            // Membership rows are matched by contact id and the GroupMembership mimetype through
            // bound parameters.
            groupCur = contentResolver.query(uri, null, ContactsContract.Data.CONTACT_ID + "=? and " + ContactsContract.Data.MIMETYPE + "=?", new String[]{"" + contactsId, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE}, null);
            //写入所属分组
            if (groupCur != null) {
                while (groupCur.moveToNext()) {
                    // The group row id is read as an int; anything findOneById writes lands inside
                    // this contact element.
                    int group_id = groupCur.getInt(groupCur.getColumnIndex(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID));
                    ContentResolverUtils.findOneById(group_id, contentResolver, serializer);
                }
            }
            if (groupCur != null) {
                groupCur.close();
            }
            // Closed after the group step, so group output is the last child of each contact.
            serializer.endTag(null, "contact");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
