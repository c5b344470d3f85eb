/*
 * Looks up SIP server addresses in DNS using the dnsjava Lookup class and the platform host
 * resolver. getNaptr returns the NAPTR records whose service field matches a pattern, wrapped so
 * that nothing more is resolved yet. getAddresses follows an entry's replacement into an SRV
 * lookup, and each SRV target is resolved to addresses paired with the SRV port. Failed or
 * unparsable lookups give an empty array. resolveAll is the only method that throws
 * UnknownHostException.
 */
package com.garsavio.ob.ocsipra;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import javax.slee.facilities.Tracer;

import org.xbill.DNS.Lookup;
import org.xbill.DNS.NAPTRRecord;
import org.xbill.DNS.Record;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.TextParseException;

/**
 * NAPTR/SRV DNS resolver.
 */
public class DnsResolver
{
    DnsResolver(Tracer tracer)
    {
        this.tracer = tracer;
    }

    public InetAddress[] resolveAll(String host) throws UnknownHostException
    {
        // The host is resolved through PrivilegedSockets. The joined address list below is built
        // only when finer tracing is on.
        InetAddress[] addrs = PrivilegedSockets.getAllByName(host);
        if(tracer.isFinerEnabled())
        {
            StringBuffer buf = new StringBuffer("hostname "+host+" resolved to: [");
            for(int i=0; i<addrs.length; i++)
            {
                buf.append(addrs[i].getHostAddress());
                if(i < addrs.length-1)
                    buf.append(", ");
            }
            buf.append("]");
            tracer.finer(buf.toString());
        }
        return addrs;
    }

    /**
     * Find all NAPTR records for a given <i>domain</i> with services matching
     * <i>service</i>.
     *
     * @param domain the domain to query.
     * @param service a regular expression that matches the
     *      service part of the NAPTR tuple.
     * @return a sorted array of NAPTR records.
     */
    public NaptrEntry[] getNaptr(String domain, String service)
    {
        if(tracer.isFinerEnabled())
            tracer.finer("getNAPTR: domain=" + domain + ", servicePattern=" + service);

        Lookup query;
        try
        {
            // 35: NAPTR record type
            query = new Lookup(domain, 35);
        }
        catch(TextParseException ex)
        {
            return new NaptrEntry[0];
        }

        query.run();
        // getAnswers can be null. Both a non-zero result code and a null answer list give an empty
        // array.
        Record[] naptrs = query.getAnswers();
        // result 0: successful lookup
        if(query.getResult() != 0 || naptrs == null)
        {
            if(tracer.isFinerEnabled())
                tracer.finer("no NAPTR records for domain \"" + domain + "\" matching pattern \"" + service + "\"");

            return new NaptrEntry[0];
        }

        // The records are sorted with dnsjava Record's own ordering before they are filtered.
        Arrays.sort(naptrs);

        List ret = new ArrayList();
        // matches() needs the whole service field to match. For example, the pattern SIP\+D2U
        // accepts a service of SIP+D2U, but the pattern SIP rejects it. An invalid pattern throws
        // PatternSyntaxException from compile.
        Pattern pattern = Pattern.compile(service);
        for(int i=0; i<naptrs.length; i++)
        {
            // The lookup asked for type 35, so each answer is cast to NAPTRRecord.
            NAPTRRecord naptr = (NAPTRRecord)naptrs[i];
            if(pattern.matcher(naptr.getService()).matches())
            {
                if(tracer.isFinerEnabled())
                    tracer.finer("found: " + naptr);

                // don't do any resolving here, including SRV records, until told to
                ret.add(new NaptrAdapter(naptr));
            }
        }

        return (NaptrEntry[])ret.toArray(new NaptrEntry[ret.size()]);
    }

    public InetSocketAddress[] getAddresses(NaptrEntry naptr)
    {
        // Only the NAPTR replacement is used: its text form becomes the SRV query name. The regexp
        // field is not applied.
        return getAddressesFromSrv(naptr.getReplacement());
    }

    InetSocketAddress[] getAddressesFromSrv(String target)
    {
        if(tracer.isFinerEnabled())
            tracer.finer("getAddressesFromSRV: host=" + target);

        Lookup query;
        try
        {
            // 33: SRV record type
            query = new Lookup(target, 33);
        }
        catch(TextParseException ex)
        {
            return new InetSocketAddress[0];
        }

        query.run();
        Record[] records = query.getAnswers();
        // result 0: successful lookup
        if(query.getResult() != 0 || records == null)
        {
            // No SRV answers, or a failed lookup, gives an empty array.
            tracer.finer("no SRV records found");
            return new InetSocketAddress[0];
        }

        Arrays.sort(records);

        List ret = new ArrayList();
        for(int i=0; i<records.length; i++)
        {
            SRVRecord srv = (SRVRecord)records[i];
            if(tracer.isFinerEnabled())
                tracer.finer("found: " + srv);

            // ignore those with bogus target
            try
            {
                // Each SRV target can produce several addresses, and each address becomes one
                // socket address with that SRV record's port. For example, one target with two
                // addresses on port 5060 adds two entries.
                InetAddress[] addrs = resolveAll(srv.getTarget().toString());
                for(int j = 0; j<addrs.length; j++)
                {
                    InetAddress addr = addrs[j];
                    InetSocketAddress sockAddr = new InetSocketAddress(addr, srv.getPort());
                    if(tracer.isFinerEnabled())
                        tracer.finer("resolved SRV to: " + sockAddr);

                    ret.add(sockAddr);
                }
            }
            catch(UnknownHostException e)
            {
                // A target that does not resolve is logged and skipped, so the other SRV records
                // still contribute addresses.
                tracer.finer("getAddressesFromSRV: unknown host", e);
            }
        }

        return (InetSocketAddress[])ret.toArray(new InetSocketAddress[ret.size()]);
    }

    /**
     * Exposes a dnsjava NAPTRRecord through the NaptrEntry interface, reading fields on demand.
     * The replacement Name is returned as its string form.
     */
    private static class NaptrAdapter implements NaptrEntry
    {
        NaptrAdapter(NAPTRRecord naptr)
        {
            this.naptr = naptr;
        }

        @Override
        public int getOrder()
        {
            return naptr.getOrder();
        }

        @Override
        public int getPreference()
        {
            return naptr.getPreference();
        }

        @Override
        public String getRegexp()
        {
            return naptr.getRegexp();
        }

        @Override
        public String getService()
        {
            return naptr.getService();
        }

        @Override
        public String getReplacement()
        {
            return naptr.getReplacement().toString();
        }

        private final NAPTRRecord naptr;
    }

    private final Tracer tracer;
}
