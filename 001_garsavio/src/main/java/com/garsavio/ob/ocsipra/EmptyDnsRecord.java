package com.garsavio.ob.ocsipra;

import java.io.IOException;

import org.xbill.DNS.Tokenizer;

/**
 * A record with no rdata: it reads and writes nothing and prints as an empty string.
 */
class EmptyDnsRecord extends DnsRecord {
	DnsRecord cloneRecord() {
		return new EmptyDnsRecord();
	}
    void readFrom(BitmapReader reader) throws IOException {
    }
    void readFromTokenizer(Tokenizer tok, Name origin) throws IOException {
    }
    String rdataToString() {
        return "";
    }
    void writeTo(WireOutput out, Compression c, boolean canonical) {
    }
}
