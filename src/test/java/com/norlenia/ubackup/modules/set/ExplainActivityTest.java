/*
 * Checks that the explanation screen opens from the Mine tab of the launched app and that its back
 * control finishes it.
 */
package com.norlenia.ubackup.modules.set;

import android.app.Activity;
import android.support.design.widget.BottomNavigationView;

import com.norlenia.ubackup.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import host.Device;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ExplainActivityTest {

    @Test
    public void opensFromTheMineTabAndGoesBack() {
        Activity main = Device.launch();
        ((BottomNavigationView) main.findViewById(R.id.navigation_bottom_view)).setSelectedItemId(R.id.navigation_mine);
        // Idling the main looper lets the tab switch and layout complete, so layout_explain exists
        // before it is clicked.
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.layout_explain).performClick();
        Activity explain = Device.next(main);
        assertTrue(explain instanceof ExplainActivity);
        explain.findViewById(R.id.rl_back).performClick();
        assertTrue(explain.isFinishing());
    }
}
