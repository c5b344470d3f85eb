package com.garsavio.ob.ocsipra;

import java.io.IOException;

import org.xbill.DNS.Compression;
import org.xbill.DNS.DNSInput;
import org.xbill.DNS.DNSOutput;
import org.xbill.DNS.Name;
import org.xbill.DNS.Tokenizer;

/**
 * A MINFO Record.  This includes the mailbox responsible for a mailing list
 * or mailbox, and the mailbox that receives its error messages.
 */
public class MinfoRecord extends DnsRecord {
    private Name responsibleAddress;
    private Name errorAddress;

    MinfoRecord() {}

    DnsRecord createEmpty() {
        return new MinfoRecord();
    }

    /**
     * Creates a MINFO Record from the given data.
     * @param name The ownername of the record.
     * @param dclass The class of the record.
     * @param ttl The ttl of the record.
     * @param responsibleAddress The address of the responsible party.
     * @param errorAddress The domain name for which error mailboxes are listed.
     */
    public MinfoRecord(Name name, int dclass, long ttl,
            Name responsibleAddress, Name errorAddress) {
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
    protected void rrFromWire(DNSInput in) throws IOException {
        responsibleAddress = new Name(in);
        errorAddress = new Name(in);
    }

    protected void rdataFromString(Tokenizer st, Name origin) throws IOException {
        responsibleAddress = st.getName(origin);
        errorAddress = st.getName(origin);
    }

    protected String rrToString() {
        StringBuffer sb = new StringBuffer();
        sb.append(responsibleAddress);
        sb.append(" ");
        sb.append(errorAddress);
        return sb.toString();
    }

    /**
     * Returns the mailbox of the responsible party.
     */
    public Name getResponsibleAddress() {
        return responsibleAddress;
    }

    /**
     * Returns the domain name for which error information is listed.
     */
    public Name getErrorAddress() {
        return errorAddress;
    }

    protected void rrToWire(DNSOutput out, Compression c, boolean canonical) {
        // A null table is passed instead of c, so both names are written uncompressed even when a
        // table is supplied.
        responsibleAddress.toWire(out, null, canonical);
        errorAddress.toWire(out, null, canonical);
    }
}
