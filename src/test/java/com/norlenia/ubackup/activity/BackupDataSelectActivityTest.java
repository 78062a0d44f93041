package com.norlenia.ubackup.activity;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.norlenia.ubackup.R;
import com.norlenia.ubackup.constance.BackupConst;
import com.norlenia.ubackup.modules.backup.BackupProgressActivity;
import com.norlenia.ubackup.singleton.DataManager;
import com.norlenia.ubackup.util.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

import host.Device;
import host.Screen;
import host.Wait;

import static com.norlenia.ubackup.activity.RecoverDataSelectActivityTest.myBackup;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackupDataSelectActivityTest {

    @Test
    @Config(qualifiers = "h800dp")
    public void oldSelectionScreenBacksUpWhatIsChecked() throws Exception {
        RecoverDataSelectActivityTest.phoneWithData();
        DataManager.getInstance().setActionType(BackupConst.ActionType.BACKUP);
        Activity select = Device.start(BackupDataSelectActivity.class.getName(), new Intent());
        Wait.until(5000, () -> Device.texts(select).contains("联系人") && Device.texts(select).contains("应用"));
        RecoverDataSelectActivityTest.checkGroup(select, "应用");
        Screen.tapRow(select, "联系人");
        Screen.find(select, "备份").performClick();
        Wait.until(5000, () -> shadowOf(select).peekNextStartedActivity() != null);

        Activity progress = Device.next(select);
        assertTrue(progress instanceof BackupProgressActivity);
        Wait.until(20000, () -> "完成".contentEquals(((TextView) progress.findViewById(R.id.status)).getText()));
        String config = FileUtil.readString(new File(myBackup(), "config.json").getPath());
        assertTrue(config, config.contains("\"/MyBackup/Notes.apk\"") && config.contains("\"/MyBackup/contact/contact.xml\""));
        assertTrue(new File(myBackup(), "Notes.apk").exists() && new File(myBackup(), "contact/contact.xml").exists());
    }
}
