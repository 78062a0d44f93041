/*
 * Tests uploads to the cloud server held by CloudRule, from a file chosen on the main screen
 * through to the server and the Cloud tab. They also cover the refusals: logged out, a file of 100
 * MiB or more, a low quota the app measured, and the server's own quota rejection. The static file
 * and upload helpers are shared with TransferManagerActivityTest. setUp clears the upload
 * manager's records first, so entries from one test cannot show up in the next.
 */
package com.norlenia.ubackup.service;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.support.design.widget.BottomNavigationView;

import com.norlenia.ubackup.R;
import com.norlenia.ubackup.modules.delivery.CloudFileManagerFragmentTest;
import com.norlenia.ubackup.modules.logincloud.LoginCloudActivity;
import com.norlenia.ubackup.transferManage.UploadFileManager;
import com.norlenia.ubackup.util.SharedPreferencesHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.Cloud;
import host.CloudRule;
import host.Device;
import host.Screen;
import host.Storage;
import host.Wait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UploadManagerServiceTest {
    /**
     * The same number as the Cloud tab test, so the login and the server's file list refer to one
     * account.
     */
    static final String PHONE = CloudFileManagerFragmentTest.PHONE;
    @Rule
    public final CloudRule cloud = new CloudRule();

    @Before
    public void setUp() {
        UploadFileManager.getInstance(RuntimeEnvironment.getApplication()).clearUploadData();
    }

    /**
     * Writes bytes zero bytes under internal storage, creating missing folders first;
     * TransferManagerActivityTest relies on these exact sizes against the server quota.
     */
    public static File file(String path, int bytes) throws Exception {
        File file = new File(Storage.internal(), path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
        return file;
    }

    /** Queues the files as the browsers do and runs the service. */
    public static void upload(File... files) {
        Application app = RuntimeEnvironment.getApplication();
        // The service reads the queue when it handles its start command, so the files must be
        // queued before the service is built.
        UploadFileManager.getInstance(app).addShouldUploadFiles(Arrays.asList(files));
        Robolectric.buildService(UploadManagerService.class).create().startCommand(0, 1);
    }

    @Test
    public void fileChosenInTheRecentTabReachesTheServerAndShowsInTheCloudTab() throws Exception {
        Cloud.logIn(cloud.server, PHONE, "abc123");
        file("Books/novel.txt", 3000);
        List<Integer> progress = new ArrayList<>();
        // Records every value written to the file's progress key in the "ubackup" preferences, in
        // the order written.
        SharedPreferences.OnSharedPreferenceChangeListener listener = (prefs, key) -> {
            if ("novel.txt_upload".equals(key)) {
                progress.add(prefs.getInt(key, 0));
            }
        };
        RuntimeEnvironment.getApplication().getSharedPreferences("ubackup", 0).registerOnSharedPreferenceChangeListener(listener);
        Activity main = Device.launch();
        Wait.until(10000, () -> Device.texts(main).contains("novel.txt"));
        // Selecting the row and then switching the bottom bar to the upload item queues the file,
        // and the service still has to be run.
        Screen.pressRow(main, "novel.txt");
        ((BottomNavigationView) main.findViewById(R.id.navigation_seletor_view)).setSelectedItemId(R.id.menu_upload);
        Device.runStartedServices();
        Wait.until(5000, () -> cloud.server.files(PHONE).size() == 1);
        assertEquals("novel.txt", cloud.server.files(PHONE).get(0).fileName);
        // All 3000 bytes must arrive, not just a file entry with the right name.
        assertEquals(3000, cloud.server.files(PHONE).get(0).blob.length());
        Wait.until(1000, () -> progress.contains(100));
        // Exactly three writes in this order: 0 at the start, 99 before completion and 100 at the
        // end, with no other intermediate values.
        assertEquals(Arrays.asList(0, 99, 100), progress);
        // (the preferences hold listeners weakly: this keeps it reachable until here)
        RuntimeEnvironment.getApplication().getSharedPreferences("ubackup", 0).unregisterOnSharedPreferenceChangeListener(listener);

        CloudFileManagerFragmentTest.openCloudTab(main);
        Wait.until(5000, () -> CloudFileManagerFragmentTest.names(main).contains("novel.txt"));
    }

    @Test
    public void refusesToUploadWhenLoggedOutOver100MbOrOverTheQuota() throws Exception {
        // With no login, the upload must open LoginCloudActivity; getNextStartedActivity returns
        // the intent Robolectric recorded for it.
        File small = file("a.txt", 100);
        upload(small);
        assertEquals(LoginCloudActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        Cloud.logIn(cloud.server, PHONE, "abc123");
        File big = new File(Storage.internal(), "big.zip");
        try (RandomAccessFile out = new RandomAccessFile(big, "rw")) {
            // setLength gives 100 × 1024 × 1024 = 104,857,600 bytes without writing them; a file
            // of exactly that size is already refused.
            out.setLength(100L * 1024 * 1024);
        }
        // The toast appears even though the batch also holds the small file.
        upload(small, big);
        assertEquals("不支持100M以上文件上传", ShadowToast.getTextOfLatestToast());

        // the quota the app last measured
        SharedPreferencesHelper.setSharedString("total_data", "1000");
        // Used 900 of a total 1000, the app must refuse the 100-byte file itself, and the server
        // receives nothing.
        SharedPreferencesHelper.setSharedString("user_data", "900");
        upload(small);
        assertEquals("云盘存储空间不足", ShadowToast.getTextOfLatestToast());
        assertTrue(cloud.server.files(PHONE).isEmpty());

        // the server's own refusal when the app has not measured: the file is marked to retry
        SharedPreferencesHelper.setSharedString("total_data", null);
        // With the total removed the app does not refuse the file, so the 100-byte file reaches
        // the server, which rejects it against a quota of 50.
        cloud.server.setQuota(50);
        upload(small);
        Wait.until(5000, () -> "上传成功0个，失败1个".equals(ShadowToast.getTextOfLatestToast()));
        // -1 is what the progress key must hold; the 0 default would mean nothing was written for
        // the file.
        assertEquals(-1, SharedPreferencesHelper.getSharedInt("a.txt_upload", 0));
        assertTrue(cloud.server.files(PHONE).isEmpty());
    }
}
