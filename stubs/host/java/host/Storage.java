// Host stand-in: the device's storage volumes (internal shared storage, and an SD card or a U-disk
// when mounted), each a real folder; served to the app through ShadowDeviceStorage.
package host;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

public class Storage {
    static File sd;
    static File usb;

    /** The folder that plays the device: internal storage, SD card and U-disk lie under it. */
    public static File deviceDir() {
        return new File(System.getProperty("device.dir", "target/device")).getAbsoluteFile();
    }

    /** A new device: empty storage, internal shared storage only, at a folder that stays the same for the whole run. */
    public static void reset() {
        delete(deviceDir());
        File internal = new File(deviceDir(), "sdcard");
        internal.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(internal.toPath());
        sd = null;
        usb = null;
        publish();
    }

    public static File internal() {
        return Environment.getExternalStorageDirectory();
    }

    public static File mountSd() {
        sd = folder("sdcard1");
        publish();
        announce(Intent.ACTION_MEDIA_MOUNTED, sd);
        return sd;
    }

    public static File mountUsb() {
        usb = folder("usb");
        publish();
        announce(Intent.ACTION_MEDIA_MOUNTED, usb);
        return usb;
    }

    public static void unmountAll() {
        File[] was = {sd, usb};
        sd = null;
        usb = null;
        publish();
        for (File volume : was) {
            if (volume != null) {
                announce(Intent.ACTION_MEDIA_UNMOUNTED, volume);
            }
        }
    }

    /** The broadcast the system sends when a volume comes or goes (data: the volume's file: Uri). */
    private static void announce(String action, File volume) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action, Uri.fromFile(volume)));
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    private static File folder(String name) {
        File dir = new File(deviceDir(), name);
        dir.mkdirs();
        return dir;
    }

    /** The StorageVolume list: internal first, then a mounted SD card (a U-disk is not listed there). */
    private static void publish() {
        StorageManager manager = RuntimeEnvironment.getApplication().getSystemService(StorageManager.class);
        shadowOf(manager).resetStorageVolumeList();
        UserHandle owner = Process.myUserHandle();
        for (File volume : new File[] {internal(), sd, usb}) {
            if (volume != null) {
                // StatFs of each volume: the size and free space of the disk holding its folder
                ShadowStatFs.registerStats(volume, (int) (volume.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
                        (int) (volume.getFreeSpace() / ShadowStatFs.BLOCK_SIZE), (int) (volume.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
            }
        }
        shadowOf(manager).addStorageVolume(new StorageVolumeBuilder("emulated", internal(), "内部存储", owner,
                Environment.MEDIA_MOUNTED).setIsPrimary(true).setIsEmulated(true).build());
        if (sd != null) {
            StorageVolume card = new StorageVolumeBuilder("sd", sd, "SD卡", owner, Environment.MEDIA_MOUNTED)
                    .setIsRemovable(true).build();
            shadowOf(manager).addStorageVolume(card);
        }
    }
}
