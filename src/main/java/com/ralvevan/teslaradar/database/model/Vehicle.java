/*
 * Holds one vehicle record as a mutable bean, with integer code constants for type, variant, range
 * and color. Each private field has a plain getter and setter that do no validation, and nothing
 * here ties fields together or needs calls in any order. Most fields are boxed, so an unset value
 * reads as null, while databaseId is a primitive long and reads as 0 until set.
 */
package com.ralvevan.teslaradar.database.model;

import java.sql.Timestamp;

public class Vehicle {

    /**
     * Type codes 1 to 4 name the four models, and the two unknown codes sit outside that run at 0
     * and 10, so a check for 1 through 4 excludes both. The class itself never assigns any of
     * these codes.
     */
    public static final int TYPE_MODELS = 1;
    public static final int TYPE_MODELX = 2;
    public static final int TYPE_MODEL3 = 3;
    public static final int TYPE_MODELY = 4;
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_UNKNOWN_CHECKED = 10;

    /**
     * Variant, range and color codes each start at 1 and reuse the same small numbers, so a value
     * means something only together with its field. For example, 1 is VARIANT_PERFORMANCE in
     * vehicleVariant but RANGE_LONGRANGE in vehicleRange.
     */
    public static final int VARIANT_PERFORMANCE = 1;
    public static final int VARIANT_AWD = 2;
    public static final int VARIANT_RWD = 3;

    public static final int RANGE_LONGRANGE = 1;
    public static final int RANGE_STANDARD = 2;
    public static final int RANGE_STANDARD_PLUS = 3;

    /**
     * No color code is 0, so an unset or zero color matches no constant in this group.
     */
    public static final int COLOR_BLACK = 1;
    public static final int COLOR_WHITE = 2;
    public static final int COLOR_GRAY = 3;
    public static final int COLOR_RED = 4;
    public static final int COLOR_BLUE = 5;

    private String vehicleIdentification;
    private String beaconC;
    private String beaconP;
    private String beaconD;
    private String beaconR;
    private Integer beaconMinor;
    /**
     * Primitive, unlike the other numeric fields, so it cannot be null and stays 0 until
     * setDatabaseId is called.
     */
    private long databaseId;
    private Timestamp updatedAt;
    private Timestamp createdAt;
    private String vehicleUuid;
    /**
     * Boxed Boolean with three states: true, false, and null when never set. Unboxing it in a
     * condition throws NullPointerException on null.
     */
    private Boolean vehicleIgnore;
    private String vehicleVin;
    private String nickname;
    private Integer vehicleVariant;
    private Integer vehicleRange;
    private Integer vehicleColor;
    private Integer vehicleType;
    private Integer beaconMajor;

    public String getBeaconC() {
        return beaconC;
    }

    public String getBeaconD() {
        return beaconD;
    }

    public Integer getBeaconMinor() {
        return beaconMinor;
    }

    public String getBeaconP() {
        return beaconP;
    }

    public String getBeaconR() {
        return beaconR;
    }

    public Timestamp getCreatedAt() {
        return createdAt;
    }

    public long getDatabaseId() {
        return databaseId;
    }

    public String getNickname() {
        return nickname;
    }

    public Timestamp getUpdatedAt() {
        return updatedAt;
    }

    public Integer getVehicleColor() {
        return vehicleColor;
    }

    public String getVehicleIdentification() {
        return vehicleIdentification;
    }

    public Boolean getVehicleIgnore() {
        return vehicleIgnore;
    }

    public Integer getVehicleRange() {
        return vehicleRange;
    }

    public Integer getVehicleType() {
        return vehicleType;
    }

    public String getVehicleUuid() {
        return vehicleUuid;
    }

    public Integer getVehicleVariant() {
        return vehicleVariant;
    }

    public String getVehicleVin() {
        return vehicleVin;
    }

    public void setBeaconC(String beaconC) {
        this.beaconC = beaconC;
    }

    public void setBeaconD(String beaconD) {
        this.beaconD = beaconD;
    }

    public void setBeaconMinor(Integer beaconMinor) {
        this.beaconMinor = beaconMinor;
    }

    public void setBeaconP(String beaconP) {
        this.beaconP = beaconP;
    }

    public void setBeaconR(String beaconR) {
        this.beaconR = beaconR;
    }

    public void setCreatedAt(Timestamp createdAt) {
        this.createdAt = createdAt;
    }

    public void setDatabaseId(long databaseId) {
        this.databaseId = databaseId;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setUpdatedAt(Timestamp updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setVehicleColor(Integer vehicleColor) {
        this.vehicleColor = vehicleColor;
    }

    public void setVehicleIdentification(String vehicleIdentification) {
        this.vehicleIdentification = vehicleIdentification;
    }

    public void setVehicleIgnore(Boolean vehicleIgnore) {
        this.vehicleIgnore = vehicleIgnore;
    }

    public void setVehicleRange(Integer vehicleRange) {
        this.vehicleRange = vehicleRange;
    }

    /**
     * Accepts any Integer or null; nothing checks that the value is one of the TYPE_ codes.
     */
    public void setVehicleType(Integer vehicleType) {
        this.vehicleType = vehicleType;
    }

    public void setVehicleUuid(String vehicleUuid) {
        this.vehicleUuid = vehicleUuid;
    }

    public void setVehicleVariant(Integer vehicleVariant) {
        this.vehicleVariant = vehicleVariant;
    }

    public void setVehicleVin(String vehicleVin) {
        this.vehicleVin = vehicleVin;
    }
}
