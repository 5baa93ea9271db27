/*
 * Wraps a list of RankedCountry entries; the field is public as well as exposed by accessors, so
 * callers may read or replace the list either way.
 */
package com.ralvevan.teslaradar.helper;

import java.util.List;

public class CountryRanking {

    public List<RankedCountry> rankedCountries;

    public List<RankedCountry> getRankedCountries() {
        return rankedCountries;
    }

    public void setRankedCountries(List<RankedCountry> rankedCountries) {
        this.rankedCountries = rankedCountries;
    }
}
