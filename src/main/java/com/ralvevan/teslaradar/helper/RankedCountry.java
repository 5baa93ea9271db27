/*
 * Holds one country's entry in a ranking: its code and name, a vehicle count and a rank number.
 */
package com.ralvevan.teslaradar.helper;

public class RankedCountry {

    private String countryCode;
    private String countryName;
    /**
     * Both numbers are primitive ints and read 0 until set. Nothing here derives rank from
     * numVehicles, so ties and order depend on whoever sets them.
     */
    private int numVehicles;
    private int rank;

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

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public void setNumVehicles(int numVehicles) {
        this.numVehicles = numVehicles;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }
}
