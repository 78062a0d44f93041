/*
 * Drives DownloadFileManager against the fake cloud server of CloudRule to check how a download
 * treats what is already on disk. Each test logs in, uploads a file and downloads it to a hidden
 * file in internal storage. A shared handler records three things in the array fields: the last
 * progress pair, the finished file, and whether the run ended by failure or cancel. The waits and
 * assertions read those fields, and the resume test reuses them across two downloads.
 */
package com.norlenia.ubackup.download.downloadmanager;

import com.norlenia.ubackup.modules.delivery.CloudFileManagerFragmentTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import host.Cloud;
import host.CloudRule;
import host.CloudServer;
import host.Storage;
import host.Wait;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class DownloadFileManagerTest {
    @Rule
    public final CloudRule cloud = new CloudRule();
    /**
     * Last onProgress pair: index 0 is the bytes so far and index 1 the total. After a full
     * 10000-byte download both are 10000.
     */
    private final long[] progress = new long[2];
    private final File[] finished = new File[1];
    /**
     * Set to "failure" or "cancel" by the matching callback, and left untouched by a finish.
     */
    private final String[] ended = new String[1];

    private DownloadResponseHandler handler() {
        return new DownloadResponseHandler() {
            @Override
            public void onProgress(long currentBytes, long totalBytes) {
                progress[0] = currentBytes;
                progress[1] = totalBytes;
            }

            @Override
            public void onFinish(File download_file) {
                finished[0] = download_file;
            }

            @Override
            public void onFailure(String error_msg) {
                ended[0] = "failure";
            }

            @Override
            public void onCancle(DownloadFileInfo downloadInfo) {
                ended[0] = "cancel";
            }

            @Override
            public void onPause(DownloadFileInfo downloadInfo) {
            }

            @Override
            public void onToast() {
            }
        };
    }

    private byte[] download(DownloadFileManager manager, String url, File target) throws Exception {
        // Cleared first because the resume test downloads twice; otherwise the first run's file
        // would end the second wait at once.
        finished[0] = null;
        manager.download(url, target.getPath(), handler());
        Wait.until(5000, () -> finished[0] != null);
        return Files.readAllBytes(target.toPath());
    }

    @Test
    public void stoppedDownloadResumesFromItsPartialFileAndOneWithoutItStartsOver() throws Exception {
        Cloud.logIn(cloud.server, CloudFileManagerFragmentTest.PHONE, "abc123");
        // 1000 copies of ten digits make 10000 bytes, so the 4000-byte head splits it into 4000
        // kept bytes and 6000 fetched ones.
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 1000; i++) {
            text.append("0123456789");
        }
        CloudFileManagerFragmentTest.upload(cloud.server, "book.txt", text.toString());
        CloudServer.CloudFile book = cloud.server.files(CloudFileManagerFragmentTest.PHONE).get(0);
        byte[] whole = Files.readAllBytes(book.blob.toPath());
        File target = new File(Storage.internal(), ".book.txt");

        // the app was stopped after 4000 bytes: a new start fetches only the rest
        byte[] head = new byte[4000];
        // 'x' never occurs in the digits, so any byte fetched again from the start of the file
        // would show as a mismatch.
        Arrays.fill(head, (byte) 'x');
        try (FileOutputStream out = new FileOutputStream(target)) {
            out.write(head);
        }
        byte[] got = download(new DownloadFileManager(RuntimeEnvironment.getApplication()), book.dockerPath, target);
        // The length is 10000, not 14000, and the head is still 'x', so only blob bytes 4000 to
        // 9999 were appended after it.
        assertEquals(10000, got.length);
        assertArrayEquals(head, Arrays.copyOf(got, 4000));
        assertArrayEquals(Arrays.copyOfRange(whole, 4000, 10000), Arrays.copyOfRange(got, 4000, 10000));
        assertArrayEquals(new long[]{10000, 10000}, progress);

        // a failed download left its progress but its partial file was deleted: it starts over
        target.delete();
        // A stored record claiming 4000 of 10000 bytes in the fail state, for a file that no
        // longer exists. It is saved under DOWNLOAD_MAPS before the new manager is built.
        DownloadFileInfo failed = new DownloadFileInfo(book.dockerPath);
        failed.setTargetUrl(target.getPath());
        failed.setProgress(4000);
        failed.setTotal(10000);
        failed.setDownloadState(DownloadFileManager.DOWNLOAD_STATE_FAIL);
        Map<String, DownloadFileInfo> stored = new HashMap<>();
        stored.put(book.dockerPath, failed);
        SpTool.putMap(RuntimeEnvironment.getApplication(), DownloadFileManager.DOWNLOAD_MAPS, stored);
        got = download(new DownloadFileManager(RuntimeEnvironment.getApplication()), book.dockerPath, target);
        // Getting the whole blob shows the missing file, not the stored progress of 4000, decided
        // where the download began.
        assertArrayEquals(whole, got);
        assertArrayEquals(new long[]{10000, 10000}, progress);
    }

    @Test
    public void cancelledDownloadIsReportedAsCancelledAndItsPartialFileDeleted() throws Exception {
        Cloud.logIn(cloud.server, CloudFileManagerFragmentTest.PHONE, "abc123");
        CloudFileManagerFragmentTest.upload(cloud.server, "book.txt", "0123456789");
        CloudServer.CloudFile book = cloud.server.files(CloudFileManagerFragmentTest.PHONE).get(0);
        File target = new File(Storage.internal(), ".book.txt");
        try (FileOutputStream out = new FileOutputStream(target)) {
            out.write("0123".getBytes("UTF-8"));
        }
        DownloadFileManager manager = new DownloadFileManager(RuntimeEnvironment.getApplication());
        manager.download(book.dockerPath, target.getPath(), handler());
        manager.cancel(book.dockerPath);
        // Either ending stops the wait, so a download that finished before the cancel reaches the
        // assertion with ended still null.
        Wait.until(5000, () -> ended[0] != null || finished[0] != null);
        assertEquals("cancel", ended[0]);
        // The four bytes written beforehand are gone along with whatever was fetched.
        assertFalse(target.exists());
    }
}
