package com.garsavio.ob.ocsipra;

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

    public PreferenceHeaderImpl(DnsName zone, int rrClass, long ttl, int priority, DnsName uri)
    {
        super(zone, 36, rrClass, ttl, priority, "preference", uri, "target");
    }

    /**
     * Returns the preference record's target URI.
     * @return the preference record's target URI
     */
    public DnsName getTargetUri()
    {
       // getTargetUri and getTargetAddress both return the same target name.
       return getTargetName();
    }

    /**
     * Returns this preference's preference value.
     * @return this preference's preference value
     */
    public int getPreference()
    {
        return getPreferenceValue();
    }

    /**
     * Returns this preference's target address.
     * @return this preference's target address
     */
    public DnsName getTargetAddress()
    {
        return getTargetName();
    }
}
