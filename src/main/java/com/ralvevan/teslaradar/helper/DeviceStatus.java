/*
 * Pairs an advertisement id with an Observer. Observer carries its own advertisementId, so these
 * are two separate fields that nothing here keeps equal.
 */
package com.ralvevan.teslaradar.helper;

public class DeviceStatus {

    private String advertisementId;
    private Observer observer;

    public String getAdvertisementId() {
        return advertisementId;
    }

    public Observer getObserver() {
        return observer;
    }

    public void setAdvertisementId(String advertisementId) {
        this.advertisementId = advertisementId;
    }

    public void setObserver(Observer observer) {
        this.observer = observer;
    }
}
