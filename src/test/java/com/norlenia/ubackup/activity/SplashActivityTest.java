/*
 * A single launch test checks that starting the app ends on DeliveryActivity showing the tab bar
 * with its four tabs.
 */
package com.norlenia.ubackup.activity;

import android.app.Activity;

import com.norlenia.ubackup.modules.delivery.DeliveryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Device;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void launchReachesDeliveryWithItsFourTabs() {
        Activity shown = Device.launch();
        assertTrue(shown instanceof DeliveryActivity);
        assertTrue(Device.texts(shown).contains("[tabs] 最近 分类 云盘 我的"));
    }
}
