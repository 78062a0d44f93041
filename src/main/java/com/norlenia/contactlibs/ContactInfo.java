/*
 * A plain mutable holder for one contact, with text fields for name and organization data and one
 * list per kind of repeated entry. Each list entry is a nested pair of a value and its type text.
 * No field has a default, so every getter returns null until its setter has run. The list getters
 * return the list that was set, not a copy, so a caller's later edits show up in this object.
 */
package com.norlenia.contactlibs;

import java.util.List;

/**
 * 一个联系人的备份数据；类型字段存 ContactsContract 的 TYPE 数值的文本。
 */
public class ContactInfo {
    private String id;
    private String name;
    private String phoneticName;
    private String company;
    private String title;
    private String department;
    private String job;
    private String note;
    private String nickName;
    /**
     * Each list keeps its entries in the order the caller built them, and duplicates are kept as
     * given; nothing here sorts or merges them.
     */
    private List<Phone> phoneList;
    private List<Email> emailList;
    private List<IM> IMList;
    private List<Address> addressList;
    private List<Web> webList;
    private List<Event> eventList;
    private List<Relation> relationList;
    /**
     * Groups are bare name strings, unlike the other lists, whose entries carry a separate type
     * field.
     */
    private List<String> groupsList;

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhoneticName() {
        return phoneticName;
    }

    public void setPhoneticName(String phoneticName) {
        this.phoneticName = phoneticName;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getJob() {
        return job;
    }

    public void setJob(String job) {
        this.job = job;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    /**
     * Returns the stored list itself, or null if setPhoneList was never called.
     */
    public List<Phone> getPhoneList() {
        return phoneList;
    }

    /**
     * Stores the caller's list by reference, so later changes to that list are visible through
     * getPhoneList.
     */
    public void setPhoneList(List<Phone> phoneList) {
        this.phoneList = phoneList;
    }

    public List<Email> getEmailList() {
        return emailList;
    }

    public void setEmailList(List<Email> emailList) {
        this.emailList = emailList;
    }

    /**
     * The accessor names follow the field name IMList exactly as written.
     */
    public List<IM> getIMList() {
        return IMList;
    }

    public void setIMList(List<IM> IMList) {
        this.IMList = IMList;
    }

    public List<Address> getAddressList() {
        return addressList;
    }

    public void setAddressList(List<Address> addressList) {
        this.addressList = addressList;
    }

    public List<Web> getWebList() {
        return webList;
    }

    public void setWebList(List<Web> webList) {
        this.webList = webList;
    }

    public List<Event> getEventList() {
        return eventList;
    }

    public void setEventList(List<Event> eventList) {
        this.eventList = eventList;
    }

    public List<Relation> getRelationList() {
        return relationList;
    }

    public void setRelationList(List<Relation> relationList) {
        this.relationList = relationList;
    }

    public List<String> getGroupsList() {
        return groupsList;
    }

    public void setGroupsList(List<String> groupsList) {
        this.groupsList = groupsList;
    }

    /**
     * One phone entry: the number as text, plus its type as text, e.g. a type value of 2 stored as
     * "2".
     */
    public static class Phone {
        private String number;
        private String phoneType;

        public String getNumber() {
            return number;
        }

        public void setNumber(String number) {
            this.number = number;
        }

        public String getPhoneType() {
            return phoneType;
        }

        public void setPhoneType(String phoneType) {
            this.phoneType = phoneType;
        }
    }

    /**
     * One email entry; the address text and its type text are stored independently, and neither is
     * checked.
     */
    public static class Email {
        private String email;
        private String emailType;

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public String getEmailType() {
            return emailType;
        }

        public void setEmailType(String emailType) {
            this.emailType = emailType;
        }
    }

    /**
     * One instant-messaging entry: the handle text and its type text.
     */
    public static class IM {
        private String im;
        private String imType;

        public String getIm() {
            return im;
        }

        public void setIm(String im) {
            this.im = im;
        }

        public String getImType() {
            return imType;
        }

        public void setImType(String imType) {
            this.imType = imType;
        }
    }

    /**
     * One postal address entry, kept as a single text value with its type text rather than split
     * into parts.
     */
    public static class Address {
        private String address;
        private String addressType;

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public String getAddressType() {
            return addressType;
        }

        public void setAddressType(String addressType) {
            this.addressType = addressType;
        }
    }

    /**
     * One web entry: the URL text and its type text, with no URL parsing.
     */
    public static class Web {
        private String webUrl;
        private String webType;

        public String getWebUrl() {
            return webUrl;
        }

        public void setWebUrl(String webUrl) {
            this.webUrl = webUrl;
        }

        public String getWebType() {
            return webType;
        }

        public void setWebType(String webType) {
            this.webType = webType;
        }
    }

    /**
     * One event entry; startDate keeps whatever text the caller set, with no date parsing or
     * validation here.
     */
    public static class Event {
        private String startDate;
        private String eventType;

        public String getStartDate() {
            return startDate;
        }

        public void setStartDate(String startDate) {
            this.startDate = startDate;
        }

        public String getEventType() {
            return eventType;
        }

        public void setEventType(String eventType) {
            this.eventType = eventType;
        }
    }

    /**
     * One relation entry; its name is the related person's name and is separate from ContactInfo's
     * own name field.
     */
    public static class Relation {
        private String name;
        private String relationType;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getRelationType() {
            return relationType;
        }

        public void setRelationType(String relationType) {
            this.relationType = relationType;
        }
    }
}
