// Host stand-in: StorageManager's hidden volume list (VolumeInfo with DiskInfo), which Robolectric
// does not serve, built from the folders of Storage.
package host;

import android.os.storage.DiskInfo;
import android.os.storage.StorageManager;
import android.os.storage.VolumeInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStorageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@Implements(StorageManager.class)
public class ShadowDeviceStorage extends ShadowStorageManager {

    @Implementation
    protected List<VolumeInfo> getVolumes() {
        List<VolumeInfo> volumes = new ArrayList<>();
        VolumeInfo internal = new VolumeInfo("emulated", VolumeInfo.TYPE_EMULATED, null, null);
        internal.path = Storage.internal().getPath();
        internal.state = VolumeInfo.STATE_MOUNTED;
        volumes.add(internal);
        add(volumes, Storage.sd, DiskInfo.FLAG_SD);
        add(volumes, Storage.usb, DiskInfo.FLAG_USB);
        return volumes;
    }

    private static void add(List<VolumeInfo> volumes, File dir, int flag) {
        if (dir == null) {
            return;
        }
        DiskInfo disk = new DiskInfo("disk:" + flag, flag);
        disk.size = dir.getTotalSpace();
        // The filesystem UUID argument stays null here, whereas a mounted public volume on a
        // device reports its card's UUID.
        VolumeInfo volume = new VolumeInfo("public:" + flag, VolumeInfo.TYPE_PUBLIC, disk, null);
        volume.path = dir.getPath();
        volume.state = VolumeInfo.STATE_MOUNTED;
        volumes.add(volume);
    }
}
