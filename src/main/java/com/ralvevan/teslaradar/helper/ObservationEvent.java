/*
 * Holds one observation event as a mutable bean of descriptive Strings and a Timestamp, and orders
 * events by that Timestamp with the newest first. All fields are plain getter and setter pairs;
 * only compareTo reads a field.
 */
package com.ralvevan.teslaradar.helper;

import java.sql.Timestamp;

/**
 * Implements raw Comparable, so compareTo takes Object and casts it; comparing with anything but
 * an ObservationEvent throws ClassCastException.
 */
public class ObservationEvent implements Comparable {

    private String activityType;
    private String countryCode;
    private String countryName;
    private String deviceHash;
    private String deviceManufacturer;
    private String deviceModel;
    private String deviceName;
    /**
     * The only field compareTo uses, so it must be set on every event that is sorted.
     */
    private Timestamp observationTime;
    private String observerCountryCode;
    private String regionName;
    /**
     * Vehicle country and type are text here, not the integer codes that Vehicle uses.
     */
    private String vehicleCountry;
    private String vehicleType;

    @Override
    public int compareTo(Object o) {
        final ObservationEvent other = (ObservationEvent) o;
        // Reverses the usual order by asking the other event to compare against this one. With
        // this at 10:00 and other at 11:00 the result is positive, so this sorts after other and
        // the newest event comes first. A null observationTime on either side throws
        // NullPointerException.
        return other.getObservationTime().compareTo(getObservationTime());
    }

    public String getActivityType() {
        return activityType;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getCountryName() {
        return countryName;
    }

    public String getDeviceHash() {
        return deviceHash;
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

    public Timestamp getObservationTime() {
        return observationTime;
    }

    public String getObserverCountryCode() {
        return observerCountryCode;
    }

    public String getRegionName() {
        return regionName;
    }

    public String getVehicleCountry() {
        return vehicleCountry;
    }

    public String getVehicleType() {
        return vehicleType;
    }

    public void setActivityType(String activityType) {
        this.activityType = activityType;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public void setDeviceHash(String deviceHash) {
        this.deviceHash = deviceHash;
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

    public void setObservationTime(Timestamp observationTime) {
        this.observationTime = observationTime;
    }

    public void setObserverCountryCode(String observerCountryCode) {
        this.observerCountryCode = observerCountryCode;
    }

    public void setRegionName(String regionName) {
        this.regionName = regionName;
    }

    public void setVehicleCountry(String vehicleCountry) {
        this.vehicleCountry = vehicleCountry;
    }

    public void setVehicleType(String vehicleType) {
        this.vehicleType = vehicleType;
    }
}
