/*
 * Holds one flattened row as a single mutable bean, joining a position (latitude, longitude,
 * altitude, time) with vehicle details (codes, nickname, VIN, id). All numeric fields are
 * primitives, so they never read null, and an unset one reads 0 or 0.0.
 */
package com.ralvevan.teslaradar.database.model;

import java.sql.Timestamp;

public class VehicleLogView {

    private double altitude;
    private Timestamp createdAt;
    /**
     * Latitude and longitude read 0.0 when unset, which is a valid coordinate, so an unset
     * position cannot be told apart from one at 0,0.
     */
    private double latitude;
    private double longitude;
    /**
     * An unset code reads 0. For vehicleType that is the same number as Vehicle.TYPE_UNKNOWN,
     * while for color, range and variant 0 matches none of the Vehicle constants.
     */
    private int vehicleColor;
    /**
     * Held as a String; no numeric vehicle id is kept in this row.
     */
    private String vehicleId;
    private String vehicleNickname;
    private int vehicleRange;
    private int vehicleType;
    private int vehicleVariant;
    private String vehicleVin;

    public double getAltitude() {
        return altitude;
    }

    public Timestamp getCreatedAt() {
        return createdAt;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getVehicleColor() {
        return vehicleColor;
    }

    public String getVehicleId() {
        return vehicleId;
    }

    public String getVehicleNickname() {
        return vehicleNickname;
    }

    public int getVehicleRange() {
        return vehicleRange;
    }

    public int getVehicleType() {
        return vehicleType;
    }

    public int getVehicleVariant() {
        return vehicleVariant;
    }

    public String getVehicleVin() {
        return vehicleVin;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public void setCreatedAt(Timestamp createdAt) {
        this.createdAt = createdAt;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setVehicleColor(int vehicleColor) {
        this.vehicleColor = vehicleColor;
    }

    public void setVehicleId(String vehicleId) {
        this.vehicleId = vehicleId;
    }

    public void setVehicleNickname(String vehicleNickname) {
        this.vehicleNickname = vehicleNickname;
    }

    public void setVehicleRange(int vehicleRange) {
        this.vehicleRange = vehicleRange;
    }

    public void setVehicleType(int vehicleType) {
        this.vehicleType = vehicleType;
    }

    public void setVehicleVariant(int vehicleVariant) {
        this.vehicleVariant = vehicleVariant;
    }

    public void setVehicleVin(String vehicleVin) {
        this.vehicleVin = vehicleVin;
    }
}
