/*
 * Holds a MIME-Version header as two non-negative ints, which the constructor and setters check,
 * and writes them as "major.minor".
 */
package com.garsavio.ob.ocsipra;

import javax.sip.InvalidArgumentException;
import javax.sip.header.MimeVersionHeader;

/**
 * The MIME-Version header, "major.minor".
 */
public class MimeVersionHeaderImpl extends BaseHeader implements MimeVersionHeader {
    private int major;
    private int minor;

    public MimeVersionHeaderImpl(int major, int minor) throws InvalidArgumentException {
        super("MIME-Version");
        // The major part is set first, so a negative major throws before the minor is looked at.
        setMajorVersion(major);
        setMinorVersion(minor);
    }

    protected MimeVersionHeaderImpl(MimeVersionHeaderImpl other) {
        super(other);
        this.major = other.major;
        // The values are copied without checks, since the source's setters already rejected
        // negatives.
        this.minor = other.minor;
    }

    @Override
    public MimeVersionHeaderImpl clone() {
        return new MimeVersionHeaderImpl(this);
    }

    @Override
    public int getMajorVersion() {
        return major;
    }

    @Override
    public void setMajorVersion(int major) throws InvalidArgumentException {
        if (major < 0) {
            throw new InvalidArgumentException("invalid major version: " + major);
        }
        this.major = major;
    }

    @Override
    public int getMinorVersion() {
        return minor;
    }

    @Override
    public void setMinorVersion(int minor) throws InvalidArgumentException {
        if (minor < 0) {
            throw new InvalidArgumentException("invalid minor version: " + minor);
        }
        this.minor = minor;
    }

    @Override
    public boolean equals(Object other) {
        // Both numbers must match for two headers to be equal.
        return other instanceof MimeVersionHeaderImpl && major == ((MimeVersionHeaderImpl) other).major
                && minor == ((MimeVersionHeaderImpl) other).minor;
    }

    @Override
    public EncodeBuffer encodeBody(EncodeBuffer buffer) {
        // Both numbers are written in plain decimal: major 1 and minor 0 give "1.0".
        return buffer.append(Integer.toString(major)).append('.').append(Integer.toString(minor));
    }
}
