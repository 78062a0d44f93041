/*
 * Checks the account part of the mine tab. openTab selects a bottom-navigation item and idles the
 * main looper so the tab's fragment is drawn. Before any login the header reads 点击登录. After a user
 * with a nickname and an 8×8 avatar logs in and the server holds 250 bytes against a quota of
 * 1000, switching tabs away and back must show the name, the avatar and the space figures.
 */
package com.norlenia.ubackup.modules.delivery;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.design.widget.BottomNavigationView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norlenia.ubackup.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import host.Cloud;
import host.CloudRule;
import host.CloudServer;
import host.Device;
import host.Wait;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MineFragmentTest {
    @Rule
    public final CloudRule cloud = new CloudRule();

    private static void openTab(Activity main, int id) {
        ((BottomNavigationView) main.findViewById(R.id.navigation_bottom_view)).setSelectedItemId(id);
        // Idling runs the posted fragment switch, so the tab's views exist when the caller looks
        // them up.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void accountPartShowsLoggedOutThenTheUserAvatarAndSpace() throws Exception {
        Activity main = Device.launch();
        openTab(main, R.id.navigation_mine);
        assertEquals("点击登录", ((TextView) main.findViewById(R.id.tv_login)).getText().toString());

        CloudServer.User user = cloud.server.addUser("13800138000", "abc123");
        user.nickName = "小明";
        user.avatar = File.createTempFile("avatar", ".png");
        try (FileOutputStream out = new FileOutputStream(user.avatar)) {
            // Writes a real 8×8 PNG, so the width check at the end proves this bitmap was loaded.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Cloud.logIn(cloud.server, "13800138000", "abc123");
        File upload = File.createTempFile("note", ".txt");
        Files.write(upload.toPath(), new byte[250]);
        cloud.server.putFile("13800138000", upload, 1, 0);
        cloud.server.setQuota(1000);
        // Leaving and re-entering the tab makes the fragment load the account again now that the
        // user is logged in.
        openTab(main, R.id.navigation_local);
        openTab(main, R.id.navigation_mine);

        ProgressBar space = main.findViewById(R.id.storageSpaceSeekBar);
        // 250 used of a quota of 1000 is 25 percent, so the bar must reach progress 25. The load
        // is asynchronous, so this polls for up to 5 s.
        Wait.until(5000, () -> space.getProgress() == 25);
        assertEquals("已使用250B / 共1000B", ((TextView) main.findViewById(R.id.storageSpaceTv)).getText().toString());
        assertEquals("小明", ((TextView) main.findViewById(R.id.tv_login)).getText().toString());
        assertEquals(8, ((BitmapDrawable) main.findViewById(R.id.iv_head).getBackground()).getBitmap().getWidth());
        user.avatar.delete();
        upload.delete();
    }
}
