/*
 * Wraps a list of RankedDevice entries; the list field is public, so it can be read or replaced
 * with or without the accessors.
 */
package com.ralvevan.teslaradar.helper;

import java.util.List;

public class DeviceRanking {

    public List<RankedDevice> rankedDevices;

    public List<RankedDevice> getRankedDevices() {
        return rankedDevices;
    }

    public void setRankedDevices(List<RankedDevice> rankedDevices) {
        this.rankedDevices = rankedDevices;
    }
}
