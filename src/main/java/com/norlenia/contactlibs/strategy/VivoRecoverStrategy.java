/*
 * Restores contacts from an encrypted XML backup in two stages. getContactInfo opens the file at
 * backPath, decrypts it with the given key through ContactEncryption, and walks it with a pull
 * parser, building one ContactInfo per contact element together with its phone, email, IM,
 * address, web, event, relation and group lists. recoverDataToContactsDB then turns one
 * ContactInfo into a chain of insert operations appended to a list that the caller shares across
 * contacts and applies as one batch. Most element names read here are the same ones
 * XiaoMiBackupStrategy writes, such as number with a phoneType attribute.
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

//vivo
public class VivoRecoverStrategy implements IRecoverBaseContract {

    /**
     * Parses the whole document in a single forward pass over pull events. The local variables
     * below carry the contact being assembled from one event to the next. The return value depends
     * on how far parsing got: null if no contacts element was reached, otherwise the list built so
     * far. That holds even when a later failure is only printed by the catch.
     */
    @Override
    public List<ContactInfo> getContactInfo(String systemModel, String systemVersion, String backPath, String aesEncryption) {
        // Stays null until a contacts start tag creates it, so a file without that element yields
        // null rather than an empty list.
        List<ContactInfo>  contacts = null;
        // contactInfo and the lists below belong to the contact currently open between a contact
        // start tag and its end tag, and they are replaced at each new contact start tag.
        ContactInfo contactInfo = null;
        List<ContactInfo.Phone> phoneList = null;
        List<ContactInfo.Email> emailList = null;
        List<ContactInfo.IM> IMList = null;
        List<ContactInfo.Address> addressList = null;
        List<ContactInfo.Web> webList = null;
        List<ContactInfo.Event> eventList = null;
        List<ContactInfo.Relation> relationList = null;
        List<String> groupsList = null;
        // Every failure lands in the single catch below, whether it is an unreadable file, a wrong
        // key, malformed XML or a field tag outside any contact. The failure is printed and
        // whatever contacts holds at that moment is returned.
        try {
            /**
             * 1、由于xml文件是加密过的，所以先需要对xml文件进行解密
             * 2、再对解密后的xml文件的数据进行解析
             */
            XmlPullParser parser = Xml.newPullParser(); //由android.util.Xml创建一个XmlPullParser实例
            File file = new File(backPath);
            InputStream inputStream = new FileInputStream(file);
            // The parser never sees the encrypted bytes; it reads the stream returned by
            // ContactEncryption.decrypt and decodes it as UTF-8.
            parser.setInput(ContactEncryption.decrypt(inputStream,aesEncryption), "UTF-8");   //设置输入流 并指明编码方式
            // The first event is START_DOCUMENT. The loop advances with parser.next() at its
            // bottom and stops at END_DOCUMENT.
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        // A second contacts element would replace the list and drop contacts
                        // gathered before it.
                        if ("contacts".equals(parser.getName())) {
                            contacts = new ArrayList<>();
                        }
                        else if ("contact".equals(parser.getName())) {
                            // Fresh lists per contact keep entries from the previous contact out
                            // of this one. Because they are created even when the contact has no
                            // such entries, every finished ContactInfo carries empty lists rather
                            // than null ones.
                            contactInfo = new ContactInfo();
                            emailList = new ArrayList<>();
                            IMList = new ArrayList<>();
                            webList = new ArrayList<>();
                            eventList = new ArrayList<>();
                            relationList = new ArrayList<>();
                            groupsList = new ArrayList<>();
                            addressList = new ArrayList<>();
                            phoneList = new ArrayList<>();
                        }
                        else if ("id".equals(parser.getName())) {
                            // nextText returns the element's text and leaves the parser on the
                            // matching end tag. The next parser.next() therefore moves past the
                            // field, and that end tag is ignored because only contact is handled
                            // in END_TAG.
                            String id = parser.nextText();
                            contactInfo.setId(id);
                        }
                        else if ("name".equals(parser.getName())) {
                            String name = parser.nextText();
                            contactInfo.setName(name);
                        }
                        else if ("phoneticName".equals(parser.getName())) {
                            String phoneticName = parser.nextText();
                            contactInfo.setPhoneticName(phoneticName);
                        }
                        else if ("company".equals(parser.getName())) {
                            String company = parser.nextText();
                            contactInfo.setCompany(company);
                        }
                        else if ("title".equals(parser.getName())) {
                            String title = parser.nextText();
                            contactInfo.setTitle(title);
                        }
                        else if ("department".equals(parser.getName())) {
                            String department = parser.nextText();
                            contactInfo.setDepartment(department);
                        }
                        else if ("job".equals(parser.getName())) {
                            String job = parser.nextText();
                            contactInfo.setJob(job);
                        }
                        else if ("number".equals(parser.getName())) {
                            ContactInfo.Phone phone = new ContactInfo.Phone();
                            String phoneType = null;
                            // The type is taken from the first attribute by position, not by name.
                            // For example, number with phoneType="2" stores "2". With no attribute
                            // the type stays null, and recovery later falls back to TYPE_OTHER.
                            if (parser.getAttributeCount() > 0) {
                                phoneType = parser.getAttributeValue(0);
                                phone.setPhoneType(phoneType);
                            }
                            // The attribute must be read before nextText, because nextText moves
                            // the parser off the start tag, where attributes are no longer
                            // available.
                            String number = parser.nextText();
                            phone.setNumber(number);
                            phoneList.add(phone);
                        }
                        else if ("email".equals(parser.getName())) {
                            ContactInfo.Email email = new ContactInfo.Email();
                            String emailType = null;
                            if (parser.getAttributeCount() > 0) {
                                emailType = parser.getAttributeValue(0);
                                email.setEmailType(emailType);
                            }
                            String emailStr = parser.nextText();
                            email.setEmail(emailStr);
                            emailList.add(email);
                        }
                        else if ("Im".equals(parser.getName())) {
                            ContactInfo.IM IM = new ContactInfo.IM();
                            String ImType = null;
                            if (parser.getAttributeCount() > 0) {
                                ImType = parser.getAttributeValue(0);
                                IM.setImType(ImType);
                            }
                            String Im = parser.nextText();
                            IM.setIm(Im);
                            IMList.add(IM);
                        }
                        else if ("address".equals(parser.getName())) {
                            ContactInfo.Address address = new ContactInfo.Address();
                            String addressType = null;
                            if (parser.getAttributeCount() > 0) {
                                addressType = parser.getAttributeValue(0);
                                address.setAddressType(addressType);
                            }
                            String addressStr = parser.nextText();
                            address.setAddress(addressStr);
                            addressList.add(address);
                        }
                        else if ("note".equals(parser.getName())) {
                            String note = parser.nextText();
                            contactInfo.setNote(note);
                        }
                        else if ("nickName".equals(parser.getName())) {
                            String nickName = parser.nextText();
                            contactInfo.setNickName(nickName);
                        }
                        else if ("webUrl".equals(parser.getName())) {
                            ContactInfo.Web web = new ContactInfo.Web();
                            String webType = null;
                            if (parser.getAttributeCount() > 0) {
                                webType = parser.getAttributeValue(0);
                                web.setWebType(webType);
                            }
                            String webUrl = parser.nextText();
                            web.setWebUrl(webUrl);
                            webList.add(web);
                        }
                        else if ("startDate".equals(parser.getName())) {
                            // The attribute value goes into the event type, and the element text
                            // becomes the start date string unchanged.
                            ContactInfo.Event event = new ContactInfo.Event();
                            String eventKind = null;
                            if (parser.getAttributeCount() > 0) {
                                eventKind = parser.getAttributeValue(0);
                                event.setEventType(eventKind);
                            }
                            String startDate = parser.nextText();
                            event.setStartDate(startDate);
                            eventList.add(event);
                        }
                        else if ("relationName".equals(parser.getName())) {
                            ContactInfo.Relation relation = new ContactInfo.Relation();
                            String relationType = null;
                            if (parser.getAttributeCount() > 0) {
                                relationType = parser.getAttributeValue(0);
                                relation.setRelationType(relationType);
                            }
                            String relationName = parser.nextText();
                            relation.setName(relationName);
                            relationList.add(relation);
                        }
                        else if ("groupTitle".equals(parser.getName())) {
                            String group = parser.nextText();
                            groupsList.add(group);
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        // Only the end of a contact element matters here. The collected lists are
                        // attached and the contact is appended. contactInfo is then cleared, so a
                        // stray field tag afterwards fails into the catch instead of altering a
                        // contact already in the list.
                        if ("contact".equals(parser.getName())) {
                            contactInfo.setPhoneList(phoneList);
                            contactInfo.setEmailList(emailList);
                            contactInfo.setIMList(IMList);
                            contactInfo.setAddressList(addressList);
                            contactInfo.setWebList(webList);
                            contactInfo.setEventList(eventList);
                            contactInfo.setRelationList(relationList);
                            contactInfo.setGroupsList(groupsList);
                            contacts.add(contactInfo);
                            contactInfo = null;
                        }
                        break;
                    default:
                        break;
                }
                // Text, comment and other events fall through the default case and are skipped by
                // this advance.
                eventType = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return contacts;
    }

    /**
     * Appends the insert operations for one contact to ops but does not apply them; the caller
     * runs the batch. rawContactInsertIndex must equal ops.size() on entry. The first operation
     * added below is the RawContacts insert, and every Data row takes its raw contact id by
     * back-reference to that index. Example: if ops already holds 12 operations from earlier
     * contacts, pass 12. The raw contact gets a null account type and name, so it is a local
     * contact tied to no account. The name, organization, note and nickname rows are
     * added for every contact even when their values are null. List fields add one row per entry.
     * Each operation allows a yield, so the provider may yield between operations while applying
     * the batch.
     */
    @Override
    public void recoverDataToContactsDB(ContactInfo contactInfo, int rawContactInsertIndex, ContentResolver resolver,ArrayList<ContentProviderOperation>  ops,String systemModel, String systemVersion) {
        // ContentProviderOperation.newInsert 向contacts库中的raw_contact表插入一行
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .withYieldAllowed(true)
                .build());

        // ContentProviderOperation.newInsert 向contacts库中的data表插入name记录
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
                        rawContactInsertIndex)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, contactInfo.getName())
                .withValue(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME, contactInfo.getPhoneticName())
                .withYieldAllowed(true)
                .build());

        // ContentProviderOperation.newInsert 向联系人库插入record
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID, rawContactInsertIndex)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, contactInfo.getCompany())
                .withValue(ContactsContract.CommonDataKinds.Organization.TITLE, contactInfo.getTitle())
                .withValue(ContactsContract.CommonDataKinds.Organization.DEPARTMENT, contactInfo.getDepartment())
                .withValue(ContactsContract.CommonDataKinds.Organization.JOB_DESCRIPTION, contactInfo.getJob())
                .withYieldAllowed(true)
                .build());
        // note信息
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.CommonDataKinds.Note.RAW_CONTACT_ID, rawContactInsertIndex)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Note.NOTE, contactInfo.getNote())
                .withYieldAllowed(true)
                .build());

        // ContentProviderOperation.newInsert 插入一条记录
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.CommonDataKinds.Nickname.RAW_CONTACT_ID,
                        rawContactInsertIndex)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Nickname.NAME, contactInfo.getNickName())
                .withYieldAllowed(true)
                .build());

        /**
         * 获取contact联系人的电话信息
         */
        List<ContactInfo.Phone> phoneList = contactInfo.getPhoneList();
        // A null or empty list adds no phone rows. Each entry adds exactly one Data row tied to
        // the raw contact by the same back-reference.
        if(phoneList!=null && phoneList.size() > 0) {
            for (int j = 0; j < phoneList.size(); j++) {
                // An empty or null number is replaced by an empty string, so the NUMBER value
                // written is never null.
                String phoneNumber = "";
                int phoneType = ContactsContract.CommonDataKinds.Phone.TYPE_OTHER;
                if (TextUtils.isEmpty(phoneList.get(j).getNumber())){
                    phoneNumber = "";
                }else{
                    phoneNumber =  phoneList.get(j).getNumber();
                }

                if (TextUtils.isEmpty(phoneList.get(j).getPhoneType())){
                    phoneType = ContactsContract.CommonDataKinds.Phone.TYPE_OTHER;
                }else{
                    // The stored type text must be an integer string, for example "2" becomes 2.
                    // Non-numeric text throws NumberFormatException out of this method after the
                    // operations added so far for this contact are already in ops.
                    phoneType =  Integer.parseInt(phoneList.get(j).getPhoneType());
                }

                // ContentProviderOperation.newInsert 插入一条记录
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, rawContactInsertIndex)
                        .withValue(ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phoneNumber)
                        .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, phoneType)
                        .withYieldAllowed(true)
                        .build());
            }

        }

        /**
         * 获取contact联系人的电子邮件信息
         */
        List<ContactInfo.Email> emailList = contactInfo.getEmailList();
        // Email entries follow the phone pattern. The address goes into Email.DATA, and a missing
        // type defaults to TYPE_OTHER.
        if(emailList!=null && emailList.size() > 0) {
            for (int j = 0; j < emailList.size(); j++) {
                String email = "";
                int emailType = ContactsContract.CommonDataKinds.Email.TYPE_OTHER;
                if (TextUtils.isEmpty(emailList.get(j).getEmail())){
                    email = "";
                }else{
                    email =  emailList.get(j).getEmail();
                }

                if (TextUtils.isEmpty(emailList.get(j).getEmailType())){
                    emailType = ContactsContract.CommonDataKinds.Email.TYPE_OTHER;
                }else{
                    emailType =  Integer.parseInt(emailList.get(j).getEmailType());
                }

                // ContentProviderOperation.newInsert 插入一条记录
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID,
                                rawContactInsertIndex)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Email.DATA, email)
                        .withValue(ContactsContract.CommonDataKinds.Email.TYPE, emailType)
                        .withYieldAllowed(true)
                        .build());
            }

        }

        /**
         * 获取contact联系人的im信息
         */
        List<ContactInfo.IM> ImList = contactInfo.getIMList();
        // IM entries follow the same pattern. Integer.valueOf is unboxed into the int, so
        // non-numeric type text throws here too.
        if(ImList!=null && ImList.size() > 0) {
            for (int j = 0; j < ImList.size(); j++) {
                String Im = "";
                int ImType = ContactsContract.CommonDataKinds.Im.TYPE_OTHER;
                if (TextUtils.isEmpty(ImList.get(j).getIm())){
                    Im = "";
                }else{
                    Im =  ImList.get(j).getIm();
                }
                if (TextUtils.isEmpty(ImList.get(j).getImType())){
                    ImType = ContactsContract.CommonDataKinds.Im.TYPE_OTHER;
                }else{
                    ImType = Integer.valueOf(ImList.get(j).getImType());
                }

                // ContentProviderOperation.newInsert 插入一条记录
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.CommonDataKinds.Im.RAW_CONTACT_ID,
                                rawContactInsertIndex)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Im.DATA, Im)
                        .withValue(ContactsContract.CommonDataKinds.Im.TYPE, ImType)
                        .withYieldAllowed(true)
                        .build());
            }

        }


        /**
         * 获取contact联系人地址信息
         */
        List<ContactInfo.Address> addressList = contactInfo.getAddressList();
        // The whole address text goes into StructuredPostal.DATA, the formatted address column, as
        // one string; it is not split into street, city or postcode.
        if(addressList!=null && addressList.size() > 0) {
            for (int j = 0; j < addressList.size(); j++) {
                String address = "";
                int addressType = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER;
                if (TextUtils.isEmpty(addressList.get(j).getAddress())){
                    address = "";
                }else{
                    address =  addressList.get(j).getAddress();
                }
                if (TextUtils.isEmpty(addressList.get(j).getAddressType())){
                    addressType = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER;
                }else{
                    addressType = Integer.valueOf(addressList.get(j).getAddressType());
                }

                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID,
                                rawContactInsertIndex)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.StructuredPostal.DATA, address)
                        .withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, addressType)
                        .withYieldAllowed(true)
                        .build());
            }
        }


        /**
         * 获取contact联系人网址信息
         */
        List<ContactInfo.Web> webList = contactInfo.getWebList();
        // Website entries put the URL into Website.DATA with TYPE_OTHER when no type was stored.
        if(webList!=null && webList.size() > 0) {
            for (int j = 0; j < webList.size(); j++) {
                String webUrl = "";
                int webType = ContactsContract.CommonDataKinds.Website.TYPE_OTHER;
                if (TextUtils.isEmpty(webList.get(j).getWebUrl())){
                    webUrl = "";
                }else{
                    webUrl =  webList.get(j).getWebUrl();
                }
                if (TextUtils.isEmpty(webList.get(j).getWebType())){
                    webType = ContactsContract.CommonDataKinds.Website.TYPE_OTHER;
                }else{
                    webType = Integer.valueOf(webList.get(j).getWebType());
                }

                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.CommonDataKinds.Website.RAW_CONTACT_ID,
                                rawContactInsertIndex)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Website.DATA, webUrl)
                        .withValue(ContactsContract.CommonDataKinds.Website.TYPE, webType)
                        .withYieldAllowed(true)
                        .build());
            }
        }


        /**
         * 获取contact联系人事件信息
         */
        List<ContactInfo.Event> eventList = contactInfo.getEventList();
        // The start date string is written exactly as read from the backup, with no parsing or
        // reformatting.
        if(eventList!=null && eventList.size() > 0){
            for(int j = 0; j<eventList.size(); j++) {
                String startDate = "";
                int eventType = ContactsContract.CommonDataKinds.Event.TYPE_OTHER;
                if (TextUtils.isEmpty(eventList.get(j).getStartDate())){
                    startDate = "";
                }else{
                    startDate =  eventList.get(j).getStartDate();
                }
                if (TextUtils.isEmpty(eventList.get(j).getEventType())){
                    eventType = ContactsContract.CommonDataKinds.Event.TYPE_OTHER;
                }else{
                    eventType = Integer.valueOf(eventList.get(j).getEventType());
                }

                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.CommonDataKinds.Event.RAW_CONTACT_ID,
                                rawContactInsertIndex)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Event.START_DATE, startDate)
                        .withValue(ContactsContract.CommonDataKinds.Event.TYPE, eventType)
                        .withYieldAllowed(true)
                        .build());
            }
        }


        /**
         * 获取 联系人关系信息
         */
        List<ContactInfo.Relation> relationList = contactInfo.getRelationList();
        // Unlike the other kinds, a missing relation type falls back to TYPE_CUSTOM, not
        // TYPE_OTHER.
        if(relationList!=null && relationList.size() > 0){
            for(int j = 0; j<relationList.size(); j++) {
                String name = "";
                int relationType = ContactsContract.CommonDataKinds.Relation.TYPE_CUSTOM;
                if (TextUtils.isEmpty(relationList.get(j).getName())){
                    name = "";
                }else{
                    name =  relationList.get(j).getName();
                }
                if (TextUtils.isEmpty(relationList.get(j).getRelationType())){
                    relationType = ContactsContract.CommonDataKinds.Relation.TYPE_CUSTOM;
                }else{
                    relationType = Integer.valueOf(relationList.get(j).getRelationType());
                }

                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.CommonDataKinds.Relation.RAW_CONTACT_ID,
                                rawContactInsertIndex)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Relation.NAME, name)
                        .withValue(ContactsContract.CommonDataKinds.Relation.TYPE, relationType)
                        .withYieldAllowed(true)
                        .build());
            }
        }


        //group信息，需要将联系人加入到它所属的所有组
        List<String> groupsList = contactInfo.getGroupsList();
        // The -1 starting value is never written, because each loop pass overwrites groupId before
        // building its row.
        long groupId = -1;
        if(groupsList!=null && groupsList.size() > 0){
            for(int j = 0; j<groupsList.size(); j++) {
                // createGroup runs on the resolver right away, outside the batch, so the returned
                // group id is already known when the membership row is built. Each title in the
                // list adds one GroupMembership row pointing at that id.
                groupId = ContentResolverUtils.createGroup(resolver, groupsList.get(j));
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID,
                                rawContactInsertIndex)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, groupId)
                        .withYieldAllowed(true)
                        .build());

            }
        }
    }

}
