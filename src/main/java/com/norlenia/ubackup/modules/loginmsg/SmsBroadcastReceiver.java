/*
 * Joins the bodies of all parts of an incoming SMS, in the order the intent lists them, into one
 * string. It hands that string to the listener set through setOnReceivedMessageListener, on the
 * thread onReceive runs on. A listener must be set before any message arrives.
 */
package com.norlenia.ubackup.modules.loginmsg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

/**
 * 收到短信时把各段内容拼成全文交给监听者, 用于自动填写验证码
 */
public class SmsBroadcastReceiver extends BroadcastReceiver {
    private MessageListener mMessageListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        StringBuilder body = new StringBuilder();
        for (SmsMessage message : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
            body.append(message.getMessageBody());
        }
        mMessageListener.OnReceived(body.toString());
    }

    public void setOnReceivedMessageListener(MessageListener messageListener) {
        mMessageListener = messageListener;
    }

    public interface MessageListener {
        void OnReceived(String message);
    }
}
