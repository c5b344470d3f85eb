/*
 * DNS record with no data: reading consumes nothing, writing emits nothing and the text form is
 * empty, while createEmpty yields another instance.
 */
package com.garsavio.ob.ocsipra;

import java.io.IOException;

import org.xbill.DNS.Compression;
import org.xbill.DNS.DNSInput;
import org.xbill.DNS.DNSOutput;
import org.xbill.DNS.Name;
import org.xbill.DNS.Tokenizer;

class EmptyDnsRecord extends DnsRecord {
	DnsRecord createEmpty() {
		return new EmptyDnsRecord();
	}
    protected void rrFromWire(DNSInput reader) throws IOException {
    }
    protected void rdataFromString(Tokenizer tok, Name origin) throws IOException {
    }
    protected String rrToString() {
        return "";
    }
    protected void rrToWire(DNSOutput out, Compression c, boolean canonical) {
    }
}
