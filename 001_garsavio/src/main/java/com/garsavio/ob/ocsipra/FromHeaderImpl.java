package com.garsavio.ob.ocsipra;

import javax.sip.address.Address;
import javax.sip.header.FromHeader;

/**
 * <code>From</code> header implementation class.
 *
 * @see javax.sip.header.FromHeader
 */
public class FromHeaderImpl extends PartyIdHeaderBase
        implements FromHeader {

    /**
     * Constructs an instance for the specified SIP address.
     *
     * @param address the SIP address to assign.
     */
    public FromHeaderImpl(Address address) {
        this(address, null);
    }

    /**
     * Constructs an instance for the specified SIP address and tag.
     *
     * @param address the SIP address to assign.
     * @param tag the tag sub-field.
     */
    public FromHeaderImpl(Address address, String tag) {
        super("From", address);
        // A null tag leaves the header without a tag parameter instead of storing null.
        if (tag != null) {
            setTag(tag);
        }
    }

    /**
     * Clone copy constructor. An object can use a clone copy constructor on 
     * itself to create an object with the same state.
     *
     * @param me the object to be cloned.
     */
    protected FromHeaderImpl(FromHeaderImpl me) {
        super(me);
    }

    // javax.sip.FromHeader

    /**
     * Gets the value of the <code>tag</code> parameter.
     *
     * @return the tag sub-field or null if not present.
     */
    @Override
    public String getTag() {
        return getParameter("tag");
    }

    /**
     * Sets the <code>tag</code> parameter.
     *
     * @param tag the tag token for this header.
     */
    @Override
    public void setTag(String tag) {
        // Uses the same "tag" parameter name that getTag reads.
        storeParameter("tag", tag);
    }

    // Object

    /**
     * Clones the object.
     *
     * @return the cloned object.
     */
    @Override
    public FromHeaderImpl clone() {
        return new FromHeaderImpl(this);
    }
}
