/*
 * Restores contacts from a backup file. getContactInfo pull-parses the file, after passing it
 * through ContactEncryption.decrypt with the given key string, into a list of ContactInfo.
 * recoverDataToContactsDB then turns one ContactInfo into ContentProviderOperations on a list the
 * caller owns. While parsing, the current contact and its per-kind lists live in locals: a contact
 * start tag resets them and the matching end tag attaches them, so field tags only take effect
 * between those two tags. Data rows are only queued for the caller to apply, except that group
 * handling calls ContentResolverUtils.createGroup right away.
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
 * Description：三星手机恢复规则
 */
public class SamsungRecoverStrategy implements IRecoverBaseContract {
    /**
     * Reads the backup at backPath and returns one ContactInfo per contact element; systemModel
     * and systemVersion are not read. The result is null when no contacts start tag is reached.
     * Any exception ends parsing in the catch block, so the caller gets whatever list exists at
     * that point, holding only contacts whose end tag was already seen. Scalar tags such as name
     * or company overwrite earlier values, so with two company tags in one contact the second
     * wins. Repeated tags such as number append one entry each.
     */
    @Override
    public List<ContactInfo> getContactInfo(String systemModel, String systemVersion, String backPath,String aesEncryption) {
        // These per-contact accumulators stay null until the first contact start tag, and each
        // contact start tag replaces them with new empty lists, so no two contacts share a list.
        List<ContactInfo.Phone> phoneList = null;
        List<ContactInfo.Email> emailList = null;
        List<ContactInfo.IM> IMList = null;
        List<ContactInfo.Address> addressList=null;
        List<ContactInfo.Web> webList=null;
        List<ContactInfo.Event> eventList=null;
        List<ContactInfo.Relation> relationList=null;
        // Created only by the contacts start tag; a contact end tag before it throws inside the
        // try and ends parsing.
        List<ContactInfo> contactInfos = null;
        List<String> groupsList =null;
        // Holds the contact being filled; it is null before the first contact start tag and after
        // each contact end tag.
        ContactInfo contactInfo = null;
        try {
            XmlPullParser parser = Xml.newPullParser();
            //初始化要解析的文件
            File file = new File(backPath);
            // A missing or unreadable file throws here, is caught below, and the method returns
            // null because no list exists yet.
            InputStream inputStream = new FileInputStream(file);
            //因为加密过，所以将该字符串流通过ContactEncryption.decrypt（）方法解密后得到要恢复的联系人信息的字符串流
            InputStream bais  = ContactEncryption.decrypt(inputStream,aesEncryption);
            parser.setInput(bais, "UTF-8");//指定要解析的文件，并指定编码
            //获得事件类型
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {//文档未结束
                switch (eventType) {
                    // Names are compared case-sensitively, so the IM tag must be spelled Im
                    // exactly. A start tag with any other name is ignored, but parsing carries on
                    // inside it, so an unknown wrapper element does not hide the field tags within
                    // it.
                    case XmlPullParser.START_TAG://xml标签的开始
                        //获取当前标签的名称
                        if ("contacts".equals(parser.getName())){
                            // A second contacts start tag would replace the list and drop the
                            // contacts gathered so far.
                            contactInfos=new ArrayList<>();
                        } else if ("contact".equals(parser.getName())) {
                            // Every list is created here, so a kind with no entries reaches
                            // recoverDataToContactsDB as an empty list, not null, and that method
                            // simply adds no rows for it.
                            contactInfo = new ContactInfo();
                            emailList=new ArrayList<>();
                            IMList=new ArrayList<>();
                            webList=new ArrayList<>();
                            eventList=new ArrayList<>();
                            relationList=new ArrayList<>();
                            groupsList=new ArrayList<>();
                            addressList = new ArrayList<>();
                            phoneList = new ArrayList<>();
                        }else if ("id".equals(parser.getName())){
                            // nextText returns the element's text and leaves the parser on that
                            // element's end tag; the parser.next() at the bottom of the loop then
                            // moves past it, so the switch only ever sees the contact end tag
                            // among END_TAG events that matter here.
                            String id = parser.nextText();//获取xml标签里的值
                            contactInfo.setId(id);//然后把值封装到相对应的变量里
                        }else if ("name".equals(parser.getName())){
                            String name = parser.nextText();
                            contactInfo.setName(name);
                        }else if ("phoneticName".equals(parser.getName())){
                            String phoneticName = parser.nextText();
                            contactInfo.setPhoneticName(phoneticName);
                        }else if ("company".equals(parser.getName())){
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
                        } else if ("number".equals(parser.getName())) {
                            ContactInfo.Phone phone = new ContactInfo.Phone();
                            //获取到当前标签上标签属性值的数量
                            int attrCount = parser.getAttributeCount();
                            if (attrCount > 0) {
                                //根据下标来获取标签属性值
                                String phoneType = parser.getAttributeValue(0);
                                phone.setPhoneType(phoneType);
                            }
                            //获取该标签里面的值
                            String number = parser.nextText();
                            phone.setNumber(number);
                            phoneList.add(phone);
                        }else if ("email".equals(parser.getName())) {
                            ContactInfo.Email email = new ContactInfo.Email();
                            // Same index-0 attribute rule as numbers; the type string is turned
                            // into an int only later, during recovery.
                            int attrCount=parser.getAttributeCount();
                            if (attrCount>0){
                                String emailType=parser.getAttributeValue(0);
                                email.setEmailType(emailType);
                            }
                            String emailStr = parser.nextText();
                            email.setEmail(emailStr);
                            emailList.add(email);
                        }else if ("Im".equals(parser.getName())){
                            ContactInfo.IM IM = new ContactInfo.IM();
                            int attrCount=parser.getAttributeCount();
                            if (attrCount>0){
                                // The first attribute becomes the IM type and the element text
                                // becomes the IM handle.
                                String ImType = parser.getAttributeValue(0);
                                IM.setImType(ImType);
                            }
                            String ImNumber = parser.nextText();
                            IM.setIm(ImNumber);
                            IMList.add(IM);
                        }else if ("address".equals(parser.getName())) {
                            ContactInfo.Address address = new ContactInfo.Address();
                            int attrCount=parser.getAttributeCount();
                            if (attrCount>0){
                                String addressType=parser.getAttributeValue(0);
                                address.setAddressType(addressType);
                            }
                            String addressStr = parser.nextText();
                            address.setAddress(addressStr);
                            addressList.add(address);
                        }else if ("note".equals(parser.getName())) {
                            String note = parser.nextText();
                            contactInfo.setNote(note);
                        }else if ("nickName".equals(parser.getName())) {
                            String nickName = parser.nextText();
                            contactInfo.setNickName(nickName);
                        }else if ("webUrl".equals(parser.getName())) {
                            ContactInfo.Web web = new ContactInfo.Web();
                            int attrCount=parser.getAttributeCount();
                            if (attrCount>0){
                                String webType=parser.getAttributeValue(0);
                                web.setWebType(webType);
                            }
                            String webUrl = parser.nextText();
                            web.setWebUrl(webUrl);
                            webList.add(web);
                        }else if ("startDate".equals(parser.getName())) {
                            // Events come from startDate tags: the first attribute is the event
                            // type and the text is the start date, kept as the raw string with no
                            // date parsing.
                            ContactInfo.Event event = new ContactInfo.Event();
                            int attrCount=parser.getAttributeCount();
                            if (attrCount>0){
                                String eventKind=parser.getAttributeValue(0);
                                event.setEventType(eventKind);
                            }
                            String startDate = parser.nextText();
                            event.setStartDate(startDate);
                            eventList.add(event);
                        }else if ("relationName".equals(parser.getName())) {
                            // The text is the related person's name; a missing attribute later
                            // becomes TYPE_CUSTOM during recovery, not TYPE_OTHER.
                            ContactInfo.Relation relation = new ContactInfo.Relation();
                            int attrCount=parser.getAttributeCount();
                            if (attrCount>0){
                                String relationType=parser.getAttributeValue(0);
                                relation.setRelationType(relationType);
                            }
                            String relationName = parser.nextText();
                            relation.setName(relationName);
                            relationList.add(relation);
                        }else if ("groupTitle".equals(parser.getName())) {
                            // Group titles take no attribute, and each tag adds its own entry,
                            // duplicates included.
                            String group= parser.nextText();
                            groupsList.add(group);
                        }
                        break;
                    case XmlPullParser.END_TAG://xml标签的结束
                        // A contact joins the result only when its end tag is reached, so a
                        // contact cut short by a parse error is never returned.
                        if ("contact".equals(parser.getName())) {
                            contactInfo.setPhoneList(phoneList);
                            contactInfo.setEmailList((emailList));
                            contactInfo.setIMList((IMList));
                            contactInfo.setAddressList((addressList));
                            contactInfo.setWebList((webList));
                            contactInfo.setEventList((eventList));
                            contactInfo.setRelationList((relationList));
                            contactInfo.setGroupsList((groupsList));
                            contactInfos.add(contactInfo);
                            // Cleared so that field tags between two contacts throw instead of
                            // editing the contact just added.
                            contactInfo =null;
                        }
                        break;
                }
                eventType=parser.next();//循环执行
            }
        } catch (Exception e) {
            // Any Exception from opening, decrypting or parsing is only printed and never reaches
            // the caller.
            e.printStackTrace();
        }
        return contactInfos;
    }

    /**
     * Appends the operations that create one raw contact and its data rows. Nothing is written
     * until the caller applies the batch, except group creation below. rawContactInsertIndex must
     * equal operations.size() on entry, because the first operation added here is the RawContacts
     * insert and every later row back-references its result by that index. For example, with 14
     * operations already queued, pass 14. The raw contact gets a null account type and name. The
     * name, organization, note and nickname rows are always added, even when their
     * values are null. withYieldAllowed lets the provider yield between operations in long
     * batches.
     */
    @Override
    public void recoverDataToContactsDB(ContactInfo contactInfo, int rawContactInsertIndex, ContentResolver resolver, ArrayList<ContentProviderOperation> operations, String systemModel, String systemVersion) {
        //Inserting an account reference into the RawContacts table
        operations.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .withYieldAllowed(true)
                .build());

        //Inserting an name into the Data table
        operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
                        rawContactInsertIndex)
                .withValue(ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                        contactInfo.getName())
                .withValue(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME,
                        contactInfo.getPhoneticName())
                .withYieldAllowed(true)
                .build());

        //Inserting an organization into the Data table
        operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
                        rawContactInsertIndex)
                .withValue(ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY,
                        contactInfo.getCompany())
                .withValue(ContactsContract.CommonDataKinds.Organization.TITLE,
                        contactInfo.getTitle())
                .withValue(ContactsContract.CommonDataKinds.Organization.DEPARTMENT,
                        contactInfo.getDepartment())
                .withValue(ContactsContract.CommonDataKinds.Organization.JOB_DESCRIPTION,
                        contactInfo.getJob())
                .withYieldAllowed(true)
                .build());

        //Inserting an note into the Data table
        operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
                        rawContactInsertIndex)
                .withValue(ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Note.NOTE,
                        contactInfo.getNote())
                .withYieldAllowed(true)
                .build());

        //Inserting an nickname into the Data table
        operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
                        rawContactInsertIndex)
                .withValue(ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Nickname.NAME,
                        contactInfo.getNickName())
                .withYieldAllowed(true)
                .build());

        //Inserting an phone into the Data table
        List<ContactInfo.Phone> phoneList = contactInfo.getPhoneList();
        // A null or empty phone list adds no rows. Every row appended from here on references
        // rawContactInsertIndex, which keeps this call's operation count variable. For a contact
        // with 2 phones, 1 email and nothing else, this call appends 5 + 2 + 1 = 8 operations, so
        // the next contact's index is this one plus 8.
        if (phoneList != null && phoneList.size() > 0){
            for (int i = 0 ; i < phoneList.size() ; i++){
                String phoneNumber;
                // TextUtils.isEmpty is true for both null and "", so a missing number is stored as
                // an empty string, never null, and the row is still added.
                if (TextUtils.isEmpty(phoneList.get(i).getNumber()))
                    phoneNumber = "";
                else
                    phoneNumber = phoneList.get(i).getNumber();
                int phoneType;
                // A missing type becomes TYPE_OTHER. Otherwise the string must be a decimal int,
                // for example "3" gives 3. Anything else throws NumberFormatException out of this
                // method, and the operations already appended stay in the list.
                if (TextUtils.isEmpty(phoneList.get(i).getPhoneType()))
                    phoneType = ContactsContract.CommonDataKinds.Phone.TYPE_OTHER;
                else
                    phoneType = Integer.parseInt(phoneList.get(i).getPhoneType());
                // The back-reference key is taken from StructuredName, but it names the
                // raw_contact_id column that every Data row has, so it links phone rows just as
                // well. The same key is reused for every kind below.
                operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
                                rawContactInsertIndex)
                        .withValue(ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER,
                                phoneNumber)
                        .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                                phoneType)
                        .withYieldAllowed(true)
                        .build());
            }
        }

        //Inserting an email into the Data table
        List<ContactInfo.Email> emailList = contactInfo.getEmailList();
        // Emails follow the phone pattern: an empty address is kept as "", an empty type maps to
        // Email.TYPE_OTHER, and a non-numeric type throws.
        if (emailList != null && emailList.size()>0 ){
            for (int i = 0 ; i < emailList.size() ; i++){
                String emailStr;
                if(TextUtils.isEmpty(emailList.get(i).getEmail()))
                    emailStr = "";
                else
                    emailStr = emailList.get(i).getEmail();
                int emailType ;
                if(TextUtils.isEmpty(emailList.get(i).getEmailType())){
                    emailType=ContactsContract.CommonDataKinds.Email.TYPE_OTHER;
                }else
                    emailType=Integer.parseInt(emailList.get(i).getEmailType());
                operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
                                rawContactInsertIndex)
                        .withValue(ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Email.ADDRESS,
                                emailStr)
                        .withValue(ContactsContract.CommonDataKinds.Email.TYPE,
                                emailType)
                        .withYieldAllowed(true)
                        .build());
            }
        }

        //Inserting an im into the Data table
        List<ContactInfo.IM> ImList = contactInfo.getIMList();
        if (ImList != null && ImList.size()>0 ){
            for (int i = 0 ; i < ImList.size() ; i++){
                String ImNumber;
                if(TextUtils.isEmpty(ImList.get(i).getIm()))
                    ImNumber = "";
                else
                    ImNumber = ImList.get(i).getIm();
                // Integer.valueOf returns an Integer that is unboxed to int here, so parsing and
                // its failure behave as with parseInt above.
                int ImType;
                if(TextUtils.isEmpty(ImList.get(i).getImType())){
                    ImType=ContactsContract.CommonDataKinds.Im.TYPE_OTHER;
                }else
                    ImType=Integer.valueOf(ImList.get(i).getImType());
                // Each IM row carries only the handle and its type.
                operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
                                rawContactInsertIndex)
                        .withValue(ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Im.DATA,
                                ImNumber)
                        .withValue(ContactsContract.CommonDataKinds.Im.TYPE,
                                ImType)
                        .withYieldAllowed(true)
                        .build());
            }
        }

        //Inserting an address into the Data table
        List<ContactInfo.Address> addressList = contactInfo.getAddressList();
        // The whole address string goes into FORMATTED_ADDRESS; no structured address columns are
        // filled.
        if (addressList != null && addressList.size()>0 ){
            for (int i = 0 ; i < addressList.size() ; i++){
                String address;
                if(TextUtils.isEmpty(addressList.get(i).getAddress()))
                    address = "";
                else
                    address = addressList.get(i).getAddress();
                int addressType ;
                if(TextUtils.isEmpty(addressList.get(i).getAddressType()))
                    addressType=ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER;
                else
                    addressType=Integer.valueOf(addressList.get(i).getAddressType());
                operations.add(ContentProviderOperation.newInsert(
                        ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
                                rawContactInsertIndex)
                        .withValue(ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS,
                                address)
                        .withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
                                addressType)
                        .withYieldAllowed(true)
                        .build());
            }
        }

        //Inserting an web into the Data table
        List<ContactInfo.Web> webList = contactInfo.getWebList();
        if (webList != null && webList.size()>0 ){
            for (int i = 0 ; i < webList.size() ; i++){
                String webUrl;
                if(TextUtils.isEmpty(webList.get(i).getWebUrl()))
                    webUrl = "";
                else
                    webUrl = webList.get(i).getWebUrl();
                // An empty web type maps to Website.TYPE_OTHER, and an empty URL is stored as "".
                int webType ;
                if(TextUtils.isEmpty(webList.get(i).getWebType()))
                    webType= ContactsContract.CommonDataKinds.Website.TYPE_OTHER;
                else
                    webType=Integer.valueOf(webList.get(i).getWebType());
                operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
                                rawContactInsertIndex)
                        .withValue(ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Website.URL,
                                webUrl)
                        .withValue(ContactsContract.CommonDataKinds.Website.TYPE,
                                webType)
                        .withYieldAllowed(true)
                        .build());
            }
        }

        //Inserting an event into the Data table
        List<ContactInfo.Event> eventList = contactInfo.getEventList();
        // START_DATE receives the backed-up string unchanged, in whatever format the backup holds.
        if (eventList != null && eventList.size()>0 ){
            for (int i = 0 ; i < eventList.size() ; i++){
                String event;
                if(TextUtils.isEmpty(eventList.get(i).getStartDate()))
                    event = "";
                else
                    event = eventList.get(i).getStartDate();
                int eventType ;
                if(TextUtils.isEmpty(eventList.get(i).getEventType()))
                    eventType= ContactsContract.CommonDataKinds.Event.TYPE_OTHER;
                else
                    eventType=Integer.valueOf(eventList.get(i).getEventType());
                operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
                                rawContactInsertIndex)
                        .withValue(ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Event.START_DATE,
                                event)
                        .withValue(ContactsContract.CommonDataKinds.Event.TYPE,
                                eventType)
                        .withYieldAllowed(true)
                        .build());
            }
        }

        //Inserting an relation into the Data table
        List<ContactInfo.Relation> relationList = contactInfo.getRelationList();
        if (relationList != null && relationList.size()>0 ){
            for (int i = 0 ; i < relationList.size() ; i++){
                String relation;
                if(TextUtils.isEmpty(relationList.get(i).getName()))
                    relation = "";
                else
                    relation = relationList.get(i).getName();
                // A relation without a type is saved as TYPE_CUSTOM, while the other kinds fall
                // back to TYPE_OTHER.
                int relationType ;
                if(TextUtils.isEmpty(relationList.get(i).getRelationType()))
                    relationType= ContactsContract.CommonDataKinds.Relation.TYPE_CUSTOM;
                else
                    relationType=Integer.valueOf(relationList.get(i).getRelationType());
                operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
                                rawContactInsertIndex)
                        .withValue(ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Relation.NAME,
                                relation)
                        .withValue(ContactsContract.CommonDataKinds.Relation.TYPE,
                                relationType)
                        .withYieldAllowed(true)
                        .build());
            }
        }

        //Inserting an group into the Data table
        List<String> groupsList = contactInfo.getGroupsList();
        // Groups behave unlike every other kind. Whatever createGroup does through the resolver
        // happens at once, before the caller applies the batch. The membership row itself is only
        // queued and carries the returned id as a literal GROUP_ROW_ID value, not a
        // back-reference.
        if (groupsList != null && groupsList.size() > 0) {
            for (int i = 0; i < groupsList.size(); i++) {
                // Called once per title, so a title listed twice leads to two calls and two
                // membership rows.
                long groupId = ContentResolverUtils.createGroup(resolver, groupsList.get(i));

                operations.add(ContentProviderOperation
                        .newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID, rawContactInsertIndex)
                        .withValue(ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, groupId)
                        .withYieldAllowed(true)
                        .build());
            }
        }
    }
}
