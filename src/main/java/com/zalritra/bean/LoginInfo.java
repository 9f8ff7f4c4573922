/*
 * A mutable holder for what a device reports at account setup: user id and password, app identity
 * and versions, device name and type, network type, language and identifyKey. Callers fill it one
 * setter at a time. Only userId can be read back through the class; every other field has a setter
 * but no getter.
 */
package com.zalritra.bean;

/**
 * What the device tells the server when a driver sets up or migrates the account; sent as JSON.
 */
public class LoginInfo {

    private String userId;
    /**
     * Kept exactly as the setter received it; nothing here masks or changes it.
     */
    private String password;
    private String appFrom;
    private String appId;
    private String appVersion;
    private String deviceName;
    private String deviceType;
    private String networkType;
    private String version;
    private String language;
    private String identifyKey;

    /**
     * The only getter, so userId is the sole value a caller can read back from a filled object.
     */
    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setAppFrom(String appFrom) {
        this.appFrom = appFrom;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setNetworkType(String networkType) {
        this.networkType = networkType;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setIdentifyKey(String identifyKey) {
        this.identifyKey = identifyKey;
    }
}
