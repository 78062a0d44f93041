/*
 * Rebuilds contacts from a backup file and queues their insertion into the Android contacts
 * provider. getContactInfo opens the file at backPath, passes the stream through
 * ContactEncryption.decrypt with the given key, and pull-parses the XML into ContactInfo objects.
 * Each contact element becomes one object, with lists of phones, emails, IM handles, addresses,
 * websites, events, relations and group names. recoverDataToContactsDB then takes one such object
 * and appends insert operations to a caller-owned batch, all tied by back reference to the raw
 * contact insert it adds first. The contact rows themselves reach the provider only when the
 * caller applies that batch.
 */
package com.norlenia.contactlibs.strategy;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Xml;

import com.norlenia.contactlibs.ContactInfo;
import com.norlenia.contactlibs.ContentResolverUtils;
import com.norlenia.encryptionlibs.ContactEncryption;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * Holds no fields, so one instance can serve every contact in turn, both for parsing and for
 * building operations.
 */
public class OneplusRecoverStrategy implements IRecoverBaseContract {

    /**
     * Returns the parsed contacts in document order. The result list is created only when a
     * contacts start tag is seen. If the document has no such element, the first contact end tag
     * throws NullPointerException, which the outer catch absorbs, and the method returns null. Any
     * exception while opening, decrypting or parsing prints its stack trace, and the method then
     * returns whatever was built so far: null, or the contacts completed before the failure.
     */
    @Override
    public List<ContactInfo> getContactInfo(String systemModel, String systemVersion, String backPath, String aesEncryption) {
        List<ContactInfo> contactInfos = null;
        try {
            XmlPullParser pullParser = Xml.newPullParser();
            // The current contact and its eight lists live across loop iterations. A contact start
            // tag replaces all of them with fresh objects, so entries from one contact never end
            // up in the next one's lists.
            ContactInfo contactInfo = null;
            List<ContactInfo.Phone> phoneList = null;
            List<ContactInfo.Email> emailList = null;
            List<ContactInfo.IM> IMList = null;
            List<ContactInfo.Address> addressList = null;
            List<ContactInfo.Web> webList = null;
            List<ContactInfo.Event> eventList = null;
            List<ContactInfo.Relation> relationList = null;
            List<String> groupsList = null;

            File file = new File(backPath);
            InputStream inputStream = new FileInputStream(file);
            // The raw file stream goes through ContactEncryption.decrypt with the caller's key
            // string, and the parser reads the returned stream as UTF-8 text.
            InputStream datainput = ContactEncryption.decrypt(inputStream, aesEncryption);
            pullParser.setInput(datainput, "UTF-8");
            // Pull loop: handle the current event, then advance with next(). It ends only at
            // END_DOCUMENT or when an exception escapes to the catch below.
            int event = pullParser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                    case XmlPullParser.START_TAG:
                        if ("contacts".equals(pullParser.getName())) {
                            contactInfos = new ArrayList<ContactInfo>();
                        } else if ("contact".equals(pullParser.getName())) {
                            contactInfo = new ContactInfo();
                            emailList = new ArrayList<ContactInfo.Email>();
                            IMList = new ArrayList<ContactInfo.IM>();
                            webList = new ArrayList<ContactInfo.Web>();
                            eventList = new ArrayList<ContactInfo.Event>();
                            relationList = new ArrayList<ContactInfo.Relation>();
                            groupsList = new ArrayList<String>();
                            addressList = new ArrayList<ContactInfo.Address>();
                            phoneList = new ArrayList<ContactInfo.Phone>();
                        } else if ("id".equals(pullParser.getName())) {
                            // nextText returns the element's text and leaves the parser on that
                            // element's end tag. The following next() therefore moves past the
                            // element, and the END_TAG case below never sees end tags of leaf
                            // elements handled here.
                            String id = pullParser.nextText();
                            contactInfo.setId(id);
                        } else if ("name".equals(pullParser.getName())) {
                            String name = pullParser.nextText();
                            contactInfo.setName(name);
                        } else if ("phoneticName".equals(pullParser.getName())) {
                            String phoneticName = pullParser.nextText();
                            contactInfo.setPhoneticName(phoneticName);
                        } else if ("company".equals(pullParser.getName())) {
                            String company = pullParser.nextText();
                            contactInfo.setCompany(company);
                        } else if ("title".equals(pullParser.getName())) {
                            String title = pullParser.nextText();
                            contactInfo.setTitle(title);
                        } else if ("department".equals(pullParser.getName())) {
                            String department = pullParser.nextText();
                            contactInfo.setDepartment(department);
                        } else if ("job".equals(pullParser.getName())) {
                            String job = pullParser.nextText();
                            contactInfo.setJob(job);
                        } else if ("number".equals(pullParser.getName())) {
                            ContactInfo.Phone phone = new ContactInfo.Phone();
                            // The type is read from the first attribute by position, whatever its
                            // name. The backup writer puts the provider's numeric type code there
                            // as a string, and recoverDataToContactsDB parses it back to an int.
                            // With no attribute, no type is set here, and recovery falls back to
                            // TYPE_OTHER.
                            if(pullParser.getAttributeCount()>0){
                                String phoneType = pullParser.getAttributeValue(0);
                                phone.setPhoneType(phoneType);
                            }
                            String number = pullParser.nextText();
                            phone.setNumber(number);
                            phoneList.add(phone);
                        } else if ("email".equals(pullParser.getName())) {
                            ContactInfo.Email emailInfo = new ContactInfo.Email();
                            // Same positional rule as numbers: the first attribute, written as
                            // emailType by the backup side, becomes the email type.
                            if (pullParser.getAttributeCount() > 0) {
                                String emailType = pullParser.getAttributeValue(0);
                                emailInfo.setEmailType(emailType);
                            }
                            String email = pullParser.nextText();
                            emailInfo.setEmail(email);
                            emailList.add(emailInfo);
                        } else if ("Im".equals(pullParser.getName())) {
                            ContactInfo.IM imInfo = new ContactInfo.IM();
                            if (pullParser.getAttributeCount() > 0) {
                                String ImType = pullParser.getAttributeValue(0);
                                imInfo.setImType(ImType);
                            }
                            String Im = pullParser.nextText();
                            imInfo.setIm(Im);
                            IMList.add(imInfo);
                        } else if ("address".equals(pullParser.getName())) {
                            ContactInfo.Address addressInfo = new ContactInfo.Address();
                            // The first attribute carries the postal type code; the element text
                            // is the whole formatted address as one string.
                            if (pullParser.getAttributeCount() > 0) {
                                String addressType = pullParser.getAttributeValue(0);
                                addressInfo.setAddressType(addressType);
                            }
                            String address = pullParser.nextText();
                            addressInfo.setAddress(address);
                            addressList.add(addressInfo);
                        } else if ("note".equals(pullParser.getName())) {
                            String note = pullParser.nextText();
                            contactInfo.setNote(note);
                        } else if ("nickName".equals(pullParser.getName())) {
                            String nickName = pullParser.nextText();
                            contactInfo.setNickName(nickName);
                        } else if ("webUrl".equals(pullParser.getName())) {
                            ContactInfo.Web webInfo = new ContactInfo.Web();
                            if (pullParser.getAttributeCount() > 0) {
                                String webType = pullParser.getAttributeValue(0);
                                webInfo.setWebType(webType);
                            }
                            String webUrl = pullParser.nextText();
                            webInfo.setWebUrl(webUrl);
                            webList.add(webInfo);
                        } else if ("startDate".equals(pullParser.getName())) {
                            ContactInfo.Event eventInfo = new ContactInfo.Event();
                            if (pullParser.getAttributeCount() > 0) {
                                String eventKind = pullParser.getAttributeValue(0);
                                eventInfo.setEventType(eventKind);
                            }
                            String startDate = pullParser.nextText();
                            eventInfo.setStartDate(startDate);
                            eventList.add(eventInfo);
                        } else if ("relationName".equals(pullParser.getName())) {
                            ContactInfo.Relation relationInfo = new ContactInfo.Relation();
                            // For relations, the first attribute holds the relation type code and
                            // the element text is the related person's name.
                            if (pullParser.getAttributeCount() > 0) {
                                String relationType = pullParser.getAttributeValue(0);
                                relationInfo.setRelationType(relationType);
                            }
                            String relationName = pullParser.nextText();
                            relationInfo.setName(relationName);
                            relationList.add(relationInfo);
                        } else if ("groupTitle".equals(pullParser.getName())) {
                            String group = pullParser.nextText();
                            groupsList.add(group);
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        // When a contact element closes, all eight lists are attached, empty ones
                        // included. A contact parsed here therefore never carries a null list
                        // before it is appended to the result.
                        if ("contact".equals(pullParser.getName())) {
                            contactInfo.setPhoneList(phoneList);
                            contactInfo.setEmailList(emailList);
                            contactInfo.setIMList(IMList);
                            contactInfo.setAddressList(addressList);
                            contactInfo.setWebList(webList);
                            contactInfo.setEventList(eventList);
                            contactInfo.setRelationList(relationList);
                            contactInfo.setGroupsList(groupsList);
                            contactInfos.add(contactInfo);
                            // Clearing the reference matters: without it, a leaf element appearing
                            // after this end tag would alter the contact already added to the
                            // list.
                            contactInfo = null;
                        }
                        break;
                    default:
                        break;
                }
                event = pullParser.next();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return contactInfos;

    }

    /**
     * Appends one raw contact insert, with null account type and name (no account), followed by
     * its data rows. rawContactInsertIndex must equal ops.size() on entry, because every data
     * insert back-references that position to get the new raw contact id. Name, organization, note
     * and nickname rows are added for every contact even when their values are null, then one row
     * per list entry. For example, two phones and one group give 5 + 2 + 1 = 8 operations, so the
     * next contact's index is 8 higher. withYieldAllowed lets the provider yield between
     * operations during applyBatch.
     */
    @Override
    public void recoverDataToContactsDB(ContactInfo contactInfo, int rawContactInsertIndex, ContentResolver contentResolver
        , ArrayList<ContentProviderOperation> ops, String systemModel, String systemVersion) {
        //Create a new raw contact
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .withYieldAllowed(true)
                .build());
        //insert mimetype data
        //name
        ops.add(ContentProviderOperation.newInsert(
                ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(
                        ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
                        rawContactInsertIndex)
                .withValue(
                        ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(
                        ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                        contactInfo.getName())
                .withValue(
                        ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME,
                        contactInfo.getPhoneticName())
                .withYieldAllowed(true)
                .build());
        //insert company data
        ops.add(ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(
                        ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID,
                        rawContactInsertIndex)
                .withValue(
                        ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                .withValue(
                        ContactsContract.CommonDataKinds.Organization.COMPANY,
                        contactInfo.getCompany())
                .withValue(
                        ContactsContract.CommonDataKinds.Organization.TITLE,
                        contactInfo.getTitle())
                .withValue(
                        ContactsContract.CommonDataKinds.Organization.DEPARTMENT,
                        contactInfo.getDepartment())
                .withValue(
                        ContactsContract.CommonDataKinds.Organization.JOB_DESCRIPTION,
                        contactInfo.getJob()).withYieldAllowed(true).build());
        // The note row is queued even when the note is null, so each contact gets exactly one note
        // data row.
        ops.add(ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(
                        ContactsContract.CommonDataKinds.Note.RAW_CONTACT_ID,
                        rawContactInsertIndex)
                .withValue(
                        ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
                .withValue(
                        ContactsContract.CommonDataKinds.Note.NOTE,
                        contactInfo.getNote()).withYieldAllowed(true).build());
        // Like the note, the nickname row is always queued, one per contact, whatever its value.
        ops.add(ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(
                        ContactsContract.CommonDataKinds.Nickname.RAW_CONTACT_ID,
                        rawContactInsertIndex)
                .withValue(
                        ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)
                .withValue(
                        ContactsContract.CommonDataKinds.Nickname.NAME,
                        contactInfo.getNickName()).withYieldAllowed(true).build());
        //insert phone number data
        List<ContactInfo.Phone> phoneInfoList = contactInfo.getPhoneList();
        // The null check covers ContactInfo objects without lists; those produced by
        // getContactInfo always have them, possibly empty.
        if (phoneInfoList != null && phoneInfoList.size() > 0) {
            for (int i = 0; i < phoneInfoList.size(); i++) {
                String phone = null;
                // A missing or empty number is stored as an empty string rather than null, so the
                // phone row is still created.
                if (TextUtils.isEmpty(phoneInfoList.get(i).getNumber())) {
                    phone = "";
                } else {
                    phone = phoneInfoList.get(i).getNumber();
                }
                // The stored type string is parsed as a decimal int: "2" becomes 2, TYPE_MOBILE.
                // An empty or missing type gives TYPE_OTHER. A non-numeric string throws
                // NumberFormatException, which is not caught in this method.
                int phoneType = TextUtils.isEmpty(phoneInfoList.get(i).getPhoneType())
                        ? ContactsContract.CommonDataKinds.Phone.TYPE_OTHER
                        : Integer.parseInt(phoneInfoList.get(i).getPhoneType());
                ops.add(ContentProviderOperation
                        .newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(
                                ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
                                rawContactInsertIndex)
                        .withValue(
                                ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                        .withValue(
                                ContactsContract.CommonDataKinds.Phone.NUMBER,
                                phone).withValue(
                                ContactsContract.CommonDataKinds.Phone.TYPE,
                                phoneType).withYieldAllowed(true).build());
            }
        }
        //insert email address data

        List<ContactInfo.Email> emailInfoList = contactInfo.getEmailList();
        // Same rules as phones: an empty address becomes "", and the type is parsed or falls back
        // to Email.TYPE_OTHER. The address goes in the Email.DATA column.
        if (emailInfoList != null && emailInfoList.size() > 0) {
            for (int i = 0; i < emailInfoList.size(); i++) {
                String email = null;
                if (TextUtils.isEmpty(emailInfoList.get(i)
                        .getEmail())) {
                    email = "";
                } else {
                    email = emailInfoList.get(i)
                            .getEmail();
                }
                int emailType = TextUtils.isEmpty(emailInfoList.get(i).getEmailType())
                        ? ContactsContract.CommonDataKinds.Email.TYPE_OTHER
                        : Integer.parseInt(emailInfoList.get(i).getEmailType());
                ops.add(ContentProviderOperation
                        .newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(
                                ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID,
                                rawContactInsertIndex)
                        .withValue(
                                ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                        .withValue(
                                ContactsContract.CommonDataKinds.Email.DATA,
                                email).withValue(
                                ContactsContract.CommonDataKinds.Email.TYPE,
                                emailType).withYieldAllowed(true).build());
            }
        }
        //insert IM data
        List<ContactInfo.IM> ImInfoList = contactInfo.getIMList();
        if (ImInfoList != null && ImInfoList.size() > 0) {
            for (int i = 0; i < ImInfoList.size(); i++) {
                String imNumber = null;
                if (TextUtils.isEmpty(ImInfoList.get(i)
                        .getIm())) {
                    imNumber = "";
                } else {
                    imNumber = ImInfoList.get(i)
                            .getIm();
                }
                // The default is set first and replaced only for a non-empty type. Integer.valueOf
                // unboxes to the same int that parseInt would give, and fails the same way on
                // non-numeric text. Only the handle and type columns are filled.
                int imType = ContactsContract.CommonDataKinds.Im.TYPE_OTHER;
                if (TextUtils.isEmpty(ImInfoList.get(i).getImType())) {
                } else {
                    imType = Integer.valueOf(ImInfoList.get(i).getImType());
                }
                ops.add(ContentProviderOperation
                        .newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(
                                ContactsContract.CommonDataKinds.Im.RAW_CONTACT_ID,
                                rawContactInsertIndex)
                        .withValue(
                                ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)
                        .withValue(
                                ContactsContract.CommonDataKinds.Im.DATA,
                                imNumber).withValue(
                                ContactsContract.CommonDataKinds.Im.TYPE,
                                imType).withYieldAllowed(true).build());
            }
        }
        //Insert address data
        List<ContactInfo.Address> addressInfoList = contactInfo.getAddressList();
        if (addressInfoList != null && addressInfoList.size() > 0) {
            for (int i = 0; i < addressInfoList.size(); i++) {
                String formattedAddress = null;
                if (TextUtils.isEmpty(addressInfoList.get(i).getAddress())) {
                    formattedAddress = "";
                } else {
                    formattedAddress = addressInfoList.get(i).getAddress();
                }
                // Only FORMATTED_ADDRESS and TYPE are filled; the structured columns such as
                // street and city are not set.
                int addressType = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER;
                if (TextUtils.isEmpty(addressInfoList.get(i).getAddressType())) {
                } else {
                    addressType = Integer.valueOf(addressInfoList.get(i).getAddressType());
                }
                ops.add(ContentProviderOperation
                        .newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(
                                ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID,
                                rawContactInsertIndex)
                        .withValue(
                                ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                        .withValue(
                                ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS,
                                formattedAddress)
                        .withValue(
                                ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
                                addressType).withYieldAllowed(true).build());
            }
        }
        //Insert WebUrl data
        List<ContactInfo.Web> webInfoList = contactInfo.getWebList();
        if (webInfoList != null && webInfoList.size() > 0) {

            for (int i = 0; i < webInfoList.size(); i++) {
                String webUrl = null;
                if (TextUtils.isEmpty(webInfoList.get(i).getWebUrl())) {
                    webUrl = "";
                } else {
                    webUrl = webInfoList.get(i).getWebUrl();
                }
                // Website entries follow the same pattern: an empty URL becomes "", and a missing
                // type becomes Website.TYPE_OTHER.
                int webType = ContactsContract.CommonDataKinds.Website.TYPE_OTHER;
                if (TextUtils.isEmpty(webInfoList.get(i).getWebType())) {
                } else {
                    webType = Integer.valueOf(webInfoList.get(i).getWebType());
                }
                ops.add(ContentProviderOperation
                        .newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(
                                ContactsContract.CommonDataKinds.Website.RAW_CONTACT_ID,
                                rawContactInsertIndex)
                        .withValue(
                                ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
                        .withValue(
                                ContactsContract.CommonDataKinds.Website.URL,
                                webUrl)
                        .withValue(
                                ContactsContract.CommonDataKinds.Website.TYPE,
                                webType).withYieldAllowed(true).build());
            }
        }
        //insert event data
        List<ContactInfo.Event> eventInfoList = contactInfo.getEventList();
        if (eventInfoList != null && eventInfoList.size() > 0) {

            for (int i = 0; i < eventInfoList.size(); i++) {
                String startDate = null;
                if (TextUtils.isEmpty(eventInfoList.get(i).getStartDate())) {
                    startDate = "";
                } else {
                    startDate = eventInfoList.get(i).getStartDate();
                }
                // The start date is stored exactly as it was backed up; no date parsing or
                // validation happens here.
                int eventType = ContactsContract.CommonDataKinds.Event.TYPE_OTHER;
                if (TextUtils.isEmpty(eventInfoList.get(i).getEventType())) {
                } else {
                    eventType = Integer.valueOf(eventInfoList.get(i).getEventType());
                }
                ops.add(ContentProviderOperation
                        .newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(
                                ContactsContract.CommonDataKinds.Event.RAW_CONTACT_ID,
                                rawContactInsertIndex)
                        .withValue(
                                ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)
                        .withValue(
                                ContactsContract.CommonDataKinds.Event.START_DATE,
                                startDate)
                        .withValue(
                                ContactsContract.CommonDataKinds.Event.TYPE,
                                eventType).withYieldAllowed(true).build());
            }
        }
        //insert Relation data
        List<ContactInfo.Relation> relationInfoList = contactInfo.getRelationList();
        if (relationInfoList != null && relationInfoList.size() > 0) {

            for (int i = 0; i < relationInfoList.size(); i++) {
                String relationName = null;
                if (TextUtils.isEmpty(relationInfoList.get(i).getName())) {
                    relationName = "";
                } else {
                    relationName = relationInfoList.get(i).getName();
                }
                // Unlike every other kind here, a relation without a type falls back to
                // TYPE_CUSTOM, not TYPE_OTHER.
                int relationType = ContactsContract.CommonDataKinds.Relation.TYPE_CUSTOM;
                if (TextUtils.isEmpty(relationInfoList.get(i).getRelationType())) {
                } else {
                    relationType = Integer.valueOf(relationInfoList.get(i).getRelationType());
                }
                ops.add(ContentProviderOperation
                        .newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(
                                ContactsContract.CommonDataKinds.Relation.RAW_CONTACT_ID,
                                rawContactInsertIndex)
                        .withValue(
                                ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE)
                        .withValue(
                                ContactsContract.CommonDataKinds.Relation.NAME,
                                relationName)
                        .withValue(
                                ContactsContract.CommonDataKinds.Relation.TYPE,
                                relationType).withYieldAllowed(true).build());

            }
        }

        //Insert the group membership data
        List<String> groupsInfoList = contactInfo.getGroupsList();
        if (groupsInfoList != null && groupsInfoList.size() > 0) {
            for (int i = 0; i < groupsInfoList.size(); i++) {
                String group_name = groupsInfoList.get(i);
                // createGroup runs against the resolver immediately, while the batch is still
                // being built. Its returned row id is stored as a plain value, not a back
                // reference, so a contact with three group titles makes three calls before any
                // operation is applied.
                long group_row_id = ContentResolverUtils.createGroup(contentResolver, group_name);
                ops.add(ContentProviderOperation
                        .newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(
                                ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID,
                                rawContactInsertIndex)
                        .withValue(
                                ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE)
                        .withValue(
                                ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID,
                                group_row_id).withYieldAllowed(true).build());
            }
        }
    }
}
