package com.ralvevan.teslaradar.helper;

/**
 * One ranked region entry, with the country it lies in.
 */
public class RankedRegion {

    private String countryCode;
    private String countryName;
    private int numVehicles;
    private int rank;
    private String regionName;

    public String getCountryCode() {
        return countryCode;
    }

    public String getCountryName() {
        return countryName;
    }

    public int getNumVehicles() {
        return numVehicles;
    }

    public int getRank() {
        return rank;
    }

    public String getRegionName() {
        return regionName;
    }
}
