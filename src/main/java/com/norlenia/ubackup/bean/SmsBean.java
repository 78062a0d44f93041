package com.norlenia.ubackup.bean;

/**
 * 短信接口返回数据, 短信登录时带回登录用户信息
 */
public class SmsBean extends UserInfo {
}
