/*
 * Tests browsing internal storage and also serves as the helper library that the other delivery
 * tests import. openInternalStorage and the open-style helpers reach a list through the classify
 * tab. shown, crumbs, shownView, screen and tapIn read the list, the path bar and the current
 * fragment's views. The test covers the default order, every sort choice, folder entry and the
 * path bar, the empty-folder tip, creating a folder, and pull-to-refresh. The @After method puts
 * the static sort settings back.
 */
package com.norlenia.ubackup.modules.delivery;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.norlenia.ubackup.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.Device;
import host.Screen;
import host.Storage;
import host.Wait;

import static com.norlenia.ubackup.recent.RecentFragmentTest.file;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class LocalFileManagerFragmentTest {

    @After
    public void defaultSort() {
        // The sort choice lives in static fields of BaseFileManagerFragment. Without this reset, a
        // later test would start with this test's last order (name, descending).
        BaseFileManagerFragment.sortSelect = 0;
        BaseFileManagerFragment.sortUpDown = 1;
    }

    /** Opens 内部存储 from the classify tab, as the user does. */
    static Activity openInternalStorage() {
        Activity main = Device.launch();
        main.findViewById(R.id.navigation_classify).performClick();
        Wait.until(5000, () -> Device.texts(main).contains("内部存储"));
        Screen.tapRow(main, "内部存储");
        return main;
    }

    /** The names of the listed files, in list order, among those given. */
    static List<String> shown(Activity main, String... names) {
        // Keeps the listed order but drops every text not among names, so labels and titles do not
        // disturb the comparison. For example, texts [内部存储, a.txt, X, b.mp3] with names {a.txt,
        // b.mp3} give [a.txt, b.mp3].
        List<String> shown = new ArrayList<>(Device.texts(main));
        shown.retainAll(Arrays.asList(names));
        return shown;
    }

    /** The view with that id on the screen the activity shows now (its current fragment). */
    static <T extends View> T shownView(Activity main, int id) {
        return screen(main).findViewById(id);
    }

    /** The view of the activity's current fragment, once it has one. */
    static View screen(Activity main) {
        // Waits because fragment transactions are posted. Until the new fragment has a view,
        // findViewById on it would fail.
        Wait.until(2000, () -> ((Fragment) ((DeliveryActivity) main).getFragment()).getView() != null);
        return ((Fragment) ((DeliveryActivity) main).getFragment()).getView();
    }

    /** Taps the row showing text on the current fragment, once it shows it. */
    static void tapIn(Activity main, String text) {
        // Re-reads screen(main) on each poll and again for the tap, so the lookup targets whatever
        // fragment is current at that moment.
        Wait.until(5000, () -> Screen.shows(screen(main), text));
        Screen.row(Screen.find(screen(main), text)).performClick();
    }

    @Test
    public void browsesSortsAndMakesFolders() throws Exception {
        file("Documents/Sub/deep.txt", 1);
        // Creates Empty/x and then deletes x, which leaves Empty as a folder with no children for
        // the empty-folder tip below.
        new File(file("Empty/x", 0).getParent()).listFiles()[0].delete();
        // Modification times order the files oldest to newest as a.txt, c.pdf, b.mp3. The size
        // arguments 3, 1 and 2 give the size order a.txt, c.pdf, b.mp3 when descending.
        file("a.txt", 3).setLastModified(1000000000000L);
        file("b.mp3", 1).setLastModified(1300000000000L);
        file("c.pdf", 2).setLastModified(1200000000000L);
        file("photo.jpg", 5);
        Activity main = openInternalStorage();
        Wait.until(5000, () -> Device.texts(main).contains("a.txt"));
        // Folders come first and then files by name ascending. photo.jpg is passed to shown but
        // expected to be absent from the listing.
        assertEquals(Arrays.asList("Documents", "Empty", "a.txt", "b.mp3", "c.pdf"), shown(main, "Documents", "Empty", "a.txt", "b.mp3", "c.pdf", "photo.jpg"));

        Toolbar toolbar = shownView(main, R.id.toolbar);
        // Each row gives the radio id, the direction id and the expected order. Type ascending
        // compares the extensions mp3 < pdf < txt, and name descending gives c, b, a. The reset
        // method exists because the last row leaves name and descending set.
        String[][] orders = {{"radio_size", "tv_down", "a.txt", "c.pdf", "b.mp3"}, {"radio_type", "tv_up", "b.mp3", "c.pdf", "a.txt"},
                {"radio_time", "tv_down", "b.mp3", "c.pdf", "a.txt"}, {"radio_name", "tv_down", "c.pdf", "b.mp3", "a.txt"}};
        for (String[] order : orders) {
            toolbar.getMenu().performIdentifierAction(R.id.action_sort, 0);
            android.app.Dialog sort = ShadowDialog.getLatestDialog();
            // Radio and direction ids are resolved by name at run time, since the table holds them
            // as strings.
            sort.findViewById(main.getResources().getIdentifier(order[0], "id", main.getPackageName())).performClick();
            sort.findViewById(main.getResources().getIdentifier(order[1], "id", main.getPackageName())).performClick();
            Wait.until(2000, () -> shown(main, "a.txt", "b.mp3", "c.pdf").equals(Arrays.asList(order[2], order[3], order[4])));
        }

        Screen.tapRow(main, "Documents");
        Wait.until(2000, () -> Device.texts(main).contains("Sub"));
        Screen.tapRow(main, "Sub");
        Wait.until(2000, () -> Device.texts(main).contains("deep.txt"));
        assertEquals(Arrays.asList("内部存储", "Documents", "Sub"), crumbs(main));
        // This tap hits the Documents entry in the path bar. Seeing Sub without deep.txt shows it
        // went up one level.
        Screen.tapRow(main, "Documents");
        Wait.until(2000, () -> !Device.texts(main).contains("deep.txt") && Device.texts(main).contains("Sub"));
        // Back from Documents must return to the storage root, where a.txt is listed.
        main.onBackPressed();
        Wait.until(2000, () -> Device.texts(main).contains("a.txt"));
        Screen.tapRow(main, "Empty");
        Wait.until(2000, () -> Device.texts(main).contains("没有图书或音乐文件"));
        main.onBackPressed();

        toolbar.getMenu().performIdentifierAction(R.id.action_newfolder, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        editText(dialog.getWindow().getDecorView()).setText("新文件夹");
        // The new folder must exist on disk and also appear in the list without a manual refresh.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Wait.until(2000, () -> new File(Storage.internal(), "新文件夹").isDirectory());
        Wait.until(2000, () -> Device.texts(main).contains("新文件夹"));

        file("d.txt", 1);
        ((BaseFileManagerFragment) ((DeliveryActivity) main).getFragment()).mRefreshListener.onRefresh();
        Wait.until(5000, () -> Device.texts(main).contains("d.txt"));
    }

    static List<String> crumbs(Activity main) {
        // Only the crumbs the RecyclerView has laid out as children are read, so a very long path
        // could yield fewer names than its depth.
        RecyclerView bar = shownView(main, R.id.rv_file_path);
        List<String> crumbs = new ArrayList<>();
        for (int i = 0; i < bar.getChildCount(); i++) {
            crumbs.add(((TextView) bar.getChildAt(i).findViewById(R.id.tv_sub_path)).getText().toString());
        }
        return crumbs;
    }

    /**
     * Depth-first search for the first EditText in view's tree. It returns null when there is
     * none, so callers must know the dialog has one.
     */
    static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
