/*
 * Receives broadcasts and, for the SIM state change action, logs which group the reported card
 * state falls into: removed, ready, or locked or not ready. Nothing beyond logging happens for any
 * state.
 */
package com.norlenia.ubackup.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norlenia.ubackup.application.BaseApplication;
import com.norlenia.utillib.LogUtil;

public class SimStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        LogUtil.e("111", "onReceive: " + intent.getAction());
        String action = intent.getAction();
        // Any other action is only logged above and otherwise ignored.
        if ("android.intent.action.SIM_STATE_CHANGED".equals(action)) {
            LogUtil.d("111", "###############start");
            setSimInfoByChange(context, intent);
        }

    }

    private void setSimInfoByChange(Context context, Intent intent) {
        // Reads the state as a string extra and compares it with fixed names. LOCKED, NOT_READY,
        // PIN and PUK all fall into the same locked branch.
        String stateExtra = intent.getStringExtra("ss");
        // A missing extra, or a value outside the listed names, logs nothing.
        if (null != stateExtra) {
            if (stateExtra.equals("ABSENT")) {
                //卡拔出状态
                LogUtil.e("111","setSimInfoByChange: 卡拔出状态");
            } else if (stateExtra.equals("IMSI")) {
                //卡正常状态
                LogUtil.e("111","setSimInfoByChange: 卡正常状态");
            } else if (stateExtra.equals("LOCKED") ||
                    stateExtra.equals("NOT_READY")
                    || stateExtra.equals("PIN")
                    || stateExtra.equals("PUK")) {
                //卡被锁状态
                LogUtil.e("111","setSimInfoByChange: 卡被锁状态");
            }
        }
    }

    private void killProcess() {
        BaseApplication.exit();
    }
}
