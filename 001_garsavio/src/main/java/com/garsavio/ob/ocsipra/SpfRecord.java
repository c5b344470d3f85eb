/*
 * A text DNS record built on TextRecord with fixed type code 99, from a list of strings or one
 * string; createEmpty returns a blank SpfRecord.
 */
package com.garsavio.ob.ocsipra;

import java.util.List;

import org.xbill.DNS.Name;

public class SpfRecord extends TextRecord {

    SpfRecord() {
    }
    
    public SpfRecord(Name rrName, int dclass, long ttl, List strings) {
        super(rrName, 99, dclass, ttl, strings);
    }
    
    public SpfRecord(Name rrName, int dclass, long ttl, String txt) {
        super(rrName, 99, dclass, ttl, txt);
    }

    DnsRecord createEmpty() {
        return new SpfRecord();
    }

}
