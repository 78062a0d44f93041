/*
 * Writes one contact as a contact XML element during backup; it is called with a cursor on a
 * contact row and a serializer whose document the caller manages. It reads the id, display name
 * and phonetic name from the current row. It then runs three provider queries keyed by that id:
 * phone rows, all data rows, and group membership rows, writing each field through SerializerUtil
 * as an element, some with a type attribute. This method opens and closes only its own contact
 * element and the cursors it creates, and it leaves the caller's cursor position unchanged.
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

public class XiaoMiBackupStrategy implements IBackupBaseContract {

    //    xml文件生成规则
    @Override
    public void writeDataToFile(XmlSerializer serializer, Cursor cursor,
                                ContentResolver resolver, String systemModel, String systemVersion) {
        // The caller's cursor must be positioned on a row that has the Contacts _ID, DISPLAY_NAME
        // and PHONETIC_NAME columns.
        String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
        String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
        String phoneticName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHONETIC_NAME));
        try {
            serializer.startTag(null, "contact");
            SerializerUtil.serializeData(serializer, contactId, "id");
            SerializerUtil.serializeData(serializer, name, "name");
            // The id and name are always passed to serializeData, but phoneticName is written only
            // when it is non-empty.
            if (!TextUtils.isEmpty(phoneticName)) {
                SerializerUtil.serializeData(serializer, phoneticName, "phoneticName");
            }

            // 获取电话信息
            Cursor phonesCusor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contactId}, null);
            // Phone rows come from their own query. DATA1 holds the number and DATA2 the numeric
            // type as text, which becomes the phoneType attribute that the recover side reads by
            // position.
            while (phonesCusor.moveToNext()) {
                String phoneNumber = phonesCusor.getString(phonesCusor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1));
                String phoneType = phonesCusor.getString(phonesCusor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA2));
                SerializerUtil.serializeData(serializer,phoneNumber, "number", "phoneType", phoneType);
            }
            phonesCusor.close();

            // 获取公司信息，邮箱，im信息，地址信息，备注信息，nickname信息，网址信息，事件信息，关系信息
            // 条件是根据contactId 和 data的mimetypes来配置
            String where = ContactsContract.Data.CONTACT_ID + " = ?";
            String[] whereParameters = new String[]{contactId};
            // This query returns every data row of the contact, sorted by raw contact id so rows
            // of one raw contact stay together. Phone and group membership mimetypes match none of
            // the branches below, so those rows are written only by their own queries.
            Cursor dataCur = resolver.query(ContactsContract.Data.CONTENT_URI, null, where, whereParameters, ContactsContract.Data.RAW_CONTACT_ID);
            if (dataCur != null){
                while (dataCur.moveToNext()) {
                    String mimetype = dataCur.getString(dataCur.getColumnIndex(ContactsContract.Data.MIMETYPE));

                    // 获取某个联系人的公司信息
                    if (ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE.equals(mimetype)) {
                        // For Organization rows, DATA1 is the company, DATA4 the title, DATA5 the
                        // department and DATA6 the job description. They are written as four
                        // separate elements in the order company, title, department, job.
                        String company = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DATA1));
                        String title = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DATA4));
                        String job = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DATA6));
                        String department = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DATA5));
                        SerializerUtil.serializeData(serializer, company ,"company");
                        SerializerUtil.serializeData(serializer, title ,"title");
                        SerializerUtil.serializeData(serializer, department ,"department");
                        SerializerUtil.serializeData(serializer, job ,"job");
                    }

                    // 获取某个联系人的邮箱信息
                    if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(mimetype)){
                        String email = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1));
                        String emailType = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA2));
                        SerializerUtil.serializeData(serializer, email, "email", "emailType", emailType);
                    }

                    // 获取im信息
                    if (ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE.equals(mimetype)){
                        String Im = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Im.DATA1));
                        String ImType = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Im.DATA2));
                        SerializerUtil.serializeData(serializer, Im, "Im", "ImType", ImType);
                    }

                    // 获取地址信息
                    if (ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE.equals(mimetype)) {
                        // StructuredPostal.DATA is the formatted address, so the whole address is
                        // written as one element with the postal type as attribute.
                        String address = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.DATA));
                        String addressType = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.DATA2));
                        SerializerUtil.serializeData(serializer, address, "address", "addressType", addressType);

                    }

                    // 获取note信息
                    if (ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE.equals(mimetype)) {
                        String note = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Note.NOTE));
                        SerializerUtil.serializeData(serializer,note, "note");
                    }

                    // 获取nickname信息
                    if (ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE.equals(mimetype)) {
                        String nickName = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Nickname.NAME));
                        SerializerUtil.serializeData(serializer,nickName, "nickName");
                    }

                    // 获取网址信息
                    if (ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE.equals(mimetype)) {
                        String webType = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Website.TYPE));
                        String webUrl = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Website.DATA1));
                        SerializerUtil.serializeData(serializer, webUrl, "webUrl", "webType", webType);
                    }

                    // 获取事件信息
                    if (ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE.equals(mimetype)) {
                        String eventType = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Event.TYPE));
                        String startDate = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE));
                        // The event is written as a startDate element carrying the event type as
                        // an attribute, which is the element the recover parser turns into an
                        // Event entry.
                        SerializerUtil.serializeData(serializer,  startDate, "startDate", "eventType", eventType);
                    }

                    // 获取关系信息
                    if (ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE.equals(mimetype)) {
                        String relationName = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Relation.NAME));
                        String relationType = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Relation.TYPE));
                        SerializerUtil.serializeData(serializer, relationName, "relationName", "relationType",
                                relationType);
                    }
                }

            }
            if (dataCur != null) {
                dataCur.close();
            }

            // 获取组信息
            Cursor groupCursor = resolver.query(ContactsContract.Data.CONTENT_URI, null,
                    "contact_id=? and mimetype=?",
                    new String[]{contactId + "", ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE}, null);
            if (groupCursor != null) {
                while (groupCursor.moveToNext()) {
                    // Only the group row id is read here; findOneById receives the serializer and
                    // is what writes anything for that group.
                    int id = groupCursor.getInt(groupCursor.getColumnIndex(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID));
                    ContentResolverUtils.findOneById(id,resolver,serializer);
                }
            }
            if (groupCursor != null) {
                groupCursor.close();
            }

            // The contact element is closed only after all phone, data and group children have
            // been written. An IOException skips this step and is only printed.
            serializer.endTag(null, "contact");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
