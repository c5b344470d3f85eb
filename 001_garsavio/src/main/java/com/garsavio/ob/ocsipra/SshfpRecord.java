package com.garsavio.ob.ocsipra;

import java.io.IOException;

import org.xbill.DNS.Compression;
import org.xbill.DNS.DNSInput;
import org.xbill.DNS.DNSOutput;
import org.xbill.DNS.Name;
import org.xbill.DNS.Tokenizer;

/**
 * Record of type 44, holding an algorithm, a digest type and a digest.
 */

public class SshfpRecord
    extends DnsRecord
{
    private int algorithm;
    private int digestType;
    private byte[] digest;

    /**
     * Algorithm values of this record.
     */
    public static class Algorithm
    {
        /**
         * Values of the algorithm field.
         */
        public final static int RSAMD5 = 1;

        public final static int DSA = 2;

        private Algorithm()
        {
        }
    }

    /**
     * Digest type values of this record.
     */
    public static class Digest
    {
        /** SHA-1 */
        public final static int SHA1 = 1;

        private Digest()
        {
        }
    }

    SshfpRecord()
    {
    }

    DnsRecord
    emptyRecord()
    {
        return new SshfpRecord();
    }

    /**
     * Creates a record from the given data
     * @param algorithm The public key's algorithm.
     * @param digestType The hash algorithm
     * @param digest The digest
     */
    public
    SshfpRecord(Name name, int dclass, long ttl,
             int algorithm, int digestType, byte[] digest)
    {
        super(name, 44, dclass, ttl);
        // Both values are written later as single unsigned bytes.
        this.algorithm = checkU8("alg", algorithm);
        this.digestType = checkU8("digestType", digestType);
        this.digest = digest;
    }

    protected void
    rrFromWire(DNSInput in) throws IOException
    {
        // The digest has no length prefix. It is everything left in the record after the two
        // one-byte fields.
        algorithm = in.readU8();
        digestType = in.readU8();
        digest = in.readByteArray();
    }

    protected void
    rdataFromString(Tokenizer st, Name origin) throws IOException
    {
        algorithm = st.getUInt8();
        digestType = st.getUInt8();
        digest = st.getHex(true);
    }

    protected String
    rrToString()
    {
        StringBuffer sb = new StringBuffer();

        sb.append(algorithm);
        sb.append(" ");
        sb.append(digestType);
        sb.append(" ");
        // The digest is shown as hex, while the two numeric fields are shown in decimal.
        sb.append(HexUtil.toHex(digest));
        return sb.toString();
    }

    /**
     * Returns the public key's algorithm.
     */
    public int
    getAlgorithm()
    {
        return algorithm;
    }

    /**
     * Returns hash algorithm
     * @see Digest
     */
    public int
    getDigestType()
    {
        return digestType;
    }

    /**
     * Returns the digest
     */
    public byte []
    getDigest()
    {
        return digest;
    }

    protected void
    rrToWire(DNSOutput out, Compression c, boolean canonical)
    {
        out.writeU8(algorithm);
        out.writeU8(digestType);
        // This field order must match rrFromWire, which takes whatever bytes remain as the digest.
        out.writeByteArray(digest);
    }
}
