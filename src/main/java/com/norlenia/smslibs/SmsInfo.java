/*
 * A mutable holder for one text message. Address, body and subject are text, date is a long, and
 * type and read are ints, each copied from a cursor row and written back out as XML text.
 */
package com.norlenia.smslibs;

/**
 * 一条短信的备份数据，对应 content://sms/ 的同名列。
 */
public class SmsInfo {
    private String address;
    /**
     * Holds the raw long value from the cursor; the backup writes it out with String.valueOf.
     */
    private long date;
    private int type;
    private String body;
    private String subject;
    private int read;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public int getRead() {
        return read;
    }

    public void setRead(int read) {
        this.read = read;
    }
}
