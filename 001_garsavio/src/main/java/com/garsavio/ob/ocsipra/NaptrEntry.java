package com.garsavio.ob.ocsipra;

/**
 * A NAPTR answer as DnsResolver hands it to the SIP stack, with the replacement name given as a
 * string.
 */
public interface NaptrEntry
{
    int getOrder();

    int getPreference();

    String getRegexp();

    String getService();

    String getReplacement();
}
