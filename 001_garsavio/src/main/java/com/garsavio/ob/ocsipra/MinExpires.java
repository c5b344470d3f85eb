/*
 * A Min-Expires header that reuses ExpiresHeaderImpl's value handling under its own header name.
 * Clone goes through the copy constructor, and equality compares only the expiry value.
 */
package com.garsavio.ob.ocsipra;

import javax.sip.InvalidArgumentException;
import javax.sip.header.MinExpiresHeader;

public class MinExpires extends ExpiresHeaderImpl implements MinExpiresHeader {
    public MinExpires(int expires) throws InvalidArgumentException {
        super("Min-Expires", expires);
    }

    protected MinExpires(MinExpires original) {
        super(original);
    }

    @Override
    public MinExpires clone() {
        return new MinExpires(this);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        // Only another MinExpires can be equal here, so a plain Expires header with the same
        // number is not.
        if (obj instanceof MinExpires) {
            MinExpires other = (MinExpires) obj;
            return getExpires() == other.getExpires();
        }
        return false;
    }
}
