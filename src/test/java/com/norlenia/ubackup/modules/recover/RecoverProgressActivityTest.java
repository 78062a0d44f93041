/*
 * Restores chosen items from a cloud backup and checks what the progress screen reports.
 * recoverFor walks the list, selection and progress screens as a user would. It returns once the
 * status no longer reads "取消". The single test calls it three times on one backup. First the app
 * alone succeeds and offers the installer. Then contacts and a file under a different key fail,
 * and the file stays unrestored. Last, contacts from a truncated contact.xml also fail. Each round
 * works on the state left by the one before it, so their order matters.
 */
package com.norlenia.ubackup.modules.recover;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norlenia.ubackup.R;
import com.norlenia.ubackup.activity.RecoverDataSelectActivityTest;
import com.norlenia.ubackup.activity.RecoverFileListActivity;
import com.norlenia.ubackup.bean.ApplicationBean;
import com.norlenia.ubackup.constance.BackupConst;
import com.norlenia.ubackup.singleton.DataManager;
import com.norlenia.ubackup.util.FileUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import host.CloudRule;
import host.Device;
import host.Screen;
import host.Wait;

import static com.norlenia.ubackup.activity.RecoverDataSelectActivityTest.myBackup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecoverProgressActivityTest {
    @Rule
    public CloudRule cloud = new CloudRule();

    /**
     * The progress screen for the items named, reached as the user does: the backup set tapped in
     * the list of sets, only those items ticked on the selection screen, then 恢复.
     */
    static Activity recoverFor(String... names) {
        // MyBackup is expected as the first row, which performItemClick(null, 0, 0) taps.
        Activity list = Device.start(RecoverFileListActivity.class.getName(), new Intent());
        Wait.until(5000, () -> Device.texts(list).contains("MyBackup"));
        ((ListView) list.findViewById(R.id.recover_file_list_view)).performItemClick(null, 0, 0);
        Activity select = Device.next(list);
        list.finish();
        Wait.until(5000, () -> select.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        // Lets posted main-thread work run after the progress bar hides, before any row is tapped.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // Each of these group headers that is shown gets tapped before its items are looked up by
        // name.
        for (String group : new String[]{"应用", "超级同步目录 全部文件"}) {
            if (Screen.shows(select.getWindow().getDecorView(), group)) {
                Screen.row(Screen.find(select, group)).performClick();
            }
        }
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        DataManager data = DataManager.getInstance();
        // Gathers the system, user and file recover items from DataManager to learn each row's
        // name and tick.
        List<ApplicationBean> all = new ArrayList<>(data.getSystemRecoverApps(select));
        all.addAll(data.getUserRecoverApps(select));
        all.addAll(data.getFileRecoverApps(select));
        // All unticked first, then the items named ticked, so that the screen hears of a tick.
        for (ApplicationBean bean : all) {
            if (bean.isCheck()) {
                Screen.row(Screen.find(select, bean.getName())).performClick();
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            }
        }
        for (ApplicationBean bean : all) {
            // A name that matches no bean is simply skipped, with no error.
            if (Arrays.asList(names).contains(bean.getName())) {
                Screen.row(Screen.find(select, bean.getName())).performClick();
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            }
        }
        Wait.deviceFrames();
        Screen.find(select, "恢复").performClick();
        Activity progress = Device.next(select);
        TextView status = progress.findViewById(R.id.status);
        // Any status other than "取消" ends the wait; the caller checks the result texts.
        Wait.until(20000, () -> !"取消".contentEquals(status.getText()));
        return progress;
    }

    @Test
    @Config(qualifiers = "h800dp")
    public void appsAloneRecoverAndContactsFailOnAnotherKeyOrADamagedFile() throws Exception {
        RecoverDataSelectActivityTest.phoneWithData();
        // Backs up contacts, the Notes app and 笔记.txt to the cloud, then deletes the local file so
        // that a restore of it would show.
        RecoverDataSelectActivityTest.backUp(cloud.server, "联系人", "Notes", "笔记.txt").finish();
        new File(FileUtil.getRootFolder(), "笔记.txt").delete();

        // Only the app: the installer is offered it.
        Activity apps = recoverFor("Notes");
        assertTrue(Device.texts(apps).contains("恢复成功"));
        // The installer offer is an ACTION_VIEW activity started from the application.
        assertEquals(Intent.ACTION_VIEW, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());

        // An APK missing from the backup is not offered.
        new File(myBackup(), "Notes.apk").delete();
        // Another key: the contacts fail, and the file after them is not restored.
        FileUtil.createFileByAES(FileUtil.getPwdFilePath(), BackupConst.PWD_TXT, "xyz789");
        Activity otherKey = recoverFor("联系人", "笔记.txt");
        assertTrue(DataManager.getInstance().getUserRecoverApps(RuntimeEnvironment.getApplication()).isEmpty());
        assertTrue(Device.texts(otherKey).toString(), Device.texts(otherKey).containsAll(Arrays.asList("恢复失败", "返回")));
        // contactsNamed still counting 1 shows that the failed restore added no second 张三.
        assertEquals(1, RecoverDataSelectActivityTest.contactsNamed("张三"));
        assertFalse(new File(FileUtil.getRootFolder(), "笔记.txt").exists());

        // The right key but a damaged file.
        FileUtil.createFileByAES(FileUtil.getPwdFilePath(), BackupConst.PWD_TXT, "abc123");
        // Cutting five bytes off contact.xml damages it while the key is right again.
        try (RandomAccessFile contacts = new RandomAccessFile(new File(myBackup(), "contact/contact.xml"), "rw")) {
            contacts.setLength(contacts.length() - 5);
        }
        Activity damaged = recoverFor("联系人");
        assertTrue(Device.texts(damaged).contains("恢复失败"));
        // Still one such contact: the damaged file added none.
        assertEquals(1, RecoverDataSelectActivityTest.contactsNamed("张三"));
    }
}
