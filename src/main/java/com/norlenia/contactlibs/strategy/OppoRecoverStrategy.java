/*
 * Reads an encrypted XML contacts backup into ContactInfo objects, and turns one ContactInfo into
 * a batch of contacts-provider insert operations. getContactInfo decrypts the backup file with the
 * given key and walks it with an XmlPullParser. It builds one ContactInfo per contact element and
 * gathers repeated items into lists that are attached when the element closes.
 * recoverDataToContactsDB appends one raw-contact insert for a contact, then data-row inserts that
 * back-reference it, and leaves the caller to apply the shared operations list. The two methods
 * share only the ContactInfo shape: type attributes are kept as strings by the parser and parsed
 * as integers during recovery.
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
 * Strategy that parses one backup format and writes its contacts back through
 * ContentProviderOperation batches.
 */
public class OppoRecoverStrategy implements IRecoverBaseContract {
    @Override
    public List<ContactInfo> getContactInfo(String systemModel, String systemVersion, String backPath, String aesEncryption) {
        // Stays null until a contacts start tag is seen, so a file without one, or one that fails
        // before it, yields null rather than an empty list.
        List<ContactInfo> contactlist = null;
        ContactInfo contactInfo = null;
        // These per-contact lists are replaced at each contact start tag, so no items carry over
        // from one contact to the next.
        List<ContactInfo.Phone> phoneList = null;
        List<ContactInfo.Email> emailList = null;
        List<ContactInfo.IM> imList = null;
        List<ContactInfo.Address> addressList = null;
        List<String> groupsList = null;
        List<ContactInfo.Web> webList = null;
        List<ContactInfo.Event> eventList = null;
        List<ContactInfo.Relation> relationList = null;

        try {
            // Each repeated child element gets a fresh holder object, so every list entry is a
            // distinct instance even though these variables are reused.
            ContactInfo.Phone phone = null;
            ContactInfo.Email email = null;
            ContactInfo.IM im = null;
            ContactInfo.Address address = null;
            ContactInfo.Web web = null;
            ContactInfo.Event event = null;
            ContactInfo.Relation relation = null;

            XmlPullParser pullParser = Xml.newPullParser();
            File backupFile = new File(backPath);

            // A missing or unreadable file throws here and is caught below, so the method returns
            // null.
            InputStream inputStream = new FileInputStream(backupFile);
            // The file stream and key go to ContactEncryption.decrypt, and its result becomes the
            // parser input, which is declared to be UTF-8.
            pullParser.setInput(ContactEncryption.decrypt(inputStream, aesEncryption), "UTF-8");

            // The parser starts on START_DOCUMENT; the single next() at the bottom of the loop
            // moves it forward until END_DOCUMENT.
            int eventCode = pullParser.getEventType();
            while (eventCode != XmlPullParser.END_DOCUMENT) {
                switch (eventCode) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        // A second contacts start tag would replace the list and drop the contacts
                        // collected before it.
                        if ("contacts".equals(pullParser.getName())) {
                            contactlist = new ArrayList<ContactInfo>();
                        } else if ("contact".equals(pullParser.getName())) {
                            // A new ContactInfo and empty lists are made per contact; the fields
                            // and lists are filled by the child tags below.
                            contactInfo = new ContactInfo();
                            phoneList = new ArrayList<ContactInfo.Phone>();
                            emailList = new ArrayList<ContactInfo.Email>();
                            imList = new ArrayList<ContactInfo.IM>();
                            addressList = new ArrayList<ContactInfo.Address>();
                            groupsList = new ArrayList<String>();
                            webList = new ArrayList<ContactInfo.Web>();
                            eventList = new ArrayList<ContactInfo.Event>();
                            relationList = new ArrayList<ContactInfo.Relation>();
                        } else if ("id".equals(pullParser.getName())) {
                            // nextText returns the element's text and leaves the parser on that
                            // element's END_TAG, so the next() at the loop bottom moves past it
                            // without re-reading the text.
                            String id = pullParser.nextText();
                            contactInfo.setId(id);
                        } else if ("name".equals(pullParser.getName())) {
                            String name = pullParser.nextText();
                            // Single-valued fields use setters, so if a tag repeats inside one
                            // contact the last value wins.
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
                            phone = new ContactInfo.Phone();
                            // Only the first attribute is read, whatever its name, and it is kept
                            // as a string. For example, a number element with type="2" and text
                            // 555 gives phoneType "2" and number "555".
                            if (pullParser.getAttributeCount() > 0) {
                                // The type stays a string here; recoverDataToContactsDB later
                                // parses it as an int.
                                String phoneType = pullParser.getAttributeValue(0);
                                phone.setPhoneType(phoneType);
                            }
                            String number = pullParser.nextText();
                            phone.setNumber(number);
                            phoneList.add(phone);
                        } else if ("email".equals(pullParser.getName())) {
                            email = new ContactInfo.Email();
                            if (pullParser.getAttributeCount() > 0) {
                                String emailType = pullParser.getAttributeValue(0);
                                email.setEmailType(emailType);
                            }
                            String emailStr = pullParser.nextText();
                            email.setEmail(emailStr);
                            emailList.add(email);
                        } else if ("Im".equals(pullParser.getName())) {
                            im = new ContactInfo.IM();
                            if (pullParser.getAttributeCount() > 0) {
                                String ImType = pullParser.getAttributeValue(0);
                                im.setImType(ImType);
                            }
                            String ImNumber = pullParser.nextText();
                            im.setIm(ImNumber);
                            imList.add(im);
                        } else if ("address".equals(pullParser.getName())) {
                            address = new ContactInfo.Address();
                            if (pullParser.getAttributeCount() > 0) {
                                String addressType = pullParser.getAttributeValue(0);
                                address.setAddressType(addressType);
                            }
                            String addressStr = pullParser.nextText();
                            address.setAddress(addressStr);
                            addressList.add(address);
                        } else if ("note".equals(pullParser.getName())) {
                            String note = pullParser.nextText();
                            contactInfo.setNote(note);
                        } else if ("nickName".equals(pullParser.getName())) {
                            String nickName = pullParser.nextText();
                            contactInfo.setNickName(nickName);
                        } else if ("webUrl".equals(pullParser.getName())) {
                            web = new ContactInfo.Web();
                            if (pullParser.getAttributeCount() > 0) {
                                String webType = pullParser.getAttributeValue(0);
                                web.setWebType(webType);
                            }
                            String webUrl = pullParser.nextText();
                            web.setWebUrl(webUrl);
                            webList.add(web);
                        } else if ("startDate".equals(pullParser.getName())) {
                            event = new ContactInfo.Event();
                            if (pullParser.getAttributeCount() > 0) {
                                String eventKind = pullParser.getAttributeValue(0);
                                event.setEventType(eventKind);
                            }
                            String startDate = pullParser.nextText();
                            event.setStartDate(startDate);
                            eventList.add(event);
                        } else if ("relationName".equals(pullParser.getName())) {
                            relation = new ContactInfo.Relation();
                            if (pullParser.getAttributeCount() > 0) {
                                String relationType = pullParser.getAttributeValue(0);
                                relation.setRelationType(relationType);
                            }
                            String relationName = pullParser.nextText();
                            relation.setName(relationName);
                            relationList.add(relation);
                        } else if ("groupTitle".equals(pullParser.getName())) {
                            String group = pullParser.nextText();
                            // Duplicate titles are all kept, one entry each.
                            groupsList.add(group);
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        // Tags with no branch above are ignored; only the closing contact tag
                        // matters here.
                        if ("contact".equals(pullParser.getName())) {
                            // All eight lists are attached even when empty, so a parsed contact
                            // never has null lists.
                            contactInfo.setPhoneList(phoneList);
                            contactInfo.setEmailList(emailList);
                            contactInfo.setIMList(imList);
                            contactInfo.setAddressList(addressList);
                            contactInfo.setWebList(webList);
                            contactInfo.setEventList(eventList);
                            contactInfo.setRelationList(relationList);
                            contactInfo.setGroupsList(groupsList);
                            // If no contacts start tag came first, contactlist is null and this
                            // add throws, and the catch below then returns null.
                            contactlist.add(contactInfo);
                            // Cleared so that each contact is completed only once; a child tag
                            // outside any contact then fails on the null object.
                            contactInfo = null;
                        }
                        break;
                }
                eventCode = pullParser.next();
            }

        } catch (Exception e) {
            // Any failure (file, decryption, XML, null access) ends parsing here. Contacts
            // completed before the failure remain in the returned list.
            e.printStackTrace();
        }
        // Returns null or the list of contacts completed before END_DOCUMENT or before the first
        // failure.
        return contactlist;
    }

    /**
     * Recover data to contact db.
     */
    @Override
    public void recoverDataToContactsDB(ContactInfo contactInfo, int rawContactInsertIndex, ContentResolver resolver, ArrayList<ContentProviderOperation> operations, String systemModel, String systemVersion) {
        // 将RawContact类型的Uri操作添加到集合operations中
        operations.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .withYieldAllowed(true)
                .build());

        // name
        operations.add(ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
                        rawContactInsertIndex)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, contactInfo.getName())
                .withValue(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME, contactInfo.getPhoneticName())
                .withYieldAllowed(true).build());

        // organization
        operations.add(ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(
                        ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID,
                        rawContactInsertIndex)
                .withValue(
                        ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY,
                        contactInfo.getCompany())
                .withValue(ContactsContract.CommonDataKinds.Organization.TITLE,
                        contactInfo.getTitle())
                .withValue(
                        ContactsContract.CommonDataKinds.Organization.DEPARTMENT,
                        contactInfo.getDepartment())
                .withValue(
                        ContactsContract.CommonDataKinds.Organization.JOB_DESCRIPTION,
                        contactInfo.getJob())
                .withYieldAllowed(true)
                .build());

        // note
        operations.add(ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.CommonDataKinds.Note.RAW_CONTACT_ID,
                        rawContactInsertIndex)
                .withValue(ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Note.NOTE, contactInfo.getNote())
                .withYieldAllowed(true).build());

        // nickname
        operations.add(ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.CommonDataKinds.Nickname.RAW_CONTACT_ID,
                        rawContactInsertIndex)
                .withValue(ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Nickname.NAME,
                        contactInfo.getNickName())
                .withYieldAllowed(true).build());

        // phone
        List<ContactInfo.Phone> phoneList = contactInfo.getPhoneList();
        // A null or empty list adds no phone rows.
        if ((phoneList != null) && phoneList.size() > 0) {
            for (int i = 0; i < phoneList.size(); i++) {
                // A null or empty number becomes "", so a phone row is still inserted for an item
                // with no text.
                String number = "";
                if (TextUtils.isEmpty(phoneList.get(i).getNumber())) {
                    number = "";
                } else {
                    number = phoneList.get(i).getNumber();
                }

                // Without a type attribute the row gets TYPE_OTHER. Otherwise the stored string
                // must be a decimal integer: "2" becomes 2, while "mobile" throws
                // NumberFormatException out of this method, because nothing here catches it, after
                // earlier rows were already appended to operations.
                int type = 0;
                if (TextUtils.isEmpty(phoneList.get(i).getPhoneType())) {
                    type = ContactsContract.CommonDataKinds.Phone.TYPE_OTHER;
                } else {
                    type = Integer.parseInt(phoneList.get(i).getPhoneType());
                }

                // The back reference fills RAW_CONTACT_ID when the batch is applied, from the
                // result of the operation at rawContactInsertIndex. Because the raw-contact insert
                // is the first operation this method appends, the caller must pass
                // operations.size() at entry: 0 for the first contact, or 7 if an earlier contact
                // added 7 operations. withYieldAllowed lets the provider yield between operations
                // during applyBatch.
                operations.add(ContentProviderOperation
                        .newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
                                rawContactInsertIndex)
                        .withValue(ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                        .withValue(
                                ContactsContract.CommonDataKinds.Phone.NUMBER,
                                number)
                        .withValue(
                                ContactsContract.CommonDataKinds.Phone.TYPE,
                                type).withYieldAllowed(true).build());
            }
        }

        // email
        List<ContactInfo.Email> emailList = contactInfo.getEmailList();
        // Emails follow the phone pattern: the address goes into the DATA column, with one row per
        // list item.
        if ((emailList != null) && emailList.size() > 0) {
            for (int i = 0; i < emailList.size(); i++) {
                String email = "";
                if (TextUtils.isEmpty(emailList.get(i).getEmail())) {
                    email = "";
                } else {
                    email = emailList.get(i).getEmail();
                }

                // Empty or missing types default to TYPE_OTHER; any other value must parse as an
                // int or the method throws.
                int type = 0;
                if (TextUtils.isEmpty(emailList.get(i).getEmailType())) {
                    type = ContactsContract.CommonDataKinds.Email.TYPE_OTHER;
                } else {
                    type = Integer.parseInt(emailList.get(i).getEmailType());
                }

                operations.add(ContentProviderOperation
                        .newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID,
                                rawContactInsertIndex)
                        .withValue(
                                ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                        .withValue(
                                ContactsContract.CommonDataKinds.Email.DATA,
                                email)
                        .withValue(
                                ContactsContract.CommonDataKinds.Email.TYPE,
                                type).withYieldAllowed(true).build());
            }
        }

        // IM
        List<ContactInfo.IM> ImList = contactInfo.getIMList();
        // IM entries use the same null, empty and default rules as phones and emails.
        if ((ImList != null) && ImList.size() > 0) {
            for (int i = 0; i < ImList.size(); i++) {
                String Im = "";
                if (TextUtils.isEmpty(ImList.get(i).getIm())) {
                    Im = "";
                } else {
                    Im = ImList.get(i).getIm();
                }

                int type = 0;
                if (TextUtils.isEmpty(ImList.get(i).getImType())) {
                    type = ContactsContract.CommonDataKinds.Im.TYPE_OTHER;
                } else {
                    // Integer.valueOf returns an Integer that is unboxed into the int, with the
                    // same result and the same failure on non-numeric text as parseInt.
                    type = Integer.valueOf(ImList.get(i).getImType());
                }

                operations.add(ContentProviderOperation
                        .newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.CommonDataKinds.Im.RAW_CONTACT_ID,
                                rawContactInsertIndex)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Im.DATA, Im)
                        .withValue(ContactsContract.CommonDataKinds.Im.TYPE, type)
                        .withYieldAllowed(true).build());
            }
        }

        // address
        List<ContactInfo.Address> addressList = contactInfo.getAddressList();
        // Addresses use the postal-address data kind, with one row per list item.
        if ((addressList != null) && addressList.size() > 0) {
            for (int i = 0; i < addressList.size(); i++) {
                String address = "";
                if (TextUtils.isEmpty(addressList.get(i).getAddress())) {
                    // The whole address text goes into the DATA column as one value; it is not
                    // split into separate address parts.
                    address = "";
                } else {
                    address = addressList.get(i).getAddress();
                }

                int type = 0;
                if (TextUtils.isEmpty(addressList.get(i).getAddressType())) {
                    // A missing type defaults to the postal TYPE_OTHER constant.
                    type = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER;
                } else {
                    type = Integer.valueOf(addressList.get(i).getAddressType());
                }

                operations.add(ContentProviderOperation
                        .newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID,
                                rawContactInsertIndex)
                        .withValue(ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                        .withValue(
                                ContactsContract.CommonDataKinds.StructuredPostal.DATA,
                                address)
                        .withValue(
                                ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
                                type).withYieldAllowed(true).build());
            }
        }

        // web
        List<ContactInfo.Web> webList = contactInfo.getWebList();
        // Websites get one row each, with the URL stored as given.
        if ((webList != null) && webList.size() > 0) {
            for (int i = 0; i < webList.size(); i++) {
                String webUrl = "";
                if (TextUtils.isEmpty(webList.get(i).getWebUrl())) {
                    webUrl = "";
                } else {
                    webUrl = webList.get(i).getWebUrl();
                }

                int webType = 0;
                if (TextUtils.isEmpty(webList.get(i).getWebType())) {
                    webType = ContactsContract.CommonDataKinds.Website.TYPE_OTHER;
                } else {
                    // A non-numeric web type throws here, which stops the method partway through
                    // the contact.
                    webType = Integer.valueOf(webList.get(i)
                            .getWebType());
                }

                operations.add(ContentProviderOperation
                        .newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.CommonDataKinds.Website.RAW_CONTACT_ID,
                                rawContactInsertIndex)
                        .withValue(ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Website.DATA,
                                webUrl)
                        .withValue(ContactsContract.CommonDataKinds.Website.TYPE,
                                webType).withYieldAllowed(true).build());
            }
        }

        // event
        List<ContactInfo.Event> eventList = contactInfo.getEventList();
        // Events get one row each. The start date text is stored exactly as parsed, and an empty
        // one becomes "".
        if ((eventList != null) && eventList.size() > 0) {
            for (int i = 0; i < eventList.size(); i++) {
                String startDate = "";
                if (TextUtils.isEmpty(eventList.get(i).getStartDate())) {
                    startDate = "";
                } else {
                    startDate = eventList.get(i).getStartDate();
                }

                int eventType = 0;
                if (TextUtils.isEmpty(eventList.get(i).getEventType())) {
                    // A missing event type defaults to TYPE_OTHER.
                    eventType = ContactsContract.CommonDataKinds.Event.TYPE_OTHER;
                } else {
                    eventType = Integer.valueOf(eventList.get(i).getEventType());
                }

                operations.add(ContentProviderOperation
                        .newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.CommonDataKinds.Event.RAW_CONTACT_ID,
                                rawContactInsertIndex)
                        .withValue(ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Event.START_DATE,
                                startDate)
                        .withValue(ContactsContract.CommonDataKinds.Event.TYPE,
                                eventType).withYieldAllowed(true).build());
            }
        }

        // relation
        List<ContactInfo.Relation> relationList = contactInfo.getRelationList();
        // Relations get one row each, with the related person's name in the NAME column.
        if ((relationList != null) && relationList.size() > 0) {
            for (int i = 0; i < relationList.size(); i++) {
                String name = "";
                if (TextUtils.isEmpty(relationList.get(i).getName())) {
                    name = "";
                } else {
                    name = relationList.get(i).getName();
                }

                int relationType = 0;
                if (TextUtils.isEmpty(relationList.get(i).getRelationType())) {
                    // Unlike the other kinds, a missing relation type defaults to TYPE_CUSTOM, not
                    // TYPE_OTHER.
                    relationType = ContactsContract.CommonDataKinds.Relation.TYPE_CUSTOM;
                } else {
                    relationType = Integer.valueOf(relationList.get(i).getRelationType());
                }

                operations.add(ContentProviderOperation
                        .newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.CommonDataKinds.Relation.RAW_CONTACT_ID,
                                rawContactInsertIndex)
                        .withValue(ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Relation.NAME,
                                name)
                        .withValue(ContactsContract.CommonDataKinds.Relation.TYPE,
                                relationType).withYieldAllowed(true).build());
            }
        }

        // group_membership
        List<String> groupsList = contactInfo.getGroupsList();
        // Each group title becomes a group-membership row pointing at a group row id.
        if ((groupsList != null) && groupsList.size() > 0) {
            for (int i = 0; i < groupsList.size(); i++) {
                // createGroup runs right away through the resolver, not through the operations
                // batch, and is called once for every title, duplicates included. Its returned
                // long is used as the group row id.
                long groupId = ContentResolverUtils.createGroup(
                        resolver, groupsList.get(i));
                // Only the group id is written; the membership row is linked to the raw contact
                // through the same back reference as the other rows.
                operations.add(ContentProviderOperation
                        .newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID,
                                rawContactInsertIndex)
                        .withValue(ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, groupId)
                        .withYieldAllowed(true).build());
            }
        }
    }
}
