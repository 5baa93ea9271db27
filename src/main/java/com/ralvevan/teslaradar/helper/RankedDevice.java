package com.ralvevan.teslaradar.helper;

/**
 * One ranked device. deviceHash identifies it; the name is null when the owner set none.
 */
public class RankedDevice {

    private String countryCode;
    private String countryName;
    private String deviceHash;
    private String deviceManufacturer;
    private String deviceModel;
    private String deviceName;
    private int radarPoints;
    private int rank;
    private String regionName;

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

    public int getRadarPoints() {
        return radarPoints;
    }

    public int getRank() {
        return rank;
    }

    public String getRegionName() {
        return regionName;
    }
}
