/*
 * Restores contacts from an encrypted XML backup in two steps. getContactInfo decrypts the file at
 * backPath with ContactEncryption and pull-parses it into ContactInfo objects.
 * recoverDataToContactsDB turns one such object into insert operations appended to a caller-owned
 * batch list. While parsing, the contact being built and its per-kind lists are locals: they are
 * reset at each contact start tag and attached to the contact at its end tag. The restore step
 * adds one raw-contact insert and then data rows that point back at it by batch index, so the
 * caller must apply the list afterwards, for example with ContentResolver.applyBatch. Type
 * attributes stay strings while parsing and become integer type codes only when rows are built.
 */
package com.norlenia.contactlibs.strategy;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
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
 * Holds no fields, so one instance can serve any number of parses and batches in turn.
 */
public class XiaoMiRecoverStrategy implements IRecoverBaseContract {

    /**
     * Returns the parsed contacts in document order, or null when decryption or parsing fails
     * before a contacts element is opened. Any exception during decryption or parsing is caught
     * and printed, and the list gathered up to that point is returned. A truncated or malformed
     * file therefore yields a partial list instead of a thrown error.
     */
    @Override
    public List<ContactInfo> getContactInfo(String systemModel, String systemVersion, String backPath, String aesEncryption) {
        // These locals hold the state of the element being parsed. contactInfo and every list stay
        // null until a contact start tag creates them, so a leaf tag such as id or number found
        // outside a contact throws NullPointerException, which the catch below turns into an early
        // return.
        ContactInfo contactInfo = null;
        List<ContactInfo> contactsInfo = null;
        List<ContactInfo.Phone> phoneList = null;//电话号码集合
        List<ContactInfo.Email> emailList = null;//email集合
        List<ContactInfo.IM> IMList = null;//IM集合
        List<ContactInfo.Address> addressList = null;//住址集合
        List<ContactInfo.Web> webList = null;//网址集合
        List<ContactInfo.Event> eventList = null;//事件集合
        List<ContactInfo.Relation> relationList = null;//人物关系集合
        List<String> groupsList = null;//群组集合
        try {
            //创建一个XmlPullParser实例
            XmlPullParser parser = Xml.newPullParser();
            //获取本地加密xml数据
            File file = new File(backPath);
            // The raw file bytes go to ContactEncryption.decrypt together with the key string, and
            // the parser reads the decrypted stream as UTF-8. A missing or unreadable file throws
            // here, so the method returns null without parsing anything.
            InputStream inputStream = new FileInputStream(file);
            //aesEncryption为解密参数
            parser.setInput(ContactEncryption.decrypt(inputStream, aesEncryption), "UTF-8");

            //获得事件类型
            int eventType = parser.getEventType();
            //从事件开始循环，直到文档结束
            while (eventType!=XmlPullParser.END_DOCUMENT){
                // Only START_TAG and END_TAG do any work. Text, whitespace, comments and other
                // events fall through to the parser.next() call at the bottom of the loop.
                switch (eventType){
                    //判断当前事件类型
                    case XmlPullParser.START_DOCUMENT://文档开始事件
                        break;

                    // Tag names are matched case-sensitively, so an element must be spelled
                    // exactly as below, for example Im and not im. Unknown tags match no branch
                    // and are skipped, and their text is passed over by the following next()
                    // calls.
                    case XmlPullParser.START_TAG://标签开始事件，用于初始化Bean
                        //解析序列化的contacts对象
                        if ("contacts".equals(parser.getName())){
                            // The outer list is created only here, so a second contacts element
                            // would replace the list and drop the contacts collected before it.
                            contactsInfo = new ArrayList<>();
                            //序列化联系人对象
                        }else if ("contact".equals(parser.getName())){
                            // A fresh contact and fresh lists start at each contact element.
                            // Repeated children accumulate within one contact and never carry over
                            // into the next.
                            contactInfo = new ContactInfo();
                            emailList = new ArrayList<>();
                            IMList = new ArrayList<>();
                            webList = new ArrayList<>();
                            eventList = new ArrayList<>();
                            relationList = new ArrayList<>();
                            groupsList = new ArrayList<>();
                            addressList = new ArrayList<>();
                            phoneList = new ArrayList<>();
                        }else if ("id".equals(parser.getName())){
                            // nextText returns the element's text and leaves the parser on that
                            // element's END_TAG. The closing tag is then consumed by the next() at
                            // the loop bottom, so leaf end tags never reach the END_TAG case.
                            String id = parser.nextText();
                            contactInfo.setId(id);
                        }else if ("name".equals(parser.getName())){
                            String name = parser.nextText();
                            contactInfo.setName(name);
                        }else if ("phoneticName".equals(parser.getName())){
                            String phoneticName = parser.nextText();
                            contactInfo.setPhoneticName(phoneticName);
                        }else  if("company".equals(parser.getName())){
                            String company = parser.nextText();
                            contactInfo.setCompany(company);
                        }else if ("title".equals(parser.getName())){
                            String title = parser.nextText();
                            contactInfo.setTitle(title);
                        }else if ("department".equals(parser.getName())){
                            String department = parser.nextText();
                            contactInfo.setDepartment(department);
                        }else if ("job".equals(parser.getName())){
                            String job = parser.nextText();
                            contactInfo.setJob(job);
                        }else if ("number".equals(parser.getName())){
                            // Phones, emails, IMs, addresses, URLs, events and relations all
                            // follow one pattern: the first attribute, whatever its name, becomes
                            // the type string, and the element text becomes the value. For example
                            // <number type="2">555</number> yields type "2" and number "555". With
                            // no attribute the type stays unset and later maps to TYPE_OTHER.
                            ContactInfo.Phone phone = new ContactInfo.Phone();
                            //序列化电话类型
                            if(parser.getAttributeCount()>0){
                                String phoneType = parser.getAttributeValue(0);
                                phone.setPhoneType(phoneType);
                            }
                            String number = parser.nextText();
                            phone.setNumber(number);
                            phoneList.add(phone);
                        }else if ("email".equals(parser.getName())){
                            ContactInfo.Email email = new ContactInfo.Email();
                            //序列化email类型
                            if(parser.getAttributeCount()>0){
                                String emailType = parser.getAttributeValue(0);
                                email.setEmailType(emailType);
                            }

                            String emailStr = parser.nextText();
                            email.setEmail(emailStr);
                            emailList.add(email);
                        }else if ("Im".equals(parser.getName())){
                            ContactInfo.IM IM = new ContactInfo.IM();
                            //序列化IM类型
                            if(parser.getAttributeCount()>0){
                                String ImType = parser.getAttributeValue(0);
                                IM.setImType(ImType);
                            }
                            String ImNumber = parser.nextText();
                            IM.setIm(ImNumber);
                            IMList.add(IM);
                        }else if ("address".equals(parser.getName())){
                            ContactInfo.Address address = new ContactInfo.Address();
                            //序列化address类型
                            if (parser.getAttributeCount()>0){
                                String addressType = parser.getAttributeValue(0);
                                address.setAddressType(addressType);
                            }

                            String addressStr = parser.nextText();
                            address.setAddress(addressStr);
                            addressList.add(address);
                        }else if ("note".equals(parser.getName())){
                            String note = parser.nextText();
                            contactInfo.setNote(note);
                        }else if ("nickName".equals(parser.getName())){
                            String nickName = parser.nextText();
                            contactInfo.setNickName(nickName);
                        }else if ("webUrl".equals(parser.getName())){
                            ContactInfo.Web web = new ContactInfo.Web();
                            //序列化Web类型
                            if(parser.getAttributeCount()>0){
                                String webType = parser.getAttributeValue(0);
                                web.setWebType(webType);
                            }
                            String webUrl = parser.nextText();
                            web.setWebUrl(webUrl);
                            webList.add(web);
                        }else if ("startDate".equals(parser.getName())){
                            // Each startDate element becomes its own event with its own type, so
                            // two dates under one contact produce two events.
                            ContactInfo.Event event = new ContactInfo.Event();
                            //序列化Event类型
                            if(parser.getAttributeCount()>0){
                                String eventKind = parser.getAttributeValue(0);
                                event.setEventType(eventKind);
                            }
                            String startDate = parser.nextText();
                            event.setStartDate(startDate);
                            eventList.add(event);
                        }else if ("relationName".equals(parser.getName())){
                            // Each relationName element becomes one relation entry; the element
                            // text is the related person's name and the first attribute is its
                            // type.
                            ContactInfo.Relation relation = new ContactInfo.Relation();
                            //序列化relation类型
                            if(parser.getAttributeCount()>0){
                                String relationType = parser.getAttributeValue(0);
                                relation.setRelationType(relationType);
                            }
                            String relationName = parser.nextText();
                            relation.setName(relationName);
                            relationList.add(relation);
                        }else if ("groupTitle".equals(parser.getName())){
                            // Group titles are kept as plain strings. They are turned into group
                            // row ids only during restore.
                            String group = parser.nextText();
                            groupsList.add(group);
                        }
                        break;

                    case XmlPullParser.END_TAG://标签结束事件，添加到contacts数据源
                        // Only the contact end tag matters here. The lists are attached after all
                        // children are read, so a contact with no phone children still gets an
                        // empty list rather than null.
                        if ("contact".equals(parser.getName())){
                            //组装联系人其他属性
                            contactInfo.setPhoneList(phoneList);
                            contactInfo.setEmailList(emailList);
                            contactInfo.setIMList(IMList);
                            contactInfo.setAddressList(addressList);
                            contactInfo.setWebList(webList);
                            contactInfo.setEventList(eventList);
                            contactInfo.setRelationList(relationList);
                            contactInfo.setGroupsList(groupsList);

                            // contactsInfo exists only after a contacts start tag. Without one,
                            // this add throws and the catch returns null.
                            contactsInfo.add(contactInfo);
                            // Clearing the reference means a leaf tag between two contacts fails
                            // instead of overwriting the contact just added.
                            contactInfo = null;
                        }
                        break;
                    default:
                        break;
                }
                //解析下一步
                eventType = parser.next();
            }
        } catch (Exception e) {
            // The exception is printed and swallowed. The loop stops at the failing event, and
            // execution continues to the return below with whatever was collected.
            e.printStackTrace();
        }

        // null when no contacts element was opened; otherwise every contact whose end tag was
        // reached.
        return contactsInfo;
    }

    /**
     * Appends the operations that recreate one contact to operationList and applies nothing
     * itself. rawContactInsertIndex must equal the position of the raw-contact insert added first,
     * that is operationList.size() at the moment of the call. Every data row back-references that
     * index to obtain its RAW_CONTACT_ID, so a wrong index attaches rows to another contact or
     * makes the batch fail.
     */
    @Override
    public void recoverDataToContactsDB(ContactInfo contactInfo, int rawContactInsertIndex, ContentResolver contentResolver, ArrayList<ContentProviderOperation> operationList, String systemModel, String systemVersion) {
        // Null account type and name create a raw contact with no sync account, and
        // AGGREGATION_MODE_DISABLED keeps the provider from merging it with existing contacts.
        // withYieldAllowed lets the batch yield its transaction at this operation; it is set on
        // every operation below too. After this insert come the name, organization, note and
        // nickname rows, then one row per list entry, then group memberships.
        operationList.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_TYPE, null)
                .withValue(RawContacts.ACCOUNT_NAME, null)
                .withValue(RawContacts.AGGREGATION_MODE,
                        RawContacts.AGGREGATION_MODE_DISABLED)
                .withYieldAllowed(true).build());
        //Name
        operationList.add(ContentProviderOperation
                .newInsert(Data.CONTENT_URI)
                .withValueBackReference(
                        ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
                        rawContactInsertIndex)
                .withValue(
                        Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(
                        ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                        contactInfo.getName())
                .withValue(StructuredName.PHONETIC_GIVEN_NAME,
                        contactInfo.getPhoneticName())
                .withYieldAllowed(true).build());
        //公司信息
        operationList.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(
                        ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
                        rawContactInsertIndex)
                .withValue(
                        ContactsContract.RawContacts.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY,
                        contactInfo.getCompany())
                .withValue(ContactsContract.CommonDataKinds.Organization.TITLE,
                        contactInfo.getTitle())
                .withValue(ContactsContract.CommonDataKinds.Organization.DEPARTMENT,
                        contactInfo.getDepartment())
                .withValue(ContactsContract.CommonDataKinds.Organization.JOB_DESCRIPTION,
                        contactInfo.getJob())
                .withYieldAllowed(true).build());
        //note
        operationList.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(
                        ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
                        rawContactInsertIndex)
                .withValue(
                        ContactsContract.RawContacts.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Note.NOTE,
                        contactInfo.getNote())
                .withYieldAllowed(true).build());
        //昵称
        operationList.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(
                        ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
                        rawContactInsertIndex)
                .withValue(
                        ContactsContract.RawContacts.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Nickname.NAME,
                        contactInfo.getNickName())
                .withYieldAllowed(true).build());
        //phone number
        List<ContactInfo.Phone> phoneList = contactInfo.getPhoneList();
        // number and type are shared by all the list loops below. Each iteration reassigns both
        // before building its row.
        String number;
        int type;
        // Each list is skipped when null or empty, so a contact without entries of that kind gets
        // no rows of that mimetype.
        if (phoneList != null && phoneList.size() > 0) {
            for (int i = 0; i < phoneList.size(); i++) {
                // Number, email, IM, address, url, event and relation entries are still inserted
                // when their text is empty, with "" as the value. The name, company,
                // note and nickname rows above are always inserted, even when the value is
                // null.
                number = TextUtils.isEmpty(phoneList.get(i).getNumber()) ? "" : phoneList.get(i).getNumber();
                // The stored type string must be a decimal integer. For example "2" becomes 2,
                // which is Phone.TYPE_MOBILE, while an empty or missing type falls back to
                // TYPE_OTHER. A non-numeric string throws NumberFormatException, which this method
                // does not catch. The exception reaches the caller, and the operations already
                // appended stay in the list.
                type = TextUtils.isEmpty(phoneList.get(i).getPhoneType()) ? ContactsContract.CommonDataKinds.Phone.TYPE_OTHER : Integer.parseInt(phoneList.get(i).getPhoneType());
                operationList.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                        .withValueBackReference(
                                ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
                                rawContactInsertIndex)
                        .withValue(
                                ContactsContract.RawContacts.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER,
                                number)
                        .withValue(
                                ContactsContract.CommonDataKinds.Phone.TYPE, type)
                        .withYieldAllowed(true).build());
            }
        }
        //邮箱
        List<ContactInfo.Email> emailList = contactInfo.getEmailList();
        String email;//邮箱
        if (emailList != null && emailList.size() > 0) {
            for (int i = 0; i < emailList.size(); i++) {
                // Email.DATA is the column that holds the email address for this mimetype.
                email = TextUtils.isEmpty(emailList.get(i).getEmail()) ? "" : emailList.get(i).getEmail();
                // Parsed like the phone type: an empty type maps to Email.TYPE_OTHER, and a
                // non-numeric one throws to the caller.
                type = TextUtils.isEmpty(emailList.get(i).getEmailType()) ? ContactsContract.CommonDataKinds.Email.TYPE_OTHER : Integer.parseInt(emailList.get(i).getEmailType());
                operationList.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                        .withValueBackReference(
                                ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
                                rawContactInsertIndex)
                        .withValue(
                                ContactsContract.RawContacts.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Email.DATA, email)
                        .withValue(
                                ContactsContract.CommonDataKinds.Email.TYPE, type)
                        .withYieldAllowed(true).build());
            }
        }
        //IM
        List<ContactInfo.IM> ImList = contactInfo.getIMList();
        String IMNumber;
        if (ImList != null && ImList.size() > 0) {
            for (int i = 0; i < ImList.size(); i++) {
                IMNumber = TextUtils.isEmpty(ImList.get(i).getIm()) ? "" : ImList.get(i).getIm();
                // Integer.valueOf parses the same way as parseInt and is unboxed into type. An
                // empty IM type becomes Im.TYPE_OTHER.
                type = TextUtils.isEmpty(ImList.get(i).getImType()) ? ContactsContract.CommonDataKinds.Im.TYPE_OTHER : Integer.valueOf(ImList.get(i).getImType());
                operationList.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                        .withValueBackReference(
                                ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
                                rawContactInsertIndex)
                        .withValue(
                                ContactsContract.RawContacts.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Im.DATA, IMNumber)
                        .withValue(
                                ContactsContract.CommonDataKinds.Im.TYPE, type)
                        .withYieldAllowed(true).build());
            }
        }
        //地址
        List<ContactInfo.Address> addressList = contactInfo.getAddressList();
        String address;
        if (addressList != null && addressList.size() > 0) {
            for (int i = 0; i < addressList.size(); i++) {
                address = TextUtils.isEmpty(addressList.get(i).getAddress()) ? "" : addressList.get(i).getAddress();
                // The whole address string goes into StructuredPostal.DATA, the formatted-address
                // column. No street, city or postcode fields are split out.
                type = TextUtils.isEmpty(addressList.get(i).getAddressType()) ? ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER : Integer.valueOf(addressList.get(i).getAddressType());
                operationList.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                        .withValueBackReference(
                                ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
                                rawContactInsertIndex)
                        .withValue(
                                ContactsContract.RawContacts.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.StructuredPostal.DATA, address)
                        .withValue(
                                ContactsContract.CommonDataKinds.StructuredPostal.TYPE, type)
                        .withYieldAllowed(true).build());
            }
        }
        //Url
        List<ContactInfo.Web> webList = contactInfo.getWebList();
        String webUrl;
        if (webList != null && webList.size() > 0) {
            for (int i = 0; i < webList.size(); i++) {
                // The URL text is stored unchanged. An empty type maps to Website.TYPE_OTHER.
                webUrl = TextUtils.isEmpty(webList.get(i).getWebUrl()) ? "" : webList.get(i).getWebUrl();
                type = TextUtils.isEmpty(webList.get(i).getWebType()) ? ContactsContract.CommonDataKinds.Website.TYPE_OTHER : Integer.valueOf(webList.get(i).getWebType());
                operationList.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                        .withValueBackReference(
                                ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
                                rawContactInsertIndex)
                        .withValue(
                                ContactsContract.RawContacts.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Website.URL, webUrl)
                        .withValue(
                                ContactsContract.CommonDataKinds.Website.TYPE, type)
                        .withYieldAllowed(true).build());
            }
        }
        //事件
        List<ContactInfo.Event> eventList = contactInfo.getEventList();
        String eventDate;
        if (eventList != null && eventList.size() > 0) {
            for (int i = 0; i < eventList.size(); i++) {
                eventDate = TextUtils.isEmpty(eventList.get(i).getStartDate()) ? "" : eventList.get(i).getStartDate();
                // The date text is copied as-is into START_DATE, without any reformatting or
                // validation.
                type = TextUtils.isEmpty(eventList.get(i).getEventType()) ? ContactsContract.CommonDataKinds.Event.TYPE_OTHER : Integer.valueOf(eventList.get(i).getEventType());
                operationList.add(ContentProviderOperation
                        .newInsert(Data.CONTENT_URI)
                        .withValueBackReference(
                                ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
                                rawContactInsertIndex)
                        .withValue(
                                ContactsContract.CommonDataKinds.StructuredName.MIMETYPE,
                                ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)
                        .withValue(
                                ContactsContract.CommonDataKinds.Event.START_DATE,eventDate)
                        .withValue(
                                ContactsContract.CommonDataKinds.Event.TYPE,type)
                        .withYieldAllowed(true).build());
            }
        }
        //人物关系
        List<ContactInfo.Relation> relationList = contactInfo.getRelationList();
        String relationName;
        if (relationList != null && relationList.size() > 0) {
            for (int i = 0; i < relationList.size(); i++) {
                relationName = TextUtils.isEmpty(relationList.get(i).getName()) ? "" : relationList.get(i).getName();
                // Unlike the other kinds, an empty relation type defaults to Relation.TYPE_CUSTOM
                // instead of TYPE_OTHER.
                type = TextUtils.isEmpty(relationList.get(i).getRelationType()) ? ContactsContract.CommonDataKinds.Relation.TYPE_CUSTOM : Integer.valueOf(relationList.get(i).getRelationType());
                operationList.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                        .withValueBackReference(
                                ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
                                rawContactInsertIndex)
                        .withValue(
                                ContactsContract.CommonDataKinds.StructuredName.MIMETYPE,
                                ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Relation.NAME,relationName)
                        .withValue(ContactsContract.CommonDataKinds.Relation.TYPE,type)
                        .withYieldAllowed(true).build());
            }
        }

        //群组，通过createGroup获取群组id
        List<String> groupsList = contactInfo.getGroupsList();
        long groupId;
        if (groupsList != null && groupsList.size() > 0) {
            for (int i = 0; i < groupsList.size(); i++) {
                // createGroup runs now, while the batch is being built, so it completes before any
                // operation in the list is applied. Its returned row id goes into GROUP_ROW_ID of
                // a membership row that links the new raw contact to the group.
                groupId = ContentResolverUtils.createGroup(contentResolver,groupsList.get(i));
                operationList.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                        .withValueBackReference(
                                ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
                                rawContactInsertIndex)
                        .withValue(
                                ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE)
                        .withValue(
                                ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, groupId)
                        .withYieldAllowed(true).build());
            }
        }

        ContentValues names = new ContentValues();
        names.put(StructuredName.DISPLAY_NAME, contactInfo.getName());
        names.put(Organization.COMPANY, contactInfo.getCompany());
        names.put(Organization.TITLE, contactInfo.getTitle());
        names.put(ContactsContract.CommonDataKinds.Organization.DEPARTMENT, contactInfo.getDepartment());
        names.put(ContactsContract.CommonDataKinds.Organization.JOB_DESCRIPTION, contactInfo.getJob());
        names.put(ContactsContract.Data.DATA7, contactInfo.getPhoneticName());
        names.put(ContactsContract.CommonDataKinds.Note.NOTE, contactInfo.getNote());
        names.put(ContactsContract.CommonDataKinds.Nickname.NAME, contactInfo.getNickName());
    }
}
