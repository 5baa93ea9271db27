/*
 * Holds one logged position of a vehicle as a mutable bean: coordinates, altitude, a detected
 * activity code with its confidence, a creation time and two ways to refer to the vehicle. Each
 * field is set and read through a plain setter and getter with no checks.
 */
package com.ralvevan.teslaradar.database.model;

import java.sql.Timestamp;

public class VehicleLog {

    /**
     * Primitive long, so it reads 0 until set; every other field is boxed and reads null until
     * set.
     */
    private long databaseId;
    private Double altitude;
    /**
     * Activity and its confidence are separate Integers, so either can be present without the
     * other.
     */
    private Integer detectedActivity;
    private Integer detectedActivityConfidence;
    private Double latitude;
    private Double longitude;
    private Timestamp createdAt;
    /**
     * Boxed Long, so an entry can hold no numeric vehicle id and still name the vehicle through
     * vehicleIdentification.
     */
    private Long vehicleDatabaseId;
    private String vehicleIdentification;

    public Double getAltitude() {
        return altitude;
    }

    public Timestamp getCreatedAt() {
        return createdAt;
    }

    public long getDatabaseId() {
        return databaseId;
    }

    public Integer getDetectedActivity() {
        return detectedActivity;
    }

    public Integer getDetectedActivityConfidence() {
        return detectedActivityConfidence;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public Long getVehicleDatabaseId() {
        return vehicleDatabaseId;
    }

    public String getVehicleIdentification() {
        return vehicleIdentification;
    }

    public void setAltitude(Double altitude) {
        this.altitude = altitude;
    }

    public void setCreatedAt(Timestamp createdAt) {
        this.createdAt = createdAt;
    }

    public void setDatabaseId(long databaseId) {
        this.databaseId = databaseId;
    }

    public void setDetectedActivity(Integer detectedActivity) {
        this.detectedActivity = detectedActivity;
    }

    public void setDetectedActivityConfidence(Integer detectedActivityConfidence) {
        this.detectedActivityConfidence = detectedActivityConfidence;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public void setVehicleDatabaseId(Long vehicleDatabaseId) {
        this.vehicleDatabaseId = vehicleDatabaseId;
    }

    public void setVehicleIdentification(String vehicleIdentification) {
        this.vehicleIdentification = vehicleIdentification;
    }
}
