/*
 * Broadcast receiver whose onReceive is empty, so any broadcast delivered to it has no effect.
 */
package com.norlenia.ubackup.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SmsReceivers extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }


}
