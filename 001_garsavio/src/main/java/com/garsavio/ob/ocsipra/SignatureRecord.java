package com.garsavio.ob.ocsipra;

import java.io.IOException;
import java.util.Date;

import org.xbill.DNS.Tokenizer;

/**
 * The fields follow wire order, and the signature is the trailing, unbounded part.
 */
abstract class SignatureRecord extends DnsRecord {

    protected int type;
    protected int algorithm;
    protected int labels;
    protected long originalTtl;
    protected Date expiration;
    protected Date inception;
    protected int keyTag;
    protected DnsName signer;
    protected byte [] signature;

    protected SignatureRecord() {
    }

    public SignatureRecord(DnsName name, int type, int dclass, long ttl,
            int covered, int alg, long origttl,
            Date expire, Date inception, int footprint,
            DnsName signer, byte [] signature) {
        super(name, type, dclass, ttl);
        // The covered type and original TTL are validated here. The dates and the signature are
        // not checked.
        RecordType.check(covered);
        Ttl.check(origttl);
        // This field holds the covered type, not the record's own type passed to super.
        this.type = covered;
        this.algorithm = checkU8("alg", alg);
        // Counts labels without the root and without a leading wildcard. For example,
        // "*.example.com." has 4 labels, which gives 4 - 1 - 1 = 2.
        this.labels = name.labelCount() - 1;
        if (name.isWild())
            this.labels--;
        this.originalTtl = origttl;
        this.expiration = expire;
        this.inception = inception;
        this.keyTag = checkU16("footprint", footprint);
        this.signer = checkName("signer", signer);
        this.signature = signature;
    }

    void rrFromWire(DnsByteReader in) throws IOException {
        type = in.readU16();
        algorithm = in.readU8();
        labels = in.readU8();
        originalTtl = in.readU32();
        // Wire times are unsigned 32-bit seconds, scaled to milliseconds in long arithmetic. For
        // example, 1700000000 becomes 1700000000000.
        expiration = new Date(1000L * in.readU32());
        inception = new Date(1000L * in.readU32());
        keyTag = in.readU16();
        signer = new DnsName(in);
        // The signature takes all remaining rdata, so it must be read last.
        signature = in.readRemaining();
    }

    void rdataFromString(Tokenizer st, DnsName origin) throws IOException {
        String typeString = st.a_5();
        type = RecordType.fromText(typeString);
        if (type < 0)
            throw st.a_10("Invalid type: " + typeString);
        
        String algString = st.a_5();
        algorithm = Dnssec.Algorithm.fromText(algString);
        if (algorithm < 0)
            throw st.a_10("Invalid algorithm: " + algString);
        
        labels = st.b_3();
        originalTtl = st.c_2();
        expiration = TimeFormat.parse(st.a_5());
        inception = TimeFormat.parse(st.a_5());
        keyTag = st.a_7();
        signer = st.a(origin);
        signature = st.a_9();
    }

    String rdataToString() {
        StringBuffer sb = new StringBuffer();
        sb.append(RecordType.toText(type));
        sb.append(" ");
        // The algorithm is printed as a number, although the text parser accepts names.
        sb.append(algorithm);
        sb.append(" ");
        sb.append(labels);
        sb.append(" ");
        sb.append(originalTtl);
        sb.append(" ");
        // Multiline output moves the dates onto an indented line and splits the signature into
        // 64-character base64 lines.
        if (DnsOptions.hasOption("multiline"))
            sb.append("(\n\t");
        sb.append(TimeFormat.format(expiration));
        sb.append(" ");
        sb.append(TimeFormat.format(inception));
        sb.append(" ");
        sb.append(keyTag);
        sb.append(" ");
        sb.append(signer);
        if (DnsOptions.hasOption("multiline")) {
            sb.append("\n");
            sb.append(Base64Codec.formatString(signature, 64, "\t", true));
        } else {
            sb.append(" ");
            sb.append(Base64Codec.encode(signature));
        }
        return sb.toString();
    }

    /**
     * Returns the covered type.
     */
    public int getType() {
        return type;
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

    public DnsName getSigner() {
        return signer;
    }

    public byte [] getSignature() {
        return signature;
    }

    void rrToWire(WireWriter out, HeaderIndexTable c, boolean canonical) {
        out.writeU16(type);
        out.writeU8(algorithm);
        out.writeU8(labels);
        out.writeU32(originalTtl);
        // Milliseconds are truncated to whole seconds, so 1999 ms is written as 1.
        out.writeU32(expiration.getTime() / 1000);
        out.writeU32(inception.getTime() / 1000);
        out.writeU16(keyTag);
        // No compression table is passed, so the signer is always written uncompressed.
        signer.toWire(out, null, canonical);
        out.writeByteArray(signature);
    }

}
