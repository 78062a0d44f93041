/*
 * Static helpers that inspect the device's storage volumes and a carrier setting, with no state
 * kept between calls. Each storage method asks the system StorageManager afresh and either walks
 * the public StorageVolume array (removable plus mounted checks) or the VolumeInfo list, whose
 * DiskInfo tells SD cards from USB disks. Path and presence methods return their answer, while the
 * size methods write free and total bytes into the ExternalDiskInfo the caller passes in and leave
 * it untouched when no matching volume is mounted. A private helper shows a notice and exits the
 * app after a delay.
 */
package com.norlenia.ubackup.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemProperties;
import android.os.storage.DiskInfo;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.os.storage.VolumeInfo;
import android.text.TextUtils;
import android.widget.Toast;

import com.norlenia.ubackup.application.BaseApplication;
import com.norlenia.ubackup.bean.ExternalDiskInfo;
import com.norlenia.utillib.LogUtil;

import java.io.File;
import java.util.List;

public class DeviceUtils {

    public enum CarrierType {
        CHINA_TELECOM,
        CHINA_MOBILE,
        CHINA_UNICOM,
        COMMON;
    }


    /**
     * Maps the two characters at index 2 and 3 of the customization property to a carrier type;
     * e.g. "GL000000" yields "00", which gives COMMON, and any code outside 00 to 03 also gives
     * COMMON.
     */
    public static CarrierType getCarrier() {
        String property = SystemProperties.get("ro.cust.customization");
        // The fallback keeps substring(2, 4) supplied when the property is unset; a set value
        // shorter than four characters would still throw StringIndexOutOfBoundsException.
        property = !TextUtils.isEmpty(property) ? property : "GL000000";
        switch (property.substring(2, 4)) {
            case "00":
                return CarrierType.COMMON;
            case "01":
                return CarrierType.CHINA_MOBILE;
            case "02":
                return CarrierType.CHINA_UNICOM;
            case "03":
                return CarrierType.CHINA_TELECOM;
            default:
                return CarrierType.COMMON;
        }
    }


    // 判断是否有外置sd卡
    public static boolean isExistExternalSd(Context context) {
        // Returns true at the first volume on an SD disk whose state is 2; false when the service
        // is null or no such volume exists.
        final StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        if (storageManager != null) {
            for (VolumeInfo vol : storageManager.getVolumes()) {
                // 状态 2 表示已挂载
                if (vol.getDisk() != null && vol.getDisk().isSd() && vol.getState() == 2) {
                    return true;
                }
            }

        }
        return false;
    }

    // 内置存储的总空间
    public static void setInternalTotalSize(Context context, ExternalDiskInfo info) {
        long total = 0;
        long free = 0;
        // StatFs on the primary storage directory; total is block count times block size and free
        // is available blocks times block size, e.g. 4096-byte blocks with 1,000,000 available
        // gives 4,096,000,000 free bytes.
        File mntFile = Environment.getExternalStorageDirectory();
        StatFs localStatFs = new StatFs(mntFile.getPath());
        long blockSize = localStatFs.getBlockSize();
        long availableBlocks = localStatFs.getAvailableBlocks();
        total = localStatFs.getBlockCount() * blockSize;
        free = availableBlocks * blockSize;
        // The loaded-memory field receives free bytes, not used bytes.
        info.setLoadedMemory(free);
        info.setTotalMemory(total);
    }

    // 外置sd卡的总空间
    public static void setSdTotalSize(Context context, ExternalDiskInfo info) {
        long availableBytes = 0;
        long diskSize = 0;
        final StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        if (storageManager != null) {
            // Every mounted SD volume overwrites info, so with several the last one in the list
            // wins.
            for (VolumeInfo vol : storageManager.getVolumes()) {
                if (vol.getDisk() != null && vol.getDisk().isSd()) {
                    if (vol.getState() != 2) {
                        continue;
                    } else {
                        DiskInfo disk = vol.disk;
                        final StatFs stat = new StatFs(vol.path);
                        final long totalBlockSize = stat.getBlockSize();
                        final long totalAvailableBlocks = stat.getAvailableBlocks();
                        // Free bytes come from the filesystem via StatFs, but the total comes from
                        // the disk's size field, so the two figures have different sources.
                        availableBytes = totalBlockSize * totalAvailableBlocks;
                        diskSize = disk.size;

                        info.setLoadedMemory(availableBytes);
                        info.setTotalMemory(diskSize);
                    }

                }
            }

        }
    }

    /**
     * The first non-removable volume is taken as internal and the first removable mounted one as
     * external; the result is true only when an external path was found.
     */
    public static boolean isExternalPath(Context context) {
        StorageManager mStorageManager =
                (StorageManager) context.getSystemService(
                        Context.STORAGE_SERVICE);
        StorageVolume[] volumes = mStorageManager.getVolumeList();
        String internalRootPath = null, externalRootPath = null;
        for (StorageVolume volume : volumes) {
            if (TextUtils.isEmpty(internalRootPath) && !volume.isRemovable()) {
                internalRootPath = volume.getPath();
            } else if (TextUtils.isEmpty(externalRootPath) && volume.isRemovable()
                    && volume.getState().equals(Environment.MEDIA_MOUNTED)) {
                externalRootPath = volume.getPath();
            }
        }
        LogUtil.i("isExternalPath", "externalRootPath = " + externalRootPath);
        return !TextUtils.isEmpty(externalRootPath) ? true : false;
    }

    @SuppressLint("NewApi")
    public static String getSuggestStoragePath(Context context) {
        StorageManager mStorageManager =
                (StorageManager) context.getSystemService(
                        Context.STORAGE_SERVICE);
        StorageVolume[] volumes = mStorageManager.getVolumeList();
        String internalRootPath = null, externalRootPath = null;
        for (StorageVolume volume : volumes) {
            if (TextUtils.isEmpty(internalRootPath) && !volume.isRemovable()) {
                internalRootPath = volume.getPath();
            } else if (TextUtils.isEmpty(externalRootPath) && volume.isRemovable()
                    && volume.getState().equals(Environment.MEDIA_MOUNTED)) {
                externalRootPath = volume.getPath();
            }
        }
        if (TextUtils.isEmpty(externalRootPath)) {
        }
        return !TextUtils.isEmpty(externalRootPath) ? externalRootPath : internalRootPath;
    }

    /**
     * Shows the notice, then sleeps 3000 ms on a new thread so the UI thread stays free to display
     * it before BaseApplication.exit() runs; an interruption only prints the trace and exits at
     * once.
     */
    private static void killProcess(final Context mContext) {
        Toast.makeText(mContext,
              "无法获取到卡信息，请插入紫光超级SIM卡，程序将在3秒后关闭！"
                , Toast.LENGTH_SHORT).show();
        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                BaseApplication.exit();
            }

        };
        thread.start();
    }

    /**
     * Same scan as above but tests for null instead of empty; asking for external storage returns
     * null when no removable volume is mounted.
     */
    public static String getStoragePath(Context context, boolean externalStorage) {
        StorageManager mStorageManager =
                (StorageManager) context.getSystemService(
                        Context.STORAGE_SERVICE);
        StorageVolume[] volumes = mStorageManager.getVolumeList();
        String internalRootPath = null, externalRootPath = null;
        for (StorageVolume volume : volumes) {
            if (internalRootPath == null && !volume.isRemovable()) {
                internalRootPath = volume.getPath();
            } else if (externalRootPath == null && volume.isRemovable()
                    && volume.getState().equals(Environment.MEDIA_MOUNTED)) {
                externalRootPath = volume.getPath();
            }
        }
        return externalStorage ? externalRootPath : internalRootPath;
    }


    /**
     * Counts mounted USB-backed volumes, converting each raw state to an Environment string before
     * comparing; returns 0 when none are mounted.
     */
    public static int isudiskExists(Context context) {
        int count = 0;
        StorageManager sm = StorageManager.from(context.getApplicationContext());
        List<VolumeInfo> volumes = sm.getVolumes();
        for (VolumeInfo vol : volumes) {
            final DiskInfo disk = vol.getDisk();
            if (disk != null && disk.isUsb()) {
                String envState = VolumeInfo.getEnvironmentForState(vol.getState());
                if (Environment.MEDIA_MOUNTED.equals(envState)) {
                    count = count + 1;
                }
            }
        }
        return count;
    }
    // 这里判断是否有外置sd卡
    public static boolean isSdcardExists(Context context) {
        // Stops at the first SD volume whose state maps to MEDIA_MOUNTED.
        boolean flag = false;
        StorageManager sm = StorageManager.from(context.getApplicationContext());
        List<VolumeInfo> volumes = sm.getVolumes();
        for (VolumeInfo vol : volumes) {
            final DiskInfo disk = vol.getDisk();
            if (disk != null && disk.isSd()) {
                String envState = VolumeInfo.getEnvironmentForState(vol.getState());
                if (Environment.MEDIA_MOUNTED.equals(envState)) {
                    flag = true;
                    return flag;
                }
            }
        }
        return flag;
    }

    // 获取内置sd卡的存储路径
    public static String getStoragePath(Context context) {
        StorageManager mStorageManager =
                (StorageManager) context.getSystemService(
                        Context.STORAGE_SERVICE);
        // The path of the first non-removable volume is what is returned, or null when there is
        // none.
        StorageVolume[] volumes = mStorageManager.getVolumeList();
        String internalRootPath = null, externalRootPath = null;
        for (StorageVolume volume : volumes) {
            if (TextUtils.isEmpty(internalRootPath) && !volume.isRemovable()) {
                internalRootPath = volume.getPath();
            } else if (TextUtils.isEmpty(externalRootPath) && volume.isRemovable()
                    && volume.getState().equals(Environment.MEDIA_MOUNTED)) {
                externalRootPath = volume.getPath();
            }
        }
        return TextUtils.isEmpty(internalRootPath) ? internalRootPath : internalRootPath;
    }

    // 获取U盘的存储路径
    public static String getUsbStoragePath(Context context) {
        // The loop does not stop at a match, so with several mounted USB volumes the last one's
        // path is returned; null when none is mounted.
        String result = null;
        StorageManager sm = StorageManager.from(context.getApplicationContext());
        List<VolumeInfo> volumes = sm.getVolumes();
        for (VolumeInfo vol : volumes) {
            final DiskInfo disk = vol.getDisk();
            if (disk != null && disk.isUsb()) {
                String envState = VolumeInfo.getEnvironmentForState(vol.getState());
                if (Environment.MEDIA_MOUNTED.equals(envState)) {
                    result = vol.path;
                }
            }
        }
        return result;
    }

    // U盘的总空间
    public static void setUsbStorageTotalSize(Context context, ExternalDiskInfo info) {
        // As with the SD case, every mounted USB volume overwrites info and the last one wins.
        long blockSize = 0;
        long availableBlocks = 0;
        StorageManager sm = StorageManager.from(context.getApplicationContext());
        List<VolumeInfo> volumes = sm.getVolumes();
        for (VolumeInfo vol : volumes) {
            final DiskInfo disk = vol.getDisk();
            if (disk != null && disk.isUsb()) {
                String envState = VolumeInfo.getEnvironmentForState(vol.getState());
                if (Environment.MEDIA_MOUNTED.equals(envState)) {
                    final StatFs stat = new StatFs(vol.path);
                    blockSize = stat.getBlockSize();
                    availableBlocks = stat.getAvailableBlocks();
                    // Free bytes are block size times available blocks from StatFs, while the
                    // total is the disk's size field.
                    info.setLoadedMemory(blockSize * availableBlocks);
                    info.setTotalMemory(disk.size);
                }
            }
        }
    }

}
