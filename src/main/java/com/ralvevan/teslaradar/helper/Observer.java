/*
 * Holds the details a device reports about itself as String fields with plain getters and setters
 * and no checks. These cover advertisement id, platform and app versions, device identity, install
 * referrer, an observer key and a team id.
 */
package com.ralvevan.teslaradar.helper;

public class Observer {

    /**
     * All fields start null, so an Observer built without calling every setter carries nulls for
     * the rest.
     */
    private String advertisementId;
    private String androidVersion;
    /**
     * Versions are kept as text, so comparing them as Strings orders by character rather than
     * number: "10" sorts before "9".
     */
    private String appVersion;
    private String deviceManufacturer;
    private String deviceModel;
    private String deviceName;
    private String installReferrer;
    /**
     * The observer key and team id are opaque Strings to this class; it neither generates nor
     * checks them.
     */
    private String observerKey;
    private String teamId;

    public String getAdvertisementId() {
        return advertisementId;
    }

    public String getAndroidVersion() {
        return androidVersion;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getDeviceManufacturer() {
        return deviceManufacturer;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getInstallReferrer() {
        return installReferrer;
    }

    public String getObserverKey() {
        return observerKey;
    }

    public String getTeamId() {
        return teamId;
    }

    public void setAdvertisementId(String advertisementId) {
        this.advertisementId = advertisementId;
    }

    public void setAndroidVersion(String androidVersion) {
        this.androidVersion = androidVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setDeviceManufacturer(String deviceManufacturer) {
        this.deviceManufacturer = deviceManufacturer;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setInstallReferrer(String installReferrer) {
        this.installReferrer = installReferrer;
    }

    public void setObserverKey(String observerKey) {
        this.observerKey = observerKey;
    }

    public void setTeamId(String teamId) {
        this.teamId = teamId;
    }
}
