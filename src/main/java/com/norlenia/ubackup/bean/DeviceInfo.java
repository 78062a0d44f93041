/*
 * Serializable holder for a device's brand, model and system version, three strings with plain
 * getters and setters and no validation, so it can be written to an object stream or put in a
 * Bundle.
 */
package com.norlenia.ubackup.bean;

import java.io.Serializable;

public class DeviceInfo implements Serializable {
    private String deviceBrand;//设备品牌
    private String systemModel;//设备型号
    private String systemVersion;//系统版本

    public void setDeviceBrand(String deviceBrand) {
        this.deviceBrand = deviceBrand;
    }

    public String getDeviceBrand() {
        return deviceBrand;
    }

    public void setSystemModel(String systemModel) {
        this.systemModel = systemModel;
    }

    public String getSystemModel() {
        return systemModel;
    }

    public void setSystemVersion(String systemVersion) {
        this.systemVersion = systemVersion;
    }

    public String getSystemVersion() {
        return systemVersion;
    }
}
