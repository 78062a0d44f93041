/*
 * Holds a phone number and password as two public strings.
 */
package com.norlenia.ubackup.bean;

public class RegisterInfo {

    /**
     * 手机号码
     */
    public String phone;

    /**
     * 密码
     */
    public String password;

}
