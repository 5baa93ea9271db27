package com.ralvevan.teslaradar.helper;

import java.util.List;

public class RegionRanking {

    /**
     * Null until assigned. The getter returns this same list, not a copy.
     */
    public List<RankedRegion> rankedRegions;

    public List<RankedRegion> getRankedRegions() {
        return rankedRegions;
    }
}
