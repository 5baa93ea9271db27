package com.ralvevan.teslaradar.helper;

/**
 * The rankings of one download. Each part is null until the service sends it.
 */
public class Rankings {

    private RegionRanking regionRanking;
    private CountryRanking countryRanking;
    private CountryRanking allCountryRanking;
    private RegionRanking allRegionRanking;
    private DeviceRanking deviceRanking;

    public RegionRanking getRegionRanking() {
        return regionRanking;
    }

    public CountryRanking getCountryRanking() {
        return countryRanking;
    }

    public CountryRanking getAllCountryRanking() {
        return allCountryRanking;
    }

    public RegionRanking getAllRegionRanking() {
        return allRegionRanking;
    }

    public DeviceRanking getDeviceRanking() {
        return deviceRanking;
    }
}
