package com.torsatec.swtcon;

import android.app.Activity;
import android.content.Intent;

import com.norlenia.ubackup.R;
import com.norlenia.ubackup.modules.backup.BackupProgressActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import host.Device;
import host.Screen;
import host.Swtcon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ElinkDeviceUtilsTest {

    /** The service and the time of the last full refresh are kept statically across tests. */
    @Before
    public void forgetCachedService() {
        ReflectionHelpers.setStaticField(ElinkDeviceUtils.class, "mSwtcon", null);
        ReflectionHelpers.setStaticField(ElinkDeviceUtils.class, "currTime", 0L);
    }

    @Test
    public void pocketReaderScreensSetTheWaveformModes() throws Exception {
        ShadowBuild.setModel("PocketReader P2");
        Swtcon.install();
        Activity home = Device.launch();
        // The splash asks for a GC16 refresh first; the home screen ends on GC16, then GLD16.
        assertEquals("2/0", Swtcon.modes.get(0));
        assertTrue(Swtcon.modes.contains("5/1"));
        assertEquals(Arrays.asList("2/0", "5/1"), Swtcon.modes.subList(Swtcon.modes.size() - 2, Swtcon.modes.size()));

        home.findViewById(R.id.navigation_classify).performClick();
        ShadowLooper.idleMainLooper();
        Swtcon.modes.clear();
        Screen.tapRow(home, "内部存储");
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("5/1"), Swtcon.modes);

        Swtcon.modes.clear();
        ActivityController<BackupProgressActivity> progress =
                Robolectric.buildActivity(BackupProgressActivity.class, new Intent()).setup();
        assertEquals("1/1", Swtcon.modes.get(Swtcon.modes.size() - 1));
        Swtcon.modes.clear();
        // full refreshes less than 800 ms apart (wall clock) are dropped: the user stays a moment
        Thread.sleep(800);
        progress.pause();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(Arrays.asList("5/1", "2/0", "5/1"), new ArrayList<>(Swtcon.modes));
    }

    @Test
    public void aPocketReaderWhoseControlServiceIsNotUpYetStillStarts() {
        ShadowBuild.setModel("PocketReader P2");
        ShadowServiceManager.setServiceAvailability("SwtconControl", false);
        Swtcon.modes.clear();
        // The splash, the home screen and a progress screen each ask for a mode; none may crash.
        Device.launch();
        Robolectric.buildActivity(BackupProgressActivity.class, new Intent()).setup().pause();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(Swtcon.modes.isEmpty());
    }

    @Test
    public void otherPhonesSendNothing() {
        Swtcon.install();
        Device.launch();
        assertTrue(Swtcon.modes.isEmpty());
    }
}
