package com.garsavio.ob.ocsipra;

import org.xbill.DNS.Name;

/**
 * DNS record holding a preference value and a target.
 */
public class KxRecord extends ExchangeRecord
{
    // Creates an empty instance whose fields are filled in later.
    KxRecord()
    {
    }

    DnsRecord createEmpty()
    {
        // Returns a blank instance of the same type, not a copy of this record's fields.
        return new KxRecord();
    }

    public KxRecord(Name name, int dclass, long ttl, int preference, Name target)
    {
        super(name, 36, dclass, ttl, preference, "preference", target, "target");
    }

    /**
     * Returns the key exchange record's target name.
     * @return the key exchange record's target name
     */
    public Name getTarget()
    {
       // getTarget and getTargetAddress both return the same target name.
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
