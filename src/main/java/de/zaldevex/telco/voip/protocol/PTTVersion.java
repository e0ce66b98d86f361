/*
 * Holds a major.minor.build version with an optional revision, parsed from dotted strings by
 * buildVersion and compared field by field. Equality, hashing and every ordering method look only
 * at major, minor and build, so versions that differ only in revision compare equal. VERSION_IMPL
 * describes this implementation, while SERVER_VERSION starts null.
 */
package de.zaldevex.telco.voip.protocol;

import com.elvirix.obfuscated.TextUtils;

import de.zaldevex.telco.util.NoObfuscate;

public class PTTVersion implements NoObfuscate {
    public static final PTTVersion VERSION_IMPL = new PTTVersion(6, 1, 5, 615033);

    /**
     * Public and mutable; it starts null, so it has to be checked before comparing against it.
     */
    public static PTTVersion SERVER_VERSION = null;

    /**
     * Revision 0 doubles as unknown, so a version constructed with revision 0 reports hasRevision
     * as false.
     */
    public final static int REVISION_UNKNOWN = 0;

    private int versionBuild = 0;

    private int versionMajor = 0;

    private int versionMinor = 0;

    private int revision = REVISION_UNKNOWN;

    public PTTVersion(int _major, int _minor, int _build, int _revision) {
        this.versionMajor = _major;
        this.versionMinor = _minor;
        this.versionBuild = _build;
        this.revision = _revision;
    }

    public PTTVersion(int _major, int _minor, int _build) {
        this.versionMajor = _major;
        this.versionMinor = _minor;
        this.versionBuild = _build;
    }

    public static PTTVersion buildVersion(String versionString) {
        int major = 0;
        int minor = 0;
        int build = 0;

        String versionStrings[] = TextUtils.splitString(versionString, ".");

        if (versionStrings.length > 3 || versionStrings.length <= 0) {
            throw new IllegalArgumentException("Version String invalid: " + versionString);
        }
        else {
            major = Integer.parseInt(versionStrings[0]);
            minor = versionStrings.length >= 2 ? Integer.parseInt(versionStrings[1]) : 0;
            build = versionStrings.length >= 3 ? Integer.parseInt(versionStrings[2]) : 0;
        }

        return new PTTVersion(major, minor, build);
    }

    public int getVersionBuild() {
        return versionBuild;
    }

    public int getVersionMajor() {
        return versionMajor;
    }

    public int getVersionMinor() {
        return versionMinor;
    }

    public boolean hasRevision() {
        return this.revision != REVISION_UNKNOWN;
    }

    /**
     * Throws for an unknown revision, so callers check hasRevision first.
     */
    public int getRevision() {
        if (!hasRevision()) {
            throw new IllegalStateException("software revision unknown");
        }
        return revision;
    }

    public String getVersionString() {
        return new StringBuffer().append(this.versionMajor).append(".").append(this.versionMinor).append(".").append(
            this.versionBuild).toString();
    }

    /**
     * Appends " r" and the revision when known, so VERSION_IMPL gives "6.1.5 r615033"; otherwise
     * the text matches getVersionString.
     */
    public String getVersionLine() {
        StringBuffer sb = new StringBuffer();
        sb.append(this.versionMajor);
        sb.append(".");
        sb.append(this.versionMinor);
        sb.append(".");
        sb.append(this.versionBuild);
        sb.append("");
        if (hasRevision()) {
            sb.append(" r");
            sb.append(getRevision());
        }
        return sb.toString();
    }

    public String toString() {
        return getVersionString();
    }

    /**
     * Compares major, then minor, then build, each only when the higher parts are equal. 6.1.5
     * against 6.2.0 is lower by minor, but 7.0.0 against 6.9.9 is not lower, because major differs
     * even though 0 < 9.
     */
    public boolean lowerThan(PTTVersion version) {
        if (this.versionMajor < version.versionMajor) {
            return true;
        }
        else if (this.versionMinor < version.versionMinor && this.versionMajor == version.versionMajor) {
            return true;
        }
        else if (this.versionBuild < version.versionBuild && this.versionMajor == version.versionMajor
            && this.versionMinor == version.versionMinor) {
            return true;
        }
        return false;
    }

    /**
     * Relies on equals, so revision is ignored and 6.1.5 r1 and 6.1.5 r2 are each lower-or-equal
     * to the other.
     */
    public boolean lowerEqualsThan(PTTVersion version) {
        return lowerThan(version) || this.equals(version);
    }

    public boolean greaterThan(PTTVersion version) {
        if (this.versionMajor > version.versionMajor) {
            return true;
        }
        else if (this.versionMinor > version.versionMinor && this.versionMajor == version.versionMajor) {
            return true;
        }
        else if (this.versionBuild > version.versionBuild && this.versionMajor == version.versionMajor
            && this.versionMinor == version.versionMinor) {
            return true;
        }
        return false;
    }

    public boolean greaterEqualsThan(PTTVersion version) {
        return greaterThan(version) || this.equals(version);
    }

    /**
     * Parses through buildVersion, so it throws on the same malformed input.
     */
    public boolean greaterThan(String version) {
        return this.greaterThan(buildVersion(version));
    }

    public boolean lowerThan(String version) {
        return this.lowerThan(buildVersion(version));
    }

    public boolean equals(Object o) {
        if (!(o instanceof PTTVersion)) {
            return false;
        }

        PTTVersion validVersionObject = (PTTVersion) o;

        return this.versionMajor == validVersionObject.versionMajor
            && this.versionMinor == validVersionObject.versionMinor
            && this.versionBuild == validVersionObject.versionBuild;
    }

    /**
     * Uses the same three fields as equals, so 6.1.5 hashes to (6*31+1)*31+5 = 5802.
     */
    public int hashCode() {
        return (this.versionMajor * 31 + this.versionMinor) * 31 + this.versionBuild;
    }

    public boolean greaterEqualsThan(String version) {
        return this.greaterEqualsThan(buildVersion(version));
    }

    public boolean lowerEqualsThan(String version) {
        return this.lowerEqualsThan(buildVersion(version));
    }
}
