/*
 * Drives the transfer manager screen after a server quota of 50 lets ok.txt (10 bytes) through and
 * refuses big.txt (100 bytes), and after ok.txt is downloaded again. It checks the row states on
 * each tab and that clearing the download tab leaves the upload rows. It also checks that tapping
 * a failed row's progress bar retries it once the quota is raised, and that both pages keep their
 * fragment types after a clear. setUp clears the persisted upload and download records so earlier
 * tests leave no rows.
 */
package com.norlenia.ubackup.transferManage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.google.gson.Gson;
import com.norlenia.ubackup.R;
import com.norlenia.ubackup.bean.CloudFileInfo;
import com.norlenia.ubackup.download.downloadmanager.DownloadFileManager;
import com.norlenia.ubackup.modules.delivery.CloudFileManagerFragmentTest;
import com.norlenia.ubackup.service.DownloadManagerService;
import com.norlenia.ubackup.service.UploadManagerServiceTest;
import com.norlenia.ubackup.singleton.DataManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;

import host.Cloud;
import host.CloudRule;
import host.CloudServer;
import host.Device;
import host.Screen;
import host.Wait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TransferManagerActivityTest {
    static final String PHONE = CloudFileManagerFragmentTest.PHONE;
    @Rule
    public final CloudRule cloud = new CloudRule();

    @Before
    public void setUp() {
        Context app = RuntimeEnvironment.getApplication();
        UploadFileManager.getInstance(app).clearUploadData();
        DownloadFileManager.getInstance(app).clearDownloadData();
    }

    /** The entry the Cloud tab gets from the server for the file. */
    static CloudFileInfo info(CloudServer.CloudFile file) {
        // The Gson round trip turns the server's entry into a CloudFileInfo by matching JSON field
        // names, as a parsed server reply would be.
        return new Gson().fromJson(new Gson().toJson(file.entry()), CloudFileInfo.class);
    }

    /** The state the shown tab gives the file's row; null until the tab has drawn that row. */
    private static String state(ViewPager pager, String name) {
        // Before the fragment has created its view, getView is null; returning null keeps
        // Wait.until polling instead of throwing.
        View page = ((MyPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
        if (page == null || !Screen.shows(page, name)) {
            return null;
        }
        // The state is the text of the percent_text view in the row that contains the name.
        return ((android.widget.TextView) Screen.row(Screen.find(page, name)).findViewById(R.id.percent_text)).getText().toString();
    }

    @Test
    public void tabsShowEachFileRetryAFailedUploadAndStayWhatTheyAreAfterAClear() throws Exception {
        Cloud.logIn(cloud.server, PHONE, "abc123");
        cloud.server.setQuota(50);
        UploadManagerServiceTest.upload(UploadManagerServiceTest.file("ok.txt", 10), UploadManagerServiceTest.file("big.txt", 100));
        Wait.until(5000, () -> "上传成功1个，失败1个".equals(ShadowToast.getTextOfLatestToast()));
        // The one file on the server is the ok.txt that uploaded; it becomes the download list the
        // service reads.
        DataManager.getInstance().setDownloadFileList(Collections.singletonList(info(cloud.server.files(PHONE).get(0))));
        RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(), DownloadManagerService.class));
        Device.runStartedServices();

        // The extra asks for the download page, which is pager index 1.
        Activity transfer = Device.start(TransferManagerActivity.class.getName(),
                new Intent().putExtra("isDownloadFragment", true));
        ViewPager pager = transfer.findViewById(R.id.mVp);
        Wait.until(5000, () -> pager.getCurrentItem() == 1 && "已完成".equals(state(pager, "ok.txt")));
        Toolbar toolbar = transfer.findViewById(R.id.toolbar);
        // Clearing while on the download page must empty that page and leave the pager on index 1.
        toolbar.getMenu().performIdentifierAction(R.id.action_delete, 0);
        Wait.until(2000, () -> Device.texts(transfer).contains("无传输记录"));
        assertEquals(1, pager.getCurrentItem());

        // Both upload rows must still be there, so the download clear touched only download
        // records.
        pager.setCurrentItem(0);
        Wait.until(2000, () -> "重试".equals(state(pager, "big.txt")) && "已完成".equals(state(pager, "ok.txt")));
        cloud.server.setQuota(CloudServer.DEFAULT_QUOTA);
        // Raising the quota first is what lets this retry succeed; clicking the progress bar of
        // the failed row starts it.
        Screen.row(Screen.find(transfer, "big.txt")).findViewById(R.id.percent_progress_bar).performClick();
        Device.runStartedServices();
        Wait.until(5000, () -> "已完成".equals(state(pager, "big.txt")));
        // Two files: the first ok.txt and the retried big.txt.
        assertEquals(2, cloud.server.files(PHONE).size());

        // This clear runs on page 0, so it must empty the upload complete list checked below.
        toolbar.getMenu().performIdentifierAction(R.id.action_delete, 0);
        Wait.until(2000, () -> Device.texts(transfer).contains("无传输记录"));
        MyPagerAdapter pages = (MyPagerAdapter) pager.getAdapter();
        assertTrue(pages.getItem(0) instanceof UploadFragment);
        assertTrue(pages.getItem(1) instanceof DownloadFragment);
        assertTrue(UploadFileManager.getInstance(transfer).getUploadCompleteList().isEmpty());
    }
}
