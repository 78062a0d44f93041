/*
 * Extends BroadcastReceiver with an empty onReceive, so each delivered intent is dropped without
 * side effects.
 */
package com.norlenia.ubackup.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 本类只会收到广播，没什么操作
 */
public class MmsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

    }
}
