package com.norlenia.ubackup.modules.recover;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.norlenia.ubackup.R;
import com.norlenia.ubackup.activity.RecoverDataSelectActivityTest;
import com.norlenia.ubackup.bean.ApplicationBean;
import com.norlenia.ubackup.config.ConfigManager;
import com.norlenia.ubackup.constance.BackupConst;
import com.norlenia.ubackup.singleton.DataManager;
import com.norlenia.ubackup.util.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.Device;
import host.Wait;

import static com.norlenia.ubackup.activity.RecoverDataSelectActivityTest.myBackup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecoverProgressActivityTest {

    /** The progress screen, started for the items named, as the selection screen leaves them checked. */
    static Activity recoverFor(String... names) {
        DataManager data = DataManager.getInstance();
        data.setActionType(BackupConst.ActionType.RECOVER);
        data.setBackupTask(ConfigManager.packageBackupTask(myBackup().getPath()));
        data.setSystemRecoverApps(null);
        Context context = RuntimeEnvironment.getApplication();
        List<ApplicationBean> all = new ArrayList<>(data.getSystemRecoverApps(context));
        all.addAll(data.getUserRecoverApps(context));
        all.addAll(data.getFileRecoverApps(context));
        for (ApplicationBean bean : all) {
            bean.setCheck(Arrays.asList(names).contains(bean.getName()));
        }
        Wait.deviceFrames();
        Activity progress = Device.start(RecoverProgressActivity.class.getName(), new Intent());
        TextView status = progress.findViewById(R.id.status);
        Wait.until(20000, () -> !"取消".contentEquals(status.getText()));
        return progress;
    }

    @Test
    public void appsAloneRecoverAndContactsFailOnAnotherKeyOrADamagedFile() throws Exception {
        RecoverDataSelectActivityTest.phoneWithData();
        RecoverDataSelectActivityTest.backUp("联系人", "Notes", "笔记.txt").finish();
        new File(FileUtil.getRootFolder(), "笔记.txt").delete();

        // Only the app: the installer is offered it.
        Activity apps = recoverFor("Notes");
        assertTrue(Device.texts(apps).contains("恢复成功"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());

        // An APK missing from the backup is not offered.
        new File(myBackup(), "Notes.apk").delete();
        // Another key: the contacts fail, and the file after them is not restored.
        FileUtil.createFileByAES(FileUtil.getPwdFilePath(), BackupConst.PWD_TXT, "xyz789");
        Activity otherKey = recoverFor("联系人", "笔记.txt");
        assertTrue(DataManager.getInstance().getUserRecoverApps(RuntimeEnvironment.getApplication()).isEmpty());
        assertTrue(Device.texts(otherKey).toString(), Device.texts(otherKey).containsAll(Arrays.asList("恢复失败", "返回")));
        assertEquals(1, RecoverDataSelectActivityTest.contactsNamed("张三"));
        assertFalse(new File(FileUtil.getRootFolder(), "笔记.txt").exists());

        // The right key but a damaged file.
        FileUtil.createFileByAES(FileUtil.getPwdFilePath(), BackupConst.PWD_TXT, "abc123");
        try (RandomAccessFile contacts = new RandomAccessFile(new File(myBackup(), "contact/contact.xml"), "rw")) {
            contacts.setLength(contacts.length() - 5);
        }
        Activity damaged = recoverFor("联系人");
        assertTrue(Device.texts(damaged).contains("恢复失败"));
        assertEquals(1, RecoverDataSelectActivityTest.contactsNamed("张三"));
    }
}
