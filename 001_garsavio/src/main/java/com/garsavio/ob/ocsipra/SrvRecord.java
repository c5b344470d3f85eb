package com.garsavio.ob.ocsipra;

import java.io.IOException;

import org.xbill.DNS.Compression;
import org.xbill.DNS.DNSInput;
import org.xbill.DNS.DNSOutput;
import org.xbill.DNS.Name;
import org.xbill.DNS.Tokenizer;

/**
 * An SRV Record.  This maps a service to the hostname of the server providing
 * the service.
 */
public class SrvRecord extends DnsRecord {
    private int priority;
    private int weight;
    private int port;
    private Name target;

    SrvRecord() {}

    DnsRecord createEmpty() {
        return new SrvRecord();
    }

    /**
     * Creates an SRV Record from the given data
     * @param name The name that owns the record.
     * @param dclass The class of the record.
     * @param ttl The ttl of the record.
     * @param priority The priority of this SRV.
     * @param weight The weight of this SRV.
     * @param port The port that the service runs on.
     * @param target The host running the service.
     */
    public SrvRecord(Name name, int dclass, long ttl, int priority,
            int weight, int port, Name target) {
        super(name, 33, dclass, ttl);
        // Each numeric field is validated by checkU16 before being stored.
        this.priority = checkU16("priority", priority);
        this.weight = checkU16("weight", weight);
        this.port = checkU16("port", port);
        this.target = checkName("target", target);
    }

    /**
     * The field order priority, weight, port, target must match rdataToWire, parseRdata and
     * rdataToString.
     */
    protected void rrFromWire(DNSInput in) throws IOException {
        priority = in.readU16();
        weight = in.readU16();
        port = in.readU16();
        target = new Name(in);
    }

    protected void rdataFromString(Tokenizer st, Name origin) throws IOException {
        // Reads the same four fields, in the same order, from text through st.getUInt16() and
        // st.getName(origin).
        priority = st.getUInt16();
        weight = st.getUInt16();
        port = st.getUInt16();
        target = st.getName(origin);
    }

    protected String rrToString() {
        StringBuffer sb = new StringBuffer();
        sb.append(priority + " ");
        sb.append(weight + " ");
        sb.append(port + " ");
        sb.append(target);
        return sb.toString();
    }

    /**
     * Returns the priority of this SRV record.
     */
    public int getPriority() {
        return priority;
    }

    /**
     * Returns the weight of this SRV record.
     */
    public int getWeight() {
        return weight;
    }

    /**
     * Returns the port of the service.
     */
    public int getPort() {
        return port;
    }

    /**
     * Returns the host providing the service.
     */
    public Name getTarget() {
        return target;
    }

    protected void rrToWire(DNSOutput out, Compression c, boolean canonical) {
        out.writeU16(priority);
        out.writeU16(weight);
        out.writeU16(port);
        // A null table is passed instead of c, so the target name is written uncompressed even
        // when a table is supplied.
        target.toWire(out, null, canonical);
    }

    /**
     * Returns the host providing the service.
     */
    public Name getTargetName() {
        // Returns the same target as getTarget().
        return target;
    }
}
