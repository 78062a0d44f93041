/*
 * Writes one contact from the device contacts provider as an XML contact element, using the
 * element and attribute names that OneplusRecoverStrategy's parser reads back. writeDataToFile
 * takes the current row of a contacts cursor, then runs three queries keyed on its contact id,
 * writing elements as each returns rows. The first query fetches phone numbers, the second all
 * data rows for the other kinds, and the third group memberships. Each type attribute carries the
 * provider's numeric type code as a string, which the recover side parses back to an int.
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

/**
 * Keeps no state; every call works only on the cursor row, resolver and serializer it is given.
 */
public class OppoBackupStrategy implements IBackupBaseContract{

    /**
     * Reads only the cursor's current row; the caller controls positioning. Only IOException is
     * caught. If the serializer fails partway, the method returns without writing the closing
     * contact tag.
     */
    @Override
    public void writeDataToFile(XmlSerializer serializer, Cursor cursor, ContentResolver contentResolver, String systemModel, String
            systemVersion) {
        // The id is read as a string so it can go straight into the selection arguments of the
        // three queries below.
        String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
        String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
        String phoneticName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHONETIC_NAME));
        try {
            serializer.startTag(null, "contact");
            // 塞入ID
            SerializerUtil.serializeData(serializer,
                    contactId, "id");
            // 塞入姓名
            SerializerUtil.serializeData(serializer,
                    name, "name");
            // An empty or null phonetic name is omitted entirely instead of being written as an
            // empty element.
            if(!TextUtils.isEmpty(phoneticName)){
                SerializerUtil.serializeData(serializer,
                        phoneticName, "phoneticName");
            }
            // Phones come from their own query filtered by contact id. The data-row loop below has
            // no phone branch, so each number is written once. Phone.TYPE is read as a string, so
            // type 2 is written as "2" in the phoneType attribute.
            Cursor phone = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                    new String[]{contactId}, null);
            while (phone.moveToNext()) {
                String number = phone.getString(phone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                String phoneType = phone.getString(phone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                SerializerUtil.serializeData(serializer,
                        number, "number", "phoneType", phoneType);
            }
            phone.close();

            Uri dataUri = ContactsContract.Data.CONTENT_URI;
            // Fetches every data row of this contact across all its raw contacts, sorted by raw
            // contact id. Rows of kinds without a branch below are skipped.
            Cursor dataCur = contentResolver.query(dataUri, null, ContactsContract.Data.CONTACT_ID + " = ?", new String[]{contactId},
                    ContactsContract.Data.RAW_CONTACT_ID);
            if (dataCur != null) {
                while (dataCur.moveToNext()) {
                    String mimetype = dataCur.getString(dataCur.getColumnIndex(ContactsContract.Data.MIMETYPE));
                    // Organization.DATA is the same column as Organization.COMPANY. Each
                    // organization row writes all four elements, so a contact with two
                    // organization rows emits two sets, and the recover parser passes each set
                    // through its setters in turn.
                    if (ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE.equals(mimetype)) {
                        String company = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DATA));
                        String title = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE));
                        String job = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization
                                .JOB_DESCRIPTION));
                        String department = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization
                                .DEPARTMENT));
                        SerializerUtil.serializeData(serializer,
                                company, "company");
                        SerializerUtil.serializeData(serializer,
                                title, "title");
                        SerializerUtil.serializeData(serializer,
                                department, "department");
                        SerializerUtil.serializeData(serializer,
                                job, "job");

                    }
                    // Each typed kind passes its type column as the attribute value, and the
                    // recover side reads it back by attribute position rather than by name.
                    if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(mimetype)) {
                        String email = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                        String emailType = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
                        SerializerUtil.serializeData(serializer,
                                email, "email", "emailType", emailType);
                    }
                    if (ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE.equals(mimetype)) {
                        String Im = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Im.DATA));
                        String ImType = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Im.TYPE));
                        SerializerUtil.serializeData(serializer,
                                Im, "Im", "ImType", ImType);
                    }
                    if (ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE.equals(mimetype)) {
                        String address = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal
                                .FORMATTED_ADDRESS));
                        String addressType = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds
                                .StructuredPostal.TYPE));
                        SerializerUtil.serializeData(serializer,
                                address, "address", "addressType", addressType);
                    }
                    if (ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE.equals(mimetype)) {
                        String note = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Note.NOTE));
                        SerializerUtil.serializeData(serializer,
                                note, "note");
                    }
                    if (ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE.equals(mimetype)) {
                        String nickName = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Nickname.NAME));
                        SerializerUtil.serializeData(serializer,
                                nickName, "nickName");
                    }
                    if (ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE.equals(mimetype)) {
                        String webType = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Website.TYPE));
                        String webUrl = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Website.URL));
                        SerializerUtil.serializeData(serializer,
                                webUrl, "webUrl", "webType", webType);
                    }
                    if (ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE.equals(mimetype)) {
                        String eventType = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Event.TYPE));
                        String startDate = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE));
                        SerializerUtil.serializeData(serializer,
                                startDate, "startDate", "eventType", eventType);
                    }
                    if (ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE.equals(mimetype)) {
                        String relationName = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Relation.NAME));
                        String relationType = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Relation
                                .TYPE));
                        SerializerUtil.serializeData(serializer,
                                relationName, "relationName", "relationType", relationType);
                    }
                }
            }
            if (dataCur != null) {
                dataCur.close();
            }
            //write groups
            Uri uri = ContactsContract.Data.CONTENT_URI;
            // Membership rows are selected by both contact id and the group membership mime type,
            // so only group links are returned.
            Cursor cursor_groups = contentResolver.query(uri, null,
                            ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID + "=? and " + ContactsContract.CommonDataKinds
                                    .GroupMembership.MIMETYPE + "=?",
                    new String[]{contactId+"", ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE}, null);
            if (cursor_groups != null) {
                while (cursor_groups.moveToNext()) {
                    int group_row_id = cursor_groups.getInt(cursor_groups.getColumnIndex(
                            ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID));
                    // findOneById is handed the serializer while this contact element is still
                    // open, so anything it writes falls inside this contact. The recover parser
                    // takes group names from groupTitle elements.
                    ContentResolverUtils.findOneById(group_row_id, contentResolver, serializer);
                }
            }
            if (cursor_groups != null) {
                cursor_groups.close();
            }
            // This closing tag must come after all the contact's elements: the recover parser
            // attaches the collected lists and appends the contact only when it reaches this end
            // tag.
            serializer.endTag(null, "contact");//一个人信息结束
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
