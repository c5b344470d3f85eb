/*
 * Holds the fields of a DNS signature record and converts them between constructor arguments, wire
 * format and zone-file text; concrete subclasses supply the record type. Times are kept as Date
 * values but travel as 32-bit second counts on the wire and as generalized-time strings in text.
 * The label count is derived from the owner name in the constructor, but taken as given when read
 * from wire or text.
 */
package com.garsavio.ob.ocsipra;

import java.io.IOException;
import java.util.Date;

import org.xbill.DNS.Compression;
import org.xbill.DNS.DNSInput;
import org.xbill.DNS.DNSOutput;
import org.xbill.DNS.DNSSEC;
import org.xbill.DNS.Name;
import org.xbill.DNS.Tokenizer;
import org.xbill.DNS.Type;
import org.xbill.DNS.utils.base64;

abstract class SignatureRecord extends DnsRecord {

    protected int covered;
    protected int algorithm;
    protected int labels;
    protected long originalTtl;
    protected Date expiration;
    protected Date inception;
    protected int keyTag;
    protected Name signer;
    /**
     * Stored as given and returned by getSignature without copying, so callers share the array.
     */
    protected byte [] signature;

    protected SignatureRecord() {
    }

    public SignatureRecord(Name name, int type, int dclass, long ttl,
            int covered, int alg, long origttl,
            Date expire, Date inception, int footprint,
            Name signer, byte [] signature) {
        super(name, type, dclass, ttl);
        Type.check(covered);
        // Throws for an original TTL outside the unsigned 32-bit range before any field is set.
        checkU32("origttl", origttl);
        this.covered = covered;
        this.algorithm = checkU8("alg", alg);
        this.labels = name.labels() - 1;
        if (name.isWild())
            this.labels--;
        this.originalTtl = origttl;
        this.expiration = expire;
        this.inception = inception;
        this.keyTag = checkU16("footprint", footprint);
        this.signer = checkName("signer", signer);
        this.signature = signature;
    }

    protected void rrFromWire(DNSInput in) throws IOException {
        covered = in.readU16();
        algorithm = in.readU8();
        labels = in.readU8();
        originalTtl = in.readU32();
        // Wire times are seconds since the epoch, so multiplying by 1000L gives the milliseconds
        // Date expects. rrToWire divides back by 1000, dropping any sub-second part.
        expiration = new Date(1000L * in.readU32());
        inception = new Date(1000L * in.readU32());
        keyTag = in.readU16();
        signer = new Name(in);
        signature = in.readByteArray();
    }

    protected void rdataFromString(Tokenizer st, Name origin) throws IOException {
        String typeString = st.getString();
        covered = Type.value(typeString);
        // Type.value returns a negative value for an unknown mnemonic, which becomes a tokenizer
        // error naming the bad text.
        if (covered < 0)
            throw st.exception("Invalid type: " + typeString);
        
        String algString = st.getString();
        algorithm = DNSSEC.Algorithm.value(algString);
        if (algorithm < 0)
            throw st.exception("Invalid algorithm: " + algString);
        
        // Text input takes the label count as written; it is not recomputed from the owner name.
        labels = st.getUInt8();
        originalTtl = st.getTTL();
        expiration = GeneralizedTimeUtil.parse(st.getString());
        inception = GeneralizedTimeUtil.parse(st.getString());
        keyTag = st.getUInt16();
        signer = st.getName(origin);
        signature = st.getBase64();
    }

    protected String rrToString() {
        StringBuffer sb = new StringBuffer();
        sb.append(Type.string(covered));
        sb.append(" ");
        sb.append(algorithm);
        sb.append(" ");
        sb.append(labels);
        sb.append(" ");
        sb.append(originalTtl);
        sb.append(" ");
        // With the multiline option, the fields from expiration onward go inside parentheses. The
        // base64 signature is split into 64-character lines prefixed by a tab, and the final true
        // argument to formatString closes the group.
        if (DnsOptions.hasOption("multiline"))
            sb.append("(\n\t");
        sb.append(GeneralizedTimeUtil.format(expiration));
        sb.append(" ");
        sb.append(GeneralizedTimeUtil.format(inception));
        sb.append(" ");
        sb.append(keyTag);
        sb.append(" ");
        sb.append(signer);
        if (DnsOptions.hasOption("multiline")) {
            sb.append("\n");
            sb.append(base64.formatString(signature, 64, "\t", true));
        } else {
            sb.append(" ");
            sb.append(base64.toString(signature));
        }
        return sb.toString();
    }

    public int getTypeCovered() {
        return covered;
    }

    public int getAlgorithm() {
        return algorithm;
    }

    public int getLabels() {
        return labels;
    }

    public long getOriginalTtl() {
        return originalTtl;
    }

    public Date getExpire() {
        return expiration;
    }

    public Date getInception() {
        return inception;
    }

    public int getKeyTag() {
        return keyTag;
    }

    public Name getSigner() {
        return signer;
    }

    public byte [] getSignature() {
        return signature;
    }

    protected void rrToWire(DNSOutput out, Compression c, boolean canonical) {
        out.writeU16(covered);
        out.writeU8(algorithm);
        out.writeU8(labels);
        out.writeU32(originalTtl);
        out.writeU32(expiration.getTime() / 1000);
        out.writeU32(inception.getTime() / 1000);
        out.writeU16(keyTag);
        // Passing null compression writes the signer name in full, in canonical form when
        // requested.
        signer.toWire(out, null, canonical);
        out.writeByteArray(signature);
    }

}
