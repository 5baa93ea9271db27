/*
 * Holds map-wide totals with a creation time and an object version, each set and read through
 * plain accessors.
 */
package com.ralvevan.teslaradar.helper;

public class MapStats {

    /**
     * Primitive long, but getCreatedAt returns a boxed Long, so the getter autoboxes and never
     * returns null; an unset value comes back as 0.
     */
    private long createdAt;
    /**
     * Counts are boxed Integers and read null until set, unlike createdAt.
     */
    private Integer numCountries;
    private Integer numObserver;
    private Integer numRegions;
    private Integer numVehicle;
    private Integer numViewlog;
    private Integer objVersion;

    public Long getCreatedAt() {
        return createdAt;
    }

    public Integer getNumCountries() {
        return numCountries;
    }

    public Integer getNumObserver() {
        return numObserver;
    }

    public Integer getNumRegions() {
        return numRegions;
    }

    public Integer getNumVehicle() {
        return numVehicle;
    }

    public Integer getNumViewlog() {
        return numViewlog;
    }

    public Integer getObjVersion() {
        return objVersion;
    }

    /**
     * Takes a primitive long, so a caller passing a null Long gets a NullPointerException on
     * unboxing.
     */
    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public void setNumCountries(Integer numCountries) {
        this.numCountries = numCountries;
    }

    public void setNumObserver(Integer numObserver) {
        this.numObserver = numObserver;
    }

    public void setNumRegions(Integer numRegions) {
        this.numRegions = numRegions;
    }

    public void setNumVehicle(Integer numVehicle) {
        this.numVehicle = numVehicle;
    }

    public void setNumViewlog(Integer numViewlog) {
        this.numViewlog = numViewlog;
    }

    public void setObjVersion(Integer objVersion) {
        this.objVersion = objVersion;
    }
}
