/*
 * Restores contacts from an encrypted XML backup in two steps. getContactInfo decrypts the file at
 * backUpPath with ContactEncryption using aesType, pull-parses it into ContactInfo objects with
 * their per-kind lists, and returns them. recoverDataToContactsDB then turns one ContactInfo into
 * ContentProviderOperation inserts appended to a caller-owned batch, which the caller applies.
 * Every data insert points back, through rawContactInsertIndex, to the raw-contact insert that the
 * method adds first, so the caller must pass the position that insert takes in ops (the size of
 * ops before the call). Type attributes stored as numeric strings are parsed back into
 * ContactsContract type codes, and systemModelType and systemVersion are not read here.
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
 * 恢复数据策略(通用)
 *
 */
public class RecoverCommonStrategy implements IRecoverBaseContract {

    /**
     * The parse is event-driven: start tags create containers or fill fields on the current
     * contact, and the end tag of "contact" seals it into the result list. Every exception,
     * including decryption, I/O and XML errors, is caught and printed, so failure shows up only as
     * a null or shortened list.
     */
    @Override
    public List<ContactInfo> getContactInfo(String systemModelType, String systemVersion, String backUpPath, String aesType) {
        // Stays null until a "contacts" start tag is seen. A file that cannot be opened or
        // decrypted, or that has no such tag, therefore yields null rather than an empty list.
        List<ContactInfo> list= null;
        // Holds the contact being built, and is null before the first "contact" tag and after each
        // one closes. A field tag outside a contact element throws NullPointerException, which
        // ends parsing and returns the contacts gathered so far.
        ContactInfo person = null;
        try {
            XmlPullParser pullParser = Xml.newPullParser();
            InputStream inputStream = new FileInputStream(new File(backUpPath));
            // The decrypted stream is read as UTF-8 no matter what encoding the XML declaration
            // names.
            pullParser.setInput(ContactEncryption.decrypt(inputStream, aesType), "UTF-8");
            int event = pullParser.getEventType();
            // These per-kind lists are recreated at every "contact" start tag and handed to the
            // contact only at its end tag. This keeps entries from one contact out of the next.
            List<ContactInfo.Phone> phones = null;
            List<ContactInfo.Email> emails = null;
            List<ContactInfo.IM> IMList = null;
            List<ContactInfo.Address> addresses = null;
            List<ContactInfo.Web> webs = null;
            List<ContactInfo.Event> events = null;
            List<ContactInfo.Relation> relations = null;
            List<String> groups = null;
            // The loop moves on with next() at the bottom. Leaf elements are read with nextText(),
            // which consumes their text and stops on their end tag, so the following next() steps
            // past them cleanly.
            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        // A second "contacts" tag would replace the list and drop the contacts
                        // collected before it.
                        if ("contacts".equals(pullParser.getName())) {
                            list = new ArrayList<>();
                        } else if ("contact".equals(pullParser.getName())) {
                            person = new ContactInfo();
                            phones = new ArrayList<>();
                            emails = new ArrayList<>();
                            IMList = new ArrayList<>();
                            addresses = new ArrayList<>();
                            webs = new ArrayList<>();
                            events = new ArrayList<>();
                            relations = new ArrayList<>();
                            groups = new ArrayList<>();
                        } else if ("id".equals(pullParser.getName())) {
                            // nextText() returns the element's text, or "" for an empty element,
                            // and leaves the parser on the matching end tag. If the element
                            // contains child tags, it throws an exception instead, which ends the
                            // parse.
                            String id = pullParser.nextText();
                            person.setId(id);
                        } else if ("name".equals(pullParser.getName())) {
                            String name = pullParser.nextText();
                            person.setName(name);
                        } else if ("phoneticName".equals(pullParser.getName())) {
                            String phoneticName = pullParser.nextText();
                            person.setPhoneticName(phoneticName);
                        } else if ("company".equals(pullParser.getName())) {
                            String company = pullParser.nextText();
                            person.setCompany(company);
                        } else if ("title".equals(pullParser.getName())) {
                            String title = pullParser.nextText();
                            person.setTitle(title);
                        } else if ("department".equals(pullParser.getName())) {
                            String department = pullParser.nextText();
                            person.setDepartment(department);
                        } else if ("job".equals(pullParser.getName())) {
                            String job = pullParser.nextText();
                            person.setJob(job);
                        } else if ("number".equals(pullParser.getName())) {
                            ContactInfo.Phone phone = new ContactInfo.Phone();
                            // The type is taken from whichever attribute comes first, by position,
                            // not by name. With no attribute, the type stays unset, and
                            // recoverDataToContactsDB later maps that to TYPE_OTHER.
                            if (pullParser.getAttributeCount() > 0) {
                                String phoneType = pullParser.getAttributeValue(0);
                                phone.setPhoneType(phoneType);
                            }
                            // The same Phone object gets its type before its number because
                            // nextText() moves the parser off the start tag, after which its
                            // attributes can no longer be read.
                            String number = pullParser.nextText();
                            phone.setNumber(number);
                            phones.add(phone);
                        } else if ("email".equals(pullParser.getName())) {
                            ContactInfo.Email email = new ContactInfo.Email();
                            if (pullParser.getAttributeCount() > 0) {
                                String emailType = pullParser.getAttributeValue(0);
                                email.setEmailType(emailType);
                            }
                            String nextText = pullParser.nextText();
                            email.setEmail(nextText);
                            emails.add(email);
                        } else if ("Im".equals(pullParser.getName())) {
                            ContactInfo.IM IM = new ContactInfo.IM();
                            if (pullParser.getAttributeCount() > 0) {
                                String ImType = pullParser.getAttributeValue(0);
                                IM.setImType(ImType);
                            }
                            String ImNumber = pullParser.nextText();
                            IM.setIm(ImNumber);
                            IMList.add(IM);
                        } else if ("address".equals(pullParser.getName())) {
                            ContactInfo.Address address = new ContactInfo.Address();
                            if (pullParser.getAttributeCount() > 0) {
                                String addressType = pullParser.getAttributeValue(0);
                                address.setAddressType(addressType);
                            }
                            String nextText = pullParser.nextText();
                            address.setAddress(nextText);
                            addresses.add(address);
                        } else if ("note".equals(pullParser.getName())) {
                            String note = pullParser.nextText();
                            person.setNote(note);
                        } else if ("nickName".equals(pullParser.getName())) {
                            String nickName = pullParser.nextText();
                            person.setNickName(nickName);
                        } else if ("webUrl".equals(pullParser.getName())) {
                            ContactInfo.Web web = new ContactInfo.Web();
                            if (pullParser.getAttributeCount() > 0) {
                                String webType = pullParser.getAttributeValue(0);
                                web.setWebType(webType);
                            }
                            String nextText = pullParser.nextText();
                            web.setWebUrl(nextText);
                            webs.add(web);
                        } else if ("startDate".equals(pullParser.getName())) {
                            ContactInfo.Event e = new ContactInfo.Event();
                            if (pullParser.getAttributeCount() > 0) {
                                String eventType = pullParser.getAttributeValue(0);
                                e.setEventType(eventType);
                            }
                            String nextText = pullParser.nextText();
                            e.setStartDate(nextText);
                            events.add(e);
                        } else if ("relationName".equals(pullParser.getName())) {
                            ContactInfo.Relation relation = new ContactInfo.Relation();
                            if (pullParser.getAttributeCount() > 0) {
                                String relationType = pullParser.getAttributeValue(0);
                                relation.setRelationType(relationType);
                            }
                            String nextText = pullParser.nextText();
                            relation.setName(nextText);
                            relations.add(relation);
                        } else if ("groupTitle".equals(pullParser.getName())) {
                            String group = pullParser.nextText();
                            groups.add(group);
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        // The end of a contact attaches all eight lists, which may be empty but
                        // are never null, and adds the contact to the result. Clearing person here
                        // makes a stray field tag before the next "contact" fail instead of
                        // overwriting a finished entry.
                        if ("contact".equals(pullParser.getName())) {
                            person.setPhoneList(phones);
                            person.setEmailList(emails);
                            person.setIMList(IMList);
                            person.setAddressList(addresses);
                            person.setWebList(webs);
                            person.setEventList(events);
                            person.setRelationList(relations);
                            person.setGroupsList(groups);
                            list.add(person);
                            person = null;
                        }
                        break;
                    default:
                        break;
                }
                // next() throws on malformed XML. The catch below then returns what was parsed up
                // to that point.
                event = pullParser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null if the root tag was never reached; otherwise holds each contact whose end tag was
        // parsed, in file order.
        return list;
    }

    /**
     * Appends to ops without applying anything, except for group creation, which calls the
     * resolver immediately. The first insert is a raw contact with null account type and name. It
     * is followed by name, organization, note and nickname rows, which are added even when their
     * values are null. The organization row maps company, title, department and job to DATA1,
     * DATA4, DATA5 and DATA6. Example: if ops held 10 operations before the call,
     * rawContactInsertIndex must be 10, so that every back reference resolves to the new raw
     * contact's id when the batch is applied.
     */
    @Override
    public void recoverDataToContactsDB(ContactInfo contactInfo, int rawContactInsertIndex, ContentResolver contentResolver, ArrayList<ContentProviderOperation> ops,String systemModelType, String systemVersion) {

        // 添加id
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .withYieldAllowed(true).build());
        // 添加名字
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
                        rawContactInsertIndex)
                .withValue(ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                        contactInfo.getName())
                .withValue(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME,
                        contactInfo.getPhoneticName())
                .withYieldAllowed(true).build());
        // 添加公司、职位、部门、业务
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
                        rawContactInsertIndex)
                .withValue(ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.Data.DATA1,
                        contactInfo.getCompany())
                .withValue(ContactsContract.Data.DATA4,
                        contactInfo.getTitle())
                .withValue(ContactsContract.Data.DATA5,
                        contactInfo.getDepartment())
                .withValue(ContactsContract.Data.DATA6,
                        contactInfo.getJob()).
                        withYieldAllowed(true).build());

        // 添加备注
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
                        rawContactInsertIndex)
                .withValue(ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Note.NOTE,
                        contactInfo.getNote())
                .withYieldAllowed(true).build());

        // 添加昵称
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
                        rawContactInsertIndex)
                .withValue(ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Nickname.NAME,
                        contactInfo.getNickName())
                .withYieldAllowed(true).build());
        // 添加电话
        List<ContactInfo.Phone> phones = contactInfo.getPhoneList();
        // A null or empty list adds nothing. Each phone entry becomes one Phone row. A null or
        // empty number is stored as "". A missing type becomes TYPE_OTHER; otherwise the string is
        // parsed, so "2" gives TYPE_MOBILE.
        if (phones != null && phones.size() > 0) {
            for (int i = 0; i < phones.size(); i++) {
                String phoneNumber = "";
                if (TextUtils.isEmpty((phones.get(i).getNumber()))) {
                    phoneNumber = "";
                } else {
                    phoneNumber = phones.get(i).getNumber();
                }
                int phoneType = 0;
                // A non-numeric type string makes Integer.parseInt throw NumberFormatException.
                // That is not caught here, so it reaches the caller with ops already holding this
                // contact's earlier inserts.
                if (TextUtils.isEmpty(phones.get(i).getPhoneType())) {
                    phoneType = ContactsContract.CommonDataKinds.Phone.TYPE_OTHER;
                } else {
                    phoneType = Integer.parseInt(phones.get(i).getPhoneType());
                }
                // withValueBackReference fills RAW_CONTACT_ID at apply time from the result of the
                // operation at rawContactInsertIndex. withYieldAllowed lets the provider yield
                // between operations in a long batch.
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
                                rawContactInsertIndex)
                        .withValue(ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phoneNumber)
                        .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, phoneType)
                        .withYieldAllowed(true).build());
            }
        }

        // 添加邮箱
        List<ContactInfo.Email> emails = contactInfo.getEmailList();
        // Same pattern as phones. Each address goes into Email.DATA, a missing type becomes
        // Email.TYPE_OTHER, and a non-numeric type throws from parseInt.
        if (emails != null && emails.size() > 0) {
            for (int i = 0; i < emails.size(); i++) {
                String email = "";
                if (TextUtils.isEmpty((emails.get(i).getEmail()))) {
                    email = "";
                } else {
                    email = emails.get(i).getEmail();
                }
                int emailType = 0;
                if (TextUtils.isEmpty(emails.get(i).getEmailType())) {
                    emailType = ContactsContract.CommonDataKinds.Email.TYPE_OTHER;
                } else {
                    emailType = Integer.parseInt(emails.get(i).getEmailType());
                }
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID,
                                rawContactInsertIndex)
                        .withValue(ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Email.DATA, email)
                        .withValue(ContactsContract.CommonDataKinds.Email.TYPE, emailType)
                        .withYieldAllowed(true).build());
            }
        }
        // 添加IM
        List<ContactInfo.IM> ImList = contactInfo.getIMList();
        // Integer.valueOf is unboxed to int here. Like parseInt, it throws NumberFormatException
        // on a non-numeric type, and a missing type falls back to Im.TYPE_OTHER.
        if (ImList != null && ImList.size() > 0) {
            for (int i = 0; i < ImList.size(); i++) {
                String Im = "";
                if (TextUtils.isEmpty((ImList.get(i).getIm()))) {
                    Im = "";
                } else {
                    Im = ImList.get(i).getIm();
                }
                int imType = 0;
                if (TextUtils.isEmpty(ImList.get(i).getImType())) {
                    imType = ContactsContract.CommonDataKinds.Im.TYPE_OTHER;
                } else {
                    imType = Integer.valueOf(ImList.get(i).getImType());
                }
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.CommonDataKinds.Im.RAW_CONTACT_ID,
                                rawContactInsertIndex)
                        .withValue(ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Im.DATA, Im)
                        .withValue(ContactsContract.CommonDataKinds.Im.TYPE, imType)
                        .withYieldAllowed(true).build());
            }
        }
        // 添加地址
        List<ContactInfo.Address> addresses = contactInfo.getAddressList();
        // The whole address string is stored in StructuredPostal.DATA, the formatted-address
        // column, so no street, city or postcode fields are split out. A missing type becomes
        // TYPE_OTHER.
        if (addresses != null && addresses.size() > 0) {
            for (int i = 0; i < addresses.size(); i++) {
                String address = "";
                if (TextUtils.isEmpty((addresses.get(i).getAddress()))) {
                    address = "";
                } else {
                    address = addresses.get(i).getAddress();
                }
                int adressType = 0;
                if (TextUtils.isEmpty(addresses.get(i).getAddressType())) {
                    adressType = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER;
                } else {
                    adressType = Integer.valueOf(addresses.get(i).getAddressType());
                }
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID,
                                rawContactInsertIndex)
                        .withValue(ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.StructuredPostal.DATA, address)
                        .withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, adressType)
                        .withYieldAllowed(true).build());
            }

        }

        // 添加网址
        List<ContactInfo.Web> webs = contactInfo.getWebList();
        // Each URL goes into Website.DATA, the URL column, and a missing type becomes
        // Website.TYPE_OTHER.
        if (webs != null && webs.size() > 0) {
            for (int i = 0; i < webs.size(); i++) {
                String web = "";
                if (TextUtils.isEmpty((webs.get(i).getWebUrl()))) {
                    web = "";
                } else {
                    web = webs.get(i).getWebUrl();
                }
                int webType = 0;
                if (TextUtils.isEmpty(webs.get(i).getWebType())) {
                    webType = ContactsContract.CommonDataKinds.Website.TYPE_OTHER;
                } else {
                    webType = Integer.valueOf(webs.get(i).getWebType());
                }
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.CommonDataKinds.Website.RAW_CONTACT_ID,
                                rawContactInsertIndex)
                        .withValue(ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Website.DATA, web)
                        .withValue(ContactsContract.CommonDataKinds.Website.TYPE, webType)
                        .withYieldAllowed(true).build());
            }
        }

        // 添加纪念日
        List<ContactInfo.Event> events = contactInfo.getEventList();
        // The date text is written into Event.DATA, the start-date column, exactly as it was read
        // from the backup. A missing type becomes Event.TYPE_OTHER.
        if (events != null && events.size() > 0) {
            for (int i = 0; i < events.size(); i++) {
                String event = "";
                if (TextUtils.isEmpty((events.get(i).getStartDate()))) {
                    event = "";
                } else {
                    event = events.get(i).getStartDate();
                }
                int eventType = 0;
                if (TextUtils.isEmpty(events.get(i).getEventType())) {
                    eventType = ContactsContract.CommonDataKinds.Event.TYPE_OTHER;
                } else {
                    eventType = Integer.valueOf(events.get(i).getEventType());
                }
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.CommonDataKinds.Event.RAW_CONTACT_ID,
                                rawContactInsertIndex)
                        .withValue(ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Event.DATA, event)
                        .withValue(ContactsContract.CommonDataKinds.Event.TYPE, eventType)
                        .withYieldAllowed(true).build());
            }
        }

        // 添加亲属关系
        List<ContactInfo.Relation> relations = contactInfo.getRelationList();
        // Unlike the other kinds, a missing relation type falls back to TYPE_CUSTOM. No label
        // column is set to go with it.
        if (relations != null && relations.size() > 0) {
            for (int i = 0; i < relations.size(); i++) {
                String relation = "";
                if (TextUtils.isEmpty((relations.get(i).getName()))) {
                    relation = "";
                } else {
                    relation = relations.get(i).getName();
                }
                int relationType = 0;
                if (TextUtils.isEmpty(relations.get(i).getRelationType())) {
                    relationType = ContactsContract.CommonDataKinds.Relation.TYPE_CUSTOM;
                } else {
                    relationType = Integer.valueOf(relations.get(i).getRelationType());
                }
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.CommonDataKinds.Relation.RAW_CONTACT_ID,
                                rawContactInsertIndex)
                        .withValue(ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Relation.NAME, relation)
                        .withValue(ContactsContract.CommonDataKinds.Relation.TYPE, relationType)
                        .withYieldAllowed(true).build());
            }
        }

        // 添加分组
        List<String> groups = contactInfo.getGroupsList();
        // Each title is passed to ContentResolverUtils.createGroup right away, and the returned
        // row id is used as GROUP_ROW_ID in a membership insert. If a title appears twice,
        // createGroup is called twice, and two membership rows are queued with whatever ids it
        // returns.
        if (groups != null && groups.size() > 0) {
            for (int i = 0; i < groups.size(); i++) {
                long id = ContentResolverUtils.createGroup(contentResolver, groups.get(i));
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID,
                                rawContactInsertIndex)
                        .withValue(ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, id)
                        .withYieldAllowed(true).build());
            }

        }

    }
}
