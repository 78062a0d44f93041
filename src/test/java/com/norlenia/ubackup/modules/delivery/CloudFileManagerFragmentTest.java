/*
 * Tests of the Cloud tab against the fake server: the login prompt, listing, sorting, details,
 * delete, refresh, an expired session, downloads and a sort by type. upload puts files on the
 * server through the app's own upload call, so the tab lists them as it would any stored file.
 * openCloudTab and names let the tests reach the tab and read its rows. The sort choice lives in
 * static fields of CloudFileManagerFragment, so the test that changes it puts it back.
 */
package com.norlenia.ubackup.modules.delivery;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlenia.ubackup.R;
import com.norlenia.ubackup.http.NetworkRequest;
import com.norlenia.ubackup.modules.logincloud.LoginCloudActivity;
import com.norlenia.ubackup.util.DateTimeUtil;
import com.norlenia.ubackup.util.FileUtil;
import com.norlenia.ubackup.util.SharedPreferencesHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.Cloud;
import host.CloudRule;
import host.CloudServer;
import host.Device;
import host.Screen;
import host.Storage;
import host.Wait;
import io.reactivex.observers.TestObserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CloudFileManagerFragmentTest {
    /**
     * The account that every test logs in as and whose server files are checked.
     */
    public static final String PHONE = "13800138000";
    @Rule
    public final CloudRule cloud = new CloudRule();

    /** A file of the given text put on the server through the app's own upload call. */
    public static void upload(CloudServer server, String name, String text) throws Exception {
        // The local file is written under internal storage first, because the upload call takes a
        // path and a length.
        File file = new File(Storage.internal(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
        // The count taken before the upload is what tells the wait that this upload has landed.
        int before = server.files(PHONE).size();
        // Uses the session id stored by the login; the TestObserver takes the result so no handler
        // is needed.
        NetworkRequest.uploadFile(null, file.getPath(), SharedPreferencesHelper.getSharedString("sessionId"),
                file.length(), 1, 0, new TestObserver<>());
        Wait.until(5000, () -> server.files(PHONE).size() == before + 1);
    }

    /** Opens the Cloud tab of the main screen and returns its fragment. */
    public static CloudFileManagerFragment openCloudTab(Activity main) {
        ((BottomNavigationView) main.findViewById(R.id.navigation_bottom_view)).setSelectedItemId(R.id.navigation_cloud_disk);
        Wait.until(1000, () -> main.findViewById(R.id.rv_file) != null);
        return (CloudFileManagerFragment) ((DeliveryActivity) main).getFragment();
    }

    /** The file names the Cloud tab shows, top to bottom. */
    public static List<String> names(Activity main) {
        // Only the rows the RecyclerView has laid out are read, in display order.
        RecyclerView list = main.findViewById(R.id.rv_file);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_file_name)).getText().toString());
        }
        return names;
    }

    @Test
    public void cloudTabOffersLoginListsSortsShowsDetailsDeletesRefreshesAndSendsAnExpiredSessionToLogin() throws Exception {
        Activity main = Device.launch();
        CloudFileManagerFragment tab = openCloudTab(main);
        // Before login, the tab shows the prompt to log in.
        Wait.until(5000, () -> Device.texts(main).contains("点击跳转登录"));
        main.findViewById(R.id.layout_tips).performClick();
        assertEquals(LoginCloudActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        Cloud.logIn(cloud.server, PHONE, "abc123");
        upload(cloud.server, "b.txt", "bb");
        upload(cloud.server, "a.txt", "a");
        upload(cloud.server, "c.txt", "ccc");
        // Calls the refresh listener directly instead of simulating a pull gesture.
        tab.mRefreshListener.onRefresh();
        Wait.until(5000, () -> names(main).size() == 3);
        // Index 1 is a.txt, because the server keeps the files in upload order: b, a, c.
        CloudServer.CloudFile a = cloud.server.files(PHONE).get(1);
        View row = Screen.row(Screen.find(main, "a.txt"));
        // A one-byte file is shown as "1B", and its time is the server's createTime formatted by
        // DateTimeUtil.stampToDate.
        assertEquals("1B", ((TextView) row.findViewById(R.id.tv_file_size)).getText().toString());
        assertEquals(DateTimeUtil.stampToDate(a.createTime), ((TextView) row.findViewById(R.id.tv_file_last_time)).getText().toString());
        assertNotNull(((ImageView) row.findViewById(R.id.iv_file_img)).getDrawable());

        // sort by name, down then up
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_sort, 0);
        Dialog sort = ShadowDialog.getLatestDialog();
        sort.findViewById(R.id.radio_name).performClick();
        sort.findViewById(R.id.tv_down).performClick();
        // Sorting by name descending gives c, b, a.
        Wait.until(1000, () -> names(main).equals(Arrays.asList("c.txt", "b.txt", "a.txt")));
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_sort, 0);
        // Only the direction is changed here; the name choice from the last sort is kept.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_up).performClick();
        Wait.until(1000, () -> names(main).equals(Arrays.asList("a.txt", "b.txt", "c.txt")));

        // details, then delete of the long-pressed file
        BottomNavigationView bar = main.findViewById(R.id.navigation_seletor_view);
        Screen.pressRow(main, "a.txt");
        // On the selection bar, item 3 opens details for the selected file and item 2 deletes it
        // after confirmation.
        bar.setSelectedItemId(3);
        TextView details = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(details.getText().toString().startsWith("名称：a.txt\n大小：1B"));
        Screen.pressRow(main, "b.txt");
        bar.setSelectedItemId(2);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_sure).performClick();
        Wait.until(5000, () -> names(main).equals(Arrays.asList("a.txt", "c.txt")));
        // The delete also removes the file from the server.
        assertEquals(2, cloud.server.files(PHONE).size());

        // an expired session: the tab asks to log in again
        cloud.server.expireSessions();
        tab.mRefreshListener.onRefresh();
        Wait.until(5000, () -> Device.texts(main).contains("点击跳转登录"));
        // The expired session clears the stored session id to an empty string.
        assertEquals("", SharedPreferencesHelper.getSharedString("sessionId"));
        main.findViewById(R.id.layout_tips).performClick();
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginCloudActivity.class.getName(), login.getComponent().getClassName());
    }

    @Test
    public void downloadsTheChosenFilesAndPreviewsAnotherAfterDownloadingIt() throws Exception {
        Cloud.logIn(cloud.server, PHONE, "abc123");
        upload(cloud.server, "song.mp3", "la la la");
        upload(cloud.server, "notes.txt", "hello cloud");
        upload(cloud.server, "empty.txt", "");
        Activity main = Device.launch();
        openCloudTab(main);
        Wait.until(5000, () -> names(main).size() == 3);

        // an empty file is refused, the other one chosen with it still comes down
        Screen.pressRow(main, "empty.txt");
        Screen.tapRow(main, "notes.txt");
        ((BottomNavigationView) main.findViewById(R.id.navigation_seletor_view)).setSelectedItemId(1);
        Device.runStartedServices();
        // The toast counts one success and one failure: the empty file is refused.
        Wait.until(5000, () -> "下载成功1个，失败1个".equals(ShadowToast.getTextOfLatestToast()));
        // The download folder comes from FileUtil.getDownloadPath, based on the file name.
        File notes = new File(FileUtil.getDownloadPath(new File("notes.txt")), "notes.txt");
        assertEquals("hello cloud", new String(Files.readAllBytes(notes.toPath()), "UTF-8"));
        // Download progress is stored under "<id>_download": 100 for notes.txt (server index 1)
        // and -2 for the refused empty file (index 0).
        assertEquals(100, SharedPreferencesHelper.getSharedInt(cloud.server.files(PHONE).get(1).id + "_download", 0));
        assertEquals(-2, SharedPreferencesHelper.getSharedInt(cloud.server.files(PHONE).get(0).id + "_download", 0));

        // With no selection, a tap on a file downloads it and then opens it.
        Screen.tapRow(main, "song.mp3");
        Device.runStartedServices();
        Intent[] view = new Intent[1];
        // The array slot holds the intent caught inside the polling lambda.
        Wait.until(5000, () -> (view[0] = shadowOf(main).getNextStartedActivity()) != null);
        File song = new File(FileUtil.getDownloadPath(new File("song.mp3")), "song.mp3");
        assertEquals(Intent.ACTION_VIEW, view[0].getAction());
        assertEquals(song.getPath(), view[0].getData().getPath());
        assertEquals("la la la", new String(Files.readAllBytes(song.toPath()), "UTF-8"));
    }

    @Test
    public void sortingByTypeTakesANameShorterThanThreeCharacters() throws Exception {
        Cloud.logIn(cloud.server, PHONE, "abc123");
        upload(cloud.server, "c.txt", "ccc");
        // "ab" has no extension and is shorter than three characters, the case this test covers.
        upload(cloud.server, "ab", "a");
        Activity main = Device.launch();
        openCloudTab(main);
        Wait.until(5000, () -> names(main).size() == 2);
        try {
            ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_sort, 0);
            Dialog sort = ShadowDialog.getLatestDialog();
            sort.findViewById(R.id.radio_type).performClick();
            sort.findViewById(R.id.tv_up).performClick();
            // With the type sort ascending, "ab" comes before "c.txt".
            Wait.until(1000, () -> names(main).equals(Arrays.asList("ab", "c.txt")));
        } finally {
            // the sort choice is static; later tests start from the default
            CloudFileManagerFragment.sortCloudFileSelect = -1;
            CloudFileManagerFragment.sortCloudFileUpDown = 1;
        }
    }
}
