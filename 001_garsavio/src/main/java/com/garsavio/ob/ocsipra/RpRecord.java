package com.garsavio.ob.ocsipra;

import java.io.IOException;

import org.xbill.DNS.Tokenizer;

/**
 * An RP Record.  This includes mailboxes for the responsible person and
 * "owner" of this zone.
 */
public class RpRecord extends DnsRecord {
    private DnsName responsibleAddress;
    private DnsName errorAddress;

    RpRecord() {}

    DnsRecord createEmpty() {
        return new RpRecord();
    }

    /**
     * Creates an RP Record from the given data.
     * @param name The ownername of the record.
     * @param dclass The class of the record.
     * @param ttl The ttl of the record.
     * @param responsibleAddress The address of the responsible party.
     * @param errorAddress The domain name for which error mailboxes are listed.
     */
    public RpRecord(DnsName name, int dclass, long ttl,
            DnsName responsibleAddress, DnsName errorAddress) {
        // Both names are validated by checkName before being stored.
        super(name, 14, dclass, ttl);
        this.responsibleAddress = checkName("responsibleAddress",
                    responsibleAddress);
        this.errorAddress = checkName("errorAddress", errorAddress);
    }

    /**
     * The responsible address always comes before the error address. Reading, parsing, printing
     * and wire output all keep that order.
     */
    void readRdata(DnsByteReader in) throws IOException {
        responsibleAddress = new DnsName(in);
        errorAddress = new DnsName(in);
    }

    void parseRdata(Tokenizer st, DnsName origin) throws IOException {
        responsibleAddress = st.a(origin);
        errorAddress = st.a(origin);
    }

    String rdataToString() {
        StringBuffer sb = new StringBuffer();
        sb.append(responsibleAddress);
        sb.append(" ");
        sb.append(errorAddress);
        return sb.toString();
    }

    /**
     * Returns the mailbox of the responsible party.
     */
    public DnsName getResponsibleAddress() {
        return responsibleAddress;
    }

    /**
     * Returns the domain name for which error information is listed.
     */
    public DnsName getErrorAddress() {
        return errorAddress;
    }

    void rdataToWire(WireWriter out, HeaderIndexTable c, boolean canonical) {
        // A null table is passed instead of c, so both names are written uncompressed even when a
        // table is supplied.
        responsibleAddress.rdataToWire(out, null, canonical);
        errorAddress.rdataToWire(out, null, canonical);
    }
}
