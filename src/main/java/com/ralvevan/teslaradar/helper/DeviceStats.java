/*
 * Holds one device's statistics as a mutable bean: identity and platform text, home country and
 * region, first and latest activity times, counters and a rank. Each field has a plain getter and
 * setter, and nothing here computes or checks a value. The counters, rank and totals are therefore
 * only as consistent as the code that sets them. Counters are primitive ints and read 0 until set,
 * while strings and timestamps read null.
 */
package com.ralvevan.teslaradar.helper;

import java.sql.Timestamp;

public class DeviceStats {

    private String androidVersion;
    private String countryCode;
    private String countryName;
    /**
     * Held as given; nothing here derives it from the other device fields.
     */
    private String deviceHash;
    private String deviceManufacturer;
    private String deviceModel;
    private String deviceName;
    /**
     * Both activity times stay null until set, and nothing here checks that firstActivity is not
     * after latestActivity.
     */
    private Timestamp firstActivity;
    private int firstViews;
    private Timestamp latestActivity;
    /**
     * Primitive boolean, so its getter uses the bean is-prefix form isOldVersion rather than
     * getOldVersion. Property mappers that follow JavaBeans naming still see it as oldVersion.
     */
    private boolean oldVersion;
    private int outsideCountryViews;
    private int radarPoints;
    /**
     * Reads 0 until set, so a device that was never ranked cannot be told apart from one given
     * rank 0.
     */
    private int rank;
    private int referrals;
    /**
     * Region code and name are separate Strings set independently, as are country code and name.
     */
    private String regionCode;
    private String regionName;
    private int spottedVehicles;
    /**
     * A count kept apart from the two text fields below, which hold countries as single Strings
     * rather than lists. Nothing here keeps the count in step with the text.
     */
    private int totalCountries;
    private String totalCountryCodes;
    private String totalCountryNames;
    /**
     * The int counters accept any int, including negatives; no setter bounds them.
     */
    private int totalVehicleCount;
    private int totalViewEvents;

    public String getAndroidVersion() {
        return androidVersion;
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

    public Timestamp getFirstActivity() {
        return firstActivity;
    }

    public int getFirstViews() {
        return firstViews;
    }

    public Timestamp getLatestActivity() {
        return latestActivity;
    }

    public int getOutsideCountryViews() {
        return outsideCountryViews;
    }

    public int getRadarPoints() {
        return radarPoints;
    }

    public int getRank() {
        return rank;
    }

    public int getReferrals() {
        return referrals;
    }

    public String getRegionCode() {
        return regionCode;
    }

    public String getRegionName() {
        return regionName;
    }

    public int getSpottedVehicles() {
        return spottedVehicles;
    }

    public int getTotalCountries() {
        return totalCountries;
    }

    public String getTotalCountryCodes() {
        return totalCountryCodes;
    }

    public String getTotalCountryNames() {
        return totalCountryNames;
    }

    public int getTotalVehicleCount() {
        return totalVehicleCount;
    }

    public int getTotalViewEvents() {
        return totalViewEvents;
    }

    public boolean isOldVersion() {
        return oldVersion;
    }

    public void setAndroidVersion(String androidVersion) {
        this.androidVersion = androidVersion;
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

    public void setFirstActivity(Timestamp firstActivity) {
        this.firstActivity = firstActivity;
    }

    public void setFirstViews(int firstViews) {
        this.firstViews = firstViews;
    }

    public void setLatestActivity(Timestamp latestActivity) {
        this.latestActivity = latestActivity;
    }

    public void setOldVersion(boolean oldVersion) {
        this.oldVersion = oldVersion;
    }

    public void setOutsideCountryViews(int outsideCountryViews) {
        this.outsideCountryViews = outsideCountryViews;
    }

    public void setRadarPoints(int radarPoints) {
        this.radarPoints = radarPoints;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public void setReferrals(int referrals) {
        this.referrals = referrals;
    }

    public void setRegionCode(String regionCode) {
        this.regionCode = regionCode;
    }

    public void setRegionName(String regionName) {
        this.regionName = regionName;
    }

    public void setSpottedVehicles(int spottedVehicles) {
        this.spottedVehicles = spottedVehicles;
    }

    public void setTotalCountries(int totalCountries) {
        this.totalCountries = totalCountries;
    }

    public void setTotalCountryCodes(String totalCountryCodes) {
        this.totalCountryCodes = totalCountryCodes;
    }

    public void setTotalCountryNames(String totalCountryNames) {
        this.totalCountryNames = totalCountryNames;
    }

    public void setTotalVehicleCount(int totalVehicleCount) {
        this.totalVehicleCount = totalVehicleCount;
    }

    public void setTotalViewEvents(int totalViewEvents) {
        this.totalViewEvents = totalViewEvents;
    }
}
