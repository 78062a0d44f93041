/*
 * A single Robolectric test taps each of the four home-screen buttons on MainActivity and reads
 * which activity each tap started. It also checks that the backup and recover buttons record their
 * action type in the DataManager singleton before the next screen opens.
 */
package com.norlenia.ubackup.activity;

import android.app.Activity;
import android.content.Intent;

import com.norlenia.ubackup.R;
import com.norlenia.ubackup.constance.BackupConst;
import com.norlenia.ubackup.modules.backup.BackupDataSelectActivity;
import com.norlenia.ubackup.modules.delivery.DeliveryActivity;
import com.norlenia.ubackup.modules.recover.RecoverSourceActivity;
import com.norlenia.ubackup.modules.set.SetActivity;
import com.norlenia.ubackup.singleton.DataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Device;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Clicks the view with the given id and returns the class name of the activity it started.
     */
    private static String opened(Activity main, int button) {
        main.findViewById(button).performClick();
        // getNextStartedActivity removes the intent it returns, so each call sees only the start
        // caused by its own click.
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void oldHomeOpensBackupRecoverFilesAndSettings() {
        Device.grantPermissions();
        Activity main = Device.start(MainActivity.class.getName(), new Intent());
        assertEquals(BackupDataSelectActivity.class.getName(), opened(main, R.id.backup));
        // The backup tap must leave BACKUP in the shared DataManager, and the recover tap below
        // must replace it with RECOVER.
        assertEquals(BackupConst.ActionType.BACKUP, DataManager.getInstance().getActionType());
        assertEquals(RecoverSourceActivity.class.getName(), opened(main, R.id.recover));
        assertEquals(BackupConst.ActionType.RECOVER, DataManager.getInstance().getActionType());
        assertEquals(DeliveryActivity.class.getName(), opened(main, R.id.delivery));
        assertEquals(SetActivity.class.getName(), opened(main, R.id.setTv));
    }
}
