// Stand-in for a library entry of an attribution library that no registry serves (see README).
package licensing;

import java.util.List;

/**
 * One library to credit. Entries order by name, so a sorted set lists them alphabetically.
 */
public class LibraryAttribution implements Comparable<LibraryAttribution> {
    public final String name;
    public final List<String> copyrightNotices;
    public final List<String> licenseNames;
    public final String website;

    /**
     * The last argument is the full library's licence text link; this stand-in shows none.
     */
    public LibraryAttribution(String name, List<String> copyrightNotices, List<String> licenseNames, String website, String licenseTextLink) {
        this.name = name;
        this.copyrightNotices = copyrightNotices;
        this.licenseNames = licenseNames;
        this.website = website;
    }

    @Override
    public int compareTo(LibraryAttribution other) {
        return name.compareToIgnoreCase(other.name);
    }
}
