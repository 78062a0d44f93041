/*
 * Builds intents that carry user login, profile update, loading state and download status data,
 * and broadcasts them through the given context. Each method does nothing when the context is
 * null. The action strings and extra keys are the contract that receivers rely on.
 */
package com.norlenia.ubackup.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * 功能描述 ：广播发送管理类
 */
public class SendBroadcastManager {

    public static final String BROADCAST_ACTION_POCKETREADER_LOGIN = "com.norlenia.ubackup_pocketreader_login";
    public static final String BROADCAST_ACTION_POCKETREADER_UPDATE = "com.norlenia.ubackup_pocketreader_update";
    public static final String BROADCAST_ACTION_POCKETREADER_LOADING_STATE = "com.yuewen.cooperate.ekreader.loading.state";

    //发送广播，通知登录用户的信息
    public static void sendUserInfoToSystem(Context mContext,String mInfo,String mUserName,String mNickName,String mHeadImgPath,String mHeadImgUrl) {
        // Every argument is sent as a string extra without checks, so null arguments reach the
        // receiver as null values.
        if(mContext != null) {
            Intent mIntent = new Intent(BROADCAST_ACTION_POCKETREADER_LOGIN);
            mIntent.putExtra("mInfo",mInfo);
            mIntent.putExtra("mUserName",mUserName);
            mIntent.putExtra("mNickName",mNickName);
            mIntent.putExtra("mHeadImgPath",mHeadImgPath);
            mIntent.putExtra("mHeadImgUrl",mHeadImgUrl);
            mContext.sendBroadcast(mIntent);
        }
    }

    /**
     * Sends only the nickname and head-image path, under the same keys the login broadcast uses.
     */
    public static void sendUpdateUserInfoToSystem(Context mContext,String mNickName,String mHeadImgPath) {
        if(mContext != null) {
            Intent mIntent = new Intent(BROADCAST_ACTION_POCKETREADER_UPDATE);
            mIntent.putExtra("mNickName",mNickName);
            mIntent.putExtra("mHeadImgPath",mHeadImgPath);
            mContext.sendBroadcast(mIntent);
        }
    }

    /**
     * Both extras are fixed to true, so this broadcast can only signal the loading state as on.
     */
    public static void showUpdateToStatusBar(Context mContext) {
        if(mContext != null) {
            Intent mIntent = new Intent(BROADCAST_ACTION_POCKETREADER_LOADING_STATE);
            mIntent.putExtra("state",true);
            mIntent.putExtra("isFromPocketAssistant",true);
            mContext.sendBroadcast(mIntent);
        }
    }

    /**
     * 功能描述：发送广播，打开Setting设置里边的调试模式开关
     */
    public static void openSettingDebug(Context context) {
        if(context != null) {
            Intent intent = new Intent();
            intent.setAction("com.feiyue.pocketreader.debugmode");
            // The explicit component delivers the broadcast to that settings receiver alone, not
            // to every app registered for the action.
            intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.SecretCodeReceiver")) ;
            context.sendBroadcast(intent);
        }
    }

    public static void sendDownloadStatus(Context mContext,String mPath,boolean mIsSuccessful) {
        if(mContext != null) {
            // Receivers read the file path under filePath and the outcome under success.
            Intent mIntent = new Intent("send_download_file_status");
            mIntent.putExtra("filePath",mPath);
            mIntent.putExtra("success",mIsSuccessful);
            mContext.sendBroadcast(mIntent);
        }
    }
}
