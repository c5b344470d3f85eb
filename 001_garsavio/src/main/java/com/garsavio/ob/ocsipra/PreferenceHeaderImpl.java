package com.garsavio.ob.ocsipra;

import org.xbill.DNS.Name;

/**
 * DNS record holding a preference value and a target.
 */
public class PreferenceHeaderImpl extends ExchangeRecord
{
    // Creates an empty instance whose fields are filled in later.
    PreferenceHeaderImpl()
    {
    }

    DnsRecord createCopy()
    {
        // Returns a blank instance of the same type, not a copy of this record's fields.
        return new PreferenceHeaderImpl();
    }

    public PreferenceHeaderImpl(Name zone, int rrClass, long ttl, int priority, Name uri)
    {
        super(zone, 36, rrClass, ttl, priority, "preference", uri, "target");
    }

    /**
     * Returns the preference record's target URI.
     * @return the preference record's target URI
     */
    public Name getTargetUri()
    {
       // getTargetUri and getTargetAddress both return the same target name.
       return getNameField();
    }

    /**
     * Returns this preference's preference value.
     * @return this preference's preference value
     */
    public int getPreference()
    {
        return getU16Field();
    }

    /**
     * Returns this preference's target address.
     * @return this preference's target address
     */
    public Name getTargetAddress()
    {
        return getNameField();
    }
}
