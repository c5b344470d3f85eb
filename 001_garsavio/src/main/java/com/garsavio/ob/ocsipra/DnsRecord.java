package com.garsavio.ob.ocsipra;

import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.RelativeNameException;

/**
 * Base of this package's record classes: dnsjava's Record, whose hooks they implement, plus the
 * field checks they call (dnsjava keeps its own checks package-private).
 */
public abstract class DnsRecord extends Record {

    protected DnsRecord() {
    }

    protected DnsRecord(Name name, int type, int dclass, long ttl) {
        super(name, type, dclass, ttl);
    }

    static int checkU8(String field, int val) {
        return (int) checkUnsigned(field, val, 0xFF, 8);
    }

    static int checkU16(String field, int val) {
        return (int) checkUnsigned(field, val, 0xFFFF, 16);
    }

    static long checkU32(String field, long val) {
        return checkUnsigned(field, val, 0xFFFFFFFFL, 32);
    }

    static Name checkName(String field, Name name) {
        if (!name.isAbsolute())
            throw new RelativeNameException(name);
        return name;
    }

    private static long checkUnsigned(String field, long val, long max, int bits) {
        if (val < 0 || val > max)
            throw new IllegalArgumentException("\"" + field + "\" " + val
                    + " must be an unsigned " + bits + " bit value");
        return val;
    }
}
