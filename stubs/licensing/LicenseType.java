// Stand-in for the licence types of an attribution library that no registry serves (see README).
package licensing;

public enum LicenseType {
    APACHE("Apache License 2.0");

    public final String licenseName;

    LicenseType(String licenseName) {
        this.licenseName = licenseName;
    }
}
