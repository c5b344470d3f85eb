package com.garsavio.ob.ocsipra;

import java.io.IOException;
import java.util.Date;

import org.xbill.DNS.Compression;
import org.xbill.DNS.DNSInput;
import org.xbill.DNS.DNSOutput;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Tokenizer;
import org.xbill.DNS.utils.base64;

/**
 * Transaction Key (TKEY) record.
 */

public class TKEYRecord
    extends DnsRecord
{
    private Name algorithm;
    private Date timeSigned;
    private Date timeExpire;
    private int mode, error;
    private byte[] key;
    private byte[] other;

    /**
     * The key is assigned by the server
     */
    public final static int SERVERASSIGNED = 1;

    /**
     * The key is computed using a Diffie-Hellman key exchange
     */
    public final static int DIFFIEHELLMAN = 2;

    /**
     * The key is computed using GSS_API
     */
    public final static int GSSAPI = 3;

    /**
     * The key is assigned by the resolver
     */
    public final static int RESOLVERASSIGNED = 4;

    /**
     * Delete a key
     */
    public final static int DELETE = 5;

    /**
     * This constructor leaves the record empty, for emptyRecord to fill from wire data.
     */
    TKEYRecord()
    {
    }

    DnsRecord
    emptyRecord()
    {
        return new TKEYRecord();
    }

    /**
     * Creates a TKEY Record from the given data
     * @param alg The shared key's algorithm
     * @param timeSigned The signature time
     * @param timeExpire The expiration time
     * @param mode The mode of key agreement
     * @param error The extended error field
     * @param key The shared key's data
     * @param other The other data field
     */
    public
    TKEYRecord(Name name, int dclass, long ttl, Name alg,
               Date timeSigned, Date timeExpire, int mode, int error,
               byte [] key, byte [] other)
    {
        // 249 is the TKEY record type
        super(name, 249, dclass, ttl);
        // mode and error are written later as 16-bit fields. The times must be non-null before
        // rrToWire runs, because it calls getTime on them.
        algorithm = checkName("alg", alg);
        this.timeSigned = timeSigned;
        this.timeExpire = timeExpire;
        this.mode = checkU16("mode", mode);
        this.error = checkU16("error", error);
        this.key = key;
        this.other = other;
    }

    protected void
    rrFromWire(DNSInput in) throws IOException
    {
        algorithm = new Name(in);

        // The times are unsigned 32-bit seconds and are read into a long, so the multiply by 1000
        // cannot overflow. For example, 0xFFFFFFFF seconds gives 4294967295000 ms.
        long timeSeconds = in.readU32();
        timeSigned = new Date(1000 * timeSeconds);
        timeSeconds = in.readU32();
        timeExpire = new Date(1000 * timeSeconds);

        mode = in.readU16();
        error = in.readU16();

        int keylen = in.readU16();
        // A zero length decodes to null, not to an empty array. An empty array passed to the
        // constructor is written as length 0 and reads back as null.
        if (keylen > 0)
            key = in.readByteArray(keylen);
        else
            key = null;

        int otherlen = in.readU16();
        if (otherlen > 0)
            other = in.readByteArray(otherlen);
        else
            other = null;
    }

    protected void
    rdataFromString(Tokenizer st, Name origin) throws IOException
    {
        // No text form exists, so parsing always throws.
        throw st.exception("no text format defined for TKEY");
    }

    protected String
    modeString()
    {
        // A mode without a name is printed as its decimal value.
        switch (mode)
        {
        case SERVERASSIGNED:
            return "SERVERASSIGNED";
        case DIFFIEHELLMAN:
            return "DIFFIEHELLMAN";
        case GSSAPI:
            return "GSSAPI";
        case RESOLVERASSIGNED:
            return "RESOLVERASSIGNED";
        case DELETE:
            return "DELETE";
        default:
            return Integer.toString(mode);
        }
    }

    protected String
    rrToString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append(algorithm);
        sb.append(" ");
        // The multiline option wraps the variable fields in parentheses and line-splits the base64
        // data with a tab prefix. Both branches must test the same option so that the parentheses
        // stay balanced.
        if (DnsOptions.hasOption("multiline"))
            sb.append("(\n\t");
        sb.append(GeneralizedTimeUtil.format(timeSigned));
        sb.append(" ");
        sb.append(GeneralizedTimeUtil.format(timeExpire));
        sb.append(" ");
        sb.append(modeString());
        sb.append(" ");
        sb.append(Rcode.TSIGstring(error));
        if (DnsOptions.hasOption("multiline"))
        {
            sb.append("\n");
            if (key != null)
            {
                sb.append(base64.formatString(key, 64, "\t", false));
                sb.append("\n");
            }
            if (other != null)
            {
                sb.append(base64.formatString(other, 64, "\t", false));
            }
            sb.append(" )");
        }
        else
        {
            sb.append(" ");
            if (key != null)
            {
                sb.append(base64.toString(key));
                sb.append(" ");
            }
            if (other != null)
            {
                sb.append(base64.toString(other));
            }
        }

        return sb.toString();
    }

    /**
     * Returns the shared key's algorithm
     */
    public Name
    getAlgorithm()
    {
        return algorithm;
    }

    /**
     * Returns the signature time
     */
    public Date
    getTimeSigned()
    {
        return timeSigned;
    }

    /**
     * Returns the expiration time
     */
    public Date
    getTimeExpire()
    {
        return timeExpire;
    }

    /**
     * Returns key agreement mode
     */
    public int
    getMode()
    {
        return mode;
    }

    /**
     * Returns the extended error
     */
    public int
    getError()
    {
        return error;
    }

    /**
     * Returns the shared key's data
     */
    public byte []
    getKey()
    {
        return key;
    }

    /**
     * Returns the other data
     */
    public byte []
    getOther()
    {
        return other;
    }

    protected void
    rrToWire(DNSOutput out, Compression c, boolean canonical)
    {
        // No compression table is passed, so the name is written without any reference to earlier
        // names.
        algorithm.toWire(out, null, canonical);

        // Milliseconds are truncated, so 1999 ms is written as 1 second and reads back as 1000 ms.
        out.writeU32(timeSigned.getTime() / 1000);
        out.writeU32(timeExpire.getTime() / 1000);

        out.writeU16(mode);
        out.writeU16(error);

        // A null key is written as length 0, which matches what rrFromWire reads.
        if (key != null)
        {
            out.writeU16(key.length);
            out.writeByteArray(key);
        }
        else
            out.writeU16(0);

        if (other != null)
        {
            out.writeU16(other.length);
            out.writeByteArray(other);
        }
        else
            out.writeU16(0);
    }
}
