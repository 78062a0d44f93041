/*
 * Describes one storage location, such as internal storage, a memory card or an OTG drive: whether
 * it exists, its name, type, capacity, used space and logo resource.
 */
package com.norlenia.ubackup.bean;

/**
 * <p> 描述：外部存储盘（手机内部存储，内存卡。OTG 等 ）
 */

public class ExternalDiskInfo {
    private boolean isExist;// 是否存在文件系统中
    private String diskName;// 名称
    private int type;//存储盘的类型
    private long totalMemory;//总容量
    private long loadedMemory;//已经使用的容量
    private int logoResId;// 手机内部存储，内存卡。OTG 对应不同的资源文件id

    /**
     * The type is set only here and has no setter, so an instance keeps its kind for life; every
     * other field starts at its default of false, null or 0 until set.
     */
    public ExternalDiskInfo(int type) {
        this.type = type;
    }

    public boolean isExist() {
        return isExist;
    }

    public void setExist(boolean exist) {
        isExist = exist;
    }

    public int getType() {
        return type;
    }

    public int getLogoResId() {
        return logoResId;
    }

    public void setLogoResId(int logoResId) {
        this.logoResId = logoResId;
    }

    public String getDiskName() {
        return diskName;
    }

    public void setDiskName(String diskName) {
        this.diskName = diskName;
    }

    public long getTotalMemory() {
        return totalMemory;
    }

    public void setTotalMemory(long totalMemory) {
        this.totalMemory = totalMemory;
    }

    public long getLoadedMemory() {
        return loadedMemory;
    }

    public void setLoadedMemory(long loadedMemory) {
        this.loadedMemory = loadedMemory;
    }
}
