/*
 * Collects records that match the first one added, keeps their TTLs equal, and hands out iterators
 * over copied lists of either the plain records or the signature records. add checks the match and
 * the TTL, addInternal places each record by the layout, and getIterator serves every public
 * iterator. Each cycled call advances the shared rotation counter, so successive iterator() calls
 * start at successive plain records.
 */
package com.garsavio.ob.ocsipra;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Holds non-RrsigRecord entries first and RrsigRecord entries last; sigCount counts that trailing
 * block, and every index calculation relies on this layout.
 */
public class DnsResponse {
    private List records;
    /**
     * Length of the trailing RrsigRecord block; plain records occupy indexes 0 to records.size() -
     * sigCount - 1.
     */
    private short sigCount;
    /**
     * Start index for the next cycled iterator, wrapped to 0 once it reaches the plain-record
     * count.
     */
    private short rotation;

    public
    DnsResponse() {
        records = new ArrayList(1);
        sigCount = 0;
        rotation = 0;
    }

    public
    DnsResponse(DnsRecord first) {
        this();
        addInternal(first);
    }

    public
    DnsResponse(DnsResponse rrset) {
        // Locks the source while copying so its list and counters stay consistent; ArrayList.clone
        // copies shallowly, so both sets share the record objects.
        synchronized (rrset) {
            records = (List) ((ArrayList) rrset.records).clone();
            sigCount = rrset.sigCount;
            rotation = rrset.rotation;
        }
    }

    private void
    addInternal(DnsRecord r) {
        if (r instanceof RrsigRecord) {
            records.add(r);
            sigCount++;
        } else {
            // A plain record goes just before the trailing RrsigRecord block to keep the layout.
            if (sigCount == 0)
                records.add(r);
            else
                records.add(records.size() - sigCount, r);
        }
    }

    public synchronized void
    add(DnsRecord r) {
        // The first record is taken without a match check and sets the TTL that later records are
        // held to.
        if (records.size() == 0) {
            addInternal(r);
            return;
        }
        DnsRecord first = first();
        if (!r.matches(first))
            throw new IllegalArgumentException("record does not match rrset");

        // Every record ends up with the lowest TTL seen: a longer one is cloned down, and a
        // shorter one replaces each stored record, signatures included, with a clone at the new
        // TTL. E.g. stored 300 and new 60 makes all 60; new 600 is added as 300.
        if (r.getTTL() != first.getTTL()) {
            if (r.getTTL() > first.getTTL()) {
                r = r.cloneRecord();
                r.setTTL(first.getTTL());
            } else {
                for (int i = 0; i < records.size(); i++) {
                    DnsRecord tmp = (DnsRecord) records.get(i);
                    tmp = tmp.cloneRecord();
                    tmp.setTTL(r.getTTL());
                    records.set(i, tmp);
                }
            }
        }
        // Uses equals, so a record already present after the TTL change is not added twice.
        if (!records.contains(r))
            addInternal(r);
    }

    public synchronized void
    remove(DnsRecord r) {
        // sigCount drops only if an RrsigRecord was actually removed.
        if (records.remove(r) && r instanceof RrsigRecord)
            sigCount--;
    }

    public synchronized void
    clear() {
        records.clear();
        rotation = 0;
        sigCount = 0;
    }

    private synchronized Iterator
    getIterator(boolean data, boolean cycle) {
        int size = records.size();
        int nitems = (data ? (size - sigCount) : sigCount);
        if (nitems == 0)
            return Collections.EMPTY_LIST.iterator();

        int first;
        if (data) {
            if (!cycle)
                first = 0;
            else {
                // Resets once the counter passes the last plain record or removals shrink the set;
                // with three plain records successive calls start at 0, 1, 2, then 0.
                if (rotation >= nitems)
                    rotation = 0;
                first = rotation++;
            }
        } else
            first = size - sigCount;

        List items = new ArrayList(nitems);
        if (data) {
            // Plain records end at index nitems, so a start of 1 over three gives indexes 1, 2,
            // then 0.
            items.addAll(records.subList(first, nitems));
            if (first != 0)
                items.addAll(records.subList(0, first));
        } else
            items.addAll(records.subList(first, size));
        return items.iterator();
    }

    public synchronized Iterator
    rotatedIterator(boolean cycle) {
        return getIterator(true, cycle);
    }

    public synchronized Iterator
    iterator() {
        return getIterator(true, true);
    }

    public synchronized Iterator
    sigIterator() {

        return getIterator(false, false);
    }

    public int
    size() {
        // Counts only non-RrsigRecord entries.
        return (records.size() - sigCount);
    }

    public DnsName
    getName() {
        return (first().getName());
    }

    public int
    getType() {
        return (first().getType());
    }

    public int
    getDClass() {
        return (first().getDClass());
    }

    public synchronized long
    getTTL() {
        return (first().getTTL());
    }

    public synchronized DnsRecord
    first() {
        if (records.size() == 0)
            throw new IllegalStateException("rrset is empty");
        return (DnsRecord) records.get(0);
    }

    private String
    rrsToString(Iterator it) {
        StringBuffer sb = new StringBuffer();
        while (it.hasNext()) {
            DnsRecord rr = (DnsRecord) it.next();
            sb.append("[");
            sb.append(rr.rdataToString());
            sb.append("]");
            if (it.hasNext())
                sb.append(" ");
        }
        return (sb.toString());
    }

    public String
    toString() {
        if (records.size() == 0)
            return "{empty}";
        StringBuffer sb = new StringBuffer();
        sb.append("{ ");
        sb.append(getName() + " ");
        sb.append(getTTL() + " ");
        sb.append(DClass.dclassToString(getDClass()) + " ");
        sb.append(DnsType.typeToString(getType()) + " ");
        // Passes cycle false so printing does not advance rotation.
        sb.append(rrsToString(getIterator(true, false)));
        if (sigCount > 0) {
            sb.append(" sigs: ");
            sb.append(rrsToString(getIterator(false, false)));
        }
        sb.append(" }");
        return (sb.toString());
    }
}
