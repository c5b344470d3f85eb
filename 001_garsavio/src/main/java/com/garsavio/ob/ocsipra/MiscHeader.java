package com.garsavio.ob.ocsipra;

import java.util.List;

import org.xbill.DNS.Name;

public class MiscHeader extends GenericHeaderBase {

    MiscHeader() {
    }
    
    public MiscHeader(Name rrName, int dclass, long ttl, List strings) {
        // Passes the fixed type value 99, holding either a list of strings or a single string.
        super(rrName, 99, dclass, ttl, strings);
    }
    
    public MiscHeader(Name rrName, int dclass, long ttl, String txt) {
        super(rrName, 99, dclass, ttl, txt);
    }

    /**
     * Returns an empty instance for the base class to fill.
     */
    DnsRecord createEmpty() {
        return new MiscHeader();
    }

}
