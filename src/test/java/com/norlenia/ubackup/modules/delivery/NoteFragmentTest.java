/*
 * Checks the notes entry of the classify tab. Note files are placed under NoteBook/我的读书笔记,
 * including a 2024 subfolder. The notes list must open at that folder and let the user enter 2024,
 * with the path bar starting at 内部存储. A tap on the parent crumb must lead back. Copying first.txt
 * into 2024 with pasteInto must leave the file in both places.
 */
package com.norlenia.ubackup.modules.delivery;

import android.app.Activity;

import com.norlenia.ubackup.R;
import com.norlenia.ubackup.util.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Arrays;

import host.Device;
import host.Screen;
import host.Wait;

import static com.norlenia.ubackup.modules.delivery.LocalFileManagerFragmentTest.crumbs;
import static com.norlenia.ubackup.modules.delivery.LocalFileManagerFragmentTest.shownView;
import static com.norlenia.ubackup.recent.RecentFragmentTest.file;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class NoteFragmentTest {

    @Test
    public void notesTabEntersSubfoldersAndTakesPastedNotes() throws Exception {
        file("NoteBook/我的读书笔记/first.txt", 1);
        file("NoteBook/我的读书笔记/2024/inner.txt", 1);
        Activity main = Device.launch();
        main.findViewById(R.id.navigation_classify).performClick();
        Wait.until(5000, () -> Device.texts(main).contains("笔记"));
        main.findViewById(R.id.note_type).performClick();
        Wait.until(5000, () -> Device.texts(main).contains("first.txt"));
        // Tapping a folder row enters it, so inner.txt should replace first.txt in the list.
        Screen.tapRow(main, "2024");
        Wait.until(2000, () -> Device.texts(main).contains("inner.txt"));
        assertEquals(Arrays.asList("内部存储", "NoteBook", "我的读书笔记", "2024"), crumbs(main));
        // This hits the path bar's 我的读书笔记 entry, which must return to the folder that holds
        // first.txt.
        Screen.tapRow(main, "我的读书笔记");
        Wait.until(2000, () -> Device.texts(main).contains("first.txt"));

        Screen.pressRow(main, "first.txt");
        shownView(main, R.id.menu_copy).performClick();
        // The crumb names passed here spell the destination path that pasteInto navigates to.
        BaseFileManagerFragmentTest.pasteInto(main, "内部存储", "NoteBook", "我的读书笔记", "2024");
        assertTrue(new File(FileUtil.getNoteBookFolder(), "2024/first.txt").exists());
        // The source must still exist, which shows the copy action does not move the file.
        assertTrue(new File(FileUtil.getNoteBookFolder(), "first.txt").exists());
    }
}
