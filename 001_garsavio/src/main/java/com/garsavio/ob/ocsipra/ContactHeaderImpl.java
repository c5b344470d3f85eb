/*
 * Contact header on PartyIdHeaderBase, where expires and q are string parameters converted on each
 * get and set. The setters check ranges before storing: expires must not be negative and q must
 * lie within 0 to 1. The wildcard form replaces the address with WildcardContact.WILDCARD, and
 * isWildCard asks whatever address is current.
 */
package com.garsavio.ob.ocsipra;

import javax.sip.InvalidArgumentException;
import javax.sip.address.Address;
import javax.sip.header.ContactHeader;

/**
 * The Contact header: an address, or the wildcard "*", with expires and q parameters.
 */
public class ContactHeaderImpl extends PartyIdHeaderBase implements ContactHeader {
    public ContactHeaderImpl(Address address) {
        super("Contact", address);
    }

    protected ContactHeaderImpl(ContactHeaderImpl other) {
        super(other);
    }

    @Override
    public ContactHeaderImpl clone() {
        return new ContactHeaderImpl(this);
    }

    /**
     * @return the expires parameter, or -1 when absent.
     */
    @Override
    public int getExpires() {
        String expires = getParameter("expires");
        // A stored value that is not an integer makes parseInt throw NumberFormatException rather
        // than return -1.
        return expires == null ? -1 : Integer.parseInt(expires);
    }

    @Override
    public void setExpires(int expires) throws InvalidArgumentException {
        if (expires < 0) {
            throw new InvalidArgumentException("invalid expires: " + expires);
        }
        storeParameter("expires", Integer.toString(expires));
    }

    /**
     * @return the q parameter, or -1 when absent.
     */
    @Override
    public float getQValue() {
        String q = getParameter("q");
        // Example: "0.7" gives 0.7f; a value that is not a number makes parseFloat throw
        // NumberFormatException.
        return q == null ? -1 : Float.parseFloat(q);
    }

    /**
     * A value of -1 removes the parameter.
     */
    @Override
    public void setQValue(float q) throws InvalidArgumentException {
        // -1 is tested first because it is below 0 and the range check would reject it; 0.5 is
        // stored as "0.5", while 1.5 throws.
        if (q == -1) {
            deleteParameter("q");
        } else if (q < 0 || q > 1) {
            throw new InvalidArgumentException("invalid q: " + q);
        } else {
            storeParameter("q", Float.toString(q));
        }
    }

    @Override
    public void setWildCard() {
        setAddress(WildcardContact.WILDCARD);
    }

    @Override
    public boolean isWildCard() {
        return getAddress().isWildcard();
    }
}
