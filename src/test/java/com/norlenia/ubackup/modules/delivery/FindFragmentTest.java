/*
 * Checks the find page. After FindFragment replaces the current fragment, the banner's ViewPager
 * must move forward one item once the main looper's clock advances five seconds. Then each of the
 * four link layouts must start an activity. The test starts that activity from the recorded intent
 * and requires it to show the expected title.
 */
package com.norlenia.ubackup.modules.delivery;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.norlenia.ubackup.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import host.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FindFragmentTest {

    @Test
    public void findPageRollsItsBannerAndOpensItsFourLinks() {
        DeliveryActivity main = (DeliveryActivity) Device.launch();
        main.replaceFragment(new FindFragment());
        // Runs the pending fragment transaction so find_banner exists before it is looked up.
        ShadowLooper.idleMainLooper();
        // The ViewPager is taken as the first child of the find_banner container.
        ViewPager banner = (ViewPager) ((ViewGroup) main.findViewById(R.id.find_banner)).getChildAt(0);
        int shown = banner.getCurrentItem();
        // Advancing the paused looper's clock by 5 s runs any timed banner scroll due in that
        // span. Exactly one step is expected, for example item 0 becomes item 1.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(shown + 1, banner.getCurrentItem());

        int[] links = {R.id.appStoreLayout, R.id.phoneRechargeLayout, R.id.myBookcityLayout, R.id.integralLayout};
        String[] titles = {"应用商店", "话费充值", "我的书城", "我的积分"};
        for (int i = 0; i < links.length; i++) {
            main.findViewById(links[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass reads the intent
            // its own click produced.
            Intent next = shadowOf(main).getNextStartedActivity();
            Activity page = Device.start(next.getComponent().getClassName(), next);
            assertTrue(titles[i], Device.texts(page).contains(titles[i]));
        }
    }
}
