package app.sharing;

/**
 * One ranged beacon as TeslaRadarService keeps it in beacons, keyed by its Bluetooth address. The
 * name is "S", the 16-character vehicle id and the role letter C, D, P or R.
 */
public class SyncRecord {
    public String name;
    public String address;
    public String uuid;
    public Integer minor;
    public Integer rssi;
    /**
     * When the beacon was last ranged, in milliseconds since the epoch.
     */
    public long lastSeen;
    /**
     * Set once groupBeaconsIntoVehicles has put the beacon into a vehicle.
     */
    public boolean grouped;
}
