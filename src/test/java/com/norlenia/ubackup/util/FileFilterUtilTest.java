/*
 * Checks FileFilterUtil's filtering by option groups and name search, and its orderings by name,
 * size and date, on one folder and five files of different types, sizes and ages. The filter
 * helper builds the option map, and each ordering is called with a direction. The cases show that
 * an empty group restricts nothing and that folders sort first in every ordering.
 */
package com.norlenia.ubackup.util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.norlenia.ubackup.recent.RecentFragmentTest.file;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FileFilterUtilTest {
    private static final int KB = 1024;

    /**
     * The group key is the argument's position and each listed option maps to true; filter(new
     * int[] {}, new int[] {2, 3}) gives {0: {}, 1: {2: true, 3: true}}.
     */
    private static Map<Integer, Map<Integer, Boolean>> filter(int[]... groups) {
        Map<Integer, Map<Integer, Boolean>> map = new HashMap<>();
        for (int g = 0; g < groups.length; g++) {
            map.put(g, new HashMap<>());
            for (int option : groups[g]) {
                map.get(g).put(option, true);
            }
        }
        return map;
    }

    @Test
    public void filtersByTypeSizeTimeAndNameAndSortsFoldersFirst() throws Exception {
        File a = file("x/a.pdf", 512);
        File b = file("x/B.jpg", 2 * KB);
        File c = file("x/c.mp4", 5 * KB);
        File d = file("x/d.mp3", 11 * KB);
        File e = file("x/e.txt", 1);
        e.setLastModified(System.currentTimeMillis() - 40L * 24 * 60 * 60 * 1000);
        // Creating an empty file inside Folder makes the folder exist; its parent is the folder
        // itself.
        File folder = file("x/Folder/inner", 0).getParentFile();
        List<File> all = Arrays.asList(folder, a, b, c, d, e);

        // A null filter with an empty search keeps every entry in the order given.
        assertEquals(all, FileFilterUtil.filterFiles(null, all, ""));
        // Only group 0 is set, so size and time do not restrict; the folder is dropped because its
        // type matches neither option.
        assertEquals(Arrays.asList(a, d, e), FileFilterUtil.filterFiles(filter(new int[] {0, 3}), all, null));
        assertEquals(Arrays.asList(b), FileFilterUtil.filterFiles(filter(new int[] {1}, new int[] {1}), all, null));
        assertEquals(Arrays.asList(c, d), FileFilterUtil.filterFiles(filter(new int[] {}, new int[] {2, 3}), all, null));
        // Only the time group is set, and the 40-day-old e.txt is the only entry it removes.
        assertEquals(Arrays.asList(folder, a, b, c, d), FileFilterUtil.filterFiles(filter(new int[] {}, new int[] {}, new int[] {2}), all, null));
        // B.jpg matches the lowercase search, so the name match ignores case.
        assertEquals(Arrays.asList(b), FileFilterUtil.filterFiles(null, all, "b"));
        // A null list gives an empty result instead of an exception.
        assertTrue(FileFilterUtil.filterFiles(filter(new int[] {0}), null, "a").isEmpty());

        // Descending by name places B between c and a, so case is ignored; the folder still leads.
        assertEquals(Arrays.asList(folder, e, d, c, b, a), FileFilterUtil.orderByName(all, -1));
        assertEquals(Arrays.asList(folder, e, a, b, c, d), FileFilterUtil.orderBySize(all, 1));
        List<File> newestFirst = FileFilterUtil.orderByDate(all, -1);
        // Only the ends are checked: the middle four files were created milliseconds apart, so
        // their relative order is not fixed.
        assertEquals(Arrays.asList(folder, e), Arrays.asList(newestFirst.get(0), newestFirst.get(5)));
    }
}
