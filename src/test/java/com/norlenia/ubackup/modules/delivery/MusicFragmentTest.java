package com.norlenia.ubackup.modules.delivery;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.norlenia.ubackup.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

import host.Device;
import host.Screen;
import host.Wait;

import static com.norlenia.ubackup.modules.delivery.LocalFileManagerFragmentTest.shown;
import static com.norlenia.ubackup.modules.delivery.LocalFileManagerFragmentTest.shownView;
import static com.norlenia.ubackup.recent.RecentFragmentTest.file;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class MusicFragmentTest {

    @Test
    public void musicTabListsTheMediaStoreAudioOpensAndDeletesIt() throws Exception {
        File song = file("Music/song.mp3", 10);
        File voice = file("Download/voice.m4a", 10);
        // A non-audio file is written as well, so that leaving it out of the list is actually
        // tested.
        file("DCIM/Camera/photo.jpg", 10);
        Activity main = Device.launch();
        main.findViewById(R.id.navigation_classify).performClick();
        Wait.until(5000, () -> Device.texts(main).contains("音乐"));
        main.findViewById(R.id.music_type).performClick();
        String[] all = {"song.mp3", "voice.m4a", "photo.jpg"};
        // Waits for the count first, so the order check below is not run against a list that is
        // still filling.
        Wait.until(5000, () -> shown(main, all).size() == 2);
        assertEquals(Arrays.asList("song.mp3", "voice.m4a"), shown(main, all));

        Screen.tapRow(main, "voice.m4a");
        // The tap's intent is recorded by the shadow, so its Uri and type can be checked without
        // any viewer.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(Uri.fromFile(voice), open.getData());
        assertEquals("audio/*", open.getType());

        Screen.pressRow(main, "song.mp3");
        shownView(main, R.id.menu_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_sure).performClick();
        // Deletion is checked on disk right after confirming, while the list update below is
        // awaited separately.
        assertFalse(song.exists());
        Wait.until(5000, () -> shown(main, all).equals(Arrays.asList("voice.m4a")));
    }
}
