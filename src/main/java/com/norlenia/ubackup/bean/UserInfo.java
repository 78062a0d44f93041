/*
 * Read-only record of the logged-in user: id, user name, nickname, avatar string and info, the
 * session token. SmsBean extends it to carry the same fields.
 */
package com.norlenia.ubackup.bean;

/**
 * 登录用户信息, info 为会话令牌 (sessionId)
 */
public class UserInfo {
    private String id;
    private String info;
    private String userName;
    private String nickName;
    private String headImg;

    public String getId() {
        return id;
    }

    public String getInfo() {
        return info;
    }

    public String getUserName() {
        return userName;
    }

    public String getNickName() {
        return nickName;
    }

    public String getHeadImg() {
        return headImg;
    }
}
