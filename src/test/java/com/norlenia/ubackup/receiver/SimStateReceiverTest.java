/*
 * Sends four SIM_STATE_CHANGED broadcasts carrying an "ss" extra and checks which states the
 * receiver reports, through the log lines it writes under tag "111". Nothing is registered in the
 * test, so the broadcasts reach the receiver declared in the manifest. Four states yield three
 * expected log entries in the listed order, so one sent state logs nothing.
 */
package com.norlenia.ubackup.receiver;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SimStateReceiverTest {

    @Test
    public void simStateBroadcastsReachTheDeclaredReceiver() {
        Context context = RuntimeEnvironment.getApplication();
        for (String state : new String[]{"ABSENT", "IMSI", "PIN", "LOADED"}) {
            context.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED").putExtra("ss", state));
        }
        // Broadcasts are delivered on the main looper, so it is idled before the log is read.
        ShadowLooper.idleMainLooper();
        List<String> states = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("111")) {
            if (item.msg.startsWith("setSimInfoByChange: ")) {
                // Keeps only the text after the prefix, the state name the receiver logged.
                states.add(item.msg.substring("setSimInfoByChange: ".length()));
            }
        }
        assertEquals(Arrays.asList("卡拔出状态", "卡正常状态", "卡被锁状态"), states);
    }
}
