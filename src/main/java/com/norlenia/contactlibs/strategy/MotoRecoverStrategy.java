/*
 * Restores contacts from an encrypted XML backup in two steps. getContactInfo decrypts the file at
 * backPath with the given key through ContactEncryption, reads it with a pull parser and builds
 * one ContactInfo per contact element. Repeated fields are collected into per-contact lists, which
 * are attached to the contact when its element closes. recoverDataToContactsDB then turns one
 * ContactInfo into ContentProviderOperation inserts that it appends to a batch the caller owns: a
 * raw contact first, then Data rows that back-reference it. Neither method reads systemModel or
 * systemVersion. Group titles are the exception to batching, because their group rows are created
 * at once through ContentResolverUtils.createGroup.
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
 * 类描述：motorola恢复
 */
public class MotoRecoverStrategy implements IRecoverBaseContract {
    /**
     * Parses the decrypted backup into a list of contacts and returns it. The list is created only
     * on a contacts start tag, so a document without one returns null. On any exception the stack
     * trace is printed and whatever had been built so far is returned: null, or the contacts
     * already closed before the failure. The tag names it reads match the ones
     * OneplusBackupStrategy writes.
     */
    @Override
    public List<ContactInfo> getContactInfo(String systemModel, String systemVersion, String backPath, String aesEncryption) {
        // These locals hold parser state across loop passes. contactInfo and the eight lists
        // describe the contact element that is currently open and are replaced on each contact
        // start tag. Field tags therefore have to sit inside a contact element, because
        // contactInfo is null outside one.
        List<ContactInfo> contactInfos = null;
        ContactInfo contactInfo = null;
        List<ContactInfo.Phone> phoneList = null;
        List<ContactInfo.Email> emailList = null;
        List<ContactInfo.IM> IMList = null;
        List<ContactInfo.Address> addressList = null;
        List<ContactInfo.Web> webList = null;
        List<ContactInfo.Event> eventList = null;
        List<ContactInfo.Relation> relationList = null;
        List<String> groupsList = null;

        try {
            // Xml.newPullParser gives Android's pull parser, which has namespace processing off by
            // default, so tag names are compared as plain local names.
            XmlPullParser parser = Xml.newPullParser();
            //设置解析地址、解析编码
            File file = new File(backPath);
            InputStream inputStream = new FileInputStream(file);

            // The parser reads the stream that ContactEncryption.decrypt returns, not the file
            // bytes, so the same aesEncryption key must be passed here as was used when the backup
            // was written. UTF-8 is forced as the input encoding.
            parser.setInput(ContactEncryption.decrypt(inputStream, aesEncryption), "UTF-8");
            //定义解析文件事件类型
            int eventType = parser.getEventType();
            //开始解析文件事件
            while(eventType != XmlPullParser.END_DOCUMENT) {
                // Only start and end tags are handled. Text, whitespace and other events fall
                // through and are skipped by parser.next.
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        //如果xml中某个标签没有值，则正常调用
                        if ("contacts".equals(parser.getName())) {
                            // A second contacts start tag would replace the list, dropping every
                            // contact collected before it.
                            contactInfos = new ArrayList<>();
                        } else if ("contact".equals(parser.getName())) {
                            // Fresh lists are created for each contact so that entries from one
                            // contact never leak into the next. A contact with no number tags
                            // still gets an empty phone list rather than null.
                            contactInfo = new ContactInfo();
                            emailList = new ArrayList<>();
                            IMList = new ArrayList<>();
                            webList = new ArrayList<>();
                            eventList = new ArrayList<>();
                            relationList = new ArrayList<>();
                            groupsList = new ArrayList<>();
                            addressList = new ArrayList<>();
                            phoneList = new ArrayList<>();
                        } else if("id".equals(parser.getName())) {
                            // nextText returns the element's text and leaves the parser on its end
                            // tag. The next call to parser.next then moves past that end tag,
                            // which is why the end-tag branch only reacts to contact.
                            String id = parser.nextText();
                            contactInfo.setId(id);
                        } else if("name".equals(parser.getName())) {
                            String name = parser.nextText();
                            contactInfo.setName(name);
                        } else if("phoneticName".equals(parser.getName())) {
                            String phoneticName = parser.nextText();
                            contactInfo.setPhoneticName(phoneticName);
                        } else if("company".equals(parser.getName())) {
                            String company = parser.nextText();
                            contactInfo.setCompany(company);
                        } else if("title".equals(parser.getName())) {
                            String title = parser.nextText();
                            contactInfo.setTitle(title);
                        } else if("department".equals(parser.getName())) {
                            String department = parser.nextText();
                            contactInfo.setDepartment(department);
                        } else if("job".equals(parser.getName())) {
                            String job = parser.nextText();
                            contactInfo.setJob(job);
                        } else if ("number".equals(parser.getName())) {//如果xml中某个标签有值，则先解析标签中属性，再解析值
                            // Typed entries are read in two steps: the attribute first, because
                            // nextText moves the parser off the start tag. For example, <number
                            // phoneType="2">555</number> gives a Phone whose type is the string
                            // "2" and whose number is "555".
                            ContactInfo.Phone phone = new ContactInfo.Phone();
                            //判断属性
                            if (parser.getAttributeCount() > 0) {
                                //获取属性和值
                                String phoneType = parser.getAttributeValue(0);
                                // getAttributeValue(0) takes the first attribute whatever its
                                // name, so the type is found only when it is the first attribute.
                                // A missing attribute leaves the type null, which recovery later
                                // replaces with an OTHER type.
                                phone.setPhoneType(phoneType);
                            }
                            //解析值
                            String number = parser.nextText();
                            phone.setNumber(number);
                            phoneList.add(phone);
                        } else if("email".equals(parser.getName())) {
                            ContactInfo.Email email = new ContactInfo.Email();
                            if (parser.getAttributeCount() > 0) {
                                // Same pattern as the number branch: the first attribute becomes
                                // the type, and the text becomes the value.
                                String emailType = parser.getAttributeValue(0);
                                email.setEmailType(emailType);
                            }
                            String emailStr = parser.nextText();
                            email.setEmail(emailStr);
                            emailList.add(email);
                        } else if("Im".equals(parser.getName())) {
                            ContactInfo.IM IM = new ContactInfo.IM();
                            if (parser.getAttributeCount() > 0) {
                                String ImType = parser.getAttributeValue(0);
                                IM.setImType(ImType);
                            }
                            String ImNumber = parser.nextText();
                            IM.setIm(ImNumber);
                            IMList.add(IM);
                        } else  if("address".equals(parser.getName())) {
                            ContactInfo.Address address = new ContactInfo.Address();
                            if (parser.getAttributeCount() > 0) {
                                String addressType = parser.getAttributeValue(0);
                                address.setAddressType(addressType);
                            }
                            String addressStr = parser.nextText();
                            address.setAddress(addressStr);
                            addressList.add(address);
                        } else if("note".equals(parser.getName())) {
                            String note = parser.nextText();
                            contactInfo.setNote(note);
                        } else if("nickName".equals(parser.getName())) {
                            String nickName = parser.nextText();
                            contactInfo.setNickName(nickName);
                        } else if("webUrl".equals(parser.getName())) {
                            ContactInfo.Web web = new ContactInfo.Web();
                            if (parser.getAttributeCount() > 0) {
                                String webType = parser.getAttributeValue(0);
                                web.setWebType(webType);
                            }
                            String webUrl = parser.nextText();
                            web.setWebUrl(webUrl);
                            webList.add(web);
                        } else if("startDate".equals(parser.getName())) {
                            ContactInfo.Event event = new ContactInfo.Event();
                            if (parser.getAttributeCount() > 0) {
                                String eventKind = parser.getAttributeValue(0);
                                // The event type comes from the startDate element's first
                                // attribute, so the date and its kind travel together in one
                                // element.
                                event.setEventType(eventKind);
                            }
                            String startDate = parser.nextText();
                            event.setStartDate(startDate);
                            eventList.add(event);
                        } else if("relationName".equals(parser.getName())) {
                            ContactInfo.Relation relation = new ContactInfo.Relation();
                            if (parser.getAttributeCount() > 0) {
                                String relationType = parser.getAttributeValue(0);
                                relation.setRelationType(relationType);
                            }
                            String relationName = parser.nextText();
                            relation.setName(relationName);
                            relationList.add(relation);
                        } else if("groupTitle".equals(parser.getName())) {
                            // A contact can belong to several groups. Each groupTitle adds one
                            // title, and duplicates are kept as they are.
                            String group = parser.nextText();
                            groupsList.add(group);
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        // The lists are attached only here, so a contact element cut off before
                        // its end tag is never added to the result.
                        if("contact".equals(parser.getName())){
                            contactInfo.setPhoneList(phoneList);
                            contactInfo.setEmailList(emailList);
                            contactInfo.setIMList(IMList);
                            contactInfo.setAddressList(addressList);
                            contactInfo.setWebList(webList);
                            contactInfo.setEventList(eventList);
                            contactInfo.setRelationList(relationList);
                            contactInfo.setGroupsList(groupsList);

                            contactInfos.add(contactInfo);
                            // Clearing contactInfo means a field tag that appears between two
                            // contact elements fails instead of changing the contact already
                            // stored.
                            contactInfo = null;
                        }
                        break;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            // The exception is only printed and not rethrown, so the caller cannot tell a failed
            // parse from a short file except by a null or shorter list.
            e.printStackTrace();
        }
        // Callers must handle a null result: a document without a contacts element, or a failure
        // before that tag, returns null rather than an empty list.
        return contactInfos;
    }

    /**
     * Appends the operations that insert one contact to ops and applies none of them.
     * rawContactInsertIndex must equal ops.size() on entry, because the raw contact insert is
     * added first and every Data row back-references that position to get its new raw contact id.
     * A null account type and name give a raw contact bound to no sync account. Name,
     * organization, note and nickname rows are always added, even when their values
     * are null. withYieldAllowed lets the provider commit and yield between operations, so a long
     * batch does not hold the database for its whole run.
     */
    @Override
    public void recoverDataToContactsDB(ContactInfo contactInfo, int rawContactInsertIndex, ContentResolver contentResolver, ArrayList<ContentProviderOperation> ops, String systemModel, String systemVersion) {
        //创建空raw_contact数据
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .withYieldAllowed(true) //呼唤Thread.yield()，让操作顺利进行
                .build());

        //添加姓名
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                //添加到空raw_contact中，获取到的rawcontact id值
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, contactInfo.getName())
                .withValue(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME, contactInfo.getPhoneticName())
                .withYieldAllowed(true)
                .build());

        //插入公司相关的数据
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, contactInfo.getCompany())
                .withValue(ContactsContract.CommonDataKinds.Organization.TITLE,contactInfo.getTitle())
                .withValue(ContactsContract.CommonDataKinds.Organization.DEPARTMENT,contactInfo.getDepartment())
                .withValue(ContactsContract.CommonDataKinds.Organization.JOB_DESCRIPTION,contactInfo.getJob())
                .withYieldAllowed(true)
                .build());

        //添加备注
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Note.NOTE, contactInfo.getNote())
                .withYieldAllowed(true)
                .build());

        //添加别名
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Nickname.NAME, contactInfo.getNickName())
                .withYieldAllowed(true)
                .build());

        //插入电话相关的数据到data表
        List<ContactInfo.Phone> phoneList = contactInfo.getPhoneList();
        // Each typed list is checked for null as well as empty, so a ContactInfo built outside
        // getContactInfo can leave lists unset.
        if (phoneList != null && phoneList.size() > 0) {
            for (int j = 0; j < phoneList.size(); j++) {
                // An empty or null number is stored as "" rather than null, so every phone entry
                // still produces a row.
                String phoneNumber = TextUtils.isEmpty(phoneList.get(j).getNumber()) ? "" : phoneList.get(j).getNumber();
                // The type attribute is stored as a decimal string. Empty means Phone.TYPE_OTHER;
                // otherwise Integer.parseInt is used. For example, "2" becomes type 2. A
                // non-numeric type throws NumberFormatException out of this method after earlier
                // operations have already been appended to ops.
                int type = TextUtils.isEmpty(phoneList.get(j).getPhoneType()) ? ContactsContract.CommonDataKinds.Phone.TYPE_OTHER : Integer.parseInt(phoneList.get(j).getPhoneType());
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phoneNumber)
                        .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, type)
                        .withYieldAllowed(true)
                        .build());
            }
        }

        //插入邮箱相关的数据
        List<ContactInfo.Email> emailList = contactInfo.getEmailList();
        if (emailList != null && emailList.size() > 0) {
            for (int j = 0; j < emailList.size(); j++) {
                String emailStr = TextUtils.isEmpty(emailList.get(j).getEmail()) ? "" : emailList.get(j).getEmail();
                int type = TextUtils.isEmpty(emailList.get(j).getEmailType()) ? ContactsContract.CommonDataKinds.Email.TYPE_OTHER : Integer.parseInt(emailList.get(j).getEmailType());
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Email.DATA, emailStr)
                        .withValue(ContactsContract.CommonDataKinds.Email.TYPE, type)
                        .withYieldAllowed(true)
                        .build());
            }
        }

        //插入通信相关的数据
        List<ContactInfo.IM> imList = contactInfo.getIMList();
        if (imList != null && imList.size() > 0) {
            for (int j = 0; j < imList.size(); j++) {
                String ImNumber = TextUtils.isEmpty(imList.get(j).getIm()) ? "" : imList.get(j).getIm();
                // The fallback constant and the TYPE column key here come from Email rather than
                // Im, though the row's MIMETYPE is the Im type. Integer.valueOf unboxes to the
                // same int that parseInt would give.
                int type = TextUtils.isEmpty(imList.get(j).getImType()) ? ContactsContract.CommonDataKinds.Email.TYPE_OTHER : Integer.valueOf(imList.get(j).getImType());
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Im.DATA, ImNumber)
                        .withValue(ContactsContract.CommonDataKinds.Email.TYPE, type)
                        .withYieldAllowed(true)
                        .build());
            }
        }

        //添加地址
        List<ContactInfo.Address> addressList = contactInfo.getAddressList();
        if (addressList != null && addressList.size() > 0) {
            for (int j = 0; j < addressList.size(); j++) {
                String address = TextUtils.isEmpty(addressList.get(j).getAddress()) ? "" : addressList.get(j).getAddress();
                // Only the formatted address is written. Street, city and other structured postal
                // parts are left for the provider to fill in or leave empty.
                int type = TextUtils.isEmpty(addressList.get(j).getAddressType()) ? ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER : Integer.valueOf(addressList.get(j).getAddressType());
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, address)
                        .withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, type)
                        .withYieldAllowed(true)
                        .build());
            }
        }

        //插入网址
        List<ContactInfo.Web> webList = contactInfo.getWebList();
        if (webList != null && webList.size() > 0) {
            for (int j = 0; j < webList.size(); j++) {
                String webUrl = TextUtils.isEmpty(webList.get(j).getWebUrl()) ? "" : webList.get(j).getWebUrl();
                int type = TextUtils.isEmpty(webList.get(j).getWebType()) ? ContactsContract.CommonDataKinds.Website.TYPE_OTHER : Integer.valueOf(webList.get(j).getWebType());
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Website.URL, webUrl)
                        .withValue(ContactsContract.CommonDataKinds.Website.TYPE, type)
                        .withYieldAllowed(true)
                        .build());
            }
        }

        //插入事件
        List<ContactInfo.Event> eventList = contactInfo.getEventList();
        if (eventList != null && eventList.size() > 0) {
            for (int j = 0; j < eventList.size(); j++) {
                String event = TextUtils.isEmpty(eventList.get(j).getStartDate()) ? "" : eventList.get(j).getStartDate();
                int type = TextUtils.isEmpty(eventList.get(j).getEventType()) ? ContactsContract.CommonDataKinds.Event.TYPE_OTHER : Integer.valueOf(eventList.get(j).getEventType());
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Event.START_DATE, event)
                        .withValue(ContactsContract.CommonDataKinds.Event.TYPE, type)
                        .withYieldAllowed(true)
                        .build());
            }
        }

        //添加关系
        List<ContactInfo.Relation> relationList = contactInfo.getRelationList();
        if (relationList != null && relationList.size() > 0) {
            for (int j = 0; j < relationList.size(); j++) {
                String relationName = TextUtils.isEmpty(relationList.get(j).getName()) ? "" : relationList.get(j).getName();
                // Unlike the other kinds, an empty relation type falls back to
                // Relation.TYPE_CUSTOM, not an OTHER type. No LABEL value is written alongside it.
                int type = TextUtils.isEmpty(relationList.get(j).getRelationType()) ? ContactsContract.CommonDataKinds.Relation.TYPE_CUSTOM : Integer.valueOf(relationList.get(j).getRelationType());
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Relation.NAME, relationName)
                        .withValue(ContactsContract.CommonDataKinds.Relation.TYPE, type)
                        .withYieldAllowed(true)
                        .build());
            }
        }

        //创建分组
        List<String> groupsList = contactInfo.getGroupsList();
        if (groupsList != null && groupsList.size() > 0) {
            for (int j = 0; j < groupsList.size(); j++) {
                // createGroup runs at once against contentResolver, not inside the batch, because
                // its returned row id is written as a literal value into the membership row.
                // Groups are therefore created even if the batch is never applied or fails.
                long groupId = ContentResolverUtils.createGroup(contentResolver, groupsList.get(j));
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, groupId)
                        .withYieldAllowed(true)
                        .build());
            }
        }
    }
}
