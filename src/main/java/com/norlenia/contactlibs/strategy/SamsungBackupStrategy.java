/*
 * Writes one contact, the row the given cursor currently points at, as a "contact" XML element
 * through the caller's XmlSerializer. It writes id, name and an optional phonetic name from the
 * cursor, then the contact's phone numbers, then its other data rows, then its group memberships,
 * all inside a start and end tag balanced here. The caller must already have started the document
 * and positioned the cursor. Element names and type attributes match what RecoverCommonStrategy
 * parses back, and type columns are written as strings that recovery turns into integers.
 * systemModelType and systemVersion are not read.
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
 * 备份数据策略(三星)
 *
 */
public class SamsungBackupStrategy implements IBackupBaseContract {

    /**
     * The caller's cursor must include the _ID, DISPLAY_NAME and PHONETIC_NAME columns;
     * getColumnIndex returns -1 for a missing column. Only IOException from the serializer is
     * caught and printed, so the contact element may then be left unclosed.
     */
    @Override
    public void writeDataToFile(XmlSerializer serializer, Cursor cursor, ContentResolver resolver, String systemModelType, String systemVersion) {
        String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
        String contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
        String phoneticName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHONETIC_NAME));
        try {
            serializer.startTag(null, "contact");
            SerializerUtil.serializeData(serializer, contactId, "id");
            SerializerUtil.serializeData(serializer, contactName, "name");
            // The phonetic name is written only when non-empty, while id and name are always
            // passed to serializeData even if null.
            if (!TextUtils.isEmpty(phoneticName)) {
                SerializerUtil.serializeData(serializer, phoneticName, "phoneticName");
            }
            // Phones are queried separately by contact id, which is concatenated into the
            // selection. The data loop below does not handle the phone MIME type, so numbers are
            // not written twice.
            Cursor c = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId,
                    null, null);
            while (c.moveToNext()) {
                String phoneNum = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                String phoneType = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                // The type is passed as a named attribute. RecoverCommonStrategy reads it back by
                // position from the first attribute.
                SerializerUtil.serializeData(serializer, phoneNum, "number", "phoneType", phoneType);
            }
            c.close();
            // Data rows for every raw contact linked to this contact are read, ordered by
            // RAW_CONTACT_ID. The separate if blocks each test a different MIME type, so each row
            // produces at most one kind of output.
            Cursor dataCur = resolver.query(ContactsContract.Data.CONTENT_URI,
                    null,
                    ContactsContract.Data.CONTACT_ID + " = ?",
                    new String[]{contactId},
                    ContactsContract.Data.RAW_CONTACT_ID);
            if (dataCur != null) {
                while (dataCur.moveToNext()) {
                    String mimeType = dataCur.getString(dataCur.getColumnIndex(ContactsContract.Data.MIMETYPE));
                    // Every organization row writes all four elements. With two organization rows,
                    // the backup holds two "company" elements, and recovery keeps only the last,
                    // because its setters overwrite.
                    if (ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE.equals(mimeType)){
                        String company =dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DATA));
                        String title =dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE));
                        String job =dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.JOB_DESCRIPTION));
                        String department =dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DEPARTMENT));

                        // Null values are passed straight to serializeData; how it handles null is
                        // decided in SerializerUtil.
                        SerializerUtil.serializeData(serializer, company, "company");
                        SerializerUtil.serializeData(serializer, title, "title");
                        SerializerUtil.serializeData(serializer, department, "department");
                        SerializerUtil.serializeData(serializer, job, "job");
                    }
                    if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(mimeType)){
                        String emailName = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                        String emailType = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
                        SerializerUtil.serializeData(serializer, emailName, "email", "emailType", emailType);
                    }
                    if (ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE.equals(mimeType)){
                        String Im = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Im.DATA));
                        String ImType = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Im.TYPE));
                        SerializerUtil.serializeData(serializer, Im, "Im", "ImType", ImType);
                    }
                    if (ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE.equals(mimeType)){
                        String addressName = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.DATA));
                        String addressType = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE));
                        SerializerUtil.serializeData(serializer, addressName, "address", "addressType", addressType);
                    }
                    // Recovery stores one note per contact, so with several note rows the last one
                    // written wins. The same holds for nicknames below.
                    if (ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE.equals(mimeType)) {
                        String note = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Note.NOTE));
                        SerializerUtil.serializeData(serializer, note, "note");
                    }
                    if (ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE.equals(mimeType)) {
                        String nickName = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Nickname.NAME));
                        SerializerUtil.serializeData(serializer, nickName, "nickName");
                    }
                    if (ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE.equals(mimeType)) {
                        String webType = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Website.TYPE));
                        String webUrl = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Website.URL));
                        SerializerUtil.serializeData(serializer, webUrl, "webUrl", "webType", webType);
                    }
                    if (ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE.equals(mimeType)) {
                        String eventType = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Event.TYPE));
                        String startDate = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE));
                        SerializerUtil.serializeData(serializer, startDate, "startDate", "eventType", eventType);
                    }
                    if (ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE.equals(mimeType)) {
                        String relationName = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Relation.NAME));
                        String relationType = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Relation.TYPE));
                        SerializerUtil.serializeData(serializer, relationName, "relationName", "relationType", relationType);
                    }
                }
            }
            // dataCur is closed only if non-null. The phone cursor above is closed once its loop
            // finishes.
            if (dataCur != null) {
                dataCur.close();
            }

            /**
             * 数据库同步需要看组属于哪一个，然后同步
             */
            Cursor groupCur = resolver.query(ContactsContract.Data.CONTENT_URI,
                    null,
                    ContactsContract.Data.CONTACT_ID + "=? and " + ContactsContract.Data.MIMETYPE + "=?",
                    new String[]{"" + contactId, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE},
                    null);

            // Each membership row's GROUP_ROW_ID is handed to ContentResolverUtils.findOneById
            // together with the serializer. Anything it writes therefore lands inside this contact
            // element, before the end tag.
            if (groupCur != null) {
                while (groupCur.moveToNext()) {
                    int groupId = groupCur.getInt(groupCur.getColumnIndex(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID));
                    ContentResolverUtils.findOneById(groupId, resolver, serializer);
                }
            }
            if (groupCur != null) {
                groupCur.close();
            }

            // Must match the startTag above. Otherwise the next contact would be nested inside
            // this one, and recovery would not see the end of this contact.
            serializer.endTag(null, "contact");
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

}
