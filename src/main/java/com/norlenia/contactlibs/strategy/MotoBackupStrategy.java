/*
 * Writes one contact, the row the given Contacts cursor is on, as a contact element into an XML
 * serializer for backup. It copies id, display name and phonetic name from that cursor, then
 * queries the Phone table and the Data table for the same contact id. Each row becomes one child
 * element, using the names that HuaWeiRecoverStrategy matches when reading. Group memberships come
 * from a third query, and each group id is handed to ContentResolverUtils.findOneById with the
 * same serializer. The caller owns cursor movement and the surrounding document, so this method
 * neither moves cur nor starts or ends the document.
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
 * Moto
 */
public class MotoBackupStrategy implements IBackupBaseContract {

    /**
     * Type columns are read with getString, so integer types come out as digit strings such as
     * "2", which the recovery side parses back with Integer.parseInt. Only IOException from the
     * serializer is caught, and it stops writing partway through the contact element.
     */
    @Override
    public void writeDataToFile(XmlSerializer serializer, Cursor cur, ContentResolver resolver, String brand, String version) {
        String contactId = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
        String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
        String phoneticName = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.PHONETIC_NAME));
        try {
            serializer.startTag(null, "contact");

            // id and name are written for every contact, while phoneticName is skipped when empty,
            // so restore leaves it unset.
            SerializerUtil.serializeData(serializer, contactId, "id");
            SerializerUtil.serializeData(serializer, name, "name");
            if (!TextUtils.isEmpty(phoneticName)) {
                SerializerUtil.serializeData(serializer, phoneticName, "phoneticName");
            }

            // Phones come from the Phone view filtered by contact id; each row gives a number
            // element, with the type string passed as its attribute value.
            Cursor phones = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contactId}, null);
            while (phones.moveToNext()) {
                String number = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                String numberType = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                SerializerUtil.serializeData(serializer, number, "number", "phoneType", numberType);
            }
            phones.close();


            // Rows are sorted by RAW_CONTACT_ID, so the data of each linked raw contact stays
            // together. Each row's mime type picks which branch, if any, writes it. Kinds with no
            // branch, such as names and phones already written above, are skipped.
            Cursor dataCur = resolver.query(ContactsContract.Data.CONTENT_URI, null,
                    ContactsContract.Data.CONTACT_ID + " = ?", new String[]{contactId}, ContactsContract.Data.RAW_CONTACT_ID);
            if (null != dataCur) {
                while (dataCur.moveToNext()) {
                    // MIMETYPE is the same Data column whichever class names it. Each literal
                    // below equals the platform's CONTENT_ITEM_TYPE for that kind, so at most one
                    // branch matches per row.
                    String mimeType = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.MIMETYPE));

                    // Each organization row writes company, title, department and job in that
                    // order. With several such rows, the HuaWei parser keeps only the last values
                    // because it overwrites them.
                    if ("vnd.android.cursor.item/organization".equals(mimeType)) {
                        String company = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
                        String title = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE));
                        String job = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.JOB_DESCRIPTION));
                        String department = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DEPARTMENT));

                        SerializerUtil.serializeData(serializer, company, "company");
                        SerializerUtil.serializeData(serializer, title, "title");
                        SerializerUtil.serializeData(serializer, department, "department");
                        SerializerUtil.serializeData(serializer, job, "job");
                    }

                    if ("vnd.android.cursor.item/email_v2".equals(mimeType)) {
                        String email = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS));
                        String emailType = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));

                        SerializerUtil.serializeData(serializer, email, "email", "emailType", emailType);
                    }

                    if ("vnd.android.cursor.item/im".equals(mimeType)) {
                        String Im = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Im.DATA1));
                        String ImType = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Im.TYPE));

                        SerializerUtil.serializeData(serializer, Im, "Im", "ImType", ImType);
                    }

                    if ("vnd.android.cursor.item/postal-address_v2".equals(mimeType)) {
                        // The address is taken from FORMATTED_ADDRESS as one string, and recovery
                        // writes it back as one field.
                        String address = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS));
                        String addressType = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE));

                        SerializerUtil.serializeData(serializer, address, "address", "addressType", addressType);
                    }

                    if ("vnd.android.cursor.item/note".equals(mimeType)) {
                        String note = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Note.NOTE));
                        SerializerUtil.serializeData(serializer, note, "note");
                    }

                    if ("vnd.android.cursor.item/nickname".equals(mimeType)) {
                        String nickName = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Nickname.NAME));
                        SerializerUtil.serializeData(serializer, nickName, "nickName");
                    }

                    if ("vnd.android.cursor.item/website".equals(mimeType)) {
                        String webType = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Website.TYPE));
                        String webStr = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Website.URL));

                        SerializerUtil.serializeData(serializer, webStr, "webUrl", "webType", webType);
                    }

                    if ("vnd.android.cursor.item/contact_event".equals(mimeType)) {
                        String eventType = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Event.TYPE));
                        String eventStr = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE));

                        SerializerUtil.serializeData(serializer, eventStr, "startDate", "eventType", eventType);
                    }

                    if ("vnd.android.cursor.item/relation".equals(mimeType)) {
                        String relationStr = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Relation.NAME));
                        String relationType = dataCur.getString(dataCur.getColumnIndex(ContactsContract.CommonDataKinds.Relation.TYPE));

                        SerializerUtil.serializeData(serializer, relationStr, "relationName", "relationType", relationType);
                    }



                }
            }
            if (dataCur != null) {
                dataCur.close();
            }

            // Group membership rows are matched by contact id and mime type. findOneById receives
            // the serializer, so whatever it writes lands inside this contact element before it
            // closes.
            Cursor groupCur = resolver.query(ContactsContract.Data.CONTENT_URI,
                    null,
                    ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID + "=? and "
                            + ContactsContract.CommonDataKinds.GroupMembership.MIMETYPE + "=?",
                    new String[]{contactId + "", ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE},
                    null);
            if (null != groupCur) {
                while (groupCur.moveToNext()) {
                    int id = groupCur.getInt(groupCur.getColumnIndex(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID));
                    ContentResolverUtils.findOneById(id, resolver, serializer);
                }
            }
            if (groupCur != null) {
                groupCur.close();
            }
            // The contact element is closed last so that phones, data rows and group output all
            // stay nested inside it.
            serializer.endTag(null, "contact");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
