/*
 * Writes one contact, taken from the current row of contactsCur, as a contact element through the
 * caller's XmlSerializer. It emits id, name and an optional phoneticName from that row. It then
 * queries the contact's phone rows, then all its Data rows, picking out organization, email, IM,
 * address, note, nickname, website, event and relation entries by MIME type, and finally its group
 * memberships. The caller owns both the serializer and the cursor: it must have started the
 * document and any enclosing element, and it moves contactsCur between calls.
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

public class HuaWeiBackupStrategy implements IBackupBaseContract {


    @Override
    public void writeDataToFile(XmlSerializer xmlSerializer, Cursor contactsCur, ContentResolver contentResolver, String systemModel, String systemVersion) {
        // contactsCur must include the _ID, DISPLAY_NAME and PHONETIC_NAME columns. The id read
        // here is the key for all three queries below.
        String id = contactsCur.getString(contactsCur.getColumnIndex(ContactsContract.Contacts._ID));
        String name = contactsCur.getString(contactsCur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
        String phoneticName = contactsCur.getString(contactsCur.getColumnIndex(ContactsContract.Contacts.PHONETIC_NAME));
        try {
            xmlSerializer.startTag(null, "contact");
            SerializerUtil.serializeData(xmlSerializer, id, "id");
            SerializerUtil.serializeData(xmlSerializer, name, "name");
            // id and name are always written; phoneticName is written only when it is non-empty.
            if (!TextUtils.isEmpty(phoneticName)) {
                SerializerUtil.serializeData(xmlSerializer, phoneticName, "phoneticName");
            }
            //查询当前ID所对应的该联系人的电话号码的信息
            Cursor cur = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
            // Phones come from their own query by CONTACT_ID, and the Data loop below has no Phone
            // branch, so each number is written once.
            while (cur.moveToNext()) {

                String number = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                String phoneType = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                // The raw TYPE column value is written as the number's attribute; restore reads
                // that first attribute back as an integer.
                SerializerUtil.serializeData(xmlSerializer, number, "number", "phoneType", phoneType);
            }
            cur.close();
            // Sorting by RAW_CONTACT_ID keeps together the rows of each raw contact behind a
            // merged contact. Each row yields its own elements, so an organization or a note can
            // appear more than once for one contact.
            Cursor cursor1 = contentResolver.query(ContactsContract.Data.CONTENT_URI, null,
                    ContactsContract.Data.CONTACT_ID + " = ?", new String[]{id},
                    ContactsContract.RawContacts.Data.RAW_CONTACT_ID);
            if (cursor1 != null) {
                while (cursor1.moveToNext()) {
                    //获得data列的type
                    String type = cursor1.getString(cursor1.getColumnIndex(ContactsContract.RawContacts.Data.MIMETYPE));
                    //判断该联系人是否有组织信息
                    if (ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE.equals(type)) {
                        String company = cursor1.getString(cursor1.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
                        String title = cursor1.getString(cursor1.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE));
                        String job = cursor1.getString(cursor1.getColumnIndex(ContactsContract.CommonDataKinds.Organization.JOB_DESCRIPTION));
                        String department = cursor1.getString(cursor1.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DEPARTMENT));
                        // All four organization fields are passed to serializeData whether or not
                        // they are null; SerializerUtil decides what a null produces.
                        SerializerUtil.serializeData(xmlSerializer, company, "company");
                        SerializerUtil.serializeData(xmlSerializer, title, "title");
                        SerializerUtil.serializeData(xmlSerializer, department, "department");
                        SerializerUtil.serializeData(xmlSerializer, job, "job");
                    }

                    //判断该联系人是否有email地址
                    if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(type)) {
                        String email = cursor1.getString(cursor1.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                        String emailType = cursor1.getString(cursor1.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
                        //使用xmlSerializer写数据
                        //将email写入xml文件当中
                        SerializerUtil.serializeData(xmlSerializer, email, "email", "emailType", emailType);
                    }

                    if (ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE.equals(type)) {
                        String Im = cursor1.getString(cursor1.getColumnIndex(ContactsContract.CommonDataKinds.Im.DATA));
                        String ImType = cursor1.getString(cursor1.getColumnIndex(ContactsContract.CommonDataKinds.Im.TYPE));
                        //使用xmlSerializer写数据
                        //将即时通讯账号写入xml文件当中
                        SerializerUtil.serializeData(xmlSerializer, Im, "Im", "ImType", ImType);
                    }

                    //判断该联系人是否有postal-address地址
                    if (ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE.equals(type)) {
                        String address = cursor1.getString(cursor1.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.DATA));
                        String addressType = cursor1.getString(cursor1.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE));
                        //使用xmlSerializer写数据
                        //将地址写入xml文件当中
                        SerializerUtil.serializeData(xmlSerializer, address, "address", "addressType", addressType);
                    }
                    //判断该联系人是否有备注
                    if (ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE.equals(type)) {
                        String note = cursor1.getString(cursor1.getColumnIndex(ContactsContract.CommonDataKinds.Note.NOTE));
                        //写入xml文件
                        SerializerUtil.serializeData(xmlSerializer, note, "note");
                    }
                    //判断是否有别名
                    if (ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE.equals(type)) {
                        // Nickname.DATA is the same column that restore fills through
                        // Nickname.NAME.
                        String nickName = cursor1.getString(cursor1.getColumnIndex(ContactsContract.CommonDataKinds.Nickname.DATA));
                        //写入xml文件
                        SerializerUtil.serializeData(xmlSerializer, nickName, "nickName");
                    }
                    //判断是否有url
                    if (ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE.equals(type)) {
                        String webType = cursor1.getString(cursor1.getColumnIndex(ContactsContract.CommonDataKinds.Website.TYPE));
                        String webUrl = cursor1.getString(cursor1.getColumnIndex(ContactsContract.CommonDataKinds.Website.DATA1));
                        SerializerUtil.serializeData(xmlSerializer, webUrl, "webUrl", "webType", webType);
                    }
                    //event
                    if (ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE.equals(type)) {
                        String eventType = cursor1.getString(cursor1.getColumnIndex(ContactsContract.CommonDataKinds.Event.TYPE));
                        String startDate = cursor1.getString(cursor1.getColumnIndex(ContactsContract.CommonDataKinds.Event.DATA1));
                        SerializerUtil.serializeData(xmlSerializer, startDate, "startDate", "eventType", eventType);
                    }
                    //relation
                    if (ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE.equals(type)) {
                        String relationName = cursor1.getString(cursor1.getColumnIndex(ContactsContract.CommonDataKinds.Relation.DATA));
                        String relationType = cursor1.getString(cursor1.getColumnIndex(ContactsContract.CommonDataKinds.Relation.TYPE));
                        SerializerUtil.serializeData(xmlSerializer, relationName, "relationName", "relationType", relationType);
                    }
                }

            }
            if (cursor1 != null) {
                cursor1.close();
            }

            // The literal mimetype and the data1 column are the group-membership item type and its
            // group row id. This query is separate because the Data loop above has no group
            // branch.
            Cursor cs2 = contentResolver.query(ContactsContract.Data.CONTENT_URI, null,
                    "contact_id=? and mimetype=?", new String[]{ "" + id,
                            "vnd.android.cursor.item/group_membership" }, null);

            if (cs2 != null) {
                while (cs2.moveToNext()) {
                    int groupId = cs2.getInt(cs2.getColumnIndex("data1"));
                    //按分组ID写入分组信息
                    ContentResolverUtils.findOneById(groupId, contentResolver, xmlSerializer);
                }
            }
            if (cs2 != null) {
                cs2.close();
            }

            // Closing contact here is what makes the restore parser attach the collected lists and
            // add the contact to its result.
            xmlSerializer.endTag(null, "contact");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
