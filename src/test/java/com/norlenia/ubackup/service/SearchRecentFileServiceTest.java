/*
 * Checks the recent-file scan by building a tree of files and comparing the service's result with
 * the files it should keep. Files in the app's own folders count at any size, while elsewhere only
 * documents and music above the size threshold count. Old files, other types and files under
 * skipped folders are left out. The service is started once, and the test waits until it publishes
 * its list in BaseApplication.mRecentFileList.
 */
package com.norlenia.ubackup.service;

import com.norlenia.ubackup.application.BaseApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import host.Wait;

import static com.norlenia.ubackup.recent.RecentFragmentTest.file;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SearchRecentFileServiceTest {

    @Test
    public void scanKeepsThisWeeksDocumentsAndMusicOutsideTheSkippedFolders() throws Exception {
        // Thirty days is 30 × 86,400,000 = 2,592,000,000 ms, which is above the int maximum of
        // 2,147,483,647; the 30L keeps the product in long.
        long monthAgo = System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000;
        List<File> expected = new ArrayList<>();
        expected.add(file("NoteBook/我的读书笔记/n.txt", 1)); // the app's own folders: any size
        expected.add(file("Books/tiny.txt", 1));
        expected.add(file("Pictures/p.jpg", 1));
        file("Books/old.txt", 1).setLastModified(monthAgo);
        expected.add(file("Documents/report.pdf", 100)); // elsewhere: documents and music over 50 KiB
        expected.add(file("Download/track.mp3", 100));
        expected.add(file("tencent/MicroMsg/WeiXin/doc.pdf", 100));
        for (int i = 0; i < 8; i++) {
            file("tencent/q" + i + ".pdf", 100); // other tencent files are skipped, not the folder's rest
        }
        // A size of exactly 50 is not over the threshold, so this file must be dropped.
        file("Documents/small.pdf", 50);
        file("Documents/old.pdf", 100).setLastModified(monthAgo);
        // The size qualifies but the type does not, so neither this nor the mp4 below may appear.
        file("Documents/photo.jpg", 100);
        file("Documents/movie.mp4", 100);
        // Each of these four qualifies by type, size and age and is excluded only by the folder it
        // sits in.
        file(".hidden/x.pdf", 100);
        file("DCIM/Camera/y.pdf", 100);
        file("Android/data/com.other/z.pdf", 100);
        file("Download/cache/c.pdf", 100);

        // Cleared so that the wait below sees this run's list and not one left by an earlier test.
        BaseApplication.mRecentFileList = null;
        Robolectric.buildService(SearchRecentFileService.class).create().startCommand(0, 1);
        Wait.until(5000, () -> BaseApplication.mRecentFileList != null);

        // The set comparison ignores order; the size check after it catches a file listed twice,
        // which the set would collapse.
        assertEquals(new HashSet<>(expected), new HashSet<>(BaseApplication.mRecentFileList));
        assertEquals(expected.size(), BaseApplication.mRecentFileList.size());
    }
}
