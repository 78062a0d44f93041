/*
 * Restores contacts from an encrypted XML backup into the Android contacts provider in two stages.
 * getContactInfo decrypts the file with ContactEncryption, walks it with a pull parser and returns
 * one ContactInfo per contact element, with its phones, emails, IM handles, addresses, websites,
 * events, relations and group titles gathered into lists. recoverDataToContactsDB then turns one
 * ContactInfo into a run of ContentProviderOperation inserts appended to a caller-owned batch:
 * first a raw contact, then data rows that point back to it. The caller parses once, calls
 * recoverDataToContactsDB for each contact and applies the batch itself, because no method in this
 * class applies it.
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
 * HUAWEI
 */

public class HuaWeiRecoverStrategy implements IRecoverBaseContract {

    /**
     * Returns contacts in file order. The result is null when no contacts start tag was reached
     * and an empty list when that element has no contact children. On any exception it is the list
     * built up to that point, because the catch only prints the stack trace and then falls through
     * to the return.
     */
    @Override
    public List<ContactInfo> getContactInfo(String brand, String version, String fromFilePath, String aesEncryption) {
        // Stays null until a contacts start tag is seen, since that tag is the only place the
        // result list is created.
        List<ContactInfo> list = null;
        // Per-contact state: these are replaced at each contact start tag and handed to info at
        // its end tag, so child values only land in the contact currently open.
        ContactInfo info = null;
        List<ContactInfo.Phone> contactAttrList_phone = null;
        List<ContactInfo.Email> contactAttrList_email = null;
        List<ContactInfo.IM> contactAttrList_IM = null;
        List<ContactInfo.Address> contactAttrList_address = null;
        List<ContactInfo.Web> contactAttrList_web = null;
        List<ContactInfo.Event> contactAttrList_event = null;
        List<ContactInfo.Relation> contactAttrList_relation = null;
        List<String> groupsList = null;
        try {
            //解析xml文件的工具对象
            XmlPullParser parser = Xml.newPullParser();
            // The file is opened as a plain byte stream; nothing here checks that it exists before
            // the open, so a missing path throws and ends in the catch below.
            File file = new File(fromFilePath);
            //关联数据
            InputStream inputStream = new FileInputStream(file);
            // The parser reads the stream returned by ContactEncryption.decrypt for the given key
            // string, decoded as UTF-8, so the file bytes reach the parser only through that call.
            parser.setInput(ContactEncryption.decrypt(inputStream, aesEncryption), "UTF-8");
            int type = parser.getEventType();
            // Each pass handles the current event and then next() advances, so the loop ends at
            // END_DOCUMENT or at the first exception.
            while (type != XmlPullParser.END_DOCUMENT) {
                switch (type) {
                    case XmlPullParser.START_TAG:
                        if ("contacts".equals(parser.getName())) {
                            // A second contacts tag would replace the list and drop every contact
                            // gathered before it.
                            list = new ArrayList<>();
                        } else if ("contact".equals(parser.getName())) {
                            // A fresh ContactInfo and fresh lists for each contact element keep
                            // one contact's children from leaking into the next.
                            info = new ContactInfo();
                            contactAttrList_email = new ArrayList<ContactInfo.Email>();
                            contactAttrList_IM = new ArrayList<ContactInfo.IM>();
                            contactAttrList_web = new ArrayList<ContactInfo.Web>();
                            contactAttrList_event = new ArrayList<ContactInfo.Event>();
                            contactAttrList_relation = new ArrayList<ContactInfo.Relation>();
                            groupsList = new ArrayList<>();
                            contactAttrList_address = new ArrayList<ContactInfo.Address>();
                            contactAttrList_phone = new ArrayList<ContactInfo.Phone>();
                        } else if ("id".equals(parser.getName())) {
                            // nextText returns the element's text and leaves the parser on its end
                            // tag, so the next() at the bottom steps past the element. A repeated
                            // scalar tag such as name or company overwrites the earlier value, so
                            // the last one wins.
                            String id = parser.nextText();
                            info.setId(id);
                        } else if ("name".equals(parser.getName())) {
                            String name = parser.nextText();
                            info.setName(name);
                        } else if ("phoneticName".equals(parser.getName())) {
                            String phoneticName = parser.nextText();
                            info.setPhoneticName(phoneticName);
                        } else if ("company".equals(parser.getName())) {
                            String company = parser.nextText();
                            info.setCompany(company);
                        } else if ("title".equals(parser.getName())) {
                            String title = parser.nextText();
                            info.setTitle(title);
                        } else if ("department".equals(parser.getName())) {
                            String department = parser.nextText();
                            info.setDepartment(department);
                        } else if ("job".equals(parser.getName())) {
                            String job = parser.nextText();
                            info.setJob(job);
                        } else if ("number".equals(parser.getName())) {
                            ContactInfo.Phone phone = new ContactInfo.Phone();
                            // Only the attribute at index 0 is read, whatever its name. With no
                            // attribute the type stays unset, and recovery later falls back to
                            // TYPE_OTHER. Example: <number phoneType="2">555</number> gives type
                            // string "2" and number "555".
                            if (parser.getAttributeCount() > 0) {
                                String numberType = parser.getAttributeValue(0);
                                phone.setPhoneType(numberType);
                            }
                            String number = parser.nextText();
                            phone.setNumber(number);
                            contactAttrList_phone.add(phone);
                        } else if ("email".equals(parser.getName())) {
                            ContactInfo.Email email = new ContactInfo.Email();
                            // Emails and every list type below use the same first-attribute rule
                            // as numbers.
                            if (parser.getAttributeCount() > 0) {
                                String emailType = parser.getAttributeValue(0);
                                email.setEmailType(emailType);
                            }
                            String emailStr = parser.nextText();
                            email.setEmail(emailStr);
                            contactAttrList_email.add(email);
                        } else if ("Im".equals(parser.getName())) {
                            ContactInfo.IM im = new ContactInfo.IM();
                            if (parser.getAttributeCount() > 0) {
                                String ImType = parser.getAttributeValue(0);
                                im.setImType(ImType);
                            }
                            String ImStr = parser.nextText();
                            im.setIm(ImStr);
                            contactAttrList_IM.add(im);
                        } else if ("address".equals(parser.getName())) {
                            ContactInfo.Address address = new ContactInfo.Address();
                            if (parser.getAttributeCount() > 0) {
                                String addressType = parser.getAttributeValue(0);
                                address.setAddressType(addressType);
                            }
                            String addressStr = parser.nextText();
                            address.setAddress(addressStr);
                            contactAttrList_address.add(address);
                        } else if ("note".equals(parser.getName())) {
                            String note = parser.nextText();
                            info.setNote(note);
                        } else if ("nickName".equals(parser.getName())) {
                            String nickName = parser.nextText();
                            info.setNickName(nickName);
                        } else if ("webUrl".equals(parser.getName())) {
                            ContactInfo.Web web = new ContactInfo.Web();
                            if (parser.getAttributeCount() > 0) {
                                String webType = parser.getAttributeValue(0);
                                web.setWebType(webType);
                            }
                            String webUrl = parser.nextText();
                            web.setWebUrl(webUrl);
                            contactAttrList_web.add(web);
                        } else if ("startDate".equals(parser.getName())) {
                            ContactInfo.Event event = new ContactInfo.Event();
                            if (parser.getAttributeCount() > 0) {
                                String eventType = parser.getAttributeValue(0);
                                event.setEventType(eventType);
                            }
                            String eventStr = parser.nextText();
                            event.setStartDate(eventStr);
                            contactAttrList_event.add(event);
                        } else if ("relationName".equals(parser.getName())) {
                            ContactInfo.Relation relation = new ContactInfo.Relation();
                            if (parser.getAttributeCount() > 0) {
                                String relationType = parser.getAttributeValue(0);
                                relation.setRelationType(relationType);
                            }
                            String relationStr = parser.nextText();
                            relation.setName(relationStr);
                            contactAttrList_relation.add(relation);
                        } else if ("groupTitle".equals(parser.getName())) {
                            String groupStr = parser.nextText();
                            groupsList.add(groupStr);
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        // At the contact end tag the collected lists are attached and the contact
                        // is appended, which needs list to exist already from the contacts start
                        // tag.
                        if ("contact".equals(parser.getName())) {
                            info.setPhoneList(contactAttrList_phone);
                            info.setEmailList(contactAttrList_email);
                            info.setIMList(contactAttrList_IM);
                            info.setAddressList(contactAttrList_address);
                            info.setWebList(contactAttrList_web);
                            info.setEventList(contactAttrList_event);
                            info.setRelationList(contactAttrList_relation);
                            info.setGroupsList(groupsList);
                            list.add(info);
                            // Cleared so a stray child tag after this contact cannot alter the
                            // contact already added; such a tag throws on null and ends parsing
                            // through the catch.
                            info = null;
                        }
                        break;
                    default:
                        break;
                }
                type = parser.next();
            }
        } catch (Exception e) {
            // Any exception from opening, decrypting or parsing stops the walk here and is only
            // printed, so the caller cannot tell a partial result from a complete one.
            e.printStackTrace();
        }

        return list;
    }

    /**
     * Appends inserts for one contact to operations without applying them. rawContactInsertIndex
     * must equal operations.size() on entry, because every later row back-references the raw
     * contact id produced at that index. For example, if earlier contacts left 12 operations in
     * the batch, pass 12.
     */
    @Override
    public void recoverDataToContactsDB(ContactInfo info, int rawContactInsertIndex,
                                        ContentResolver resolver, ArrayList<ContentProviderOperation> operations, String brand, String version) {
        // The raw contact, name, organization, note and nickname rows are queued for every
        // contact, even when the parsed values are null, so each contact adds at least five
        // operations before any list rows. withYieldAllowed on each one lets applyBatch yield
        // between operations in a long batch.
        operations.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .withYieldAllowed(true).build());
        // 添加联系人姓名
        operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, rawContactInsertIndex)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, info.getName())
                .withValue(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME, info.getPhoneticName())
                .withYieldAllowed(true).build());
        // 添加公司信息
        operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID, rawContactInsertIndex)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, info.getCompany())
                .withValue(ContactsContract.CommonDataKinds.Organization.TITLE, info.getTitle())
                .withValue(ContactsContract.CommonDataKinds.Organization.DEPARTMENT, info.getDepartment())
                .withValue(ContactsContract.CommonDataKinds.Organization.JOB_DESCRIPTION, info.getJob())
                .withYieldAllowed(true).build());
        // 添加Note
        operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.CommonDataKinds.Note.RAW_CONTACT_ID, rawContactInsertIndex)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Note.NOTE, info.getNote())
                .withYieldAllowed(true).build());

        //添加昵称
        operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.CommonDataKinds.Nickname.RAW_CONTACT_ID, rawContactInsertIndex)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Nickname.NAME, info.getNickName())
                .withYieldAllowed(true).build());
        // 添加电话phone
        List<ContactInfo.Phone> phoneList = info.getPhoneList();
        // Each phone becomes one Phone row; an empty number is stored as an empty string and an
        // empty type as TYPE_OTHER.
        if (phoneList != null && phoneList.size() > 0) {
            for (int i = 0; i < phoneList.size(); i++) {
                String numStr;
                if (TextUtils.isEmpty(phoneList.get(i).getNumber())) {
                    numStr = "";
                } else {
                    numStr = phoneList.get(i).getNumber();
                }
                int type;
                if (TextUtils.isEmpty(phoneList.get(i).getPhoneType())) {
                    type = ContactsContract.CommonDataKinds.Phone.TYPE_OTHER;
                } else {
                    // A non-empty type must be a decimal integer string. Any other text makes
                    // parseInt throw NumberFormatException, which this method does not catch, so
                    // it reaches the caller with part of this contact already appended to
                    // operations.
                    type = Integer.parseInt(phoneList.get(i).getPhoneType());
                }
                operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, rawContactInsertIndex)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, numStr)
                        .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, type)
                        .withYieldAllowed(true).build());
            }
        }
        // 添加电子邮件
        List<ContactInfo.Email> emailList = info.getEmailList();
        // Emails follow the phone pattern: an empty address becomes an empty string, a missing
        // type becomes Email.TYPE_OTHER, and the text goes into Email.DATA.
        if (null != emailList && emailList.size() > 0) {
            for (int i = 0; i < emailList.size(); i++) {
                String emailStr;
                if (TextUtils.isEmpty(emailList.get(i).getEmail())) {
                    emailStr = "";
                } else {
                    emailStr = emailList.get(i).getEmail();
                }
                int type;
                if (TextUtils.isEmpty(emailList.get(i).getEmailType())) {
                    type = ContactsContract.CommonDataKinds.Email.TYPE_OTHER;
                } else {
                    type = Integer.parseInt(emailList.get(i).getEmailType());
                }
                operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, rawContactInsertIndex)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Email.DATA, emailStr)
                        .withValue(ContactsContract.CommonDataKinds.Email.TYPE, type)
                        .withYieldAllowed(true).build());
            }
        }
        // 添加IM
        List<ContactInfo.IM> ImList = info.getIMList();
        // IM, address, website, event and relation rows repeat the same shape: the parsed text
        // goes into that kind's value column, and the type is the stored type number or a default
        // when it is absent.
        if (null != ImList && ImList.size() > 0) {
            for (int i = 0; i < ImList.size(); i++) {
                String ImStr;
                if (TextUtils.isEmpty(ImList.get(i).getIm())) {
                    ImStr = "";
                } else {
                    ImStr = ImList.get(i).getIm();
                }
                int type;
                if (TextUtils.isEmpty(ImList.get(i).getImType())) {
                    type = ContactsContract.CommonDataKinds.Email.TYPE_OTHER;
                } else {
                    // Integer.valueOf is unboxed to int here and throws on non-numeric text, just
                    // like parseInt.
                    type = Integer.valueOf(ImList.get(i).getImType());
                }
                operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.Data.DATA1, ImStr)
                        .withValue(ContactsContract.CommonDataKinds.Email.TYPE, type)
                        .withYieldAllowed(true).build());
            }
        }
        // 添加联系人地址
        List<ContactInfo.Address> addressList = info.getAddressList();
        if (null != addressList && addressList.size() > 0) {
            for (int i = 0; i < addressList.size(); i++) {
                String addressStr;
                if (TextUtils.isEmpty(addressList.get(i).getAddress())) {
                    addressStr = "";
                } else {
                    addressStr = addressList.get(i).getAddress();
                }
                int type;
                if (TextUtils.isEmpty(addressList.get(i).getAddressType())) {
                    type = ContactsContract.CommonDataKinds.Email.TYPE_OTHER;
                } else {
                    // The address text goes into DATA1 as one unsplit string, matching the single
                    // formatted address the backup side reads.
                    type = Integer.valueOf(addressList.get(i).getAddressType());
                }
                operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.Data.DATA1, addressStr)
                        .withValue(ContactsContract.CommonDataKinds.Email.TYPE, type)
                        .withYieldAllowed(true).build());
            }
        }
        // 添加联系人网址
        List<ContactInfo.Web> webList = info.getWebList();
        if (null != webList && webList.size() > 0) {
            for (int i = 0; i < webList.size(); i++) {
                String webStr;
                if (TextUtils.isEmpty(webList.get(i).getWebUrl())) {
                    webStr = "";
                } else {
                    webStr = webList.get(i).getWebUrl();
                }
                int type;
                if (TextUtils.isEmpty(webList.get(i).getWebType())) {
                    type = ContactsContract.CommonDataKinds.Website.TYPE_OTHER;
                } else {
                    type = Integer.valueOf(webList.get(i).getWebType());
                }
                operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Website.URL, webStr)
                        .withValue(ContactsContract.CommonDataKinds.Website.TYPE, type)
                        .withYieldAllowed(true).build());
            }
        }
        //添加Event
        List<ContactInfo.Event> eventList = info.getEventList();
        // The event start date is written exactly as stored, with no reformatting; a missing type
        // means Event.TYPE_OTHER.
        if (null != eventList && eventList.size() > 0) {
            for (int i = 0; i < eventList.size(); i++) {
                String eventStr;
                if (TextUtils.isEmpty(eventList.get(i).getStartDate())) {
                    eventStr = "";
                } else {
                    eventStr = eventList.get(i).getStartDate();
                }
                int type;
                if (TextUtils.isEmpty(eventList.get(i).getEventType())) {
                    type = ContactsContract.CommonDataKinds.Event.TYPE_OTHER;
                } else {
                    type = Integer.valueOf(eventList.get(i).getEventType());
                }
                operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.CommonDataKinds.Event.RAW_CONTACT_ID, rawContactInsertIndex)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Event.START_DATE, eventStr)
                        .withValue(ContactsContract.CommonDataKinds.Event.TYPE, type)
                        .withYieldAllowed(true).build());
            }
        }
        //添加Relation
        List<ContactInfo.Relation> relationList = info.getRelationList();
        if (null != relationList && relationList.size() > 0) {
            for (int i = 0; i < relationList.size(); i++) {
                String relationStr;
                if (TextUtils.isEmpty(relationList.get(i).getName())) {
                    relationStr = "";
                } else {
                    relationStr = relationList.get(i).getName();
                }
                int type;
                if (TextUtils.isEmpty(relationList.get(i).getRelationType())) {
                    // Relations without a type default to Relation.TYPE_CUSTOM, not to an "other"
                    // type.
                    type = ContactsContract.CommonDataKinds.Relation.TYPE_CUSTOM;
                } else {
                    type = Integer.valueOf(relationList.get(i).getRelationType());
                }
                operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.CommonDataKinds.Relation.RAW_CONTACT_ID, rawContactInsertIndex)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Relation.NAME, relationStr)
                        .withValue(ContactsContract.CommonDataKinds.Relation.TYPE, type)
                        .withYieldAllowed(true).build());
            }
        }
        //添加群组
        List<String> groupsList = info.getGroupsList();
        if (null != groupsList && groupsList.size() > 0) {
            for (int i = 0; i < groupsList.size(); i++) {
                // createGroup is called directly on the resolver while the batch is still being
                // built, so it runs once per title per contact before any operation is applied.
                // Two contacts in the same group call it twice. Its returned id goes into
                // GROUP_ROW_ID.
                long groupId = ContentResolverUtils.createGroup(resolver, groupsList.get(i));
                operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID, rawContactInsertIndex)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, groupId)
                        .withYieldAllowed(true).build());
            }
        }
    }
}
