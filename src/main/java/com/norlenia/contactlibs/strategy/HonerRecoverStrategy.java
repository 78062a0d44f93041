/*
 * Restores contacts from an encrypted XML backup in two stages. getContactInfo decrypts the file
 * at path with pwd, walks it with a pull parser and builds one ContactInfo per contact element,
 * gathering repeated child values into per-contact lists that are attached when the element
 * closes. recoverDataToContactsDB takes one such ContactInfo and appends to the caller's operation
 * list a raw-contact insert followed by data-row inserts that back-reference it. Apart from the
 * group calls made through the ContentResolver, nothing reaches the contacts database until the
 * caller applies the batch. The element names read here are the same names the backup strategy
 * passes to its serializer.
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
 * 荣耀设备的联系人的恢复策略
 */
public class HonerRecoverStrategy implements IRecoverBaseContract {


    /**
     * Reads the whole file in one pass and returns the contacts list. If the file cannot be opened
     * or decrypted, the exception is printed and null is returned, because no contacts tag has
     * been reached yet. If parsing fails partway through, only the contacts whose end tag was
     * already seen are in the returned list. Every child tag updates the contact and the lists
     * created at the most recent contact start tag.
     */
    @Override
    public List<ContactInfo> getContactInfo(String systemModel, String systemVersion, String path, String pwd) {
        // Stays null until a contacts start tag is seen. A second contacts tag would replace the
        // list with a new empty one and drop the entries gathered so far.
        List<ContactInfo> contactsList = null;
        // The contact being built: set at each contact start tag and cleared once it has been
        // added at the matching end tag.
        ContactInfo contact = null;
        // These lists are recreated at every contact start tag, so values from one contact never
        // spill into the next. They are handed to the contact only when its end tag is reached.
        List<ContactInfo.Phone> phoneList = null;
        List<ContactInfo.Email> emailList = null;
        List<ContactInfo.IM> IMList = null;
        List<ContactInfo.Address> addressesList = null;
        List<ContactInfo.Web> webList = null;
        List<ContactInfo.Event> events = null;
        List<ContactInfo.Relation> relations = null;
        List<String> groupsList = null;
        try {
            //创建解析xml的pull解析器
            XmlPullParser parser = Xml.newPullParser();
            File file = new File(path);
            // The raw file bytes are passed with pwd to ContactEncryption.decrypt, and only the
            // stream it returns is parsed. Any exception while opening, decrypting or parsing
            // lands in the catch below.
            InputStream inputStream = new FileInputStream(file);
            InputStream is = ContactEncryption.decrypt(inputStream, pwd);
            //设置解密后的输入流和编码
            parser.setInput(is, "UTF-8");
            // Driven by event type: START_TAG fills fields, an END_TAG for contact finalizes it,
            // and every other event, including whitespace text between tags, is skipped.
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // Tag names are matched exactly and case-sensitively, so an element must
                        // be spelled the way the backup writes it, for example "Im" with a capital
                        // I. Unknown tags are ignored.
                        if ("contacts".equals(parser.getName())) {
                            //创建集合
                            contactsList = new ArrayList<ContactInfo>();
                        } else if ("contact".equals(parser.getName())) {
                            //创建联系人
                            contact = new ContactInfo();
                            //电话号码集合，邮件集合
                            emailList = new ArrayList<ContactInfo.Email>();
                            IMList = new ArrayList<ContactInfo.IM>();
                            webList = new ArrayList<ContactInfo.Web>();
                            events = new ArrayList<ContactInfo.Event>();
                            relations = new ArrayList<ContactInfo.Relation>();
                            groupsList = new ArrayList<String>();
                            addressesList = new ArrayList<ContactInfo.Address>();
                            phoneList = new ArrayList<ContactInfo.Phone>();
                        } else if ("id".equals(parser.getName())) {
                            // nextText reads the element's text and leaves the parser on that
                            // element's END_TAG. The parser.next() at the bottom of the loop then
                            // moves past the element instead of meeting its text as a separate
                            // event.
                            String id = parser.nextText();
                            //设置联系人的ID
                            contact.setId(id);
                        } else if ("name".equals(parser.getName())) {
                            String name = parser.nextText();
                            //设置联系人的姓名
                            contact.setName(name);
                        } else if ("phoneticName".equals(parser.getName())) {
                            String phoneticName = parser.nextText();
                            //设置联系人的姓名拼音
                            contact.setPhoneticName(phoneticName);
                        } else if ("company".equals(parser.getName())) {
                            String company = parser.nextText();
                            contact.setCompany(company);
                        } else if ("title".equals(parser.getName())) {
                            String title = parser.nextText();
                            contact.setTitle(title);
                        } else if ("department".equals(parser.getName())) {
                            String department = parser.nextText();
                            contact.setDepartment(department);
                        } else if ("job".equals(parser.getName())) {
                            String job = parser.nextText();
                            contact.setJob(job);
                        } else if ("number".equals(parser.getName())) {
                            ContactInfo.Phone p = new ContactInfo.Phone();
                            // Only the first attribute is read, by position and not by name, so
                            // the type must be the element's first attribute. An element without
                            // attributes leaves the type unset, and the restore step then falls
                            // back to a default type if the getter gives null or an empty string.
                            if (parser.getAttributeCount() > 0) {
                                String phoneType = parser.getAttributeValue(0);
                                p.setPhoneType(phoneType);
                            }
                            String phoneNumber = parser.nextText();
                            p.setNumber(phoneNumber);
                            // Each number element adds one entry in document order, so a contact
                            // with three number elements ends up with three Phone objects.
                            phoneList.add(p);
                        } else if ("email".equals(parser.getName())) {
                            //装联系人邮箱
                            ContactInfo.Email e = new ContactInfo.Email();
                            if (parser.getAttributeCount() > 0) {
                                String emailType = parser.getAttributeValue(0);
                                e.setEmailType(emailType);
                            }
                            String emailEntity = parser.nextText();
                            e.setEmail(emailEntity);
                            emailList.add(e);
                        } else if ("Im".equals(parser.getName())) {
                            //装联系人即时通讯账号
                            ContactInfo.IM im = new ContactInfo.IM();
                            // Same shape as number and email: the first attribute becomes the type
                            // and the element text becomes the value.
                            if (parser.getAttributeCount() > 0) {
                                String ImType = parser.getAttributeValue(0);
                                im.setImType(ImType);
                            }
                            String ImEntity = parser.nextText();
                            im.setIm(ImEntity);
                            IMList.add(im);
                        } else if ("address".equals(parser.getName())) {
                            ContactInfo.Address address = new ContactInfo.Address();
                            if (parser.getAttributeCount() > 0) {
                                String addressType = parser.getAttributeValue(0);
                                address.setAddressType(addressType);
                            }
                            // The address is kept as one text string; restore writes it back as a
                            // single field.
                            String addressdata = parser.nextText();
                            address.setAddress(addressdata);
                            addressesList.add(address);
                        } else if ("note".equals(parser.getName())) {
                            // Note, nickname, name and the organization fields are single values.
                            // If such an element repeats within one contact, each occurrence calls
                            // the setter again.
                            String note = parser.nextText();
                            //设置联系人的备注
                            contact.setNote(note);
                        } else if ("nickName".equals(parser.getName())) {
                            String nickName = parser.nextText();
                            //设置联系人的昵称
                            contact.setNickName(nickName);
                        } else if ("webUrl".equals(parser.getName())) {
                            ContactInfo.Web web1 = new ContactInfo.Web();
                            if (parser.getAttributeCount() > 0) {
                                String webType = parser.getAttributeValue(0);
                                web1.setWebType(webType);
                            }
                            String webUrl = parser.nextText();
                            web1.setWebUrl(webUrl);
                            webList.add(web1);
                        } else if ("startDate".equals(parser.getName())) {
                            ContactInfo.Event event1 = new ContactInfo.Event();
                            if (parser.getAttributeCount() > 0) {
                                String eventType1 = parser.getAttributeValue(0);
                                event1.setEventType(eventType1);
                            }
                            // The date text is stored exactly as read; no date parsing happens
                            // here or during restore.
                            String startDate = parser.nextText();
                            event1.setStartDate(startDate);
                            events.add(event1);
                        } else if ("relationName".equals(parser.getName())) {
                            ContactInfo.Relation relation1 = new ContactInfo.Relation();
                            if (parser.getAttributeCount() > 0) {
                                String relationType = parser.getAttributeValue(0);
                                relation1.setRelationType(relationType);
                            }
                            String relationName = parser.nextText();
                            relation1.setName(relationName);
                            relations.add(relation1);
                        } else if ("groupTitle".equals(parser.getName())) {
                            String groupTitle = parser.nextText();
                            // Only the group title text is kept. It is turned into a group row id
                            // later, in recoverDataToContactsDB.
                            groupsList.add(groupTitle);
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        // Attaching the lists here, rather than at the start tag, means the
                        // contact is complete before it enters contactsList. The new lists created
                        // at the next contact start tag do not affect this one.
                        if ("contact".equals(parser.getName())) {
                            contact.setPhoneList(phoneList);
                            contact.setEmailList(emailList);
                            contact.setIMList(IMList);
                            contact.setAddressList(addressesList);
                            contact.setWebList(webList);
                            contact.setEventList(events);
                            contact.setRelationList(relations);
                            contact.setGroupsList(groupsList);
                            //add方法中将联系人放入集合
                            contactsList.add(contact);
                            contact = null;
                        }
                        break;
                    default:
                        break;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            // Exceptions are printed, not rethrown. The caller gets whatever contactsList holds at
            // that moment: null, a partial list or the full list.
            e.printStackTrace();
        }
        return contactsList;
    }

    /**
     * Queues the inserts for one contact into ops without applying them. The first operation added
     * is the RawContacts insert, and every data row refers back to it through
     * rawContactInsertIndex, so the caller must pass ops.size() as it was before this call.
     * Example: if ops already holds 12 operations from earlier contacts, pass 12, and the name,
     * phone and other rows reference the raw contact created by operation 12. A null account type
     * and name create a local raw contact that is not tied to any sync account. Every operation
     * allows yielding, so the provider may yield the transaction at these points during a long
     * applyBatch. The name, organization, note and nickname rows are queued even
     * when their values are null.
     */
    @Override
    public void recoverDataToContactsDB(ContactInfo contact, int rawContactInsertIndex, ContentResolver contentResolver, ArrayList<ContentProviderOperation> ops, String systemModel, String systemVersion) {

        //android 提供往联系人数据库写入信息的时候，
        // 每次都要在RawContacts表中插入一个raw_contact_id，每次的操作相互独立
        //在后面插入data表中数据的时候，就必须每次都要valueWithBackReference的方法找到该raw_contact_id的_id号

        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI) //将"将被操作的URI地址"加入队列
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).withYieldAllowed(true).build());

        //在哪个rawContact里面写入数据
        //在data列写入联系人名称
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, rawContactInsertIndex)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.Data.DATA1, contact.getName())
                .withValue(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME, contact.getPhoneticName())
                .withYieldAllowed(true)
                .build());

        //组织，职位
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, rawContactInsertIndex)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.Data.DATA1, contact.getCompany())
                .withValue(ContactsContract.Data.DATA4, contact.getTitle())
                .withValue(ContactsContract.Data.DATA5, contact.getDepartment())
                .withValue(ContactsContract.Data.DATA6, contact.getJob())
                .withYieldAllowed(true)
                .build());

        //注释
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI) //data表
                .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, rawContactInsertIndex)
                //raw_contact_id这一列
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Note.NOTE, contact.getNote())
                .withYieldAllowed(true)
                .build());

        //昵称
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI) //data表
                .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, rawContactInsertIndex)
                //raw_contact_id这一列
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Nickname.NAME, contact.getNickName())
                .withYieldAllowed(true)
                .build());
        //在data列写入联系人的电话号码
        // 添加dataContentProviderOperation 通过withValueBackReference 来制定data的RAW_CONTACT_ID为
        //开始添加数据时 应用的第一个data 的id 号
        List<ContactInfo.Phone> phoneList = contact.getPhoneList();
        // Each phone becomes its own Data row linked to the same raw contact. An empty number is
        // still written, as an empty string, rather than skipped.
        if (phoneList != null && phoneList.size() > 0) {
            for (int j = 0; j < phoneList.size(); j++) {
                String phoneNumber = "";
                // TYPE_OTHER is used whenever the backup gave no type for this number.
                int phoneType = ContactsContract.CommonDataKinds.Phone.TYPE_OTHER;
                if (!TextUtils.isEmpty(phoneList.get(j).getNumber())) {
                    phoneNumber = phoneList.get(j).getNumber();
                }
                if (!TextUtils.isEmpty(phoneList.get(j).getPhoneType())) {
                    // The stored type string is parsed as an integer; for example "3" is written
                    // as 3. A non-numeric type throws NumberFormatException out of this method,
                    // and the rows already queued for this contact stay in ops.
                    phoneType = Integer.parseInt(phoneList.get(j).getPhoneType());
                }
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI) //data表
                        .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, rawContactInsertIndex)
                        //raw_contact_id这一列
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phoneNumber)
                        .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, phoneType)
                        .withYieldAllowed(true).build());
            }
        }
        // Emails, IM accounts, addresses, websites and events follow the phone pattern: an empty
        // value becomes "", and a missing type falls back to that kind's TYPE_OTHER.
        List<ContactInfo.Email> emailList = contact.getEmailList();
        if (emailList != null && emailList.size() > 0) {
            for (int j = 0; j < emailList.size(); j++) {
                String value = "";
                int type = ContactsContract.CommonDataKinds.Email.TYPE_OTHER;
                if (!TextUtils.isEmpty(emailList.get(j).getEmail())) {
                    value = emailList.get(j).getEmail();
                }
                if (!TextUtils.isEmpty(emailList.get(j).getEmailType())) {
                    type = Integer.parseInt(emailList.get(j).getEmailType());
                }
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI) //data表
                        .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, rawContactInsertIndex)
                        //raw_contact_id这一列
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Email.DATA, value)
                        .withValue(ContactsContract.CommonDataKinds.Email.TYPE, type)
                        .withYieldAllowed(true).build());
            }
        }
        List<ContactInfo.IM> ImList = contact.getIMList();
        if (ImList != null && ImList.size() > 0) {
            for (int j = 0; j < ImList.size(); j++) {
                String value = "";
                int type = ContactsContract.CommonDataKinds.Im.TYPE_OTHER;
                if (!TextUtils.isEmpty(ImList.get(j).getIm())) {
                    value = ImList.get(j).getIm();
                }
                if (!TextUtils.isEmpty(ImList.get(j).getImType())) {
                    // Integer.valueOf is unboxed into the int type here, giving the same result as
                    // parseInt in the phone and email loops, including the NumberFormatException
                    // on non-numeric input.
                    type = Integer.valueOf(ImList.get(j).getImType());
                }
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI) //data表
                        .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, rawContactInsertIndex)
                        //raw_contact_id这一列
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Im.DATA, value)
                        .withValue(ContactsContract.CommonDataKinds.Im.TYPE, type)
                        .withYieldAllowed(true).build());
            }
        }

        // The whole address text goes into StructuredPostal.DATA as one string; no street, city or
        // postcode fields are filled separately.
        List<ContactInfo.Address> addressList = contact.getAddressList();
        if (addressList != null && addressList.size() > 0) {
            for (int j = 0; j < addressList.size(); j++) {
                String value = "";
                int type = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER;
                if (!TextUtils.isEmpty(addressList.get(j).getAddress())) {
                    value = addressList.get(j).getAddress();
                }
                if (!TextUtils.isEmpty(addressList.get(j).getAddressType())) {
                    type = Integer.valueOf(addressList.get(j).getAddressType());
                }
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI) //data表
                        .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, rawContactInsertIndex)
                        //raw_contact_id这一列
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.StructuredPostal.DATA, value)
                        .withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, type)
                        .withYieldAllowed(true).build());
            }
        }

        // Website.DATA1 holds the URL, the same column the backup reads the URL from.
        List<ContactInfo.Web> webList = contact.getWebList();
        if (webList != null && webList.size() > 0) {
            for (int j = 0; j < webList.size(); j++) {
                String value = "";
                int type = ContactsContract.CommonDataKinds.Website.TYPE_OTHER;
                if (!TextUtils.isEmpty(webList.get(j).getWebUrl())) {
                    value = webList.get(j).getWebUrl();
                }
                if (!TextUtils.isEmpty(webList.get(j).getWebType())) {
                    type = Integer.valueOf(webList.get(j).getWebType());
                }
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI) //data表
                        .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, rawContactInsertIndex)
                        //raw_contact_id这一列
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Website.DATA1, value)
                        .withValue(ContactsContract.CommonDataKinds.Website.TYPE, type)
                        .withYieldAllowed(true).build());
            }
        }

        // The start date string is passed through unchanged, so its format is whatever the backup
        // stored.
        List<ContactInfo.Event> eventList = contact.getEventList();
        if (eventList != null && eventList.size() > 0) {
            for (int j = 0; j < eventList.size(); j++) {
                String value = "";
                int type = ContactsContract.CommonDataKinds.Event.TYPE_OTHER;
                if (!TextUtils.isEmpty(eventList.get(j).getStartDate())) {
                    value = eventList.get(j).getStartDate();
                }
                if (!TextUtils.isEmpty(eventList.get(j).getEventType())) {
                    type = Integer.valueOf(eventList.get(j).getEventType());
                }
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI) //data表
                        .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, rawContactInsertIndex)
                        //raw_contact_id这一列
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Event.DATA1, value)
                        .withValue(ContactsContract.CommonDataKinds.Event.TYPE, type)
                        .withYieldAllowed(true).build());
            }
        }

        List<ContactInfo.Relation> relationList = contact.getRelationList();
        if (relationList != null && relationList.size() > 0) {
            for (int j = 0; j < relationList.size(); j++) {
                String value = "";
                // Relation defaults to TYPE_CUSTOM, because Relation defines no TYPE_OTHER
                // constant.
                int type = ContactsContract.CommonDataKinds.Relation.TYPE_CUSTOM;
                if (!TextUtils.isEmpty(relationList.get(j).getName())) {
                    value = relationList.get(j).getName();
                }
                if (!TextUtils.isEmpty(relationList.get(j).getRelationType())) {
                    type = Integer.valueOf(relationList.get(j).getRelationType());
                }
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI) //data表
                        .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, rawContactInsertIndex)
                        //raw_contact_id这一列
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Relation.DATA, value)
                        .withValue(ContactsContract.CommonDataKinds.Relation.TYPE, type)
                        .withYieldAllowed(true).build());
            }
        }

        // Each group title adds one membership row; if a title appears twice, two membership rows
        // are queued.
        List<String> groupsList = contact.getGroupsList();
        if (groupsList != null && groupsList.size() > 0) {
            for (int j = 0; j < groupsList.size(); j++) {
                // createGroup is called now through contentResolver and is not queued in ops, so
                // whatever it does happens before the caller applies the batch. The id it returns
                // becomes this membership row's GROUP_ROW_ID.
                long id = ContentResolverUtils.createGroup(contentResolver, groupsList.get(j));
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI) //data表
                        .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, rawContactInsertIndex)
                        //raw_contact_id这一列
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, id)
                        .withYieldAllowed(true).build());
            }
        }
    }
}
